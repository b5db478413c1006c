/*
 * One country with its id, name and country code, and its provinces nested under "Province". The
 * province list starts empty, so a country without that key gives an empty list.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Country {
    @SerializedName("Id")
    @Expose
    private String Id;
    @SerializedName("Name")
    @Expose
    private String name;
    @SerializedName("CountryCode")
    @Expose
    private String countryCode;
    @SerializedName("Province")
    @Expose
    private List<Province> provinces = new ArrayList<>();

    public List<Province> getProvinces() {
        return provinces;
    }

    public String getName() {
        return name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getId() {
        return Id;
    }
}
