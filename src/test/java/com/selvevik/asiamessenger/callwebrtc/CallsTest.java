package com.selvevik.asiamessenger.callwebrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.connectivity.APIService;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.widget.GlowPadView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Voice calls: the app's CallService and CallActivity under Robolectric against the local
 * signalling server, the other party a plain WebSocket client of the test.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private static final AtomicInteger numbers = new AtomicInteger(7100);
    private static final String SDP = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n";

    private Application app;
    private String me;
    private ServiceController<CallService> service;
    private final List<Peer> peers = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        TestEnv.backend();
        app = RuntimeEnvironment.getApplication();
        new ChatDatabase();
        me = TestEnv.signIn(app, mobile(), "Ali", "Caller");
        // As UserSyncTask stores it after the first sync.
        AppHelper.putObjectPref(new Gson().fromJson("{\"IdUser\":\"" + me + "\"}", UserProfile.class), "myProfile", app);
        CallActivity.inCall = false;
        CallService.callConnected = false;
        // The user is inside the app (MainActivity is the running task), as when calling from a chat.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Peer p : peers) {
            p.ws.close(1000, "done");
        }
    }

    // Job 1: the contacts screens start CallService; it reads its preferences and registers.
    @Test
    public void serviceRegistersForCalls() {
        startService();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("Default", prefs.getString(app.getString(R.string.pref_startaudiobitrate_key), null));
        assertEquals("OPUS", prefs.getString(app.getString(R.string.pref_audiocodec_key), null).toUpperCase());

        // A second socket holding the name (a stale registration) is replaced: the ack
        // "user_already_registered" makes the app unregister and register again.
        service.destroy();
        service = null;
        shadowOf(Looper.getMainLooper()).idle();
        TestEnv.waitFor(() -> !TestEnv.signaling().registeredUsers().contains(me), 5000);
        Peer stale = new Peer(me);
        startService();
        TestEnv.waitFor(() -> stale.closed, 5000);
        TestEnv.waitFor(() -> TestEnv.signaling().registeredUsers().contains(me), 5000);
    }

    // Slip: the re-register after a call (here after a wake) checks the connection first.
    @Test
    public void reRegisterWaitsForConnection() {
        startService();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent("gcm_call_wake"));
        idleFor(2);
        TestEnv.waitFor(() -> !TestEnv.signaling().registeredUsers().contains(me), 5000);
        idleFor(2);
        assertFalse(TestEnv.signaling().registeredUsers().contains(me));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent("gcm_call_wake"));
        idleFor(2);
        TestEnv.waitFor(() -> TestEnv.signaling().registeredUsers().contains(me), 5000);
    }

    // Job 2: call out from the chat's call button, ring back, answer, timer, hang up.
    @Test
    public void callOutIsAnsweredTimedAndHungUp() throws Exception {
        startService();
        String friend = newUser("Sara", "Friend");
        Peer peer = new Peer(friend);
        CallActivity screen = makeCall(friend);
        assertEquals(app.getString(R.string.outgoing_call), text(screen, R.id.call_activity_tv_call_status));
        assertTrue(chatRows(friend).contains(app.getString(R.string.outgoing_call)));

        JSONObject offer = peer.next("rtc_offer");
        assertEquals("rtc:" + me, offer.getString("localUri"));
        assertEquals("offer", offer.getJSONObject("sdp").getString("type"));
        peer.send(answer(offer.getString("id"), friend, me));
        peer.send(candidate(friend, me));
        assertEquals("rtc:" + me, peer.next("candidate").getString("localUri"));
        peer.next("rtc_ack_answer");

        TestEnv.waitFor(() -> CallService.callConnected, 5000);
        idleFor(2);
        assertEquals(app.getString(R.string.call_in_progress), text(screen, R.id.call_activity_tv_call_status));
        assertEquals("00:02", text(screen, R.id.call_activity_tv_timer));

        screen.findViewById(R.id.call_activity_iv_accept_hangup).performClick();
        JSONObject hangup = peer.next("rtc_hangup");
        assertEquals("rtc:" + me, hangup.getString("localUri"));
        assertEquals("rtc:" + friend, hangup.getString("remoteUri"));
        assertTrue(screen.isFinishing());
    }

    // Job 2, refusals: the callee is in another call ("486 Busy Here"), or hangs up himself.
    @Test
    public void callOutBusyAndRemoteHangUpAreShown() throws Exception {
        startService();
        String friend = newUser("Sara", "Busy");
        String other = newUser("Omar", "Other");
        Peer peer = new Peer(friend);
        Peer otherPeer = new Peer(other);
        otherPeer.send(offer(other, friend));
        peer.next("rtc_offer");

        CallActivity screen = makeCall(friend);
        TestEnv.waitFor(() -> broadcasts().contains("call_user_busy"), 5000);
        assertFalse(CallActivity.inCall);
        TestEnv.waitFor(screen::isFinishing, 5000);

        peer.send(hangup(friend, other));
        otherPeer.next("rtc_hangup");
        waitRegistered();
        CallActivity second = makeCall(friend);
        peer.next("rtc_offer");
        peer.send(hangup(friend, me));
        TestEnv.waitFor(() -> app.getString(R.string.hangup).equals(text(second, R.id.call_activity_tv_call_status)), 5000);
        TestEnv.waitFor(second::isFinishing, 5000);
    }

    // Job 3: an incoming offer opens the call screen with the glow pad; accepting answers.
    // The caller is unknown on the device, so the screen looks him up (APIService search).
    @Test
    public void callInIsAcceptedWithTheGlowPad() throws Exception {
        startService();
        String friend = newUser("Lina", "Caller");
        Peer peer = new Peer(friend);
        peer.send(offer(friend, me));
        assertEquals("callfromweb", peer.next("rtc_ringing").getString("id"));
        CallActivity screen = openCallScreen();
        assertEquals(2, screen.getIntent().getIntExtra("call_status", 0));
        GlowPadView pad = screen.findViewById(R.id.incomingCallWidget);
        assertEquals(View.VISIBLE, pad.getVisibility());
        assertEquals(app.getString(R.string.incoming_call), text(screen, R.id.call_activity_tv_call_status));
        runSearch();
        assertEquals("Lina Caller", text(screen, R.id.call_activity_tv_username));

        swipe(pad, +1);
        JSONObject answer = peer.next("rtc_answer");
        assertEquals("callfromweb", answer.getString("id"));
        assertEquals("answer", answer.getJSONObject("sdp").getString("type"));
        assertEquals(me, answer.getString("localUri"));
        // Slip: after an incoming offer the sender's URI carries "rtc:" once.
        assertEquals("rtc:" + me, peer.next("candidate").getString("localUri"));
        peer.send(candidate(friend, me));
        TestEnv.waitFor(() -> screen.findViewById(R.id.call_activity_tv_timer).getVisibility() == View.VISIBLE, 5000);
        assertTrue(CallService.callConnected);
        assertEquals(View.GONE, pad.getVisibility());

        peer.send(hangup(friend, me));
        TestEnv.waitFor(screen::isFinishing, 5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chatRows(friend).contains(app.getString(R.string.Missed_Call)));
    }

    // Job 3, not answered: a rejected call and one the caller gives up both leave a missed-call row.
    @Test
    public void callInNotAnsweredLeavesMissedCall() throws Exception {
        startService();
        String friend = newUser("Rami", "Missed");
        Peer peer = new Peer(friend);
        peer.send(offer(friend, me));
        ActivityController<CallActivity> controller = openCallScreenController();
        swipe(controller.get().findViewById(R.id.incomingCallWidget), -1);
        assertEquals("rtc:" + me, peer.next("rtc_hangup").getString("localUri"));
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chatRows(friend).contains(app.getString(R.string.Missed_Call)));
        assertTrue(chatRows(friend).contains(app.getString(R.string.incoming_call)));
    }

    // Job 4: call settings show the stored values; a manual bitrate enables its value field.
    @Test
    public void callSettingsShowAndEnableValues() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference codec = fragment.findPreference(app.getString(R.string.pref_audiocodec_key));
        Preference bitrateValue = fragment.findPreference(app.getString(R.string.pref_startaudiobitratevalue_key));
        assertEquals("OPUS", codec.getSummary().toString().toUpperCase());
        assertFalse(bitrateValue.isEnabled());
        assertEquals("32 kbps", bitrateValue.getSummary().toString());

        fragment.getPreferenceScreen().getSharedPreferences().edit()
                .putString(app.getString(R.string.pref_startaudiobitrate_key), "Manual").commit();
        assertTrue(bitrateValue.isEnabled());
    }

    // ------------------------------------------------------------------ helpers

    private static String mobile() {
        return "75090" + numbers.incrementAndGet();
    }

    private static String newUser(String first, String last) {
        return TestEnv.backend().addUser("964", mobile(), first, last, "1", "1990-01-01");
    }

    private void startService() {
        service = Robolectric.buildService(CallService.class, new Intent(app, CallService.class)).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallService.class),
                service.get().onBind(null));
        waitRegistered();
    }

    private void waitRegistered() {
        TestEnv.waitFor(() -> TestEnv.signaling().registeredUsers().contains(me), 10000);
        shadowOf(Looper.getMainLooper()).idle();
        idleFor(1);
    }

    private CallActivity makeCall(String number) {
        // As ChatActivity's call menu item sends it.
        Intent intent = new Intent("make_call");
        intent.putExtra("callphoneNumber", number);
        app.sendBroadcast(intent);
        return openCallScreen();
    }

    private CallActivity openCallScreen() {
        return openCallScreenController().get();
    }

    private ActivityController<CallActivity> openCallScreenController() {
        final Intent[] started = new Intent[1];
        TestEnv.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 5000);
        assertEquals(CallActivity.class.getName(), started[0].getComponent().getClassName());
        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, started[0]).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private void runSearch() {
        Intent search = shadowOf(app).getNextStartedService();
        while (search != null && !APIService.class.getName().equals(search.getComponent().getClassName())) {
            search = shadowOf(app).getNextStartedService();
        }
        assertNotNull(search);
        Robolectric.buildIntentService(APIService.class, search).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void swipe(View pad, int direction) {
        float cx = pad.getWidth() / 2f, cy = pad.getHeight() / 2f;
        float tx = cx + direction * (cx - 1);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, tx, cy, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, tx, cy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private List<String> broadcasts() {
        List<String> actions = new java.util.ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) actions.add(i.getAction());
        return actions;
    }

    private static String text(CallActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String chatRows(String remoteJid) {
        StringBuilder rows = new StringBuilder();
        Cursor c = ChatDatabase.database.rawQuery("SELECT chat_body FROM tbl_chat WHERE remote_jid = ?", new String[]{remoteJid});
        while (c.moveToNext()) rows.append(c.getString(0)).append('\n');
        c.close();
        return rows.toString();
    }

    private static String offer(String from, String to) throws JSONException {
        return new JSONObject().put("type", "rtc_offer").put("id", "callfromweb")
                .put("remoteUri", "rtc:" + to).put("localUri", "rtc:" + from)
                .put("sdp", new JSONObject().put("type", "offer").put("sdp", SDP)).toString();
    }

    private static String answer(String id, String from, String to) throws JSONException {
        return new JSONObject().put("id", id).put("type", "rtc_answer").put("result", "ACCEPTED")
                .put("sdp", new JSONObject().put("type", "answer").put("sdp", SDP))
                .put("localUri", "rtc:" + from).put("remoteUri", "rtc:" + to).toString();
    }

    private static String candidate(String from, String to) throws JSONException {
        return new JSONObject().put("type", "candidate").put("label", 0).put("id", "audio")
                .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host generation 0")
                .put("remoteUri", "rtc:" + to).put("localUri", "rtc:" + from).toString();
    }

    private static String hangup(String from, String to) throws JSONException {
        return new JSONObject().put("type", "rtc_hangup").put("remoteUri", "rtc:" + to)
                .put("localUri", "rtc:" + from).put("reason", "User hungup.").toString();
    }

    /** The other party: a plain WebSocket client registered on the signalling server. */
    private final class Peer extends WebSocketListener {
        final WebSocket ws;
        final List<JSONObject> inbox = new CopyOnWriteArrayList<>();
        volatile boolean closed;

        Peer(String name) throws RuntimeException {
            ws = new OkHttpClient().newWebSocket(new Request.Builder()
                    .url(System.getProperty("asiamessenger.signal.url")).build(), this);
            peers.add(this);
            try {
                send(new JSONObject().put("type", "rtc_register").put("localUri", name).toString());
                assertEquals("OK", next("rtc_register_ack").getString("result"));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        void send(String message) {
            ws.send(message);
        }

        JSONObject next(String type) {
            final JSONObject[] found = new JSONObject[1];
            TestEnv.waitFor(() -> {
                for (JSONObject m : inbox) {
                    if (type.equals(m.optString("type"))) {
                        inbox.remove(m);
                        found[0] = m;
                        return true;
                    }
                }
                return false;
            }, 10000);
            return found[0];
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                inbox.add(new JSONObject(text));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            closed = true;
            webSocket.close(code, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
            closed = true;
        }
    }
}
