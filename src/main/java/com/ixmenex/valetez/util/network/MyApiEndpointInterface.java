/*
 * Declares the backend's endpoints for Retrofit, and RestClient turns this interface into a
 * working service. Every call is a POST to a path relative to the base URL. Each returns the raw
 * ResponseBody, so callers parse the JSON themselves. Each Map body is sent as a JSON object of
 * strings through the Gson converter. A Retrofit Call runs once, so a new one is made for each
 * request.
 */
package com.ixmenex.valetez.util.network;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The backend's calls. Each takes the auth token from the login and a JSON body of strings.
 */
public interface MyApiEndpointInterface {

    /**
     * config and login carry no Authorization header; every call below them does.
     */
    @POST("config")
    Call<ResponseBody> config(@Body Map<String, String> body);

    @POST("login")
    Call<ResponseBody> login(@Body Map<String, String> body);

    /**
     * The token is sent exactly as passed, so the stored auth_token must already be in the form
     * the server expects.
     */
    @POST("nearby_valets")
    Call<ResponseBody> nearbyValets(@Header("Authorization") String authToken, @Body Map<String, String> body);

    @POST("bookings")
    Call<ResponseBody> bookingsList(@Header("Authorization") String authToken, @Body Map<String, String> body);

    @POST("book_valet")
    Call<ResponseBody> bookValet(@Header("Authorization") String authToken, @Body Map<String, String> body);

    @POST("booking")
    Call<ResponseBody> booking(@Header("Authorization") String authToken, @Body Map<String, String> body);

    @POST("cancel_pickup")
    Call<ResponseBody> cancelPickup(@Header("Authorization") String authToken, @Body Map<String, String> body);

    @POST("cancel_offline_booking")
    Call<ResponseBody> cancelOfflineBooking(@Header("Authorization") String authToken, @Body Map<String, String> body);

    @POST("offline_booking_details")
    Call<ResponseBody> offlineBookingDetails(@Header("Authorization") String authToken, @Body Map<String, String> body);

    /**
     * Used by UpdateOfflineBookingDialog with request_id, vehicle_no and phone; the reply holds a
     * boolean status.
     */
    @POST("update_offline_booking")
    Call<ResponseBody> updateOfflineBooking(@Header("Authorization") String authToken, @Body Map<String, String> body);

    @POST("verify_offline_booking")
    Call<ResponseBody> verifyOfflineBooking(@Header("Authorization") String authToken, @Body Map<String, String> body);

    @POST("payable_amount")
    Call<ResponseBody> payableAmount(@Header("Authorization") String authToken, @Body Map<String, String> body);

    @POST("rate_valet")
    Call<ResponseBody> rateValet(@Header("Authorization") String authToken, @Body Map<String, String> body);

    @POST("request_return")
    Call<ResponseBody> requestReturn(@Header("Authorization") String authToken, @Body Map<String, String> body);

    @POST("return_locations")
    Call<ResponseBody> returnLocations(@Header("Authorization") String authToken, @Body Map<String, String> body);

    @POST("long_term_parking_request")
    Call<ResponseBody> longTermParkingRequest(@Header("Authorization") String authToken, @Body Map<String, String> body);

    /**
     * The only call that sends a token but no body.
     */
    @POST("form_data")
    Call<ResponseBody> formData(@Header("Authorization") String authToken);

    @POST("valet_near_partner")
    Call<ResponseBody> valetNearPartner(@Header("Authorization") String authToken, @Body Map<String, String> body);

    @POST("rate_list")
    Call<ResponseBody> rateList(@Header("Authorization") String authToken, @Body Map<String, String> body);

    @POST("valet_location_info")
    Call<ResponseBody> valetLocationInfo(@Header("Authorization") String authToken, @Body Map<String, String> body);

    @POST("partners_nearby")
    Call<ResponseBody> partnersNearBy(@Header("Authorization") String authToken, @Body Map<String, String> body);

    @POST("track_user_location")
    Call<ResponseBody> trackUserLocation(@Header("Authorization") String authToken, @Body Map<String, String> body);
}
