/*
 * A Gson-parsed reply holding a status object under "StatusCode" and a list of users under
 * "Favorite".
 */
package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FavoritesResponse {

	@Expose
	@SerializedName("StatusCode")
	private StatusMessage statusCode;

	/**
	 * Starts as an empty list, so a reply without a "Favorite" key gives an empty list rather than
	 * null.
	 */
	@Expose
	@SerializedName("Favorite")
	private List<UserModel> favorites = new ArrayList<UserModel>();

	public List<UserModel> getFavorites() {
		return favorites;
	}

	public StatusMessage getStatusCode() {
		return statusCode;
	}

}
