package org.test.flashtest.zip.org.apache.tools.zip;

import java.io.File;

/**
 * A folder made by an extraction, with the time its archive entry records. Writing files into a
 * folder changes its time, so the times are set with restoreTime() once the extraction is done. Sorted, the
 * folders made last come first.
 */
public class DateTimeFolder implements Comparable<DateTimeFolder> {
	/** The most folders one extraction records. */
	public static final int MAX_FOLDERS = 10000;

	private final int index;
	private final long time;
	private final File folder;

	public DateTimeFolder(int index, long time, File folder) {
		this.index = index;
		this.time = time;
		this.folder = folder;
	}

	/** Sets the folder's time to the recorded one; an unknown (0 or negative) time is left alone. */
	public void restoreTime() {
		if (time > 0) {
			folder.setLastModified(time);
		}
	}

	@Override
	public int compareTo(DateTimeFolder other) {
		return Integer.compare(other.index, index);
	}
}
