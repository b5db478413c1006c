/*
 * Decides in onMeasure whether the caption needs collapsing. The text is first measured without a
 * line limit to count its lines. Only when it runs past three lines is the toggle shown and, while
 * collapsed, the limit applied before measuring again. A click on the text or the toggle flips
 * mCollapsed and sets mRelayout, so the next measure redoes this. Measures without mRelayout keep
 * the last limit and toggle visibility.
 */
package com.selvevik.asiamessenger.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvevik.asiamessenger.R;

/**
 * A caption that shows its first lines and a toggle to expand or collapse the rest. Its children
 * are the text view R.id.expandable_text and the toggle text view R.id.expand_collapse. In a list,
 * setText(text, states, position) keeps each row's expanded state in the given array.
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

    private static final int MAX_COLLAPSED_LINES = 3;
    private static final String TEXT_MORE = "more";
    private static final String TEXT_LESS = "less";

    private TextView mTv;
    private TextView mToggle;
    /**
     * Set by setText and onClick. onMeasure redoes the line count only while it is true, and then
     * clears it.
     */
    private boolean mRelayout;
    private boolean mCollapsed = true;
    /**
     * Expanded states shared by recycled list rows, keyed by position. It stays null when only
     * setText(text) has been used.
     */
    private SparseBooleanArray mCollapsedStatus;
    private int mPosition;

    public ExpandableTextView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTv = (TextView) findViewById(R.id.expandable_text);
        mToggle = (TextView) findViewById(R.id.expand_collapse);
        if (mToggle != null) {
            mToggle.setOnClickListener(this);
        }
        if (mTv != null) {
            mTv.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks do nothing while the toggle is hidden, which is when the text fits in three
        // lines.
        if (mToggle == null || mToggle.getVisibility() != View.VISIBLE) {
            return;
        }
        mCollapsed = !mCollapsed;
        mToggle.setText(mCollapsed ? TEXT_MORE : TEXT_LESS);
        if (mCollapsedStatus != null) {
            // Stores the new state so a row recycled for this position comes back the same way.
            mCollapsedStatus.put(mPosition, mCollapsed);
        }
        mRelayout = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // While the view is GONE, mRelayout stays set, so the line count waits until the view is
        // visible again.
        if (!mRelayout || getVisibility() == View.GONE || mTv == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        mRelayout = false;
        if (mToggle != null) {
            // The toggle is hidden and the limit lifted first, so this measure counts every line
            // of the text without the toggle in the layout.
            mToggle.setVisibility(View.GONE);
        }
        mTv.setMaxLines(Integer.MAX_VALUE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mTv.getLineCount() <= MAX_COLLAPSED_LINES) {
            // At three lines or fewer the toggle stays gone and this full-height measure stands.
            return;
        }
        if (mCollapsed) {
            mTv.setMaxLines(MAX_COLLAPSED_LINES);
        }
        if (mToggle != null) {
            mToggle.setVisibility(View.VISIBLE);
        }
        // Measured again because the line limit and the toggle's visibility changed after the
        // first pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setText(CharSequence text) {
        mRelayout = true;
        if (mTv != null) {
            mTv.setText(text);
        }
        // Null or empty text hides the whole view.
        setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        requestLayout();
    }

    public void setText(CharSequence text, SparseBooleanArray collapsedStatus, int position) {
        mCollapsedStatus = collapsedStatus;
        mPosition = position;
        // Positions never stored default to collapsed.
        mCollapsed = collapsedStatus.get(position, true);
        if (mToggle != null) {
            // The label matches the restored state. Whether the toggle is shown at all is decided
            // in the next onMeasure.
            mToggle.setText(mCollapsed ? TEXT_MORE : TEXT_LESS);
        }
        setText(text);
    }

    public CharSequence getText() {
        return mTv == null ? "" : mTv.getText();
    }
}
