/*
 * Map screen tests that check the camera and map state after menu clicks, location fixes and the
 * moving flag. They also cover the suggestion rows in the drawer for each user type and what
 * happens at launch when Play Services is unavailable.
 */
package com.taldaro.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.taldaro.android.proxy.Proxy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Closest spot, traffic, suggestions, following fixes, Play Services missing. */
public class MapTest extends TaldaroTestCase {

    private static LatLngBounds visible(TaldaroActivity activity) {
        // The bounds of the map area currently visible on screen, used to check what the camera
        // shows.
        return map(activity).getProjection().getVisibleRegion().latLngBounds;
    }

    @Test
    public void closestMenuTakesInClosestSpotAndUser() throws Exception {
        TaldaroActivity activity = launchAs("driver");
        fix(37.8400, -122.2600);
        // The camera is moved far away so that the menu item has to bring it back.
        map(activity).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(37.0, -121.0)));

        clickMenu(activity, R.id.menu_closest);
        // Both the closest spot and the user's fix have to be inside the visible area.
        assertTrue(visible(activity).contains(new LatLng(37.8446, -122.2517)));
        assertTrue(visible(activity).contains(new LatLng(37.8400, -122.2600)));
    }

    @Test
    public void trafficFollowsCheckboxAndIsKept() throws Exception {
        TaldaroActivity activity = launchAs("driver");
        assertFalse(map(activity).isTrafficEnabled());
        clickMenu(activity, R.id.menu_traffic);
        assertTrue(map(activity).isTrafficEnabled());

        // Clearing the in-memory flag means the traffic layer seen after relaunch has to come from
        // the setting kept elsewhere.
        app.setMapHasTrafic(false);
        TaldaroActivity again = launch();
        assertTrue(map(again).isTrafficEnabled());
        assertTrue(menu(again).getItem(2).isChecked());
    }

    private void openDrawerFrames(TaldaroActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // Draws 60 frames onto an off-screen bitmap and advances the main looper 16 ms after each,
        // about 960 ms in all, so the drawer's animation can finish.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            decor.draw(new Canvas(bitmap));
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private String top(TaldaroActivity activity) {
        return ((TextView) activity.findViewById(R.id.name_labelTop)).getText().toString();
    }

    @Test
    public void suggestionsRankTheTwoClosestForEachUserType() throws Exception {
        TaldaroActivity activity = launchAs("driver");
        openDrawerFrames(activity);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // Lafayette has a passenger waiting, Rockridge, the closest, none.
        assertEquals("Lafayette BART", top(activity));
        assertEquals("Rockridge BART", ((TextView) activity.findViewById(R.id.name_labelBottom)).getText().toString());

        // Clicking the top suggestion opens the detail screen for that spot.
        activity.findViewById(R.id.suggestions_table_top).performClick();
        assertEquals("lafayette", shadowOf(activity).getNextStartedActivity()
                .getStringExtra(app.getString(R.string.selected_location_key)));

        // Switching the user type and refreshing ranks the suggestions again for passengers.
        Proxy.getInstance().setUserType("passenger", app);
        clickMenu(activity, R.id.menu_refresh);
        idleUntil(() -> !app.isLoadingLocations());
        // For a passenger, Rockridge's waiting driver keeps it on top.
        assertEquals("Rockridge BART", top(activity));
    }

    @Test
    public void mapFollowsFixesOverMinDeltaWhileMoving() throws Exception {
        TaldaroActivity activity = launchAs("passenger");
        // The two fixes are about 140 m apart, and while moving the camera follows the second one.
        fix(37.8450, -122.2530);
        fix(37.8460, -122.2540);
        assertEquals(new LatLng(37.8460, -122.2540), map(activity).getCameraPosition().target);

        // A move of about one metre is below the minimum delta, so the camera stays where it was.
        fix(37.84601, -122.25401);
        assertEquals(new LatLng(37.8460, -122.2540), map(activity).getCameraPosition().target);

        // When the user is not moving, even a large jump leaves the camera in place.
        app.setMoving(false);
        fix(37.8480, -122.2560);
        assertEquals(new LatLng(37.8460, -122.2540), map(activity).getCameraPosition().target);
    }

    @Test
    public void missingPlayServicesShowDialogOnceOrToast() throws Exception {
        GooglePlayServicesUtil.setStatus(ConnectionResult.SERVICE_MISSING);
        Proxy.getInstance().storeUserEmail("rider@example.com", app);
        org.robolectric.android.controller.ActivityController<TaldaroActivity> controller =
                Robolectric.buildActivity(TaldaroActivity.class).setup();
        // A missing service shows a dialog and hides the buttons fragment.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.buttons_fragment).getView().getVisibility());
        android.app.Dialog first = ShadowDialog.getLatestDialog();
        controller.pause().resume();
        // Pausing and resuming keeps the same dialog and does not show a second one.
        assertEquals(first, ShadowDialog.getLatestDialog());

        // This other status shows the no-location toast instead of a dialog.
        GooglePlayServicesUtil.setStatus(8);
        Robolectric.buildActivity(TaldaroActivity.class).setup();
        assertEquals(app.getString(R.string.no_location), toast());
    }
}
