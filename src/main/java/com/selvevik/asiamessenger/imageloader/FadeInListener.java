/*
 * Fades an image view in over 333 milliseconds the first time a given image URI finishes loading,
 * and shows it without animation after that.
 */
package com.selvevik.asiamessenger.imageloader;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FadeInListener extends SimpleImageLoadingListener {

    /**
     * Static and synchronized, so every listener instance and loading thread shares one record of
     * the URIs already faded in.
     */
    static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (loadedImage != null) {
            ImageView imageView = (ImageView) view;
            boolean firstDisplay = !displayedImages.contains(imageUri);
            if (firstDisplay) {
                FadeInBitmapDisplayer.animate(imageView, 333);
                displayedImages.add(imageUri);
            }
        }
    }
}
