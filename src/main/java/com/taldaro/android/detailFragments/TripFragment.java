/*
 * Runs a three-page trip screen for the location shown by the host DetailSwipeActivity: page 0
 * plans a trip (pick minutes, submit), page 1 follows a trip in progress (cancel, record arrival,
 * change plan) and page 2 takes driver and passenger counts. Each user action starts
 * TaldaroSubmissionIntentService with an "intent_type" extra, and results come back as broadcasts
 * that mReceiver handles by switching the ViewFlipper and running setUpFlipperView for the new
 * page. The current page index is kept in tripActiveView and copied into TaldaroApp after changes.
 * That index, the button enabled states and the picker values are saved across recreation. On
 * restore, a button that was disabled with no submission still running makes the fragment send
 * itself the result broadcast, so the receiver completes the interrupted step. onAttach sets
 * mActivity and registers the receiver before onCreateView runs, and onDetach unregisters it.
 */
package com.taldaro.android.detailFragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taldaro.android.DetailSwipeActivity;
import com.taldaro.android.TaldaroApp;
import com.taldaro.android.R;
import com.taldaro.android.base.TaldaroButton;
import com.taldaro.android.common.TaldaroCoordinates;
import com.taldaro.android.common.TaldaroEW;
import com.taldaro.android.common.TaldaroLocation;
import com.taldaro.android.common.TaldaroTrip;
import com.taldaro.android.proxy.Proxy;
import com.taldaro.android.services.TaldaroSubmissionIntentService;
import com.taldaro.android.utils.VolleySingleton;

import java.util.Calendar;
import java.util.Date;

import net.simonvt.numberpicker.NumberPicker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Play Services connection callbacks here only record in analytics whether location services
 * are on or off; no client is created or connected in this class.
 */
public class TripFragment extends Fragment implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {


	public static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Planning-page minutes picker; submitTrip adds its value to the current time to get the
	 * arrival time, and a travel-time estimate response can overwrite it.
	 */
	private NumberPicker np;
	private NumberPicker passNp;
	private NumberPicker driveNp;
	private TextView targetTime;
	private ProgressBar tripSubmitProgress;
	private ProgressBar cancelPlanProgress;
	private ProgressBar recordArrivalProgress;
	private ProgressBar confirmEWProgress;
    private TaldaroButton updateWYSButton;
	/**
	 * Set by both minute calculators and cleared in onPause when a trip is loaded, so onResume
	 * recomputes the minutes only after a pause.
	 */
	private Boolean minutesWereCalculated = false;
	/**
	 * Bundle keys for onSaveInstanceState and their reads in onCreateView and setUpFlipperView.
	 */
	private final static String VIEW_FLIPPER_INDEX = "view_flipper_index";

	/**
	 * Written only when the picker is above 5 and read back only when above 5, so lower values
	 * fall back to the resource default.
	 */
	private final static String PICKER_VALUE = "picker_value";
	private final static String DRIVERS_PICKER_VALUE = "drivers_picker_value";
	private final static String PASSENGERS_PICKER_VALUE = "passengers_picker_value";
	/**
	 * A fresh Object per fragment instance, passed as the request tag to getTimeEstimate and to
	 * cancelAll in onDetach; no other fragment instance holds an equal tag.
	 */
	private final Object TAG = new Object();
	private DetailSwipeActivity mActivity;
	/**
	 * Built by submitTrip and refreshed from Proxy on a geofence entry; the page-1 display reads
	 * the separate trip field instead.
	 */
	private TaldaroTrip mtrip = null;

	/**
	 * Child index matches tripActiveView: 0 planning, 1 trip in progress, 2 eyewitness counts.
	 */
	private ViewFlipper vf;
	private RequestQueue distanceEstimateVolley;

    private TaldaroLocation location;
	/**
	 * Reloaded from Proxy whenever page 1 is set up and on eyewitness confirm; onPause and
	 * onResume use it to decide whether to refresh the minutes.
	 */
	private TaldaroTrip trip;

    private TaldaroButton locationButton;
	private TaldaroButton submitButton;
	private TaldaroButton cancelPlanButton;
	private TaldaroButton recordArrivalButton;
	private TaldaroButton confirmWhatYouSeeButton;
    private TaldaroButton changePlanButton;
	
	/**
	 * Mirrored into TaldaroApp whenever it changes, and reset to -1 there on detach.
	 */
	private int tripActiveView;
	


	// SAVED STATE KEYS: BUTTON ENABLED STATES
	private final String SUBMIT_ON = "submit_on";
	/**
	 * These keys store isEnabled() of the action buttons; false means a request was in flight when
	 * state was saved.
	 */
	private final String CANCEL_ON = "cancel_on";
	private final String ARRIVAL_ON = "arrival_on";
	private final String WYS_ON = "wys_on";

