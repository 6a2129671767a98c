/*
 * Describes a partner place read from JSON, with its id, name, image URL, coordinates, category,
 * address and a message with its header.
 */
package com.ixmenex.valetez.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Partner {

    @Expose
    @SerializedName("id")
    private int partnerId;

    @Expose
    @SerializedName("partner_name")
    private String partnerName;

    @Expose
    @SerializedName("img_url")
    private String partnerImageUrl;

    /**
     * The coordinates stay null when missing, while partnerId, an int, falls back to 0.
     */
    @Expose
    @SerializedName("lat")
    private Double latitude;

    @Expose
    @SerializedName("long")
    private Double longitude;

    @Expose
    @SerializedName("category_name")
    private String categoryName;

    @Expose
    @SerializedName("address")
    private String address;

    @Expose
    @SerializedName("message")
    private String partnerMessage;

    @Expose
    @SerializedName("message_header")
    private String messageHeader;

    public int getPartnerId() {
        return partnerId;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public String getPartnerImageUrl() {
        return partnerImageUrl;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getAddress() {
        return address;
    }

    public String getPartnerMessage() {
        return partnerMessage;
    }

    public String getMessageHeader() {
        return messageHeader;
    }
}
