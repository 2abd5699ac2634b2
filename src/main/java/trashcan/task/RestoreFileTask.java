/*
 * Moves items out of the trash in a background task while a cancellable progress dialog shows
 * counts. A file is restored directly, and a folder is walked breadth-first so that each of its
 * files is restored. totalCount grows as folders reveal children and processedCount rises per
 * restored item; both are pushed to the dialog. For some media files, MediaStore delete operations
 * are queued and applied in batches of up to 100, with a final flush. The first failure or a stop
 * ends the run, and exception text is shown as a toast afterwards unless the task was stopped.
 */
package trashcan.task;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

import app.storage2.FileUtils;
import app.storage2.RecycleBinManager;

import recyclebin.RecycleBinEntry;
import recyclebin.RecycleTarget;
import recyclebin.NamedFile;
import recyclebin.TrashEntry;

@Deprecated
public class RestoreFileTask extends CommonTask<Void, Integer, Void> {
    private Context context;
    /**
     * Shared by the UI thread, through the dialog and stopTask, and the background thread; it is
     * also passed to moveTo so a move can observe a stop.
     */
    private AtomicBoolean cancelled;
    private ProgressDialog progressDialog;
    private RecycleBinManager trashManager;

    /**
     * Starts at the number of top-level items and grows as folder contents are discovered.
     */
    private int totalCount;
    private int processedCount;
    private String errorMessage;
    private List items;
    /**
     * Pending MediaStore operations, added in restoreItem and applied by flushBatch.
     */
    private ArrayList batchOperations;
    private String resultTag;

    public RestoreFileTask(Context context, List items) {
        this.context = context;
        this.items = items;
        cancelled = new AtomicBoolean(false);
        trashManager = new RecycleBinManager();
        batchOperations = new ArrayList();
        resultTag = RestoreFileTask.class.getSimpleName();
        totalCount = items.size();
    }

