/*
 * Robolectric tests of the long term parking screen opened from the home drawer. open() reaches
 * the screen by its fragment tag, and form() moves past the intro to the form and waits until the
 * server's data fills the spinners. picker() and choose() drive the location screen's place
 * search. The tests check the request the server receives, the order of validation messages, the
 * form without server data, and that the intro shows only on the first visit.
 */
package com.ixmenex.valetez;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.fragment.LongTermParkingFragment;
import com.ixmenex.valetez.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LongTermParkingTest extends AppTest {

    /**
     * Set by the first open() or directly by a test; JUnit makes a new instance per test, so each
     * test starts with null.
     */
    private HomeActivity home;

    /** Drawer item 3; returns the long term parking screen's view. */
    private View open() {
        if (home == null) {
            home = home();
        }
        ListView menu = home.findViewById(R.id.menu_list);
        // A null view is enough because only the position is used; the screen is then found under
        // tag "3", its drawer position.
        menu.performItemClick(null, 3, 3);
        return home.getSupportFragmentManager().findFragmentByTag("3").getView();
    }

    /** The form with its plan and duration spinners filled from the server. */
    private View form() {
        final View v = open();
        // The finish button leaves the intro for the form; the duration spinner having items shows
        // the form data reply has arrived.
        v.findViewById(R.id.button_finish).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((Spinner) v.findViewById(R.id.spinner_duration)).getCount() > 0;
            }
        });
        return v;
    }

    private String submit(View v) {
        v.findViewById(R.id.button_submit).performClick();
        // idleFor moves the looper clock 500 ms so delayed tasks due by then run; the last
        // non-empty visible text, in layout order, is then taken as the message shown.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        List<String> texts = visibleTexts(root(home), new ArrayList<String>());
        return texts.get(texts.size() - 1);
    }

    private static void set(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    /**
     * Selects by position; position 0 counts as a real choice, since the validation test expects
     * the slots message to go after picking 0.
     */
    private static void pick(View v, int id, int position) {
        ((Spinner) v.findViewById(id)).setSelection(position);
    }

    /** The location picker, opened from the form's set-location label. */
    private View picker(View form) {
        // The label opens the picker over the form, so its view is read through top().
        form.findViewById(R.id.text_view_set_location).performClick();
        shadowOf(getMainLooper()).idle();
        return top(home).getView();
    }

    /** Types into the place search and taps the first suggestion. */
    private static void choose(View picker, final String text) {
        final AutoCompleteTextView search = picker.findViewById(R.id.auto_complete_search);
        // Typing starts the place lookup; the wait compares against the first suggestion in lower
        // case, so callers must pass lower-case text.
        search.setText(text);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListAdapter places = search.getAdapter();
                return places.getCount() > 0 && places.getItem(0).toString().toLowerCase().contains(text);
            }
        });
        // The host's window is never visible, so the field can't open its dropdown by itself.
        search.showDropDown();
        shadowOf(getMainLooper()).idle();
        // AutoCompleteTextView keeps its dropdown in the private mPopup field; its list is clicked
        // directly to pick the first place.
        ListView suggestions = ((ListPopupWindow) ReflectionHelpers.getField(search, "mPopup")).getListView();
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
    }

    @Test
    public void drawerItemSendsTheRequestWithThePlaceSearched() {
        View v = form();
        set(v, R.id.edit_text_username, "Asha Rao");
        set(v, R.id.edit_text_mobile, "9876543210");
        // Positions 1, 2 and 1 are expected in the request as 2 slots, the third plan and the
        // second duration, whose labels come from the server's form data.
        pick(v, R.id.spinner_no_of_slots, 1);
        pick(v, R.id.spinner_parking_plan, 2);
        pick(v, R.id.spinner_duration, 1);
        View picker = picker(v);
        choose(picker, "cubbon");
        picker.findViewById(R.id.button_confirm_location).performClick();
        shadowOf(getMainLooper()).idle();
        // Confirming should write the chosen place's address into the form's location label.
        assertEquals("Kasturba Road, Bengaluru, Karnataka 560001",
                ((TextView) v.findViewById(R.id.text_view_set_location)).getText().toString());

        // Counting requests first keeps the check right when earlier tests in the run have already
        // sent requests to the shared server.
        int before = server.longTermRequests().size();
        v.findViewById(R.id.button_submit).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // The dialog with a done button is the success dialog; waiting on it covers the
                // network round trip.
                return d != null && d.isShowing() && d.findViewById(R.id.doneButton) != null;
            }
        });
        assertTrue(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Thank you!") != null);
        List<JsonObject> requests = server.longTermRequests();
        assertEquals(before + 1, requests.size());
        JsonObject r = requests.get(requests.size() - 1);
        assertEquals("Asha Rao", r.get("name").getAsString());
        assertEquals("9876543210", r.get("phone").getAsString());
        assertEquals("2", r.get("slots").getAsString());
        assertEquals("Day and night", r.get("plan").getAsString());
        assertEquals("3 months", r.get("duration").getAsString());
        // lat and long should be the searched place's coordinates, sent as strings.
        assertEquals("12.9763", r.get("lat").getAsString());
        assertEquals("77.5929", r.get("long").getAsString());
    }

    @Test
    public void aSecondPlaceReplacesTheFirstPin() {
        View v = form();
        View picker = picker(v);
        choose(picker, "cubbon");
        choose(picker, "lalbagh");
        ViewGroup map = picker.findViewById(R.id.map_set_location);
        // Only one pin should remain after the second search, carrying the second place's address.
        assertEquals(1, map.getChildCount());
        assertEquals("Mavalli, Bengaluru, Karnataka 560004", map.getChildAt(0).getContentDescription());
    }

    @Test
    public void formReportsTheFirstFailingFieldInOrder() {
        View v = form();
        // Each submit should name only the first field still invalid, so filling fields one at a
        // time walks the messages in their check order.
        assertEquals("Please enter name", submit(v));
        set(v, R.id.edit_text_username, "Asha Rao");
        assertEquals("Please enter valid mobile no", submit(v));
        set(v, R.id.edit_text_mobile, "9876543210");
        assertEquals("Please select no of parking slots", submit(v));
        pick(v, R.id.spinner_no_of_slots, 0);
        assertEquals("Please select type of parking", submit(v));
        pick(v, R.id.spinner_parking_plan, 0);
        assertEquals("Please select duration of parking", submit(v));
        pick(v, R.id.spinner_duration, 0);
        assertEquals("Please select location", submit(v));
    }

    /** Without the server's form data no plan can be chosen, so the form asks for one. */
    @Test
    public void withoutFormDataThePlanIsAskedFor() {
        home = home();
        // The token is swapped after Home has loaded, so the form data request sent by the finish
        // button below is refused.
        AppPreferences.setPreference("auth_token", "rejected");
        View v = open();
        v.findViewById(R.id.button_finish).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Access denied, Please Login again".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        set(v, R.id.edit_text_username, "Asha Rao");
        set(v, R.id.edit_text_mobile, "9876543210");
        pick(v, R.id.spinner_no_of_slots, 0);
        ((LongTermParkingFragment) home.getSupportFragmentManager().findFragmentByTag("3"))
                .getSelectedLocation(12.9763, 77.5929, "Kasturba Road, Bengaluru");
        // The location is set through the fragment's callback instead of the picker, so the plan
        // spinner, left empty, is the first field to fail.
        assertEquals("Please select type of parking", submit(v));
    }

    @Test
    public void demoPagerShowsOnlyOnTheFirstVisit() {
        View v = open();
        // The intro pager should show on the first visit, with the form hidden.
        assertTrue(v.findViewById(R.id.pager_demo).isShown());
        assertFalse(v.findViewById(R.id.layout_form).isShown());
        ListView menu = home.findViewById(R.id.menu_list);
        // Going to Home (row 0) and opening the screen again makes the second visit, which should
        // show the form.
        menu.performItemClick(null, 0, 0);
        v = open();
        assertFalse(v.findViewById(R.id.pager_demo).isShown());
        assertTrue(v.findViewById(R.id.layout_form).isShown());
    }
}
