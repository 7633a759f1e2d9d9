/*
 * Starts the app under Robolectric the way the launcher would and prints its first screen as text.
 * startServer runs once and sets the taldaro.server property to a TaldaroServer's base URL before
 * Robolectric builds the application for the test method. start resolves the launcher activity
 * from the manifest, runs it through setup and drains the main looper. It then hands the window's
 * decor view to print, which walks the view tree.
 */
package com.taldaro.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldaro.stub.TaldaroServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric as Android would. The stand-in server runs on loopback
 * and taldaro.server points the app at it; Robolectric makes TaldaroApp from the manifest, the
 * manifest's launcher activity is started, and what its first screen shows is printed.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("taldaro.server", new TaldaroServer(0).baseUrl());
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the manifest's launcher entry, so the class started
        // follows the manifest and not a name written in this test.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ComponentName component = launch.getComponent();
        Activity activity = Robolectric.buildActivity(
                Class.forName(component.getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs the work the activity posted during setup, so the printed screen includes it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + app.getClass().getSimpleName() + " started " + component.getShortClassName()
                + ", title: " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    /** Prints each shown view that has text, with its id, indented by depth. */
    private static void print(View view, String indent) {
        // A view that is not VISIBLE hides its whole subtree, so the walk stops there.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A view without an id has getId() equal to View.NO_ID, which is -1. It prints with an
            // empty id instead of going through a resource lookup that would fail.
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            // Empty text falls back to the hint in brackets, and a TextView with neither text nor
            // hint is not printed.
            if (text.getText().length() > 0 || text.getHint() != null) {
                System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": "
                        + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]")
                        + (view.isEnabled() ? "" : " (disabled)"));
            }
        }
        // Children print one space deeper than their parent.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + " ");
            }
        }
    }
}
