/*
 * Array adapter for a popup list of labelled paths, where each row shows an optional icon and a
 * label. Rows are inflated from sdcardstatus_sdcard_popup, and their views are kept in a
 * PopupViewHolder so recycled rows are rebound without new lookups.
 */
package org.test.flashtest.sdcardstatus.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.dalvero.zipperplus.R;

public class SDCardListPopupAdapter extends ArrayAdapter<SDCardListPopupAdapter.PopupItem> {
	private LayoutInflater inflater;

	/**
	 * The path is stored with each item but is not shown in the row.
	 */
	public static class PopupItem {
		String label;
		String path;
		int iconRes;

		public PopupItem(String label, String path, int iconRes) {
			this.label = label;
			this.path = path;
			this.iconRes = iconRes;
		}
	}

	public SDCardListPopupAdapter(Context context, int textViewResourceId, List<PopupItem> objects) {
		super(context, textViewResourceId, objects);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;
		final PopupViewHolder holder;
		if (convertView == null) {
			view = inflater.inflate(R.layout.sdcardstatus_sdcard_popup, parent, false);
			holder = new PopupViewHolder();
			holder.iconView = (ImageView) view.findViewById(R.id.iconIv);
			holder.labelView = (TextView) view.findViewById(R.id.labelTv);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (PopupViewHolder) view.getTag();
		}

		PopupItem item = (position >= 0 && position < getCount()) ? getItem(position) : null;
		if (item != null) {
			// An iconRes of 0 or below means no icon; the image is cleared so a recycled row does
			// not keep its previous icon.
			if (item.iconRes > 0)
				holder.iconView.setImageResource(item.iconRes);
			else
				holder.iconView.setImageBitmap(null);
			holder.labelView.setText(item.label);
		}
		return view;
	}

	class PopupViewHolder {
		ImageView iconView;
		TextView labelView;
	}
}
