// Stand-in for the Google Maps SDK's Marker: one marker on the stand-in map, drawn as a small
// tappable ImageView showing its icon. Equality is identity, so markers work as map keys.
package com.google.android.gms.maps.model;

import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A marker on the map. Its view shows the icon and carries the title as content description, so a
 * test can find it by title.
 */
public final class Marker {

    private final ImageView view;
    private final LatLng position;
    private String title;
    private String snippet;
    private boolean infoWindowShown;

    /**
     * Made by GoogleMap.addMarker, which owns the view and places it on the map.
     */
    public Marker(MarkerOptions options, ImageView view) {
        this.view = view;
        this.position = options.position;
        if (options.icon != null) {
            setIcon(options.icon);
        } else {
            view.setImageResource(android.R.drawable.presence_busy);
        }
        setTitle(options.title);
        this.snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        view.setContentDescription(title);
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        view.setImageResource(icon.resId);
    }

    /**
     * Takes the marker's view off the map.
     */
    public void remove() {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
