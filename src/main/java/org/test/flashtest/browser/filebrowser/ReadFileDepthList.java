/*
 * Rebuilds a folder list in the background so that files from its sub folders, down to maxDepth
 * levels, sit right after each folder row. doInBackground copies the top-level rows of sourceList,
 * then calls collectChildren for each folder. collectChildren reads, filters and sorts that
 * folder's entries, inserts its files and recurses into its sub folders. The stop flag,
 * cancellation and the activity finishing are checked between steps, and onPostExecute hands the
 * result to the adapter only if none of them is set. Tab scrolling is on while the task runs and
 * off when it ends or is cancelled.
 */
package org.test.flashtest.browser.filebrowser;

import app.filelist.task.CachedFile;
import app.filebrowser.copymove.CachedImage;

import java.io.File;

import app.bitmapcache.ViewerSettings;
import java.util.ArrayList;

import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;

public class ReadFileDepthList extends CommonTask<Void, Void, Void> {

    private final FileBrowserActivity activity;

    private FolderAdapter adapter;
    /**
     * The adapter's own item list, read on the background thread. The new list is built in
     * resultList and replaces it only through setItems.
     */
    private ArrayList sourceList;
    private ArrayList resultList;
    private int maxDepth;
    private boolean notifyOnFinish;
    /**
     * Set by stopTask or by an exception in doInBackground. Either way isStopRequested becomes
     * true, so onPostExecute skips setItems.
     */
    private Boolean stopped = Boolean.FALSE;

    /**
     * Set once onPostExecute ends. After that, stopTask does nothing.
     */
    boolean finished = false;

    public ReadFileDepthList(final FileBrowserActivity activity, FolderAdapter adapter, ArrayList sourceList, int maxDepth, boolean notifyOnFinish) {
        this.activity = activity;
        this.adapter = adapter;
        this.sourceList = sourceList;
        this.maxDepth = maxDepth;
        this.notifyOnFinish = notifyOnFinish;

        this.resultList = new ArrayList();
    }

    /**
     * Inserts the files of the given folder into the list, descending into sub folders.
     *
     * @param f            folder item whose contents are added
     * @param list         list the file items are inserted into
     * @param posArg       insert position
     * @param currentDepth nonzero
     * @param maxDepth     nonzero
     */
    private void collectChildren(CachedImage f, ArrayList list, int posArg, int currentDepth, int maxDepth) {
        if (isStopRequested()) return;
        int pos = posArg;
        // Only folder items are expanded. Sub folders are not inserted as rows themselves; only
        // the files found in them are.
        if (f.entryType == 2) {
            File folder = f.file;
            String[] lsr = folder.list();
            ArrayList fullList = new ArrayList();
            File[] files = null;
            try {
                if (lsr != null && lsr.length > 0) {
                    for (int i = 0, n = lsr.length; i < n; i++) {
                        // Names beginning with '.' are skipped unless ViewerSettings shows hidden
                        // files. An empty name is kept.
                        if (ViewerSettings.getInstance().showHiddenFiles || !(lsr[i].length() > 0 && lsr[i].charAt(0) == '.')) {
                            fullList.add(new CachedFile(folder, lsr[i]));
                        }
                    }

                    if (isStopRequested() || fullList.size() == 0) return;

                    files = (CachedFile[]) fullList.toArray(new CachedFile[fullList.size()]);
                    fullList.clear();
                }

                if (isStopRequested()) return;

                activity.fileSorter.sortFiles(files);
                for (File file : files) {
                    if (file instanceof CachedFile) {
                        ((CachedFile) file).lowerName = null;
                    }

                    CachedImage item = new CachedImage(file);
                    if (file.isFile()) {
                        item.entryType = 1;
                        item.depth = currentDepth;
                        // pos moves past each inserted file, so consecutive files of this folder
                        // keep their sorted order.
                        list.add(pos, item);
                        pos++;
                    } else if (file.isDirectory()) {
                        item.entryType = 2;
                        // Example with maxDepth 2: files of a direct sub folder get depth 1, files
                        // one level further get depth 2, and folders found at depth 2 are not
                        // read.
                        if (currentDepth < maxDepth) {
                            collectChildren(item, list, pos, currentDepth + 1, maxDepth);
                        }
                    }

                    if (isStopRequested()) return;

                }
            } catch (Exception e) {
                // An error while reading one folder is logged and ends only that folder. The
                // caller goes on with its next row.
                AppLog.logThrowable(e);
            }
        }
    }

    private boolean isStopRequested() {
        return stopped || isCancelled() || activity.isFinishing();
    }

    @Override
    protected void onCancelled() {
        activity.setTabsScrollable(false);
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.setTabsScrollable(true);
    }

    public void stopTask() {
        // Only the first call before finishing cancels the task, and cancel(true) also allows the
        // running thread to be interrupted.
        if (!stopped && !finished) {
            cancel(true);
            this.stopped = Boolean.TRUE;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            for (Object obj : sourceList) {
                CachedImage item = (CachedImage) obj;
                // Items with depth above 0 came from an earlier expansion. Only top-level
                // rows are kept, so every reload starts from the plain listing, and depth 0 leaves
                // just that listing.
                if (item.depth <= 0) {
                    resultList.add(item);
                }
            }

            if (isStopRequested()) return null;

            if (maxDepth > 0) {
                for (int i = 0; i < resultList.size(); i++) {
                    CachedImage item = (CachedImage) resultList.get(i);
                    // Example: rows [.., A, b.txt] where A holds two files. At i 1 the size grows
                    // by 2, so i becomes 3, and the loop's increment moves it to 4, which is
                    // b.txt. Inserted files are never expanded again, and the ".." row is skipped.
                    if (item.entryType == 2 && !"..".equals(item.displayName)) {
                        int oldSize = resultList.size();
                        collectChildren(item, resultList, i + 1, 1, maxDepth);
                        int itemShift = resultList.size() - oldSize;
                        i += itemShift;
                    }
                    if (isStopRequested()) return null;
                }
            }
        } catch (Exception e) {
            stopped = Boolean.TRUE;
            AppLog.logThrowable(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void output) {
        // Tab scrolling is turned off first, whether or not the result is used.
        activity.setTabsScrollable(false);
        try {
            if (!isStopRequested()) {
                adapter.setItems(resultList);
                if (notifyOnFinish)
                    activity.restoreScrollPosition(true, stopped);
            }
        } finally {
            // Set in finally, so even a failing setItems leaves stopTask with nothing to do.
            finished = true;
        }
    }
}
