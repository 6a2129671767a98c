// Stand-in for the Places API's PlaceBuffer: the places found by GeoDataApi.getPlaceById.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * The places returned by a look-up, with the call's status.
 */
public final class PlaceBuffer {

    private final Status status;
    private final List<Place> places;

    PlaceBuffer(Status status, List<Place> places) {
        this.status = status;
        this.places = places;
    }

    public Status getStatus() {
        return status;
    }

    public int getCount() {
        return places.size();
    }

    public Place get(int position) {
        return places.get(position);
    }

    /**
     * Nothing to free in the stand-in.
     */
    public void release() {
    }
}
