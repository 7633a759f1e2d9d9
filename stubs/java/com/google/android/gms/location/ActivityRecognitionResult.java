// Stand-in for Google Play Services activity recognition (not served by any registry): the result
// that arrives, as an intent extra, through the PendingIntent given to ActivityRecognitionClient.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;

public class ActivityRecognitionResult implements Serializable {

    static final String EXTRA = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

    private final DetectedActivity mostProbable;
    private final long time;

    /**
     * elapsedRealtimeMillis is dropped and time has no getter, unlike the library class, which
     * returns both through getElapsedRealtimeMillis and getTime.
     */
    public ActivityRecognitionResult(DetectedActivity mostProbable, long time, long elapsedRealtimeMillis) {
        this.mostProbable = mostProbable;
        this.time = time;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getSerializableExtra(EXTRA) instanceof ActivityRecognitionResult;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA) : null;
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbable;
    }
}
