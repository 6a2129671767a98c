// Stand-in for the Google Maps SDK's CameraUpdate: a camera move, held as target and zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Where the camera goes: a target point and a zoom level. Made by {@link CameraUpdateFactory}.
 */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
