package com.taldaro.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldaro.android.R;
import com.taldaro.android.common.TaldaroLocation;
import com.taldaro.android.common.TaldaroTrip;
import com.taldaro.android.proxy.Proxy;
import com.taldaro.android.services.TaldaroActivityRecognitionIntentService;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the trip-expired alarm. It clears the stored trip, records the expired trip's location
 * name, then sends cancel_event to the recognition service.
 */
public class UniversalReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        HashMap<String, TaldaroLocation>  locations = Proxy.getInstance().retrieveLocations(context.getApplicationContext());
        // Read the expiring trip before it is cleared
        TaldaroTrip cTrip = Proxy.getInstance().retrieveCurrentTrip(context.getApplicationContext());
        Proxy.getInstance().storeCurrentTrip(null, context.getApplicationContext());
        Intent recoIntent = new Intent(context, TaldaroActivityRecognitionIntentService.class);
        recoIntent.putExtra("intent_type", "cancel_event");
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(context,
                context.getResources().getString(R.string.kMixToken));

        try {
            JSONObject props = new JSONObject();
            // The location name is only known when a trip was stored and the spots are held; a
            // process started by the alarm holds none, and the event is then not tracked.
            if (cTrip != null && locations != null && locations.get(cTrip.getLocation()) != null) {
                props.put(context.getResources().getString(R.string.kMixLocation), locations.get(cTrip.getLocation()).getName());
                mixpanel.track(context.getResources().getString(R.string.kMixTripExpired), props);
            }
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        context.startService(recoIntent);
    }
}
