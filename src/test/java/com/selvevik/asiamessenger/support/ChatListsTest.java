/*
 * Tests the Chat tab of the main screen and the forward screen against the backend replacement.
 * The cases are favourites built from phone contacts who are registered users, the recent-chats
 * list with its support row and matched users, long-press menus, permission handling, and
 * forwarding messages or a shared file to a chat. Two content providers declared here answer under
 * the contacts and MediaStore authorities, so the app's queries reach them. Each test signs in a
 * fresh user with a time-based mobile number. It opens the chat page through startMain or
 * twoConversations, then drives the lists with synthetic touches and checks the intents they
 * start.
 */
package com.selvevik.asiamessenger.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.content.DialogInterface;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.selvevik.asiamessenger.chat.MessageObject;
import com.selvevik.asiamessenger.ui.ProfileActivity;
import com.selvevik.asiamessenger.viewholder.DetailRowViewHolder;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import backend.BackendServer;

import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.callwebrtc.CallService;
import com.selvevik.asiamessenger.chat.ChatActivity;
import com.selvevik.asiamessenger.chat.RightChatImageRow;
import com.selvevik.asiamessenger.model.UserModel;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.selvevik.asiamessenger.utils.AppHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Chat tab's favourites and recent chats, and the forward screen, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ChatListsTest {

    /** The phone's address book, as ContactsContract's phone rows (the columns the app asks for). */
    public static class PhoneBook extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates sees the rows a test adds; setUp
         * clears it because static state outlives a test.
         */
        static final List<String[]> rows = new ArrayList<>();   // contact id, display name, number

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Selection and sort are ignored, so every query returns all rows. Only requested
            // columns are filled: the three known ones come from the row, and any other column
            // gets the fixed string com.google.
            MatrixCursor c = new MatrixCursor(projection);
            for (String[] r : rows) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String col = projection[i];
                    row[i] = col.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID) ? r[0]
                            : col.equals(ContactsContract.Contacts.DISPLAY_NAME) ? r[1]
                            : col.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? r[2]
                            : "com.google";
                }
                c.addRow(row);
            }
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    Application app;
    BackendServer backend;
    String me;

    @Before
    public void setUp() {
        backend = TestEnv.backend();
        app = RuntimeEnvironment.getApplication();
        new ChatDatabase();   // this test's database file (the singleton was made for an earlier one)
        me = TestEnv.signIn(app, mobile(), "Me", "User");
        PhoneBook.rows.clear();
        // Registered under the contacts authority, so the app's ContactsContract queries reach
        // PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    static String mobile() {
        // The remainder keeps the suffix to eight digits. For example, nanoTime 95000000 leaves
        // 5000000, plus 10000000 gives 15000000, so the number is 7715000000.
        return "77" + (10000000 + System.nanoTime() % 90000000);
    }

    String user(String mobile, String first, String last) {
        return backend.addUser("964", mobile, first, last, "1", "1990-01-01");
    }

    ActivityController<MainActivity> mainController;

    MainActivity startMain() {
        // Granted before setup so the contact sync can read PhoneBook; the permission test builds
        // MainActivity without it.
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(3);
        // UserSyncTask (started by MainActivity) stores the profile once Initialization answers
        TestEnv.waitFor(() -> AppHelper.getObjectPref("myProfile", app, UserProfile.class) != null, 20000);
        TestEnv.waitFor(() -> true, 300);
        return main;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T chatPage(MainActivity main, Class<T> type) {
        // Looks among the pages nested in ChatContainerFragment's child fragments and returns the
        // first of the requested type. It fails the test if no such page is attached.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ChatContainerFragment)
                for (Fragment page : f.getChildFragmentManager().getFragments())
                    if (type.isInstance(page)) return (T) page;
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    static void layout(View v) {
        // A fixed 480 by 800 layout gives rows real positions; without it findViewByPosition finds
        // no row.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    /** A finger on the list's row: a tap (confirmed after the double-tap wait) or a long press. */
    static void touch(RecyclerView list, int position, boolean longPress) {
        layout(list);
        View row = list.getLayoutManager().findViewByPosition(position);
        // The middle of the row, in the list's own coordinates.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // The looper advances a full second with the finger down, so the long-press timer
            // fires before the release.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        } else {
            // A quick release, then 400 ms of looper time, so a tap held back for a possible
            // double tap gets confirmed.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
    }

    static List<String> names(List<UserModel> users) {
        List<String> names = new ArrayList<>();
        for (UserModel u : users) names.add(u.getName());
        return names;
    }

    @Test
    public void favouritesListRegisteredPhoneContactsRefreshesThemAndOpensAChat() {
        String annMobile = mobile(), bobMobile = mobile();
        String ann = user(annMobile, "Ann", "Reg");
        String bob = user(bobMobile, "Bob", "Reg");
        // The phone book stores Ann's number in national form with a leading 0; Zed's number
        // belongs to no backend user.
        PhoneBook.rows.add(new String[]{"1", "Annie", "0" + annMobile});
        PhoneBook.rows.add(new String[]{"2", "Zed Unregistered", "0" + mobile()});
        MainActivity main = startMain();
        ContactsListFragment contacts = chatPage(main, ContactsListFragment.class);

        // the first sync (UserSyncTask) brings the registered contact only, under the phone's name
        TestEnv.waitFor(() -> contacts.favoriteContacts.size() == 1, 10000);
        // The phone book's name wins over the backend's first and last name.
        assertEquals("Annie", contacts.favoriteContacts.get(0).getName());
        assertEquals(View.GONE, contacts.emptyViewLayout.getVisibility());

        // a new phone contact: the list's own sync (address-book steps, RefreshFavorite) adds it
        PhoneBook.rows.add(new String[]{"3", "Bobby", "+964 " + bobMobile});
        app.sendBroadcast(new Intent(ContactsListFragment.UPDATE_ACTION));
        TestEnv.waitFor(() -> contacts.favoriteContacts.size() == 2, 10000);
        assertEquals(List.of("Annie", "Bobby"), names(contacts.favoriteContacts));
        assertEquals(bob, String.valueOf(contacts.favoriteContacts.get(1).getIdUser()));

        // CallService was started with the list
        boolean callService = false;
        // Drains every recorded service start; other services may be among them, so any match
        // counts.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; )
            callService |= CallService.class.getName().equals(s.getComponent().getClassName());
        assertTrue(callService);

        // a tap on Bobby opens the chat with him
        touch(contacts.recyclerView, 1, false);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob, chat.getStringExtra("BUNDLE_CONTACT_ID"));
        assertEquals("Bobby", chat.getStringExtra("BUNDLE_CONTACT_NAME"));
        // contact-mo carries the full number with its country code, however the phone book wrote
        // it.
        assertEquals("964" + bobMobile, chat.getStringExtra("contact-mo"));
        // The tap leaves Ann's row in first place.
        assertEquals(ann, String.valueOf(contacts.favoriteContacts.get(0).getIdUser()));
    }

    /** The files the share sheet hands over, as MediaStore rows with their path. */
    public static class MediaFiles extends ContentProvider {
        static final File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/holiday.photo.JPG");

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            // Every query returns one row holding only the photo's path. MatrixCursor rejects a
            // row whose length differs from the projection, so callers must ask for exactly one
            // column.
            c.addRow(new Object[]{photo.getPath()});
            return c;
        }

        /**
         * Reports every URI as a JPEG image.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Set by twoConversations and read by the tests that call it.
     */
    String ann, bob, carl;

    /**
     * Ann is in the phone book as "Annie" (a favourite), Bob is not; Carl and I like each other (a
     * match). After the first sync, a conversation with each of Ann and Bob, stored as ChatActivity
     * stores them (Bob's without an image), and the listener's "update_conv_list".
     */
    MainActivity twoConversations() {
        String annMobile = mobile();
        ann = user(annMobile, "Ann", "Reg");
        bob = user(mobile(), "Bob", "Reg");
        carl = user(mobile(), "Carl", "Match");
        // Likes in both directions make Carl a match, which puts him in the support row's strip.
        backend.like(me, carl, true);
        backend.like(carl, me, true);
        PhoneBook.rows.add(new String[]{"1", "Annie", "0" + annMobile});
        PhoneBook.rows.add(new String[]{"2", "Zed Unregistered", "0" + mobile()});
        MainActivity main = startMain();
        long now = System.currentTimeMillis();
        // Ann's conversation is a minute older than Bob's, so Bob's should list first. Bob's
        // conversation has a null image and an empty number.
        ChatDatabase.getInstance().insertConversation(ann, "Ann Reg", "chat", "", "localhost", "hello Ann",
                "" + (now - 60000), "0", "chat_contact", "964" + annMobile, "", "", "0");
        ChatDatabase.getInstance().insertConversation(bob, "Bob Reg", "chat", null, "localhost", "hi Bob",
                "" + now, "2", "chat_contact", "", "", "", "0");
        // Broadcast so the lists reload from the database.
        app.sendBroadcast(new Intent("update_conv_list"));
        TestEnv.waitFor(() -> true, 300);
        return main;
    }

    static String nameAt(RecyclerView list, int position) {
        layout(list);
        // The cast holds only for conversation rows, not for the support row at position 0.
        CallerViewHolder h = (CallerViewHolder) list.findViewHolderForAdapterPosition(position);
        return h.callerName.getText().toString();
    }

    static void chooseMenuItem(int which) {
        android.support.v7.app.AlertDialog menu = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The long-press menu has exactly three entries; the tests pick 0 to view the profile, 1
        // to delete one conversation and 2 to delete all.
        assertEquals(3, menu.getListView().getAdapter().getCount());
        menu.getListView().performItemClick(null, which, which);
    }

    static void confirm() {
        // Idling the main looper lets the button's handler run before the caller reads the result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shares into ForwardActivity, picks the first recent chat and confirms; returns the chat's intent. */
    static Intent shareToTheFirstRecentChat(Intent share) {
        ForwardActivity forward = Robolectric.buildActivity(ForwardActivity.class, share).setup().get();
        TestEnv.waitFor(() -> true, 300);
        for (Fragment f : forward.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentRecentChats) ((FragmentRecentChats) f).getListView().performItemClick(null, 0, 0);
        confirm();
        return shadowOf(forward).getNextStartedActivity();
    }

    @Test
    public void recentChatsShowTheSupportRowMatchesAndConversationsOpenAndDeleteThem() {
        MainActivity main = twoConversations();
        SupportFragment history = chatPage(main, SupportFragment.class);
        RecyclerView list = history.mRecyclerView;
        SupportConversationAdapter adapter = history.conversationAdapter;

        // the support row heads the list with the matched users; then the newest conversation
        TestEnv.waitFor(() -> adapter.getItemCount() == 3, 5000);
        assertEquals(SupportConversationAdapter.TYPE_HEADER, adapter.getItemViewType(0));
        assertEquals("Bob Reg", nameAt(list, 1));
        assertEquals("Annie", nameAt(list, 2));   // the name the phone book gives her

        // a matched user in the strip opens the chat with him
        RecyclerView strip = ((DetailRowViewHolder) list.findViewHolderForAdapterPosition(0)).recyclerView;
        // Carl is the only match, so the strip holds one user.
        assertEquals(1, strip.getAdapter().getItemCount());
        strip.getLayoutManager().findViewByPosition(0).findViewById(R.id.pymk_image).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(carl, chat.getStringExtra("BUNDLE_CONTACT_ID"));

        // a tap on a conversation opens its chat; a tap on the support row opens nothing
        touch(list, 2, false);
        chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ann, chat.getStringExtra("BUNDLE_CONTACT_ID"));
        assertEquals("Annie", chat.getStringExtra("BUNDLE_CONTACT_NAME"));
        touch(list, 0, false);
        // A tap on the support row starts nothing, and a long press on it opens no menu.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        touch(list, 0, true);
        assertEquals(null, ShadowDialog.getLatestDialog());

        // long press: view profile, and delete, each after an update has swapped the list's rows under the menu
        touch(list, 2, true);
        app.sendBroadcast(new Intent("update_conv_list"));
        // Idling delivers the update before a menu entry is picked.
        shadowOf(Looper.getMainLooper()).idle();
        chooseMenuItem(0);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The id is turned into a string to compare with the backend's id.
        assertEquals(ann, "" + ((UserModel) profile.getParcelableExtra(ProfileActivity.EXTRA_USER)).getIdUser());

        // long press: delete Bob's conversation
        touch(list, 1, true);
        app.sendBroadcast(new Intent("update_conv_list"));
        shadowOf(Looper.getMainLooper()).idle();
        chooseMenuItem(1);
        // Deleting Bob leaves the support row and Ann.
        TestEnv.waitFor(() -> adapter.getItemCount() == 2, 5000);
        assertEquals("Annie", nameAt(list, 1));

        // long press: delete all; the support row comes back alone and the list counts as empty
        touch(list, 1, true);
        chooseMenuItem(2);
        TestEnv.waitFor(() -> history.conversationAdapter.getItemCount() == 1, 5000);
        assertEquals(SupportConversationAdapter.TYPE_HEADER, history.conversationAdapter.getItemViewType(0));
        // The empty view shows even though the support row is still listed.
        assertEquals(View.VISIBLE, history.emptyViewLayout.getVisibility());
    }

    @Test
    public void leavingWhileTheContactsSyncIsSentDropsIt() {
        MainActivity main = startMain();
        ContactsListFragment contacts = chatPage(main, ContactsListFragment.class);

        // the list's own sync fails (the server can't read it) after the screen has closed
        AppHelper.putEncryptedPref(app, "not-the-key", "key_enc_dec");
        app.sendBroadcast(new Intent(ContactsListFragment.UPDATE_ACTION));
        // Waits until the refresh request has gone out, then destroys the screen before its reply
        // arrives.
        TestEnv.waitFor(() -> contacts.refreshCall != null, 10000);
        mainController.pause().stop().destroy();
        // Lets two more seconds pass so the failing reply lands on the destroyed screen. There are
        // no assertions: the test passes if nothing throws.
        long replied = System.currentTimeMillis() + 2000;
        TestEnv.waitFor(() -> System.currentTimeMillis() > replied, 10000);
    }

    @Test
    public void forwardToARecentChatOrAContactOpensTheChatWithTheMessagesOrTheSharedFile() throws Exception {
        twoConversations();
        ArrayList<MessageObject> messages = new ArrayList<>();
        // One text message from me, carried in the intent's forward list.
        messages.add(new MessageObject(me, "Me", "forward me", "", "" + System.currentTimeMillis(), "", "m1",
                0, 0, 0, 0, 0, 0f, 0, MessageObject.MessageType.TEXT.ordinal(), ""));
        Intent fromChat = new Intent(app, ForwardActivity.class).putExtra(ForwardActivity.FORWARDS_ITEMS_KEY, messages);
        ForwardActivity forward = Robolectric.buildActivity(ForwardActivity.class, fromChat).setup().get();
        TestEnv.waitFor(() -> true, 300);

        // recent chats: both conversations (Bob's has no image), under their computed names
        FragmentRecentChats recent = null;
        FragmentContacts contacts = null;
        for (Fragment f : forward.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentRecentChats) recent = (FragmentRecentChats) f;
            if (f instanceof FragmentContacts) contacts = (FragmentContacts) f;
        }
        ListView chats = recent.getListView();
        // Both conversations are listed: Bob's, the newer, at position 0 and Ann's at 1.
        assertEquals(2, chats.getAdapter().getCount());
        View annRow = chats.getAdapter().getView(1, null, chats);
        assertEquals("Annie", ((TextView) annRow.findViewById(R.id.ContactUsername)).getText().toString());
        chats.getAdapter().getView(0, null, chats);   // Bob's row, without an image

        // choosing Ann and confirming opens her chat with the messages
        chats.performItemClick(annRow, 1, 1);
        confirm();
        Intent chat = shadowOf(forward).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ann, chat.getStringExtra("BUNDLE_CONTACT_ID"));
        assertEquals("Annie", chat.getStringExtra("BUNDLE_CONTACT_NAME"));
        ArrayList<MessageObject> sent = chat.getExtras().getParcelableArrayList("BUNDLE_FORWARDS_ITEMS");
        assertEquals("forward me", sent.get(0).getMessage());
        // The forward screen finishes once the chat is opened.
        assertTrue(forward.isFinishing());

        // contacts tab: the favourite, tapped and confirmed
        assertEquals(1, contacts.contactsAdapter.getItemCount());
        touch(contacts.recyclerView, 0, false);
        confirm();
        assertEquals(ann, shadowOf(forward).getNextStartedActivity().getStringExtra("BUNDLE_CONTACT_ID"));

        // shared from another app: the file goes to the chosen chat
        MediaFiles.photo.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(MediaFiles.photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // With MediaFiles under the MediaStore authority, the content URI below resolves to the
        // photo's path.
        Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/5"));
        chat = shareToTheFirstRecentChat(share);
        assertEquals(bob, chat.getStringExtra("BUNDLE_CONTACT_ID"));
        ArrayList<ChatActivity.FileProperties> files =
                (ArrayList<ChatActivity.FileProperties>) chat.getSerializableExtra(ForwardActivity.SHARE_ITEM_KEY);
        // The file list carries the photo's path and the type "image".
        assertEquals(MediaFiles.photo.getPath(), files.get(0).getPath());
        assertEquals("image", files.get(0).getType());

        // the chat sends it once and shows it in one row
        ChatActivity bobChat = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        android.widget.ListAdapter rows = ((se.emilsjolander.stickylistheaders.StickyListHeadersListView)
                bobChat.findViewById(R.id.list)).getAdapter();
        // Waits until the chat shows its first row.
        TestEnv.waitFor(() -> rows.getCount() > 0, 10000);
        TestEnv.waitFor(() -> true, 1000);
        assertEquals(1, rows.getCount());
        assertTrue(rows.getItem(0) instanceof RightChatImageRow);

        // a file shared by its path goes the same way
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(MediaFiles.photo));
        files = (ArrayList<ChatActivity.FileProperties>) shareToTheFirstRecentChat(share)
                .getSerializableExtra(ForwardActivity.SHARE_ITEM_KEY);
        assertEquals(MediaFiles.photo.getPath(), files.get(0).getPath());
    }

    @Test
    public void contactsListListensOnceAndDoesNotAskAgainForADeniedContactsPermission() {
        // Built without startMain, so READ_CONTACTS stays ungranted.
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(3);
        ContactsListFragment contacts = chatPage(main, ContactsListFragment.class);

        // leaving the screen and coming back does not add listeners
        controller.pause().resume().pause().resume();
        long listeners = shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(ContactsListFragment.UPDATE_ACTION)).count();
        assertEquals(1, listeners);

        // a refresh without the permission asks for it; a denial (or a cancelled request) is not asked again
        app.sendBroadcast(new Intent(ContactsListFragment.UPDATE_ACTION));
        TestEnv.waitFor(() -> true, 200);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals("android.permission.READ_CONTACTS", asked.requestedPermissions[0]);
        // Answers the request with a denial, then with an empty result like a cancelled request.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        main.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        TestEnv.waitFor(() -> true, 300);
        // assertSame holds only if no new request was made after the denial.
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
        assertEquals(0, contacts.favoriteContacts.size());
        // With no permission no favourites load, and the empty view shows.
        assertEquals(View.VISIBLE, contacts.emptyViewLayout.getVisibility());
    }
}