	/*****
	 * RECEIVER: TALDARO GENERAL NOTIFICATIONS
	 ******/
	protected final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// One receiver serves all six actions registered in onAttach and dispatches on the action
		// string. Each branch re-enables its button and hides its progress bar, or closes the
		// activity, and on success moves the flipper and wires the new page. Whatever branch ran,
		// the final line copies tripActiveView into TaldaroApp.
		@Override
		public void onReceive(Context context, Intent intent) {

			// Every branch reads the boolean "success" extra, and the geofence branch also reads
			// GEO_TRANSITION_IN; both default to false when missing.
			Bundle extras = intent.getExtras();

			/** SUBMIT TRIP INTENT **/
			if (intent.getAction().equals("submit_event")) {

				// On failure the planning page stays up with a toast so the user can retry.
				if(!extras.getBoolean("success")){
                    mActivity.displayMessageToast(R.string.trip_posting_issue);
				} else {
					// A successful submit moves to the in-progress page.
					tripActiveView = 1;
					vf.setAnimateFirstView(true);
					vf.setDisplayedChild(tripActiveView);
					// The page wiring looks up children of the fragment's view, so it is skipped
					// while there is no view.
					if (getView() != null) {
						setUpFlipperView(tripActiveView, TripFragment.this.getView(), null);
                    }
				}


				// Runs for both outcomes, ending the disabled state set in the submit click
				// handler.
				submitButton.setEnabled(true);
				tripSubmitProgress.setVisibility(View.GONE);



			} else if (intent.getAction().equals("cancel_event")) {

				// Failure restores the cancel button; success closes the activity because no trip
				// remains to show.
				if(!extras.getBoolean("success")){
                    mActivity.displayMessageToast(R.string.trip_cancelling_issue);
					cancelPlanButton.setEnabled(true);
					cancelPlanProgress.setVisibility(View.GONE);
				} else {
					mActivity.finish();
				}
			} else if(intent.getAction().equals("submit_arrival_event")){

				// Failure leaves the arrival button usable again, because the lines after this
				// block run for both outcomes.
				if(!extras.getBoolean("success")){
                    mActivity.displayMessageToast(R.string.trip_updating_issue);
				} else{
					// A recorded arrival moves to the eyewitness page.
					tripActiveView = 2;
					vf.setDisplayedChild(2);
					if (TripFragment.this.getView() != null) {
						setUpFlipperView(tripActiveView, TripFragment.this.getView(), null);
					}
				}

				recordArrivalProgress.setVisibility(View.GONE);
				recordArrivalButton.setEnabled(true);

			} else if(intent.getAction().equals("com.taldaro.android.TaldaroActivity.TRIP_GEOFENCE")){

				// Only entering transitions change the page; other geofence broadcasts just reach
				// the final TaldaroApp update.
				if(extras.getBoolean(TaldaroApp.GEO_TRANSITION_IN)){

					if(!extras.getBoolean("success")){
						mActivity.displayMessageToast(R.string.trip_gfi_updating_issue);
					} else{
						// The stored current trip is reread before moving to the eyewitness page.
						mtrip = Proxy.getInstance().retrieveCurrentTrip(mActivity.getApplicationContext());
						tripActiveView = 2;

						vf.setDisplayedChild(2);
						if (TripFragment.this.getView() != null) {
							setUpFlipperView(tripActiveView, TripFragment.this.getView(), null);
						}

					}
				}

			} else if(intent.getAction().equals("eyewitness_event")){

				// After counts are accepted, the flow returns to the in-progress page (1), not the
				// planning page.
				if(!extras.getBoolean("success")){
                    mActivity.displayMessageToast(R.string.trip_posting_issue);
				} else {
					tripActiveView = 1;
					vf.setDisplayedChild(tripActiveView);
					if (TripFragment.this.getView() != null) {
						setUpFlipperView(tripActiveView, TripFragment.this.getView(), null);
					}
				}

				confirmWhatYouSeeButton.setEnabled(true);
				confirmEWProgress.setVisibility(View.GONE);

			} else if(intent.getAction().equals("trip_expired_event")) {
                // An expired trip leaves nothing to show, so the activity closes.
                mActivity.finish();
            }
			((TaldaroApp) mActivity.getApplicationContext()).setTripActiveView(tripActiveView);

		}
	};

	/**
	 * The host must be a DetailSwipeActivity; the cast throws otherwise. Registering the same
	 * receiver six times adds one filter per action, and a single unregisterReceiver in onDetach
	 * removes all of them.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// After super.onAttach, getActivity() returns the activity passed in.
		mActivity = (DetailSwipeActivity) getActivity();

		// Registers a receiver for notifications about submission events
		IntentFilter submitFilter = new IntentFilter("submit_event");
		mActivity.registerReceiver(mReceiver, submitFilter);

		// Registers a receiver for notifications about arrival submission events
		IntentFilter submitArrivalFilter = new IntentFilter("submit_arrival_event");
		mActivity.registerReceiver(mReceiver, submitArrivalFilter);

		// Registers a receiver for notifications about cancel events / need to stop loader
		IntentFilter cancelFilter = new IntentFilter("cancel_event");
		mActivity.registerReceiver(mReceiver, cancelFilter);

		// Registers a receiver for notifications about geofence transition in trips
		IntentFilter geoFenceFilter = new IntentFilter("com.taldaro.android.TaldaroActivity.TRIP_GEOFENCE");
		mActivity.registerReceiver(mReceiver, geoFenceFilter);

		// Registers a receiver for notifications about eyewitness events
		IntentFilter eyeWitnessFilter = new IntentFilter("eyewitness_event");
		mActivity.registerReceiver(mReceiver, eyeWitnessFilter);

        // Registers a receiver for any expired triggers
        IntentFilter expiredFilter = new IntentFilter("trip_expired_event");
        mActivity.registerReceiver(mReceiver, expiredFilter);
	}

	/**
	 * Chooses the starting page and wires it. For example, if the stored current trip points at
	 * location "A" and the swipe activity shows "A", page 1 is used. If it shows "B" or no trip is
	 * stored, the index is -1, which setUpFlipperView treats as the planning page. A saved index
	 * overrides both.
	 */
	@SuppressLint("NewApi")
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflates the main layout that the ViewFlipper acts within
		View rootView = inflater.inflate(R.layout.taldaro_trip_detail_fragment,
				container, false);

        // The location name appears on every page, so it is read before any page is wired.
        location = mActivity.getLocation();

		// LOCATION KEY FROM THE SWIPE ACTIVITY
        String locationId = mActivity.getLocationKey();

        String persistedLocationId = null;
        // Proxy holds the one current trip; its location key is compared with the key this
        // activity shows.
        TaldaroTrip cTrip = Proxy.getInstance().retrieveCurrentTrip(mActivity.getApplicationContext());
        if(cTrip != null) {
            persistedLocationId = cTrip.getLocation();
        }

        vf = (ViewFlipper)rootView.findViewById(R.id.tripFlipper);
        vf.setInAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.down_in));
        vf.setOutAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.down_out));
        vf.setAnimateFirstView(false);

        // IF WE HAVE A TRIP RUNNING AND WE ARE VIEWING THE CURRENT TRIP, SHOW THAT PAGE
        if(persistedLocationId != null && persistedLocationId.equals(locationId)) {
            tripActiveView = 1;
        } else {
            tripActiveView = -1;
        }

        // After recreation the saved page wins over the value derived from the stored trip.
        if(savedInstanceState != null && savedInstanceState.containsKey(VIEW_FLIPPER_INDEX)){
            tripActiveView = savedInstanceState.getInt(VIEW_FLIPPER_INDEX);
        }
        // ViewAnimator wraps a negative index to the last child, so -1 is not passed; the flipper
        // stays on its first child, the planning page.
        if(tripActiveView != -1) {
            vf.setDisplayedChild(tripActiveView);
        }
        // Wiring also gets the saved bundle so disabled buttons and picker values can be restored.
        setUpFlipperView(tripActiveView, rootView, savedInstanceState);
        ((TaldaroApp) mActivity.getApplicationContext()).setTripActiveView(tripActiveView);
		return rootView;
	}

    /**
     * Sets only the field; the caller in the page-1 listener copies the value into TaldaroApp
     * itself.
     */
    private void setTripActiveView(int tav){
        tripActiveView = tav;
    }

	/**
	 * Finds and wires the views for one page in rootView, rebinding the button, picker and
	 * progress-bar fields each time it runs. The parameter shadows the tripActiveView field. Any
	 * value other than 1 or 2, including -1, builds the planning page. The bundle is non-null only
	 * on recreation, or when changePlan or cancelWhatYouSee pass along the bundle captured in a
	 * click listener.
	 */
	@SuppressLint("NewApi")
    private void setUpFlipperView(final int tripActiveView, final View rootView, final Bundle savedInstanceState) {

        // 1: trip in progress, 2: eyewitness entry, anything else: trip planning
        switch (tripActiveView) {
            // Planning page: destination name, travel-time estimate, minutes picker and submit.
            default:
                TextView viewSubTitle = (TextView) rootView.findViewById(R.id.headOverTo);
                viewSubTitle.setTypeface(mActivity.getTypeface(), Typeface.BOLD);
                TextView iWillBeThere = (TextView) rootView.findViewById(R.id.iWillBeThere);
                iWillBeThere.setTypeface(mActivity.getTypeface());

                // The estimate response sets np when it arrives, replacing the default or restored
                // value set below.
                displayEstimatedTime(rootView);

                TextView minutes = (TextView) rootView.findViewById(R.id.minutes);
                minutes.setTypeface(mActivity.getTypeface());

                this.locationButton = (TaldaroButton) rootView.findViewById(R.id.location_button);
                this.locationButton.setText(location.getName());
                this.locationButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Switches the host's pager to its page at index 1.
                        mActivity.mViewPager.setCurrentItem(1);
                    }
                });

                np = (NumberPicker) rootView.findViewById(R.id.numberPicker);
                // The picker range and default come from integer resources.
                np.setMaxValue(getResources().getInteger(R.integer.time_max));
                np.setMinValue(getResources().getInteger(R.integer.time_min));
                np.setValue(getResources().getInteger(R.integer.picker_default));
                np.setFocusable(true);
                np.setFocusableInTouchMode(true);
                // setDividerDrawable can be missing at runtime; catching NoSuchMethodError keeps
                // the picker's own divider instead of crashing.
                try {
                    np.setDividerDrawable(getResources().getDrawable(R.drawable.background_green_with_border));
                } catch (NoSuchMethodError nsme) {}

                this.submitButton = (TaldaroButton) rootView.findViewById(R.id.submit_location_button);
                this.submitButton.setTypeface(mActivity.getTypeface());
                this.tripSubmitProgress = (ProgressBar) rootView.findViewById(R.id.trip_progress_bar);
                // The button is disabled on click to block repeat submissions; the submit_event
                // branch of mReceiver turns it back on.
                this.submitButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        ((TaldaroButton) v).setEnabled(false);
                        tripSubmitProgress.setVisibility(View.VISIBLE);
                        submitTrip();
                    }

                });

                // RESTORE STATES IF SCREEN ROTATED
                if (savedInstanceState != null && savedInstanceState.containsKey(SUBMIT_ON) && !savedInstanceState.getBoolean(SUBMIT_ON)) {
                    // The button was disabled when state was saved. If the service is still
                    // running, the pending look is shown again. Otherwise the result broadcast may
                    // already be gone, so one is sent with success set to whether a current trip
                    // is now stored.
                    if (((TaldaroApp) mActivity.getApplicationContext()).submissionProcessIsRunning()) {
                        this.submitButton.setEnabled(false);
                        this.tripSubmitProgress.setVisibility(View.VISIBLE);

                    } else {
                        // TRIP is expected to be disabled, check that in fact it was submitted
                        Intent i = new Intent("submit_event");
                        if (Proxy.getInstance().retrieveCurrentTrip(mActivity.getApplicationContext()) != null) {
                            i.putExtra("success", true);
                        } else {
                            i.putExtra("success", false);
                        }
                        mActivity.sendBroadcast(i);
                    }

                }


                // Same threshold as onSaveInstanceState, which saves the picker only above 5.
                if (savedInstanceState != null && savedInstanceState.containsKey(PICKER_VALUE) && savedInstanceState.getInt(PICKER_VALUE) > 5) {
                    np.setValue(savedInstanceState.getInt(PICKER_VALUE));
                }

                TaldaroButton chooseNewLocation = (TaldaroButton) rootView.findViewById(R.id.chooseNewLocation);
                chooseNewLocation.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // Closing the activity returns the user to pick another location.
                        mActivity.finish();
                    }

                });
                break;

            // In-progress page: destination, minutes until or since arrival, and cancel, arrival,
            // change-plan and update buttons.
            case 1:

                // Read fresh each time so the texts and buttons follow the stored trip.
                trip = Proxy.getInstance().retrieveCurrentTrip(mActivity.getApplicationContext());
                this.cancelPlanProgress = (ProgressBar) rootView.findViewById(R.id.cancel_plan_progress_bar);
                this.cancelPlanButton = (TaldaroButton) rootView.findViewById(R.id.cancelPlan);

                // Same restore pattern for cancel; a missing stored trip counts as a completed
                // cancel.
                if (savedInstanceState != null && savedInstanceState.containsKey(CANCEL_ON) && !savedInstanceState.getBoolean(CANCEL_ON)) {
                    if (((TaldaroApp) mActivity.getApplicationContext()).submissionProcessIsRunning()) {
                        this.cancelPlanButton.setEnabled(false);
                        this.cancelPlanProgress.setVisibility(View.VISIBLE);

                    } else {
                        // Cancel was expected to be running, check that in fact the trip was cancelled
                        Intent i = new Intent("cancel_event");
                        if (trip == null) {
                            i.putExtra("success", true);
                            mActivity.sendBroadcast(i);
                            // Leaves the rest of the page unwired, since the success broadcast
                            // makes the receiver finish the activity.
                            break;
                        } else {
                            i.putExtra("success", false);
                            mActivity.sendBroadcast(i);
                        }
                    }

                }


                this.recordArrivalProgress = (ProgressBar) rootView.findViewById(R.id.record_arrival_progress_bar);
                this.recordArrivalButton = (TaldaroButton) rootView.findViewById(R.id.recordArrival);
                targetTime = (TextView) rootView.findViewById(R.id.targetTime);
                targetTime.setTypeface(mActivity.getTypeface(), Typeface.BOLD);

                // RESTORE STATES IF SCREEN ROTATED
                if (savedInstanceState != null && savedInstanceState.containsKey(ARRIVAL_ON) && !savedInstanceState.getBoolean(ARRIVAL_ON)) {
                    if (((TaldaroApp) mActivity.getApplicationContext()).submissionProcessIsRunning()) {
                        this.recordArrivalButton.setEnabled(false);
                        this.recordArrivalProgress.setVisibility(View.VISIBLE);

                    } else {
                        // Arrival was expected to be running, check that in fact it was recorded
                        Intent i = new Intent("submit_arrival_event");
                        // The arrival counts as recorded only if the stored trip reports
                        // hasArrived.
                        if (trip != null && trip.hasArrived()) {
                            i.putExtra("success", true);
                            mActivity.sendBroadcast(i);
                            // Skips the rest of the page, because the receiver's success path
                            // switches to page 2 and wires it.
                            break;
                        } else {
                            i.putExtra("success", false);
                            mActivity.sendBroadcast(i);
                        }
                    }
                }

                // With no stored trip, the labels, minutes and all button listeners on this page
                // are left unset.
                if(trip != null) {
                    TextView transitSubTitle = (TextView) rootView.findViewById(R.id.inTransitTo);
                    transitSubTitle.setTypeface(mActivity.getTypeface(), Typeface.BOLD);
                    if (trip.hasArrived()) {
                        transitSubTitle.setText(R.string.arrived_at);
                    } else {
                        transitSubTitle.setText(R.string.in_transit_to);
                    }

                    TextView targetLocation = (TextView) rootView.findViewById(R.id.targetLocation);
                    targetLocation.setTypeface(mActivity.getTypeface());
                    targetLocation.setText(location.getName());
                    TextView targetTimeLabel = (TextView) rootView.findViewById(R.id.targetTimeLabel);
                    targetTimeLabel.setTypeface(mActivity.getTypeface());

                    // The label and the minutes follow arrival state: time already spent at the
                    // location, or time left until the estimated arrival.
                    if (trip.hasArrived()) {
                        targetTimeLabel.setText(R.string.at_location_for);
                        calculateAndDisplayMinutesAtLocation(trip);
                    } else {
                        targetTimeLabel.setText(R.string.estimated_arrival);
                        calculateAndDisplayRemainingMinutes(trip);
                    }

                    this.updateWYSButton = (TaldaroButton) rootView.findViewById(R.id.updateWYS);
                    // After arrival, the update button opens page 2; before it, the record-arrival
                    // button is shown.
                    if(trip.hasArrived()) {
                        recordArrivalButton.setVisibility(View.GONE);
                        updateWYSButton.setVisibility(View.VISIBLE);
                        this.updateWYSButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                setTripActiveView(2);
                                vf.setDisplayedChild(2);
                                if (TripFragment.this.getView() != null) {
                                    setUpFlipperView(2, TripFragment.this.getView(), null);
                                }
                                ((TaldaroApp) mActivity.getApplicationContext()).setTripActiveView(2);
                            }
                        });

                    }else {
                        recordArrivalButton.setVisibility(View.VISIBLE);
                        updateWYSButton.setVisibility(View.GONE);
                        this.recordArrivalButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Arrival is sent only while no cancel is pending; the cancel
                                // button is disabled for the length of a cancel request.
                                if (cancelPlanButton.isEnabled()) {
                                    recordArrivalProgress.setVisibility(View.VISIBLE);
                                    ((TaldaroButton) v).setEnabled(false);
                                    recordArrival(rootView, savedInstanceState);
                                }
                            }
                        });
                    }
                    this.changePlanButton = (TaldaroButton) rootView.findViewById(R.id.changePlan);
                    this.changePlanButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // A plan can change only when neither an arrival nor a cancel request
                            // is in flight.
                            if (recordArrivalButton.isEnabled() && cancelPlanButton.isEnabled()) {
                                changePlan(rootView, savedInstanceState);
                            }
                        }
                    });
                    this.cancelPlanButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Cancel is blocked while an arrival request is pending; nm.cancelAll
                            // then removes every notification this app has posted.
                            if (recordArrivalButton.isEnabled()) {
                                ((TaldaroButton) v).setEnabled(false);
                                cancelPlanProgress.setVisibility(View.VISIBLE);
                                cancelPlan();
                                NotificationManager nm = (NotificationManager) mActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                nm.cancelAll();
                            }
                        }
                    });
                }


                break;
            // Eyewitness page: two count pickers, a confirm that submits them and a cancel that
            // returns to page 1.
            case 2:

                // Logs an analytics page view each time this page is wired.
                mActivity.getMixpanelInstance().track(getResources().getString(R.string.kMixViewedEyeWitnessPage), null);

                TextView arrivedAt = (TextView) rootView.findViewById(R.id.arrivedAt);
                arrivedAt.setTypeface(mActivity.getTypeface(), Typeface.BOLD);
                TextView arrivedAtLocation = (TextView) rootView.findViewById(R.id.arrivedAtLocation);
                arrivedAtLocation.setTypeface(mActivity.getTypeface());
                arrivedAtLocation.setText(location.getName());

                TextView whatYouSee = (TextView) rootView.findViewById(R.id.whatYouSee);
                whatYouSee.setTypeface(mActivity.getTypeface(), Typeface.BOLD);


                TextView passengersCount = (TextView) rootView.findViewById(R.id.passengersCount);
                passengersCount.setTypeface(mActivity.getTypeface());
                passNp = (NumberPicker) rootView.findViewById(R.id.passengersNumberPicker);
                passNp.setMaxValue(getResources().getInteger(R.integer.see_max));
                passNp.setMinValue(getResources().getInteger(R.integer.see_min));
                // FOCUS_BLOCK_DESCENDANTS keeps the picker's inner text field from taking focus,
                // so values change only by scrolling.
                passNp.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                // Counts are saved and restored only above 1, so the range minimum and 1 fall back
                // to the picker's initial value.
                if (savedInstanceState != null && savedInstanceState.containsKey(PASSENGERS_PICKER_VALUE) && savedInstanceState.getInt(PASSENGERS_PICKER_VALUE) > 1) {
                    passNp.setValue(savedInstanceState.getInt(PASSENGERS_PICKER_VALUE));
                }

                TextView driversCount = (TextView) rootView.findViewById(R.id.driversCount);
                driversCount.setTypeface(mActivity.getTypeface());
                driveNp = (NumberPicker) rootView.findViewById(R.id.driversNumberPicker);
                driveNp.setMaxValue(getResources().getInteger(R.integer.see_max));
                driveNp.setMinValue(getResources().getInteger(R.integer.see_min));
                driveNp.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                if (savedInstanceState != null && savedInstanceState.containsKey(DRIVERS_PICKER_VALUE) && savedInstanceState.getInt(DRIVERS_PICKER_VALUE) > 1) {
                    driveNp.setValue(savedInstanceState.getInt(DRIVERS_PICKER_VALUE));
                }

                confirmWhatYouSeeButton = (TaldaroButton) rootView.findViewById(R.id.confirmWhatYouSee);
                confirmEWProgress = (ProgressBar) rootView.findViewById(R.id.ew_progress_bar);

                confirmWhatYouSeeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // The location key sent with the counts comes from the stored current
                        // trip, not from the swipe activity.
                        trip = Proxy.getInstance().retrieveCurrentTrip(mActivity.getApplicationContext());

                        TaldaroEW ew = new TaldaroEW();
                        ew.setDrivers(driveNp.getValue());
                        ew.setPassengers(passNp.getValue());

                        ((TaldaroButton) v).setEnabled(false);
                        confirmEWProgress.setVisibility(View.VISIBLE);

                        // The service request is started before the analytics calls, which read
                        // the same picker values.
                        confirmWhatYouSee(v, ew, trip.getLocation());
                        mActivity.getMixpanelInstance().getPeople().identify(mActivity.getMixpanelInstance().getDistinctId());
                        mActivity.getMixpanelInstance().getPeople().set(getResources().getString(R.string.kMixLastEyeWitnessDataEntered), Calendar.getInstance().getTime());
                        mActivity.getMixpanelInstance().getPeople().set(getResources().getString(R.string.kMixLastEyeWitnessDataEnteredLocation), location.getName());
                        try {
                            JSONObject props = new JSONObject();
                            props.put(getResources().getString(R.string.kMixLocation), location.getName());
                            props.put(getResources().getString(R.string.kMixEyeWitnessDriversCount), driveNp.getValue());
                            props.put(getResources().getString(R.string.kMixEyeWitnessPassengersCount), passNp.getValue());
                            mActivity.getMixpanelInstance().track(getResources().getString(R.string.kMixEyeWitnessDataEntered), props);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // RESTORE STATES IF SCREEN ROTATED
                if (savedInstanceState != null && savedInstanceState.containsKey(WYS_ON) && !savedInstanceState.getBoolean(WYS_ON)) {
                    // A disabled confirm button with no submission running is reported as success;
                    // the break skips wiring the cancel button, since the receiver moves to page
                    // 1.
                    if (((TaldaroApp) mActivity.getApplicationContext()).submissionProcessIsRunning()) {
                        this.confirmWhatYouSeeButton.setEnabled(false);
                        this.confirmEWProgress.setVisibility(View.VISIBLE);

                    } else {
                        // Submission already finished, report it as successful
                        Intent i = new Intent("eyewitness_event");
                        i.putExtra("success", true);
                        mActivity.sendBroadcast(i);
                        break;
                    }
                }

                TaldaroButton cancelWhatYouSeeButton = (TaldaroButton) rootView.findViewById(R.id.cancelWhatYouSee);
                cancelWhatYouSeeButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // Returns to page 1 without sending anything.
                        cancelWhatYouSee(rootView, savedInstanceState);
                    }
                });
                break;
        }
    }


	/**
	 * Serializes the counts with Gson and starts the submission service with intent_type
	 * "eyewitness_event", the action that mReceiver handles for this step.
	 */
	private void confirmWhatYouSee(View v, TaldaroEW ew, String key) {
		// Sends the eyewitness counts to the submission service

		Intent si = new Intent(mActivity,
				TaldaroSubmissionIntentService.class);

		GsonBuilder gsonb = new GsonBuilder();
		Gson gson = gsonb.create();
		String ewJson = gson.toJson(ew, TaldaroEW.class);

		si.putExtra("intent_type",
				"eyewitness_event");
        si.putExtra("location_id", key);
		si.putExtra("ew_json", ewJson);

		mActivity.startService(si);

	}

    /**
     * Starts the service with only the intent type; no trip data is put in the intent.
     */
    private void recordArrival(View rootView, Bundle savedInstanceState) {
		// Asks the submission service to record the arrival

		Intent si = new Intent(mActivity, TaldaroSubmissionIntentService.class);

		si.putExtra("intent_type",
				"submit_arrival_event");

		mActivity.startService(si);


	}


    /**
     * Returns to the planning page without cancelling the stored trip; submitTrip later copies
     * that trip's id onto the new one.
     */
    private void changePlan(View rootView, Bundle savedInstanceState) {
        tripActiveView = 0;
        vf.setDisplayedChild(tripActiveView);
        setUpFlipperView(tripActiveView, rootView, savedInstanceState);
        ((TaldaroApp) mActivity.getApplicationContext()).setTripActiveView(tripActiveView);
    }

	/**
	 * Does nothing when no current trip is stored; otherwise it logs the cancel and sends only the
	 * trip id to the service.
	 */
	private void cancelPlan() {
		// Cancels current ongoing trip
		TaldaroTrip sTrip = Proxy.getInstance().retrieveCurrentTrip(mActivity.getApplicationContext());
		if (sTrip != null) {
			String tId = sTrip.getId();

            try {
                JSONObject props = new JSONObject();
                props.put(getResources().getString(R.string.kMixLocation), location.getName());
                mActivity.getMixpanelInstance().track(getResources().getString(R.string.kMixTripCancelled), props);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent si = new Intent(mActivity,
					TaldaroSubmissionIntentService.class);

			si.putExtra("trip_id", tId);
			si.putExtra("intent_type",
					"cancel_event");

			mActivity.startService(si);
		}
	}


	/**
	 * Leaves page 2 for page 1 without submitting the counts.
	 */
	private void cancelWhatYouSee(View rootView, Bundle savedInstanceState) {
		tripActiveView = 1;
		vf.setDisplayedChild(tripActiveView);
		setUpFlipperView(tripActiveView, rootView, savedInstanceState);
		((TaldaroApp) mActivity.getApplicationContext()).setTripActiveView(tripActiveView);
	}

    /**
     * Shows whole minutes until arrival, with times in seconds since the epoch. If
     * SECONDS_PER_MINUTE were 60, an arrival 630 seconds ahead would show 10, since the division
     * truncates. A missing or past arrival time shows 0.
     */
    private void calculateAndDisplayRemainingMinutes(TaldaroTrip trip){

        Integer remainingMinutes = 0;

        if(trip != null) {
            Long arrivalTime = trip.getArrivalTime();
            // Getting the seconds since the epoch and using that as a check
            Long currentTime = new Date().getTime() / 1000;

            if (arrivalTime != null && arrivalTime > currentTime) {
                remainingMinutes = (int) ((arrivalTime - currentTime) / TaldaroApp.SECONDS_PER_MINUTE);
            }
        }

        targetTime.setText(remainingMinutes.toString());
        minutesWereCalculated = true;
    }

    /**
     * The mirror of the method above: whole minutes since arrival, or 0 when the arrival time is
     * missing or not yet past.
     */
    private void calculateAndDisplayMinutesAtLocation(TaldaroTrip trip){

        Integer minutesSpent = 0;

        if(trip != null) {
            Long arrivalTime = trip.getArrivalTime();
            // Getting the seconds since the epoch and using that as a check
            Long currentTime = new Date().getTime() / 1000;

            if (arrivalTime != null && arrivalTime < currentTime) {
                minutesSpent = (int) ((currentTime - arrivalTime) / TaldaroApp.SECONDS_PER_MINUTE);
            }
        }

        targetTime.setText(minutesSpent.toString());
        minutesWereCalculated = true;
    }


	/**
	 * Builds a new trip from the user type, the picker value and the shown location key, marked
	 * not arrived. If a current trip is stored, its id is copied onto the new trip. The trip is
	 * sent to the service as JSON along with the destination coordinates.
	 */
	private void submitTrip() {

		mtrip = new TaldaroTrip();
		mtrip.setType(Proxy.getInstance().getUserType(mActivity.getApplicationContext()));
		
		// Adding minutes dialed to the current time!
		Date currentTime = new Date();
		// For example, with the picker at 15 the arrival is now in seconds plus 15 ×
		// SECONDS_PER_MINUTE.
		Long arrivalTime = (currentTime.getTime() / 1000) + (np.getValue() * TaldaroApp.SECONDS_PER_MINUTE);

		mtrip.setArrivalTime(arrivalTime);
		mtrip.setLocation(mActivity.getLocationKey());
		mtrip.setArrived(false);
		TaldaroTrip sTrip = Proxy.getInstance().retrieveCurrentTrip(mActivity.getApplicationContext());
		if (sTrip != null) {
			mtrip.setId(sTrip.getId());
		}

        mActivity.getMixpanelInstance().getPeople().identify(mActivity.getMixpanelInstance().getDistinctId());
        mActivity.getMixpanelInstance().getPeople().set(getResources().getString(R.string.kMixLastManualTripStarted), Calendar.getInstance().getTime());
        try {
            JSONObject props = new JSONObject();
            props.put(getResources().getString(R.string.kMixLocation), location.getName());
            mActivity.getMixpanelInstance().track(getResources().getString(R.string.kMixManualTripStarted), props);
        } catch (JSONException e) {
            e.printStackTrace();
        }


		Intent si = new Intent(mActivity, TaldaroSubmissionIntentService.class);
		GsonBuilder gsonb = new GsonBuilder();
		Gson gson = gsonb.create();
		String mTripJson = gson.toJson(mtrip, TaldaroTrip.class);

		si.putExtra("trip_JSON", mTripJson);
		// The destination coordinates come from the swipe activity's location and travel as
		// separate extras next to the JSON.
		si.putExtra("trip_lat", mActivity.getLocation().getLat());
		si.putExtra("trip_long", mActivity.getLocation().getLon());
		si.putExtra("intent_type",
				"submit_event");

		mActivity.startService(si);

	}



	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Resets the TaldaroApp mirror to -1 and drops pending estimate requests. Unregistering throws
	 * IllegalArgumentException if the receiver is not registered, so that case is logged instead
	 * of crashing.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
        ((TaldaroApp) mActivity.getApplicationContext()).setTripActiveView(-1);
        // The estimate requests still queued for this fragment are dropped with it.
        if (distanceEstimateVolley != null) {
            distanceEstimateVolley.cancelAll(TAG);
        }

        try {
			mActivity.unregisterReceiver(this.mReceiver);
		} catch (IllegalArgumentException e) {
			Log.w("TALDARO TRIP",
					"TALDARO TRIP :: RECEIVER :: EXCEPTION " + e.getMessage());
		}
	}

	/**
	 * Saves only while a view exists, because the buttons and pickers read here are bound during
	 * view setup; only the current page's controls are saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (getView() != null) {

			outState.putInt(VIEW_FLIPPER_INDEX, tripActiveView);

			switch(tripActiveView){

				case 1:

					outState.putBoolean(CANCEL_ON, cancelPlanButton.isEnabled());
					outState.putBoolean(ARRIVAL_ON, recordArrivalButton.isEnabled());

					break;

				case 2:

					outState.putBoolean(WYS_ON, confirmWhatYouSeeButton.isEnabled());
					// Counts of 1 or less are not saved, matching the restore threshold in
					// setUpFlipperView.
					if (driveNp.getValue() > 1) {
						outState.putInt(DRIVERS_PICKER_VALUE, driveNp.getValue());
					}

					if (passNp.getValue() > 1) {
						outState.putInt(PASSENGERS_PICKER_VALUE, passNp.getValue());
					}

					break;
				default:

					// Covers -1 and 0, the two planning-page indexes.
					outState.putBoolean(SUBMIT_ON, submitButton.isEnabled());

					if (np.getValue() > 5) {
						outState.putInt(PICKER_VALUE, np.getValue());
					}
					break;

			}

		}

	}

	/**
	 * The flag is already true after page 1 is wired, so the first resume after creation does not
	 * recompute.
	 */
	public void onResume() {
		super.onResume();
		// Refreshes the minutes after a pause, in the form the trip view shows them.
		if (!minutesWereCalculated && trip != null) {
            if (trip.hasArrived()) {
                calculateAndDisplayMinutesAtLocation(trip);
            } else {
                calculateAndDisplayRemainingMinutes(trip);
            }
		}
	}

	/**
	 * Only a loaded trip makes the minutes go stale, so the flag is cleared only then.
	 */
	public void onPause() {
		super.onPause();
		if (trip != null) {
			minutesWereCalculated = false;
		}
	}

	/**
	 * Each time the pager makes this page visible, the host's options menu is rebuilt and a page
	 * view is logged.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			mActivity.supportInvalidateOptionsMenu();
			mActivity.getMixpanelInstance().track(getResources().getString(R.string.kMixViewedPlanTripPage), null);
		}
	}

	/**
	 * Shows a toast and records location services as off, both as an analytics super property and
	 * on the user profile, with timestamps.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {

        mActivity.displayMessageToast(R.string.no_location);

        mActivity.getMixpanelInstance().getPeople().identify(mActivity.getMixpanelInstance().getDistinctId());
        try {
            JSONObject props = new JSONObject();
            props.put(getResources().getString(R.string.kMixLocationServices), getResources().getString(R.string.kMixOff));
            mActivity.getMixpanelInstance().registerSuperProperties(props);
            mActivity.getMixpanelInstance().getPeople().set(getResources().getString(R.string.kMixLocationServices), getResources().getString(R.string.kMixOff));
            mActivity.getMixpanelInstance().getPeople().set(getResources().getString(R.string.kMixLocationServicesSet), Calendar.getInstance().getTime());
            mActivity.getMixpanelInstance().getPeople().set(getResources().getString(R.string.kMixLastSeenLocationServicesError), Calendar.getInstance().getTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Records location services as on in the same property and profile fields that
	 * onConnectionFailed sets to off.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
        mActivity.getMixpanelInstance().getPeople().identify(mActivity.getMixpanelInstance().getDistinctId());
        try {
            JSONObject props = new JSONObject();
            props.put(getResources().getString(R.string.kMixLocationServices), getResources().getString(R.string.kMixOn));
            mActivity.getMixpanelInstance().registerSuperProperties(props);
            mActivity.getMixpanelInstance().getPeople().set(getResources().getString(R.string.kMixLocationServices), getResources().getString(R.string.kMixOn));
            mActivity.getMixpanelInstance().getPeople().set(getResources().getString(R.string.kMixLocationServicesSet), Calendar.getInstance().getTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

	@Override
	public void onDisconnected() {
	}

    /**
     * Requests a travel time from the last recorded device location to the shown location and
     * shows it in minutes. It also moves the planning picker to that value, clamped: 0 becomes
     * time_min and anything above time_max becomes time_max.
     */
    private void displayEstimatedTime(final View rootView){

        final TextView estimatedText = (TextView)rootView.findViewById(R.id.estimated_text);
        estimatedText.setTypeface(mActivity.getTypeface());
        final TextView estimatedTime = (TextView)rootView.findViewById(R.id.estimated_time);
        estimatedTime.setTypeface(mActivity.getTypeface(), Typeface.BOLD);
        final ProgressBar estimatedProgress = (ProgressBar)rootView.findViewById(R.id.estimate_progress_bar);

        Location lastLocation = ((TaldaroApp)mActivity.getApplicationContext()).getLastRecordedLocation();

        // Without a recorded location there is no start point, so the estimate row is hidden.
        if(lastLocation != null) {

            TaldaroCoordinates start = new TaldaroCoordinates(lastLocation.getLatitude(), lastLocation.getLongitude());
            TaldaroCoordinates end = new TaldaroCoordinates(mActivity.getLocation().getLat(), mActivity.getLocation().getLon());

            // The app's shared request queue is fetched once and reused each time the planning
            // view is set up again.
            if(distanceEstimateVolley == null) {
                distanceEstimateVolley = VolleySingleton.getInstance(mActivity.getApplicationContext()).getRequestQueue();
            }



            Proxy.getInstance().getTimeEstimate(mActivity.getApplicationContext(), distanceEstimateVolley, ((TaldaroApp) mActivity.getApplicationContext()).getUserType(),
                    ((TaldaroApp) mActivity.getApplicationContext()).getPassengerType(), start, end, TAG, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject result) {
                    try {

                        // The response must contain route.realTime as a string of seconds; a
                        // JSONException hides both the time and the progress bar.
                        String duration = result.getJSONObject("route").getString("realTime");
                        int durationInt = Integer.parseInt(duration);
                        // Integer division truncates: with a SECONDS_PER_MINUTE of 60, 150 seconds
                        // would become 2 minutes.
                        int durationMinutes = durationInt / TaldaroApp.SECONDS_PER_MINUTE;

                        estimatedTime.setText(new StringBuffer().append(durationMinutes).append(" ").append(mActivity.getApplicationContext().getResources().getString(R.string.minutes)).toString());

                        estimatedTime.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.fade_in));
                        estimatedProgress.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.fade_out));
                        estimatedTime.setVisibility(View.VISIBLE);
                        estimatedProgress.setVisibility(View.INVISIBLE);

                        // For example, 0 minutes selects time_min, a value above time_max selects
                        // time_max, and anything else is used as is.
                        np.setValue(durationMinutes == 0 ? mActivity.getResources().getInteger(R.integer.time_min) : durationMinutes > mActivity.getResources().getInteger(R.integer.time_max) ? mActivity.getResources().getInteger(R.integer.time_max) : durationMinutes);

                    } catch (JSONException e) {

                        e.printStackTrace();
                        estimatedTime.setVisibility(View.GONE);
                        estimatedProgress.setVisibility(View.GONE);

                    }

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a request error the time and the progress bar are hidden, and the picker
                    // keeps its current value.
                    error.printStackTrace();
                    estimatedTime.setVisibility(View.GONE);
                    estimatedProgress.setVisibility(View.GONE);

                }
            });

        }
        else {
            estimatedProgress.setVisibility(View.GONE);
            estimatedText.setVisibility(View.GONE);
        }
    }

}
