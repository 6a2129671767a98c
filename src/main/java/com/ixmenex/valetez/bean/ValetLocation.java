/*
 * Describes a valet location for display, with its name, address, image URL and a message shown
 * under a header. The JSON keys are short and are mapped onto longer field names.
 */
package com.ixmenex.valetez.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ValetLocation {

    @Expose
    @SerializedName("name")
    private String valetLocationName;

    @Expose
    @SerializedName("address")
    private String valetLocationAddress;

    @Expose
    @SerializedName("img_url")
    private String valetLocationImageUrl;

    /**
     * The JSON key is plain "message", so the discount meaning in the name rests on how the server
     * fills it.
     */
    @Expose
    @SerializedName("message")
    private String valetLocationDiscountMessage;

    @Expose
    @SerializedName("message_header")
    private String messageHeader;

    public String getValetLocationName() {
        return valetLocationName;
    }

    public String getValetLocationAddress() {
        return valetLocationAddress;
    }

    public String getValetLocationImageUrl() {
        return valetLocationImageUrl;
    }

    public String getValetLocationDiscountMessage() {
        return valetLocationDiscountMessage;
    }

    public String getMessageHeader() {
        return messageHeader;
    }
}
