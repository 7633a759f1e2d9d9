/*
 * Drives the app's main screen: it records analytics and crash-report identity, sets up reminder
 * alarms, and asks for an email address before anything else. Once an address is stored it shows
 * the driver/passenger selector, loads locations through a Volley queue and hands them to the map
 * fragment. State shared through TaldaroApp (the loading flag, info-window flag and tooltip flag)
 * and the playServicesStatusCode field decides what the menu, drawer and selector allow. onCreate
 * builds views and wiring; onResume then re-checks Play Services and the network each time the
 * screen returns.
 */
package com.taldaro.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.haarman.supertooltips.ToolTip;
import com.haarman.supertooltips.ToolTipRelativeLayout;
import com.haarman.supertooltips.ToolTipView;
import com.taldaro.android.base.ActionEditText;
import com.taldaro.android.base.TaldaroBaseActivity;
import com.taldaro.android.base.TaldaroButton;
import com.taldaro.android.base.TaldaroTextView;
import com.taldaro.android.common.TaldaroLocation;
import com.taldaro.android.common.TaldaroTrip;
import com.taldaro.android.proxy.Proxy;
import com.taldaro.android.services.TaldaroSubmissionIntentService;
import com.taldaro.android.utils.TaldaroAlarms;
import com.taldaro.android.utils.TaldaroPassengerTypeAdapter;
import com.taldaro.android.utils.TaldaroUtility;
import com.taldaro.android.utils.VolleySingleton;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.Seconds;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the ControlsFragment type-selection callback, the drawer item click listener and the
 * tooltip click listener; the view click and tooltip click handlers have empty bodies.
 */
