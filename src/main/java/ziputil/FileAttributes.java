package ziputil;

import java.io.File;

import app.zip.model.ZipEntryHeader;

/**
 * Gives an extracted file the modification time stored for its zip entry.
 */
public abstract class FileAttributes {

	public static void apply(ZipEntryHeader header, File file) {
		long time = header.getLastModifiedTime();
		if (time > 0 && file.exists()) {
			file.setLastModified(time);
		}
	}
}
