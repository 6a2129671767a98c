/*
 * Shows nearby valet locations, each row giving the name, a distance text and a round image loaded
 * from the entry's URL. Values come from the caller's list by row position, and views are cached
 * on each row through a tag holder. The distance is in kilometres and is shown in metres when
 * under one kilometre.
 */
package com.ixmenex.valetez.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixmenex.valetez.R;
import com.ixmenex.valetez.bean.ValetServiceArea;
import com.ixmenex.valetez.util.widget.CustomTextView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ValetLocationsAdapter extends ArrayAdapter<ValetServiceArea> {

    private final Context context;
    private final ArrayList<ValetServiceArea> serviceAreaArrayList;
    private final LayoutInflater inflater;

    public ValetLocationsAdapter(Context context, ArrayList<ValetServiceArea> serviceAreaArrayList) {
        super(context, R.layout.nearest_branch_list_item);
        this.context = context;
        this.serviceAreaArrayList = serviceAreaArrayList;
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
            convertView = inflater.inflate(R.layout.valet_location_list_item, parent, false);
            viewHolder.areaName = (CustomTextView) convertView.findViewById(R.id.areaName);
            viewHolder.distance = (CustomTextView) convertView.findViewById(R.id.distance);
            viewHolder.valetAreaImage = (CircleImageView) convertView.findViewById(R.id.valetAreaImage);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.areaName.setText(serviceAreaArrayList.get(position).getName());
        // Casting to int drops the fraction, so any distance below one kilometre lands here. For
        // example, 0.5 becomes 0, the first branch runs, and 0.5 * 1000 truncates to 500, giving
        // "500 m away". A distance of 2.5 gives "2.5 km away".
        if((int)serviceAreaArrayList.get(position).getDistance() == 0) {
            viewHolder.distance.setText((int)(serviceAreaArrayList.get(position).getDistance() * 1000) + " m away");
        } else {
            viewHolder.distance.setText(serviceAreaArrayList.get(position).getDistance() + " km away");
        }

        // The placeholder shows while the image loads, and also on a recycled row until the new
        // image arrives, so the old row's picture is not left showing.
        Picasso.with(context).load(serviceAreaArrayList.get(position).getImageUrl())
                .placeholder(R.drawable.valet_location_dummy_image)
                .into(viewHolder.valetAreaImage);

        return convertView;
    }

    private class ViewHolder {
        private CustomTextView areaName, distance;
        private CircleImageView valetAreaImage;
    }
}
