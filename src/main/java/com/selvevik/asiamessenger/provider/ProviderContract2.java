/*
 * Defines the content URI for user rows, formed by appending "user" to ProviderContract's base
 * URI.
 */
package com.selvevik.asiamessenger.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class ProviderContract2 {


    public static class UserColumns implements BaseColumns {

        public static final Uri CONTENT_URI = ProviderContract.baseUri.buildUpon().appendPath("user").build();
    }


}
