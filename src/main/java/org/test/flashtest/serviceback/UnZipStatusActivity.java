/*
 * Screen marked deprecated that starts and binds the unzip service directly with its own
 * ServiceConnection instead of going through UnZipServiceManager. The start button starts and
 * binds the service, and stop clears the service cache and unbinds. Add requests an extraction of
 * a time-named path under Temp on external storage, and cancel passes the latest work id to
 * setPriority. The callback is registered when the binder arrives, and onDestroy unbinds if a bind
 * is outstanding.
 */
package org.test.flashtest.serviceback;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.serviceback.data.UnZipWork;
import org.test.flashtest.serviceback.interfaces.IUnZipCallback;
import org.test.flashtest.serviceback.interfaces.IUnZipService;
import org.test.flashtest.util.AppLog;

@Deprecated
public class UnZipStatusActivity extends MyActivity implements OnClickListener {
	private final String tag = "UnZipStatusActivity";
	private Intent serviceIntent;
	private boolean bound = false;
	private boolean stopRequested = false;
	/**
	 * Static, so the binder is shared across instances of this activity; the connection sets it
	 * and unbind clears it.
	 */
	private static IUnZipService unZipService = null;

	private ProgressBar progressBar;
	private TextView bytesText;
	private TextView mirrorText;
	private TextView speedText;
	private TextView remainingTimeText;

	private Button addButton;
	private Button cancelButton;
	private Button startButton;
	private Button stopButton;

	private UnZipWork currentWork;

	/**
	 * The binder arrives asynchronously after bindService; until then isConnected is false, and
	 * the add and cancel buttons return early.
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			unZipService = IUnZipService.Stub.asInterface(service);
			try {
				unZipService.registerCallback(callback);
			} catch (RemoteException e) {
				AppLog.logErrorWithThrowable(tag, "RemoteException", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			try {
				unZipService.unregisterCallback(callback);
			} catch (RemoteException e) {
				AppLog.logErrorWithThrowable(tag, "RemoteException", e);
			}
			unZipService = null;
		}
	};

	private final IUnZipCallback callback = new IUnZipCallback.Stub() {

		@Override
		public void onSetProgress(int value, int max) {}

		@Override
		public void onProgress(int workId, long progress, long total, long progressItemCount, long totalItemCount, int errorCode) {	}

		@Override
		public void onFileStart(String filepath, int workId) {}

		@Override
		public void onFileError(String name, int workId) {}

		@Override
		public void onComplete(int workId, int result, String resultMsg) {}

		@Override
		public void onStateChanged(int type) {}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.services_download);
		initViews();
	}

	@Override
	protected void onDestroy() {
		try {
			if (bound) {
				// Attempted whenever a bind is outstanding, even before the handle arrives.
				unbind(connection);
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Clears the binder even when not bound, and does not unregister the callback.
	 */
	private void unbind(ServiceConnection mConnection) {
		if (bound) {
			unbindService(mConnection);
			bound = false;
		}
		unZipService = null;
	}

	private void initViews() {
		progressBar = (ProgressBar) findViewById(R.id.download_progress_bar);
		bytesText = (TextView) findViewById(R.id.bytes_downloaded_text_view);
		mirrorText = (TextView) findViewById(R.id.mirror_text_view);
		speedText = (TextView) findViewById(R.id.speed_text_view);
		remainingTimeText = (TextView) findViewById(R.id.remaining_time_text_view);

		addButton = (Button) findViewById(R.id.add_button);
		addButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(this);
		startButton = (Button) findViewById(R.id.start_button);
		startButton.setOnClickListener(this);
		stopButton = (Button) findViewById(R.id.stop_button);
		stopButton.setOnClickListener(this);
	}

	/**
	 * Requires both an accepted bind and a delivered binder.
	 */
	private boolean isConnected() {
		if (!bound || unZipService == null)
			return false;
		return true;
	}

	@Override
	public void onClick(View v) {
		if (startButton == v) {
			if (!bound) {
				serviceIntent = new Intent("org.test.flashtest.serviceback.UnZipService1");
				serviceIntent.setPackage(getPackageName());
				ComponentName cn = startService(serviceIntent);
				if (cn == null) {
					AppLog.logError(tag, "startService failed");
				}
				// Flag 0, unlike the manager's BIND_AUTO_CREATE, does not create the service; the
				// bind depends on the startService call above having started it.
				bound = bindService(serviceIntent, connection, 0);
			}
		} else if (stopButton == v) {
			// clearCache runs before the unbind; if it throws, the unbind is skipped and
			// stopRequested stays false.
			if (bound && unZipService != null) {
				try {
					unZipService.clearCache();
					unbind(connection);
					stopRequested = true;
				} catch (RemoteException e) {
					AppLog.logThrowable(e);
				}
			}
		} else if (addButton == v) {
			if (!isConnected())
				return;
			try {
				// The source is named by the current time in milliseconds, so each press uses a
				// new path, and the destination is the Temp folder itself.
				File tmpDir = new File(Environment.getExternalStorageDirectory(), "Temp");
				if (!tmpDir.exists()) {
					tmpDir.mkdirs();
				}
				String srcPath = tmpDir.getAbsolutePath() + "/" + System.currentTimeMillis();
				String destPath = tmpDir.getAbsolutePath();
				currentWork = new UnZipWork(1, -1, srcPath, destPath, 1, "UTF-8");
				// The returned id is kept in currentWork for the cancel button.
				currentWork.workId = unZipService.extractEntry(currentWork.sourcePath, currentWork.destPath, currentWork.archiveType, currentWork.charset);
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		} else if (cancelButton == v) {
			if (!isConnected())
				return;
			// Nothing happens until add has created a work item; the id used is the one from the
			// most recent add.
			if (currentWork != null) {
				try {
					unZipService.setPriority(currentWork.workId);
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		}
	}
}
