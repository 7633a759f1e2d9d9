package com.taldaro.android.common;

import java.io.Serializable;
import java.util.List;

/**
 * Keeps track of Users of either Driver or Passenger sets, as well as their various states
 *	<p>State includes En Route and Arrived</p>
 */
public class TaldaroUserSet implements Serializable {
	
	/**
	 * Lists of user ids. The field names are the JSON keys Gson reads, so renaming en_route or
	 * arrived changes which key is parsed.
	 */
	private List<Long> en_route;
	private List<Long> arrived;
	
	/**
	 * Changing this value breaks deserializing earlier serialized sets.
	 */
	private static final long serialVersionUID = 7065376748984247684L;
	
	public List<Long> getEn_route() {
		return en_route;
	}
	
	public void setEn_route(List<Long> en_route) {
		this.en_route = en_route;
	}
	
	public List<Long> getArrived() {
		return arrived;
	}
	
	public void setArrived(List<Long> arrived) {
		this.arrived = arrived;
	}

}
