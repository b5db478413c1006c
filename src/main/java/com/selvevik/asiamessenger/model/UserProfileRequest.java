/*
 * Builds the profile update request: user id, province, names, gender, marital status and date of
 * birth, plus optional Google, Facebook and LinkedIn ids, all sent as strings. The social ids and
 * the user id have setters only. The profile fields have getters too, so an edit screen can read
 * back what it has set.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserProfileRequest {
    @SerializedName("IdUser")
    @Expose
    private String userId;

    @SerializedName("IdProvince")
    @Expose
    private String provinceId;

    @SerializedName("FirstName")
    @Expose
    private String firstName;

    @SerializedName("LastName")
    @Expose
    private String lastName;

    @SerializedName("Gender")
    @Expose
    private String gender;

    /**
     * The key is "IdMartialStatus" as written, while UserModel reads "IdMaritialStatus". UserModel
     * also holds this value as an Integer, so copying it between the two classes means converting
     * it to a string.
     */
    @SerializedName("IdMartialStatus")
    @Expose
    private String maritalStatusId;

    /**
     * The date of birth is passed through as text, so its format is whatever the caller supplies;
     * nothing here checks or converts it.
     */
    @SerializedName("DateOfBirth")
    @Expose
    private String dateOfBirth;

    /**
     * Each social id is optional. With Gson's default settings a null id is left out of the JSON
     * instead of being sent as null.
     */
    @SerializedName("GoogleId")
    @Expose
    private String googleId;

    @SerializedName("FacebookId")
    @Expose
    private String facebookId;

    @SerializedName("LinkedInId")
    @Expose
    private String linkedInId;

    public String getProvinceId() {
        return provinceId;
    }

    public void setProvinceId(String provinceId) {
        this.provinceId = provinceId;
    }

    public void setUserId(String userId){
        this.userId = userId;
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

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getMaritalStatusId() {
        return maritalStatusId;
    }

    public void setMaritalStatusId(String maritalStatusId) {
        this.maritalStatusId = maritalStatusId;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public void setLinkedInId(String linkedInId) {
        this.linkedInId = linkedInId;
    }
}
