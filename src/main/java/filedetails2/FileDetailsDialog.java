/*
 * Shows a dialog that lists two parallel lists as key and value rows, with an optional thumbnail
 * above them. show inflates the layout, binds a DetailAdapter that reads the keys and values
 * fields directly, and builds the dialog. The OK button, cancel and dismiss each null out the
 * dialog field and clear both lists. The lists are the caller's own objects, so clearing them also
 * empties the caller's lists.
 */
package filedetails2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;

public class FileDetailsDialog {
	private AlertDialog dialog;
	/**
	 * Held weakly so this object does not keep the activity from being garbage-collected.
	 */
	private WeakReference<Activity> activityRef;

	private DetailAdapter adapter;
	private ImageView thumbnailView;
	private TextView thumbnailText;
	private ListView detailList;

	/**
	 * Rows pair these two lists by index. The row count follows keys alone, so values beyond the
	 * key count are never shown and missing values appear as empty text.
	 */
	private ArrayList<String> keys;
	private ArrayList<String> values;

	private LayoutInflater inflater;

	public FileDetailsDialog() {
	}

	/**
	 * Runs after OK, cancel and dismiss, and since closing by OK or cancel also dismisses, it can
	 * run twice for one closing; the null checks and clear() make the second run harmless.
	 */
	private void clearDetails() {
		// 한번의 show, cancel, dismiss 뒤에 실행된다...
		detailList.setVisibility(View.INVISIBLE);
		if (keys != null) {
			keys.clear();
		}
		if (values != null)
			values.clear();
	}

	public void show(final Activity activity, String title, ArrayList<String> aKeys, ArrayList<String> aValues, Drawable icon, Bitmap thumbnail) {
		activityRef = new WeakReference<Activity>(activity);

		this.keys = aKeys;
		this.values = aValues;

		// Inflated with no parent because the root becomes the dialog's content view through
		// setView.
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout, null, false);

		detailList = (ListView) root.findViewById(R.id.detailList);
		thumbnailText = (TextView) root.findViewById(R.id.thumbnailTv);
		thumbnailView = (ImageView) root.findViewById(R.id.thumbnailView);

		// Without a thumbnail, both the caption and the image take no space in the layout.
		if (thumbnail == null) {
			thumbnailText.setVisibility(View.GONE);
			thumbnailView.setVisibility(View.GONE);
		} else {
			thumbnailView.setImageBitmap(thumbnail);
		}

		adapter = new DetailAdapter();
		detailList.setAdapter(adapter);

		AlertDialog.Builder ab = new RoundCornerAlertDialogBuilder(activity);
		ab.setTitle(title);
		ab.setView(root);
		ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				FileDetailsDialog.this.dialog = null;

				clearDetails();
			}

		});
		ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				FileDetailsDialog.this.dialog = null;

				clearDetails();
			}
		});
		ab.setIcon(icon);

		dialog = ab.show();
		// Dismiss fires however the dialog closes, including after the OK and cancel handlers have
		// already run.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				FileDetailsDialog.this.dialog = null;
				clearDetails();
			}
		});
	}

	/**
	 * Every call reads the enclosing keys and values fields, so keys must be non-null whenever the
	 * list asks for rows.
	 */
	private class DetailAdapter extends BaseAdapter {
		private TextView keyView;
		private TextView valueView;
		private Button changeButton;

		public DetailAdapter() {
			super();
		}

		@Override
		public int getCount() {
			return keys.size();
		}

		@Override
		public Object getItem(int position) {
			if (position >= 0 && position < keys.size()) {
				return keys.get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup wrapper = null;

			// A recycled row is reused and only its texts are reset. A new row is inflated against
			// the parent without attaching, because ListView adds it itself.
			if (convertView == null) {
				wrapper = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout_content_item, parent, false);
				wrapper.setTag(null);
			} else {
				wrapper = (ViewGroup) convertView;
			}

			keyView = (TextView) wrapper.findViewById(R.id.keyTv);
			valueView = (TextView) wrapper.findViewById(R.id.valueTv);

			// Out-of-range positions show empty strings instead of throwing; for example, row 3
			// with only three values shows an empty value.
			String key = (position >= 0 && position < keys.size()) ? keys.get(position) : "";
			String value = (position >= 0 && position < values.size()) ? values.get(position) : "";

			keyView.setText(key);
			valueView.setText(value);
			changeButton = (Button) wrapper.findViewById(R.id.changeBtn);
			// The change button is hidden on every row, so rows only display text.
			changeButton.setVisibility(View.GONE);

			return wrapper;
		}
	}

}
