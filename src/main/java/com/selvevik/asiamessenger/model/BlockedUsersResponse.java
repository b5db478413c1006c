/*
 * Decoded reply carrying a status and a list of users. The list is read from the key
 * "BlockeddUser", which Gson matches letter for letter, so changing that spelling would leave the
 * list empty.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BlockedUsersResponse {
    @SerializedName("StatusCode")
    @Expose
    private StatusMessage statusCode;
    @SerializedName("BlockeddUser")
    @Expose
    private List<UserModel> blockedUsers = new ArrayList<>();
    public List<UserModel> getBlockedUsers() {
        return blockedUsers;
    }
    public StatusMessage getStatusCode() {
        return statusCode;
    }
}
