/*
 * Shortcut adapter that shows each item as a centred icon only. It reuses recycled ImageViews, and
 * getView never shows a title.
 */
package org.test.flashtest.browser.copy;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.dialog.DialogHelper;

import org.test.flashtest.util.DeviceUtil;

public class FileBrowserShortCutAdapter extends ShortCutAdapter {

	private boolean lightTheme;

	public FileBrowserShortCutAdapter(Context context, int itemHeight, boolean showTitle) {
		super(context, itemHeight, showTitle);
		lightTheme = DeviceUtil.isLightTheme(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView v;
		// A new view fills its cell and shrinks the icon to fit inside it.
		if (convertView == null) {
			v = new ImageView(this.context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.CENTER;
			v.setLayoutParams(params);
			v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		} else {
			v = (ImageView) convertView;
		}
		// A null item leaves a recycled view showing the icon it had before.
		ShortCutItem sci = (ShortCutItem) getItem(position);
		if (sci != null) {
			// Each item shows its own icon, in the style its list chose for the theme.
			v.setImageResource(sci.iconRes);
		}
		return v;
	}

}
