package com.ixmenex.valetez.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The data object of the login response.
 */
public class UserDetails {

    /**
     * auth_token lands in auhtToken, and getAuhtToken uses the same spelling.
     */
    @Expose
    @SerializedName("auth_token")
    private String auhtToken;

    @Expose
    @SerializedName("user_id")
    private String userId;

    @Expose
    @SerializedName("referrer_code")
    private String referrerCode;

    public String getUserId() {
        return userId;
    }

    public String getAuhtToken() {
        return auhtToken;
    }

    public String getReferrerCode() {
        return referrerCode;
    }
}
