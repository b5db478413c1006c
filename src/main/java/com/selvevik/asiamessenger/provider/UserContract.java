package com.selvevik.asiamessenger.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * User rows; the same URI as ProviderContract2.UserColumns.
 */
public class UserContract {

    public static class UserColumns implements BaseColumns {

        public static final Uri CONTENT_URI = ProviderContract2.UserColumns.CONTENT_URI;
    }
}
