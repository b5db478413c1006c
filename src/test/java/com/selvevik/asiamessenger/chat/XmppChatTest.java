/*
 * Robolectric tests of the app's messaging service and chat screen against the local prosody
 * server and backend, with a second plain Smack client logged in as the peer. setUp signs in a
 * fresh user, adds the peer user, runs Launcher into MainActivity until the profile is stored,
 * then logs the peer in and collects every Message it receives in fromApp. Each test starts the
 * service with startService or connect, opens a chat with openChat, and checks what reaches the
 * peer, the stored rows read by raw SQL, and the chat's items. tearDown detaches the service's
 * connection listener before destroying it, so no reconnect outlives the test.
 */
package com.selvevik.asiamessenger.chat;

import static com.selvevik.asiamessenger.chat.MediaSteps.callback;
import static com.selvevik.asiamessenger.chat.MediaSteps.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.app.NotificationManager;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.selvevik.asiamessenger.Launcher;
import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.chat.service.Messages_service;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.ConnectionListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Chat over XMPP: the app (its messaging service and chat screen) under Robolectric against the
 * local prosody, the other party a plain Smack 3.2.1 client logged in as another backend user.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppChatTest {

    Application app;
    /**
     * Local backend used to add users, look up XMPP passwords and receive REST calls.
     */
    BackendServer backend;
    /**
     * The signed-in app user's id, used as the XMPP node in addresses such as me@localhost.
     */
    String me;
    String peerId;
    /**
     * The peer's own Smack connection; tests send stanzas through it as the other party.
     */
    XMPPConnection peer;
    /**
     * Set only by startService, so it stays null in tests that never start the service, and
     * tearDown checks for that.
     */
    ServiceController<Messages_service> service;

    @Before
    public void setUp() throws Exception {
        backend = TestEnv.backend();
        // Points the backend at prosody's blocklist file, so BlockUser calls change what the XMPP
        // server routes; two tests read that file back.
        backend.setBlocklistFile(TestEnv.prosody().getBlocklist());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        // The nanoTime suffix, at most six digits after the modulo, gives each run new phone
        // numbers and so new accounts.
        me = TestEnv.signIn(app, "7801" + (System.nanoTime() % 1000000), "Chat", "Me");
        peerId = backend.addUser("964", "7802" + (System.nanoTime() % 1000000), "Peer", "Two", "1", "1990-01-01");
        // the program's start: Launcher → MainActivity, which syncs the profile and starts the service
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // MainActivity is built from the intent that Launcher started, so it gets whatever extras
        // Launcher passes on.
        Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        // A stored myProfile preference marks the end of MainActivity's profile sync, which the
        // service needs before it can log in.
        TestEnv.waitFor(() -> AppHelper.getObjectPref("myProfile", app, UserProfile.class) != null, 20000);
        peer = login(peerId);
        // The collector exists from this point on, so messages sent before any test step are also
        // queued for next and nextResult.
        fromApp = peer.createPacketCollector(new PacketTypeFilter(Message.class));
    }

    @After
    public void tearDown() throws Exception {
        if (peer != null) peer.disconnect();
        if (service != null) {
            // the service reconnects whenever its connection closes; a test run ends it for good
            java.lang.reflect.Field f = Messages_service.class.getDeclaredField("connectionListener");
            f.setAccessible(true);
            // Waiting for connectionBusy to clear avoids removing the listener while a connect is
            // still setting one up.
            TestEnv.waitFor(() -> !Messages_service.connectionBusy, 30000);
            if (Messages_service.xmppConnection != null)
                Messages_service.xmppConnection.removeConnectionListener((ConnectionListener) f.get(service.get()));
            service.destroy();
        }
    }

    /** Creates the messaging service MainActivity asked for (Robolectric records startService only). */
    void startService() {
        Intent started;
        // Pops the recorded startService intents and skips any for other services; the loop has no
        // body because the condition does all the work.
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !started.getComponent().getClassName().equals(Messages_service.class.getName())) {
        }
        // If the queue runs out first, started is null and this assertion fails the test.
        assertNotNull("MainActivity starts the messaging service", started);
        // Only create() is called, so the service runs on what its onCreate starts.
        service = Robolectric.buildService(Messages_service.class, started).create();
    }

    void connect() {
        startService();
        // Ready means the static connection exists, is authenticated and no connect or reconnect
        // is still in progress.
        TestEnv.waitFor(() -> Messages_service.xmppConnection != null && Messages_service.xmppConnection.isAuthenticated()
                && !Messages_service.connectionBusy, 20000);
    }

    XMPPConnection login(String id) throws Exception {
        // Host, port and service name all point at the local prosody server; the password comes
        // from the backend for the given user id.
        XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("localhost", TestEnv.prosody().getPort(), "localhost"));
        c.connect();
        c.login(id, backend.getXmppPassword(id));
        return c;
    }

    /** The next message from the app with the given child element (body, composing, read ...). */
    Message next(String element) {
        // Polls for up to 10 s, calling TestEnv.waitFor with an always-true condition between
        // polls; each message that does not match is consumed and dropped.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            TestEnv.waitFor(() -> true, 10);
            Message m = (Message) fromApp.pollResult();
            if (m == null) continue;
            // "body" matches any message with a body; any other name must appear as an opening tag
            // followed by a space, as in <received xmlns=...>.
            if (element.equals("body") ? m.getBody() != null : m.toXML().contains("<" + element + " ")) return m;
        }
        throw new AssertionError("no <" + element + "> from the app within 10 s");
    }

    /** The peer's client sends a text as the app does: body plus the text extension. */
    void peerSays(String id, String text) {
        // A chat message to the app user with a fixed packet id, so tests can find it in tbl_chat
        // by that id.
        Message m = new Message(me + "@localhost", Message.Type.chat);
        m.setBody(text);
        m.setPacketID(id);
        DefaultPacketExtension x = new DefaultPacketExtension("x", "urn:xmpp:messageextension/text");
        x.setValue("profile_name", "Peer Two");
        m.addExtension(x);
        peer.sendPacket(m);
    }

    /**
     * Sends a bodiless message that carries only the given extension, used for receipts and chat
     * states.
     */
    void peerSends(PacketExtension extension) {
        Message m = new Message(me + "@localhost", Message.Type.chat);
        m.addExtension(extension);
        peer.sendPacket(m);
    }

    static DefaultPacketExtension element(String name, String ns, String id) {
        // toXML is overridden to write a self-closing element; for example element("received",
        // "urn:xmpp:receipts", "p1") gives <received xmlns="urn:xmpp:receipts" id="p1"/>, and a
        // null id leaves the id attribute out.
        return new DefaultPacketExtension(name, ns) {
            @Override
            public String toXML() {
                return "<" + name + " xmlns=\"" + ns + "\"" + (id == null ? "" : " id=\"" + id + "\"") + "/>";
            }
        };
    }

    static int status(String messageId) {
        try (Cursor c = ChatDatabase.database.rawQuery("SELECT message_status FROM tbl_chat WHERE message_id=?",
                new String[]{messageId})) {
            // Returns the stored message_status, which tests compare with MessageState ordinals,
            // or -1 when no row has that id.
            return c.moveToNext() ? c.getInt(0) : -1;
        }
    }

    static int count(String sql, String... args) {
        try (Cursor c = ChatDatabase.database.rawQuery(sql, args)) {
            // Meant for COUNT(*) queries, which always return exactly one row, so the cursor's
            // result is not checked.
            c.moveToNext();
            return c.getInt(0);
        }
    }

    ActivityController<ChatActivity> openChat(String contactId) {
        Intent intent = new Intent(app, ChatActivity.class)
                .putExtra("BUNDLE_CONTACT_ID", contactId)
                .putExtra("BUNDLE_CONTACT_NAME", "Peer Two")
                .putExtra("xmpp-server", "localhost")
                .putExtra("contact-mo", "7802");
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        // Waits up to 30 s for the first load of stored rows before any test step touches the
        // list.
        TestEnv.waitFor(() -> loaded(chat.get()), 30000);
        return chat;
    }

    void type(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.Frag_ChatField)).setText(text);
        // Taps send after setting the text; the field is read again by the activity on the click.
        chat.findViewById(R.id.Frag_sendChat).performClick();
        TestEnv.waitFor(() -> true, 50);
    }

    /** The chat's first load of its stored rows has finished: they are shown, or a short history dropped the load-more header. */
    static boolean loaded(ChatActivity chat) {
        // An empty list alone does not prove the load has finished, so a missing load-more header
        // also counts as loaded when the history is short.
        return !chat.items.isEmpty() || ((se.emilsjolander.stickylistheaders.StickyListHeadersListView) chat.findViewById(R.id.list))
                .getHeaderViewsCount() == 0;
    }

    MessageObject.MessageState rowState(ChatActivity chat, int index) {
        // Maps the item's stored state number back to the enum, so it can be compared with the
        // database status.
        return MessageObject.stateOf(chat.items.get(index).getMessageObject().state);
    }

    /** A REST call as a user would make it (AES with the API key), e.g. the peer's own app blocking us. */
    void api(String method, String json) throws Exception {
        // Posts to the backend's Init/ endpoint for the given method, with the JSON AES-encrypted
        // under the API key and sent as text/plain.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.getBaseUrl() + "Init/" + method).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "text/plain");
        try (OutputStream out = c.getOutputStream()) {
            out.write(AesCrypto.encrypt(backend.getApiKey(), json).getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the calling test; the response body is opened only to be
        // closed.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /**
     * Every Message the peer receives from the app is queued here; next polls it and drops what it
     * skips, while nextResult blocks up to a timeout.
     */
    PacketCollector fromApp;

    @Test
    public void serviceConnectsResendsUnsentAndAnswersCommands() throws Exception {
        // the chat opens before the service runs: it asks for a connection (GCM_WAKE)
        ChatActivity chat = openChat(peerId).get();
        // Opening the chat with no service yet makes the app broadcast GCM_WAKE to ask for a
        // connection.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "GCM_WAKE".equals(i.getAction())));
        startService();
        // offline (the service waits 1 s before connecting): the text is kept as NOT_SENT
        type(chat, "queued while offline");
        String id = chat.items.get(0).getMessageObject().messageId;
        // The row is stored as NOT_SENT before the service has connected, which is what makes it a
        // candidate for resending.
        assertEquals(MessageObject.MessageState.NOT_SENT.ordinal(), status(id));
        // the service logs in with the stored profile and resends the stored stanza
        Message got = next("body");
        assertEquals("queued while offline", got.getBody());
        // The resent stanza keeps the stored packet id, so receipts still match the same row.
        assertEquals(id, got.getPacketID());
        // The full JID shows the service logged in as this user with the Smack resource.
        assertEquals(me + "@localhost/Smack", got.getFrom());
        TestEnv.waitFor(() -> status(id) == MessageObject.MessageState.SERVER_DELIVERED.ordinal(), 30000);
        TestEnv.waitFor(() -> !Messages_service.connectionBusy, 30000);

        // GCM_WAKE on a live connection keeps it; LAUNCH_WAKE makes a new one
        XMPPConnection first = Messages_service.xmppConnection;
        app.sendBroadcast(new Intent(Messages_service.ACTION_GCM_WAKE));
        TestEnv.waitFor(() -> true, 1500);
        assertTrue(first == Messages_service.xmppConnection && first.isAuthenticated());
        app.sendBroadcast(new Intent(Messages_service.ACTION_LAUNCH_WAKE));
        TestEnv.waitFor(() -> Messages_service.xmppConnection != null && Messages_service.xmppConnection != first
                && Messages_service.xmppConnection.isAuthenticated(), 15000);
        // LAUNCH_WAKE leaves the old connection closed rather than open next to the new one.
        assertFalse(first.isConnected());
        // disconnect_xmpp closes it (in the foreground the connection listener then reconnects)
        XMPPConnection second = Messages_service.xmppConnection;
        // Waiting for the new connection to settle keeps the disconnect from landing while it is
        // still busy.
        TestEnv.waitFor(() -> !Messages_service.connectionBusy, 30000);
        app.sendBroadcast(new Intent(Messages_service.ACTION_DISCONNECT_XMPP));
        TestEnv.waitFor(() -> !second.isConnected(), 5000);
        TestEnv.waitFor(() -> Messages_service.xmppConnection != null && Messages_service.xmppConnection.isAuthenticated(), 15000);
    }

    @Test
    public void sendsTextWithAckReceiptsAndTicks() throws Exception {
        connect();
        ChatActivity chat = openChat(peerId).get();
        type(chat, "   ");
        // Whitespace-only input adds no row, so the later row is at index 0.
        assertEquals("blank input sends nothing", 0, chat.items.size());
        type(chat, "hello peer");
        Message got = next("body");
        assertEquals("hello peer", got.getBody());
        String xml = got.toXML();
        // The stanza carries the text extension with the sender's profile name from signIn and a
        // delivery receipt request.
        assertTrue(xml, xml.contains("urn:xmpp:messageextension/text") && xml.contains("Chat Me")
                && xml.contains("urn:xmpp:receipts"));
        String id = got.getPacketID();
        assertEquals(id, chat.items.get(0).getMessageObject().messageId);
        assertEquals(((TextView) chat.findViewById(R.id.Frag_ChatField)).getText().toString(), "");
        // server ack, then the peer's delivery and read receipts, each moving the tick
        TestEnv.waitFor(() -> status(id) == MessageObject.MessageState.SERVER_DELIVERED.ordinal()
                && rowState(chat, 0) == MessageObject.MessageState.SERVER_DELIVERED, 30000);
        // Each icon is captured after its state is reached, so the three can be compared at the
        // end.
        int sentIcon = chat.items.get(0).getMessageObject().getStatusIconResource();
        peerSends(element("received", "urn:xmpp:receipts", id));
        TestEnv.waitFor(() -> status(id) == MessageObject.MessageState.CONTACT_DELIVERED.ordinal()
                && rowState(chat, 0) == MessageObject.MessageState.CONTACT_DELIVERED, 30000);
        int deliveredIcon = chat.items.get(0).getMessageObject().getStatusIconResource();
        peerSends(element("read", "urn:xmpp:readreceipts", id));
        TestEnv.waitFor(() -> status(id) == MessageObject.MessageState.CONTACT_READ.ordinal()
                && rowState(chat, 0) == MessageObject.MessageState.CONTACT_READ, 30000);
        int readIcon = chat.items.get(0).getMessageObject().getStatusIconResource();
        assertTrue(sentIcon != deliveredIcon && deliveredIcon != readIcon);
        // the row shows the text and the read tick; its sticky header the date with the month's name
        se.emilsjolander.stickylistheaders.StickyListHeadersListView list = chat.findViewById(R.id.list);
        ChatBaseAdapter adapter = (ChatBaseAdapter) list.getAdapter();
        // A fresh row view is built for index 0, so the check sees what the adapter draws now.
        View row = adapter.getView(0, null, list.getWrappedList());
        assertEquals("hello peer", ((TextView) row.findViewById(R.id.right_chat_text)).getText().toString());
        assertEquals(R.drawable.msg_state_read, shadowOf(((android.widget.ImageView) row.findViewById(R.id.right_chat_status))
                .getDrawable()).getCreatedFromResId());
        String header = ((TextView) adapter.getHeaderView(0, null, list.getWrappedList()).findViewById(R.id.text1)).getText().toString();
        // The expected month comes from the default locale's month names for today, matching a
        // header for a message just sent.
        String month = new java.text.DateFormatSymbols().getMonths()[java.util.Calendar.getInstance().get(java.util.Calendar.MONTH)];
        // No "%%" may remain, so no unformatted separator leaks into the header.
        assertTrue(header, header.contains(month) && !header.contains("%%"));
        // the conversation row shows the text
        assertEquals(1, count("SELECT COUNT(*) FROM tbl_conversations WHERE conversation_id=?", peerId));
    }

    @Test
    public void receivesTextIntoOpenChatOrAsNotificationAndSendsReceipts() throws Exception {
        connect();
        // chat closed: stored as received, notified, kept pending for the read receipt
        peerSays("p1", "are you there?");
        // The app answers the incoming p1 with a delivery receipt even though no chat is open.
        Message receipt = next("received");
        assertTrue(receipt.toXML(), receipt.toXML().contains("id=\"p1\""));
        TestEnv.waitFor(() -> status("p1") == MessageObject.MessageState.RECEIVED.ordinal(), 30000);
        NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The test waits for a notification under the id it expects for an incoming text.
        TestEnv.waitFor(() -> shadowOf(nm).getNotification(333369) != null, 5000);
        // One pending row keeps p1 waiting for its read receipt until the chat is opened.
        assertEquals(1, count("SELECT COUNT(*) FROM tbl_pending WHERE remote_jid=?", peerId));

        // tapping the notification opens the chat through Launcher; it shows the text and sends
        // the read receipt to the contact's server
        Intent tap = shadowOf(shadowOf(nm).getNotification(333369).contentIntent).getSavedIntent();
        Intent open = shadowOf(Robolectric.buildActivity(Launcher.class, tap).setup().get()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        assertEquals(peerId, chat.contactId);
        TestEnv.waitFor(() -> chat.items.size() == 1, 5000);
        Message read = next("read");
        assertTrue(read.toXML(), read.toXML().contains("id=\"p1\""));
        // The read receipt goes to the contact's bare JID on its server.
        assertEquals(peerId + "@localhost", read.getTo());
        assertEquals(0, count("SELECT COUNT(*) FROM tbl_pending WHERE remote_jid=?", peerId));
        // Opening the chat clears both the pending row and the notification.
        assertNull(shadowOf(nm).getNotification(333369));

        // chat open: the next text shows at once and is read at once
        peerSays("p2", "good");
        TestEnv.waitFor(() -> chat.items.size() == 2, 30000);
        assertEquals("good", chat.items.get(1).getMessageObject().getMessage());
        assertEquals(MessageObject.MessageState.RECEIVED.ordinal(), status("p2"));
        // The delivery receipt is consumed first, because next drops non-matching messages and the
        // read receipt must come after it.
        next("received");
        assertTrue(next("read").toXML().contains("id=\"p2\""));
    }

    @Test
    public void acksUnknownAndBlockingRecipients() throws Exception {
        connect();
        // a user that does not exist
        ChatActivity nobody = openChat("999999").get();
        type(nobody, "anyone?");
        String lost = nobody.items.get(0).getMessageObject().messageId;
        TestEnv.waitFor(() -> status(lost) == MessageObject.MessageState.CONTACT_NOT_FOUND.ordinal()
                && rowState(nobody, 0) == MessageObject.MessageState.CONTACT_NOT_FOUND, 30000);

        // the peer blocks us through its own app: the server acks blocked and does not route it
        api("BlockUser", "{\"iduser\":\"" + peerId + "\",\"Idblockeduser\":\"" + me + "\",\"IsBlock\":\"1\"}");
        ChatActivity chat = openChat(peerId).get();
        type(chat, "let me in");
        String blocked = chat.items.get(0).getMessageObject().messageId;
        TestEnv.waitFor(() -> status(blocked) == MessageObject.MessageState.CONTACT_BLOCKED.ordinal()
                && rowState(chat, 0) == MessageObject.MessageState.CONTACT_BLOCKED, 30000);
        // Nothing reaches the peer within 500 ms, so the blocked message was not routed.
        assertNull(fromApp.nextResult(500));
        assertEquals(R.drawable.msg_state_failed, chat.items.get(0).getMessageObject().getStatusIconResource());
    }

    @Test
    public void typingStatesGoBothWays() throws Exception {
        connect();
        ChatActivity chat = openChat(peerId).get();
        EditText field = chat.findViewById(R.id.Frag_ChatField);
        field.setText("h");
        // A single character starts the composing state; clearing the field sends paused.
        assertTrue(next("composing").toXML().contains("http://jabber.org/protocol/chatstates"));
        field.setText("");
        next("paused");

        TextView subtitle = chat.findViewById(R.id.subtitle);
        // The subtitle is recorded before the peer types, so the end check can accept a return to
        // it.
        String status = subtitle.getText().toString();
        peerSends(element("composing", "http://jabber.org/protocol/chatstates", null));
        String typing = app.getString(R.string.user_typing);
        TestEnv.waitFor(() -> typing.equals(subtitle.getText().toString()), 30000);
        peerSends(element("paused", "http://jabber.org/protocol/chatstates", null));
        TestEnv.waitFor(() -> !typing.equals(subtitle.getText().toString()), 30000);
        // After paused, the subtitle may be the earlier text, empty, or the available status,
        // depending on what presence the screen had.
        assertTrue(status.isEmpty() || status.equals(subtitle.getText().toString())
                || app.getString(R.string.status_available).equals(subtitle.getText().toString()));
    }

    /** Stores a received text as IncomingMessageListener does. */
    static void stored(String contact, String id, String chatType, String text, long time) {
        // Inserts a received text row as IncomingMessageListener would, with NOT_FILE, zero
        // coordinates, the raw stanza and the given time in both time columns.
        ChatDatabase.getInstance().insertChat(contact, "Peer Two", "userDeviceName", id, ChatActivity.Type.received.ordinal(),
                chatType, text, MessageObject.MessageState.RECEIVED.ordinal(), "", "", "", "", "",
                ChatBaseAdapter.FileStatus.NOT_FILE.ordinal(), "0.0", "0.0",
                "<message id=\"" + id + "\" type=\"chat\"><body>" + text + "</body></message>", time + "", time + "");
    }

    static void assertIndexed(ChatActivity chat) {
        // messageIndexMap must map each row's message id to its current position, so receipts can
        // find rows after pages are added or rows are deleted.
        for (int i = 0; i < chat.items.size(); i++)
            assertEquals(Integer.valueOf(i), chat.messageIndexMap.get(chat.items.get(i).getMessageObject().messageId));
    }

    @Test
    public void historyPagesDraftsSelectionAndDelete() throws Exception {
        connect();
        long t = System.currentTimeMillis() - 100000;
        // Stores h0 to h24 one second apart, so h24 is the newest and h0 the oldest.
        for (int i = 0; i < 25; i++) {
            // one document row (no row class) among the newest page
            stored(peerId, "h" + i, i == 10 ? ChatBaseAdapter.RowType.LEFT_CHAT_DOCUMENT.toString()
                    : ChatBaseAdapter.RowType.LEFT_CHAT_TEXT.toString(), "old " + i, t + i * 1000);
        }
        ActivityController<ChatActivity> controller = openChat(peerId);
        ChatActivity chat = controller.get();
        // The counts fit a first page of the 20 newest rows, h5 to h24, with the document row h10
        // not shown: 20 - 1 = 19.
        TestEnv.waitFor(() -> chat.items.size() == 19, 5000);
        assertEquals("old 24", chat.items.get(18).getMessageObject().getMessage());
        assertIndexed(chat);
        // a receipt for the newest row still finds it
        assertEquals(Integer.valueOf(18), chat.messageIndexMap.get("h24"));

        // older page on top
        chat.loadMoreButton.performClick();
        // Loading more adds h0 to h4 on top: 19 + 5 = 24.
        TestEnv.waitFor(() -> chat.items.size() == 24, 5000);
        assertEquals("old 0", chat.items.get(0).getMessageObject().getMessage());
        assertIndexed(chat);

        // select the oldest row and delete it
        se.emilsjolander.stickylistheaders.StickyListHeadersListView list = chat.findViewById(R.id.list);
        android.widget.ListView wrapped = list.getWrappedList();
        // List positions include header views, so the first row's position is offset by the header
        // count.
        wrapped.getOnItemLongClickListener().onItemLongClick(wrapped, null, 0 + list.getHeaderViewsCount(), 0);
        // The action mode is read by reflection from the activity's private field.
        android.support.v7.view.ActionMode mode = (android.support.v7.view.ActionMode) field(chat, "mActionMode");
        assertNotNull(mode);
        // copy puts the text on the clipboard
        android.view.MenuItem copy = mode.getMenu().findItem(1);
        assertEquals(app.getString(R.string.copy), copy.getTitle().toString());
        ((android.support.v7.view.ActionMode.Callback) callback(mode)).onActionItemClicked(mode, copy);
        TestEnv.waitFor(() -> true, 100);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("old 0"));

        // The same row is long-clicked again and the action mode fetched anew before delete is
        // chosen.
        wrapped.getOnItemLongClickListener().onItemLongClick(wrapped, null, 0 + list.getHeaderViewsCount(), 0);
        mode = (android.support.v7.view.ActionMode) field(chat, "mActionMode");
        ((android.support.v7.view.ActionMode.Callback) callback(mode)).onActionItemClicked(mode, mode.getMenu().findItem(0));
        AlertDialog confirm = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete is confirmed through the dialog, then the row is gone from both the list and
        // tbl_chat, and the index map is rebuilt.
        TestEnv.waitFor(() -> chat.items.size() == 23, 5000);
        assertEquals(0, count("SELECT COUNT(*) FROM tbl_chat WHERE message_id='h0'"));
        assertEquals("old 1", chat.items.get(0).getMessageObject().getMessage());
        assertIndexed(chat);

        // a draft is kept for this chat only
        ((EditText) chat.findViewById(R.id.Frag_ChatField)).setText("unfinished");
        chat.onBackPressed();
        // The first activity is taken through pause, stop and destroy before the chat is reopened,
        // so the draft must come from storage.
        controller.pause().stop().destroy();
        assertEquals("unfinished", ((EditText) openChat(peerId).get().findViewById(R.id.Frag_ChatField)).getText().toString());
        // Another contact's chat opens with an empty field, so the draft belongs to one contact
        // only.
        assertEquals("", ((EditText) openChat("999998").get().findViewById(R.id.Frag_ChatField)).getText().toString());
    }

    @Test
    public void anOlderSentLocationGoesOnTop() throws Exception {
        connect();
        long t = System.currentTimeMillis() - 100000;
        // A sent location row, older than every text, whose message holds fields separated by "%%"
        // alongside the same coordinates in the columns.
        ChatDatabase.getInstance().insertChat(peerId, "Peer Two", "userDeviceName", "l0", ChatActivity.Type.sent.ordinal(),
                ChatBaseAdapter.RowType.RIGHT_CHAT_LOCATION.toString(), "10.75%%59.91%%Oslo S%%Jernbanetorget 1",
                MessageObject.MessageState.CONTACT_READ.ordinal(), "", "", "", "", "",
                ChatBaseAdapter.FileStatus.NOT_FILE.ordinal(), "10.75", "59.91", "", t + "", t + "");
        for (int i = 1; i <= 20; i++)
            stored(peerId, "h" + i, ChatBaseAdapter.RowType.LEFT_CHAT_TEXT.toString(), "old " + i, t + i * 1000);
        ChatActivity chat = openChat(peerId).get();
        // The first page holds the 20 texts, and the location row only arrives with the next page.
        TestEnv.waitFor(() -> chat.items.size() == 20, 5000);
        chat.loadMoreButton.performClick();
        TestEnv.waitFor(() -> chat.items.size() == 21, 5000);
        // The older page puts the location row at index 0, built as the location row class.
        assertTrue(chat.items.get(0) instanceof RightChatLocationRow);
        assertIndexed(chat);
    }

    @Test
    public void anEmojiThisBuildLacksShowsTheDefaultOne() throws Exception {
        connect();
        // The stored text embeds an image tag whose src names an emoji; the row must still render
        // its leading text.
        stored(peerId, "e1", ChatBaseAdapter.RowType.LEFT_CHAT_TEXT.toString(), "hi <img src=\"1\"/>", System.currentTimeMillis());
        ChatActivity chat = openChat(peerId).get();
        TestEnv.waitFor(() -> chat.items.size() == 1, 5000);
        TextView text = MediaSteps.row(chat, 0).findViewById(R.id.left_chat_text);
        assertTrue(text.getText().toString().startsWith("hi "));
    }

    @Test
    public void unknownContactIsFetchedAndUnblockedFromChat() throws Exception {
        connect();
        // a user this device has never synced, whom we blocked (as the profile screen does)
        String other = backend.addUser("964", "7803" + (System.nanoTime() % 1000000), "Third", "Party", "1", "1990-01-01");
        // The app user blocks the other user, and the blocklist file then holds the pair as "me
        // other".
        api("BlockUser", "{\"iduser\":\"" + me + "\",\"Idblockeduser\":\"" + other + "\",\"IsBlock\":\"1\"}");
        assertTrue(new String(java.nio.file.Files.readAllBytes(TestEnv.prosody().getBlocklist().toPath())).contains(me + " " + other));
        assertNull(ChatDatabase.getUserById(other));
        // The intent carries an empty name and number for a user not stored locally, so the screen
        // must fetch the contact itself.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("BUNDLE_CONTACT_ID", other).putExtra("BUNDLE_CONTACT_NAME", "")
                .putExtra("xmpp-server", "localhost").putExtra("contact-mo", "")).setup().get();
        // fetched through Search, shown and stored
        TestEnv.waitFor(() -> chat.contactUser != null, 30000);
        assertEquals("Third Party", ((TextView) chat.findViewById(R.id.title)).getText().toString());
        assertNotNull(ChatDatabase.getUserById(other));
        // The fetched contact carries our block, which the send below has to deal with.
        assertEquals(1, (int) chat.contactUser.getIsBlocked());

        // sending to a blocked contact asks to unblock first
        ((EditText) chat.findViewById(R.id.Frag_ChatField)).setText("sorry");
        chat.findViewById(R.id.Frag_sendChat).performClick();
        TestEnv.waitFor(() -> true, 50);
        // Pressing send while the contact is blocked opens a confirm dialog and adds no row.
        assertEquals(0, chat.items.size());
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming unblocks through the backend; the test waits for the contact, the blocklist
        // file and the stored user all to show it.
        TestEnv.waitFor(() -> chat.contactUser.getIsBlocked() == 0, 30000);
        assertFalse(new String(java.nio.file.Files.readAllBytes(TestEnv.prosody().getBlocklist().toPath())).contains(me + " " + other));
        assertEquals(0, (int) ChatDatabase.getUserById(other).getIsBlocked());
        XMPPConnection third = login(other);
        PacketCollector toThird = third.createPacketCollector(new PacketTypeFilter(Message.class));
        // The field still holds "sorry", so a second press sends it now that the contact is
        // unblocked.
        chat.findViewById(R.id.Frag_sendChat).performClick();
        TestEnv.waitFor(() -> chat.items.size() == 1, 2000);
        Message got;
        // Waits up to 10 s per message and skips bodiless chat-state messages until the text
        // arrives or none is left.
        do {
            got = (Message) toThird.nextResult(10000);
        } while (got != null && got.getBody() == null); // chat states stored while it was offline
        third.disconnect();
        assertNotNull(got);
        assertEquals("sorry", got.getBody());
    }
}
