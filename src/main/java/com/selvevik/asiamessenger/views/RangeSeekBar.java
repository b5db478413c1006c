/*
 * A seek bar with two thumbs that selects a range between an absolute minimum and maximum. The
 * values are numbers of the type T of the bounds (Integer when built from a layout, with the age
 * bounds 13 to 99); T is left unbounded so listeners may be implemented raw. Dragging a thumb
 * moves the selected minimum or maximum (never past each other) and tells the listener; values
 * set in code do not.
 */
package com.selvevik.asiamessenger.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.math.BigDecimal;

/**
 * Keeps the selection as two fractions of the full range. Drawing, touch and value conversions all
 * go through normalizedMin and normalizedMax together with the bounds cached as doubles in absMin
 * and absMax.
 */
public class RangeSeekBar<T> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        /**
         * Called after every thumb step of a drag, including the final position at release or
         * cancel.
         */
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    static final int DEFAULT_MIN = 13;
    static final int DEFAULT_MAX = 99;

    private T absoluteMinValue;
    private T absoluteMaxValue;
    /**
     * The bounds as doubles, so conversions need not cast the generic values each time.
     */
    private double absMin;
    private double absMax;
    /** Selected values, normalised to 0..1. */
    private double normalizedMin = 0d;
    /**
     * Invariant: 0 <= normalizedMin <= normalizedMax <= 1. setRangeValues, both setters and
     * trackTouch each keep it.
     */
    private double normalizedMax = 1d;
    private OnRangeSeekBarChangeListener<T> listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /**
     * Thumbs have a 12dp radius and the track is 4dp thick. The track is inset by thumbRadius on
     * each side so a thumb at 0 or 1 still fits inside the padding.
     */
    private final float thumbRadius;
    private final float lineHeight;
    /** 1 = min thumb, 2 = max thumb, 0 = none. */
    private int pressedThumb = 0;

    @SuppressWarnings("unchecked")
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        lineHeight = 4 * density;
        // These casts are unchecked: after inflation the bounds are Integer whatever T is declared
        // as, so normalizedToValue also returns Integer.
        setRangeValues((T) Integer.valueOf(DEFAULT_MIN), (T) Integer.valueOf(DEFAULT_MAX));
        setFocusable(true);
    }

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        lineHeight = 4 * density;
        setRangeValues(absoluteMinValue, absoluteMaxValue);
        setFocusable(true);
    }

    public void setRangeValues(T minValue, T maxValue) {
        this.absoluteMinValue = minValue;
        this.absoluteMaxValue = maxValue;
        // Both bounds must be Number instances, otherwise this cast throws ClassCastException.
        this.absMin = ((Number) minValue).doubleValue();
        this.absMax = ((Number) maxValue).doubleValue();
        // New bounds always reset the selection to the full range.
        normalizedMin = 0d;
        normalizedMax = 1d;
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public T getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    public T getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    public T getSelectedMinValue() {
        return normalizedToValue(normalizedMin);
    }

    public T getSelectedMaxValue() {
        return normalizedToValue(normalizedMax);
    }

    public void setSelectedMinValue(T value) {
        // The value is converted, then clamped into [0, normalizedMax]. With bounds 13..99 and the
        // maximum at 50, setting 70 gives (70-13)/86 = 0.663, which is clamped to 0.430, and the
        // minimum reads back as 50.
        normalizedMin = Math.max(0d, Math.min(normalizedMax, valueToNormalized(value)));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        // Clamped into [normalizedMin, 1]. With bounds 13..99, setting 120 gives 1.24, which is
        // clamped to 1, so the maximum reads back as 99.
        normalizedMax = Math.min(1d, Math.max(normalizedMin, valueToNormalized(value)));
        invalidate();
    }

    private double valueToNormalized(T value) {
        // With equal bounds every value maps to 0, avoiding a division by zero.
        if (absMax == absMin) {
            return 0d;
        }
        // Linear map: with bounds 13..99, the value 56 gives (56 - 13) / 86 = 0.5.
        return (((Number) value).doubleValue() - absMin) / (absMax - absMin);
    }

    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        // Inverse of valueToNormalized. The result is rebuilt in the runtime type of the minimum
        // bound, and integral types are rounded. With 13..99, 0.5 gives 56.0 and so Integer 56,
        // while 0.25 gives 34.5, which Math.round turns into 35.
        double v = absMin + normalized * (absMax - absMin);
        Object result;
        if (absoluteMinValue instanceof Integer) {
            result = (int) Math.round(v);
        } else if (absoluteMinValue instanceof Long) {
            result = Math.round(v);
        } else if (absoluteMinValue instanceof Short) {
            result = (short) Math.round(v);
        } else if (absoluteMinValue instanceof Byte) {
            result = (byte) Math.round(v);
        } else if (absoluteMinValue instanceof Float) {
            result = (float) v;
        } else if (absoluteMinValue instanceof BigDecimal) {
            result = BigDecimal.valueOf(v);
        } else {
            // Double, and any Number type not listed above, comes back as a Double.
            result = v;
        }
        return (T) result;
    }

    private float normalizedToScreen(double normalized) {
        // Maps 0..1 onto the span between the two end thumb centres. With paddingLeft 0, width
        // 300px and thumbRadius 24px: 0 maps to 24, 1 to 276 and 0.5 to 24 + 0.5 * 252 = 150.
        return (float) (getPaddingLeft() + thumbRadius + normalized * (getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius));
    }

    private double screenToNormalized(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
        // A view too narrow for both thumbs, or not yet laid out, maps every touch to 0.
        if (width <= 0) {
            return 0d;
        }
        double result = (x - getPaddingLeft() - thumbRadius) / width;
        // Clamped so that dragging past either end of the track stops at the bound.
        return Math.min(1d, Math.max(0d, result));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width constraint the bar asks for 200dp. Otherwise it takes the whole size
        // offered, AT_MOST included.
        int width = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                ? MeasureSpec.getSize(widthMeasureSpec) : (int) (200 * density);
        // Height is the thumb diameter plus vertical padding; AT_MOST may shrink it and EXACTLY
        // replaces it.
        int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float left = normalizedToScreen(0d);
        float right = normalizedToScreen(1d);
        float minX = normalizedToScreen(normalizedMin);
        float maxX = normalizedToScreen(normalizedMax);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(left, centerY - lineHeight / 2, right, centerY + lineHeight / 2, paint);
        // The selected span is painted over the grey track in the accent colour. The paint is not
        // changed again, so the thumbs below use the same colour.
        paint.setColor(0xFF3F51B5);
        canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);

        // The pressed thumb is drawn at full radius, the other at 80%.
        canvas.drawCircle(minX, centerY, pressedThumb == 1 ? thumbRadius : thumbRadius * 0.8f, paint);
        canvas.drawCircle(maxX, centerY, pressedThumb == 2 ? thumbRadius : thumbRadius * 0.8f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down away from both thumbs grabs nothing and is left to View's default
                // handling.
                pressedThumb = closestThumb(x);
                if (pressedThumb == 0) {
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the drag once a thumb is held.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                trackTouch(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != 0) {
                    trackTouch(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != 0) {
                    trackTouch(x);
                    // The last position is applied before pressedThumb is cleared, so the listener
                    // also sees the release point.
                    pressedThumb = 0;
                    setPressed(false);
                    invalidate();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The thumb under or nearest to x within twice its radius; when both thumbs sit together the
     * side of the touch decides.
     */
    private int closestThumb(float x) {
        float minX = normalizedToScreen(normalizedMin);
        float maxX = normalizedToScreen(normalizedMax);
        float dMin = Math.abs(x - minX);
        float dMax = Math.abs(x - maxX);
        // A touch more than two radii from both thumb centres grabs nothing.
        if (dMin > 2 * thumbRadius && dMax > 2 * thumbRadius) {
            return 0;
        }
        if (dMin == dMax) {
            // Equal distances also happen when x is exactly midway between separated thumbs. In
            // that case x is not left of minX, so the max thumb is chosen.
            return x < minX ? 1 : 2;
        }
        return dMin < dMax ? 1 : 2;
    }

    private void trackTouch(float x) {
        double normalized = screenToNormalized(x);
        if (pressedThumb == 1) {
            // Each thumb is clamped at the other's position, so dragging the min thumb past the
            // max thumb leaves both on the same value.
            normalizedMin = Math.min(normalized, normalizedMax);
        } else if (pressedThumb == 2) {
            normalizedMax = Math.max(normalized, normalizedMin);
        }
        invalidate();
        if (listener != null) {
            // Called on every step of the drag, even when the rounded values have not changed.
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }
}
