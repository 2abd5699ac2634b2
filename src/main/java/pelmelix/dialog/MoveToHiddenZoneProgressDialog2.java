/*
 * Shows a progress dialog that the user cannot cancel while files are moved into a hidden area by
 * a background service. On creation it checks usable space with CalculateUsableSpaceTask; if there
 * is enough, it stores the file names in a cache and starts HiddenzoneService with the parent
 * folder of the first file. Progress arrives as EventBus events, received between onStart and
 * onStop, and fills two bars and two labels; an End event clicks the open button after 100 ms. The
 * callback runs at most once, from onCancel or a button, and is then cleared, while dismiss stops
 * the service if it was started. A wake lock is held from onCreate until onStop.
 */
package pelmelix.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import callback.ResultCallback;

import org.greenrobot.eventbus.Subscribe;

import pelmelix.movemodule.HiddenzoneService;
import pelmelix.movemodule.MoveToHiddenTask.HiddenProgressEvent;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.CacheUtil;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

import trashcan.task.CalculateUsableSpaceTask;

import app.dialog.DialogHelper;

/**
 * file move to hiddenzone progress dialog
 * 
 * 
 */
public class MoveToHiddenZoneProgressDialog2 extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {

	private static final String logTag = "MoveToHiddenZoneProgressDialog2";

	/**
	 * <pre>
	 *  mode in which the open button is hidden
	 * </pre>
	 */
	public static int defaultMode = 1;

	private Context context;

	private TextView infoText1 = null;
	private ProgressBar progressBar1 = null;
	private TextView infoText2 = null;
	private ProgressBar progressBar2 = null;
	private Button openButton = null;
	private Button cancelButton = null;

	private PowerManager.WakeLock wakeLock;
	private boolean taskRunning = false;

	private ResultCallback callback;
	private CalculateUsableSpaceTask usableSpaceTask = null;
	private File[] files;
	/**
	 * Compared with defaultMode in onCreate; when they are equal the open button is hidden.
	 */
	private int mode = defaultMode;
	/**
	 * Set true only by the End event, and passed to the callback as its result, so false means the
	 * dialog closed before the move finished.
	 */
	private boolean openRequested = false;
	/**
	 * Stays true in this class, so acquireWakeLock always picks the full wake lock.
	 */
	private boolean screenOn = true;
	/**
	 * When true, onCreate uses info icon variant 2 instead of 0.
	 */
	private boolean nightMode = false;
	/**
	 * Makes stopMoveService request a stop only after a start, and only once.
	 */
	private boolean serviceStarted = false;

	public MoveToHiddenZoneProgressDialog2(Context context) {
		super(context);
		this.setOnCancelListener(this);
		this.context = context;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Every way of closing goes through here, including both buttons and the error paths, so
		// the running move service is stopped each time.
		stopMoveService();
	}

