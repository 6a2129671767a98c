// Stand-in for the Places API's AutocompletePrediction: one suggestion for typed text, made from a
// place of GeoDataApi's built-in list.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

/**
 * A suggested place: its id and its full text "name, address".
 */
public final class AutocompletePrediction {

    private final Place place;

    AutocompletePrediction(Place place) {
        this.place = place;
    }

    public String getPlaceId() {
        return place.getId();
    }

    /**
     * The style that would mark the matched part is ignored.
     */
    public CharSequence getFullText(CharacterStyle matchStyle) {
        return place.getName() + ", " + place.getAddress();
    }
}
