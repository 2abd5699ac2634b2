/*
 * Handles a failed recycle bin restore. It acts only while the activity is still open and only on
 * a MoveFileException of type ALREADY_EXIST. In that case it asks a yes/no question and passes
 * itself to RetryRestoreCallback, so that a yes can restore the same entries again with overwrite
 * on. Other exceptions are ignored, and any failure while showing the dialog is logged.
 */
package trashcan.activities;

import callback.ResultCallback;

import app.dialog.DialogHelper;

import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;

import recyclebin.TrashEntry;

import trashcan.except.MoveFileException;

class MoveErrorCallback extends ResultCallback<Exception> {
	final RecycleBinActivity activity;
	final ArrayList<TrashEntry> list;
	
	MoveErrorCallback(RecycleBinActivity activity, ArrayList<TrashEntry> list) {
		this.activity = activity;
		this.list = list;
	}
	
	@Override
	public void run(Exception ex) {
		try {
			if (activity.isFinishing()) {
				return;
			}
			if (ex != null && ex instanceof MoveFileException) {
				MoveFileException.Reason type = ((MoveFileException) ex).getType();
				if (type == MoveFileException.Reason.ALREADY_EXIST) {
					String msg = activity.getString(R.string.recyclebin_move_type_when_exist);
					DialogHelper.showYesNoDialog(activity, "", msg, new RetryRestoreCallback(this));
				}
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}
	
}
