/*
 * Finds files with identical content under a search root and shows a three-step progress dialog
 * while it works. Step 1 walks directories and hashes the first block of each file on a
 * five-thread pool, storing the results in `fileMap`. Step 2 runs on the task's background thread:
 * it sorts the results, compares files that share a partial hash and size, and computes full MD5
 * only when it must. Matches are collected into `duplicateGroups`, keyed by a `BigFileItem` built
 * from the group's first file. Step 3 orders those keys and members, and `onPostExecute` hands
 * them to the callback. The `hashingDone` and `comparingDone` flags tell `onProgressUpdate` which
 * step to report. The task can only run once, because the pool is shut down when the walk ends.
 */
package org.test.flashtest.sdcardcleaner.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import throttle.BoundedExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.sdcardcleaner.FindDuplicateFileActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ProgressDialogs;

import app.callback.DualArgCallback;
import app.files.MapUtils;
import app.files.PathUtils;
import model.BigFileItem;

/**
 * Runs the search in three phases. Phase 1 walks and partial-hashes files; phase 2 compares
 * files within runs of equal partial hash and size, full-hashing only on a match; phase 3 sorts the groups.
 * Results are handed to the callback as (sortedKeys, duplicateGroups).
 */
public class SearchDuplicateFileAsyncTask extends CommonTask<Void, Float, Void> {
    private final String tag = "SearchDuplicateFileAsyncTask";
    private ProgressDialog progressDialog;
    /**
     * A weak reference, so a finished or recreated activity can be collected. Each use checks
     * `get()` for null, and `shouldAbort` treats a lost activity as a cancel.
     */
    private WeakReference activityRef;

    private ExecutorService executor;
    /**
     * Step 1 hashing jobs go through `hashQueue`, which is built over the same 5-thread
     * `executor`. Shutting `executor` down therefore also ends these jobs.
     */
    private BoundedExecutor hashQueue;

    public static class DuplicateFile extends BigFileItem implements Comparable {
        public String partialHash;  // Partial hash (first 16KB only)
        public String fullHash;     // Full file hash
        public boolean fullHashed;  // Whether full hash has been computed
        
        public DuplicateFile(File file, String partialHash, boolean fullHashed) {
            super(file);
            // `fullHash` starts equal to `partialHash`, and `fullHashed` records whether that
            // value already covers the whole file. It is true only when the file was read to its
            // end.
            this.size = file.length();
            this.lastModified = file.lastModified();
            this.path = file.getAbsolutePath();
            this.name = file.getName();
            this.partialHash = partialHash;
            this.fullHash = partialHash;
            this.fullHashed = fullHashed;
        }
        
        @Override
        public int compareTo(Object other) {
            // Ordering is by partial hash, then by size.
            int cmp = compareHash((DuplicateFile) other);
            return cmp != 0 ? cmp : Long.compare(this.getSize(), ((DuplicateFile) other).getSize());
        }
        
        public int compareHash(DuplicateFile other) {
            return this.partialHash.compareTo(other.partialHash);
        }
        
        /**
         * Full hashes are compared only when both sides have one. Otherwise the partial hashes
         * decide, which is exact only for files no larger than the block read.
         */
        public boolean isSameContent(DuplicateFile other) {
            // If both have full hashes, use those
            if (this.fullHashed && other.fullHashed) {
                return this.fullHash.equals(other.fullHash);
            }
            // Otherwise fall back to partial hash comparison
            return this.partialHash.equals(other.partialHash);
        }
    }

    /**
     * Written from pool threads, so every `put` happens inside `synchronized` on the task.
     */
    private HashMap fileMap;
    private ArrayList sortedKeys;
    private ArrayList searchRoots;
    private DualArgCallback resultCallback;
    private final boolean excludeHidden;
    private final boolean skipEmpty;
    private long totalFiles;
    private long scannedFiles;
    private long comparedFiles;
    private long groupCount;
    private long processedGroups;
    
    /**
     * A 40 KB buffer shared by all full-hash reads. This works because full hashing happens only
     * in step 2, one file at a time on the task thread.
     */
    private final byte[] buffer = new byte[40 * 1024];
    private final int blockSize = 16 * 1024;
    private MessageDigest md5Digest;
    
