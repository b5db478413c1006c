/*
 * Describes one user as Gson reads it from JSON keys such as "IdUser" and "MSISDN", and carries
 * the same data between Android components as a Parcelable. writeToParcel flattens every field
 * into a fixed 25-slot string array, and the Parcel constructor reads the slots back by index. The
 * helpers toText and parseOrNull turn the nullable Integer fields into decimal text and back. The
 * four reservedN fields have no JSON annotations and can be reached both through reservedN
 * accessors and through alias accessors such as getIsMatch, so each pair of names shares one
 * value. Several other alias getters return existing fields under other names.
 */
package com.selvevik.asiamessenger.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserModel implements Parcelable {
    @SerializedName("IdUser")
    @Expose
    private Integer idUser;

    @SerializedName("FirstName")
    @Expose
    private String firstName;

    @SerializedName("LastName")
    @Expose
    private String lastName;

    @SerializedName("FullName")
    @Expose
    private String fullName;

    @SerializedName("Name")
    @Expose
    private String name;

    @SerializedName("MSISDN")
    @Expose
    private String msisdn;

    @SerializedName("IdMaritialStatus")
    @Expose
    private Integer maritalStatusId;

    @SerializedName("DateOfBirth")
    @Expose
    private String dateOfBirth;

    @SerializedName("Gender")
    @Expose
    private String gender;

    @SerializedName("Image")
    @Expose
    private String image;

    @SerializedName("CountryCode")
    @Expose
    private String countryCode;

    @SerializedName("XmppDomain")
    @Expose
    private String xmppDomain;

    @SerializedName("XmppPort")
    @Expose
    private String xmppPort;

    @SerializedName("Age")
    @Expose
    private Integer age;

    @SerializedName("IsLiked")
    @Expose
    private Integer isLiked;

    @SerializedName("IsLikeYou")
    @Expose
    private Integer isLikeYou;

    @SerializedName("IsBlocked")
    @Expose
    private Integer isBlocked;

    @SerializedName("Province")
    @Expose
    private String province;

    @SerializedName("Country")
    @Expose
    private String country;

    /**
     * Only the latitude and longitude of this nested Location2 are written to the parcel, so any
     * other state it holds is lost in a parcel round trip.
     */
    @SerializedName("Location")
    @Expose
    private Location2 location;


    private Integer reserved1 = 0;
    private Integer reserved2 = 0;
    private Integer reserved3 = 0;
    private Integer reserved4 = 0;


    /**
     * Declaring the Parcel constructor removes the implicit no-argument one. This explicit
     * constructor restores it for plain creation and for Gson, and it keeps the reservedN
     * initialisers running.
     */
    public UserModel(){

    }

    /**
     * Reads the 25-slot string array that writeToParcel produces. The index of every slot must
     * stay the same in both methods, or values land in the wrong fields. The Integer slots are
     * parsed back from decimal text, so a slot that holds non-numeric text makes parseInt throw
     * NumberFormatException.
     */
    public UserModel(Parcel in) {
        // The size must equal the length written by writeToParcel. readStringArray fills this
        // array in place, and Android's Parcel throws when the written length differs.
        String[] result = new String[25];
        in.readStringArray(result);
        // parseOrNull keeps a missing id missing: null stays null, and text "42" becomes 42.
        setIdUser(parseOrNull(result[0]));
        setFirstName(result[1]);
        setLastName(result[2]);
        setFullName(result[3]);
        setName(result[4]);
        setMsisdn(result[5]);
        setGender(result[6]);
        setMaritalStatusId(parseOrNull(result[7]));
        setDateOfBirth(result[8]);
        setImage(result[9]);
        setCountryCode(result[10]);
        setXmppDomain(result[11]);
        setXmppPort(result[12]);
        setIsBlocked(parseOrNull(result[13]));
        // The reserved slots use Integer.parseInt directly. For example "0" becomes 0, but a null
        // or non-numeric slot throws NumberFormatException and the whole read fails.
        setReserved3(Integer.parseInt(result[14]));
        setReserved2(Integer.parseInt(result[15]));
        setIsLiked(parseOrNull(result[16]));
        setIsLikeYou(parseOrNull(result[17]));
        setReserved1(Integer.parseInt(result[18]));
        setReserved4(Integer.parseInt(result[19]));
        setProvince(result[20]);
        setCountry(result[21]);
        // age has no setter, so the field is assigned directly here.
        age = parseOrNull(result[22]);
        // A Location2 is built when at least one coordinate is present. For example, latitude
        // "1.5" with a null longitude gives a location whose longitude is null. When both are
        // null, location stays null, so a location written with both coordinates null comes back
        // as no location at all.
        if (result[23] != null || result[24] != null) {
            location = new Location2();
            location.setLatitude(result[23]);
            location.setLongitude(result[24]);
        }
    }


    public String getProvince(){
        return province;
    }

    public void setProvince(String value){
        province = value;
    }

    public String getCountry(){
        return country;
    }

    public void setCountry(String value){
        country = value;
    }

    /**
     * No setter exists for the location, so it is filled only by Gson or by the Parcel
     * constructor.
     */
    public Location2 getLocation(){
        return location;
    }


    public Integer getIdUser() {
        return idUser;
    }

    public void setIdUser(Integer idUser) {
        this.idUser = idUser;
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

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public Integer getMaritalStatusId() {
        return maritalStatusId;
    }

    public void setMaritalStatusId(Integer maritalStatusId) {
        this.maritalStatusId = maritalStatusId;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getXmppDomain() {
        return xmppDomain;
    }

    public void setXmppDomain(String xmppDomain) {
        this.xmppDomain = xmppDomain;
    }

    public String getXmppPort() {
        return xmppPort;
    }

    public void setXmppPort(String xmppPort) {
        this.xmppPort = xmppPort;
    }

    /**
     * age has no setter either; Gson and the Parcel constructor are the only writers.
     */
    public Integer getAge() {
        return age;
    }

    public Integer getIsLiked() {
        return isLiked;
    }

    public void setIsLiked(Integer isLiked) {
        this.isLiked = isLiked;
    }

    public Integer getIsLikeYou() {
        return isLikeYou;
    }

    public void setIsLikeYou(Integer isLikeYou) {
        this.isLikeYou = isLikeYou;
    }

    public Integer getIsBlocked() {
        return isBlocked;
    }

    public void setIsBlocked(Integer isBlocked) { this.isBlocked = isBlocked; }

    /**
     * reserved1 is the same value that getIsMatch and setIsMatch use, so setting it through either
     * name changes both.
     */
    public Integer getReserved1() {
        return reserved1;
    }

    public void setReserved1(Integer reserved1) {
        this.reserved1 = reserved1;
    }

    /**
     * reserved2 is the same value as getIsFavorite and setIsFavorite.
     */
    public Integer getReserved2() {
        return reserved2;
    }

    public void setReserved2(Integer reserved2) {
        this.reserved2 = reserved2;
    }

    /**
     * reserved3 is the same value as getIsDiscover and setIsDiscover.
     */
    public Integer getReserved3() {
        return reserved3;
    }

    public void setReserved3(Integer reserved3) {
        this.reserved3 = reserved3;
    }

    /**
     * reserved4 is the same value that getIsPymk returns. It has no alias setter, so setReserved4
     * is the only way to change it.
     */
    public Integer getReserved4() {
        return reserved4;
    }

    public void setReserved4(Integer reserved4) {
        this.reserved4 = reserved4;
    }


    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Integers are stored as decimal text. For example, idUser 42 becomes
        // "42", and the constructor parses it back to 42.
        String[] result = new String[25];
        // Slots 7, 13, 16, 17 and 22 go through toText in the same way, so a null Integer is
        // written as a null slot and read back as null.
        result[0] = toText(getIdUser());
        result[1] = getFirstName();
        result[2] = getLastName();
        result[3] = getFullName();
        result[4] = getName();
        result[5] = getMsisdn();
        result[6] = getGender();
        result[7] = toText(getMaritalStatusId());
        result[8] = getDateOfBirth();
        result[9] = getImage();
        result[10] = getCountryCode();
        result[11] = getXmppDomain();
        result[12] = getXmppPort();
        result[13] = toText(getIsBlocked());
        // The reserved slots are built by string concatenation. For example, a reserved3 of 0
        // becomes "0", which the constructor parses back with Integer.parseInt.
        result[14] = "" + getReserved3();
        result[15] = "" + getReserved2();
        result[16] = toText(getIsLiked());
        result[17] = toText(getIsLikeYou());
        result[18] = "" + getReserved1();
        result[19] = "" + getReserved4().intValue();
        result[20] = getProvince();
        result[21] = getCountry();
        result[22] = toText(getAge());
        // With no location, both coordinate slots are null, which is the case the constructor
        // checks to leave location null.
        result[23] = location == null ? null : location.getLatitude();
        result[24] = location == null ? null : location.getLongitude();
        // The array is written as one unit, length first and then each string, so null slots keep
        // their place.
        dest.writeStringArray(result);
    }

    /**
     * Keeps null as null instead of turning it into text, so parseOrNull can restore a missing
     * value.
     */
    private static String toText(Integer value) {
        return value == null ? null : value.toString();
    }

    /**
     * Any non-numeric text, such as "abc", makes parseInt throw NumberFormatException, which the
     * Parcel constructor does not catch.
     */
    private static Integer parseOrNull(String text) {
        return text == null ? null : Integer.parseInt(text);
    }


    /**
     * Android rebuilds Parcelables through a public static field that must be named CREATOR.
     * createFromParcel passes the work to the Parcel constructor, and newArray supplies typed
     * arrays.
     */
    public static final Parcelable.Creator<UserModel> CREATOR = new Parcelable.Creator<UserModel>() {
        @Override
        public UserModel createFromParcel(Parcel source) {
            return new UserModel(source);
        }

        @Override
        public UserModel[] newArray(int size) {
            return new UserModel[size];
        }
    };

    /**
     * Returns idUser under another name, the same value as getIdUser.
     */
    public Integer getUserId() {
        return idUser;
    }

    /**
     * Returns dateOfBirth under another name.
     */
    public String getBirthdate() {
        return dateOfBirth;
    }

    /**
     * Returns maritalStatusId under another name, the same value as getMaritalStatusId.
     */
    public Integer getMaritalStatus() {
        return maritalStatusId;
    }

    /**
     * Returns the province field, so it always matches getProvince.
     */
    public String getGovernorate() {
        return province;
    }

    /**
     * Reads reserved1, the same value as getReserved1.
     */
    public Integer getIsMatch() {
        return reserved1;
    }

    public void setIsMatch(Integer isMatch) {
        this.reserved1 = isMatch;
    }

    public Integer getIsFavorite() {
        return reserved2;
    }

    public void setIsFavorite(Integer isFavorite) {
        this.reserved2 = isFavorite;
    }

    public Integer getIsDiscover() {
        return reserved3;
    }

    public void setIsDiscover(Integer isDiscover) {
        this.reserved3 = isDiscover;
    }

    /**
     * Reads reserved4, so it matches getReserved4; there is no setIsPymk.
     */
    public Integer getIsPymk() {
        return reserved4;
    }
}
