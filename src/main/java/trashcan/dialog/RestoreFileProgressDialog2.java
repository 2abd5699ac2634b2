/*
 * A progress dialog that hands the restore of trash entries to a background service.
 * showRestoreDialog configures and shows it, and onCreate starts a usable-space check over the
 * entries' files. On confirmation, the entries are written to a cache file and a service intent
 * carries that cache name, the overwrite flag and a move flag. Progress comes back as event-bus
 * events, received only between onStart and onStop. An End event triggers onComplete and dismissal
 * after a short delay. A conflict event is turned into a failure. Every dismissal asks the service
 * to stop if this dialog started it.
 */
package trashcan.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import callback.ResultCallback;

import pelmelix.movemodule.HiddenzoneService;
import pelmelix.movemodule.TrashCanRestoreJob;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CacheUtil;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

import recyclebin.TrashEntry;

import trashcan.except.MoveFileException;
import trashcan.task.CalculateUsableSpaceTask;

public class RestoreFileProgressDialog2 extends ProgressDialog {
    private final static String TAG = "RestoreFileProgressDialog2";

    private Context context;
    private CalculateUsableSpaceTask spaceTask;

    /**
     * Used only to set the initial maximum. Progress events later switch the maximum to 100 and
     * report a percentage.
     */
    private int total = 0;
    /**
     * Set by the dismiss listener. It makes a space-check result that arrives after closing do
     * nothing.
     */
    private boolean dismissed = false;
    private List<TrashEntry> files = new ArrayList<>();
    private boolean overwrite = false;
    private ResultCallback onComplete;
    private ResultCallback onFailure;

    /**
     * Guards stopService, so each start produces at most one stop request.
     */
    private boolean serviceStarted = false;

    public RestoreFileProgressDialog2(Context context) {
        super(context);
        this.context = context;
    }

