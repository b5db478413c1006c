/*
 * Offers two separate image helpers. drawableToBitmap returns a drawable's own bitmap when it has
 * one, otherwise it paints the drawable onto a new bitmap. zoomImageFromView animates an image
 * view from a thumbnail's on-screen rectangle up to a container's rectangle while hiding the
 * thumbnail. It then sets a click listener on that image view, which plays the reverse animation
 * and afterwards restores the thumbnail. The caller's layout must contain the image view and the
 * container, and the background view is optional.
 */
package com.selvevik.asiamessenger.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

/**
 * Image helpers: a zoom from a thumbnail to a full-screen view of the image, and Drawable to
 * Bitmap.
 */
public class ImageAnimator {

    /**
     * Milliseconds, used for both the zoom in and the zoom out.
     */
    private static final int DURATION = 300;

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // The bitmap the drawable itself holds is returned, not a new one.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, and createBitmap rejects sizes below 1,
        // so such drawables get a 1-pixel side.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Shows the image in the view expandedImageId, growing it from the thumbnail's bounds to the
     * container's, with the view backgroundId faded in behind; a tap on it shrinks it back.
     */
    public static void zoomImageFromView(final View thumbView, Uri image, int expandedImageId,
                                         int backgroundId, int containerId, Activity activity) {
        final ImageView expandedImageView = (ImageView) activity.findViewById(expandedImageId);
        final View background = activity.findViewById(backgroundId);
        View container = activity.findViewById(containerId);
        // Nothing is touched when there is nothing to animate; a missing background is handled
        // further down instead.
        if (expandedImageView == null || container == null) {
            return;
        }
        expandedImageView.setImageURI(image);

        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();
        // Both rectangles come in screen coordinates, and shifting them by the container's screen
        // origin puts them in the container's frame, so finalBounds usually starts at (0, 0).
        thumbView.getGlobalVisibleRect(startBounds);
        container.getGlobalVisibleRect(finalBounds, globalOffset);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        float startScale;
        // An empty container would divide by zero below, so the image simply starts at full scale.
        if (finalBounds.width() == 0 || finalBounds.height() == 0) {
            startScale = 1f;
        } else if ((float) finalBounds.width() / finalBounds.height()
                > (float) startBounds.width() / Math.max(1, startBounds.height())) {
            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        // The thumbnail is hidden so that it does not show beside the growing copy.
        thumbView.setAlpha(0f);
        expandedImageView.setVisibility(View.VISIBLE);
        if (background != null) {
            background.setVisibility(View.VISIBLE);
            // The background is made visible but fully transparent so that the animator can fade
            // it in.
            background.setAlpha(0f);
        }
        // A top-left pivot makes the scaling grow from the X/Y position, which is where the start
        // and final bounds are anchored.
        expandedImageView.setPivotX(0f);
        expandedImageView.setPivotY(0f);

        AnimatorSet zoomIn = new AnimatorSet();
        AnimatorSet.Builder builder = zoomIn
                .play(ObjectAnimator.ofFloat(expandedImageView, View.X, startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.Y, startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, startScale, 1f));
        if (background != null) {
            builder.with(ObjectAnimator.ofFloat(background, View.ALPHA, 0f, 1f));
        }
        zoomIn.setDuration(DURATION);
        zoomIn.setInterpolator(new DecelerateInterpolator());
        zoomIn.start();

        // The anonymous listener needs a final copy, because startScale is assigned in several
        // branches.
        final float startScaleFinal = startScale;
        // Each call replaces the previous listener with one bound to this call's start bounds and
        // scale.
        expandedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimatorSet zoomOut = new AnimatorSet();
                AnimatorSet.Builder out = zoomOut
                        .play(ObjectAnimator.ofFloat(expandedImageView, View.X, startBounds.left))
                        .with(ObjectAnimator.ofFloat(expandedImageView, View.Y, startBounds.top))
                        .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, startScaleFinal))
                        .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, startScaleFinal));
                if (background != null) {
                    out.with(ObjectAnimator.ofFloat(background, View.ALPHA, 0f));
                }
                zoomOut.setDuration(DURATION);
                zoomOut.setInterpolator(new DecelerateInterpolator());
                zoomOut.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The thumbnail is restored and the overlay hidden only at the end, so the
                        // image stays visible while it shrinks.
                        thumbView.setAlpha(1f);
                        expandedImageView.setVisibility(View.GONE);
                        if (background != null) {
                            background.setVisibility(View.GONE);
                        }
                    }
                });
                zoomOut.start();
            }
        });
    }
}
