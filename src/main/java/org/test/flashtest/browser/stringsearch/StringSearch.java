/*
 * Activity that greps text files under the configured folders for a query and lists the matching
 * lines. onCreate loads SearchSettings and closes when the folder or extension list is empty. It
 * compiles the query into pattern, escaped unless regex mode is on and retried with wildcards
 * bracketed after a syntax error, then starts SearchTask. The task walks the folders on a
 * background thread, filters files by extension, reads them line by line and publishes SearchHit
 * batches that the UI thread appends to results, which both threads lock on. A tap opens
 * LargeTextFileViewer at the hit's line; a long press offers a details dialog filled by
 * FileInfoLoader.
 */
package org.test.flashtest.browser.stringsearch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import search.SearchHit;
import app.searchsettings.SearchSettings;
import app.searchsettings.SearchSettingsStore;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CharsetDetector;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.ViewUtil;

@Deprecated
public class StringSearch extends MyAppCompatActivity implements GrepView.GrepCallback {
	
	/**
	 * Wraps each *, + and ? in a character class so it matches literally, e.g. "a*b" becomes
	 * "a[*]b"; every other character, backslashes included, passes through unchanged.
	 */
	public static String quoteWildcards(String query) {
		StringBuilder builder = new StringBuilder();
		int qlen = query.length();
		for (int i = 0; i < qlen; i++) {
			char ch = query.charAt(i);
			if ("*+?".indexOf(ch) >= 0) {
				builder.append('[');
				builder.append(ch);
				builder.append(']');
			}
			else {
				builder.append(ch);
			}
		}
		return builder.toString();
	}

	/**
	 * Puts a backslash before each of . ^ $ [ ] { } * + ? | ( ) and backslash, so a plain-text query
	 * compiles as a literal, e.g. "a.b" becomes "a\.b".
	 */
	public static String escapeRegex(String query) {
		StringBuilder builder = new StringBuilder();
		int qlen = query.length();
		for (int i = 0; i < qlen; i++) {
			char ch = query.charAt(i);
			if (".^$[]{}*+?|()\\".indexOf(ch) >= 0) {
				builder.append('\\');
			}
			builder.append(ch);
		}
		return builder.toString();
	}
	
