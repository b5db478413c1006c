/*
 * Defines the content URI for channel rows: the shared base URI from ProviderContract with the
 * path "channel" appended.
 */
package com.selvevik.asiamessenger.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class ChannelProviderContract {

    public static class ChannelContract implements BaseColumns {

        public static final Uri CONTENT_URI = ProviderContract.baseUri.buildUpon()
                .appendPath("channel").build();

    }
}
