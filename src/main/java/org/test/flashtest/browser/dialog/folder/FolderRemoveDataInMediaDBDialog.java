/*
 * Clears MediaStore image records for the files of one folder and then rescans them. createAndShow
 * fills the callback, folder and recursive flag before show, because show runs onCreate, which
 * builds and starts a RemoveMediaTask from that folder. The task queries image rows whose path
 * starts with the folder, queues updates that zero the dates and empty the path, applies them in
 * one batch with a null-path fallback, and hands the touched paths to a media scan. The shared
 * finished flag decides which of completion (true), the cancel button (false) or cancel/stop
 * (null) reaches the callback.
 */
package org.test.flashtest.browser.dialog.folder;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import callback.ResultCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.dialog.DialogHelper;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.mediascan.MediaScanThread;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ThemeUtils;

public class FolderRemoveDataInMediaDBDialog extends RoundCornerDialog implements View.OnClickListener,
        DialogInterface.OnCancelListener {
    private static final String LOG_TAG = "FolderRemoveDataInMediaDBDialog";

    static String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Receives true when the task completes, false from the cancel button and null when the dialog
     * is cancelled or stopped first.
     */
    private ResultCallback callback;

    /**
     * Set by whichever path reports first; completion and onCancel check it before calling the
     * callback.
     */
    private AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * true selects every existing file anywhere below the folder; false selects only files
     * directly inside it.
     */
    private boolean recursive = false;

    private TextView infoText = null;

    private Button openButton = null;

    private Button cancelButton = null;

    private RemoveMediaTask removeTask;

    private ProgressBar progressBar;

    private File folder;

    private Context context;

    public FolderRemoveDataInMediaDBDialog(Context context) {
        super(context);
        this.context = context;
        setOnCancelListener(this);
    }

    /**
     * requestFeature runs before show because Android rejects window features once content is set;
     * folder must be assigned before show since onCreate dereferences it.
     */
    public static FolderRemoveDataInMediaDBDialog createAndShow(final Context context, final String title, File openFolder,
            boolean recursiveDelete, final ResultCallback callback) {
        final FolderRemoveDataInMediaDBDialog dialog = new FolderRemoveDataInMediaDBDialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.callback = callback;
        dialog.folder = openFolder;
        dialog.recursive = recursiveDelete;
        dialog.setTitle(title);
        dialog.show();
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (finished.get() == false) {
            finished.set(true);
            if (removeTask != null) {
                removeTask.stopTask();
            }
            callback.run(null);
        }
    }

    @Override
    public void onClick(View v) {
        if (openButton == v) {
            if (removeTask == null) {
                removeTask = new RemoveMediaTask(context, folder.getAbsolutePath());
                removeTask.startTask((Void) null);
            }
        } else if (cancelButton == v) {
            // Set before stopping the task so a later onPostExecute skips its true report, and so
            // the onStop caused by dismiss reports nothing more.
            finished.set(true);
            if (removeTask != null) {
                removeTask.stopTask();
            }
            callback.run(false);
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.folder_remove_data_in_medaidb_dialog);

        // adjust dialog icon
        int iconRes = DialogHelper.getInfoIcon(0);
        if (ThemeUtils.isLightTheme(getContext())) {
            iconRes = DialogHelper.getInfoIcon(2);
        }
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconRes);

        progressBar = (ProgressBar) findViewById(R.id.loadingBar);
        infoText = (TextView) findViewById(R.id.infotext1);
        openButton = (Button) findViewById(R.id.openBtn);
        openButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(this);

        // While the task runs, only the progress bar and the cancel button are visible.
        progressBar.setVisibility(View.VISIBLE);
        openButton.setVisibility(View.INVISIBLE);
        cancelButton.setText(R.string.cancel);
        infoText.setText(R.string.reading_a_file);

        // start RemoveMediaTask
        removeTask = new RemoveMediaTask(context, folder.getAbsolutePath());
        removeTask.startTask((Void) null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        onCancel(this);
    }

    /**
     * Background worker: doInBackground collects matching rows and applies the updates, and
     * onPostExecute closes the dialog. Its three lists are filled together by queueDelete and
     * emptied by applyPendingOperations.
     */
    class RemoveMediaTask extends CommonTask<Void, Void, Void> {

        /**
         * volatile because stopTask writes it from the dialog side while the background loop reads
         * it.
         */
        volatile boolean cancelled = false;

        String folderPath;

        ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<ContentProviderOperation>();

        /**
         * Holds the same updates as pendingOperations but with a null path; it is used only if the
         * first batch throws.
         */
        ArrayList<ContentProviderOperation> fallbackOperations = new ArrayList<ContentProviderOperation>();

        /**
         * Paths of queued files, handed to the media scan after a successful batch.
         */
        ArrayList<String> scannedPaths = new ArrayList<String>();

        /**
         * Held weakly so the task does not keep the context alive; each step returns early once it
         * is gone.
         */
        WeakReference contextRef;

        public RemoveMediaTask(Context context, String folderPath) {
            contextRef = new WeakReference(context);
            this.folderPath = folderPath;
        }

        @Override
        protected Void doInBackground(Void... params) {
            removeMediaRecordsFromMediaDBSync();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Reports true only if no cancel came first; a dismiss failing with
            // IllegalArgumentException is logged and the callback still runs.
            if (finished.get() == false) {
                finished.set(true);
                try {
                    dismiss();
                } catch (IllegalArgumentException e) {
                    AppLog.logThrowable(e);
                }
                callback.run(true);
            }
        }

        /**
         * Queues the DB update operations that clear the media record of the given id.
         * 
         * @param id
         * @param file
         */
        private void queueDelete(String id, File file) {
            try {
                // Recorded before the operations are built, so the path stays queued for scanning
                // even if building them throws.
                scannedPaths.add(file.getAbsolutePath());

                Uri artUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // The id comes from getInt, so the selection is a plain numeric match such as
                // _id=42.
                String artWhere = MediaStore.Images.Media._ID + "=" + id;

                pendingOperations.add(ContentProviderOperation.newUpdate(artUri)
                        .withSelection(artWhere, null)
                        .withValue(MediaStore.Images.Media.DATE_TAKEN, 0L)
                        .withValue(MediaStore.Images.Media.DATE_MODIFIED, 0L)
                        .withValue(MediaStore.Images.Media.DATA, "")
                        .build());

                // fallback set with a null path, applied when the first batch fails
                try {
                    fallbackOperations.add(ContentProviderOperation.newUpdate(artUri)
                            .withSelection(artWhere, null)
                            .withValue(MediaStore.Images.Media.DATE_TAKEN, 0L)
                            .withValue(MediaStore.Images.Media.DATE_MODIFIED, 0L)
                            .withValue(MediaStore.Images.Media.DATA, null)
                            .build());
                } catch (Exception e1) {
                    AppLog.logThrowable(e1);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }

        /**
         * Applies the primary batch; if it throws and the task is not cancelled, it tries the
         * fallback batch instead. A media scan follows only when a batch returned results, and the
         * finally clears all three lists on every path, including the early return.
         */
        private void applyPendingOperations() {
            boolean mediaUpdated = false;
            try {
                if (contextRef.get() == null) {
                    return;
                }

                synchronized (this) {
                    if (pendingOperations.size() > 0) {
                        final ContentResolver contentResolver = ((Context) contextRef.get()).getContentResolver();
                        ContentProviderResult[] cpResults = null;
                        cpResults = contentResolver.applyBatch(MediaStore.AUTHORITY, pendingOperations);
                        // Success means a non-empty result array; only the first result is logged.
                        if (cpResults != null && cpResults.length > 0) {
                            AppLog.logDebug(getLogTag(), "" + cpResults[0]);
                            mediaUpdated = true;
                        }
                    }

                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
                if (cancelled == false) {
                    try {
                        // The fallback runs only when primary operations were queued and at least
                        // one fallback operation was built.
                        if (pendingOperations.size() > 0 && fallbackOperations.size() > 0) {
                            final ContentResolver contentResolver = ((Context) contextRef.get()).getContentResolver();
                            ContentProviderResult[] cpResults = null;
                            cpResults = contentResolver.applyBatch(MediaStore.AUTHORITY, fallbackOperations);
                            if (cpResults != null && cpResults.length > 0) {
                                AppLog.logDebug(getLogTag(), "" + cpResults[0]);
                                mediaUpdated = true;
                            }
                        }
                    } catch (Exception e1) {
                        AppLog.logThrowable(e1);
                    }
                }
            } finally {
                if (mediaUpdated) {
                    MediaScanThread mediaScanThread = new MediaScanThread();
                    mediaScanThread.addPaths(scannedPaths);
                    mediaScanThread.awaitCompletionIf(false);
                }

                scannedPaths.clear();
                pendingOperations.clear();
                fallbackOperations.clear();
            }
        }

        /**
         * Runs on the background thread: it reads the matching rows, queues updates, then applies
         * them unless cancelled. A failed query leaves the cursor null, so nothing is queued.
         */
        private void removeMediaRecordsFromMediaDBSync() {
            if (contextRef.get() == null) {
                return;
            }
            final int dirPathLen = folderPath.length();
            final ContentResolver contentResolver = ((Context) contextRef.get()).getContentResolver();
            final String[] columns = new String[] {
                ImageColumns.BUCKET_DISPLAY_NAME, ImageColumns._ID, ImageColumns.DATA, ImageColumns.DATE_TAKEN
            };
            // A prefix match: for "/sdcard/DCIM" the pattern is '/sdcard/DCIM%', which also
            // matches sibling folders such as /sdcard/DCIM2, so the path checks below narrow it.
            final String where = ImageColumns.DATA + " like " + DatabaseUtils.sqlEscapeString(folderPath + "%");
            final String orderBy = ImageColumns.DATA + " ASC";

            Cursor c = null;

            try {
                c = MediaStore.Images.Media.query(contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                        where, orderBy);
            } catch (Exception e1) {
                AppLog.logThrowable(e1);
            }

            if (c != null) {
                String mediaId;
                String name;
                int mediaPathColIdx = -1, idColIdx = -1, nameColIdx = -1, dtColIdx = -1;
                nameColIdx = c.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME);
                idColIdx = c.getColumnIndex(ImageColumns._ID);
                mediaPathColIdx = c.getColumnIndex(ImageColumns.DATA);
                dtColIdx = c.getColumnIndex(ImageColumns.DATE_TAKEN);

                try {
                    while (c.moveToNext()) {
                        // Cancellation is checked on each row; once cancelled, the rows already
                        // queued are never applied because applyPendingOperations is skipped.
                        if (cancelled) {
                            break;
                        }
                        name = c.getString(nameColIdx);
                        mediaId = c.getInt(idColIdx) + "";
                        String mediaPath = c.getString(mediaPathColIdx);
                        String datetaken = c.getString(dtColIdx);

                        // Rows without a bucket display name are skipped.
                        if (name == null || name.length() == 0) {
                            continue;
                        }
                        File mediaFile = new File(mediaPath);
                        boolean fileExist = mediaFile.exists();
                        if (recursive) {
                            // The path must start with the folder plus a separator, e.g.
                            // /sdcard/DCIM/ accepts /sdcard/DCIM/Camera/a.jpg but rejects
                            // /sdcard/DCIM2/b.jpg.
                            if (fileExist && mediaPath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator)) {
                                queueDelete(mediaId, mediaFile);
                            }
                        } else {
                            // only files directly inside the folder
                            if (mediaPath.length() > dirPathLen && folderPath.equals(mediaFile.getParentFile().getAbsolutePath())) {
                                if (fileExist) {
                                    queueDelete(mediaId, mediaFile);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                } catch (OutOfMemoryError e) {
                    AppLog.logThrowable(e);
                }

                try {
                    c.close();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }

            if (cancelled == false) {
                applyPendingOperations();
            }
        }

        /**
         * cancel(false) does not interrupt the thread; the flag stops the row loop and the apply
         * step. Repeated calls do nothing.
         */
        public void stopTask() {
            if (cancelled == false) {
                cancel(false);
                cancelled = true;
            }

        }
    }
}
