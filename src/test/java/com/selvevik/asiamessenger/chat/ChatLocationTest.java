/*
 * Robolectric tests for sending and showing places in a chat. One test drives the place picker,
 * checks the fields of the outgoing location message and the map links of the rows, and then
 * injects an incoming location from the peer. The other forwards a stored location into a newly
 * opened chat. Sent messages are found by polling the helper's fromApp queue, because sending
 * happens off the test thread. The picker is built as its own activity from the captured intent,
 * and its result is fed back to the chat by hand.
 */
package com.selvevik.asiamessenger.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlacePickerActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.support.ForwardActivity;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageExtension;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 4: a place picked and sent as a location message; location rows open the map. */
@RunWith(RobolectricTestRunner.class)
public class ChatLocationTest {

    MediaSteps s = new MediaSteps();

    @Before
    public void setUp() throws Exception {
        // Runs the helper's shared setup with true, the same as the file tests.
        s.setUp(true);
    }

    @After
    public void tearDown() throws Exception {
        s.tearDown();
    }

    /**
     * Finds a picker field by its view tag rather than by id and replaces its text.
     */
    static void type(Activity a, String tag, String text) {
        ((EditText) a.getWindow().getDecorView().findViewWithTag(tag)).setText(text);
    }

    /**
     * Polls every 10 ms for up to 10 s, passing over any other message the app sent meanwhile, and
     * returns the first one whose XML contains the location namespace.
     */
    Message nextLocation() {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            MediaSteps.pause(10);
            Message m = (Message) s.fromApp.pollResult();
            if (m != null && m.toXML().contains(MessageExtension.namespaceLOCATION)) return m;
        }
        // Nothing came through in 10 s, so the test fails here instead of waiting forever.
        throw new AssertionError("no location message within 10 s");
    }

    @Test
    public void sendsAPickedPlaceAndOpensLocationsOnTheMap() throws Exception {
        ChatActivity chat = s.openChat().get();
        MediaSteps.menu(chat, R.id.attach_location);
        Intent toPicker = shadowOf(chat).getNextStartedActivityForResult().intent;
        PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class, toPicker).setup().get();
        // a latitude out of range is refused
        type(picker, "latitude", "95");
        type(picker, "longitude", "10.75");
        picker.getWindow().getDecorView().findViewWithTag("ok").performClick();
        assertFalse(picker.isFinishing());
        // Only the latitude is corrected; the longitude typed earlier is kept and later shows up
        // in the message.
        type(picker, "latitude", "59.91");
        type(picker, "name", "Oslo S");
        type(picker, "address", "Jernbanetorget 1");
        picker.getWindow().getDecorView().findViewWithTag("ok").performClick();
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are handed back to the chat as if the picker had
        // returned normally.
        shadowOf(chat).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        Message m = nextLocation();
        // The body is the fixed word location, and the place itself travels in named fields.
        assertEquals("location", m.getBody());
        assertEquals("59.91", MediaSteps.field(m, "latitude"));
        assertEquals("10.75", MediaSteps.field(m, "longitude"));
        assertEquals("Oslo S", MediaSteps.field(m, "location_name"));
        assertEquals("Jernbanetorget 1", MediaSteps.field(m, "location_address"));
        assertTrue(chat.items.get(0) instanceof RightChatLocationRow);
        // messageIndexMap maps the sent packet id to its row index, here 0.
        assertEquals(Integer.valueOf(0), chat.messageIndexMap.get(m.getPacketID()));
        View row = MediaSteps.row(chat, 0);
        assertEquals("Oslo S", ((TextView) row.findViewById(R.id.right_chat_location_name_1)).getText().toString());
        // the row's name and a tap on the row both open the map at the place
        row.findViewById(R.id.right_chat_location_name_1).performClick();
        // The name click starts the map from the application, while onItemClick below starts it
        // from the activity, so each is read from a different shadow.
        Intent map = shadowOf(s.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Both coordinates appear twice, once as the geo point and once in the query, followed by
        // zoom 15.
        assertEquals("geo:59.91,10.75?q=59.91,10.75&z=15", map.getData().toString());
        // A tap on the whole row must open the same map Uri.
        chat.onItemClick(null, null, 0, 0);
        assertEquals("geo:59.91,10.75?q=59.91,10.75&z=15", shadowOf(chat).getNextStartedActivity().getData().toString());
        // cancelling the picker sends nothing
        MediaSteps.menu(chat, R.id.attach_location);
        toPicker = shadowOf(chat).getNextStartedActivityForResult().intent;
        picker = Robolectric.buildActivity(PlacePickerActivity.class, toPicker).setup().get();
        picker.getWindow().getDecorView().findViewWithTag("cancel").performClick();
        shadowOf(chat).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Still one row, because the cancelled pick sent nothing.
        assertEquals(1, chat.items.size());

        // a place from the peer shows with its name and address and opens the map too
        Message in = new Message(s.me + "@localhost", Message.Type.chat);
        in.setBody("location");
        in.setPacketID("loc1");
        MessageExtension x = new MessageExtension(MessageExtension.namespaceLOCATION);
        x.setProfileName("Peer Two");
        x.setLatitude("60.39");
        x.setLongitude("5.32");
        x.setLocation_name("Bryggen");
        x.setLocation_Address("Bergen");
        in.addExtension(x);
        s.peer.sendPacket(in);
        // The incoming row is added after the sent one.
        TestEnv.waitFor(() -> chat.items.size() == 2, 10000);
        assertTrue(chat.items.get(1) instanceof LeftLocationRowItem);
        row = MediaSteps.row(chat, 1);
        assertEquals("Bryggen", ((TextView) row.findViewById(R.id.left_chat_location_name)).getText().toString());
        assertEquals("Bergen", ((TextView) row.findViewById(R.id.left_chat_location_address)).getText().toString());
        row.findViewById(R.id.left_chat_location_name).performClick();
        // Left rows build the same geo Uri form from the peer's coordinates.
        assertEquals("geo:60.39,5.32?q=60.39,5.32&z=15", shadowOf(s.app).getNextStartedActivity().getData().toString());
    }

    @Test
    public void forwardsAPlaceWithoutAnAddress() throws Exception {
        ArrayList<MessageObject> items = new ArrayList<>();
        // The stored text joins longitude, latitude and name with %% and ends in an empty address
        // after the last %%, yet the forwarded message must still carry the name.
        items.add(new MessageObject(s.peerId, "Peer Two", "10.75%%59.91%%Oslo S%%", null, "0", null, "fw1",
                0, 0, 0, 0, 0, 0f, 0, MessageObject.MessageType.LOCATION.ordinal(), null));
        // The forward items travel in the launch intent, so opening the chat is enough to make it
        // send them.
        Intent intent = new Intent(s.app, ChatActivity.class).putExtra("BUNDLE_CONTACT_ID", s.peerId)
                .putExtra("BUNDLE_CONTACT_NAME", "Peer Two").putExtra("xmpp-server", "localhost")
                .putExtra(ForwardActivity.FORWARDS_ITEMS_KEY, items);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        Message m = nextLocation();
        assertEquals("Oslo S", MediaSteps.field(m, "location_name"));
        // The chat must stay open after forwarding the place.
        assertFalse(chat.isFinishing());
    }
}
