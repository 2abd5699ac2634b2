/*
 * Builds the entry list of one folder on a background thread and publishes it to a list or grid
 * adapter on the UI thread. doInBackground creates the activity's shared sort store on first use,
 * lists the current directory, picks a folder-specific sorter if one is stored, sorts, and wraps
 * each entry in a CachedImage in adapter.allFiles. It then checks whether the folder is a storage
 * volume root so that capacity can be read. onPostExecute runs only if the task was neither
 * stopped nor cancelled: it copies allFiles into adapter.items, restores scroll, handles a pending
 * launch path, updates the empty view and storage header, and runs the weak completion callback.
 * The stopped flag is checked between phases so stopTask can abandon the work early.
 */
package org.test.flashtest.browser.filebrowser;

import android.os.Build;
import android.view.View;
import android.widget.Toast;

import app.bitmapcache.ViewerSettings;
import app.filebrowser.copymove.CachedImage;
import app.filelist.task.CachedFile;
import app.filelist.task.FileSorter;
import app.filesort.FileSortDao;
import app.filesort.FolderSortInfo;
import app.mount.StorageHelper;
import app.otg.SafFile;
import components.NamedFile;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.DraggableGridView;
import org.test.flashtest.browser.DraggableListView;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

/**
 * One instance loads one folder; the constructor used decides whether listView or gridView is set,
 * and the other stays null.
 */
public class ReadFileList extends CommonTask<Void, Void, Void> {

    /**
     * onPostExecute clicks through listView when it is non-null and through gridView otherwise.
     */
    DraggableListView listView;
    DraggableGridView gridView;
    FolderAdapter adapter;
    boolean restoreScroll;
    private final FileBrowserActivity activity;
    boolean noCache;

    /**
     * Weak reference to a Runnable that is run only after a successful publish, and cleared in
     * every case.
     */
    public WeakReference completionCallback;

    /**
     * Set by stopTask or by any exception in doInBackground; once true, onPostExecute publishes
     * nothing.
     */
    Boolean stopped = false;
    boolean finished = false;
    boolean inBookmarkedFolder = false;
    boolean inStorageRoot = false;
    /**
     * Filled only for storage roots and passed to storageHeader.updateCapacity; both stay 0 when
     * the capacity is unknown.
     */
    private long totalSpace = 0;
    private long freeSpace = 0;

    public ReadFileList(FileBrowserActivity activity, DraggableListView listView, FolderAdapter adapter,
                        boolean restoreScroll, boolean noCache) {
        this.activity = activity;
        this.listView = listView;
        this.adapter = adapter;
        this.restoreScroll = restoreScroll;
        this.noCache = noCache;
    }

    @Override
    protected void onCancelled() {
        // onPostExecute does not run after a cancel, so the tab scroll state set in onPreExecute
        // is reset here instead.
        activity.setTabsScrollable(false);
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Tabs stay scrollable while the folder loads, until onPostExecute or onCancelled resets
        // them.
        activity.setTabsScrollable(true);
    }

    public void stopTask() {
        // Cancels at most once, and does nothing after onPostExecute has set finished.
        if (!stopped && !finished) {
            cancel(true);
            stopped = true;
        }
    }

