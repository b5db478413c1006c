/*
 * Sets up the process-wide Universal Image Loader instance and holds two sets of display options
 * for callers to pass with their requests. The constructor configures the global loader and turns
 * the library's logging off before it builds the options.
 */
package com.selvevik.asiamessenger.imageloader;

import android.content.Context;
import android.graphics.Bitmap;

import com.selvevik.asiamessenger.R;
import com.nostra13.universalimageloader.utils.L;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageLoaderManager {

    private ImageLoader imageLoader;
    Context context;
    /**
     * Used for content images, which are cached in memory and on disk and use the EXACTLY scale
     * type.
     */
    public DisplayImageOptions contentOptions;
    public DisplayImageOptions avatarOptions;

    ImageLoadingListener loadingListener;

    public ImageLoaderManager(Context context) {
        this.context = context;
        imageLoader = ImageLoader.getInstance();
        initImageLoader(context);
        L.disableLogging();

        // Avatar requests show the avatar_contact drawable while loading, for an empty URI and on
        // failure, and draw the loaded image rounded with radius 150.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_contact)
                .showImageForEmptyUri(R.drawable.avatar_contact)
                .showImageOnFail(R.drawable.avatar_contact)
                .cacheInMemory(true)
                .displayer(new RoundedBitmapDisplayer(150))
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        loadingListener = new FadeInListener();

        contentOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    public void initImageLoader(Context context) {
        // Loader threads run at priority 5, and the memory cache keeps only one size per URI. Disk
        // cache file names come from an MD5 hash of the URI, and queued tasks run newest first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(5)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Configures the shared singleton, the same instance stored in imageLoader, so this setup
        // applies to every caller of getInstance.
        ImageLoader.getInstance().init(config);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

}
