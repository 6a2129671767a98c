/*
 * Shows one valet location and lets the user pick a pickup time, enter vehicle and contact
 * numbers, and go on to a booking confirmation screen. Location details come either from the
 * factory arguments, when opened from a partner list, or from a valetLocationInfo request whose
 * response fills the view and the rate fields. A separate rateList request fills ratesArrayList,
 * which is handed to ConfirmBookingFragment along with the chosen time stamp. Pickup times are
 * checked against an earliest time of now plus bookBefore minutes, taken when the view is built,
 * and a time past midnight rolls on to the next day. The hosting activity must be a HomeActivity,
 * since snackbars and fragment transactions cast context to it.
 */
package com.ixmenex.valetez.fragment;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.bean.RateList;
import com.ixmenex.valetez.bean.ValetLocation;
import com.ixmenex.valetez.util.AppPreferences;
import com.ixmenex.valetez.util.Utils;
import com.ixmenex.valetez.util.network.MyApiEndpointInterface;
import com.ixmenex.valetez.util.network.NetworkClient;
import com.ixmenex.valetez.util.network.RestClient;
import com.ixmenex.valetez.util.widget.CustomButton;
import com.ixmenex.valetez.util.widget.CustomEditText;
import com.ixmenex.valetez.util.widget.CustomTextView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.sql.Time;
import java.text.Format;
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

public class PartnerDetailsFragment extends Fragment  {
    private CustomEditText vehicleNo;
    private CustomEditText contactNo;
    private CustomButton pickupTimeButton;
    private TimePickerDialog mTimePicker;
    /**
     * Null until a valid pickup time is chosen, or set at once for insta-book, and the book button
     * refuses to continue while it is null. It holds the date and the 24-hour time in the form
     * built by getTimeStamp.
     */
    private String timeStamp = null;
    private CustomTextView getDiscountHeader;
    private CustomTextView getDiscountMesage;
    private ValetLocation valetLocation;
    private ImageView partnerImage;
    private CustomTextView partnerName;
    private CustomTextView partnerAddress;
    private Activity context;
    /**
     * Set from the partner arguments or from the fetched rate, and shown on the confirmation
     * screen as, for example, "Rs 50 /Hr" for 50.
     */
    private int perHourRate;
    private int locationId;
    /**
     * Snapshot of the earliest pickup time made in setUpTimePicker. The minute may pass 59, as in
     * 50 + 30 = 80, and Date and Time roll it over.
     */
    private int hour, minute;
    /**
     * The 30 only stays when the fragment has no arguments, because onCreate replaces it with the
     * argument value.
     */
    private int bookBefore = 30;
    private String partnerImageUrl;
    private String partnerMessage;
    private boolean fromPartners;
    private String partnerNameValue;
    private String address;
    private ProgressWheel progressWheel;
    private ArrayList<RateList> ratesArrayList;
    private CustomTextView pickupTimeCondition;
    private boolean fromInstaBook;
    /**
     * Empty unless set from the arguments or from the fetched rate. It is passed as it is to the
     * confirmation screen, and a fetched value of "1" also makes the location callback read the
     * free-today message.
     */
    private String freeTodayFlag = "";
    private String freeTodayMessage = "";
    private String discountHeader;
    private RelativeLayout contentLayout;

    public PartnerDetailsFragment() {
    }

    /**
     * Builds the variant that fetches location details over the network. fromPartners is not put
     * in these arguments, so onCreate reads it as false and takes fromInstaBook instead.
     */
    public static PartnerDetailsFragment newInstance(int locationId, int bookBefore, boolean fromInstaBook) {
        PartnerDetailsFragment fragment = new PartnerDetailsFragment();
        Bundle args = new Bundle();
        args.putInt("locationId", locationId);
        args.putInt("bookBefore", bookBefore);
        args.putBoolean("fromInstaBook", fromInstaBook);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    /**
     * Builds the variant that shows partner data straight from the arguments with no location
     * request. perHourRate must hold a plain integer string because onCreate parses it.
     */
    public static PartnerDetailsFragment newInstance(int locationId, int bookBefore, String perHourRate, String partnerName, String partnerAddress, String partnerImageUrl, boolean fromPartners, String partnerOffer, String freeTodayFlag, String freeTodayMessage, String discountHeader) {
        PartnerDetailsFragment fragment = new PartnerDetailsFragment();
        Bundle args = new Bundle();
        args.putInt("locationId", locationId);
        args.putString("partnerName",partnerName);
        args.putString("perHourRate",perHourRate);
        args.putString("address",partnerAddress);
        args.putString("partnerImageUrl", partnerImageUrl);
        args.putBoolean("fromPartners", fromPartners);
        args.putString("partnerMessage",partnerOffer);
        args.putString("freeTodayFlag", freeTodayFlag);
        args.putString("discountHeader",discountHeader);
        args.putString("freeTodayMessage", freeTodayMessage);
        args.putInt("bookBefore", bookBefore);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            locationId = getArguments().getInt("locationId");
            bookBefore = getArguments().getInt("bookBefore");
            partnerNameValue = getArguments().getString("partnerName");
            address = getArguments().getString("address");
            partnerImageUrl = getArguments().getString("partnerImageUrl");
            partnerMessage = getArguments().getString("partnerMessage");
            fromPartners = getArguments().getBoolean("fromPartners");
            if (fromPartners) {
                // Integer.parseInt throws NumberFormatException on a null or non-numeric rate
                // string, so a bad argument fails fragment creation.
                perHourRate = Integer.parseInt(getArguments().getString("perHourRate"));
                freeTodayFlag = getArguments().getString("freeTodayFlag");
                freeTodayMessage = getArguments().getString("freeTodayMessage");
                discountHeader = getArguments().getString("discountHeader");
            } else {
                fromInstaBook = getArguments().getBoolean("fromInstaBook");
            }
        }
    }