	/**
	 * Colours every match of pat in input. Each search resumes at the previous match's end, or one
	 * past an empty match, which gets no colour. On an
	 * exception the spans added so far are kept and the string is still returned.
	 */
	public static SpannableString highlightMatches(CharSequence input, Pattern pat, int foregroundColor, int backgroundColor) {
		SpannableString s = new SpannableString(input);
		Matcher m = pat.matcher(input);
		int pos = 0;
		try {
			while (m.find(pos)) {
				int start = m.start();
				pos = m.end();
				// An empty match, as from "x*", would be found at the same spot forever. pos steps
				// one past it instead, and at the end of input there is nothing left to scan.
				if (start == pos) {
					if (pos >= input.length()) {
						break;
					}
					pos++;
					continue;
				}
				s.setSpan(new BackgroundColorSpan(backgroundColor), start, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				s.setSpan(new ForegroundColorSpan(foregroundColor), start, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		catch (Exception e) {
			AppLog.logThrowable(e);
		}
		return s;
	}

	private GrepView grepView;
	private GrepView.GrepAdapter adapter;
	/**
	 * Backing list of the adapter. Rows are added only in addResults on the UI thread, and the
	 * list is also the monitor SearchTask holds around matchCount and result updates.
	 */
	private ArrayList results;
	
	private SearchTask searchTask;
	/**
	 * Filled in onCreate from the settings; extensions are stored lowercased so searchFile can
	 * compare them with lowercased file names.
	 */
	public ArrayList targetDirs = new ArrayList();
	public ArrayList targetExtensions = new ArrayList();
	private String query;
	/**
	 * Charset name from the intent's extra_character_set; when empty or null, searchFile detects a
	 * charset for each file.
	 */
	private String characterSet = "";
	
	private SearchSettings settings;
	/**
	 * Compiled once in onCreate and then read by the search thread for matching and by the adapter
	 * for highlighting.
	 */
	private Pattern pattern;
	
	private ContextMenuDialog contextMenu;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileIntentUtils.applyLanguage(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		settings = SearchSettingsStore.load(this);
		
		setContentView(R.layout.string_search_result);
		// set title
		setTitle(R.string.string_search);

		// With no folders or no extensions there is nothing to scan, so the activity closes with a
		// toast before the list is wired up.
		if (settings.directories.size() == 0) {
			Toasts.showResToastDuration(getApplicationContext(), R.string.search_no_target_dir, Toast.LENGTH_LONG);
			finish();
			return;
		}
		if (settings.extensions.size() == 0) {
			Toasts.showResToastDuration(getApplicationContext(), R.string.search_no_target_ext, Toast.LENGTH_LONG);
			finish();
			return;
		}
		for (String s : settings.extensions) {
			targetExtensions.add(s.toLowerCase());
		}
		targetDirs.addAll(settings.directories);

		grepView = (GrepView)findViewById(R.id.DicView01);
		ViewUtil.setListSelector(grepView, this);

		results = new ArrayList();
		adapter = new GrepView.GrepAdapter(getApplicationContext(), R.layout.string_search_list_row, R.id.DicView01, results);
		grepView.setAdapter(adapter);
		grepView.setCallback(this);

		Intent intent = getIntent();
		if (intent != null) {
			// Only an ACTION_SEARCH intent starts a search; any other intent leaves the empty list
			// on screen.
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				Bundle bundle = intent.getExtras();
				query = bundle.getString(SearchManager.QUERY);
				characterSet = bundle.getString("extra_character_set");
				if (query != null && query.length() > 0) {
					setTitle("\"" + query + "\"" + " - " + getString(R.string.string_search));

					String _query = query;
					// Outside regex mode the query is escaped so it matches as plain text, e.g.
					// "1+1" becomes "1\+1".
					if (!settings.useRegex) {
						_query = escapeRegex(_query);
					}
					if (settings.ignoreCase) {
						try {
							// UNICODE_CASE makes the case-insensitive match fold non-ASCII letters
							// too.
							pattern = Pattern.compile(_query, Pattern.UNICODE_CASE | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
						} catch(PatternSyntaxException e) {
							AppLog.logThrowable(e);
							// retry with *, + and ? taken literally
							_query = quoteWildcards(_query);
							try {
								pattern = Pattern.compile(_query, Pattern.UNICODE_CASE | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
							} catch(PatternSyntaxException e2) {
								AppLog.logThrowable(e2);
								if (e2.getMessage() != null) {
									Toasts.showToastDuration(this, e2.getMessage(), Toast.LENGTH_SHORT);
									finish();
									return;
								}
							}
						}
					} else {
						try {
							pattern = Pattern.compile(_query);
						} catch(PatternSyntaxException e) {
							AppLog.logThrowable(e);
							// retry with *, + and ? taken literally
							_query = quoteWildcards(_query);
							try {
								pattern = Pattern.compile(_query);
							} catch(PatternSyntaxException e2) {
								AppLog.logThrowable(e2);
								if (e2.getMessage() != null) {
									Toasts.showToastDuration(this, e2.getMessage(), Toast.LENGTH_SHORT);
									finish();
									return;
								}
							}
						}
					}					

					// The search runs only while external storage is mounted; otherwise the
					// activity closes.
					String state = Environment.getExternalStorageState();
					if (Environment.MEDIA_MOUNTED.equals(state)) {
						ArrayList list = results;
						// Removing the list from itself empties it before the new search fills it.
						list.removeAll(list);
						// The adapter needs the same pattern and the configured colours and size
						// to highlight matches in each row.
						adapter.setSearchParams(pattern, settings.foregroundColor, settings.backgroundColor, settings.textSize);
						searchTask = new SearchTask();
						searchTask.startTask(new String[]{query});
					}
					else {
						finish();
					}
				}
				else {
					finish();
				}
			}
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (contextMenu != null) {
			contextMenu.reset();
			contextMenu = null;
		}
	}
	
	@Override
	public void onEntryClick(int position) {
		try {
			// lineNumber is the 1-based count from searchFile, and the raw query goes along so the
			// viewer can find the match. Any exception is logged so a bad position does nothing.
			SearchHit hit = (SearchHit)grepView.getAdapter().getItem(position);
			if (hit != null) {
				Toasts.showToastDuration(this, hit.file.getAbsolutePath(), Toast.LENGTH_SHORT);
				Intent intent = new Intent(this, LargeTextFileViewer.class);
				intent.putExtra("path", hit.file.getAbsolutePath());
				intent.putExtra("query", query);
				intent.putExtra("line", hit.lineNumber);
				startActivity(intent);
			}
		}
		catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	private ProgressDialog progressDialog = null;

	/**
	 * This is the activity's details spinner, separate from SearchTask's own progressDialog.
	 * FileInfoDisplay calls it on the UI thread.
	 */
	final void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void loadFileInfo(SearchHit hit) {
		// A non-null progressDialog means a details load is still running, so a second request is
		// dropped until dismissProgress clears it.
		if (progressDialog == null) {
			progressDialog = ProgressDialogs.createProgressDialog(this);
		} else {
			return;
		}
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.reading_a_file));
		// Not cancellable, so the spinner stays until FileInfoDisplay dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
		ImageViewerApp.getTaskExecutor().execute(new FileInfoLoader(this, hit));
	}

	private void showItemMenu(final SearchHit hit) {
		final File file = hit.file;
		// A file removed since the search gets no menu. Picking item 0, the details entry, starts
		// loadFileInfo.
		if (file.exists() == false) {
			return;
		}

        CharSequence[] items = { getString(R.string.popup_menitem_detail) };

		AlertDialog.Builder ab = new RoundCornerAlertDialogBuilder(this);
		ab.setTitle(file.getName());
		ab.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					loadFileInfo(hit);
				}
			}
		});
		ab.create().show();
	}

	@Override
	public boolean onEntryLongClick(int position) {
		try {
			SearchHit hit = (SearchHit)grepView.getAdapter().getItem(position);
			if (hit != null) {
				showItemMenu(hit);
			}
			// The long press is consumed even when the hit is null; false comes only from an
			// exception.
			return true;
		}
		catch (Exception e) {
			AppLog.logThrowable(e);
			return false;
		}
	}

	public final String wakeLockTag = "zipper:StringSearch";
	private boolean keepScreenOn = true;
	private PowerManager.WakeLock wakeLock;
	
	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			if (keepScreenOn) {
				wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
			} else {
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
			}
			// Not reference counted, so one release frees the lock however many times acquire ran.
			wakeLock.setReferenceCounted(false);
		}
		// get a wakelock to prevent CPU sleep.
		wakeLock.acquire();
	}

	@Override
	public void onBackPressed() {
		try {
			// stopTask only sets the flag that the read loop in searchFile checks. If
			// super.onBackPressed throws, finish closes the activity instead.
			if (searchTask != null) {
				searchTask.stopTask();
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}

		try {
			super.onBackPressed();
		} catch (Exception e) {
			AppLog.logThrowable(e);
			finish();
		}
	}

	/**
	 * Background search driven by startTask. onPreExecute shows a cancellable spinner and takes a
	 * wake lock, and doInBackground walks targetDirs. onProgressUpdate appends published hits, and
	 * onPostExecute or onCancelled ends in finishSearch.
	 */
	class SearchTask extends CommonTask {
		private ProgressDialog progressDialog;
		/**
		 * Set on the UI thread by stopTask and the cancel listener, and read by the search
		 * thread's line loop.
		 */
		private boolean cancelled;
		/**
		 * filesScanned counts files whose extension passed; matchCount counts matching lines over
		 * the whole search, and passing 1000 ends it.
		 */
		private int filesScanned = 0;
		private int matchCount = 0;

		public void stopTask() {
			cancelled = true;
		}

		/**
		 * Searches each folder in turn and returns false as soon as a walk reports cancellation or
		 * the match limit. Exceptions and OutOfMemoryError are logged and still yield true.
		 */
		boolean searchTargets(String str) {
			try {
				Iterator iter = targetDirs.iterator();
				while (iter.hasNext()) {
					File file = new File((String)iter.next());
					if (!searchDirectory(file)) {
						return false;
					}
				}
			}
			catch (Exception e) {
				AppLog.logThrowable(e);
			}
			catch (OutOfMemoryError e) {
				AppLog.logThrowable(e);
			}
			return true;
		}


		protected Boolean runSearch(String... args) {
			return searchTargets(args[0]);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runSearch((String[]) params);
		}

		/**
		 * ディレクトリ以下を再帰検索
		 * @return 途中でキャンセルされたなど完了できなかった場合はfalseを返す
		 */
		boolean searchDirectory(File top) {
			if (isCancelled())
				return false;
			if (top == null)
				return false;
			// Breadth-first walk over a queue. Subfolders are queued only when includeSubFolders
			// is on, so with it off only the top folder's own files are read.
			LinkedList dirs = new LinkedList();
			dirs.add(top);
			while (dirs.isEmpty() == false && !isCancelled()) {
				File root = (File)dirs.poll();
				if (root == null)
					continue;
				File[] files = root.listFiles();
				// listFiles gives null for an unreadable folder or an I/O error, and such a folder
				// is skipped.
				if (files == null)
					continue;
				for (File f : files) {
					if (f.isDirectory()) {
						if (settings.includeSubFolders) {
							dirs.add(f);
						}
					}
					else if (f.isFile()) {
						// A false result, from cancellation or the match limit, ends the whole
						// walk at once.
						if (!searchFile(f)) {
							return false;
						}
					}
				}
			}
			return isCancelled() ? false : true;
		}

		/**
		 * 該当ファイルから文字列を検索
		 */
		boolean searchFile(File file) {
			if (isCancelled())
				return false;
			if (file == null)
				return false;
			boolean found = false;
			// A "*" entry sets found but keeps looping, which still accepts the file. "?" accepts
			// names with no dot. Any other entry needs a ".ext" suffix; since the name is
			// lowercased, "txt" accepts "Notes.TXT".
			Iterator iter = targetExtensions.iterator();
			while (iter.hasNext()) {
				String ext = (String)iter.next();
				if (ext.equals("*")) {
					found = true;
					continue;
				}
				if (ext.equals("?")) {
					if (file.getName().indexOf('.') == -1) {
						// match only files without extension
						found = true;
						break;
					}
					continue;
				}
				if (file.getName().toLowerCase().endsWith("." + ext)) {
					found = true;
					break;
				}
			}
			if (!found) {
				// Files with other extensions are skipped, and true lets the walk go on.
				return true;
			}
			InputStream fis = null;
			try {
				// The 64 KiB buffer matches the mark limit below, so reset can rewind after the
				// charset detector reads ahead.
				fis = new BufferedInputStream(new FileInputStream(file), 65536);
				String charsetStr = null;
				if (TextUtils.isEmpty(characterSet)) {
					// mark and reset put the stream back at the first byte, so the reader decodes
					// the whole file after detection.
					fis.mark(65536);
					CharsetDetector cd = new CharsetDetector();
					charsetStr = cd.detectCharset(fis, false);
					fis.reset();
				}
				else {
					charsetStr = characterSet;
				}
				try {
					BufferedReader reader = null;
					if (charsetStr != null) {
						reader = new BufferedReader(new InputStreamReader(fis, charsetStr), 8192);
					} else {
						// A null charset falls back to the platform default.
						reader = new BufferedReader(new InputStreamReader(fis), 8192);
					}
					String lineStr = null;
					Matcher matcher = null;
					Pattern pattern2 = pattern;
					filesScanned++;
					boolean foundMatch = false;
					ArrayList newHits = null;
					int lnum = 0;
					while ((lineStr = reader.readLine()) != null && !cancelled) {
						lnum++;
						if (matcher == null) {
							matcher = pattern2.matcher(lineStr);
						} 
						else {
							matcher.reset(lineStr);
						}
						// Only the first match in a line is checked, so each matching line yields
						// one SearchHit with its 1-based number.
						if (matcher.find()) {
							foundMatch = true;
							synchronized (results) {
								matchCount++;
								if (newHits == null) {
									newHits = new ArrayList();
								}
								newHits.add(new SearchHit(file, lnum, lineStr));
								// The first nine hits are published one by one for quick feedback.
								// From the tenth on, a file's hits collect in newHits and are
								// published together after the file is read.
								if (matchCount < 10) {
									publishProgress((SearchHit[])newHits.toArray(new SearchHit[0]));
									newHits = null;
								}
								if (matchCount > 1000 || cancelled) {
									// stop after more than 1000 matches or on cancel
									break;
								}
							}
						}
					}
					reader.close();
					fis.close();
					if (newHits != null) {
						publishProgress((SearchHit[])newHits.toArray(new SearchHit[0]));
					}
					// A file with no match refreshes the progress text every tenth scanned file; a
					// null publish updates the message but adds no rows.
					if (!foundMatch && (filesScanned % 10 == 0)) {
						publishProgress((SearchHit[])null);
					}
				}
				catch (IOException e) {
					AppLog.logThrowable(e);
				}
			}
			catch (Exception e) {
				AppLog.logThrowable(e);
			}
			finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						AppLog.logThrowable(e);
					}
				}
			}
			// False once more than 1000 matches are counted, so the callers stop; read errors are
			// only logged, and the walk goes on.
			return matchCount <= 1000;
		}

		/**
		 * メインスレッドの後処理
		 */
		protected void finishSearch(Boolean ret) {
			// The wake lock is released first, even when the activity is already finishing.
			releaseWakeLock();
			if (isFinishing()) {
				return;
			}
			try {
				progressDialog.dismiss();
			}
			catch (Exception e) {
				AppLog.logThrowable(e);
			}
			finally {
				progressDialog = null;
			}
			synchronized(results) {
				// new SearchHit() serves as the comparator that orders the final list.
				Collections.sort(results, new SearchHit());
				adapter.notifyDataSetChanged();
			}
			grepView.setSelection(0);
			// Past 1000 matches the limit toast replaces the finished or canceled message.
			if (matchCount > 1000) {
				Toasts.showToastDuration(StringSearch.this, "Search Results limited to " + 1000, Toast.LENGTH_SHORT);
			}
			else {
				Toasts.showResToastDuration(StringSearch.this, ret ? R.string.finished : R.string.canceled, Toast.LENGTH_LONG);
			}
		}

		/**
		 * 処理結果をメインスレッドに渡す
		 * @param hits
		 */
		protected void addResults(SearchHit ... hits) {
			// After cancellation, late progress updates are ignored.
			if (isCancelled()) {
				return;
			}
			// UIスレッド内で実行される
			progressDialog.setMessage(getString(R.string.search_progress, query, matchCount, filesScanned));
			if (hits != null) {
				synchronized(results) {
					for (SearchHit hit : hits) {
						results.add(hit);
					}
					adapter.notifyDataSetChanged();
					// Scrolls to the newest row while results stream in; finishSearch moves back
					// to the top after sorting.
					grepView.setSelection(results.size()-1);
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// false makes finishSearch show the canceled toast unless the match limit was passed.
			finishSearch(false);
		}

		@Override
		protected void onPostExecute(Object result) {
			// UIスレッド内で実行される
			finishSearch((Boolean)result);
		}

		@Override
		protected void onPreExecute() {
			// UIスレッド内で実行される
			cancelled = false;
			progressDialog = ProgressDialogs.createProgressDialog(StringSearch.this);
			progressDialog.setTitle(R.string.searching);
			progressDialog.setMessage(query);
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// The flag is set before cancel so the search thread's read loop stops on its
					// next line.
					cancelled = true;
					try {
						cancel(false);
					} catch (Exception e) {
						AppLog.logThrowable(e);
					} catch (OutOfMemoryError e) {
						AppLog.logThrowable(e);
						SystemUtils.requestGarbageCollection();
					}
					// The wake lock is released as soon as the user cancels, without waiting for
					// finishSearch.
					releaseWakeLock();
				}
			});
			progressDialog.show();
			// The wake lock is held until finishSearch or a cancel, so the device keeps running
			// during a long scan.
			acquireWakeLock();
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			// UIスレッド内で実行される
			addResults((SearchHit[])values);
		}

	}
	
}
