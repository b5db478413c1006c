/*
 * Receives the channel lists page from Gson: three separate channel lists (recommended, joined,
 * created), one load-more flag for each list and a StatusMessage.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ChannelListResponse {
    /**
     * The three lists start empty, so a getter returns an empty list rather than null when the
     * JSON has no key for it. The getters return these list objects themselves, so a caller that
     * changes a list also changes this response.
     */
    @SerializedName("RecommendedChannels")
    @Expose
    private List<Channel> recommendedChannels = new ArrayList<>();

    @SerializedName("JoinedChannel")
    @Expose
    private List<Channel> joinedChannels = new ArrayList<>();

    @SerializedName("CreatedChannel")
    @Expose
    private List<Channel> createdChannels = new ArrayList<>();

    /**
     * The load-more flags are strings and not booleans, so callers must compare their text to
     * decide whether to ask for another page.
     */
    @SerializedName("IsLoadMoreRecommended")
    @Expose
    private String isLoadMoreRecommended;

    @SerializedName("IsLoadMoreJoined")
    @Expose
    private String isLoadMoreJoined;

    @SerializedName("IsLoadMoreCreated")
    @Expose
    private String isLoadMoreCreated;

    @SerializedName("StatusCode")
    @Expose
    private StatusMessage statusCode;


    public String getIsLoadMoreRecommended(){ return isLoadMoreRecommended; }
    public String getIsLoadMoreJoined(){ return isLoadMoreJoined; }
    public String getIsLoadMoreCreated(){ return isLoadMoreCreated; }

    public List<Channel> getRecommendedChannels(){
        return recommendedChannels;
    }

    public List<Channel> getJoinedChannels(){
        return joinedChannels;
    }

    public List<Channel> getCreatedChannels(){
        return createdChannels;
    }


    public StatusMessage getStatusCode(){
        return statusCode;
    }




}
