/*
 * Robolectric tests that drive the booking screens as a user would and check the messages, labels
 * and server-side booking records that result. Every test calls start() first, then opens a screen
 * through add, open, drawer or a list row and works its widgets. Checks on anything asynchronous
 * go through waitUntil. Expected times come from the clock at run time through now() and
 * tomorrowAt() rather than fixed dates, and one test moves the default time zone so the local
 * clock reads 23:50. Another test points the system property valetez.base_url at a closed port and
 * then back at server.baseUrl() to cover a failed request and its retry.
 */
package com.ixmenex.valetez.booking;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmenex.valetez.R;
import com.ixmenex.valetez.fragment.CurrentBookingFragment;
import com.ixmenex.valetez.fragment.OrderDetailsFragment;
import com.ixmenex.valetez.fragment.PartnerDetailsFragment;
import com.ixmenex.valetez.fragment.ReturnRequestFragment;
import com.ixmenex.valetez.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BookingRulesTest extends BookingBase {

    /**
     * Returns the current local {hour, minute}. Picking exactly now is earlier than now plus the
     * location's lead time, so the tests use it as a time that must be rejected.
     */
    private static int[] now() {
        Calendar c = Calendar.getInstance();
        return new int[]{c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
    }

    /** Time, vehicle, contact empty, contact short: the first failing field is reported; no pick-up earlier than now + bookBefore. */
    @Test
    public void partnerDetailsChecksAndPickupTimeRule() {
        start();
        add(PartnerDetailsFragment.newInstance(3, 15, false));
        see("Cubbon Park Gate");
        click(R.id.book_valet_button);
        // With nothing filled in, the pick-up time is the first field reported.
        see("Please select pickup time");
        pickTime(v(R.id.pickup_time_button), now()[0], now()[1]);
        // A rejected time is not kept: the button falls back to its placeholder label.
        see("Please select a valid time");
        assertEquals("Select pick-up time", text(R.id.pickup_time_button));
        // 23:59 is the latest time of the day, chosen so it lies after now plus the lead time; the
        // label shows it in 12-hour form.
        pickTime(v(R.id.pickup_time_button), 23, 59);
        assertEquals("11:59 PM", text(R.id.pickup_time_button));
        click(R.id.book_valet_button);
        see("Please enter Vehicle No");
        type(R.id.vehicle_no, "KA01ZZ0001");
        click(R.id.book_valet_button);
        see("Please enter Contact No");
        // Five digits is non-empty but too short, so the message is the "valid" one rather than
        // the "enter" one.
        type(R.id.contact_no, "98765");
        click(R.id.book_valet_button);
        see("Please enter valid Contact No");
    }

    @Test
    public void offlineBookingChecks() {
        start();
        // Drawer entry 2 is the offline booking screen these checks run on.
        drawer(2);
        click(R.id.verifyBooking);
        see("Please enter vehicle No");
        type(R.id.vehicleNo, "KA01ZZ0002");
        click(R.id.verifyBooking);
        see("Please enter contact number");
        // Two digits reach the length check after the empty check passes.
        type(R.id.mobileNo, "12");
        click(R.id.verifyBooking);
        see("Please enter valid contact number");
    }

    /**
     * Epoch seconds for hour:minute tomorrow in the default zone, with seconds zeroed; dividing by
     * 1000 drops the leftover milliseconds, so it compares equal to the whole-second requested_at
     * the server stores.
     */
    private static long tomorrowAt(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    /**
     * Reads requested_at as a number from the "pickup" or "return" object of the server's JSON for
     * that booking.
     */
    private long requestedAt(String bookingId, String leg) {
        return server.booking(bookingId).getAsJsonObject(leg).get("requested_at").getAsLong();
    }

    /** At 23:50 the earliest pick-up and return are past midnight, so a time after midnight is tomorrow's. */
    @Test
    public void lateEveningTimesFallOnTheNextDay() {
        // Minute of the day in UTC, 0 to 1439, taken straight from epoch milliseconds.
        long utcMinute = System.currentTimeMillis() / 60000 % 1440;
        // Offset = ((1430 - utcMinute + 2160) mod 1440) - 720 minutes, which puts local time at
        // 23:50 and keeps the offset within -720 to 719. For example, at 10:00 UTC (600) it gives
        // 2990 mod 1440 = 110, minus 720 = -610, and 600 - 610 wraps to 1430, which is 23:50. The
        // 2160 keeps the sum positive.
        TimeZone.setDefault(new SimpleTimeZone((int) ((23 * 60 + 50 - utcMinute + 2160) % 1440 - 720) * 60000, "test"));
        start();
        add(PartnerDetailsFragment.newInstance(3, 15, false));
        see("Cubbon Park Gate");
        // At 23:50, 00:30 today has already passed, so the app must read it as tomorrow's 00:30.
        pickTime(v(R.id.pickup_time_button), 0, 30);
        assertEquals("12:30 AM", text(R.id.pickup_time_button));
        type(R.id.vehicle_no, "KA01ZZ0030");
        type(R.id.contact_no, "9900000030");
        click(R.id.book_valet_button);
        click(R.id.confirm_button);
        // The new booking's id is taken from the arguments of the fragment shown after confirming.
        waitUntil(() -> top(a) instanceof CurrentBookingFragment);
        String first = top(a).getArguments().getString("bookingId");
        assertEquals(tomorrowAt(0, 30), requestedAt(first, "pickup"));

        add(PartnerDetailsFragment.newInstance(1, 30, true));   // insta booking: now + 30 minutes
        see("MG Road Plaza");
        click(R.id.book_valet_button);
        click(R.id.confirm_button);
        // The first CurrentBookingFragment may still be on top, so the wait also needs a different
        // bookingId.
        waitUntil(() -> top(a) instanceof CurrentBookingFragment && !first.equals(top(a).getArguments().getString("bookingId")));
        // No time is picked for an instant booking, so only a future pick-up is checked.
        assertTrue(requestedAt(top(a).getArguments().getString("bookingId"), "pickup") > System.currentTimeMillis() / 1000);

        open("KA01AB1003");
        see("Ravi Kumar");
        // 00:45 follows the same rule as the pick-up: after midnight at 23:50 means tomorrow.
        pickTime(v(R.id.return_time_button), 0, 45);
        click(R.id.return_request);
        waitUntil(() -> state("103").equals("return_request_pending"));
        assertEquals(tomorrowAt(0, 45), requestedAt("103", "return"));
    }

    /** Return time required and not earlier than now + the location's lead time; a closed location keeps the pickup. */
    @Test
    public void returnTimeRuleAndClosedReturnLocation() {
        start();
        open("KA01AB1003");
        // Booking 103's location asks for 30 minutes' notice before a return.
        see("Call for your vehicle 30 minutes before");
        click(R.id.return_request);
        see("Please select return time");
        pickTime(v(R.id.return_time_button), now()[0], now()[1]);
        see("Please select a valid time");
        assertEquals("Select Return Time", text(R.id.return_time_button));

        click(R.id.return_location_button);
        // Markers appear once the map's data arrives, so the test waits for marker "5" before
        // clicking it.
        waitUntil(() -> marker("5") != null);
        marker("5").performClick();
        // Marker 5 is a location with no valets, and the dialog's positive button accepts that
        // message.
        assertTrue(press(BUTTON_POSITIVE).startsWith("We do not have valets"));
        click(R.id.buttonConfirmLocation);
        // After confirming the closed location, the return location still reads as the pickup one.
        assertEquals("Same as pickup", text(R.id.return_location_button));
        pickTime(v(R.id.return_time_button), 23, 59);
        System.setProperty("valetez.base_url", "http://127.0.0.1:1/api/v3/");   // nothing listens there
        click(R.id.return_request);
        // The toast text, including its double space, must match exactly.
        waitUntil(() -> "Error please try  again!".equals(ShadowToast.getTextOfLatestToast()));
        // A failed request leaves no dialog open.
        assertFalse(dialog().isShowing());
        // The URL is restored, so the same click now reaches the test server.
        System.setProperty("valetez.base_url", server.baseUrl());
        click(R.id.return_request);
        waitUntil(() -> state("103").equals("return_request_pending"));
        // The stored return location is 1, not the closed location 5.
        assertEquals(1, server.booking("103").getAsJsonObject("return").get("vsl_id").getAsInt());
    }

    /** Each row opens the screen its status calls for; the date shows "Today" within a day of now. */
    @Test
    public void bookingsListRoutesByStatusAndDatesRows() {
        start();
        Map<String, String> routes = new HashMap<>();
        // The trailing spaces separate the class name from the status in the strings compared at
        // 175.
        String current = "CurrentBookingFragment ", ret = "ReturnRequestFragment ", order = "OrderDetailsFragment ";
        // Entry i belongs to vehicle KA01AB(1001 + i): 1001 and 1002 open CurrentBookingFragment,
        // 1003 to 1005 ReturnRequestFragment, and 1006 to 1011 OrderDetailsFragment. 1009, 1010
        // and 1011 all route as cancelled.
        String[] expected = {current + "pickup_request_pending", current + "pickup_pending", ret + "pickup_complete",
                ret + "return_request_pending", ret + "return_pending", order + "booking_complete", order + "booking_closed",
                order + "refund_pending", order + "cancelled", order + "cancelled", order + "cancelled"};
        for (int i = 0; i < expected.length; i++) {
            routes.put("KA01AB" + (1001 + i), expected[i]);
        }
        ListView list = list();
        int rows = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView vehicle = row.findViewById(R.id.tv_booking_vehicleNo);
            // Rows without a vehicle number view are neither clicked nor counted.
            if (vehicle != null) {
                row.performClick();
                idle();
                // OrderDetailsFragment's loading wheel has a different id from the other two
                // screens.
                View wheel = v(top(a) instanceof OrderDetailsFragment ? R.id.progressBar : R.id.progress_bar);
                waitUntil(() -> wheel.getVisibility() == View.GONE);
                assertEquals(routes.get(vehicle.getText().toString()),
                        top(a).getClass().getSimpleName() + " " + top(a).getArguments().getString("bookingStatus"));
                back();
                rows++;
            }
        }
        // The number of clickable rows must equal the 11 routes.
        assertEquals(routes.size(), rows);
        assertEquals("Today", date(list, "KA01AB1001"));
        assertEquals("Today", date(list, "KA01AB1003"));
        // Rows outside a day of now show the requested_at string formatted by
        // Utils.getDateWithMonth.
        assertEquals(Utils.getDateWithMonth(server.booking("106").getAsJsonObject("pickup").get("requested_at").getAsString()),
                date(list, "KA01AB1006"));
        assertEquals("Cancelled", status(list, "KA01AB1009"));
        // 1011 routes as cancelled, like 1009, but its row reads "No show".
        assertEquals("No show", status(list, "KA01AB1011"));
        assertEquals("Pickup complete", status(list, "KA01AB1003"));

        // A booking without a requested pick-up time is listed with no date.
        server.booking("109").getAsJsonObject("pickup").remove("requested_at");
        // The local broadcast "bookingStatusChange" is what makes the list reload the edited
        // booking.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("bookingStatusChange"));
        waitUntil(() -> date(list, "KA01AB1009").isEmpty());
    }

    /**
     * Text of the date view in the row for that vehicle number.
     */
    private static String date(ListView list, String vehicleNo) {
        return ((TextView) row(list, vehicleNo).findViewById(R.id.tv_bookings_date)).getText().toString();
    }

    /**
     * Text of the status view in the row for that vehicle number.
     */
    private static String status(ListView list, String vehicleNo) {
        return ((TextView) row(list, vehicleNo).findViewById(R.id.tv_bookings_status)).getText().toString();
    }

    @Test
    public void currentBookingLayoutPerStatus() {
        start();
        add(CurrentBookingFragment.newInstance("101", "pickup_request_pending"));
        see("Our Valet Details for MG Road Plaza");
        assertTrue(v(R.id.cancel_pickup).isShown());
        // Five minutes before the pick-up is too late to cancel (Brigade Arcade: 15 minutes).
        server.booking("102").getAsJsonObject("pickup").addProperty("requested_at", String.valueOf(System.currentTimeMillis() / 1000 + 300));
        // requested_at is stored as a string of epoch seconds, 300 seconds from now.
        add(CurrentBookingFragment.newInstance("102", "pickup_pending"));
        see("is on his way to Brigade Arcade");
        assertEquals(View.INVISIBLE, v(R.id.dear).getVisibility());
        assertTrue(v(R.id.valet_contact_no).isShown());
        assertFalse(v(R.id.cancel_pickup).isShown());
        add(CurrentBookingFragment.newInstance("104", "return_request_pending"));
        see("Return Details");
        assertFalse(v(R.id.cancel_pickup).isShown());
        // For a rejected booking, the rejection view shows and the root layout is hidden.
        add(CurrentBookingFragment.newInstance("110", "booking_rejected"));
        assertTrue(v(R.id.booking_rejected).isShown());
        assertFalse(v(R.id.root).isShown());
    }

    @Test
    public void unknownBookingShowsTheReplysReason() {
        start();
        // The server has no booking 999; its reply's reason "Not Found" is shown as a toast.
        add(CurrentBookingFragment.newInstance("999", "pickup_pending"));
        waitUntil(() -> "Not Found".equals(ShadowToast.getTextOfLatestToast()));
        back();
        // ReturnRequestFragment.newInstance takes status then id, the reverse of
        // CurrentBookingFragment.newInstance.
        add(ReturnRequestFragment.newInstance("pickup_complete", "999"));
        // The wheel must hide after a failed load too.
        waitUntil(() -> v(R.id.progress_bar).getVisibility() == View.GONE);
    }

    /** The user leaves a return request screen before its details arrive. */
    @Test
    public void returnRequestLeftBeforeItsDetailsArrive() {
        start();
        ReturnRequestFragment screen = ReturnRequestFragment.newInstance("return_request_pending", "104");
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).addToBackStack(null).commit();
        // Runs the add now, so getView() on the next line is not null.
        a.getSupportFragmentManager().executePendingTransactions();
        // The TextView is kept before the screen is popped, so it can be checked after the
        // fragment is gone.
        TextView returnTime = screen.getView().findViewById(R.id.return_time_text);
        a.getSupportFragmentManager().popBackStackImmediate();
        // The details reply still arrives after the pop and fills the kept view; the test passes
        // if handling that late reply completes.
        waitUntil(() -> returnTime.getText().length() > 0);
    }
}
