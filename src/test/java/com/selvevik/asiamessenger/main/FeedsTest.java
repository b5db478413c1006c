/*
 * Tests the Feeds tab of MainActivity against the BackendServer, with a channel that the signed-in
 * user has joined and that holds 14 text posts and one photo post. That is 15 posts against a page
 * size of 10. The posts are read through the provider's entry table (storedPosts) and the tab's
 * RecyclerView. The tests cover paging to the end of the list, pull to refresh, opening a photo or
 * a post's channel, and the people-you-may-know strip. startMain waits until the profile is saved
 * under "myProfile", and pullListener reaches the SwipeRefreshLayout's listener by reflection, so
 * a refresh can be triggered without a gesture.
 */
package com.selvevik.asiamessenger.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import backend.BackendServer;

import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.channels.DetailedChannelActivity;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.fragment.FeedsFragment;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.provider.ProviderContract;
import com.selvevik.asiamessenger.ui.PYMKActivity;
import com.selvevik.asiamessenger.ui.ProfileActivity;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.fragment.MediaImageFragment;
import com.selvevik.asiamessenger.viewholder.ExpandableFeedViewHolder;
import com.selvevik.asiamessenger.viewholder.FeedItemViewHolder;
import com.selvevik.asiamessenger.viewholder.RowRecyclerViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The Feeds tab of MainActivity against the backend replacement, with more than one page of posts. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    Application app;
    BackendServer backend;
    String me;
    String channel;

    @Before
    public void setUp() {
        backend = TestEnv.backend();
        app = RuntimeEnvironment.getApplication();
        // The time-based suffix makes the mobile numbers differ between tests that share one
        // backend, so each signIn and addUser gets a new user.
        me = TestEnv.signIn(app, "7711" + (System.nanoTime() % 1000000), "Feed", "Reader");
        String owner = backend.addUser("964", "7712" + (System.nanoTime() % 1000000), "Chan", "Owner", "1", "1990-01-01");
        channel = backend.addChannel(owner, "Daily", "news", "", "0");
        backend.joinChannel(me, channel);
        for (int i = 1; i <= 14; i++) {     // a page holds 10
            backend.addFeed(channel, 0, "post " + i, "", 0, 0);
        }
        // The photo post is added last, which makes it the newest post and the first one below the
        // list header.
        backend.addFeed(channel, 1, "photo", "http://localhost/p.jpg", 800, 600);
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
    }

    MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity's setup returns before its first load finishes. Waiting up to 20 seconds
        // for the saved profile makes sure the first sync has run.
        TestEnv.waitFor(() -> AppHelper.getObjectPref("myProfile", app, UserProfile.class) != null, 20000);
        return main;
    }

    static FeedsFragment feedsFragment(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FeedsFragment) return (FeedsFragment) f;
        }
        throw new AssertionError("no feeds tab");
    }

    int storedPosts() {
        // Only rows with a feed_number above 0 are counted as posts. The cursor is closed by
        // try-with-resources.
        try (Cursor c = app.getContentResolver().query(ProviderContract.EntryContract.CONTENT_URI, null, "feed_number > 0", null, null)) {
            return c.getCount();
        }
    }

    static SwipeRefreshLayout.OnRefreshListener pullListener(SwipeRefreshLayout layout) throws Exception {
        // SwipeRefreshLayout has no getter for its listener, so the private mListener field is
        // read. This throws if the support library has no such field.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) f.get(layout);
    }

    @Test
    public void feedsTabLoadsPageByPageAndOpensAPostsChannel() throws Exception {
        MainActivity main = startMain();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(0);
        TestEnv.waitFor(() -> storedPosts() >= 10, 20000);

        RecyclerView list = feedsFragment(main).getView().findViewById(R.id.recyclerview);
        // Eleven items are a header plus the first page of 10 posts.
        TestEnv.waitFor(() -> list.getAdapter().getItemCount() >= 11, 5000);   // header + 10 posts
        // reaching the end of the list asks for the next page
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Scrolling to the last item loads the second page. 10 + 5 = 15 stored posts means every
        // post is now present.
        TestEnv.waitFor(() -> storedPosts() == 15, 20000);
        // After the last page, feedsPagingKey on MainActivity must be "0".
        assertEquals("0", main.feedsPagingKey);
        try (Cursor c = app.getContentResolver().query(ProviderContract.EntryContract.CONTENT_URI, null,
                "description = ?", new String[]{"post 1"}, null)) {
            // The oldest post comes only in the second page and must be stored once, not once per
            // load.
            assertEquals(1, c.getCount());      // the oldest post, once
        }

        // pull to refresh reloads the first page only
        SwipeRefreshLayout swipe = feedsFragment(main).getView().findViewById(R.id.activity_main_swipe_refresh_layout);
        swipe.setRefreshing(true);
        pullListener(swipe).onRefresh();
        // A refresh brings the stored count back from 15 to 10: only the first page is kept, and
        // the spinner is stopped once loading ends.
        TestEnv.waitFor(() -> storedPosts() == 10 && !swipe.isRefreshing(), 20000);

        // the newest post is a photo: a tap shows it full screen
        list.scrollToPosition(1);
        TestEnv.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null, 5000);
        ExpandableFeedViewHolder photo = (ExpandableFeedViewHolder) list.findViewHolderForAdapterPosition(1);
        assertEquals("Daily", photo.userName.getText().toString());
        photo.mainImage.performClick();
        // A tap on the photo puts a MediaImageFragment into mainFragmentContainer. Back then
        // removes it, leaving the container empty.
        TestEnv.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer) instanceof MediaImageFragment, 5000);
        main.onBackPressed();
        TestEnv.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer) == null, 5000);

        // the channel name of a post opens that channel
        list.scrollToPosition(2);
        TestEnv.waitFor(() -> list.findViewHolderForAdapterPosition(2) != null, 5000);
        ((FeedItemViewHolder) list.findViewHolderForAdapterPosition(2)).userName.performClick();
        Intent open = MainActivityTest.nextStarted(main);
        assertEquals(DetailedChannelActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(channel, open.getStringExtra("channel_id"));
        assertEquals("Daily", open.getStringExtra("channel_title"));
    }

    @Test
    public void peopleYouMayKnowStripOpensProfilesAndTheFullList() {
        // a friend in my address book has someone I do not know in his
        String friendMobile = "7713" + (System.nanoTime() % 1000000);
        String friend = backend.addUser("964", friendMobile, "Fred", "Friend", "1", "1990-01-01");
        String strangerMobile = "7714" + (System.nanoTime() % 1000000);
        String stranger = backend.addUser("964", strangerMobile, "Sam", "Stranger", "2", "1991-01-01");
        // Fred is in my address book and Sam is in Fred's, so Sam is a contact of a contact. Fred,
        // being a direct contact, is not expected in the strip.
        backend.addContact(me, "+964" + friendMobile, "Fred");
        backend.addContact(friend, "+964" + strangerMobile, "Sam");

        MainActivity main = startMain();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(0);
        RecyclerView list = feedsFragment(main).getView().findViewById(R.id.recyclerview);
        // Twelve items are the strip, the header and the first page of 10 posts. The strip sits at
        // position 0 with view type 7.
        TestEnv.waitFor(() -> list.getAdapter().getItemCount() == 12, 20000);   // strip + header + 10 posts
        assertEquals(7, list.getAdapter().getItemViewType(0));
        TestEnv.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null, 5000);
        RowRecyclerViewHolder strip = (RowRecyclerViewHolder) list.findViewHolderForAdapterPosition(0);
        // The strip holds exactly one person, the stranger, and a tap on his image opens his
        // profile.
        assertEquals(1, strip.recyclerView.getAdapter().getItemCount());

        TestEnv.waitFor(() -> strip.recyclerView.findViewHolderForAdapterPosition(0) != null, 5000);
        strip.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pymk_image).performClick();
        Intent profile = MainActivityTest.nextStarted(main);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(stranger, profile.getStringExtra(ProfileActivity.EXTRA_USER_ID));

        strip.seeMoreText.performClick();
        Intent more = MainActivityTest.nextStarted(main);
        assertEquals(PYMKActivity.class.getName(), more.getComponent().getClassName());
        Activity pymk = Robolectric.buildActivity(PYMKActivity.class, more).setup().get();
        RecyclerView people = pymk.findViewById(R.id.pymk_recycler_view);
        // The full list started from "see more" holds the same single suggestion.
        assertEquals(1, people.getAdapter().getItemCount());
    }

    @Test
    public void aFailedLoadStopsTheSpinner() throws Exception {
        // A first start against the working backend saves the profile, so the second start runs as
        // a signed-in user.
        startMain();
        String url = ApiClient.apiUrl;
        // Port 1 on localhost refuses connections, so every call fails. The old URL is restored in
        // finally, so later tests reach the backend even if an assertion here fails.
        ApiClient.apiUrl = "http://localhost:1/";   // the server cannot be reached
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(0);
            SwipeRefreshLayout swipe = feedsFragment(main).getView().findViewById(R.id.activity_main_swipe_refresh_layout);
            // The tab's own first load has to fail and stop its spinner first. Otherwise the pull
            // below could finish on that earlier load.
            TestEnv.waitFor(() -> !swipe.isRefreshing(), 5000);
            swipe.setRefreshing(true);
            pullListener(swipe).onRefresh();
            TestEnv.waitFor(() -> !swipe.isRefreshing(), 20000);
            // A failed load must send a broadcast with FeedsFragment.loadFailedAction and must
            // store no posts.
            assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> FeedsFragment.loadFailedAction.equals(i.getAction())));
            assertEquals(0, storedPosts());
        } finally {
            ApiClient.apiUrl = url;
        }
    }
}
