/*
 * Lists the device's video files from the media store in a three-column grid with checkboxes and
 * returns the checked paths to the caller. onCreate builds the views and starts LoadVideosTask.
 * That task creates a VideoAdapter on the background thread and fills it from the media store.
 * Only once the task finishes does the adapter go to the grid and to the adapter field that the
 * menu and Select button read. VideoViewHolder tags each row's views with its VideoItem, so clicks
 * reach the item. Thumbnails load through the shared ImageLoader, and FadeInListener's static URI
 * list decides whether an image fades in or appears at once.
 */
package com.renvanix.video;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import imagelistener.ImageScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import imageoptions.OptionsFactory;
import org.dalvero.astrotheme.control.DividerItemDecoration;
import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.Toasts;

public class CustomVideoActivity extends MyAppCompatActivity implements View.OnClickListener {

	/**
	 * One shared loader instance, also handed to the grid's scroll listener so both act on the
	 * same loader.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private Toolbar toolbar;
	private Button selectButton, cancelButton;
	private RecyclerView videoGrid;
	private View loadingBar;
	/**
	 * Kept so onDestroy can stop a load that is still running.
	 */
	private LoadVideosTask loadTask;
	/**
	 * Null until a load finishes, which is why the menu handlers and the Select button check it
	 * before use.
	 */
	private VideoAdapter adapter;
	private BitmapDrawable movieIcon;

	private DisplayImageOptions displayOptions;

