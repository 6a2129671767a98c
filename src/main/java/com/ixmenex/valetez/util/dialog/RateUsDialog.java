/*
 * Asks the user to rate the app and records the answer under the "rating_preference" key as
 * "rated", "later" or "never". The "later" choice also stores the current time under "timestamp".
 * Each button writes its value and then dismisses the dialog.
 */
package com.ixmenex.valetez.util.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.util.AppPreferences;
import com.ixmenex.valetez.util.widget.CustomButton;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RateUsDialog {


    private final Context context;

    private Dialog dialog;

    public RateUsDialog(Context context) {
        this.context = context;
    }

    public void showPopUp() {

        dialog = new Dialog(context, R.style.CustomDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate_us_dialog_fragment);

        CustomButton remindMeLater = (CustomButton) dialog.findViewById(R.id.remindMe);
        CustomButton okButton = (CustomButton) dialog.findViewById(R.id.ok);
        CustomButton neverButton = (CustomButton) dialog.findViewById(R.id.never);

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The market URI opens the store app; if no activity can handle it, the web
                    // store page opens instead.
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.ixmenex.valetez")));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.ixmenex.valetez")));
                }

                // Written after the store launch, so "rated" is stored whichever URI opened.
                AppPreferences.setPreference("rating_preference", "rated");
                dialog.dismiss();
            }
        });

        remindMeLater.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AppPreferences.setPreference("rating_preference", "later");
                // Stores local time in the pattern yyyy-MM-dd HH:mm:ss, using a new formatter on
                // each click.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                AppPreferences.setPreference("timestamp", format.format(new Date()));

                dialog.dismiss();
            }
        });

        neverButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AppPreferences.setPreference("rating_preference", "never");
                dialog.dismiss();

            }
        });


        // Outside touches do not dismiss it, so the dialog closes through a button; Back can still
        // cancel it, and then no preference is written.
        dialog.setCanceledOnTouchOutside(false);

        // The context must be a HomeActivity; nothing is shown once it is finishing.
        if (!((HomeActivity) context).isFinishing()) {
            dialog.show();
        }
    }
}
