/*
 * Posts one of two notifications when a broadcast arrives on a day other than Friday or Saturday.
 * The end extra picks the message: a start event before the end hour opens the prediction screen
 * with its parent back stack, while an end event reopens the main activity. Both go through
 * showNotification with id 1, so the later one replaces the earlier.
 */
package com.taldaro.android.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.taldaro.android.TaldaroActivity;
import com.taldaro.android.TaldaroPredictionActivity;
import com.taldaro.android.R;

import java.util.Calendar;

public class RemindersReceiver extends BroadcastReceiver {
    private Context appContext;
    private Boolean isEnd;

    @Override
    public void onReceive(Context context, Intent intent) {
        appContext = context.getApplicationContext();
        isEnd = intent.getBooleanExtra("prediction_reminder_end_event", false);
        Calendar rightNow = Calendar.getInstance();
        int day = rightNow.get(Calendar.DAY_OF_WEEK);
        int hour = rightNow.get(Calendar.HOUR_OF_DAY);

        Intent startIntent;

        // Friday and Saturday are skipped here, unlike DefaultTripReceiver, which skips Saturday
        // and Sunday.
        if (day != Calendar.FRIDAY && day != Calendar.SATURDAY) {
            // Start reminders stop once the hour reaches the end value: with a hypothetical end of
            // 18, 17:59 posts and 18:00 does not. End events post at any hour.
            if (!isEnd && hour < context.getResources().getInteger(R.integer.reminders_end)) {

                startIntent = new Intent(appContext, TaldaroPredictionActivity.class);
                // Builds the back stack from the parent declared for TaldaroPredictionActivity, so
                // Back from the notification leads to that parent instead of leaving the app.
                TaskStackBuilder stackBuilderStart = TaskStackBuilder.create(appContext);
                stackBuilderStart.addParentStack(TaldaroPredictionActivity.class);
                stackBuilderStart.addNextIntent(startIntent);


                showNotification(
                        stackBuilderStart.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT),
                        context.getResources().getString(
                                R.string.prediction_reminder), 1);
            } else if (isEnd) {
                Intent endIntent = new Intent(context, TaldaroActivity.class);
                // NEW_TASK is needed to launch from outside an activity; REORDER_TO_FRONT brings a
                // running TaldaroActivity forward instead of creating another.
                endIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                endIntent.putExtra("RECEIVER_STARTED", true);

                showNotification(
                        PendingIntent.getActivity(context, 0, endIntent, PendingIntent.FLAG_UPDATE_CURRENT),
                        appContext.getResources().getString(R.string.prediction_info), 1);
            }
        }
    }

    /**
     * Builds and posts an auto-cancelling notification with the app name as title, the custom
     * whisper sound and the default light; a repeated id replaces the one already shown.
     */
    private void showNotification(PendingIntent intent, String notificationText, int notificationId) {

        Notification n = new NotificationCompat.Builder(appContext)
                .setContentTitle(appContext.getResources().getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notification)
                .setSound(Uri.parse("android.resource://" + appContext.getPackageName() + "/raw/whisper"))
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setContentText(notificationText)
                .setContentIntent(intent)
                .setAutoCancel(true).build();

        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificationId, n);
    }
}
