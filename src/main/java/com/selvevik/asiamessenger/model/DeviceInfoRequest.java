/*
 * Request body whose caller sets the user id, push id, IMSI and PIN code. Gson writes them under
 * lower-camel keys such as "idUser", unlike the "IdUser" key other requests here use.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceInfoRequest {
    @SerializedName("idUser")
    @Expose
    private String idUser;
    @SerializedName("pushId")
    @Expose
    private String pushId;
    @SerializedName("imsi")
    @Expose
    private String imsi;
    @SerializedName("pinCode")
    @Expose
    private String pinCode;

    public void setIdUser(String idUser) {
        this.idUser = idUser;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }
}
