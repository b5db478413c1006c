/*
 * Shows recommended channels in a two-column grid, first from local content provider rows flagged
 * channel_recommended = 1, then page by page from the server as the user scrolls. onCreateView
 * builds the grid and the adapter over the channels list, fills the list from the provider and
 * attaches the scroll listener. An ACTION_LOAD_CHANNELS broadcast, received only between onResume
 * and onPause, repeats those two steps. Each further page is requested with the id of the last
 * listed channel; the request and the reply are both encrypted, and the reply's channels are saved
 * through MainActivity and appended. MainActivity.channelCount, set from each successful reply,
 * decides whether scrolling asks for another page.
 */
package com.selvevik.asiamessenger.channels;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.BaseFragment;
import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.adapters.ChannelListAdapter;
import com.selvevik.asiamessenger.adapters.EndlessGridScrollListener;
import com.selvevik.asiamessenger.connectivity.MyApiEndpointInterface;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.model.ChannelListResponse;
import com.selvevik.asiamessenger.model.ChannelPagingRequest;
import com.selvevik.asiamessenger.model.Channel;
import com.selvevik.asiamessenger.provider.AppContract;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.SnackbarUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeaturedFragment extends BaseFragment {

    View rootView;
    FragmentManager childFragmentManager;

    MyApiEndpointInterface apiInterface;
    /**
     * Holds the latest paging request so onDestroy can cancel it; a newer request overwrites the
     * field, so only the most recent one is cancelled.
     */
    Call<String> channelCall;

    GridLayoutManager layoutManager;

    /**
     * Given to the adapter in onCreateView; the fragment only changes this list in place (clear,
     * add) and then notifies the adapter.
     */
    List<Channel> channels = new ArrayList<>();
    ChannelListAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public FeaturedFragment() {

    }

    public static FeaturedFragment newInstance() {
        FeaturedFragment fragment = new FeaturedFragment();
        return fragment;
    }

    /**
     * On ACTION_LOAD_CHANNELS, rebuilds the list from the provider and then replaces the scroll
     * listener, so paging continues from the end of the reloaded list.
     */
    private BroadcastReceiver channelReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            switch (action) {
                case "ACTION_LOAD_CHANNELS":
                    loadRecommendedChannels();
                    setupScrollListener();
                    break;

            }
        }
    };

    @Override
    public void onResume() {
        // Registered here and unregistered in onPause, so broadcasts arrive only while the
        // fragment is resumed; the two calls must stay paired, because Android rejects
        // unregistering a receiver that is not registered.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_LOAD_CHANNELS");
        getActivity().registerReceiver(channelReceiver, intentFilter);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // A page still being fetched is dropped; its callback then returns without the activity.
        if (channelCall != null) {
            channelCall.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (channelReceiver != null) {
            getActivity().unregisterReceiver(channelReceiver);
        }
        super.onPause();
    }

    public void onActivityCreated(Bundle savedInstanceMessenger) {
        super.onActivityCreated(savedInstanceMessenger);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceMessenger) {
        rootView = inflater.inflate(R.layout.fragment_featured, container, false);

        childFragmentManager = getChildFragmentManager();
        // Two columns; the same manager is also passed to every EndlessGridScrollListener created
        // in setupScrollListener.
        layoutManager = new GridLayoutManager(getActivity(), 2);

        getGridView().setHasFixedSize(true);
        getGridView().setLayoutManager(layoutManager);

        adapter = new ChannelListAdapter(getActivity(), channels);
        getGridView().setAdapter(adapter);

        apiInterface = ApiClient.createApi();

        // Loads local rows first; the listener attached next pages from the last channel this load
        // produced.
        loadRecommendedChannels();
        setupScrollListener();

        return rootView;
    }

    public AppCompatTextView getEmptyTextView() {
        return ((AppCompatTextView) rootView.findViewById(R.id.empty_txt));
    }

    public RecyclerView getGridView(){
        return ((RecyclerView) rootView.findViewById(R.id.featuredGridView));
    }

    public void updateEmptyView(){
        if (channels.size() == 0) {
            getEmptyTextView().setVisibility(View.VISIBLE);
        } else {
            getEmptyTextView().setVisibility(View.GONE);
        }
    }

    public void loadRecommendedChannels(){
        // Clears in place so repeated broadcasts do not duplicate rows; pages added earlier by
        // appendChannels are dropped too, leaving only provider rows.
        channels.clear();

        Uri allNotifications = AppContract.ChannelEntry.CONTENT_URI;
        List<Channel> channels = new ArrayList<>();
        Cursor c = getActivity().getContentResolver().query(allNotifications, null, "channel_recommended = 1", null,null);
        // An empty result skips the loop, so the list stays empty and updateEmptyView shows the
        // empty text.
        if (c.moveToFirst()) {
            do {
                String _id = c.getString(c.getColumnIndex("channel_id"));
                String _id_language = c.getString(c.getColumnIndex("channel_id_language"));
                String _name = c.getString(c.getColumnIndex("channel_name"));
                String _description = c.getString(c.getColumnIndex("channel_description"));
                String _image = c.getString(c.getColumnIndex("channel_image"));
                String _url = c.getString(c.getColumnIndex("channel_url"));
                String _nbr_sub = c.getString(c.getColumnIndex("channel_nbr_sub"));
                String _created = c.getString(c.getColumnIndex("channel_created"));

                // Type 1 marks entries of this list (Following uses 2, Yours 3 and its placeholder
                // 4); the last field is left empty.
                Channel channel = new Channel(1, _id, _id_language, _name, _description, _image, _url, _nbr_sub, _created, "");
                this.channels.add(channel);

            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }

        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    public void setupScrollListener() {
        // This runs from onCreateView and from every broadcast, so old listeners are removed
        // first; otherwise they would stack and one scroll could send several identical page
        // requests.
        getGridView().clearOnScrollListeners();
        getGridView().addOnScrollListener(new EndlessGridScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                // channelCount is "1" only while the last reply allowed more recommended pages;
                // once a reply sets any other value, scrolling sends nothing more.
                if (((MainActivity) getActivity()).channelCount.equals("1")) {
                    loadMoreRecommendedChannels();
                }
            }
        });
    }

    /**
     * Precondition: the list is not empty, because channels.get(size - 1) throws on an empty list
     * before any request is built or sent.
     */
    public void loadMoreRecommendedChannels() {

        ChannelPagingRequest channelPagingRequest = new ChannelPagingRequest();
        channelPagingRequest.setUserId(AppHelper.getEncryptedPref(getActivity(), "user_id"));
        // Only the recommended cursor moves; the created and joined cursors are sent as "0".
        channelPagingRequest.setLastCreatedId("0");
        channelPagingRequest.setLastJoinedId("0");

        Channel channel_recommended = channels.get(channels.size() - 1);
        String _recommended = channel_recommended.getChannelId();
        // Example: if the grid ends with channel id "57", the request carries lastRecommendedId
        // "57" and "0" for the other two ids.
        channelPagingRequest.setLastRecommendedId(_recommended);

        // The same key encrypts the request here and decrypts the reply inside the callback.
        String key = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");
        Gson gson = new Gson();

        String plaintext = AppHelper.stripQuotes(gson.toJson(channelPagingRequest).toString());
        try {

            // If encryption fails, the outer catch prints the trace; no request is sent and the
            // user sees nothing.
            final String encrypted = AesCrypto.encrypt(key, plaintext);

            // Stored in the field before enqueue, so onDestroy can cancel the request while it is
            // in flight.
            channelCall = apiInterface.SelectChannels(encrypted);
            channelCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Only HTTP 200 is decrypted; any other status shows the generic error
                    // snackbar.
                    if (response.code() == 200) {
                        String result = response.body();
                        String decrypted;
                        try {
                            String ciphertext = AppHelper.stripQuotes(result);
                            decrypted = AesCrypto.decrypt(key, ciphertext);
                            ChannelListResponse channelListResponse = gson.fromJson(decrypted, ChannelListResponse.class);
                            // Status code "0" means success: the load-more flag is updated first,
                            // then the page is saved with the flags 1, 0, 0 (Following passes 0,
                            // 1, 0 and Yours 0, 0, 1). Any other code goes to
                            // ApiClient.handleResponseCode.
                            if (channelListResponse.getStatusCode().getCode().equals("0")) {
                                ((MainActivity) getActivity()).channelCount =
                                        channelListResponse.getIsLoadMoreRecommended();
                                ((MainActivity) getActivity()).saveChannels(
                                        channelListResponse.getRecommendedChannels()
                                        , 1, 0, 0);
                                // Appends after the existing rows without clearing, so the grid
                                // grows by one page per successful reply.
                                appendChannels(channelListResponse.getRecommendedChannels());

                            } else {
                                ApiClient.handleResponseCode(getActivity(), channelListResponse.getStatusCode());
                            }
                        } catch (Exception e) {
                            // Decryption or parsing errors end here: the trace is printed, the
                            // list and channelCount stay as they were, and no message is shown.
                            e.printStackTrace();
                        }

                    } else {
                        SnackbarUtils.showErrorSnackbar(getActivity(), getResources().getString(R.string.error_occured));
                    }

                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // A cancelled call, such as one from onDestroy, ends quietly; any other
                    // failure shows a connection error.
                    if (call.isCanceled()) {
                        return;
                    }
                    SnackbarUtils.showErrorSnackbar(getActivity(), getResources().getString(R.string.internet_cnx_error));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void appendChannels(List<Channel> channels) {
        for (Channel x : channels) {
            // Each received channel is rebuilt as a type 1 entry with an empty last field,
            // matching the entries built from provider rows.
            Channel channelCopy = new Channel(1, x.getChannelId(), x.getLanguageId(), x.getName(),
                    x.getDescription(), x.getImage(), x.getURL(),
                    x.getNumberOfSubscription(), x.getCreated(), "");
            this.channels.add(channelCopy);
        }

        // The empty view is not updated here; paging only starts from a list that already has a
        // last element.
        adapter.notifyDataSetChanged();
    }

}
