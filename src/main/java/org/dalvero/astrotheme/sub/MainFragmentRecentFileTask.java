/*
 * Collects recently added files and groups them into per-folder items on a background thread, then
 * hands the list to the callback when the task finishes. Below API 34, and unless an earlier
 * MediaStore query failed, one grouped MediaStore query finds media and document rows added in the
 * last ten days. A second query resolves each row id to a file on disk. Folders whose files are
 * all missing are dropped. If nothing is found and external storage is readable, each storage root
 * is scanned in parallel instead. The collected items are sorted in reverse natural order and
 * passed to the callback in onPostExecute, unless the task was stopped first.
 */
package org.dalvero.astrotheme.sub;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import app.bitmapcache.ImageInfo;
import app.model2.FileSizeItem;
import app.mount.StorageHelper;
import app.filesearch.SearchUtils;
import app.popup.RecentFileScanner;
import org.test.flashtest.util.FileUtils2;

import callback.ResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileTypeDetector;

/**
 * The task runs scanRecentFiles through doInBackground. It shares the results list and the
 * isStopped flag with onPostExecute and stopTask.
 */
public class MainFragmentRecentFileTask extends CommonTask<Void, Void, Void> {

    /**
     * The MediaStore loop stops once the folder map grows past this size, so it can end holding 21
     * entries.
     */
    private static final int MAX_FOLDERS = 20;
    private static final int MAX_FILES = 900;
    /**
     * Rows whose format column equals this value are left out of the document-extension branch of
     * the selection.
     */
    private static final String excludedFormat = "12289";

    /**
     * This flag is static, so once the grouped query throws, every later task in the process skips
     * MediaStore and goes straight to the folder scan.
     */
    private static boolean mediaQueryFailed = false;

    /**
     * This evaluates to 4 and is the most files kept per folder. Each RecentFolder is built with
     * up to 8 ids and then trimmed to this count.
     */
    private final int defaultLimit = 8 / 2;

    /**
     * The list is raw and holds FileSizeItem objects, from the MediaStore path or from the folder
     * scan. It is sorted, then handed to the callback.
     */
    private List results;

    private Context mContext;
    private ResultCallback mResultCallback;

    private boolean isStopped = false;

    public MainFragmentRecentFileTask(Context context, ResultCallback<List<FileSizeItem>> resultCallback) {
        mContext = context;
        this.mResultCallback = resultCallback;
        results = new ArrayList<>();
    }

