/*
 * Mutable trip record whose fields map one to one to the JSON keys, with flags for whether the
 * user has arrived and whether the trip is only a prediction.
 */
package com.taldaro.android.common;

/**
 * One trip of the user to a location. Gson writes and reads it, so the field names are the JSON
 * keys the backend uses. type is the user type, arrivalTime is in epoch seconds and location is
 * the location key.
 */
public class TaldaroTrip {

	/**
	 * Stays null until set, and the backend's key for the trip goes here.
	 */
	private String id;
	private String type;
	/**
	 * Boxed so a trip without a time can hold null, which means callers that multiply it, such as
	 * by 1000 for milliseconds, must check for null first.
	 */
	private Long arrivalTime;
	private String location;
	private boolean arrived;
	private boolean prediction;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Type can be written but has no getter, so Gson is the only reader.
	 */
	public void setType(String type) {
		this.type = type;
	}

	public Long getArrivalTime() {
		return arrivalTime;
	}

	public void setArrivalTime(Long arrivalTime) {
		this.arrivalTime = arrivalTime;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public boolean hasArrived() {
		return arrived;
	}

	public void setArrived(boolean arrived) {
		this.arrived = arrived;
	}

	public boolean isPrediction() {
		return prediction;
	}

	public void setPrediction(boolean prediction) {
		this.prediction = prediction;
	}
}
