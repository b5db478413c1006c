package com.linkedin.platform.a;

import com.linkedin.platform.errors.LIApiError;

/**
 * Listener to be called on API call success or error
 */

public interface a {
  /**
   * Called with the parsed response when the call succeeds.
   */
  void a(b apiResponse);
  /**
   * Called instead of the success method when the call fails.
   */
  void a(LIApiError error);
}
