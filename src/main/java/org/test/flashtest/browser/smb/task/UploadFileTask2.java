/*
 * Shows a dialog that uploads local files and folders to a remote SMB folder, with one bar for the
 * current file's bytes and one for items done. onCreate finds the views, sets running and starts
 * the inner UploadTask; uploadAll lists the target and hands each entry to uploadEntry, which
 * sends files through uploadFile and walks folders breadth-first in uploadDirectory. The running
 * flag is cleared by the Cancel button, onCancel and onCancelled, and every copy and walk loop
 * stops when it reads false. finishUpload and the buttons report to the ResultCallback.
 */
package org.test.flashtest.browser.smb.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.bitmapcache.ViewerSettings;
import app.dialog.DialogHelper;
import app.filebrowser.copymove.CachedImage;
import app.imageload.SmbFileItem;
import app.imageload.SmbSession;
import callback.ResultCallback;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;

public class UploadFileTask2 extends RoundCornerDialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    private Context context;
    private ResultCallback callback;
    private ArrayList files;
    private SmbFileItem target;

    private TextView messageText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView messageText2 = null;
    private ProgressBar progressBar2 = null;

    private Button openButton = null;
    private Button cancelButton = null;

    /**
     * volatile because the dialog's handlers write it while the upload loops read it.
     */
    private volatile boolean running = false;

    private UploadTask uTask = null;
    /**
     * Lower-cased names from the target folder's listing, filled once in uploadAll. While a
     * subfolder is uploaded, it holds that subfolder's listing instead.
     */
    private HashSet remoteNames = new HashSet();
    /**
     * failed and errorMessage are set by runUpload and read by finishUpload to choose between
     * closing with success and toasting the error.
     */
    private boolean failed = false;
    private String errorMessage = "";
    /**
     * True only after a run ends without failure or cancellation; both buttons pass it to the
     * callback.
     */
    private boolean uploadedOk = false;

    private class UploadTask extends CommonTask {

        /**
         * fileBytes and transferredBytes describe the file being copied; doneCount and totalCount
         * count items, each folder and each file counting as one.
         */
        private long fileBytes;
        private long transferredBytes;
        private long doneCount;
        private long totalCount;
        /**
         * Raised to 64535 in runUpload when more than 50 MB is free; buffer is allocated there and
         * released when the run ends.
         */
        private int bufferSize = 4096;
        private byte buffer[];
        private Context context;
        private String currentTitle;
        private String currentName;

        public UploadTask(Context context) {
            buffer = null;
            this.context = context;
        }

        /**
         * Appends numbers 0 to 49 to the base name and returns the first candidate absent from
         * remoteNames, compared lower-cased: "report.pdf" becomes "report0.pdf", or "report1.pdf"
         * if that is taken too. The extension is split off only when the dot is neither first nor
         * last, so ".profile" becomes ".profile0". Returns an empty string when all fifty are
         * taken, which callers treat as skip.
         */
        private String uniqueName(String name, HashSet hashset) {
            int i = name.lastIndexOf('.');
            String ext = "";
            String candidate = "";
            String base = name;
            if (i > 0 && i < name.length() - 1) {
                ext = name.substring(i + 1);
                base = name.substring(0, i);
            }
            for (int j = 0; j < 50; j++) {
                candidate = base + j;
                if (!TextUtils.isEmpty(ext)) {
                    candidate = candidate + "." + ext;
                }
                if (!remoteNames.contains(candidate.toLowerCase())) {
                    return candidate;
                }
                if (j >= 49) {
                    return "";
                }
            }
            return candidate;
        }

        /**
         * Fills remoteNames from the target folder's listing, then passes each list entry that
         * still exists to uploadEntry. totalCount starts at the number of entries and grows as
         * folders are expanded; an entry that no longer exists is counted as done without work.
         */
        private void uploadAll(int mode) throws IOException {
            int j;
            try {
                String names[] = target.smbFile.list();
                if (names != null && names.length > 0) {
                    for (j = 0; j < names.length; j++) {
                        remoteNames.add(names[j].toLowerCase());
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
                // Without the listing, skip and rename cannot tell which names are taken.
                if (mode == 0 || mode == 2) {
                    throw new IOException(e.getMessage());
                }
            }
            fileBytes = 0L;
            transferredBytes = 0L;
            currentTitle = (new StringBuilder()).append(context.getString(org.dalvero.zipperplus.R.string.upload)).append(" ").append(target.url).toString();
            totalCount = files.size();
            doneCount = 0L;
            publishProgress(new Long[]{fileBytes, transferredBytes, totalCount, doneCount});
            j = 0;
            do {
                if (j >= files.size() || !running) {
                    break;
                }
                CachedImage cimg = (CachedImage) files.get(j);
                File file = cimg.file;
                if (file.exists()) {
                    uploadEntry(file, target, mode);
                } else {
                    doneCount++;
                }
                j++;
            } while (true);

            publishProgress(new Long[]{fileBytes, transferredBytes, totalCount, doneCount});
        }

        /**
         * Walks a folder tree breadth-first: linkedlist holds local folders and queue the matching
         * remote URLs, added in pairs so each poll yields a folder with its destination. For each
         * folder it creates the remote folder if missing, reloads remoteNames from it, adds its
         * children to totalCount, uploads plain files at once and queues subfolders. An exception
         * from the SMB calls propagates and ends the whole run.
         */
        private void uploadDirectory(File dir, String remoteUrl, FileFilter fileFilter, int mode, boolean dirFlag, boolean fileFlag) throws IOException {
            LinkedList linkedlist = new LinkedList();
            linkedlist.add(dir);
            Queue queue = new LinkedList();
            queue.add(remoteUrl);
            while (!linkedlist.isEmpty()) {
                if (!running) {
                    return;
                }
                File localDir = (File) linkedlist.poll();
                String url = (String) queue.poll();
                if (localDir != null && url != null) {
                    SmbFile remoteDir = new SmbFile(url, SmbSession.getInstance().getAuth());
                    // name after the last slash that is not the final character
                    int j = url.length() - 1;
                    String dirName;
                    while (true) {
                        if (j < 0) {
                            dirName = "";
                            break;
                        }
                        if (url.charAt(j) == '/' && j < url.length() - 1) {
                            dirName = url.substring(j + 1);
                            break;
                        }
                        j--;
                    }
                    // A URL with no usable slash gives an empty name, and that folder is neither
                    // created, counted nor uploaded.
                    if (!TextUtils.isEmpty(dirName)) {
                        doneCount++;
                        transferredBytes = 0L;
                        fileBytes = 0L;
                        currentName = dirName;
                        publishProgress(new Long[]{fileBytes, transferredBytes, totalCount, doneCount});
                        if (!remoteDir.exists()) {
                            remoteDir.mkdirs();
                        }
                        // Replaces the set instead of clearing it, so the top-level set saved in
                        // uploadEntry stays intact.
                        remoteNames = new HashSet();
                        String[] listed = remoteDir.list();
                        if (listed != null) {
                            for (String n : listed) {
                                remoteNames.add(n.toLowerCase());
                            }
                        }
                        File[] children = localDir.listFiles();
                        if (children != null) {
                            // Each child is counted once here; files are marked done in uploadFile
                            // and subfolders when they are dequeued, so doneCount can reach
                            // totalCount.
                            totalCount += children.length;
                            for (File child : children) {
                                if (!running) {
                                    return;
                                }
                                if (child.isDirectory()) {
                                    linkedlist.add(child);
                                    queue.add(url + "/" + child.getName());
                                } else if (child.isFile()) {
                                    uploadFile(child, url, mode, fileFlag);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Copies one local file into remoteDir under its own name, or skips or renames it on a
         * clash per the mode. The file is counted as done at the start and the per-file bytes
         * reset so the first bar restarts; a skipped file reports transferred equal to its size so
         * the bar reads 100%.
         */
        private void uploadFile(File file, String remoteDir, int mode, boolean fileFlag) throws IOException {
            doneCount++;
            transferredBytes = 0L;
            fileBytes = file.length();
            currentName = file.getName();
            publishProgress(new Long[]{fileBytes, transferredBytes, totalCount, doneCount});
            String name = file.getName();
            boolean exists = remoteNames.contains(name.toLowerCase());
            // The local stream is opened before the clash check, so each early return below closes
            // it first.
            InputStream input = new FileInputStream(file);
            if (exists) {
                // 0: skip names that already exist, 2: upload under a free numbered name, otherwise overwrite
                if (mode == 0) {
                    try {
                        input.close();
                    } catch (Exception e) {
                    }
                    transferredBytes = fileBytes;
                    publishProgress(new Long[]{fileBytes, transferredBytes, totalCount, doneCount});
                    return;
                }
                if (2 == mode) {
                    String newName = uniqueName(name, remoteNames);
                    // No free numbered name among fifty: the file is skipped as in mode 0.
                    if (TextUtils.isEmpty(newName)) {
                        try {
                            input.close();
                        } catch (Exception e) {
                        }
                        transferredBytes = fileBytes;
                        publishProgress(new Long[]{fileBytes, transferredBytes, totalCount, doneCount});
                        return;
                    }
                    name = newName;
                }
            }
            OutputStream remoteOutputStream;
            // If the remote stream cannot be created, the local stream is closed before the
            // exception propagates.
            try {
                SmbFile remoteFile = new SmbFile(remoteDir + "/" + name, SmbSession.getInstance().getAuth());
                remoteOutputStream = new SmbFileOutputStream(remoteFile);
            } catch (IOException e) {
                try {
                    input.close();
                } catch (Exception e2) {
                }
                throw e;
            }
            try {
                int count;
                // Each chunk is written and reported at once; clearing running stops the copy
                // after the current chunk.
                do {
                    count = input.read(buffer);
                    if (count != -1 && running) {
                        remoteOutputStream.write(buffer, 0, count);
                        transferredBytes += count;
                        publishProgress(new Long[]{fileBytes, transferredBytes, totalCount, doneCount});
                    } else {
                        break;
                    }
                } while (true);
            } finally {
                try {
                    input.close();
                } catch (Exception e) {
                }
                try {
                    remoteOutputStream.close();
                } catch (Exception e) {
                }
            }
            // A stopped copy returns without marking the file complete; otherwise transferred is
            // set to the full size for the final report.
            if (!running) {
                return;
            } else {
                transferredBytes = fileBytes;
                publishProgress(new Long[]{fileBytes, transferredBytes, totalCount, doneCount});
                return;
            }
        }

        public void uploadEntry(File file, SmbFileItem dest, int mode) throws IOException {
            if (!running) {
                return;
            }
            // A plain file at the top level is uploaded straight into dest.
            if (file.isFile()) {
                uploadFile(file, dest.url, mode, false);
            } else if (file.isDirectory()) {
                String name = file.getName();
                if (2 == mode && remoteNames.contains(name.toLowerCase())) {
                    name = uniqueName(name, remoteNames);
                    if (TextUtils.isEmpty(name)) {
                        return;
                    }
                }
                // uploadDirectory replaces remoteNames with each subfolder's listing; restoring
                // the saved top-level set in finally keeps later top-level entries checked against
                // the target folder.
                HashSet topNames = remoteNames;
                try {
                    uploadDirectory(file, (new StringBuilder()).append(dest.url).append("/").append(name).toString(), null, mode, false, false);
                } finally {
                    remoteNames = topNames;
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runUpload((Void[]) params);
        }

        /**
         * Sizes and allocates the buffer, reads the copy mode once for the whole run and calls
         * uploadAll. Any exception or OutOfMemoryError sets failed and the message; the finally
         * block frees the buffer and empties both the caller's list and the name set. The returned
         * value carries no information.
         */
        protected Long runUpload(Void... params) {
            uploadedOk = false;
            try {
                if (SystemUtils.getAvailableMemoryMb(context) > 50) {
                    bufferSize = 64535;
                }
                buffer = new byte[bufferSize];
                int mode = ViewerSettings.getInstance().copyType;
                uploadAll(mode);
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
                buffer = null;
                files.clear();
                remoteNames.clear();
            }
            running = false;

            return 0L;
        }

        /**
         * Success needs no failure and no cancellation: it marks uploadedOk, enables Open, passes
         * TRUE to the callback and dismisses the dialog. Otherwise cancel() closes the dialog,
         * which runs onCancel and so passes null to the callback, and a failure message is
         * toasted.
         */
        protected void finishUpload(Long result) {
            super.onPostExecute(result);
            running = false;
            cancelButton.setText(context.getString(org.dalvero.zipperplus.R.string.close_btn));
            if (!failed && !isCancelled()) {
                uploadedOk = true;
                openButton.setEnabled(true);
                callback.run(Boolean.TRUE);
                UploadFileTask2.this.dismiss();
            } else {
                UploadFileTask2.this.cancel();
                if (failed) {
                    Toasts.showToastDuration(UploadFileTask2.this.getContext(), errorMessage, 0);
                }
            }
        }

        /**
         * values arrive as fileBytes, transferredBytes, totalCount, doneCount. The first bar is
         * the truncated percent of the current file: 1,048,576 of 4,194,304 bytes gives 25 and the
         * line "name (25)%". A zero-size file or a folder entry, both byte values zero, shows 100.
         * The second bar is doneCount over totalCount, so 3 of 12 gives 25 and "title (3/12)".
         */
        protected void updateProgress(Long... values) {
            super.onProgressUpdate(values);
            String fileText = "";
            String countText = "";
            if (values[0] > 0) {
                int percent = (int) ((double) values[1].longValue() / values[0].longValue() * 100D);
                progressBar1.setProgress(percent);
                fileText = String.format("%s (%d)%%", currentName, Integer.valueOf(percent));
            } else if (values[0].longValue() == 0L && values[1].longValue() == 0L) {
                int percent = 100;
                progressBar1.setProgress(percent);
                fileText = String.format("%s (%d)%%", currentName, Integer.valueOf(percent));
            }
            messageText1.setText(fileText);
            if (values[2] > 0) {
                progressBar2.setProgress((int) ((double) values[3].longValue() / values[2].longValue() * 100D));
                countText = String.format("%s (%d/%d)", currentTitle, values[3], values[2]);
            }
            messageText2.setText(countText);
        }

        @Override
        protected void onCancelled() {
            // Clearing running lets the upload loops stop at their next check.
            running = false;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            finishUpload((Long) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Long[]) values);
        }
    }

    public UploadFileTask2(Context context) {
        super(context);
        // Registers itself as cancel listener so that cancelling the dialog is routed to onCancel.
        setOnCancelListener(this);
        this.context = context;
    }

    /**
     * Showing the dialog runs onCreate, which starts the upload, so callback, files and target
     * must be set before show. Window feature 3 is requested here because it has to come before
     * onCreate sets the content view.
     */
    public static UploadFileTask2 show(Context context, String title, ArrayList image, SmbFileItem smbitem, ResultCallback callback) {
        UploadFileTask2 uploadtask = new UploadFileTask2(context);
        uploadtask.getWindow().requestFeature(3);
        uploadtask.callback = callback;
        uploadtask.files = image;
        uploadtask.target = smbitem;
        uploadtask.setTitle(title);
        uploadtask.show();
        return uploadtask;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (running) {
            uTask.cancel(true);
            running = false;
        }
        callback.run(null);
    }

    @Override
    public void onClick(View v) {
        if (openButton == v) {
            callback.putExtra("OPEN_BUTTON", Boolean.TRUE);
            callback.run(uploadedOk);
            dismiss();
        }
        if (cancelButton == v) {
            if (running) {
                uTask.cancel(true);
                running = false;
            }
            callback.putExtra("OPEN_BUTTON", Boolean.FALSE);
            callback.run(uploadedOk);
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(org.dalvero.zipperplus.R.layout.cmd_progressbar_dialog);
        int icon = DialogHelper.getInfoIcon(0);
        if (ThemeUtils.isLightTheme(getContext())) {
            icon = DialogHelper.getInfoIcon(2);
        }
        // Gives feature 3, requested in show, the info icon variant chosen for a light or dark
        // theme.
        getWindow().setFeatureDrawableResource(3, icon);
        messageText1 = (TextView) findViewById(org.dalvero.zipperplus.R.id.infotext1);
        progressBar1 = (ProgressBar) findViewById(org.dalvero.zipperplus.R.id.progress1);
        messageText2 = (TextView) findViewById(org.dalvero.zipperplus.R.id.infotext2);
        progressBar2 = (ProgressBar) findViewById(org.dalvero.zipperplus.R.id.progress2);
        openButton = (Button) findViewById(org.dalvero.zipperplus.R.id.openBtn);
        openButton.setOnClickListener(this);
        openButton.setEnabled(false);
        cancelButton = (Button) findViewById(org.dalvero.zipperplus.R.id.cancelBtn);
        cancelButton.setOnClickListener(this);
        // Both bars run 0 to 100, matching the percentages from updateProgress.
        progressBar1.setMax(0x64);
        progressBar2.setMax(0x64);
        uTask = new UploadTask(context);
        // running must be true before the task starts, since every upload loop exits as soon as it
        // reads false.
        running = true;
        uTask.startTask(new Void[]{null});
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
