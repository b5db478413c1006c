/*
 * Request body with a user id and a last feed number, both strings, written under "IdUser" and
 * "LastFeedNumber". The number is neither checked nor parsed.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LastFeedRequest {
    @SerializedName("IdUser")
    @Expose
    private String idUser;

    @SerializedName("LastFeedNumber")
    @Expose
    private String lastFeedNumber;
    public void setLastFeedNumber(String lastFeedNumber) {
        this.lastFeedNumber = lastFeedNumber;
    }
    public void setIdUser(String s) {
        this.idUser = s;
    }
}
