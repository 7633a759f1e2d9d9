/*
 * Walks a passenger's trip on the detail screen for Rockridge BART through planning, arrival, an
 * eyewitness report and cancellation, and checks that the trip page keeps up while off screen.
 * planTrip launches near the spot, opens the detail screen from its marker, waits for the walking
 * estimate and submits. The tests press buttons through click, which also runs the services the
 * app queued, so each step reaches the server before the assertions. The trip flipper's displayed
 * child tracks the state: 1 shows the trip in transit or arrived, and 2 shows the report form.
 */
package com.taldaro.android;

import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonObject;
import com.taldaro.android.common.TaldaroTrip;
import com.taldaro.android.proxy.Proxy;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Plan a trip, record arrival and report, cancel the plan. */
public class TripTest extends TaldaroTestCase {

    /**
     * The current test's detail screen, set by planTrip.
     */
    private DetailSwipeActivity detail;

    private int shownView() {
        return ((ViewFlipper) detail.findViewById(R.id.tripFlipper)).getDisplayedChild();
    }

    /**
     * Idles first so the work the click posted can queue its services, then runs them so their
     * requests reach the server.
     */
    private void click(int id) throws Exception {
        detail.findViewById(id).performClick();
        idle();
        runStartedServices();
    }

    private void waitForView(final int child) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownView() == child;
            }
        });
    }

    /** Opens Rockridge from the map, under a minute away on foot, and submits the estimated trip. */
    private void planTrip() throws Exception {
        final TaldaroActivity activity = launchAs("passenger");
        detail = openDetail(activity, "Rockridge BART");
        final NumberPicker minutes = (NumberPicker) detail.findViewById(R.id.numberPicker);
        // The picker starts at picker_default and changes once the walking estimate arrives. The
        // position from launchAs is under a minute from the spot, so the picker reads 1.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return minutes.getValue() != app.getResources().getInteger(R.integer.picker_default);
            }
        });
        assertEquals(1, minutes.getValue());
        // Submitting moves the flipper to child 1.
        click(R.id.submit_location_button);
        waitForView(1);
    }

    @Test
    public void planSubmitsTripAndShowsItInTransit() throws Exception {
        planTrip();

        TaldaroTrip trip = Proxy.getInstance().retrieveCurrentTrip(app);
        assertEquals("rockridge", trip.getLocation());
        // The server keeps the posted trip under its id, as a passenger trip that has not yet
        // arrived.
        JsonObject posted = server.trips().get(trip.getId());
        assertEquals("passenger", posted.get("type").getAsString());
        assertFalse(posted.get("arrived").getAsBoolean());
        assertNotNull(Proxy.getInstance().retrieveTargetCoordinates(app));
        assertEquals(app.getString(R.string.in_transit_to), text(R.id.inTransitTo));
        // One minute dialled: under a minute remains, or a whole one within the same second.
        assertTrue(text(R.id.targetTime).matches("[01]"));
    }

    @Test
    public void arrivalThenEyewitnessReportGoesBackToTrip() throws Exception {
        planTrip();
        String id = Proxy.getInstance().retrieveCurrentTrip(app).getId();

        // Recording arrival marks the trip arrived on the server and opens the report form, child
        // 2.
        click(R.id.recordArrival);
        waitForView(2);
        assertTrue(server.trips().get(id).get("arrived").getAsBoolean());

        ((NumberPicker) detail.findViewById(R.id.driversNumberPicker)).setValue(3);
        ((NumberPicker) detail.findViewById(R.id.passengersNumberPicker)).setValue(2);
        // The counts 3 and 2 sent by confirming reappear on pager page 1 further down.
        click(R.id.confirmWhatYouSee);
        waitForView(1);
        assertEquals(app.getString(R.string.arrived_at), text(R.id.inTransitTo));

        // updateWYS and cancelWhatYouSee only switch the flipper and run no services, so the child
        // can be read at once.
        detail.findViewById(R.id.updateWYS).performClick();
        assertEquals(2, shownView());
        detail.findViewById(R.id.cancelWhatYouSee).performClick();
        assertEquals(1, shownView());

        // Page 1 shows the counts the server now holds and an update age of one minute, padded
        // with spaces.
        detail.mViewPager.setCurrentItem(1);
        idleUntil(() -> "3".equals(text(R.id.seen_here_count_drivers)));
        assertEquals("2", text(R.id.seen_here_count_passengers));
        assertEquals(" " + app.getString(R.string.a_minute) + " ", text(R.id.updated_time));
    }

    @Test
    public void cancelDeletesTripAndClosesDetail() throws Exception {
        planTrip();
        String id = Proxy.getInstance().retrieveCurrentTrip(app).getId();

        // Cancel deletes the trip on the server and clears the stored current trip before the
        // screen finishes.
        click(R.id.cancelPlan);
        idleUntil(() -> detail.isFinishing());
        assertNull(Proxy.getInstance().retrieveCurrentTrip(app));
        assertFalse(server.trips().containsKey(id));
    }

    @Test
    public void tripPageFollowsAnswersWhileOffScreenAndAfterAPause() throws Exception {
        planTrip();
        // The pager lets the trip page's view go while the predictions page shows.
        detail.mViewPager.setCurrentItem(2, false);
        idle();
        // A fix next to the spot triggers arrival while the trip page is off screen.
        fix(37.8446, -122.2517);
        idleUntil(() -> Proxy.getInstance().retrieveCurrentTrip(app).hasArrived());
        idle();
        // Page 0 must show arrived_at on return, although the arrival happened while it was off
        // screen.
        detail.mViewPager.setCurrentItem(0);
        idle();
        assertEquals(app.getString(R.string.arrived_at), text(R.id.inTransitTo));

        detail.findViewById(R.id.updateWYS).performClick();
        // Holding the server object's lock while confirming and leaving page 0 means that any
        // server code locking on the same object cannot answer until the trip page is off screen.
        synchronized (server) {
            click(R.id.confirmWhatYouSee);
            detail.mViewPager.setCurrentItem(2, false);
            idle();
        }
        // Waits for the submission to finish after the page has gone.
        idleUntil(() -> !app.submissionProcessIsRunning());
        idle();

        // Arrived ten minutes ago: the minutes spent there stay after a pause.
        TaldaroTrip trip = Proxy.getInstance().retrieveCurrentTrip(app);
        // The arrival time is moved back by 600, the ten minutes the comment above names, and
        // stored so the page reads it when shown again.
        trip.setArrivalTime(trip.getArrivalTime() - 600);
        Proxy.getInstance().storeCurrentTrip(trip, app);
        detail.mViewPager.setCurrentItem(0);
        idle();
        assertEquals(1, shownView());
        assertEquals("10", text(R.id.targetTime));
        // A pause and resume must keep the minutes-spent figure rather than reset it.
        detailController.pause().resume();
        idle();
        assertEquals("10", text(R.id.targetTime));
    }

    private String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }
}
