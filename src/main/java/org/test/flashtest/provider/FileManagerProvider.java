/*
 * Exposes files whose URIs begin with BASE_URI, opening them read-only or read-write and answering
 * one-row metadata queries. insert, update and delete change nothing. openFile and query map the
 * URI through getFileForUri, which decodes the text after BASE_URI, drops one known root segment,
 * anchors the result at "/" and canonicalizes it. It then reports anything inside the app's own
 * data directory, or anything that does not exist, as not found. getType chooses a MIME type from
 * the URI's extension, trying MimeTypeMap first and MimeTypes second.
 */
package org.test.flashtest.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileTypeDetector;
import org.test.flashtest.util.MimeTypes;

public class FileManagerProvider extends ContentProvider {

	/**
	 * The prefix includes the trailing slash, and openFile and getFileForUri both require every
	 * handled URI to start with this exact string.
	 */
	public static final String BASE_URI = String.format("content://%s/", "org.dalvero.zipperplus");

	static final String TAG = FileManagerProvider.class.getSimpleName();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * substring(1) drops the extension's first character before the MimeTypeMap lookup, so ".pdf"
	 * is looked up as "pdf". An empty extension, or one with no mapping, is passed unchanged to
	 * MimeTypes.
	 */
	@Override
	public String getType(Uri uri) {
		String ext = getExtension(uri.toString());
		if (ext.length() > 0) {
			String mimeType = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(ext.substring(1));
			if (mimeType != null)
				return mimeType;
		}
		return MimeTypes.getMimeType(ext);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	/**
	 * Only "rw", in any case, opens read-write. Every other mode string, including "w" or "rwt",
	 * opens read-only.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String accessMode)
			throws FileNotFoundException {
		if (uri.toString().startsWith(BASE_URI)) {
			int mode;
			if (accessMode.equalsIgnoreCase("rw"))
				mode = ParcelFileDescriptor.MODE_READ_WRITE;
			else
				mode = ParcelFileDescriptor.MODE_READ_ONLY;
			ParcelFileDescriptor pfd = null;
			// Any failure from getFileForUri or open is logged and rethrown as
			// FileNotFoundException naming the URI.
			try {
				pfd = ParcelFileDescriptor.open(getFileForUri(uri), mode);
			} catch (Exception e) {
				AppLog.logThrowable(e);
				throw new FileNotFoundException(
						"Unsupported uri: " + uri.toString());
			}
			return pfd;
		} else {
			throw new FileNotFoundException("Unsupported uri: " + uri.toString());
		}
	}

	/**
	 * No readability check is made here. Errors from resolution or from reading file attributes
	 * produce null.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		try {
			File file = getFileForUri(uri);

			// Copy the projection or the default projection if none provided
			if (projection == null) {
				projection = FileContentProvider.DEFAULT_PROJECTION;
			}
			String[] cols = new String[projection.length];
			Object[] values = new Object[projection.length];
			int i = 0;
			// Same column mapping as FileContentProvider.query: unknown names are dropped and i
			// counts the filled slots.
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

			cols = FileContentProvider.copyOf(cols, i);
			values = FileContentProvider.copyOf(values, i);

			final MatrixCursor cursor = new MatrixCursor(cols, 1);
			cursor.addRow(values);
			return cursor;
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	private File getFileForUri(Uri uri) throws FileNotFoundException {
	    String uriStr = uri.toString();

	    if (!uriStr.startsWith(BASE_URI)) {
	        throw new FileNotFoundException("Invalid URI scheme");
	    }

	    String path = uriStr.substring(BASE_URI.length());

	    try {
	        // URLDecoder also turns "+" into a space. Malformed "%" sequences throw
	        // IllegalArgumentException, which is not caught here and reaches the callers' catch
	        // blocks.
	        path = URLDecoder.decode(path, "UTF-8");
	    } catch (UnsupportedEncodingException e) {
	        throw new FileNotFoundException("Invalid encoding: " + e.getMessage());
	    }

	    // This runs before the root check, so "./cache/x" becomes "cache/x" and then "/x".
	    if (path.startsWith("./")) {
	        path = path.substring(2);
	    }

	    // Strip a leading known root name such as "external/" or "cache/"
	    int delimiterIndex = path.indexOf('/');
	    if (delimiterIndex > 0) {
	        String root = path.substring(0, delimiterIndex);
	        String subPath = path.substring(delimiterIndex + 1);

	        if (isKnownRoot(root)) {
	            path = subPath;
	        }
	    }

	    if (!path.startsWith("/")) {
	        path = "/" + path;
	    }

	    File file = new File(path);

	    String dataDir;
	    try {
	        file = file.getCanonicalFile();
	        // The data directory is canonicalized as well, so both sides of the comparison below
	        // have symbolic links resolved the same way.
	        dataDir = new File(getContext().getApplicationInfo().dataDir).getCanonicalPath();
	    } catch (IOException e) {
	        throw new FileNotFoundException("Cannot resolve path: " + e.getMessage());
	    }

	    // Appending the separator keeps siblings that only share a prefix from matching. With
	    // dataDir "/d/app", the paths "/d/app" and "/d/app/x" are refused but "/d/app2" is not. A
	    // refused path gets the same message as a missing one.
	    if (file.getPath().equals(dataDir)
	            || file.getPath().startsWith(dataDir + File.separator)) {
	        throw new FileNotFoundException("File not found: " + path);
	    }

	    if (!file.exists()) {
	        throw new FileNotFoundException("File not found: " + path);
	    }

	    return file;
	}

	private boolean isKnownRoot(String root) {
	    return "root".equalsIgnoreCase(root) ||
	           "external".equalsIgnoreCase(root) ||
	           "files".equalsIgnoreCase(root) ||
	           "cache".equalsIgnoreCase(root);
	}

	/**
	 * Returns null for null input. Otherwise FileTypeDetector supplies the value that getType
	 * relies on.
	 */
	public String getExtension(String s) {
		if (s == null) {
			return null;
		} else {
			String extension = FileTypeDetector.getExtensionFromPath(s);
			return extension;
		}
	}
}
