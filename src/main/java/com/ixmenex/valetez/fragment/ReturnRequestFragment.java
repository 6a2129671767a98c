/*
 * Shows one booking from the moment the vehicle has been picked up until it is returned. The user
 * can pick a return time and location, request the return and rate the pickup valet. onCreateView
 * wires the views and starts two requests: getBookingDetails, whose reply fills the screen through
 * updateUIBasedOnState according to the status passed to newInstance, and getPayableAmount, which
 * a Timer started in onResume repeats every 30 seconds. updateUIBasedOnState stores the pickup
 * location, the notice period and the free-today flag that the time picker, the return request and
 * the elapsed-time clock later read, so the picker listener and the clock are set up only once the
 * booking details arrive. A successful return request replaces this fragment with a new instance
 * built from the status the server returns, and leaving by the menu button or back press
 * broadcasts the current status before popping the back stack.
 */
package com.ixmenex.valetez.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.bean.Booking;
import com.ixmenex.valetez.util.AppPreferences;
import com.ixmenex.valetez.util.Utils;
import com.ixmenex.valetez.util.interfaces.OnBackPressedListener;
import com.ixmenex.valetez.util.network.MyApiEndpointInterface;
import com.ixmenex.valetez.util.network.NetworkClient;
import com.ixmenex.valetez.util.network.RestClient;
import com.ixmenex.valetez.util.widget.CustomButton;
import com.ixmenex.valetez.util.widget.CustomTextView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import io.techery.properratingbar.ProperRatingBar;
import io.techery.properratingbar.RatingListener;

import java.io.IOException;
import java.sql.Time;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

//This fragment is for all the booking statuses after forward journey started.
public class ReturnRequestFragment extends Fragment implements OnBackPressedListener {
    /**
     * Status passed to newInstance; it, not the status inside the fetched booking, picks which
     * branch of updateUIBasedOnState fills the layout.
     */
    private String bookingStatus;
    private String bookingId;
    private String phoneNo;
    /**
     * Return time as date plus HH:mm:ss, set only when a picked time passes the check in
     * setUpTimePicker; while it is null the request button shows a prompt instead of sending.
     */
    private String timeStamp;
    /**
     * Earliest allowed return time, recomputed on each press of the return-time button and read by
     * the picker callback; minute is the current minute plus returnBefore and may exceed 59, which
     * the lenient Date and Time arithmetic carries into the hour.
     */
    private int hour, minute;
    /**
     * Created once in onResume and cancelled only in onDestroy.
     */
    private Timer timer;
    /**
     * Pickup location id from the booking; selectedLocationId starts equal to it and changes only
     * when another return location is chosen.
     */
    private int locationId;
    /**
     * Id of the pickup interaction, sent as "id" when rating the valet; null until the booking
     * details arrive.
     */
    private String interactionId;
    /**
     * Minutes of notice the booking requires before a return, added to the current time to get the
     * earliest pickable return.
     */
    private int returnBefore;
    private int selectedLocationId;
    /**
     * The text "1" makes the final amount show 0 and hides the running amount on every clock tick.
     */
    private String freeToday;

    /**
     * Host activity stored in onAttach; every use casts it to HomeActivity.
     */
    private Activity context;
    private ProgressDialog progressDialog;
    private ScrollView scrollView;
    private ProgressWheel progressBar;
    private CustomTextView returnRequestCondition, returnTime, vehicleNo, pickupTime, returnValetName,
            valetPhoneNo, returnValetText, vehicleNoReturn, valetName, time, amount, finalAmount;
    private ProperRatingBar ratingBar;
    private CustomButton returnTimeButton, returnLocationButton;
    private CircleImageView returnValetImage;
    /**
     * Drives the per-second elapsed-time clock; created only in setUpTimer, that is for
     * pickup_complete bookings.
     */
    private Handler handler;

    public ReturnRequestFragment() {
    }

