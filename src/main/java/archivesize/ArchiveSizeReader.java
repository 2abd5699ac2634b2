package archivesize;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import streamarchive.ArchiveStreamReader;

/**
 * Counts the entries of an LHA (.lzh) archive by walking its headers.
 */
public class ArchiveSizeReader {
	private final ArchiveStreamReader reader;

	public ArchiveSizeReader(File file) throws IOException {
		reader = new ArchiveStreamReader(new FileInputStream(file));
	}

	public int getEntryCount() throws IOException {
		int count = 0;
		while (reader.getNextEntry() != null) {
			count++;
		}
		return count;
	}

	public void close() throws IOException {
		reader.close();
	}
}
