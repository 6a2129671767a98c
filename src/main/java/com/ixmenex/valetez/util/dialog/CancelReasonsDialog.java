/*
 * Lets the user pick one cancellation reason from a list and reports its id to a listener.
 * showPopUp loads the reasons from the "cancel_reasons" preference as a JSON array and binds them
 * to a ListView. As rows are tapped, the single checked reason is tracked in cancelReasonId.
 * Submit passes that id to the listener given to setCancelReasonListener, which must be set before
 * the user submits.
 */
package com.ixmenex.valetez.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmenex.valetez.R;
import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.adapter.CancelReasonsAdapter;
import com.ixmenex.valetez.bean.CancelReason;
import com.ixmenex.valetez.util.AppPreferences;
import com.ixmenex.valetez.util.widget.CustomButton;

import java.util.ArrayList;
import java.util.List;

public class CancelReasonsDialog {

    private final Context context;

    private ArrayList<CancelReason> cancelReasonArrayList;
    private CancelReasonsAdapter cancelReasonsAdapter;
    private ListView cancelReasonsListView;
    /**
     * Id of the checked reason; 0 means none is checked, and submit does not proceed while it is
     * 0.
     */
    private int cancelReasonId;
    private CancelReasonSelectedListener cancelReasonSelectedListener;

    public CancelReasonsDialog(Context context) {
        this.context = context;
        cancelReasonArrayList = new ArrayList<>();
    }

    public void showPopUp() {
        final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.cancel_reasons_dialog);

        cancelReasonsListView = (ListView) dialog.findViewById(R.id.cancelReasonListView);
        // Gson turns the stored JSON array into CancelReason objects; the TypeToken keeps the List
        // element type available at run time.
        cancelReasonArrayList.addAll(new Gson().fromJson(AppPreferences.getPreference("cancel_reasons"),
                new TypeToken<List<CancelReason>>() {
                }.getType()));

        cancelReasonsAdapter = new CancelReasonsAdapter(context, cancelReasonArrayList);
        cancelReasonsListView.setAdapter(cancelReasonsAdapter);
        cancelReasonsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The tapped row's CheckedTextView is found by position, then toggle updates both
                // that view and the model.
                CheckedTextView ctv = (CheckedTextView) getViewByPosition(position, cancelReasonsListView).findViewById(R.id.tv_cancelReason);
                toggle(ctv, position);
            }
        });

        CustomButton submitButton = (CustomButton) dialog.findViewById(R.id.submitButton);
        CustomButton notNowButton = (CustomButton) dialog.findViewById(R.id.notNowButton);

        notNowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // With nothing chosen, a Snackbar appears on the HomeActivity content view and the
                // dialog stays open.
                if (cancelReasonId == 0) {

                    Snackbar.make(((HomeActivity) context).findViewById(android.R.id.content),
                            "Please select a reason",
                            Snackbar.LENGTH_LONG)
                            .show();
                } else {
                    // Dismisses first, then passes the chosen id to the listener.
                    dialog.dismiss();
                    cancelReasonSelected(cancelReasonId);
                }


            }
        });

        if (!((HomeActivity) context).isFinishing()) {
            dialog.show();
        }
    }

    public void cancelReasonSelected(int cancelReasonId) {

        // Throws if no listener was set through setCancelReasonListener.
        cancelReasonSelectedListener.onCancelReasonSelected(cancelReasonId);

    }

    public void setCancelReasonListener(CancelReasonSelectedListener cancelReasonSelectedListener) {

        this.cancelReasonSelectedListener = cancelReasonSelectedListener;

    }

    // Returns the visible row view, or builds one from the adapter if the row is off screen.
    private View getViewByPosition(int pos, ListView listView) {
        // Example: with rows 5 to 8 on screen (first visible 5, four children), position 7 maps to
        // child index 2, while position 10 is outside and gets a new view from the adapter that is
        // not attached to the list.
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    private void toggle(CheckedTextView checkedView, int position) {
        // Tapping the checked row clears it and resets cancelReasonId to 0.
        if (checkedView.isChecked()) {
            checkedView.setChecked(false);
            cancelReasonId = 0;
            CancelReason cancelReason = cancelReasonArrayList.get(position);
            cancelReason.setChecked(false);

        } else {
            checkedView.setChecked(true);

            // Clearing every reason first keeps at most one checked in the model;
            // notifyDataSetChanged then asks the list to rebind its rows from the adapter.
            for (int i = 0; i < cancelReasonArrayList.size(); i++) {
                CancelReason cancelReason = cancelReasonArrayList.get(i);
                cancelReason.setChecked(false);
            }

            cancelReasonsAdapter.notifyDataSetChanged();
            // Example: with reasons whose ids are 3, 7 and 9, tapping position 1 checks the second
            // and sets cancelReasonId to 7; tapping it again sets it back to 0.
            CancelReason cancelReason = cancelReasonArrayList.get(position);
            cancelReasonId = cancelReason.getId();
            cancelReason.setChecked(true);
        }
    }

    /**
     * Implemented by the caller to receive the id picked on submit.
     */
    public interface CancelReasonSelectedListener {
        void onCancelReasonSelected(int cancelReasonId);
    }
}
