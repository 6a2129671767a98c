// Stand-in for the Google Maps SDK's GoogleMap: a plain FrameLayout with a light background on
// which each marker is a small ImageView, placed by a flat projection of its position around the
// camera target. Marker taps reach OnMarkerClickListener, other taps reach OnMapClickListener.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The map shown by a {@link SupportMapFragment}: its markers (the map view's children, each
 * tagged with its Marker), camera target and zoom, and listeners.
 */
public class GoogleMap {

    /**
     * Called when a marker's view is tapped.
     */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /**
     * Called when the map outside any marker is tapped.
     */
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final MapLayout view;
    private final UiSettings uiSettings = new UiSettings();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float zoom = 2f;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private float lastTouchX = -1;
    private float lastTouchY = -1;

    GoogleMap(Context context) {
        view = new MapLayout(context);
        view.setBackgroundColor(0xFFE8E6DF);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                return false;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMapClickListener != null) {
                    onMapClickListener.onMapClick(fromScreen(lastTouchX, lastTouchY));
                }
            }
        });
    }

    View getView() {
        return view;
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView markerView = new ImageView(view.getContext());
        final Marker marker = new Marker(options, markerView);
        markerView.setTag(marker);
        markerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMarkerClickListener != null) {
                    onMarkerClickListener.onMarkerClick(marker);
                }
            }
        });
        view.addView(markerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        zoom = update.zoom;
        view.requestLayout();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /**
     * Pixels per degree at the current zoom: 256 dp for the whole world at zoom 0, doubling per
     * level; latitude is treated like longitude (no Mercator stretch).
     */
    private double scale() {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom) / 360;
    }

    /**
     * The point under a pixel of the map view; a tap with no known position means the centre.
     */
    private LatLng fromScreen(float x, float y) {
        if (x < 0 || y < 0) {
            return cameraTarget;
        }
        double s = scale();
        return new LatLng(cameraTarget.latitude - (y - view.getHeight() / 2.0) / s,
                cameraTarget.longitude + (x - view.getWidth() / 2.0) / s);
    }

    /**
     * The map view: lays each marker view out with its bottom centre on the marker's position.
     */
    private class MapLayout extends FrameLayout {

        MapLayout(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            double s = scale();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                LatLng position = ((Marker) child.getTag()).getPosition();
                int x = (int) (getWidth() / 2.0 + (position.longitude - cameraTarget.longitude) * s);
                int y = (int) (getHeight() / 2.0 - (position.latitude - cameraTarget.latitude) * s);
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                child.layout(x - w / 2, y - h, x - w / 2 + w, y);
            }
        }
    }
}
