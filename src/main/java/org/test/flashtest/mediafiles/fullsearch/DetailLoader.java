/*
 * Collects a search hit's file details off the UI thread and passes them to the UI thread for
 * display. run() reads the file's type, read/write access, modification time and size into five
 * label/value rows. It then posts a DetailUiUpdater that carries this loader, so the updater can
 * reach the activity, the hit and the thumbnail.
 */
package org.test.flashtest.mediafiles.fullsearch;

import android.graphics.Bitmap;

import search.SearchHit;

import app.bitmapcache.ViewerSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import app.details.DetailItem;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.FormatUtil;

class DetailLoader implements Runnable {
	final TextSearchOnLocalFileActivity activity;
	final SearchHit hit;
	Bitmap thumbnail;
	
	DetailLoader(TextSearchOnLocalFileActivity activity, SearchHit hit) {
		this.activity = activity;
		this.hit = hit;
		this.thumbnail = null;
	}
	
	@Override
	public void run() {
		// Reset on each run, and nothing in run assigns it afterwards, so the updater receives
		// null.
		thumbnail = null;
		File f = hit.file;
		String filename = f.getName().toLowerCase();
		int idx = filename.lastIndexOf('.');
		String ext = null;
		if (idx >=0 && idx < filename.length() - 1) {
			ext = filename.substring(idx + 1);
		}

		String strTitle = "";
		String strPermission = "";
		// The permission text starts with '-' for a file or 'd' for a folder, followed by 'r' and
		// 'w' for each access the app has, so a readable, writable file gives "-rw". A path that
		// is neither a file nor a folder, such as one deleted since the search, gets no type
		// letter and an empty title.
		if (f.isFile()) {
			strPermission += "-";
			strTitle = activity.getString(R.string.file_details);
		} else if (f.isDirectory()) {
			strPermission += "d";
			strTitle = activity.getString(R.string.folder_details);
		}
		// user permission
		if (f.canRead()) {
			strPermission += "r";
		}
		if (f.canWrite()) {
			strPermission += "w";
		}
		// file date
		Date lastModifiedDate = new Date();
		lastModifiedDate.setTime(f.lastModified());
		String strLastModifiedDate = ViewerSettings.dateFormat.format(lastModifiedDate);
		
		ArrayList items = new ArrayList();
		items.add(new DetailItem(activity.getString(R.string.file_info_path), f.getAbsolutePath()));
		items.add(new DetailItem(activity.getString(R.string.file_info_name), f.getName()));
		items.add(new DetailItem(activity.getString(R.string.file_info_date), strLastModifiedDate));
		items.add(new DetailItem(activity.getString(R.string.file_info_size), FormatUtil.formatFileSizeWithBytes(activity, f.length())));
		items.add(new DetailItem(activity.getString(R.string.file_info_permission), strPermission));
		
		final String title = strTitle;
		// With the five rows above, hashIndex is 3 (the size row) and pathIndex is 4 (the
		// permission row); both shift if rows are added or reordered.
		int hashIndex = items.size() - 2;
		int pathIndex = items.size() - 1;
		activity.runOnUiThread(new DetailUiUpdater(this, title, items, pathIndex, hashIndex));
	}
}
