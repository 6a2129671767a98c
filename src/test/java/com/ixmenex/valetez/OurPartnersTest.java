/*
 * Robolectric tests of the partners list opened from Home and the actions in each partner row's
 * menu. partners() builds a fresh Home and returns the list. openRow() waits for a partner by name
 * and taps its row, which should slide the row's content aside to show a menu whose items sit in
 * the row's second child. valetsMap() opens a partner's valets map from menu item 0 and waits for
 * a given marker count, and marker() tells markers apart by their icon resource.
 */
package com.ixmenex.valetez;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.model.Marker;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.fragment.NearbyValetsOnMapFragment;
import com.ixmenex.valetez.fragment.PartnerDetailsFragment;
import com.ixmenex.valetez.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OurPartnersTest extends AppTest {

    /**
     * Replaced by each partners() call, so it refers to the activity the current list belongs to.
     */
    private HomeActivity home;

    /** Home's partners control; returns the partners list. */
    private ListView partners() {
        home = home();
        home.findViewById(R.id.partnersButton).performClick();
        shadowOf(getMainLooper()).idle();
        // Read from the fragment on top, since the partners screen is pushed over Home.
        return (ListView) top(home).getView().findViewById(R.id.list_view);
    }

    /** Waits for the partner's row, taps it (which opens its menu) and returns it. */
    private ViewGroup openRow(final ListView list, final String partner) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(list, partner) != null;
            }
        });
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), partner) != null) {
                list.performItemClick(list.getChildAt(i), i, i);
                // 500 ms of looper time lets delayed work from the tap, such as the row sliding
                // open, run before the row is returned.
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
                return (ViewGroup) list.getChildAt(i);
            }
        }
        return null;
    }

    private static View menuItem(ViewGroup row, int index) {
        // Child 0 of a row is its sliding content; child 1 holds the menu items, indexed from 0.
        return ((ViewGroup) row.getChildAt(1)).getChildAt(index);
    }

    /** Menu item 0 of the partner's row; waits for the map's markers. */
    private ViewGroup valetsMap(String partner, final int markers) {
        // Menu item 0 should open the map of this partner's valets over the list.
        menuItem(openRow(partners(), partner), 0).performClick();
        shadowOf(getMainLooper()).idle();
        Fragment map = top(home);
        assertTrue(map instanceof NearbyValetsOnMapFragment);
        final ViewGroup view = (ViewGroup) map.getChildFragmentManager()
                .findFragmentById(R.id.partnersValetsMapFragment).getView();
        // Waiting on the child count covers the reply that supplies the locations, one child view
        // per marker.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getChildCount() == markers;
            }
        });
        return view;
    }

    /** The marker drawn with this icon, or null. */
    private static ImageView marker(ViewGroup map, int icon) {
        for (int i = 0; i < map.getChildCount(); i++) {
            ImageView marker = (ImageView) map.getChildAt(i);
            // Matches by the drawable's source resource; when two markers share an icon, the first
            // found is returned.
            if (shadowOf(marker.getDrawable()).getCreatedFromResId() == icon) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void partnersValetOnTheMapOpensItsDetails() {
        ViewGroup map = valetsMap("Spice Garden", 2);
        // The open location's marker should open the details screen with the partner's notes.
        marker(map, R.drawable.ic_partner_page_valet_marker_6).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(top(home) instanceof PartnerDetailsFragment);
        assertNotNull(waitForText(top(home).getView(), "Please book at least 15 minutes in advance"));
        assertNotNull(findText(top(home).getView(), "Free dessert with every valet booking"));
    }

    /** Cubbon Park Gate is open from 09:00 until 02:00, past midnight; Malleshwaram Market is closed. */
    @Test
    public void openAndClosedLocationsGetTheirIconsAndOutcomes() {
        ViewGroup map = valetsMap("Spice Garden", 2);
        ImageView open = marker(map, R.drawable.ic_partner_page_valet_marker_6);
        ImageView closed = marker(map, R.drawable.ic_partner_page_valet_marker_8);
        // The 1e-6 delta absorbs rounding in the stored latitude.
        assertEquals(12.9763, ((Marker) open.getTag()).getPosition().latitude, 1e-6);
        assertEquals(13.0035, ((Marker) closed.getTag()).getPosition().latitude, 1e-6);
        // Tapping the closed location should keep the map on top and show an apology dialog
        // instead of details.
        closed.performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(top(home) instanceof NearbyValetsOnMapFragment);
        Dialog sorry = ShadowDialog.getLatestDialog();
        assertTrue(sorry.isShowing());
        assertNotNull(findText(sorry.getWindow().getDecorView(), "We do not have valets at this location currently"));
    }

    @Test
    public void navigateItemStartsNavigationAndClosesTheMenu() {
        ViewGroup row = openRow(partners(), "Central Mall");
        View content = row.getChildAt(0);
        // After the tap the row's content should sit 160 pixels to the left, within 1, with the
        // menu shown.
        assertEquals(-160, content.getTranslationX(), 1);
        // The navigate item should start an ACTION_VIEW whose data holds a start and a destination
        // coordinate pair.
        menuItem(row, 1).performClick();
        Intent navigation = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        assertEquals("http://maps.google.com/maps?saddr=12.9667,77.5667&daddr=12.974,77.606",
                navigation.getDataString());
        // After 500 ms of looper time the row's content should be back at 0, so the menu has
        // closed.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, content.getTranslationX(), 0);
    }

    @Test
    public void noPartnersNearShowsTheNoPartnersImage() {
        // A position set before Home is built, far from every partner, should leave the list empty
        // and show the no-partners image.
        AppPreferences.setPreference("latForNotif", "28.61");
        AppPreferences.setPreference("longForNotif", "77.21");
        final ImageView error = ((View) partners().getParent()).findViewById(R.id.img_error);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error.isShown() && error.getDrawable() != null;
            }
        });
        assertEquals(R.drawable.ic_no_partners_around, shadowOf(error.getDrawable()).getCreatedFromResId());
    }
}
