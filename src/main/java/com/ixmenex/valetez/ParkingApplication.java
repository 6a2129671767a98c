/*
 * Turns on Crashlytics through Fabric when the process starts, then initializes the Facebook SDK
 * and AppPreferences with the application context so later code can use them.
 */
package com.ixmenex.valetez;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.ixmenex.valetez.util.AppPreferences;

import io.fabric.sdk.android.Fabric;

public class ParkingApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Crashlytics crashlytics = new Crashlytics.Builder().disabled(false).build();

		Fabric.with(this, crashlytics);
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppPreferences.initPreferences(getApplicationContext());
	}
}
