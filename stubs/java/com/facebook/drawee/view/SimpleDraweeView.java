// Stand-in for Fresco's SimpleDraweeView (Fresco cannot start under Robolectric): an ImageView that
// loads the image of a URI (http, https, file, content, android.resource, res, asset) on a
// background thread, runs the request's postprocessor on it, and shows it; until then it shows the
// hierarchy's placeholder. A later URI or controller replaces a load still running.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.Postprocessor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SimpleDraweeView extends ImageView {
    private static final String TAG = "SimpleDraweeView";
    private static final int MAX_SIDE = 2048;
    private static final ExecutorService loader = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "drawee-loader");
            t.setDaemon(true);
            return t;
        }
    });
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchy(this);
    private DraweeController controller;
    private ScaleType actualScaleType;
    private float aspectRatio;
    private int generation;
    private boolean imageShown;

    public SimpleDraweeView(Context context) {
        this(context, null);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Fresco's default for the actual image is CENTER_CROP unless the layout names one.
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "scaleType") == null) {
            setScaleType(ScaleType.CENTER_CROP);
        }
        actualScaleType = getScaleType();
        imageShown = getDrawable() != null;
    }

    public GenericDraweeHierarchy getHierarchy() {
        return hierarchy;
    }

    public DraweeController getController() {
        return controller;
    }

    public Drawable getTopLevelDrawable() {
        return getDrawable();
    }

    public void setAspectRatio(float aspectRatio) {
        if (aspectRatio == this.aspectRatio) return;
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    @Override
    public void setImageURI(Uri uri) {
        // Every call loads the source again, with none of the memory or disk caching that Fresco's
        // pipeline does.
        setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(ImageRequest.fromUri(uri))
                .setOldController(controller)
                .build());
    }

    @Override
    public void setImageResource(int resId) {
        generation++;
        controller = null;
        imageShown = true;
        super.setScaleType(actualScaleType != null ? actualScaleType : getScaleType());
        super.setImageResource(resId);
    }

    public void setController(DraweeController draweeController) {
        controller = draweeController;
        final int gen = ++generation;
        imageShown = false;
        showPlaceholder();
        final ImageRequest request = draweeController != null ? draweeController.getImageRequest() : null;
        if (request == null || request.getSourceUri() == null) {
            return;
        }
        final Context context = getContext().getApplicationContext();
        loader.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = decode(context, request.getSourceUri());
                if (bitmap == null) {
                    // A failed load leaves the placeholder up with no retry, where Fresco can show
                    // a failure image and retry on tap.
                    return;
                }
                Postprocessor postprocessor = request.getPostprocessor();
                // Only a BasePostprocessor is run and any other Postprocessor is skipped, whereas
                // Fresco runs every postprocessor it is given.
                if (postprocessor instanceof BasePostprocessor) {
                    Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    ((BasePostprocessor) postprocessor).process(copy);
                    bitmap = copy;
                }
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (gen != generation) {
                            return;
                        }
                        imageShown = true;
                        SimpleDraweeView.super.setScaleType(actualScaleType);
                        setImageBitmap(result);
                    }
                });
            }
        });
    }

    /** Called by the hierarchy when its placeholder changes. */
    public void showPlaceholderIfEmpty() {
        if (!imageShown) {
            showPlaceholder();
        }
    }

    private void showPlaceholder() {
        Drawable placeholder = hierarchy.getPlaceholderImage();
        if (placeholder != null && hierarchy.getPlaceholderScaleType() != null) {
            super.setScaleType(hierarchy.getPlaceholderScaleType().imageViewScaleType);
        } else if (actualScaleType != null) {
            super.setScaleType(actualScaleType);
        }
        setImageDrawable(placeholder);
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        actualScaleType = scaleType;
        super.setScaleType(scaleType);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (aspectRatio <= 0 || lp == null) {
            return;
        }
        int hPad = getPaddingLeft() + getPaddingRight();
        int vPad = getPaddingTop() + getPaddingBottom();
        if (lp.height == 0 || lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, (int) ((width - hPad) / aspectRatio + vPad));
        } else if (lp.width == 0 || lp.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            int height = getMeasuredHeight();
            setMeasuredDimension((int) ((height - vPad) * aspectRatio + hPad), height);
        }
    }

    private static Bitmap decode(Context context, Uri uri) {
        try {
            byte[] bytes = readAll(open(context, uri));
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // The sample size doubles until the longest side fits 2048, so a 5000-pixel side
            // decodes at 4 to 1250; Fresco decodes at full size unless downsampling or resizing is
            // asked for.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (bitmap == null) {
                Log.w(TAG, "cannot decode image " + uri);
            }
            return bitmap;
        } catch (Exception e) {
            Log.w(TAG, "cannot load image " + uri + ": " + e);
            return null;
        }
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            return connection.getInputStream();
        } else if ("file".equals(scheme)) {
            return new FileInputStream(uri.getPath());
        } else if ("content".equals(scheme) || "android.resource".equals(scheme)) {
            return context.getContentResolver().openInputStream(uri);
        } else if ("res".equals(scheme)) {
            return context.getResources().openRawResource(Integer.parseInt(uri.getLastPathSegment()));
        } else if ("asset".equals(scheme)) {
            return context.getAssets().open(uri.getPath().substring(1));
        }
        // data: URIs end here as unsupported, though Fresco's pipeline decodes them.
        throw new IOException("unsupported uri scheme: " + uri);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
