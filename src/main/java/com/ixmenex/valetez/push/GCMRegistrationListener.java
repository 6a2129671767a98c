/*
 * Callback a caller implements to be handed a registration id string.
 */
package com.ixmenex.valetez.push;

public interface GCMRegistrationListener {
    void registrationCallback(String registrationId);
}
