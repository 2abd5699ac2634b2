/*
 * Sorts File objects with every directory ahead of every plain file, then sorts each group by its
 * own rule. Directories use a natural comparator built with reverse, or sortKey order flipped by
 * reverse. Plain files use a natural comparator built with descending, or sortKey order flipped by
 * the inherited descending flag. compare casts both arguments to File and hands them to
 * compareFiles.
 */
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

	public int compareFiles(File file1, File file2) {
		int sign = 0;

		// The sign is negative when only file1 is a directory, so directories sort first.
		boolean firstIsDir = file1.isDirectory();
		boolean secondIsDir = file2.isDirectory();
		// Example: a directory file1 and a plain file2 give 0 - 1 = -1. The reverse pair gives +1.
		// Two items of the same kind give 0 and go on to the group rules. Neither flag flips this
		// step.
		sign = (secondIsDir ? 1 : 0) - (firstIsDir ? 1 : 0);
		if (sign != 0)
			return sign;

		if (firstIsDir && secondIsDir) {
			if (dirNatural) {
				return dirNaturalComparator.compare(file1, file2);
			}
			if (reverse)
				sign = sortKey(file2).compareTo(sortKey(file1));
			else {
				sign = sortKey(file1).compareTo(sortKey(file2));
			}
		} else {
			if (natural) {
				return naturalComparator.compare(file1, file2);
			}

			if (this.descending)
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
