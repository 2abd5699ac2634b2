/*
 * Runs a copy, move or delete job over a list of source paths on a background task and shows two
 * bars: one for the current entry and one for the count of entries done. createAndShow sets the
 * job type, target, sources and callback before show(), because onCreate reads them when it starts
 * FileJobTask and takes a wake lock, which onStop releases. The task uses plain java.io calls
 * where they work and falls back to document, ExternalStorage or content-resolver routes for OTG
 * and external SD paths, recording permission requests and pre-Lollipop write errors in flags. The
 * shared running flag is cleared by cancelling and is checked by every loop, and progress flows
 * through publishProgress into updateProgressText.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import app.bitmapcache.ViewerSettings;
import callback.ResultCallback;
import app.dialog.DialogHelper;
import app.mount.StorageHelper;
import app.otg.OtgFileUtils;
import app.otg.SafFile;
import app.file.DocumentFileUtils;
import app.file.ExternalStorage;
import app.storage.SafStorage;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ContentResolverFile;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.MemoryUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

/**
 * The dialog is its own click and cancel listener. Both buttons and a cancel end with
 * resultCallback.run, passing jobFinished from a button or null from a cancel.
 */
public class CmdProgressDialog extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * Used for system services, strings and storage helpers, and checked as an Activity in
     * finishJob before the dialog is touched once the job ends.
     */
    private Context context;

    /**
     * Serves two roles: the free-memory threshold in MB above which the copy buffer grows, and the
     * number of trailing characters kept when a long name or status is shortened for display.
     */
    private final int maxLength = 50;

    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;
    private Button openButton = null;
    private Button cancelButton = null;
    /**
     * Set true when the job starts and cleared by a cancel, by the cancel button, by onCancelled
     * and by runJob's finally block. Every copy, delete and scan loop checks it, so clearing it
     * stops work between buffers or entries.
     */
    private boolean running = false;

    private FileJobTask copyTask = null;
    /**
     * Written by runJob on the background thread and read by finishJob on the UI thread after the
     * job returns.
     */
    private boolean hasError = false;
    private String errorMessage = "";
    /** 1 = copy, 2 = move, 3 = delete */
    private int jobType;

    /**
     * Raw list of String paths. deleteFiles may clear it and point it at a filtered list.
     */
    private List sourcePaths;
    private String targetPath;

    private ContentResolverFile legacyFileHandler;
    private PowerManager.WakeLock wakeLock;
    /**
     * Passed to resultCallback.run from both buttons. It becomes true only when finishJob sees a
     * job that ended without an error and without being cancelled.
     */
    private boolean jobFinished = false;
    /**
     * With the value set here, acquireWakeLock takes a full wake lock instead of a partial one.
     */
    private boolean fullWakeLock = true;
    /**
     * Gates the move-only display branch in updateProgressText. While it is false, moves are drawn
     * by the general branch.
     */
    private AtomicBoolean updateEnabled = new AtomicBoolean(false);
    private ResultCallback resultCallback;

    /**
     * Incremented only when a delete really removed an entry, and read by showResultMessage to
     * build the summary toast.
     */
    private int deletedDirCount = 0;
    private int deletedFileCount = 0;
    /**
     * Makes the external SD access check and request happen at most once for this dialog instance,
     * whichever copy, move or delete step reaches it first.
     */
    private boolean safPermissionRequested;
    /**
     * Set whenever ExternalStorage.requestFileAccess is called. onCancel reports it to the
     * callback as STARTED_LOLLIPOP_GRANT_ACT.
     */
    private boolean grantRequested = false;
    /**
     * Set when a pre-Lollipop write or delete on the external SD fails. finishJob then shows a
     * notice and cancels, and onCancel reports it as ERROR_KITKAT_SDCARD.
     */
    private boolean kitkatWriteError = false;

	/**
	 * Registering itself as cancel listener makes both the back key and cancel() reach onCancel.
	 * dismiss() does not call this listener.
	 */
	public CmdProgressDialog(Context context) {
		super(context);
        setOnCancelListener(this);
        this.context = context;
	}
	
	/**
	 * The fields must be set before show(), because show() runs onCreate, which reads jobType and
	 * starts the task at once. Taps outside the dialog do not cancel it.
	 */
	public static CmdProgressDialog createAndShow(Context context, int jobType, String title,
                                                  String targetPath, ArrayList sourcePaths, ResultCallback resultCallback) {
		CmdProgressDialog dialog = new CmdProgressDialog(context);
        dialog.setCanceledOnTouchOutside(false);
        dialog.jobType = jobType;
        dialog.resultCallback = resultCallback;
        dialog.targetPath = targetPath;
        dialog.sourcePaths = sourcePaths;
        dialog.setTitle(title);
        dialog.show();

        return dialog;
	}

    /**
     * Setting the field to null lets a later acquireWakeLock build a fresh lock. Any failure is
     * logged rather than thrown so onStop always completes.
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
     * Prevent the device to go into sleep during the file job
     */
    private void acquireWakeLock() {
        // A lock is built once and reused on later calls. Failures, such as a missing permission,
        // are only logged and the job runs anyway.
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (fullWakeLock) {
                    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "zipper:CmdProgressDialog");
                } else {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zipper:CmdProgressDialog");
                }
                // With reference counting off, repeated acquire calls do not stack, so the single
                // release in releaseWakeLock frees the lock.
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }
    
    /**
     * Stops a running task first, then hands the permission and SD-error flags to the callback and
     * runs it with null. The button paths run it with jobFinished instead. finishJob also reaches
     * this method through cancel() when the job failed or was cancelled.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (running) {
            running = false;
            copyTask.cancel(true);
        }
        resultCallback.putExtra("STARTED_LOLLIPOP_GRANT_ACT", grantRequested);
        resultCallback.putExtra("ERROR_KITKAT_SDCARD", kitkatWriteError);
        resultCallback.run(null);
    }

    /**
     * The open button is enabled only after a successful job, so it reports OPEN_BUTTON true with
     * jobFinished true. The cancel button stops a running task and reports false. dismiss() closes
     * the dialog without firing onCancel.
     */
    @Override
    public void onClick(View v) {
        if (openButton == v) {
            resultCallback.putExtra("OPEN_BUTTON", Boolean.TRUE);
            resultCallback.run(jobFinished);
            dismiss();
        }
        if (cancelButton == v) {
            if (running) {
                running = false;
                copyTask.cancel(true);
            }
            resultCallback.putExtra("OPEN_BUTTON", Boolean.FALSE);
            resultCallback.run(jobFinished);
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and setContentView. Requesting
		// one later makes Android throw.
		getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);

		setContentView(R.layout.cmd_progressbar_dialog);
        // Variant 0 of the info icon is used, or variant 2 when the theme is light.
        int infoIcon = DialogHelper.getInfoIcon(0);
        if (DeviceUtil.isLightTheme(getContext())) {
            infoIcon = DialogHelper.getInfoIcon(2);
        }
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, infoIcon);
        applyMaxWidth();

        infoText1 = (TextView) findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) findViewById(R.id.progress1);
        infoText2 = (TextView) findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) findViewById(R.id.progress2);
        openButton = (Button) findViewById(R.id.openBtn);
        openButton.setOnClickListener(this);
        // Stays disabled until finishJob reports success. A delete job hides it entirely.
        openButton.setEnabled(false);
        if (3 == jobType) {
            openButton.setVisibility(View.GONE);
        }
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(this);
        
        // Both bars use a 0 to 100 scale, matching the percentages computed in updateProgressText.
        progressBar1.setMax(100);
        progressBar2.setMax(100);

        // The job starts as soon as the dialog is created, and the wake lock is held from then
        // until onStop.
        copyTask = new FileJobTask(context);
        copyTask.startTask(new Void[]{null});
        acquireWakeLock();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop also runs when the dialog is dismissed, so every way of closing it frees the wake
        // lock.
        releaseWakeLock();
    }

    
    /**
     * All job state lives in these fields, shared by the worker methods on the background thread
     * and read back by updateProgressText. Each progress array has the layout [currentTotal,
     * bytesDone, totalCount, doneCount]: bytes for the current entry, then the item count.
     * copyEntry, copyDirectory and copyFile nest, as do deleteEntry and deleteFile, and each level
     * updates the counters itself.
     */
    private class FileJobTask extends CommonTask {
        private Context context;
        /**
         * Starts at 4096 and is raised to 64535 in runJob when more than maxLength MB of memory is
         * free.
         */
        private int bufferSize = 4096;
        private byte[] buffer = null;
        /**
         * Once a document-route delete, directory creation or stream succeeds, later entries use
         * that route first. A failure on that route clears the flag again.
         */
        private boolean useDocumentApi = false;

        private String statusTitle;
        private String currentName;
        /**
         * These fields cache the last raw title and status together with their shortened text. The
         * strings are compared by reference, so only a new String object is shortened again.
         */
        private String lastTitle, lastTitleText, lastStatus, lastStatusText;
        /**
         * Item counters for the second bar. totalCount starts at the number of sources and grows
         * as directories are listed.
         */
        private long totalCount, doneCount;
        /**
         * Byte counters for the first bar, for the current entry only.
         */
        private long currentTotal, bytesDone;
        
        public FileJobTask(Context context) {
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runJob((Void[]) params);
        }

        /**
         * The return value is always 0. Success is carried by hasError, which finishJob reads.
         */
        protected Long runJob(Void... params) {
            running = true;
            jobFinished = false;
            
        	try {
        	    // Lowers the thread priority so the file work competes less with the UI thread. A
        	    // failure here is logged and the job continues.
        	    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            } catch (Exception ex) {
                AppLog.logThrowable(ex);
            }

            // Each job starts with an empty document cache.
            DocumentFileUtils.documentCache.clear();

        	try {
        		if (1 == jobType) { //copy
                    // For example, with 120 MB free the buffer is 64535 bytes. With 30 MB free it
                    // stays at 4096.
                    if (MemoryUtil.getAvailableMemoryMb(context) > maxLength) {
                        bufferSize = 64535;
                    }
                    buffer = new byte[bufferSize];

                    // Only the first source is tested, so a mixed list follows the route of its
                    // first entry.
                    if (OtgFileUtils.needsDocumentApi(targetPath) || (sourcePaths.size() > 0 && OtgFileUtils.needsDocumentApi((String) sourcePaths.get(0)))) {
                        // copyType is passed as copyOptions: 0 skips an existing target, 2
                        // picks a unique name, and any other value writes over it.
                        copyFilesViaDocuments(ViewerSettings.getInstance().copyType);
                    } else {
                        copyFiles(ViewerSettings.getInstance().copyType);
                    }
		        } else if (2 == jobType) { //move
                    // On Lollipop and later, if the first source's parent is on the external SD
                    // card and files can't be created there, this requests access and aborts the
                    // move with a permission error. The check runs once per dialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (sourcePaths.size() > 0) {
                            File firstSource = new File((String) sourcePaths.get(0));
                            if (ExternalStorage.isInExternalSd(context, firstSource.getParentFile().getAbsolutePath())) {
                                if (!safPermissionRequested) {
                                    safPermissionRequested = true;
                                    if (!DocumentFileUtils.canCreateInDirectory(context, firstSource.getParentFile())) {
                                        ExternalStorage.requestFileAccess(context, firstSource);
                                        grantRequested = true;
                                        throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                                    }
                                }
                            }
                        }
                    }
                    // Uses the same buffer sizing as a copy, because a move falls back to copying
                    // when a rename fails.
                    if (MemoryUtil.getAvailableMemoryMb(context) > maxLength) {
                        bufferSize = 64535;
                    }
                    buffer = new byte[bufferSize];
                    // For document paths, a move runs the same routine as a copy job.
                    if (OtgFileUtils.needsDocumentApi(targetPath) || (sourcePaths.size() > 0 && OtgFileUtils.needsDocumentApi((String) sourcePaths.get(0)))) {
                        copyFilesViaDocuments(ViewerSettings.getInstance().copyType);
                    } else {
                        moveFiles(ViewerSettings.getInstance().copyType);
                    }
		        } else if (3 == jobType) { //delete
                    // The route is again chosen by the first source only.
                    if (sourcePaths.size() > 0 && OtgFileUtils.needsDocumentApi((String) sourcePaths.get(0))) {
                        deleteDocumentFiles();
                    } else {
                        deleteFiles();
                    }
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
                MemoryUtil.requestGarbageCollection();
		    } finally {
		        // Runs on every outcome, so the large buffer is released and running is false
		        // before finishJob runs.
		        buffer = null;
		        running = false;
		    }
            
            return 0L;
        }

        /**
         * Runs on the UI thread. After relabelling the cancel button as close, the order matters:
         * the delete summary, then the SD-card notice, then either failure handling or success
         * handling. A delete that removed nothing gets hasError set by showResultMessage and is
         * then handled as failed.
         */
        protected void finishJob(Long result) {
        	super.onPostExecute(result);
        	
        	running = false;
        	cancelButton.setText(context.getString(R.string.close_btn));
            if (3 == jobType) {
                showResultMessage();
            }
            if (kitkatWriteError) {
                //pre lollipop SAF error
                try {
                    DialogHelper.showMessageDialog(CmdProgressDialog.this.context, context.getString(R.string.notice_caption), context.getString(R.string.error_file_write_on_externalsdcard_kitkat));
                    // cancel() fires onCancel, which passes ERROR_KITKAT_SDCARD true to the
                    // callback. The return skips the rest only when the notice was shown.
                    CmdProgressDialog.this.cancel();
                    return;
                } catch (Exception ex) {
                    AppLog.logThrowable(ex);
                }
            }
        	// A finishing Activity has its windows going away, so nothing more is done with the
        	// dialog in that case.
        	if (hasError || isCancelled()) {
        	    if (context instanceof Activity) {
        	        if (((Activity) context).isFinishing()) {
        	            return;
                    }
                }
        	    try {
        	        // Going through cancel() rather than dismiss() makes onCancel report the flags
        	        // and run the callback with null.
        	        CmdProgressDialog.this.cancel();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }

        	    // An exception without a message leaves errorMessage empty, and then no toast is
        	    // shown.
        	    if (hasError && StringUtils.isNotEmpty(errorMessage)) {
                    Toasts.showToastDuration(CmdProgressDialog.this.getContext(), errorMessage, Toast.LENGTH_SHORT);
                }
        	} else {
                // Copy and move jobs stay open with the open button enabled, and the user closes
                // them.
                jobFinished = true;
        		openButton.setEnabled(true);
                if (3 == jobType) {
                    if (context instanceof Activity) {
                        if (((Activity) context).isFinishing()) {
                            return;
                        }
                    }
                    // A successful delete reports TRUE and closes by itself. dismiss() does not
                    // fire onCancel, so the callback runs only once.
                    resultCallback.run(Boolean.TRUE);
                    try {
                        CmdProgressDialog.this.dismiss();
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
        	}
        }
        
        protected void updateProgressText(Long... values) {
            super.onProgressUpdate(values);
            String title;
            String status;
            // Names longer than maxLength keep their last 50 characters behind an ellipsis. For
            // example, a 60-character name shows as "..." plus characters 11 to 60.
            if (lastTitle != currentName) {
                lastTitle = currentName;
                if (currentName != null && currentName.length() > maxLength) {
                    title = "..." + lastTitle.substring(lastTitle.length() - maxLength);
                } else {
                    title = lastTitle;
                }
                lastTitleText = title;
            } else {
                title = lastTitleText;
            }
            if (lastStatus != statusTitle) {
                lastStatus = statusTitle;
                if (statusTitle != null && statusTitle.length() > maxLength) {
                    status = "..." + lastStatus.substring(lastStatus.length() - maxLength);
                } else {
                    status = lastStatus;
                }
                lastStatusText = status;
            } else {
                status = lastStatusText;
            }
        	// This branch draws bars and raw text without percentages. It is taken only when
        	// updateEnabled is true.
        	if (2 == jobType && updateEnabled.get()) {
        		// A zero total leaves the bar unchanged, which avoids a division by zero.
        		if (values[0] > 0) {
        			progressBar1.setProgress((int) ((double) values[1] / values[0] * 100d));
        		}
        		if (values[2] > 0) {
        			progressBar2.setProgress((int) ((double) values[3] / values[2] * 100d));
        		}
        		infoText1.setText(title);
        		infoText2.setText(status);
        	} else {
        		String info1 = "";
        		String info2 = "";
        		// For example, values[0]=200 and values[1]=50 give 50/200*100 = 25, shown as "name
        		// (25)%". Delete entries set both to 1, so each shows 100 and only the name is
        		// printed.
        		if (values[0] > 0) {
    				int val1 = (int) ((double) values[1] / values[0] * 100d);
        			progressBar1.setProgress(val1);
            		if (3 == jobType) {
            		    info1 = String.format("%s", title);
            		} else {
            			info1 = String.format("%s (%d)%%", title, val1);
            		}
        		} else {
        			// A copy of an entry with length 0, such as an empty file, would otherwise
        			// show nothing. Here it shows a full bar and 100%.
        			if (1 == jobType) {
        				if (values[0] == 0 && values[1] == 0) {
        					int val1 = 100;
                			progressBar1.setProgress(val1);
        					info1 = String.format("%s (%d)%%", title, val1);
        				}
        			}
        		}
        		infoText1.setText(info1);
        		// The second line reads, for example, "status (3/10)" when 3 of 10 counted items
        		// are done. Because directory listings add to totalCount, the denominator can grow
        		// during a job.
        		if (values[2] > 0) {
        			progressBar2.setProgress((int) ((double) values[3] / values[2] * 100d));
        			info2 = String.format("%s (%d/%d)", status, values[3], values[2]);
        		}
        		infoText2.setText(info2);
        	}
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // The task's generic Object arrays are always Long arrays built by publishProgress and
            // publishProgressThrottled.
            updateProgressText((Long[]) values);
        }
        
        @Override
        protected void onPostExecute(Object result) {
            finishJob((Long) result);
        }
        
        @Override
		protected void onCancelled() {
			// Clears running when the task is cancelled, so any loop still checking it stops.
			running = false;
			super.onCancelled();
		}

        
        /**
         * exist is the negation of OtgFileUtils.getIntPref for the target path. When it is true,
         * the target check passes without confirming a readable directory, but entries are copied
         * only if the target exists as a directory. If the target can't be read as a plain File,
         * it is looked up as a document and wrapped in a SafFile so later exists and isDirectory
         * calls go through the document.
         */
        private void copyFilesViaDocuments(int copyOptions) throws IOException {
            File destFile = new File(targetPath);
            boolean exist = !OtgFileUtils.getIntPref(CmdProgressDialog.this.context, targetPath);
            if (!destFile.canRead()) {
                DocumentFile documentFile = OtgFileUtils.getExistingDocument(CmdProgressDialog.this.context, destFile);
                if (documentFile != null) {
                    destFile = new SafFile(context, documentFile.getUri(), documentFile.isDirectory(), documentFile.getName());
                }
            }
            if (exist || (destFile.exists() && destFile.isDirectory() && destFile.canRead())) {
                currentTotal = bytesDone = 0;
                statusTitle = CmdProgressDialog.this.context.getString(R.string.copy_to_prefix) + " " + targetPath;
                totalCount = sourcePaths.size();
                doneCount = 0;
                publishProgress(new Long[]{currentTotal, bytesDone, totalCount, doneCount});
                if (destFile.exists() && destFile.isDirectory()) {
                    for (int i = 0; i < sourcePaths.size(); i++) {
                        if (!running) break;
                        File srcFile = new File((String) sourcePaths.get(i));
                        // A source that can't be read directly is resolved as a document. If no
                        // document is found, the whole job fails with the copy error.
                        if (!srcFile.canRead()) {
                            DocumentFile srcF = OtgFileUtils.getDocumentFile(CmdProgressDialog.this.context, srcFile, false, false, OtgFileUtils.OtgOperation.GET);
                            if (srcF == null) {
                                throw new IOException(context.getString(R.string.msg_failed_to_copy));
                            }
                            srcFile = new SafFile(context, srcF.getUri(), srcF.isDirectory(), srcF.getName());
                        }
                        if (srcFile.exists()) {
                            copyEntry(srcFile, destFile, copyOptions);
                        } else {
                            // A missing source is still counted as done, so the item count reaches
                            // its total.
                            doneCount++;
                        }
                    }
                }
                // The last copy steps use the throttled publisher, so this unthrottled call makes
                // sure the final counts are shown.
                publishProgress(new Long[]{currentTotal, bytesDone, totalCount, doneCount});
            } else {
                throw new IOException(context.getString(R.string.msg_failed_to_copy));
            }
        }

        /**
         * This is the plain java.io copy. The target must be an existing, readable directory,
         * otherwise the job fails with the copy error before anything is written.
         */
        private void copyFiles(int copyOptions) throws IOException {
            File destFile = new File(targetPath);
            if (destFile.exists() && destFile.isDirectory() && destFile.canRead()) {
                currentTotal = bytesDone = 0;
                statusTitle = CmdProgressDialog.this.context.getString(R.string.copy_to_prefix) + " " + targetPath;
                totalCount = sourcePaths.size();
                doneCount = 0;
                // The first publish resets both bars and sets the "copy to" status before any
                // entry starts.
                publishProgress(new Long[]{currentTotal, bytesDone, totalCount, doneCount});
                if (destFile.exists() && destFile.isDirectory()) {
                    for (int i = 0; i < sourcePaths.size(); i++) {
                        if (!running) break;
                        File srcFile = new File((String) sourcePaths.get(i));
                        if (srcFile.exists()) {
                            copyEntry(srcFile, destFile, copyOptions);
                        } else {
                            doneCount++;
                        }
                    }
                }
                publishProgress(new Long[]{currentTotal, bytesDone, totalCount, doneCount});
            } else {
                throw new IOException(context.getString(R.string.msg_failed_to_copy));
            }
        }
        
        /**
         * Deletes one file, or a directory that deleteEntry has already emptied. Progress is
         * counted before the attempt, so failures also advance the bar. The order of routes is:
         * SafFile delete, then java.io delete, then an external SD fallback on Lollipop and later,
         * or a content-resolver delete on older versions. In document mode, ExternalStorage is
         * tried first. The finally block increments the matching deleted counter only when ret
         * ended true.
         */
        private boolean deleteFile(File targetFile) throws IOException {
        	if (null == targetFile || !running) return false;
        	boolean dir = targetFile.isDirectory();
            boolean ret = false;
            try {
                if (running) {
                    // sleep(0) throws InterruptedException if cancel(true) interrupted the thread.
                    // The exception is logged and the running checks end the work.
                    Thread.sleep(0);
                }
            } catch (Exception ex) {
                AppLog.logThrowable(ex);
            }
            doneCount++;
            currentName = targetFile.getName();
            // Setting both to 1 makes each deleted entry show a full bar.
            currentTotal = bytesDone = 1;
            publishProgressThrottled(currentTotal, bytesDone, totalCount, doneCount);
            try {
                if (targetFile instanceof SafFile) {
                    ret = ((SafFile) targetFile).delete();
                } else if (!useDocumentApi) {
                    ret = targetFile.delete();
                    // Returning here still runs the finally block, so the entry is counted as
                    // deleted.
                    if (ret) return true;

                    //try to delete using DocumentFile
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (ExternalStorage.isInExternalSd(context, targetFile.getParentFile().getAbsolutePath())) {
                            if (!safPermissionRequested) {
                                safPermissionRequested = true;
                                if (!DocumentFileUtils.canCreateInDirectory(context, targetFile.getParentFile())) {
                                    ExternalStorage.requestFileAccess(context, targetFile);
                                    grantRequested = true;
                                    throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                                }
                            }
                            // A true result from ExternalStorage.deleteFile counts as deleted here
                            // and switches later files to the document route.
                            ret = ExternalStorage.deleteFile(context, targetFile.getParentFile(), targetFile.getName());
                            if (ret) {
                                useDocumentApi = true;
                            }
                            // Only external SD paths return here. On Lollipop and later, a failed
                            // java.io delete elsewhere falls through to return false.
                            return ret;
                        }
                    } else {
                        legacyFileHandler = new ContentResolverFile(context.getContentResolver(), targetFile);
                        try {
                            ret = legacyFileHandler.delete();
                        } catch (IOException e) {
                            AppLog.logThrowable(e);
                            ret = false;
                        } finally {
                            if (!ret && ExternalStorage.isInExternalSd(context, targetFile.getParentFile().getAbsolutePath())) {
                                kitkatWriteError = true;
                                // This throw inside finally replaces the normal return and aborts
                                // the whole job with kitkatWriteError set, which finishJob turns
                                // into a notice.
                                throw new IOException(context.getString(R.string.msg_failed_to_delete));
                            }
                        }
                        return ret;
                    }
                } else {
                    try {
                        ret = ExternalStorage.deleteFile(context, targetFile.getParentFile(), targetFile.getName());
                        if (ret) {
                            return true;
                        } else {
                            // After a failure in document mode, the next entry tries java.io first
                            // again. This entry is reported as not deleted.
                            useDocumentApi = false;
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                        useDocumentApi = false;
                    }
                }
            } finally {
                if (ret) {
                    if (dir) {
                        deletedDirCount++;
                    } else {
                        deletedFileCount++;
                    }
                }
            }
            return false;
        }

        /**
         * exist comes from OtgFileUtils.getIntPref for the first source, and the job proceeds only
         * when it is false. Each path is resolved to a document and wrapped in a SafFile, so
         * deleteEntry and deleteFile take the SafFile route.
         */
        private void deleteDocumentFiles() throws IOException {
            boolean exist = OtgFileUtils.getIntPref(CmdProgressDialog.this.context, (String) sourcePaths.get(0));
            if (!exist) {
                currentTotal = bytesDone = 0;
                statusTitle = CmdProgressDialog.this.context.getString(R.string.delete_job);
                totalCount = sourcePaths.size();
                doneCount = 0;
                publishProgress(new Long[]{currentTotal, bytesDone, totalCount, doneCount});
                for (int i = 0; i < sourcePaths.size(); i++) {
                    if (!running) break;
                    File srcF = new File((String) sourcePaths.get(i));
                    DocumentFile srcFile = OtgFileUtils.getDocumentFile(CmdProgressDialog.this.context, srcF, false, false, OtgFileUtils.OtgOperation.GET);
                    if (srcFile == null) {
                        // If a lookup fails, the remaining sources are skipped without an error
                        // and without the final publish, and finishJob treats the job as not
                        // failed unless nothing was deleted.
                        return;
                    }
                    SafFile mFile = new SafFile(context, srcFile.getUri(), srcFile.isDirectory(), srcFile.getName());
                    if (mFile.exists()) {
                        deleteEntry(mFile);
                    } else {
                        doneCount++;
                    }
                }
                publishProgress(new Long[]{currentTotal, bytesDone, totalCount, doneCount});
            } else {
                throw new IOException(context.getString(R.string.msg_failed_to_delete));
            }
        }

        /**
         * The parent of the first source must exist and be readable, otherwise the job fails
         * before anything is removed.
         */
        private void deleteFiles() throws IOException {
            if (sourcePaths.size() > 0 && new File((String) sourcePaths.get(0)).getParentFile() != null && new File((String) sourcePaths.get(0)).getParentFile().canRead()) {
                currentTotal = bytesDone = 0;
                statusTitle = CmdProgressDialog.this.context.getString(R.string.delete_job);
                totalCount = sourcePaths.size();
                doneCount = 0;
                publishProgress(new Long[]{currentTotal, bytesDone, totalCount, doneCount});
                // On Oreo and later, with removable storage, whole directories are first removed
                // through the document APIs, with the SAF route tried when delete permission is
                // available. Each one counts as a single item. Files, and directories that
                // couldn't be removed this way, go into removeList for the per-entry loop below.
                if (DocumentFileUtils.isAtLeastOreo() && StorageHelper.isOnRemovableStorage(new File((String) sourcePaths.get(0)))) {
                    List<String> removeList = new ArrayList<>();
                    for (String nextPath : (List<String>) sourcePaths) {
                        // Stopping here returns before the loop below and before the final
                        // publish.
                        if (!running) return;
                        File file = new File(nextPath);
                        if (file.isDirectory()) {
                            boolean deleted = false;
                            if (DocumentFileUtils.isDeletePermissionAvailable()) {
                                deleted = SafStorage.deleteViaSaf(context, file);
                            }
                            if (!deleted) {
                                deleted = DocumentFileUtils.deleteDocumentFile(context, file);
                            }
                            // Counted only for directories deleted here.
                            if (deleted) {
                                deletedDirCount++;
                                doneCount++;
                                currentName = file.getName();
                                currentTotal = bytesDone = 1;
                                publishProgress(new Long[]{1L, bytesDone, totalCount, doneCount});
                                continue;
                            }
                        }
                        removeList.add(nextPath);
                    }
                    // clear() empties the list object handed in by the caller. The field then
                    // points at the filtered list.
                    sourcePaths.clear();
                    sourcePaths = removeList;
                }
                for (int i = 0; i < sourcePaths.size(); i++) {
                    if (!running) break;
                    File f = new File((String) sourcePaths.get(i));
                    if (f.exists()) {
                        deleteEntry(f);
                    } else {
                        doneCount++;
                    }
                }
                publishProgress(new Long[]{currentTotal, bytesDone, totalCount, doneCount});
            } else {
                throw new IOException(context.getString(R.string.msg_failed_to_delete));
            }
        }

        /**
         * The target must be a readable directory and the first source's parent must be readable.
         * Each source is first renamed. If the rename fails, or the target name is taken, it is
         * copied, verified and then its source is deleted. Each source counts as one item
         * whichever path it takes.
         */
        private void moveFiles(int copyOptions) throws IOException {
            File dirF = new File(targetPath);
            if (dirF.exists() && dirF.isDirectory() && dirF.canRead() && sourcePaths.size() > 0 && new File((String) sourcePaths.get(0)).getParentFile() != null && new File((String) sourcePaths.get(0)).getParentFile().canRead()) {
                currentTotal = bytesDone = 0;
                statusTitle = CmdProgressDialog.this.context.getString(R.string.move_to_prefix) + " " + targetPath;
                totalCount = sourcePaths.size();
                doneCount = 0;
                publishProgress(new Long[]{currentTotal, bytesDone, totalCount, doneCount});
                for (int i = 0; i < sourcePaths.size(); i++) {
                    if (!running) break;
                    String target;
                    File srcFile = new File((String) sourcePaths.get(i));
                    File destFile = new File(dirF, srcFile.getName());

                    doneCount++;
                    currentTotal = bytesDone = 1;
                    currentName = srcFile.getName();
                    publishProgressThrottled(currentTotal, bytesDone, totalCount, doneCount);
                    if (srcFile.exists()) {
                        // Name conflicts are handled here only for plain files. Option 0 skips the
                        // file, 2 picks a unique name and 1 removes the existing target when both
                        // parents are writable.
                        if (!srcFile.isDirectory() && destFile.exists() && !destFile.isDirectory()) {
                            //check if file exists
                            if (copyOptions == 0) {
                                bytesDone = currentTotal;
                                publishProgressThrottled(currentTotal, bytesDone, totalCount, doneCount);
                                continue;
                            } else if (2 == copyOptions) {
                                destFile = new File(dirF, FileUtils2.makeUniqueName(destFile.getName(), destFile.getParentFile()));
                            } else if (1 == copyOptions) {
                                if (srcFile.getParentFile().canWrite() && destFile.getParentFile().canWrite()) {
                                    destFile.delete();
                                }
                            }
                        }
                        if (!destFile.exists()) {
                            // renameTo fails across volumes, for example from internal storage to
                            // the SD card, so such moves go through the copy path.
                            boolean success = srcFile.renameTo(destFile);
                            if (success) {
                                //if success return
                                bytesDone = currentTotal;
                                publishProgressThrottled(currentTotal, bytesDone, totalCount, doneCount);
                                continue;
                            }
                        }
                        // copyFile and copyDirectory count their own items, so the count taken
                        // above for this source is undone first to avoid counting it twice.
                        doneCount--;
                        // copyEntry returns "" when a file is skipped or the copy stops early. new
                        // File("") does not exist, so verify stays false and the source is kept.
                        target = copyEntry(srcFile, dirF, copyOptions);
                        if (running) {
                            boolean verify = false;
                            if (srcFile.isFile()) {
                                //if file
                                File destF = new File(target);
                                // The source is deleted only if both sides exist with equal length
                                // and isSameFile reports that they are not one file.
                                if (srcFile.exists() && destF.exists() && srcFile.length() == destF.length()) {
                                    if (!FileUtils2.isSameFile(srcFile, destF)) {
                                        verify = true;
                                    }
                                }
                            } else if (srcFile.isDirectory()) {
                                //if folder
                                long srcLen = 0;
                                long destLen = 0;
                                int srcCount = 0;
                                int destCount = 0;
                                File destFolder = new File(target);
                                LinkedList<File> list = new LinkedList<>();
                                list.add(srcFile);
                                while (!list.isEmpty() && running) {
                                    File folder = list.poll();
                                    if (folder == null) {
                                        continue;
                                    }
                                    File[] files = folder.listFiles();
                                    if (files == null) {
                                        continue;
                                    }
                                    for (File one : files) {
                                        if (!running) {
                                            break;
                                        }
                                        if (one.isDirectory()) {
                                            list.add(one);
                                        } else if (one.isFile()) {
                                            srcLen += one.length();
                                            srcCount++;
                                        }
                                    }
                                }
                                list.clear();
                                list.add(destFolder);
                                while (!list.isEmpty() && running) {
                                    File folder = list.poll();
                                    if (folder == null) continue;
                                    File[] files = folder.listFiles();
                                    if (files == null) continue;
                                    for (File one : files) {
                                        if (!running) break;
                                        if (one.isDirectory()) {
                                            list.add(one);
                                        } else if (one.isFile()) {
                                            destLen += one.length();
                                            destCount++;
                                        }
                                    }
                                }
                                // If the job is stopped mid-walk, running is false and
                                // verification fails, so no source folder is deleted from partial
                                // totals.
                                verify = running && srcFile.exists() && destFolder.exists() && (srcLen == destLen) && srcCount == destCount;
                                if (verify && !FileUtils2.isSameFile(srcFile, destFolder)) {
                                    verify = true;
                                } else {
                                    verify = false;
                                }
                            }
                            if (running && verify) {
                                // Source deletion goes through deleteFileOrDirectory, which never
                                // throws, so a leftover source does not fail the move.
                                deleteFileOrDirectory(srcFile);
                            }
                        }
                        bytesDone = currentTotal;
                        publishProgressThrottled(currentTotal, bytesDone, totalCount, doneCount);
                    }
                }
                // The "completed" status is shown only if the job was not stopped.
                if (running) {
                    if (running) {
                        currentName = "";
                        statusTitle = CmdProgressDialog.this.context.getString(R.string.completed);
                        publishProgress(new Long[]{currentTotal, bytesDone, totalCount, doneCount});
                    }
                }
                publishProgress(new Long[]{currentTotal, bytesDone, totalCount, doneCount});
            } else {
                throw new IOException(context.getString(R.string.msg_failed_to_move));
            }
        }

        /**
         * Called from finishJob for delete jobs. Zero deletions set hasError, so finishJob then
         * takes its failure branch and cancels the dialog. Each format string takes the directory
         * count and then the file count.
         */
        private void showResultMessage() {
            String msg = "";
            try {
                if (deletedDirCount == 0 && deletedFileCount == 0) {
                    hasError = true;
                }
                if (hasError) {
                    msg = String.format(context.getString(R.string.deleted_n_directories_and_n_files_and_failed), deletedDirCount, deletedFileCount);
                } else {
                    if (isCancelled()) {
                        msg = String.format(context.getString(R.string.deleted_n_directories_and_files_and_canceled), deletedDirCount, deletedFileCount);
                    } else {
                        msg = String.format(context.getString(R.string.deleted_n_directories_and_n_files), deletedDirCount, deletedFileCount);
                    }
                }
                if (msg.length() > 0) {
                    Toasts.showToastDuration(CmdProgressDialog.this.context, msg, Toast.LENGTH_SHORT);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }

        /**
         * Copies breadth first with two queues kept in step: each queued source folder has its
         * matching target path queued at the same time. Every folder counts as one item, and its
         * child count is added to totalCount. Files are copied as they are found and subfolders
         * are queued. The walk stops between folders or children when running clears.
         */
        private void copyDirectory(File sourceLocation, File targetLocation, FileFilter filter, int copyOptions, boolean recursive, boolean preserveMetadata) throws IOException {
            LinkedList<File> sources = new LinkedList<>();
            sources.add(sourceLocation);
            Queue<String> targets = new LinkedList<>();
            targets.add(targetLocation.getAbsolutePath());
            while (!sources.isEmpty()) {
                if (!running) return;
                File sourceFolder = sources.poll();
                String targetFolderAbsPath = targets.poll();
                if (sourceFolder != null && targetFolderAbsPath != null) {
                    File targetFolder = new File(targetFolderAbsPath);
                    doneCount++;
                    currentTotal = targetFolder.length();
                    bytesDone = 0;
                    currentName = targetFolder.getName();
                    publishProgressThrottled(currentTotal, bytesDone, totalCount, doneCount);

                    boolean success = true;
                    if (!targetFolder.exists()) {
                        // On the document route, an existing folder is looked up first. Otherwise
                        // it is created and looked up again, so it becomes a SafFile for the
                        // checks that follow. Any failure aborts the job.
                        if (OtgFileUtils.needsDocumentApi(targetFolderAbsPath)) {
                            DocumentFile documentFile = OtgFileUtils.getExistingDocument(CmdProgressDialog.this.context, targetFolder);
                            if (documentFile != null) {
                                targetFolder = new SafFile(context, documentFile.getUri(), true, targetFolder.getName());
                            }
                            try {
                                if (!targetFolder.exists()) {
                                    success = OtgFileUtils.createDirectory(CmdProgressDialog.this.context, targetFolder);
                                    if (success) {
                                        try {
                                            documentFile = OtgFileUtils.getExistingDocument(CmdProgressDialog.this.context, targetFolder);
                                            if (documentFile != null) {
                                                targetFolder = new SafFile(context, documentFile.getUri(), true, targetFolder.getName());
                                            }
                                        } catch (Exception e) {
                                            AppLog.logThrowable(e);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                                success = false;
                            }
                            if (!success) {
                                throw new IOException(context.getString(R.string.msg_failed_to_copy));
                            }
                        } else {
                            // On Lollipop and later, a failed mkdirs on the external SD card first
                            // requests access if needed. It then switches to the document route
                            // when ExternalStorage.makeDirectory makes the folder.
                            if (!useDocumentApi) {
                                success = targetFolder.mkdirs();
                                if (!success) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        if (ExternalStorage.isInExternalSd(CmdProgressDialog.this.context, targetFolder.getParentFile().getAbsolutePath())) {
                                            try {
                                                if (!DocumentFileUtils.canCreateInDirectory(context, targetFolder.getParentFile())) {
                                                    //request
                                                    ExternalStorage.requestFileAccess(context, targetFolder);
                                                    grantRequested = true;
                                                    throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                                                }
                                                success = ExternalStorage.makeDirectory(context, targetFolder);
                                            } catch (Exception e) {
                                                AppLog.logThrowable(e);
                                            }
                                            if (success) {
                                                useDocumentApi = true;
                                            } else {
                                                throw new IOException(context.getString(R.string.msg_failed_to_copy));
                                            }
                                        }
                                    } else {
                                        // Before Lollipop there is no fallback on the SD card: the
                                        // job aborts and kitkatWriteError drives the notice in
                                        // finishJob.
                                        if (ExternalStorage.isInExternalSd(CmdProgressDialog.this.context, targetFolder.getParentFile().getAbsolutePath())) {
                                            kitkatWriteError = true;
                                            throw new IOException(context.getString(R.string.kitkat_file_write_permission_error));
                                        }
                                    }
                                }
                            } else {
                                try {
                                    success = ExternalStorage.makeDirectory(context, targetFolder);
                                } catch (Exception e) {
                                    AppLog.logThrowable(e);
                                    success = false;
                                }
                                if (!success) {
                                    useDocumentApi = false;
                                    throw new IOException(context.getString(R.string.msg_failed_to_copy));
                                }
                            }
                        }
                        // Timestamps are copied only onto folders created by this call, never onto
                        // existing ones.
                        if (preserveMetadata) {
                            targetFolder.setLastModified(sourceFolder.lastModified());
                        }
                    }
                    File[] children = sourceFolder.listFiles();
                    if (children != null) {
                        // Directories listed here raise the item total as the walk goes on.
                        totalCount += children.length;
                        for (File sourceFile : children) {
                            if (!running) return;
                            if (sourceFile.isDirectory()) {
                                sources.add(sourceFile);
                                targets.add(targetFolder.getAbsolutePath() + File.separator + sourceFile.getName());
                            } else if (sourceFile.isFile()) {
                                File targetFile = new File(targetFolder, sourceFile.getName());
                                copyFile(sourceFile, targetFile, copyOptions, preserveMetadata);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns the absolute path of the written file, or "" when the file was skipped or the
         * copy stopped early. The input is opened with java.io or, for a SafFile, through
         * OtgFileUtils. A target that doesn't exist as a plain file is looked up as a document. On
         * a name conflict, option 0 skips the file, 2 picks a unique name and any other value
         * writes over the target.
         */
        private String copyFile(File sourceFile, File targetFile, int copyOptions, boolean preserveMetadata) throws IOException {
            doneCount++;
            bytesDone = 0;
            currentTotal = sourceFile.length();
            currentName = sourceFile.getName();
            publishProgressThrottled(currentTotal, bytesDone, totalCount, doneCount);

            InputStream is = null;
            OutputStream os = null;
            try {
                is = new FileInputStream(sourceFile);
            } catch (Exception e) {
                if (sourceFile instanceof SafFile) {
                    is = OtgFileUtils.openInputStream(CmdProgressDialog.this.context, sourceFile);
                }
            }
            if (is != null) {
                File destFile = targetFile;
                if (!targetFile.exists()) {
                    //check using documentfile
                    if (OtgFileUtils.needsDocumentApi(targetFile.getAbsolutePath())) {
                        DocumentFile documentFile = OtgFileUtils.getDocumentFile(CmdProgressDialog.this.context, targetFile, false, false, OtgFileUtils.OtgOperation.GET);
                        if (documentFile != null) {
                            destFile = new SafFile(context, documentFile.getUri(), false, targetFile.getName());
                        }
                    }
                }
                if (destFile.exists()) {
                    if (copyOptions == 0) {
                        bytesDone = currentTotal;
                        publishProgressThrottled(currentTotal, bytesDone, totalCount, doneCount);
                        is.close();
                        return "";
                    } else if (2 == copyOptions) {
                        //auto rename
                        destFile = new File(destFile.getParentFile(), FileUtils2.makeUniqueName(destFile.getName(), destFile.getParentFile()));
                    }
                } else {
                    // Missing parent folders are created only when the parent path is readable.
                    if (destFile.getParentFile() != null && destFile.getParentFile().canRead()) {
                        destFile.getParentFile().mkdirs();
                    }
                }
                try {
                    // In document mode, a failure from ExternalStorage is caught here and clears
                    // the mode. It never reaches the fallback catch below, so os stays null and
                    // the copy error is thrown.
                    if (!useDocumentApi) {
                        os = new FileOutputStream(destFile);
                    } else {
                        try {
                            os = ExternalStorage.openOutputStream(CmdProgressDialog.this.context, destFile.getParentFile(), destFile.getName());
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                            useDocumentApi = false;
                        }
                    }
                } catch (Exception ex) {
                    if (OtgFileUtils.needsDocumentApi(destFile.getAbsolutePath())) {
                        try {
                            if (destFile instanceof SafFile && destFile.exists()) {
                                os = OtgFileUtils.openOutputStream(CmdProgressDialog.this.context, destFile);
                            } else {
                                // A one-element array works as an out parameter that receives the
                                // created document. destFile is then rewrapped as a SafFile so the
                                // size check and timestamp act on the new document.
                                DocumentFile[] modes = new DocumentFile[1];
                                os = OtgFileUtils.openOutputStreamCreating(CmdProgressDialog.this.context, destFile, modes);
                                destFile = new SafFile(context, modes[0].getUri(), false, destFile.getName());
                            }
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (ExternalStorage.isInExternalSd(CmdProgressDialog.this.context, destFile.getParentFile().getAbsolutePath())) {
                            try {
                                if (!safPermissionRequested) {
                                    safPermissionRequested = true;
                                    if (!DocumentFileUtils.canCreateInDirectory(context, destFile.getParentFile())) {
                                        //request
                                        ExternalStorage.requestFileAccess(context, destFile);
                                        grantRequested = true;
                                        throw new Exception(context.getString(R.string.lollipop_file_write_permission_error));
                                    }
                                }
                                os = ExternalStorage.openOutputStream(CmdProgressDialog.this.context, destFile.getParentFile(), destFile.getName());
                                useDocumentApi = true;
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                            }
                        }
                    } else {
                        //pre lollipop
                        legacyFileHandler = new ContentResolverFile(CmdProgressDialog.this.context.getContentResolver(), destFile);
                        try {
                            os = legacyFileHandler.openOutputStream();
                        } catch (IOException e) {
                            AppLog.logThrowable(e);
                            os = null;
                        } finally {
                            // A pre-Lollipop SD write that yields no stream sets kitkatWriteError.
                            // The job still fails with the copy error just below.
                            if (os == null && ExternalStorage.isInExternalSd(CmdProgressDialog.this.context, destFile.getParentFile().getAbsolutePath())) {
                                kitkatWriteError = true;
                            }
                        }
                    }
                }
                // The input stream is closed before throwing, because no finally block covers it
                // yet.
                if (os == null) {
                    is.close();
                    throw new IOException(context.getString(R.string.msg_failed_to_copy));
                }
                // Write the file
                int numBytes;
                int count = 0;
                try {
                    // Progress is offered every fifth buffer and the throttle limits it further.
                    // For example, a 1,000,000-byte file read with a 64535-byte buffer takes 16
                    // reads, and updates are offered on reads 0, 5, 10 and 15.
                    while ((numBytes = is.read(buffer)) != -1) {
                        if (!running) break;
                        os.write(buffer, 0, numBytes);
                        bytesDone += numBytes;
                        if (count % 5 == 0) {
                            publishProgressThrottled(currentTotal, bytesDone, totalCount, doneCount);
                        }
                        count++;
                    }
                } finally {
                    // Prevent resource leaks by always closing both streams!
                    is.close();
                    os.close();
                }
                // A stopped copy skips the size check and returns "", which a move's verification
                // treats as not copied.
                if (!running) {
                    return "";
                }
                //validate size
                if (sourceFile.length() != destFile.length()) {
                    throw new IOException("Failed to copy full contents from '" + sourceFile + "' to '" + destFile + "'");
                }
                bytesDone = currentTotal;
                publishProgressThrottled(currentTotal, bytesDone, totalCount, doneCount);

                if (preserveMetadata) {
                    destFile.setLastModified(sourceFile.lastModified());
                }
                // This path is what moveFiles reads back to verify a copied file.
                return destFile.getAbsolutePath();
            } else {
                throw new IOException(context.getString(R.string.msg_failed_to_copy));
            }
        }

        /**
         * Delete a single file or a directory
         */
        public void deleteSingleFile(File targetFileOrDirectory) throws IOException {
            // Deletes one file, or hands a directory to deleteRecursively. A delete that fails on
            // an existing file tries the external SD route, but on Lollipop and later only once
            // access has already been requested. A missing file throws FileNotFoundException, and
            // other failures throw IOException.
            if (!running) {
                return;
            }

            if (!targetFileOrDirectory.isDirectory()) {
                // Single file deletion
                boolean exist = targetFileOrDirectory.exists();
                if (!targetFileOrDirectory.delete()) {
                    if (!exist) {
                        throw new FileNotFoundException("File does not exist: " + targetFileOrDirectory);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (ExternalStorage.isInExternalSd(CmdProgressDialog.this.context, targetFileOrDirectory.getParentFile().getAbsolutePath())) {
                            //check if in external sd card
                            if (safPermissionRequested) {
                                boolean ret = ExternalStorage.deleteFile(context, targetFileOrDirectory.getParentFile(), targetFileOrDirectory.getName());
                                if (ret) {
                                    return;
                                }
                            }
                        }
                    } else {
                        if (ExternalStorage.isInExternalSd(CmdProgressDialog.this.context, targetFileOrDirectory.getParentFile().getAbsolutePath())) {
                            legacyFileHandler = new ContentResolverFile(CmdProgressDialog.this.context.getContentResolver(), targetFileOrDirectory);
                            try {
                                if (legacyFileHandler.delete()) return;
                            } catch (IOException e) {
                                AppLog.logThrowable(e);
                            }
                        }
                    }
                    String message = "Unable to delete file: " + targetFileOrDirectory;
                    throw new IOException(message);
                }
            } else {
                // Directory
                deleteRecursively(targetFileOrDirectory);
            }
        }

        /**
         * Delete a directory and its contents
         */
        public void deleteRecursively(File targetLocation) throws IOException {
            // Recurses through deleteDirectoryContents and deleteSingleFile, emptying a folder
            // before removing it. A folder that is already gone counts as done.
            if (!running) {
                return;
            }

            if (!targetLocation.exists()) {
                return;
            }

            deleteDirectoryContents(targetLocation);

            if (!targetLocation.delete()) {
                String message = "Unable to delete directory " + targetLocation + ".";
                throw new IOException(message);
            }
        }

        /**
         * Used by moveFiles to remove a verified source, and never throws. Errors while emptying a
         * directory are ignored, and the folder delete is then tried anyway. On Lollipop and
         * later, an external SD path gets its access check and request once, and the result of
         * ExternalStorage.deleteFile is returned. The permission exception thrown here is
         * swallowed by the outer catch, so the method returns false.
         */
        public boolean deleteFileOrDirectory(File targetLocation) {
            if (null == targetLocation || !running) return false;

            try {
                // Delete the directory contents first
                if (targetLocation.isDirectory()) {
                    deleteDirectoryContents(targetLocation);
                }
            } catch (Exception ignore) {
            }

            try {
                // Attempt to delete the file
                boolean ret = targetLocation.delete();
                if (ret) {
                    return true;
                }

                //LOLLIPOP
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (ExternalStorage.isInExternalSd(context, targetLocation.getParentFile().getAbsolutePath())) {
                        if (!safPermissionRequested) {
                            safPermissionRequested = true;
                            if (!DocumentFileUtils.canCreateInDirectory(context, targetLocation.getParentFile())) {
                                //request to grant permission to write in the folder
                                ExternalStorage.requestFileAccess(context, targetLocation);
                                grantRequested = true;
                                throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                            }
                        }
                        if (safPermissionRequested) {
                            ret = ExternalStorage.deleteFile(context, targetLocation.getParentFile(), targetLocation.getName());
                        } else {
                            ret = true;
                        }
                        return ret;
                    }
                } else {
                    if (ExternalStorage.isInExternalSd(context, targetLocation.getParentFile().getAbsolutePath())) {
                        legacyFileHandler = new ContentResolverFile(context.getContentResolver(), targetLocation);
                        try {
                            ret = legacyFileHandler.delete();
                        } catch (IOException e) {
                            AppLog.logThrowable(e);
                            ret = false;
                        }
                        return ret;
                    }
                }
            } catch (Exception ignore) {
            }

            return false;
        }

        /**
         * Delete the contents of a directory, continuing past single failures
         */
        public void deleteDirectoryContents(File file) throws IOException {
            // Every child is attempted even when some fail. Only the last IOException is kept and
            // thrown after the loop. A missing or non-directory argument is rejected with
            // IllegalArgumentException.
            if (!running) {
                return;
            }

            if (!file.exists()) {
                throw new IllegalArgumentException(file + " does not exist");
            }
            if (!file.isDirectory()) {
                throw new IllegalArgumentException(file + " is not a directory");
            }

            File[] files = file.listFiles();
            if (files == null) {
                throw new IOException("Failed to list contents of " + file);
            }
            IOException exception = null;
            for (int i = 0; i < files.length; i++) {
                if (!running) break;
                File f = files[i];
                try {
                    deleteSingleFile(f);
                } catch (IOException ioe) {
                    // Save the exception and continue deleting the rest of the files
                    exception = ioe;
                }
            }
            if (exception != null) {
                throw exception;
            }
        }

        /**
         * Files are copied into destFolder under their own name, or straight onto destFolder when
         * it isn't a directory. Directories go to destFolder/name, with a unique folder name under
         * option 2, and keep timestamps. Returns the new path, or "" when stopped, skipped or when
         * the entry is neither a file nor a directory.
         */
        public String copyEntry(File srcFile, File destFolder, int copyOptions) throws IOException {
            if (!running) return "";
            String newPath = "";
            if (srcFile.isFile()) {
                if (destFolder.isDirectory()) {
                    String absName = destFolder.getPath() + File.separator + srcFile.getName();
                    File destFile = new File(absName);
                    newPath = copyFile(srcFile, destFile, copyOptions, true);
                } else {
                    newPath = copyFile(srcFile, destFolder, copyOptions, true);
                }
            } else if (srcFile.isDirectory()) {
                String folderName = srcFile.getName();
                if (2 == copyOptions) {
                    folderName = FileUtils2.makeUniqueNameInFolder(folderName, destFolder);
                }
                File destFile = new File(destFolder, folderName);
                copyDirectory(srcFile, destFile, null, copyOptions, false, true);
                newPath = destFile.getAbsolutePath();
            }
            return newPath;
        }

        /**
         * Files go straight to deleteFile. Directories are walked breadth first: files are deleted
         * as they are found, and folders are collected in visit order. Each listing adds its size
         * to totalCount. Directories always return false, even when fully deleted.
         */
        public boolean deleteEntry(File targetLocation) throws IOException {
            if (null == targetLocation || !running) return false;

            if (targetLocation.isFile()) {
                return deleteFile(targetLocation);
            } else if (targetLocation.isDirectory()) {
                ArrayList<File> fileList = new ArrayList<>();
                LinkedList<File> list = new LinkedList<>();
                list.add(targetLocation);
                fileList.add(targetLocation);
                while (!list.isEmpty() && running) {
                    File folder = list.poll();
                    if (folder == null) {
                        continue;
                    }
                    File[] files = folder.listFiles();
                    if (files == null) {
                        continue;
                    }
                    totalCount += files.length;
                    for (File one : files) {
                        if (one.isDirectory()) {
                            list.add(one);
                            fileList.add(one);
                        } else if (one.isFile()) {
                            deleteEntry(one);
                        }
                        if (!running) break;
                    }
                }
                // delete folders deepest first, continuing even if one fails
                for (int i = fileList.size() - 1; i >= 0; i--) {
                    if (!running) return false;
                    File sourceFile = fileList.get(i);
                    deleteFile(sourceFile);
                }
            }
            return false;
        }

        /**
         * Publishes at most once a second and drops the other calls. lastUpdateTime starts at 0,
         * so the first call always goes through. Callers follow up with unthrottled
         * publishProgress calls so the final counts are always shown.
         */
        private void publishProgressThrottled(Long... values) {
            if ((System.currentTimeMillis() - lastUpdateTime) > (1000)) {
                publishProgress(values);
                lastUpdateTime = System.currentTimeMillis();
            }
        }
        private long lastUpdateTime = 0;
    }

}
