/*
 * Turns activity-recognition results into TaldaroApp's moving flag, which both geofence receivers
 * read on exit transitions. Intents with any other action, or without a result, leave the flag as
 * it is.
 */
package com.taldaro.android.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.taldaro.android.TaldaroApp;

public class RecognitionIntentService extends IntentService {
    public RecognitionIntentService(){
        // IntentService uses this name for its worker thread, where onHandleIntent runs.
        super("TaldaroRecognitionIntentService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if ("action_activity_recognition".equals(action)) {
                if (ActivityRecognitionResult.hasResult(intent)) {
                    ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

                    // Get the most probable activity
                    DetectedActivity detectedActivity = result.getMostProbableActivity();
                    // Only STILL clears the flag; any other type, including walking or an unknown
                    // activity, sets it to true.
                    if (detectedActivity.getType() == DetectedActivity.STILL) {
                        //not moving
                        ((TaldaroApp) getApplicationContext()).setMoving(false);
                    } else {
                        //moving
                        ((TaldaroApp) getApplicationContext()).setMoving(true);
                    }
                }
            }
        }
    }
}
