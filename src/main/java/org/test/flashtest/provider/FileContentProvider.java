/*
 * Serves read-only access to files named by a content URI and answers metadata queries about them.
 * Both openFile and query go through getFileForUri, which turns the URI's encoded path into a
 * canonical filesystem path after dropping one leading known root segment. openFile returns a
 * read-only descriptor, and query builds a one-row cursor with the requested subset of name, size
 * and absolute path. FileManagerProvider also uses DEFAULT_PROJECTION and the static copyOf
 * helpers.
 */
package org.test.flashtest.provider;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.test.flashtest.util.AppLog;

public class FileContentProvider extends FileProvider {

	// The file columns returned when a query passes no projection.
	static final String[] DEFAULT_PROJECTION = new String[] {
			OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE,
			MediaStore.MediaColumns.DATA };

	/**
	 * Returns the first newLength entries as a new array. newLength must not exceed
	 * original.length or arraycopy throws. query uses it to trim the column array to the count
	 * actually filled.
	 */
	static String[] copyOf(String[] original, int newLength) {
		String[] result = new String[newLength];
		System.arraycopy(original, 0, result, 0, newLength);
		return result;
	}

	/**
	 * Object counterpart of the copy above, used to trim the value row to the same length as the
	 * columns.
	 */
	static Object[] copyOf(Object[] original, int newLength) {
		Object[] result = new Object[newLength];
		System.arraycopy(original, 0, result, 0, newLength);
		return result;
	}

	/**
	 * Example: encoded path "/external/sdcard/a%20b.txt" loses its leading slash, then its known
	 * root "external", decodes to "sdcard/a b.txt" and becomes "/sdcard/a b.txt" before
	 * canonicalization. The root is split off before decoding, so an encoded "%2F" never counts as
	 * the delimiter.
	 */
	private File getFileForUri(Uri uri) throws IOException {
		String path = uri.getEncodedPath();

		if (path.startsWith("/")) {
			path = path.substring(1);
		}

		// Strip a leading known root name such as "external/" or "cache/"
		int delimiterIndex = path.indexOf('/');
		// A value above zero skips paths with no slash (-1) and paths with an empty first segment
		// (0). An unknown first segment stays in the path, so "sdcard/x" becomes "/sdcard/x".
		if (delimiterIndex > 0) {
			String root = path.substring(0, delimiterIndex);
			String subPath = path.substring(delimiterIndex + 1);
			if (isKnownRoot(root)) {
				path = subPath;
			}
		}
		path = Uri.decode(path);
		if (path.startsWith("./")) {
			path = path.substring(2);
		}

		if (!path.startsWith("/")) {
			path = "/" + path;
		}

		File rootDir = new File("/");
		File targetFile = new File(path);
		// getCanonicalFile resolves ".." and symbolic links and may throw IOException. openFile
		// turns that into FileNotFoundException, and query catches it and returns null.
		File canonicalPath = targetFile.getCanonicalFile();

		// SecurityException is unchecked, so openFile's IOException catch does not intercept it,
		// while query's catch of Exception returns null.
		if (!canonicalPath.getPath().startsWith(rootDir.getPath())) {
			throw new SecurityException("Resolved path jumped beyond configured root");
		}

		return canonicalPath;
	}

	/**
	 * The match ignores case, so "Cache" and "FILES" also count as roots.
	 */
	private boolean isKnownRoot(String root) {
		return "root".equalsIgnoreCase(root) || "external".equalsIgnoreCase(root) ||
				"files".equalsIgnoreCase(root) || "cache".equalsIgnoreCase(root);
	}

	/**
	 * The requested mode is only logged. The descriptor is always opened with MODE_READ_ONLY.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try {
			File file = getFileForUri(uri);

			if (!file.exists()) {
				AppLog.logWarning("File not found: " + file.getAbsolutePath());
				throw new FileNotFoundException("File not found: " + file.getAbsolutePath());
			}

			if (!file.canRead()) {
				AppLog.logWarning("File not readable: " + file.getAbsolutePath());
				throw new FileNotFoundException("File not readable: " + file.getAbsolutePath());
			}

			AppLog.logInfo("Opening file: " + file.getAbsolutePath() + " with mode: " + mode);
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (IOException e) {
			AppLog.logExceptionWithTag("Failed to open file", e);
			throw new FileNotFoundException("Could not open file");
		}
	}

	/**
	 * Returns null when the file is missing or unreadable, or when any exception occurs.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
	                    String[] selectionArgs, String sortOrder) {
		try {
			File file = getFileForUri(uri);

			if (!file.exists()) {
				AppLog.logWarning("File not found: " + file.getAbsolutePath());
				return null;
			}

			if (!file.canRead()) {
				AppLog.logWarning("File not readable: " + file.getAbsolutePath());
				return null;
			}

			// Copy the projection or the default projection if none provided
			if (projection == null) {
				projection = DEFAULT_PROJECTION;
			}
			String[] cols = new String[projection.length];
			Object[] values = new Object[projection.length];
			int i = 0;
			// Unrecognized column names are skipped, so i counts only the matched ones. For
			// example, {DISPLAY_NAME, "foo", SIZE} gives i = 2 with columns {DISPLAY_NAME, SIZE}.
			// A repeated name produces a repeated column.
			for (String col : projection) {
				if (OpenableColumns.DISPLAY_NAME.equals(col)) {
					cols[i] = OpenableColumns.DISPLAY_NAME;
					values[i++] = file.getName();
				} else if (OpenableColumns.SIZE.equals(col)) {
					cols[i] = OpenableColumns.SIZE;
					values[i++] = file.length();
				} else if (MediaStore.MediaColumns.DATA.equals(col)) {
					cols[i] = MediaStore.MediaColumns.DATA;
					values[i++] = file.getAbsolutePath();
				}
			}

			cols = copyOf(cols, i);
			values = copyOf(values, i);

			// The cursor has exactly one row, whose values line up with cols by index.
			final MatrixCursor cursor = new MatrixCursor(cols, 1);
			cursor.addRow(values);
			AppLog.logInfo("Query successful for: " + file.getAbsolutePath());
			return cursor;
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		return null;
	}

}
