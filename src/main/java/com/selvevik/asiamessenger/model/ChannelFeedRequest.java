/*
 * Builds a request for one page of a channel's feed, made of a user id, a channel id and a
 * "LastFeedNumber" cursor, all sent as strings through Gson.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChannelFeedRequest {

    @SerializedName("Iduser")
    @Expose
    private String userId;

    @SerializedName("LastFeedNumber")
    @Expose
    private String lastFeedNumber;

    @SerializedName("IdChannel")
    @Expose
    private String channelId;


    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setLastFeedNumber(String lastFeedNumber) {
        this.lastFeedNumber = lastFeedNumber;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }
}
