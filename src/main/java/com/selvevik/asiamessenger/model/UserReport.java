/*
 * Builds a report one user files about another, naming both users and giving separate reason texts
 * for the image, the nickname and the report in general.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserReport {

    @SerializedName("IdUserReporter")
    @Expose
    private String reporterId;

    @SerializedName("IdUserReported")
    @Expose
    private String reportedId;

    @SerializedName("ImageReason")
    @Expose
    private String imageReason;

    @SerializedName("NickNameReason")
    @Expose
    private String nickNameReason;

    /**
     * The three reason fields are independent, so the caller may set any of them, and an unset one
     * is left out under Gson's default settings.
     */
    @SerializedName("Reason")
    @Expose
    private String reason;


    public void setReporterId(String reporterId) {
        this.reporterId = reporterId;
    }

    public void setReportedId(String reportedId) {
        this.reportedId = reportedId;
    }

    public void setImageReason(String imageReason) {
        this.imageReason = imageReason;
    }

    public void setNickNameReason(String nickNameReason) {
        this.nickNameReason = nickNameReason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
