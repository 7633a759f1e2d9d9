/*
 * Broadcast receiver that, whenever its alarm fires, cancels the notification with id 1 through
 * the notification manager.
 */
package com.taldaro.android.utils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm that TaldaroAlarms.registerCleanUp schedules and removes the geofence
 * enter or leave notification, which the map posts with id 1.
 */
public class NotificationCleanUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If no notification with id 1 is showing, cancel does nothing, so a late alarm has no
        // effect.
        nm.cancel(1);
    }
}
