/*
 * Request body holding one user id, written under the all-lower-case key "iduser" rather than
 * "IdUser".
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserIdRequest {
    @SerializedName("iduser")
    @Expose
    private String userId;

    public void setUserId(String userId){
        this.userId = userId;
    }
}
