/*
 * Drives the chat screen through the gallery picker, the preview and the camera, then checks each
 * image message that reaches the peer, and separately checks the picker's ten-image cap. Both
 * tests share one MediaSteps instance, prepared before each test and torn down after it.
 * Robolectric does not pass results between activities on its own, so the test hands each screen's
 * result intent back to the screen that started it, in order: preview to picker, then picker to
 * chat.
 */
package com.selvevik.asiamessenger.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.view.ActionMode;
import android.widget.GridView;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.chat.gallery.HorizontalScrollViewActivity;
import com.selvevik.asiamessenger.chat.gallery.ImagePickerActivity;
import com.selvevik.asiamessenger.provider.ChatDatabase;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 1: images from the device's gallery (picker, preview) and from the camera, uploaded and sent over XMPP. */
@RunWith(RobolectricTestRunner.class)
public class SendImagesTest {

    /**
     * Shared helper whose setUp and tearDown bracket every test; the first test also reads the
     * peer's file messages from it through nextFile.
     */
    MediaSteps s = new MediaSteps();

    @Before
    public void setUp() throws Exception {
        s.setUp(true);
    }

    @After
    public void tearDown() throws Exception {
        s.tearDown();
    }

    @Test
    public void picksPreviewsAndSendsImagesThenACameraPhoto() throws Exception {
        // Two small PNGs of different colours give two uploads that can be told apart.
        File red = MediaSteps.png("red.png", Color.RED);
        File blue = MediaSteps.png("blue.png", Color.BLUE);
        File big = new File(red.getParentFile(), "big.jpg");
        try (RandomAccessFile r = new RandomAccessFile(big, "rw")) {
            // Sets the size to one byte past 10,000,000 without writing content, so the picker's
            // size check refuses it.
            r.setLength(10000001);
        }
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        MediaSteps.addMedia(images, red, "image/png");
        MediaSteps.addMedia(images, blue, "image/png");
        // Added last, so with newest first big.jpg sits at grid position 0, blue at 1 and red at
        // 2; the taps below rely on this order.
        MediaSteps.addMedia(images, big, "image/jpeg");
        ChatActivity chat = s.openChat().get();

        // the attach menu opens the picker, which lists the store's images newest first
        MediaSteps.menu(chat, R.id.attach_gallery);
        Intent toPicker = shadowOf(chat).getNextStartedActivityForResult().intent;
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, toPicker).setup().get();
        GridView grid = picker.findViewById(R.id.gridView);
        // Polls for up to 5000 ms until the adapter exists and lists all three store entries, so
        // the clicks below hit loaded rows.
        TestEnv.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3, 5000);
        // a first tap on the one over 10 MB is refused and leaves the picker open; the two small images are checked
        grid.performItemClick(null, 0, 0);
        assertEquals(picker.getString(R.string.greater_than), ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 2, 2);
        // Reads the picker's actionMode field by name; its title is the checked count followed
        // directly by the selected string.
        ActionMode mode = (ActionMode) MediaSteps.field(picker, "actionMode");
        assertEquals("2" + picker.getString(R.string.selected), mode.getTitle().toString());
        ((ActionMode.Callback) MediaSteps.callback(mode)).onActionItemClicked(mode, mode.getMenu().findItem(R.id.item_info));
        // Firing the item_info action starts the preview for a result, which may happen later, so
        // this waits for it.
        TestEnv.waitFor(() -> shadowOf(picker).peekNextStartedActivityForResult() != null, 5000);

        // the preview shows them and sends the list back through the picker to the chat
        Intent toPreview = shadowOf(picker).getNextStartedActivityForResult().intent;
        HorizontalScrollViewActivity preview = Robolectric.buildActivity(HorizontalScrollViewActivity.class, toPreview).setup().get();
        MediaSteps.menu(preview, R.id.id_send);
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        // Delivers the preview's OK result to the picker by hand, which makes the picker finish
        // with its own result.
        shadowOf(picker).receiveResult(toPreview, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        assertTrue(picker.isFinishing());
        ArrayList<String> chosen = (ArrayList<String>) shadowOf(picker).getResultIntent().getSerializableExtra("images_selected");
        // Compared as sets because only the membership of the list is fixed, not its order.
        assertEquals(new HashSet<>(java.util.Arrays.asList(red.getPath(), blue.getPath())), new HashSet<>(chosen));
        // The picker's result goes to the chat under the picker request, which starts the uploads.
        shadowOf(chat).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // each image is uploaded and its link and thumbnail go to the peer
        Set<String> links = new HashSet<>();
        // One round per checked image: nextFile yields the next file message the peer receives.
        for (int i = 0; i < 2; i++) {
            Message m = s.nextFile();
            assertEquals("image", MediaSteps.field(m, "file_type"));
            // The thumbnail is carried inline in the message, so a real one is longer than 100
            // characters.
            assertTrue(MediaSteps.field(m, "file_thumb").length() > 100);
            byte[] uploaded = MediaSteps.get(MediaSteps.field(m, "file_link"));
            assertTrue(uploaded.length > 0);
            links.add(MediaSteps.field(m, "file_link"));
            String id = m.getPacketID();
            // Finds the chat row by packet ID through messageIndexMap and waits up to 10000 ms
            // until its file status is FILE_COMPLETED.
            TestEnv.waitFor(() -> chat.messageIndexMap.get(id) != null && chat.items.get(chat.messageIndexMap.get(id))
                    .getMessageObject().getFileStatus() == ChatBaseAdapter.FileStatus.FILE_COMPLETED.ordinal(), 10000);
            assertTrue(chat.items.get(chat.messageIndexMap.get(id)) instanceof RightChatImageRow);
        }
        // Two distinct links show that each image got its own upload.
        assertEquals(2, links.size());

        // the camera: the photo lands at the path given to the capture intent and is sent the same way
        MediaSteps.menu(chat, R.id.attach_photo);
        Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(out.getPath());
        // The capture path's directory may not exist yet, and the copy below fails without it.
        photo.getParentFile().mkdirs();
        // Plays the camera: a green PNG is written at the path the chat put in EXTRA_OUTPUT.
        Files.copy(MediaSteps.png("shot.png", Color.GREEN).toPath(), photo.toPath());
        // The data is null because the chat reads the photo from the output path, not from the
        // result intent.
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
        Message m = s.nextFile();
        assertEquals("image", MediaSteps.field(m, "file_type"));
        assertTrue(MediaSteps.get(MediaSteps.field(m, "file_link")).length > 0);
        // Three rows: the two gallery images and the camera photo.
        assertEquals(3, chat.items.size());
    }

    @Test
    public void thePickerTakesAtMostTenImages() throws Exception {
        // Eleven images, one more than the picker allows.
        for (int i = 0; i < 11; i++) {
            MediaSteps.addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaSteps.png("p" + i + ".png", Color.GRAY), "image/png");
        }
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class).setup().get();
        GridView grid = picker.findViewById(R.id.gridView);
        TestEnv.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 11, 5000);
        // Positions 0 to 9 (p10 down to p1) are checked; the tap at 10 (p0) is refused with the
        // image_limit toast.
        for (int i = 0; i < 11; i++) grid.performItemClick(null, i, i);
        assertEquals(picker.getString(R.string.image_limit), ShadowToast.getTextOfLatestToast());
        ActionMode mode = (ActionMode) MediaSteps.field(picker, "actionMode");
        assertEquals("10" + picker.getString(R.string.selected), mode.getTitle().toString());
        // unchecking one frees a place
        grid.performItemClick(null, 0, 0);
        // Unchecking position 0 removes p10, so checking position 10 now takes p0 and the count is
        // back at 10.
        grid.performItemClick(null, 10, 10);
        assertEquals("10" + picker.getString(R.string.selected), mode.getTitle().toString());
        ((ActionMode.Callback) MediaSteps.callback(mode)).onActionItemClicked(mode, mode.getMenu().findItem(R.id.item_info));
        TestEnv.waitFor(() -> shadowOf(picker).peekNextStartedActivityForResult() != null, 5000);
        // The list goes to the preview under the imagesArray key, unlike the images_selected key
        // of the picker's result.
        ArrayList<String> chosen = (ArrayList<String>) shadowOf(picker).getNextStartedActivityForResult().intent.getSerializableExtra("imagesArray");
        assertEquals(10, chosen.size());
        assertTrue(chosen.stream().anyMatch(p -> p.endsWith("/p0.png")));
        assertFalse(chosen.stream().anyMatch(p -> p.endsWith("/p10.png")));
    }
}
