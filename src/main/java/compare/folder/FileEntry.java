/*
 * Holds one file of a folder comparison, with its path relative to a root and flags for whether it
 * was compared, found equal, or still needs comparing.
 */
package compare.folder;

import java.io.File;

public class FileEntry implements Cloneable {

	private File file;
	/**
	 * New entries start dirty, unequal and uncompared.
	 */
	private boolean dirty = true;
	private boolean equal = false;
	private boolean compared = false;
	private String relativePath = "";
	
	
	
	public File getFile() {
		return file;
	}
	public String getRelativePath() {
		return relativePath;
	}
	public boolean isCompared() {
		return compared;
	}
	public boolean isEqual() {
		return equal;
	}
	public boolean isDirty() {
		return dirty;
	}
	public void setCompared(boolean compared) {
		this.compared = compared;
	}
	public void setEqual(boolean equal) {
		this.equal = equal;
	}
	public void setFile(File file, String rootPath) {
		this.file = file;
		String filePath = this.file.getAbsolutePath();
		// relative path
		if (filePath.startsWith(rootPath)) {
			if (filePath.length() == rootPath.length()) {
				this.relativePath = "";
			} else {
				this.relativePath = this.file.getAbsolutePath().substring(rootPath.length());
			}
		}
	}
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	@Override
	public FileEntry clone() throws CloneNotSupportedException {
		FileEntry newEntry = (FileEntry) super.clone();
		// clone properties
		newEntry.dirty = this.dirty;
		newEntry.equal = this.equal;
		newEntry.compared = this.compared;
		if (this.file != null) {
			// The clone gets its own File for the same absolute path; relativePath stays shared as
			// the same immutable string.
			newEntry.file = new File(this.file.getAbsolutePath());
		}
		return newEntry;
	}
}