    /**
     * Sends the location id as vsl_id with the saved auth token. On a 200 reply it appends the
     * rate_list array, parsed as RateList objects, to ratesArrayList. Other codes, parse errors
     * and failures leave the list as it was. The list must already exist, which onCreateView
     * ensures by creating it before calling this.
     */
    private void getRateList() {
        if (NetworkClient.isNetworkConnected(context)) {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                    .create();
            OkHttpClient client = new OkHttpClient.Builder().cache(null).build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(RestClient.getBaseUrl())
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
            Map<String, String> requestBody = new HashMap<>();
            requestBody.put("vsl_id", String.valueOf(locationId));
            MyApiEndpointInterface apiEndpointInterface = retrofit.create(MyApiEndpointInterface.class);
            Call<ResponseBody> call = apiEndpointInterface.rateList(AppPreferences.getPreference("auth_token"), requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                    if (res.code() == 200) {
                        try {
                            JSONObject response = new JSONObject(res.body().string());
                            ratesArrayList.addAll((new Gson()).fromJson(response.getJSONArray("rate_list").toString(),
                                    new TypeToken<List<RateList>>() {
                                    }.getType()));
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });
        } else {
            Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_LONG).show();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_partner_details, container, false);
        CustomTextView header = (CustomTextView) v.findViewById(R.id.header);
        contentLayout = (RelativeLayout) v.findViewById(R.id.content_layout);
        partnerName = (CustomTextView) v.findViewById(R.id.partner_name);
        partnerAddress = (CustomTextView) v.findViewById(R.id.partner_address);
        contactNo = (CustomEditText) v.findViewById(R.id.contact_no);
        pickupTimeCondition = (CustomTextView) v.findViewById(R.id.pickup_time_condition);
        partnerImage = (ImageView) v.findViewById(R.id.partner_image);
        getDiscountMesage = (CustomTextView) v.findViewById(R.id.get_discount_message);
        getDiscountHeader = (CustomTextView) v.findViewById(R.id.get_discount_header);
        pickupTimeButton = (CustomButton) v.findViewById(R.id.pickup_time_button);
        CustomButton bookValetButton = (CustomButton) v.findViewById(R.id.book_valet_button);
        vehicleNo = (CustomEditText) v.findViewById(R.id.vehicle_no);
        progressWheel = (ProgressWheel) v.findViewById(R.id.progress_wheel);
        // Created here, before getRateList runs at the end of this method, so the rate callback
        // always has a list to fill.
        ratesArrayList = new ArrayList<>();

        header.setText(R.string.partner_name);

        ImageButton backButton = (ImageButton) v.findViewById(R.id.back_button);
        // Prefills both fields from the values saved on the last booking that passed every check.
        if (AppPreferences.getPreference("vehicle_no") != null) {
            vehicleNo.setText(AppPreferences.getPreference("vehicle_no"));
        }
        if (AppPreferences.getPreference("contact_no") != null) {
            contactNo.setText(AppPreferences.getPreference("contact_no"));
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hide_keyboard(context);
                (((HomeActivity)context).getSupportFragmentManager()).popBackStack();

            }
        });
        // Partner launches already carry all display data. Other launches fetch it, and the
        // content layout is only made visible once that fetch succeeds.
        if (!fromPartners) {
            getValetLocationDetails();
        } else {
            updateUIFromPartners();
        }

        // Must run after onCreate has set bookBefore and fromInstaBook, since both shape the
        // earliest time and the insta-book preset.
        setUpTimePicker();
        bookValetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hide_keyboard(context);
                // Checks run in this order and stop at the first failure: a pickup time, a vehicle
                // number, a contact number, and then at least 10 characters of contact number.
                if (timeStamp == null) {
                    Snackbar.make(((HomeActivity)context).findViewById(android.R.id.content), "Please select pickup time", Snackbar.LENGTH_LONG).show();
                } else if (vehicleNo.getText().toString().length() < 1) {
                    Snackbar.make(((HomeActivity)context).findViewById(android.R.id.content), "Please enter Vehicle No", Snackbar.LENGTH_LONG).show();
                } else if (contactNo.getText().toString().length() < 1) {
                    Snackbar.make(((HomeActivity)context).findViewById(android.R.id.content), "Please enter Contact No", Snackbar.LENGTH_LONG).show();
                } else if (contactNo.getText().toString().length() < 10) {
                    Snackbar.make(((HomeActivity)context).findViewById(android.R.id.content), "Please enter valid Contact No", Snackbar.LENGTH_LONG).show();
                } else {
                    // Saved only after all checks pass. The confirmation screen is then added over
                    // android.R.id.content on the back stack with the trimmed vehicle number, the
                    // time stamp, the button's display time, a rate label and the rate list.
                    AppPreferences.setPreference("vehicle_no", vehicleNo.getText().toString());
                    AppPreferences.setPreference("contact_no", contactNo.getText().toString());
                    (((HomeActivity) context).getSupportFragmentManager()).beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up, R.anim.slide_out_up, R.anim.slide_out_down)
                            .add(android.R.id.content,ConfirmBookingFragment.newInstance(vehicleNo.getText().toString().trim(), timeStamp, pickupTimeButton.getText().toString(), "Rs "+String.valueOf(perHourRate)+" /Hr", String.valueOf(locationId), freeTodayFlag, freeTodayMessage, ratesArrayList)).addToBackStack(null)
                            .commit();
                }
            }
        });

        // Runs for both launch variants, apart from the location fetch, so the two requests may
        // finish in either order.
        getRateList();
        return v;
    }

    /**
     * Fills the view from the arguments with no network round trip, then shows the content and
     * hides the progress wheel.
     */
    private void updateUIFromPartners() {
        contentLayout.setVisibility(View.VISIBLE);
        partnerName.setText(partnerNameValue);
        partnerAddress.setText(address);
        getDiscountMesage.setText(partnerMessage);
        Picasso
                .with(context)
                .load(partnerImageUrl)
                .into(partnerImage);
        progressWheel.setVisibility(View.GONE);
        pickupTimeCondition.setText("Please book at least " + bookBefore + " minutes in advance");
        getDiscountHeader.setText(discountHeader);
    }

    /**
     * Takes the earliest pickup as the current hour and the current minute plus bookBefore. Every
     * later check uses this snapshot, not the time at which the picker is opened.
     */
    private void setUpTimePicker() {
        Calendar currentTime = Calendar.getInstance();
        hour = currentTime.get(Calendar.HOUR_OF_DAY);
        minute = currentTime.get(Calendar.MINUTE);
        minute = (minute + bookBefore);
        pickupTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Time rolls over a minute past 59, so the picker opens at the earliest time. At
                // 23:50 with a 30-minute lead, Time(23, 80, 0) reads back as 00:20.
                Time tme = new Time(hour, minute, 0);
                mTimePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // selected takes today's date and the current seconds, with the picked
                        // hour and minute.
                        Date selected = new Date();
                        selected.setHours(selectedHour);
                        selected.setMinutes(selectedMinute);
                        // earliest allowed pickup is now plus the booking lead time
                        Date correctDate = new Date();
                        correctDate.setHours(hour);
                        // Gives one minute of slack. selected was made a moment before this Date
                        // and shares its seconds, so picking exactly the suggested minute would
                        // otherwise count as too early. At 10:00 with a 30-minute lead this is
                        // today at 10:29, so 10:30 passes and 10:15 is rejected.
                        correctDate.setMinutes(minute - 1);
                        // Once the earliest pickup is past midnight, a time earlier than now is
                        // tomorrow's.
                        int day = correctDate.getDate() != selected.getDate() && selected.before(new Date()) ? 24 : 0;
                        // Adding 24 hours moves selected to tomorrow. At 23:50 with a 30-minute
                        // lead, correctDate is tomorrow at 00:19. Picking 00:30 gives a different
                        // date and a time before now, so day is 24, selected becomes tomorrow at
                        // 00:30, and the check passes.
                        selected.setHours(selectedHour + day);
                        if (selected.before(correctDate)) {
                            Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please select a valid time", Snackbar.LENGTH_LONG).show();
                        } else {
                            // The hour passed on includes day, so a rolled time stamp carries
                            // tomorrow's date, while the button shows only the clock time.
                            timeStamp = getTimeStamp(selectedHour + day, selectedMinute);
                            pickupTimeButton.setText(getTime(selectedHour, selectedMinute));
                        }
                    }
                }, tme.getHours(), tme.getMinutes(), false);
                mTimePicker.setTitle("Select PickUp Time");
                mTimePicker.show();
            }
        });
        // Insta-book presets the earliest allowed time so booking can go ahead without opening the
        // picker.
        if (fromInstaBook) {
            timeStamp = getTimeStamp(hour,minute);
            pickupTimeButton.setText(getTime(hour,minute));
        }
    }

    /**
     * Formats as 12-hour text. Time rolls over a minute past 59, so getTime(10, 75) gives "11:15
     * AM".
     */
    private String getTime(int hr, int min) {
        Time tme = new Time(hr, min, 0);
        Format formatter = new SimpleDateFormat("h:mm a");
        return formatter.format(tme);
    }

    /**
     * Joins today's date, moved on by any overflow, with Time's 24-hour hh:mm:ss text. For
     * example, getTimeStamp(24, 30) gives tomorrow's date followed by "00:30:00".
     */
    private String getTimeStamp(int hr, int min) {
        Time tme = new Time(hr, min, 0);
        Date cDate = new Date();
        // Hours or minutes past the end of the day roll the date on to tomorrow.
        cDate.setHours(hr);
        cDate.setMinutes(min);
        String fDate = new SimpleDateFormat("yyyy-MM-dd").format(cDate);
        return fDate + " " + tme;
    }

    /**
     * Sends the location id as id with the saved auth token. A 200 reply sets the rate fields and
     * valetLocation and then calls updateUI. Any other code shows the response message and stops
     * the wheel.
     */
    private void getValetLocationDetails() {
        if (NetworkClient.isNetworkConnected(context)) {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                    .create();
            OkHttpClient client = new OkHttpClient.Builder().cache(null).build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(RestClient.getBaseUrl())
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
            Map<String, String> requestBody = new HashMap<>();
            requestBody.put("id", String.valueOf(locationId));
            MyApiEndpointInterface apiEndpointInterface = retrofit.create(MyApiEndpointInterface.class);
            Call<ResponseBody> call = apiEndpointInterface.valetLocationInfo(AppPreferences.getPreference("auth_token"), requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                    if (res.code() == 200) {
                        try {
                            JSONObject response = new JSONObject(res.body().string());
                            // Rate fields are stored before updateUI so a later booking uses the
                            // fetched rate. A missing key throws JSONException and skips updateUI;
                            // the wheel then stops with an error message.
                            perHourRate = Integer.parseInt(response.getJSONObject("data").getJSONObject("rate").getString("per_hour_rate"));
                            freeTodayFlag = response.getJSONObject("data").getJSONObject("rate").getString("free_today");
                            if (freeTodayFlag.equals("1")) {
                                freeTodayMessage = response.getJSONObject("data").getJSONObject("rate").getString("free_today_short_desc");
                            }
                            // Parsed with a plain Gson, separate from the date-formatted one given
                            // to Retrofit.
                            valetLocation = (new Gson()).fromJson(response.getJSONObject("data").getJSONObject("location").toString(), ValetLocation.class);
                            updateUI();
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                            progressWheel.setVisibility(View.GONE);
                            Toast.makeText(context, "Something went wrong, try later!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        progressWheel.setVisibility(View.GONE);
                        Toast.makeText(context, res.message(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    progressWheel.setVisibility(View.GONE);
                    Toast.makeText(context, "Something went wrong, try later!", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_LONG).show();
        }

    }

    /**
     * Called only from the location callback, after valetLocation has been set.
     */
    private void updateUI() {
        partnerName.setText(valetLocation.getValetLocationName());
        partnerAddress.setText(valetLocation.getValetLocationAddress());
        getDiscountMesage.setText(valetLocation.getValetLocationDiscountMessage());

        // Image loading is skipped when no activity is held, and spaces are removed from the URL
        // before it is loaded.
        if(context!=null) {
            Picasso
                    .with(context)
                    .load(valetLocation.getValetLocationImageUrl().replaceAll(" ", ""))
                    .into(partnerImage);
        }
        pickupTimeCondition.setText("Please book at least " + bookBefore + " minutes in advance");
        progressWheel.setVisibility(View.GONE);
        getDiscountHeader.setText(valetLocation.getMessageHeader());
        // The content is shown last, once every field is filled and the wheel is hidden.
        contentLayout.setVisibility(View.VISIBLE);
    }

}