    private HashMap duplicateGroups = new HashMap();
    private boolean stopped = false;
    private boolean failed = false;
    /**
     * Atomic because they are set on the background thread and read in `onProgressUpdate` on the
     * UI thread.
     */
    private AtomicBoolean hashingDone = new AtomicBoolean(false);
    private AtomicBoolean comparingDone = new AtomicBoolean(false);
    
    // 프로그레스 업데이트 throttling을 위한 변수
    private long lastUpdateTime = 0;

    FilenameFilter hiddenFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            // Rejects any name starting with ".". Through `listFiles` this drops hidden
            // directories as well as hidden files.
            return (!filename.startsWith("."));
        }
    };


    public SearchDuplicateFileAsyncTask(FindDuplicateFileActivity activity, float disk_size, boolean excludeHidden, boolean skipEmpty, ArrayList roots, DualArgCallback callback) {
        this.activityRef = new WeakReference(activity);
        this.excludeHidden = excludeHidden;
        this.skipEmpty = skipEmpty;
        this.searchRoots = roots;
        this.resultCallback = callback;
        // Five threads hash in parallel during the walk; `hashQueue` wraps the same pool with the
        // same count.
        int threadNum = 5;
        this.executor = Executors.newFixedThreadPool(threadNum);
        this.hashQueue = new BoundedExecutor(threadNum, executor);
        
        initDigest();

        String phase1 = String.format(((FindDuplicateFileActivity)this.activityRef.get()).getString(R.string.sdopt_search_duplicate_files_percent), "1/3", "0");
        this.progressDialog = ProgressDialogs.createProgressDialog((Context)this.activityRef.get());
        this.progressDialog.setMessage(phase1);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setMax(100);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setCancelable(true);
        this.progressDialog.setCanceledOnTouchOutside(false);
        // Cancelling the dialog stops the task and also clears the activity's pull-to-refresh
        // spinner if it is still spinning.
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (activityRef != null && activityRef.get() != null) {
                    stopTask();
                    if (((FindDuplicateFileActivity)activityRef.get()).getRefreshLayout().isRefreshing()) {
                        ((FindDuplicateFileActivity)activityRef.get()).getRefreshLayout().setRefreshing(false);
                    }
                }
            }
        });
        progressDialog.show();
        activity.acquireWakeLock();
    }
    
    class PendingDirectory {
        File dir;

        public PendingDirectory(File _dir) {
            this.dir = _dir;
        }
    }

    private void computeFullHash(final DuplicateFile item) throws Exception {
        // Reads the whole file through the shared digest and buffer, then marks the item so it is
        // never hashed twice. If reading throws, the item keeps its partial hash.
        String fullHash = toHexDigest(item.file, false);
        item.fullHashed = true;
        item.fullHash = fullHash;
    }

    /**
     * Runs on pool threads. With `partialHashOnly` true, the item is stored with `fullHashed`
     * false.
     */
    private void hashAndStore(File file, boolean partialHashOnly) throws Exception {
        String partialHash = toHexDigest(file, partialHashOnly);
        final BigFileItem item = new DuplicateFile(file, partialHash, !partialHashOnly);
        
        synchronized (SearchDuplicateFileAsyncTask.this) {
            fileMap.put(item.getKey(), item);
        }
    }
    private void initDigest() {
        // Clears the stop flag and starts a fresh result map. If MD5 is unavailable, the error is
        // logged and shown as a toast, and `md5Digest` stays null.
        stopped = false;
        fileMap = new HashMap();
        try {
            md5Digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            AppLog.logThrowable(e);
            if (!TextUtils.isEmpty(e.getMessage())) {
                Toasts.showToastDuration((Context)activityRef.get(), e.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }

    private void scanDirectory(File root) throws Exception {
        if (!root.exists()) {
            return ;
        }
        if (!root.isDirectory()) {
            return;
        }
        // Directories are walked breadth-first from a queue, not by recursion, so deep trees do
        // not deepen the call stack.
        LinkedList toWalk = new LinkedList();
        toWalk.add(new PendingDirectory(root));

        PendingDirectory p;
        while (!toWalk.isEmpty()) {
            if (shouldAbort()) {
                throw new Exception("canceled by user");
            }
            p = (PendingDirectory)toWalk.poll();
            if (p == null) {
                continue;
            }
            // don't walk symlinks in roots
            if (PathUtils.isSymbolicLink(p.dir)) {
                if (isInRoots(searchRoots, p.dir)) {
                    continue;
                }
            }

            AppLog.logDebug(tag, "- " + p.dir.getAbsolutePath());
            File[] children = null;
            if (excludeHidden) {
                children = p.dir.listFiles(hiddenFileFilter);
            } else {
                children = p.dir.listFiles();
            }
            if (children != null && children.length > 0) {
                for (File file : children) {
                    if (file.isDirectory()) {
                        toWalk.add(new PendingDirectory(file));
                    } else if (file.isFile()) {
                        // Skip empty files if skipEmpty is enabled
                        if (skipEmpty && file.length() == 0) {
                            synchronized (this) {
                                scannedFiles++;
                            }
                            continue;
                        }

                        hashQueue.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AppLog.logDebug(tag, file.getAbsolutePath());
                                    hashAndStore(file, true);
                                    // The counter is updated under the task lock because five
                                    // workers increment it. Progress is published on every 10th
                                    // file to limit UI work.
                                    synchronized (SearchDuplicateFileAsyncTask.this) {
                                        scannedFiles++;
                                        if (scannedFiles % 10 == 0) { // 10개마다 업데이트
                                            publishProgress(0f);
                                        }
                                    }
                                } catch (Exception e) {
                                    AppLog.logThrowable(e);
                                }
                            }
                        });
                    }
                }
            }
        }
        // Wait for all jobs to finish
        if (shouldAbort()) {
            this.executor.shutdownNow();
            throw new Exception("canceled by user");
        }
        // `shutdown` accepts no more jobs but lets queued ones finish. The effectively unbounded
        // wait means sorting starts only after every partial hash is in `fileMap`.
        this.executor.shutdown();
        try {
            this.executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            AppLog.logThrowable(e);
        }

        if (shouldAbort()) {
            throw new Exception("canceled by user");
        }

        publishProgress(0f);
        hashingDone.set(true);
        AppLog.logDebug(tag, "Map sizse = " + this.fileMap.size());

        long start = System.currentTimeMillis();
        
        // Sorting by value puts equal partial hashes and sizes next to each other; phase 2
        // compares files within each such run.
        Map map = MapUtils.sortByValue(fileMap);
        DuplicateFile[] items = new DuplicateFile[map.size()];
        map.values().toArray(items);
        
        if (shouldAbort()) {
            throw new Exception("canceled by user");
        }

        totalFiles = items.length;
        comparedFiles = 0;
        
        // With zero or one file there is nothing to compare, so `duplicateGroups` stays empty and
        // step 3 is skipped.
        if (items.length > 1) {
            DuplicateFile prev = items[0];
            // runRefs holds the first file of each distinct content in the current run of equal
            // partial hash and size; runKeys holds its group key, or null while it has no group.
            ArrayList runRefs = new ArrayList();
            ArrayList runKeys = new ArrayList();
            runRefs.add(prev);
            runKeys.add(null);
                
            // Each file is compared with every distinct content seen so far in its run. For
            // example, three equal copies give one group with duplicateCount 3.
            for (int index = 1; index < items.length; index++) {
                if (shouldAbort()) {
                    throw new Exception("canceled by user");
                }
                
                comparedFiles++;
                if (comparedFiles % 10 == 0) { // 10개마다 업데이트
                    publishProgress(0f);
                }

                int matched = -1;
                // Equal size and partial hash are required before any full-hash comparison.
                if (prev.getSize() == items[index].getSize() && prev.compareHash(items[index]) == 0) {
                    for (int r = 0; r < runRefs.size() && matched < 0; r++) {
                        DuplicateFile ref = (DuplicateFile) runRefs.get(r);
                        // First check partial hash for quick comparison
                        boolean isDuplicate = ref.isSameContent(items[index]);

                        // If files are larger than block size and partial hashes match,
                        // verify with full hash
                        if (isDuplicate && ref.getSize() > blockSize) {
                            if (!ref.fullHashed || !items[index].fullHashed) {
                                try {
                                    if (!ref.fullHashed) {
                                        computeFullHash(ref);
                                    }
                                    if (!items[index].fullHashed) {
                                        computeFullHash(items[index]);
                                    }
                                    isDuplicate = ref.isSameContent(items[index]);
                                } catch (Exception e) {
                                    AppLog.logThrowable(e);
                                    isDuplicate = false;
                                }
                            }
                        }
                        if (isDuplicate) {
                            matched = r;
                        }
                    }
                } else {
                    // A different partial hash or size starts a new run.
                    prev = items[index];
                    // After clearing, `matched` stays -1, so the branch at the bottom adds this
                    // file as the first reference of the new run.
                    runRefs.clear();
                    runKeys.clear();
                }

                if (matched >= 0) {
                    BigFileItem fileKey = (BigFileItem) runKeys.get(matched);
                    ArrayList listItem;
                    // The first match for a reference creates its group. The key is a new
                    // `BigFileItem` for the reference's file, and the list holds the reference
                    // first. For example: B matches A, giving [A, B] with count 2; then C matches
                    // A, giving [A, B, C] with count 3.
                    if (fileKey == null) {
                        fileKey = new BigFileItem(((DuplicateFile) runRefs.get(matched)).file);
                        listItem = new ArrayList();
                        listItem.add(runRefs.get(matched));
                        this.duplicateGroups.put(fileKey, listItem);
                        runKeys.set(matched, fileKey);
                    } else {
                        listItem = (ArrayList) this.duplicateGroups.get(fileKey);
                    }
                    listItem.add(items[index]);
                    fileKey.duplicateCount = listItem.size();
                } else {
                    // An unmatched file becomes a new distinct-content reference in the run, so
                    // later files in the same run are compared against it too.
                    runRefs.add(items[index]);
                    runKeys.add(null);
                }
            }
        }
        if (shouldAbort()) {
            throw new Exception("canceled by user");
        }

        publishProgress(0f);
        comparingDone.set(true);
        long end = System.currentTimeMillis();
        long consumed_time = end - start;

        if (this.duplicateGroups.size() > 0) {
            groupCount = this.duplicateGroups.size();
            processedGroups = 0;
            publishProgress(0f);

            AppLog.logDebug(tag, " -------------------- [Result] = " + this.duplicateGroups.size() + "--------------------------");
            this.sortedKeys = new ArrayList(this.duplicateGroups.keySet());
            // Groups with more copies come first; groups with equal counts are ordered by key.
            Collections.sort(this.sortedKeys, new Comparator<BigFileItem>() {
                @Override
                public int compare(BigFileItem o1, BigFileItem o2) {
                    if (o1.duplicateCount > o2.duplicateCount) {
                        return -1;
                    } else if (o1.duplicateCount < o2.duplicateCount) {
                        return 1;
                    } else {
                        return o1.getKey().compareTo(o2.getKey());
                    }
                }
            });
            if (shouldAbort()) {
                throw new Exception("canceled by user");
            }


            AppLog.logDebug(tag, "    sortedKeys.size() = " + this.sortedKeys.size());

            Comparator<DuplicateFile> comp = new Comparator<DuplicateFile>() {
                @Override
                public int compare(DuplicateFile lhs, DuplicateFile rhs) {
                    return lhs.getKey().compareTo(rhs.getKey());
                }
            };

            ((FindDuplicateFileActivity)activityRef.get()).getPackageManager();

            for (int i = 0; i < this.sortedKeys.size(); i++) {
                if (shouldAbort()) {
                    throw new Exception("canceled by user");
                }

                BigFileItem fileKey = (BigFileItem) this.sortedKeys.get(i);
                AppLog.logDebug(tag, "  " + String.valueOf(i + 1) + ") " + fileKey.getKey());

                ArrayList listItem = (ArrayList) this.duplicateGroups.get(fileKey);
                for (int idx = 0; idx < listItem.size(); idx++) {
                    if (shouldAbort()) {
                        throw new Exception("canceled by user");
                    }

                    BigFileItem groupFile = (DuplicateFile) listItem.get(idx);
                    // The group key takes its `extraInfo` from the group's first member.
                    if (idx == 0) {
                        fileKey.extraInfo = groupFile.extraInfo;
                    }
                    AppLog.logDebug(tag, "   + " + groupFile.getKey());
                }

                // Within each group, files are ordered by key once the group has been logged.
                Collections.sort(listItem, comp);

                // 그룹 처리 카운트 증가 및 UI 업데이트
                processedGroups++;
                // Progress is published every 10 groups and on the last one, so the final value
                // always reaches 100%.
                if (processedGroups % 10 == 0 || processedGroups == groupCount) { // 10개 그룹마다 또는 마지막 그룹에서 업데이트
                    publishProgress(0f);
                }
            }

        }
        AppLog.logDebug(tag, " [Consumed Time] " + consumed_time);
        AppLog.logDebug(tag, " Completed !!");
    }


    private boolean isInRoots(ArrayList roots, File p) throws IOException {
        // Resolves the canonical path so a link pointing into a root is recognised. The roots
        // themselves are compared by absolute path.
        String path = p.getCanonicalPath(); // will be resolved eg. symlinks
        for (File root : (ArrayList<File>) roots) {
            if (PathUtils.isChildPath(root.getAbsolutePath(), path)) {
                return true;
            }
        }
        return false;
    }

    public byte[] digestFile(File f, boolean partialHashOnly) throws Exception {  
        MessageDigest digest;
        byte[] buffer;
        // Partial hashing gets a fresh digest and buffer per call because it runs on several pool
        // threads at once. Full hashing reuses the shared instances.
        if (partialHashOnly) {
            digest = MessageDigest.getInstance("MD5");
            buffer = new byte[blockSize];
        } else {
            digest = md5Digest;
            buffer = this.buffer;
        }
            
        FileInputStream in = new FileInputStream(f);  
        int n = 0;
        try {
            do {
                // In partial mode, exactly one read of at most `blockSize` bytes is hashed. For an
                // empty file, `read` returns -1 and the digest covers no bytes.
                n = partialHashOnly ? in.read(buffer, 0, blockSize) : in.read(buffer);
                if (n > 0) {  
                    digest.update(buffer, 0, n);  
                }
                // Break immediately after reading the block if partialHashOnly
                if (partialHashOnly) {
                    break;
                }
                // Cancellation is checked after each chunk, so a stop request interrupts the
                // hashing of a large file.
                if (shouldAbort()) {
                    throw new Exception("canceled by user");
                }
            } while (n != -1);
        } finally {
            try {
                in.close();
            } catch (Exception ex) {
                AppLog.logThrowable(ex);
            }
        }
        // `digest()` also resets the digest, so the shared `md5Digest` starts clean for the next
        // file.
        return digest.digest();
    }

    public String toHexDigest(File file, boolean partialHashOnly) throws Exception {
        byte[] digest = digestFile(file, partialHashOnly);
        String hash = "";
        for (int i = 0; i < digest.length; i++) {
            // Adding 0x100 forces three hex digits, and dropping the first leaves two with any
            // leading zero. For example, byte 0x0a gives 266, which is "10a", which becomes "0a".
            hash += Integer.toString( ( digest[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return hash;
    }

    public boolean shouldAbort() {
        // True after `stopTask`, after cancel, when the activity is gone, or while it is
        // finishing. Every loop in the search polls this.
        return stopped || isCancelled() || activityRef == null || activityRef.get() == null || ((FindDuplicateFileActivity)activityRef.get()).isFinishing();
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        super.onProgressUpdate(values);
        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        // 현재 단계에 따라 메시지 업데이트
        String message;
        int actualProgress = 0;
        
        // The values passed in are not used. The step shown is chosen from the two done flags, and
        // the counts come from the task's fields.
        if (!hashingDone.get()) {
            // Scanning phase
            progressDialog.setIndeterminate(true);
            String scannedStr = NumberFormat.getInstance().format(scannedFiles);
            message = String.format(
                    ((FindDuplicateFileActivity)activityRef.get()).getString(R.string.sdopt_search_duplicate_files_progress),
                    "1/3",
                    scannedStr + "  🔍"
            );
        } else if (!comparingDone.get()) {
            // Comparing phase with actual progress
            int percent = 0;
            if (totalFiles > 0) {
                progressDialog.setIndeterminate(false);
                progressDialog.setMax((int)totalFiles);
                actualProgress = (int)comparedFiles;
                // The percent is computed from files compared so far. For example, 25 of 200 gives
                // 12.
                percent = (int)(((float)comparedFiles / totalFiles) * 100);
            }
            
            message = String.format(
                    ((FindDuplicateFileActivity)activityRef.get()).getString(R.string.sdopt_compare_duplicate_files_percent),
                    "2/3",
                    String.valueOf(percent)
            );
        } else {
            // Processing phase with group progress
            int percent = 0;
            if (groupCount > 0) {
                progressDialog.setIndeterminate(false);
                progressDialog.setMax((int)groupCount);
                actualProgress = (int)processedGroups;
                // Integer percent of groups processed. For example, 7 of 20 gives 35.
                percent = actualProgress * 100 / (int)groupCount;
            }
            
            message = String.format(
                    ((FindDuplicateFileActivity)activityRef.get()).getString(R.string.sdopt_compare_duplicate_files_percent),
                    "3/3",
                    String.valueOf(percent)
            );
        }
        
        progressDialog.setMessage(message);
        if (!progressDialog.isIndeterminate()) {
            progressDialog.setProgress(actualProgress);
        }
        
        // 일정 시간마다만 UI search results 업데이트
        long currentTime = System.currentTimeMillis();
        // The activity's status text is refreshed at most every 300 ms, however often progress is
        // published.
        if (currentTime - lastUpdateTime >= 300) { // 300ms마다 업데이트
            lastUpdateTime = currentTime;
            ((FindDuplicateFileActivity)activityRef.get()).updateSearchStatus(message);
        }
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (shouldAbort()) {
            return;
        }
        AppLog.logDebug(tag, "[onPreExecute]");
    }

    public void stopTask() {
        // The `stopped` flag makes repeat calls do nothing. `cancel(false)` does not interrupt the
        // background thread; it relies on `shouldAbort` polling, while `shutdownNow` interrupts
        // the hashing workers.
        if (!stopped) {
            stopped = true;
            this.cancel(false);
            executor.shutdownNow();
            if (activityRef != null && activityRef.get() != null) {
                progressDialog.dismiss();
                ((FindDuplicateFileActivity)activityRef.get()).releaseWakeLock();
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        AppLog.logDebug(tag, "[doInBackground]");
        try {
            // Only the first entry of `searchRoots` is walked; the full list is used in
            // `isInRoots`. Any exception, including the "canceled by user" ones, sets `failed`.
            scanDirectory((File) searchRoots.get(0));
        } catch (Exception e) {
            failed = true;
            AppLog.logThrowable(e);
            AppLog.logErrorWithThrowable(tag, e.getMessage(), e);
        }
        
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        AppLog.logDebug(tag, "[onPostExecute]");
        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        // The dialog and wake lock are released before the outcome is checked, so they are freed
        // whether the run succeeded, failed or was stopped.
        progressDialog.dismiss();
        ((FindDuplicateFileActivity)activityRef.get()).releaseWakeLock();
        if (((FindDuplicateFileActivity)activityRef.get()).getRefreshLayout().isRefreshing()) {
            ((FindDuplicateFileActivity)activityRef.get()).getRefreshLayout().setRefreshing(false);
        }
        
        // Aborted or failed runs never deliver results.
        if (shouldAbort() || failed) {
            return;
        }
        // `sortedKeys` is null when no duplicates were found. Both collections are cleared right
        // after `accept` returns, so a callback must copy any contents it wants to keep.
        this.resultCallback.accept(sortedKeys, this.duplicateGroups);
        if (sortedKeys != null && this.duplicateGroups != null) {
            sortedKeys.clear();
            this.duplicateGroups.clear();
        }
    }
    
}
