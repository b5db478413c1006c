/*
 * Builds the body of a request that sets or clears a block between two users, sent together with a
 * token, with every value held as a string.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BlockUserRequest {
    @SerializedName("Token")
    @Expose
    private String token;


    /**
     * The JSON key here is lowercase "iduser", while other request classes use "IdUser" or
     * "Iduser".
     */
    @SerializedName("iduser")
    @Expose
    private String userId;

    @SerializedName("Idblockeduser")
    @Expose
    private String blockedUserId;

    @SerializedName("IsBlock")
    @Expose
    private String isBlock;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setBlockedUserId(String blockedUserId) {
        this.blockedUserId = blockedUserId;
    }

    public void setIsBlock(String isBlock) {
        this.isBlock = isBlock;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Writes the same isBlock field as setIsBlock, so whichever of the two setters runs last
     * decides the value sent.
     */
    public void setBlock(String block) {
        this.isBlock = block;
    }
}
