/*
 * Defines the content URI for country rows: the shared base URI from ProviderContract with the
 * path "country" appended.
 */
package com.selvevik.asiamessenger.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class CountryProviderContract {

    public static class CountryContract implements BaseColumns {

        public static final Uri CONTENT_URI = ProviderContract.baseUri.buildUpon()
                .appendPath("country").build();

    }
}
