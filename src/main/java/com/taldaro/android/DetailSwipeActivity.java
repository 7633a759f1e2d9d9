/*
 * Hosts a three-page swipe view of trip, arrivals and predictions for the location passed in by
 * the launching intent. On resume it ends itself when the stored trip has expired, or when no trip
 * is stored but a trip view is still marked active. The pager's current page decides whether the
 * first menu item shows. A refresh tap swaps that menu item for a progress view and broadcasts a
 * location refresh event; resetActionBar collapses the progress view again once called.
 */
package com.taldaro.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.taldaro.android.base.TaldaroBaseActivity;
import com.taldaro.android.common.TaldaroLocation;
import com.taldaro.android.common.TaldaroTrip;
import com.taldaro.android.detailFragments.LocationPredictionsFragment;
import com.taldaro.android.detailFragments.LocationStatusFragment;
import com.taldaro.android.detailFragments.TripFragment;
import com.taldaro.android.proxy.Proxy;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DetailSwipeActivity extends TaldaroBaseActivity {

	SectionsPagerAdapter mSectionsPagerAdapter;
	public ViewPager mViewPager;
	private TaldaroLocation location;
	private String locationKey;
	private MenuItem menuItem;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.taldaro_detail_swipe_activity);

		Intent i = getIntent();
		// Both extras are read under keys taken from string resources, so the launching intent has
		// to use the same resources; a missing extra leaves the field null.
		setLocation((TaldaroLocation) i
				.getSerializableExtra(getResources().getString(R.string.selected_location)));
		setLocationKey(i
				.getStringExtra(getResources().getString(R.string.selected_location_key)));


		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		
		// Requests a fresh menu preparation now that mViewPager is set, because
		// onPrepareOptionsMenu reads the pager's current page.
		supportInvalidateOptionsMenu();
		
		// After the hour in default_trip_end, the activity opens on the predictions page instead
		// of the trip page; e.g. with a value of 18, opening at 19:05 gives hour 19 and shows page
		// 2, while 18:59 gives hour 18 and stays on page 0.
		if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > getResources().getInteger(R.integer.default_trip_end)) mViewPager.setCurrentItem(2);

		setupActionBar();

	}

	private void setupActionBar() {

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);


	}
	
	
	@Override
    protected void onResume() {
        super.onResume();
        
        //If the stored trip has expired, clear it and end the detail swipe activity
        TaldaroTrip cTrip = Proxy.getInstance().retrieveCurrentTrip(getApplicationContext());
        if (cTrip != null) {
        	Long arrivalTime = cTrip.getArrivalTime();
        	// Arrival times are compared in epoch seconds, so the millisecond clock is divided by
        	// 1000.
        	Long currentTime = (new Date().getTime()) / 1000;
        	int tripTimeout = getResources().getInteger(R.integer.trip_timeout);
        	// A trip counts as expired once its arrival is more than trip_timeout minutes in the
        	// past; e.g. with a timeout of 30, an arrival at second 1,000,000 expires once the
        	// current time passes 1,001,800. A null arrival time never expires.
        	if (arrivalTime != null && arrivalTime < (currentTime-(tripTimeout*TaldaroApp.SECONDS_PER_MINUTE))) {
        		//The trip expired
        		Proxy.getInstance().storeCurrentTrip(null, getApplicationContext()); //nullify the current trip 
                //Destroy the final Target Coordinates as well
        		Proxy.getInstance().storeTargetCoordinates(null, getApplicationContext());
        		// Clears the stored trip, the target coordinates and the location sync date before
        		// finishing, so the next screen starts without trip state.
        		Proxy.getInstance().resetLocationSyncDate(getApplicationContext());
        		this.finish();
        	}
         } else if (((TaldaroApp) getApplicationContext()).getTripActiveView() != -1) {
        	 //No stored trip but a trip view is still marked active – end the detail swipe activity
        	 this.finish();
         }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.detail_swipe, menu);
		return true;
	}
	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {


		// Item 0 is hidden only on the trip page, at index 0, and shown on the other two pages.
		if (mViewPager.getCurrentItem() == 0) {
			menu.getItem(0).setVisible(false);
		} else {
			menu.getItem(0).setVisible(true);
		}
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button closes this activity.
			finish();
			return true;
			
		case R.id.action_refresh:
			
			// While a load is already running the tap is consumed but does nothing, so repeated
			// taps do not stack broadcasts or progress views.
			if (!((TaldaroApp) getApplicationContext()).isLoadingLocations()) {
				replaceRefreshButton(item);
				Intent i = new Intent(TaldaroApp.LOCATION_REFRESH_EVENT);
				getApplicationContext().sendBroadcast(i);
			}
			
			return true;
			
		default:
			// Any other item goes to the base activity, whose result becomes the return value.
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}


	public TaldaroLocation getLocation() {
		return this.location;
	}

	public void setLocation(TaldaroLocation location) {
		this.location = location;
	}

	public String getLocationKey() {
		return locationKey;
	}

	public void setLocationKey(String locationKey) {
		this.locationKey = locationKey;
	}
	

	/**
	 * Builds pages on demand; each fragment gets ARG_SECTION_NUMBER as its 1-based position, e.g.
	 * the predictions page gets 3.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			Fragment fragment = null;

			switch (position) {

			case 0:
				fragment = new TripFragment();
				Bundle args = new Bundle();
				args.putInt(TaldaroApp.ARG_SECTION_NUMBER, position+1);
				fragment.setArguments(args);
				break;

			case 1:
				fragment = new LocationStatusFragment();

				args = new Bundle();
				args.putInt(TaldaroApp.ARG_SECTION_NUMBER, position+1);
				fragment.setArguments(args);
				break;

			// Every position other than 0 and 1 lands here, which with a count of 3 means only
			// position 2.
			default:
				fragment = new LocationPredictionsFragment();

				args = new Bundle();
				args.putInt(TaldaroApp.ARG_SECTION_NUMBER, position+1);
				fragment.setArguments(args);
				break;
			}


			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			// Titles are upper-cased with the default locale; a position outside 0 to 2 yields
			// null.
			String toReturn = null;
			switch (position) {
			case 0:
				toReturn = getString(R.string.trip).toUpperCase(l);
				break;
			case 1:
				toReturn = getString(R.string.arrivals).toUpperCase(l);
				break;
			case 2:
				toReturn = getString(R.string.predictions).toUpperCase(l);
				break;
				
			}
			return toReturn;

		}
	}
	
	/**
	 * Keeps the item so resetActionBar can later collapse the progress view; only the most recent
	 * refreshed item is remembered.
	 */
	void replaceRefreshButton(MenuItem item) {
		menuItem = item;
	    item.setActionView(R.layout.taldaro_progress);
	    item.expandActionView();
    }
	
	public void resetActionBar() {
		// Does nothing until a refresh has started, because menuItem stays null until
		// replaceRefreshButton runs.
		if (menuItem != null) {
			menuItem.collapseActionView();
			menuItem.setActionView(null);
		}
	}
	
}
