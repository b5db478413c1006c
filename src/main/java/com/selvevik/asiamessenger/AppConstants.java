/*
 * Holds one shared log tag in a mutable static field.
 */
package com.selvevik.asiamessenger;

public class AppConstants {
    public static String TAG = "GlobalChat";
}
