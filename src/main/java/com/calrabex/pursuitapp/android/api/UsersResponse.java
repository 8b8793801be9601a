package com.calrabex.pursuitapp.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for a user list reply: {"data": [users], "meta": {"pagination": {...}}}.
 */
public class UsersResponse {
    @SerializedName("data")
    private List<User> users;
    private Meta meta;

    public List<User> getUsers() {
        return users;
    }

    public Meta getMeta() {
        return meta;
    }
}