    public ReadFileList(FileBrowserActivity activity, DraggableGridView gridView, FolderAdapter adapter,
                        boolean restoreScroll, boolean noCache) {
        this.activity = activity;
        this.gridView = gridView;
        this.adapter = adapter;
        this.restoreScroll = restoreScroll;
        this.noCache = noCache;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Double-checked locking on the activity lets concurrent tasks create only one
        // FileSortDao. savedPosition holds its row count, which later skips the per-folder lookup
        // when the store is empty.
        if (activity.positionTracker == null) {
            synchronized (activity) {
                if (activity.positionTracker == null) {
                    try {
                        activity.positionTracker = new FileSortDao(ImageViewerApp.downloadManager);
                        activity.savedPosition = activity.positionTracker.count();
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            }
        }
        try {
            ArrayList<CachedFile> rawFiles = new ArrayList<>();
            CachedImage listItem;
            int index = 0;
            File parent = adapter.currentDir;
            File[] files = null;
            // Works from names rather than File objects; a name starting with '.' is dropped
            // unless hidden files are shown, and an empty name is kept.
            String[] childPaths = parent.list();
            if (childPaths != null && childPaths.length > 0) {
                for (int i = 0, ei = childPaths.length; i < ei; i++) {
                    if (ViewerSettings.getInstance().showHiddenFiles || !(childPaths[i].length() > 0 && childPaths[i].charAt(0) == '.')) {
                        rawFiles.add(new CachedFile(parent, childPaths[i]));
                    }
                }
                if (stopped) {
                    return null;
                }
                // Every entry was hidden: the sort mode is reset and nothing is added, so the
                // folder shows as empty.
                if (rawFiles.size() == 0) {
                    activity.setSortMode(activity.sortMode == 36 ? FileBrowserActivity.ApplyScope.Default : FileBrowserActivity.ApplyScope.AllApply);
                    return null;
                }
                files = rawFiles.toArray(new CachedFile[rawFiles.size()]);
                rawFiles.clear();
            } else {
                // list() gave nothing. Only a SafFile is listed again with listFiles, using
                // activity.fileFilter when hidden files are off; a plain File ends here as empty.
                if (parent instanceof SafFile) {
                    files = ViewerSettings.getInstance().showHiddenFiles ? adapter.currentDir.listFiles() : adapter.currentDir.listFiles(activity.fileFilter);
                }
                if (files == null || files.length == 0) {
                    activity.setSortMode(activity.sortMode == 36 ? FileBrowserActivity.ApplyScope.Default : FileBrowserActivity.ApplyScope.AllApply);
                    return null;
                }
            }
            FileSorter sorter = activity.sortOption;
            // Per-folder order is tried only when the store has rows and a current folder is
            // known; a null from createSorter keeps the global sorter.
            if (activity.savedPosition > 0 && activity.positionTracker != null && activity.currentFolder != null) {
                FolderSortInfo si = activity.positionTracker.findByFolder(activity.currentFolder.getAbsolutePath());
                if (si != null) {
                    FileSorter s = activity.createSorter(si);
                    if (s != null)
                        sorter = s;
                }
            }
            sorter.sortFiles(files);
            // The sorter actually applied is kept on the activity, whether it is the global or the
            // per-folder one.
            activity.fileOpsController = sorter;
            // Reference comparison: FolderOnlyApply marks that a per-folder sorter replaced
            // activity.sortOption.
            if (sorter != activity.sortOption) {
                activity.setSortMode(FileBrowserActivity.ApplyScope.FolderOnlyApply);
            } else {
                activity.setSortMode(activity.sortMode == 36 ? FileBrowserActivity.ApplyScope.Default : FileBrowserActivity.ApplyScope.AllApply);
            }
            if (stopped) {
                return null;
            }
            for (File file : files) {
                if (file instanceof CachedFile) {
                    ((CachedFile) file).lowerName = null;
                }
                listItem = new CachedImage(file);

                // entryType marks the entry kind: 1 for a file, 2 for a directory. An entry that is
                // neither keeps the default.
                if (file.isFile()) {
                    listItem.entryType = 1;
                    // A name match on the previously selected file becomes the scroll target only
                    // when no position is saved (-1 and 0). For example, "b.txt" at index 3 sets
                    // savedFirstPosition to 3. selectedFile is nulled so later matches are
                    // ignored.
                    if (adapter.selectedFile != null && adapter.targetIsFile
                            && adapter.selectedFile.getName().equals(listItem.name)) {
                        if (activity.savedFirstPosition == -1 && activity.savedTopOffset == 0) {
                            activity.savedFirstPosition = index;
                            activity.savedTopOffset = 0;
                        }
                        adapter.selectedFile = null;
                    }
                } else if (file.isDirectory()) {
                    listItem.entryType = 2;
                    // Directories get a child count, and a matching directory is also highlighted.
                    FileUtils2.countChildren(activity, listItem);
                    if (adapter.selectedFile != null && !adapter.targetIsFile
                            && adapter.selectedFile.getName().equals(listItem.name)) {
                        listItem.highlighted = true;
                        if (activity.savedFirstPosition == -1 && activity.savedTopOffset == 0) {
                            activity.savedFirstPosition = index;
                            activity.savedTopOffset = 0;
                        }
                        adapter.selectedFile = null;
                    }
                }
                adapter.allFiles.add(listItem);
                // index counts every entry, including those that are neither file nor directory,
                // so it equals the position in allFiles.
                index++;
                if (stopped) {
                    return null;
                }
            }
            // 최근 기록이면 총저장공간을 표시해준다..
            if (ViewerSettings.storageVolumes.size() > 0) {
                // Marks the folder when its canonical path equals a directory among
                // storageVolumes.
                for (File f : (java.util.List<File>) ViewerSettings.storageVolumes) {
                    if (f.isDirectory() && FileUtils2.isSameCanonicalPath(parent, f)) {
                        inBookmarkedFolder = true;
                        break;
                    }
                }
            }
            if (!inBookmarkedFolder) {
                // USB roots are checked only when no storage volume matched. From SDK 23 on, the
                // directory and readability test is skipped, so a path match alone counts.
                for (File f : (java.util.List<File>) ViewerSettings.usbDrives) {
                    if (((f.isDirectory() && f.canRead()) || Build.VERSION.SDK_INT >= 23) && FileUtils2.isSameCanonicalPath(parent, f)) {
                        inStorageRoot = true;
                        break;
                    }
                }
            }
            if (stopped) {
                return null;
            }
            if (inBookmarkedFolder || inStorageRoot) {
                if (parent.canRead()) {
                    try {
                        long total = StorageHelper.getTotalSpace(parent);
                        long free = StorageHelper.getFreeSpace(parent);
                        // Either call returning -1 means unknown and leaves both fields at 0; the
                        // negative checks reject anything else inconsistent.
                        if (total != -1 && free != -1) {
                            long used = total - free;
                            if (total >= 0 && used >= 0) {
                                totalSpace = total;
                                freeSpace = used;
                            }
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                } else if (inStorageRoot) {
                    // An unreadable USB root falls back to the configured disk size when it is
                    // positive; freeSpace stays 0.
                    if (ViewerSettings.diskSize > 0) {
                        totalSpace = ViewerSettings.diskSize;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure marks the task stopped, so onPostExecute publishes nothing and the old
            // items stay shown.
            stopped = true;
            AppLog.logThrowable(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            // The tab scroll and the pull-to-refresh spinner are reset whether or not the load
            // succeeded.
            activity.setTabsScrollable(false);
            if (activity.swipeRefreshLayout.isRefreshing()) {
                activity.swipeRefreshLayout.setRefreshing(false);
            }
            if (!stopped && !isCancelled()) {
                adapter.items.addAll(adapter.allFiles);
                adapter.notifyDataSetChanged();
                adapter.setNeedsRefresh(true);
                // Scroll restore relies on savedFirstPosition, which the background loop may have
                // set.
                activity.restoreScrollPosition(restoreScroll, stopped);
                if (StringUtils.isNotEmpty(activity.launchFilePath)) {
                    try {
                        if (activity.launchFilePath.contains("content://")) {
                            File parent = adapter.currentDir;
                            if (parent != null) {
                                NamedFile file = new NamedFile(parent, activity.launchFilePath);
                                CachedImage listItem = new CachedImage(file);
                                listItem.entryType = 1;
                                listItem.fileType = FileUtils2.getFileType(file);
                                if ((listItem.fileType & 0xf0) == 0x50) {
                                    activity.onItemAction(listItem, listItem.file, null);
                                }
                            }
                        } else if (activity.launchFilePath.length() < 256) {
                            // A plain name under 256 chars is matched against files in items; the
                            // first match is clicked. A list view offsets the position by its
                            // header count, while the grid uses the raw index.
                            for (int i = 0; i < adapter.items.size(); i++) {
                                CachedImage item = adapter.items.get(i);
                                if (item.file.isFile() && item.name.equals(activity.launchFilePath)) {
                                    activity.pendingSelected = true;
                                    if (item.fileType == 0) {
                                        item.fileType = FileUtils2.getFileType(item.file);
                                    }
                                    if (listView != null) {
                                        int position = i + listView.getHeaderCount();
                                        listView.performItemClick(adapter.getView(i, null, null), position, position);
                                    } else {
                                        int position = i;
                                        gridView.performItemClick(adapter.getView(position, null, null), position, position);
                                    }
                                    Toasts.showToastDuration(activity, activity.launchFilePath, Toast.LENGTH_SHORT);
                                    break;
                                }
                                if (stopped) {
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    } finally {
                        // Cleared in finally, so the launch path is handled once even if opening
                        // it throws.
                        activity.launchFilePath = "";
                    }
                }
                File parent = adapter.currentDir;
                if (parent != null) {
                    if (!noCache) {
                        // The folder is added to the cache unless the task was created with
                        // noCache.
                        FileIntentUtils.addToCache(parent);
                    }
                }

                if (activity.emptyView != null) {
                    int count = adapter.items.size();
                    // A single remaining row that is the parent row still counts as empty: one
                    // parentRow item shows the empty view, two items hide it.
                    if (count > 1) {
                        activity.emptyView.setVisibility(View.GONE);
                    } else if (count == 1 && !adapter.items.get(0).parentRow) {
                        activity.emptyView.setVisibility(View.GONE);
                    } else {
                        activity.emptyView.setVisibility(View.VISIBLE);
                    }
                }
                AppLog.logDebug("FileBrowserActivity", "[move] mOldScrollPos=" + activity.savedFirstPosition + ",mOldListTop=" + (-activity.savedTopOffset));
                if (activity.storageHeader != null) {
                    // The header collapses outside volume and USB roots; otherwise it shows the
                    // capacity values read in the background.
                    if (!inBookmarkedFolder && !inStorageRoot) {
                        activity.storageHeader.collapse();
                    } else {
                        activity.storageHeader.updateCapacity(totalSpace, freeSpace);
                    }
                }
                if (completionCallback != null && completionCallback.get() != null) {
                    ((Runnable) completionCallback.get()).run();
                }
            }
        } finally {
            // Runs even when stopped, so the callback never outlives the task and later stopTask
            // calls do nothing.
            if (completionCallback != null) {
                completionCallback.clear();
            }
            finished = true;
        }
    }
}
