/*
 * Pair of coordinates kept as strings and mapped to the keys "Lat" and "Long". Setters and getters
 * pass values through unchanged, with no parsing or range check.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Location2 {
    @SerializedName(value = "Lat")
    @Expose
    private String latitude;
    @SerializedName(value = "Long")
    @Expose
    private String longitude;
    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }
    public String getLongitude() {
        return longitude;
    }
    public String getLatitude() {
        return latitude;
    }
}
