/*
 * Builds a request that joins or leaves a channel for a user, with the choice carried as the
 * string "IsJoin" rather than a boolean.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChannelJoinRequest {

    @SerializedName("IdUser")
    @Expose
    private String userId;

    @SerializedName("IdChannel")
    @Expose
    private String channelId;

    @SerializedName("IsJoin")
    @Expose
    private String isJoin;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setIsJoin(String isJoin){this.isJoin = isJoin;}
}
