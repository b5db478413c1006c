/*
 * Robolectric tests of AppHelper's preference helpers and its date-time format. Encrypted prefs
 * read as "" for an absent key and again after clearPrefs. Object prefs read as null until stored,
 * then give back the stored fields. The date test builds chat rows from formatDateTime strings and
 * checks that ChatBaseAdapter groups them into one header per day, rendered like "05 March 2024".
 */
package com.selvevik.asiamessenger.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selvevik.asiamessenger.chat.ChatBaseAdapter;
import com.selvevik.asiamessenger.chat.ChatRow;
import com.selvevik.asiamessenger.chat.LeftTextRowItem;
import com.selvevik.asiamessenger.chat.MessageObject;
import com.selvevik.asiamessenger.model.NotificationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void encryptedPrefRoundTripAndAbsentKey() {
        assertEquals("", AppHelper.getEncryptedPref(context, "reg_status"));
        // The argument order is value then key; the key is "reg_status".
        AppHelper.putEncryptedPref(context, "completed", "reg_status");
        assertEquals("completed", AppHelper.getEncryptedPref(context, "reg_status"));
        // clearPrefs also removes encrypted entries, so the key reads as "" again.
        AppHelper.clearPrefs(context);
        assertEquals("", AppHelper.getEncryptedPref(context, "reg_status"));
    }

    @Test
    public void objectPrefRoundTrip() {
        assertNull(AppHelper.getObjectPref("settings", context, NotificationSettings.class));
        NotificationSettings settings = new NotificationSettings();
        settings.setExtra("2");
        // The argument order is object, key, then context, unlike getObjectPref, which takes the
        // key first.
        AppHelper.putObjectPref(settings, "settings", context);
        NotificationSettings back = (NotificationSettings) AppHelper.getObjectPref("settings", context, NotificationSettings.class);
        assertEquals("2", back.getExtra());
    }

    private static long millis(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so the value is an exact minute in the
        // default time zone. Months are zero-based, hence the Calendar constants.
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    private static ChatRow row(long millis) {
        // Only the formatted date and the message id matter here. Deriving the id from millis
        // keeps each row's id distinct.
        return new LeftTextRowItem(new MessageObject("7@localhost", "Sam", "hi", null,
                AppHelper.formatDateTime(millis), null, "id" + millis, 0, 0, 0, 0, 0, 0f, 0, 0, ""));
    }

    @Test
    public void dateFormatIsWhatTheChatRowsAndHeadersParse() {
        long march5 = millis(2024, Calendar.MARCH, 5, 9, 7);
        String formatted = AppHelper.formatDateTime(march5);
        // The time follows the "%%" separator as two-digit hours and minutes: 9:07 gives "09:07".
        assertEquals("09:07", formatted.split("%%")[1]);

        List<ChatRow> rows = new ArrayList<>();
        rows.add(row(march5));
        // 23:59 on the same day must share the 09:07 row's header. The November row must get its
        // own.
        rows.add(row(millis(2024, Calendar.MARCH, 5, 23, 59)));
        rows.add(row(millis(2024, Calendar.NOVEMBER, 12, 0, 0)));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChatBaseAdapter adapter = new ChatBaseAdapter(activity, rows);

        assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));
        // Rows at index 0 and index 2 fall on different days, so their header ids must differ.
        assertEquals(false, adapter.getHeaderId(0) == adapter.getHeaderId(2));
        TextView header = (TextView) ((android.view.ViewGroup) adapter.getHeaderView(0, null, new FrameLayout(activity)))
                .findViewById(com.selvevik.asiamessenger.R.id.text1);
        assertEquals("05 March 2024", header.getText().toString());
        header = (TextView) ((android.view.ViewGroup) adapter.getHeaderView(2, null, new FrameLayout(activity)))
                .findViewById(com.selvevik.asiamessenger.R.id.text1);
        assertEquals("12 November 2024", header.getText().toString());
    }
}
