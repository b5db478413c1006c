package com.selvevik.asiamessenger.utils;

import android.support.v4.content.ContextCompat;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;

/**
 * Colours of the app's theme that the feed adapters use behind images still loading.
 */
public enum AppTheme {
    INSTANCE;

    public int getPlaceholderColor() {
        return ContextCompat.getColor(ApplicationContext.getContext(), R.color.grey);
    }

    public int getBackgroundColor() {
        return ContextCompat.getColor(ApplicationContext.getContext(), R.color.dark_grey);
    }
}
