/*
 * Runs file-name and text searches on a background worker, with cancellation. As each intent
 * arrives, onStart turns a search intent into a SearchTask, records it in the shared pendingTasks
 * list and attaches it to the intent under "work_info". A cancel intent marks matching recorded
 * tasks cancelled and removes them from the list. Later, onHandleIntent receives the intents one
 * at a time and hands the attached task to FileSearcher or TextSearcher.
 */
package org.test.flashtest.mediafiles;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import org.dalvero.zipperplus.photocalendar.util.Tokenizer;
import org.test.flashtest.mediafiles.search.FileSearcher;
import org.test.flashtest.mediafiles.search.TextSearcher;
import org.test.flashtest.util.StringUtils;

public class FullSearchService extends IntentService {

	/**
	 * Shared by the cancel and search branches of onStart; every access there is made under the
	 * FullSearchService class lock.
	 */
	private static Vector<SearchTask> pendingTasks = new Vector<SearchTask>();

	/**
	 * Itent 의 action으로 사용할 목록열거형
	 *
	 */
	public static enum SearchAction {
		FILE_SEARCH("file_search"),
		TEXT_SEARCH("text_search"),
		CANCEL("cancel"),
		CANCEL_ALL("cancel_all");

		private String command;

		private SearchAction(String command) {
			this.command = command;
		}

		/**
		 * Returns null for an empty or unknown command, and callers then ignore the intent.
		 */
		public static SearchAction fromCommand(String command) {
			if (StringUtils.isNotEmpty(command)) {
				for (SearchAction e : SearchAction.values()) {
					if (e.command.equals(command)) {
						return e;
					}
				}
			}
			return null;
		}
	}

	public static enum ExtraKey {
		SEARCH_WORD("search_word"),
		TARGET_FOLDER("target_folder"),
		IGNORE_CASE("ignore_case"),
		INCLUDE_SUBFOLDER("include_subfolder"),
		FILE_EXTS("file_exts"),
		CANCEL_COMMAND("cancel_command");

		private String key;

		private ExtraKey(String key) {
			this.key = key;
		}
	}

	/**
	 * Serializable so that it can travel inside the intent as the "work_info" extra.
	 */
	public static class SearchTask implements Serializable {
		public SearchAction action;
		public String searchWord;
		public String targetFolder;
		public boolean includeSubfolder;
		/**
		 * Records whether no target folder was given; in that case includeSubfolder is forced to
		 * true.
		 */
		public boolean targetFolderEmpty;
		public boolean ignoreCase;
		public boolean cancelled;
		public ArrayList<String> fileExts = new ArrayList<String>();

		public SearchTask(SearchAction action, String searchWord, String targetFolder, boolean includeSubfolder, boolean targetFolderEmpty, boolean ignoreCase,
						  ArrayList<String> fileExts) {
			super();
			this.action = action;
			this.searchWord = searchWord;
			this.targetFolder = targetFolder;
			this.includeSubfolder = includeSubfolder;
			this.targetFolderEmpty = targetFolderEmpty;
			this.ignoreCase = ignoreCase;
			this.fileExts = fileExts;
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		try {
			SearchAction action = SearchAction.fromCommand(intent.getAction());
			if (action != null) {
				switch (action) {
					case CANCEL:
						// The action to cancel comes from the CANCEL_COMMAND extra. For example,
						// "text_search" cancels every pending TEXT_SEARCH task and leaves
						// FILE_SEARCH tasks alone.
						SearchAction cmd = SearchAction.fromCommand(intent.getStringExtra(ExtraKey.CANCEL_COMMAND.key));
						if (cmd != null) {
							synchronized (FullSearchService.class) {
								for (int i = 0; i < pendingTasks.size(); i++) {
									if (pendingTasks.get(i).action == cmd) {
										pendingTasks.get(i).cancelled = true;
										pendingTasks.remove(i);
										// Steps back after the removal so that the element shifted
										// into slot i is also checked.
										i--;
									}
								}
							}
						}
						break;
					case CANCEL_ALL:
						synchronized (FullSearchService.class) {
							for (int i = 0; i < pendingTasks.size(); i++) {
								pendingTasks.get(i).cancelled = true;
							}
							pendingTasks.clear();
						}
						break;
					case FILE_SEARCH:
					case TEXT_SEARCH:
						String searchWord = intent.getStringExtra(ExtraKey.SEARCH_WORD.key);
						String targetFolder = intent.getStringExtra(ExtraKey.TARGET_FOLDER.key);
						// Both flags default to true when the extra is absent.
						boolean includeSubfolder = intent.getBooleanExtra(ExtraKey.INCLUDE_SUBFOLDER.key, true);
						boolean ignoreCase = intent.getBooleanExtra(ExtraKey.IGNORE_CASE.key, true);
						// A "|"-separated list where empty tokens are dropped; for example,
						// "jpg||png" yields [jpg, png].
						String sExts = intent.getStringExtra(ExtraKey.FILE_EXTS.key);
						ArrayList<String> fileExts = new ArrayList<String>();
						if (StringUtils.isNotEmpty(sExts)) {
							Tokenizer token = new Tokenizer(sExts, "|");
							while (token.hasMoreTokens()) {
								String v = token.nextToken();
								if (StringUtils.isNotEmpty(v)) {
									fileExts.add(v);
								}
							}
						}
						boolean targetFolderEmpty = TextUtils.isEmpty(targetFolder);
						// Without a target folder the search always includes subfolders
						if (targetFolderEmpty) {
							includeSubfolder = true;
						}
						// With an empty search word no task is attached, so onHandleIntent reads a
						// null task and the run methods do nothing.
						if (StringUtils.isNotEmpty(searchWord)) {
							SearchTask task = new SearchTask(action, searchWord, targetFolder, includeSubfolder, targetFolderEmpty, ignoreCase, fileExts);
							synchronized (FullSearchService.class) {
								pendingTasks.add(task);
							}
							intent.putExtra("work_info", task);
						}
						break;
					default:
						break;
				}
			}
		} finally {
			// Kept in finally so the intent still reaches the base class, which queues it for
			// onHandleIntent, even if parsing throws.
			super.onStart(intent, startId);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// The service is not restarted by the system after being killed, so queued searches are
		// lost.
		return START_NOT_STICKY;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final SearchAction action = SearchAction.fromCommand(intent.getAction());
		if (action != null) {
			switch (action) {
				case FILE_SEARCH:
					// The task is null when no search word was given.
					runFileSearch((SearchTask) intent.getSerializableExtra("work_info"));
					break;
				case TEXT_SEARCH:
					runTextSearch((SearchTask) intent.getSerializableExtra("work_info"));
					break;
				default:
					break;
			}
		}
	}

	private void runFileSearch(SearchTask task) {
		if (task != null) {
			FileSearcher fs = new FileSearcher(task);
			fs.search();
			// File search passes its results on through the application context; text search has
			// no separate publishing step here.
			fs.publishResult(getApplicationContext());
		}
	}

	private void runTextSearch(SearchTask task) {
		if (task != null) {
			new TextSearcher(task).search();
		}
	}

	public FullSearchService() {
		// Passes null as the worker thread name.
		super(null);
	}

}
