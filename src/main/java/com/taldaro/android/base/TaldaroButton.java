/*
 * Button that loads its typeface from the app's assets in the constructor and applies it with the
 * bold style.
 */
package com.taldaro.android.base;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's button, drawn in its Titillium typeface.
 */
public class TaldaroButton extends Button {

	public TaldaroButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Each instance reads the font asset again, and BOLD is applied on top of the regular
		// face.
		setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/TitilliumWeb-Regular.ttf"), Typeface.BOLD);
	}
}
