/*
 * Runs the long-term parking request screen: a form for name, phone, slot count, parking plan,
 * duration and location, with a three-page demo pager that can cover it. Slot counts are a fixed
 * list of 1 to 10, while plans and durations are fetched from the server each time the view is
 * built and fill their spinners when the reply arrives. Each spinner adapter gets one extra hint
 * entry at the end, and its index, which equals the backing list's size, means "nothing chosen".
 * The submit listener validates the fields in turn and then posts them with the stored auth token.
 * Any server response clears the form.
 */
package com.ixmenex.valetez.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.util.AppPreferences;
import com.ixmenex.valetez.util.dialog.AddedLocationDialog;
import com.ixmenex.valetez.util.network.MyApiEndpointInterface;
import com.ixmenex.valetez.util.network.NetworkClient;
import com.ixmenex.valetez.util.network.RestClient;
import com.ixmenex.valetez.util.widget.CustomButton;
import com.ixmenex.valetez.util.widget.CustomEditText;
import com.ixmenex.valetez.util.widget.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Registers itself as the item-selected listener of all three spinners so it can recolour the
 * shown selection.
 */
public class LongTermParkingFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * Shows either the placeholder text "Set Location" or a picked address. The submit check and
     * the location click listener both compare against that placeholder.
     */
    private CustomTextView setLocation;
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Latitude, longitude and address are filled only by getSelectedLocation. They stay null until
     * a location is picked, and the placeholder check on setLocation blocks submission before
     * then.
     */
    private Double latitude;
    private Double longitude;
    private String address;
    private Spinner slotsSpinner;
    private Spinner durationSpinner;
    private Spinner parkingPlanSpinner;
    /**
     * Fixed slot choices, indexed by the slot spinner's selected position. Its size is also the
     * index of the hint entry.
     */
    private ArrayList<String> noOfSlots;
    /**
     * Filled from the form-data reply, and the duration and plan spinners index into these lists
     * by selected position. They stay empty if that call fails.
     */
    private ArrayList<String> durationsArrayList;
    private ArrayList<String> planArrayList;
    private ImageButton showDemoButton;
    private RelativeLayout toolBarLayout;
    private RelativeLayout longTermParkingFormLayout;
    private CustomEditText mobileNo;
    private CustomEditText userName;

    /**
     * Keeps the host context for dialogs, toasts and adapters. Every cast of it to HomeActivity
     * assumes that is the host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }


    /**
     * Takes no arguments, so no bundle is set.
     */
    public static LongTermParkingFragment newInstance() {
        LongTermParkingFragment fragment = new LongTermParkingFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the views, wires every listener and starts the async form-data fetch. The slot list
     * must be filled before setUpSlotsSpinner copies it into its adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_long_term_parking, container, false);
        CustomTextView header = (CustomTextView) v.findViewById(R.id.text_view_header);
        setLocation = (CustomTextView) v.findViewById(R.id.text_view_set_location);
        userName = (CustomEditText) v.findViewById(R.id.edit_text_username);
        showDemoButton = (ImageButton) v.findViewById(R.id.image_button_show_demo);
        mobileNo = (CustomEditText) v.findViewById(R.id.edit_text_mobile);
        ImageButton menuButton = (ImageButton) v.findViewById(R.id.toolbar_button_menu);
        CustomButton submitButton = (CustomButton) v.findViewById(R.id.button_submit);
        toolBarLayout = (RelativeLayout) v.findViewById(R.id.layout_toolbar);
        parkingPlanSpinner = (Spinner) v.findViewById(R.id.spinner_parking_plan);
        durationSpinner = (Spinner) v.findViewById(R.id.spinner_duration);
        slotsSpinner = (Spinner) v.findViewById(R.id.spinner_no_of_slots);
        longTermParkingFormLayout = (RelativeLayout) v.findViewById(R.id.layout_form);


        // Initialize variables
        durationsArrayList = new ArrayList<>();
        // The lists are recreated on every view creation, so choices loaded for an earlier view
        // are not kept.
        planArrayList = new ArrayList<>();
        noOfSlots = new ArrayList<>();
        addNoOfSlots();

        // Final so the finish and page-change listeners below can hide it and reset its page.
        final ViewPager demoPager = (ViewPager) v.findViewById(R.id.pager_demo);
        // The pages are nested in this fragment, so they belong to its child fragment manager.
        ParkingDemoPagerAdapter demoPagerAdapter = new ParkingDemoPagerAdapter(getChildFragmentManager(), context);
        demoPager.setAdapter(demoPagerAdapter);


        // Once the flag is set, the form, toolbar and demo button are shown and the pager is
        // hidden. Otherwise every view keeps the visibility from the layout.
        if (AppPreferences.getBoolPreference("demoSeen")) {
            toolBarLayout.setVisibility(View.VISIBLE);
            showDemoButton.setVisibility(View.VISIBLE);
            longTermParkingFormLayout.setVisibility(View.VISIBLE);
            demoPager.setVisibility(View.GONE);
        } else {
            // The flag is stored on the first visit itself, so the next view opens on the form
            // even if the demo was never finished.
            AppPreferences.setBoolPreference("demoSeen", true);
        }


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in the order name, phone, slots, plan, duration, location. Only the
                // first failing field is reported. Without the server's form data the plan and
                // duration spinners have no adapter and count as not chosen.
                if (userName.getText().toString().trim().length() == 0) {
                    Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please enter name", Snackbar.LENGTH_LONG).show();
                } else if (!isValidMobile(mobileNo.getText().toString())) {
                    Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please enter valid mobile no", Snackbar.LENGTH_LONG).show();
                } else if (slotsSpinner.getSelectedItemPosition() == noOfSlots.size()) {
                    // A position equal to the list size is the hint entry. For example, 10 slot
                    // values put the hint at index 10, which is also where the spinner starts.
                    Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please select no of parking slots", Snackbar.LENGTH_LONG).show();
                } else if (parkingPlanSpinner.getAdapter() == null || parkingPlanSpinner.getSelectedItemPosition() == planArrayList.size()) {
                    // The null check covers the time before form data arrives, when this spinner
                    // has no adapter yet.
                    Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please select type of parking", Snackbar.LENGTH_LONG).show();
                } else if (durationSpinner.getAdapter() == null || durationSpinner.getSelectedItemPosition() == durationsArrayList.size()) {
                    Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please select duration of parking", Snackbar.LENGTH_LONG).show();
                } else if (setLocation.getText().toString().equalsIgnoreCase("Set Location")) {
                    // Compares case-insensitively against the placeholder, so an address that
                    // reads the same as it would also count as no location.
                    Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please select location", Snackbar.LENGTH_LONG).show();
                } else {
                    // Reached only when all checks pass, so every selected position indexes a real
                    // list entry.
                    sendRequestToServer();
                }
            }
        });


        // Asynchronous. The plan and duration spinners get their adapters later, in the response
        // callback.
        getFormData();

        setUpSlotsSpinner();


        final CustomTextView finishButton = (CustomTextView) v.findViewById(R.id.button_finish);
        final ImageView dot1 = (ImageView) v.findViewById(R.id.view_dot1);
        final ImageView dot2 = (ImageView) v.findViewById(R.id.view_dot2);
        final ImageView dot3 = (ImageView) v.findViewById(R.id.view_dot3);


        // Stores the flag again and swaps back to the form. Resetting to page 0 makes a later
        // reopen start on the first page.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferences.setBoolPreference("demoSeen", true);

                toolBarLayout.setVisibility(View.VISIBLE);
                showDemoButton.setVisibility(View.VISIBLE);
                longTermParkingFormLayout.setVisibility(View.VISIBLE);
                demoPager.setVisibility(View.GONE);
                demoPager.setCurrentItem(0);
            }
        });


        /**
         * onClick demo button
         */

        showDemoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hides the form and toolbar so the pager fills the screen. The finish button
                // reverses this.
                toolBarLayout.setVisibility(View.GONE);
                showDemoButton.setVisibility(View.GONE);
                longTermParkingFormLayout.setVisibility(View.GONE);
                demoPager.setVisibility(View.VISIBLE);

            }
        });


        // Moves the highlighted dot and changes the finish label. Pages 0 and 1 say "Skip", the
        // last page says "Get Started".
        demoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Three branches match the adapter's fixed count of three, so any other position
                // changes nothing.
                if (position == 0) {
                    dot1.setImageResource(R.drawable.currently_viewed_dot);
                    dot2.setImageResource(R.drawable.not_viewed_dot);
                    dot3.setImageResource(R.drawable.not_viewed_dot);
                    finishButton.setText("Skip");
                } else if (position == 1) {
                    dot2.setImageResource(R.drawable.currently_viewed_dot);
                    dot1.setImageResource(R.drawable.not_viewed_dot);
                    dot3.setImageResource(R.drawable.not_viewed_dot);
                    finishButton.setText("Skip");
                } else if (position == 2) {
                    dot3.setImageResource(R.drawable.currently_viewed_dot);
                    dot1.setImageResource(R.drawable.not_viewed_dot);
                    dot2.setImageResource(R.drawable.not_viewed_dot);
                    finishButton.setText("Get Started");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        menuButton.setImageResource(R.drawable.ic_menu_black_24dp);
        // Looks up the drawer in the host activity, outside this fragment's view, so the menu
        // button can open it from the left.
        final DrawerLayout mDrawerLayout = (DrawerLayout) ((HomeActivity) context).findViewById(R.id.drawer_layout);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        header.setText(R.string.long_term_parking);


        // Opens the location picker over the whole activity content. It is on the back stack, so
        // back removes it.
        setLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no location yet, the picker gets only false. Otherwise it gets true plus
                // the stored coordinates and address.
                if (setLocation.getText().toString().equalsIgnoreCase("Set Location")) {
                    SetLongTermParkingLocation setLongTermParkingLocation = SetLongTermParkingLocation.newInstance(false);
                    // Makes this fragment reachable from the picker through getTargetFragment,
                    // with request code 786.
                    setLongTermParkingLocation.setTargetFragment(LongTermParkingFragment.this, 786);
                    ((HomeActivity) context).getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(
                                    R.anim.bottom_up, R.anim.bottom_down, R.anim.bottom_down, R.anim.close_from_top)
                            .add(android.R.id.content, setLongTermParkingLocation)
                            .addToBackStack(null)
                            .commit();
                } else {
                    SetLongTermParkingLocation setLongTermParkingLocation = SetLongTermParkingLocation.newInstance(true, latitude, longitude, address);
                    setLongTermParkingLocation.setTargetFragment(LongTermParkingFragment.this, 786);
                    ((HomeActivity) context).getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(
                                    R.anim.bottom_up, R.anim.bottom_down, R.anim.bottom_down, R.anim.close_from_top)
                            .add(android.R.id.content, setLongTermParkingLocation)
                            .addToBackStack(null)
                            .commit();
                }
            }
        });

        return v;
    }

    /**
     * matches() needs the whole string to fit the platform phone pattern. An empty string fails,
     * and so do leading or trailing spaces, even though the value sent later is trimmed.
     */
    private boolean isValidMobile(String phone) {
        return android.util.Patterns.PHONE.matcher(phone).matches();
    }

    /**
     * Checks connectivity, shows a blocking dialog, builds a one-off Retrofit client and enqueues
     * the POST. The dialog is closed in both callbacks.
     */
    private void sendRequestToServer() {
        if (NetworkClient.isNetworkConnected(context)) {
            // The dialog is created once and reused across submissions.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
            }
            progressDialog.setMessage("Please wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                    .create();

            // Uses a 20-second connect timeout and a 30-second read timeout, with no HTTP cache.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .cache(null)
                    .build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(RestClient.getBaseUrl())
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();

            // All values are sent as strings. Coordinates use String.valueOf on the Double fields.
            Map<String, String> requestBody = new HashMap<>();
            requestBody.put("name", userName.getText().toString().trim());
            requestBody.put("phone", mobileNo.getText().toString().trim());
            // The selected position indexes the backing list directly, because the hint entry sits
            // after all real entries and validation has already rejected it.
            requestBody.put("slots", String.valueOf(noOfSlots.get(slotsSpinner.getSelectedItemPosition())));
            requestBody.put("plan", String.valueOf(planArrayList.get(parkingPlanSpinner.getSelectedItemPosition())));
            requestBody.put("duration", String.valueOf(durationsArrayList.get(durationSpinner.getSelectedItemPosition())));
            requestBody.put("lat", String.valueOf(latitude));
            requestBody.put("long", String.valueOf(longitude));

            MyApiEndpointInterface apiEndpointInterface = retrofit.create(MyApiEndpointInterface.class);
            // The stored auth token goes in as the first argument, next to the field map.
            Call<ResponseBody> call = apiEndpointInterface.longTermParkingRequest(AppPreferences.getPreference("auth_token"), requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The form is cleared before the status is checked, so a failed status also
                    // loses the entered data. Setting each spinner to its list size puts it back
                    // on its hint entry.
                    userName.setText("");
                    mobileNo.setText("");
                    slotsSpinner.setSelection(noOfSlots.size());
                    durationSpinner.setSelection(durationsArrayList.size());
                    parkingPlanSpinner.setSelection(planArrayList.size());
                    setLocation.setText("Set Location");
                    // Only status 200 shows the confirmation dialog. Any other status shows the
                    // HTTP reason phrase as a toast.
                    if (res.code() == 200) {
                        AddedLocationDialog addedLocationDialog = new AddedLocationDialog(context);
                        addedLocationDialog.showPopUp();


                    } else {
                        Toast.makeText(context, res.message(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(context, "Error, please try after sometime!", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Without a connection no dialog is shown here, so this only closes one left open from
            // earlier.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds an adapter holding the ten slot values and then the hint text. It reports one item
     * fewer, so the drop-down never lists the hint. The spinner starts on the hint position.
     */
    private void setUpSlotsSpinner() {
        // Initializing an ArrayAdapter
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                context, R.layout.spinner_item_white) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final View v = super.getView(position, convertView, parent);
                // Because getCount excludes the hint, a position equal to getCount is the hint
                // entry. The text is blanked and shown as grey hint text instead. getItem still
                // reaches the hint, since it reads the full backing list.
                if (position == getCount()) {
                    ((TextView) v.findViewById(R.id.text_view_spinner)).setText("");
                    ((TextView) v.findViewById(R.id.text_view_spinner)).setHint(getItem(getCount())); //"Hint to be displayed"
                    ((TextView) v.findViewById(R.id.text_view_spinner)).setHintTextColor(getResources().getColor(R.color.colorGreyPrimary));
                }

                return v;
            }

            @Override
            public int getCount() {
                return super.getCount() - 1; // you don't display last item. It is used as hint.
            }
        };

        // The drop-down uses a platform layout, while the closed spinner uses the white custom
        // item layout.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (String plan : noOfSlots) {
            adapter.add(plan);
        }

        // Appended after the real values, so its index equals noOfSlots.size(). With 10 values,
        // the adapter holds 11 items, getCount returns 10, and the hint is at index 10.
        adapter.add("No of parking slots");
        slotsSpinner.setAdapter(adapter);
        // setSelection with getCount points at the hidden hint entry, which is what validation
        // reads as "not chosen".
        slotsSpinner.setSelection(adapter.getCount());
        slotsSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Adds the ten choices, "1" to "10", as strings in ascending order, so position p means p + 1
     * slots.
     */
    private void addNoOfSlots() {
        noOfSlots.add("1");
        noOfSlots.add("2");
        noOfSlots.add("3");
        noOfSlots.add("4");
        noOfSlots.add("5");
        noOfSlots.add("6");
        noOfSlots.add("7");
        noOfSlots.add("8");
        noOfSlots.add("9");
        noOfSlots.add("10");
    }

    /**
     * Fetches plans and durations once per view creation. On success it fills both lists and
     * builds their spinners. On 401 or another status it only shows a toast, and the spinners stay
     * without adapters.
     */
    private void getFormData() {
        if (NetworkClient.isNetworkConnected(context)) {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                    .create();

            OkHttpClient client = new OkHttpClient.Builder()
                    .cache(null)
                    .build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(RestClient.getBaseUrl())
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();

            MyApiEndpointInterface apiEndpointInterface = retrofit.create(MyApiEndpointInterface.class);
            // This call has no timeouts set on its client, so the OkHttp defaults apply.
            Call<ResponseBody> call = apiEndpointInterface.formData(AppPreferences.getPreference("auth_token"));
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                    // Only a 200 reply is parsed. A 401 gets its own login message, and other
                    // codes show the HTTP reason phrase.
                    if (res.code() == 200) {
                        try {

                            try {
                                // Reads the whole body as a string. An IOException from that read
                                // is caught by the outer handler, and JSON shape errors by the
                                // inner one.
                                JSONObject responseObject = new JSONObject(res.body().string());
                                // Expects an object whose "data" field holds string arrays
                                // "durations" and "plans". Gson turns each array into a list and
                                // addAll appends it in server order.
                                durationsArrayList.addAll((new Gson()).fromJson(responseObject.getJSONObject("data").getJSONArray("durations").toString(),
                                        new TypeToken<List<String>>() {
                                        }.getType()));
                                planArrayList.addAll((new Gson()).fromJson(responseObject.getJSONObject("data").getJSONArray("plans").toString(),
                                        new TypeToken<List<String>>() {
                                        }.getType()));
                                // The spinners are built only after both lists are filled, because
                                // each adapter copies its list at setup. If parsing fails partway,
                                // neither spinner gets an adapter.
                                setUpDurationSpinner();
                                setUpPlanSpinner();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } catch (Exception e) {
                            // Catches anything else thrown while reading or parsing the body, such
                            // as the IOException from string(). The error is printed and no toast
                            // is shown.
                            e.printStackTrace();
                        }
                    } else if (res.code() == 401) {
                        // An unauthorized reply only shows a toast. Nothing here clears the token
                        // or navigates.
                        Toast.makeText(context, "Access denied, Please Login again", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, res.message(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Toast.makeText(context, "Error, please try after sometime!", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Works like setUpSlotsSpinner, but over the server's plan list with "Parking Plan" as the
     * hint. With 3 plans, the hint sits at index 3 and validation compares against
     * planArrayList.size() == 3.
     */
    private void setUpPlanSpinner() {
        // Initializing an ArrayAdapter
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                context, R.layout.spinner_item_white) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final View v = super.getView(position, convertView, parent);
                if (position == getCount()) {
                    ((TextView) v.findViewById(R.id.text_view_spinner)).setText("");
                    ((TextView) v.findViewById(R.id.text_view_spinner)).setHint(getItem(getCount())); //"Hint to be displayed"
                    ((TextView) v.findViewById(R.id.text_view_spinner)).setHintTextColor(getResources().getColor(R.color.colorGreyPrimary));
                }

                return v;
            }

            @Override
            public int getCount() {
                return super.getCount() - 1; // you don't display last item. It is used as hint.
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (String plan : planArrayList) {
            adapter.add(plan);
        }

        // The hint goes last, so its index equals planArrayList.size(). The submit check and the
        // post-submit reset both rely on that.
        adapter.add("Parking Plan");
        parkingPlanSpinner.setAdapter(adapter);
        parkingPlanSpinner.setSelection(adapter.getCount());
        parkingPlanSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Works like the other spinner setups, but over the server's duration list with "Duration" as
     * the hint entry.
     */
    private void setUpDurationSpinner() {
        // Initializing an ArrayAdapter
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                context, R.layout.spinner_item_white) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final View v = super.getView(position, convertView, parent);
                if (position == getCount()) {
                    ((TextView) v.findViewById(R.id.text_view_spinner)).setText("");
                    ((TextView) v.findViewById(R.id.text_view_spinner)).setHint(getItem(getCount())); //"Hint to be displayed"
                    ((TextView) v.findViewById(R.id.text_view_spinner)).setHintTextColor(getResources().getColor(R.color.colorGreyPrimary));
                }

                return v;
            }

            @Override
            public int getCount() {
                return super.getCount() - 1; // you don't display last item. It is used as hint.
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (String plan : durationsArrayList) {
            adapter.add(plan);
        }

        // With an empty duration list, the adapter holds only this hint. getCount is then 0, and
        // the hint sits at position 0, which equals durationsArrayList.size(), so duration can
        // never pass validation.
        adapter.add("Duration");
        durationSpinner.setAdapter(adapter);
        durationSpinner.setSelection(adapter.getCount());
        durationSpinner.setOnItemSelectedListener(this);
    }


    /**
     * Public entry for storing a picked location. It saves the coordinates and address for
     * submission and for reopening the picker, and shows the address so the placeholder check
     * passes.
     */
    public void getSelectedLocation(Double latitude, Double longitude, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        setLocation.setText(address);
    }

    /**
     * Sets the shown selection, the spinner's first child view, to white, including when the hint
     * entry is selected. The listener is shared by all three spinners.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorWhite));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    /**
     * Inner class, so each instance keeps a reference to the enclosing fragment. It is built with
     * the child fragment manager, and the state adapter creates a new page fragment per position.
     */
    public class ParkingDemoPagerAdapter extends FragmentStatePagerAdapter {


        final FragmentManager mFragmentManager;
        final Context context;

        public ParkingDemoPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mFragmentManager = fm;
            this.context = context;
        }


        @Override
        public int getCount() {
            // Fixed at three pages, which matches the three dots and the three branches in the
            // page-change listener.
            return 3;
        }


        @Override
        public Fragment getItem(int position) {
            // Each page is created from its position alone, 0 to 2.
            return ParkingDemoPagerFragment.newInstance(position);
        }

    }
}
