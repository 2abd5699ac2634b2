/*
 * Gathers a search hit's file details off the UI thread, then hands them to FileInfoDisplay on the
 * UI thread. StringSearch.loadFileInfo shows a spinner and runs this on the task executor. run
 * builds labelled DetailItem rows for path, name, date, size and permission. It passes itself
 * along so the display can reach the owner activity, the hit's file and the thumbnail field, which
 * run resets to null.
 */
package org.test.flashtest.browser.stringsearch;

import android.graphics.Bitmap;

import search.SearchHit;

import app.bitmapcache.ViewerSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import app.details.DetailItem;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.FormatUtil;

class FileInfoLoader implements Runnable {
	final StringSearch owner;
	final SearchHit file;
	Bitmap thumbNail;
	
	FileInfoLoader(StringSearch owner, SearchHit file) {
		this.owner = owner;
		this.file = file;
		thumbNail = null;
	}
	
	@Override
	public void run() {
		thumbNail = null;
		String adjustedFileName = null;
		String imageFormatName = null;
		File hitFile = file.file;
		adjustedFileName = hitFile.getName().toLowerCase();
		int idx = adjustedFileName.lastIndexOf('.');
		if ((idx >= 0) && (idx < (adjustedFileName.length() - 1))) {
			imageFormatName = adjustedFileName.substring(idx + 1);
		}
		
		String title = "";
		// Builds a short ls-style string: a type letter ('-' for a file, 'd' for a folder, none if
		// neither), then r and w when the file is readable and writable. For example, a writable
		// file gives "-rw".
		String permission = "";
		if (hitFile.isFile()) {
			permission += "-";
			title = owner.getString(R.string.file_details);
		}
		else if (hitFile.isDirectory()) {
			permission += "d";
			title = owner.getString(R.string.folder_details);
		}
		if (hitFile.canRead()) {
			permission += "r";
		}
		if (hitFile.canWrite()) {
			permission += "w";
		}
		
		Date date = new Date();
		date.setTime(hitFile.lastModified());
		String dateStr = ViewerSettings.dateFormat.format(date);

		ArrayList details = new ArrayList();
		ArrayList hashCodes = new ArrayList();

		details.add(new DetailItem(owner.getString(R.string.file_info_path), hitFile.getAbsolutePath()));
		details.add(new DetailItem(owner.getString(R.string.file_info_name), hitFile.getName()));
		details.add(new DetailItem(owner.getString(R.string.file_info_date), dateStr));
		details.add(new DetailItem(owner.getString(R.string.file_info_size), FormatUtil.formatFileSizeWithBytes(owner, hitFile.length())));
		details.add(new DetailItem(owner.getString(R.string.file_info_permission), permission));

		// Five rows are added above, so pathIdx is 4 and hashIdx is 3; both go unchanged to the
		// details dialog.
		final int pathIdx = details.size() - 1;
		final int hashIdx = pathIdx - 1;

		owner.runOnUiThread(new FileInfoDisplay(this, title, details, pathIdx, hashIdx));
	}
}
