package org.test.flashtest.sdcardcleaner.task;

import android.app.Activity;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

import app.callback.SingleArgCallback;
import model.BigFileItem;
import search.SearchTask;

/**
 * Fast search for zero-byte files: asks the media library for files of size 0 instead of
 * walking the folders.
 */
public class SearchForZeroByteFileAsyncTask2 extends SearchTask {

	public SearchForZeroByteFileAsyncTask2(Activity activity, int maxCount, float ratio, boolean protectHidden,
			boolean protectNoMedia, ArrayList<File> roots, SingleArgCallback callback) {
		super(activity, maxCount, protectHidden, protectNoMedia, roots, callback);
	}

	@Override
	protected ArrayList<BigFileItem> search() {
		return queryMediaStore(MediaStore.Files.FileColumns.SIZE + " = 0", null,
				MediaStore.Files.FileColumns.DATA);
	}
}
