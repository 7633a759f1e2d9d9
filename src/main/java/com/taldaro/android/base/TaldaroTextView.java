/*
 * Text view that loads its typeface from the app's assets in the constructor and applies it in the
 * regular style.
 */
package com.taldaro.android.base;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view, drawn in its Titillium typeface.
 */
public class TaldaroTextView extends TextView {

	public TaldaroTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/TitilliumWeb-Regular.ttf"));
	}
}
