/*
 * Drives the home activity under Robolectric against the test backend from TestEnv, with a user
 * signed in afresh before each test. Each test builds MainActivity through setup and then checks
 * what it started, its views, the stored profile pref or the channel content provider. nextStarted
 * skips the permission-request intents the tabs start, so checks see the first real screen, and
 * RedirectTest reuses it. Asynchronous work is awaited with TestEnv.waitFor and a timeout in
 * milliseconds.
 */
package com.selvevik.asiamessenger.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import backend.BackendServer;

import com.selvevik.asiamessenger.Launcher;
import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.channels.DetailedChannelActivity;
import com.selvevik.asiamessenger.chat.service.Messages_service;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.provider.ChannelProviderContract;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.selvevik.asiamessenger.ui.SearchActivity;
import com.selvevik.asiamessenger.utils.AppHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The home screen, started as Launcher starts it for a registered user. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Application app;
    BackendServer backend;
    /**
     * Id of the signed-in user as TestEnv.signIn returns it; the sync check compares it with the
     * stored profile's id turned to a string.
     */
    String me;

    @Before
    public void setUp() {
        backend = TestEnv.backend();
        app = RuntimeEnvironment.getApplication();
        // The phone number gets the remainder of nanoTime by 1000000 as a suffix, so runs against
        // the same backend register different numbers; e.g. nanoTime 123456789012 gives 789012 and
        // the number 7701789012, while a small remainder such as 5 gives the shorter 77015.
        me = TestEnv.signIn(app, "7701" + (System.nanoTime() % 1000000), "Main", "User");
    }

    /** The next screen the activity started, past the permission requests the tabs make. */
    static Intent nextStarted(android.app.Activity activity) {
        // getNextStartedActivity removes each intent it returns, so this loop drops permission
        // requests and stops at the first other intent, or at null once the queue is empty.
        Intent i;
        do {
            i = shadowOf(activity).getNextStartedActivity();
        } while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()));
        return i;
    }

    /**
     * Reads the profile the start-up sync stores under the myProfile pref; the tests below expect
     * null until the sync has stored it.
     */
    UserProfile myProfile() {
        return (UserProfile) AppHelper.getObjectPref("myProfile", app, UserProfile.class);
    }

    @Test
    public void opensOnDiscoverWithFiveTabsSyncsShowsUnreadAndSearches() {
        // The grant must come before the activity is built, so start-up runs the contacts sync
        // instead of asking for the permission.
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewPager pager = main.findViewById(R.id.container);
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        // The pager opens on index 2, the third of the five pages.
        assertEquals(2, pager.getCurrentItem());
        // Building the activity also starts Messages_service, which is the first service on the
        // shadow's queue.
        assertEquals(Messages_service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the contacts permission is held, so UserSyncTask runs and stores the profile
        TestEnv.waitFor(() -> myProfile() != null, 20000);
        assertEquals(me, String.valueOf(myProfile().getIdUser()));

        // a message waiting to be read lights the chat tab once the listener announces it
        View badge = tabs.getTabAt(3).getCustomView().findViewById(R.id.tab_highlight);
        assertEquals(View.GONE, badge.getVisibility());
        ChatDatabase.getInstance().insertPending(me + "0@localhost", "m1");
        // The badge is expected to change only once the update_tab_view broadcast reaches the
        // activity, so the insert alone is not awaited.
        app.sendBroadcast(new Intent("update_tab_view"));
        TestEnv.waitFor(() -> badge.getVisibility() == View.VISIBLE, 5000);

        // the search field opens the search screen
        main.findViewById(R.id.toolbar_search_textView).performClick();
        assertEquals(SearchActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void withoutContactsPermissionAsksForItAndDoesNotSync() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without the grant, start-up requests READ_CONTACTS; the shadow records that request
        // object.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals("android.permission.READ_CONTACTS", asked.requestedPermissions[0]);
        TestEnv.waitFor(() -> true, 500);
        assertNull(myProfile());
        // a denial, or an interrupted request with no results, is not asked again
        main.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        main.onRequestPermissionsResult(1, new String[0], new int[0]);
        // assertSame proves the last request is still the same object, so neither answer led to a
        // new request.
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void channelExtrasOpenTheChannel() {
        // The suffix from nanoTime keeps the owner's number distinct across runs, as in setUp.
        String owner = backend.addUser("964", "7702" + (System.nanoTime() % 1000000), "Chan", "Owner", "1", "1990-01-01");
        String channel = backend.addChannel(owner, "News", "d", "", "0");
        // These are the extras a channel push carries (see RedirectTest); given at start-up, they
        // make MainActivity open the channel itself.
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("channel-id", channel).putExtra("channel-name", "News").putExtra("channel-tag", "CHANNEL_NEW_POST");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Intent next = nextStarted(main);
        assertEquals(DetailedChannelActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(channel, next.getStringExtra("channel_id"));
        // CHANNEL_NEW_POST is expected to open the channel as type 2; the default 0 makes a
        // missing extra fail the check.
        assertEquals(2, next.getIntExtra("channel_type", 0));

        // Only the tag changes on the same intent, so the id and name stay; CHANNELAPPROVED is
        // expected to give type 3.
        intent.putExtra("channel-tag", "CHANNELAPPROVED");
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(3, nextStarted(main).getIntExtra("channel_type", 0));

        // a rejection opens nothing
        intent.putExtra("channel-tag", "CHANNELREJECTED");
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertNull(nextStarted(main));
    }

    @Test
    public void channelsTabLoadsChannelsAndAnnouncesThem() {
        String owner = backend.addUser("964", "7703" + (System.nanoTime() % 1000000), "Chan", "Owner", "1", "1990-01-01");
        String channel = backend.addChannel(owner, "Sport", "d", "", "0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(1);
        // The ACTION_LOAD_CHANNELS broadcast marks the load as done, so the provider is only
        // queried after it.
        TestEnv.waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ACTION_LOAD_CHANNELS".equals(i.getAction())), 10000);
        // The channel must be stored exactly once and flagged as recommended; try-with-resources
        // closes the cursor.
        try (Cursor c = app.getContentResolver().query(ChannelProviderContract.ChannelContract.CONTENT_URI, null,
                "channel_id = ?", new String[]{channel}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(1, c.getInt(c.getColumnIndex("channel_recommended")));
        }
    }

    @Test
    public void forcedUpdateAnswerShowsABlockingDialogThatLeavesTheApp() {
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        // From here the backend answers with a forced-update URL and message; the finally block
        // clears it so later tests see normal answers.
        backend.setForcedUpdate("http://localhost/update", "Please update");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() != null, 20000);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // A dialog that is not cancelable cannot be dismissed with back, so the only way on is
            // its button.
            assertFalse(shadowOf(dialog).isCancelable());
            // The forced-update answer stops start-up before the profile is stored.
            assertNull(myProfile());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestEnv.waitFor(() -> true, 100);
            // no browser here: the first commit catches that, then leaves through Launcher
            Intent exit = nextStarted(main);
            assertEquals(Launcher.class.getName(), exit.getComponent().getClassName());
            // The EXIT extra tells Launcher to close the app rather than start it again.
            assertTrue(exit.getBooleanExtra("EXIT", false));
        } finally {
            backend.setForcedUpdate(null, null);
        }
    }
}
