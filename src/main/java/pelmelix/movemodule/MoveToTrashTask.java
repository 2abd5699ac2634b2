/*
 * Moves a list of entry names, stored in a cache file, from a source folder into the RECYCLE_BIN
 * storage through RecycleBinManager and RecycleTarget. execute reads the names, sends plain files
 * to moveEntry and folders to moveTree, and after each success passes the entry to
 * FileUtils.deleteEmptyFolder. moveTree walks a folder breadth-first and uses parentEntryCache to
 * nest each child under its folder's target. All methods share the counter and progress fields;
 * execute resets only totalItems and processedItems, so the moved counts add up across calls.
 * Progress goes to the service and the event bus as Start, throttled Update and End events.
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

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CacheUtil;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import app.storage2.FileUtils;
import app.storage2.RecycleBinManager;
import recyclebin.RecycleTarget;
import zone.StorageMode;

public class MoveToTrashTask {

    private static final String LOG_TAG = "c";

    public enum TrashMoveEventType {
        Start,
        End,
        Update
    }

    /**
     * dispatchEvent fills every field except type, message and canceled just before sending.
     */
    public static class TrashProgressEvent {
        public TrashMoveEventType type;
        public String message;
        public boolean canceled;
        public String name;
        public String label;
        public long progressMax;
        public long progress;
        public long totalCount;
        public long doneCount;

        public TrashProgressEvent(TrashMoveEventType type, String message, boolean canceled) {
            this.type = type;
            this.message = message;
            this.canceled = canceled;
        }
    }

    private HiddenzoneService service;
    /**
     * Its cancelled flag is checked between items and also handed to each move.
     */
    private HiddenzoneService.WorkInfo request;
    private String currentName;
    private long currentProgressMax;
    private long currentProgress;
    private String jobLabel;
    /**
     * Starts as the number of stored names and grows with every folder listing, so the shown
     * percentage can fall during a tree walk.
     */
    private long totalItems;
    private long processedItems;
    /**
     * Starting at zero lets the first throttled report pass.
     */
    private long lastEventTime = 0;
    /**
     * Holds the MediaStore deletes queued by moveEntry, applied in batches of 30 and once more at
     * the end of execute.
     */
    private ArrayList pendingOperations = new ArrayList();
    /**
     * Maps a source folder's absolute path to its created target; execute clears it first.
     */
    private HashMap parentEntryCache = new HashMap();
    private int movedDirectories = 0;
    private int movedFiles = 0;
    /**
     * The zone passed to every createTrashEntry call, fixed to RECYCLE_BIN here.
     */
    private final StorageMode.ModeKind sourceZone;

    private RecycleBinManager fileOps;

    public MoveToTrashTask(HiddenzoneService service, HiddenzoneService.WorkInfo workInfo) {
        this.service = service;
        this.request = workInfo;
        sourceZone = StorageMode.ModeKind.RECYCLE_BIN;
        fileOps = new RecycleBinManager();
    }

    /**
     * The list is cleared even when applyBatch throws, so queued deletes are attempted at most
     * once.
     */
    private void flushPendingOperations() {
        if (pendingOperations.size() > 0) {
            try {
                ContentProviderResult[] results = ImageViewerApp.getInstance().getContentResolver().applyBatch(MediaStore.AUTHORITY, pendingOperations);
                if (results != null && results.length > 0) {
                    AppLog.logDebug(LOG_TAG, results[0].count + "");
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            pendingOperations.clear();
        }
    }

    /**
     * Nests the new entry under the parent's cached target when present, and caches any non-null
     * result under the entry's own absolute path.
     */
    private RecycleTarget resolveEntry(StorageMode.ModeKind zone, File entry) {
        RecycleTarget result;
        if (entry.getParentFile() != null && parentEntryCache.containsKey(entry.getParentFile().getAbsolutePath())) {
            result = fileOps.createTrashEntry(zone, entry, (RecycleTarget) parentEntryCache.get(entry.getParentFile().getAbsolutePath()));
        } else {
            result = fileOps.createTrashEntry(zone, entry, null);
        }
        if (result != null) {
            parentEntryCache.put(entry.getAbsolutePath(), result);
        }
        return result;
    }

    /**
     * Non-empty folders are listed, given a target, and have their files moved; subfolders are
     * queued. Example: a folder with two files and one empty subfolder adds 3 to totalItems and 4
     * to processedItems (the listing plus three moves), which balances with the 1 counted for the
     * name in execute.
     */
    private boolean moveTree(File startDirectory, RecycleTarget defaultParent) throws IOException {
        if (request.cancelled.get()) {
            return false;
        }
        LinkedList queue = new LinkedList();
        queue.add(startDirectory);
        while (queue.size() > 0) {
            if (request.cancelled.get()) {
                return false;
            }
            File directory = (File) queue.removeFirst();
            // A null listing, as for an unreadable folder, is handled like an empty folder.
            File[] listing = directory.listFiles();
            if (listing != null && listing.length > 0) {
                processedItems++;
                totalItems += listing.length;
                movedDirectories++;
                defaultParent = resolveEntry(sourceZone, directory);
                AppLog.logDebug(LOG_TAG, "1) " + directory.getAbsolutePath() + " -> " + defaultParent.getName());
                RecycleTarget targetDestination = null;
                for (File item : listing) {
                    if (!item.isDirectory()) {
                        targetDestination = fileOps.createTrashEntry(sourceZone, item, defaultParent);
                        if (!moveEntry(targetDestination)) {
                            return false;
                        }
                    } else {
                        // The subfolder is resolved later, when dequeued, with this folder's
                        // cached target as its parent.
                        queue.add(item);
                    }
                    if (request.cancelled.get()) {
                        return false;
                    }
                }
            } else if (startDirectory != directory) {
                if (directory.getParentFile() != null && parentEntryCache.containsKey(directory.getParentFile().getAbsolutePath())) {
                    defaultParent = (RecycleTarget) parentEntryCache.get(directory.getParentFile().getAbsolutePath());
                }
                if (defaultParent == null) {
                    defaultParent = resolveEntry(sourceZone, directory.getParentFile());
                }
                AppLog.logDebug(LOG_TAG, "2) " + directory.getAbsolutePath() + " -> " + defaultParent.getName());
                if (!moveEntry(fileOps.createTrashEntry(sourceZone, directory, defaultParent))) {
                    return false;
                }
            } else {
                // An empty start folder moves with the parent passed in, null from execute.
                if (!moveEntry(fileOps.createTrashEntry(sourceZone, directory, defaultParent))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns false right away on cancel; otherwise it returns moveTo's result, and a media
     * cleanup IOException is logged without changing it.
     */
    private boolean moveEntry(RecycleTarget targetZone) throws IOException {
        if (request.cancelled.get()) {
            return false;
        }
        // Captured before the move, since the file may be gone from this path afterwards.
        boolean isDirectory = targetZone.getFile().isDirectory();
        processedItems++;
        currentName = targetZone.getFile().getName();
        currentProgress = 1;
        currentProgressMax = 100;
        reportProgress(currentProgressMax, currentProgress, totalItems, processedItems);
        boolean success = targetZone.moveTo(RecycleTarget.ConflictPolicy.Rename, request.cancelled);
        if (success) {
            try {
                if (FileUtils.isMediaFile(targetZone.getFile())) {
                    // Before Marshmallow, a media file no longer present gets a queued MediaStore
                    // delete by data path; other media files are passed to removeFileOrFolder.
                    if (!targetZone.getFile().exists() && !FileUtils2.isAndroidMarshmallowOrLater()) {
                        Uri uri = MediaStore.Files.getContentUri("external");
                        pendingOperations.add(ContentProviderOperation.newDelete(uri)
                                .withSelection(MediaStore.Images.ImageColumns.DATA + "=?", new String[]{targetZone.getFile().getPath()})
                                .build());
                        // Flushing at 30 bounds the batch size.
                        if (pendingOperations.size() >= 30) {
                            flushPendingOperations();
                        }
                    } else {
                        fileOps.removeFileOrFolder(targetZone.getFile());
                    }
                }
            } catch (IOException e) {
                AppLog.logThrowable(e);
            }
            if (isDirectory) {
                movedDirectories++;
            } else {
                movedFiles++;
            }
        }
        currentProgress = currentProgressMax;
        reportProgress(currentProgressMax, currentProgress, totalItems, processedItems);
        return success;
    }

    /**
     * Calls the service on the current thread and posts the same event object to the main thread
     * for the event bus, then restarts the one-second throttle.
     */
    private void dispatchEvent(final TrashProgressEvent event) {
        event.progressMax = currentProgressMax;
        event.progress = currentProgress;
        event.totalCount = totalItems;
        event.doneCount = processedItems;
        event.name = currentName;
        event.label = jobLabel;
        service.dispatchEvent(EventBusHelper.EventType.MoveToTrashCan, event);
        ImageViewerApp.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.MoveToTrashCan, event));
            }
        });
        lastEventTime = System.currentTimeMillis();
    }

    /**
     * An End event is always sent from finally. Early returns report success with zero counts,
     * except an unreadable name cache, and any exception, including a non-cancelled failed move,
     * reports failure.
     */
    public void execute(Context context) {
        boolean hasFailure = false;
        try {
            parentEntryCache.clear();
            dispatchEvent(new TrashProgressEvent(TrashMoveEventType.Start, "", request.cancelled.get()));
            if (!StringUtils.isNotEmpty(request.srcFolder) || !StringUtils.isNotEmpty(request.cacheFileName)) {
                return;
            }
            File sourceFolder = new File(request.srcFolder);
            // canWrite is false for a missing folder as well, so that case fails here.
            if (!sourceFolder.canWrite()) {
                throw new IOException(context.getString(R.string.msg_failed_to_move_trash));
            }
            String[] storedNames = null;
            // If the source is not a directory, no names are read and nothing moves.
            if (sourceFolder.exists() && sourceFolder.isDirectory()) {
                try {
                    storedNames = CacheUtil.readStringArray(context, request.cacheFileName);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                    hasFailure = true;
                    return;
                }
            }
            if (request.cancelled.get()) {
                return;
            }
            ArrayList filesToProcess = new ArrayList();
            if (storedNames != null && storedNames.length > 0) {
                for (String entryName : storedNames) {
                    filesToProcess.add(new File(sourceFolder, entryName));
                }
            }
            currentProgressMax = 100;
            currentProgress = 0;
            jobLabel = context.getString(R.string.to_trash_job);
            totalItems = filesToProcess.size();
            processedItems = 0;
            // Usually dropped by the throttle, because Start was sent just before.
            reportProgress(currentProgressMax, currentProgress, totalItems, processedItems);
            try {
                for (int index = 0; index < filesToProcess.size(); index++) {
                    if (request.cancelled.get()) {
                        // Skips the final progress report; the end event is still sent
                        return;
                    }
                    File entry = (File) filesToProcess.get(index);
                    boolean success;
                    if (entry.isDirectory()) {
                        success = moveTree(entry, null);
                    } else {
                        success = moveEntry(fileOps.createTrashEntry(sourceZone, entry, null));
                    }
                    if (success) {
                        FileUtils.deleteEmptyFolder(entry);
                    } else if (!request.cancelled.get()) {
                        throw new IOException(context.getString(R.string.msg_failed_to_move_trash));
                    }
                }
            } finally {
                // Queued media deletes are applied even when the loop throws.
                flushPendingOperations();
            }
            reportProgress(currentProgressMax, currentProgress, totalItems, processedItems);
        } catch (Exception e) {
            hasFailure = true;
            AppLog.logThrowable(e);
        } finally {
            String endMessage;
            // Failure outranks cancellation in the End text.
            if (!hasFailure) {
                if (request.cancelled.get()) {
                    endMessage = String.format(context.getString(R.string.moved_trash_n_directories_and_files_and_canceled), movedDirectories, movedFiles);
                } else {
                    endMessage = String.format(context.getString(R.string.moved_trash_n_directories_and_n_files), movedDirectories, movedFiles);
                }
            } else {
                endMessage = String.format(context.getString(R.string.moved_trash_n_directories_and_n_files_and_failed), movedDirectories, movedFiles);
            }
            TrashProgressEvent event = new TrashProgressEvent(TrashMoveEventType.End, endMessage, request.cancelled.get());
            dispatchEvent(event);
        }
    }

    /**
     * The arguments are ignored in favour of the fields. Example: 5 of 20 gives "(5/20) 25%". Zero
     * totalItems gives NaN, which the int cast turns into 0.
     */
    public void reportProgress(Long... values) {
        long now = System.currentTimeMillis();
        if (now - lastEventTime > 1000) {
            String message = String.format("(%d/%d) %d%%", processedItems, totalItems, (int) ((double) processedItems / (double) totalItems * 100));
            TrashProgressEvent event = new TrashProgressEvent(TrashMoveEventType.Update, message, request.cancelled.get());
            dispatchEvent(event);
        }
    }
}
