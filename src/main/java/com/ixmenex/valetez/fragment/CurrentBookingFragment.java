/*
 * Shows one booking, picked by the id and status passed as fragment arguments, and lets the user
 * cancel it, edit an unverified request, call the valet or open map directions. onCreateView
 * chooses the screen state from the status string. Rejected and no-show statuses only show an
 * image, "not_verified" loads an offline request, and any other status loads booking details that
 * updateUIBasedOnState renders. Each server call goes through RestClient with the stored
 * "auth_token" preference and is enqueued, so its callback runs later. Every exit path broadcasts
 * "bookingStatusChange" with the booking id and a status, clears HomeActivity's back listener and
 * pops the back stack; this includes doBack, the back button and successful cancels or updates.
 */
package com.ixmenex.valetez.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.bean.Booking;
import com.ixmenex.valetez.util.AppPreferences;
import com.ixmenex.valetez.util.FusedLocationService;
import com.ixmenex.valetez.util.Utils;
import com.ixmenex.valetez.util.dialog.CancelReasonsDialog;
import com.ixmenex.valetez.util.dialog.UpdateOfflineBookingDialog;
import com.ixmenex.valetez.util.interfaces.OnBackPressedListener;
import com.ixmenex.valetez.util.network.MyApiEndpointInterface;
import com.ixmenex.valetez.util.network.NetworkClient;
import com.ixmenex.valetez.util.network.RestClient;
import com.ixmenex.valetez.util.widget.CustomButton;
import com.ixmenex.valetez.util.widget.CustomTextView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each of the three listener interfaces feeds back into this fragment. A reason picked in
 * CancelReasonsDialog leads to cancelPickup, an edit in UpdateOfflineBookingDialog comes back
 * through onUpdateClicked, and back presses routed by HomeActivity reach doBack.
 */
