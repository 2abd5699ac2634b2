package ziparchive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.zip.EncryptedZipArchive;
import app.zip.model.ZipEntryHeader;
import net.lingala.zip4j.exception.ZipException;
import zipentry.ZipEntry2;

/**
 * Reads the entries of a zip archive and copies one entry's data to a stream.
 */
public class ArchiveHelper {
	private final EncryptedZipArchive archive;
	private final byte[] buffer = new byte[16384];

	public ArchiveHelper(File file) throws ZipException {
		archive = new EncryptedZipArchive(file);
	}

	public boolean isEncrypted() throws ZipException {
		return archive.isEncrypted();
	}

	public List getEntries() throws ZipException {
		List<ZipEntry2> entries = new ArrayList<ZipEntry2>();
		for (Object header : archive.getFileHeaders()) {
			entries.add(new ZipEntry2((ZipEntryHeader) header));
		}
		return entries;
	}

	public void extractTo(ZipEntry2 entry, OutputStream out) throws IOException, ZipException {
		InputStream in = archive.getInputStream(entry.getHeader(), buffer);
		try {
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
	}

	public void close() {
		archive.close();
	}
}
