/*
 * Sorts File objects with every plain file ahead of every directory, then sorts within each group.
 * Plain files use a natural comparator built with descending, or sortKey order flipped by
 * descending. Directories use a natural comparator built with dirReverse, or sortKey order flipped
 * by dirReverse, which is stored in the reverse field.
 */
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
		this.reverse = dirReverse;

		this.dirNatural = dirNatural;
		if (dirNatural) {
			dirNaturalComparator = new NaturalFileComparator(dirReverse);
		}
	}

	public int compareFiles(File file1, File file2) {
		int sign = 0;

		boolean firstIsFile = !file1.isDirectory();
		boolean secondIsFile = !file2.isDirectory();
		// Example: a plain file1 and a directory file2 give 0 - 1 = -1, which puts plain files
		// first. Two items of the same kind give 0.
		sign = (secondIsFile ? 1 : 0) - (firstIsFile ? 1 : 0);
		if (sign != 0)
			return sign;

		// Once the kinds match, one true flag means both items are plain files.
		if (firstIsFile || secondIsFile) {
			if (natural) {
				return naturalComparator.compare(file1, file2);
			}

			if (this.descending)
				sign = sortKey(file2).compareTo(sortKey(file1));
			else {
				sign = sortKey(file1).compareTo(sortKey(file2));
			}
		} else {
			if (dirNatural) {
				return dirNaturalComparator.compare(file1, file2);
			}
			if (reverse)
				sign = sortKey(file2).compareTo(sortKey(file1));
			else {
				sign = sortKey(file1).compareTo(sortKey(file2));
			}
		}

		return sign;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareFiles((File) lhs, (File) rhs);
	}
}
