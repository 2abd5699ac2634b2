package decorder.scapDec;

import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.Vector;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.zip.seven.ISevenNotify;

import app.file.DocumentFileUtils;
import app.file.ExternalStorage;

/**
 * Java side of the 7za library (SevenZa in stubs/ stands in for it). The *Task wrappers return RESULT_KFATAL_ERROR instead of calling
 * natives when the library failed to load. The static on* callbacks forward events to the
 * registered listeners.
 */
public class Un7Zip {
	
	private static boolean gLoadLibFail = false;
	
	public static final int RESULT_KSUCCESS=0;
	public static final int RESULT_KWARNING=1;
	public static final int RESULT_KFATAL_ERROR=2;
	public static final int RESULT_KMEMORY_ERROR=8;
	public static final int RESULT_KUSER_ERROR=7;
	public static final int RESULT_KUSERBREAK=255;
	public static final int RESULT_KNOPASSWORD_ERROR=20;
	public static final int RESULT_KINVALIDPASSWORD_ERROR=21;
	
	private static String TAG = "7zaJNI";

	static {
		// A load failure does not escape the static block. The class stays usable and only the
		// flag is set. The toast is posted to the main handler because toasts need the main
		// thread.
		try {
			SevenZa.load();
		} catch (UnsatisfiedLinkError e) {
			gLoadLibFail = true;
			AppLog.logThrowable(e);
			ImageViewerApp.instance.mainHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						String msg = ImageViewerApp.instance.getString(R.string.error_failed_to_load_7zip_so);
						// On x86 devices a second line is added to the message.
						if (FileIntentUtils.isX86()) {
							msg = msg+"\n"+ImageViewerApp.instance.getString(R.string.error_not_support_x86_7zip_so);
						}
						Toasts.showToastDuration(ImageViewerApp.instance, msg, Toast.LENGTH_SHORT);
					} catch (Exception ex) {
						AppLog.logThrowable(ex);
					}
				}
			});
		}
	}

	/**
	 * Calling any native method directly after a load failure throws UnsatisfiedLinkError. Go
	 * through the *Task wrappers, which check gLoadLibFail first.
	 */
	public native static int a7za_print_usage();
	
	/**
	 * Shared by every caller in the process. The callbacks below walk a copy of it.
	 */
	static public Vector<ISevenNotify> listeners = new Vector<ISevenNotify>();
	
	/**
	 * add a listener
	 * @param listener
	 */
	public static void addListener(ISevenNotify listener) {
		// Equal listeners are stored only once.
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
	
	/**
	 * Only logs; listeners are not told.
	 */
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
	 * fLength is not forwarded; listeners receive only the name.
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
	
	/**
	 * Progress is forwarded without logging.
	 */
	public static void onProgressUpdate(int progress) {
		for (ISevenNotify listener : listeners.toArray(new ISevenNotify[0]))
		{
			listener.onProgress(progress);
		}
	}
	
	/**
	 * fList must not be null, because its length is logged before any listener runs.
	 */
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
	 * Extract 7z file
	 * @param comp7zFilePath an archive file path
	 * @param decompPath a extract path
	 * @param passward the password
	 * @param OverWrite overwrite mode
	 * @return RESULT_KFATAL_ERROR if the library failed to load
	 */
	public static int extract7ZipTask(String comp7zFilePath, String decompPath, String passward, int OverWrite) {

		if (!gLoadLibFail) {
			return extract7Zip(comp7zFilePath, decompPath, passward, OverWrite);
		}
		return RESULT_KFATAL_ERROR;
	}

	/**
	 * Extract 7z file with a password and a file list.
	 *
	 * @param comp7zFilePath an archive file path
	 * @param decompPath a extract path
	 * @param fListStr the file list
	 * @return RESULT_KFATAL_ERROR if the library failed to load
	 */
	public static int extract7ZipPasswordTask(String comp7zFilePath, String decompPath, String passward, String fListStr, int OverWrite) {

		if (!gLoadLibFail) {
			return extract7ZipPassword(comp7zFilePath, decompPath, passward, fListStr, OverWrite);
		}
		return RESULT_KFATAL_ERROR;
	}

	public static int selArrExtractTask(String comp7zFilePath, String decompPath, String passward, String fListStr, int OverWrite, long[] selIdx, int inSize) {

		if (!gLoadLibFail) {
			return selArrExtract(comp7zFilePath, decompPath, passward, fListStr, OverWrite, selIdx, inSize);
		}
		return RESULT_KFATAL_ERROR;
	}

	/**
	 * List 7z file
	 * @param comp7zFilePath an archive file path
	 * @param password the password
	 * @return RESULT_KFATAL_ERROR if the library failed to load
	 */
	public static int list7ZipTask(String comp7zFilePath, String password, String fNameStr, int OverWrite) {

		if (!gLoadLibFail) {
			return list7Zip(comp7zFilePath, password, fNameStr, OverWrite);
		}
		return RESULT_KFATAL_ERROR;
	}

	/**
	 * create folder
	 *
	 * @param path a folder path
	 * @return true success, false failure
	 */
	public static boolean createFolder(String path) {
		// An existing directory returns true on any API level. Otherwise a folder is made only on
		// Lollipop and later for paths on external SD, through DocumentFile. Every other path
		// returns false.
		File folder = new File(path);
		if (folder.exists() && folder.isDirectory()) {
			return true;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ExternalStorage.isInExternalSd(ImageViewerApp.instance, path)) {
			try {
				if (DocumentFileUtils.makeDirectory(ImageViewerApp.instance, folder)) {
					return true;
				}
			} catch (Exception ex) {
				AppLog.logThrowable(ex);
			}
		}
		return false;
	}

	/**
	 * Delete file
	 *
	 * @param path a path
	 * @return true is success, false is failure
	 */
	public static boolean deleteFile(String path) {
		// A path that does not exist counts as deleted. On external SD on Lollipop and later a
		// file is deleted, through the granted tree when a plain delete fails, and a directory
		// returns true. Everywhere else it returns false.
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

	/**
	 * Extract zip file
	 * @param comp7zFilePath a zip file path
	 * @param decompFolPath a extract folder path
	 * @param passward the password
	 * @param fileNameFilter file filter
	 * @return RESULT_KFATAL_ERROR if the library failed to load
	 */
	public static int extractZipTask(String comp7zFilePath, String decompFolPath, String passward, String fileNameFilter) {

		if (gLoadLibFail) {
			return RESULT_KFATAL_ERROR;
		}
		return extractZip(comp7zFilePath, decompFolPath, passward, fileNameFilter);
	}

	/**
	 * Cancel
	 * @return 0 if the library failed to load
	 */
	public static int cancelTask() {
		// Returns 0 when the library is not loaded.
		if (!gLoadLibFail) {
			return cancel();
		}
		return 0;
	}
	
	/**
	 * engine calls
	 */
	private static int extract7Zip( String comp7zFilePath, String decompPath, String passward, int OverWrite ) {
		return SevenZa.extract(null, 0, comp7zFilePath, decompPath, passward);
	}

	private static int extract7ZipPassword( String comp7zFilePath, String decompPath, String passward, String fListStr, int OverWrite ) {
		return SevenZa.extract(null, 0, comp7zFilePath, decompPath, passward, fListStr);
	}
	
	/**
	 * The archive and zip natives below are public and have no load check of their own.
	 */
	public native static int archive7ZipPassword( String comp7zFilePath, String decompPath, String passward, String fListStr, String volumeSize, String vPath ) ;

	public static int archive7ZipPassword2( String comp7zFilePath, String decompPath, String passward, String fListStr, String volumeSize, String vPath, String fenc, String cmethod ) {
		return SevenZa.create7z(comp7zFilePath, decompPath, passward, fListStr, volumeSize, vPath, fenc, cmethod);
	}
	
	public static int selArrExtract ( String comp7zFilePath, String decompPath, String passward, String fListStr, int OverWrite, long[] selIdx, int inSize ) {
		return SevenZa.extract(selIdx, inSize, comp7zFilePath, decompPath, passward, fListStr);
	}

	public static int list7Zip( String comp7zFilePath, String password, String fNameStr, int OverWrite) {
		return SevenZa.list(comp7zFilePath, password, fNameStr);
	}
	
	public static int cancel() {
		return SevenZa.cancel();
	}

	public static int getProgressValue() {
		return SevenZa.getProgressValue();
	}

	public native static int archiveZipPassword(String compZipFilePath, String srcPath, String password, String fenc, String infoObj, String method, String compress, String vSize, String isDelete, ISevenNotify listener);

	public static int extractZip(String comp7zFilePath, String decompFolPath, String passward, String fileNameFilter) {
		return SevenZa.extract(null, 0, comp7zFilePath, decompFolPath, passward);
	}

	public static int listZip(String comp7zFilePath, String passward, String fenc, String fnamefilter) {
		return SevenZa.list(comp7zFilePath, passward, fenc);
	}

	public static int extractZipPassword2(String comp7zFilePath, String decompFolPath, String passward, String fileName, String targetPath) {
		return SevenZa.extract(null, 0, comp7zFilePath, decompFolPath, passward, fileName);
	}

	public static int selArrZipExtract(String comp7zFilePath, String decompFolPath, String passward, String fListStr, String targetPath, long[] selIdx, int inSize) {
		return SevenZa.extract(selIdx, inSize, comp7zFilePath, decompFolPath, passward, fListStr);
	}

	public static int selArrZipExtractTask(String comp7zFilePath, String decompFolPath, String passward, String fListStr, String targetPath, long[] selIdx, int inSize) {

		if (gLoadLibFail) {
			return RESULT_KFATAL_ERROR;
		}
		return selArrZipExtract(comp7zFilePath, decompFolPath, passward, fListStr, targetPath, selIdx, inSize);
	}

	public static int listZipTask(String comp7zFilePath, String passward, String fenc, String fnamefilter) {

		if (gLoadLibFail) {
			return RESULT_KFATAL_ERROR;
		}
		return listZip(comp7zFilePath, passward, fenc, fnamefilter);
	}

	public static int extractZipPassword2Task(String comp7zFilePath, String decompFolPath, String passward, String fileName, String targetPath) {

		if (gLoadLibFail) {
			return RESULT_KFATAL_ERROR;
		}
		return extractZipPassword2(comp7zFilePath, decompFolPath, passward, fileName, targetPath);
	}

	public static int getFileDescriptor(String srcTemp) {
		// Uses CREATE_FILE.
		return getFileDescriptor(srcTemp, false);
	}

	/**
	 * Returns -1 below Lollipop, for an existing directory on external SD, and on failure. Off
	 * external SD, the path rules of FileDescriptorUtil apply. On external SD a "rw" descriptor is
	 * opened through DocumentFile. delete selects the RENAME operation instead of CREATE_FILE. The
	 * caller owns the detached descriptor.
	 */
	public static int getFileDescriptor(String srcTemp, boolean delete) {
		int retfd = -1;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (!ExternalStorage.isInExternalSd(ImageViewerApp.instance, srcTemp)) {
					retfd = FileDescriptorUtil.getFileDescriptor(srcTemp);
				} else {
					try {
						File file = new File(srcTemp);
						if (file.exists() && file.isDirectory()) {
							return retfd;
						}
						DocumentFileUtils.FileOperation op = delete ? DocumentFileUtils.FileOperation.RENAME : DocumentFileUtils.FileOperation.CREATE_FILE;
						DocumentFile docfile = DocumentFileUtils.getDocumentFile(ImageViewerApp.instance, new File(srcTemp), false, true, op);
						ParcelFileDescriptor d = ImageViewerApp.instance.getContentResolver().openFileDescriptor(docfile.getUri(), "rw");
						retfd = d.detachFd();
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
			}
		} catch (Exception ex) {
			AppLog.logThrowable(ex);
		}
		return retfd;
	}

}
