/*
 * Extends ViewPager with a page transformer, installed in the constructor, that resets each page's
 * transform on every call and then applies the selected TransitionEffect, optionally scaling alpha
 * down to fade. One paging flag gates both touch interception and touch handling, so when it is
 * off, drags reach the pages instead. A position-to-object map filled by callers lets
 * findViewFromObject turn a registered object back into the child on screen, looking inside
 * OutlineContainer wrappers.
 */
package com.selvevik.asiamessenger.chatGallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

/**
 * A ViewPager that animates page changes with a chosen effect, can fade pages while they move, and
 * can stop paging (e.g. while a picture is zoomed). Pages register under their position with
 * setObjectForPosition so that findViewFromObject finds them again.
 */
public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect {
        Standard, Tablet, CubeIn, CubeOut, FlipVertical, FlipHorizontal, Stack, ZoomIn, ZoomOut,
        RotateUp, RotateDown, Accordion
    }

    /**
     * Largest scale change for ZoomIn and ZoomOut, reached at a full page offset.
     */
    private static final float ZOOM_MAX = 0.5f;
    /**
     * Degrees of tilt for RotateUp and RotateDown at a full page offset.
     */
    private static final float ROTATION_MAX = 15.0f;

    private boolean pagingEnabled = true;
    private boolean fadeEnabled = false;
    private TransitionEffect effect = TransitionEffect.Standard;
    private final HashMap<Integer, Object> objects = new HashMap<Integer, Object>();

    public JazzyViewPager(Context context) {
        this(context, null);
    }

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing true makes ViewPager draw pages from last to first, which Stack relies on so the
        // page sliding away is drawn over the page held in place on its right.
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                transform(page, position);
            }
        });
    }

    public void setTransitionEffect(TransitionEffect effect) {
        this.effect = effect;
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
    }

    public boolean getFadeEnabled() {
        return fadeEnabled;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    /**
     * Entries are never removed here; a later call for the same position replaces the earlier
     * object.
     */
    public void setObjectForPosition(Object obj, int position) {
        objects.put(position, obj);
    }

    /** The page view registered for position; a page wrapped in an OutlineContainer is found as the container. */
    public View findViewFromObject(int position) {
        Object o = objects.get(position);
        if (o == null) {
            return null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == o || (child instanceof OutlineContainer && ((OutlineContainer) child).getChildAt(0) == o)) {
                return child;
            }
        }
        // When no child matches, the registered object is returned itself if it is a View, even
        // when it is not a child of the pager; any other object gives null.
        return o instanceof View ? (View) o : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With paging off, returning false leaves the gesture to the page, for example to pan a
        // zoomed picture.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    /** position: 0 for the page in place, -1 for the page wholly to the left, 1 to the right. */
    private void transform(View page, float position) {
        int width = page.getWidth();
        int height = page.getHeight();
        // Pages are reused across positions and effects, so every property is reset first;
        // otherwise a rotation or scale from an earlier frame would remain.
        page.setTranslationX(0);
        page.setScaleX(1);
        page.setScaleY(1);
        page.setRotation(0);
        page.setRotationX(0);
        page.setRotationY(0);
        page.setAlpha(1);
        // Pages at or beyond a full page offset keep the neutral transform just set.
        if (position <= -1 || position >= 1) {
            return;
        }
        switch (effect) {
            case Stack:
                if (position > 0) {
                    // the incoming page stays put and is uncovered by the page sliding away
                    page.setTranslationX(-position * width);
                }
                break;
            case Tablet:
                // Each page pivots on the edge nearest the centre: a left page (negative position)
                // turns about its right edge, a right page about its left.
                page.setPivotX(position < 0 ? width : 0);
                page.setPivotY(height / 2f);
                page.setRotationY(-30f * position);
                break;
            case CubeIn:
            case CubeOut:
                page.setPivotX(position < 0 ? width : 0);
                page.setPivotY(height / 2f);
                // Example: at position 0.5 CubeOut turns the page to rotationY 45 and CubeIn to
                // -45; at position 0 both are flat.
                page.setRotationY((effect == TransitionEffect.CubeOut ? 90f : -90f) * position);
                break;
            case FlipHorizontal:
            case FlipVertical:
                // Cancels the slide so both pages turn in place; each page is visible only within
                // half a page of the centre, which hides it while it faces away.
                page.setTranslationX(-position * width);
                page.setAlpha(Math.abs(position) < 0.5f ? 1 : 0);
                if (effect == TransitionEffect.FlipHorizontal) {
                    page.setRotationY(180f * position);
                } else {
                    page.setRotationX(180f * position);
                }
                break;
            case ZoomIn:
            case ZoomOut:
                // Example: at position 0.5 ZoomIn scales the page to 0.75 and ZoomOut to 1.25.
                float scale = effect == TransitionEffect.ZoomIn
                        ? 1 - ZOOM_MAX * Math.abs(position) : 1 + ZOOM_MAX * Math.abs(position);
                page.setScaleX(scale);
                page.setScaleY(scale);
                break;
            case RotateUp:
            case RotateDown:
                page.setPivotX(width / 2f);
                page.setPivotY(effect == TransitionEffect.RotateDown ? height : 0);
                // Example: RotateDown at position 0.5 tilts 7.5 degrees about the bottom centre;
                // RotateUp tilts -7.5 about the top centre.
                page.setRotation((effect == TransitionEffect.RotateDown ? 1 : -1) * ROTATION_MAX * position);
                break;
            case Accordion:
                page.setPivotX(position < 0 ? width : 0);
                // Width shrinks linearly to 0 at a full offset, toward the edge used as pivot.
                page.setScaleX(1 - Math.abs(position));
                break;
            default:
                break;
        }
        if (fadeEnabled) {
            // Multiplies instead of replacing, so it combines with the flip effect's alpha;
            // example: a visible page at position 0.25 ends at alpha 0.75.
            page.setAlpha(page.getAlpha() * (1 - Math.abs(position)));
        }
    }
}
