package com.selvevik.asiamessenger.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Channel rows as the channel lists read them; the same URI as ChannelProviderContract's.
 */
public class AppContract {

    public static class ChannelEntry implements BaseColumns {

        public static final Uri CONTENT_URI = ChannelProviderContract.ChannelContract.CONTENT_URI;
    }
}
