/*
 * Drives the media search page: a grid of category tiles with usage figures, two search edits, and
 * a result list that shows search hits, media folders or the files of one media folder. Typing in
 * either edit goes through a text watcher that debounces into a delayed handler message. The
 * handler clears the list, checks storage access and starts a database or local file search,
 * chosen off the main thread. Search tasks report through a listener that fills searchResults and
 * posts list and count messages, which the handler copies into displayItems, sorts and shows.
 * Click handlers, the back handler and the settings dialog read and write shared state such as
 * searchParams, listState, the scroll stack and the sort settings. attachToActivity must run
 * first, and detachActivity stops all tasks and clears the activity reference that the callbacks
 * check.
 */
package org.test.flashtest.browser.search.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import app.bitmapcache.ImageInfo;
import app.bitmapcache.ScrollState;

import callback.ResultCallback;

import app.dialog.DialogHelper;
import app.dialog.ListItem;

import app.file.DocumentFileUtils;

import app.filelist.task.FileSorter;

import app.filesearch.SearchListener;

import infodialog.InfoDialogUtil;

import app.settings.AppPrefs;

import io.reactivex.rxjava3.disposables.Disposable;

import sort2.SortFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;
import java.util.Vector;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.SearchActivity;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.search.newsearch.DBFileSearchTask;
import org.test.flashtest.browser.search.newsearch.FastLocalFileSearchTask;
import org.test.flashtest.browser.search.newsearch.FolderItem;
import org.test.flashtest.browser.search.newsearch.MediaStoreSearch;
import org.test.flashtest.browser.search.newsearch.MediaStoreSearch.SearchMode;
import org.test.flashtest.browser.search.newsearch.MediaStoreSearch.SortOrder;
import org.test.flashtest.browser.search.ui.task.MediaUsageReadTask;
import org.test.flashtest.browser.search.ui.task.ReadFileListInFolder;
import org.test.flashtest.browser.search.ui.task.ReadMediaFolderList;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * One onClick serves the category tiles and the cancel, settings, sort and selection-menu views
 * that attachToActivity registers, dispatching by the identity of the clicked view.
 */
public class SearchMediaFilePage implements View.OnClickListener {
	private final String logTag = "SearchMediaFilePage";

	public SearchActivity activity;
	public ListView listView;
	/**
	 * Created in setupListView over displayItems.
	 */
	private SearchActivity.DataAdapter adapter;
	/**
	 * contextMenu is rebuilt by prepareContextMenu before each menu, while contextMenuCallback is
	 * made once and reused; the callback reads the current contextMenu's tag to find the item it
	 * acts on.
	 */
	private ContextMenuDialog contextMenu;
	private ResultCallback contextMenuCallback;

	/**
	 * Search options shared by the watchers, the settings dialog and the summary; null until
	 * loadSearchParams finishes on its own thread, and while null the text watchers ignore input.
	 */
	FolderItem searchParams;

	public UiHandler uiHandler;
	/**
	 * Message codes for UiHandler: MSG_UPDATE_LIST and MSG_UPDATE_LIST_LIMITED both copy
	 * searchResults into displayItems, but only the first sorts, and they warn at 1000 and 3000
	 * results; MSG_UPDATE_COUNT carries a count in arg1, negative to clear.
	 */
	final int MSG_UPDATE_LIST = 11;
	final int MSG_UPDATE_COUNT = 12;
	public final int MSG_UPDATE_LIST_LIMITED = 13;
	/**
	 * Also the default pendingMode of the right-hand watcher, so 100 is sent as the search type
	 * until a category tile sets another value.
	 */
	final int MSG_START_SEARCH = 100;
	/**
	 * Debounce delay: each edit removes the queued start message, so a search fires only 750 ms
	 * after the last keystroke.
	 */
	final int SEARCH_DELAY_MS = 750;
	/** 2 글자 이상시 검색 */
	final int MIN_SEARCH_CHARS = 2;

	/**
	 * Preference keys for the saved search options; the two size keys hold the values as typed, in
	 * KB, not bytes.
	 */
	final String PREF_FILENAME_OPTION = "MEDIA_SEARCH_FILENAME_OPTION";
	final String PREF_FILE_SCOPE = "MEDIA_SEARCH_FILE_SCOPE_KEY";
	final String PREF_TYPE = "MEDIA_SEARCH_TYPE_KEY";
	final String PREF_TARGET_FOLDER = "MEDIA_SEARCH_TARGET_FOLDER_KEY";
	final String PREF_USE_FILESIZE_LIMIT = "MEDIA_SEARCH_USE_FILESIZE_LIMIT_KEY";
	final String PREF_FILESIZE_MIN = "MEDIA_SEARCH_FILESIZE_MIN_SIZE_KEY";
	final String PREF_FILESIZE_MAX = "MEDIA_SEARCH_FILESIZE_MAX_SIZE_KEY";

	/**
	 * MAIN shows the category grid and SEARCH the result list; handleBack uses the mode to decide
	 * whether to consume back.
	 */
	public enum PageMode {
		MAIN, SEARCH
	}

	private PageMode pageMode = PageMode.MAIN;
	private LayoutInflater layoutInflater;
	private ViewGroup layoutContainer;
	EditText searchEdit;
	EditText rightEdit;
	private ImageView cancelIcon;
	public Button settingButton;
	private ImageView sortIcon;
	private ProgressBar progressBar;
	private TextView foundCountText;
	private ImageButton popupMenuButton;
	private ViewGroup listContainer;
	private View emptyView;
	private ViewGroup gridLayout;
	private ViewGroup musicContainer;
	private ViewGroup imageContainer;
	private ViewGroup videoContainer;
	private ViewGroup docContainer;

	/** 에디트 폭 (컨테이너 폭의 70% / 30%) */
	private int leftWidth;
	private int rightWidth;
	private int containerWidth;
	/**
	 * End width of the edit that loses focus; set to the smaller share of the container, e.g. 300
	 * for a 1000 px container.
	 */
	int dividerWidth;

	public TextView musicCountText;
	public TextView musicSizeText;
	public TextView imageCountText;
	public TextView imageSizeText;
	public TextView videoCountText;
	public TextView videoSizeText;
	public TextView docCountText;
	public TextView docSizeText;

	public ProgressBar loadProgress;

	/**
	 * True once the search summary has been shown; the settings dialog clears it so the next
	 * search shows the new options.
	 */
	private boolean summaryShown;

	/**
	 * Backing list of the adapter; UiHandler replaces its content with searchResults, and the sort
	 * dialog sorts it in place.
	 */
	private Vector displayItems = new Vector<ImageInfo>();
	/**
	 * Results handed over by a search listener; kept apart from displayItems so the visible list
	 * only changes when the handler copies them.
	 */
	public Vector searchResults = new Vector<ImageInfo>();

	private DBFileSearchTask dbSearchTask;
	private FastLocalFileSearchTask fastSearchTask;
	private Disposable searchSubscription;

	private ReadFileListInFolder fileListTask;
	private ReadMediaFolderList folderListTask;
	private MediaUsageReadTask mediaUsageTask;

	/**
	 * onClick casts each stat pair's first value to Long and only opens a category when it is
	 * positive or the device is on Android Q or later.
	 */
	public ArrayList mediaItems;
	public Pair musicStat;
	public Pair videoStat;
	public Pair imageStat;
	public Pair docStat;

	public enum ListState {
		NOTHING, SEARCH_LIST, MEDIA_FOLDER_LIST, FILES_IN_MEIDA_FOLDER_LIST
	}

	/**
	 * Kind of rows the list holds; handleBack returns to the folder list only from
	 * FILES_IN_MEIDA_FOLDER_LIST.
	 */
	public ListState listState = ListState.NOTHING;
	public MediaStoreSearch.SortOrder sortOrder = MediaStoreSearch.SortOrder.DATE_DESC;

	private boolean useDarkIcons = false;

	/**
	 * Current sort choice: resetSearchState sets the defaults, the sort dialog overwrites them,
	 * sortHelper sorts displayItems and sortConfig is passed to openFile.
	 */
	private int sortType;
	private boolean sortFlagName;
	private boolean sortFlagDirection;
	private boolean sortFlagSize;
	private boolean sortFlagType;
	/** @see {@link SortFactory} */
	private SortFactory sortHelper;
	private FileSorter sortConfig;

