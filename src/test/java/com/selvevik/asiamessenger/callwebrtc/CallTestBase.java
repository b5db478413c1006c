/*
 * Shared set-up for the call tests: the app's CallService and CallActivity run under Robolectric,
 * against the local signalling server. setUp signs in a fresh user and stores its profile the way
 * a sync would. It also clears the static call flags and makes MainActivity the running task. The
 * helpers start and bind the service, wait for registration, open the CallActivity that a
 * broadcast launched, and advance the main looper. They also build the JSON signalling messages
 * the other side sends. Peer is that other side: an OkHttp WebSocket that registers a name and
 * queues each received message for next() to take out by type. tearDown destroys the service, then
 * closes every Peer.
 */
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
 * Shared set-up of the call tests: the app's CallService and CallActivity under Robolectric against
 * the local signalling server, the other party a plain WebSocket client of the test.
 */
public abstract class CallTestBase {
    /**
     * Counter for phone numbers: each mobile() call takes the next value (7101, 7102, …), so
     * numbers differ within one run, even across threads.
     */
    static final AtomicInteger numbers = new AtomicInteger(7100);
    /**
     * A fixed session description, carried by every offer and answer built below.
     */
    static final String SDP = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n";

    Application app;
    String me;
    /**
     * Stays null until startService runs; tearDown uses null to tell that no service is running.
     */
    ServiceController<CallService> service;
    /**
     * Every Peer adds itself here, so tearDown can close all sockets a test opened.
     */
    final List<Peer> peers = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        TestEnv.backend();
        app = RuntimeEnvironment.getApplication();
        new ChatDatabase();
        // The id returned here is this device's name on the signalling server, checked through
        // registeredUsers().contains(me).
        me = TestEnv.signIn(app, mobile(), "Ali", "Caller");
        // As UserSyncTask stores it after the first sync.
        AppHelper.putObjectPref(new Gson().fromJson("{\"IdUser\":\"" + me + "\"}", UserProfile.class), "myProfile", app);
        // These flags are static and would otherwise carry over from an earlier test in the same
        // JVM.
        CallActivity.inCall = false;
        CallService.callConnected = false;
        // The user is inside the app (MainActivity is the running task), as when calling from a chat.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, MainActivity.class);
        // The shadowed ActivityManager reports a single task whose base activity is MainActivity.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @After
    public void tearDown() {
        // Runs only when startService ran and the test did not destroy the service itself.
        if (service != null) {
            service.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Peer p : peers) {
            // Code 1000 is a normal WebSocket closure.
            p.ws.close(1000, "done");
        }
    }

    // ------------------------------------------------------------------ helpers

    static String mobile() {
        // The counter's next value follows a fixed prefix; for example, the first call gives
        // "750907101".
        return "75090" + numbers.incrementAndGet();
    }

    static String newUser(String first, String last) {
        // Returns the backend's id for the new user, which a Peer then uses as its registered
        // name.
        return TestEnv.backend().addUser("964", mobile(), first, last, "1", "1990-01-01");
    }

