/*
 * Shows the help screen by rendering an HTML string resource into a text view, with its inline
 * images looked up as drawables by getDrawable and its links made tappable; the up arrow closes
 * the screen.
 */
package com.taldaro.android;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.taldaro.android.base.TaldaroBaseActivity;

/**
 * Displays help about Taldaro to users.
 *
 */
public class TaldaroHelpActivity extends TaldaroBaseActivity implements Html.ImageGetter
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taldaro_help_activity);
		setupActionBar();
		
		TextView htmlText = (TextView)findViewById(R.id.taldaroHelpText);
		// Passing this as the image getter makes every img source in the HTML go through
		// getDrawable below.
		htmlText.setText(Html.fromHtml(getString(R.string.taldaro_help_html), this, null));
		htmlText.setTypeface(this.getTypeface());
		// Without LinkMovementMethod the links would render but would not respond to taps.
		htmlText.setMovementMethod(LinkMovementMethod.getInstance());
		
		// MIXPANEL - Viewed Page
		mixpanel.track(getResources().getString(R.string.kMixViewedHelpPage), null);		
	}

	/**
	 * Setup the Action Bar given the selected theme.
	 */
	private void setupActionBar()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public Drawable getDrawable(String source) {
		// The img source is treated as a drawable resource name in this package; a name with no
		// match gives id 0, and getDrawable then throws Resources.NotFoundException.
		int id = getResources().getIdentifier(source, "drawable", "com.taldaro.android");
		Drawable d = getResources().getDrawable(id);
		// Html draws the image within these bounds, so setting them to the intrinsic size shows it
		// at its natural dimensions instead of zero size.
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		return d;
	}
}
