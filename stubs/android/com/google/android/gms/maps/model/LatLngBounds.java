// Stand-in for the Google Maps SDK's LatLngBounds: the two corners of a search area. The Places
// stand-in takes it as a bias and ignores it.
package com.google.android.gms.maps.model;

/**
 * A rectangle on the map given by its south-west and north-east corners.
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
