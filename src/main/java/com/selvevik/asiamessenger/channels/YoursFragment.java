/*
 * Shows the channels the user created in a two-column grid headed by a placeholder entry of type 4
 * whose fields are all null. Rows flagged channel_iscreated = 1 are loaded from the content
 * provider, and further pages come from the server as the grid scrolls. onCreateView and each
 * ACTION_LOAD_CHANNELS broadcast received while resumed rebuild the list and replace the scroll
 * listener. Page requests name the id of the last item, travel encrypted, and their replies are
 * saved through MainActivity and appended after the existing rows. MainActivity.postCount, set
 * from each successful reply, decides whether another page is requested.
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

public class YoursFragment extends BaseFragment{

    View rootView;
    FragmentManager childFragmentManager;

    MyApiEndpointInterface apiInterface;
    /**
     * Latest page request; onDestroy cancels it, and a new request replaces the reference.
     */
    Call<String> channelCall;

    GridLayoutManager layoutManager;

    /**
     * Shared by the adapter and every load path; index 0 holds the placeholder and created
     * channels follow it.
     */
    List<Channel> channels = new ArrayList<>();
    ChannelListAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public YoursFragment() {

    }

    public static YoursFragment newInstance() {
        YoursFragment fragment = new YoursFragment();
        return fragment;
    }

    /**
     * Reloads created channels, placeholder included, then replaces the scroll listener so paging
     * continues from the reloaded list.
     */
    private BroadcastReceiver channelReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            switch (action) {
                case "ACTION_LOAD_CHANNELS":
                    loadCreatedChannels();
                    setupScrollListener();
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_LOAD_CHANNELS");
        // Registered only while resumed; onPause unregisters the same receiver, so these two calls
        // must stay paired.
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

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceMessenger){
        rootView = inflater.inflate(R.layout.fragment_yours, container, false);

        childFragmentManager = getChildFragmentManager();
        // Two columns; the same manager is passed to each EndlessGridScrollListener.
        layoutManager = new GridLayoutManager(getActivity(), 2);

        getGridView().setHasFixedSize(true);
        getGridView().setLayoutManager(layoutManager);
        adapter = new ChannelListAdapter(getActivity(), channels);
        getGridView().setAdapter(adapter);

        // placeholder item kept at the top of the list
        Channel dummy = new Channel(4, null, null, null, null, null, null, null, null,  null);
        // loadCreatedChannels, called below, clears the list and inserts its own placeholder, so
        // when onCreateView returns the list holds one placeholder followed by the created rows.
        channels.add(0, dummy);
        adapter.notifyDataSetChanged();

        // Created before the scroll listener is attached, since loadMoreCreatedChannels uses it.
        apiInterface = ApiClient.createApi();

        loadCreatedChannels();
        initEmptyState();
        setupScrollListener();

        return rootView;
    }

    public RecyclerView getGridView(){
        return (RecyclerView) rootView.findViewById(R.id.yoursGridView);
    }

    public void initEmptyState() {
    }

    public void loadCreatedChannels() {
        // Clearing first also removes the placeholder and any appended pages; the placeholder is
        // added back after the rows are read.
        channels.clear();

        Uri allNotifications = AppContract.ChannelEntry.CONTENT_URI;
        List<Channel> channels = new ArrayList<>();
        // Selects every column of rows flagged channel_iscreated = 1, in the provider's default
        // order.
        Cursor c = getActivity().getContentResolver().query(allNotifications, null, "channel_iscreated = 1", null,null);
        // With no rows the loop is skipped and the list ends up holding only the placeholder.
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
                // Unlike Featured and Following, this list reads channel_state and passes it as
                // the last Channel argument.
                String _image_path = c.getString(c.getColumnIndex("channel_state"));

                // Type 3 marks created-channel entries; Featured uses 1, Following 2 and the
                // placeholder 4.
                Channel channel = new Channel(3, _id, _id_language, _name, _description, _image, _url, _nbr_sub, _created, _image_path);
                this.channels.add(channel);

            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }

        // placeholder item kept at the top of the list
        Channel dummy = new Channel(4, null, null, null, null, null, null, null, null,  null);
        // Example: with provider rows A and B, the list becomes placeholder, A, B.
        this.channels.add(0, dummy);

        adapter.notifyDataSetChanged();

    }

    public void loadMoreCreatedChannels() {

        ChannelPagingRequest channelPagingRequest = new ChannelPagingRequest();
        channelPagingRequest.setUserId(AppHelper.getEncryptedPref(getActivity(), "user_id"));

        // Uses the last item as the paging cursor; example: a list ending with channel id "31"
        // sends lastCreatedId "31", with "0" for the joined and recommended ids.
        Channel channel_created = channels.get(channels.size() - 1);
        String _created = channel_created.getChannelId();
        channelPagingRequest.setLastCreatedId(_created);

        channelPagingRequest.setLastJoinedId("0");
        channelPagingRequest.setLastRecommendedId("0");

        // Read from encrypted preferences; it encrypts this request and decrypts its reply.
        String key = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");
        Gson gson = new Gson();

        // The request is serialised with Gson and passed through AppHelper.stripQuotes before
        // encryption.
        String plaintext = AppHelper.stripQuotes(gson.toJson(channelPagingRequest).toString());
        try {

            // Encryption errors reach the outer catch; the trace is printed and no call is made.
            final String encrypted = AesCrypto.encrypt(key, plaintext);

            // Assigned before enqueue so onDestroy can cancel the call while it is in flight.
            channelCall = apiInterface.SelectChannels(encrypted);
            channelCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Only HTTP 200 replies are decrypted; any other status shows the generic
                    // error snackbar.
                    if (response.code() == 200) {
                        String result = response.body();
                        String decrypted;
                        try {
                            String ciphertext = AppHelper.stripQuotes(result);
                            decrypted = AesCrypto.decrypt(key, ciphertext);
                            ChannelListResponse channelListResponse = gson.fromJson(decrypted, ChannelListResponse.class);
                            // Code "0" is success: postCount takes getIsLoadMoreCreated, and the
                            // created channels are saved with the flags 0, 0, 1 and then appended.
                            // Other codes go to ApiClient.handleResponseCode.
                            if (channelListResponse.getStatusCode().getCode().equals("0")) {
                                ((MainActivity) getActivity()).postCount =
                                        channelListResponse.getIsLoadMoreCreated();
                                ((MainActivity) getActivity()).saveChannels(channelListResponse.getCreatedChannels(),
                                        0, 0, 1);
                                appendChannels(channelListResponse.getCreatedChannels());

                            } else {
                                ApiClient.handleResponseCode(getActivity(), channelListResponse.getStatusCode());
                            }
                        } catch (Exception e) {
                            // Decryption or parsing errors only print a trace; the list and
                            // postCount stay unchanged.
                            e.printStackTrace();
                        }

                    } else {
                        SnackbarUtils.showErrorSnackbar(getActivity(), getResources().getString(R.string.error_occured));
                    }

                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // A cancelled call, such as one from onDestroy, returns silently; other
                    // failures show a connection error.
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

    public void setupScrollListener() {
        // Runs from onCreateView and from every broadcast; removing the old listeners keeps one
        // scroll from sending several page requests.
        getGridView().clearOnScrollListeners();
        getGridView().addOnScrollListener(new EndlessGridScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                // postCount gates paging: a page is requested only while the last successful reply
                // left it at "1".
                if (((MainActivity) getActivity()).postCount.equals("1")) {
                    loadMoreCreatedChannels();
                }
            }
        });
    }

    public void appendChannels(List<Channel> channels) {
        for (Channel x : channels) {
            // Copies carry getChannelState into the last field, so appended entries keep the same
            // value that provider rows get from channel_state.
            Channel channelCopy = new Channel(3, x.getChannelId(), x.getLanguageId(), x.getName(),
                    x.getDescription(), x.getImage(), x.getURL(),
                    x.getNumberOfSubscription(), x.getCreated(), x.getChannelState());
            // Added at the end, so the placeholder stays at index 0.
            this.channels.add(channelCopy);
        }

        adapter.notifyDataSetChanged();
    }

}
