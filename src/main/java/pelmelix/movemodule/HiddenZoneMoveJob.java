/*
 * Moves or copies a cached list of hidden-zone items into one destination folder, one file at a
 * time, walking folders breadth-first. execute loads the list and resets the shared counters, then
 * calls moveEntries or copyEntries. Those send folders to moveDirectory or copyDirectory and files
 * to moveFile or copyFile. Every per-file step updates totalCount, doneCount, currentName and the
 * per-file progress fields, and postEvent copies these onto each event. MediaStore deletes queued
 * in move mode are flushed in batches and once more when execute finishes.
 */
package pelmelix.movemodule;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.CacheUtil;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.FileUtils2;

import recyclebin.AbstractRecycleTarget;
import recyclebin.RecycleItem;
import recyclebin.RecycleTarget;

import app.storage2.FileUtils;
import app.storage2.RecycleBinManager;

import recyclebin.RecycleBinEntry;

import trashcan.except.MoveFileException;

/**
 * Runs one transfer out of the hidden zone. It reads the RecycleItem array cached under
 * request.cacheFileName and either moves (request.isMove) or copies each item into
 * request.srcFolder. It posts Start, throttled Update events, then End or
 * RequestedConfirmOverWrite.
 */
public class HiddenZoneMoveJob {
    private static final String logTag = "d";

    /**
     * Stages carried in MoveEvent.type: Start and End bracket a run, Update is the throttled
     * progress tick, and RequestedConfirmOverWrite replaces End when a MoveFileException stops the
     * run.
     */
    public enum EventType {
        Start, End, Update, RequestedConfirmOverWrite,
    }

    /**
     * The constructor sets only type, message, moveMode and cancelled; postEvent fills the
     * counters, currentName and jobLabel from the job just before sending.
     */
    public static class MoveEvent {
        public EventType type;
        public String message;
        public String jobLabel;
        public boolean moveMode;
        public boolean cancelled;

        /**
         * Per-file progress out of 100: moveFile and copyFile set progressUnit to 1 when a file
         * starts and to progressMax when it ends, whatever the outcome.
         */
        public long progressMax;
        public long progressUnit;

        public long totalCount;
        public long doneCount;

        public String currentName;

        public MoveEvent(EventType type, String message, boolean moveMode, boolean cancelled) {
            this.type = type;
            this.moveMode = moveMode;
            this.message = message;
            this.cancelled = cancelled;
        }
    }

    private final boolean active = true;
    private HiddenzoneService.WorkInfo request;
    private HiddenzoneService service;
    /**
     * Picks only the conflict policy (OverWrite or ReqConfirm); whether items are moved or copied
     * comes from request.isMove.
     */
    private boolean overwrite;
    private RecycleBinManager fileOps;

    private long progressMax;
    private long progressUnit;
    private String jobLabel;

    /**
     * totalCount starts at the number of top-level items and grows by each opened folder's child
     * count. doneCount rises once per handled file, per skipped missing source and per opened
     * folder. Example: one folder holding two files gives total 1, then 3 when the folder opens
     * (done 1), and done reaches 3 after both files.
     */
    private long totalCount;
    private long doneCount;

    private String currentName;

    public HiddenZoneMoveJob(HiddenzoneService service, HiddenzoneService.WorkInfo request, boolean overWrite) {
        this.service = service;
        this.request = request;
        this.overwrite = overWrite;
        this.fileOps = new RecycleBinManager();
    }

    /**
     * Sends each top-level item to srcFolder under its own name and returns false at the first
     * cancel or failed transfer, leaving later items untouched.
     */
    private boolean copyEntries(File srcFolder, List<RecycleItem> children) throws IOException {
        for (RecycleItem tn : children) {
            if (request.cancelled.get()) return false;

            RecycleBinEntry mr = new RecycleBinEntry(tn.getFile(), new File(srcFolder, tn.getName()));
            if (tn.isFolder()) {
                if (!copyDirectory(mr, tn)) return false;
            } else {
                if (!copyFile(mr)) return false;
            }
        }
        return true;
    }

