/*
 * Moves cached trash entries back, file by file, and reports throttled progress to the service and
 * the event bus. execute loads the array and calls moveTrashEntries. That method sends folders to
 * moveTrashTree and files to moveTrashFile, then clears the emptied trash location. Each
 * RecycleBinEntry carries its own destination, so the tree walk keeps no path maps and execute
 * needs no target folder.
 */
package pelmelix.movemodule;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.CacheUtil;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.StringUtils;

import recyclebin.NamedFile;
import recyclebin.RecycleBinEntry;
import recyclebin.RecycleTarget;
import recyclebin.TrashEntry;

import app.storage2.FileUtils;
import app.storage2.RecycleBinManager;

import trashcan.except.MoveFileException;

/**
 * Restores the TrashEntry items cached under request.cacheFileName to their own targets. It always
 * moves. request.isMove only fills moveMode in events, and the constructor's overwrite flag
 * picks the conflict policy.
 */
public class TrashCanRestoreJob {
    private static final String logTag = "e";

    public enum RestoreEventType {
        Start, End, Update, RequestedConfirmOverWrite,
    }

    /**
     * postEvent fills every field beyond the four constructor arguments from the job's current
     * state just before sending.
     */
    public static class RestoreEvent {
        public RestoreEventType type;
        public String message;
        public String jobLabel;
        public boolean moveMode;
        public boolean cancelled;

        public long progressMax;
        public long progressUnit;

        public long totalCount;
        public long doneCount;

        public String currentName;

        public RestoreEvent(RestoreEventType type, String message, boolean moveMode, boolean cancelled) {
            this.type = type;
            this.moveMode = moveMode;
            this.message = message;
            this.cancelled = cancelled;
        }
    }

    private final boolean active = true;
    private HiddenzoneService.WorkInfo request;
    private HiddenzoneService service;
    private boolean overwrite;
    private RecycleBinManager fileOps;

    private long progressMax;
    private long progressUnit;
    private String jobLabel;

    private long totalCount;
    private long doneCount;

    private String currentName;

    public TrashCanRestoreJob(HiddenzoneService service, HiddenzoneService.WorkInfo request, boolean overWrite) {
        this.service = service;
        this.request = request;
        this.overwrite = overWrite;
        this.fileOps = new RecycleBinManager();
    }

