/*
 * Single-method callback contract that is handed a SwipeMenu to set up.
 */
package com.ixmenex.valetez.util.swipeUtils;

public interface SwipeMenuCreator {

    public void create(SwipeMenu menu);
}
