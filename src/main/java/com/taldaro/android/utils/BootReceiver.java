/*
 * Re-registers alarms on receipt: reminders if switched on, daily-route alarms if a default trip
 * is stored, and the expiry alarm if a trip is in progress.
 */
package com.taldaro.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldaro.android.proxy.Proxy;

public class BootReceiver extends BroadcastReceiver {
    private Context appContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.appContext = context.getApplicationContext();
        scheduleAlarms();
    }

    private void scheduleAlarms(){
        if(Proxy.getInstance().remindersAreOn(appContext))
            TaldaroAlarms.registerReminders(appContext);

        if(Proxy.getInstance().retrieveDefaultTrip(appContext) != null)
            TaldaroAlarms.registerDeafaultTripAlarms(appContext);

        // registerExpireTripAlarm reads the current trip again without checking it, so this null
        // check guards it.
        if(Proxy.getInstance().retrieveCurrentTrip(appContext) != null)
            TaldaroAlarms.registerExpireTripAlarm(appContext);
    }
}
