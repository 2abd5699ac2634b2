/*
 * Progress dialog that moves the selected recycle-bin items into targetDirectory. onCreate sizes
 * the bar from selectedFiles and calls startMove, which first runs a free-space check. Only if
 * that check reports enough space and the dialog is still open does it start the inner
 * FileMoveTask. The task walks folders breadth-first, moving files one at a time and publishing
 * name, total and processed counts to the bar; external targets take a path that also cleans up
 * sources and batches MediaStore deletes. Cancel stops both tasks, dismiss sets a flag that every
 * loop checks, and onPostExecute reports through the callbacks and closes the dialog.
 */
package pelmelix.dialog;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import callback.ResultCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

import recyclebin.AbstractRecycleTarget;
import recyclebin.RecycleItem;
import recyclebin.RecycleTarget;

import trashcan.task.CalculateUsableSpaceTask;

import app.storage2.FileUtils;
import app.storage2.RecycleBinManager;

import recyclebin.RecycleBinEntry;

@SuppressWarnings("deprecation")
@Deprecated
public class MoveFromHiddenZoneProgressDialog extends ProgressDialog {
    private Context context;
    /**
     * Holds RecycleItem objects. It must be set before onCreate, which reads its size and passes
     * it on to startMove and the move task.
     */
    private List selectedFiles;
    private File targetDirectory;
    /**
     * totalCount starts as the number of selected items and grows by each folder's child count
     * during the walk; processedCount rises once per file move attempt. Both are shared by the
     * dialog and the background task and are sent to the bar as its max and progress.
     */
    private int totalCount;
    private int processedCount;
    private boolean overwrite;
    private ResultCallback successCallback;
    private ResultCallback errorCallback;
    private FileMoveTask moveTask;
    private CalculateUsableSpaceTask spaceTask;
    /**
     * Decides both the root handling of the space check in startMove and whether runMove takes the
     * MediaStore-aware move path.
     */
    private boolean targetIsExternal = false;
    /**
     * Set by the dismiss listener and read by the space callback and by isAborted, so work stops
     * once the dialog is gone.
     */
    private boolean dismissed = false;

    protected MoveFromHiddenZoneProgressDialog() {
        super(null);
    }

    private void startMove() {
        Iterator iterator = selectedFiles.iterator();
        final File[] selectedFilesToCheckSpace = new File[selectedFiles.size()];
        // Copies each item's file into an array sized to the list; the loop stops at whichever of
        // the list or the array ends first.
        for (int i = 0; iterator.hasNext() && i < selectedFilesToCheckSpace.length; i++) {
            RecycleItem recycleItem = (RecycleItem) iterator.next();
            selectedFilesToCheckSpace[i] = recycleItem.getFile();
        }

        // The move task is created only in this listener, so nothing is moved until the space
        // check has finished and reported enough space.
        spaceTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.Listener() {

            @Override
            public void onResult(boolean hasEnoughSpace) {
                // The user may close the dialog while the check runs; returning here keeps a move
                // from starting behind a closed dialog.
                if (dismissed) {
                    return;
                }

                if (hasEnoughSpace) {
                    moveTask = new FileMoveTask(new RecycleBinManager(), overwrite);
                    moveTask.startTask(new Void[]{null});
                } else {
                    Toasts.showResToastDuration(context, R.string.no_space_fail, Toast.LENGTH_LONG);
                    MoveFromHiddenZoneProgressDialog.this.dismiss();
                }
            }
        });

        // An internal target always sets ignore-root. An external target sets it only when its
        // path lies outside Environment.getExternalStorageDirectory(); an external target under
        // that directory keeps the task's default.
        if (targetIsExternal) {
            if (targetDirectory != null && !targetDirectory.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                spaceTask.setIgnoreRoot(true);
            }
        } else {
            spaceTask.setIgnoreRoot(true);
        }

        spaceTask.startTask(selectedFilesToCheckSpace);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The max starts at the top-level item count and is raised later as folders reveal their
        // children.
        totalCount = selectedFiles.size();

