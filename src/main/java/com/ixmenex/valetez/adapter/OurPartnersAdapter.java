/*
 * Displays partners in a list, each row showing name, address, category and a round photo from the
 * Partner at that position. The layout id comes from the caller and must contain the four view ids
 * looked up in getView. getItem and getItemId map positions straight to the list and its index. A
 * single view type means any recycled row can be reused for any position.
 */
package com.ixmenex.valetez.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixmenex.valetez.R;
import com.ixmenex.valetez.bean.Partner;
import com.ixmenex.valetez.util.swipeUtils.BaseSwipListAdapter;
import com.ixmenex.valetez.util.widget.CustomTextView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Adapter which displays partners details in List View
 */
public class OurPartnersAdapter extends BaseSwipListAdapter {

    private final Context context;
    private final int resourceId;
    private final ArrayList<Partner> partnerArrayList;
    private LayoutInflater inflater;

    /**
     * The adapter reads the caller's list directly rather than a copy, so changes to it appear
     * when rows are next bound.
     */
    public OurPartnersAdapter(Context context, int resource, ArrayList<Partner> partnerArrayList) {
        this.context = context;
        this.partnerArrayList = partnerArrayList;
        this.resourceId = resource;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return partnerArrayList.size();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(resourceId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.partnerImage = (CircleImageView) convertView.findViewById(R.id.iv_photo);
            viewHolder.partnerName = (CustomTextView) convertView.findViewById(R.id.partner_name);
            viewHolder.partnerAddress = (CustomTextView) convertView.findViewById(R.id.partner_address);
            viewHolder.partnerCategory = (CustomTextView) convertView.findViewById(R.id.partner_category);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.partnerName.setText(partnerArrayList.get(position).getPartnerName());
        viewHolder.partnerAddress.setText(partnerArrayList.get(position).getAddress());
        viewHolder.partnerCategory.setText(partnerArrayList.get(position).getCategoryName());
        // Picasso fetches the image asynchronously and sets it when ready. For a recycled
        // ImageView it replaces the earlier request for that view, so an old partner's photo does
        // not land in the reused row.
        Picasso.with(context).load(partnerArrayList.get(position).getPartnerImageUrl()).into(viewHolder.partnerImage);
        return convertView;
    }

    @Override
    public Partner getItem(int position) {
        return partnerArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow a partner if the list changes
        // order.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }


    static class ViewHolder {
        private CircleImageView partnerImage;
        private CustomTextView partnerName;
        private CustomTextView partnerAddress;
        private CustomTextView partnerCategory;
    }
}
