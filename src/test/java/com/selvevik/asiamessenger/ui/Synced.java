package com.selvevik.asiamessenger.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.selvevik.asiamessenger.Launcher;
import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.utils.AppHelper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;

/** Steps the profile and settings tests share: a registered user taken through the program's start. */
public final class Synced {

    private Synced() {
    }

    /**
     * A user registered behind the purchase step, started as the program starts (Launcher, then
     * MainActivity and its first sync), so the device holds what the sync stores.
     */
    public static String user(Application app, String mobile, String first, String last) {
        String id = TestEnv.signIn(app, mobile, first, last);
        start(app);
        return id;
    }

    /** Launcher, then MainActivity, until the first sync has stored the profile. */
    public static MainActivity start(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS);
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        Intent main = shadowOf(launcher).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        TestEnv.waitFor(() -> AppHelper.getObjectPref("myProfile", app, UserProfile.class) != null, 20000);
        return activity;
    }

    /** A JPEG photo made here: a coloured square with a stripe. */
    public static File photo(String name, int size, Color color) throws Exception {
        BufferedImage image = new BufferedImage(size, size * 3 / 2, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.WHITE);
        g.fillRect(0, size / 2, image.getWidth(), 10);
        g.dispose();
        File f = new File(Files.createTempDirectory("photo").toFile(), name);
        ImageIO.write(image, "jpg", f);
        return f;
    }

    /** Uploads a profile photo for a user as the app's UploadProfileTask does (Init/UploadFile, isprofile). */
    public static void uploadProfilePhoto(String userId, File photo) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestEnv.backend().getBaseUrl() + "Init/UploadFile").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("iduser", userId);
        c.setRequestProperty("isprofile", "1");
        c.setRequestProperty("imageextension", ".jpg");
        try (OutputStream out = c.getOutputStream(); FileInputStream in = new FileInputStream(photo)) {
            in.transferTo(out);
        }
        if (c.getResponseCode() != 200) throw new AssertionError("upload failed: " + c.getResponseCode());
        c.getInputStream().close();
    }
}
