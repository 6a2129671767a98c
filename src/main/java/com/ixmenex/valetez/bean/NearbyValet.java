/*
 * Describes a valet location near the user, giving its location id, coordinates, booking lead
 * value and opening hours. All values come from Gson mapping of snake_case keys.
 */
package com.ixmenex.valetez.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NearbyValet {

    @Expose
    @SerializedName("vsl_id")
    private String valetLocationId;

    /**
     * Unlike other beans here, the coordinates arrive as strings and must be parsed before any
     * numeric use.
     */
    @Expose
    @SerializedName("lat")
    private String latitude;

    @Expose
    @SerializedName("long")
    private String longitude;

    @Expose
    @SerializedName("book_before")
    private int bookBefore;

    @Expose
    @SerializedName("opening_time")
    private String openingTime;

    @Expose
    @SerializedName("closing_time")
    private String closingTime;

    public String getValetLocationId() {
        return valetLocationId;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public int getBookBefore() {
        return bookBefore;
    }

    public String getOpeningTime() {
        return openingTime;
    }

    public String getClosingTime() {
        return closingTime;
    }
}
