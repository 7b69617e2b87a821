/*
 * A single shared instance holds one listener and the location manager. addLocationListener has to
 * come before getLocationProvider, which registers that listener, and removeLocation unregisters
 * it.
 */
package com.evrerio.adon.android.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Asks the device for location updates for one listener.
 */
public class LocationUtil {
	private static LocationUtil instance;

	private LocationManager locationManager;
	private LocationListener locationListener;

	/** The location manager is taken from the latest context given. */
	public static synchronized LocationUtil instance(Context context) {
		if (instance == null) {
			instance = new LocationUtil();
		}
		// Replaced on every call, even when the instance already exists.
		instance.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return instance;
	}

	public void addLocationListener(LocationListener locationListener) {
		// Only one listener is kept. A second call replaces the field but leaves updates already
		// requested for the first listener in place.
		this.locationListener = locationListener;
	}

	/**
	 * Starts updates from the best enabled provider. Throws SecurityException without the
	 * location permission and IllegalArgumentException when no provider is enabled.
	 */
	public String getLocationProvider() {
		// An empty Criteria sets no demands, so any enabled provider can be chosen; with none
		// enabled, provider is null.
		String provider = locationManager.getBestProvider(new Criteria(), true);
		// Asks for updates at most every 60 s with no minimum distance, delivered on the main
		// looper whatever thread calls this.
		locationManager.requestLocationUpdates(provider, 60 * 1000, 0, locationListener, Looper.getMainLooper());
		return provider;
	}

	public void removeLocation() {
		// A null listener was never registered, so there is nothing to remove.
		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
	}
}
