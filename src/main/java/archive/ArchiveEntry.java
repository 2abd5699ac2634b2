package archive;

/**
 * One entry of a zip archive in the Zip4j preview. path is the full path in the archive (folders
 * end in "/"), displayName the name below the folder being browsed; headerIndex points into the
 * archive's header list.
 */
public class ArchiveEntry {
	public String path = "";
	public String displayName = "";
	private String basePath = "";
	public long size;
	public long compressedSize;
	public long crc;
	public String sizeText = "";
	public String dateText = "";
	public int headerIndex = -1;
	public int iconType = -1;
	public boolean isFolder;
	public boolean encrypted;
	public boolean checked;

	public ArchiveEntry() {
	}

	/** A folder row (or the ".." row) whose parent is basePath. */
	public ArchiveEntry(boolean isFolder, String path, String basePath) {
		this.isFolder = isFolder;
		this.path = path;
		this.displayName = path;
		this.basePath = basePath;
	}

	public void setPath(String path) {
		this.path = path;
		this.displayName = path;
	}

	public String getFullPath() {
		return path;
	}

	/** Sets the folder being browsed; displayName becomes the name below it, without a trailing "/". */
	public void setBasePath(String base) {
		basePath = base;
		String shown = path;
		if (base.length() > 0 && shown.startsWith(base)) {
			shown = shown.substring(base.length());
		}
		if (shown.length() > 1 && shown.endsWith("/")) {
			shown = shown.substring(0, shown.length() - 1);
		}
		displayName = shown;
	}

	public String getParentPath() {
		return basePath;
	}

	public boolean isDirectory() {
		return isFolder;
	}

	/** Every row but "..". */
	public boolean isSelectable() {
		return !"..".equals(path);
	}
}
