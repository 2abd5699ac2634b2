package app.filesort3;

import java.io.File;

import tc.FileComparator;
import sort.NaturalFileComparator;

public class DirFirstFileComparator extends FileComparator {
	boolean natural;
	private NaturalFileComparator naturalComparator;

	public DirFirstFileComparator(boolean descending, boolean natural) {
		super(descending);
		this.natural = natural;

		if (natural) {
			naturalComparator = new NaturalFileComparator(descending);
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

		if (natural) {
			return naturalComparator.compare(paramFile1, paramFile2);
		}

		// Entries of the same type are ordered by name key. Descending swaps the operands.
		if (this.descending)
			sign = sortKey(paramFile2).compareTo(sortKey(paramFile1));
		else {
			sign = sortKey(paramFile1).compareTo(sortKey(paramFile2));
		}
		return sign;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareFiles((File) lhs, (File) rhs);
	}
}
