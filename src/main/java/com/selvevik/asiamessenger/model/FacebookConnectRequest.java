/*
 * Builds a request that links a Facebook id to a user, with an "IsPublic" flag sent as a string.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FacebookConnectRequest {

    @SerializedName("IdUser")
    @Expose
    private String userId;

    @SerializedName("IdFacebook")
    @Expose
    private String facebookId;

    @SerializedName("IsPublic")
    @Expose
    private String isPublic;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    /**
     * The visibility flag is text, so the caller must supply exactly the form the server expects.
     */
    public void setIsPublic(String isPublic){this.isPublic = isPublic;}
}
