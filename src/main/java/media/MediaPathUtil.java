package media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

import org.test.flashtest.util.AppLog;

public abstract class MediaPathUtil {

	public static String resolvePath(Context context, String src) {
		if (TextUtils.isEmpty(src)) {
			return "";
		} else if (src.startsWith("file://")) {
			Uri uri = Uri.parse(src);
			return new File(uri.getPath()).getAbsolutePath();
		}
		try {
			// src is used as a path segment under the images URI, such as a row id.
			Uri imgUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, src);
			String savePath = queryDataPath(context, imgUri);
			return savePath;
		} catch (Exception e) {
			AppLog.logThrowable(e);
			return "";
		}
	}

	public static String queryDataPath(Context context, Uri originalUri) {
		if (originalUri == null) {
			return "";
		}
		String res = "";
		String[] proj = {
			MediaStore.Images.Media.DATA
		};
		try {
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(originalUri, proj, null, null, null);
			try {
				// Only the first row is read; an empty result leaves res as "".
				int dataIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (cursor.moveToFirst()) {
					res = cursor.getString(dataIdx);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		return res;
	}

}
