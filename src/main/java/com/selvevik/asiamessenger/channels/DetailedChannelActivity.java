/*
 * Shows one channel's feed as a paged list: an optional header row built from the channel details,
 * then one row per feed item. onCreate reads the channel type, id and title from the intent and
 * requests the first page with cursor "0". Each reply is decrypted with the stored key and parsed
 * into a ChannelFeedResponse. The first successful reply creates the adapter over the shared items
 * list and attaches the endless scroll listener. Later pages, requested by scrolling while the
 * server's isLoadMore flag is "1", are appended to the same list, and paginationCursor carries the
 * last received feed number into the next request.
 */
package com.selvevik.asiamessenger.channels;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.adapters.ChannelFeedAdapter;
import com.selvevik.asiamessenger.adapters.EndlessLinearScrollListener;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.connectivity.MyApiEndpointInterface;
import com.selvevik.asiamessenger.model.ChannelDetails;
import com.selvevik.asiamessenger.model.ChannelFeedRequest;
import com.selvevik.asiamessenger.model.ChannelFeedResponse;
import com.selvevik.asiamessenger.model.DataRecord;
import com.selvevik.asiamessenger.model.Feed;
import com.selvevik.asiamessenger.model.ListItem;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.SnackbarUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DetailedChannelActivity extends AppCompatActivity {

    /**
     * Read from the "channel_type" int extra (0 if absent) and passed to the adapter.
     */
    int channelType = 0;
    int channelId = 0;
    String channelTitle = "";
    /**
     * "0" for the first request; after that, the feed number of the last feed received, as a
     * string.
     */
    String paginationCursor = "0";
    String channelInfo;
    ChannelFeedAdapter detailAdapter;
    LinearLayoutManager layoutManager;
    MyApiEndpointInterface apiService;
    Call<String> call;
    /**
     * The one list the adapter displays; every change to it here is followed by
     * notifyDataSetChanged.
     */
    List<ListItem> items = new ArrayList<>();
    /**
     * Server's isLoadMore value; it stays null until a successful reply arrives, and onLoadMore
     * compares it with "1".
     */
    String hasMore;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detailed_channel);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.actionback);

        Intent intent = getIntent();
        try{
            channelType = intent.getIntExtra("channel_type",0);
            // A missing or non-numeric "channel_id" throws here. channelId then stays 0 and the
            // title is never read, because both are in the same try; channelType has already been
            // set.
            channelId = Integer.parseInt(intent.getStringExtra("channel_id"));
            channelTitle = intent.getStringExtra("channel_title");

        }catch (Exception ex){
            ex.printStackTrace();
        }

        layoutManager = new LinearLayoutManager(this);

        getRecyclerView().setHasFixedSize(true);
        getRecyclerView().setLayoutManager(layoutManager);

        apiService = ApiClient.createApi();
        // loadMore is false, so the reply takes the first-load branch that builds the adapter.
        loadDetailedChannel(Integer.toString(channelId),paginationCursor,false);
    }

    public void setupAdapter() {

        // Created on the first reply, with or without channel details; the append and empty-list
        // paths call detailAdapter.
        detailAdapter = new ChannelFeedAdapter(this, items, channelType, channelId, channelInfo);
        getRecyclerView().setAdapter(detailAdapter);
        detailAdapter.notifyDataSetChanged();
        // Each call adds another scroll listener; within this class it is called only from the
        // first-load branch.
        setupScrollPagination();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                break;
        }
        return false;
    }

    public RecyclerView getRecyclerView() {
        // The view is looked up by id on each call instead of being kept in a field.
        return  (RecyclerView)findViewById(R.id.detailed_rv);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the pending request makes Retrofit report it through onFailure, which returns
        // quietly for cancelled calls.
        if (call != null) {
            call.cancel();
        }
        super.onDestroy();
    }


    /**
     * The channelId parameter is the string form and shadows the int field of the same name.
     */
    public void loadDetailedChannel(String channelId,String lastFeedNumber, final boolean loadMore){

        final ChannelFeedRequest channelFeedRequest = new ChannelFeedRequest();
        channelFeedRequest.setChannelId(channelId);
        channelFeedRequest.setLastFeedNumber(lastFeedNumber);
        channelFeedRequest.setUserId(AppHelper.getEncryptedPref(DetailedChannelActivity.this,"user_id"));

        final String encKey = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");
        Gson gson = new Gson();

        String jsonChannelRequest = AppHelper.stripQuotes(gson.toJson(channelFeedRequest).toString());

        try {
            String encrypted = AesCrypto.encrypt(encKey, jsonChannelRequest);
            call =  apiService.detailedChannel(encrypted);

            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String>call, Response<String> response) {

                    if(response.code() == 200) {

                        String strResponse = response.body();

                        try {

                            String encryptedData = AppHelper.stripQuotes(strResponse);
                            String decrypted = AesCrypto.decrypt(encKey, encryptedData);

                            Gson gson = new Gson();
                            ChannelFeedResponse channelFeedResponse = gson.fromJson(decrypted, ChannelFeedResponse.class);

                            if(channelFeedResponse.getStatusCode().getCode().equals("0"))
                            {
                                // Saved before branching, so even an empty page updates the flag
                                // that gates further paging.
                                hasMore = channelFeedResponse.getIsLoadMore();

                                if (loadMore){
                                    // An empty load-more page appends nothing and leaves the
                                    // cursor unchanged.
                                    if(channelFeedResponse.getFeeds().size() >0){
                                        // Cursor is the feed number of the page's last element: if
                                        // that feed's number is 38, the next request sends "38".
                                        paginationCursor = channelFeedResponse.getFeeds().get(channelFeedResponse.getFeeds().size() - 1).getFeedNumber()+"";
                                        // The details from this reply are passed on; if they are
                                        // null, the new rows get no channel title or image.
                                        appendFeeds(channelFeedResponse.getFeeds(), channelFeedResponse.getChannelDetails());
                                    }

                                }else{
                                    // first load
                                    if (channelFeedResponse.getChannelDetails() !=null){
                                        // The header is inserted at index 0 before the adapter
                                        // exists, so channelInfo is already set when setupAdapter
                                        // passes it along.
                                        addHeader(channelFeedResponse.getChannelDetails());
                                    }
                                    // The adapter must exist before appendFeeds, which calls
                                    // notifyDataSetChanged on it.
                                    setupAdapter();
                                    if(channelFeedResponse.getFeeds().size() >0){
                                        paginationCursor = channelFeedResponse.getFeeds().get(channelFeedResponse.getFeeds().size() - 1).getFeedNumber()+"";
                                        appendFeeds(channelFeedResponse.getFeeds(), channelFeedResponse.getChannelDetails());
                                    }else{
                                        // Here items holds at most the header, so a row of type 11
                                        // with no data is added after it, or as the only row.
                                        if (items.size() <=1)
                                        {
                                            items.add(
                                                    new ListItem(11, null, 0, 0, 0, 0, null,
                                                            null, null, null, null ));

                                            detailAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }

                            }else{
                                // On a first load with a non-zero code, no adapter or scroll
                                // listener is created, so no further pages are requested.
                                ApiClient.handleResponseCode(DetailedChannelActivity.this,channelFeedResponse.getStatusCode());
                            }

                        }catch (Exception ex){
                            ex.printStackTrace();
                            SnackbarUtils.showErrorSnackbar(DetailedChannelActivity.this, getResources().getString(R.string.error_occured));
                        }

                    }else{
                        SnackbarUtils.showErrorSnackbar(DetailedChannelActivity.this, getResources().getString(R.string.error_occured));
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    if (call.isCanceled()) {
                        return;
                    }
                    SnackbarUtils.showErrorSnackbar(DetailedChannelActivity.this, getResources().getString(R.string.internet_cnx_error));
                }
            });

        }catch (Exception ex){
            // Failures before sending are only logged here, with no snackbar, unlike the reply
            // path.
            ex.printStackTrace();
        }
    }

    public void addHeader(ChannelDetails channelDetails){
        // Channel header
        channelInfo = channelDetails.getChannelStatus();
        // Header row of type 6: the DataRecord fills only the image, subscriber count, title and
        // description, and leaves the other fields as empty strings.
        items.add(0, new ListItem(6, null, 0, 0, 0, 0, null, null, null, null,
                new DataRecord(channelDetails.getImage(),"","","","","",
                        channelDetails.getNumberOfSubscription(), channelDetails.getTitle(),
                        "", channelDetails.getDescription())));
    }

    public void appendFeeds(List<Feed> feeds, ChannelDetails channelDetails){

        for (Feed feed:feeds){
            // Each feed is copied into a new Feed that also carries the channel title and image
            // from the details, with "" as its last argument.
            items.add(
                    // Important details are: FeedNumber, FacebookFeedId, ChannelId, Description,
                    // Media Type, Url,ChannelName, Image,Channel Image
                    new ListItem(feed.getMediaType(), null, 0, 0, 0, 0, null,
                            null, null, null, new Feed(
                            feed.getFeedNumber(), feed.getFacebookFeedId(), feed.getChannelId(),
                            feed.getDescription(), channelDetails != null ? channelDetails.getTitle() : null, feed.getFeedImage(),
                            channelDetails != null ? channelDetails.getImage() : null,feed.getMediaType(), feed.getURL(),
                            feed.getCreated(), feed.getIsActive(),feed.getWidth(),
                            feed.getHeight() , "" )));
        }

        // One refresh after the whole loop instead of one per feed.
        detailAdapter.notifyDataSetChanged();
    }

    public void setupScrollPagination(){

        getRecyclerView().addOnScrollListener(new EndlessLinearScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page)
            {
                // The listener's page number is not used; the position comes from
                // paginationCursor, and a request is made only if the last reply set isLoadMore to
                // "1".
                if (hasMore.equals("1"))
                {
                    loadDetailedChannel(Integer.toString(channelId),paginationCursor,true);
                }
            }
        });
    }
}