    /**
     * Each stage checks isStopped before it starts, so a stop request skips the rest of the work
     * but keeps whatever results were already added.
     */
    private void scanRecentFiles(Context context) {
        Map<String, RecentFolder> resultMap = new LinkedHashMap<>();
        List<ImageInfo> files = new ArrayList<>();

        if (!mediaQueryFailed && Build.VERSION.SDK_INT < 34) { //use MediaStore first
            Cursor cursor = null;
            try {
                StringBuilder selection = new StringBuilder();
                selection.append("(");
                selection.append(FileColumns.MEDIA_TYPE + "=" + FileColumns.MEDIA_TYPE_IMAGE);
                selection.append(" OR ");
                selection.append(FileColumns.MEDIA_TYPE + "=" + FileColumns.MEDIA_TYPE_VIDEO);
                selection.append(" OR ");
                selection.append(FileColumns.MEDIA_TYPE + "=" + FileColumns.MEDIA_TYPE_AUDIO);
                selection.append(")");

                StringBuilder extensionClause = new StringBuilder();
                extensionClause.append(" format ");
                extensionClause.append(" != ");
                extensionClause.append(excludedFormat);

                //add for filename extension
                List<String> exts = SearchUtils.getDocumentExtensions();
                extensionClause.append(" AND ( ");
                for (int i = 0; i < exts.size(); i++) {
                    if (i > 0) {
                        extensionClause.append(" OR ");
                    }
                    extensionClause.append(FileColumns.DATA + " like ");
                    extensionClause.append(DatabaseUtils.sqlEscapeString("%" + exts.get(i)));
                }

                // The document-extension clause sits beside the media-type test as an alternative,
                // so documents are picked up by their path suffix rather than by media type.
                selection.append(" OR ( " + extensionClause.toString() + ") ");
                selection.append(")");

                // The cutoff is in seconds to match DATE_ADDED: now in seconds minus 864000 s
                // (ten days).
                long secLen = (System.currentTimeMillis() / 1000) - 864000L;
                selection.append(" AND (" + FileColumns.DATE_ADDED + " >= " + secLen + ")");

                //exclude hidden file and directory
                selection.append(" AND (" + FileColumns.DATA + " not like " + DatabaseUtils.sqlEscapeString("%/.%") + ")");

                selection.append(" )");

                // The selection ends with a GROUP BY on the valMinute alias, so each cursor row
                // stands for one group, carrying its count and its joined ids.
                selection.append(" GROUP BY (valMinute");

                Uri queryUri = MediaStore.Files.getContentUri("external");
                String[] arrProjection = new String[]{FileColumns.PARENT, FileColumns.DATE_ADDED, FileColumns._ID, FileColumns.DISPLAY_NAME, FileColumns.DATA,
                        "count(*) total_count",
                        "substr( GROUP_CONCAT(_id, ','), 0, 200) AS file_ids",
                        "(substr( datetime(date_modified,'unixepoch'), 0, 17) || '_' || parent) as valMinute"
                };
                String orderBy = FileColumns.DATE_MODIFIED + " desc limit 1000";
                cursor = context.getContentResolver().query(queryUri, arrProjection, selection.toString(), null, orderBy);
                try {
                    if (cursor != null) {

                        int imgIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                        int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        int parentIdx = cursor.getColumnIndexOrThrow(FileColumns.PARENT);
                        int dateAddedIdx = cursor.getColumnIndexOrThrow(FileColumns.DATE_ADDED);
                        int displayNameIdx = cursor.getColumnIndexOrThrow(FileColumns.DISPLAY_NAME);
                        int valMinuteIdx = cursor.getColumnIndexOrThrow("valMinute");
                        int totalCountIdx = cursor.getColumnIndexOrThrow("total_count");
                        int fileIdsIdx = cursor.getColumnIndexOrThrow("file_ids");
                        while (cursor.moveToNext()) {
                            int id = cursor.getInt(imgIdx);
                            String displayName = cursor.getString(displayNameIdx);
                            String filePath = cursor.getString(dataIndex);
                            String parent = cursor.getString(parentIdx);
                            long dateAdded = cursor.getLong(dateAddedIdx);
                            String valMinute = cursor.getString(valMinuteIdx);
                            int total_count = cursor.getInt(totalCountIdx);
                            String file_ids = cursor.getString(fileIdsIdx);

                            //in case of maximum column length is 200, truncate last file_id to prevent number format error
                            if (file_ids.length() >= 200) {
                                int idx = file_ids.lastIndexOf(",");
                                if (idx > 0) {
                                    file_ids = file_ids.substring(0, idx);
                                }
                            }

                            // DATE_ADDED is in seconds. It is scaled to milliseconds, and zero or
                            // negative values are left as they are.
                            if (dateAdded > 0) {
                                dateAdded = dateAdded * 1000;
                            }
                            File f = new File(filePath);
                            File folder = f.getParentFile();
                            if (folder != null && folder.exists()) {
                                // Each group asks for up to 8 ids. These are later checked on disk
                                // and cut to defaultLimit.
                                RecentFolder rf = new RecentFolder(folder, dateAdded, file_ids, 8);
                                // Keys are group keys, so a repeated valMinute replaces the
                                // earlier folder in the map. The files from both are still kept in
                                // files.
                                resultMap.put(valMinute, rf);

                                files.addAll(rf.files);
                            }

                            if (resultMap.size() > MAX_FOLDERS || files.size() > MAX_FILES) {
                                break;
                            }

                        }
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
                // Only a failure while building or running the query itself lands here.
                mediaQueryFailed = true;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            }
        }
        if (isStopped()) return;

        //get ImageInfo
        if (files.size() > 0) {
            StringBuilder sb_queryString = new StringBuilder();
            for (int i = 0; i < files.size(); i++) {
                if (i > 0) {
                    sb_queryString.append(" OR ");
                }
                // rowId only ever holds text produced from a parsed int, so the ids are joined
                // without quoting.
                sb_queryString.append("_id = " + files.get(i).rowId);
            }

            String[] arrProjection = new String[]{FileColumns.PARENT, FileColumns.DATE_MODIFIED, FileColumns._ID, FileColumns.DISPLAY_NAME, FileColumns.DATA};
            Uri queryUri = MediaStore.Files.getContentUri("external");
            Cursor cursor = context.getContentResolver().query(queryUri, arrProjection, sb_queryString.toString(), null, null);
            try {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        if (isStopped()) break;

                        int imgIdx = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                        int id = cursor.getInt(imgIdx);
                        String displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                        String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                        String parent = cursor.getString(cursor.getColumnIndexOrThrow(FileColumns.PARENT));
                        long dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));

                        File f = new File(filePath);
                        // A row whose file no longer exists leaves its ImageInfo unchanged. The
                        // cleanup step below drops entries whose file is still null.
                        boolean found = f.exists() ? true : false;

                        String strId = String.valueOf(id);
                        // This is a linear search by rowId, and it stops at the first match.
                        for (ImageInfo ii : files) {
                            if (ii.rowId.equals(strId)) {
                                if (found) {
                                    ii.update(f, f.getName(), f.getAbsolutePath(), FileTypeDetector.getFileType(f));
                                }
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            }
        }
        if (isStopped()) return;

        //FileSizeItem
        if (resultMap.size() > 0) {
            for (String key : resultMap.keySet()) {
                RecentFolder rf = resultMap.get(key);
                if (rf != null) {
                    //remove not found file
                    for (int i = 0; i < rf.files.size(); i++) {
                        // After removing an item, i is stepped back so the element that shifted
                        // into slot i is checked too.
                        if (rf.files.get(i).file == null) {
                            rf.files.remove(i);
                            i = i - 1;
                        }
                    }

                    //remove extra files
                    int extraSize = rf.files.size() - defaultLimit;
                    if (extraSize > 0) {
                        for (int i = 0; i < extraSize; i++) {
                            rf.files.remove(rf.files.size() - 1);
                        }
                    }

                    if (rf.files.size() > 0) {
                        FileSizeItem fsi = new FileSizeItem(rf.dir, rf.modified, rf.files);
                        results.add(fsi);
                    }
                }
            }
        }
        if (isStopped()) return;

        // The folder scan runs only when the MediaStore path produced nothing, which includes the
        // case where it was skipped.
        if (results.size() == 0 && FileUtils2.canReadExternalStorage()) {
            //scan each directory
            scanFolders();
        }
        if (isStopped()) return;

        if (results.size() > 0) {
            // Sorting uses the reversed natural ordering of FileSizeItem.
            Collections.sort(results, Collections.reverseOrder());
        }
    }

    private boolean isStopped() {
        // This is true after stopTask, after onPostExecute has run, or once the task is cancelled.
        if (isStopped || isCancelled()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * scan each folder instead of MediaStore
     */
    private void scanFolders() {
        List<File> folderList = new ArrayList<>();
        List<String> tmplist = StorageHelper.getStoragePaths(false);
        for (String s : tmplist) {
            folderList.add(new File(s));
        }

        List<List<FileSizeItem>> resultList = new ArrayList<>();

        // The pool gets one thread per storage root. An empty path list makes newFixedThreadPool
        // throw IllegalArgumentException before the try, and doInBackground catches it.
        int newFixedThreadPoolNum = folderList.size();
        ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(newFixedThreadPoolNum);
        try {
            //1. scan
            for (File f : folderList) {
                // Each worker writes only into its own list. The list is created and registered on
                // this thread before the worker starts, so the index order matches folderList.
                List<FileSizeItem> list = new ArrayList<>();
                resultList.add(list);

                newFixedThreadPool.execute(() -> {
                    scanDirectory(f, list);
                });
            }

            newFixedThreadPool.shutdown();
            //Set the timeout period to 3 minutes
            if (!newFixedThreadPool.awaitTermination(3 * 60, TimeUnit.SECONDS)) {
                newFixedThreadPool.shutdownNow();
                resultList.clear();
                return;
            }

            if (isStopped()) return;

            //2. collect results
            for (List<FileSizeItem> list : resultList) {
                // The elements are copied into results before the finally block clears the
                // per-root lists, so clearing them does not empty results.
                results.addAll(list);
            }

        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            for (List<FileSizeItem> subResultList : resultList) {
                subResultList.clear();
            }
            resultList.clear();
        }
    }

    /**
     * The scanner appends what it finds for one storage root to the given list.
     */
    private static void scanDirectory(File f, List<FileSizeItem> list) {
        RecentFileScanner rfs = new RecentFileScanner();
        rfs.buildRecentList(f, list);
    }

    public void stopTask() {
        // Only the first call has an effect. It marks the task stopped, then cancels it with false
        // passed to cancel.
        if (!isStopped) {
            isStopped = true;
            this.cancel(false);
        }
    }

    @Override
    protected Void doInBackground(Void... arrFilePath) {
        // A task stopped before it starts does no work at all.
        if (isStopped()) return null;

        try {
            Context context = mContext;
            scanRecentFiles(context);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        try {
            // A stopped task never calls the callback, even if scanning finished.
            if (isStopped()) {
                return;
            }

            this.mResultCallback.run(results);
        } finally {
            // Marking the task stopped here turns any later stopTask call into a no-op.
            isStopped = true;
        }
    }

    //////////////////////////////////////////////////////////////////////////
    static class RecentFolder {
        public File dir;
        public long modified;
        public ArrayList<ImageInfo> files;

        /**
         * Ids are read from the end of the comma-joined list toward the start, up to maxFiles. For
         * example, "5,6,7" with maxFiles 8 gives rowIds 7, 6 and 5. A NumberFormatException stops
         * parsing but keeps the ids already added.
         */
        public RecentFolder(File dir, long modified, String file_ids, int maxFiles) {
            this.dir = dir;
            this.modified = modified;
            files = new ArrayList<>();

            String[] splits = file_ids.split("\\,");
            try {
                int count = 0;
                for (int i = splits.length - 1; i >= 0; i--) {
                    if (count >= maxFiles) break;

                    Integer val = Integer.parseInt(splits[i].trim());
                    ImageInfo ii = new ImageInfo();
                    ii.rowId = String.valueOf(val);

                    files.add(ii);
                    count++;
                }
            } catch (NumberFormatException e) {
                AppLog.logThrowable(e);
            }
        }
    }
}
