/*
 * Guesses the text encoding of a file, content URI or stream by giving the first bytes to a
 * chardet detector. If the detector returns nothing usable, the locale's default charset is used,
 * and "UTF-8" is the last fallback, so callers always get a non-empty name. URIs that resolve to a
 * file path are read through detectCharsetFromFile, and other URIs through detectCharset via the
 * content resolver.
 */
package org.test.flashtest.util;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;

import org.test.flashtest.ImageViewerApp;
import media.UriUtils;
import chardet.ChardetDetector;
import charset.CharsetUtil;

public class CharsetDetector {
	private static final String TAG = "h";

	public CharsetDetector() {
		
	}

	/**
	 * Any failure to open the content stream gives "UTF-8"; the stream that is opened is closed by
	 * detectCharset because true is passed.
	 */
	public String detectCharsetFromUri(Uri uri) {
		String filePath = UriUtils.getFilePath(ImageViewerApp.getInstance(), uri);
		if (StringUtils.isNotEmpty(filePath)) {
			return detectCharsetFromFile(filePath);
		} else {
			String charset;
			try {
				InputStream is = ImageViewerApp.getInstance().getContentResolver().openInputStream(uri);
				charset = detectCharset(is, true);
			} catch (Exception e) {
				AppLog.logThrowable(e);
				charset = "UTF-8";
			}
			return charset;
		}
	}
	
	/**
	 * 입력 스트림을 읽어서 인코딩을 알아낸다.
	 */
	public String detectCharset(InputStream is, boolean isCloseInputStream) {
		String charset = "";

		ChardetDetector detector = new ChardetDetector();
		try {
			byte[] buf = new byte[2048];
			// Only one read is done, so detection sees at most 2048 bytes, and perhaps fewer if
			// the stream returns a short read.
			int len = is.read(buf);
			if (len > 0) {
				detector.feed(buf, len);
				charset = detector.getResult().getCharset();
				if (charset != null && Charset.isSupported(charset)) {
					AppLog.logDebug(TAG, charset);
				} else {
					// Used when the detector gives null or a name this runtime does not support.
					charset = CharsetUtil.getDefaultCharset(Locale.getDefault());
				}
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		} finally {
			if (isCloseInputStream) {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						AppLog.logThrowable(e);
					}
				}
			}
		}

		// Covers an empty stream (read returns -1), an exception before detection, and an empty
		// locale default.
		if (TextUtils.isEmpty(charset)) {
			charset = "UTF-8";
		}
		return charset;
	}

	/**
	 * 파일을 읽어서 인코딩을 알아낸다.
	 */
	public String detectCharsetFromFile(String filePath) {
		// Same detection steps as detectCharset, but the method opens the file itself and always
		// closes it.
		String charset = "";

		ChardetDetector detector = new ChardetDetector();
		InputStream is = null;
		try {
			is = new FileInputStream(new File(filePath));
			byte[] buf = new byte[2048];
			int len = is.read(buf);
			if (len > 0) {
				detector.feed(buf, len);
				charset = detector.getResult().getCharset();
				if (charset != null && Charset.isSupported(charset)) {
					AppLog.logDebug(TAG, charset);
				} else {
					charset = CharsetUtil.getDefaultCharset(Locale.getDefault());
				}
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					AppLog.logThrowable(e);
				}
			}
		}

		if (TextUtils.isEmpty(charset)) {
			charset = "UTF-8";
		}
		return charset;
	}
}
