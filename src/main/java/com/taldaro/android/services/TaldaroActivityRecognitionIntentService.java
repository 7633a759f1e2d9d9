/*
 * Each intent starts or stops activity-recognition updates that are delivered to
 * RecognitionIntentService through a PendingIntent with action "action_activity_recognition". When
 * the shared client from TaldaroApp is already connected, the request or removal happens at once.
 * Otherwise a new client is built, stored back in TaldaroApp, and connected, and the inner
 * callback finishes the work in onConnected. The client, submission type, PendingIntent and start
 * id are fields that onHandleIntent sets and the callback reads later. A lost or failed connection
 * sets the application's moving flag to true and stops the service.
 */
package com.taldaro.android.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.taldaro.android.TaldaroApp;
import com.taldaro.android.geofence.RecognitionIntentService;

/**
 * Starts or stops activity-recognition updates according to the "intent_type" extra
 * ("submit_event" or "cancel_event"); other values do nothing. The client is kept in TaldaroApp so
 * it outlasts each run of this service.
 */
public class TaldaroActivityRecognitionIntentService extends IntentService {
	
	
	/**
	 * Taken from TaldaroApp at the start of each intent and written back after every change, so
	 * the application keeps the last client this service used.
	 */
	private ActivityRecognitionClient mRecognitionClient;
	/**
	 * One listener object serves as both the connection and the failure callback for every client
	 * this instance creates.
	 */
	private RecognitionCallback mRecognitionCallback = new RecognitionCallback();
	/**
	 * Rebuilt on each intent with the same component, action and request code 0. Android therefore
	 * matches it to the PendingIntent from an earlier run, so removeActivityUpdates can cancel
	 * updates that an earlier run requested.
	 */
	private PendingIntent mActivityRecognitionPendingIntent;
	/**
	 * Read by onConnected after connect completes. It holds the type of the most recently handled
	 * intent, not necessarily the one that started the connection.
	 */
	private String submissionType;
	/**
	 * Passed to requestActivityUpdates as the detection interval in milliseconds.
	 */
	private final int ACTIVITY_UPDATES_INTERVAL = 5000; // 5 seconds
	/**
	 * Extra key that carries the start id from onStartCommand to onHandleIntent, because the
	 * worker thread receives only the intent.
	 */
	private static final String START_ID = "start_id";
	/**
	 * The start id of the intent handled last. Stopping with it leaves later queued intents alone.
	 */
	private int startId;
    
	public TaldaroActivityRecognitionIntentService() {
		super("TaldaroActivityRecognitionIntentService");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so the id travels inside the intent's
		// extras.
		intent.putExtra(START_ID, startId);
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		mRecognitionClient = ((TaldaroApp)this.getApplicationContext()).getAppRecognitionClient();
		this.startId = intent.getIntExtra(START_ID, -1);
		Intent rIntent = new Intent(this.getApplicationContext(), RecognitionIntentService.class);
		rIntent.setAction("action_activity_recognition");
        mActivityRecognitionPendingIntent = PendingIntent.getService(this.getApplicationContext(), 0, rIntent,PendingIntent.FLAG_UPDATE_CURRENT);	
        
        
        this.submissionType = intent.getStringExtra("intent_type");
        if (this.submissionType != null && this.submissionType.equals("submit_event"))
        	this.connectRecognitionClient();
        else if (this.submissionType != null && this.submissionType.equals("cancel_event"))
        	this.disconnectRecognitionClient();

	}
	
    private void connectRecognitionClient() {
    
    	// An unconnected client is replaced, and updates are requested from onConnected once
    	// connect completes. A client still connecting is let go first.
    	if (mRecognitionClient==null || mRecognitionClient!=null && !mRecognitionClient.isConnected()) {
        	if (mRecognitionClient != null)
        		mRecognitionClient.disconnect();
        	mRecognitionClient = new ActivityRecognitionClient(this.getApplicationContext(),
                    mRecognitionCallback,
                    mRecognitionCallback);
            
            ((TaldaroApp)this.getApplicationContext()).setAppRecognitionClient(mRecognitionClient);
            
            // A freshly built client is neither connected nor connecting, so connect is called
            // here.
            if (!mRecognitionClient.isConnected() && !mRecognitionClient.isConnecting()) {
            	mRecognitionClient.connect();
            }
    	}
    	else {
        	// The client is already connected, so updates are requested at once and no callback is
        	// awaited.
        	mRecognitionClient.requestActivityUpdates(ACTIVITY_UPDATES_INTERVAL, //every 5 seconds?
        			mActivityRecognitionPendingIntent);
            ((TaldaroApp)this.getApplicationContext()).setAppRecognitionClient(mRecognitionClient);
        	this.stopSelf(startId);
    	}
    }
    
    
    private void disconnectRecognitionClient() {
    	
    	// A connected client can remove the updates tied to the matching PendingIntent and
    	// disconnect immediately.
    	if (mRecognitionClient!=null && mRecognitionClient.isConnected()) {
    		mRecognitionClient.removeActivityUpdates(mActivityRecognitionPendingIntent);
    		mRecognitionClient.disconnect();
            ((TaldaroApp)this.getApplicationContext()).setAppRecognitionClient(mRecognitionClient);
    	}
    	else {
        	// Nothing can be removed without a connection, so connect a new client and let
        	// onConnected perform the cancel. A client still connecting is let go first.
        	if (mRecognitionClient != null)
        		mRecognitionClient.disconnect();
        	mRecognitionClient = new ActivityRecognitionClient(this.getApplicationContext(),
                    mRecognitionCallback,
                    mRecognitionCallback);
            
            ((TaldaroApp)this.getApplicationContext()).setAppRecognitionClient(mRecognitionClient);
            
            if (!mRecognitionClient.isConnected() && !mRecognitionClient.isConnecting()) {
            	mRecognitionClient.connect();
            }
    	}
		this.stopSelf(startId);
    }
    
    private class RecognitionCallback implements
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
    	
    	@Override
        public void onConnected(Bundle dataBundle) {
            // Guards against a callback that arrives after the client has already dropped its
            // connection.
            if (mRecognitionClient.isConnected() ) {
            	
            	if (submissionType != null && submissionType.equals("submit_event"))
            		mRecognitionClient.requestActivityUpdates(ACTIVITY_UPDATES_INTERVAL, //every 5 seconds
            				mActivityRecognitionPendingIntent);
                else if (submissionType != null && submissionType.equals("cancel_event")) {
                    // Removal needs the same PendingIntent as the request; the rebuilt field
                    // matches it.
                    mRecognitionClient.removeActivityUpdates(mActivityRecognitionPendingIntent);
                    mRecognitionClient.disconnect();
                }
                
                ((TaldaroApp)getApplicationContext()).setAppRecognitionClient(mRecognitionClient);
                
        		stopSelf(startId);
            }
        }
 
        /**
         * Loss of connection and failure to connect take the same path: the moving flag is set to
         * true and the service stops with the last start id.
         */
        @Override
        public void onDisconnected() {
            ((TaldaroApp)getApplicationContext()).setMoving(true);
            stopSelf(startId);
        }
 
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
        	((TaldaroApp)getApplicationContext()).setMoving(true);
            stopSelf(startId);
        }
    }
	
	
}
