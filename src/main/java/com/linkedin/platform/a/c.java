package com.linkedin.platform.a;

/**
 * Listener to be returned when API call error occurs
 */
public interface c {
  /**
   * Invoked on error
   */
  public void a(com.linkedin.platform.errors.b apiError);

  /**
   * Second callback with no arguments, invoked separately from the error callback.
   */
  public void aN();
}
