/*
 * One province of a country, with an id and name decoded from "Id" and "Name", exposed through
 * getters only.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Province {
    @SerializedName("Id")
    @Expose
    private String id;
    @SerializedName("Name")
    @Expose
    private String name;
    public String getName() {
        return name;
    }
    public String getId() {
        return id;
    }
}
