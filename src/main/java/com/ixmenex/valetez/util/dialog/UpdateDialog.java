/*
 * Offers an app update from SplashActivity. OK opens the store listing and finishes the activity.
 * Cancel notifies the listener registered through setDialogCancelClickListener and then dismisses.
 * That listener must be set before cancel is pressed, since cancelClicked calls it without a null
 * check.
 */
package com.ixmenex.valetez.util.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.SplashActivity;
import com.ixmenex.valetez.util.widget.CustomButton;

public class UpdateDialog {


    private final Context context;

    private Dialog dialog;
    /**
     * Set through setDialogCancelClickListener; null until then.
     */
    private DialogCancelClickListener mDialogCancelClickListener;

    public UpdateDialog(Context context) {
        this.context = context;
    }

    public void showPopUp() {
        dialog = new Dialog(context, R.style.CustomDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.update_dialog);

        CustomButton okButton = (CustomButton) dialog.findViewById(R.id.okButton);
        CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.cancelButton);

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tries the store app first and falls back to the web store page when no activity
                // handles the market URI.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.ixmenex.valetez")));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.ixmenex.valetez")));
                }
                ((Activity) context).finish();
                // The activity has already been told to finish when the dialog is dismissed.
                dialog.dismiss();

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listener runs before the dialog is dismissed.
                cancelClicked();
                dialog.dismiss();

            }
        });

        // Here the context must be a SplashActivity, while OK's handler only needs an Activity.
        if (!((SplashActivity) context).isFinishing()) {
            dialog.show();
        }
    }

    public void setDialogCancelClickListener(DialogCancelClickListener dialogCancelClickListener) {
        mDialogCancelClickListener = dialogCancelClickListener;
    }

    private void cancelClicked() {
        mDialogCancelClickListener.onCancelClicked();
    }

    /**
     * Implemented by the caller to react when the user presses cancel.
     */
    public interface DialogCancelClickListener {
        void onCancelClicked();
    }
}
