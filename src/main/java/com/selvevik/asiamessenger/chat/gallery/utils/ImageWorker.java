/*
 * Decodes bitmaps downsampled to a requested size, which is held in reqWidth and reqHeight and is
 * square by default. Both decode helpers do two passes: a bounds-only decode to read the
 * dimensions, then a real decode using the sample size from calculateInSampleSize. The base
 * processBitmap treats its data as a drawable resource id; subclasses override it for other
 * sources.
 */
package com.selvevik.asiamessenger.chat.gallery.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class ImageWorker extends BaseImageWorker
{
	protected int reqWidth;
	protected int reqHeight;

	public ImageWorker(Context context, int size)
	{
		super(context);
		setSquareSize(size);
	}

	public void setSize(int width, int height)
	{
		reqWidth = width;
		reqHeight = height;
	}


	public void setSquareSize(int size)
	{
		setSize(size, size);
	}

	private Bitmap processResource(int resId)
	{
		final String TAG = "ImageWorker";
		Log.d(TAG, "processBitmap - " + resId);
		return decodeSampledBitmapFromResource(mContext.getResources(), resId, reqWidth, reqHeight);
	}
	
	@Override
	protected Bitmap processBitmap(Object data) {
		// The data's string form must parse as an int, otherwise NumberFormatException is thrown.
		return processResource(Integer.parseInt(String.valueOf(data)));
	}
	
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		
		options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);  
        
	}

	/**
	 * Synchronized on the class, so file decodes from different threads run one at a time.
	 */
	public static synchronized Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}
	
	/**
	 * The divisor is taken from the shorter side, then raised until the pixel count is at most
	 * twice the requested area. For a 4000x3000 image and 200x200: round(3000/200)=15, and
	 * 12,000,000/225≈53,333 ≤ 80,000, so the result is 15. An image within both bounds returns 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		
		if (height > reqHeight || width > reqWidth) {
			
			if( width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			}
			else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
			
			final float totalPixels = width * height;
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;
			
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}
	  
}
