/*
 * Shows the recent comic history as a list dialog and reports the chosen path, or null on cancel,
 * through a result callback. onCreate inflates the layout, builds the list over a shared entries
 * vector, and then loads the recent entries through a FallbackTask. Tapping a row's delete icon
 * deletes that entry by id and reloads the list the same way. The list's touch listener claims
 * touches in the right-edge delete zone so the list does not treat them as row clicks, and
 * dismissing the dialog clears the entries.
 */
package org.test.flashtest.viewer.comic.db;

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

import callback.ResultCallback;

import app.history.ComicHistoryEntry;

import app.history.ComicHistoryDao;

import app.dialog.DialogHelper;

import java.util.List;
import java.util.Vector;

import task.FallbackTask;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.ThemeUtils;

public class ComicHistoryDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, View.OnClickListener {
	private Activity activity;
	private ResultCallback onSelected;
	private ComicHistoryDao history;

	public TextView emptyView;
	public ListView list;
	/**
	 * Width in pixels of the right-edge delete zone. It stays zero until getView binds the first
	 * row, which then sets it once.
	 */
	private int deleteZoneWidth;


	/**
	 * Backing list shared with the adapter; the load and delete tasks replace its contents and
	 * then notify the adapter.
	 */
	private Vector entries = new Vector();
	private boolean isDarkTheme = false;
	
	public HistoryAdapter adapter;

	public ComicHistoryDialog(Activity activity) {
		super(activity);
		init(activity);
	}

	private void init(Activity activity) {
		this.activity = activity;
		this.setOnCancelListener(this);
		this.setOnDismissListener(this);
		this.deleteZoneWidth = 0;
		this.isDarkTheme = ThemeUtils.isLightTheme(activity);
	}

	private void setupList() {
		list = findViewById(R.id.list);
		list.setEmptyView(emptyView);

		adapter = new HistoryAdapter(activity, R.layout.comic_history_row, entries);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// If the entry is null, the callback is skipped but the dialog is still dismissed.
				if (position > -1) {
					ComicHistoryEntry entry = (ComicHistoryEntry) adapter.getItem(position);
					if (entry != null)
						onSelected.run(entry.path);
					dismiss();
				}
			}
		});

		list.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Claims touches that land in the delete-button area at the row's right edge
				boolean hit = false;
				try {
					int action = event.getAction();
					int x = (int) event.getX();
					event.getY();

					// Masking drops the pointer index bits, so a second finger's up event still
					// compares equal to ACTION_POINTER_UP.
					int actionMasked = action & MotionEvent.ACTION_MASK;
					if (actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_UP
							|| actionMasked == MotionEvent.ACTION_POINTER_UP) {
						Rect rect = new Rect();
						v.getDrawingRect(rect);
						// For example, on a 1000-pixel-wide list with a 60-pixel zone, touches
						// with x above 940 are claimed.
						if (x > rect.width() - deleteZoneWidth) {
							hit = true;
						}
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				return hit;
			}
		});
	}

	/**
	 * The callback is set before show so that it exists when a row is picked or the dialog is
	 * cancelled. The left-icon feature must be requested before the content view is set, which
	 * onCreate does during the first show.
	 */
	public static ComicHistoryDialog show(Activity activity, String title, ResultCallback runnable) {
		ComicHistoryDialog dialog = new ComicHistoryDialog(activity);
		dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		dialog.onSelected = runnable;
		dialog.setTitle(title);
		dialog.show();
		return dialog;
	}

	
	private Vector getEntriesFor(final ComicHistoryEntry entry)
	{
		Vector result = null;
		// Returns null when the delete fails, which leaves the shown list unchanged.
		if(history.deleteById(entry.id))
		{
			result  = history.getRecentEntries();
		}
		return result;
	}
	
	private Vector getAllEntries()
	{
		return history.getRecentEntries();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		onSelected.run(null);
	}

	@Override
	public void onClick(View v) {
		try
		{
			// The tag is the row position set in getView and serves as the index into entries.
			Integer pos = (Integer) v.getTag();
			if (pos != null) {
				final ComicHistoryEntry entry = (ComicHistoryEntry) entries.get(pos);
				new FallbackTask(() -> getEntriesFor(entry), new FallbackTask.ResultListener() {
					
					void update(Vector entriesFor)
					{
						if (entriesFor != null)
						{
							entries.clear();
							entries.addAll(entriesFor);
							adapter.notifyDataSetChanged();
						}
					}
					@Override
					public void onError(Throwable e) {
						AppLog.logThrowable(e);
						
					}
					
					@Override
					public void onResult(Object result)
					{
						update((Vector)result);
						
					}
				}).execute();
			}
		}
		catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark_list);
		int icon = isDarkTheme ? DialogHelper.getInfoIcon(2) : DialogHelper.getInfoIcon(0);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, icon);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		emptyView = findViewById(R.id.empty);
		setupList();
		
		// The DAO is created after the list is built; only the load task and the delete path use
		// it.
		history = new ComicHistoryDao(ImageViewerApp.historyDb);
		new FallbackTask(() -> getAllEntries(), new FallbackTask.ResultListener() {
			
			void update(Vector allEntries)
			{
				// A null or empty result leaves the list empty, so the empty view shows.
				if (allEntries != null && allEntries.size() > 0)
				{
					entries.addAll(allEntries);
					adapter.notifyDataSetChanged();
				}
			}
			@Override
			public void onError(Throwable t) {
				AppLog.logThrowable(t);				
			}
			
			@Override
			public void onResult(Object result) {
				update((Vector)result);
			}
		}).execute();
	}

	private class HistoryAdapter extends ArrayAdapter {
		private LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		public HistoryAdapter(Context context, int resourceId, List items) {
			super(context, resourceId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout view;

			if (convertView == null) {
				view = (RelativeLayout) inflater.inflate(R.layout.comic_history_row, parent, false);
			} else {
				view = (RelativeLayout) convertView;
			}

			ComicHistoryEntry item = (ComicHistoryEntry) getItem(position);
			if (item != null) {
				ImageView deleteButton = view.findViewById(R.id.historyDel);
				TextView fileNameView = view.findViewById(R.id.historyFileName);	
				TextView filePath = view.findViewById(R.id.historyFilePath);
				String path = item.path;
				// The name is the part after the last slash, so a/b.zip gives b.zip. A path with
				// no slash, or one ending in a slash, is shown whole.
				int pos = path.lastIndexOf("/");
				String fileName = path;
				if (pos != -1 && pos < path.length() - 1) {
					fileName = path.substring(pos + 1);
				}
				fileNameView.setText(fileName);
				filePath.setText(path);
				filePath.setSelected(true);

				// Measured once from the first bound row. If the button has not been laid out yet,
				// its width reads 0 and only the 10dp margin counts.
				if (deleteZoneWidth == 0) {
					deleteZoneWidth = (int) DensityUtil.dpToPx(activity, 10); // 10dp plus the delete button's width
					deleteZoneWidth += deleteButton.getWidth();
				}

				// The position tag lets the shared onClick handler find which entry to delete.
				deleteButton.setTag(position);
				deleteButton.setOnClickListener(ComicHistoryDialog.this);
			}

			return view;
		}
	}

	

	@Override
	public void onDismiss(DialogInterface dialog) {
		entries.clear();
	}
}
