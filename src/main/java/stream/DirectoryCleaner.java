package stream;

import java.io.File;
import java.io.IOException;

/**
 * Empties a folder: every file and sub-folder inside it is deleted, the folder itself stays.
 */
public abstract class DirectoryCleaner {

	public static void clean(File dir) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			throw new IOException("Not a readable folder: " + dir);
		}
		for (File child : children) {
			if (child.isDirectory()) {
				clean(child);
			}
			if (!child.delete()) {
				throw new IOException("Could not delete " + child);
			}
		}
	}
}
