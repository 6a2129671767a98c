/*
 * Checks the launch path of SplashActivity against the inherited server: what login stores, the
 * update prompt driven by the server's app version, the intro pager, and preferences after their
 * store is cleared. Tests build an activity with Robolectric, poll with waitUntil until it
 * finishes or shows a dialog, then read the next started intent from its shadow. Every test that
 * changes the server version resets it to "1.0" in finally.
 */
package com.ixmenex.valetez;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmenex.valetez.activity.DemoActivity;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.activity.SplashActivity;
import com.ixmenex.valetez.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest extends AppTest {

    @Test
    public void firstLaunchLogsInAndOpensTheIntro() {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DemoActivity.class.getName(), next.getComponent().getClassName());
        // A non-null auth token and config id "1" are what a completed login leaves in
        // preferences.
        assertNotNull(AppPreferences.getPreference("auth_token"));
        assertEquals("1", AppPreferences.getPreference("config_id"));
    }

    /** Runs the launcher until it either shows a new dialog (returned) or finishes (null). */
    private static Dialog splashUntilDialog(SplashActivity[] out) {
        // The dialog already showing before this launch is remembered and compared by identity, so
        // a dialog from an earlier call in the same test is not taken as this launch's prompt.
        final Dialog before = ShadowDialog.getLatestDialog();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        out[0] = splash;
        waitUntil(() -> splash.isFinishing() || ShadowDialog.getLatestDialog() != before);
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is still the earlier one, which covers a launch that
        // finished without prompting.
        return d != before && d.isShowing() ? d : null;
    }

    @Test
    public void newerVersionPromptsUpdateOkOpensStoreCancelGoesOn() {
        // With the server at "2.0", above the app's 1.0, the launcher prompts instead of logging
        // in, as the null auth token below confirms.
        server.setAppVersion("2.0");
        try {
            SplashActivity[] splash = new SplashActivity[1];
            Dialog d = splashUntilDialog(splash);
            assertNotNull(findText(d.getWindow().getDecorView(), "Update available"));
            d.findViewById(R.id.okButton).performClick();
            Intent store = shadowOf(splash[0]).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.ixmenex.valetez", store.getDataString());
            assertTrue(splash[0].isFinishing());
            assertNull(AppPreferences.getPreference("auth_token"));

            // On this second launch in the same test, splashUntilDialog compares against the first
            // dialog, so it returns the new prompt. Cancel then lets the launch go on to the
            // intro.
            d = splashUntilDialog(splash);
            d.findViewById(R.id.cancelButton).performClick();
            final Activity next = splash[0];
            waitUntil(next::isFinishing);
            assertEquals(DemoActivity.class.getName(),
                    shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.setAppVersion("1.0");
        }
    }

    /** The app is 1.0: only a server version above it (part by part, missing parts 0) prompts. */
    @Test
    public void versionComparison() {
        // Each pair holds a server version and the expected outcome. For example, "1.0.1" against
        // 1.0 compares 1=1, then 0=0, then 1>0 for the missing part, so it prompts. "1.0.0" ties
        // in every part, and "1" pads to 1.0, so neither prompts.
        String[][] cases = {{"1.0.1", "prompt"}, {"1.1", "prompt"}, {"1", "go"}, {"1.0.0", "go"}, {"0.9.9", "go"}};
        try {
            for (String[] c : cases) {
                server.setAppVersion(c[0]);
                SplashActivity[] splash = new SplashActivity[1];
                Dialog d = splashUntilDialog(splash);
                assertEquals(c[0], c[1].equals("prompt"), d != null);
                if (d != null) {
                    d.dismiss();
                }
            }
        } finally {
            server.setAppVersion("1.0");
        }
    }

    @Test
    public void preferencesReadNullBeforeInitAndTheValueAfter() throws Exception {
        AppPreferences.setPreference("referrer_code", "REF9");
        // Clearing the static field by reflection makes reads give null and false. Re-initialising
        // then returns the value written before, so the value outlived the cleared field.
        java.lang.reflect.Field f = AppPreferences.class.getDeclaredField("sharedPreference");
        f.setAccessible(true);
        f.set(null, null);
        assertNull(AppPreferences.getPreference("referrer_code"));
        assertTrue(!AppPreferences.getBoolPreference("demo_shown"));
        AppPreferences.initPreferences(app());
        assertEquals("REF9", AppPreferences.getPreference("referrer_code"));
    }

    @Test
    public void introPagerFromHelpReturnsToHome() {
        HomeActivity home = home();
        ListView menu = home.findViewById(R.id.menu_list);
        menu.performItemClick(menu.getChildAt(5), 5, 5);
        Intent help = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(DemoActivity.class.getName(), help.getComponent().getClassName());

        DemoActivity demo = Robolectric.buildActivity(DemoActivity.class, help).setup().get();
        ViewPager pager = demo.findViewById(R.id.demoPager);
        TextView finish = demo.findViewById(R.id.finishButton);
        assertEquals(4, pager.getAdapter().getCount());
        assertNotNull(findText(pager, "Find a valet near you"));
        assertEquals("Skip", finish.getText().toString());
        // Jumping to the last of four pages (index 3) without smooth scrolling changes the finish
        // label from Skip to Get Started and moves the blue dot to the fourth indicator.
        pager.setCurrentItem(3, false);
        waitForText(pager, "Request your car back");
        assertEquals("Get Started", finish.getText().toString());
        assertEquals(R.drawable.blue_dot, shadowOf(((ImageView) demo.findViewById(R.id.dot4)).getDrawable()).getCreatedFromResId());

        // The help row is red while the intro is open. Once Home receives RESULT_OK and the looper
        // idles, the highlight moves back to row 0.
        assertEquals(red(home), rowColor(menu, 5));
        finish.performClick();
        assertTrue(demo.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(demo).getResultCode());
        shadowOf(home).receiveResult(help, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();
        assertEquals(red(home), rowColor(menu, 0));
        assertTrue(red(home) != rowColor(menu, 5));

        // On the first launch Skip leads into Home.
        DemoActivity intro = Robolectric.buildActivity(DemoActivity.class).setup().get();
        // Built without the help intent, the intro acts as on a first launch, where the finish
        // button starts HomeActivity instead of returning a result.
        intro.findViewById(R.id.finishButton).performClick();
        assertTrue(intro.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    static int red(Activity a) {
        return a.getResources().getColor(R.color.red);
    }

    /**
     * getChildAt only reaches rows the list has laid out as children.
     */
    static int rowColor(ListView menu, int row) {
        return ((TextView) menu.getChildAt(row).findViewById(R.id.menu_name)).getCurrentTextColor();
    }
}
