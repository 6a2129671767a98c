package com.ixmenex.valetez.booking;

import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmenex.valetez.AppTest;
import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.fragment.BookingsListFragment;
import com.ixmenex.valetez.util.AppPreferences;
import com.ixmenex.valetez.util.FusedLocationService;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the booking tests: a Home for a new user of the stand-in, taps, dialogs, the list.
 * A phone-sized screen: on Robolectric's default 470dp the confirm screen's rates list gets no height.
 */
@Config(qualifiers = "w360dp-h640dp")
public abstract class BookingBase extends AppTest {

    protected HomeActivity a;
    protected ActivityController<HomeActivity> home;

    /** Logs a new user in (own copy of the seed bookings) with what SplashActivity stores, opens Home. */
    protected void start() {
        AppPreferences.setPreference("auth_token", server.tokenFor("booking-" + System.nanoTime()));
        AppPreferences.setPreference("config_id", "1");
        AppPreferences.setPreference("cancel_reasons",
                "[{\"id\":1,\"description\":\"Change of plans\"},{\"id\":2,\"description\":\"Valet is taking too long\"}]");
        AppPreferences.setPreference("rating_preference", "never");
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        a = home.get();
    }

    /** Ends Home and its screens, so no screen's timer outlives the test. */
    @After
    public void finishHome() {
        if (home != null) {
            home.pause().stop().destroy();
        }
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Adds a screen over the content as the app's screens add theirs. */
    protected void add(Fragment fragment) {
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit();
        idle();
    }

    protected void drawer(int item) {
        ((ListView) a.findViewById(R.id.menu_list)).performItemClick(null, item, item);
        idle();
    }

    protected View v(int id) {
        return top(a).getView().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    protected void click(int id) {
        v(id).performClick();
        idle();
    }

    protected void type(int id, String text) {
        ((EditText) v(id)).setText(text);
    }

    protected void see(String text) {
        waitForText(root(a), text);
    }

    protected String state(String id) {
        return server.booking(id).get("state").getAsString();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for an AlertDialog and presses its button. */
    protected static String press(int which) {
        waitUntil(() -> dialog() instanceof AlertDialog && dialog().isShowing());
        AlertDialog alert = (AlertDialog) dialog();
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        alert.getButton(which).performClick();
        idle();
        return message;
    }

    protected static void pickTime(View button, int hour, int minute) {
        button.performClick();
        TimePickerDialog picker = (TimePickerDialog) dialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected void star(int barId, int stars) {
        ((android.view.ViewGroup) v(barId)).getChildAt(stars - 1).performClick();
        idle();
    }

    /** The bookings list (drawer item 1) loaded. */
    protected ListView list() {
        if (!(top(a) instanceof BookingsListFragment)) {
            drawer(1);
        }
        final ListView list = (ListView) v(R.id.bookings_list);
        waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    /** The row of the booking with this vehicle number, as the list's adapter builds it. */
    protected static View row(ListView list, String vehicleNo) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView vehicle = row.findViewById(R.id.tv_booking_vehicleNo);
            if (vehicle != null && vehicle.getText().toString().equals(vehicleNo)) {
                return row;
            }
        }
        return null;
    }

    /** Taps the booking's row in the list and returns the screen it opened. */
    protected Fragment open(String vehicleNo) {
        row(list(), vehicleNo).performClick();
        idle();
        return top(a);
    }

    protected void back() {
        a.getSupportFragmentManager().popBackStack();
        idle();
    }

    /** Whether FusedLocationService was started (stopped) since the last look. */
    protected boolean tracking(boolean stopped) {
        ShadowApplication app = shadowOf((Application) app());
        for (Intent i; (i = stopped ? app.getNextStoppedService() : app.getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(FusedLocationService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /** A map marker (stand-in: a view described by the marker's title) on the top screen. */
    protected View marker(String title) {
        ArrayList<View> found = new ArrayList<>();
        top(a).getView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }
}
