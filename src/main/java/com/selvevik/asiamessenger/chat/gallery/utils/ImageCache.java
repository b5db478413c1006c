/*
 * Two-level bitmap cache: an in-memory LruCache backed by a DiskLruCache, either of which can be
 * disabled through ImageCacheParams. getInstance keeps a single instance in a RetainFragment, so
 * the cache survives activity recreation. Writes go to both levels, but reads are split into
 * separate memory and disk lookups that the caller chains.
 */
package com.selvevik.asiamessenger.chat.gallery.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;

import java.io.File;

public class ImageCache {

	private DiskLruCache diskCache;
	private LruCache<String, Bitmap> memoryCache;
	
	private static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

	public static class ImageCacheParams
	{
		public int memCacheSize = 1024 * 1024 * 5; // 5MB
		public String uniqueName;
		public int diskCacheSize = 1024 * 1024 * 10; 

		public Bitmap.CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;
		public int compressQuality = 70;
		public boolean memoryCacheEnabled = true;
		public boolean diskCacheEnabled = true;
		public boolean clearDiskOnStart = false;

		public ImageCacheParams(String uniqueName) {
			super();
			this.uniqueName = uniqueName;
		}
	}
	
	public ImageCache(Context context, ImageCacheParams imageCacheParams) {
		initCache(context, imageCacheParams);
	}
	
	/**
	 * If the retained fragment already holds a cache, it is returned and the passed params are
	 * ignored. Only the first call's settings take effect.
	 */
	public static ImageCache getInstance(FragmentActivity activity, ImageCacheParams mImageCacheParams) {
		RetainFragment mRetainFragment = RetainFragment.getInstance(activity.getSupportFragmentManager());
		ImageCache cache = (ImageCache) mRetainFragment.getObject();
		if (cache == null) {
			cache = new ImageCache(activity, mImageCacheParams);
			mRetainFragment.setObject(cache);
		}
		return cache;
	}
	
	private void initCache(Context context,  ImageCacheParams imageCacheParams) {
		// The directory is resolved even when the disk cache is disabled; it is only opened when
		// enabled.
		File diskCacheDir = DiskLruCache.getDiskCacheDir(context, imageCacheParams.uniqueName);
		if (imageCacheParams.diskCacheEnabled) {
			diskCache = DiskLruCache.openCache(context, diskCacheDir, imageCacheParams.diskCacheSize);
			diskCache.setCompressParams(imageCacheParams.compressFormat, imageCacheParams.compressQuality);
			
			if (imageCacheParams.clearDiskOnStart) {
				diskCache.clearCache();
			}
		}
		
		if (imageCacheParams.memoryCacheEnabled) {
			// The capacity is counted in the units returned by BitmapUtils.getBitmapSize, not in
			// entries. Eviction therefore keeps the sum of the bitmap sizes at or below
			// memCacheSize.
			memoryCache = new LruCache<String, Bitmap>(imageCacheParams.memCacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return entrySize(key, bitmap);
				}
				
				protected int entrySize(String key, Bitmap bitmap) {
					return BitmapUtils.getBitmapSize(bitmap); 
				}
			};
		}
	}


	/**
	 * Null keys or bitmaps are ignored. An existing entry is never replaced at either level, so
	 * re-adding a key with a new bitmap keeps the old one.
	 */
	public void addBitmapToCache(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		
	 	if (memoryCache != null) {
		 	if (memoryCache.get(key) == null) {
		 		memoryCache.put(key, bitmap);
			}
	 	}
		
		if (diskCache != null && !diskCache.containsKey(key)) {
			diskCache.put(key, bitmap);
		}
	}

	/**
	 * Checks memory only. It returns null when the memory cache is disabled or the key is absent,
	 * and the caller must then try getBitmapFromDiskCache.
	 */
	public Bitmap getBitmapFromMemCache(String key)
	{
		Bitmap bitmap = null;
		
		if (memoryCache != null) {
			 bitmap = memoryCache.get(key);
			 if(bitmap != null)
			 	return bitmap;
		}

		return null;
	}

	public Bitmap getBitmapFromDiskCache(String key) {
		if (diskCache != null) {
			return diskCache.getBitmap(key);
		}
		return null;
	}

}
