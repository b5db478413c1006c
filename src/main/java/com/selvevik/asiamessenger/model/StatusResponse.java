/*
 * Reply that carries only a status block. getStatus and getStatusCode return the same field, so
 * either may be used.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StatusResponse {
    @SerializedName("StatusCode")
    @Expose
    private StatusMessage statusCode;
    public StatusMessage getStatusCode() {
        return statusCode;
    }

    public StatusMessage getStatus() {
        return statusCode;
    }
}
