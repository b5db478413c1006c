/*
 * Converts dp to pixels as dp × densityDpi / 160, unrounded; 10 dp at 480 dpi gives 30.0.
 */
package com.selvevik.asiamessenger.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DpUtils {

    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
