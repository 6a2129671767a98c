/*
 * Shows the signed-in user's bookings as a list grouped by month. onCreateView inflates the views,
 * registers a local receiver and fetches the list; the reply is parsed and handed to showBookings.
 * showBookings builds the grouped map for BookingsListAdapter and switches between the list and
 * the empty view. The receiver re-runs the same fetch on each bookingStatusChange broadcast and is
 * unregistered in onDestroyView, so it lives only as long as the view. The request sends the
 * stored auth_token with an empty body.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.adapter.BookingsListAdapter;
import com.ixmenex.valetez.bean.Booking;
import com.ixmenex.valetez.util.AppPreferences;
import com.ixmenex.valetez.util.network.MyApiEndpointInterface;
import com.ixmenex.valetez.util.network.NetworkClient;
import com.ixmenex.valetez.util.network.RestClient;
import com.ixmenex.valetez.util.widget.CustomTextView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Drawer screen listing the user's bookings grouped by the month of their requested pick-up
 * time. Reloads whenever a bookingStatusChange broadcast arrives.
 */
public class BookingsListFragment extends Fragment {

    /**
     * Set in onAttach and used for toasts, the drawer lookup and the broadcast manager; the
     * offline branch casts it to HomeActivity.
     */
    private Activity context;
    private ListView bookingsListView;
    private CustomTextView emptyView;
    private ProgressWheel progressBar;

    /**
     * Ignores the intent's extras; any status change refetches the whole list.
     */
    private final BroadcastReceiver bookingStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getBookingsList();
        }
    };

    public BookingsListFragment() {
    }

    public static BookingsListFragment newInstance() {
        return new BookingsListFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bookings_list, container, false);
        CustomTextView header = (CustomTextView) v.findViewById(R.id.header);
        ImageButton menuButton = (ImageButton) v.findViewById(R.id.menu_button);
        bookingsListView = (ListView) v.findViewById(R.id.bookings_list);
        emptyView = (CustomTextView) v.findViewById(R.id.empty_view);
        progressBar = (ProgressWheel) v.findViewById(R.id.progress_bar);

        header.setText(R.string.booking_list_title);

        // The drawer belongs to the host activity's layout, so it is looked up through context
        // rather than through the inflated view.
        final DrawerLayout mDrawerLayout = (DrawerLayout) context.findViewById(R.id.drawer_layout);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        // Registered before the first fetch, so a status change that arrives during loading starts
        // a second request.
        LocalBroadcastManager.getInstance(context).registerReceiver(bookingStatusReceiver, new IntentFilter("bookingStatusChange"));
        getBookingsList();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the registration in onCreateView, so each recreated view registers exactly
        // once.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(bookingStatusReceiver);
    }

    private void getBookingsList() {
        if (NetworkClient.isNetworkConnected(context)) {
            Map<String, String> requestBody = new HashMap<>();
            MyApiEndpointInterface service = new RestClient().getApiService();
            Call<ResponseBody> call = service.bookingsList(AppPreferences.getPreference("auth_token"), requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                    // Hidden on every reply, including non-200 ones; no code here shows it again,
                    // so refetches started by a broadcast run without the wheel.
                    progressBar.setVisibility(View.GONE);
                    if (res.code() == 200) {
                        try {
                            JSONObject response = new JSONObject(res.body().string());
                            // The TypeToken subclass keeps the generic List<Booking> type at
                            // runtime, so Gson builds Booking objects instead of maps.
                            List<Booking> bookings = new Gson().fromJson(response.getJSONArray("data").toString(),
                                    new TypeToken<List<Booking>>() {
                                    }.getType());
                            showBookings(bookings);
                        } catch (JSONException | IOException e) {
                            // A parse failure is only logged, and the previous adapter and
                            // visibility stay as they were.
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(context, res.message(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(context, "Something went wrong, try later!", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            progressBar.setVisibility(View.GONE);
            Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The month key is also the header text BookingsListAdapter shows, e.g. "December 2024", taken
     * from the pick-up's requested time (epoch seconds), the time the adapter's date column reads.
     * Months and the bookings in them keep the reply's order. A booking without a requested time
     * goes under an empty header.
     */
    private void showBookings(List<Booking> bookings) {
        LinkedHashMap<String, ArrayList<Booking>> bookingsHashMap = new LinkedHashMap<>();
        // Uses the device's default locale and time zone, so month names and month boundaries
        // follow the phone's settings.
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");
        for (Booking booking : bookings) {
            String requestedTime = booking.getPickUpDetails().getRequestedTime();
            // The requested time is in seconds and Date takes milliseconds, hence the
            // multiplication by 1000 before formatting.
            String month = requestedTime == null ? "" : monthFormat.format(new Date(Long.parseLong(requestedTime) * 1000));
            // LinkedHashMap keeps insertion order, so each month sits where its first booking
            // appears, and later bookings of that month join the same group.
            if (!bookingsHashMap.containsKey(month)) {
                bookingsHashMap.put(month, new ArrayList<Booking>());
            }
            bookingsHashMap.get(month).add(booking);
        }
        bookingsListView.setAdapter(new BookingsListAdapter(context, bookingsHashMap));
        // Decides on the raw list rather than the map; an empty reply gives an empty map and shows
        // the empty view.
        if (bookings.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            bookingsListView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            bookingsListView.setVisibility(View.VISIBLE);
        }
    }
}
