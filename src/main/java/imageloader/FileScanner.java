/*
 * Counts the directories and files under a set of roots on a background thread, walking each root
 * breadth-first. While the walk runs it sends progress to the Handler as message 1, with arg1 as
 * the directory count and arg2 as the file count, at most once per 300 ms. At the end it sends one
 * last message 1 and then the empty message 2. cancel sets a volatile flag that is checked before
 * each root and each directory, and the handler is cleared when the thread finishes.
 */
package imageloader;

import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import org.test.flashtest.util.AppLog;

public class FileScanner {
	private volatile boolean cancelled;
	private ArrayList roots = new ArrayList(); // File type
	private Handler handler;
	/**
	 * Starting at 0 means the first progress check sends a message at once, since uptime is
	 * already over 300 ms.
	 */
	private long lastReportTime = 0;
	private int fileCount;
	private int dirCount;

	public FileScanner() {
	};

	private void launchScan() {
		ScanThread st = new ScanThread();
		st.start();
	}

	private boolean isCancelled() {
		if (cancelled)
			return true;
		return false;
	}

	/**
	 * rootsType이 두가지 타입 String인 경우와 File인 경우 약속을 해야함
	 * @param handler
	 * @param roots
	 * @param rootsType 
	 */
	public void startScan(Handler handler, ArrayList roots, Class rootsType) {
		this.handler = handler;
		// Roots are appended to any already held. If rootsType is neither String nor File, nothing
		// is added, but the scan still runs and reports 0 directories and 0 files.
		if (rootsType == String.class) {
			for (int i = 0; i < roots.size(); i++) {
				File roolPath = new File((String)roots.get(i));
				this.roots.add(roolPath);
			}
		} else if (rootsType == File.class) {
			this.roots.addAll(roots);
		}
		launchScan();
	}
	
	public void cancel(){
		this.cancelled = true;
	}

	class ScanThread extends Thread {

		/**
		 * Roots that are missing or are not directories add nothing here. Each subdirectory is
		 * counted when it is found and then queued. Cancelling throws, which unwinds to run's
		 * catch, and that catch logs the exception.
		 */
		public void scanDirectory(File dir) throws Exception {
			if (isCancelled()) {
				throw new Exception("canceled by user");
			}
			if (dir.exists() == false || dir.isDirectory() == false) {
				return;
			}
			LinkedList dirQueue = new LinkedList();
			dirQueue.add(dir);

			while (!dirQueue.isEmpty()) {
				if (isCancelled()) {
					throw new Exception("canceled by user");
				}
				File pop = (File) dirQueue.poll();
				if (pop != null) {
					File[] fileList = pop.listFiles();
					// listFiles returns null when the directory cannot be read, and such a
					// directory is skipped.
					if (fileList != null) {
						for (File f : fileList) {
							if (f.isDirectory()) {
								dirQueue.add(f); // 리스트에 추가
								dirCount++;
							} else if (f.isFile()) {
								fileCount++;
							}
						}
					}
				}
				if (handler != null && !isCancelled()) {
					long time = SystemClock.uptimeMillis();
					// For example, with the last report at 1000 ms, a check at 1250 sends nothing,
					// while a check at 1301 sends a message and moves lastReportTime forward.
					if (time - lastReportTime > 300) {
						handler.sendMessage(handler
								.obtainMessage(1, dirCount, fileCount));
						lastReportTime = time;
					}
				}
			}
		}

		@Override
		public void run() {
			// If the scan is cancelled before the thread starts, the thread ends with no messages,
			// and the handler is kept.
			if (isCancelled()) {
				return;
			}
			fileCount = 0;
			dirCount = 0;
			try {
				for (File f : (ArrayList<File>) roots) {
					if (isCancelled()) {
						return;
					}
					// A root that is not a directory is counted as a file, even if it does not
					// exist.
					if (f.isDirectory()) {
						dirCount++;
						scanDirectory(f);
					} else {
						fileCount++;
					}
					try {
						Thread.sleep(10);
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
					if (handler != null && !isCancelled()) {
						long time = SystemClock.uptimeMillis();
						if (time - lastReportTime > 300) {
							handler.sendMessage(handler.obtainMessage(1, dirCount,
									fileCount));
							lastReportTime = time;
						}
					}
				}
				// A cancelled scan ends without the final messages.
				if (isCancelled()) {
					return;
				}
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(1, dirCount,
							fileCount));
					handler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			} catch (OutOfMemoryError e) {
				AppLog.logThrowable(e);
			} finally{
				// Runs on every exit from the try block, including the early return on cancel, so
				// no message is sent after the thread ends.
				handler = null;
			}
		}
	}
}
