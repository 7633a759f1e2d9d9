package com.taldaro.android.detailFragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taldaro.android.DetailSwipeActivity;
import com.taldaro.android.TaldaroApp;
import com.taldaro.android.R;
import com.taldaro.android.UserAdapter;
import com.taldaro.android.common.TaldaroLocation;
import com.taldaro.android.common.TaldaroPredictions;
import com.taldaro.android.proxy.Proxy;
import com.taldaro.android.utils.VolleySingleton;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

/**
 * <p>Contains Users and their trips to and from Locations</p>
 * <p>Listens and receives event from Activity for refresh</p>
 *
 */
public class LocationPredictionsFragment extends Fragment {
	
	/**
	 * These action strings must match between the sender in getLocation and the filters in
	 * onAttach.
	 */
	private final String GET_LOCATION_EVENT = "get_location_event";
	private final String MESSAGE_VISIBILITY = "message_visibility";
	private final String LOCATION_JSON_EVENT = "location_json_event";
	
	private DetailSwipeActivity mActivity;
	
	//Make References for Updating TextView of Drivers and Passengers On Their Way
	private TextView dcOtw;
	private TextView pcOtw;
	
	//References to Predictions
	private TaldaroPredictions predictions;
	
	//Reference to Location
	private TaldaroLocation location;
	
	//References to Users
	private ListView driversList;
	private ListView passengersList;
	
	//Reference to Messenger Layout
	private LinearLayout messageLayout;
	
	//Volley Queue; the requests this fragment queues are tied to its lifespan

	private RequestQueue locationVolley;
	
	// A Tag Object that follows a request and can be canceled using the Queue or just from the request itself
	private final Object TAG = new Object();

