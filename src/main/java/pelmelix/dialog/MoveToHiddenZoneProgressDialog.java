/*
 * Shows a progress dialog that moves a set of files and folders into a hidden storage area through
 * RecycleBinManager entries, then reports how many moved. onCreate marks the dialog running,
 * starts a free-space check and takes a wake lock; only a passing check starts the background
 * MoveTask. MoveTask walks each item, moving files one by one while reusing per-directory entries
 * from a shared path cache, and queues MediaStore deletions in batches. The volatile running flag
 * is shared by the UI thread and the worker, so cancel, close and task completion all end the move
 * through it. When the task finishes, the callback gets the outcome and the dialog closes.
 */
package pelmelix.dialog;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.dialog.DialogHelper;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;

import app.storage2.FileUtils;
import app.storage2.RecycleBinManager;

import callback.ResultCallback;

import recyclebin.RecycleTarget;

import trashcan.task.CalculateUsableSpaceTask;

import zone.StorageMode;

/**
 * Progress dialog for moving files into the hidden zone; it listens for its own buttons and for
 * cancellation.
 */
@Deprecated
public class MoveToHiddenZoneProgressDialog extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    private static final String TAG = "MoveToHiddenZoneProgressDialog";

    /**
     * Compared with mode in onCreate, doInBackground and onPostExecute; any other mode skips the
     * move and the result toast.
     */
    public static int MODE_DEFAULT = 1;

    private boolean lightTheme;

    private Context context;
    private File[] files;
    private int mode;
    private ResultCallback callback;
    private TextView infoText1;
    private TextView infoText2;
    private ProgressBar progressBar1;
    private ProgressBar subProgressBar;
    private Button openButton;
    private Button cancelButton;
    /**
     * Written by the worker thread and the UI thread; false stops the space check's follow-up, the
     * move loops and each pending move.
     */
    private volatile boolean running;
    /**
     * Created lazily and not reference counted, so one release in onStop undoes any number of
     * acquires.
     */
    private PowerManager.WakeLock wakeLock;
    private boolean screenOn;
    private int directoryCount;
    private int fileCount;

    private MoveTask moveTask;

    /**
     * Maps a directory's absolute path to the RecycleTarget made for it, so entries for its
     * children can name it as parent; cleared at the start and end of each task.
     */
    private java.util.HashMap entryCache = new java.util.HashMap();

    /**
     * Set by doInBackground and also forced on by showResultMessage when nothing moved; it picks
     * between the success and failure paths in onPostExecute.
     */
    private boolean hasError;
    private String errorMessage;
    /**
     * Passed to the callback when a button is pressed; true only after a task finishes with no
     * error and no cancellation.
     */
    private boolean moveSucceeded;

    private CalculateUsableSpaceTask spaceCheckTask;

    /**
     * Passes a null context to the superclass.
     */
    protected MoveToHiddenZoneProgressDialog() {
        super(null);
    }

    /**
     * Exceptions are logged rather than thrown, because this runs from onStop.
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

    }

    /**
     * Checks free space for files first; the move task is created only when the check passes and
     * the dialog is still running, otherwise a long toast explains the failure and the dialog
     * closes.
     */
    private void startSpaceCheck() {
        spaceCheckTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.Listener() {
            @Override
            public void onResult(boolean pass) {
                // Skips both branches if the user cancelled while the check was running, so no
                // task starts after cancellation.
                if (running) {
                    if (pass) {
                        moveTask = new MoveTask(context);
                        moveTask.startTask(new Void[]{ null });
                    } else {
                        Toasts.showResToastDuration(context, R.string.no_space_fail_use_permanet_delete_instead_recyclebin, Toast.LENGTH_LONG);
                        dismiss();
                    }
                }
            }
        });
        spaceCheckTask.startTask(files);
    }

    /**
     * Keeps the device awake during the move; a second call reuses the existing lock instead of
     * creating a new one.
     */
    private void acquireWakeLock() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // FULL_WAKE_LOCK also keeps the screen on; otherwise only the CPU is held with
                // PARTIAL_WAKE_LOCK.
                if (screenOn)
                    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "zipper:MoveHiddenFolderProgressDialog");
                else
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zipper:MoveHiddenFolderProgressDialog");
                // Turning off reference counting means a single release frees the lock even after
                // repeated acquire calls.
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Stops whichever task is active only while running, so cancelling after completion does not
     * touch finished tasks; the callback always gets null here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (running) {
            running = false;
            if (moveTask != null) {
                moveTask.stopTask();
            }

            if (spaceCheckTask != null) {
                spaceCheckTask.stopTask();
            }
        }
        callback.run(null);
    }

    /**
     * Background worker that does the move; progress values are published as {unitTotal, unitDone,
     * totalCount, doneCount}.
     */
    private class MoveTask extends CommonTask<Void, Long, Long> {
        /**
         * Pending MediaStore delete operations, applied in groups by flushBatch.
         */
        private java.util.ArrayList batchOps = new java.util.ArrayList();

        private Context appContext = null;
        private String currentName;

        private long unitTotal;
        private long unitDone;
        private long totalCount;
        private long doneCount;
        private String unitLabel;

        private RecycleBinManager mover;

        private final StorageMode.ModeKind hiddenZoneType;

        /**
         * Shared with each RecycleTarget.moveTo call and set once by stopTask or onPostExecute.
         */
        private AtomicBoolean stopped = new AtomicBoolean(false);

        public MoveTask(Context context) {
            this.appContext = context;

            hiddenZoneType = StorageMode.ModeKind.HIDDEN_ZONE;

            mover = new RecycleBinManager();
        }

        /**
         * Applies all queued MediaStore operations in one applyBatch call; failures are only
         * logged.
         */
        private void flushBatch() {
            if (batchOps.size() > 0) {
                try {
                    ContentProviderResult[] results = ImageViewerApp.getInstance().getContentResolver().applyBatch(MediaStore.AUTHORITY,
                            batchOps);
                    if (results != null && results.length > 0) {
                        AppLog.logDebug(TAG, results[0].count + "");
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
                // Cleared even when applyBatch threw, so a failed batch is dropped rather than
                // retried with the next one.
                batchOps.clear();
            }
        }

        /**
         * Builds a hidden-zone entry for target, using the cached entry of its parent directory
         * when one exists, and caches the new entry under target's absolute path.
         */
        private RecycleTarget createEntry(StorageMode.ModeKind type, File target) {
            RecycleTarget entry;

            // For example, moving /a/b/c.txt after /a/b was cached makes the new entry a child of
            // the /a/b entry.
            if (target.getParentFile() != null
                    && entryCache.containsKey(target.getParentFile().getAbsolutePath())) {
                RecycleTarget parentEntry = (RecycleTarget) entryCache.get(target.getParentFile().getAbsolutePath());
                entry = mover.createTrashEntry(type, target, parentEntry);
            } else {
                entry = mover.createTrashEntry(type, target, null);
            }
            if (entry != null) {
                entryCache.put(target.getAbsolutePath(), entry);
            }

            return entry;
        }

        /**
         * Breadth-first walk of startDir using a queue; non-empty directories get a cached entry
         * and their plain files are moved at once, subdirectories are queued, and empty or
         * unlistable directories are moved as whole entries.
         */
        private boolean moveDirectory(File startDir, RecycleTarget stowParent) throws IOException {
            if (!running)
                return false;

            // Queue of directories still to visit; starting with startDir alone.
            LinkedList<File> list = new LinkedList<File>();
            list.add(startDir);
            RecycleTarget parent = stowParent;

            while (list.size() > 0) {
                if (!running)
                    return false;

                File f = list.removeFirst();
                File[] files = f.listFiles();
                if (files != null && files.length > 0) {
                    // Child counts are added as directories are opened, so the overall total grows
                    // during the walk.
                    totalCount += files.length;

                    // Every file in this directory is created with this entry as its parent.
                    parent = createEntry(hiddenZoneType, f);
                    AppLog.logDebug(TAG, "1) " + f.getAbsolutePath() + " -> " + parent.getName());

                    for (File file : files) {
                        if (!file.isDirectory()) {
                            if (moveEntry(mover.createTrashEntry(hiddenZoneType, file, parent)) == false)
                                return false;
                        } else {
                            // Subdirectories are visited later, after all plain files of the
                            // current directory.
                            list.add(file);
                        }
                        if (!running)
                            return false;
                    }
                } else {
                    // An empty startDir keeps stowParent as its parent, while a nested empty
                    // directory takes its parent's cached entry.
                    if (startDir != f) {
                        if (f.getParentFile() != null
                                && entryCache.containsKey(f.getParentFile().getAbsolutePath())) {
                            RecycleTarget parentEntry = (RecycleTarget) entryCache.get(f.getParentFile().getAbsolutePath());
                            parent = parentEntry;
                        }
                        // Only when no parent entry exists yet is one made for the containing
                        // directory.
                        if (parent == null) {
                            parent = createEntry(hiddenZoneType, f.getParentFile());
                        }
                        AppLog.logDebug(TAG, "2) " + f.getAbsolutePath() + " -> " + parent.getName());
                    }

                    // Any failure stops the whole walk and returns false to moveAll.
                    if (moveEntry(mover.createTrashEntry(hiddenZoneType, f, parent)) == false)
                        return false;
                }
            }
            return true;
        }

        /**
         * Moves one entry with overwrite on conflict, counts it, and then tidies media records;
         * returns false on failure or when the dialog is no longer running.
         */
        private boolean moveEntry(RecycleTarget entry) throws IOException {
            if (!running)
                return false;

            boolean isDir = entry.getFile().isDirectory();
            // Progress is published before the move, so the shown name is the item being moved and
            // each item counts as one whole unit.
            doneCount++;
            currentName = entry.getFile().getName();
            unitDone = 1;
            unitTotal = 1;
            publishProgress(new Long[]{unitTotal, unitDone, totalCount, doneCount});

            // The stopped flag lets an ongoing move see a cancel request.
            boolean result = entry.moveTo(RecycleTarget.ConflictPolicy.OverWrite, stopped);
            if (result) {
                try {
                    // Only media files get follow-up work; errors here are logged and do not turn
                    // a successful move into a failure.
                    if (FileUtils.isMediaFile(entry.getFile())) {
                        // When the source is gone and the platform check is false, a MediaStore
                        // delete keyed on the old _data path is queued; otherwise
                        // removeFileOrFolder is called on the source.
                        if (!entry.getFile().exists() && !FileUtils2.isAndroidMarshmallowOrLater()) {

                            Uri uri = MediaStore.Files.getContentUri("external");
                            batchOps.add(ContentProviderOperation.newDelete(uri)
                                    .withSelection("_data=?", new String[]{entry.getFile().getPath()}).build());
                            // Batches reach at most 100 operations before being applied; the rest
                            // are applied in moveAll's finally block.
                            if (batchOps.size() >= 100) {
                                flushBatch();
                            }
                        } else {
                            mover.removeFileOrFolder(entry.getFile());
                        }
                    }
                } catch (IOException e) {
                    AppLog.logThrowable(e);
                }

                // isDir was read before moving, since afterwards the source path may no longer
                // exist.
                if (isDir) {
                    directoryCount++;
                } else {
                    fileCount++;
                }
            }
            return result;
        }

        /**
         * Moves every item in files and throws IOException when there is nothing to move, the
         * first item's parent is not writable, or an item fails while still running.
         */
        private void moveAll() throws IOException {
            if (files.length > 0) {
                boolean result = true;

                // Only the first item's parent directory is checked for write access.
                File target = files[0].getParentFile();
                if (target != null && target.canWrite()) {
                    unitTotal = 0;
                    unitDone = 0;
                    unitLabel = context.getString(R.string.to_hidden_cabinet);
                    totalCount = files.length;
                    doneCount = 0;
                    publishProgress(new Long[]{unitTotal, unitDone, totalCount, doneCount});
                } else {
                    throw new IOException(appContext.getString(R.string.msg_failed_to_move_hidden_cabinet));
                }

                try {
                    // Checking running on each pass ends the loop soon after a cancel.
                    for (int i = 0; i < files.length && running; i++) {
                        File file = files[i];
                        // Prepares the hidden area once: the folder under the first item's root
                        // path is created if needed and gets a .nomedia file so media scanners
                        // skip its contents.
                        if (i == 0) {
                            String hiddenFilePath = mover.toTrashName(mover.getRootPath(file));
                            hiddenFilePath = hiddenFilePath + "/" + ".HiddenCabinet";


                            if (StringUtils.isNotEmpty(hiddenFilePath)) {
                                File dir = new File(hiddenFilePath);
                                if (!dir.exists()) {
                                    dir.mkdirs();
                                }
                                File nomedia = new File(dir, ".nomedia");
                                if (!nomedia.exists()) {
                                    nomedia.createNewFile();
                                }
                            }

                        }

                        if (file.isDirectory()) {
                            result = moveDirectory(file, null);
                        } else {
                            RecycleTarget rfile = mover.createTrashEntry(hiddenZoneType, file, null);
                            result = moveEntry(rfile);
                        }

                        // A failure after cancellation is not raised as an error, so the result is
                        // reported as cancelled rather than failed.
                        if (!result) {
                            if (running) {
                                throw new IOException(appContext.getString(R.string.msg_failed_to_move_hidden_cabinet));
                            }
                        } else {
                            // Runs only after a successful move, clearing what is left of the
                            // source.
                            FileUtils.deleteEmptyFolder(file);
                        }
                    }
                } finally {
                    // Applies queued MediaStore deletes even when the loop ends by exception or
                    // cancel.
                    flushBatch();
                }
                publishProgress(new Long[]{unitTotal, unitDone, totalCount, doneCount});
            } else {
                throw new IOException(appContext.getString(R.string.msg_failed_to_move_hidden_cabinet));
            }
        }

        /**
         * Shows a toast with the moved directory and file counts, choosing failure, cancel or
         * success text in that order of priority.
         */
        private void showResultMessage() {
            try {
                // Moving nothing at all is counted as failure even when no exception occurred.
                if (directoryCount == 0 && fileCount == 0) {
                    hasError = true;
                }

                String message = "";
                if (hasError) {
                    message = String.format(context.getString(R.string.moved_hidden_n_directories_and_n_files_and_failed)
                            , directoryCount, fileCount);
                } else if (isCancelled()) {
                    message = String.format(context.getString(R.string.moved_hidden_n_directories_and_files_and_canceled)
                            , directoryCount, fileCount);
                } else {
                    message = String.format(context.getString(R.string.moved_hidden_n_directories_and_n_files)
                            , directoryCount, fileCount);
                }

                if (message.length() > 0) {
                    Toasts.showToastDuration(context, message, Toast.LENGTH_SHORT);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }

        /**
         * Runs the move at low priority and records any failure in hasError and errorMessage
         * instead of throwing; the returned value is always 0.
         */
        @Override
        protected Long doInBackground(Void... params) {
            moveSucceeded = false;

            // Entries from an earlier run must not be reused as parents.
            entryCache.clear();

            try {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            try {
                if (MODE_DEFAULT == mode) {
                    moveAll();
                }

                hasError = false;
            } catch (Exception e) {
                hasError = true;
                errorMessage = e.getMessage();
                AppLog.logThrowable(e);
            } catch (OutOfMemoryError e) {
                hasError = true;
                errorMessage = e.getMessage();
                AppLog.logThrowable(e);
                SystemUtils.requestGarbageCollection();
            } finally {
                // Cleared on every exit path so later cancel or close clicks no longer try to stop
                // the task.
                running = false;
            }

            return 0L;
        }

        /**
         * Converts the published counts to percentages for the two bars, which onCreate sets to a
         * maximum of 100.
         */
        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);

            String nameText = "";
            // A zero total leaves the name blank and avoids dividing by zero; with unitDone 1 and
            // unitTotal 1 the name shows 100%.
            if (values[0] > 0) {
                int unitPercent = (int) (((double) values[1] / values[0]) * 100);
                progressBar1.setProgress(unitPercent);
                nameText = String.format("%s (%d)%%", currentName, unitPercent);
            }
            infoText1.setText(nameText);

            String countText = "";
            // For example, doneCount 3 of totalCount 12 sets the lower bar to 25 and shows the
            // label with (3/12).
            if (values[2] > 0) {
                int totalPercent = (int) (((double) values[3] / values[2]) * 100);
                subProgressBar.setProgress(totalPercent);
                countText = String.format("%s (%d/%d)", unitLabel, values[3], values[2]);
            }
            infoText2.setText(countText);
        }

        /**
         * Ends the run on the UI thread: the cancel button becomes a close button and the result
         * toast is shown in default mode.
         */
        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            running = false;

            // Marks the shared flag so a later stopTask call does nothing.
            stopped.set(true);

            cancelButton.setText(appContext.getString(R.string.close_btn));

            entryCache.clear();

            if (MODE_DEFAULT == mode) {
                showResultMessage();
            }

            // On success in default mode the callback gets true and the dialog closes.
            if (!hasError && !isCancelled()) {
                moveSucceeded = true;
                openButton.setEnabled(true);
                if (MODE_DEFAULT == mode) {
                    // Nothing more is done when the host activity is already finishing.
                    if (context instanceof Activity && ((Activity) context).isFinishing())
                        return;
                    callback.run(true);
                    try {
                        dismiss();
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            } else {
                if (context instanceof Activity && ((Activity) context).isFinishing())
                    return;

                // On failure or cancellation the dialog is cancelled, which goes through onCancel
                // and gives the callback null.
                try {
                    MoveToHiddenZoneProgressDialog.this.cancel();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
                // Shown in addition to the count toast when the exception carried a message.
                if (hasError && StringUtils.isNotEmpty(errorMessage)) {
                    Toasts.showToastDuration(getContext(), errorMessage, Toast.LENGTH_LONG);
                }
            }
        }

        /**
         * Clears running so the UI and the loops treat the task as stopped.
         */
        @Override
        protected void onCancelled() {
            running = false;
            super.onCancelled();
        }

        /**
         * Calls cancel(false) only the first time; the atomic flag turns repeated calls into
         * no-ops.
         */
        public void stopTask() {
            if (!stopped.get()) {
                stopped.set(true);
                cancel(false);
            }
        }
    }

    /**
     * Each button passes moveSucceeded to the callback with an OPEN_BUTTON extra saying which
     * button was pressed, then closes the dialog.
     */
    @Override
    public void onClick(View v) {
        if (openButton == v) {
            callback.putExtra("OPEN_BUTTON", true);
            callback.run(moveSucceeded);
            dismiss();
        }
        // Stops the active task only while it runs; pressed after completion it simply closes.
        if (cancelButton == v) {
            if (running) {
                running = false;
                if (moveTask != null) {
                    moveTask.stopTask();
                }
                if (spaceCheckTask != null) {
                    spaceCheckTask.stopTask();
                }
            }
            callback.putExtra("OPEN_BUTTON", false);
            callback.run(moveSucceeded);
            dismiss();
        }
    }

    /**
     * Builds the dialog views and then starts work; setting running before startSpaceCheck is
     * needed because the space-check result is ignored while running is false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmd_progressbar_dialog);
        lightTheme = ThemeUtils.isLightTheme(getContext());
        int resid = DialogHelper.getInfoIcon(0);
        resid = lightTheme ? DialogHelper.getInfoIcon(2) : resid;
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, resid);
        applyMaxWidth();

        infoText1 = (TextView) findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) findViewById(R.id.progress1);
        infoText2 = (TextView) findViewById(R.id.infotext2);
        subProgressBar = (ProgressBar) findViewById(R.id.progress2);

        openButton = (Button) findViewById(R.id.openBtn);
        openButton.setOnClickListener(this);
        openButton.setEnabled(false);

        // In default mode the open button is hidden, so the result goes out through the callback
        // and the close button.
        if (MODE_DEFAULT == mode) {
            openButton.setVisibility(View.GONE);
        }

        cancelButton = (Button) findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(this);
        // Both bars use 0 to 100, matching the percentages from onProgressUpdate.
        progressBar1.setMax(100);
        subProgressBar.setMax(100);


        running = true;
        startSpaceCheck();
        acquireWakeLock();
    }

    /**
     * The wake lock is dropped whenever the dialog stops, whether or not the move has finished.
     */
    @Override
    protected void onStop() {
        super.onStop();
        releaseWakeLock();
    }
}
