/*
 * Decoded reply for a page of feeds: a status, the feeds, a list of users under "FriendsOfFriends"
 * and a load-more marker kept as raw text.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FeedsResponse {
    @SerializedName("IsLoadMore")
    @Expose
    private String isLoadMore;
    @SerializedName("StatusCode")
    @Expose
    private StatusMessage statusCode;
    @SerializedName("Feeds")
    @Expose
    private List<Feed> feeds = new ArrayList<>();
    /**
     * Both lists start empty, so a reply that omits either key still yields a non-null list to
     * iterate.
     */
    @SerializedName("FriendsOfFriends")
    @Expose
    private List<UserModel> friendsOfFriends = new ArrayList<>();
    public List<Feed> getFeeds() {
        return feeds;
    }
    public String getIsLoadMore() {
        return isLoadMore;
    }
    public List<UserModel> getFriendsOfFriends() {
        return friendsOfFriends;
    }
    public StatusMessage getStatusCode() {
        return statusCode;
    }
}
