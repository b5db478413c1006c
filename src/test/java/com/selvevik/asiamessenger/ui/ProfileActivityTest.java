/*
 * Robolectric tests for the profile screen, for another user and for the signed-in user's own
 * profile. A user reached by id alone is loaded into profile.user, and the tests then drive its
 * icons for calling, chat, report and block, checking the broadcast or started intent, the
 * backend's state and the user's row in the local content provider. The second test checks that
 * the own profile opens the editor, and that a user brought in by the feed refresh keeps its
 * user_ispymk flag when its profile is opened.
 */
package com.selvevik.asiamessenger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.view.View;
import android.widget.TextView;

import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.chat.ChatActivity;
import com.selvevik.asiamessenger.provider.ProviderContract;

import java.awt.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    Application app;

    @Before
    public void setUp() {
        TestEnv.backend();
        app = RuntimeEnvironment.getApplication();
    }

    /** The intent MainActivity builds for a user named by id only (a push). */
    private ProfileActivity openById(String userId) {
        Intent intent = new Intent(app, ProfileActivity.class)
                .putExtra(ProfileActivity.EXTRA_TYPE_USER, ProfileActivity.TYPE_OTHER_USER)
                .putExtra(ProfileActivity.EXTRA_USER_ID, userId)
                .putExtra(ProfileActivity.EXTRA_USER, "");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        TestEnv.waitFor(() -> profile.user != null, 10000);
        return profile;
    }

    /** {isblocked, isfavorite, ispymk, name} of the user's local row. */
    private String[] localRow(String userId) {
        try (Cursor c = app.getContentResolver().query(ProviderContract.UserColumns.CONTENT_URI, null, "user_id = ?", new String[]{userId}, null)) {
            // A row must exist for the user; the flags are read as strings, so 1 reads "1".
            assertTrue(c.moveToFirst());
            return new String[]{c.getString(c.getColumnIndex("user_isblocked")), c.getString(c.getColumnIndex("user_isfavorite")),
                    c.getString(c.getColumnIndex("user_ispymk")), c.getString(c.getColumnIndex("user_name"))};
        }
    }

    @Test
    public void favouriteFetchedBySearchChatCallZoomReportAndBlock() throws Exception {
        String friend = TestEnv.backend().addUser("964", "7503330002", "Karim", "Jaber", "1", "1988-04-02");
        Synced.uploadProfilePhoto(friend, Synced.photo("friend.jpg", 160, Color.ORANGE));
        String me = TestEnv.signIn(app, "7503330001", "Huda", "Salem");
        // The contact is saved under its own name, which the screen prefers over the user's real
        // name.
        TestEnv.backend().addContact(me, "+9647503330002", "Brother");
        Synced.start(app);

        ProfileActivity profile = openById(friend);
        // The toolbar title shows the contact name, while the nickname field shows the user's full
        // name from the server.
        assertEquals("Brother", ((CollapsingToolbarLayout) profile.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        assertEquals("Karim Jaber", ((TextView) profile.findViewById(R.id.nickname_value)).getText().toString());
        assertEquals(friend, ((TextView) profile.findViewById(R.id.id_number_value)).getText().toString());

        profile.findViewById(R.id.profile_image).performClick();
        // Tapping the small profile image shows the expanded image view.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.expanded_image).getVisibility());

        assertEquals(View.VISIBLE, profile.callIcon.getVisibility());
        profile.callIcon.performClick();
        // The call goes out as a broadcast; the last one sent carries the "make_call" action with
        // the user's id in "callphoneNumber".
        Intent call = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("make_call", call.getAction());
        assertEquals(friend, call.getStringExtra("callphoneNumber"));

        profile.chatIcon.performClick();
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(friend, chat.getStringExtra("BUNDLE_CONTACT_ID"));
        // The chat screen gets the user's id and the contact name, not the server name.
        assertEquals("Brother", chat.getStringExtra("BUNDLE_CONTACT_NAME"));

        profile.reportIcon.performClick();
        Intent reportIntent = shadowOf(profile).getNextStartedActivity();
        // This user has an uploaded photo, and the report screen is opened with "is_image" set to
        // "1".
        assertEquals("1", reportIntent.getStringExtra("is_image"));
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, reportIntent).setup().get();
        report.nicknameBox.setChecked(true);
        report.findViewById(R.id.report_send).performClick();
        TestEnv.waitFor(report::isFinishing, 10000);
        // The backend records the report under both user ids.
        assertTrue(TestEnv.backend().getReports().contains(me + ">" + friend + " 1,1,"));

        profile.blockIcon.performClick();
        TestEnv.waitFor(() -> TestEnv.backend().isBlocked(me, friend) && profile.user.getIsBlocked() == 1, 10000);
        // Blocking updates the local row too: it is marked blocked, its favourite flag reads "1",
        // and the name stays the contact name.
        String[] row = localRow(friend);
        assertEquals("1", row[0]);
        assertEquals("1", row[1]);
        assertEquals("Brother", row[3]);

        profile.blockIcon.performClick();
        TestEnv.waitFor(() -> !TestEnv.backend().isBlocked(me, friend) && profile.user.getIsBlocked() == 0, 10000);
        // Unblocking clears the local flag as well as the block on the backend.
        assertEquals("0", localRow(friend)[0]);
    }

    @Test
    public void ownProfileOpensTheEditorAndAPymkUserKeepsTheFlag() {
        String me = TestEnv.signIn(app, "7503330011", "Mona", "Fadel");
        String friend = TestEnv.backend().addUser("964", "7503330012", "Ziad", "Omar", "1", "1990-02-02");
        String friendOfFriend = TestEnv.backend().addUser("964", "7503330013", "Tariq", "Nabil", "1", "1992-03-03");
        TestEnv.backend().addContact(me, "+9647503330012", "Ziad");
        // Only the friend has the third user as a contact, so the signed-in user reaches that user
        // only through the friend.
        TestEnv.backend().addContact(friend, "+9647503330013", "Tariq");
        MainActivity main = Synced.start(app);

        Intent own = new Intent(app, ProfileActivity.class).putExtra(ProfileActivity.EXTRA_TYPE_USER, ProfileActivity.TYPE_MY_PROFILE);
        ProfileActivity mine = Robolectric.buildActivity(ProfileActivity.class, own).setup().get();
        assertEquals("Mona Fadel", ((CollapsingToolbarLayout) mine.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        assertEquals(me, ((TextView) mine.findViewById(R.id.id_number_value)).getText().toString());
        assertEquals("Iraq", ((TextView) mine.findViewById(R.id.country_value)).getText().toString());
        // The own profile hides the tabs layout.
        assertEquals(View.GONE, mine.findViewById(R.id.tabs_layout).getVisibility());
        shadowOf(mine).clickMenuItem(R.id.action_edit);
        // The edit menu item starts EditProfileActivity for a result.
        assertEquals(EditProfileActivity.class.getName(), shadowOf(mine).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // the feed refresh brings people you may know
        main.loadFeeds("0");
        // The refresh stores users in the background, so the test polls the provider until the
        // third user's row has user_ispymk = 1.
        TestEnv.waitFor(() -> {
            try (Cursor c = app.getContentResolver().query(ProviderContract.UserColumns.CONTENT_URI, null, "user_id = ? AND user_ispymk = 1", new String[]{friendOfFriend}, null)) {
                return c.getCount() == 1;
            }
        }, 10000);
        ProfileActivity pymk = openById(friendOfFriend);
        // The call icon is not shown for this user.
        assertFalse(pymk.callIcon.getVisibility() == View.VISIBLE);
        // Loading the profile must not clear the flag the feed refresh set.
        assertEquals("1", localRow(friendOfFriend)[2]);
    }
}
