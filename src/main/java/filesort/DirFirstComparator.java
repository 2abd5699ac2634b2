package filesort;

import java.io.File;

/*
 * It will sort directories first, and then files.
 * 
 */
public class DirFirstComparator extends filecompare.FileComparator {
	public DirFirstComparator(boolean bReverse) {
		super(bReverse);
	}

	public int compareFiles(File file1, File file2) {
		// 디렉토리와 파일구분을 한허
		int file1IsDir = file1.isDirectory() ? 1 : 0;
		int file2IsDir = file2.isDirectory() ? 1 : 0;
		// Here a directory scores 1 and a file 0, so a directory against a file gives 0 - 1 = -1
		// and directories sort first, whatever reverse is.
		int dirRet = file2IsDir - file1IsDir;
		if (dirRet != 0) {
			return dirRet;
		}

		// Reverse swaps only the primary-key operands.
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