public class CurrentBookingFragment extends Fragment implements CancelReasonsDialog.CancelReasonSelectedListener,
        UpdateOfflineBookingDialog.DialogUpdateClickListener, OnBackPressedListener {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_BOOKING_ID = "bookingId";
    private static final String ARG_BOOKING_STATUS = "bookingStatus";

    /**
     * bookingStatus decides which branches run in onCreateView and updateUIBasedOnState. It must
     * be non-null by onCreateView, because equalsIgnoreCase is called on it there.
     */
    private String bookingId;
    private String bookingStatus;
    /**
     * Filled only in the pickup_pending branch of updateUIBasedOnState, and read when the valet
     * phone number is tapped.
     */
    private String phoneNo;
    /**
     * The host activity, stored in onAttach. It is used for dialogs, toasts and broadcasts, and it
     * is cast to HomeActivity, so the host must be a HomeActivity.
     */
    private Activity context;
    private RelativeLayout rootLayout, offlineBookingLayout;
    private CustomTextView dearText, detailsText, vehicleNo, valetName, valetPhoneNo,
            pickupTime, cancelCondition, offlineBookingContactNo, offlineBookingVehicleNo;
    private CircleImageView valetImage;
    /**
     * Created lazily in onCancelReasonSelected and reused after that. Every other path only
     * dismisses it, and only when it exists and is showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Destination for the directions link. It is set from pickup or return details in
     * updateUIBasedOnState and stays null until details load.
     */
    private Double latitude, longitude;
    private ProgressWheel progressBar;
    private Button cancelPickupButton;

    /**
     * Stores id and status in the arguments bundle rather than in fields, so they are restored
     * when the framework recreates the fragment.
     */
    public static CurrentBookingFragment newInstance(String bookingId, String bookingStatus) {
        CurrentBookingFragment fragment = new CurrentBookingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BOOKING_ID, bookingId);
        args.putString(ARG_BOOKING_STATUS, bookingStatus);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null.
        if (getArguments() != null) {
            bookingId = getArguments().getString(ARG_BOOKING_ID);
            bookingStatus = getArguments().getString(ARG_BOOKING_STATUS);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so that network callbacks and click handlers can reach the activity after the
        // fragment was created.
        context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_current_booking, container, false);
        CustomTextView header = (CustomTextView) v.findViewById(R.id.header);
        dearText = (CustomTextView) v.findViewById(R.id.dear);
        detailsText = (CustomTextView) v.findViewById(R.id.details);
        vehicleNo = (CustomTextView) v.findViewById(R.id.vehicle_no);
        valetName = (CustomTextView) v.findViewById(R.id.valet_name);
        valetPhoneNo = (CustomTextView) v.findViewById(R.id.valet_contact_no);
        pickupTime = (CustomTextView) v.findViewById(R.id.pickup_time);
        cancelCondition = (CustomTextView) v.findViewById(R.id.cancel_condition);
        CustomTextView pickupHeader = (CustomTextView) v.findViewById(R.id.pickup_header);
        CustomTextView timeHeader = (CustomTextView) v.findViewById(R.id.time_header);
        valetImage = (CircleImageView) v.findViewById(R.id.valet_image);
        offlineBookingContactNo = (CustomTextView) v.findViewById(R.id.contact_no);
        offlineBookingVehicleNo = (CustomTextView) v.findViewById(R.id.offline_vehicle_no);
        ImageView bookingRejected = (ImageView) v.findViewById(R.id.booking_rejected);
        ImageView bookingNoShow = (ImageView) v.findViewById(R.id.booking_no_show);
        Button editIcon = (CustomButton) v.findViewById(R.id.edit_icon);
        Button deleteButton = (CustomButton) v.findViewById(R.id.cancel);
        RelativeLayout getDirectionLayout = (RelativeLayout) v.findViewById(R.id.get_direction_layout);
        offlineBookingLayout = (RelativeLayout) v.findViewById(R.id.offline_layout);
        rootLayout = (RelativeLayout) v.findViewById(R.id.root);
        progressBar = (ProgressWheel) v.findViewById(R.id.progress_bar);

        ((HomeActivity) context).setOnBackPressedListener(this);
        ImageButton backButton = (ImageButton) v.findViewById(R.id.back_button);
        cancelPickupButton = (CustomButton) v.findViewById(R.id.cancel_pickup);
        // pickup_pending swaps the greeting for valet name and phone. return_request_pending hides
        // the cancel controls and relabels the headers for a return.
        if(bookingStatus.equalsIgnoreCase("pickup_pending")) {
            dearText.setVisibility(View.INVISIBLE);
            valetPhoneNo.setVisibility(View.VISIBLE);
            valetName.setVisibility(View.VISIBLE);
        } else if (bookingStatus.equalsIgnoreCase("return_request_pending")) {
            cancelPickupButton.setVisibility(View.GONE);
            cancelCondition.setVisibility(View.GONE);
            pickupHeader.setText("Return Details");
            timeHeader.setText("Return Time");
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity)context).setOnBackPressedListener(null);
                // Sends the unchanged status, so receivers get the id and current status when the
                // user leaves by the back button.
                Intent intent = new Intent("bookingStatusChange");
                intent.putExtra("bookingStatus", bookingStatus);
                intent.putExtra("bookingId", bookingId);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                ((HomeActivity)context).getSupportFragmentManager().popBackStack();
            }
        });
        header.setText(R.string.title_current_booking);

        // These statuses only show a status image and make no details request. The progress wheel
        // is hidden by hand because no callback will hide it.
        if (bookingStatus.equalsIgnoreCase("booking_rejected") ||
                bookingStatus.equalsIgnoreCase("no_show")) {
            progressBar.setVisibility(View.GONE);
            bookingRejected.setVisibility(View.VISIBLE);
            // The same ImageView is reused; only the picture changes for no_show.
            if(bookingStatus.equalsIgnoreCase("no_show"))
                bookingRejected.setImageResource(R.mipmap.no_show);
        }
        else if(bookingStatus.equalsIgnoreCase("no_show")) {
            progressBar.setVisibility(View.GONE);
            bookingNoShow.setVisibility(View.VISIBLE);
        }
        else if (bookingStatus.equals("not_verified")) {
            // Only unverified requests show the delete button. Their details come from the
            // offline-request call instead of the booking call.
            deleteButton.setVisibility(View.VISIBLE);
            getOfflineRequestDetails();
        }
        else
            getBookingDetails();
        // Deleting needs a confirmation. "Yes" calls CancelOfflineBooking and "No" only closes the
        // dialog.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle("")
                        .setMessage("Are you sure you want to cancel this request?")
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setCancelable(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                CancelOfflineBooking();
                            }
                        });
                AlertDialog dialog = builder.create();
                // Skips showing the dialog while the activity is finishing, since adding a window
                // to an activity being torn down can fail.
                if (!context.isFinishing())
                    dialog.show();
            }
        });

        getDirectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start point is the user's position stored in preferences as userLat and
                // userLong. The destination is latitude and longitude from the loaded booking, and
                // the link is passed to ACTION_VIEW for any app that handles it.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?saddr=" + AppPreferences.getPreference("userLat")
                + "," + AppPreferences.getPreference("userLong") + "&daddr=" + String.valueOf(latitude)
                + "," + String.valueOf(longitude)));
                startActivity(intent);
            }
        });
        // Cancelling takes two steps: a yes/no confirmation, then CancelReasonsDialog. The chosen
        // reason id comes back through onCancelReasonSelected.
        cancelPickupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle("")
                        .setMessage("Are you sure you want to cancel this booking?")
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setCancelable(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                CancelReasonsDialog cancelReasonsDialog = new CancelReasonsDialog(context);
                                cancelReasonsDialog.setCancelReasonListener(CurrentBookingFragment.this);
                                cancelReasonsDialog.showPopUp();
                            }
                        });
                AlertDialog dialog = builder.create();
                if (!context.isFinishing())
                    dialog.show();
            }
        });

        valetPhoneNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in; the user still places
                // the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phoneNo));
                startActivity(intent);
            }
        });

        editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog starts from the vehicle and contact numbers now on screen plus the
                // booking id. Its result comes back through onUpdateClicked.
                final UpdateOfflineBookingDialog dialog = new UpdateOfflineBookingDialog(context,
                        offlineBookingVehicleNo.getText().toString(), offlineBookingContactNo.getText().toString(), bookingId);
                dialog.setDialogUpdateClickListener(CurrentBookingFragment.this);
                dialog.showPopUp();
            }
        });
        return v;
    }

    /**
     * Sends the booking id as "id" to cancelOfflineBooking. On 200 it broadcasts
     * "booking_complete" and leaves the screen; any other code shows the HTTP reason phrase.
     */
    private void CancelOfflineBooking() {
        if (NetworkClient.isNetworkConnected(context)) {
            Map<String, String> requestBody = new HashMap<>();
            requestBody.put("id", bookingId);

            MyApiEndpointInterface service = new RestClient().getApiService();
            Call<ResponseBody> call = service.cancelOfflineBooking(AppPreferences.getPreference("auth_token"), requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                    // Only exactly 200 counts as success; any other code, including other 2xx
                    // codes, goes to the toast branch.
                    if (res.code() == 200) {
                        Intent intent = new Intent("bookingStatusChange");
                        intent.putExtra("bookingStatus", "booking_complete");
                        intent.putExtra("bookingId", bookingId);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        ((HomeActivity)context).setOnBackPressedListener(null);
                        ((HomeActivity)context).getSupportFragmentManager().popBackStack();
                    } else {
                        Toast.makeText(context, res.message(), Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    Toast.makeText(context, "Something went wrong, try again!", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // No request is sent when offline; a snackbar on the activity's content view explains
            // why.
            Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content),
                    "Please check your internet connection", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Loads an unverified request and sends the id under "request_id", not "id". It shows the
     * offline layout and fills it from the top-level "vehicle_no" and "phone" fields of the
     * response.
     */
    private void getOfflineRequestDetails() {
        if (NetworkClient.isNetworkConnected(context)) {
            Map<String, String> requestBody = new HashMap<>();
            requestBody.put("request_id", bookingId);

            MyApiEndpointInterface service = new RestClient().getApiService();
            Call<ResponseBody> call = service.offlineBookingDetails(AppPreferences.getPreference("auth_token"), requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                    // The spinner is hidden on any response, so it never stays up after an error
                    // code.
                    progressBar.setVisibility(View.GONE);
                    if (res.code() == 200) {
                        progressBar.setVisibility(View.GONE);
                        offlineBookingLayout.setVisibility(View.VISIBLE);

                        try {
                            // string() reads the whole body at once. A missing body or a read
                            // error ends in the general Exception branch, which shows the same
                            // toast as bad JSON.
                            JSONObject jsonObject = new JSONObject(res.body().string());
                            offlineBookingVehicleNo.setText(jsonObject.getString("vehicle_no"));
                            offlineBookingContactNo.setText(jsonObject.getString("phone"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Something went wrong, try again!", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(context, "Something went wrong, try again!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, res.message(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            });
        } else {
            progressBar.setVisibility(View.GONE);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content),
                    "Please check your internet connection", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the booking id and the chosen reason as "cr_id". On 200 it stops FusedLocationService,
     * broadcasts "refund_pending" and leaves the screen.
     */
    private void cancelPickup(int cancelReasonId) {
        if (NetworkClient.isNetworkConnected(context)) {
            Map<String, String> requestBody = new HashMap<>();
            requestBody.put("id", bookingId);
            requestBody.put("cr_id", String.valueOf(cancelReasonId));

            MyApiEndpointInterface service = new RestClient().getApiService();
            Call<ResponseBody> call = service.cancelPickup(AppPreferences.getPreference("auth_token"), requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                    // Dismissed before the code check, so the "Cancelling booking" dialog closes
                    // on both success and error.
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    if (res.code() == 200) {
                        context.stopService(new Intent(context, FusedLocationService.class));
                        Intent intent = new Intent("bookingStatusChange");
                        intent.putExtra("bookingStatus", "refund_pending");
                        intent.putExtra("bookingId", bookingId);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        ((HomeActivity)context).setOnBackPressedListener(null);
                        ((HomeActivity)context).getSupportFragmentManager().popBackStack();
                    } else {
                        Toast.makeText(context, res.message(), Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    Toast.makeText(context, "Something went wrong, try again!", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content),
                    "Please check your internet connection", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the fragment view a hardware layer during a transition animation and restores it when
     * the animation ends. Below HONEYCOMB the result from super is returned unchanged.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // When super supplies no animation but a transition resource id was given, the
            // animation is loaded here so that a listener can be attached to it.
            if (animation == null && nextAnim != 0) {
                animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            }
            if (animation != null) {
                final View view = getView();
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Drops the hardware layer once the transition finishes, so it is not kept
                        // for the view's whole life.
                        view.setLayerType(View.LAYER_TYPE_NONE, null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
        return animation;
    }

    /**
     * Posts the booking id to the booking endpoint. It maps the first element of the response's
     * "data" array to Booking with Gson and hands it to updateUIBasedOnState.
     */
    private void getBookingDetails() {
        if (NetworkClient.isNetworkConnected(context)) {
            Map<String, String> requestBody = new HashMap<>();
            requestBody.put("id", bookingId);

            MyApiEndpointInterface service = new RestClient().getApiService();
            Call<ResponseBody> call = service.booking(AppPreferences.getPreference("auth_token"), requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                    progressBar.setVisibility(View.GONE);
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    if (res.code() == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(res.body().string());
                            JSONArray bookingsArray = jsonObject.getJSONArray("data");
                            Gson gson = new Gson();
                            // Only index 0 is read. An empty "data" array makes get(0) throw
                            // JSONException, which the catch below turns into a toast.
                            Booking booking = gson.fromJson(bookingsArray.get(0).toString(), Booking.class);
                            updateUIBasedOnState(booking);
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Something went wrong, try again!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, res.message(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    Toast.makeText(context, "Something went wrong, try again!", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            progressBar.setVisibility(View.GONE);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content),
                    "Please check your internet connection", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the views that belong to the current status and makes rootLayout visible only at the
     * end, so the details stay hidden until a booking has loaded.
     */
    private void updateUIBasedOnState(Booking booking) {
        progressBar.setVisibility(View.GONE);
        vehicleNo.setText(booking.getVehicleNumber());
        int cancelBefore = booking.getPickUpDetails().getCancelBefore();
        // cancelBefore is a number of minutes, and it is also the threshold compared with
        // getDifferenceInTime, the minutes left until pickup.
        cancelCondition.setText("Cancellation of booking must be done " + cancelBefore + " minutes before pickupTime");

        if (bookingStatus.equalsIgnoreCase("pickup_request_pending")) {
            dearText.setText("Dear " + booking.getFirstName() + ", ");
            latitude = booking.getPickUpDetails().getLatitude();
            longitude = booking.getPickUpDetails().getLongitude();
            pickupTime.setText(Utils.getTime(booking.getPickUpDetails().getRequestedTime()));
            detailsText.setText("Our Valet Details for " + booking.getPickUpDetails().getLocationName() + " will be updated in few minutes");

            // The cancel button and its condition text stay visible only while at least
            // cancelBefore minutes are left until the pickup time.
            if ((getDifferenceInTime(booking) < cancelBefore) || getDifferenceInTime(booking) == -1) {
                cancelPickupButton.setVisibility(View.GONE);
                cancelCondition.setVisibility(View.GONE);
            }
        } else if (bookingStatus.equalsIgnoreCase("pickup_pending")) {
            latitude = booking.getPickUpDetails().getLatitude();
            longitude = booking.getPickUpDetails().getLongitude();
            // The pickup_pending branch reads valet name, phone and image, so the booking must
            // carry a valet in its pickup details at this status.
            valetName.setText(booking.getPickUpDetails().getValet().getName());
            phoneNo = booking.getPickUpDetails().getValet().getPhone();
            valetPhoneNo.setText(phoneNo);
            detailsText.setText("is on his way to " + booking.getPickUpDetails().getLocationName());
            Picasso.with(context)
                    .load(booking.getPickUpDetails().getValet().getImage())
                    .into(valetImage);
            pickupTime.setText(Utils.getTime(booking.getPickUpDetails().getRequestedTime()));
            // Same rule as in the request-pending branch. With cancelBefore 30, a pickup 25
            // minutes away gives 25 < 30 and hides cancelling; a pickup 45 minutes away keeps it
            // visible.
            if ((getDifferenceInTime(booking) < cancelBefore) || getDifferenceInTime(booking) == -1) {
                cancelPickupButton.setVisibility(View.GONE);
                cancelCondition.setVisibility(View.GONE);
            }
        } else if (bookingStatus.equalsIgnoreCase("return_request_pending")){
            dearText.setText("Dear " + booking.getFirstName() + ", ");
            latitude = booking.getReturnDetails().getLatitude();
            longitude = booking.getReturnDetails().getLongitude();
            // A return shows the return location and time. The cancel controls were already hidden
            // in onCreateView, so no time check is made here.
            pickupTime.setText(Utils.getTime(booking.getReturnDetails().getRequestedTime()));
        }
        rootLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns -1 when the pickup time has already passed; otherwise returns the whole minutes left
     * until it. Callers treat -1 and any value below cancelBefore alike, by hiding the cancel
     * option.
     */
    private long getDifferenceInTime(Booking booking) {
        // requestedTime is a numeric string of seconds since the epoch; multiplying by 1000 turns
        // it into the milliseconds Date expects. A non-numeric value makes Long.valueOf throw
        // here.
        Date bookingDate = new Date(Long.valueOf(booking.getPickUpDetails().getRequestedTime())*1000),
                currentDate = new Date();
        // A pickup exactly at the current millisecond is not before it, so it takes the else
        // branch and returns 0.
        if(bookingDate.before(currentDate)) {
            return -1;
        }
        else {
            // time left until pickup, counted in whole days, hours and minutes
            long diff = bookingDate.getTime() - currentDate.getTime();
            // Worked example: a gap of 93,900,000 ms gives 1 day, which leaves 7,500,000 ms. That
            // gives 2 hours, which leaves 300,000 ms, so 24 * 60 + 2 * 60 + 5 = 1565 minutes is
            // returned.
            long days = diff / (24 * 60 * 60 * 1000);
            diff -= days * (24 * 60 * 60 * 1000);
            long hours = diff / (60 * 60 * 1000);
            diff -= hours * (60 * 60 * 1000);
            // The sum equals the whole minutes in the gap, with leftover seconds dropped: a gap of
            // 119,999 ms returns 1.
            return days * 24 * 60 + hours * 60 + diff / (60 * 1000);
        }
    }

    /**
     * Runs when HomeActivity forwards a back press and follows the same steps as the on-screen
     * back button, sending the unchanged status.
     */
    @Override
    public void doBack() {
        ((HomeActivity)context).setOnBackPressedListener(null);
        Intent intent = new Intent("bookingStatusChange");
        intent.putExtra("bookingStatus", bookingStatus);
        intent.putExtra("bookingId", bookingId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        ((HomeActivity)context).getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onUpdateClicked(String phoneNo, String vehicleNo, boolean status, final String bookingId) {
        // The offline fields show the values returned by the dialog whatever the status. Only a
        // true status shows the confirmation and leaves the screen.
        offlineBookingContactNo.setText(phoneNo);
        offlineBookingVehicleNo.setText(vehicleNo);
        if(status) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle("Thank You!!")
                    .setMessage("Your booking has been updated in our servers")
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((HomeActivity)context).setOnBackPressedListener(null);
                            Intent intent = new Intent("bookingStatusChange");
                            // Confirming sends "pickup_complete" with the id given by the dialog,
                            // not with this fragment's field.
                            intent.putExtra("bookingStatus", "pickup_complete");
                            intent.putExtra("bookingId", bookingId);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            ((HomeActivity) context).getSupportFragmentManager().popBackStack();
                        }
                    });
            AlertDialog dialog = builder.create();
            if (!context.isFinishing())
                dialog.show();
        }
    }

    @Override
    public void onCancelReasonSelected(int cancelReasonId) {
        // Created on first use and reused. Its message is set again each time before it is shown,
        // and then the cancel request starts.
        if (progressDialog == null)
            progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Cancelling booking...Please wait");
        progressDialog.show();
        cancelPickup(cancelReasonId);
    }
}
