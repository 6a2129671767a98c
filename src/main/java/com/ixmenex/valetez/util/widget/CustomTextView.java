/*
 * TextView subclass whose constructors only forward to TextView; setFont is its one addition,
 * loading a font from the app's assets and applying it.
 */
package com.ixmenex.valetez.util.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's TextView; setFont switches to a font file from assets.
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Builds a new Typeface from the asset path on every call, with the path relative to the
     * assets folder, and replaces whatever typeface the view had.
     */
    public void setFont(String fontFile) {
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontFile));
    }
}
