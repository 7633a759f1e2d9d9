/*
 * Tests for the daily-route and prediction screens, each opened from the main menu's started
 * intent. The address lookup is run against the fake server and checked through toasts and a
 * confirm dialog with a static map image. A prediction is submitted from the spinner and time
 * picker, then read back from the server's location.
 */
package com.taldaro.android;

import android.app.AlertDialog;
import com.android.volley.toolbox.NetworkImageView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.taldaro.android.base.TaldaroLocationSpinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Daily route address lookup and prediction. */
public class PlanningScreensTest extends TaldaroTestCase {

    @Test
    public void addressLookupShowsConfirmDialogOrToasts() throws Exception {
        TaldaroActivity activity = launchAs("driver");
        clickMenu(activity, R.id.menu_autopilot);
        // Builds the daily-route screen from the intent the menu started, so it gets the same
        // extras.
        final TaldaroAutopilotActivity autopilot = Robolectric.buildActivity(TaldaroAutopilotActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        EditText address = (EditText) autopilot.findViewById(R.id.taldaroAutopilotOriginAddress);

        // An empty field is rejected with a toast before any lookup is made.
        autopilot.findViewById(R.id.calculateCoordinates).performClick();
        assertEquals(app.getString(R.string.no_address), toast());

        address.setText("Nowhere Lane");
        autopilot.findViewById(R.id.calculateCoordinates).performClick();
        // The button is disabled while a lookup runs, so waiting for it to be enabled again means
        // the answer has arrived.
        idleUntil(() -> autopilot.findViewById(R.id.calculateCoordinates).isEnabled());
        assertEquals(app.getString(R.string.no_address_found), toast());

        address.setText("College Ave Oakland");
        // The keyboard's send action starts the same lookup as the button does.
        address.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("5500 College Ave, Oakland, CA 94618, USA",
                ((TextView) dialog.findViewById(R.id.taldaroAutopilotOriginAddress)).getText().toString());
        NetworkImageView image = (NetworkImageView) dialog.findViewById(R.id.coordinates_image);
        // The preview URL points at the fake server's static-map path, and the image loads from
        // there.
        assertTrue(image.getImageURL().startsWith(server.baseUrl() + "maps/api/staticmap?"));
        idleUntil(() -> image.getDrawable() != null);
        // The address found goes back to the screen within the app only.
        for (android.content.Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertTrue(!"coordinates_event".equals(sent.getAction()));
        }
    }

    @Test
    public void predictionIsSubmittedForTomorrowMorning() throws Exception {
        // Wednesday at 20:00 makes the prediction aim at Thursday morning.
        at(Calendar.WEDNESDAY, 20);
        TaldaroActivity activity = launchAs("driver");
        clickMenu(activity, R.id.menu_prediction);
        ActivityController<TaldaroPredictionActivity> controller = Robolectric.buildActivity(
                TaldaroPredictionActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        TaldaroPredictionActivity prediction = controller.get();
        // Pausing and resuming again checks that the spinner list is not filled twice.
        controller.pause().resume();
        idle();
        TaldaroLocationSpinner spinner = (TaldaroLocationSpinner) prediction.findViewById(R.id.locations_spinner);
        // Resumed again, the list holds each spot once.
        assertEquals(4, spinner.getItems().size());
        // Sorted by distance from the user, at Rockridge.
        assertEquals("Rockridge BART", spinner.getItems().get(0).getName());
        assertEquals("Lafayette BART", spinner.getItems().get(1).getName());
        spinner.setSelection(1);
        idle();
        net.simonvt.timepicker.TimePicker time = (net.simonvt.timepicker.TimePicker) prediction.findViewById(R.id.predictionTimePicker);
        // The spinner keeps 9 after being set to 12, so 9 is the highest hour it allows.
        time.getHourSpinner().setValue(12);
        assertEquals(9, time.getHourSpinner().getValue());

        prediction.findViewById(R.id.submitPrediction).performClick();
        runStartedServices();
        assertTrue(prediction.isFinishing());
        // Waits until the server holds seven trips, meaning the seeded trips plus this prediction.
        idleUntil(() -> server.trips().size() == 7);
        JsonObject lafayette = server.handle("GET", "/v1/locations/lafayette", null, "").toJson();
        assertEquals(2, lafayette.getAsJsonObject("predictions").getAsJsonArray("drivers").size());
        // Tomorrow at 9:00:00, where the milliseconds are not cleared but dividing by 1000 drops
        // them, so the result matches whole epoch seconds.
        Calendar tomorrowAtNine = Calendar.getInstance();
        tomorrowAtNine.add(Calendar.DAY_OF_YEAR, 1);
        tomorrowAtNine.set(Calendar.HOUR_OF_DAY, 9);
        tomorrowAtNine.set(Calendar.MINUTE, 0);
        tomorrowAtNine.set(Calendar.SECOND, 0);
        assertEquals(tomorrowAtNine.getTimeInMillis() / 1000,
                lafayette.getAsJsonObject("predictions").getAsJsonArray("drivers").get(1).getAsLong());
    }
}
