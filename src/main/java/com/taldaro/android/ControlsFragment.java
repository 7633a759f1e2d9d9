/*
 * Inflates a two-button layout and turns a tap on either button into a user-type choice. The
 * chosen state string goes to the host activity's listener first, and the same choice is then
 * recorded in Mixpanel as people properties and a tracked event. onAttach runs before onCreateView
 * in the fragment lifecycle, so the listener field is already set before any click can reach it.
 * The Mixpanel instance comes from the host activity captured when the view is built.
 */
package com.taldaro.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.taldaro.android.base.TaldaroBaseActivity;
import com.taldaro.android.base.TaldaroButton;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the driver and passenger buttons. The host activity must implement
 * OnUserTypeSelectedListener (checked in onAttach) and must be a TaldaroBaseActivity, or the cast
 * below throws.
 */
public class ControlsFragment extends Fragment {
	
	
    TaldaroButton mDriver;
	TaldaroButton mPassenger;
	/**
	 * Set only in onAttach, where it holds the host activity itself, so callbacks go back into the
	 * activity that contains this fragment.
	 */
	OnUserTypeSelectedListener userTypeSelectedListener;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
	
		LinearLayout mLinearLayout = (LinearLayout) inflater.inflate(R.layout.taldaro_controls, container, false);
		
		mDriver = (TaldaroButton) mLinearLayout.findViewById(R.id.driver_button);
		mPassenger = (TaldaroButton) mLinearLayout.findViewById(R.id.passenger_button);
		
		// Declared final so the anonymous click handlers can use it; it is read once per view
		// creation, so the handlers keep the activity that was current when this view was built.
		final TaldaroBaseActivity mActivity = (TaldaroBaseActivity) getActivity();
		
		mDriver.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The selection is delivered before any analytics call, so an exception from the
				// tracking code below can only happen after the host has already been told.
				userTypeSelectedListener.onUserTypeSelected(getResources().getString(R.string.driver_state));
				
				//mixpanel
				mActivity.getMixpanelInstance().getPeople().identify(mActivity.getMixpanelInstance().getDistinctId());
				// Stores the role as a people property next to the moment it was set, so the
				// profile shows both the latest role and when it changed.
				mActivity.getMixpanelInstance().getPeople().set(getResources().getString(R.string.kMixDriverPassengerStatus), getResources().getString(R.string.kMixDriver));
				mActivity.getMixpanelInstance().getPeople().set(getResources().getString(R.string.kMixDriverPassengerStatusSetDate), Calendar.getInstance().getTime());
		        
				//mixpanel driver passenger status tracking
		        try {
		            // JSONObject.put declares JSONException; the catch only prints the stack
		            // trace, so a failed tracking call never reaches the user or undoes the
		            // selection.
		            JSONObject props = new JSONObject();
		            props.put(getResources().getString(R.string.kMixMode),  getResources().getString(R.string.kMixDriver));
		            mActivity.getMixpanelInstance().track(getResources().getString(R.string.kMixDriverPassengerStatus), props);
		        } catch (JSONException e) {
		            e.printStackTrace();
		        }
			}
		});
		
		
		mPassenger.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same sequence as the driver handler, but with the passenger state string and
				// passenger values.
				userTypeSelectedListener.onUserTypeSelected(getResources().getString(R.string.passenger_state));
				
				//mixpanel
				mActivity.getMixpanelInstance().getPeople().identify(mActivity.getMixpanelInstance().getDistinctId());
				mActivity.getMixpanelInstance().getPeople().set(getResources().getString(R.string.kMixDriverPassengerStatus), getResources().getString(R.string.kMixPassenger));
				mActivity.getMixpanelInstance().getPeople().set(getResources().getString(R.string.kMixDriverPassengerStatusSetDate), Calendar.getInstance().getTime());
				// Only the passenger path sets this extra property, recording the passenger status
				// as walking at the moment of selection.
				mActivity.getMixpanelInstance().getPeople().set(getResources().getString(R.string.kMixPassengerStatus), getResources().getString(R.string.kMixPassengerWalking));
		        
				//mixpanel driver passenger status tracking
		        try {
		            JSONObject props = new JSONObject();
		            props.put(getResources().getString(R.string.kMixMode),  getResources().getString(R.string.kMixPassenger));
		            mActivity.getMixpanelInstance().track(getResources().getString(R.string.kMixDriverPassengerStatus), props);
		        } catch (JSONException e) {
		            e.printStackTrace();
		        }
			}
		});
		
		return mLinearLayout;
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    
	    // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
        	// A failed cast is rethrown with the activity's description, so a host without the
        	// listener fails at attach time instead of on the first button tap.
        	userTypeSelectedListener = (OnUserTypeSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
	}
	
	/**
	 * Implemented by the host activity; receives the resource string of the chosen role.
	 */
	public interface OnUserTypeSelectedListener {
		void onUserTypeSelected(String s);
	}
	
}
