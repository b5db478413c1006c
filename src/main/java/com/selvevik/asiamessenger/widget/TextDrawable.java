/*
 * Paints the shape's fill with the background colour, then in draw adds an optional border stroke
 * and the text centred on the bounds. The intrinsic size is -1, so the drawable takes whatever
 * bounds its host gives it, and the text size follows those bounds.
 */
package com.selvevik.asiamessenger.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;

/**
 * A round (or square) coloured drawable with a short text, such as a name's first letter, centred
 * on it, optionally with a border of a darker shade.
 */
public class TextDrawable extends ShapeDrawable {

    private final Paint textPaint;
    private final Paint borderPaint;
    private final String text;
    private final int borderThickness;
    private final boolean round;

    /**
     * The borderThickness is in pixels. A value of 0 or less draws no border, though borderPaint
     * is still built with its darker colour.
     */
    public TextDrawable(String text, int color, int textColor, int borderThickness, boolean round) {
        super(round ? new OvalShape() : new RectShape());
        this.text = text;
        this.borderThickness = borderThickness;
        this.round = round;
        getPaint().setColor(color);
        getPaint().setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textPaint.setTextAlign(Paint.Align.CENTER);

        borderPaint = new Paint();
        borderPaint.setColor(darker(color));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderThickness);
        borderPaint.setAntiAlias(true);
    }

    /**
     * Scales each RGB channel by 0.9 and truncates it, so a red of 200 becomes 180. Color.rgb
     * makes the result fully opaque, whatever the source alpha was.
     */
    private static int darker(int color) {
        return Color.rgb((int) (0.9f * Color.red(color)), (int) (0.9f * Color.green(color)),
                (int) (0.9f * Color.blue(color)));
    }

    public String getText() {
        return text;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        if (borderThickness > 0) {
            // The stroke is centred on its path, so insetting the outline by half the thickness
            // keeps the whole border inside the bounds. For example, a 4 px border is drawn 2 px
            // in from each edge.
            float half = borderThickness / 2f;
            if (round) {
                canvas.drawOval(new android.graphics.RectF(r.left + half, r.top + half, r.right - half, r.bottom - half), borderPaint);
            } else {
                canvas.drawRect(r.left + half, r.top + half, r.right - half, r.bottom - half, borderPaint);
            }
        }
        int width = r.width();
        int height = r.height();
        // The text is half the smaller side, so 100 by 80 bounds give a 40 px text size.
        textPaint.setTextSize(Math.min(width, height) / 2f);
        // Ascent is negative, so subtracting the mean of descent and ascent shifts the baseline
        // down to centre the glyph box vertically on the bounds.
        float y = r.top + height / 2f - ((textPaint.descent() + textPaint.ascent()) / 2f);
        canvas.drawText(text == null ? "" : text, r.left + width / 2f, y, textPaint);
    }

    /**
     * A value of -1 reports no intrinsic size, so the drawable stretches to the bounds it is
     * given.
     */
    @Override
    public int getIntrinsicWidth() {
        return -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return -1;
    }
}
