/*
 * Checks that the chat settings screen, reached from the settings screen, stores the font size in
 * an encrypted preference and the tone and enter-sends switches in default shared preferences. It
 * then checks that a received text row takes the stored size and that a freshly built settings
 * screen shows what was stored.
 */
package com.selvevik.asiamessenger.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.ui.SettingsActivity;
import com.selvevik.asiamessenger.ui.Synced;
import com.selvevik.asiamessenger.utils.AppHelper;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsChatActivityTest {

    Application app;

    @Before
    public void setUp() {
        TestEnv.backend();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void chatSettingsAreStoredAsTheChatReadsThem() {
        // Signs a user in and runs Launcher and MainActivity until the first sync stores the
        // profile, so the settings screens open for a registered user.
        Synced.user(app, "7507770001", "Noor", "Jalal");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        settings.findViewById(R.id.chat_settings_layout).performClick();
        // Opens the chat settings screen with the intent the settings screen started, as a tap
        // would.
        SettingsChatActivity chatSettings = Robolectric.buildActivity(SettingsChatActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // Both switches start on when nothing is stored yet.
        assertTrue(chatSettings.toneSwitch.isChecked());
        assertTrue(chatSettings.enterSendsSwitch.isChecked());

        chatSettings.fontSizeGroup.check(R.id.chat_font_large);
        chatSettings.toneSwitch.setChecked(false);
        chatSettings.enterSendsSwitch.setChecked(false);

        // The large font choice is stored as the string 18.
        assertEquals("18", AppHelper.getEncryptedPref(app, "FONT_SIZE"));
        // Reading with true as the default means a false result can only come from a written
        // value.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("CHAT_TONE", true));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ENTER_IS_SEND", true));

        // a received text row takes the size
        MessageObject message = new MessageObject("1001", "Noor", "hello", null, "1%%12:00", null, "m1",
                0, 0, 0, 0, 0, 0, 0, 0, null);
        // The row is inflated with the chat settings screen as context, so it reads the same
        // stored size.
        View row = new LeftTextRowItem(message).getView(LayoutInflater.from(chatSettings), null, 0, null, new HashMap<String, Integer>());
        TextView text = row.findViewById(R.id.left_chat_text);
        // getTextSize is in pixels, so 18 sp is compared after multiplying by scaledDensity; with
        // a scaledDensity of 2 that gives 36 px.
        assertEquals(18f * app.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01f);

        // the screen opens on what is stored
        SettingsChatActivity again = Robolectric.buildActivity(SettingsChatActivity.class).setup().get();
        // Built without an intent, the screen has only the stored preferences to restore its
        // choices from.
        assertEquals(R.id.chat_font_large, again.fontSizeGroup.getCheckedRadioButtonId());
        assertFalse(again.toneSwitch.isChecked());
    }
}
