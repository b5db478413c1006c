/*
 * Defines the content URI for governorate rows: the shared base URI from ProviderContract with the
 * path "governorate" appended.
 */
package com.selvevik.asiamessenger.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class GovernorateProviderContract {

    public static class GovernorateContract implements BaseColumns {

        public static final Uri CONTENT_URI = ProviderContract.baseUri.buildUpon()
                .appendPath("governorate").build();

    }
}
