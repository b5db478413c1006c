/*
 * Robolectric tests that drive a chat screen through sending and receiving media files, with a
 * shared MediaSteps helper doing setup, teardown and the peer's side. Each test opens a chat and
 * then either triggers an attachment or has the peer send a file message. It checks the result in
 * up to three places: the outgoing XMPP message fields, the rows in chat.items, and the
 * file_status column read back by fileStatus. Uploads and downloads finish off the test thread, so
 * checks on status or rows poll with TestEnv.waitFor and a timeout. The slow-server case starts
 * its own HTTP server and stops it in finally, so a failed assertion still releases the port.
 */
package com.selvevik.asiamessenger.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 2: video and audio files sent like images; any received file shown, downloaded with progress, or cancelled. */
@RunWith(RobolectricTestRunner.class)
public class ChatFilesTest {

    /**
     * JUnit builds a fresh test instance for each test method, so this helper's state never
     * carries over between tests.
     */
    MediaSteps s = new MediaSteps();

    @Before
    public void setUp() throws Exception {
        // Runs the helper's shared setup before each test; the gallery test passes false here
        // instead of true.
        s.setUp(true);
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after each test even when the test fails, so the helper's resources are
        // released either way.
        s.tearDown();
    }

    /**
     * Returns -1 when no row has this message_id, which no FileStatus ordinal can equal, so a poll
     * can tell "not inserted yet" apart from any real status.
     */
    static int fileStatus(String id) {
        try (Cursor c = ChatDatabase.database.rawQuery("SELECT file_status FROM tbl_chat WHERE message_id=?", new String[]{id})) {
            // Only the first matching row is read, and the try-with-resources block closes the
            // cursor on every path.
            return c.moveToNext() ? c.getInt(0) : -1;
        }
    }

