/*
 * Receives user search results from Gson as a list of UserModel and a StatusMessage. getStatus and
 * getUsers return the same fields as getStatusCode and getResults.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UserSearchResponse {
    /**
     * Starts as an empty list, so a response with no "Results" key gives an empty list rather than
     * null.
     */
    @SerializedName("Results")
    @Expose
    private List<UserModel> results = new ArrayList<>();

    @SerializedName("StatusCode")
    @Expose
    private StatusMessage statusCode;

    public List<UserModel> getResults(){
        return results;
    }

    public StatusMessage getStatusCode(){
        return statusCode;
    }

    public StatusMessage getStatus(){
        return statusCode;
    }

    public List<UserModel> getUsers(){
        return results;
    }
}
