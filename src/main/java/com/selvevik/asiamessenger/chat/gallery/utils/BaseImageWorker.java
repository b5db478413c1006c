/*
 * Gets bitmaps into ImageViews without blocking the UI thread. loadImage sets a memory-cache hit
 * directly; otherwise it cancels any other load for the view, puts a placeholder AsyncDrawable
 * that points to a new task, and runs that task on the thread pool. The task waits while work is
 * paused, tries the disk cache and then processBitmap, caches the result, and shows it only if the
 * view's drawable still points to that task. The link between a view and its task lives in the
 * drawable, so no map of views is kept.
 */
package com.selvevik.asiamessenger.chat.gallery.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads bitmaps into ImageViews off the main thread: the data for a position comes from the image
 * source, the bitmap from the cache or from processBitmap (which subclasses define), and a view
 * that is recycled for another position cancels its earlier load.
 */
public abstract class BaseImageWorker {

    /**
     * Length of the fade-in in ms.
     */
    private static final int FADE_IN_TIME = 200;

    protected Context mContext;
    private ImageCache imageCache;
    private ImageSource.Adapter imageSource;
    private Bitmap loadingBitmap;
    private boolean fadeInBitmap = true;
    private boolean pauseWork = false;
    /**
     * Guards pauseWork; tasks wait on it while paused and are woken by notifyAll.
     */
    private final Object pauseWorkLock = new Object();

    protected BaseImageWorker(Context context) {
        mContext = context;
    }

    /** Makes the bitmap for data (a path, a resource id ...); null when there is none. */
    protected abstract Bitmap processBitmap(Object data);

    public void setLoadingImage(int resId) {
        loadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
    }

    public void addImageCache(ImageCache cache) {
        imageCache = cache;
    }

    public void setFadeIn(boolean fadeIn) {
        fadeInBitmap = fadeIn;
    }

    public void setImageSource(ImageSource.Adapter source) {
        imageSource = source;
    }

    /** While work is paused, loads wait before decoding (e.g. while the grid is flung). */
    public void setPauseWork(boolean pause) {
        synchronized (pauseWorkLock) {
            pauseWork = pause;
            // Notifying only on resume wakes every waiting task at once.
            if (!pauseWork) {
                pauseWorkLock.notifyAll();
            }
        }
    }

    /** Loads the image for position of the image source into imageView. */
    public void loadImage(int position, ImageView imageView) {
        // Without an image source nothing is loaded and the view is left as it is.
        if (imageSource == null) {
            return;
        }
        loadImage(imageSource.getItem(position), imageView);
    }

    public void loadImage(Object data, ImageView imageView) {
        if (data == null) {
            return;
        }
        // The cache key is String.valueOf(data), so data objects with the same string form share
        // one entry; a memory hit is shown without fading and without a task.
        Bitmap bitmap = imageCache != null ? imageCache.getBitmapFromMemCache(String.valueOf(data)) : null;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(data, imageView)) {
            BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            // The placeholder is set before the task runs, so the task finds itself attached to
            // the view from the start.
            imageView.setImageDrawable(new AsyncDrawable(mContext.getResources(), loadingBitmap, task));
            // The thread pool lets several loads run at once rather than one after another.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        }
    }

    private static boolean cancelPotentialWork(Object data, ImageView imageView) {
        BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            // data is assigned only once the task runs in the background, so a task still queued
            // never matches and is cancelled and replaced.
            if (task.data != null && task.data.equals(data)) {
                return false;
            }
            // cancel(true) interrupts the task's thread, which ends a pause wait through
            // InterruptedException; the isCancelled() checks skip the remaining work.
            task.cancel(true);
        }
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getBitmapWorkerTask();
            }
        }
        return null;
    }

    private class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
        private Object data;
        private final WeakReference<ImageView> imageViewReference;

        BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            data = params[0];
            String key = String.valueOf(data);
            synchronized (pauseWorkLock) {
                // The loop re-checks after each wake-up, so a task stays waiting until work
                // resumes or it is cancelled.
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
            Bitmap bitmap = null;
            // The disk cache and processBitmap are consulted only while the view still waits for
            // this task, so a recycled view costs no decoding.
            if (imageCache != null && !isCancelled() && getAttachedImageView() != null) {
                bitmap = imageCache.getBitmapFromDiskCache(key);
            }
            if (bitmap == null && !isCancelled() && getAttachedImageView() != null) {
                bitmap = processBitmap(data);
            }
            // The result is cached even if the view has moved on meanwhile, so a later request
            // finds it.
            if (bitmap != null && imageCache != null) {
                imageCache.addBitmapToCache(key, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }
            // Null when the view has been recycled for another load, so a stale bitmap is never
            // shown.
            ImageView imageView = getAttachedImageView();
            if (bitmap != null && imageView != null) {
                setImageBitmap(imageView, bitmap);
            }
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            // Wakes every waiting task so each re-checks pauseWork and its own cancellation.
            synchronized (pauseWorkLock) {
                pauseWorkLock.notifyAll();
            }
        }

        /** The view, while it still waits for this task. */
        private ImageView getAttachedImageView() {
            ImageView imageView = imageViewReference.get();
            // An identity check: a view reused for other data holds another task's AsyncDrawable,
            // so this task gets null.
            return this == getBitmapWorkerTask(imageView) ? imageView : null;
        }
    }

    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * A weak reference, so the drawable on the view does not keep its task reachable.
         */
        private final WeakReference<BitmapWorkerTask> taskReference;

        AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
            super(res, bitmap);
            taskReference = new WeakReference<BitmapWorkerTask>(task);
        }

        BitmapWorkerTask getBitmapWorkerTask() {
            return taskReference.get();
        }
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        // Fades from transparent to the bitmap over FADE_IN_TIME ms.
        if (fadeInBitmap) {
            TransitionDrawable transition = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(android.graphics.Color.TRANSPARENT),
                    new BitmapDrawable(mContext.getResources(), bitmap)});
            imageView.setImageDrawable(transition);
            transition.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }
}
