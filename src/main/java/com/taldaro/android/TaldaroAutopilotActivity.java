/*
 * Lets the user set up a daily trip by choosing one stored destination and geocoding a typed
 * origin address, or clear a trip that is already stored. A lookup starts in calculateCoordinates,
 * goes through Proxy on a shared request queue, and comes back through a local broadcast to
 * mReceiver. From there showAddressMap parses the JSON and asks the user to confirm the address in
 * a map dialog. A Yes answer fills formattedAddress and startCoordinates and reveals the submit
 * button; submitDefaultTrip then stores the trip and registers its alarms. When a trip is already
 * stored, the screen opens locked and offers only reset, which clears the trip and unlocks the
 * inputs.
 */
package com.taldaro.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.taldaro.android.base.ActionEditText;
import com.taldaro.android.base.TaldaroBaseActivity;
import com.taldaro.android.base.TaldaroButton;
import com.taldaro.android.base.TaldaroLocationSpinner;
import com.taldaro.android.base.TaldaroTextView;
import com.taldaro.android.common.TaldaroCoordinates;
import com.taldaro.android.common.TaldaroDefaultTrip;
import com.taldaro.android.common.TaldaroLocation;
import com.taldaro.android.proxy.Proxy;
import com.taldaro.android.utils.TaldaroAlarms;
import com.taldaro.android.utils.TaldaroUtility;
import com.taldaro.android.utils.VolleySingleton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that allows the user to define a daily trip.
 * 
 */
public class TaldaroAutopilotActivity extends TaldaroBaseActivity  {
	
	private ActionEditText addressText;
	private TaldaroButton calculateCoordinates;
	private TaldaroButton submitDefaultTripButton;
	private TaldaroButton resetDefaultTripButton;
	private ProgressBar coordinatesProgress;
	/**
	 * App-wide last known position, handed to the spinner when it is populated.
	 */
	private Location lastRecordedLocation;
	private TaldaroLocationSpinner locationsSpinner;
	/**
	 * Kept in step with the spinner by its selection listener and used as the trip's end location
	 * on submit.
	 */
	private TaldaroLocation selectedLocation;
	/**
	 * Stored trip read in onCreate; when it is non-null the inputs start locked and only the reset
	 * button shows.
	 */
	private TaldaroDefaultTrip defaultTrip;
	/**
	 * Set only when the user answers Yes in the confirmation dialog, or restored from the saved
	 * bundle after rotation.
	 */
	private TaldaroCoordinates startCoordinates;
	/**
	 * Formatted address from the accepted geocoding result, not the raw text the user typed.
	 */
	private String formattedAddress;
	/**
	 * Fetched from the shared singleton on the first lookup and reused for later ones.
	 */
	private RequestQueue autopilotVolley;
	/**
	 * Passed to Proxy as the request tag; being a fresh Object for each activity instance, it
	 * matches no other instance's tag.
	 */
	private final Object TAG = new Object();
	/**
	 * Latest confirmation dialog, kept so that onStop can dismiss it.
	 */
	private AlertDialog dialog;
	private ImageLoader mImageLoader;
	
	/**
	 * Stored locations keyed by string; a null map makes onCreate finish before any view is built.
	 */
	private HashMap<String, TaldaroLocation> locations;

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate.
	 */
	private final String SUBMIT_STATE = "submit_state";
	private final String START_ADDRESS = "start_address";
	private final String START_LATITUDE = "start_latitude";
	private final String START_LONGITUDE = "start_longitude";
	/**
	 * Action of the local broadcast that carries a lookup result from the network callbacks to
	 * mReceiver.
	 */
	private final String COORDINATES_EVENT = "coordinates_event";
	/**
	 * Extra holding the raw response string; it is present only when "success" is true.
	 */
	private final String COORDINATES_EVENT_RESULT = "coordinates_event_result";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the soft keyboard closed when the screen first opens, even though the address
		// field can take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Locations are loaded before the views; a null result means there is nothing to choose
		// from.
		locations = Proxy.getInstance().retrieveLocations(getApplicationContext());		
		super.onCreate(savedInstanceState);
		
