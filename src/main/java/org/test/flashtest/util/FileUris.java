/*
 * Builds a Uri for sharing a file and adds matching grant flags to an optional intent. It uses a
 * FileProvider content Uri when useFileProvider allows, and a plain file Uri otherwise.
 */
package org.test.flashtest.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

import org.test.flashtest.ImageViewerApp;

public abstract class FileUris {

	public static Uri getShareUri(File file, Intent intent) {
		if (file == null) {
			throw new NullPointerException("file");
		}
		Uri uri = null;
		// The provider path grants read and write, and the file Uri path grants read only.
		if (useFileProvider()) {
			if (intent != null) {
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
			uri = FileProvider.getUriForFile(ImageViewerApp.getInstance(), authority, file);
		} else {
			if (intent != null) {
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			uri = Uri.fromFile(file);
		}
		return uri;
	}

	/**
	 * True only on Android N or later while the app's strictModeDisabled flag is false.
	 */
	public static boolean useFileProvider() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (!ImageViewerApp.getInstance().strictModeDisabled) {
				return true;
			}
		}
		return false;
	}

	public static String authority = "org.dalvero.zipperplus.provider";
}
