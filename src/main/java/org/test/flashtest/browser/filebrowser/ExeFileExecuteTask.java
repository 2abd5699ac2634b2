/*
 * Checks in the background whether a file item is a zip or a RAR archive, then either refreshes
 * that item in the browser or opens it. A zip header parse is tried first, and the RAR check runs
 * only if that parse throws. Each success rewrites the item's fileType. On completion the visible
 * adapter is refreshed. Otherwise the activity's pending item action runs once, or a chooser opens
 * the file.
 */
package org.test.flashtest.browser.filebrowser;

import app.filebrowser.copymove.CachedImage;

import java.lang.ref.WeakReference;

import net.lingala.zip4j.exception.ZipException;

import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;

import app.archive2.RarDetector;
import app.archive2.ZipHeaderReader;

public class ExeFileExecuteTask extends CommonTask<Void, Void, Void> {

	private final FileBrowserActivity activity;

	/**
	 * The item is held weakly, so it may be gone by the time either step runs, and both steps
	 * check for null.
	 */
	private WeakReference itemRef;

	private boolean stopped = false;

	private boolean extracted = false;

	private boolean executable = false;

	public ExeFileExecuteTask(FileBrowserActivity _activity, CachedImage item) {
		this.activity = _activity;
		itemRef = new WeakReference(item);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activity.dismissProgressDialog();
		activity.showReadingProgress();
	}

	public void stopTask() {
		if (!stopped) {
			stopped = true;
			// cancel(false) lets a running background step finish. The stopped flag keeps
			// onPostExecute from acting on that result.
			cancel(false);
			activity.dismissProgressDialog();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		CachedImage item = itemRef != null ? (CachedImage) itemRef.get() : null;
		if(item != null && item.file != null) {
			ZipHeaderReader ze = new ZipHeaderReader(item.file);
			try {
				ze.parse();
				extracted = true;
				item.fileType = 94;
			} catch (ZipException e) {
				AppLog.logThrowable(e);

			}
			// A ZipException leaves extracted false, and that is what sends the file on to the RAR
			// check.
			if (!extracted) {
				RarDetector rd = new RarDetector(item.absolutePath);
				executable = rd.isRarArchive();
				if (executable) {
					item.fileType = 128;
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (activity.isFinishing() || stopped) {
			return;
		}
		activity.dismissProgressDialog();
		if(itemRef.get() == null) return;
		if(extracted || executable) {
			activity.refreshFileItem((CachedImage)itemRef.get());
			if( activity.viewMode==0 ){
				activity.listAdapter.notifyDataSetChanged();
			}else {
				activity.gridAdapter.notifyDataSetChanged();
			}
		} else {
			if( activity.pendingItemAction ){
				activity.pendingItemAction = false;
				activity.runPendingItemAction((CachedImage)itemRef.get());
			}else {
				FileIntentUtils.openWithChooser(activity, ((CachedImage)itemRef.get()).file, false);
			}
		}
		// The reference is cleared once the result has been handled, so the task no longer reaches
		// the item.
		this.itemRef.clear();
	}
}
