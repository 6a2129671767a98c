package com.ixmenex.valetez.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A city area the service covers, offered by NoValetFoundDialog when no valet is near the user.
 */
public class ServiceArea {

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("lat")
    private double latitude;

    @Expose
    @SerializedName("long")
    private double longitude;

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
