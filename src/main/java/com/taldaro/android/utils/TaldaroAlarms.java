/*
 * Static helpers that set and cancel AlarmManager broadcasts for reminders, the daily route,
 * notification cleanup and trip expiry. Every PendingIntent uses the notification_id request code
 * and differs only by action, so each unregister method rebuilds an intent with the same action as
 * its register method to reach the same alarm; extras take no part in that match. The daily alarms
 * carry the end-event booleans that RemindersReceiver and DefaultTripReceiver read, and
 * BootReceiver calls three of the register methods when it receives its broadcast.
 */
package com.taldaro.android.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.taldaro.android.R;
import com.taldaro.android.TaldaroApp;
import com.taldaro.android.proxy.Proxy;

import java.util.Calendar;
import java.util.Date;

public class TaldaroAlarms {

    public static void registerReminders(Context appContext){

        Calendar calendarStart = Calendar.getInstance();

        // Moves to tomorrow only when the hour is past the start hour: with a hypothetical start
        // of 7, 09:15 gives tomorrow 07:00, but 07:40 stays today and, lying in the past, is
        // delivered at once and then daily.
        if(calendarStart.get(Calendar.HOUR_OF_DAY) > appContext.getResources().getInteger(R.integer.reminders_start))
            calendarStart.add(Calendar.DAY_OF_YEAR, 1);

        calendarStart.set(Calendar.HOUR_OF_DAY, appContext.getResources().getInteger(R.integer.reminders_start));
        calendarStart.set(Calendar.MINUTE, 0);
        calendarStart.set(Calendar.SECOND, 0);
        Intent alarmStartIntent = new Intent("prediction_reminder_start_event");
        // RemindersReceiver reads this extra; false marks the start alarm.
        alarmStartIntent.putExtra("prediction_reminder_end_event", false);

        AlarmManager alarmManagerStart =(AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent per action and replaces its extras;
        // setRepeating with the same PendingIntent replaces the earlier alarm.
        alarmManagerStart.setRepeating(AlarmManager.RTC_WAKEUP, calendarStart.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                PendingIntent.getBroadcast(appContext, appContext.getResources().getInteger(R.integer.notification_id), alarmStartIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // The end time is not moved to tomorrow, so once the end hour has passed today it is
        // delivered immediately and then every day.
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.set(Calendar.HOUR_OF_DAY, appContext.getResources().getInteger(R.integer.reminders_end));
        calendarEnd.set(Calendar.MINUTE, 0);
        calendarEnd.set(Calendar.SECOND, 0);
        Intent alarmEndIntent = new Intent("prediction_reminder_end_event");
        alarmEndIntent.putExtra("prediction_reminder_end_event", true);

        AlarmManager alarmManagerEnd =(AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManagerEnd.setRepeating(AlarmManager.RTC_WAKEUP, calendarEnd.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                PendingIntent.getBroadcast(appContext, appContext.getResources().getInteger(R.integer.notification_id), alarmEndIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void registerCleanUp(Context appContext, Date time){

        // Clears any pending cleanup first so only one is scheduled.
        unregisterCleanUp(appContext);

        Intent alarmIntent = new Intent("notification_cleanup_event");

        AlarmManager alarmManager =(AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // One-shot at the given time plus notification_timeout minutes, converted to milliseconds
        // with SECONDS_PER_MINUTE and 1000.
        alarmManager.set(AlarmManager.RTC_WAKEUP,
                time.getTime() + appContext.getResources().getInteger(R.integer.notification_timeout) * TaldaroApp.SECONDS_PER_MINUTE * 1000,
                PendingIntent.getBroadcast(appContext, appContext.getResources().getInteger(R.integer.notification_id), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void unregisterCleanUp(Context appContext){

        Intent alarmIntent = new Intent("notification_cleanup_event");

        AlarmManager alarmManager =(AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // Flags 0 returns the existing PendingIntent or an equal new one; cancel removes any alarm
        // whose intent matches it.
        alarmManager.cancel(PendingIntent.getBroadcast(appContext, appContext.getResources().getInteger(R.integer.notification_id), alarmIntent, 0));
    }

    public static void registerDeafaultTripAlarms(Context appContext){

        int startH = appContext.getResources().getInteger(R.integer.default_trip_start);
        int startM = 0;
        int stopH = appContext.getResources().getInteger(R.integer.default_trip_end);
        int stopM = 0;

        final Calendar calendarStart = Calendar.getInstance();

        // Both alarms move to tomorrow only after the end hour, not the start hour: with
        // hypothetical hours 6 and 10, at 08:00 the start is today 06:00, already past and
        // delivered at once, and the end is today 10:00; at 11:00 both move to tomorrow.
        if(calendarStart.get(Calendar.HOUR_OF_DAY) > appContext.getResources().getInteger(R.integer.default_trip_end))
            calendarStart.add(Calendar.DAY_OF_YEAR, 1);

        calendarStart.set(Calendar.HOUR_OF_DAY, startH);
        calendarStart.set(Calendar.MINUTE, startM);
        calendarStart.set(Calendar.SECOND, 0);
        Intent alarmIntent = new Intent("default_trip_start_event");
        alarmIntent.putExtra("default_trip_end_event", false);

        AlarmManager alarmManager =(AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // Flags 0 keeps an existing PendingIntent unchanged, extras included, while the end alarm
        // below uses FLAG_CANCEL_CURRENT to replace its own.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendarStart.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                PendingIntent.getBroadcast(appContext, appContext.getResources().getInteger(R.integer.notification_id), alarmIntent, 0));


        final Calendar calendarEnd = Calendar.getInstance();

        if(calendarEnd.get(Calendar.HOUR_OF_DAY) > appContext.getResources().getInteger(R.integer.default_trip_end))
            calendarEnd.add(Calendar.DAY_OF_YEAR, 1);

        calendarEnd.set(Calendar.HOUR_OF_DAY, stopH);
        calendarEnd.set(Calendar.MINUTE, stopM);
        calendarEnd.set(Calendar.SECOND, 0);
        Intent alarmIntentEnd = new Intent("default_trip_end_event");
        alarmIntentEnd.putExtra("default_trip_end_event", true);

        AlarmManager alarmManagerEnd =(AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManagerEnd.setRepeating(AlarmManager.RTC_WAKEUP, calendarEnd.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                PendingIntent.getBroadcast(appContext, appContext.getResources().getInteger(R.integer.notification_id), alarmIntentEnd, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    public static void unregisterDeafaultTripAlarms(Context appContext){

        final Intent alarmIntent = new Intent("default_trip_start_event");

        AlarmManager alarmManager =(AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT first cancels the matching PendingIntent, so it cannot be sent
        // again, then hands a fresh equal one to cancel.
        alarmManager.cancel(PendingIntent.getBroadcast(appContext, appContext.getResources().getInteger(R.integer.notification_id), alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        final Intent alarmIntentEnd = new Intent("default_trip_end_event");

        AlarmManager alarmManagerEnd =(AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManagerEnd.cancel(PendingIntent.getBroadcast(appContext, appContext.getResources().getInteger(R.integer.notification_id), alarmIntentEnd, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    public static void unregisterReminders(Context appContext){
        Intent alarmStartIntent = new Intent("prediction_reminder_start_event");

        AlarmManager alarmManagerStart =(AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManagerStart.cancel(PendingIntent.getBroadcast(appContext, appContext.getResources().getInteger(R.integer.notification_id), alarmStartIntent, PendingIntent.FLAG_CANCEL_CURRENT));


        Intent alarmEndIntent = new Intent("prediction_reminder_end_event");

        AlarmManager alarmManagerEnd =(AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManagerEnd.cancel(PendingIntent.getBroadcast(appContext, appContext.getResources().getInteger(R.integer.notification_id), alarmEndIntent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    public static void registerExpireTripAlarm(Context appContext){
        AlarmManager alarmManager =(AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // A current trip must be stored, since it is read here without a null check; BootReceiver
        // checks first. Arrival time is in seconds, scaled by 1000L, plus trip_timeout minutes.
        alarmManager.set(AlarmManager.RTC_WAKEUP,
                Proxy.getInstance().retrieveCurrentTrip(appContext).getArrivalTime() * 1000L +
                        appContext.getResources().getInteger(R.integer.trip_timeout) * TaldaroApp.SECONDS_PER_MINUTE * 1000,
                PendingIntent.getBroadcast(appContext, appContext.getResources().getInteger(R.integer.notification_id),
                        new Intent("trip_expired_event"),0));
    }

    public static void unregisterExpireTripAlarm(Context appContext){
        AlarmManager alarmManager =(AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // Cancels whichever expiry alarm was set, the wall-clock one or the reset one, since both
        // share one PendingIntent.
        alarmManager.cancel(PendingIntent.getBroadcast(appContext, appContext.getResources().getInteger(R.integer.notification_id),
                new Intent("trip_expired_event"),0));
    }

    public static void resetExpireTripAlarm(Context appContext){
        AlarmManager alarmManager =(AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // Counts trip_timeout minutes from now on the boot-time clock, unaffected by wall-clock
        // changes; the PendingIntent equals the one in registerExpireTripAlarm, so this replaces
        // that alarm.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + appContext.getResources().getInteger(R.integer.trip_timeout) * TaldaroApp.SECONDS_PER_MINUTE * 1000,
                PendingIntent.getBroadcast(appContext, appContext.getResources().getInteger(R.integer.notification_id),
                        new Intent("trip_expired_event"),0));
    }
}
