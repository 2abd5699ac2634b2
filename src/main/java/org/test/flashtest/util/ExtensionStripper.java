/*
 * Removes a file name's extension, treating compound archive suffixes and numbered multi-part
 * archive suffixes as one extension.
 */
package org.test.flashtest.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ExtensionStripper {

	static final String TAG = "d";
	static Pattern partRarPattern = Pattern.compile("\\.part[0-9]+\\.rar$", Pattern.CASE_INSENSITIVE);
	static Pattern zipPartPattern = Pattern.compile("\\.zip\\.[0-9]+$", Pattern.CASE_INSENSITIVE);
	static Pattern sevenZipPartPattern = Pattern.compile("\\.7z\\.[0-9]+$", Pattern.CASE_INSENSITIVE);

	public static String stripExtension(String fileName) {
		String rc = fileName;
		int mark = rc.lastIndexOf('.');
		// A name with no dot, or only a leading dot, is returned unchanged.
		if (mark > 0) {
			try {
				String fileNameLower = rc.toLowerCase();
				if (fileNameLower.endsWith(".tar.bz2")) {
					// Lengths 8 and 7 are the lengths of ".tar.bz2" and ".tar.gz", so "a.tar.gz"
					// becomes "a".
					mark = fileNameLower.length() - 8;
				} else if (fileNameLower.endsWith(".tar.gz")) {
					mark = fileNameLower.length() - 7;
				} else {
					// "x.part2.rar" and "y.zip.001" become "x" and "y". Otherwise mark stays at
					// the last dot, so "p.jpg" becomes "p".
					Matcher matcher = partRarPattern.matcher(fileName);
					if (matcher.find()) {
						mark = matcher.start();
					} else {
						matcher = zipPartPattern.matcher(fileName);
						if (matcher.find()) {
							mark = matcher.start();
						} else {
							matcher = sevenZipPartPattern.matcher(fileName);
							if (matcher.find()) {
								mark = matcher.start();
							}
						}
					}
				}
				rc = rc.substring(0, mark);
			} catch (Exception e) {
				AppLog.logThrowable(e);
				fileName.lastIndexOf('.');
				// On any exception the name is returned whole.
				rc = fileName;
			}
		}
		AppLog.logDebug(TAG, fileName + " -> " + rc);
		return rc;
	}

}
