// Stand-in for the Google Maps SDK's LatLng: a plain latitude/longitude pair in degrees.
package com.google.android.gms.maps.model;

/**
 * A point on the map given by latitude and longitude in degrees.
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
