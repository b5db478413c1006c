package com.selvevik.asiamessenger.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * User rows; the same URI as ProviderContract.UserColumns.
 */
public class UserContract {

    public static class UserColumns implements BaseColumns {

        public static final Uri CONTENT_URI = ProviderContract.UserColumns.CONTENT_URI;
    }
}
