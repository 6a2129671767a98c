package com.ixmenex.valetez.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The valet assigned to one leg of a booking (BookingDetails.valet).
 */
public class Valet {

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("phone")
    private String phone;

    /**
     * Image URL, loaded with Picasso.
     */
    @Expose
    @SerializedName("image")
    private String image;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getImage() {
        return image;
    }
}
