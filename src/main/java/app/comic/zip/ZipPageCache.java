/*
 * Serves the image entries of a zip archive as comic pages, extracting each page to a disk cache
 * file the first time it is requested. open filters the entries to images, sorts them through the
 * listener and fills pageNames for page order and pageEntries for headers, both keyed by the same
 * absolute-path form of the entry name. loadBitmap decodes a cached file or extracts the entry
 * anew; a wrong password clears the stored one and calls askPassword on the UI thread, whose
 * dialog stores a non-empty reply.
 */
package app.comic.zip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lingala.zip4j.io.ZipInputStream;

import app.dialog.DialogHelper;
import app.bitmapcache.ViewerSettings;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.exception.ZipExceptionConstants;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.comic.SearchableList;

import callback.ResultCallback;
import app.zip.EncryptedZipArchive;
import app.zip.model.ZipEntryHeader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class ZipPageCache extends PageSource {

	private final int bufferSize = 4 * 1024;

	private EncryptedZipArchive archive;
	private SearchableList pageNames;
	private HashMap pageEntries; // key:page file name, value:zip entry

	private String password = "";
	private Activity activity;
	/**
	 * Shared by every extraction; loadBitmap is synchronized and is the only caller of
	 * extractEntry, so two extractions never use these buffers at once.
	 */
	private byte[] copyBuffer = null;
	private byte[] readBuffer = null;
	private boolean cancelled = false;
	private boolean loaded;
	/**
	 * Keeps a second dialog from opening while one is showing; it is cleared in the dialog
	 * callback's finally block.
	 */
	private AtomicBoolean passwordPrompting = new AtomicBoolean(false);

	public ZipPageCache(Activity activity, int maxSize) {
		this.activity = activity;
		this.maxSize = maxSize;
		pageNames = new SearchableList();
		pageEntries = new HashMap<>();
		copyBuffer = new byte[bufferSize];
		readBuffer = new byte[bufferSize];
	}

	private void askPassword() {
		// With no pages there is nothing to display, so no password is requested.
		if (getCount() == 0) {
			return;
		}
		if (passwordPrompting.get()) {
			return;
		}

		try {
			boolean encrypted = archive.isEncrypted();
			if (encrypted && TextUtils.isEmpty(password)) {
				passwordPrompting.set(true);
				DialogHelper.showPasswordDialogWithOptions(activity, activity.getString(R.string.title_inputpassword), activity.getString(R.string.msg_inputpassword), "", "", true, new ResultCallback<String>() {
					public void onPasswordEntered(String password) {
						try {
							if (!TextUtils.isEmpty(password)) {
								ZipPageCache.this.password = password;
								if (activity instanceof ComicViewerFastActivity) {
									((ComicViewerFastActivity) activity).goToPage(0);
								}
							} else {
								// An empty reply keeps the password empty and only shows a
								// reminder toast.
								ZipPageCache.this.password = "";
								Toasts.showToastDuration(activity, activity.getString(R.string.msg_inputpassword), Toast.LENGTH_SHORT);
							}
						} catch (Exception e) {
							AppLog.logThrowable(e);
						} finally {
							passwordPrompting.set(false);
						}
					}

					@Override
					public void run(String data) {
						onPasswordEntered(data);
					}
				});
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Copies the entry into the cache file named cacheName. Returns null when extraction fails,
	 * and a partly written cache file is deleted.
	 */
	private File extractEntry(ZipEntryHeader zipEntryHeader, String cacheName) {
		File cacheFile = null;
		BufferedInputStream bisIn = null;
		FileOutputStream fos = null;
		Exception exception = null;
		try {
			ZipInputStream eis = archive.getInputStream(zipEntryHeader, readBuffer);
			bisIn = new BufferedInputStream(eis, bufferSize);
			cacheFile = getCacheFile(cacheName);

			fos = new FileOutputStream(cacheFile);
			int len;
			while ((len = bisIn.read(copyBuffer)) != -1) {
				fos.write(copyBuffer, 0, len);
			}
			fos.flush();
			bisIn.close();
			// Nulling marks the input as closed so the cleanup below skips it.
			bisIn = null;
			loaded = true;
		} catch (Exception e) {
			exception = e;
		}
		if (exception != null) {
			loaded = false;
			AppLog.logThrowable(exception);
			if (exception instanceof ZipException) {
				// code 5: wrong password, ask again
				if (((ZipException) exception).getCode() == ZipExceptionConstants.WRONG_PASSWORD) {
					// Clearing the password lets askPassword, which prompts only when the password
					// is empty, show the dialog again.
					password = "";
					if (!activity.isFinishing()) {
						// The dialog has to be shown from the UI thread, while this code runs on
						// whatever thread called loadBitmap.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Checked again because the activity may finish before the posted
								// task runs.
								if (activity.isFinishing())
									return;
								askPassword();
							}
						});
					}
				}
			}
		}

		if (bisIn != null) {
			try {
				bisIn.close();
			} catch (IOException ignore) {
				AppLog.logThrowable(ignore);
			}
		}
		if (fos != null) {
			try {
				fos.close();
			} catch (IOException ignore) {
				AppLog.logThrowable(ignore);
			}
		}
		if (exception != null && cacheFile != null) {
			cacheFile.delete();
			cacheFile = null;
		}
		return cacheFile;
	}

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public void reset() {
		try {
			pageNames.clear();
			pageEntries.clear();
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/**
	 * 보여야할 페이지 entry의 index를 반환한다.
	 * 
	 * @param name 페이지 entry 경로
	 */
	@Override
	public int indexOfName(String name) {
		return pageNames.findIndex(name);
	}

	@Override
	public String getEntryName(int position) {
		// Out-of-range positions, including every position before open fills the list, give null.
		if (position < 0 || position >= pageNames.size())
			return null;
		return (String) pageNames.get(position);
	}

	@Override
	public synchronized Bitmap loadBitmap(Context context, String fileName, DisplayImageOptions options, ImageSize targetSize) {
		// fileName must be in the key form returned by getEntryName; unknown names give null.
		ZipEntryHeader zipEntryHeader = (ZipEntryHeader) pageEntries.get(fileName);
		if (zipEntryHeader == null) {
			return null;
		}
		// A cache hit needs both the flag and a file still on disk; a missing file clears the flag
		// so the entry is extracted again below.
		if (zipEntryHeader.cached && !TextUtils.isEmpty(zipEntryHeader.cacheName)) {
			File cacheFile = getCacheFile(zipEntryHeader.cacheName);
			if (cacheFile.exists() && cacheFile.isFile()) {
				loaded = true;
				String cacheUri = Uri.fromFile(cacheFile).toString();
				return ImageLoader.getInstance().loadImageSync(cacheUri, targetSize, options);
			} else {
				zipEntryHeader.cached = false;
			}
		}

		// extract entry
		if (!zipEntryHeader.isDirectory()) {
			if (zipEntryHeader.isEncrypted()) {
				zipEntryHeader.setPassword(password.toCharArray());
			}
			// cache to disk
			String cacheName = "Temp_" + System.currentTimeMillis();
			zipEntryHeader.cacheName = cacheName;

			File cacheFile = extractEntry(zipEntryHeader, cacheName);
			if (cacheFile != null && cacheFile.exists() && cacheFile.isFile()) {
				String path_cache = Uri.fromFile(cacheFile).toString();
				Bitmap bitmap = ImageLoader.getInstance().loadImageSync(path_cache, targetSize, options);
				// The flag is set even if decoding returns null, since the cache file itself
				// exists.
				zipEntryHeader.cached = true;
				return bitmap;
			}
		}

		return null;
	}

	@Override
	public boolean isLoaded(int position) {
		// Reports only the cached flag; whether the cache file still exists is checked later, in
		// loadBitmap.
		if (position < 0 || position >= pageNames.size()) {
			return false;
		}
		String name = getEntryName(position);
		if (StringUtils.isNotEmpty(name)) {
			ZipEntryHeader zipEntryHeader = (ZipEntryHeader) pageEntries.get(name);
			if (zipEntryHeader != null && zipEntryHeader.cached) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void open(File targetFile) {
		try {
			// Both structures are emptied first, so a missing file or an exception leaves zero
			// pages.
			pageNames.clear();
			pageEntries.clear();

			if (targetFile.exists() && targetFile.isFile()) {
				archive = new EncryptedZipArchive(targetFile);
				ViewerSettings viewerSettings = ViewerSettings.getInstance();
				archive.setCharset(viewerSettings.encoding);
				archive.isEncrypted();
				try {
					List<File> naturalSortList = new ArrayList<>();
					List zipEntries = archive.getFileHeaders();
					HashMap nameMap = new HashMap();
					List<File> list = new ArrayList<>();
					// The cancelled flag is polled per entry, so cancel can stop a long scan
					// partway.
					for (int i = 0; i < zipEntries.size() && !cancelled; i++) {
						ZipEntryHeader zipEntryHeader = (ZipEntryHeader) zipEntries.get(i);
						String relativeFilePath = zipEntryHeader.getRelativeFilePath();
						String relativeFileName = zipEntryHeader.getRelativeFileName();
						if (StringUtils.isNotEmpty(relativeFilePath) && StringUtils.isNotEmpty(relativeFileName)) {
							int fileType = FileUtils2.getFileTypeOfName(relativeFilePath);
							// keep image entries only
							if ((fileType & 0xf0) == 16) {
								File file = new File(relativeFilePath);
								list.add(file);
								// Maps the path form back to the entry name so the list can be
								// translated after sorting; entries sharing one path keep only the
								// last name.
								nameMap.put(file.getAbsolutePath(), relativeFileName);
								File entryFile = new File(relativeFileName);
								pageEntries.put(entryFile.getAbsolutePath(), zipEntryHeader);
							}
						}
					}
					// Returning here leaves pageNames empty, since it is filled only at the end,
					// though pageEntries may already hold entries.
					if (cancelled) {
						return;
					}

					if (listener != null) {
						// Without a listener the archive's own entry order is kept.
						listener.sortList(list);
					}

					for (File f : list) {
						String entryName = (String) nameMap.get(f.getAbsolutePath());
						File file = new File(entryName);
						naturalSortList.add(file);
					}
					if (cancelled) {
						return;
					}

					// Filled last, so getCount becomes nonzero only after a full, uncancelled
					// scan.
					for (int i = 0; i < naturalSortList.size(); i++) {
						pageNames.add(naturalSortList.get(i).getAbsolutePath());
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}

		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	@Override
	public int getCount() {
		return pageNames.size();
	}

}
