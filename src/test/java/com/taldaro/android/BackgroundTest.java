/*
 * Robolectric tests that drive the app's background work end to end. A helper plans a trip from
 * the detail screen, then each test sends location fixes, activity-recognition results, alarms or
 * a boot broadcast. It then checks the stored trip, the fake server's trips, notification id 1,
 * toasts and which alarms remain set. The tests share the app and server from the base class, and
 * they run started services and idle the loopers between steps because submissions and receivers
 * finish asynchronously. The daily-route and reminder tests set the weekday and hour with at().
 */
package com.taldaro.android;

import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;
import com.taldaro.android.common.TaldaroCoordinates;
import com.taldaro.android.common.TaldaroDefaultTrip;
import com.taldaro.android.common.TaldaroLocation;
import com.taldaro.android.common.TaldaroTrip;
import com.taldaro.android.proxy.Proxy;
import com.taldaro.android.utils.TaldaroAlarms;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Geofences, activity recognition, alarms and boot, through the manifest's receivers and services. */
public class BackgroundTest extends TaldaroTestCase {

    /** Plans a trip to Rockridge from its detail screen, as the user would. */
    private DetailSwipeActivity planRockridge(TaldaroActivity activity) throws Exception {
        DetailSwipeActivity detail = openDetail(activity, "Rockridge BART");
        detail.findViewById(R.id.submit_location_button).performClick();
        // The submit click only starts a service, so that service is run here, and the test then
        // idles until the app holds the trip the server returned.
        runStartedServices();
        idleUntil(() -> app.getCurrentTrip() != null);
        // Runs the services that the stored trip started in turn, so every test begins from a
        // settled state.
        runStartedServices();
        return detail;
    }

