/*
 * Pairs a file with its size and a list, marks itself COMPLETED on construction, and sorts by
 * size: compareTo casts its argument and delegates to compareSize.
 */
package app.model2;

import java.io.File;
import java.util.List;

public class FileSizeItem extends TaskBase implements Comparable {

	public File file;
	public long size;
	public List items;

	public FileSizeItem(File file, long size, List items) {
		super();
		this.file = file;
		this.size = size;
		this.items = items;
		this.state = TaskState.COMPLETED;
	}

	/**
	 * Compares the two longs directly instead of subtracting, so huge sizes cannot overflow; sizes
	 * 5 and 9 give -1.
	 */
	public int compareSize(FileSizeItem another) {
		if (this.size > another.size)
			return 1;
		else if (this.size < another.size)
			return -1;
		else
			return 0;
	}

	@Override
	public int compareTo(Object another) {
		return compareSize((FileSizeItem) another);
	}

}
