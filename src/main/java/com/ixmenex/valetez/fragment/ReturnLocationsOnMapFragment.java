/*
 * Shows a booking's pickup location and its return locations as markers on a Google map and lets
 * the user choose one as the return location. newInstance stores a preselected location id and a
 * booking id in the arguments, onCreate reads them back, onCreateView asks for the map, and
 * onMapReady registers the click listeners and starts the request. On a 200 response the pickup
 * marker is drawn first, then one marker per return location, each colored by whether it is
 * selected and whether the current time falls within its hours. Marker taps update locationId and
 * locationName, and the confirm button hands both to the target fragment and pops the back stack.
 */
package com.ixmenex.valetez.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.bean.ValetNearPartner;
import com.ixmenex.valetez.util.AppPreferences;
import com.ixmenex.valetez.util.network.MyApiEndpointInterface;
import com.ixmenex.valetez.util.network.NetworkClient;
import com.ixmenex.valetez.util.network.RestClient;
import com.ixmenex.valetez.util.widget.CustomButton;
import com.ixmenex.valetez.util.widget.CustomTextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements the map callbacks itself; the map is handed over in onMapReady, and every marker
 * method relies on googleMap having been set there first.
 */
public class ReturnLocationsOnMapFragment extends Fragment implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    /**
     * Maps each drawn marker to its location data, the pickup marker included, so tap handling can
     * read opening and closing times back from a marker.
     */
    private HashMap<Marker, ValetNearPartner> valetsHashMap;
    private GoogleMap googleMap;
    /**
     * Return locations from the response, in the order addMarkers draws them.
     */
    private ArrayList<ValetNearPartner> valetNearPartnerArrayList;
    /**
     * Return-location markers only; the pickup marker is kept apart in pickupMarker, so the loops
     * that reset icons over this list never touch it.
     */
    private ArrayList<Marker> valetMarkers;
    /**
     * Id of the chosen location; -1 means none, and onMarkerClick also sets -1 when the tapped
     * location is closed.
     */
    private int locationId = -1;
    private Activity context;
    /**
     * Sent with locationId on confirm; it is set to the pickup name when the pickup marker is
     * drawn, so confirming before any tap returns the pickup.
     */
    private String locationName = null;
    private String bookingId;
    private Marker pickupMarker;
    /**
     * Written by every checkForOpenAndClosed call; if the current time fails to parse, the
     * previous value is compared instead.
     */
    private Date currentDate;

    public ReturnLocationsOnMapFragment() {
    }

    /**
     * The argument keys written here are the ones onCreate reads back.
     */
    public static ReturnLocationsOnMapFragment newInstance(int locId, String bookingId) {
        ReturnLocationsOnMapFragment fragment = new ReturnLocationsOnMapFragment();
        Bundle args = new Bundle();
        args.putInt("locationId", locId);
        args.putString("bookingId", bookingId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for toasts, dialogs and the HomeActivity casts; the host must be a HomeActivity or
        // the back and confirm buttons throw ClassCastException.
        context = activity;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            locationId = getArguments().getInt("locationId");
            bookingId = getArguments().getString("bookingId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_return_locations_on_map, container, false);
        Button confirmLocationButton = (CustomButton) v.findViewById(R.id.buttonConfirmLocation);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map1);
        // The collections are created before getReturnLocations' callback can run, because it adds
        // to them.
        valetsHashMap = new HashMap<>();
        // The map arrives later in onMapReady, which is what starts the network request.
        mapFragment.getMapAsync(this);
        valetNearPartnerArrayList = new ArrayList<>();
        valetMarkers = new ArrayList<>();
        ((CustomTextView) v.findViewById(R.id.textViewHeader)).setText("Return Location");
        ImageButton backButton = (ImageButton) v.findViewById(R.id.imageButtonBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) context).getSupportFragmentManager().popBackStack();

            }
        });
        confirmLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment that opened this screen must have set itself as target and be a
                // ReturnRequestFragment; with no target, the button does nothing, not even closing
                // the screen.
                ReturnRequestFragment invoker = (ReturnRequestFragment) getTargetFragment();
                if (invoker != null) {
                    // locationName is still null here if no response has arrived yet, and
                    // locationId then keeps the value from newInstance.
                    invoker.getReturnLocationDetails(locationName, locationId);
                    ((HomeActivity) context).getSupportFragmentManager().popBackStack();
                }
            }
        });
        return v;
    }

    /**
     * Started from onMapReady, since the markers need the map. Runs only when a network is
     * connected; offline, or when the call fails, no markers are drawn and locationId keeps the
     * value passed to newInstance.
     */
    private void getReturnLocations() {
        if (NetworkClient.isNetworkConnected(context)) {
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
            // A client with no response cache, so each visit fetches the locations again.
            final OkHttpClient client = new OkHttpClient.Builder().cache(null).build();
            Retrofit retrofit = new Retrofit.Builder().baseUrl(RestClient.getBaseUrl()).client(client).addConverterFactory(GsonConverterFactory.create(gson)).build();
            final Map<String, String> requestBody = new HashMap<>();
            requestBody.put("id", bookingId);
            // get a client using the service definition
            MyApiEndpointInterface apiEndpointInterface = retrofit.create(MyApiEndpointInterface.class);
            // Sends the stored auth token along with a body holding only the booking id under the
            // key "id".
            Call<ResponseBody> call = apiEndpointInterface.returnLocations(AppPreferences.getPreference("auth_token"), requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                    // Any code other than 200 is ignored silently: no markers and no toast.
                    int code = res.code();
                    try {
                        if (code == 200) {
                            try {
                                JSONObject responseObject = new JSONObject(res.body().string());
                                // The pickup is drawn before the list is parsed, so it sets
                                // locationName and moves the camera even when return_locations is
                                // missing.
                                addPickupMarker(responseObject.getJSONObject("data").getJSONObject("pickup_location"));
                                valetNearPartnerArrayList.addAll(new Gson().fromJson(responseObject.getJSONObject("data").getJSONArray("return_locations").toString(), new TypeToken<List<ValetNearPartner>>() {
                                }.getType()));
                            } catch (JSONException e) {
                                // A JSON error stops parsing, but addMarkers still runs on
                                // whatever the list holds, so a missing return_locations leaves
                                // only the pickup marker.
                                e.printStackTrace();
                            }
                            addMarkers();
                        }

                    } catch (Exception e) {
                        // Reached by I/O errors while reading the body and by a
                        // NumberFormatException from a non-numeric id in addMarkers; markers drawn
                        // before the failure stay on the map.
                        e.printStackTrace();
                        Toast.makeText(context, "Something went wrong, try again!", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Toast.makeText(context, "Something went wrong, try again!", Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    /**
     * Each marker stores the id as its title and the name as its snippet, the reverse of the
     * pickup marker; onMarkerClick depends on this layout.
     */
    private void addMarkers() {
        for (ValetNearPartner valetNearPartner : valetNearPartnerArrayList) {
            Marker valetMarker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(valetNearPartner.getLatitude(), valetNearPartner.getLongitude())));
            valetMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.valetmarker_typecam_blue));
            valetMarker.setTitle(valetNearPartner.getValetNearPartnerId());
            valetMarker.setSnippet(valetNearPartner.getReturnLocationName());
            valetMarker.hideInfoWindow();

            valetMarkers.add(valetMarker);
            // The id from newInstance marks the preselected location green, and the rest are blue
            // when open and red when closed. For example, with locationId 12, location "12" gets a
            // green icon, while location "7", closed now, gets red.
            if (locationId == Integer.parseInt(valetNearPartner.getValetNearPartnerId())) {
                if (checkForOpenAndClosed(valetNearPartner.getOpeningTime(), valetNearPartner.getClosingTime())) {
                    valetMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.green_marker_typecam));
                } else {
                    valetMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.green_marker));
                }
            } else if (checkForOpenAndClosed(valetNearPartner.getOpeningTime(), valetNearPartner.getClosingTime())) {
                valetMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.valetmarker_typecam_blue));
            } else {
                valetMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.valetmarker_red));
            }
            valetsHashMap.put(valetMarker, valetNearPartner);
        }
    }


    /**
     * Stores the name as title and the id as snippet, and centers the camera on the pickup at zoom
     * 17. A JSON error skips every remaining step, so the pickup then gets no valetsHashMap entry.
     */
    private void addPickupMarker(JSONObject pickupLocationObject) {
        try {
            locationName = pickupLocationObject.getString("name");
            pickupMarker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(pickupLocationObject.getDouble("lat"), pickupLocationObject.getDouble("long"))));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pickupLocationObject.getDouble("lat"), pickupLocationObject.getDouble("long")), 17f));
            pickupMarker.setTitle(pickupLocationObject.getString("name"));
            pickupMarker.setSnippet(pickupLocationObject.getString("id"));
            // Same selection rule as addMarkers, but an unselected pickup uses the blue icons
            // whether it is open or closed.
            if (locationId == Integer.parseInt(pickupLocationObject.getString("id"))) {
                if (checkForOpenAndClosed(pickupLocationObject.getString("opening_time"), pickupLocationObject.getString("closing_time"))) {
                    pickupMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.green_marker_typecam));
                } else {
                    pickupMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.green_marker));
                }
            } else if (checkForOpenAndClosed(pickupLocationObject.getString("opening_time"), pickupLocationObject.getString("closing_time"))) {
                pickupMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.blue_marker));
            } else {
                pickupMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.blue_marker_open));
            }
            // Converted to ValetNearPartner so onMarkerClick can read its hours through the same
            // getters it uses for return locations.
            ValetNearPartner valetNearPartner = new Gson().fromJson(pickupLocationObject.toString(), ValetNearPartner.class);
            valetsHashMap.put(pickupMarker, valetNearPartner);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares time of day only. All three values are parsed with "HH:mm:ss" onto the same base
     * day, and both ends count as open. A close earlier than open runs past midnight.
     * For example, open 08:00:00 and close 20:00:00 give true at 20:00:00 and false at 20:00:01.
     */
    private boolean checkForOpenAndClosed(String openTime, String closeTime) {
        DateFormat df = new SimpleDateFormat("HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        // The fields are not zero-padded, so 9:05:03 becomes "9:5:3"; the parse still reads it
        // onto the same base day as the other two times.
        String currentTime = cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND);
        try {
            currentDate = df.parse(currentTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Date endTime = new Date();
        Date startTime = new Date();
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        try {
            endTime = timeFormat.parse(closeTime);
            startTime = timeFormat.parse(openTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Overnight case: with open 22:00:00 and close 06:00:00, 23:00:00 is not before the start
        // and gives true, while 12:00:00 is both before the start and after the end and gives
        // false.
        if (endTime.before(startTime)) {
            return !(currentDate.before(startTime) && currentDate.after(endTime));
        }
        return !(currentDate.before(startTime) || currentDate.after(endTime));
    }


    @Override
    public void onMapClick(LatLng latLng) {
        //      no-op

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        ValetNearPartner valetLocation = valetsHashMap.get(marker);
        // Pickup tapped: every return marker goes back to its open or closed color.
        if (marker.equals(pickupMarker)) {
            for (Marker valetMarker : valetMarkers) {
                ValetNearPartner valetNearPartner = valetsHashMap.get(valetMarker);
                if (checkForOpenAndClosed(valetNearPartner.getOpeningTime(), valetNearPartner.getClosingTime())) {
                    valetMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.valetmarker_typecam_blue));
                } else {
                    valetMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.valetmarker_red));
                }
            }
            if (checkForOpenAndClosed(valetLocation.getOpeningTime(), valetLocation.getClosingTime())) {
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.green_marker_typecam));
                // The pickup marker keeps the name in its title and the id in its snippet.
                locationName = marker.getTitle();
                locationId = Integer.parseInt(marker.getSnippet());
            } else {
                // A closed location clears the choice, so confirming then sends -1 with "Same as
                // pickup"; the tapped marker keeps its previous icon.
                locationId = -1;
                locationName = "Same as pickup";
                AlertDialog.Builder alert = new AlertDialog.Builder(context)
                        .setTitle("Sorry!!")
                        .setMessage("We do not have valets at this location currently")
                        .setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog = alert.create();
                if(!context.isFinishing()) {
                    alertDialog.show();
                }
            }
        } else {
            // Return marker tapped: the pickup goes back to its unselected blue icon, with its
            // hours looked up through its valetsHashMap entry.
            ValetNearPartner pickupLocation = valetsHashMap.get(pickupMarker);
            if (checkForOpenAndClosed(pickupLocation.getOpeningTime(), pickupLocation.getClosingTime())) {
                pickupMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.blue_marker));
            } else {
                pickupMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.blue_marker_open));
            }
            if (checkForOpenAndClosed(valetLocation.getOpeningTime(), valetLocation.getClosingTime())) {
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.green_marker_typecam));
                // Return markers hold the name in the snippet and the id in the title.
                locationName = marker.getSnippet();
                locationId = Integer.parseInt(marker.getTitle());
            } else {
                locationId = -1;
                locationName = "Same as pickup";
                AlertDialog.Builder alert = new AlertDialog.Builder(context)
                        .setTitle("Sorry!!")
                        .setMessage("We do not have valets at this location currently")
                        .setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog = alert.create();
                if(!context.isFinishing()) {
                    alertDialog.show();
                }
            }
            for (Marker valetMarker : valetMarkers) {
                // The tapped marker is skipped so the green icon set above stays.
                if (!valetMarker.equals(marker)) {
                    ValetNearPartner valetNearPartner = valetsHashMap.get(valetMarker);
                    if (checkForOpenAndClosed(valetNearPartner.getOpeningTime(), valetNearPartner.getClosingTime())) {
                        valetMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.valetmarker_typecam_blue));
                    } else {
                        valetMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.valetmarker_red));
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // Listeners are set before the request so taps work as soon as markers appear;
        // getReturnLocations needs googleMap to be assigned already.
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnMapClickListener(this);
        getReturnLocations();
    }
}