    //Instantiates the fragment
    public static ReturnRequestFragment newInstance(String bookingStatus, String bookingId) {
        ReturnRequestFragment fragment = new ReturnRequestFragment();
        Bundle args = new Bundle();
        // These keys are the ones onCreate reads back.
        args.putString("bookingStatus", bookingStatus);
        args.putString("bookingId", bookingId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bookingStatus = getArguments().getString("bookingStatus");
            bookingId = getArguments().getString("bookingId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_return_request, container, false);
        CustomTextView header = (CustomTextView) v.findViewById(R.id.header);
        ImageButton menuButton = (ImageButton) v.findViewById(R.id.menu_button);

        header.setText("Current Booking");
        progressBar = (ProgressWheel) v.findViewById(R.id.progress_bar);
        scrollView = (ScrollView) v.findViewById(R.id.scroll_view);
        returnTimeButton = (CustomButton) v.findViewById(R.id.return_time_button);
        returnLocationButton = (CustomButton) v.findViewById(R.id.return_location_button);
        CustomButton requestReturnButton = (CustomButton) v.findViewById(R.id.return_request);
        vehicleNo = (CustomTextView) v.findViewById(R.id.vehicle_no);
        pickupTime = (CustomTextView) v.findViewById(R.id.pickup_time);
        returnValetName = (CustomTextView) v.findViewById(R.id.returned_valet_name);
        valetPhoneNo = (CustomTextView) v.findViewById(R.id.valet_phone_no);
        returnValetText = (CustomTextView) v.findViewById(R.id.return_text);
        vehicleNoReturn = (CustomTextView) v.findViewById(R.id.vehicle_no_return);
        returnTime = (CustomTextView) v.findViewById(R.id.return_time_text);
        valetName = (CustomTextView) v.findViewById(R.id.valet_name);
        time = (CustomTextView) v.findViewById(R.id.time);
        amount = (CustomTextView) v.findViewById(R.id.amount);
        finalAmount = (CustomTextView) v.findViewById(R.id.final_amount);
        returnRequestCondition = (CustomTextView) v.findViewById(R.id.return_request_condition);
        ratingBar = (ProperRatingBar) v.findViewById(R.id.rating_bar);

        ((HomeActivity) context).setOnBackPressedListener(this);

        RelativeLayout returnValetDetails = (RelativeLayout) v.findViewById(R.id.return_valet_detail_view);
        returnValetImage = (CircleImageView) v.findViewById(R.id.return_valet_image);
        returnValetDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // For the two return states the return valet block is shown and the request button
        // removed, so no second request can be placed from this screen.
        if (bookingStatus.equals("return_pending") || bookingStatus.equals("return_request_pending")) {
            returnValetDetails.setVisibility(View.VISIBLE);
            requestReturnButton.setVisibility(View.GONE);
        }
        //Navigate to return location is On map fragment for selecting a different location for return
        returnLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the currently selected location and the booking id; the target fragment
                // and request code 199 tie the map fragment to this one.
                ReturnLocationsOnMapFragment returnLocationsOnMapFragment = ReturnLocationsOnMapFragment.newInstance(selectedLocationId, bookingId);
                returnLocationsOnMapFragment.setTargetFragment(ReturnRequestFragment.this, 199);
                ((HomeActivity) context).getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(
                                R.anim.open_from_bottom, R.anim.exit_to_bottom,
                                R.anim.exit_to_bottom,
                                R.anim.close_from_top)
                        .add(android.R.id.content, returnLocationsOnMapFragment)
                        .addToBackStack(null).commit();
            }
        });