	/**
	 * Builds the single-item menu for a file row; the numbers are the ids prepareContextMenu's
	 * callback dispatches on, e.g. 19 delete and 20 rename, offered only when the file is readable
	 * and either writable or, on Lollipop and later, inside a storage root. The item is stored as
	 * the menu tag so the callback can find it.
	 */
	private void showItemMenu(ImageInfo item, int position) {
		prepareContextMenu();

		File sel = new File(item.path);
		// The file may have gone since the list was built; then no menu is shown.
		if (!sel.exists()) {
			return;
		}

		ArrayList<ListItem> menuitems = new ArrayList<ListItem>();
		if (sel.isFile()) {
			menuitems.add(new ListItem(activity.getString(R.string.menu_item_multisel),
					92,
					(BitmapDrawable) ContextCompat.getDrawable(activity, R.drawable.ic_select_mode),
					null));
		}
		menuitems.add(new ListItem(activity.getString(R.string.popup_menitem_copy), 16, null, null));
		menuitems.add(new ListItem(activity.getString(R.string.popup_menitem_move), 17, null, null));
		if (sel.canRead() && (sel.canWrite()
				|| DocumentFileUtils.isAtLeastLollipop() && DocumentFileUtils.isInStorageRoot(activity, sel))) {
			menuitems.add(new ListItem(activity.getString(R.string.popup_menitem_delete), 19, null, null));
			menuitems.add(new ListItem(activity.getString(R.string.popup_menitem_rename), 20, null, null));
		}
		menuitems.add(new ListItem(activity.getString(R.string.popup_menitem_detail), 21, null, null));
		if (sel.isFile()) {
			menuitems.add(new ListItem(activity.getString(R.string.popup_menitem_openas), 22, null, null));
			menuitems.add(new ListItem(activity.getString(R.string.popup_menitem_sendto), 23, null, null));
			menuitems.add(new ListItem(activity.getString(R.string.popup_menitem_sendto_all), 80, null, null));
			menuitems.add(new ListItem(activity.getString(R.string.popup_menitem_openfilepos), 27, null, null));
		}
		contextMenu.setTitleText(sel.getName());

		if (sel.isFile()) {
			BitmapDrawable genericIcon = adapter.iconSet.defaultIcon;
		}
		// Directories get the folder icon, everything else the adapter's default icon.
		BitmapDrawable defaultIcon = sel.isDirectory() ? adapter.iconSet.folderIcon : adapter.iconSet.defaultIcon;
		contextMenu.setIcon(defaultIcon);

		if (sel.isFile()) {
			contextMenu.setFile(item.file);
		}
		// The menu is only shown while the activity is alive, and a failing show() is logged
		// instead of thrown.
		if (activity != null && !activity.isFinishing()) {
			contextMenu.setTitleVisible(true);
			contextMenu.updateItems(menuitems);
			contextMenu.setTag(item);
			contextMenu.scrollToTop();
			try {
				contextMenu.show();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}
	}

	public void refreshAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds a description of the current searchParams: folder or all storage, subfolder flag,
	 * type, name match and size range. minSize and maxSize hold the minimum and maximum size in
	 * bytes.
	 */
	private void showSearchSummary() {
		try {
			StringBuilder sbSummary = new StringBuilder();
			sbSummary.append("\u00B7 " + activity.getString(R.string.search_folder));
			if (searchParams.allStorage == true) {
				sbSummary.append(" " + activity.getString(R.string.search_search_all_storage));
			} else {
				sbSummary.append(" " + searchParams.folder.getAbsolutePath());
			}

			if (searchParams.includeSubfolders) {
				sbSummary.append("\n");
				sbSummary.append("(" + activity.getString(R.string.search_include_sub_folder) + ")");
			}
			sbSummary.append("\n");

			// A fileType outside 0 to 3 adds no type line.
			switch (searchParams.fileType) {
			case 0: // 텍스트
				sbSummary.append("\u00B7 " + activity.getString(R.string.search_search_type));
				sbSummary.append(activity.getString(R.string.search_type_text));
				sbSummary.append("\n");
				break;
			case 1: // 이미지
				sbSummary.append("\u00B7 " + activity.getString(R.string.search_search_type));
				sbSummary.append(activity.getString(R.string.search_type_image));
				sbSummary.append("\n");
				break;

			case 2:
				// 오디오
				sbSummary.append("\u00B7 " + activity.getString(R.string.search_search_type));
				sbSummary.append(activity.getString(R.string.search_type_music));
				sbSummary.append("\n");
				break;
			case 3:
				// 비디오
				sbSummary.append("\u00B7 " + activity.getString(R.string.search_search_type));
				sbSummary.append(activity.getString(R.string.search_type_video));
				sbSummary.append("\n");
				break;
			}
			switch (searchParams.kind) {
			case BEGIN:
				sbSummary.append("\u00B7 " + activity.getString(R.string.search_begin_with) + " " + searchParams.name);
				break;
			case CONTAINS:
				sbSummary.append("\u00B7 " + activity.getString(R.string.search_contains_with) + " " + searchParams.name);
				break;
			case END:
				sbSummary.append("\u00B7 " + activity.getString(R.string.search_end_with) + " " + searchParams.name);
				break;
			}

			// The size line appears when either bound is set; an unset bound leaves its side of
			// the tilde blank, so a maximum alone reads as the label, a tilde and the formatted
			// maximum.
			if (searchParams.minSize > 0 || searchParams.maxSize > 0) {
				StringBuilder sbSize = new StringBuilder();
				sbSize.append(activity.getString(R.string.file_size) + ": ");
				if (searchParams.minSize > 0) {
					sbSize.append(Formatter.formatFileSize(activity, searchParams.minSize));
				}
				sbSize.append(" ~ ");
				if (searchParams.maxSize > 0) {
					sbSize.append(Formatter.formatFileSize(activity, searchParams.maxSize));
				}
				sbSummary.append("\n");
				sbSummary.append("\u00B7 " + sbSize.toString());
			}

			// Pending croutons are dismissed before the summary dialog appears.
			Crouton.cancelAllCroutons();
			InfoDialogUtil.INSTANCE.show(activity, sbSummary.toString());
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Resets the sort settings to their defaults, then starts a ReadFileListInFolder task for the
	 * given type and path; a failure to create or start it is only logged.
	 */
	private void loadFolderFiles(int type, String folder) {
		resetSearchState();

		try {
			fileListTask = new ReadFileListInFolder(this, type, folder);
			fileListTask.startTask((Void) null);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Resets the sort settings, then starts a ReadMediaFolderList task for a media type; called by
	 * the category tiles with 2, 1, 3 or 0 and by handleBack with the type kept in the list view's
	 * tag.
	 */
	private void loadMediaFolders(int type) {
		resetSearchState();

		folderListTask = new ReadMediaFolderList(this, type);
		folderListTask.startTask((Void) null);
	}

	/**
	 * Starts the usage task; unlike the list loaders it leaves the sort settings alone.
	 */
	private void loadMediaUsage() {
		mediaUsageTask = new MediaUsageReadTask(this);
		mediaUsageTask.startTask((Void) null);
	}

	/**
	 * ScrollState entries pushed when a media folder is opened and popped by handleBack, so
	 * returning to the folder list restores the earlier scroll.
	 */
	private Stack scrollStack;

	/**
	 * savedPosition -1 means the top (UiHandler uses 0 for negatives); savedOffset is the first
	 * row's top in pixels; restoreIndex is the clicked row taken from a popped state.
	 */
	private int savedPosition;
	private int savedOffset;
	public int restoreIndex = -1;

	/**
	 * SEARCH shows the list and hides the grid. MAIN first clicks the cancel icon, which stops the
	 * search and clears results and both edits, then hides the list, resets the right watcher's
	 * pendingMode to MSG_START_SEARCH and restores the generic hint.
	 */
	public void setPageMode(PageMode mode) {
		if (mode == PageMode.SEARCH) {
			listContainer.setVisibility(View.VISIBLE);
			gridLayout.setVisibility(View.GONE);
		} else if (mode == PageMode.MAIN) {
			cancelIcon.performClick();

			listContainer.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			gridLayout.setVisibility(View.VISIBLE);
			searchWatcher.setPendingMode(MSG_START_SEARCH);
			rightEdit.setHint(R.string.search_media_search);
		}
		pageMode = mode;
	}

	/**
	 * Stops the adapter's loading and drops each item's bitmap reference; when there were items it
	 * also clears displayItems, refreshes the adapter and posts a count of -1 so the found-count
	 * text is blanked.
	 */
	public void clearResults() {
		if (adapter != null) {
			adapter.stopLoading();
		}
		try {
			// Drawing is suspended while bitmaps are released and turned back on before the list
			// data changes.
			listView.setWillNotDraw(true);
			int dataSize = displayItems.size();
			for (int i = 0; i < dataSize; i++) {
				ImageInfo item = (ImageInfo) displayItems.get(i);
				if (item != null) {
					if (item.bitmap != null) {
						item.bitmap = null;
					}
				}
			}
			listView.setWillNotDraw(false);
			// An empty list skips the refresh and the count message.
			if (dataSize > 0) {
				displayItems.clear();
				adapter.notifyDataSetChanged();
				adapter.setNeedsRefresh(true);

				Message msg = uiHandler.obtainMessage(MSG_UPDATE_COUNT, -1, 0);
				uiHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	private void stopFileListTask() {
		if (fileListTask != null) {
			fileListTask.stopTask();
		}
	}

	private void stopFolderListTask() {
		if (folderListTask != null) {
			folderListTask.stopTask();
		}
	}

	private void stopUsageTask() {
		if (mediaUsageTask != null) {
			mediaUsageTask.stopTask();
		}
	}

	/**
	 * Hides the progress bar, disposes the pending DB-availability check so it cannot start a
	 * task, and stops each search task that has been created.
	 */
	private void cancelSearch() {
		progressBar.setVisibility(View.INVISIBLE);
		if (searchSubscription != null && !searchSubscription.isDisposed()) {
			searchSubscription.dispose();
		}
		if (dbSearchTask != null) {
			dbSearchTask.stopTask();
		}
		if (fastSearchTask != null) {
			fastSearchTask.stopTask();
		}
	}

	/**
	 * Asks MediaStore whether its data column exists; startSearch runs this on an io thread.
	 */
	private Boolean isDbSearchAvailable() {
		return MediaStoreSearch.hasDataColumn(activity);
	}

	/**
	 * Starts the DB task when useDb is true, otherwise the fast local task, keeping it in its
	 * field so cancelSearch can stop it; msgWhat is passed through unchanged.
	 */
	private void launchSearchTask(int msgWhat, FolderItem params, SearchListener listener, Boolean useDb) {
		if (useDb) {
			dbSearchTask = new DBFileSearchTask(msgWhat, params, listener);
			dbSearchTask.startTask((Void) null);
		} else {
			fastSearchTask = new FastLocalFileSearchTask(msgWhat, params, listener);
			fastSearchTask.startTask((Void) null);
		}
	}

	private static void logError(Throwable t) {
		AppLog.logThrowable(t);
	}

	/**
	 * Hides the empty view, switches to SEARCH mode and shows progress, then checks off the main
	 * thread whether MediaStore search is possible and launches the matching task on the main
	 * thread with a listener that feeds results back.
	 */
	private void startSearch(int msgWhat, FolderItem params) {
		try {
			emptyView.setVisibility(View.GONE);
			// With the folder-only scope (includeFiles false, includeFolders true), the task receives -1
			// instead of the chosen type.
			int what = (!params.includeFiles && params.includeFolders) ? -1 : msgWhat;
			setPageMode(PageMode.SEARCH);
			progressBar.setVisibility(View.VISIBLE);

			SearchListener listener = new SearchListener() {
				@Override
				public void onProgress(int count) {
					if (activity != null && !activity.isFinishing()) {
						// Queued count updates are removed first so only the newest count is
						// delivered.
						uiHandler.removeMessages(MSG_UPDATE_COUNT);
						Message msg = uiHandler.obtainMessage(MSG_UPDATE_COUNT, count, 0);
						uiHandler.sendMessage(msg);
					}
				}

				@Override
				public void onItemFound(int foundMsgWhat, FolderItem foundParams) {
					if (activity != null && !activity.isFinishing()) {
						// Starts a further fast local search with the reported parameters and this
						// same listener; the field now points at the newest task, so cancelSearch
						// stops that one.
						fastSearchTask = new FastLocalFileSearchTask(foundMsgWhat, foundParams, this);
						fastSearchTask.startTask((Void) null);
					}
				}

				@Override
				public void onBatchReady(ArrayList results) {
					if (activity != null && !activity.isFinishing()) {
						// A batch replaces searchResults entirely; the handler then copies it into
						// displayItems and sorts it.
						searchResults.clear();
						searchResults.addAll(results);

						Message msg = uiHandler.obtainMessage(MSG_UPDATE_LIST);
						msg.setData(new Bundle());
						uiHandler.sendMessage(msg);

						listState = ListState.SEARCH_LIST;
						// With no tag, back from search results goes straight to the main page.
						listView.setTag(null);

						// A finished batch ends the search, which hides progress and stops the
						// tasks.
						cancelSearch();
						if (results.size() > 0) {
							emptyView.setVisibility(View.GONE);
						} else {
							emptyView.setVisibility(View.VISIBLE);
						}
					}
				}
			};

			// A detached page stops here, before the DB check, so no task is started.
			if (activity == null) {
				return;
			}

			// DB 검색 가능 여부를 백그라운드에서 확인한 뒤 메인 스레드에서 검색 작업을 시작한다
			searchSubscription = Single.fromCallable(this::isDbSearchAvailable).subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
						// Runs on the main thread with the check's result; if cancelSearch
						// disposed the subscription first, it never runs and no task starts.
						launchSearchTask(what, params, listener, result);
					}, SearchMediaFilePage::logError);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/**
	 * 검색 파라미터를 기준으로 검색을 시작하고 검색 조건 요약을 표시한다.
	 * 
	 * @param msgWhat
	 *            현재 선택된 검색 타입
	 * @param params
	 *            사용자가 입력한 검색 조건 전체
	 */
	private void beginSearch(int msgWhat, FolderItem params) {
		// Previous results are cleared before anything else, so even the no-storage path leaves an
		// empty list.
		clearResults();

		// 외부 저장소를 읽을 수 없으면 빈 화면만 표시하고 종료한다.
		if (!FileUtils2.canReadExternalStorage()) {
			emptyView.setVisibility(View.VISIBLE);
			return;
		}

		// The summary shows once per settings change: summaryShown stays true until
		// showSearchSettingsDialog resets it.
		startSearch(msgWhat, params);
		if (!summaryShown) {
			summaryShown = true;
			showSearchSummary();
		}
	}

	/**
	 * 검색 폼의 왼쪽 70% / 오른쪽 30% 폭을 컨테이너 폭 기준으로 다시 계산한다.
	 */
	private void updateEditWidths() {
		// Example: a 1000 px container gives leftWidth 700, rightWidth 300 and dividerWidth 300.
		containerWidth = layoutContainer.getWidth();
		leftWidth = (int) (containerWidth * 0.7f);
		rightWidth = containerWidth - leftWidth;
		dividerWidth = rightWidth;

		// Layout params are written directly and requestLayout called so the edits take the
		// computed widths.
		searchEdit.getLayoutParams().width = leftWidth;
		searchEdit.requestLayout();
		rightEdit.getLayoutParams().width = rightWidth;
		rightEdit.requestLayout();
	}

	/**
	 * 왼쪽 텍스트 에디트가 포커스를 받을 때 왼쪽을 넓히는 크기 애니메이션을 적용합니다. 오른쪽 에디트는 dividerWidth 까지 줄어듭니다.
	 * 애니메이션 완료 후 실제 레이아웃 파라미터를 갱신하여 상태를 고정합니다.
	 */
	private void animateLeftFocus() {
		// 왼쪽 에디트가 이미 leftWidth 보다 넓으면 애니메이션을 생략
		if (searchEdit.getWidth() > leftWidth) {
			// Already wider than its 70% share, so the wide layout is already in place.
			return;
		}

		// 이 포커스 동작에서 적용할 최종 너비를 계산
		final float scaleX = (float) (containerWidth - dividerWidth) / (float) searchEdit.getWidth();
		// delta is the wide target width. Example: container 1000 and divider 300 give delta 700;
		// if the left edit is 300 wide after the right edit had focus, scaleX is 700 / 300, about
		// 2.33.
		final float delta = containerWidth - dividerWidth;
		// 왼쪽 에디트는 가로로 신축하는 애니메이션을 만듭니다
		Animation scaleAnimation = new ScaleAnimation(1f, scaleX, 1f, 1f);
		// A ScaleAnimation changes only drawing, not layout, so the real widths are set when it
		// ends.
		scaleAnimation.setDuration(200);
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Posted with no delay, so the width change runs after the animation's end
				// callback has returned.
				searchEdit.postDelayed(new Runnable() {
					@Override
					public void run() {
						ViewGroup.LayoutParams params = searchEdit.getLayoutParams();
						params.width = (int) delta;
						searchEdit.requestLayout();
						rightEdit.getLayoutParams().width = dividerWidth;
						rightEdit.requestLayout();
					}
				}, 0);
			}
		});

		// 오른쪽 에디트는 dividerWidth 까지 줄이는 대칭 애니메이션을 만듭니다
		final float rightScaleX = (float) dividerWidth / (float) rightEdit.getWidth();
		// The right edit scales about its right edge (pivot x 1, y 0.5) and so shrinks toward the
		// right, while the left edit uses the default pivot at its left edge. Example: 700 wide
		// shrinking to 300 gives a scale of about 0.43.
		Animation scaleAnimationRight = new ScaleAnimation(1f, rightScaleX, 1f, 1f, Animation.RELATIVE_TO_SELF, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimationRight.setDuration(200);
		scaleAnimationRight.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		// 기존 애니메이션 제거 후 새 애니메이션 시작
		searchEdit.clearAnimation();
		rightEdit.clearAnimation();
		searchEdit.startAnimation(scaleAnimation);
		rightEdit.startAnimation(scaleAnimationRight);
	}

	/**
	 * 오른쪽 텍스트 에디트가 포커스를 받을 때 앞의 동작과 반대로 애니메이션을 적용합니다. 오른쪽 에디트는 확장되고 왼쪽은 축소합니다.
	 */
	private void animateRightFocus() {
		// 오른쪽 에디트가 이미 rightWidth 보다 넓으면 애니메이션 생략
		if (rightEdit.getWidth() > rightWidth) {
			// Mirror of animateLeftFocus: skipped when the right edit already exceeds its 30%
			// share, e.g. after an earlier right focus made it 700 wide.
			return;
		}

		// Example: container 1000, divider 300 and a 300 px right edit give scaleXRight 700 / 300
		// and a final width of 700.
		final float scaleXRight = (float) (containerWidth - dividerWidth) / (float) rightEdit.getWidth();
		final float delta = containerWidth - dividerWidth;
		// 오른쪽 에디트 가로 신축 애니메이션 생성
		Animation scaleAnimationRight = new ScaleAnimation(1f, scaleXRight, 1f, 1f, Animation.RELATIVE_TO_SELF, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimationRight.setDuration(200);
		scaleAnimationRight.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		// 왼쪽 에디트는 dividerWidth 까지 줄이는 애니메이션 생성
		final float scaleXLeft = (float) dividerWidth / (float) searchEdit.getWidth();
		// The left edit shrinks about its left edge, e.g. from 700 to 300 with a scale of about
		// 0.43.
		Animation scaleAnimation = new ScaleAnimation(1f, scaleXLeft, 1f, 1f);
		scaleAnimation.setDuration(200);
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// 애니메이션 완료 후 레이아웃 파라미터를 실제로 반영
				searchEdit.postDelayed(new Runnable() {
					// The final widths are applied after the left edit's animation ends; both
					// animations run for 200 ms.
					@Override
					public void run() {
						ViewGroup.LayoutParams params = rightEdit.getLayoutParams();
						params.width = (int) delta;
						rightEdit.requestLayout();
						searchEdit.getLayoutParams().width = dividerWidth;
						searchEdit.requestLayout();
					}
				}, 0);
			}
		});

		// 기존 애니메이션 정리 후 새 애니메이션 시작
		searchEdit.clearAnimation();
		rightEdit.clearAnimation();
		searchEdit.startAnimation(scaleAnimation);
		rightEdit.startAnimation(scaleAnimationRight);
	}

	@Override
	public void onClick(View v) {
		// A category tile clears both edits, sets the hint, focuses the right edit (which can
		// start its widening animation), sets the type the right watcher will send, and reloads
		// the folder list for that category after stopping the previous load.
		if (musicContainer == v) {
			if ((musicStat != null && ((Long) musicStat.first) > 0) || DocumentFileUtils.isAtLeastQ()) {
				searchEdit.setText("");
				rightEdit.setText("");
				rightEdit.setHint(R.string.search_type_music_name);
				rightEdit.requestFocus();
				// The watcher mode and the folder-list type are separate values: music sends 102
				// to searches but loads folders with 2, video 103 and 3, image 1 and 1, documents
				// 0 and 0.
				searchWatcher.setPendingMode(102);

				if (mediaItems != null) {
					mediaItems.clear();
				}
				stopFolderListTask();
				loadMediaFolders(2);
			}
		} else if (imageContainer == v) {
			if ((imageStat != null && ((Long) imageStat.first) > 0) || DocumentFileUtils.isAtLeastQ()) {
				searchEdit.setText("");
				rightEdit.setText("");
				rightEdit.setHint(R.string.search_type_image_name);
				rightEdit.requestFocus();
				searchWatcher.setPendingMode(1);

				if (mediaItems != null) {
					mediaItems.clear();
				}
				stopFolderListTask();
				loadMediaFolders(1);
			}
		} else if (videoContainer == v) {
			if ((videoStat != null && ((Long) videoStat.first) > 0) || DocumentFileUtils.isAtLeastQ()) {
				searchEdit.setText("");
				rightEdit.setText("");
				rightEdit.setHint(R.string.search_type_video_name);
				rightEdit.requestFocus();
				searchWatcher.setPendingMode(103);

				if (mediaItems != null) {
					mediaItems.clear();
				}
				stopFolderListTask();
				loadMediaFolders(3);
			}
		} else if (docContainer == v) {
			if ((docStat != null && ((Long) docStat.first) > 0) || DocumentFileUtils.isAtLeastQ()) {
				searchEdit.setText("");
				rightEdit.setText("");
				rightEdit.setHint(R.string.search_type_document_name);
				rightEdit.requestFocus();
				searchWatcher.setPendingMode(0);

				if (mediaItems != null) {
					mediaItems.clear();
				}
				stopFolderListTask();
				loadMediaFolders(0);
			}
		} else if (popupMenuButton == v) {
			showSelectionMenu();
		} else if (cancelIcon == v) {
			// Stops the search, empties both edits, the count and the list, hides the sort icon
			// and the keyboard; setPageMode(MAIN) reuses this through performClick.
			cancelSearch();
			searchEdit.setText("");
			rightEdit.setText("");
			foundCountText.setText("");
			sortIcon.setVisibility(View.GONE);
			clearResults();

			activity.hideKeyboard(searchEdit);
		} else if (settingButton == v) {
			showSearchSettingsDialog();
		} else if (sortIcon == v) {
			// Sorting is only offered when there are rows.
			if (displayItems.size() == 0) {
				return;
			}

			String dlgTitle = activity.getString(R.string.sort_type);
			String[] optionsName = { activity.getString(R.string.popup_menitem_sort_default), activity.getString(R.string.popup_menitem_sort_name), activity.getString(R.string.popup_menitem_sort_date),
					activity.getString(R.string.popup_menitem_sort_size), activity.getString(R.string.popup_menitem_sort_type) };
			// The default and type options are shown disabled, leaving name, date and size.
			boolean[] optionsEnabled = { false, true, true, true, false };
			DialogHelper.showSortDialogSimple(activity, dlgTitle, "", sortType, optionsName, optionsEnabled, sortFlagDirection, sortFlagSize, sortFlagName, sortFlagType, new ResultCallback() {
				@Override
				public void run(Object result) {
					handleSortResult((Integer[]) result);
				}

				public void handleSortResult(Integer[] retValues) {
					// The dialog result is five values in the order type, name flag, direction
					// flag, size flag and type flag, with 1 meaning set; any other length is
					// ignored.
					if (retValues == null || retValues.length != 5) {
						return;
					}

					if (displayItems.size() == 0) {
						return;
					}

					sortType = retValues[0];
					sortFlagName = (retValues[1] == 1);
					sortFlagDirection = (retValues[2] == 1);
					sortFlagSize = (retValues[3] == 1);
					sortFlagType = (retValues[4] == 1);
					// Both sorters are rebuilt from the new settings; displayItems is sorted in
					// place and the adapter refreshed.
					synchronized (this) {
						sortHelper = activity.createSorter(sortType, sortFlagName, sortFlagDirection, sortFlagSize, sortFlagType);
						sortConfig = FileSorter.createSorterWithOptions(sortType, sortFlagDirection, false, sortFlagName, sortFlagType);
						if (sortHelper != null) {
							sortHelper.sort(displayItems);
							adapter.notifyDataSetChanged();
						}
					}
				}
			});
		}
	}

	/**
	 * Menu for the checked rows in multi-select mode; ids 48, 49, 51 and 52 fall in the callback's
	 * 48 group, and 52 carries the select-all or deselect-all label depending on allSelected. The
	 * null tag marks that no single item is involved.
	 */
	private void showSelectionMenu() {
		prepareContextMenu();

		ArrayList<ListItem> menuitems = new ArrayList<ListItem>();
		menuitems.add(new ListItem(activity.getString(R.string.popup_menitem_copy), 48, null, null));
		menuitems.add(new ListItem(activity.getString(R.string.popup_menitem_move), 49, null, null));
		if (allSelected) {
			menuitems.add(new ListItem(activity.getString(R.string.popup_menitem_deselectall), 52, null, null));
		} else {
			menuitems.add(new ListItem(activity.getString(R.string.popup_menitem_selectall), 52, null, null));
		}
		menuitems.add(new ListItem(activity.getString(R.string.popup_menitem_delete), 51, null, null));
		contextMenu.setTitleVisible(false);
		contextMenu.updateItems(menuitems);
		contextMenu.setTag(null);
		contextMenu.scrollToTop();
		contextMenu.show();
	}

	/**
	 * Open-as menu shown after id 22; ids 64 to 67 pick text, image, audio or video, and the item
	 * is carried over as the tag.
	 */
	private void showTypeMenu(ImageInfo item) {
		prepareContextMenu();

		ArrayList<ListItem> menuitems = new ArrayList<ListItem>();
		menuitems.add(new ListItem(activity.getString(R.string.popup_menitem_text), 64, null, null));
		menuitems.add(new ListItem(activity.getString(R.string.popup_menitem_image), 65, null, null));
		menuitems.add(new ListItem(activity.getString(R.string.popup_menitem_audio), 66, null, null));
		menuitems.add(new ListItem(activity.getString(R.string.popup_menitem_video), 67, null, null));
		contextMenu.setTitleVisible(false);
		contextMenu.updateItems(menuitems);
		contextMenu.setTag(item);
		contextMenu.scrollToTop();
		contextMenu.show();
	}

	/**
	 * Whether the last select-all action checked every file row; flipped by id 52 and cleared when
	 * selection mode ends.
	 */
	private boolean allSelected; // default false
	private SearchTextWatcher searchWatcher;

	/**
	 * Focus is requested in a posted runnable, so it happens after pending layout, and only while
	 * the activity is alive; a null edit is ignored.
	 */
	private void focusAfterLayout(EditText editText) {
		if (editText == null) {
			return;
		}

		editText.post(new Runnable() {
			@Override
			public void run() {
				if (ActivityUtils.isActivityAlive(activity)) {
					editText.requestFocus();
				}
			}
		});
	}

	public void requestSearchFocus() {
		focusAfterLayout(searchEdit);
	}

	public void refocusSearchField() {
		focusAfterLayout(searchEdit);
	}

	/**
	 * Only inId 1 touches the popup button, and it is shown only in SEARCH mode. Turning selection
	 * off unchecks every row and resets allSelected for any inId.
	 */
	public void setSelectionMode(int inId, boolean selmode) {
		if (selmode) {
			if (inId == 1) {
				if (pageMode == PageMode.SEARCH) {
					popupMenuButton.setVisibility(View.VISIBLE);
				}
			}
		} else {
			if (inId == 1) {
				popupMenuButton.setVisibility(View.GONE);
			}

			if (adapter != null) {
				for (ImageInfo item : (Vector<ImageInfo>) displayItems) {
					item.checked = false;
				}
				adapter.notifyDataSetChanged();
			}
			allSelected = false;
		}
	}

	/**
	 * 검색 에디트에 TextWatcher, 폭 조정 리스너와 포커스 리스너를 등록합니다.
	 */
	private void setupSearchFields() {
		// 오른쪽 EditText의 변화 감시자를 설정
		searchWatcher = new SearchTextWatcher(rightEdit);
		// The right watcher starts in MSG_START_SEARCH mode; the left watcher keeps -1 and so
		// searches with searchParams.fileType.
		searchWatcher.setPendingMode(MSG_START_SEARCH);

		// 왼쪽 EditText의 변화 감시자를 설정
		SearchTextWatcher leftWatcher = new SearchTextWatcher(searchEdit);
		searchEdit.addTextChangedListener(leftWatcher);

		rightEdit.addTextChangedListener(searchWatcher);
		// Focus is requested before the focus listeners are installed below, so this first focus
		// does not animate.
		searchEdit.requestFocus();

		// Recomputes the split when the container width changes, keeping whichever edit is wider
		// at 70%; it does nothing until the first global layout has set containerWidth. Example: a
		// right-focused layout resized to 1600 gives rightWidth 1120, leftWidth 480 and divider
		// 480.
		layoutContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				if (containerWidth <= 0) {
					return;
				}

				if (layoutContainer.getWidth() != containerWidth) {
					containerWidth = layoutContainer.getWidth();
					if (searchEdit.getWidth() > rightEdit.getWidth()) {
						leftWidth = (int) (containerWidth * 0.7f);
						rightWidth = containerWidth - leftWidth;
						dividerWidth = rightWidth;
					} else {
						rightWidth = (int) (containerWidth * 0.7f);
						leftWidth = containerWidth - rightWidth;
						dividerWidth = leftWidth;
					}

					searchEdit.getLayoutParams().width = leftWidth;
					searchEdit.requestLayout();
					rightEdit.getLayoutParams().width = rightWidth;
					rightEdit.requestLayout();
				}
			}
		});

		// Runs once after the first layout, when widths are known: computes the 70/30 split,
		// removes itself and only then installs the focus animation, so the animation never
		// divides by a zero width.
		searchEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				updateEditWidths();

				searchEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				searchEdit.setSingleLine();
				searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							animateLeftFocus();
						}
					}
				});
			}
		});

		// Same one-shot setup for the right edit's focus animation.
		rightEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				rightEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				rightEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							animateRightFocus();
						}
					}
				});
			}
		});
	}

	/**
	 * 정렬 상태를 기본값으로 재설정합니다.
	 */
	private void resetSearchState() {
		// Default sort: type 33 with only the size flag set; applied on attach and before every
		// folder or file list load.
		sortType = 33;
		sortFlagName = false;
		sortFlagDirection = false;
		sortFlagSize = true;
		sortFlagType = false;
		sortHelper = activity.createSorter(sortType, sortFlagName, sortFlagDirection, sortFlagSize, sortFlagType);
		sortConfig = FileSorter.createSorterWithOptions(sortType, sortFlagDirection, false, sortFlagName, sortFlagType);
	}

	/**
	 * 저장된 스크롤 위치를 초기화합니다.
	 */
	private void resetScrollState() {
		// After this the next list update scrolls to the top.
		savedPosition = -1;
		savedOffset = 0;
		restoreIndex = -1;
	}

	/**
	 * 스크롤 위치를 저장 스택에 기록합니다.
	 */
	private void pushScrollPosition(int restoreTarget) {
		// Records the first visible row and its pixel top, 0 when the list has no children,
		// together with the clicked row index.
		int position = listView.getFirstVisiblePosition();
		View root = listView.getChildAt(0);
		int offset = root != null ? root.getTop() : 0;
		scrollStack.push(new ScrollState(position, offset, restoreTarget));
	}

	/**
	 * 화면 처음 실행 시 목록과 작업을 초기화합니다.
	 */
	private void initSearchTasks() {
		// Creates the scroll stack, the default sorters and the message handler, then reads the
		// saved options on a new thread when none are loaded yet.
		scrollStack = new Stack<ScrollState>();
		resetSearchState();
		uiHandler = new UiHandler();

		// 검색 옵션 로딩은 별도 스레드에서 수행한다.
		if (searchParams == null) {
			new Thread() {
				@Override
				public void run() {
					loadSearchParams();
				}
			}.start();
		}
	}

	/**
	 * Builds the adapter over displayItems and wires item clicks, long clicks and scroll
	 * refreshes.
	 */
	private void setupListView() {
		adapter = new SearchActivity.DataAdapter(activity, R.layout.search_list_row, displayItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView av, View v, int position, long id) {
				if (position <= -1) {
					return;
				}

				try {
					ImageInfo item = adapter.getItem(position);
					if (item == null || activity == null) {
						return;
					}
					File f = new File(item.path);
					// Files toggle their checkbox in multi-select mode, otherwise they open with
					// the current sort configuration.
					if (f.exists() && f.isFile()) {
						// 멀티 선택 모드 확인
						if (activity.isMultiSelect() == true) {
							// 체크박스 상태 토글
							item.checked = !item.checked;
							adapter.notifyDataSetChanged();
						} else {
							// 멀티 선택 모드가 아닐 경우 파일 열기
							activity.openFile(item, f, sortConfig);
						}
					} else if (f.exists() && f.isDirectory()) {
						// 멀티 선택 모드 확인
						if (activity.isMultiSelect()) {
							// 멀티 선택 모드에서는 동작 없음
							return;
						}

						// mediaFolder marks a media folder row. item.searchMode is passed as its type
						// to loadFolderFiles.
						if (item.mediaFolder) { // folder
							// Stops any earlier file read, starts the one for this folder, saves
							// the current scroll with the clicked row, then clears saved positions
							// so the new list starts at the top.
							stopFileListTask();
							loadFolderFiles(item.searchMode, f.getAbsolutePath());
							pushScrollPosition(position);
							resetScrollState();
						} else {
							// 일반 디렉토리 열기
							activity.openDirInBrowser(f);
						}
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView av, View v, int position, long id) {
				// Only existing files get a menu; a missing path shows an error dialog and a
				// directory gets nothing. The event is always consumed.
				if (position > -1) {
					ImageInfo item = adapter.getItem(position);
					if (item != null) {
						File sel = new File(item.path);
						if (!sel.exists()) {
							FileIntentUtils.showMessageDialog(activity, activity.getString(R.string.error_title),
									activity.getString(R.string.msg_file_not_exist));
						} else if (sel.isFile()) {
							showItemMenu(item, position);
						}
					}
				}
				return true;
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				try {
					int topPosition = view.getFirstVisiblePosition();
					int intCount = view.getChildCount();

					// Rows are refreshed when scrolling stops or when the visible range runs past
					// the adapter's count.
					if (scrollState == SCROLL_STATE_IDLE || topPosition + intCount > adapter.getCount()) {
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * Binds the page to the activity's views and starts it. Order matters: setPageMode(MAIN) needs
	 * searchWatcher from setupSearchFields, and its cancel click reaches the list view and
	 * adapter, so it comes after setupListView; the usage task starts last.
	 */
	public void attachToActivity(SearchActivity a) {
		activity = a;
		layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The dark-theme flag picks the spinner style and dialog icon in the settings dialog.
		useDarkIcons = ThemeUtils.isDarkTheme(activity);
		layoutContainer = (ViewGroup) activity.findViewById(R.id.mediaSearchVg);
		searchEdit = (EditText) activity.findViewById(R.id.mediaSearchEd);
		rightEdit = (EditText) activity.findViewById(R.id.mediaSearchRightEd);
		progressBar = (ProgressBar) activity.findViewById(R.id.mediaSearchPb);
		cancelIcon = (ImageView) activity.findViewById(R.id.mediaSearchCancelIv);
		settingButton = (Button) activity.findViewById(R.id.mediaSearchSettingBtn);
		sortIcon = (ImageView) activity.findViewById(R.id.mediaSearchSortIv);
		foundCountText = (TextView) activity.findViewById(R.id.mediaSearchFoundCntTv);
		popupMenuButton = (ImageButton) activity.findViewById(R.id.mediaSearchPopupMenuBtn);

		listContainer = (ViewGroup) activity.findViewById(R.id.mediaSearchLvContainer);
		listView = (ListView) activity.findViewById(R.id.mediaSearchLv);
		emptyView = (View) activity.findViewById(R.id.mediaSearchEmptyView);

		gridLayout = (ViewGroup) activity.findViewById(R.id.mediaGrpLayout);
		musicContainer = (ViewGroup) activity.findViewById(R.id.musicVg);
		musicCountText = (TextView) activity.findViewById(R.id.musicFileCntTv);
		musicSizeText = (TextView) activity.findViewById(R.id.musicFileSizeTv);
		imageContainer = (ViewGroup) activity.findViewById(R.id.imageVg);
		imageCountText = (TextView) activity.findViewById(R.id.imageFileCntTv);
		imageSizeText = (TextView) activity.findViewById(R.id.imageFileSizeTv);
		videoContainer = (ViewGroup) activity.findViewById(R.id.videoVg);
		videoCountText = (TextView) activity.findViewById(R.id.videoFileCntTv);
		videoSizeText = (TextView) activity.findViewById(R.id.videoFileSizeTv);
		docContainer = (ViewGroup) activity.findViewById(R.id.docVg);
		docCountText = (TextView) activity.findViewById(R.id.docFileCntTv);
		docSizeText = (TextView) activity.findViewById(R.id.docFileSizeTv);
		loadProgress = (ProgressBar) activity.findViewById(R.id.mediaSearchLoadPb);

		musicContainer.setOnClickListener(this);
		imageContainer.setOnClickListener(this);
		videoContainer.setOnClickListener(this);
		docContainer.setOnClickListener(this);
		cancelIcon.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		sortIcon.setOnClickListener(this);
		popupMenuButton.setOnClickListener(this);

		listContainer.setVisibility(View.GONE);
		progressBar.setVisibility(View.INVISIBLE);

		setupSearchFields();

		initSearchTasks();

		setupListView();

		setPageMode(PageMode.MAIN);

		// 미디어 사용량을 가장 나중에 로드
		loadMediaUsage();
	}

	public void onConfigurationChanged(Configuration newConfig) {

	}

	/**
	 * Stops the search, all three loader tasks and the adapter's loading, then drops the activity;
	 * UiHandler, the search listener and the save runnable check for a null activity and stop
	 * there.
	 */
	public void detachActivity() {
		cancelSearch();
		stopUsageTask();
		stopFolderListTask();
		stopFileListTask();

		if (adapter != null) {
			adapter.stopLoading();
		}
		activity = null;

		if (mediaItems != null) {
			mediaItems.clear();
			mediaItems = null;
		}
	}

	/**
	 * Turns typing into delayed MSG_START_SEARCH messages; pendingMode decides which type number
	 * the search starts with.
	 */
	class SearchTextWatcher implements TextWatcher {

		private int pendingMode = -1;
		private EditText editText;

		public SearchTextWatcher(EditText r) {
			super();
			editText = r;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (searchParams == null)
				return;

			String name = s.toString();
			// Any edit drops the queued start message and stops a running search, even when the
			// new text is too short.
			uiHandler.removeMessages(MSG_START_SEARCH);

			cancelSearch();

			// Example: typing "ab" queues a search 750 ms later; typing "abc" within that time
			// replaces it, and deleting back to "a" only cancels.
			if (name.trim().length() >= MIN_SEARCH_CHARS) {
				// pendingMode -1 means the type from settings (searchParams.fileType) is used.
				// Otherwise the mode set by a category tile or by setPageMode is sent as it is.
				int what = pendingMode == -1 ? searchParams.fileType : pendingMode;
				// The untrimmed text is written into the shared searchParams, which also travels
				// as the message object, so the search reads whatever name was written last.
				searchParams.name = name;
				Message msg = uiHandler.obtainMessage(MSG_START_SEARCH, what, 0, searchParams);
				uiHandler.sendMessageDelayed(msg, SEARCH_DELAY_MS);
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		void setPendingMode(int mode) {
			this.pendingMode = mode;
		}

	}

	/**
	 * 초기 검색 파라미터를 설정 파일에서 불러와서 searchParams 를 구성합니다.
	 */
	private void loadSearchParams() {
		// NAME_ASC is the only sort order set here; stored filename-option values other than BEGIN
		// and END fall back to CONTAINS, which is also the default.
		SortOrder tempSortOrder = SortOrder.NAME_ASC;
		SearchMode searchKind = SearchMode.BEGIN;
		boolean fileScopeAll = true;
		boolean folderScopeAll = true;

		int searchType = AppPrefs.getIntPrefOr(activity, PREF_FILENAME_OPTION, SearchMode.CONTAINS.ordinal());
		if (searchType == SearchMode.BEGIN.ordinal()) {
			searchKind = SearchMode.BEGIN;
		} else if (searchType == SearchMode.END.ordinal()) {
			searchKind = SearchMode.END;
		} else {
			searchKind = SearchMode.CONTAINS;
		}
		// Scope codes: 0 keeps both flags true, 1 clears fileScopeAll, 2 clears folderScopeAll,
		// any other value keeps both true; the settings dialog writes these same codes.
		int fileScope = AppPrefs.getIntPrefOr(activity, PREF_FILE_SCOPE, 0);
		if (fileScope == 0) {
			fileScopeAll = true;
			folderScopeAll = true;
		} else if (fileScope == 1) {
			fileScopeAll = false;
			folderScopeAll = true;
		} else if (fileScope == 2) {
			fileScopeAll = true;
			folderScopeAll = false;
		}

		int type = AppPrefs.getIntPrefOr(activity, PREF_TYPE, 0);
		// The stored value is a spinner position and is turned into a type through the activity.
		int searchCount = activity.spinnerPositionToType(type);
		boolean allStorage = AppPrefs.getBooleanPrefOr(activity, "MEDIA_SEARCH_ALL_STORAGE_KEY", true);
		// The target folder defaults to the external storage root.
		String storedFolder = AppPrefs.getStringPrefOr(activity, PREF_TARGET_FOLDER, Environment.getExternalStorageDirectory().getAbsolutePath());
		File folder = new File(storedFolder);
		boolean useFilesizeLimit = AppPrefs.getBooleanPrefOr(activity, PREF_USE_FILESIZE_LIMIT, false);
		int minFilesize = AppPrefs.getIntPrefOr(activity, PREF_FILESIZE_MIN, 0);
		int maxFilesize = AppPrefs.getIntPrefOr(activity, PREF_FILESIZE_MAX, 0);
		int minSize = 0;
		int maxSize = 0;
		// Sizes are stored in KB and turned into bytes. Example: min 10 and max 100 give 10240 and
		// 102400; min 100 with max 50 drops both to 0; max 0 leaves no upper bound.
		if (useFilesizeLimit == true) {
			if (minFilesize > 0) {
				minSize = minFilesize * 1024;
			}
			if (maxFilesize > 0) {
				if (maxFilesize > minFilesize) {
					maxSize = maxFilesize * 1024;
				} else {
					minSize = 0;
				}
			}
		}
		boolean subFolder = AppPrefs.getBooleanPrefOr(activity, "MEDIA_SEARCH_INCLUDE_SUBFORLDER_KEY", true);

		// Starts with an empty name; the text watchers fill it in.
		searchParams = new FolderItem("", true, searchCount, allStorage, folder, subFolder, searchKind, tempSortOrder, fileScopeAll, folderScopeAll, minSize, maxSize);
	}

	/**
	 * Fills the options dialog from searchParams, except the size fields, which come from the
	 * stored KB preferences. OK copies the controls back into searchParams and saves them on the
	 * task executor; cancel leaves them unchanged apart from a folder already picked with the
	 * browse button.
	 */
	private void showSearchSettingsDialog() {
		activity.hideKeyboard(searchEdit);

		String dlgTitle = activity.getString(R.string.search_search_setting);
		ScrollView layout = (ScrollView) layoutInflater.inflate(R.layout.search_media_dialog, null, false);
		LinearLayout linear = (LinearLayout) layout.findViewById(R.id.search_dlg_linear);

		AlertDialog.Builder b = new RoundCornerAlertDialogBuilder(activity);

		b.setTitle(dlgTitle);

		// The spinner works in positions, so the type is converted both ways through the activity.
		int startPos = activity.typeToSpinnerPosition(searchParams.fileType);

		Spinner selectMediaTypeSpn = (Spinner) linear.findViewById(R.id.selectMediaTypeSpn);
		IcsSpinnerAdapter mediaTypeAdapter = new IcsSpinnerAdapter(activity, android.R.layout.simple_spinner_item, activity.typeNames);
		mediaTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
		mediaTypeAdapter.setDarkTheme(useDarkIcons);
		selectMediaTypeSpn.setAdapter(mediaTypeAdapter);
		selectMediaTypeSpn.setSelection(startPos);

		final TextView sFolder = (TextView) linear.findViewById(R.id.selectFolderTv);
		sFolder.setText(searchParams.folder.getAbsolutePath());
		sFolder.setSelected(true);

		final RadioGroup searchPartRadio = (RadioGroup) linear.findViewById(R.id.searchTextPartRG);
		switch (searchParams.kind) {
		case BEGIN:
			searchPartRadio.check(R.id.beginRB);
			break;
		case END:
			searchPartRadio.check(R.id.endRB);
			break;
		case CONTAINS:
			searchPartRadio.check(R.id.containsRB);
			break;
		}
		final CheckBox subFolderCk = (CheckBox) linear.findViewById(R.id.includeSubFolderCk);
		subFolderCk.setChecked(searchParams.includeSubfolders);

		final RadioGroup fileScopRadio = (RadioGroup) linear.findViewById(R.id.targetRG);
		// includeFiles and includeFolders both true select "all", includeFiles alone selects files, and includeFolders
		// alone selects folders.
		if (searchParams.includeFiles == true && searchParams.includeFolders == true) {
			fileScopRadio.check(R.id.allRB);
		} else if (searchParams.includeFiles == true) {
			fileScopRadio.check(R.id.fileRB);
		} else if (searchParams.includeFolders == true) {
			fileScopRadio.check(R.id.folderRB);
		}

		final CheckBox fileSizeCk = (CheckBox) linear.findViewById(R.id.fileSizeLimitChk);
		final EditText minEdit = (EditText) linear.findViewById(R.id.minFileSizeEd);
		final EditText maxEdit = (EditText) linear.findViewById(R.id.maxFileSizeEd);
		boolean useFilesizeLimit = AppPrefs.getBooleanPrefOr(activity, PREF_USE_FILESIZE_LIMIT, false);
		int minFilesize = AppPrefs.getIntPrefOr(activity, PREF_FILESIZE_MIN, 0);
		int maxFilesize = AppPrefs.getIntPrefOr(activity, PREF_FILESIZE_MAX, 0);
		if (useFilesizeLimit == true) {
			fileSizeCk.setChecked(true);
			minEdit.setEnabled(true);
			maxEdit.setEnabled(true);
			if (minFilesize >= 0) {
				minEdit.setText(String.valueOf(minFilesize));
			}
			if (maxFilesize >= 0) {
				maxEdit.setText(String.valueOf(maxFilesize));
			}
		} else {
			fileSizeCk.setChecked(false);
			minEdit.setEnabled(false);
			maxEdit.setEnabled(false);
		}

		fileSizeCk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fileSizeCk.isChecked()) {
					minEdit.setEnabled(true);
					maxEdit.setEnabled(true);
				} else {
					minEdit.setEnabled(false);
					maxEdit.setEnabled(false);
				}
			}
		});

		final Button selectFolderBtn = (Button) linear.findViewById(R.id.selectFolderBtn);
		selectFolderBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A folder that no longer exists is replaced by the external storage root before
				// browsing.
				if (searchParams.folder.exists() == false) {
					searchParams.folder = Environment.getExternalStorageDirectory();
					sFolder.setText(searchParams.folder.getAbsolutePath());
				}

				// A picked folder is written to searchParams at once, before OK or cancel.
				CmdBrowserDialog.createDialog(activity, activity.getString(R.string.search_search_folder), searchParams.folder.getAbsolutePath(), 4, "", false, new ResultCallback() {
					@Override
					public void run(Object result) {
						handleResult((String[]) result);
					}

					public void handleResult(String[] resultStrings) {
						if (resultStrings != null && resultStrings.length >= 1) {
							searchParams.folder = new File(resultStrings[0]);
							sFolder.setText(searchParams.folder.getAbsolutePath());
						}
					}
				});
			}

		});

		final CheckBox allStorageCk = (CheckBox) linear.findViewById(R.id.allStorageSearchChk);
		allStorageCk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Searching all storage disables folder browsing.
				if (allStorageCk.isChecked()) {
					selectFolderBtn.setEnabled(false);
				} else {
					selectFolderBtn.setEnabled(true);
				}
			}
		});
		if (searchParams.allStorage) {
			allStorageCk.setChecked(true);
			selectFolderBtn.setEnabled(false);
		} else {
			selectFolderBtn.setEnabled(true);
		}

		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int which) {
				// Only the positive button applies changes; cancel shares this listener and does
				// nothing.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					searchParams.allStorage = allStorageCk.isChecked();

					searchParams.includeSubfolders = subFolderCk.isChecked();

					int scopeId = fileScopRadio.getCheckedRadioButtonId();
					if (scopeId == R.id.allRB) {
						searchParams.includeFiles = true;
						searchParams.includeFolders = true;
					} else if (scopeId == R.id.fileRB) {
						searchParams.includeFiles = true;
						searchParams.includeFolders = false;
					} else if (scopeId == R.id.folderRB) {
						searchParams.includeFiles = false;
						searchParams.includeFolders = true;
					}

					int partId = searchPartRadio.getCheckedRadioButtonId();
					if (partId == R.id.beginRB) {
						searchParams.kind = SearchMode.BEGIN;
					} else if (partId == R.id.containsRB) {
						searchParams.kind = SearchMode.CONTAINS;
					} else if (partId == R.id.endRB) {
						searchParams.kind = SearchMode.END;
					}

					// Empty or unparsable size text leaves the value at 0.
					int minFilesize = 0;
					int maxFilesize = 0;
					if (fileSizeCk.isChecked()) {
						String minValue = minEdit.getText().toString().trim();
						if (minValue.length() > 0) {
							try {
								minFilesize = Integer.parseInt(minValue);
							} catch (Exception e) {
								AppLog.logThrowable(e);
							}
						}
						String maxValue = maxEdit.getText().toString().trim();
						if (maxValue.length() > 0) {
							try {
								maxFilesize = Integer.parseInt(maxValue);
							} catch (Exception e) {
								AppLog.logThrowable(e);
							}
						}
						// searchParams holds bytes (minSize is the minimum, maxSize the maximum),
						// while prefs keep the raw KB values. A maximum not above the minimum
						// clears both bounds.
						if (minFilesize > 0) {
							searchParams.minSize = minFilesize * 1024;
						} else {
							searchParams.minSize = 0;
						}
						if (maxFilesize > 0) {
							if (maxFilesize > minFilesize) {
								searchParams.maxSize = maxFilesize * 1024;
							} else {
								searchParams.maxSize = 0;
								searchParams.minSize = 0;
							}
						} else {
							searchParams.maxSize = 0;
						}
					} else {
						searchParams.minSize = 0;
						searchParams.maxSize = 0;
					}

					if (selectMediaTypeSpn.getSelectedItemPosition() != -1) {
						searchParams.fileType = activity.spinnerPositionToType(selectMediaTypeSpn.getSelectedItemPosition());
					}

					// 설정 저장은 백그라운드 작업으로 수행한다
					final boolean haveFilesizeLimit = fileSizeCk.isChecked();
					// Copied to finals for the runnable; the raw KB values, not the adjusted byte
					// bounds, are saved.
					final int minFile = minFilesize;
					final int maxFile = maxFilesize;
					ImageViewerApp.getTaskExecutor().execute(new Runnable() {
						@Override
						public void run() {
							// The current activity is read when the runnable runs, so a save after
							// detach does nothing.
							final SearchActivity activity = SearchMediaFilePage.this.activity;
							if (activity == null || activity.isFinishing()) {
								return;
							}
							AppPrefs.putBooleanPref(activity, "MEDIA_SEARCH_ALL_STORAGE_KEY", allStorageCk.isChecked());
							AppPrefs.putStringPref(activity, PREF_TARGET_FOLDER, searchParams.folder.getAbsolutePath());
							AppPrefs.putBooleanPref(activity, "MEDIA_SEARCH_INCLUDE_SUBFORLDER_KEY", searchParams.includeSubfolders);

							// Encodes the scope with the codes loadSearchParams reads: 0 both, 2
							// files only, 1 folders only.
							int fileScope = 0;
							if (searchParams.includeFiles == true && searchParams.includeFolders == true) {
								fileScope = 0;
							} else if (searchParams.includeFiles == true) {
								fileScope = 2;
							} else if (searchParams.includeFolders == true) {
								fileScope = 1;
							}
							AppPrefs.putIntPref(activity, PREF_FILENAME_OPTION, searchParams.kind.ordinal());
							AppPrefs.putIntPref(activity, PREF_FILE_SCOPE, fileScope);
							AppPrefs.putBooleanPref(activity, PREF_USE_FILESIZE_LIMIT, haveFilesizeLimit);
							AppPrefs.putIntPref(activity, PREF_FILESIZE_MIN, minFile);
							AppPrefs.putIntPref(activity, PREF_FILESIZE_MAX, maxFile);
							AppPrefs.putIntPref(activity, PREF_TYPE, activity.typeToSpinnerPosition(searchParams.fileType));
						}
					});
				}
			}

		};
		b.setPositiveButton(R.string.ok, buttonListener);
		b.setNegativeButton(R.string.cancel, buttonListener);
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		b.setView(layout);
		if (useDarkIcons == true) {
			b.setIcon(DialogHelper.getInfoIcon(2));
		} else {
			b.setIcon(DialogHelper.getInfoIcon(0));
		}
		b.show();
		// Reset once the dialog is shown, so the next search shows the summary again.
		summaryShown = false;
	}

	/**
	 * Returns false on the main page so the caller handles back. Otherwise stops the loaders,
	 * clears the saved scroll and either returns to the media folder list, restoring the scroll
	 * popped from scrollStack, or goes to the main page; true means back was handled.
	 */
	public boolean handleBack() {
		if (pageMode == PageMode.MAIN) {
			// return to system policy
			return false;
		}

		stopFolderListTask();
		stopFileListTask();
		resetScrollState();

		// 미디어 목록(FILES_IN_MEIDA_FOLDER_LIST) 상태에서 뒤로가기 → 미디어 폴더 목록 화면으로.
		// 태그가 없으면 복귀 대상 미디어 타입을 알 수 없으므로 메인 화면으로 바로 이동.
		if (listState == ListState.FILES_IN_MEIDA_FOLDER_LIST) {
			Object tag = listView.getTag();
			if (tag != null && tag instanceof Integer) {
				if (!scrollStack.isEmpty()) {
					ScrollState state = (ScrollState) scrollStack.pop();
					savedPosition = state.position;
					savedOffset = state.offset;
					restoreIndex = state.clickedIndex;
				}
				loadMediaFolders((Integer) tag);

				return true;
			}
		}
		setPageMode(SearchMediaFilePage.PageMode.MAIN);

		return true;
	}

	/**
	 * 기존 컨텍스트 메뉴 다이얼로그를 닫고 새 다이얼로그를 준비합니다.
	 */
	private void prepareContextMenu() {
		// Closes the previous dialog; a new ContextMenuDialog is made each time with the shared
		// callback.
		if (contextMenu != null) {
			try {
				contextMenu.dismiss();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}

		if (contextMenuCallback == null) {
			contextMenuCallback = new ResultCallback() {
				@Override
				public void run(Object o) {
					handleResult((Integer) o);
				}

				// A null index means the menu closed without a choice. Ids are grouped by their
				// high nibble: 16 to 31 act on the tag item, 48 to 63 on the checked rows, 64 to
				// 79 open the item as a type, 80 to 95 are further item actions. Example: 92 &
				// 0xF0 is 80, so 92 lands in the last group and toggles multi-select.
				public void handleResult(Integer menuIdx) {
					if (menuIdx == null) {
						contextMenu.reset();
						return;
					}
					if ((menuIdx & 0xF0) == 16) {
						ImageInfo item = (ImageInfo) contextMenu.getTag();
						File file = new File(item.path);

						if (19 == menuIdx) {
							activity.deleteFiles(item, displayItems);
						} else if (20 == menuIdx) {
							activity.renameFile(item, file);
						} else if (22 == menuIdx) {
							// Reset before showTypeMenu builds a new dialog, then returns so the
							// final reset is not applied to that new dialog.
							contextMenu.reset();
							showTypeMenu(item);
							return;
						} else if (27 == menuIdx) {
							activity.showInBrowser(file.getParentFile(), file);
						} else if (23 == menuIdx) {
							activity.sendFiles(item, displayItems, false);
						} else if (16 == menuIdx) {
							activity.copyFiles(item, displayItems);
						} else if (17 == menuIdx) {
							activity.moveFiles(item, displayItems);
						} else if (21 == menuIdx) {
							activity.showDetail(item);
						}
					} else if ((menuIdx & 0xF0) == 48) {
						if (48 == menuIdx) {
							activity.copyFiles(null, displayItems);
						} else if (49 == menuIdx) {
							activity.moveFiles(null, displayItems);
						} else if (50 == menuIdx) {
							// 동작 없음
						} else if (51 == menuIdx) {
							activity.deleteFiles(null, displayItems);
						} else if (52 == menuIdx) {
							// Select mode is switched on first, so the checked flags set below act
							// as checked state, the same way the item click handler uses them.
							if (activity.isMultiSelect() != true) {
								activity.toggleMultiSelect();
							}
							if (displayItems != null) {
								boolean nextSel = !allSelected;
								for (ImageInfo info : (Vector<ImageInfo>) displayItems) {
									// Directories are skipped, matching the item click handler,
									// which never checks folder rows.
									if (info.file.isDirectory()) {
										continue;
									}
									info.checked = nextSel;
								}
								adapter.notifyDataSetChanged();
							}
							// 전역 선택 상태를 갱신
							allSelected = !allSelected;
						}
					} else if ((menuIdx & 0xF0) == 64) {
						ImageInfo item = (ImageInfo) contextMenu.getTag();
						File file = new File(item.path);
						if (64 == menuIdx) {
							FileIntentUtils.openTextFile(activity, file, true);
						} else if (65 == menuIdx) {
							FileIntentUtils.openImage(activity, file, true);
						} else if (66 == menuIdx) {
							FileIntentUtils.openAudioFile(activity, file, true);
						} else if (67 == menuIdx) {
							FileIntentUtils.openVideo(activity, file, true);
						}
					} else if ((menuIdx & 0xF0) == 80) {
						ImageInfo item = (ImageInfo) contextMenu.getTag();
						if (80 == menuIdx) {
							activity.sendFiles(item, displayItems, true);
						} else if (92 == menuIdx) {
							activity.toggleMultiSelect();
						}
					}

					// Each handled choice ends by resetting the menu.
					contextMenu.reset();
				}
			};
		}

		contextMenu = new ContextMenuDialog(activity, null, contextMenuCallback);
		contextMenu.getWindow().requestFeature(3);
	}

	/**
	 * Handles search start, list and count messages, and ignores every message once the activity
	 * is gone or finishing.
	 */
	public class UiHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (activity == null || activity.isFinishing()) {
					return;
				}

				switch (msg.what) {
				case MSG_START_SEARCH:
					// arg1 is the search type chosen by the watcher and obj the shared
					// searchParams.
					FolderItem param = (FolderItem) msg.obj;
					int msgWhat = msg.arg1;
					cancelSearch();
					beginSearch(msgWhat, param);
					break;
				case MSG_UPDATE_LIST:
				case MSG_UPDATE_LIST_LIMITED:
					synchronized (this) {
						displayItems.clear();
						displayItems.addAll(searchResults);

						// Only full updates are sorted; limited updates keep arrival order.
						if (msg.what == MSG_UPDATE_LIST && sortHelper != null) {
							sortHelper.sort(displayItems);
						}

						adapter.notifyDataSetChanged();
						adapter.setNeedsRefresh(true);
					}

					// The saved scroll is applied now and once more 100 ms later, once pending
					// layout has had time to run; a negative position means the top.
					listView.setSelectionFromTop(savedPosition < 0 ? 0 : savedPosition, savedOffset);
					listView.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (activity == null || activity.isFinishing()) {
								return;
							}
							listView.setSelectionFromTop(savedPosition < 0 ? 0 : savedPosition, savedOffset);
						}
					}, 100);

					if (displayItems.size() > 0) {
						foundCountText.setText(String.valueOf(displayItems.size()));
					}

					// Example: a full update with 1000 results, or a limited one with 3000, shows
					// the limit message with that count.
					int countLimit = msg.what == MSG_UPDATE_LIST ? 1000 : 3000;
					if (searchResults.size() >= countLimit) {
						String limitText = String.format(activity.getString(R.string.msg_search_result_is_limited_to_maxcount), countLimit);
						Toasts.showToastDuration(activity, limitText, 0);
					}

					sortIcon.setVisibility(View.VISIBLE);
					// The selection menu button follows the activity's multi-select state.
					if (activity.isMultiSelect() == true) {
						popupMenuButton.setVisibility(View.VISIBLE);
					} else {
						popupMenuButton.setVisibility(View.GONE);
					}
					break;
				case MSG_UPDATE_COUNT:
					int foundCount = msg.arg1;
					// A negative count, as posted by clearResults, blanks the text.
					if (foundCount < 0) {
						foundCountText.setText("");
					} else {
						foundCountText.setText(String.valueOf(foundCount));
					}
					break;
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}
	}
}
