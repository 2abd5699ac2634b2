/*
 * Shows the entries of a zip archive in a full-screen dialog where the user can browse folders,
 * filter by file name and tick files, then extracts them, with an optional password, into either a
 * chosen work folder or a new folder beside the archive. In onCreate, EncryptedZipArchive opens
 * the file and EntryLoadTask turns its headers into one flat allEntries list with synthesized
 * parent folders; each navigateTo then picks the direct children of one path into a fresh
 * BrowseAdapter. FilterSearchTask scans the same allEntries for the search view, and both adapters
 * share selection and action-mode handling through FileListAdapter. ExtractTask looks each picked
 * entry up by headerIndex in entries, streams it to disk with progress, and on a wrong password
 * asks for one again and restarts. onStop sets dismissed, cancels pending work, closes the archive
 * and releases the wake lock and receiver; resultCallback receives FALSE from the cancel button or
 * a failed open, and null on cancel or media removal.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import app.archive2.FileValidator;
import app.bitmapcache.ViewerSettings;
import app.dialog.DialogHelper;
import app.settings.AppPrefs;
import net.lingala.zip4j.io.ZipInputStream;

import callback.ResultCallback;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.zip.EncryptedZipArchive;

import archive.ArchiveEntry;

import net.lingala.zip4j.exception.ZipException;

import note.StringTokenizer2;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.pref.ZipPreference;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.ExtensionStripper;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileTypeDetector;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.IconSet;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.ViewUtil;

import app.zip.model.ZipEntryHeader;

public class Zip4jPreviewDialog extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
	/**
	 * Also used as the wake lock tag in acquireWakeLock.
	 */
	public final String logTag = "zipper:Zip4jPreviewDialog";

	/**
	 * Created lazily by acquireWakeLock and set back to null by releaseWakeLock; wakeLockHeld
	 * mirrors whether it is held, so task callbacks release it only when needed.
	 */
	private PowerManager.WakeLock wakeLock;
	private Context context;
	private ResultCallback resultCallback;

	private LayoutInflater layoutInflater;

	private LinearLayout pathContainer;
	private ViewGroup progressLayout;
	private ViewGroup progressContainer;
	private ViewGroup progressBackView;
	private View filterInputLayout;
	private View pathInfoLayout;
	private ImageView filterClearIcon;
	private EditText filterEditText;
	private ImageView filterIcon;
	private ViewSwitcher viewSwitcher;
	private ListView fileListView;
	private ListView searchListView;
	private TextView emptyView;
	private HorizontalScrollView pathScrollView;
	private ViewGroup unzipFolderLayout;
	private TextView unzipFolderText;
	private CheckBox useCurrentFolderCheck;
	private TextView useCurrentFolderText;
	private ColorStateList textColors;
	private Button unzipFolderButton;
	private ViewGroup bottomOptionLayout;
	private Toolbar toolbar;
	protected MenuItem searchMenuItem;
	protected ActionMode actionMode;
	protected SearchView searchView;

	private Button okButton, cancelButton;
	private ImageButton selectAllButton, unselectButton;

	private TextView charsetText;
	private Spinner charsetSpinner;

	private IconSet iconLoader;

	private ProgressBar progressBar1;
	private ProgressBar progressBar2;
	private TextView infoText1;
	private TextView infoText2;

	private String title;
	private File archiveFile;
	private EncryptedZipArchive zipFile;
	/**
	 * Encoding used to decode non-UTF-8 entry names. show() sets it, the spinner replaces it, and
	 * when mode is 80 the OK flow also saves it as the preferred zip encoding.
	 */
	private String charset;
	/**
	 * Last spinner position applied. onItemSelected reloads only when the position differs, so the
	 * setSelection call in onCreate does not start a second load.
	 */
	private int charsetIndex;

	private File workFolder;  // extract folder
	private File tempFolder;  // extract folder

	/**
	 * Headers as returned for the current charset. ArchiveEntry.headerIndex indexes into this
	 * list, and a reload in loadEntries replaces the list and the meaning of those indexes with
	 * it.
	 */
	private ArrayList<ZipEntryHeader> entries;
	/**
	 * Every entry plus synthesized parent folders. EntryLoadTask builds it once per charset, and
	 * browsing and search both read it; clearing it forces the next load to re-read the headers.
	 */
	private ArrayList<ArchiveEntry> allEntries;

	private SimpleDateFormat dateFormat;

	/**
	 * Adapter on screen. OK, select-all, deselect and action mode act on it, and setSearchMode
	 * swaps it between browseAdapter and searchAdapter.
	 */
	private FileListAdapter currentAdapter;
	private BrowseAdapter browseAdapter;
	private SearchResultAdapter searchAdapter;
	private FilterSearchTask searchTask;
	/**
	 * Set by the caller; when it equals 80, confirming an extraction stores the spinner's charset
	 * in settings and prefs.
	 */
	public int mode;
	private View decorView;
	private boolean keyboardVisible;
	/**
	 * Posted with a 500 ms delay by startSearch, so typing fast runs one search for the final text
	 * instead of one per keystroke.
	 */
	private java.lang.Runnable searchRunnable;
	/**
	 * Set by a back press that has nothing else to undo, so the next back press closes the dialog.
	 * Item clicks, navigation and the release of any other key clear it.
	 */
	private boolean backKeyPressed;
	/**
	 * Last query applied; the query listener ignores callbacks that repeat it.
	 */
	private String filterText = "";
	/**
	 * Query the delayed search runs with, and the text SearchResultAdapter highlights in each row.
	 */
	private String searchKeyword = "";
	private AtomicBoolean searching = new AtomicBoolean(false);
	private ExtractTask extractTask;
	/**
	 * Bytes per read during extraction; for example a 1 MiB entry takes 103 reads (1048576 /
	 * 10240, rounded up).
	 */
	private int bufferSize = 10240;
	/**
	 * Empty means no password is known yet, so encrypted entries open the password dialog first. A
	 * failed extraction resets it to empty.
	 */
	private String password = "";
	private AtomicBoolean wakeLockHeld = new AtomicBoolean(false);
	/**
	 * Set in onStop; the search runnable, FilterSearchTask and the encoding callback check it so
	 * they stop acting once the dialog is gone.
	 */
	private boolean dismissed = false;
	private MediaEventReceiver mediaReceiver;
	/**
	 * Set after a successful extraction into the folder beside the archive, so onStop posts
	 * exactly one file-browser refresh event.
	 */
	private boolean refreshNeeded = false;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	private EncodingCheckerTask encodingTask;
	/**
	 * Status bar height, added back in the keyboard check because the visible frame's top includes
	 * it.
	 */
	private int windowTopOffset;
	private boolean useFullWakeLock = true;
	/**
	 * Soft input mode the window had before onCreate changed it; onStop restores it.
	 */
	private int savedSoftInputMode = 0;
	private boolean darkTheme = false;

	/**
	 * Only prepares state and listeners; views exist after onCreate, and archiveFile, charset,
	 * title, mode and resultCallback must be set before the dialog is shown, as show() does.
	 */
	public Zip4jPreviewDialog(Context context) {
		super(context);

		this.context = context;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		allEntries = new ArrayList<ArchiveEntry>();

		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Runs on each layout pass of the decor view once registerLayoutListener has added
				// it. The visible frame height, with the status bar offset added back, is compared
				// to the screen height, and a gap over a quarter of the screen counts as the soft
				// keyboard. Example: screen 2000, frame top 80, offset 80, bottom 1200 gives
				// visible 1200 and a gap of 800, which is above 500, so the bottom options hide.
				if (decorView != null) {
					try {
						// detect soft keyboard show/hide
						Rect r = new Rect();
						decorView.getWindowVisibleDisplayFrame(r);

						// get screen height
						int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
						int windowVisibleHeight = r.bottom - (r.top - windowTopOffset);
						int heightDiff = screenHeight - windowVisibleHeight;

						// if more than 25% of the screen, it's probably a keyboard...
						boolean visible = heightDiff > (screenHeight / 4);
						// Acts only on a change of state, so repeated layouts with the keyboard
						// unchanged leave the bottom options alone.
						if (keyboardVisible != visible) {
							if (visible) {
								bottomOptionLayout.setVisibility(View.GONE);
							} else {
								bottomOptionLayout.setVisibility(View.VISIBLE);
							}
						}
						keyboardVisible = visible;
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
			}
		};

		// search runnable
		searchRunnable = new java.lang.Runnable() {
			@Override
			public void run() {
				// Holds the same dialog lock as startSearch and cancelSearch, and checks
				// dismissed, so a delayed run after onStop starts no task.
				synchronized (Zip4jPreviewDialog.this) {
					if (dismissed) {
						return;
					}
					searchTask = new FilterSearchTask();
					searchTask.startTask(new String[]{searchKeyword});
				}
			}
		};
	}

	// Extract checked files
	private class ExtractTask extends CommonTask {
		/**
		 * Background extraction of the list given to sortAndSetEntries. The progress fields are
		 * written by the worker and read by updateProgress; cancelled stops both loops, running
		 * tells the back key whether a cancel is needed, and lastExtractedFile is kept only for a
		 * one-entry single-file run so it can be opened afterwards.
		 */
		private boolean singleFile;
		private boolean cancelled = false;
		private long startTime;
		private String totalLabel;
		private String currentName;
		private long bytesTotal;
		private long bytesDone;
		private long entryCount;
		private long entriesDone;
		private ArrayList<ArchiveEntry> entries;
		private byte[] readBuffer = null;
		private byte[] passwordBuffer = null;
		private boolean extractSucceeded;
		private boolean running;
		private File lastExtractedFile;

		/**
		 * Takes the wake lock when the task is built, before it starts; finishExtraction or
		 * onCancelled releases it.
		 */
		public ExtractTask(boolean singleFile) {
			this.singleFile = singleFile;
			this.running = true;
			this.extractSucceeded = true;
			acquireWakeLock();
		}

		/**
		 * Guarded so repeated calls act once. The read loop and the per-entry loop poll cancelled,
		 * so work stops at the next chunk or entry boundary.
		 */
		public void cancelTask() {
			if (cancelled == false) {
				this.cancelled = true;
				cancel(false);
			}
		}

		/**
		 * Maps an archive path to an output file under the folder the checkbox selects, creating
		 * the base folder and any intermediate folder. Example with base /sdcard/Temp: "a/b.txt"
		 * creates /sdcard/Temp/a and returns /sdcard/Temp/a/b.txt, and "x.txt" returns
		 * /sdcard/Temp/x.txt.
		 */
		protected File resolveTargetFile(String nameToTest) {
			if (!workFolder.exists()) {
				workFolder.mkdirs();
			}
			if (useCurrentFolderCheck.isChecked() && !tempFolder.exists()) {
				tempFolder.mkdirs();
			}

			File baseFolder = useCurrentFolderCheck.isChecked() ? tempFolder : workFolder;
			if (nameToTest.contains(File.separator)) {
				String directoryPath = nameToTest.substring(0, nameToTest.lastIndexOf(File.separator));
				String shorten_name = nameToTest.substring(nameToTest.lastIndexOf(File.separator) + 1);

				// The directory is checked before mkdirs, so an entry path that climbs out of the
				// base fails before any folder is created.
				File directory = requireInside(baseFolder, new File(baseFolder, directoryPath));
				directory.mkdirs();

				return requireInside(baseFolder, new File(directory, shorten_name));
			}
			return requireInside(baseFolder, new File(baseFolder, nameToTest));
		}

		/**
		 * Compares canonical paths, so ".." segments are resolved before the test. The prefix ends
		 * in a separator: with base /sdcard/Temp, a target /sdcard/Temp2/x is rejected even though
		 * its text starts with /sdcard/Temp.
		 */
		private File requireInside(File baseFolder, File target) {
			try {
				String basePath = baseFolder.getCanonicalPath();
				String targetPath = target.getCanonicalPath();
				String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
				if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
					throw new IllegalArgumentException("Entry is outside of the target folder: " + target.getPath());
				}
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
			return target;
		}

		/**
		 * Returns 20 only on a wrong password and 0 otherwise; whether the files were written is
		 * reported through extractSucceeded, not through the return value.
		 */
		protected Long extractEntries(Void... noparam) {
			if (cancelled) {
				return 0L;
			}

			// Priority 7 is above Thread.NORM_PRIORITY (5), favouring extraction over other
			// background work.
			Thread.currentThread().setPriority(7);
			try {
				if (entries != null) {
					this.entryCount = entries.size();
					this.entriesDone = 0;
					this.totalLabel = context.getString(R.string.total_cnt);

					if (entries.size() > 0 && !cancelled) {
						if (!workFolder.exists()) {
							workFolder.mkdirs();
						}
						if (useCurrentFolderCheck.isChecked() && !tempFolder.exists()) {
							tempFolder.mkdirs();
						}

						if (StringUtils.isNotEmpty(password)) {
							zipFile.setPassword(password);
						}

						File[] fileHolder = new File[1];
						this.entryCount = entries.size();
						// Shows the entry total before the first entry starts.
						publishProgress(new Long[]{bytesTotal, bytesDone, entryCount, entriesDone});

						boolean allSucceeded = true;
						for (ArchiveEntry dirEntry : entries) {
							if (cancelled) {
								break;
							}
							// extractSucceeded ends true only if every processed entry succeeded:
							// a success copies allSucceeded, which stays false after any earlier
							// failure. Example: fail, pass, pass leaves it false.
							extractSucceeded = false;
							// The qualified name reaches the dialog's header list, not this task's
							// entries; headerIndex was assigned from it in loadEntries.
							ZipEntryHeader fileheader = Zip4jPreviewDialog.this.entries.get(dirEntry.headerIndex);

							entriesDone++;
							currentName = dirEntry.displayName;
							bytesTotal = fileheader.getUncompressedSize();
							bytesDone = 0;
							publishProgress(new Long[]{bytesTotal, bytesDone, entryCount, entriesDone});

							int errorCode = extractEntry(fileHolder, fileheader, dirEntry.path);
							if (errorCode == 0) {
								extractSucceeded = allSucceeded;
							} else {
								extractSucceeded = false;
								allSucceeded = false;
								// Failures other than a wrong password do not stop the loop; the
								// remaining entries are still tried.
								if (21 == errorCode) {
									AppLog.logDebug("ZipPreViewDialog", "Invalid Password:");
									password = "";
									// Returns before entries.clear(), so the same list is still
									// there for the password retry in finishExtraction.
									return 20L;
								}
							}

							// check if only a single file has been extracted
							if (singleFile && entries.size() == 1) {
								// Only a one-entry single-file run records the written file, which
								// finishExtraction then opens.
								lastExtractedFile = fileHolder[0];
							}
						}
					}
					// Also empties the caller's list, since sortAndSetEntries stored that list
					// itself rather than a copy.
					entries.clear();
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			return 0L;
		}

		/**
		 * Streams one entry to its resolved target through readBuffer and reports the file through
		 * outNameHolder[0] only on the success return. Returns 0, 2 or 21; both streams are closed
		 * in finally whatever the outcome.
		 */
		protected int extractEntry(File[] outNameHolder, ZipEntryHeader file, String inputFilename) {
			ZipInputStream in = null;
			OutputStream out = null;
			try {
				in = zipFile.getInputStream(file, passwordBuffer);

				File aktFile = resolveTargetFile(inputFilename);
				out = FileUtils.openOutputStream(context, aktFile);

				int size;
				int loopCount = 0;
				while ((size = in.read(readBuffer)) != -1 && !cancelled) {
					out.write(readBuffer, 0, size);
					bytesDone += size;
					// Progress is published on every fourth chunk: loopCount reaches 3 after three
					// reads and triggers on the fourth. With 10240-byte chunks that is about every
					// 40 KiB.
					if (loopCount++ >= 3) {
						loopCount = 0;
						publishProgress(new Long[]{bytesTotal, bytesDone, entryCount, entriesDone});
					}
				}
				out.flush();
				outNameHolder[0] = aktFile;
				return 0;
			} catch (ZipException ze) {
				AppLog.logThrowable(ze);
				// A ZipException whose getCode() returns 5 becomes 21, which extractEntries treats as a
				// wrong password. Every other failure becomes 2, including an entry path that
				// leaves the output folder. The 21 path and the generic path clear the stored
				// password; a ZipException of another kind keeps it.
				if (ze.getCode() == 5) {
					password = "";
					return 21;
				} else {
					return 2;
				}
			} catch (Exception ex) {
				AppLog.logThrowable(ex);
				password = "";
				return 2;
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					AppLog.logThrowable(e);
				}

				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					AppLog.logThrowable(e);
				}
			}
		}

		public boolean isRunning() {
			return running;
		}

		/**
		 * Adapts CommonTask's untyped callback to extractEntries; the pattern repeats for the
		 * result and progress callbacks below.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return extractEntries((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishExtraction((Long) result);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			updateProgress((Long[]) values);
		}

		/**
		 * Runs after extractEntries. Code 20 or 21 with the task still registered reopens the
		 * password dialog for the same entries; otherwise a failure shows a toast, and a full
		 * success opens the single extracted file or, for a multi-file run, clears the ticks and
		 * ends action mode.
		 */
		protected void finishExtraction(Long errorCode) {
			super.onPostExecute(errorCode);

			progressContainer.setVisibility(View.GONE);
			if (wakeLockHeld.get()) {
				releaseWakeLock();
			}
			try {
				// extractTask != null skips the retry when the task was dropped, as the back key,
				// onStop and a new extraction do after cancelTask.
				if ((errorCode == 20 || errorCode == 21) && extractTask != null) {
					browseAdapter.notifyDataSetChanged();
					if (isSearchExpanded()) {
						searchAdapter.notifyDataSetChanged();
					}
					askPasswordAndExtract(entries, singleFile);
					return;
				}

				if (extractSucceeded == false) {
					Toasts.showToastDuration(context, context.getString(R.string.failed_to_extract), Toast.LENGTH_SHORT);
					browseAdapter.notifyDataSetChanged();
					if (isSearchExpanded()) {
						searchAdapter.notifyDataSetChanged();
					}
				}

				// cancelled is set by cancelTask, so a run stopped from the dialog shows no
				// success toast even when this method still runs.
				if (isCancelled() || cancelled) {
					return;
				}

				if (extractSucceeded == false) {
					return;
				}

				// Elapsed time since onPreExecute, in whole seconds, only logged.
				long consumedSec = (System.currentTimeMillis() - startTime) / 1000L;
				AppLog.logDebug("ZipPreViewDialog", "consumed time: " + consumedSec);
				Toasts.showToastDuration(context, context.getString(R.string.succeed_to_extract), Toast.LENGTH_SHORT);

				// A single-file run opens the file only when it exists as a regular file; a
				// multi-file run resets the selection state instead.
				if (singleFile && lastExtractedFile != null && lastExtractedFile.exists() && lastExtractedFile.isFile()) {
					openFile(lastExtractedFile);
				} else if (!singleFile) {
					currentAdapter.clearSelections();
					finishActionMode();
				}

				try {
					// Extraction beside the archive changes the folder the caller browses, so
					// onStop is asked to post a refresh.
					if (useCurrentFolderCheck.isChecked()) {
						refreshNeeded = true;
					}
				} catch (Exception ex) {
					AppLog.logThrowable(ex);
				}
			} finally {
				// Marking cancelled in finally makes a later cancelTask on this finished task do
				// nothing.
				this.running = false;
				cancelled = true;
			}
		}

		/**
		 * Reads the task's fields rather than the values array. The first bar shows the current
		 * entry's percent and the second the entry count: bytesDone 5120 of 20480 gives 25%, and
		 * entry 3 of 12 gives 25 with text "label (3/12)". A zero total, such as an empty entry,
		 * skips the bar and blanks the text, avoiding a division by zero.
		 */
		protected void updateProgress(Long... values) {
			super.onProgressUpdate(values);

			String operation1Text = "";
			if (this.bytesTotal > 0) {
				int percent = (int) ((double) this.bytesDone / (double) this.bytesTotal * 100.0);
				progressBar1.setProgress(percent);
				operation1Text = String.format("%s (%d)%%", this.currentName, percent);
			}
			infoText1.setText(operation1Text);

			String operation2Text = "";
			if (this.entryCount > 0) {
				double value = (double) this.entriesDone / (double) this.entryCount;
				progressBar2.setProgress((int) (value * 100.0));
				operation2Text = String.format("%s (%d/%d)", this.totalLabel, this.entriesDone, this.entryCount);
			}

			infoText2.setText(operation2Text);
		}

		// inline sort
		public void sortAndSetEntries(ArrayList<ArchiveEntry> dirContents) {
			// Exchange sort by headerIndex, O(n²) and in place on the caller's list, so extraction
			// follows archive order; indexes 7, 2, 5 become 2, 5, 7.
			for (int i = 0; i < dirContents.size(); i++) {
				for (int j = i + 1; j < dirContents.size(); j++) {
					if (dirContents.get(i).headerIndex > dirContents.get(j).headerIndex) {
						ArchiveEntry t = dirContents.get(i);
						dirContents.set(i, dirContents.get(j));
						dirContents.set(j, t);
					}
				}
			}
			this.entries = dirContents;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (wakeLockHeld.get()) {
				releaseWakeLock();
			}
			progressContainer.setVisibility(View.GONE);
			running = false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			this.startTime = System.currentTimeMillis();
			this.readBuffer = new byte[bufferSize];
			this.passwordBuffer = new byte[bufferSize];
			progressContainer.setVisibility(View.VISIBLE);

			this.currentName = "";
			this.totalLabel = "";
			infoText1.setText("");
			infoText2.setText("");
			progressBar1.setMax(100);
			progressBar2.setMax(100);
			progressBar1.setProgress(0);
			progressBar2.setProgress(0);
		}
	}

	/**
	 * Shows selected/total, for example "3/12"; total is the current adapter's row count, folders
	 * and any ".." row included.
	 */
	private void updateTitle(int selcount) {
		if (actionMode != null) {
			if (currentAdapter != null) {
				actionMode.setTitle(selcount + "/" + currentAdapter.getCount());
			} else {
				actionMode.setTitle("");
			}
		}
	}

	/**
	 * Switches the ViewSwitcher between the browse list (child 0) and search results (child 1)
	 * only when the displayed child differs, clearing the old adapter's ticks so selections never
	 * carry across. Leaving search also collapses the search view, forgets filterText and cancels
	 * any pending search with its results hidden.
	 */
	private synchronized void setSearchMode(boolean searchMode) {
		if (searchMode) {
			if (viewSwitcher.getDisplayedChild() != 1) {
				viewSwitcher.setDisplayedChild(1);
				searchListView.setVisibility(View.VISIBLE);
				fileListView.setVisibility(View.GONE);
				if (currentAdapter != null) {
					currentAdapter.clearSelections();
				}
				currentAdapter = searchAdapter;
			}
		} else {
			if (viewSwitcher.getDisplayedChild() != 0) {
				if (isSearchExpanded()) {
					searchView.onActionViewCollapsed();
				}
				viewSwitcher.setDisplayedChild(0);
				searchListView.setVisibility(View.GONE);
				fileListView.setVisibility(View.VISIBLE);
				filterText = "";
				cancelSearch(true);
				if (currentAdapter != null) {
					currentAdapter.clearSelections();
				}
				currentAdapter = browseAdapter;
			}
		}
	}

	/**
	 * Row views looked up once per inflated row and kept in the row's tag, so recycled rows skip
	 * findViewById.
	 */
	class ItemViewHolder {
		ImageView iconView;
		TextView sizeText;
		TextView nameText;
		TextView infoText;
		CheckBox checkBox;
		ImageView lockIcon;
	}

	/**
	 * Shared base for both lists. items is what the ListView shows; the background tasks fill
	 * filteredItems and copy it into items in onPostExecute. reset is the stop signal for any load
	 * still writing into this adapter.
	 */
	abstract class FileListAdapter extends BaseAdapter {
		protected ArrayList<ArchiveEntry> items = new ArrayList<ArchiveEntry>(150);
		protected ArrayList<ArchiveEntry> filteredItems = new ArrayList<ArchiveEntry>(150);
		protected boolean reset;

		/**
		 * Sets reset even when the lists are kept, so an EntryLoadTask still writing into this
		 * adapter stops at its next check.
		 */
		public void clearItems(boolean clearList) {
			reset = true;
			if (clearList) {
				items.clear();
				filteredItems.clear();
			}
		}

		/**
		 * Unticks only selectable rows, then redraws.
		 */
		public void clearSelections() {
			for (ArchiveEntry item : items) {
				if (item.isSelectable()) {
					item.checked = false;
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * Looks up a type by the lowercased text after the last dot; "photo.JPG" uses "jpg", while
		 * "README" and "file." have no usable extension and give 0.
		 */
		protected int getExtensionIndex(String filepath) {
			filepath = filepath.toLowerCase();
			int extNameIndex = 0;
			int dot = filepath.lastIndexOf('.');
			if ((dot >= 0) && (dot < (filepath.length() - 1))) {
				extNameIndex = FileTypeDetector.getFileTypeByExtension(filepath.substring(dot + 1), filepath);
			}

			return extNameIndex;
		}

		/**
		 * Counts ticked rows among selectable ones, the number updateTitle shows and the checkbox
		 * handlers use to start or end action mode.
		 */
		public int countSelected() {
			int selcount = 0;
			for (ArchiveEntry item : items) {
				if (item.isSelectable() == false) {
					continue;
				}
				if (item.checked == true) {
					selcount++;
				}
			}
			return selcount;
		}

		/**
		 * While action mode is active every tap is consumed: selectable rows toggle and others do
		 * nothing, so a folder tap does not navigate in that state. Returns false only outside
		 * action mode, letting the click handler open a folder or file.
		 */
		protected boolean toggleSelectionIfAllowed(ArchiveEntry ad) {
			if (actionMode != null) {
				if (ad.isSelectable()) {
					ad.checked = !ad.checked;
					notifyDataSetChanged();
					updateTitle(countSelected());
				}
				return true;
			}
			return false;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Out-of-range positions give null, which every caller checks.
		 */
		@Override
		public Object getItem(int position) {
			if (0 <= position && position < items.size()) {
				return items.get(position);
			} else {
				return null;
			}
		}

		/**
		 * Long-press path: a null or unselectable row is ignored but still reported as handled;
		 * otherwise the tick flips and action mode starts on the first tick.
		 */
		protected boolean toggleItemSelection(ArchiveEntry ad) {
			if (ad == null || !ad.isSelectable()) {
				return true;
			}
			ad.checked = !ad.checked;
			if (actionMode == null) {
				startActionMode(this);
			}
			notifyDataSetChanged();

			// update selected
			int selcount = countSelected();
			updateTitle(selcount);
			return true;
		}

		/**
		 * Ticks every selectable row; the caller starts action mode afterwards so the title shows
		 * the new count.
		 */
		public void selectAll() {
			for (ArchiveEntry item : items) {
				if (item.isSelectable()) {
					item.checked = true;
				}
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * pathPrefix is the archive folder this adapter lists, "" for the root; navigateTo builds a
	 * new adapter for each folder rather than reusing one.
	 */
	private class BrowseAdapter extends FileListAdapter implements View.OnClickListener {
		private String pathPrefix;

		public BrowseAdapter(String pathPrefix) {
			this.pathPrefix = pathPrefix;
		}

		/**
		 * Folders show only name and date, with no size or checkbox; files also get size, checkbox
		 * and a type icon, and encrypted entries of either kind show the lock icon.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup layout;
			ItemViewHolder holder;

			if (convertView == null) {
				layout = (ViewGroup) layoutInflater.inflate(R.layout.zipfile_browser_item, parent, false);
				holder = new ItemViewHolder();
				holder.iconView = (ImageView) layout.findViewById(R.id.file_icon);
				holder.sizeText = (TextView) layout.findViewById(R.id.file_size);
				holder.nameText = (TextView) layout.findViewById(R.id.file_name);
				holder.infoText = (TextView) layout.findViewById(R.id.file_info);
				holder.lockIcon = (ImageView) layout.findViewById(R.id.lockIv);
				holder.checkBox = (CheckBox) layout.findViewById(R.id.file_selchk);
				layout.setTag(holder);
			} else {
				layout = (ViewGroup) convertView;
				holder = (ItemViewHolder) layout.getTag();
			}

			ArchiveEntry item = (ArchiveEntry) getItem(position);
			if (item == null) {
				return (View) layout;
			}
			holder.nameText.setText(item.displayName);

			if (item.isFolder == true) {
				holder.sizeText.setVisibility(View.INVISIBLE);
				holder.infoText.setText(item.dateText);
				holder.infoText.setVisibility(View.VISIBLE);
				holder.iconView.setImageDrawable(iconLoader.folderIcon);
				holder.checkBox.setVisibility(View.GONE);
			} else {
				// -1 marks an icon type not yet resolved; the result is cached on the entry so
				// later redraws skip the lookup.
				if (item.iconType == -1) {
					item.iconType = getExtensionIndex(item.displayName);
				}

				holder.sizeText.setText(item.sizeText);
				holder.sizeText.setVisibility(View.VISIBLE);
				holder.infoText.setText(item.dateText);
				holder.infoText.setVisibility(View.VISIBLE);

				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setChecked(item.checked);
				// The row position travels in the checkbox tag, which onClick uses to find the
				// entry.
				holder.checkBox.setTag(Integer.valueOf(position));
				holder.checkBox.setOnClickListener(this);

				iconLoader.showIcon(holder.iconView, item.iconType);
			}

			if (item.encrypted == true) {
				holder.lockIcon.setVisibility(View.VISIBLE);
			} else {
				holder.lockIcon.setVisibility(View.GONE);
			}
			return layout;
		}

		/**
		 * Handles taps on a row's checkbox, which consumes the touch itself. The tick is copied
		 * from the box, then action mode starts when the count rises above zero and finishes when
		 * it drops to zero.
		 */
		public void onClick(View view) {
			if (view.getId() == R.id.file_selchk) {
				Integer pos = (Integer) view.getTag();
				if (pos == null) {
					return;
				}
				ArchiveEntry item = (ArchiveEntry) getItem(pos);
				if (item == null) {
					return;
				}
				CheckBox cb = (CheckBox) view;
				item.checked = cb.isChecked();
				int selcount = browseAdapter.countSelected();
				if (selcount > 0) {
					if (actionMode == null) {
						startActionMode(this);
					}
				} else {
					if (actionMode != null) {
						finishActionMode();
					}
				}
				updateTitle(selcount);
				notifyDataSetChanged();
			}
		}

	}

	/**
	 * Lists matching files with their full archive path as the name, always with a checkbox since
	 * FilterSearchTask adds no folders.
	 */
	private class SearchResultAdapter extends FileListAdapter implements View.OnClickListener {
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup layout;
			ItemViewHolder holder;

			if (convertView == null) {
				layout = (ViewGroup) layoutInflater.inflate(R.layout.zipfile_browser_item, parent, false);
				holder = new ItemViewHolder();
				holder.iconView = (ImageView) layout.findViewById(R.id.file_icon);
				holder.sizeText = (TextView) layout.findViewById(R.id.file_size);
				holder.nameText = (TextView) layout.findViewById(R.id.file_name);
				holder.infoText = (TextView) layout.findViewById(R.id.file_info);
				holder.lockIcon = (ImageView) layout.findViewById(R.id.lockIv);
				holder.checkBox = (CheckBox) layout.findViewById(R.id.file_selchk);
				layout.setTag(holder);
			} else {
				layout = (ViewGroup) convertView;
				holder = (ItemViewHolder) layout.getTag();
			}

			ArchiveEntry ad = (ArchiveEntry) getItem(position);
			if (ad == null) {
				return (View) layout;
			}
			// Highlights the last match of the trimmed, lowercased keyword in the path, ignoring
			// case. Example: path "docs/report.txt" with keyword "rep" colours characters 5 to 7.
			SpannableStringBuilder sb = new SpannableStringBuilder(ad.path);
			String keyword = searchKeyword.trim().toLowerCase();
			if (keyword.length() > 0) {
				int startPos = ad.path.toLowerCase().lastIndexOf(keyword);
				if (startPos >= 0) {
					sb.setSpan(new ForegroundColorSpan(0xff009688), startPos, startPos + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			holder.nameText.setText(sb);

			if (ad.iconType == -1) {
				ad.iconType = getExtensionIndex(ad.displayName);
			}
			holder.sizeText.setText(ad.sizeText);
			holder.sizeText.setVisibility(View.VISIBLE);
			holder.infoText.setText(ad.dateText);
			holder.infoText.setVisibility(View.VISIBLE);

			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setChecked(ad.checked);
			holder.checkBox.setTag(Integer.valueOf(position));
			holder.checkBox.setOnClickListener(this);

			iconLoader.showIcon(holder.iconView, ad.iconType);

			if (ad.encrypted == true) {
				holder.lockIcon.setVisibility(View.VISIBLE);
			} else {
				holder.lockIcon.setVisibility(View.GONE);
			}
			return layout;
		}

		/**
		 * Same checkbox handling as BrowseAdapter, counting ticks on this adapter.
		 */
		public void onClick(View view) {
			if (view.getId() == R.id.file_selchk) {
				Integer pos = (Integer) view.getTag();
				if (pos == null) {
					return;
				}
				ArchiveEntry item = (ArchiveEntry) getItem(pos);
				if (item == null) {
					return;
				}
				CheckBox cb = (CheckBox) view;
				item.checked = cb.isChecked();
				int selcount = countSelected();
				if (selcount > 0) {
					if (actionMode == null) {
						startActionMode(this);
					}
				} else {
					if (actionMode != null) {
						finishActionMode();
					}
				}
			}
		}
	}

	/**
	 * Loads the listing for browseAdapter.pathPrefix: allEntries is built first when empty, then
	 * that folder's direct children are picked. showAll makes loadEntries re-decode non-UTF-8
	 * names with charset. The task is tied to one adapter, so clearItems on that adapter stops it
	 * through reset.
	 */
	private class EntryLoadTask extends CommonTask {
		BrowseAdapter browseAdapter;
		ListView listView;
		boolean showAll;
		String[] names = null;

		public EntryLoadTask(ListView listView, BrowseAdapter browseAdapter, boolean showAll) {
			this.listView = listView;
			this.browseAdapter = browseAdapter;
			this.showAll = showAll;
		}

		/**
		 * Releases the wake lock taken in onPreExecute.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (wakeLockHeld.get()) {
				releaseWakeLock();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressLayout.setVisibility(View.VISIBLE);
			acquireWakeLock();
		}

		/**
		 * Reads all headers with the current charset and fills allEntries in archive order,
		 * inserting each missing ancestor folder just before the first entry beneath it. allPaths
		 * holds every path already added, so each folder appears once. Example: "a/b/c.txt" first
		 * adds "a/", then "a/b/", then the file; a later "a/b/d.txt" finds "a/b/" at once and adds
		 * only itself.
		 */
		private void loadEntries() {
			allEntries.clear();
			names = null;
			ArrayList<String> parentPaths = new ArrayList<String>();
			HashSet<String> allPaths = new HashSet<String>();
			try {
				zipFile.setCharset(charset);
				entries = (ArrayList<ZipEntryHeader>) zipFile.getFileHeaders();
				if (entries != null && entries.size() > 0) {
					ArchiveEntry dirEntry;
					for (int i = 0; i < entries.size(); i++) {
						if (browseAdapter.reset) {
							break;
						}
						ZipEntryHeader header = entries.get(i);
						dirEntry = new ArchiveEntry();
						boolean isUnicode = header.isFileNameUtf8();
						// Names not flagged as UTF-8 are decoded again from the raw bytes, with
						// charset when FileValidator supports it and with FileValidator's own
						// decoding otherwise.
						if (isUnicode == false && showAll) {
							String entryName = null;
							if (FileValidator.isSupportedCharset(charset) == true) {
								entryName = new String(header.getFileNameBytes(), charset);
							} else {
								entryName = FileValidator.decodeFileName(header.getFileNameBytes(), header.isFileNameUtf8());
							}
							if (entryName != null) {
								// Drops a drive-style prefix up to ":" plus the separator; with
								// "/" as separator, "C:/dir/x.txt" becomes "dir/x.txt".
								int idx = entryName.indexOf(":" + System.getProperty("file.separator"));

								if (idx >= 0) {
									entryName = entryName.substring(idx + 2);
								}
								header.setFileName(entryName);
							}
						}
						dirEntry.setPath(header.getFileName());
						dirEntry.compressedSize = header.getCompressedSize();
						dirEntry.size = header.getUncompressedSize();
						dirEntry.sizeText = Formatter.formatFileSize(context, dirEntry.size);
						if (header.isDirectory() == true) {
							dirEntry.isFolder = true;
							// Folder paths always end in "/", matching the form used for
							// synthesized parents, so allPaths catches a folder listed both ways.
							if (!dirEntry.path.endsWith("/")) {
								dirEntry.path += "/";
							}
						} else {
							dirEntry.isFolder = false;
						}
						dirEntry.dateText = ViewerSettings.dateFormat.format(Long.valueOf(header.getLastModifiedTime()));
						dirEntry.crc = header.getCrc();
						dirEntry.encrypted = header.isEncrypted();
						// Position in entries, used by ExtractTask to find the header again.
						dirEntry.headerIndex = i;
						ArchiveEntry parentDirEntry;
						parentPaths.clear();
						String path;
						// Walks up one level at a time until the root ("") or an ancestor already
						// added; parentPaths is collected innermost first and added in reverse so
						// outer folders come first.
						for (String parentPath = parentPath(dirEntry.path); parentPath != null && parentPath.length() > 0; parentPath = parentPath(path)) {
							path = parentPath + "/";
							if (allPaths.contains(path)) {
								break;
							}
							parentPaths.add(path);
						}
						// add the parent directories first.
						if (parentPaths.size() > 0) {
							for (int k = parentPaths.size() - 1; k >= 0; k--) {
								parentDirEntry = new ArchiveEntry(true, parentPaths.get(k), "");
								allEntries.add(parentDirEntry);
								allPaths.add(parentPaths.get(k));
							}
						}
						// A folder synthesized earlier and then listed itself is not added twice.
						if (allPaths.add(dirEntry.path))
							allEntries.add(dirEntry);
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			// On reset the half-built list is dropped, so the next load starts over instead of
			// reusing a partial allEntries.
			if (!browseAdapter.reset) {
				allPaths.clear();
				parentPaths.clear();
			} else {
				allEntries.clear();
			}
		}

		/**
		 * Parent of an archive path without a trailing separator: "a/b/c.txt" gives "a/b", "a/b/"
		 * gives "a", and "a/" or "x.txt" give "", which the callers treat as the root.
		 */
		private String parentPath(String path) {
			if (path.endsWith(File.separator)) {
				path = path.substring(0, path.length() - 1);
			}
			int idx = path.lastIndexOf(File.separator);
			if ((idx == -1) || idx == (path.length() - 1)) {
				return "";
			}
			return path.substring(0, idx);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return doInBackground((Void[]) params);
		}

		/**
		 * Selects the direct children of startDir from allEntries into filteredItems, folders
		 * first and then files, each group in archive order. Each selected entry gets startDir as
		 * its base path.
		 */
		protected Void doInBackground(Void... nothing) {
			ArrayList<ArchiveEntry> dirFolders = new ArrayList<ArchiveEntry>();
			ArrayList<ArchiveEntry> dirFiles = new ArrayList<ArchiveEntry>();
			try {
				Thread.currentThread().setPriority(7);
				try {
					String startDir = browseAdapter.pathPrefix;
					if (allEntries.size() == 0) {
						loadEntries();
					}

					String fullDirPath;
					int count = allEntries.size();
					for (int i = 0; i < count; i++) {
						if (browseAdapter.reset) {
							break;
						}
						ArchiveEntry archiveEntry = allEntries.get(i);
						fullDirPath = archiveEntry.getFullPath();
						// At the root an entry qualifies when its first separator is its last
						// character or it has none: "docs/" and "x.txt" are kept, "docs/a.txt" is
						// not.
						if (startDir.length() == 0) {
							if ((fullDirPath.indexOf(File.separator, 0) == (fullDirPath.length() - 1))
									|| (fullDirPath.lastIndexOf(File.separator) == -1)) {
								if (!startDir.equals(fullDirPath)) {
									if (archiveEntry.isDirectory()) {
										archiveEntry.setBasePath(startDir);
										dirFolders.add(archiveEntry);
									} else {
										archiveEntry.setBasePath(startDir);
										dirFiles.add(archiveEntry);
									}
								}
							}
						} else {
							// Normalizing to a trailing separator makes the prefix test and the
							// offsets below work for "a" and "a/" alike.
							if (!startDir.endsWith(File.separator)) {
								startDir += File.separator;
							}
							int sepCount = startDir.length();

							boolean isMainContent = fullDirPath.startsWith(startDir) ? true : false;
							if (isMainContent) {
								// A child either has its next separator after the prefix as its
								// final character (a subfolder) or its last separator at the
								// prefix's end (a file). With startDir "a/": "a/b/" and "a/x.txt"
								// qualify, "a/b/c.txt" does not, and "a/" itself is excluded by
								// the equals test.
								if ((fullDirPath.indexOf(File.separator, sepCount) == (fullDirPath.length() - 1))
										|| (fullDirPath.lastIndexOf(File.separator) == (sepCount - 1))) {
									if (!startDir.equals(fullDirPath)) {
										if (archiveEntry.isDirectory()) {
											archiveEntry.setBasePath(startDir);
											dirFolders.add(archiveEntry);
										} else {
											archiveEntry.setBasePath(startDir);
											dirFiles.add(archiveEntry);
										}
									}
								}
							}
						}
					}

					for (int i = 0; i < dirFolders.size(); i++) {
						browseAdapter.filteredItems.add(dirFolders.get(i));
					}
					for (int i = 0; i < dirFiles.size(); i++) {
						browseAdapter.filteredItems.add(dirFiles.get(i));
					}

					// Below the root, a ".." row built with parentPath(startDir) goes first, for
					// example "a" for "a/b/"; tapping it or pressing back navigates to its
					// getParentPath().
					if (startDir.length() > 0) {
						String curDir = parentPath(startDir);
						ArchiveEntry upDir = new ArchiveEntry(true, "..", curDir);
						browseAdapter.filteredItems.add(0, upDir);
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
					return null;
				}

				// A load overtaken by newer navigation ends as cancelled, so its rows are never
				// published.
				if (browseAdapter.reset) {
					cancel(true);
					return null;
				}
			} catch (Exception e) {
				// Marks reset so onPostExecute shows nothing from a load that failed partway.
				browseAdapter.reset = true;
				AppLog.logThrowable(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((Void) result);
		}

		/**
		 * Always releases the lock and re-enables the select buttons disabled by navigateTo; only
		 * a load neither reset nor cancelled publishes its rows.
		 */
		protected void onPostExecute(Void result) {
			releaseWakeLock();
			progressLayout.setVisibility(View.GONE);
			selectAllButton.setClickable(true);
			unselectButton.setClickable(true);
			if (!browseAdapter.reset && !isCancelled()) {
				browseAdapter.items.addAll(browseAdapter.filteredItems);

				if (listView != null) {
					listView.setAdapter(browseAdapter);
				}
				browseAdapter.notifyDataSetChanged();
			}
		}
	}

	// =======================================================
	// static public method
	// =======================================================
	public static Zip4jPreviewDialog show(Context context, String title, File archiveFile, int mode, String charset, ResultCallback run) {
		// Fields read by onCreate are set before show(), which creates the content;
		// supportRequestWindowFeature must come before that point.
		Zip4jPreviewDialog dlg = new Zip4jPreviewDialog(context);
		dlg.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.resultCallback = run;
		dlg.archiveFile = archiveFile;
		dlg.mode = mode;
		dlg.charset = charset;
		dlg.title = title;
		dlg.show();
		return dlg;
	}

	/**
	 * The lock is not reference-counted, so several acquires, such as EntryLoadTask's and
	 * ExtractTask's together, are undone by a single release. Synchronized with releaseWakeLock
	 * since tasks call both from their callbacks.
	 */
	private synchronized void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (useFullWakeLock) {
				wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, logTag);
			} else {
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
			}
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
		wakeLockHeld.set(true);
	}

	/**
	 * Drops the lock object, so the next acquire builds a fresh one.
	 */
	private synchronized void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		wakeLockHeld.set(false);
	}

	/**
	 * Removes any earlier registration first, so calling this again never adds the listener twice.
	 */
	private void registerLayoutListener() {
		try {
			windowTopOffset = DensityUtil.getStatusBarHeight(context);
			unregisterLayoutListener();
			decorView = this.getWindow().getDecorView();
			decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		} catch (Exception ex) {
			AppLog.logThrowable(ex);
		}
	}

	private void unregisterLayoutListener() {
		if (decorView != null) {
			decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		}
	}

	/**
	 * Wires both lists: a tap outside action mode opens a folder, goes up via "..", or asks to
	 * extract a file and open it; a long press starts or extends a selection.
	 */
	private void setupLists() {
		browseAdapter = new BrowseAdapter("");
		currentAdapter = browseAdapter;
		fileListView.setAdapter(browseAdapter);
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView arg0, View view, int pos, long id) {
				backKeyPressed = false;
				if (browseAdapter.getCount() <= 0) {
					return;
				}
				final ArchiveEntry ad = (ArchiveEntry) browseAdapter.getItem(pos);
				if (ad == null) {
					return;
				}
				if (browseAdapter.toggleSelectionIfAllowed(ad)) {
					return;
				}
				if (ad.isFolder == true) {
					if ("..".equals(ad.path)) {
						navigateTo(ad.getParentPath(), false);
					} else {
						navigateTo(ad.path, false);
					}
				} else {
					// The checkbox picks between the folder beside the archive and the chosen work
					// folder, the same choice resolveTargetFile makes.
					File targetFolder = useCurrentFolderCheck.isChecked() ? tempFolder : workFolder;
					String msg = context.getString(R.string.extract_and_run) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is), targetFolder.getAbsolutePath()) + ")";
					DialogHelper.showYesNoDialog(context, context.getString(R.string.confirm), msg, new ResultCallback() {
						public void onResult(Boolean value) {
							if (value != null && value == true) {
								// Any earlier extraction is cancelled and dropped first, so only
								// one ExtractTask is tracked at a time.
								if (extractTask != null) {
									extractTask.cancelTask();
									extractTask = null;
								}
								// Encrypted entries with no known password go through the password
								// dialog, which starts the extraction itself.
								if (ad.encrypted == true && TextUtils.isEmpty(password)) {
									ArrayList<ArchiveEntry> singleFile = new ArrayList<ArchiveEntry>();
									singleFile.add(ad);
									askPasswordAndExtract(singleFile, true);
								} else {
									ArrayList<ArchiveEntry> singleFile = new ArrayList<ArchiveEntry>();
									singleFile.add(ad);
									extractTask = new ExtractTask(true);
									extractTask.sortAndSetEntries(singleFile);
									extractTask.startTask(new Void[]{null});
								}
							}
						}

						@Override
						public void run(Object result) {
							onResult((Boolean) result);
						}
					});
				}
			}
		});
		fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
				ArchiveEntry ad;
				if (browseAdapter != null) {
					ad = (ArchiveEntry) browseAdapter.getItem(pos);
					if (ad != null) {
						browseAdapter.toggleItemSelection(ad);
					}
				}

				return true;
			}
		});

		searchAdapter = new SearchResultAdapter();
		searchListView.setAdapter(searchAdapter);
		// Same flow as the browse list, except search results hold no folders, so every tap
		// outside action mode asks to extract.
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView arg0, View view, int pos, long id) {
				backKeyPressed = false;
				if (searchAdapter.getCount() <= 0) {
					return;
				}
				final ArchiveEntry ad = (ArchiveEntry) searchAdapter.getItem(pos);
				if (ad == null) {
					return;
				}
				if (searchAdapter.toggleSelectionIfAllowed(ad)) {
					return;
				}

				File targetFolder = useCurrentFolderCheck.isChecked() ? tempFolder : workFolder;
				String msg = context.getString(R.string.extract_and_run) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is), targetFolder.getAbsolutePath()) + ")";
				DialogHelper.showYesNoDialog(context, context.getString(R.string.confirm), msg, new ResultCallback() {
					public void onResult(Boolean value) {
						if (value != null && value == true) {
							if (extractTask != null) {
								extractTask.cancelTask();
								extractTask = null;
							}
							if (ad.encrypted == true && TextUtils.isEmpty(password)) {
								ArrayList<ArchiveEntry> singleFile = new ArrayList<ArchiveEntry>();
								singleFile.add(ad);
								askPasswordAndExtract(singleFile, true);
							} else {
								ArrayList<ArchiveEntry> singleFile = new ArrayList<ArchiveEntry>();
								singleFile.add(ad);
								extractTask = new ExtractTask(true);
								extractTask.sortAndSetEntries(singleFile);
								extractTask.startTask(new Void[]{null});
							}
						}
					}

					@Override
					public void run(Object result) {
						onResult((Boolean) result);
					}
				});
			}

		});
		searchListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
				ArchiveEntry ad;
				if (searchAdapter != null) {
					ad = (ArchiveEntry) searchAdapter.getItem(pos);
					if (ad != null) {
						searchAdapter.toggleItemSelection(ad);
					}
				}

				return true;
			}
		});
	}

	/**
	 * The unzip menu item reuses the OK button's handler; the search item's view drives search
	 * mode through the listeners below.
	 */
	private void setupToolbar() {
		if (darkTheme) {
			toolbar.setBackgroundColor(0xffebebeb);
		}

		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.menu_unzip) {
					okButton.performClick();
				}
				return true;
			}
		});
		toolbar.inflateMenu(R.menu.seven_zip_preview_dialog_menu);

		searchMenuItem = toolbar.getMenu().findItem(R.id.menu_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			// Identical text is ignored. Any new query ends action mode, empty text returns to the
			// browse list, and startSearch still runs, so pending work is cancelled and the
			// delayed task, finding no keyword, empties the results.
			private void applyQuery(String text) {
				String filter = text.toString();
				if (filter.equals(filterText)) {
					return;
				}
				filterText = filter;
				finishActionMode();
				if (TextUtils.isEmpty(filter)) {
					setSearchMode(false);
				} else {
					setSearchMode(true);
				}
				startSearch(filter);
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				applyQuery(newText);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				applyQuery(query);
				return true;
			}
		});
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				AppLog.logVerbose("ZipPreViewDialog", "onMenuItemActionCollapse " + item.getItemId());
				setSearchMode(false);
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				AppLog.logVerbose("ZipPreViewDialog", "onMenuItemActionExpand " + item.getItemId());
				return true;
			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				setSearchMode(false);
				return true; // prevent default closing
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// darkTheme holds ThemeUtils.isLightTheme's result; when set, the toolbar background and
		// the select buttons switch to the alternatives below.
		darkTheme = ThemeUtils.isLightTheme(context);
		setContentView(R.layout.zipfile_browser_horz_address_dialog);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		try {
			// Saved so onStop can put the window's original mode back.
			savedSoftInputMode = getWindow().getAttributes().softInputMode;
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		} catch (Exception ex) {
			AppLog.logThrowable(ex);
		}

		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		iconLoader = IconSet.create(context);

		toolbar = (Toolbar) findViewById(R.id.toolBar);
		fileListView = (ListView) findViewById(R.id.listview);
		emptyView = (TextView) findViewById(R.id.emptyView);
		fileListView.setEmptyView(emptyView);

		viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
		searchListView = (ListView) findViewById(R.id.searchListview);
		pathScrollView = (HorizontalScrollView) findViewById(R.id.pathHorzSv);
		pathContainer = (LinearLayout) findViewById(R.id.pathContainerLayout);
		pathInfoLayout = findViewById(R.id.pathInfoLayout);
		filterIcon = (ImageView) findViewById(R.id.filterIconIv);
		unzipFolderText = (TextView) findViewById(R.id.unzipFolderTv);
		unzipFolderButton = (Button) findViewById(R.id.unzipFolderBtn);
		unzipFolderLayout = (ViewGroup) findViewById(R.id.unzipFolderLayout);
		useCurrentFolderText = (TextView) findViewById(R.id.useCurrentFolderTv);
		useCurrentFolderCheck = (CheckBox) findViewById(R.id.useCurrentFolderChk);
		useCurrentFolderCheck.setOnClickListener(this);
		textColors = useCurrentFolderText.getTextColors();
		bottomOptionLayout = (ViewGroup) findViewById(R.id.bottomOptLayout);

		progressLayout = (ViewGroup) findViewById(R.id.progressLayout);
		progressLayout.setVisibility(View.GONE);
		progressContainer = (ViewGroup) findViewById(R.id.progressContainer);
		progressContainer.setVisibility(View.GONE);
		progressBackView = (ViewGroup) findViewById(R.id.progressBackView);
		infoText1 = (TextView) findViewById(R.id.infotext1);
		progressBar1 = (ProgressBar) findViewById(R.id.progress1);
		infoText2 = (TextView) findViewById(R.id.infotext2);
		progressBar2 = (ProgressBar) findViewById(R.id.progress2);

		okButton = (Button) findViewById(R.id.okBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		selectAllButton = (ImageButton) findViewById(R.id.selectAllBtn);
		unselectButton = (ImageButton) findViewById(R.id.unSelectBtn);

		charsetText = (TextView) findViewById(R.id.charsetTv);
		charsetSpinner = (Spinner) findViewById(R.id.spinner);

		filterInputLayout = findViewById(R.id.filterInputLayout);
		filterInputLayout.setVisibility(View.GONE);
		filterEditText = (EditText) findViewById(R.id.filterEd);
		filterClearIcon = (ImageView) findViewById(R.id.filterDelIv);

		// progress back
		try {
			TypedValue typedValue = new TypedValue();
			// Copies the theme's window background colour onto the panel behind the extraction
			// progress.
			if (context.getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true)) {
				int targetColor = typedValue.data;
				progressBackView.setBackgroundColor(targetColor);
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}

		ArrayList<String> dlspinnerList = new ArrayList<String>();
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, dlspinnerList);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		List<String> encodingList = Arrays.asList(context.getResources().getStringArray(R.array.ftpencoding));
		dlspinnerList.addAll(encodingList);

		charsetSpinner.setAdapter(spinnerAdapter);
		charsetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View view, int position, long id) {
				// A new encoding clears allEntries and reloads from the root with re-decoding
				// turned on, since every name and the header list may change; an open search is
				// collapsed because its results came from the old names.
				if (charsetIndex != position) {
					charsetIndex = position;
					charset = ZipPreference.stripParentheses((String) charsetSpinner.getSelectedItem());
					allEntries.clear();
					navigateTo("", true);
					if (isSearchExpanded()) {
						searchView.onActionViewCollapsed();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView arg0) {
			}
		});

		// charset index
		int index = 0;
		// Selects the first spinner item whose text contains charset, or item 0 when none does.
		for (int i = 0; i < encodingList.size(); i++) {
			if (encodingList.get(i).contains(charset)) {
				index = i;
				break;
			}
		}
		charsetIndex = index;
		charsetSpinner.setSelection(index);

		// workfolder
		String workDir = AppPrefs.getStringPref(context, "Pref_ZipPreview_WorkDir");
		// Falls back to a Temp folder on external storage when no work folder is saved or the
		// saved one is missing, not a directory or not writable.
		if (workDir == null || workDir.length() == 0) {
			workDir = Environment.getExternalStorageDirectory() + "/Temp";
		} else {
			File folder = new File(workDir);
			if (!folder.exists() || !folder.isDirectory() || !folder.canWrite()) {
				workDir = Environment.getExternalStorageDirectory() + "/Temp";
			}
		}
		workFolder = new File(workDir);
		unzipFolderText.setText(workFolder.getAbsolutePath());

		setupLists();

		if (darkTheme) {
			selectAllButton.setImageResource(R.drawable.selectall_48_black);
			unselectButton.setImageResource(R.drawable.deselect_48_black);
		}

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		selectAllButton.setOnClickListener(this);
		unselectButton.setOnClickListener(this);
		unzipFolderButton.setOnClickListener(this);
		pathInfoLayout.setOnClickListener(this);

		toolbar.setTitle(title);
		setupToolbar();

		// temp folder
		tempFolder = archiveFile.getParentFile();
		// The folder beside the archive is named by FileTypeDetector.makeUniqueNameInFolder from
		// the archive name without its extension.
		String extractFolderName = FileTypeDetector.makeUniqueNameInFolder(ExtensionStripper.stripExtension(archiveFile.getName()), tempFolder);
		tempFolder = new File(tempFolder, extractFolderName);

		// The saved choice sets the checkbox, and the active folder's path gets the highlight
		// colour while the other keeps the default text colours.
		useCurrentFolderCheck.setChecked(ViewerSettings.getInstance().useCurrentFolderForPreview);
		if (ViewerSettings.getInstance().useCurrentFolderForPreview) {
			useCurrentFolderText.setTextColor(ColorUtil.getThemedColor(context, Color.parseColor("#ff80bf00")));
			unzipFolderText.setTextColor(textColors);
		} else {
			unzipFolderText.setTextColor(ColorUtil.getThemedColor(context, Color.parseColor("#ff80bf00")));
			useCurrentFolderText.setTextColor(textColors);
		}
		useCurrentFolderText.setText(tempFolder.getAbsolutePath());
		useCurrentFolderText.setSelected(true);

		// The archive opens only after the views are set up; failure shows the exception message,
		// reports FALSE and dismisses before any receiver or listener is registered.
		try {
			if (zipFile != null) {
				zipFile.close();
			}
			zipFile = new EncryptedZipArchive(archiveFile);
		} catch (Exception e) {
			String emsg = e.getMessage();
			if (emsg != null && emsg.length() > 0) {
				Toasts.showToastDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
			}
			resultCallback.run(Boolean.FALSE);
			dismiss();
			return;
		}

		// media event receiver
		this.mediaReceiver = new MediaEventReceiver();
		// From API 33 the overload with an explicit export flag is used.
		if (Build.VERSION.SDK_INT < 33) {
			context.registerReceiver(mediaReceiver, mediaReceiver.buildMediaFilter());
		} else {
			context.registerReceiver(mediaReceiver, mediaReceiver.buildMediaFilter(), Context.RECEIVER_EXPORTED);
		}

		registerLayoutListener();
		setOnCancelListener(this);
		// First load of the root, without re-decoding names.
		navigateTo("", false);
	}

	/**
	 * Clears the old adapter, which also stops its load through reset, rebuilds the path bar, and
	 * starts a load into a new adapter. The select buttons stay unclickable until that load
	 * finishes. loadDetails becomes EntryLoadTask's showAll.
	 */
	public void navigateTo(String path, boolean loadDetails) {
		backKeyPressed = false;
		if (browseAdapter != null) {
			browseAdapter.clearItems(true);
		}

		selectAllButton.setClickable(false);
		unselectButton.setClickable(false);
		try {
			// The path bar expects a leading "/", so "a/b/" is shown as "/a/b/".
			buildPathBar(!path.startsWith("/") ? "/" + path : path);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}

		browseAdapter = new BrowseAdapter(path);
		currentAdapter = browseAdapter;
		fileListView.setAdapter(browseAdapter);
		EntryLoadTask task = new EntryLoadTask(fileListView, browseAdapter, loadDetails);
		task.startTask(new Void[]{null});
	}

	/**
	 * Chooses a viewer from the detected type. Exact types are tested first, then the category in
	 * the upper bits: fileType & 0xf0 maps 49 (0x31) to 48.
	 */
	public void openFile(File file) {
		StringBuilder builder = new StringBuilder();
		int fileType = FileTypeDetector.getFileTypeAndExtension(file, builder);

		if (fileType == 32) {
			FileIntentUtils.openFlashFile(context, file, true);
		} else {
			int category = fileType & 0xf0;
			if (category == 16) {
				FileIntentUtils.openImage(context, file, true);
			} else if (category == 48) {
				FileIntentUtils.openAudioFile(context, file, true);
			} else if (category == 64) {
				FileIntentUtils.openVideo(context, file, true);
			} else if (fileType == 96 || fileType == 97) {
				FileIntentUtils.openTextFile(context, file, true);
			} else if (category == 96) {
				FileIntentUtils.openOfficeFile(context, file, fileType, true);
			} else if (fileType == 33) {
				FileIntentUtils.openPdf(context, file, true);
			} else if (fileType == 35) {
				FileIntentUtils.openApkInstaller(context, file, false);
			} else if (fileType == 36) {
				FileIntentUtils.openFile(context, file, false);
			} else {
				// Unmatched types open through the chooser, unless text opening is enabled and the
				// extension is a code file; then the encoding is detected first.
				if (ViewerSettings.getInstance().openWithText && FileIntentUtils.isCodeFile(builder.toString())) {
					checkEncodingThenOpen(file);
					return;
				}
				FileIntentUtils.openWithChooser(context, file, false);
			}
		}
	}

	/**
	 * Checks the file encoding and opens it.
	 */
	void checkEncodingThenOpen(final File file) {
		// Stops any earlier check, so only the latest file opens. The result is dropped after
		// dismissal, and an empty encoding opens nothing.
		if (encodingTask != null) {
			encodingTask.stopTask();
		}
		encodingTask = new EncodingCheckerTask(context, file, new ResultCallback() {
			public void onResult(String encoding) {
				if (dismissed) {
					return;
				}
				if (StringUtils.isNotEmpty(encoding)) {
					FileIntentUtils.openTextFile(context, file, encoding, true);
				}
			}

			@Override
			public void run(Object result) {
				onResult((String) result);
			}
		});
		encodingTask.startCheck();
	}

	/**
	 * Starts action mode only when none is active, then refreshes the title with the adapter's
	 * tick count. actionMode is assigned in onCreateActionMode, not here.
	 */
	protected void startActionMode(final FileListAdapter adapter) {
		if (actionMode == null) {
			toolbar.startActionMode(new ActionMode.Callback() {
				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					return false;
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					actionMode = mode;
					return true;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					// Ending action mode by any route unticks the adapter it was started for.
					actionMode = null;
					if (adapter != null) {
						adapter.clearSelections();
					}
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}
			});
		}
		if (adapter != null) {
			int count = adapter.countSelected();
			updateTitle(count);
		}
	}

	/**
	 * Returns whether a mode was active, which lets the back key treat ending it as a handled
	 * press.
	 */
	private boolean finishActionMode() {
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
			if (currentAdapter != null) {
				currentAdapter.clearSelections();
			}
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds the breadcrumb row from a slash-separated folder. Each non-empty segment adds one
	 * crumb holding the path up to it, and an empty result shows a single "/" crumb for the root.
	 */
	private void buildPathBar(String folder) {
		pathContainer.removeAllViews();
		ArrayList<File> list = new ArrayList<File>();
		if (folder.length() > 0) {
			// Normalize path
			StringBuilder pbuilder = new StringBuilder();
			StringTokenizer2 str = new StringTokenizer2(folder, "/");
			while (str.hasMoreTokens()) {
				String token = str.nextToken();
				if (StringUtils.isNotEmpty(token)) {
					if (pbuilder.length() > 0) {
						pbuilder.append("/" + token);
						list.add(new File(pbuilder.toString()));
					} else {
						pbuilder.append("/" + token);
						list.add(new File(token));
					}
				} else {
					if (list.size() == 0) {
						list.add(new File("/"));
					}
					pbuilder.append("/" + token);
				}
			}
		}

		if (list.size() == 0) {
			list.add(new File("/"));
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < list.size(); ++i) {
			File file = list.get(i);
			View child = inflater.inflate(R.layout.file_browser_include_address_item, null);
			ImageView rightArrowIv = (ImageView) child.findViewById(R.id.rightArrowIv);
			ImageView iconIv = (ImageView) child.findViewById(R.id.iconIv);
			TextView nameTv = (TextView) child.findViewById(R.id.nameTv);
			String name = file.getName();
			if (TextUtils.isEmpty(name)) {
				name = file.getPath();
			}
			nameTv.setText(name);
			iconIv.setVisibility(View.GONE);
			if (i == 0) {
				rightArrowIv.setVisibility(View.GONE);
			}

			child.setTag(file);
			// A crumb's path becomes the navigateTo form: leading "/" removed and a trailing "/"
			// added, so "/a/b" gives "a/b/" and "/" gives "" for the root.
			child.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getTag() != null && v.getTag() instanceof File) {
						String folder = ((File) v.getTag()).getPath();
						if (folder.startsWith("/")) {
							folder = folder.substring(1);
						}
						if (folder.length() > 0 && !folder.endsWith("/")) {
							folder += "/";
						}
						navigateTo(folder, false);
					}
				}
			});

			// Only the last crumb, the folder being shown, gets the highlight colour.
			boolean lastItem = (i == (list.size() - 1)) ? true : false;
			if (lastItem) {
				nameTv.setTextColor(0xff3c9b6f);
			}
			ViewUtil.setSelectableBackground(child, getContext());
			pathContainer.addView(child);
		}

		// Posted so the scroll happens after the new crumbs are laid out, keeping the deepest
		// crumb in view.
		pathScrollView.post(new java.lang.Runnable() {
			@Override
			public void run() {
				pathScrollView.fullScroll(View.FOCUS_RIGHT);
			}
		});
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (browseAdapter != null) {
			browseAdapter.clearItems(true);
		}
		if (searchAdapter != null) {
			searchAdapter.clearItems(true);
		}
		if (wakeLockHeld.get()) {
			releaseWakeLock();
		}
		resultCallback.run(null);
	}

	@Override
	public void onClick(View view) {
		if (okButton == view) {
			if (currentAdapter == null || currentAdapter.getCount() == 0) {
				return;
			}
			int selcount = currentAdapter.countSelected();
			if (selcount > 0) {
				File targetFolder = useCurrentFolderCheck.isChecked() ? tempFolder : workFolder;
				String msg = context.getString(R.string.want_to_extract_checked_file) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is), targetFolder.getAbsolutePath()) + ")";
				DialogHelper.showYesNoDialog(context, context.getString(R.string.confirm), msg, new ResultCallback() {
					public void onResult(Boolean result) {
						if (result != null && result == true) {
							// With mode 80, confirming also saves the spinner's charset when it
							// differs from the one in use.
							if (mode == 80) {
								String selectedCharset = ZipPreference.stripParentheses((String) charsetSpinner.getSelectedItem());
								if (charset.equals(selectedCharset) == false) {
									charset = selectedCharset;
									ViewerSettings.getInstance().encoding = charset;
									AppPrefs.getInstance().putZipEncoding(context, ViewerSettings.getInstance().encoding);
								}
							}
							if (extractTask != null) {
								extractTask.cancelTask();
								extractTask = null;
							}
							ArrayList<ArchiveEntry> typeEntries = new ArrayList<ArchiveEntry>();
							boolean encryptedExist = false;
							// Collects ticked rows in display order and notes any encrypted one;
							// the task sorts them by archive order before extracting.
							for (int i = 0; i < currentAdapter.getCount(); i++) {
								ArchiveEntry ad = (ArchiveEntry) currentAdapter.getItem(i);
								if (ad != null && ad.checked == true) {
									typeEntries.add(ad);
									if (!encryptedExist && ad.encrypted == true) {
										encryptedExist = true;
									}
								}
							}
							if (typeEntries.size() > 0) {
								if (encryptedExist && TextUtils.isEmpty(password)) {
									askPasswordAndExtract(typeEntries, false);
								} else {
									extractTask = new ExtractTask(false);
									extractTask.sortAndSetEntries(typeEntries);
									extractTask.startTask(new Void[]{null});
								}
							}
						}
					}

					@Override
					public void run(Object result) {
						onResult((Boolean) result);
					}
				});
			} else {
				DialogHelper.showAlertDialogByResource(context, R.string.notice, R.string.no_selected_file, new ResultCallback() {
					public void onResult(Boolean value) {
					}

					@Override
					public void run(Object result) {
						onResult((Boolean) result);
					}
				});
			}
		} else if (cancelButton == view) {
			resultCallback.run(Boolean.FALSE);
			dismiss();
		} else if (selectAllButton == view) {
			if (currentAdapter != null) {
				currentAdapter.selectAll();
				startActionMode(currentAdapter);
			}
		} else if (unselectButton == view) {
			if (currentAdapter != null) {
				currentAdapter.clearSelections();
				finishActionMode();
			}
		} else if (unzipFolderButton == view) {
			String currentPath = workFolder.getAbsolutePath();
			// Only an existing, writable directory is accepted; it becomes the work folder and is
			// saved for later dialogs.
			CmdBrowserDialog.createDialogWithRoot(context, context.getString(R.string.fav_select_folder), currentPath, 4, "", new File("/"), false, new ResultCallback() {
				@Override
				public void run(Object result) {
					run((String[]) result);
				}

				public void run(String[] results) {
					if (results != null) {
						if (results.length >= 1) {
							File file = new File(results[0]);
							if (file.exists() && file.isDirectory() && file.canWrite()) {
								unzipFolderText.setText(results[0]);
								workFolder = file;
								AppPrefs.putStringPref(context, "Pref_ZipPreview_WorkDir", results[0]);
							} else {
								Toasts.showToastDuration(context, context.getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
							}
						}
					}
				}
			});
		} else if (view != pathInfoLayout) {
			if (view == filterClearIcon) {
				filterEditText.setText("");
			} else if (useCurrentFolderCheck == view) {
				// Saves the choice in ViewerSettings, which onCreate reads next time, and moves
				// the highlight to the active folder's path.
				ViewerSettings.getInstance().useCurrentFolderForPreview = useCurrentFolderCheck.isChecked();
				if (ViewerSettings.getInstance().useCurrentFolderForPreview) {
					useCurrentFolderText.setTextColor(ColorUtil.getThemedColor(context, Color.parseColor("#ff80bf00")));
					unzipFolderText.setTextColor(textColors);
				} else {
					unzipFolderText.setTextColor(ColorUtil.getThemedColor(context, Color.parseColor("#ff80bf00")));
					useCurrentFolderText.setTextColor(textColors);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (extractTask != null && extractTask.isRunning()) {
				extractTask.cancelTask();
				extractTask = null;
				return true;
			}
			if (isSearchExpanded()) {
				searchView.onActionViewCollapsed();
				return true;
			} else if (finishActionMode()) {
				return true;
			} else if (browseAdapter.getCount() > 0) {
				ArchiveEntry ad = (ArchiveEntry) browseAdapter.getItem(0);
				if (ad != null && "..".equals(ad.path)) {
					navigateTo(ad.getParentPath(), false);
					return true;
				}
			}

			if (!backKeyPressed) {
				backKeyPressed = true;
				Toasts.showResToastDuration(context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
				return true;
			} else {
				break;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			backKeyPressed = false;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * An empty answer clears password, shows the prompt text as a toast and extracts nothing;
	 * otherwise a new task extracts the given entries with the new password.
	 */
	private void askPasswordAndExtract(final ArrayList<ArchiveEntry> entries, final boolean singleFile) {
		String message = context.getString(R.string.msg_inputpassword) + "\n" + context.getString(R.string.msg_archive_file_is_protected_password);
		DialogHelper.showPasswordDialogWithOptions(context, context.getString(R.string.title_inputpassword), message, "", "", true, new ResultCallback() {
			public void onResult(String newpassword) {
				try {
					if (TextUtils.isEmpty(newpassword)) {
						password = "";

						Toasts.showToastDuration(context, context.getString(R.string.msg_inputpassword), Toast.LENGTH_SHORT);
						return;
					}
					password = newpassword;
					extractTask = new ExtractTask(singleFile);
					extractTask.sortAndSetEntries(entries);
					extractTask.startTask(new Void[]{null});
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}

			@Override
			public void run(Object result) {
				onResult((String) result);
			}
		});
	}

	/**
	 * Matches file names in allEntries against the query. cancelled ends the scan early, and
	 * hideResults keeps the list on screen unchanged when the search is stopped.
	 */
	private class FilterSearchTask extends CommonTask {
		private boolean cancelled = false;
		private boolean hideResults = false;

		protected Void filterInBackground(String... params) {
			if (dismissed) {
				return null;
			}
			try {
				searchAdapter.filteredItems.clear();

				String queryText = params[0];
				queryText = queryText.trim().toLowerCase();
				if (queryText == null || queryText.length() <= 0) {
					cancelled = true;
					return null;
				}
				for (int i = 0; i < allEntries.size(); i++) {
					if (dismissed || cancelled) {
						break;
					}
					ArchiveEntry ad = allEntries.get(i);
					if (ad.isFolder == true) {
						continue;
					}
					// Only the part after the last "/" is matched, case-insensitively: query "rep"
					// finds "docs/Report.txt", while "doc" does not match "docs/x.txt".
					int slashPos = ad.displayName.lastIndexOf("/");
					String fileName = ad.displayName;
					if (slashPos >= 0 && ad.displayName.length() > (slashPos + 1)) {
						fileName = ad.displayName.substring(slashPos + 1);
					}
					if (fileName.toLowerCase().contains(queryText)) {
						searchAdapter.filteredItems.add(allEntries.get(i));
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			return null;
		}

		/**
		 * Sets the flags before cancel, so both the scan loop and onPostExecute see them.
		 */
		public void stopSearch(boolean hideResults) {
			cancelled = true;
			this.hideResults = hideResults;
			cancel(true);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return filterInBackground((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((Void) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (dismissed) {
				cancelled = true;
				cancel(true);
			}
		}

		/**
		 * Publishes filteredItems into the visible list unless the dialog is gone, the task was
		 * cancelled or results are hidden. A query that turned out empty clears the list.
		 */
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			if (dismissed || isCancelled()) {
				return;
			}
			if (hideResults) {
				return;
			}
			if (cancelled) {
				searchAdapter.filteredItems.clear();
			}

			searchAdapter.items.clear();
			searchAdapter.items.addAll(searchAdapter.filteredItems);
			searchAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The search view counts as expanded while it is not iconified.
	 */
	private synchronized boolean isSearchExpanded() {
		return (searchView != null) && !searchView.isIconified();
	}

	/**
	 * Cancels the previous search before posting the runnable, so at most one delayed run and one
	 * task exist at a time.
	 */
	private synchronized void startSearch(String queryText) {
		cancelSearch(true);
		searchKeyword = queryText;
		filterEditText.postDelayed(searchRunnable, 500);
		searching.set(true);
	}

	/**
	 * Removes a pending runnable and stops a running task; hideResults decides whether that task
	 * may still change the visible list.
	 */
	private synchronized void cancelSearch(boolean hideResults) {
		filterEditText.removeCallbacks(searchRunnable);
		if (searchTask != null) {
			searchTask.stopSearch(hideResults);
			searchTask = null;
		}
		searching.set(false);
	}

	@Override
	protected void onStop() {
		super.onStop();

		dismissed = true;
		cancelSearch(true);
		if (zipFile != null) {
			zipFile.close();
		}
		if (extractTask != null) {
			extractTask.cancelTask();
			extractTask = null;
		}

		if (browseAdapter != null) {
			browseAdapter.clearItems(true);
		}
		if (searchAdapter != null) {
			searchAdapter.clearItems(true);
		}
		allEntries.clear();
		if (this.mediaReceiver != null) {
			context.unregisterReceiver(this.mediaReceiver);
			this.mediaReceiver = null;
		}
		if (wakeLockHeld.get()) {
			releaseWakeLock();
		}

		try {
			getWindow().setSoftInputMode(savedSoftInputMode);
		} catch (Exception ex) {
			AppLog.logThrowable(ex);
		}

		unregisterLayoutListener();
		if (refreshNeeded) {
			refreshNeeded = false;
			EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.RefreshFileBrowser));
		}
	}

	/**
	 * Closes the dialog when storage holding the archive may vanish: eject, removal, unmount or
	 * sharing.
	 */
	private class MediaEventReceiver extends BroadcastReceiver {
		public IntentFilter buildMediaFilter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_SHARED);
			// Media broadcasts carry a file URI, so without this scheme the filter would match
			// none of them.
			filter.addDataScheme("file");
			return filter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.logDebug("ZipPreViewDialog", "Received MEDIA event: " + intent);
			// Acts only while showing, and not while the owning activity is finishing. A failed
			// dismiss is logged and the caller still gets null.
			if (Zip4jPreviewDialog.this.isShowing()) {
				if (Zip4jPreviewDialog.this.context != null && Zip4jPreviewDialog.this.context instanceof Activity
						&& ((Activity) Zip4jPreviewDialog.this.context).isFinishing()) {
					return;
				}
				try {
					Zip4jPreviewDialog.this.dismiss();
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				Zip4jPreviewDialog.this.resultCallback.run(null);
			}
		}
	}

}