    private void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void flushBatch() {
        if (batchOperations.size() > 0) {
            try {
                ContentProviderResult[] results = ImageViewerApp.getInstance().getContentResolver().applyBatch(MediaStore.AUTHORITY, batchOperations);
                if (results != null && results.length > 0) {
                    AppLog.logDebug(resultTag, "" + results[0].count);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            // The batch is cleared whether applyBatch succeeded or threw, so failed operations are
            // dropped rather than retried.
            batchOperations.clear();
        }
    }

    private boolean isStopped() {
        return cancelled.get() || isCancelled();
    }

    private void showProgressDialog(int maxCount) {
        progressDialog = ProgressDialog.show(context, context.getString(R.string.msg_wait_a_moment), "");
        progressDialog.setMessage(context.getString(R.string.msg_wait_a_moment));
        progressDialog.setIndeterminate(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        // The initial max is the top-level count; onProgressUpdate replaces it as totalCount
        // grows.
        progressDialog.setMax(maxCount);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    // Cancelling the dialog, for example with back, routes to stopTask.
                    stopTask();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
    }

    private boolean restoreDirectory(RecycleBinEntry trashedFile) throws IOException {
        boolean restoredSomething = false;
        RecycleBinEntry[] trashedChildren;

        // Folders wait in this FIFO queue, so the walk goes breadth-first.
        LinkedList<RecycleBinEntry> dirlist = new LinkedList<>();
        dirlist.add(trashedFile);

        while (dirlist.size() > 0) {
            RecycleBinEntry dir = dirlist.removeFirst();

            trashedChildren = dir.listChildren();
            // A folder with no children, or one whose listing returns null, is restored as a
            // single item.
            if (trashedChildren == null || trashedChildren.length <= 0) {
                restoredSomething = restoreItem(dir);
                if (!restoredSomething) {
                    return false;
                }
                continue;
            }

            // e.g. a single top-level folder holding three files raises totalCount from 1 to 4,
            // while processedCount ends at 3.
            totalCount += trashedChildren.length;
            publishProgress(totalCount, processedCount);
            for (RecycleBinEntry trashedChild : trashedChildren) {
                if (!trashedChild.isFolder()) {
                    restoredSomething = restoreItem(trashedChild);
                    if (!restoredSomething) {
                        return false;
                    }
                } else {
                    // Subfolders are queued rather than restored, and their children are handled
                    // when the queue reaches them.
                    dirlist.add(trashedChild);
                }
                if (isStopped()) {
                    return false;
                }
            } // for end
        } // while end
        return true;
    }

    private boolean restoreItem(RecycleBinEntry trashedItem) throws IOException {
        processedCount++;
        publishProgress(totalCount, processedCount);

        // Conflicts at the destination use the Rename policy; a false result ends the whole run.
        boolean restoredSomething = trashedItem.moveTo(RecycleTarget.ConflictPolicy.Rename, cancelled);
        if (restoredSomething) {
            try {
                if (FileUtils.isMediaFile(trashedItem.getFile())) {
                    // A delete of the MediaStore row whose DATA equals this path is queued only
                    // when no file exists at the path after the move and
                    // FileUtils2.isAndroidMarshmallowOrLater() is false; otherwise the file goes
                    // to removeFileOrFolder.
                    if (!trashedItem.getFile().exists() && !FileUtils2.isAndroidMarshmallowOrLater()) {
                        Uri uri = MediaStore.Files.getContentUri("external");
                        batchOperations.add(ContentProviderOperation.newDelete(uri)
                                .withSelection(MediaStore.Files.FileColumns.DATA + "=?", new String[]{
                                        trashedItem.getFile().getPath(),
                                })
                                .build());

                        // Queued operations are applied every 100 to keep each batch bounded.
                        if (batchOperations.size() >= 100) {
                            flushBatch();
                        }
                    } else {
                        trashManager.removeFileOrFolder(trashedItem.getFile());
                    }
                }
                if (FileUtils.isMediaFile(trashedItem.getFile())) {
                    trashManager.removeFileOrFolder(new File(trashedItem.getName()));
                }
            } catch (IOException e) {
                AppLog.logThrowable(e);
            }
        }

        return restoredSomething;
    }

    /**
     * restore trashed items
     */
    public boolean restoreItems(List trashedItems) {
        // A null or empty list counts as failure.
        if (trashedItems == null || trashedItems.size() == 0)
            return false;

        if (isStopped())
            return false;

        try {
            // Each element is cast to TrashEntry; any other element type throws, and the catch
            // below turns that into an error message.
            for (TrashEntry trashedItem : (List<TrashEntry>) trashedItems) {
                if (isStopped())
                    return false;

                boolean restoredSomething;
                if (trashedItem.isFolder()) {
                    restoredSomething = restoreDirectory(new RecycleBinEntry(trashedItem));
                } else {
                    restoredSomething = restoreItem(new RecycleBinEntry(trashedItem));
                }
                if (!restoredSomething) {
                    return false;
                }

                // For a NamedFile the inner File is used; otherwise a File is rebuilt from the
                // absolute path before it is passed to deleteEmptyFolder.
                File mountedPath = null;
                if (trashedItem.getFile() instanceof NamedFile) {
                    mountedPath = ((NamedFile) trashedItem.getFile()).getFile();
                }
                if (mountedPath == null) {
                    mountedPath = new File(trashedItem.getFile().getAbsolutePath());
                }
                FileUtils.deleteEmptyFolder(mountedPath);
            }
            return true;
        } catch (Exception e) {
            // The exception's message, or its description when it has none, is kept so
            // onPostExecute can show it as a toast.
            AppLog.logThrowable(e);
            if (StringUtils.isNotEmpty(e.getMessage())) {
                errorMessage = e.getMessage();
            } else {
                errorMessage = e.toString();
            }
            return false;
        } finally {
            // Operations still queued below the threshold are applied here on every exit path,
            // including failure and stop.
            flushBatch();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Progress arrives as exactly two values, total then processed; anything else is ignored.
        if (values == null || values.length != 2) return;
        progressDialog.setMax(values[0]);
        progressDialog.setProgress(values[1]);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // onPreExecute runs before doInBackground, so the dialog exists before any publishProgress
        // call reaches onProgressUpdate.
        showProgressDialog(totalCount);
    }

    public void stopTask() {
        if (!cancelled.get()) {
            cancelled.set(true);
            // cancel(false) does not interrupt the worker; the restore loops see the flag through
            // isStopped, and the dialog closes at once.
            cancel(false);
            dismissDialog();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The boolean result is ignored; a failure reaches the user only through errorMessage.
        restoreItems(items);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        try {
            dismissDialog();
            // The toast appears only when the task was not stopped and an error message was
            // recorded.
            if (!cancelled.get() && StringUtils.isNotEmpty(errorMessage)) {
                Toasts.showToastDuration(context, errorMessage, Toast.LENGTH_LONG);
            }
        } finally {
            // Marking the task cancelled makes later stopTask calls do nothing, and clearing
            // context releases the Context.
            cancelled.set(true);
            context = null;
        }
    }

}
