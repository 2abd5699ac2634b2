package filesort;

import java.io.File;

/*
 * It will sort directories before files.
 * Two directories are compared with the natural comparator when numeric is set.
 * 
 */
public class DirFirstNaturalComparator extends filecompare.FileComparator {
	private boolean ignoreCase;
	private boolean numeric;
	private sort.NaturalFileComparator naturalComparator;

	public DirFirstNaturalComparator(boolean reverse, boolean ignorecase, boolean numeric) {
		super(reverse);
		this.ignoreCase = ignorecase;
		this.numeric = numeric;
		// naturalComparator stays null unless numeric is set, and it is only dereferenced under
		// that flag.
		if (this.numeric) {
			naturalComparator = new sort.NaturalFileComparator(this.ignoreCase);
		}
	}

	public int compareFiles(File filea, File fileb) {
		// 디렉토리와 파일구분을 한허
		int fileAIsDir = filea.isDirectory() ? 1 : 0;
		int fileBIsDir = fileb.isDirectory() ? 1 : 0;
		// A directory scores 1 and a file 0, so a directory against a file gives -1 and comes
		// first.
		int dirRet = fileBIsDir - fileAIsDir;
		if (dirRet != 0) {
			return dirRet;
		}

		// Both are directories here; reverse does not apply to them.
		if (fileAIsDir != 0 && fileBIsDir != 0) {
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

		// Reverse swaps only the primary-key operands.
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
