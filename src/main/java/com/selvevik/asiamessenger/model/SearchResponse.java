/*
 * Decoded search reply: a status plus the matching users under "Results". That list starts empty,
 * so a reply without the key still gives a list.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SearchResponse {
    @SerializedName("StatusCode")
    @Expose
    private StatusMessage statusCode;
    @SerializedName("Results")
    @Expose
    private List<UserModel> results = new ArrayList<>();
    public List<UserModel> getResults() {
        return results;
    }
    public StatusMessage getStatusCode() {
        return statusCode;
    }
}
