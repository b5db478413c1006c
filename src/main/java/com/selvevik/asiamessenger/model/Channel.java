/*
 * Carries one channel's details as strings, plus an int type, with getters only, so values are
 * fixed once built. Instances come either from the ten-argument constructor or from Gson, which
 * matches each annotated field to the JSON key named on it.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Channel {
    /**
     * Has no annotation. A plain Gson reads it from a key named "type", while a Gson that keeps
     * only exposed fields leaves it 0 after decoding, so set it through the constructor.
     */
    private int type;
    @SerializedName("IdChannel")
    @Expose
    private String channelId;
    @SerializedName("IdLanguage")
    @Expose
    private String languageId;
    @SerializedName("Name")
    @Expose
    private String name;
    @SerializedName("Description")
    @Expose
    private String Description;
    @SerializedName("Image")
    @Expose
    private String image;
    @SerializedName("URL")
    @Expose
    private String URL;
    @SerializedName("NumberOfSubscription")
    @Expose
    private String numberOfSubscription;
    @SerializedName("Created")
    @Expose
    private String created;
    @SerializedName("ChannelState")
    @Expose
    private String channelState;

    /**
     * Takes values in field order. The subscription count and creation time stay strings and are
     * not parsed here.
     */
    public Channel(int type, String channelId, String languageId, String name, String description, String image, String URL, String numberOfSubscription, String created, String channelState) {
        this.type = type;
        this.channelId = channelId;
        this.languageId = languageId;
        this.name = name;
        Description = description;
        this.image = image;
        this.URL = URL;
        this.numberOfSubscription = numberOfSubscription;
        this.created = created;
        this.channelState = channelState;
    }

    public String getChannelState() {
        return channelState;
    }

    public int getType() {
        return type;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getLanguageId() {
        return languageId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return Description;
    }

    public String getImage() {
        return image;
    }

    public String getURL() {
        return URL;
    }

    public String getNumberOfSubscription() {
        return numberOfSubscription;
    }

    public String getCreated() {
        return created;
    }
}
