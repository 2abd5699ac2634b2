package filesort;

import java.io.File;

/*
 * Files come before directories. Then it sorts by the primary key,
 * and by the secondary key on ties.
 */
public class FileNameComparator extends filecompare.FileComparator {
	public FileNameComparator(boolean bReverse) {
		super(bReverse);
	}

	public int compareFiles(File file1, File file2) {
		int file1IsDir = file1.isDirectory() ? 0 : 1;
		int file2IsDir = file2.isDirectory() ? 0 : 1;
		// A file scores 1 and a directory 0, so a file against a directory gives 0 - 1 = -1 and
		// files sort first, whatever reverse is.
		int nDirOrder = file2IsDir - file1IsDir;
		if (nDirOrder != 0) {
			return nDirOrder;
		}

		// Reverse swaps the operands for the primary key only.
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
