/*
 * Lists and unpacks an archive through UnEgg: readList must succeed first, as it records the
 * archive path, encrypted flag and entry count, and extract or extractSelected then unpack into
 * destDir with password. A static running flag lets one unpack run at a time, and both unpack
 * methods create destDir and confirm it is writable before starting.
 */
package app.archive.extract;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import decorder.scapDec.UnEgg;

import java.io.File;
import java.io.IOException;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;

import app.file.ExternalStorage;
import app.file.DocumentFileUtils;

public class ArchiveExtractor {

	private String archivePath;
	public String destDir = "";
	public int entryCount = 0;
	private boolean encrypted = false;
	public String password = "";
	/**
	 * Static, so an unpack in any instance blocks list and unpack calls in every instance.
	 */
	private static boolean running = false;

	public ArchiveExtractor() {

	}

	public void reset() {

	}

	public boolean extract(int[] result) throws IOException {
		if (running)
			return false;

		File extractPath = new File(destDir);
		if (!extractPath.exists()) {
			extractPath.mkdirs();
		}
		Context context = ImageViewerApp.instance;
		if (!canWrite(extractPath, context))
			return false;
		// The earlier check is a quick exit; this one, under the class lock, makes the
		// test-and-set atomic so two threads cannot both start.
		synchronized (ArchiveExtractor.class) {
			if (running)
				return false;
			running = true;
		}
		// Only code 0 counts as success; the code stays in result[0] for the caller to inspect.
		result[0] = UnEgg.extractTask(archivePath, destDir, password, Environment.getExternalStorageDirectory().getAbsolutePath());
		if (result[0] == 0) {
			running = false;
			return true;
		} else {
			running = false;
			return false;
		}
	}

	public boolean extractSelected(int result[], long[] selIndex) throws IOException {

		if (running) {
			return false;
		}

		File extractPath = new File(destDir);
		if (!extractPath.exists()) {
			extractPath.mkdirs();
		}
		Context context = ImageViewerApp.instance;
		if (!canWrite(extractPath, context))
			return false;
		synchronized (ArchiveExtractor.class) {
			if (running)
				return false;
			running = true;
		}
		result[0] = UnEgg.selArrExtractTask(archivePath, destDir, password, Environment.getExternalStorageDirectory().getAbsolutePath(), selIndex, selIndex.length);
		// Unlike extract, code 1 also counts as success here.
		if (result[0] == 0 || result[0] == 1) {
			running = false;
			return true;
		} else {
			running = false;
			return false;
		}

	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public boolean readList(File archiveFile) {

		if (running)
			return false;
		if (!archiveFile.exists() || !archiveFile.isFile())
			return false;

		boolean success = false;
		archivePath = archiveFile.getAbsolutePath();
		int[] info = new int[2];
		try {
			if (0 != UnEgg.printListTask(archivePath, info)) {
				running = false;
				return false;
			}

			running = false;
			// info[0] equal to 1 means encrypted; on a nonzero return or an exception both fields
			// keep their old values.
			encrypted = info[0] == 1;
			entryCount = info[1];
			success = true;
		} catch (Exception ignore) {
			AppLog.logThrowable(ignore);
		}
		return success;
	}

	/**
	 * Returns true for a writable directory, or, from Lollipop on, for a path on the external SD
	 * card that has storage access write permission; without that permission it requests access
	 * and throws, and any other path gives false.
	 */
	private boolean canWrite(File file, Context context) throws IOException {
		if (file.exists() && file.isDirectory() && file.canWrite()) {
			return true;
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				return false;
			}
			if (ExternalStorage.isInExternalSd(context, file.getAbsolutePath())) {
				if (!DocumentFileUtils.hasSafWritePermission(context, file)) {
					// request access to the external SD card, then fail this attempt
					ExternalStorage.requestFileAccess(context, file);
					throw new IOException(context.getString(R.string.error_extract_file));
				}
			} else {
				return false;
			}
		}
		return true;
	}
}
