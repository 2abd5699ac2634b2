package app.folderpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import callback.ResultCallback;

/**
 * The folder trees' "open folder" menu: the folder lines, then the favourites. The callback gets
 * {1, index} for a folder line and {2, index} for a favourite.
 */
public class FolderPickerDialog {

	public void show(Activity activity, String title, final ArrayList folderLabels, ArrayList favoriteNames,
			Drawable icon, final ResultCallback callback) {
		final int folderCount = folderLabels.size();
		CharSequence[] items = new CharSequence[folderCount + favoriteNames.size()];
		for (int i = 0; i < folderCount; i++) {
			items[i] = (CharSequence) folderLabels.get(i);
		}
		for (int i = 0; i < favoriteNames.size(); i++) {
			items[folderCount + i] = "\u2605 " + favoriteNames.get(i);
		}
		new AlertDialog.Builder(activity).setTitle(title).setIcon(icon)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.run(which < folderCount ? new int[] { 1, which } : new int[] { 2, which - folderCount });
					}
				}).show();
	}
}
