package com.selvevik.asiamessenger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selvevik.asiamessenger.registration.EnterNumberActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void freshInstallGoesToNumberEntry() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).create().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(EnterNumberActivity.class.getName(), next.getComponent().getClassName());
    }
}
