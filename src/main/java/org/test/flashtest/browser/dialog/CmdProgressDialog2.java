/*
 * Runs a copy, move or delete of a list of paths in HiddenzoneService and shows its progress in
 * two bars: one for the current item's bytes and one for items done. The static show may first
 * send the user to LollipopFileActivity to grant delete permission. Otherwise it uses this dialog
 * on API 23+ when more than 2 MiB is free on primary external storage, and falls back to
 * CmdProgressDialog in every other case. onCreate starts the service, passing the path list
 * through a named cache file. Progress then arrives as EventBusHelper events on the main thread
 * while the dialog is started, and the End event decides how the callback is told and whether the
 * dialog closes. Stopping the service is tied to dismiss and cancel.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.DialogHelper;
import org.greenrobot.eventbus.Subscribe;
import app.file.DocumentFileUtils;
import app.storage.SafStorage;

import callback.ResultCallback;

import pelmelix.movemodule.FileOperationJob;
import pelmelix.movemodule.HiddenzoneService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CacheUtil;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.lollipop.LollipopFileActivity;

public class CmdProgressDialog2 extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {

  private static final String TAG = "CmdProgressDialog2";
  private Context context;
  private TextView infoText1 = null;
  private ProgressBar progress1 = null;
  private TextView infoText2 = null;
  private ProgressBar progress2 = null;
  private Button openBtn = null;
  private Button cancelBtn = null;
  private ResultCallback resultCallback;
  private int operation;
  private String dstFolder;
  /**
   * Raw list whose elements are cast to String wherever they are used.
   */
  private ArrayList files;
  /**
   * Taken from the End event's result and passed to the callback when a button is pressed.
   */
  private boolean succeeded = false;
  private boolean screenOn = true;
  /**
   * Both flags are copied from the End result and reported as extras in onCancel; they stay false
   * if no End event arrived.
   */
  private boolean startedLollipopGrant = false;
  private boolean errorKitkat = false;
  /**
   * Set only after startService succeeds, so stopFileService sends a stop request only for a
   * service this dialog actually started.
   */
  private boolean serviceStarted = false;
  private PowerManager.WakeLock wakeLock;

  public CmdProgressDialog2(Context context) {
    super(context);
    setOnCancelListener(this);
    this.context = context;
  }

  /**
   * Nulling the field lets the next acquireWakeLock build a fresh lock; failures are logged and
   * never thrown.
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

  // operation: 1 = copy, 2 = move, 3 = delete
  private void startFileService(Context context, String dstFolder, List files) throws IOException {
    Intent intent;
    if (files != null && files.size() > 0) {
      intent = new Intent(context, HiddenzoneService.class);
      File tfile;
      switch (operation) {
        case 1:
        case 2:
          tfile = new File((String) files.get(0));
          if (tfile.getParentFile() != null) {
            String[] sfiles = new String[files.size()];
            for (int i = 0; i < files.size(); i++) {
              tfile = new File((String) files.get(i));
              sfiles[i] = tfile.getAbsolutePath();
            }
            if (operation == 1) {
              CacheUtil.writeStringArray(context, "hiddenzone_service_cache_filecopy", sfiles);
              intent.setAction(HiddenzoneService.ActionType.COPY_FILE.getAction());
              intent.putExtra(HiddenzoneService.ExtraKey.FileCopyDstFolder.getKey(), dstFolder);
              intent.putExtra(HiddenzoneService.ExtraKey.CacheFileName.getKey(), "hiddenzone_service_cache_filecopy");
            } else if (operation == 2) {
              CacheUtil.writeStringArray(context, "hiddenzone_service_cache_filemove", sfiles);
              intent.setAction(HiddenzoneService.ActionType.MOVE_FILE.getAction());
              intent.putExtra(HiddenzoneService.ExtraKey.FileCopyDstFolder.getKey(), dstFolder);
              intent.putExtra(HiddenzoneService.ExtraKey.CacheFileName.getKey(), "hiddenzone_service_cache_filemove");
            }
          }
          break;
        case 3:
          CacheUtil.writeStringArray(context, "hiddenzone_service_cache_filedelete", (String[]) files.toArray(new String[files.size()]));
          intent.setAction(HiddenzoneService.ActionType.DELETE_FILE.getAction());
          intent.putExtra(HiddenzoneService.ExtraKey.CacheFileName.getKey(), "hiddenzone_service_cache_filedelete");
          break;
        default:
          return;
      }
      context.startService(intent);
      serviceStarted = true;
    }
  }

  /**
   * The flag is cleared first because cancel() fires onCancel and then dismiss, and both call this
   * method; clearing it means only one stop request goes out.
   */
  private void stopFileService() {
    if (serviceStarted) {
      serviceStarted = false;
      HiddenzoneService.requestStopService(getContext());
    }
  }

  /**
   * An existing lock is reused. Because it is not reference-counted, repeated acquires from
   * onStart are all undone by a single release in onStop.
   */
  private void acquireWakeLock() {
    try {
      if (wakeLock == null) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (screenOn) {
          // A full wake lock keeps the screen on during the operation; the partial one keeps only
          // the CPU running.
          wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "zipper:CmdProgressDialog2");
        } else {
          wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zipper:CmdProgressDialog2");
        }
        wakeLock.setReferenceCounted(false);
      }
      wakeLock.acquire();
    } catch (Exception e) {
      AppLog.logThrowable(e);
    }
  }

  public static void show(Context context, int operation, String title,
                                      String dstFolder, ArrayList files,
                                      ResultCallback rcb) {

    // For delete, a permission check is needed when there are more than 30 paths, or when any path
    // is an existing directory. For example, 31 files trigger the check without touching the disk,
    // while 3 paths that include one directory also trigger it. Only the first path is tested for
    // a SAF document. If none is found, the callback gets a null result with
    // STARTED_LOLLIPOP_GRANT_ACT set to true, the grant activity is launched, and no progress
    // dialog is shown.
    if (3 == operation) {
      File kfile = null;
      boolean hasRecursiveFolders = false;
      if (DocumentFileUtils.isDeletePermissionAvailable()) {
        if (files != null && files.size() > 0) {
          if (files.size() > 30) {
            hasRecursiveFolders = true;
          }
          if (!hasRecursiveFolders) {
            Iterator iter = files.iterator();
            while (iter.hasNext()) {
              String file = (String) iter.next();
              File tfile = new File(file);
              if (tfile.isDirectory() && tfile.exists()) {
                hasRecursiveFolders = true;
                break;
              }
            }
          }
          if (hasRecursiveFolders) {
            kfile = new File((String) files.get(0));
            if (kfile.exists()) {
              if (SafStorage.findSafDocument(kfile, context) == null) {//no permission
                rcb.putExtra("STARTED_LOLLIPOP_GRANT_ACT", Boolean.TRUE);
                rcb.run(null);
                Intent intent = new Intent(context, LollipopFileActivity.class);
                try {
                  intent.putExtra("file", kfile);
                  intent.putExtra("delete_android_11", true);
                  context.startActivity(intent);
                } catch (AndroidRuntimeException e) {
                  AppLog.logThrowable(e);
                }
                return;
              }
            }
          }
        }
      }
    }

    boolean possibleShowUseLollipopFile = false;

    // The threshold is 2 × 1,048,576 = 2,097,152 bytes. For example, 1.5 MiB of usable space
    // routes the request to the older CmdProgressDialog.
    long avail_externalStorage = Environment.getExternalStorageDirectory().getUsableSpace();
    if (avail_externalStorage <= 2L * 1048576L) {
      possibleShowUseLollipopFile = false;
    } else {
      possibleShowUseLollipopFile = true;
    }
    int sdkVer = Build.VERSION.SDK_INT;
    if (sdkVer >= Build.VERSION_CODES.M && possibleShowUseLollipopFile) {
      CmdProgressDialog2 dialog = new CmdProgressDialog2(context);
      dialog.setCanceledOnTouchOutside(false);
      dialog.operation = operation;
      dialog.resultCallback = rcb;
      dialog.dstFolder = dstFolder;
      dialog.files = files;
      dialog.setTitle(title);
      dialog.show();
    } else {
      CmdProgressDialog.createAndShow(context, operation, title, dstFolder, files, rcb);
    }
  }

  /**
   * Button presses and a successful delete close the dialog here, so the service is stopped on
   * those paths as well.
   */
  @Override
  public void dismiss() {
    super.dismiss();
    stopFileService();
  }

  /**
   * Reached through the back key or through the cancel() calls made on failure, cancellation or a
   * KitKat SD card error. The callback always receives null here, with the two permission flags as
   * extras.
   */
  @Override
  public void onCancel(DialogInterface arg0) {
    stopFileService();
    resultCallback.putExtra("STARTED_LOLLIPOP_GRANT_ACT", startedLollipopGrant);
    resultCallback.putExtra("ERROR_KITKAT_SDCARD", errorKitkat);
    resultCallback.run(null);
  }

  /**
   * dismiss() does not fire onCancel, so each button press produces exactly one callback, carrying
   * the succeeded flag and which button was used.
   */
  @Override
  public void onClick(View view) {
    if (openBtn == view) {
      resultCallback.putExtra("OPEN_BUTTON", Boolean.TRUE);
      resultCallback.run(succeeded);
      dismiss();
    }

    if (cancelBtn == view) {
      resultCallback.putExtra("OPEN_BUTTON", Boolean.FALSE);
      resultCallback.run(succeeded);
      dismiss();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The feature must be requested before super.onCreate sets up content, or the window rejects
    // it.
    getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    super.onCreate(savedInstanceState);

    setContentView(R.layout.cmd_progressbar_dialog);

    int icon = DialogHelper.getInfoIcon(0);
    if (ThemeUtils.isLightTheme(getContext())) {
      icon = DialogHelper.getInfoIcon(2);
    }

    try {
      getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, icon);
    } catch (NullPointerException e) {
      e.printStackTrace();
    }

    applyMaxWidth();

    infoText1 = findViewById(R.id.infotext1);
    progress1 = findViewById(R.id.progress1);
    infoText2 = findViewById(R.id.infotext2);
    progress2 = findViewById(R.id.progress2);
    openBtn = findViewById(R.id.openBtn);
    openBtn.setOnClickListener(this);
    // Open stays disabled until an End event reports success. Delete hides it because a successful
    // delete closes the dialog on its own.
    openBtn.setEnabled(false);
    if (3 == operation) {
      openBtn.setVisibility(View.GONE);
    }
    cancelBtn = findViewById(R.id.cancelBtn);
    cancelBtn.setOnClickListener(this);

    // A maximum of 100 lets the computed percentages be passed straight to setProgress.
    progress1.setMax(100);
    progress2.setMax(100);

    try {
      // The service is started from onCreate, so it starts once per dialog instance. On an
      // IOException its message is shown as a long toast and the dialog stays open.
      startFileService(context, dstFolder, files);
    } catch (IOException e) {
      AppLog.logThrowable(e);
      if (StringUtils.isNotEmpty(e.getMessage())) {
        Toasts.showToastDuration(context, e.getMessage(), Toast.LENGTH_LONG);
      }
    }
  }

  /**
   * Receives file operation progress from the event bus.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(EventBusHelper.Event event) {
    // Null events and events marked as canceled are ignored. Only Progress payloads of copy, move
    // or delete events update the view.
    if (event == null || event.isCanceled()) {
      return;
    }
    Object data;
    FileOperationJob.Progress progress;

    switch (event.type) {
      case MoveFile:
      case CopyFile:
        String displayText2 = "";
        data = event.data;
        if (data != null) {
          if (data instanceof FileOperationJob.Progress) {
            progress = (FileOperationJob.Progress) data;
            AppLog.logDebug(TAG, progress.type.name());
            switch (progress.type) {
              case Start:
              case Update:
              case End:

                String displayText1 = "";
                if (progress.currentBytes > 0) {
                  // Current item percentage = progress / currentBytes × 100. For example, 512 of
                  // 2048 bytes gives 25, shown as "progressText (25)%". With currentBytes at 0 the
                  // text is cleared and the bar is left unchanged.
                  int pval = (int) (((double) progress.progress) / ((double) progress.currentBytes) * 100f);
                  progress1.setProgress(pval);
                  displayText1 = String.format("%s (%d)%%", progress.progressText, pval);
                }
                infoText1.setText(displayText1);

                if (progress.totalCount > 0) {
                  // Overall percentage = doneCount / totalCount × 100. For example, 3 of 12 items
                  // gives 25, shown as "currentPath (3/12)".
                  progress2.setProgress((int) (((double) progress.doneCount) / ((double) progress.totalCount) * 100f));
                  displayText2 = String.format("%s (%d/%d)", progress.currentPath,
                          progress.doneCount, progress.totalCount);
                }
                infoText2.setText(displayText2);

                // The End event fixes the result fields read later by onClick and onCancel, and
                // turns Cancel into Close.
                if (progress.type == FileOperationJob.ProgressType.End) {
                  succeeded = progress.result.finished;
                  startedLollipopGrant = progress.result.lollipopPermissionError;
                  errorKitkat = progress.result.kitkatPermissionError;
                  cancelBtn.setText(context.getString(R.string.close_btn));

                  // After the notice is shown, cancel() makes onCancel report null with
                  // ERROR_KITKAT_SDCARD set to true. If showing the notice throws, the code falls
                  // through to the failure check below.
                  if (errorKitkat) {
                    try {
                      DialogHelper.showMessageDialog(context,
                              context.getString(R.string.notice_caption),
                              context.getString(R.string.error_file_write_on_externalsdcard_kitkat));
                      cancel();
                      return;
                    } catch (Exception e) {
                      AppLog.logThrowable(e);
                    }
                  }

                  // Nothing is done if the owning activity is already gone. Otherwise cancel()
                  // reports through onCancel, and a failure message is shown afterwards as a short
                  // toast.
                  if (progress.result.failed || progress.cancelled) {
                    if (context instanceof Activity) {
                      if (ActivityUtils.isActivityGone((Activity) context)) {
                        return;
                      }
                    }
                    try {
                      cancel();
                    } catch (Exception e) {
                      AppLog.logThrowable(e);
                    }

                    if (progress.result.failed) {
                      if (StringUtils.isNotEmpty(progress.result.message)) {
                        Toasts.showToastDuration(getContext(), progress.result.message, Toast.LENGTH_SHORT);
                      }
                    }

                  } else {
                    // On success the dialog stays open with full bars, and the user chooses Open
                    // or Close.
                    if (succeeded) {
                      progress1.setProgress(progress1.getMax());
                      progress2.setProgress(progress2.getMax());
                      openBtn.setEnabled(true);
                    }
                  }
                }
                break;
            }
          }
        }
        break;
      case DeleteFile:
        data = event.data;
        if (data != null) {
          if (data instanceof FileOperationJob.Progress) {
            progress = (FileOperationJob.Progress) data;
            AppLog.logDebug(TAG, progress.type.name());
            switch (progress.type) {
              case Start:
              case Update:
              case End:

                String displayText1 = "";
                // Delete reports no partial byte count, so any positive currentBytes simply fills
                // the first bar and shows the text as is.
                if (progress.currentBytes > 0) {
                  progress1.setProgress(progress1.getMax());
                  displayText1 = progress.progressText;
                }
                infoText1.setText(displayText1);

                // displayText2 is declared in the copy/move case. Java switch scope makes it
                // visible here but unassigned, so it must be set before it is used.
                displayText2 = "";
                if (progress.totalCount > 0) {
                  progress2.setProgress((int) (((double) progress.doneCount) / ((double) progress.totalCount) * 100f));
                  displayText2 = String.format("%s (%d/%d)", progress.currentPath,
                          progress.doneCount, progress.totalCount);
                }
                infoText2.setText(displayText2);

                if (progress.type == FileOperationJob.ProgressType.End) {
                  succeeded = progress.result.finished;
                  startedLollipopGrant = progress.result.lollipopPermissionError;
                  errorKitkat = progress.result.kitkatPermissionError;
                  cancelBtn.setText(context.getString(R.string.close_btn));

                  if (errorKitkat) {
                    try {
                      DialogHelper.showMessageDialog(context,
                              context.getString(R.string.notice_caption),
                              context.getString(R.string.error_file_write_on_externalsdcard_kitkat));
                      cancel();
                      return;
                    } catch (Exception e) {
                      AppLog.logThrowable(e);
                    }
                  }

                  if (progress.result.failed || progress.cancelled) {
                    if (context instanceof Activity) {
                      if (ActivityUtils.isActivityGone((Activity) context)) {
                        return;
                      }
                    }
                    try {
                      cancel();
                    } catch (Exception e) {
                      AppLog.logThrowable(e);
                    }

                    if (progress.result.failed) {
                      if (StringUtils.isNotEmpty(progress.result.message)) {
                        Toasts.showToastDuration(getContext(), progress.result.message, Toast.LENGTH_SHORT);
                      }
                    }

                  } else {
                    // A successful delete reports TRUE and closes the dialog at once, provided the
                    // activity is still alive. dismiss also stops the service.
                    if (context instanceof Activity) {
                      if (ActivityUtils.isActivityGone((Activity) context)) {
                        return;
                      }
                    }
                    resultCallback.run(Boolean.TRUE);
                    try {
                      dismiss();
                    } catch (Exception e) {
                      AppLog.logThrowable(e);
                    }

                  }
                }
                break;
            }
          }
        }
        break;
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // The wake lock and bus registration are paired with their release in onStop, so progress
    // updates are handled only while the dialog is started.
    acquireWakeLock();
    EventBusHelper.register(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    releaseWakeLock();
    EventBusHelper.unregister(this);
  }

}
