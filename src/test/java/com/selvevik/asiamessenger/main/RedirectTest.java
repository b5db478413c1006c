/*
 * Checks how pushes become notifications and where the trampoline activities those notifications
 * open lead: to a profile, to a channel, or via Launcher and MainActivity. push runs
 * MyFirebaseMessagingService on a Firebase messaging intent and returns the intent the
 * notification's PendingIntent wraps, which a test then builds as an activity. Whether
 * MainActivity counts as running is faked through the ActivityManager task list in mainIsRunning,
 * which has to be called before the trampoline is built. started follows each hop, asserting the
 * class it reaches.
 */
package com.selvevik.asiamessenger.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.selvevik.asiamessenger.ChannelsRedirect;
import com.selvevik.asiamessenger.Launcher;
import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.Redirect;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.channels.DetailedChannelActivity;
import com.selvevik.asiamessenger.fcm.MyFirebaseMessagingService;
import com.selvevik.asiamessenger.ui.ProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/** Pushes, and the notification trampolines that their notifications start. */
@RunWith(RobolectricTestRunner.class)
public class RedirectTest {

    Application app;
    /**
     * Id of a second user, the one the match and like pushes point at.
     */
    String other;

    @Before
    public void setUp() {
        TestEnv.backend();
        app = RuntimeEnvironment.getApplication();
        TestEnv.signIn(app, "7731" + (System.nanoTime() % 1000000), "Push", "Target");
        other = TestEnv.backend().addUser("964", "7732" + (System.nanoTime() % 1000000), "Liking", "User", "2", "1993-03-03");
    }

    /** What the system reports while MainActivity's task is alive. */
    void mainIsRunning() {
        // One task whose base activity is MainActivity; setTasks replaces the list the shadow
        // ActivityManager reports, so the trampolines see the app as running.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /**
     * A copy of a push intent with channel-id removed; the intent passed in keeps its extras.
     */
    static Intent withoutId(Intent push) {
        Intent i = new Intent(push);
        i.removeExtra("channel-id");
        return i;
    }

    /** A push delivered as Firebase delivers it; the intent that a tap on its notification starts. */
    Intent push(String... data) {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT");
        // data is read as key and value pairs, so it needs an even length; an odd one would index
        // past the end of the array and throw.
        for (int i = 0; i < data.length; i += 2) event.putExtra(data[i], data[i + 1]);
        // create and startCommand with start id 1 deliver the event as the system would, which
        // makes the service post its notification.
        Robolectric.buildService(MyFirebaseMessagingService.class, event).create().startCommand(0, 1);
        // The notification is looked up by the service's lastNotifyTime cast to int, so the cast
        // here has to match the id the service used.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification((int) MyFirebaseMessagingService.lastNotifyTime);
        assertEquals("You have news", shadowOf(shown).getContentText().toString());
        // getSavedIntent returns the intent the PendingIntent wraps, the one a tap on the
        // notification would start.
        return shadowOf(shown.contentIntent).getSavedIntent();
    }

    Intent started(Activity a, Class<?> expected) {
        Intent i = MainActivityTest.nextStarted(a);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void matchPushWhileMainRunsOpensTheProfileOrBringsMainForward() {
        // The controller is kept so a later intent can be delivered to this same MainActivity
        // through newIntent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        mainIsRunning();

        // is_match_like 2 arrives as a string through push; with MainActivity running it is
        // expected to open the liking user's profile directly, and the trampoline finishes.
        Redirect like = Robolectric.buildActivity(Redirect.class,
                push("is_match_like", "2", "user_id_from_push", other, "title", "Liked", "message", "You have news")).setup().get();
        assertEquals(other, started(like, ProfileActivity.class).getStringExtra(ProfileActivity.EXTRA_USER_ID));
        assertTrue(like.isFinishing());

        // Built without push, with is_match_like as an int; value 1 is expected to bring
        // MainActivity forward instead of opening the profile.
        Redirect match = Robolectric.buildActivity(Redirect.class, new Intent(app, Redirect.class)
                .putExtra("is_match_like", 1).putExtra("user_id_from_push", other)).setup().get();
        Intent front = started(match, MainActivity.class);
        // REORDER_TO_FRONT brings the existing MainActivity forward instead of creating another.
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        // the running MainActivity gets it: the chat tab, and the match's profile
        controller.newIntent(front);
        assertEquals(3, ((ViewPager) controller.get().findViewById(R.id.container)).getCurrentItem());
        assertEquals(other, started(controller.get(), ProfileActivity.class).getStringExtra(ProfileActivity.EXTRA_USER_ID));
    }

    @Test
    public void matchPushWithoutMainGoesThroughLauncherToTheProfile() {
        // No task list is set up here, so the trampoline does not see MainActivity running and
        // goes to Launcher.
        Redirect like = Robolectric.buildActivity(Redirect.class, new Intent(app, Redirect.class)
                .putExtra("is_match_like", 2).putExtra("user_id_from_push", other)).setup().get();
        Intent launcher = started(like, Launcher.class);
        Launcher l = Robolectric.buildActivity(Launcher.class, launcher).setup().get();
        Intent main = started(l, MainActivity.class);
        // The flag must survive the hop through Launcher for MainActivity to open the profile.
        assertEquals(2, main.getIntExtra("is_match_like", 0));
        MainActivity m = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(other, started(m, ProfileActivity.class).getStringExtra(ProfileActivity.EXTRA_USER_ID));
    }

    @Test
    public void channelPushOpensTheChannelDirectlyOrThroughLauncher() {
        Intent push = push("channel-id", "42", "channel-name", "Daily", "channel-tag", "CHANNEL_NEW_POST",
                "title", "Daily", "message", "You have news");
        // Channel pushes point at ChannelsRedirect rather than Redirect.
        assertEquals(ChannelsRedirect.class.getName(), push.getComponent().getClassName());

        // not running: through Launcher and MainActivity, which opens the channel
        ChannelsRedirect r = Robolectric.buildActivity(ChannelsRedirect.class, push).setup().get();
        assertTrue(r.isFinishing());
        Launcher l = Robolectric.buildActivity(Launcher.class, started(r, Launcher.class)).setup().get();
        MainActivity m = Robolectric.buildActivity(MainActivity.class, started(l, MainActivity.class)).setup().get();
        Intent channel = started(m, DetailedChannelActivity.class);
        assertEquals("42", channel.getStringExtra("channel_id"));
        assertEquals(2, channel.getIntExtra("channel_type", 0));

        // running: straight to the channel; an approval opens it as the owner's
        mainIsRunning();
        r = Robolectric.buildActivity(ChannelsRedirect.class, push).setup().get();
        // The push's channel-name reaches the channel screen as channel_title.
        assertEquals("Daily", started(r, DetailedChannelActivity.class).getStringExtra("channel_title"));
        // new Intent(push) makes a copy, so the original push keeps CHANNEL_NEW_POST for later
        // cases.
        r = Robolectric.buildActivity(ChannelsRedirect.class, new Intent(push).putExtra("channel-tag", "CHANNELAPPROVED")).setup().get();
        assertEquals(3, started(r, DetailedChannelActivity.class).getIntExtra("channel_type", 0));

        // a rejection, or a push without its channel id, opens nothing
        r = Robolectric.buildActivity(ChannelsRedirect.class, new Intent(push).putExtra("channel-tag", "CHANNELREJECTED")).setup().get();
        assertNull(MainActivityTest.nextStarted(r));
        r = Robolectric.buildActivity(ChannelsRedirect.class, withoutId(push)).setup().get();
        assertNull(MainActivityTest.nextStarted(r));
        assertTrue(r.isFinishing());
    }
}
