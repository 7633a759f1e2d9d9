/*
 * Tests for the detail screen's arrivals and predictions pages. Each test opens a location's
 * detail activity, moves the view pager to a page and reads counts and lists from the fragment
 * views. A refresh goes through the options menu and then waits for the location load to finish.
 * pageView indexes fragments in the order the fragment manager holds them, which the tests take to
 * match the pager positions.
 */
package com.taldaro.android;

import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.text.DateFormat;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The arrivals page and the predictions page, each with its refresh. */
public class DetailPagesTest extends TaldaroTestCase {

    private DetailSwipeActivity detail;

    private String text(int page, int id) {
        return ((TextView) pageView(page).findViewById(id)).getText().toString();
    }

    private View pageView(int page) {
        // Assumes the fragment at a given index is the page at that pager position, and returns
        // null while that fragment has no view.
        return detail.getSupportFragmentManager().getFragments().get(page).getView();
    }

    private void refresh() throws Exception {
        // Triggers the refresh item through the options panel as a menu press would, then waits
        // until the app stops loading locations so the page shows the new data.
        assertTrue(detail.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_refresh, 0));
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !app.isLoadingLocations();
            }
        });
    }

    @Test
    public void arrivalsShowCountsSortedListsAndIncludingYou() throws Exception {
        TaldaroActivity activity = launchAs("passenger");
        detail = openDetail(activity, "Lafayette BART");
        detail.findViewById(R.id.submit_location_button).performClick();
        runStartedServices();
        idleUntil(() -> app.getCurrentTrip() != null);
        detail.mViewPager.setCurrentItem(1);
        refresh();

        // The user's own trip is counted, so two passengers are on the way and the included marker
        // is visible.
        assertEquals("2", text(1, R.id.on_the_way_count_passengers));
        assertEquals("1", text(1, R.id.recorded_here_count_passengers));
        assertEquals("0", text(1, R.id.on_the_way_count_drivers));
        assertEquals(View.VISIBLE, pageView(1).findViewById(R.id.on_the_way_passengers_included).getVisibility());
        ListView passengers = (ListView) pageView(1).findViewById(R.id.passengersListView);
        // List items are arrival times in epoch seconds, and the first is earlier than the second,
        // so the list is sorted ascending.
        long first = (Long) passengers.getAdapter().getItem(0);
        long second = (Long) passengers.getAdapter().getItem(1);
        assertTrue(first < second);
        // The walk is clamped to the picker's hour, after the seeded passenger's 20 minutes.
        assertEquals(second, (long) app.getCurrentTrip().getArrivalTime());
        View row = passengers.getAdapter().getView(0, null, passengers);
        assertEquals("#1", ((TextView) row.findViewById(R.id.user_order)).getText().toString());
        // The row shows the arrival as seconds times 1000, formatted with the short time format.
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(first * 1000),
                ((TextView) row.findViewById(R.id.user_arrival)).getText().toString());
    }

    @Test
    public void predictionsShowCountsAndRefresh() throws Exception {
        TaldaroActivity activity = launchAs("driver");
        // Thread count taken before any request, used to show that the estimate and the refresh
        // add no request queue.
        int threads = volleyThreads();
        detail = openDetail(activity, "Lafayette BART");
        detail.mViewPager.setCurrentItem(2);
        idle();
        assertEquals("1", text(2, R.id.driversOnTheirWayNumber));
        assertEquals("0", text(2, R.id.passengersOnTheirWayNumber));

        // Adds a passenger prediction straight to the fake server, so only a refresh can bring it
        // onto the page.
        server.handle("POST", "/v1/trips", null,
                "{\"location\":\"lafayette\",\"type\":\"passenger\",\"arrivalTime\":1,\"prediction\":true}");
        refresh();
        assertEquals("1", text(2, R.id.passengersOnTheirWayNumber));
        assertEquals(1, ((ListView) pageView(2).findViewById(R.id.passengersListView)).getAdapter().getCount());
        // The trip page's estimate and the refresh use the app's one request queue.
        assertEquals(threads, volleyThreads());
    }
}
