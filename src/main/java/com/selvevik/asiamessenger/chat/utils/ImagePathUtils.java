/*
 * Prepares a picture for sending. decode reads it downsampled by a power of two, then scales it so
 * its longer side fits a limit, and write stores the result as JPEG. createThumbnail uses a small
 * limit and a temporary file in the app's cache, while compressImage uses a 1280-pixel limit and
 * the app's images folder on external storage. Both recycle the bitmap once it is written and
 * throw IOException when the file cannot be decoded as a picture.
 */
package com.selvevik.asiamessenger.chat.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.chat.MediaFolderNames;
import com.selvevik.asiamessenger.chat.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Makes the thumbnail and the compressed copy of a picture that is about to be sent. */
public class ImagePathUtils {

    private static final int THUMB_SIZE_DP = 96;
    private static final int MAX_IMAGE_SIDE = 1280;

    /** Writes a small JPEG thumbnail of the picture to the cache folder and returns its path. */
    public static String createThumbnail(String path) throws IOException {
        // THUMB_SIZE_DP passes through MediaUtils.toPx to give the pixel limit for decoding.
        Bitmap bitmap = decode(path, MediaUtils.toPx(THUMB_SIZE_DP));
        // createTempFile picks a unique name, so thumbnails do not overwrite each other.
        File out = File.createTempFile("thumb_", ".jpg", ApplicationContext.getContext().getCacheDir());
        write(bitmap, out, 80);
        bitmap.recycle();
        return out.getAbsolutePath();
    }

    /**
     * Writes a copy of the picture, scaled to at most MAX_IMAGE_SIDE pixels on its longer side, to
     * the app's images folder and returns its path.
     */
    public static String compressImage(String path) throws IOException {
        Bitmap bitmap = decode(path, MAX_IMAGE_SIDE);
        File dir = new File(Environment.getExternalStorageDirectory() + "/" + MediaFolderNames.appName
                + "/" + MediaFolderNames.imagesFolder);
        dir.mkdirs();
        // File names come from the current time in milliseconds.
        File out = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        write(bitmap, out, 85);
        bitmap.recycle();
        return out.getAbsolutePath();
    }

    private static Bitmap decode(String path, int maxSide) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        ImageLoader.decode(path, options);
        // The bounds pass decodes no pixels; a size of zero or less means the file could not be
        // read as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("not a picture: " + path);
        }
        int longer = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        // Doubles the sample while the halved result would still reach maxSide, e.g. longer side
        // 4000 and limit 1280: 4000/2 = 2000 passes, 4000/4 = 1000 does not, so the sample is 2.
        while (longer / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = ImageLoader.decode(path, options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + path);
        }
        longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Exact scaling finishes the job, e.g. 2000 becomes 1280 with scale 0.64; Math.max keeps
        // each side at least one pixel for very narrow pictures.
        if (longer > maxSide) {
            float scale = (float) maxSide / longer;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            // createScaledBitmap can return the same object, which must then not be recycled.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    private static void write(Bitmap bitmap, File file, int quality) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } finally {
            // Closed in finally so a compress failure does not leave the file stream open.
            out.close();
        }
    }
}
