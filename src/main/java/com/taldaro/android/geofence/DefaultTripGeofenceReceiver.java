/*
 * On a geofence exit while the app reports the device as moving, this receiver loads the stored
 * default trip and asks the server how long the trip from its start coordinates to its end
 * location will take. It then submits an auto-scheduled trip whose arrival time is now plus that
 * estimate, and posts a notification about it. Control runs from onReceive to the estimate
 * callback, then to recordTrip, then to initNotification (which may fetch locations first), and
 * finally to showNotification. The fields dTrip, durationInt, appContext, myContext and
 * pendingResult carry state between these steps, so onReceive must set them before any callback
 * runs. Each outcome shown (bad JSON, network error, notification shown, empty or failed location
 * fetch) calls pendingResult.finish.
 */
package com.taldaro.android.geofence;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.taldaro.android.DetailSwipeActivity;
import com.taldaro.android.TaldaroApp;
import com.taldaro.android.TaldaroAutopilotActivity;
import com.taldaro.android.R;
import com.taldaro.android.common.TaldaroCoordinates;
import com.taldaro.android.common.TaldaroDefaultTrip;
import com.taldaro.android.common.TaldaroLocation;
import com.taldaro.android.common.TaldaroTrip;
import com.taldaro.android.proxy.Proxy;
import com.taldaro.android.services.TaldaroSubmissionIntentService;
import com.taldaro.android.utils.VolleySingleton;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultTripGeofenceReceiver extends BroadcastReceiver {
    /**
     * The stored default trip, read in onReceive; recordTrip and showNotification later take the
     * end location's id and coordinates from it.
     */
    TaldaroDefaultTrip dTrip;
    /**
     * The parsed "realTime" value from the estimate; recordTrip adds it to a time in seconds, so
     * it is used as a count of seconds.
     */
    int durationInt;
    /**
     * Stored user type, passed to getTimeEstimate; recordTrip reads the type from Proxy again
     * instead of using this field.
     */
    String userType;
    private Context appContext;
    /**
     * The context handed to onReceive; recordTrip uses it only to resolve the analytics string
     * resources.
     */
    private Context myContext;
    private MixpanelAPI mixpanel;

    /**
     * A new Object per receiver instance, passed as the request tag, so it is equal to no other
     * receiver's tag.
     */
    private final Object TAG = new java.lang.Object();
    /**
     * Both request-queue fields come from the same VolleySingleton lookup and are filled only when
     * still null.
     */
    private RequestQueue estimateVolley;
    private RequestQueue locationsVolley;
    /**
     * Keeps the broadcast open until the answers that come after onReceive returns are handled.
     */
    private PendingResult pendingResult;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A null intent does nothing, so goAsync is never called and the broadcast ends when
        // onReceive returns.
        if (intent != null) {
            // The application context is what gets cast to TaldaroApp below. It is also what the
            // Volley callbacks use after onReceive has returned.
            appContext = context.getApplicationContext();
            myContext = context;

            // Mixpanel
            mixpanel = MixpanelAPI.getInstance(appContext, context.getResources().getString(R.string.kMixToken));

            // On a Location Services error the code is only logged; no trip is recorded.
            if (LocationClient.hasError(intent)) {
                int errorCode = LocationClient.getErrorCode(intent);
                Log.e("DefaultTripGeofenceReceiver", "Location Services error: " + Integer.toString(errorCode));

            /*
             * If there's no error, get the transition type and, on leaving while moving, record the default trip
             */
            } else {
                int transitionType = LocationClient.getGeofenceTransition(intent);

                // Only exit transitions are handled; enter and any other transition are ignored.
                if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    // The moving flag is set by RecognitionIntentService: false when the most
                    // probable activity is STILL, true otherwise.
                    if(((TaldaroApp)appContext).isMoving()) {
                        dTrip = Proxy.getInstance().retrieveDefaultTrip(appContext);
                        userType = Proxy.getInstance().getUserType(appContext);
                        //get duration time
                        if (estimateVolley == null) {
                            estimateVolley = VolleySingleton.getInstance(appContext).getRequestQueue();
                        }
                        // goAsync must be called before the request is queued, because the answer
                        // arrives after onReceive returns and each callback path ends with
                        // pendingResult.finish.
                        pendingResult = goAsync();
                        // The origin is the default trip's start coordinates; the destination is
                        // rebuilt from the end location's latitude and longitude.
                        Proxy.getInstance().getTimeEstimate(appContext, estimateVolley, userType, Proxy.getInstance().getPassengerType(appContext), dTrip.getStartCoordinates(),
                                new TaldaroCoordinates(dTrip.getEndLocation().getLat(), dTrip.getEndLocation().getLon()),
                                TAG, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject result) {
                                        //get Duration
                                        try {
                                            // The response is expected to hold a "route" object
                                            // whose "realTime" value is read as a string and
                                            // parsed, e.g. "900" gives durationInt 900.
                                            JSONObject route = result.getJSONObject("route");
                                            String duration = route.getString("realTime");
                                            durationInt = Integer.parseInt(duration);
                                            // recordTrip takes over the broadcast, and
                                            // initNotification finishes it once the notification
                                            // is shown or skipped.
                                            recordTrip();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // Finishing here releases the broadcast without
                                            // recording a trip.
                                            pendingResult.finish();
                                        }

                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        error.printStackTrace();
                                        // A failed estimate records no trip and shows no
                                        // notification.
                                        pendingResult.finish();
                                    }
                                });
                    }
                }
            }
        }
    }


    /**
     * Builds the auto-scheduled trip and hands it to TaldaroSubmissionIntentService. It also tracks
     * the event and shows the notification. It relies on dTrip and durationInt set in onReceive.
     */
    private void recordTrip() {
        //POST auto scheduled trip
        TaldaroTrip mtrip = new TaldaroTrip();
        mtrip.setType(Proxy.getInstance().getUserType(appContext));
        Date currentTime = new Date();
        // Arrival is in epoch seconds, e.g. getTime() of 1,000,000,500 ms gives 1,000,000 s, and a
        // durationInt of 900 gives 1,000,900.
        Long arrivalTime = (currentTime.getTime() / 1000) + durationInt;

        mtrip.setArrivalTime(arrivalTime);
        // The trip carries only the location id; the end coordinates go to the service as separate
        // extras below.
        mtrip.setLocation(dTrip.getEndLocation().getId());
        mtrip.setArrived(false);

        Intent si = new Intent(appContext, TaldaroSubmissionIntentService.class);
        GsonBuilder gsonb = new GsonBuilder();
        Gson gson = gsonb.create();
        // The trip is serialized with Gson and the service does the submission; "submit_event"
        // picks that path, whereas GeofenceReceiver sends "cancel_event".
        String mTripJson = gson.toJson(mtrip, TaldaroTrip.class);

        si.putExtra("trip_JSON", mTripJson);
        si.putExtra("trip_lat", dTrip.getEndLocation().getLat());
        si.putExtra("trip_long", dTrip.getEndLocation().getLon());
        si.putExtra("intent_type", "submit_event");
        appContext.startService(si);

        //TRACK EVENT
        mixpanel.getPeople().identify(mixpanel.getDistinctId());
        // Records the time of the last auto-triggered trip start as a people property, then tracks
        // the matching event without properties.
        mixpanel.getPeople().set(myContext.getResources().getString(R.string.kMixLastAutoTriggeredTripStarted), Calendar.getInstance().getTime());
        mixpanel.track(myContext.getResources().getString(R.string.kMixAutoTriggeredTripStarted), null);

        //show notification
        initNotification();
    }

    /**
     * The edit action and a tap on the notification open DetailSwipeActivity on its parent stack.
     * The reset action opens TaldaroAutopilotActivity. Cached locations are used when present;
     * otherwise they are fetched, cached, and then shown. A failed or empty fetch shows no
     * notification.
     */
    private void initNotification() {
        // showNotification adds the selected-location extras to myIntent before the pending
        // intents are created from stackBuilder.
        Intent myIntent = new Intent(appContext, DetailSwipeActivity.class);
        Intent defaultTripIntent = new Intent(appContext, TaldaroAutopilotActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(appContext);
        stackBuilder.addParentStack(DetailSwipeActivity.class);
        stackBuilder.addNextIntent(myIntent);

        TaskStackBuilder stackBuilderDefaultTrip = TaskStackBuilder.create(appContext);
        stackBuilderDefaultTrip.addParentStack(TaldaroAutopilotActivity.class);
        stackBuilderDefaultTrip.addNextIntent(defaultTripIntent);

        // A null map means there is no cache, so the locations are fetched below.
        HashMap<String, TaldaroLocation> locations = Proxy.getInstance().retrieveLocations(appContext);
        if (locations != null) {
            showNotification(myIntent, locations, stackBuilder, stackBuilderDefaultTrip);
            // This path finishes synchronously, right after the notification is posted.
            pendingResult.finish();
        } else {
            if (locationsVolley == null) {
                locationsVolley = VolleySingleton.getInstance(appContext).getRequestQueue();
            }
            Proxy.getInstance().getAllLocations(appContext, locationsVolley, TAG,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String result) {
                            GsonBuilder gsonb = new GsonBuilder();
                            Gson gson = gsonb.create();
                            // The TypeToken keeps the generic HashMap<String, TaldaroLocation>
                            // type, so Gson builds location objects keyed by id instead of plain
                            // maps.
                            Type hashType = new TypeToken<HashMap<String, TaldaroLocation>>() {}.getType();
                            HashMap<String, TaldaroLocation> locations = gson.fromJson(result, hashType);
                            if (locations != null) {
                                // The fetched map is cached so that a later retrieveLocations call
                                // finds it and skips the request.
                                Proxy.getInstance().setLocations(locations, appContext);
                                showNotification(myIntent, locations, stackBuilder, stackBuilderDefaultTrip);
                            } else {
                                // An empty body parses to null, so nothing is cached and no
                                // notification is shown.
                                Log.w("TALDARO", "DEFAULT TRIP NOTIFICATION - NO LOCATIONS");
                            }
                            // The broadcast is finished in both branches, after the notification
                            // if one was posted.
                            pendingResult.finish();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a failed fetch only a warning is logged; no notification appears.
                            Log.w("TALDARO", "DEFAULT TRIP NOTIFICATION :: " + error.getMessage());
                            pendingResult.finish();
                        }
                    });
        }
    }

    /**
     * Puts the end location, looked up in the map by its id, and that id into the detail intent's
     * extras, then posts one notification with two actions. The edit action and the content tap
     * share stackBuilder with request code 0 and FLAG_UPDATE_CURRENT, so they resolve to the same
     * PendingIntent and take its latest extras. The reset action uses the other stack, which
     * targets a different activity.
     */
    private void showNotification(Intent intent, HashMap<String, TaldaroLocation> locations, TaskStackBuilder stackBuilder, TaskStackBuilder stackBuilderDefaultTrip) {

        Bundle mB = new Bundle();
        mB.putSerializable(appContext.getResources().getString(R.string.selected_location), locations.get(dTrip.getEndLocation().getId()));
        mB.putString(appContext.getResources().getString(R.string.selected_location_key), dTrip.getEndLocation().getId());
        intent.putExtras(mB);
        //show the notification
        Notification n = new NotificationCompat.Builder(appContext)
                .setContentTitle(appContext.getResources().getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notification)
                .setSound(Uri.parse("android.resource://" + appContext.getPackageName() + "/raw/whisper"))
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .addAction(R.drawable.edit_query,
                        appContext.getResources().getString(R.string.default_trip_notification_edit),
                        stackBuilder.getPendingIntent(0,
                                PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(R.drawable.done,
                        appContext.getResources().getString(R.string.default_trip_notification_reset),
                        stackBuilderDefaultTrip.getPendingIntent(0,
                                PendingIntent.FLAG_UPDATE_CURRENT))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(appContext.getResources().getString(R.string.default_trip_notification_secondary)))
                .setContentText(appContext.getResources().getString(R.string.default_trip_notification))
                .setContentIntent(stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                ))
                .setAutoCancel(true).build();
        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is fixed, so a later default-trip notification replaces this one instead of
        // stacking.
        nm.notify(1, n);
    }
}
