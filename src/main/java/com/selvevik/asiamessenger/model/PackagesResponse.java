/*
 * Decoded reply with a status, a package list that starts empty, and a value read from the
 * lower-camel key "isCorrect" and kept as a string for callers to compare.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PackagesResponse {
    @SerializedName("StatusCode")
    @Expose
    private StatusMessage statusCode;
    @SerializedName("isCorrect")
    @Expose
    private String isCorrect;
    @SerializedName("Packages")
    @Expose
    private List<Package> packages = new ArrayList<>();

    public String getIsCorrect() {
        return isCorrect;
    }

    public List<Package> getPackages() {
        return packages;
    }

    public StatusMessage getStatusCode() {
        return statusCode;
    }
}
