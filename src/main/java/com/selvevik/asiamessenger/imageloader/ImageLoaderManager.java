package com.selvevik.asiamessenger.imageloader;

import android.content.Context;
import android.graphics.Bitmap;

import com.selvevik.asiamessenger.R;
import com.nostra13.universalimageloader.b.c;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Builds the shared image loader and two option sets: round avatars with a contact placeholder,
 * and exactly scaled content images.
 */
public class ImageLoaderManager {

    private ImageLoader imageLoader;
    Context context;
    public DisplayImageOptions contentOptions;
    public DisplayImageOptions avatarOptions;

    ImageLoadingListener loadingListener;

    public ImageLoaderManager(Context context) {
        this.context = context;
        // The singleton is taken before init runs; it is the same instance that initImageLoader
        // configures.
        imageLoader = ImageLoader.getInstance();
        initImageLoader(context);
        c.ki();

        avatarOptions = new DisplayImageOptions.Builder()
                .aw(R.drawable.avatar_contact)
                .ax(R.drawable.avatar_contact)
                .ay(R.drawable.avatar_contact)
                .x(true)
                .displayer(new RoundedBitmapDisplayer(150))
                .z(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .jt();

        // Not attached to either option set here; callers pass it per display call.
        loadingListener = new FadeInListener();

        contentOptions = new DisplayImageOptions.Builder()
                .x(true)
                .z(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .jt();
    }

    /**
     * Configures the process-wide singleton, so every ImageLoaderManager shares one configuration.
     * LIFO serves the most recently requested images, such as rows now on screen, before older
     * queued ones.
     */
    public void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .az(5)
                .jy()
                .b(new com.nostra13.universalimageloader.a.a.b.c())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .jz();
        ImageLoader.getInstance().init(config);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

}
