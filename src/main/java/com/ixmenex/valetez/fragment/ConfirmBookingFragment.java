/*
 * Receives the booking inputs as fragment arguments in newInstance, restores them into fields in
 * onCreate, and binds them to the views in onCreateView. The confirm button sends them, with the
 * stored phone and auth_token, to the booking endpoint behind a non-cancelable progress dialog. On
 * success it starts location tracking and broadcasts the reply's booking id and state as
 * bookingStatusChange, which also makes BookingsListFragment refetch. It then rewrites the back
 * stack so the new booking screen replaces this flow.
 */
package com.ixmenex.valetez.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.adapter.RatesListAdapter;
import com.ixmenex.valetez.bean.RateList;
import com.ixmenex.valetez.util.AppPreferences;
import com.ixmenex.valetez.util.FusedLocationService;
import com.ixmenex.valetez.util.network.MyApiEndpointInterface;
import com.ixmenex.valetez.util.network.NetworkClient;
import com.ixmenex.valetez.util.network.RestClient;
import com.ixmenex.valetez.util.widget.CustomButton;
import com.ixmenex.valetez.util.widget.CustomTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Last step of booking a valet, opened by PartnerDetailsFragment: shows the vehicle, pick-up time,
 * rate and rate list, and on confirm places the booking, starts location tracking and opens the
 * new booking in place of this screen and the partner details.
 */
public class ConfirmBookingFragment extends Fragment {

    /**
     * These fields are filled only from the arguments in onCreate and are only read afterwards.
     */
    private String vehicleNo;
    private String timeStamp;
    private String pickupTimeText;
    private String rateText;
    private String locationId;
    /**
     * "1" shows freeTodayMessage under the rate; any other value, including null, leaves the
     * message hidden.
     */
    private String freeTodayFlag;
    private String freeTodayMessage;
    private ArrayList<RateList> rates;

    private Activity context;
    /**
     * Kept in a field so both callbacks can dismiss the same dialog; each tap on confirm while
     * online creates a new one.
     */
    private ProgressDialog progressDialog;

    public ConfirmBookingFragment() {
    }

    /**
     * timeStamp is the "yyyy-MM-dd HH:mm:ss" pick-up time sent to the server; pickupTimeText and
     * rateText are only shown. The rates list is kept by reference, so rates that arrive after
     * this opens are in the same list.
     */
    public static ConfirmBookingFragment newInstance(String vehicleNo, String timeStamp, String pickupTimeText, String rateText, String locationId, String freeTodayFlag, String freeTodayMessage, ArrayList<RateList> rates) {
        ConfirmBookingFragment fragment = new ConfirmBookingFragment();
        // The values go into arguments rather than constructor fields so they survive the system
        // recreating the fragment.
        Bundle args = new Bundle();
        args.putString("vehicleNo", vehicleNo);
        args.putString("timeStamp", timeStamp);
        args.putString("pickupTimeText", pickupTimeText);
        args.putString("rateText", rateText);
        args.putString("locationId", locationId);
        args.putString("freeTodayFlag", freeTodayFlag);
        args.putString("freeTodayMessage", freeTodayMessage);
        args.putSerializable("rates", rates);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            vehicleNo = getArguments().getString("vehicleNo");
            timeStamp = getArguments().getString("timeStamp");
            pickupTimeText = getArguments().getString("pickupTimeText");
            rateText = getArguments().getString("rateText");
            locationId = getArguments().getString("locationId");
            freeTodayFlag = getArguments().getString("freeTodayFlag");
            freeTodayMessage = getArguments().getString("freeTodayMessage");
            // Unchecked cast, because the Bundle returns only Serializable.
            rates = (ArrayList<RateList>) getArguments().getSerializable("rates");
        }
        // Missing arguments or a null list give an empty list, so the adapter never receives null.
        if (rates == null) {
            rates = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_confirm_booking, container, false);
        CustomTextView header = (CustomTextView) v.findViewById(R.id.header);
        ImageButton backButton = (ImageButton) v.findViewById(R.id.back_button);
        CustomTextView vehicleNoText = (CustomTextView) v.findViewById(R.id.vehicle_no);
        CustomTextView pickupTime = (CustomTextView) v.findViewById(R.id.pickup_time);
        CustomTextView rate = (CustomTextView) v.findViewById(R.id.rate);
        CustomTextView freeToday = (CustomTextView) v.findViewById(R.id.free_today_message);
        ListView ratesListView = (ListView) v.findViewById(R.id.rates_list);
        CustomButton confirmButton = (CustomButton) v.findViewById(R.id.confirm_button);

