/*
 * Shows two nearby locations as a top and a bottom row, each with counts of drivers and passengers
 * that have arrived or are en route, and lets the user open either one in DetailSwipeActivity.
 * onAttach stores the host activity. onCreateView registers a receiver for the "closest_event"
 * broadcast, inflates the layout, keeps the name and count fields, and fills them once. Each later
 * broadcast refills them from the application's shared location map and then calls the activity's
 * showSuggestions. populateSuggestions may swap the two locations depending on the user type, and
 * animates any count whose text changes; onDetach unregisters the receiver.
 */
package com.taldaro.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.taldaro.android.common.TaldaroLocation;
import com.taldaro.android.proxy.Proxy;

import java.io.Serializable;
import java.util.HashMap;

public class SuggestionsFragment extends Fragment {

	/**
	 * Set in onAttach and used by onCreateView, the receiver and populateSuggestions, so all of
	 * these depend on the fragment being attached first.
	 */
	private TaldaroActivity mActivity = null;
		
	/**
	 * Kept by onCreateView; populateSuggestions writes to these fields directly rather than
	 * looking them up in the view it is given, so onCreateView must have run before any refill.
	 * Top fields show the preferred location and Bottom fields the other one.
	 */
	private TextView locationTop;
	private TextView locationBottom;
	private TextView driversWaitingTop;
	private TextView driversWaitingBottom;
	private TextView driversArrivingTop;
	private TextView driversArrivingBottom;
	private TextView passengersWaitingTop;
	private TextView passengersWaitingBottom;
	private TextView passengersArrivingTop;
	private TextView passengersArrivingBottom;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must be a TaldaroActivity, or this cast throws ClassCastException.
		mActivity = (TaldaroActivity) getActivity();
	}
	
	/**
	 * Reacts only to the "closest_event" action: it refills the rows from the fragment's current
	 * view and then asks the activity to show the suggestions.
	 */
	protected final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("closest_event")) {            
            	populateSuggestions(getView());
                mActivity.showSuggestions();                
            }
        }
    };
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The matching unregister is in onDetach, not in a view lifecycle callback.
		IntentFilter closestFilter = new IntentFilter("closest_event");
        mActivity.registerReceiver(mReceiver, closestFilter);       
		
        // Inflated with attachToRoot false because a Fragment returns its root view and the
        // framework adds it to the container. The header labels styled below are not kept, since
        // nothing here changes their text.
        ScrollView mLayout = (ScrollView)inflater.inflate(R.layout.taldaro_suggestions, container, false);	
        
        ((TextView)mLayout.findViewById(R.id.suggestions_title)).setTypeface(mActivity.getTypeface(), Typeface.BOLD);
        ((TextView)mLayout.findViewById(R.id.popup_drivers_number_1_labelTop)).setTypeface(mActivity.getTypeface(), Typeface.BOLD);
        ((TextView)mLayout.findViewById(R.id.popup_drivers_number_2_labelTop)).setTypeface(mActivity.getTypeface(), Typeface.BOLD);
        ((TextView)mLayout.findViewById(R.id.popup_passengers_number_1_labelTop)).setTypeface(mActivity.getTypeface(), Typeface.BOLD);
        ((TextView)mLayout.findViewById(R.id.popup_passengers_number_2_labelTop)).setTypeface(mActivity.getTypeface(), Typeface.BOLD);
        ((TextView)mLayout.findViewById(R.id.popup_drivers_number_1_labelBottom)).setTypeface(mActivity.getTypeface(), Typeface.BOLD);
        ((TextView)mLayout.findViewById(R.id.popup_drivers_number_2_labelBottom)).setTypeface(mActivity.getTypeface(), Typeface.BOLD);
        ((TextView)mLayout.findViewById(R.id.popup_passengers_number_1_labelBottom)).setTypeface(mActivity.getTypeface(), Typeface.BOLD);
        ((TextView)mLayout.findViewById(R.id.popup_passengers_number_2_labelBottom)).setTypeface(mActivity.getTypeface(), Typeface.BOLD);
        
        // Each value field is stored so that later broadcasts can update it without searching the
        // layout again.
        locationTop = (TextView)mLayout.findViewById(R.id.name_labelTop);
        locationTop.setTypeface(mActivity.getTypeface(), Typeface.BOLD);
        
        locationBottom = (TextView)mLayout.findViewById(R.id.name_labelBottom);
        locationBottom.setTypeface(mActivity.getTypeface(), Typeface.BOLD);
        
        driversWaitingTop = (TextView)mLayout.findViewById(R.id.number_driversTop);
        driversWaitingTop.setTypeface(mActivity.getTypeface(), Typeface.BOLD);
        
        driversWaitingBottom = (TextView)mLayout.findViewById(R.id.number_driversBottom);
        driversWaitingBottom.setTypeface(mActivity.getTypeface(), Typeface.BOLD);
        
        driversArrivingTop = (TextView)mLayout.findViewById(R.id.number_drivers_otwTop);
        driversArrivingTop.setTypeface(mActivity.getTypeface(), Typeface.BOLD);
        
        driversArrivingBottom = (TextView)mLayout.findViewById(R.id.number_drivers_otwBottom);
        driversArrivingBottom.setTypeface(mActivity.getTypeface(), Typeface.BOLD);
        
        passengersWaitingTop = (TextView)mLayout.findViewById(R.id.number_passengersTop);
        passengersWaitingTop.setTypeface(mActivity.getTypeface(), Typeface.BOLD);
        
        passengersWaitingBottom = (TextView)mLayout.findViewById(R.id.number_passengersBottom);
        passengersWaitingBottom.setTypeface(mActivity.getTypeface(), Typeface.BOLD);
        
        passengersArrivingTop = (TextView)mLayout.findViewById(R.id.number_passengers_otwTop);
        passengersArrivingTop.setTypeface(mActivity.getTypeface(), Typeface.BOLD);
        
        passengersArrivingBottom = (TextView)mLayout.findViewById(R.id.number_passengers_otwBottom);
        passengersArrivingBottom.setTypeface(mActivity.getTypeface(), Typeface.BOLD);
        
        // Fills the rows at once from whatever the application already holds; if the data is
        // missing, the layout's own initial text stays until a broadcast arrives.
        populateSuggestions(mLayout);
        
		return mLayout;
	}
	
	/**
	 * Decides which of the two closest locations goes in the top row, writes both rows' names and
	 * counts, and makes each table open DetailSwipeActivity for its location. The view argument is
	 * only searched for the two tables; the text comes from the kept fields.
	 */
	private void populateSuggestions(View view) 
	{
		// The map and both keys come from the application object, so every refill sees the latest
		// shared data.
		HashMap<String, TaldaroLocation> locations = ((TaldaroApp)mActivity.getApplicationContext()).getLocations();
		
		String closest = ((TaldaroApp)mActivity.getApplicationContext()).getClosest();
		String secondClosest = ((TaldaroApp)mActivity.getApplicationContext()).getSecondClosest();
		
		String fClosest = null;
		String fSecondClosest = null;
		
		// Nothing is changed unless the map exists and both keys resolve in it. If both keys are
		// the same, both rows show the same location.
		if(locations != null && locations.get(closest) != null && locations.get(secondClosest) != null)
		{		
			String userType = ((TaldaroApp)mActivity.getApplicationContext()).getUserType();
			
			// identify the appropriate location for display
			int driversWaitingCountTop = 0;
			int driversWaitingCountBottom = 0;
			int driversArrivingCountTop = 0;
			int driversArrivingCountBottom = 0;
			int passengersWaitingCountTop = 0;
			int passengersWaitingCountBottom = 0;
			int passengersArrivingCountTop = 0;
			int passengersArrivingCountBottom = 0;
			
			// These counts are read only to choose the order; the rows below read them again from
			// the chosen location.
			driversWaitingCountTop = locations.get(closest).getTrips().getDrivers().getArrived().size();
			driversWaitingCountBottom = locations.get(secondClosest).getTrips().getDrivers().getArrived().size();
			driversArrivingCountTop = locations.get(closest).getTrips().getDrivers().getEn_route().size();
			driversArrivingCountBottom = locations.get(secondClosest).getTrips().getDrivers().getEn_route().size();
			
			passengersWaitingCountTop = locations.get(closest).getTrips().getPassengers().getArrived().size();
			passengersWaitingCountBottom = locations.get(secondClosest).getTrips().getPassengers().getArrived().size();
			passengersArrivingCountTop = locations.get(closest).getTrips().getPassengers().getEn_route().size();
			passengersArrivingCountBottom = locations.get(secondClosest).getTrips().getPassengers().getEn_route().size();
			
			// Within a branch the rules are checked in order and the first one that holds wins; if
			// none holds, the closest location stays on top.
			if(userType.equals(mActivity.getResources().getString(R.string.passenger_state)))
			{
				// This is the passenger point of view, so the most suitable location is one where there is probability of getting a taxi, that is the one with highest number of taxis waiting or arriving
				if(driversWaitingCountTop < driversWaitingCountBottom)
				{
					fClosest = secondClosest;
					fSecondClosest = closest;
				}
				else if(driversArrivingCountTop < driversArrivingCountBottom)
				{
					// Reached when drivers waiting are not fewer at the closest but drivers
					// arriving are; e.g. waiting 2 vs 2 and arriving 0 vs 1 puts the
					// second-closest on top.
					fClosest = secondClosest;
					fSecondClosest = closest;
				}
				else if(passengersWaitingCountTop == 0 && passengersArrivingCountTop == 0 && (passengersWaitingCountBottom > 0 || passengersArrivingCountBottom > 0))
				{
					// Reached when the closest has no passengers at all, the other has some, and
					// neither driver count favours the other; it is the only passenger rule that
					// looks at passenger counts.
					fClosest = secondClosest;
					fSecondClosest = closest;
				}
				else 
				{
					fClosest = closest;
					fSecondClosest = secondClosest;
				}
			}
			else if(userType.equals(mActivity.getResources().getString(R.string.driver_state)))
			{
				// This is the driver point of view, so the most suitable location is one where there is probability of getting a passenger, that is one with highest number of passengers waiting or arriving	
				if(passengersWaitingCountTop < passengersWaitingCountBottom)
				{
					fClosest = secondClosest;
					fSecondClosest = closest;
				}
				else if(passengersArrivingCountTop < passengersArrivingCountBottom)
				{
					fClosest = secondClosest;
					fSecondClosest = closest;
				}
				else if(driversWaitingCountTop > driversWaitingCountBottom) 
				{
					// Reached when the closest has at least as many passengers waiting and
					// arriving but more drivers waiting; e.g. passengers waiting 1 vs 1, arriving
					// 2 vs 0 and drivers waiting 3 vs 1 put the second-closest on top.
					fClosest = secondClosest;
					fSecondClosest = closest;
				}
				else 
				{
					fClosest = closest;
					fSecondClosest = secondClosest;
				}
			}
			else // do not care
			{
				// Any user type that matches neither resource string keeps plain distance order.
				fClosest = closest;
				fSecondClosest = secondClosest;				
			}
			
			// populate both rows
			
			locationTop.setText(locations.get(fClosest).getName());
			// From here on the rows are written from the chosen keys, so the top row is the
			// preferred location and not necessarily the nearest one.
			locationBottom.setText(locations.get(fSecondClosest).getName());
			
			// Each count is compared, as text, with what its field already shows, and the zoom
			// animation runs only when they differ. For example, a field showing "3" that now gets
			// 4 animates, and one that stays at 3 does not; the first fill compares against the
			// layout's initial text.
			if(!driversWaitingTop.getText().equals(Integer.toString(locations.get(fClosest).getTrips().getDrivers().getArrived().size())))
			{
				driversWaitingTop.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.zoom));
			}
			
			driversWaitingTop.setText(Integer.toString(locations.get(fClosest).getTrips().getDrivers().getArrived().size()));
			
			if(!driversWaitingBottom.getText().equals(Integer.toString(locations.get(fSecondClosest).getTrips().getDrivers().getArrived().size())))
			{
				driversWaitingBottom.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.zoom));				
			}
			
			driversWaitingBottom.setText(Integer.toString(locations.get(fSecondClosest).getTrips().getDrivers().getArrived().size()));
			
			if(!driversArrivingTop.getText().equals(Integer.toString(locations.get(fClosest).getTrips().getDrivers().getEn_route().size())))
			{
				driversArrivingTop.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.zoom));
			}
			
			driversArrivingTop.setText(Integer.toString(locations.get(fClosest).getTrips().getDrivers().getEn_route().size()));
			
			if(!driversArrivingBottom.getText().equals(Integer.toString(locations.get(fSecondClosest).getTrips().getDrivers().getEn_route().size())))
			{
				driversArrivingBottom.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.zoom));
			}
			
			driversArrivingBottom.setText(Integer.toString(locations.get(fSecondClosest).getTrips().getDrivers().getEn_route().size()));
			
			if(!passengersWaitingTop.getText().equals(Integer.toString(locations.get(fClosest).getTrips().getPassengers().getArrived().size())))
			{
				passengersWaitingTop.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.zoom));
			}
			
			passengersWaitingTop.setText(Integer.toString(locations.get(fClosest).getTrips().getPassengers().getArrived().size()));
			
			if(!passengersWaitingBottom.getText().equals(Integer.toString(locations.get(fSecondClosest).getTrips().getPassengers().getArrived().size())))
			{
				passengersWaitingBottom.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.zoom));
			}
			
			passengersWaitingBottom.setText(Integer.toString(locations.get(fSecondClosest).getTrips().getPassengers().getArrived().size()));
			
			if(!passengersArrivingTop.getText().equals(Integer.toString(locations.get(fClosest).getTrips().getPassengers().getEn_route().size())))
			{
				passengersArrivingTop.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.zoom));				
			}
			
			passengersArrivingTop.setText(Integer.toString(locations.get(fClosest).getTrips().getPassengers().getEn_route().size()));
			
			if(!passengersArrivingBottom.getText().equals(Integer.toString(locations.get(fSecondClosest).getTrips().getPassengers().getEn_route().size())))
			{
				passengersArrivingBottom.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.zoom));
			}
			
			passengersArrivingBottom.setText(Integer.toString(locations.get(fSecondClosest).getTrips().getPassengers().getEn_route().size()));
			
			// add an intent to the suggestion table
			final TableLayout suggestionsTableBottom = (TableLayout)view.findViewById(R.id.suggestions_table_bottom);
			// The tables are looked up in the view passed in, and each refill sets new listeners
			// that replace the earlier ones on the same tables.
			final TableLayout suggestionsTableTop = (TableLayout)view.findViewById(R.id.suggestions_table_top);

			// One Intent and one Bundle are shared by both listeners. Each click overwrites the
			// same two keys before starting the activity, so the extras always match the table
			// that was tapped.
			final Intent i = new Intent(mActivity, DetailSwipeActivity.class);
			final Bundle mB = new Bundle();
			
			// Copied into a final local so that the listener keeps the key chosen at this refill.
			final String bottomLocationKey = fSecondClosest;
			suggestionsTableBottom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The location object is fetched again from Proxy when the click happens, not
					// taken from the map read above. It is sent with its key under the extra names
					// from the string resources, and the cast requires that object to be
					// Serializable.
					mB.putSerializable(mActivity.getResources().getString(R.string.selected_location), (Serializable)Proxy.getInstance().retrieveLocations(mActivity.getApplicationContext()).get(bottomLocationKey));
					mB.putString(mActivity.getResources().getString(R.string.selected_location_key), bottomLocationKey);
					i.putExtras(mB);
					startActivity(i);
				}
			});
			
			final String topLocationKey = fClosest;
			suggestionsTableTop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mB.putSerializable(mActivity.getResources().getString(R.string.selected_location), (Serializable)Proxy.getInstance().retrieveLocations(mActivity.getApplicationContext()).get(topLocationKey));
					mB.putString(mActivity.getResources().getString(R.string.selected_location_key), topLocationKey);
					i.putExtras(mB);
					startActivity(i);
				}
			});
		}
	}
	
	@Override
	public void onStart(){
		
		super.onStart();
		
	}
	
	@Override
	public void onDetach() {
		
		super.onDetach();
		
		// Unregistering a receiver that is not registered throws IllegalArgumentException; it is
		// caught and logged so that detaching still completes.
		try {
            mActivity.unregisterReceiver(mReceiver);
        }
        catch (IllegalArgumentException e) {
            Log.w("TALDARO TRIP", "TALDARO SUGGESTION :: RECEIVER :: EXCEPTION "+e.getMessage());
        }
	}
}
