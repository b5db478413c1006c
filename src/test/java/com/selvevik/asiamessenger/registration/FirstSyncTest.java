/*
 * Drives a signed-in user from the launcher through the splash screen to the profile editor on a
 * first sync, then saves the profile and expects the main screen. It seeds preferences and the
 * backend replacement, then follows the screens by reading each started intent with
 * RegSteps.nextStarted. Each screen must be built from the intent the previous one started,
 * because Robolectric only records a start and never runs it. Between the two screens it checks
 * what the sync stored: the profile, the notification settings, the country table and the friend's
 * row marked as favourite.
 */
package com.selvevik.asiamessenger.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.selvevik.asiamessenger.Launcher;
import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.model.NotificationSettings;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.provider.CountryProviderContract;
import com.selvevik.asiamessenger.provider.ProviderContract;
import com.selvevik.asiamessenger.ui.EditProfileActivity;
import com.selvevik.asiamessenger.ui.SplashActivity;
import com.selvevik.asiamessenger.utils.AppHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstSyncTest {

    private Application app;

    @Before
    public void setUp() {
        // Readies the backend replacement that the sign-in and the sync talk to.
        TestEnv.backend();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstSyncSendsTheNewUserToTheProfileAndSavingItOpensMain() {
        // registered as number entry and the PIN leave it; UpdatePackage answers unpaid here, so the
        // state a paid package leaves is stored directly
        String me = TestEnv.signIn(app, "7701000005", "", "");
        // putEncryptedPref takes the value first and the key second, so these two lines store
        // values under PREF_KEY_IS_FIRSTTIME and reg_status.
        AppHelper.putEncryptedPref(app, "IS_FIRSTTIME", "PREF_KEY_IS_FIRSTTIME");
        AppHelper.putEncryptedPref(app, "PAYMENT_SUCCESSFULL", "reg_status");
        // The friend is a backend user whom "me" then lists as a contact under the full number,
        // 964 followed by the national number. That is the row the sync is expected to mark as
        // favourite.
        String friend = TestEnv.backend().addUser("964", "7701000006", "Dana", "Friend", "2", "1992-02-02");
        TestEnv.backend().addContact(me, "9647701000006", "Dana");

        Robolectric.buildActivity(Launcher.class).create();
        // Launcher only records a start, so the test builds SplashActivity itself from the
        // recorded intent.
        Intent splash = RegSteps.nextStarted();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand the polled intent out. nextStarted removes
        // what it returns, so the value must be kept the first time it is non-null. The sync may
        // take up to 20 seconds.
        TestEnv.waitFor(() -> (next[0] = RegSteps.nextStarted()) != null, 20000);
        assertEquals(EditProfileActivity.class.getName(), next[0].getComponent().getClassName());

        UserProfile profile = (UserProfile) AppHelper.getObjectPref("myProfile", app, UserProfile.class);
        assertEquals(me, profile.getIdUser());
        assertNotNull(AppHelper.getObjectPref("settings", app, NotificationSettings.class));
        try (Cursor c = app.getContentResolver().query(CountryProviderContract.CountryContract.CONTENT_URI,
                null, "country_name = ?", new String[]{"Iraq"}, null)) {
            // A count of exactly 1 also rules out duplicate rows. Try-with-resources closes each
            // cursor.
            assertEquals(1, c.getCount());
        }
        try (Cursor c = app.getContentResolver().query(ProviderContract.UserColumns.CONTENT_URI,
                null, "user_id = ? AND user_isfavorite = 1", new String[]{friend}, null)) {
            assertEquals(1, c.getCount());
        }

        // The editor is built from the intent the splash started, so it gets that intent's extras.
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, next[0]).setup().get();
        ((EditText) edit.findViewById(R.id.firstname_value)).setText("Noor");
        ((EditText) edit.findViewById(R.id.lastname_value)).setText("Saleh");
        // clickMenuItem returns true only when the menu item was found and handled.
        assertTrue(shadowOf(edit).clickMenuItem(R.id.action_save));
        TestEnv.waitFor(() -> (next[0] = RegSteps.nextStarted()) != null, 10000);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // Saving the profile is what moves the stored status from PAYMENT_SUCCESSFULL to
        // completed.
        assertEquals("completed", AppHelper.getEncryptedPref(app, "reg_status"));
    }
}
