/*
 * Configures the shared Universal Image Loader singleton and builds the display and decoding
 * options that gallery pages pass with each image request. initImageLoader must run before any
 * displayImage call. createDisplayOptions builds a fresh options object, with fresh decoding
 * options from createBitmapOptions, on every call.
 */
package com.selvevik.asiamessenger.chatGallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class ImageLoaderConfig {
    public static void initImageLoader(Context context) {

        // The configuration is built from the application-wide context, not the context argument.
        // LIFO ordering runs the most recently queued load first, only one size of each image is
        // kept in the memory cache, and disk-cache files are named by an MD5 hash.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ApplicationContext.getContext())
                .threadPriority(5)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
                //修改图片加载线程池加载类型
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    public static DisplayImageOptions createDisplayOptions() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.bg_no_photo)
                .showImageForEmptyUri(R.drawable.bg_no_photo)
                .showImageOnFail(R.drawable.bg_no_photo)
                .decodingOptions(createBitmapOptions())
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Returns a new Options object with outWidth and outHeight set to 60, which
     * createDisplayOptions hands to the loader as its decodingOptions.
     */
    public static BitmapFactory.Options createBitmapOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 60;
        options.outHeight = 60;
        return options;
    }
}
