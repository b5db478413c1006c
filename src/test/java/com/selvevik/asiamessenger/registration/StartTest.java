/*
 * Checks where the launcher sends the user for each stored registration status. It also checks
 * that the push token is stored both when the app starts and when the token is refreshed. launch
 * stores a status, creates the launcher and returns a started intent. The routing test calls it
 * several times in a row, so each step must read all the starts its predecessor recorded before
 * the next launch.
 */
package com.selvevik.asiamessenger.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.selvevik.asiamessenger.Launcher;
import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.chat.ChatActivity;
import com.selvevik.asiamessenger.fcm.MyFirebaseInstanceIDService;
import com.selvevik.asiamessenger.gcm.RegistrationIntentService;
import com.selvevik.asiamessenger.ui.SplashActivity;
import com.selvevik.asiamessenger.utils.AppHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Application app;

    @Before
    public void setUp() {
        TestEnv.backend();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Stores the status under reg_status (value first, key second) and creates the launcher only.
     * It then returns a recorded start, or null if there is none.
     */
    private Intent launch(String regStatus, Intent intent) {
        AppHelper.putEncryptedPref(app, regStatus, "reg_status");
        Robolectric.buildActivity(Launcher.class, intent).create();
        return RegSteps.nextStarted();
    }

    private static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void launcherRoutesByTheStoredStatus() {
        // An empty status leads to number entry.
        assertEquals(EnterNumberActivity.class.getName(), name(launch("", null)));

        Intent pin = launch("already_have_pin", null);
        assertEquals(EnterNumberActivity.class.getName(), name(pin));
        // The status travels on as an extra. Number entry given already_have_pin forwards straight
        // to the PIN screen as soon as it is created.
        assertEquals("already_have_pin", pin.getStringExtra("reg_status"));
        Robolectric.buildActivity(EnterNumberActivity.class, pin).create();
        assertEquals(RegistrationActivity.class.getName(), name(RegSteps.nextStarted()));

        Intent splash = launch("PAYMENT_SUCCESSFULL", null);
        assertEquals(SplashActivity.class.getName(), name(splash));
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        // One second of main-looper time lets the splash move on to the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), name(RegSteps.nextStarted()));

        // Push extras on the launch intent must reach the main screen unchanged.
        Intent main = launch("completed", new Intent().putExtra("is_match_like", 2).putExtra("user_id_from_push", "7"));
        assertEquals(MainActivity.class.getName(), name(main));
        assertEquals(2, main.getIntExtra("is_match_like", 0));
        assertEquals("7", main.getStringExtra("user_id_from_push"));

        // the chat on top of MainActivity (the latest start comes first)
        Intent chat = launch("completed", new Intent()
                .putExtra("BUNDLE_DIRECT_TO_CONVERSATION", "1").putExtra("BUNDLE_CONTACT_ID", "7"));
        assertEquals(ChatActivity.class.getName(), name(chat));
        assertEquals("7", chat.getStringExtra("BUNDLE_CONTACT_ID"));
        // The main screen under the chat is read second.
        assertEquals(MainActivity.class.getName(), name(RegSteps.nextStarted()));
    }

    @Test
    public void pushTokenIsStoredFromTheStartAndOnRefresh() {
        Robolectric.buildActivity(Launcher.class).create();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), name(service));
        // startCommand runs the service's work; the stored token must then equal the one
        // FirebaseInstanceId hands out.
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        TestEnv.waitFor(() -> token.equals(AppHelper.getEncryptedPref(app, "gcm_token")), 5000);

        // Blanks the stored token, so the next equality check can pass only if the refresh service
        // writes the token again. The final assertion rules out an empty token, which would make
        // that check pass trivially.
        AppHelper.putEncryptedPref(app, "", "gcm_token");
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        assertEquals(token, AppHelper.getEncryptedPref(app, "gcm_token"));
        assertFalse(token.isEmpty());
    }
}
