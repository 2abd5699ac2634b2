/*
 * Moves the given files to the trash through a background service while showing its progress.
 * Creating the dialog starts a free-space check. If there is enough room, the file names are
 * written to a cache and HiddenzoneService is started. The service's progress comes back as
 * EventBus events on the main thread, which drive two progress bars. The calculating flag decides
 * whether the space result is still wanted, and moveStarted decides whether dismissing must ask
 * the service to stop. A wake lock is held from onCreate until onStop.
 */
package org.test.flashtest.browser.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.DialogHelper;
import org.greenrobot.eventbus.Subscribe;

import callback.ResultCallback;

import pelmelix.movemodule.HiddenzoneService;
import pelmelix.movemodule.MoveToTrashTask;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CacheUtil;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;

import trashcan.task.CalculateUsableSpaceTask;

public class MoveTrashCanProgressDialog2 extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    private static final String TAG = "MoveTrashCanProgressDialog2";

    /**
     * The same tag is used for both the full and the partial lock, so the lock can be identified
     * in power diagnostics.
     */
    public final String wakeLockTag = "zipper:" + TAG;

    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;

    private Button openButton = null;
    private Button cancelButton = null;

    private ResultCallback callback;
    /**
     * Becomes true in onCreate and returns to false only on cancel. Once it is false, the space
     * check's result is ignored, so a cancelled dialog never starts the move.
     */
    private boolean calculating = false;
    private Context context;
    private CalculateUsableSpaceTask usableSpaceTask = null;
    /**
     * Becomes true only after an End progress event, and is passed to the callback so the caller
     * can tell whether the move finished.
     */
    private boolean openRequested = false;

    private PowerManager.WakeLock wakeLock;
    private boolean keepScreenOn = true;
    private boolean lightTheme = false;
    private File[] files;

    /**
     * Becomes true only after startService succeeds. Because stopMoveService resets it, a stop
     * request is sent at most once per start and never if no move began.
     */
    private boolean moveStarted = false;

    public MoveTrashCanProgressDialog2(Context context) {
        super(context);
        setOnCancelListener(this);
        this.context = context;
    }

    /**
     * Clearing the field after release lets a later acquireWakeLock build a new lock. Failures are
     * logged rather than thrown, because this runs from onStop.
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

    private void checkUsableSpace() {
        usableSpaceTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.Listener() {
            @Override
            public void onResult(boolean enoughFreeSpace) {
                // A cancel that arrives while the check is still running sets calculating to
                // false, so a late result is dropped here.
                if (calculating == true) {
                    if (enoughFreeSpace == true) {
                        try {
                            moveToTrash(context, files);
                        } catch (IOException e) {
                            AppLog.logThrowable(e);
                            if (StringUtils.isNotEmpty(e.getMessage())) {
                                Toasts.showToastDuration(context, e.getMessage(), Toast.LENGTH_LONG);
                                dismiss();
                            }
                        }
                    } else {
                        // When space is short, the user is told to delete permanently instead, and
                        // the dialog closes without starting the service.
                        Toasts.showResToastDuration(context, R.string.no_space_fail_use_permanet_delete_instead_recyclebin, Toast.LENGTH_LONG);
                        dismiss();
                    }
                }
            }
        });

        usableSpaceTask.startTask(files);
    }

    /**
     * Only bare names go through the cache, plus the parent folder of the first file. The files
     * are therefore expected to share one folder, and a null or empty array starts nothing.
     */
    private void moveToTrash(Context context, File[] files) throws IOException {
        if (files == null || files.length <= 0) {
            return;
        }

        File parent = files[0].getParentFile();
        String[] fileNames = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            fileNames[i] = files[i].getName();
        }
        // This key is also sent as the CacheFileName extra, so the service can locate the name
        // list.
        CacheUtil.writeStringArray(context, "hiddenzone_service_cache_to_trash", fileNames);
        Intent service = new Intent(context, HiddenzoneService.class);
        service.setAction(HiddenzoneService.ActionType.MOVE_TO_TRASH_CAN.getAction());
        service.putExtra(HiddenzoneService.ExtraKey.CurrentFolder.getKey(), parent.getAbsolutePath());
        service.putExtra(HiddenzoneService.ExtraKey.CacheFileName.getKey(), "hiddenzone_service_cache_to_trash");
        context.startService(service);
        moveStarted = true;
    }

    /**
     * Uses getContext() rather than the stored context. Either one can reach the service's stop
     * request.
     */
    private void stopMoveService() {
        if (moveStarted) {
            moveStarted = false;
            HiddenzoneService.requestStopService(getContext());
        }
    }

    /**
     * The lock is created lazily and made non-reference-counted, so the single release in
     * releaseWakeLock frees it however many times it was acquired. keepScreenOn is never
     * reassigned here, so the full lock is the one created.
     */
    private void acquireWakeLock() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                if (keepScreenOn) {
                    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
                } else {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
                }
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * The callback and files must be set before show(), because show() runs onCreate, which
     * immediately starts the space check on files.
     */
    public static MoveTrashCanProgressDialog2 show(Context context, String title, File[] files, ResultCallback callback) {
        MoveTrashCanProgressDialog2 dialog = new MoveTrashCanProgressDialog2(context);
        dialog.setCanceledOnTouchOutside(false);
        dialog.callback = callback;
        dialog.files = files;
        dialog.setTitle(title);
        dialog.show();

        return dialog;
    }

    /**
     * Every way the dialog closes goes through here, so the move service is stopped on each one.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        stopMoveService();
    }

    /**
     * Handles back-key cancellation. calculating stays true after the move starts, so cancelling
     * mid-move also stops the service. The callback receives null instead of a result.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (calculating == true) {
            calculating = false;
            stopMoveService();
            if (usableSpaceTask != null) {
                usableSpaceTask.stopTask();
            }
        }
        callback.run(null);
    }

    /**
     * Both buttons report openRequested to the callback. Only the OPEN_BUTTON extra tells them
     * apart.
     */
    @Override
    public void onClick(View v) {
        if (openButton == v) {
            callback.putExtra("OPEN_BUTTON", true);
            callback.run(openRequested);
            dismiss();
        }
        if (cancelButton == v) {
            if (calculating == true) {
                calculating = false;
                if (usableSpaceTask != null) {
                    usableSpaceTask.stopTask();
                }
            }
            callback.putExtra("OPEN_BUTTON", false);
            callback.run(openRequested);
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, which is why this call
        // comes before super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmd_progressbar_dialog);

        lightTheme = ThemeUtils.isLightTheme(getContext());
        // The light theme switches to a different variant of the info icon.
        int iconId = DialogHelper.getInfoIcon(0);
        if (lightTheme) {
            iconId = DialogHelper.getInfoIcon(2);
        }

        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconId);

        applyMaxWidth();

        infoText1 = (TextView) findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) findViewById(R.id.progress1);
        infoText2 = (TextView) findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) findViewById(R.id.progress2);

        openButton = (Button) findViewById(R.id.openBtn);
        openButton.setOnClickListener(this);
        // The open button stays hidden and disabled. It is only pressed programmatically, when the
        // End event arrives.
        openButton.setEnabled(false);
        openButton.setVisibility(View.GONE);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(this);

        progressBar1.setMax(100);
        progressBar2.setMax(100);

        // The flag is set before the check starts, so the listener does not discard the result.
        calculating = true;
        checkUsableSpace();

        acquireWakeLock();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration happens only while the dialog is started, so progress events are not
        // delivered to a stopped dialog.
        EventBusHelper.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBusHelper.unregister(this);
        // The wake lock is released on stop, so it is not held once the dialog leaves the screen.
        releaseWakeLock();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusHelper.Event event) {
        // Events that another subscriber has cancelled are skipped.
        if (event == null || event.isCanceled()) {
            return;
        }
        switch (event.type) {
            case MoveToTrashCan:
                if (event.data != null && event.data instanceof MoveToTrashTask.TrashProgressEvent) {
                    MoveToTrashTask.TrashProgressEvent te = (MoveToTrashTask.TrashProgressEvent) event.data;
                    AppLog.logDebug(TAG, te.type.name());
                    switch(te.type) {
                        case End:
                        case Start:
                        case Update:
                        {
                            String name = "";
                            String label = "";
                            // With no per-file maximum, the name is cleared. Otherwise the first
                            // bar is shown full beside the current file name.
                            if (te.progressMax > 0) {
                                progressBar1.setProgress(progressBar1.getMax());
                                name = te.name;
                            }
                            infoText1.setText(name);

                            if (te.totalCount > 0) {
                                // The cast to double keeps the division from truncating to 0; for
                                // example, doneCount=3 and totalCount=12 gives 25%.
                                progressBar2.setProgress((int) (((double) te.doneCount / te.totalCount) * 100));
                                // For example, label "Moving" with doneCount=3 and totalCount=12
                                // shows "Moving (3/12)". A zero total leaves the label empty and
                                // skips the division.
                                label = String.format("%s (%d/%d)", te.label, te.doneCount, te.totalCount);
                            }
                            infoText2.setText(label);

                            // After a 100 ms delay, an End event triggers the open-button handler
                            // with openRequested set to true. That reports success to the callback
                            // and dismisses the dialog.
                            if (te.type == MoveToTrashTask.TrashMoveEventType.End) {
                                infoText2.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        openRequested = true;
                                        openButton.performClick();
                                    }
                                }, 100);
                            }
                        }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }
}
