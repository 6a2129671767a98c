/*
 * Base list adapter that reports every position as swipe-enabled unless a subclass overrides
 * getSwipEnableByPosition.
 */
package com.ixmenex.valetez.util.swipeUtils;

import android.widget.BaseAdapter;

public abstract class BaseSwipListAdapter extends BaseAdapter {

    public boolean getSwipEnableByPosition(int position) {
        return true;
    }

}
