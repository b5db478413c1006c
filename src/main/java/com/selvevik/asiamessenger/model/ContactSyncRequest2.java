/*
 * Request body for a contact sync. The caller sets the user id, the country code and three contact
 * lists (new, updated and deleted), and Gson writes them under the annotated keys. With no
 * getters, the object is only read back by serialization.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ContactSyncRequest2 {
    @SerializedName("IdUser")
    @Expose
    private String idUser;
    @SerializedName("CountryCode")
    @Expose
    private String countryCode;
    @SerializedName("NewContacts")
    @Expose
    private List<Contact> newContacts = new ArrayList<>();
    @SerializedName("UpdatedContacts")
    @Expose
    private List<Contact> updatedContacts = new ArrayList<>();
    @SerializedName("DeletedContacts")
    @Expose
    private List<Contact> deletedContacts = new ArrayList<>();

    public void setIdUser(String idUser) {
        this.idUser = idUser;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it appear in the request.
     * Passing null replaces the empty default.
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
}
