/*
 * Holds the app-wide constants, such as intent actions, broadcast and extra keys and service
 * address templates, plus one shared in-memory store of session state. Activities and fragments
 * read and write that state through the Application object. onCreate sets up Mixpanel once per
 * process, identifying the user for both events and people profiles and enabling push handling.
 * The state fields are plain fields with no synchronization or persistence, so every value returns
 * to its initial setting when the process restarts.
 */
package com.taldaro.android;

import android.app.Application;
import android.location.Location;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.maps.model.CameraPosition;
import com.taldaro.android.common.TaldaroCoordinates;
import com.taldaro.android.common.TaldaroDefaultTrip;
import com.taldaro.android.common.TaldaroLocation;
import com.taldaro.android.common.TaldaroTrip;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;

public class TaldaroApp extends Application {
	
	/**
	 * These three are not final, so their values can be reassigned at runtime, unlike the
	 * constants below.
	 */
	public static String STR_TAG = "TaldaroActivity";
	public static String GEO_TRANSITION = "TaldaroGeoTag";
	public static String GEO_TRANSITION_IN = "TaldaroGeoTagIn";
	public static final String ACTION_TRIP_GEOFENCE = "com.taldaro.android.TaldaroActivity.TRIP_GEOFENCE";
	public static final String ACTION_GEOFENCE = "com.taldaro.android.TaldaroActivity.GEOFENCE";
	public static final String ACTION_ACTIVITY_RECOGNITION = "action_activity_recognition";

	/**
	 * Each template is a base from server() plus a path, and callers append the final query value
	 * to its end. The system property is read once, when the class is initialized, so setting it
	 * later does not change these constants.
	 */
	public static final String GOOGLE_MAPS_URI = server("https://maps.googleapis.com/") + "maps/api/geocode/json?&sensor=true&bounds=37.76073,-122.42340|38.28047,-122.03613&address=";
	public static final String GOOGLE_STATIC_MAP_URI = server("https://maps.googleapis.com/") + "maps/api/staticmap?zoom=17&size=512x512&scale=2&maptype=roadmap&sensor=true&markers=color:blue%7Clabel:H%7C";
	public static final String MAP_QUEST_URI = server("https://www.mapquestapi.com/") + "directions/v2/route?key=YOUR_MAPQUEST_API_KEY&from=";	
	
	/**
	 * The base address of every service the app calls: the Java system property taldaro.server
	 * when it is set, so a run can point them all at one server, else the given default.
	 */
	public static String server(String defaultBase) {
		return System.getProperty("taldaro.server", defaultBase);
	}

	public static final int LOCATION_UPDATES_INTERVAL = 100;
	/**
	 * Converts between minutes and the seconds of epoch times and durations.
	 */
	public static final int SECONDS_PER_MINUTE = 60;
    
	public static final String TRIP_JSON = "trip_JSON";
	
	//activity
	public static final String TYPE = "intent_type";
	/**
	 * Values for passengerType, which starts as WALKING.
	 */
	public static final String WALKING = "walking";
	public static final String DRIVING = "driving";
	
	//geofence trip service
	public static final String TRIP_ID = "trip_id";
	public static final String TRIP_LAT = "trip_lat";
	public static final String TRIP_LON = "trip_long";
	
	
	// Keys for broadcasts
	public static final String SUBMIT_EVENT = "submit_event";
	public static final String SUBMIT_ARRIVAL_EVENT = "submit_arrival_event";
	public static final String LOCATION_ID = "location_id";
	public static final String CANCEL_EVENT = "cancel_event";
	public static final String LOCATION_REFRESH_EVENT = "location_refresh_event";
	public static final String TRIP_GEOFENCE_RECEIVER_EVENT = "trip_geofence_receiver_event";
	public static final String NOTIFICATION_CLEANUP_EVENT = "notification_cleanup_event";
	public static final String TRIP_EXPIRED_EVENT = "trip_expired_event";
	public static final String PREDICTION_REMINDER_START_EVENT = "prediction_reminder_start_event";
	public static final String PREDICTION_REMINDER_END_EVENT = "prediction_reminder_end_event";
	public static final String EYEWITNESS_EVENT = "eyewitness_event";
	public static final String CLOSEST_EVENT = "closest_event";
	public static final String DEFAULT_TRIP_GEOFENCE_RECEIVER_EVENT = "default_trip_geofence_receiver_event";
	
	public static final String DEFAULT_TRIP_IS_START = "default_trip_is_start";
	public static final String DEFAULT_TRIP_START_EVENT = "default_trip_start_event";
	public static final String DEFAULT_TRIP_END_EVENT = "default_trip_end_event";
	
	public static final String SUCCESS = "success";
	
	//reminder arguments
	public static final String EW_JSON = "ew_json";
	public static final String PASSENGER_TYPE = "passenger_type";
	
	
	/**
	 * Bundle key under which the detail pager stores each page's 1-based position.
	 */
	public static final String ARG_SECTION_NUMBER = "section_number";
	private CameraPosition cameraPosition;
	
	//Tooltip
	private boolean toolTipShown = false;
	
	//dialog used as flag
	private Boolean submissionProcessIsRunning = false;
	
	private String passengerType = WALKING;
	
	/**
	 * getLocations returns null until setLocations is first called.
	 */
	private HashMap<String,TaldaroLocation> locations;
	
	
	private String userType;

	/**
	 * DetailSwipeActivity skips its refresh broadcast while this is true.
	 */
	private boolean loadingLocations = false;

	private boolean infoWindowIsShowing = false;

	/**
	 * -1 means no trip view is active; DetailSwipeActivity finishes itself when no trip is stored
	 * but this holds any other value.
	 */
	private int tripActiveView = -1;
	
	private Location lastRecordedLocation;
	
