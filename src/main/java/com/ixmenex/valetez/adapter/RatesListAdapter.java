/*
 * Fills a list with one row per rate entry, showing the entry's label beside its value, which gets
 * a fixed currency sign and a space in front. The caller's list is the only data source: getCount
 * reads its size and getView reads the entry at the row position. getView reuses the text views
 * cached on a recycled row.
 */
package com.ixmenex.valetez.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixmenex.valetez.R;
import com.ixmenex.valetez.bean.RateList;
import com.ixmenex.valetez.util.widget.CustomTextView;

import java.util.ArrayList;

public class RatesListAdapter extends ArrayAdapter<RateList> {

    private final Context context;
    private final ArrayList<RateList> rateArrayList;
    private final LayoutInflater inflater;

    public RatesListAdapter(Context context, ArrayList<RateList> rateArrayList) {
        super(context, R.layout.rates_list_item);
        this.context = context;
        this.rateArrayList = rateArrayList;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        // Sizes the list from the caller's list, not from the superclass's own storage, which the
        // constructor leaves empty, so entries added to that list appear once the adapter is told
        // the data changed.
        return rateArrayList.size();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        ViewHolder viewHolder = new ViewHolder();

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.rates_list_item, parent, false);
            viewHolder.textHolder = (CustomTextView) convertView.findViewById(R.id.textHolder);
            viewHolder.valueHolder = (CustomTextView) convertView.findViewById(R.id.valueHolder);
            // Storing the holder in the row's tag lets a recycled row skip the findViewById
            // lookups on later calls.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.textHolder.setText(rateArrayList.get(position).getLabel());
        viewHolder.valueHolder.setText("\u20b9 " + rateArrayList.get(position).getValue());

        return convertView;
    }

    private class ViewHolder {
        private CustomTextView textHolder;
        private CustomTextView valueHolder;
    }
}
