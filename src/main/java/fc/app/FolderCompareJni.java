/*
 * Loads the native fcompare library when the class initialises and answers file equality through
 * its compareFiles, where a result of zero means equal. If loading failed, every pair of files
 * counts as unequal.
 */
package fc.app;

import org.test.flashtest.util.AppLog;

public class FolderCompareJni {
	private static boolean loadFailed;

	static {
		try {
			System.loadLibrary("fcompare");
		} catch (UnsatisfiedLinkError e) {
			loadFailed = true;
			AppLog.logThrowable(e);
		}
	}

	public static boolean isAvailable() {
		return !loadFailed;
	}

	public native int compareFiles(String path1, String path2);

	public boolean filesEqual(String path1, String path2) {
		if (loadFailed)
			return false;
		return compareFiles(path1, path2) == 0;
	}
}
