/*
 * Activity that browses one folder at a time, showing its entries through a list adapter or a grid
 * adapter chosen by viewMode, and keeping the shortcut spinner and the breadcrumb address bar in
 * step with currentFolder. Navigation goes through processFile, openFolder and restoreFolderState,
 * which build a fresh adapter for the folder, while pushScrollPosition and popScrollPosition are
 * paired around entering and leaving folders. Long-presses, the two context menus and the bottom
 * bar feed numeric action ids into handleMenuAction, which starts copy, move, delete, archive,
 * extract, rename, share, media-scan and hidden-cabinet jobs on CachedImage items and reloads the
 * folder when they end. State shared across these paths includes selectedPaths for a pending
 * paste, selectionMode and allSelected, and the lastActionTime debounce. Lookups that may touch
 * storage run on RxJava io threads and deliver their results on the main thread.
 */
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
import app.filesort.FileSortDao;
import mediadb.MediaScanUtil;
import imageoptions.OptionsFactory;
import app.filebrowser.copymove.CacheCallback;
import app.filebrowser.copymove.CachedImage;
import app.bitmapcache.ViewerSettings;
import app.dialog.ChoiceDialog;
import app.settings.AppPrefs;
import app.click.DebouncedClickListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import uk.co.deanwild.materialshowcaseview.f_2;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Toast;
import androidx.documentfile.provider.DocumentFile;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import callback.ResultCallback;
import app.dialog.DialogHelper;
import guide.FileActionHelper;
import helper.BrowserHelper;
import app.otg.OtgFileUtils;
import app.otg.SafFile;
import app.settings.AppPaths;
import java.util.Vector;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.copy.FileBrowserShortCutAdapter;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.browser.copy.ShortCutItem.StorageType;
import org.test.flashtest.browser.dialog.BookMarkDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.EditorLauncher;
import org.test.flashtest.util.FileUtils2;
import android.text.TextUtils;
import android.util.Pair;
import androidx.core.content.ContextCompat;
import archive.dialog.ArchiveDialogs;
import callback.BiCallback;
import app.dialog.ListItem;
import app.filelist.task.FileSorter;
import de.keyboardsurfer.android.widget.crouton.Style;
import app.otg.MediaExecChooser;
import streaming.StreamServer;
import note.StringTokenizer2;
import org.test.flashtest.browser.dialog.ZipProgressDialogEx;
import org.test.flashtest.browser.otgtask.MarshMallowOtgFileExecTask;
import org.test.flashtest.serviceback.ServiceStateListener;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.ViewUtil;
import app.bitmapcache.TextTruncator;
import app.dialog.ShareAppDialog;
import app.mediascan.MediaScanDialog;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import org.test.flashtest.browser.dialog.BatchFileRenameDialog;
import org.test.flashtest.browser.dialog.BatchFileRenameDialog2;
import org.test.flashtest.browser.dialog.BatchUnZipDialog;
import org.test.flashtest.browser.dialog.CmdDndDialog;
import org.test.flashtest.browser.dialog.folder.FolderRemoveDataInMediaDBDialog;
import org.test.flashtest.browser.dialog.folder.MediaScannerSelectDialog;
import org.test.flashtest.util.NotificationPermission;
import org.test.flashtest.util.ProgressDialogs;
import android.widget.ListView;
import app.filebrowser.copymove.BrowserActionFacade;
import app.dialog.FileSelectModeDialog;
import app.delete.DeleteConfirmDialog;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.util.FormatUtil;
import viewholder.GridViewHolder;
import holder.ViewHolder;
import android.app.Activity;
import app.archive2.ZipHeaderReader;
import app.dialog.RenameDialog;
import dragselect.DragSelectTouchListener;
import components.NamedFile;
import pelmelix.activities.SetupPasswordActivity;
import pelmelix.dialog.MoveToHiddenZoneProgressDialog2;
import hiddenzone.ConfirmMoveDialog;
import pinlock.PinStore;
import net.lingala.zip4j.exception.ZipException;
import org.test.flashtest.browser.dialog.AlzPreviewDialog;
import org.test.flashtest.browser.dialog.DetailedSelectDialog;
import org.test.flashtest.browser.dialog.OpenAsDialog;
import org.test.flashtest.browser.dialog.SevenZipPreviewDialog;
import org.test.flashtest.browser.dialog.Zip4jPreviewDialog;
import org.test.flashtest.browser.dialog.hjsplit.FileJoinDialog;
import android.view.KeyEvent;
import android.widget.BaseAdapter;
import app.dialog.CopyTypeDialog;
import app.filesort.SortDialog;
import app.file.ExternalStorage;
import org.test.flashtest.bookmark.ShortcutActivity;
import org.test.flashtest.browser.dialog.UnZipBrowserDialog;
import org.test.flashtest.browser.dialog.UnZipProgressDialogEx;
import org.test.flashtest.serviceback.UnZipWorkingMgrDialog;
import org.test.flashtest.systeminfo.SystemInfoAct;
import org.test.flashtest.tutorial.zipfileguide.HelpUseGuideAct;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.hex.HexViewerActivity;
import uk.co.deanwild.materialshowcaseview.j_2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import app.filebrowser.copymove.GridScrollRestorer;
import java.util.Stack;
import org.test.flashtest.util.IconSet;
import org.test.flashtest.util.ThemeUtils;
import org.greenrobot.eventbus.Subscribe;
import app.filesort.FolderSortInfo;
import org.greenrobot.eventbus.ThreadMode;
import org.test.flashtest.pref.AllPreferences;
import org.test.flashtest.util.AppExitUtil;
import org.test.flashtest.util.EventBusHelper;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;


/**
 * Screen that lists one folder at a time. It handles clicks, pull-to-refresh and cache callbacks,
 * and keeps a single pending search and a single folder load at a time.
 *
 * Screen that lists one folder in either a list or a grid adapter, chosen by viewMode, and drives
 * selection, archiving, renaming, sharing and media-scan jobs on those items.
 *
 * Folder browser screen. It handles plain clicks, debounced clicks on the action button, cache
 * callbacks and pull-to-refresh.
 */
