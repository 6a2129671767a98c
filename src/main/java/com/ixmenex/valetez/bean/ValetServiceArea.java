/*
 * Describes a valet service area as listed to the user, with its location id, name, booking lead
 * value, image URL and distance.
 */
package com.ixmenex.valetez.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ValetServiceArea {

    @Expose
    @SerializedName("vsl_id")
    private int locationId;

    @Expose
    @SerializedName("vsl_name")
    private String name;

    @Expose
    @SerializedName("book_before")
    private int bookBefore;

    @Expose
    @SerializedName("img_url")
    private String imageUrl;

    /**
     * Holds the distance in kilometres. The list adapter shows it in metres when its whole part is
     * 0.
     */
    @Expose
    @SerializedName("distance")
    private float distance;

    public float getDistance() {
        return distance;
    }

    public int getLocationId() {
        return locationId;
    }

    public int getBookBefore() {
        return bookBefore;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
