/*
 * Finds files and folders whose names begin with, contain or end with the query, optionally
 * limited by file size, and adds an ImageInfo for each hit to the caller's vector. search
 * lowercases the key when ignoreCase is set, picks either one target folder or every storage
 * volume, and runs searchDirectory for each, in parallel when there are several. Parallel walks
 * each fill their own synchronized list, and these are merged into the output only after all walks
 * end and only if the search was not cancelled; a single walk writes straight into the output. All
 * walks share one progress object, which is posted at Start, at spaced updates, on reaching 1000
 * hits, and at End from a finally block.
 */
package org.test.flashtest.mediafiles.fullsearch.searchmodule;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.bitmapcache.ImageInfo;
import app.bitmapcache.ViewerSettings;
import app.mount.StorageHelper;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;

public class FileSearcher
{       
    private static final String TAG = "a";
    
    private FullSearchService service;
    /** the filter to find files. */
    private FullSearchService.SearchWork options;

    /**
     * Set by search for a single target folder; in allStorage mode each walk derives its own
     * thumbnail path instead.
     */
    private String thumbnailDir;
    /**
     * Time of the last post; updates within 1500 ms of it are skipped.
     */
    private long lastNotifyTime = 0;
    
    /**
     * count totals hits across all parallel walks and is updated while holding the progress
     * object's lock.
     */
    public static class SearchProgress {
        public SearchStatus status;
        public String keyword;
        public boolean canceled;
        public int count;
        public boolean overflow;
    }
    
    public enum SearchStatus {
        Start, End, Update, OverFound
    }
    
    public FileSearcher(FullSearchService service, FullSearchService.SearchWork options)
    {
        this.service = service;
        this.options = options;
    }

