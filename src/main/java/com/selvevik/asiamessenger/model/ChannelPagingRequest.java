/*
 * Builds a paging request for the three channel lists, with one last-seen id per list, so each
 * list can be continued from its own position.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChannelPagingRequest {

    @SerializedName("IdUser")
    @Expose
    private String userId;

    /**
     * The JSON key is "LastRecomendedId" exactly as written; renaming the Java field leaves it
     * unchanged, but editing the annotation changes what the server receives.
     */
    @SerializedName("LastRecomendedId")
    @Expose
    private String lastRecommendedId;

    @SerializedName("LastJoinedId")
    @Expose
    private String lastJoinedId;

    @SerializedName("LastCreatedId")
    @Expose
    private String lastCreatedId;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setLastRecommendedId(String lastRecommendedId) {
        this.lastRecommendedId = lastRecommendedId;
    }

    public void setLastJoinedId(String lastJoinedId) {
        this.lastJoinedId = lastJoinedId;
    }

    public void setLastCreatedId(String lastCreatedId) {
        this.lastCreatedId = lastCreatedId;
    }

}
