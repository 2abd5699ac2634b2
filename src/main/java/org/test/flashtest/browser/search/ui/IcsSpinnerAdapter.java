/*
 * Adapts an array of strings to a spinner, inflating the platform simple_spinner_item TextView for
 * both the closed view and the dropdown rows. Dropdown rows are 48dp tall, centered vertically and
 * padded 5dp on both sides. Text color follows the darkTheme flag and is set only when a view is
 * inflated, so a recycled view keeps the styling it was created with.
 */
package org.test.flashtest.browser.search.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.DensityUtil;

public class IcsSpinnerAdapter extends ArrayAdapter<String> {

	private Context context;
	private LayoutInflater inflater;
	private boolean darkTheme = false;

	public IcsSpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Affects only views inflated after this call, since recycled views are not restyled.
	 */
	public void setDarkTheme(boolean darkTheme) {
		this.darkTheme = darkTheme;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView v = null;
		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			v = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
			v.getLayoutParams().height = (int) DensityUtil.dpToPx(context, 48f);
			v.setGravity(Gravity.CENTER_VERTICAL);
			int pad = (int) DensityUtil.dpToPx(context, 5f);
			v.setPadding(pad, 0, pad, 0);
			if (!darkTheme) {
				// theme_light
				v.setTextColor(context.getResources().getColor(R.color.abs__primary_text_holo_dark));
			} else {
				// theme_dark
				v.setTextColor(context.getResources().getColor(R.color.abs__primary_text_holo_light));
			}
		} else {
			// The cast assumes the recycled view is a TextView inflated by this adapter.
			v = (TextView) convertView;
		}
		v.setText(this.getItem(position));
		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView v = null;
		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			v = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
			if (!darkTheme) {
				// theme_light
				v.setTextColor(context.getResources().getColor(R.color.abs__primary_text_holo_dark));
			} else {
				// theme_dark
				v.setTextColor(context.getResources().getColor(R.color.abs__primary_text_holo_light));
			}
		} else {
			// Recycled views keep the color chosen when they were first inflated.
			v = (TextView) convertView;
		}
		// Populate the view using the item for the given position
		v.setText(this.getItem(position));
		return v;
	}
}
