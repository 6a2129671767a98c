// Stand-in for the Google Maps SDK's CameraUpdateFactory: makes camera moves for GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Creates {@link CameraUpdate}s.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
