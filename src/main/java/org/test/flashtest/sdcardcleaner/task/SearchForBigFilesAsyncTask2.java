package org.test.flashtest.sdcardcleaner.task;

import android.app.Activity;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

import app.callback.SingleArgCallback;
import model.BigFileItem;
import search.SearchTask;

/**
 * Fast search for the largest files: asks the media library for files of at least minSize
 * bytes, largest first, instead of walking the folders.
 */
public class SearchForBigFilesAsyncTask2 extends SearchTask {
	private final long minSize;

	public SearchForBigFilesAsyncTask2(Activity activity, int maxCount, long minSize, float ratio,
			boolean protectHidden, boolean protectNoMedia, ArrayList<File> roots, SingleArgCallback callback) {
		super(activity, maxCount, protectHidden, protectNoMedia, roots, callback);
		this.minSize = minSize;
	}

	@Override
	protected ArrayList<BigFileItem> search() {
		return queryMediaStore(MediaStore.Files.FileColumns.SIZE + " >= ?", new String[] { String.valueOf(minSize) },
				MediaStore.Files.FileColumns.SIZE + " DESC");
	}
}
