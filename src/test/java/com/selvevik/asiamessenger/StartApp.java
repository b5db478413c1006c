package com.selvevik.asiamessenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (README): the servers it talks to on this machine, then Launcher under
 * Robolectric, following what Launcher starts and printing the screen it reached. Not one of the
 * tests (the name keeps it out of `mvn test`); run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        TestEnv.backend();
        System.out.println("backend " + System.getProperty("asiamessenger.api.url")
                + ", signalling " + System.getProperty("asiamessenger.signal.url")
                + ", prosody on port " + TestEnv.prosody().getPort());
        Activity launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(loadActivity(next), next).setup().get();
        System.out.println("Launcher reached " + screen.getClass().getSimpleName() + ": \"" + screen.getTitle() + "\"");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> loadActivity(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
