package org.test.flashtest.zip.org.apache.tools.zip.password;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Vector;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.exception.ZipExceptionConstants;
import net.lingala.zip4j.model.FileHeader;

/**
 * A zip file whose entries may be encrypted (zip standard encryption or AES), read through zip4j.
 * Entry names not flagged as UTF-8 are read in the encoding given to the constructor.
 */
public class PasswordZipFile {
	private final ZipFile zipFile;

	public PasswordZipFile(File file) throws IOException {
		this(file, null);
	}

	public PasswordZipFile(File file, String encoding) throws IOException {
		try {
			zipFile = new ZipFile(file);
			if (encoding != null) {
				zipFile.setFileNameCharset(encoding);
			}
		} catch (ZipException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** The entries, in the order of the central directory. */
	public Enumeration getEntries() throws IOException {
		try {
			Vector entries = new Vector();
			for (Object header : zipFile.getFileHeaders()) {
				entries.add(new PasswordZipEntry((FileHeader) header));
			}
			return entries.elements();
		} catch (ZipException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** Sets the password; its characters are turned into bytes in the given encoding, UTF-8 when null. */
	public void setPassword(String password, String encoding) throws IOException {
		try {
			byte[] bytes = encoding == null ? password.getBytes(StandardCharsets.UTF_8) : password.getBytes(encoding);
			// zip4j takes one byte from each char
			zipFile.setPassword(new String(bytes, StandardCharsets.ISO_8859_1).toCharArray());
		} catch (ZipException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * The entry's data, decrypted with the password; the buffer is the caller's and is not used. A
	 * wrong password shows as ZipPasswordException, here or, for zip standard encryption, which
	 * zip4j notices only in the data it inflates or by their CRC, while the entry is read or closed.
	 */
	public InputStream getInputStream(final PasswordZipEntry entry, byte[] buffer) throws IOException {
		try {
			return new FilterInputStream(zipFile.getInputStream(entry.header)) {
				@Override
				public int read() throws IOException {
					try {
						return super.read();
					} catch (IOException e) {
						throw failure(entry, e);
					}
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					try {
						return super.read(b, off, len);
					} catch (IOException e) {
						throw failure(entry, e);
					}
				}

				@Override
				public void close() throws IOException {
					try {
						super.close();
					} catch (IOException e) {
						throw failure(entry, e);
					}
				}
			};
		} catch (ZipException e) {
			if (e.getCode() == ZipExceptionConstants.WRONG_PASSWORD) {
				throw new ZipPasswordException(e.getMessage());
			}
			throw new IOException(e.getMessage(), e);
		}
	}

	private static IOException failure(PasswordZipEntry entry, IOException e) {
		return entry.isEncrypted() ? new ZipPasswordException(e.getMessage()) : e;
	}

	/** zip4j opens the file for each read and closes it with the entry's stream. */
	public void close() {
	}
}
