/*
 * Defines the content URI for pymk rows: the shared base URI from ProviderContract with the path
 * "pymk" appended.
 */
package com.selvevik.asiamessenger.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class PymkProviderContract {

    public static class PymkContract implements BaseColumns {

        public static final Uri CONTENT_URI = ProviderContract.baseUri.buildUpon()
                .appendPath("pymk").build();

    }
}
