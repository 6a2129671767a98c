/*
 * Shows a static contact screen with a menu button that opens the host's left drawer and two text
 * views that start the dialer and a mail app. The phone number and address come from string
 * resources. It keeps no state beyond the attached activity, which is used to find the drawer.
 */
package com.ixmenex.valetez.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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
 * Drawer screen with the support phone line (opens the dialer) and e-mail (opens a mail app).
 */
public class ContactUsFragment extends Fragment {

    private Activity context;

    public ContactUsFragment() {
        // Required empty public constructor
    }

    public static ContactUsFragment newInstance() {
        return new ContactUsFragment();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contact_us, container, false);
        CustomTextView header = (CustomTextView) v.findViewById(R.id.headerTextView);
        ImageButton menuButton = (ImageButton) v.findViewById(R.id.menuButton);
        CustomTextView contactPhone = (CustomTextView) v.findViewById(R.id.contactPhone);
        CustomTextView contactEmail = (CustomTextView) v.findViewById(R.id.contactEmail);

        header.setText(R.string.contact_us_title);
        // The icon is set in code, so the image in the layout for this button is replaced.
        menuButton.setImageResource(R.drawable.ic_sidemenu_icon);
        // The drawer is in the host activity's layout, so it is found through the attached
        // activity rather than this fragment's view.
        final DrawerLayout mDrawerLayout = (DrawerLayout) context.findViewById(R.id.drawer_layout);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        contactPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only fills the number into the dialer and the user places the call,
                // so no call permission is involved.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.contact_us_phone))));
            }
        });

        contactEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI limits the choice to e-mail apps and pre-fills
                // the recipient from the string resource.
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.contact_us_email))));
            }
        });
        return v;
    }
}
