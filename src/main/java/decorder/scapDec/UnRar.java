package decorder.scapDec;

import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.Vector;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.zip.seven.ISevenNotify;

import app.file.DocumentFileUtils;
import app.file.ExternalStorage;

/**
 * Java side of the unrar-jni library (UnrarJni in stubs/ stands in for it). A load failure is only logged, with no toast. The wrappers
 * then return ERAR_FAIL.
 */
public class UnRar
{
	public static final int ERAR_SUCCESS = 0;    /* Successful operation */
	/**
	 * The wrappers also return ERAR_FAIL when the library is missing, so -1 does not by itself
	 * mean the archive was read.
	 */
	public static final int ERAR_FAIL = -1;

	public static final int ERAR_END_ARCHIVE = 10;   /* No more files in archive */
	public static final int ERAR_NO_MEMORY = 11;    /* Not enough memory */
	public static final int ERAR_BAD_DATA = 12; /* Data is corrupted */
	public static final int ERAR_BAD_ARCHIVE = 13;  /* Bad archive */
	public static final int ERAR_UNKNOWN_FORMAT = 14; /* Unknown format */
	public static final int ERAR_EOPEN = 15;   /* Error to open archive */
	public static final int ERAR_ECREATE = 16;   /* Error to create a file */
	public static final int ERAR_ECLOSE = 17;   /* Error to close a file */
	public static final int ERAR_EREAD = 18;   /* Error to read from a file */
	public static final int ERAR_EWRITE = 19;   /* Error to write to a file */
	public static final int ERAR_SMALL_BUF = 20;   /* Buffer is too small */
	public static final int ERAR_UNKNOWN = 21;   /* Unknown error */
	public static final int ERAR_MISSING_PASSWORD = 22;   /* Missing password */
	public static final int ERAR_EREFERENCE = 23;
	public static final int ERAR_BAD_PASSWORD = 24; /* Wrong password is entered */

	private static String TAG = "UnRarJNI";

	private static boolean gLoadLibFail = false;
	
	/**
	 * isLoaded reads this field, not gLoadLibFail. The wrappers test only gLoadLibFail.
	 */
	protected static boolean sLoaded = false;
	
	static {
		try{
			UnrarJni.load();
			sLoaded = true;
		}catch(UnsatisfiedLinkError ex)	{
			AppLog.logThrowable(ex);
			gLoadLibFail = true;
		}
	}

	static public Vector<ISevenNotify> listeners = new Vector<ISevenNotify>();

	/**
	 * add a listener
	 * @param listener
	 */
	public static void addListener(ISevenNotify listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * remove a listener
	 * @param listener
	 */
	public static void removeListener(ISevenNotify listener) {
		listeners.remove(listener);
	}

	/**
	 * clear all listeners
	 */
	public static void clearListener() {
		listeners.clear();
	}

	public static void onNotifyValue(String msg) {
		AppLog.logDebug(TAG, msg);
	}

	public static void notifyStatus(String[] sevenZErrors)
	{
		for (int i=0;i<sevenZErrors.length;i++)
		{
			AppLog.logDebug(TAG, sevenZErrors[i]);
		}
	}

	/**
	 * fLength is not forwarded; listeners get only the name.
	 */
	public static void onFileEnd(String fName, int fLength) {
		AppLog.logDebug(TAG, "onFileEnd: " + fName);
		for (ISevenNotify listener : listeners.toArray(new ISevenNotify[0]))
		{
			listener.onFileEnd(fName);
		}
	}

	public static void onFileStart(String fName, int fLength) {
		AppLog.logDebug(TAG, "onFileStart: " + fName);
		for (ISevenNotify listener : listeners.toArray(new ISevenNotify[0]))
		{
			listener.onFileStart(fName);
		}

	}

	public static void onProgressUpdate(int progress) {
		// Unlike Un7Zip, every progress value is logged.
		AppLog.logDebug(TAG, "onProgressUpdate: " + progress);
		for (ISevenNotify listener : listeners.toArray(new ISevenNotify[0]))
		{
			listener.onProgress(progress);
		}
	}

	public static void onFileInfoList(String[] fList) {
		AppLog.logDebug(TAG, "onFileInfoList: " + fList.length);
		for (ISevenNotify listener : listeners.toArray(new ISevenNotify[0]))
		{
			listener.onFileInfoList(fList);
		}
	}

	public static void onTotalFileCnt(int fCnt) {
		AppLog.logDebug(TAG, "onTotalFileCnt: " + fCnt);
		for (ISevenNotify listener : listeners.toArray(new ISevenNotify[0]))
		{
			listener.onTotalFileCnt(fCnt);
		}
	}

	/**
	 * The existing-directory check runs only for external SD on Lollipop and later. On other
	 * storage this returns false even when the folder exists.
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

	/**
	 * A missing path returns true. On external SD on Lollipop and later it returns whether a file
	 * there is gone. Elsewhere it returns false.
	 */
	public static boolean deleteFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return true;
		}
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ExternalStorage.isInExternalSd(ImageViewerApp.instance, path)) {
				file = new File(path);
				if (file.isFile()) {
					return DocumentFileUtils.deleteFile(ImageViewerApp.instance, file);
				}
				return true;
			}
		} catch (Exception ex) {
			AppLog.logThrowable(ex);
		}
		return false;
	}

	public static int extractRarTask(String srcRarPath, String dstFilePath, String password, int size) {

		if (!gLoadLibFail) {
			return extractRar(srcRarPath, dstFilePath, password, size);
		}
		return ERAR_FAIL;
	}

	public static int selArrExtractTask(String comp7zFilePath, String decompPath, String passward, long[] selIdx, int inSize) {

		if (!gLoadLibFail) {
			return selArrExtract(comp7zFilePath, decompPath, passward, selIdx, inSize);
		}
		return ERAR_FAIL;
	}

	public static int listRarTask(String srcRarPath, String password) {

		if (!gLoadLibFail) {
			return listRar(srcRarPath, password);
		}
		return ERAR_FAIL;
	}

	/**
	 * Reports ERAR_SUCCESS when the library is not loaded.
	 */
	public static int cancelTask() {
		if (!gLoadLibFail) {
			return UnRar.cancel();
		}
		return ERAR_SUCCESS;
	}

	/**
	 * The engine calls are private, so callers must use the *Task wrappers and their load check.
	 */
	private static int extractRar(String srcRarPath, String dstFilePath, String password, int size) {
		return UnrarJni.extract(srcRarPath, dstFilePath, password, null, 0);
	}
	private static int selArrExtract ( String srcPath, String destPath, String passward, long[] selIdx, int inSize ) {
		return UnrarJni.extract(srcPath, destPath, passward, selIdx, inSize);
	}
	private static int listRar( String srcPath, String password ) {
		return UnrarJni.list(srcPath, password);
	}
	private static int cancel() {
		return UnrarJni.cancel();
	}

	/**
	 * Has no directory check, unlike Un7Zip and UnEgg. On external SD a "rw" descriptor is opened
	 * with CREATE_FILE. Returns -1 below Lollipop or on failure.
	 */
	public static int getFileDescriptor(String srcTemp) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (!ExternalStorage.isInExternalSd(ImageViewerApp.instance, srcTemp)) {
				return FileDescriptorUtil.getFileDescriptor(srcTemp);
			} else {
				try {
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

	public static boolean isLoaded() 
	{
		return sLoaded;
	}
}