	/**
	 * Separate from the trip stored through the proxy; DetailSwipeActivity checks that stored
	 * trip, not this field.
	 */
	private TaldaroTrip currentTrip;
	private TaldaroDefaultTrip defaultTrip;
	private String targetLocationId;
	private TaldaroCoordinates targetCoordinates;
	
	//Activity Recognition
	private boolean isMoving = true;
	
	//trafic
	private boolean mapHasTrafic = false;
	
	//Closest and second closest location
	private String closest = "";
	/**
	 * Both closest values start as empty strings rather than null.
	 */
	private String secondClosest = "";
	
	private ActivityRecognitionClient appRecognitionClient;
	
	/**
	 * Stored as a Boolean, so setRemindersOn(null) is kept and remindersAreOn then returns null.
	 */
	private Boolean remindersOn = false;
	
	/**
	 * Null until setVersionCode is called.
	 */
	private Integer versionCode;
	
	/**
	 * Runs once per process before any activity starts, taking the token and push id from string
	 * resources. Identifying with the library's own distinct id ties events and the people profile
	 * to the same anonymous id that ControlsFragment passes to people identify.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		//Initialize mix panel
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(getApplicationContext(), getResources().getString(R.string.kMixToken));
        //associate the user with mixpanel
        mixpanel.identify(mixpanel.getDistinctId());
        //set up people support
        mixpanel.getPeople().identify(mixpanel.getDistinctId());
        
        //initialize push handling
        mixpanel.getPeople().initPushHandling(getResources().getString(R.string.kMixPushId));
	}
	
	/**
	 * Starts as false, so this returns null only after null has been set.
	 */
	public Boolean submissionProcessIsRunning() {
		return submissionProcessIsRunning;
	}
	
	public void setSubmissionProcessIsRunning(Boolean flag) {
		this.submissionProcessIsRunning = flag;
	}
	
	public String getPassengerType() {
		return passengerType;
	}
	
	public void setPassengerType(String mode) {
		passengerType = mode;
	}
	
	public void setUserType(String type) {
		userType = type;
	}
	
	public String getUserType() {
		return userType;
	}
	
	public void setLastRecordedLocation(Location location) {
		lastRecordedLocation = location;
	}
	
	
	public Location getLastRecordedLocation() {
		return lastRecordedLocation;
	}
	
	public void setLocations(HashMap<String,TaldaroLocation> locations) {
		this.locations = locations;
	}
	
	public HashMap<String, TaldaroLocation> getLocations() {
		return this.locations;
	}
	
	public boolean isLoadingLocations() {
		return loadingLocations;
	}
	
	public void setLoadingLocations(boolean flag) {
		loadingLocations = flag;
	}
	
	public boolean isInfoWindowShowing(){
		return infoWindowIsShowing;
	}
	
	
	/**
	 * Pass -1 to mark that no trip view is active.
	 */
	public void setTripActiveView(int id) {
		tripActiveView = id;
	}
	
	public void setInfoWindowIsShowing(boolean flag){
		infoWindowIsShowing = flag;
	}
	
	public int getTripActiveView() {
		return tripActiveView;
	}
	
	public String getTargetLocationId() {
		return targetLocationId;
	}
	
	public void setTargetLocationId(String targetId) {
		targetLocationId = targetId;
	}
	
	public TaldaroTrip getCurrentTrip() {
		return currentTrip;
	}
	
	public void setCurrentTrip(TaldaroTrip trip) {
		currentTrip = trip;
	}

	public void setTargetCoordinates(TaldaroCoordinates coords) {
		targetCoordinates = coords;
	}
	
	public TaldaroCoordinates getTargetCoordinates() {
		return targetCoordinates;
	}
	
	public boolean isMoving() {
		return isMoving;
	}
	
	public void setMoving(boolean moving) {
		isMoving = moving;
	}
	
	/**
	 * Backed by a primitive field, so the returned value is never null; setMapHasTrafic unboxes
	 * its argument, so passing null throws NullPointerException.
	 */
	public Boolean mapHasTrafic() {
		return mapHasTrafic;
	}
	
	public void setMapHasTrafic(Boolean flag){
		mapHasTrafic = flag;
	}
	
	public String getClosest() {
		return closest;
	}
	
	/**
	 * The string is stored as given, with no parsing or validation.
	 */
	public void setClosest(String coords) {
		closest = coords;
	}
	
	public String getSecondClosest() {
		return secondClosest;
	}
	
	public void setSecondClosest(String coords) {
		secondClosest = coords;
	}
	
	public TaldaroDefaultTrip getDefaultTrip() {
		return defaultTrip;
	}

	public void setDefaultTrip(TaldaroDefaultTrip defaultTrip) {
		this.defaultTrip = defaultTrip;
	}
	
	public ActivityRecognitionClient getAppRecognitionClient() {
		return appRecognitionClient;
	}
	
	public void setAppRecognitionClient(ActivityRecognitionClient arc) {
		this.appRecognitionClient = arc;
	}
	
	public Boolean remindersAreOn() {
		return remindersOn;
	}
	
	public void setRemindersOn(Boolean on){
		this.remindersOn = on;
	}
	
	/**
	 * Starts false, so in each new process the tooltip counts as not yet shown.
	 */
	public boolean toolTipWasShown() {
		return toolTipShown;
	}

	public void setToolTipWasShown(boolean b) {
		toolTipShown = b;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}
	
	public void setCameraPosition(CameraPosition position) {
		cameraPosition = position;
	}

	public Integer getVersionCode() {
		return versionCode;
	}

	/**
	 * Accepts null and returns it unchanged from getVersionCode.
	 */
	public void setVersionCode(Integer versionCode) {
		this.versionCode = versionCode;
	}
	
}
