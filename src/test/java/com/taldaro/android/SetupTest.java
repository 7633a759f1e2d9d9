/*
 * Drives TaldaroActivity and the help, about, daily-route and prediction screens it opens, then
 * checks what they show and what they leave behind: the settings stored through Proxy, the
 * server's records and the scheduled alarms. Each test builds on TaldaroTestCase. launchAs or
 * launch starts the app, a view click or clickMenu acts on it, and idle or idleUntil lets
 * main-looper work and network answers land before the assertions run. Secondary screens are built
 * from the intent the previous activity started, taken from its shadow, so each one receives the
 * exact extras the app sent. The local clock comes from at(), which setUpApp sets to Wednesday
 * 08:30 unless a test moves it.
 */
package com.taldaro.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.view.ViewGroup;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.taldaro.android.base.TaldaroLocationSpinner;
import com.taldaro.android.common.TaldaroTrip;
import com.taldaro.android.proxy.Proxy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** User type, reminders, help, the menus, the daily route and prediction without a location. */
public class SetupTest extends TaldaroTestCase {

    @Test
    public void choosingPassengerSetsLabelSpinnerAndLoads() throws Exception {
        Proxy.getInstance().storeUserEmail("rider@example.com", app);
        TaldaroActivity activity = launch();
        assertFalse(menu(activity).getItem(3).isVisible());

        activity.findViewById(R.id.passenger_button).performClick();
        // The click starts a location load. Requiring a non-null list as well as an idle loader
        // keeps the wait from ending before any load has finished.
        idleUntil(() -> app.getLocations() != null && !app.isLoadingLocations());
        assertEquals(app.getString(R.string.passenger_label),
                ((TextView) activity.findViewById(R.id.user_type_value)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.passenger_type_spinner).getVisibility());
        assertEquals("passenger", Proxy.getInstance().getUserType(app));
        assertTrue(menu(activity).getItem(3).isVisible());
    }

    @Test
    public void passengerTooltipShowsAfterALoadAndGoesWithTheModeChange() throws Exception {
        // The first load fails, so the spinner is on screen before the load that shows the tip.
        server.setDown(true);
        // launchAs waits for this failed load to end, and a failed load leaves the tooltip
        // container empty.
        TaldaroActivity activity = launchAs("passenger");
        ViewGroup tooltips = (ViewGroup) activity.findViewById(R.id.passengerTooltTip);
        assertEquals(0, tooltips.getChildCount());
        server.setDown(false);
        // The refresh through the menu is the second load, now answered, and it adds exactly one
        // tooltip.
        clickMenu(activity, R.id.menu_refresh);
        idleUntil(() -> !app.isLoadingLocations());
        assertEquals(1, tooltips.getChildCount());
        ((Spinner) activity.findViewById(R.id.passenger_type_spinner)).setSelection(1);
        idle();
        assertEquals("driving", Proxy.getInstance().getPassengerType(app));
        assertEquals(0, tooltips.getChildCount());
    }

    @Test
    public void switchFlipsTypeAndCancelsCurrentTrip() throws Exception {
        // The test starts as a driver holding a current trip with id 42, then flips the type twice
        // with the switch button.
        TaldaroActivity activity = launchAs("driver");
        TaldaroTrip trip = new TaldaroTrip();
        trip.setId("42");
        Proxy.getInstance().storeCurrentTrip(trip, app);

        activity.findViewById(R.id.user_type_switch_button).performClick();
        assertEquals("passenger", Proxy.getInstance().getUserType(app));
        assertEquals(app.getString(R.string.passenger_label),
                ((TextView) activity.findViewById(R.id.user_type_value)).getText().toString());
        // The cancel service is only queued here, not run, so its intent can be read straight from
        // the app shadow. It names the cancel event and carries the stored trip id.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("cancel_event", cancel.getStringExtra("intent_type"));
        assertEquals("42", cancel.getStringExtra("trip_id"));

        // Switching back to driver hides the passenger type spinner again.
        activity.findViewById(R.id.user_type_switch_button).performClick();
        assertEquals("driver", Proxy.getInstance().getUserType(app));
        assertEquals(View.GONE, activity.findViewById(R.id.passenger_type_spinner).getVisibility());
    }

    @Test
    public void remindersAreSetOnFirstRunAndFollowTheCheckbox() throws Exception {
        // The first launch as a driver turns reminders on and schedules the prediction reminder
        // alarm, and options item 5 shows that as a checked entry.
        TaldaroActivity activity = launchAs("driver");
        assertTrue(Proxy.getInstance().remindersAreOn(app));
        assertTrue(alarmSet(TaldaroApp.PREDICTION_REMINDER_START_EVENT));
        assertTrue(menu(activity).getItem(5).isChecked());

        // Toggling the reminders entry stores reminders as off and removes the alarm.
        clickMenu(activity, R.id.menu_reminders);
        assertFalse(Proxy.getInstance().remindersAreOn(app));
        assertFalse(alarmSet(TaldaroApp.PREDICTION_REMINDER_START_EVENT));

        // An upgrade registers them again for a user who has them on.
        Proxy.getInstance().setRemindersOn(true, app);
        // A stored version code of 0 makes the next launch treat the install as upgraded. That
        // launch registers the alarm again and stores version code 1.
        Proxy.getInstance().setVersionCode(app, 0);
        launch();
        assertTrue(alarmSet(TaldaroApp.PREDICTION_REMINDER_START_EVENT));
        assertEquals(1, Proxy.getInstance().getVersionCode(app));
    }