public class FileBrowserActivity extends ScrollKeepActivity implements View.OnClickListener,
		DebouncedClickListener.OnSafeClickListener, CacheCallback, SwipeRefreshLayout.OnRefreshListener,
		DragSelectTouchListener.Listener {

	/**
	 * Scope handed to setSortMode for the toolbar sort icon. applySortOption passes Default for
	 * sort type 36 and AllApply for the other accepted types 32 to 35, and setSortMode ignores a
	 * value equal to the one already shown. Undefined is the starting value of operationType.
	 */
	public static enum ApplyScope {
		Undefined,
		Default,
		AllApply,
		FolderOnlyApply
	}

	/**
	 * Reloads the current folder when storage is ejected, removed, unmounted or shared, so entries
	 * from a volume that went away leave the list. An instance is registered in onCreate and
	 * unregistered in releaseResources.
	 */
	private class MediaEventReceiver extends BroadcastReceiver {

		public IntentFilter createIntentFilter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_SHARED);
			// Media broadcasts carry a file: data URI, and an IntentFilter with actions but no
			// data scheme does not match intents that carry data, so without this line none of the
			// four actions would be received.
			filter.addDataScheme("file");
			return filter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.logDebug("FileBrowserActivity", "Received MEDIA event: "+ intent);
			// The broadcast can arrive while the activity is closing; reloading then would build a
			// new adapter for a screen that is going away, so the reload is skipped.
			if(!isFinishing()) {
				restoreFolderState();
			}
		}
	}

	/**
	 * Feeds edits of the filter box into searchFolder. Comparing with filterText first means
	 * setting the same text again, such as clearing a box that is already empty, does not restart
	 * the search.
	 */
	private class SearchTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			final String text = s.toString();
			// filterText is updated before the search starts, so openFolder and the filter close
			// path can see and reset the text the running search was started with.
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

	/**
	 * Accepts names that do not begin with a dot: ".nomedia" is rejected and "a.txt" accepted. A
	 * null or empty name is accepted before charAt(0) is reached, so an empty string never causes
	 * an index error.
	 */
	public static class NonHiddenFileFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			final String fileName = file.getName();

			if ((fileName == null) || (fileName.length() < 1)) {
				return true;
			}

			return fileName.charAt(0) != '.';
		}
	}

	/**
	 * Evaluated once when the class is loaded: true on API level 29 (Q) and newer.
	 */
	public static boolean isAndroid10Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	private boolean backPressedOnce;
	private FileActionHelper guideView;
	public int nameDisplayMode;
	public boolean isSelectionMode;
	private f_2 showcaseView;
	private boolean guideShown;
	private EncodingCheckerTask encodingCheckerTask;
	private boolean pendingRefresh;
	/**
	 * The one in-flight shortcut lookup started by loadFolder. It is disposed before a new lookup
	 * starts, so a slow result for an older folder cannot reselect the spinner after the user has
	 * moved on.
	 */
	private Disposable loadingDisposable;
	private File rootFolder;
	public File homeFolder;
	public File currentFolder;
	private File externalSdCardDir;
	public String currentPath;
	/**
	 * Its count() is copied into savedPosition whenever the sort dialog closes, before the folder
	 * is reloaded.
	 */
	public FileSortDao positionTracker;
	/** Set when the file named at start was found in the folder and opened. */
	public boolean pendingSelected;
	/** Whether rows mark recently changed files. */
	public static boolean showNewMark;
	/** Set while an item waits for its type check; the check then hands the item back. */
	public boolean pendingItemAction;
	private String lastPath;
	public int savedPosition;
	public boolean showHiddenFiles;
	public boolean isSearch;
	private MediaEventReceiver mediaReceiver;
	/**
	 * One-shot flag read by onItemAction and openFileByType; every branch that reads it also
	 * clears it, so only the next open uses the search variant of a viewer.
	 */
	private boolean isSearchMode;
	/**
	 * Taken from the is_get_contentmode extra and kept in the saved state. While set, tapping a
	 * file hands it to ScrollMain.returnFileResult instead of opening it.
	 */
	private boolean contentPickMode;
	private long lastTouch;
	public ActionMode actionMode;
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
	/**
	 * 0 makes the command bar button open the selection-wide menu and 1 opens the bookmark list;
	 * only updateViewToggle and onCreate assign it.
	 */
	private int commandMode;
	private ViewGroup containerLayout;
	public SwipeRefreshLayout swipeRefreshLayout;
	private ViewGroup folderSearchLayout;
	/**
	 * Paste bar. Its tag is 85 for a pending copy and 86 for a pending move, set by
	 * showSelectionBar and read by onSafeClick.
	 */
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
	public DisplayImageOptions displayOptions;
	public DisplayImageOptions thumbnailDisplayOptions;
	private int lastFirstVisible;
	public DisplayImageOptions defaultDisplayOptions;
	private int lastTop;
	private DetailFileTask detailFileTask;
	public FileSorter sortOption;
	private DetailFileListTask detailFileListTask;
	public FileSorter folderSortOption;
	private BackgroundWorker backgroundWorker;
	/**
	 * Time of the last accepted action. handleItemClick drops file opens within 1000 ms of it and
	 * handleMenuAction drops menu actions within 500 ms; both paths write the same field, so an
	 * open and a menu action also throttle each other.
	 */
	private long lastActionTime = 0L;
	private boolean isLongPressed = false;
	/**
	 * Set in onCreate from ThemeUtils.isLightTheme. When true the light layouts, icon variant 2
	 * and the dark spinner theme are used; the list or grid choice is held by viewMode instead.
	 */
	public boolean gridMode = false;
	private boolean showingSelectLayout = false;
	/**
	 * Whether the last toggleSelectAll selected everything. It decides the select or deselect
	 * label in showContextMenu and onPrepareOptionsMenu, and openFolder resets it for every folder
	 * opened.
	 */
	private boolean allSelected = false;
	/**
	 * True only for appTheme 3; onCreate builds the storage capacity header only in that case.
	 */
	private boolean blackBackground = false;
	private boolean pendingSearchHidden = false;
	private ApplyScope applyScope = ApplyScope.Undefined;
	/**
	 * Starts as the inverse of the fb_show_longpress_popup pref. When true a long-press enters
	 * selection through the bottom bar; when false it opens the per-file menu and mode changes are
	 * announced by toast.
	 */
	private boolean isHeaderVisible = true;
	private final int listCommand;
	private final int bookmarkCommand;
	/**
	 * Bookmark count, loaded on an executor thread. toggleMultiSelect keeps the bookmark button
	 * visible after leaving selection only while it is positive.
	 */
	int folderCount;
	/**
	 * Last text passed to searchFolder by the watcher. openFolder and closing the filter reset it
	 * to the empty string.
	 */
	private String filterText;
	/**
	 * Text the next searchRunnable run will filter by; searchFolder overwrites it on every edit.
	 */
	private String pendingSearchText;
	/**
	 * Set while a filter search is queued or running; openFolder calls cancelSearch only when it
	 * is set.
	 */
	private AtomicBoolean loadingFlag;
	/**
	 * When set, the next onResume skips its folder reload once and clears it. It is set on return
	 * from request 1 and when a permanent delete reports a null result after the grant activity
	 * was started.
	 */
	AtomicBoolean activityResultReady;
	/**
	 * Makes the USB attach notice show once per attach; a detach clears it so the next attach
	 * shows it again.
	 */
	AtomicBoolean isRefreshing;
	/**
	 * Copy of the latest touch from dispatchTouchEvent, kept so opening an installer can check
	 * whether that touch came through an obscuring window.
	 */
	private MotionEvent lastTouchEvent;
	/**
	 * Non-null only while the reading spinner created by showReadingProgress is up;
	 * dismissProgressDialog clears it.
	 */
	private ProgressDialog progressDialog;
	public ImageLoader imageLoader;
	private boolean isImageLoaderReady;
	/**
	 * Last answers from the detailed selection dialog, handed back to it so it reopens with them.
	 * filterEnabled is compared as the string "true", not parsed as a boolean.
	 */
	private String filterType;
	private String filterEnabled;
	private String filter1;
	private String filter2;
	private String filter3;
	private final int scrollAnimDuration;
	/**
	 * Pixel size of 20 dp, worked out on the first scrollToTop call; 0 means not yet worked out.
	 */
	private int scrollOffset;
	private Runnable scrollRunnable;
	/**
	 * Posted 100 ms after each edit by searchFolder. cancelSearch removes an unfired copy first,
	 * so fast typing ends in one filter task for the latest text.
	 */
	private Runnable searchRunnable;

	/**
	 * Field defaults are set here. The filter answers start as type "all" and enabled "false", the
	 * values showFilterDialog tests against.
	 */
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
		imageLoader = ImageLoader.getInstance();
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
				// Uses the same monitor as the synchronized searchFolder and cancelSearch, so the
				// assignment of filterTask cannot interleave with their stop-and-null of it.
				synchronized(FileBrowserActivity.this) {
					// pendingSearchText is read when the runnable fires, so the task filters by
					// whatever searchFolder stored last, not by the text at the time of posting.
					filterTask = new FilterOfListContentAscTask(FileBrowserActivity.this, pendingSearchText);
					filterTask.startTask(new Void[]{null});
				}
			}
		};
	}

	/**
	 * Builds sortOption from a sort type and flags, optionally stores the flags in prefs, then
	 * updates the toolbar sort icon through setSortMode. Types 33 to 35 force natural sort off, 35
	 * also forces the separate flag on, and 36 ignores the flags and builds type 32 with fixed
	 * options. An unknown type returns before anything is saved or changed.
	 */
	private void applySortOption(int sortType, boolean ascending, boolean separate, boolean folderUp,
			boolean naturalSort, boolean useFolderSort, boolean folderNameAscend, boolean folderNameNaturalSort,
			boolean save) {
		switch (sortType) {
		case 32:
			sortOption = FileSorter.createSorterWithAllOptions(32, separate, folderUp, ascending, naturalSort, useFolderSort,
					folderNameAscend, folderNameNaturalSort);
			break;
		case 33:
			sortOption = FileSorter.createSorterWithAllOptions(33, separate, folderUp, ascending, false, useFolderSort,
					folderNameAscend, folderNameNaturalSort);
			break;
		case 34:
			sortOption = FileSorter.createSorterWithAllOptions(34, separate, folderUp, ascending, false, useFolderSort,
					folderNameAscend, folderNameNaturalSort);
			break;
		case 35:
			sortOption = FileSorter.createSorterWithAllOptions(35, true, folderUp, ascending, false, useFolderSort,
					folderNameAscend, folderNameNaturalSort);
			break;
		case 36:
			// restores the default sort
			useFolderSort = false;
			folderNameAscend = false;
			folderNameNaturalSort = false;
			// The locals reset above also reach the save block below, so for type 36 the three
			// folder-sort prefs are stored as false while ascending, separate, folder-up and
			// natural sort keep the values passed in.
			sortOption = FileSorter.createSorterWithAllOptions(32, true, true, true, false, false, false, false);
			break;
		default:
			return;
		}
		// onCreate passes false because it has just read these same prefs; the sort dialog and
		// resetSortSettings pass true.
		if (save) {
			AppPrefs.getInstance().putSortBaseType(this, sortType);
			AppPrefs.getInstance().putSortBaseAsc(this, ascending);
			AppPrefs.putBooleanPref(this, "SORT_BASE_SEPARATE_KEY", separate);
			AppPrefs.putBooleanPref(this, "SORT_BASE_FOLDERUP_KEY", folderUp);
			AppPrefs.putBooleanPref(this, "SORT_NATURAL_SORT_KEY", naturalSort);
			AppPrefs.putBooleanPref(this, "SORT_USE_FOLDER_SORT_OPT", useFolderSort);
			AppPrefs.putBooleanPref(this, "SORT_FOLDER_NAME_ASCEND", folderNameAscend);
			AppPrefs.putBooleanPref(this, "SORT_FOLDER_NAME_NATUARAL_SORT", folderNameNaturalSort);
		}
		// Type 36 is the default sort, so the icon shows Default; every other accepted type shows
		// AllApply.
		setSortMode(sortType == 36 ? ApplyScope.Default : ApplyScope.AllApply);
	}

	/**
	 * Move counterpart of pasteFiles. A true result from checkSelectedInCurrentDir means some
	 * pending path matched currentFolder in FileUtils2.isSameOrChildPath, so the paste is refused
	 * with a toast; false starts CmdProgressDialog2 mode 2 into currentFolder.
	 */
	private void onPasteFinished(Boolean b){
		if(b) {
			Toasts.showToastDuration(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
		}else CmdProgressDialog2.show(this,
				2, getString(R.string.move_job), currentFolder.getAbsolutePath(), selectedPaths, new StorageGrantCallback(this));
	}

	/**
	 * Redraws the address bar at once, then finds the folder's spinner index on an io thread and
	 * applies it on the main thread. A path that is not a directory only gets the address bar. A
	 * previous lookup is disposed first, so only the latest folder's index reaches
	 * addShortCutFolder.
	 */
	private void loadFolder(File folder) {
		try {
			if(loadingDisposable != null) {
				loadingDisposable.dispose(); loadingDisposable = null;
			}
			// The icon variant is fixed before the thread hop, so the callback uses the theme in
			// effect when the load began.
			final int mode = (gridMode ? 2 : 0);

			updateAddressBar(folder);

			if(folder.isDirectory()) {
				loadingDisposable = Single.fromCallable(() -> findShortCutIndex(folder))
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(
								index -> addShortCutFolder(folder, mode, index),
								throwable -> showError(throwable)
								);
			}
		} catch (NullPointerException e) {
			// A null view or folder during start-up or teardown is logged rather than allowed to
			// crash the screen.
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Logs the throwable and toasts its message; an exception without a message only reaches the
	 * log.
	 */
	private void showError(Throwable e) {
		AppLog.logThrowable(e);

		if(e.getMessage() != null) {
			Toasts.showToastDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Fades a view in or out over 500 ms. Fading in forces alpha 0 and VISIBLE first so the
	 * animation starts from transparent; fading out sets GONE only in onAnimationEnd, so the view
	 * keeps its space during the fade.
	 */
	private void fadeView(View view, boolean mode) {
		try {
			if (mode) {
				view.setAlpha(0.0f);
				view.setVisibility(View.VISIBLE);
				// setListener(null) removes a fade-out listener left from an earlier call, which
				// would otherwise set the view GONE when that older animation ends after this
				// fade-in.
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

	/**
	 * Shows or hides the command bar. file_mode 0 shows the popup-menu icon and sets commandMode
	 * 0, so onClick opens the selection menu; any other value shows the bookmark icon and sets
	 * commandMode 1, so onClick opens the bookmark list. Hiding leaves commandMode unchanged.
	 */
	final void updateViewToggle(boolean on, int file_mode) {
		if(on) {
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

	/**
	 * Shows for two seconds which rule applies when a pasted file already exists, from
	 * ViewerSettings.copyType: 0 skip, 1 overwrite, 2 rename. Any other value hides the text line,
	 * but the banner itself still appears and fades.
	 */
	private void showConflictHint(){
		String code = getString(R.string.file_already_exist) + " ";
		switch(ViewerSettings.getInstance().copyType) {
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

		// Cancels a fade still running from an earlier call, so the banner becomes fully visible
		// again instead of finishing the old fade.
		if(conflictBanner.getAnimation() != null) {
			conflictBanner.getAnimation().cancel();
		}

		conflictBanner.setVisibility(View.VISIBLE);

		conflictBanner.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The delayed run can fire after the activity began finishing; the banner is then
				// left alone.
				if (!isFinishing()) {
					Animation ani = AnimationUtils.loadAnimation(FileBrowserActivity.this, android.R.anim.fade_out);
					// setFillAfter keeps the faded-out look until onAnimationEnd sets the banner
					// GONE.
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

	/**
	 * Inflates the folder search bar from its ViewStub on first use and wires it, then makes it
	 * visible and raises the keyboard 300 ms later. If inflation throws, the error is logged and
	 * folderSearchLayout may stay null, in which case nothing is shown.
	 */
	private void showFolderSearch() {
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
			folderSearchLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(ActivityUtils.isActivityGone(FileBrowserActivity.this)) {
						return;
					}

					// The keyboard request waits until the bar is laid out; the check just above
					// covers a screen that closed during those 300 ms.
					KeyboardUtils.showKeyboard(FileBrowserActivity.this, folderSearchEditText, true);
				}
			}, 300);
		}
	}

	/**
	 * Sends the selection, with item added when missing, to FileCopyMoveActivity under request
	 * code 2, which onActivityResult handles. An empty selection only toasts. A failed cache-file
	 * write logs, toasts a non-empty message and returns before the activity starts.
	 */
	private void startCopyMove(CachedImage item, boolean isCopyMode) {
		int count;
		ArrayList<CachedImage> selectedFiles = getSelectedItems();
		if (item != null && !selectedFiles.contains(item)) {
			selectedFiles.add(item);
		}
		if (selectedFiles.size() == 0) {
			Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		// One item with a positive depth is enough to send every entry as an absolute path.
		// Otherwise entries are names relative to the current folder.
		boolean fullPath = false;
		for(CachedImage selectedItem : selectedFiles) {
			if(selectedItem.depth > 0) {
				fullPath = true;
				break;
			}
		}
		ArrayList<String> list = new ArrayList<String>();
		for(CachedImage selectedItem : selectedFiles) {
			if(fullPath) {
				list.add(selectedItem.absolutePath);
			}else {
				list.add(selectedItem.name);
			}
		}
		// Example: 12 relative names exceed 10, so they go through the filecopymove_cache file
		// even though no item is nested; 3 names at depth 0 travel as extra_file_name_array
		// instead.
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
				CacheUtil.writeStringArray(this, "filecopymove_cache", fileArray);
			} catch (IOException e) {
				AppLog.logThrowable(e);
				String err = e.getMessage();
				if (StringUtils.isNotEmpty(err)) {
					Toasts.showToastDuration(this, err, Toast.LENGTH_SHORT);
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
	 * Debounces filtering. Any queued or running filter task is cancelled, the text is stored and
	 * searchRunnable is posted 100 ms later. loadingFlag is set after cancelSearch, which clears
	 * it, so it stays true until the next cancel.
	 */
	private synchronized void searchFolder(String queryStr) {
		cancelSearch();

		pendingSearchText = queryStr;
		filterEditText.postDelayed(searchRunnable, 100);
		loadingFlag.set(true);
	}

	/**
	 * Asks MediaScanUtil to confirm a media scan; showMediaScanDialog calls it for choice 1.
	 */
	private void openStorageSettings() {
		MediaScanUtil.confirmMediaScan(this);
	}

	/**
	 * Stops and forgets a running encoding check; releaseResources calls it during teardown.
	 */
	private void stopEncodingCheck() {
		if(encodingCheckerTask != null) {
			encodingCheckerTask.stopTask();
			encodingCheckerTask = null;
		}
	}

	/**
	 * Removes an unfired searchRunnable, stops a running filter task and clears loadingFlag. Being
	 * synchronized with searchFolder and the runnable's block keeps filterTask consistent across
	 * these steps.
	 */
	private synchronized void cancelSearch() {
		filterEditText.removeCallbacks(searchRunnable);
		if(filterTask != null) {
			filterTask.stopTask();
			filterTask = null;
		}
		loadingFlag.set(false);
	}

	/**
	 * Unregisters the USB receiver once. A failure is logged and the field is nulled anyway, so a
	 * second call does nothing.
	 */
	private void unregisterUsbReceiver()
	{
		if (usbReceiver != null)
		{
			try
			{
				unregisterReceiver(usbReceiver);
			}
			catch (Exception ex)
			{
				AppLog.logErrorWithThrowable("FileBrowserActivity", "Error unregistering UsbStateReceiver", ex);
			}

			usbReceiver = null;
		}
	}

	/**
	 * Passes the old path and the chosen name to ChoiceResultListener, which acts on the user's
	 * pick.
	 */
	private void showChoiceDialog(String oldName, String newName) {
		new ChoiceDialog().show(this, newName, new ChoiceResultListener(this, oldName, newName));
	}

	/**
	 * Asks for the name under which the folder is kept, then whether to keep it as a bookmark or
	 * a favourite folder.
	 */
	private void showInputDialog(final String folderPath, String name) {
		DialogHelper.showPromptInputDialog(this, getString(R.string.popup_menitem_bookmark), getString(R.string.name), name, new ResultCallback<String>() {
			@Override
			public void run(String result) {
				// A null or empty answer means the prompt was dismissed or left blank, so no
				// second dialog opens.
				if (StringUtils.isNotEmpty(result)) {
					showChoiceDialog(folderPath, result);
				}
			}
		});
	}

	/**
	 * Smoothly scrolls the list, over 300 ms, by the first visible child's top minus half of the
	 * 20 dp offset. Example: a top of -150 px with a 60 px offset scrolls by -150 - 30 = -180 px.
	 * With no child at index 0 the exception is caught and logged.
	 */
	private void scrollToTop() {
		if (scrollOffset == 0) {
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
		// Answers true only while isSearch is set; outside a search it returns false without
		// looking at the adapters. showContextMenu uses the result to decide whether the image
		// resize entry appears.
		if (isSearch) {
			if (viewMode == 0) {
				FolderAdapter adapter = listAdapter;
				if (adapter != null) {
					for (CachedImage item : adapter.items) {
						if ((item.fileType & 0xf0) == 16) {
							return true;
						}
					}
				}
			} else {
				FolderAdapter adapter = gridAdapter;
				if (adapter != null) {
					for (CachedImage item : adapter.items) {
						if ((item.fileType & 0xf0) == 16) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Copies the worker into a local before the check, so the null test and release act on the
	 * same object, and nulls the field afterwards so a second call does nothing.
	 */
	private void releaseBackgroundWorker() {
		try {
			BackgroundWorker worker = backgroundWorker;
			if (worker != null) {
				worker.release();
				backgroundWorker = null;
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Built once; a non-null displayOptions marks that all three option sets exist. The first
	 * caches in memory and on disk and honours EXIF orientation.
	 */
	private void initDisplayOptions() {
		if (displayOptions == null) {
			displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
			thumbnailDisplayOptions = OptionsFactory.createVideoOptions();
			defaultDisplayOptions = OptionsFactory.createAudioOptions();
		}
	}
	/**
	 * Upper limit of back navigation: onKeyUp stops climbing at this folder or at "/". It is set
	 * from intent extras, saved state, spinner picks, bookmarks, folder search and setRootFolder.
	 */
	public File browserRootFolder;

	/**
	 * The single executable-launch task. onItemAction stops an old one before starting the next,
	 * and releaseResources stops it on teardown.
	 */
	private ExeFileExecuteTask exeExecuteTask;
	private DetailFileListTask detailListTask;
	/**
	 * Released in releaseResources together with the tasks.
	 */
	public BrowserHelper browserHelper = new BrowserHelper();

	/**
	 * Wires the folder search box. Suggestions start after two characters and search primary
	 * storage, plus the external card when it is a readable directory. Picking a suggestion sets
	 * browserRootFolder to primary storage when the pick lies under it and to "/" otherwise, then
	 * opens it; the bar is hidden in finally even if opening throws.
	 */
	private void initFolderSearch() {
		ArrayList<File> searchFolderList = new ArrayList<File>();
		File rootSdCard = Environment.getExternalStorageDirectory();
		searchFolderList.add(rootSdCard);

		if (externalSdCardDir != null && externalSdCardDir.isDirectory() && externalSdCardDir.canRead()) {
			searchFolderList.add(externalSdCardDir);
		}

		FolderSearchAutoCompleteAdapter saAdapter = new FolderSearchAutoCompleteAdapter(this, folderSearchEditText, R.layout.file_copy_folder_search_autocomplete_item);
		folderSearchEditText.setThreshold(2);
		folderSearchEditText.setAdapter(saAdapter);
		folderSearchEditText.setLoadingIndicator(folderSearchProgress);
		folderSearchEditText.setSearchFolders(searchFolderList);
		folderSearchEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				KeyboardUtils.hideKeyboardForView(FileBrowserActivity.this, folderSearchEditText);
				try {
					File root = Environment.getExternalStorageDirectory();
					File selected = (File) parent.getItemAtPosition(position);
					if (FileUtils2.getCanonicalOrAbsolutePath(selected).startsWith(FileUtils2.getCanonicalOrAbsolutePath(root))) {
						browserRootFolder = root;
					} else {
						browserRootFolder = new File("/");
					}

					resetScrollPosition();
					processFile(selected, false);
				} catch (Exception e) {
					AppLog.logThrowable(e);
				} finally {
					hideSearchBar();
				}
			}
		});
	}

	/**
	 * Tears down what the activity owns: the menu dialog, the guide, both broadcast receivers, the
	 * helper, the detail and launch tasks, the spinner size thread, the progress dialog, icons,
	 * the encoding check, the stream server, the history stack and pending Croutons. Receiver and
	 * menu failures are caught and logged so later steps still run.
	 */
	private void releaseResources() {
		if (contextMenu != null) {
			try {
				if (contextMenu.isShowing()) {
					contextMenu.dismiss();
				}
				// reset runs after dismiss and before the reference is dropped, the same order
				// prepareContextMenu uses.
				contextMenu.reset();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			contextMenu = null;
		}

		dismissGuideView();

		if (mediaReceiver != null) {
			try {
				unregisterReceiver(mediaReceiver);
			} catch (Exception e) {
				AppLog.logErrorWithThrowable("FileBrowserActivity", "Error unregistering SDCardObserver", e);
			}
			mediaReceiver = null;
		}
		unregisterUsbReceiver();

		browserHelper.release();

		if (exeExecuteTask != null) {
			exeExecuteTask.stopTask();
			exeExecuteTask = null;
		}
		if (detailFileTask != null) {
			detailFileTask.stopTask();
			detailFileTask = null;
		}
		if (detailListTask != null) {
			detailListTask.stopTask();
			detailListTask = null;
		}

		if (shortcutAdapter != null) {
			shortcutAdapter.stopSizeThread();
		}

		dismissProgressDialog();
		if (iconSet != null)
			iconSet.clearIcons();
		lastTouchEvent = null;
		stopEncodingCheck();
		stopDirectoryWatch();
		if (stateStack != null)
			stateStack.clear();

		try {
			Crouton.cancelAllCroutons();
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Fills the storage spinner in a fixed order: internal storage, the first storage volume that
	 * is a directory other than it (also kept as externalSdCardDir for folder search), the system
	 * root, USB drives and a search entry. A pick acts only after a previous position has been
	 * stored in the spinner tag, which addShortCutFolder does, so the setSelection(0) here does
	 * not navigate.
	 */
	private void initShortCuts() {
		int iconType = gridMode ? 2 : 0;
		shortcutAdapter = new FileBrowserShortCutAdapter(this, 3, true);
		shortCutSpinner.setAdapter(shortcutAdapter);
		if (gridMode)
			shortcutAdapter.setDarkTheme(true);
		else
			shortcutAdapter.setDarkTheme(false);
		ArrayList<ShortCutItem> list = new ArrayList<ShortCutItem>();
		File rootSdCard = Environment.getExternalStorageDirectory();
		list.add(new ShortCutItem(StorageType.INNER_STORAGE, rootSdCard.getName(), rootSdCard.getAbsolutePath(), DialogHelper.getPhoneIcon72(iconType)));

		if (ViewerSettings.storageVolumes.size() > 0) {
			for (File f : (Vector<File>) ViewerSettings.storageVolumes) {
				if (!FileUtils2.isSameFile(f, rootSdCard) && f.isDirectory()) {
					list.add(new ShortCutItem(StorageType.EXTERNAL_STORAGE, f.getName(), f.getAbsolutePath(), DialogHelper.getSdStorageIcon(iconType)));
					externalSdCardDir = new File(f.getAbsolutePath());
					break;
				}
			}
		}

		File rootSystem = new File("/");
		list.add(new ShortCutItem(StorageType.SYSTEM_ROOT, "Root", rootSystem.getAbsolutePath(), DialogHelper.getDataUsageIcon(iconType)));

		for (File f : (Vector<File>) ViewerSettings.usbDrives) {
			// From API 23 (M) on, USB drives are listed even when they are not readable as plain
			// files, because a pick below can open them through the document API as a SafFile.
			if (f.isDirectory() && f.canRead() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				list.add(new ShortCutItem(StorageType.OTG_STORAGE, f.getName(), f.getAbsolutePath(), DialogHelper.getUsbIcon(iconType)));
			}
		}

		list.add(new ShortCutItem(StorageType.SEARCH_FOLDER, getString(R.string.search), "", DialogHelper.getSearchIcon(iconType)));

		shortcutAdapter.setItems(list);
		if (list.size() > 0)
			shortCutSpinner.setSelection(0);
		list.clear();
		shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View v, int position, long id) {
				Object tag = shortCutSpinner.getTag();
				// the selection is only handled once a previous position has been recorded
				if (tag != null && tag instanceof Integer) {
					int prevPosition = ((Integer) tag).intValue();
					// Picking the position already recorded does nothing, which also absorbs the
					// listener call that addShortCutFolder's own setSelection triggers.
					if (prevPosition == position)
						return;
					ShortCutItem item = (ShortCutItem) shortcutAdapter.getItem(position);
					if (item == null)
						return;
					StorageType storageType = item.storageType;
					// Storage roots reset scroll and clear history before jumping; the search
					// entry opens the search bar instead and does not navigate. A remembered
					// normal folder skips the reset and is opened below.
					if (storageType != StorageType.SYSTEM_ROOT && storageType != StorageType.INNER_STORAGE
							&& storageType != StorageType.EXTERNAL_STORAGE && storageType != StorageType.OTG_STORAGE) {
						if (storageType == StorageType.SEARCH_FOLDER) {
							showFolderSearch();
							return;
						}
					} else {
						if (storageType == StorageType.INNER_STORAGE) {
							Toasts.showResToastDuration(FileBrowserActivity.this, R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
						} else if (storageType == StorageType.EXTERNAL_STORAGE) {
							Toasts.showResToastDuration(FileBrowserActivity.this, R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
						}

						resetScrollPosition();
						stateStack.clear();
					}
					// Every navigating pick sets the root to "/", so back navigation can climb
					// above the picked folder.
					browserRootFolder = new File("/");
					File selected = new File(item.path);
					// An unreadable USB path on API 23 and later is opened as a SafFile around its
					// document URI. A true getIntPref result or a missing document ends here
					// without navigating.
					if (item.storageType == StorageType.OTG_STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
							&& !selected.canRead()) {
						if (OtgFileUtils.getIntPref(FileBrowserActivity.this, item.path)) {
							return;
						}
						DocumentFile document = OtgFileUtils.getExistingDocument(FileBrowserActivity.this, selected);
						if (document == null) {
							return;
						}
						processFile(new SafFile(FileBrowserActivity.this, document.getUri(), true, selected.getName()), false);
						return;
					}
					processFile(selected, false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView parent) {
			}
		});

		shortCutButton.setOnClickListener(this);
	}

	/**
	 * Opens a file for text editing. With fb_not_use_abceditor set it goes straight to
	 * EditorLauncher.editFile; otherwise it uses the installed editor or asks to install one.
	 * Choosing to ignore saves two prefs so the prompt is not shown again and falls back to
	 * editFile; cancelling falls back without saving.
	 */
	private void openTextEditor(final File file) {
		if (AppPrefs.getBooleanPref(this, "fb_not_use_abceditor")) {
			try {
				EditorLauncher.editFile(FileBrowserActivity.this, file);
			} catch (ActivityNotFoundException e1) {
				AppLog.logThrowable(e1);
			}
		} else {

			if (EditorLauncher.isEditorInstalled(this)) {
				try {
					EditorLauncher.openFileInEditor(this, file);
				} catch (final ActivityNotFoundException e1) {
					AppLog.logThrowable(e1);
				}

			} else {
				AppLog.logDebug("FileBrowserActivity", "not found abc editor");
				AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this).setTitle(R.string.notice_caption).setMessage(R.string.msg_no_install_texteditor);
				builder.setIcon(android.R.drawable.ic_menu_help);
				DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent i = new Intent(Intent.ACTION_VIEW, AppPaths.getMarketUri());
								try {
									i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
									startActivity(i);
								} catch (ActivityNotFoundException e) {
									Toasts.showErrorToast(FileBrowserActivity.this, e);
								} catch (NullPointerException e) {
									AppLog.logThrowable(e);
								}
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								try {
									AppPrefs.putBooleanPref(FileBrowserActivity.this, "fb_not_use_abceditor", true);
									AppPrefs.putBooleanPref(FileBrowserActivity.this, "PREF_EDIT_WITH_ABCEDIT_KEY", false);
									EditorLauncher.editFile(FileBrowserActivity.this, file);
								} catch (ActivityNotFoundException e1) {
									AppLog.logThrowable(e1);
								}
								break;
						}
					}
				};
				builder.setPositiveButton(R.string.go_market_btn, l);
				builder.setNegativeButton(R.string.ignore_btn, l);
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						try {
							EditorLauncher.editFile(FileBrowserActivity.this, file);
						} catch (ActivityNotFoundException e1) {
							AppLog.logThrowable(e1);
						}
					}
				});
				int defaultIcon = DialogHelper.getInfoIcon(0);
				// This call replaces the help icon set above; variant 2 is used for the light
				// theme, variant 0 otherwise.
				builder.setIcon(gridMode ? DialogHelper.getInfoIcon(2) : defaultIcon);
				builder.show();
			}
		}
	}

	/**
	 * Removes the listener before dismissing, so dismissal callbacks do not run during teardown,
	 * and nulls the field in finally even when dismiss throws.
	 */
	private void dismissGuideView() {
		if (guideView != null) {
			try {
				guideView.setListener(null);
				if (guideView.isShowing()) {
					guideView.dismiss();
				}
			} catch (Exception e) {
				AppLog.logExceptionWithTag("Error dismissing guide view", e);
			} finally {
				guideView = null;
			}
		}
	}

	/**
	 * Finishes with no data URI attached.
	 */
	private void finishWithResult(int resultCode) {
		finishWithResult(null, resultCode);
	}

	/**
	 * Shows the bookmark list. An empty result recounts bookmarks on an executor thread and hides
	 * the command bar when none remain. A chosen folder that exists clears history, sets the root
	 * to primary storage or "/", and opens it; a missing one only toasts.
	 */
	private void showBookmarkDialog() {
		BookMarkDialog.create(this, getString(R.string.title_bookmark), new ResultCallback() {
			@Override
			public void run(Object result) {
				// The raw result is cast to String[]; the overload below does the work.
				run((String[]) result);
			}

			public void run(String[] result) {
				if (result == null || result.length < 1) {
					ImageViewerApp.getTaskExecutor().execute(new Runnable() {
						@Override
						public void run() {
							// folderCount is written on the executor thread here and read on the
							// main thread by toggleMultiSelect.
							folderCount = ImageViewerApp.getCacheManager().getBookmarks().getBookmarkCount();
							if (folderCount == 0) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										updateViewToggle(false, 1);
									}
								});
							}
						}
					});

					return;
				}
				File file = new File(result[0]);
				if (file.exists() && file.isDirectory()) {
					stateStack.clear();
					if (file.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
						browserRootFolder = Environment.getExternalStorageDirectory();
					} else {
						browserRootFolder = new File("/");
					}
					processFile(file, false);
				} else {
					Toasts.showResToastDuration(FileBrowserActivity.this, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
				}
			}
		});
	}

	/**
	 * Reuses the launching intent as the result, setting or clearing its data, then finishes. The
	 * int parameter goes to setResult as the result code.
	 */
	private void finishWithResult(Uri data, int requestCode) {
		Intent intent = getIntent();
		if (data != null) {
			intent.setData(data);
		} else {
			intent.setData(null);
		}
		setResult(requestCode, intent);
		AppLog.logDebug("FileBrowserActivity", "FileBrowser finishing with result " + requestCode + "/" + data);
		finish();
	}

	/**
	 * Returns the active adapter's selected paths, or an empty list when that adapter is null.
	 * Callers add the tapped item's path to the returned list.
	 */
	private ArrayList getSelectedFiles() {
		ArrayList files = new ArrayList();
		if (viewMode == 0) {
			if (listAdapter != null)
				files = listAdapter.getSelectedFiles();
		} else {
			if (gridAdapter != null)
				files = gridAdapter.getSelectedFiles();
		}
		return files;
	}

	/**
	 * Discards any earlier menu dialog and builds a new one. The callback is created once and
	 * reused; it reads the tapped item from the dialog's tag at selection time, so showFileMenu
	 * sets the tag to the item and showContextMenu sets it to null for selection-wide actions.
	 */
	private void prepareContextMenu() {
		if (contextMenu != null) {
			try {
				if (contextMenu.isShowing()) {
					contextMenu.dismiss();
				}
				contextMenu.reset();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			contextMenu = null;
		}

		if (contextMenuCallback == null) {
			contextMenuCallback = new ResultCallback() {
				public void onMenuItemSelected(Integer selected) {
					CachedImage ci = (CachedImage) contextMenu.getTag();
					handleMenuAction(selected, ci);
				}

				@Override
				public void run(Object o) {
					onMenuItemSelected((Integer) o);
				}
			};
		}
		contextMenu = new ContextMenuDialog(this, null, contextMenuCallback);
		// Asks for a left title icon, which showFileMenu fills with the item's icon.
		contextMenu.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}

	/**
	 * Returns true when the search bar was visible and has now been hidden, which lets onKeyUp
	 * consume the back key. Hiding clears the query, closes the keyboard and reloads the address
	 * bar and spinner for currentFolder.
	 */
	private boolean hideSearchBar() {
		if (folderSearchLayout != null && folderSearchLayout.getVisibility() == View.VISIBLE) {
			try {
				folderSearchEditText.setText("");
				folderSearchLayout.setVisibility(View.GONE);
				KeyboardUtils.hideKeyboardForView(FileBrowserActivity.this, folderSearchEditText);
				if (currentFolder != null) {
					loadFolder(currentFolder);
				}
			} catch (IllegalArgumentException e1) {
				AppLog.logThrowable(e1);
			}
			return true;
		}
		return false;
	}

	/**
	 * Linear scan of the spinner items for a matching path; -1 when none matches. loadFolder runs
	 * it on an io thread.
	 */
	private Integer findShortCutIndex(File file) {
		int index = -1;
		for (int i = 0; i < shortcutAdapter.getCount(); i++) {
			ShortCutItem item = (ShortCutItem) shortcutAdapter.getItem(i);
			if (FileUtils2.isSameFilePath(file.getAbsolutePath(), item.path)) {
				index = i;
				break;
			}
		}
		return index;
	}
	/**
	 * Title of the paste bar, showing the action name and the number of pending paths.
	 */
	private TextView actionTitleText;

	/**
	 * Starts a paste: captures the selected paths, plus target, into selectedPaths and shows the
	 * paste bar with their count. The bar's tag, 85 for copy and 86 for move, later tells
	 * onSafeClick which paste to run. With nothing selected only a toast appears.
	 */
	private void showSelectionBar(CachedImage target, boolean isCopy) {
		// The old list is emptied first, so an empty new selection leaves no stale paths for the
		// OK button to paste.
		if (selectedPaths != null)
			selectedPaths.clear();

		ArrayList files = getSelectedFiles();

		if (target != null && !files.contains(target.absolutePath)) {
			files.add(target.absolutePath);
		}

		if (files.size() == 0) {
			Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		} else {
			selectedPaths = files;

			if (isCopy) {
				actionTitleText.setText(getString(R.string.popup_menitem_copy) + " " + getString(R.string.total_cnt) + ":" + selectedPaths.size());
				copyInfoBar.setTag(Integer.valueOf(85));
			} else {
				actionTitleText.setText(getString(R.string.popup_menitem_move) + " " + getString(R.string.total_cnt) + ":" + selectedPaths.size());
				copyInfoBar.setTag(Integer.valueOf(86));
			}
			copyInfoBar.setVisibility(View.VISIBLE);

			showConflictHint();

			// In selection mode, toolbar item 13 is requested, as onKeyUp also does on back in
			// that mode.
			if (selectionMode) {
				selectTabIndex(13);
			}
		}
	}

	/**
	 * Selects the matching spinner entry, or replaces a trailing NORMAL_FOLDER entry with one for
	 * this folder. The tag is set before setSelection, so the listener sees equal positions and
	 * does not navigate again. Example: five items with no match give a new entry at index 5, or
	 * at index 4 when the last one was a normal folder and got removed.
	 */
	private void addShortCutFolder(File file, int iconType, Integer existIndex) {
		if (existIndex.intValue() >= 0) {
			shortCutSpinner.setTag(existIndex);
			shortCutSpinner.setSelection(existIndex.intValue());
		} else {
			// Reads the last item without a size check; initShortCuts always adds several items
			// first.
			ShortCutItem lastItem = (ShortCutItem) shortcutAdapter.getItem(shortcutAdapter.getCount() - 1);
			// only one normal folder entry is kept at the end of the list
			if (lastItem.storageType == StorageType.NORMAL_FOLDER) {
				shortcutAdapter.getItems().remove(lastItem);
			}
			ShortCutItem sItem = new ShortCutItem(StorageType.NORMAL_FOLDER, file.getName(), file.getAbsolutePath(), DialogHelper.getFolderIcon(iconType),
					browserRootFolder);
			shortcutAdapter.addItem(sItem);
			shortCutSpinner.setTag(Integer.valueOf(shortcutAdapter.getCount() - 1));
			shortCutSpinner.setSelection(shortcutAdapter.getCount() - 1);
		}
	}
    /**
     * Passed as the controller argument to the image viewer calls in onItemAction and
     * openFileByType.
     */
    public FileSorter fileOpsController;
    public FileIcons fileIcons;
    public ImageLoader fileDataSource;
    /**
     * StreamServer started for STREAMING playback. It stays referenced while a player reads from
     * it, and stopDirectoryWatch stops it on resume, on the next exec choice and on teardown.
     */
    private StreamServer directoryWatcher;

    /** Stops the server that streams a storage-access file to a player, if one runs. */
    private void stopDirectoryWatch() {
        if (directoryWatcher != null) {
            directoryWatcher.stop();
            directoryWatcher = null;
        }
    }
    private AtomicBoolean cancelRequested;
    /**
     * Relative name from the file_to_focus extra, or the launch file. restoreFolderState uses it
     * once and clears it in a finally block.
     */
    private String focusFilePath;

    /**
     * Rebuilds the breadcrumb bar with one clickable view per path prefix, each tagged with its
     * File; a click clears history and opens that prefix. Example: "/storage/emulated/0" gives
     * crumbs named storage, emulated and 0, the last tinted green; a bare "/" gives one crumb
     * labelled "/" from its path.
     */
    private void updateAddressBar(File path) {
        addressContainer.removeAllViews();
        String full_path = path.getAbsolutePath();

        ArrayList<File> list = new ArrayList<>();
        if (full_path.length() > 0) {
            StringBuilder sb = new StringBuilder();
            StringTokenizer2 st = new StringTokenizer2(full_path, "/");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (StringUtils.isNotEmpty(token)) {
                    if (sb.length() > 0) {
                        list.add(new File(sb + "/" + token));
                    } else {
                        list.add(new File(token));
                    }
                }
                sb.append("/" + token);
            }
        }
        if (list.size() == 0) {
            list.add(new File("/"));
        }
        LayoutInflater inflater = LayoutInflater.from(FileBrowserActivity.this);
        for (int i = 0; i < list.size(); i++) {
            File tmpRef = list.get(i);
            View convertView = inflater.inflate(R.layout.file_browser_include_address_item, null);
            ImageView arrowIV = ((ImageView) convertView.findViewById(R.id.rightArrowIv));
            ImageView iconView = ((ImageView) convertView.findViewById(R.id.iconIv));
            TextView nameTV = ((TextView) convertView.findViewById(R.id.nameTv));
            String name = tmpRef.getName();
            if (TextUtils.isEmpty(name))
                name = tmpRef.getPath();
            nameTV.setText(name);
            iconView.setVisibility(View.GONE);
            // The first crumb has no leading arrow.
            if (i == 0) {
                arrowIV.setVisibility(View.GONE);
            }
            convertView.setTag(tmpRef);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null && v.getTag() instanceof File) {
                        final File f = (File) v.getTag();
                        if (stateStack != null) {
                            stateStack.clear();
                            processFile(f, false);
                        }
                    }
                }
            });
            if (i == list.size() - 1) {
                nameTV.setTextColor(0xFF3C9B6F);
            }
            ViewUtil.setSelectableBackground(convertView, this);
            addressContainer.addView(convertView);
        }

        // Posted so the scroll runs after the new crumbs are measured, keeping the current
        // folder's crumb at the right edge in view.
        addressScroll.post(new Runnable() {
            @Override
            public void run() {
                addressScroll.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    private static void reportThrowable(final Throwable t) {
        AppLog.logThrowable(t);
    }

    /**
     * Shows the create-archive dialog and, on an 8-field result, creates the archive in
     * currentFolder through the background service or a foreground progress dialog. Fields used: 0
     * name, 1 and 2 passed on unchanged, 3 split size, 4 archive type, 5 a method ordinal, 6
     * background flag, 7 fast mode. An existing target name, an invalid name or a too-small split
     * size stops without a job.
     */
    private void startArchiveJob(
            final String title,
            final String hint,
            final String defaultName,
            final String invalidNameMessage,
            final StringBuilder selectedNames,
            final ArrayList<String> encodings,
            final String encoding,
            final String archiveType,
            final int compressLevel,
            final boolean createOnFinish,
            final ArrayList<String> curr_files) {
        ArchiveDialogs.showCreateArchiveDialog(this, currentFolder, title, hint, defaultName, invalidNameMessage, selectedNames.toString(), encodings, encoding, archiveType, compressLevel, createOnFinish, new ResultCallback<String[]>() {
            @Override
            public void run(String[] result) {
                // Any other field count, or an empty name or field 1, ends silently.
                if (result != null && result.length == 8) {
                    if (!TextUtils.isEmpty(result[0]) && !TextUtils.isEmpty(result[1])) {

                        try {

                            String fixName = result[0];

                            // proceed only with a valid file name
                            if (FileIntentUtils.isValidName(fixName)) {

                                // file extension
                                String ext = "zip";
                                // Type strings map "7zip" to .7z and "jar" to .jar, ignoring case;
                                // anything else gives .zip.
                                if (result[4].equalsIgnoreCase("7zip")) {
                                    ext = "7z";
                                } else if (result[4].equalsIgnoreCase("jar")) {
                                    ext = "jar";
                                }

                                String fname = result[0] + "." + ext;
                                String zipPath = currentFolder.getAbsolutePath() + File.separator + fname;
                                File zipFile = new File(zipPath);
                                if (zipFile.exists()) { // exist
                                    String msg = String.format(getString(R.string.msg_exist_filename), fname);
                                    Toasts.showToastDuration(FileBrowserActivity.this, msg, Toast.LENGTH_SHORT);
                                    return;
                                }


                                // An unparseable number keeps its default of 0, meaning no split
                                // and method 0.
                                long splitSizeMB = 0;
                                int encMethodOrdinal = 0;
                                if (StringUtils.isNotEmpty(result[3])) {
                                    try {
                                        splitSizeMB = Long.parseLong(result[3]);
                                    } catch (Exception e) {
                                    }
                                }
                                if (StringUtils.isNotEmpty(result[5])) {
                                    try {
                                        encMethodOrdinal = Integer.parseInt(result[5]);
                                    } catch (Exception e) {
                                    }
                                }
                                // Split sizes from 1 up to 102399 are refused while 0 means no
                                // split. Example: 50000 toasts and returns, 102400 proceeds.
                                if (splitSizeMB > 0 && splitSizeMB < 100 * 1024) {
                                    Toasts.showToastDuration(FileBrowserActivity.this, getString(R.string.msg_small_split_size), Toast.LENGTH_SHORT);
                                    return;
                                }
                                boolean startInBackground = false;
                                // result[6] + "" turns a null field into the string "null", so
                                // only an exact "true" picks the service, and only when the
                                // service manager exists.
                                if ("true".equals(result[6] + "") && UnZipServiceManager.getInstance() != null)
                                    startInBackground = true;
                                boolean fastMode = ("true".equals(result[7] + ""));

                                if (startInBackground) {
                                    // Without a ScrollMain parent the background branch starts
                                    // nothing, yet the folder is still reloaded below.
                                    if (getScrollMainParent() != null) {
                                        if (UnZipServiceManager.getInstance().isConnected()) {
                                            UnZipServiceManager.getInstance().startZip(zipFile, result[1], result[2], result[4], encMethodOrdinal, splitSizeMB, fastMode, curr_files);
                                        } else {
                                            final int encMethod = encMethodOrdinal;
                                            final long splitSize = splitSizeMB;
                                            // When the service is not connected, a one-shot
                                            // listener starts the zip on the next connect; it
                                            // removes itself on either callback, and restart()
                                            // then reconnects.
                                            UnZipServiceManager.getInstance().addListener(new ServiceStateListener() {
                                                @Override
                                                public void onDisconnected() {
                                                    UnZipServiceManager.getInstance().removeListener(this);
                                                    if (isFinishing()) {
                                                        return;
                                                    }
                                                }

                                                @Override
                                                public void onConnected() {
                                                    UnZipServiceManager.getInstance().removeListener(this);
                                                    if (isFinishing()) {
                                                        return;
                                                    }
                                                    UnZipServiceManager.getInstance().startZip(zipFile, result[1], result[2], result[4], encMethod, splitSize, fastMode, curr_files);
                                                }
                                            });
                                            UnZipServiceManager.getInstance().restart();

                                        }
                                    }
                                    // Reloads immediately without waiting for the background job.
                                    restoreFolderState();
                                } else { // run in the foreground with a progress dialog
                                    final File targetFile = zipFile;
                                    ZipProgressDialogEx.showArchiveDialog(FileBrowserActivity.this, getString(R.string.do_archive), zipFile, result[1], result[2], result[4], encMethodOrdinal, splitSizeMB, fastMode, curr_files, new ResultCallback<Boolean>() {
                                        public void onArchiveFinished(Boolean res) {
                                            if (res != null && res) {
                                                try {
                                                    if (targetFile.exists() && targetFile.isFile()) {
                                                        Crouton.cancelAllCroutons();
                                                        Crouton.makeText(FileBrowserActivity.this, getString(R.string.msg_created_archive_file), Style.INFO).show();
                                                    }
                                                } catch (Exception e1) {
                                                    AppLog.logThrowable(e1);
                                                }
                                            }
                                            restoreFolderState();
                                        }

                                        @Override
                                        public void run(Boolean result) {
                                            onArchiveFinished(result);
                                        }
                                    });
                                    // This reload runs as soon as the dialog is shown; the
                                    // callback reloads again when the job ends.
                                    restoreFolderState();
                                }
                            }
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads the start path and browser root extras; a start path that is no readable directory
     * but needs the document API is opened as a SafFile.
     *
     * @return Pair of(startFolder, browserRoot) — either may be null
     */
    private Pair<File, File> resolveStartPaths(Intent intent) {
        // Called on an io thread from onActivityResult for request 2; applyStartPaths receives the
        // pair on the main thread.
        String startPathStr = intent.getStringExtra("startpath");
        String browserRootStr = intent.getStringExtra("browserroot");

        File startFolder = null;
        File browserRoot = null;

        // 1) Normal path
        if (StringUtils.isNotEmpty(startPathStr)) {
            startFolder = new File(startPathStr);
            if ((!startFolder.isDirectory() || !startFolder.exists()) && OtgFileUtils.needsDocumentApi(startPathStr)) {
                // 2) External SD card path that is only reachable through the document API
                DocumentFile doc = OtgFileUtils.getExistingDocument(this, startFolder);
                if (doc != null) {
                    startFolder = new SafFile(this, doc.getUri(), true, startFolder.getName());
                } else {
                    startFolder = null;
                }
            }
        }

        // 3) Browser root (keep as File for directory navigation base)
        if (StringUtils.isNotEmpty(browserRootStr)) {
            File f = new File(browserRootStr);
            if (f.isDirectory() && f.exists()) {
                browserRoot = f;
            }
        }

        return new Pair<File, File>(startFolder, browserRoot);
    }

    /**
     * Asks how to play a file reached through the document API: copy it locally and open the copy,
     * open its URI directly, or stream it through a local StreamServer. Any earlier stream server
     * is stopped first. In the direct and streaming modes only categories 48 (audio) and 64
     * (video) start a player.
     */
    private void runFileAction(final CachedImage item, final SafFile file) {
        new MediaExecChooser().showExecChooser(this, item, file, new ResultCallback<MediaExecChooser.ExecMode>() {
            public void onExecModeChosen(MediaExecChooser.ExecMode mode) {
                if (isFinishing()) {
                    return;
                }
                stopDirectoryWatch();
                if (mode == MediaExecChooser.ExecMode.COPY_AFTER_EXEC) {
                    // The copy task reports success and the copied path; only a true result opens
                    // the copy as a plain file through openFileItem.
                    MarshMallowOtgFileExecTask.start(FileBrowserActivity.this, file, new BiCallback<Boolean, String>() {
                        @Override
                        public void onResult(Boolean b, String outputPath) {
                            handleCopyResult(b, outputPath);
                        }

                        public void handleCopyResult(Boolean b, String outputPath) {
                            if (b == null || !b) {
                                return;
                            } else {
                                File f = new File(outputPath);
                                openFileItem(item, f);
                                return;
                            }
                        }
                    });
                } else if (mode == MediaExecChooser.ExecMode.JUST_EXEC) {
                    // The upper four bits of fileType hold the category. For example, fileType 0x45 (69)
                    // & 0xf0 gives 64, which takes the video branch. Other categories do nothing
                    // in this mode.
                    int fileCate = item.fileType & 0xf0;
                    if (fileCate == 64) { // video
                        try {
                            Intent in = new Intent(Intent.ACTION_VIEW);
                            in.setDataAndType(file.getUri(), "video/*");
                            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(in);
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                            if (StringUtils.isNotEmpty(e.getMessage())) {
                                Toasts.showToastDuration(FileBrowserActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                            }
                        }
                    } else if (fileCate == 48) { // audio
                        try {
                            Intent in = new Intent(Intent.ACTION_VIEW);
                            in.setDataAndType(file.getUri(), "audio/*");
                            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(in);
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                            if (StringUtils.isNotEmpty(e.getMessage())) {
                                Toasts.showToastDuration(FileBrowserActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                } else if (mode == MediaExecChooser.ExecMode.STREAMING) {
                    try {
                        // The server is kept in directoryWatcher so it goes on serving while the
                        // player runs; onResume stops it when the user comes back.
                        directoryWatcher = new StreamServer(Environment.getExternalStorageDirectory(), file);
                        int fileCate = item.fileType & 0xf0;
                        if (fileCate == 64) { // video
                            try {
                                Intent in = new Intent(Intent.ACTION_VIEW);
                                in.setDataAndType(Uri.parse(directoryWatcher.getUrl()), "video/*");
                                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(in);
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                                if (StringUtils.isNotEmpty(e.getMessage())) {
                                    Toasts.showToastDuration(FileBrowserActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                                }
                            }
                        } else if (fileCate == 48) { // audio
                            try {
                                Intent in = new Intent(Intent.ACTION_VIEW);
                                in.setDataAndType(Uri.parse(directoryWatcher.getUrl()), "audio/*");
                                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(in);
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                                if (StringUtils.isNotEmpty(e.getMessage())) {
                                    Toasts.showToastDuration(FileBrowserActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            }

            @Override
            public void run(MediaExecChooser.ExecMode mode) {
                onExecModeChosen(mode);
            }
        });
    }

    private void applyStartPaths(Pair<File, File> paths) {
        File startFolder = paths.first;
        File browserRoot = paths.second;

        // A null entry leaves the current folder or browserRootFolder unchanged.
        if (startFolder != null) {
            // Opens the folder with newTask false; a null entry skips this step as the comment
            // above says.
            navigateToFolder(startFolder, false);
        }
        if (browserRoot != null) {
            browserRootFolder = browserRoot;
        }
    }

    /**
     * Reloads currentFolder and clears the back-to-exit flag. When a focus name is pending and
     * exists under currentFolder, its parent is opened with that file passed as the selected file
     * instead. The name is used once, since finally clears it even when the lookup throws.
     */
    final void restoreFolderState() {

        backPressedOnce = false;
        if (focusFilePath != null && focusFilePath.length() > 0) {
            try {
                // The name is resolved against currentFolder, so a name with a subfolder opens
                // that subfolder: "a/b.txt" opens currentFolder/a with b.txt passed as selected.
                File focusFile = new File(currentFolder, focusFilePath);
                if (focusFile.exists()) {
                    File parent = focusFile.getParentFile();
                    replaceFileAndRefresh(parent, focusFile, false);
                    return;
                }
            } finally {
                focusFilePath = null;
            }
        }
        processFile(currentFolder, false);
    }

    private static void logErrorMessage(final Throwable t) {
        AppLog.logError("Error", t.getMessage());
    }

    /**
     * Builds the per-item menu from readability, entryType and fileType, then shows it with the
     * item in the dialog tag for handleMenuAction. Each ListItem id is the action id
     * handleMenuAction switches on. The hidden-cabinet entry appears only when currentFolder is
     * under primary storage.
     */
    private void showFileMenu(final CachedImage item) {

        prepareContextMenu();
        ArrayList<ListItem> items = new ArrayList<ListItem>();

        final String multipleSelectionTxt = getString(R.string.menu_item_multisel);
        int mId = 92;
        BitmapDrawable icon = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.ic_select_mode);
        items.add(new ListItem(multipleSelectionTxt, mId, icon, null));

        items.add(new ListItem(getString(R.string.popup_menitem_copy), 16, null, null));
        items.add(new ListItem(getString(R.string.popup_menitem_move), 17, null, null));

        // Delete and rename are offered only for readable items; item.entryType 1 marks a file and 2
        // a folder.
        if (item.file.canRead()) {
            items.add(new ListItem(getString(R.string.popup_menitem_delete), 19, null, null));
            items.add(new ListItem(getString(R.string.popup_menitem_rename), 20, null, null));
        }
        items.add(new ListItem(getString(R.string.popup_menitem_detail), 21, null, null));
        if (item.entryType == 1) { // file
            items.add(new ListItem(getString(R.string.popup_menitem_openas), 22, null, null));
            items.add(new ListItem(getString(R.string.popup_menitem_sendto), 23, null, null));
            items.add(new ListItem(getString(R.string.popup_menitem_sendto_all), 80, null, null));
        }
        items.add(new ListItem(getString(R.string.popup_menitem_createzip), 24, null, null));
        // Extraction is offered for categories 80 and 128 and for fileType 35. Content view and comic
        // view need one of the listed fileType values, and 86 gets content view only.
        if (((item.fileType & 0xf0) == 80) || (item.fileType & 0xf0) == 128 || item.fileType == 35) {
            // Example: fileType 83 masks to 80, so it gets the extract entry but neither viewer
            // entry, because 83 is not in the list below; 86 gets extract and content view.
            items.add(new ListItem(getString(R.string.popup_menitem_extractzip), 25, null, null));

            if (item.fileType == 80 || item.fileType == 85 || item.fileType == 86 || item.fileType == 82 || item.fileType == 92 || item.fileType == 93 || item.fileType == 35 || item.fileType == 81) {
                items.add(new ListItem(getString(R.string.popup_menitem_see_content_zip), 81, null, null));
                if (item.fileType != 86) {
                    items.add(new ListItem(getString(R.string.popup_menitem_open_comic), 82, null, null));
                }
            }
        }
        if (item.entryType == 1) { // file
            items.add(new ListItem(getString(R.string.popup_menitem_hexviewer), 30, null, null));
            // Files whose category is 16 also get the resize and comic viewer entries.
            if ((item.fileType & 0xf0) == 16) {
                items.add(new ListItem(getString(R.string.popup_menitem_imgresize), 31, null, null));
                items.add(new ListItem(getString(R.string.popup_menitem_open_comic), 82, null, null));
            }

            items.add(new ListItem(getString(R.string.fun_text_editor), 87, null, null));
        }

        if (item.entryType == 2) { // folder
            items.add(new ListItem(getString(R.string.popup_menitem_bookmark), 29, null, null));
            items.add(new ListItem(getString(R.string.popup_menitem_shortcut), 28, null, null));
            ListItem listItem = new ListItem("[" + getString(R.string.file_info_folder) + "]" + " " + getString(R.string.tooltip_media_scan), 88, null, null);
            items.add(listItem);
            BitmapDrawable dr = null;

            if (item.file.canRead()) {
                // An existing .nomedia file in the folder gives the media-scan prohibition entry
                // an "on" icon; action 26 in handleMenuAction creates or deletes that file.
                File temp = new File(item.file, ".nomedia");
                if (temp.exists()) {
                    dr = (BitmapDrawable) ContextCompat.getDrawable(FileBrowserActivity.this, R.drawable.ic_mediascan_prob_on2);
                }
                listItem = new ListItem(getString(R.string.popup_menitem_prohibitmediascan), 26, dr, null);
                items.add(listItem);
            }
        } else {
            items.add(new ListItem(getString(R.string.popup_menitem_shortcut), 28, null, null));
        }
        if (currentFolder != null && currentFolder.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            items.add(new ListItem(getString(R.string.to_hidden_cabinet), 62, null, null));
        }

        contextMenu.setTitleText(item.file.getName());
        BitmapDrawable img = null;
        if (item.entryType == 1) {
            img = iconSet.defaultIcon;
        } else if (item.entryType == 2) {
            img = iconSet.folderIcon;
        } else {
            img = iconSet.unknownIcon;
        }

        if (isFinishing()) {
            return;
        }
        contextMenu.setIcon(img);
        // Only files are handed to the dialog through setFile.
        if (item.entryType == 1) {
            contextMenu.setFile(item.file);
        }
        contextMenu.setTitleVisible(true);
        contextMenu.updateItems(items);
        contextMenu.setTag(item);
        contextMenu.scrollToTop();
        try {
            contextMenu.show();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * UsbManager에서 리시버 등록하는 부분과 리시버 처리 부분을 구현한다.
     */
    private void registerUsbReceiver() {
        // If registerReceiver throws, onCreate logs it; unregisterUsbReceiver then catches the
        // failure of unregistering as well.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.hardware.usb.action.USB_STATE");
        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("android.hardware.usb.action.USB_STATE")) {
                    // the connection state is read but not used
                    intent.getExtras().getBoolean("connected");
                } else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                    if (isFinishing()) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            try {
                                // The attach notice shows once until a detach clears isRefreshing.
                                if (!isRefreshing.get()) {
                                    isRefreshing.set(true);
                                    Crouton.cancelAllCroutons();
                                    Crouton.makeText(FileBrowserActivity.this, getString(R.string.msg_usb_storage_is_connected), Style.INFO).show();
                                }
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                            }
                        }
                    });
                } else if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                    isRefreshing.set(false);
                }
            }
        };
        registerReceiver(usbReceiver, filter);
    }

    private static void logThrowable(Throwable t) {
        AppLog.logThrowable(t);
    }

    /**
     * Core navigation step. It cancels filtering and clears the filter box, informs the parent's
     * folder tree, builds a fresh adapter for viewMode with selectedFile and fromNavigation, then
     * updates the address bar and spinner and hides the search bar. A null folder toasts and
     * finishes the activity. Callers pass fromNavigation true when leaving through ".." or back.
     */
    private void openFolder(File folder, File selectedFile, boolean useBackground, boolean fromNavigation) {
        if (folder == null) {
            Toasts.showResToastDuration(FileBrowserActivity.this, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
            this.finish();
            return;
        }
        backPressedOnce = false;
        if (loadingFlag.get()) {
            cancelSearch();
        }
        if (filterText.length() > 0) {
            filterText = "";
            if (filterEditText.getVisibility() == View.VISIBLE) {
                filterEditText.setText("");
                KeyboardUtils.hideKeyboardForView(this, filterEditText);
            }
        }
        // In selection mode toolbar item 13 is requested and the folder tree is not updated.
        if (selectionMode) {
            selectTabIndex(13);
        } else {
            ScrollableTabActivity p = getScrollMainParent();
            if (p != null) {
                p.updateFolderTree(folder, useBackground);
            }
        }
        allSelected = false;
        // Image loading stops only when the folder really changes, so reloading the same folder
        // keeps thumbnails that are still loading.
        if (!folder.equals(currentFolder)) {
            imageLoader.stop();
        }
        currentFolder = folder;
        if (viewMode == 0) { // list view
            // The old adapter's tasks are stopped before it is replaced, so they cannot deliver
            // into an adapter nobody displays.
            if (listAdapter != null) {
                listAdapter.stopTasks(true);
            }
            listAdapter = new FolderListAdapter(this, currentFolder, selectedFile, fromNavigation);
            if (listView != null) {
                listView.setAdapter(listAdapter);
            }
        } else {
            if (gridAdapter != null) {
                gridAdapter.stopTasks(true);
            }
            gridAdapter = new FolderGridAdapter(this, currentFolder, selectedFile, fromNavigation);
            if (gridView != null) {
                gridView.setAdapter(gridAdapter);
            }
        }
        loadFolder(currentFolder);
        hideSearchBar();
    }

    /**
     * Opens the media database dialog for a directory with the given flag; its completion result
     * is ignored, and a path that is not a directory does nothing.
     */
    private void prohibitMediaScan(File file, boolean prohibition)
    {
        if (file.exists() && file.isDirectory())
            FolderRemoveDataInMediaDBDialog.createAndShow(this, getString(R.string.popup_menitem_prohibitmediascan), file, prohibition, new ResultCallback<Boolean>()
            {
                @Override
                public void run(Boolean result)
                {
                }
            });
    }

    private void showNoSelectMessage()
    {
        Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
    }

    /**
     * Opens a folder with no selected file and fromNavigation false; newTask becomes openFolder's
     * useBackground, which the parent's folder tree receives.
     */
    final void processFile(File file, boolean newTask)
    {
        openFolder(file, null, newTask, false);
    }

    /**
     * Selects or deselects every item of the active adapter and then flips allSelected. Outside
     * selection mode it first requests toolbar item 13 and gives up when there is no ScrollMain
     * parent.
     */
    private void toggleSelectAll()
    {
        if (!this.selectionMode)
        {
            if (!selectTabIndex(13))
				return;
        }
        if (viewMode == 0)
        {
            if (this.listAdapter != null)
            {
                if (!allSelected)
                    this.listAdapter.selectAllItems();
                else
                    this.listAdapter.deselectAll();

                this.listAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            if (this.gridAdapter != null)
            {
                if (!allSelected)
                    this.gridAdapter.selectAllItems();
                else
                    this.gridAdapter.deselectAll();

                this.gridAdapter.notifyDataSetChanged();
            }
        }
        allSelected = !allSelected;
    }

    /**
     * Runs on an io thread and gathers what the archive dialog needs into an 11-element list whose
     * order createZip unpacks. The default name comes from the tapped item without its extension,
     * else from the first selected path, else "Temp", and is then made unique in currentFolder for
     * the chosen extension.
     */
    private List buildZipArgs(CachedImage ui)
    {
        String title = getString(R.string.title_createzip);
        String hint = getString(R.string.msg_enter_new_name);
        String msgWarn = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");

        ArrayList<String> arrEnc = new ArrayList<>();
        String[] encs = getResources().getStringArray(R.array.ftpencoding);
        for (int i = 0; i < encs.length; i++) {
            arrEnc.add(encs[i]);
        }
        String theme_encoding = ViewerSettings.getInstance().encoding;
        String archiveType = ViewerSettings.getInstance().archiveType;
        final int compressLevel = ViewerSettings.getInstance().compressLevel;
        final boolean createOnFinish = ViewerSettings.getInstance().scrollVertical;
        ArrayList<String> files = getSelectedFiles();
        String fileName = "";
        if (ui != null) {
            fileName = ui.name;
            if (ui.file == null || !ui.file.isDirectory()) {
                // Files lose their last extension: "photo.tar.gz" becomes "photo.tar". Folders
                // keep the whole name, and n > 0 leaves a name such as ".cfg" intact.
                int n = fileName.lastIndexOf('.');
                if (n > 0)
                    fileName = fileName.substring(0, n);
            }
            if (!files.contains(ui.absolutePath)) {
                files.add(0, ui.absolutePath);
            }
        }
        if (files.size() == 0) {
            runOnUiThread(() -> showNoSelectMessage());
            // A null return makes RxJava's fromCallable signal an error, so showError2 logs it;
            // the toast is posted on its own through runOnUiThread.
            return null;
        }
        if (fileName == null || fileName.length() == 0) {
            boolean dir = false;
            String f = files.get(0);
            try {
                dir = new File(f).isDirectory();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            // Fallback example: "/sd/a/report.pdf" gives "report", cut at the first dot after the
            // last separator, while a folder "/sd/a/v1.2" keeps "v1.2" because dir is true.
            int n = f.lastIndexOf(File.separator);
            if (n > 0) {
                int m = f.indexOf('.', n + 1);
                if (m > n + 1 && !dir) {
                    fileName = f.substring(n + 1, m);
                } else if (f.length() > n + 1) {
                    fileName = f.substring(n + 1);
                }
            }
            if (TextUtils.isEmpty(fileName))
                fileName = "Temp";
        }

        // The archive type picks the extension case-insensitively; anything other than "jar" or
        // "7zip" produces ".zip".
        String ext = ".zip";
        if (archiveType.equalsIgnoreCase("jar"))
            ext = ".jar";
        else if (archiveType.equalsIgnoreCase("7zip"))
            ext = ".7z";

        fileName = FileUtils2.makeUniqueNameWithSuffix(fileName, ext, this.currentFolder);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < files.size(); i++) {
            // At most 40 names are listed, each truncated to 30 characters, followed by a
            // "...more..." line when there are more than 40.
            if (i >= 40) {
                break;
            }
            if (i > 0) {
                sb.append("\n");
            }
            String s = files.get(i);
            int n = s.lastIndexOf(File.separator);
            if (n > 0) {
                s = s.substring(n + 1);
            }
            sb.append("\u00B7 " + TextTruncator.INSTANCE.truncate(s, 30));
        }
        if (files.size() > 40)
            sb.append("\n...more...");
        return Arrays.asList(title, hint, fileName, msgWarn, sb, arrEnc, theme_encoding, archiveType, compressLevel, createOnFinish, files);
    }

    /**
     * Enters selection mode when needed, then calls the active adapter's selectAll;
     * showFilterDialog uses it for the "file" choice.
     */
    private void resetAdapters()
    {
        if (!this.selectionMode)
        {
            if (!selectTabIndex(13))
				return;
        }
        if (viewMode == 0)
        {
            if (this.listAdapter != null)
            {
                this.listAdapter.selectAll();
                this.listAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            if (this.gridAdapter != null)
            {
                this.gridAdapter.selectAll();
                this.gridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Unpacks buildZipArgs' list by position; a null list, from an empty selection, does nothing.
     */
    private void createZip(List args)
    {
        if (args != null) {
            startArchiveJob((String) args.get(0), (String) args.get(1), (String) args.get(2), (String) args.get(3), (StringBuilder) args.get(4), (ArrayList<String>) args.get(5), (String) args.get(6), (String) args.get(7), (Integer) args.get(8), (Boolean) args.get(9), (ArrayList<String>) args.get(10));
        }
    }

    /**
     * Forwards the filter type and three lowercased patterns from showFilterDialog to the active
     * adapter's applySelectionFilter, entering selection mode first.
     */
    private void updateAdapterItems(String abspath, String name, String imgPath, String message)
    {
        if (!this.selectionMode)
        {
            if (!selectTabIndex(13))
				return;
        }
        if (viewMode == 0)
        {
            if (this.listAdapter != null)
            {
                this.listAdapter.applySelectionFilter(abspath, name, imgPath, message);
                this.listAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            if (this.gridAdapter != null)
            {
                this.gridAdapter.applySelectionFilter(abspath, name, imgPath, message);
                this.gridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Refreshes only when the finished job's path equals currentFolder's absolute path exactly; a
     * subfolder or a trailing slash does not match.
     */
    private void refreshIfCurrent(String path) {
        if (StringUtils.isNotEmpty(path) && currentFolder != null && currentFolder.getAbsolutePath().equals(path)) {
            onRefresh();
        }
    }

    /**
     * Enters selection mode when needed, then calls the active adapter's selectFolders;
     * showFilterDialog uses it for the "folder" choice.
     */
    private void clearAdapterSelection()
    {
        if (!this.selectionMode)
        {
            if (!selectTabIndex(13))
				return;
        }
        if (viewMode == 0)
        {
            if (this.listAdapter != null)
            {
                this.listAdapter.selectFolders();
                this.listAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            if (this.gridAdapter != null)
            {
                this.gridAdapter.selectFolders();
                this.gridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs on an io thread; returns true at the first pending path that
     * FileUtils2.isSameOrChildPath matches against currentFolder, which pasteFiles treats as a
     * refusal.
     */
    private Boolean hasSelectedInCurrentDir()
    {
        boolean bMatch = false;
        for (int i = 0; i < selectedPaths.size(); i++)
        {
            String fp = selectedPaths.get(i);
            if (FileUtils2.isSameOrChildPath(this, currentFolder.getAbsolutePath(), fp))
            {
                bMatch = true;
                break;
            }
        }
        return bMatch;
    }

    /**
     * After a .nomedia toggle, asks what to scan. Choice 1 goes to openStorageSettings; choice 2
     * opens MediaScanDialog when prohibition is true (the file was just deleted) and
     * prohibitMediaScan when it is false (the file was just created).
     */
    private void showMediaScanDialog(File file, boolean prohibition) {
        String title = getString(R.string.media_scanner_which_type);
        MediaScannerSelectDialog.createAndShow(FileBrowserActivity.this, title, getString(R.string.media_scanner_which_type_sel_msg), 2, prohibition, new BiCallback() {
            @Override
            public void onResult(Object a1, Object a2) {
                onSelected((Integer) a1, (Boolean) a2);
            }
            public void onSelected(Integer type, Boolean result) {
                if (type != null) {
                    if (type == 1) {
                        openStorageSettings();
                    } else if (type == 2) {
                        if (prohibition) {
                            String title2 = getString(R.string.tooltip_media_scan);
                            MediaScanDialog.create(FileBrowserActivity.this, title2, file, result, new ResultCallback<Boolean>() {
                                @Override
                                public void run(Boolean result) {
                                }
                            });
                        } else {
                            prohibitMediaScan(file, result);
                        }
                    }
                }
            }
        });
    }

    /**
     * Copy counterpart of onPasteFinished: true refuses with a toast, false starts
     * CmdProgressDialog2 mode 1 into currentFolder with a LollipopGrantCallback.
     */
    private void pasteFiles(Boolean result)
    {
        if (result)
            Toasts.showToastDuration(FileBrowserActivity.this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
        else
            CmdProgressDialog2.show(FileBrowserActivity.this, 1, getString(R.string.copy_job), currentFolder.getAbsolutePath(), selectedPaths, new LollipopGrantCallback(FileBrowserActivity.this));
    }
    /**
     * Same behaviour as showError; the Rx chains in this class report through it.
     */
    private void showError2(Throwable err) {
        AppLog.logThrowable(err);
        if (err.getMessage() != null)
            Toasts.showToastDuration(FileBrowserActivity.this, err.getMessage(), Toast.LENGTH_SHORT);
    }
    /**
     * Same check as hasSelectedInCurrentDir; the move paste uses it before onPasteFinished.
     */
    private Boolean checkSelectedInCurrentDir()
    {
        boolean bMatch = false;
        for (int i = 0; i < selectedPaths.size(); i++)
        {
            String fp = selectedPaths.get(i);
            if (FileUtils2.isSameOrChildPath(FileBrowserActivity.this, currentFolder.getAbsolutePath(), fp))
            {
                bMatch = true;
                break;
            }
        }
        return bMatch;
    }

    /**
     * Drop handler. It maps the drag's start and end to data positions and, when the target is a
     * directory and differs from the dragged row, asks through CmdDndDialog how to move or copy
     * the selection plus the dragged item into it. A drop is refused with a toast when
     * FileUtils2.isChildPath holds for the target and any source path.
     */
    @Override
    public void onRangeChanged(int start, int end) {
        int fromPosition = -1;
        int toPosition = -1;
        if (viewMode == 0) {
            fromPosition = listView.toDataPosition(start);
            toPosition = listView.toDataPosition(end);
        } else {
            fromPosition = gridView.toDataPosition(start);
            toPosition = gridView.toDataPosition(end);
        }
        // Negative positions are not data rows and are ignored.
        if (fromPosition > -1 && toPosition > -1) {
            CachedImage draggedItem = null;
            CachedImage targetItem = null;
            if (viewMode == 0) {
                draggedItem = (CachedImage) listAdapter.getItem(fromPosition);
                targetItem = (CachedImage) listAdapter.getItem(toPosition);
            } else {
                draggedItem = (CachedImage) gridAdapter.getItem(fromPosition);
                targetItem = (CachedImage) gridAdapter.getItem(toPosition);
            }

            if (draggedItem != null && targetItem != null && draggedItem.absolutePath != null && targetItem.file != null && targetItem.file.isDirectory()) {
                // Dropping a row on itself does nothing.
                if (fromPosition == toPosition)
                    return;
                ArrayList<String> pathsOfSource = getSelectedFiles();
                if (!pathsOfSource.contains(draggedItem.absolutePath)) {
                    pathsOfSource.add(draggedItem.absolutePath);
                }
                if (pathsOfSource.size() == 0)
                    return;
                for (int i = 0; i < pathsOfSource.size(); i++) {
                    if (FileUtils2.isChildPath(targetItem.file.getAbsolutePath(), pathsOfSource.get(i))) {
                        Toasts.showToastDuration(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
                        return;
                    }
                }

                // At most 40 names are listed, with a "...more..." line beyond that, the same
                // limit the other selection dialogs use.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < pathsOfSource.size(); i++) {
                    if (i >= 40) {
                        break;
                    }
                    if (i > 0) {
                        sb.append("\n");
                    }
                    String s = pathsOfSource.get(i);
                    int n = s.lastIndexOf(File.separator);
                    if (n > 0) {
                        s = s.substring(n + 1);
                    }
                    sb.append("\u00B7 " + s);
                }
                if (pathsOfSource.size() > 40)
                    sb.append("\n...more...");
                String destDir = targetItem.file.getAbsolutePath();
                CmdDndDialog.show(FileBrowserActivity.this, getString(R.string.drag_drop_job), sb.toString(), targetItem.file.getAbsolutePath(), new TransferChoiceHandler(FileBrowserActivity.this, destDir, pathsOfSource));
            }
        }
    }

    /**
     * Opens the first batch rename dialog for selected items with entryType 1 and reloads the
     * folder only on a true result.
     */
    public void batchRenameSelected()
    {
        ArrayList<File> files = new ArrayList<File>();
        if (viewMode == 0)
        {
            if (listAdapter != null)
            {
                for (CachedImage f : listAdapter.items)
                {
                    // Only selected items whose entryType field equals 1 are collected;
                    // batchRenameSelectedFilesAndFolders also accepts 2.
                    if (f.selected && f.entryType == 1)
                    {
                        files.add(f.file);
                    }
                }
            }
        }
        else
        {
            if (gridAdapter != null)
            {
                for (CachedImage f : gridAdapter.items)
                {
                    if (f.selected && f.entryType == 1)
                    {
                        files.add(f.file);
                    }
                }
            }
        }
        if (files.size() == 0)
        {
            Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }
        BatchFileRenameDialog.create(this, getString(R.string.popup_menitem_batchfilerename), files, new ResultCallback<Boolean>() { @Override
public void run(Boolean result) { if (result != null && result) { restoreFolderState(); } } });
    }

    /**
     * Like batchRenameSelected, but collects entryType 1 and 2 and uses the second batch rename
     * dialog.
     */
    public void batchRenameSelectedFilesAndFolders()
    {
        ArrayList<File> files = new ArrayList<File>();
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (CachedImage f : listAdapter.items) {
                    if (f.selected && (f.entryType == 1 || f.entryType == 2)) {
                        files.add(f.file);
                    }
                }
            }
        }
        else {
            if (gridAdapter != null)
            {
                for (CachedImage f : gridAdapter.items)
                {
                    if (f.selected && (f.entryType == 1 || f.entryType == 2))
                    {
                        files.add(f.file);
                    }
                }
            }
        }
        if (files.size() == 0)
        {
            Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }
        BatchFileRenameDialog2.createAndShow(this, getString(R.string.popup_menitem_batchfilerename2), files, new ResultCallback<Boolean>() { @Override
public void run(Boolean result) { if (result != null && result) { restoreFolderState(); } } });
    }

    /**
     * Shares the selected non-directory items plus ui, naming them in the dialog message. At most
     * 40 names are listed, but every path is shared; multiSend picks the title and is passed to
     * ShareAppDialog.
     */
    public void sendSelectedFiles(CachedImage ui, boolean multiSend)
    {
        ArrayList<String> files = new ArrayList<String>();
        String title = (multiSend) ? getString(R.string.popup_menitem_sendto_all) : getString(R.string.popup_menitem_sendto);
        StringBuilder sb = new StringBuilder(getString(R.string.msg_sendall_selected_files) + "\n");
        if (viewMode == 0)
        {
            if (listAdapter != null)
            {
                for (CachedImage f : listAdapter.items)
                {
                    if (f.selected && !f.file.isDirectory())
                    {
                        if (files.size() < 40)
                        {
                            sb.append("\u00B7 " + f.name + "\n");
                        }
                        files.add(f.absolutePath);
                    }
                }
            }
        }
        else
        {
            if (gridAdapter != null)
            {
                for (CachedImage f : gridAdapter.items)
                {
                    if (f.selected && !f.file.isDirectory())
                    {
                        if (files.size() < 40)
                        {
                            sb.append(f.name + "\n");
                        }
                        files.add(f.absolutePath);
                    }
                }
            }
        }
        if (ui != null && !ui.file.isDirectory() && !files.contains(ui.absolutePath))
        {
            sb.append(ui.name + "\n");
            files.add(ui.absolutePath);
        }
        if (files.size() == 0)
        {
            Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }
        // The marker appears from 40 files up: with 40 files all 40 names are listed and the
        // marker is still appended.
        if (files.size() >= 40)
            sb.append("...more...\n");
        ArrayList<File> pfiles = new ArrayList<File>();
        for (int i = 0; i < files.size(); i++) {
            pfiles.add(new File(files.get(i)));
        }
        new ShareAppDialog(this, pfiles, multiSend).showDialog(title, sb.toString());
    }

    /**
     * Shows a non-cancelable spinner only when none is up; returns true only when this call
     * created it, so the caller knows whether to call dismissProgressDialog.
     */
    public boolean showReadingProgress()
    {
        boolean opened = false;
        if (this.progressDialog == null)
        {
            this.progressDialog = ProgressDialogs.createProgressDialog(this);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setMessage(getString(R.string.reading_a_file));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            opened = true;
        }
        return opened;
    }

    // extract Archive file
    public void unzipSelected()
    {
        // collect the selected archive files
        ArrayList<CachedImage> archiveFiles = new ArrayList<CachedImage>();
        // Batch extract: only selected items whose category is 80 are collected, up to 10 names
        // truncated to 30 characters are listed, and BatchUnZipDialog targets currentFolder. Its
        // callback reloads the folder whatever the result.
        if (viewMode == 0)
        {
            if (listAdapter != null) {
                for (CachedImage f : listAdapter.items)
                {
                    // Masks bits 4-7 and compares with 80 (0x50): fileType 0x53 passes, 0x63 and 0x05
                    // do not.
                    if (f.selected && (f.fileType & 0xf0) == 80)
                    {
                        archiveFiles.add(f);
                    }
                }
            }
        }
        else
        {
            if (gridAdapter != null)
            {
                for (CachedImage f : gridAdapter.items)
                {
                    if (f.selected && (f.fileType & 0xf0) == 80)
                    {
                        archiveFiles.add(f);
                    }
                }
            }
        }

        // check whether there are selected archive files
        if (archiveFiles.size() == 0)
        {
            Toasts.showToastDuration(FileBrowserActivity.this, getString(R.string.msg_noselect_archive_file), Toast.LENGTH_SHORT);
            return;
        }

        // prepare dialog-title list
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < archiveFiles.size(); i++)
        {
            if (i >= 10)
            {
                break;
            }
            if (i > 0)
            {
                sb.append("\n");
            }
            String s = archiveFiles.get(i).name;
            sb.append("\u00B7 " + TextTruncator.INSTANCE.truncate(s, 30));
        }

        if (archiveFiles.size() > 10)
            sb.append("\n...more...");
        String listMsg = sb.toString();

        ArrayList<String> arrEnc = new ArrayList<String>();
        String[] encs = getResources().getStringArray(R.array.ftpencoding);
        for (int i = 0; i < encs.length; i++)
        {
            arrEnc.add(encs[i]);
        }
        String theme_en = ViewerSettings.getInstance().encoding;

        // show unzip-dialog
        String title = getString(R.string.unzip);
        BatchUnZipDialog.create(FileBrowserActivity.this, getScrollMainParent(), title, archiveFiles, listMsg, currentFolder.getAbsolutePath(), theme_en, arrEnc, new ResultCallback<Boolean>() {

            @Override
            public void run(Boolean result)
            {
                archiveFiles.clear();
                saveScrollPosition();
                restoreFolderState();
            }
        });
    }

    public void reloadItem(CachedImage item)
    {
        showSelectionBar(item, true);
    }

    /**
     * check encoding of text file
     */
    void checkEncoding(final File file)
    {
        // Only one check runs at a time; the replaced task is stopped before the new one starts.
        if (encodingCheckerTask != null)
        {
            encodingCheckerTask.stopTask();
        }
        encodingCheckerTask = new EncodingCheckerTask(this, file, new ResultCallback<String>()
        {
            @Override
            public void run(
                String result)
            {
                if (!isFinishing())
                {
                    // An empty result opens nothing; the activity check above covers a result
                    // arriving after the screen closed.
                    if (StringUtils.isNotEmpty(result))
                    {
                        FileIntentUtils.openTextFile(FileBrowserActivity.this, file, result, true);
                    }
                }
            }

        });
        encodingCheckerTask.startCheck();
    }

    /**
     * Prompts for a folder name with one checkbox; CreateItemTask receives the same boolean array
     * the dialog writes the checkbox into.
     */
    public void createFolder()
    {
        String title = getString(R.string.title_createfolder);
        String hint = getString(R.string.msg_enter_directory_name);
        String msgWarn = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
        String defaultName = "";
        boolean[] checked = new boolean[1];
        DialogHelper.showCheckboxDialog(this, title, hint, defaultName, msgWarn, checked, new CreateItemTask(this, checked));
    }

    public void createZipInBackground(CachedImage ui)
    {
        // buildZipArgs runs as a deferred call; its list goes to createZip and any
        // thrown error to showError2.
        Single.fromCallable(() -> buildZipArgs(ui)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> createZip(result), error -> showError2(error));
    }

    /**
     * Checks before archiving: a pending notification permission request or a SafFile current
     * folder stops it; otherwise the arguments are built off the main thread.
     */
    public void requestCreateZip(CachedImage ui)
    {
        if (NotificationPermission.requestNotificationPermission(this))
            return;
        if (currentFolder != null && currentFolder instanceof SafFile)
        {
            DialogHelper.showAlertDialogByResource(this, R.string.app_name, R.string.error_archive_file_write_error_on_otg_marshmallow, null);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ui == null)
        {
            // stops at the first selected item; the result is not used
            if (viewMode == 0)
            {
                Iterator iterator = this.listAdapter.items.iterator();
                while (iterator.hasNext() && !((CachedImage) iterator.next()).selected) {}
            }
            else
            {
                Iterator iterator = this.gridAdapter.items.iterator();
                while (iterator.hasNext() && !((CachedImage) iterator.next()).selected) {}
            }
        }
        createZipInBackground(ui);
    }

    /**
     * Confirms a media scan of the folder; chk[0] holds the include-subfolders checkbox and is
     * read only after the user confirms.
     */
    public void confirmMediaScanFolder(File folder)
    {
        boolean[] chk = new boolean[1];
        DialogHelper.showOptionsDialog(this, "[" + getString(R.string.file_info_folder) + "] " + getString(R.string.tooltip_media_scan), getString(R.string.explorer_confirm_execute_msg), getString(R.string.search_include_sub_folder), chk, false, new ResultCallback<Boolean>() {
            @Override
            public void run(Boolean result) {
                if (result != null && result) {
                    String title2 = getString(R.string.tooltip_media_scan);
                    MediaScanDialog.create(FileBrowserActivity.this, title2, folder, chk[0], new ResultCallback<Boolean>() {
                        @Override
                        public void run(Boolean result) {
                        }
                    });
                }
            }
        });
    }

	/**
	 * Scope currently shown on the toolbar sort icon; setSortMode skips a repeat of it.
	 */
	private FileBrowserActivity.ApplyScope operationType = FileBrowserActivity.ApplyScope.Undefined;

	public FileSorter fileSorter;

	/**
	 * Click handler for both views. In selection mode a tap toggles the item's selected flag, or
	 * climbs on "..". Otherwise folders open with scroll history and files go to onItemAction;
	 * vanished files are ignored. In content-pick mode a file is returned to ScrollMain instead of
	 * being opened.
	 */
	protected void handleItemClick(ListView l, View v, int position, long id) {
		backPressedOnce = false;
		try {
			CachedImage item;
			if (viewMode == 0) {
				// View positions go through toDataPosition before the adapter lookup, as in
				// onItemLoaded and isItemCached.
				int itemIndex = listView.toDataPosition(position);
				item = (CachedImage) listAdapter.getItem(itemIndex);
			} else {
				int itemIndex = gridView.toDataPosition(position);
				item = (CachedImage) gridAdapter.getItem(itemIndex);
			}

			if (item == null)
				return;

			File file = item.file;
			if (!file.exists()) {
				AppLog.logTrace("FileBrowserActivity", "Click on non-existing file " + file);
				return;
			}

			if (selectionMode) {
				if (item.entryType == 2 && item.name.equals("..")) {
					AppLog.logWtf("FileBrowserActivity", "Proceeding to " + file);
					popScrollPosition();
					openFolder(file, currentFolder, false, true);
				} else if (file.isFile() || (file.isDirectory())) {
					// 다중선택을 위해서 boolean 플래그 사용
					item.selected = !item.selected;
					updateSelectionCount();
					if (viewMode == 0) {
						listAdapter.notifyDataSetChanged();
					} else {
						gridAdapter.notifyDataSetChanged();
					}
				}
				return;
			}

			// Pending adapter work is stopped with false here, a lighter stop than the true
			// openFolder uses when replacing the adapter.
			if (viewMode == 0) {
				if (listAdapter != null) {
					listAdapter.stopTasks(false);
				}
			} else {
				if (gridAdapter != null) {
					gridAdapter.stopTasks(false);
				}
			}

			// Items with entryType 2 are opened as folders. Going to ".." pops the saved scroll
			// position and resets; entering a folder pushes the current one. Push and pop must
			// stay paired.
			if (item.entryType == 2) {
				AppLog.logWtf("FileBrowserActivity", "Proceeding to " + file);
				resetScrollPosition();
				boolean reset = false;
				if (item.name.equals("..")) {
					reset = true;
					popScrollPosition();
				} else {
					pushScrollPosition();
				}

				openFolder(file, currentFolder, false, reset);
			} else {

				if (contentPickMode) {
					ScrollMain scrollMain = getScrollMainParent();
					if (scrollMain != null) {
						scrollMain.returnFileResult(file);
					}
					return;
				}

				long n = System.currentTimeMillis();
				// A second open within one second is dropped: taps at t=0 and t=800 ms open once,
				// a tap at t=1200 ms opens again.
				if (n - lastActionTime < 1000) {
					return;
				} else {
					lastActionTime = n;
				}

				// ==> otg - open target otg file
				if (file instanceof SafFile) {
					openFileByType(item, (SafFile) file);
					return;
				}
				// <== otg - open target otg file

				// 이미지 파일이고 썸네일이 보이는 경우 썸네일 뷰를 함께 넘긴다
				ImageView thumbView = null;
				// The upper nibble of fileType is the type category, and 16 is the image category.
				// For example, fileType 0x13 masks to 0x10 = 16. A thumbnail view is passed on only
				// when it is actually visible.
				if ((item.fileType & 0xf0) == 16 && ViewerSettings.getInstance().openWithImage) {
					if (v.getTag() instanceof ViewHolder) {
						ViewHolder viewHolder = (ViewHolder) v.getTag();
						if (viewHolder.iconView != null && viewHolder.iconView.getVisibility() == View.VISIBLE) {
							thumbView = viewHolder.iconView;
						}
					} else if (v.getTag() instanceof GridViewHolder) {
						GridViewHolder viewHolder = (GridViewHolder) v.getTag();
						if (viewHolder.iconView != null && viewHolder.iconView.getVisibility() == View.VISIBLE) {
							thumbView = viewHolder.iconView;
						}
					}
				}
				onItemAction(item, file, thumbView);
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Chooses how to open a storage-access file by the fileType type category. 48 and 64 prefer a
	 * local cache copy, 16 opens as an image, 80 shows an error, and anything else is extracted
	 * first by a task.
	 */
	protected void openFileByType(CachedImage item, SafFile file) {
		if ((item.fileType & 0xf0) == 48 || (item.fileType & 0xf0) == 64) {
			// Example: a video with a local copy of the same non-zero length opens the copy; a
			// source reporting length 0 always goes through runFileAction.
			String extractFilePath = file.getLocalCopyPath();
			File srcFile = new File(extractFilePath);
			// Decide whether or not we should copy file to a temp location
			if (srcFile.exists() && file.length() > 0 && file.length() == srcFile.length()) {
				openFileItem(item, srcFile);
			} else {
				runFileAction(item, file);
			}
		} else if ((item.fileType & 0xf0) == 16) {
			isSearchMode = false;
			FileIntentUtils.openImageDirect(this, file, fileOpsController, false);
		} else if ((item.fileType & 0xf0) == 80) {
			DialogHelper.showAlertDialogByResource(this, R.string.app_name, R.string.error_extract_file_write_error_on_otg_marshmallow, null);
		} else {
			MarshMallowOtgFileExecTask.start(this,file, new BiCallback() {
				@Override
				public void onResult(Object o1, Object o2) {
					handleResult((Boolean) o1, (String) o2);
				}

				public void handleResult(Boolean result, String otgDataPath) {
					if(result != null && result) {
						File targetFile = new File(otgDataPath);
						openFileItem(item, targetFile);
					}
				}
			});
		}
	}

	/**
	 * Opens a local file by the item's type, with no thumbnail view for a transition.
	 */
	protected void openFileItem(CachedImage item, File targetFile) {
		onItemAction(item, targetFile, null);
	}

	/**
	 * Builds the selection-wide menu (ids 48 to 62, plus 31 while hasFolderItems holds) and shows
	 * it with a null tag, so the handlers act on the selection rather than on one item. A failed
	 * show resets and drops the dialog, so the next call builds a new one.
	 */
	public void showContextMenu() {
		if(ActivityUtils.isActivityGone(this)) {
			return;
		}
		prepareContextMenu();

		final ArrayList<ListItem> contextMenuItems = new ArrayList<>();

		contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_copy), 48, null, null));
		contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_move), 49, null, null));
		contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_delete), 51, null, null));
		contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_createzip), 53, null, null));

		// allSelected 변수에 따라 선택 전체, 선택해제를 버튼 텍스트 변경하면 된다.
		if (allSelected) {
			contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_deselectall), 52, null, null));
		} else {
			contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_selectall), 52, null, null));
		}
		contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_selectcondition), 55, null, null));
		contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_batchfilerename), 54, null, null));
		contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_batchfilerename2), 58, null, null));
		contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_batchunzip), 56, null, null));
		contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_rename), 57, null, null));
		contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_sendto), 61, null, null));
		contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_sendto_all), 60, null, null));
		contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_detail), 59, null, null));

		if(hasFolderItems()) {
			contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_imgresize), 31, null, null));
		}
		if (currentFolder != null) {
			if (currentFolder.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
				contextMenuItems.add(new ListItem(getString(R.string.to_hidden_cabinet), 62, null, null));
			}
		}

		contextMenu.setTitleVisible(false);
		contextMenu.updateItems(contextMenuItems);

		contextMenu.setTag(null);
		contextMenu.scrollToTop();
		try {
			contextMenu.show();
		} catch (Exception e) {
			AppLog.logThrowable(e);
			if (contextMenu != null) {
				try {
					contextMenu.reset();
				} catch (Exception e1) {
					AppLog.logThrowable(e1);
				}
				contextMenu = null;
			}
		}
	}

	/**
	 * Treats the item as long-clicked; ".." and vanished files are ignored. While the
	 * fb_show_longpress_popup pref is absent, FileSelectModeDialog asks which behaviour to use and
	 * sets isHeaderVisible from the answer. Otherwise the item is either remembered in the bottom
	 * bar while selection mode starts, or shown in showFileMenu.
	 */
	@Override
	public void onItemLoaded(int itemIndex) {
		CachedImage item;
		if (viewMode == 0) {
			int position = listView.toDataPosition(itemIndex);
			item = (CachedImage) listAdapter.getItem(position);
		} else {
			int position = gridView.toDataPosition(itemIndex);
			item = (CachedImage) gridAdapter.getItem(position);
		}
		if (item == null || item.name.equals("..")) {
			return;
		}
		File target = item.file;
		if (!target.exists()) {
			AppLog.logTrace("FileBrowserActivity", "Click on non-existing file " + target);
			return;
		}
		if (!AppPrefs.hasPref(this, "fb_show_longpress_popup")) {
			final CachedImage longClickedItem = item;
			new FileSelectModeDialog().show(this, getString(R.string.search_select), new app.callback.ResultCallback() {
				@Override
				public void accept(Object var) {
					handleResult((Boolean) var);
				}

				public void handleResult(Boolean var) {
					if(ActivityUtils.isActivityAlive(FileBrowserActivity.this)) {
						// A true answer chooses the per-file menu; false chooses selection through
						// the bottom bar.
						isHeaderVisible = !var;
						if (isHeaderVisible) {
							bottomMenuBar.setLongClickedItem(longClickedItem);
							if(!selectionMode) {
								selectTabIndex(13);
							}
						} else {
							showFileMenu(longClickedItem);
						}
					}
				}
			});
			return;
		}

		if(isHeaderVisible) {
			bottomMenuBar.setLongClickedItem(item);
			if(!selectionMode) {
				selectTabIndex(13);
			}
		}
		else {
			showFileMenu(item);
		}
	}

	/**
	 * Shows the selected count, formatting numbers of four or more digits with FormatUtil, so 1234
	 * is formatted while 999 shows as is; zero blanks the text. The action-mode title is refreshed
	 * only in header mode.
	 */
	public void updateSelectionCount() {
		int selectedCount = getCurrentItemCount();
		if (selectedCount > 0) {
			String stmIncluded = String.valueOf(selectedCount);
			if (stmIncluded.length() > 3) {
				stmIncluded = FormatUtil.formatNumber(selectedCount);
			}
			selectedCountText.setText(stmIncluded);
		} else {
			selectedCountText.setText("");
		}
		if(isHeaderVisible) {
			BrowserActionFacade.updateTitle(this);
		}
	}

	/**
	 * 이미지 파일 목록을 모아서 {@link ImagePreViewActivity}에 넘긴다.
	 */
	public void openImagePreview(CachedImage imageNode) {
		ArrayList<String> fileList = new ArrayList<String>();
		if(viewMode == 0) {
			if(listAdapter != null) {
				for(CachedImage item : listAdapter.items) {
					if(!item.selected || item.file.isDirectory() || (item.fileType & 0xf0) != 16) {
						continue;
					}
					fileList.add(item.absolutePath);
				}
			}
		}
		else {
			if(gridAdapter != null) {
				for(CachedImage item : gridAdapter.items) {
					if(!item.selected || item.file.isDirectory() || (item.fileType & 0xf0) != 16) {
						continue;
					}
					fileList.add(item.absolutePath);
				}
			}
		}
		if(imageNode != null && !imageNode.file.isDirectory() && !fileList.contains(imageNode.absolutePath)) {
			fileList.add(imageNode.absolutePath);
		}
		// A single image still opens the preview, but only after a toast about the multi-image
		// resizer.
		if(fileList.size() == 1) {
			Toasts.showResToastDuration(this, R.string.msg_support_multiple_image_resizer, Toast.LENGTH_LONG);
		}
		if(fileList.size() > 0) {
			// Paths travel through the static pendingImagePaths list, cleared and refilled here;
			// the intent extra only signals that the list is filled.
			ArrayList<String> sharedList = ImagePreViewActivity.pendingImagePaths;
			sharedList.clear();
			sharedList.addAll(fileList);

			Intent intent = new Intent(this, ImagePreViewActivity.class);
			intent.putExtra("hasImagePash", true);

			startActivity(intent);
		}
	}

	/**
	 * Updates the parent's sort icon and sort button; nothing happens when mode equals the scope
	 * already shown or there is no parent.
	 */
	public void setSortMode(ApplyScope mode) {
		if(this.operationType == mode) {
			return;
		}
		this.operationType = mode;

		ScrollableTabActivity activity = getScrollMainParent();
		if(activity != null) {
			try {
				activity.getToolbarLayout().updateSortIcon(operationType);
				activity.getToolbarLayout().getSortTabButton().refresh();
			} catch(Exception e) {
				AppLog.logThrowable(e);
			}
		}
	}

	/**
	 * Deletes one item after confirmation, into the trash can or permanently through
	 * CmdProgressDialog2 mode 3. A permanent delete that started the grant activity and reports
	 * null sets activityResultReady so the next resume skips its reload; any other result reloads
	 * the folder. Scroll is saved before either job starts.
	 */
	public void confirmDeleteItem(CachedImage item) {
		final ArrayList<String> paths = new ArrayList<String>();
		paths.add(item.absolutePath);

		DeleteConfirmDialog dialog = new DeleteConfirmDialog(this, new BiCallback() {
			@Override
			public void onResult(Object o1, Object o2) {
				handleResult((Boolean) o1, (Boolean) o2);
			}

			public void handleResult(Boolean confirm, Boolean withToTrash) {
				if(confirm != null && confirm.booleanValue()) {
					saveScrollPosition();
					if(viewMode == 0) {
						if(listAdapter != null) {
							if(withToTrash != null && withToTrash.booleanValue()) {
								File[] targets = new File[paths.size()];
								for(int i = 0; i < paths.size(); i ++) {
									targets[i] = new File(paths.get(i));
								}
								MoveTrashCanProgressDialog2.show(FileBrowserActivity.this, getString(R.string.to_trash_job), targets, new ResultCallback() {
									public void onResult(Boolean value) {
										restoreFolderState();
									}

									@Override
									public void run(Object var) {
										onResult((Boolean) var);
									}
								});
							}
							else {
								CmdProgressDialog2.show(FileBrowserActivity.this, 3, getString(R.string.delete_job), "", paths, new ResultCallback() {
									public void onResult(Boolean value) {
										Boolean runned = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
										if (runned != null && runned.booleanValue() && value == null) {
											activityResultReady.set(true);
										} else {
											restoreFolderState();
										}
									}

									@Override
									public void run(Object var) {
										onResult((Boolean) var);
									}
								});
							}
						}
					}
					else {
						if(gridAdapter != null) {
							if(withToTrash != null && withToTrash.booleanValue()) {
								File[] targets = new File[paths.size()];
								for(int i = 0; i < paths.size(); i ++) {
									targets[i] = new File(paths.get(i));
								}
								MoveTrashCanProgressDialog2.show(FileBrowserActivity.this, getString(R.string.to_trash_job), targets, new ResultCallback() {
									public void onResult(Boolean value) {
										restoreFolderState();
									}

									@Override
									public void run(Object var) {
										onResult((Boolean) var);
									}
								});
							}
							else {
								CmdProgressDialog2.show(FileBrowserActivity.this, 3, getString(R.string.delete_job), "", paths, new ResultCallback() {
									public void onResult(Boolean value) {
										Boolean runned = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
										if(runned != null && runned.booleanValue() && value == null) {
											activityResultReady.set(true);
										}
										else {
											restoreFolderState();
										}
									}

									@Override
									public void run(Object var) {
										onResult((Boolean) var);
									}
								});
							}
						}
					}
				}
			}
		});
		dialog.setFiles(paths);
		dialog.showConfirmDialog();
	}

	/**
	 * Same flow as confirmDeleteItem for the selected paths plus item; an empty set only toasts.
	 */
	public void confirmDeleteSelection(CachedImage item) {
		final ArrayList<String> paths = getSelectedFiles();
		if(item != null && !paths.contains(item.absolutePath)) {
			paths.add(item.absolutePath);
		}

		if(paths.size() == 0) {
			Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		DeleteConfirmDialog dialog = new DeleteConfirmDialog(this, new BiCallback() {
			@Override
			public void onResult(Object o1, Object o2) {
				handleResult((Boolean) o1, (Boolean) o2);
			}

			public void handleResult(Boolean confirm, Boolean withTrash) {
				if(confirm != null && confirm.booleanValue()) {
					saveScrollPosition();
					if(viewMode == 0) {
						if(listAdapter != null) {
							if(withTrash != null && withTrash.booleanValue()) {
								File[] targets = new File[paths.size()];
								for(int i = 0; i < paths.size(); i ++) {
									targets[i] = new File(paths.get(i));
								}
								MoveTrashCanProgressDialog2.show(FileBrowserActivity.this, getString(R.string.to_trash_job), targets, new ResultCallback() {
									public void onResult(Boolean value) {
										restoreFolderState();
									}

									@Override
									public void run(Object var) {
										onResult((Boolean) var);
									}
								});
							}
							else {
								CmdProgressDialog2.show(FileBrowserActivity.this, 3, getString(R.string.delete_job), "", paths, new ResultCallback() {
									public void onResult(Boolean value) {
										Boolean runned = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
										if (runned != null && runned.booleanValue() && value == null) {
											activityResultReady.set(true);
										} else {
											restoreFolderState();
										}
									}

									@Override
									public void run(Object var) {
										onResult((Boolean) var);
									}
								});
							}
						}
					}
					else {
						if(gridAdapter != null) {
							if(withTrash != null && withTrash.booleanValue()) {
								File[] targets = new File[paths.size()];
								for(int i = 0; i < paths.size(); i ++) {
									targets[i] = new File(paths.get(i));
								}
								MoveTrashCanProgressDialog2.show(FileBrowserActivity.this, getString(R.string.to_trash_job), targets, new ResultCallback() {
									public void onResult(Boolean value) {
										restoreFolderState();
									}

									@Override
									public void run(Object var) {
										onResult((Boolean) var);
									}
								});
							}
							else {
								CmdProgressDialog2.show(FileBrowserActivity.this, 3, getString(R.string.delete_job), "", paths, new ResultCallback() {
									public void onResult(Boolean value) {
										Boolean runned = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
										if (runned != null && runned.booleanValue() && value == null) {
											activityResultReady.set(true);
										} else {
											restoreFolderState();
										}
									}

									@Override
									public void run(Object var) {
										onResult((Boolean) var);
									}
								});
							}
						}
					}
				}
			}
		});
		dialog.setFiles(paths);
		dialog.showConfirmDialog();
	}

	/**
	 * Only one detail task runs; an earlier one is stopped before the new one starts.
	 */
	public void showDetail(CachedImage file) {
		if(detailFileTask != null) {
			detailFileTask.stopTask();
		}
		detailFileTask = new DetailFileTask(this, file);
		detailFileTask.startTask(new Void[]{null});
	}

	/**
	 * False for a missing position and for the ".." row, true for any other item.
	 */
	@Override
	public boolean isItemCached(int itemIndex) {
		CachedImage item;
		if(viewMode == 0) {
			int position = listView.toDataPosition(itemIndex);
			item = (CachedImage) listAdapter.getItem(position);
		}
		else {
			int position = gridView.toDataPosition(itemIndex);
			item = (CachedImage) gridAdapter.getItem(position);
		}
		return item == null || item.name.equals("..") ? false : true;
	}

	/**
	 * Exactly one selected item shows its own detail. No selection or several selected items start
	 * DetailFileListTask over the adapter's whole item list.
	 */
	public void showDetailForSelection() {
		ArrayList<CachedImage> items = null;
		if(viewMode == 0) {
			if(listAdapter != null) {
				items = listAdapter.items;
			}
		}
		else {
			if(gridAdapter != null) {
				items = gridAdapter.items;
			}
		}

		if(items == null || items.size() <= 0) {
			return;
		}

		// 선택된 항목이 정확히 하나면 단일 상세 정보를 보여준다
		int count = 0;
		CachedImage selected = null;
		for(CachedImage item : items) {
			if(item.selected) {
				count ++;
				// The scan stops at the second selected item: selections at rows 2 and 5 give
				// count 2 and selected null, so the list task runs.
				if(count > 1) {
					selected = null;
					break;
				}
				selected = item;
			}
		}
		if(selected != null) {
			showDetail(selected);
			return;
		}

		if(detailListTask != null) {
			detailListTask.stopTask();
		}
		detailListTask = new DetailFileListTask(this, items);
		detailListTask.startTask(new Void[]{null});
	}
    /**
     * Set from the lauchfile extra and by the file join callback. onCreate copies it into
     * focusFilePath when no file_to_focus extra is present.
     */
    public String launchFilePath;
    /**
     * Absolute paths captured by showSelectionBar for a pending copy or move; the paste methods
     * read them and the cancel button clears them.
     */
    ArrayList<String> selectedPaths;

    // 각 타입별 핸들링
    public void onItemAction(CachedImage item, File file, View view) {
        // Dispatch is by item.fileType. Masking with 0xf0 groups a range, e.g. 16..31 for 16 and
        // 64..79 for 64. Exact codes such as 33, 35 and 36 fall in the 32..47 range, which has no
        // group branch, so each is tested on its own.
        if (item.fileType == 32) {
            FileIntentUtils.openFlashFile(this, file, true);
        } else if ((item.fileType & 0xf0) == 16) {
            // The search variant runs once, because this branch clears isSearchMode before
            // opening.
            if (isSearchMode) {
                isSearchMode = false;
                FileIntentUtils.openImageDirect(this, file, fileOpsController, false);
            }
            else {
                FileIntentUtils.openImageWithTransition(getScrollMainParent(), file, this.fileOpsController, true, view);
            }
        }
        else if ((item.fileType & 0xf0) == 48) {
            FileIntentUtils.openAudioFile(this, file, true);
        }
        else if ((item.fileType & 0xf0) == 64) {
            FileIntentUtils.openVideo(this, file, true);
        }
        else if ((item.fileType & 0xf0) == 80 || item.fileType == 128) {
            unzipItem(item);
        }
        else if (item.fileType == 96 || item.fileType == 97) {
            if (isSearchMode) {
                isSearchMode = false;
                FileIntentUtils.openTextPlain(this, file, false);
            } else {
                FileIntentUtils.openTextFile(this, file, true);
            }
        }
        else if ((item.fileType & 0xf0) == 96) {
            if (isSearchMode) {
                isSearchMode = false;
                return;
            }
            FileIntentUtils.openOfficeFile(this, file, item.fileType, true);
        }
        else if (item.fileType == 33) {
            FileIntentUtils.openPdf(this, file, true);
        }
        else if (item.fileType == 35) {
            try {
                if (lastTouchEvent != null) {
                    // A touch delivered through an obscuring window carries
                    // FLAG_WINDOW_IS_OBSCURED; the toast then warns that the install button may
                    // not respond while such a filter is on.
                    if ((lastTouchEvent.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
                        Toasts.showResToastDuration(FileBrowserActivity.this, R.string.msg_clicking_install_not_work_when_using_screenfilter, 1);
                    }
                    // The stored event is dropped after the check, so a later open does not warn
                    // again.
                    lastTouchEvent = null;
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            FileIntentUtils.openApkInstaller(this, file, false);
        }
        else if (item.fileType == 36) {
            if (isSearchMode) {
                isSearchMode = false;
                FileIntentUtils.openTextPlain(this, file, false);
            } else {
                FileIntentUtils.openFile(this, file, false);
            }
        }
        else if (item.fileType == 113) {
            // 분할 파일의 두 번째 조각(.002)이 있는지 확인
            String fileName = file.getName();
            // For "movie.001" the second piece is "movie.002" beside it. A name without a dot
            // gives an empty second name, which names the parent folder and fails isFile, so the
            // chooser opens.
            int dotId = fileName.lastIndexOf('.');
            final String secondFileName;
            if (dotId > 0) {
                secondFileName = fileName.substring(0, dotId) + ".002";
            }
            else {
                secondFileName = "";
            }
            File secondFile = new File(file.getParentFile(), secondFileName);
            if (!file.exists() || !file.isFile() || !secondFile.exists() || !secondFile.isFile()) {
                if (isSearchMode) {
                    isSearchMode = false;
                    openWith(item);
                } else {
                    FileIntentUtils.openWithChooser(this, file, false);
                }
            } else {
                // When both pieces exist the join dialog runs; a successful join saves scroll and
                // reloads the folder.
                new FileJoinDialog(this, file, new BiCallback<Boolean, File>() {
                    @Override
                    public void onResult(Boolean openFile, File joinedFile) {
                        try {
                            if (joinedFile != null && joinedFile.isFile()) {
                                if (openFile != null && openFile) {
                                    launchFilePath = joinedFile.getName();
                                }
                                saveScrollPosition();
                                restoreFolderState();
                            }
                        }
                        catch (Exception e2) {
                            AppLog.logThrowable(e2);
                        }
                    }
                }).show();
            }
        }
        else if (item.fileType == 144) {
            if (exeExecuteTask != null) {
                exeExecuteTask.stopTask();
            }
            exeExecuteTask = new ExeFileExecuteTask(FileBrowserActivity.this, item);
            exeExecuteTask.startTask(new Void[]{null});
        }
        else if (FileIntentUtils.isCodeFile(item.extension)) {
            // With openWithText off, code files go to a chooser; with it on, their encoding is
            // detected first and the text viewer opens with it.
            if (!ViewerSettings.getInstance().openWithText) {
                if (isSearchMode) {
                    isSearchMode = false;
                    openWith(item);
                } else {
                    FileIntentUtils.openWithChooser(this, file, true);
                }
                return;
            }
            checkEncoding(file);
        }
        else {
            if (isSearchMode) {
                isSearchMode = false;
                showOpenAsDialog(item, true);
            }
            else {
                FileIntentUtils.openWithChooser(this, file, false);
            }
        }
    }

    /**
     * Starts a move paste, tag 86, for item plus the selection.
     */
    public void openItemMenu(CachedImage item) {
        showSelectionBar(item, false);
    }

    /**
     * Drag ended: re-enables the page swiping and pull-to-refresh that onRelease turned off.
     */
    @Override
    public void onClear() {
        // viewpager 요소의 swipe 설정을 on으로 설정
        ScrollableTabActivity activity = getScrollMainParent();
        if (activity != null) {
            activity.getViewPager().setPagingEnabled(true);
        }
        // refresh layout의 swipe 설정을 on으로 설정
        swipeRefreshLayout.setEnabled(true);
    }

    /**
     * Moves the selection plus item to the hidden cabinet after a confirmation. Without a PIN,
     * confirming the prompt opens SetupPasswordActivity for request 200 and the move is not
     * started in this call.
     */
    public void moveToHiddenZone(CachedImage item) {
        if (NotificationPermission.requestNotificationPermission(this)) return;
        ArrayList<String> paths = getSelectedFiles();
        if (item != null) {
            if (!paths.contains(item.absolutePath)) {
                paths.add(item.absolutePath);
            }
        }

        if (paths.size() == 0) {
            Toasts.showToastDuration(FileBrowserActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        // 숨김 보관함 비밀번호가 없으면 먼저 설정하도록 안내한다
        if (!PinStore.getInstance().hasPinCode()) {
            DialogHelper.showConfirmDialog(this, getString(R.string.hidden_cabinet),
                    String.format(getString(R.string.hidden_zone_require_pincode), getString(R.string.hidden_cabinet)), new ResultCallback() {
                        @Override
                        public void run(Object result) {
                            if (isFinishing()) return;
                            startActivityForResult(new Intent(FileBrowserActivity.this, SetupPasswordActivity.class), 200);
                        }
                    });
            return;
        }

        StringBuilder msg = new StringBuilder();
        final File[] ff = new File[paths.size()];

        for (int index = 0; index < paths.size(); index++) {
            ff[index] = new File(paths.get(index));
            // The confirmation lists the first five names, then "..." when there are more.
            if (index < 5) {
                if (msg.length() > 0) {
                    msg.append("\n");
                }
                msg.append("· " + ff[index].getName());
            }
        }
        if (ff.length > 5) {
            msg.append("...");
        }

        new ConfirmMoveDialog().show(this, msg.toString(), new ResultCallback<Boolean>() {
            @Override
            public void run(Boolean result) {
                if (result != null && result) {
                    MoveToHiddenZoneProgressDialog2.createAndShow(FileBrowserActivity.this, getString(R.string.to_hidden_cabinet), ff, new ResultCallback<Boolean>() {
                        @Override
                        public void run(Boolean done) {
                            restoreFolderState();
                        }
                    });
                }
            }
        });
    }

    public void openWith(CachedImage item) {
        showOpenAsDialog(item, false);
    }

    /**
     * Lets the user force a viewer: 0 text, 1 image, 2 audio, 3 video, and 4 a chooser when
     * usingEtc adds that entry. The second callback requests toolbar item 14.
     */
    public void showOpenAsDialog(CachedImage item, boolean usingEtc) {
        final String[] mainItemStrs;
        if (usingEtc) {
            mainItemStrs = new String[] {
                    getString(R.string.popup_menitem_text)
                    , getString(R.string.popup_menitem_image)
                    , getString(R.string.popup_menitem_audio)
                    , getString(R.string.popup_menitem_video)
                    , getString(R.string.popup_menitem_etc_type)};
        } else {
            mainItemStrs = new String[] {
                    getString(R.string.popup_menitem_text)
                    , getString(R.string.popup_menitem_image)
                    , getString(R.string.popup_menitem_audio)
                    , getString(R.string.popup_menitem_video)
            };
        }
        OpenAsDialog.createAndShow(this, "", mainItemStrs, item, -1, new ResultCallback<Integer>() {
            @Override
            public void run(Integer menuId) {
                if (menuId == null || isFinishing()) return;
                switch (menuId) {
                    default:
                        break;
                    case 0: // 텍스트
                        FileIntentUtils.openTextFile(FileBrowserActivity.this, item.file, true);
                        break;
                    case 1: // 이미지
                        FileIntentUtils.openImage(FileBrowserActivity.this, item.file, true);
                        break;
                    case 2: // 오디오
                        FileIntentUtils.openAudioFile(FileBrowserActivity.this, item.file, true);
                        break;
                    case 3: // 비디오
                        FileIntentUtils.openVideo(FileBrowserActivity.this, item.file, true);
                        break;
                    case 4: // 기타
                        FileIntentUtils.openWithChooser(FileBrowserActivity.this, item.file, false);
                        break;
                }
            }
        }, new ResultCallback<Boolean>() {
            @Override
            public void run(Boolean result) {
                if (isFinishing()) return;
                selectTabIndex(14);
            }
        });
    }

    /**
     * Copy paste for tag 85. With paths pending, the current-folder check runs on an io thread and
     * pasteFiles acts on the main thread; with none, a toast shows and the bar is hidden.
     */
    public void processSelectionFirst() {
        try {
            if (selectedPaths.size() == 0) {
                Toasts.showToastDuration(FileBrowserActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                copyInfoBar.setVisibility(View.GONE);
                return;
            }
            Single.fromCallable(FileBrowserActivity.this::hasSelectedInCurrentDir)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> pasteFiles(result),
                            error -> showError2(error));
        }
        catch (Exception e) {
            AppLog.logThrowable(e);
            if (e.getMessage() != null) {
                Toasts.showToastDuration(this, e.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Move paste for tag 86, the same flow ending in onPasteFinished.
     */
    public void processSelectionSecond() {
        try {
            if (selectedPaths.size() == 0) {
                Toasts.showToastDuration(FileBrowserActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                copyInfoBar.setVisibility(View.GONE);
                return;
            }
            Single.fromCallable(FileBrowserActivity.this::checkSelectedInCurrentDir)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> onPasteFinished(result),
                            error -> showError2(error));
        }
        catch (Exception e) {
            AppLog.logThrowable(e);
            if (e.getMessage() != null) {
                Toasts.showToastDuration(this, e.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Stops image loading, saves scroll and reloads, so thumbnails of changed files are requested
     * again.
     */
    public void refreshAfterChange() {
        imageLoader.stop();
        saveScrollPosition();
        restoreFolderState();
    }

    /**
     * Opens the rename prompt for one item. isFolder2 is true unless the file is a regular file,
     * including when the check throws, and goes to the dialog; FileExistsCheckTask gets the
     * caller's isFolder flag and callback.
     */
    public void showRenameDialog(CachedImage cachedImage, boolean isFolder, Runnable callback) {
        String title = getString(R.string.title_rename);
        final String enterNewNameText = getString(R.string.msg_enter_new_name);
        final String msgWarningText = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");

        boolean isFolder2 = true;
        try {
            File file = cachedImage.file;
            if (file != null && file.isFile()) {
                isFolder2 = false;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
            isFolder2 = true;
        }

        new RenameDialog().showRename(this, title, enterNewNameText, cachedImage.name, msgWarningText, isFolder2, new FileExistsCheckTask(FileBrowserActivity.this, cachedImage, isFolder, callback));
    }

    /**
     * Opens one rename dialog per selected readable file or folder, created from the last item to
     * the first. Only the last item's dialog, created first, carries the reload callback: three
     * items give dialogs for items 2, 1 and 0, with the callback on item 2.
     */
    public void renameSelectedItems() {
        final ArrayList<CachedImage> list = new ArrayList<>();
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (CachedImage item : listAdapter.items) {
                    // Here item.selected acts as the selected flag; toggleMultiSelect sets it on
                    // the long-clicked item. Only readable items with entryType 1 or 2 are renamed.
                    if (!item.selected) continue;
                    if ((item.entryType != 1 && item.entryType != 2) || !item.file.canRead()) continue;
                    list.add(item);
                }
            }
        }
        else {
            if (gridAdapter != null) {
                for (CachedImage item : gridAdapter.items) {
                    if (!item.selected) continue;
                    if ((item.entryType != 1 && item.entryType != 2) || !item.file.canRead()) continue;
                    list.add(item);
                }
            }
        }
        if (list.size() == 0) {
            Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return ;
        }

        for (int i=list.size()-1; i >= 0; i--) {
            CachedImage cachedImage = list.get(i);
            if (i == list.size()-1) {
                showRenameDialog(cachedImage, false, new Runnable() {
                    @Override
                    public void run() {
                        restoreFolderState();
                    }
                });
            }
            else {
                showRenameDialog(cachedImage, false, null);
            }
        }
    }

    /**
     * Shows archive contents without extracting. NamedFile items keep their own File and others
     * use absolutePath; types FileIntentUtils.isHandledBySelf rejects return early. Most types use
     * the 7-Zip preview, 85 the ALZ preview, and a split ZIP the Zip4j preview.
     */
    public void previewItem(CachedImage item) {
        File file = new File(item.absolutePath);
        if (item.file != null && item.file instanceof NamedFile) {
            file = item.file;
        }
        if (!FileIntentUtils.isHandledBySelf(item.fileType)) return;
        if (item.fileType == 80
                || item.fileType == 93
                || item.fileType == 35
                || item.fileType == 81
                || item.fileType == 94
                || item.fileType == 88
                || item.fileType == 87
        ) {
            String encoding = ViewerSettings.getInstance().encoding;
            // These three fileType values always preview with UTF-8, ignoring the viewer encoding setting.
            if (item.fileType == 35 || item.fileType == 81 || item.fileType == 94) {
                encoding = "UTF-8";
            }
            if (item.fileType == 80) {
                // For fileType 80 a sibling ".z01" marks a possible split archive, e.g. "/a/b.zip"
                // becomes "/a/b.z01". Only when the header also reports split does the Zip4j
                // preview replace the 7-Zip one.
                int id = item.absolutePath.lastIndexOf(".");
                if (id != -1 && item.absolutePath.length() > id) {
                    // 분할 ZIP(.z01)인 경우
                    String extension = item.absolutePath.substring(0, id) + ".z01";
                    File tfile = new File(extension);
                    if (tfile.exists()) {
                        ZipHeaderReader headerReader = new ZipHeaderReader(item.file);
                        try {
                            if (headerReader.isSplitArchive()) {
                                Zip4jPreviewDialog.show(FileBrowserActivity.this, file.getName(), file, item.fileType, encoding, new ResultCallback<Boolean>() {
                                    @Override
                                    public void run(Boolean result) {
                                    }
                                });
                                return ;
                            }
                        } catch (ZipException e) {
                            AppLog.logThrowable(e);
                        }
                    }
                }
            }
            SevenZipPreviewDialog.showArchiveDialog(this, file.getName(), file, item.fileType, encoding, new ResultCallback<Boolean>() {
                @Override
                public void run(Boolean ok) {
                    // Only an explicit false from the 7-Zip preview triggers the Zip4j retry, and
                    // only for fileType values 80 and 94. A null result does nothing.
                    if (item.fileType == 80) {
                        if (ok != null && !ok) {
                            File file1 = new File(item.absolutePath);
                            String encoding1 = ViewerSettings.getInstance().encoding;
                            if (file1.length() >= Integer.MIN_VALUE) {
                                Zip4jPreviewDialog.show(FileBrowserActivity.this, file1.getName(), file1, item.fileType, encoding1, new ResultCallback<Boolean>() {
                                    @Override
                                    public void run(Boolean result) {
                                    }
                                });
                            }
                        }
                    } else if (item.fileType == 94) {
                        if (ok != null && !ok) {
                            File file1 = new File(item.absolutePath);
                            Zip4jPreviewDialog.show(FileBrowserActivity.this, file1.getName(), file1, item.fileType, "UTF-8", new ResultCallback<Boolean>() {
                                @Override
                                public void run(Boolean result) {
                                }
                            });
                        }
                    }
                }
            });
        }
        else if (item.fileType == 85) {
            AlzPreviewDialog.showPreview(this, file.getName(), file, new ResultCallback<Boolean>() {
                @Override
                public void run(Boolean result) {
                }
            });
        }
        else if (item.fileType == 86 || item.fileType == 82 || item.fileType == 92 || item.fileType == 128) {
            SevenZipPreviewDialog.showArchiveDialog(this, file.getName(), file, item.fileType, "", new ResultCallback<Boolean>() {
                @Override
                public void run(Boolean result) {
                }
            });
        }
    }

    /**
     * Keeps a copy of each touch for the installer check and catches exceptions thrown by the view
     * tree, returning false so the event counts as not handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        lastTouchEvent = MotionEvent.obtain(ev);
        try {
            return super.dispatchTouchEvent(ev);
        }
        catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return false;
    }

    /**
     * Forwards a toolbar item id to the ScrollMain parent; returns false when there is no such
     * parent, which lets callers stop early.
     */
    public boolean selectTabIndex(int idx) {
        boolean selected = false;
        ScrollableTabActivity activity = getScrollMainParent();
        if (activity != null) {
            activity.selectToolbarItem(idx);
            selected = true;
        }
        return selected;
    }

    /**
     * Applies the detailed selection dialog. With filtering enabled, the type and up to three
     * lowercased patterns go to updateAdapterItems; otherwise "all" selects everything, "file"
     * calls resetAdapters and "folder" calls clearAdapterSelection. The answers are kept so the
     * dialog reopens with them.
     */
    public void showFilterDialog() {
        // 필터링 다이얼로그
        DetailedSelectDialog.createDialog(FileBrowserActivity.this, getString(R.string.file_select_opt), filterType, filterEnabled, filter1, filter2, filter3, new ResultCallback<String[]>() {
            @Override
            public void run(String[] cat) {
                if (cat != null && cat.length == 5) {
                    filterType = cat[0];
                    filterEnabled = cat[1];
                    filter1 = cat[2];
                    filter2 = cat[3];
                    filter3 = cat[4];
                    // 옵션 적용
                    if ("true".equals(filterEnabled)) {
                        String extensionFilter1Lc = StringUtils.isNotEmpty(filter1) ? filter1.toLowerCase() : "";
                        String extensionFilter2Lc = StringUtils.isNotEmpty(filter2) ? filter2.toLowerCase() : "";
                        String extensionFilter13c = StringUtils.isNotEmpty(filter3) ? filter3.toLowerCase() : "";
                        updateAdapterItems(filterType, extensionFilter1Lc, extensionFilter2Lc, extensionFilter13c);
                    } else if ("all".equals(filterType)) {
                        // allSelected is forced false first, so toggleSelectAll always selects and
                        // never deselects here.
                        allSelected = false;
                        toggleSelectAll();
                    } else if ("file".equals(filterType)) {
                        resetAdapters();
                    } else if ("folder".equals(filterType)) {
                        clearAdapterSelection();
                    }
                }
            }
        });
    }

    /**
     * Flips selectionMode and adjusts the command bar; returns the new mode. Turning it off
     * deselects the adapter and hides the bar unless bookmarks exist. In header mode, turning on
     * starts the action mode and marks the remembered long-clicked item selected; in either
     * direction that remembered item is then cleared.
     */
    public boolean toggleMultiSelect() {
        boolean isEnabled = !selectionMode;
        selectionMode = isEnabled;
        if (selectionMode) {
            updateViewToggle(true, 0);
            if (!isHeaderVisible) {
                Toasts.showToastDuration(this, getString(R.string.msg_multi_select_on), Toast.LENGTH_SHORT);
            }
        } else {
            if (folderCount > 0) {
                updateViewToggle(true, 1);
            } else {
                updateViewToggle(false, 0);
            }
            if (!isHeaderVisible) {
                Toasts.showToastDuration(this, getString(R.string.msg_multi_select_off), Toast.LENGTH_SHORT);
            }
            if (viewMode == 0) {
                if (listAdapter != null) {
                    listAdapter.deselectAll();
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                if (gridAdapter != null) {
                    gridAdapter.deselectAll();
                    gridAdapter.notifyDataSetChanged();
                }
            }
            allSelected = false;
        }
        if (isHeaderVisible) {
            if (selectionMode) {
                // In header mode the action mode takes the command bar's place, so the bar is
                // hidden right after updateViewToggle began showing it.
                commandLayout.setVisibility(View.GONE);
                // 길게 누른 항목이 있으면 그 항목을 선택된 상태로 만든다
                CachedImage cachedImage = bottomMenuBar.getLongClickedItem();
                BrowserActionFacade.showPopupMenu(this, cachedImage);
                BrowserActionFacade.startActionMode(this);
                if (cachedImage != null && (cachedImage.file.isFile() || cachedImage.file.isDirectory())) {
                    cachedImage.selected = true;
                    updateSelectionCount();
                    if (viewMode == 0) {
                        listAdapter.notifyDataSetChanged();
                    }
                    else {
                        gridAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                BrowserActionFacade.clearSelection(this);
                BrowserActionFacade.finishActionMode(this);
            }
            bottomMenuBar.setLongClickedItem(null);
        }
        return selectionMode;
    }

    /**
     * Walks up getParent() to the first ScrollMain ancestor; null when the activity is not hosted
     * in one.
     */
    public ScrollMain getScrollMainParent() {
        Activity activity = getParent();
        while (activity != null) {
            if (activity instanceof ScrollMain) {
                return (ScrollMain) activity;
            }
            activity = activity.getParent();
        }
        return null;
    }

    /**
     * Returns the active adapter's selected count, or 0 when that adapter is null.
     */
    public int getCurrentItemCount() {
        if (viewMode == 0) {
            if (listAdapter != null) {
                return listAdapter.countSelected();
            }
        } else {
            if (gridAdapter != null) {
                return gridAdapter.countSelected();
            }
        }
        return 0;
    }
    private boolean isLoading;
    /**
     * Cached sort flags, read from prefs in onCreate and written by refreshFolderSettings and
     * resetSortSettings; they are passed to applySortOption in a fixed order.
     */
    public int sortMode;
    private boolean groupByType;
    private boolean folderNameAscend = false;
    private boolean folderNameNaturalSort = false;

    /**
     * Opens SortDialog for currentFolder. An explicit refresh only reloads; otherwise an 8-value
     * result is unpacked into the cached flags, applied and saved before reloading. Both callbacks
     * copy positionTracker.count() into savedPosition first.
     */
    public void refreshFolderSettings() {
        new SortDialog(this, this.currentFolder.getAbsolutePath(),
                new BiCallback() {   //boolean refresh, Integer[] values
                    @Override
                    public void onResult(Object v1, Object v2) {
                        Boolean refresh = (Boolean) v1;
                        Integer[] values = (Integer[]) v2;
                        this.onResult(refresh, values);
                    }


                    public void onResult(Boolean refresh, Integer[] values) {
                        if (ActivityUtils.isActivityGone(FileBrowserActivity.this)) return;
                        if (positionTracker != null)
                            savedPosition = positionTracker.count();
                        // A null refresh counts as not refreshed, so the values are applied.
                        if (refresh == null || !refresh) {
                            if (values == null)
                                return;
                            if (values.length != 8)
                                return;

                            sortMode = values[0].intValue();
                            pendingRefresh = values[1].intValue() == 1;
                            isSelectionMode = values[2].intValue() == 1;
                            isLoading = values[3].intValue() == 1;
                            groupByType = values[4].intValue() == 1;
                            isLongPressed = values[5].intValue() == 1;
                            folderNameAscend = values[6].intValue() == 1;
                            folderNameNaturalSort = values[7].intValue() == 1;

                            // By position, values[1] fills the ascending parameter and values[2]
                            // to values[7] fill separate, folder-up, natural sort,
                            // use-folder-sort, folder-name-ascend and folder-name-natural.
                            applySortOption(sortMode, pendingRefresh, isSelectionMode, isLoading, groupByType, isLongPressed, folderNameAscend, folderNameNaturalSort, true);
                        }
                        restoreFolderState();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        if (positionTracker != null)
                            savedPosition = positionTracker.count();
                        restoreFolderState();
                    }
                }).showDialog();
    }

    /**
     * Returns the active adapter's selected items, or an empty list when that adapter is null.
     */
    public ArrayList<CachedImage> getSelectedItems() {

        ArrayList<CachedImage> list = new ArrayList<CachedImage>();
        if (viewMode == 0) {
            FolderAdapter aa = listAdapter;
            if (aa != null)
                list = aa.getSelectedItems();
        } else {
            FolderAdapter aa = gridAdapter;
            if (aa != null)
                list = aa.getSelectedItems();
        }
        return list;

    }

    /**
     * Dispatcher for ids from both menus. It saves scroll, discards the dialog on a null id,
     * ignores actions within 500 ms of the previous one, and groups ids by their high nibble: 0x10
     * and 0x50 act on one item, 0x30 on the selection, 0x40 open a viewer. The dialog is reset at
     * the end unless a branch returned first.
     */
    public void handleMenuAction(Integer viewID, CachedImage cachedImageObj) {
        saveScrollPosition();
        if (viewID == null) {
            if (contextMenu != null) {
                contextMenu.reset();
                contextMenu = null;
            }
            return;
        }
        long now = System.currentTimeMillis();
        // Example: taps at t=0 and t=400 ms run once. The time is shared with handleItemClick's
        // one-second open check.
        if (now - lastActionTime < 500) {
            // 500ms 이내 중복 클릭 무시
            return;
        }
        lastActionTime = now;
        // Ids 16 to 31 and 80 to 95 land here, for example 24 (0x18) and 81 (0x51).
        if ((viewID & 0xf0) == 0x10 || (viewID & 0xf0) == 0x50) {
            if (19 == viewID) {
                // If any item in the current adapter has selected set (the flag the 92 branch sets
                // before onSelectionChanged), the whole selection goes through delete
                // confirmation. Otherwise only the tapped item does.
                boolean shouldConfirmDeleteAll = false;
                if (viewMode == 0) {
                    for (Object fti : listAdapter.items) {
                        if (((CachedImage) fti).selected) {
                            shouldConfirmDeleteAll = true;
                            break;
                        }
                    }
                } else {
                    for (Object fti : gridAdapter.items) {
                        if (((CachedImage) fti).selected) {
                            shouldConfirmDeleteAll = true;
                            break;
                        }
                    }
                }
                if (shouldConfirmDeleteAll) {
                    this.confirmDeleteSelection(cachedImageObj);
                    return;
                } else {
                    this.confirmDeleteItem(cachedImageObj);
                }
            } else if (20 == viewID) {
                showRenameDialog(cachedImageObj, true, null);
            } else if (25 == viewID) {
                unzipItem(cachedImageObj);
            } else if (23 == viewID) {
                this.sendSelectedFiles(cachedImageObj, false);
            } else if (80 == viewID) {
                this.sendSelectedFiles(cachedImageObj, true);
            } else if (81 == viewID) {
                previewItem(cachedImageObj);
            } else if (24 == viewID) {
                this.requestCreateZip(cachedImageObj);
            } else if (16 == viewID) {
                if (ViewerSettings.getInstance().copyDisplayMode == 0) {
                    // The chooser result mirrors the copyDisplayMode setting. A choice of 2 takes the same
                    // path as copyDisplayMode == 2, any other value takes the default path, and null (no
                    // choice) does nothing.
                    new CopyTypeDialog().showCopyTypeDialog(this, this.getString(R.string.popup_menitem_copy), new app.callback.ResultCallback() {
                        @Override
                        public void accept(Object result) {
                            this.onChoice((Integer) result);
                        }

                        public void onChoice(Integer maxFileCount) {
                            if (isFinishing()) return;
                            if (maxFileCount != null) {
                                if (maxFileCount == 2) {
                                    reloadItem(cachedImageObj);
                                } else {
                                    copyItem(cachedImageObj);
                                }
                            }
                        }
                    });
                } else if (ViewerSettings.getInstance().copyDisplayMode == 2) {
                    this.reloadItem(cachedImageObj);
                } else {
                    this.copyItem(cachedImageObj);
                }
            } else if (85 == viewID) {
            } else if (17 == viewID) {
                // The move guide shows until moveGuideShown is set or the .moveExplain marker
                // exists. Returning from it only sets activityResultReady; the move is not
                // continued.
                if (!ViewerSettings.getInstance().moveGuideShown && !new File(AppPaths.zipperRootDir, ".moveExplain").exists()) {
                    Intent intent = new Intent(this, HelpUseGuideAct.class);
                    intent.putExtra("intent_help_type", 2);
                    startActivityForResult(intent, 1);
                    return;
                }
                if (ViewerSettings.getInstance().copyDisplayMode == 0) {
                    new CopyTypeDialog().showCopyTypeDialog(this, this.getString(R.string.popup_menitem_move), new app.callback.ResultCallback() {
                        @Override
                        public void accept(Object result) {
                            this.onChoice((Integer) result);
                        }

                        public void onChoice(Integer maxFileCount) {
                            if (isFinishing()) return;
                            if (maxFileCount != null) {
                                if (maxFileCount == 2) {
                                    openItemMenu(cachedImageObj);
                                } else {
                                    moveItem(cachedImageObj);
                                }
                            }
                        }
                    });
                } else if (ViewerSettings.getInstance().copyDisplayMode == 2) {
                    this.openItemMenu(cachedImageObj);
                } else {
                    this.moveItem(cachedImageObj);
                }
            } else if (86 == viewID) {
            } else if (21 == viewID) {
                showDetail(cachedImageObj);
            } else if (22 == viewID) {
                if (contextMenu != null) {
                    contextMenu.reset();
                    contextMenu = null;
                }
                this.openWith(cachedImageObj);
                return;
            } else if (30 == viewID) {
                Intent intent = new Intent(this, HexViewerActivity.class);
                intent.putExtra("filepath", cachedImageObj.absolutePath);
                this.startActivity(intent);
            } else if (31 == viewID) {
                FileBrowserActivity.this.openImagePreview(cachedImageObj);
            } else if (82 == viewID) {
                Intent intent = new Intent(this, ComicViewerFastActivity.class);
                intent.putExtra("imagepath", cachedImageObj.absolutePath);
                this.startActivity(intent);
            } else if (28 == viewID) {
                // Only items with entryType 1 or 2 get a shortcut. createShortcutIntent fills slot 0
                // of the one-element array when a pinned shortcut can be used. When the slot stays
                // null, the returned intent is sent as the launcher install broadcast instead.
                if (cachedImageObj.entryType == 2 || cachedImageObj.entryType == 1) {
                    ShortcutActivity.ShortcutData[] shortcutDataArray = new ShortcutActivity.ShortcutData[1];
                    Intent intent = ShortcutActivity.createShortcutIntent(this, cachedImageObj, this.browserRootFolder.getAbsolutePath(), shortcutDataArray);
                    ShortcutActivity.ShortcutData shortcutData = shortcutDataArray[0];
                    if (shortcutData != null) {
                        ShortcutActivity.addPinShortcut(this, shortcutData.label, shortcutData.icon, shortcutData.filePath, shortcutData.intent);
                        return;
                    } else {
                        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                        this.sendBroadcast(intent);
                    }
                }
            } else if (29 == viewID) {
                if (cachedImageObj.entryType == 2) {
                    // Bookmarks are offered for folders only.
                    this.showInputDialog(cachedImageObj.absolutePath, cachedImageObj.name);
                }
            } else if (26 == viewID) {
                // This toggles a .nomedia file in a folder item (entryType 2). The childCount counter
                // follows it: it goes up on create and down on delete, never below 0. The adapter
                // is refreshed only when no exception was thrown.
                if (cachedImageObj.entryType == 2) {
                    try {
                        if ((new File(cachedImageObj.file, ".nomedia")).exists()) {
                            FileIntentUtils.deleteNoMediaFile(cachedImageObj.file);
                            if (cachedImageObj.childCount > 0)
                                cachedImageObj.childCount--;
                            showMediaScanDialog(cachedImageObj.file, true);
                        } else {
                            FileIntentUtils.createNoMediaFile(cachedImageObj.file);
                            cachedImageObj.childCount++;
                            showMediaScanDialog(cachedImageObj.file, false);
                        }
                        if (viewMode == 0) {
                            BaseAdapter aa = this.listAdapter;
                            if (aa != null)
                                aa.notifyDataSetChanged();

                        } else {
                            BaseAdapter aa = this.gridAdapter;
                            if (aa != null)
                                aa.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            } else if (88 == viewID) {
                if (cachedImageObj.entryType == 2) {
                    try {
                        confirmMediaScanFolder(cachedImageObj.file);

                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            } else if (87 == viewID) {
                openTextEditor(cachedImageObj.file);
            } else if (92 == viewID) {
                // Requests toolbar item 13, then marks the item selected if the screen is now in
                // selection mode.
                selectTabIndex(13);
                if (selectionMode && (cachedImageObj.file.isFile() || cachedImageObj.file.isDirectory())) {
                    cachedImageObj.selected = true;
                    updateSelectionCount();
                    if (viewMode == 0) {
                        listAdapter.notifyDataSetChanged();
                    } else {
                        gridAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else if ((viewID & 0xf0) == 0x20) {
        } else if ((viewID & 0xf0) == 0x30) {
            if (48 == viewID) {
                if (ViewerSettings.getInstance().copyDisplayMode == 0) {
                    new CopyTypeDialog().showCopyTypeDialog(this, this.getString(R.string.popup_menitem_copy), new app.callback.ResultCallback() {
                        @Override
                        public void accept(Object result) {
                            this.onChoice((Integer) result);
                        }

                        public void onChoice(Integer maxFileCount) {
                            if (isFinishing()) return;
                            if (maxFileCount != null) {
                                if (maxFileCount == 2) {
                                    reloadItem(null);
                                } else {
                                    copyItem(null);
                                }
                            }
                        }
                    });
                } else if (ViewerSettings.getInstance().copyDisplayMode == 2) {
                    this.reloadItem(null);
                } else {
                    this.copyItem(null);
                }
            } else if (49 == viewID) {
                // The selection-wide move checks only moveGuideShown, not the .moveExplain marker.
                if (!ViewerSettings.getInstance().moveGuideShown) {
                    Intent intent = new Intent(this, HelpUseGuideAct.class);
                    intent.putExtra("intent_help_type", 2);
                    startActivityForResult(intent, 1);
                    return;
                }
                if (ViewerSettings.getInstance().copyDisplayMode == 0) {
                    new CopyTypeDialog().showCopyTypeDialog(this, this.getString(R.string.popup_menitem_move), new app.callback.ResultCallback() {
                        @Override
                        public void accept(Object result) {
                            this.onChoice((Integer) result);
                        }

                        public void onChoice(Integer maxFileCount) {
                            if (isFinishing()) return;
                            if (maxFileCount != null) {
                                if (maxFileCount == 2) {
                                    openItemMenu(null);
                                } else {
                                    moveItem(null);
                                }
                            }
                        }
                    });
                } else if (ViewerSettings.getInstance().copyDisplayMode == 2) {
                    this.openItemMenu(null);
                } else {
                    this.moveItem(null);
                }
            } else if (50 == viewID) {
            } else if (51 == viewID) {
                this.confirmDeleteSelection(null);
            } else if (53 == viewID) {
                this.requestCreateZip(null);
            } else if (52 == viewID) {
                this.toggleSelectAll();
            } else if (54 == viewID) {
                this.batchRenameSelected();
            } else if (58 == viewID) {
                this.batchRenameSelectedFilesAndFolders();

            } else if (56 == viewID) {
                unzipSelected();
            } else if (55 == viewID) {
                showFilterDialog();
            } else if (60 == viewID) {
                this.sendSelectedFiles(null, true);
            } else if (61 == viewID) {
                this.sendSelectedFiles(null, false);
            } else if (57 == viewID) {
                renameSelectedItems();
            } else if (59 == viewID) {
                showDetailForSelection();
            } else if (62 == viewID) {
                moveToHiddenZone(cachedImageObj);
            }
        } else if ((viewID & 0xf0) == 0x40) {
            if (64 == viewID) {
                FileIntentUtils.openTextFile(this, cachedImageObj.file, true);
            } else if (65 == viewID) {
                FileIntentUtils.openImage(this, cachedImageObj.file, true);
            } else if (66 == viewID) {
                FileIntentUtils.openAudioFile(this, cachedImageObj.file, true);
            } else if (67 == viewID) {
                FileIntentUtils.openVideo(this, cachedImageObj.file, true);
            }
        }

        if (contextMenu != null) {
            contextMenu.reset();
            contextMenu = null;
        }

    }

    /**
     * Restores sort type 0x24 (36), the default, and saves it. applySortOption builds the type 36
     * sorter from fixed options, so the flags passed here only decide what gets stored.
     */
    public void resetSortSettings() {

        sortMode = 0x24;
        pendingRefresh = true;
        isSelectionMode = true;
        isLoading = true;
        groupByType = false;
        isLongPressed = false;
        folderNameAscend = false;
        folderNameNaturalSort = false;
        if (ActivityUtils.isActivityAlive(this)) {
            Toasts.showToastDuration(this, getString(R.string.popup_menitem_sort_default), Toast.LENGTH_SHORT);
            applySortOption(sortMode, pendingRefresh, isSelectionMode, isLoading, groupByType, isLongPressed, folderNameAscend, folderNameNaturalSort, true);
            restoreFolderState();
        }

    }

    /**
     * Copy through FileCopyMoveActivity for item plus the selection.
     */
    public void copyItem(CachedImage item) {
        startCopyMove(item, true);
    }


    /** Redraws an item whose type a check has just found: its cached icon is dropped. */
    public void refreshFileItem(CachedImage item) {
        item.drawable = null;
    }

    /** Runs the action that waited for the type check of the item. */
    public void runPendingItemAction(CachedImage item) {
        onItemAction(item, item.file, null);
    }

    /**
     * Counterpart of showReadingProgress; safe to call when no spinner is up.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    public boolean isSelectMode() {
        return this.selectionMode;
    }


    /**
     * Move through FileCopyMoveActivity for item plus the selection.
     */
    public void moveItem(CachedImage item) {
        startCopyMove(item, false);
    }


    public void showSystemInfo() {
        Toasts.showResToastDuration(this, R.string.startpage_systeminfo, 1);
        Intent intent = new Intent(this, SystemInfoAct.class);
        startActivity(intent);
    }

    /**
     * Extracts one archive through UnZipBrowserDialog when openWithZip is on and
     * FileIntentUtils.shouldHandleKey accepts the type; otherwise the file goes to a chooser.
     * Extraction is refused on a SafFile folder, and on first use with the Korean setting the
     * unzip guide is shown instead.
     */
    public void unzipItem(CachedImage item) {

        if (NotificationPermission.requestNotificationPermission(this))
            return;


        if (FileBrowserActivity.this.currentFolder != null && FileBrowserActivity.this.currentFolder instanceof SafFile) {
            //압축풀기 실패. 마시멜로 이상 usb에서는 압축을 풀 수 없다.
            DialogHelper.showAlertDialogByResource(
                    FileBrowserActivity.this, R.string.app_name, R.string.error_extract_file_write_error_on_otg_marshmallow, null);
            return;
        }

        if (ViewerSettings.getInstance().openWithZip && FileIntentUtils.shouldHandleKey(item.fileType)) {
            if (ViewerSettings.getInstance().isKorean && !ViewerSettings.getInstance().zipUserGuideShown && !new File(AppPaths.zipperRootDir, ".unzipExplain").exists()) {
                Intent intent = new Intent(this, HelpUseGuideAct.class);
                intent.putExtra("intent_help_type", 1);
                startActivityForResult(intent, 1);
                return;
            }
            ArrayList<String> charsetList = new ArrayList<String>();
            String[] charsets = this.getResources().getStringArray(R.array.ftpencoding);
            for (int ii = 0; ii < charsets.length; ii++) {
                charsetList.add(charsets[ii]);
            }
            String selectedCharset = ViewerSettings.getInstance().encoding;
            UnZipBrowserDialog dialog = UnZipBrowserDialog.createAndShowDialog(
                    this,
                    String.format(this.getString(R.string.explorer_select_target_folder), this.getString(R.string.unzip)),
                    this.currentFolder.getAbsolutePath(),
                    4,
                    item.file,
                    charsetList,
                    selectedCharset,
                    item.fileType,
                    new ResultCallback() {
                        @Override
                        public void run(Object value) {
                            this.run((String[]) value);
                        }

                        public void run(final String[] result) {
                            if (result == null)
                                return;
                            // A one-field result is the dialog's request to preview the archive.
                            if (result.length == 1) {//preview
                                previewItem(item);
                                return;
                            }
                            if (result.length < 3) return;
                            File destFolder = new File(result[0]);
                            // The destination passes when it is a writable directory, on API 21
                            // and later, or on the external card, so the write check only decides
                            // below API 21.
                            if ((destFolder.exists() && destFolder.isDirectory() && destFolder.canWrite()) || Build.VERSION.SDK_INT >= 21 || ExternalStorage.isInExternalSd(FileBrowserActivity.this, destFolder.getAbsolutePath())) {
                                // success

                                // the background service is always used
                                result[2] = "true";
                                final boolean isUnzipService = "true".equals(result[2]);

                                // Because result[2] was just set to "true", the foreground branch
                                // runs only when UnZipServiceManager has no instance.
                                if (isUnzipService && UnZipServiceManager.getInstance() != null) {
                                    // background job
                                    if (getScrollMainParent() == null) return;
                                    if (UnZipServiceManager.getInstance().isConnected()) {
                                        UnZipServiceManager.getInstance().unzipFile(item.file, destFolder, item.fileType, result[1]);
                                    } else {
                                        UnZipServiceManager.getInstance().addListener(
                                                new ServiceStateListener() {
                                                    @Override
                                                    public void onDisconnected() {
                                                        UnZipServiceManager.getInstance().removeListener(this);
                                                        if (isFinishing())
                                                            return;
                                                    }

                                                    @Override
                                                    public void onConnected() {
                                                        UnZipServiceManager.getInstance().removeListener(this);
                                                        if (isFinishing())
                                                            return;

                                                        UnZipServiceManager.getInstance().unzipFile(item.file, destFolder, item.fileType, result[1]);
                                                    }
                                                }
                                        );
                                        UnZipServiceManager.getInstance().restart();
                                    }

                                    // show dialog
                                    Intent intent = new Intent(FileBrowserActivity.this, UnZipWorkingMgrDialog.class);
                                    // The running-jobs screen opens even while the job waits for
                                    // the service to connect.
                                    FileBrowserActivity.this.startActivity(intent);
                                } else {
                                    UnZipProgressDialogEx.prepareAndShow(
                                            FileBrowserActivity.this,
                                            FileBrowserActivity.this.getString(R.string.unzip),
                                            item.file,
                                            destFolder,
                                            item.fileType,
                                            result[1],
                                            false,
                                            new ResultCallback() {

                                                @Override
                                                public void run(Object value) {
                                                    this.onResult((Boolean) value);
                                                }

                                                public void onResult(Boolean isUnzipSuccess) {
                                                    // Success opens the destination with the current
                                                    // position pushed, so back returns here; failure
                                                    // saves scroll and reloads.
                                                    if (isUnzipSuccess != null && isUnzipSuccess) {
                                                        FileBrowserActivity.this.pushScrollPosition();
                                                        final File actualDirFile = new File(result[0]);
                                                        if (actualDirFile.exists() && actualDirFile.isDirectory()) {
                                                            FileBrowserActivity.this.processFile(actualDirFile, false);
                                                        }
                                                    } else {
                                                        saveScrollPosition();
                                                        restoreFolderState();
                                                    }
                                                }
                                            }
                                    );

                                }
                            } else {
                                //fail
                                Toasts.showToastDuration(FileBrowserActivity.this, FileBrowserActivity.this.getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
                            }
                        }
                    }
            );
            // The showcase is built only for items with fileType 80 and only when the dialog was
            // created. Any guard returning early just skips the showcase; the dialog is already
            // showing.
            if (dialog != null && item.fileType == 80) {
                if (FileIntentUtils.isLollipopOrLater() && !f_2.i(FileBrowserActivity.this, "SHOWCASE_UNZIP_BROWSER_DIALOG")) {
                    if (showcaseView != null)
                        return;
                    if (f_2.g(FileBrowserActivity.this, AppPaths.checkDir, ".unzipTutorial", "SHOWCASE_UNZIP_BROWSER_DIALOG"))
                        return;
                    final View createFolder = dialog.findViewById(R.id.createFolder);
                    final View charset = dialog.findViewById(R.id.spinner);
                    if (createFolder != null && charset != null) {
                        //showcaseview
                        j_2 config = new j_2();
                        config.k(300L);
                        config.j(ColorUtil.getAccentColor(FileBrowserActivity.this));
                        this.showcaseView = new f_2(FileBrowserActivity.this, dialog, "SHOWCASE_UNZIP_BROWSER_DIALOG");
                        this.showcaseView.j(config);
                        showcaseView.f(createFolder, "", String.format("\"%s\"\n%s",
                                        FileBrowserActivity.this.getString(R.string.explorer_create_folder),
                                        FileBrowserActivity.this.getString(R.string.unzip_createfolder_explain))
                                , FileBrowserActivity.this.getString(R.string.ok), FileBrowserActivity.this.getString(R.string.stop).toUpperCase(), true);

                        showcaseView.f(charset, "", String.format("\"%s\"\n%s",
                                        FileBrowserActivity.this.getString(R.string.character_set),
                                        FileBrowserActivity.this.getString(R.string.unzip_charset_explain))
                                , FileBrowserActivity.this.getString(R.string.ok), FileBrowserActivity.this.getString(R.string.stop).toUpperCase(), true);

                        showcaseView.o();

                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                                    if (showcaseView != null && !showcaseView.h()) {
                                        showcaseView.p();
                                        showcaseView = null;
                                        return true;
                                    }
                                }
                                return false;
                            }
                        });
                    }
                }

            }
        } else {
            FileIntentUtils.openWithChooser(this, item.file, false);
        }

    }


    /**
     * Opens folder after a scroll reset, passing selectedFile to the adapter; withAnimation goes
     * to openFolder's useBackground.
     */
    public void replaceFileAndRefresh(File folder, File selectedFile, boolean withAnimation) {
        resetScrollPosition();
        openFolder(folder, selectedFile, withAnimation, false);
    }


    /**
     * Drag started: turns off page swiping and pull-to-refresh until onClear turns them back on.
     */
    @Override
    public void onRelease() {
        ScrollableTabActivity st = this.getScrollMainParent();
        if (st != null)
            st.getViewPager().setPagingEnabled(false);
        this.swipeRefreshLayout.setEnabled(false);

    }

	private boolean sortAscending;
	/**
	 * Time of the first back press in the press-twice-to-exit mode.
	 */
	private long lastBackPressTime;
	private boolean dragAndDropEnabled;
	public IconSet iconSet;
	private BitmapDrawable checkIcon;
	private ViewGroup bottomContainer;
	private ImageView copyMoreButton;
	/**
	 * Packed ARGB colour chosen per theme in onCreate.
	 */
	public int backgroundColor;
	private int filterOnIconRes;
	/**
	 * Drawable id of the filter icon shown while filtering is off; filterOnIconRes is the icon
	 * shown while it is on.
	 */
	private int fileCount;
	private int listPaddingPx;

	/**
	 * Same as processFile; pushHistory becomes its newTask argument.
	 */
	public void navigateToFolder(File file, boolean pushHistory) {
		processFile(file, pushHistory);
	}

	/**
	 * Request 1 (the guide screens) only suppresses the next resume reload. Request 2 (copy or
	 * move) on success reads the returned start extras off the main thread and navigates. Request
	 * 200 (PIN setup) offers to email the new PIN, starting a mail app only if one resolves.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			activityResultReady.set(true);
		} else if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				Single.fromCallable(() -> resolveStartPaths(data))
					.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
					.subscribe(result -> applyStartPaths(result), error -> showError(error));
			}
		} else if (200 == requestCode) {
			if (Activity.RESULT_OK == resultCode && data != null && StringUtils.isNotEmpty(data.getStringExtra("save_pin_code"))) {
				final String pinCode = data.getStringExtra("save_pin_code");
				DialogHelper.showConfirmDialog(this, getString(R.string.hidden_cabinet), getString(R.string.hidden_zone_pincode_send_to_youremail), new ResultCallback() {
					@Override
					public void run(Object result) {
						if (isFinishing()) return;
						Intent intent = new Intent(Intent.ACTION_SENDTO);
						intent.setData(Uri.parse("mailto:"));
						intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.hidden_zone_pincode_email_title));
						intent.putExtra(Intent.EXTRA_TEXT, "PinCode: " + pinCode);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						if (intent.resolveActivity(getPackageManager()) != null) {
							startActivity(intent);
						}
					}
				});
			}
		}
	}

	/**
	 * With startScreen 1 the first back only toasts and arms a two-second window; a second press
	 * within it finishes with RESULT_OK. Presses at t=0 and t=1500 ms exit, while presses at t=0
	 * and t=2500 ms re-arm. Other start screens use the default handling, with finish() as the
	 * fallback when it throws.
	 */
	@Override
	public void onBackPressed() {
		// In this mode a second back press within two seconds is needed to close
		if (ViewerSettings.getInstance().startScreen == 1) {
			if (backPressedOnce && lastBackPressTime + 2000 > System.currentTimeMillis()) {
				setResult(Activity.RESULT_OK);
				try {
					super.onBackPressed();
				} catch (Exception e) {
					AppLog.logThrowable(e);
					finish();
				}
				return;
			} else {
				backPressedOnce = false;
			}
			if (!backPressedOnce) {
				backPressedOnce = true;
				Toasts.showResToastDuration(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
				lastBackPressTime = System.currentTimeMillis();
				return;
			} else {
				setResult(Activity.RESULT_OK);
			}
		}
		try {
			super.onBackPressed();
		} catch (Exception e) {
			AppLog.logThrowable(e);
			finish();
		}
	}

	/**
	 * Routes plain clicks: the filter toggle, next match on the filter row, paste cancel, listing
	 * the pending paths, the copy-conflict rule, the command bar button and the shortcut button.
	 */
	@Override
	public void onClick(View view) {
		if (view == filterButton) {
			Object tag = filterButton.getTag();
			boolean selected = tag != null && tag instanceof Boolean ? (Boolean) tag : false;
			// The assignment inside the condition flips selected and tests the new value; the tag
			// then stores it for the next click.
			if (selected = !selected) {
				filterButton.setImageDrawable(getResources().getDrawable(filterOnIconRes));
				containerLayout.setVisibility(View.VISIBLE);
				filterEditText.setVisibility(View.VISIBLE);
				filterEditText.removeTextChangedListener(filterTextWatcher);
				filterEditText.addTextChangedListener(filterTextWatcher);
				KeyboardUtils.showKeyboard(this, filterEditText, true);
			} else {
				filterButton.setImageDrawable(getResources().getDrawable(fileCount));
				containerLayout.setVisibility(View.GONE);
				filterEditText.setVisibility(View.GONE);
				filterEditText.removeTextChangedListener(filterTextWatcher);
				filterText = "";
				filterEditText.setTag(null);
				filterEditText.setText("");
				KeyboardUtils.hideKeyboardForView(this, filterEditText);
				// Closing the filter runs searchFolder with empty text, since filterText was reset
				// just above.
				searchFolder("");
			}
			filterButton.setTag(selected);
		} else if (containerLayout == view) {
			if (filterTask != null) filterTask.selectNextMatch();
		} else if (view == cancelButton) {
			copyInfoBar.setVisibility(View.GONE);
			if (selectedPaths != null) selectedPaths.clear();
		} else if (view == bottomContainer) {
			if (selectedPaths != null) {
				StringBuilder sb = new StringBuilder();
				// Up to 40 paths are listed, folders marked, with "...more..." past 40.
				for (int i = 0; i < selectedPaths.size() && i < 40; i++) {
					File f = new File(selectedPaths.get(i));
					sb.append("\u00b7 " + f.getName());
					if (f.isDirectory()) sb.append(" (" + getString(R.string.file_info_folder) + ") ");
					if (i < selectedPaths.size() - 1) sb.append("\n");
				}
				if (selectedPaths.size() > 40) sb.append("...more...\n");
				DialogHelper.showMessageDialogSafely(this, getString(R.string.search_select), sb.toString());
			}
		} else if (view == copyOptionButton) {
			// The preselected choice comes from copyType. The chosen index is written back
			// there and persisted under the copy type key.
			DialogHelper.showSingleChoiceDialog(this, getString(R.string.exist_copy_type_dialogtitle), getResources().getStringArray(R.array.copytype_for_exist),
					ViewerSettings.getInstance().copyType, new ResultCallback() {
					@Override
					public void run(Object arg0) {
						applyCopyType((Integer) arg0);
					}
					public void applyCopyType(Integer selectedIndex) {
						if (isFinishing()) return;
						try {
							ViewerSettings.getInstance().copyType = selectedIndex;
							AppPrefs.putIntPref(FileBrowserActivity.this, "sel_file_browser_copytype_key", ViewerSettings.getInstance().copyType);
						} catch (Exception e) { AppLog.logThrowable(e); }
					}
			});
		} else if (view == popupMenuButton) {
			if (commandMode == 0) showContextMenu();
			else showBookmarkDialog();
		} else if (view == shortCutButton) {
			try { shortCutSpinner.performClick(); } catch (Exception e) { AppLog.logThrowable(e); }
		}
	}

	/**
	 * Reapplies the app language after a configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileIntentUtils.applyLanguage(this);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	/**
	 * Theme is chosen before super.onCreate so the window uses it. It then reads view settings,
	 * picks one of four layouts, binds views, resolves start folder and root from extras
	 * (document-API paths become SafFiles) or saved state, registers receivers, wires the list or
	 * grid, loads sort prefs and builds the spinner. An unusable start path finishes, or returns
	 * early before the list is set up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		switch (ViewerSettings.getInstance().appTheme) {
			case 1:
				setTheme(R.style.AppCompat_NoActionBar_Black900);
				break;
			case 2:
			case 3:
				setTheme(R.style.AppCompat_NoActionBar_White);
				if (ViewerSettings.getInstance().appTheme == 3) 
					blackBackground = true;
				break;
			default: break;
		}
		// requestWindowFeature has to come before any content is set, so it precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		viewMode = ViewerSettings.getInstance().viewType;
		dragAndDropEnabled = ViewerSettings.getInstance().dragAndDropEnabled;
		showHiddenFiles = ViewerSettings.getInstance().showHiddenFiles;
		nameDisplayMode = ViewerSettings.getInstance().fileNameDisplayType;

		gridMode = ThemeUtils.isLightTheme(this);
		int themeIndex = gridMode ? 2 : 0;
		filterOnIconRes = DialogHelper.getFilterCancelIcon(themeIndex);
		fileCount = DialogHelper.getFilterIcon(themeIndex);
		int contentViewId;
		if (gridMode) {
			backgroundColor = -11684180;
			contentViewId = viewMode == 0 ? R.layout.file_browser_advanced_list_light : R.layout.file_browser_advanced_grid_light;
		} else {
			backgroundColor = -4150740;
			contentViewId = viewMode == 0 ? R.layout.file_browser_advanced_list : R.layout.file_browser_advanced_grid;
		}
		setContentView(contentViewId);
		toolbar = (Toolbar) findViewById(R.id.toolBar);
		setSupportActionBar(toolbar);
		initDisplayOptions();

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshView);
		swipeRefreshLayout.setOnRefreshListener(this);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// 100 dp in pixels; at density 3.0 the pull must reach 300 px to refresh.
		int refreshTriggerDistance = (int) (100.0F * metrics.density);
		swipeRefreshLayout.setDistanceToTriggerSync(refreshTriggerDistance);

		emptyView = findViewById(R.id.emptyView);
		shortCutSpinner = (Spinner) findViewById(R.id.shortCutSpinner);
		shortCutButton = (ImageView) findViewById(R.id.shortCutBtn);
		filterButton = (ImageView) findViewById(R.id.filterIv);
		containerLayout = (ViewGroup) findViewById(R.id.filterMoveLayout);
		filterEditText = (EditText) findViewById(R.id.filterEd);
		copyInfoBar = (ViewGroup) findViewById(R.id.copyInfoBar);
		bottomContainer = (ViewGroup) findViewById(R.id.copyInfoLayout);
		actionTitleText = (TextView) findViewById(R.id.copyInfoTv);
		copyMoreButton = (ImageView) findViewById(R.id.copyMoreIv);
		actionButton = (Button) findViewById(R.id.copyOkBtn);
		cancelButton = (Button) findViewById(R.id.copyCancelBtn);
		copyOptionButton = (ImageView) findViewById(R.id.copyOptionBtn);
		conflictBanner = (ViewGroup) findViewById(R.id.copyOptionToolTipBar);
		conflictText = (TextView) findViewById(R.id.copyOptionTv);
		addressScroll = (HorizontalScrollView) findViewById(R.id.pathHorzSv);
		addressContainer = (LinearLayout) findViewById(R.id.pathContainerLayout);
		bottomMenuBar = (BottomMenuBar) findViewById(R.id.bottomMenuBar);

		// The storage header exists only for appTheme 3 and is attached below only when
		// non-null.
		if (blackBackground) storageHeader = new StorageCapacityHeaderView(this);

		filterButton.setOnClickListener(this);
		containerLayout.setOnClickListener(this);
		actionButton.setOnClickListener(new DebouncedClickListener(this::onSafeClick));
		cancelButton.setOnClickListener(this);
		bottomContainer.setOnClickListener(this);
		copyOptionButton.setOnClickListener(this);
		copyInfoBar.setVisibility(View.GONE);

		rootFolder = new File("/");
		browserRootFolder = new File("/");
		currentFolder = Environment.getExternalStorageDirectory();
		Intent intent = getIntent();
		if (intent.hasExtra("startpath")) {
			String dirPath = intent.getStringExtra("startpath");
			File targetDir = new File(dirPath);
			// A readable directory is used as is. Otherwise a path that needs no document API
			// toasts and finishes, and one that needs it becomes a SafFile or ends onCreate early.
			if (targetDir.isDirectory() && targetDir.exists() && targetDir.canRead()) {
				currentFolder = targetDir;
			} else {
				if (!OtgFileUtils.needsDocumentApi(dirPath)) {
					Toasts.showToastDuration(this, String.format(getString(R.string.msg_noexist_folder), dirPath), Toast.LENGTH_SHORT);
					finish();
					return;
				}
				if (OtgFileUtils.getIntPref(this, dirPath)) return;
				DocumentFile docFile = OtgFileUtils.getExistingDocument(this, targetDir);
				if (docFile == null) return;
				currentFolder = new SafFile(this, docFile.getUri(), true, targetDir.getName());
			}
		}
		if (intent.hasExtra("browserroot")) {
			String rootPath = intent.getStringExtra("browserroot");
			File targetRoot = new File(rootPath);
			if (targetRoot.isDirectory() && targetRoot.exists() && targetRoot.canRead()) {
				browserRootFolder = targetRoot;
			} else if (OtgFileUtils.needsDocumentApi(rootPath)) {
				if (OtgFileUtils.getIntPref(this, rootPath)) return;
				DocumentFile docFile = OtgFileUtils.getExistingDocument(this, targetRoot);
				if (docFile == null) return;
				browserRootFolder = new SafFile(this, docFile.getUri(), true, targetRoot.getName());
			} else {
				// An unusable root that needs no document API falls back to the start folder
				// itself.
				browserRootFolder = new File(currentFolder.getAbsolutePath());
			}
		}
		if (intent.hasExtra("lauchfile")) {
			launchFilePath = intent.getStringExtra("lauchfile");
			// The extra is removed after reading, so later reads of this intent do not act on it
			// again.
			intent.removeExtra("lauchfile");
		}
		if (intent.hasExtra("file_to_focus")) {
			focusFilePath = intent.getStringExtra("file_to_focus");
			intent.removeExtra("file_to_focus");
		} else if (launchFilePath != null && launchFilePath.length() > 0) {
			focusFilePath = launchFilePath;
		}

		contentPickMode = intent.getBooleanExtra("is_get_contentmode", contentPickMode);
		// Saved state overrides the extras for folder, root and pick mode.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("current_folder")) {
				currentFolder = new File(savedInstanceState.getString("current_folder"));
			}
			if (savedInstanceState.containsKey("root_folder")) {
				browserRootFolder = new File(savedInstanceState.getString("root_folder"));
			}
			if (savedInstanceState.containsKey("ic_get_cont entmode")) {
				contentPickMode = savedInstanceState.getBoolean("ic_get_cont entmode");
			}
		}

		mediaReceiver = new MediaEventReceiver();
		registerReceiver(mediaReceiver, mediaReceiver.createIntentFilter());

		if (viewMode == 0) {
			listView = (DraggableListView) findViewById(R.id.list);
			if (storageHeader != null) listView.addHeaderView(storageHeader);
			listView.setDropListener(this);
			listView.setEnableDragAndDrop(dragAndDropEnabled);
			registerForContextMenu(listView);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View child, int position, long id) {
					handleItemClick(listView, child, position, id);
				}
			});
		} else {
			gridView = (DraggableGridView) findViewById(R.id.grid_list);
			if (storageHeader != null) gridView.addHeaderView(storageHeader);
			else {
				int padding = gridView.getPaddingLeft();
				gridView.setPadding(padding, padding, padding, padding);
			}
			gridView.setDropListener(this);
			gridView.setEnableDragAndDrop(dragAndDropEnabled);
			scrollSaver = new GridScrollRestorer(gridView);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View child, int position, long id) {
					handleItemClick(listView, child, position, id);
				}
			});
		}

		iconSet = IconSet.create(this);
		checkIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.tab_check2_icon);
		if (ViewerSettings.getInstance().altIconPack) {
			listIconDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.explorer_popupmenu__2);
			bookmarkIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.explorer_bookmark__2);
		} else {
			listIconDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.explorer_popupmenu);
			bookmarkIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.explorer_bookmark);
		}

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With the pref unset, its default true makes isHeaderVisible false.
		isHeaderVisible = !AppPrefs.getBooleanPrefOr(FileBrowserActivity.this, "fb_show_longpress_popup", true);

		// Missing prefs default to sort type 36, ascending, separate and folder-up, with natural
		// and folder sort off.
		sortMode = AppPrefs.getInstance().getSortBaseType(FileBrowserActivity.this, 36);
		sortAscending = AppPrefs.getInstance().getSortBaseAsc(FileBrowserActivity.this, true);
		isSelectionMode = AppPrefs.getBooleanPrefOr(FileBrowserActivity.this, "SORT_BASE_SEPARATE_KEY", true);
		isLoading = AppPrefs.getBooleanPrefOr(FileBrowserActivity.this, "SORT_BASE_FOLDERUP_KEY", true);
		groupByType = AppPrefs.getBooleanPrefOr(FileBrowserActivity.this, "SORT_NATURAL_SORT_KEY", false);
		isLongPressed = AppPrefs.getBooleanPrefOr(FileBrowserActivity.this, "SORT_USE_FOLDER_SORT_OPT", false);
		folderNameAscend = AppPrefs.getBooleanPrefOr(FileBrowserActivity.this, "SORT_FOLDER_NAME_ASCEND", false);
		folderNameNaturalSort = AppPrefs.getBooleanPrefOr(FileBrowserActivity.this, "SORT_FOLDER_NAME_NATUARAL_SORT", false);

		// save is false because these values were just read from prefs.
		applySortOption(sortMode, sortAscending, isSelectionMode, isLoading, groupByType, isLongPressed, folderNameAscend, folderNameNaturalSort, false);
		selectionMode = false;
		allSelected = false;
		stateStack = new Stack<>();

		commandMode = 0;
		commandLayout = findViewById(R.id.commandLayout);
		commandLayout.setVisibility(View.GONE);
		popupMenuButton = (ImageButton) findViewById(R.id.popupMenuBtn);
		popupMenuButton.setOnClickListener(this);
		selectedCountText = (TextView) findViewById(R.id.selectedFileCntTv);

		filterEditText.setVisibility(View.GONE);
		containerLayout.setVisibility(View.GONE);
		filterTextWatcher = new SearchTextWatcher();
		listPaddingPx = (int) DensityUtil.dpToPx(this, 20.0F);
		fileFilter = new NonHiddenFileFilter();
		ViewerSettings.getInstance().padding = 1;

		// Bookmarks are counted off the main thread; the command bar shows the bookmark button
		// only when some exist.
		ImageViewerApp.getTaskExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) return;
				folderCount = ImageViewerApp.getCacheManager().getBookmarks().getBookmarkCount();
				if (folderCount > 0) {
					runOnUiThread(new Runnable() { @Override public void run() { updateViewToggle(true, 1); } });
				}
			}
		});

		initShortCuts();
		try {
			registerUsbReceiver();
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Inflates the menu but always hides and disables the save and new-folder entries.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (ActivityUtils.isActivityGone(this)) return false;
		getMenuInflater().inflate(R.menu.file_browser_menu, menu);
		MenuItem menuItem = menu.findItem(R.id.save);
		if (menuItem != null) {
			menuItem.setEnabled(false);
			menuItem.setVisible(false);
		}
		MenuItem menuItem2 = menu.findItem(R.id.new_folder);
		if (menuItem2 != null) {
			menuItem2.setEnabled(false);
			menuItem2.setVisible(false);
		}
		return true;
	}

	/**
	 * Release errors are logged so super.onDestroy still runs.
	 */
	@Override
	protected void onDestroy() {
		try {
			releaseResources();
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AppLog.logWtf("FileBrowserActivity", "onKeyDown: " + keyCode + "/" + event + " | " + currentFolder);
		return super.onKeyDown(keyCode, event);
	}
	 
   /**
    * Back is handled on key-up in order: the parent's showcase, this screen's showcase, leaving
    * selection mode, hiding the search bar, then climbing to the parent folder unless
    * currentFolder is browserRootFolder or "/". Only when none applies does the superclass handle
    * it. Any other key clears backPressedOnce.
    */
   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
	      if (keyCode == KeyEvent.KEYCODE_BACK) {
	         try {
	            ScrollableTabActivity scrollableTabActivity = this.getScrollMainParent();
	            if (scrollableTabActivity != null && scrollableTabActivity.dismissShowcase()) {
	               return true;
	            }

	            if (this.showcaseView != null && !this.showcaseView.h()) {
	               this.showcaseView.p();
	               this.showcaseView = null;
	               return true; // Consume the back press
	            }

	            if (this.selectionMode) {
	               this.selectTabIndex(13);
	               return true;
	            }

	            if (this.hideSearchBar()) {
	               return true;
	            }

	            if (!this.browserRootFolder.equals(this.currentFolder) && !this.rootFolder.equals(this.currentFolder)) {
	               // The parent returns to its main page first when it shows another page or its
	               // folder tree is hidden.
	               if (scrollableTabActivity != null
	                     && (scrollableTabActivity.getViewPager().getCurrentItem() != 0 || !scrollableTabActivity.isFolderTreeShown())) {
	                  scrollableTabActivity.showMainPage();
	               }

	               this.resetScrollPosition();
	               this.popScrollPosition();
	               // The folder being left is passed as the selected file and fromNavigation is
	               // true.
	               this.openFolder(this.currentFolder.getParentFile(), this.currentFolder, false, true);
	               return true;
	            }
	         } catch (Exception e) {
	            AppLog.logThrowable(e);
	         }
	      }

	      if (keyCode != KeyEvent.KEYCODE_BACK) {
	         this.backPressedOnce = false;
	      }

	      return super.onKeyUp(keyCode, event);
	   }
   
   /**
    * Event bus handler on the main thread, registered between onStart and onStop. Finished archive
    * or extract jobs refresh 300 ms later, and only when their destination is the open folder;
    * RefreshFileBrowser refreshes whenever a folder is open.
    */
   @Subscribe(
      threadMode = ThreadMode.MAIN
   )
   public void onMessageEvent(EventBusHelper.Event event) {
      if (event != null && !event.isCanceled() && !ActivityUtils.isActivityGone(this)) {
         switch (event.type) {
            case ArchiveCompleted:
            case UnZipCompleted:
               if (event.data != null && event.data instanceof String) {
                  final String destPath = (String) event.data;
                  this.runDelayed(() -> {
                     this.refreshIfCurrent(destPath);
                  }, 300L);
               }
               break;
            case RefreshFileBrowser:
               if (this.currentFolder != null) {
                  this.onRefresh();
               }
               break;
            default:
               break;
         }
      }

   }

	/**
	 * Maps menu entries to toolbar item ids (multisel 13, refresh 14, sort 15, create folder 17)
	 * or to direct actions; always reports the item handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   switch(item.getItemId()) {
	      case R.id.addBookmark:
	         if (this.currentFolder != null && this.currentFolder.isDirectory()) {
	            this.showInputDialog(this.currentFolder.getPath(), this.currentFolder.getName());
	         }
         break;
	      case R.id.filesort:
	      case R.id.refresh:
	      case R.id.multisel:
	      case R.id.createfolder:
	         if (item.getItemId() == R.id.multisel) {
	            this.selectTabIndex(13);
	         } else if (item.getItemId() == R.id.filesort) {
	            this.selectTabIndex(15);
	         } else if (item.getItemId() == R.id.createfolder) {
	            this.selectTabIndex(17);
	         } else if (item.getItemId() == R.id.refresh) {
	            this.selectTabIndex(14);
	         }
         break;
	      case org.dalvero.zipperplus.R.id.edit:
	         this.showContextMenu();
	         break;
	      case R.id.update:
	         FileIntentUtils.openFlashMarket(this);
         break;
	      case R.id.selectall:
	         this.toggleSelectAll();
      break;
	      case R.id.preference:
	         Intent pref = new Intent(this, AllPreferences.class);
	         this.startActivity(pref);
      break;
	      case androidx.loader.R.id.info:
	         FileIntentUtils.showAppInfo(this);
      break;
	      case R.id.close:
	         // Close sets result code 0 and then exits the whole app.
	         this.finishWithResult(0);
	         AppExitUtil.exitApp(this);
	         break;
	      default:
	         break;
	   }

	   return true;
	}
	 /**
	  * Saves scroll on every pause. The filter search is cancelled only when finishing, so a brief
	  * pause keeps it running.
	  */
	 @Override
	protected void onPause() {
	      super.onPause();
	      this.saveScrollPosition();
	      if (this.isFinishing()) {
	         this.cancelSearch();
	      }

	      if (this.swipeRefreshLayout.isRefreshing()) {
	         this.swipeRefreshLayout.setRefreshing(false);
	      }
	      this.dismissGuideView();
	   }

	 
	 /**
	  * Keeps the select-all title in step with allSelected.
	  */
	 @Override
	 public boolean onPrepareOptionsMenu(Menu menu) {
		  if (ActivityUtils.isActivityGone(this)) {
		     return false;
		  } else {
		     MenuItem miSelectAll = menu.findItem(R.id.selectall);
		     if (miSelectAll != null) {
		        if (!this.allSelected) {
		           miSelectAll.setTitle(this.getString(R.string.menu_item_selectall));
		        } else {
		           miSelectAll.setTitle(this.getString(R.string.menu_item_deselectall));
		        }
		     }

		     return true;
		  }
		}
	 /**
	  * Pull-to-refresh and event refreshes go through toolbar item 14, the same id the refresh
	  * menu entry uses.
	  */
	 @Override
	 public void onRefresh() {
	    if (ActivityUtils.isActivityAlive(this)) {
	       this.selectTabIndex(14);
	    }

	 }
	 
	 /**
	  * Reads the same three keys onCreate reads; the key containing a space must match
	  * onSaveInstanceState exactly.
	  */
	 @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	  if (savedInstanceState != null) {
	     if (savedInstanceState.containsKey("current_folder")) {
	        this.currentFolder = new File(savedInstanceState.getString("current_folder"));
	     }

	     if (savedInstanceState.containsKey("root_folder")) {
	        this.browserRootFolder = new File(savedInstanceState.getString("root_folder"));
	     }

	     if (savedInstanceState.containsKey("ic_get_cont entmode")) {
	        this.contentPickMode = savedInstanceState.getBoolean("ic_get_cont entmode");
	     }
	  }

	  super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * Reconciles settings changed elsewhere: drag-and-drop is switched live, while a changed view
	 * type or name display mode finishes the screen. Unless activityResultReady skips it once, the
	 * folder reloads and a positive list depth is scheduled back with the saved first position and
	 * offset.
	 */
	@Override
	protected void onResume() {
	   super.onResume();
	   int lastViewMode;
	   // Finishes while settings are loading, or when the view mode or name display mode no longer matches
	   // viewType or fileNameDisplayType, so the activity never continues with stale modes.
	   if (ViewerSettings.appExiting.get()) {
	      this.finish();
	   } else if (this.viewMode != ViewerSettings.getInstance().viewType) {
	      this.finish();
	   } else if (this.nameDisplayMode != ViewerSettings.getInstance().fileNameDisplayType) {
	      this.finish();
	   } else {
	      if (this.dragAndDropEnabled != ViewerSettings.getInstance().dragAndDropEnabled) {
	         this.dragAndDropEnabled = ViewerSettings.getInstance().dragAndDropEnabled;
	         if (this.viewMode == 0) {
	            this.listView.setEnableDragAndDrop(this.dragAndDropEnabled);
	         } else {
	            this.gridView.setEnableDragAndDrop(this.dragAndDropEnabled);
	         }
	      }

	      this.swipeRefreshLayout.setEnabled(true);
	      // showHiddenFiles is updated before the reload below builds the adapter.
	      if (this.showHiddenFiles != ViewerSettings.getInstance().showHiddenFiles) {
	         this.showHiddenFiles = ViewerSettings.getInstance().showHiddenFiles;
	      }

	      	if (this.activityResultReady.get()) {
	         	this.activityResultReady.set(false);
	      } else {
	         	lastViewMode = this.viewMode == 0 && this.listAdapter != null ? this.listAdapter.depthLevel : 0;
	         	this.restoreFolderState();
	         	if (lastViewMode > 0 && this.listAdapter != null) {
	            		this.listAdapter.scheduleDepthUpdate(lastViewMode, this.savedFirstPosition, this.savedTopOffset);
	         }
	      }

	      FileIntentUtils.applyLanguage(this);
	      this.stopDirectoryWatch();
	   }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	   if (outState != null) {
	      // Both currentFolder and browserRootFolder must already be set here; only the super call below
	      // is guarded against a NullPointerException.
	      outState.putString("current_folder", this.currentFolder.getAbsolutePath());
	      outState.putString("root_folder", this.browserRootFolder.getAbsolutePath());
	      // The key text, space included, must match the reads in onCreate and
	      // onRestoreInstanceState character for character.
	      outState.putBoolean("ic_get_cont entmode", this.contentPickMode);
	   }

	   try {
	      super.onSaveInstanceState(outState);
	   } catch (NullPointerException e) {
	      AppLog.logThrowable(e);
	   }

	}
	
	/**
	 * Debounced OK button of the paste bar: tag 85 runs the copy paste, 86 the move paste,
	 * anything else does nothing.
	 */
	@Override
	public void onSafeClick(View v) {
	 if (v == this.actionButton) {
	    Object selectMode = this.copyInfoBar.getTag();
	    if (selectMode != null && selectMode instanceof Integer) {
	       int selectModex = (Integer)selectMode;
	       if (selectModex == 85) {
	          this.processSelectionFirst();
	       } else if (selectModex == 86) {
	          this.processSelectionSecond();
	       }
	    }
	 }
	}

	@Override
	protected void onStart() {
	   super.onStart();
	   // Registration is tied to onStart and onStop, so events posted while stopped do not reach
	   // this screen.
	   EventBusHelper.register(this);
	}

	@Override
	protected void onStop() {
	   super.onStop();
	   EventBusHelper.unregister(this);
	}

    /**
     * On the first focus gain only, shows the file-action guide when FileActionHelper allows guide
     * 7, otherwise asks the parent for its tutorial. The tutorial-dismiss listener closes and
     * clears the guide; the dismiss listener then asks the parent for its tutorial, so the two run
     * one after the other.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
       super.onWindowFocusChanged(hasFocus);
       if (hasFocus) {
          try {
             if (this.isFinishing() || this.guideShown) {
                return;
             }

             this.guideShown = true;
             View decorView = this.getWindow().getDecorView();
             View rootView = decorView.getRootView();

             if (rootView != null && FileActionHelper.isAvailable(this, 7)) {
                if (this.guideView == null) {
                   this.guideView = new FileActionHelper(this, 7);
                   this.guideView.setTutorialDismissListener(() -> {
                      try {
                         if (this.guideView != null && this.guideView.isShowing()) {
                            this.guideView.dismiss();
                         }
                      } catch (Exception e) {
                         AppLog.logExceptionWithTag("Error dismissing guide view", e);
                      } finally {
                         this.guideView = null;
                      }
 
                   });
                   this.guideView.setOnDismissListener(() -> {
                      try {
                         if (ActivityUtils.isActivityAlive(this)) {
                            ScrollableTabActivity parent = this.getScrollMainParent();
                            if (parent != null) {
                               parent.showTutorial();
                            }
                         }
                      } catch (Exception e) {
                         AppLog.logExceptionWithTag("Error in onDismiss", e);
                      }
 
                   });
                }

                if (!this.guideView.isShowing()) {
                   this.guideView.show(rootView);
                }
             } else {
                ScrollableTabActivity scrollableTabActivity = this.getScrollMainParent();
                if (scrollableTabActivity != null) {
                   scrollableTabActivity.showTutorial();
                }
             }
          } catch (Exception e) {
             AppLog.logThrowable(e);
          }

       }
    }

	public void setRootFolder(String folderPath) {
	 File folder = new File(folderPath);
	 // A path that does not exist leaves browserRootFolder unchanged.
	 if (folder.exists()) {
	    this.browserRootFolder = new File(folderPath);
	 }

	}
   /**
    * Skips the request entirely on API 26 and logs failures on other levels.
    */
   @Override
   public void setRequestedOrientation(int requestedOrientation) {
     if (Build.VERSION.SDK_INT != 26) {
        try {
           super.setRequestedOrientation(requestedOrientation);
        } catch (Exception e) {
           AppLog.logThrowable(e);
        }
     }

  }
   
	/**
	 * Forwards the flag to the parent's setLoadingVisible.
	 */
	public void setTabsScrollable(boolean scrollable) {
	   ScrollableTabActivity scrollableTabActivity = this.getScrollMainParent();
	   if (scrollableTabActivity != null) {
	      scrollableTabActivity.setLoadingVisible(scrollable);
	   }

	}

   /**
    * Builds a sorter from per-folder sort info using the same type rules as applySortOption,
    * except that type 36 keeps the folder's own folder-sort flags; an unknown type gives null.
    */
   public FileSorter createSorter(FolderSortInfo sortInfo) {
  	 FileSorter sorter = null;
      switch(sortInfo.sortType) {
         case 32:
            sorter = FileSorter.createSorterWithAllOptions(
               32,
               sortInfo.separate,
               sortInfo.folderSortUp,
               sortInfo.ascending,
               sortInfo.naturalSort,
               sortInfo.useFolderSort,
               sortInfo.folderNameAscend,
               sortInfo.folderNatural);
            break;
         case 33:
            sorter = FileSorter.createSorterWithAllOptions(
                33,
                sortInfo.separate,
                sortInfo.folderSortUp,
                sortInfo.ascending,
                false,
                sortInfo.useFolderSort,
                sortInfo.folderNameAscend,
                sortInfo.folderNatural);
             break;
         case 34:
            sorter = FileSorter.createSorterWithAllOptions(
                    34,
                    sortInfo.separate,
                    sortInfo.folderSortUp,
                    sortInfo.ascending,
                    false,
                    sortInfo.useFolderSort,
                    sortInfo.folderNameAscend,
                    sortInfo.folderNatural);
            break;
         case 35:
            sorter = FileSorter.createSorterWithAllOptions(
                    35,
                    true,
                    sortInfo.folderSortUp,
                    sortInfo.ascending,
                    false,
                    sortInfo.useFolderSort,
                    sortInfo.folderNameAscend,
                    sortInfo.folderNatural);
            break;
         case 36:
            // sort type 36 is built as type 32 with fixed options
            sorter = FileSorter.createSorterWithAllOptions(
                32,
                true,
                true,
                true,
                false,
                sortInfo.useFolderSort,
                sortInfo.folderNameAscend,
                sortInfo.folderNatural);
            break;
         default:
            sorter = null;
            break;
      }

      return sorter;
   }
}