		if (locations == null) {
			// finish only schedules the close, so onCreate still returns normally but skips every
			// step in the else branch.
			finish();
		} else {
			lastRecordedLocation = ((TaldaroApp)getApplicationContext()).getLastRecordedLocation();
			IntentFilter coordinatesFilter = new IntentFilter(COORDINATES_EVENT);
			// Lookup results come back as COORDINATES_EVENT local broadcasts, which stay inside the
			// app, and reach the views through mReceiver. The receiver stays registered until
			// onDestroy.
			LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, coordinatesFilter);
			
			// Null here means no default trip is stored yet.
			defaultTrip = Proxy.getInstance().retrieveDefaultTrip(getApplicationContext());
			// setup image loader
			mImageLoader = VolleySingleton.getInstance(this).getImageLoader(); 
							
			setContentView(R.layout.taldaro_autopilot_activity);
			
			// Setup view's UI
			TextView taldaroAutopilotTargetText = (TextView) findViewById(R.id.taldaroAutopilotTargetText);
			taldaroAutopilotTargetText.setTypeface(getTypeface(), Typeface.BOLD);

			TextView taldaroAutopilotOriginText = (TextView) findViewById(R.id.taldaroAutopilotOriginText);
			taldaroAutopilotOriginText.setTypeface(getTypeface(), Typeface.BOLD);
			
