package org.test.flashtest.zip.org.apache.tools.zip.password;

import java.util.zip.ZipEntry;

import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jUtil;

/**
 * An entry of a PasswordZipFile, read from the archive's central directory.
 */
public class PasswordZipEntry extends ZipEntry {
	final FileHeader header;

	PasswordZipEntry(FileHeader header) {
		super(header.getFileName());
		this.header = header;
		setTime(Zip4jUtil.dosToJavaTme(header.getLastModFileTime()));
		if (header.getUncompressedSize() >= 0) {
			setSize(header.getUncompressedSize());
		}
	}

	/** The entry's general purpose bit flag. */
	public int getGeneralPurposeFlag() {
		byte[] flag = header.getGeneralPurposeFlag();
		return (flag[0] & 0xff) | (flag[1] & 0xff) << 8;
	}

	/** Whether the entry's data is encrypted. */
	public boolean isEncrypted() {
		return header.isEncrypted();
	}
}
