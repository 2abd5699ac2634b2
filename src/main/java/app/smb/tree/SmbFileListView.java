/*
 * Shows the contents of a local directory as one pane of a two-pane browser, handles taps,
 * long-press menus, selection and drag-and-drop on its rows, and opens files by their type code.
 * Navigation always goes through navigateToDir, which stops the old FileListAdapter and builds a
 * new one. The new adapter adds a ".." row and starts a DirectoryLoadTask, which lists and sorts
 * the folder into newItems; onPostExecute then appends them to the shown rows and restores the
 * scroll position. The caller sets scrollPosition and scrollTop before navigating, and the task
 * reads and may overwrite them, so the order reset/pop/push, then navigate, matters. Menu and drop
 * actions end in calls on the hosting activity, keyed by paneIndex.
 */
package app.smb.tree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import callback.ResultCallback;
import imageoptions.OptionsFactory;
import fc.dialogs.FCContextMenuDialog;
import app.filebrowser.copymove.CacheCallback;
import app.filebrowser.copymove.CachedImage;
import app.bitmapcache.Constants;
import app.bitmapcache.ScrollState;
import app.bitmapcache.ViewerSettings;
import app.dialog.DialogHelper;
import app.dialog.ListItem;
import app.dialog.ShareAppDialog;
import app.filelist.task.FileSorter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.imageload.SmbFileItem;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.smb.SmbFileBrowserAct2;
import org.test.flashtest.browser.smb.control.SmbDraggableListViewEx;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.sdcardstatus.ui.custom.DrivePathNavigationView;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileTypeDetector;
import org.test.flashtest.util.IconSet;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.hex.HexViewerActivity;

/**
 * Implements CacheCallback so the draggable list view can report long presses, drops and drag
 * start/end to this panel, and OnClickListener for taps on the path bar.
 */
public class SmbFileListView implements View.OnClickListener, CacheCallback {

	// ===========================================================
	// Constants
	// ===========================================================

	private final String TAG = "SmbFileListView";

	// context menu actions
	private static final int ACTION_DELETE = 19;
	/**
	 * Action ids are dispatched in groups by their 0xF0 bits: 19..31 give 0x10 (16), 80..92 give
	 * 0x50 (80) and 64..67 give 0x40 (64). For example ACTION_RENAME 20 is 0x14, so 20 & 0xF0 is
	 * 16. A new id must fall in one of these groups for the menu callback to reach it.
	 */
	private static final int ACTION_RENAME = 20;
	private static final int ACTION_DETAIL = 21;
	private static final int ACTION_OPEN_AS = 22;
	private static final int ACTION_SEND_IMAGE = 23;
	private static final int ACTION_EXTRACT_ZIP = 25;
	private static final int ACTION_SEE_HEX = 30;
	private static final int ACTION_IMAGE_RESIZE = 31;
	/**
	 * The four open-as ids share the 0x40 group, so the menu callback routes them straight to
	 * openFile without naming each one.
	 */
	private static final int OPEN_AS_TEXT = 64;
	private static final int OPEN_AS_IMAGE = 65;
	private static final int OPEN_AS_AUDIO = 66;
	private static final int OPEN_AS_VIDEO = 67;
	/**
	 * 80, 81, 82 and 92 (0x5C) all mask to 0x50, the second group that the menu callback accepts
	 * for item actions.
	 */
	private static final int ACTION_SEND_ALL_FILES = 80;
	private static final int ACTION_SEETHRU_FILELIST = 81;
	private static final int ACTION_OPEN_COMIC = 82;
	private static final int ACTION_MULTI_SELECT = 92;

	// item kinds
	private static final int TYPE_FILE = 1;
	/**
	 * These kinds are stored in CachedImage.entryType; the file type code goes in fileType.
	 */
	private static final int TYPE_FOLDER = 2;

	// file type groups (upper nibble of the type)
	private static final int TYPE_IMAGE = 0x10;
	/**
	 * Group constants are compared with fileType & 0xF0, so any code from 0x30 to 0x3F counts as
	 * audio.
	 */
	private static final int TYPE_AUDIO = 0x30;
	private static final int TYPE_VIDEO = 0x40;
	private static final int TYPE_ARCHIVE = 0x50;
	private static final int TYPE_OFFICE = 0x60;
	/**
	 * TYPE_APK is compared as a whole code, not as a group. 35 masks to 0x20, which matches none
	 * of the groups above, so openFile tests it by equality.
	 */
	private static final int TYPE_APK = 35;

	// ===========================================================
	// Fields
	// ===========================================================

	private int viewMode;
	/**
	 * showFolders and showFiles are passed to setSorter; with viewMode 36 they are overridden to
	 * true.
	 */
	private boolean showFiles;
	private boolean showFolders;
	private boolean showHiddenFiles;
	/**
	 * Holds ScrollState entries. One is pushed when entering a subfolder and one is popped when
	 * going back through ".." or navigateUp, so the parent reopens at its old offset.
	 */
	private Stack scrollHistory;
	/**
	 * Reset to false on every navigation.
	 */
	private boolean loading;
	/**
	 * Replaced on every navigation and null until the first navigateTo, so public methods check it
	 * before use.
	 */
	public FileListAdapter fileAdapter;
	/**
	 * Passed to FileTypeDetector.fillFileItem when a row is first drawn.
	 */
	private int nameDisplayMode;
	private boolean sortAscending;
	/**
	 * Picks icon variant 2 instead of 0 for the drive popup.
	 */
	private boolean largeLayout;
	/**
	 * Pane 1 uses the "left_path" preference key and passes true to the wrapper's openPath; any
	 * other value uses "right_path" and false.
	 */
	private int paneIndex;

	/**
	 * Checkbox images drawn on rows while selection mode is on.
	 */
	private BitmapDrawable selectOnIcon;
	private BitmapDrawable selectOffIcon;

	/** 애니메이션의 화면 효과 설정 */
	private AlphaAnimation fadeAnimation;
	/**
	 * Remembers the last setActive state, so the fade of the open-dir button runs only when the
	 * pane turns active from inactive.
	 */
	private boolean navVisible;

	/**
	 * Default title colours, captured from the first inflated row and reapplied on recycled rows
	 * after a highlight colour was used.
	 */
	private ColorStateList textColors;

	/**
	 * First visible row that the next load scrolls to. -1 means unset, which lets the load task
	 * pick the row of the entry just left; the final scroll clamps -1 to 0.
	 */
	private int scrollPosition = 0;
	/**
	 * Pixel offset of that row's top, as returned by View.getTop, so it is zero or negative when
	 * the row is partly scrolled off.
	 */
	private int scrollTop = 0;

	/**
	 * Shared debounce clock: a file tap within 1000 ms of the last one is dropped, and a menu
	 * action within 500 ms is dropped.
	 */
	private long lastClickTime;
	private boolean selectionMode;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * These three record the most recent openFile call: its action, the file's modification time
	 * then, and the clock time.
	 */
	private int lastAction;
	private long lastModifiedTime;
	private long lastActionTime;
	/**
	 * Read from settings once, at construction.
	 */
	private boolean dragEnabled;

	/**
	 * Applied by the load task only when showHiddenFiles is false; initState sets it to true.
	 */
	private HiddenFileFilter hiddenFileFilter;

	/**
	 * homeDir and rootDir are both "/". navigateUp stops at either, and the adapter omits the ".."
	 * row when the shown folder equals homeDir.
	 */
	private File homeDir;

	/**
	 * Folder shown now. restoreLastPath sets it during init, and navigateToDir updates it before
	 * building the adapter.
	 */
	private File currentDir;

	private File rootDir;

	private LayoutInflater inflater;

	private SmbFileBrowserAct2 activity;

	/**
	 * Supplies per-type icons and the generic image and unknown icons.
	 */
	private IconSet iconCache;

	/**
	 * Built by setSorter and used by the load task to order the listing.
	 */
	private FileSorter sorter;

	private BitmapDrawable folderIcon;

	private BitmapDrawable upIcon;

	/**
	 * Created once and reused by every context menu dialog. It reads contextMenu when it runs, so
	 * it always acts on the dialog built last.
	 */
	private ResultCallback menuCallback;

