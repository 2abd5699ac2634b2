/*
 * Walks a directory tree breadth-first from root and collects directories whose lower-cased name
 * contains keyword; plain files are never collected. The shared FileSearcher's cancel flag is
 * checked before each directory and each entry. Its maxResults cap sets keepPartialResults and
 * ends the walk once reached. run resolves rootPath through StoragePaths.getAppDataDir first,
 * because the walk uses it to leave out directories. An exception is logged, and the results
 * gathered so far remain.
 */
package app.search2;

import app.filesearch.FileSearcher;
import app.filesearch.StoragePaths;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import org.test.flashtest.util.AppLog;

public class FolderNameSearchTask implements Runnable, SearchResultProvider {
	private FileSearcher searchState;
	public ArrayList results = new ArrayList<File>();
	private String keyword;
	private File root;
	private boolean skipHidden;
	private boolean skipExcluded;
	private String rootPath;

	public FolderNameSearchTask(FileSearcher searchState, String keyword, File root, boolean skipHidden, boolean skipExcluded) {
		this.searchState = searchState;
		this.keyword = keyword;
		this.root = root;
		this.skipHidden = skipHidden;
		this.skipExcluded = skipExcluded;
	}

	@Override
	public void run() {
		try {
			rootPath = StoragePaths.getAppDataDir(root);
			searchDirectory(root, keyword);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	private void searchDirectory(File dir, String keyword) {
		if (searchState.cancelFlag.get())
			return;

		LinkedList<File> queue = new LinkedList<File>();
		queue.add(dir);

		boolean limitReached = false;
		while (!queue.isEmpty() && !searchState.cancelFlag.get() && !limitReached) {
			File current = queue.poll();
			if (current == null) continue;

			File[] files = current.listFiles();
			// A null listing, from an unreadable directory or an I/O error, is skipped.
			if (files == null) continue;

			for (File file : files) {
				if (searchState.cancelFlag.get() || limitReached)
					break;

				if (file.isDirectory()) {
					String name = file.getName().toLowerCase();

					if (skipHidden && name.startsWith("."))
						continue;
					// Excluded directories are neither descended into nor matched.
					if (skipExcluded && file.getAbsolutePath().startsWith(rootPath))
						continue;

					// Queued before the name test, so a matching folder's subfolders are still
					// searched and can also match.
					queue.add(file);

					// keyword is used as given against the lower-cased name; with keyword "doc", a
					// folder named "MyDocs" matches.
					if (name.contains(keyword)) {
						results.add(file);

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
