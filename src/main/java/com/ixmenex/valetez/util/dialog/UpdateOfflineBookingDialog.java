/*
 * Shows a dialog with two fields, filled with a request's vehicle number and phone, checks the
 * edited values, and posts them to update_offline_booking with the saved auth token. Callers
 * construct it, set a listener, then call showPopUp. The update button validates the input and
 * sends the request only when the device is online. A 200 reply is parsed for its status flag,
 * passed to the listener, and closes the dialog. Other replies and failures leave it open with a
 * toast.
 */
package com.ixmenex.valetez.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.util.AppPreferences;
import com.ixmenex.valetez.util.network.MyApiEndpointInterface;
import com.ixmenex.valetez.util.network.NetworkClient;
import com.ixmenex.valetez.util.network.RestClient;
import com.ixmenex.valetez.util.widget.CustomButton;
import com.ixmenex.valetez.util.widget.CustomEditText;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Edits the vehicle number and phone of an offline (not_verified) request on the server and
 * reports the result to the listener. The context must be a HomeActivity.
 */
public class UpdateOfflineBookingDialog {

    /**
     * Values as passed in. The first two fill the fields; bookingId is sent as request_id and
     * handed back to the listener.
     */
    private final Context context;
    private final String vehicleNo;
    private final String phoneNo;
    private final String bookingId;

    /**
     * Created by showPopUp; the network callback dismisses it, so showPopUp must have run before
     * any update.
     */
    private Dialog dialog;
    private CustomEditText vehicleNoEditText;
    private CustomEditText phoneNoEditText;
    /**
     * Must be set before a 200 reply arrives, since the success path calls it without a check.
     */
    private DialogUpdateClickListener dialogUpdateClickListener;

    public UpdateOfflineBookingDialog(Context context, String vehicleNo, String phoneNo, String bookingId) {
        this.context = context;
        this.vehicleNo = vehicleNo;
        this.phoneNo = phoneNo;
        this.bookingId = bookingId;
    }

    public void setDialogUpdateClickListener(DialogUpdateClickListener dialogUpdateClickListener) {
        this.dialogUpdateClickListener = dialogUpdateClickListener;
    }

    public void showPopUp() {
        dialog = new Dialog(context, R.style.CustomDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.update_offline_booking_dialog);

        vehicleNoEditText = (CustomEditText) dialog.findViewById(R.id.vehicleNo);
        phoneNoEditText = (CustomEditText) dialog.findViewById(R.id.phoneNo);
        CustomButton updateButton = (CustomButton) dialog.findViewById(R.id.updateButton);
        CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.cancelButton);

        vehicleNoEditText.setText(vehicleNo);
        phoneNoEditText.setText(phoneNo);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            // Checks run in order and stop at the first failure: empty vehicle number, then empty
            // phone, then a phone that fails Android's PHONE pattern. Each tap therefore shows at
            // most one message.
            public void onClick(View v) {
                // Same checks, order and messages as OfflineBookingFragment.
                if (vehicleNoEditText.getText().toString().length() < 1) {
                    Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please enter vehicle No", Snackbar.LENGTH_LONG).show();
                } else if (phoneNoEditText.getText().toString().length() < 1) {
                    Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please enter contact number", Snackbar.LENGTH_LONG).show();
                } else if (!android.util.Patterns.PHONE.matcher(phoneNoEditText.getText().toString()).matches()) {
                    Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please enter valid contact number", Snackbar.LENGTH_LONG).show();
                } else {
                    updateOfflineBooking(vehicleNoEditText.getText().toString(), phoneNoEditText.getText().toString());
                }
            }
        });

        // Skipped while the activity is finishing, so no dialog window is added to a closing
        // activity.
        if (!((HomeActivity) context).isFinishing()) {
            dialog.show();
        }
    }

    private void updateOfflineBooking(final String newVehicleNo, final String newPhoneNo) {
        // When offline, nothing is sent and only the snackbar shows; the dialog stays open.
        if (NetworkClient.isNetworkConnected(context)) {
            Map<String, String> requestBody = new HashMap<>();
            requestBody.put("request_id", bookingId);
            requestBody.put("vehicle_no", newVehicleNo);
            requestBody.put("phone", newPhoneNo);

            MyApiEndpointInterface service = new RestClient().getApiService();
            Call<ResponseBody> call = service.updateOfflineBooking(AppPreferences.getPreference("auth_token"), requestBody);
            // enqueue runs the call off the main thread, and Retrofit on Android delivers these
            // callbacks on the main thread, where toasts and dismiss are allowed.
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                    if (res.code() == 200) {
                        try {
                            // The body is read once as text and parsed here. A read or JSON error
                            // is only printed, which leaves the dialog open and the listener
                            // uncalled.
                            JSONObject response = new JSONObject(res.body().string());
                            // Arguments go phone first, then vehicle, the reverse of the
                            // constructor's order. status is the server's boolean, which can be
                            // false even on HTTP 200.
                            dialogUpdateClickListener.onUpdateClicked(newPhoneNo, newVehicleNo, response.getBoolean("status"), bookingId);
                            dialog.dismiss();
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Any status other than 200 shows the HTTP reason phrase and keeps the
                        // dialog open for another try.
                        Toast.makeText(context, res.message(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Toast.makeText(context, "Something went wrong, try later!", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the values sent and the server's status for the updated request.
     */
    public interface DialogUpdateClickListener {
        void onUpdateClicked(String phoneNo, String vehicleNo, boolean status, String bookingId);
    }
}
