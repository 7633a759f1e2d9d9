/*
 * Serializable counts of drivers and passengers with an update time, where only the two counts can
 * be changed by callers.
 */
package com.taldaro.android.common;

import java.io.Serializable;

/**
 * An eyewitness report: the drivers and passengers seen at a location. updated is in epoch
 * seconds and is set by the backend when the report arrives.
 */
public class TaldaroEW implements Serializable {

	/**
	 * A fixed serial version keeps data serialized earlier readable after compatible changes to
	 * the class.
	 */
	private static final long serialVersionUID = 1L;

	private int drivers;
	private int passengers;
	/**
	 * No setter exists for this field, so it is filled only when the object is read from data.
	 */
	private long updated;

	public int getDrivers() {
		return drivers;
	}

	public void setDrivers(int drivers) {
		this.drivers = drivers;
	}

	public int getPassengers() {
		return passengers;
	}

	public void setPassengers(int passengers) {
		this.passengers = passengers;
	}

	public long getUpdated() {
		return updated;
	}
}
