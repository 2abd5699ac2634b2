/*
 * Walks a directory tree breadth-first from root and wraps matching entries as ImageInfo in the
 * public results list. Names are lower-cased and tested against filter.name by suffix, prefix or
 * substring, depending on filter.kind. Files also pass optional size bounds. Matching files are
 * then kept or dropped by the requested fileType category, while matching folders are always kept.
 * run must set rootPath through StoragePaths.getAppDataDir before the walk. The shared
 * FileSearcher's cancel flag and maxResults cap stop the walk, and reaching the cap sets
 * keepPartialResults.
 */
package app.search2;

import app.filesearch.FileSearcher;
import app.filesearch.StoragePaths;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import app.bitmapcache.ImageInfo;
import org.test.flashtest.browser.search.newsearch.FolderItem;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileUtils2;

public class FileSearchTask implements Runnable, SearchResultProvider {
	private FileSearcher searchState;
	private int fileType;
	public ArrayList results = new ArrayList<ImageInfo>();
	private FolderItem filter;
	private File root;
	private boolean skipHidden;
	private boolean skipExcluded;
	private String rootPath;

	public FileSearchTask(FileSearcher searchState, FolderItem filter, File root, int fileType, boolean skipHidden, boolean skipExcluded) {
		this.searchState = searchState;
		this.filter = filter;
		this.root = root;
		this.fileType = fileType;
		this.skipHidden = skipHidden;
		this.skipExcluded = skipExcluded;
	}

	@Override
	public void run() {
		try {
			rootPath = StoragePaths.getAppDataDir(root);
			searchDirectory(root, filter);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	private void searchDirectory(File dir, FolderItem filter) {
		if (searchState.cancelFlag.get())
			return;

		LinkedList<File> queue = new LinkedList<File>();
		queue.add(dir);

		boolean limitReached = false;
		while (!queue.isEmpty() && !searchState.cancelFlag.get() && !limitReached) {
			File current = queue.poll();
			if (current == null) continue;

			// A null listing, from an unreadable directory or an I/O error, is skipped.
			File[] files = current.listFiles();
			if (files == null) continue;

			for (File file : files) {
				if (searchState.cancelFlag.get() || limitReached)
					break;

				if (file.isDirectory()) {
					String name = file.getName().toLowerCase();

					if (skipHidden && name.startsWith("."))
						continue;
					// Directories under rootPath are neither searched nor offered as results.
					if (skipExcluded && file.getAbsolutePath().startsWith(rootPath))
						continue;

					// The folder is queued before its name is tested, so its contents are searched
					// whether or not the folder itself matches.
					queue.add(file);

					boolean matched = false;
					// Folders can only become results when filter.includeFolders is set.
					if (filter.includeFolders) {
						switch (filter.kind) {
							case END:
								matched = name.endsWith(filter.name);
								break;
							case BEGIN:
								matched = name.startsWith(filter.name);
								break;
							default:
								matched = name.contains(filter.name);
								break;
						}
					}
					// Falls through to result creation only for a matching folder.
					if (!matched)
						continue;
				}
				else if (filter.includeFiles && file.isFile()) {
					String name = file.getName().toLowerCase();
					boolean matched = false;

					switch (filter.kind) {
						case END:
							matched = name.endsWith(filter.name);
							break;
						case BEGIN:
							matched = name.startsWith(filter.name);
							break;
						default:
							matched = name.contains(filter.name);
							break;
					}

					// Size is read only for name matches that have at least one bound; a match
					// with no bounds falls through to become a result.
					if (matched && (filter.minSize > 0 || filter.maxSize > 0)) {
						long size = file.length();

						// minSize acts as a minimum size and maxSize as a maximum, both
						// inclusive; for example 100 and 500 keep sizes 100 to 500. If both are
						// set but maxSize is not above minSize, only the minimum applies.
						if (filter.minSize > 0 && filter.maxSize > filter.minSize) {
							if (size < filter.minSize || size > filter.maxSize)
								continue;
						} else if (filter.minSize > 0) {
							if (size < filter.minSize)
								continue;
						} else if (filter.maxSize > 0) {
							if (size > filter.maxSize)
								continue;
						}
					} else if (!matched) {
						continue;
					}
				} else {
					// Reached for entries that are neither directory nor file, and for every file
					// when includeFiles is false.
					continue;
				}

				ImageInfo ii = new ImageInfo(null, file, file.getName(), file.getAbsolutePath(), "");

				// Folders get fileType 2. With fileType -1 every file is kept with fileType
				// -1; otherwise the type code from FileUtils2 is kept in fileType.
				if (file.isDirectory()) {
					ii.fileType = 2;

					results.add(ii);
				} else if (fileType != -1) {
					// Only the high four bits of the type code decide the category. For example,
					// code 0x31 masks to 48 and is kept for fileType 2, 102 or 100.
					int kind = FileUtils2.getFileType(ii.file);
					ii.fileType = kind;

					// Any fileType value not listed here adds nothing, although ii.fileType has
					// already been set.
					switch (fileType) {
						case 0:
							if ((kind & 0xF0) == 96) {
								results.add(ii);
							}
							break;
						case 1:
							if ((kind & 0xF0) == 16) {
								results.add(ii);
							}
							break;
						case 2:
						case 102:
							if ((kind & 0xF0) == 48) {
								results.add(ii);
							}
							break;
						case 3:
						case 103:
							if ((kind & 0xF0) == 64) {
								results.add(ii);
							}
							break;
						case 100:
							int mediaKind = kind & 0xF0;
							if (mediaKind == 16 || mediaKind == 48 || mediaKind == 64) {
								results.add(ii);
							}
							break;
					}
				} else {
					ii.fileType = -1;
					results.add(ii);
				}

				// Runs after every accepted entry, whether or not it was added; size only grows on
				// an add, so the cap trips on the add that reaches it.
				if (results.size() >= searchState.maxResults) {
					searchState.keepPartialResults = true;
					limitReached = true;
				}
			}
		}
	}

	@Override
	public ArrayList getResults() {
		return results;
	}

}
