package com.selvevik.asiamessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Users found by a search, as APIService hands them over (the "Results" of the Search reply).
 */
public class UserSearchResult {
    @SerializedName("Results")
    @Expose
    private List<UserModel> users = new ArrayList<>();

    public List<UserModel> getUsers() {
        return users;
    }
}
