/*
 * Shows recently opened media files as a page inside a HistoryActivity. start binds the views,
 * prepares image loader options, attaches DataAdapter over the shared items vector, and launches
 * ReadRecentFileListTask, which receives this page. DataAdapter draws each ImageInfo with an icon
 * chosen from its fileType, plus its title, label and path. updateEmptyView sets a dirty flag that
 * the next getCount consumes with a single notifyDataSetChanged. A click opens an existing file, a
 * long click shows the item menu, and release stops the task and clears the loader's memory cache.
 */
package org.test.flashtest.browser.history;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.bitmapcache.ImageInfo;
import app.bitmapcache.ViewerSettings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import imageoptions.OptionsFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.HistoryActivity;
import org.test.flashtest.browser.history.task.ReadRecentFileListTask;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileUtils2;

public class MeidaRecentFileListPage implements View.OnClickListener {

	public HistoryActivity activity;
	public DataAdapter adapter;
	public Vector<ImageInfo> items = new Vector<>();
	public SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private ReadRecentFileListTask loadTask;
	private ListView listView;
	private View emptyView;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions thumbOptions;
	private DisplayImageOptions videoOptions;
	private DisplayImageOptions audioOptions;

	/**
	 * The thumbOptions null check guards all three option sets, so repeated start calls build them
	 * only once.
	 */
	private void initImageOptions() {
		if (thumbOptions == null) {
			thumbOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.build();
			videoOptions = OptionsFactory.createVideoOptions();
			audioOptions = OptionsFactory.createAudioOptions();
		}
	}

