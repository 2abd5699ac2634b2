/*
 * Shows a dialog that finds media files in a folder (optionally its whole subtree) that are on
 * disk but missing from the media store, asks the system to scan each one, and shows progress
 * while it does. create fills the fields and calls showDialog, which inflates the layout and calls
 * startScan before the dialog is shown. startScan checks the folder and the external-volume
 * condition, then runs a MediaScanTask. The task collects paths in the background, handles stale
 * store rows, and passes paths to a ScanProgress, whose walker thread reports each file back so it
 * can be broadcast and counted. Cancel, dismiss and completion all end in cancelScan, which sets
 * the shared stopped flag that makes walker callbacks and queued UI updates return early.
 */
package app.mediascan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import callback.ResultCallback;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import app.dialog.DialogHelper;
import mediadb.MediaScanUtil;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.mediascan.MediaScanThread;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;

public class MediaScanDialog
{
  private final String tag = MediaScanDialog.class.getSimpleName();

  private Activity activity;
  private AlertDialog dialog;
  private ResultCallback callback;
  private TextView infoText1 = null;
  private ProgressBar progressBar = null;
  private TextView infoText2 = null;
  private TextView failCountText = null;
  private boolean cancelled = false;
  /**
   * Read from the walker callback and from UI runnables. Once set, it is never reset, so this
   * dialog instance cannot be restarted.
   */
  private final AtomicBoolean stopped = new AtomicBoolean(false);

  private ProgressBar loadingBar;
  private File folder;
  private boolean recursive = false;

  private MediaScanTask task;
  /**
   * Written from the walker callback and shown on the UI thread by updateProgress.
   */
  private String statusText = "";

  private String title;

  /**
   * Counts paths handed to the walker and paths it has finished. It is shared between the
   * background task, the walker callback and the UI thread, so the counters change only inside
   * synchronized blocks.
   */
  class ScanProgress
  {
    /**
     * Paths not yet reported by the walker. It is decremented in onFileScanned and never drops
     * below zero.
     */
    private int pending = 0;
    private int total = 0;

    private MediaScanThread walker;

    public ScanProgress()
    {
    }


    /**
     * Creates the walker only once. It runs from onPreExecute, so the walker exists before
     * doInBackground adds any path.
     */
    private void startWalker()
    {
      AppLog.logDebug(tag, "__startFileWalkerThread()");
      if (walker == null) {
        walker = new MediaScanThread();
        walker.startScanning(new MediaScanThread.ScanListener()
        {
          @Override
          public void onFileScanned(String path, Uri uri, int remains)
          {
            AppLog.logDebug(tag, "scanNext: " + path);
            if (ActivityUtils.isActivityGone(activity))
              return;

            if (getStopped().get())
              return;

            // The decrement happens under the tracker's lock, because addFile and addFiles may
            // raise the counters at the same time from the task thread. A report that arrives when
            // pending is already zero is ignored, so it triggers no broadcast and no UI update.
            boolean process_scanning = false;
            synchronized (ScanProgress.this) {
              if (pending > 0) {
                --pending;
                process_scanning = true;
              }
            }
            if (process_scanning) {
              activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
              // remains is the walker's own count of paths still queued. Zero means this was the
              // last one, so the status text switches to the finished message before the UI
              // refresh.
              if (remains == 0) {
                statusText = activity.getString(R.string.finished2);
              }
              updateProgress();
            }
          }
        });
      }
    }

    private void stopWalker()
    {
      AppLog.logDebug(tag, "__stopFileWalkerThread()");
      if (walker != null) {
        walker.stopScanning();
      }
    }

    /**
     * Called on the background thread so doInBackground, and therefore onPostExecute, does not
     * continue until walker.awaitCompletion returns.
     */
    private void finishWalker()
    {
      if (walker != null) {
        walker.awaitCompletion();
      }
    }

    public synchronized void addFile(File f)
    {
      ++pending;
      ++total;

      if (walker != null)
        walker.addPath(f.getAbsolutePath());
    }

    /**
     * Adds the whole batch to both counters in one step. An empty list changes nothing.
     */
    public synchronized void addFiles(ArrayList<String> paths)
    {
      pending += paths.size();
      total += paths.size();

      if (walker != null)
        walker.addPaths(paths);
    }

