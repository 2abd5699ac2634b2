/*
 * Sorts File objects with directories ahead of plain files, then sorts items of the same kind with
 * one rule for both groups. That rule is a natural comparator when natural is set, otherwise
 * sortKey values, with the operands swapped when the inherited descending flag is true.
 */
package app.filesort3;

import java.io.File;

import tc.FileComparator;
import sort.NaturalFileComparator;

public class DirFirstFileComparator extends FileComparator {
	boolean natural;
	/**
	 * Created only when natural is true and read only on that path, so otherwise it stays null.
	 */
	private NaturalFileComparator naturalComparator;

	public DirFirstFileComparator(boolean descending, boolean natural) {
		super(descending);
		this.natural = natural;

		if (natural) {
			naturalComparator = new NaturalFileComparator(descending);
		}
	}

	public int compareFiles(File file1, File file2) {
		int sign = 0;

		// The sign is negative when only file1 is a directory, so directories sort first.
		boolean firstIsDir = file1.isDirectory();
		boolean secondIsDir = file2.isDirectory();
		sign = (secondIsDir ? 1 : 0) - (firstIsDir ? 1 : 0);
		if (sign != 0)
			return sign;

		if (natural) {
			return naturalComparator.compare(file1, file2);
		}

		if (this.descending)
			sign = sortKey(file2).compareTo(sortKey(file1));
		else {
			sign = sortKey(file1).compareTo(sortKey(file2));
		}
		return sign;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareFiles((File) lhs, (File) rhs);
	}
}
