/*
 * Walks a directory tree breadth-first from root and collects files whose lower-cased names end in
 * .txt, .html or .xml into the public results list that getResults returns. run first resolves
 * rootPath through StoragePaths.getAppDataDir, because the walk uses it to leave out directories.
 * The shared FileSearcher supplies a cancel flag and a result cap. The flag is checked before each
 * directory and each entry, and reaching the cap sets keepPartialResults and ends the walk. An
 * exception is logged, and whatever was collected stays in results.
 */
package app.search2;

import app.filesearch.FileSearcher;
import app.filesearch.StoragePaths;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import org.test.flashtest.util.AppLog;

public class DocumentSearchTask implements Runnable, SearchResultProvider {
	private FileSearcher searchState;
	public ArrayList results = new ArrayList<File>();
	private File root;
	private boolean skipHidden;
	private boolean skipExcluded;
	private String rootPath;

	public DocumentSearchTask(FileSearcher searchState, File root, boolean skipHidden, boolean skipExcluded) {
		this.searchState = searchState;
		this.root = root;
		this.skipHidden = skipHidden;
		this.skipExcluded = skipExcluded;
	}

	@Override
	public void run() {
		try {
			rootPath = StoragePaths.getAppDataDir(root);
			searchDocuments(root);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	private void searchDocuments(File dir) {
		if (searchState.cancelFlag.get())
			return;

		LinkedList<File> queue = new LinkedList<File>();
		queue.add(dir);

		boolean limitReached = false;
		while (!queue.isEmpty() && !searchState.cancelFlag.get() && !limitReached) {
			File current = queue.poll();
			if (current == null) continue;

			File[] files = current.listFiles();
			// listFiles returns null for unreadable paths or I/O errors; such directories are
			// skipped silently.
			if (files == null) continue;

			for (File file : files) {
				if (searchState.cancelFlag.get() || limitReached)
					break;

				if (file.isDirectory()) {
					// Hidden and excluded checks apply only to directories, so a hidden .txt file
					// is still collected.
					if (skipHidden && file.getName().startsWith("."))
						continue;
					// A directory whose absolute path starts with rootPath is not queued, so
					// nothing beneath it is searched.
					if (skipExcluded && file.getAbsolutePath().startsWith(rootPath))
						continue;

					queue.add(file);
				} else if (file.isFile()) {
					String name = file.getName().toLowerCase();
					
					if (name.endsWith(".txt") || name.endsWith(".html") || name.endsWith(".xml")) {
						results.add(file);

						// With maxResults 50, the 50th match stops both loops even if entries
						// remain.
						if (results.size() >= searchState.maxResults) {
							searchState.keepPartialResults = true;
							limitReached = true;
						}
					}
				}
			}
		}
	}

	@Override
	public ArrayList getResults() {
		return results;
	}
}
