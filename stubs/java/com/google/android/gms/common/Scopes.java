// Stand-in for Google Play services (not served here): OAuth scope names.
package com.google.android.gms.common;

public final class Scopes {
    public static final String PROFILE = "profile";
    public static final String EMAIL = "email";
    public static final String PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
}
