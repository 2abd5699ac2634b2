/*
 * Runs on the UI thread after DetailLoader finishes. It closes the progress dialog that
 * loadFileDetails opened, picks info icon variant 2 for a light theme or 0 otherwise, and opens a
 * FileDetailsDialog with the loader's title, rows, file and thumbnail.
 */
package org.test.flashtest.mediafiles.fullsearch;

import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

import app.dialog.DialogHelper;

import app.details.FileDetailsDialog;

import org.test.flashtest.util.DeviceUtil;

class DetailUiUpdater implements Runnable {
	final DetailLoader loader;
	final String title;
	final ArrayList items;
	final int pathIndex, hashIndex;
	
	DetailUiUpdater(DetailLoader loader, String title, ArrayList items, int pathIndex, int hashIndex) {
		this.loader = loader;
		this.title = title;
		this.items = items;
		this.pathIndex = pathIndex;
		this.hashIndex = hashIndex;
	}
	
	@Override
	public void run() {
		// Dismissing first clears the activity's progressDialog field, which loadFileDetails
		// checks; while it stays set, later detail requests are ignored.
		loader.activity.dismissProgress();
		Drawable icon_d = null;
		if (DeviceUtil.isLightTheme(loader.activity)) {
			icon_d = ResourcesCompat.getDrawable(loader.activity.getResources(), DialogHelper.getInfoIcon(2), null);
		} else {
			icon_d = ResourcesCompat.getDrawable(loader.activity.getResources(), DialogHelper.getInfoIcon(0), null);
		}
		
		FileDetailsDialog fileDetailsDialog = new FileDetailsDialog();
		fileDetailsDialog.showDialog(loader.activity, title, items, loader.hit.file, icon_d, loader.thumbnail, "", pathIndex, hashIndex, false);
	}
}
