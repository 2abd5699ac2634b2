/*
 * A progress dialog that restores trash entries in-process. onCreate sizes the bar to the entry
 * count and calls startRestore. startRestore runs CalculateUsableSpaceTask over the entries'
 * files. If space is confirmed, a RestoreTask moves each entry back on a background task, walking
 * folders breadth-first. Each item publishes a name/total/done triple that drives the bar. The
 * dialog and the inner task share total, processedCount, dismissed and pendingOperations. When the
 * task finishes, onComplete or onFailure is invoked and the dialog dismisses itself. Cancelling
 * stops whichever task is running.
 */
package trashcan.dialog;

import android.app.ProgressDialog;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import callback.ResultCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

import recyclebin.RecycleBinEntry;
import recyclebin.RecycleTarget;
import recyclebin.NamedFile;
import recyclebin.TrashEntry;

import app.storage2.FileUtils;
import app.storage2.RecycleBinManager;

import trashcan.task.CalculateUsableSpaceTask;

import zone.StorageMode;

@Deprecated
public class RestoreFileProgressDialog extends ProgressDialog {

    private Context context;
    private CalculateUsableSpaceTask spaceTask;
    private RestoreTask restoreTask;
    /**
     * Starts as the number of top-level entries. restoreDirectory adds each listed child count, so
     * the bar maximum grows as folders are discovered.
     */
    private int total;
    /**
     * Set by the dismiss listener. Both the space-check callback and RestoreTask.isStopped read
     * it, so no work starts or continues after the dialog closes.
     */
    private boolean dismissed;
    private List files;
    private boolean overwrite;
    private ResultCallback onComplete;
    private ResultCallback onFailure;
    /**
     * Content-provider operations handed to applyBatch on the "media" authority. The list is
     * cleared after every restoreAll run.
     */
    private ArrayList pendingOperations = new ArrayList();
    /**
     * Incremented once per restoreItem call, including items skipped because their file is
     * missing. It is published as the bar's progress value.
     */
    private int processedCount;

    public RestoreFileProgressDialog(Context context, List files, boolean overwrite, ResultCallback onComplete, ResultCallback onFailure) {
        super(context);
        this.context = context;
        this.files = files;
        this.overwrite = overwrite;
        this.onComplete = onComplete;
        this.onFailure = onFailure;
    }

