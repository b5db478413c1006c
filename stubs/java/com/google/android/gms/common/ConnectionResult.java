// Stand-in for Google Play services (not served here): the result codes, and the resolution of a
// Google sign-in, which opens the plain sign-in screen (stubs.signin.SignInActivity) for a result.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

import stubs.signin.SignInActivity;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int SERVICE_INVALID = 9;

    /** The service name the plain sign-in screen keeps the Google account under. */
    public static final String GOOGLE_SERVICE = "Google";

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    public boolean hasResolution() {
        return errorCode == SIGN_IN_REQUIRED;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (!hasResolution()) {
            return;
        }
        activity.startActivityForResult(SignInActivity.intent(activity, GOOGLE_SERVICE), requestCode);
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + errorCode + "}";
    }
}
