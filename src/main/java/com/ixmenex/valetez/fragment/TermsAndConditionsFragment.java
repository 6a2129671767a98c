/*
 * Shows a fixed terms screen inside the home drawer. onAttach keeps the hosting activity, and
 * onCreateView inflates the layout, sets the header title and side-menu icon, and makes the menu
 * button open the drawer. The drawer is looked up on the activity when the view is built, so the
 * host must contain a DrawerLayout with id drawer_layout.
 */
package com.ixmenex.valetez.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.ixmenex.valetez.R;
import com.ixmenex.valetez.util.widget.CustomTextView;

/**
 * Drawer screen showing the terms and conditions text from a string resource.
 */
public class TermsAndConditionsFragment extends Fragment {

    private Activity context;

    public TermsAndConditionsFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, so the fragment needs no argument bundle.
     */
    public static TermsAndConditionsFragment newInstance() {
        return new TermsAndConditionsFragment();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_terms_and_conditions, container, false);
        CustomTextView header = (CustomTextView) v.findViewById(R.id.headerTextView);
        ImageButton menuButton = (ImageButton) v.findViewById(R.id.menuButton);

        header.setText(R.string.terms_title);
        menuButton.setImageResource(R.drawable.ic_sidemenu_icon);
        // Looked up on the activity rather than in v, because the drawer belongs to the host;
        // onAttach has already set context by the time the view is created.
        final DrawerLayout mDrawerLayout = (DrawerLayout) context.findViewById(R.id.drawer_layout);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });
        return v;
    }
}
