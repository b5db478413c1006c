/*
 * All four public methods pass a duration and an optional text colour to make. make checks its
 * inputs, moves the work to the UI thread and builds a snackbar on the activity's content view,
 * falling back to a toast if that throws. showErrorSnackbar differs from showLongSnackbar only by
 * its red text, and showSnackbar and show behave the same.
 */
package com.selvevik.asiamessenger.utils;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Toast;

/**
 * Short messages at the bottom of the current screen. Callers may be on any thread, so the
 * message is shown on the activity's UI thread.
 */
public class SnackbarUtils {

    public static void showErrorSnackbar(Activity activity, String message) {
        // The red is applied as a span over the whole message text.
        make(activity, message, Snackbar.LENGTH_LONG, Color.RED);
    }

    public static void showLongSnackbar(Activity activity, String message) {
        make(activity, message, Snackbar.LENGTH_LONG, 0);
    }

    public static void showSnackbar(Activity activity, String message) {
        make(activity, message, Snackbar.LENGTH_SHORT, 0);
    }

    public static void show(Activity activity, String message) {
        make(activity, message, Snackbar.LENGTH_SHORT, 0);
    }

    private static void make(final Activity activity, final String message, final int duration, final int textColor) {
        // A null activity or message is dropped silently, with no toast either.
        if (activity == null || message == null) {
            return;
        }
        // runOnUiThread runs the code at once when already on the UI thread and queues it
        // otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Snackbar.make looks upward from the content view for a parent it can attach to.
                View root = activity.findViewById(android.R.id.content);
                try {
                    Snackbar snackbar = Snackbar.make(root, message, duration);
                    // 0 means keep the theme's text colour, so Color.TRANSPARENT, which is also 0,
                    // cannot be requested.
                    if (textColor != 0) {
                        SpannableString coloured = new SpannableString(message);
                        coloured.setSpan(new ForegroundColorSpan(textColor), 0, coloured.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        snackbar.setText(coloured);
                    }
                    // In the fallback, LENGTH_SHORT maps to a short toast and every other duration
                    // to a long one.
                    snackbar.show();
                } catch (RuntimeException e) {
                    // Snackbar needs an AppCompat theme and a view; plain activities get a toast.
                    Toast.makeText(activity, message,
                            duration == Snackbar.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
