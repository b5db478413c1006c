/*
 * Runs the app's main screen: a five-page tabbed pager (feeds, channels, discover, chat, more)
 * that opens on the discover page, plus the network loaders that fill the local content provider
 * those pages read. Channel and feed requests are serialized to JSON, encrypted with a key kept in
 * encrypted preferences, and sent through Retrofit. Each decrypted reply is written with batched
 * ContentProviderOperations, after which change notifications and broadcasts tell the fragments to
 * refresh or to stop waiting. A broadcast receiver registered in onCreate and unregistered in
 * onDestroy lets other components ask for a channel reload, an update dialog or a refresh of the
 * chat-tab highlight. The tab lists are filled in parallel by addTab and indexed by tab position,
 * so setupViewPager must run before the tabs are built and decorated.
 */
package com.selvevik.asiamessenger;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.selvevik.asiamessenger.callwebrtc.CallActivity;
import com.selvevik.asiamessenger.callwebrtc.CallService;
import com.selvevik.asiamessenger.channels.ChannelsFragment;
import com.selvevik.asiamessenger.channels.DetailedChannelActivity;
import com.selvevik.asiamessenger.chat.service.Messages_service;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.connectivity.MyApiEndpointInterface;
import com.selvevik.asiamessenger.connectivity.UserSyncTask;
import com.selvevik.asiamessenger.fragment.DiscoverFragment;
import com.selvevik.asiamessenger.fragment.FeedsFragment;
import com.selvevik.asiamessenger.fragment.MenuFragment;
import com.selvevik.asiamessenger.model.Channel;
import com.selvevik.asiamessenger.model.ChannelListResponse;
import com.selvevik.asiamessenger.model.ChannelPagingRequest;
import com.selvevik.asiamessenger.model.Feed;
import com.selvevik.asiamessenger.model.FeedsResponse;
import com.selvevik.asiamessenger.model.LastFeedRequest;
import com.selvevik.asiamessenger.model.UserModel;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.provider.ChannelProviderContract;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.selvevik.asiamessenger.provider.ProviderContract;
import com.selvevik.asiamessenger.support.ChatContainerFragment;
import com.selvevik.asiamessenger.ui.ProfileActivity;
import com.selvevik.asiamessenger.ui.SearchActivity;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.ImageAnimator;
import com.selvevik.asiamessenger.utils.SnackbarUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;


/**
 * Several members are public so that fragments hosted here can read the paging counters and call
 * loadChannels, loadFeeds and the save/clear helpers on their activity.
 */
public class MainActivity extends AppCompatActivity {
    private ViewPager mViewPager;
    /**
     * These three counters hold the load-more values from the last successful channel response and
     * stay "0" until one arrives. The mapping does not follow the names: channelCount takes the
     * recommended flag, subscriberCount the joined flag and postCount the created flag.
     */
    public String channelCount = "0";
    public String subscriberCount = "0";
    public String postCount = "0";
    /**
     * Replaced by getIsLoadMore() after each successful feed response and left unchanged when a
     * request fails, so the feed screen can read it to decide whether and from where to load more.
     */
    public String feedsPagingKey="0";
    /**
     * Taken from the "is_match_like" extra with a default of 0. Value 1 switches to the chat page
     * and opens the sender's profile, 2 opens only the profile, and any other value does nothing.
     */
    public int pushType;
    public String pushUserId;
    AppCompatTextView toolbarSearchView;

