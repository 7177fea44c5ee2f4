/*
 * Keeps one shared helper that asks for fine location permission and, once permission is granted,
 * starts LocationService; the coordinates come from LocationService's static values, or 0.0 while
 * permission is missing. getInstance creates and starts the helper only on the first call with a
 * non-null activity, and returns null until then. reset drops the helper only when permission is
 * missing or the service was never started, so the next getInstance tries again.
 */
package com.veltavo.android.location;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class LocationHelper {
	
	private static LocationHelper instance = null;
	
	private boolean serviceStarted = false;
	private Activity activity;
	
	private LocationHelper(Activity activity) {
		this.activity = activity;
	}
	
	public static LocationHelper getInstance(Activity activity) {
		if (instance == null && (activity != null)) {
			instance = new LocationHelper(activity);
			instance.start();
		}
		return instance;
	}

	public static void reset() {
		if (instance != null) {
			if (!instance.hasPermission() || !instance.serviceStarted) {
				instance = null;
			}
		}
	}
	
	/**
	 * The permission request is answered asynchronously, so the returned value is the state at
	 * call time and a fresh grant only takes effect on a later start.
	 */
	public boolean requestPermission() {
		if (!hasPermission()) {
			// Request the permission
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
		}
		return hasPermission();
	}
	
	public double getLatitude() {
		if (hasPermission()) {
			return LocationService.getLatitude();
		}
		return 0.0;
	}
	
	public double getLongitude() {
		if (hasPermission()) {
			return LocationService.getLongitude();
		}
		return 0.0;
	}

	public boolean hasPermission() {
		return ContextCompat.checkSelfPermission(
				activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
	
	public boolean start() {
		if (requestPermission()) {
			serviceStarted = true;
			Intent locationServiceIntent = new Intent(activity, LocationService.class);
			activity.startService(locationServiceIntent);
		}
		return hasPermission();
	}
	
}
