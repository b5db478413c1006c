/*
 * One contact as it goes into ContactSyncRequest2's lists: the number under the key
 * "contactmsisdn" and the name under "name", both set by the caller before Gson writes them.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Contact {
    @SerializedName("contactmsisdn")
    @Expose
    private String contactMsisdn;
    @SerializedName("name")
    @Expose
    private String name;

    public String getContactMsisdn() {
        return contactMsisdn;
    }

    public void setContactMsisdn(String contactMsisdn) {
        this.contactMsisdn = contactMsisdn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