public class TaldaroActivity extends TaldaroBaseActivity implements
		ControlsFragment.OnUserTypeSelectedListener,
        AdapterView.OnItemClickListener, View.OnClickListener,
            ToolTipView.OnToolTipViewClickedListener {
	
	/**
	 * Assigned only by handleFragments, which runs when the Play Services check succeeds, so it
	 * stays null until the first successful onResume.
	 */
	private TaldaroMapFragment taldaroMapFragment;
	/**
	 * Kept from onCreateOptionsMenu so that onUserTypeSelected can reveal menu item 3 without
	 * rebuilding the menu.
	 */
	private Menu mMenu;
	private LinearLayout messengerLayout;
    private TaldaroTextView mUserTypeLabel;
    private ImageView iAmAIcon;
    private Spinner passengerTypeSpinner;
    private TaldaroButton switchButton;
    private Dialog errorDialog;
    /**
     * Set when the Play Services error dialog is shown; a later successful check uses it to
     * restart the map fragment and rebuild the type UI, then clears it.
     */
    private boolean playServicesWarningShown = false;
    /**
     * Prefill value taken from TaldaroUtility.getUserEmail; it only seeds the email field and is
     * separate from the address stored through the proxy.
     */
    private String userEmail = null;

    /**
     * Replaced on every onCreate; the Volley callbacks in loadLocationsTask reach messengerLayout
     * through this reference rather than through the enclosing instance.
     */
    private static WeakReference<TaldaroActivity> wrActivity = null;
	/**
	 * Passed as the request code to the Play Services error dialog built in onResume.
	 */
	private final int ERROR_DIALOG_ON_RESUME_REQUEST_CODE = 4056;
    /**
     * The refresh menu item whose action view is swapped for a progress layout; resetActionBar
     * uses it to restore the normal button.
     */
    private MenuItem menuItem;

    /**
     * Result of the last Play Services check. It starts at the int default 0, which is the value
     * of ConnectionResult.SUCCESS, so the gates in showIamALayout pass during onCreate before
     * onResume has run any check.
     */
    private int playServicesStatusCode;
    /**
     * Created lazily on the first location load from the app-wide VolleySingleton queue.
     */
    private RequestQueue locationsVolley;

    private DrawerLayout mDrawerLayout;
    private MyDrawerToggle mDrawerToggle;
    /**
     * Its object identity is used as the Volley request tag passed to getAllLocations.
     */
    private final Object TAG = new Object();
    /**
     * Non-null only while the passenger tooltip is on screen; hidePassengerTypeToolTip removes it
     * and clears this field.
     */
    private ToolTipView passengerToolTipView;

    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: setContentView must run before any findViewById, and handleUserEmail
		// needs the views it finds. initSuggestions must set mDrawerToggle before onPostCreate
		// calls syncState.
		super.onCreate(savedInstanceState);
		
		// Report Mixpanel Data
		recordMixpanelData();

        // New weak reference for this activity
        wrActivity = new WeakReference<TaldaroActivity>(this);

		// Set main activity content view
		setContentView(R.layout.taldaro_activity);

        // Check the Android Package to determine if reminders need resetting
        appVersionSetup();

		// Initialize the action bar
		initActionBar();
		
		// Assign the messenger
		messengerLayout = (LinearLayout) findViewById(R.id.messenger_layout);

        // Set up the alternate messenger if available
        int messengerHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The comparison is strict. If reminders_start were 17, the predictions messenger would
        // stay hidden at 17:45 and appear from 18:00.
        if (messengerHour > getResources().getInteger(R.integer.reminders_start)) {
            LinearLayout messengerLayoutNew = (LinearLayout) findViewById(R.id.messenger_predictions_layout);
            messengerLayoutNew.setVisibility(View.VISIBLE);
        }

		// Check for previously set user email address
		userEmail = TaldaroUtility.getUserEmail(getApplicationContext());
		
		// Set up the Activity
        handleUserEmail();
        // Creates the drawer locked closed, so users cannot swipe it open until showSuggestions
        // unlocks it.
        initSuggestions();
	}
	
	/**
	 * Identifies the analytics people profile by its distinct id and ties crash reports to the
	 * same id. The stored email is added as a super property when one exists. A created timestamp
	 * and an app-opened event are also recorded.
	 */
	private void recordMixpanelData() {
        mixpanel.getPeople().identify(mixpanel.getDistinctId());

        // Record Email
        String userStoredEmail = getProxy().retrieveUserEmail(getApplicationContext());

        // Without a stored email, crash reports carry only the distinct-id identifier set below.
        if (userStoredEmail != null) {
            Crashlytics.setUserEmail(userStoredEmail);
            try {
                JSONObject props = new JSONObject();
                props.put(getResources().getString(R.string.kMixEmail), userStoredEmail);
                mixpanel.registerSuperProperties(props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Crashlytics.setUserIdentifier(mixpanel.getDistinctId());

        // Record Autopilot Data
        TaldaroUtility.recordMixpanelAutoPilotSuperProperties(getApplicationContext(), mixpanel);

        // Record App-first-downloaded datestamp
        try {
            JSONObject props = new JSONObject();
            props.put(getResources().getString(R.string.kMixCreated),
                    Calendar.getInstance().getTime());
            // setOnce keeps the first value ever written, so this timestamp marks the first launch
            // and later launches leave it unchanged.
            mixpanel.getPeople().setOnce(props);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Track App Open Event
        mixpanel.track(getResources().getString(R.string.kMixOpenedApp), null);
    }

    /**
     * Has three outcomes. If reminders were never set up, it stores the installed version code,
     * turns reminders on and registers them. If the stored code is missing or older (for example
     * stored 12, installed 13), it stores 13 and re-registers the alarms when reminders are on. If
     * the versions match, it does nothing.
     */
    void appVersionSetup() {

        Integer vCode = Proxy.getInstance().getVersionCode(getApplicationContext());
        Integer cCode;
        try {
            cCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            // remindersAreSet (whether setup ever ran) is a different flag from remindersAreOn
            // (the user's on/off choice in the menu).
            if (!Proxy.getInstance().remindersAreSet(getApplicationContext())) {
                Proxy.getInstance().setVersionCode(getApplicationContext(), cCode);
                Proxy.getInstance().setRemindersOn(true, getApplicationContext());
                TaldaroAlarms.registerReminders(getApplicationContext());
            } else if (vCode == null || vCode < cCode) {
                Proxy.getInstance().setVersionCode(getApplicationContext(), cCode);
                if(Proxy.getInstance().remindersAreOn(getApplicationContext())) {
                    // Unregistering before registering means the alarms are recreated once for the
                    // new version rather than added on top of the existing ones.
                    TaldaroAlarms.unregisterReminders(getApplicationContext());
                    TaldaroAlarms.registerReminders(getApplicationContext());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the stack trace is printed and the stored version and
            // reminder state are left as they were.
            e.printStackTrace();
        }
    }
	
	private void initActionBar() {
        // Shows the custom view, title and home icon together; the home icon is the tap target
        // that onOptionsItemSelected uses to toggle the drawer.
        int actionBarOptions = ActionBar.DISPLAY_SHOW_CUSTOM |
                ActionBar.DISPLAY_SHOW_TITLE |
                    ActionBar.DISPLAY_SHOW_HOME;

		getSupportActionBar().setDisplayOptions(actionBarOptions);
	}
	
	private void handleNetwork(){
		// Only warns the user; it does not stop location loading or any other setup.
		if(!TaldaroUtility.isNetworkAvailable(getApplicationContext())){
			displayMessageToast(R.string.no_signal);
		}
	}
	
	private void handleFragments() {
		// Looked up again on every successful Play Services check, so the field always points at
		// the fragment in the current layout.
		taldaroMapFragment = (TaldaroMapFragment)
				getSupportFragmentManager().findFragmentById(R.id.map_fragment);
	}

	/**
	 * Items are addressed by position, so the order in the menu resource must match: 2 is traffic,
	 * 3 is autopilot, 4 is prediction and 5 is reminders. Reordering the resource would attach
	 * these states to the wrong items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		getSupportMenuInflater().inflate(R.menu.activity_taldaro, menu);

        // Set proper state for checkbox in menu
        menu.getItem(2).setChecked(Proxy.getInstance().mapHasTraffic(getApplicationContext()));

        // User type menu "Autopilot" settings
        String userType = Proxy.getInstance().getUserType(getApplicationContext());
        if (userType == null) {
            menu.getItem(3).setVisible(false);
        } else {
            menu.getItem(3).setVisible(true);
        }

        // Prediction menu item
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Shown only after the default_trip_end hour (strictly greater) and only when an email is
        // stored; showSuggestions uses the complementary condition (hour at or below
        // default_trip_end).
        if (currentHour > getResources().getInteger(R.integer.default_trip_end) &&
                getProxy().retrieveUserEmail(getApplicationContext()) != null) {
            menu.getItem(4).setVisible(true);
        } else {
            menu.getItem(4).setVisible(false);
        }

        // Reminders
        menu.getItem(5).setChecked(Proxy.getInstance().remindersAreOn(getApplicationContext()));

		return true;
	}
	
	/**
	 * A home tap toggles the drawer first. android.R.id.home has no case in the switch, so it then
	 * falls through to the superclass handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // Opening the drawer requires a valid user type, no load in progress, a stored email
            // and Play Services success; closing it needs none of these.
            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                String userType = getProxy().getUserType(getApplicationContext());
                String userStoredEmail = getProxy().retrieveUserEmail(getApplicationContext());
                if ((userType != null &&
                        (userType.equals(getResources().getString(R.string.driver_state)) ||
                                userType.equals(getResources().getString(R.string.passenger_state))))
                        && !((TaldaroApp)getApplicationContext()).isLoadingLocations()
                        && userStoredEmail != null) {

                    if ((playServicesStatusCode == ConnectionResult.SUCCESS)) {

                        mDrawerLayout.openDrawer(Gravity.LEFT);

                    }
                }
            }
        }

		switch (item.getItemId()) {
			// The progress view is swapped in before the load starts and is restored by
			// resetActionBar in the response and error listeners.
			case R.id.menu_refresh:
                if (!((TaldaroApp)getApplicationContext()).isLoadingLocations() &&
                        getProxy().getUserType(getApplicationContext()) != null) {
                    replaceRefreshButton(item);
                    loadLocationsTask();
                }
                return true;
            case R.id.menu_closest:
                // Skipped while loading, because the location set may be about to change.
                if (taldaroMapFragment != null && !((TaldaroApp)getApplicationContext()).isLoadingLocations()) {
                    taldaroMapFragment.showClosestLocation();
                }
                return true;
            case R.id.menu_traffic:
                // The checkmark is the source of truth for the toggle; onCreateOptionsMenu
                // re-seeds it from the proxy's mapHasTraffic value.
                if (item.isChecked()) {
                    item.setChecked(false);
                    taldaroMapFragment.setTrafficVisibility(false);
                } else {
                    item.setChecked(true);
                    taldaroMapFragment.setTrafficVisibility(true);
                }
                return true;
            case R.id.menu_autopilot:
                // Autopilot, prediction, reminders, help and about are all ignored while a
                // location load is in progress.
                if (!((TaldaroApp)getApplicationContext()).isLoadingLocations()) {
                    Intent intentAutoPilot = new Intent(this, TaldaroAutopilotActivity.class);
                    startActivity(intentAutoPilot);
                }
                return true;
            case R.id.menu_prediction:
                if (!((TaldaroApp)getApplicationContext()).isLoadingLocations()) {
                    Intent intentPrediction = new Intent(this, TaldaroPredictionActivity.class);
                    startActivity(intentPrediction);
                }
                return true;
            case R.id.menu_reminders:
                if (!((TaldaroApp)getApplicationContext()).isLoadingLocations()) {
                    // Keeps the alarms and the stored on/off flag in step; appVersionSetup reads
                    // that flag to decide whether to re-register after an upgrade.
                    if (item.isChecked()) {
                        item.setChecked(false);
                        TaldaroAlarms.unregisterReminders(getApplicationContext());
                        Proxy.getInstance().setRemindersOn(false, getApplicationContext());
                    } else {
                        item.setChecked(true);
                        TaldaroAlarms.registerReminders(getApplicationContext());
                        Proxy.getInstance().setRemindersOn(true, getApplicationContext());
                    }
                }
                return true;
            case R.id.menu_help:
                if (!((TaldaroApp)getApplicationContext()).isLoadingLocations()) {
                    Intent intentHelp = new Intent(this, TaldaroHelpActivity.class);
                    startActivity(intentHelp);
                }
                return true;
            case R.id.menu_about:
                if (!((TaldaroApp)getApplicationContext()).isLoadingLocations()) {
                    Intent intentInfo = new Intent(this, TaldaroInfoActivity.class);
                    startActivity(intentInfo);
                }
                return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

    /**
     * Remembers the item so that resetActionBar can collapse it after the load finishes.
     */
    void replaceRefreshButton(MenuItem item) {
        menuItem = item;
        menuItem.setActionView(R.layout.taldaro_progress);
        menuItem.expandActionView();
    }

    /**
     * Does nothing until the refresh item has been pressed once. The field is not cleared, so
     * later calls collapse the same item again.
     */
    private void resetActionBar() {
        if (menuItem != null){
            menuItem.collapseActionView();
            menuItem.setActionView(null);
        }
    }

    /**
     * The home button becomes the drawer indicator, and the drawer listener lets the toggle follow
     * open and close events.
     */
    private void initSuggestions() {

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the home icon to the drawer; open and close strings are used as
        // accessibility descriptions.
        mDrawerToggle = new MyDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);

        mDrawerLayout.setDrawerListener(mDrawerToggle);

    }

    /**
     * Adds nothing to ActionBarDrawerToggle; the constructor passes every argument straight
     * through.
     */
    class MyDrawerToggle extends ActionBarDrawerToggle {

        public MyDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
                              int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Must run after state restoration so that the indicator matches whether the drawer is
        // open.
        mDrawerToggle.syncState();
    }

    /**
     * Opens the drawer only when there is no current trip and the hour is at or below
     * default_trip_end. If that resource were 10, a call at 10:59 would open it and a call at
     * 11:00 would not. The drawer is unlocked first, so afterwards it can also be swiped.
     */
    public void showSuggestions() {

        TaldaroTrip ht = Proxy.getInstance().retrieveCurrentTrip(getApplicationContext());
        Calendar calendar = Calendar.getInstance();
        if (ht == null &&
                calendar.get(Calendar.HOUR_OF_DAY) <=
                        getResources().getInteger(R.integer.default_trip_end)) {
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * The stored proxy email decides the path. With an address, the type selector appears at once;
     * without one, an email form is shown until the user submits a valid address.
     */
    private void handleUserEmail() {

        String email = getProxy().retrieveUserEmail(getApplicationContext());

        if (email != null) {

            // Show IAmALayout
            showIamALayout();
            // Switch if the userType is set (e.g. upon app restart etc.)
            handleUserType();

        } else {


            // The ControlsFragment is hidden so that no user type can be chosen before an email
            // exists.
            final LinearLayout emailUX =
                    (LinearLayout)findViewById(R.id.taldaroUserEmailLayout);
            emailUX.setVisibility(View.VISIBLE);
            final ActionEditText emailField =
                    (ActionEditText)findViewById(R.id.taldaroUserEmail);
            final TaldaroButton emailSubmitButton =
                    (TaldaroButton)findViewById(R.id.user_email_submit_button);
            ControlsFragment cFrag = (ControlsFragment) getSupportFragmentManager().
                    findFragmentById(R.id.buttons_fragment);
            cFrag.getView().setVisibility(View.GONE);

            mixpanel.track(getResources().getString(R.string.kMixViewedEmailEnterPage), null);

            // Re-validates on every edit, enabling the submit button and recolouring the text only
            // for addresses that TaldaroUtility accepts.
            emailField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if(TaldaroUtility.isEmailValid(emailField.getText())) {

                        emailSubmitButton.setEnabled(true);
                        emailField.setTextColor(getResources().
                                getColor(R.color.number_color_1));

                    } else {

                        emailSubmitButton.setEnabled(false);
                        emailField.setTextColor(getResources().
                                getColor(R.color.number_color_3));
                    }
                }
            });


            // Prefills the address found by TaldaroUtility.getUserEmail. This is a separate source
            // from the proxy email checked above.
            if(userEmail != null) {

                // The watcher is attached before this prefill, so setting the text runs validation
                // and enables the button when the prefilled address is valid.
                emailField.setText(userEmail);
            }

            // Stores the typed address and records it in analytics, then takes the same path as a
            // stored email. Locations load immediately only if a user type was already saved.
            emailSubmitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getProxy().storeUserEmail(emailField.getText().toString(),
                            getApplicationContext());

                    mixpanel.getPeople().identify(mixpanel.getDistinctId());
                    mixpanel.getPeople().set(getResources().getString(R.string.kMixUserAttribution),
                            getResources().getString(R.string.kMixByEmail));
                    mixpanel.getPeople().set(getResources().getString(R.string.kMixEmail),
                            emailField.getText().toString());
                    mixpanel.track(getResources().getString(R.string.kMixSetEmailAddress), null);

                    emailUX.startAnimation(AnimationUtils.loadAnimation(
                            TaldaroActivity.this.getApplicationContext(), R.anim.up_out));
                    // The animation is started before the view is set to GONE.
                    emailUX.setVisibility(View.GONE);
                    showIamALayout();
                    handleUserType();

                    // Update locations
                    if (getProxy().getUserType(getApplicationContext()) != null) {
                        loadLocationsTask();
                    }


                }
            });

            // Tracked each time the email form is shown, which happens on every onCreate that runs
            // while no email is stored.
            mixpanel.track(getResources().getString(R.string.kMixDownloadedApp), null);

        }
    }

    /**
     * Resets the label and icon, then shows either the saved type or the selection controls. It
     * also wires the switch button and passenger spinner. It is called from several places (email
     * path, submit, Play Services recovery), and each call replaces the earlier listeners.
     */
    private void handleUserType() {

        ControlsFragment cFrag = (ControlsFragment) getSupportFragmentManager().
                findFragmentById(R.id.buttons_fragment);

        String userType = getProxy().getUserType(getApplicationContext());

        mUserTypeLabel = (TaldaroTextView) findViewById(R.id.user_type_value);
        mUserTypeLabel.setText("");
        iAmAIcon = (ImageView) findViewById(R.id.i_am_a_icon);
        iAmAIcon.setImageDrawable(null);

        switchButton = (TaldaroButton)findViewById(R.id.user_type_switch_button);

        // Only the driver and passenger state strings count as a type; any other stored value
        // brings back the selector as if no type were set.
        if (userType != null &&
                (userType.equals(getResources().getString(R.string.driver_state)) ||
                        userType.equals(getResources().getString(R.string.passenger_state)))) {

            cFrag.getView().setVisibility(View.GONE);
            mUserTypeLabel.setText(userTypeToLabel(userType));

            iAmAIcon.setVisibility(View.VISIBLE);
            iAmAIcon.setImageDrawable(userTypeToDrawable(userType));

            switchButton.setVisibility(View.VISIBLE);

        } else {

            cFrag.getView().startAnimation(
                    AnimationUtils.loadAnimation(getApplicationContext(), R.anim.toggle_in_vertical));
            cFrag.getView().setVisibility(View.VISIBLE);
        }

        // Flips between driver and passenger using the stored type, updates the icon, spinner and
        // tooltip, and records the change. It then cancels any current trip. The spinner field it
        // uses is assigned further down in handleUserType, before any click can arrive.
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (getProxy().getUserType(getApplicationContext()).equals(getResources().getString(R.string.driver_state))) {
                    mUserTypeLabel.startAnimation(AnimationUtils.
                            loadAnimation(getApplicationContext(), R.anim.fade_in));
                    mUserTypeLabel.setText
                            (getResources().getString(R.string.passenger_label));

                    getProxy().setUserType(getResources().getString(R.string.passenger_state),
                            getApplicationContext());

                    iAmAIcon.startAnimation(
                            AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
                    iAmAIcon.setVisibility(View.VISIBLE);
                    iAmAIcon.setImageDrawable(userTypeToDrawable(getResources().getString(R.string.passenger_state)));

                    passengerTypeSpinner.startAnimation(
                            AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
                    passengerTypeSpinner.setVisibility(View.VISIBLE);

                    showPassengerTypeToolTip();

                    // Update User States in Mixpanel
                    mixpanel.getPeople().identify(mixpanel.getDistinctId());

                    // Check on set mode
                    if (passengerTypeSpinner.getSelectedItemPosition() == 0) {
                        mixpanel.getPeople().
                                set(getResources().getString(R.string.kMixPassengerStatus),
                                        getResources().getString(R.string.kMixPassengerWalking));
                    } else {
                        mixpanel.getPeople().
                                set(getResources().getString(R.string.kMixPassengerStatus),
                                        getResources().getString(R.string.kMixPassengerDriving));
                    }

                    mixpanel.getPeople().set(getResources().
                                    getString(R.string.kMixDriverPassengerStatus),
                                        getResources().getString(R.string.kMixPassenger));
                    mixpanel.getPeople().set(getResources().
                                    getString(R.string.kMixDriverPassengerStatusSetDate),
                                            Calendar.getInstance().getTime());

                    // Record Trip Type Status
                    try {
                        JSONObject props = new JSONObject();
                        props.put(getResources().getString(R.string.kMixMode),
                                getResources().getString(R.string.kMixPassenger));
                        mixpanel.track(getResources().
                                getString(R.string.kMixDriverPassengerStatus), props);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (getProxy().getUserType(getApplicationContext()).
                        equals(getResources().getString(R.string.passenger_state))) {


                    mUserTypeLabel.startAnimation(AnimationUtils.
                            loadAnimation(getApplicationContext(), R.anim.fade_in));
                    mUserTypeLabel.setText(getResources().getString(R.string.driver_label));

                    getProxy().setUserType(getResources().getString(R.string.driver_state),
                            getApplicationContext());

                    iAmAIcon.startAnimation(
                            AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
                    iAmAIcon.setVisibility(View.VISIBLE);
                    iAmAIcon.setImageDrawable(userTypeToDrawable(getResources().getString(R.string.driver_state)));

                    passengerTypeSpinner.startAnimation(
                            AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out));
                    passengerTypeSpinner.setVisibility(View.GONE);

                    hidePassengerTypeToolTip();

                    // Update User States in Mixpanel
                    mixpanel.getPeople().identify(mixpanel.getDistinctId());
                    mixpanel.getPeople().set(getResources().
                                    getString(R.string.kMixDriverPassengerStatus),
                                        getResources().getString(R.string.kMixDriver));
                    mixpanel.getPeople().set(getResources().
                                    getString(R.string.kMixDriverPassengerStatusSetDate),
                                            Calendar.getInstance().getTime());
                    // A driver has no passenger mode, so the passenger status property is removed
                    // from the profile.
                    mixpanel.getPeople().unset(getResources().
                                    getString(R.string.kMixPassengerStatus));

                    // Record Trip Type Status
                    try {
                        JSONObject props = new JSONObject();
                        props.put(getResources().getString(R.string.kMixMode),
                                getResources().getString(R.string.kMixDriver));
                        mixpanel.track(getResources().
                                getString(R.string.kMixDriverPassengerStatus), props);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Cancel the current trip (if any)
                TaldaroTrip ht = Proxy.getInstance().retrieveCurrentTrip(getApplicationContext());

                // The cancel request goes to TaldaroSubmissionIntentService with the trip id and
                // "cancel_event" as the intent type.
                if (ht != null) {
                    // The trip id comes from the trip stored through the proxy; without a stored
                    // trip, no service call is made.
                    String tId = ht.getId();
                    Intent si = new Intent(getApplicationContext(), TaldaroSubmissionIntentService.class);
                    si.putExtra("trip_id", tId);
                    si.putExtra("intent_type", "cancel_event");
                    startService(si);
                }

            }
        });

        // The spinner positions map to "walking" at 0 and "driving" at 1; the selection handlers
        // and the switch handler depend on this order.
        passengerTypeSpinner = (Spinner)findViewById(R.id.passenger_type_spinner);
        List<Integer> items = new ArrayList<Integer>();
        items.add(R.drawable.walking);
        items.add(R.drawable.driving);

        TaldaroPassengerTypeAdapter selectorAdapter = new TaldaroPassengerTypeAdapter(
                this, R.layout.passenger_type_item, items);

        passengerTypeSpinner.setAdapter(selectorAdapter);
        // Any stored value other than "walking" selects the driving entry.
        if (Proxy.getInstance().getPassengerType(getApplicationContext()).equals("walking")) {
            passengerTypeSpinner.setSelection(0);
        } else {
            passengerTypeSpinner.setSelection(1);
        }

        passengerTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Update User States in Mixpanel
                mixpanel.getPeople().identify(mixpanel.getDistinctId());

                // Check on set mode
                if (position == 0) {
                    // These strings are exactly what the check above compares against when the
                    // spinner is rebuilt.
                    Proxy.getInstance().setPassengerType("walking", getApplicationContext());
                    mixpanel.getPeople().
                            set(getResources().getString(R.string.kMixPassengerStatus),
                                    getResources().getString(R.string.kMixPassengerWalking));

                    // Track
                    try {
                        JSONObject props = new JSONObject();
                        props.put(getResources().getString(R.string.kMixMode),
                                getResources().getString(R.string.kMixPassengerWalking));
                        mixpanel.track(getResources().getString(R.string.kMixSetPassengerStatus),
                                props);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Proxy.getInstance().setPassengerType("driving", getApplicationContext());
                    mixpanel.getPeople().
                            set(getResources().getString(R.string.kMixPassengerStatus),
                                    getResources().getString(R.string.kMixPassengerDriving));

                    // Track
                    try {
                        JSONObject props = new JSONObject();
                        props.put(getResources().getString(R.string.kMixMode),
                                getResources().getString(R.string.kMixPassengerDriving));
                        mixpanel.track(getResources().getString(R.string.kMixSetPassengerStatus),
                                props);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Hide passenger mode tooltip
                hidePassengerTypeToolTip();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                // Hide passenger mode tooltip
                hidePassengerTypeToolTip();
            }
        });



        // The spinner is shown only for passengers; otherwise its visibility is left as it is.
        if (userType != null &&
                userType.equals(getResources().getString(R.string.passenger_state))) {
            passengerTypeSpinner.setVisibility(View.VISIBLE);
        }


    }


	/* 
	 * User has selected a user type. Update the activity with this.
	 * 
	 */
	@Override
	public void onUserTypeSelected(String uType) {

        // Show the switcher button
        switchButton.setVisibility(View.VISIBLE);

		// Set the label
        mUserTypeLabel.startAnimation(
                AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.down_in));
		// Called back by ControlsFragment after a choice. It relies on handleUserType having
		// already set the label, icon, switch button and spinner fields, and on mMenu having been
		// created.
		mUserTypeLabel.setText(userTypeToLabel(uType));

        // Set the icon
        iAmAIcon.startAnimation(
                AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.down_in));
        iAmAIcon.setVisibility(View.VISIBLE);
        iAmAIcon.setImageDrawable(userTypeToDrawable(uType));

        // Walking/driving mode only applies to passengers, so only they see the spinner.
        if (uType.equals(getResources().getString(R.string.passenger_state))) {

            passengerTypeSpinner.startAnimation(
                    AnimationUtils.loadAnimation(getApplicationContext(), R.anim.down_in));
            passengerTypeSpinner.setVisibility(View.VISIBLE);
        }

		// Save user type
        getProxy().setUserType(uType, getApplicationContext());

		// Hide user type options
		ControlsFragment cFrag = (ControlsFragment) getSupportFragmentManager().
															findFragmentById(R.id.buttons_fragment);
        cFrag.getView().setVisibility(View.GONE);

        // Show the latest menu options
        mMenu.getItem(3).setVisible(true);
		
		// Load locations
		loadLocationsTask();


    }

    /**
     * Maps a state string to its display label, or to "" when it is neither type; uType must be
     * non-null because equals is called on it.
     */
    public String userTypeToLabel(String uType) {

        return (uType.equals(getResources().getString(R.string.driver_state)) ?
                getResources().getString(R.string.driver_label) :
                (uType.equals(getResources().getString(R.string.passenger_state)) ?
                        getResources().getString(R.string.passenger_label) : ""));

    }

    /**
     * Returns null for an unknown type, which clears the icon when passed to setImageDrawable.
     */
    public Drawable userTypeToDrawable(String uType) {

        return (uType.equals(getResources().getString(R.string.driver_state)) ?
                getResources().getDrawable(R.drawable.driver_alternate) :
                (uType.equals(getResources().getString(R.string.passenger_state)) ? getResources().getDrawable(R.drawable.passenger_alternate) : null));

    }

	
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		// Order: warn if offline, then re-check Play Services, which also refreshes the map
		// fragment reference and the status code that later gates depend on. Next, sync the
		// messenger with the app-wide loading flag so a load started earlier still shows. Finally,
		// rebuild the menu so its time-based items are recomputed.
		super.onResume();
	
		// Check if the network is available
		handleNetwork();
		
		// Check for Google Play Service Availability
		checkGooglePlayServiceAvailability(ERROR_DIALOG_ON_RESUME_REQUEST_CODE);
		
		// Handle messenger
		if(((TaldaroApp)getApplicationContext()).isLoadingLocations())
			messengerLayout.setVisibility(View.VISIBLE);
		else
			messengerLayout.setVisibility(View.GONE);

        // Handle the info window suppression
        if (((TaldaroApp)getApplicationContext()).isInfoWindowShowing()) {
            // Keeps the selector hidden while an info window is marked as showing in TaldaroApp.
            hideIamALayout();
        }


		// Refresh styling for ActionBar menu
		invalidateOptionsMenu();

	}

	@Override
	public void onDestroy() {

		// Cancels the trip-expiry alarm and sends queued analytics before the activity is torn
		// down.
		TaldaroAlarms.unregisterExpireTripAlarm(getApplicationContext());
        mixpanel.flush();
		super.onDestroy();


	}

	
	@Override
	protected void onPause() {
		
		super.onPause();
		
			// The dialog is dismissed when the activity pauses. Because playServicesWarningShown
			// stays true, the next onResume will not show it again even if the error remains.
			if ((errorDialog != null) && errorDialog.isShowing()) {
				errorDialog.dismiss();
			}

	}
	
	
	/* 
	 * Load all location data asynchronously
	 * 
	 * 
	 */
	protected void loadLocationsTask() {
		
		// Starts a load only for a valid type, with Play Services available, a stored email and no
		// load already running. The app-wide flag is set before the request to block concurrent
		// loads. The error listener clears it, and so does a response that parses to a map.
		final String userType = getProxy().getUserType(getApplicationContext());
        String userStoredEmail = getProxy().retrieveUserEmail(getApplicationContext());

        if ((userType != null &&
                (userType.equals(getResources().getString(R.string.driver_state)) ||
                        userType.equals(getResources().getString(R.string.passenger_state))))
                        && !((TaldaroApp)getApplicationContext()).isLoadingLocations()
                        && (playServicesStatusCode == ConnectionResult.SUCCESS)
                        && (userStoredEmail != null)) {

            // Hide passenger mode tooltip
            hidePassengerTypeToolTip();

            // Show messenger
			((TaldaroApp)getApplicationContext()).setLoadingLocations(true);
			// Shows the messenger while the request is in flight.
			messengerLayout.setVisibility(View.VISIBLE);
			messengerLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fast_fade_in));

			// Load the app's shared volley request queue
			if (locationsVolley == null) {
				// Reuses the shared queue so that requests with this activity's TAG go through one
				// place.
				locationsVolley = VolleySingleton.getInstance(getApplicationContext()).getRequestQueue();
			}

			// Load the locations
            Proxy.getInstance().getAllLocations(
            		getApplicationContext(),
                	locationsVolley,
                	TAG,

                	new Response.Listener<String>() {
                		@Override
                		public void onResponse(String result) {

                			// The body is parsed as a map from string keys to TaldaroLocation
                			// values.
                			final GsonBuilder gsonb = new GsonBuilder();
                			final Gson gson = gsonb.create();
                			final Type hashType = new TypeToken<HashMap<String, TaldaroLocation>>(){}.getType();
                			// The server returns an object keyed by string with TaldaroLocation
                			// values. Gson yields null for an empty or JSON-null body, which is
                			// handled as a retrieval failure.
                			final HashMap<String, TaldaroLocation> locations = gson.fromJson(result, hashType);

                			// On success, the locations are persisted, drawn on the map and
                			// stamped with a sync date; locationsLoadedRecently and
                			// locationsLoadedJustAboutNow read that date.
                			if (locations != null) {
                				
                				// Store locations
                				Proxy.getInstance().setLocations(locations, getApplicationContext());

                				taldaroMapFragment.displayLocations(locations, true);
                				((TaldaroApp)getApplicationContext()).setLoadingLocations(false);

                				// Store location sync date
							    Proxy.getInstance().storeLocationSyncDate(getApplicationContext());
                				
                			} else {
                				displayMessageToast(R.string.locations_retrieval_issue);
                			}

                			// Dismiss messenger
                    		wrActivity.get().messengerLayout.setVisibility(View.GONE);
                    		// The messenger is reached through the static weak reference set in
                    		// onCreate.
                    		wrActivity.get().messengerLayout.
                    			startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out));

                            // Show passenger mode tooltip
                            if (userType.equals(getResources().getString(R.string.passenger_state)) &&
                                    !((TaldaroApp)getApplicationContext()).toolTipWasShown()) {


                                    // The automatic tooltip after a load appears once per
                                    // TaldaroApp instance, tracked by toolTipWasShown; the switch
                                    // button shows it regardless of that flag.
                                    showPassengerTypeToolTip();

                            }

					        // Refresh styling for ActionBar menu
					        resetActionBar();
                		}
                	}, 

                	new Response.ErrorListener() { 
                		@Override
                		public void onErrorResponse(VolleyError error) {
                			
                			((TaldaroApp)getApplicationContext()).setLoadingLocations(false);
                			
                			// Dismiss messenger
                    		wrActivity.get().messengerLayout.setVisibility(View.GONE);
                    		wrActivity.get().messengerLayout.
                    			startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out));
            				

                			// A failed request shows the same toast as a response that could not
                			// be parsed.
                			displayMessageToast(R.string.locations_retrieval_issue);

                            // Refresh styling for ActionBar menu
                            resetActionBar();
                		}
                	});
    	}
	}
	
	
	/**
	 * Acts only when the selector is visible. The info-window flag it sets makes onResume keep the
	 * selector hidden.
	 */
	public void hideIamALayout() {
        final RelativeLayout iAmLayout = (RelativeLayout) findViewById(R.id.user_type_layout);
		if (iAmLayout.getVisibility() != View.GONE) {
            ((TaldaroApp)getApplicationContext()).setInfoWindowIsShowing(true);
			iAmLayout.setVisibility(View.GONE);
			iAmLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.up_out));

            // Hide passenger mode tooltip
            hidePassengerTypeToolTip();
		}
	}
	
	
	/**
	 * Shown only with Play Services success and a stored email. It clears the info-window flag
	 * that hideIamALayout set.
	 */
	public void showIamALayout() {

		if ((playServicesStatusCode == ConnectionResult.SUCCESS) &&
                (getProxy().retrieveUserEmail(getApplicationContext()) != null)) {

            final RelativeLayout iAmLayout =
                        (RelativeLayout) findViewById(R.id.user_type_layout);
            if (iAmLayout.getVisibility() == View.GONE) {
                ((TaldaroApp)getApplicationContext()).setInfoWindowIsShowing(false);
                iAmLayout.setVisibility(View.VISIBLE);
                iAmLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.down_in));
            }
		}	
	}

    /**
     * Same as showIamALayout but without the Play Services and email checks and without the
     * slide-in animation.
     */
    public void showIamALayoutFlat() {

            final RelativeLayout iAmLayout =
                    (RelativeLayout) findViewById(R.id.user_type_layout);
            if (iAmLayout.getVisibility() == View.GONE) {
                ((TaldaroApp)getApplicationContext()).setInfoWindowIsShowing(false);
                iAmLayout.setVisibility(View.VISIBLE);
            }
    }
	
	/**
	 * Has three outcomes: success, a recoverable error (the dialog is shown once), or an
	 * unrecoverable error (a toast is shown). Each outcome stores the status code that gates
	 * loading, the drawer and the selector.
	 */
	private void checkGooglePlayServiceAvailability(int requestCode) {
		playServicesStatusCode = GooglePlayServicesUtil.
									isGooglePlayServicesAvailable(getBaseContext());

		if (playServicesStatusCode == ConnectionResult.SUCCESS) {
		
			// Google Play Services is Available. Run setup here
			handleFragments();
			// Recovery after an earlier error dialog: the map fragment is restarted and the type
			// UI is rebuilt, since both were skipped or hidden while the error lasted.
			if (playServicesWarningShown) {
				taldaroMapFragment.onStart();
                handleUserType();
				playServicesWarningShown = false;
			}

            // Update Mixpanel data
            mixpanel.getPeople().identify(mixpanel.getDistinctId());
            try {
                JSONObject props = new JSONObject();
                props.put(getResources().getString(R.string.kMixLocationServices),
                        getResources().getString(R.string.kMixOn));
                mixpanel.registerSuperProperties(props);
                mixpanel.getPeople().
                        set(getResources().getString(R.string.kMixLocationServices),
                                getResources().getString(R.string.kMixOn));
                mixpanel.getPeople().set(getResources().getString(R.string.kMixLocationServicesSet),
                        Calendar.getInstance().getTime());
            } catch (JSONException e) {
                e.printStackTrace();
            }

		} else if (GooglePlayServicesUtil.
				isUserRecoverableError(playServicesStatusCode)) {

            // Hide IAmALayout
            hideIamALayout();

            // Hide the selector layout
            ControlsFragment cFrag = (ControlsFragment) getSupportFragmentManager().
                    findFragmentById(R.id.buttons_fragment);
            // The type selector is hidden as well, so no type can be chosen while location
            // services are unavailable.
            cFrag.getView().startAnimation(
                    AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.toggle_out_vertical));
            cFrag.getView().setVisibility(View.GONE);

			// Show the Google Play Services error dialog only once
			if (!playServicesWarningShown) {
		
				// Built with the request code passed in; onPause dismisses it when the activity
				// pauses.
				errorDialog = GooglePlayServicesUtil.
								getErrorDialog(playServicesStatusCode, this, requestCode);
				errorDialog.show();
				playServicesWarningShown = true;
			}
		} else {
		
			// Google Play Services is not available and an error dialog cannot be created
            displayMessageToast(R.string.no_location);

            // Update Mixpanel data
            mixpanel.getPeople().identify(mixpanel.getDistinctId());
            try {
                JSONObject props = new JSONObject();
                props.put(getResources().getString(R.string.kMixLocationServices),
                        getResources().getString(R.string.kMixOff));
                mixpanel.registerSuperProperties(props);
                mixpanel.getPeople().
                        set(getResources().getString(R.string.kMixLocationServices),
                                getResources().getString(R.string.kMixOff));
                mixpanel.getPeople().set(getResources().getString(R.string.kMixLocationServicesSet),
                        Calendar.getInstance().getTime());
                mixpanel.getPeople().
                        set(getResources().getString(R.string.kMixLastSeenLocationServicesError),
                                Calendar.getInstance().getTime());

            } catch (JSONException e) {
                e.printStackTrace();
            }

		}
	}

	/**
	 * minutesBetween counts whole minutes, truncating any remainder. If location_refresh were 30,
	 * a sync 30 minutes 59 seconds ago gives 30 and returns true, while 31 minutes returns false.
	 * With no stored sync date, it returns false.
	 */
	public boolean locationsLoadedRecently() {

		boolean loaded = false;

		DateTime current = new DateTime();
		DateTime lastSync = Proxy.getInstance().getLocationSyncDate(getApplicationContext());

		if (lastSync != null) {

			Minutes m = Minutes.minutesBetween(lastSync, current);
	    	int minutes = m.getMinutes();

    		if (minutes <= getResources().getInteger(R.integer.location_refresh)) {
    			
    			loaded = true;
    		}
    	}

    	return loaded;
	}

    /**
     * Same check as locationsLoadedRecently, measured in whole seconds against rotation_refresh;
     * it returns false when no sync date is stored.
     */
    public boolean locationsLoadedJustAboutNow() {

        boolean loaded = false;

        DateTime current = new DateTime();
        DateTime lastSync = Proxy.getInstance().getLocationSyncDate(getApplicationContext());

        if (lastSync != null) {

            Seconds s = Seconds.secondsBetween(lastSync, current);
            int seconds = s.getSeconds();

            if (seconds <= getResources().getInteger(R.integer.rotation_refresh)) {

                loaded = true;
            }
        }

        return loaded;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Any item click from an adapter view using this listener closes the drawer; the clicked
        // position is not used.
        mDrawerLayout.closeDrawer(Gravity.LEFT);

    }

    @Override
    public void onClick(View view) {



    }

    @Override
    public void onToolTipViewClicked(ToolTipView toolTipView) {

        // Do nothing here

    }

    /**
     * Anchors the hint to the passenger spinner and marks it shown in TaldaroApp, which stops the
     * post-load path from showing it again in the same process.
     */
    private void showPassengerTypeToolTip() {

        ToolTipRelativeLayout toolTipRelativeLayout =
                (ToolTipRelativeLayout) findViewById(R.id.passengerTooltTip);
        passengerToolTipView = toolTipRelativeLayout.showToolTipForView(
                new ToolTip()
                        .withText(R.string.tt_passenger_type, getTypeface())
                        .withColor(getResources().getColor(R.color.messenger_background_opaque))
                        .withShadow(false)
                        .withAnimationType(102),
                findViewById(R.id.passenger_type_spinner));
        passengerToolTipView.setOnToolTipViewClickedListener(this);
        ((TaldaroApp)getApplicationContext()).setToolTipWasShown(true);
    }

    /**
     * The null check makes repeated calls harmless, and clearing the field lets the next show
     * start fresh.
     */
    private void hidePassengerTypeToolTip() {
        if (passengerToolTipView != null) {
            passengerToolTipView.remove();
            passengerToolTipView = null;
        }
    }
}
