package com.selvevik.asiamessenger.chatGallery;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class GalleryFileUtils {
    /**
     * Returns the file path held in the MediaStore DATA column for the URI's first row. The method
     * throws if the query returns null or the column is absent, and the cursor is still closed when
     * that happens.
     */
    public static String getRealPathFromUri(Activity activity, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity.getContentResolver().query(contentUri, proj, null, null, null);
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) cursor.close();
        }
    }
    public static String toFileUri(String path){
        return "file://" + path;
    }
    /**
     * Returns the part after the last separator, but only when the path also contains a dot. For
     * example, "/x/a.jpg" gives "a.jpg", while "/x/a" gives "Unknown".
     */
    public static String getFileName(String path){
        int separatorIndex = path.lastIndexOf(File.separator);
        int suffixIndex = path.lastIndexOf(".");
        String fileName = "Unknown";
        if(separatorIndex != -1 && suffixIndex != -1){
            fileName = path.substring(separatorIndex + 1);
        }
        return fileName;
    }
}
