/*
 * Wraps a login reply as a status string plus the user details found under "data".
 */
package com.ixmenex.valetez.bean;

import com.google.gson.annotations.Expose;

public class UserLoginResponse {

    @Expose
    private String status;

    @Expose
    private UserDetails data;

    public String getStatus() {
        return status;
    }

    public UserDetails getData() {
        return data;
    }
}
