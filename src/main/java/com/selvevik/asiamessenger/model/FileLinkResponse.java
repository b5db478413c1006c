/*
 * Decoded reply holding a status and a single link string, read from the snake-case key
 * "file_link" unlike the capitalized key beside it.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FileLinkResponse {
    @SerializedName("StatusCode")
    @Expose
    private StatusMessage statusCode;
    @SerializedName("file_link")
    @Expose
    private String fileLink;

    public StatusMessage getStatusCode() {
        return statusCode;
    }

    public String getFileLink() {
        return fileLink;
    }
}