    /**
     * queue holds source folders still to open. pathToItem gives listChildren the RecycleItem for
     * each queued folder, and srcPathToDestFolderPath gives the destination under which that
     * folder's children go. The root's destination is seeded with moveTarget.getName(); each
     * subfolder's is its parent's destination joined with its own name.
     */
    private boolean copyDirectory(AbstractRecycleTarget moveTarget, RecycleItem tnOfSrcFolder) throws IOException {
        LinkedList<File> queue = new LinkedList<File>();
        queue.add(moveTarget.getFile());

        Map<String, RecycleItem> pathToItem = new HashMap<String, RecycleItem>();
        pathToItem.put(moveTarget.getFile().getAbsolutePath(), tnOfSrcFolder);
        Map<String, String> srcPathToDestFolderPath = new HashMap<String, String>();
        srcPathToDestFolderPath.put(moveTarget.getFile().getAbsolutePath(), moveTarget.getName());
        try {
            while (queue.size() > 0) {
                if (request.cancelled.get()) return false;

                File currentFile = queue.removeFirst();
                RecycleItem currentTn = pathToItem.get(currentFile.getAbsolutePath());
                String srcFileAsFolderPath = srcPathToDestFolderPath.get(currentFile.getAbsolutePath());

                // A folder that lists null or no children takes the else branch and is passed to
                // copyFile as one entry aimed at its own destination path.
                List<RecycleItem> children = fileOps.getNameResolver().listChildren(currentFile, currentTn);
                if (children != null && children.size() > 0) {
                    doneCount++;
                    totalCount += children.size();

                    for (RecycleItem tnInCurrent : children) {
                        if (tnInCurrent.isFolder()) {
                            pathToItem.put(tnInCurrent.getFile().getAbsolutePath(), tnInCurrent);
                            // Both maps get a subfolder's entry before it is queued, so the
                            // lookups above find it when it is dequeued; files are copied at once.
                            srcPathToDestFolderPath.put(tnInCurrent.getFile().getAbsolutePath(), new File(srcFileAsFolderPath, tnInCurrent.getName()).getAbsolutePath());
                            queue.add(tnInCurrent.getFile());
                        } else {
                            RecycleBinEntry mt = new RecycleBinEntry(tnInCurrent.getFile(), new File(srcFileAsFolderPath, tnInCurrent.getName()));
                            if (!copyFile(mt)) return false;
                        }

                        if (request.cancelled.get()) return false;
                    }
                } else {
                    RecycleBinEntry mt = new RecycleBinEntry(currentFile, new File(srcFileAsFolderPath));
                    if (!copyFile(mt)) return false;
                }
            }
        } finally {
            pathToItem.clear();
            srcPathToDestFolderPath.clear();
        }
        return true;
    }

    /**
     * A source that no longer exists is counted as done and reported as success. After a
     * successful copy to a media file, the file named by mr.getName() is removed through fileOps;
     * an IOException there is only logged and leaves the result unchanged.
     */
    private boolean copyFile(final RecycleBinEntry mr) throws IOException {
        AppLog.logDebug(logTag, mr.getFile() + " -> " + mr.getResolvedFile());
        if (request.cancelled.get()) return false;
        if (mr.getFile() != null && !mr.getFile().exists()) {
            doneCount++;
            return true;
        }

        doneCount++;
        currentName = mr.getFile().getName();
        progressUnit = 1;
        progressMax = 100;
        notifyProgress(progressMax, progressUnit, totalCount, doneCount);
        RecycleTarget.ConflictPolicy confirmPolicy = (overwrite) ? RecycleTarget.ConflictPolicy.OverWrite : RecycleTarget.ConflictPolicy.ReqConfirm;
        boolean ok = mr.copyTo(confirmPolicy, request.cancelled);
        if (ok) {
            try {
                if (FileUtils.isMediaFile(mr.getResolvedFile())) {
                    fileOps.removeFileOrFolder(new File(mr.getName()));
                }
            } catch (IOException e) {
                AppLog.logThrowable(e);
            }
        }
        progressUnit = progressMax;
        notifyProgress(progressMax, progressUnit, totalCount, doneCount);

        return ok;
    }

    /**
     * Same routing as copyEntries, but moving. After each item succeeds,
     * FileUtils.deleteEmptyFolder is called on its source path; a false result returns before that
     * call.
     */
    private boolean moveEntries(File newRootFile, List<RecycleItem> children) throws IOException {
        for (RecycleItem tn : children) {
            if (request.cancelled.get()) return false;

            RecycleBinEntry mr = new RecycleBinEntry(tn.getFile(), new File(newRootFile, tn.getName()));
            if (tn.isFolder()) {
                if (!moveDirectory(mr, tn)) return false;
            } else {
                if (!moveFile(mr)) return false;
            }
            FileUtils.deleteEmptyFolder(tn.getFile());
        }
        return true;
    }

