/*
 * Holds one booking as read from JSON by Gson, with pick-up and return details nested as separate
 * objects. The state, name, vehicle and flag fields all map from snake_case keys.
 */
package com.ixmenex.valetez.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Booking {

    @Expose
    @SerializedName("state")
    private String bookingStatus;

    @Expose
    @SerializedName("pickup")
    private BookingDetails pickUpDetails;

    @Expose
    @SerializedName("return")
    private BookingDetails returnDetails;

    @Expose
    @SerializedName("first_name")
    private String firstName;

    @Expose
    @SerializedName("vehicle_number")
    private String vehicleNumber;

    @Expose
    @SerializedName("id")
    private String bookingId;

    @Expose
    @SerializedName("booking_state_text")
    private String bookingStateText;

    /**
     * The cancelled, rejected and no-show flags are kept as raw strings from the JSON, so callers
     * must compare text rather than test booleans.
     */
    @Expose
    @SerializedName("cancelled")
    private String cancelledFlag;

    /**
     * Being a primitive int, this reads as 0 when the key is absent, which looks the same as a
     * zero amount.
     */
    @Expose
    @SerializedName("payable")
    private int totalAmountPaid;

    @Expose
    @SerializedName("rejected")
    private String rejectedFlag;

    @Expose
    @SerializedName("no_show")
    private String noShowFlag;

    private String month;

    public void setMonth(String month) {
        this.month = month;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public String getBookingStatus() {
        return bookingStatus;
    }


    public BookingDetails getPickUpDetails() {
        return pickUpDetails;
    }

    public BookingDetails getReturnDetails() {
        return returnDetails;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getBookingId() {
        return bookingId;
    }

    public String getBookingStateText() {
        return bookingStateText;
    }

    public String getCancelledFlag() {
        return cancelledFlag;
    }

    public int getTotalAmountPaid() {
        return totalAmountPaid;
    }

    public String getRejectedFlag() {
        return rejectedFlag;
    }

    public String getNoShowFlag() {
        return noShowFlag;
    }
}
