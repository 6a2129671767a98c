/*
 * Static wrapper around one SharedPreferences file named "coachData". initPreferences opens it
 * once, and every getter and setter then shares that instance.
 */
package com.ixmenex.valetez.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    /**
     * Default for missing string keys, so getPreference returns null for a key that was never set.
     */
    private final static String VALUE_NOT_SET = null;
    private static SharedPreferences sharedPreference;

    /**
     * Must be called with the application context, not an activity.
     *
     * @param contextOfApplication
     */
    public static void initPreferences(Context contextOfApplication) {

        // Passing an Activity throws; any other Context is accepted.
        if (contextOfApplication instanceof Activity) {
            throw new IllegalArgumentException(
                    "The argument should be the application context!");
        }

        // Later calls keep the first instance; mode 0 is Context.MODE_PRIVATE.
        if (sharedPreference == null) {
            sharedPreference = contextOfApplication.getSharedPreferences(
                    "coachData", 0);
        }
    }

    /**
     * Returns null before initPreferences has run, as well as for unset keys.
     */
    public static synchronized String getPreference(String propertyKey) {
        return (sharedPreference == null ? null : sharedPreference.getString(
                propertyKey, VALUE_NOT_SET));
    }

    public static synchronized void setPreference(String propertyKey,
                                                  String propertyValue) {
        // The setters need initPreferences to have run first, since they use sharedPreference
        // without a null check; commit() writes synchronously on the calling thread.
        sharedPreference.edit().putString(propertyKey, propertyValue).commit();
    }

    public static synchronized void setBoolPreference(String propertyKey,
                                                      boolean propertyValue) {
        sharedPreference.edit().putBoolean(propertyKey, propertyValue).commit();
    }

    public static boolean getBoolPreference(String propertyKey) {
        // Returns false both before initialization and when the key is absent.
        return (sharedPreference != null ? sharedPreference.getBoolean(propertyKey, false)
                : false);
    }
}
