/*
 * Shows a dialog without a title that lists ListItem entries, each with a path line, a label and a
 * summary, and reports the clicked item's order through a ResultCallback, or null on cancel. The
 * list comes in through setItems. Before onCreate it is held and passed to the inner ItemAdapter
 * when the view is built; afterwards it goes straight to the adapter, and the created flag chooses
 * the route. A click closes the dialog and fires the callback once.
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

import app.dialog.ListItem;

import callback.ResultCallback;

import java.util.List;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.StringUtils;

public class SystemNewDetailDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener {

	private Context context;
	private ListView listView;
	private ItemAdapter adapter;
	private List items;
	private LayoutInflater inflater;
	private Object tag;
	/**
	 * Set to null after it runs, so a click and a cancel cannot both report a result.
	 */
	private ResultCallback callback;
	private boolean created = false;
	/**
	 * Time of the last accepted click in milliseconds; the adapter reads it to drop clicks that
	 * come within one second of each other.
	 */
	private long lastClickTime = 0;

	public SystemNewDetailDialog(Context context, ResultCallback callback) {
		super(context);
		this.context = context;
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
		if (callback != null) {
			callback.run(null);
			callback = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.system_detail_dialog);

		listView = (ListView) findViewById(R.id.listview);
		adapter = new ItemAdapter();
		adapter.setItems(items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);

		setOnCancelListener(this);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		created = true;
		// From here on the items live only in the adapter, and later setItems calls go to it
		// directly.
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

		/**
		 * Stored in each row's tag so that recycled rows skip the findViewById lookups.
		 */
		class ViewHolder {
			ImageView icon;
			TextView upperTitle;
			TextView title;
			TextView content;
		}

		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder = null;
			if (view == null) {
				LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.system_new_detail_item, parent, false);
				view = layout;

				// create ViewHolder
				holder = new ViewHolder();
				holder.icon = (ImageView) view.findViewById(R.id.iconIv);
				holder.upperTitle = (TextView) view.findViewById(R.id.upperTitleTv);
				holder.title = (TextView) view.findViewById(R.id.titleTv);
				holder.content = (TextView) view.findViewById(R.id.contentTv);

				view.setTag(holder);
			} else {
				view = (LinearLayout) view;
				holder = (ViewHolder) view.getTag();
			}

			ListItem item = getItem(position);
			if (item != null) {
				// Set even when the icon is null, so a recycled row does not keep the previous
				// item's icon.
				holder.icon.setImageDrawable(item.icon);

				holder.title.setText(item.label);
				// An empty path or summary clears its field for the same reason: the row may still
				// show another item's text.
				if (StringUtils.isNotEmpty(item.path)) {
					holder.upperTitle.setText(item.path);
				} else {
					holder.upperTitle.setText("");
				}

				if (StringUtils.isNotEmpty(item.summary)) {
					holder.content.setText(item.summary);
				} else {
					holder.content.setText("");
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
				// The dialog closes first, and dismiss does not call onCancel, so the caller
				// receives item.order and not null.
				dismiss();
				if (callback != null) {
					callback.run(item.order);
					callback = null;
				}
			}
		}
	}

	public void setItems(List items) {
		// Before onCreate the list waits for it; afterwards the adapter redraws with the new list.
		if (created)
			adapter.setItems(items);
		else
			this.items = items;
	}

	public void scrollToTop() {
		// listView is only set in onCreate, so a call before that is ignored.
		if (created) {
			listView.setSelection(0);
		}
	}

}
