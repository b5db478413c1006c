/*
 * Builds the request that saves a user's notification and privacy switches, with every switch sent
 * as a string under the keys shown. The user id has a setter but no getter. The other switches
 * have both, so a screen can fill the request, read it back and then send it. Keys differ from
 * NotificationSettings in case and spelling for the nearby and birthday switches.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotificationSettingsRequest {

    @SerializedName("IdUser")
    @Expose
    private String userId;

    @SerializedName("EnableIdUser")
    @Expose
    private String enableIdUser;

    @SerializedName("EnableNumber")
    @Expose
    private String enableNumber;

    @SerializedName("EnableLocation")
    @Expose
    private String enableLocation;

    @SerializedName("ChannelsNotification")
    @Expose
    private String channelsNotification;

    /**
     * The key here is "NearbyNotification", with a capital N in the second word, while
     * NotificationSettings reads "Nearbynotification".
     */
    @SerializedName("NearbyNotification")
    @Expose
    private String nearbyNotification;

    @SerializedName("ChatNotificatin")
    @Expose
    private String chatNotification;

    /**
     * The key here is "EnableBirthDay", while NotificationSettings reads "EnableBirthDaye", so a
     * value read from one cannot be sent under the other's key without going through the
     * accessors.
     */
    @SerializedName("EnableBirthDay")
    @Expose
    private String enableBirthDay;

    @SerializedName("BirthdayNotification")
    @Expose
    private String birthdayNotification;

    public String getEnableNumber() {
        return enableNumber;
    }

    public void setEnableNumber(String enableNumber) {
        this.enableNumber = enableNumber;
    }

    public String getChannelsNotification() {
        return channelsNotification;
    }

    public void setChannelsNotification(String channelsNotification) {
        this.channelsNotification = channelsNotification;
    }

    public String getNearbyNotification() {
        return nearbyNotification;
    }

    public void setNearbyNotification(String nearbyNotification) {
        this.nearbyNotification = nearbyNotification;
    }

    public String getChatNotification() {
        return chatNotification;
    }

    public void setChatNotification(String chatNotification) {
        this.chatNotification = chatNotification;
    }

    public String getBirthdayNotification() {
        return birthdayNotification;
    }

    public void setBirthdayNotification(String birthdayNotification) {
        this.birthdayNotification = birthdayNotification;
    }

    /**
     * The user id can only be set, because no getter is defined, and it is sent under "IdUser".
     */
    public void setUserId(String userId){
        this.userId = userId;
    }

    public String getEnableIdUser() {
        return enableIdUser;
    }

    public void setEnableIdUser(String enableIdUser) {
        this.enableIdUser = enableIdUser;
    }

    public String getEnableLocation() {
        return enableLocation;
    }

    public void setEnableLocation(String enableLocation) {
        this.enableLocation = enableLocation;
    }

    public String getEnableBirthDay() {
        return enableBirthDay;
    }

    public void setEnableBirthDay(String enableBirthDay) {
        this.enableBirthDay = enableBirthDay;
    }
}
