package app.filesort3;

import java.io.File;

import tc.FileComparator;
import sort.NaturalFileComparator;

public class ExtendedFileComparator extends FileComparator {
	private boolean natural;
	private NaturalFileComparator naturalComparator;
	private boolean reverse;
	private boolean dirNatural;
	private NaturalFileComparator dirNaturalComparator;

	public ExtendedFileComparator(boolean descending, boolean natural, boolean dirReverse, boolean dirNatural) {
		super(descending);
		this.natural = natural;
		if (natural) {
			naturalComparator = new NaturalFileComparator(descending);
		}
		// dirReverse also sets the direction of the natural comparator for directories.
		this.reverse = dirReverse;

		this.dirNatural = dirNatural;
		if (dirNatural) {
			dirNaturalComparator = new NaturalFileComparator(dirReverse);
		}
	}

	public int compareFiles(File paramFile1, File paramFile2) {
		int sign = 0;

		// These flags are true for plain files, so files sort before directories.
		boolean isdir0 = !paramFile1.isDirectory();
		boolean isdir1 = !paramFile2.isDirectory();
		sign = (isdir1 ? 1 : 0) - (isdir0 ? 1 : 0);
		if (sign != 0)
			return sign;

		// Both entries are the same type here, so this branch means both are files. Directories
		// use dirNatural and reverse instead of natural and descending.
		if (isdir0 || isdir1) {
			if (natural) {
				return naturalComparator.compare(paramFile1, paramFile2);
			}

			if (this.descending)
				sign = sortKey(paramFile2).compareTo(sortKey(paramFile1));
			else {
				sign = sortKey(paramFile1).compareTo(sortKey(paramFile2));
			}
		} else {
			if (dirNatural) {
				return dirNaturalComparator.compare(paramFile1, paramFile2);
			}
			if (reverse)
				sign = sortKey(paramFile2).compareTo(sortKey(paramFile1));
			else {
				sign = sortKey(paramFile1).compareTo(sortKey(paramFile2));
			}
		}

		return sign;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareFiles((File) lhs, (File) rhs);
	}
}
