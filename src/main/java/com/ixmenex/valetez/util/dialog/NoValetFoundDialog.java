/*
 * Shows a dialog that lists the given ServiceArea beans through ServiceAreasAdapter. It has no
 * buttons of its own, and touching outside closes it.
 */
package com.ixmenex.valetez.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ListView;

import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.adapter.ServiceAreasAdapter;
import com.ixmenex.valetez.bean.ServiceArea;

import java.util.ArrayList;

public class NoValetFoundDialog {


    private final Context context;
    private final ArrayList<ServiceArea> serviceAreaArrayList;

    public NoValetFoundDialog(Context context, ArrayList<ServiceArea> serviceAreaArrayList) {
        this.context = context;
        this.serviceAreaArrayList = serviceAreaArrayList;
    }

    public void showPopUp() {
        Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.no_valet_found_dialog_fragment);

        ListView serviceAreaListView = (ListView) dialog.findViewById(R.id.serviceAreaListView);
        // The adapter receives the dialog together with the context and the list.
        ServiceAreasAdapter serviceAreasAdapter = new ServiceAreasAdapter(context, serviceAreaArrayList, dialog);
        serviceAreaListView.setAdapter(serviceAreasAdapter);
        dialog.setCanceledOnTouchOutside(true);
        // Shown only while the HomeActivity context is not finishing; any other context type makes
        // the cast throw.
        if (!((HomeActivity) context).isFinishing()) {
            dialog.show();
        }
    }

}
