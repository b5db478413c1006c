/*
 * Builds a discovery request that sends the pending LikeRequest queue together with search filters
 * for age range, location, distance, gender, province and country. Unlike the plainer
 * DiscoveryRequest, each filter has a getter as well as a setter, so a screen can read the current
 * values back from the same object. Every filter value is text; any number parsing happens outside
 * this class.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryFilterRequest {
    @SerializedName("Iduser")
    @Expose
    private String userId;

    @SerializedName("DiscoveryQueue")
    @Expose
    private List<LikeRequest> discoveryQueue = new ArrayList<>();

    /**
     * The age range is given as two strings, "FilterAgeFrom" and "FilterAgeTo". Nothing here
     * checks that from is not greater than to or that either value is numeric.
     */
    @SerializedName("FilterAgeTo")
    @Expose
    private String filterAgeTo;

    @SerializedName("FilterAgeFrom")
    @Expose
    private String filterAgeFrom;

    @SerializedName("FilterLocation")
    @Expose
    private String filterLocation;

    @SerializedName("FilterDistance")
    @Expose
    private String filterDistance;

    @SerializedName("FilterGender")
    @Expose
    private String filterGender;

    @SerializedName("IdProvince")
    @Expose
    private String provinceId;

    @SerializedName("IdCountry")
    @Expose
    private String countryId;

    private String extra;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Keeps the caller's list object as is, so changes the caller makes to the list afterwards are
     * also sent.
     */
    public void setDiscoveryQueue(List<LikeRequest> discoveryQueue) {
        this.discoveryQueue = discoveryQueue;
    }


    public String getFilterAgeTo() {
        return filterAgeTo;
    }

    public void setFilterAgeTo(String filterAgeTo) {
        this.filterAgeTo = filterAgeTo;
    }

    public String getFilterAgeFrom() {
        return filterAgeFrom;
    }

    public void setFilterAgeFrom(String filterAgeFrom) {
        this.filterAgeFrom = filterAgeFrom;
    }

    public String getFilterLocation() {
        return filterLocation;
    }

    public void setFilterLocation(String filterLocation) {
        this.filterLocation = filterLocation;
    }

    public String getFilterDistance() {
        return filterDistance;
    }

    public void setFilterDistance(String filterDistance) {
        this.filterDistance = filterDistance;
    }

    public String getFilterGender() {
        return filterGender;
    }

    public void setFilterGender(String filterGender) {
        this.filterGender = filterGender;
    }

    public String getProvinceId() {
        return provinceId;
    }

    public void setProvinceId(String provinceId) {
        this.provinceId = provinceId;
    }

    public String getCountryId() {
        return countryId;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    public String getExtra(){
        return extra;
    }

    public void setExtra(String value){
        this.extra = value;
    }
}
