/*
 * Receives a broadcast carrying a latitude and longitude and, when the device has a network
 * connection, posts them as strings to the server's location-tracking endpoint without blocking.
 * onReceive stores the Context in a field before calling updateRemote, which needs it for the
 * connectivity check.
 */
package com.ixmenex.valetez.util.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixmenex.valetez.util.AppPreferences;
import com.ixmenex.valetez.util.network.MyApiEndpointInterface;
import com.ixmenex.valetez.util.network.NetworkClient;
import com.ixmenex.valetez.util.network.RestClient;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocationReceiver extends BroadcastReceiver {

    /**
     * Overwritten on each onReceive and read by updateRemote, so it holds the Context of the
     * latest broadcast.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent calledIntent) {
        Log.d("LOC_RECEIVER", "Location RECEIVED!");
        this.context = context;
        // A missing extra yields -1, which String.valueOf later sends as "-1.0".
        double latitude = calledIntent.getDoubleExtra("latitude", -1);
        double longitude = calledIntent.getDoubleExtra("longitude", -1);
        //send location to server
        updateRemote(latitude,longitude);
    }

    private void updateRemote(double latitude, double longitude) {
        Log.d("LOC_RECEIVER", "Location Sent to server!" + latitude + ":" + longitude);
        // When offline, nothing is sent and the location is not kept for a later attempt.
        if (NetworkClient.isNetworkConnected(context)) {
            Map<String, String> requestBody = new HashMap<>();
            requestBody.put("lat",String.valueOf(latitude));
            requestBody.put("long",String.valueOf(longitude));
            MyApiEndpointInterface service = new RestClient().getApiService();
            // The auth token is read from preferences on every send, and enqueue runs the request
            // off the calling thread.
            Call<ResponseBody> call = service.trackUserLocation(AppPreferences.getPreference("auth_token"), requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });

        }
    }
}