        //Validate for empty values of return time and request a return
        requestReturnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // timeStamp is non-null only after a picked time has passed validation.
                if (timeStamp == null) {
                    Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please select return time", Snackbar.LENGTH_LONG).show();
                } else {
                    requestReturn();
                }
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) context).setOnBackPressedListener(null);
                // Tells local receivers the current status and booking id before this screen is
                // popped, the same steps doBack takes on a back press.
                Intent intent = new Intent("bookingStatusChange");
                intent.putExtra("bookingStatus", bookingStatus);
                intent.putExtra("bookingId", bookingId);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                ((HomeActivity) context).getSupportFragmentManager().popBackStack();
            }
        });

        ratingBar.setListener(new RatingListener() {
            @Override
            public void onRatePicked(ProperRatingBar ratingBar) {
                // Each pick sends the rating; a 200 reply makes the bar unclickable so it can't be
                // changed afterwards.
                rateValet(ratingBar.getRating());

            }
        });

        //Opening dialler with valet no on click of valet no textview
        valetPhoneNo.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                                // phoneNo is filled only in the return_pending
                                                // branch of updateUIBasedOnState.
                                                intent.setData(Uri.parse("tel:" + phoneNo));
                                                startActivity(intent);
                                            }
                                        }
        );

        // Both requests run side by side; the progress wheel stays until the booking details reply
        // is handled.
        getBookingDetails();
        getPayableAmount();
        return v;
    }

    //Function to get the payable amount from the API
    private void getPayableAmount() {
        // Reached from onCreateView and, every 30 seconds, from the Timer's background thread.
        if (NetworkClient.isNetworkConnected(context)) {
            Map<String, String> requestBody = new HashMap<>();
            requestBody.put("id", bookingId);
            MyApiEndpointInterface service = new RestClient().getApiService();
            Call<ResponseBody> call = service.payableAmount(AppPreferences.getPreference("auth_token"), requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                    if (res.code() == 200) {
                        try {
                            JSONObject response = new JSONObject(res.body().string());
                            if (context != null) {
                                // The amount view is made visible only for a payable other than
                                // "0", compared as text; a zero leaves its visibility unchanged.
                                if (!response.getString("payable").equalsIgnoreCase("0")) {
                                    amount.setVisibility(View.VISIBLE);
                                    amount.setText(context.getResources().getString(R.string.rupee_symbol) + " " + response.getString("payable"));
                                }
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
                    Toast.makeText(context, "Something went wrong, try again!", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_LONG).show();
        }
    }

    //Function to rate the valet
    private void rateValet(final int rating) {
        // Without a connection the rating is neither sent nor reported.
        if (NetworkClient.isNetworkConnected(context)) {
            Map<String, String> requestBody = new HashMap<>();
            // interactionId comes from the booking details; the rating goes as its decimal text,
            // so 4 is sent as "4".
            requestBody.put("id", interactionId);
            requestBody.put("rating", String.valueOf(rating));
            MyApiEndpointInterface service = new RestClient().getApiService();
            Call<ResponseBody> call = service.rateValet(AppPreferences.getPreference("auth_token"), requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                    if (res.code() == 200) {
                        disableClicks(ratingBar);
                    } else {
                        Toast.makeText(context, res.message(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Toast.makeText(context, "Something went wrong, try later!", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    //Timer for getting payable amount automatically after every 30 sec
    @Override
    public void onResume() {
        super.onResume();
        // The null check keeps a resume after a pause from scheduling a second timer; the zero
        // delay runs the first fetch at once, alongside the one onCreateView started.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   getPayableAmount();
                               }
                           }
                    , 0, 30 * 1000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("On", "destroy");
        // The timer is cancelled only here, so the payable amount keeps refreshing while the
        // fragment is paused. The parking clock stops here too.
        timer.cancel();
        // handler is null unless setUpTimer ran; removing its callbacks stops the clock runnable
        // that reposts itself every second.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    //Sets up the functionality of time picker
    private void setUpTimePicker() {
        // The listener is attached from updateUIBasedOnState, after returnBefore is known; before
        // that this code gives the button no listener.
        returnTimeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar currentTime = Calendar.getInstance();
                hour = currentTime.get(Calendar.HOUR_OF_DAY);
                // Example: at 10:50 with returnBefore 30, minute becomes 80 and Time(10, 80, 0)
                // normalises to 11:20, where the dialog opens.
                minute = currentTime.get(Calendar.MINUTE) + returnBefore;
                Time tme = new Time(hour, minute, 0);
                TimePickerDialog mTimePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        Date selected = new Date();
                        selected.setHours(selectedHour);
                        selected.setMinutes(selectedMinute);
                        Date correctDate = new Date();
                        correctDate.setHours(hour);
                        // One minute before the earliest time, so picking exactly the earliest
                        // time passes the before check; in the example above the limit is 11:19
                        // today.
                        correctDate.setMinutes(minute - 1);
                        // Once the earliest return is past midnight, a time earlier than now is
                        // tomorrow's.
                        int day = correctDate.getDate() != selected.getDate() && selected.before(new Date()) ? 24 : 0;
                        // Example: at 23:50 with returnBefore 30 the limit is 00:19 tomorrow; a
                        // pick of 00:30 lies before now on today's date, so 24 hours are added and
                        // it is accepted.
                        selected.setHours(selectedHour + day);
                        if (selected.before(correctDate)) {
                            Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please select a valid time", Snackbar.LENGTH_LONG).show();
                        } else {
                            // The stamp gets the shifted hour so getTimeStamp rolls the date
                            // forward, while the button shows the hour as picked, so 00:30 reads
                            // "12:30 AM".
                            timeStamp = getTimeStamp(selectedHour + day, selectedMinute);
                            returnTimeButton.setText(getTime(selectedHour, selectedMinute));
                        }
                    }
                }, tme.getHours(), tme.getMinutes(), false);//12 hour time
                mTimePicker.setTitle("Select Return Time");
                mTimePicker.show();
            }
        });

    }

    //Returns valid time format
    private String getTime(int hr, int min) {
        Time tme = new Time(hr, min, 0);
        // Example: hour 14 and minute 5 format as "2:05 PM".
        Format formatter = new SimpleDateFormat("h:mm a");
        return formatter.format(tme);
    }

    //Function for time stamp
    private String getTimeStamp(int hr, int min) {
        // Time's text form is HH:mm:ss and normalises hours past 23, so hour 25 prints as 01.
        Time tme = new Time(hr, min, 0);
        Date cDate = new Date();
        // Hours or minutes past the end of the day roll the date on to tomorrow.
        cDate.setHours(hr);
        cDate.setMinutes(min);
        String fDate = new SimpleDateFormat("yyyy-MM-dd").format(cDate);
        // Example: hr 25 and min 30 give tomorrow's date followed by " 01:30:00".
        return fDate + " " + tme;
    }

    //Function to place request return
    private void requestReturn() {
        if (NetworkClient.isNetworkConnected(context)) {
            // Not cancelable, so the screen can't be used to send again while the request is in
            // flight.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Requesting Return ...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            Map<String, String> requestBody = new HashMap<>();
            requestBody.put("id", bookingId);
            // Vehicle number is read back from the view filled by updateUIBasedOnState; vsl_id is
            // the pickup location unless another was chosen.
            requestBody.put("vehicle_number", vehicleNo.getText().toString());
            requestBody.put("vsl_id", String.valueOf(selectedLocationId));
            requestBody.put("return_time", timeStamp);
            MyApiEndpointInterface service = new RestClient().getApiService();
            Call<ResponseBody> call = service.requestReturn(AppPreferences.getPreference("auth_token"), requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                    if (res.code() == 200) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        try {
                            // On success this screen is popped and a fresh instance is added with
                            // the state and booking id from the reply's data object, so the new
                            // status decides the layout.
                            JSONObject jsonObject = new JSONObject(res.body().string());
                            ((HomeActivity) context).getSupportFragmentManager().popBackStack();
                            ((HomeActivity) context).getSupportFragmentManager()
                                    .beginTransaction()
                                    .setCustomAnimations(
                                            R.anim.slide_in_up, R.anim.slide_out_up,
                                            R.anim.slide_out_up,
                                            R.anim.slide_out_down)
                                    .add(android.R.id.content, ReturnRequestFragment.newInstance(jsonObject.getJSONObject("data").getString("state"), jsonObject.getJSONObject("data").getString("booking_id")))
                                    .addToBackStack(null)
                                    .commit();

                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(context, "Error please try  again!", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(context, "Error please try  again!", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_LONG).show();
        }
    }

    //Function to retrieve booking details
    private void getBookingDetails() {
        if (NetworkClient.isNetworkConnected(context)) {
            Map<String, String> requestBody = new HashMap<>();
            requestBody.put("id", bookingId);
            MyApiEndpointInterface service = new RestClient().getApiService();
            Call<ResponseBody> call = service.booking(AppPreferences.getPreference("auth_token"), requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                    if (res.code() == 200) {
                        try {
                            JSONObject jObject = new JSONObject(res.body().string());
                            JSONArray bookingsArray = jObject.getJSONArray("data");
                            // Only the first booking in the data array is used.
                            Booking booking = new Gson().fromJson(bookingsArray.get(0).toString(), Booking.class);
                            // updateUIBasedOnState hides the progress wheel and reveals the scroll
                            // view; the error paths below only hide the wheel.
                            updateUIBasedOnState(booking);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {

                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(context, res.message(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(context, "Something went wrong, try again!", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_LONG).show();
        }
    }

    //Function to get the location details of return
    public void getReturnLocationDetails(String name, int valetServiceLocationId) {
        // Example: with pickup location 7, choosing 12 labels the button with its name and keeps
        // selectedLocationId at 12, while -1 resets it to 7 and choosing 7 keeps the pickup label.
        selectedLocationId = valetServiceLocationId;
        // Choosing the pickup location again keeps the "Same as pickup" label; so does a closed
        // location, which the map screen hands back as -1.
        if (locationId == selectedLocationId) {
            returnLocationButton.setText("Same as pickup");
        } else if (selectedLocationId == -1) {
            returnLocationButton.setText("Same as pickup");
            selectedLocationId = locationId;
        } else {
            // locationId stays the pickup location; the next return request sends the chosen
            // location as vsl_id.
            returnLocationButton.setText(name);
        }
    }

    //Function to update Ui based on state of booking
    private void updateUIBasedOnState(Booking booking) {
        vehicleNo.setText(booking.getVehicleNumber());
        locationId = booking.getPickUpDetails().getPartnerId();
        // The return location defaults to the pickup location, so an unchanged choice sends the
        // pickup id as vsl_id.
        selectedLocationId = locationId;
        vehicleNoReturn.setText(booking.getVehicleNumber());
        pickupTime.setText(Utils.getTime(booking.getPickUpDetails().getPickedTime()));
        valetName.setText(booking.getPickUpDetails().getValet().getName());
        interactionId = booking.getPickUpDetails().getId();
        returnBefore = booking.getPickUpDetails().getBookBefore();
        freeToday = booking.getPickUpDetails().getFreeToday();
        // Attached only here because the picker reads returnBefore, which was just set.
        setUpTimePicker();
        // A rating already on record is shown and locked; it is parsed with Integer.parseInt, so
        // it must be whole-number text.
        if (booking.getPickUpDetails().getRating() != null) {
            this.disableClicks(ratingBar);
            ratingBar.setRating(Integer.parseInt(booking.getPickUpDetails().getRating()));
        }
        // Only pickup_complete starts the elapsed-time clock; the other statuses leave handler
        // null.
        if (bookingStatus.equalsIgnoreCase("pickup_complete")) {
            returnRequestCondition.setText("Call for your vehicle " + returnBefore + " minutes before");
            setUpTimer(booking);

        } else if (bookingStatus.equalsIgnoreCase("return_request_pending")) {
            returnValetName.setText("Dear " + booking.getFirstName() + ", ");
            returnValetName.setTextColor(context.getResources().getColor(R.color.textColorPrimary));
            returnValetName.setFont("roboto_bold_italic.ttf");
            valetPhoneNo.setVisibility(View.GONE);
            returnTime.setText(Utils.getTime(booking.getReturnDetails().getRequestedTime()));
            // When freeToday is "1" the final amount is 0, otherwise the total paid; the
            // return_pending branch makes the same choice with the test written the other way
            // round.
            if (!freeToday.equals("1")) {
                finalAmount.setText(String.valueOf(booking.getTotalAmountPaid()));
            } else {
                finalAmount.setText("0");
            }
        } else if (bookingStatus.equals("return_pending")) {
            returnValetName.setText(booking.getReturnDetails().getValet().getName());
            phoneNo = booking.getReturnDetails().getValet().getPhone();
            valetPhoneNo.setText(phoneNo);
            returnValetText.setText(" is on his way to " + booking.getReturnDetails().getLocationName());
            returnTime.setText(Utils.getTime(booking.getReturnDetails().getRequestedTime()));
            if (freeToday.equals("1")) {
                finalAmount.setText("0");
            } else {
                finalAmount.setText(String.valueOf(booking.getTotalAmountPaid()));
            }
            // Picasso loads the return valet's photo asynchronously into the circular image view.
            Picasso.with(context).load(booking.getReturnDetails().getValet().getImage()).into(returnValetImage);

        }
        // A status matching none of the three branches still gets the shared fields filled before
        // the content is revealed.
        progressBar.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreate and onCreateView, so context is set by the time the views
        // and requests use it.
        this.context = activity;
    }

    //Disables the clickable property of the rating bar
    private void disableClicks(View view) {
        // Recurses through every descendant so that no child of the given view stays clickable.
        if (view != null) {
            view.setClickable(false);
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++)
                    disableClicks(vg.getChildAt(i));
            }
        }
    }

    //STARTING TIMER
    private void setUpTimer(final Booking booking) {
        // The picked time is in seconds since the epoch, hence the factor of 1000.
        final Date bookingDate = new Date(Long.valueOf(booking.getPickUpDetails().getPickedTime()) * 1000);

        handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            public void run() {
                // Reposting first keeps the clock ticking every second even when the body throws.
                handler.postDelayed(this, 1000);
                try {
                    Date currentDate = new Date();

                    long diff = currentDate.getTime() - bookingDate.getTime();
                    // Whole days are split off and not shown, so 26 hours elapsed reads 02:00:00;
                    // 3,725,000 ms is 1 h 2 min 5 s and shows as 01:02:05.
                    long days = diff / (24 * 60 * 60 * 1000);
                    diff -= days * (24 * 60 * 60 * 1000);
                    long hours = diff / (60 * 60 * 1000);
                    diff -= hours * (60 * 60 * 1000);
                    long minutes = diff / (60 * 1000);
                    diff -= minutes * (60 * 1000);
                    long seconds = diff / 1000;

                    // Hides the amount on every tick while the day is free, overriding the
                    // visibility getPayableAmount may have set.
                    if (freeToday.equals("1")) {
                        amount.setVisibility(View.GONE);
                    }

                    time.setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The first tick comes one second after setup; until then the time view keeps its layout
        // text.
        handler.postDelayed(runnable, 1000);
    }

    @Override
    public void doBack() {
        ((HomeActivity) context).setOnBackPressedListener(null);
        // Same steps as the menu button: clear the back listener, broadcast status and id under
        // bookingStatusChange, then pop the back stack.
        Intent intent = new Intent("bookingStatusChange");
        intent.putExtra("bookingStatus", bookingStatus);
        intent.putExtra("bookingId", bookingId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        ((HomeActivity) context).getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onDetach() {
        // Clearing the listener on detach leaves the activity no back-press listener pointing at
        // this fragment.
        super.onDetach();
        ((HomeActivity) context).setOnBackPressedListener(null);
    }
}
