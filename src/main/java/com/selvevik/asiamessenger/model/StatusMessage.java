/*
 * Status block nested in the replies here, with a code and a message read from the lower-case keys
 * "code" and "messagetodisplay".
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StatusMessage {
    @SerializedName("code")
    @Expose
    private String code;

    public String getCode() {
        return code;
    }

    public String getMessageToDisplay() {
        return messageToDisplay;
    }

    @SerializedName("messagetodisplay")
    @Expose
    private String messageToDisplay;
}
