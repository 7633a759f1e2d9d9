/*
 * Spinner that lists TaldaroLocation entries taken from a keyed map. populate copies the map's
 * values into items, stamps each with its key as id, and orders them by name when no last location
 * is given, or by straight-line distance to that location otherwise. locNames then holds the names
 * in that same order. An ArrayAdapter over items draws each row with the given typeface, and uses
 * a separate text colour while the spinner is disabled.
 */
package com.taldaro.android.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldaro.android.R;
import com.taldaro.android.common.TaldaroLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TaldaroLocationSpinner extends Spinner {

	/**
	 * The adapter uses this list directly, and getItems hands out the same list; populate clears
	 * it and fills it again.
	 */
	private final List<TaldaroLocation> items = new ArrayList<TaldaroLocation>();
	private final List<String> locNames = new ArrayList<String>();
	ArrayAdapter<TaldaroLocation> selectorAdapter;
	/**
	 * Reference point for CustomLocationComparator; when it is null, populate sorts by name
	 * instead.
	 */
	private Location lastRecordedLocation;
	private Context mContext;

	public TaldaroLocationSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	/**
	 * Each map key becomes the id of its location. items and locNames are filled afresh.
	 */
	public void populate(HashMap<String, TaldaroLocation> locations, final Typeface typeface, Location lastRecordedLocation) {
		
		this.lastRecordedLocation = lastRecordedLocation;
		items.clear();
		locNames.clear();

		// HashMap iteration order is unspecified, so only the sort below fixes the final order.
		for(Map.Entry<String, TaldaroLocation> entry : locations.entrySet()) {
			
			TaldaroLocation loc = entry.getValue();
			loc.setId(entry.getKey());
			items.add(loc);
			// With no reference location, names are gathered here and sorted separately; otherwise
			// they are gathered after items is sorted.
			if(lastRecordedLocation == null)
				locNames.add(entry.getValue().getName());
	    	  
		}
		
		if(lastRecordedLocation == null) {
			//Sort locations alphabetically if no location is known
			Collections.sort(items, new CustomComparator());
			// Natural String order matches CustomComparator's getName comparison, so locNames
			// lines up with items index for index.
			Collections.sort(locNames);
			
		} else {
			// With two or more entries, sorting also stores each compared location's distance in
			// metres in distanceToCurrent.
			Collections.sort(items, new CustomLocationComparator());
			//Realias location to Sorted in terms of distance
			Iterator<TaldaroLocation> i = items.iterator();
			while(i.hasNext()) {
				TaldaroLocation item = i.next();
				locNames.add(item.getName());
			}

		} 

		// ArrayAdapter keeps a reference to items rather than a copy; rows show getName() instead
		// of the adapter's default toString text.
		selectorAdapter = new ArrayAdapter<TaldaroLocation>(mContext, android.R.layout.simple_spinner_item, items) {
			
			// The colors of the first row made, before any is set, for rows of an enabled spinner.
			private ColorStateList enabledColors;
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// super.getView reuses convertView when given one, so a colour set on an earlier
				// bind may still be on v; the branch below resets it.
				View v = super.getView(position, convertView, parent);
				((TextView) v).setText(items.get(position).getName());
				((TextView) v).setTypeface(typeface);
				// Captured on the first bind, before this method changes any colour, and reused to
				// restore rows while the spinner is enabled.
				if(enabledColors == null) {
					enabledColors = ((TextView) v).getTextColors();
				}
				// A disabled spinner shows its text in the button_background_on color. A recycled
				// row gets its own colors back once the spinner is enabled again.
				if(!TaldaroLocationSpinner.this.isEnabled()) {
					((TextView) v).setTextColor(getResources().getColor(R.color.button_background_on));
				} else {
					((TextView) v).setTextColor(enabledColors);
				}
				return v;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {

				// Drop-down rows repeat the text and typeface that getView sets.
				View v = super.getDropDownView(position, convertView, parent);
				((TextView) v).setText(items.get(position).getName());
				((TextView) v).setTypeface(typeface);
				if(!TaldaroLocationSpinner.this.isEnabled()) {
					((TextView) v).setTextColor(getResources().getColor(R.color.button_background_on));
				}
				return v;
			}
		};

		// Replaces any adapter left from an earlier populate call.
		this.setAdapter(selectorAdapter);
	}
	
	/**
	 * Returns the live list, not a copy; its entries are the objects from the map, now carrying
	 * ids.
	 */
	public List<TaldaroLocation> getItems() {
		return items;
	}
	
	public List<String> getLocationNames() {
		return locNames;
	}

	/**
	 * String.compareTo is case-sensitive, so names starting with uppercase letters sort before
	 * lowercase ones.
	 */
	private class CustomComparator implements Comparator<TaldaroLocation> {
	    public int compare(TaldaroLocation o1, TaldaroLocation o2) {
	        return o1.getName().compareTo(o2.getName());
	    }
	}
	
	private class CustomLocationComparator implements Comparator<TaldaroLocation> {
	    public int compare(TaldaroLocation o1, TaldaroLocation o2) {
	    	
	    	// distanceBetween writes metres into distances[0]. Both distances are recomputed on
	    	// every comparison, because nothing is cached between calls.
	    	float[] distances = new float[1];
	    	Location.distanceBetween(lastRecordedLocation.getLatitude(), lastRecordedLocation.getLongitude(), o1.getLat(), o1.getLon(), distances);
	    	o1.setDistanceToCurrent(distances[0]);
	    	
	    	distances = new float[1];
	    	Location.distanceBetween(lastRecordedLocation.getLatitude(), lastRecordedLocation.getLongitude(), o2.getLat(), o2.getLon(), distances);
	    	o2.setDistanceToCurrent(distances[0]);
	    	
	    	// Float.compareTo puts the nearer location first; for example, 350 m sorts before 1200
	    	// m.
	    	return o1.getDistanceToCurrent().compareTo(o2.getDistanceToCurrent());
	    }
	}
	
}
