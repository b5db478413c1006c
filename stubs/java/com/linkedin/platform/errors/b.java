// Stand-in for the LinkedIn Mobile SDK (not served here), by the obfuscated name the app calls:
// errors.b is LIAuthError, the error of a failed or cancelled sign-in.
package com.linkedin.platform.errors;

public class b {
    private final String message;

    public b(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
