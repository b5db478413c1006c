package com.selvevik.asiamessenger.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.emojikeyboard.EmojiUtil;
import com.selvevik.asiamessenger.provider.ChatDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: the emoji keyboard inserts emoticons into the chat field and keeps the recent ones. */
@RunWith(RobolectricTestRunner.class)
public class EmojiKeyboardTest {

    MediaSteps s = new MediaSteps();

    @Before
    public void setUp() throws Exception {
        s.setUp(false);
    }

    @After
    public void tearDown() throws Exception {
        s.tearDown();
    }

    static String code(GridView page, int i) {
        return (String) page.getAdapter().getItem(i);
    }

    static int recentRows() {
        try (Cursor c = ChatDatabase.database.rawQuery("SELECT COUNT(*) FROM tbl_recent_emoji", null)) {
            c.moveToNext();
            return c.getInt(0);
        }
    }

    @Test
    public void emoticonsGoIntoTheFieldAndTheRecentPage() throws Exception {
        ChatActivity chat = s.openChat().get();
        chat.findViewById(R.id.Frag_insertEmo).performClick();
        PopupWindow popup = (PopupWindow) MediaSteps.field(chat, "emoticonsPopup");
        assertTrue(popup.isShowing());
        ViewPager pager = (ViewPager) MediaSteps.field(chat, "emoticonsPager");
        assertTrue(pager.getAdapter().getCount() > 1);
        assertEquals(0, ((GridView) pager.getAdapter().instantiateItem(pager, 0)).getAdapter().getCount());

        GridView smileys = (GridView) pager.getAdapter().instantiateItem(pager, 1);
        String first = code(smileys, 0), second = code(smileys, 1);
        smileys.performItemClick(null, 0, 0);
        MediaSteps.pause(20);
        smileys.performItemClick(null, 1, 1);
        MediaSteps.pause(20);
        EditText field = chat.findViewById(R.id.Frag_ChatField);
        assertEquals(first + second, field.getText().toString());
        Editable text = field.getText();
        assertEquals(2, text.getSpans(0, text.length(), ImageSpan.class).length);
        assertEquals(2, field.getSelectionStart());

        // the recent page lists them newest first; using one again moves it up without a new row
        GridView recent = (GridView) pager.getAdapter().instantiateItem(pager, 0);
        assertEquals(second, code(recent, 0));
        assertEquals(first, code(recent, 1));
        recent.performItemClick(null, 1, 1);
        MediaSteps.pause(20);
        assertEquals(first + second + first, field.getText().toString());
        assertEquals(2, recentRows());
        assertEquals(first, code((GridView) pager.getAdapter().instantiateItem(pager, 0), 0));
        assertEquals((int) EmojiUtil.emojiToDrawable.get(first), (int) EmojiUtil.emojiToDrawable.get(code((GridView) pager.getAdapter().instantiateItem(pager, 0), 0)));

        // the keyboard's delete key removes the last emoticon; the button closes the keyboard
        ((View) MediaSteps.field(chat, "emoticonsView")).findViewById(R.id.back).performClick();
        assertEquals(first + second, field.getText().toString());
        chat.findViewById(R.id.Frag_insertEmo).performClick();
        assertFalse(popup.isShowing());
    }
}
