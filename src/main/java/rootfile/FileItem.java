package rootfile;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * A row of the root browser: a listed file or the ".." entry, with the texts, type, thumbnail and
 * selection state the list and grid show.
 */
public class FileItem {
	public final String name;
	public final boolean directory;
	public final boolean parentEntry;
	public final ChildFileEntry file;

	public String permissionsText = "";
	public String info = "";
	public String sizeText = "";
	public String extension = "";
	public int fileType;
	public int childCount = -1;
	public int position;
	public boolean selected;
	public boolean matched;
	public boolean focused;
	public boolean disabled;
	public Bitmap thumbnail;
	public BitmapDrawable iconDrawable;
	public WeakReference iconRef;

	/** The ".." entry when parentEntry is set: no file, an empty path. */
	public FileItem(String name, boolean directory, boolean parentEntry) {
		this.name = name;
		this.directory = directory;
		this.parentEntry = parentEntry;
		this.file = null;
	}

	public FileItem(String name, boolean directory, ChildFileEntry file) {
		this.name = name;
		this.directory = directory;
		this.parentEntry = false;
		this.file = file;
	}

	public String getName() {
		return name;
	}

	public ChildFileEntry getFile() {
		return file;
	}

	public String getPath() {
		return file != null ? file.getPath() : "";
	}

	public String getParentPath() {
		return file != null ? file.getParent() : "";
	}

	public long getSize() {
		return file != null ? file.length() : 0;
	}

	public boolean isLink() {
		return file != null && file.isSymbolicLink();
	}

	public String getLinkTarget() {
		return file != null ? file.getLinkTarget() : null;
	}
}
