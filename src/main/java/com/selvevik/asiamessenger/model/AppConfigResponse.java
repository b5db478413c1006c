/*
 * Holds one decoded configuration reply. Gson fills each field from the JSON key named in its
 * annotation, and callers read the result only through getters, since there are no setters. The
 * reply bundles a status, an update link, a user profile, two settings objects, three user lists,
 * countries and packages.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AppConfigResponse {
    @SerializedName("StatusCode")
    @Expose
    private StatusMessage statusCode;
    @SerializedName("UpdateLink")
    @Expose
    private String updateLink;
    @SerializedName("Profile")
    @Expose
    private UserProfile profile;
    @SerializedName("About")
    @Expose
    private AppSettings about;
    @SerializedName("Settings")
    @Expose
    private NotificationSettings settings;
    /**
     * Every list starts empty, so when Gson builds this object and the reply omits a key, the
     * getter returns an empty list instead of null. An explicit JSON null still leaves null.
     */
    @SerializedName("Favorite")
    @Expose
    private List<UserModel> favorites = new ArrayList<>();
    @SerializedName("DiscoveryQueue")
    @Expose
    private List<UserModel> discoveryQueue = new ArrayList<>();
    @SerializedName("Matches")
    @Expose
    private List<UserModel> matches = new ArrayList<>();
    @SerializedName("Country")
    @Expose
    private List<Country> countries = new ArrayList<>();
    @SerializedName("Packages")
    @Expose
    private List<Package> packages = new ArrayList<>();

    public List<Package> getPackages() {
        return packages;
    }

    public UserProfile getProfile() {
        return profile;
    }
    public AppSettings getAbout() {
        return about;
    }
    public NotificationSettings getSettings() {
        return settings;
    }
    public List<UserModel> getFavorites() {
        return favorites;
    }
    public List<UserModel> getDiscoveryQueue() {
        return discoveryQueue;
    }
    public List<UserModel> getMatches() {
        return matches;
    }
    public List<Country> getCountries() {
        return countries;
    }
    public StatusMessage getStatusCode() {
        return statusCode;
    }

    public String getUpdateLink() {
        return updateLink;
    }
}
