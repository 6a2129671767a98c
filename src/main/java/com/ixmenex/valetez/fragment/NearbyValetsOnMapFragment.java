/*
 * Shows a map centred on one partner location and marks the valets near that partner, fetched from
 * the server by partner id. The arguments packed by newInstance are read in onCreate, and
 * onCreateView asks the map child fragment for its map. onMapReady stores the map, moves the
 * camera and starts the request. The request's callback fills the valet list and calls addMarkers,
 * which draws one marker per valet and records marker to valet in valetsHashMap. onMarkerClick
 * looks the tapped marker up in that map and either opens the details screen or shows a "no
 * valets" dialog, depending on the valet's hours.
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
import android.widget.ImageButton;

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
import com.ixmenex.valetez.util.widget.CustomTextView;

import java.io.IOException;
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

public class NearbyValetsOnMapFragment extends Fragment implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    /**
     * Bundle keys that newInstance writes and onCreate reads back, so the values survive the
     * fragment being recreated by the system.
     */
    private static final String ARG_PARTNER_NAME = "partnerName";
    private static final String ARG_PARTNER_MESSAGE = "partnerMessage";
    private static final String ARG_ADDRESS = "address";

    private static final String ARG_PARTNER_LATITUDE = "latitude";
    private static final String ARG_PARTNER_LONGITUDE = "longitude";
    private static final String ARG_PARTNER_IMAGE_URL = "partnerImageUrl";
    private static final String ARG_PARTNER_DISCOUNT_DETAILS_HEADER = "discountHeader";

    private static final String ARG_PARTNER_ID = "partnerId";

    private String partnerName;
    private String address;
    private String partnerImageUrl;
    private String partnerMessage;
    private String discountHeader;

    private Double latitude;
    private Double longitude;
    /**
     * Written on every call to checkForOpenAndClosed with the current time of day, parsed onto the
     * same base day as the opening and closing times; no other method reads it.
     */
    private Date currentDate;

    private int partnerId;

    /**
     * Set to true in addMarkers as soon as any valet has the flag "1" and never set back to false
     * in this class. It decides whether the separate partner marker is drawn and which branch
     * onMarkerClick takes.
     */
    private boolean hasPartner;

    /**
     * Filled by addMarkers with each valet marker and its valet. The partner marker drawn at the
     * end of addMarkers is not stored here.
     */
    private HashMap<Marker, ValetNearPartner> valetsHashMap;

    private Activity context;

    private GoogleMap googleMap;
    private Marker partnerMarker;

    /**
     * Created empty in initializeView and filled from the response's "data" array before
     * addMarkers walks it.
     */
    private ArrayList<ValetNearPartner> valetNearPartnerArrayList;

    public NearbyValetsOnMapFragment() {
        // Required empty public constructor
    }

    /**
     * latitude and longitude are unboxed by putDouble, so neither may be null.
     * discountDetailsHeader is stored under the discount header key and later passed on to the
     * details screen.
     */
    public static NearbyValetsOnMapFragment newInstance(String partnerName, String address, String partnerImageUrl, String partnerMessage, Double latitude, Double longitude, int partnerId, String discountDetailsHeader) {
        NearbyValetsOnMapFragment fragment = new NearbyValetsOnMapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARTNER_NAME, partnerName);
        args.putString(ARG_ADDRESS, address);
        args.putString(ARG_PARTNER_IMAGE_URL, partnerImageUrl);
        args.putString(ARG_PARTNER_DISCOUNT_DETAILS_HEADER, discountDetailsHeader);
        args.putString(ARG_PARTNER_MESSAGE, partnerMessage);
        args.putDouble(ARG_PARTNER_LATITUDE, latitude);
        args.putDouble(ARG_PARTNER_LONGITUDE, longitude);
        args.putInt(ARG_PARTNER_ID, partnerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            partnerName = getArguments().getString(ARG_PARTNER_NAME);
            address = getArguments().getString(ARG_ADDRESS);
            partnerImageUrl = getArguments().getString(ARG_PARTNER_IMAGE_URL);
            partnerMessage = getArguments().getString(ARG_PARTNER_MESSAGE);

            // Bundle.getDouble and getInt return 0 for a missing key, so an argument bundle
            // without coordinates centres the map at 0,0.
            latitude = getArguments().getDouble(ARG_PARTNER_LATITUDE);
            longitude = getArguments().getDouble(ARG_PARTNER_LONGITUDE);
            partnerId = getArguments().getInt(ARG_PARTNER_ID);

            discountHeader = getArguments().getString(ARG_PARTNER_DISCOUNT_DETAILS_HEADER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_nealrby_valets_on_map, container, false);

        initializeView(v);

        return v;
    }

    /**
     * The list and the marker map are recreated every time the view is built, so data from an
     * earlier view is dropped. getMapAsync only registers this fragment; the map arrives later
     * through onMapReady.
     */
    private void initializeView(View v) {

        valetNearPartnerArrayList = new ArrayList<>();
        valetsHashMap = new HashMap<>();

        // The map fragment is declared inside this fragment's layout, so it is looked up through
        // the child fragment manager rather than the activity's.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.partnersValetsMapFragment);
        mapFragment.getMapAsync(this);

        CustomTextView header = (CustomTextView) v.findViewById(R.id.headerTextView);
        header.setText(partnerName);

        // The button with the menu id works as a back button here: it pops the host HomeActivity's
        // back stack.
        ImageButton backButton = (ImageButton) v.findViewById(R.id.menuButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) context).getSupportFragmentManager().popBackStack();
            }
        });

    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Picks each valet's icon from two tests. Flag "1" and open gives marker_6, flag "1" and
     * closed gives marker_8, any other flag and open gives marker_1, and any other flag and closed
     * gives marker_3. It needs googleMap, which is set in onMapReady before the request that leads
     * here is started.
     */
    private void addMarkers() {
        for (ValetNearPartner valetNearPartner : valetNearPartnerArrayList) {
            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(valetNearPartner.getLatitude(), valetNearPartner.getLongitude())));
            if (valetNearPartner.getHasPartner().equals("1")) {
                if (checkForOpenAndClosed(valetNearPartner.getOpeningTime(), valetNearPartner.getClosingTime())) {
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_partner_page_valet_marker_6));
                } else {
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_partner_page_valet_marker_8));
                }
                hasPartner = true;
            } else {
                if (checkForOpenAndClosed(valetNearPartner.getOpeningTime(), valetNearPartner.getClosingTime())) {
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_partner_page_valet_marker_1));
                } else {
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_partner_page_valet_marker_3));
                }
            }
            valetsHashMap.put(marker, valetNearPartner);
        }
        // Only when no valet carried the flag is the partner itself drawn, with marker_5, at the
        // fragment's own coordinates.
        if (!hasPartner) {
            partnerMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)));
            partnerMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_partner_page_valet_marker_5));
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {

    }

    /**
     * partnerMarker exists only after addMarkers has run, so a resume before the server answers
     * does nothing here.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (partnerMarker != null) {
            partnerMarker.showInfoWindow();
        }
    }

    /**
     * The fetch starts here rather than in onCreate so that googleMap is already set when the
     * response reaches addMarkers. Zoom level 15 frames a street-level view around the partner.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnMapClickListener(this);
        LatLng partnerLatLng = new LatLng(latitude, longitude);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(partnerLatLng, 15));
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        getValetNearbyToPartner();
    }

    /**
     * Builds its own Retrofit client, with an OkHttp client that has no cache, and posts the
     * partner id as "id" together with the stored auth token. When there is no connection, nothing
     * is requested and no message is shown. Only a 200 reply is handled: a non-200 code or a
     * failed call leaves the map with no markers.
     */
    private void getValetNearbyToPartner() {
        if (NetworkClient.isNetworkConnected(context)) {

            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();

            OkHttpClient okHttpClient = new OkHttpClient.Builder().cache(null).build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(RestClient.getBaseUrl())
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();

            Map<String, String> requestBody = new HashMap<>();
            requestBody.put("id", String.valueOf(partnerId));

            MyApiEndpointInterface myApiEndpointInterface = retrofit.create(MyApiEndpointInterface.class);

            Call<ResponseBody> call = myApiEndpointInterface.valetNearPartner(AppPreferences.getPreference("auth_token"), requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                    if (res.code() == 200) {
                        try {
                            JSONObject responseObject = new JSONObject(res.body().string());
                            // The "data" array is converted with a plain Gson instance, not the
                            // one configured with the date format above.
                            valetNearPartnerArrayList.addAll(new Gson().fromJson(responseObject.getJSONArray("data").toString(),
                                    new TypeToken<List<ValetNearPartner>>() {
                                    }.getType()));

                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }
                        // Runs outside the try, so markers are still drawn when parsing fails.
                        // With an empty list, only the partner marker appears, because hasPartner
                        // stays false.
                        addMarkers();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });
        }
    }

    /**
     * Compares times of day only: the current time and both bounds are parsed with the same
     * pattern onto the same base day. Both bounds are inclusive. With 09:00:00 to 21:00:00, the
     * time 21:00:00 is open and 21:00:01 is closed. A closing time earlier than the opening time
     * runs past midnight: 22:00:00 to 02:00:00 is open from 22:00:00 and until 02:00:00.
     */
    private boolean checkForOpenAndClosed(String startTime, String endTime) {
        DateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        // The fields are not zero-padded, for example 9:5:7, which the HH:mm:ss pattern still
        // parses as 09:05:07.
        String currentTime = (calendar.get(Calendar.HOUR_OF_DAY) + ":"
                + calendar.get(Calendar.MINUTE) + ":"
                + calendar.get(Calendar.SECOND));

        try {
            currentDate = sdf.parse(currentTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // If a parse throws, any bound not yet parsed keeps the current full date instead of a
        // base-day time. endTime is parsed first, so a bad endTime leaves both bounds unparsed.
        Date closingTime = new Date();
        Date openingTime = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        try {
            closingTime = simpleDateFormat.parse(endTime);
            openingTime = simpleDateFormat.parse(startTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Overnight case: with 22:00:00 to 02:00:00 at 03:00:00, the time is both before 22:00 and
        // after 02:00, so the method returns closed.
        if (closingTime.before(openingTime)) {
            return !(currentDate.before(openingTime) && currentDate.after(closingTime));
        }
        // Same-day case: with 09:00:00 to 21:00:00 at 08:59:59, the time is before opening, so the
        // method returns closed.
        return !(currentDate.before(openingTime) || currentDate.after(closingTime));
    }

    /**
     * Returns true on every tap, which tells the map the tap was handled, so the default camera
     * move and info window do not happen. A valet marker always takes the second branch. The
     * partner marker, tapped while hasPartner is false, matches neither branch and does nothing.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.equals(partnerMarker) && hasPartner) {
            ValetNearPartner valetNearPartner = valetsHashMap.get(marker);
            // An open valet opens PartnerDetailsFragment on top of the whole content area and adds
            // it to the back stack. The valet id is a string parsed with Integer.parseInt, so a
            // non-numeric id throws.
            if (checkForOpenAndClosed(valetNearPartner.getOpeningTime(), valetNearPartner.getClosingTime())) {
                ((HomeActivity) context).getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.open_from_bottom, R.anim.exit_to_bottom,
                                R.anim.exit_to_bottom, R.anim.close_from_top)
                        .add(android.R.id.content, PartnerDetailsFragment.newInstance(Integer.parseInt(valetNearPartner.getValetNearPartnerId()),
                                valetNearPartner.getBookBefore(), valetNearPartner.getPerHourRate(),
                                partnerName, address, partnerImageUrl, true, partnerMessage, valetNearPartner.getFreeToday(),
                                valetNearPartner.getFreeTodayMessage(), discountHeader)).addToBackStack(null).commit();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle("Sorry!!")
                        .setMessage("We do not have valets at this location currently")
                        .setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                // The dialog is shown only while the activity is not finishing, because a dialog
                // cannot be attached to a window that is going away.
                if (!context.isFinishing()) {
                    dialog.show();
                }
            }
        } else if (!marker.equals(partnerMarker) || hasPartner) {
            ValetNearPartner valetNearPartner = valetsHashMap.get(marker);
            // Same as the first branch: open valets open the details screen, and closed valets get
            // the dialog.
            if (checkForOpenAndClosed(valetNearPartner.getOpeningTime(), valetNearPartner.getClosingTime())) {
                ((HomeActivity) context).getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.open_from_bottom, R.anim.exit_to_bottom,
                                R.anim.exit_to_bottom, R.anim.close_from_top)
                        .add(android.R.id.content, PartnerDetailsFragment.newInstance(Integer.parseInt(valetNearPartner.getValetNearPartnerId()),
                                valetNearPartner.getBookBefore(), valetNearPartner.getPerHourRate(),
                                partnerName, address, partnerImageUrl, true, partnerMessage, valetNearPartner.getFreeToday(),
                                valetNearPartner.getFreeTodayMessage(), discountHeader)).addToBackStack(null).commit();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle("Sorry!!")
                        .setMessage("We do not have valets at this location currently")
                        .setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                if (!context.isFinishing()) {
                    dialog.show();
                }
            }
        }
        return true;
    }
}
