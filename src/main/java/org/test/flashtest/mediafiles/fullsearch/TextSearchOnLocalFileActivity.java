/*
 * Runs a text search over local files and lists each matching line. onCreate reads the search
 * options from the launching intent, compiles them into a Pattern and starts SearchTask. The task
 * walks the target folder or every storage volume breadth-first, reads each chosen file line by
 * line, and collects SearchHits until it is cancelled or passes 1000 matches. When the task ends,
 * the sorted hits replace the adapter's list. Tapping a hit opens it at its line, and a long press
 * offers a details view built by DetailLoader.
 */
package org.test.flashtest.mediafiles.fullsearch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import search.SearchHit;

import app.mount.StorageHelper;

import app.bitmapcache.ViewerSettings;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.stringsearch.GrepView;
import org.test.flashtest.browser.stringsearch.LargeTextFileViewer;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.CharsetDetector;
import org.test.flashtest.util.CommonTask2;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileTypeDetector;
import org.test.flashtest.util.MemoryUtil;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;

@Deprecated
public class TextSearchOnLocalFileActivity extends MyAppCompatActivity implements GrepView.GrepCallback {
	
	/**
	 * Created lazily by acquireWakeLock and set back to null by releaseWakeLock, so a non-null
	 * value means a lock is held.
	 */
	private PowerManager.WakeLock wakeLock;
	
	public final String wakeLockTag = "zipper:TextSearchOnLocalFileActivity";
	/**
	 * Selects a full wake lock, which keeps the screen on, over a partial one; nothing in this
	 * class sets it to false.
	 */
	private boolean keepScreenOn = true;
	
	/**
	 * Progress Dialog
	 */
	private ProgressDialog progressDialog = null;
	
	/**
	 * Minimum gap in milliseconds between progress messages, so searchFile publishes at most about
	 * once a second rather than once per match.
	 */
	private long progressInterval = 1000l;
	
	/**
	 * Time of the last published progress; it starts at 0, so the first match triggers an update
	 * at once.
	 */
	private long lastProgressTime;
	
	private GrepView grepView;
	private GrepView.GrepAdapter adapter;
	/**
	 * Backs the adapter and is filled only in bulk by showResult; during the scan, SearchTask
	 * gathers hits in its own list on the background thread.
	 */
	private ArrayList results;
	public int textSize = 16; 
	public int highlightColor = Color.YELLOW;
	public int textColor = Color.BLACK;
	/**
	 * Compiled once in onCreate and shared by the adapter for highlighting and by searchFile for
	 * matching.
	 */
	private Pattern searchPattern;
	/**
	 * Absolute path of a storage volume's DCIM/.thumbnails folder. searchPaths sets it only when
	 * the target folder is that storage root, and scanDirectory then skips any folder whose path
	 * contains it.
	 */
	private String thumbnailPath;
	
	private SearchTask searchTask = null;
	private FullSearchService.SearchWork searchParams = null;
	
	/**
	 * SearchTask
	 */
	class SearchTask extends CommonTask2 {
		/**
		 * The task's own dialog, separate from the activity's progressDialog, which is used only
		 * for file details.
		 */
		private ProgressDialog progressDialog;
		/**
		 * Both counters are updated on the background thread and read by updateProgress and
		 * showResult. Once matchCount passes 1000, isStopped also reports the task as stopped.
		 */
		private int fileCount=0, matchCount=0;
		/**
		 * Hits are gathered here during the scan, copied to results only in showResult, and then
		 * cleared.
		 */
		private ArrayList matches = new ArrayList();
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A cancelled search still shows whatever hits it had collected.
			showResult(false);
		}

