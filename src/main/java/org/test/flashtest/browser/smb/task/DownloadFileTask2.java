/*
 * Shows a progress dialog that downloads a list of SMB items into a local folder, copying plain
 * files directly and folders breadth-first with all their contents. Showing the dialog runs
 * onCreate, which starts the inner CopyTask. Its background pass walks the entries and publishes
 * four counters: current file size, bytes done, total items and items done. onProgressUpdate turns
 * these into two progress bars, and onPostExecute reports the outcome. The dialog and the task
 * share the running flag, which every copy loop polls, so a cancel, the cancel button or the end
 * of the pass stops work at the next check.
 */
package org.test.flashtest.browser.smb.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import callback.ResultCallback;

import app.dialog.DialogHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;

import app.bitmapcache.ViewerSettings;

import app.imageload.SmbFileItem;

import app.file.DocumentFileUtils;
import app.file.ExternalStorage;

public class DownloadFileTask2 extends RoundCornerDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;
    private Button openButton = null;
    private Button cancelButton = null;
    private Context context;
    /**
     * Set at the start of doInBackground from whether the task is already cancelled, and cleared
     * by onCancel, the cancel button, onCancelled and the end of the background pass; copy loops
     * check it before each entry, folder, child and buffer.
     */
    private boolean running = false;
    private CopyTask copyTask = null;
    /**
     * Written by the background pass and read in onPostExecute to choose between closing with
     * success and canceling with a toast of errorMessage.
     */
    private boolean failed = false;
    private String errorMessage = "";

    /**
     * Each element is cast to SmbFileItem in copyEntries, so every element must be one.
     */
    private ArrayList entries;
    private File targetDir;
    private ResultCallback callback;
    /**
     * Becomes true only in onPostExecute after an uncancelled pass without error; both buttons
     * forward its value to the callback.
     */
    private boolean succeeded = false;

    /**
     * Once set, later files are opened through ExternalStorage instead of FileOutputStream; a
     * successful fallback open or folder creation through ExternalStorage turns it on, and a
     * throwing document-stream open turns it off.
     */
    private boolean useDocumentStream = false;
    private boolean permissionDenied = false;
    /**
     * Makes openOutput run the folder write check and access request at most once per dialog;
     * makeDirs checks on every call.
     */
    private boolean permissionRequested = false;

    public DownloadFileTask2(Context context) {
        super(context);
        // Registering itself as cancel listener routes back-key cancels and cancel() calls to
        // onCancel, which stops the task and reports null.
        setOnCancelListener(this);
        this.context = context;
    }

    /**
     * @param entries smbfile list
     * @param dir target dir
     */
    public static DownloadFileTask2 create(Context context, String title, ArrayList entries, File dir, ResultCallback callback) {
        DownloadFileTask2 dlg = new DownloadFileTask2(context);
        // The left-icon feature must be requested before show, because show runs onCreate and
        // setContentView, after which Android rejects requestFeature; onCreate then sets the icon
        // drawable.
        dlg.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dlg.callback = callback;
        dlg.entries = entries;
        dlg.targetDir = dir;

        dlg.setTitle(title);
        // Showing the dialog is what starts the copy, through onCreate.
        dlg.show();
        return dlg;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (copyTask != null) {
            copyTask.cancel(true);
        }
        running = false;
        // A failed or cancelled run also ends here, through cancel() in onPostExecute, so the
        // callback then receives null.
        callback.run(null);
    }

    @Override
    public void onClick(View v) {
        if (openButton == v) {
            // The OPEN_BUTTON extra tells the callback which button closed the dialog; both
            // buttons pass succeeded as the result.
            callback.putExtra("OPEN_BUTTON", Boolean.TRUE);
            callback.run(succeeded);
            dismiss();
        }

        if (cancelButton == v) {
            if (copyTask != null) {
                copyTask.cancel(true);
            }
            running = false;
            callback.putExtra("OPEN_BUTTON", Boolean.FALSE);
            callback.run(succeeded);
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmd_progressbar_dialog);

        // Icon index 2 is used under a light theme and 0 otherwise.
        int iconResId = DialogHelper.getInfoIcon(0);
        if (ThemeUtils.isLightTheme(getContext())) {
            iconResId = DialogHelper.getInfoIcon(2);
        }
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconResId);

        infoText1 = (TextView) findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) findViewById(R.id.progress1);
        infoText2 = (TextView) findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) findViewById(R.id.progress2);

        openButton = (Button) findViewById(R.id.openBtn);
        openButton.setOnClickListener(this);
        // Stays disabled until onPostExecute enables it after a successful run.
        openButton.setEnabled(false);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(this);

        // Both bars use a 0 to 100 scale to match the percentages computed in onProgressUpdate.
        progressBar1.setMax(100);
        progressBar2.setMax(100);

        // The task starts only after the views are bound, because its progress updates write into
        // these bars and texts.
        copyTask = new CopyTask(context);
        copyTask.startTask((Void) null);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Background copy worker. doInBackground always returns 0, so the outcome travels through
     * failed, errorMessage and isCancelled. Progress is published as fileSize, bytesDone,
     * totalCount and doneCount, in that order.
     */
    private class CopyTask extends CommonTask<Void, Long, Long> {
        private String statusText;
        private long doneCount;
        private long totalCount;
        private long fileSize;
        private long bytesDone;
        private String currentName;
        /**
         * Stays 4096 unless doInBackground finds more than 50 MB of free memory, in which case it
         * becomes 64535.
         */
        private int bufferSize = 4096;
        private byte[] buffer = null;
        private Context context;

        public CopyTask(Context context) {
            this.context = context;
        }

        private void copyEntries(int conflictMode) throws IOException {
            // The target folder must exist, be a directory and be readable before any entry is
            // touched; otherwise the whole pass fails with the generic copy message.
            if (!targetDir.exists() || !targetDir.isDirectory() || !targetDir.canRead()) {
                throw new IOException(context.getString(R.string.msg_failed_to_copy));
            }

            fileSize = 0L;
            bytesDone = 0L;
            statusText = context.getString(R.string.download) + " " + targetDir.getAbsolutePath();
            // Starts at the number of top-level entries and grows in walkTree as folder listings
            // reveal more items.
            totalCount = entries.size();
            doneCount = 0L;
            publishProgress(fileSize, bytesDone, totalCount, doneCount);

            if (targetDir.exists() && targetDir.isDirectory()) {
                for (int i = 0; i < entries.size(); i++) {
                    if (!running) {
                        break;
                    }
                    SmbFileItem fileItem = (SmbFileItem) entries.get(i);
                    // An IOException from any entry skips the remaining entries and reaches
                    // doInBackground, which marks the run failed.
                    copyEntry(fileItem, targetDir, conflictMode);
                }
            }

            // The closing publish refreshes both bars after the last entry or after an early stop.
            publishProgress(fileSize, bytesDone, totalCount, doneCount);
        }

        /**
         * Opens the destination stream, either directly with FileOutputStream or through
         * ExternalStorage once useDocumentStream is on. If the direct open throws on Android 5.0+
         * for a path on the external SD card, the first such failure checks whether the folder
         * accepts new files. If it does not, it asks for access, marks permissionDenied and gives
         * up on that file. Otherwise it retries through ExternalStorage and switches later files
         * to that route. Any path that leaves no stream ends in an IOException with the generic
         * copy message.
         */
        private OutputStream openOutput(Context context, File targetFile) throws IOException {
            OutputStream out = null;
            try {
                if (useDocumentStream) {
                    try {
                        out = ExternalStorage.openOutputStream(context, targetFile.getParentFile(), targetFile.getName());
                    } catch (Exception ex) {
                        AppLog.logThrowable(ex);
                        useDocumentStream = false;
                    }
                } else {
                    out = new FileOutputStream(targetFile);
                }
            } catch (Exception ex) {
                //5.0이후에서 하위폴더에 대해 파일쓰기 권한을 체크한다.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ExternalStorage.isInExternalSd(context, targetFile.getParentFile().getAbsolutePath())) {
                    try {
                        if (!permissionRequested) {
                            permissionRequested = true;
                            if (!DocumentFileUtils.canCreateInDirectory(context, targetFile.getParentFile())) {
                                ExternalStorage.requestFileAccess(context, targetFile);
                                permissionDenied = true;
                                // This is caught just below, so the caller receives the generic
                                // copy message rather than the permission text.
                                throw new Exception(context.getString(R.string.lollipop_file_write_permission_error));
                            }
                        }
                        out = ExternalStorage.openOutputStream(context, targetFile.getParentFile(), targetFile.getName());
                        useDocumentStream = true;
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            }
            if (out == null) {
                throw new IOException(context.getString(R.string.msg_failed_to_copy));
            }
            return out;
        }

        /**
         * Creates the folder chain with mkdirs and falls back when that fails. Before 5.0 it
         * throws. On 5.0+ for external SD paths it checks write access to the parent and requests
         * access if refused. Otherwise it creates the folder through ExternalStorage and switches
         * files to document streams. On 5.0+ outside the external SD it returns false without
         * throwing.
         */
        private boolean makeDirs(Context context, File targetFile) throws IOException {
            boolean ret = targetFile.mkdirs();
            if (!ret) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    throw new IOException(context.getString(R.string.msg_failed_to_copy));
                } else {
                    //5.0이후에서 하위폴더에 대해 파일쓰기 권한을 체크한다.
                    if (ExternalStorage.isInExternalSd(context, targetFile.getParentFile().getAbsolutePath())) {
                        try {
                            if (!DocumentFileUtils.canCreateInDirectory(context, targetFile.getParentFile())) {
                                ExternalStorage.requestFileAccess(context, targetFile);
                                permissionDenied = true;
                                // Caught just below, so ret stays false and the generic copy
                                // message is thrown instead.
                                throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                            }
                            ret = ExternalStorage.makeDirectory(context, targetFile);
                        } catch (Exception ex) {
                            AppLog.logThrowable(ex);
                        }

                        if (!ret) {
                            throw new IOException(context.getString(R.string.msg_failed_to_copy));
                        }
                        useDocumentStream = true;
                    }
                }
            }
            return ret;
        }

        /**
         * Copies a remote folder breadth-first: queue holds remote folders and curPathQueue holds
         * their local paths, added and polled in step so each pair stays aligned. Each dequeued
         * folder counts as one item and is created locally if missing. Its listing adds all
         * children to totalCount; subfolders are queued and files are copied at once. Example: a
         * root with 2 files and 1 subfolder holding 1 file adds 3 then 1 to totalCount and 5 to
         * doneCount, root included.
         */
        private void walkTree(SmbFile srcFolder, File targetFolder, FileFilter filter, int conflictMode, boolean move, boolean copyMeta) throws IOException {
            Queue<SmbFile> queue = new LinkedList<SmbFile>();
            queue.add(srcFolder);
            Queue<String> curPathQueue = new LinkedList<String>();
            curPathQueue.add(targetFolder.getAbsolutePath());

            while (!queue.isEmpty()) {
                if (!running) {
                    break;
                }
                SmbFile curFile = queue.poll();
                String curPathString = curPathQueue.poll();

                if (curFile != null && curPathString != null) {
                    File curFolder = new File(curPathString);
                    doneCount++;
                    bytesDone = 0L;
                    fileSize = curFolder.length();
                    currentName = curFolder.getName();
                    publishProgress(fileSize, bytesDone, totalCount, doneCount);

                    if (!curFolder.exists()) {
                        // A missing local folder is created before any child file is written into
                        // it.
                        makeDirs(context, curFolder);
                    }

                    SmbFile[] files = curFile.listFiles();
                    if (files != null) {
                        totalCount = totalCount + files.length;
                        for (SmbFile file : files) {
                            if (!running) {
                                break;
                            }
                            if (file.isDirectory()) {
                                queue.add(file);
                                // The local path pairs with the queued remote folder, so the
                                // parent path plus the remote name is added at the same moment.
                                curPathQueue.add(curFolder.getAbsolutePath() + File.separator + file.getName());
                            } else if (file.isFile()) {
                                File toFile = new File(curFolder, file.getName());
                                copyFile(file, toFile, conflictMode, copyMeta);

                            }
                        }//end for
                    }
                }
            }//end while
        }

        /**
         * Counts the file as one item, then copies it in buffer-sized reads, publishing progress
         * after each write. The remote stream is opened before the conflict check, and the finally
         * block closes both streams on every exit, including the skip return and exceptions.
         */
        private void copyFile(SmbFile src, File destFile, int conflictMode, boolean copyMeta) throws IOException {
            //count
            doneCount++;
            bytesDone = 0L;
            fileSize = src.length();
            currentName = src.getName();
            publishProgress(fileSize, bytesDone, totalCount, doneCount);

            InputStream in = new SmbFileInputStream(src);

            File targetFile = destFile;
            OutputStream out = null;
            try {
                // conflictMode comes from the copyType setting; any value other than 0 or 2 falls
                // through and opens the existing path for writing.
                if (targetFile.exists()) {
                    // 0: skip existing files, 2: copy under a unique name
                    if (conflictMode == 0) {
                        // A skipped file is shown as fully done.
                        bytesDone = fileSize;
                        publishProgress(fileSize, bytesDone, totalCount, doneCount);
                        return;
                    } else if (2 == conflictMode) {
                        targetFile = new File(targetFile.getParentFile(), FileUtils2.makeUniqueName(targetFile.getName(), targetFile.getParentFile()));
                    }
                } else {
                    // Only a new file needs its parent checked; an existing file's folder is
                    // already there.
                    if (!targetFile.getParentFile().exists()) {
                        makeDirs(context, targetFile.getParentFile());
                    }
                }

                out = openOutput(context, targetFile);

                // do the copy
                while (true) {
                    // buffer is allocated in doInBackground before copyEntries runs, so it is set
                    // for every read here.
                    int bytes = in.read(buffer);
                    // When running drops mid-file, the loop stops after the last full write and
                    // the method returns below without the completing progress update.
                    if (bytes == -1 || !running) {
                        break;
                    }
                    out.write(buffer, 0, bytes);
                    bytesDone += bytes;
                    publishProgress(fileSize, bytesDone, totalCount, doneCount);
                } //end while
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ex) {
                        //ignore
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception ex) {
                        //ignore
                    }
                }
            }

            if (!running) {
                return;
            }

            bytesDone = fileSize;
            publishProgress(fileSize, bytesDone, totalCount, doneCount);
        }

        public void copyEntry(SmbFileItem entry, File target, int conflictMode) throws IOException {
            if (!running) {
                return;
            }
            // A non-folder item is copied as a single file. If target is a folder, the file keeps
            // its own name inside it.
            if (!entry.isDirectory) {
                if (target.isDirectory()) {
                    File dest = new File(target, entry.name);
                    copyFile(entry.smbFile, dest, conflictMode, false);
                } else {
                    copyFile(entry.smbFile, target, conflictMode, false);
                }
            } else {
                // A folder entry becomes a local folder of the same name under target. Mode 2
                // makes that name unique first so it never merges with an existing folder; other
                // modes merge into an existing one.
                String rootName = entry.name;
                if (2 == conflictMode) {
                    rootName = FileUtils2.makeUniqueNameInFolder(rootName, target);
                }

                File targetRoot = new File(target, rootName);
                walkTree(entry.smbFile, targetRoot, null, conflictMode, false, false);
            }
        }

        @Override
        protected Long doInBackground(Void... params) {
            // Picks up a cancellation that happened before the pass began; succeeded is reset for
            // this pass.
            running = !isCancelled();
            succeeded = false;

            try {
                // More than 50 MB of free memory switches to the larger buffer.
                long availblockMem = SystemUtils.getAvailableMemoryMb(context);
                if (availblockMem > 50)
                    bufferSize = (1 << 16) - 1001; //65536 - 1001
                buffer = new byte[bufferSize];

                int conflictMode = ViewerSettings.getInstance().copyType;

                copyEntries(conflictMode);

                failed = false;
            } catch (Exception e) {
                failed = true;
                errorMessage = e.getMessage();
                AppLog.logThrowable(e);
            } catch (OutOfMemoryError e) {
                failed = true;
                errorMessage = e.getMessage();
                AppLog.logThrowable(e);
                SystemUtils.requestGarbageCollection();
            } finally {
                // Clearing the buffer in finally releases it however the pass ends.
                buffer = null;
            }

            running = false;
            return 0L;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            super.onProgressUpdate(progress);
            String infoText1 = "";
            int prog1 = 0;
            String infoText2 = "";
            if (progress[0] > 0) {
                prog1 = (int) (((double) progress[1] / (double) progress[0]) * 100);
                progressBar1.setProgress(prog1);
                infoText1 = String.format("%s (%d)%%", currentName, prog1);
            } else if (progress[0] == 0 && progress[1] == 0) {
                prog1 = 1 * 100;
                progressBar1.setProgress(prog1);
                infoText1 = String.format("%s (%d)%%", currentName, prog1);
            }

            if (progress[2] > 0) {
                int prog2 = (int) (((double) progress[3] / (double) progress[2]) * 100);
                progressBar2.setProgress(prog2);
                infoText2 = String.format("%s (%d/%d)", statusText, progress[3], progress[2]);
            }

            DownloadFileTask2.this.infoText1.setText(infoText1.toString());
            DownloadFileTask2.this.infoText2.setText(infoText2.toString());
        }

        @Override
        protected void onCancelled() {
            running = false;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            running = false;
            cancelButton.setText(context.getString(R.string.close_btn));
            if (!failed && !isCancelled()) {
                succeeded = true;
                openButton.setEnabled(true);
                callback.run(Boolean.TRUE);
                DownloadFileTask2.this.dismiss();
            } else {
                DownloadFileTask2.this.cancel();
                if (failed) {
                    Toasts.showToastDuration(DownloadFileTask2.this.getContext(), errorMessage, Toast.LENGTH_SHORT);
                }
            }
        }
    }

}
