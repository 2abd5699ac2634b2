package org.test.flashtest.browser.filebrowser;

import android.view.View;
import android.widget.BaseAdapter;

import app.filebrowser.copymove.CachedImage;

import app.bitmapcache.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.AppLog;

/**
 * Selection is kept in each item's selected flag. The ".." entry (entryType 2, name "..") is skipped
 * by every selection helper here.
 */
public abstract class FolderAdapter extends BaseAdapter {

	protected int highlightColor = Constants.selectionColor;

	/**
	 * Atomic. The subclass's getCount clears it and notifies.
	 */
	protected AtomicBoolean needsRefresh = new AtomicBoolean(false);

	protected ReadFileList readFileTask;

	protected ReadFileDepthList readDepthTask;

	protected boolean released;

	/** Disable the modification-time indicator after a single failure. */
	protected boolean indicatorDisabled = false;

	/** Snapshot of System.currentTimeMillis() taken when the adapter is created. */
	protected long currentTime = 0;

	/** 1-hour window in milliseconds for the "recently modified" indicator. */
	protected final long recentWindowMillis = 60L * 60L * 1000L;

	public boolean targetIsFile;

	/**
	 * The current directory being navigated
	 */
	public File currentDir;

	/**
	 * The target file currently selected
	 */
	public File selectedFile;

	public ArrayList<CachedImage> items;

	public ArrayList allFiles;

	private final FileBrowserActivity activity;

	public FolderAdapter(FileBrowserActivity activity){
		this.activity = activity;
		currentTime = System.currentTimeMillis();
	}

	public void stopTasks(boolean hasClearItem) {
		released = true;
		if (readDepthTask != null) {
			readDepthTask.stopTask();
		}
		if (readFileTask != null) {
			readFileTask.stopTask();
		}
		if (hasClearItem) {
			// Both lists are cleared here; the removed items are recycled on the executor, after
			// this method returns. Any failure is only logged.
			final ArrayList<CachedImage> removed = new ArrayList<CachedImage>();
			try {
				removed.addAll(items);
				items.clear();
				allFiles.clear();
			} catch ( Exception e ){
				AppLog.logThrowable(e);
			}
			ImageViewerApp.getTaskExecutor().execute(new Runnable() {
				@Override
				public void run() {
					try {
						for (int i = 0; i < removed.size(); i++) {
							removed.get(i).recycle();
						}
					} catch ( Exception e ){
						AppLog.logThrowable(e);
					}
				}
			});
		}
		// Makes the next getCount call notify observers.
		setNeedsRefresh(true);
	}

	public int countSelected() {
		int count = 0;
		for (CachedImage file : items) {
			if (file.selected) {
				count++;
			}
		}
		return count;
	}

	public ArrayList getSelectedItems() {
		ArrayList result = new ArrayList<CachedImage>();
		for (CachedImage file : items) {
			if (file.selected) {
				result.add(file);
			}
		}
		return result;
	}

	public ArrayList getSelectedFiles() {
		ArrayList result = new ArrayList<File>();
		for (CachedImage file : items) {
			if (file.selected) {
				result.add(file.absolutePath);
			}
		}
		return result;
	}

	public void selectAll() {
		for (CachedImage file : items) {
			// Only entries whose entryType is not 2 are selected; entryType-2 entries are deselected.
			if (file.entryType == 2 && file.name.equals("..")) {
				continue;
			} else if (file.entryType != 2) {
				file.selected = true;
			} else {
				file.selected = false;
			}
		}
		this.activity.updateSelectionCount();
	}

