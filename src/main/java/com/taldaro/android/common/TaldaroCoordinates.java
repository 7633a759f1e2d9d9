/*
 * Immutable latitude and longitude pair in degrees, set once in the constructor and read back
 * through its getters.
 */
package com.taldaro.android.common;

/**
 * A latitude and longitude pair, stored by Gson in the preferences.
 */
public class TaldaroCoordinates {

	private double latitude;
	private double longitude;

	public TaldaroCoordinates(double latitude, double longitude) {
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
