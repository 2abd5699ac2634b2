package filesort;

import java.io.File;

/*
 * Files come before directories.
 * Two directories are compared with the natural comparator when numeric is set,
 * otherwise by the secondary key only.
 * Two files are compared by the primary key, then by the secondary key.
 */
public class NaturalFileComparator extends filecompare.FileComparator {
	private boolean ignoreCase;
	private boolean numeric;
	private sort.NaturalFileComparator naturalComparator;

	public NaturalFileComparator(boolean reverse, boolean ignorecase, boolean numeric) {
		super(reverse);
		this.ignoreCase = ignorecase;
		this.numeric = numeric;
		// naturalComparator stays null unless numeric is set, and it is only used under that same
		// flag.
		if (this.numeric) {
			naturalComparator = new sort.NaturalFileComparator(this.ignoreCase);
		}
	}

	public int compareFiles(File filea, File fileb) {
		int fileAIsDir = filea.isDirectory() ? 0 : 1;
		int fileBIsDir = fileb.isDirectory() ? 0 : 1;
		// A file scores 1 and a directory 0, so a file against a directory gives -1.
		int dirRet = fileBIsDir - fileAIsDir;
		if (dirRet != 0) {
			return dirRet;
		}
		// Reached only with two entries of the same kind; reverse never applies to directories.
		if (fileAIsDir == 0 && fileBIsDir == 0) {
			// both are directories
			if (numeric) {
				return naturalComparator.compare(filea, fileb);
			}
			// The sorter passes the folders-descending choice in ignoreCase, as naturalComparator's
			// reverse gets it.
			if (ignoreCase) {
				return secondaryKey(fileb).compareTo(secondaryKey(filea));
			} else {
				return secondaryKey(filea).compareTo(secondaryKey(fileb));
			}
		}

		// Reverse swaps the operands for the primary key only; the tie-break below stays
		// ascending.
		File file2 = reverse ? filea : fileb;
		File file1 = reverse ? fileb : filea;

		int compare = primaryKey(file1).compareTo(primaryKey(file2));
		if (compare != 0) {
			return compare;
		}
		// if same, sort again using the secondary key
		return secondaryKey(filea).compareTo(secondaryKey(fileb));
	}

	@Override
	public int compare(Object object1, Object object2) {
		File filea = (File) object1;
		File fileb = (File) object2;
		return compareFiles(filea, fileb);
	}

}
