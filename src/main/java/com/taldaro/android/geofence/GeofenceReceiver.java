/*
 * Reacts to geofence transitions for the current trip stored by Proxy, and does nothing when there
 * is none. On entry it broadcasts a GEOFENCE intent, marks the trip arrived at the current time in
 * seconds, posts it, and broadcasts TRIP_GEOFENCE with the outcome. On exit while the app reports
 * movement, it broadcasts a leave GEOFENCE intent and asks the submission service to cancel the
 * trip. Both paths record analytics with the location name looked up in the cached locations map
 * by the trip's location id. Only the entry path holds the broadcast open with goAsync until the
 * post is answered.
 */
package com.taldaro.android.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.location.LocationClient;
import com.taldaro.android.TaldaroApp;
import com.taldaro.android.R;
import com.taldaro.android.common.TaldaroLocation;
import com.taldaro.android.common.TaldaroTrip;
import com.taldaro.android.proxy.Proxy;
import com.taldaro.android.services.TaldaroSubmissionIntentService;
import com.taldaro.android.utils.VolleySingleton;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceReceiver extends BroadcastReceiver {
    private Context appContext;
    private RequestQueue geoVolley;
    /**
     * Cached locations keyed by location id, refreshed from Proxy on every broadcast and used for
     * the analytics location names.
     */
    HashMap<String, TaldaroLocation> locations;
    private final Object TAG = new java.lang.Object();
    private MixpanelAPI mixpanel;

    @Override
    public void onReceive(final Context context, Intent intent) {
        appContext = context.getApplicationContext();
        // Loaded before the intent check, so it is read even for intents that are then ignored.
        locations = Proxy.getInstance().retrieveLocations(appContext);
        // Mixpanel
        mixpanel = MixpanelAPI.getInstance(appContext, context.getResources().getString(R.string.kMixToken));
        if (intent != null) {
            if (geoVolley == null) {
                // The app's shared queue, fetched on the receiver instance's first use.
                geoVolley = VolleySingleton.getInstance(appContext).getRequestQueue();
            }

            // Errors are only logged; no broadcast is sent and the trip is left unchanged.
            if (LocationClient.hasError(intent)) {
                int errorCode = LocationClient.getErrorCode(intent);
                Log.e("GeofenceReceiver", "Location Services error: " + Integer.toString(errorCode));

            /*
             * If there's no error, get the transition type and broadcast it
             */
            } else {
                int transitionType = LocationClient.getGeofenceTransition(intent);
                // GEOFENCE carries the transition itself; TRIP_GEOFENCE carries the result of
                // posting the arrived trip.
                final Intent i = new Intent("com.taldaro.android.TaldaroActivity.GEOFENCE");
                final Intent tripI = new Intent("com.taldaro.android.TaldaroActivity.TRIP_GEOFENCE");
                // Final so that the post callbacks can store and use the same trip object.
                final TaldaroTrip cTrip = Proxy.getInstance().retrieveCurrentTrip(appContext);

                if(cTrip != null) {
                    //init mixpanel event
                    mixpanel.getPeople().identify(mixpanel.getDistinctId());
                    if (transitionType == com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER) {
                        i.putExtra(TaldaroApp.GEO_TRANSITION, context.getResources().getString(R.string.enter));
                        i.putExtra(TaldaroApp.GEO_TRANSITION_IN, true);
                        appContext.sendBroadcast(i);

                        //we arrived
                        cTrip.setArrived(true);
                        Date d = new Date();
                        // Milliseconds are cut to epoch seconds, e.g. 1,000,000,500 ms becomes
                        // 1,000,000.
                        Long currentTime = d.getTime() / 1000;
                        cTrip.setArrivalTime(currentTime);
                        // The broadcast stays open until the post is answered after onReceive
                        // returns.
                        final PendingResult pendingResult = goAsync();
                        Proxy.getInstance().postTrip(cTrip, appContext, geoVolley, TAG, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject result) {
                                //success, update current trip
                                Proxy.getInstance().storeCurrentTrip(cTrip, appContext);
                                Proxy.getInstance().resetLocationSyncDate(appContext);
                                Proxy.getInstance().resetLocationSyncDetailDate(appContext);

                                tripI.putExtra("success", true);
                                tripI.putExtra(TaldaroApp.GEO_TRANSITION_IN, true);
                                appContext.sendBroadcast(tripI);
                                pendingResult.finish();
                            }
                        }, new Response.ErrorListener(){
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                //fail
                                tripI.putExtra("success", false);
                                tripI.putExtra(TaldaroApp.GEO_TRANSITION_IN, true);
                                appContext.sendBroadcast(tripI);
                                pendingResult.finish();
                            }
                        });

                        //TRACK EVENT
                        mixpanel.getPeople().set(context.getResources().getString(R.string.kMixLastAutoArrivalAtLocation), Calendar.getInstance().getTime());
                        mixpanel.getPeople().set(context.getResources().getString(R.string.kMixLastAutoArrivalLocation), locations.get(cTrip.getLocation()).getName());
                        try {
                            JSONObject props = new JSONObject();
                            props.put(context.getResources().getString(R.string.kMixLocation), locations.get(cTrip.getLocation()).getName());
                            mixpanel.track(context.getResources().getString(R.string.kMixAutoArrivalAtLocation), props);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else if (transitionType == com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT) {
                        // Exits are acted on only while the moving flag set by
                        // RecognitionIntentService is true.
                        if(((TaldaroApp)appContext).isMoving()) {
                            i.putExtra(TaldaroApp.GEO_TRANSITION, context.getResources().getString(R.string.leave));
                            i.putExtra(TaldaroApp.GEO_TRANSITION_IN, false);
                            appContext.sendBroadcast(i);

                            // cancelPlan reads the current trip from Proxy again instead of using
                            // cTrip.
                            cancelPlan();

                            //TRACK EVENT
                            mixpanel.getPeople().set(context.getResources().getString(R.string.kMixLastAutoDepartureFromLocation), Calendar.getInstance().getTime());
                            mixpanel.getPeople().set(context.getResources().getString(R.string.kMixLastAutoDepartureLocation), locations.get(cTrip.getLocation()).getName());
                            try {
                                JSONObject props = new JSONObject();
                                props.put(context.getResources().getString(R.string.kMixLocation), locations.get(cTrip.getLocation()).getName());
                                mixpanel.track(context.getResources().getString(R.string.kMixAutoDepartureFromLocation), props);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks TaldaroSubmissionIntentService to cancel the current trip by id with "cancel_event". It
     * does nothing when there is no current trip.
     */
    private void cancelPlan(){
        TaldaroTrip sTrip = Proxy.getInstance().retrieveCurrentTrip(appContext);
        if (sTrip != null) {
            String tId = sTrip.getId();
            Intent si = new Intent(appContext, TaldaroSubmissionIntentService.class);
            si.putExtra("trip_id", tId);
            si.putExtra("intent_type", "cancel_event");
            // The service receives only the trip id and the "cancel_event" type.
            appContext.startService(si);
        }
    }
}
