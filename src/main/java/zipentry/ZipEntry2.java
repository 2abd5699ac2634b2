package zipentry;

import app.zip.model.ZipEntryHeader;

/**
 * An entry of an ArchiveHelper archive, with the cache file it was extracted to.
 */
public class ZipEntry2 {
	private final ZipEntryHeader header;
	public boolean cached;
	public String tempName;

	public ZipEntry2(ZipEntryHeader header) {
		this.header = header;
	}

	public ZipEntryHeader getHeader() {
		return header;
	}

	/** The name as decoded with the archive's charset. */
	public String getName() {
		return header.getFileName();
	}

	/** The name of an entry flagged as UTF-8. */
	public String getUnicodeName() {
		return header.getFileName();
	}

	public boolean isUnicode() {
		return header.isFileNameUtf8();
	}

	public boolean isDirectory() {
		return header.isDirectory();
	}

	public boolean isFile() {
		return !header.isDirectory();
	}
}
