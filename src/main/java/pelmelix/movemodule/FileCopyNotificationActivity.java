/*
 * Shows a screen that tracks one background file job run through HiddenzoneService: copy, move,
 * delete, move to the hidden cabinet or trash, and restore from either. Progress reaches it only
 * as EventBus events, delivered on the main thread while the activity is between onStart and
 * onStop. onMessageEvent picks the payload class by the event type and writes it into two label
 * and bar pairs, the first for the current item and the second for the overall item count. The
 * single button sends a cancel to the service, and onResume closes the screen when the service
 * reports no current action.
 */
package pelmelix.movemodule;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;
import app.bitmapcache.ViewerSettings;

public class FileCopyNotificationActivity extends MyAppCompatActivity implements View.OnClickListener {
    private static final String TAG = "FileCopyNotificationActivity";

    /**
     * First label and bar pair, for the item in progress; the two restore branches never write to
     * it, so it keeps whatever an earlier event put there.
     */
    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    /**
     * Second label and bar pair, for the done and total item counts across the whole job, written
     * by every event branch below.
     */
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;
    /**
     * Starts as the cancel control; on an End event only its text switches to the close label, and
     * its click handler stays the same.
     */
    private Button cancelButton = null;
    private boolean fromHiddenZone = false;

    @Override
    public void onClick(View v) {
        // Identity comparison is enough because this listener is attached only to cancelButton. A
        // click sends a cancel to the service even after the job has ended and the button reads
        // close, then finishes the activity.
        if (cancelButton == v) {
            HiddenzoneService.sendCancel(this);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, otherwise the inflated
        // layout would keep the default theme.
        int theme = ViewerSettings.getInstance().appTheme;
        // modes 2 and 3 use the dark theme
        if (theme == 2 || theme == 3) {
            this.setTheme(R.style.Theme_AppCompat_Light_Dark);
        }
        super.onCreate(savedInstanceState);
        // Read after super.onCreate, so the check sees the theme that may have been set just
        // above.
        this.fromHiddenZone = ThemeUtils.isLightTheme(this);
        setContentView(R.layout.file_copy_notification_activity);
        infoText1 = (TextView) findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) findViewById(R.id.progress1);
        infoText2 = (TextView) findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) findViewById(R.id.progress2);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(this);
    }

    /**
     * MAIN thread mode lets this handler touch the views directly; null events and events already
     * marked canceled are skipped entirely.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusHelper.Event event) {
        if (event != null && !event.isCanceled()) {
            // Starts empty so that when totalCount is zero or less, infoText2 is cleared instead
            // of keeping the previous event's text.
            String progName = "";
            switch (event.type) {
                case CopyFile:
                case MoveFile:
                    // The payload must be a FileOperationJob.Progress; any other data under these
                    // event types is dropped without changing the screen.
                    if (event.data != null && event.data instanceof FileOperationJob.Progress) {
                        // This inner switch only picks the title, since copy and move share all
                        // the other handling.
                        switch (event.type) {
                            case CopyFile:
                                this.setTitle(R.string.copy_job);
                                break;
                            case MoveFile:
                                this.setTitle(R.string.move_job);
                                break;
                            default:
                                break;
                        }
                        FileOperationJob.Progress progress = (FileOperationJob.Progress) event.data;
                        AppLog.logDebug(TAG, progress.type.name());
                        // Start, Update and End are handled alike apart from the extra End steps;
                        // any other progress type leaves the screen unchanged.
                        switch (progress.type) {
                            case Start:
                            case Update:
                            case End:
                                String txt = "";
                                // Guards the byte ratio against division by zero; with zero bytes
                                // the label is cleared and bar1 keeps its last value. For example,
                                // progress 512 of currentBytes 2048 gives 25, shown as the
                                // progress text followed by "(25)%".
                                if (progress.currentBytes > 0) {
                                    int per = (int) (((double) progress.progress / (double) progress.currentBytes) * 100.0);
                                    progressBar1.setProgress(per);
                                    txt = String.format("%s (%d)%%", progress.progressText, per);
                                }
                                infoText1.setText(txt);

                                // The count ratio is truncated toward zero: doneCount 2 of
                                // totalCount 3 gives 66, and the label reads the current path
                                // followed by "(2/3)".
                                if (progress.totalCount > 0) {
                                    int per = (int) ((double) progress.doneCount / (double) progress.totalCount * 100.0);
                                    progressBar2.setProgress(per);
                                    progName = String.format("%s (%d/%d)", progress.currentPath, progress.doneCount, progress.totalCount);
                                }
                                infoText2.setText(progName);
                                // At End the button becomes close, and a toast appears only when
                                // the result failed with a non-empty message, so a job that was
                                // only cancelled ends without a message.
                                if (progress.type == FileOperationJob.ProgressType.End) {
                                    this.cancelButton.setText(getString(R.string.close_btn));
                                    // show the failure message, if any, once the job has ended
                                    if (progress.result.failed || progress.cancelled) {
                                        if (progress.result.failed && StringUtils.isNotEmpty(progress.result.message)) {
                                            Toasts.showToastDuration(this, progress.result.message, 0);
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Delete has no byte-level percentage: any positive currentBytes fills bar1 to its
                // maximum and shows the progress text unchanged, with no percentage added.
                case DeleteFile:
                    if (event.data != null && event.data instanceof FileOperationJob.Progress) {
                        this.setTitle(R.string.delete_job);
                        FileOperationJob.Progress progress = (FileOperationJob.Progress) event.data;
                        AppLog.logDebug(TAG, progress.type.name());
                        switch (progress.type) {
                            case Start:
                            case Update:
                            case End:
                                String txt = "";
                                if (progress.currentBytes > 0) {
                                    // getMax is used so the bar fills completely whatever maximum
                                    // the layout gives it.
                                    progressBar1.setProgress(progressBar1.getMax());
                                    txt = progress.progressText;
                                }
                                infoText1.setText(txt);

                                if (progress.totalCount > 0) {
                                    int per = (int) ((double) progress.doneCount / (double) progress.totalCount * 100.0);
                                    progressBar2.setProgress(per);
                                    progName = String.format("%s (%d/%d)", progress.currentPath, progress.doneCount, progress.totalCount);
                                }
                                infoText2.setText(progName);
                                if (progress.type == FileOperationJob.ProgressType.End) {
                                    this.cancelButton.setText(getString(R.string.close_btn));
                                    if (progress.result.failed || progress.cancelled) {
                                        if (progress.result.failed && StringUtils.isNotEmpty(progress.result.message)) {
                                            Toasts.showToastDuration(this, progress.result.message, 0);
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Moving to the hidden cabinet also fills bar1 to its maximum whenever progressMax
                // is positive, showing the item name; the count label uses the task's label
                // instead of a path. At End only the button text changes, with no failure toast.
                case MoveToHidden:
                    if (event.data != null && event.data instanceof MoveToHiddenTask.HiddenProgressEvent) {
                        this.setTitle(R.string.to_hidden_cabinet);
                        MoveToHiddenTask.HiddenProgressEvent progress = (MoveToHiddenTask.HiddenProgressEvent) event.data;
                        AppLog.logDebug(TAG, progress.type.name());
                        switch (progress.type) {
                            case Start:
                            case Update:
                            case End:
                                String txt = "";
                                if (progress.progressMax > 0) {
                                    progressBar1.setProgress(progressBar1.getMax());
                                    txt = progress.name;
                                }
                                infoText1.setText(txt);

                                if (progress.totalCount > 0) {
                                    // This is the ratio of the task's doneCount to its totalCount,
                                    // for example 3 and 4 giving 75. It is skipped when
                                    // totalCount is zero.
                                    int per = (int) ((double) progress.doneCount / (double) progress.totalCount * 100.0);
                                    progressBar2.setProgress(per);
                                    progName = String.format("%s (%d/%d)", progress.label, progress.doneCount, progress.totalCount);
                                }
                                infoText2.setText(progName);
                                if (progress.type == MoveToHiddenTask.HiddenMoveEventType.End) {
                                    this.cancelButton.setText(getString(R.string.close_btn));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Restoring from the hidden cabinet updates only the count pair, so infoText1 and
                // bar1 keep their contents from earlier events.
                case RestoreFromHidden:
                    if (event.data != null && event.data instanceof HiddenZoneMoveJob.MoveEvent) {
                        this.setTitle(R.string.hidden_cabinet);
                        HiddenZoneMoveJob.MoveEvent progress = (HiddenZoneMoveJob.MoveEvent) event.data;
                        AppLog.logDebug(TAG, progress.type.name());
                        switch (progress.type) {
                            case Start:
                            case Update:
                            case End:
                                // Same truncated ratio as the other branches, for example 1 of 4
                                // gives 25, labelled with the job label and "(1/4)".
                                if (progress.totalCount > 0) {
                                    int per = (int) ((double) progress.doneCount / (double) progress.totalCount * 100.0);
                                    progressBar2.setProgress(per);
                                    progName = String.format("%s (%d/%d)", progress.jobLabel, progress.doneCount, progress.totalCount);
                                }
                                infoText2.setText(progName);
                                if (progress.type == HiddenZoneMoveJob.EventType.End) {
                                    this.cancelButton.setText(getString(R.string.close_btn));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Moving to the trash follows the hidden-cabinet branch: a full bar1 with the item
                // name when progressMax is positive, then the count pair from label, doneCount and
                // totalCount.
                case MoveToTrashCan:
                    if (event.data != null && event.data instanceof MoveToTrashTask.TrashProgressEvent) {
                        this.setTitle(R.string.to_trash_job);
                        MoveToTrashTask.TrashProgressEvent progress = (MoveToTrashTask.TrashProgressEvent) event.data;
                        AppLog.logDebug(TAG, progress.type.name());
                        switch (progress.type) {
                            case Start:
                            case Update:
                            case End:
                                String txt = "";
                                if (progress.progressMax > 0) {
                                    progressBar1.setProgress(progressBar1.getMax());
                                    txt = progress.name;
                                }
                                infoText1.setText(txt);

                                if (progress.totalCount > 0) {
                                    int per = (int) ((double) progress.doneCount / (double) progress.totalCount * 100.0);
                                    progressBar2.setProgress(per);
                                    progName = String.format("%s (%d/%d)", progress.label, progress.doneCount, progress.totalCount);
                                }
                                infoText2.setText(progName);
                                if (progress.type == MoveToTrashTask.TrashMoveEventType.End) {
                                    this.cancelButton.setText(getString(R.string.close_btn));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Trash restore, like hidden restore, drives only the count pair and changes the
                // button text at End.
                case RestoreFromTrashCan:
                    if (event.data != null && event.data instanceof TrashCanRestoreJob.RestoreEvent) {
                        this.setTitle(R.string.recycle_bin);
                        TrashCanRestoreJob.RestoreEvent progress = (TrashCanRestoreJob.RestoreEvent) event.data;
                        AppLog.logDebug(TAG, progress.type.name());
                        switch (progress.type) {
                            case Start:
                            case Update:
                            case End:
                                if (progress.totalCount > 0) {
                                    int per = (int) ((double) progress.doneCount / (double) progress.totalCount * 100.0);
                                    progressBar2.setProgress(per);
                                    progName = String.format("%s (%d/%d)", progress.jobLabel, progress.doneCount, progress.totalCount);
                                }
                                infoText2.setText(progName);
                                if (progress.type == TrashCanRestoreJob.RestoreEventType.End) {
                                    this.cancelButton.setText(getString(R.string.close_btn));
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

    @Override
    protected void onResume() {
        super.onResume();
        // A null action type means the service has no job for this screen to watch, so each resume
        // in that state sends a cancel and closes the screen.
        if (HiddenzoneService.currentActionType() == null) {
            HiddenzoneService.sendCancel(this);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so this subscriber receives events only while the
        // activity is started and never stays registered after it stops.
        EventBusHelper.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBusHelper.unregister(this);
    }
}
