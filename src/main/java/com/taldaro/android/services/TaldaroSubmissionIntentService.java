/*
 * Handles four intent types on the IntentService worker thread: posting a trip, deleting a trip,
 * posting an arrival for the stored trip, and updating an eyewitness location. Each network call
 * goes through Proxy on a shared Volley queue. Its listeners later broadcast an intent whose
 * action equals the type, with a boolean "success", clear the application's submission-running
 * flag, and stop the service with that intent's start id. A LocationClient is connected at the
 * start of each intent. A successful trip submit uses it to add a geofence around the target, and
 * a cancel uses it to remove the geofences, and each add or remove result disconnects it. Trip
 * submits also start the activity-recognition service, and cancels stop it.
 */
package com.taldaro.android.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taldaro.android.TaldaroApp;
import com.taldaro.android.R;
import com.taldaro.android.common.TaldaroCoordinates;
import com.taldaro.android.common.TaldaroEW;
import com.taldaro.android.common.TaldaroTrip;
import com.taldaro.android.common.TaldaroTripResponse;
import com.taldaro.android.proxy.Proxy;
import com.taldaro.android.utils.TaldaroAlarms;
import com.taldaro.android.utils.VolleySingleton;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class TaldaroSubmissionIntentService extends IntentService implements
				 GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
				 LocationClient.OnAddGeofencesResultListener, LocationClient.OnRemoveGeofencesResultListener {
	
	
	/**
	 * Rebuilt at the start of each intent unless already connected. killLocationClient either
	 * disconnects it or drops the reference.
	 */
	private LocationClient mLocationClient;
	/**
	 * Holds the fence most recently built by addGeoFence.
	 */
	private Geofence geofence;
	/**
	 * Fetched lazily from VolleySingleton and reused for every request this instance makes.
	 */
	private RequestQueue tripVolley;
	/**
	 * Passed as the request tag to every Proxy call, so all requests from one service instance
	 * share the same tag object.
	 */
	private final Object TAG = new Object();
	private ArrayList<Geofence> mCurrentGeofences = new ArrayList<Geofence>();
	/**
	 * Extra key that carries the start id from onStartCommand to onHandleIntent.
	 */
	private static final String START_ID = "start_id";
	
	public TaldaroSubmissionIntentService() {
		super("TaldaroSubmissionIntentService");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is passed on without an id, and onHandleIntent then skips it.
		if (intent != null)
			intent.putExtra(START_ID, startId);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent!=null) {
			
			GsonBuilder gsonb = new GsonBuilder();
			final Gson gson = gsonb.create();
			
			((TaldaroApp)this.getApplicationContext()).setSubmissionProcessIsRunning(true);	
			// The callbacks stop the service with this intent's start id, which leaves later
			// queued intents alone.
			final int startId = intent.getIntExtra(START_ID, -1);
			
	    	// Connect early so the client exists when a submit response adds a geofence; connect()
	    	// returns before the connection is made. A client still connecting is let go first.
	    	if (mLocationClient==null || mLocationClient!=null && !mLocationClient.isConnected()) {
	    		if (mLocationClient!=null)
	    			mLocationClient.disconnect();
	        	// This service is both the connection and the failure listener, so connection
	        	// events go to the empty callbacks below.
	        	mLocationClient = new LocationClient(this.getApplicationContext(),this,this);
	            if (!mLocationClient.isConnected() && !mLocationClient.isConnecting()) {
	            	mLocationClient.connect();
	            }
	            
	    	}
				
			final String submissionType = intent.getStringExtra("intent_type");
			if (tripVolley==null)
				tripVolley = VolleySingleton.getInstance(this.getApplicationContext()).getRequestQueue();
			
			if (submissionType != null && submissionType.equals("submit_event")) {
				
				// The trip is parsed from the "trip_JSON" extra. The listener below captures it
				// and may update it.
				final TaldaroTrip mtrip = gson.fromJson(intent.getStringExtra("trip_JSON"), TaldaroTrip.class);
				final Intent bIntent = new Intent("submit_event");
				// Extras are captured now because the listener runs after this method has
				// returned. They carry the target as the float extras "trip_lat" and "trip_long".
				final Bundle extras = intent.getExtras();
	        	

	        	Proxy.getInstance().postTrip(mtrip, this.getApplicationContext(), tripVolley, TAG, 
					    new Response.Listener<JSONObject>() {
		            		
		            		@Override
		            		public void onResponse(JSONObject result) {
		            			TaldaroTripResponse response = gson.fromJson(result.toString(),TaldaroTripResponse.class);
		            			// A server-assigned trip id is used only when the trip has none;
		            			// an existing id is kept.
		            			if (mtrip.getId()==null)
		            				mtrip.setId(response.getTrip());
		            			
		            			// A prediction is posted but leaves the stored trip, target,
		            			// expiry alarm, geofence and activity recognition untouched.
		            			if (!mtrip.isPrediction()) {
			            			//update databases with current trip
									Proxy.getInstance().storeCurrentTrip(
												mtrip,getApplicationContext());
									
									// Bundle.getFloat gives 0.0f for a missing key, so absent
									// extras yield a target at 0,0.
									TaldaroCoordinates hc = new TaldaroCoordinates(
															extras.getFloat("trip_lat"),
															extras.getFloat("trip_long"));
									
									Proxy.getInstance().storeTargetCoordinates(hc, getApplicationContext());
									
									//add a trip timeout alarm
					        		TaldaroAlarms.registerExpireTripAlarm(getApplicationContext());
		
					        		//register geofence
					        		addGeoFence(hc); //adds to mCurrentGeofences and the location client
					        		
			        				//register an activity recognition service
						            Intent recoIntent = new Intent(
						            		getApplicationContext(), 
						            		TaldaroActivityRecognitionIntentService.class);
						            // The recognition service reads this type and requests
						            // activity updates.
						            recoIntent.putExtra("intent_type", "submit_event");
						            startService(recoIntent);
		            			}
					            ((TaldaroApp)getApplicationContext()).setSubmissionProcessIsRunning(false); //done			            
					            
					            //reset location sync dates
					            Proxy.getInstance().resetLocationSyncDate(getApplicationContext());
					            // Both sync dates are reset for predictions as well as real trips.
					            Proxy.getInstance().resetLocationSyncDetailDate(getApplicationContext());
		            
					            bIntent.putExtra("success", true);
						       	sendBroadcast(bIntent);						
						       	// stopSelf with this intent's id does nothing if a newer start has
						       	// arrived since.
						       	stopSelf(startId);
							}
						}, 
		            	new Response.ErrorListener() {
							@Override
						    public void onErrorResponse(VolleyError error) {
					            bIntent.putExtra("success", false);
						       	sendBroadcast(bIntent);
				            	((TaldaroApp)getApplicationContext()).setSubmissionProcessIsRunning(false); //done
						       	stopSelf(startId);
						     }
					    });
	        	
			} else if (submissionType != null && submissionType.equals("cancel_event")) {
				final Intent bIntent = new Intent("cancel_event");
				final Bundle extras = intent.getExtras();
				// The trip to delete is named by the "trip_id" extra.
				Proxy.getInstance().deleteTrip(
						extras.getString("trip_id"), 
						this.getApplicationContext(), tripVolley, TAG, 
					    new Response.Listener<JSONObject>() {
		            		
		            		@Override
		            		public void onResponse(JSONObject result) {
				        		//remove trip geofences
				        		removeAllGeoFences();

				        		// The expiry alarm is removed only when the delete succeeds.
				        		TaldaroAlarms.unregisterExpireTripAlarm(getApplicationContext()); //kill timeout alarm
		            			
					            bIntent.putExtra("success", true);
						       	sendBroadcast(bIntent);
					            ((TaldaroApp)getApplicationContext()).setSubmissionProcessIsRunning(false); //done
					            
					            //remove activity recognition service
					            Intent recoIntent = new Intent(getApplicationContext(), TaldaroActivityRecognitionIntentService.class);
					            recoIntent.putExtra("intent_type", "cancel_event");
					            // Activity recognition is stopped after the delete, whether it
					            // succeeded or not.
					            startService(recoIntent);
					            
						       	stopSelf(startId);
	
							}
						}, 
		            	new Response.ErrorListener() {
							@Override
						    public void onErrorResponse(VolleyError error) {
					            bIntent.putExtra("success", false);
						       	sendBroadcast(bIntent);
				            	((TaldaroApp)getApplicationContext()).setSubmissionProcessIsRunning(false); //done
				            	
				            	//remove activity recognition service
					            Intent recoIntent = new Intent(
					            		getApplicationContext(),
					            		TaldaroActivityRecognitionIntentService.class);
					            recoIntent.putExtra("intent_type", "cancel_event");
					            startService(recoIntent);
				            	
						       	stopSelf(startId);
							}
					    });
				// The local trip and target are cleared right after the delete is queued, before
				// any response, so they are cleared even when the delete fails.
				Proxy.getInstance().storeCurrentTrip(null,getApplicationContext());
				Proxy.getInstance().storeTargetCoordinates(null,getApplicationContext());
				
				//reset location sync date
				Proxy.getInstance().resetLocationSyncDate(getApplicationContext());

			} else if (submissionType != null && submissionType.equals("submit_arrival_event")) {
				// With no stored trip nothing is posted and no broadcast is sent; the flag is cleared.
				final TaldaroTrip trip = Proxy.getInstance().retrieveCurrentTrip(this.getApplicationContext());
				if (trip!=null) {
					
					trip.setArrived(true);
					// Arrival time is in whole seconds: for example 12345678 ms becomes 12345
					// after integer division.
					trip.setArrivalTime((new Date().getTime()/1000));
	 				final Intent bIntent = new Intent("submit_arrival_event");
		            if (tripVolley==null)
		            	tripVolley = VolleySingleton.getInstance(getApplicationContext()).getRequestQueue();
		            
					Proxy.getInstance().postTrip(trip, this.getApplicationContext(), tripVolley, TAG,
						    new Response.Listener<JSONObject>() {
			            		
			            		@Override
			            		public void onResponse(JSONObject result) {
			            			TaldaroTripResponse response = gson.fromJson(result.toString(),TaldaroTripResponse.class);
			            			// The response may carry a server id for a trip that had none;
			            			// the updated trip is then stored again.
			            			if (trip!=null) {
				            			if (trip.getId()==null)	
				            				trip.setId(response.getTrip());
			
				            	        Proxy.getInstance().storeCurrentTrip(trip, TaldaroSubmissionIntentService.this.getApplicationContext());
			            			}
			            			
							       	//reset location sync dates
			            	       Proxy.getInstance().resetLocationSyncDate(getApplicationContext());
							       Proxy.getInstance().resetLocationSyncDetailDate(getApplicationContext());
							       
			            	       // The expiry alarm is reset only after a successful arrival
			            	       // post.
			            	       TaldaroAlarms.resetExpireTripAlarm(getApplicationContext());
			            	       
			   	            	   bIntent.putExtra("success", true);
							       getApplicationContext().sendBroadcast(bIntent);
								   ((TaldaroApp)getApplicationContext()).setSubmissionProcessIsRunning(false); //done
							       stopSelf(startId);
		
								}
							}, 
				            	new Response.ErrorListener() {
									@Override
								    public void onErrorResponse(VolleyError error) {
					   	            	bIntent.putExtra("success", false);
									    getApplicationContext().sendBroadcast(bIntent);
							            ((TaldaroApp)getApplicationContext()).setSubmissionProcessIsRunning(false); //done
								       stopSelf(startId);

									}
							    });
				} else {
					((TaldaroApp)getApplicationContext()).setSubmissionProcessIsRunning(false); //nothing to post
				}
			} else if (submissionType != null && submissionType.equals("eyewitness_event")) {
	            if (tripVolley==null)
	            	tripVolley = VolleySingleton.getInstance(getApplicationContext()).getRequestQueue();

	            // The eyewitness body comes from the "ew_json" extra, and the target location from
	            // "location_id".
	            final TaldaroEW ew = gson.fromJson(intent.getStringExtra("ew_json"),TaldaroEW.class);
	 			
	            final Intent bIntent = new Intent("eyewitness_event");
				Proxy.getInstance().updateEyeWitnessLocation(
						this.getApplicationContext(),
						ew,
						intent.getStringExtra("location_id"),
						tripVolley,
						TAG,
						new Response.Listener<JSONObject>() {
		            		
		            		@Override
		            		public void onResponse(JSONObject result) {
							       //reset location sync dates
			            	       Proxy.getInstance().resetLocationSyncDate(getApplicationContext());
							       Proxy.getInstance().resetLocationSyncDetailDate(getApplicationContext());
							       
			   	            	   bIntent.putExtra("success", true);
							       getApplicationContext().sendBroadcast(bIntent);
								   ((TaldaroApp)getApplicationContext()).setSubmissionProcessIsRunning(false); //done
							       stopSelf(startId);
		
							}
						}, 
		            	new Response.ErrorListener() {
							@Override
						    public void onErrorResponse(VolleyError error) {
				   	            	bIntent.putExtra("success", false);
								    getApplicationContext().sendBroadcast(bIntent);
						            ((TaldaroApp)getApplicationContext()).setSubmissionProcessIsRunning(false); //done
							       stopSelf(startId);
							}
					    });
			} else {
				((TaldaroApp)getApplicationContext()).setSubmissionProcessIsRunning(false); //unknown type, nothing to do
			}

			}  
	}	

	
	/**
	 * A failed connection is ignored; later geofence calls then find the client unconnected.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}

	/**
	 * Geofences are added only from the submit response, not on connect.
	 */
	@Override
	public void onConnected(Bundle arg0) {
		//nothing to do here for now
	}

	/**
	 * Nothing is cleaned up here; killLocationClient handles the reference.
	 */
	@Override
	public void onDisconnected() {
		//nothing to do here for now
	}
	
	//add and remove geofences
	
    private PendingIntent getTransitionPendingIntent() {
        // Transitions are sent as a broadcast with this action. Request code 0 with
        // FLAG_UPDATE_CURRENT makes every call return a matching PendingIntent, so removeGeofences
        // can find fences added by an earlier instance.
        Intent intent = new Intent("trip_geofence_receiver_event");
        return PendingIntent.getBroadcast(
                getApplicationContext(), 0, intent,
               PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
	@Override
	public void onRemoveGeofencesByPendingIntentResult(int arg0,
			PendingIntent arg1) {	
		// Every geofence result, success or failure, ends the client's use; the status code is not
		// read.
		this.killLocationClient();
	}

	@Override
	public void onRemoveGeofencesByRequestIdsResult(int arg0, String[] arg1) {
		this.killLocationClient();
	}

	@Override
	public void onAddGeofencesResult(int arg0, String[] arg1) {
		this.killLocationClient();
	}
	
	/**
	 * A connected client is disconnected but kept, and an unconnected one is dropped. Either way
	 * the next intent finds it not connected and builds a new one.
	 */
	public void killLocationClient() {
		if (mLocationClient!=null && mLocationClient.isConnected())
			mLocationClient.disconnect();
		else if (mLocationClient!=null)
			mLocationClient = null;
	}
	
	
	private void addGeoFence(TaldaroCoordinates hc) {
    	if (mLocationClient!=null && mCurrentGeofences!=null) {
			// The request id is always "0", so a new fence replaces any fence already registered
			// under that id. The radius is read in meters from the geo_radius resource, and
			// responsiveness is 100 ms.
			geofence = new Geofence.Builder().setRequestId(Integer.toString(0))
				    .setNotificationResponsiveness(100)
				    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER|Geofence.GEOFENCE_TRANSITION_EXIT)
				    .setCircularRegion(hc.getLatitude(), hc.getLongitude(),getResources().getInteger(R.integer.geo_radius))
				    .setExpirationDuration(Geofence.NEVER_EXPIRE)
				    .build();
			
			// The whole list is re-sent on each add. It holds only the newest fence, since a fence
			// left from an earlier trip would replace it under the same request id.
			mCurrentGeofences.clear();
			mCurrentGeofences.add(0,geofence);
			// The outcome arrives in onAddGeofencesResult, which then disconnects the client.
			mLocationClient.addGeofences(mCurrentGeofences, this.getTransitionPendingIntent(), this);
    	}

	}
	
	/**
	 * This removes every fence registered with the transition PendingIntent, not only those in the
	 * list, and it leaves mCurrentGeofences unchanged.
	 */
	private void removeAllGeoFences() {
		
		if (mLocationClient!=null && mCurrentGeofences!=null)
			mLocationClient.removeGeofences(this.getTransitionPendingIntent(), this);
		
	}
}
