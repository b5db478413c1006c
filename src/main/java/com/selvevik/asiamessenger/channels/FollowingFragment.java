/*
 * Shows the channels the user has joined in a two-column grid, first from content provider rows
 * flagged channel_isjoined = 1, then from the server in pages as the grid scrolls. onCreateView
 * sets the empty-state texts, builds the grid and adapter over the channels list, loads local rows
 * and attaches the scroll listener. While the fragment is resumed, an ACTION_LOAD_CHANNELS
 * broadcast repeats the load and replaces the listener. Each page request names the last joined
 * channel shown, travels encrypted, and its reply is saved through MainActivity and appended.
 * MainActivity.subscriberCount, updated from each successful reply, gates further paging.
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
import android.widget.LinearLayout;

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

public class FollowingFragment extends BaseFragment {

    View rootView;
    FragmentManager childFragmentManager;

    MyApiEndpointInterface apiInterface;
    /**
     * Latest page request, kept so onDestroy can cancel it; starting another request replaces the
     * reference, so only the newest one can be cancelled.
     */
    Call<String> channelCall;

    ChannelListAdapter adapter;
    ArrayList<Object> unusedItems = new ArrayList<>();
    /**
     * The list the adapter is built over; loads and pages change it in place and then notify the
     * adapter.
     */
    List<Channel> channels = new ArrayList<>();

    GridLayoutManager layoutManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    public FollowingFragment() {

    }

    public static FollowingFragment newInstance() {
        FollowingFragment fragment = new FollowingFragment();
        return fragment;
    }

    /**
     * Only ACTION_LOAD_CHANNELS is handled: it reloads joined channels from the provider and
     * installs a fresh scroll listener, in that order, so paging starts from the reloaded last
     * item.
     */
    private BroadcastReceiver channelReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            switch (action) {
                case "ACTION_LOAD_CHANNELS":
                    loadFollowingChannels();
                    setupScrollListener();
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_LOAD_CHANNELS");
        // Paired with the unregister call in onPause; broadcasts arrive only while the fragment is
        // resumed, and a reload sent while it is paused is missed.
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
        // channelReceiver is assigned at construction and never cleared, so this check always
        // passes and every onPause unregisters; this depends on onResume having registered it.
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
        rootView = inflater.inflate(R.layout.fragment_following, container, false);

        childFragmentManager = getChildFragmentManager();
        // The texts are set once here; updateEmptyView later only toggles the visibility of the
        // surrounding layout.
        getEmptyTitleView().setText(getString(R.string.no_channels_available));
        getEmptyTextView().setText(getString(R.string.no_following_channel_available));

        // Two columns; this manager is also passed to each EndlessGridScrollListener.
        layoutManager = new GridLayoutManager(getActivity(), 2);
        getGridView().setHasFixedSize(true);
        getGridView().setLayoutManager(layoutManager);

        adapter = new ChannelListAdapter(getActivity(), channels);
        getGridView().setAdapter(adapter);

        // Must exist before any page request; it is created before the first load and before the
        // scroll listener is attached.
        apiInterface = ApiClient.createApi();

        loadFollowingChannels();
        setupScrollListener();

        return rootView;
    }

    /**
     * Looks the view up in rootView on every call, so it only works after onCreateView has
     * inflated the layout; the other getters here share this rule.
     */
    public LinearLayout getEmptyView() {
        return ((LinearLayout) rootView.findViewById(R.id.base_antroid_empty_view));
    }

    public AppCompatTextView getEmptyTitleView() {
        return ((AppCompatTextView) rootView.findViewById(R.id.base_antroid_empty_title));
    }

    public AppCompatTextView getEmptyTextView() {
        return ((AppCompatTextView) rootView.findViewById(R.id.base_antroid_empty_text));
    }

    /**
     * Shows the empty layout, with the texts set in onCreateView, only when the list holds no
     * channels; appendChannels does not call this.
     */
    public void updateEmptyView() {
        if (channels.size() == 0) {
            getEmptyView().setVisibility(View.VISIBLE);
        } else {
            getEmptyView().setVisibility(View.GONE);
        }
    }

    public RecyclerView getGridView() {
        return ((RecyclerView) rootView.findViewById(R.id.followingGridView));
    }

    public void loadFollowingChannels() {
        // Clears in place before the query, so a repeated broadcast yields the provider rows once
        // and drops any pages appended earlier.
        channels.clear();

        Uri allChannels = AppContract.ChannelEntry.CONTENT_URI;
        // Selects every column of rows flagged channel_isjoined = 1, in the provider's default
        // order.
        Cursor c = getActivity().getContentResolver().query(allChannels, null, "channel_isjoined = 1", null, null);
        // With no matching rows the loop is skipped and the list stays empty, so updateEmptyView
        // shows the empty layout.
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

                // Type 2 marks entries of this list (Featured uses 1, Yours 3); the last field is
                // left empty here and in appendChannels.
                Channel channel = new Channel(2, _id, _id_language, _name, _description, _image, _url, _nbr_sub, _created, "");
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
        // Runs from onCreateView and from every broadcast; old listeners are removed first so they
        // do not stack and fire duplicate page requests for one scroll.
        getGridView().clearOnScrollListeners();
        getGridView().addOnScrollListener(new EndlessGridScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                // subscriberCount is set from getIsLoadMoreJoined on each successful reply; a page
                // is requested only while it equals "1".
                if (((MainActivity) getActivity()).subscriberCount.equals("1")) {
                    loadMoreFollowingChannels();
                }
            }
        });
    }

    /**
     * Requests the page of joined channels after the last one shown. The list must not be empty:
     * channels.get(size - 1) throws before anything is sent.
     */
    public void loadMoreFollowingChannels() {

        ChannelPagingRequest channelPagingRequest = new ChannelPagingRequest();
        channelPagingRequest.setUserId(AppHelper.getEncryptedPref(getActivity(), "user_id"));
        channelPagingRequest.setLastCreatedId("0");

        // Example: if the grid ends with channel id "120", the request carries lastJoinedId "120"
        // and "0" for the created and recommended ids.
        Channel channel_joined = channels.get(channels.size() - 1);
        String _joined = channel_joined.getChannelId();
        channelPagingRequest.setLastJoinedId(_joined);

        channelPagingRequest.setLastRecommendedId("0");

        // Read from encrypted preferences; the same key is used for this request and for
        // decrypting its reply.
        String key = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");
        Gson gson = new Gson();

        // The request is serialised with Gson and passed through AppHelper.stripQuotes before
        // encryption.
        String plaintext = AppHelper.stripQuotes(gson.toJson(channelPagingRequest).toString());
        try {

            // An encryption error is caught by the outer catch; the trace is printed and no call
            // is made.
            final String encrypted = AesCrypto.encrypt(key, plaintext);

            // Assigned before enqueue, so onDestroy can cancel this call while it is pending.
            channelCall = apiInterface.SelectChannels(encrypted);
            channelCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Non-200 replies are not decrypted; they only show the generic error
                    // snackbar.
                    if (response.code() == 200) {
                        String result = response.body();
                        String decrypted;
                        try {
                            String ciphertext = AppHelper.stripQuotes(result);
                            decrypted = AesCrypto.decrypt(key, ciphertext);
                            ChannelListResponse channelListResponse = gson.fromJson(decrypted, ChannelListResponse.class);
                            // Code "0" is success: subscriberCount is updated from the reply, and
                            // the joined channels are saved with the flags 0, 1, 0 and then
                            // appended. Any other code goes to ApiClient.handleResponseCode.
                            if (channelListResponse.getStatusCode().getCode().equals("0")) {
                                ((MainActivity) getActivity()).subscriberCount =
                                        channelListResponse.getIsLoadMoreJoined();
                                ((MainActivity) getActivity()).saveChannels(channelListResponse.getJoinedChannels(),
                                        0, 1, 0);
                                // Appended after the current rows, so each successful reply adds
                                // one page to the end of the grid.
                                appendChannels(channelListResponse.getJoinedChannels());

                            } else {
                                ApiClient.handleResponseCode(getActivity(), channelListResponse.getStatusCode());
                            }
                        } catch (Exception e) {
                            // A decryption or parsing failure ends here with only a printed trace;
                            // the list and subscriberCount stay unchanged.
                            e.printStackTrace();
                        }

                    } else {
                        SnackbarUtils.showErrorSnackbar(getActivity(), getResources().getString(R.string.error_occured));
                    }

                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // Cancellation, such as from onDestroy, returns without a snackbar; other
                    // failures report a connection error.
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
            // Copies each received channel into a type 2 entry with an empty last field, the same
            // shape as entries loaded from the provider.
            Channel channelCopy = new Channel(2, x.getChannelId(), x.getLanguageId(), x.getName(),
                    x.getDescription(), x.getImage(), x.getURL(),
                    x.getNumberOfSubscription(), x.getCreated(), "");
            this.channels.add(channelCopy);
        }

        // One notify after the whole page is added rather than one per row.
        adapter.notifyDataSetChanged();
    }

}
