/*
 * Hosts three channel lists (featured, following, yours) as tabs in a ViewPager under a
 * swipe-to-refresh layout, and controls that layout's spinner. A pull to refresh checks
 * connectivity and asks the hosting MainActivity to reload channels. The spinner is switched on
 * when the view is created and stays on until a broadcast with the load action or the failure
 * action reaches the receiver, which is registered only between onResume and onPause. The host
 * activity must be a MainActivity, because reloadChannels casts to it.
 */
package com.selvevik.asiamessenger.channels;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.adapters.FragmentPageAdapter;
import com.selvevik.asiamessenger.connectivity.NetworkChecker;
import com.selvevik.asiamessenger.utils.SnackbarUtils;

public class ChannelsFragment extends Fragment {

    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Failure broadcast action; the receiver matches it with equals, so senders must use exactly
     * this string.
     */
    public static String loadFailedAction = "ACTION_LOADING_CHANNELS_FAILED";
    ViewPager mViewPager;
    TabLayout tabLayout;
    FragmentManager childFragmentManager;
    FragmentPageAdapter pageAdapter;
    View rootView;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    public static ChannelsFragment newInstance() {
        return new ChannelsFragment();
    }

    @Override
    public void onResume() {
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("ACTION_LOAD_CHANNELS");
        filter1.addAction(loadFailedAction);
        // The receiver is registered on the activity and only while this fragment is resumed, so
        // broadcasts sent while it is paused do not reach it.
        getActivity().registerReceiver(refreshReceiver, filter1);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(refreshReceiver);
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_channels, container, false);

        childFragmentManager  = getChildFragmentManager();

        mViewPager = (ViewPager) rootView.findViewById(R.id.channels_container);
        tabLayout = (TabLayout)rootView.findViewById(R.id.channel_tabs);

        // Tab setup sits inside this check because it links the tabs to mViewPager; without the
        // pager, neither step runs.
        if (mViewPager != null) {
            setupViewPager(mViewPager);
            setupTabLayout(tabLayout);
        }

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.channels_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                NetworkChecker networkChecker = new NetworkChecker(getActivity());
                // Without a connection no load starts and no broadcast will come, so the spinner
                // is stopped here directly.
                if (networkChecker.isConnected()) {
                    reloadChannels();
                }else{
                    swipeRefreshLayout.setRefreshing(false);
                    SnackbarUtils.showErrorSnackbar(getActivity(), ApplicationContext.getContext().getString(R.string.no_connection));
                }
            }
        });

        // Show refresh icon
        swipeRefreshLayout.setRefreshing(true);
        return rootView;
    }

    private void setupViewPager(ViewPager viewPager) {

        // Pages are added in the order featured, following, yours, which fixes their pager
        // positions 0 to 2 and the tab order.
        pageAdapter = new FragmentPageAdapter(getActivity(), getChildFragmentManager());
        pageAdapter.addPage(FeaturedFragment.newInstance(), getString(R.string.featured));
        pageAdapter.addPage(FollowingFragment.newInstance(), getString(R.string.following));
        pageAdapter.addPage(YoursFragment.newInstance(), getString(R.string.yours));
        viewPager.setAdapter(pageAdapter);

        // Having all three fragments in memory at the same time
        viewPager.setOffscreenPageLimit(3);
    }

    public void setupTabLayout(TabLayout tabLayout) {

        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Tabs are built from the pager's adapter, so this must run after setupViewPager has set
        // one.
        tabLayout.setupWithViewPager(mViewPager);
    }

    /** Stops the refresh indicator once channels are loaded or loading failed */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // The two actions are handled the same way: either one ends the spinner, whether
            // loading succeeded or failed.
            if(action.equals("ACTION_LOAD_CHANNELS")) {
                swipeRefreshLayout.setRefreshing(false);
            }
            if(action.equals(loadFailedAction)) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * Throws ClassCastException if the host is not a MainActivity; the result arrives later
     * through the receiver above.
     */
    public void reloadChannels()
    {
        ((MainActivity) getActivity()).loadChannels();
    }
}
