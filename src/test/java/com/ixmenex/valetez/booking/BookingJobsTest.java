/*
 * Exercises the booking screens on top of BookingBase's Home: placing a booking, acting on
 * current, returned and closed bookings, the month-grouped list, offline verification and the
 * location service. Each test logs in a fresh user with start() and drives the UI through taps and
 * dialogs. It then reads the server's stored bookings by id, so the screen outcome and the server
 * state are checked together. tracking reads the application's started or stopped service queue,
 * which is consumed as it is read.
 */
package com.ixmenex.valetez.booking;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.fragment.BookingsListFragment;
import com.ixmenex.valetez.fragment.ConfirmBookingFragment;
import com.ixmenex.valetez.fragment.CurrentBookingFragment;
import com.ixmenex.valetez.fragment.HomeFragment;
import com.ixmenex.valetez.fragment.OfflineBookingFragment;
import com.ixmenex.valetez.fragment.OrderDetailsFragment;
import com.ixmenex.valetez.fragment.PartnerDetailsFragment;
import com.ixmenex.valetez.fragment.ReturnRequestFragment;
import com.ixmenex.valetez.util.AppPreferences;
import com.ixmenex.valetez.util.FusedLocationService;
import com.ixmenex.valetez.util.network.RestClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest extends BookingBase {

    @Test
    public void instaBookPlacesTheBookingAndStartsTracking() {
        start();
        // The first argument matches the vsl_id 1 that the placed booking carries in the check
        // below.
        add(PartnerDetailsFragment.newInstance(1, 30, true));
        see("MG Road Plaza");
        type(R.id.vehicle_no, "KA01ZZ0006");
        type(R.id.contact_no, "9900000066");
        click(R.id.book_valet_button);
        // Book Valet swaps in the confirm screen within the same idle, while confirming waits on
        // the server before the current-booking screen replaces it.
        assertTrue(top(a) instanceof ConfirmBookingFragment);
        see("Rs 40 /Hr");
        see("Valet service");
        click(R.id.confirm_button);
        waitUntil(() -> top(a) instanceof CurrentBookingFragment);
        see("Dear Asha");
        // The current screen's bookingId argument is the key into the server's bookings, so the
        // stored state, vehicle and pickup location can be compared with what was typed.
        JsonObject booking = server.booking(top(a).getArguments().getString("bookingId"));
        assertEquals("pickup_request_pending", booking.get("state").getAsString());
        assertEquals("KA01ZZ0006", booking.get("vehicle_number").getAsString());
        assertEquals(1, booking.getAsJsonObject("pickup").get("vsl_id").getAsInt());
        assertTrue(tracking(false));
    }

    @Test
    public void currentBookingCallsDirectsAndCancelsWithAReason() {
        start();
        assertTrue(open("KA01AB1002") instanceof CurrentBookingFragment);
        see("Ravi Kumar");
        // Tapping the valet's number opens the dialer with a tel: URI rather than placing a call.
        // The directions tap opens a URI ending in the destination coordinates.
        click(R.id.valet_contact_no);
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9800000001", dial.getDataString());
        click(R.id.get_direction_layout);
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().endsWith("&daddr=12.9719,77.607"));
        click(R.id.back_button);

        open("KA01AB1001");
        see("Dear Asha");
        click(R.id.cancel_pickup);
        // The first dialog confirms the cancellation, and only then does the reason list appear.
        // Position 1 there is the second reason that start() stored, "Valet is taking too long",
        // whose id 2 becomes cr_id.
        press(BUTTON_POSITIVE);
        ((ListView) dialog().findViewById(R.id.cancelReasonListView)).performItemClick(null, 1, 1);
        dialog().findViewById(R.id.submitButton).performClick();
        waitUntil(() -> top(a) instanceof BookingsListFragment);
        assertEquals("refund_pending", state("101"));
        assertEquals("2", server.booking("101").get("cr_id").getAsString());
        // Cancelling stops FusedLocationService, which the stopped-service queue shows.
        assertTrue(tracking(true));
    }

    @Test
    public void offlineRequestIsEditedAndDeleted() {
        start();
        // A push about the unverified request opens it from Home.
        home.newIntent(new Intent(a, HomeActivity.class).putExtra("fromNotification", true)
                .putExtra("bookingId", "112").putExtra("bookingStatus", "not_verified"));
        // The notification extras reach Home through newIntent, and idling lets it open booking
        // 112 in its not_verified state on CurrentBookingFragment.
        idle();
        assertTrue(top(a) instanceof CurrentBookingFragment);
        see("KA05MN4321");
        click(R.id.edit_icon);
        ((EditText) dialog().findViewById(R.id.phoneNo)).setText("9123400000");
        dialog().findViewById(R.id.updateButton).performClick();
        // press returns the alert's message, so the success text is checked before the phone
        // number stored on the server.
        assertTrue(press(BUTTON_POSITIVE).contains("updated"));
        assertEquals("9123400000", server.booking("112").get("phone").getAsString());

        // Adding the screen again makes it load booking 112 afresh, so it shows the updated phone
        // number.
        add(CurrentBookingFragment.newInstance("112", "not_verified"));
        see("9123400000");
        click(R.id.cancel);
        press(BUTTON_POSITIVE);
        // Cancelling an unverified request lands on HomeFragment, not on the bookings list.
        waitUntil(() -> top(a) instanceof HomeFragment);
        assertEquals("cancelled", state("112"));
    }

    @Test
    public void returnIsRequestedAtAChosenLocationAndTheValetRated() {
        start();
        assertTrue(open("KA01AB1003") instanceof ReturnRequestFragment);
        see("Ravi Kumar");
        see("\u20b9 120");
        // Advancing the looper one second lets the parking clock tick. The "02:2" prefix pins only
        // the hours and the tens of minutes.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView clock = (TextView) v(R.id.time);
        assertTrue(clock.getText().toString().startsWith("02:2"));
        star(R.id.rating_bar, 4);
        // The rating reaches the server asynchronously, so the test polls until the key appears.
        // Four stars is child 3 of the bar, since star taps child stars-1.
        waitUntil(() -> server.booking("103").getAsJsonObject("pickup").has("rating"));
        assertEquals("4", server.booking("103").getAsJsonObject("pickup").get("rating").getAsString());

        click(R.id.return_location_button);
        // Markers are found by content description, and the one titled "3" is the location that
        // becomes the return's vsl_id 3.
        waitUntil(() -> marker("3") != null);
        marker("3").performClick();
        click(R.id.buttonConfirmLocation);
        assertEquals("Cubbon Park Gate", text(R.id.return_location_button));
        pickTime(v(R.id.return_time_button), 23, 59);
        click(R.id.return_request);
        waitUntil(() -> state("103").equals("return_request_pending"));
        JsonObject ret = server.booking("103").getAsJsonObject("return");
        assertEquals(3, ret.get("vsl_id").getAsInt());
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 23);
        at.set(Calendar.MINUTE, 59);
        at.set(Calendar.SECOND, 0);
        // requested_at is in seconds. It is today at 23:59:00 local time, built from the picked
        // hour and minute, with the milliseconds divided by 1000.
        assertEquals(at.getTimeInMillis() / 1000, ret.get("requested_at").getAsLong());
        see("Dear Asha");
        see("11:59 PM");
        // Emptying the clock and idling two seconds shows that nothing writes to it once the
        // return screen has been left.
        clock.setText("");   // the parking clock of the screen that was left stops
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", clock.getText().toString());
    }

    @Test
    public void orderDetailsOfCompleteRefundPendingAndCancelledBookings() {
        start();
        assertTrue(open("KA01AB1006") instanceof OrderDetailsFragment);
        see("Payment Amount: Rs 160/-");
        see("Suresh Rao");
        star(R.id.rating_return, 5);
        waitUntil(() -> server.booking("106").getAsJsonObject("return").has("rating"));
        assertEquals("5", server.booking("106").getAsJsonObject("return").get("rating").getAsString());
        back();
        open("KA01AB1008");
        see("Refund Initiated");
        // A refund-pending booking has no return section, so its layout is not shown.
        assertFalse(v(R.id.layout_return).isShown());
        back();
        open("KA01AB1009");
        see("Payment Amount : Cancelled");
        back();
        // Without booking 107's return object, the details screen shows "--" for the return valet
        // and leaves the rating stars unclickable. Tapping a star must then not fail.
        server.booking("107").remove("return");   // a closed booking whose return details are missing
        open("KA01AB1007");
        see("Payment Amount: Rs 90/-");
        assertFalse(((android.view.ViewGroup) v(R.id.rating)).getChildAt(0).isClickable());
        assertEquals("--", text(R.id.tv_return_valet_name));
        star(R.id.rating_return, 3);   // no return to rate
    }

    @Test
    public void bookingsListIsGroupedByMonthAndRefreshedOnStatusChange() throws Exception {
        start();
        ListView list = list();
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView header = list.getAdapter().getView(i, null, list).findViewById(R.id.tv_bookingHeader);
            if (header != null) {
                headers.add(header.getText().toString());
            }
        }
        SimpleDateFormat month = new SimpleDateFormat("MMMM yyyy");
        // The first header must be the month of now plus 7,200,000 ms (two hours). The last must
        // be the month of now minus 57,600 minutes (40 days). The list therefore runs from newest
        // month to oldest.
        assertEquals(month.format(new Date(System.currentTimeMillis() + 7200000L)), headers.get(0));
        assertEquals(month.format(new Date(System.currentTimeMillis() - 57600 * 60000L)), headers.get(headers.size() - 1));

        Map<String, String> body = new HashMap<>();
        body.put("vsl_id", "3");
        body.put("vehicle_no", "KA01NEW010");
        body.put("phone", "9900000010");
        body.put("pickup_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // The booking is made through the REST client, not the UI, so the list learns of it only
        // from the bookingStatusChange broadcast. After that the adapter is rebuilt and the polled
        // row appears.
        new RestClient().getApiService().bookValet(AppPreferences.getPreference("auth_token"), body).execute();
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("bookingStatusChange"));
        waitUntil(() -> row(list, "KA01NEW010") != null);
        assertTrue(open("KA01NEW010") instanceof CurrentBookingFragment);
    }

    @Test
    public void offlineBookingIsVerifiedFromTheDrawerAndFiledFromHome() {
        start();
        drawer(2);
        type(R.id.vehicleNo, "KA03XY7777");
        type(R.id.mobileNo, "9876543210");
        click(R.id.verifyBooking);
        // Verifying an existing offline booking moves booking 120 to pickup_complete and returns
        // to Home.
        assertEquals("Your booking has been verified", press(BUTTON_POSITIVE));
        assertTrue(top(a) instanceof HomeFragment);
        assertEquals("pickup_complete", state("120"));

        click(R.id.bookedOfflineButton);
        dialog().findViewById(R.id.yes).performClick();
        idle();
        assertTrue(top(a) instanceof OfflineBookingFragment);
        type(R.id.vehicleNo, "KA09ZZ0011");
        type(R.id.mobileNo, "9000000011");
        click(R.id.verifyBooking);
        // An unknown vehicle gets the not-found message, yet the request is still filed as
        // not_verified, which the loop over the server's offline requests confirms.
        assertTrue(press(BUTTON_POSITIVE).startsWith("We could not find this booking"));
        assertTrue(top(a) instanceof HomeFragment);
        boolean filed = false;
        for (JsonObject request : server.offlineRequests()) {
            filed |= request.get("vehicle_number").getAsString().equals("KA09ZZ0011")
                    && request.get("state").getAsString().equals("not_verified");
        }
        assertTrue(filed);
        assertTrue(open("KA03XY7777") instanceof ReturnRequestFragment);
        see("Ravi Kumar");
    }

    @Test
    public void locationFixesAreSentToTheServerUntilTrackingStops() {
        start();
        // The permission and the enabled GPS provider are set before the service starts, so it can
        // register for updates; simulateLocation then hands the fix to its listener.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ServiceController<FusedLocationService> service =
                Robolectric.buildService(FusedLocationService.class).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9801);
        fix.setLongitude(77.6102);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        waitUntil(() -> {
            for (JsonObject tracked : server.trackedLocations()) {
                if (tracked.get("lat").getAsDouble() == 12.9801 && tracked.get("long").getAsDouble() == 77.6102) {
                    return true;
                }
            }
            return false;
        });
        // The service also keeps the latest latitude in preferences, as the string "12.9801".
        assertEquals("12.9801", AppPreferences.getPreference("userLat"));
        service.destroy();
        // Destroying the service leaves the location manager with no update listeners.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }
}
