package streamarchive;

/**
 * One entry of an LHA (.lzh) archive read by ArchiveStreamReader: the file name, the folder it
 * sits in (relative, "" at the top) and its original size.
 */
public class ArchiveEntry {
	/** Charset of the names stored in the archive; shared by every reader. */
	public static String charset = "UTF-8";

	final String name;
	final String path;
	final long size;
	final String method;
	final long compressedSize;
	final long time;

	ArchiveEntry(String name, String path, long size, String method, long compressedSize, long time) {
		this.name = name;
		this.path = path;
		this.size = size;
		this.method = method;
		this.compressedSize = compressedSize;
		this.time = time;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public long getSize() {
		return size;
	}

	/** Modification time in milliseconds. */
	public long getTime() {
		return time;
	}

	public boolean isDirectory() {
		return "-lhd-".equals(method);
	}
}
