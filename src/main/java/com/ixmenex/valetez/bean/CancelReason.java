package com.ixmenex.valetez.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One reason for cancelling a booking, from the config's cancellation_reasons. checked is the
 * row's selection in CancelReasonsDialog and is never sent or received.
 */
public class CancelReason {

    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("description")
    private String description;

    private boolean checked;

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
