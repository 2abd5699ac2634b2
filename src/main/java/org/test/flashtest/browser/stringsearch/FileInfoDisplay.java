/*
 * Runs on the UI thread once FileInfoLoader has gathered a hit's details. It closes the owner's
 * spinner, picks an info icon variant by whether the theme is light, and opens a FileDetailsDialog
 * with the loader's file, its thumbnail and the two row indices.
 */
package org.test.flashtest.browser.stringsearch;

import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

import app.dialog.DialogHelper;

import app.details.FileDetailsDialog;

import org.test.flashtest.util.ThemeUtils;

class FileInfoDisplay implements Runnable {
	final FileInfoLoader loader;
	final String title;
	final ArrayList details;
	final int pathIndex, hashIndex;
	
	FileInfoDisplay(FileInfoLoader loader, String title, ArrayList details, int pathIndex, int hashIndex) {
		this.loader = loader;
		this.title = title;
		this.details = details;
		this.pathIndex = pathIndex;
		this.hashIndex = hashIndex;
	}
	
	@Override
	public void run() {
		// Dismissing also clears the activity's progressDialog field, which is what lets
		// loadFileInfo accept the next details request.
		loader.owner.dismissProgress();
		Drawable iconDrawable;
		if (ThemeUtils.isLightTheme(loader.owner)) {
			iconDrawable = ResourcesCompat.getDrawable(loader.owner.getResources(), DialogHelper.getInfoIcon(2),null);
		}
		else {
			iconDrawable = ResourcesCompat.getDrawable(loader.owner.getResources(), DialogHelper.getInfoIcon(0),null);
		}
		FileDetailsDialog fdialog = new FileDetailsDialog();
		fdialog.showDialog(loader.owner, title, details, loader.file.file, iconDrawable, loader.thumbNail, "", pathIndex, hashIndex, false);
	}
}
