/*
 * A preference category whose title text is recolored: opaque 0xFF1B5E20 when
 * ThemeUtils.isLightTheme returns true, opaque 0xFF00CDCD otherwise. Every constructor reads that
 * flag once, and the color is applied both when the view is created and on each bind.
 */
package org.test.flashtest.pref.control;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.test.flashtest.util.ThemeUtils;

public class ColorTitlePreferenceCategory extends PreferenceCategory {

	private boolean darkTheme;
	
	public ColorTitlePreferenceCategory(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		loadTheme(context);
	}

	public ColorTitlePreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadTheme(context);
	}

	public ColorTitlePreferenceCategory(Context context) {
		super(context);
		loadTheme(context);
	}
	
	private void loadTheme(Context context) {
		darkTheme = ThemeUtils.isLightTheme(context);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView tv = (TextView)view.findViewById(android.R.id.title);
		if (tv != null) {
			if (darkTheme) {
				tv.setTextColor(0xFF1B5E20);
			} else {
				tv.setTextColor(0xFF00CDCD);
			}
		}
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		// Coloring at creation as well as in onBindView gives the title its color from the first
		// inflation. A missing title view is skipped without error.
		View v = super.onCreateView(parent);
		TextView tv = (TextView)v.findViewById(android.R.id.title);
		if (tv != null) {
			if (darkTheme) {
				tv.setTextColor(0xFF1B5E20);
			} else {
				tv.setTextColor(0xFF00CDCD);
			}
		}
		return v;
	}
}