    @Test
    public void predictionMenuOnlyAfterTheMorningAndRefreshShowsProgress() throws Exception {
        // Under setUpApp's Wednesday 08:30 clock, options item 4 is hidden.
        TaldaroActivity activity = launchAs("driver");
        assertFalse(menu(activity).getItem(4).isVisible());

        // Calling onMenuItemSelected directly, without clickMenu's idle, lets the test check the
        // progress action view on item 0 while the refresh is still running.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                ((MenuWrapper) menu(activity)).unwrap().findItem(R.id.menu_refresh));
        assertNotNull(menu(activity).getItem(0).getActionView());
        idleUntil(() -> !app.isLoadingLocations());
        // Once loading ends, the refresh item's action view is removed.
        assertNull(menu(activity).getItem(0).getActionView());

        // At Wednesday 20:30 a new launch shows item 4. The assertion launches twice and checks
        // the menu of the second activity.
        at(Calendar.WEDNESDAY, 20);
        assertTrue(launch() != null && menu(launch()).getItem(4).isVisible());
    }

    @Test
    public void helpAndAboutShowHtmlWithImages() throws Exception {
        TaldaroActivity activity = launchAs("driver");
        clickMenu(activity, R.id.menu_help);
        TaldaroHelpActivity help = Robolectric.buildActivity(TaldaroHelpActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        CharSequence text = ((TextView) help.findViewById(R.id.taldaroHelpText)).getText();
        assertTrue(text.toString().startsWith("How Taldaro works"));
        // Spanned text with ImageSpans shows the help was rendered from HTML with embedded images
        // rather than shown as plain text.
        assertTrue(((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length > 0);

        // The home item is wrapped in an ActionBarSherlock MenuItemWrapper so it can be passed to
        // the help activity's onOptionsItemSelected, which finishes the screen.
        help.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(android.R.id.home)));
        assertTrue(help.isFinishing());

        clickMenu(activity, R.id.menu_about);
        TaldaroInfoActivity about = Robolectric.buildActivity(TaldaroInfoActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        CharSequence info = ((TextView) about.findViewById(R.id.taldaroInfoText)).getText();
        // The about text carries exactly two images.
        assertEquals(2, ((Spanned) info).getSpans(0, info.length(), ImageSpan.class).length);
    }

    /**
     * Returns the controller rather than the activity, so callers can recreate the screen as a
     * configuration change would.
     */
    private ActivityController<TaldaroAutopilotActivity> openAutopilot(TaldaroActivity activity) throws Exception {
        clickMenu(activity, R.id.menu_autopilot);
        return Robolectric.buildActivity(TaldaroAutopilotActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
    }

    /** Looks an address up on the daily-route screen and answers the confirmation dialog. */
    private void lookUp(TaldaroAutopilotActivity autopilot, String address, int answer) throws Exception {
        // The dialog shown before the lookup is kept, so the wait ends only when the lookup's own
        // confirmation dialog appears and not on an older one.
        final android.app.Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) autopilot.findViewById(R.id.taldaroAutopilotOriginAddress)).setText(address);
        autopilot.findViewById(R.id.calculateCoordinates).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != before);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
        idle();
    }

