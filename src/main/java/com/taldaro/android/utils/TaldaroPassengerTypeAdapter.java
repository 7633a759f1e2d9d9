/*
 * Array adapter over drawable resource ids that shows each one as an image, using one layout for
 * both the closed spinner and its drop-down.
 */
package com.taldaro.android.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * Shows each passenger mode as its icon, the layout being a single ImageView.
 */
public class TaldaroPassengerTypeAdapter extends ArrayAdapter<Integer> {

	/**
	 * The adapter keeps its own copy of the layout id so it can inflate views itself instead of
	 * relying on the superclass's text-based view.
	 */
	private final int layout;

	public TaldaroPassengerTypeAdapter(Context context, int layout, List<Integer> drawables) {
		super(context, layout, drawables);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses convertView when one is passed in, and the cast requires the layout's root to be
		// an ImageView, otherwise it throws ClassCastException.
		ImageView icon = (ImageView) (convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(layout, parent, false));
		// getItem returns an Integer that is unboxed here, so a null entry in the list would
		// throw.
		icon.setImageResource(getItem(position));
		return icon;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// The drop-down rows use the same icon views as the closed spinner.
		return getView(position, convertView, parent);
	}
}
