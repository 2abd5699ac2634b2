/*
 * Shows a list of ListItem labels in a rounded-corner dialog and reports the chosen item's order
 * through a ResultCallback, or null on cancel. Items, title text and title visibility may be set
 * before the dialog is created: the setters store the values and onCreate applies them. After
 * that, the created flag sends later calls straight to the views and adapter. MenuAdapter both
 * draws the rows and handles clicks, and it dismisses the dialog before running the callback.
 * clear() empties the list and resets the callback's extras, the tag, the icon and the state on
 * the same instance.
 */
package fc.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import app.dialog.ListItem;

import callback.ResultCallback;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;

public class FCContextMenuDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener {

	private Context context;
	private LayoutInflater inflater;

	/**
	 * Holds items given before onCreate; onCreate hands them to the adapter and then sets this
	 * field to null.
	 */
	private List pendingItems;

	private RelativeLayout titleBar;

	private ImageView logoView;

	private TextView titleView;

	private ListView listView;

	private ResultCallback resultCallback;

	/**
	 * Set at the end of onCreate; until then the view fields are null, so the setters only store
	 * their values.
	 */
	private boolean created = false;

	private boolean titleVisible = true;

	private Drawable icon;

	private String title = "";

	private MenuAdapter menuAdapter;

	private int state;

	/**
	 * Time of the last accepted row click, in System.currentTimeMillis() milliseconds; it lives on
	 * the dialog, so it carries over when the items are replaced.
	 */
	private long lastClickTime = 0;

	private Object tag;

	public FCContextMenuDialog(Context context, List items, ResultCallback resultCallback) {
		super(context);
		this.context = context;

		this.pendingItems = items;

		this.resultCallback = resultCallback;

		setOnCancelListener(this);
	}

	public void setTitleVisible(boolean visible) {
		if (created) {
			if (visible) {
				titleBar.setVisibility(View.VISIBLE);
			} else {
				titleBar.setVisibility(View.GONE);
			}
		}
		titleVisible = visible;
	}

	public Object getTag() {
		return tag;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		resultCallback.run(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fc_context_menu_dialog);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

		listView = (ListView) findViewById(R.id.listview);
		titleBar = (RelativeLayout) findViewById(R.id.titlebar);
		logoView = (ImageView) findViewById(R.id.logo);
		titleView = (TextView) findViewById(R.id.titleTv);

		menuAdapter = new MenuAdapter();
		menuAdapter.setItems(pendingItems);
		listView.setAdapter(menuAdapter);
		listView.setOnItemClickListener(menuAdapter);

		setOnCancelListener(this);

		// Applies the visibility and icon stored before creation; a null icon leaves the logo view
		// as inflated.
		if (titleVisible) {
			titleBar.setVisibility(View.VISIBLE);
			if (icon != null)
				logoView.setImageDrawable(icon);
		} else {
			titleBar.setVisibility(View.GONE);
		}
		titleView.setText(title);
		// Selecting the TextView is what lets marquee scrolling run when the view is set to
		// marquee.
		titleView.setSelected(true);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		created = true;
		pendingItems = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void clear() {
		// Uses menuAdapter directly, so clear() must follow onCreate; the list then shows empty
		// because getCount returns 0 for null.
		menuAdapter.setItems(null);

		resultCallback.removeExtras();

		tag = null;
		icon = null;
		state = 0;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public void setItems(List items) {
		if (created) {
			menuAdapter.setItems(items);
		} else
			pendingItems = items;
	}

	public void scrollToTop() {
		if (created) {
			listView.setSelection(0);
		}
	}

	public void setTitleText(String title) {
		this.title = title;

		if (created) {
			titleView.setText(title);
		}
	}

	private class MenuAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		private TextView textView;

		private List<ListItem> items;

		public ListItem getItem(int position) {
			if (position >= 0 && position < items.size()) {
				return items.get(position);
			}
			return null;
		}

		public void setItems(List items) {
			this.items = items;
			notifyDataSetChanged();
		}

		public int getCount() {
			// A null list, as after clear(), gives an empty menu, so getView and getItem are not
			// reached.
			return (items == null) ? 0 : items.size();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup layout;
			if (convertView == null) {
				layout = (ViewGroup) inflater.inflate(R.layout.fc_context_menu_item, parent, false);
			} else {
				layout = (ViewGroup) convertView;
			}

			// The row is looked up on every call because no holder is kept; textView only ever
			// refers to the row bound last.
			textView = (TextView) layout.findViewById(R.id.messageTv);

			ListItem item = getItem(position);
			if (item != null) {
				textView.setText(item.label);
			}

			return layout;
		}

		public long getItemId(int position) {
			return position;
		}

		public void onItemClick(AdapterView l, View v, int position, long id) {
			// ignore clicks that follow the previous one within a second
			long current = System.currentTimeMillis();
			// Example: a click at 5000 ms is accepted, one at 5600 ms is ignored without updating
			// lastClickTime, and one at 6100 ms is accepted because 1100 ms have passed since
			// 5000.
			if ((current - lastClickTime) < 1000) {
				return;
			}
			lastClickTime = current;

			ListItem item = getItem(position);
			if (item != null) {
				// The dialog is dismissed before the callback receives item.order; an out-of-range
				// position yields null and is ignored, though it still counts as the last accepted
				// click.
				dismiss();

				resultCallback.run(item.order);
			}
		}

	}
}
