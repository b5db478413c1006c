/*
 * Checks the rows of MainActivity's More tab (the ViewPager's page 4): user name and image,
 * settings, blocked users, tell a friend, and bad words. Each row must start the expected activity
 * or share chooser. After signing in, Synced.start gives the MainActivity, and the MenuFragment is
 * resumed again before its views are read. Activities that MainActivity starts on its own are
 * drained from the started-activity queue first, so each next() call returns the intent of the
 * click just made. openFromMoreTab packages the same steps for other tests.
 */
package com.selvevik.asiamessenger.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.ui.BlockedUsersActivity;
import com.selvevik.asiamessenger.ui.ProfileActivity;
import com.selvevik.asiamessenger.ui.SettingsActivity;
import com.selvevik.asiamessenger.ui.Synced;
import com.selvevik.asiamessenger.ui.WebviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {

    Application app;

    @Before
    public void setUp() {
        TestEnv.backend();
        app = RuntimeEnvironment.getApplication();
    }

    private Intent next(MainActivity main) {
        // Pops the oldest intent that MainActivity started and has not yet been read, or returns
        // null when none is left.
        return shadowOf(main).getNextStartedActivity();
    }

    /** The intent that a tap on the More tab's row starts, after what the start itself opened. */
    public static Intent openFromMoreTab(MainActivity main, int rowId) {
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.container)).setCurrentItem(4);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MenuFragment) {
                // Intents started before the tap are drained, so the value returned below belongs
                // to rowId's click.
                while (shadowOf(main).getNextStartedActivity() != null) {
                }
                f.getView().findViewById(rowId).performClick();
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("More tab not shown");
    }

    @Test
    public void moreTabOpensProfileSettingsBlockedUsersShareAndBadWords() {
        TestEnv.signIn(app, "7505550001", "Yara", "Mahdi");
        // The signed-in name is shown in the More tab's header.
        MainActivity main = Synced.start(app);
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.container)).setCurrentItem(4);
        MenuFragment menu = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MenuFragment) menu = (MenuFragment) f;
        }
        assertNotNull(menu);
        // onResume refills the header from the profile saved during the first sync. Without it the
        // name view may not show "Yara Mahdi".
        menu.onResume();   // as when the user comes back to the screen after the first sync
        View view = menu.getView();
        while (next(main) != null) {
            // what the start itself opened
        }

        assertEquals("Yara Mahdi", ((TextView) view.findViewById(R.id.user_name)).getText().toString());
        view.findViewById(R.id.user_name).performClick();
        Intent own = next(main);
        assertEquals(ProfileActivity.class.getName(), own.getComponent().getClassName());
        // Tapping the name opens the user's own profile, marked by TYPE_MY_PROFILE. The default of
        // 0 is returned if that extra is missing.
        assertEquals(ProfileActivity.TYPE_MY_PROFILE, own.getIntExtra(ProfileActivity.EXTRA_TYPE_USER, 0));
        view.findViewById(R.id.user_image).performClick();
        assertEquals(ProfileActivity.class.getName(), next(main).getComponent().getClassName());

        view.findViewById(R.id.settings).performClick();
        assertEquals(SettingsActivity.class.getName(), next(main).getComponent().getClassName());
        view.findViewById(R.id.blocked_user).performClick();
        assertEquals(BlockedUsersActivity.class.getName(), next(main).getComponent().getClassName());

        view.findViewById(R.id.tell_friend).performClick();
        Intent chooser = next(main);
        // The share row wraps an ACTION_SEND intent in a chooser, so the text is read from the
        // chooser's EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Chat with me on Asia Messenger", share.getStringExtra(Intent.EXTRA_TEXT));

        view.findViewById(R.id.bad_words).performClick();
        Intent badWords = next(main);
        assertEquals(WebviewActivity.class.getName(), badWords.getComponent().getClassName());
        // The bad-words page is loaded in the web view from the backend's base URL plus
        // "pages/badwords".
        assertEquals(TestEnv.backend().getBaseUrl() + "pages/badwords", badWords.getStringExtra(WebviewActivity.EXTRA_URL));
    }
}
