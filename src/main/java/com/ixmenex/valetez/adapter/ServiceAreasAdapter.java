/*
 * Lists service areas by name inside a dialog, one row per entry of the caller's list. Tapping a
 * row closes that dialog and sends an in-process broadcast carrying the chosen area's coordinates.
 * Any receiver registered for the same action name in the same process then gets them. Rows are
 * reused through a tag holder, as in the other list adapters.
 */
package com.ixmenex.valetez.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixmenex.valetez.R;
import com.ixmenex.valetez.bean.ServiceArea;
import com.ixmenex.valetez.util.widget.CustomTextView;

import java.util.ArrayList;

public class ServiceAreasAdapter extends ArrayAdapter<ServiceArea> {

    private final Context context;
    private final ArrayList<ServiceArea> serviceAreaArrayList;
    private final LayoutInflater inflater;
    private final Dialog dialog;

    /**
     * The dialog is the one that hosts this list, and row taps dismiss it; the adapter keeps no
     * other link to the screen that opened it.
     */
    public ServiceAreasAdapter(Context context, ArrayList<ServiceArea> serviceAreaArrayList, Dialog dialog) {
        super(context, R.layout.nearest_branch_list_item);
        this.context = context;
        this.serviceAreaArrayList = serviceAreaArrayList;
        this.dialog = dialog;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return serviceAreaArrayList.size();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        ViewHolder viewHolder = new ViewHolder();

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.service_area_list_item, parent, false);
            viewHolder.areaName = (CustomTextView) convertView.findViewById(R.id.areaName);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.areaName.setText(serviceAreaArrayList.get(position).getName());

        // A new listener is attached on every call, including for recycled rows, so a reused row
        // always reports its current position rather than the one it was first built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The receiver tells this message apart by the action name together with the
                // serviceAreaDialog flag, and reads the location from the "lat" and "long" extras,
                // so these keys must match on both sides.
                Intent intent = new Intent("bookingStatusChange");
                intent.putExtra("serviceAreaDialog", true);
                intent.putExtra("lat", serviceAreaArrayList.get(position).getLatitude());
                intent.putExtra("long", serviceAreaArrayList.get(position).getLongitude());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

        return convertView;
    }

    private class ViewHolder {
        private CustomTextView areaName;
    }
}
