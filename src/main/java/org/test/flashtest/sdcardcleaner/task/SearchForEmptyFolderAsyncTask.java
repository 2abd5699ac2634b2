package org.test.flashtest.sdcardcleaner.task;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;

import app.callback.SingleArgCallback;
import model.BigFileItem;
import search.SearchTask;

/**
 * Walks every folder under the roots and lists up to maxCount folders that hold nothing.
 */
public class SearchForEmptyFolderAsyncTask extends SearchTask {

	public SearchForEmptyFolderAsyncTask(Activity activity, int maxCount, float ratio, boolean protectHidden,
			ArrayList<File> roots, SingleArgCallback callback) {
		super(activity, maxCount, protectHidden, false, roots, callback);
	}

	@Override
	protected boolean accept(File file) {
		if (!file.isDirectory()) {
			return false;
		}
		String[] children = file.list();
		return children != null && children.length == 0;
	}

	@Override
	protected ArrayList<BigFileItem> search() {
		return walk(true);
	}
}
