/*
 * Shows the referral code stored in preferences and, when share is pressed, sends a plain-text
 * message built from that code and the store link through the system chooser. The menu button
 * opens the activity's drawer, which is looked up from the host activity.
 */
package com.ixmenex.valetez.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.ixmenex.valetez.R;
import com.ixmenex.valetez.util.AppPreferences;
import com.ixmenex.valetez.util.widget.CustomButton;
import com.ixmenex.valetez.util.widget.CustomTextView;

/**
 * Drawer screen that shares the app's store link with the user's referral code.
 */
public class ShareFragment extends Fragment {

    /**
     * Passed as the second format argument of share_message.
     */
    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=com.ixmenex.valetez";

    private Activity context;

    public ShareFragment() {
        // Required empty public constructor
    }

    public static ShareFragment newInstance() {
        return new ShareFragment();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The activity is kept because the drawer lookup needs it.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_share, container, false);
        CustomTextView header = (CustomTextView) v.findViewById(R.id.headerTextView);
        ImageButton menuButton = (ImageButton) v.findViewById(R.id.menuButton);
        CustomTextView referralCode = (CustomTextView) v.findViewById(R.id.referralCode);
        CustomButton shareButton = (CustomButton) v.findViewById(R.id.shareButton);

        header.setText(R.string.share_title);
        menuButton.setImageResource(R.drawable.ic_sidemenu_icon);
        final DrawerLayout mDrawerLayout = (DrawerLayout) context.findViewById(R.id.drawer_layout);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        // Stored by the login.
        final String code = AppPreferences.getPreference("referrer_code");
        // A missing preference leaves the code empty on screen and in the message.
        referralCode.setText(code);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The format arguments go in this order: first the referral code, then the store
                // link.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message, code, STORE_LINK));
                // The chooser lets the user pick any app that accepts plain-text ACTION_SEND.
                startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)));
            }
        });
        return v;
    }
}
