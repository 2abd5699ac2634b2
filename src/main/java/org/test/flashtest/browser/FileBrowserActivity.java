package org.test.flashtest.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ae.BackgroundWorker;
import cd.ResultCallback;
import app.filesort.FileSortDao;
import mediadb.MediaScanUtil;
import e5.DisplayOptionsFactory;
import app.filebrowser.copymove.CacheCallback;
import app.filebrowser.copymove.CachedImage;
import app.bitmapcache.ViewerSettings;
import app.dialog.ChoiceDialog;
import app.settings.AppPrefs;
import app.filelist.task.SortOption;
import app.click.DebouncedClickListener;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import kg.FileActionHelper;
import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.control.StorageCapacityHeaderView;
import org.test.flashtest.browser.copy.FileCopyMoveActivity;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteTextView;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.custom.BottomMenuBar;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.filebrowser.ExeFileExecuteTask;
import org.test.flashtest.browser.filebrowser.FilterOfListContentAscTask;
import org.test.flashtest.browser.filebrowser.FolderAdapter;
import org.test.flashtest.browser.filebrowser.FolderGridAdapter;
import org.test.flashtest.browser.filebrowser.FolderListAdapter;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CacheUtil;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

import app.image.d_2;
import app.image.e;
import uk.co.deanwild.materialshowcaseview.f_2;

/**
 * Screen that lists one folder at a time. It handles clicks, pull-to-refresh and cache callbacks,
 * and keeps a single pending search and a single folder load at a time.
 */
