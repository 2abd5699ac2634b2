/*
 * A checkbox preference whose summary is an icon drawn inline instead of text. Each constructor
 * calls buildIconSummary after the superclass constructor, so this summary replaces any summary
 * set from XML attributes.
 */
package org.test.flashtest.pref.tools;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import app.bitmapcache.ViewerSettings;

import org.dalvero.zipperplus.R;

public class CustomHiddenMenuPreference extends CheckBoxPreference {

	private void buildIconSummary(Context context) {
		Drawable iconDr;
		// A appTheme setting of 2 or more selects the dark icon variant.
		if (ViewerSettings.getInstance().appTheme >= 2) {
			iconDr = context.getResources().getDrawable(R.drawable.circle_menu_text_icon_dark);
		} else {
			iconDr = context.getResources().getDrawable(R.drawable.circle_menu_text_icon);
		}
		// The drawable is given its intrinsic size because ImageSpan draws it using its bounds;
		// with empty bounds nothing would show.
		iconDr.setBounds(0, 0, iconDr.getIntrinsicWidth(), iconDr.getIntrinsicHeight());
		ImageSpan span = new ImageSpan(iconDr, ImageSpan.ALIGN_BASELINE);
		String spaceStr = new String("   ");
		// "   " plus "  " gives five spaces, at indices 0 to 4.
		spaceStr += "  ";
		SpannableStringBuilder ssb = new SpannableStringBuilder(spaceStr);
		// The span covers only the last space, range 4 to 5, so the four plain spaces before it
		// pad the icon from the left.
		ssb.setSpan(span, ssb.length() - 1, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		setSummary(ssb);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CustomHiddenMenuPreference(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		buildIconSummary(context);
	}

	public CustomHiddenMenuPreference(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		buildIconSummary(context);
	}

	public CustomHiddenMenuPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildIconSummary(context);
	}

	public CustomHiddenMenuPreference(Context context) {
		super(context);
		buildIconSummary(context);
	}
}
