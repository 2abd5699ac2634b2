package search;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask2;

import app.callback.SingleArgCallback;
import app.files.PathUtils;
import model.BigFileItem;

/**
 * A search of the SD-card cleaner. It runs off the main thread with the screen's refresh spinner
 * showing, and hands the items it found to the callback unless it was stopped or the screen is
 * gone. Subclasses either walk the folders under the roots or ask the media library.
 */
public abstract class SearchTask extends CommonTask2<Void, Void, ArrayList<BigFileItem>> {
	protected final WeakReference<Activity> activityRef;
	protected final int maxCount;
	protected final boolean protectHidden;
	protected final boolean protectNoMedia;
	protected final ArrayList<File> roots;
	private final SingleArgCallback callback;

	protected SearchTask(Activity activity, int maxCount, boolean protectHidden, boolean protectNoMedia,
			ArrayList<File> roots, SingleArgCallback callback) {
		this.activityRef = new WeakReference<>(activity);
		this.maxCount = maxCount;
		this.protectHidden = protectHidden;
		this.protectNoMedia = protectNoMedia;
		this.roots = roots;
		this.callback = callback;
	}

	public void start() {
		startTask();
	}

	/** Runs on the background thread; returns what was found so far when stopped. */
	protected abstract ArrayList<BigFileItem> search();

	/** For a folder walk: whether the file or folder is one the search reports. */
	protected boolean accept(File file) {
		return false;
	}

	@Override
	protected void onPreExecute() {
		setRefreshing(true);
	}

	@Override
	protected ArrayList<BigFileItem> doInBackground(Void... params) {
		try {
			return search();
		} catch (Exception e) {
			AppLog.logThrowable(e);
			return new ArrayList<>();
		}
	}

	@Override
	protected void onPostExecute(ArrayList<BigFileItem> result) {
		setRefreshing(false);
		if (isStopped() || !ActivityUtils.isActivityAlive(activityRef.get())) {
			return;
		}
		callback.accept(result);
	}

	@Override
	protected void onCancelled(ArrayList<BigFileItem> result) {
		setRefreshing(false);
	}

	private void setRefreshing(boolean refreshing) {
		Activity activity = activityRef.get();
		if (activity != null) {
			SwipeRefreshLayout refreshLayout = activity.findViewById(R.id.refreshView);
			if (refreshLayout != null) {
				refreshLayout.setRefreshing(refreshing);
			}
		}
	}

	/** Hidden names (".x") and, when protected, .nomedia files are left alone. */
	protected boolean isProtected(File file) {
		String name = file.getName();
		if (protectHidden && name.startsWith(".")) {
			return true;
		}
		return protectNoMedia && ".nomedia".equalsIgnoreCase(name);
	}

	/**
	 * Visits every file and folder under the roots, breadth first, and collects those accepted,
	 * up to maxCount when limit is set. Protected entries are skipped, folders included, and so
	 * are symbolic links to folders.
	 */
	protected ArrayList<BigFileItem> walk(boolean limit) {
		ArrayList<BigFileItem> found = new ArrayList<>();
		ArrayDeque<File> pending = new ArrayDeque<>(roots);
		while (!pending.isEmpty() && !isStopped()) {
			File[] children = pending.poll().listFiles();
			if (children == null) {
				continue;
			}
			for (File child : children) {
				if (isProtected(child)) {
					continue;
				}
				if (accept(child)) {
					found.add(new BigFileItem(child));
					if (limit && found.size() >= maxCount) {
						return found;
					}
				}
				if (child.isDirectory() && !isSymbolicLink(child)) {
					pending.add(child);
				}
			}
		}
		return found;
	}

	private static boolean isSymbolicLink(File file) {
		try {
			return PathUtils.isSymbolicLink(file);
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Asks the media library for files under the roots. The rows come in sortOrder; those that
	 * are gone, protected, outside the roots or not files are dropped, and at most maxCount kept.
	 */
	protected ArrayList<BigFileItem> queryMediaStore(String selection, String[] args, String sortOrder) {
		ArrayList<BigFileItem> found = new ArrayList<>();
		Activity activity = activityRef.get();
		if (activity == null) {
			return found;
		}
		Uri uri = MediaStore.Files.getContentUri("external");
		String[] projection = { MediaStore.Files.FileColumns.DATA };
		Cursor cursor = activity.getContentResolver().query(uri, projection, selection, args, sortOrder);
		if (cursor == null) {
			return found;
		}
		try {
			while (cursor.moveToNext() && found.size() < maxCount && !isStopped()) {
				String path = cursor.getString(0);
				if (path == null) {
					continue;
				}
				File file = new File(path);
				if (file.isFile() && isUnderRoots(file) && !isProtectedPath(file)) {
					found.add(new BigFileItem(file));
				}
			}
		} finally {
			cursor.close();
		}
		return found;
	}

	private boolean isUnderRoots(File file) {
		String path = file.getAbsolutePath();
		for (File root : roots) {
			String rootPath = root.getAbsolutePath();
			if (path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/")) {
				return true;
			}
		}
		return false;
	}

	/** Whether the file, or a folder between it and its root, is protected. */
	private boolean isProtectedPath(File file) {
		for (File f = file; f != null && !roots.contains(f); f = f.getParentFile()) {
			if (isProtected(f)) {
				return true;
			}
		}
		return false;
	}
}
