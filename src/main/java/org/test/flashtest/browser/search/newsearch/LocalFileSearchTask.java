/*
 * Walks a folder tree breadth-first and collects files and folders whose lowercased names match
 * options.name by prefix, substring or suffix, and that pass the extension and size rules.
 * doInBackground lowercases the search name, resolves the thumbnail folder to skip and the root
 * folder, then calls scanDirectory. scanDirectory asks matchesFilter about each candidate and sets
 * its view type. The walk ends when the queue empties, on a stop request, or once the result count
 * passes 1000. onPostExecute hands the list to the listener and clears it.
 */
package org.test.flashtest.browser.search.newsearch;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import app.bitmapcache.ImageInfo;
import app.filesearch.SearchListener;
import app.filesearch.SearchUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

@Deprecated
public class LocalFileSearchTask extends CommonTask<Void, Void, Void> {

	private FolderItem options;
	private Context context;
	private SearchListener listener;
	private ArrayList<ImageInfo> results = new ArrayList<ImageInfo>();
	private boolean cancelled;
	private File rootDir;
	private String errorMessage;
	private boolean showError;
	private String thumbnailPath;

	/**
	 * Compares the lowercased file name with options.name, which doInBackground already
	 * lowercased. Folders are judged by name alone, while files must also pass the size bounds.
	 */
	private boolean matchesFilter(File file, FolderItem options) {

		String farg = file.getName().toLowerCase();

		if (file.isDirectory()) {
			boolean bdn = false;
			// A kind that none of the listed cases covers leaves bdn false, so the entry is
			// rejected.
			switch (options.kind) {
				case BEGIN:
					if (farg.toLowerCase().startsWith(options.name))
						bdn = true;
					break;
				case CONTAINS:
					if (farg.toLowerCase().contains(options.name))
						bdn = true;
					break;
				case END:
					if (farg.toLowerCase().endsWith(options.name))
						bdn = true;
			}
			if (bdn == false)
				return false;

			////////////////////
			//	File Size 필터링은 폴더에 대해서는 skip
			////////////////////
			return true;
		}

		////////////////////
		//	파일 필터링
		////////////////////
		boolean bdn = false;
		long flen = file.length();
		switch (options.kind) {
			case BEGIN:
				if (farg.toLowerCase().startsWith(options.name))
					bdn = true;
				break;
			case CONTAINS:
				if (farg.toLowerCase().contains(options.name))
					bdn = true;
				break;
			case END:
				if (farg.toLowerCase().endsWith(options.name))
					bdn = true;
		}
		if (bdn == false)
			return false;

		//File Size filtering
		if (options.minSize > 0 && options.maxSize > options.minSize) {//크기 범위로 검색
			return flen >= options.minSize && flen <= options.maxSize;
		}
		if (options.minSize > 0) {//	최소 크기로 검색
			if (flen >= options.minSize) {
				return true;
			} else {
				return false;
			}
		} else {//	최대 크기로 검색
			// A maxSize of 0 or less means no upper bound. When both are 0, every size passes.
			if (options.maxSize > 0) {
				if (flen > options.maxSize) {
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		}
	}

	private boolean isStopRequested() {
		if (cancelled || isCancelled()) {
			return true;
		}
		return false;
	}

	/**
	 * Breadth-first scan: each folder taken from the queue is listed, and its subfolders are
	 * queued only when includeSubfolders is set.
	 */
	private void scanDirectory(final File aDirectory, int loopCount) {
		if (isStopRequested())
			return;

		long lastNotifyTime = 0;
		LinkedList<File> queue = new LinkedList<File>();
		queue.add(aDirectory);

		while ((!queue.isEmpty()) && (!isStopRequested())) {
			File file = queue.poll();
			if (file == null)
				continue;

			boolean skip = false;
			// The start folder is always listed, even when its path contains the thumbnail path.
			if (aDirectory == file) {
				skip = false;
			} else {
				// A substring test on the path, so the thumbnail folder and everything under it
				// are not listed. They can still be queued and matched as results.
				if (StringUtils.isNotEmpty(thumbnailPath) && file.getAbsolutePath().contains(thumbnailPath)) {
					skip = true;
				}
			}
			if (skip) {
				file = null;
				continue;
			}

			String[] exts = null;
			// fileType 1, 2, 3 and 0 pick image, audio, video and document extensions. Any other
			// value leaves exts null, which accepts every file. The endsWith test is case
			// sensitive.
			switch (options.fileType) {
				case 1:
					exts = new String[] { ".gif", ".png", ".jpg", ".jpeg", ".bmp" };
					break;
				case 2:
					exts = new String[] { ".mp3", ".wav", ".wma", ".ogg", ".mid", ".flac" };
					break;
				case 3:
					exts = new String[] { ".mp4", ".3gp", ".wmv", ".avi", ".asf" };
					break;
				case 0:
					ArrayList<String> doct = SearchUtils.getDocumentExtensions();
					exts = new String[doct.size()];
					doct.toArray(exts);
					break;
			}

			File[] flist = null;
			try {
				// listFiles can return null; the caught errors are only logged. In both cases
				// flist stays null, so this folder adds nothing.
				flist = file.listFiles();
			} catch (SecurityException e) {
				AppLog.logThrowable(e);
			} catch (OutOfMemoryError e) {
				AppLog.logThrowable(e);
			}

			// Checks only the local flag and not isCancelled; the loop condition covers the task's
			// cancelled state.
			if (cancelled)
				break;

			if (flist != null) {
				for (File fl : flist) {
					String fname = fl.getName();
					if (fl.isDirectory()) {
						// Without includeSubfolders, only the direct children of the start directory are
						// examined.
						if (options.includeSubfolders)
							queue.add(fl);
						// Folders themselves are results only when fileType is -1 and includeFolders is
						// set.
						if (options.fileType == -1 && options.includeFolders) {
							boolean bfilterMatch = matchesFilter(fl, options);
							if (bfilterMatch) {
								ImageInfo fi = new ImageInfo(null, fl, fl.getName(), fl.getAbsolutePath(), true);
								fi.fileType = 2;
								results.add(fi);
								// Progress goes out at most about every 400 ms. The first match
								// always triggers it because lastNotifyTime starts at 0.
								long currentTm = System.currentTimeMillis();
								if (currentTm - lastNotifyTime > 400) {
									this.listener.onProgress(results.size());
									lastNotifyTime = currentTm;
								}
							}
						}
					} else if (fl.isFile()) {
						if (options.includeFiles) {
							boolean binclude = false;
							if (exts != null) {
								for (String ext : exts) {
									if (fname.endsWith(ext)) {
										binclude = true;
										break;
									}
								}
							} else {
								binclude = true;
							}
							if (binclude) {
								boolean bfilterMatch = matchesFilter(fl, options);
								if (bfilterMatch) {
									ImageInfo fi = new ImageInfo(null, fl, fl.getName(), fl.getAbsolutePath(), true);
									// Same view types as the media search: 18, 48 and 64 for types
									// 1, 2 and 3, and -1 for documents and the unfiltered case.
									switch (options.fileType) {
										case 1:
											fi.fileType = 18;
											break;
										case 2:
											fi.fileType = 48;
											break;
										case 3:
											fi.fileType = 64;
											break;
										default:
											fi.fileType = -1;
											break;
									}

									results.add(fi);
									long currentTm = System.currentTimeMillis();
									if (currentTm - lastNotifyTime > 400) {
										this.listener.onProgress(results.size());
										lastNotifyTime = currentTm;
									}
								}
							}
						}
					}

					if (cancelled)
						return;

					// The check comes after an add, so the scan ends with 1001 results.
					if (results.size() > 1000)
						return;
				}
			}
		}

	}

	@Override
	protected Void doInBackground(Void... params) {
		if (isStopRequested())
			return null;
		// Lowercases the name in place on the shared options object, which matchesFilter relies on
		// for its case-insensitive comparison.
		this.options.name = this.options.name.toLowerCase();

		// The thumbnail path is set only when that folder exists; a null path turns the skip test
		// off.
		File fl = new File(Environment.getExternalStorageDirectory(), "DCIM/.thumbnails");
		boolean fexists = fl.exists();
		if (fexists) {
			thumbnailPath = fl.getAbsolutePath();
		} else {
			thumbnailPath = null;
		}

		rootDir = this.options.folder;
		// A null folder falls back to the external storage root.
		if (rootDir == null)
			rootDir = Environment.getExternalStorageDirectory();

		try {
			scanDirectory(rootDir, 1);
		} catch (Exception e) {
			AppLog.logThrowable(e);
			if (StringUtils.isNotEmpty(e.getMessage())) {
				errorMessage = e.getMessage();
			}
		}

		if (showError && StringUtils.isNotEmpty(errorMessage)) {
			Toasts.showToastDuration(context, errorMessage, Toast.LENGTH_LONG);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try {
			// When stopped, results are neither delivered nor cleared.
			if (isStopRequested())
				return;
			this.listener.onBatchReady(results);
			results.clear();
		} finally {
			cancelled = true;
			// Drops the Context reference once the task has finished.
			context = null;
		}
	}
}
