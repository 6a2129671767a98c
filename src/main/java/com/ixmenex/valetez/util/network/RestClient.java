package com.ixmenex.valetez.util.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit service for the backend.
 */
public class RestClient {

    /**
     * The backend's base URL: the system property "valetez.base_url" when set, so a run can point
     * the app at another server.
     */
    public static String getBaseUrl() {
        return System.getProperty("valetez.base_url", "https://api.parking-app.example/api/v3/");
    }

    private final MyApiEndpointInterface apiService;

    public RestClient() {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();
        OkHttpClient client = new OkHttpClient.Builder().cache(null).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        apiService = retrofit.create(MyApiEndpointInterface.class);
    }

    public MyApiEndpointInterface getApiService() {
        return apiService;
    }
}
