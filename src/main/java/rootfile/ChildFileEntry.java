package rootfile;

import java.io.File;

/**
 * A file of a folder listed through the root shell: a File whose type, size, time and
 * permissions come from its "ls -l" entry, since the app itself may not be able to read them.
 */
public class ChildFileEntry extends File {
	private final FileEntry entry;

	public ChildFileEntry(File parent, FileEntry entry) {
		super(parent, entry.getName());
		this.entry = entry;
		entry.setPath(getPath());
	}

	public FileEntry getEntry() {
		return entry;
	}

	@Override
	public boolean isDirectory() {
		return entry.isDirectory();
	}

	@Override
	public boolean isFile() {
		return !entry.isDirectory() && !entry.isLink();
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public long length() {
		return entry.getSize();
	}

	@Override
	public long lastModified() {
		return entry.getTime();
	}

	public boolean isSymbolicLink() {
		return entry.isLink();
	}

	/** The link's target, made absolute against the folder for a relative one. */
	public String getLinkTarget() {
		String target = entry.getLinkTarget();
		if (target == null || target.startsWith("/")) {
			return target;
		}
		return new File(getParentFile(), target).getPath();
	}

	public String getPermissionString() {
		return entry.getPermissions();
	}

	public String getSizeText() {
		long size = entry.getSize();
		if (size < 1024) {
			return size + " B";
		}
		String units = "KMGTPE";
		int unit = -1;
		double value = size;
		while (value >= 1024 && unit < units.length() - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(java.util.Locale.US, "%.1f %sB", value, units.charAt(unit));
	}
}
