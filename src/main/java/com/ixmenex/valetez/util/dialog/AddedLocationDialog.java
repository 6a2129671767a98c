/*
 * Shows a titleless confirmation dialog whose single done button closes it. showPopUp builds a
 * fresh Dialog on each call and keeps it in the field so the click listener can dismiss it.
 */
package com.ixmenex.valetez.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.HomeActivity;

public class AddedLocationDialog {


    private final Context context;

    private Dialog dialog;

    public AddedLocationDialog(Context context) {
        this.context = context;
    }

    public void showPopUp() {
        dialog = new Dialog(context, R.style.CustomDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.new_location_dialog);

        Button okButton = (Button) dialog.findViewById(R.id.doneButton);

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        // The context must be a HomeActivity or this cast throws; nothing is shown once that
        // activity is finishing.
        if (!((HomeActivity) context).isFinishing()) {
            dialog.show();
        }
    }

}