	/**
	 * Requires the activity's location and its predictions to be non-null. The counts and lists
	 * shown come from that snapshot.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(
				R.layout.taldaro_location_predictions_fragment, container, false);
		
		messageLayout = (LinearLayout) rootView.findViewById(R.id.messenger_detail_layout);
		
		// Restores the visibility saved in onSaveInstanceState, so a load in progress keeps its
		// message after rotation.
		if(savedInstanceState != null && savedInstanceState.containsKey(MESSAGE_VISIBILITY)) {
			messageLayout.setVisibility(savedInstanceState.getInt(MESSAGE_VISIBILITY));
		}
		
		//Set Typeface for Headlines
		TextView dtOtw = (TextView) rootView.findViewById(R.id.driversOnTheirWay);
		dtOtw.setTypeface(mActivity.getTypeface(), 1);
		
		dcOtw = (TextView) rootView.findViewById(R.id.driversOnTheirWayNumber);
		dcOtw.setTypeface(mActivity.getTypeface(), 1);
		
		TextView ptOtw = (TextView) rootView.findViewById(R.id.passengersOnTheirWay);
		ptOtw.setTypeface(mActivity.getTypeface(), 1);
		
		pcOtw = (TextView) rootView.findViewById(R.id.passengersOnTheirWayNumber);
		pcOtw.setTypeface(mActivity.getTypeface(), 1);
		
		location = mActivity.getLocation();
		predictions = location.getPredictions();

		Integer dCount = predictions.getDrivers().size();
		Integer pCount = predictions.getPassengers().size();
		
		dcOtw.setText(dCount.toString());
		pcOtw.setText(pCount.toString());		
		
		driversList = (ListView) rootView.findViewById(R.id.driversListView);
		
		List<Long> drivers = predictions.getDrivers();
		// Sorted in place, so the list inside predictions is reordered as well.
		Collections.sort(drivers);
		
		UserAdapter uAdapterD = new UserAdapter(mActivity.getApplicationContext(), R.layout.taldaro_user_item, drivers, mActivity.getTypeface());
		driversList.setAdapter(uAdapterD);
		
		passengersList = (ListView) rootView.findViewById(R.id.passengersListView);
		
		List<Long> passengers = predictions.getPassengers();
		Collections.sort(passengers);
		
		UserAdapter uAdapterP = new UserAdapter(mActivity.getApplicationContext(), R.layout.taldaro_user_item, passengers, mActivity.getTypeface());
		passengersList.setAdapter(uAdapterP);
		
		return rootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);

		// The cast throws ClassCastException if the host is not a DetailSwipeActivity.
		mActivity = (DetailSwipeActivity) getActivity();
		
		//Set up Receivers to listen for background thread routines
		
		IntentFilter filterGetLocation = new IntentFilter(GET_LOCATION_EVENT);
		
		// The refresh action is registered on the activity, while results arrive through
		// LocalBroadcastManager. Both reach mReceiver, which branches on the action, and onDetach
		// must unregister both.
		IntentFilter filterRefresh = new IntentFilter("location_refresh_event");
		
		LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).registerReceiver(mReceiver, filterGetLocation);
		
		mActivity.registerReceiver(mReceiver, filterRefresh);
		
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

		super.setUserVisibleHint(isVisibleToUser);
		// On becoming visible, a reload starts only if no load is running and neither sync is
		// recent.
		if(isVisibleToUser) {
			mActivity.supportInvalidateOptionsMenu();
			
			if(!((TaldaroApp) mActivity.getApplicationContext()).isLoadingLocations() && !locationDetailLoadedRecently()){

				// This hint can arrive before the view exists. messageLayout is unset then, so the
				// reload is skipped.
				if(getView() != null) {
					
					messageLayout.setVisibility(View.VISIBLE);
					this.getLocation(mActivity.getLocationKey());
				}
			} 
			
			// Tracked every time the page becomes visible, whether or not a reload starts.
			mActivity.getMixpanelInstance().track(getResources().getString(R.string.kMixViewedTripPredictionsPage),null);
			
			
		} 
	}

	@Override
	public void onDetach() {
		
		super.onDetach();
		
		//Resets Loading Flag to False after Location Fragment Is no Longer in Context
		((TaldaroApp) mActivity.getApplicationContext()).setLoadingLocations(false);
		
		// Requests still queued for this fragment are dropped with it.
		if(locationVolley != null) {
			locationVolley.cancelAll(TAG);
		}
		
		LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).unregisterReceiver(mReceiver);
		
		// Unregistering a receiver that is not registered throws IllegalArgumentException. It is
		// logged and ignored.
		try {
			mActivity.unregisterReceiver(mReceiver);
			
		} catch (IllegalArgumentException e) {
			Log.w("TALDARO TRIP", "TALDARO TRIP :: RECEIVER :: EXCEPTION " + e.getMessage());
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		//Persist the loading message visibility across rotation
		if(getView() != null) {
			// Saved only when the view exists, since messageLayout is set in onCreateView.
			outState.putInt(MESSAGE_VISIBILITY, messageLayout.getVisibility());
		} 
	}
	
	protected final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	    	Bundle extras = intent.getExtras();
	    	
	    	if(intent.getAction().equals(GET_LOCATION_EVENT)) {
	    		
	    		// A missing "success" extra reads as false and is handled as a failure.
	    		if(!extras.getBoolean("success")) {
		    		
	    			mActivity.displayMessageToast(R.string.location_retrieval_issue);
		    		
		    	}else {
		    		
		    		// Recording the detail sync date makes locationDetailLoadedRecently return
		    		// true for the next location_refresh minutes.
		    		Proxy.getInstance().storeLocationDetailSyncDate(mActivity.getApplicationContext());
		    		
		    		//Initialize the GSON Builder/Converter
		    		GsonBuilder gsonb = new GsonBuilder();
		    		Gson gson = gsonb.create();  
		    		
		    		// Default Gson settings, so JSON keys must equal the TaldaroLocation field
		    		// names.
		    		location = gson.fromJson(extras.getString(LOCATION_JSON_EVENT), TaldaroLocation.class);
		    		
		    		List<Long> drivers = location.getPredictions().getDrivers(); 
		    		Collections.sort(drivers);
		    		
		    		List<Long> passengers = location.getPredictions().getPassengers();
		    		Collections.sort(passengers);
		    		
		    		//Reinitialize User Adapters with Existing Listview
		    		
		    		UserAdapter uAdapterP = (UserAdapter) passengersList.getAdapter();
		    		// Reuses the adapters built in onCreateView. clear followed by addAll replaces
		    		// their contents.
		    		uAdapterP.clear();
		    		uAdapterP.addAll(passengers);
		    		uAdapterP.notifyDataSetChanged();
		    		
		    		UserAdapter uAdapterD = (UserAdapter) driversList.getAdapter();
		    		uAdapterD.clear();
		    		uAdapterD.addAll(drivers);
		    		uAdapterD.notifyDataSetChanged();
		    		
		    		//Update Number of Otw users
		    		Integer dCount = drivers.size();
		    		Integer pCount = passengers.size();
		    		
		    		pcOtw.setText(pCount.toString());
		    		dcOtw.setText(dCount.toString());		
		    		
		    	}
	    		
	    		// Runs on both success and failure, so the message hides and the flag clears
	    		// either way and the next refresh can start.
	    		messageLayout.setVisibility(View.INVISIBLE);
		    	messageLayout.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.fade_out));
		    	
		    	((TaldaroApp) mActivity.getApplicationContext()).setLoadingLocations(false);
		    	
		    	mActivity.resetActionBar();
		    } else if (intent.getAction().equals("location_refresh_event")) {
		    	messageLayout.setVisibility(View.VISIBLE);
		    	getLocation(mActivity.getLocationKey());
		    }
	    }
	};
	
	
	/**
	 * Initialize a volley request queue if one does not exist
	 * Build a request up for a taldaro location and deliver it to volley queue
	 *
	 */
	public void getLocation(String key) {	
		// The flag lives in TaldaroApp, so only one location request runs app-wide. A call during
		// one is dropped and sends no broadcast.
		if(!((TaldaroApp) mActivity.getApplicationContext()).isLoadingLocations()) {
			
			// The app's shared queue is fetched once and reused for this fragment's later requests.
			if(locationVolley == null) {
				locationVolley = VolleySingleton.getInstance(mActivity.getApplicationContext()).getRequestQueue();	
			}
			
			// Volley calls only one of the two listeners per request, so sharing this intent
			// between them is fine.
			final Intent i = new Intent(GET_LOCATION_EVENT);
			
			((TaldaroApp) mActivity.getApplicationContext()).setLoadingLocations(true);
			
			Proxy.getInstance().getLocation(mActivity.getApplicationContext(), locationVolley, TAG, key,
                    new Response.Listener<String>() { 
                        @Override 
                        public void onResponse(String response) {  
        	
                        	i.putExtra("success", true);
	    	    	     	i.putExtra(LOCATION_JSON_EVENT, response);
	    	    	     	// Sent locally, which matches the LocalBroadcastManager registration
	    	    	     	// in onAttach.
	    	    	     	LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(i); 
                        	
                        	
                        } 
                    }, new Response.ErrorListener() { 
                        @Override 
                        public void onErrorResponse(VolleyError error) {
                        	
                        	//Broadcast Locations Failure
                        	i.putExtra("success", false);
	    	    	     	LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(i);
                        	
                        } 
                    });
		}
	}
	
	/**
	 * True if either the location sync or the detail sync falls within location_refresh minutes.
	 * minutesBetween truncates: with a value of 5, a sync 5 min 59 s ago counts as 5 and is
	 * recent, while 6 min is not.
	 */
	private boolean locationDetailLoadedRecently(){
		
		boolean loaded = false;
		
		DateTime current = new DateTime();
		DateTime lastSync = Proxy.getInstance().getLocationSyncDate(mActivity.getApplicationContext());
		DateTime lastDetailSync = Proxy.getInstance().getLocationDetailSyncDate(mActivity.getApplicationContext());
		
		if((lastSync != null && Minutes.minutesBetween(lastSync, current).getMinutes() <= getResources().getInteger(R.integer.location_refresh)) || (lastDetailSync != null && Minutes.minutesBetween(lastDetailSync, current).getMinutes() <= getResources().getInteger(R.integer.location_refresh))){
			
			loaded = true;
		}
		
		return loaded;
	}
}