    @Test
    public void tripGeofenceMarksArrivalThenLeavingCancels() throws Exception {
        TaldaroActivity activity = launchAs("driver");
        // Thread count taken before any request and compared at the end to show that no second
        // request queue was built.
        int threads = volleyThreads();
        DetailSwipeActivity detail = planRockridge(activity);
        final String id = app.getCurrentTrip().getId();

        // A fix at the spot's coordinates triggers the trip geofence, and the test waits first for
        // the server's arrived flag and then for the flipper to show its third child.
        fix(37.8446, -122.2517);
        idleUntil(() -> server.trips().get(id).get("arrived").getAsBoolean());
        idleUntil(() -> ((android.widget.ViewFlipper) detail.findViewById(R.id.tripFlipper)).getDisplayedChild() == 2);
        TaldaroTrip arrived = Proxy.getInstance().retrieveCurrentTrip(app);
        assertTrue(arrived.hasArrived());
        assertEquals(app.getString(R.string.enter), notification(1));
        // The trip now expires trip_timeout after the arrival, on the wall clock.
        assertEquals(android.app.AlarmManager.RTC_WAKEUP, alarm(TaldaroApp.TRIP_EXPIRED_EVENT).type);
        // For example, an arrival at 1000 s with a 30-minute timeout expects a trigger at
        // 1000*1000 + 30*60*1000 = 2,800,000 ms.
        assertEquals(arrived.getArrivalTime() * 1000 + app.getResources().getInteger(R.integer.trip_timeout) * 60 * 1000,
                alarm(TaldaroApp.TRIP_EXPIRED_EVENT).triggerAtTime);

        // The cleanup alarm takes the notification away.
        fireAlarm(TaldaroApp.NOTIFICATION_CLEANUP_EVENT);
        assertNull(notification(1));

        // A fix far from the spot counts as leaving after arrival, which deletes the trip on the
        // server and clears it in the app.
        fix(37.90, -122.20);
        runStartedServices();
        idleUntil(() -> !server.trips().containsKey(id));
        assertNull(Proxy.getInstance().retrieveCurrentTrip(app));
        // The submissions and the geofence's post went through the app's one request queue.
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void arrivalAnsweredAfterTheTripExpiredIsOnlyReported() throws Exception {
        planRockridge(launchAs("driver"));
        // Holding the server's monitor keeps the arrival post from being answered until the trip
        // has expired and the server is marked down, so the failure arrives after the trip is
        // gone.
        synchronized (server) {
            // The arrival's post waits on the server while the trip expires, then fails.
            fix(37.8446, -122.2517);
            fireAlarm(TaldaroApp.TRIP_EXPIRED_EVENT);
            server.setDown(true);
        }
        idleUntil(() -> ShadowToast.getLatestToast() != null
                && app.getString(R.string.trip_gfi_updating_issue).equals(toast()));
        // The late failure only produces a toast and does not bring the expired trip back.
        assertNull(Proxy.getInstance().retrieveCurrentTrip(app));
    }

    @Test
    public void tripPageSaysWhenTheArrivalCannotBePosted() throws Exception {
        planRockridge(launchAs("driver"));
        // The server is down before the arrival fix, so the post itself fails and the trip page
        // reports the failure.
        server.setDown(true);
        fix(37.8446, -122.2517);
        idleUntil(() -> ShadowToast.getLatestToast() != null
                && app.getString(R.string.trip_gfi_updating_issue).equals(toast()));
    }

    @Test
    public void recognitionFollowsTheTripAndSetsMoving() throws Exception {
        planRockridge(launchAs("passenger"));

        // deliver returns whether recognition is registered, as the false result after expiry
        // shows, so this also checks that the trip turned recognition on.
        assertTrue(ActivityRecognitionClient.deliver(app, new DetectedActivity(DetectedActivity.STILL, 90)));
        runStartedServices();
        // STILL leaves the user not moving, and IN_VEHICLE then sets moving.
        assertFalse(app.isMoving());
        assertTrue(ActivityRecognitionClient.deliver(app, new DetectedActivity(DetectedActivity.IN_VEHICLE, 90)));
        runStartedServices();
        assertTrue(app.isMoving());

        // The expiry alarm clears the trip and stops recognition, also in a process it
        // started afresh, which holds no spots.
        app.setLocations(null);
        fireAlarm(TaldaroApp.TRIP_EXPIRED_EVENT);
        runStartedServices();
        assertNull(Proxy.getInstance().retrieveCurrentTrip(app));
        assertFalse(ActivityRecognitionClient.deliver(app, new DetectedActivity(DetectedActivity.STILL, 90)));
        // An arrival sent for the trip that is gone posts nothing and leaves no submission running.
        app.startService(new Intent(app, com.taldaro.android.services.TaldaroSubmissionIntentService.class)
                .putExtra("intent_type", "submit_arrival_event"));
        runStartedServices();
        assertFalse(app.submissionProcessIsRunning());
    }

    /** A daily route from 2000 Broadway to Rockridge, as the daily-route screen stores it. */
    private void storeDailyRoute() {
        // The loaded location gets its key set before it is stored with the home coordinates as
        // the daily route.
        TaldaroLocation rockridge = app.getLocations().get("rockridge");
        rockridge.setId("rockridge");
        Proxy.getInstance().storeDefaultTrip(new TaldaroDefaultTrip(rockridge,
                new TaldaroCoordinates(37.8087, -122.2690), "2000 Broadway, Oakland, CA 94612, USA"), app);
        // Registers the start and end alarms that the tests fire later.
        TaldaroAlarms.registerDeafaultTripAlarms(app);
    }

    /** Fixes at home, then 2.5 km away. */
    private void leaveHome() {
        // Two fixes about 2.5 km apart, where the first sets home and the second is far enough
        // away to count as leaving.
        fix(37.8087, -122.2690);
        fix(37.8300, -122.2600);
    }

    @Test
    public void dailyRouteStartsTripWhenLeavingHomeOnAWeekdayMorning() throws Exception {
        launchAs("driver");
        storeDailyRoute();

        // The start alarm posts a reminder and begins watching for the user leaving home.
        fireAlarm(TaldaroApp.DEFAULT_TRIP_START_EVENT);
        runStartedServices();
        assertEquals(app.getString(R.string.default_trip_notification_reminder), notification(1));
        // Leaving while still starts nothing.
        app.setMoving(false);
        leaveHome();
        assertEquals(app.getString(R.string.default_trip_notification_reminder), notification(1));

        app.setMoving(true);
        leaveHome();
        // Leaving while moving replaces the reminder with the trip notification, and the
        // submission service then creates the trip.
        idleUntil(() -> app.getString(R.string.default_trip_notification).equals(notification(1)));
        runStartedServices();
        idleUntil(() -> app.getCurrentTrip() != null);
        TaldaroTrip trip = Proxy.getInstance().retrieveCurrentTrip(app);
        assertEquals("rockridge", trip.getLocation());
        // The trip's type comes from the user type that launchAs stored.
        assertEquals("driver", server.trips().get(trip.getId()).get("type").getAsString());
        assertEquals(2, shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getNotification(1).actions.length);
    }

    @Test
    public void dailyRouteEndStopsWatchingAndWeekendsDoNothing() throws Exception {
        launchAs("driver");
        storeDailyRoute();
        fireAlarm(TaldaroApp.DEFAULT_TRIP_START_EVENT);
        runStartedServices();
        // A true result shows that the start alarm turned recognition on, and the false result
        // after the end alarm shows it was turned off.
        assertTrue(ActivityRecognitionClient.deliver(app, new DetectedActivity(DetectedActivity.ON_FOOT, 90)));
        fireAlarm(TaldaroApp.DEFAULT_TRIP_END_EVENT);
        runStartedServices();
        assertFalse(ActivityRecognitionClient.deliver(app, new DetectedActivity(DetectedActivity.ON_FOOT, 90)));
        // Once recognition is stopped, leaving home starts no trip.
        leaveHome();
        runStartedServices();
        assertNull(Proxy.getInstance().retrieveCurrentTrip(app));

        ((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).cancelAll();
        at(Calendar.SATURDAY, 8);
        fireAlarm(TaldaroApp.DEFAULT_TRIP_START_EVENT);
        runStartedServices();
        assertNull(notification(1));
    }

    @Test
    public void predictionRemindersOpenPredictionOrMainScreen() throws Exception {
        launchAs("driver");
        // Wednesday at 19:00 falls inside the reminder window, so the start alarm posts the
        // prediction reminder.
        at(Calendar.WEDNESDAY, 19);
        fireAlarm(TaldaroApp.PREDICTION_REMINDER_START_EVENT);
        assertEquals(app.getString(R.string.prediction_reminder), notification(1));
        // The start reminder's content intent holds several intents as a back stack, and the one
        // at index 1 must open the prediction screen.
        Intent open = shadowOf(shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getNotification(1).contentIntent).getSavedIntents()[1];
        assertEquals(TaldaroPredictionActivity.class.getName(), open.getComponent().getClassName());

        fireAlarm(TaldaroApp.PREDICTION_REMINDER_END_EVENT);
        assertEquals(app.getString(R.string.prediction_info), notification(1));
        // The end reminder opens the main screen through a single intent.
        assertEquals(TaldaroActivity.class.getName(), shadowOf(shadowOf((android.app.NotificationManager)
                app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(1).contentIntent)
                .getSavedIntent().getComponent().getClassName());

        // A start alarm at the end hour posts nothing.
        ((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).cancelAll();
        at(Calendar.WEDNESDAY, 22);
        fireAlarm(TaldaroApp.PREDICTION_REMINDER_START_EVENT);
        assertNull(notification(1));

        ((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).cancelAll();
        // Friday at the same hour as the Wednesday case posts nothing, so Friday is not a reminder
        // day.
        at(Calendar.FRIDAY, 19);
        fireAlarm(TaldaroApp.PREDICTION_REMINDER_START_EVENT);
        assertNull(notification(1));
    }

    @Test
    public void bootRegistersAlarmsFromStoredState() throws Exception {
        TaldaroActivity activity = launchAs("driver");
        planRockridge(activity);
        storeDailyRoute();
        // A reboot loses every alarm.
        TaldaroAlarms.unregisterReminders(app);
        TaldaroAlarms.unregisterDeafaultTripAlarms(app);
        TaldaroAlarms.unregisterExpireTripAlarm(app);
        // Confirms the alarms are really gone before boot, so the later true results come from the
        // boot receiver alone.
        assertFalse(alarmSet(TaldaroApp.TRIP_EXPIRED_EVENT));
        assertFalse(alarmSet(TaldaroApp.DEFAULT_TRIP_START_EVENT));

        // Boot has to rebuild the reminder, daily-route and trip-expiry alarms from the stored
        // state.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(alarmSet(TaldaroApp.PREDICTION_REMINDER_START_EVENT));
        assertTrue(alarmSet(TaldaroApp.DEFAULT_TRIP_START_EVENT));
        assertTrue(alarmSet(TaldaroApp.TRIP_EXPIRED_EVENT));
    }
}