			// Load spinner list from the stored locations.
			locationsSpinner = (TaldaroLocationSpinner)findViewById(R.id.locations_spinner);
			locationsSpinner.populate(locations, getTypeface(), lastRecordedLocation);
			// Add a listener to handle selection events
			locationsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The spinner position indexes the spinner's item list, so selectedLocation
					// always matches the entry on display.
					selectedLocation = (TaldaroLocation) locationsSpinner.getItems().get(position);
				}
			});
			
			// Wire up events for user interaction
			addressText = (ActionEditText)findViewById(R.id.taldaroAutopilotOriginAddress);
			addressText.setTypeface(getTypeface());
			addressText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        // The keyboard's Send action runs the same lookup as the calculate button;
			        // returning true consumes it, and any other action falls through to default
			        // handling.
			        if (actionId == EditorInfo.IME_ACTION_SEND) {
						calculateCoordinates(addressText.getText().toString());
			            return true;
			        }
			        return false;
			    }
			});		
			
			// Trip Calculate Button Hooks
			coordinatesProgress = (ProgressBar) findViewById(R.id.calculation_progress_bar);			
			calculateCoordinates = (TaldaroButton) findViewById(R.id.calculateCoordinates);
			calculateCoordinates.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					calculateCoordinates(addressText.getText().toString());
				}
			});
			
			// Trip submit button hooks
			submitDefaultTripButton = (TaldaroButton) findViewById(R.id.enableAutopilotTrip);
			submitDefaultTripButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					submitDefaultTrip();
				}
			});
			coordinatesProgress = (ProgressBar) findViewById(R.id.calculation_progress_bar);
			
			// Trip reset button hooks
			resetDefaultTripButton = (TaldaroButton) findViewById(R.id.resetAutopilotTrip);
			resetDefaultTripButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					resetDefaultTrip();
				}
			});				
			
			// Set correct button to display
			if (defaultTrip != null) {
				// Disable location selection
				locationsSpinner.setSelection(locationsSpinner.getLocationNames().indexOf(defaultTrip.getEndLocation().getName()));
				// The spinner entry is found by matching the stored end location's name against
				// getLocationNames, then locked so the destination cannot change.
				locationsSpinner.setEnabled(false);
				// Disable address entry
				addressText.setText(((TaldaroDefaultTrip) defaultTrip).getStartAddress());
				addressText.setEnabled(false);
				// With a trip stored, only reset is offered; calculate and submit are hidden until
				// resetDefaultTrip shows calculate again.
				calculateCoordinates.setVisibility(View.GONE);
				submitDefaultTripButton.setVisibility(View.GONE);
				resetDefaultTripButton.setVisibility(View.VISIBLE);
			}
			
			// Re-set visibility for screen rotation
			if (savedInstanceState != null) {
				// The submit button's visibility and the accepted address survive a rotation. They
				// are written in onSaveInstanceState.
				if (savedInstanceState.containsKey(SUBMIT_STATE) && savedInstanceState.getBoolean(SUBMIT_STATE) == true) {
					this.submitDefaultTripButton.setVisibility(View.VISIBLE);
				}
				// getString yields null when no address was accepted before the rotation.
				formattedAddress = savedInstanceState.getString(START_ADDRESS);
				// Latitude and longitude are always written as a pair, so checking one key is
				// enough.
				if (savedInstanceState.containsKey(START_LATITUDE)) {
					startCoordinates = new TaldaroCoordinates(savedInstanceState.getDouble(START_LATITUDE), savedInstanceState.getDouble(START_LONGITUDE));
				}
			}
			
			// Final activity setup
			setupActionBar();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // The submit button is made visible by lockInFormattedAddress or by the rotation restore
	    // in onCreate, so this flag carries that state across.
	    outState.putBoolean(SUBMIT_STATE, (submitDefaultTripButton.getVisibility() == View.VISIBLE));
	    outState.putString(START_ADDRESS, formattedAddress);
	    // Coordinates are written only once an address has been accepted, which is why onCreate
	    // checks for START_LATITUDE before rebuilding them.
	    if (startCoordinates != null) {
	    	outState.putDouble(START_LATITUDE, startCoordinates.getLatitude());
	    	outState.putDouble(START_LONGITUDE, startCoordinates.getLongitude());
	    }
	}
	
	/**
	 * Calculate coordinates for a given address.
	 * @param address User entered address.
	 */
	private void calculateCoordinates(String address)
	{
		// The keyboard is hidden on every attempt, including the empty-address case.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(addressText.getWindowToken(), 0);
		// Only a literally empty string is rejected; text made of spaces alone goes on to the
		// lookup.
		if (address.equals("")) {
			displayMessageToast(R.string.no_address);
		} else {
			// Style display for user feedback
			coordinatesProgress.setVisibility(View.VISIBLE);
			// Progress stays visible and the button disabled until mReceiver handles the result
			// broadcast, so only one lookup runs at a time from this button.
			calculateCoordinates.setEnabled(false);
			// The queue is taken from the application-context singleton, so it outlives this
			// activity.
			if (autopilotVolley == null) {
				autopilotVolley = VolleySingleton.getInstance(this.getApplicationContext()).getRequestQueue();				
			}
			
			try {
				// The address is URL-encoded as UTF-8 before sending; for example "12 Main St"
				// becomes "12+Main+St".
				Proxy.getInstance().getAddressCoordinates(this.getApplicationContext(), 
					autopilotVolley,
					URLEncoder.encode(address, "utf-8"),
					TAG,
					new Response.Listener<String>()
					{
						@Override
						public void onResponse(String result)
						{
							// The callback does not touch views itself; it repackages the response
							// string as a local broadcast for mReceiver.
							Intent i = new Intent(COORDINATES_EVENT);
							i.putExtra("success", true);
							i.putExtra(COORDINATES_EVENT_RESULT, result);
							LocalBroadcastManager.getInstance(TaldaroAutopilotActivity.this).sendBroadcast(i);
						}
					},
					new Response.ErrorListener() 
					{
						@Override
						public void onErrorResponse(VolleyError error)
						{
							error.printStackTrace();
							// A failure sends the same action with success set to false and no
							// result extra.
							Intent i = new Intent(COORDINATES_EVENT);
							i.putExtra("success", false);
							LocalBroadcastManager.getInstance(TaldaroAutopilotActivity.this).sendBroadcast(i);
						}
					});
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

		}
	}

	/**
	 * When the user makes the formatted address official.
	 */
	private void lockInFormattedAddress() {
		// Replaces whatever the user typed with the accepted formatted address, then offers the
		// submit step.
		addressText.setText(formattedAddress);		
		submitDefaultTripButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Send the trip object to the database for saving.
	 */
	private void submitDefaultTrip()
	{
		// Built from the destination currently selected and the address and coordinates from the
		// last accepted dialog answer.
		defaultTrip = new TaldaroDefaultTrip(selectedLocation, startCoordinates, formattedAddress);
		// Save Default Trip
		Proxy.getInstance().storeDefaultTrip(defaultTrip, this.getApplicationContext());
		// Register Alarm
		TaldaroAlarms.registerDeafaultTripAlarms(this.getApplicationContext());
		// Recalculate Mix SuperProperties
		TaldaroUtility.recordMixpanelAutoPilotSuperProperties(getApplicationContext(), mixpanel);
		// MIXPANEL - Tracking Enabled Routes
		mixpanel.track(getResources().getString(R.string.kMixEnabledDailyRoute), null);
		// Notify user and finish Activity
		displayMessageGreenToast(R.string.default_trip_recorded);
		// Closing the screen right after saving means the locked view for the stored trip is only
		// seen on the next visit.
		finish();
	}
	
	/**
	 * Clear the stored default trip and re-enable editing.
	 */
	private void resetDefaultTrip() {
			// Clear Default Trip
			Proxy.getInstance().storeDefaultTrip(null, this.getApplicationContext());
			// Sent after the stored trip is cleared, then the spinner is refreshed, moved back to
			// its first entry and unlocked.
			resetActivityLiteners();
			((BaseAdapter)locationsSpinner.getAdapter()).notifyDataSetChanged();
			// Position 0 is the spinner's first entry, so the listener reassigns selectedLocation
			// to it.
			locationsSpinner.setSelection(0);
			locationsSpinner.setEnabled(true);
			
			// Enable address entry
			addressText.setText("");
			addressText.setEnabled(true);
			calculateCoordinates.setVisibility(View.VISIBLE);
			resetDefaultTripButton.setVisibility(View.GONE);
			// Unregister Alarm
			TaldaroAlarms.unregisterDeafaultTripAlarms(this.getApplicationContext());		
			// Recalculate Mix SuperProperties
			TaldaroUtility.recordMixpanelAutoPilotSuperProperties(getApplicationContext(), mixpanel);
			// MIXPANEL - Tracking Disabled Routes
			mixpanel.track(getResources().getString(R.string.kMixDisableDailyRoute), null);
			// Analytics properties are recomputed after the alarms are removed, so they reflect
			// the now empty trip state.
			displayMessageGreenToast(R.string.default_trip_reset);
	}	
	
	/**
	 * Broadcast a cancel event for the default trip listeners.
	 */
	private void resetActivityLiteners() {
		// logic only for when a trip is not currently occurring.
		if (((TaldaroApp)getApplicationContext()).getCurrentTrip() == null) {
			// Unlike the coordinates event, this one goes out through sendBroadcast to the whole
			// system, carrying both end and cancel flags.
			Intent intent = new Intent("default_trip_start_event");
			intent.putExtra("default_trip_end_event", true);
			intent.putExtra("cancel_event", true);
			sendBroadcast(intent);
		}
	}	

	/**
	 * Setup the Action Bar given the selected theme.
	 */
	private void setupActionBar()
	{
		// Shows the up arrow; tapping it arrives as android.R.id.home in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Up simply finishes this activity instead of starting a parent screen.
		case android.R.id.home:
			finish();
			return true;
		
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStop() {
	   super.onStop();
	   // Dismissing on stop keeps the confirmation dialog from staying attached to a window that
	   // is going away, for example on rotation; a later lookup builds a new one.
	   if (dialog != null) {
		   dialog.dismiss();
	   }
	}	
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        // When onCreate finished early because locations was null, the receiver was never
        // registered. Unregistering it then does nothing.
        try {
        	LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
        	Log.w("TALDARO DEFAULT TRIP", "TALDARO TRIP :: RECEIVER :: EXCEPTION " + e.getMessage());
        }
    }	
    
	protected final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
        public void onReceive(Context context, Intent intent) 
		{
        	Bundle extras = intent.getExtras();
        	// LocalBroadcastManager delivers on the main thread, so the views can be updated
        	// directly here.
        	if (intent.getAction().equals(COORDINATES_EVENT)) {
        		// Un-style
            	coordinatesProgress.setVisibility(View.GONE);
            	calculateCoordinates.setEnabled(true);
            	// Both senders always attach the "success" extra, so the extras bundle is present.
            	if (extras.getBoolean("success")) {
            		showAddressMap(extras.getString(COORDINATES_EVENT_RESULT));
            	} else {
            		displayMessageToast(R.string.no_address_catch_all);        		
            	}
        	}
		}
	};  
	
	/**
	 * Handle the successfully retrieved coordinates.
	 * @param resultStr The JSON data returned by the geocoding request.
	 */
	private void showAddressMap(String resultStr) {
		coordinatesProgress.setVisibility(View.GONE);
		calculateCoordinates.setEnabled(true);

		JSONObject result;
		try
		{
			result = new JSONObject(resultStr);
			// Expects a top-level "status" field; any value other than "OK" shows the no-address
			// message.
			String status =result.getString("status");
			if (status.equals("OK")) {
				JSONArray resultList = result.getJSONArray("results");
				// Only the first result is used; an empty results array makes get(0) throw a
				// JSONException, which falls to the catch-all message below.
				JSONObject firstResult = (JSONObject)resultList.get(0);
				JSONObject location = firstResult.getJSONObject("geometry").getJSONObject("location");
				final String foundAddress = firstResult.getString("formatted_address");
				// Coordinates and formatted address are only stored when the user answers Yes.
				// Choosing No keeps any address accepted before.
				final TaldaroCoordinates foundCoordinates = new TaldaroCoordinates(location.getDouble("lat"), location.getDouble("lng"));
				// Prompt the user to accept this address.
				AlertDialog.Builder builder = new AlertDialog.Builder(this); 
				LayoutInflater inflater = LayoutInflater.from(this);
				View mView = inflater.inflate(R.layout.coordinates_dialog, null);
				
				// Yes copies the values captured from this response into the activity's fields;
				// the final locals let the listener reach them after this method returns.
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						formattedAddress = foundAddress;
						startCoordinates = foundCoordinates;
						lockInFormattedAddress();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				
				// Load image from network
				NetworkImageView mapImage = (NetworkImageView) mView.findViewById(R.id.coordinates_image);
				// Preview URL is the base URI followed by "lat,lng", for example the base followed
				// by "45.5,-73.6".
				mapImage.setImageUrl(new StringBuffer()
											.append(TaldaroApp.GOOGLE_STATIC_MAP_URI)
											.append(foundCoordinates.getLatitude()).append(",").append(foundCoordinates.getLongitude())
											.toString(), 
									mImageLoader);
				// Update text feedback
				TaldaroTextView formatedAddressView = (TaldaroTextView) mView.findViewById(R.id.taldaroAutopilotOriginAddress);
				formatedAddressView.setText(foundAddress);
						
				// Kept in the field so that onStop can dismiss it.
				dialog = builder.create();

				// Zero padding lets the custom layout fill the dialog edge to edge.
				dialog.setView(mView, 0, 0, 0, 0);
				dialog.setInverseBackgroundForced(true);
				dialog.show();
				
				
				// AlertDialog creates its buttons only once it is shown, so they are styled after
				// show(); button1 is the Yes button and button2 the No button.
				Button yesBtn = ((Button)dialog.findViewById(android.R.id.button1));
			    yesBtn.setBackgroundResource(R.drawable.button_selector);
	            yesBtn.setTypeface(this.getTypeface(), Typeface.BOLD);
			    yesBtn.setTextColor(getResources().getColor(R.color.button_text_color));
				
				Button noBtn =  ((Button)dialog.findViewById(android.R.id.button2));
			    noBtn.setBackgroundResource(R.drawable.button_selector_red);
	            noBtn.setTypeface(this.getTypeface(), Typeface.BOLD);
			    noBtn.setTextColor(getResources().getColor(R.color.button_text_color));
			} else {
				displayMessageToast(R.string.no_address_found);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed JSON or missing fields end here with the generic message.
			displayMessageToast(R.string.no_address_catch_all);
		}
	}	
    
    @Override
    public void onResume() {
    	// Runs on every return to the foreground, including after a rotation, so the page-view
    	// event can be tracked more than once per visit.
    	super.onResume();
    	// MIXPANEL - Viewed Page
		mixpanel.track(getResources().getString(R.string.kMixViewedDailyRoutePage), null);
    }    
	
}
