/*
 * Reply with a nested status and its own top-level message. The latter is read from
 * "messageToDisplay", a different key from the nested "messagetodisplay", since Gson compares
 * case.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StatusMessageResponse {
    @SerializedName("StatusCode")
    @Expose
    private StatusMessage statusCode;

    @SerializedName("messageToDisplay")
    @Expose
    private String messageToDisplay;

    public String getMessageToDisplay(){ return messageToDisplay; }
    public StatusMessage getStatusCode() {
        return statusCode;
    }
}
