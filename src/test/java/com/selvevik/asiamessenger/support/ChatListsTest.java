package com.selvevik.asiamessenger.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import com.selvevik.asiamessenger.model.NotificationSettings;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Chat tab's favourites and recent chats, and the forward screen, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ChatListsTest {

    /** The phone's address book, as ContactsContract's phone rows (the columns the app asks for). */
    public static class PhoneBook extends ContentProvider {
        static final List<String[]> rows = new ArrayList<>();   // contact id, display name, number

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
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
        // settings of an earlier sync, which UserSyncTask on this main still expects to find
        AppHelper.putObjectPref(new NotificationSettings(), "settings", app);
        PhoneBook.rows.clear();
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    static String mobile() {
        return "77" + (10000000 + System.nanoTime() % 90000000);
    }

    String user(String mobile, String first, String last) {
        return backend.addUser("964", mobile, first, last, "1", "1990-01-01");
    }

    MainActivity startMain() {
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(3);
        // UserSyncTask (started by MainActivity) stores the profile once Initialization answers
        TestEnv.waitFor(() -> AppHelper.getObjectPref("myProfile", app, UserProfile.class) != null, 20000);
        TestEnv.waitFor(() -> true, 300);
        return main;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T chatPage(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ChatContainerFragment)
                for (Fragment page : f.getChildFragmentManager().getFragments())
                    if (type.isInstance(page)) return (T) page;
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    /** A finger on the list's row: a tap (confirmed after the double-tap wait) or a long press. */
    static void touch(RecyclerView list, int position, boolean longPress) {
        layout(list);
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        } else {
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
        PhoneBook.rows.add(new String[]{"1", "Annie", "0" + annMobile});
        PhoneBook.rows.add(new String[]{"2", "Zed Unregistered", "0" + mobile()});
        MainActivity main = startMain();
        ContactsListFragment contacts = chatPage(main, ContactsListFragment.class);

        // the first sync (UserSyncTask) brings the registered contact only, under the phone's name
        TestEnv.waitFor(() -> contacts.favoriteContacts.size() == 1, 10000);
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
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; )
            callService |= CallService.class.getName().equals(s.getComponent().getClassName());
        assertTrue(callService);

        // a tap on Bobby opens the chat with him
        touch(contacts.recyclerView, 1, false);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob, chat.getStringExtra("BUNDLE_CONTACT_ID"));
        assertEquals("Bobby", chat.getStringExtra("BUNDLE_CONTACT_NAME"));
        assertEquals("964" + bobMobile, chat.getStringExtra("contact-mo"));
        assertEquals(ann, String.valueOf(contacts.favoriteContacts.get(0).getIdUser()));
    }
}