    /**
     * The loop also checks index against size, so it never writes past the array sized from the
     * list.
     */
    private void startRestore() {
        Iterator iterator = files.iterator();
        int size = files.size();
        File[] array = new File[size];
        int index = 0;
        while (iterator.hasNext() && index < size) {
            TrashEntry o = (TrashEntry) iterator.next();
            array[index] = o.getFile();
            index++;
        }
        spaceTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.Listener() {
            @Override
            public void onResult(boolean confirm) {
                // A result that arrives after dismissal is ignored. Otherwise, confirm starts the
                // restore with a fresh RecycleBinManager, and a refusal shows the no-space toast
                // and closes the dialog.
                if (!dismissed) {
                    if (confirm) {
                        restoreTask = new RestoreTask(new RecycleBinManager(), overwrite);
                        restoreTask.startTask(new Void[]{null});
                    } else {
                        Toasts.showResToastDuration(context, R.string.no_space_fail, 1);
                        dismiss();
                    }
                }
            }
        });
        spaceTask.startTask(array);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        total = files.size();
        // The back key cannot cancel the dialog. The cancel listener below runs only if cancel()
        // is called from code.
        setCancelable(false);
        setMax(total);
        // Style value 1 is ProgressDialog.STYLE_HORIZONTAL, which gives a bar that can show max
        // and progress.
        setProgressStyle(1);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (spaceTask != null) {
                    spaceTask.stopTask();
                }
                if (restoreTask != null) {
                    restoreTask.stopTask();
                }
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed = true;
            }
        });
        // The message shows the current file name. It is limited to two lines, ellipsized at the
        // end, so long names do not resize the dialog.
        TextView msgView = (TextView) findViewById(android.R.id.message);
        if (msgView != null) {
            msgView.setLines(2);
            msgView.setEllipsize(TextUtils.TruncateAt.END);
        }
        // The restore starts only after the cancel and dismiss listeners are installed, so both
        // flags are live before any task runs.
        startRestore();
    }

    class RestoreTask extends CommonTask<Void, String, Void> {

        private final String tag = StorageMode.class.getSimpleName();
        private RecycleBinManager fileOperation;
        private AtomicBoolean stopped = new AtomicBoolean(false);
        private boolean overwrite;
        private String errorMessage = "";
        private boolean hasError = false;
        private Exception error;

        public RestoreTask(RecycleBinManager fileOperation, boolean overwrite) {
            this.fileOperation = fileOperation;
            this.overwrite = overwrite;
        }

        /**
         * A failed applyBatch is logged and swallowed. The list is cleared either way, so the same
         * operations are never applied twice.
         */
        private void applyPendingOperations() {
            if (pendingOperations.size() > 0) {
                try {
                    ContentProviderResult[] results = ImageViewerApp.getInstance().getContentResolver().applyBatch("media", pendingOperations);
                    if (results != null && results.length > 0) {
                        AppLog.logDebug(tag, "" + results[0].count);
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
                pendingOperations.clear();
            }
        }

        /**
         * True once the dialog is dismissed, stopTask has run, or the task has been cancelled.
         * Every loop checks it between items.
         */
        private boolean isStopped() {
            return dismissed || stopped.get() || isCancelled();
        }

        /**
         * Breadth-first walk over a queue. For a folder with children, files are restored at once
         * and subfolders are queued. Only a folder whose child list is null or empty is passed to
         * restoreItem itself. Example: a root holding a.txt and an empty folder sub adds 2 to
         * total, restores a.txt, queues sub, and then restores sub as a single item. Any failed
         * item or stop returns false and abandons the rest of the queue.
         */
        private boolean restoreDirectory(RecycleBinEntry rootDir) throws IOException {
            LinkedList buffer = new LinkedList();
            buffer.add(rootDir);
            while (buffer.size() > 0) {
                RecycleBinEntry dir = (RecycleBinEntry) buffer.removeFirst();
                RecycleBinEntry[] list = dir.listChildren();
                if (list != null && list.length > 0) {
                    // total grows before the progress is published, so the new maximum already
                    // includes the children about to be processed.
                    total += list.length;
                    publishProgress(new String[]{dir.getFile().getName(), String.valueOf(total), String.valueOf(processedCount)});
                    for (int i = 0; i < list.length; i++) {
                        RecycleBinEntry item = list[i];
                        if (!item.isFolder()) {
                            if (!restoreItem(item)) {
                                return false;
                            }
                        } else {
                            buffer.add(item);
                        }
                        if (isStopped()) {
                            return false;
                        }
                    }
                    // A folder with children is never moved as a whole. Only its files and its
                    // childless subfolders are.
                    continue;
                }
                if (!restoreItem(dir)) {
                    return false;
                }
            }
            return true;
        }

        private boolean restoreItem(RecycleBinEntry item) throws IOException {
            // The count and the progress update happen before the existence check, so skipped
            // entries still advance the bar.
            processedCount++;
            publishProgress(new String[]{item.getFile().getName(), String.valueOf(total), String.valueOf(processedCount)});

            // A missing destination is skipped and counted as done
            if (item.getFile() != null && !item.getFile().exists()) {
                return true;
            }

            boolean result = false;
            // With overwrite off, conflicts use ReqConfirm. The stopped flag is passed to moveTo
            // so the move can observe a stop request.
            RecycleTarget.ConflictPolicy mode = overwrite ? RecycleTarget.ConflictPolicy.OverWrite : RecycleTarget.ConflictPolicy.ReqConfirm;
            result = item.moveTo(mode, stopped);
            if (result) {
                try {
                    // After a successful move, a media file is also removed by its entry name
                    // through RecycleBinManager. An IOException there is logged and does not turn
                    // the result into a failure.
                    if (FileUtils.isMediaFile(item.getFile())) {
                        fileOperation.removeFileOrFolder(new File(item.getName()));
                    }
                } catch (IOException e) {
                    AppLog.logThrowable(e);
                }
            }
            return result;
        }

        /**
         * Returns false for a null or empty list, or when already stopped. doInBackground then
         * sets hasError, but onPostExecute reports no failure because no exception was captured.
         */
        public boolean restoreAll(List items) {
            if (items == null || items.size() == 0) {
                return false;
            }
            if (isStopped()) {
                return false;
            }

            try {
                Iterator iterator = items.iterator();
                while (iterator.hasNext()) {
                    if (isStopped()) {
                        return false;
                    }

                    TrashEntry item = (TrashEntry) iterator.next();
                    boolean result = false;
                    if (item.isFolder()) {
                        result = restoreDirectory(new RecycleBinEntry(item));
                    } else {
                        result = restoreItem(new RecycleBinEntry(item));
                    }

                    // After each restored entry, empty folders are deleted starting from the
                    // entry's file location. The wrapped file of a NamedFile is used; otherwise a
                    // plain File is built from the absolute path.
                    if (result) {
                        File dir = null;
                        if (item.getFile() instanceof NamedFile) {
                            dir = ((NamedFile) item.getFile()).getFile();
                        }

                        if (dir == null) {
                            dir = new File(item.getFile().getAbsolutePath());
                        }
                        FileUtils.deleteEmptyFolder(dir);
                    } else {
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                AppLog.logThrowable(e);
                hasError = true;
                if (StringUtils.isNotEmpty(e.getMessage())) {
                    errorMessage = e.getMessage();
                }
                error = e;
                return true;
            } finally {
                // Runs on every exit path, including early returns and exceptions.
                applyPendingOperations();
            }
        }

        /**
         * Expects exactly three strings: the name, the new maximum and the progress. Anything
         * else, or any update after a stop, is dropped. A non-numeric value is logged instead of
         * crashing.
         */
        protected void updateProgress(String... values) {
            super.onProgressUpdate(values);
            if (values == null || values.length != 3 || isStopped()) {
                return;
            }

            try {
                setMessage(values[0]);
                setMax(Integer.parseInt(values[1]));
                setProgress(Integer.parseInt(values[2]));
            } catch (NumberFormatException e) {
                AppLog.logThrowable(e);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            updateProgress(values);
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Acts only once. cancel(false) does not interrupt a running doInBackground; the loops end
         * through the stopped checks.
         */
        public void stopTask() {
            if (!stopped.get()) {
                stopped.set(true);
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!restoreAll(files)) {
                hasError = true;
            }
            return null;
        }

        /**
         * When stopped, no callback runs and the dialog is only dismissed. With an error, the
         * message is toasted if one was captured, and onFailure runs only if an exception is held.
         * Otherwise onComplete receives true. The finally block marks the task stopped and drops
         * the context reference.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!stopped.get()) {
                    if (hasError) {
                        if (StringUtils.isNotEmpty(errorMessage)) {
                            Toasts.showToastDuration(context, errorMessage, 1);
                        }
                        if (error != null) {
                            onFailure.run(error);
                            error = null;
                        }
                    } else {
                        onComplete.run(true);
                    }
                }
                dismiss();
            } finally {
                stopped.set(true);
                context = null;
            }
        }
    }
}
