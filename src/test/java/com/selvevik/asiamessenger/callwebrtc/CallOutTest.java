/*
 * Robolectric tests that drive an outgoing call from start to end, with a Peer WebSocket client
 * acting as the callee. The app's CallService registers on the local signalling server. A
 * make_call broadcast then opens CallActivity, and the Peer reads the app's offer and candidate
 * messages and replies with an answer, a candidate or a hang-up. At each stage the tests check the
 * call screen's labels, the notification under CallNotifier.notificationId and the chat rows. The
 * static flags CallService.callConnected and CallActivity.inCall are read here and reset by
 * CallTestBase.setUp before each test.
 */
package com.selvevik.asiamessenger.callwebrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.provider.ChatDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
/**
 * Calling out: the make_call broadcast, ring back, answer, timer, hang-up; busy and remote hang-up.
 */
@RunWith(RobolectricTestRunner.class)
public class CallOutTest extends CallTestBase {

    // Job 2: call out from the chat's call button, ring back, answer, timer, hang up.
    @Test
    public void callOutIsAnsweredTimedAndHungUp() throws Exception {
        // startService must come first: it returns only once the server lists this device's user,
        // so the offer that makeCall causes has a registered sender.
        startService();
        String friend = newUser("Sara", "Friend");
        // The friend is a known user on the device (as the contacts sync stores users).
        ContentValues user = new ContentValues();
        user.put("user_id", friend);
        user.put("user_name", "Sara");
        user.put("user_fullname", "Sara Friend");
        user.put("user_msisdn", "9647700000001");
        ChatDatabase.database.insert("users", null, user);
        // The callee registers before the call so the server can route the app's offer to it; the
        // constructor waits for an OK register ack.
        Peer peer = new Peer(friend);
        CallActivity screen = makeCall(friend);
        assertEquals(app.getString(R.string.outgoing_call), text(screen, R.id.call_activity_tv_call_status));
        assertEquals("Sara", text(screen, R.id.call_activity_tv_username));
        assertEquals("9647700000001", text(screen, R.id.call_activity_tv_phonenumber));
        assertEquals(app.getString(R.string.outgoing_call), notificationText());
        // chatRows joins every chat_body stored for this remote id, so the check passes if any row
        // holds the outgoing-call text.
        assertTrue(chatRows(friend).contains(app.getString(R.string.outgoing_call)));

        // next removes the first queued message of this type, so a later next for the same type
        // waits for a new message.
        JSONObject offer = peer.next("rtc_offer");
        assertEquals("rtc:" + me, offer.getString("localUri"));
        assertEquals("offer", offer.getJSONObject("sdp").getString("type"));
        // The answer echoes the offer's id; answer() names the callee as localUri and this device
        // as remoteUri, the reverse of the offer.
        peer.send(answer(offer.getString("id"), friend, me));
        peer.send(candidate(friend, me));
        assertEquals("rtc:" + me, peer.next("candidate").getString("localUri"));
        peer.next("rtc_ack_answer");

        // The callConnected flag is static and was cleared in setUp, so only this call can set it.
        TestEnv.waitFor(() -> CallService.callConnected, 5000);
        // idleFor(2) advances the main looper twenty times by 100 ms, which makes the timer read
        // 00:02.
        idleFor(2);
        assertEquals(app.getString(R.string.call_in_progress), text(screen, R.id.call_activity_tv_call_status));
        assertEquals("00:02", text(screen, R.id.call_activity_tv_timer));
        assertEquals(app.getString(R.string.call_in_progress), notificationText());

        // Once the call is connected, the same accept button ends the call.
        screen.findViewById(R.id.call_activity_iv_accept_hangup).performClick();
        JSONObject hangup = peer.next("rtc_hangup");
        assertEquals("rtc:" + me, hangup.getString("localUri"));
        assertEquals("rtc:" + friend, hangup.getString("remoteUri"));
        assertTrue(screen.isFinishing());
        idleFor(1);
        // After one second of idle, no notification is left under the call's id, so
        // notificationText returns null.
        assertNull(notificationText());
    }

    // Job 2, refusals: the callee is in another call ("486 Busy Here"), or hangs up himself.
    @Test
    public void callOutBusyAndRemoteHangUpAreShown() throws Exception {
        startService();
        String friend = newUser("Sara", "Busy");
        String other = newUser("Omar", "Other");
        Peer peer = new Peer(friend);
        Peer otherPeer = new Peer(other);
        // Another user offers a call to the callee, who takes that offer without answering. The
        // callee is left in a pending call, so the server refuses the app's call as busy.
        otherPeer.send(offer(other, friend));
        peer.next("rtc_offer");

        CallActivity screen = makeCall(friend);
        // broadcasts() lists every action sent since the test began, so this passes once
        // call_user_busy has gone out.
        TestEnv.waitFor(() -> broadcasts().contains("call_user_busy"), 5000);
        assertFalse(CallActivity.inCall);
        TestEnv.waitFor(screen::isFinishing, 5000);

        // The callee hangs up the other call to free the line; the other peer's next confirms that
        // the server relayed it.
        peer.send(hangup(friend, other));
        otherPeer.next("rtc_hangup");
        // The app must be registered again before the second call; waitRegistered polls for that
        // and then idles one more second.
        waitRegistered();
        CallActivity second = makeCall(friend);
        peer.next("rtc_offer");
        // The callee hangs up while the call is still ringing; the status label must show the
        // hangup text before the screen finishes.
        peer.send(hangup(friend, me));
        TestEnv.waitFor(() -> app.getString(R.string.hangup).equals(text(second, R.id.call_activity_tv_call_status)), 5000);
        TestEnv.waitFor(second::isFinishing, 5000);
    }

    private String notificationText() {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(CallNotifier.notificationId);
        // Returns null when nothing is posted under the call notification id, otherwise the
        // notification's text as a String.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