        header.setText(R.string.booking_confirm_title);
        vehicleNoText.setText(vehicleNo);
        pickupTime.setText(pickupTimeText);
        rate.setText(rateText);
        // "1".equals keeps a null flag from throwing; a null flag simply counts as not free.
        if ("1".equals(freeTodayFlag)) {
            freeToday.setText(freeTodayMessage);
            freeToday.setVisibility(View.VISIBLE);
        }
        ratesListView.setAdapter(new RatesListAdapter(context, rates));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) context).getSupportFragmentManager().popBackStack();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookValet();
            }
        });
        return v;
    }

    /**
     * Online, it shows the dialog and enqueues the booking call; offline, nothing is sent and
     * confirm can be tapped again.
     */
    private void bookValet() {
        if (NetworkClient.isNetworkConnected(context)) {
            // The dialog is shown before the call and cannot be cancelled, which blocks further
            // taps on confirm until a reply or failure arrives.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Booking valet ...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            Map<String, String> requestBody = new HashMap<>();
            requestBody.put("vsl_id", locationId);
            requestBody.put("vehicle_no", vehicleNo);
            // contact_no is read from preferences written outside this screen.
            requestBody.put("phone", AppPreferences.getPreference("contact_no"));
            requestBody.put("pickup_time", timeStamp);

            MyApiEndpointInterface service = new RestClient().getApiService();
            Call<ResponseBody> call = service.bookValet(AppPreferences.getPreference("auth_token"), requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                    // Dismissed first on every reply, success or not, before any other handling.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (res.code() == 200) {
                        try {
                            // Both keys are required; a missing booking_id or state throws
                            // JSONException, which stops the flow with the dialog dismissed and
                            // this screen still open.
                            JSONObject data = new JSONObject(res.body().string()).getJSONObject("data");
                            String bookingId = data.getString("booking_id");
                            String state = data.getString("state");

                            // Tracking starts only after the server has returned the booking's id
                            // and state.
                            context.startService(new Intent(context, FusedLocationService.class));

                            Intent intent = new Intent("bookingStatusChange");
                            intent.putExtra("bookingStatus", state);
                            intent.putExtra("bookingId", bookingId);
                            // Sent before the back stack changes, so listeners such as the
                            // bookings list refresh for the new state first.
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                            // This screen and the partner details leave the back stack; the new
                            // booking opens over the content like a booking from the list.
                            FragmentManager fragmentManager = ((HomeActivity) context).getSupportFragmentManager();
                            fragmentManager.popBackStack();
                            fragmentManager.popBackStack();
                            // Added over android.R.id.content with addToBackStack, so back from
                            // the booking screen removes it and shows whatever lay under the two
                            // popped entries.
                            fragmentManager.beginTransaction()
                                    .setCustomAnimations(R.anim.push_up_in, R.anim.push_down_out, R.anim.push_down_out, R.anim.push_up_out)
                                    .add(android.R.id.content, CurrentBookingFragment.newInstance(bookingId, state))
                                    .addToBackStack(null)
                                    .commit();
                        } catch (JSONException | IOException e) {
                            // Parse failures are only logged, and the screen stays as it was.
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(context, res.message(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(context, "Something went wrong, try later!", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Offline: no request is made and no dialog is shown.
            Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_LONG).show();
        }
    }
}