		@Override
		protected void onPreExecute() {
			// Clearing before the scan starts removes the previous search's rows from the list.
			results.clear();
			adapter.notifyDataSetChanged();
			progressDialog = ProgressDialogs.createProgressDialog(TextSearchOnLocalFileActivity.this);
			progressDialog.setTitle(R.string.searching);
			progressDialog.setMessage(searchParams.query);
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			// Cancelling the dialog sets stopRequested even if stopTask throws, which makes
			// showResult report the search as cancelled.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					try {
						stopTask();
					} catch (Exception e) {
						ErrorLogger.logThrowable(e);
					} catch (OutOfMemoryError e) {
						ErrorLogger.logThrowable(e);
						MemoryUtil.requestGarbageCollection();
					} finally {
						stopRequested = true;
					}
					releaseWakeLock();
				}
			});
			progressDialog.show();
			// The wake lock is taken once the dialog shows and is released in showResult or in the
			// cancel listener.
			acquireWakeLock();
		}
		
		@Override
		protected void onProgressUpdate(Object[] values) {
			updateProgress((Void[]) values);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			showResult((Boolean) result);
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return runSearch((String[]) params);
		}
		
		@Override
		protected boolean isStopped() {
			// Besides a cancel, passing 1000 matches stops every loop that polls this check.
			// Because searchFile breaks only after adding the hit, the list holds at most 1001
			// hits.
			return super.isStopped() || matchCount > 1000;
		}
		
		protected Boolean runSearch(String... params) {
			boolean isSuccess = true;
			// Sorting uses SearchHit itself as the Comparator. An OutOfMemoryError is logged and
			// the method still returns true, with whatever hits were gathered, possibly unsorted.
			try {
				isSuccess = searchPaths(params[0]);
				Collections.sort(matches, new SearchHit());
			} catch (OutOfMemoryError e) {
				ErrorLogger.logThrowable(e);
			}
			return isSuccess;
		}
		
		protected void showResult(Boolean isSuccess) {
			// Released before anything else so the lock is dropped even when the activity is gone
			// and the method returns early.
			releaseWakeLock();
			try {
				if (ActivityUtils.isActivityGone(TextSearchOnLocalFileActivity.this)) {
					return;
				}
				
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception e) {
					ErrorLogger.logThrowable(e);
				}
				
				// A cancel takes precedence over the 1000-match cap, which in turn takes
				// precedence over the normal finished message.
				if (this.stopRequested) {
					ToastUtil.showResToastDuration(TextSearchOnLocalFileActivity.this, R.string.canceled, Toast.LENGTH_LONG);
				} else if (matchCount > 1000) {
					ToastUtil.showToastDuration(TextSearchOnLocalFileActivity.this, "Search Results limited to 1000", Toast.LENGTH_SHORT);
				} else {
					ToastUtil.showResToastDuration(TextSearchOnLocalFileActivity.this, R.string.finished, Toast.LENGTH_LONG);
				}
				// Hits are shown even after a cancel or when the cap was reached.
				results.clear();
				results.addAll(matches);
				adapter.notifyDataSetChanged();
				grepView.setSelection(0);
			} finally {
				// Whichever way the method exits, including the early return for a gone activity,
				// the task is marked stopped and matches is emptied.
				this.stopRequested = true;
				matches.clear();
			}
		}
		
		protected void updateProgress(Void... progress) {
			super.onProgressUpdate(progress);
			// Returns without touching the dialog once the task is stopped, since showResult may
			// already have dismissed it and set the field to null.
			if (isStopped()) {
				return;
			}
			// fileCount counts files opened for reading, not files listed, so files that fail to
			// open are not counted.
			progressDialog.setMessage(getString(R.string.search_progress, searchParams.query, matchCount, fileCount));
		}
		
		void searchFile(File file) {
			if (isStopped() || file == null) {
				return;
			}
			BufferedInputStream bis = null;
			try {
				// The 64 KB buffer lets detection read ahead and then rewind with reset. If
				// detection reads past the mark, reset throws; the error is logged and the file is
				// skipped.
				bis = new BufferedInputStream(new FileInputStream(file), 64*1024);
				String charset = searchParams.charset;
				// An empty charset option means the charset is detected per file. A null detection
				// result falls back to the platform default charset.
				if (TextUtils.isEmpty(charset)) {
					bis.mark(64 * 1024);
					CharsetDetector cd = new CharsetDetector();
					charset = cd.detectCharset(bis, false);
					bis.reset();
				}
				try {
					BufferedReader br = null;
					if (charset != null) {
						br = new BufferedReader(new InputStreamReader(bis, charset), 8 * 1024);
					} else {
						br = new BufferedReader(new InputStreamReader(bis), 8 * 1024);
					}
					
					// Line numbers are 1-based. One Matcher is reused across lines through reset
					// instead of being created for each line.
					Pattern pattern = searchPattern;
					fileCount++;
					int ln = 0;
					Matcher matcher = null;
					String line=null;
					while ((line=br.readLine()) != null) {
						if (isStopped()) {
							break;
						}
						ln++;
						if (matcher == null) {
							matcher = pattern.matcher(line);
						} else {
							matcher.reset(line);
						}

						// find reports a line once however many times it matches, so each matching
						// line becomes exactly one SearchHit.
						if (matcher.find()) {
							matchCount++;
							matches.add(new SearchHit(file, ln, line));
							if ((System.currentTimeMillis() - lastProgressTime ) > progressInterval) {
								publishProgress(new Void[0]);
								lastProgressTime = System.currentTimeMillis();
							}
							// Breaking here ends only this file; isStopped then ends the rest of
							// the scan.
							if (matchCount > 1000) {
								break;
							}
						}
						if (isStopped()) {
							break;
						}
					}
					br.close();
					bis.close();
					// This publish after the loop lets the file count advance on screen even for
					// files that had no hits.
					if ((System.currentTimeMillis() - lastProgressTime ) > progressInterval) {
						publishProgress(new Void[0]);
						lastProgressTime = System.currentTimeMillis();
					}
				} catch (IOException e) {
					ErrorLogger.logThrowable(e);
				}
			} catch (Exception e) {
				// Any failure while opening or reading a file, such as a file without read access,
				// is logged and the scan moves on to the next file.
				ErrorLogger.logThrowable(e);
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						ErrorLogger.logThrowable(e);
					}
				}
			}
		}
		
		/**
		 * Walks folders breadth-first with a queue instead of recursion. Each listed file is
		 * searched as soon as its folder has been read.
		 */
		private void scanDirectory(final File pathFile) {
			if (isStopped() || pathFile == null) {
				return;
			}
			File path = null;
			LinkedList<File> dirQueue = new LinkedList<File>();
			dirQueue.add(pathFile);
			File[] files = null;
			while (!dirQueue.isEmpty() && !isStopped()) {
				path = dirQueue.poll();
				if (path == null) {
					continue;
				}
				// The start folder itself is never skipped; only folders below it whose path
				// contains thumbnailPath are.
				if (pathFile != path && StringUtils.isNotEmpty(thumbnailPath)) {
					if (path.getAbsolutePath().contains(thumbnailPath)) {
						continue;
					}
				}
				// With an extension filter, a file passes only if its lowercase name ends with "."
				// plus a listed extension; for example, "notes.TXT" passes for "txt". Folders
				// always pass, so the walk can go deeper.
				if (!searchParams.allFileExt && searchParams.fileExts.size() != 0) {
					files = path.listFiles(new FileFilter() {
						@Override
						public boolean accept(File f) {
							if (f.isFile()) {
								String name = f.getName().toLowerCase();
								for (Object elem : searchParams.fileExts) {
									if (name.endsWith("." + (String) elem)) {
										return true;
									}
								}
							} else if (f.isDirectory()) {
								return true;
							}
							return false;
						}
					});
				} else {
					files = path.listFiles();//If access is denied, it returns null.
				}
				
				if(isStopped()) {
					break;
				}
				if (files == null) {
					continue;
				}
				for (File tmp : files) {
					if(isStopped()) {
						break;
					}
					if (tmp.isDirectory()) {
						// Without includeSubfolder, only the start folder's own files are
						// searched.
						if (searchParams.includeSubfolder) {
							dirQueue.add(tmp);
						}
					} else if (tmp.isFile()) {
						searchFile(tmp);
					}
				}
			}
		}
		
		private boolean searchPaths(String path) {
			StorageHelper.refreshStorageList();
			// thumbnailPath is set only when the target folder has the same canonical path as one
			// of storageVolumes.
			if (!searchParams.allStorage) {
				for (File external : (Vector<File>) ViewerSettings.storageVolumes) {
					if (FileTypeDetector.isSameCanonicalPath(external, new File(searchParams.targetFolder))) {
						File thumbPath = new File(external, "DCIM/.thumbnails");
						thumbnailPath = thumbPath.getAbsolutePath();
						break;
					}
				}
				// A missing target folder gives an empty result, but the method still returns
				// true.
				File pathFile = new File(searchParams.targetFolder);
				if (pathFile.exists()) {
					scanDirectory(pathFile);
				}
			} else {
				// Each storage volume is scanned in turn. thumbnailPath is not set on this branch,
				// so thumbnail folders are searched too.
				for (File external : (Vector<File>) ViewerSettings.storageVolumes) {
					scanDirectory(external);
				}
			}
			return true;
		}
	}
	
	private void loadFileDetails(SearchHit sr) {
		// A request is ignored while a details dialog is pending, so at most one DetailLoader runs
		// at a time; DetailUiUpdater dismisses the dialog and clears the field.
		if (progressDialog == null) {
			progressDialog = ProgressDialogs.createProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.reading_a_file));
			progressDialog.setCancelable(false);
			progressDialog.show();
			// DetailLoader runs on the app's task executor and posts its result back to the UI
			// thread.
			ImageViewerApp.getTaskExecutor().execute(new DetailLoader(this, sr));
		}
	}
	
	private void showItemMenu(final SearchHit sr) {
		final File f = sr.file;
		// Files deleted since the search get no menu.
		if(!f.exists()) {
			return;
		}
		CharSequence menuItem[] = new CharSequence[1];
		menuItem[0] = getString(R.string.popup_menitem_detail);
		
		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(TextSearchOnLocalFileActivity.this);
		builder.setTitle(f.getName())
		.setItems(menuItem, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Index 0 is the only item, the details entry.
				if (which == 0) {
					loadFileDetails(sr);
				}
			}
		});
		builder.create().show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_search_on_localfile_activity);
		setTitle(R.string.string_search);
		
		Intent i = getIntent();
		// When an extra is absent, the defaults are: subfolders included, all storage searched,
		// regex off, case ignored and no extension filter.
		if (i != null) {
			String key = FullSearchService.ExtraKey.SEARCH_WORD.getKey();
			String str = i.getStringExtra(key);
			
			key = FullSearchService.ExtraKey.TARGET_FOLDER.getKey();
			String targetFolder = i.getStringExtra(key);
			
			key = FullSearchService.ExtraKey.INCLUDE_SUBFOLDER.getKey();
			boolean includeSubfolder = i.getBooleanExtra(key, true);
			
			key = FullSearchService.ExtraKey.ALL_STORAGE_SEARCH.getKey();
			boolean allStorageSearch = i.getBooleanExtra(key, true);
			
			key = FullSearchService.ExtraKey.USE_REGULAR_EXP.getKey();
			boolean useRegularExp = i.getBooleanExtra(key, false);
			
			key = FullSearchService.ExtraKey.IGNORE_CASE.getKey();
			boolean ignoreCase = i.getBooleanExtra(key, true);
			
			key = FullSearchService.ExtraKey.ALL_FILE_EXT.getKey();
			boolean allFileExt = i.getBooleanExtra(key, false);
			
			key = FullSearchService.ExtraKey.FILE_EXTS.getKey();
			ArrayList<String> fileExts = i.getStringArrayListExtra(key);
			
			key = FullSearchService.ExtraKey.CHARSET_TEXTOPEN.getKey();
			String charset = i.getStringExtra(key);
			
			searchParams = FullSearchService.SearchWork.createTextSearch(FullSearchService.SearchCommand.TEXT_SEARCH,
							str, targetFolder, includeSubfolder, allStorageSearch,
							useRegularExp, ignoreCase,
							allFileExt, fileExts, 
							charset);
		}
		// Without search options or read access to external storage there is nothing to search, so
		// the activity closes at once.
		if (searchParams == null || !FileTypeDetector.canReadExternalStorage()) {
			finish();
			return;
		}
		
		grepView = (GrepView)findViewById(R.id.DicView01);
		ViewUtil.setListSelector(grepView, this);
		
		results = new ArrayList();
		adapter = new GrepView.GrepAdapter(this, R.layout.string_search_list_row, R.id.DicView01, results);
		grepView.setAdapter(adapter);
		grepView.setCallback(this);
		
		if(StringUtils.isNotEmpty(searchParams.query)) {
			String title = "\"" + searchParams.query + "\"";
			setTitle(title + " - " + getString(R.string.string_search));
			String wildcardString = searchParams.query;
			// Outside regex mode, every regex character is escaped so the query matches literally;
			// for example, "a.b" matches only "a.b".
			if (!searchParams.useRegularExp) {
				wildcardString = escapeRegex(wildcardString);
			}
			
			if (searchParams.ignoreCase) {
				try {
					searchPattern = Pattern.compile(wildcardString, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.MULTILINE);
				} catch (PatternSyntaxException e) {
					ErrorLogger.logThrowable(e);
					String newPattern = escapeWildcards(wildcardString);
					try {
						searchPattern = Pattern.compile(newPattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.MULTILINE);
					} catch (PatternSyntaxException e1) {
						ErrorLogger.logThrowable(e1);
						if (e1.getMessage() != null) {
							ToastUtil.showToastDuration(this, e1.getMessage(), Toast.LENGTH_SHORT);
							this.finish();
							return;
						}
					}
				}
			} else {
				// A case-sensitive search compiles with no flags and uses the same two-step
				// fallback.
				try {
					searchPattern = Pattern.compile(wildcardString);
				} catch (PatternSyntaxException e) {
					ErrorLogger.logThrowable(e);
					String newPattern = escapeWildcards(wildcardString);
					try {
						searchPattern = Pattern.compile(newPattern);
					} catch (PatternSyntaxException e1) {
						ErrorLogger.logThrowable(e1);
						if (e1.getMessage() != null) {
							ToastUtil.showToastDuration(this, e1.getMessage(), Toast.LENGTH_SHORT);
							this.finish();
							return;
						}
					}
				}
			}
			// The adapter highlights with the same pattern the search matches with.
			adapter.setSearchParams(searchPattern, textColor, highlightColor, textSize);
			
			searchTask = new SearchTask();
			// The query is the task's only parameter.
			searchTask.startTask(new String[]{searchParams.query});
		} else {
			this.finish();
		}
	}
	
	/**
	 * Prefixes each of . ^ $ [ ] { } * + ? | ( ) and backslash with a backslash, e.g. "a.b" becomes
	 * "a\.b".
	 */
	private String escapeRegex(String pat) {
		StringBuilder sb = new StringBuilder();
		String re = ".^$[]{}*+?|()\\";
		int len = pat.length();
		for (int i = 0; i < len; i++) {
			char c = pat.charAt(i);
			if (re.indexOf(c) >= 0) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
	
	/**
	 * Wraps each *, + and ? in a character class so it matches literally; for example, "a+b?"
	 * becomes "a[+]b[?]". All other characters, including other regex syntax, are kept as they
	 * are.
	 */
	private String escapeWildcards(String pat) {
		StringBuilder sb = new StringBuilder();
		String re = "*+?";
		int len = pat.length();
		for (int i = 0; i < len; i++) {
			char c = pat.charAt(i);
			if (re.indexOf(c) >= 0) {
				sb.append('[');
				sb.append(c);
				sb.append(']');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	@Override
	public void onBackPressed() {
		// The search is stopped before leaving, and a failure is only logged so that back
		// navigation still happens.
		try {
			if (searchTask != null) {
				searchTask.stopTask();
			}
		} catch (Exception e) {
			ErrorLogger.logThrowable(e);
		}
		try {
			super.onBackPressed();
		} catch (Exception e) {
			ErrorLogger.logThrowable(e);
			// If the default back handling throws, the activity is finished directly.
			finish();
		}
	}
	
	@Override
	public void onEntryClick(int position) {
		try {
			SearchHit sr = (SearchHit) grepView.getAdapter().getItem(position);
			if (sr == null) {
				return;
			}
			ToastUtil.showToastDuration(this, sr.file.getAbsolutePath(), Toast.LENGTH_SHORT);
			Intent i = new Intent(this, LargeTextFileViewer.class);
			// The viewer receives the file path, the query and the hit's line number under the
			// keys "path", "query" and "line".
			i.putExtra("path", sr.file.getAbsolutePath());
			i.putExtra("query", searchParams.query);
			i.putExtra("line", sr.lineNumber);
			
			startActivity(i);
		} catch (Exception e) {
			ErrorLogger.logThrowable(e);
		}
	}
	
	@Override
	public boolean onEntryLongClick(int position) {
		try {
			SearchHit sr = (SearchHit) grepView.getAdapter().getItem(position);
			if (sr != null) {
				showItemMenu(sr);
			}
		} catch (Exception e) {
			ErrorLogger.logThrowable(e);
			return false;
		}
		// Returning true marks the long press as handled; the catch above returns false when
		// showing the menu throws.
		return true;
	}
	
	/**
	 * Called by DetailUiUpdater on the UI thread; the null check makes repeated calls harmless.
	 */
	final void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			// Clearing the field makes the next acquireWakeLock create a new lock.
			wakeLock = null;
		}
	}
	
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (keepScreenOn) {
				wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
			} else {
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
			}
			// The lock is not reference-counted, so a single release undoes any number of acquire
			// calls.
			wakeLock.setReferenceCounted(false);
		}
		// Acquired without a timeout, so it stays held until releaseWakeLock runs from showResult
		// or the cancel listener.
		wakeLock.acquire();
	}
}
