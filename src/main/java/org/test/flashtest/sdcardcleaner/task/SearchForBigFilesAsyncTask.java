package org.test.flashtest.sdcardcleaner.task;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.PriorityQueue;

import app.callback.SingleArgCallback;
import model.BigFileItem;
import search.SearchTask;

/**
 * Deep search for the largest files: walks every folder under the roots and keeps the
 * maxCount largest files of at least minSize bytes, largest first.
 */
public class SearchForBigFilesAsyncTask extends SearchTask {
	private final long minSize;

	public SearchForBigFilesAsyncTask(Activity activity, int maxCount, long minSize, float ratio,
			boolean protectHidden, boolean protectNoMedia, ArrayList<File> roots, SingleArgCallback callback) {
		super(activity, maxCount, protectHidden, protectNoMedia, roots, callback);
		this.minSize = minSize;
	}

	@Override
	protected boolean accept(File file) {
		return file.isFile() && file.length() >= minSize;
	}

	@Override
	protected ArrayList<BigFileItem> search() {
		Comparator<BigFileItem> bySize = new Comparator<BigFileItem>() {
			@Override
			public int compare(BigFileItem a, BigFileItem b) {
				return Long.compare(a.size, b.size);
			}
		};
		// The smallest of the kept files is at the head, so it is the one a larger file replaces.
		PriorityQueue<BigFileItem> largest = new PriorityQueue<>(Math.max(1, maxCount), bySize);
		for (BigFileItem item : walk(false)) {
			largest.add(item);
			if (largest.size() > maxCount) {
				largest.poll();
			}
		}
		ArrayList<BigFileItem> result = new ArrayList<>(largest);
		Collections.sort(result, Collections.reverseOrder(bySize));
		return result;
	}
}
