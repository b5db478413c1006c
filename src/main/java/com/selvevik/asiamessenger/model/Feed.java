/*
 * One feed item, either decoded by Gson from the annotated keys or built by the fourteen-argument
 * constructor. Numbers and the active flag use wrapper types, so a key missing from the JSON
 * leaves null rather than 0 or false, and callers must check before unboxing. Width and height
 * stay strings and are never parsed here.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Feed {
    @SerializedName(value = "IdFeed")
    @Expose
    private Integer feedId;
    @SerializedName(value = "FeedNumber")
    @Expose
    private Integer feedNumber;
    @SerializedName(value = "IdFacebookFeed")
    @Expose
    private String facebookFeedId;
    @SerializedName(value = "IdChannel")
    @Expose
    private Integer channelId;
    @SerializedName(value = "Description")
    @Expose
    private String Description;
    @SerializedName(value = "ChannelTitle")
    @Expose
    private String channelTitle;
    @SerializedName(value = "FeedImage")
    @Expose
    private String feedImage;
    @SerializedName(value = "ChannelImage")
    @Expose
    private String channelImage;
    @SerializedName(value = "MediaType")
    @Expose
    private Integer mediaType;
    @SerializedName(value = "URL")
    @Expose
    private String URL;
    @SerializedName(value = "Created")
    @Expose
    private String created;
    @SerializedName(value = "IsActive")
    @Expose
    private Boolean isActive;
    @SerializedName(value = "Width")
    @Expose
    private String width;
    @SerializedName(value = "Height")
    @Expose
    private String height;
    /**
     * Carries no annotation. A plain Gson reads it from a key named "Title", while a Gson limited
     * to exposed fields skips it, leaving null unless the constructor set it.
     */
    String Title;
    public String getTitle() {
        return Title;
    }
    public Integer getFeedId() {
        return feedId;
    }

    public Integer getFeedNumber() {
        return feedNumber;
    }

    public String getFacebookFeedId() {
        return facebookFeedId;
    }

    public Integer getChannelId() {
        return channelId;
    }

    public String getDescription() {
        return Description;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public String getFeedImage() {
        return feedImage;
    }

    public String getChannelImage() {
        return channelImage;
    }

    public Integer getMediaType() {
        return mediaType;
    }

    public String getURL() {
        return URL;
    }

    public String getCreated() {
        return created;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    /**
     * feedId is not among the parameters, so a Feed built here has a null feedId and only decoded
     * feeds carry one. Every other field, including Title, comes from an argument, in this order.
     */
    public Feed(Integer feedNumber, String facebookFeedId, Integer channelId, String description, String channelTitle, String feedImage, String channelImage, Integer mediaType, String URL, String created, Boolean isActive, String width, String height, String title) {
        this.feedNumber = feedNumber;
        this.facebookFeedId = facebookFeedId;
        this.channelId = channelId;
        Description = description;
        this.channelTitle = channelTitle;
        this.feedImage = feedImage;
        this.channelImage = channelImage;
        this.mediaType = mediaType;
        this.URL = URL;
        this.created = created;
        this.isActive = isActive;
        this.width = width;
        this.height = height;
        Title = title;
    }
}
