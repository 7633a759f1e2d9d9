/*
 * Base activity that subclasses extend for shared setup. In onCreate it gets a Mixpanel instance,
 * starts Crashlytics, loads the regular Titillium Web typeface from assets and applies it to the
 * title. Subclasses and their fragments read the typeface and analytics instance through getters.
 * The two toast methods show a long, vertically centred toast in that typeface, set bold.
 */
package com.taldaro.android.base;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.crashlytics.android.Crashlytics;
import com.taldaro.android.R;
import com.taldaro.android.proxy.Proxy;
import com.taldaro.android.utils.TypefaceSpan;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

public abstract class TaldaroBaseActivity extends SherlockFragmentActivity {

	/**
	 * Loaded in onCreate and null before that, so getTypeface and both toast methods depend on
	 * onCreate having run.
	 */
	private Typeface tf;

	protected MixpanelAPI mixpanel;
	
	public Typeface getTypeface() {
		return tf;
	}
	
	public Proxy getProxy() {
        return Proxy.getInstance();
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		// This runs before super.onCreate, so getMixpanelInstance returns null only until this
		// line has run.
		mixpanel = MixpanelAPI.getInstance(getApplicationContext(), getResources().getString(R.string.kMixToken));  
		
		Crashlytics.start(this);
    	super.onCreate(savedInstanceState);
		
		//Initialize Typeface on instantiation 
		tf = Typeface.createFromAsset(getAssets(), "fonts/TitilliumWeb-Regular.ttf");
		
		//Apply the custom font to the title
		SpannableString s = new SpannableString(getTitle());
		// The span covers the whole title, from 0 to its length; EXCLUSIVE_EXCLUSIVE keeps text
		// inserted at either edge out of the span.
		s.setSpan(new TypefaceSpan(this, "TitilliumWeb-Regular"), 0, s.length(),
		        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		setTitle(s);
	
		
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // Called after super.onPause, so the fade pair replaces the default animation for the
	    // transition away from this activity.
	    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	/**
	 * message is a string resource id, not text. Style 1 is Typeface.BOLD, and the toast is
	 * shifted 280 pixels down from the vertical centre.
	 */
	public void displayMessageToast(int message) {

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast,
		                               (ViewGroup) findViewById(R.id.toastLayout));
		TextView text = (TextView) layout.findViewById(R.id.toastText);
		text.setText(message);
		text.setTypeface(tf, 1);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 280);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	
	/**
	 * Same steps as displayMessageToast, but with the toast_green layout and the toastLayoutGreen
	 * root.
	 */
	public void displayMessageGreenToast(int message) {

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_green,
		                               (ViewGroup) findViewById(R.id.toastLayoutGreen));
		TextView text = (TextView) layout.findViewById(R.id.toastText);
		text.setText(message);
		text.setTypeface(tf, 1);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 280);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	
    @Override
    public void onStart() {
    	super.onStart();
    	
  
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	
		
    }
    
    public MixpanelAPI getMixpanelInstance()
    {
    	return mixpanel;
    }
    
}
