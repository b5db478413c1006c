/*
 * Robolectric tests of voice notes, driven through the chat screen's mic button and recorder row.
 * One test holds the button with synthetic touch events to record and send a note, checks that
 * sliding away and too-short presses are dropped, then plays, pauses, seeks and finishes the note.
 * The other test receives a peer's note, downloads it on the first tap and plays it. Each test
 * shares the `s` fixture, set up before it and torn down after, and the static
 * AudioMessageManager.instance, which holds the recording file and the player. The media info
 * provider gives every source 3000 ms, so seek percentages turn into exact positions.
 */
package com.selvevik.asiamessenger.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job 3: a voice note recorded by holding the mic button, sent, then played, paused and sought. */
@RunWith(RobolectricTestRunner.class)
public class VoiceNoteTest {

    /**
     * Fixture shared by both tests; its setUp and tearDown bracket each one, and its helpers open
     * the chat and read what the app sends.
     */
    MediaSteps s = new MediaSteps();

    @Before
    public void setUp() throws Exception {
        s.setUp(true);
        // every recording plays for 3 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void tearDown() throws Exception {
        // The manager is a static singleton that outlives each test, so its playback is stopped
        // before the fixture is torn down.
        AudioMessageManager.instance.stop();
        s.tearDown();
    }

    /**
     * Sends one MotionEvent stamped with the current uptime, at the given x and a fixed y of 10,
     * then calls MediaSteps.pause(50) before the next step.
     */
    static void touch(View v, int action, float x) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0));
        MediaSteps.pause(50);
    }

    /** What the microphone would have written while the recorder runs. */
    static File speak() throws Exception {
        // Reads the manager's private recordFile field by reflection, so it gets the path of the
        // recording that the last press started; every call site runs right after ACTION_DOWN.
        File f = (File) MediaSteps.field(AudioMessageManager.instance, "recordFile");
        f.getParentFile().mkdirs();
        // REPLACE_EXISTING lets the three calls in the first test overwrite the same path with a
        // 1500 ms WAV.
        Files.copy(MediaSteps.wav("voice.wav", 1500).toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

    @Test
    public void recordsSendsAndPlaysAVoiceNote() throws Exception {
        ChatActivity chat = s.openChat().get();
        View mic = chat.findViewById(R.id.chat_audio_send_button);
        TextView time = chat.findViewById(R.id.recording_time_text);

        // held for 1.5 s: the panel shows the shimmering slide text and the time, then it is sent
        touch(mic, MotionEvent.ACTION_DOWN, 10);
        File voice = speak();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.record_panel).getVisibility());
        // (Robolectric does not keep the shimmer's repeating animator running, so only its start is seen)
        assertTrue(MediaSteps.field(chat, "shimmer") != null);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.recording_slide_text).getVisibility());
        // The clock reaching 00:01, plus the 600 ms pause below, keeps the press long enough for
        // the note to be kept and sent with a file_duration of "1".
        TestEnv.waitFor(() -> "00:01".equals(time.getText().toString()), 5000);
        MediaSteps.pause(600);
        touch(mic, MotionEvent.ACTION_UP, 10);
        TestEnv.waitFor(() -> chat.items.size() == 1, 5000);
        assertTrue(chat.items.get(0) instanceof RightChatRecordingRow);
        MessageObject note = chat.items.get(0).getMessageObject();
        // The sent stanza's fields are checked against the row: the file name is the row's message
        // id plus ".mp3", and the upload link serves as many bytes as the copied WAV holds.
        Message m = s.nextFile();
        assertEquals("recorder", MediaSteps.field(m, "file_type"));
        assertEquals(note.messageId + ".mp3", MediaSteps.field(m, "file_name"));
        assertEquals("1", MediaSteps.field(m, "file_duration"));
        assertEquals(voice.length(), MediaSteps.get(MediaSteps.field(m, "file_link")).length);
        // Once sent, your own note settles in FILE_PAUSED, which is the state the play button
        // toggles from.
        TestEnv.waitFor(() -> note.getFileStatus() == ChatBaseAdapter.FileStatus.FILE_PAUSED.ordinal(), 5000);

        // slid left over 100 dp: dropped; too short: dropped
        touch(mic, MotionEvent.ACTION_DOWN, 10);
        speak();
        MediaSteps.pause(1400);
        touch(mic, MotionEvent.ACTION_MOVE, -MediaUtils.toPx(150));
        touch(mic, MotionEvent.ACTION_UP, -MediaUtils.toPx(150));
        // Down and up carry an event time of 0 and follow each other at once, so this press is too
        // short and its file must be deleted.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        File shortOne = speak();
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        MediaSteps.pause(300);
        assertFalse(shortOne.exists());
        assertEquals(1, chat.items.size());
        // Drains the peer's messages, waiting up to 300 ms for each, until none is left; none may
        // carry the file extension, so neither dropped recording was sent.
        for (Object extra; (extra = s.fromApp.nextResult(300)) != null; )
            assertFalse(((Message) extra).toXML().contains("urn:xmpp:messageextension/file"));

        // play: the position moves and the row's seek bar follows
        MediaSteps.row(chat, 0).findViewById(R.id.right_chat_recorder_button).performClick();
        assertEquals(ChatBaseAdapter.FileStatus.FILE_PLAYING.ordinal(), note.getFileStatus());
        assertTrue(AudioMessageManager.instance.isCurrentMessage(note));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // With a 3000 ms duration, 1200 ms of idling is 40 % of the note, so a progress above 30
        // leaves slack for timing.
        TestEnv.waitFor(() -> note.playPosition == 1 && note.seekProgress > 30, 5000);
        // pause keeps the place
        MediaSteps.row(chat, 0).findViewById(R.id.right_chat_recorder_button).performClick();
        assertEquals(ChatBaseAdapter.FileStatus.FILE_PAUSED.ordinal(), note.getFileStatus());
        assertTrue(AudioMessageManager.instance.isPaused());
        // The private player is read by reflection so that positions can be compared directly.
        MediaPlayer player = (MediaPlayer) MediaSteps.field(AudioMessageManager.instance, "mediaPlayer");
        int pausedAt = player.getCurrentPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(pausedAt, player.getCurrentPosition());
        // dragging the seek bar to 80 % moves the player there
        SeekBar bar = MediaSteps.row(chat, 0).findViewById(R.id.right_chat_recorder_seekBar);
        ((SeekBar.OnSeekBarChangeListener) MediaSteps.field(bar, "mOnSeekBarChangeListener")).onProgressChanged(bar, 80, true);
        TestEnv.waitFor(() -> player.getCurrentPosition() == 2400, 3000);
        // play on to the end: the row is reset to paused at the start
        MediaSteps.row(chat, 0).findViewById(R.id.right_chat_recorder_button).performClick();
        assertFalse(AudioMessageManager.instance.isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        TestEnv.waitFor(() -> !AudioMessageManager.instance.isCurrentMessage(note)
                && note.getFileStatus() == ChatBaseAdapter.FileStatus.FILE_PAUSED.ordinal(), 5000);
    }

    @Test
    public void aReceivedVoiceNoteDownloadsAndPlays() throws Exception {
        ChatActivity chat = s.openChat().get();
        byte[] wav = Files.readAllBytes(MediaSteps.wav("note.wav", 3000).toPath());
        // The peer uploads the WAV bytes under an .mp3 name and sends the file stanza with id r1
        // and type recorder.
        s.peerSendsFile("r1", "recorder", "r1.mp3", wav.length, s.peerUploads(wav, ".mp3"), "0", "3");
        TestEnv.waitFor(() -> chat.items.size() == 1, 10000);
        assertTrue(chat.items.get(0) instanceof RecordingRowItem);
        MessageObject note = chat.items.get(0).getMessageObject();
        assertEquals(ChatBaseAdapter.FileStatus.FILE_PENDING.ordinal(), note.getFileStatus());
        // the first tap downloads it into the recorder folder, ready to play
        MediaSteps.row(chat, 0).findViewById(R.id.left_chat_recorder_button).performClick();
        // The first tap on a pending note downloads it instead of playing it; the row reaches
        // FILE_PAUSED once the file is saved.
        TestEnv.waitFor(() -> note.getFileStatus() == ChatBaseAdapter.FileStatus.FILE_PAUSED.ordinal(), 10000);
        File saved = new File(note.getPath());
        assertEquals(MediaFolderNames.recorderFolder, saved.getParentFile().getName());
        assertTrue(java.util.Arrays.equals(wav, Files.readAllBytes(saved.toPath())));
        // then it plays and pauses
        MediaSteps.row(chat, 0).findViewById(R.id.left_chat_recorder_button).performClick();
        assertEquals(ChatBaseAdapter.FileStatus.FILE_PLAYING.ordinal(), note.getFileStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // Idling 1600 ms into the 3000 ms note puts the play position at its first second.
        TestEnv.waitFor(() -> note.playPosition == 1, 5000);
        MediaSteps.row(chat, 0).findViewById(R.id.left_chat_recorder_button).performClick();
        assertEquals(ChatBaseAdapter.FileStatus.FILE_PAUSED.ordinal(), note.getFileStatus());
        assertTrue(AudioMessageManager.instance.isPaused());
    }
}
