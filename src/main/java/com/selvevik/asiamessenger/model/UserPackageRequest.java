/*
 * Request body naming a user and a package, both as strings under "IdUser" and "IdPackage". The
 * caller sets them, and nothing here checks them.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserPackageRequest {
    @SerializedName("IdUser")
    @Expose
    private String idUser;
    @SerializedName("IdPackage")
    @Expose
    private String idPackage;

    public void setIdPackage(String idPackage) {
        this.idPackage = idPackage;
    }
    public void setIdUser(String idUser) {
        this.idUser = idUser;
    }
}
