package org.test.flashtest.browser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import callback.ResultCallback;
import app.click.DebouncedClickListener;
import app.bitmapcache.ViewerSettings;
import app.dialog.DialogHelper;
import mainthread.MainThreadSchedulers;
import app.otg.OtgFileUtils;
import app.otg.SafFile;
import app.settings.AppPrefs;
import reactive.AsyncSingle;
import app.filebrowser.copymove.CacheCallback;
import app.filebrowser.copymove.GridScrollRestorer;
import workers.WorkerSchedulers;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.control.StorageCapacityHeaderView;
import org.test.flashtest.browser.custom.BottomMenuBar;
import org.test.flashtest.browser.filebrowser.FilterOfListContentAscTask;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.IconSet;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;

/**
 * Folder browser screen. It handles plain clicks, debounced clicks on the action button, cache
 * callbacks and pull-to-refresh.
 */
public class FileBrowserActivity extends ScrollKeepActivity
		implements View.OnClickListener, DebouncedClickListener.OnSafeClickListener, CacheCallback, SwipeRefreshLayout.OnRefreshListener {

	private boolean sortAscending;
	public int sortMode;
	public boolean isSelectionMode;
	private boolean isLoading;
	private boolean groupByType;
	private File rootFolder;
	public File rootFolder2;
	public File currentFolder;
	public String launchFilePath;
	private String focusFilePath;
	public boolean selectionMode;
	private MediaEventReceiver mediaReceiver;
	private boolean allSelected;
	private boolean backPressedOnce;
	private long lastBackPressTime;
	ArrayList selectedPaths;
	private boolean dragAndDropEnabled;
	public IconSet iconSet;
	public boolean isFromIntent;
	private BitmapDrawable checkIcon;
	public NonHiddenFileFilter fileFilter;
	private BitmapDrawable listIconDrawable;
	private BitmapDrawable bookmarkIcon;
	public int sortMode2;
	private View commandLayout;
	private Toolbar toolbar;
	private ImageButton popupMenuButton;
	private Spinner shortCutSpinner;
	private TextView selectedCountText;
	private ImageView shortCutButton;
	private ImageView filterButton;
	private EditText filterEditText;
	private int commandMode;
	private ViewGroup containerLayout;
	public SwipeRefreshLayout swipeRefreshLayout;
	ViewGroup copyInfoBar;
	private ViewGroup bottomContainer;
	private TextView actionTitleText;
	private ImageView copyMoreButton;
	private SearchTextWatcher filterTextWatcher;
	private ImageView copyOptionButton;
	private ViewGroup conflictBanner;
	private TextView conflictText;
	private FilterOfListContentAscTask filterTask;
	private Button actionButton;
	private Button cancelButton;
	public View emptyView;
	private HorizontalScrollView addressScroll;
	private LinearLayout addressContainer;
	public StorageCapacityHeaderView storageHeader;
	public BottomMenuBar bottomMenuBar;
	public LayoutInflater inflater;
	public int backgroundColor;
	private int filterOnIconRes;
	private int fileCount;
	private boolean contentPickMode = false;
	public boolean gridMode = false;
	private boolean blackBackground = false;
	private boolean isLongPressed = false;
	private boolean folderNameAscend = false;
	private boolean folderNameNaturalSort = false;
	private boolean isHeaderVisible = true;
	int folderCount;
	private String filterText;
	AtomicBoolean activityResultReady;
	private int listPaddingPx;

	/**
	 * Delegates to processFile and passes pushHistory through unchanged.
	 */
	public void navigateToFolder(File file, boolean pushHistory) {
		processFile(file, pushHistory);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 only raises the ready flag. Request 2 resolves paths on a background worker
		// and handles the result or error on the main thread. Request 200 offers to email a newly
		// saved pin code.
		if (requestCode == 1) {
			activityResultReady.set(true);
		} else if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				AsyncSingle.create(() -> resolveStartPaths(data))
					.runOn(WorkerSchedulers.background()).deliverOn(MainThreadSchedulers.main())
					.subscribe(result -> applyResolvedPaths(this, (Pair) result), error -> handleStorageAccessError((Throwable) error));
			}
		} else if (200 == requestCode) {
			// Only a successful result with a non-empty pin code goes on to the email offer.
			if (Activity.RESULT_OK == resultCode && data != null && StringUtils.isNotEmpty(data.getStringExtra("save_pin_code"))) {
				final String pinCode = data.getStringExtra("save_pin_code");
				DialogHelper.showConfirmDialog(this, getString(R.string.hidden_cabinet), getString(R.string.hidden_zone_pincode_send_to_youremail), new ResultCallback() {
					@Override
					public void run(Object result) {
						// The dialog callback can fire after the activity started finishing, so it
						// does nothing then.
						if (isFinishing()) return;
						Intent intent = new Intent(Intent.ACTION_SENDTO);
						// ACTION_SENDTO with a bare mailto: URI limits the chooser to apps that
						// handle email.
						intent.setData(Uri.parse("mailto:"));
						intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.hidden_zone_pincode_email_title));
						intent.putExtra(Intent.EXTRA_TEXT, "PinCode: " + pinCode);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						// Without a matching app, startActivity would throw
						// ActivityNotFoundException, so the intent is only started when something
						// resolves it.
						if (intent.resolveActivity(getPackageManager()) != null) {
							startActivity(intent);
						}
					}
				});
			}
		}
	}

	@Override
	public void onBackPressed() {
		// In this mode a second back press within two seconds is needed to close
		if (ViewerSettings.getInstance().maxLines == 1) {
			// A second press only counts while the flag is set and fewer than 2000 ms have passed
			// since the first.
			if (backPressedOnce && lastBackPressTime + 2000 > System.currentTimeMillis()) {
				// The default back handling can throw. The error is logged and the activity is
				// finished directly, so back still closes the screen.
				try {
					super.onBackPressed();
				} catch (Exception e) {
					AppLog.logThrowable(e);
					finish();
				}
			} else {
				// An expired first press is forgotten, so this press starts a new two-second
				// window.
				backPressedOnce = false;
			}
			if (!backPressedOnce) {
				backPressedOnce = true;
				Toasts.showResToastDuration(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
				// The timestamp starts the 2000 ms window checked above.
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

	@Override
	public void onClick(View view) {
		if (view == filterButton) {
			// The tag holds the filter's on/off state as a Boolean. A missing or non-Boolean tag
			// counts as off.
			Object tag = filterButton.getTag();
			boolean selected = tag != null && tag instanceof Boolean ? (Boolean) tag : false;
			// The assignment flips the state, and the new value picks the branch.
			if (selected = !selected) {
				filterButton.setImageDrawable(getResources().getDrawable(filterOnIconRes));
				containerLayout.setVisibility(View.VISIBLE);
				filterEditText.setVisibility(View.VISIBLE);
				// Removing before adding keeps the watcher from being attached twice.
				filterEditText.removeTextChangedListener(filterTextWatcher);
				filterEditText.addTextChangedListener(filterTextWatcher);
				KeyboardUtils.showKeyboard(this, filterEditText, true);
			} else {
				// fileCount holds the plain filter icon resource chosen in onCreate.
				filterButton.setImageDrawable(getResources().getDrawable(fileCount));
				containerLayout.setVisibility(View.GONE);
				filterEditText.setVisibility(View.GONE);
				// The watcher is detached before the text is cleared, so setText("") does not
				// search. searchFolder("") then runs exactly once.
				filterEditText.removeTextChangedListener(filterTextWatcher);
				filterText = "";
				filterEditText.setTag(null);
				filterEditText.setText("");
				KeyboardUtils.hideKeyboardForView(this, filterEditText);
				searchFolder("");
			}
			filterButton.setTag(selected);
		} else if (containerLayout == view) {
			// Tapping the filter bar moves to the next match of the running filter task, if there
			// is one.
			if (filterTask != null) filterTask.selectNextMatch();
		} else if (view == cancelButton) {
			copyInfoBar.setVisibility(View.GONE);
			if (selectedPaths != null) selectedPaths.clear();
		} else if (view == bottomContainer) {
			if (selectedPaths != null) {
				StringBuilder sb = new StringBuilder();
				// At most 40 names are listed. For example, 45 selections give 40 lines followed
				// by "...more...". The 40th line still ends in a newline because it is not the
				// last selection.
				for (int i = 0; i < selectedPaths.size() && i < 40; i++) {
					File f = new File((String) selectedPaths.get(i));
					sb.append("\u00b7 " + f.getName());
					if (f.isDirectory()) sb.append(" (" + getString(R.string.file_info_folder) + ") ");
					if (i < selectedPaths.size() - 1) sb.append("\n");
				}
				if (selectedPaths.size() > 40) sb.append("...more...\n");
				DialogHelper.showMessageDialogSafely(this, getString(R.string.search_select), sb.toString());
			}
		} else if (view == copyOptionButton) {
			// The preselected choice comes from marginBottom. The chosen index is written back
			// there and persisted under the copy type key.
			DialogHelper.showSingleChoiceDialog(this, getString(R.string.exist_copy_type_dialogtitle), getResources().getStringArray(R.array.copytype_for_exist),
					ViewerSettings.getInstance().marginBottom, new ResultCallback() {
					@Override
					public void run(Object arg0) {
						applyCopyType((Integer) arg0);
					}
					public void applyCopyType(Integer selectedIndex) {
						if (isFinishing()) return;
						try {
							ViewerSettings.getInstance().marginBottom = selectedIndex;
							AppPrefs.putIntPref(FileBrowserActivity.this, "sel_file_browser_copytype_key", ViewerSettings.getInstance().marginBottom);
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

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileIntentUtils.applyLanguage(this);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so that the inflated
		// views use it.
		switch (ViewerSettings.getInstance().brightness) {
			case 1:
				setTheme(R.style.AppCompat_NoActionBar_Black900);
				break;
			case 2:
			case 3:
				setTheme(R.style.AppCompat_NoActionBar_White);
				if (ViewerSettings.getInstance().brightness == 3) 
					blackBackground = true;
				break;
			default: break;
		}
		// A window feature must be requested before any content is set, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		viewMode = ViewerSettings.getInstance().tabWidth;
		dragAndDropEnabled = ViewerSettings.getInstance().showHeader;
		isFromIntent = ViewerSettings.getInstance().showFooter;
		sortMode2 = ViewerSettings.getInstance().marginLeft;

		// gridMode holds whether the theme is light. It selects the light layouts and icon set 2
		// instead of 0.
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
		// Converts 100 dp to pixels. At a density of 2.0 this is 200 px.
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

		// The storage header exists only for brightness 3 and is attached below only when
		// non-null.
		if (blackBackground) storageHeader = new StorageCapacityHeaderView(this);

		filterButton.setOnClickListener(this);
		containerLayout.setOnClickListener(this);
		// The action button goes through a debounced listener, so rapid repeated taps reach
		// onSafeClick through that guard.
		actionButton.setOnClickListener(new DebouncedClickListener(this::onSafeClick));
		cancelButton.setOnClickListener(this);
		bottomContainer.setOnClickListener(this);
		copyOptionButton.setOnClickListener(this);
		copyInfoBar.setVisibility(View.GONE);

		rootFolder = new File("/");
		rootFolder2 = new File("/");
		// External storage is the default start folder unless "startpath" names a usable folder.
		currentFolder = Environment.getExternalStorageDirectory();
		Intent intent = getIntent();
		if (intent.hasExtra("startpath")) {
			String dirPath = intent.getStringExtra("startpath");
			File targetDir = new File(dirPath);
			// A readable directory is used directly. A path that needs no document API is reported
			// as missing and the activity closes. Otherwise the folder is opened as a SafFile, and
			// onCreate ends early if the preference check is true or no document is found.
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
		// An unreadable root that needs no document API falls back to a copy of the current
		// folder.
		if (intent.hasExtra("browserroot")) {
			String rootPath = intent.getStringExtra("browserroot");
			File targetRoot = new File(rootPath);
			if (targetRoot.isDirectory() && targetRoot.exists() && targetRoot.canRead()) {
				rootFolder2 = targetRoot;
			} else if (OtgFileUtils.needsDocumentApi(rootPath)) {
				if (OtgFileUtils.getIntPref(this, rootPath)) return;
				DocumentFile docFile = OtgFileUtils.getExistingDocument(this, targetRoot);
				if (docFile == null) return;
				rootFolder2 = new SafFile(this, docFile.getUri(), true, targetRoot.getName());
			} else {
				rootFolder2 = new File(currentFolder.getAbsolutePath());
			}
		}
		if (intent.hasExtra("lauchfile")) {
			launchFilePath = intent.getStringExtra("lauchfile");
			// Extras are removed once read, so later reads of this intent no longer see them.
			intent.removeExtra("lauchfile");
		}
		if (intent.hasExtra("file_to_focus")) {
			focusFilePath = intent.getStringExtra("file_to_focus");
			intent.removeExtra("file_to_focus");
		} else if (launchFilePath != null && launchFilePath.length() > 0) {
			focusFilePath = launchFilePath;
		}

		contentPickMode = intent.getBooleanExtra("is_get_contentmode", contentPickMode);
		// Saved state overrides the intent values. Folders come back as plain File objects, not
		// SafFile.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("current_folder")) {
				currentFolder = new File(savedInstanceState.getString("current_folder"));
			}
			if (savedInstanceState.containsKey("root_folder")) {
				rootFolder2 = new File(savedInstanceState.getString("root_folder"));
			}
			if (savedInstanceState.containsKey("ic_get_cont entmode")) {
				contentPickMode = savedInstanceState.getBoolean("ic_get_cont entmode");
			}
		}

		mediaReceiver = new MediaEventReceiver();
		// Media events trigger restoreFolderState while the activity is not finishing.
		registerReceiver(mediaReceiver, mediaReceiver.createIntentFilter());

		if (viewMode == 0) {
			listView = (DraggableListView) findViewById(R.id.list);
			if (storageHeader != null) listView.attachHeader(storageHeader);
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
			if (storageHeader != null) gridView.attachHeader(storageHeader);
			else {
				// Without a header, the grid gets uniform padding equal to its left padding.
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
		if (ViewerSettings.getInstance().fullScreen) {
			listIconDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.explorer_popupmenu__2);
			bookmarkIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.explorer_bookmark__2);
		} else {
			listIconDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.explorer_popupmenu);
			bookmarkIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.explorer_bookmark);
		}

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// This holds the inverse of the "fb_show_longpress_popup" preference, which defaults to
		// true, so the default is false.
		isHeaderVisible = !AppPrefs.getBooleanPrefOr(FileBrowserActivity.this, "fb_show_longpress_popup", true);

		sortMode = AppPrefs.getInstance().getSortBaseType(FileBrowserActivity.this, 36);
		sortAscending = AppPrefs.getInstance().getSortBaseAsc(FileBrowserActivity.this, true);
		isSelectionMode = AppPrefs.getBooleanPrefOr(FileBrowserActivity.this, "SORT_BASE_SEPARATE_KEY", true);
		isLoading = AppPrefs.getBooleanPrefOr(FileBrowserActivity.this, "SORT_BASE_FOLDERUP_KEY", true);
		groupByType = AppPrefs.getBooleanPrefOr(FileBrowserActivity.this, "SORT_NATURAL_SORT_KEY", false);
		isLongPressed = AppPrefs.getBooleanPrefOr(FileBrowserActivity.this, "SORT_USE_FOLDER_SORT_OPT", false);
		folderNameAscend = AppPrefs.getBooleanPrefOr(FileBrowserActivity.this, "SORT_FOLDER_NAME_ASCEND", false);
		folderNameNaturalSort = AppPrefs.getBooleanPrefOr(FileBrowserActivity.this, "SORT_FOLDER_NAME_NATUARAL_SORT", false);

		// The values are passed in the order they were read. The final false is passed as given.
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

		// The count is read off the main thread. The view toggle is updated on the UI thread only
		// when the count is positive.
		ImageViewerApp.getTaskExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) return;
				folderCount = ImageViewerApp.getCacheManager().getDatabase().getCount();
				if (folderCount > 0) {
					runOnUiThread(new Runnable() { @Override public void run() { updateViewToggle(true, 1); } });
				}
			}
		});

		initShortCuts();
		initViews();
		// A failure to register the USB receiver is logged and does not stop creation.
		try {
			registerUsbReceiver();
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false when the activity is gone means no menu is shown.
		if (ActivityUtils.isActivityGone(this)) return false;
		getMenuInflater().inflate(R.menu.file_browser_menu, menu);
		// The save and new folder items are hidden and disabled on this screen.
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

	@Override
	protected void onDestroy() {
		// A failure while releasing resources is logged so that super.onDestroy still runs.
		try {
			releaseResources();
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press is logged at wtf level together with the current folder.
		AppLog.logWtf("FileBrowserActivity", "onKeyDown: " + keyCode + "/" + event + " | " + currentFolder);
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Listens for storage eject, removal, unmount and share events.
	 */
	private class MediaEventReceiver extends BroadcastReceiver {
		public IntentFilter createIntentFilter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.MEDIA_EJECT");
			filter.addAction("android.intent.action.MEDIA_REMOVED");
			filter.addAction("android.intent.action.MEDIA_UNMOUNTED");
			filter.addAction("android.intent.action.MEDIA_SHARED");
			// These media broadcasts carry a file: URI, and a filter without this scheme would not
			// match them.
			filter.addDataScheme("file");
			return filter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.logDebug("FileBrowserActivity", "Received MEDIA event: " + intent);
			if (!isFinishing()) {
				restoreFolderState();
			}
		}
	}

	private class SearchTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString();
			// The search only reruns when the text differs from the last filter text, so repeated
			// identical text searches once.
			if (!text.equals(filterText)) {
				filterText = text;
				searchFolder(text);
			}
		}
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
	}

	/**
	 * Hides names that start with '.'. For example, ".nomedia" is rejected and "a.txt" is
	 * accepted. Empty and null names are accepted.
	 */
	public static class NonHiddenFileFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			String fileName = file.getName();
			return fileName == null || fileName.length() < 1 || fileName.charAt(0) != '.';
		}
	}
}
