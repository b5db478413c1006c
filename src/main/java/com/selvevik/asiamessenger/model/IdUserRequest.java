/*
 * Request body with one field, the user id, written under the key "IdUser".
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IdUserRequest {
    @SerializedName("IdUser")
    @Expose
    private String idUser;

    public void setIdUser(String idUser) {
        this.idUser = idUser;
    }
}
