/*
 * Holds the settings of one swipe-menu button, which SwipeMenuListView reads once when it builds a
 * row: a background drawable, a width in pixels, and an icon given as a drawable resource id.
 */
package com.ixmenex.valetez.util.swipeUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a row's swipe menu: its background, width in pixels and icon.
 */
public class SwipeMenuItem {

    private final Context mContext;
    private Drawable background;
    /**
     * In pixels, and added into the row's total menu width; an unset width stays 0.
     */
    private int width;
    private int icon;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public Drawable getBackground() {
        return background;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
