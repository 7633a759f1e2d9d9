/*
 * Shows one location's detail: counts of drivers and passengers on the way and arrived (taken from
 * the trip id lists), the counts users reported, how long ago that report was updated, and,
 * outside landscape, sorted lists of en-route ids. onCreateView fills the views from a saved
 * location or the host activity's one. When the page becomes visible or a refresh broadcast
 * arrives, getLocation sends a Volley request through Proxy and returns its outcome as a local
 * broadcast. mReceiver then parses the JSON with Gson, refills the same views, hides the loading
 * message and clears the app-wide loading flag on TaldaroApp, which blocks a second fetch while
 * one is running.
 */
package com.taldaro.android.detailFragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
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
import com.taldaro.android.common.TaldaroTrip;
import com.taldaro.android.proxy.Proxy;
import com.taldaro.android.utils.VolleySingleton;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

/**
 * Depends on being hosted by a DetailSwipeActivity, which supplies the typeface, the current
 * location, its key and toasts.
 */
public class LocationStatusFragment extends Fragment {

	/**
	 * Action of the local broadcast that carries a fetch result; the same string is used to send
	 * it and to filter for it.
	 */
	private final String GET_LOCATION_EVENT = "get_location_event";
	/**
	 * Bundle key for the loading message's visibility across recreation.
	 */
	private final String MESSAGE_VISIBILITY = "message_visibility";
	/**
	 * Extra key under which a successful fetch stores the raw JSON body.
	 */
	private final String LOCATION_JSON_EVENT = "location_json_event";
	/**
	 * Set in onAttach and used by nearly every method, so none of them may run before attachment.
	 */
	private DetailSwipeActivity mActivity;
	/**
	 * Identity object passed to Proxy as the request tag for this fragment's fetches.
	 */
	private final Object TAG = new Object();
	/**
	 * Null until the first fetch actually starts.
	 */
	private RequestQueue locationVolley;
	/**
	 * Model shown on screen; replaced by each successful fetch and saved under "loco" so
	 * recreation shows the last fetched data.
	 */
	private TaldaroLocation location;
	/**
	 * Loading message: shown when a fetch starts, hidden with a fade once its result arrives.
	 */
	private LinearLayout messageLayout;

	/**
	 * Both lists exist only in the non-landscape layout and stay null in landscape; the receiver
	 * reads them only under the same orientation check.
	 */
	private ListView driversList;
	private ListView passengersList;

	private TextView updatedTime;
	
	private TextView seenHerePassengersCount;
	private TextView seenHereDriversCount;
	
	private TextView recordedHerePassengersCount;
	private TextView recordedHereDriversCount;
	
