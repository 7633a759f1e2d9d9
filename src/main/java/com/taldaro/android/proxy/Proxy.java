/*
 * Acts as one access point for three kinds of state: values cached on the application object, the
 * same values mirrored in a SharedPreferences file named by a string resource, and calls to the
 * backend and map services sent through a caller-supplied Volley RequestQueue. Many getters try
 * the in-memory value first and fall back to preferences. Setters write the app field and then
 * commit to preferences, so the two stay in step only when writes go through these methods.
 * Network methods build a URL and may serialize a model with Gson into the body. They then turn
 * off response caching, tag the request and enqueue it, and results arrive later on the supplied
 * listeners rather than as return values. Backend URLs come from constuctURL, which joins the base
 * URL, the server version resource and an entry point chosen by the entry-type constants.
 */
package com.taldaro.android.proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taldaro.android.TaldaroApp;
import com.taldaro.android.R;
import com.taldaro.android.common.TaldaroCoordinates;
import com.taldaro.android.common.TaldaroDefaultTrip;
import com.taldaro.android.common.TaldaroEW;
import com.taldaro.android.common.TaldaroLocation;
import com.taldaro.android.common.TaldaroTrip;

import java.util.Date;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method casts the passed Context to TaldaroApp, so callers must pass the application object
 * itself. An Activity or other Context fails with a ClassCastException. Most values are cached on
 * the app and mirrored in one preferences file.
 */
public class Proxy {

    /**
     * Created lazily by getInstance; Proxy has no instance fields, so all state lives on the app
     * object and in preferences.
     */
    private static Proxy ref = null;

    // Backend base url
    private static final String GAE_APP_BASE_URL = TaldaroApp.server("https://backend.example/");

    /**
     * Entry-type codes passed to constuctURL to pick the backend path; LOCATIONS_ENTRY_TYPE yields
     * the collection URL and SINGLE_LOCATION_ENTRY_TYPE that same URL followed by a key.
     */
    public static final int LOCATIONS_ENTRY_TYPE = 1;
    public static final int TRIP_ENTRY_TYPE = 2;
    public static final int SINGLE_LOCATION_ENTRY_TYPE = 3;
    /**
     * No case in constuctURL matches this value, so passing it there gives an empty string.
     */
    public static final int EYEWITNESS_ENTRY_TYPE = 4;

    /**
     * Private so that instances come only from getInstance.
     */
    private Proxy(){
        super();
    }

    /**
     * Synchronized so two threads calling at once cannot both see ref as null and build two
     * instances; after the first call it returns the same object every time.
     */
    public static synchronized Proxy getInstance(){
        if (ref == null)
            ref = new Proxy();

        return ref;
    }

    /* Protect against clone */
    @Override
    public Object clone()
            throws CloneNotSupportedException {
        // Throwing here keeps clone from producing a second instance of the singleton.
        throw new CloneNotSupportedException();
    }

    /**
     * Returns the app's cached user type, or on a miss reads it from preferences through
     * retrieveUserType, which also copies a found value back onto the app; null means neither
     * place holds a value.
     */
    public String getUserType(Context context) {
        String mUserType = ((TaldaroApp) context).getUserType();
        // app has no cached user type
        if (mUserType == null){
            mUserType = retrieveUserType(context);
        }
        return mUserType;
    }
    /**
     * storeUserType repeats the app write before persisting; passing null there clears the whole
     * preferences file, not only the user type.
     */
    public void setUserType(String userType, Context context){
        ((TaldaroApp) context).setUserType(userType);
        storeUserType(userType, context);
    }

    /**
     * Same cache-then-preferences lookup as getUserType, applied to the passenger type.
     */
    public String getPassengerType(Context context) {
        String mPassengerType = ((TaldaroApp) context).getPassengerType();
        // app has no cached passenger type
        if (mPassengerType == null){
            mPassengerType = retrievePassengerType(context);
        }
        return mPassengerType;
    }
    /**
     * Passing null goes through storePassengerType and clears every key in the preferences file,
     * not only the passenger type.
     */
    public void setPassengerType(String mPassengerType, Context context){
        ((TaldaroApp) context).setPassengerType(mPassengerType);
        storePassengerType(mPassengerType, context);
    }

