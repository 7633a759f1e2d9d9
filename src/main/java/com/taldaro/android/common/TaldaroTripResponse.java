/*
 * Holds a single id field, read and written through getTrip and setTrip.
 */
package com.taldaro.android.common;

public class TaldaroTripResponse {

	private String id;
	
	public String getTrip() {
		return id;
	}

	public void setTrip(String trip) {
		this.id = trip;
	}
}
