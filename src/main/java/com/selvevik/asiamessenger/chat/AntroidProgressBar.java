/*
 * Draws a faint full circle as track and a white arc on top, sized to the view minus padding and
 * stroke. While animating is set, each onDraw advances the angle and asks for another frame, so
 * the spin keeps going by itself until stopAnimating() is called or the view is no longer visible.
 * setProgress() redraws once for a new value.
 */
package com.selvevik.asiamessenger.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round progress of a file transfer in a chat row: a spinning arc while the percentage is
 * still 0, then an arc for the transferred part.
 */
public class AntroidProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;
    private int animationSpeed = 1;
    private boolean animating;
    private float angle;

    public AntroidProgressBar(Context context) {
        this(context, null);
    }

    public AntroidProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AntroidProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The stroke is 3 dp, e.g. 6 px at density 2.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(0x66FFFFFF);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.WHITE);
    }

    /** progress is 0-100. */
    public void setProgress(int progress) {
        // Out-of-range input is clamped, e.g. 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /** Degrees the spinning arc turns per frame. */
    public void setAnimationSpeed(int speed) {
        this.animationSpeed = speed;
    }

    public void startAnimating() {
        animating = true;
        invalidate();
    }

    public void stopAnimating() {
        // No redraw is requested; the frame loop ends at the next onDraw.
        animating = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by the stroke width so the stroke, centred on the path, stays inside
        // the view.
        float inset = arcPaint.getStrokeWidth();
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(bounds, trackPaint);
        if (progress > 0) {
            // The arc starts at the top (-90) plus the spin angle and sweeps 3.6 degrees per
            // percent, e.g. 25 gives a 90 degree arc.
            canvas.drawArc(bounds, -90 + angle, progress * 3.6f, false, arcPaint);
        } else {
            // With no progress yet, a fixed quarter arc is spun instead.
            canvas.drawArc(bounds, angle, 90, false, arcPaint);
        }
        if (animating && getVisibility() == VISIBLE) {
            // The modulo keeps the angle below 360 for a positive speed, e.g. 359 + 1 gives 0.
            angle = (angle + animationSpeed) % 360;
            postInvalidateOnAnimation();
        }
    }
}