    /**
     * A cached true is returned at once; a cached false is treated as unknown and replaced by the
     * stored flag, which defaults to false when the key is absent. So a stored true wins over a
     * cached false.
     */
    public Boolean mapHasTraffic(Context context){
        Boolean hasTraffic = ((TaldaroApp) context).mapHasTrafic();
        if (!hasTraffic){
            SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
            hasTraffic = settings.getBoolean(context.getResources().getString(R.string.taldaro_has_traffic), false);
        }
        return hasTraffic;
    }
    public void storeMapHasTraffic(Boolean hasTraffic, Context context){
        ((TaldaroApp) context).setMapHasTrafic(hasTraffic);
        SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(context.getResources().getString(R.string.taldaro_has_traffic), hasTraffic);
        // commit writes synchronously on the calling thread; its boolean result is not checked.
        editor.commit();
    }

    /**
     * Same rule as mapHasTraffic: a cached true is returned directly, otherwise the stored flag is
     * read with false as the default.
     */
    public Boolean remindersAreOn(Context context){
        Boolean on = ((TaldaroApp) context).remindersAreOn();
        if (!on){
            SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
            on = settings.getBoolean(context.getResources().getString(R.string.taldaro_reminders_on), false);
        }
        return on;
    }
    /**
     * Reports whether the reminders key exists in the file at all, whatever its value, so it tells
     * never chosen apart from turned off; the app cache is not consulted.
     */
    public Boolean remindersAreSet(Context context){
        SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
        return (settings.getAll().get(context.getResources().getString(R.string.taldaro_reminders_on)) != null) ? true : false;
    }

    /**
     * A null cache falls back to the stored code, and 0 is returned when none was stored; the
     * Integer is unboxed on return.
     */
    public int getVersionCode(Context context){
        Integer vCode = ((TaldaroApp) context).getVersionCode();
        if (vCode == null){
            SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
            vCode = settings.getInt(context.getResources().getString(R.string.taldaro_version_code), 0);
        }
        return vCode;
    }
    /**
     * putInt takes an int, so vCode is unboxed and must not be null.
     */
    public void setVersionCode(Context context, Integer vCode){
        ((TaldaroApp) context).setVersionCode(vCode);
        SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(context.getResources().getString(R.string.taldaro_version_code), vCode);
        editor.commit();
    }

    /**
     * After this runs the key exists, so remindersAreSet reports true whether on is true or false.
     */
    public void setRemindersOn(Boolean on, Context context){
        ((TaldaroApp) context).setRemindersOn(on);
        SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(context.getResources().getString(R.string.taldaro_reminders_on), on);
        editor.commit();
    }

    /**
     * Read straight from preferences with no app cache; returns null until storeUserEmail has run,
     * and again after a null user or passenger type has cleared the file.
     */
    public String retrieveUserEmail(Context context){
        SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
        String email = settings.getString(context.getResources().getString(R.string.taldaro_user_email), null);
        return email;
    }
    /**
     * Kept only in preferences; a null email removes the key, since putString with null acts as
     * remove under the SharedPreferences.Editor contract.
     */
    public void storeUserEmail(String userEmail, Context context){
        SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(context.getResources().getString(R.string.taldaro_user_email), userEmail);
        editor.commit();
    }

    /**
     * Checks the app cache again before reading preferences, so it also works when called
     * directly; a found value is cached so later calls skip the file read.
     */
    private String retrieveUserType(Context context){
        String ut = ((TaldaroApp) context).getUserType();
        // app has no cached user type
        if (ut == null){
            // retrieve from shared preferences
            SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
            ut = settings.getString(context.getResources().getString(R.string.taldaro_user_type), null);
            if (ut != null){
                // persisted user type found: put it on the app
                ((TaldaroApp) context).setUserType(ut);
            }
        }
        return ut;
    }
    private void storeUserType(String userType, Context context){
        ((TaldaroApp) context).setUserType(userType);
        SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
        SharedPreferences.Editor editor = settings.edit();
        // Only a non-null type is written under its own key.
        if (userType != null){
            editor.putString(context.getResources().getString(R.string.taldaro_user_type), userType);
            editor.commit();
        }
        else {
            // clear removes every entry in the file before commit, including email, sync dates,
            // reminders, version code and stored trips, so a null user type resets all persisted
            // settings.
            editor.clear().commit();
        }
    }

