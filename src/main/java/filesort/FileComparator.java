package filesort;

import java.io.File;

/*
 * Sorts by the primary key, then by the secondary key,
 * without separating directories from files.
 * 
 */
public class FileComparator extends filecompare.FileComparator {
	public FileComparator(boolean bReverse) {
		super(bReverse);
	}

	/**
	 * There is no directory check, so a file and a directory are ordered by their keys alone.
	 */
	public int compareFiles(File file1, File file2) {
		// Swapping the operands when reverse is set inverts only the primary-key order.
		File file2By1 = reverse ? file2 : file1;
		File file1By2 = reverse ? file1 : file2;

		int compare = primaryKey(file2By1).compareTo(primaryKey(file1By2));
		if (compare != 0) {
			return compare;
		}
		// ties are broken by the secondary key, never reversed
		return secondaryKey(file1).compareTo(secondaryKey(file2));
	}

	@Override
	public int compare(Object object1, Object object2) {
		File file1 = (File) object1;
		File file2 = (File) object2;
		return compareFiles(file1, file2);
	}
}
