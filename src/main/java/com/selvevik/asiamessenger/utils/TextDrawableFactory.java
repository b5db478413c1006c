/*
 * Builds round letter avatars as TextDrawable objects with white text. The background colour is
 * picked from a fixed palette by the string's hash. The bordered variant adds a border scaled to
 * screen density.
 */
package com.selvevik.asiamessenger.utils;

import android.content.Context;
import android.graphics.Color;

import com.selvevik.asiamessenger.widget.TextDrawable;

/**
 * Makes the letter avatars shown for users without a photo; the colour follows the letter, so a
 * name always gets the same colour.
 */
public class TextDrawableFactory {

    private static final int[] COLORS = {
            0xffe57373, 0xfff06292, 0xffba68c8, 0xff9575cd, 0xff7986cb, 0xff64b5f6,
            0xff4fc3f7, 0xff4dd0e1, 0xff4db6ac, 0xff81c784, 0xffaed581, 0xffff8a65,
            0xffd4e157, 0xffffd54f, 0xffffb74d, 0xffa1887f, 0xff90a4ae
    };

    private final int borderWidth;

    public TextDrawableFactory(Context context) {
        // The border is 2dp in pixels and never less than 1: density 1.5 gives 3px, while density
        // 0.2 gives Math.round(0.4) = 0, which is then raised to 1.
        borderWidth = Math.max(1, Math.round(2 * context.getResources().getDisplayMetrics().density));
    }

    private static int colorFor(String text) {
        int hash = text == null ? 0 : text.hashCode();
        // Java's % keeps the hash's sign, so the remainder lies in -16..16 and Math.abs brings it
        // into 0..16. A null text uses hash 0 and gets the first colour.
        return COLORS[Math.abs(hash % COLORS.length)];
    }

    public TextDrawable createRoundTextDrawable(String text) {
        return new TextDrawable(text, colorFor(text), Color.WHITE, 0, true);
    }

    public TextDrawable createBorderedRoundTextDrawable(String text) {
        return new TextDrawable(text, colorFor(text), Color.WHITE, borderWidth, true);
    }
}
