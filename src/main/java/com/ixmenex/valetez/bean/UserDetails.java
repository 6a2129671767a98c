/*
 * Carries the session data returned at login: the auth token, the user id and the user's referral
 * code, each mapped from a snake_case key.
 */
package com.ixmenex.valetez.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserDetails {

    @Expose
    @SerializedName("auth_token")
    private String authToken;

    @Expose
    @SerializedName("user_id")
    private String userId;

    @Expose
    @SerializedName("referrer_code")
    private String referrerCode;

    public String getUserId() {
        return userId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getReferrerCode() {
        return referrerCode;
    }
}