	private void setupListView() {
		// The adapter is backed directly by items, so entries added to the vector appear after the
		// next notify.
		adapter = new DataAdapter(activity, R.layout.search_list_row, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position > -1) {
					ImageInfo item = adapter.getItem(position);
					if (item != null) {
						File file = new File(item.path);
						// Entries whose file was deleted or is no longer a regular file are
						// silently ignored.
						if (file.exists() && file.isFile()) {
							activity.openFile(item, file);
						}
					}
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (position > -1) {
					ImageInfo item = adapter.getItem(position);
					if (item != null) {
						// The long click is always consumed, so a normal click never follows it;
						// -1 is passed as the second argument.
						activity.showItemMenu(item, -1);
					}
				}

				return true;
			}

		});
	}

	/**
	 * Must run before the adapter is used: it sets the activity and emptyView that the listeners
	 * and updateEmptyView rely on. The task starts last, after the adapter exists.
	 */
	public void start(HistoryActivity activity, View rootView) {
		this.activity = activity;
		listView = (ListView) rootView.findViewById(R.id.list);
		emptyView = rootView.findViewById(R.id.emptyView);

		initImageOptions();
		setupListView();

		loadTask = new ReadRecentFileListTask(this);
		loadTask.startTask();
	}

	public void release() {
		// The null checks let release be called even if start never ran.
		if (loadTask != null) {
			loadTask.stopTask();
		}
		if (adapter != null) {
			adapter.clearImageCache();
		}
	}

	public class DataAdapter extends ArrayAdapter<ImageInfo> {
		private FileIcons icons;
		LayoutInflater inflater;
		AtomicBoolean dirty = new AtomicBoolean(false);

		public DataAdapter(Activity context, int layoutId, List<ImageInfo> objects) {
			super(context, layoutId, objects);
			inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			icons = FileIcons.create(context);
		}

		public void clearImageCache() {
			imageLoader.clearMemoryCache();
		}

		/**
		 * The notification is deferred: dirty is consumed by the next getCount call rather than
		 * notifying here.
		 */
		public void updateEmptyView(boolean dirty) {
			this.dirty.set(dirty);
			if (super.getCount() > 0) {
				emptyView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public int getCount() {
			// getAndSet is not used; the flag is cleared before notifyDataSetChanged, which may
			// call getCount again.
			if (dirty.get()) {
				dirty.set(false);
				notifyDataSetChanged();
			}
			return super.getCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int nameDisplayMode = ViewerSettings.getInstance().fileNameDisplayType;
			ViewHolder holder;
			View row;
			if (convertView == null) {
				// fileNameDisplayType 0 uses the short row layout and any other value uses the
				// full-name layout; the holder is cached in the row tag.
				if (nameDisplayMode == 0) {
					row = (RelativeLayout) inflater.inflate(R.layout.search_list_row, parent, false);
				} else {
					row = (RelativeLayout) inflater.inflate(R.layout.search_list_row_fullname, parent, false);
				}
				holder = new ViewHolder();
				holder.icon = (ImageView) row.findViewById(R.id.file_icon);
				holder.name = (TextView) row.findViewById(R.id.file_name);
				holder.path = (TextView) row.findViewById(R.id.file_path);
				holder.size = (TextView) row.findViewById(R.id.file_size);
				holder.checkBox = (ImageView) row.findViewById(R.id.file_selchk);
				row.setTag(holder);
			} else {
				row = (RelativeLayout) convertView;
				holder = (ViewHolder) row.getTag();
			}

			ImageInfo listItem = null;
			try {
				// Bounds check and catch guard against the vector shrinking during layout; a null
				// item leaves the recycled row as it was.
				if (position < super.getCount()) {
					listItem = getItem(position);
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				AppLog.logThrowable(e);
			}
			if (listItem != null) {
				listItem.listPosition = position;
				holder.icon.setTag(position);
				holder.icon.setTag(R.id.thumbImageUniversalLoader, position);
				if (listItem.fileType == 2) {
					holder.icon.setImageDrawable(icons.folderIcon);
				} else {
					// fileType -1 means unresolved. The type is taken from the lowercased text
					// after the last '.', e.g. "Clip.MP4" gives "mp4"; no dot or a trailing dot
					// gives 0, and the result is cached on the item.
					if (listItem.fileType == -1) {
						int pos = listItem.title.lastIndexOf('.');
						int fileType = 0;
						if (pos >= 0 && pos < listItem.title.length() - 1) {
							String lowerFn = listItem.title.toLowerCase();
							fileType = FileUtils2.getFileTypeByExtension(lowerFn.substring(pos + 1), lowerFn);
						}
						listItem.fileType = fileType;
					}
					// This group shows the image icon: a cached bitmap is used if still
					// referenced, else a placeholder. When fileType is exactly 16, only files up
					// to 1,048,576 bytes load; a 2 MB one keeps the placeholder.
					if ((listItem.fileType & 0xf0) == 16) {
						if (listItem.thumbnailRef != null && listItem.thumbnailRef.get() != null) {
							holder.icon.setImageBitmap((Bitmap) listItem.thumbnailRef.get());
						} else {
							holder.icon.setImageDrawable(icons.imgIcon);
							if (listItem.fileType != 16 || listItem.file.length() <= 1024 * 1024) {
								Uri uri = Uri.fromFile(listItem.file);
								imageLoader.displayImage(uri.toString(), holder.icon, thumbOptions, null);
							}
						}
					} else if ((listItem.fileType & 0xf0) == 48) {
						// Audio and movie groups show a placeholder, then ask the loader with
						// their own options; video loading is skipped if its options are null.
						holder.icon.setImageDrawable(icons.audioIcon);
						Uri uri = Uri.fromFile(listItem.file);
						imageLoader.displayImage(uri.toString(), holder.icon, audioOptions, null);
					} else if ((listItem.fileType & 0xf0) == 64) {
						holder.icon.setImageDrawable(icons.movieIcon);
						if (videoOptions != null) {
							Uri uri = Uri.fromFile(listItem.file);
							imageLoader.displayImage(uri.toString(), holder.icon, videoOptions, null);
						}
					} else if (listItem.fileType == 35) {
						// fileType 35 uses a stored drawable if present, else the apk icon and a
						// loader request for the item's path.
						if (listItem.drawable != null) {
							holder.icon.setImageDrawable(listItem.drawable);
						} else {
							holder.icon.setImageDrawable(icons.apkIcon);
							imageLoader.displayImage(Uri.fromFile(new File(listItem.path)).toString(), holder.icon, thumbOptions, null);
						}
					} else {
						icons.showIcon(holder.icon, listItem.fileType);
					}
				}
				// In mode 1, a positive fileNameMaxLength truncates the title: with max 10,
				// "holiday_photo.jpg" becomes "holiday_ph...".
				if (nameDisplayMode == 1) {
					String text = listItem.title;
					if (ViewerSettings.getInstance().fileNameMaxLength > 0 && text != null && text.length() > ViewerSettings.getInstance().fileNameMaxLength) {
						text = text.substring(0, ViewerSettings.getInstance().fileNameMaxLength) + "...";
					}
					holder.name.setText(text);
				} else {
					holder.name.setText(listItem.title);
				}
				holder.size.setText(listItem.label);
				holder.path.setText(listItem.path);
				holder.path.setSelected(true);
				// Selection marks are never used on this page, so recycled rows always have the
				// checkbox hidden.
				holder.checkBox.setVisibility(View.GONE);
			}
			return row;
		}

	}

	static class ViewHolder {
		ImageView icon;
		ImageView checkBox;
		TextView name;
		TextView size;
		TextView path;
	}

	@Override
	public void onClick(View view) {
	}
}
