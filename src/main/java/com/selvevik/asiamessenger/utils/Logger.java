/*
 * Writes to logcat under one tag. debug and logErrorIfDebug depend on debugEnabled, while info and
 * logErrorIfEnabled always log.
 */
package com.selvevik.asiamessenger.utils;

import android.util.Log;

/**
 * App-wide log helper; debug output only while debugEnabled is set.
 */
public class Logger {

    private static final String TAG = "AsiaMessenger";

    /**
     * Public and mutable, so any code can turn it on or off, and only later calls are affected.
     */
    public static boolean debugEnabled = true;

    public static void debug(String message) {
        if (debugEnabled) {
            // String.valueOf logs a null message as "null" instead of passing null to Log.
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void logErrorIfDebug(String message) {
        if (debugEnabled) {
            Log.e(TAG, String.valueOf(message));
        }
    }

    public static void logErrorIfEnabled(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