	private TextView onTheWayPassengersCount;
	private TextView onTheWayDriversCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.taldaro_location_detail_fragment, container, false);

		messageLayout = (LinearLayout) rootView.findViewById(R.id.messenger_detail_layout);
		// Restores a loading message that was visible before recreation, since the fetch may still
		// be in flight.
		if(savedInstanceState != null && savedInstanceState.containsKey(MESSAGE_VISIBILITY))
			messageLayout.setVisibility(savedInstanceState.getInt(MESSAGE_VISIBILITY));

		TextView userReported = (TextView) rootView.findViewById(R.id.user_reported);
		userReported.setTypeface(mActivity.getTypeface(), Typeface.BOLD);

		TextView updated1 = (TextView) rootView.findViewById(R.id.updated_1);
		updated1.setTypeface(mActivity.getTypeface(),Typeface.NORMAL);

		updatedTime = (TextView) rootView.findViewById(R.id.updated_time);
		updatedTime.setTypeface(mActivity.getTypeface(),Typeface.NORMAL);

		TextView updated2 = (TextView) rootView.findViewById(R.id.updated_2);
		updated2.setTypeface(mActivity.getTypeface(),Typeface.NORMAL);

		TextView seen_here_drivers = (TextView) rootView.findViewById(R.id.seen_here_drivers);
		seen_here_drivers.setTypeface(mActivity.getTypeface(),Typeface.NORMAL);
		
		seenHereDriversCount = (TextView) rootView.findViewById(R.id.seen_here_count_drivers);
		seenHereDriversCount.setTypeface(mActivity.getTypeface(),Typeface.BOLD);
		
		TextView seen_here_passengers = (TextView) rootView.findViewById(R.id.seen_here_passengers);
		seen_here_passengers.setTypeface(mActivity.getTypeface(),Typeface.NORMAL);
		
		seenHerePassengersCount = (TextView) rootView.findViewById(R.id.seen_here_count_passengers);
		seenHerePassengersCount.setTypeface(mActivity.getTypeface(),Typeface.BOLD);

		TextView taldaro_reported = (TextView) rootView.findViewById(R.id.taldaro_reported);
		taldaro_reported.setTypeface(mActivity.getTypeface(), Typeface.BOLD);

		TextView recorded_here_drivers = (TextView) rootView.findViewById(R.id.recorded_here_drivers);
		recorded_here_drivers.setTypeface(mActivity.getTypeface(),Typeface.NORMAL);
		
		recordedHereDriversCount = (TextView) rootView.findViewById(R.id.recorded_here_count_drivers);
		recordedHereDriversCount.setTypeface(mActivity.getTypeface(),Typeface.BOLD);
		
		TextView recorded_here_passengers = (TextView) rootView.findViewById(R.id.recorded_here_passengers);
		recorded_here_passengers.setTypeface(mActivity.getTypeface(),Typeface.NORMAL);
		
		recordedHerePassengersCount = (TextView) rootView.findViewById(R.id.recorded_here_count_passengers);
		recordedHerePassengersCount.setTypeface(mActivity.getTypeface(),Typeface.BOLD);

		TextView on_the_way_drivers = (TextView) rootView.findViewById(R.id.on_the_way_drivers);
		on_the_way_drivers.setTypeface(mActivity.getTypeface(),Typeface.NORMAL);
		
		onTheWayDriversCount = (TextView) rootView.findViewById(R.id.on_the_way_count_drivers);
		onTheWayDriversCount.setTypeface(mActivity.getTypeface(),Typeface.BOLD);
		
		TextView on_the_way_passengers = (TextView) rootView.findViewById(R.id.on_the_way_passengers);
		on_the_way_passengers.setTypeface(mActivity.getTypeface(),Typeface.NORMAL);
		
		onTheWayPassengersCount = (TextView) rootView.findViewById(R.id.on_the_way_count_passengers);
		onTheWayPassengersCount.setTypeface(mActivity.getTypeface(),Typeface.BOLD);

		// A saved location wins over the activity's, so a rotation keeps data fetched by this
		// fragment.
		if(savedInstanceState != null && savedInstanceState.containsKey("loco"))
			location = (TaldaroLocation) savedInstanceState.getSerializable("loco");
		else
			location = mActivity.getLocation();

		// "On the way" counts are en-route list sizes and "recorded here" counts are arrived list
		// sizes.
		Integer dCount = location.getTrips().getDrivers().getEn_route().size();
		Integer dCountRecorded = location.getTrips().getDrivers().getArrived().size();
		Integer pCount = location.getTrips().getPassengers().getEn_route().size();
		Integer pCountRecorded = location.getTrips().getPassengers().getArrived().size();
		
		// The zoom animation runs only when the new text differs from what the view holds; on a
		// freshly inflated view that is the layout's text.
		if(!onTheWayDriversCount.getText().equals(dCount.toString()))
		{
			onTheWayDriversCount.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(),R.anim.zoom));
		}
		onTheWayDriversCount.setText(dCount.toString());
		
		if(!onTheWayPassengersCount.getText().equals(pCount.toString()))
		{
			onTheWayPassengersCount.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(),R.anim.zoom));
		}
		onTheWayPassengersCount.setText(pCount.toString());
		
		
		if(!recordedHereDriversCount.getText().equals(dCountRecorded.toString()))
		{
			recordedHereDriversCount.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(),R.anim.zoom));
		}
		recordedHereDriversCount.setText(dCountRecorded.toString());
		
		if(!recordedHerePassengersCount.getText().equals(pCountRecorded.toString()))
		{
			recordedHerePassengersCount.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(),R.anim.zoom));
		}
		recordedHerePassengersCount.setText(pCountRecorded.toString());
		
		
		// "Seen here" counts come from the reported numbers, not from trip lists.
		if(!seenHereDriversCount.getText().equals(Integer.toString(location.getReported().getDrivers())))
		{
			seenHereDriversCount.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(),R.anim.zoom));
		}
		seenHereDriversCount.setText(Integer.toString(location.getReported().getDrivers()));
		
		if(!seenHerePassengersCount.getText().equals(Integer.toString(location.getReported().getPassengers())))
		{
			seenHerePassengersCount.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(),R.anim.zoom));
		}
		seenHerePassengersCount.setText(Integer.toString(location.getReported().getPassengers()));
		
		DateTime current = new DateTime();
		// The reported time is in seconds; casting to long before multiplying by 1000 keeps a
		// current epoch value (about 1.4 billion seconds) from overflowing int.
		DateTime updated = new DateTime(((long) location.getReported().getUpdated()) * 1000L);

		// Whole minutes, truncated: an update 90 seconds ago gives 1, 45 minutes gives 45, 61
		// minutes gives 61.
		int minutesBetweenDates = Minutes.minutesBetween(updated, current).getMinutes();

		String readableInterval;
		// 0 and 1 give the "a minute" text, 2 to 60 give " N minutes ", above 60 gives "more than
		// an hour"; a time ahead of the clock gives a negative count and lands in the first case.
		if (minutesBetweenDates <= 1) {
			readableInterval = " " + getResources().getString(R.string.a_minute) + " ";
		} else if (minutesBetweenDates <= 60) {
			readableInterval = " " + Integer.toString(minutesBetweenDates) + " minutes ";
		} else {
			readableInterval = " " + getResources().getString(R.string.more_than_an_hour) + " ";
		}
		updatedTime.setText(readableInterval);

		// The list views exist only in the non-landscape layout, so they are looked up and filled
		// only there.
		if (mActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			driversList = (ListView) rootView.findViewById(R.id.driversListView);
			List<Long> drivers = location.getTrips().getDrivers().getEn_route();
			// Sorts the location's own list in place, so the model and the adapter see ascending
			// ids.
			Collections.sort(drivers);

			UserAdapter uAdapterD = new UserAdapter(mActivity.getApplicationContext(),
					R.layout.taldaro_user_item, drivers, mActivity.getTypeface());
			driversList.setAdapter(uAdapterD);

			passengersList = (ListView) rootView.findViewById(R.id.passengersListView);
			List<Long> passengers = location.getTrips().getPassengers().getEn_route();
			Collections.sort(passengers);

			UserAdapter uAdapterP = new UserAdapter(mActivity.getApplicationContext(),
					R.layout.taldaro_user_item, passengers, mActivity.getTypeface());
			passengersList.setAdapter(uAdapterP);
		}
		
		// Runs last, after the counts are known, so the "including you" labels match the numbers
		// just shown.
		displayIncludedMessage(rootView, dCount, pCount, dCountRecorded, pCountRecorded);
		
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The cast fails at once if the host is not a DetailSwipeActivity.
		mActivity = (DetailSwipeActivity) getActivity();

		IntentFilter filterGetLocation = new IntentFilter(GET_LOCATION_EVENT);
		IntentFilter filterRefresh = new IntentFilter("location_refresh_event");

		// Fetch results are sent through LocalBroadcastManager, so that action is registered
		// locally; the refresh action is registered on the activity, so it must arrive as an
		// ordinary broadcast.
		LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).registerReceiver(mReceiver, filterGetLocation);
		mActivity.registerReceiver(mReceiver, filterRefresh);
	}

	/**
	 * Starts a fetch unless one is already running app-wide. The result always comes back as a
	 * GET_LOCATION_EVENT local broadcast, with "success" set either way. The app's shared queue is
	 * fetched lazily and reused for later fetches.
	 */
	public void getLocation(String key) {

		// The loading flag lives on the application object, so a fetch started by any holder of
		// that flag blocks this one.
		if (!((TaldaroApp) mActivity.getApplicationContext()).isLoadingLocations()) {
			if (locationVolley == null) {
				locationVolley = VolleySingleton.getInstance(mActivity.getApplicationContext()).getRequestQueue();
			}

			// One intent is shared by both callbacks; only one of them runs per request.
			final Intent i = new Intent(GET_LOCATION_EVENT);
			((TaldaroApp) mActivity.getApplicationContext()).setLoadingLocations(true);
			Proxy.getInstance().getLocation(mActivity.getApplicationContext(), locationVolley, TAG,
					key, new Response.Listener<String>() {

						@Override
						public void onResponse(String result) {

							// The result goes through a broadcast instead of updating views
							// directly, so every step after the fetch lives in mReceiver.
							i.putExtra("success", true);
							i.putExtra(LOCATION_JSON_EVENT, result);

							LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(i);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

							i.putExtra("success", false);

							LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(i);
						}
					});
		}
	}

	/**
	 * Called by the pager when this page gains or loses user visibility; only gaining it does any
	 * work.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// Rebuilds the action bar menu for this page.
			mActivity.supportInvalidateOptionsMenu();
			if (!((TaldaroApp) mActivity.getApplicationContext()).isLoadingLocations()
					&& !locationDetailLoadedRecently()) {

				// The message is shown only when a fetch is actually about to start.
				messageLayout.setVisibility(View.VISIBLE);

				getLocation(mActivity.getLocationKey());
			}
			// Logged on each appearance, whether or not a fetch started.
			mActivity.getMixpanelInstance().track(getResources().getString(R.string.kMixViewedArrivalPage), null);
		}
	}

	/**
	 * Shows an "including you" label when the user's current trip targets this location, choosing
	 * arrived or on the way by the trip's hasArrived, not by which count is nonzero. Drivers with
	 * both counts zero get both labels hidden. Passengers with both counts zero get no change, so
	 * the labels keep whatever visibility they had. Example: a passenger, pCount 3, pCountRecorded
	 * 0 and a trip not yet arrived leaves the on-the-way label visible and the arrived label
	 * hidden. A user type matching neither string changes nothing.
	 */
	private void displayIncludedMessage(View rootView, Integer dCount, Integer pCount, Integer dCountRecorded, Integer pCountRecorded) {

		TaldaroTrip cTrip = Proxy.getInstance()
				.retrieveCurrentTrip(mActivity.getApplicationContext());

		// Compares the trip's location with this page's key, so a trip to another location shows
		// no label.
		if (cTrip != null && cTrip.getLocation().equals(mActivity.getLocationKey())) {
			String userType = Proxy.getInstance().getUserType(
					mActivity.getApplicationContext());

			if (userType.equals(getResources().getString(R.string.driver_state))) {
				
				TextView includingYou = (TextView) rootView.findViewById(R.id.on_the_way_drivers_included);
				TextView includingYouArrived = (TextView) rootView.findViewById(R.id.recorded_here_drivers_included);
				
				if (dCount == 0 && dCountRecorded == 0) {
					includingYou.setVisibility(View.INVISIBLE);
					includingYouArrived.setVisibility(View.INVISIBLE);
				} else if (cTrip.hasArrived()){
					includingYouArrived.setTypeface(mActivity.getTypeface());
					includingYouArrived.setVisibility(View.VISIBLE);
					includingYou.setVisibility(View.INVISIBLE);
				} else {
					includingYou.setTypeface(mActivity.getTypeface());
					includingYou.setVisibility(View.VISIBLE);
					includingYouArrived.setVisibility(View.INVISIBLE);
				}
			} else if (userType.equals(getResources().getString(
							R.string.passenger_state))) {
				
				TextView includingYou = (TextView) rootView.findViewById(R.id.on_the_way_passengers_included);
				TextView includingYouArrived = (TextView) rootView.findViewById(R.id.recorded_here_passengers_included);
				
				if (pCount != 0 || pCountRecorded != 0) {

						if (cTrip.hasArrived()) {
							
							includingYouArrived.setTypeface(mActivity.getTypeface());
							includingYouArrived.setVisibility(View.VISIBLE);
							includingYou.setVisibility(View.INVISIBLE);
						} else {
							includingYou.setTypeface(mActivity.getTypeface());
							includingYou.setVisibility(View.VISIBLE);
							includingYouArrived.setVisibility(View.INVISIBLE);
						}
				}
			}
		}
	}

	@Override
	public void onDetach() {
		// The flag is cleared on detach so a request that was in flight does not block fetches for
		// the rest of the app.
		super.onDetach();

		((TaldaroApp) mActivity.getApplicationContext()).setLoadingLocations(false);

		LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).unregisterReceiver(mReceiver);

		// Unregistering a receiver that is not registered with the activity throws
		// IllegalArgumentException, which is only logged here.
		try {
			mActivity.unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			Log.w("TALDARO TRIP", "TALDARO TRIP :: RECEIVER :: EXCEPTION " + e.getMessage());
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves only while the view exists, since the message layout belongs to it; the keys match
		// the ones onCreateView reads.
		if (getView() != null) {
			outState.putInt(MESSAGE_VISIBILITY, messageLayout.getVisibility());
			outState.putSerializable("loco", location);
		}

	}

	/**
	 * Handles both actions registered in onAttach: a fetch result and a refresh request.
	 */
	protected final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle extras = intent.getExtras();
			if (intent.getAction().equals(GET_LOCATION_EVENT)) {
				// A failure only shows a toast; the old location and views stay as they are.
				if (!extras.getBoolean("success")) {
					mActivity.displayMessageToast(R.string.location_retrieval_issue);
				} else {
					// Records the detail sync time that locationDetailLoadedRecently checks to
					// skip fetches.
					Proxy.getInstance().storeLocationDetailSyncDate(mActivity.getApplicationContext());
					
					GsonBuilder gsonb = new GsonBuilder();
					Gson gson = gsonb.create();

					// Replaces the shown model, so a later save serializes the fetched data.
					location = gson.fromJson(extras.getString(LOCATION_JSON_EVENT),
							TaldaroLocation.class);

					List<Long> drivers = location.getTrips().getDrivers().getEn_route();
					Collections.sort(drivers);

					List<Long> passengers = location.getTrips().getPassengers().getEn_route();
					Collections.sort(passengers);
					
					List<Long> driversRecorded = location.getTrips().getDrivers().getArrived();
					Collections.sort(drivers);

					List<Long> passengersRecorded = location.getTrips().getPassengers().getArrived();
					Collections.sort(passengers);

					// Refills the existing adapters in place rather than replacing them, then
					// notifies so the lists redraw.
					if (mActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
						UserAdapter uAdapterP = (UserAdapter) passengersList.getAdapter();
						uAdapterP.clear();
						uAdapterP.addAll(passengers);
						uAdapterP.notifyDataSetChanged();
						
						UserAdapter uAdapterD = (UserAdapter) driversList.getAdapter();
						uAdapterD.clear();
						uAdapterD.addAll(drivers);
						uAdapterD.notifyDataSetChanged();
					}

					
					// Counts come from the parsed lists, so the numbers and the lists agree.
					Integer dCount = drivers.size();
					Integer dCountRecorded = driversRecorded.size();
					Integer pCount = passengers.size();
					Integer pCountRecorded = passengersRecorded.size();
					
					if(!onTheWayPassengersCount.getText().equals(pCount.toString()))
					{
						onTheWayPassengersCount.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(),R.anim.zoom));
					}
					onTheWayPassengersCount.setText(pCount.toString());
					
					if(!onTheWayDriversCount.getText().equals(dCount.toString()))
					{
						onTheWayDriversCount.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(),R.anim.zoom));
					}
					onTheWayDriversCount.setText(dCount.toString());
					
					if(!recordedHerePassengersCount.getText().equals(pCountRecorded.toString()))
					{
						recordedHerePassengersCount.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(),R.anim.zoom));
					}
					recordedHerePassengersCount.setText(pCountRecorded.toString());
					
					
					if(!recordedHereDriversCount.getText().equals(dCountRecorded.toString()))
					{
						recordedHereDriversCount.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(),R.anim.zoom));
					}
					recordedHereDriversCount.setText(dCountRecorded.toString());
					
					
					
					if(!seenHereDriversCount.getText().equals(Integer.toString(location.getReported().getDrivers())))
					{
						seenHereDriversCount.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(),R.anim.zoom));
					}
					seenHereDriversCount.setText(Integer.toString(location.getReported().getDrivers()));
					
					if(!seenHerePassengersCount.getText().equals(Integer.toString(location.getReported().getPassengers())))
					{
						seenHerePassengersCount.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(),R.anim.zoom));
					}
					seenHerePassengersCount.setText(Integer.toString(location.getReported().getPassengers()));

					DateTime current = new DateTime();
					DateTime updated = new DateTime(((long) location.getReported().getUpdated()) * 1000L);

					int minutesBetweenDates = Minutes.minutesBetween(updated, current).getMinutes();

					String readableInterval;
					if (minutesBetweenDates <= 1) {
						readableInterval = " " + getResources().getString(R.string.a_minute) + " ";
					} else if (minutesBetweenDates <= 60) {
						readableInterval = " " + Integer.toString(minutesBetweenDates) + " minutes ";
					} else {
						readableInterval = " " + getResources().getString(R.string.more_than_an_hour)
								+ " ";
					}
					updatedTime.setText(readableInterval);
					
					// Uses the current fragment view, since no root view is held between calls. A
					// result that arrives after the view is gone has no marks to set.
					if (getView() != null) {
						displayIncludedMessage(getView(), dCount, pCount, dCountRecorded, pCountRecorded);
					}
				}

				// Runs after success and failure alike, so the loading message never stays up once
				// a result arrives.
				messageLayout.setVisibility(View.INVISIBLE);
				messageLayout.startAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(),R.anim.fade_out));

				((TaldaroApp) mActivity.getApplicationContext()).setLoadingLocations(false);
				// Clearing the flag here lets the next visibility change or refresh start a new
				// fetch.
				mActivity.resetActionBar();
			} else if (intent.getAction().equals("location_refresh_event")) {

				messageLayout.setVisibility(View.VISIBLE);
				getLocation(mActivity.getLocationKey());
			}
		}
	};
	
	/**
	 * True when either the location sync or the detail sync happened within
	 * R.integer.location_refresh minutes; a null date counts as not recent. Because && binds
	 * tighter than ||, each date is checked on its own. Example: with a setting of 5 and a detail
	 * sync 3 minutes ago this returns true, so setUserVisibleHint does not fetch.
	 */
	private boolean locationDetailLoadedRecently() {
		
		boolean loaded = false;
		
		DateTime current = new DateTime();
		DateTime lastSync = Proxy.getInstance().getLocationSyncDate(mActivity.getApplicationContext());
		DateTime lastDetailSync = Proxy.getInstance().getLocationDetailSyncDate(mActivity.getApplicationContext());
		
		if(lastSync != null && Minutes.minutesBetween(lastSync, current).getMinutes() <= getResources().getInteger(R.integer.location_refresh)
		|| (lastDetailSync != null && Minutes.minutesBetween(lastDetailSync, current).getMinutes() <= getResources().getInteger(R.integer.location_refresh)))
			loaded = true;
		
		return loaded;
	}
}
