package com.ixmenex.valetez.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.ixmenex.valetez.util.receiver.LocationReceiver;

/**
 * Tracks the user's location while a booking is running. Started by ConfirmBookingFragment once a
 * booking is placed and stopped by CurrentBookingFragment after a cancel. Each fix from the GPS or
 * network provider is saved as the userLat/userLong preferences (the start of the directions) and
 * handed to LocationReceiver, which sends it to the server.
 */
public class FusedLocationService extends Service {

    private static final long MIN_TIME_MS = 10 * 1000;

    private LocationManager locationManager;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            AppPreferences.setPreference("userLat", String.valueOf(location.getLatitude()));
            AppPreferences.setPreference("userLong", String.valueOf(location.getLongitude()));
            Intent intent = new Intent(FusedLocationService.this, LocationReceiver.class);
            intent.putExtra("latitude", location.getLatitude());
            intent.putExtra("longitude", location.getLongitude());
            sendBroadcast(intent);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Asking again with the same listener replaces the earlier request, so a second booking
        // does not double the updates.
        try {
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, 0, locationListener);
            }
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, 0, locationListener);
            }
        } catch (SecurityException e) {
            // Location permission not granted: nothing is tracked.
            e.printStackTrace();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
