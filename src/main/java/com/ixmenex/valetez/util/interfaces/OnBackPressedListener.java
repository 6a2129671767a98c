package com.ixmenex.valetez.util.interfaces;

/**
 * Told by HomeActivity when Back is pressed.
 */
public interface OnBackPressedListener {
    void doBack();
}