public class FileBrowserActivity extends ScrollKeepActivity implements View.OnClickListener,
		DebouncedClickListener.OnSafeClickListener, CacheCallback, SwipeRefreshLayout.OnRefreshListener {

	public static enum ApplyScope {
		Undefined,
		Default,
		AllApply,
		FolderOnlyApply
	}

	private class MediaEventReceiver extends BroadcastReceiver {

		public IntentFilter createIntentFilter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_SHARED);
			// Media mount intents carry a file: data URI. A filter with no data scheme would not
			// match them.
			filter.addDataScheme("file");
			return filter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.logDebug("FileBrowserActivity", "Received MEDIA event: "+ intent);
			if(!isFinishing()) {
				restoreFolderState();
			}
		}
	}

	private class SearchTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			final String text = s.toString();
			// Skips the search when the text equals the current filter. This also covers the empty
			// text that filterText starts with.
			if(text.equals(filterText) == false) {
				filterText = text;
				searchFolder(filterText);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	public static class NonHiddenFileFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			final String fileName = file.getName();

			// An empty name, such as the one File gives for the filesystem root, is accepted. Only
			// names starting with '.' are rejected.
			if ((fileName == null) || (fileName.length() < 1)) {
				return true;
			}

			return fileName.charAt(0) != '.';
		}
	}

	/**
	 * Evaluated once, when the class is loaded.
	 */
	public static boolean isAndroid10Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	private boolean backPressedOnce;
	private FileActionHelper guideView;
	public int sortMode2;
	public boolean isSelectionMode;
	private f_2 showcaseView;
	private boolean guideShown;
	private EncodingCheckerTask encodingCheckerTask;
	private boolean pendingRefresh;
	private s6.c_2 loadingDisposable;
	private File rootFolder;
	public File homeFolder;
	public File currentFolder;
	private File externalSdCardDir;
	public String currentPath;
	public FileSortDao positionTracker;
	private String lastPath;
	public int savedPosition;
	public boolean isFromIntent;
	public boolean isSearch;
	private MediaEventReceiver mediaReceiver;
	private boolean isSearchMode;
	private boolean contentPickMode;
	private long lastTouch;
	public ActionMode actionMode;
	ArrayList selectedPaths;
	private boolean copyAllFile;
	public FileIcons contextMenuTarget;
	public boolean selectionMode;
	private BitmapDrawable defaultIconDrawable;
	public NonHiddenFileFilter fileFilter;
	private BitmapDrawable listIconDrawable;
	private BitmapDrawable bookmarkIcon;
	public int listPosition;
	private View commandLayout;
	private Toolbar toolbar;
	private ImageButton popupMenuButton;
	private Spinner shortCutSpinner;
	private TextView commandTitle;
	private ImageView filterButton;
	private ImageView shortCutButton;
	private EditText filterEditText;
	private int commandMode;
	private ViewGroup containerLayout;
	public SwipeRefreshLayout swipeRefreshLayout;
	private ViewGroup folderSearchLayout;
	ViewGroup copyInfoBar;
	private FolderSearchAutoCompleteTextView folderSearchEditText;
	private ViewGroup addressLayout;
	private ImageView folderSearchCancelIcon;
	private TextView selectedCountText;
	private ProgressBar folderSearchProgress;
	private ImageView copyOptionButton;
	private SearchTextWatcher filterTextWatcher;
	private ImageView closeButton;
	private ViewGroup conflictBanner;
	private TextView conflictText;
	private FilterOfListContentAscTask filterTask;
	private Button actionButton;
	private Button cancelButton;
	private BroadcastReceiver usbReceiver;
	public View emptyView;
	private HorizontalScrollView addressScroll;
	private ExeFileExecuteTask exeFileExecuteTask;
	private LinearLayout addressContainer;
	private ShortCutAdapter shortcutAdapter;
	public StorageCapacityHeaderView storageHeader;
	private ContextMenuDialog contextMenu;
	public BottomMenuBar bottomMenuBar;
	private ResultCallback contextMenuCallback;
	public FolderListAdapter listAdapter;
	public FolderGridAdapter gridAdapter;
	public LayoutInflater inflater;
	public int contextMenuMode;
	public d_2 displayOptions;
	public d_2 thumbnailDisplayOptions;
	private int lastFirstVisible;
	public d_2 defaultDisplayOptions;
	private int lastTop;
	private DetailFileTask detailFileTask;
	public SortOption sortOption;
	private DetailFileListTask detailFileListTask;
	public SortOption folderSortOption;
	private BackgroundWorker backgroundWorker;
	private long lastActionTime = 0L;
	private boolean isLongPressed = false;
	public boolean gridMode = false;
	private boolean showingSelectLayout = false;
	private boolean allSelected = false;
	private boolean blackBackground = false;
	private boolean pendingSearchHidden = false;
	private ApplyScope applyScope = ApplyScope.Undefined;
	private boolean isHeaderVisible = true;
	private final int listCommand;
	private final int bookmarkCommand;
	int folderCount;
	private String filterText;
	private String pendingSearchText;
	private AtomicBoolean loadingFlag;
	private AtomicBoolean activityResultReady;
	AtomicBoolean isRefreshing;
	private MotionEvent lastTouchEvent;
	private ProgressDialog progressDialog;
	public e imageLoader;
	private boolean isImageLoaderReady;
	private String filterType;
	private String filterEnabled;
	private String filter1;
	private String filter2;
	private String filter3;
	private final int scrollAnimDuration;
	private int scrollOffset;
	private Runnable scrollRunnable;
	private Runnable searchRunnable;

	public FileBrowserActivity() {
		listCommand = 0;
		bookmarkCommand = 1;
		folderCount = 0;
		filterText = "";
		pendingSearchText = "";
		loadingFlag = new AtomicBoolean(false);
		activityResultReady = new AtomicBoolean(false);
		isRefreshing = new AtomicBoolean(false);
		lastTouchEvent = null;
		progressDialog = null;
		imageLoader = e.E();
		isImageLoaderReady = false;
		filterType = "all";
		filterEnabled = "false";
		filter1 = "";
		filter2 = "";
		filter3 = "";
		scrollAnimDuration = 300;
		scrollOffset = 0;
		scrollRunnable = new Runnable() {
			@Override
			public void run() {
				scrollToTop();
			}
		};
		searchRunnable = new Runnable() {
			@Override
			public void run() {
				// Locks the same monitor as the synchronized searchFolder and cancelSearch.
				// Because of this, creating a task cannot interleave with cancelling one.
				synchronized(FileBrowserActivity.this) {
					filterTask = new FilterOfListContentAscTask(FileBrowserActivity.this, pendingSearchText);
					filterTask.startTask(new Void[]{null});
				}
			}
		};
	}

	/**
	 * Sort types run from 32 to 36. Types 33 and 34 always turn natural sort off, and 35 always
	 * separates folders. Type 36 builds a type-32 default but still saves 36 as the sort type. Any
	 * other type returns early, so nothing is saved and the apply scope stays as it was.
	 */
	private void applySortOption(int sortType, boolean ascending, boolean separate, boolean folderUp,
			boolean naturalSort, boolean useFolderSort, boolean folderNameAscend, boolean folderNameNaturalSort,
			boolean save) {
		switch (sortType) {
		case 32:
			sortOption = SortOption.create(32, separate, folderUp, ascending, naturalSort, useFolderSort,
					folderNameAscend, folderNameNaturalSort);
			break;
		case 33:
			sortOption = SortOption.create(33, separate, folderUp, ascending, false, useFolderSort,
					folderNameAscend, folderNameNaturalSort);
			break;
		case 34:
			sortOption = SortOption.create(34, separate, folderUp, ascending, false, useFolderSort,
					folderNameAscend, folderNameNaturalSort);
			break;
		case 35:
			sortOption = SortOption.create(35, true, folderUp, ascending, false, useFolderSort,
					folderNameAscend, folderNameNaturalSort);
			break;
		case 36:
			// restores the default sort
			useFolderSort = false;
			// These cleared flags are also what gets saved below when the sort type is 36.
			folderNameAscend = false;
			folderNameNaturalSort = false;
			sortOption = SortOption.create(32, true, true, true, false, false, false, false);
			break;
		default:
			return;
		}
		if (save) {
			AppPrefs.getInstance().setSortType(this, sortType);
			AppPrefs.getInstance().setSortAscending(this, ascending);
			AppPrefs.putBooleanPref(this, "SORT_BASE_SEPARATE_KEY", separate);
			AppPrefs.putBooleanPref(this, "SORT_BASE_FOLDERUP_KEY", folderUp);
			AppPrefs.putBooleanPref(this, "SORT_NATURAL_SORT_KEY", naturalSort);
			AppPrefs.putBooleanPref(this, "SORT_USE_FOLDER_SORT_OPT", useFolderSort);
			AppPrefs.putBooleanPref(this, "SORT_FOLDER_NAME_ASCEND", folderNameAscend);
			AppPrefs.putBooleanPref(this, "SORT_FOLDER_NAME_NATUARAL_SORT", folderNameNaturalSort);
		}
		// Type 36 marks the scope as Default; every other accepted type applies to all folders.
		setApplyScope(sortType == 36 ? ApplyScope.Default : ApplyScope.AllApply);
	}

	private void onPasteFinished(Boolean b){
		// True only shows a toast. False opens the progress dialog for a move job into the current
		// folder.
		if(b) {
			Toasts.showToastDuration(this, getString(R.string.msg_paste_otherfolder), 0);
		}else CmdProgressDialog2.show(this,
				2, getString(R.string.move_job), currentFolder.getAbsolutePath(), selectedPaths, new StorageGrantCallback(this));
	}

	private void loadFolder(File folder) {
		try {
			// The previous load is disposed so a slower result for an older folder cannot arrive
			// after the newer one.
			if(loadingDisposable != null) {
				loadingDisposable.dispose(); loadingDisposable = null;
			}
			final int mode = (gridMode ? 2 : 0);

			updateAddressBar(folder);

			// The address bar updates for any path, but the shortcut lookup runs only for
			// directories. Its index goes to addShortCutFolder and errors go to logLoadError.
			if(folder.isDirectory()) {
				loadingDisposable = r6.e.p(() -> findShortCutIndex(folder))
						.y(g7.a_2.b())
						.r(q6.b_2.c())
						.v(
								index -> addShortCutFolder(folder, mode, (Integer) index),
								throwable -> logLoadError((Throwable) throwable)
								);
			}
		} catch (NullPointerException e) {
			AppLog.logThrowable(e);
		}
	}

	private void showError(Throwable e) {
		AppLog.logThrowable(e);

		if(e.getMessage() != null) {
			Toasts.showToastDuration(this, e.getMessage(), 0);
		}
	}

	private void fadeView(View view, boolean mode) {
		try {
			if (mode) {
				view.setAlpha(0.0f);
				view.setVisibility(View.VISIBLE);
				// Setting the listener to null drops any hide listener left by an earlier
				// fade-out. Without this, that listener would set the view to GONE when the
				// fade-in ends.
				view.animate()
				.alpha(1f)
				.setDuration(500)
				.setListener(null);
			} else {
				view.animate().alpha(0f).setDuration(500)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						view.setVisibility(View.GONE);
					}
				});
			}
		} catch(NullPointerException e) { AppLog.logThrowable(e); }

	}

	final void updateViewToggle(boolean on, int file_mode) {
		if(on) {
			// Mode 0 sets commandMode to the list command (0). Any other mode sets the bookmark
			// command (1).
			if(file_mode == 0) {//file
				ImageView button = popupMenuButton;
				if(button != null) button.setImageDrawable(listIconDrawable);
				commandMode = 0;
			}else {				//folder
				ImageView button = popupMenuButton;
				if(button != null) button.setImageDrawable(bookmarkIcon);
				commandMode = 1;
			}
			fadeView(commandLayout, true);
		}else {
			fadeView(commandLayout, false);
		}
	}

	private void showConflictHint(){
		String code = getString(R.string.file_already_exist) + " ";
		// Values 0, 1 and 2 choose skip, overwrite or rename. Any other value hides the text.
		switch(ViewerSettings.getInstance().marginBottom) {
		case 0:
			code += getString(R.string.skip_capital);
			break;
		case 1:
			code += getString(R.string.overwrite_capital);
			break;
		case 2:
			code += getString(R.string.rename_capital);
			break;
		default:
			code = "";
			break;
		}

		if(code.length() > 0) {
			conflictText.setVisibility(View.VISIBLE);
			conflictText.setText(code);
		}else {
			conflictText.setVisibility(View.GONE);
		}
		conflictText.setTextColor(ColorUtil.getTextColor(this));

		// Cancel first, because a fade-out left running with fill-after set would keep the banner
		// transparent after it is made visible again.
		if(conflictBanner.getAnimation() != null) {
			conflictBanner.getAnimation().cancel();
		}

		conflictBanner.setVisibility(View.VISIBLE);

		conflictBanner.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					Animation ani = AnimationUtils.loadAnimation(FileBrowserActivity.this, android.R.anim.fade_out);
					// Fill-after keeps the banner transparent until it is set to GONE at the end
					// of the animation.
					ani.setFillAfter(true);
					conflictBanner.startAnimation(ani);
					ani.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							if (!isFinishing()) conflictBanner.setVisibility(View.GONE);
						}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationStart(Animation animation) {}
					});
				}
			}
		}, 2000);
	}

	private void showFolderSearch() {
		// A ViewStub can only be inflated once, so the views are looked up only while the layout
		// is still null. If inflation fails, the layout stays null and nothing is shown.
		if(folderSearchLayout == null) {
			try {
				View view=((ViewStub)findViewById(R.id.folderSearchStub)).inflate();
				folderSearchLayout=(ViewGroup) view.findViewById(R.id.folderSearchLayout);
				folderSearchEditText=(FolderSearchAutoCompleteTextView) view.findViewById(R.id.folderSearchEd);
				folderSearchCancelIcon=(ImageView) view.findViewById(R.id.folderSearchCancelIv);
				folderSearchProgress=(ProgressBar) view.findViewById(R.id.folderSearchPb);
				folderSearchEditText.setDividerHide();

				// clears the text first, hides the bar when already empty
				folderSearchCancelIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(folderSearchEditText.getText().toString().length() > 0) {
							folderSearchEditText.setText("");
						}else hideSearchBar();
					}
				});

				initFolderSearch();

			}catch(Exception e) {
				AppLog.logThrowable(e);
			}
		}
		if(folderSearchLayout != null) {
			if(folderSearchLayout.getVisibility() != View.VISIBLE) {
				folderSearchLayout.setVisibility(View.VISIBLE);
			}
			// The keyboard opens after 300 ms. It is skipped if the activity has gone away in the
			// meantime.
			folderSearchLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(ActivityUtils.isActivityGone(FileBrowserActivity.this)) {
						return;
					}

					KeyboardUtils.showKeyboard(FileBrowserActivity.this, folderSearchEditText, true);
				}
			}, 300);
		}
	}

	private void startCopyMove(CachedImage bs, boolean isCopyMode) {
		int count;
		ArrayList<CachedImage> selectedFiles = getSelectedItems();
		// The tapped item is added only when it is not already selected, so it is never listed
		// twice.
		if (bs != null && !selectedFiles.contains(bs)) {
			selectedFiles.add(bs);
		}
		if (selectedFiles.size() == 0) {
			Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), 0);
			return;
		}

		// One item with a positive sample size is enough to send every entry as an absolute path.
		// Otherwise entries are names relative to the current folder.
		boolean fullPath = false;
		for(CachedImage bsItem : selectedFiles) {
			if(bsItem.sampleSize > 0) {
				fullPath = true;
				break;
			}
		}
		ArrayList<String> list = new ArrayList<String>();
		for(CachedImage bsItem : selectedFiles) {
			if(fullPath) {
				list.add(bsItem.absolutePath);
			}else {
				list.add(bsItem.name);
			}
		}
		count = list.size();
		String[] fileArray = new String[count];
		list.toArray(fileArray);

		Intent intent = new Intent(this, FileCopyMoveActivity.class);
		if(fullPath) {
			intent.putExtra("extra_open_folder", currentFolder.getAbsolutePath());
		}else {
			intent.putExtra("extra_current_folder", currentFolder.getAbsolutePath());
		}

		// large or full-path selections go through a cache file instead of the intent
		if (count > 10 || fullPath) {
			try {
				CacheUtil.saveStringArray(this, "filecopymove_cache", fileArray);
			} catch (IOException e) {
				AppLog.logThrowable(e);
				String err = e.getMessage();
				if (StringUtils.isNotEmpty(err)) {
					Toasts.showToastDuration(this, err, 0);
				}
				return;
			}
		} else {
			intent.putExtra("extra_file_name_array", fileArray);
		}

		intent.putExtra("extra_is_copy", isCopyMode);
		startActivityForResult(intent, 2);
	}

	/**
	 * Debounces typing. Each call removes the runnable that is still pending, so a quick burst of
	 * keystrokes starts only one filter task, 100 ms after the last key. The loading flag stays
	 * true until the next cancel.
	 */
	private synchronized void searchFolder(String queryStr) {
		cancelSearch();

		pendingSearchText = queryStr;
		filterEditText.postDelayed(searchRunnable, 100);
		loadingFlag.set(true);
	}

	private void openStorageSettings() {
		MediaScanUtil.confirmMediaScan(this);
	}

	private void stopEncodingCheck() {
		if(encodingCheckerTask != null) {
			encodingCheckerTask.stopTask();
			encodingCheckerTask = null;
		}
	}

	private synchronized void cancelSearch() {
		filterEditText.removeCallbacks(searchRunnable);
		if(filterTask != null) {
			filterTask.stopTask();
			filterTask = null;
		}
		loadingFlag.set(false);
	}

	private void unregisterUsbReceiver()
	{
		if (usbReceiver != null)
		{
			try
			{
				// Unregistering a receiver that is not registered throws. That case is logged, and
				// the field is cleared either way, so repeat calls do nothing.
				unregisterReceiver(usbReceiver);
			}
			catch (Exception ex)
			{
				AppLog.logErrorWithThrowable("FileBrowserActivity", "Error unregistering UsbStateReceiver", ex);
			}

			usbReceiver = null;
		}
	}

	private void showChoiceDialog(String oldName, String newName) {
		new ChoiceDialog().show(this, newName, new ChoiceResultListener(this, oldName, newName));
	}

	private void scrollToTop() {
		if (scrollOffset == 0) {
			// The offset is computed once, as 20 dp. At density 2 that is 40 px, so a first child
			// with top 100 scrolls by 80 px over 300 ms.
			scrollOffset = (int) DensityUtil.dpToPx(this, 20.0F);
		}
		try {
			Rect rect = new Rect();
			listView.getChildAt(0).getHitRect(rect);
			int distance = rect.top - scrollOffset / 2;
			listView.smoothScrollBy(distance, 300);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	// true when the list holds an item of the 0x10 type group
	private boolean hasFolderItems() {
		// This only returns true during a search. View mode 0 reads the list adapter, and any
		// other mode reads the grid adapter.
		if (isSearch) {
			if (viewMode == 0) {
				FolderAdapter adapter = listAdapter;
				if (adapter != null) {
					for (CachedImage item : (ArrayList<CachedImage>) adapter.items) {
						if ((item.fileType & 0xf0) == 16) {
							return true;
						}
					}
				}
			} else {
				FolderAdapter adapter = gridAdapter;
				if (adapter != null) {
					for (CachedImage item : (ArrayList<CachedImage>) adapter.items) {
						if ((item.fileType & 0xf0) == 16) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private void releaseBackgroundWorker() {
		try {
			BackgroundWorker worker = backgroundWorker;
			if (worker != null) {
				worker.release();
				// The field is cleared only after release returns. If release throws, the worker
				// stays set.
				backgroundWorker = null;
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	private void initDisplayOptions() {
		// The null check on displayOptions guards all three option sets, so they are built once.
		if (displayOptions == null) {
			displayOptions = new d_2.b_2().v().x().A(true).u();
			thumbnailDisplayOptions = DisplayOptionsFactory.createThumbnailOptions();
			defaultDisplayOptions = DisplayOptionsFactory.createDefaultOptions();
		}
	}
}
