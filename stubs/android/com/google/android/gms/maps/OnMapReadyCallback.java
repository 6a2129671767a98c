// Stand-in for the Google Maps SDK's OnMapReadyCallback: told when a SupportMapFragment's map
// exists.
package com.google.android.gms.maps;

/**
 * Receives the map from {@link SupportMapFragment#getMapAsync(OnMapReadyCallback)}.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
