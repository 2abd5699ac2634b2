package org.test.flashtest.sdcardcleaner.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import callback.ResultCallback;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;

/**
 * Asks how a cleaner search should run: fast, from the media library, or deep, through every
 * folder. Cancelling starts no search.
 */
public class SearchModeSelectionDialog {
	public enum SearchMode {
		FAST, DEEP
	}

	public static final SearchModeSelectionDialog instance = new SearchModeSelectionDialog();

	public void show(Activity activity, final ResultCallback<SearchMode> callback) {
		String[] items = { activity.getString(R.string.sdopt_search_mode_fast), activity.getString(R.string.sdopt_search_mode_deep) };
		new RoundCornerAlertDialogBuilder(activity)
				.setTitle(R.string.sdopt_search_mode)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.run(which == 0 ? SearchMode.FAST : SearchMode.DEEP);
					}
				})
				.show();
	}
}
