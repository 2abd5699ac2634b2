/*
 * Maps a file extension to a MIME type using a properties file loaded from a raw resource. The
 * loaded table is held only through a weak reference, so it may be reloaded after garbage
 * collection. Empty or unknown extensions give "".
 */
package org.test.flashtest.util;

import android.content.res.Resources;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Properties;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;

public abstract class MimeTypes {
	
	/**
	 * Holds the loaded Properties weakly; null or cleared means the next lookup reloads the
	 * resource.
	 */
	private static WeakReference mimeTypesCache;

	public static String getMimeType(String extension) {
		String mimeType;
		if (TextUtils.isEmpty(extension)) {
			mimeType = "";
		} else {
			Properties mimeTypes = loadMimeTypes();
			// Lookups are exact key matches on the extension as given, so case has to match the
			// resource keys.
			String prop = mimeTypes.getProperty(extension);
			if (prop == null) {
				mimeType = "";
			} else {
				mimeType = prop;
			}
		}
		return mimeType;
	}

	private static Properties loadMimeTypes() {
		Properties mMimeTypes = null;
		try {
			// Both a missing reference and a cleared one lead to a reload.
			if (mimeTypesCache == null || mimeTypesCache.get() == null) {
				mMimeTypes = new Properties();
			} else {
				return (Properties) mimeTypesCache.get();
			}
			InputStream in = ImageViewerApp.getInstance().getResources().openRawResource(R.raw.mimetypes);
			try {
				mMimeTypes.load(in);
			} finally {
				in.close();
			}
			mimeTypesCache = new WeakReference(mMimeTypes);
		} catch ( Resources.NotFoundException e) {
			AppLog.logTraceWithThrowable("Zipper", "Mime type resource not found", e);
		} catch (IOException e) {
			AppLog.logTraceWithThrowable("Zipper", "Failed to read mime type resource", e);
		}
		// After a read or lookup failure this returns an empty or partly filled table that is not
		// cached, so the next call tries again.
		return mMimeTypes;
	}
}
