// Stand-in for the Google Maps SDK's UiSettings: holds the map's control settings; the stand-in
// map draws no controls.
package com.google.android.gms.maps;

/**
 * The map's user-interface settings.
 */
public final class UiSettings {

    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
