package model;

/**
 * One entry of an archive listed by the 7-Zip, RAR or ALZ/EGG engine. name is the full path in
 * the archive (folders end in "/"); path is the name shown in the list, relative to the folder
 * being browsed (setParentPath/setBasePath), or the key of the page in the comic viewer.
 */
public class ArchiveEntry {
	public String name = "";
	public String path = "";
	private String parentPath = "";
	public long packedSize;
	public long size;
	public String sizeText = "";
	public String dateText = "";
	public String info = "";
	public String attributes = "";
	public long time;
	public int index = -1;
	public int iconType = -1;
	public boolean directory;
	public boolean isDirectory;
	public boolean encrypted;
	public boolean selected;
	public boolean cached;
	public boolean extracted;

	public ArchiveEntry() {
	}

	/** A folder row (or the ".." row) whose parent is parentPath. */
	public ArchiveEntry(boolean directory, String name, String parentPath) {
		this.directory = directory;
		this.isDirectory = directory;
		this.name = name;
		this.path = name;
		this.parentPath = parentPath;
	}

	public void setName(String name) {
		this.name = name;
		this.path = name;
	}

	/** Takes the name as listed by the engine: backslashes become "/", and a trailing "/" marks a folder. */
	public void setNameFrom(String listed) {
		setName(listed.replace('\\', '/'));
		directory = name.endsWith("/");
		isDirectory = directory;
	}

	public void setPath(String path) {
		this.path = path;
		if (name.length() == 0) {
			name = path;
		}
	}

	public String getPath() {
		return name;
	}

	public String getFullPath() {
		return name;
	}

	/** Sets the folder being browsed; path becomes the name below it, without a trailing "/". */
	public void setParentPath(String parent) {
		parentPath = parent;
		String shown = name;
		if (parent.length() > 0 && shown.startsWith(parent)) {
			shown = shown.substring(parent.length());
		}
		if (shown.length() > 1 && shown.endsWith("/")) {
			shown = shown.substring(0, shown.length() - 1);
		}
		path = shown;
	}

	public void setBasePath(String base) {
		setParentPath(base);
	}

	public String getParentPath() {
		return parentPath;
	}

	public boolean isDirectory() {
		return directory || isDirectory;
	}

	public boolean isFile() {
		return !isDirectory();
	}

	/** Every row but "..". */
	public boolean isSelectable() {
		return !"..".equals(name);
	}
}