	/**
	 * Must run after setContentView because every lookup here reads the inflated layout; the
	 * loading bar shown here stays visible until onPostExecute hides it.
	 */
	private void buildUp() {
		toolbar = (Toolbar) findViewById(R.id.toolBar);
		toolbar.inflateMenu(R.menu.wt_mainactionbarmenu);
		setSupportActionBar(toolbar);
		selectButton = (Button) findViewById(R.id.selectBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);

		loadingBar = findViewById(R.id.loadingBar);
		loadingBar.setVisibility(View.VISIBLE);
		videoGrid = (RecyclerView) findViewById(R.id.phoneImageGrid);
		setupGrid();
		TextView loadingText = (TextView) loadingBar.findViewById(R.id.common_loadingbar_txt_loading);
		loadingText.setText(R.string.loading);

		selectButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// Placeholder image that bind puts into every thumbnail before the real image arrives.
		movieIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.file_movie_icon);
	}

	/**
	 * Shows a dialog with the given title and the second argument as its message; the OK button
	 * has no listener, so it only closes the dialog.
	 */
	private void showMessageBox(String title, String newFileName) {
		RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(this);
		builder.setTitle(title).setMessage(newFileName).setPositiveButton(R.string.ok, null);
		builder.create().show();
	}

	/**
	 * Three columns per row, grey dividers between cells, and a scroll listener working on the
	 * same ImageLoader as bind.
	 */
	private void setupGrid() {
		GridLayoutManager glm = new GridLayoutManager(this, 3);
		videoGrid.setLayoutManager(glm);
		DividerItemDecoration did = new DividerItemDecoration(new ColorDrawable(0xff606060));
		videoGrid.addItemDecoration(did);
		videoGrid.addOnScrollListener(new ImageScrollListener(imageLoader, true, true));
	}

	/**
	 * Each call replaces loadTask, so only the newest task can be stopped from onDestroy.
	 */
	private void startLoading() {
		String parentPath = "";
		loadTask = new LoadVideosTask(parentPath);
		loadTask.startTask(new Void[] { null });
	}

	/**
	 * One grid row; thumbnailUri stays null when the media store has no thumbnail row for the
	 * video, and selected is the only state the Select button reads.
	 */
	class VideoItem {
		int id;
		String path;
		String title;
		Uri thumbnailUri;
		boolean selected;
	}

	class LoadVideosTask extends CommonTask<Void, Void, Void> {
		private String folder;
		/**
		 * Volatile because doInBackground writes it on the worker thread while stopTask reads it
		 * on the main thread.
		 */
		private volatile VideoAdapter loadingAdapter;

		public LoadVideosTask(String folder) {
			super();
			this.folder = folder;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingBar.setVisibility(View.VISIBLE);
		}

		/**
		 * Setting the flag lets loadVideos leave its loop after the current row. Before
		 * doInBackground has assigned the adapter, only cancel(true) has any effect.
		 */
		public void stopTask() {
			if (loadingAdapter != null) loadingAdapter.cancelled = true;
			cancel(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on the background thread, so the adapter exists and fills its list before the
			// grid or the menu sees it. It is published and attached only in onPostExecute, and
			// stopTask can only flag it once this line has run.
			loadingAdapter = new VideoAdapter(folder);
			loadingAdapter.loadVideos();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			loadingBar.setVisibility(View.GONE);
			// The bar is hidden before this check so it disappears even for a cancelled load; a
			// cancelled load leaves adapter null.
			if (isCancelled()) return;

			// From here on, the menu and the Select button act on these items.
			adapter = loadingAdapter;
			videoGrid.setAdapter(adapter);
		}
	}

	class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		ImageView thumbView;
		CheckBox checkBox;
		TextView nameView;

		public VideoViewHolder(View itemView) {
			super(itemView);
			thumbView = (ImageView) itemView.findViewById(R.id.thumbIv);
			checkBox = (CheckBox) itemView.findViewById(R.id.itemCheckBox);
			nameView = (TextView) itemView.findViewById(R.id.nameTv);
		}

		/**
		 * Recycled holders are fully reset: the checkbox comes from vi.selected and the
		 * placeholder replaces any earlier thumbnail. The media-store thumbnail is preferred;
		 * without one, the video file's own URI goes to the loader. When displayOptions is still
		 * null, the row keeps the placeholder.
		 */
		@SuppressWarnings("deprecation")
		public void bind(int position, VideoItem vi, ImageLoadingListener imageListener) {
			thumbView.setTag(vi);
			thumbView.setOnClickListener(this);
			// Stores the position under a separate tag key, so the untyped tag still holds the
			// VideoItem that onClick reads.
			thumbView.setTag(R.id.thumbImageUniversalLoader, position);
			checkBox.setTag(vi);
			checkBox.setChecked(vi.selected);
			checkBox.setOnClickListener(this);

			thumbView.setImageDrawable(movieIcon);
			if (displayOptions != null) {
				if (vi.thumbnailUri != null) {
					imageLoader.displayImage(vi.thumbnailUri.toString(), thumbView, displayOptions, imageListener);
				} else {
					Uri uri = Uri.fromFile(new File(vi.path));
					imageLoader.displayImage(uri.toString(), thumbView, displayOptions, imageListener);
				}
			}

			String text = vi.title;
			nameView.setText(text);
			nameView.setFocusable(true);
			nameView.setSelected(true);
		}

		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag != null && (tag instanceof VideoItem)) {
				final VideoItem vi = (VideoItem) tag;
				if (v instanceof CheckBox) {
					CheckBox cb = (CheckBox) v;
					if (vi.selected) {
						cb.setChecked(false);
						vi.selected = false;
					} else {
						cb.setChecked(true);
						vi.selected = true;
					}
				} else if (v instanceof ImageView) {
					showMessageBox(vi.title, vi.path);
				}
			}
		}
	}

	/**
	 * Holds the rows built by loadVideos on the worker thread; cancelled is set from the main
	 * thread to end that loop early.
	 */
	class VideoAdapter extends RecyclerView.Adapter<VideoViewHolder> {
		public ArrayList<VideoItem> items = new ArrayList<VideoItem>();
		public boolean cancelled = false;
		private LayoutInflater inflater;
		private String folder;
		private ImageLoadingListener imageListener = new FadeInListener();

		public VideoAdapter(String folder) {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.folder = folder;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onBindViewHolder(VideoViewHolder vh, int pos) {
			bindItem(vh, pos);
		}

		public void bindItem(VideoViewHolder vh, int pos) {
			// Positions outside the list are ignored rather than throwing.
			if (pos >= 0 && pos < items.size()) {
				VideoItem vi = items.get(pos);
				vh.bind(pos, vi, imageListener);
			}
		}

		@Override
		public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v;
			int res = R.layout.wifi_server_audioitem;

			v = inflater.inflate(res, parent, false);
			return new VideoViewHolder(v);
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the position, so it follows a row's position rather than its video.
			return position;
		}

		/**
		 * cnt always ends equal to items.size(), so with 12 rows the toast reads "12 items is
		 * selected". notifyDataSetChanged rebinds visible rows so their checkboxes show the new
		 * flags.
		 */
		public void selectAll() {
			int cnt = 0;
			for (VideoItem vi:items) {
				vi.selected = true;
				cnt++;
			}
			String msg = String.format("%d items is selected", cnt);
			Toasts.showToastDuration(CustomVideoActivity.this, msg, 0);
			notifyDataSetChanged();
		}

		/**
		 * Mirror of selectAll, clearing every flag; with an empty list the toast reports 0 and
		 * nothing changes.
		 */
		public void deselectAll() {
			int cnt = 0;
			for (VideoItem vi:items) {
				vi.selected = false;
				cnt++;
			}
			String msg = String.format("%d items is unselected", cnt);
			Toasts.showToastDuration(CustomVideoActivity.this, msg, 0);
			notifyDataSetChanged();
		}

		/**
		 * Reads external video rows ordered by _ID and skips any whose file no longer exists. For
		 * each kept video it runs a second query and takes the first thumbnail row with a matching
		 * VIDEO_ID. Any exception or OutOfMemoryError is logged and ends the scan, keeping the
		 * rows collected so far. The main cursor is closed in finally either way.
		 */
		void loadVideos() {
			items.clear();

			String[] thumbColumns = new String[] { MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID };
			String[] mediaColumns = new String[] { Video.Media._ID, Video.Media.DATA, Video.Media.TITLE, Video.Media.MIME_TYPE };
			ContentResolver crThumb = getContentResolver();
			Cursor query = crThumb.query(Video.Media.EXTERNAL_CONTENT_URI, mediaColumns, null, null, Video.Media._ID);
			if (query != null) {
				try {
					int idColumnIndex = query.getColumnIndexOrThrow(Video.Media._ID);
					int dataColumnIndex = query.getColumnIndexOrThrow(Video.Media.DATA);
					int titleColumnIndex = query.getColumnIndexOrThrow(Video.Media.TITLE);
					if (query.moveToFirst()) {
						do {
							int id = query.getInt(idColumnIndex);
							String path = query.getString(dataColumnIndex);
							String title = query.getString(titleColumnIndex);
							// In a do-while, continue jumps to the loop condition, so skipped rows
							// still advance the cursor and check cancelled.
							if (!new File(path).exists()) continue;

							VideoItem vi = new VideoItem();
							vi.id = id;
							vi.path = path;
							vi.title = title;

							// The selection is the numeric id appended to the column name, for
							// example VIDEO_ID=42.
							Cursor thumbCursor = crThumb.query(Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, Video.Thumbnails.VIDEO_ID + "=" + id, null, null);
							if (thumbCursor != null) {
								if (thumbCursor.moveToFirst()) {
									int thumbColumnIndex = thumbCursor.getColumnIndexOrThrow(Video.Thumbnails.DATA);
									String thumbPath = thumbCursor.getString(thumbColumnIndex);
									vi.thumbnailUri = Uri.fromFile(new File(thumbPath));
								}
								thumbCursor.close();
							}
							items.add(vi);
						} while (query.moveToNext() && !cancelled);
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				} catch (OutOfMemoryError e) {
					AppLog.logThrowable(e);
				} finally {
					query.close();
				}
			}

			// This method runs on the worker thread, so the change notice is posted to the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wifi_server_video);
		buildUp();
		startLoading();

		// Set after the load has started; bind checks it for null and keeps the placeholder until
		// it exists.
		displayOptions = OptionsFactory.createVideoOptions();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wt_file_selector_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_select_all:
				if (adapter != null) adapter.selectAll();
				break;
			case R.id.menu_deselect_all:
				if (adapter != null) adapter.deselectAll();
				break;

		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		loadingBar.setVisibility(View.GONE);
		// Stops the load so the worker thread's loop can end early instead of scanning every
		// remaining row.
		if (loadTask != null) loadTask.stopTask();
	}

	@Override
	public void onBackPressed() {
		// Clears the shared URI list so thumbnails fade in again the next time this screen opens.
		FadeInListener.shownUrls.clear();
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (selectButton == v) {
			ArrayList<String> selectedFiles = new ArrayList<String>();
			if (adapter != null) {
				// Only checked items whose files still exist are returned, so a file deleted after
				// loading is dropped.
				for (int i = 0; i < adapter.items.size(); i++) {
					VideoItem vi = adapter.items.get(i);
					if (vi.selected) {
						if (new File(vi.path).exists()) {
							selectedFiles.add(vi.path);
						}
					}
				}
			}
			// An empty selection finishes with RESULT_CANCELED; otherwise the paths go back as a
			// String array under "extra_select_files".
			if (selectedFiles.size() > 0) {
				String[] files = new String[selectedFiles.size()];
				selectedFiles.toArray(files);
				Intent intent = new Intent();
				intent.putExtra("extra_select_files", files);
				setResult(RESULT_OK, intent);
				selectedFiles.clear();
				finish();
				return;
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
		} else if (cancelButton == v) {
			finish();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the app's language setting after each configuration change.
		FileIntentUtils.applyLanguage(CustomVideoActivity.this);
	}

	// Fades in an image the first time its URI is shown, afterwards sets it directly
	private static class FadeInListener extends SimpleImageLoadingListener {
		/**
		 * Static and synchronized, so every listener instance and thread shares one list. A URI is
		 * added on each completed load, so it may appear more than once; only membership is ever
		 * checked.
		 */
		static final List<String> shownUrls = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// The first completion for a URI fades the view in over 500 ms; a later one, such
				// as after scrolling back, sets the bitmap directly.
				boolean firstDisplay = !shownUrls.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
				} else {
					imageView.setImageBitmap(loadedImage);
				}
				shownUrls.add(imageUri);
			}
		}
	}

}
