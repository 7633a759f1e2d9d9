/*
 * Lets the user pick a destination and a morning arrival time for the next day, then hands that
 * prediction to a background submission service and closes. The location spinner needs two things
 * before it can be filled: a device location and the locations map. The device location comes from
 * the app object or, if that is empty, from a location client whose onConnected carries on the
 * setup. The map comes from Proxy's stored copy or from a Volley request; that request's result
 * goes out as an ACTION_LOCATIONS broadcast, which mReceiver turns into setupSpinner. An app-wide
 * loading flag stops a second request from starting while one is running.
 */
package com.taldaro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.taldaro.android.base.TaldaroBaseActivity;
import com.taldaro.android.base.TaldaroButton;
import com.taldaro.android.base.TaldaroLocationSpinner;
import com.taldaro.android.common.TaldaroLocation;
import com.taldaro.android.common.TaldaroTrip;
import com.taldaro.android.proxy.Proxy;
import com.taldaro.android.services.TaldaroSubmissionIntentService;
import com.taldaro.android.utils.VolleySingleton;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.HashMap;

import net.simonvt.timepicker.TimePicker;

public class TaldaroPredictionActivity extends TaldaroBaseActivity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Device position passed to the spinner. It is null until it is taken from the app object or
	 * from the location client in onConnected.
	 */
	private Location lastRecordedLocation;
	/**
	 * Parsed from the locations JSON. Whether it is null decides if setupSpinner or
	 * loadSpinnerLocations runs.
	 */
	private HashMap<String,TaldaroLocation> locations;
	private RequestQueue locationsVolley;
	ArrayAdapter<TaldaroLocation> selectorAdapter;

	private TaldaroLocation selectedLocation;
	private TaldaroLocationSpinner locationsSpinner;

	/**
	 * Must match both the filter registered in onResume and the intents built in
	 * loadSpinnerLocations.
	 */
	final String ACTION_LOCATIONS = "com.taldaro.android.TaldaroPredictionActivity.LOCATIONS";

	private LocationClient mLocationClient;

	/**
	 * Identity object handed to Proxy.getAllLocations as the tag of the locations request.
	 */
	private final Object TAG = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Null when no stored copy exists yet; onResume then decides whether to start a load.
		locations = Proxy.getInstance().retrieveLocations(this.getApplicationContext());
		lastRecordedLocation = ((TaldaroApp) getApplicationContext()).getLastRecordedLocation();

		setContentView(R.layout.taldaro_prediction_activity);

		TextView taldaroPredictionTargetText = (TextView) findViewById(R.id.taldaroSpinnerTargetText);
		taldaroPredictionTargetText.setTypeface(getTypeface(),Typeface.BOLD);

		TextView taldaroPredictionTimeText = (TextView) findViewById(R.id.taldaroPredictionTimeText);
		taldaroPredictionTimeText.setTypeface(getTypeface(),Typeface.BOLD);

		final TimePicker predictionTimePicker = (TimePicker) findViewById(R.id.predictionTimePicker);

		// The picker starts at 6:00, its hour spinner is limited to 6 through 9, and the AM/PM
		// spinner is capped at its first value and disabled, so only those morning hours can be
		// chosen.
		predictionTimePicker.setCurrentHour(6);
		predictionTimePicker.setCurrentMinute(0);

		predictionTimePicker.getHourSpinner().setMaxValue(9);
		predictionTimePicker.getHourSpinner().setMinValue(6);

		predictionTimePicker.getAmPmSpinner().setMaxValue(0);
		predictionTimePicker.getAmPmSpinner().setEnabled(false);

		TaldaroButton submitButton = (TaldaroButton) findViewById(R.id.submitPrediction);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Taps are ignored while the app-wide loading flag is set or no location is
				// selected, so nothing is submitted before the spinner is filled.
				if(!((TaldaroApp) getApplicationContext()).isLoadingLocations() && selectedLocation != null) {

					// For example, 7:30 on the picker becomes tomorrow at 07:30:00 local time, in
					// milliseconds.
					long time = calculatePredictionTime(predictionTimePicker.getCurrentHour(), predictionTimePicker.getCurrentMinute());
					submitPrediction(time, selectedLocation.getId());
					displayMessageGreenToast(R.string.prediction_recorded);

					// The screen closes right after the hand-off, because the submission itself
					// runs in the service.
					finish();

				}

			}
		});

	}


	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter locationsFilter = new IntentFilter(ACTION_LOCATIONS);
		// Registered on every resume and removed in onPause, so broadcasts sent while paused are
		// not seen here.
		this.registerReceiver(mReceiver, locationsFilter);

		// If the current hour is earlier than the default_trip_end resource value, the activity
		// finishes, yet the rest of this method still runs in the same call.
		if(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < this.getResources().getInteger(R.integer.default_trip_end)) {

			finish();

		}

		if(lastRecordedLocation == null) {

			// A new client is built when none exists or the old one is not connected, with this
			// activity as both callbacks.
			if(mLocationClient == null || (mLocationClient != null && !mLocationClient.isConnected())) {

				mLocationClient = new LocationClient(getApplicationContext(),this,this);

				if(! mLocationClient.isConnected() && !mLocationClient.isConnecting()) {

					mLocationClient.connect();

				}

			}

		} else {

			if(locations == null) {

				//Assume locations are still being loaded in the background
				if(!((TaldaroApp) getApplicationContext()).isLoadingLocations()) {

					loadSpinnerLocations();

				}

			} else {

				// Both inputs are ready, so the spinner is filled at once.
				setupSpinner();

			}

		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		try {

			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered; that case is only logged.
			unregisterReceiver(mReceiver);

		} catch(IllegalArgumentException e) {

			Log.w("TALDARO TRIP","TALDARO PREDICTION ACTIVITY :: RECEIVER :: EXCEPTION " + e.getMessage());

		}

		// onResume connects a new client while no location is held.
		if(mLocationClient != null) {

			mLocationClient.disconnect();

		}

	}


	protected final BroadcastReceiver mReceiver = new BroadcastReceiver()  {

		public void onReceive(Context context, Intent intent) {

			Bundle extras = intent.getExtras();

			if (intent.getAction().equals(ACTION_LOCATIONS)) {

				// Both Volley callbacks set the success extra. On success the map is read back
				// from Proxy, where onResponse stored it.
				if(!extras.getBoolean("success")) {

					displayMessageToast(R.string.locations_retrieval_issue);

				} else {

					locations  = Proxy.getInstance().retrieveLocations(getApplicationContext());
					setupSpinner();

				}

			}

		}

	};


	/**
	 * Does nothing when locations already exist. Sets the app-wide loading flag before the request
	 * and clears it in both callbacks, so other callers treat the load as still running until
	 * then.
	 */
	private void loadSpinnerLocations() {

		if(locations == null)  {

			if(locationsVolley == null) {

				locationsVolley = VolleySingleton.getInstance(this.getApplicationContext()).getRequestQueue();

			}

			((TaldaroApp) getApplicationContext()).setLoadingLocations(true);

			Proxy.getInstance().getAllLocations(this.getApplicationContext(), locationsVolley, TAG, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {

					GsonBuilder gsonb = new GsonBuilder();
					Gson gson = gsonb.create();

					// TypeToken keeps the generic key and value types Gson needs to build a map of
					// TaldaroLocation values instead of raw maps.
					Type hashType = new TypeToken<HashMap<String,TaldaroLocation>>() {
					}.getType();

					locations = gson.fromJson(response, hashType);
					((TaldaroApp) getApplicationContext()).setLoadingLocations(false);

					Intent i = new Intent(ACTION_LOCATIONS);

					// Gson yields null for an empty body, and a null result counts as failure: the
					// broadcast carries success false and the activity closes.
					if(locations != null) {

						Proxy.getInstance().setLocations(locations, getApplicationContext());
						i.putExtra("success", true);
						sendBroadcast(i);

					} else {

						i.putExtra("success", false);
						sendBroadcast(i);
						finish();


					}
				}

			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {

					// A network error is reported like an unparseable body, but the activity stays
					// open; the receiver then shows the retrieval toast.
					Intent i = new Intent(ACTION_LOCATIONS);
					i.putExtra("success", false);
					sendBroadcast(i);

					Log.w("TALDARO", "DEFAULT TRIP NOTIFICATION :: " + error.getMessage());
					((TaldaroApp) getApplicationContext()).setLoadingLocations(false);

				}

			});

		}

	}

	private void setupSpinner() {

		// populate gets the map, typeface and device location. Each selection stores the matching
		// entry from getItems into selectedLocation, which the submit button requires.
		locationsSpinner = (TaldaroLocationSpinner) findViewById(R.id.locations_spinner);
		locationsSpinner.populate(locations, getTypeface(), lastRecordedLocation);

		locationsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				selectedLocation =  (TaldaroLocation) locationsSpinner.getItems().get(position);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }

		});

	}

	/**
	 * Keeps the chosen clock time but moves it to tomorrow. A day is added first, then hour and
	 * minute are set and seconds zeroed, so 8:15 picked at 22:00 gives tomorrow 08:15:00.
	 */
	private long calculatePredictionTime(int hours, int minutes)  {

		Calendar calendar = Calendar.getInstance();

		calendar.add(Calendar.DAY_OF_YEAR, 1);
		calendar.set(Calendar.HOUR_OF_DAY, hours);
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND, 0);

		return calendar.getTimeInMillis();
	}

	public void submitPrediction(long time, String locationId) {

		TaldaroTrip mtrip = new TaldaroTrip();
		mtrip.setType(Proxy.getInstance().getUserType(getApplicationContext()));
		// The trip holds arrival time in whole seconds; 1,700,000,000,123 ms divided by 1000 gives
		// 1,700,000,000.
		Long arrivalTime = time/1000;
		mtrip.setArrivalTime(arrivalTime);
		mtrip.setLocation(locationId);
		mtrip.setArrived(false);
		mtrip.setPrediction(true);

		// The trip travels to the service as a JSON string extra, next to an intent_type extra of
		// submit_event.
		Intent si = new Intent(this,TaldaroSubmissionIntentService.class);
		GsonBuilder gsonb = new GsonBuilder();
		Gson gson = gsonb.create();

		String mTripJson = gson.toJson(mtrip,TaldaroTrip.class);
		si.putExtra("trip_JSON",mTripJson);
		si.putExtra("intent_type", "submit_event");
		startService(si);

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())  {

			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);

		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult conn) {

		// Without a connection no device location can be obtained, so the screen closes.
		finish();

	}

	@Override
	public void onConnected(Bundle bundle) {

		// The last known location is saved through Proxy, then the same choice onResume makes
		// follows: fill the spinner if the map exists, or else start a load unless one is already
		// running.
		if(mLocationClient != null && mLocationClient.isConnected()) {

			lastRecordedLocation =  mLocationClient.getLastLocation();
			Proxy.getInstance().setLastRecordedLocation(lastRecordedLocation, getApplicationContext());

			if(locations != null) {

				setupSpinner();

			} else if(!((TaldaroApp) getApplicationContext()).isLoadingLocations()) {

				loadSpinnerLocations();

			}

		}

	}

	@Override
	public void onDisconnected() {	}

}
