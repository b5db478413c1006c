/*
 * Builds the body of a contact sync call. It carries the user, app and device identity, the mobile
 * network codes, a push id and the location, plus the contact changes split into new, updated and
 * deleted lists and a queue of pending LikeRequest entries. Callers set each value through its
 * setter before Gson serialises the object.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ContactSyncRequest {

    /**
     * JSON key casing is mixed in this class: "iduser", "mcc", "mnc", "imsi", "pushid" and "idapp"
     * are lowercase, while "Longitude", "Latitude" and the list keys start with a capital letter.
     */
    @SerializedName("iduser")
    @Expose
    private String userId;

    @SerializedName("mcc")
    @Expose
    private String mcc;

    @SerializedName("mnc")
    @Expose
    private String mnc;

    @SerializedName("imsi")
    @Expose
    private String imsi;

    @SerializedName("pushid")
    @Expose
    private String pushId;

    /**
     * Coordinates travel as text, so no number formatting or rounding is applied here; the caller
     * decides the format.
     */
    @SerializedName("Longitude")
    @Expose
    private String longitude;

    @SerializedName("Latitude")
    @Expose
    private String latitude;

    @SerializedName("DeviceModel")
    @Expose
    private String deviceModel;

    @SerializedName("IsGetUsers")
    @Expose
    private String isGetUsers;

    @SerializedName("idapp")
    @Expose
    private String appId;

    @SerializedName("CountryCode")
    @Expose
    private String countryCode;

    /**
     * Each list starts empty, so an unset list is sent as an empty JSON array. The setters below
     * replace the list object rather than copying it. With Gson's default settings a list set to
     * null is left out of the JSON.
     */
    @SerializedName("NewContacts")
    @Expose
    private List<Contact> newContacts = new ArrayList<>();

    @SerializedName("UpdatedContacts")
    @Expose
    private List<Contact> updatedContacts = new ArrayList<>();

    @SerializedName("DeletedContacts")
    @Expose
    private List<Contact> deletedContacts = new ArrayList<>();

    /**
     * The same LikeRequest queue type is also sent by DiscoveryRequest and DiscoveryFilterRequest,
     * so pending entries can go out with a sync call as well.
     */
    @SerializedName("DiscoveryQueue")
    @Expose
    private List<LikeRequest> discoveryQueue = new ArrayList<>();

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public void setIsGetUsers(String isGetUsers) {
        this.isGetUsers = isGetUsers;
    }

    public void setCountryCode(String countryCode) {this.countryCode = countryCode; }

    /**
     * Keeps the caller's list object itself, so any later change the caller makes to that list
     * shows up in what is serialised.
     */
    public void setNewContacts(List<Contact> newContacts) {
        this.newContacts = newContacts;
    }

    public void setUpdatedContacts(List<Contact> updatedContacts) {
        this.updatedContacts = updatedContacts;
    }

    public void setDeletedContacts(List<Contact> deletedContacts) {
        this.deletedContacts = deletedContacts;
    }

    public void setDiscoveryQueue(List<LikeRequest> discoveryQueue) {
        this.discoveryQueue = discoveryQueue;
    }

}
