/*
 * Robolectric tests of the settings screen, run against the test backend from TestEnv.backend().
 * Most tests first register and start a user through Synced.user, then open SettingsActivity with
 * open() and drive its switches, layouts or save menu item. Saving and deactivating run
 * asynchronously, so each test polls with TestEnv.waitFor before it checks results. Results are
 * checked in four places: the backend's stored settings, the "settings" object pref read by
 * stored(), the intents recorded by the activity shadow, and the encrypted prefs. The language
 * test replaces the JVM security manager and the default locale, and restores both in a finally
 * block.
 */
package com.selvevik.asiamessenger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.Launcher;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.chat.SettingsChatActivity;
import com.selvevik.asiamessenger.model.NotificationSettings;
import com.selvevik.asiamessenger.provider.ProviderContract;
import com.selvevik.asiamessenger.registration.ChoosePackageActivity;
import com.selvevik.asiamessenger.registration.EnterNumberActivity;
import com.selvevik.asiamessenger.utils.AppHelper;

import java.security.Permission;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Set again before each test and shared by the helpers below as the context for intents and
     * prefs.
     */
    Application app;

    @Before
    public void setUp() {
        // The returned backend is dropped here; each test fetches it again through
        // TestEnv.backend().
        TestEnv.backend();
        app = RuntimeEnvironment.getApplication();
    }

    private SettingsActivity open() {
        // setup() takes the activity through create, start and resume, so its views are bound.
        // Each call builds a new instance, so a second open() shows state read back from storage
        // rather than from the first screen.
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
    }

    private NotificationSettings stored() {
        // Gives null while nothing is stored under "settings", as AppHelperTest checks. The cast
        // is needed because the helper returns a plain object.
        return (NotificationSettings) AppHelper.getObjectPref("settings", app, NotificationSettings.class);
    }

    @Test
    public void switchesAreSavedThroughSetSettings() {
        String id = Synced.user(app, "7506660001", "Layla", "Nasser");
        SettingsActivity settings = open();
        // A freshly synced user starts with these three switches on.
        assertTrue(settings.switchLocation.isChecked());
        assertTrue(settings.switchNearby.isChecked());
        assertTrue(settings.switchBirthday.isChecked());

        settings.switchLocation.setChecked(false);
        settings.switchChannels.setChecked(false);
        settings.switchId.setChecked(false);
        shadowOf(settings).clickMenuItem(R.id.action_save);
        // Save is asynchronous, so the test polls for up to 10000 ms until the activity finishes.
        // Only then are the backend values settled.
        TestEnv.waitFor(settings::isFinishing, 10000);

        assertEquals("0", TestEnv.backend().getSetting(id, "EnableLocation"));
        assertEquals("0", TestEnv.backend().getSetting(id, "ChannelsNotification"));
        assertEquals("0", TestEnv.backend().getSetting(id, "EnableIdUser"));
        // EnableNumber is expected to be "0" as well, though this test touches no switch named for
        // it.
        assertEquals("0", TestEnv.backend().getSetting(id, "EnableNumber"));
        // switchNearby was left checked, so its backend value stays "1". This contrasts with the
        // three switches turned off.
        assertEquals("1", TestEnv.backend().getSetting(id, "NearbyNotification"));
        assertEquals("0", stored().getEnableLocation());
        // A new activity reads the saved "0" back, so the location switch starts unchecked.
        assertFalse(open().switchLocation.isChecked());
    }

    @Test
    public void aNewLanguageIsStoredAppliedAndTheAppRestarts() {
        Synced.user(app, "7506660002", "Aras", "Kurdi");
        Locale before = Locale.getDefault();
        SecurityManager previous = System.getSecurityManager();
        // restartApp ends the process; here the exit is refused so the test goes on
        System.setSecurityManager(new SecurityManager() {
            // An empty checkPermission lets every other check pass, including the later call that
            // puts back the previous manager. Only checkExit refuses.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            SettingsActivity settings = open();
            // English is the selection a new user starts with.
            assertTrue(settings.getEnglishButton().isChecked());
            settings.getKurdishButton().setChecked(true);
            shadowOf(settings).clickMenuItem(R.id.action_save);
            // The exit is refused, so the activity may never finish. The test waits instead for
            // the extra field to appear in the stored settings.
            TestEnv.waitFor(() -> stored().getExtra() != null, 10000);

            // The Kurdish choice is stored as "4" in the extra field, while the app language and
            // the resources' locale both become "ku".
            assertEquals("4", stored().getExtra());
            assertEquals("ku", ((ApplicationContext) app).getLang());
            assertEquals("ku", app.getResources().getConfiguration().locale.getLanguage());
            // The restart intent is recorded by the shadow even though the process exit was
            // blocked.
            Intent restart = shadowOf(settings).getNextStartedActivity();
            assertEquals(Launcher.class.getName(), restart.getComponent().getClassName());
        } finally {
            // Both are restored so that later tests in the same JVM see normal exits and the
            // original default locale.
            System.setSecurityManager(previous);
            Locale.setDefault(before);
        }
    }

    @Test
    public void pagesChatSettingsSubscriptionVersionAndExpiry() {
        String id = Synced.user(app, "7506660003", "Hana", "Rafiq");
        SettingsActivity settings = open();
        String base = TestEnv.backend().getBaseUrl();

        settings.privacyPolicyLayout.performClick();
        // getNextStartedActivity removes each intent as it returns it, so every assertion sees the
        // intent from its own click. The page address travels in EXTRA_URL.
        assertEquals(base + "pages/privacy", shadowOf(settings).getNextStartedActivity().getStringExtra(WebviewActivity.EXTRA_URL));
        settings.termsLayout.performClick();
        assertEquals(base + "pages/terms", shadowOf(settings).getNextStartedActivity().getStringExtra(WebviewActivity.EXTRA_URL));
        settings.faqLayout.performClick();
        assertEquals(base + "pages/faq", shadowOf(settings).getNextStartedActivity().getStringExtra(WebviewActivity.EXTRA_URL));

        assertEquals("Version 1.0", settings.versionLabel.getText().toString());
        assertEquals(View.GONE, settings.expiryDateLabel.getVisibility());   // no package bought
        assertTrue(settings.copyrightLabel.getText().toString().contains("Asia Messenger"));

        settings.chatSettingsLayout.performClick();
        assertEquals(SettingsChatActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // the subscription opens the package screen in update mode; the purchase is not paid
        settings.subscriptionLayout.performClick();
        Intent update = shadowOf(settings).getNextStartedActivity();
        // The update flag is passed as the string "true", not as a boolean extra.
        assertEquals("true", update.getStringExtra("update"));
        ChoosePackageActivity packages = Robolectric.buildActivity(ChoosePackageActivity.class, update).setup().get();
        RecyclerView list = packages.findViewById(R.id.packagesRV);
        // Under Robolectric the list has no size until it is measured and laid out. Without these
        // two calls no view holders exist and findViewHolderForAdapterPosition gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Position 1 is the second package in the list.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        packages.findViewById(R.id.subscribe).performClick();
        TestEnv.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
        // After the unpaid purchase in update mode, the package screen stays open and reg_status
        // keeps its "completed" value.
        assertFalse(packages.isFinishing());
        assertEquals("completed", AppHelper.getEncryptedPref(app, "reg_status"));
    }

    @Test
    public void webPageShowsTheAddressItIsGiven() {
        String url = TestEnv.backend().getBaseUrl() + "pages/terms";
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class,
                new Intent(app, WebviewActivity.class).putExtra(WebviewActivity.EXTRA_URL, url)).setup().get();
        // The WebView shadow records the last URL passed to loadUrl.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview_page)).getLastLoadedUrl());
    }

    @Test
    public void withoutAStoredProfileDeactivateIsHidden() {
        // This test makes no Synced.user call, so no profile is stored and the button is gone.
        assertEquals(View.GONE, open().deactivateButton.getVisibility());
    }

    @Test
    public void deactivateWipesTheDeviceAndGoesBackToNumberEntry() {
        String id = Synced.user(app, "7506660004", "Sami", "Tawfiq");
        SettingsActivity settings = open();
        settings.deactivateButton.performClick();
        // Both conditions must hold: the backend has dropped the user, and the encrypted user_id
        // reads as "", which is what the helper gives for an absent key.
        TestEnv.waitFor(() -> !TestEnv.backend().hasUser(id) && AppHelper.getEncryptedPref(app, "user_id").isEmpty(), 10000);

        assertNull(AppHelper.getObjectPref("myProfile", app, Object.class));
        // try-with-resources closes the cursor. An empty result shows the local user table was
        // wiped.
        try (Cursor c = app.getContentResolver().query(ProviderContract.UserColumns.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), restart.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK makes the Launcher replace the whole back stack.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Launcher launcher = Robolectric.buildActivity(Launcher.class, restart).setup().get();
        // With the device wiped, the Launcher sends the user on to number entry.
        assertEquals(EnterNumberActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
