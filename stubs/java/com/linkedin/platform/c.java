// Stand-in for the LinkedIn Mobile SDK (not served here), by the obfuscated name the app calls:
// c is LISessionManager. g(Context) is getInstance; a(Activity, scope, listener, boolean) is init,
// which opens the plain sign-in screen (stubs.signin.SignInActivity) for a result;
// a(Activity, int, int, Intent) is onActivityResult, which answers the listener: aN() on a typed
// account, a(errors.b) on cancel.
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import stubs.signin.SignInActivity;

public class c {
    public static final String SERVICE = "LinkedIn";
    /** The SDK's sign-in request code. */
    public static final int REQUEST_CODE = 3672;
    private static c instance;

    private com.linkedin.platform.a.c authListener;
    private boolean sessionValid;

    public static synchronized c g(Context context) {
        if (instance == null) {
            instance = new c();
        }
        return instance;
    }

    public void a(Activity activity, com.linkedin.platform.b.a scope, com.linkedin.platform.a.c listener, boolean showGoToAppStoreDialog) {
        authListener = listener;
        activity.startActivityForResult(SignInActivity.intent(activity, SERVICE), REQUEST_CODE);
    }

    public void a(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || authListener == null) {
            return;
        }
        com.linkedin.platform.a.c listener = authListener;
        authListener = null;
        if (resultCode == Activity.RESULT_OK && SignInActivity.account(SERVICE) != null) {
            sessionValid = true;
            listener.aN();
        } else {
            sessionValid = false;
            listener.a(new com.linkedin.platform.errors.b("user cancelled"));
        }
    }

    boolean isSessionValid() {
        return sessionValid && SignInActivity.account(SERVICE) != null;
    }
}
