/*
 * Serializable pair of lists of arrival times in epoch seconds, one for drivers and one for
 * passengers.
 */
package com.taldaro.android.common;

import java.io.Serializable;
import java.util.List;

/**
 * The predicted arrival times at a location, in epoch seconds, for drivers and passengers.
 */
public class TaldaroPredictions implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Long> drivers;
	private List<Long> passengers;

	/**
	 * The getters hand back the lists themselves, so a caller that changes a list changes this
	 * object.
	 */
	public List<Long> getDrivers() {
		return drivers;
	}

	public List<Long> getPassengers() {
		return passengers;
	}
}
