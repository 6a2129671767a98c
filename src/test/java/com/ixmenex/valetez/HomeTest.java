/*
 * Robolectric tests of the home activity, run against the backend server and fresh preferences
 * that the base class sets up. Helpers drive the drawer by clicking menu rows, read the fragment
 * in the content frame or on top of the stack, and wait on the main looper for dialogs, list rows
 * and map markers that show up after network replies. Each test builds its own home activity
 * through home(), which stores a login token first. Tests that need stored preferences set them
 * before building the activity, so it reads them at start-up.
 */
package com.ixmenex.valetez;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.fragment.BookingsListFragment;
import com.ixmenex.valetez.fragment.ContactUsFragment;
import com.ixmenex.valetez.fragment.CurrentBookingFragment;
import com.ixmenex.valetez.fragment.HomeFragment;
import com.ixmenex.valetez.fragment.LongTermParkingFragment;
import com.ixmenex.valetez.fragment.OfflineBookingFragment;
import com.ixmenex.valetez.fragment.OurPartnersFragment;
import com.ixmenex.valetez.fragment.PartnerDetailsFragment;
import com.ixmenex.valetez.fragment.ShareFragment;
import com.ixmenex.valetez.fragment.TermsAndConditionsFragment;
import com.ixmenex.valetez.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

    /**
     * Clicks drawer row item, passing the index as both position and id, then idles the main
     * looper so work posted by the click has run before the caller looks at the content frame.
     */
    static void pick(HomeActivity home, int item) {
        ListView menu = home.findViewById(R.id.menu_list);
        menu.performItemClick(menu.getChildAt(item), item, item);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The fragment the drawer puts in the content frame; screens opened over Home are read with
     * top() instead.
     */
    static Fragment content(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Waits until the most recent dialog shows the text anywhere in its window, then returns it;
     * an older dialog with that text does not count once a newer one exists.
     */
    static Dialog dialogShowing(final String text) {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Opens a screen over Home and checks it is the location's details, then goes back. */
    static void opensDetails(HomeActivity home, Runnable tap, String name) {
        tap.run();
        shadowOf(getMainLooper()).idle();
        // The details screen is expected on top rather than in the content frame, so popping it
        // leaves Home in place for the caller's next tap.
        assertTrue(top(home) instanceof PartnerDetailsFragment);
        waitForText(top(home).getView(), name);
        home.getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Finds the marker view whose tagged Marker has exactly this latitude, so callers pass the
     * same literal the server sends; returns null when none matches.
     */
    static View marker(ViewGroup map, double lat) {
        for (int i = 0; i < map.getChildCount(); i++) {
            if (((Marker) map.getChildAt(i).getTag()).getPosition().latitude == lat) {
                return map.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The drawable resource id the image was created from, which is how the tests tell open from
     * closed markers and a selected icon from a plain one.
     */
    static int icon(View marker) {
        return shadowOf(((ImageView) marker).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void drawerSwapsScreensHighlightsGoesHomeAndExitsOnSecondBack() {
        HomeActivity home = home();
        assertTrue(content(home) instanceof HomeFragment);
        // One expected screen class per loop value i. Entry 0 is never read, entry 5 is null
        // because that row is skipped, and entry 8 is Home again.
        Class<?>[] screens = {HomeFragment.class, BookingsListFragment.class, OfflineBookingFragment.class,
                LongTermParkingFragment.class, ShareFragment.class, null, TermsAndConditionsFragment.class,
                ContactUsFragment.class, HomeFragment.class};
        ListView menu = home.findViewById(R.id.menu_list);
        for (int i = 1; i <= 8; i++) {
            if (i == 5) {
                continue;   // Help opens the intro (StartFlowTest)
            }
            // For i = 8, i % 8 is 0, so the last pass clicks the Home row after Contact Us and
            // checks the return to HomeFragment.
            pick(home, i % 8);
            assertSame(screens[i], content(home).getClass());
            for (int row = 0; row < 8; row++) {   // only the chosen row is highlighted
                assertEquals(row == i % 8, StartFlowTest.red(home) == StartFlowTest.rowColor(menu, row));
            }
            // The Home row's icon should switch to the selected drawable only on the pass that
            // chose row 0.
            assertEquals(i == 8 ? R.drawable.home_selected : R.drawable.home,
                    icon(menu.getChildAt(0).findViewById(R.id.menu_icon)));
        }

        // Leaves Home first so the goToHome broadcast has something to undo; Home should then be
        // back in the frame with row 0 highlighted.
        pick(home, 7);
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("goToHome"));
        shadowOf(getMainLooper()).idle();
        assertTrue(content(home) instanceof HomeFragment);
        assertEquals(StartFlowTest.red(home), StartFlowTest.rowColor(menu, 0));

        // The first back press should only warn with a toast and keep the activity; the second
        // finishes it.
        home.onBackPressed();
        assertEquals("Please click BACK again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /**
     * The taller screen qualifier leaves room for all five location rows, since a ListView creates
     * child views only for rows that fit on screen.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    public void homeShowsNearbyValetsAndOpensThem() {
        HomeActivity home = home();
        dialogShowing("Enjoying the app?");   // RateUsDialog on the first visit
        final ListView list = home.findViewById(R.id.valetLocationsListView);
        // getChildCount counts laid-out rows, so this waits for the reply that fills the list with
        // five locations.
        waitUntil(() -> list.getChildCount() == 5);
        assertNotNull(findText(list.getChildAt(0), "Lalbagh West Gate"));
        assertNotNull(findText(list.getChildAt(1), "Cubbon Park Gate"));
        // The map fragment's view is expected to hold one child view per marker, each tagged with
        // its Marker.
        ViewGroup map = (ViewGroup) ((SupportMapFragment) content(home).getChildFragmentManager()
                .findFragmentById(R.id.homeMapFragment)).getView();
        assertEquals(5, map.getChildCount());
        // Location 5 is closed; location 1 is open, and so is location 3 (09:00 until 02:00).
        assertEquals(R.drawable.ic_partner_page_valet_marker_3, icon(marker(map, 13.0035)));
        assertEquals(R.drawable.ic_partner_page_valet_marker_1, icon(marker(map, 12.9756)));
        assertEquals(R.drawable.ic_partner_page_valet_marker_1, icon(marker(map, 12.9763)));

        // A list row, a map marker and the insta-book button must each open a particular
        // location's details; opensDetails pops each one so the next tap starts from Home.
        opensDetails(home, () -> list.performItemClick(list.getChildAt(1), 1, 1), "Cubbon Park Gate");
        opensDetails(home, () -> marker(map, 12.9756).performClick(), "MG Road Plaza");
        opensDetails(home, () -> home.findViewById(R.id.instaBookButton).performClick(), "Lalbagh West Gate");

        // The partners button should push the partners list over Home; popping it returns to Home
        // for the offline booking check.
        home.findViewById(R.id.partnersButton).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(top(home) instanceof OurPartnersFragment);
        home.getSupportFragmentManager().popBackStackImmediate();

        // The offline booking button asks first, and only the dialog's yes button should open the
        // offline booking screen.
        home.findViewById(R.id.bookedOfflineButton).performClick();
        dialogShowing("Did you book a valet offline?").findViewById(R.id.yes).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(top(home) instanceof OfflineBookingFragment);
    }

    @Test
    public void noValetNearOffersServiceAreasAndMovesHomeToTheChosenOne() {
        // A stored position far from every valet location, set before the activity starts, should
        // make Home offer the service-area dialog.
        AppPreferences.setPreference("latForNotif", "19.07");
        AppPreferences.setPreference("longForNotif", "72.87");
        HomeActivity home = home();
        Dialog d = dialogShowing("No valet near you");
        assertNotNull(findText(d.getWindow().getDecorView(), "Koramangala"));
        ListView areas = d.findViewById(R.id.serviceAreaListView);
        assertNotNull(findText(areas.getChildAt(0), "Central Bengaluru"));
        // Tapping an area should close the dialog, reload the list around it and store that area's
        // latitude as the new position.
        areas.getChildAt(0).performClick();
        assertFalse(d.isShowing());
        final ListView list = home.findViewById(R.id.valetLocationsListView);
        waitUntil(() -> list.getChildCount() > 0);
        assertNotNull(findText(list.getChildAt(0), "Cubbon Park Gate"));
        assertEquals("12.9716", AppPreferences.getPreference("latForNotif"));
    }

    @Test
    public void pushedBookingOpensItsScreen() {
        // Only logs in, because this test builds the activity itself with the notification extras
        // instead of through home().
        login();
        Intent push = new Intent(app(), HomeActivity.class).putExtra("fromNotification", true)
                .putExtra("bookingId", "102").putExtra("bookingStatus", "pickup_pending");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, push).setup().get();
        // The notification extras should put the booking's screen on top at start-up, which then
        // fills with that booking's details from the server.
        assertTrue(top(home) instanceof CurrentBookingFragment);
        waitForText(top(home).getView(), "KA01AB1002");
    }

    @Test
    public void shareTermsAndContact() {
        // Stored before Home is built so the share screen can show the code and put it in the
        // shared text.
        AppPreferences.setPreference("referrer_code", "REF7");
        HomeActivity home = home();
        pick(home, 4);
        waitForText(content(home).getView(), "REF7");
        home.findViewById(R.id.shareButton).performClick();
        // The share button should start a chooser wrapping an ACTION_SEND intent, so the inner
        // intent is read from EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("REF7"));

        pick(home, 6);
        assertNotNull(findText(content(home).getView(), "Please remove valuables"));

        pick(home, 7);
        // getNextStartedActivity takes each started intent off the queue, so the dial check and
        // the mail check each see their own intent.
        home.findViewById(R.id.contactPhone).performClick();
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+918000000000", dial.getDataString());
        home.findViewById(R.id.contactEmail).performClick();
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@valetez.example", mail.getDataString());
    }

    @Test
    public void rateUsChoicesAreStoredAndLaterAsksAgainAfterADay() {
        // buttons[i] and stored[i] pair each button of the rating dialog with the preference value
        // it must write.
        int[] buttons = {R.id.ok, R.id.never, R.id.remindMe};
        String[] stored = {"rated", "never", "later"};
        for (int i = 0; i < 3; i++) {
            // Cleared on each pass so every new Home asks again, whatever the previous pass
            // stored.
            AppPreferences.setPreference("rating_preference", null);
            HomeActivity home = home();
            dialogShowing("Enjoying the app?").findViewById(buttons[i]).performClick();
            assertEquals(stored[i], AppPreferences.getPreference("rating_preference"));
            // Only the rate button should open the store listing.
            if (i == 0) {
                assertEquals("market://details?id=com.ixmenex.valetez",
                        shadowOf(home).getNextStartedActivity().getDataString());
            }
            if (i < 2) {   // answered: no prompt on the next visit
                // Building another Home must not create a dialog, so the latest dialog should stay
                // the same object.
                Dialog last = ShadowDialog.getLatestDialog();
                home();
                assertSame(last, ShadowDialog.getLatestDialog());
            }
        }
        // After the loop the stored choice is later. A visit right away must not prompt, but one
        // after the stored timestamp is moved back 25 hours must.
        Dialog last = ShadowDialog.getLatestDialog();
        home();   // "later" was just now
        assertSame(last, ShadowDialog.getLatestDialog());
        // 25 hours puts the last prompt more than a day back, in the same yyyy-MM-dd HH:mm:ss form
        // and default zone.
        AppPreferences.setPreference("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - 25 * 3600 * 1000L)));
        home();
        dialogShowing("Enjoying the app?");
    }

    @Test
    public void rejectedTokenAndNoNetworkAreShownOnHome() {
        // A token the server refuses should end in an Unauthorized toast once the reply arrives;
        // this activity is not kept.
        AppPreferences.setPreference("auth_token", "bad-token");
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitUntil(() -> "Unauthorized".equals(ShadowToast.getTextOfLatestToast()));

        // With no active network, Home should show the connection message in its own views.
        noNetwork();
        HomeActivity home = home();
        waitForText(root(home), "Please check your internet connection");
    }
}
