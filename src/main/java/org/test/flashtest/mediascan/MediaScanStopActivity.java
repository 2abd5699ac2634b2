/*
 * Opened from the scan notification; if a walk is still running it asks whether to stop it and
 * stops it on yes, otherwise it cancels any leftover notification and closes at once.
 */
package org.test.flashtest.mediascan;

import android.os.Bundle;
import android.view.Window;

import callback.ResultCallback;

import app.dialog.DialogHelper;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;

public class MediaScanStopActivity extends MyAppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so the window has no title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		final FileWalker2 instance = FileWalker2.getInstance();
		if (instance != null && instance.isRunning()) {
			DialogHelper.showYesNoDialog(this, getString(R.string.fun_media_scanner), getString(R.string.msg_stop_question), new ResultCallback<Boolean>() {

				@Override
				public void run(Boolean condition) {
					if (isFinishing()) {
						return;
					}
					if (condition) {
						// Looked up again because the walk may have ended while the dialog was
						// open.
						FileWalker2 walker = FileWalker2.getInstance();
						if (walker != null && walker.isRunning()) {
							walker.stopTask();
						}
					}
					// Closes on either answer.
					finish();
				}
			});
		} else {
			if (instance != null) {
				instance.cancelNotification();
			}
			finish();
		}
	}

}
