/*
 * Builds a request that describes a map area for a user as four corner points, each a Location2
 * under its own key ("NearLeft", "FarLeft", "NearRight", "FarRight").
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LocationBounds {

    @SerializedName("Iduser")
    @Expose
    private String userId;


    /**
     * The corners are separate objects, and nothing here checks that they form a valid area or
     * that all four are set before sending.
     */
    @SerializedName("NearLeft")
    @Expose
    private Location2 nearLeft;


    @SerializedName("FarLeft")
    @Expose
    private Location2 farLeft;


    @SerializedName("NearRight")
    @Expose
    private Location2 nearRight;

    @SerializedName("FarRight")
    @Expose
    private Location2 farRight;


    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setNearLeft(Location2 nearLeft) {
        this.nearLeft = nearLeft;
    }

    public void setFarLeft(Location2 farLeft) {
        this.farLeft = farLeft;
    }

    public void setNearRight(Location2 nearRight) {
        this.nearRight = nearRight;
    }

    public void setFarRight(Location2 farRight) {
        this.farRight = farRight;
    }
}
