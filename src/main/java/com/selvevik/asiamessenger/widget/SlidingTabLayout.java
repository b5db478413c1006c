/*
 * A row of tabs for a ViewPager, in the API of Google's SlidingTabLayout sample: one tab per page
 * titled with the adapter's page title, an indicator under the selected tab that slides with the
 * pager's scrolling, a tap selects that page. Tabs come from setCustomTabView's layout, whose
 * TextView (the given id, or the layout's root when the id is 0) shows the title; without a custom
 * layout a plain TextView is used. setDistributeEvenly gives every tab the same width.
 */
package com.selvevik.asiamessenger.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The row scrolls horizontally when the tabs are wider than the view. Its only child is tabStrip,
 * which holds the tab views and draws the indicator.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * TabStrip calls this with a tab index on each draw and uses the returned ARGB colour. While a
     * colorizer is set, it takes precedence over the colour array.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * The distance scrollToTab leaves to the left of the selected tab, so part of the previous tab
     * stays visible.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

    /**
     * The pixel form of TITLE_OFFSET_DIPS. At density 2.0 it is 48.
     */
    private final int titleOffset;
    /**
     * These are read only in populateTabStrip, so setCustomTabView and setDistributeEvenly must
     * come before setViewPager to take effect. A layout id of 0 selects the default TextView tab.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private boolean distributeEvenly;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener;
    /**
     * The same instance is kept so that setViewPager can remove it from the previous pager before
     * adding it to the new one.
     */
    private final InternalViewPagerListener internalPageListener = new InternalViewPagerListener();
    private final TabStrip tabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to at least the view's width. This lets
        // distributeEvenly's weights spread the tabs across the screen when they are narrower.
        setFillViewport(true);
        titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    /**
     * Colours are cycled by tab position modulo their count. With three colours, tab 4 uses colour
     * 1. Calling this also drops any colorizer.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * The internal listener calls this after its own handling in each of the three callbacks.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPagerPageChangeListener = listener;
    }

    /**
     * @param layoutResId layout of one tab
     * @param textViewId  id of the TextView in it that shows the title; 0 means the root itself
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    /**
     * Rebuilds the tabs from scratch, so calling it again with the same pager refreshes them after
     * the adapter changes. Passing null leaves the strip empty. A non-null pager must already have
     * an adapter, because populateTabStrip reads it without a null check.
     */
    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(internalPageListener);
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(internalPageListener);
            populateTabStrip();
        }
    }

    /**
     * Used only when no custom tab layout is set. Subclasses can override it. The padding of 16 dp
     * becomes 32 px at density 2.
     */
    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setAllCaps(true);
        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    /**
     * Searches depth-first in child order, testing the view itself first. Returns the first
     * TextView found, or null when there is none.
     */
    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Builds one tab per adapter page, in page order, so a tab's index in the strip equals its
     * page index. The click listener and the indicator both rely on this match.
     */
    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        // One listener serves every tab, and it finds the page by the tab's identity.
        final OnClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView tabTitleView = null;

            if (tabViewLayoutId != 0) {
                // Inflating against tabStrip without attaching gives the view LinearLayout layout
                // params, which makes the cast in the even-width branch valid. The default
                // TextView has no params, so that branch creates them.
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                // With a nonzero id, findViewById is used. With id 0, findTextView takes the root
                // if it is a TextView, otherwise the first TextView found depth-first.
                tabTitleView = tabViewTextViewId != 0
                        ? (TextView) tabView.findViewById(tabViewTextViewId)
                        : findTextView(tabView);
            }
            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }
            // This covers the default tab, and a custom root TextView whose id lookup found
            // nothing.
            if (tabTitleView == null && tabView instanceof TextView) {
                tabTitleView = (TextView) tabView;
            }

            // Width 0 with weight 1 gives each tab an equal share of the strip. For example, a 900
            // px strip with three tabs gives 300 px each.
            if (distributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                if (lp == null) {
                    lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
                }
                lp.width = 0;
                lp.weight = 1;
                tabView.setLayoutParams(lp);
            }

            // A custom tab without a TextView gets no title but still responds to clicks.
            if (tabTitleView != null) {
                tabTitleView.setText(adapter.getPageTitle(i));
            }
            tabView.setOnClickListener(tabClickListener);
            tabStrip.addView(tabView);
            // Only the pager's current page starts selected, so state-dependent backgrounds or
            // text colours mark it.
            if (i == viewPager.getCurrentItem()) {
                tabView.setSelected(true);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * The target is the tab's left edge plus the offset, minus titleOffset, except on the first
     * tab at rest. For example, a tab at left 400 scrolls to 352 with a 48 px offset, while tab 0
     * with no offset scrolls to 0. HorizontalScrollView clamps the value to its scroll range.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        // Out-of-range indices are ignored, such as a page index reported before the tabs exist.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            if (tabIndex > 0 || positionOffset > 0) {
                targetScrollX -= titleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * This holds the last scroll state so that onPageSelected can tell a drag or settle, which
         * onPageScrolled already tracks, from a change made while idle.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }
            tabStrip.onViewPagerPageChanged(position, positionOffset);
            View selectedTitle = tabStrip.getChildAt(position);
            // positionOffset runs from 0 to 1 toward the next page, and the row scrolls the same
            // fraction of the current tab's width. For example, 0.5 of a 200 px tab adds 100 px.
            int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // During a drag or settle, onPageScrolled already moves the indicator and the row.
            // Updating here as well would make them jump to the target tab mid-scroll.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Moves the selected state to the new tab and clears it on every other tab.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * Finds the clicked tab's index by identity and selects that page. The pager's resulting
     * callbacks then move the indicator.
     */
    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    /**
     * The row holding the tabs; draws the selected tab's indicator, blending into the next tab's
     * colour while the pager scrolls.
     */
    private static class TabStrip extends LinearLayout {
        private static final int INDICATOR_THICKNESS_DIPS = 3;

        private final int indicatorThickness;
        private final Paint indicatorPaint = new Paint();
        /**
         * These are set by onViewPagerPageChanged. The offset is the 0 to 1 fraction of the way
         * toward the next tab.
         */
        private int selectedPosition;
        private float selectionOffset;
        private TabColorizer customTabColorizer;
        private int[] indicatorColors = {DEFAULT_INDICATOR_COLOR};

        TabStrip(Context context) {
            super(context);
            // A ViewGroup skips onDraw by default, so without this line the indicator would never
            // be painted.
            setWillNotDraw(false);
            indicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
        }

        void setCustomTabColorizer(TabColorizer colorizer) {
            customTabColorizer = colorizer;
            invalidate();
        }

        void setSelectedIndicatorColors(int... colors) {
            customTabColorizer = null;
            indicatorColors = colors;
            invalidate();
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        private int indicatorColor(int position) {
            if (customTabColorizer != null) {
                return customTabColorizer.getIndicatorColor(position);
            }
            return indicatorColors[position % indicatorColors.length];
        }

        /**
         * Each ARGB channel is a weighted mean, with ratio as the weight of color1. For example,
         * 200 and 100 at a ratio of 0.25 give 125. The unsigned shift keeps the alpha byte from
         * carrying the sign bit.
         */
        private static int blendColors(int color1, int color2, float ratio) {
            float inverse = 1f - ratio;
            int a = (int) (((color1 >>> 24) & 0xFF) * ratio + ((color2 >>> 24) & 0xFF) * inverse);
            int r = (int) (((color1 >> 16) & 0xFF) * ratio + ((color2 >> 16) & 0xFF) * inverse);
            int g = (int) (((color1 >> 8) & 0xFF) * ratio + ((color2 >> 8) & 0xFF) * inverse);
            int b = (int) ((color1 & 0xFF) * ratio + (color2 & 0xFF) * inverse);
            return (a << 24) | (r << 16) | (g << 8) | b;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int childCount = getChildCount();
            // Returns without drawing when there are no tabs, or when the recorded position lies
            // past the last tab.
            if (childCount == 0 || selectedPosition >= childCount) {
                return;
            }
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = indicatorColor(selectedPosition);

            // The blend applies only while moving toward an existing next tab. The last tab, or an
            // offset of 0, keeps the selected tab's own edges and colour.
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                int nextColor = indicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // The next tab's colour is passed first so that the offset is its weight: the
                    // colour starts at the current tab's and approaches the next tab's as the
                    // offset nears 1.
                    color = blendColors(nextColor, color, selectionOffset);
                }
                View nextTitle = getChildAt(selectedPosition + 1);
                // The edges are interpolated linearly. For example, a left edge of 0, a next left
                // edge of 200 and an offset of 0.25 give 50.
                left = (int) (selectionOffset * nextTitle.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() + (1f - selectionOffset) * right);
            }

            indicatorPaint.setColor(color);
            int height = getHeight();
            // The indicator is a bar along the bottom edge of the strip, as tall as
            // indicatorThickness, so 3 dp is 6 px at density 2.
            canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
        }
    }
}
