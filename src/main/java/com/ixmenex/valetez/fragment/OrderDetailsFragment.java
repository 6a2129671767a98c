/*
 * Shows the details of one saved booking and lets the user rate the pickup and return valets.
 * newInstance puts the status and booking id into the arguments, and onCreate reads them back.
 * onCreateView binds the views, wires the rating bars and back button, then starts
 * getBookingDetails. On a 200 response, that call hands the first booking in "data" to
 * updateUIBasedOnState. That method fills the card according to bookingStatus and, for complete or
 * closed bookings only, stores the interaction ids that rateValet sends. A rating therefore
 * reaches the server only after the details have loaded, and a successful rating locks its bar
 * through disableClicks.
 */
package com.ixmenex.valetez.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.bean.Booking;
import com.ixmenex.valetez.util.AppPreferences;
import com.ixmenex.valetez.util.Utils;
import com.ixmenex.valetez.util.network.MyApiEndpointInterface;
import com.ixmenex.valetez.util.network.NetworkClient;
import com.ixmenex.valetez.util.network.RestClient;
import com.ixmenex.valetez.util.widget.CustomTextView;
import com.pnikosis.materialishprogress.ProgressWheel;

import io.techery.properratingbar.ProperRatingBar;
import io.techery.properratingbar.RatingListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderDetailsFragment extends Fragment {

    /**
     * Text views start with the layout's text and are only filled in by updateUIBasedOnState once
     * the booking arrives.
     */
    private CustomTextView pickupTime,pickupValetName,address,paymentAmountDetails
            ,vehicleNo,returnTime,returnValetName;
    private ProgressWheel progressBar;
    /**
     * bookingStatus picks which branch of updateUIBasedOnState runs. The two interaction ids stay
     * null until the complete/closed branch sets them, and rateValet does nothing while its id is
     * null.
     */
    private String bookingStatus,bookingId,pickupInteractionId,returnInteractionId;
    /**
     * Set in onAttach and used for network checks, toasts, resources and casts to HomeActivity, so
     * the host activity must be a HomeActivity.
     */
    private Activity context;
    private RelativeLayout pickupRateLayout,rootOrderDetailsLayout;
    private ProperRatingBar pickupRating,returnRating;
    public OrderDetailsFragment() {
        // Required empty public constructor
    }


    /**
     * The argument keys here must match the ones read in onCreate; this factory is the only code
     * shown that sets them.
     */
    public static OrderDetailsFragment newInstance(String bookingStatus, String bookingId) {
        OrderDetailsFragment fragment = new OrderDetailsFragment();

        Bundle args = new Bundle();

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
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_orderdetails, container, false);
        vehicleNo = (CustomTextView)v.findViewById(R.id.tv_vno);
        address = (CustomTextView)v.findViewById(R.id.tv_pickup_address);
        pickupValetName = (CustomTextView)v.findViewById(R.id.tv_pickup_valet_name);
        pickupTime = (CustomTextView)v.findViewById(R.id.tv_pick_up_time);
        paymentAmountDetails = (CustomTextView)v.findViewById(R.id.tv_amount);
        returnTime = (CustomTextView)v.findViewById(R.id.tv_return_time);
        returnValetName = (CustomTextView)v.findViewById(R.id.tv_return_valet_name);
        pickupRating = (ProperRatingBar) v.findViewById(R.id.rating);
        returnRating = (ProperRatingBar)v.findViewById(R.id.rating_return);
        RelativeLayout returnLayout = (RelativeLayout)v.findViewById(R.id.layout_return);
        pickupRateLayout = (RelativeLayout)v.findViewById(R.id.layout_pickup_rate);
        rootOrderDetailsLayout = (RelativeLayout)v.findViewById(R.id.root_orderdetails);
        progressBar = (ProgressWheel)v.findViewById(R.id.progressBar);
        //special case hide return part of card
        if (bookingStatus.equals("refund_pending")||bookingStatus.equals("cancelled")){
            returnLayout.setVisibility(View.GONE);
        }
        ((CustomTextView)v.findViewById(R.id.toolbar_title)).setText(R.string.saved_orders_details);
        final ImageButton backButton = (ImageButton)v.findViewById(R.id.menu_button);
        // Each bar reads its interaction id when it is tapped, not when the listener is set. Taps
        // made before the details load find a null id and send nothing.
        pickupRating.setListener(new RatingListener() {
            @Override
            public void onRatePicked(ProperRatingBar properRatingBar) {

                rateValet(properRatingBar.getRating(),pickupInteractionId);
            }
        });
        returnRating.setListener(new RatingListener() {
            @Override
            public void onRatePicked(ProperRatingBar properRatingBar) {

                rateValet(properRatingBar.getRating(),returnInteractionId);
            }
        });
        //behaviour of view
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity)context).getSupportFragmentManager().popBackStack();

            }
        });
        // The details request starts on every view creation. The progress wheel stays up and the
        // root layout stays hidden until updateUIBasedOnState finishes.
        getBookingDetails();
        return v;
    }
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            if (animation == null && nextAnim != 0) {
                animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            }

            if (animation != null) {

                // getView returns the view made by onCreateView, which is the one the transition
                // animates.
                final View view = getView();

                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {

                        view.setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                });
            }
        }

        return animation;
    }
    /**
     * pickupRatingFlag records which bar was rated, so the success callback locks the right one.
     * Each call keeps its own flag, so two ratings in flight lock their own bars. A bar whose
     * interaction id was never set has nothing to rate. On a non-200 code the server message is
     * toasted. On failure nothing changes and the bar stays clickable for another try.
     */
    private void rateValet(final int rating,String interactionId) {
        if (interactionId == null) {
            return;
        }
        // An id equal to the pickup id, ignoring case, counts as a pickup rating, and any other id
        // counts as a return rating. The final local lets the async callback lock the bar that was
        // actually rated.
        final boolean pickupRatingFlag = interactionId.equalsIgnoreCase(pickupInteractionId);
        if (NetworkClient.isNetworkConnected(context)) {
            Map<String, String> requestBody = new HashMap<>();
            // The body carries the interaction id and the star count as a string, so a rating of 4
            // is sent as "4".
            requestBody.put("id", interactionId);
            requestBody.put("rating", String.valueOf(rating));
            MyApiEndpointInterface service = new RestClient().getApiService();
            // The auth token is read from preferences on every call, so a token saved after login
            // is used without restarting the screen.
            Call<ResponseBody> call = service.rateValet(AppPreferences.getPreference("auth_token"), requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                             @Override
                             public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                                 if (res.code() == 200) {
                                     if (pickupRatingFlag){
                                         disableClicks(pickupRating);
                                     }else disableClicks(returnRating);


                                 } else {
                                     Toast.makeText(context, res.message(), Toast.LENGTH_SHORT).show();
                                 }
                             }

                             @Override
                             public void onFailure(Call<ResponseBody> call, Throwable t) {
                             }
                         }

            );
        } else
        {
            // When offline, no request is made and the snackbar is shown on the activity's content
            // root.
            Snackbar.make(((HomeActivity)context).findViewById(android.R.id.content),  "Please check your internet connection", Snackbar.LENGTH_LONG).show();        }
    }


    /**
     * @name getBookingDetails
     * @call - onCreateView
     * @param -
     * @return fetches the booking details from server and updates UI
     **/

    private void getBookingDetails(){
        if (NetworkClient.isNetworkConnected(context)) {
            Map<String, String> requestBody = new HashMap<>();
            requestBody.put("id", bookingId);
            MyApiEndpointInterface service = new RestClient().getApiService();
            // The booking endpoint takes the booking id in the body and the stored auth token.
            Call<ResponseBody> call = service.booking(AppPreferences.getPreference("auth_token"), requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                             @Override
                             public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                                 if (res.code() == 200) {
                                     try {
                                         // The body can be read only once, so it is read straight
                                         // into a JSONObject. "data" is an array and only element
                                         // 0 is used; an empty array throws JSONException and
                                         // lands in the catch below.
                                         JSONArray bookingsArray = new JSONObject(res.body().string()).getJSONArray("data");
                                         Booking booking = new Gson().fromJson(bookingsArray.get(0).toString(),Booking.class);
                                         updateUIBasedOnState(booking);
                                     } catch (JSONException e) {
                                         // A JSON error only hides the wheel, with no toast, and
                                         // the root layout stays hidden. An IOException while
                                         // reading the body also shows a retry toast.
                                         e.printStackTrace();
                                         progressBar.setVisibility(View.GONE);
                                     } catch (IOException e) {
                                         progressBar.setVisibility(View.GONE);
                                         Toast.makeText(context,"Something went wrong, try again!",Toast.LENGTH_SHORT).show();
                                     }
                                 } else {
                                     progressBar.setVisibility(View.GONE);
                                     // res.message() is the HTTP status message of the response,
                                     // shown as is.
                                     Toast.makeText(context, res.message(), Toast.LENGTH_SHORT).show();
                                 }
                             }

                             @Override
                             public void onFailure(Call<ResponseBody> call, Throwable t) {
                                 progressBar.setVisibility(View.GONE);
                                 Toast.makeText(context,"Something went wrong, try again!",Toast.LENGTH_SHORT).show();
                             }
                         }

            );
        } else
        {
            Snackbar.make(((HomeActivity)context).findViewById(android.R.id.content),  "Please check your internet connection", Snackbar.LENGTH_LONG).show();        }

    }

    /**
     * Sets the fields common to every status, then fills the rest by status. Statuses other than
     * the four handled only get the vehicle number, address, requested time and the final
     * show/hide step.
     */
    private void updateUIBasedOnState(Booking booking){
        vehicleNo.setText(booking.getVehicleNumber());
        address.setText(booking.getPickUpDetails().getLocationName());
        // The requested pickup time is the default. The complete/closed branch replaces it with
        // the actual picked time when one exists.
        pickupTime.setText(Utils.getTime(booking.getPickUpDetails().getRequestedTime()));
        String freeToday = booking.getPickUpDetails().getFreeToday();

        // The status string from the arguments, not the fetched booking, decides the layout. Only
        // "cancelled" is matched ignoring case.
        if (bookingStatus.equals("refund_pending")){
            pickupRateLayout.setVisibility(View.GONE);
            paymentAmountDetails.setText("Payment Amount : Refund Initiated");
            if (booking.getPickUpDetails()!=null&&booking.getPickUpDetails().getValet().getName()!=null){
                pickupValetName.setText(booking.getPickUpDetails().getValet().getName());
            }
            else {
                pickupValetName.setText("--");
            }

        }
        else if (bookingStatus.equals("booking_complete")||
                bookingStatus.equals("booking_closed")){
            // Any freeToday value other than "1" shows the paid total. For example, a total of 150
            // gives "Payment Amount: " + currency sign + " 150/-". A free booking shows 0 with no
            // "/-".
            if (!freeToday.equals("1")) {
                paymentAmountDetails.setText("Payment Amount: " + context.getResources().getString(R.string.currency_sign_text) + " " +  booking.getTotalAmountPaid() + "/-");
            }
            else {
                paymentAmountDetails.setText("Payment Amount: " + context.getResources().getString(R.string.currency_sign_text) + " " + "0" );
            }
            //get pickup time, return time and rating
            if (booking.getPickUpDetails().getPickedTime()!= null){
                pickupTime.setText(Utils.getTime(booking.getPickUpDetails().getPickedTime()));
            }
            else {
                pickupTime.setText(Utils.getTime(booking.getPickUpDetails().getRequestedTime()));
            }
            // The pickup id is set whenever this branch runs, which enables pickup rating. The
            // return id is set only when return details with an id exist.
            pickupInteractionId = booking.getPickUpDetails().getId();
            if (booking.getReturnDetails()!=null&&booking.getReturnDetails().getId()!=null){
                returnInteractionId = booking.getReturnDetails().getId();
            }
            if (booking.getReturnDetails()!=null&&booking.getReturnDetails().getValet().getName()!=null){
                returnValetName.setText(booking.getReturnDetails().getValet().getName());
            }
            else {
                returnValetName.setText("--");
            }
            if (booking.getPickUpDetails()!=null&&booking.getPickUpDetails().getValet().getName()!=null){
                pickupValetName.setText(booking.getPickUpDetails().getValet().getName());
            }
            else {
                // This branch uses "--:--" as the missing pickup valet placeholder, while the
                // refund and cancel branches use "--".
                pickupValetName.setText("--:--");
            }
            // A rating already stored on the server locks the bar first and then shows the value.
            // The string is parsed as an int, so "4" fills four stars.
            if (booking.getPickUpDetails().getRating() !=null){
                disableClicks(pickupRating);
                pickupRating.setRating(Integer.parseInt(booking.getPickUpDetails().getRating()));
            }
            if (booking.getReturnDetails()!=null&&booking.getReturnDetails().getRating()!=null){
                disableClicks(returnRating);
                returnRating.setRating(Integer.parseInt(booking.getReturnDetails().getRating()));
            }
            // The return time shown is the dropped time, not a requested time.
            if (booking.getReturnDetails()!=null){
                returnTime.setText(Utils.getTime(booking.getReturnDetails().getDroppedTime()));
            }
        }else if (bookingStatus.equalsIgnoreCase("cancelled")){
            paymentAmountDetails.setText("Payment Amount : Cancelled");
            pickupRateLayout.setVisibility(View.GONE);

            if (booking.getPickUpDetails()!=null&&booking.getPickUpDetails().getValet().getName()!=null){
                pickupValetName.setText(booking.getPickUpDetails().getValet().getName());
            }
            else {
                pickupValetName.setText("--");
            }
        }
        // Every status path ends here, hiding the wheel and revealing the card.
        progressBar.setVisibility(View.GONE);
        rootOrderDetailsLayout.setVisibility(View.VISIBLE);
    }
    /**
     * Recurses through the view and all of its descendants and sets each one not clickable, so
     * child views that handle taps stop responding as well. Null is ignored.
     */
    private void disableClicks(View view) {
        if (view != null) {
            view.setClickable(false);
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++)
                    disableClicks(vg.getChildAt(i));
            }
        }
    }

}
