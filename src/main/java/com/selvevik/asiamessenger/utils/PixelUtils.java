/*
 * Converts whole dp to rounded pixels; 3 dp at density 1.5 gives 4.5, rounded to 5.
 */
package com.selvevik.asiamessenger.utils;

import android.content.res.Resources;
import android.util.TypedValue;

public class PixelUtils {

    public static int dpToPx(int dp, Resources resources) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }
}
