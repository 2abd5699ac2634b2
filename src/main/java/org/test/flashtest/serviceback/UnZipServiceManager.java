/*
 * Singleton that starts and binds the unzip background service through the application context and
 * forwards work to it over the IUnZipService binder. init must run before getInstance returns
 * anything but null. bindService then starts and binds, and the ServiceConnection stores the
 * binder in a static field, registers the callback and tells every ServiceStateListener. startZip,
 * unzipFile and isRunning reach the service only while isConnected holds. restart and stopAndClear
 * unbind and drop the binder; stopAndClear also asks the service to clear its cache and removes
 * all listeners.
 */
package org.test.flashtest.serviceback;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.test.flashtest.serviceback.data.UnZipWork;
import org.test.flashtest.serviceback.interfaces.IUnZipCallback;
import org.test.flashtest.serviceback.interfaces.IUnZipService;
import org.test.flashtest.util.AppLog;

public class UnZipServiceManager {

	/**
	 * Registered ServiceStateListeners; addListener and removeListener keep each listener in the
	 * list at most once.
	 */
	private Vector listeners;

	private final String logTag = UnZipServiceManager.class.getSimpleName();
	private static UnZipServiceManager instance;
	private Application application;
	private Intent serviceIntent;
	/**
	 * Static, so the binder is shared by every reader of this class. Only the connection sets it,
	 * and unbinding or disconnecting clears it.
	 */
	private static IUnZipService service = null;

	private boolean bound = false; //바인드 여부
	private boolean stopped = false; //멈춤 여부

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			UnZipServiceManager.service = IUnZipService.Stub.asInterface(service);
			try {
				UnZipServiceManager.service.registerCallback(callback);

				// Listener calls share the try with the call above. A RemoteException there skips
				// notifying the listeners. A copy is walked: one-shot listeners remove themselves.
				for (Iterator i = new ArrayList(listeners).iterator(); i.hasNext(); ) {
					((ServiceStateListener) i.next()).onConnected();
				}
			} catch (RemoteException e) {
				AppLog.logErrorWithThrowable(logTag, "RemoteException", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			try {
				UnZipServiceManager.service.unregisterCallback(callback);

				for (Iterator i = new ArrayList(listeners).iterator(); i.hasNext(); ) {
					((ServiceStateListener) i.next()).onDisconnected();
				}
			} catch (RemoteException e) {
				AppLog.logErrorWithThrowable(logTag, "RemoteException", e);
			}
			// Cleared after the listeners are told, so isConnected turns false even if
			// unregistering failed.
			UnZipServiceManager.service = null;
		}
	};

	private final IUnZipCallback callback = new IUnZipCallback.Stub() {
		@Override
		public void onStateChanged(int newState) {}

		@Override
		public void onSetProgress(int value, int max) {}

		@Override
		public void onProgress(int workId, long proc, long max, long procCount, long maxCount, int errCnt) {}

		@Override
		public void onFileStart(String name, int workId) {}

		@Override
		public void onFileError(String name, int workId) {}

		@Override
		public void onComplete(int workId, int resultCode, String message) {}
	};

	/**
	 * Acts only when bound. It unbinds first, then tries to unregister the callback from the
	 * binder it still holds; errors there are logged, and the binder is dropped anyway.
	 */
	private void unbindConnection(ServiceConnection connection) {
		if (bound) {
			application.unbindService(connection);
			bound = false;
			try {
				if (service != null) {
					service.unregisterCallback(callback);
				}
			} catch (Exception e) {
				AppLog.logExceptionWithTag(logTag, e);
			}
			service = null;
		}
	}

	private UnZipServiceManager(Application application) {
		this.application = application;
		this.listeners = new Vector();
	}

	/**
	 * 초기화가 안된 경우 초기화한다.
	 */
	public static void init(Application application) {
		// Double-checked creation under the class lock; later calls with another Application are
		// ignored.
		if (instance == null) {
			synchronized (UnZipServiceManager.class) {
				if (instance == null) {
					instance = new UnZipServiceManager(application);
				}
			}
		}
	}

	public static UnZipServiceManager getInstance() {
		return instance;
	}

