/*
 * A read-only Gson model of a reply. Each getter returns the value bound to the JSON key in its
 * @SerializedName: a user id, a next-step value, a status object, a key and a verification
 * message.
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NextStepResponse {

	@Expose
	@SerializedName("idUser")
	private String userId;

	@Expose
	@SerializedName("nextStep")
	private String nextStep;

	@Expose
	@SerializedName("StatusCode")
	private StatusMessage statusCode;

	@Expose
	@SerializedName("Key")
	private String key;

	@Expose
	@SerializedName("VerificationMessage")
	private String verificationMessage;

	public String getUserId() {
		return userId;
	}

	public String getNextStep() {
		return nextStep;
	}

	public StatusMessage getStatusCode() {
		return statusCode;
	}

	public String getKey() {
		return key;
	}

	public String getVerificationMessage() {
		return verificationMessage;
	}

}
