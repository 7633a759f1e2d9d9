/*
 * Tests for loading the locations onto the map. They check marker count and snippets, the stored
 * sync date and the messenger view after a successful or failed load, and the content of the
 * marker's info window at two times of day.
 */
package com.taldaro.android;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.taldaro.android.proxy.Proxy;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Loading the locations and the marker's info window. */
public class LocationsTest extends TaldaroTestCase {

    @Test
    public void loadShowsMarkersWithCountsAndStoresSyncDate() throws Exception {
        TaldaroActivity activity = launchAs("passenger");

        // The seeded server returns four locations, and each one gets a marker.
        assertEquals(4, map(activity).getMarkers().size());
        // drivers arrived | drivers en route | passengers arrived | passengers en route
        assertEquals("1|1|0|1", marker(activity, "Rockridge BART").getSnippet());
        assertEquals("0|0|1|1", marker(activity, "Lafayette BART").getSnippet());
        // A successful load stores a sync date, while a failed load leaves it null.
        assertNotNull(Proxy.getInstance().getLocationSyncDate(app));
        assertEquals(View.GONE, activity.findViewById(R.id.messenger_layout).getVisibility());
    }

    @Test
    public void failedLoadShowsToastAndHidesMessenger() throws Exception {
        // The server is down before launch, so the very first load fails.
        server.setDown(true);
        Proxy.getInstance().storeUserEmail("rider@example.com", app);
        Proxy.getInstance().setUserType("driver", app);
        final TaldaroActivity activity = launch();
        idleUntil(() -> !app.isLoadingLocations());

        assertEquals(app.getString(R.string.locations_retrieval_issue), toast());
        assertEquals(View.GONE, activity.findViewById(R.id.messenger_layout).getVisibility());
        // After a failed load the app holds no locations at all, not an empty set.
        assertNull(app.getLocations());
        assertNull(Proxy.getInstance().getLocationSyncDate(app));
    }

    @Test
    public void markerWindowShowsCountsInTheMorningAndOpensDetail() throws Exception {
        TaldaroActivity activity = launchAs("driver");
        Marker rockridge = marker(activity, "Rockridge BART");

        // Clicking the marker fills its info window with the driver and passenger counts.
        map(activity).clickMarker(rockridge);
        View window = rockridge.getInfoWindow();
        assertEquals("1", ((TextView) window.findViewById(R.id.number_drivers)).getText().toString());
        assertEquals("1", ((TextView) window.findViewById(R.id.number_passengers_otw)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.user_type_layout).getVisibility());

        // Clicking the info window starts the detail screen with the location key and hides the
        // window.
        map(activity).clickInfoWindow(rockridge);
        assertEquals("rockridge", shadowOf(activity).getNextStartedActivity()
                .getStringExtra(app.getString(R.string.selected_location_key)));
        assertFalse(rockridge.isInfoWindowShown());

        // In the afternoon the window shows only the name and has no count views.
        at(Calendar.WEDNESDAY, 15);
        map(activity).clickMarker(rockridge);
        assertNull(rockridge.getInfoWindow().findViewById(R.id.number_drivers));
        assertEquals("Rockridge BART", ((TextView) rockridge.getInfoWindow().findViewById(R.id.name_label)).getText().toString());
    }
}
