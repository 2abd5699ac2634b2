package decorder.scapDec;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.StringUtils;

public class FileDescriptorUtil {

	/**
	 * Opens f, reads the int held by the stream's FileDescriptor through the hidden getInt$
	 * method, and returns the int of a duplicate of that descriptor, which the caller must close.
	 * Returns -1 if opening, reflection or the call fails. The stream is closed here.
	 */
	public static int getFileDescId(File f) {
		int retVal = -1;
		try {
			FileInputStream fis = new FileInputStream(f);
			try {
				FileDescriptor fd = fis.getFD();
				// Expose the private int field from the FileDescriptor
				final Method m = FileDescriptor.class.getDeclaredMethod ( "getInt$" );
				final Object obj = m.invoke ( fd );
				if (obj != null && obj instanceof Integer) {
					// hand the caller a duplicate so closing the stream leaves it open
					retVal = ParcelFileDescriptor.dup(fd).detachFd();
				}
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		return retVal;
	}

	public static int getFileDescriptor(String fpath) {
		int retfd = -1;
		if (StringUtils.isNotEmpty(fpath)) {
			if (fpath.startsWith("/") && fpath.length() > 1) {
				fpath = fpath.substring(1);
			}
			if (fpath.startsWith("file:///") || fpath.startsWith("content://")) {
				int i = fpath.lastIndexOf("|");
				if (i > 0) {
					fpath = fpath.substring(0, i);
				}
				try {
					Uri uri = Uri.parse(fpath);
					if ("file".equalsIgnoreCase(uri.getScheme())) {
						// the text after "file:///" may be a raw descriptor number
						String fd = fpath.substring(8).trim();
						if (fd.length() > 0) {
							try {
								return Integer.parseInt(fd);
							} catch (Exception e) {
								AppLog.logThrowable(e);
							}
						}
						File f = new File(uri.getPath());
						if (f.exists()) {
							retfd = getFileDescId(f);
						}
					} else if ("content".equalsIgnoreCase(uri.getScheme())) {
						ParcelFileDescriptor d = ImageViewerApp.getInstance().getContentResolver().openFileDescriptor(uri, "r");
						// detachFd hands the descriptor to the caller, who must close it.
						retfd = d.detachFd();
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		}
		return retfd;
	}


}
