/*
 * Builds the simplest discovery request: a user id and the queue of pending LikeRequest entries,
 * with no filters.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryRequest {
    @SerializedName("Iduser")
    @Expose
    private String userId;

    @SerializedName("DiscoveryQueue")
    @Expose
    private List<LikeRequest> discoveryQueue = new ArrayList<>();

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDiscoveryQueue(List<LikeRequest> discoveryQueue) {
        this.discoveryQueue = discoveryQueue;
    }
}