    private void notifyProgress(final SearchProgress progress) {
        service.onSearchEvent(EventBusHelper.EventType.FullLocalFileSearch, progress);
        ImageViewerApp.getInstance().mainHandler.post(new Runnable() {
            public void run() {
                EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.FullLocalFileSearch, progress));
            }
        });
        lastNotifyTime = System.currentTimeMillis();
    }
    
    /**
     * Walks breadth-first from topFolder and tests each entry's name against key. Returns false
     * when cancelled, when listing a folder runs out of memory, or when this walk's list reaches
     * 1000 entries; otherwise returns true.
     */
    private boolean searchDirectory(File topFolder, String key, List list, SearchProgress progress) {
        boolean ret = true;
        File[] files = null;
        LinkedList<File> folders = new LinkedList<File>();
        folders.add(topFolder);
        // In allStorage mode every volume gets its own DCIM/.thumbnails path under its root;
        // otherwise the path set by search is used.
        String thumbDir = thumbnailDir;
        
        if (options.allStorage) {
            File tn = new File(topFolder, "DCIM/.thumbnails");
            thumbDir = tn.getAbsolutePath();
        }
        
        while (!folders.isEmpty()) {
            if (options.cancelled) {
                ret = false;
                break;
            }
            File folder = folders.poll();
            if (folder == null)
                continue;
            
            AppLog.logDebug(TAG, "folder: " + folder.getAbsolutePath());

            // topFolder is exempt, and the contains test also skips every folder nested below the
            // thumbnails path.
            if (topFolder != folder && StringUtils.isNotEmpty(thumbDir) && folder.getAbsolutePath().contains(thumbDir)) {
                continue;
            }
            
            try {
                files = folder.listFiles();
            }
            catch (SecurityException e) {
                AppLog.logThrowable(e);
                files = null;
            }
            catch (java.lang.OutOfMemoryError e) {
                AppLog.logThrowable(e);
                files = null;
                ret = false;
                break;
            }
            
            if (options.cancelled) {
                ret = false;
                break;
            }
            
            if (files != null) {
                for (File item : files) {
                    // Directories are queued before the type filter, so the walk descends into
                    // folders even when folders are excluded from the results.
                    if (options.includeSubfolder && item.isDirectory()) {
                        folders.add(item);
                    }
                    
                    if (options.cancelled) {
                        ret = false;
                        break;
                    }
                    // Entered only when one kind is excluded, e.g. includeFile=false skips files
                    // but still tests folder names; with both flags false nothing can match.
                    if (!options.includeFile || !options.includeFolder) { 
                        if (item.isFile() && !options.includeFile)
                            continue;
                        if (item.isDirectory() && !options.includeFolder)
                            continue;
                    }
    
                    String text = null;
                    // key was lowercased once in search, so with ignoreCase both sides are
                    // compared in lowercase using the default locale.
                    if (options.ignoreCase) {
                        text = item.getName().toLowerCase();
                    }
                    else {
                        text = item.getName();
                    }
                    
                    boolean match = false;
                    // Any textPart outside these three cases leaves match false.
                    switch (options.textPart) {
                        case BEGIN:
                            if (text.startsWith(key)) {
                                match = true;
                            }
                            break;
                        case CONTAINS:
                            if (text.contains(key)) {
                                match = true;
                            }
                            break;
                        case END:
                            if (text.endsWith(key)) {
                                match = true;
                            }
                            break;
                    }
                    
                    // Size limits apply only to files, and a limit of zero or less means none.
                    // With min=100 and max=50, max is not above min, so only len >= 100 is tested;
                    // with min=0 and max=50, only len <= 50 is tested.
                    if (match && item.isFile() && (options.minFileSize > 0 || options.maxFileSize > 0)) {
                        long len = item.length();
                        if (options.minFileSize > 0 && options.maxFileSize > options.minFileSize) {
                            match = len >= options.minFileSize && len <= options.maxFileSize;
                        }
                        else if (options.minFileSize > 0) {
                            match = len >= options.minFileSize;
                        }
                        else if (options.maxFileSize > 0) {
                            match = len <= options.maxFileSize;
                        }
                    }
                    
                    if (match) {
                        AppLog.logDebug(TAG, "    found ->" + item.getAbsolutePath());
                        // fileType tells hit kinds apart: 2 for a folder, -1 for a file.
                        ImageInfo info = new ImageInfo(null, item, item.getName(), item.getAbsolutePath(), true);
                        if (item.isDirectory()) {
                            info.fileType = 2;
                        }
                        else {
                            info.fileType = -1;
                        }
                        list.add(info);

                        // Parallel walks share this progress object, so the status and count
                        // update holds its lock.
                        synchronized (progress) {
                            progress.status = SearchStatus.Update;
                            progress.count++;
                        }
                        if ((System.currentTimeMillis() - lastNotifyTime) > 1500) {
                            notifyProgress(progress);
                            lastNotifyTime = System.currentTimeMillis();
                        }
                    
                        // The cap counts this walk's list only: in parallel mode each volume's
                        // list may reach 1000, so two volumes can merge up to 2000 hits. Returning
                        // false ends only this walk.
                        if (list.size() >= 1000) {
                            progress.status = SearchStatus.OverFound;
                            progress.overflow = true;
                            notifyProgress(progress);
                            return false;
                        }
                    }
                }
            }
        }
        return ret;
    }
        
    /**
     * Searches file and folder names and adds the matches to the given vector.
     */
    public void search(Vector out)
    {
        // No events at all are posted when external storage is unreadable.
        if (!FileUtils2.canReadExternalStorage())
            return;
        
        final SearchProgress progress = new SearchProgress();
        progress.status = SearchStatus.Start;
        progress.keyword = options.query;
        progress.canceled = options.cancelled;
        notifyProgress(progress);
        
        String key = options.query;
        if (options.ignoreCase) {
            key = key.toLowerCase();
        }

        try 
        {
            final String searchKey = key;
            ArrayList<File> folders = new ArrayList<File>();
            StorageHelper.refreshStorages();
            if (!options.allStorage) {
                for (File tmp : (Vector<File>) ViewerSettings.storageVolumes) {
                    // The thumbnail folder is skipped only when options.targetFolder is itself one of the
                    // recent folders.
                    if (FileUtils2.isSameCanonicalPath(tmp, new File(options.targetFolder))) {
                        File tn = new File(tmp, "DCIM/.thumbnails");
                        thumbnailDir = tn.getAbsolutePath();
                        break;
                    }
                }
                File top = new File(options.targetFolder);
                if (top.exists()) {
                    folders.add(top);
                }
            }
            else {
                for (File f : (Vector<File>) ViewerSettings.storageVolumes) {
                    folders.add(f);
                }
            }
            
            if (folders.size() > 1) {
                try {
                    ExecutorService exec = Executors.newFixedThreadPool(folders.size());
                    // Each task registers its own synchronized list here before it walks, so the
                    // merge loop below sees the list of every task that started.
                    final List possibilities = Collections.synchronizedList(new ArrayList());
                    for (final File folder : folders) {
                        exec.execute(new Runnable() {
                            public void run() {
                                List list = Collections.synchronizedList(new ArrayList());
                                possibilities.add(list);
                                searchDirectory(folder, searchKey, list, progress);
                            }
                        });
                    }
                    
                    // This will make the executor accept no new threads
                    // and finish all existing threads in the queue
                    exec.shutdown();
                    // Wait until all threads are finish
                    exec.awaitTermination(600, TimeUnit.SECONDS);
                    if (!options.cancelled) {
                        for (Object o : possibilities.toArray()) {
                            List file = (List)o;
                            // Each list is locked while it is copied into out and cleared.
                            synchronized (file) {
                                out.addAll(file);
                                file.clear();
                            }
                        }
                    }
                    // For a cancelled parallel search, out is left untouched and the collected
                    // lists are dropped.
                    possibilities.clear();
                }
                catch (InterruptedException e) {
                    AppLog.logThrowable(e);
                }
            }
            else if (folders.size() == 1) {
                // A single folder writes straight into out, so a cancelled single-folder search
                // still keeps the hits found so far.
                searchDirectory(folders.get(0), searchKey, out, progress);
            }
        }
        finally {
            // Runs in finally, so End is posted and thumbnailDir is reset even when the walk
            // throws.
            thumbnailDir = null;
            progress.status = SearchStatus.End;
            progress.canceled = options.cancelled;
            notifyProgress(progress);
        }
    }
}
