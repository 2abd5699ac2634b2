/*
 * Moves a set of files into the recycle bin on a background task and shows its progress in a
 * dialog with two bars. showDialog stores the files and callback, then shows the dialog. onCreate
 * wires the views, sets running, starts a usable-space check and takes a wake lock. If there is
 * enough space, MoveTask walks each selected item, creates recycle entries through
 * RecycleBinManager and moves them, batching MediaStore deletions. The dialog and the task share
 * the running flag, entryCache, the counters, hasError and moveSucceeded, and report the outcome
 * through resultCallback.
 */
package org.test.flashtest.browser.dialog;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import callback.ResultCallback;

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

import recyclebin.RecycleTarget;

import app.storage2.FileUtils;
import app.storage2.RecycleBinManager;

import zone.StorageMode.ModeKind;

import trashcan.task.CalculateUsableSpaceTask;

@Deprecated
public class MoveTrashCanProgressDialog extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    private static final String LOG_TAG = "MoveTrashCanProgressDialog";

    /**
     * Receives null when the dialog is cancelled, moveSucceeded when a button is pressed, and true
     * when a default-mode move succeeds.
     */
    private ResultCallback resultCallback;

    public final String wakeLockTag = "zipper:MoveTrashCanProgressDialog";
    private Context context = null;

    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;

    private Button openButton = null;
    private Button cancelButton = null;

    /**
     * Set true in onCreate and cleared by cancel, the cancel button, onCancelled and the finally
     * block of runMove; every loop in MoveTask and the space-check listener test it to stop early.
     */
    private boolean running = false;

    /**
     * Copied from the static defaultMode at construction; while the two are equal, the open button
     * is hidden, runMove performs the move and handleResult shows the result toast and dismisses
     * on success.
     */
    private int currentMode = defaultMode;
    public static int defaultMode = 3;

    private boolean hasError = false;
    private String errorMessage = "";

    private PowerManager.WakeLock wakeLock;
    /**
     * Stays true in the shown code, so acquireWakeLock always requests a FULL_WAKE_LOCK.
     */
    private boolean keepScreenOn = true;

    /**
     * Must be set before show(), because onCreate passes it straight to the space check.
     */
    private File[] files = null;

    private MoveTask moveTask = null;
    private CalculateUsableSpaceTask spaceTask = null;

    /**
     * Count only successful moves; showResultMessage treats zero of both as an error.
     */
    private int directoryCount = 0;
    private int fileCount = 0;

    /**
     * Maps the absolute path of a directory to its RecycleTarget so that children can be created
     * under their parent's entry; cleared when the task starts and when it finishes.
     */
    private HashMap entryCache = new HashMap();

    private boolean moveSucceeded = false;

    /**
     * Holds whether the theme is light, which selects the window icon.
     */
    private boolean dualPane = false;

    public MoveTrashCanProgressDialog(Context context) {
        super(context);

        setOnCancelListener(this);
        this.context = context;
    }

    /**
     * Fields are assigned before show() because showing runs onCreate, which starts the space
     * check on files and may later call resultCallback.
     */
    public static MoveTrashCanProgressDialog showDialog(Context context, String title, File[] files, ResultCallback resultCallback) {
        MoveTrashCanProgressDialog dlg = new MoveTrashCanProgressDialog(context);
        dlg.setCanceledOnTouchOutside(false);
        dlg.resultCallback = resultCallback;
        dlg.files = files;
        dlg.setTitle(title);
        dlg.show();
        return dlg;
    }

    /**
     * Creates the lock lazily and makes it non-reference-counted, so a single release frees it
     * however many times it was acquired; any failure is only logged.
     */
    private void acquireWakeLock() {
        try {
            if (wakeLock == null) {
                PowerManager prMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (keepScreenOn)
                    wakeLock = prMgr.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
                else
                    wakeLock = prMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
                wakeLock.setReferenceCounted(false);

            }

            wakeLock.acquire();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Called from onStop; nulling the field makes the next acquire build a fresh lock.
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
     * 디스크내의 여유 용량을 검사합니다.
     */
    private void startSpaceCheck() {
        // The result is ignored once running is false, so cancelling during the check means the
        // move never starts; too little space shows a toast and closes the dialog without moving
        // anything.
        spaceTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.Listener() {
            @Override
            public void onResult(boolean isSufficient) {
                if (running) {
                    if (isSufficient) {
                        moveTask = new MoveTask(context);
                        moveTask.startTask(new Void[]{null});
                    } else {

                        Toasts.showResToastDuration(context, R.string.no_space_fail_use_permanet_delete_instead_recyclebin, Toast.LENGTH_LONG);

                        dismiss();
                    }

                }
            }
        });

        spaceTask.startTask(files);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (running) {
            running = false;

            if (moveTask != null) {
                moveTask.stopTask();
            }

            if (spaceTask != null) {
                spaceTask.stopTask();
            }
        }

        resultCallback.run(null);
    }

    @Override
    public void onClick(View v) {
        if (openButton == v) {
            resultCallback.putExtra("OPEN_BUTTON", Boolean.TRUE);
            resultCallback.run(moveSucceeded);
            dismiss();
        }

        if (cancelButton == v) {
            if (running) {
                running = false;

                if (moveTask != null) {
                    moveTask.stopTask();
                }

                if (spaceTask != null) {
                    spaceTask.stopTask();
                }
            }
            resultCallback.putExtra("OPEN_BUTTON", Boolean.FALSE);
            resultCallback.run(moveSucceeded);
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is set, so this precedes
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmd_progressbar_dialog);
        dualPane = ThemeUtils.isLightTheme(getContext());
        int icon1 = DialogHelper.getInfoIcon(0);
        int icon2 = icon1;
        if (dualPane) {
            icon2 = DialogHelper.getInfoIcon(2);
        }

        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, icon2);
        applyMaxWidth();
        infoText1 = (TextView) findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) findViewById(R.id.progress1);
        infoText2 = (TextView) findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) findViewById(R.id.progress2);

        openButton = (Button) findViewById(R.id.openBtn);
        openButton.setOnClickListener(this);
        // Stays disabled until handleResult enables it after a successful move.
        openButton.setEnabled(false); // 비활성화
        if (defaultMode == currentMode) {
            openButton.setVisibility(View.GONE);
        }

        cancelButton = (Button) findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(this);

        progressBar1.setMax(100);
        progressBar2.setMax(100);

        // Must be true before startSpaceCheck, since the space listener discards its result when
        // running is false.
        running = true;
        startSpaceCheck();

        acquireWakeLock();
    }

    @Override
    protected void onStop() {
        super.onStop();

        releaseWakeLock();
    }

    /**
     * Runs the move off the UI thread; the CommonTask callbacks doInBackground, onPostExecute and
     * onProgressUpdate forward to runMove, handleResult and updateProgress.
     */
    private class MoveTask extends CommonTask {
        private Context context = null;
        /**
         * Starts at the number of selected items and grows by each listed directory's child count;
         * doneCount rises once per moveEntry call, so the second bar can move backwards as
         * directories are expanded.
         */
        private long totalCount;
        private long doneCount = 0;
        private final ModeKind trashType;
        private RecycleBinManager entryFactory;

        /**
         * Per-item progress; moveEntry sets both to 1, so the first bar jumps to 100% for each
         * item.
         */
        private long progressTotal = 0;
        private long progressDone = 0;

        private String jobTitle;
        private String currentFileName;

        /**
         * MediaStore delete operations, flushed once 100 are queued and again when the move ends.
         */
        private ArrayList pendingOps = new ArrayList();

        /**
         * 작업이 끝났는지 체크합니다.
         */
        private AtomicBoolean finished = new AtomicBoolean(false);

        /**
         * The trash type is always RECYCLE_BIN for this task.
         */
        public MoveTask(Context context) {
            this.context = context;
            this.trashType = ModeKind.RECYCLE_BIN;
            this.entryFactory = new RecycleBinManager();
        }

        /**
         * Sends all queued deletes in one applyBatch call; the list is cleared even when the batch
         * throws, so failed operations are dropped rather than retried.
         */
        private void applyPendingOps() {
            if (pendingOps.size() > 0) {
                try {
                    ContentProviderResult[] results = ImageViewerApp.instance.getContentResolver()
                            .applyBatch(MediaStore.AUTHORITY, pendingOps);
                    if (results != null && results.length > 0) {
                        AppLog.logDebug(LOG_TAG, "" + results[0].count);
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
                pendingOps.clear();
            }
        }

        /**
         * Creates the entry under the cached entry of the file's parent when one exists, otherwise
         * with no parent, and caches the result under the file's path. For example, after /a/b is
         * cached, /a/b/c is created under /a/b's entry.
         */
        private RecycleTarget getOrCreateEntry(ModeKind type, File file) {
            RecycleTarget node = null;
            if (file.getParentFile() != null && entryCache.containsKey(file.getParentFile().getAbsolutePath())) {
                node = entryFactory.createTrashEntry(type, file, (RecycleTarget) entryCache.get(file.getParentFile().getAbsolutePath()));
            }
            else {
                node = entryFactory.createTrashEntry(type, file, null);
            }

            if (node != null) {
                entryCache.put(file.getAbsolutePath(), node);
            }

            return node;
        }

        /**
         * 디렉토리를 이동합니다.
         */
        private boolean moveTree(File sourceDir, RecycleTarget parentNode) throws IOException {
            // Although named stack, the list takes add and removeFirst, so directories are visited
            // in breadth-first order. Each non-empty directory gets a cached entry, its files are
            // moved and its subdirectories are queued. Empty or unlistable directories are moved
            // as entries themselves. The walk returns false on cancel or on the first failed move.
            if (!running) {
                return false;
            }

            LinkedList stack = new LinkedList();
            stack.add(sourceDir);
            while (stack.size() > 0) {
                if (!running) {
                    return false; // check if user canceled
                }

                File current = (File) stack.removeFirst();
                File[] files = current.listFiles();
                if (files != null && files.length > 0) {
                    totalCount += files.length;
                    // Caching this directory's entry lets its subdirectories find their parent
                    // through entryCache later.
                    parentNode = getOrCreateEntry(trashType, current);
                    AppLog.logDebug(LOG_TAG, "1) " + current.getAbsolutePath() + " -> " + parentNode.getName());
                    // move files now, add subdirectories to the stack
                    for (File file : files) {
                        if (!file.isDirectory()) {
                            RecycleTarget target = entryFactory.createTrashEntry(trashType, file, parentNode);
                            if (!moveEntry(target)) {
                                return false;
                            }
                        }
                        else {
                            stack.add(file);
                        }
                        if (!running) {
                            return false; // check if user canceled
                        }
                    }
                }
                else {
                    // For a nested empty directory, the parent entry comes from the cache. When
                    // sourceDir itself is empty, parentNode keeps the passed value, which is null
                    // from moveSelectedFiles.
                    if (sourceDir != current) {
                        if (current.getParentFile() != null && entryCache.containsKey(current.getParentFile().getAbsolutePath())) {
                            parentNode = (RecycleTarget) entryCache.get(current.getParentFile().getAbsolutePath());
                        }
                        // Creates a parent entry only when parentNode is still null at this point.
                        if (parentNode == null) {
                            parentNode = getOrCreateEntry(trashType, current.getParentFile());
                        }
                        AppLog.logDebug(LOG_TAG, "2) " + current.getAbsolutePath() + " -> " + parentNode.getName());
                    }

                    RecycleTarget target = entryFactory.createTrashEntry(trashType, current, parentNode);

                    if (!moveEntry(target)) {
                        return false;
                    }
                }
            }

            return true;
        }

        /**
         * 디렉토리안의 아이템을 이동합니다.
         */
        private boolean moveEntry(RecycleTarget targetNode) throws IOException {
            // Counts the attempt and publishes progress before moving, then moves with an
            // overwrite policy, passing finished so that stopTask can be seen mid-move. On
            // success, a media file gets its MediaStore row queued for deletion if it is gone and
            // the OS is below Marshmallow; otherwise removeFileOrFolder is called. IOExceptions in
            // that step are only logged and do not fail the move.
            if (!running) {
                return false;
            }
            boolean isDirectory = targetNode.getFile().isDirectory();
            boolean moved = false;
            doneCount++;

            currentFileName = targetNode.getFile().getName();

            progressTotal = 1;
            progressDone = 1;
            // The array order is progressDone, progressTotal, totalCount, doneCount, which
            // updateProgress reads as values[0] to values[3].
            publishProgress(new Long[]{progressDone, progressTotal, totalCount, doneCount});
            // Note 생성후 실제 move를 진행한다.

            moved = targetNode.moveTo(RecycleTarget.ConflictPolicy.OverWrite, finished);

            // 이동시마다 미디어 DB에서도 지워주자
            if (moved) {
                try {
                    if (FileUtils.isMediaFile(targetNode.getFile())) {
                        if (!targetNode.getFile().exists() && !FileUtils2.isAndroidMarshmallowOrLater()) {
                            Uri uri = MediaStore.Files.getContentUri("external");
                            ContentProviderOperation op = ContentProviderOperation.newDelete(uri)
                                    .withSelection(MediaStore.Files.FileColumns.DATA + "=?", new String[]{targetNode.getFile().getPath()})
                                    .build();
                            pendingOps.add(op);
                            if (pendingOps.size() >= 100) {
                                applyPendingOps();
                            }
                        }
                        else {
                            entryFactory.removeFileOrFolder(targetNode.getFile());
                        }
                    }
                } catch (IOException e1) {
                    AppLog.logThrowable(e1);
                }

                if (isDirectory) {
                    directoryCount++;
                }
                else {
                    fileCount++;
                }
            }
            return moved;
        }

        /**
         * 파일들을 트러시 캔으로 옮긴다.
         *
         * @throws IOException
         */
        private void moveSelectedFiles() throws IOException {
            // Requires at least one item and a writable parent of the first item, otherwise it
            // throws; the parent of the first file is the only one checked.
            if (files.length > 0) {
                File dir = files[0].getParentFile();
                if (dir != null && dir.canWrite()) {
                    progressDone = 0;
                    progressTotal = 0;

                    jobTitle = context.getString(R.string.to_trash_job);
                    totalCount = files.length;
                    doneCount = 0;

                    publishProgress(new Long[]{progressDone, progressTotal, totalCount, doneCount});

                    try {
                        for (int i = 0; i < files.length; i++) {
                            if (!running) {
                                break; // check if user canceled
                            }

                            File file = files[i];
                            boolean moved = true;
                            if (file.isDirectory()) {
                                moved = moveTree(file, null);
                            }
                            else {
                                RecycleTarget target = entryFactory.createTrashEntry(trashType, file, null);
                                moved = moveEntry(target);
                            }

                            // moveTree moves files and empty directories but not the non-empty
                            // directory nodes, so the leftover empty folders are removed here.
                            if (moved) {
                                // Note 이동에 성공하였다면
                                // 빈 디렉토리삭제
                                FileUtils.deleteEmptyFolder(file);
                            }
                            else if (running) {
                                throw new IOException(context.getString(R.string.msg_failed_to_move_trash));
                            }
                        }
                    } finally {
                        // Flushes queued MediaStore deletes even when a move throws.
                        applyPendingOps();
                    }

                    publishProgress(new Long[]{progressDone, progressTotal, totalCount, doneCount});
                }
                else {
                    throw new IOException(context.getString(R.string.msg_failed_to_move_trash));
                }
            }
            else {
                throw new IOException(context.getString(R.string.msg_failed_to_move_trash));
            }
        }

        /**
         * 결과메시지를 표시합니다.
         */
        private void showResultMessage() {
            // Zero moved items counts as an error. The error text wins over cancellation, and
            // cancellation over success; for example, 2 directories and 5 files moved before a
            // cancel format the cancelled string with 2 and 5.
            try {
                String msg = null;
                if (directoryCount == 0 && fileCount == 0) {
                    hasError = true;
                }
                if (hasError) {
                    msg = String.format(context.getString(R.string.moved_trash_n_directories_and_n_files_and_failed), directoryCount, fileCount);
                }
                else if (isCancelled()) {
                    msg = String.format(context.getString(R.string.moved_trash_n_directories_and_files_and_canceled), directoryCount, fileCount);
                }
                else {
                    msg = String.format(context.getString(R.string.moved_trash_n_directories_and_n_files), directoryCount, fileCount);
                }

                if (msg.length() > 0)
                    Toasts.showToastDuration(context, msg, Toast.LENGTH_SHORT);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }

        /**
         * Lowers thread priority, then runs the move only in default mode. Exceptions and
         * OutOfMemoryError set hasError and errorMessage, and the finally block clears running so
         * the dialog side sees the work as over.
         */
        protected Long runMove(Void... params) {
            moveSucceeded = false;
            entryCache.clear();
            try {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }

            try {
                if (defaultMode == currentMode) {
                    moveSelectedFiles();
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
                running = false;
            }
            // The returned value is unused by handleResult.
            return 0l;
        }

        @Override
        protected Object doInBackground(Object[] arrayOfParams) {
            return this.runMove((Void[]) arrayOfParams);
        }

        /**
         * Marks the task finished so a later stopTask does nothing, and relabels the cancel button
         * as close. On success it enables open and, in default mode, reports true and dismisses.
         * On error or cancel it calls cancel() on the dialog, which runs onCancel and reports
         * null, then shows errorMessage.
         */
        protected void handleResult(Long result) {
            super.onPostExecute(result);
            running = false;
            finished.set(true);// 작업이 끝났다를 설정

            cancelButton.setText(context.getString(R.string.close_btn));

            entryCache.clear();

            if (defaultMode == currentMode)
                showResultMessage();

            if (!(hasError || isCancelled())) {
                moveSucceeded = true;

                openButton.setEnabled(true); // 활성화

                if (defaultMode == currentMode) {
                    // Skips the callback and dismiss while the host activity is finishing.
                    if (context != null && context instanceof Activity) {
                        if (((Activity) context).isFinishing())
                            return;
                    }

                    resultCallback.run(true);

                    try {
                        dismiss();
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            }
            else {
                if (context != null && context instanceof Activity) {
                    if (((Activity) context).isFinishing())
                        return;
                }

                try {
                    MoveTrashCanProgressDialog.this.cancel();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }

                if (hasError) {
                    if (StringUtils.isNotEmpty(errorMessage)) {
                        Toasts.showToastDuration(getContext(), errorMessage, Toast.LENGTH_LONG);
                    }
                }
            }
        }

        /**
         * Clears running so any dialog-side checks stop as well.
         */
        @Override
        protected void onCancelled() {
            running = false;
            super.onCancelled();
        }

        /**
         * The second bar is doneCount over totalCount; for example, 4 of 10 gives 40% and the text
         * "jobTitle (4/10)". Each line of text is left blank while its total is zero.
         */
        protected void updateProgress(Long... values) {
            super.onProgressUpdate(values);
            String progressText1 = "";
            String progressText2 = "";

            if (values[0] > 0) {
                // 진행률이 0보다 크면 진행율표시
                int percent = (int) (((double) values[1] / (double) values[0]) * 100);
                progressBar1.setProgress(percent);

                // Note progress view update
                progressText1 = String.format("%s (%d)%%", currentFileName, percent);
            }

            infoText1.setText(progressText1);

            if (values[2] > 0) {
                double ratio = (double) values[3] / (double) values[2];
                progressBar2.setProgress((int) (ratio * 100));

                progressText2 = String.format("%s (%d/%d)", jobTitle, values[3], values[2]);
            }
            infoText2.setText(progressText2);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Long) result);
        }


        @Override
        protected void onProgressUpdate(Object[] object) {
            updateProgress((Long[]) object);
        }

        /**
         * cancel the task.
         */
        public void stopTask() {
            // Note 작업이 종료되지 않았다면
            if (!finished.get()) {
                finished.set(true);
                this.cancel(false);
            }
        }

    }
}
