package com.selvevik.asiamessenger.chat.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.ImageView;

import com.selvevik.asiamessenger.ApplicationContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads chat pictures. Thumbnails and avatars are cached in the app's private files under a bare
 * name (the message id or the contact id), so Context.deleteFile(name) removes them.
 */
public class ImageLoader {

    public ImageLoader() {
    }

    /** The cached bitmap saved under name, or null when there is none. */
    public static Bitmap loadBitmapFromFile(Context context, String name) {
        if (name == null) {
            return null;
        }
        File file = context.getFileStreamPath(name);
        if (!file.exists()) {
            return null;
        }
        return decode(file.getAbsolutePath(), null);
    }

    /** Decodes the file through a stream; null when it cannot be read. */
    static Bitmap decode(String path, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    public static void saveBitmap(Context context, Bitmap bitmap, String name) {
        if (bitmap == null) {
            return;
        }
        try {
            FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void copyFileToInternal(Context context, File file, String name) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Saves a base64 picture (a thumbnail sent in a file message) under name. */
    public static void saveBase64ToFile(String base64, String name) {
        if (base64 == null || base64.equals("0")) {
            return;
        }
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            FileOutputStream out = ApplicationContext.getContext().openFileOutput(name, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the placeholder, then the picture at path scaled down to at most maxWidth pixels wide,
     * decoded off the main thread. A missing file leaves the placeholder.
     */
    public void showImage(final String path, final ImageView imageView, Context context, Bitmap placeholder, final int maxWidth) {
        imageView.setImageBitmap(placeholder);
        imageView.setTag(path);
        if (path == null || !new File(path).exists()) {
            return;
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return decodeScaled(path, maxWidth);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null && path.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static Bitmap decodeScaled(String path, int maxWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        int sample = 1;
        while (maxWidth > 0 && options.outWidth / (sample * 2) >= maxWidth) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return decode(path, options);
    }
}
