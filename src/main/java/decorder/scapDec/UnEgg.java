/*
 * Wraps the egg archive engine behind static calls. The static block loads the library once and,
 * on failure, sets a flag and posts a toast to the main thread. Each *Task method checks that flag
 * before reaching the engine. The engine reports file starts, file ends and progress back through
 * the static on* methods, which fan out to the registered ExtractListener objects.
 */
package decorder.scapDec;

import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import app.archive.extract.ExtractListener;

import java.io.File;
import java.util.Vector;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.Toasts;

import app.file.DocumentFileUtils;
import app.file.ExternalStorage;

/**
 * Java side of the egg library (EggLib in stubs/ stands in for it). On a load failure the wrappers return -1 (RESULT_ERROR) and
 * getFileInfoListTask returns null.
 */
public class UnEgg {
	public static final int Result_Success = 0;
	public static final int Result_Skip = 1;
	public static final int Result_NeedMoreStream = 18;
	public static final int Result_InvaildPassword = 20;
	public static final int Result_NoPassword = 19;
	public static final int RESULT_ERROR = -1;
	
	/**
	 * Written only by the static block, which finishes before any method of the class can run, so
	 * every later check sees the final value.
	 */
	private static boolean gLoadLibFail = false;
	
	static {
		try {
			EggLib.load();
		} catch (UnsatisfiedLinkError e) {
			gLoadLibFail = true;
			AppLog.logThrowable(e);
			// The toast is posted to the main handler because the static block runs on whichever
			// thread first touches the class.
			ImageViewerApp.instance.mainHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						String msg = ImageViewerApp.instance.getString(R.string.error_failed_to_load_egg_so);
						if (FileIntentUtils.isX86()) {
							msg = msg+"\n"+ImageViewerApp.instance.getString(R.string.error_not_support_x86_7zip_so);
						}
						Toasts.showToastDuration(ImageViewerApp.instance, msg, Toast.LENGTH_SHORT);
					} catch (Exception ex) {
						AppLog.logThrowable(ex);
					}
				}
			});
			String msg = e.getMessage();
			Exception r = new Exception(msg!=null?msg:"");
		}
	}
	
	/**
	 * Shared across the process. The callbacks iterate a toArray snapshot, so a listener can add
	 * or remove listeners while it is being notified without disturbing the loop.
	 */
	static public Vector<ExtractListener> listeners = new Vector<ExtractListener>();
	
	/**
	 * Duplicates, judged by equals, are ignored, so a listener is notified once per event however
	 * often it is added.
	 */
	public static void addListener(ExtractListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public static void removeListener(ExtractListener listener) {
		listeners.remove(listener);
	}

	public static void clearListener() {
		listeners.clear();
	}
	
	public static void notifyStatus(String[] sevenZErrors)
	{
		for (int i=0;i<sevenZErrors.length;i++)
		{
			AppLog.logDebug("UnEgg", sevenZErrors[i]);
		}
	}
	
	/**
	 * A finished file is reported by passing its name to each listener's onError.
	 */
	public static void onFileEnd(String fName) {
		AppLog.logDebug("UnEgg", "onFileEnd "+fName);
		for (ExtractListener listener : listeners.toArray(new ExtractListener[0]))
		{
			listener.onError(fName);
		}
	}

	public static void onFileStart(String fName) {
		AppLog.logDebug("UnEgg", "onFileStart "+fName);
		for (ExtractListener listener : listeners.toArray(new ExtractListener[0]))
		{
			listener.onEntry(fName);
		}
	}

	public static void onProgressUpdate(int progress) {
		for (ExtractListener listener : listeners.toArray(new ExtractListener[0]))
		{
			listener.onProgress(progress);
		}
	}

	/**
	 * fileName reaches extract, which ignores it and passes a null selection, so the whole archive
	 * is extracted.
	 */
	public static int extractTask(String srcPath, String destPath, String password, String fileName) {

		if (!gLoadLibFail) {
			return extract(srcPath, destPath, password, fileName);
		}
		return -1;
	}

	/**
	 * Returns true only on Lollipop or later for a path on the external SD card, when the
	 * directory already exists or the document tree creates it. Anywhere else, including internal
	 * storage, it returns false.
	 */
	public static boolean createFolder(String path) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ExternalStorage.isInExternalSd(ImageViewerApp.instance, path)) {
			try {
				File file = new File(path);
				if (file.exists() && file.isDirectory()) {
					return true;
				}
				if (DocumentFileUtils.makeDirectory(ImageViewerApp.instance, file)) {
					return true;
				}
			} catch (Exception ex) {
				AppLog.logThrowable(ex);
			}
		}
		return false;
	}

	public static int selArrExtractTask(String srcPath, String destPath, String password, String fileName, long[] selIdx, int inSize) {

		if (!gLoadLibFail) {
			return selArrExtract(srcPath, destPath, password, fileName, selIdx, inSize);
		}
		return -1;
	}

	public static int selExtractTask(String srcPath, String destPath, String password, String fileName, int size) {

		if (!gLoadLibFail) {
			return selExtract(srcPath, destPath, password, fileName, size);
		}
		return -1;
	}

	public static int printListTask(String srcPath, int[] bufSize) {

		if (!gLoadLibFail) {
			return printList(srcPath, bufSize);
		}
		return -1;
	}

	public static String[] getFileInfoListTask(String srcPath) {

		if (!gLoadLibFail) {
			return getFileInfoList(srcPath);
		}
		return null;
	}

	public static int cancelTask() {
		if (!gLoadLibFail) {
			return cancel();
		}
		return -1;
	}

	/**
	 * On Lollipop and later, a path off the external SD goes to FileDescriptorUtil. A path on it
	 * is opened read-write through a document file created if needed, and the detached descriptor
	 * belongs to the caller. An existing directory there gives 0, and older systems or any failure
	 * give -1.
	 */
	public static int getFileDescriptor(String srcTemp) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (!ExternalStorage.isInExternalSd(ImageViewerApp.instance, srcTemp)) {
				return FileDescriptorUtil.getFileDescriptor(srcTemp);
			} else {
				try {
					File file = new File(srcTemp);
					if (file.exists() && file.isDirectory()) {
						return 0;
					}
					DocumentFile docfile = DocumentFileUtils.getDocumentFile(ImageViewerApp.instance, new File(srcTemp), false, true, DocumentFileUtils.FileOperation.CREATE_FILE);
					ParcelFileDescriptor d = ImageViewerApp.instance.getContentResolver().openFileDescriptor(docfile.getUri(), "rw");
					return d.detachFd();
				} catch (Exception ex) {
					AppLog.logThrowable(ex);
				}
			}
		}
		return -1;
	}

	public static int extract(String compEggFilePath, String decompPath, String password, String fListStr) {
		return EggLib.extract(compEggFilePath, decompPath, password, null, 0);
	}
	
	/**
	 * selIdx and inSize pass through as the selection, and fListStr is not used.
	 */
	public static int selArrExtract(String compEggFilePath, String decompPath, String password, String fListStr, long[] selIdx, int inSize) {
		return EggLib.extract(compEggFilePath, decompPath, password, selIdx, inSize);
	}
	
	public native static int selExtract(String compEggFilePath, String targetPath, String password, String fileName, int readSize);

	public static int printList(String compEggFilePath, int[] bufSize) {
		return EggLib.printList(compEggFilePath, bufSize);
	}
	
	public static String[] getFileInfoList(String comp7zFilePath) {
		return EggLib.getFileInfoList(comp7zFilePath);
	}

	public static int cancel() {
		return EggLib.cancel();
	}

}
