/*
 * Builds the custom info window shown for a map marker, choosing a layout from the current hour of
 * day. Up to and including the configured end hour, a detailed layout shows the marker title and
 * four counts read from a '|'-separated snippet, with an optional fifth field that switches the
 * header to the check-location message. After that hour, a simple layout shows only the title.
 * Both font files are loaded from the assets on every call.
 */
package com.taldaro.android;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Calendar;

public class TaldaroPopupAdapter implements GoogleMap.InfoWindowAdapter {

	/**
	 * Supplied by the caller and used to inflate both popup layouts.
	 */
	LayoutInflater inflater = null;
	Long passangersAtThisLocation = 0L;
	Long passengersOnTheirWay = 0L;
	Long driversAtThisLocation = 0L;
	Long driversOnTheirWay = 0L;
	/**
	 * Source of the font assets and of the resources read on each call.
	 */
	Context context;

	TaldaroPopupAdapter(LayoutInflater inflater, Context context) {
		this.inflater = inflater;
		this.context = context;
	}

	/**
	 * Null tells the map to call getInfoWindow, which here always returns a view, so this contents
	 * hook is never used.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Current time in the device's default time zone, read fresh each time a window is built.
		Calendar calendar = Calendar.getInstance();
		View taldaroPopup;
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/TitilliumWeb-Regular.ttf");
		Typeface tfb = Typeface.createFromAsset(context.getAssets(), "fonts/TitilliumWeb-Bold.ttf");

		// The end hour is inclusive; for example, with an end hour of 10, 10:59 still gets the
		// detailed layout (10 <= 10) and 11:00 gets the simple one.
		if (calendar.get(Calendar.HOUR_OF_DAY) <= context.getResources().getInteger(R.integer.default_trip_end)) {
			taldaroPopup = inflater.inflate(R.layout.taldaro_popup, null);

			// Drivers and Passengers Labels
			TextView popup_drivers_label = (TextView) taldaroPopup.findViewById(R.id.popup_drivers_label);
			popup_drivers_label.setTypeface(tf);
			TextView popup_passengers_label = (TextView) taldaroPopup.findViewById(R.id.popup_passengers_label);
			popup_passengers_label.setTypeface(tf);

			String snippetString = marker.getSnippet();
			// The bar is escaped because split takes a regex in which an unescaped bar means
			// alternation; "3|1|5|2" splits into four fields, and the snippet must hold at least
			// four.
			String nums[] = snippetString.split("\\|");

			// Set Number of Total Drivers Available
			TextView temp = (TextView) taldaroPopup.findViewById(R.id.number_drivers);
			// Field order is drivers available, drivers on their way, passengers available,
			// passengers on their way, at indexes 0 to 3.
			temp.setText(nums[0]);
			temp.setTypeface(tfb, Typeface.BOLD);
			// Set Number of Total Drivers On Their Way
			temp = (TextView) taldaroPopup.findViewById(R.id.number_drivers_otw);
			temp.setText(nums[1]);
			temp.setTypeface(tfb, Typeface.BOLD);
			// Set Number of Total Passengers Available
			temp = (TextView) taldaroPopup.findViewById(R.id.number_passengers);
			temp.setText(nums[2]);
			temp.setTypeface(tfb, Typeface.BOLD);
			// Set Number of Total Passengers On Their Way
			temp = (TextView) taldaroPopup.findViewById(R.id.number_passengers_otw);
			temp.setText(nums[3]);
			temp.setTypeface(tfb, Typeface.BOLD);
			
			// Drivers and Passengers Numbers Labels
			TextView popup_drivers_number_1_label = (TextView) taldaroPopup.findViewById(R.id.popup_drivers_number_1_label);
			popup_drivers_number_1_label.setTypeface(tf);
			TextView popup_drivers_number_2_label = (TextView) taldaroPopup.findViewById(R.id.popup_drivers_number_2_label);
			popup_drivers_number_2_label.setTypeface(tf);
			TextView popup_passenger_number_1_label = (TextView) taldaroPopup.findViewById(R.id.popup_passengers_number_1_label);
			popup_passenger_number_1_label.setTypeface(tf);
			TextView popup_passengers_number_2_label = (TextView) taldaroPopup.findViewById(R.id.popup_passengers_number_2_label);
			popup_passengers_number_2_label.setTypeface(tf);
			
			// Taldaro Schedule Message
			TextView head_over_label = (TextView)taldaroPopup.findViewById(R.id.head_over_label);
			head_over_label.setTypeface(tfb, Typeface.BOLD);
			
			// Label With location name
			TextView name_label = (TextView) taldaroPopup.findViewById(R.id.name_label);
			name_label.setText(marker.getTitle());
			name_label.setTypeface(tfb, Typeface.BOLD);
			
			// A fifth snippet field switches to the "check location" message
			if (nums.length == 5) {
				// Only the count of fields is checked; the fifth field's content is not read.
				head_over_label.setText(context.getResources().getString(R.string.check_location));
				head_over_label.setTextColor(context.getResources().getColor(R.color.number_color_1));
				name_label.setTextColor(context.getResources().getColor(R.color.number_color_1));
			}
		} else {
			// Outside the schedule the counts are not shown, so the snippet is not read at all.
			taldaroPopup = inflater.inflate(R.layout.taldaro_popup_simple, null);
			// Label With location name
			TextView name_label = (TextView) taldaroPopup.findViewById(R.id.name_label);
			name_label.setText(marker.getTitle());
			name_label.setTypeface(tfb, Typeface.BOLD);			
		}

		// The returned view is used as the whole window frame, not just its contents.
		return taldaroPopup;
	}

}
