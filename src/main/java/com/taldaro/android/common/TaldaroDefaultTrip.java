/*
 * Plain holder for a default trip: the destination location, plus the start point given both as
 * coordinates and as an address string. The no-argument constructor leaves all three fields null,
 * to be filled by the setters.
 */
package com.taldaro.android.common;

public class TaldaroDefaultTrip {

	private TaldaroLocation endLocation;
	private TaldaroCoordinates startCoordinates;
	private String startAddress;
	
	public TaldaroDefaultTrip() {
		
	}
	
	/**
	 * Stores the given references as they are, with no null checks.
	 */
	public TaldaroDefaultTrip(TaldaroLocation endLocation, TaldaroCoordinates startCoordinates, String startAddress) {
		this.endLocation = endLocation;
		this.startCoordinates = startCoordinates;
		this.startAddress = startAddress;
	}
	
	public TaldaroLocation getEndLocation() {
		return endLocation;
	}
	public void setEndLocation(TaldaroLocation endLocation) {
		this.endLocation = endLocation;
	}
	public TaldaroCoordinates getStartCoordinates() {
		return startCoordinates;
	}
	public void setStartCoordinates(TaldaroCoordinates startCoordinates) {
		this.startCoordinates = startCoordinates;
	}

	public String getStartAddress() {
		return startAddress;
	}

	public void setStartAddress(String startAddress) {
		this.startAddress = startAddress;
	}
}
