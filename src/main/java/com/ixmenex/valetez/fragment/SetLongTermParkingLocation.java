/*
 * Keeps one selected location in three fields that the place callback, the map and the confirm
 * button share. A GoogleApiClient built in onCreateView is connected in onStart and disconnected
 * in onStop, and place suggestions and place lookups go through it. A tapped suggestion is looked
 * up by id, written into the fields and shown by showOnMap; onMapReady shows a location that
 * arrived earlier. Confirm needs a latitude, then calls the target fragment and pops the back
 * stack.
 */
package com.ixmenex.valetez.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.adapter.PlaceArrayAdapter;
import com.ixmenex.valetez.util.Utils;
import com.ixmenex.valetez.util.widget.CustomButton;
import com.ixmenex.valetez.util.widget.CustomTextView;

/**
 * Location picker of LongTermParkingFragment, added over the content with that fragment as its
 * target. A place is searched with PlaceArrayAdapter suggestions; choosing one moves the map there
 * with a marker, and confirm hands its coordinates and address back through getSelectedLocation.
 * Opened with a location (isEdit), it starts on that location.
 */
public class SetLongTermParkingLocation extends Fragment implements OnMapReadyCallback {

    private static final String ARG_IS_EDIT = "isEdit";
    private static final String ARG_LATITUDE = "latitude";
    private static final String ARG_LONGITUDE = "longitude";
    private static final String ARG_ADDRESS = "address";

    /**
     * The host activity, stored in onAttach; it is cast to HomeActivity for popping the back
     * stack, so the picker only works there.
     */
    private Activity context;
    private GoogleApiClient googleApiClient;
    private PlaceArrayAdapter placeArrayAdapter;
    private GoogleMap googleMap;
    /**
     * At most one marker is shown; showOnMap removes the old one before adding the next.
     */
    private Marker locationMarker;
    /**
     * Kept as a field so the place callback can update it after onCreateView has returned.
     */
    private CustomTextView addressText;

    /**
     * Null until a place is chosen, unless the picker was opened with a location.
     */
    private Double latitude;
    private Double longitude;
    private String address;

    public SetLongTermParkingLocation() {
        // Required empty public constructor
    }

    /**
     * Without coordinates the fields stay null, so confirm refuses until a place is chosen.
     */
    public static SetLongTermParkingLocation newInstance(boolean isEdit) {
        SetLongTermParkingLocation fragment = new SetLongTermParkingLocation();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_EDIT, isEdit);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * putDouble unboxes latitude and longitude, so both must be non-null.
     */
    public static SetLongTermParkingLocation newInstance(boolean isEdit, Double latitude, Double longitude, String address) {
        SetLongTermParkingLocation fragment = new SetLongTermParkingLocation();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_EDIT, isEdit);
        args.putDouble(ARG_LATITUDE, latitude);
        args.putDouble(ARG_LONGITUDE, longitude);
        args.putString(ARG_ADDRESS, address);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The location is read only when isEdit is true. With isEdit true from the one-argument
        // newInstance, getDouble finds no key and yields 0.0, so latitude would not be null.
        if (getArguments() != null && getArguments().getBoolean(ARG_IS_EDIT)) {
            latitude = getArguments().getDouble(ARG_LATITUDE);
            longitude = getArguments().getDouble(ARG_LONGITUDE);
            address = getArguments().getString(ARG_ADDRESS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_set_long_term_parking_location, container, false);
        ImageButton backButton = (ImageButton) v.findViewById(R.id.image_button_back);
        AutoCompleteTextView searchText = (AutoCompleteTextView) v.findViewById(R.id.auto_complete_search);
        addressText = (CustomTextView) v.findViewById(R.id.text_view_address);
        CustomButton confirmButton = (CustomButton) v.findViewById(R.id.button_confirm_location);

        addressText.setText(address);

        // The client is connected in onStart; PlaceArrayAdapter only queries while it is.
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Places.GEO_DATA_API)
                .build();
        placeArrayAdapter = new PlaceArrayAdapter(context, googleApiClient, null, null);
        searchText.setAdapter(placeArrayAdapter);
        searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Utils.hide_keyboard(context);
                // The suggestion only carries a place id; coordinates and address come from the
                // separate lookup.
                getPlaceDetails(placeArrayAdapter.getItem(position).getPlaceId());
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map_set_location);
        mapFragment.getMapAsync(this);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the picker leaves the screen, while the activity
                // still has it open.
                Utils.hide_keyboard(context);
                ((HomeActivity) context).getSupportFragmentManager().popBackStack();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null latitude means no place was chosen and the picker was not opened with a
                // location.
                if (latitude == null) {
                    Snackbar.make(context.findViewById(android.R.id.content), "Please select location", Snackbar.LENGTH_LONG).show();
                } else {
                    ((LongTermParkingFragment) getTargetFragment()).getSelectedLocation(latitude, longitude, address);
                    Utils.hide_keyboard(context);
                    ((HomeActivity) context).getSupportFragmentManager().popBackStack();
                }
            }
        });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with disconnect in onStop, so the client is connected only while the fragment is
        // started.
        googleApiClient.connect();
    }

    @Override
    public void onStop() {
        googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Covers both a location passed for editing and a place chosen before the map was ready,
        // since showOnMap does nothing without the map.
        if (latitude != null) {
            showOnMap();
        }
    }

    /**
     * Fetches the chosen suggestion's place and makes it the selected location.
     */
    private void getPlaceDetails(String placeId) {
        Places.GeoDataApi.getPlaceById(googleApiClient, placeId).setResultCallback(new ResultCallback<PlaceBuffer>() {
            @Override
            public void onResult(PlaceBuffer places) {
                // A failed lookup leaves the current selection and marker unchanged.
                if (places.getStatus().isSuccess()) {
                    // A lookup by one id gives one place, so the first entry is used.
                    Place place = places.get(0);
                    latitude = place.getLatLng().latitude;
                    longitude = place.getLatLng().longitude;
                    address = place.getAddress().toString();
                    addressText.setText(address);
                    showOnMap();
                }
                // The buffer is released on success and failure alike; the coordinates and the
                // address text were copied into the fields before this.
                places.release();
            }
        });
    }

    /**
     * Marks the selected location and centres the map on it, once the map is ready.
     */
    private void showOnMap() {
        if (googleMap != null) {
            LatLng latLng = new LatLng(latitude, longitude);
            if (locationMarker != null) {
                locationMarker.remove();
            }
            locationMarker = googleMap.addMarker(new MarkerOptions().position(latLng).title(address));
            locationMarker.showInfoWindow();
            // Zoom 15 frames the chosen place closer than the home map.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        }
    }
}
