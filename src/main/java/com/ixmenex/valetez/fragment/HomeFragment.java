/*
 * Centres a map on a point taken from the arguments and posts that point to the nearby valets
 * endpoint. The reply is parsed into two lists: one feeds the list adapter and the other the map
 * markers. The map and the reply arrive asynchronously and in either order, so addMarkers is
 * called from both and does nothing until the map exists. A local broadcast receiver lives only
 * while the view exists, being registered in onCreateView and unregistered in onDestroyView; it
 * reloads the valets and may move the point. Rows, markers and insta book all open
 * PartnerDetailsFragment over the activity content through openPartnerDetails.
 */
package com.ixmenex.valetez.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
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
import com.google.gson.reflect.TypeToken;
import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.adapter.ValetLocationsAdapter;
import com.ixmenex.valetez.bean.NearbyValet;
import com.ixmenex.valetez.bean.ServiceArea;
import com.ixmenex.valetez.bean.ValetServiceArea;
import com.ixmenex.valetez.util.AppPreferences;
import com.ixmenex.valetez.util.dialog.NoValetFoundDialog;
import com.ixmenex.valetez.util.dialog.OfflineBookingStartDialog;
import com.ixmenex.valetez.util.dialog.RateUsDialog;
import com.ixmenex.valetez.util.network.MyApiEndpointInterface;
import com.ixmenex.valetez.util.network.NetworkClient;
import com.ixmenex.valetez.util.network.RestClient;
import com.ixmenex.valetez.util.widget.CustomButton;
import com.ixmenex.valetez.util.widget.CustomTextView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Home screen of the drawer: a map and a list of the valet locations near a point, with insta
 * book, partners and "booked offline?" controls. Started from a notification with a booking id,
 * it opens that booking's screen at once.
 */