    public void updateProgress()
    {
      if (ActivityUtils.isActivityAlive(activity)) {
        activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            if (getStopped().get()) {
              return;
            }
            // Both counters are copied under the lock so the bar and the text show the same
            // snapshot.
            int p, t;
            synchronized (ScanProgress.this) {
              p = pending;
              t = total;
            }
            // Example: total 10 and pending 3 gives (10-3)/10*100 = 70 percent. The value is
            // computed in double and then truncated to int.
            progressBar.setProgress((int) ((double) (t - p) / t * 100.0));
            infoText1.setText(statusText);
            infoText2.setText(""+(t - p)+"/"+t);
            // When nothing is left, the negative button is relabelled from cancel to close.
            // Pressing it still goes through the same listener.
            if (p <= 0) {
              TextView tv = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
              if (tv != null) {
                tv.setText(R.string.close_btn);
              }
            }
          }
        });
      }
    }
  }

  class MediaScanTask extends CommonTask<Void, Void, Void>
  {
    private ScanProgress progressTracker;
    /**
     * Polled by every loop in the task, because cancel(false) does not interrupt the running
     * thread.
     */
    private volatile Boolean stopRequested = new Boolean(false);
    private ArrayList<String> pendingPaths = new ArrayList<String>();
    private boolean recursive;
    private File folder;

    public MediaScanTask(boolean recursive, File folder)
    {
      this.recursive = recursive;
      this.folder = folder;

      progressTracker = new ScanProgress();
    }

    /**
     * Handles media store rows whose files no longer exist. On Marshmallow or later those paths
     * are given to the progress tracker, and so to the walker, instead of being deleted. On older
     * versions they are deleted by DATA path in batches.
     */
    private void removeStaleEntries()
    {
      if (stopRequested)
        return;

      ArrayList<String> missingFileList = new ArrayList<String>();
      MediaScanUtil.addMissingFilesInFolder(activity.getApplicationContext(), folder, missingFileList, recursive, stopRequested);

      if (stopRequested)
        return;

      if (missingFileList.size() > 0) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (int i = 0; i < missingFileList.size(); i++) {
          if (stopRequested)
            break;

          File f = new File(missingFileList.get(i));
          // A path from addMissingFilesInFolder is checked again here. A file that exists now is
          // left alone.
          if (!f.exists()) {
            if (FileUtils2.isAndroidMarshmallowOrLater()) {
              progressTracker.addFile(f);
            } else {
              ops.add(ContentProviderOperation.newDelete(MediaStore.Files.getContentUri("external")).withSelection(MediaStore.MediaColumns.DATA + "=?", new String[] { f.getPath() }).build());
              // The batch is flushed once it passes 100 operations, so each applyBatch call
              // carries at most 101 deletes.
              if (ops.size() > 100) {
                deleteEntries(ops);
                ops.clear();
              }
            }
          }
        }

        if (stopRequested)
          return;

        // Flushes the remainder, for example the last 37 operations after two full batches.
        if (ops.size() > 0) {
          deleteEntries(ops);
          ops.clear();
        }
      }
    }

    /**
     * Runs all queued deletes against the media store in one applyBatch call. Any exception is
     * logged and swallowed, so the operations in a failed batch are dropped and the scan carries
     * on. The list is cleared in both cases.
     */
    private void deleteEntries(ArrayList<ContentProviderOperation> ops)
    {
      if (ops.size() > 0) {
        try {
          ContentProviderResult[] results = ImageViewerApp.getInstance().getContentResolver().applyBatch(MediaStore.AUTHORITY, ops);
          if (results != null && results.length > 0) {
            AppLog.logDebug(tag, "" + results.length);
          }
        } catch (Exception e) {
          AppLog.logThrowable(e);
        }
        ops.clear();
      }
    }

    /**
     * Fills outputs with absolute paths of non-empty media files that getMissingFileList reports
     * as missing from the store. It goes folder by folder, so each folder's files are compared
     * against the store separately.
     */
    private void collectFiles(ArrayList<String> outputs)
    {
      if (stopRequested)
        return;

      outputs.clear();

      if (recursive) {
        // Breadth-first walk: folders are taken from the head of the queue and subfolders are
        // appended at the tail. The starting folder is checked the same way, so a hidden or
        // .nomedia root produces no paths.
        LinkedList<File> list = new LinkedList<File>();
        list.add(folder);
        while (!list.isEmpty()) {
          if (stopRequested)
            return;

          File d = list.poll();
          if (d != null) {
            File f = new File(d, MediaStore.MEDIA_IGNORE_FILENAME);
            // hidden or .nomedia folders are skipped without pausing
            if (f.exists() || d.getName().startsWith("."))
              continue;

            File[] _list = d.listFiles();
            if (_list != null && _list.length > 0) {
              HashSet<String> fileSet = new HashSet<String>();
              ArrayList<String> mediaFiles = new ArrayList<String>();
              for (File item : _list) {
                if (stopRequested)
                  return;

                if (item.isDirectory()) {
                  list.add(item);
                } else if (item.isFile()) {
                  if (item.length() != 0 && isMediaFile(item)) {
                    mediaFiles.add(item.getAbsolutePath());
                  }
                }
              }
              if (mediaFiles.size() > 0 && !stopRequested) {
                fileSet.addAll(mediaFiles);
                mediaFiles.clear();

                ArrayList<String> missing = MediaScanUtil.getMissingFileList(ImageViewerApp.getInstance(), d, fileSet);
                if (missing.size() > 0 && !stopRequested) {
                  outputs.addAll(missing);
                }
              }
            }
          }

          // A 10 ms pause after each folder that is actually listed, which spreads the file-system
          // and store queries over time.
          try {
            Thread.sleep(10);
          } catch (InterruptedException e) {
            AppLog.logThrowable(e);
          }
        }
      } else {
        // In the non-recursive case only the folder itself is listed. A hidden or .nomedia folder
        // yields nothing.
        File f = new File(folder, MediaStore.MEDIA_IGNORE_FILENAME);
        boolean noMedia = f.exists();
        if (folder.getName().startsWith(".") || noMedia)
          return;

        File[] list = folder.listFiles(new FileFilter()
        {
          @Override
          public boolean accept(File pathname)
          {
            // Zero-length files are skipped, as in the recursive branch.
            if (pathname.isFile() && pathname.length() > 0) {
              return isMediaFile(pathname);
            }
            return false;
          }
        });
        if (stopRequested)
          return;

        if (list != null && list.length > 0) {
          HashSet<String> fileSet1 = new HashSet<String>();
          ArrayList<String> mediaFiles = new ArrayList<String>();
          for (File item : list) {
            fileSet1.add(item.getAbsolutePath());
          }

          ArrayList<String> missing = MediaScanUtil.getMissingFileList(ImageViewerApp.getInstance(), folder, fileSet1);
          if (missing.size() > 0) {
            if (stopRequested)
              return;

            outputs.addAll(missing);
          }
        }
      }
    }

    /**
     * Runs on the UI thread before the background work, so the walker is already listening before
     * any path is queued.
     */
    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();

      progressTracker.startWalker();

      loadingBar.setVisibility(View.VISIBLE);
      infoText1.setText(activity.getString(R.string.calculating));
      infoText2.setText("");
    }

    /**
     * Sets the flag once and cancels without interrupting the thread. The walker is stopped on
     * every call, even when the flag was already set.
     */
    public void stopTask()
    {
      if (!stopRequested) {
        stopRequested = true;
        this.cancel(false);
      }

      progressTracker.stopWalker();
    }

    @Override
    protected Void doInBackground(Void... params)
    {
      if (isCancelled())
        return null;

      if (stopRequested)
        return null;

      // The order matters. pendingPaths must be filled before addFiles reads it, and on
      // Marshmallow or later removeStaleEntries adds stale paths to the tracker before the
      // collected ones. finishWalker then holds the thread until the walker is done.
      collectFiles(pendingPaths);
      removeStaleEntries();
      progressTracker.addFiles(pendingPaths);
      progressTracker.finishWalker();
      return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
      super.onPostExecute(result);

      // The walker is stopped on every path through this method, including after a cancel.
      progressTracker.stopWalker();

      if (isCancelled())
        return;

      if (stopRequested)
        return;

      loadingBar.setVisibility(View.GONE);
      String completed = ImageViewerApp.instance.getString(R.string.ms_completed_mediascan);
      Toasts.showToastDuration(ImageViewerApp.instance, completed, Toast.LENGTH_LONG);

      try {
        // Dismissing here fires the dismiss listener, so a successful run also reaches cancelScan
        // and the callback with null.
        if (dialog.isShowing()) {
          dialog.dismiss();
        }
      } catch (Exception e) {
        AppLog.logThrowable(e);
      }
    }
  }

  /**
   * Called before builder.show(), so the dialog field is still unset here. The early-exit paths
   * therefore dismiss after a 1000 ms delay, when show() has already assigned it.
   */
  private void startScan(View v)
  {
    loadingBar = (ProgressBar) v.findViewById(R.id.loadingBar);
    infoText1 = (TextView) v.findViewById(R.id.infotext1);
    progressBar = (ProgressBar) v.findViewById(R.id.progress1);
    infoText2 = (TextView) v.findViewById(R.id.infotext2);
    failCountText = (TextView) v.findViewById(R.id.failCntTv);
    progressBar.setMax(100);

    // A null, missing or non-directory folder closes the dialog without a toast.
    if (folder == null || !folder.exists() || !folder.isDirectory()) {
      loadingBar.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          try {
            dialog.dismiss();
          } catch (Exception e) {
            AppLog.logThrowable(e);
          }
        }
      }, 1000);
      return;
    }

    if (isMediaScannerRunning()) {
      Toasts.showToastDuration(activity, activity.getString(R.string.msg_mediascanner_is_running_close_photoalbum), Toast.LENGTH_SHORT);
      loadingBar.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          try {
            dialog.dismiss();
          } catch (Exception e) {
            AppLog.logThrowable(e);
          }
        }
      }, 1000);
      return;
    }

    task = new MediaScanTask(recursive, folder);
    task.startTask(new Void[] { null });
  }

  /**
   * MediaScanner 경쟁 회피
   */
  private boolean isMediaScannerRunning()
  {
    if (ActivityUtils.isActivityGone(activity)) {
      return false;
    }
    return MediaScanUtil.hasExternalVolume(activity);
  }

  /**
   * Keeps the upper four bits of the low byte of the file type code and accepts exactly three of
   * those category values.
   */
  private boolean isMediaFile(File f)
  {
    int type = FileUtils2.getFileTypeOfName(f.getName()) & 0xF0;
    if (type == 16 || type == 48 || type == 64)
      return true;
    return false;
  }

  /**
   * The cancelled flag makes this run only once, even though the cancel button, dismiss and cancel
   * listeners can all call it. Setting stopped first makes walker callbacks and queued UI updates
   * ignore anything that arrives afterwards.
   */
  private void cancelScan()
  {
    if (!cancelled) {
      cancelled = true;
      stopped.set(true);
      if (task != null) {
        task.stopTask();
      }
      callback.run(null);
    }
  }

  public MediaScanDialog(Activity activity) {
    this.activity = activity;
  }

  /**
   * MediaScanDialog를 표시한다.
   */
  public static MediaScanDialog create(Activity activity, String title, File folder, boolean recursive, ResultCallback callback)
  {
    MediaScanDialog self = new MediaScanDialog(activity);
    self.callback = callback;
    self.folder = folder;
    self.recursive = recursive;
    self.title = title;
    self.showDialog();
    return self;
  }

  public AtomicBoolean getStopped()
  {
    return stopped;
  }

  public void showDialog()
  {
    AlertDialog.Builder builder;
    builder = new RoundCornerAlertDialogBuilder(activity);
    builder.setTitle(title);
    int resid = DialogHelper.getInfoIcon(0);
    if (ThemeUtils.isLightTheme(activity)) {
      resid = DialogHelper.getInfoIcon(2);
    }
    builder.setIcon(resid);
    LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = vi.inflate(R.layout.folder_media_scanner_dialog, null);
    builder.setView(v);

    // The callback first receives FALSE with OPEN_BUTTON set to FALSE. cancelScan then calls it
    // again with null, unless it has already run.
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        try {
          callback.putExtra("OPEN_BUTTON", Boolean.FALSE);
          callback.run(Boolean.FALSE);
          cancelScan();
        } catch (Exception e) {
          AppLog.logThrowable(e);
        }
      }
    });
    builder.setCancelable(true);
    startScan(v);
    dialog = builder.show();
    // canceled by touching outside is not allowed
    dialog.setCanceledOnTouchOutside(false);

    // Any dismissal, whether by the task or by the user, stops the scan through cancelScan.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialog)
      {
        cancelScan();
      }
    });
    // Back-key cancellation, allowed by setCancelable(true), takes the same stop path.
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        cancelScan();
      }
    });
  }
}
