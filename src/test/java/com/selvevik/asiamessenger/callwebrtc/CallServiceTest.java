/*
 * Robolectric tests of CallService's registration on the local signalling server and of the call
 * settings screen. The first test checks the preferences present once the service has registered.
 * It then shows that a stale socket holding the user's name is pushed off when the service starts
 * again. The second test switches the shadowed network between disconnected and connected and
 * sends gcm_call_wake; re-registration happens only with a connection. The third test opens
 * SettingsActivity from MainActivity's More tab and reads the preference summaries and their
 * enabled state.
 */
package com.selvevik.asiamessenger.callwebrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.fragment.MenuFragmentTest;
import com.selvevik.asiamessenger.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
/**
 * Registering for calls (CallService) and the call settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CallServiceTest extends CallTestBase {

    // Job 1: the contacts screens start CallService; it reads its preferences and registers.
    @Test
    public void serviceRegistersForCalls() {
        startService();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // These values are read straight after registration: the bitrate mode is expected as
        // Default, and the codec, compared in upper case, as OPUS.
        assertEquals("Default", prefs.getString(app.getString(R.string.pref_startaudiobitrate_key), null));
        assertEquals("OPUS", prefs.getString(app.getString(R.string.pref_audiocodec_key), null).toUpperCase());

        // A second socket holding the name (a stale registration) is replaced: the ack
        // "user_already_registered" makes the app unregister and register again.
        service.destroy();
        service = null;
        shadowOf(Looper.getMainLooper()).idle();
        // The server must drop the old registration before the stale Peer claims the name; the
        // Peer's constructor requires an OK register ack.
        TestEnv.waitFor(() -> !TestEnv.signaling().registeredUsers().contains(me), 5000);
        Peer stale = new Peer(me);
        startService();
        // closed is set by onClosing or by onFailure, so the check passes whether the server
        // closes the stale socket or the socket fails.
        TestEnv.waitFor(() -> stale.closed, 5000);
        TestEnv.waitFor(() -> TestEnv.signaling().registeredUsers().contains(me), 5000);
    }

    // Slip: the re-register after a call (here after a wake) checks the connection first.
    @Test
    public void reRegisterWaitsForConnection() {
        startService();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadowed network reports Wi-Fi, disconnected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent("gcm_call_wake"));
        idleFor(2);
        // The wake drops the registration; a further two seconds without a network must not bring
        // it back.
        TestEnv.waitFor(() -> !TestEnv.signaling().registeredUsers().contains(me), 5000);
        idleFor(2);
        assertFalse(TestEnv.signaling().registeredUsers().contains(me));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The same wake with a connected network registers the user again.
        app.sendBroadcast(new Intent("gcm_call_wake"));
        idleFor(2);
        TestEnv.waitFor(() -> TestEnv.signaling().registeredUsers().contains(me), 5000);
    }

    // Job 4: call settings, opened from the More tab, show the stored values; a manual bitrate enables its value field.
    @Test
    public void callSettingsShowAndEnableValues() {
        // openFromMoreTab returns the intent that the More tab's call settings item started.
        Intent open = MenuFragmentTest.openFromMoreTab(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.call_settings);
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        // SettingsActivity hosts the fragment in android.R.id.content.
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference codec = fragment.findPreference(app.getString(R.string.pref_audiocodec_key));
        Preference bitrateValue = fragment.findPreference(app.getString(R.string.pref_startaudiobitratevalue_key));
        assertEquals("OPUS", codec.getSummary().toString().toUpperCase());
        // With the default bitrate mode, the value field is disabled but still shows its stored
        // value.
        assertFalse(bitrateValue.isEnabled());
        assertEquals("32 kbps", bitrateValue.getSummary().toString());

        // commit writes synchronously, and the check right after has no looper idle, so the
        // fragment must react inside the change listener.
        fragment.getPreferenceScreen().getSharedPreferences().edit()
                .putString(app.getString(R.string.pref_startaudiobitrate_key), "Manual").commit();
        assertTrue(bitrateValue.isEnabled());
    }
}
