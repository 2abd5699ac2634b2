/*
 * Lists the bookmarked folders held by the app's cache manager. Tapping a row hands its folder
 * path to the callback as a one-element String[] and dismisses the dialog. Cancelling hands over
 * null instead. Tapping a row's delete icon removes that bookmark on the app's task executor, then
 * reloads the whole list on the UI thread. The bookmarks vector backs the adapter and is cleared
 * on dismiss. deleteButtonWidth is measured from a laid-out row and then used by the list's touch
 * filter.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import app.dialog.DialogHelper;

import callback.ResultCallback;

import fc.BookmarkItem;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.ThemeUtils;

/**
 * select bookmark folder
 * 
 */
public class BookMarkDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, View.OnClickListener {

	public ListView listView;
	public TextView emptyView;
	public BookMarkAdapter adapter;
	private Activity activity;
	/**
	 * Backs the adapter directly. Clearing or refilling it, followed by notifyDataSetChanged(), is
	 * how the list is refreshed.
	 */
	private Vector bookmarks = new Vector();
	private boolean showDeleteIcon;
	private ResultCallback callback;
	/**
	 * Stays 0 until the first bound row's delete icon has a width, which getView() measures.
	 */
	private int deleteButtonWidth;

	public BookMarkDialog(Activity context) {
		super(context);
		setup(context);
	}

	/**
	 * do setup related tasks.
	 * 
	 * @param context : context
	 */
	private void setup(Activity context) {
		this.activity = context;
		showDeleteIcon = ThemeUtils.isLightTheme(context);
		setOnCancelListener(this);
		setOnDismissListener(this);
		deleteButtonWidth = 0;
	}

	private void initListView() {
		listView = (ListView) findViewById(R.id.list);

		listView.setEmptyView(emptyView);
		adapter = new BookMarkAdapter(activity, R.layout.bookmark_list_row, bookmarks);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// Passes a one-element array holding the row's folder path. The callback runs
				// before dismiss(), because onDismiss() empties the list.
				if (position > -1) {
					BookmarkItem fe = (BookmarkItem) adapter.getItem(position);
					callback.run(new String[] { fe.folderPath });
					dismiss();
				}
			}
		});

		// consume touches that land on the delete button area of a row
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					int action = event.getAction();
					int x = (int) event.getX();
					int y = (int) event.getY();
					switch (action & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_UP:
					case MotionEvent.ACTION_UP:
						Rect rc = new Rect();
						v.getDrawingRect(rc);

						// Returns true so the list itself does not handle touches within
						// deleteButtonWidth of its right edge. While the width is still 0, only
						// touches beyond the list's width match.
						if (x > (rc.width() - deleteButtonWidth)) {
							return true;
						}
						break;
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				return false;
			}
		});
	}

	/**
	 * create and show the dialog
	 * 
	 * @param context
	 * @param title
	 * @param callback
	 * @return
	 */
	public static BookMarkDialog create(Activity context, String title, ResultCallback callback) {
		BookMarkDialog dialog = new BookMarkDialog(context);
		dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		dialog.callback = callback;
		dialog.setTitle(title);
		dialog.show();
		return dialog;
	}

	// //////////////////////////////////////////////////////////////////////
	// interface methods
	// //////////////////////////////////////////////////////////////////////
	@Override
	public void onCancel(DialogInterface dialog) {
		callback.run(null);
	}

	// list row item delete
	@Override
	public void onClick(final View view) {
		try {
			final Integer pos = (Integer) view.getTag();
			if (pos != null) {
				final BookmarkItem item = (BookmarkItem) bookmarks.get(pos);
				ImageViewerApp.getTaskExecutor().execute(new Runnable() {

					@Override
					public void run() {
						// The list is re-read and replaced only when removeByFolder() reports
						// success. Nothing changes on screen if the removal fails.
						if (ImageViewerApp.getCacheManager().getBookmarks().removeByFolder(item.folderPath)) {
							final Vector items = ImageViewerApp.getCacheManager().getBookmarks().getBookmarks(0, 0);
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									bookmarks.clear();
									bookmarks.addAll(items);
									adapter.notifyDataSetChanged();
								}
							});
						}
					}
				});
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark_list);

		int drawable = DialogHelper.getInfoIcon(0);
		if (ThemeUtils.isLightTheme(activity)) {
			drawable = DialogHelper.getInfoIcon(2);
		}
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, drawable);

		emptyView = (TextView) findViewById(R.id.empty);
		// The list and adapter are set up before the bookmarks are loaded, so the
		// notifyDataSetChanged() call below has an adapter to update.
		initListView();
		final Vector items = ImageViewerApp.getCacheManager().getBookmarks().getBookmarks(0, 0);// get bookmarked items
		if (items.size() > 0) {
			bookmarks.addAll(items);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		bookmarks.clear();
	}

	private class BookMarkAdapter extends ArrayAdapter {
		private LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public BookMarkAdapter(Context context, int resource, List objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View viewItem = null;
			// Inflates a new row only when none is available for reuse. The holder lives in the
			// row's tag, so a reused row skips its findViewById lookups.
			if (convertView == null) {
				viewItem = (RelativeLayout) inflater.inflate(R.layout.bookmark_list_row, parent, false);
				holder = new ViewHolder();
				holder.deleteButton = (ImageView) viewItem.findViewById(R.id.bookmarkDel);
				holder.folderText = (TextView) viewItem.findViewById(R.id.bookmarkFolder);
				// The gray delete icon is set only when showDeleteIcon is true, which comes from
				// ThemeUtils.isLightTheme().
				if (showDeleteIcon) {
					holder.deleteButton.setImageResource(R.drawable.delete_x_mark_gray);
				}
				viewItem.setTag(holder);
			} else {
				viewItem = (RelativeLayout) convertView;
				holder = (ViewHolder) viewItem.getTag();
			}

			BookmarkItem be = (BookmarkItem) getItem(position);
			if (be != null) {
				holder.folderText.setText(be.folderPath);
				holder.folderText.setSelected(true);

				// This is measured once, after the icon of a bound row has been laid out. For
				// example, if 10dp is 15 px, scale is 15.5 and margin is 15. Until the icon has a
				// width, the value stays 0.
				if (deleteButtonWidth == 0) {
					float scale = DensityUtil.dipToPixel(activity, 10) + 0.5f;
					final int margin = (int) (10 * scale / 10);
					final ImageView button = holder.deleteButton;
					button.post(new Runnable() {
						@Override
						public void run() {
							if (deleteButtonWidth == 0 && button.getWidth() > 0) {
								deleteButtonWidth = button.getWidth() + margin;
							}
						}
					});
				}
				// The tag is rewritten on every bind, so a reused row reports its current
				// position. The dialog itself handles every icon's clicks.
				holder.deleteButton.setTag(position);
				holder.deleteButton.setOnClickListener(BookMarkDialog.this);
			}
			return viewItem;
		}
	}

	/**
	 * Caches a row's two child views so they are looked up once per inflated row.
	 */
	class ViewHolder {
		/**
		 * folder path TextView
		 */
		TextView folderText;
		/**
		 * delete image button
		 */
		ImageView deleteButton;
	}
}
