/*
 * Bridges Java to the native "createzips" library through JNI. load() must run first: it loads the
 * library once and sets the shared loaded flag. Each wrapper checks that flag and returns false,
 * returns 0 or does nothing while it is unset, instead of calling an unlinked native method. The
 * static callbacks pass file-start and progress events on to every listener in the shared list.
 */
package decorder.scapDec;

import progress.ProgressListener;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

@Deprecated
public class ZipNative {

	public static AtomicBoolean loaded = new AtomicBoolean(false);

	/**
	 * If loadLibrary throws UnsatisfiedLinkError, the flag stays false, so later wrapper calls
	 * keep returning their fallback values.
	 */
	public static void load() {
		if (!loaded.get()) {
			System.loadLibrary("createzips");
			loaded.set(true);
		}
	}

	private native static boolean Encrypt(String sevenpath, String pathname, String targetPath, String myPass, String zipName);

	public static boolean EncryptWrapper(String sevenpath, String pathname, String targetPath, String myPass, String zipName) {
		if (loaded.get()) {
			return Encrypt(sevenpath, pathname, targetPath, myPass, zipName);
		}
		return false;
	}
	private native static int OpenZipFile(String sevenpath, int ptr1, int ptr2);

	public static int OpenZipFileWrapper(String path, int ptr1, int ptr2) {
		if (loaded.get()) {
			return OpenZipFile(path, ptr1, ptr2);
		}
		return 0;
	}
	private native static void Close();

	public static void CloseWrapper() {
		if (loaded.get()) {
			Close();
		}
	}
	private native static void Cancel();

	public static void CancelWrapper() {
		if (loaded.get()) {
			Cancel();
		}
	}

	/**
	 * Process-wide and shared by all callers; clearListener() empties it for everyone.
	 */
	public static Vector<ProgressListener> listeners = new Vector<>();

	static public void onFileStart(String filepath, int length) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onFileStart(filepath, length);
		}
	}

	static public void onFileEnd(String filepath, int length) {

	}

	static public void onProgressUpdate(int current) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onProgress(current);
		}
	}

	static public void clearListener() {
		listeners.clear();
	}


}
