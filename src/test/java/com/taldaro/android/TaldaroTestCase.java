/*
 * Base class for the Robolectric tests. It shares one TaldaroServer across test classes, resets
 * the server and the app before each test, and offers helpers that drive the app as Android would.
 * Time is controlled by shifting the default time zone in at(), and idle and idleUntil advance the
 * main looper, where UI work and network answers run. launch and launchAs start the launcher
 * activity. openDetail and the alarm, notification, toast and menu helpers reach into Robolectric
 * shadows and private fields to act on or inspect what the app did. restoreClock puts the zones
 * back after each test.
 */
package com.taldaro.android;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;
import android.os.Looper;
import android.view.Window;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.taldaro.android.proxy.Proxy;
import com.taldaro.stub.TaldaroServer;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh TaldaroApp made from the manifest, with the stand-in server on
 * loopback (taldaro.server points the app at it) and a local clock set by the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TaldaroTestCase {

    /**
     * The JVM's default zone, captured when the class loads, before any test shifts it.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    /**
     * Static, so the server started for the first test class is reused by later ones in the same
     * JVM.
     */
    static TaldaroServer server;
    TaldaroApp app;
    /** The detail screen openDetail started last. */
    ActivityController<DetailSwipeActivity> detailController;

    @BeforeClass
    public static void startServer() throws Exception {
        // Only the first class to run starts a server and sets the property, so all classes share
        // one base URL.
        if (server == null) {
            server = new TaldaroServer(0);
            System.setProperty("taldaro.server", server.baseUrl());
        }
    }

    @Before
    public void setUpApp() {
        // Clears the server state left by the previous test, makes Google Play Services report
        // success, and starts the clock at Wednesday 08:30.
        server.reset();
        GooglePlayServicesUtil.setStatus(ConnectionResult.SUCCESS);
        app = (TaldaroApp) RuntimeEnvironment.getApplication();
        at(Calendar.WEDNESDAY, 8);
    }

    @After
    public void restoreClock() {
        TimeZone.setDefault(ZONE);
        // Joda's default zone is restored too, because at() pins it to UTC.
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(ZONE));
    }

    /**
     * Shifts the default time zone so the local clock reads the given weekday and hour (at half
     * past) within a week of now; the instant itself is unchanged.
     */
    static void at(int dayOfWeek, int hour) {
        // Works in UTC so that an earlier shift of the default zone has no effect. The hour is set
        // on today's date at minute 30, keeping the current seconds, and then days are added until
        // the weekday matches. If today is already that weekday the target stays today, even when
        // that hour has passed, and the offset is then negative.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long now = utc.getTimeInMillis();
        utc.set(Calendar.HOUR_OF_DAY, hour);
        utc.set(Calendar.MINUTE, 30);
        while (utc.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
            utc.add(Calendar.DAY_OF_YEAR, 1);
        }
        // The offset is the target minus now, so local time reads the target now. Example: at
        // Monday 10:00 UTC, at(WEDNESDAY, 8) targets Wednesday 08:30, an offset of 46.5 h or
        // 167,400,000 ms. The largest offset, under seven days or 604,800,000 ms, fits in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (utc.getTimeInMillis() - now), "Test"));
        // Joda's default is set to UTC, apart from the shifted java.util default.
        DateTimeZone.setDefault(DateTimeZone.UTC);
    }

    /** Runs what the main thread has to do within the next frame, drawing included. */
    static void idle() {
        // Each call moves looper time forward 16 ms, so repeated calls also let delayed posts come
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Idles the main looper, where network answers arrive, until the condition holds. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The 5000 ms limit is wall-clock time, which gives network answers from other threads
        // time to arrive. Looper time moves 16 ms per pass, so the roughly 500 passes of a full
        // wait advance it by about 8 s.
        long end = System.currentTimeMillis() + 5000;
        idle();
        while (!condition.call()) {
            // A condition that is still false when the limit passes fails the test with "timed
            // out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /** Runs the intent services the app started, as Android would, until none is left. */
    void runStartedServices() throws Exception {
        // Each started service intent is taken off the shadow's queue, created from its class name
        // and handled synchronously. Services it starts join the queue and run in later passes.
        // The queue is consumed, so a test that reads started services must do so before calling
        // this.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
             intent = shadowOf(app).getNextStartedService()) {
            Class<? extends IntentService> service =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            Robolectric.buildIntentService(service, intent).create().handleIntent();
            idle();
        }
    }

    /** Starts the manifest's launcher activity. */
    TaldaroActivity launch() throws Exception {
        // The launcher class is read from the manifest, and whatever activity it names is cast to
        // TaldaroActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        TaldaroActivity activity = (TaldaroActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(TaldaroActivity.class), launch)
                .setup().get();
        // One idle lets work posted during setup run before the caller inspects the screen.
        idle();
        return activity;
    }

    /** A GPS fix, as the device's location provider gives it. */
    void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // simulateLocation passes the fix to the listeners the app registered with the shadow
        // LocationManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** Starts the app for a user who has given an email and a user type, near Rockridge. */
    TaldaroActivity launchAs(String userType) throws Exception {
        // Email, user type and fix are all in place before launch, so the activity starts past the
        // first-run form with a known position.
        Proxy.getInstance().storeUserEmail("rider@example.com", app);
        Proxy.getInstance().setUserType(userType, app);
        fix(37.8440, -122.2520);
        final TaldaroActivity activity = launch();
        // Returns only after the location load that the launch started has finished.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !app.isLoadingLocations();
            }
        });
        return activity;
    }

    static GoogleMap map(TaldaroActivity activity) {
        return ((TaldaroMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getMap();
    }

    static Marker marker(TaldaroActivity activity, String title) {
        // Returns the first marker whose title matches exactly, and a missing marker fails the
        // test.
        for (Marker marker : map(activity).getMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    /** Taps a spot's marker, then its info window, and starts the detail screen it asks for. */
    DetailSwipeActivity openDetail(TaldaroActivity activity, String title) throws Exception {
        Marker marker = marker(activity, title);
        // The info-window click is what makes the activity start the detail screen, and its intent
        // is then taken from the shadow.
        map(activity).clickMarker(marker);
        map(activity).clickInfoWindow(marker);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The controller is kept in detailController so tests can pause and resume the detail
        // screen.
        detailController = Robolectric.buildActivity(DetailSwipeActivity.class, intent).setup();
        idle();
        return detailController.get();
    }

    /** The pending alarm whose broadcast has this action, or null. */
    ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Matches on the action of the intent saved in each alarm's PendingIntent, and the first
        // match wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the pending alarm whose broadcast has this action, as the AlarmManager would. */
    void fireAlarm(String action) throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(action);
        if (alarm == null) {
            throw new AssertionError("no alarm for " + action);
        }
        // send fires the PendingIntent as delivery would, and the idle lets the broadcast be
        // handled.
        alarm.operation.send();
        idle();
    }

    boolean alarmSet(String action) {
        return alarm(action) != null;
    }

    /** The text of the notification with this id, or null when none is shown. */
    String notification(int id) {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The live network threads of all Volley request queues. */
    static int volleyThreads() {
        // Counts Volley NetworkDispatcher threads that are still alive across the whole JVM, so a
        // queue left running by any code is counted.
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof com.android.volley.NetworkDispatcher && thread.isAlive()) {
                count++;
            }
        }
        return count;
    }

    static String toast() {
        // Reads the toastText view of the toast's custom layout. A toast must already have been
        // shown, which is why callers wait for one first.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
    }

    /** The options menu the activity built (ActionBarSherlock keeps it from Robolectric). */
    static Menu menu(TaldaroActivity activity) throws Exception {
        // Reads the private mMenu field by reflection. It holds whatever the activity stored there
        // when it built its options menu.
        Field field = TaldaroActivity.class.getDeclaredField("mMenu");
        field.setAccessible(true);
        return (Menu) field.get(activity);
    }

    static void clickMenu(TaldaroActivity activity, int id) throws Exception {
        // Unwraps the ActionBarSherlock menu to the native item, passes it to onMenuItemSelected
        // as an options panel choice, then idles once.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                ((MenuWrapper) menu(activity)).unwrap().findItem(id));
        idle();
    }
}