    /**
     * Same breadth-first walk as copyDirectory, but each file and each childless folder goes to
     * moveFile.
     */
    private boolean moveDirectory(AbstractRecycleTarget moveTarget, RecycleItem tnOfSrcFolder) throws IOException {
        LinkedList<File> queue = new LinkedList<File>();
        queue.add(moveTarget.getFile());

        Map<String, RecycleItem> pathToItem = new HashMap<String, RecycleItem>();
        pathToItem.put(moveTarget.getFile().getAbsolutePath(), tnOfSrcFolder);
        Map<String, String> srcPathToDestFolderPath = new HashMap<String, String>();
        srcPathToDestFolderPath.put(moveTarget.getFile().getAbsolutePath(), moveTarget.getName());
        try {
            while (queue.size() > 0) {
                if (request.cancelled.get()) return false;

                File currentFile = queue.removeFirst();
                RecycleItem currentTn = pathToItem.get(currentFile.getAbsolutePath());
                String srcFileAsFolderPath = srcPathToDestFolderPath.get(currentFile.getAbsolutePath());

                List<RecycleItem> children = fileOps.getNameResolver().listChildren(currentFile, currentTn);
                if (children != null && children.size() > 0) {
                    doneCount++;
                    totalCount += children.size();

                    for (RecycleItem tnInCurrent : children) {
                        if (tnInCurrent.isFolder()) {
                            pathToItem.put(tnInCurrent.getFile().getAbsolutePath(), tnInCurrent);
                            srcPathToDestFolderPath.put(tnInCurrent.getFile().getAbsolutePath(), new File(srcFileAsFolderPath, tnInCurrent.getName()).getAbsolutePath());
                            queue.add(tnInCurrent.getFile());
                        } else {
                            RecycleBinEntry mt = new RecycleBinEntry(tnInCurrent.getFile(), new File(srcFileAsFolderPath, tnInCurrent.getName()));
                            if (!moveFile(mt)) return false;
                        }

                        if (request.cancelled.get()) return false;
                    }
                } else {
                    RecycleBinEntry mt = new RecycleBinEntry(currentFile, new File(srcFileAsFolderPath));
                    if (!moveFile(mt)) return false;
                }
            }
        } finally {
            pathToItem.clear();
            srcPathToDestFolderPath.clear();
        }
        return true;
    }

    ArrayList<ContentProviderOperation> pendingOps = new ArrayList<ContentProviderOperation>();

