package org.test.flashtest.browser.search.newsearch;

import java.io.File;

/**
 * Mutable holder for one search's settings. All fields are public and the constructor only copies its
 * arguments, so callers update state such as includeFiles or includeFolders in place.
 */
public class FolderItem {
	public String name;
	public boolean selected;
	public int fileType;
	public boolean allStorage;
	public File folder;
	public boolean includeSubfolders;
	public MediaStoreSearch.SearchMode kind;
	public MediaStoreSearch.SortOrder sortOrder;
	public boolean includeFiles;
	public boolean includeFolders;
	public int minSize;
	public int maxSize;

	public FolderItem(String name, boolean selected, int fileType, boolean allStorage, File folder, boolean includeSubfolders,
			MediaStoreSearch.SearchMode kind, MediaStoreSearch.SortOrder sortOrder, boolean includeFiles, boolean includeFolders,
			int minSize, int maxSize) {
		this.name = name;
		this.selected = selected;
		this.fileType = fileType;
		this.allStorage = allStorage;
		this.folder = folder;
		this.includeSubfolders = includeSubfolders;
		this.kind = kind;
		this.sortOrder = sortOrder;
		this.includeFiles = includeFiles;
		this.includeFolders = includeFolders;
		this.minSize = minSize;
		this.maxSize = maxSize;
	}
}