    /**
     * Same lookup and cache write-back as retrieveUserType, using the passenger type key.
     */
    private String retrievePassengerType(Context context){
        String mPassengerType = ((TaldaroApp) context).getPassengerType();
        // app has no cached passenger type
        if (mPassengerType == null){
            // retrieve from shared preferences
            SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
            mPassengerType = settings.getString(context.getResources().getString(R.string.taldaro_passenger_type), null);
            if (mPassengerType != null){
                // persisted passenger type found: put it on the app
                ((TaldaroApp) context).setPassengerType(mPassengerType);
            }
        }
        return mPassengerType;
    }
    private void storePassengerType(String mPassengerType, Context context){
        ((TaldaroApp) context).setPassengerType(mPassengerType);
        SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
        SharedPreferences.Editor editor = settings.edit();
        if (mPassengerType != null){
            editor.putString(context.getResources().getString(R.string.taldaro_passenger_type), mPassengerType);
            editor.commit();
        }
        else {
            // As in storeUserType, null wipes the entire preferences file rather than only this
            // key.
            editor.clear().commit();
        }
    }

    /**
     * Not written to preferences, unlike most setters here.
     */
    public void setLastRecordedLocation(Location location, Context context){
        ((TaldaroApp) context).setLastRecordedLocation(location);
    }
    /**
     * Returns whatever the app holds, with no preferences fallback.
     */
    public Location retrieveLastRecordedLocation(Context context){
        return ((TaldaroApp) context).getLastRecordedLocation();
    }

