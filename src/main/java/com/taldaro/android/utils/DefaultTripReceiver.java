/*
 * Starts or stops daily-route monitoring when a broadcast arrives on a weekday up to the
 * configured end hour and no trip is in progress. onReceive stores the end flag and the default
 * trip in fields, then connects a LocationClient. onConnected, reached through the client callback
 * or called directly, uses those fields either to start activity recognition and add a geofence
 * around the trip's start, or to cancel recognition and remove the geofences. Every add, remove or
 * connection-failure callback then releases the client.
 */
package com.taldaro.android.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.taldaro.android.TaldaroActivity;
import com.taldaro.android.TaldaroApp;
import com.taldaro.android.R;
import com.taldaro.android.common.TaldaroCoordinates;
import com.taldaro.android.common.TaldaroDefaultTrip;
import com.taldaro.android.common.TaldaroTrip;
import com.taldaro.android.proxy.Proxy;
import com.taldaro.android.services.TaldaroActivityRecognitionIntentService;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Calendar;

public class DefaultTripReceiver extends BroadcastReceiver
        implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationClient.OnAddGeofencesResultListener,
        LocationClient.OnRemoveGeofencesResultListener{

    /**
     * Created in onReceive when no connected client is held; killLocationClient disconnects or
     * drops it after each geofence result.
     */
    private LocationClient              mLocationClient;
    /**
     * Geofences sent in one addGeofences call; addGeoFence inserts at index 0, so repeated calls
     * on the same instance grow the list.
     */
    private ArrayList<Geofence>         mCurrentGeofences = new ArrayList<Geofence>();
    private Geofence                    geofence;

    private Context     appContext;
    private Context     myContext;
    /**
     * Set from the default_trip_end_event extra and read later in onConnected, which may run after
     * onReceive returns, to choose between starting and ending.
     */
    private Boolean     isEnd;

    private TaldaroDefaultTrip    dTrip;
    private MixpanelAPI mixpanel;

    @Override
    public void onReceive(Context context, Intent intent) {
        appContext = context.getApplicationContext();
        myContext = context;
        mixpanel = MixpanelAPI.getInstance(appContext, context.getResources().getString(R.string.kMixToken));
        isEnd = intent.getBooleanExtra("default_trip_end_event", false);
        // A cancel_event extra lets the flow go on even when no default trip is stored.
        Boolean isReset = intent.getBooleanExtra("cancel_event", false);
        Calendar rightNow = Calendar.getInstance();
        int day = rightNow.get(Calendar.DAY_OF_WEEK);
        int hour = rightNow.get(Calendar.HOUR_OF_DAY);


        // Passes only Monday to Friday and up to the end hour inclusive: with a hypothetical end
        // of 10, an alarm at 10:00 reads hour 10 and passes, while 11:00 does not.
        if (day != Calendar.SATURDAY && day != Calendar.SUNDAY &&
                hour <= context.getApplicationContext().getResources().getInteger(R.integer.default_trip_end)) {

            TaldaroTrip   cTrip = Proxy.getInstance().retrieveCurrentTrip(context.getApplicationContext());

            if(cTrip == null){
                dTrip = Proxy.getInstance().retrieveDefaultTrip(appContext);

                if(dTrip != null || isReset){
                    if( mLocationClient != null &&
                            (mLocationClient == null || mLocationClient.isConnected())
                            ){
                        onConnected(new Bundle());
                    }
                    else{
                        // connect() returns at once; the client later calls onConnected when the
                        // connection is up, or onConnectionFailed if it is not.
                        mLocationClient = new LocationClient(context, this, this);
                        if (!mLocationClient.isConnected()  && !mLocationClient.isConnecting()) {
                            mLocationClient.connect();
                        }
                        else
                            onConnected(new Bundle());
                    }
                }
            }

        }
    }

    private void addGeoFence(TaldaroCoordinates hc){

            if ( mLocationClient == null || mCurrentGeofences==null || mCurrentGeofences.size() < 0){
                return;
            }

            // Expiry is today's end hour, at minute, second and millisecond zero, minus now: at
            // 08:30 with an end of 10 that is 90 minutes, 5,400,000 ms.
            Calendar calendarEnd = Calendar.getInstance();
            long now = calendarEnd.getTimeInMillis();
            calendarEnd.set(Calendar.HOUR_OF_DAY, appContext.getResources().getInteger(R.integer.default_trip_end));
            calendarEnd.set(Calendar.MINUTE, 0);
            calendarEnd.set(Calendar.SECOND, 0);
            calendarEnd.set(Calendar.MILLISECOND, 0);
            long timeToExpiration = calendarEnd.getTimeInMillis() - now;

            // At or after the end hour the difference is zero or negative, and neither the
            // notification nor the geofence is added.
            if(timeToExpiration > 0){
                showReminderNotification(appContext.getResources().getString(R.string.default_trip_notification_reminder), 1);

                LocationRequest mLocationRequest = LocationRequest.create();
                mLocationRequest.setInterval(TaldaroApp.LOCATION_UPDATES_INTERVAL);
                mLocationRequest.setFastestInterval(62);
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                // One circle around the start point, request id "0", reporting both entering and
                // leaving, expiring after timeToExpiration, at the end hour.
                geofence = new Geofence.Builder().
                        setRequestId(Integer.toString(0)).
                        setNotificationResponsiveness(100).
                        setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).
                        setCircularRegion(
                                hc.getLatitude(),
                                hc.getLongitude(),
                                appContext.getResources().getInteger(R.integer.geo_radius)
                        ).
                        setExpirationDuration(timeToExpiration)
                        .build();
                mCurrentGeofences.add(0, geofence);
                // Transitions are broadcast through getTransitionPendingIntent; the outcome comes
                // back to onAddGeofencesResult.
                mLocationClient.addGeofences(mCurrentGeofences, getTransitionPendingIntent(), this);
                mixpanel.track(myContext.getResources().getString(R.string.kMixDailyRouteListeningTurnedOn),null);
        }
    }

    private void removeAllGeoFences(){
        if(mLocationClient != null) {
            // Removes by the same PendingIntent used when adding, which matches because action and
            // request code are equal.
            mLocationClient.removeGeofences(getTransitionPendingIntent(), this);
            mixpanel.track(myContext.getResources().getString(R.string.kMixDailyRouteListeningTurnedOff),null);
        }
    }

    /**
     * Disconnects a connected client but keeps the field; a client that is not connected is only
     * dropped by clearing the field.
     */
    public void killLocationClient() {
        if(mLocationClient != null && mLocationClient.isConnected())
            mLocationClient.disconnect();
        else if (mLocationClient != null)
            mLocationClient=null;
    }

    private PendingIntent getTransitionPendingIntent() {
        // Built the same way for adding and removing so both calls refer to one PendingIntent;
        // FLAG_UPDATE_CURRENT reuses an existing one.
        Intent intent = new Intent("default_trip_geofence_receiver_event");
        return PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onRemoveGeofencesByPendingIntentResult(int i, PendingIntent pendingIntent) {
        killLocationClient();
    }

    @Override
    public void onRemoveGeofencesByRequestIdsResult(int i, String[] strings) {
        killLocationClient();
    }

    @Override
    public void onAddGeofencesResult(int i, String[] strings) {
        killLocationClient();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        killLocationClient();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if(!isEnd)
            startActivityTypeHandling();
        else
            endActivityTypeHandling();
    }

    private void startActivityTypeHandling(){
        // Asks the recognition service to begin, via the submit_event intent type, before the
        // geofence is added.
        Intent recoIntent = new Intent(appContext, TaldaroActivityRecognitionIntentService.class);
        recoIntent.putExtra("intent_type", "submit_event");
        appContext.startService(recoIntent);

        addGeoFence(this.dTrip.getStartCoordinates());
    }

    private void endActivityTypeHandling(){
        Intent recoIntent = new Intent(appContext, TaldaroActivityRecognitionIntentService.class);
        recoIntent.putExtra("intent_type", "cancel_event");
        appContext.startService(recoIntent);

        removeAllGeoFences();
    }

    @Override
    public void onDisconnected() {}

    private void showReminderNotification(String message, int id){

        // CLEAR_TOP makes a tap return to an existing TaldaroActivity rather than stack another one.
        // FLAG_CANCEL_CURRENT replaces any earlier content intent.
        Intent myIntent = new Intent(appContext, TaldaroActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Notification n = new NotificationCompat.Builder(appContext)
                .setContentTitle(appContext.getResources().getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notification)
                .setSound(Uri.parse("android.resource://" + appContext.getPackageName() + "/raw/whisper"))
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setContentText(message)
                .setContentIntent(PendingIntent.getActivity(appContext,0,myIntent,PendingIntent.FLAG_CANCEL_CURRENT))
                .setAutoCancel(true).build();

        // Id 1 replaces any earlier notification with id 1 from this app, including the one
        // RemindersReceiver posts.
        NotificationManager nm = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, n);
    }

}
