// Stand-in for Google Play Services activity recognition (not served by any registry). It keeps
// the PendingIntent of each application's update request; the device side (deliver) sends a
// detected activity through it as an ActivityRecognitionResult.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Map;
import java.util.WeakHashMap;

public class ActivityRecognitionClient extends ServiceClient {

    private static final Map<Context, PendingIntent> REQUESTS = new WeakHashMap<Context, PendingIntent>();

    public ActivityRecognitionClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        super(context, callbacks, failedListener);
    }

    /**
     * The interval is ignored: nothing is detected here, and an update goes out only when the
     * device side calls deliver, whereas the services send detections at about that interval.
     */
    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        synchronized (REQUESTS) {
            REQUESTS.put(context, callbackIntent);
        }
    }

    public void removeActivityUpdates(PendingIntent callbackIntent) {
        synchronized (REQUESTS) {
            if (callbackIntent.equals(REQUESTS.get(context))) {
                REQUESTS.remove(context);
            }
        }
    }

    /**
     * Device side: the activity the sensors detected. Returns false when the application has no
     * update request, so nothing was sent.
     */
    public static boolean deliver(Context context, DetectedActivity activity) {
        PendingIntent pendingIntent;
        synchronized (REQUESTS) {
            pendingIntent = REQUESTS.get(context.getApplicationContext());
        }
        if (pendingIntent == null) {
            return false;
        }
        Intent fillIn = new Intent();
        fillIn.putExtra(ActivityRecognitionResult.EXTRA,
                new ActivityRecognitionResult(activity, System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        try {
            pendingIntent.send(context, 0, fillIn);
            return true;
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
    }
}