	/**
	 * type is "all", "file" or "folder"; any other value leaves the flags unchanged. Templates are
	 * matched against the lowercased name, so they must be lowercase and non-null. Empty templates
	 * are ignored, and an entry is selected if any one of the others matches. With all three
	 * empty, everything in scope is deselected.
	 */
	public void applySelectionFilter(String type, String template1, String template2, String template3) {
		if ("all".equals(type)) {
			for (CachedImage file : items) {
				if (file.entryType == 2 && file.name.equals("..")) {
					continue;
				}
				file.selected = false;
				if (template1.length() > 0) {
					if (file.name.toLowerCase().startsWith(template1)) {
						file.selected = true;
					}
				}
				if (template2.length() > 0) {
					if (file.name.toLowerCase().endsWith(template2)) {
						file.selected = true;
					}
				}
				if (template3.length() > 0) {
					if (file.name.toLowerCase().contains(template3)) {
						file.selected = true;
					}
				}
			}
		} else if ("file".equals(type)) {
			for (CachedImage file : items) {
				if (file.entryType == 2 && file.name.equals("..")) {
					continue;
				}
				file.selected = false;
				// In "file" mode, entryType-2 entries are deselected and never matched.
				if (file.entryType != 2) {
					if (template1.length() > 0) {
						if (file.name.toLowerCase().startsWith(template1)) {
							file.selected = true;
						}
					}
					if (template2.length() > 0) {
						if (file.name.toLowerCase().endsWith(template2)) {
							file.selected = true;
						}
					}
					if (template3.length() > 0) {
						if (file.name.toLowerCase().contains(template3)) {
							file.selected = true;
						}
					}
				}
			}
		} else if ("folder".equals(type)) {
			for (CachedImage file : items) {
				if (file.entryType == 2 && file.name.equals("..")) {
					continue;
				}
				file.selected = false;
				// In "folder" mode only entryType-2 entries can be selected.
				if (file.entryType == 2) {
					if (template1.length() > 0) {
						if (file.name.toLowerCase().startsWith(template1)) {
							file.selected = true;
						}
					}
					if (template2.length() > 0) {
						if (file.name.toLowerCase().endsWith(template2)) {
							file.selected = true;
						}
					}
					if (template3.length() > 0) {
						if (file.name.toLowerCase().contains(template3)) {
							file.selected = true;
						}
					}
				}
			}
		}
		this.activity.updateSelectionCount();
	}

	public void selectFolders() {
		for (CachedImage file : items) {
			if (file.entryType == 2 && file.name.equals("..")) {
				continue;
			} else if (file.entryType == 2) {
				file.selected = true;
			} else {
				file.selected = false;
			}
		}
		this.activity.updateSelectionCount();
	}

	public void setNeedsRefresh(boolean needsRefresh) {
		this.needsRefresh.set(needsRefresh);
	}

	public void setItems(final ArrayList items) {
		// Passing this.items itself would leave it empty, since the clear runs before the copy.
		this.items.clear();
		this.items.addAll(items);
		this.notifyDataSetChanged();

		setNeedsRefresh(true);
	}

	/**
	 * An entry counts as recent if it was modified within the hour before this adapter was
	 * created, not before now. Modified 30 min earlier gives a gap of 1,800,000 < 3,600,000 ms, so
	 * it is shown. Anything modified later has a negative gap and is hidden. Only entryType 1, or
	 * entryType 2 with parentRow false, is checked.
	 */
	protected void updateRecentIndicator(View indicator, CachedImage item) {
		if (indicatorDisabled) return;
		if (indicator != null) {
			boolean recent = false;
			long lm = 0;
			if ((item.entryType == 1 || (item.entryType == 2 && !item.parentRow))) {
				try {
					if (item.file != null) {
						lm = item.file.lastModified();
						long gap = currentTime - lm;
						recent = gap > 0 && gap < recentWindowMillis;
					}
				} catch (Exception e) {
					// One exception turns the indicator off for every later row of this adapter.
					this.indicatorDisabled = true;
					AppLog.logThrowable(e);
				}
			}
			if (!recent) {
				// Visibility is only set when it differs. INVISIBLE keeps the indicator's space in
				// the layout.
				if (indicator.getVisibility() == View.VISIBLE) {
					indicator.setVisibility(View.INVISIBLE);
				}
			} else {
				if (indicator.getVisibility() != View.VISIBLE) {
					indicator.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
