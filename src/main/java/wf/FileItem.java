package wf;

import java.io.File;

/**
 * One row of the storage usage screen: a file or folder with its size (a folder's is the sum of
 * everything under it), its share of the used space and its place among its siblings by size.
 */
public class FileItem {
	public File file;
	public String name;
	/** Bytes; -1 while unknown. */
	public long size = -1;
	public boolean folder;
	/** Files under a folder. */
	public int childCount;
	/** 1 for the largest of its siblings, 2 for the next... */
	public int rank;
	public long modifiedTime;
	/** The ".." row that leads to the parent folder. */
	public boolean parentEntry;
	/** A folder that is the root of another storage volume; its size is not counted here. */
	public boolean mountedFolder;
	public boolean nonSelectable;
	public boolean selected;

	/** Share of the used space in percent, and its text; computed by the adapter on first show. */
	public double percent = -1;
	public String percentText = "";

	/** Kind (1 file, 2 folder) and icon type, read from the file system once by the adapter. */
	public boolean metadataLoaded;
	public int kind;
	public int iconType;

	public FileItem(File file, String name) {
		this.file = file;
		this.name = name;
		this.modifiedTime = file.lastModified();
	}

	public String getDisplayName() {
		return name;
	}

	public long getFileSize() {
		return size;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}
}
