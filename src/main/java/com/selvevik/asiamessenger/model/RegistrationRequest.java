/*
 * A write-only Gson model for an outgoing request: callers fill it through the setters and
 * serialisation writes each field under its @SerializedName key. Renaming a Java field keeps the
 * wire name, but editing an annotation changes what is sent.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RegistrationRequest {

	/**
	 * A field left unset stays null, and Gson leaves null fields out of its output unless
	 * serializeNulls is enabled.
	 */
	@Expose
	@SerializedName("mcc")
	private String mcc;

	@Expose
	@SerializedName("mnc")
	private String mnc;

	@Expose
	@SerializedName("imsi")
	private String imsi;

	/**
	 * The Java name is countryCode but the JSON key is the all-lowercase "countrycode".
	 */
	@Expose
	@SerializedName("countrycode")
	private String countryCode;

	@Expose
	@SerializedName("mobile")
	private String mobile;

	@Expose
	@SerializedName("pushid")
	private String pushId;

	@Expose
	@SerializedName("idApplication")
	private String idApplication;

	public void setMcc(String mcc) {
		this.mcc = mcc;
	}

	public void setMnc(String mnc) {
		this.mnc = mnc;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setPushId(String pushId) {
		this.pushId = pushId;
	}

	public void setIdApplication(String idApplication) {
		this.idApplication = idApplication;
	}

}