        setCancelable(true);
        setMax(totalCount);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancelling stops whichever task exists; either may still be null, since the move task is
        // created only after the space check.
        setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (spaceTask != null) {
                    spaceTask.stopTask();
                }
                if (moveTask != null) {
                    moveTask.stopTask();
                }
            }
        });

        // The flag raised here is what FileMoveTask polls through isAborted; it also covers
        // dismissals from onPostExecute and from the no-space branch.
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed = true;
            }
        });

        // 이동 작업 시작
        startMove();
    }

    /**
     * Background move worker: doInBackground runs runMove on selectedFiles, progress arrives as
     * three strings handled by updateProgress, and onPostExecute turns the recorded outcome into a
     * toast, a callback and the dialog's dismissal.
     */
    class FileMoveTask extends CommonTask<Void, String, Void> {
        private final String logTag = FileMoveTask.class.getSimpleName();
        private Exception lastError;
        private String errorMessage = "";
        private boolean hasError = false;
        /**
         * Set by stopTask and at the end of onPostExecute. It is also passed to each moveTo call,
         * so the move receives the same flag.
         */
        private AtomicBoolean cancelled = new AtomicBoolean(false);

        private RecycleBinManager recycleBinManager;
        private boolean overwrite = false;
        /**
         * Pending MediaStore delete operations; only moveFileViaMediaStore fills it and only
         * flushMediaOperations empties it.
         */
        private ArrayList mediaOperations = new ArrayList();

        public FileMoveTask(RecycleBinManager recycleBinManager, boolean overwrite) {
            super();
            this.recycleBinManager = recycleBinManager;
            this.overwrite = overwrite;
        }

        /**
         * Moves one selected folder breadth-first. paths is a FIFO queue of source folders,
         * itemPaths maps a source path to its RecycleItem for listChildren, and fromToPaths maps
         * it to its destination path. Returns false as soon as a move fails or the task is
         * aborted.
         */
        private boolean moveTree(AbstractRecycleTarget rootFrom, RecycleItem rootItem) throws IOException {
            LinkedList paths = new LinkedList();
            paths.add(rootFrom.getFile());
            HashMap itemPaths = new HashMap();
            itemPaths.put(rootFrom.getFile().getAbsolutePath(), rootItem);

            HashMap fromToPaths = new HashMap();
            // The root's destination string comes from rootFrom.getName(); each subfolder's
            // destination is its parent's destination plus the child's name.
            fromToPaths.put(rootFrom.getFile().getAbsolutePath(), rootFrom.getName());

            try {
                while (paths.size() > 0) {
                    File src = (File) paths.removeFirst();

                    RecycleItem item = (RecycleItem) itemPaths.get(src.getAbsolutePath());
                    String dstPath = (String) fromToPaths.get(src.getAbsolutePath());

                    List children = recycleBinManager.getNameResolver().listChildren(src, item);
                    // A folder with no children is moved as one entry, so empty folders still
                    // reach the destination.
                    if (children == null || children.size() < 1) {
                        // 하위 항목이 없는 경우
                        RecycleBinEntry ft = new RecycleBinEntry(src, new File(dstPath));
                        if (!moveFile(ft))
                            return false;
                        continue;
                    }
                    // Example: selecting only folder A (files x and y, plus subfolder B holding z)
                    // starts totalCount at 1, raises it to 4 at A and to 5 at B.
                    totalCount += children.size();
                    publishProgress(new String[]{src.getName(), String.valueOf(totalCount), String.valueOf(processedCount)});
                    Iterator it = children.iterator();
                    while (it.hasNext()) {
                        RecycleItem child = (RecycleItem) it.next();
                        // src 하위에 하위 폴더가 있을 수 있으므로 리스트에 추가한다.
                        if (!child.isFolder()) {
                            // 파일이면 바로 이동하고
                            RecycleBinEntry ft2 = new RecycleBinEntry(child.getFile(), new File(dstPath, child.getName()));
                            if (!moveFile(ft2))
                                return false;
                        } else {
                            // 폴더이면 map에 넣는다
                            itemPaths.put(child.getFile().getAbsolutePath(), child);
                            // Subfolders are queued rather than recursed into, so their files move
                            // only after every file at the current level.
                            fromToPaths.put(child.getFile().getAbsolutePath(), new File(dstPath, child.getName()).getAbsolutePath());
                            paths.add(child.getFile());
                        }

                        // Checked after every child, so a cancel or dismiss takes effect within
                        // one file.
                        if (isAborted()) {
                            return false;
                        }
                    }
                }
            } finally {
                itemPaths.clear();
                fromToPaths.clear();
            }

            return true;
        }

        private boolean moveFiles(List fileItemList) throws IOException {
            Iterator iterator = fileItemList.iterator();
            while (iterator.hasNext()) {
                if (isAborted()) {
                    return false;
                }
                RecycleItem item = (RecycleItem) iterator.next();
                // Each top-level item goes to targetDirectory under its own name; folders go
                // through moveTree and files through moveFile, and the loop stops at the first
                // false.
                RecycleBinEntry ft = new RecycleBinEntry(item.getFile(), new File(targetDirectory, item.getName()));
                if (item.isFolder()) {
                    if (!moveTree(ft, item))
                        return false;
                } else {
                    if (!moveFile(ft))
                        return false;
                }
            }
            return true;
        }

        private boolean moveFile(RecycleBinEntry ft) throws IOException {
            AppLog.logDebug(logTag, ft.getFile() + " -> " + ft.getResolvedFile());
            boolean ret;
            // The counter rises and progress is published before the existence check, so a source
            // that is already gone still counts as processed.
            processedCount++;
            publishProgress(new String[]{ft.getResolvedFile().getName(), String.valueOf(totalCount), String.valueOf(processedCount)});
            // A missing source counts as success, so one vanished file does not stop the batch.
            if (ft.getFile() != null && !ft.getFile().exists()) { // 원본 파일이 없으면 건너뛴다
                return true;
            }
            // When overwrite is unset, conflicts use ReqConfirm.
            ret = ft.moveTo(overwrite ? RecycleTarget.ConflictPolicy.OverWrite : RecycleTarget.ConflictPolicy.ReqConfirm, cancelled);
            if (ret) {
                // After a successful move of a media file, the path named by ft.getName() is
                // removed through recycleBinManager; an IOException there is only logged and does
                // not turn the move into a failure.
                try {
                    if (FileUtils.isMediaFile(ft.getResolvedFile())) {
                        File thumbDir = new File(ft.getName());
                        recycleBinManager.removeFileOrFolder(thumbDir);
                    }
                } catch (IOException e) {
                    AppLog.logThrowable(e);
                }
            }
            return ret;
        }

        /**
         * Applies all queued deletes in one applyBatch on the MediaStore authority. Any exception
         * is only logged, and the queue is cleared either way, so failed operations are not
         * retried.
         */
        private void flushMediaOperations() {
            if (mediaOperations.size() > 0) {
                try {
                    ContentResolver cr = ImageViewerApp.getInstance().getContentResolver();
                    ContentProviderResult[] result = cr.applyBatch(MediaStore.AUTHORITY, mediaOperations);
                    if (result != null && result.length > 0) {
                        AppLog.logDebug(logTag, "" + result[0].count);
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
                mediaOperations.clear();
            }
        }

        /**
         * True once the dialog is dismissed, stopTask has run, or the task was cancelled by other
         * means; every loop polls this between moves.
         */
        private boolean isAborted() {
            return dismissed || cancelled.get() || isCancelled();
        }

        /**
         * Returns false for a null or empty list or an abort. An exception is recorded in
         * hasError, errorMessage and lastError and still yields true, because the error is already
         * on record.
         */
        public boolean runMove(List fileItemList) {
            if (fileItemList == null || fileItemList.size() == 0)
                return false;

            if (isAborted()) {
                return false;
            }

            try {
                // External targets use the MediaStore-aware variants; internal ones use the plain
                // moves.
                if (targetIsExternal) {
                    if (!moveFilesViaMediaStore(fileItemList)) {
                        return false;
                    }
                } else {
                    if (!moveFiles(fileItemList)) {
                        return false;
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
                hasError = true;
                if (StringUtils.isNotEmpty(e.getMessage())) {
                    errorMessage = e.getMessage();
                }
                lastError = e;
            } finally {
                // Runs even after an exception, so deletes still queued below the 100-item
                // threshold are applied.
                flushMediaOperations();
            }
            return true;
        }

        /**
         * values is [name, total, processed], as built by every publishProgress call here. Updates
         * are dropped once aborted, and a malformed number is only logged.
         */
        protected void updateProgress(String... values) {
            super.onProgressUpdate(values);

            if (values != null && values.length == 3 && !isAborted()) {
                try {
                    setMessage(values[0]);
                    setMax(Integer.parseInt(values[1]));
                    setProgress(Integer.parseInt(values[2]));
                } catch (NumberFormatException e) {
                    AppLog.logThrowable(e);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            updateProgress(values);
        }

        /**
         * The guard makes cancel(false) run only once; false does not interrupt the worker thread,
         * which stops at its next isAborted check.
         */
        public void stopTask() {
            if (!cancelled.get()) {
                cancelled.set(true);
                super.cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A false result from a non-empty list, whether from an abort or a failed move, marks
            // an error. A move that returns false without throwing leaves errorMessage empty and
            // lastError null, so onPostExecute then shows no toast, calls no callback and only
            // dismisses.
            if (!runMove(selectedFiles) && selectedFiles.size() > 0) {
                hasError = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // After stopTask nothing is reported. Otherwise an error shows errorMessage, if
                // any, and passes lastError to errorCallback, while success passes Boolean.TRUE to
                // successCallback.
                if (!cancelled.get()) {
                    if (hasError) {
                        if (StringUtils.isNotEmpty(errorMessage)) {
                            Toasts.showToastDuration(context, errorMessage, Toast.LENGTH_LONG);
                        }
                        if (lastError != null) {
                            errorCallback.run(lastError);
                            lastError = null;
                        }
                    } else {
                        successCallback.run(Boolean.TRUE);
                    }
                }
                // Dismissal always runs, which also fires the dismiss listener and sets dismissed.
                MoveFromHiddenZoneProgressDialog.this.dismiss();
            } finally {
                // Marking cancelled makes any later stopTask a no-op, and clearing context drops
                // the dialog's reference to it.
                cancelled.set(true);
                MoveFromHiddenZoneProgressDialog.this.context = null;
            }
        }

        /**
         * Same breadth-first walk as moveTree, but each file goes through moveFileViaMediaStore.
         */
        private boolean moveTreeViaMediaStore(AbstractRecycleTarget rootFrom, RecycleItem rootItem) throws IOException {
            LinkedList paths = new LinkedList();
            paths.add(rootFrom.getFile());
            HashMap itemPaths = new HashMap();
            itemPaths.put(rootFrom.getFile().getAbsolutePath(), rootItem);

            HashMap fromToPaths = new HashMap();
            fromToPaths.put(rootFrom.getFile().getAbsolutePath(), rootFrom.getName());

            try {
                while (paths.size() > 0) {
                    File src = (File) paths.removeFirst();

                    RecycleItem item = (RecycleItem) itemPaths.get(src.getAbsolutePath());
                    String dstPath = (String) fromToPaths.get(src.getAbsolutePath());

                    List children = recycleBinManager.getNameResolver().listChildren(src, item);
                    if (children == null || children.size() < 1) {
                        // 하위 항목이 없는 경우
                        RecycleBinEntry ft = new RecycleBinEntry(src, new File(dstPath));
                        if (!moveFileViaMediaStore(ft))
                            return false;
                        continue;
                    }
                    totalCount += children.size();
                    publishProgress(new String[]{src.getName(), String.valueOf(totalCount), String.valueOf(processedCount)});
                    Iterator it = children.iterator();
                    while (it.hasNext()) {
                        RecycleItem child = (RecycleItem) it.next();
                        // src 하위에 하위 폴더가 있을 수 있으므로 리스트에 추가한다.
                        if (!child.isFolder()) {
                            // 파일이면 바로 이동하고
                            RecycleBinEntry ft2 = new RecycleBinEntry(child.getFile(), new File(dstPath, child.getName()));
                            if (!moveFileViaMediaStore(ft2))
                                return false;
                        } else {
                            // 폴더이면 map에 넣는다
                            itemPaths.put(child.getFile().getAbsolutePath(), child);
                            fromToPaths.put(child.getFile().getAbsolutePath(), new File(dstPath, child.getName()).getAbsolutePath());
                            paths.add(child.getFile());
                        }

                        if (isAborted()) {
                            return false;
                        }
                    }
                }
            } finally {
                itemPaths.clear();
                fromToPaths.clear();
            }

            return true;
        }

        private boolean moveFilesViaMediaStore(List fileItemList) throws IOException {
            Iterator iterator = fileItemList.iterator();
            while (iterator.hasNext()) {
                if (isAborted()) {
                    return false;
                }
                RecycleItem item = (RecycleItem) iterator.next();
                RecycleBinEntry ft = new RecycleBinEntry(item.getFile(), new File(targetDirectory, item.getName()));
                if (item.isFolder()) {
                    if (!moveTreeViaMediaStore(ft, item))
                        return false;
                } else {
                    if (!moveFileViaMediaStore(ft))
                        return false;
                }
                // After each top-level item, its source is passed to deleteEmptyFolder so that an
                // emptied source folder can be removed; plain moveFiles has no such step.
                FileUtils.deleteEmptyFolder(item.getFile());
            }
            return true;
        }

        /**
         * 파일을 이동한 뒤 원본을 정리하고, 원본이 남아 있지 않으면 MediaStore 항목 삭제를 예약한다.
         */
        private boolean moveFileViaMediaStore(RecycleBinEntry ft) throws IOException {
            AppLog.logDebug(logTag, ft.getFile() + " -> " + ft.getResolvedFile());
            boolean ret;
            // The counting and the missing-source skip match moveFile.
            processedCount++;
            publishProgress(new String[]{ft.getResolvedFile().getName(), String.valueOf(totalCount), String.valueOf(processedCount)});
            if (ft.getFile() != null && !ft.getFile().exists()) { // 원본 파일이 없으면 건너뛴다
                return true;
            }
            ret = ft.moveTo(overwrite ? RecycleTarget.ConflictPolicy.OverWrite : RecycleTarget.ConflictPolicy.ReqConfirm, cancelled);
            if (ret) {
                try {
                    // If the source still exists, or isAndroidMarshmallowOrLater() is true, the
                    // source is removed directly. Only an older release whose source is already
                    // gone queues a MediaStore delete for its path.
                    if (ft.getFile().exists() || FileUtils2.isAndroidMarshmallowOrLater()) {
                        recycleBinManager.removeFileOrFolder(ft.getFile());
                    } else {
                        // Deletes the external Files row whose DATA column equals the source path.
                        Uri uri = MediaStore.Files.getContentUri("external");
                        ContentProviderOperation op = ContentProviderOperation.newDelete(uri).withSelection(MediaStore.Files.FileColumns.DATA + "=?", new String[]{ft.getFile().getPath()}).build();
                        mediaOperations.add(op);
                        // Flushing at 100 bounds the batch size; runMove's finally block applies
                        // whatever remains.
                        if (mediaOperations.size() >= 100) {
                            flushMediaOperations();
                        }
                    }

                    if (FileUtils.isMediaFile(ft.getResolvedFile())) {
                        File thumbDir = new File(ft.getName());
                        recycleBinManager.removeFileOrFolder(thumbDir);
                    }
                } catch (IOException e) {
                    AppLog.logThrowable(e);
                }
            }
            return ret;
        }
    }
}
