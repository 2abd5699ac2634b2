package org.test.flashtest.sdcardcleaner.task;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;

import app.callback.SingleArgCallback;
import model.BigFileItem;
import search.SearchTask;

/**
 * Deep search for zero-byte files: walks every folder under the roots and lists up to maxCount
 * files that hold no bytes.
 */
public class SearchForZeroByteFileAsyncTask extends SearchTask {

	public SearchForZeroByteFileAsyncTask(Activity activity, int maxCount, float ratio, boolean protectHidden,
			boolean protectNoMedia, ArrayList<File> roots, SingleArgCallback callback) {
		super(activity, maxCount, protectHidden, protectNoMedia, roots, callback);
	}

	@Override
	protected boolean accept(File file) {
		return file.isFile() && file.length() == 0;
	}

	@Override
	protected ArrayList<BigFileItem> search() {
		return walk(true);
	}
}
