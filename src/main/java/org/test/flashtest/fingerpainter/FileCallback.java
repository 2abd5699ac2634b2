/*
 * Result callback that reads its value as a path string and, when the path is non-empty and the
 * file exists, sets that file as the activity's background view image with mode 2.
 */
package org.test.flashtest.fingerpainter;

import callback.ResultCallback;

import java.io.File;

import org.test.flashtest.util.StringUtils;

class FileCallback extends ResultCallback {

	final FingerPaint mainActivity;

	FileCallback(FingerPaint activity) {
		this.mainActivity = activity;
	}

	@Override
	public void run(Object value) {
		String newPath = (String) value;
		if (StringUtils.isNotEmpty(newPath)) {
			File imgFile = new File(newPath);
			if (imgFile.exists()) {
				mainActivity.backView.setBackground(2, imgFile.getAbsolutePath());
			}
		}
	}

}
