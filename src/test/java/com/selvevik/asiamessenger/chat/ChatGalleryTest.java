/*
 * Robolectric test of the media gallery reached from a chat. Rows are written straight into the
 * chat database, the chat opens on them, and tapping a downloaded image starts the pager, which
 * starts the grid, which starts the pager again. Activities are never launched for real: each
 * started intent is taken from a shadow and used to build the next activity by hand. Only files
 * stored as FILE_COMPLETED count, so one pending image among them checks that it opens nothing and
 * is left out of both the pager's total and the grid. Touches and page changes settle on the main
 * looper, which is why the idle and pause calls are there.
 */
package com.selvevik.asiamessenger.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.chatGallery.GalleryImageView;
import com.selvevik.asiamessenger.chatGallery.GalleryPagerActivity;
import com.selvevik.asiamessenger.chatGallery.GridActivity;
import com.selvevik.asiamessenger.provider.ChatDatabase;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 5: the contact's media gallery (pager and grid) opened from a downloaded image in the chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatGalleryTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own helper.
     */
    MediaSteps s = new MediaSteps();

    @Before
    public void setUp() throws Exception {
        // Runs the helper's shared setup with false, where the other chat tests pass true.
        s.setUp(false);
    }

    @After
    public void tearDown() throws Exception {
        s.tearDown();
    }

    /** A received file as the chat stores it after the download. */
    void stored(String id, ChatBaseAdapter.RowType type, File file, ChatBaseAdapter.FileStatus status, long time) {
        // Inserts the row with the peer as sender and received as direction. The arguments follow
        // insertChat's order: the file's name, its length in bytes, its absolute path and its
        // status as an ordinal, with the given time passed twice as a string.
        ChatDatabase.getInstance().insertChat(s.peerId, "Peer Two", "userDeviceName", id, ChatActivity.Type.received.ordinal(),
                type.toString(), "file", MessageObject.MessageState.RECEIVED.ordinal(), file.getName(), "" + file.length(), "",
                file.getAbsolutePath(), "1", status.ordinal(), "0.0", "0.0", "", time + "", time + "");
    }

    /**
     * Sends a down event and then an up event 50 ms later at (5,5) inside the view, then idles the
     * main looper for 500 ms so handlers posted by the touch have run before the caller checks.
     */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void pagesThroughCompletedMediaAndTheGrid() throws Exception {
        // Times start a minute in the past and rise by 1 s per row, so the rows run g1 to g4 and
        // g3 and g4 sit at positions 2 and 3.
        long t = System.currentTimeMillis() - 60000;
        stored("g1", ChatBaseAdapter.RowType.LEFT_CHAT_IMAGE, MediaSteps.png("g1.png", Color.RED), ChatBaseAdapter.FileStatus.FILE_COMPLETED, t);
        stored("g2", ChatBaseAdapter.RowType.LEFT_CHAT_AUDIO, MediaSteps.wav("g2.wav", 500), ChatBaseAdapter.FileStatus.FILE_COMPLETED, t + 1000);
        // g3 stays FILE_PENDING, so it is a chat row but not a gallery item, which gives the
        // gallery 3 files, not 4.
        stored("g3", ChatBaseAdapter.RowType.LEFT_CHAT_IMAGE, MediaSteps.png("g3.png", Color.BLUE), ChatBaseAdapter.FileStatus.FILE_PENDING, t + 2000);
        stored("g4", ChatBaseAdapter.RowType.LEFT_CHAT_IMAGE, MediaSteps.png("g4.png", Color.GREEN), ChatBaseAdapter.FileStatus.FILE_COMPLETED, t + 3000);
        ChatActivity chat = s.openChat().get();
        TestEnv.waitFor(() -> chat.items.size() == 4, 5000);

        // a pending image opens nothing; the last downloaded image opens the gallery on itself
        chat.onItemClick(null, null, 2, 2);
        // Position 2 is the pending g3, so no activity may start.
        assertNull(shadowOf(chat).getNextStartedActivity());
        chat.onItemClick(null, null, 3, 3);
        Intent toGallery = shadowOf(chat).getNextStartedActivity();
        assertEquals(GalleryPagerActivity.class.getName(), toGallery.getComponent().getClassName());
        // The gallery is told which message to open through its id in the ID extra.
        assertEquals("g4", toGallery.getStringExtra("ID"));
        GalleryPagerActivity gallery = Robolectric.buildActivity(GalleryPagerActivity.class, toGallery).setup().get();
        TextView label = gallery.findViewById(R.id.position);
        ViewPager pager = gallery.findViewById(R.id.view_pager);
        // g4 is the third of the three completed files, so the label reads 3/3 and the pager sits
        // on index 2.
        TestEnv.waitFor(() -> "3/3".equals(label.getText().toString()), 5000);
        assertEquals(2, pager.getCurrentItem());

        // previous and next walk the completed files only
        gallery.findViewById(R.id.previous).performClick();
        // The page change is given a short pause to settle before the label is read.
        MediaSteps.pause(50);
        assertEquals("2/3", label.getText().toString());
        // a tap on the audio page opens the player
        tap(page(pager, 1));
        // Page 1 is the audio file g2, and a tap there starts a player intent for the file.
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals("audio/*", play.getType());
        assertTrue(play.getData().getPath().endsWith("g2.wav"));
        gallery.findViewById(R.id.previous).performClick();
        // From 1/3 this second previous tap has nowhere to go, so the label stays 1/3, which shows
        // the walk stops at the first page.
        gallery.findViewById(R.id.previous).performClick();
        MediaSteps.pause(50);
        assertEquals("1/3", label.getText().toString());
        gallery.findViewById(R.id.next).performClick();
        gallery.findViewById(R.id.next).performClick();
        // Three next taps from 1/3 give 2/3, then 3/3, then stay at 3/3 at the last page.
        gallery.findViewById(R.id.next).performClick();
        MediaSteps.pause(50);
        assertEquals("3/3", label.getText().toString());
        // a tap on an image goes full screen and back
        tap(page(pager, 2));
        // The first tap on an image hides the action bar, and the second tap below shows it again.
        assertFalse(gallery.getSupportActionBar().isShowing());
        tap(page(pager, 2));
        assertTrue(gallery.getSupportActionBar().isShowing());

        // the grid shows the same files; a cell opens the pager on that file
        gallery.findViewById(R.id.grid_button).performClick();
        Intent toGrid = shadowOf(gallery).getNextStartedActivity();
        GridActivity grid = Robolectric.buildActivity(GridActivity.class, toGrid).setup().get();
        GridView cells = grid.findViewById(R.id.gridview);
        // The grid holds the same three completed files, and the pending one is missing here too.
        assertEquals(3, cells.getAdapter().getCount());
        // Cell 0 is the oldest completed file, g1, and clicking it starts a new pager on it.
        cells.performItemClick(null, 0, 0);
        Intent again = shadowOf(grid).getNextStartedActivity();
        assertEquals("g1", again.getStringExtra("ID"));
        GalleryPagerActivity first = Robolectric.buildActivity(GalleryPagerActivity.class, again).setup().get();
        TextView firstLabel = first.findViewById(R.id.position);
        // A pager opened on g1 must show 1/3.
        TestEnv.waitFor(() -> "1/3".equals(firstLabel.getText().toString()), 5000);
    }

    /** The page the pager shows for the item. */
    static View page(ViewPager pager, int item) throws Exception {
        // The pager is cast to the app's JazzyViewPager to look up the view for a page index, and
        // the assert fails at once if that page is not a GalleryImageView.
        View v = ((com.selvevik.asiamessenger.chatGallery.JazzyViewPager) pager).findViewFromObject(item);
        assertTrue(v instanceof GalleryImageView);
        return v;
    }
}
