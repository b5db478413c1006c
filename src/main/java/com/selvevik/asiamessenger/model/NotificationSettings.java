/*
 * Holds a user's notification and privacy switches as Gson reads them, each switch being a string.
 * Its JSON keys do not all match NotificationSettingsRequest: this class reads
 * "Nearbynotification" and "EnableBirthDaye", while the request writes "NearbyNotification" and
 * "EnableBirthDay". Moving values between the two classes therefore has to go field by field
 * through the accessors, not through reusing the JSON.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotificationSettings {


    /**
     * enableNumber has a setter but no getter, so its value can only be read through the JSON this
     * object is serialised to.
     */
    @SerializedName("EnableNumber")
    @Expose
    private String enableNumber;

    @SerializedName("EnableIdUser")
    @Expose
    private String enableIdUser;

    @SerializedName("EnableLocation")
    @Expose
    private String enableLocation;

    @SerializedName("ChannelsNotification")
    @Expose
    private String channelsNotification;

    @SerializedName("Nearbynotification")
    @Expose
    private String nearbyNotification;

    /**
     * The key is "ChatNotificatin" as written, the same key that NotificationSettingsRequest uses,
     * so this one switch has the same JSON name in both classes.
     */
    @SerializedName("ChatNotificatin")
    @Expose
    private String chatNotification;

    @SerializedName("EnableBirthDaye")
    @Expose
    private String enableBirthDay;

    @SerializedName("BirthdayNotification")
    @Expose
    private String birthdayNotification;

    /**
     * This field has no annotations. With default Gson settings it is still written and read under
     * the name "extra"; with expose-only settings it is ignored.
     */
    private String extra;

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

    public String getChannelsNotification() {
        return channelsNotification;
    }

    public void setChannelsNotification(String channelsNotification) {
        this.channelsNotification = channelsNotification;
    }

    public void setEnableNumber(String enableNumber) {
        this.enableNumber = enableNumber;
    }

    public String getBirthdayNotification() {
        return birthdayNotification;
    }

    public void setBirthdayNotification(String birthdayNotification) {
        this.birthdayNotification = birthdayNotification;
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

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }


}
