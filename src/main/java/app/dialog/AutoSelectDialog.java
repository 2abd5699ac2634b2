/*
 * Shows a single-choice list dialog with a progress bar that advances once per second; when no
 * choice is made in time, the dialog dismisses itself and, if the callback is still set, passes it
 * the preselected index. A tap passes the chosen index, a cancel passes null, and both then call
 * release, which cancels the timer and drops references; dismissal also calls release. Timer ticks
 * are posted to the main handler, so view updates run on the UI thread. create fills the fields
 * before showing because show reads them.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

import callback.ResultCallback;
import app.share.CachedDrawableSpan;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.StringUtils;

public class AutoSelectDialog {
	private Activity activity;
	public String title;
	public String[] items;
	public int[] icons;
	public int selectedIndex;
	private AlertDialog dialog;
	private ProgressBar progressBar;

	private Timer timer;

	/**
	 * Serves as both the progress bar's maximum and the tick count that must be exceeded before
	 * auto-selection.
	 */
	private final int maxProgress = 2;

	private ResultCallback callback;
	/**
	 * Set by release so it runs once; the timer tick also reads it to stop after a manual choice
	 * or cancel.
	 */
	private boolean dismissed = false;

	private int elapsedSeconds;

	public AutoSelectDialog(Activity activity) {
		this.activity = activity;
		selectedIndex = -1;
		elapsedSeconds = 0;
	}

	private void release() {
		if (dismissed) {
			return;
		}
		if (timer != null) {
			timer.cancel();
		}
		progressBar = null;
		dismissed = true;
		title = null;
		items = null;
		icons = null;
		callback = null;
		dialog = null;
	}

	/**
	 * Returns null when showing throws; the caller then has no dialog to track.
	 */
	public static AutoSelectDialog create(Activity activity, String title, String[] items, int[] icons, int selectedIndex, ResultCallback callback) {
		AutoSelectDialog dialog = new AutoSelectDialog(activity);
		dialog.callback = callback;
		dialog.title = title;
		dialog.items = items;
		dialog.icons = icons;
		dialog.selectedIndex = selectedIndex;

		try {
			dialog.show();
		} catch (Exception e) {
			AppLog.logThrowable(e);
			return null;
		}
		return dialog;
	}

	public void show() {
		if (activity == null || activity.isFinishing())
			return;

		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(activity);
		if (StringUtils.isNotEmpty(this.title)) {
			builder.setTitle(this.title);
		}

		// Icons are used only when there is one per item; each label gets two leading spaces, the
		// first of which is covered by the icon span when its resource id is above 0, and the
		// whole label is sized to 15 dp in pixels. Any failure falls back to the plain items.
		CharSequence[] displayItems = items;
		try {
			if (icons != null && icons.length == items.length) {
				displayItems = new CharSequence[icons.length];
				for (int i = 0; i < icons.length; i++) {
					SpannableString ss = new SpannableString("  " + items[i]);
					ss.setSpan(new AbsoluteSizeSpan((int) DensityUtil.dpToPx(15.0F)), 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					if (icons[i] > 0) {
						ss.setSpan(new CachedDrawableSpan(activity, icons[i]), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					}
					displayItems[i] = ss;
				}
			}
		} catch (OutOfMemoryError ooe) {
			AppLog.logThrowable(ooe);
			displayItems = items;
		} catch (Exception e) {
			AppLog.logThrowable(e);
			displayItems = items;
		}

		builder.setSingleChoiceItems(displayItems, selectedIndex, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// which is the index of the tapped row.
					callback.run(which);
					dialog.dismiss();
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				// Runs even if the callback throws, so the timer is always stopped after a tap.
				AutoSelectDialog.this.release();
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				try {
					callback.run(null);
					dialog.dismiss();
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				AutoSelectDialog.this.release();
			}
		});

		// Reset so that a repeated show starts counting from zero.
		elapsedSeconds = 0;
		// the layout's root view is the progress bar itself
		progressBar = (ProgressBar) LayoutInflater.from(activity).inflate(R.layout.select_auto_alertdialog, null);
		progressBar.setMax(maxProgress);
		progressBar.setProgress(elapsedSeconds);
		builder.setView(progressBar);

		dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				release();
			}
		});
		dialog.show();

		// once maxProgress seconds have passed, the preselected item is chosen automatically
		timer = new Timer();
		// First tick after one second, then every second: elapsedSeconds goes 1, 2, 3, and at 3,
		// which exceeds maxProgress 2, the dialog is dismissed, about three seconds after showing.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				ImageViewerApp.instance.mainHandler.post(new Runnable() {

					@Override
					public void run() {
						elapsedSeconds++;
						if (progressBar != null) {
							progressBar.setProgress(elapsedSeconds);
						}
						// The timer stops when the dialog was dismissed, released or has run out;
						// only the run-out case selects an item.
						if (dismissed || progressBar == null || elapsedSeconds > maxProgress) {
							timer.cancel();
							try {
								if (elapsedSeconds > maxProgress) {
									if (dialog != null) {
										dialog.dismiss();
										if (callback != null)
											callback.run(selectedIndex);
									}
								}
							} catch (Exception e) {
								AppLog.logThrowable(e);
							}
						}
					}
				});
			}
		}, 1000, 1000);
	}

}
