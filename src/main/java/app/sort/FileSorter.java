package app.sort;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Sorts the SMB browser's SmbFileItem lists by the browser's sort codes: 32 name, 33 date,
 * 34 size, 35 extension; folders (isRoot items, which FileFirstComparator puts ahead) first when
 * asked, then by name for equal keys.
 */
public class FileSorter {
	private final ChainedComparator comparator;

	private FileSorter(ChainedComparator comparator) {
		this.comparator = comparator;
	}

	public static FileSorter create(int sortType, boolean folderFirst, boolean naturalName, boolean ascending) {
		boolean reversed = !ascending;
		ChainedComparator chain = new ChainedComparator();
		if (folderFirst) {
			chain.add(new FileFirstComparator());
		}
		switch (sortType) {
			case 33:
				chain.add(new DateComparator(reversed));
				break;
			case 34:
				chain.add(new SizeComparator(reversed));
				break;
			case 35:
				chain.add(reversed ? (FileItemComparator) (a, b) -> new ExtensionComparator().compare(b, a) : new ExtensionComparator());
				break;
			default:
				break;
		}
		chain.add(naturalName ? new NaturalNameComparator(reversed) : new NameComparator(reversed));
		return new FileSorter(chain);
	}

	public void sort(List list) {
		if (list != null) {
			Collections.sort(list, comparator);
		}
	}

	public void sort(Object[] items) {
		if (items != null) {
			Arrays.sort(items, comparator);
		}
	}
}
