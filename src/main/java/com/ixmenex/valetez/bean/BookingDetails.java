/*
 * Holds one leg of a booking, pick-up or return, as mapped by Gson from JSON keys. It covers the
 * place, rating, assigned valet, coordinates, three timestamp strings and limits tied to the
 * location.
 */
package com.ixmenex.valetez.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BookingDetails {

    @Expose
    private String id;

    @SerializedName("location_name")
    @Expose
    private String locationName;

    @Expose
    private String rating;

    @Expose
    private Valet valet;

    /**
     * The coordinates are boxed Doubles, so they stay null when the key is missing, and unboxing
     * them then would throw.
     */
    @SerializedName("lat")
    @Expose
    private Double latitude;

    @SerializedName("long")
    @Expose
    private Double longitude;

    @SerializedName("requested_at")
    @Expose
    private String requestedTime;

    @SerializedName("dropped_at")
    @Expose
    private String droppedTime;

    @SerializedName("picked_at")
    @Expose
    private String pickedTime;

    /**
     * The int fields default to 0 when their keys are absent, so 0 cannot be told apart from a
     * missing value.
     */
    @SerializedName("book_before")
    @Expose
    private int bookBefore;

    @SerializedName("vsl_id")
    @Expose
    private int partnerId;

    @SerializedName("cancel_before")
    @Expose
    private int cancelBefore;

    @SerializedName("free_today")
    @Expose
    private String freeToday;

    public String getId() {
        return id;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getRating() {
        return rating;
    }

    public Valet getValet() {
        return valet;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getRequestedTime() {
        return requestedTime;
    }

    public String getDroppedTime() {
        return droppedTime;
    }

    public String getPickedTime() {
        return pickedTime;
    }

    public int getBookBefore() {
        return bookBefore;
    }

    public int getPartnerId() {
        return partnerId;
    }

    public int getCancelBefore() {
        return cancelBefore;
    }

    public String getFreeToday() {
        return freeToday;
    }
}
