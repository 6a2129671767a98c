/*
 * Describes one parking place read from JSON, including rates, hours and several yes/no-style
 * markers kept as strings. It also carries a status that the app sets itself. Identity is by id
 * alone, so two objects with the same id are equal even when their other fields differ.
 */
package com.ixmenex.valetez.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Parking {

    @Expose
    private String id;

    @Expose
    private String name;

    @Expose
    @SerializedName("lat")
    private String latitude;

    @Expose
    @SerializedName("long")
    private String longitude;

    @Expose
    @SerializedName("car_per_hour_rate")
    private String perHourRate;

    @Expose
    @SerializedName("special_yn")
    private String specialPlaceOrNot;

    @Expose
    @SerializedName("car_flat_rate")
    private String flatRate;

    @Expose
    @SerializedName("opening_time")
    private String openingTime;

    @Expose
    @SerializedName("closing_time")
    private String closingTime;

    @Expose
    private String charged;

    @Expose
    @SerializedName("crowd_sourced")
    private String crowdSourced;

    @Expose
    @SerializedName("verified")
    private String verified;

    private String status;


    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getPerHourRate() {
        return perHourRate;
    }

    public String getOpeningTime() {
        return openingTime;
    }

    public String getClosingTime() {
        return closingTime;
    }

    public String getCharged() {
        return charged;
    }

    public String getFlatRate() {
        return flatRate;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only ids, so a set or map keeps at most one Parking per id. The call needs a
        // non-null id on this object.
        return o instanceof Parking && getId().equals(((Parking) o).getId());
    }

    @Override
    public int hashCode()
    {
        // Matches equals by hashing the id alone, and so also needs the id to be set before the
        // object goes into a hash-based collection.
        return getId().hashCode();
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSpecialPlaceOrNot() {
        return specialPlaceOrNot;
    }

    public String getCrowdSourced() {
        return crowdSourced;
    }

    public String getVerified() {
        return verified;
    }
}
