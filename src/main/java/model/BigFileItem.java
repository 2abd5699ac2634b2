package model;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.test.flashtest.util.FileTypeDetector;

/**
 * A file found by the SD-card cleaner's searches, with its row state: checked, and for duplicate
 * groups the member count. sorting.CompositeComparator orders these by their file.
 */
public class BigFileItem {
	public File file;
	public String name;
	public String path;
	public long size;
	public long lastModified;
	public boolean checked;
	/** Members of the duplicate group this item is the key of. */
	public int duplicateCount;
	public String extraInfo;

	private int fileType = -1;

	public BigFileItem(File file) {
		this.file = file;
		this.name = file.getName();
		this.path = file.getAbsolutePath();
		this.size = file.length();
		this.lastModified = file.lastModified();
	}

	/** Unique per file: its absolute path. */
	public String getKey() {
		return path;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public long getSize() {
		return size;
	}

	public long getLastModified() {
		return lastModified;
	}

	/** 1 for a file, 2 for a folder, 0 when the path is gone. */
	public int getEntryType() {
		if (file.isFile()) {
			return 1;
		}
		return file.isDirectory() ? 2 : 0;
	}

	/** The type code of FileTypeDetector (high nibble: 0x10 image, 0x30 audio, 0x40 video...). */
	public int getFileType() {
		if (fileType < 0) {
			fileType = FileTypeDetector.getFileType(file);
		}
		return fileType;
	}

	public String getSizeText() {
		return formatSize(size);
	}

	public String getDateText() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(lastModified));
	}

	static String formatSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		String[] units = { "KB", "MB", "GB", "TB" };
		double value = bytes;
		int unit = -1;
		do {
			value /= 1024;
			unit++;
		} while (value >= 1024 && unit < units.length - 1);
		return new DecimalFormat("#,##0.##").format(value) + " " + units[unit];
	}
}
