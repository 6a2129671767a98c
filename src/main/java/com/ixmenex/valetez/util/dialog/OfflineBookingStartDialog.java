/*
 * Asks the user to confirm starting an offline booking. Yes closes the dialog and adds
 * OfflineBookingFragment over the HomeActivity content; no only closes it.
 */
package com.ixmenex.valetez.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.fragment.OfflineBookingFragment;
import com.ixmenex.valetez.util.widget.CustomButton;

public class OfflineBookingStartDialog {


    private final Context context;

    private Dialog dialog;

    public OfflineBookingStartDialog(Context context) {
        this.context = context;
    }

    public void showPopUp() {
        dialog = new Dialog(context, R.style.CustomDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.offile_booking_confirmation);

        CustomButton yes = (CustomButton) dialog.findViewById(R.id.yes);
        CustomButton no = (CustomButton) dialog.findViewById(R.id.no);

        yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The dialog is dismissed before the transaction; the four animations are enter
                // and exit, then the pop enter and pop exit used when Back pops the entry.
                dialog.dismiss();
                ((HomeActivity) context).getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up, R.anim.slide_out_up, R.anim.slide_out_down)
                        .add(android.R.id.content, OfflineBookingFragment.newInstance(true))
                        .addToBackStack(null)
                        .commit();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        // The context must be a HomeActivity, both for this check and for the fragment manager in
        // the yes handler.
        if (!((HomeActivity) context).isFinishing()) {
            dialog.show();
        }
    }

}
