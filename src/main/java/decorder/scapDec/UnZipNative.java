/*
 * Exposes the native unzips library as static calls and relays its file-start and progress
 * callbacks to the shared ProgressListener list. The library loads when the class is first used,
 * with no fallback if loading fails.
 */
package decorder.scapDec;

import progress.ProgressListener;

import java.util.Vector;

@Deprecated
public class UnZipNative {
	static public Vector<ProgressListener> listeners = new Vector<ProgressListener>();

	static {
		System.loadLibrary("unzips");
	}
	
	public static void clearListener() {
		listeners.clear();
	}
	
	/**
	 * Iterates the live vector by index, so a listener added or removed during a callback shifts
	 * which listeners receive this event.
	 */
	public static void onFileStart(String fName, int fLength) {
		for (int i=0;i<listeners.size();i++)
		{
			listeners.get(i).onFileStart(fName, fLength);
		}
	}
	
	/**
	 * File ends are ignored, and no listener is told.
	 */
	public static void onFileEnd(String fName, int fLength) {
	}
	
	public static void onProgressUpdate(int progress) {
		for (int i=0;i<listeners.size();i++)
		{
			listeners.get(i).onProgress(progress);
		}
	}
	
	public native static int OpenZipFile(String filePath);
	public native static void Close();
	public native static String GetZipFileInfo(int index, String pw);
	public native static String Extract(int index, String path);
	public native static void Cancel();
	public native static int GetInZipCount();
	public native static void ListZip(String filePath);
	
	public native static int ZipOpenFile(String filePath, int mode);
	
	public native static boolean ZipEncrypt(String srcPath, String dstPath, String pw, String compMode, String volume);
	public native static boolean ExtractPassword(int index, String path, boolean bToBuffer, String pw);
	public native static void ZipClose();
	public native static void ZipCancel();
}
