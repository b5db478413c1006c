package com.selvevik.asiamessenger.chat.gallery.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal strip of the views of an adapter that can scroll a given item to its middle.
 */
public class CenterLockHorizontalScrollview extends HorizontalScrollView {

    private LinearLayout container;

    public CenterLockHorizontalScrollview(Context context) {
        super(context);
    }

    public CenterLockHorizontalScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenterLockHorizontalScrollview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Puts one view per adapter item in the strip, replacing what was there. */
    public void setAdapter(Context context, ArrayAdapter<?> adapter) {
        if (container == null) {
            if (getChildCount() > 0 && getChildAt(0) instanceof LinearLayout) {
                container = (LinearLayout) getChildAt(0);
            } else {
                removeAllViews();
                container = new LinearLayout(context);
                container.setOrientation(LinearLayout.HORIZONTAL);
                addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }
        }
        container.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            container.addView(adapter.getView(i, null, container));
        }
    }

    /** Scrolls so that item index is in the middle of the strip, once it is laid out. */
    public void setCenter(final int index) {
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    View child = getItem(index);
                    int scrollX = child.getLeft() + child.getWidth() / 2 - getWidth() / 2;
                    smoothScrollTo(Math.max(0, scrollX), 0);
                } catch (ZeroChildException e) {
                    // nothing to centre yet
                }
            }
        });
    }

    private View getItem(int index) throws ZeroChildException {
        if (container == null || container.getChildCount() == 0) {
            throw new ZeroChildException("the strip has no items");
        }
        return container.getChildAt(Math.max(0, Math.min(index, container.getChildCount() - 1)));
    }
}
