/*
 * Serves comic pages from a 7z archive through the native Un7Zip decoder. open lists the archive
 * with loadList, which receives raw listing lines in a listener callback, keeps only page entries,
 * adds their parent folders to entryMap and lets the listener order the page paths before filling
 * pageNames. loadBitmap extracts one entry by its archive index into cacheDir, decodes it with
 * ImageLoader and marks it cached for reuse. When a password is required, promptPassword shows a
 * dialog on the UI thread while open blocks on this object's monitor until wake is called. Un7Zip
 * listeners are registered through static calls, so each native call clears them before and after.
 */
package app.comic.zip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Formatter;

import decorder.scapDec.Un7Zip;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.archive.ExtractorBase;
import app.archive.SevenZipExtractor;
import app.dialog.DialogHelper;
import app.filelist.task.FileSorter;
import callback.ResultCallback;
import model.ArchiveEntry;
import note.StringTokenizer2;
import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.FormatUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.comic.SearchableList;
import org.test.flashtest.zip.seven.ISevenNotify;
import sevenzip.SevenNotifyAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class SevenZipCache extends PageSource {
	private Activity activity;
	private File archive;
	/**
	 * Set by cancel; stops the listing loop and makes the listing callback cancel the native task.
	 */
	public boolean cancelled = false;
	private boolean extracted;
	/**
	 * Empty means no password; filled by the dialog callback and cleared again after a failed
	 * extraction.
	 */
	private String password = "";
	/**
	 * Set when listing or extraction reports RESULT_KNOPASSWORD_ERROR; together with an empty
	 * password it makes open and askPassword prompt the user.
	 */
	private boolean passwordNeeded = false;
	/**
	 * True while a password dialog is pending, so a second promptPassword call returns false
	 * instead of stacking dialogs.
	 */
	private AtomicBoolean busy = new AtomicBoolean(false);
	/**
	 * Raw "|"-separated listing lines delivered by onFileInfoList; stays null if the callback
	 * never runs.
	 */
	private String[] names = null;
	private SearchableList pageNames = new SearchableList();
	/**
	 * Maps an entry path to its ArchiveEntry, for pages and for the folder entries created around
	 * them; pageNames holds only page paths.
	 */
	private HashMap entryMap = new HashMap();

	/**
	 * processed is reset before each extraction, and the SevenNotifyAdapter built in loadBitmap
	 * receives this instance.
	 */
	public long progress;
	public long totalSize;
	public String name;
	public long processed;

	public SevenZipCache(Activity activity, int maxSize) {
		this.activity = activity;
		this.maxSize = maxSize;
	}

	@Override
	public void cancel() {
		// Also wakes a thread parked in open's waitForWake, so cancelling does not leave it
		// blocked on the password dialog.
		cancelled = true;
		wake();
	}

	@Override
	public void reset() {
		pageNames.clear();
		entryMap.clear();
		wake();
	}

	@Override
	public int indexOfName(String pageName) {
		return pageNames.findIndex(pageName);
	}

	@Override
	public String getEntryName(int i) {
		// Any index on an empty list is out of range and yields null.
		if (i < 0 || i >= pageNames.size())
			return null;
		if (i == 0) {
			ArchiveEntry archiveEntry = (ArchiveEntry) entryMap.get(pageNames.get(0));
			if (archiveEntry != null && archiveEntry.encrypted) {
				if (TextUtils.isEmpty(password)) {
				}
			}
		}
		return (String) pageNames.get(i);
	}

	@Override
	public synchronized Bitmap loadBitmap(Context context, String pageName, DisplayImageOptions displayOptions, ImageSize imageSize) {
		// extractSelected takes an array of entry indices, so the single page index is wrapped in
		// a one-element array.
		long[] indices = new long[1];
		File file;
		ArchiveEntry archiveEntry = (ArchiveEntry) entryMap.get(pageName);
		// A page extracted earlier is decoded straight from its cache file, skipping the native
		// call while that file still exists.
		if (archiveEntry.cached) {
			file = getCacheFile(archiveEntry.path);
			if (file.exists() && file.isFile()) {
				extracted = true;
				Uri uri = Uri.fromFile(file);
				return ImageLoader.getInstance().loadImageSync(uri.toString(), imageSize, displayOptions);
			}
		}
		indices[0] = archiveEntry.index;
		SevenZipExtractor sevenZipExtractor = new SevenZipExtractor();
		file = new File(this.cacheDir);
		sevenZipExtractor.outputDir = file.getAbsolutePath();
		Bitmap bitmap = null;
		try {
			if (!sevenZipExtractor.setArchive(this.archive)) {
				AppLog.logDebug("Zipper", "7Zip \ud30c\uc77c \uc555\ucd95\ud574\uc81c \uc2e4\ud328");
				return null;
			} else {
				sevenZipExtractor.password = this.password;
				// Clearing first means only the new adapter gets progress callbacks for this
				// extraction.
				this.processed = 0;
				Un7Zip.clearListener();
				SevenNotifyAdapter sevenNotifyAdapter = new SevenNotifyAdapter(this);
				Un7Zip.addListener(sevenNotifyAdapter);
				// A result of 0 means success, and the file is then looked up through getCacheFile
				// under the same entry path.
				int result = sevenZipExtractor.extractSelected(indices, ExtractorBase.busyCode, "");
				Un7Zip.removeListener(sevenNotifyAdapter);
				if (result == 0) {
					File extractedFile = this.getCacheFile(archiveEntry.path);
					if (extractedFile.exists() && extractedFile.isFile()) {
						this.extracted = true;
						Uri uri = Uri.fromFile(extractedFile);
						bitmap = ImageLoader.getInstance().loadImageSync(uri.toString(), imageSize, displayOptions);
						archiveEntry.cached = true;
					}
				} else {
					this.extracted = false;
					// On a password error the extraction is cancelled, the password is cleared and
					// the prompt is posted to the UI thread unless the activity is finishing.
					if (Un7Zip.RESULT_KNOPASSWORD_ERROR == result) {
						AppLog.logDebug("Zipper", "Enter Password:");
						sevenZipExtractor.setCancelled(true);
						this.passwordNeeded = true;
						this.password = "";
						if (!this.activity.isFinishing()) {
							this.activity.runOnUiThread(new Runnable() {

								public void askPassword() {
									if (SevenZipCache.this.activity.isFinishing()) {
										return;
									}
									// With no pages listed there is nothing to unlock, so no
									// dialog is shown.
									if (SevenZipCache.this.getCount() == 0) {
										return;
									}
									// After the user answers, a ComicViewerFastActivity is asked
									// to go to page 0.
									promptPassword(new Runnable() {

										@Override
										public void run() {
											if (activity != null && !activity.isFinishing() && activity instanceof ComicViewerFastActivity) {
												((ComicViewerFastActivity) activity).goToPage(0);
											}
										}
									});
								}

								@Override
								public void run() {
									askPassword();
								}
							});
						}
					} else if (Un7Zip.RESULT_KUSERBREAK == result) {
						this.extracted = true;
						File extractedFile = this.getCacheFile(archiveEntry.path);
						if (extractedFile.exists() && extractedFile.isFile()) {
							this.extracted = true;
							Uri uri = Uri.fromFile(extractedFile);
							bitmap = ImageLoader.getInstance().loadImageSync(uri.toString(), imageSize, displayOptions);
							archiveEntry.cached = true;
						}
					} else {
						// Any other error clears the password, so the next prompt starts from an
						// empty value.
						this.password = "";
					}
				}
			}
		} catch (Exception e2) {
			AppLog.logThrowable(e2);
		} finally {
			try {
				// Runs on every path, including early return and exception, so no listener or
				// native task outlives this call.
				Un7Zip.clearListener();
				Un7Zip.cancelTask();
			} catch (Exception e3) {
			}
		}
		return bitmap;
	}

	@Override
	public boolean isLoaded(int i) {
		if (i >= 0 && i < pageNames.size()) {
			ArchiveEntry archiveEntry;
			String pageName = this.getEntryName(i);
			// Loaded means the entry was marked cached by loadBitmap; the cache file itself is not
			// checked here.
			if (StringUtils.isNotEmpty(pageName) && (archiveEntry = (ArchiveEntry) entryMap.get(pageName)) != null && archiveEntry.cached) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void open(File file) {
		archive = file;
		// The first listing is tried without a password; a password error only sets
		// passwordNeeded.
		loadList("");
		if (passwordNeeded && TextUtils.isEmpty(password)) {
			// promptPassword returns false when a dialog is already pending or no password is
			// needed, and then open returns without waiting.
			if (promptPassword(new Runnable() {

				@Override
				public void run() {
					if (activity != null && !activity.isFinishing()) {
						if (StringUtils.isNotEmpty(password)) {
							loadList(password);
						}
					}
					// wake runs whether or not a password was entered, releasing the thread
					// blocked below.
					wake();
				}
			})) {
				// Blocks the calling thread until wake, cancel or reset; because the dialog is
				// posted to the UI thread, open must be called off the UI thread.
				waitForWake();
			}
		}
	}

	@Override
	public int getCount() {
		return pageNames.size();
	}

	/**
	 * notify wakes one thread waiting on this instance; with none waiting it has no effect.
	 */
	private void wake() {
		synchronized (this) {
			try {
				notify();
			} catch (Exception ex) {
				AppLog.logThrowable(ex);
			}
		}
	}

	private void waitForWake() {
		synchronized (this) {
			try {
				wait();
			} catch (Exception ex) {
				AppLog.logThrowable(ex);
			}
		}
	}

	/**
	 * Asks the user for the archive password on the UI thread.
	 * Returns true when the dialog was shown; afterInput runs once the user answered.
	 */
	private boolean promptPassword(final Runnable afterInput) {
		// Checking busy first keeps a second caller from posting another dialog while one is open.
		boolean isBusy = this.busy.get();
		boolean shown = false;
		if (isBusy) {
			return false;
		}
		if (passwordNeeded && TextUtils.isEmpty(password)) {
			shown = true;
			busy.set(true);
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (activity != null && !activity.isFinishing()) {
						DialogHelper.showPasswordDialogWithOptions(activity, activity.getString(R.string.title_inputpassword),
								activity.getString(R.string.msg_inputpassword), "", "", true, new ResultCallback() {

							public void onPassword(String input) {
								try {
									// Empty input shows a toast and leaves the password empty, so
									// a later prompt can ask again.
									if (TextUtils.isEmpty(input)) {
										password = "";
										Toasts.showToastDuration(activity, activity.getString(R.string.msg_inputpassword), 0);
									} else {
										password = input;
									}
								} catch (Exception ex) {
									AppLog.logThrowable(ex);
								} finally {
									// busy is released and afterInput runs in every case once the
									// dialog answers, including empty input.
									busy.set(false);
									if (afterInput != null) {
										afterInput.run();
									}
								}
							}

							@Override
							public void run(Object o) {
								onPassword((String) o);
							}
						});
					}
				}
			});
		}
		return shown;
	}

	/**
	 * Strips one trailing separator, then cuts at the last one: "a/b/c.jpg" gives "a/b", "a/b/"
	 * gives "a", and "c.jpg" gives "".
	 */
	private String parentOf(String path) {
		String separator = File.separator;
		if (path.endsWith(separator)) {
			path = path.substring(0, path.length() - 1);
		}
		int lastIndexOf = path.lastIndexOf(separator);
		if (lastIndexOf != -1 && lastIndexOf != path.length() - 1) {
			return path.substring(0, lastIndexOf);
		}
		return "";
	}

	private void loadList(String listPassword) {
		// Earlier results are dropped, so a retry with a password rebuilds both collections from
		// scratch.
		entryMap.clear();
		pageNames.clear();
		this.passwordNeeded = false;
		this.names = null;
		ArrayList<String> parentDirs = new ArrayList<String>();
		ArrayList<String> addedPaths = new ArrayList<String>();
		SevenZipExtractor sevenZipExtractor = new SevenZipExtractor();
		sevenZipExtractor.outputDir = this.archive.getParentFile().getAbsolutePath();
		if (StringUtils.isNotEmpty(listPassword)) {
			sevenZipExtractor.password = listPassword;
		}
		try {
			if (!sevenZipExtractor.setArchive(this.archive)) {
				AppLog.logDebug("Zipper", "7Zip \ud30c\uc77c \ubaa9\ub85d \uc870\ud68c \uc2e4\ud328");
				return;
			} else {
				Un7Zip.clearListener();
				Un7Zip.addListener(new ISevenNotify() {

					@Override
					public void onProgress(int value) {
					}

					@Override
					public void onFileStart(String text) {
					}

					@Override
					public void onFileEnd(String text) {
					}

					@Override
					public void onTotalFileCnt(int value) {
					}

					@Override
					public void onFileInfoList(String[] list) {
						SevenZipCache.this.names = list;
						if (SevenZipCache.this.cancelled) {
							Un7Zip.cancelTask();
						}
					}
				});
				int result = 0;
				// The password variant is used only for a non-empty password; an empty string
				// lists as unprotected.
				if (StringUtils.isNotEmpty(sevenZipExtractor.password)) {
					result = sevenZipExtractor.listEntriesWithPassword(ExtractorBase.busyCode, sevenZipExtractor.password);
				} else {
					result = sevenZipExtractor.listEntries(ExtractorBase.busyCode);
				}
				if (0 != result) {
					if (Un7Zip.RESULT_KNOPASSWORD_ERROR == result) {
						// Only the missing-password result sets the flag; any other failure leaves
						// pageNames empty without a prompt.
						this.passwordNeeded = true;
					}
					AppLog.logDebug("Zipper", "Failed to List (7zip)");
					return;
				}
			}
		} catch (Exception ex) {
			AppLog.logThrowable(ex);
		} finally {
			try {
				Un7Zip.clearListener();
				Un7Zip.cancelTask();
			} catch (Exception ex) {
			}
		}
		if (this.names == null) {
			return;
		}
		// sort the listing in descending order
		for (int first = 0; first < this.names.length; first++) {
			for (int second = first + 1; second < this.names.length; second++) {
				// compareTo is case-sensitive: ["a","B","c"] becomes ["c","a","B"], because
				// lowercase letters compare above uppercase.
				if (this.names[first].compareTo(this.names[second]) < 0) {
					String swap = this.names[first];
					this.names[first] = this.names[second];
					this.names[second] = swap;
				}
			}
		}
		ArrayList<File> files = new ArrayList<File>();
		boolean isPage = false;
		int lineIndex = 0;
		// Stops early on cancel, and the checks after the loop then leave pageNames empty.
		while (lineIndex < this.names.length && !this.cancelled) {
			String line = this.names[lineIndex];
			if (line != null && line.length() != 0) {
				ArchiveEntry archiveEntry = new ArchiveEntry();
				StringTokenizer2 stringTokenizer2 = new StringTokenizer2(line, "|");
				// columns: path | time | size | directory flag | attributes | index
				int column = 0;
				while (stringTokenizer2.hasMore()) {
					String token = stringTokenizer2.next();
					if (column == 0) {
						// Only names whose type masked with 0xf0 equals 16 get a path and count as
						// pages; isPage keeps the result for the rest of the line.
						if ((FileUtils2.getFileTypeOfName(token) & 0xf0) == 16) {
							archiveEntry.setPath(token);
							isPage = true;
						} else {
							isPage = false;
						}
					} else if (column == 1) {
						archiveEntry.time = FormatUtil.parseLongSafe(token);
					} else if (column == 2) {
						archiveEntry.size = FormatUtil.parseLongSafe(token);
						archiveEntry.sizeText = Formatter.formatFileSize(this.activity, archiveEntry.size);
					} else if (column == 3) {
						// A flag of 1 marks a directory and gets a trailing "/" so its key matches
						// the folder keys built below.
						if (FormatUtil.parseIntSafe(token) == 1) {
							archiveEntry.isDirectory = true;
							if (!archiveEntry.path.endsWith("/")) {
								archiveEntry.path = archiveEntry.path + "/";
							}
						} else {
							archiveEntry.isDirectory = false;
						}
					} else if (column == 4) {
						archiveEntry.attributes = token;
					} else if (column == 5) {
						// This index is what loadBitmap passes to extractSelected.
						archiveEntry.index = FormatUtil.parseIntSafe(token);
					}
					++column;
				}
				if (isPage) {
					// register the parent folders that were not added yet
					parentDirs.clear();
					// For "x/y/p.jpg" this collects "x/y/" then "x/", stopping at the first folder
					// already in addedPaths.
					String parent = this.parentOf(archiveEntry.path);
					while (parent != null && parent.length() > 0) {
						String parentDir = parent + "/";
						if (addedPaths.contains(parentDir)) break;
						parentDirs.add(parentDir);
						parent = this.parentOf(parentDir);
					}
					// Walking the list backwards registers outer folders first: "x/" before
					// "x/y/".
					if (parentDirs.size() > 0) {
						int dirIndex = parentDirs.size() - 1;
						while (dirIndex >= 0) {
							ArchiveEntry dirEntry = new ArchiveEntry(true, parentDirs.get(dirIndex), "");
							entryMap.put(dirEntry.path, dirEntry);
							addedPaths.add(parentDirs.get(dirIndex));
							--dirIndex;
						}
					}
					// Only pages go into files; folder entries live in entryMap alone.
					files.add(new File(archiveEntry.path));
					entryMap.put(archiveEntry.path, archiveEntry);
					addedPaths.add(archiveEntry.path);
				}
			}
			++lineIndex;
		}
		if (this.cancelled) {
			return;
		}
		// sortList reorders files in place and decides the final page order.
		if (this.listener != null) {
			this.listener.sortList(files);
		}
		if (this.cancelled) {
			return;
		}
		for (int fileIndex = 0; fileIndex < files.size(); fileIndex++) {
			// pageNames takes getPath of each File, which must match the entryMap key for
			// loadBitmap to find the entry.
			this.pageNames.add(files.get(fileIndex).getPath());
		}
	}
}
