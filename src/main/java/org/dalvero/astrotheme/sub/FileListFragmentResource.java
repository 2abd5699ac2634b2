/*
 * Holds the resources of a file-list fragment: a SortOptions built from the fragment and its
 * RecyclerView, plus an IconSet. initialize(Context) creates the IconSet and loads the SortOptions
 * settings, so storage stays null until it runs. The nested ReadFileList task reads a directory in
 * the background and drops hidden names unless told to show them. It sorts the entries with the
 * given FileSorter, wraps each in a CachedImage marked as file or directory, and passes the list
 * to a ResultCallback when it finishes. A weakly held context drives the activity spinner on
 * start, cancel and finish, and the callback is skipped once that context is gone or the task is
 * cancelled.
 */
package org.dalvero.astrotheme.sub;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.astrotheme.activity.BaseActivity;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileTypeDetector;
import org.test.flashtest.util.IconSet;

import app.filebrowser.copymove.CachedImage;
import app.filelist.FileListFragment;
import app.filelist.task.CachedFile;
import app.filelist.task.FileSorter;
import app.otg.SafFile;
import browser.actions.SortOptions;
import browser.actions.WeakFragmentHolder;
import callback.ResultCallback;

public class FileListFragmentResource extends WeakFragmentHolder {
    private SortOptions fileAdapter;
    public IconSet storage;

    public FileListFragmentResource(FileListFragment fileListFragment, RecyclerView recyclerView) {
        super(fileListFragment, recyclerView);
        this.fileAdapter = new SortOptions(fileListFragment, recyclerView);
    }

    public SortOptions getFileAdapter() {
        return this.fileAdapter;
    }

    public void initialize(Context context) {
        // storage is null until this runs, so initialize must come before anything reads storage
        // or the loaded sort settings.
        this.storage = IconSet.create(context);
        this.fileAdapter.loadSettings(context);
    }


    public static class ReadFileList extends CommonTask<Void, Void, Void> {
        private File directory;
        private FileBrowserActivity.NonHiddenFileFilter filter;
        private boolean showHidden;
        private FileSorter listener;
        /**
         * Filled on the background thread in doInBackground, then read and cleared in
         * onPostExecute.
         */
        private ArrayList results = new ArrayList();
        /**
         * The task's own stop flag: stopTask sets it, and so do any exception while listing and
         * the end of onPostExecute. shouldAbort checks it alongside isCancelled.
         */
        private boolean cancelled;
        private ResultCallback resultCallback;
        /**
         * Held weakly; once the reference is cleared, shouldAbort returns true and the spinner is
         * left alone.
         */
        private WeakReference contextRef;

        public ReadFileList(Context context, File directory, FileSorter fileSorter, boolean showHidden, ResultCallback resultCallback) {
            contextRef = new WeakReference<>(context);
            this.directory = directory;
            this.listener = fileSorter;
            this.showHidden = showHidden;
            this.resultCallback = resultCallback;
            // The filter is built only when hidden files are excluded, and it is used only on the
            // SafFile path.
            if (!showHidden) {
                this.filter = new FileBrowserActivity.NonHiddenFileFilter();
            }
        }

        /**
         * True when the context is missing or cleared, stopTask has run, or the task itself was
         * cancelled.
         */
        private boolean shouldAbort() {
            if (!(this.contextRef == null || this.contextRef.get() == null || this.cancelled)) {
                if (!isCancelled()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onCancelled() {
            // The spinner is switched only when the context is a BaseActivity; other contexts are
            // ignored here and in onPreExecute and onPostExecute.
            if (!(this.contextRef == null || this.contextRef.get() == null)) {
                if (contextRef.get() instanceof BaseActivity) {
                    ((BaseActivity) this.contextRef.get()).setSpinnerVisible(false);
                }
            }
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!(this.contextRef == null || this.contextRef.get() == null)) {
                if (contextRef.get() instanceof BaseActivity) {
                    ((BaseActivity) this.contextRef.get()).setSpinnerVisible(true);
                }
            }
        }

        public void stopTask() {
            if (!this.cancelled) {
                // The flag is set after cancel, so repeated calls do nothing.
                cancel(true);
                this.cancelled = true;
            }
        }

        @Override
        protected Void doInBackground(Void... voidArr) {
            File[] fileArr;
            try {
                ArrayList arrayList = new ArrayList();
                File file = this.directory;
                String[] list = file.list();
                // With no names, only a SafFile is retried through listFiles, filtered unless
                // showHidden is set. A plain File ends the task with empty results.
                if (list == null || list.length <= 0) {
                    if (file instanceof SafFile) {
                        fileArr = this.showHidden ? file.listFiles() : file.listFiles(this.filter);
                    } else {
                        fileArr = null;
                    }
                    if (fileArr == null || fileArr.length == 0) {
                        return null;
                    }
                } else {
                    for (String str : list) {
                        // A hidden name is one starting with '.', so ".nomedia" is dropped unless
                        // showHidden is set; empty names are kept.
                        if (this.showHidden || str.length() <= 0 || str.charAt(0) != '.') {
                            arrayList.add(new CachedFile(file, str));
                        }
                    }
                    if (this.cancelled || arrayList.size() == 0) {
                        return null;
                    }
                    File[] cachedFiles = new CachedFile[arrayList.size()];
                    arrayList.toArray(cachedFiles);
                    arrayList.clear();
                    fileArr = cachedFiles;
                }
                // Sorts the array in place before wrapping, so results keep the sorted order.
                this.listener.sortFiles(fileArr);
                if (this.cancelled) {
                    return null;
                }
                int length = fileArr.length;
                for (int i = 0; i < length && !this.cancelled; i++) {
                    File entry = fileArr[i];
                    if (entry instanceof CachedFile) {
                        ((CachedFile) entry).lowerName = null;
                    }
                    CachedImage cachedImage = new CachedImage(entry);
                    if (entry.isFile()) {
                        // Files get entryType 1 and directories 2; an entry that is neither keeps
                        // the default.
                        cachedImage.entryType = 1;
                    } else if (entry.isDirectory()) {
                        cachedImage.entryType = 2;
                        // Only directories have their children counted, using the weakly held
                        // context.
                        FileTypeDetector.countChildren((Context) this.contextRef.get(), cachedImage);
                    }
                    this.results.add(cachedImage);
                }
            } catch (Exception e) {
                // Any exception marks the task cancelled, so onPostExecute skips the callback even
                // if some results were gathered.
                this.cancelled = true;
                AppLog.logThrowable(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Here the spinner is hidden whenever the context is still available.
            if (!(this.contextRef == null ||
                    this.contextRef.get() == null)) {
                if (contextRef.get() instanceof BaseActivity) {
                    ((BaseActivity) this.contextRef.get()).setSpinnerVisible(false);
                }
            }
            try {
                // results is cleared in the finally block after the callback returns, so a
                // callback that keeps the list sees it emptied and must copy what it needs.
                if (!shouldAbort()) {
                    this.resultCallback.run(this.results);
                }
            } finally {
                // Marks the task finished, so any later shouldAbort call returns true.
                this.cancelled = true;
                this.results.clear();
            }
        }
    }
}