    private void startSpaceCheck() {
        Iterator it = files.iterator();
        int length = files.size();
        File[] array = new File[length];
        int index = 0;
        while (it.hasNext() && index < length) {
            TrashEntry o = (TrashEntry) it.next();
            array[index] = o.getFile();
            index++;
        }
        spaceTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.Listener() {
            @Override
            public void onResult(boolean confirm) {
                if (!dismissed) {
                    if (confirm) {
                        // A failure to write the cache or start the service is logged and
                        // reported. The dialog then closes, which leaves serviceStarted false.
                        try {
                            startRestoreService(context, files);
                        } catch (IOException e) {
                            AppLog.logThrowable(e);
                            // Only a failure that has a message is toasted; every failure is
                            // reported to onFailure and closes the dialog.
                            if (StringUtils.isNotEmpty(e.getMessage())) {
                                Toasts.showToastDuration(context, e.getMessage(), 1);
                            }
                            if (onFailure != null) {
                                onFailure.run(e);
                            }
                            RestoreFileProgressDialog2.this.dismiss();
                        }
                    } else {
                        Toasts.showResToastDuration(context, R.string.no_space_fail, 1);
                        RestoreFileProgressDialog2.this.dismiss();
                    }
                }
            }
        });
        spaceTask.startTask(array);
    }

    /**
     * With a null or empty list, nothing is written, no service starts and the dialog stays open
     * with no progress.
     */
    private void startRestoreService(Context context, List<TrashEntry> files) throws IOException {
        if (files != null && files.size() > 0) {
            // The same cache name is passed in the intent below, so the service can read the
            // entries back. If the write fails, the IOException propagates before the service is
            // started.
            CacheUtil.writeObjectArray(context, "hiddenzone_service_cache_restore_trash", files.toArray(new TrashEntry[files.size()]));
            Intent intent = new Intent(context, HiddenzoneService.class);
            intent.setAction(HiddenzoneService.ActionType.RESTORE_FROM_TRASH_CAN.getAction());
            intent.putExtra(HiddenzoneService.ExtraKey.CacheFileName.getKey(), "hiddenzone_service_cache_restore_trash");
            intent.putExtra(HiddenzoneService.ExtraKey.IsOverWrite.getKey(), overwrite);
            intent.putExtra(HiddenzoneService.ExtraKey.IsMove.getKey(), true);
            context.startService(intent);
            serviceStarted = true;
        }
    }

    private void stopService() {
        if (serviceStarted) {
            // The flag is cleared before the request, so repeated dismiss or cancel calls send the
            // stop only once.
            serviceStarted = false;
            HiddenzoneService.requestStopService(getContext());
        }
    }

    /**
     * The values are set before show() because show() triggers onCreate, which reads files. The
     * cancelable and cancel-listener settings here are replaced when onCreate runs.
     */
    public static RestoreFileProgressDialog2 showRestoreDialog(Context context,
                                                               CharSequence title,
                                                               CharSequence message,
                                                               List files,
                                                               boolean overwrite,
                                                               ResultCallback onComplete,
                                                               ResultCallback onFailure) {
        RestoreFileProgressDialog2 dialog = new RestoreFileProgressDialog2(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(false);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(null);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setFiles(files);
        dialog.setOverwrite(overwrite);
        dialog.setOnComplete(onComplete);
        dialog.setOnFailure(onFailure);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.show();
        return dialog;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        stopService();
    }

    public void setOnComplete(ResultCallback onComplete) {
        this.onComplete = onComplete;
    }

    public void setOnFailure(ResultCallback onFailure) {
        this.onFailure = onFailure;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setFiles(List<TrashEntry> files) {
        this.files = files;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        total = files.size();
        // This overrides showRestoreDialog's setCancelable(true), so the back key no longer
        // cancels.
        setCancelable(false);
        setMax(total);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (spaceTask != null) {
                    spaceTask.stopTask();
                }
                // Cancelling stops both the space check and a service started by this dialog.
                stopService();
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed = true;
            }
        });
        TextView msgView = (TextView) findViewById(android.R.id.message);
        if (msgView != null) {
            msgView.setLines(2);
            msgView.setEllipsize(TextUtils.TruncateAt.END);
        }
        startSpaceCheck();
    }

    /**
     * Delivered on the main thread. Null events and events already marked cancelled are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusHelper.Event event) {
        if (event == null || event.isCanceled()) {
            return;
        }

        switch (event.type) {
            case RestoreFromTrashCan:
                if (event.data != null && event.data instanceof TrashCanRestoreJob.RestoreEvent) {
                    TrashCanRestoreJob.RestoreEvent restoreEvent = (TrashCanRestoreJob.RestoreEvent) event.data;
                    AppLog.logDebug(TAG, restoreEvent.type.name());
                    switch (restoreEvent.type) {
                        case Start:
                        case Update:
                        case End:

                            // The positive-total check prevents a division by zero. Example:
                            // doneCount 3 of totalCount 8 gives 37.5, which becomes progress 37 of
                            // 100, with the message "label (3/8)".
                            if (restoreEvent.totalCount > 0) {
                                double progress = ((double) restoreEvent.doneCount / (double) restoreEvent.totalCount) * 100.0;
                                final String message = String.format("%s (%d/%d)",
                                        restoreEvent.jobLabel, restoreEvent.doneCount, restoreEvent.totalCount);
                                try {
                                    setMessage(message);
                                    setMax(100);
                                    setProgress((int) progress);
                                } catch (NumberFormatException e) {
                                    AppLog.logThrowable(e);
                                }
                            }
                            // On End, onComplete and dismiss are posted to the main handler to run
                            // 100 ms later, after this final progress update.
                            if (restoreEvent.type == TrashCanRestoreJob.RestoreEventType.End) {
                                ImageViewerApp.getInstance().mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        onComplete.run(true);
                                        RestoreFileProgressDialog2.this.dismiss();
                                    }
                                }, 100);
                            }
                            break;
                    }
                }
                break;
            case OverWriteConfirm_At_RecycleBinAct: {
                // The event is marked cancelled, which is the same flag this method checks on
                // entry. The event data is passed as the conflicting name inside an ALREADY_EXIST
                // MoveFileException, and dismissal stops the service.
                event.cancel();
                if (onFailure != null) {
                    onFailure.run(new MoveFileException(MoveFileException.Reason.ALREADY_EXIST, "", (String) event.data));
                }
                RestoreFileProgressDialog2.this.dismiss();
                break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to onStart and onStop, so service events reach the dialog only
        // while it is started.
        EventBusHelper.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBusHelper.unregister(this);
    }

}