	/**
	 * A fresh dialog is built each time a menu opens; the previous one is dismissed first.
	 */
	private FCContextMenuDialog contextMenu;

	/**
	 * Drive list dialog, built once by showSystemDetailDialog and reused.
	 */
	private SystemDetailDialog detailDialog;

	private ResultCallback detailCallback;

	/**
	 * Looked up from the activity layout in initViews.
	 */
	private SmbDraggableListViewEx listView;

	private DrivePathNavigationView pathNavigationView;

	/**
	 * Shown only while the pane is active, with a one-second fade-out.
	 */
	private ImageView openDirButton;

	private View listBorder;

	private ProgressBar progressBar;

	/**
	 * Memory- and disk-cached options used for image and APK thumbnails.
	 */
	private DisplayImageOptions thumbOptions;

	private DisplayImageOptions videoThumbOptions;

	/**
	 * Despite its name, getView uses this for audio rows; it is built by
	 * OptionsFactory.createAudioOptions.
	 */
	private DisplayImageOptions imageThumbOptions;

	// ===========================================================
	// Constructors
	// ===========================================================

	public SmbFileListView() {
	}

	/**
	 * The activity, listener and paneIndex must be set before initViews. initViews ends in
	 * initState, which reads the saved path by paneIndex and navigates, and navigation calls
	 * listener.setLoading.
	 */
	public SmbFileListView(SmbFileBrowserAct2 activity, PanelController listener, int paneIndex) {
		super();
		this.activity = activity;
		this.listener = listener;
		this.paneIndex = paneIndex;
		this.largeLayout = DeviceUtil.isLightTheme(activity);

		initViews(activity);
	}

