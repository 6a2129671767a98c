/*
 * Builds one page of the long term parking demo by looking up an image and a line of text in two
 * parallel arrays by page index. newInstance puts the index into the arguments, onCreate reads it
 * back and onCreateView uses it, so a recreated fragment shows the same page.
 */
package com.ixmenex.valetez.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixmenex.valetez.R;
import com.ixmenex.valetez.util.widget.CustomTextView;

/**
 * One page of the long term parking demo pager in LongTermParkingFragment: an image and a line
 * of text for the given position (0 to 2).
 */
public class ParkingDemoPagerFragment extends Fragment {

    private static final String ARG_POSITION = "position";

    /**
     * Index i here and in PAGE_TEXTS belong to the same page, so both arrays must keep three
     * entries in the same order.
     */
    private static final int[] PAGE_IMAGES = {R.drawable.ltp_demo_1, R.drawable.ltp_demo_2,
            R.drawable.ltp_demo_3};

    private static final int[] PAGE_TEXTS = {R.string.ltp_demo_text_1, R.string.ltp_demo_text_2,
            R.string.ltp_demo_text_3};

    private int position;

    public ParkingDemoPagerFragment() {
        // Required empty public constructor
    }

    public static ParkingDemoPagerFragment newInstance(int position) {
        ParkingDemoPagerFragment fragment = new ParkingDemoPagerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments position stays 0 and the first page is shown.
            position = getArguments().getInt(ARG_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_parking_demo_pager, container, false);
        ImageView demoImage = (ImageView) v.findViewById(R.id.image_view_ltp_demo);
        CustomTextView demoText = (CustomTextView) v.findViewById(R.id.text_view_ltp_demo);

        // position indexes both arrays directly, so a value outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        demoImage.setImageResource(PAGE_IMAGES[position]);
        demoText.setText(PAGE_TEXTS[position]);
        return v;
    }
}
