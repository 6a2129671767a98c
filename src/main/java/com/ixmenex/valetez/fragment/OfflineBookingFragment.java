/*
 * A form where the user enters a vehicle number and a contact number to verify an offline booking.
 * The fromHome argument controls both the header button (back or drawer) and what the result
 * dialog does when confirmed. Tapping verify checks the fields, shows a progress dialog and posts
 * the values with the stored config id and auth token. Every reply path dismisses that dialog. A
 * 200 reply clears the fields and shows the server's message; its OK button sends a local
 * broadcast and pops the back stack.
 */
package com.ixmenex.valetez.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.util.AppPreferences;
import com.ixmenex.valetez.util.Utils;
import com.ixmenex.valetez.util.network.MyApiEndpointInterface;
import com.ixmenex.valetez.util.network.NetworkClient;
import com.ixmenex.valetez.util.network.RestClient;
import com.ixmenex.valetez.util.widget.CustomButton;
import com.ixmenex.valetez.util.widget.CustomEditText;
import com.ixmenex.valetez.util.widget.CustomTextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OfflineBookingFragment extends Fragment {

    /**
     * Bundle key for the fromHome flag, written by newInstance and read in onCreate.
     */
    private static final String ARG_FROM_HOME = "fromHome";

    /**
     * Stays false when the fragment has no arguments, which gives the drawer behaviour.
     */
    private boolean fromHome;

    /**
     * Set in onAttach and cast to HomeActivity for the snackbars and the back stack, so the host
     * must be a HomeActivity.
     */
    private Activity context;

    /**
     * Created fresh for each request and kept in a field so the asynchronous callbacks can dismiss
     * it.
     */
    private ProgressDialog progressDialog;
    private CustomEditText vehicleNo;
    private CustomEditText mobileNo;

    public OfflineBookingFragment() {
        // Required empty public constructor
    }

    public static OfflineBookingFragment newInstance(boolean fromHome) {
        OfflineBookingFragment fragment = new OfflineBookingFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FROM_HOME, fromHome);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fromHome = getArguments().getBoolean(ARG_FROM_HOME);
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_offline_booking, container, false);
        CustomTextView header = (CustomTextView) v.findViewById(R.id.headerTextView);
        ImageButton menuButton = (ImageButton) v.findViewById(R.id.menuButton);
        vehicleNo = (CustomEditText) v.findViewById(R.id.vehicleNo);
        mobileNo = (CustomEditText) v.findViewById(R.id.mobileNo);
        CustomButton verifyBooking = (CustomButton) v.findViewById(R.id.verifyBooking);

        //Drawer Menu
        if (fromHome) {
            // When opened from home, the button shows a back icon and pops the back stack.
            // Otherwise it shows the side-menu icon and opens the drawer.
            menuButton.setImageResource(R.drawable.ic_home_back_icon);
        } else {
            menuButton.setImageResource(R.drawable.ic_sidemenu_icon);
        }
        header.setText("Verify Booking");

        // Looked up in the host activity's layout, not this fragment's, and declared final so the
        // click listener can use it.
        final DrawerLayout mDrawerLayout = (DrawerLayout) context.findViewById(R.id.drawer_layout);

        //back or open drawer menu on back button click
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromHome) {
                    ((HomeActivity) context).getSupportFragmentManager().popBackStack();
                } else {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });

        verifyBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callOfflineBookingVerificationApi();
            }
        });
        return v;
    }

    /**
     * matches() requires the whole string to fit the platform phone pattern. For example, "98765
     * 43210" passes, while "98765x" and a lone digit fail.
     */
    private boolean isValidMobile(String phone) {
        return android.util.Patterns.PHONE.matcher(phone).matches();
    }

    /**
     * The checks run in order, and the first one that fails shows a single snackbar and stops.
     * Only emptiness is tested for the vehicle number, so any non-empty text passes.
     */
    private void callOfflineBookingVerificationApi() {
        if (vehicleNo.getText().toString().length() < 1) {
            Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please enter vehicle No", Snackbar.LENGTH_LONG).show();
        } else if (mobileNo.getText().toString().length() < 1) {
            Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please enter contact number", Snackbar.LENGTH_LONG).show();
        } else if (!isValidMobile(mobileNo.getText().toString())) {
            Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please enter valid contact number", Snackbar.LENGTH_LONG).show();
        } else {
            // The keyboard is hidden before the progress dialog appears, so it does not cover the
            // dialog.
            Utils.hide_keyboard(context);
            if (NetworkClient.isNetworkConnected(context)) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Verifying Request....");
                progressDialog.show();

                Map<String, String> requestBody = new HashMap<>();
                requestBody.put("vehicle_no", vehicleNo.getText().toString());
                requestBody.put("phone", mobileNo.getText().toString());
                // config_id comes from stored preferences, not from the form.
                requestBody.put("config_id", AppPreferences.getPreference("config_id"));

                MyApiEndpointInterface service =
                        new RestClient().getApiService();

                Call<ResponseBody> call = service.verifyOfflineBooking(AppPreferences.getPreference("auth_token"), requestBody);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                        // Any 200 reply dismisses the progress dialog and clears both fields
                        // before the body is read, whatever status the body carries.
                        if (res.code() == 200) {
                            if (progressDialog != null) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                            vehicleNo.getText().clear();
                            mobileNo.getText().clear();
                            try {
                                // Declared final because the OK button's listener reads booking_id
                                // or request_id from it after the dialog is shown.
                                final JSONObject jsonObject = new JSONObject(res.body().string());
                                // A true status means the booking was verified. Confirming from
                                // home broadcasts "bookingStatusChange" with "pickup_complete" and
                                // the booking_id. Confirming from the drawer broadcasts
                                // "goToHome". Both paths then pop the back stack.
                                if (jsonObject.getBoolean("status")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                            .setTitle("Thank You!!")
                                            .setMessage(jsonObject.getString("msg"))
                                            .setCancelable(true)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (fromHome) {
                                                        Intent intent = new Intent("bookingStatusChange");
                                                        intent.putExtra("bookingStatus", "pickup_complete");
                                                        try {
                                                            // If booking_id is missing, the exception is printed
                                                            // and the broadcast is sent without a bookingId
                                                            // extra.
                                                            intent.putExtra("bookingId", jsonObject.getString("booking_id"));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                                        ((HomeActivity) context).getSupportFragmentManager().popBackStack();
                                                    } else {
                                                        Intent intent = new Intent("goToHome");
                                                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                                        ((HomeActivity) context).getSupportFragmentManager().popBackStack();
                                                        dialog.dismiss();
                                                    }
                                                }
                                            });
                                    AlertDialog dialog = builder.create();
                                    // Showing the dialog is skipped when the activity is
                                    // finishing, since there would be no live window to attach it
                                    // to.
                                    if (!context.isFinishing()) {
                                        dialog.show();
                                    }
                                } else {
                                    // A false status shows the same title with the server's
                                    // message. From home, it reports "not_verified" and passes
                                    // request_id as the bookingId extra.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                            .setTitle("Thank You!!")
                                            .setMessage(jsonObject.getString("msg"))
                                            .setCancelable(true)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (fromHome) {
                                                        Intent intent = new Intent("bookingStatusChange");
                                                        intent.putExtra("bookingStatus", "not_verified");
                                                        try {
                                                            intent.putExtra("bookingId", jsonObject.getString("request_id"));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                                        ((HomeActivity) context).getSupportFragmentManager().popBackStack();
                                                    } else {
                                                        Intent intent = new Intent("goToHome");
                                                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                                        ((HomeActivity) context).getSupportFragmentManager().popBackStack();
                                                        dialog.dismiss();
                                                    }
                                                }
                                            });
                                    AlertDialog dialog = builder.create();
                                    if (!context.isFinishing()) {
                                        dialog.show();
                                    }
                                }
                            } catch (JSONException | IOException e) {
                                // A body that cannot be read or parsed shows the error message. By
                                // this point the progress dialog is already gone and the fields are
                                // already cleared.
                                e.printStackTrace();
                                Toast.makeText(context, "Error, please try after sometime!", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Non-200 reply: the HTTP status message is shown, and the fields keep
                            // their text, so the user can retry without retyping.
                            if (progressDialog != null) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                            Toast.makeText(context, res.message(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                        Toast.makeText(context, "Error, please try after sometime!", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // The progress dialog is only created in the connected branch, so this dismisses a
                // dialog from an earlier request, if one is still showing.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