	/**
	 * Finds this pane's views in the activity layout, wires the list and path-bar callbacks, then
	 * sets up state and thumbnail options.
	 */
	private void initViews(Context ctx) {
		iconCache = IconSet.create(ctx);
		Resources res = ctx.getResources();
		folderIcon = (BitmapDrawable) res.getDrawable(R.drawable.fc_folder);
		upIcon = (BitmapDrawable) res.getDrawable(R.drawable.fc_up);
		selectOnIcon = (BitmapDrawable) res.getDrawable(R.drawable.fc_select_on);
		selectOffIcon = (BitmapDrawable) res.getDrawable(R.drawable.fc_select_off);

		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		progressBar = (ProgressBar) activity.findViewById(R.id.right_progress);
		listView = (SmbDraggableListViewEx) activity.findViewById(R.id.right_list);
		pathNavigationView = (DrivePathNavigationView) activity.findViewById(R.id.right_dir);
		openDirButton = (ImageView) activity.findViewById(R.id.right_opendir);
		listBorder = activity.findViewById(R.id.right_list_border);
		listView.setLeftSide(false);
		pathNavigationView.setDarkMode(true);
		pathNavigationView.setTextSize(12);

		// Item clicks go through onListItemClick, which handles selection mode, folders and the
		// file-open debounce.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick(listView, view, position, id);
			}
		});

		// Registers this panel with the draggable list for drag-and-drop callbacks.
		listView.setFileListview(this);
		listView.setDropListener(this);

		// Tapping a path segment jumps to that path, and the drive button opens the storage list.
		pathNavigationView.setOnDriveListClickListener(new DrivePathNavigationView.OnDrivePathListener() {
			@Override
			public void onSegmentClicked(String name, int index) {
				navigateToPath(name);
			}

			@Override
			public void onDriveButtonClicked() {
				showDrivePopup();
			}
		});

		// The drag-and-drop setting is applied once; later changes to the setting need a new
		// panel.
		this.dragEnabled = ViewerSettings.getInstance().dragAndDropEnabled;
		listView.setEnableDragAndDrop(dragEnabled);

		// initState triggers the first directory load, and thumbnail options are built right
		// after.
		initState();
		initImageOptions();
	}

	/** 이미지 썸네일 로딩시 사용되는 옵션 설정 초기화 */
	private void initImageOptions() {
		// The null test on thumbOptions guards all three option sets, so they are built only once.
		if (thumbOptions == null) {
			// Thumbnails are cached in memory and on disk, and EXIF parameters are taken into
			// account when decoding.
			thumbOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
			videoThumbOptions = OptionsFactory.createVideoOptions();
			imageThumbOptions = OptionsFactory.createAudioOptions();
		}
	}

	/**
	 * Sets defaults, builds the sorter, attaches touch listeners, restores the saved path and
	 * loads it, then hides the pane's border and open-dir button.
	 */
	private void initState() {
		this.selectionMode = false;
		this.loading = false;
		this.showHiddenFiles = true;
		this.nameDisplayMode = ViewerSettings.getInstance().fileNameDisplayType;
		this.scrollHistory = new Stack();
		// 36 makes setSorter build sort code 32 with folders and files shown, in ascending order.
		this.viewMode = 36;
		this.sortAscending = true;
		this.showFolders = true;
		this.showFiles = true;
		this.rootDir = new File(File.separator);
		this.homeDir = new File(File.separator);
		// A default only; restoreLastPath below replaces it before the first load.
		this.currentDir = Environment.getExternalStorageDirectory();
		this.hiddenFileFilter = new HiddenFileFilter();

		setSorter(viewMode, sortAscending, showFolders, showFiles, false);
		// One listener serves both the list and the path bar, so touching either marks this pane
		// as the one in use.
		TouchListener listener = new TouchListener();
		listView.setOnTouchListener(listener);
		getPathView().setOnTouchListener(listener);
		// The saved path must be in currentDir before navigateTo loads it. The null lastPosition
		// means no entry is searched for on this first load.
		restoreLastPath();
		navigateTo(currentDir, null);

		listBorder.setVisibility(View.INVISIBLE);
		openDirButton.setVisibility(View.INVISIBLE);
		// Fades from opaque to clear over one second. setFillAfter keeps the button invisible
		// after the animation, while it still takes taps.
		fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeAnimation.setFillAfter(true);
		fadeAnimation.setDuration(1000);
	}

	/**
	 * Returns false, so the touch still reaches the list's own scrolling and click handling after
	 * the controller is told.
	 */
	class TouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			listener.onPanelTouched(self());
			return false;
		}
	};

	/**
	 * 선택된 파일들(및 position의 항목)을 SMB 항목으로 보내도록 액티비티에 전달한다
	 * 
	 * @param skydriveItem
	 * @param position
	 */
	public void pasteSelected(SmbFileItem skydriveItem, int position) {
		// Without an adapter there are no rows, so nothing is sent.
		if (fileAdapter == null) {
			return;
		}
		ArrayList<CachedImage> selectedItems = new ArrayList<CachedImage>();
		ArrayList<CachedImage> items = fileAdapter.getItems();
		if (items != null) {
			for (CachedImage image : items) {
				// selected marks a selected row. The item at position is added too, as a copy,
				// unless it is already selected. Rows are compared by identity, not by path.
				if (image.selected) {
					selectedItems.add(image);
				}
			}
			// getItem returns null for a position outside the rows, so an invalid drop position
			// sends nothing.
			CachedImage newImg = (CachedImage) fileAdapter.getItem(position);
			if (newImg != null) {
				boolean inFolder = false;
				for (int i = 0; i < selectedItems.size(); i++) {
					CachedImage image = selectedItems.get(i);
					if (image == newImg) {
						inFolder = true;
						break;
					}
				}
				if (!inFolder) {
					// The copy carries file, childCount, fileType and name, so the receiver sees
					// the dragged row as selected while the row's own selected flag stays
					// unchanged.
					CachedImage folder = new CachedImage(newImg.file);
					folder.selected = true;
					folder.childCount = newImg.childCount;
					folder.fileType = newImg.fileType;
					folder.name = newImg.name;
					selectedItems.add(folder);
				}
				if (selectedItems.size() > 0) {
					// The activity does the transfer; paneIndex tells it which pane the items come
					// from.
					activity.uploadFiles(selectedItems, skydriveItem, paneIndex);
				}
			}
		}
	}

	/**
	 * listview에서 선택된 파일들(및 fromPosition의 항목)을 toPosition 항목의 파일로 붙여넣는다
	 * 
	 * @param fromPosition
	 * @param toPosition
	 */
	@Override
	public void onRangeChanged(int fromPosition, int toPosition) {
		// Gathers the selected rows plus the row dragged from fromPosition, and pastes them into
		// the file of the row at toPosition. Example: rows 2 and 4 are selected and row 7 is
		// dropped on row 3, so rows 2, 4 and a copy of 7 go to row 3's file.
		if (fileAdapter == null) {
			return;
		}
		ArrayList<CachedImage> selectedItems = new ArrayList<CachedImage>();
		ArrayList<CachedImage> items = fileAdapter.getItems();
		if (items != null) {
			for (CachedImage image : items) {
				if (image.selected) {
					selectedItems.add(image);
				}
			}
			CachedImage fromImg = (CachedImage) fileAdapter.getItem(fromPosition);
			CachedImage toImg = (CachedImage) fileAdapter.getItem(toPosition);
			if (fromImg != null && toImg != null) {
				boolean inFolder = false;
				for (int i = 0; i < selectedItems.size(); i++) {
					CachedImage image = selectedItems.get(i);
					if (image == fromImg) {
						inFolder = true;
						break;
					}
				}
				if (!inFolder) {
					// Unlike pasteSelected, this copy sets only file and selected.
					CachedImage folder = new CachedImage(fromImg.file);
					folder.selected = true;
					selectedItems.add(folder);
				}
				if (selectedItems.size() > 0) {
					activity.pasteFiles(selectedItems, toImg.file, paneIndex);
				}
			}
		}
	}

	/**
	 * 리스트에서 아이템을 클릭한다
	 */
	protected void onListItemClick(ListView l, View v, final int position, long id) {
		// All failures here are logged rather than thrown out of the click handler.
		try {
			CachedImage image = (CachedImage) fileAdapter.getItem(position);
			if (image != null) {
				final File file = image.file;

				// A row whose file has vanished since listing is only logged.
				if (!file.exists()) {
					AppLog.logTrace(TAG, "Click on non-existing file " + file);
				} else if (selectionMode) {
					// In selection mode ".." still navigates. Every other row toggles its selected
					// flag, which marks it selected.
					if (image.entryType == TYPE_FOLDER && image.name.equals("..")) {
						AppLog.logWtf(TAG, "Proceeding to " + file);
						// Going back restores the parent's saved offset when one was pushed.
						// Otherwise the current values are kept.
						if (!scrollHistory.isEmpty()) {
							ScrollState scroll = (ScrollState) scrollHistory.pop();
							scrollPosition = scroll.position;
							scrollTop = scroll.offset;
						}
						navigateTo(file, currentDir);
					} else {
						// Toggling changes only the flag; the redraw below updates the checkbox
						// and title colour.
						if (file.isFile() || file.isDirectory()) {
							image.selected = !image.selected;
							fileAdapter.notifyDataSetChanged();
						}
					}
				} else {
					if (fileAdapter != null) {
						// clear(false) stops a load still running but keeps the rows. A folder
						// navigation then clears them fully, while a file open leaves the list as
						// it is.
						fileAdapter.clear(false);
					}
					if (image.entryType == TYPE_FOLDER) {
						AppLog.logWtf(TAG, "Proceeding to " + file);
						// Reset first so a pop can override it. For a subfolder the new folder
						// then opens at row 0, because lastPosition is the parent, which is not
						// listed inside it.
						resetScrollPosition();
						if (image.name.equals("..")) {
							if (!scrollHistory.isEmpty()) {
								ScrollState scroll = (ScrollState) scrollHistory.pop();
								scrollPosition = scroll.position;
								scrollTop = scroll.offset;
							}
						} else {
							// Saves where the parent list was before entering the subfolder, for
							// the matching pop on the way back.
							pushScrollPosition();
						}
						navigateTo(file, currentDir);
					} else {
						long curTime = System.currentTimeMillis();
						// A second file tap within one second of the last file open is ignored.
						if (curTime - lastClickTime < 1000) {
							return;
						}
						lastClickTime = curTime;
						openFile(image, image.file, 0);
					}
				}
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/**
	 * sdcard popup을 열기 위한 다이얼로그를 보여준다
	 */
	public void showDrivePopup() {
		// Nothing is shown when no storage volumes are known.
		if (ViewerSettings.storageVolumes.size() == 0) {
			return;
		}
		// Builds the drive dialog and its callback on first use only.
		showSystemDetailDialog();
		BitmapDrawable rootIcon = null;
		BitmapDrawable sdcard = null;
		BitmapDrawable phone = null;
		try {
			// Icon variant 2 when largeLayout is set, else 0.
			int type = largeLayout ? 2 : 0;
			rootIcon = (BitmapDrawable) activity.getResources().getDrawable(DialogHelper.getDataUsageIcon(type));
			sdcard = (BitmapDrawable) activity.getResources().getDrawable(DialogHelper.getSdStorageIcon(type));
			phone = (BitmapDrawable) activity.getResources().getDrawable(DialogHelper.getPhoneIcon72(type));
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		BitmapDrawable drive = null;
		for (int i = 0; i < ViewerSettings.storageVolumes.size(); i++) {
			if (i == 0) {
				File file = new File("/");
				if (file.exists() && file.canRead()) {
					SpannableStringBuilder item = new SpannableStringBuilder("/");
					// The root entry is added once, ahead of index 0, with id -1 so the callback
					// can tell it from a storageVolumes index.
					items.add(new ListItem(item, -1, rootIcon, null));
				}
			}
			File file = (File) ViewerSettings.storageVolumes.get(i);
			if (file.exists() && file.canRead()) {
				// The volume that matches primary external storage by canonical path gets the
				// sdcard icon; every other volume gets the phone icon.
				boolean sdcardDir = FileTypeDetector.isSameCanonicalPath(Environment.getExternalStorageDirectory(), file);
				drive = sdcardDir ? sdcard : phone;

				// Two-line label: the volume's folder name, then its full path.
				SpannableStringBuilder item = new SpannableStringBuilder(file.getName() + "\n" + file.getAbsolutePath());
				// Unreadable folders are skipped, but each entry keeps its storageVolumes index as
				// id, so the callback still resolves to the right folder.
				items.add(new ListItem(item, i, drive, null));
			}
		}

		detailDialog.setCallback(detailCallback);
		detailDialog.setItems(items);
		// The drive dialog carries no tag; the callback uses only the selected id.
		detailDialog.setTag(null);
		detailDialog.scrollToTop();
		detailDialog.show();
	}

	/**
	 * 파일을 다른 형식으로 여는 메뉴를 보여준다
	 * 
	 * @param image
	 */
	public void showOpenAsMenu(CachedImage image) {
		// Dismisses the menu that led here and builds a fresh dialog for the open-as choices.
		createContextMenu();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		items.add(new ListItem(activity.getString(R.string.popup_menitem_text), OPEN_AS_TEXT, null, null));
		items.add(new ListItem(activity.getString(R.string.popup_menitem_image), OPEN_AS_IMAGE, null, null));
		items.add(new ListItem(activity.getString(R.string.popup_menitem_audio), OPEN_AS_AUDIO, null, null));
		items.add(new ListItem(activity.getString(R.string.popup_menitem_video), OPEN_AS_VIDEO, null, null));
		contextMenu.setTitleText(image.name);
		contextMenu.setTitleVisible(true);
		contextMenu.setItems(items);
		// The row is stored as the tag so the shared menu callback can recover the target file.
		contextMenu.setTag(image);
		contextMenu.scrollToTop();
		contextMenu.show();
	}

	/** 화면 갱신 */
	public void refresh() {
		// Records the current position, which is never -1, so the reload of the same folder lands
		// where the user was. The loader is stopped here because navigateToDir skips stop() for
		// the same folder.
		if (currentDir != null) {
			imageLoader.stop();
			saveScrollPosition();
			navigateTo(currentDir, null);
		}
	}

	/**
	 * 하위 프로세스의 진행상황을 알리는 progressBar의 visibility를 설정한다
	 * 
	 * @param show
	 */
	public void setProgressVisible(boolean show) {
		// GONE rather than INVISIBLE, so the bar takes no layout space when hidden.
		if (show) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * 디렉토리내의 내용으로 이동한다
	 * 
	 * @param newDir
	 *            이동할 디렉토리
	 */
	public void navigateTo(File newDir, final File lastPosition) {
		// Never forces a reload; use navigateToDir to pass forceReload.
		navigateToDir(newDir, lastPosition, false);
	}

	/**
	 * Navigate to the given directory.
	 * 
	 * @param newDir
	 *            the directory to navigate to.
	 * @param lastPosition
	 *            when different from null, a file that was being looked at. The
	 *            view will be scrolled to that position in the directory, if it
	 *            is found.
	 */
	public void navigateToDir(File newDir, final File lastPosition, boolean forceReload) {
		// A null folder, such as a missing parent, shows a toast and leaves the current listing in
		// place.
		if (newDir == null) {
			Toasts.showResToastDuration(activity, R.string.msg_noexist_folder_noarg, 0);
			return;
		}
		// The controller and the local flag are both told that no load is pending.
		listener.setLoading(false);
		loading = false;

		// imageLoader.stop() is skipped when reloading the same directory.
		if (!newDir.equals(currentDir)) {
			imageLoader.stop();
		}

		// currentDir must be updated before the path text and the wrapper call below read it.
		currentDir = newDir;
		if (fileAdapter != null) {
			// clear(true) stops the old load task and drops its rows and bitmaps before the new
			// adapter replaces it.
			fileAdapter.clear(true);
		}
		// The adapter's constructor starts the directory load at once; lastPosition is the entry
		// to scroll to and highlight.
		fileAdapter = new FileListAdapter(currentDir, lastPosition);
		listView.setAdapter(fileAdapter);
		getPathView().setText(currentDir.getAbsolutePath());

		// When the activity has a wrapper, it is told the new path. Pane 1 passes true, and
		// forceReload is passed on only here.
		if (activity.findWrapper() != null) {
			activity.findWrapper().openPath(newDir, paneIndex == 1 ? true : false, forceReload);
		}
	}

	@Override
	public void onItemLoaded(int position) {
		// Opens the row's context menu, but never for the ".." row.
		if (fileAdapter != null) {
			CachedImage fci = (CachedImage) fileAdapter.getItem(position);
			if (fci != null) {
				if (!fci.name.equals("..")) {
					showContextMenu(fci);
				}
			}
		}
	}

	@Override
	public boolean isItemCached(int position) {
		// Always reports every position as cached.
		return true;
	}

	@Override
	public void onClear() {
		// onClear re-enables paging of the activity's view pager and onRelease disables it, so a
		// drag does not also swipe pages.
		if (activity.findWrapper() != null) {
			activity.findWrapper().getViewPager().setPagingEnabled(true);
		}
	}

	/**
	 * Returns an unmodifiable view over all adapter rows, selected or not, and callers filter by
	 * selected. Returns null when no adapter exists.
	 */
	public List getSelectedItems() {
		if (fileAdapter != null) {
			return Collections.unmodifiableList(fileAdapter.getItems());
		} else {
			return null;
		}
	}

	/**
	 * Current canonical path of the files shown.
	 * 
	 * @return the current canonical path.
	 */
	public String getCanonicalPath() {
		// Returns "" when no folder is set or resolving it fails; getCurrentPathText then falls
		// back to the absolute path.
		if (currentDir != null) {
			try {
				return currentDir.getCanonicalPath();
			} catch (IOException e) {
				AppLog.logThrowable(e);
				return "";
			}
		} else {
			return "";
		}
	}

	/**
	 * Current absolute path of the files shown.
	 * 
	 * @return the current absolute path.
	 */
	public String getAbsolutePath() {
		if (currentDir != null) {
			return currentDir.getAbsolutePath();
		}
		return "";
	}

	public DrivePathNavigationView getPathView() {
		return pathNavigationView;
	}

	public SmbFileListView self() {
		return this;
	}

	/**
	 * The canonical path resolves links and "..", so two routes to one folder give one text.
	 */
	public String getCurrentPathText() {
		String text = getCanonicalPath();
		if (TextUtils.isEmpty(text)) {
			text = getAbsolutePath();
		}
		return text;
	}

	@Override
	public void onRelease() {
		if (activity.findWrapper() != null) {
			activity.findWrapper().getViewPager().setPagingEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		// Only taps on the path bar are handled here.
		if (pathNavigationView == v) {
			showDrivePopup();
		}
	}

	/**
	 * A filter which accepts all files except hidden ones (names starting
	 * with ".").
	 */
	class HiddenFileFilter implements FileFilter {
		public HiddenFileFilter() {
		}

		@Override
		public boolean accept(File pathname) {
			String filename = pathname.getName();
			// An empty name is accepted, so "/" still passes. ".nomedia" is rejected and "a.txt"
			// is accepted.
			return filename == null || filename.length() < 1 || filename.charAt(0) != '.';
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================

	public int getPaneIndex() {
		return paneIndex;
	}

	public SmbDraggableListViewEx getListView() {
		return listView;
	}

	private PanelController listener;

	/**
	 * 상위 디렉토리로 이동한다
	 * 
	 * @return true if there was a parent to navigate to, false if the current
	 *         directory is the root directory.
	 */
	public boolean navigateUp() {
		try {
			// Both home and root are "/", so the pane cannot go above it; File.equals compares
			// path strings.
			if (homeDir.equals(currentDir) || rootDir.equals(currentDir)) {
				return false;
			}

			// Reset first so a popped history entry wins. When the history is empty, -1 lets the
			// load task scroll to the folder just left, since it is passed as lastPosition.
			resetScrollPosition();

			if (!scrollHistory.isEmpty()) {
				ScrollState scroll = (ScrollState) scrollHistory.pop();
				scrollPosition = scroll.position;
				scrollTop = scroll.offset;
			}
			// getParentFile can return null; navigateToDir then shows its toast and stays put.
			navigateTo(currentDir.getParentFile(), currentDir);
			return true;
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		return false;
	}

	public void reload() {
		// Empties the list without starting a new load; it stays empty until the next navigation.
		imageLoader.stop();
		if (fileAdapter != null) {
			fileAdapter.clear(true);
		}
	}

	/**
	 * 현재 디렉토리 / 파일리스트의 정보를 셋팅한다
	 * 
	 * @param editor
	 */
	public void savePath(SharedPreferences.Editor editor) {
		// A null folder stores a null string for the key.
		String path = null;
		if (currentDir != null) {
			path = currentDir.getAbsolutePath();
		}

		// restoreLastPath reads the same two keys from the activity's private preferences, so the
		// editor must come from that store to round-trip, and the caller must commit it.
		if (paneIndex == 1) {
			editor.putString("left_path", path);
		} else {
			editor.putString("right_path", path);
		}
	}

	public PanelController getPanelController() {
		return listener;
	}

	/** 저장된 현재 경로를 리스토어 시킨다 */
	private void restoreLastPath() {
		SharedPreferences saved = activity.getPreferences(Activity.MODE_PRIVATE);
		String path = null;
		if (paneIndex == 1) {
			path = saved.getString("left_path", null);
		} else {
			path = saved.getString("right_path", null);
		}

		// A missing or empty saved value falls back to primary external storage.
		if (TextUtils.isEmpty(path)) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		// The path is not checked here. The adapter logs a missing or non-folder path and shows no
		// entries.
		currentDir = new File(path);
	}

	private void pushScrollPosition() {
		// Records the first visible row and its top offset. For example, row 12 scrolled 30 px up
		// is pushed as (12, -30).
		int e = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		int top = 0;
		if (v != null) {
			top = v.getTop();
		}
		scrollHistory.push(new ScrollState(e, top));
	}

	/**
	 * 소트 형태 / 옵션에 따라서 FileSorter객체를 생성해 셋팅한다
	 * 
	 * @param sorting
	 * @param ascending
	 * @param dirs
	 * @param files
	 * @param showHidden
	 */
	private void setSorter(int sorting, boolean ascending, boolean dirs, boolean files, boolean showHidden) {
		// Codes 32..35 are passed through with the given flags, except 35, which always includes
		// folders. 36 builds code 32 with folders and files, ascending, ignoring the arguments.
		// Any other code keeps the previous sorter.
		switch (sorting) {
		case 32:
			sorter = FileSorter.createSorter(32, dirs, files, ascending);
			break;
		case 33:
			sorter = FileSorter.createSorter(33, dirs, files, ascending);
			break;
		case 34:
			sorter = FileSorter.createSorter(34, dirs, files, ascending);
			break;
		case 35:
			sorter = FileSorter.createSorter(35, true, files, ascending);
			break;
		case 36:
			sorter = FileSorter.createSorter(32, true, true, true);
			break;
		default:
			return;
		}
	}

	private void createContextMenu() {
		// The old dialog is dismissed before a new one is made; a failure to dismiss is only
		// logged.
		if (contextMenu != null) {
			try {
				contextMenu.dismiss();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}

		// The callback is made once and shared by all later dialogs.
		if (menuCallback == null) {
			menuCallback = new ResultCallback() {
				public void onResult(Integer action) {
					// Each menu result first records the list position, so a follow-up refresh
					// returns to it.
					saveScrollPosition();
					// A null action means the menu closed with no choice.
					if (action == null) {
						contextMenu.clear();
						return;
					}
					long curTime = System.currentTimeMillis();
					// Actions within 500 ms of the last action or file open are dropped.
					if ((curTime - lastClickTime) < 500) {
						return;
					}
					lastClickTime = curTime;

					// Group check on the 0xF0 bits: 16 covers ids 19..31 and 80 covers 80..92. For
					// example 92 is 0x5C, and 0x5C & 0xF0 is 0x50, which is 80.
					if ((action & 0x00f0) == 16 || (action & 0x00f0) == 80) {
						CachedImage image = (CachedImage) contextMenu.getTag();
						if (ACTION_DELETE == action) {
							activity.moveToTrash(image);
						} else if (ACTION_RENAME == action) {
							activity.renameLocal(image, true, null);
						} else if (ACTION_EXTRACT_ZIP == action) {
							openFile(image, image.file, action);
						} else if (ACTION_SEND_IMAGE == action) {
							openFile(image, image.file, action);
						} else if (ACTION_SEND_ALL_FILES == action) {
							openFile(image, image.file, action);
						} else if (ACTION_SEETHRU_FILELIST == action) {
							openFile(image, image.file, action);
						} else if (ACTION_DETAIL == action) {
							activity.showDetails(image);
						} else if (ACTION_OPEN_AS == action) {
							// Returns before the final clear, because contextMenu now refers to
							// the new open-as dialog, which that clear would empty.
							contextMenu.clear();
							showOpenAsMenu(image);
							return;
						} else if (ACTION_SEE_HEX == action) {
							openFile(image, image.file, action);
						} else if (ACTION_IMAGE_RESIZE == action) {
							openFile(image, image.file, action);
						} else if (ACTION_OPEN_COMIC == action) {
							openFile(image, image.file, action);
						} else if (ACTION_MULTI_SELECT == action) {
							activity.toggleSelectMode();
						}
					} else if ((action & 0x00f0) == 64) {
						// "open as" actions
						CachedImage image = (CachedImage) contextMenu.getTag();
						openFile(image, image.file, action);
					}
					contextMenu.clear();
				}

				@Override
				public void run(Object action) {
					onResult((Integer) action);
				}
			};
		}

		// The shared callback is attached to each new dialog, and the window asks for a left-icon
		// feature.
		contextMenu = new FCContextMenuDialog(activity, null, menuCallback);
		contextMenu.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}

	public void sendFiles(CachedImage image, boolean allSelected) {
		// Nothing is sent when the activity is missing or closing.
		if (activity == null) {
			return;
		} else if (activity.isFinishing()) {
			return;
		}

		// getSelectedItems returns every row; selection is the selected flag checked below.
		List selectedItems = getSelectedItems();
		if (selectedItems == null || selectedItems.size() == 0) {
			return;
		}

		ArrayList<String> uriList = new ArrayList<String>();
		StringBuilder callbackStr = new StringBuilder();
		String title = null;
		if (allSelected) {
			title = activity.getString(R.string.popup_menitem_sendto_all);
		} else {
			title = activity.getString(R.string.popup_menitem_sendto);
		}
		callbackStr.append(activity.getString(R.string.msg_sendall_selected_files) + "\n");

		// Only selected non-folder rows are shared. Names go into the message for the first 200,
		// but every path is collected. For example, 250 selected files give 200 names, then
		// "...more...", and all 250 files are shared.
		for (int i = 0; i < selectedItems.size(); i++) {
			CachedImage cacheInfo = (CachedImage) selectedItems.get(i);
			if (cacheInfo.selected && !cacheInfo.file.isDirectory()) {
				if (uriList.size() < 200) {
					callbackStr.append(cacheInfo.file.getName() + "\n");
				}
				uriList.add(cacheInfo.file.getAbsolutePath());
			}
		}
		// The row the menu was opened on is added when it is a file not already included, so
		// sending one file needs no prior selection.
		if (image != null && !image.file.isDirectory()) {
			if (!uriList.contains(image.file.getAbsolutePath())) {
				callbackStr.append(image.file.getName() + "\n");
				uriList.add(image.file.getAbsolutePath());
			}
		}

		// An empty result shows a toast and opens no dialog.
		if (uriList.size() == 0) {
			String msg = activity.getString(R.string.msg_noselect_file);
			Toasts.showToastDuration(activity, msg, 0);
			return;
		} else if (uriList.size() >= 200) {
			callbackStr.append("...more...\n");
		}

		// The collected paths are turned back into File objects for the share dialog.
		ArrayList<File> files = new ArrayList<File>();
		for (int i = 0; i < uriList.size(); i++) {
			files.add(new File(uriList.get(i)));
		}
		new ShareAppDialog(activity, files, allSelected).showDialog(title, callbackStr.toString());
	}

	private void saveScrollPosition() {
		// Captures the live position, unlike resetScrollPosition, which marks it unset.
		scrollPosition = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		scrollTop = (v == null) ? 0 : v.getTop();
	}

	private void resetScrollPosition() {
		// -1 marks the position as unset for the next load; see the load task's match rules.
		scrollPosition = -1;
		scrollTop = 0;
	}

	private void showContextMenu(CachedImage image) {
		createContextMenu();
		ArrayList<ListItem> items = new ArrayList<ListItem>();

		// Delete, rename and details are offered for every row; open-as and the two send items are
		// only for files.
		items.add(new ListItem(activity.getString(R.string.popup_menitem_delete), ACTION_DELETE, null, null));
		items.add(new ListItem(activity.getString(R.string.popup_menitem_rename), ACTION_RENAME, null, null));
		items.add(new ListItem(activity.getString(R.string.popup_menitem_detail), ACTION_DETAIL, null, null));
		if (image.entryType == TYPE_FILE) {
			items.add(new ListItem(activity.getString(R.string.popup_menitem_openas), ACTION_OPEN_AS, null, null));
			items.add(new ListItem(activity.getString(R.string.popup_menitem_sendto), ACTION_SEND_IMAGE, null, null));
			items.add(new ListItem(activity.getString(R.string.popup_menitem_sendto_all), ACTION_SEND_ALL_FILES, null, null));
		}
		// Archive-group and APK codes get extract. A fixed set of codes also gets a content view,
		// and all of those except 86 get the comic viewer.
		if ((image.fileType & 0x00f0) == TYPE_ARCHIVE || image.fileType == TYPE_APK) {
			items.add(new ListItem(activity.getString(R.string.popup_menitem_extractzip), ACTION_EXTRACT_ZIP, null, null));
			if (image.fileType == 80 || image.fileType == 85 || image.fileType == 86 || image.fileType == 82 || image.fileType == 92 || image.fileType == 93 || image.fileType == TYPE_APK || image.fileType == 81) {
				items.add(new ListItem(activity.getString(R.string.popup_menitem_see_content_zip), ACTION_SEETHRU_FILELIST, null, null));
				if (image.fileType != 86) {
					items.add(new ListItem(activity.getString(R.string.popup_menitem_open_comic), ACTION_OPEN_COMIC, null, null));
				}
			}
		}

		// Files get the hex viewer, and image-group files also get resize and the comic viewer.
		if (image.entryType == TYPE_FILE) {
			items.add(new ListItem(activity.getString(R.string.popup_menitem_hexviewer), ACTION_SEE_HEX, null, null));
			if ((image.fileType & 0x00f0) == TYPE_IMAGE) {
				items.add(new ListItem(activity.getString(R.string.popup_menitem_imgresize), ACTION_IMAGE_RESIZE, null, null));
				items.add(new ListItem(activity.getString(R.string.popup_menitem_open_comic), ACTION_OPEN_COMIC, null, null));
			}
		}
		items.add(new ListItem(activity.getString(R.string.menu_item_multisel), ACTION_MULTI_SELECT, null, null));

		contextMenu.setTitleText(image.name);

		// Title icon: an image file shows its loaded bitmap or the generic image icon, other files
		// show their type icon, and rows that are neither file nor folder show the unknown icon.
		// Folders get none.
		BitmapDrawable bd = null;
		if (image.entryType == TYPE_FILE) {
			if ((image.fileType & 0x00f0) == TYPE_IMAGE) {
				if (image.bitmap != null) {
					bd = new BitmapDrawable(image.bitmap);
				} else {
					bd = iconCache.imgIcon;
				}
			} else {
				bd = iconCache.getIconDrawable(image.fileType);
			}
		} else if (image.entryType != TYPE_FOLDER) {
			bd = iconCache.unknownIcon;
		}

		contextMenu.setTitleVisible(true);
		contextMenu.setItems(items);
		contextMenu.setTag(image);
		contextMenu.scrollToTop();
		contextMenu.show();
		// The dialog draws its own title bar, so the icon goes to its logo view.
		((ImageView) contextMenu.findViewById(R.id.logo)).setImageDrawable(bd);
	}

	private void showSystemDetailDialog() {
		// Built once; later calls reuse the dialog and its callback.
		if (detailDialog != null) {
			return;
		}

		if (detailCallback == null) {
			detailCallback = new ResultCallback() {
				public void onResult(Integer level) {
					if (level == null) {
						return;
					}
					try {
						File newFile = null;
						// -1 is the id showDrivePopup gives the "/" entry; any other value is an
						// index into storageVolumes. Out-of-range, missing or non-directory targets
						// are ignored.
						if (level == -1) {
							newFile = new File("/");
						} else if (level < ViewerSettings.storageVolumes.size()) {
							newFile = (File) ViewerSettings.storageVolumes.get(level);
						} else {
							return;
						}

						if (newFile == null) {
							return;
						}
						if (!newFile.exists()) {
							return;
						}
						if (!newFile.isDirectory()) {
							return;
						}
						// Resetting with a null lastPosition makes the chosen drive open at row 0.
						resetScrollPosition();
						navigateTo(newFile, null);
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}

				@Override
				public void run(Object result) {
					onResult((Integer) result);
				}
			};
		}

		detailDialog = new SystemDetailDialog(activity, null, detailCallback);
		detailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}

	public void deselectAll(Context ctx) {
		// With no adapter, nothing changes and no toast is shown.
		if (fileAdapter != null) {
			fileAdapter.deselectAll();
			fileAdapter.notifyDataSetChanged();
			Toasts.showToastDuration(ctx, ctx.getString(R.string.deselect_all), 0);
		}
	}

	public void selectAll(Context ctx) {
		if (fileAdapter != null) {
			// selectAll skips the ".." row, so it is never part of a send or paste.
			fileAdapter.selectAll();
			fileAdapter.notifyDataSetChanged();
			Toasts.showToastDuration(ctx, ctx.getString(R.string.select_all), 0);
		}
	}

	private void openFile(CachedImage image, final File file, int action) {
		// Recorded before dispatch, for every action including plain opens.
		lastAction = action;
		lastModifiedTime = file.lastModified();
		lastActionTime = System.currentTimeMillis();

		switch (action) {
		case ACTION_SEND_IMAGE:
			sendFiles(image, false);
			break;
		case ACTION_SEND_ALL_FILES:
			sendFiles(image, true);
			break;
		case ACTION_SEETHRU_FILELIST:
			activity.previewLocal(image, file);
			break;
		case ACTION_EXTRACT_ZIP:
			activity.unzipLocal(image, file);
			break;
		// The hex, resize and comic screens receive the row's absolutePath as an intent extra, not
		// the file argument.
		case ACTION_SEE_HEX: {
			Intent intent = new Intent(activity, HexViewerActivity.class);
			intent.putExtra("filepath", image.absolutePath);
			activity.startActivity(intent);
			break;
		}
		case ACTION_IMAGE_RESIZE: {
			Intent intent = new Intent(activity, ImagePreViewActivity.class);
			intent.putExtra("imagepath", image.absolutePath);
			activity.startActivity(intent);
			break;
		}
		case ACTION_OPEN_COMIC: {
			Intent intent = new Intent(activity, ComicViewerFastActivity.class);
			intent.putExtra("imagepath", image.absolutePath);
			activity.startActivity(intent);
			break;
		}
		case OPEN_AS_TEXT:
			FileIntentUtils.openTextPlain(activity, file, false);
			break;
		case OPEN_AS_IMAGE:
			FileIntentUtils.openImage(activity, file, false);
			break;
		case OPEN_AS_AUDIO:
			FileIntentUtils.openAudioFile(activity, file, false);
			break;
		case OPEN_AS_VIDEO:
			FileIntentUtils.openVideo(activity, file, true);
			break;
		}

		// Action 0 is a plain open. The switch above matches none of its cases, and the handler is
		// chosen from the type code in fileType.
		if (action == 0) {
			// Specific codes are matched before the group tests. 96 and 97 fall in the office
			// group (0x60) but reach the text viewer, because the cases catch them first.
			switch (image.fileType) {
			case 32:
				FileIntentUtils.openFlashFile(activity, file, false);
				break;
			case 96:
			case 97:
				FileIntentUtils.openTextPlain(activity, file, false);
				break;
			default:
				// Group tests mask the low nibble: (fileType & 0xF0) == 0x10 holds for every fileType
				// from 16 to 31.
				if ((image.fileType & 0x00f0) == TYPE_IMAGE) {
					FileIntentUtils.openImage(activity, file, false);
				} else if ((image.fileType & 0x00f0) == TYPE_AUDIO) {
					FileIntentUtils.openAudioFile(activity, file, false);
				} else if ((image.fileType & 0x00f0) == TYPE_VIDEO) {
					FileIntentUtils.openVideo(activity, file, false);
				} else if ((image.fileType & 0x00f0) == TYPE_ARCHIVE) {
					activity.unzipLocal(image, file);
				} else if ((image.fileType & 0x00f0) == TYPE_OFFICE) {
					FileIntentUtils.openOfficeFile(activity, file, image.fileType, false);
				} else if (image.fileType == 33) {
					FileIntentUtils.openPdf(activity, file, false);
				} else if (image.fileType == TYPE_APK) {
					FileIntentUtils.openApkInstaller(activity, file, false);
				} else if (image.fileType == 36) {
					FileIntentUtils.openFile(activity, file, false);
				} else {
					// Files with no known handler go to the chooser, except code files when
					// openWithText is set, which get an encoding check first.
					if (StringUtils.isNotEmpty(image.extension) && FileIntentUtils.isCodeFile(image.extension)) {
						if (!ViewerSettings.getInstance().openWithText) {
							FileIntentUtils.openWithChooser(activity, file, false);
						} else {
							activity.checkEncoding(file);
						}
					} else {
						FileIntentUtils.openWithChooser(activity, file, false);
					}
				}
			}
		}
	}

	public void setFocused(boolean focused) {
		// The focus border drawable is shown while focused; otherwise the border is hidden and
		// reset to the plain drawable.
		if (focused) {
			listBorder.setVisibility(View.VISIBLE);
			listBorder.setBackgroundResource(R.drawable.fc_listview_focus_border);
		} else {
			listBorder.setVisibility(View.INVISIBLE);
			listBorder.setBackgroundResource(R.drawable.fc_listview_border);
		}
	}

	public void setSelectionMode(boolean enabled) {
		// Leaving selection mode clears every row's flag. fileAdapter must already exist, since it
		// is used without a check.
		this.selectionMode = enabled;
		if (!enabled) {
			fileAdapter.deselectAll();
		}
		fileAdapter.notifyDataSetChanged();
	}

	void navigateToPath(String loc) {
		// The path is made absolute, so a segment like "storage" becomes "/storage".
		loc = StringUtils.trimTrailingChar(loc, File.separatorChar);
		if (!loc.startsWith(File.separator)) {
			loc = File.separator + loc;
		}
		resetScrollPosition();
		// currentDir is passed as lastPosition, so jumping to the direct parent highlights and
		// scrolls to the folder just left; a higher ancestor has no matching entry.
		navigateTo(new File(loc), currentDir);
	}

	public void setActive(boolean active) {
		// Active shows the green path border, the list border and the open-dir button, then fades
		// the button out.
		if (active) {
			pathNavigationView.setBorderColor(Color.GREEN);
			listBorder.setVisibility(View.VISIBLE);
			openDirButton.setVisibility(View.VISIBLE);
			if (!navVisible) {
				openDirButton.clearAnimation();
				openDirButton.startAnimation(fadeAnimation);
			}
		} else {
			pathNavigationView.clearBorder();
			listBorder.setVisibility(View.INVISIBLE);
			openDirButton.setVisibility(View.INVISIBLE);
			openDirButton.clearAnimation();
		}
		// Stored so a repeat call with true does not restart the fade.
		navVisible = active;
	}

	public void refreshAdapter() {
		// setLoading(true) makes the next getCount issue one more change notification.
		if (fileAdapter != null) {
			fileAdapter.notifyDataSetChanged();
			fileAdapter.setLoading(true);
		}
	}

	// ===========================================================
	// Inner classes
	// ===========================================================

	private abstract class BaseFileAdapter extends BaseAdapter {
		/**
		 * Each adapter keeps its own folder, separate from the panel's currentDir.
		 */
		protected File currentDir;
		protected ArrayList items;
		/**
		 * Filled by the load task and appended to items only when the load completes.
		 */
		protected ArrayList newItems;
		protected DirectoryLoadTask loadTask;
		/**
		 * Background colour for rows flagged matched.
		 */
		protected int sortType = Constants.selectionColor;
		protected boolean previousIsFile;
		/**
		 * Entry to locate during the load; set to null once found, so only the first name match is
		 * used.
		 */
		protected File pendingSelection;
		/**
		 * Set by clear; the load task checks its own cancelled flag instead.
		 */
		protected boolean stopped;
		/**
		 * When true, the next getCount clears it and calls notifyDataSetChanged once.
		 */
		protected AtomicBoolean loadingFlag = new AtomicBoolean(false);

		public void setLoading(boolean loading) {
			loadingFlag.set(loading);
		}
	}

	private class FileListAdapter extends BaseFileAdapter {
		private int selectedPos;
		private int highlightColor;

		public FileListAdapter(File start, File filePositionToSet) {
			// Whether the target is a file chooses which branch of the load task may match it.
			if (filePositionToSet != null) {
				previousIsFile = filePositionToSet.isFile();
			}

			stopped = false;
			items = new ArrayList(150);
			newItems = new ArrayList(150);
			selectedPos = 0;

			AppLog.logWtf(TAG, paneIndex + "->showDirectory( " + start + " )");
			this.currentDir = start;
			this.pendingSelection = filePositionToSet;

			// A missing path or a non-folder yields an empty list with the progress bar hidden,
			// and no load task starts.
			if (!start.exists()) {
				AppLog.logTrace(TAG, "Attepted traversing to non-existing path: " + start);
				setProgressVisible(false);
				return;
			} else if (!currentDir.isDirectory()) {
				AppLog.logTrace(TAG, "Attempted traversing to non-directory path: " + start);
				setProgressVisible(false);
				return;
			}

			// The ".." row points at the parent folder and is left out at homeDir. It is added
			// before loading, so it stays first.
			if (!homeDir.equals(currentDir)) {
				items.add(new CachedImage(currentDir.getParentFile(), TYPE_FOLDER, 0, true, ".."));
			}
			// Title colour for selected rows while selection mode is on.
			highlightColor = Color.parseColor("#fda226");
			// restoreScroll true makes the task scroll after merging.
			loadTask = new DirectoryLoadTask(listView, this, true);
			loadTask.startTask(new Void[] { null });
		}

		public void clear(boolean deselect) {
			// Stops the load task. With deselect it also drops bitmaps and all rows, both shown
			// and pending.
			stopped = true;
			if (loadTask != null) {
				loadTask.stopTask();
			}
			if (deselect) {
				try {
					Iterator it = items.iterator();
					while (it.hasNext()) {
						Object o = it.next();
						CachedImage fci = (CachedImage) o;
						fci.bitmap = null;
					}
					items.clear();
					newItems.clear();
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
			// Makes the next getCount notify, so the list redraws after the change.
			setLoading(true);
		}

		public ArrayList getItems() {
			return this.items;
		}

		public void selectAll() {
			Iterator<CachedImage> it = items.iterator();
			while (it.hasNext()) {
				CachedImage image = it.next();
				if (image.entryType == TYPE_FOLDER && image.name.equals("..")) {
					continue;
				}
				image.selected = true;
			}
		}

		public void deselectAll() {
			Iterator it = items.iterator();
			while (it.hasNext()) {
				CachedImage fci = (CachedImage) it.next();
				fci.selected = false;
			}
		}

		@Override
		public int getCount() {
			// A one-shot refresh: the flag is cleared before notifying, so a nested getCount does
			// not notify again.
			if (loadingFlag.get()) {
				loadingFlag.set(false);
				this.notifyDataSetChanged();
			}
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null outside 0..size-1; click, menu and drop handlers rely on this.
			if (items != null && items.size() > position && position >= 0) {
				return items.get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		/**
		 * 리스트 아이템의 뷰를 만든다
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			View itemLayout = null;
			ViewHolder holder = null;
			// Rows are inflated only when no recycled view is offered; the holder caches their
			// child views in the tag.
			if (convertView == null) {
				itemLayout = (ViewGroup) inflater.inflate(R.layout.fc_main_list_item, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) itemLayout.findViewById(R.id.row_image);
				holder.topText = (TextView) itemLayout.findViewById(R.id.top_view);
				holder.bottomText = (TextView) itemLayout.findViewById(R.id.bottom_view);
				holder.checkBox = (ImageView) itemLayout.findViewById(R.id.checkIv);
				holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Taken from the first row so recycled rows can be reset to the default colours.
				if (textColors == null) {
					textColors = holder.topText.getTextColors();
				}
				itemLayout.setTag(holder);
			} else {
				itemLayout = (RelativeLayout) convertView;
				holder = (ViewHolder) convertView.getTag();
			}

			CachedImage image = (CachedImage) getItem(position);
			if (image != null) {
				// Type details are computed once per row, when it is first drawn.
				image.position = position;
				// Type details are filled in lazily, only while filled is false.
				if (!image.filled) {
					FileTypeDetector.fillFileItem(activity, image, true, nameDisplayMode);
				}

				// Recycled views keep old backgrounds, so each case sets or clears it. matched
				// uses sortType and dropTarget uses gray.
				if (image.matched) {
					itemLayout.setBackgroundColor(sortType);
				} else if (image.dropTarget) {
					itemLayout.setBackgroundColor(Color.GRAY);
				} else {
					if (itemLayout.getBackground() != null) {
						itemLayout.setBackgroundDrawable(null);
					}
				}

				String item = image.name;
				holder.topText.setText(item);
				// Every bind resets the title colour, so a highlight from a recycled row does not
				// carry over.
				if (textColors != null) {
					if (selectionMode && image.selected) {
						holder.topText.setTextColor(highlightColor);
					} else {
						holder.topText.setTextColor(textColors);
					}
				}

				// The position is stored under the default tag and under the image loader's key.
				holder.icon.setTag(position);
				holder.icon.setTag(R.id.thumbImageUniversalLoader, position);
				if (image.entryType == TYPE_FILE) {
					// The type icon is set first and stays until a thumbnail replaces it.
					iconCache.showIcon(holder.icon, image.fileType);
					if (((image.fileType & 0x00f0) == TYPE_IMAGE)) {
						if (image.bitmap != null) {
							holder.icon.setImageBitmap(image.bitmap);
						} else if (image.fileType != 21 && (image.fileType != 16 || image.file.length() <= (1024 * 1024))) {
							// no thumbnail for type 21, nor for type 16 over 1 MB
							Uri thumbUri = Uri.fromFile(image.file);
							imageLoader.displayImage(thumbUri.toString(), holder.icon, thumbOptions, null);
						}
					} else if ((image.fileType & 0x00f0) == TYPE_AUDIO) {
						if (image.bitmap != null) {
							holder.icon.setImageBitmap(image.bitmap);
						} else {
							Uri thumbUri = Uri.fromFile(image.file);
							imageLoader.displayImage(thumbUri.toString(), holder.icon, imageThumbOptions, null);
						}
					} else if ((image.fileType & 0x00f0) == TYPE_VIDEO) {
						// Video rows always go through the image loader with the video options.
						if (videoThumbOptions != null) {
							Uri thumbUri = Uri.fromFile(image.file);
							imageLoader.displayImage(thumbUri.toString(), holder.icon, videoThumbOptions, null);
						}
					} else if (image.fileType == TYPE_APK) {
						if (image.drawable != null) {
							holder.icon.setImageDrawable(image.drawable);
						} else {
							// APK rows use a preloaded drawable when present, or else ask the
							// loader for their file.
							imageLoader.displayImage(Uri.fromFile(new File(image.absolutePath)).toString(), holder.icon, thumbOptions, null);
						}
					}
					holder.bottomText.setText(image.title);
					holder.bottomText.setVisibility(View.VISIBLE);
				} else if (image.entryType == TYPE_FOLDER) {
					if (image.name.equals("..")) {
						// The ".." row has the up icon and an empty second line.
						holder.icon.setImageDrawable(upIcon);
						holder.bottomText.setText("");
						holder.bottomText.setVisibility(View.VISIBLE);
					} else {
						holder.icon.setImageDrawable(folderIcon);
						holder.bottomText.setText(image.title);
						holder.bottomText.setVisibility(View.VISIBLE);
						// A highlighted folder, the one just left, gets its own title colour,
						// which overrides the selection highlight set above.
						if (image.highlighted) {
							holder.topText.setTextColor(0xffc0aa2c);
						}
					}
				} else {
					holder.icon.setImageDrawable(iconCache.unknownIcon);
					holder.bottomText.setVisibility(View.INVISIBLE);
				}

				// Rows flagged hideCheckbox never show a checkbox, even in selection mode.
				if (selectionMode && !image.hideCheckbox) {
					holder.checkBox.setVisibility(View.VISIBLE);
					if (image.selected) {
						holder.checkBox.setImageDrawable(selectOnIcon);
					} else {
						holder.checkBox.setImageDrawable(selectOffIcon);
					}
				} else {
					holder.checkBox.setVisibility(View.GONE);
				}
			}
			return itemLayout;
		}

	}

	/**
	 * Caches the row's four child views so recycled rows skip findViewById.
	 */
	class ViewHolder {
		private ImageView icon;
		private TextView topText;
		private TextView bottomText;
		private ImageView checkBox;
	}

	private class DirectoryLoadTask extends CommonTask<Void, Void, Void> {
		/**
		 * The task keeps its own references to the list and the adapter it fills.
		 */
		ListView listView;
		BaseFileAdapter adapter;
		boolean restoreScroll;
		boolean cancelled;

		public DirectoryLoadTask(ListView list, BaseFileAdapter adapter, boolean restoreScroll) {
			this.listView = list;
			this.adapter = adapter;
			this.restoreScroll = restoreScroll;
		}

		/**
		 * Requests cancellation without interrupting and sets cancelled, which the listing loop
		 * checks after each entry.
		 */
		public void stopTask() {
			if (!cancelled) {
				cancel(false);
				cancelled = true;
			}
		}

		@Override
		protected void onCancelled() {
			// Hides the progress bar when a load is cancelled.
			setProgressVisible(false);
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setProgressVisible(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				File[] files = null;
				// The hidden-file filter applies only when showHiddenFiles is false.
				if (showHiddenFiles) {
					files = adapter.currentDir.listFiles();
				} else {
					files = adapter.currentDir.listFiles(hiddenFileFilter);
				}
				// A null or empty listing adds nothing; the completion step still runs, leaving
				// only the ".." row.
				if (files == null || files.length == 0) {
					return null;
				}

				if (cancelled) {
					return null;
				}
				// Sorting first means position follows the sorted order.
				sorter.sortFiles(files);

				int position = 0, numn = files.length;
				for (int i = 0; i < numn; i++) {
					File file = files[i];

					CachedImage image = new CachedImage(file);
					if (file.isFile()) {
						image.entryType = TYPE_FILE;
						if (adapter.pendingSelection != null) {
							if (adapter.previousIsFile && adapter.pendingSelection.getName().equals(image.name)) {
								// The match applies only while the position is unset (-1, 0). A
								// popped history entry such as (12, -30) wins, while after a reset
								// the matched index is used.
								if (scrollPosition == -1 && scrollTop == 0) {
									scrollPosition = position;
									scrollTop = 0; // 이렇게 줘야지 전에 설정했던 값이
													// 있다 해도 초기화됨
								}
								adapter.pendingSelection = null;
							}
						}
					} else if (file.isDirectory()) {
						image.entryType = TYPE_FOLDER;
						// Counts each folder's children during the load, for its row.
						FileTypeDetector.countChildren(activity, image);
						if (adapter.pendingSelection != null) {
							// Directory counterpart of the file match above. It finds the folder
							// just left, since navigateUp and ".." pass currentDir as
							// lastPosition. It sets highlighted, which getView turns into a distinct
							// title color.
							if (!adapter.previousIsFile && adapter.pendingSelection.getName().equals(image.name)) {
								// here is you want highlight your item
								image.highlighted = true;
								if (scrollPosition == -1 && scrollTop == 0) {
									scrollPosition = position;
									scrollTop = 0; // 이렇게 줘야지 전에 설정했던 값이
													// 있다 해도 초기화됨
								}
								adapter.pendingSelection = null;
							}
						}
					}
					// Rows go to newItems, not items, so the shown list does not change until the
					// load completes.
					adapter.newItems.add(image);
					position++;
					if (cancelled) {
						return null;
					}
				}
			} catch (Exception e) {
				// Any failure marks the task cancelled, so the completion step discards the
				// partial rows.
				this.cancelled = true;
				AppLog.logThrowable(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			setProgressVisible(false);
			// A stopped or failed load merges nothing; the new adapter's own load replaces it.
			if (this.cancelled || this.isCancelled()) {
				return;
			}

			// New rows are appended after the ".." row added in the constructor.
			adapter.items.addAll(adapter.newItems);
			adapter.notifyDataSetChanged();
			adapter.setLoading(true);
			if (restoreScroll) {
				// -1 is clamped to row 0. The same scroll is applied again 100 ms later, unless
				// the activity is finishing.
				listView.setSelectionFromTop(scrollPosition >= 0 ? scrollPosition : 0, scrollTop);
				listView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (activity.isFinishing()) {
							return;
						}
						listView.setSelectionFromTop(scrollPosition >= 0 ? scrollPosition : 0, scrollTop);
					}
				}, 100);
			}
			AppLog.logDebug(TAG, "[move] mOldScrollPos=" + scrollPosition + ",mOldListTop=" + (-scrollTop));
		}
	}
}