	private void releaseWakeLock() {
		try {
			if (wakeLock != null) {
				wakeLock.release();
				// Cleared so a later acquireWakeLock builds a new lock instead of reusing a
				// released one.
				wakeLock = null;
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (taskRunning) {
			// Cleared first so that a space-check result arriving late is ignored in onResult.
			taskRunning = false;

			stopMoveService();

			if (usableSpaceTask != null) {
				usableSpaceTask.stopTask();
			}
		}
		if (callback != null) {
			// A cancel passes null instead of openRequested, so the callback can tell a cancel
			// from a button close.
			callback.run(null);
			callback = null;
		}
	}

	@Override
	public void onClick(View v) {
		// open button
		if (openButton == v) {
			if (callback != null) {
				// The OPEN_BUTTON extra tells the callback which button closed the dialog; the End
				// event also arrives here through performClick.
				callback.putExtra("OPEN_BUTTON", Boolean.TRUE);
				callback.run(openRequested);
				callback = null;
			}
			dismiss();
		}

		// cancel button
		if (cancelButton == v) {
			if (taskRunning) {
				// The service is not stopped here directly; the dismiss call below does it.
				taskRunning = false;

				if (usableSpaceTask != null) {
					usableSpaceTask.stopTask();
				}
			}
			if (callback != null) {
				callback.putExtra("OPEN_BUTTON", Boolean.FALSE);
				callback.run(openRequested);
				callback = null;
			}
			dismiss();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is set, so this comes before
		// super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cmd_progressbar_dialog);
		this.nightMode = DeviceUtil.isLightTheme(getContext());
		int icon = DialogHelper.getInfoIcon(0);
		if (nightMode) {
			icon = DialogHelper.getInfoIcon(2);
		}
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, icon);

		applyMaxWidth();
		setCancelable(false);
		infoText1 = (TextView) findViewById(R.id.infotext1);
		progressBar1 = (ProgressBar) findViewById(R.id.progress1);
		infoText2 = (TextView) findViewById(R.id.infotext2);
		progressBar2 = (ProgressBar) findViewById(R.id.progress2);
		openButton = (Button) findViewById(R.id.openBtn);
		openButton.setOnClickListener(this);
		openButton.setEnabled(false);
		if (defaultMode == mode) {
			openButton.setVisibility(View.GONE);
		}
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		cancelButton.setOnClickListener(this);

		progressBar1.setMax(100);
		progressBar2.setMax(100);

		// Set before the check starts, because onResult acts only while this is true.
		taskRunning = true;
		startSpaceCheck();
		acquireWakeLock();
	}

	private void startSpaceCheck() {
		usableSpaceTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.Listener() {

			@Override
			public void onResult(boolean result) {
				// A result is dropped if the dialog was cancelled while the space check ran.
				if (taskRunning) {
					if (result == true) {
						try {
							moveFilesToHiddenZone(context, files);
						} catch (IOException e) {
							AppLog.logThrowable(e);
							// A toast and dismiss happen only for an exception with a non-empty
							// message; otherwise the dialog stays open.
							if (StringUtils.isNotEmpty(e.getMessage())) {
								Toasts.showToastDuration(context, e.getMessage(), Toast.LENGTH_LONG);
								dismiss();
							}
						}
					} else {
						Toasts.showResToastDuration(context, R.string.no_space_fail_use_permanet_delete_instead_recyclebin, Toast.LENGTH_LONG);
						dismiss();
					}
				}
			}
		});
		// files is assigned by createAndShow before show, which runs onCreate and so reaches this
		// line.
		usableSpaceTask.startTask(files);
	}

	private void moveFilesToHiddenZone(Context context, File[] inputFiles) throws IOException {
		if (inputFiles != null && inputFiles.length > 0) {
			// All files are taken to share the first file's folder; only their names are stored
			// below.
			File currentFolder = inputFiles[0].getParentFile();

			String[] names = new String[inputFiles.length];
			for (int i = 0; i < inputFiles.length; i++) {
				File f = inputFiles[i];
				names[i] = f.getName();
			}

			final String cacheKeyName = "hiddenzone_service_cache_to_hidden";
			// The names go through the cache, and only the cache key is put in the intent.
			CacheUtil.writeStringArray(context, cacheKeyName, names);

			Intent serviceIntent = new Intent(context, HiddenzoneService.class);
			serviceIntent.setAction(HiddenzoneService.ActionType.MOVE_TO_HIDDEN.getAction());
			serviceIntent.putExtra(HiddenzoneService.ExtraKey.CurrentFolder.getKey(), currentFolder.getAbsolutePath());
			serviceIntent.putExtra(HiddenzoneService.ExtraKey.CacheFileName.getKey(), cacheKeyName);
			context.startService(serviceIntent);
			serviceStarted = true;
		}
	}

	private void stopMoveService() {
		if (serviceStarted) {
			serviceStarted = false;
			HiddenzoneService.requestStopService(getContext());
		}
	}

	@SuppressWarnings("deprecation")
	private void acquireWakeLock() {
		try {
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				if (screenOn) {
					wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "zipper:MoveHiddenFolderProgressDialog");
				} else {
					wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zipper:MoveHiddenFolderProgressDialog");
				}
				// Not reference counted, so one release undoes any number of acquire calls.
				wakeLock.setReferenceCounted(false);
			}
			wakeLock.acquire();
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/**
	 * create and show
	 * 
	 * @param context
	 *            context used for the dialog
	 * @param title
	 *            dialog title
	 * @param inputFiles
	 *            files to move into the hidden zone
	 * @param callback
	 *            called when the dialog finishes or is cancelled
	 * 
	 * @return the shown dialog, or null when no files were given
	 */
	public static MoveToHiddenZoneProgressDialog2 createAndShow(Context context, String title, File[] inputFiles, ResultCallback callback) {
		// Returns null for null or empty input without building a dialog, so callers must handle
		// null.
		if (inputFiles == null || inputFiles.length == 0) {
			Log.e("MoveToHiddenZone", "inputFiles is null or empty");
			Toasts.showToastDuration(context, context.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return null;
		}

		MoveToHiddenZoneProgressDialog2 dlg = new MoveToHiddenZoneProgressDialog2(context);
		dlg.setCanceledOnTouchOutside(false);
		// Both fields are set before show, because show triggers onCreate, which starts the space
		// check on files.
		dlg.callback = callback;
		dlg.files = inputFiles;
		dlg.setTitle(title);
		dlg.show();
		return dlg;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(final EventBusHelper.Event event) {
		if (event == null) {
			return;
		}
		if (event.isCanceled()) {
			return;
		}
		switch (event.type) {
		case MoveToHidden: {
			Object data = event.data;
			if (data != null && data instanceof HiddenProgressEvent) {
				HiddenProgressEvent hpe = (HiddenProgressEvent) data;
				AppLog.logDebug(logTag, hpe.type.name());
				switch (hpe.type) {
				case Start:
				case Update: {
					String title = "";
					String desc = "";
					// The first bar jumps straight to its maximum whenever progressMax is
					// positive; it never shows partial progress.
					if (hpe.progressMax > 0) {
						progressBar1.setProgress(progressBar1.getMax());
						title = hpe.name;
					}
					infoText1.setText(title);
					// For example, doneCount 3 and totalCount 4 gives 75. A zero totalCount is
					// skipped, so there is no division by zero, and the label stays empty.
					if (hpe.totalCount > 0) {
						// For example, doneCount 3 and totalCount 4 gives 75. Zero totalCount is
						// skipped, so there is no division by zero.
						progressBar2.setProgress((int) ((double) hpe.doneCount / (double) hpe.totalCount * 100.0));
						// For example, label "Moving" with 3 of 4 done shows "Moving (3/4)".
						desc = String.format("%s (%d/%d)", hpe.label, hpe.doneCount, hpe.totalCount);
					}
					infoText2.setText(desc);
				}
					break;
				// Updates the views the same way as Start and Update, then finishes the dialog.
				case End: {
					String title = "";
					String desc = "";
					if (hpe.progressMax > 0) {
						progressBar1.setProgress(progressBar1.getMax());
						title = hpe.name;
					}
					infoText1.setText(title);
					if (hpe.totalCount > 0) {
						progressBar2.setProgress((int) ((double) hpe.doneCount / (double) hpe.totalCount * 100.0));
						desc = String.format("%s (%d/%d)", hpe.label, hpe.doneCount, hpe.totalCount);
					}
					infoText2.setText(desc);

					// After 100 ms it marks the move as finished and runs the open-button path, so
					// the callback gets true and the dialog dismisses.
					infoText2.postDelayed(new Runnable() {

						@Override
						public void run() {
							openRequested = true;
							openButton.performClick();
						}
					}, 100);
				}
					break;
				default:
					break;
				}
			}
		}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Events are received only while the dialog is started, which matches the unregister call
		// in onStop.
		EventBusHelper.register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBusHelper.unregister(this);
		// The wake lock taken in onCreate is released here, not in dismiss.
		releaseWakeLock();
	}
}	// end class