    /**
     * Stops at the first cancel or failed entry. After a success, the emptied trash location is
     * removed: the wrapped File of a NamedFile, or else a File built from the entry's absolute
     * path, and then the entry's folder in the bin.
     */
    private boolean moveTrashEntries(List<TrashEntry> children) throws IOException {
        for (TrashEntry tn : children) {
            if (request.cancelled.get()) return false;

            boolean ok;
            if (tn.isFolder()) {
                RecycleBinEntry rbe = new RecycleBinEntry(tn);
                ok = moveTrashTree(rbe);
            } else {
                RecycleBinEntry rbe = new RecycleBinEntry(tn);
                ok = moveTrashFile(rbe);
            }
            if (ok) {
                File trashedFile = null;
                if (tn.getFile() instanceof NamedFile) {
                    trashedFile = ((NamedFile) tn.getFile()).getFile();
                }
                if (trashedFile == null) {
                    trashedFile = new File(tn.getFile().getAbsolutePath());
                }
                FileUtils.deleteEmptyFolder(trashedFile);
                FileUtils.deleteEmptyFolder(tn.getTrashFile());
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Breadth-first walk over entries from listChildren: subfolders are queued, files are moved at
     * once, and a folder with no children is moved as one entry. Each opened folder adds one to
     * doneCount and its child count to totalCount. For a folder holding two files, the total goes
     * from 1 to 3 and done ends at 3. The first cancel or failed move returns false.
     */
    private boolean moveTrashTree(RecycleBinEntry rbe) throws IOException {
        LinkedList<RecycleBinEntry> queue = new LinkedList<RecycleBinEntry>();
        queue.add(rbe);
        while (queue.size() > 0) {
            if (request.cancelled.get()) return false;

            RecycleBinEntry currentDir = queue.removeFirst();
            RecycleBinEntry[] children = currentDir.listChildren();
            if (children != null && children.length > 0) {
                doneCount++;
                totalCount += children.length;

                for (RecycleBinEntry child : children) {
                    if (child.isFolder()) {
                        queue.add(child);
                    } else {
                        if (!moveTrashFile(child)) return false;

                    }
                    if (request.cancelled.get()) return false;
                }
            } else {
                if (!moveTrashFile(currentDir)) return false;
            }
        }
        return true;
    }


    ArrayList<ContentProviderOperation> pendingOps = new ArrayList<ContentProviderOperation>();

    /**
     * A missing source counts as done and succeeds without a move. After a success, a media
     * destination also triggers removal of the file named by rbe.getName(); an IOException there
     * is logged and ignored. progressUnit goes from 1 to 100 around the move, whatever its
     * outcome.
     */
    private boolean moveTrashFile(final RecycleBinEntry rbe) throws IOException {
        AppLog.logDebug(logTag, rbe.getFile() + " -> " + rbe.getResolvedFile());
        if (request.cancelled.get()) return false;
        if (rbe.getFile() != null && !rbe.getFile().exists()) {
            doneCount++;
            return true;
        }

        doneCount++;
        currentName = rbe.getFile().getName();
        progressUnit = 1;
        progressMax = 100;
        notifyProgress(progressMax, progressUnit, totalCount, doneCount);
        RecycleTarget.ConflictPolicy confirmPolicy = (overwrite) ? RecycleTarget.ConflictPolicy.OverWrite : RecycleTarget.ConflictPolicy.ReqConfirm;
        boolean ok = rbe.moveTo(confirmPolicy, request.cancelled);
        if (ok) {
            try {
                if (FileUtils.isMediaFile(rbe.getResolvedFile())) {
                    fileOps.removeFileOrFolder(new File(rbe.getName()));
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
     * Sends any queued operations as one batch on MediaStore.AUTHORITY and logs the first result's
     * count. The list is cleared even when the batch throws.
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
     * The service gets the event on the calling thread, and the same instance is posted to the
     * event bus from the main handler. Every event restarts the one-second window through
     * lastUpdate.
     */
    private void postEvent(RestoreEvent event) {
        event.progressMax = progressMax;
        event.progressUnit = progressUnit;
        event.totalCount = totalCount;
        event.doneCount = doneCount;
        event.currentName = currentName;
        event.jobLabel = jobLabel;
        service.dispatchEvent(EventBusHelper.EventType.RestoreFromTrashCan, event);
        final RestoreEvent e = event;
        ImageViewerApp.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.RestoreFromTrashCan, e));
            }
        });
        lastUpdate = System.currentTimeMillis();
    }

    /**
     * Starts at 0, so the first notifyProgress call is never throttled.
     */
    private long lastUpdate = 0;


    /**
     * The arguments are ignored. Example: doneCount 5 and totalCount 4, as the tree grows, give
     * "(5/4) 125%" only if counts outrun the total; normally 2 of 4 gives "(2/4) 50%".
     */
    public void notifyProgress(Long... values) {
        // Throttle progress events to at most one per second
        if (System.currentTimeMillis() - lastUpdate > 1000) {
            double v1 = doneCount;
            double v2 = totalCount;
            String msg = String.format("(%d/%d) %d%%", doneCount, totalCount, (int) (v1 / v2 * 100d));
            postEvent(new RestoreEvent(RestoreEventType.Update, msg, request.isMove, request.cancelled.get()));
        }
    }

    /**
     * Only cacheFileName is required, because entries know their own targets. Returns with no
     * event if it is empty or the run is already cancelled.
     */
    public void execute(Context context) {
        if (!StringUtils.isNotEmpty(request.cacheFileName)) {
            return;
        }

        if (request.cancelled.get()) return;

        boolean needToConfirm = false;
        String failMessage = null;

        try {
            // Posted before jobLabel and the counters are set, so Start carries their earlier
            // values.
            postEvent(new RestoreEvent(RestoreEventType.Start, "", request.isMove, request.cancelled.get()));

            TrashEntry[] array = (TrashEntry[]) CacheUtil.readObjectArray(context, request.cacheFileName);
            if (array == null || array.length == 0) return;

            List<TrashEntry> children = new ArrayList<TrashEntry>();
            for (TrashEntry tn : array) {
                children.add(tn);
            }

            this.progressMax = 100;
            this.progressUnit = 0;
            this.jobLabel = context.getString(R.string.move_job);


            this.totalCount = children.size();
            this.doneCount = 0;
            notifyProgress(progressMax, progressUnit, totalCount, doneCount);
            // The result is not checked; a cancel still ends with End and the completed message,
            // with the cancelled flag set.
            moveTrashEntries(children);
        } catch (final Exception e) {
            AppLog.logThrowable(e);
            if (e instanceof MoveFileException) {
                // Ask the UI to confirm overwriting the conflicting file
                needToConfirm = true;
                final MoveFileException moveError = (MoveFileException) e;
                ImageViewerApp.getInstance().mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.OverWriteConfirm_At_RecycleBinAct, moveError.getPath()));
                    }
                });
            } else {
                // Any other exception's message, or its toString when the message is null,
                // replaces the completed text in End.
                failMessage = (e.getMessage() != null) ? e.getMessage() : e.toString();
            }
        } finally {
            // Runs on every exit after Start, before the single closing event:
            // RequestedConfirmOverWrite after a MoveFileException, End otherwise.
            applyPendingOps();
            if (needToConfirm) {
                postEvent(new RestoreEvent(RestoreEventType.RequestedConfirmOverWrite, "", request.isMove, request.cancelled.get()));
            } else {
                String endMessage = (failMessage != null) ? failMessage : context.getString(R.string.completed);
                postEvent(new RestoreEvent(RestoreEventType.End, endMessage, request.isMove, request.cancelled.get()));
            }
        }
    }

}
