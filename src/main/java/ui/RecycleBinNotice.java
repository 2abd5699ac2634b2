package ui;

import android.content.Context;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;

/**
 * Tells the user, once they turn the recycle bin on, what it does with deleted files.
 */
public class RecycleBinNotice {
	public void show(Context context) {
		new RoundCornerAlertDialogBuilder(context)
				.setTitle(R.string.recycle_bin)
				.setMessage(R.string.recyclebin_notice)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
