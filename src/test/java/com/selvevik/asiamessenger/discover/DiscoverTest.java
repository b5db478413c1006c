/*
 * Tests the Discover tab's card stack against the shared BackendServer. It checks that a card
 * opens its user's profile and chat, that swipes and the yes/no buttons each remove a user's row
 * from the local discover table and queue a LikeRequest, and that the tenth queued decision is
 * sent to the server and the queue emptied. discoverTab, discoverRows and passEarlierUsers are
 * package-level helpers that DiscoverFilterTest reuses to find the tab, count discover rows and
 * hide users left by other tests.
 */
package com.selvevik.asiamessenger.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.chat.ChatActivity;
import com.selvevik.asiamessenger.fragment.DiscoverFragment;
import com.selvevik.asiamessenger.model.LikeRequest;
import com.selvevik.asiamessenger.provider.UserContract;
import com.selvevik.asiamessenger.ui.ProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import link.fls.swipestack.SwipeStack;

@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    private Application app;
    private BackendServer backend;

    @Before
    public void setUp() {
        backend = TestEnv.backend();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    static DiscoverFragment discoverTab(MainActivity main) {
        // Scans MainActivity's fragments for the first DiscoverFragment. It fails the test with an
        // AssertionError rather than returning null.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DiscoverFragment) return (DiscoverFragment) f;
        }
        throw new AssertionError("no discover tab");
    }

    static int discoverRows(Application app) {
        // Counts provider rows whose user_isdiscover flag is 1, meaning the users still waiting as
        // cards. The cursor is closed before returning.
        Cursor c = app.getContentResolver().query(UserContract.UserColumns.CONTENT_URI, null, "user_isdiscover = 1", null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Users that other tests left on the shared backend count as already passed, so the cards show this test's users. */
    static void passEarlierUsers(BackendServer backend, String me) {
        // Each id from 1001 up to the caller's own id minus one is sent as a dislike from the
        // caller. For me = "1005", users 1001 to 1004 are passed. me must parse as an int.
        for (int id = 1001; id < Integer.parseInt(me); id++) backend.like(me, Integer.toString(id), false);
    }

    /** Drags the top card across most of the stack's width, as a finger would. */
    private static void swipe(SwipeStack stack, boolean toRight) {
        float w = stack.getWidth();
        // The swipe covers 80% of the width. With a width of 1000 swiping right, the touch starts
        // at 100 and ends at 900.
        float from = toRight ? w * 0.1f : w * 0.9f;
        float to = toRight ? w * 0.9f : w * 0.1f;
        float y = stack.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Five moves, 10 ms apart, each cover a fifth of the distance (260, 420, 580, 740, 900 in
        // the example), so the stack sees a drag rather than a jump.
        for (int i = 1; i <= 5; i++) {
            stack.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
        }
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
    }

    @Test
    public void swipingCardsQueuesDecisionsAndSendsTheTenth() {
        String me = TestEnv.signIn(app, "7700100001", "Dana", "Mir");
        passEarlierUsers(backend, me);
        List<String> others = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // The ten users share the prefix "77001002" with the index appended, giving distinct
            // mobile numbers, and all have the same gender and birth date.
            others.add(backend.addUser("964", "77001002" + i, "User" + i, "Card", "2", "1995-05-05"));
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DiscoverFragment tab = discoverTab(main);
        View root = tab.getView();
        SwipeStack stack = root.findViewById(R.id.swipeStack);
        // The test waits until all ten cards are loaded. Later counts start from 10 rows.
        TestEnv.waitFor(() -> stack.getAdapter() != null && stack.getAdapter().getCount() == 10, 20000);
        assertEquals(10, discoverRows(app));

        // a card opens the profile and the chat of its user
        View top = stack.getTopView();
        // The top card is the first user added, so both the profile and the chat intent must carry
        // others.get(0).
        top.findViewById(R.id.user_profile_icon).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(others.get(0), profile.getStringExtra(ProfileActivity.EXTRA_USER_ID));
        top.findViewById(R.id.useR_chat_icon).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(others.get(0), chat.getStringExtra("BUNDLE_CONTACT_ID"));

        // right = like, left = dislike; each removes the user's row and queues the decision
        swipe(stack, true);
        swipe(stack, false);
        List<LikeRequest> queue = LikeRequest.loadFromPreferences("discovery_list", app);
        assertEquals(2, queue.size());
        // Two decisions remove two rows but stay queued locally under "discovery_list", because
        // fewer than ten have been made.
        assertEquals(8, discoverRows(app));

        // the tenth decision sends the queue; the server's "0" empties it
        for (int i = 2; i < 10; i++) {
            // Eight more decisions, alternating yes and no, bring the total to ten and trigger
            // sending the queue.
            root.findViewById(i % 2 == 0 ? R.id.yes_fbtn : R.id.no_fbtn).performClick();
        }
        assertEquals(0, discoverRows(app));
        // The queue is cleared only after the server answers, so the test waits for it to become
        // empty.
        TestEnv.waitFor(() -> LikeRequest.loadFromPreferences("discovery_list", app).isEmpty(), 10000);
        java.util.Map<String, String> likes = backend.getLikes(me);
        // A right swipe is stored on the server as "1" and a left swipe as "0". Every one of the
        // ten users must then have a recorded decision.
        assertEquals("1", likes.get(others.get(0)));
        assertEquals("0", likes.get(others.get(1)));
        for (String other : others) assertTrue(likes.containsKey(other));

        // the empty stack shows the empty view and the stack_empty toast
        assertEquals(View.VISIBLE, root.findViewById(R.id.emptyDiscoveryLayout).getVisibility());
        assertEquals(View.GONE, stack.getVisibility());
        assertEquals(app.getString(R.string.stack_empty), ShadowToast.getTextOfLatestToast());
    }
}
