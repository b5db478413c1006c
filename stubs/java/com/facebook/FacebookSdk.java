// Stand-in for the Facebook SDK (not served here): sdkInitialize only keeps the application
// context; sign-in goes through the plain screen stubs.signin.SignInActivity.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
