/*
 * Joins numbered split parts (name.001, name.002, and so on) back into one file, inside a dialog
 * with three panels, confirm, rename and progress, of which only one is shown at a time. onCreate
 * first checks that the selected part and its .002 sibling exist, and closes the dialog otherwise.
 * Confirming drops the last extension to get the output path and asks about overwriting or
 * renaming when that path exists. JoinTask then sums the part sizes, checks free space, opens the
 * output and appends every part in order while updating the progress bar. On success it offers to
 * open the result through the BiCallback.
 */
package org.test.flashtest.browser.dialog.hjsplit;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.bitmapcache.ViewerSettings;
import app.dialog.DialogHelper;
import app.file.DocumentFileUtils;
import app.file.ExternalStorage;
import app.mount.StorageHelper;

import callback.BiCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ContentResolverFile;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.TouchUtils;
import org.test.flashtest.util.Toasts;

public class FileJoinDialog extends RoundCornerDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    private Button joinOkButton;
    private Button joinCancelButton;
    private EditText newNameEdit;
    private Button renameOkButton;
    private Button renameCancelButton;
    private TextView newNameHintText;
    private TextView confirmText;
    private ProgressBar progressBar;
    private TextView progressPercent;
    private TextView progressFile;
    private Button progressCancelButton;
    private ViewGroup renameLayout;
    private ViewGroup confirmLayout;
    private ViewGroup progressLayout;
    /**
     * The part the user picked. Every output and part path is derived from its absolute path minus
     * the last extension.
     */
    private File file;
    private BiCallback listener;
    /**
     * fileName and secondPartName are filled by checkParts and read by initViews, so checkParts
     * must run first.
     */
    private String fileName;
    private String secondPartName;
    private Context context;
    /**
     * Holds the running join, or null when none has been started or it was cancelled through
     * cancelJoinTask.
     */
    private JoinTask joinTask;

    public FileJoinDialog(Context context, File file, BiCallback listener) {
        super(context);
        this.context = context;
        this.file = file;
        this.listener = listener;
    }

    /**
     * Looks up the views of all three panels, routes every button to onClick and fills the confirm
     * and hint texts. It depends on checkParts having set fileName and secondPartName.
     */
    private void initViews() {
        confirmLayout = (ViewGroup) findViewById(R.id.joinConfirmLayout);
        confirmText = (TextView) findViewById(R.id.joinConfirmTv);
        joinOkButton = (Button) findViewById(R.id.joinOkBtn);
        joinCancelButton =  (Button) findViewById(R.id.joinCancelBtn);

        renameLayout = (ViewGroup) findViewById(R.id.renameLayout);
        newNameEdit = (EditText) findViewById(R.id.newNameEd);
        newNameHintText = (TextView) findViewById(R.id.newNameExpTv);
        renameOkButton = (Button) findViewById(R.id.renameOkBtn);
        renameCancelButton = (Button) findViewById(R.id.renameCancelBtn);

        progressLayout = (ViewGroup) findViewById(R.id.progressLayout);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressPercent = (TextView) findViewById(R.id.progress_percent);
        progressFile = (TextView) findViewById(R.id.progress_file);
        progressCancelButton = (Button) findViewById(R.id.progressCancelBtn);
        
        joinOkButton.setOnClickListener(this);
        joinCancelButton.setOnClickListener(this);
        renameOkButton.setOnClickListener(this);
        renameCancelButton.setOnClickListener(this);
        progressCancelButton.setOnClickListener(this);

        String msg = String.format(context.getString(R.string.msg_do_you_want_to_join_files), fileName, secondPartName);
        confirmText.setText(msg);
        
        String warningMsg = String.format(context.getString(R.string.msg_warning_new_name), "/:*?<>|");
        newNameHintText.setText(warningMsg);
        
        progressPercent.setText("");
        progressFile.setText("");
    }
    
    /**
     * The default output drops the last extension: "/sd/a/movie.mkv.001" gives "/sd/a/movie.mkv".
     * checkParts has already required a dot past the first character of the name, so index is
     * positive here.
     */
    private void confirmAndJoin() {
        final File target;
        String dest = "";

        int index = file.getAbsolutePath().lastIndexOf('.');
        if (index > 0) {
            dest = file.getAbsolutePath().substring(0, index);
        }
        target = new File(dest);
    	
        // When the output exists, a three-way dialog offers overwrite (join onto the same path),
        // cancel (close this dialog) or rename (show the rename panel). The method returns early,
        // and the chosen button continues the flow.
        if (target.exists()) {
            String message = String.format(context.getString(R.string.msg_do_you_want_overwwrite_rename), target.getName());
            DialogHelper.showThreeButtonDialogWithCancel(context, context.getString(R.string.notice_caption), message,
                    context.getString(R.string.overwrite_capital), new Runnable() {
                        @Override
                        public void run() {
                            try {
                                startJoinTask(file, target);
                            } catch (Exception e) {
                                try {
                                    AppLog.logThrowable(e);
                                    showError(e);
                                } catch (Exception e1) {
                                    AppLog.logThrowable(e1);
                                }
                            }
                        }
                    }, context.getString(R.string.cancel_btn), new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dismiss();
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                            }
                        }
                    }, context.getString(R.string.rename_capital), new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The rename panel replaces the confirm panel and the keyboard is
                                // shown. The simulated touch 500 ms later focuses the edit box
                                // after the layout has changed.
                                renameLayout.setVisibility(View.VISIBLE);
                                confirmLayout.setVisibility(View.GONE);
                                progressLayout.setVisibility(View.GONE);
                                KeyboardUtils.showKeyboard(context, newNameEdit, true);
                                newNameEdit.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            TouchUtils.simulateTouch(newNameEdit, false, 10.0f, 10.0f);
                                        } catch (Exception e) {
                                            AppLog.logThrowable(e);
                                        }
                                    }
                                }, 500);
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                            }
                        }
                    }, null);
            return;
        }
        
        try {
            startJoinTask(file, target);
        } catch (Exception e) {
            AppLog.logThrowable(e);
            showError(e);
        }
    }
    
    /**
     * Builds the path of part number part, padded to three digits: part 7 gives basePath + ".007"
     * and part 12 gives ".012". It returns "" when no regular file is at that path, and both loops
     * in JoinTask use that "" to stop counting parts.
     */
    private String buildPartPath(String basePath, int part) {
        String suffix = String.valueOf(part);

        while (suffix.length() < 3) {
            suffix = "0" + suffix;
        }

        String path = basePath + "." + suffix;
        File next = new File(path);
        if (!next.isFile() || !next.exists()) {
            path = "";
        }
        return path;
    }
    
    /**
     * The join is offered only when the picked file and the file with its last extension replaced
     * by ".002" are both regular files in the same folder. For "movie.mkv.001" this checks
     * "movie.mkv.002". A name with no dot, or with its only dot first, returns false.
     */
    private boolean checkParts() {
        boolean join = false;
        
        fileName = file.getName();
        int i = fileName.lastIndexOf('.');
        if (i > 0) {
            secondPartName = fileName.substring(0, i) + ".002";
            File secondFile = new File(file.getParentFile(), secondPartName);
            
            if (file.exists() && file.isFile() && secondFile.exists() && secondFile.isFile()) {
                join = true;
            }
        }
        return join;
    }
    
    /**
     * Each call builds a new JoinTask and replaces the field, so cancelJoinTask only reaches the
     * most recent task.
     */
    private void startJoinTask(File sourcePart, File outputFile) {
        joinTask = new JoinTask(context, sourcePart, outputFile);
        joinTask.startTask((Void) null);
    }
    
    private void cancelJoinTask() {
        if (joinTask != null) {
            joinTask.stopTask();
            joinTask = null;
        }
    }
    
    /**
     * The toast is shown only when the exception carries a non-empty message; otherwise the
     * failure is only logged by the caller.
     */
    private void showError(Exception e) {
        try {
            if (StringUtils.isNotEmpty(e.getMessage())) {
                Toasts.showToastDuration(context, e.getMessage(), 1);
            }
        } catch (Exception e1) {
            AppLog.logThrowable(e1);
        }
    }
    
    @Override
    public void onCancel(DialogInterface di) {
        cancelJoinTask();
    }

    @Override
    public void onClick(View v) {
        if (joinOkButton == v) {
            confirmAndJoin();
        } else if (joinCancelButton == v) {
            // The cancel buttons on the confirm and progress panels both close the dialog and stop
            // any running join.
            dismiss();
            cancelJoinTask();
        } else if (renameOkButton == v) {
            // The new name is trimmed, and an empty name leaves the rename panel open with no
            // message.
            String newName = newNameEdit.getText().toString().trim();
            if (newName.length() == 0) {
                return;
            }
            String dest = "";
            int index = file.getAbsolutePath().lastIndexOf('.');
            if (index > 0) {
                dest = file.getAbsolutePath().substring(0, index);
            }

            // The renamed output goes into the same folder as the default output. A clash with an
            // existing file is refused unless FileUtils2.isSameFile reports it is the default
            // output itself.
            File oldFile = new File(dest);
            File newFile = new File(oldFile.getParentFile(), newName);
            if (newFile.exists() && !FileUtils2.isSameFile(oldFile, newFile)) {
                String msg = String.format(context.getString(R.string.msg_exist_filename), newName);
                Toasts.showToastDuration(context, msg, 0);
                return;
            }

            // The confirm panel is shown before the task starts; onPreExecute then switches to the
            // progress panel.
            confirmLayout.setVisibility(View.VISIBLE);
            renameLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            try {
                startJoinTask(file, newFile);
            } catch (Exception e) {
                AppLog.logThrowable(e);
                showError(e);
            }
        } else if (renameCancelButton == v) {
            confirmLayout.setVisibility(View.VISIBLE);
            renameLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
        } else if (progressCancelButton == v) {
            dismiss();
            cancelJoinTask();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.join_file_dialog);
        // If the parts are missing, the dialog closes before initViews, so no view is wired.
        if (!checkParts()) {
            dismiss();
            return;
        }
        
        initViews();
    }
    
    @Override
    protected void onStop() {
        // Stopping the dialog also stops the join, through the same path as cancel.
        super.onStop();
        onCancel(this);
    }
    
    /**
     * Background copy of all parts into outputFile. Its counters and flags are written in
     * doInBackground and read in onProgressUpdate and onPostExecute.
     */
    class JoinTask extends CommonTask<Void, Void, Void> {

        private File sourcePart;
        private File outputFile;
        private long totalSize = 0;
        private long bytesCopied = 0;
        /**
         * Set only by stopTask. It is combined with the task's own cancelled state so both kinds
         * of stop are seen.
         */
        private boolean cancelled;
        private boolean failed;
        private File currentPart;
        private String errorMessage;
        /**
         * Set when external-SD write access had to be requested; onPostExecute then returns to the
         * confirm panel instead of showing an error.
         */
        private boolean needsPermission = false;
        private Context context;

        public JoinTask(Context context, File sourcePart, File outputFile) {
            this.context = context;
            this.sourcePart = sourcePart;
            this.outputFile = outputFile;
        }
        
        private boolean isStopRequested() {
            return cancelled || isCancelled();
        }
        
        @Override
        protected void onProgressUpdate(Void... params) {
            super.onProgressUpdate(params);
            // Percent of the summed part sizes copied so far, for example 3 MB of 12 MB gives 25.
            int percent = (int) ((bytesCopied / (double) totalSize) * 100);
            progressPercent.setText(String.valueOf(percent) + "%");
            // The bar runs on the percent so large totals fit in an int. setMax is called only when
            // the max differs, so the bar isn't reset on every chunk.
            if (progressBar.getMax() != 100) {
                progressBar.setMax(100);
            }
            progressBar.setProgress(percent);

            if (currentPart != null) {
                progressFile.setText(currentPart.getName());
            }
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressLayout.setVisibility(View.VISIBLE);
            confirmLayout.setVisibility(View.GONE);
            renameLayout.setVisibility(View.GONE);
        }

        /**
         * The flag guard makes repeat calls, such as cancel followed by onStop, cancel only once.
         * The copy loop checks the stop state only between parts, so the part being copied
         * finishes first.
         */
        public void stopTask() {
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isStopRequested()) {
                return null;
            }

            // Free space is measured on the volume that holds the source part: the first entry in
            // ViewerSettings.storageVolumes whose path prefixes it, otherwise primary external
            // storage. The output is always written in the source's folder.
            String dest = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (ViewerSettings.storageVolumes.size() > 0) {
                for (File f : (java.util.List<File>) ViewerSettings.storageVolumes) {
                    if (sourcePart.getAbsolutePath().startsWith(f.getAbsolutePath())) {
                        if (!dest.equals(f.getAbsolutePath())) {
                            dest = f.getAbsolutePath();
                        }
                        break;
                    }
                }
            }
            // If getFreeSpace throws, availSize stays -1 and the size check below reports
            // insufficient space.
            long availSize = -1;
            try {
                availSize = StorageHelper.getFreeSpace(new File(dest));
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }

            // The buffer is the larger size when SystemUtils.getAvailableMemoryMb reports more
            // than 50, otherwise 4 KB.
            int capacity =  SystemUtils.getAvailableMemoryMb(context) > 50 ? 64535 : (1024 * 4);
            byte[] buf = new byte[capacity];

            String basePath = "";
            int index = sourcePart.getAbsolutePath().lastIndexOf('.');
            if (index > 0) {
                basePath = sourcePart.getAbsolutePath().substring(0, index);
            }
            File baseFile = new File(basePath);
            // First pass: sums the sizes of parts 001, 002, and so on up to the first missing
            // number. This total drives both the space check and the percent.
            for (int i = 1; i < 1000; i++) {
                String fileName = FileJoinDialog.this.buildPartPath(baseFile.getAbsolutePath(), i);
                if (!StringUtils.isNotEmpty(fileName)) {
                    break;
                }
                File partFile = new File(fileName);
                totalSize += partFile.length();
            }
            
            if (isStopRequested()) {
                return null;
            }

            // Running out of space is reported before the output is opened, so no partial file is
            // created in that case.
            if (totalSize > availSize) {
                failed = true;
                errorMessage = "insufficient space on the device";
                return null;
            }
            
            OutputStream out = null;
            try {
                // A plain FileOutputStream is tried first. If it throws, Lollipop and later fall
                // back to the storage access helpers for the external SD card, and earlier
                // versions use ContentResolverFile.
                try {
                    out = new FileOutputStream(outputFile);
                } catch (Exception e) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (ExternalStorage.isInExternalSd(context, outputFile.getParentFile().getAbsolutePath())) {
                            try {
                                // Without write access to the folder, access is requested and the
                                // exception thrown here is caught just below. out stays null, so
                                // the IOException further down marks the task failed with
                                // needsPermission set.
                                if (DocumentFileUtils.canCreateInDirectory(context, outputFile.getParentFile()) == false) {
                                    //request SAF
                                    ExternalStorage.requestFileAccess(context, outputFile);
                                    needsPermission = true;
                                    throw new Exception(context.getString(R.string.lollipop_file_write_permission_error));
                                }
                                out = ExternalStorage.openOutputStream(context, outputFile.getParentFile(), outputFile.getName());
                            } catch (Exception e2) {
                                AppLog.logThrowable(e2);;
                            }
                        }
                    } else {
                        ContentResolverFile cFile = new ContentResolverFile(context.getContentResolver(), outputFile);
                        try {
                            out = cFile.openOutputStream();
                        } catch (IOException e1) {
                            AppLog.logThrowable(e1);;
                        }
                    }
                }

                // A null stream means every way of opening the output failed.
                if (out != null) {
                    // Second pass: appends the parts in the same order as the first pass,
                    // publishing progress after every chunk. currentPart names the file shown
                    // under the bar.
                    for (int i = 1; i < 1000 && !isStopRequested(); i++) {
                        String fileName = FileJoinDialog.this.buildPartPath(baseFile.getAbsolutePath(), i);
                        if (!StringUtils.isNotEmpty(fileName)) {
                            break;
                        }
                        currentPart = new File(fileName);
                        FileInputStream in = new FileInputStream(fileName);
                        try {
                            int size = 0;
                            while ((size = in.read(buf)) != -1) {
                                out.write(buf, 0, size);
                                bytesCopied += size;
                                publishProgress((Void)null);
                            }
                        } finally {
                            // Each part is closed even when a read or write throws. The outer
                            // catch then records the failure, keeping the exception's message only
                            // when it is non-empty.
                            in.close();
                        }
                    }
                } else {
                    throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
                failed = true;
                if (StringUtils.isNotEmpty(e.getMessage())) {
                    errorMessage = e.getMessage();
                }
            } finally {
                // The output is closed whether the copy succeeded, failed or stopped early.
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            }

            isStopRequested();
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            // A stopped task changes no UI, because the dialog is already dismissed or stopping.
            if (isStopRequested()) {
                return;
            }
            
            try {
                if (failed) {
                    // After an access request, the confirm panel returns so the user can press
                    // join again once access is granted.
                    if (needsPermission) {
                        confirmLayout.setVisibility(View.VISIBLE);
                        renameLayout.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);
                        return;
                    }

                    if (StringUtils.isNotEmpty(errorMessage)) {
                        Toasts.showToastDuration(context, errorMessage, 1);
                    }
                } else {
                    // Success is judged by the output being a non-empty regular file. If it is
                    // not, and no failure was recorded, the dialog stays on the progress panel.
                    if (outputFile != null && outputFile.isFile() && outputFile.exists() && outputFile.length() > 0) {
                        String caption = context.getString(R.string.notice);
                        String message = String.format(context.getString(R.string.msg_do_you_want_to_execute_joined_file), outputFile.getName());
                        // The open prompt reports the user's choice to the listener as true or
                        // false together with the output file. It is shown before this dialog is
                        // dismissed.
                        DialogHelper.showCancelableDialog(context, caption, message, context.getString(R.string.ok_btn), 
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            listener.onResult(true, outputFile);
                                        } catch (Exception e) {
                                            AppLog.logThrowable(e);
                                        }
                                    }
                                }, 
                                context.getString(R.string.cancel_btn), new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onResult(false, outputFile);
                                    }
                                }, true);
                        
                        //dismiss join dialog
                        try {
                            dismiss();
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }
}
