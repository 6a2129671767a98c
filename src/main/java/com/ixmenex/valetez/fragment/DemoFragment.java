/*
 * Builds one intro page by looking up an image and a line of text in two parallel arrays by page
 * index. newInstance stores the index in the arguments, onCreate reads it back, and onCreateView
 * uses it. The arguments survive the fragment being recreated, so the page stays the same.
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
 * One page of the intro pager in DemoActivity: an image and a line of text for the given
 * position (0 to 3).
 */
public class DemoFragment extends Fragment {

    private static final String ARG_POSITION = "position";

    /**
     * Index i of this array and of PAGE_TEXTS belong to the same page, so both must keep four
     * entries in the same order.
     */
    private static final int[] PAGE_IMAGES = {R.drawable.demo_page_1, R.drawable.demo_page_2,
            R.drawable.demo_page_3, R.drawable.demo_page_4};

    private static final int[] PAGE_TEXTS = {R.string.demo_text_1, R.string.demo_text_2,
            R.string.demo_text_3, R.string.demo_text_4};

    private int position;

    public DemoFragment() {
        // Required empty public constructor
    }

    public static DemoFragment newInstance(int position) {
        DemoFragment fragment = new DemoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, position keeps its default 0 and the first page is shown.
            position = getArguments().getInt(ARG_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_demo, container, false);
        ImageView demoImage = (ImageView) v.findViewById(R.id.demoImage);
        CustomTextView demoText = (CustomTextView) v.findViewById(R.id.demoText);

        // position indexes both arrays directly, so a value outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException here.
        demoImage.setImageResource(PAGE_IMAGES[position]);
        demoText.setText(PAGE_TEXTS[position]);
        return v;
    }
}