    void startService() {
        // The service is created and started (flags 0, start id 1). Its binder is then given to
        // the shadow application, so any bindService for CallService reaches this instance.
        service = Robolectric.buildService(CallService.class, new Intent(app, CallService.class)).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallService.class),
                service.get().onBind(null));
        waitRegistered();
    }

    void waitRegistered() {
        // Polls for up to ten seconds, then drains the main looper and idles one more second so
        // work posted on registration runs.
        TestEnv.waitFor(() -> TestEnv.signaling().registeredUsers().contains(me), 10000);
        shadowOf(Looper.getMainLooper()).idle();
        idleFor(1);
    }

    CallActivity makeCall(String number) {
        // As ChatActivity's call menu item sends it.
        Intent intent = new Intent("make_call");
        intent.putExtra("callphoneNumber", number);
        app.sendBroadcast(intent);
        return openCallScreen();
    }

    CallActivity openCallScreen() {
        return openCallScreenController().get();
    }

    ActivityController<CallActivity> openCallScreenController() {
        // A one-slot array, so the lambda can store the intent it takes.
        final Intent[] started = new Intent[1];
        // Skips other screens started meanwhile (the record-audio permission request).
        TestEnv.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && started[0].getComponent() != null
                && CallActivity.class.getName().equals(started[0].getComponent().getClassName()), 5000);
        // setup runs the activity through create, start and resume; the idle after it runs any
        // work posted during those calls.
        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, started[0]).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    void runSearch() {
        // Started services are taken off the queue until an APIService intent appears. Those
        // skipped are lost, and the assertion fails if none is found.
        Intent search = shadowOf(app).getNextStartedService();
        while (search != null && !APIService.class.getName().equals(search.getComponent().getClassName())) {
            search = shadowOf(app).getNextStartedService();
        }
        assertNotNull(search);
        // The intent service handles the search at once on the test thread; the idle then delivers
        // its results on the main looper.
        Robolectric.buildIntentService(APIService.class, search).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void swipe(View pad, int direction) {
        // The swipe runs from the centre to one pixel short of the edge; direction +1 goes right
        // and -1 left. For a width of 200, cx is 100 and tx is 199 or 1.
        float cx = pad.getWidth() / 2f, cy = pad.getHeight() / 2f;
        float tx = cx + direction * (cx - 1);
        // Down, move and up are stamped 10 ms apart, all from the same down time.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, tx, cy, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, tx, cy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        // Each pass moves the looper clock 100 ms and sleeps 10 ms of real time, so messages from
        // the WebSocket threads can arrive between steps. For example, idleFor(2) makes 20 passes,
        // 2 s of looper time.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    List<String> broadcasts() {
        List<String> actions = new java.util.ArrayList<>();
        // getBroadcastIntents holds every broadcast sent since the test began, so the list only
        // grows.
        for (Intent i : shadowOf(app).getBroadcastIntents()) actions.add(i.getAction());
        return actions;
    }

    static String text(CallActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String chatRows(String remoteJid) {
        StringBuilder rows = new StringBuilder();
        // Each chat_body for the remote id is followed by a newline, in the order the query
        // returns them.
        Cursor c = ChatDatabase.database.rawQuery("SELECT chat_body FROM tbl_chat WHERE remote_jid = ?", new String[]{remoteJid});
        while (c.moveToNext()) rows.append(c.getString(0)).append('\n');
        c.close();
        return rows.toString();
    }

    static String offer(String from, String to) throws JSONException {
        // Every message puts the sender in localUri and the receiver in remoteUri, each prefixed
        // "rtc:". The offer's id is fixed.
        return new JSONObject().put("type", "rtc_offer").put("id", "callfromweb")
                .put("remoteUri", "rtc:" + to).put("localUri", "rtc:" + from)
                .put("sdp", new JSONObject().put("type", "offer").put("sdp", SDP)).toString();
    }

    static String answer(String id, String from, String to) throws JSONException {
        // The id should be the offer's id, so the app can match the answer to its call; the result
        // is always ACCEPTED.
        return new JSONObject().put("id", id).put("type", "rtc_answer").put("result", "ACCEPTED")
                .put("sdp", new JSONObject().put("type", "answer").put("sdp", SDP))
                .put("localUri", "rtc:" + from).put("remoteUri", "rtc:" + to).toString();
    }

    static String candidate(String from, String to) throws JSONException {
        // A single host candidate on the audio line (label 0).
        return new JSONObject().put("type", "candidate").put("label", 0).put("id", "audio")
                .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host generation 0")
                .put("remoteUri", "rtc:" + to).put("localUri", "rtc:" + from).toString();
    }

    static String hangup(String from, String to) throws JSONException {
        // Carries a fixed reason text.
        return new JSONObject().put("type", "rtc_hangup").put("remoteUri", "rtc:" + to)
                .put("localUri", "rtc:" + from).put("reason", "User hungup.").toString();
    }

    /** The other party: a plain WebSocket client registered on the signalling server. */
    final class Peer extends WebSocketListener {
        final WebSocket ws;
        /**
         * Thread-safe lists, because onMessage adds from OkHttp's thread while next scans on the
         * test thread.
         */
        final List<JSONObject> inbox = new CopyOnWriteArrayList<>();
        /**
         * volatile, so polls on the test thread see the value set on OkHttp's thread.
         */
        volatile boolean closed;

        Peer(String name) throws RuntimeException {
            // The server address comes from the asiamessenger.signal.url system property.
            ws = new OkHttpClient().newWebSocket(new Request.Builder()
                    .url(System.getProperty("asiamessenger.signal.url")).build(), this);
            // Added before registering, so tearDown closes the socket even if the register check
            // below fails.
            peers.add(this);
            try {
                // Unlike the call messages, the register message names the user without the "rtc:"
                // prefix.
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
                // Removing while looping is allowed, since a CopyOnWriteArrayList iterator walks a
                // snapshot. Only the first match is taken.
                for (JSONObject m : inbox) {
                    if (type.equals(m.optString("type"))) {
                        inbox.remove(m);
                        found[0] = m;
                        return true;
                    }
                }
                return false;
            }, 10000);
            // Holds null unless a matching message was taken within the ten-second wait.
            return found[0];
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                // Each text frame must be JSON; anything else throws on OkHttp's thread instead of
                // reaching the inbox.
                inbox.add(new JSONObject(text));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Marks the socket closed and echoes the close code, which completes the closing
            // handshake.
            closed = true;
            webSocket.close(code, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
            // A failure counts as closed too, so waits on closed end either way.
            closed = true;
        }
    }
}
