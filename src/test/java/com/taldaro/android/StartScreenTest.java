/*
 * Checks the first screen of a fresh install: the map, the options menu, the locked drawer and the
 * email form. The email test registers a device account before launch so the form can prefill from
 * it. It then edits the field to show how validity drives the submit button and the text colour.
 * Finally it submits, which stores the email and moves on to choosing a user type.
 */
package com.taldaro.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.taldaro.android.proxy.Proxy;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and the first-run email. */
public class StartScreenTest extends TaldaroTestCase {

    @Test
    public void launchShowsMapMenuAndLockedDrawer() throws Exception {
        // No email or user type is stored, so the email form shows and the autopilot entry, item 3
        // of the eight, is hidden.
        TaldaroActivity activity = launch();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment).isAdded());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.taldaroUserEmailLayout).getVisibility());
        assertEquals(8, menu(activity).size());
        assertFalse("no autopilot before a user type", menu(activity).getItem(3).isVisible());
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The left drawer is locked closed at this stage, so it cannot be swiped open.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void emailIsPrefilledValidatedAndStored() throws Exception {
        // An account of type com.google, added to the shadow AccountManager before launch,
        // supplies the prefilled address.
        shadowOf(AccountManager.get(app)).addAccount(new Account("rider@example.com", "com.google"));
        TaldaroActivity activity = launch();
        EditText email = (EditText) activity.findViewById(R.id.taldaroUserEmail);
        Button submit = (Button) activity.findViewById(R.id.user_email_submit_button);

        assertEquals("rider@example.com", email.getText().toString());
        assertTrue(submit.isEnabled());
        assertEquals(app.getResources().getColor(R.color.number_color_1), email.getCurrentTextColor());

        // An address with nothing after the at sign disables submit and switches the text colour.
        email.setText("rider@");
        assertFalse(submit.isEnabled());
        assertEquals(app.getResources().getColor(R.color.number_color_3), email.getCurrentTextColor());

        email.setText("driver@example.com");
        submit.performClick();
        assertEquals("driver@example.com", Proxy.getInstance().retrieveUserEmail(app));
        assertEquals(View.GONE, activity.findViewById(R.id.taldaroUserEmailLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.driver_button).getVisibility());
        // isShown also needs every ancestor to be visible, so it proves the driver button can be
        // seen and is not only flagged VISIBLE.
        assertTrue(activity.findViewById(R.id.driver_button).isShown());
    }
}
