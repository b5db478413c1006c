// Stand-in for the LinkedIn Mobile SDK (not served here): errors.LIApiError, the error of an API
// request.
package com.linkedin.platform.errors;

public class LIApiError extends Exception {
    public LIApiError(String message) {
        super(message);
    }
}
