/*
 * Shows a push message as a dialog with a heading, a body and, when present, an image and a
 * disclaimer. The constructor only stores the strings. showPopUp builds the view, hides the image
 * and disclaimer sections when their values are null or empty, and wires the button. For the
 * "cancel_verification_request" state, the button also opens OfflineBookingFragment.
 */
package com.ixmenex.valetez.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.fragment.OfflineBookingFragment;
import com.ixmenex.valetez.util.widget.CustomButton;
import com.ixmenex.valetez.util.widget.CustomTextView;
import com.squareup.picasso.Picasso;

public class GenericNotificationDialog {


    private final Context context;
    private final String messageHeader;
    private final String messageBody;
    private final String imageURl;
    private final String disclaimer;
    private Dialog dialog;
    private String bookingState;


    /**
     * The parameters line up with the extras GcmIntentService.generateIntent writes:
     * genericMessageHeading, genericMessageBody, imageURl, disclaimer and bookingStatus.
     */
    public GenericNotificationDialog(Context context, String messageHeader, String messageBody,
                                     String imageURl, String disclaimer, String bookingState) {
        this.context = context;
        this.messageHeader = messageHeader;
        this.messageBody = messageBody;
        this.imageURl = imageURl;
        this.disclaimer = disclaimer;
        this.bookingState = bookingState;
    }

    public void showPopUp() {


        // Kept in a field so the button's listener can dismiss it; each call builds a new dialog.
        dialog = new Dialog(context, R.style.CustomDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.generic_notification_dialog);

        CustomButton okButton = (CustomButton) dialog.findViewById(R.id.genericButton);
        CustomTextView header = (CustomTextView) dialog.findViewById(R.id.messageHeader);
        CustomTextView body = (CustomTextView) dialog.findViewById(R.id.messageBody);
        CustomTextView disclaimerText = (CustomTextView) dialog.findViewById(R.id.disclaimerText);
        ImageView genericImage = (ImageView) dialog.findViewById(R.id.genericImage);
        RelativeLayout disclaimerLayout = (RelativeLayout) dialog.findViewById(R.id.disclaimerLayout);

        header.setText(messageHeader);
        body.setText(messageBody);

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The button always dismisses. bookingState must be non-null, and case is
                // ignored.
                dialog.dismiss();
                if (bookingState.equalsIgnoreCase("cancel_verification_request")) {
                    // Then adds OfflineBookingFragment over the activity content.
                    // It goes on the back stack, so Back removes it.
                    ((HomeActivity) context).getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up, R.anim.slide_out_up, R.anim.slide_out_down)
                            .add(android.R.id.content, OfflineBookingFragment.newInstance(true))
                            .addToBackStack(null)
                            .commit();

                }
            }
        });

        // Null and empty URLs are treated alike and hide the image view; otherwise Picasso loads
        // the image into it asynchronously.
        if (imageURl == null) {
            genericImage.setVisibility(View.GONE);
        } else {
            if (imageURl.isEmpty()) {
                genericImage.setVisibility(View.GONE);
            } else {
                genericImage.setVisibility(View.VISIBLE);
                Picasso.with(context).load(imageURl).into(genericImage);
            }
        }

        // The same rule holds for the disclaimer: its whole layout is hidden unless there is
        // non-empty text.
        if (disclaimer == null) {
            disclaimerLayout.setVisibility(View.GONE);
        } else {
            if (disclaimer.isEmpty()) {
                disclaimerLayout.setVisibility(View.GONE);
            } else {
                disclaimerLayout.setVisibility(View.VISIBLE);
                disclaimerText.setText(disclaimer);
            }
        }

        // A HomeActivity context is required, both for this check and for the fragment transaction
        // in the button handler.
        if (!((HomeActivity) context).isFinishing()) {
            dialog.show();
        }
    }
}