    /**
     * After a successful move, when the source is gone and
     * FileUtils2.isAndroidMarshmallowOrLater() is false, a delete for the MediaStore row whose
     * DATA equals the old path is queued. Otherwise the source is passed to
     * fileOps.removeFileOrFolder. IOExceptions from this cleanup are logged, and the move still
     * counts as successful.
     */
    private boolean moveFile(final RecycleBinEntry mr) throws IOException {
        AppLog.logDebug(logTag, mr.getFile() + " -> " + mr.getResolvedFile());
        if (request.cancelled.get()) return false;
        if (mr.getFile() != null && !mr.getFile().exists()) {
            doneCount++;
            return true;
        }

        doneCount++;
        currentName = mr.getFile().getName();
        progressUnit = 1;
        progressMax = 100;
        notifyProgress(progressMax, progressUnit, totalCount, doneCount);
        RecycleTarget.ConflictPolicy confirmPolicy = (overwrite) ? RecycleTarget.ConflictPolicy.OverWrite : RecycleTarget.ConflictPolicy.ReqConfirm;
        boolean ok = mr.moveTo(confirmPolicy, request.cancelled);
        if (ok) {
            try {
                if (!mr.getFile().exists() && !FileUtils2.isAndroidMarshmallowOrLater()) {
                    Uri uri = MediaStore.Files.getContentUri("external");
                    ContentProviderOperation cpo = ContentProviderOperation.newDelete(uri)
                            .withSelection(MediaStore.MediaColumns.DATA + "=?", new String[]{mr.getFile().getPath()})
                            .build();
                    pendingOps.add(cpo);
                    // Flushing at 30 leaves at most 29 deletes for the final applyPendingOps in
                    // execute.
                    if (pendingOps.size() >= 30) { // 한번에 작업하는 양을 너무 많지 않게 하자.
                        applyPendingOps();
                    }
                } else {
                    fileOps.removeFileOrFolder(mr.getFile());
                }

                if (FileUtils.isMediaFile(mr.getResolvedFile())) {
                    fileOps.removeFileOrFolder(new File(mr.getName()));
                }
            } catch (IOException e) {
                AppLog.logThrowable(e);
            }
        }
        progressUnit = progressMax;
        notifyProgress(progressMax, progressUnit, totalCount, doneCount);

        return ok;
    }
    /**
     * The list is cleared even when applyBatch throws, so deletes from a failed batch are logged
     * and dropped, not retried.
     */
    private void applyPendingOps() {
        if (pendingOps.size() > 0) {
            try {
                ContentProviderResult[] results = ImageViewerApp.getInstance().getContentResolver().applyBatch(MediaStore.AUTHORITY, pendingOps);
                if (results != null && results.length > 0) {
                    AppLog.logDebug(logTag, results[0].count + "");
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            pendingOps.clear();
        }
    }

    /**
     * The service gets the event on the calling thread, and the same object is posted to the event
     * bus from the main handler, so both receivers share one instance. Stamping lastUpdate means
     * every event, not only Update, restarts the one-second window.
     */
    private void postEvent(MoveEvent event) {
        event.progressMax = progressMax;
        event.progressUnit = progressUnit;
        event.totalCount = totalCount;
        event.doneCount = doneCount;
        event.currentName = currentName;
        event.jobLabel = jobLabel;
        service.dispatchEvent(EventBusHelper.EventType.RestoreFromHidden, event);
        final MoveEvent e = event;
        ImageViewerApp.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.RestoreFromHidden, e));
            }
        });
        lastUpdate = System.currentTimeMillis();
    }

    /**
     * Starts at 0, so the first notifyProgress call always passes the throttle.
     */
    private long lastUpdate = 0;


    /**
     * The arguments are ignored and the fields are read instead. Example: doneCount 3 and
     * totalCount 8 give 37.5, which is truncated to "(3/8) 37%".
     */
    public void notifyProgress(Long... values) {
        // Throttle progress events to at most one per second
        if (System.currentTimeMillis() - lastUpdate > 1000) {
            double v1 = doneCount;
            double v2 = totalCount;
            String msg = String.format("(%d/%d) %d%%", doneCount, totalCount, (int) (v1 / v2 * 100d));
            postEvent(new MoveEvent(EventType.Update, msg, request.isMove, request.cancelled.get()));
        }
    }

    /**
     * Returns without any event when srcFolder or cacheFileName is empty or the run is already
     * cancelled. Once Start is posted, the finally block posts one closing event, even when the
     * cached array is null or empty and the try returns early.
     */
    public void execute(Context context) {
        if (!StringUtils.isNotEmpty(request.srcFolder) || !StringUtils.isNotEmpty(request.cacheFileName)) {
            return;
        }

        if (request.cancelled.get()) return;

        boolean needToConfirm = false;
        String failMessage = null;

        File rootFile = new File(request.srcFolder);

        try {
            // Start is posted before this run's counters and jobLabel are set, so it carries their
            // earlier values (zero and null on a fresh job).
            postEvent(new MoveEvent(EventType.Start, "", request.isMove, request.cancelled.get()));

            RecycleItem[] array = (RecycleItem[]) CacheUtil.readObjectArray(context, request.cacheFileName);
            if (array == null || array.length == 0) return;

            List<RecycleItem> children = new ArrayList<RecycleItem>();
            for (RecycleItem tn : array) {
                children.add(tn);
            }

            this.progressMax = 100;
            this.progressUnit = 0;
            if (request.isMove) {
                this.jobLabel = context.getString(R.string.move_job);
            } else {
                this.jobLabel = context.getString(R.string.copy_job);
            }

            this.totalCount = children.size();
            this.doneCount = 0;
            // postEvent has just stamped lastUpdate for Start, so this update is dropped unless
            // reading the cache took over a second.
            notifyProgress(progressMax, progressUnit, totalCount, doneCount);
            // The result is not checked: a cancelled run still ends with End and the completed
            // message, with its cancelled flag set.
            if (request.isMove) {
                moveEntries(rootFile, children);
            } else {
                copyEntries(rootFile, children);
            }
        } catch (final Exception e) {
            AppLog.logThrowable(e);
            if (e instanceof MoveFileException) {
                // Ask the UI to confirm overwriting the conflicting file
                needToConfirm = true;
                final MoveFileException moveError = (MoveFileException) e;
                ImageViewerApp.getInstance().mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.OverWriteConfirm_At_HiddenZoneAct, moveError.getPath()));
                    }
                });
            } else {
                failMessage = (e.getMessage() != null) ? e.getMessage() : e.toString();
            }
        } finally {
            // Runs before the closing event, so deletes queued in move mode reach MediaStore on
            // success, cancel and failure alike.
            applyPendingOps();
            if (needToConfirm) {
                postEvent(new MoveEvent(EventType.RequestedConfirmOverWrite, "", request.isMove, request.cancelled.get()));
            } else {
                String endMessage = (failMessage != null) ? failMessage : context.getString(R.string.completed);
                postEvent(new MoveEvent(EventType.End, endMessage, request.isMove, request.cancelled.get()));
            }
        }
    }

}
