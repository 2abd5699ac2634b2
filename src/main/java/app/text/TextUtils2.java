/*
 * Provides text helpers for resource-driven encoding labels, for decoding a byte stream into text,
 * and for human-readable file sizes. getEncodingLabel reads two parallel string arrays, where the
 * position of a charset name in one selects the entry in the other. readStreamToString reads in
 * chunks. When data was available at the start, it stops early once the stream stays idle.
 */
package app.text;

import android.content.Context;
import android.content.res.Resources;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;

public abstract class TextUtils2 {

	/**
	 * Eight non-breaking space characters, filled once when the class loads.
	 */
	final static char[] nbspChars = new char[8];

	static {
		Arrays.fill(nbspChars, '\u00A0');
	}

	/**
	 * Looks up charsetName in encoding_vals. Mode 0 returns the match's index as a string, mode 2
	 * returns the whole entry at that index in the encoding array, and any other mode returns that
	 * entry up to its first newline. Returns null when there is no match or no Resources; a null
	 * charsetName is compared as the empty string.
	 */
	public static final String getEncodingLabel(Context context, String charsetName, int mode) {
		if (charsetName == null) {
			charsetName = "";
		}
		Resources res = context.getResources();
		if (res == null) {
			return null;
		}
		String[] encodingList = res.getStringArray(R.array.encoding);
		String[] encodingLabelList = res.getStringArray(R.array.encoding_vals);
		String encoding = null;
		try {
			for (int i = 0; i < encodingLabelList.length; i++) {
				if (charsetName.equals(encodingLabelList[i])) {
					if (mode == 0) {
						encoding = "" + i;
						break;
					}
					encoding = encodingList[i];

					if (mode == 2)
						break;
					int idx = encoding.indexOf('\n');
					if (idx >= 0) {
						encoding = encoding.substring(0, idx);
					}
					break;
				}
			}
		} catch (Exception e) {
		}
		return encoding;
	}

	/**
	 * Returns null on null input or any Throwable. Carriage returns become spaces, so "a\r\nb"
	 * reads as "a \nb". An unsupported encoding falls back to the platform default.
	 */
	public static final CharSequence readStreamToString(InputStream is, String encoding) {
		if (is == null) {
			return null;
		}
		try {
			int len = is.available();
			// Sizes the buffer from available(), but values below 1 KiB or above 1 MiB fall back
			// to 10 KiB. For example, 500 becomes 10240.
			if (len < 1024 || len > 1024 * 1024) {
				len = 10 * 1024;
			}
			char[] buffer = new char[len];
			InputStreamReader isr = null;
			if (isNotEmpty(encoding)) {
				try {
					isr = new InputStreamReader(is, encoding);
				} catch (UnsupportedEncodingException e) {
					AppLog.logTraceWithThrowable("GC", encoding, e);
					isr = new InputStreamReader(is);
				}
			} else {
				isr = new InputStreamReader(is);
			}
			StringBuilder contents = new StringBuilder(len);
			int numRead = 0;
			// Only when bytes were available at the start does the loop wait up to ten times 20 ms
			// after each chunk and stop if the stream is still empty. Otherwise it reads until end
			// of stream.
			boolean cmp = is.available() > 0;
			while ((numRead = isr.read(buffer, 0, len)) >= 0) {
				for (int i = 0; i < numRead; i++) {
					if (buffer[i] == '\r') {
						buffer[i] = ' ';
					}
				}
				contents.append(buffer, 0, numRead);
				if (cmp) {
					// Wait briefly for more data; stop once the stream has nothing left
					int cnt = 0;
					while (cnt < 10) {
						int available = is.available();
						if (available > 0) {
							break;
						}
						Thread.sleep(20);
						cnt++;
					}
					if (is.available() == 0) {
						break;
					}
				}
			}
			return contents;
		} catch (Throwable e) {
			AppLog.logErrorWithThrowable("Utils.readStreamToBuffer()", "Error on reading a stream", e);
		}
		return null;
	}

	public static final boolean isNotEmpty(String str) {
		if ((str == null) || (str.length() <= 0)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Rounds to one decimal through the "times ten, round, divide by ten" step. For example, 1536
	 * gives 15360 / 1024 = 15, then 1.5, so the result is "1.5K". The thresholds are strict, so
	 * exactly 1024 gives "1024 " with a trailing space and no unit.
	 */
	public static final String formatFileSize(long filesize) {
		String rst = null;
		try {
			if (filesize > 1024 * 1024 * 1024) {
				rst = new StringBuilder().append((double) Math.round((double) (filesize * 10L) / (1024.0D * 1024.0D * 1024.0D)) / 10.0D).append("G").toString();
			} else if (filesize > 1024 * 1024) {
				rst = new StringBuilder().append((double) Math.round((double) (filesize * 10L) / (1024.0D * 1024.0D)) / 10.0D).append("M").toString();
			} else if (filesize > 1024L) {
				rst = new StringBuilder().append((double) Math.round((double) (filesize * 10L) / (1024.0D)) / 10.0D).append("K").toString();
			} else {
				rst = filesize + " ";
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
			rst = filesize + " ";
		}
		return rst;
	}

}
