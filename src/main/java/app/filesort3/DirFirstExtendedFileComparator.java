package app.filesort3;

import java.io.File;

import tc.FileComparator;
import sort.NaturalFileComparator;

public class DirFirstExtendedFileComparator extends FileComparator {
	private boolean natural;
	private NaturalFileComparator naturalComparator;
	private boolean reverse;
	private boolean dirNatural;
	private NaturalFileComparator dirNaturalComparator;

	public DirFirstExtendedFileComparator(boolean descending, boolean natural, boolean reverse, boolean dirNatural) {
		super(descending);
		this.natural = natural;
		if (natural) {
			naturalComparator = new NaturalFileComparator(descending);
		}
		this.reverse = reverse;

		this.dirNatural = dirNatural;
		if (dirNatural) {
			dirNaturalComparator = new NaturalFileComparator(reverse);
		}
	}

	public int compareFiles(File paramFile1, File paramFile2) {
		int sign = 0;

		// The sign is negative when only paramFile1 is a directory, so directories sort first.
		boolean isdir0 = paramFile1.isDirectory();
		boolean isdir1 = paramFile2.isDirectory();
		sign = (isdir1 ? 1 : 0) - (isdir0 ? 1 : 0);
		if (sign != 0)
			return sign;

		// Both entries are directories here. They use dirNatural and reverse, while files use
		// natural and descending.
		if (isdir0 && isdir1) {
			if (dirNatural) {
				return dirNaturalComparator.compare(paramFile1, paramFile2);
			}
			if (reverse)
				sign = sortKey(paramFile2).compareTo(sortKey(paramFile1));
			else {
				sign = sortKey(paramFile1).compareTo(sortKey(paramFile2));
			}
		} else {
			if (natural) {
				return naturalComparator.compare(paramFile1, paramFile2);
			}

			if (this.descending)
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