    MyApiEndpointInterface apiService;
    /**
     * Shared by loadChannels and loadFeeds, so it always points at whichever request was started
     * most recently.
     */
    Call<String> currentCall;
    private TabLayout tabLayout;
    private AppBarLayout appBarLayout;
    /**
     * Shows a dialog that cannot be cancelled, and both of its buttons end by starting Launcher
     * with CLEAR_TOP and EXIT=true. The user therefore cannot dismiss it and go on using this
     * screen. Update first tries to open the given URL.
     */
    void showForceUpdateDialog(final String url, String text) {
        android.support.v7.app.AlertDialog.Builder build= new android.support.v7.app.AlertDialog.Builder(this);
        build.setMessage(text);
        build.setCancelable(false)
                .setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Any failure to open the URL, such as no app able to handle it, is
                        // swallowed so that the exit step below still runs.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } catch (Exception e) {

                        }
                        Intent intent=new Intent(MainActivity.this,Launcher.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT", true);
                        startActivity(intent);

                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Intent intent=new Intent(MainActivity.this,Launcher.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
            }
        });

        android.support.v7.app.AlertDialog alert = build.create();
        alert.show();
    }

    /**
     * Optional update prompt. Cancel simply closes the dialog and the activity keeps running.
     * Update opens the URL, closes the dialog and then exits through Launcher the same way the
     * forced dialog does.
     */
    void showUpdateDialog(final String url) {
        android.support.v7.app.AlertDialog.Builder build= new android.support.v7.app.AlertDialog.Builder(this);
        build.setMessage(getString(R.string.update_txt));
        build.setCancelable(false)
                .setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        dialog.cancel();

                        Intent intent1=new Intent(MainActivity.this,Launcher.class);
                        intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent1.putExtra("EXIT", true);
                        startActivity(intent1);

                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        android.support.v7.app.AlertDialog alert = build.create();
        alert.show();

    }

    /**
     * Only the four actions in the filter built in onCreate reach this receiver, so the action
     * string is never null when the switch runs.
     */
    private BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            Bundle bundle=intent.getExtras();
            switch (action){
                case "action_get_channels":
                    loadChannels();
                    break;
                // Both update actions come in as sticky broadcasts. They are removed once shown,
                // because otherwise the next registerReceiver call would deliver them again and
                // show the dialog on every new activity instance.
                case "ACTION_FORCEUPDATE":
                    // The URL and message text come from the broadcast's extras bundle, so the
                    // sender must attach both.
                    showForceUpdateDialog(bundle.getString("NOTIFICATION_FORCEUPDATE_URL"),bundle.getString("NOTIFICATION_FORCEUPDATE_TEXT"));
                    removeStickyBroadcast(intent);
                    break;
                case "ACTION_UPDATE_AVAILABLE":
                    showUpdateDialog(bundle.getString("NOTIFICATION_UPDATE_URL"));
                    removeStickyBroadcast(intent);
                    break;
                case "update_tab_view":
                    updateChannelHighlight();
                    break;
            }
        }
    };
    /**
     * Pending chat messages can change while the activity is in the background, so the highlight
     * is recomputed each time it returns to the foreground.
     */
    @Override
    public void onResume(){
        super.onResume();
        updateChannelHighlight();
    }
    /**
     * Shows or hides the tab_highlight image on the tab at index 3, which is the chat page (the
     * fourth tab added in setupViewPager). It is visible only when
     * ChatDatabase.countPendingMessages() is above 0. It depends on the custom views from
     * setupTabViews and skips all work while tabLayout is still unassigned.
     */
    void updateChannelHighlight() {
        if(ChatDatabase.countPendingMessages() > 0) {
            if(tabLayout!=null) {
                TabLayout.Tab tab = tabLayout.getTabAt(3);
                View tabView = tab.getCustomView();
                tabView.findViewById(R.id.tab_highlight).setVisibility(View.VISIBLE);
            }
        }else{
            if(tabLayout!=null){
                TabLayout.Tab tab=  tabLayout.getTabAt(3);
                View tabView=tab.getCustomView();
                tabView.findViewById(R.id.tab_highlight).setVisibility(View.GONE);

            }

        }
    }
    // Pops the back stack of this manager, or else of the first visible child fragment that has one.
    private boolean handleBackStack(FragmentManager fm) {
        if (fm != null) {
            // A back-stack entry at this level takes priority. Child managers are searched only
            // when this level has nothing to pop.
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
                return true;
            } else {
                // Recurses depth-first into the child managers of visible fragments only, and
                // stops at the first one that pops. For example, if the visible chat container has
                // a child entry, that entry is popped and the activity stays open.
                List<Fragment> fragments = fm.getFragments();
                if (fragments != null && fragments.size() > 0) {
                    for (Fragment fragment : fragments) {
                        if (fragment != null
                                && fragment.isVisible()
                                && handleBackStack(fragment.getChildFragmentManager())) {
                            return true;
                        }
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * The activity finishes only after no visible level of the fragment tree has a back-stack
     * entry to pop.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        if (handleBackStack(fm)) {
            return;
        }
        super.onBackPressed();
        finish();
    }



    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
        // The call service is left running while CallActivity reports a call in progress, so
        // closing the main screen does not cut off an ongoing call.
        if(!CallActivity.inCall){
            Intent i = new Intent(this, CallService.class);
            stopService(i);
        }
        // Asks the messaging service started in onCreate to drop its XMPP connection.
        sendBroadcast(new Intent(Messages_service.ACTION_DISCONNECT_XMPP));




    }

    /**
     * Handles push taps that arrive while this activity already exists. setIntent makes later
     * getIntent calls return the new intent, and both extras are read again, so an intent without
     * is_match_like resets pushType to 0.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Intent intent1 = this.getIntent();
        if (intent1 != null) {
            try {
                pushType = intent1.getIntExtra("is_match_like", 0);
                pushUserId = intent1.getStringExtra("user_id_from_push");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Type 1 switches to the chat page (index 3) before opening the profile, so pressing
            // back from the profile lands on the chat tab.
            if (pushType == 1) {
                mViewPager.setCurrentItem(3);
                Intent intent2 = new Intent(this, ProfileActivity.class);
                intent2.putExtra(ProfileActivity.EXTRA_TYPE_USER, ProfileActivity.TYPE_OTHER_USER);
                intent2.putExtra(ProfileActivity.EXTRA_USER_ID, pushUserId);
                intent2.putExtra(ProfileActivity.EXTRA_USER, "");
                startActivity(intent2);
            }else if (pushType == 2 && pushUserId != null){
                Intent intent2 = new Intent(this, ProfileActivity.class);
                intent2.putExtra(ProfileActivity.EXTRA_TYPE_USER, ProfileActivity.TYPE_OTHER_USER);
                intent2.putExtra(ProfileActivity.EXTRA_USER_ID, pushUserId);
                intent2.putExtra(ProfileActivity.EXTRA_USER, "");
                startActivity(intent2);
            }
        }
    }


    /**
     * Order matters here. The adapter must be filled before setupWithViewPager creates one tab per
     * page, and setupTabViews can only attach custom views to tabs that already exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ApplicationContext.setAppTheme(R.style.BarTheme_blue);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The navigation icon acts as the home button, which onOptionsItemSelected routes to the
        // search screen.
        toolbar.setNavigationIcon(R.drawable.search_bar_icons);
appBarLayout= (AppBarLayout) findViewById(R.id.appbar);
        Intent intent = this.getIntent();
        try {
            pushType = intent.getIntExtra("is_match_like", 0);
            pushUserId = intent.getStringExtra("user_id_from_push");
        } catch (Exception e) {
            e.printStackTrace();
        }




        mViewPager = (ViewPager) findViewById(R.id.container);
        setupViewPager(mViewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        setupTabViews();
        // setupViewPager already selected page 2, so the discover tab's custom view is marked
        // selected to show that starting state.
        TabLayout.Tab tab = tabLayout.getTabAt(2);
        View tabView = tab.getCustomView();
        tabView.setSelected(true);




        // One API client is created per activity and used by both loaders below.
        apiService = ApiClient.createApi();
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("action_get_channels");
        intentFilter.addAction("ACTION_FORCEUPDATE");
        intentFilter.addAction("ACTION_UPDATE_AVAILABLE");
        intentFilter.addAction("update_tab_view");
        // From API 33 on, a runtime receiver must say whether it is exported.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver,intentFilter,Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver,intentFilter);
        }

        // Tapping the search text in the toolbar opens the same search screen as the navigation
        // icon.
        toolbarSearchView=(AppCompatTextView)findViewById(R.id.toolbar_search_textView);
        toolbarSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MainActivity.this,SearchActivity.class);
                startActivity(intent);
            }
        });
        // Starts the messaging service. onDestroy later asks it to disconnect instead of stopping
        // it.
        startService(new Intent(this, Messages_service.class));
        if (pushType == 1) {
            mViewPager.setCurrentItem(3);
            Intent intent2 = new Intent(this, ProfileActivity.class);
            intent2.putExtra(ProfileActivity.EXTRA_TYPE_USER, ProfileActivity.TYPE_OTHER_USER);
            intent2.putExtra(ProfileActivity.EXTRA_USER_ID, pushUserId);
            intent2.putExtra(ProfileActivity.EXTRA_USER, "");
            startActivity(intent2);
        }else if (pushType == 2) {
            Intent intent2 = new Intent(this, ProfileActivity.class);
            intent2.putExtra(ProfileActivity.EXTRA_TYPE_USER, ProfileActivity.TYPE_OTHER_USER);
            intent2.putExtra(ProfileActivity.EXTRA_USER_ID, pushUserId);
            intent2.putExtra(ProfileActivity.EXTRA_USER, "");
            startActivity(intent2);
        }



        // Channel notifications are handled only when all three extras are present. The tag sets
        // channel_type to 3 for CHANNELAPPROVED or 2 for CHANNEL_NEW_POST, and any other tag opens
        // nothing.
        if(getIntent().getStringExtra("channel-name")!=null && getIntent().getStringExtra("channel-tag")!=null && getIntent().getStringExtra("channel-id")!=null) {
            String notificationType = getIntent().getStringExtra("channel-tag");
            switch (notificationType) {
                case "CHANNELAPPROVED": {
                    Intent intent2 = new Intent(this, DetailedChannelActivity.class);
                    intent2.putExtra("channel_id", getIntent().getStringExtra("channel-id"));
                    intent2.putExtra("channel_title", getIntent().getStringExtra("channel-name"));
                    intent2.putExtra("channel_state", "0");
                    intent2.putExtra("channel_type", 3);
                    startActivity(intent2);
                }
                break;
                case "CHANNEL_NEW_POST": {
                    Intent intent2 = new Intent(this, DetailedChannelActivity.class);
                    intent2.putExtra("channel_id", getIntent().getStringExtra("channel-id"));
                    intent2.putExtra("channel_title", getIntent().getStringExtra("channel-name"));
                    intent2.putExtra("channel_state", "0");
                    intent2.putExtra("channel_type", 2);
                    startActivity(intent2);
                }
                break;
            }

        }

        // The first time the stored flag reads IS_FIRSTTIME, it is overwritten with NOT_FIRSTTIME
        // and no contact permission is requested. Any other stored value starts the contact
        // permission and sync flow.
        if(AppHelper.getEncryptedPref(this,"PREF_KEY_IS_FIRSTTIME").equals("IS_FIRSTTIME")){
            AppHelper.putEncryptedPref(this,"NOT_FIRSTTIME","PREF_KEY_IS_FIRSTTIME");
        }else{
            requestContactsPermission();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The home id is what the navigation icon set in onCreate produces.
            case android.R.id.home:
                Intent intent=new Intent(this,SearchActivity.class);
                startActivity(intent);
                break;

        }
        return super.onOptionsItemSelected(item);
    }



    /**
     * Takes a color resource id, not a color value, and resolves it here. Below Lollipop it does
     * nothing. The window must draw system bar backgrounds and must not be translucent, or
     * setStatusBarColor has no effect.
     */
    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(color));
        }
    }



    /**
     * The order of addTab calls fixes the page indexes: 0 feeds, 1 channels, 2 discover, 3 chat, 4
     * more. Index 3 is hard-coded in updateChannelHighlight, createTabView and the push routing.
     * With an offscreen limit of 3 and the start page at 2, all five pages are kept alive.
     */
    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addTab(new FeedsFragment(), getString(R.string.new_feeds),R.drawable.selector_tab_feeds);
        adapter.addTab(ChannelsFragment.newInstance(), getString(R.string.channels),R.drawable.selector_tab_channels);
        adapter.addTab(DiscoverFragment.newInstance(), getString(R.string.discover),R.drawable.selector_tab_discover);
        adapter.addTab(ChatContainerFragment.newInstance(),getString(R.string.chat),R.drawable.selector_tab_chat);
        adapter.addTab(MenuFragment.newInstance(),getString(R.string.more),R.drawable.selector_tab_more);
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Page 1 reloads channels from the server on every selection. Page 0 tells the
                // feeds fragment it was selected. Every other page restores the blue theme, app
                // bar and status bar colors, which pages 0 and 1 leave as they are.
                switch (position) {
                    case 1:
                        loadChannels();
                        break;
                    case 0:
                        FeedsFragment feedsFragment;
                        // getItem returns the instance kept in tabFragments at index 0, which is
                        // the FeedsFragment added first in this method.
                        feedsFragment = (FeedsFragment) adapter.getItem(0);
                        feedsFragment.onTabSelected();
                        break;
                    default:
                        ApplicationContext.setAppTheme(R.style.BarTheme_blue);
                        appBarLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        setStatusBarColor(R.color.colorPrimaryDark);
                        break;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /**
     * Requests the channel lists with every paging cursor reset to "0". The request JSON is
     * encrypted with key_enc_dec, and the reply is stripped of quotes, decrypted and parsed. A
     * status code "0" counts as success. Every failure path broadcasts
     * ChannelsFragment.loadFailedAction so the channels screen can stop waiting. A non-200 reply
     * or a network failure also shows a snackbar.
     */
    public void loadChannels(){
        ChannelPagingRequest channelPagingRequest= new ChannelPagingRequest();
        channelPagingRequest.setUserId(AppHelper.getEncryptedPref(this,"user_id"));
        channelPagingRequest.setLastCreatedId("0");
        channelPagingRequest.setLastJoinedId("0");
        channelPagingRequest.setLastRecommendedId("0");
        // The same key encrypts the request and decrypts the reply, so it is read once and
        // captured by the callback.
        final String key=AppHelper.getEncryptedPref(ApplicationContext.getContext(),"key_enc_dec");
        Gson gson=new Gson();
        final String authoString = AppHelper.stripQuotes(gson.toJson(channelPagingRequest).toString());
        try {
            String  encryptedAuth =
                    AesCrypto.encrypt(key,authoString);
            currentCall=apiService.SelectChannels(encryptedAuth);
            currentCall.enqueue(new retrofit2.Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if(response.code()==200) {
                        String encryptedResponse = response.body();
                        try {
                            encryptedResponse=AppHelper.stripQuotes(encryptedResponse);
                            String normalResponse=AesCrypto.decrypt(key,encryptedResponse);
                            ChannelListResponse channelListResponse=gson.fromJson(normalResponse,ChannelListResponse.class);
                            // The HTTP status alone is not enough: the decrypted body has its own
                            // status code, and anything other than "0" is passed to
                            // ApiClient.handleResponseCode.
                            if (channelListResponse.getStatusCode().getCode().equals("0")) {
                                channelCount=channelListResponse.getIsLoadMoreRecommended();
                                subscriberCount=channelListResponse.getIsLoadMoreJoined();
                                postCount=channelListResponse.getIsLoadMoreCreated();
                                // The channel table is emptied and rebuilt in full. Each list is
                                // saved with its own flags in the order recommended, joined,
                                // created: created (0,0,1), recommended (1,0,0) and joined
                                // (0,1,0). ACTION_LOAD_CHANNELS is sent only after all three
                                // batches have been applied, so listeners see the complete table.
                                clearChannels();
                                saveChannels(channelListResponse.getCreatedChannels(),0,0,1);
                                saveChannels(channelListResponse.getRecommendedChannels(),1,0,0);
                                saveChannels(channelListResponse.getJoinedChannels(),0,1,0);
                                sendBroadcast(new Intent("ACTION_LOAD_CHANNELS"));
                            }else{
                                sendBroadcast(new Intent(ChannelsFragment.loadFailedAction));
                                ApiClient.handleResponseCode(MainActivity.this,channelListResponse.getStatusCode());
                            }
                        }catch (Exception e){
                            sendBroadcast(new Intent(ChannelsFragment.loadFailedAction));
                            e.printStackTrace();
                        }

                    }else {
                        sendBroadcast(new Intent(ChannelsFragment.loadFailedAction));
                        SnackbarUtils.showErrorSnackbar(MainActivity.this,getResources().getString(R.string.error_occured));
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    sendBroadcast(new Intent(ChannelsFragment.loadFailedAction));
                    SnackbarUtils.showErrorSnackbar(MainActivity.this,getResources().getString(R.string.internet_cnx_error));
                }
            });
        } catch (Exception e) {
            sendBroadcast(new Intent(ChannelsFragment.loadFailedAction));
            e.printStackTrace();
        }
    }


    /**
     * Adds one custom view for each added fragment. It assumes setupWithViewPager has already
     * created the same number of tabs.
     */
    private void setupTabViews(){
        for(int tabCount=0;tabCount<tabFragments.size();tabCount++){
            tabLayout.getTabAt(tabCount).setCustomView(createTabView(tabCount));
        }
    }
    /**
     * An inner class so it can use the activity's three index-aligned lists as its data.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            return tabFragments.get(position);
        }

        @Override
        public int getCount() {
            return tabFragments.size();
        }

        /**
         * Returns null because titles and icons are drawn by the custom views from createTabView
         * rather than by the TabLayout's default text.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }


        /**
         * Appends to all three lists together so that one index always refers to the same
         * fragment, title and icon.
         */
        public void addTab(Fragment fragment, String title, int resourceName) {
            tabFragments.add(fragment);
            tabTitles.add(title);
            tabIcons.add(resourceName);

        }
    }

    /**
     * Inflates without a parent because the view is handed to TabLayout.Tab.setCustomView. The
     * highlight starts hidden on every tab except the chat tab (index 3), where it follows the
     * pending-message count just as updateChannelHighlight does. The icon is set as the title's
     * top compound drawable, so it appears above the text.
     */
    public View createTabView(int index){
        View view = LayoutInflater.from(this).inflate(R.layout.tab_layout,null);



        TextView tabTitle = (TextView) view.findViewById(R.id.tab_title);
        ImageView imageView=(ImageView)view.findViewById(R.id.tab_highlight);
        if(index==3){
            if(ChatDatabase.countPendingMessages() > 0) {
                imageView.setVisibility(View.VISIBLE);
            }else{
                imageView.setVisibility(View.GONE);
            }

        }else{
            imageView.setVisibility(View.GONE);
        }
        tabTitle.setText(tabTitles.get(index));
        tabTitle.setCompoundDrawablesWithIntrinsicBounds(0,tabIcons.get(index),0,0);

        return view;
    }

    /**
     * These are instance initializers, so they run while the activity is being constructed, well
     * before onCreate calls setupViewPager, even though they are declared further down.
     */
    private final List<Fragment> tabFragments = new ArrayList<>();
    private final List<String> tabTitles = new ArrayList<>();
    private final List<Integer> tabIcons= new ArrayList<>();


    /**
     * Not among the tabs added in setupViewPager. It needs an int "section_number" argument, which
     * it uses to format its label.
     */
    public static class PlaceholderFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            final TextView textView = (TextView) rootView.findViewById(R.id.section_label);
            textView.setText(getString(R.string.section_format, getArguments().getInt("section_number")));
            // Loads a fixed remote image into the drawee view.
            Uri uri = Uri.parse("https://raw.githubusercontent.com/facebook/fresco/gh-pages/static/fresco-logo.png");
            final SimpleDraweeView imageView = (SimpleDraweeView) rootView.findViewById(R.id.my_image_view);
            imageView.setImageURI(uri);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping copies the image's current top-level drawable onto the label's
                    // background, once it has loaded.
                    Drawable drawable = imageView.getTopLevelDrawable();
                    if (drawable != null) {
                        ImageAnimator.drawableToBitmap(drawable);
                        textView.setBackgroundDrawable(drawable);

                    }
                }
            });
            return rootView;
        }
    }


    /**
     * The null selection deletes every channel row, which is how loadChannels replaces the whole
     * set.
     */
    public void clearChannels() {
        ContentResolver contentResolver = getContentResolver();
        contentResolver.delete(ChannelProviderContract.ChannelContract.CONTENT_URI, null, null);
    }



    /**
     * Builds one insert for each channel, in list order. Each insert carries the three 0/1 flags
     * the caller passes, telling which list the channel came from. All inserts go through a single
     * applyBatch call, and observers are notified only after it returns. Batch errors are printed
     * and not rethrown, so loadChannels still sends its success broadcast.
     */
    public void saveChannels(List<Channel> channels, int recommended, int joined, int created) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        Map<String, Channel> entryMap = new HashMap<>();
        for(Channel entry: channels) {
            entryMap.put(entry.getChannelId(), entry);
        }
        for (int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ChannelProviderContract.ChannelContract.CONTENT_URI)
                    .withValue("channel_id", channel.getChannelId())
                    .withValue("channel_id_language", channel.getLanguageId())
                    .withValue("channel_name", channel.getName())
                    .withValue("channel_description", channel.getDescription())
                    .withValue("channel_image", channel.getImage())
                    .withValue("channel_url", channel.getURL())
                    .withValue("channel_nbr_sub", channel.getNumberOfSubscription())
                    .withValue("channel_created", channel.getCreated())
                    .withValue("channel_recommended", recommended)
                    .withValue("channel_isjoined", joined)
                    .withValue("channel_iscreated", created)
                    .withValue("channel_state",channel.getChannelState());

            operations.add(builder.build());
        }

        try {
            ContentResolver resolver = getContentResolver();
            resolver.applyBatch(ProviderContract.authority, operations);
            getContentResolver().notifyChange(ChannelProviderContract.ChannelContract.CONTENT_URI, null, false);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

    }



    /**
     * Request code 1 must match the case in onRequestPermissionsResult. Below API 23 the
     * permission is granted at install time, so the contact sync starts straight away. The
     * rationale snackbar is shown alongside the request, not in place of it.
     */
    void requestContactsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkSelfPermission( "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
                // executeOnExecutor with the thread pool lets the sync run in parallel instead of
                // waiting in the shared serial AsyncTask queue.
                new UserSyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                if(shouldShowRequestPermissionRationale("android.permission.READ_CONTACTS")) {
                    SnackbarUtils.showLongSnackbar(this,getResources().getString(R.string.permission_contact));
                }
                requestPermissions(new String[]{"android.permission.READ_CONTACTS"}, 1);
            }
        } else {
            new UserSyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1 : {
                // An empty grantResults array, which can happen when the request is interrupted,
                // is handled like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new UserSyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    SnackbarUtils.showLongSnackbar(this,getResources().getString(R.string.permission_contact));
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * Loads one page of feeds for the stored profile's user id. The value "0" marks the first
     * page: it clears the feed table and makes saveFeeds insert a header row. After a successful
     * save, feedsPagingKey is updated, the suggested-people row is added if it is missing, and the
     * suggested users are synced. For example, loadFeeds("0") followed by loadFeeds(k) with k
     * taken from feedsPagingKey first replaces the feed table and then adds to it.
     */
    public void loadFeeds(final String feedNumber){
        final UserProfile userProfile=(UserProfile) AppHelper.getObjectPref("myProfile",this,UserProfile.class);
        final LastFeedRequest lastFeedRequest= new LastFeedRequest();
        lastFeedRequest.setIdUser(userProfile.getIdUser());
        lastFeedRequest.setLastFeedNumber(feedNumber);

        final String key=AppHelper.getEncryptedPref(ApplicationContext.getContext(),"key_enc_dec");
        final Gson gson=new Gson();
        final String authoString = AppHelper.stripQuotes(gson.toJson(lastFeedRequest).toString());
        try {
            String  encryptedAuth =
                    AesCrypto.encrypt(key,authoString);
            currentCall=apiService.SelectFeeds(encryptedAuth);
            currentCall.enqueue(new retrofit2.Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if(response.code()==200) {
                        String encryptedResponse = response.body();
                        try {
                            encryptedResponse=AppHelper.stripQuotes(encryptedResponse);
                            String normalResponse=AesCrypto.decrypt(key,encryptedResponse);
                            FeedsResponse feedsResponse=gson.fromJson(normalResponse,FeedsResponse.class);
                            // As with channels, a decrypted status code other than "0" counts as a
                            // failure even when the HTTP status is 200.
                            if (feedsResponse.getStatusCode().getCode().equals("0")) {
                                if(feedNumber.equals("0")){
                                    // The wipe happens only after the new page has been decrypted
                                    // and parsed, so a failed refresh leaves the old feed rows in
                                    // place.
                                    clearFeeds();
                                }
                                saveFeeds(feedsResponse.getFeeds(),feedNumber);
                                feedsPagingKey=feedsResponse.getIsLoadMore();
                                // This has to come after clearFeeds, which deleted the earlier
                                // suggested-people row along with all the other entries.
                                addPymkHeaderFeed(feedsResponse.getFriendsOfFriends());
                                syncUsers(feedsResponse.getFriendsOfFriends());
                            }else{
                                ApiClient.handleResponseCode(MainActivity.this,feedsResponse.getStatusCode());
                                sendBroadcast(new Intent(FeedsFragment.loadFailedAction));
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            sendBroadcast(new Intent(FeedsFragment.loadFailedAction));
                        }

                    }else {
                        SnackbarUtils.showErrorSnackbar(MainActivity.this,getString(R.string.error_occured));
                        sendBroadcast(new Intent(FeedsFragment.loadFailedAction));
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    SnackbarUtils.showErrorSnackbar(MainActivity.this,getString(R.string.error_occured));
                    sendBroadcast(new Intent(FeedsFragment.loadFailedAction));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            SnackbarUtils.showErrorSnackbar(this,getString(R.string.error_occured));
            sendBroadcast(new Intent(FeedsFragment.loadFailedAction));
        }
    }

    public void clearFeeds() {
        ContentResolver contentResolver = getContentResolver();
        contentResolver.delete(ProviderContract.EntryContract.CONTENT_URI, null, null);
    }

    /**
     * Feeds are keyed by feed id, so duplicate ids in one response collapse into a single insert
     * and the later one wins. The inserts then follow the HashMap's iteration order, not the order
     * of the response. For example, ids 7, 9, 7 produce two rows, one for id 9 and one for the
     * second id 7.
     */
    public void saveFeeds(List<Feed> feeds, String feedNumber) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Map<String, Feed> entryMap = new HashMap<>();
        for(Feed entry: feeds) {
            entryMap.put(Integer.toString(entry.getFeedId()), entry);
        }

        // The header is written only when the first page contains at least one feed. It uses
        // entry_id 0, display_type 5 and feed_number 0.
        if(entryMap.size()>0) {
           // The first page starts with a header row
           if(feedNumber.equals("0")) {
               ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ProviderContract.EntryContract.CONTENT_URI)
                       .withValue("entry_id", 0)
                       .withValue("idfacebookfeed", "HEADER")
                       .withValue("title", "HEADER")
                       .withValue("channel_name", "Jamie")
                       .withValue("idchannel", 0)
                       .withValue("url", "")
                       .withValue("date", "1")
                       .withValue("description", "")
                       .withValue("channelimage", "")
                       .withValue("feedimage", "")
                       .withValue("display_type", 5)
                       .withValue("media_type", 5)
                       .withValue("is_active", 0)
                       .withValue("commentscount", 0)
                       .withValue("likescount", 0)
                       .withValue("isliked", 0)
                       .withValue("idobjecttype", 0)
                       .withValue("moremedia", 0)
                       .withValue("morecomments", 0)
                       .withValue("feed_number", 0);


               operations.add(builder.build());
           }
        }
            for (Feed feed : entryMap.values()) {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ProviderContract.EntryContract.CONTENT_URI)
                        .withValue("entry_id", feed.getFeedId())
                        .withValue("idfacebookfeed", feed.getFacebookFeedId())
                        .withValue("title", feed.getTitle())
                        .withValue("idchannel", feed.getChannelId())
                        .withValue("channel_name", feed.getChannelTitle())
                        .withValue("url", feed.getURL())
                        .withValue("date", feed.getCreated())
                        .withValue("description", feed.getDescription())
                        .withValue("channelimage", feed.getChannelImage())
                        .withValue("feedimage", feed.getFeedImage())
                        .withValue("media_type", feed.getMediaType())
                        .withValue("display_type", 0)
                        .withValue("is_active", feed.getIsActive())
                        .withValue("width", feed.getWidth())
                        .withValue("height", feed.getHeight())
                        .withValue("feed_number", feed.getFeedNumber());


                operations.add(builder.build());
            }

            // The header and all feeds go in one batch, and the change notification is sent only
            // if applyBatch does not throw.
            try {
                ContentResolver resolver = getContentResolver();
                resolver.applyBatch(ProviderContract.authority, operations);
                getContentResolver().notifyChange(ProviderContract.EntryContract.CONTENT_URI, null, false);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }

    }

    // Stores the "people you may know" users; local rows no longer suggested are dropped or unflagged
    public void syncUsers(List<UserModel> userList) {
        Uri uri=ProviderContract.UserColumns.CONTENT_URI;

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // Only rows currently flagged as suggested people are reconciled. Other local users
            // are never touched, apart from new inserts.
            Cursor cursor=getContentResolver().query(uri,null,"user_ispymk = 1",null,null);
            Map<String, UserModel> entryMap = new HashMap<>();
            for (UserModel entry : userList) {
                entryMap.put(Integer.toString(entry.getIdUser()), entry);
            }
            // Each flagged row is matched by its user_id text against Integer.toString of the
            // server id. A match is updated and removed from the map, so whatever is left in the
            // map after the loop must be inserted as a new user.
            while (cursor.moveToNext()){
                UserModel userModel=entryMap.get(cursor.getString(cursor.getColumnIndex("user_id")));
                int _id=cursor.getInt(cursor.getColumnIndex("_id"));
                if(userModel!=null){
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ProviderContract.UserColumns.CONTENT_URI.buildUpon().appendPath(Integer.toString(_id)).build()).withValue("user_firstname", userModel.getFirstName())
                            .withValue("user_lastname", userModel.getLastName())
                            .withValue("user_fullname", userModel.getFullName())
                            .withValue("user_name", userModel.getName())
                            .withValue("user_msisdn", userModel.getMsisdn())
                            .withValue("user_birthdate", userModel.getDateOfBirth())
                            .withValue("user_maritalstatus", userModel.getMaritalStatusId())
                            .withValue("user_gender", userModel.getGender())
                            .withValue("image", userModel.getImage())
                            .withValue("country_code", userModel.getCountryCode())
                            .withValue("xmpp_domain", userModel.getXmppDomain())
                            .withValue("xmpp_port", userModel.getXmppPort())
                            .withValue("user_isliked", userModel.getIsLiked())
                            .withValue("user_islikeyou", userModel.getIsLikeYou())
                            .withValue("user_isblocked", userModel.getIsBlocked())
                            .withValue("user_ispymk", 1);
                    operations.add(builder.build());
                    entryMap.remove(Integer.toString(userModel.getIdUser()));
                }else{
                    // A flagged row the server no longer suggests is deleted only if it is not
                    // blocked, discovered or matched. Otherwise only its suggestion flag is
                    // cleared, so those relations survive. For example, with local rows A and B
                    // and server users A and C: A is updated, B is deleted or unflagged, and C is
                    // inserted.
                    int _isBlocked=cursor.getInt(cursor.getColumnIndex("user_isblocked"));
                    int _isDiscover=cursor.getInt(cursor.getColumnIndex("user_isdiscover"));
                    int _ismatch=cursor.getInt(cursor.getColumnIndex("user_ismatch"));
                    if(_isBlocked==0 && _isDiscover==0 && _ismatch==0) {
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ProviderContract.UserColumns.CONTENT_URI.buildUpon().appendPath(Integer.toString(_id)).build());
                        operations.add(builder.build());
                    }else{
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ProviderContract.UserColumns.CONTENT_URI.buildUpon().appendPath(Integer.toString(_id)).build())
                                .withValue("user_ispymk", 0);
                        operations.add(builder.build());
                    }

                }

            }
            // The cursor is closed before the batch is applied because all the values it held have
            // already been copied into operations.
            cursor.close();
            for (UserModel userModel : entryMap.values()) {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ProviderContract.UserColumns.CONTENT_URI).withValue("user_id", userModel.getIdUser())
                        .withValue("user_firstname", userModel.getFirstName())
                        .withValue("user_lastname", userModel.getLastName())
                        .withValue("user_fullname", userModel.getFullName())
                        .withValue("user_name", userModel.getName())
                        .withValue("user_msisdn", userModel.getMsisdn())
                        .withValue("user_birthdate", userModel.getDateOfBirth())
                        .withValue("user_maritalstatus", userModel.getMaritalStatusId())
                        .withValue("user_gender", userModel.getGender())
                        .withValue("image", userModel.getImage())
                        .withValue("country_code", userModel.getCountryCode())
                        .withValue("xmpp_domain", userModel.getXmppDomain())
                        .withValue("xmpp_port", userModel.getXmppPort())
                        .withValue("user_isliked", userModel.getIsLiked())
                        .withValue("user_islikeyou", userModel.getIsLikeYou())
                        .withValue("user_isblocked", userModel.getIsBlocked())
                        .withValue("user_ispymk", 1);
                operations.add(builder.build());
            }

            // Updates, deletes and inserts are applied together in one batch, followed by a single
            // change notification for the users URI.
            try {
                ContentResolver resolver = getContentResolver();
                resolver.applyBatch(ProviderContract.authority, operations);
                getContentResolver().notifyChange(ProviderContract.UserColumns.CONTENT_URI, null, false);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }

    }

    // Inserts the "people you may know" row (feed_number -1) into the feeds once
    public void addPymkHeaderFeed(List<UserModel> users) {
        // An empty suggestion list adds nothing and leaves any existing row as it is.
        if(users.size()>0) {
            Uri uri=ProviderContract.EntryContract.CONTENT_URI;
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            Cursor cursor=getContentResolver().query(uri,null, "feed_number = -1",null,null);

            // The row with feed_number -1 is inserted only when none exists, so repeated page
            // loads do not duplicate it. Because a first-page load clears every feed row,
            // loadFeeds adds it again afterwards. It uses entry_id -1 and display_type 7.
            if(cursor==null || cursor.getCount()==0) {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ProviderContract.EntryContract.CONTENT_URI)
                        .withValue("entry_id", -1)
                        .withValue("idfacebookfeed", "PYMK")
                        .withValue("title", "PYMK")
                        .withValue("channel_name", "Jamie")
                        .withValue("idchannel", 0)
                        .withValue("url", "")
                        .withValue("date", "1")
                        .withValue("description", "")
                        .withValue("channelimage", "")
                        .withValue("feedimage", "")
                        .withValue("display_type", 7)
                        .withValue("media_type", 7)
                        .withValue("is_active", 0)
                        .withValue("commentscount", 0)
                        .withValue("likescount", 0)
                        .withValue("isliked", 0)
                        .withValue("idobjecttype", 0)
                        .withValue("moremedia", 0)
                        .withValue("morecomments", 0)
                        .withValue("feed_number", -1)
                        .withValue("published", 0);


                operations.add(builder.build());


                try {
                    ContentResolver resolver = getContentResolver();
                    resolver.applyBatch(ProviderContract.authority, operations);
                    getContentResolver().notifyChange(ProviderContract.EntryContract.CONTENT_URI, null, false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }

    }

}