	/**
	 * Maps the type name, ignoring case, to a service command: "zip" gives 80, "7zip" gives 86 and
	 * "jar" gives 81, so "ZIP" also gives 80. Any other type, or no connection, returns false
	 * without calling the service. The archive's parent folder is passed as the second path.
	 */
	public boolean startZip(File zipFile, String charset, String password, String type, int level, long splitSize, boolean fastMode, ArrayList compressList) {
		int cmd = -1;
		if (type.equalsIgnoreCase("zip")) {
			cmd = 80;
		} else if (type.equalsIgnoreCase("7zip")) {
			cmd = 86;
		} else if (type.equalsIgnoreCase("jar")) {
			cmd = 81;
		}

		if (cmd > -1 && isConnected()) {
			try {
				service.startUnzip(zipFile.getAbsolutePath(), zipFile.getParentFile().getAbsolutePath(), compressList, cmd, charset, password, level, splitSize, fastMode);
				return true;
			} catch (RemoteException e) {
				AppLog.logThrowable(e);
			}
		}
		return false;
	}

	/**
	 * 1개의 파일을 압축해제한다.
	 */
	public boolean unzipFile(File zipFile, File destPath, int archiveType, String charset) {
		if (isConnected()) {
			// Builds a UnZipWork for one extraction and stores the id the service returns; the
			// work object is not kept after the call. Returns true only when the remote call
			// succeeded.
			UnZipWork work = new UnZipWork(1, -1, zipFile, destPath.getAbsolutePath(), archiveType, charset);
			try {
				work.workId = service.extractEntry(work.sourcePath, work.destPath, work.archiveType, work.charset);
				return true;
			} catch (RemoteException e) {
				AppLog.logThrowable(e);
			}
		}
		return false;
	}

	/**
	 * True only when a bind was accepted and onServiceConnected has set the binder; between
	 * bindService and that callback it is false.
	 */
	public boolean isConnected() {
		if (!bound || service == null)
			return false;
		return true;
	}

	/**
	 * 동작중인지 점검해준다.
	 */
	public boolean isRunning() {
		if (isConnected()) {
			try {
				return service.isRunning();
			} catch (RemoteException e) {
				AppLog.logThrowable(e);
			}
		}
		return false;
	}

	/**
	 * Starts the service first so that it keeps running apart from the binding, then binds with
	 * BIND_AUTO_CREATE. The bound flag records that bindService accepted the request, not that the
	 * binder has arrived.
	 */
	public void bindService() {
		if (!bound) {
			Context context = application;
			serviceIntent = new Intent("org.test.flashtest.serviceback.UnZipService1");
			serviceIntent.setPackage(context.getPackageName());
			ComponentName cn = context.startService(serviceIntent);
			if (cn == null) {
				AppLog.logError(logTag, "startService failed");
			}
			bound = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Unlike unbindConnection, this leaves the callback registered with the service and keeps the
	 * listeners.
	 */
	public void unbindService() {
		if (bound) {
			if (connection != null) {
				application.unbindService(connection);
			}
			bound = false;
			service = null;
		}
	}

	/**
	 * Unbinds through unbindConnection and logs any failure, then forces bound to false so that
	 * bindService binds again even if unbinding threw.
	 */
	public void restart() {
		try {
			if (connection != null) {
				unbindConnection(connection);
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		bound = false;
		bindService();
	}

	/**
	 * listener를 추가한다.
	 */
	public void addListener(ServiceStateListener listener) {
		// Duplicates are ignored, so each listener is notified once per event.
		if (listeners.contains(listener))
			return;
		listeners.add(listener);
	}

	/**
	 * listener를 제거한다.
	 */
	public void removeListener(ServiceStateListener listener) {
		if (!listeners.contains(listener))
			return;
		listeners.remove(listener);
	}

	/**
	 * service를 정리한다.
	 */
	public void stopAndClear() {
		// Does nothing unless it is bound and holds a binder. Each step has its own catch, so a
		// failed clearCache still leads to the unbind; stopped is then set and all listeners are
		// removed.
		if (!bound)
			return;
		if (service == null)
			return;
		try {
			try {
				service.clearCache();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			try {
				unbindConnection(connection);
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			stopped = true;
			listeners.clear();
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}
}