    /**
     * Sends ewData as a PUT to the single-location URL for key, and the reply or error reaches the
     * listeners later. Gson turns the object into a JSON string, which is parsed again into the
     * JSONObject body that JsonObjectRequest takes.
     */
    public void updateEyeWitnessLocation(final Context context, TaldaroEW ewData, String key, RequestQueue queue,
                                         Object tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        // Define Gson
        GsonBuilder gsonb = new GsonBuilder();
        Gson gson = gsonb.create();

        try {
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.PUT,
                    constuctURL(SINGLE_LOCATION_ENTRY_TYPE, key, context),
                    new JSONObject(gson.toJson(ewData, TaldaroEW.class)),
                    listener,
                    errorListener);
            // With caching off, each call reaches the network; the tag lets the caller cancel
            // every request that shares it through the queue's cancelAll.
            jsonRequest.setShouldCache(false);
            jsonRequest.setTag(tag);
            queue.add(jsonRequest);
        }
        catch (JSONException e){
            // If the Gson output cannot be parsed, nothing is enqueued and neither listener is
            // ever called.
            e.printStackTrace();
        }
    }

    /**
     * GETs the full locations collection and passes the raw response body to the listener as a
     * String, leaving parsing to the caller.
     */
    public void getAllLocations(Context context, RequestQueue queue, Object tag, Response.Listener<String> listener,
                                Response.ErrorListener errorListener){
        StringRequest stringRequest = new StringRequest(Request.Method.GET, constuctURL(LOCATIONS_ENTRY_TYPE, null, context) ,
                listener, errorListener);
        stringRequest.setShouldCache(false);
        stringRequest.setTag(tag);
        queue.add(stringRequest);
    }

    /**
     * Picks a route type and asks the route service for an estimate between two points. mode must
     * be non-null because it is compared first; action must be non-null whenever mode is not the
     * driver state.
     */
    public void getTimeEstimate(Context context, RequestQueue queue, String mode, String action,
                                TaldaroCoordinates start, TaldaroCoordinates end, Object tag, Response.Listener<JSONObject> listener,
                                Response.ErrorListener errorListener){

        // Driver state or a driving action forces the driving route type; otherwise a walking
        // action forces walking, and any other pair sends mode unchanged. Example: mode equal to
        // the driver_state string with action walking still yields the driving resource, because
        // the first test wins.
        if (mode.equals(context.getResources().getString(R.string.driver_state)) || action.equals("driving")){
            mode = context.getResources().getString(R.string.driving);
        }
        else if (action.equals("walking")){
            mode = context.getResources().getString(R.string.walking);
        }

        // Coordinates are appended in their default string form; start (1.5, 2.25) and end (3.0,
        // 4.0) give a query tail of 1.5,2.25&to=3.0,4.0&narrativeType=none&routeType= followed by
        // mode.
        String url = new StringBuffer().append(TaldaroApp.MAP_QUEST_URI).append(start.getLatitude())
                .append(",").append(start.getLongitude()).append("&to=").append(end.getLatitude())
                .append(",").append(end.getLongitude()).append("&narrativeType=none")
                .append("&routeType=").append(mode).toString();

        // GET with a null body; the cast fixes which constructor receives the null.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET,
                 url, (JSONObject) null, listener, errorListener);
        jsonRequest.setShouldCache(false);
        jsonRequest.setTag(tag);
        queue.add(jsonRequest);
    }

    /**
     * address is appended verbatim with no URL encoding, so the caller must pass it already
     * encoded; the response body arrives as a String.
     */
    public void getAddressCoordinates(Context context, RequestQueue queue, String address, Object tag,
                                      Response.Listener<String> listener, Response.ErrorListener errorListener){

        String url = new StringBuffer().append(TaldaroApp.GOOGLE_MAPS_URI)
                .append(address).toString();
        final StringRequest stringRequest = new StringRequest(Request.Method.GET, url, listener, errorListener);
        stringRequest.setShouldCache(false);
        stringRequest.setTag(tag);
        queue.add(stringRequest);
    }

    /**
     * GETs one location by key; a null key asks for a path ending in the text null.
     */
    public void getLocation(Context context, RequestQueue queue, Object tag, String key, Response.Listener<String> listener,
                            Response.ErrorListener errorListener){
        StringRequest stringRequest = new StringRequest(Request.Method.GET, constuctURL(SINGLE_LOCATION_ENTRY_TYPE, key, context) ,
                listener, errorListener);
        stringRequest.setShouldCache(false);
        stringRequest.setTag(tag);
        queue.add(stringRequest);
    }

    /**
     * Creates or updates trip on the backend. With no id it POSTs to the trip collection URL; with
     * an id it PUTs to that URL plus a slash and the id.
     */
    public void postTrip(TaldaroTrip trip, final Context context, RequestQueue queue,
                                     Object tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        int method = Request.Method.PUT;

        // Define Gson
        GsonBuilder gsonb = new GsonBuilder();
        Gson gson = gsonb.create();

        // POST for a new trip, PUT if trip has been already created
        if (trip.getId() == null){
            method = Request.Method.POST;
        }

        try {
            // Example: id abc gives the trip entry URL followed by /abc, while a null id leaves
            // the plain collection URL used by the POST.
            JsonObjectRequest jsonRequest = new JsonObjectRequest(method, constuctURL(TRIP_ENTRY_TYPE, null, context, trip.getId()),
                    new JSONObject(gson.toJson(trip, TaldaroTrip.class)),
                    listener,
                    errorListener);
            jsonRequest.setShouldCache(false);
            jsonRequest.setTag(tag);
            queue.add(jsonRequest);
        }
        catch (JSONException e){
            // On a parse failure no request is sent and no listener fires.
            e.printStackTrace();
        }
    }

    /**
     * Sends DELETE with no body to the trip URL ending in a slash and tId; a null tId targets the
     * collection URL itself.
     */
    public void deleteTrip(String tId, final Context context, RequestQueue queue,
                         Object tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        int method = Request.Method.DELETE;

        JsonObjectRequest jsonRequest = new JsonObjectRequest(method,
                constuctURL(TRIP_ENTRY_TYPE, null, context, tId),
                (JSONObject) null,
                listener,
                errorListener);
        jsonRequest.setShouldCache(false);
        jsonRequest.setTag(tag);
        queue.add(jsonRequest);
    }

    /**
     * Stored on the app only; nothing is written to preferences.
     */
    public void setLocations(HashMap<String, TaldaroLocation> locations, Context context){
        ((TaldaroApp) context).setLocations(locations);
    }
    public HashMap<String, TaldaroLocation> retrieveLocations(Context context){
        return ((TaldaroApp) context).getLocations();
    }

    /**
     * Builds the API url for the given entry type and the server version.
     * For single location requests the key is appended to the url.
     * Unknown entry types give an empty url.
     * @param entryType
     * @param key
     * @param context
     * @return url
     */
    public static String constuctURL(final int entryType, String key, final Context context){
        // Starting from an empty string means an entry type without a case returns empty text
        // rather than null.
        String url = "";
        // Each URL is the base, the server_version resource, a slash and an entry point; version V
        // and entry point E give the base followed by V/E.
        switch (entryType){
            case LOCATIONS_ENTRY_TYPE:
                url = new StringBuffer().append(GAE_APP_BASE_URL)
                                        .append(context.getResources().getString(R.string.server_version))
                                        .append("/")
                                        .append(context.getResources().getString(R.string.locations_server_entrypoint)).toString();
                break;
            case TRIP_ENTRY_TYPE:
                url = new StringBuffer().append(GAE_APP_BASE_URL)
                                        .append(context.getResources().getString(R.string.server_version))
                                        .append("/")
                                        .append(context.getResources().getString(R.string.trip_server_entrypoint)).toString();
                break;
            case SINGLE_LOCATION_ENTRY_TYPE:
                // The key follows another slash without encoding; a null key is appended as the
                // four characters null.
                url = new StringBuffer().append(GAE_APP_BASE_URL)
                                        .append(context.getResources().getString(R.string.server_version))
                                        .append("/")
                                        .append(context.getResources().getString(R.string.locations_server_entrypoint))
                                        .append("/")
                                        .append(key).toString();
            break;
        }

        return url;
    }

    /**
     * Adds a slash and id to the three-argument result when id is non-null; for an entry type with
     * no case the result is just the slash and id.
     */
    public static String constuctURL(final int entryType, String key, final Context context, String id){
        String url = constuctURL(entryType, key, context);
        if (id != null) url = new StringBuffer().append(url).append("/").append(id).toString();
        return url;
    }

    public void storeLocationSyncDate(Context context){
        // Get current date and set update date
        SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
        SharedPreferences.Editor editor = settings.edit();
        // Stores the current time as epoch milliseconds; getLocationSyncDate treats 0 as never
        // synced.
        editor.putLong(context.getResources().getString(R.string.taldaro_sync_date), (new Date()).getTime());
        // Commit the edits!
        editor.commit();
    }

    /**
     * putString with null removes the key under the SharedPreferences.Editor contract, so
     * getLocationSyncDate then reads its default 0 and returns null.
     */
    public void resetLocationSyncDate(Context context){
        SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(context.getResources().getString(R.string.taldaro_sync_date), null);
        editor.commit();
    }

    /**
     * Returns null when no sync time is stored; otherwise a Joda DateTime in the default time zone
     * built from the stored milliseconds.
     */
    public DateTime getLocationSyncDate(Context context){
        DateTime date = null;
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
        Long persistedDate = prefs.getLong(context.getResources().getString(R.string.taldaro_sync_date), 0);
        if (persistedDate != 0)
            date = new DateTime(persistedDate);

        return date;
    }

    // Location Detail Sync Dates
    public void storeLocationDetailSyncDate(Context context){
        // Get current date and set update date
        SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
        // Same scheme as storeLocationSyncDate under a separate key, so the two dates are set,
        // reset and read independently.
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(context.getResources().getString(R.string.taldaro_location_sync_date), (new Date()).getTime());
        // Commit the edits!
        editor.commit();
    }
    public void resetLocationSyncDetailDate(Context context){
        SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
        SharedPreferences.Editor editor = settings.edit();
        // Removing the key makes getLocationDetailSyncDate return null.
        editor.putString(context.getResources().getString(R.string.taldaro_location_sync_date), null);
        editor.commit();
    }
    public DateTime getLocationDetailSyncDate(Context context){
        DateTime date = null;
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
        Long persistedDate = prefs.getLong(context.getResources().getString(R.string.taldaro_location_sync_date), 0);
        if (persistedDate != 0)
            date = new DateTime(persistedDate);

        return date;
    }

    /**
     * Caches the trip on the app and saves it as Gson JSON under the active trip key; a null trip
     * is saved as the JSON text null, which reads back as null.
     */
    public void storeCurrentTrip(TaldaroTrip currentTrip, Context context){
        ((TaldaroApp) context).setCurrentTrip(currentTrip);
        SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();
        String json = gson.toJson(currentTrip);
        editor.putString(context.getResources().getString(R.string.active_trip), json);
        // Commit the edits!
        editor.commit();
    }

    /**
     * Falls back to the stored JSON only when the app holds no trip. The parsed trip is not put
     * back on the app, so each such call parses again and returns a new object.
     */
    public TaldaroTrip retrieveCurrentTrip(Context context){
        TaldaroTrip trip = ((TaldaroApp) context).getCurrentTrip();
        if (trip == null) {
            SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
            String tripJson = settings.getString(context.getResources().getString(R.string.active_trip), null);
            Gson gson = new Gson();
            // fromJson returns null when no JSON was stored, so null here means there is no
            // current trip.
            trip = gson.fromJson(tripJson, TaldaroTrip.class);
        }
        return trip;
    }

    /**
     * Same cache-plus-JSON storage as storeCurrentTrip, under the target location key.
     */
    public void storeTargetCoordinates(TaldaroCoordinates targetCoordinates, Context context){
        ((TaldaroApp) context).setTargetCoordinates(targetCoordinates);
        SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();
        String json = gson.toJson(targetCoordinates);
        editor.putString(context.getResources().getString(R.string.target_location), json);
        // Commit the edits!
        editor.commit();
    }

    /**
     * On a cache miss the stored JSON is parsed without caching the result; the return is null
     * when nothing was stored.
     */
    public TaldaroCoordinates retrieveTargetCoordinates(Context context){
        TaldaroCoordinates targetCoordinates = ((TaldaroApp) context).getTargetCoordinates();
        if (targetCoordinates == null) {
            SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
            String locationJson = settings.getString(context.getResources().getString(R.string.target_location), null);
            Gson gson = new Gson();
            targetCoordinates = gson.fromJson(locationJson, TaldaroCoordinates.class);
        }
        return targetCoordinates;
    }

    /**
     * Same storage pattern for the default trip, under its own key.
     */
    public void storeDefaultTrip(TaldaroDefaultTrip defaultTrip, Context context){
        ((TaldaroApp) context).setDefaultTrip(defaultTrip);
        SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();
        String json = gson.toJson(defaultTrip);
        editor.putString(context.getResources().getString(R.string.default_trip), json);
        // Commit the edits!
        editor.commit();
    }

    /**
     * Mirrors retrieveCurrentTrip for the default trip: the app value first, then a fresh parse of
     * the stored JSON, with no write-back.
     */
    public TaldaroDefaultTrip retrieveDefaultTrip(Context context){
        TaldaroDefaultTrip defaultTrip = ((TaldaroApp) context).getDefaultTrip();
        if (defaultTrip == null) {
            SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.taldaro_preferences), 0);
            String defaultTripJson = settings.getString(context.getResources().getString(R.string.default_trip), null);
            Gson gson = new Gson();
            defaultTrip = gson.fromJson(defaultTripJson, TaldaroDefaultTrip.class);
        }
        return defaultTrip;
    }
}