    @Test
    public void sendsAVideoAndAnAudioFile() throws Exception {
        // a 2 s clip the media framework knows (duration, size, one frame) and a WAV tone
        File video = new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4");
        video.getParentFile().mkdirs();
        // The file is 4096 zero bytes that are never decoded as video; they only have to come back
        // unchanged through the upload checked below.
        Files.write(video.toPath(), new byte[4096]);
        // Metadata, frames and media info below are all keyed by this path-based DataSource, so
        // they apply only to this exact file path.
        DataSource source = DataSource.toDataSource(video.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        // The duration is in milliseconds, and the message later carries file_duration "2", so
        // 2000 ms is sent as whole seconds.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.YELLOW);
        // The frame is registered at 1,000,000 microseconds, which is 1 s into the 2 s clip.
        ShadowMediaMetadataRetriever.addFrame(source, 1000000L, frame);
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(2000, 0));
        // A 1500 ms WAV built by the helper, with its own media info registered so the player can
        // report that length.
        File tone = MediaSteps.wav("tone.wav", 1500);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1500, 0));
        // Both files go into the media store so the picker results below can be handed over as
        // content Uris.
        Uri videoUri = MediaSteps.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "video/mp4");
        Uri audioUri = MediaSteps.addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, tone, "audio/wav");
        ChatActivity chat = s.openChat().get();

        MediaSteps.menu(chat, R.id.attach_video);
        // The attach action starts an activity for result; no real picker runs, so the test takes
        // that intent and answers it itself.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(videoUri));
        // nextFile yields the next file message the app sent to the peer, and the fields below are
        // read from it by name.
        Message m = s.nextFile();
        assertEquals("video", MediaSteps.field(m, "file_type"));
        assertEquals("clip.mp4", MediaSteps.field(m, "file_name"));
        assertEquals("2", MediaSteps.field(m, "file_duration"));
        // Only a length above 100 is required, so the exact thumbnail bytes are not pinned.
        assertTrue(MediaSteps.field(m, "file_thumb").length() > 100);
        // Fetching file_link must return the very bytes written above, which checks the upload
        // byte for byte.
        assertArrayEquals(Files.readAllBytes(video.toPath()), MediaSteps.get(MediaSteps.field(m, "file_link")));
        // The sent video becomes the first row, shown as an outgoing video row.
        assertTrue(chat.items.get(0) instanceof RightChatVideoRow);

        MediaSteps.menu(chat, R.id.attach_audio);
        pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Unlike the video pick, the audio pick is not wrapped in a chooser, and its intent
        // carries the audio collection Uri as data.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(audioUri));
        m = s.nextFile();
        assertEquals("audio", MediaSteps.field(m, "file_type"));
        // Audio carries no thumbnail and sends the literal "0" in file_thumb.
        assertEquals("0", MediaSteps.field(m, "file_thumb"));
        assertArrayEquals(Files.readAllBytes(tone.toPath()), MediaSteps.get(MediaSteps.field(m, "file_link")));
        String id = m.getPacketID();
        // The status is written asynchronously and is stored as an ordinal, so the poll compares
        // it with FILE_COMPLETED's ordinal.
        TestEnv.waitFor(() -> fileStatus(id) == ChatBaseAdapter.FileStatus.FILE_COMPLETED.ordinal(), 5000);
        assertTrue(chat.items.get(1) instanceof RightChatAudioRow);
    }

    @Test
    public void receivedFilesDownloadWithProgressOrAreCancelled() throws Exception {
        ChatActivity chat = s.openChat().get();
        byte[] wav = Files.readAllBytes(MediaSteps.wav("in.wav", 3000).toPath());
        byte[] png = Files.readAllBytes(MediaSteps.png("in.png", Color.CYAN).toPath());
        // The arguments run id, type, name, size, link, thumb and duration: the audio has "0" as
        // thumb and "3" as duration, while the image below sends the whole PNG in Base64 as thumb
        // and "0" as duration.
        s.peerSendsFile("f1", "audio", "in.wav", wav.length, s.peerUploads(wav, ".wav"), "0", "3");
        s.peerSendsFile("f2", "image", "in.png", png.length, s.peerUploads(png, ".png"),
                Base64.encodeToString(png, Base64.NO_WRAP), "0");
        // Both messages arrive on another thread, and the rows keep arrival order with the audio
        // first.
        TestEnv.waitFor(() -> chat.items.size() == 2, 10000);
        assertTrue(chat.items.get(0) instanceof LeftAudioRowItem);
        assertTrue(chat.items.get(1) instanceof LeftImageRowItem);
        // A received file stays FILE_PENDING until its Download button is tapped.
        assertEquals(ChatBaseAdapter.FileStatus.FILE_PENDING.ordinal(), fileStatus("f1"));

        // tapping Download fetches each into its media folder, with progress on the way
        MediaSteps.row(chat, 0).findViewById(R.id.left_chat_audio_button_1).performClick();
        MediaSteps.row(chat, 1).findViewById(R.id.left_chat_image_button).performClick();
        TestEnv.waitFor(() -> fileStatus("f1") == ChatBaseAdapter.FileStatus.FILE_COMPLETED.ordinal()
                && fileStatus("f2") == ChatBaseAdapter.FileStatus.FILE_COMPLETED.ordinal(), 10000);
        // The database reaching FILE_COMPLETED does not mean the in-memory row has caught up, so
        // the row's own status is polled before its path is read.
        TestEnv.waitFor(() -> chat.items.get(0).getMessageObject().getFileStatus() == ChatBaseAdapter.FileStatus.FILE_COMPLETED.ordinal(), 5000);
        File audio = new File(chat.items.get(0).getMessageObject().getPath());
        // Each file must land in its type's media folder, checked by the parent directory name
        // only.
        assertEquals(MediaFolderNames.audioFolder, audio.getParentFile().getName());
        assertArrayEquals(wav, Files.readAllBytes(audio.toPath()));
        File image = new File(chat.items.get(1).getMessageObject().getPath());
        assertEquals(MediaFolderNames.imagesFolder, image.getParentFile().getName());
        assertArrayEquals(png, Files.readAllBytes(image.toPath()));
        // Progress is broadcast under an action that ends with the peer's id, and at least one
        // such broadcast must have gone out.
        assertTrue(shadowOf(s.app).getBroadcastIntents().stream().anyMatch(i ->
                ("ACTION_FILE_UPDATE_PROGRESSBAR_" + s.peerId).equals(i.getAction())));
        // a downloaded audio file opens in the player
        MediaSteps.row(chat, 0).findViewById(R.id.left_chat_audio_button_1).performClick();
        // On a completed audio row the same button plays instead of downloading, and the view
        // intent is started from the application, so it is read from the app's shadow.
        Intent play = shadowOf(s.app).getNextStartedActivity();
        assertEquals("audio/*", play.getType());
        assertEquals(audio.getPath(), play.getData().getPath());

        // a slow video: the download starts, a tap on its progress cancels it and Download shows again
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The handler ignores the request path, and any exception while writing just ends the
        // response quietly.
        slow.createContext("/", ex -> {
            // The server announces 1,000,000 bytes and then sends 1000 chunks of 1000 bytes with
            // 20 ms between them, about 20 s in all, leaving time to cancel mid-transfer.
            ex.sendResponseHeaders(200, 1000000);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 1000; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception ignored) {
            }
        });
        slow.start();
        try {
            // The advertised size matches the server's 1,000,000 bytes, and "60" is passed as the
            // duration.
            s.peerSendsFile("f3", "video", "big.mp4", 1000000, "http://localhost:" + slow.getAddress().getPort() + "/big.mp4",
                    Base64.encodeToString(png, Base64.NO_WRAP), "60");
            TestEnv.waitFor(() -> chat.items.size() == 3, 10000);
            assertTrue(chat.items.get(2) instanceof VideoRowItem);
            View row = MediaSteps.row(chat, 2);
            row.findViewById(R.id.left_chat_Video_button).performClick();
            // The wait needs both a task registered under f3 and progress above zero, so the
            // cancel tap lands on a download that is already running.
            TestEnv.waitFor(() -> MediaUtils.activeTasks.get("f3") != null
                    && chat.items.get(2).getMessageObject().progress > 0, 10000);
            // A tap on the progress view is what cancels the download.
            row.findViewById(R.id.left_chat_Video_progress).performClick();
            // After the cancel, the file must be back at FILE_PENDING both in the database and in
            // the row's own object.
            TestEnv.waitFor(() -> fileStatus("f3") == ChatBaseAdapter.FileStatus.FILE_PENDING.ordinal()
                    && chat.items.get(2).getMessageObject().getFileStatus() == ChatBaseAdapter.FileStatus.FILE_PENDING.ordinal(), 10000);
            // The cancelled task must also be removed from activeTasks.
            assertTrue(MediaUtils.activeTasks.get("f3") == null);
            // The row view is fetched again so the check sees the row as it is currently bound.
            assertEquals(View.VISIBLE, MediaSteps.row(chat, 2).findViewById(R.id.left_chat_Video_button).getVisibility());
        } finally {
            // stop(0) closes the server without a grace period and runs even when an assertion
            // above has failed.
            slow.stop(0);
        }
    }

    @Test
    public void aReceivedFileWithoutADurationStillShows() throws Exception {
        ChatActivity chat = s.openChat().get();
        byte[] png = Files.readAllBytes(MediaSteps.png("nd.png", Color.CYAN).toPath());
        // The duration is an empty string rather than "0", and it must not stop the row from
        // appearing.
        s.peerSendsFile("f5", "image", "nd.png", png.length, s.peerUploads(png, ".png"),
                Base64.encodeToString(png, Base64.NO_WRAP), "");
        TestEnv.waitFor(() -> chat.items.size() == 1, 10000);
        assertTrue(chat.items.get(0) instanceof LeftImageRowItem);
    }
}
