package com.selvevik.asiamessenger.chat.gallery.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

/** Sizes used by the thumbnail caches. */
public class BitmapUtils {

    /** The app's memory class in megabytes. */
    public static int getMemoryClass(Context context) {
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    /** The bytes a bitmap's pixels take. */
    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getByteCount();
    }
}
