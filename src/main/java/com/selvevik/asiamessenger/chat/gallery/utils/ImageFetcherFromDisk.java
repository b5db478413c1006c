/*
 * Worker that decodes images from filesystem paths, downsampled to the size set on ImageWorker.
 * processBitmap stringifies the data, and a path with no existing file yields null instead of a
 * decode attempt.
 */
package com.selvevik.asiamessenger.chat.gallery.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;

public class ImageFetcherFromDisk extends ImageWorker
{
    public ImageFetcherFromDisk(Context context, int size)
    {
    	super(context, size);
    }
    
    private Bitmap decodeFromPath(String path)
    {
		final String TAG = "ImageFetcherFromDisk";
		Log.d(TAG, "processBitmap - " + path);
		File file = new File(path);
		if (file.exists()) {
			return decodeSampledBitmapFromFile(file.toString(), reqWidth, reqHeight);
		}

		return null;
    }

	@Override
	protected Bitmap processBitmap(Object data) {
		return decodeFromPath(String.valueOf(data));
	}
    
}
