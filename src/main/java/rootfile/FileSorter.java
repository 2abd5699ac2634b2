package rootfile;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts the root browser's FileItem rows by the browser's sort codes: 32 name, 33 date, 34 size,
 * 35 type (extension, then name). With separate, folders and files are kept apart, folders on top
 * when folderUp is set and at the bottom otherwise.
 */
public class FileSorter {
	private final Comparator<FileItem> comparator;

	private FileSorter(Comparator<FileItem> comparator) {
		this.comparator = comparator;
	}

	public static FileSorter create(int sortType, boolean separate, boolean folderUp, boolean ascending) {
		return createWithNatural(sortType, separate, folderUp, ascending, false);
	}

	public static FileSorter createWithNatural(final int sortType, final boolean separate, final boolean folderUp,
			final boolean ascending, final boolean natural) {
		return new FileSorter(new Comparator<FileItem>() {
			@Override
			public int compare(FileItem a, FileItem b) {
				if (separate && a.directory != b.directory) {
					return (a.directory == folderUp) ? -1 : 1;
				}
				int result = 0;
				if (sortType == 33) {
					result = Long.compare(a.file.lastModified(), b.file.lastModified());
				} else if (sortType == 34) {
					result = Long.compare(a.getSize(), b.getSize());
				} else if (sortType == 35) {
					result = a.extension.compareToIgnoreCase(b.extension);
				}
				if (result == 0) {
					result = natural ? compareNatural(a.name, b.name) : a.name.compareToIgnoreCase(b.name);
				}
				return ascending ? result : -result;
			}
		});
	}

	/** Compares names with runs of digits taken as numbers, so "a2" comes before "a10". */
	static int compareNatural(String a, String b) {
		int i = 0, j = 0;
		while (i < a.length() && j < b.length()) {
			char ca = a.charAt(i), cb = b.charAt(j);
			if (Character.isDigit(ca) && Character.isDigit(cb)) {
				int si = i, sj = j;
				while (i < a.length() && Character.isDigit(a.charAt(i))) i++;
				while (j < b.length() && Character.isDigit(b.charAt(j))) j++;
				String na = a.substring(si, i).replaceFirst("^0+(?=.)", "");
				String nb = b.substring(sj, j).replaceFirst("^0+(?=.)", "");
				int diff = na.length() != nb.length() ? na.length() - nb.length() : na.compareTo(nb);
				if (diff != 0) {
					return diff;
				}
			} else {
				int diff = Character.toLowerCase(ca) - Character.toLowerCase(cb);
				if (diff != 0) {
					return diff;
				}
				i++;
				j++;
			}
		}
		return (a.length() - i) - (b.length() - j);
	}

	public void sort(List list) {
		Collections.sort(list, comparator);
	}
}
