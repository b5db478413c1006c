/*
 * Tracks one drag of the handle. A down near the centre grabs it, and moves keep it inside the
 * ring while marking the target within reach. On release, the listener gets onTrigger for that
 * target, or the handle glides back to the centre. grabbedState, activeTarget and the handle
 * position are shared by touch handling, drawing and two animators. The pulse runs only until the
 * handle is grabbed, and onFinishFinalAnimation is reported only after a return that was not
 * cancelled.
 */
package com.selvevik.asiamessenger.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Incoming-call control: a handle in the middle that is dragged onto a target on the ring around it.
 * Targets sit at 90-degree steps counted counter-clockwise from the right: 0 (right) accepts, 2 (left)
 * declines; slots 1 and 3 are empty. Dropping the handle on a target calls
 * OnTriggerListener.onTrigger with its index; ping() pulses a ring to draw the eye to the handle.
 */
public class GlowPadView extends View {

    public interface OnTriggerListener {
        /**
         * Grab states passed to onGrabbed, onReleased and onGrabbedStateChange; this view uses
         * only these two.
         */
        int NO_HANDLE = 0;
        int CENTER_HANDLE = 1;

        void onGrabbed(View v, int handle);

        void onReleased(View v, int handle);

        void onTrigger(View v, int target);

        void onGrabbedStateChange(View v, int handle);

        void onFinishFinalAnimation();
    }

    private static final int TARGET_COUNT = 4;
    /**
     * One colour per slot index. 0 marks an empty slot, which is neither drawn nor ever becomes
     * active.
     */
    private static final int[] TARGET_COLORS = {Color.rgb(0x43, 0xA0, 0x47), 0, Color.rgb(0xE5, 0x39, 0x35), 0};

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pulsePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private OnTriggerListener onTriggerListener;
    /**
     * Changed only through setGrabbedState, so the listener hears each real change once.
     */
    private int grabbedState = OnTriggerListener.NO_HANDLE;
    /**
     * Index of the target the handle is currently over, or -1 for none.
     */
    private int activeTarget = -1;
    private float handleX, handleY;
    private float centerX, centerY, outerRadius;
    /**
     * Progress of the current pulse in 0..1, or -1 when no pulse is shown.
     */
    private float pulseFraction = -1f;
    private ValueAnimator pulseAnimator;
    private ValueAnimator returnAnimator;

    public GlowPadView(Context context) {
        this(context, null);
    }

