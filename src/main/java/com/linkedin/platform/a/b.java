/*
 * Wraps one API response: a status code, the body text in hQ and a location in hR. The static
 * factory builds it from a JSON object. aM parses the body back into a JSON object when needed.
 * toString writes the three values under the same keys the factory reads.
 */
package com.linkedin.platform.a;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API response holding the status code, the response body and the location.
 */

public class b {
  private final int statusCode;
  private final String hQ;
  private final String hR;

  private static final String TAG = b.class.getSimpleName();

  /**
   * StatusCode falls back to 0 and Location to an empty string when absent, because they use the
   * opt getters. A missing responseData throws, is logged, and makes the method return null.
   */
  public static synchronized b c(JSONObject jsonObject) {
    int statusCode;
    String location;
    String responseData;

    b apiResponse = null;

    try {

      statusCode = jsonObject.optInt("StatusCode");
      location = jsonObject.optString("Location");
      responseData = jsonObject.getString("responseData");

      apiResponse = new b(statusCode, responseData, location);

    } catch (JSONException e) {
      Log.d(TAG, e.getMessage());
    }

    return apiResponse;
  }

  public b(int statusCode, String responseData, String location) {
    this.statusCode = statusCode;
    this.hQ = responseData;
    this.hR = location;
  }

  /**
   * Returns null for a null or empty body and for text that fails to parse as JSON.
   */
  public JSONObject aM() {

    if (hQ != null && !"".equals(hQ)) {

      try {

        return new JSONObject(hQ);

      } catch (JSONException e) {
        Log.d(TAG, e.getMessage(), e);
      }
    }
    return null;
  }

  @Override
  public String toString() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("StatusCode", statusCode);
      jsonObject.put("responseData", hQ);
      jsonObject.put("Location", hR);
    } catch (JSONException e) {
      Log.d(TAG, e.getMessage());
    }
    return jsonObject.toString();
  }
}
