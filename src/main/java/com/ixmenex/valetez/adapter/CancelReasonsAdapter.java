/*
 * Shows cancel reasons as checkable text rows, taking each row's text and checked state from the
 * CancelReason at that position.
 */
package com.ixmenex.valetez.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.ixmenex.valetez.R;
import com.ixmenex.valetez.bean.CancelReason;

import java.util.ArrayList;

public class CancelReasonsAdapter extends ArrayAdapter<CancelReason> {


    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<CancelReason> cancelReasonArrayList;


    public CancelReasonsAdapter(Context context, ArrayList<CancelReason> cancelReasonArrayList) {
        super(context, R.layout.cancel_reason_item_view);
        this.context = context;
        this.cancelReasonArrayList = cancelReasonArrayList;
        this.inflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        // Counts the list given to the constructor, not the ArrayAdapter's own storage.
        return cancelReasonArrayList.size();
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        CancelReason cancelReason = cancelReasonArrayList.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cancel_reason_item_view, parent, false);

            holder.reasonName = (CheckedTextView) convertView
                    .findViewById(R.id.tv_cancelReason);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        holder.reasonName.setText(cancelReason.getDescription());
        // Stores the row position on the text view as its tag, so the index can be read back from
        // the view alone.
        holder.reasonName.setTag(position);

        // The checked state is reapplied from the model on every bind, because a recycled row
        // would otherwise keep the check mark of the reason it showed before.
        holder.reasonName.setChecked(cancelReasonArrayList.get(position).isChecked());

        return convertView;
    }

    private class ViewHolder {
        private CheckedTextView reasonName;

    }

}
