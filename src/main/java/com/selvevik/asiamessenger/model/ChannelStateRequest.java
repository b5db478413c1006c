/*
 * Builds a request that sets the state of one channel, with both the id and the state sent as
 * strings.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChannelStateRequest {
    @SerializedName("IdChannel")
    @Expose
    private String channelId;

    @SerializedName("ChannelState")
    @Expose
    private String channelState;

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setChannelState(String channelState) {
        this.channelState = channelState;
    }
}
