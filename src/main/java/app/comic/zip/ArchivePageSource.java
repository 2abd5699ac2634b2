/*
 * Lists the page images inside an archive and extracts them one at a time into the shared cache
 * directory for display. open records the file and runs scanArchive, which parses the native
 * listing into ArchiveEntry records keyed by path in entryMap. After optional sorting, scanArchive
 * fills the ordered entries list that the index-based getters read. loadBitmap looks an entry up
 * by path and decodes its cached copy if it was already extracted; otherwise it runs
 * ArchiveExtractor for that entry's listing index. A failed extraction clears the password and
 * prompts for a new one on the UI thread, and passwordPrompting keeps a second dialog from opening
 * while one is showing.
 */
package app.comic.zip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import decorder.scapDec.UnEgg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FormatUtil;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.comic.SearchableList;

import app.archive.extract.ArchiveExtractor;
import app.dialog.DialogHelper;
import callback.ResultCallback;
import model.ArchiveEntry;
import note.StringTokenizer2;
import progress.ExtractProgressListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class ArchivePageSource extends PageSource {
	/**
	 * Checked by the scan loop and after sorting; nothing in this class sets it back to false, so
	 * any later scan also stops early.
	 */
	public boolean cancelled = false;
	private File file;
	private Activity activity;
	/**
	 * Passed to every extraction; empty means none has been entered, and a failed extraction
	 * empties it again.
	 */
	private String password = "";
	/**
	 * Set when any listed item carries encryption flag 1; askPasswordIfNeeded only prompts when
	 * this is true.
	 */
	private boolean encrypted = false;

	private AtomicBoolean passwordPrompting = new AtomicBoolean(false);

	private SearchableList entries = new SearchableList();
	/**
	 * Holds both file paths and their parent folder paths, so it can have more keys than entries
	 * has items.
	 */
	private HashMap entryMap = new HashMap();

	public ArchivePageSource(Activity activity, int maxSize) {
		super();
		this.activity = activity;
		this.maxSize = maxSize;
	}

	@Override
	public void open(File file) {
		this.file = file;
		scanArchive();
	}

	@Override
	public void cancel() {
		cancelled = true;
	}
	
	@Override
	public void reset() {
		entries.clear();
		entryMap.clear();
	}

	@Override
	public int indexOfName(String path) {
		return entries.findIndex(path);
	}

	@Override
	public String getEntryName(int i) {
		if (i >= 0 && i < entries.size()) {
			if (i == 0) {
				ArchiveEntry p = (ArchiveEntry) entryMap.get(entries.get(0));
				if (p != null && p.encrypted == true) {
					TextUtils.isEmpty(password);
				}
			}
			return (String)entries.get(i);
		}
		return null;
	}

	@Override
	public synchronized Bitmap loadBitmap(Context context, String path, DisplayImageOptions decodingOptions, ImageSize targetSize) throws IOException {
		UnEgg.clearListener();
		// One-element arrays passed to extractSelected; start[0] carries the entry's position in
		// the raw listing.
		int[] filelen = new int[1];
		long[] start = new long[1];
		String filename = path;
		ArchiveEntry p = (ArchiveEntry) entryMap.get(filename);
		Bitmap bmp = null;
		// Fast path: a cached copy is decoded without reopening the archive; if that file is gone,
		// the code falls through to extraction.
		if (p.extracted) {
			File dstFile = getCacheFile(p.path);
			if (dstFile.exists() && dstFile.isFile()) {
				Uri imgUri = Uri.fromFile(dstFile);
				bmp = ImageLoader.getInstance().loadImageSync(imgUri.toString(), targetSize, decodingOptions);
				return bmp;
			}
		}
		start[0] = p.index;
		ExtractProgressListener listener = new ExtractProgressListener(this);
		UnEgg.addListener(listener);
		try {
			ArchiveExtractor ar = new ArchiveExtractor();
			if (ar.readList(file)) {
				File dstFile = getCacheFile(p.path);
				// The result is read back from the getCacheFile location; if nothing is found
				// there, null is returned.
				ar.destDir = new File(cacheDir).getAbsolutePath();
				ar.password = password;
				if (ar.extractSelected(filelen, start) == false) {
					// extraction failed, most likely a wrong or missing password
					password = "";
					if (!activity.isFinishing()) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Checked again because the activity may finish between posting
								// and running.
								if (activity.isFinishing()) {
									return;
								}
								askPasswordIfNeeded();
							}
						});

					}
				} else if (dstFile.exists() && dstFile.isFile()) {
					Uri imgUri = Uri.fromFile(dstFile);
					bmp = ImageLoader.getInstance().loadImageSync(imgUri.toString(), targetSize, decodingOptions);
					// Lets isLoaded report true and lets later loads take the cache path.
					p.extracted = true;
					return bmp;
				}
			}
		} finally {
			// Runs even when extraction throws, so the listener is never left registered.
			UnEgg.removeListener(listener);
		}
		// Null when readList fails, extraction fails or the extracted file is missing.
		return bmp;
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public boolean isLoaded(int i) {
		boolean loaded = false;
		if (i >= 0 && i < entries.size()) {
			String path = getEntryName(i);
			if (StringUtils.isNotEmpty(path)) {
				ArchiveEntry p = (ArchiveEntry) entryMap.get(path);
				if (p != null) {
					loaded = p.extracted;
				}
			}
		}
		return loaded;
	}

	private void scanArchive() {
		entryMap.clear();
		entries.clear();
		encrypted = false;
		ArrayList<String> tmpList = new ArrayList<String>();
		ArrayList<String> dirList = new ArrayList<String>();
		ArrayList<File> fileList = new ArrayList<File>();
		String[] items = UnEgg.getFileInfoListTask(file.getAbsolutePath());
		if (items == null) {
			return;
		}
		boolean isFile = false;
		for (int idx = 0; idx < items.length && !cancelled; idx++) {
			String s = items[idx];
			if (s == null || s.length() == 0) {
				continue;
			}
			ArchiveEntry p = new ArchiveEntry();
			// Uses the raw listing position even when empty items are skipped, so the index still
			// matches what extraction expects.
			p.index = idx;
			// each item holds '|'-separated fields: name, two sizes and an encryption flag
			StringTokenizer2 tt = new StringTokenizer2(s, "|");
			int i = 0;
			while (tt.hasMore()) {
				String subs = tt.next();
				switch (i) {
				case 0:
					isFile = false;
					int t = FileUtils2.getFileTypeOfName(subs);
					// Only names passing this type test get a path; any other item is still parsed
					// but dropped after the loop.
					if ((t & 0xf0) == 16) {
						isFile = true;
						p.setPath(subs);
					}
					break;
				case 1:
					p.size = FormatUtil.parseLongSafe(subs);
					break;
				case 2:
					p.packedSize = FormatUtil.parseLongSafe(subs);
					break;
				case 3:
					int enc = FormatUtil.parseIntSafe(subs);
					// Any value other than 1, including an unparsable one, counts as unencrypted.
					if (enc == 1) {
						p.encrypted = true;
						encrypted = true;
					} else {
						p.encrypted = false;
					}
					break;
				}
				i++;
			}
			if (isFile) {
				// register the parent folders not seen yet, outermost first
				tmpList.clear();
				String apath = parentPath(p.path);
				while (apath != null && apath.length() > 0) {
					apath = apath + "/";
					// A folder already known means its ancestors were registered earlier, so the
					// walk stops there.
					if (dirList.contains(apath)) {
						break;
					}
					tmpList.add(apath);
					apath = parentPath(apath);
				}
				if (tmpList.size() > 0) {
					for (int j = tmpList.size() - 1; j >= 0; j--) {
						ArchiveEntry dirEntry = new ArchiveEntry(true, tmpList.get(j), "");
						entryMap.put(dirEntry.path, dirEntry);
						dirList.add(tmpList.get(j));
					}
				}
				fileList.add(new File(p.path));
				entryMap.put(p.path, p);
				dirList.add(p.path);
			}
		}
		if (cancelled) {
			return;
		}
		// let the listener sort the image files
		if (listener != null) {
			listener.sortList(fileList);
		}
		if (cancelled) {
			return;
		}
		// entries is filled only after sorting, so a cancel before this point leaves it empty even
		// though entryMap has been populated.
		for (int k = 0; k < fileList.size(); k++) {
			entries.add(fileList.get(k).getPath());
		}
	}

	/**
	 * Does nothing when there are no pages, a dialog is already open, the archive is unencrypted
	 * or a password is set.
	 */
	private void askPasswordIfNeeded() {
		if (getCount() == 0) {
			return;
		}
		if (passwordPrompting.get()) {
			return;
		}
		if (encrypted) {
			if (TextUtils.isEmpty(password)) {
				// Set before the dialog appears so further failed loads in the meantime do not
				// open another; cleared in onResult's finally.
				passwordPrompting.set(true);
				DialogHelper.showPasswordDialogWithOptions(activity, activity.getString(R.string.title_inputpassword), activity.getString(R.string.msg_inputpassword), "", "", true, new ResultCallback() {
					@Override
					public void run(Object o) {
						onResult((String) o);
					}

					public void onResult(String pw) {
						try {
							if (!TextUtils.isEmpty(pw)) {
								password = pw;
								if (activity instanceof ComicViewerFastActivity) {
									ComicViewerFastActivity cActivity = (ComicViewerFastActivity) activity;
									// Returns to the first page so pages are requested again with
									// the new password.
									cActivity.goToPage(0);
								}
							} else {
								password = "";
								Toasts.showToastDuration(activity, activity.getString(R.string.msg_inputpassword), Toast.LENGTH_SHORT);
							}
						} catch (Exception e) {
							AppLog.logThrowable(e);
						} finally {
							passwordPrompting.set(false);
						}
					}
				});
			}
		}
	}

	/**
	 * Example: "a/b/" loses its trailing separator and yields "a"; a name with no separator yields
	 * "".
	 */
	private String parentPath(String path) {
		String sep = File.separator;
		if (path.endsWith(sep)) {
			path = path.substring(0, path.length() - 1);
		}
		int idx = path.lastIndexOf(sep);
		if (idx == -1 || idx == path.length() - 1) {
			return "";
		}
		return path.substring(0, idx);
	}
}
