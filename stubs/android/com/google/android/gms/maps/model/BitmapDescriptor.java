// Stand-in for the Google Maps SDK's BitmapDescriptor: holds the drawable resource id of a marker
// icon.
package com.google.android.gms.maps.model;

/**
 * A marker icon, kept as a drawable resource id.
 */
public final class BitmapDescriptor {

    final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }
}
