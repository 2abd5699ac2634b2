/*
 * Shows a dialog without a title that lists ListItem entries and reports the chosen item's order
 * through a ResultCallback, or null when the dialog is cancelled. Items given before onCreate are
 * held by the dialog and handed to the inner ItemAdapter when the view is built; after that,
 * setItems goes straight to the adapter, and the created flag picks the route. The adapter splits
 * each label into a title and an optional content line. On a click it dismisses the dialog, shows
 * a toast when the label's last line is internal storage or an external SD card, and then fires
 * the callback once.
 */
package org.test.flashtest.systeminfo;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.ListItem;
import app.mount.StorageHelper;

import callback.ResultCallback;

import java.io.File;
import java.util.List;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

public class SystemDetailDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener {

	private Context context;
	private ListView listView;
	private ItemAdapter adapter;
	private List items;
	private LayoutInflater inflater;
	private Object tag;
	/**
	 * Cleared after its first call, whether from a click or a cancel, so the caller hears at most
	 * one result.
	 */
	private ResultCallback callback;
	private boolean created = false;
	private boolean lightTheme;
	/**
	 * Time of the last accepted click in milliseconds; the adapter uses it to drop clicks that
	 * come less than one second apart.
	 */
	private long lastClickTime = 0;

	public SystemDetailDialog(Context context, List items, ResultCallback callback) {
		super(context);
		this.context = context;
		this.items = items;
		this.callback = callback;
		this.setOnCancelListener(this);
	}

	/**
	 * Set callback that receives the clicked item's value, or null on cancel
	 *
	 * @param callback
	 */
	public void setCallback(ResultCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Dismissing after a click does not fire this listener, so null reaches the caller only
		// when the dialog is cancelled.
		if (callback != null) {
			callback.run(null);
			callback = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		lightTheme = DeviceUtil.isLightTheme(context);
		// The layout is chosen by the device theme; both layouts must hold a ListView with the id
		// listview.
		if (!lightTheme)
			setContentView(R.layout.system_detail_dialog);
		else
			setContentView(R.layout.system_detail_dialog_light);

		listView = (ListView) findViewById(R.id.listview);
		adapter = new ItemAdapter();
		adapter.setItems(items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);

		setOnCancelListener(this);
		// getView inflates its rows with this inflater, so it must be set before the list builds
		// its first row.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		created = true;
		// From here on the items live only in the adapter, and setItems sends new lists there
		// because created is now true.
		items = null;

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	/** put items to the list */
	private class ItemAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		private List items;
		private ImageView iconView;
		private TextView titleView;
		private TextView contentView;

		public ListItem getItem(int position) {
			if (items != null && position >= 0 && position < items.size())
				return (ListItem) items.get(position);
			else
				return null;
		}

		public void setItems(List items) {
			this.items = items;
			notifyDataSetChanged();
		}

		public long getItemId(int position) {
			return position;
		}

		public int getCount() {
			return items == null ? 0 : items.size();
		}

		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.system_detail_item, parent, false);
				view = layout;
			} else {
				view = (LinearLayout) view;
			}

			iconView = (ImageView) view.findViewById(R.id.iconIv);
			titleView = (TextView) view.findViewById(R.id.titleTv);
			contentView = (TextView) view.findViewById(R.id.contentTv);

			ListItem item = getItem(position);
			if (item != null) {
				if (item.icon != null)
					iconView.setImageDrawable(item.icon);
				else
					iconView.setImageDrawable(null);

				// first line is the title, the rest is the content
				int idx = item.label.toString().indexOf('\n');
				// Because the test is idx > 0, a label that starts with a newline keeps its whole
				// text as the title. Example: "SD card\n/mnt/a" shows the title "SD card" and the
				// content "/mnt/a".
				if (idx > 0) {
					titleView.setText(item.label.toString().substring(0, idx).trim());
					contentView.setText(item.label.toString().substring(idx + 1).trim());
					contentView.setVisibility(View.VISIBLE);
				} else {
					titleView.setText(item.label);
					contentView.setVisibility(View.GONE);
				}

			}

			return view;
		}


		@Override
		public void onItemClick(AdapterView parent, View v, int position, long id) {
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastClickTime < 1000L) // ignore click for 1
														// second
				return;
			lastClickTime = currentTime;

			ListItem item = getItem(position);
			if (item != null) {
				// The dialog closes before the callback runs, and dismiss does not call onCancel,
				// so the caller gets the order, not null.
				dismiss();
				if (callback != null) {

					if (item.label != null && StringUtils.isNotEmpty(item.label.toString())) {
						String path = item.label.toString();
						// Only the text after the last newline is treated as a path; substring
						// keeps the newline itself, which trim then removes. A label without a
						// newline is used whole.
						int idx = path.lastIndexOf("\n");
						if (idx >= 0) {
							path = path.substring(idx).trim();
						}
						// At most one toast is shown: internal storage is checked first, and a
						// path that matches neither shows nothing.
						if (StorageHelper.isInternalStorage(new File(path))) {
							Toasts.showResToastDuration(getContext(), R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
						} else if (StorageHelper.isExternalSdcard(new File(path))) {
							Toasts.showResToastDuration(getContext(), R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
						}
					}

					callback.run(item.order);
					callback = null;
				}
			}
		}
	}

	public void setItems(List items) {
		// Before onCreate the list is kept for it; afterwards the adapter takes the list and
		// refreshes the rows shown.
		if (created)
			adapter.setItems(items);
		else
			this.items = items;
	}

	public void scrollToTop() {
		// listView exists only after onCreate, so a call before that does nothing.
		if (created) {
			listView.setSelection(0);
		}
	}

}
