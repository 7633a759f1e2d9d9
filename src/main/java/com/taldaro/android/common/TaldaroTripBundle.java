/*
 * Serializable pair of user sets for a location's trips, one for passengers and one for drivers;
 * both stay null until set.
 */
package com.taldaro.android.common;

import java.io.Serializable;

public class TaldaroTripBundle implements Serializable {

	private TaldaroUserSet passengers;
	private TaldaroUserSet drivers;
	
	private static final long serialVersionUID = 2621774777811853112L;
	
	public TaldaroUserSet getPassengers() {
		return passengers;
	}
	
	public void setPassengers(TaldaroUserSet passengers) {
		this.passengers = passengers;
	}
	
	public TaldaroUserSet getDrivers() {
		return drivers;
	}
	
	public void setDrivers(TaldaroUserSet drivers) {
		this.drivers = drivers;
	}
}
