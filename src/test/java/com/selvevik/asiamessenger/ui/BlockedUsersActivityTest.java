/*
 * Robolectric tests for the screen listing blocked users, driven against the test backend from
 * TestEnv. Each test creates the signed-in user and a second user, blocks the second one either
 * through ProfileActivity or straight on the backend, then opens BlockedUsersActivity and waits
 * for its blockedUsers list to fill. From there the tests unblock, re-block or refresh and check
 * the backend's block state, the list size and the empty-state view. Results from the profile
 * screen are handed back by hand with receiveResult, so the list screen reacts as it would on
 * returning from that screen.
 */
package com.selvevik.asiamessenger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.viewholder.UserViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BlockedUsersActivityTest {

    Application app;

    @Before
    public void setUp() {
        // The backend is touched before each test so the calls below can reach it.
        TestEnv.backend();
        app = RuntimeEnvironment.getApplication();
    }

    /** Blocks a user from its profile screen, as the user does before the list has anyone. */
    private void blockFromProfile(String me, String userId) {
        Intent intent = new Intent(app, ProfileActivity.class)
                .putExtra(ProfileActivity.EXTRA_TYPE_USER, ProfileActivity.TYPE_OTHER_USER)
                .putExtra(ProfileActivity.EXTRA_USER_ID, userId);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // Clicking block before the profile has loaded its user would have nothing to act on, so
        // the wait comes first.
        TestEnv.waitFor(() -> profile.user != null, 10000);
        profile.blockIcon.performClick();
        // Both sides must agree before returning: the backend holds the block and the loaded
        // user's flag reads 1.
        TestEnv.waitFor(() -> TestEnv.backend().isBlocked(me, userId) && profile.user.getIsBlocked() == 1, 10000);
    }

    private UserViewHolder row(BlockedUsersActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.blocked_recyclerview);
        // A RecyclerView only creates and binds view holders during layout, so without this
        // measure and layout pass findViewHolderForAdapterPosition finds nothing; 1080 by 1920
        // gives enough room for the first rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return (UserViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void listsBlockedUsersOpensAProfileAndUnblocks() {
        String me = Synced.user(app, "7504440001", "Rana", "Adel");
        String blocked = TestEnv.backend().addUser("964", "7504440002", "Fares", "Latif", "1", "1985-05-05");
        // The user is blocked through the profile screen, so the device already holds that user
        // before the list is opened.
        blockFromProfile(me, blocked);

        BlockedUsersActivity screen = Robolectric.buildActivity(BlockedUsersActivity.class, new Intent(app, BlockedUsersActivity.class)).setup().get();
        TestEnv.waitFor(() -> screen.blockedUsers.size() == 1, 10000);
        UserViewHolder holder = row(screen, 0);
        assertEquals("Fares Latif", holder.userName.getText().toString());
        assertEquals(View.VISIBLE, holder.blockIcon.getVisibility());

        // its profile: unblocked there, then blocked again; the row stays
        holder.row.performClick();
        // The row opens the profile for a result, and the position of the tapped row travels as a
        // string, here "0" for the first row.
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("0", open.getStringExtra(ProfileActivity.EXTRA_USER_POSITION));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
        profile.blockIcon.performClick();
        TestEnv.waitFor(() -> !TestEnv.backend().isBlocked(me, blocked) && profile.user.getIsBlocked() == 0, 10000);
        profile.blockIcon.performClick();
        TestEnv.waitFor(() -> TestEnv.backend().isBlocked(me, blocked) && profile.user.getIsBlocked() == 1, 10000);
        // The profile ends with its user blocked again, so feeding its result back must leave the
        // single row in place.
        shadowOf(screen).receiveResult(open, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        assertEquals(1, screen.blockedUsers.size());

        // unblock from the list
        row(screen, 0).blockIcon.performClick();
        // The block icon asks for confirmation first; nothing changes until the positive button is
        // pressed.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> !TestEnv.backend().isBlocked(me, blocked) && screen.blockedUsers.isEmpty(), 10000);
        // Once the list is empty the empty-state text is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_tv).getVisibility());

        // refresh asks the server again
        TestEnv.backend().block(me, blocked);
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        TestEnv.waitFor(() -> screen.blockedUsers.size() == 1, 10000);
        // With a row present again, the empty-state text is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.empty_tv).getVisibility());
    }

    @Test
    public void aUserUnblockedOnTheProfileLeavesTheList() {
        String me = Synced.user(app, "7504440011", "Dana", "Amin");
        String blocked = TestEnv.backend().addUser("964", "7504440012", "Basim", "Khalil", "1", "1984-06-06");
        blockFromProfile(me, blocked);
        BlockedUsersActivity screen = Robolectric.buildActivity(BlockedUsersActivity.class, new Intent(app, BlockedUsersActivity.class)).setup().get();
        TestEnv.waitFor(() -> screen.blockedUsers.size() == 1, 10000);

        row(screen, 0).row.performClick();
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
        profile.blockIcon.performClick();
        TestEnv.waitFor(() -> !TestEnv.backend().isBlocked(me, blocked) && profile.user.getIsBlocked() == 0, 10000);
        // Unblocking on the profile sets RESULT_OK, which is what tells the list screen to act on
        // the returned result.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        shadowOf(screen).receiveResult(open, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());

        // After that result the row is gone and the empty-state text shows, with no refresh
        // needed.
        assertTrue(screen.blockedUsers.isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_tv).getVisibility());
    }

    @Test
    public void unblocksAUserTheDeviceDoesNotHold() {
        String me = Synced.user(app, "7504440021", "Huda", "Salem");
        String blocked = TestEnv.backend().addUser("964", "7504440022", "Nabil", "Haddad", "1", "1983-07-07");
        // The block is made only on the backend and no profile screen ever loads this user, so the
        // list row comes from the server alone; unblocking it must still work.
        TestEnv.backend().block(me, blocked);
        BlockedUsersActivity screen = Robolectric.buildActivity(BlockedUsersActivity.class, new Intent(app, BlockedUsersActivity.class)).setup().get();
        TestEnv.waitFor(() -> screen.blockedUsers.size() == 1, 10000);
        row(screen, 0).blockIcon.performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> !TestEnv.backend().isBlocked(me, blocked) && screen.blockedUsers.isEmpty(), 10000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_tv).getVisibility());
    }
}
