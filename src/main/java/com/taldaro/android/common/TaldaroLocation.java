package com.taldaro.android.common;

import java.io.Serializable;

/** 
 * Represents Detectable Locations in Taldaro 
 */
public class TaldaroLocation implements Serializable {

	/**
	 * Filled by Gson from JSON, so the field names must match the JSON keys. id is set from the
	 * map key in TaldaroLocationSpinner.populate.
	 */
	private String id;
	private String name;
	private TaldaroTripBundle trips;
	private float lat;
	private float lon;
	/**
	 * The int counts read as 0 when absent from the JSON.
	 */
	private int ewCars;
	private int ewPassengers;
	private Float distanceToCurrent;	// Needed for Location Auto Selection by Proximity
	private TaldaroPredictions predictions;
	//EW Report property
	private TaldaroEW reported;
	
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 7245262018712206975L;
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setLat(float lat) {
		this.lat = lat;
	}
	
	public float getLat() {
		return this.lat;
	}
	
	public void setLon(float lon) {
		this.lon = lon;
	}
	
	public float getLon() {
		return this.lon;
	}
	
	public TaldaroTripBundle getTrips() {
		return trips;
	}

	public void setTrips(TaldaroTripBundle trips) {
		this.trips = trips;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getId() {
		return this.id;
	}
	
	public void setEwCars(int ewCars) {
		this.ewCars = ewCars;
	}
	
	public int getEwCars() {
		return this.ewCars;
	}
	
	public void setEwPassengers(int ewPassengers) {
		this.ewPassengers = ewPassengers;
	}
	
	public int getEwPassengers() {
		return this.ewPassengers;
	}
	
	//Needed for Auto Location
	public Float getDistanceToCurrent() {
		// Null until a distance sort computes it, which keeps "not computed" distinct from 0 m.
		return this.distanceToCurrent;
	}
	
	public void setDistanceToCurrent(Float distanceToCurrent) {
		this.distanceToCurrent = distanceToCurrent;
	}

	public TaldaroPredictions getPredictions() {
		return predictions;
	}

	public void setPredictions(TaldaroPredictions predictions) {
		this.predictions = predictions;
	}

	public TaldaroEW getReported() {
		return reported;
	}

	public void setReported(TaldaroEW reported) {
		this.reported = reported;
	}

	
}
