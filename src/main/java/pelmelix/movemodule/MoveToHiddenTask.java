/*
 * Moves a list of entry names, stored in a cache file, from a source folder into the HIDDEN_ZONE
 * storage through RecycleBinManager and RecycleTarget. execute reads the names and sends plain
 * files to moveEntry and folders to moveTree, then deletes source folders that hold only empty
 * folders. moveTree walks a folder breadth-first and uses parentEntryCache so each child is
 * created under its folder's resolved target. Every method shares the counter and progress fields,
 * and execute resets only totalItems and processedItems, so movedDirectories and movedFiles add up
 * across calls. Start, throttled Update and End events go to the service and the event bus.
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

public class MoveToHiddenTask {

    private static final String LOG_TAG = "b";

    /**
     * execute sends Start first and End from its finally block, and reportProgress sends every
     * Update.
     */
    public enum HiddenMoveEventType {
        Start,
        End,
        Update
    }

    /**
     * The constructor fills only type, message and canceled; dispatchEvent copies the progress,
     * count, name and label fields from the task just before sending.
     */
    public static class HiddenProgressEvent {
        public HiddenMoveEventType type;
        public String message;
        public boolean canceled;
        public String name;
        public String label;
        public long progressMax;
        public long progress;
        public long totalCount;
        public long doneCount;

        public HiddenProgressEvent(HiddenMoveEventType type, String message, boolean canceled) {
            this.type = type;
            this.message = message;
            this.canceled = canceled;
        }
    }

    private HiddenzoneService service;
    /**
     * Supplies srcFolder, cacheFileName and the cancelled flag, which every loop and move step
     * polls so a cancel takes effect between items.
     */
    private HiddenzoneService.WorkInfo request;
    private String currentName;
    /**
     * The per-item progress is not a byte count: moveEntry sets it to 1 of 100 before a move and
     * to 100 of 100 after it.
     */
    private long currentProgressMax;
    private long currentProgress;
    private String jobLabel;
    /**
     * This starts as the number of stored names and grows by each folder listing moveTree reads,
     * so the percentage can drop while a tree is being walked.
     */
    private long totalItems;
    private long processedItems;
    /**
     * Zero lets the first throttled report through, and dispatchEvent updates it after every send.
     */
    private long lastEventTime = 0;
    /**
     * Holds the MediaStore delete operations queued by moveEntry until flushPendingOperations
     * applies them.
     */
    private ArrayList pendingOperations = new ArrayList();
    /**
     * Maps the absolute path of a source folder to the RecycleTarget created for it, so entries
     * inside that folder get it as their parent; execute clears it first.
     */
    private HashMap parentEntryCache = new HashMap();
    /**
     * This counts each non-empty folder when moveTree lists it, and each entry that moves as a
     * directory, such as an empty folder.
     */
    private int movedDirectories = 0;
    private int movedFiles = 0;
    /**
     * This is the zone passed to every createTrashEntry call, and the constructor fixes it to
     * HIDDEN_ZONE.
     */
    private final StorageMode.ModeKind sourceZone;

    private RecycleBinManager fileOps;

    public MoveToHiddenTask(HiddenzoneService service, HiddenzoneService.WorkInfo workInfo) {
        this.service = service;
        this.request = workInfo;
        sourceZone = StorageMode.ModeKind.HIDDEN_ZONE;
        fileOps = new RecycleBinManager();
    }

    /**
     * Applies the queued deletes as one batch, logs only the first result's count, and clears the
     * list even when the batch throws, so a failed batch is never retried.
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
     * Uses the parent folder's cached target as the parent when there is one and null otherwise,
     * and caches a non-null result under the entry's absolute path for its children.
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
     * Breadth-first walk: a non-empty folder gets its own target, its files move under it, and its
     * subfolders wait in the queue. Example: a start folder holding files x, y and subfolder s,
     * where s holds z, adds 3 then 1 to totalItems; processedItems rises once per listed folder
     * and once per move, 5 in all, matching the name counted in execute plus those 4.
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
            // listFiles returns null for an unreadable folder, so such a folder takes the same
            // branches as an empty one.
            File[] listing = directory.listFiles();
            if (listing != null && listing.length > 0) {
                processedItems++;
                totalItems += listing.length;
                movedDirectories++;
                // Replaces the caller's parent, so it is used only if the start folder itself
                // turns out to be empty.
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
                        // A subfolder is not moved here; when it is dequeued, resolveEntry finds
                        // this folder's target in the cache and nests the subfolder under it.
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
                // An empty start folder is moved with the parent passed in, which execute always
                // passes as null.
                if (!moveEntry(fileOps.createTrashEntry(sourceZone, directory, defaultParent))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns false without moving when cancelled, and otherwise the result of moveTo; a failure
     * in the media cleanup that follows is only logged.
     */
    private boolean moveEntry(RecycleTarget targetZone) throws IOException {
        if (request.cancelled.get()) {
            return false;
        }
        // Read before the move, because after it the file may no longer exist at this path.
        boolean isDirectory = targetZone.getFile().isDirectory();
        processedItems++;
        currentName = targetZone.getFile().getName();
        currentProgress = 1;
        currentProgressMax = 100;
        reportProgress(currentProgressMax, currentProgress, totalItems, processedItems);
        // Rename resolves a name clash at the destination, and the cancelled flag lets the move
        // itself stop.
        boolean success = targetZone.moveTo(RecycleTarget.ConflictPolicy.Rename, request.cancelled);
        if (success) {
            try {
                if (FileUtils.isMediaFile(targetZone.getFile())) {
                    // A media file that no longer exists before Marshmallow has its media row
                    // deleted through a queued operation by data path; every other media file goes
                    // to removeFileOrFolder.
                    if (!targetZone.getFile().exists() && !FileUtils2.isAndroidMarshmallowOrLater()) {
                        Uri uri = MediaStore.Files.getContentUri("external");
                        pendingOperations.add(ContentProviderOperation.newDelete(uri)
                                .withSelection(MediaStore.Images.ImageColumns.DATA + "=?", new String[]{targetZone.getFile().getPath()})
                                .build());
                        // Batches of 30 keep the queue short on large jobs, and execute flushes
                        // whatever remains at the end.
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
        // The throttle in reportProgress lets most of these reports through only when more than a
        // second has passed, so fast moves send few events.
        currentProgress = currentProgressMax;
        reportProgress(currentProgressMax, currentProgress, totalItems, processedItems);
        return success;
    }

    /**
     * Delivers the event synchronously to the service on the calling thread and posts the same
     * object to the main thread for the event bus. totalCount carries totalItems and doneCount
     * carries processedItems. Every dispatch, including Start and End, restarts the one-second
     * throttle in reportProgress.
     */
    private void dispatchEvent(final HiddenProgressEvent event) {
        event.progressMax = currentProgressMax;
        event.progress = currentProgress;
        event.totalCount = totalItems;
        event.doneCount = processedItems;
        event.name = currentName;
        event.label = jobLabel;
        service.dispatchEvent(EventBusHelper.EventType.MoveToHidden, event);
        ImageViewerApp.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.MoveToHidden, event));
            }
        });
        lastEventTime = System.currentTimeMillis();
    }

    /**
     * Runs two breadth-first passes: the first stops at the first non-directory found anywhere
     * below, and the second, run only when none was found, gathers every folder so it can delete
     * them.
     */
    private void deleteEmptyFolder(File folder) {
        if (folder == null || !folder.exists() || !folder.isDirectory()) {
            return;
        }
        LinkedList bfsQueue = new LinkedList();
        bfsQueue.add(folder);
        boolean hasNonDirectory = false;
        while (bfsQueue.size() > 0 && !hasNonDirectory) {
            File node = (File) bfsQueue.removeFirst();
            File[] children = node.listFiles();
            if (children != null && children.length > 0) {
                for (File child : children) {
                    if (!child.isDirectory()) {
                        hasNonDirectory = true;
                        break;
                    }
                    bfsQueue.add(child);
                }
            }
        }
        if (!hasNonDirectory) {
            // Delete from deepest to shallowest
            bfsQueue.clear();
            bfsQueue.add(folder);
            // For a/b/c the list is [a, b, c], so deletion runs c, b, a; each folder comes after
            // its parent in breadth-first order, so deleting in reverse removes children first.
            ArrayList reverseOrder = new ArrayList<>();
            while (bfsQueue.size() > 0) {
                File directory = (File) bfsQueue.removeFirst();
                reverseOrder.add(directory);

                File[] children = directory.listFiles();
                if (children != null && children.length > 0) {
                    for (File child : children) {
                        if (child.isDirectory()) {
                            bfsQueue.add(child);
                        }
                    }
                }
            }
            boolean hadFailure = false;
            for (int i = reverseOrder.size() - 1; i >= 0; i--) {
                File directory = (File) reverseOrder.get(i);
                // Stops at the first folder that cannot be deleted, leaving that one and every
                // folder before it in the list in place.
                if (!directory.delete()) {
                    hadFailure = true;
                    break;
                }
            }
            reverseOrder.clear();
            if (hadFailure) {
                AppLog.logDebug(LOG_TAG, "Failed to delete empty folder");
            }
        }
    }

    /**
     * The finally block always sends an End event, even after the early returns, which report
     * success with zero counts, except an unreadable name cache. Any exception, including a failed
     * move while not cancelled, switches the message to the failure text.
     */
    public void execute(Context context) {
        boolean hasFailure = false;
        try {
            parentEntryCache.clear();
            dispatchEvent(new HiddenProgressEvent(HiddenMoveEventType.Start, "", request.cancelled.get()));
            // Both the source folder and the cache file name must be non-empty.
            if (!StringUtils.isNotEmpty(request.srcFolder) || !StringUtils.isNotEmpty(request.cacheFileName)) {
                return;
            }
            File sourceFolder = new File(request.srcFolder);
            // canWrite is also false for a folder that does not exist, so a missing source fails
            // here.
            if (!sourceFolder.canWrite()) {
                throw new IOException(context.getString(R.string.msg_failed_to_move_hidden_cabinet));
            }
            String[] storedNames = null;
            // A source path that is not a directory leaves storedNames null, so the job ends with
            // nothing moved.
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
                    // Stored names are resolved relative to the source folder.
                    filesToProcess.add(new File(sourceFolder, entryName));
                }
            }
            currentProgressMax = 100;
            currentProgress = 0;
            jobLabel = context.getString(R.string.to_hidden_cabinet);
            totalItems = filesToProcess.size();
            processedItems = 0;
            // This is usually dropped by the throttle, because the Start event was sent moments
            // before.
            reportProgress(currentProgressMax, currentProgress, totalItems, processedItems);
            try {
                for (int index = 0; index < filesToProcess.size(); index++) {
                    if (request.cancelled.get()) {
                        // Skips the final progress report; the end event is still sent
                        return;
                    }
                    File entry = (File) filesToProcess.get(index);
                    // Only on the first entry: builds the .HiddenCabinet folder under the name
                    // toTrashName gives for that entry's root path, and adds a .nomedia file so
                    // the Android media scanner skips it.
                    if (index == 0) {
                        String trashRoot = fileOps.getRootPath(entry);
                        String marker = fileOps.toTrashName(trashRoot);
                        String targetFolder = marker + "/.HiddenCabinet";
                        if (StringUtils.isNotEmpty(targetFolder)) {
                            File hiddenFolder = new File(targetFolder);
                            if (!hiddenFolder.exists()) {
                                hiddenFolder.mkdirs();
                            }
                            File nomediaFile = new File(hiddenFolder, ".nomedia");
                            if (!nomediaFile.exists()) {
                                nomediaFile.createNewFile();
                            }
                        }
                    }
                    boolean success;
                    if (entry.isDirectory()) {
                        success = moveTree(entry, null);
                    } else {
                        success = moveEntry(fileOps.createTrashEntry(sourceZone, entry, null));
                    }
                    // The source folder cleanup runs only after a successful move.
                    if (success) {
                        // Remove what is left of the source when it holds only empty folders
                        deleteEmptyFolder(entry);
                    } else if (!request.cancelled.get()) {
                        throw new IOException(context.getString(R.string.msg_failed_to_move_hidden_cabinet));
                    }
                }
            } finally {
                // Runs before the outer catch or the End event, so queued media deletes are
                // applied even when the loop throws.
                flushPendingOperations();
            }
            reportProgress(currentProgressMax, currentProgress, totalItems, processedItems);
        } catch (Exception e) {
            hasFailure = true;
            AppLog.logThrowable(e);
        } finally {
            String endMessage;
            // Failure takes precedence over cancellation when choosing the End text.
            if (!hasFailure) {
                if (request.cancelled.get()) {
                    endMessage = String.format(context.getString(R.string.moved_hidden_n_directories_and_files_and_canceled), movedDirectories, movedFiles);
                } else {
                    endMessage = String.format(context.getString(R.string.moved_hidden_n_directories_and_n_files), movedDirectories, movedFiles);
                }
            } else {
                endMessage = String.format(context.getString(R.string.moved_hidden_n_directories_and_n_files_and_failed), movedDirectories, movedFiles);
            }
            HiddenProgressEvent event = new HiddenProgressEvent(HiddenMoveEventType.End, endMessage, request.cancelled.get());
            dispatchEvent(event);
        }
    }

    /**
     * The arguments are ignored; the message is built from the fields. Example: 3 of 8 items gives
     * "(3/8) 37%", since 37.5 is truncated. With totalItems zero the division yields NaN, which
     * the int cast turns into 0.
     */
    public void reportProgress(Long... values) {
        long now = System.currentTimeMillis();
        if (now - lastEventTime > 1000) {
            String message = String.format("(%d/%d) %d%%", processedItems, totalItems, (int) ((double) processedItems / (double) totalItems * 100));
            HiddenProgressEvent event = new HiddenProgressEvent(HiddenMoveEventType.Update, message, request.cancelled.get());
            dispatchEvent(event);
        }
    }
}
