/*
 * These Robolectric tests drive incoming calls. A Peer sends offers, candidates and hangups for a
 * second user, the test opens CallActivity and swipes its GlowPadView, and then checks the
 * messages the app sends back. Each test ends by destroying the screen and reading the chat rows
 * to see which calls left a missed-call entry.
 */
package com.selvevik.asiamessenger.callwebrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.widget.GlowPadView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
/**
 * Calling in: the call screen with the glow pad; accepting, rejecting, missed calls.
 */
@RunWith(RobolectricTestRunner.class)
public class CallInTest extends CallTestBase {

    // Job 3: an incoming offer opens the call screen with the glow pad; accepting answers.
    // The caller is unknown on the device, so the screen looks him up (APIService search).
    @Test
    public void callInIsAcceptedWithTheGlowPad() throws Exception {
        startService();
        String friend = newUser("Lina", "Caller");
        Peer peer = new Peer(friend);
        peer.send(offer(friend, me));
        // The app acknowledges the offer with rtc_ringing before any screen opens, echoing the
        // call id.
        assertEquals("callfromweb", peer.next("rtc_ringing").getString("id"));
        ActivityController<CallActivity> controller = openCallScreenController();
        CallActivity screen = controller.get();
        // The status extra must be 2. Its default of 0 makes a missing extra fail the check.
        assertEquals(2, screen.getIntent().getIntExtra("call_status", 0));
        GlowPadView pad = screen.findViewById(R.id.incomingCallWidget);
        assertEquals(View.VISIBLE, pad.getVisibility());
        assertEquals(app.getString(R.string.incoming_call), text(screen, R.id.call_activity_tv_call_status));
        // The caller's name appears only after the search completes, because the caller is not
        // stored on the device.
        runSearch();
        assertEquals("Lina Caller", text(screen, R.id.call_activity_tv_username));

        // A swipe in the positive direction accepts the call, which makes the app send rtc_answer.
        swipe(pad, +1);
        JSONObject answer = peer.next("rtc_answer");
        assertEquals("callfromweb", answer.getString("id"));
        assertEquals("answer", answer.getJSONObject("sdp").getString("type"));
        // Slip: after an incoming offer the sender's URI carries "rtc:" once.
        assertEquals("rtc:" + me, answer.getString("localUri"));
        assertEquals("rtc:" + friend, answer.getString("remoteUri"));
        assertEquals("rtc:" + me, peer.next("candidate").getString("localUri"));
        // After the app's first candidate, the peer sends its own. The timer becoming visible is
        // what marks the connection as made.
        peer.send(candidate(friend, me));
        TestEnv.waitFor(() -> screen.findViewById(R.id.call_activity_tv_timer).getVisibility() == View.VISIBLE, 5000);
        assertTrue(CallService.callConnected);
        assertEquals(View.GONE, pad.getVisibility());

        peer.send(hangup(friend, me));
        TestEnv.waitFor(screen::isFinishing, 5000);
        // The screen is taken through to destroy and the looper drained before chatRows reads, so
        // that the call's chat row has been written. An answered call leaves no missed-call text.
        controller.pause().stop().destroy();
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
        // A swipe in the negative direction rejects the call, and the caller receives rtc_hangup.
        swipe(controller.get().findViewById(R.id.incomingCallWidget), -1);
        assertEquals("rtc:" + me, peer.next("rtc_hangup").getString("localUri"));
        TestEnv.waitFor(controller.get()::isFinishing, 5000);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chatRows(friend).contains(app.getString(R.string.Missed_Call)));
        // The rejected call's row also carries the incoming-call text.
        assertTrue(chatRows(friend).contains(app.getString(R.string.incoming_call)));

        // The test waits for registration again before sending the second offer.
        waitRegistered();
        peer.send(offer(friend, me));
        ActivityController<CallActivity> second = openCallScreenController();
        // This time the caller hangs up before the pad is touched.
        peer.send(hangup(friend, me));
        TestEnv.waitFor(second.get()::isFinishing, 5000);
        second.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Counts occurrences by splitting. The limit of -1 keeps trailing empty pieces, so text
        // that ends with the word still counts: "a M b M" splits into 3 pieces, giving 2.
        assertEquals(2, chatRows(friend).split(app.getString(R.string.Missed_Call), -1).length - 1);
    }
}
