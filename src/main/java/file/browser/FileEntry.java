/*
 * Describes one browser entry and doubles as its comparator: directories first, then hidden
 * entries, then case-insensitive absolute path. The directory flag is set only by the constructor
 * taking a label; the others leave it false.
 */
package file.browser;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

public class FileEntry implements Comparator {

	private boolean directory = false;
	private String label;
	private File file;
	private boolean selected;
	private boolean hidden;
	private ArrayList children = new ArrayList();

	public FileEntry() {
		label = "";
	}

	public FileEntry(File file) {
		label = "";
		this.file = file;
	}

	public FileEntry(File f, boolean h) {
		label = "";
		file = f;
		hidden = h;
	}

	public FileEntry(boolean dir, String lab) {
		directory = dir;
		label = lab;
	}

	public int compareFiles(FileEntry first, FileEntry second)
	{
		// Two entries with equal flags need non-null files, since their paths are compared.
		if (first.directory && !second.directory)
			return -1;
		if (!first.directory && second.directory)
			return 1;
		if (first.hidden && !second.hidden)
			return -1;
		if (!first.hidden && second.hidden)
			return 1;
		
		// Lowercased, /x/B and /x/b compare equal; any other result is reduced to -1 or 1.
		int ret = first.file.getAbsolutePath().toLowerCase().compareTo(
				second.file.getAbsolutePath().toLowerCase());
		if (ret > 0)
			return 1;
		else if (ret < 0)
			return -1;

		return 0;
	}

	public String getLabel() {
		return label;
	}

	public ArrayList getChildren() {
		return children;
	}

	public int compare(Object o1, Object o2) {
		return compareFiles((FileEntry) o1, (FileEntry) o2);
	}

	public File getFile()
	{
		return file;
	}

	public boolean isDirectory()
	{
		return directory;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setSelected(boolean b) {
		selected = b;
	}

	/**
	 * Copies the list's elements into the owned list, which getChildren hands out itself.
	 */
	public void setChildren(ArrayList list) {
		children.clear();
		children.addAll(list);
	}
}
