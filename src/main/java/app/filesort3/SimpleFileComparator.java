package app.filesort3;

import java.io.File;

import tc.FileComparator;
import sort.NaturalFileComparator;

public class SimpleFileComparator extends FileComparator {
	boolean natural;
	private NaturalFileComparator naturalComparator;

	public SimpleFileComparator(boolean descending, boolean natural) {
		super(descending);
		this.natural = natural;

		if (natural) {
			naturalComparator = new NaturalFileComparator(descending);
		}
	}

	public int compareFiles(File file1, File file2) {
		int sign = 0;

		// These flags are true for plain files. The sign is positive when only file1 is a
		// directory, so files sort before directories.
		boolean firstIsFile = !file1.isDirectory();
		boolean secondIsFile = !file2.isDirectory();
		sign = (secondIsFile ? 1 : 0) - (firstIsFile ? 1 : 0);
		if (sign != 0)
			return sign;

		if (natural) {
			return naturalComparator.compare(file1, file2);
		}

		// Pairs of the same type are ordered by name key. Descending swaps the operands.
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
