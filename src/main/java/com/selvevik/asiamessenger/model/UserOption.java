/*
 * Builds a request that sends one option string for a user, together with a token.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserOption {
    @SerializedName("Token")
    @Expose
    private String token;

    @SerializedName("IdUser")
    @Expose
    private String userId;

    @SerializedName("Option")
    @Expose
    private String option;

    public void setOption(String option) {
        this.option = option;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Writes the same option field as setOption, so the value from the later of the two calls is
     * the one sent under "Option".
     */
    public void setSearchId(String searchId) {
        this.option = searchId;
    }
}
