package com.selvevik.asiamessenger.chatGallery;

import android.content.Context;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * A zoomable page of the chat gallery. While the picture is zoomed in, horizontal drags pan the
 * picture; at its edge, or when not zoomed, they turn the page of the pager.
 */
public class GalleryImageView extends ImageViewTouch {

    public interface SingleTapListener {
        void onSingleTap();
    }

    private final JazzyViewPager viewPager;

    public GalleryImageView(Context context, JazzyViewPager viewPager) {
        super(context, null);
        this.viewPager = viewPager;
    }

    public void setSingleTapListener(final SingleTapListener listener) {
        super.setSingleTapListener(new OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                if (listener != null) {
                    listener.onSingleTap();
                }
            }
        });
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return getScale() > 1f && canScroll(-direction);
    }

    public JazzyViewPager getViewPager() {
        return viewPager;
    }
}
