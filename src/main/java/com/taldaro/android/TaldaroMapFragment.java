package com.taldaro.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationClient.OnRemoveGeofencesResultListener;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.taldaro.android.common.TaldaroCoordinates;
import com.taldaro.android.common.TaldaroLocation;
import com.taldaro.android.common.TaldaroTrip;
import com.taldaro.android.proxy.Proxy;
import com.taldaro.android.utils.TaldaroAlarms;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public class TaldaroMapFragment extends SupportMapFragment implements
		LocationListener, LocationSource, OnInfoWindowClickListener,
		OnMarkerClickListener, OnCameraChangeListener, ConnectionCallbacks,
		OnConnectionFailedListener, OnRemoveGeofencesResultListener {

	/**
	 * Obtained once in setUpMapIfNeeded; stays null if the map is unavailable, and many methods
	 * dereference it without a check, so they assume onResume found a map.
	 */
	private GoogleMap gMap;
	/**
	 * Recreated in onStart and set to null in onPause, onDestroy and on trip expiry, so a
	 * non-null, connected client means updates were requested from the current start.
	 */
	private LocationClient mLocationClient;
	/**
	 * Listener the map hands over through activate when this fragment is its LocationSource; fixes
	 * passed to it move the my-location dot.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	/**
	 * Last accepted fix. Set by LocationCallback.handleLocation on connect and by
	 * onLocationChanged once a move passes its filters; the closest-location math and bounds
	 * fitting depend on it.
	 */
	private Location lastKnownLocation;
	/**
	 * False until the first fix after each onResume has been handled; while false,
	 * onLocationChanged fits the camera around the closest location instead of only following the
	 * user.
	 */
	private boolean afterFirstLock;
	private LocationCallback mLocationCallback = new LocationCallback();
	/**
	 * Default zoom parsed in onStart, used when no camera position was saved by onPause.
	 */
	private float zoom;

	/**
	 * Reverse of allMarkers, from marker to location id, used by onInfoWindowClick to find which
	 * location was tapped. Rebuilt from scratch on every displayLocations call.
	 */
	private HashMap<Marker, String> allLocationIds;
	/**
	 * Guards the click listeners in setUpMap so they are attached only once per fragment instance,
	 * which setRetainInstance keeps across activity recreation.
	 */
	private boolean mapIsInitialized = false;
	/**
	 * Marker whose info window is currently open, or null. onCameraChange, onPause and
	 * onLocationChanged read it so they do not move the camera or the layout under an open window.
	 */
	private Marker lastOpenedMarker = null;
	/**
	 * True while a bounds animation from moveCameraToIncludeBounds runs; the animation callbacks
	 * reset it, and onLocationChanged does not recenter while it is set.
	 */
	private Boolean isPanningZooming = false;
	private boolean mapHasTraffic;
	/**
	 * Location id to marker, so repeated displayLocations calls update existing markers instead of
	 * adding duplicates. onStop clears it together with the map, and an empty map makes onResume
	 * redraw every marker.
	 */
	private HashMap<String, Marker> allMarkers = new HashMap<String, Marker>();
	private TaldaroActivity mActivity;
	/**
	 * Tracked by onAttach and onDetach so callbacks that arrive late, such as the location
	 * client's, can skip work that needs the activity.
	 */
	private boolean isAttached = false;
	/**
	 * Starts true and flips in onResume and onPause; the broadcast receiver reloads locations only
	 * while this is false and handles trip expiry only while it is true.
	 */
	private boolean isPaused = true;
	/**
	 * Extra key read as a boolean from submit, cancel, arrival and trip geofence broadcasts; a
	 * missing key reads as false and is treated as a failure.
	 */
	private final String SUCCESS = "success";

	/**
	 * Taken in onStart and used only by the marker click listener to compute how far to pan.
	 */
	private Display display;

	public TaldaroMapFragment() {
		super();
		// Keeps this instance, with its map, markers and flags, across configuration changes;
		// onAttach then points mActivity at the new activity.
		setRetainInstance(true);
	}

	@Override
	public void onStart() {
		super.onStart();

		// mActivity is already set because onAttach runs before onStart. The string must parse as
		// a float or startup throws NumberFormatException.
		zoom = Float.parseFloat(mActivity.getResources().getString(
				R.string.default_zoom));
		// A new client is built when there is none or the retained one is not connected; a
		// connected client is kept as it is.
		if (this.mLocationClient == null
				|| (this.mLocationClient != null && !this.mLocationClient
						.isConnected())) {
			// A client still connecting from an earlier start is let go before its replacement.
			if (this.mLocationClient != null) {
				this.mLocationClient.disconnect();
			}
			// The same LocationCallback serves both as connection callback and failure listener,
			// so onConnected there requests updates and positions the camera.
			this.mLocationClient = new LocationClient(
					mActivity.getApplicationContext(), this.mLocationCallback,
					this.mLocationCallback);
			// If already requested, we don't need to req again
			if (!this.mLocationClient.isConnected()
					&& !this.mLocationClient.isConnecting()) {
				this.mLocationClient.connect();
			}
		}
		// Kept for the marker-click pan, which uses the display height.
		display = mActivity.getWindowManager().getDefaultDisplay();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The cast requires the hosting activity to be a TaldaroActivity; any other host throws
		// ClassCastException here.
		mActivity = (TaldaroActivity) getActivity();
		isAttached = true;

		// Every action below goes to the same mReceiver, which branches on the action string.
		IntentFilter submitFilter = new IntentFilter("submit_event");
		IntentFilter cancelFilter = new IntentFilter("cancel_event");
		IntentFilter geoFenceFilter = new IntentFilter(
				"com.taldaro.android.TaldaroActivity.GEOFENCE");
		IntentFilter geoFenceTripFilter = new IntentFilter(
				"com.taldaro.android.TaldaroActivity.TRIP_GEOFENCE");
		IntentFilter geoFenceTripExpiredFilter = new IntentFilter(
				"trip_expired_event");
		IntentFilter submitArrivalFilter = new IntentFilter(
				"submit_arrival_event");

		// Registering one receiver object with several filters adds each filter to it, so the
		// single unregisterReceiver in onDetach removes all six.
		mActivity.registerReceiver(mReceiver, submitFilter);
		mActivity.registerReceiver(mReceiver, geoFenceFilter);
		mActivity.registerReceiver(mReceiver, geoFenceTripFilter);
		mActivity.registerReceiver(mReceiver, geoFenceTripExpiredFilter);
		mActivity.registerReceiver(mReceiver, cancelFilter);
		mActivity.registerReceiver(mReceiver, submitArrivalFilter);

	}

	@Override
	public void onDetach() {
		super.onDetach();
		isAttached = false;
		try {
			// Throws IllegalArgumentException if the receiver is not registered; that case is only
			// logged.
			mActivity.unregisterReceiver(this.mReceiver);
		} catch (IllegalArgumentException e) {
			Log.w("TALDARO TRIP",
					"TALDARO TRIP :: RECEIVER :: EXCEPTION "
							+ e.getMessage());

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;
		// Reset so the first fix after every resume refits the camera around the closest location.
		afterFirstLock = false;
		this.setUpMapIfNeeded();
		// The stored traffic preference, written by setTrafficVisibility, wins over whatever the
		// map last showed.
		mapHasTraffic = Proxy.getInstance().mapHasTraffic(
				mActivity.getApplicationContext());
		
		if (gMap != null) {
			gMap.setMyLocationEnabled(true);
			gMap.setTrafficEnabled(mapHasTraffic);
		}else{
			Log.w("TALDARO TRIP", "TALDARO TRIP :: GMAP IS NULL");
		}

		TaldaroTrip cTrip = Proxy.getInstance().retrieveCurrentTrip(
				mActivity.getApplicationContext());
		// Clears a trip whose arrival is older than the timeout. Example: with trip_timeout 30 and
		// SECONDS_PER_MINUTE 60, a trip that arrived more than 1800 seconds before now is cleared
		// together with its target coordinates and the location sync date.
		if (cTrip != null) {
			Long arrivalTime = cTrip.getArrivalTime();
			// Seconds since the epoch, matching the unit that the comparison and the alarm in
			// mReceiver assume for getArrivalTime.
			Long currentTime = new Date().getTime() / 1000;
			int tripTimeout = this.getResources().getInteger(
					R.integer.trip_timeout);

			if (arrivalTime != null
					&& arrivalTime < currentTime - (tripTimeout * TaldaroApp.SECONDS_PER_MINUTE)) {
				Proxy.getInstance().storeCurrentTrip(null,
						mActivity.getApplicationContext());
				Proxy.getInstance().storeTargetCoordinates(null,
						mActivity.getApplicationContext());
				Proxy.getInstance().resetLocationSyncDate(
						mActivity.getApplicationContext());
			}
		}

		HashMap<String, TaldaroLocation> locations = ((TaldaroApp) mActivity
				.getApplicationContext()).getLocations();
		// Starts a load when none is running and the data is stale or missing; otherwise, if
		// onStop emptied the markers, redraws from the cached locations without moving the camera.
		if (!((TaldaroApp) mActivity.getApplicationContext())
				.isLoadingLocations()
				&& (!mActivity.locationsLoadedRecently() || locations == null)) {
			mActivity.loadLocationsTask();
		} else if (locations != null && allMarkers.isEmpty() == true) {
			this.displayLocations(locations, false);
		}

		mActivity.showIamALayout();
        mActivity.getMixpanelInstance().track(
				getResources().getString(R.string.kMixViewedMapPage),
				null);
	}

	@Override
	public void onPause() {
		isPaused = true;
		// The client is dropped so onStart builds and connects a fresh one; leaving it set would
		// keep updates running while paused.
		if (this.mLocationClient != null && this.mLocationClient.isConnected()) {
			this.mLocationClient.removeLocationUpdates(this);
			this.mLocationClient.disconnect();
			mLocationClient = null;
		}
		
		// Closing the open window here means no marker is recorded as open when the fragment comes
		// back.
		if (lastOpenedMarker != null && lastOpenedMarker.isInfoWindowShown()) {
			this.lastOpenedMarker.hideInfoWindow();
			this.lastOpenedMarker = null;
			mActivity.showIamALayout();
		}
		
		// Saved so LocationCallback.handleLocation restores this view on the next connect instead
		// of jumping to the user's position.
		if(gMap != null){
			((TaldaroApp) mActivity.getApplicationContext()).setCameraPosition(gMap.getCameraPosition());
		}
		super.onPause();
	}

	/**
	 * Nothing is written to the bundle; the fragment's state lives on in its retained instance.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
	}

	@Override
	public void deactivate() {
		mListener = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Same release as onPause, needed when the fragment is destroyed without passing a
		// connected client through onPause.
		if (this.mLocationClient != null && this.mLocationClient.isConnected()) {
			this.mLocationClient.removeLocationUpdates(this);
			this.mLocationClient.disconnect();
			this.mLocationClient = null;
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// Removing every marker and emptying allMarkers together keeps the two consistent;
		// onResume sees the empty map and calls displayLocations to recreate them.
		if(gMap != null && allMarkers != null){

			gMap.clear();
			allMarkers.clear();
		}
	}

	/**
	 * Adds or updates one marker per location and, when isShowingCLosest is true and a fix is
	 * known, picks the two nearest locations, stores them on the app, broadcasts closest_event and
	 * fits the camera around the nearest one, the user and any target coordinates.
	 */
	public void displayLocations(HashMap<String, TaldaroLocation> locos,
			Boolean isShowingCLosest) {

		// Built anew so it only holds markers for the ids in this call.
		allLocationIds = new HashMap<Marker, String>();

		// Stores the list so showClosestLocation and onInfoWindowClick can read the same locations
		// later.
		Proxy.getInstance().setLocations(locos, mActivity.getApplicationContext());

		TaldaroTrip cTrip = Proxy.getInstance().retrieveCurrentTrip(
				mActivity.getApplicationContext());

		// -1 stands for "not found yet"; real distances from distanceBetween are never negative.
		Double deltaClosest = -1.0;
		Double deltaSecondClosest = -1.0;
		String closest = "";
		String secondClosest = "";
		for (Entry<String, TaldaroLocation> entry : locos.entrySet()) {
			TaldaroLocation loc = entry.getValue();
			String id = entry.getKey();

			// Snippet holds four counts joined by "|": drivers arrived, drivers en route,
			// passengers arrived, passengers en route, plus "|current" for the current trip's
			// location. Example: 2, 1, 0 and 3 at the current trip's location give
			// "2|1|0|3|current".
			String concatSnippet = new StringBuffer()
					.append(loc.getTrips().getDrivers().getArrived().size())
					.append("|")
					.append(loc.getTrips().getDrivers().getEn_route().size())
					.append("|")
					.append(loc.getTrips().getPassengers().getArrived().size())
					.append("|")
					.append(loc.getTrips().getPassengers().getEn_route().size())
					.append((cTrip != null && cTrip.getLocation() != null && cTrip
							.getLocation().equals(id)) ? "|current" : "")
					.toString();

			Marker mark = this.allMarkers.get(entry.getKey());

			// Each setter is called only when the value differs, so unchanged markers are not
			// redrawn.
			if (mark != null) {
				LatLng newPosition = new LatLng(loc.getLat(), loc.getLon());
				// Update marker.
				if (!mark.getPosition().equals(newPosition)) {
					mark.setPosition(newPosition);
				}
				if (!mark.getTitle().equals(loc.getName())) {
					mark.setTitle(loc.getName());
				}
				if (!mark.getSnippet().equals(concatSnippet)) {
					mark.setSnippet(concatSnippet);
				}

				mark.hideInfoWindow();
				
				if (cTrip != null && cTrip.getLocation() != null
						&& cTrip.getLocation().equals(id)) {
					mark.setIcon(BitmapDescriptorFactory
							.fromResource(R.drawable.location_icon_current));
				}else{
					mark.setIcon(BitmapDescriptorFactory
							.fromResource(R.drawable.location_icon));
				}
				this.lastOpenedMarker = null;
				mActivity.showIamALayout();
			} else {
				MarkerOptions mOptions = new MarkerOptions()
						.position(new LatLng(loc.getLat(), loc.getLon()))
						.title(loc.getName()).snippet(concatSnippet);
				if (cTrip != null && cTrip.getLocation() != null
						&& cTrip.getLocation().equals(id)) {
					mOptions.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.location_icon_current));
				}else{
					mOptions.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.location_icon));
				}
				// Needs a non-null gMap; it is set by setUpMapIfNeeded before onResume reaches
				// this call.
				mark = gMap.addMarker(mOptions);

			}

			// Both maps are written for every entry, keeping allMarkers and allLocationIds in
			// step.
			this.allMarkers.put(entry.getKey(), mark);
			this.allLocationIds.put(mark, entry.getKey());
			if (isShowingCLosest) {

				// distanceBetween writes the distance in metres into element 0 of this array.
				float[] distanceResults = new float[1];

				if (lastKnownLocation != null) {
					Location.distanceBetween(loc.getLat(), loc.getLon(),
							lastKnownLocation.getLatitude(),
							lastKnownLocation.getLongitude(), distanceResults);
					Double interim = Double.valueOf(distanceResults[0]);

					// A nearer location pushes the previous closest down to second. Example:
					// distances A 500, B 200, C 300 in that order give closest B (200) and second
					// C (300): B displaces A, then C beats A's 500 for second place.
					if ((deltaClosest == -1) || (deltaClosest > interim)) {

						secondClosest = closest;
						deltaSecondClosest = deltaClosest;
						deltaClosest = interim;
						closest = entry.getKey();
					} else if ((deltaSecondClosest == -1)
							|| (deltaSecondClosest > interim)) {
						deltaSecondClosest = interim;
						secondClosest = entry.getKey();
					}
				}
			}

		}

		// Needs two located entries and a known fix; with one location or no fix, no closest is
		// published and the camera stays put.
		if (!closest.equals("") && !secondClosest.equals("")) {

			((TaldaroApp) mActivity.getApplicationContext()).setClosest(closest);
			((TaldaroApp) mActivity.getApplicationContext())
					.setSecondClosest(secondClosest);
			Intent closestIntent = new Intent("closest_event");
			mActivity.sendBroadcast(closestIntent);

			LatLngBounds.Builder bc = new LatLngBounds.Builder();
			bc.include(new LatLng(locos.get(closest).getLat(), locos
					.get(closest).getLon()));
			if (lastKnownLocation != null) {
				bc.include(new LatLng(lastKnownLocation.getLatitude(),
						lastKnownLocation.getLongitude()));
			}

			TaldaroCoordinates hc = Proxy.getInstance().retrieveTargetCoordinates(
					mActivity.getApplicationContext());
			if (hc != null) {
				bc.include(new LatLng(hc.getLatitude(), hc.getLongitude()));
			}

			// The camera move reads activity resources and the fragment's view, so it runs only
			// while the fragment is attached and added.
			if (this.isAttached && this.isAdded()) {
				this.moveCameraToIncludeBounds(bc);
			}
		}
	}

	@SuppressLint("NewApi")
	private void moveCameraToIncludeBounds(LatLngBounds.Builder bc) {
		// Raised before the animation starts so onLocationChanged does not recenter mid-animation;
		// both callbacks lower it again.
		this.isPanningZooming = true;
		int delayClosest = Integer.parseInt(mActivity.getResources().getString(
				R.string.map_bounds_delay_closest));

		Point size = new Point();
		WindowManager w = mActivity.getWindowManager();
		int width, height;
		// getSize exists from Honeycomb on; older devices use the older width and height getters.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			w.getDefaultDisplay().getSize(size);
			width = size.x;
			height = size.y;
		} else {
			Display d = w.getDefaultDisplay();
			width = d.getWidth();
			height = d.getHeight();
		}

		try {
			int mapBoundsPadding = Integer.parseInt(mActivity.getResources()
					.getString(R.string.map_bounds_padding));

			// The overload with explicit width and height does not wait for the map's layout,
			// using the screen size as the map size.
			gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bc.build(),
					width, height, mapBoundsPadding), delayClosest,
					new GoogleMap.CancelableCallback() {
						@Override
						public void onCancel() {
							TaldaroMapFragment.this.isPanningZooming = false;
						}

						@Override
						public void onFinish() {
							TaldaroMapFragment.this.isPanningZooming = false;
						}
					});
		} catch (java.lang.IllegalStateException e1) {
			// If the first call throws IllegalStateException, padding becomes 15% of the view's
			// shorter side: a 720 by 1184 view gives 108 pixels.
			int mapBoundsPadding = (int) (Math.min(
					(this.getView().getWidth()), (this.getView().getHeight())) * 0.15);
			gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bc.build(),
					width, height, mapBoundsPadding), delayClosest,
					new GoogleMap.CancelableCallback() {
						@Override
						public void onCancel() {
							TaldaroMapFragment.this.isPanningZooming = false;
						}

						@Override
						public void onFinish() {
							TaldaroMapFragment.this.isPanningZooming = false;
						}
					});
		}
	}

	/**
	 * Recomputes the nearest stored location from lastKnownLocation and moves the camera only when
	 * the nearest location, the user or the target coordinates lie outside the visible region. It
	 * also records whether location services are on in analytics.
	 */
	public void showClosestLocation() {

		if (lastKnownLocation != null) {
			HashMap<String, TaldaroLocation> locos = Proxy.getInstance()
					.retrieveLocations(mActivity.getApplicationContext());
			// Skipped during a load, because the stored list may be about to change.
			if (locos != null
					&& !((TaldaroApp) mActivity.getApplicationContext())
							.isLoadingLocations()) {

				Double deltaClosest = -1.0;
				String closest = "";
				for (Entry<String, TaldaroLocation> entry : locos.entrySet()) {
					TaldaroLocation loc = entry.getValue();
					float[] distanceResults = new float[1];
					Location.distanceBetween(loc.getLat(), loc.getLon(),
							lastKnownLocation.getLatitude(),
							lastKnownLocation.getLongitude(), distanceResults);
					Double interim = Double.valueOf(distanceResults[0]);

					if ((deltaClosest == -1) || (deltaClosest > interim)) {
						deltaClosest = interim;
						closest = entry.getKey();
					}
				}

				LatLngBounds bounds = this.gMap.getProjection()
						.getVisibleRegion().latLngBounds;

				TaldaroCoordinates hc = Proxy.getInstance()
						.retrieveTargetCoordinates(
								mActivity.getApplicationContext());

				// Any one of the three points lying outside the visible region is enough to refit;
				// when all are visible the camera is left alone.
				if (!bounds
						.contains(new LatLng(locos.get(closest).getLat(),
								locos.get(closest).getLon()))
						|| !bounds.contains(new LatLng(lastKnownLocation
								.getLatitude(), lastKnownLocation
								.getLongitude()))
						|| (hc != null && !bounds.contains(new LatLng(hc
								.getLatitude(), hc.getLongitude())))) {
					LatLngBounds.Builder bc = new LatLngBounds.Builder();
					bc.include(new LatLng(locos.get(closest).getLat(), locos
							.get(closest).getLon()));
					bc.include(new LatLng(lastKnownLocation.getLatitude(),
							lastKnownLocation.getLongitude()));

					if (hc != null) {
						bc.include(new LatLng(hc.getLatitude(), hc
								.getLongitude()));
					}

					this.moveCameraToIncludeBounds(bc);
				}
			}
			// Location services are marked on, with the time, as analytics properties sent with
			// later events.
			try {
				JSONObject props = new JSONObject();
				props.put(this.getResources().getString(
						R.string.kMixLocationServices), this.getResources()
						.getString(R.string.kMixOn));

				props.put(
						this.getResources().getString(
								R.string.kMixLocationServicesSet), Calendar
								.getInstance().getTime());
				mActivity.getMixpanelInstance().registerSuperProperties(props);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (this.isAttached) {
			mActivity.getMixpanelInstance().getPeople()
			.identify(mActivity.getMixpanelInstance().getDistinctId());
			try {
				JSONObject props = new JSONObject();
				props.put(this.getResources().getString(
						R.string.kMixLocationServices), this.getResources()
						.getString(R.string.kMixOff));
				mActivity.getMixpanelInstance().registerSuperProperties(props);
				mActivity
						.getMixpanelInstance()
						.getPeople()
						.set(this.getResources().getString(
								R.string.kMixLocationServices),
								this.getResources().getString(
										R.string.kMixOff));
				mActivity.getMixpanelInstance().getPeople()
						.set(this.getResources().getString(
								R.string.kMixLocationServicesSet),
										Calendar.getInstance().getTime());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the detail screen for the tapped marker. The location object and its id are found
	 * through allLocationIds, so the marker must come from the latest displayLocations call.
	 */
	@Override
	public void onInfoWindowClick(Marker mMarker) {

		mMarker.hideInfoWindow();
		this.lastOpenedMarker = null;

		JSONObject props;
		try {
			props = new JSONObject();
			props.put(
					this.getResources().getString(R.string.kMixLocation),
					mMarker.getTitle());
			mActivity.getMixpanelInstance()
					.track(
							this.getResources().getString(
									R.string.kMixLocationBubbleTapped), props);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Intent i = new Intent(mActivity, DetailSwipeActivity.class);
		Bundle mB = new Bundle();
		// The stored location is put as Serializable, so TaldaroLocation must implement
		// Serializable or this cast throws.
		mB.putSerializable(
				mActivity.getResources()
						.getString(R.string.selected_location), (Serializable) Proxy
						.getInstance()
						.retrieveLocations(mActivity.getApplicationContext())
						.get(allLocationIds.get(mMarker)));
		mB.putString(mActivity.getResources().getString(
				R.string.selected_location_key), allLocationIds.get(mMarker));
		i.putExtras(mB);

		// DetailSwipeActivity reads both extras under the selected_location and
		// selected_location_key resource strings.
		startActivity(i);
	}

	@Override
	public boolean onMarkerClick(Marker mMarker) {
		mActivity.hideIamALayout();
		return (mMarker.isInfoWindowShown());
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		if (lastOpenedMarker != null && this.lastOpenedMarker.isInfoWindowShown()) {
			LatLngBounds bounds = this.gMap.getProjection()
					.getVisibleRegion().latLngBounds;
			if (!bounds.contains(lastOpenedMarker.getPosition())) {
				this.lastOpenedMarker.hideInfoWindow();
				this.lastOpenedMarker = null;
				mActivity.showIamALayout();
			}
		}
	}


	/**
	 * getMap returns null while the map is unavailable; a toast is shown then, and each later
	 * onResume tries again because gMap is still null.
	 */
	private void setUpMapIfNeeded() {
		if (this.gMap == null) {
			this.gMap = this.getMap();
			if (this.gMap != null) {
				setUpMap();
				// Registering the fragment as LocationSource makes the map call activate, so fixes
				// drive the my-location dot through mListener.
				this.gMap.setLocationSource(this);
			} else {
				mActivity.displayMessageToast(R.string.no_map);
			}
		}
	}

	private void setUpMap() {

		if (lastKnownLocation != null) {
			// onResume enables my-location right after this regardless of the fix, so this line
			// only matters when setUpMap runs outside onResume.
			this.gMap.setMyLocationEnabled(true);
		}
		this.gMap.setTrafficEnabled(mapHasTraffic);
		// Rotation and tilt are turned off, so the camera keeps a north-up flat view, which the
		// screen-point math in the marker click listener relies on.
		gMap.getUiSettings().setRotateGesturesEnabled(false);
		gMap.getUiSettings().setTiltGesturesEnabled(false);
		gMap.getUiSettings().setCompassEnabled(false);
		gMap.setIndoorEnabled(true);
		gMap.getUiSettings().setMyLocationButtonEnabled(false);

		gMap.setOnCameraChangeListener(new OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition position) {
				mActivity.loadLocationsTask();
				gMap.setOnCameraChangeListener(null);
			}
		});

		if (!mapIsInitialized) {
			// Tapping empty map counts as closing any window: the layout comes back and no marker
			// is recorded as open.
			gMap.setOnMapClickListener(new OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					mActivity.showIamALayout();
					TaldaroMapFragment.this.lastOpenedMarker = null;
				}
			});

			gMap.setOnMarkerClickListener(new OnMarkerClickListener() {

				@Override
				public boolean onMarkerClick(Marker mMarker) {

					// A second tap on a marker with an open window only clears lastOpenedMarker;
					// returning true keeps the map's default handling out of both cases.
					if (mMarker.isInfoWindowShown()) {
						TaldaroMapFragment.this.lastOpenedMarker = null;
					} else {
						JSONObject props;
						try {
							props = new JSONObject();
							props.put(TaldaroMapFragment.this.getResources().getString(
									R.string.kMixLocation),
									mMarker.getTitle());
							mActivity.getMixpanelInstance()
									.track(TaldaroMapFragment.this.getResources()
											.getString(R.string.kMixLocationPinTapped),
											props);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// The window is shown by hand because returning true skips the map's own
						// handling.
						mMarker.showInfoWindow();
						TaldaroMapFragment.this.lastOpenedMarker = mMarker;
						
						mActivity.hideIamALayout();
						
						// Pan so the marker sits below the open info window
						LatLng curMarkerPos = mMarker.getPosition();
		                CameraUpdateFactory.newLatLng(curMarkerPos);
		                Projection myProjection = gMap.getProjection();
		                Point myPoint = myProjection.toScreenLocation(curMarkerPos);
		                // The camera centre is moved a fifth of the display height above the
		                // marker, so the marker ends up below the centre. Example: on a 1280-pixel
		                // display the target point is 256 pixels above the marker.
		                Point newPoint = new Point(myPoint.x, myPoint.y - display.getHeight()/5);
		                LatLng camMove = myProjection.fromScreenLocation(newPoint);
		                CameraUpdate camUpdate = CameraUpdateFactory.newLatLng(camMove);
		                int delayClosestTilt = Integer.parseInt(mActivity.getResources().getString(
		        				R.string.map_bounds_delay_closest));
		                gMap.animateCamera(camUpdate, delayClosestTilt, new GoogleMap.CancelableCallback() {
    								@Override
    								public void onCancel() {
    									TaldaroMapFragment.this.isPanningZooming = false;
    								}
    
    								@Override
    								public void onFinish() {
    									TaldaroMapFragment.this.isPanningZooming = false;
    								}
    							});
					}

					return true;
				}

			});
			mapIsInitialized = true;
		}

		// TaldaroPopupAdapter renders the info windows from the marker's title and the
		// "|"-separated snippet built in displayLocations.
		gMap.setInfoWindowAdapter(new TaldaroPopupAdapter(mActivity
				.getLayoutInflater(), mActivity.getApplicationContext()));
		gMap.setOnInfoWindowClickListener(this);
		// Registered last so that this fragment's onCameraChange, which closes windows scrolled
		// out of view, is the camera listener in effect.
		gMap.setOnCameraChangeListener(this);
	}

	@Override
	public void onLocationChanged(Location location) {

		// A fix is dropped when it has the same coordinates as the last one, moved less than
		// min_delta metres while the fragment is added, or the app reports it is not moving. The
		// first fix always passes, because there is nothing yet to compare against.
		if (lastKnownLocation != null) {
			float[] delta = new float[1];
			Location.distanceBetween(lastKnownLocation.getLatitude(),
					lastKnownLocation.getLongitude(), location.getLatitude(),
					location.getLongitude(), delta);
			if ((lastKnownLocation.getLatitude() == location.getLatitude() && lastKnownLocation
					.getLongitude() == location.getLongitude())
					|| (this.isAdded() && delta[0] < mActivity.getResources()
							.getInteger(R.integer.min_delta))
					|| (((TaldaroApp) mActivity.getApplicationContext())
							.isMoving() == false)) {
				return;
			}
		}
		// Report to the UI that the location was updated
		if (this.mListener != null) {
			this.mListener.onLocationChanged(location);
		}

		// Assign the new location
		if (location != null) {
			this.lastKnownLocation = location;

			// The visible region decides between following and ignoring: after the first lock, a
			// fix off screen is taken as the user having panned away, so the camera is not pulled
			// back.
			LatLngBounds bounds = this.gMap.getProjection()
					.getVisibleRegion().latLngBounds;

			if (!afterFirstLock
					|| bounds.contains(new LatLng(location.getLatitude(),
							location.getLongitude()))) {
				// No recenter while a bounds animation runs or an info window is open, so neither
				// is interrupted.
				if (!this.isPanningZooming) {
					if (lastOpenedMarker == null
							|| !this.lastOpenedMarker
									.isInfoWindowShown()) {

						HashMap<String, TaldaroLocation> locos = Proxy
								.getInstance().retrieveLocations(
										mActivity.getApplicationContext());
						// Once per resume, if locations are cached, the camera fits the closest
						// location instead of centering on the user.
						if (!afterFirstLock
								&& locos != null) {
							this.showClosestLocation();
						} else{
							// Follows the user at the current zoom, so a zoom chosen by the user
							// is kept.
							CameraPosition current = new CameraPosition.Builder()
									.target(
											new LatLng(location.getLatitude(),
													location.getLongitude()))
									.zoom(gMap.getCameraPosition().zoom)
									.build();

							gMap.animateCamera(CameraUpdateFactory
									.newCameraPosition(current));

						}

						if (!afterFirstLock) {
							afterFirstLock = true;
						}

					}
				}
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onConnected(Bundle dataBundle) {
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onRemoveGeofencesByRequestIdsResult(int statusCode,
			String[] geofenceRequestIds) {
	}

	@Override
	public void onRemoveGeofencesByPendingIntentResult(int statusCode,
			PendingIntent requestIntent) {
	}

	/**
	 * PendingIntents match by action, data, type, component, categories and request code, not
	 * extras, so this matches any broadcast PendingIntent built with this action and request code
	 * 0.
	 */
	private PendingIntent getTransitionPendingIntent() {
		Intent intent = new Intent("trip_geofence_receiver_event");
		return PendingIntent.getBroadcast(mActivity.getApplicationContext(), 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Connection callbacks for mLocationClient. A connect shows the last fix, restores or sets the
	 * camera, starts updates into onLocationChanged and removes trip geofences when no trip is
	 * set; failures and disconnects are reported to the user and to analytics.
	 */
	private class LocationCallback implements ConnectionCallbacks,
			OnConnectionFailedListener {

		@Override
		public void onConnected(Bundle arg0) {

			// The client may have been dropped by onPause before this callback arrives, so its
			// state is checked again here.
			if (TaldaroMapFragment.this.mLocationClient != null
					&& TaldaroMapFragment.this.mLocationClient.isConnected()) {
				Location location = TaldaroMapFragment.this.mLocationClient
						.getLastLocation();

				// Stored even when null, so the proxy always holds the latest reading from the
				// client.
				Proxy.getInstance().setLastRecordedLocation(location,
						mActivity.getApplicationContext());

				if (location != null) {

					if (TaldaroMapFragment.this.mListener != null) {
						TaldaroMapFragment.this.mListener
								.onLocationChanged(location);
					}

					// Sets lastKnownLocation directly, without onLocationChanged's filters, so the
					// first fix is always taken.
					this.handleLocation(location);
				}
				LocationRequest request = LocationRequest.create();
				request.setInterval(TaldaroApp.LOCATION_UPDATES_INTERVAL);

				// Set the fastest update interval
				request.setFastestInterval(62);

				// Set the priority of the request to HIGH
				request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

				// Updates are delivered to the fragment itself, which implements LocationListener.
				if (TaldaroMapFragment.this.mLocationClient.isConnected()) {
					TaldaroMapFragment.this.mLocationClient
							.requestLocationUpdates(request,
									TaldaroMapFragment.this);
				}

				// With neither a current nor a default trip, geofences registered under the
				// transition PendingIntent are removed; the fragment gets the result through its
				// empty listener methods.
				if (Proxy.getInstance().retrieveCurrentTrip(
						mActivity.getApplicationContext()) == null
						&& Proxy.getInstance().retrieveDefaultTrip(
								mActivity.getApplicationContext()) == null) {
					TaldaroMapFragment.this.mLocationClient
							.removeGeofences(getTransitionPendingIntent(),
									TaldaroMapFragment.this);
				}
			}
			mActivity.getMixpanelInstance().getPeople()
					.identify(mActivity.getMixpanelInstance().getDistinctId());
			try {
				JSONObject props = new JSONObject();
				props.put(TaldaroMapFragment.this.getResources().getString(
						R.string.kMixLocationServices),
						TaldaroMapFragment.this.getResources().getString(
								R.string.kMixOn));
				mActivity.getMixpanelInstance().registerSuperProperties(props);
				mActivity
						.getMixpanelInstance()
						.getPeople()
						.set(TaldaroMapFragment.this.getResources().getString(
								R.string.kMixLocationServices),
								TaldaroMapFragment.this.getResources().getString(
										R.string.kMixOn));
				mActivity.getMixpanelInstance().getPeople()
						.set(TaldaroMapFragment.this.getResources().getString(
								R.string.kMixLocationServicesSet),
										Calendar.getInstance().getTime());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Moves the camera without animation: to the position saved by onPause if there is one,
		 * clearing it so it is used once, or else onto the fix at the default zoom.
		 */
		private void handleLocation(Location location) {

			if (((TaldaroApp) mActivity.getApplicationContext())
					.getCameraPosition() == null) {
				CameraPosition lastKnownCameraPosition = new CameraPosition.Builder()
						.target(
								new LatLng(location.getLatitude(), location
										.getLongitude())).zoom(zoom).build();
				TaldaroMapFragment.this.gMap
						.moveCamera(CameraUpdateFactory
								.newCameraPosition(lastKnownCameraPosition));
			} else {
				TaldaroMapFragment.this.gMap
						.moveCamera(CameraUpdateFactory
								.newCameraPosition(((TaldaroApp) mActivity
										.getApplicationContext())
										.getCameraPosition()));
				((TaldaroApp) mActivity.getApplicationContext())
						.setCameraPosition(null);
			}
			TaldaroMapFragment.this.lastKnownLocation = location;
		}

		@Override
		public void onDisconnected() {
			// Only while attached, since the toast and resources need the activity.
			if (TaldaroMapFragment.this.isAttached) {
				mActivity.displayMessageToast(R.string.no_location);
				JSONObject props;
				try {
					props = new JSONObject();
					props.put(TaldaroMapFragment.this.getResources().getString(
							R.string.kMixLocationServices),
							TaldaroMapFragment.this.getResources().getString(
									R.string.kMixOff));
					props.put(
							TaldaroMapFragment.this.getResources().getString(
									R.string.kMixLocationServicesSet),
							Calendar.getInstance().getTime());
					mActivity.getMixpanelInstance().registerSuperProperties(
							props);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mActivity
						.getMixpanelInstance()
						.getPeople()
						.identify(
								mActivity.getMixpanelInstance()
										.getDistinctId());
				mActivity
						.getMixpanelInstance()
						.getPeople()
						.set(TaldaroMapFragment.this.getResources().getString(
								R.string.kMixLastSeenLocationServicesError),
								Calendar.getInstance().getTime());
			}
		}

		@Override
		public void onConnectionFailed(ConnectionResult arg0) {
			mActivity
					.getMixpanelInstance()
					.getPeople()
					.identify(
							mActivity.getMixpanelInstance().getDistinctId());
			try {
				JSONObject props = new JSONObject();
				props.put(TaldaroMapFragment.this.getResources().getString(
						R.string.kMixLocationServices),
						TaldaroMapFragment.this.getResources().getString(
								R.string.kMixOff));
				mActivity.getMixpanelInstance().registerSuperProperties(props);
				mActivity
						.getMixpanelInstance()
						.getPeople()
						.set(TaldaroMapFragment.this.getResources().getString(
								R.string.kMixLocationServices),
								TaldaroMapFragment.this.getResources().getString(
										R.string.kMixOff));
				mActivity.getMixpanelInstance().getPeople()
						.set(TaldaroMapFragment.this.getResources().getString(
								R.string.kMixLocationServicesSet),
								Calendar.getInstance().getTime());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One receiver for all six actions registered in onAttach, told apart by getAction. Reloads
	 * and failure toasts happen only while resumed, except the submit failure toast, which shows
	 * even when paused.
	 */
	protected final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle extras = intent.getExtras();
			// extras is read without a null check on the submit, cancel and arrival branches, so
			// those broadcasts are expected to carry the success flag.
			if (intent.getAction().equals("submit_event")) {
				if (!extras.getBoolean(SUCCESS)) {
					mActivity.displayMessageToast(R.string.trip_posting_issue);
				} else {
					if(!isPaused){
						if (!((TaldaroApp) mActivity.getApplicationContext())
								.isLoadingLocations() && !mActivity.locationsLoadedJustAboutNow()) {
							mActivity.loadLocationsTask();
						}
					}
				}
			} else if (intent.getAction().equals("cancel_event")) {
				if (!isPaused) {
					if (!extras.getBoolean(SUCCESS)) {
						mActivity
								.displayMessageToast(R.string.trip_cancelling_issue);
					} else {
						mActivity.loadLocationsTask();
					}
				}
			} else if (intent.getAction().equals("submit_arrival_event")) {
				if (!isPaused) {
					if (!extras.getBoolean(SUCCESS)) {
						mActivity.displayMessageToast(R.string.trip_posting_issue);
					}else{
						if(!isPaused){
							if (!((TaldaroApp) mActivity.getApplicationContext())
									.isLoadingLocations() && !mActivity.locationsLoadedJustAboutNow()) {
								mActivity.loadLocationsTask();
							}
						}
					}
				}
			} else if (intent.getAction().equals("com.taldaro.android.TaldaroActivity.GEOFENCE")
					&& (extras != null) && (intent != null)) {

				// Tapping the notification brings the existing task to the front and flags the
				// launch as started from this receiver.
				Intent myIntent = new Intent(context, TaldaroActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				myIntent.putExtra("RECEIVER_STARTED", true);

				// Text is the transition string followed by the enter or leave summary, chosen by
				// the GEO_TRANSITION_IN flag; auto-cancel removes it once tapped.
				Notification n = new NotificationCompat.Builder(context)

						.setContentTitle(
								context.getResources().getString(
										R.string.app_name))
						.setSmallIcon(R.drawable.ic_notification)
						.setSound(
								Uri.parse("android.resource://"
										+ context.getPackageName()
										+ "/raw/whisper"))
						.setDefaults(Notification.DEFAULT_LIGHTS)
						.setStyle(
								new NotificationCompat.BigTextStyle()
										.bigText(extras
												.getString(TaldaroApp.GEO_TRANSITION)
												+ (intent
														.getExtras()
														.getBoolean(
																TaldaroApp.GEO_TRANSITION_IN) ? context
														.getResources()
														.getString(
																R.string.enter_summary)
														: context
																.getResources()
																.getString(
																		R.string.leave_summary))))
						.setContentText(
								extras.getString(TaldaroApp.GEO_TRANSITION))
						.setContentIntent(
								PendingIntent.getActivity(context, 0,
										myIntent,
										PendingIntent.FLAG_UPDATE_CURRENT))
						.setAutoCancel(true).build();

				NotificationManager nm = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.notify(1, n);

				// Registers a cleanup alarm from the current time.
				TaldaroAlarms.registerCleanUp(context, Calendar.getInstance()
						.getTime());
			} else if (intent.getAction().equals("com.taldaro.android.TaldaroActivity.TRIP_GEOFENCE")
					&& (extras != null) && (intent != null)) {
				if (!isPaused) {
					if (!extras.getBoolean(SUCCESS)) {
						mActivity.displayMessageToast(R.string.trip_posting_issue);
					} else {
						mActivity.loadLocationsTask();
					}
				}
				// A missing flag reads as false, so no alarm is set in that case.
				boolean inOrOut = extras.getBoolean(TaldaroApp.GEO_TRANSITION_IN);
				// A trip cleared while its arrival was being posted sets no expiry alarm.
				if (inOrOut == true && Proxy.getInstance().retrieveCurrentTrip(
						context.getApplicationContext()) != null) {
					AlarmManager alarmManager;
					alarmManager = (AlarmManager) mActivity
							.getSystemService(Activity.ALARM_SERVICE);
					// The alarm fires at the arrival time plus the trip timeout, in milliseconds.
					// Example: trip_timeout 30 with SECONDS_PER_MINUTE 60 adds 1,800,000 ms to
					// arrivalTime times 1000. Its broadcast is trip_expired_event, which this same
					// receiver handles.
					alarmManager
							.set(
									AlarmManager.RTC_WAKEUP,
									(Proxy.getInstance()
													.retrieveCurrentTrip(
															context
																	.getApplicationContext())
													.getArrivalTime() * 1000)
											+ (getResources().getInteger(
													R.integer.trip_timeout) * TaldaroApp.SECONDS_PER_MINUTE * 1000),
									PendingIntent
											.getBroadcast(
													mActivity
															.getApplicationContext(),
													mActivity
															.getApplicationContext()
															.getResources()
															.getInteger(
																	R.integer.notification_id),
													new Intent(
															"trip_expired_event"),
													0));
				}
			} else if (intent.getAction().equals("trip_expired_event")) {

				// Only a paused fragment stops its updates here; a resumed one keeps receiving
				// fixes.
				if (TaldaroMapFragment.this.isPaused) {
					if (TaldaroMapFragment.this.mLocationClient != null
							&& TaldaroMapFragment.this.mLocationClient
									.isConnected()) {
						TaldaroMapFragment.this.mLocationClient
								.removeLocationUpdates(TaldaroMapFragment.this);
						TaldaroMapFragment.this.mLocationClient.disconnect();
						TaldaroMapFragment.this.mLocationClient = null;
					}
					
					Proxy.getInstance().retrieveCurrentTrip(mActivity.getApplicationContext());
				}
			}

		}
	};

	/**
	 * Needs gMap to be set. The value is stored so onResume applies the same setting after the
	 * next resume.
	 */
	public void setTrafficVisibility(boolean hasTraffic) {
		mapHasTraffic = hasTraffic;
		gMap.setTrafficEnabled(mapHasTraffic);
		Proxy.getInstance().storeMapHasTraffic(hasTraffic, mActivity.getApplicationContext());
	}

}
