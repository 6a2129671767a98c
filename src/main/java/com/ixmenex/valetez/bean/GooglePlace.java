package com.ixmenex.valetez.bean;

/**
 * One place suggestion: its place id and the text shown for it. toString gives the text, so an
 * ArrayAdapter row shows it.
 */
public class GooglePlace {

    private final String placeId;
    private final CharSequence description;

    public GooglePlace(String placeId, CharSequence description) {
        this.placeId = placeId;
        this.description = description;
    }

    public String getPlaceId() {
        return placeId;
    }

    public CharSequence getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description.toString();
    }
}
