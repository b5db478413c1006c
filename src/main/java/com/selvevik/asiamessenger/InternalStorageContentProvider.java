/*
 * Lets the camera write the profile photo into the app's private files when there is no external
 * storage: EditProfileActivity passes CONTENT_URI as the camera's EXTRA_OUTPUT and afterwards reads
 * getFilesDir()/APP_DIR/temp_photo.jpg, which is the one file this provider serves (for reading
 * and writing).
 */
package com.selvevik.asiamessenger;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.selvevik.asiamessenger.ui.EditProfileActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class InternalStorageContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.selvevik.asiamessenger.internal";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/temp_photo.jpg");

    @Override
    public boolean onCreate() {
        return true;
    }

    File photoFile() {
        return new File(getContext().getFilesDir(), EditProfileActivity.APP_DIR + "temp_photo.jpg");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = photoFile();
        try {
            file.getParentFile().mkdirs();
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
