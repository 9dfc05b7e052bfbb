/*
 * Tracks the device location. The constructor asks for fine location permission if it is missing.
 * StartListener seeds the value with the newer last-known fix of GPS and network and subscribes to
 * both, and each later fix replaces it. getCurrentLocation returns latitude and longitude, or null
 * before any fix, and StopListener unsubscribes.
 */
package com.lanleto.tms.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

/**
 * The device's location from the GPS and network providers, starting from their last known one.
 */
public class TMSLocator implements LocationListener {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private LocationManager manager;
	private Location location;

	public TMSLocator(Activity activity) {
		manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// The request is answered later by the user, so a StartListener call made before then
			// ends in the catch below.
			ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
		}
	}

	public void StartListener() {
		for (String provider : PROVIDERS) {
			try {
				Location last = manager.getLastKnownLocation(provider);
				// Keeps the newer last-known fix: a GPS fix at time 100 and a network fix at 200
				// leave the network one.
				if (last != null && (location == null || last.getTime() > location.getTime())) location = last;
				// Asks for updates no more often than about every 10 s, and only after a move of
				// 10 m.
				manager.requestLocationUpdates(provider, 10000, 10, this);
			} catch (RuntimeException e) {
				// provider missing or location not permitted
			}
		}
	}

	public void StopListener() {
		manager.removeUpdates(this);
	}

	/**
	 * @return the latest location, or null when none is known yet
	 */
	public Coordinates getCurrentLocation() {
		return location == null ? null : new Coordinates(location.getLatitude(), location.getLongitude());
	}

	public void onLocationChanged(Location location) {
		// A fix from either provider replaces the current one, whatever its accuracy.
		this.location = location;
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}

	public static class Coordinates {
		private final double latitude;
		private final double longitude;

		public Coordinates(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}
	}
}
