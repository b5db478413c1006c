/*
 * A transparent layer over the map on which the user draws an area with a finger. Touching down
 * starts a new drawing (OnDrawActions.onResetDrawing), moving adds screen points and draws the
 * line, lifting the finger closes the shape and hands its points to OnDrawActions.onStopDrawing.
 */
package com.selvevik.asiamessenger.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class OverlayMyMap extends View {

    public interface OnDrawActions {
        void onResetDrawing();

        void onStopDrawing(List<Point> points);
    }

    /**
     * Receives the reset and stop callbacks. While it is null, touches still draw but nothing is
     * reported.
     */
    private OnDrawActions onDrawActions;
    /**
     * Pixel coordinates of the current stroke, in touch order, truncated to int.
     */
    private final List<Point> points = new ArrayList<>();
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OverlayMyMap(Context context) {
        this(context, null);
    }

    public OverlayMyMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        // A 3dp stroke in pixels, for example 6px at density 2.
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnDrawActions(OnDrawActions onDrawActions) {
        this.onDrawActions = onDrawActions;
    }

    public List<Point> getPoints() {
        // Returns a copy so callers cannot change the live list. After a finished stroke it still
        // holds the closed shape, with the first point repeated, until the next down or cancel.
        return new ArrayList<>(points);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Truncation to whole pixels: 10.9 becomes 10.
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                points.clear();
                path.reset();
                path.moveTo(x, y);
                points.add(new Point(x, y));
                if (onDrawActions != null) {
                    onDrawActions.onResetDrawing();
                }
                invalidate();
                // Returning true on down claims the gesture, so the move and up events of this
                // stroke are delivered here.
                return true;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                points.add(new Point(x, y));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                points.add(new Point(x, y));
                // close the shape back to its first point
                path.close();
                // Repeats the first point as a new Point so the list forms a closed ring. Down
                // (0,0), move (10,0) and up (10,10) give (0,0), (10,0), (10,10), (0,0).
                points.add(new Point(points.get(0)));
                invalidate();
                if (onDrawActions != null) {
                    onDrawActions.onStopDrawing(new ArrayList<>(points));
                }
                // onDraw runs only after this method returns, so the redraw queued above finds an
                // empty path and the line disappears when the finger lifts.
                path.reset();
                return true;
            case MotionEvent.ACTION_CANCEL:
                points.clear();
                path.reset();
                invalidate();
                return true;
        }
        // getAction() is compared unmasked, so multi-touch actions carrying a pointer index fall
        // through to View's default handling.
        return super.onTouchEvent(event);
    }
}
