/*
 * Robolectric tests of push handling. push() sets the app's process importance, sends a GCM
 * RECEIVE ordered broadcast carrying key/value extras, runs the main looper, and then calls
 * GcmIntentService.onHandleIntent on the started intent directly on the test thread. In the
 * background the push must post a notification whose content intent opens HomeActivity on the
 * booking's screen. In the foreground no notification is posted; the activity start is handed to
 * an already open HomeActivity through newIntent. Both tests call login() before any push.
 */
package com.ixmenex.valetez.push;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixmenex.valetez.AppTest;
import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.fragment.HomeFragment;
import com.ixmenex.valetez.fragment.OrderDetailsFragment;
import com.ixmenex.valetez.fragment.ReturnRequestFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

    /** Sends a push as the platform does and runs the service the receiver starts. */
    private void push(boolean foreground, String... extras) {
        // A single process entry for this package; its importance is what tells foreground from
        // background.
        RunningAppProcessInfo process = new RunningAppProcessInfo(app().getPackageName(), 1, null);
        process.importance = foreground ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come as alternating key and value, so the count must be even.
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        app().sendOrderedBroadcast(message, null);
        // Running the looper delivers the broadcast to the receiver, which starts the service.
        shadowOf(getMainLooper()).idle();
        Intent work;   // the Facebook SDK may start a service of its own first
        do {
            // Intents without a component are skipped until the first explicit one.
            work = shadowOf((Application) app()).getNextStartedService();
        } while (work.getComponent() == null);
        assertEquals(GcmIntentService.class.getName(), work.getComponent().getClassName());
        // Calling onHandleIntent directly runs the service's work synchronously, so its effects
        // can be checked right after push returns.
        Robolectric.buildIntentService(GcmIntentService.class, work).get().onHandleIntent(work);
    }

    @Test
    public void inTheBackgroundAPushPostsANotificationThatOpensItsBooking() {
        login();
        push(false, "state", "booking_complete", "message", "Your car has been returned",
                "data", "{\"booking_id\":\"106\"}");
        Notification n = shadowOf(nm()).getAllNotifications().get(0);
        assertEquals("Your car has been returned", shadowOf(n).getContentText());
        // The intent saved in the notification's PendingIntent is used to start HomeActivity
        // fresh.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, open).setup().get();
        assertTrue(top(home) instanceof OrderDetailsFragment);
        waitForText(top(home).getView(), "KA01AB1006");
    }

    @Test
    public void inTheForegroundAGenericPushAfterABookingPushShowsOnlyItsMessage() {
        login();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        push(true, "state", "return_pending", "message", "Your valet is on his way",
                "data", "{\"booking_id\":\"105\"}");
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());   // the receiver's wake lock is released
        home.newIntent(shadowOf((Application) app()).getNextStartedActivity());   // Home is singleTop and open
        shadowOf(getMainLooper()).idle();
        // A return_pending push opens ReturnRequestFragment over Home.
        assertTrue(top(home.get()) instanceof ReturnRequestFragment);
        // Popping back to Home lets the later check confirm that a generic push adds no booking
        // screen.
        home.get().getSupportFragmentManager().popBackStack();
        shadowOf(getMainLooper()).idle();

        push(true, "state", "generic_notif", "message", "Weekend offer", "message_body", "Half price on Sunday");
        // In the foreground even a generic push posts no notification.
        assertTrue(shadowOf(nm()).getAllNotifications().isEmpty());
        Intent open = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        home.newIntent(open);
        shadowOf(getMainLooper()).idle();
        assertTrue(top(home.get()) instanceof HomeFragment);   // no booking screen over Home
        Dialog shown = null;
        // Earlier dialogs stay in the shown list, so the last one that holds genericButton and is
        // still showing is the one used.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.genericButton) != null && d.isShowing()) {
                shown = d;
            }
        }
        assertNotNull(findText(shown.getWindow().getDecorView(), "Weekend offer"));
        assertNotNull(findText(shown.getWindow().getDecorView(), "Half price on Sunday"));
        shown.findViewById(R.id.genericButton).performClick();
        assertFalse(shown.isShowing());

        // A notification intent without a state opens no booking screen.
        home.newIntent(new Intent(app(), HomeActivity.class).putExtra("fromNotification", true).putExtra("bookingId", "105"));
        shadowOf(getMainLooper()).idle();
        assertTrue(top(home.get()) instanceof HomeFragment);
    }

    private NotificationManager nm() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
