// Stand-in for Fresco (not usable under Robolectric): the placeholder shown by a SimpleDraweeView
// until its image has loaded.
package com.facebook.drawee.generic;

import android.graphics.drawable.Drawable;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

public class GenericDraweeHierarchy {
    private final SimpleDraweeView view;
    private Drawable placeholder;
    private ScalingUtils.ScaleType placeholderScaleType;

    public GenericDraweeHierarchy(SimpleDraweeView view) {
        this.view = view;
    }

    public void setPlaceholderImage(Drawable drawable, ScalingUtils.ScaleType scaleType) {
        placeholder = drawable;
        placeholderScaleType = scaleType;
        view.showPlaceholderIfEmpty();
    }

    public Drawable getPlaceholderImage() {
        return placeholder;
    }

    public ScalingUtils.ScaleType getPlaceholderScaleType() {
        return placeholderScaleType;
    }
}
