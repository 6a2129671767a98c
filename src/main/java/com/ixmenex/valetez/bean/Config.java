/*
 * Holds app settings read from JSON: a config id, the app version string, an acceptance value and
 * the list of cancellation reasons offered to the user.
 */
package com.ixmenex.valetez.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Config {

    @Expose
    @SerializedName("config_id")
    private String configId;

    @Expose
    @SerializedName("app_version")
    private String appVersion;

    @Expose
    private String accepted;

    /**
     * This is null if the key is absent, not an empty list.
     */
    @Expose
    @SerializedName("cancellation_reasons")
    private ArrayList<CancelReason> cancelReasons;

    public String getConfigId() {
        return configId;
    }

    public String getAccepted() {
        return accepted;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public ArrayList<CancelReason> getCancelReasons() {
        return cancelReasons;
    }
}
