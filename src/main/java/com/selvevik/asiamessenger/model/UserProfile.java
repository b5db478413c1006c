/*
 * Decoded user profile with identity, personal details, XMPP and TURN server settings, and feature
 * flags. Personal fields have setters so the profile can be edited locally, while the token and
 * server and credential fields are read-only. Several getters are second names for the same field,
 * so both spellings return one value.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserProfile{
    /**
     * The token and the XMPP and TURN fields have no setters; they change only when a new profile
     * is decoded.
     */
    @SerializedName("Token")
    @Expose
    private String token;
    @SerializedName("IdUser")
    @Expose
    private String idUser;
    @SerializedName("FirstName")
    @Expose
    private String firstName;
    @SerializedName("LastName")
    @Expose
    private String lastName;
    /**
     * Read from its own key, not built from first and last name, so setFirstName and setLastName
     * leave it unchanged.
     */
    @SerializedName("FullName")
    @Expose
    private String fullName;
    @SerializedName("Image")
    @Expose
    private String image;
    @SerializedName("Gender")
    @Expose
    private String gender;
    /**
     * The field and key use the spelling "Martial"; getMaritalStatus returns this same value.
     */
    @SerializedName("IdMartialStatus")
    @Expose
    private String idMartialStatus;
    /**
     * Kept as a raw string. getBirthdate returns the same field, so setDateOfBirth changes what
     * both report.
     */
    @SerializedName("DateOfBirth")
    @Expose
    private String dateOfBirth;
    @SerializedName("XmppPass")
    @Expose
    private String xmppPass;
    @SerializedName("XmppDomain")
    @Expose
    private String xmppDomain;
    /**
     * Ports are kept as strings, as sent. Nothing here parses or range-checks them, so callers
     * convert before use.
     */
    @SerializedName("XmppPort")
    @Expose
    private String xmppPort;
    /**
     * Stays a raw string; no date parsing happens here.
     */
    @SerializedName("ExpiryDate")
    @Expose
    private String expiryDate;
    @SerializedName("TurnServer")
    @Expose
    private String turnServer;
    @SerializedName("TurnServerPort")
    @Expose
    private String turnServerPort;
    @SerializedName("TurnUser")
    @Expose
    private String turnUser;
    @SerializedName("TurnPassword")
    @Expose
    private String turnPassword;
    @SerializedName("XmppVoiceDomain")
    @Expose
    private String xmppVoiceDomain;
    @SerializedName("XmppVoicePort")
    @Expose
    private String xmppVoicePort;
    /**
     * Primitive boolean, so a reply without "EnableVOIP" leaves false. isCallEnabled and
     * getEnableVoip both read it.
     */
    @SerializedName("EnableVOIP")
    @Expose
    private boolean enableVoip;
    /**
     * getGovernorateId returns this same field, so setIdProvince changes what both report.
     */
    @SerializedName("IdProvince")
    @Expose
    private String idProvince;
    /**
     * Also primitive and false when absent; isShowSub and getIsShowSub return it, as does
     * hideDeactivation below default to false.
     */
    @SerializedName("IsShowSub")
    @Expose
    private boolean isShowSub;
    @SerializedName("IdPackage")
    @Expose
    private String idPackage;
    @SerializedName("HideDeactivation")
    @Expose
    private boolean hideDeactivation;
    public boolean isShowSub() {
        return isShowSub;
    }
    public String getIdPackage() {
        return idPackage;
    }
    public boolean getEnableVoip() {
        return enableVoip;
    }
    public String getFirstName() {
        return firstName;
    }
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
    public String getLastName() {
        return lastName;
    }
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
    public String getFullName() {
        return fullName;
    }
    public String getImage() {
        return image;
    }
    public void setImage(String image) {
        this.image = image;
    }
    public String getGender() {
        return gender;
    }
    public void setGender(String gender) {
        this.gender = gender;
    }
    public String getIdUser() {
        return idUser;
    }
    public String getIdMartialStatus() {
        return idMartialStatus;
    }
    public void setIdMartialStatus(String idMartialStatus) {
        this.idMartialStatus = idMartialStatus;
    }
    public String getDateOfBirth() {
        return dateOfBirth;
    }
    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }
    public String getXmppPass() {
        return xmppPass;
    }
    public String getXmppDomain() {
        return xmppDomain;
    }
    public String getXmppPort() {
        return xmppPort;
    }
    public String getExpiryDate() {
        return expiryDate;
    }
    public String getTurnServer() {
        return turnServer;
    }
    public String getTurnServerPort() {
        return turnServerPort;
    }
    public String getTurnUser() {
        return turnUser;
    }
    public String getTurnPassword() {
        return turnPassword;
    }
    public String getXmppVoiceDomain() {
        return xmppVoiceDomain;
    }
    public String getXmppVoicePort() {
        return xmppVoicePort;
    }
    public String getIdProvince() {
        return idProvince;
    }
    public void setIdProvince(String idProvince) {
        this.idProvince = idProvince;
    }
    public boolean getHideDeactivation() {
        return hideDeactivation;
    }

    public String getUserId() {
        return idUser;
    }

    public String getToken() {
        return token;
    }

    public String getBirthdate() {
        return dateOfBirth;
    }

    public String getMaritalStatus() {
        return idMartialStatus;
    }

    public String getGovernorateId() {
        return idProvince;
    }

    public boolean isCallEnabled() {
        return enableVoip;
    }

    public boolean getIsShowSub() {
        return isShowSub;
    }
}
