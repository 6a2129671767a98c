/*
 * Handles incoming push intents one at a time on the IntentService worker thread. When Utils
 * reports the app in the background it posts a system notification; otherwise it sends the same
 * home-screen PendingIntent straight away. Both paths build that intent through generateIntent,
 * which maps the push extras onto HomeActivity extras according to the payload's state. Both paths
 * end by completing the wakeful intent.
 */
package com.ixmenex.valetez.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {

    /**
     * Notification id, reassigned before each background notification and read by sendNotification
     * rather than passed to it.
     */
    private int NOTIFICATION_ID;

    /**
     * Class constructor
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();

        // Background: post a notification the user can tap. Foreground: open HomeActivity right
        // away with the push data.
        if (Utils.isAppIsInBackground(getApplicationContext())) {
            // The cast keeps only the low 32 bits of the millisecond clock, so the id may be
            // negative.
            NOTIFICATION_ID = (int) System.currentTimeMillis();

            // A background push without extras posts nothing.
            if (extras != null && !extras.isEmpty()) {
                sendNotification(extras);
            }
        } else {
            updateUI(extras);
        }
        // Runs after both branches, so GcmBroadcastReceiver is told that handling of this intent
        // has ended.
        GcmBroadcastReceiver.completeWakefulIntent(intent);

    }

    /**
     * Opens the home screen directly when the app is in the foreground.
     *
     * @param msg Intent Object
     */
    private void updateUI(Bundle msg) {
        // If generateIntent throws, contentIntent stays null and the method returns without
        // opening anything.
        PendingIntent contentIntent = null;
        try {
            contentIntent = generateIntent(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (contentIntent == null) {
            return;
        }
        try {
            // send() starts HomeActivity with the extras from generateIntent; a CanceledException
            // is only logged.
            contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Display notification when state changes.
     *
     * @param msg Intent Object
     */
    private void sendNotification(Bundle msg) {
        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = null;

        // The "message" extra is both the collapsed text and the expanded big-text body; a parse
        // failure below still posts the notification, only with a null content intent.
        String msgBody = msg.getString("message");
        try {
            contentIntent = generateIntent(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Clears every notification this app is showing, so the new one replaces any earlier push
        // notification.
        mNotificationManager.cancelAll();

        // setAutoCancel removes the notification when tapped; the sound is the device's default
        // notification sound.
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_action_icon_white)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msgBody))
                .setContentText(msgBody).setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        mBuilder.setContentIntent(contentIntent);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }

    /**
     * Builds the intent that opens the home screen with the push payload.
     *
     * @param msg push payload
     * @return pending intent for the home screen
     * @throws JSONException if the booking data cannot be parsed
     */
    private PendingIntent generateIntent(Bundle msg) throws JSONException {
        // fromNotification is set on every intent, even when the payload has no state.
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("fromNotification", true);

        // Without a state extra, fromNotification is the only extra sent.
        if (msg.getString("state") != null) {
            // These two states carry a heading (message), a body (message_body) and an optional
            // img_url and disclaimer; a missing or empty image or disclaimer is sent as "", so
            // those two extras are never null here.
            if (msg.getString("state").equals("generic_notif") || msg.get("state").equals("cancel_verification_request")) {
                intent.putExtra("genericMessageBody", msg.getString("message_body"));
                intent.putExtra("genericMessageHeading", msg.getString("message"));

                if (msg.getString("img_url") != null && !msg.getString("img_url").isEmpty()) {
                    intent.putExtra("imageURl", msg.getString("img_url"));
                } else {
                    intent.putExtra("imageURl", "");
                }

                if (msg.getString("disclaimer") != null && !msg.getString("disclaimer").isEmpty()) {
                    intent.putExtra("disclaimer", msg.getString("disclaimer"));
                } else {
                    intent.putExtra("disclaimer", "");
                }
            } else {
                // Every other state expects data to be a JSON string with a booking_id field, e.g.
                // {"booking_id":"42"} gives bookingId "42"; bad JSON or a missing field throws
                // JSONException to the caller.
                JSONObject obj = new JSONObject(msg.getString("data"));
                String bookingId = obj.getString("booking_id");
                intent.putExtra("bookingId", bookingId);
            }
            // bookingStatus carries the raw state in both branches.
            intent.putExtra("bookingStatus", msg.getString("state"));
        }

        // PendingIntents are matched without regard to extras, so a time-based request code gives
        // each push its own intent instead of reusing an earlier one with stale extras;
        // FLAG_ONE_SHOT lets it be sent only once.
        return PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
                intent, PendingIntent.FLAG_ONE_SHOT);
    }
}
