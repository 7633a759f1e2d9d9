// Stand-in for Google Play Services location (not served by any registry). Fixes come from
// Android's LocationManager (GPS provider), so a location simulated there reaches getLastLocation
// and the registered listeners. Geofences are kept per application and PendingIntent, as the
// services keep them outside the app; on each fix every fence is checked and an enter or exit is
// sent through its PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class LocationClient extends ServiceClient {

    private static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    private static final String EXTRA_ERROR = "gms_error_code";
    private static final Map<Context, Fences> FENCES = new WeakHashMap<Context, Fences>();

    private final Map<LocationListener, android.location.LocationListener> updates =
            new HashMap<LocationListener, android.location.LocationListener>();

    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    public interface OnRemoveGeofencesResultListener {
        void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

        void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
    }

    public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        super(context, callbacks, failedListener);
    }

    public Location getLastLocation() {
        // Only the GPS provider's last fix is read, so this is null until GPS has a fix, whereas
        // the services' fused location also draws on network and other sources.
        return manager(context).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        updates.put(listener, forward);
        // The request's interval, fastest interval and priority are ignored: every GPS fix is
        // passed on, and always on the main thread, whichever thread asked, whereas the library
        // calls back on the looper of the thread that requested the updates.
        manager(context).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, forward, Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener forward = updates.remove(listener);
        if (forward != null) {
            manager(context).removeUpdates(forward);
        }
    }

    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent,
                             final OnAddGeofencesResultListener listener) {
        final String[] ids = fences(context).add(pendingIntent, geofences);
        post(new Runnable() {
            @Override
            public void run() {
                // The status is always 0, success: there is no limit on the number of fences and
                // no check that location is on, whereas the services can refuse with an error
                // code.
                listener.onAddGeofencesResult(0, ids);
            }
        });
    }

    public void removeGeofences(final PendingIntent pendingIntent, final OnRemoveGeofencesResultListener listener) {
        fences(context).remove(pendingIntent);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRemoveGeofencesByPendingIntentResult(0, pendingIntent);
            }
        });
    }

    public static boolean hasError(Intent intent) {
        // send never puts the error extra, so intents from these fences always give false here,
        // whereas the services send an error intent when geofencing stops being available.
        return getErrorCode(intent) != -1;
    }

    public static int getErrorCode(Intent intent) {
        return intent.getIntExtra(EXTRA_ERROR, -1);
    }

    public static int getGeofenceTransition(Intent intent) {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    private static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static synchronized Fences fences(Context context) {
        Context app = context.getApplicationContext();
        Fences fences = FENCES.get(app);
        if (fences == null) {
            fences = new Fences(app);
            FENCES.put(app, fences);
        }
        return fences;
    }

    /** The geofences of one application, checked against each GPS fix. */
    private static final class Fences implements android.location.LocationListener {
        private final Context context;
        private final Map<PendingIntent, List<Geofence>> byIntent = new LinkedHashMap<PendingIntent, List<Geofence>>();
        /** Whether the last fix was inside each fence; absent until the first fix. */
        private final Map<Geofence, Boolean> inside = new HashMap<Geofence, Boolean>();
        private boolean listening;

        Fences(Context context) {
            this.context = context;
        }

        String[] add(PendingIntent pendingIntent, List<Geofence> geofences) {
            List<Geofence> kept = byIntent.get(pendingIntent);
            List<Geofence> merged = new ArrayList<Geofence>();
            Set<String> ids = new HashSet<String>();
            // A fence replaces an earlier one with the same request id; the first in the list wins.
            for (Geofence fence : geofences) {
                if (ids.add(fence.getRequestId())) {
                    merged.add(fence);
                }
            }
            if (kept != null) {
                for (Geofence fence : kept) {
                    if (ids.add(fence.getRequestId())) {
                        merged.add(fence);
                    }
                }
            }
            byIntent.put(pendingIntent, merged);
            if (!listening) {
                listening = true;
                manager(context).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
            }
            String[] added = new String[geofences.size()];
            for (int i = 0; i < added.length; i++) {
                added[i] = geofences.get(i).getRequestId();
            }
            return added;
        }

        void remove(PendingIntent pendingIntent) {
            byIntent.remove(pendingIntent);
        }

        @Override
        public void onLocationChanged(Location location) {
            for (Map.Entry<PendingIntent, List<Geofence>> entry : new ArrayList<Map.Entry<PendingIntent, List<Geofence>>>(byIntent.entrySet())) {
                Iterator<Geofence> it = entry.getValue().iterator();
                while (it.hasNext()) {
                    Geofence fence = it.next();
                    if (fence.isExpired()) {
                        it.remove();
                        continue;
                    }
                    boolean in = fence.contains(location);
                    Boolean before = inside.put(fence, in);
                    int transition = in ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                    // The first fix reports an enter only: being outside from the start is no crossing.
                    boolean crossed = before == null ? in : before != in;
                    if (crossed && fence.reports(transition)) {
                        send(entry.getKey(), transition);
                    }
                }
            }
        }

        /**
         * Only the transition goes into the intent, not which fences were crossed, and each
         * crossing fence sends an intent of its own; the services name the triggering fences in
         * the intent they send.
         */
        private void send(PendingIntent pendingIntent, int transition) {
            Intent fillIn = new Intent();
            fillIn.putExtra(EXTRA_TRANSITION, transition);
            try {
                pendingIntent.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                remove(pendingIntent);
            }
        }
    }
}
