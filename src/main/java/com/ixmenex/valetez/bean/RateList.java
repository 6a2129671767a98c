/*
 * Holds one label and value pair of a rate card. Being Serializable, it can be passed whole in
 * intent or bundle extras.
 */
package com.ixmenex.valetez.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class RateList implements Serializable {

    @Expose
    private String label;

    @Expose
    private String value;

    public RateList() {

    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
