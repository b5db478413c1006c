/*
 * The chat settings that the chat screen reads: the message text size (encrypted pref
 * "FONT_SIZE", a float in sp, "" keeps the layout's size; read by the text rows), the sound of
 * incoming messages (default-preferences boolean "CHAT_TONE", on by default; read by
 * IncomingMessageListener) and whether Enter sends (default-preferences boolean "ENTER_IS_SEND",
 * on by default; read by ChatActivity). Every change is stored at once.
 */
package com.selvevik.asiamessenger.chat;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.utils.AppHelper;

/**
 * Builds its whole screen in code: a toolbar on top and, below it, a radio group for the font size
 * and two switches, each bound to its own preference.
 */
public class SettingsChatActivity extends AppCompatActivity {

    /** Stored FONT_SIZE values, "" for the layout's own size. */
    static final String[] FONT_SIZES = {"", "14", "18", "22"};
    /**
     * These three arrays run in parallel with FONT_SIZES: index i gives the stored value, the
     * label and the button id, e.g. index 2 gives "18", chat_font_large and R.id.chat_font_large,
     * so a new size needs an entry in all four.
     */
    static final int[] FONT_SIZE_LABELS = {R.string.chat_font_default, R.string.chat_font_small,
            R.string.chat_font_large, R.string.chat_font_huge};
    static final int[] FONT_SIZE_IDS = {R.id.chat_font_default, R.id.chat_font_small,
            R.id.chat_font_large, R.id.chat_font_huge};

    RadioGroup fontSizeGroup;
    SwitchCompat toneSwitch;
    SwitchCompat enterSendsSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        toolbar.setTitle(R.string.chat_settings_title);
        root.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // The padding is in raw pixels, not dp.
        content.setPadding(32, 32, 32, 32);

        TextView fontLabel = new TextView(this);
        fontLabel.setText(R.string.chat_font_size);
        content.addView(fontLabel);
        fontSizeGroup = new RadioGroup(this);
        fontSizeGroup.setId(R.id.chat_font_size_group);
        String fontSize = AppHelper.getEncryptedPref(this, "FONT_SIZE");
        for (int i = 0; i < FONT_SIZES.length; i++) {
            RadioButton button = new RadioButton(this);
            button.setId(FONT_SIZE_IDS[i]);
            button.setText(FONT_SIZE_LABELS[i]);
            fontSizeGroup.addView(button);
        }
        content.addView(fontSizeGroup);
        // An unknown stored value, e.g. "16", gives -1 from indexOf, which is raised to 0 and
        // checks the default button.
        fontSizeGroup.check(FONT_SIZE_IDS[Math.max(0, indexOf(fontSize))]);
        // The listener is set after the initial check, so showing the current value writes nothing
        // back.
        fontSizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < FONT_SIZE_IDS.length; i++) {
                    if (FONT_SIZE_IDS[i] == checkedId) {
                        // The value goes first and the key second; the default button stores "".
                        AppHelper.putEncryptedPref(SettingsChatActivity.this, FONT_SIZES[i], "FONT_SIZE");
                    }
                }
            }
        });

        // The two switches use the default SharedPreferences, while the font size is kept as an
        // encrypted pref.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        toneSwitch = new SwitchCompat(this);
        toneSwitch.setId(R.id.chat_tone_switch);
        toneSwitch.setText(R.string.chat_tone);
        toneSwitch.setChecked(prefs.getBoolean("CHAT_TONE", true));
        toneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() writes in the background, so the toggle never blocks the UI thread.
                prefs.edit().putBoolean("CHAT_TONE", isChecked).apply();
            }
        });
        content.addView(toneSwitch);

        enterSendsSwitch = new SwitchCompat(this);
        enterSendsSwitch.setId(R.id.chat_enter_send_switch);
        enterSendsSwitch.setText(R.string.chat_enter_is_send);
        enterSendsSwitch.setChecked(prefs.getBoolean("ENTER_IS_SEND", true));
        enterSendsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("ENTER_IS_SEND", isChecked).apply();
            }
        });
        content.addView(enterSendsSwitch);

        root.addView(content);
        setContentView(root);

        // Once the toolbar is the support action bar, a tap on its navigation icon arrives as
        // android.R.id.home in onOptionsItemSelected().
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.actionback);
    }

    /**
     * Calls equals on the array entries, so a null fontSize simply gives -1; -1 also means any
     * value not in FONT_SIZES.
     */
    static int indexOf(String fontSize) {
        for (int i = 0; i < FONT_SIZES.length; i++) {
            if (FONT_SIZES[i].equals(fontSize)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back arrow in the toolbar closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