    @Test
    public void dailyRouteIsEnabledShownLockedAndReset() throws Exception {
        TaldaroActivity activity = launchAs("driver");
        ActivityController<TaldaroAutopilotActivity> controller = openAutopilot(activity);
        TaldaroAutopilotActivity autopilot = controller.get();
        // Accepting the first lookup makes the enable button visible.
        lookUp(autopilot, "Broadway Oakland", DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, autopilot.findViewById(R.id.enableAutopilotTrip).getVisibility());
        // A later address turned down leaves the accepted one, and a rotation keeps it.
        lookUp(autopilot, "College Ave Oakland", DialogInterface.BUTTON_NEGATIVE);
        ((TaldaroLocationSpinner) autopilot.findViewById(R.id.locations_spinner)).setSelection(1);
        idle();
        // recreate destroys and rebuilds the activity. Views must then be looked up on the new
        // instance, which must still hold the accepted address and the chosen spot.
        autopilot = controller.recreate().get();
        idle();
        TaldaroLocationSpinner spinner = (TaldaroLocationSpinner) autopilot.findViewById(R.id.locations_spinner);
        // Enabling finishes the screen and stores a default trip. Its start address and
        // coordinates come from the accepted lookup, its end is spinner entry 1, and the default
        // trip alarm is scheduled.
        autopilot.findViewById(R.id.enableAutopilotTrip).performClick();

        assertTrue(autopilot.isFinishing());
        assertEquals("2000 Broadway, Oakland, CA 94612, USA", Proxy.getInstance().retrieveDefaultTrip(app).getStartAddress());
        assertEquals(37.8087, Proxy.getInstance().retrieveDefaultTrip(app).getStartCoordinates().getLatitude(), 1e-9);
        assertEquals(spinner.getItems().get(1).getId(), Proxy.getInstance().retrieveDefaultTrip(app).getEndLocation().getId());
        assertTrue(alarmSet(TaldaroApp.DEFAULT_TRIP_START_EVENT));

        // Reopening with a stored default trip locks the spot spinner and offers reset. Reset
        // deletes the trip, cancels the alarm and unlocks the spinner.
        TaldaroAutopilotActivity again = openAutopilot(activity).get();
        assertFalse(again.findViewById(R.id.locations_spinner).isEnabled());
        assertEquals(View.VISIBLE, again.findViewById(R.id.resetAutopilotTrip).getVisibility());
        again.findViewById(R.id.resetAutopilotTrip).performClick();
        assertNull(Proxy.getInstance().retrieveDefaultTrip(app));
        assertFalse(alarmSet(TaldaroApp.DEFAULT_TRIP_START_EVENT));
        assertTrue(again.findViewById(R.id.locations_spinner).isEnabled());
    }

    @Test
    public void predictionWithoutLocationSortsByNameAndClosesInTheMorning() throws Exception {
        Proxy.getInstance().storeUserEmail("rider@example.com", app);
        Proxy.getInstance().setUserType("driver", app);
        // No GPS fix is simulated in this test, and at Wednesday 20:30 the prediction screen stays
        // open.
        at(Calendar.WEDNESDAY, 20);
        // With the spots out of reach, submit does nothing.
        server.setDown(true);
        TaldaroPredictionActivity unreached = Robolectric.buildActivity(TaldaroPredictionActivity.class).setup().get();
        // With the server down, the screen toasts the locations retrieval error. The wait checks
        // that a toast exists before calling toast(), which reads the latest one.
        idleUntil(() -> ShadowToast.getLatestToast() != null
                && app.getString(R.string.locations_retrieval_issue).equals(toast()));
        // Submitting with no spots loaded leaves the screen open.
        unreached.findViewById(R.id.submitPrediction).performClick();
        assertFalse(unreached.isFinishing());
        server.setDown(false);
        // From the reminder, before any spots are held: they are fetched.
        final TaldaroPredictionActivity prediction = Robolectric.buildActivity(TaldaroPredictionActivity.class).setup().get();
        final TaldaroLocationSpinner spinner = (TaldaroLocationSpinner) prediction.findViewById(R.id.locations_spinner);
        // A screen started without extras fetches the spots itself. Four arrive, listed by name
        // because there is no location to sort them by.
        idleUntil(() -> spinner.getItems().size() == 4);
        assertEquals("Civic Center", spinner.getItems().get(0).getName());
        assertEquals("Rockridge BART", spinner.getItems().get(3).getName());
        assertEquals(6, ((net.simonvt.timepicker.TimePicker) prediction.findViewById(R.id.predictionTimePicker)).getHourSpinner().getMinValue());

        // From the menu, with the spots the map loaded.
        TaldaroActivity activity = launch();
        idleUntil(() -> !app.isLoadingLocations());
        clickMenu(activity, R.id.menu_prediction);
        TaldaroPredictionActivity fromMenu = Robolectric.buildActivity(TaldaroPredictionActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        idle();
        TaldaroLocationSpinner menuSpinner = (TaldaroLocationSpinner) fromMenu.findViewById(R.id.locations_spinner);
        assertEquals(4, menuSpinner.getItems().size());
        assertEquals("Civic Center", menuSpinner.getItems().get(0).getName());
        // Submitting queues a service, which runStartedServices runs. The wait lasts until the
        // server holds the asserted number of trips.
        fromMenu.findViewById(R.id.submitPrediction).performClick();
        runStartedServices();
        idleUntil(() -> server.trips().size() == 7);
        // Reading the spot straight from the server's handler shows one driver prediction recorded
        // there.
        assertEquals(1, server.handle("GET", "/v1/locations/civic_center", null, "").toJson()
                .getAsJsonObject("predictions").getAsJsonArray("drivers").size());

        // Back at Wednesday 08:30, the prediction screen finishes as soon as it is set up.
        at(Calendar.WEDNESDAY, 8);
        assertTrue(Robolectric.buildActivity(TaldaroPredictionActivity.class).setup().get().isFinishing());
    }
}
