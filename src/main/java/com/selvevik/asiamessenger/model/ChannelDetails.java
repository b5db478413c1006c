/*
 * Decoded header of a channel's feed reply: title, description, image, subscription count and
 * status, read-only once Gson fills them.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChannelDetails {
    @SerializedName("Title")
    @Expose
    private String Title;

    @SerializedName("Description")
    @Expose
    private String Description;

    @SerializedName("Image")
    @Expose
    private String image;

    /**
     * The JSON key is spelled "NumberofSubscription" with a lower-case o, unlike the
     * "NumberOfSubscription" key Channel uses. Gson compares keys exactly.
     */
    @SerializedName("NumberofSubscription")
    @Expose
    private String numberOfSubscription;

    @SerializedName("ChannelStatus")
    @Expose
    private String channelStatus;

    public String getTitle() {
        return Title;
    }
    public String getDescription() {
        return Description;
    }
    public String getImage() {
        return image;
    }
    public String getNumberOfSubscription() {
        return numberOfSubscription;
    }
    public String getChannelStatus() {
        return channelStatus;
    }
}
