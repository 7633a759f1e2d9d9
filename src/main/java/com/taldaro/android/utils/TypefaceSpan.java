/*
 * Metric-affecting span that holds one typeface loaded from the assets and sets it on the paint
 * for both measuring and drawing.
 */
package com.taldaro.android.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws the spanned text in a font from assets/fonts, named without its .ttf ending.
 */
public class TypefaceSpan extends MetricAffectingSpan {

	private final Typeface typeface;

	public TypefaceSpan(Context context, String fontName) {
		// A font name of X resolves to fonts/X.ttf, and each span loads its own Typeface from that
		// path.
		typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
				"fonts/" + fontName + ".ttf");
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		// Setting the face while measuring, as well as while drawing, keeps the measured widths in
		// line with the glyphs that are drawn.
		apply(paint);
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		apply(paint);
	}

	private void apply(Paint paint) {
		paint.setTypeface(typeface);
	}
}
