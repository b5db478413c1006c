/*
 * Decoded reply for one channel's feed page: a status, the channel's header, its feeds and a
 * load-more marker.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ChannelFeedResponse {
    /**
     * Kept as the raw string from the reply. Nothing here turns it into a boolean, so callers
     * compare the text themselves.
     */
    @SerializedName("IsLoadMore")
    @Expose
    private String isLoadMore;
    @SerializedName("StatusCode")
    @Expose
    private StatusMessage statusCode;
    @SerializedName("ChannelDetails")
    @Expose
    private ChannelDetails channelDetails;
    @SerializedName("Feeds")
    @Expose
    private List<Feed> feeds = new ArrayList<>();

    public String getIsLoadMore() {
        return isLoadMore;
    }
    public List<Feed> getFeeds() {
        return feeds;
    }
    public StatusMessage getStatusCode() {
        return statusCode;
    }
    public ChannelDetails getChannelDetails() {
        return channelDetails;
    }
}
