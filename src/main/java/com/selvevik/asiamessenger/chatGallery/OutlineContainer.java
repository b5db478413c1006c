/*
 * A FrameLayout that paints its outline after its children, so the line lies on top of the page
 * content. The stroke is 4 dp wide and white until setOutlineColor changes it, and its opacity
 * follows setOutlineAlpha.
 */
package com.selvevik.asiamessenger.chatGallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.FrameLayout;

/** A frame around one page of a JazzyViewPager, drawn while the pager moves when outlines are on. */
public class OutlineContainer extends FrameLayout {

    private final Paint outlinePaint = new Paint();
    private float outlineAlpha = 0f;

    public OutlineContainer(Context context) {
        super(context);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        outlinePaint.setStyle(Paint.Style.STROKE);
        setWillNotDraw(false);
    }

    public void setOutlineColor(int color) {
        outlinePaint.setColor(color);
        invalidate();
    }

    /** 0 hides the outline, 1 shows it fully. */
    public void setOutlineAlpha(float alpha) {
        outlineAlpha = alpha;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (outlineAlpha > 0f) {
            // Example: an alpha of 0.5 gives a paint alpha of 127 after the int cast.
            outlinePaint.setAlpha((int) (255 * outlineAlpha));
            // A stroke is centred on its path, so insetting by half its width keeps the whole line
            // inside the view instead of clipping half of it at the edges.
            float inset = outlinePaint.getStrokeWidth() / 2;
            canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, outlinePaint);
        }
    }
}
