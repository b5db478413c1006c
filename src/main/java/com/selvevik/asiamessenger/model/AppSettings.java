/*
 * Holds application-wide settings that Gson fills from JSON keys such as "ApiLink", "Privacy",
 * "Terms" and "BadWord". Every field is exposed only through a getter, so an instance cannot be
 * changed after parsing except from inside this package.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppSettings {
    @SerializedName("ApiLink")
    @Expose
    String apiLink;

    @SerializedName("Privacy")
    @Expose
    private String privacy;

    @SerializedName("Terms")
    @Expose
    private String terms;

    @SerializedName("Faq")
    @Expose
    private String faq;

    @SerializedName("Rights")
    @Expose
    private String rights;

    @SerializedName("BadWord")
    @Expose
    private String badWord;

    @SerializedName("ShareMsg")
    @Expose
    private String shareMsg;

    @SerializedName("CreateChannelMsg")
    @Expose
    private String createChannelMsg;

    public String getApiLink(){
        return apiLink;
    }

    public String getShareMsg(){
        return shareMsg;
    }

    public String getCreateChannelMsg(){
        return createChannelMsg;
    }

    public String getPrivacy(){
        return privacy;
    }

    public String getTerms(){
        return terms;
    }

    public String getFaq(){
        return faq;
    }

    public String getRights(){
        return rights;
    }

    public String getBadWord(){
        return badWord;
    }

    /**
     * Reads the same apiLink field as getApiLink, so the two getters always return the same value;
     * no separate key is parsed for it.
     */
    public String getAppLink(){
        return apiLink;
    }
}
