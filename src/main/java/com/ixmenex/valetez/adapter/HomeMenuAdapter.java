/*
 * Renders a fixed home-screen menu from three parallel arrays indexed by position: label, normal
 * icon and highlighted icon. One position at a time is highlighted. setSelectedItem records that
 * position and asks the list to redraw, and getView gives it red text with the selected icon while
 * every other position gets grey text with the normal icon.
 */
package com.ixmenex.valetez.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.ixmenex.valetez.R;
import com.ixmenex.valetez.util.widget.CustomTextView;

/**
 * Adapter to display menu items in home screen.
 */
public class HomeMenuAdapter extends ArrayAdapter<String> {

    /**
     * All three arrays must stay the same length and order, since getCount uses this one and
     * getView indexes both icon arrays with the same position.
     */
    private final String[] menuArray = {"Home", "Bookings", "Offline", "Long Term", "Share",
            "Help", "T&C", "Contact us"};

    private final int[] imagesArray = {R.drawable.home, R.drawable.calendar, R.drawable.mobile,
            R.drawable.logo, R.drawable.share, R.drawable.help, R.drawable.tnc, R.drawable.phone_list};

    private final int[] selectedImagesArray = {R.drawable.home_selected, R.drawable.calendar_selected, R.drawable.mobile_selected,
            R.drawable.logo_selected, R.drawable.share_selected, R.drawable.help_selected, R.drawable.tnc_selected, R.drawable.phone_list_selected};

    private final Context context;
    private final int resourceId;
    /**
     * Starts at 0, so the first entry is highlighted until another is selected.
     */
    private int selectedPosition = 0;
    private LayoutInflater inflater;


    /**
     * Constructor for HomeMenuAdapter
     */

    public HomeMenuAdapter(Context context) {
        super(context, R.layout.home_menu_item_layout);
        this.context = context;
        this.resourceId = R.layout.home_menu_item_layout;
        inflater = LayoutInflater.from(context);
    }

    /**
     * User to maintain selected items in home screen menu.
     *
     * @param position Selected item position.
     */
    public void setSelectedItem(int position) {
        selectedPosition = position;
        // Redrawing rebinds every visible row, which highlights the new position and returns the
        // old one to grey.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return menuArray.length;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(resourceId, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.menuItemText = (CustomTextView) convertView.findViewById(R.id.menu_name);
            viewHolder.menuItemIcon = (ImageView) convertView.findViewById(R.id.menu_icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Both branches set colour and icon, so a recycled row never keeps the highlight of the
        // position it showed before.
        if (position == selectedPosition) {
            viewHolder.menuItemText.setTextColor(context.getResources().getColor(R.color.red));
            viewHolder.menuItemIcon.setImageResource(selectedImagesArray[position]);
        } else {
            viewHolder.menuItemText.setTextColor(context.getResources().getColor(R.color.grey_bg));
            viewHolder.menuItemIcon.setImageResource(imagesArray[position]);
        }

        viewHolder.menuItemText.setText(menuArray[position]);
        return convertView;
    }

    private class ViewHolder {
        private CustomTextView menuItemText;
        private ImageView menuItemIcon;
    }
}