    public GlowPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * density);
        ringPaint.setColor(Color.argb(0x66, 0xFF, 0xFF, 0xFF));
        glyphPaint.setStyle(Paint.Style.STROKE);
        glyphPaint.setStrokeWidth(3 * density);
        glyphPaint.setStrokeCap(Paint.Cap.ROUND);
        glyphPaint.setColor(Color.WHITE);
        handlePaint.setColor(Color.WHITE);
        pulsePaint.setStyle(Paint.Style.STROKE);
        pulsePaint.setStrokeWidth(3 * density);
        setClickable(true);
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        onTriggerListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onDetachedFromWindow cancels the pulse but keeps the animator, so reattaching restarts
        // it from the beginning.
        if (pulseAnimator != null && !pulseAnimator.isRunning()) {
            pulseAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Pulses a ring out of the handle, over and over, until the handle is grabbed or reset.
     */
    public void ping() {
        // A ping while a pulse is already running does nothing, so that pulse is not restarted.
        if (pulseAnimator != null && pulseAnimator.isRunning()) {
            return;
        }
        pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
        // Each 1200ms cycle grows the ring from the handle's edge out to the target ring while it
        // fades. It repeats until cancelled.
        pulseAnimator.setDuration(1200);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pulseFraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        pulseAnimator.start();
    }

    /**
     * Puts the handle back in the middle and clears the active target, stopping the pulse.
     */
    public void reset(boolean animate) {
        stopPulse();
        activeTarget = -1;
        setGrabbedState(OnTriggerListener.NO_HANDLE);
        // returnHandle reports onFinishFinalAnimation, immediately when animate is false,
        // otherwise when the glide ends uncancelled.
        returnHandle(animate);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Prefers a 260dp square; resolveSize takes an EXACTLY size and caps the preference under
        // AT_MOST.
        int preferred = (int) (260 * density);
        setMeasuredDimension(resolveSize(preferred, widthMeasureSpec), resolveSize(preferred, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        // Radius on which the target centres sit, leaving room for a target circle plus a 4dp
        // margin. A 260px square at density 1 gives 130 - 28 - 4 = 98.
        outerRadius = Math.min(w, h) / 2f - targetRadius() - 4 * density;
        // A resize during a drag leaves the handle where the finger put it.
        if (grabbedState == OnTriggerListener.NO_HANDLE) {
            handleX = centerX;
            handleY = centerY;
        }
    }

    private float targetRadius() {
        return 28 * density;
    }

    private float handleRadius() {
        return 32 * density;
    }

    private float targetX(int i) {
        // Target i sits at angle i * 90 degrees. With centre (130,130) and radius 98, target 0 is
        // at (228,130) and target 2 at (32,130).
        return centerX + outerRadius * (float) Math.cos(Math.PI / 2 * i);
    }

    private float targetY(int i) {
        // y is subtracted because screen y grows downward, so target 1 sits above the centre
        // rather than below it.
        return centerY - outerRadius * (float) Math.sin(Math.PI / 2 * i);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn only while nothing is grabbed. Its alpha falls from 0x99 to 0 as its radius grows
        // from handleRadius to outerRadius.
        if (pulseFraction >= 0 && grabbedState == OnTriggerListener.NO_HANDLE) {
            pulsePaint.setColor(Color.argb((int) (0x99 * (1 - pulseFraction)), 0xFF, 0xFF, 0xFF));
            canvas.drawCircle(centerX, centerY, handleRadius() + (outerRadius - handleRadius()) * pulseFraction, pulsePaint);
        }
        if (grabbedState != OnTriggerListener.NO_HANDLE) {
            // The ring outline is drawn only during a drag.
            canvas.drawCircle(centerX, centerY, outerRadius, ringPaint);
        }
        for (int i = 0; i < TARGET_COUNT; i++) {
            if (TARGET_COLORS[i] == 0) continue;
            // The target under the handle is drawn 25% larger.
            float x = targetX(i), y = targetY(i), r = targetRadius() * (i == activeTarget ? 1.25f : 1f);
            targetPaint.setColor(TARGET_COLORS[i]);
            // setAlpha after setColor overrides the colour's own alpha: targets are dimmed to 0x99
            // until the handle is grabbed.
            targetPaint.setAlpha(grabbedState != OnTriggerListener.NO_HANDLE ? 0xFF : 0x99);
            canvas.drawCircle(x, y, r, targetPaint);
            // Half-size of the glyph, 40% of the circle radius.
            float g = r * 0.4f;
            if (i == 0) {
                // Check mark: accept.
                canvas.drawLine(x - g, y, x - g / 3, y + g * 0.7f, glyphPaint);
                canvas.drawLine(x - g / 3, y + g * 0.7f, x + g, y - g * 0.7f, glyphPaint);
            } else {
                // Cross: decline.
                canvas.drawLine(x - g, y - g, x + g, y + g, glyphPaint);
                canvas.drawLine(x - g, y + g, x + g, y - g, glyphPaint);
            }
        }
        // The handle shrinks to 80% while held.
        canvas.drawCircle(handleX, handleY, handleRadius() * (grabbedState != OnTriggerListener.NO_HANDLE ? 0.8f : 1f), handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down farther than 1.5 handle radii from the centre is refused, so the rest of
                // that gesture is not delivered here.
                if (distance(x, y, centerX, centerY) > handleRadius() * 1.5f) {
                    return false;
                }
                // Stops a handle still gliding back, and with it that glide's
                // onFinishFinalAnimation, so the new grab starts from the handle's current
                // position.
                if (returnAnimator != null) returnAnimator.cancel();
                stopPulse();
                setGrabbedState(OnTriggerListener.CENTER_HANDLE);
                if (onTriggerListener != null) onTriggerListener.onGrabbed(this, OnTriggerListener.CENTER_HANDLE);
                moveHandle(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (grabbedState == OnTriggerListener.NO_HANDLE) return false;
                moveHandle(x, y);
                return true;
            case MotionEvent.ACTION_UP:
                if (grabbedState == OnTriggerListener.NO_HANDLE) return false;
                moveHandle(x, y);
                // Counts the completed drag as a click, which runs any OnClickListener set on the
                // view.
                performClick();
                // activeTarget was just recomputed by moveHandle for the lift point.
                release(activeTarget);
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (grabbedState == OnTriggerListener.NO_HANDLE) return false;
                // A cancelled gesture never triggers; the handle glides back.
                release(-1);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void release(int target) {
        // The listener sees onReleased, then onGrabbedStateChange with NO_HANDLE, then either
        // onTrigger or, after the glide, onFinishFinalAnimation.
        if (onTriggerListener != null) onTriggerListener.onReleased(this, OnTriggerListener.CENTER_HANDLE);
        setGrabbedState(OnTriggerListener.NO_HANDLE);
        activeTarget = -1;
        if (target >= 0) {
            // After a trigger the handle stays where it was dropped until reset() is called.
            if (onTriggerListener != null) onTriggerListener.onTrigger(this, target);
        } else {
            returnHandle(true);
        }
    }

    private void moveHandle(float x, float y) {
        float d = distance(x, y, centerX, centerY);
        // A point beyond the ring is pulled back along its line to the centre. With centre
        // (130,130) and radius 98, a touch at (330,130) gives d = 200 and a handle at (228,130). d
        // > 0 avoids a division by zero when outerRadius is negative on a view smaller than the
        // two margins.
        if (d > outerRadius && d > 0) {
            x = centerX + (x - centerX) * outerRadius / d;
            y = centerY + (y - centerY) * outerRadius / d;
        }
        handleX = x;
        handleY = y;
        activeTarget = -1;
        // A target becomes active when the handle centre is within 1.5 target radii of it; if two
        // qualified, the higher index would win.
        for (int i = 0; i < TARGET_COUNT; i++) {
            if (TARGET_COLORS[i] != 0 && distance(x, y, targetX(i), targetY(i)) <= targetRadius() * 1.5f) {
                activeTarget = i;
            }
        }
        invalidate();
    }

    private void returnHandle(boolean animate) {
        // Cancels any earlier glide, which also suppresses that glide's onFinishFinalAnimation.
        if (returnAnimator != null) returnAnimator.cancel();
        if (!animate) {
            handleX = centerX;
            handleY = centerY;
            invalidate();
            if (onTriggerListener != null) onTriggerListener.onFinishFinalAnimation();
            return;
        }
        // The start point is captured once, and each frame interpolates linearly from it to the
        // centre over 200ms.
        final float fromX = handleX, fromY = handleY;
        returnAnimator = ValueAnimator.ofFloat(0f, 1f);
        returnAnimator.setDuration(200);
        returnAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                handleX = fromX + (centerX - fromX) * f;
                handleY = fromY + (centerY - fromY) * f;
                invalidate();
            }
        });
        returnAnimator.addListener(new AnimatorListenerAdapter() {
            // Set on cancel because the framework also calls onAnimationEnd after a cancel; the
            // flag keeps that end from being reported as finished.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && onTriggerListener != null) onTriggerListener.onFinishFinalAnimation();
            }
        });
        returnAnimator.start();
    }

    private void setGrabbedState(int newState) {
        // A repeated state is ignored, so the listener only sees real changes.
        if (newState != grabbedState) {
            grabbedState = newState;
            if (onTriggerListener != null) onTriggerListener.onGrabbedStateChange(this, newState);
            invalidate();
        }
    }

    private void stopPulse() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        // -1 hides the pulse in onDraw. The animator is dropped, so onAttachedToWindow does not
        // restart it and the next ping() builds a new one.
        pulseFraction = -1f;
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x1 - x2, y1 - y2);
    }
}