public class HomeFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    private static final String ARG_LATITUDE = "lat";
    private static final String ARG_LONGITUDE = "long";
    private static final String ARG_FROM_NOTIFICATION = "fromNotification";
    private static final String ARG_BOOKING_ID = "bookingId";
    private static final String ARG_BOOKING_STATUS = "bookingStatus";

    /**
     * Boxed values, filled in onCreate and replaced by the receiver; they are unboxed wherever a
     * LatLng is built, so they must be set before the map is ready or a broadcast arrives.
     */
    private Double latitude, longitude;
    private boolean fromNotification;
    private String bookingId, bookingStatus;

    /**
     * The host activity, stored in onAttach; it is cast to HomeActivity for every fragment
     * transaction, so the fragment only works inside that activity.
     */
    private Activity context;
    private GoogleMap googleMap;
    /**
     * Shown when a request is sent and hidden in both callbacks.
     */
    private ProgressWheel progressWheel;
    private ValetLocationsAdapter valetLocationsAdapter;

    /**
     * Both lists hold the same valets from one reply: markers read the first, rows the second.
     */
    private ArrayList<NearbyValet> nearbyValetArrayList;
    /**
     * Parsed from the same JSON array as nearbyValetArrayList, so row i and valet i are the same
     * location; the adapter keeps this very list object, which is why it is only cleared and
     * refilled, never replaced.
     */
    private ArrayList<ValetServiceArea> valetServiceAreaArrayList;

    /**
     * Each location keeps one marker for the life of the view; a reload only updates its icon.
     */
    private HashMap<Marker, NearbyValet> valetsHashMap;
    /**
     * Keyed by the valet location id string; valetsHashMap answers marker taps, while this map
     * lets addMarkers find an existing marker instead of adding a second one.
     */
    private HashMap<String, Marker> markersById;

    /**
     * "bookingStatusChange" with serviceAreaDialog moves Home to the chosen area; without it the
     * booking screens ask for a refresh. Either way the valets are loaded again.
     */
    private final BroadcastReceiver bookingStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if (intent.getBooleanExtra("serviceAreaDialog", false)) {
                // The current value is the default, so a broadcast without coordinates keeps the
                // point unchanged.
                latitude = intent.getDoubleExtra("lat", latitude);
                longitude = intent.getDoubleExtra("long", longitude);
                // If the map is not ready yet, onMapReady later centres it on the updated point.
                if (googleMap != null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 14));
                }
            }
            getNearbyValets();
        }
    };

    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * lat and lng are unboxed by putDouble, so both must be non-null.
     */
    public static HomeFragment newInstance(Double lat, Double lng, boolean fromNotification, String bookingId, String bookingStatus) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putDouble(ARG_LATITUDE, lat);
        args.putDouble(ARG_LONGITUDE, lng);
        args.putBoolean(ARG_FROM_NOTIFICATION, fromNotification);
        args.putString(ARG_BOOKING_ID, bookingId);
        args.putString(ARG_BOOKING_STATUS, bookingStatus);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored here because the view code and the callbacks all need the activity.
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: null coordinates, false and null
        // strings, so no booking screen opens.
        if (getArguments() != null) {
            latitude = getArguments().getDouble(ARG_LATITUDE);
            longitude = getArguments().getDouble(ARG_LONGITUDE);
            fromNotification = getArguments().getBoolean(ARG_FROM_NOTIFICATION);
            bookingId = getArguments().getString(ARG_BOOKING_ID);
            bookingStatus = getArguments().getString(ARG_BOOKING_STATUS);
        }
        // Runs once per instance, so going back to Home does not open the booking again. HomeActivity
        // shows the two message statuses as a dialog and keeps bookingId from an earlier push.
        if (fromNotification && bookingId != null && bookingStatus != null && !"generic_notif".equals(bookingStatus)
                && !"cancel_verification_request".equals(bookingStatus)) {
            openBookingScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        CustomTextView header = (CustomTextView) v.findViewById(R.id.headerTextView);
        ImageButton menuButton = (ImageButton) v.findViewById(R.id.menuButton);
        ListView valetLocationsListView = (ListView) v.findViewById(R.id.valetLocationsListView);
        CustomButton instaBookButton = (CustomButton) v.findViewById(R.id.instaBookButton);
        CustomButton partnersButton = (CustomButton) v.findViewById(R.id.partnersButton);
        CustomButton bookedOfflineButton = (CustomButton) v.findViewById(R.id.bookedOfflineButton);
        progressWheel = (ProgressWheel) v.findViewById(R.id.progressWheel);

        header.setText(R.string.home_title);
        menuButton.setImageResource(R.drawable.ic_sidemenu_icon);
        // The drawer belongs to the activity's layout, so it is looked up there rather than in
        // this view.
        final DrawerLayout mDrawerLayout = (DrawerLayout) context.findViewById(R.id.drawer_layout);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        // Created again with each view, so no rows or markers carry over from an earlier view.
        nearbyValetArrayList = new ArrayList<>();
        valetServiceAreaArrayList = new ArrayList<>();
        valetsHashMap = new HashMap<>();
        markersById = new HashMap<>();

        valetLocationsAdapter = new ValetLocationsAdapter(context, valetServiceAreaArrayList);
        valetLocationsListView.setAdapter(valetLocationsAdapter);
        valetLocationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes valetServiceAreaArrayList directly because the adapter
                // shows that list; false tells PartnerDetailsFragment the opening did not come
                // from insta book.
                ValetServiceArea valetServiceArea = valetServiceAreaArrayList.get(position);
                openPartnerDetails(valetServiceArea.getLocationId(), valetServiceArea.getBookBefore(), false);
            }
        });

        // The map is declared in this fragment's layout, so it sits in the child fragment manager.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.homeMapFragment);
        mapFragment.getMapAsync(this);

        // Valets come nearest first, so the first open one is the nearest open location.
        instaBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (NearbyValet nearbyValet : nearbyValetArrayList) {
                    if (isOpen(nearbyValet.getOpeningTime(), nearbyValet.getClosingTime())) {
                        // The location id arrives as a string and is parsed to an int; a
                        // non-numeric id throws NumberFormatException.
                        openPartnerDetails(Integer.parseInt(nearbyValet.getValetLocationId()), nearbyValet.getBookBefore(), true);
                        return;
                    }
                }
                // Also reached before the first reply, while the list is still empty.
                Snackbar.make(context.findViewById(android.R.id.content), R.string.no_open_valet_nearby, Snackbar.LENGTH_LONG).show();
            }
        });

        // Added over the content with a back stack entry, so back returns to Home; the current
        // point is passed so partners are listed around it.
        partnersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) context).getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_from_right_with_fade, R.anim.no_animation, R.anim.no_animation, R.anim.slide_out_right_with_fade)
                        .add(android.R.id.content, OurPartnersFragment.newInstance(latitude, longitude))
                        .addToBackStack(null).commit();
            }
        });

        bookedOfflineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new OfflineBookingStartDialog(context).showPopUp();
            }
        });

        // Paired with the unregister in onDestroyView, so the receiver lives exactly as long as
        // the view.
        LocalBroadcastManager.getInstance(context).registerReceiver(bookingStatusReceiver, new IntentFilter("bookingStatusChange"));

        getNearbyValets();
        // Checked on every view creation, so coming back to Home can show the dialog again.
        showRateUsDialog();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(bookingStatusReceiver);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.setOnMarkerClickListener(this);
        // Zoom 14 is also used when the receiver moves the point.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 14));
        // The reply may have come before the map was ready.
        addMarkers();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Markers are only put into valetsHashMap by addMarkers; the null check covers any other
        // marker.
        NearbyValet nearbyValet = valetsHashMap.get(marker);
        if (nearbyValet != null) {
            openPartnerDetails(Integer.parseInt(nearbyValet.getValetLocationId()), nearbyValet.getBookBefore(), false);
        }
        // Stops the map's default handling of the tap.
        return true;
    }

    /**
     * Loads the valets near the current point, after storing the point for HomeActivity and
     * OurPartnersFragment. No valet near it shows the service areas to choose from.
     */
    private void getNearbyValets() {
        // Stored as strings; a null coordinate would be stored as the text "null".
        AppPreferences.setPreference("latForNotif", String.valueOf(latitude));
        AppPreferences.setPreference("longForNotif", String.valueOf(longitude));

        // When offline no request is sent and the lists keep their last contents.
        if (NetworkClient.isNetworkConnected(context)) {
            progressWheel.setVisibility(View.VISIBLE);
            Map<String, String> requestBody = new HashMap<>();
            requestBody.put("lat", String.valueOf(latitude));
            requestBody.put("long", String.valueOf(longitude));
            MyApiEndpointInterface service = new RestClient().getApiService();
            Call<ResponseBody> call = service.nearbyValets(AppPreferences.getPreference("auth_token"), requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                    progressWheel.setVisibility(View.GONE);
                    // Only a 200 reply is parsed; any other code shows the reply's status message.
                    if (res.code() == 200) {
                        try {
                            JSONObject data = new JSONObject(res.body().string()).getJSONObject("data");
                            // The valets array is turned back into text and parsed twice by Gson,
                            // once into each bean type, which keeps the two lists the same length
                            // and order.
                            String valets = data.getJSONArray("valets").toString();
                            nearbyValetArrayList.clear();
                            nearbyValetArrayList.addAll(new Gson().fromJson(valets,
                                    new TypeToken<List<NearbyValet>>() {
                                    }.getType()));
                            valetServiceAreaArrayList.clear();
                            valetServiceAreaArrayList.addAll(new Gson().fromJson(valets,
                                    new TypeToken<List<ValetServiceArea>>() {
                                    }.getType()));
                            valetLocationsAdapter.notifyDataSetChanged();
                            addMarkers();

                            // An empty valets array means no location near the point, and the same
                            // reply's service_areas array fills the dialog.
                            if (nearbyValetArrayList.isEmpty()) {
                                ArrayList<ServiceArea> serviceAreaArrayList = new Gson().fromJson(
                                        data.getJSONArray("service_areas").toString(),
                                        new TypeToken<ArrayList<ServiceArea>>() {
                                        }.getType());
                                new NoValetFoundDialog(context, serviceAreaArrayList).showPopUp();
                            }
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(context, res.message(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    progressWheel.setVisibility(View.GONE);
                    // Covers network errors and replies that cannot be read.
                    Toast.makeText(context, "Something went wrong, try later!", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Snackbar.make(context.findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Needs both the map and the reply; called when either arrives. Open locations get the open
     * marker, closed ones the closed marker.
     */
    private void addMarkers() {
        if (googleMap == null) {
            return;
        }
        for (NearbyValet nearbyValet : nearbyValetArrayList) {
            // A location seen in an earlier reply reuses its marker, so a reload does not stack
            // markers.
            Marker marker = markersById.get(nearbyValet.getValetLocationId());
            if (marker == null) {
                // Coordinates arrive as strings and are parsed here; a non-numeric value throws
                // NumberFormatException.
                marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(
                        Double.parseDouble(nearbyValet.getLatitude()), Double.parseDouble(nearbyValet.getLongitude()))));
                markersById.put(nearbyValet.getValetLocationId(), marker);
            }
            if (isOpen(nearbyValet.getOpeningTime(), nearbyValet.getClosingTime())) {
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_partner_page_valet_marker_1));
            } else {
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_partner_page_valet_marker_3));
            }
            // The marker object stays the same, so this replaces the earlier valet for that key; a
            // location missing from a later reply keeps its marker and its earlier valet.
            valetsHashMap.put(marker, nearbyValet);
        }
    }

    /**
     * Compares times of day as "HH:mm:ss", both bounds inclusive, as NearbyValetsOnMapFragment
     * does; a closing time earlier than the opening time runs past midnight.
     */
    private boolean isOpen(String openingTime, String closingTime) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        try {
            // Formatting the current time and parsing it back drops the date, so all three values
            // fall on the same day and only the time of day is compared.
            Date now = format.parse(format.format(new Date()));
            Date opening = format.parse(openingTime);
            Date closing = format.parse(closingTime);
            // Example: opening 22:00:00 and closing 02:00:00 run past midnight; at 23:30:00 now is
            // not before the opening time, so the location is open, while at 12:00:00 now is both
            // before 22:00 and after 02:00, so it is closed.
            if (closing.before(opening)) {
                return !(now.before(opening) && now.after(closing));
            }
            // Example: with 09:00:00 to 18:00:00, at exactly 18:00:00 now is not after the closing
            // time, so the location counts as open.
            return !(now.before(opening) || now.after(closing));
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparseable time counts as closed, which gives that location the closed marker
            // and excludes it from insta book.
            return false;
        }
    }

    /**
     * Adds PartnerDetailsFragment over the content with a back stack entry, so back returns to
     * Home with its state kept.
     */
    private void openPartnerDetails(int locationId, int bookBefore, boolean fromInstaBook) {
        ((HomeActivity) context).getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up, R.anim.slide_out_up, R.anim.slide_out_down)
                .add(android.R.id.content, PartnerDetailsFragment.newInstance(locationId, bookBefore, fromInstaBook))
                .addToBackStack(null).commit();
    }

    /**
     * Chooses the screen by status as BookingsListAdapter does. A push carries no flags, so a
     * closed booking opens the order details with its status. The statuses that only a push
     * brings (rejected, no show, an offline request not verified) open CurrentBookingFragment,
     * which has their layouts.
     */
    private void openBookingScreen() {
        Fragment fragment;
        // Example: "pickup_pending" opens CurrentBookingFragment, while "refund_pending" matches
        // the second branch. "not_verified" matches only in exact case, unlike the other statuses.
        // CurrentBookingFragment takes the id first, the other two take the status first.
        if (bookingStatus.equalsIgnoreCase("pickup_request_pending")
                || bookingStatus.equalsIgnoreCase("pickup_pending")
                || bookingStatus.equalsIgnoreCase("booking_rejected")
                || bookingStatus.equalsIgnoreCase("no_show")
                || bookingStatus.equals("not_verified")) {
            fragment = CurrentBookingFragment.newInstance(bookingId, bookingStatus);
        } else if (bookingStatus.equalsIgnoreCase("booking_complete")
                || bookingStatus.equalsIgnoreCase("refund_pending")
                || bookingStatus.equalsIgnoreCase("booking_closed")) {
            fragment = OrderDetailsFragment.newInstance(bookingStatus, bookingId);
        } else {
            // Any status not named above, including an unknown one, opens ReturnRequestFragment.
            fragment = ReturnRequestFragment.newInstance(bookingStatus, bookingId);
        }
        ((HomeActivity) context).getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.push_up_in, R.anim.push_down_out, R.anim.push_down_out, R.anim.push_up_out)
                .add(android.R.id.content, fragment).addToBackStack(null).commit();
    }

    /**
     * Shown when the user has never answered, or chose "later" at least a day ago. RateUsDialog
     * stores the "later" time as "yyyy-MM-dd HH:mm:ss".
     */
    private void showRateUsDialog() {
        String ratingPreference = AppPreferences.getPreference("rating_preference");
        // A null preference means the user never answered; any stored value other than "later"
        // means the dialog is never shown again.
        if (ratingPreference == null) {
            new RateUsDialog(context).showPopUp();
        } else if (ratingPreference.equals("later")) {
            try {
                Date remindedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(AppPreferences.getPreference("timestamp"));
                // 24 * 60 * 60 * 1000 is 86,400,000 ms and fits in an int. Example: "later" chosen
                // yesterday at 10:00:00 and Home opened today at 09:59:00 gives 86,340,000 ms, so
                // the dialog waits.
                if (new Date().getTime() - remindedAt.getTime() >= 24 * 60 * 60 * 1000) {
                    new RateUsDialog(context).showPopUp();
                }
            } catch (ParseException e) {
                // An unparseable timestamp means the dialog is not shown.
                e.printStackTrace();
            }
        }
    }
}
