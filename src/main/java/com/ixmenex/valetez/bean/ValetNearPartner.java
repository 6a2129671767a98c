/*
 * Describes a return location near a partner, read from JSON. It gives the location's id, name,
 * coordinates, whether it has a partner, hourly rate, booking lead value, opening hours and a
 * free-today marker with its short text.
 */
package com.ixmenex.valetez.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ValetNearPartner {

    @Expose
    @SerializedName("id")
    private String valetNearPartnerId;

    /**
     * The JSON key "name" is mapped here, so this holds the location's name under a field named
     * for returns.
     */
    @Expose
    @SerializedName("name")
    private String returnLocationName;

    @Expose
    @SerializedName("lat")
    private Double latitude;

    @Expose
    @SerializedName("long")
    private Double longitude;

    /**
     * Kept as a string flag, so callers test its text, not a boolean.
     */
    @Expose
    @SerializedName("has_partner")
    private String hasPartner;

    @Expose
    @SerializedName("per_hour_rate")
    private String perHourRate;

    /**
     * Defaults to 0 when absent, while the coordinates, being Doubles, stay null.
     */
    @Expose
    @SerializedName("book_before")
    private int bookBefore;

    @Expose
    @SerializedName("opening_time")
    private String openingTime;

    @Expose
    @SerializedName("closing_time")
    private String closingTime;

    @Expose
    @SerializedName("free_today")
    private String freeToday;

    @Expose
    @SerializedName("free_today_short_desc")
    private String freeTodayMessage;

    public ValetNearPartner() {

    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getValetNearPartnerId() {
        return valetNearPartnerId;
    }

    public String getReturnLocationName() {
        return returnLocationName;
    }

    public String getHasPartner() {
        return hasPartner;
    }

    public String getPerHourRate() {
        return perHourRate;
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

    public String getFreeToday() {
        return freeToday;
    }

    public String getFreeTodayMessage() {
        return freeTodayMessage;
    }
}
