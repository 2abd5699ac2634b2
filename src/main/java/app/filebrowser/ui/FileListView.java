/*
 * Drives one pane of a two-pane folder comparison screen. Each instance binds to the left (side 1)
 * or right widgets of the activity, lists a directory into a DraggableListViewEx, and reports
 * touches, drops and navigation back to the activity and its CompareSelection. Every navigation
 * goes through showDirectory and loadDirectory, which replace the FileAdapter. Each new adapter
 * starts a ListingTask that lists, sorts and classifies the entries, then appends them to the
 * adapter's items. Scroll position travels in savedPosition and savedTop: goBackPageInit sets a
 * -1/0 marker, historyStack restores earlier positions, and the task may choose the row of the
 * requested entry. Checked rows feed drag-and-drop and paste, which hand the set to the activity's
 * onDropFiles.
 */
package app.filebrowser.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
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
import android.widget.Toast;

import fc.app.FolderCompare;
import fc.control.DraggableListViewEx;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import app.bitmapcache.Constants;
import app.bitmapcache.ScrollState;
import app.bitmapcache.ViewerSettings;
import callback.ResultCallback;
import app.dialog.DialogHelper;
import app.dialog.ListItem;
import app.filebrowser.copymove.CacheCallback;
import app.filebrowser.copymove.CachedImage;
import app.filelist.task.FileSorter;
import fileutil.FilePathUtil;
import imageoptions.OptionsFactory;
import org.dalvero.zipperplus.R;
import org.test.flashtest.sdcardstatus.ui.custom.DrivePathNavigationView;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileTypeDetector;
import org.test.flashtest.util.IconSet;
import org.test.flashtest.util.Toasts;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Controller for one pane. It registers itself with its list as the drop listener and file list
 * view, and with the path view as the click listener, so list drag events arrive here through the
 * CacheCallback methods.
 */
public class FileListView implements View.OnClickListener, CacheCallback {
	private final String tag = "FileListView2";

	// click 이벤트 처리 리스너
	CompareSelection listener;
	/**
	 * Owning screen. While its resultShown flag is set, loadDirectory and the storage list do
	 * nothing. It also receives dropped files through onDropFiles.
	 */
	FolderCompare activity;
	// 최상위 디렉토리
	private File rootFile;

	// 조작가능한 최상위 디렉토리
	private File topFile;

	// 조작하고 있는 디렉토리
	File currentDir;

	// 파일아이콘 관리자 객체
	private IconSet iconManager;

	/**
	 * Checkbox images that getView draws for checked and unchecked rows in select mode; upIcon
	 * marks the ".." row.
	 */
	private BitmapDrawable selectOnIcon;
	private BitmapDrawable selectOffIcon;
	private BitmapDrawable upIcon;

	// 숨김파일은 안보이게 하기위한 필터객체
	private HiddenFileFilter hiddenFilter;

	// 숨김파일을 표시할지 결정하기 위한 변수
	private boolean showHidden;

	// 파일 정렬 타입
	private int sortType;

	// 정렬 순서(최신순인경우에는 사용되지 않는다.)
	private boolean sortAscending;

	/**
	 * Passed to FileSorter.createSorter along with the other sort flags; sort type 36 ignores it
	 * and always passes true.
	 */
	private boolean sortByName;

	// 디렉토리를 무조건 앞쪽에 두는 정렬인지 여부
	private boolean sortFolderFirst;

	// 파일 정렬기준 객체
	private FileSorter fileSorter;

	/**
	 * Name display setting, read from ViewerSettings at startup and handed to
	 * FileTypeDetector.fillFileItem for each row.
	 */
	private int displayMode;

	private LayoutInflater inflater;

	/**
	 * When true, row clicks toggle checks instead of navigating, and getView shows checkboxes and
	 * recolors checked names.
	 */
	private boolean selectMode;

	/**
	 * Default text colors taken from the first inflated row, put back on every row that is not
	 * shown as checked.
	 */
	private ColorStateList textColors;

	/**
	 * Built lazily by showDetailDialog and reused for every later storage list.
	 */
	private SystemDetailDialog detailDialog;

	private ResultCallback navigateCallback;

	/**
	 * Fades openDirButton from opaque to transparent over 1000 ms and keeps the end state;
	 * setActive starts it when the pane gains focus.
	 */
	private AlphaAnimation fadeAnimation;
	private DraggableListViewEx listView;
	// 이전디텍토리의 ListView의 스크롤위치 정보를 저장한다.
	Stack historyStack;
	/**
	 * 1 selects the left widgets and the left_path preference key; any other value selects the
	 * right ones.
	 */
	private int side;
	private boolean dragEnabled;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions imageOptions;
	private DisplayImageOptions mediaOptions;
	private DisplayImageOptions appOptions;
	/**
	 * Holds DeviceUtil.isLightTheme. When true, the storage list asks DialogHelper for icon type 2
	 * instead of 0.
	 */
	private boolean tabletMode;
	private ProgressBar progressBar;
	private View listBorder;
	private ImageView openDirButton;
	/**
	 * Last value passed to setActive, so the fade starts only on a change from unfocused to
	 * focused.
	 */
	private boolean focused;
	DrivePathNavigationView pathView;
	/**
	 * Target first visible row for the next listing. The value -1 together with savedTop 0 is the
	 * marker from goBackPageInit; while that marker is intact, ListingTask may replace it with the
	 * row of the requested entry.
	 */
	private int savedPosition = 0;
	private int savedTop = 0;// ListView의 스크롤 위치 처리용으로만 사용됨.

	/**
	 * The side must be stored before init runs, because init picks the left or right widgets from
	 * it.
	 */
	public FileListView(FolderCompare activity, CompareSelection handler, int side) {
		this.activity = activity;
		this.listener = handler;
		this.side = side;
		this.tabletMode = DeviceUtil.isLightTheme(activity);
		this.init(activity);
	}

	/**
	 * 초기화 작업
	 * 
	 * @param context
	 */
	private void init(Context context) {
		// 파일 아이콘 초기화
		iconManager = IconSet.create(context);
		upIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_up);
		selectOnIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_on);
		selectOffIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_off);
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Side 1 binds the left_* views and marks the list as the left one; every other side value
		// binds the right_* views.
		if (1 == this.side) {
			this.progressBar = (ProgressBar) activity.findViewById(R.id.left_progress);
			this.listView = (DraggableListViewEx) activity.findViewById(R.id.left_list);
			this.pathView = (DrivePathNavigationView) this.activity.findViewById(R.id.left_dir);
			this.openDirButton = (ImageView) activity.findViewById(R.id.left_opendir);
			this.listBorder = activity.findViewById(R.id.left_list_border);
			this.listView.setLeftSide(true);
		} else {
			this.progressBar = (ProgressBar) activity.findViewById(R.id.right_progress);
			this.listView = (DraggableListViewEx) activity.findViewById(R.id.right_list);
			this.pathView = (DrivePathNavigationView) this.activity.findViewById(R.id.right_dir);
			this.openDirButton = (ImageView) activity.findViewById(R.id.right_opendir);
			this.listBorder = activity.findViewById(R.id.right_list_border);
			this.listView.setLeftSide(false);
		}

		FileListBinder.bindDriveNavigation(this);
		this.pathView.setDarkMode(true);
		this.pathView.setTextSize(12f);

		/*
		 * 리스트뷰의 아이템 클릭 이벤트 처리
		 */
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {
				onItemClicked(listView, arg1, arg2, arg3);
			}
		});

		this.listView.setFileListview(this);
		this.listView.setDropListener(this);
		this.pathView.setOnClickListener(this);
		// The drag-and-drop setting is read from ViewerSettings once, here at init.
		this.dragEnabled = ViewerSettings.getInstance().dragAndDropEnabled;
		this.listView.setEnableDragAndDrop(this.dragEnabled);
		this.initState();
		this.initOptions();
	}

	/**
	 * Builds the three image loader option sets once; the null check on imageOptions makes repeat
	 * calls do nothing. Image thumbnails use memory and disk caching and honor EXIF orientation,
	 * mediaOptions comes from createVideoOptions and appOptions from createAudioOptions.
	 */
	private void initOptions() {
		if (this.imageOptions == null) {
			this.imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
			this.mediaOptions = OptionsFactory.createVideoOptions();
			this.appOptions = OptionsFactory.createAudioOptions();
		}
	}

	/**
	 * Resets modes and sort settings, restores the saved path and starts the first listing, then
	 * hides the focus decorations and prepares the fade. It needs listView, pathView, listBorder
	 * and openDirButton already bound by init.
	 */
	private void initState() {
		this.selectMode = false;

		// 숨김파일보기 설정
		this.showHidden = true;

		this.displayMode = ViewerSettings.getInstance().fileNameDisplayType;

		this.historyStack = new Stack();
		// 정렬기준 설정
		this.sortType = 36;
		this.sortFolderFirst = true; // 디렉토리를 먼저 보이게 한다.
		this.sortAscending = true; // 올림차순 처리
		this.sortByName = true;

		// 최상위 디렉토리 조작가능하게 한다.
		this.rootFile = new File("/");
		// 최상위 디렉토리 조작가능하게 한다.
		this.topFile = new File("/");

		// 시작 디렉토리는 sdcard로 처리한다.
		this.currentDir = Environment.getExternalStorageDirectory();

		this.hiddenFilter = new HiddenFileFilter();

		this.setSorter(this.sortType, this.sortFolderFirst, this.sortAscending, this.sortByName, false);

		/*
		 * EventListener
		 */
		TouchListener touchListener = new TouchListener();

		// One shared listener on both list and path view, so a touch anywhere in this pane selects
		// the pane through CompareSelection.
		this.getListView().setOnTouchListener(touchListener);
		this.getPathView().setOnTouchListener(touchListener);

		// loadLastPath replaces the sdcard default set above. The sorter must already exist,
		// because the listing task started by showDirectory calls fileSorter.
		this.loadLastPath();
		// No requested entry is passed, so the first listing highlights nothing and opens at
		// savedPosition 0, the top row.
		this.showDirectory(this.currentDir, null);

		// The pane starts unfocused; setActive shows the border and button later.
		this.listBorder.setVisibility(View.INVISIBLE);
		this.openDirButton.setVisibility(View.INVISIBLE);

		this.fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
		this.fadeAnimation.setFillAfter(true);
		this.fadeAnimation.setDuration(1000);
	}

	/**
	 * Records the first visible row and its pixel offset so reload can come back to the same
	 * place; an empty list records offset 0. If the first row is scrolled 20 px out of view, its
	 * top is -20, and setSelectionFromTop(pos, -20) later restores that partial scroll.
	 */
	private void saveScrollPosition() {
		savedPosition = this.listView.getFirstVisiblePosition();
		View v = this.listView.getChildAt(0);
		savedTop = (v == null) ? 0 : (v.getTop());
	}

	/**
	 * Takes the same measurement as saveScrollPosition but pushes it on historyStack, so a later
	 * ".." or navigateUp can pop it back into savedPosition and savedTop.
	 */
	private void pushScrollPosition() {
		int pos = this.listView.getFirstVisiblePosition();
		View v = this.listView.getChildAt(0);
		int top = (v == null) ? 0 : (v.getTop());
		historyStack.push(new ScrollState(pos, top));
	}

	/**
	 * Accepts every name that does not start with '.', including an empty name; dot files are
	 * rejected.
	 */
	class HiddenFileFilter implements FileFilter {
		public HiddenFileFilter() {
		}

		@Override
		public boolean accept(File pathname) {
			String fn = pathname.getName();
			if (fn == null || fn.length() < 1 || fn.charAt(0) != '.') {
				return true;
			}
			return false;
		}
	}

	/**
	 * Replaces fileSorter for types 32 to 36 and leaves it unchanged for any other type. Type 35
	 * always sorts ascending, and type 36 is a fixed preset of sorter 32 with every flag true. The
	 * new order takes effect at the next ListingTask.
	 */
	private void setSorter(int _type, boolean folderFirst, boolean ascending, boolean sortByName, boolean reload) {
		// 지원되는 정렬기준중에 하나를 선택했으면 변경된 정렬방식으로 다시 파일목록을 구성한다.
		switch (_type) {
		case 32:
			this.fileSorter = FileSorter.createSorter(32, ascending, sortByName, folderFirst);
			break;
		case 33:
			this.fileSorter = FileSorter.createSorter(33, ascending, sortByName, folderFirst);
			break;
		case 34:
			this.fileSorter = FileSorter.createSorter(34, ascending, sortByName, folderFirst);
			break;
		case 35:
			this.fileSorter = FileSorter.createSorter(35, true, sortByName, folderFirst);
			break;
		case 36:
			this.fileSorter = FileSorter.createSorter(32, true, true, true);
			break;
		default:
			return;
		}
	}

	/**
	 * Builds the storage dialog and its navigation callback once; later calls return at once
	 * because detailDialog is kept. The left-icon window feature is requested right after
	 * construction, before the dialog is first shown.
	 */
	private void showDetailDialog() {
		if (this.detailDialog != null)
			return;

		if (this.navigateCallback == null) {
			this.navigateCallback = new ResultCallback() {
				// Index -1 is the "/" row that showStorageList puts before the recent folders. Any
				// other index must be inside storageVolumes and must name an existing directory, or
				// nothing happens.
				public void onIndexSelected(Integer idx) {
					if (idx == null)
						return;
					try {
						File dir = null;
						if (idx.intValue() == -1) {
							dir = new File("/");
						} else {
							if (idx.intValue() >= ViewerSettings.storageVolumes.size())
								return;
							dir = (File) ViewerSettings.storageVolumes.get(idx);
						}
						if (dir == null || !dir.exists() || !dir.isDirectory())
							return;
						// The -1/0 marker with no requested entry makes the chosen volume open at
						// its top row.
						goBackPageInit();
						showDirectory(dir, null);
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}

				@Override
				public void run(Object value) {
					onIndexSelected((Integer) value);
				}
			};
		}

		this.detailDialog = new SystemDetailDialog(this.activity, null, this.navigateCallback);
		this.detailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}

	// 저장된 디렉토리 정보를 읽어 이전 디렉토리를 가져온다.
	private void loadLastPath() {
		// Reads the activity's private preferences under left_path or right_path, matching
		// savePath; a missing or empty value falls back to the external storage directory. The
		// path is not checked here: a folder that no longer exists makes FileAdapter show an empty
		// list.
		SharedPreferences sf = activity.getPreferences(Context.MODE_PRIVATE);
		String path;
		if (this.side == 1) {
			path = sf.getString("left_path", null);
		} else {
			path = sf.getString("right_path", null);
		}
		if (TextUtils.isEmpty(path)) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		this.currentDir = new File(path);
	}

	/**
	 * Focus shows the green path border, the list border and openDirButton. The fade runs only on
	 * a change from unfocused, so repeated calls while focused don't restart it. Losing focus
	 * hides both, clears the path border and stops the animation.
	 */
	public void setActive(boolean focused) {
		if (focused) {
			this.pathView.setBorderColor(Color.GREEN);
			this.listBorder.setVisibility(View.VISIBLE);
			this.openDirButton.setVisibility(View.VISIBLE);
			if (!this.focused) {
				this.openDirButton.clearAnimation();
				this.openDirButton.startAnimation(this.fadeAnimation);
			}
		} else {
			this.pathView.clearBorder();
			this.listBorder.setVisibility(View.INVISIBLE);
			this.openDirButton.setVisibility(View.INVISIBLE);
			this.openDirButton.clearAnimation();
		}
		this.focused = focused;
	}

	/**
	 * Clears every check, the ".." row included, redraws and shows a toast; does nothing before an
	 * adapter exists.
	 */
	public void deselectAll(Context context) {
		if (this.fileAdapter != null) {
			this.fileAdapter.deselectAllItems();
			this.fileAdapter.notifyDataSetChanged();
			Toasts.showToastDuration(context, context.getString(R.string.deselect_all), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Drag-and-drop handler. Every checked item (selected == true) is moved together with the
	 * dragged item at "first", which is added once if it is not already checked. The whole set is
	 * then dropped onto the file of the item at "last". Nothing happens if either position is
	 * outside the list.
	 */
	@Override
	public void onRangeChanged(int first, int last) {
		if (this.fileAdapter == null) {
			return;
		}
		ArrayList<CachedImage> res = new ArrayList<CachedImage>();
		ArrayList<CachedImage> items = this.fileAdapter.getItemsList();
		if (items == null) {
			return;
		}
		for (CachedImage ci : items) {
			if (ci.selected) {
				res.add(ci);
			}
		}
		CachedImage src = (CachedImage) this.fileAdapter.getItem(first);
		CachedImage dst = (CachedImage) this.fileAdapter.getItem(last);
		if (src == null || dst == null) {
			return;
		}
		boolean alreadyLoaded = false;
		// The check compares references, so a dragged row that is already checked is not added
		// twice. Otherwise the added copy carries only the file and the checked flag.
		for (int n = 0; n < res.size(); n++) {
			CachedImage item = res.get(n);
			if (item == src) {
				alreadyLoaded = true;
				break;
			}
		}
		if (!alreadyLoaded) {
			CachedImage ci = new CachedImage(src.file);
			ci.selected = true;
			res.add(ci);
		}
		if (res.size() > 0) {
			// Dropping onto the ".." row targets the parent folder, because that row's file is the
			// parent directory. If FilePathUtil rejects the target, only the msg_paste_otherfolder
			// toast appears and the activity gets nothing.
			if (FilePathUtil.isInvalidPasteTarget(dst.file, res)) {
				Toasts.showToastDuration(activity, activity.getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
			} else {
				activity.onDropFiles(res, dst.file, side);
			}
		}
	}

	/**
	 * Sets the -1/0 marker. onPostExecute treats -1 as row 0, and ListingTask may replace it with
	 * the requested entry's row while it is intact; a following pop from historyStack overwrites
	 * it.
	 */
	void goBackPageInit() {
		savedPosition = -1;
		savedTop = 0;
	}

	/**
	 * Every touch on the list or path view tells the CompareSelection that this pane is selected.
	 * Returning false leaves the event to the view's own handling, so scrolling and clicks still
	 * work.
	 */
	class TouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			listener.select(getController());
			return false;
		}
	}

	@Override
	public void onItemLoaded(int iv_position) {
	}

	@Override
	public boolean isItemCached(int position) {
		return true;
	}

	/**
	 * onRelease turns paging off in the wrapper's pager and this turns it back on; both do nothing
	 * without a wrapper activity.
	 */
	@Override
	public void onClear() {
		if (activity.getWrapperActivity() != null) {
			activity.getWrapperActivity().getPager().setPagingEnabled(true);
		}
	}

	/**
	 * Returns the adapter's live item list rather than a copy, or null before any adapter exists.
	 */
	public ArrayList<CachedImage> getItems() {
		if (this.fileAdapter != null) {
			return this.fileAdapter.getItemsList();
		}
		return null;
	}

	/**
	 * Uses the canonical path, which resolves links and ".." parts; returns an empty string when
	 * no directory is set or resolution throws.
	 */
	public String getCurrentPath() {
		if (this.currentDir != null) {
			try {
				return this.currentDir.getCanonicalPath();
			} catch (IOException e) {
				AppLog.logThrowable(e);
			}
		}
		return "";
	}

	public String getCurrentAbsolutePath() {
		if (this.currentDir != null) {
			return this.currentDir.getAbsolutePath();
		}
		return "";
	}
	
	public DrivePathNavigationView getPathView() {
		return pathView;
	}
	

	public FileListView getController() {
		return this;
	}

	/**
	 * Falls back to the absolute path when getCurrentPath yields an empty string.
	 */
	public String getDisplayPath() {
		String s = getCurrentPath();
		if (TextUtils.isEmpty(s)) {
			s = getCurrentAbsolutePath();
		}
		return s;
	}

	public CompareSelection getListener() {
		return this.listener;
	}

	@Override
	public void onRelease() {
		if (activity.getWrapperActivity() != null) {
			activity.getWrapperActivity().getPager().setPagingEnabled(false);
		}
	}

	/**
	 * Only clicks on the path view act; they open the storage list unless a comparison result is
	 * shown.
	 */
	@Override
	public void onClick(View v) {
		if (this.pathView == v) {
			if (this.activity.resultShown.get()) {
				return;
			}
			showStorageList();
		}
	}

	public void refresh() {
		if (this.fileAdapter != null) {
			this.fileAdapter.notifyDataSetChanged();
		}
	}

	public int getSide() {
		return this.side;
	}

	/**
	 * Works like onRangeChanged, but dst is given directly and must be an existing directory. The
	 * added copy of the clicked item also carries its childCount, fileType and name.
	 */
	public void pasteSelectedTo(File dst, int position) {
		if (this.fileAdapter == null) {
			return;
		}
		if (!dst.exists() || !dst.isDirectory()) {
			return;
		}
		ArrayList<CachedImage> res = new ArrayList<CachedImage>();
		ArrayList<CachedImage> items = this.fileAdapter.getItemsList();
		if (items == null) {
			return;
		}
		for (CachedImage ci : items) {
			if (ci.selected) {
				res.add(ci);
			}
		}
		// position indexes adapter rows, so below a parent folder position 0 is the ".." row,
		// whose file is that parent.
		CachedImage ci = (CachedImage) this.fileAdapter.getItem(position);
		if (ci == null) {
			return;
		}
		boolean alreadyLoaded = false;
		for (int n = 0; n < res.size(); n++) {
			CachedImage item = res.get(n);
			if (item == ci) {
				alreadyLoaded = true;
				break;
			}
		}
		if (!alreadyLoaded) {
			CachedImage no = new CachedImage(ci.file);
			no.selected = true;
			no.childCount = ci.childCount;
			no.fileType = ci.fileType;
			no.name = ci.name;
			res.add(no);
		}
		if (res.size() > 0) {
			if (FilePathUtil.isInvalidPasteTarget(dst, res)) {
				Toasts.showToastDuration(activity, activity.getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
			} else {
				activity.onDropFiles(res, dst, this.side);
			}
		}
	}

	public DraggableListViewEx getListView() {
		return this.listView;
	}

	/**
	 * "selected" is the checked flag, entryType 2 marks a directory and entryType 1 marks a file. In
	 * select mode, ".." still navigates and every other row only toggles its check.
	 */
	protected void onItemClicked(ListView l, View v, int position, long id) {
		try {
			CachedImage item = (CachedImage) this.fileAdapter.getItem(position);
			if (item == null) {
				return;
			}
			File selFile = item.file;
			// A file deleted since the listing is only logged; the list is not refreshed.
			if (!selFile.exists()) {
				AppLog.logTrace(tag, "Click on non-existing file " + selFile);
				return;
			}

			// 박스안에 체크박스가 선택되있으면 체크처리하고 빠진다.
			if (this.selectMode) {
				// 디렉토리 이동인경우에는 선택처리는 하지않는다.
				if (item.entryType == 2 && item.name.equals("..")) {
					AppLog.logWtf(tag, "Proceeding to " + selFile);
					// 이전디렉토리 주소값으로 다시 화면을 그린다.
					if (!this.historyStack.isEmpty()) {
						ScrollState prev = (ScrollState) this.historyStack.pop();
						savedPosition = prev.position;
						savedTop = prev.offset;
					}
					// Passing the folder being left as requested lets the parent's listing
					// highlight it.
					this.showDirectory(selFile, currentDir);
				} else {
					// 선택처리
					if (!selFile.isFile() && !selFile.isDirectory()) {
						return;
					}
					item.selected = !item.selected;
					this.fileAdapter.notifyDataSetChanged();
				}
				return;
			}

			// 프로그레스바 스탑
			if (this.fileAdapter != null) {
				// Stops the running listing but keeps the rows, so the old list stays visible
				// until showDirectory replaces the adapter. A click on a file row ends after this
				// step.
				this.fileAdapter.clearAndReload(false);
			}

			if (item.entryType == 2) {
				AppLog.logWtf(tag, "Proceeding to " + selFile);
				// The marker comes first so a subfolder opens at its top; for ".." the pop that
				// follows replaces it.
				goBackPageInit();
				if (item.name.equals("..")) {
					// 이전디렉토리 주소값으로 다시 화면을 그린다.
					if (!this.historyStack.isEmpty()) {
						ScrollState prev = (ScrollState) this.historyStack.pop();
						savedPosition = prev.position;
						savedTop = prev.offset;
					}
					this.showDirectory(selFile, currentDir);
					return;
				}
				// The parent's scroll is pushed before leaving, so ".." in the subfolder can
				// return to it.
				pushScrollPosition();
				this.showDirectory(selFile, currentDir);
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Moves to the parent of currentDir unless it equals topFile or rootFile, both "/", and
	 * returns whether it moved. The folder just left is passed as requested so it is highlighted;
	 * with an empty history the -1/0 marker stays, so the list also scrolls to that folder.
	 * Exceptions are logged and reported as false.
	 */
	public boolean navigateUp() {
		try {
			if (!this.topFile.equals(this.currentDir) && !this.rootFile.equals(this.currentDir)) {
				goBackPageInit();
				if (!this.historyStack.isEmpty()) {
					ScrollState prev = (ScrollState) this.historyStack.pop();
					savedPosition = prev.position;
					savedTop = prev.offset;
				}
				this.showDirectory(this.currentDir.getParentFile(), this.currentDir);
				return true;
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		return false;
	}

	/**
	 * Needs at least one storage volume. It builds one row per readable volume, with its
	 * storageVolumes index as the row id. A "/" row goes before the first volume, but only when
	 * "/" is readable. Icons that fail to load are logged and left null.
	 */
	public void showStorageList() {
		if (ViewerSettings.storageVolumes.size() == 0)
			return;
		this.showDetailDialog();

		BitmapDrawable dataDrawable = null;
		BitmapDrawable internalDrawable = null;
		BitmapDrawable storageDrawable = null;
		int iconType = 0;
		if (this.tabletMode) {
			iconType = 2;
		}

		try {
			dataDrawable = (BitmapDrawable) this.activity.getResources().getDrawable(
					DialogHelper.getDataUsageIcon(iconType));
			internalDrawable = (BitmapDrawable) this.activity.getResources().getDrawable(
					DialogHelper.getPhoneIcon72(iconType));
			storageDrawable = (BitmapDrawable) this.activity.getResources().getDrawable(
					DialogHelper.getSdStorageIcon(iconType));
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}

		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < ViewerSettings.storageVolumes.size(); i++) {
			if (i == 0) {
				File dir = new File("/");
				if (dir.exists() && dir.canRead()) {
					SpannableStringBuilder sb = new SpannableStringBuilder("/");
					items.add(new ListItem(sb, -1, dataDrawable, null));
				}
			}
			File dir = (File) ViewerSettings.storageVolumes.get(i);
			if (dir.exists() && dir.canRead()) {
				BitmapDrawable icon = null;
				// The volume with the same canonical path as the external storage directory gets
				// the phone icon, and every other volume the SD icon. A label reads as name,
				// newline, absolute path, e.g. "0\n/storage/emulated/0".
				if (FileTypeDetector.isSameCanonicalPath(Environment.getExternalStorageDirectory(), dir)) {
					icon = internalDrawable;
				} else {
					icon = storageDrawable;
				}
				dir.getName().length();
				SpannableStringBuilder sb = new SpannableStringBuilder(dir.getName() + "\n" + dir.getAbsolutePath());
				// The id is i, the index in storageVolumes, not the row's place in items, so
				// skipped unreadable volumes don't shift what the callback receives.
				items.add(new ListItem(sb, i, icon, null));
			}
		}
		// Callback and items are set on every call because the dialog is created once and reused;
		// scrollToTop drops any earlier scroll.
		this.detailDialog.setCallback(this.navigateCallback);
		this.detailDialog.setItems(items);
		this.detailDialog.setTag(null);
		this.detailDialog.scrollToTop();
		this.detailDialog.show();
	}

	public boolean isSelectMode() {
		return this.selectMode;
	}

	/**
	 * Stops pending image loads and saves the current scroll before listing the same folder again.
	 * No requested entry is passed and savedPosition is not the marker, so the refreshed list
	 * reopens at the same rows.
	 */
	public void reload() {
		if (this.currentDir != null) {
			this.imageLoader.stop();
			saveScrollPosition();
			this.showDirectory(this.currentDir, null);
		}
	}

	/**
	 * Empties the current adapter and stops its listing without creating a new one, leaving the
	 * list blank until the next showDirectory.
	 */
	public void resetAdapter() {
		this.imageLoader.stop();
		if (this.fileAdapter != null) {
			this.fileAdapter.clearAndReload(true);
		}
	}

	public void setProgressVisible(boolean show) {
		if (show) {
			this.progressBar.setVisibility(View.VISIBLE);
		} else {
			this.progressBar.setVisibility(View.GONE);
		}
	}

	// 시작디렉토리 또는 상위디렉토리를 클릭하였을때 처리되는 메소드
	public void showDirectory(File dir, File requested) {
		// Always passes forceSingle false.
		this.loadDirectory(dir, requested, false);
	}

	/**
	 * Adapter of the folder on screen; replaced by every loadDirectory and null until the first
	 * one.
	 */
	private FileAdapter fileAdapter;

	/**
	 * Stores the absolute path under the key loadLastPath reads for this side. A null currentDir
	 * stores null, which loadLastPath turns into the external storage default.
	 */
	public void savePath(SharedPreferences.Editor edit) {
		String currentPath = null;
		if (currentDir != null) {
			currentPath = currentDir.getAbsolutePath();
		}
		if (this.side == 1) {
			edit.putString("left_path", currentPath);
		} else {
			edit.putString("right_path", currentPath);
		}
	}

	/**
	 * Makes dir the current folder and starts listing it. The old adapter's task is stopped and
	 * its rows cleared, then a new FileAdapter starts its ListingTask, and the path view and
	 * wrapper activity are updated. requested is the entry to highlight or scroll to once listed.
	 * Nothing happens while a comparison result is shown, and a null dir only shows a toast.
	 */
	public void loadDirectory(File dir, File requested, boolean forceSingle) {
		if (this.activity.resultShown.get()) {
			return;
		}
		if (dir == null) {
			Toasts.showResToastDuration(activity, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
			return;
		}
		listener.setActive(false);
		// Pending image loads are stopped only when the folder actually changes.
		if (!dir.equals(currentDir)) {
			this.imageLoader.stop();
		}
		this.currentDir = dir;
		if (this.fileAdapter != null) {
			this.fileAdapter.clearAndReload(true);
		}
		this.fileAdapter = new FileAdapter(currentDir, requested);
		this.listView.setAdapter(fileAdapter);
		getPathView().setText(currentDir.getAbsolutePath());
		if (activity.getWrapperActivity() != null) {
			// The wrapper receives true for side 1 and false otherwise, with forceSingle passed
			// through.
			activity.getWrapperActivity().navigateTo( dir, side == 1 ? true : false, forceSingle);
		}
	}

	/**
	 * Checks every row except "..", redraws and shows a toast.
	 */
	public void selectAll(Context context) {
		if (this.fileAdapter != null) {
			this.fileAdapter.selectAllItems();
			this.fileAdapter.notifyDataSetChanged();
			Toasts.showToastDuration(context, context.getString(R.string.select_all), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Switches the list border between the focus and plain backgrounds, and hides it when
	 * unfocused.
	 */
	public void setBorderFocused(boolean focused) {
		if (focused) {
			this.listBorder.setVisibility(View.VISIBLE);
			this.listBorder.setBackgroundResource(R.drawable.fc_listview_focus_border);
		} else {
			this.listBorder.setVisibility(View.INVISIBLE);
			this.listBorder.setBackgroundResource(R.drawable.fc_listview_border);
		}
	}

	/**
	 * Leaving select mode drops every check, while entering keeps existing ones; either way rows
	 * redraw to show or hide checkboxes.
	 */
	public void setSelectMode(boolean select) {
		this.selectMode = select;
		if (!this.selectMode) {
			this.fileAdapter.deselectAllItems();
		}
		this.fileAdapter.notifyDataSetChanged();
	}

	/**
	 * Keeps a row's views in its tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		private TextView topText;
		private TextView bottomText;
		private ImageView icon;
		private ImageView checkIcon;
	}

	/**
	 * State shared by an adapter and its ListingTask. The task writes loadedItems and
	 * pendingSelect, and onPostExecute moves loadedItems into items, the list the rows show.
	 */
	private abstract class BaseFileAdapter extends BaseAdapter {
		protected File directory;
		/**
		 * Entry to find in the listing. It is cleared on the first name match, so at most one
		 * entry is highlighted or scrolled to.
		 */
		protected File pendingSelect;
		/**
		 * Decides whether pendingSelect is matched against files or directories; false when no
		 * entry was requested.
		 */
		protected boolean targetIsFile;
		protected ArrayList<CachedImage> items;
		protected ArrayList<CachedImage> loadedItems;
		/**
		 * Row background for entries marked matched.
		 */
		protected int backgroundColor = Constants.selectionColor;
		/**
		 * Set by clearAndReload; the next getCount clears it and calls notifyDataSetChanged.
		 */
		protected AtomicBoolean needsRefresh = new AtomicBoolean(false);
		protected boolean stopped;
		protected ListingTask loadTask;
	}

	private class FileAdapter extends BaseFileAdapter {
		private int loadCount;
		/**
		 * Holds the color parsed in the constructor, used as the name color of checked rows in
		 * select mode.
		 */
		private int lastLoadCount;

		/**
		 * Construction starts the listing at once. When dir is missing or not a directory, the
		 * progress bar is hidden and no task starts, so the list stays empty, without even a ".."
		 * row.
		 */
		public FileAdapter(File dir, File requested) {
			super();
			if (requested != null) {
				this.targetIsFile = requested.isFile();
			}
			this.stopped = false;
			this.items = new ArrayList<CachedImage>(150);
			this.loadedItems = new ArrayList<CachedImage>(150);
			this.loadCount = 0;
			AppLog.logWtf(tag, side + "->showDirectory( " + dir + " )");
			this.directory = dir;
			this.pendingSelect = requested;

			if (!this.directory.exists()) {
				AppLog.logTrace(tag, "Attepted traversing to non-existing path: " + dir);
				setProgressVisible(false);
				return;
			} else if (!this.directory.isDirectory()) {
				AppLog.logTrace(tag, "Attempted traversing to non-directory path: " + dir);
				setProgressVisible(false);
				return;
			} else if (!topFile.equals(this.directory)) {
				File parent = directory.getParentFile();
				CachedImage root = new CachedImage(parent, 2, 0, true, "..");
				root.filled = true;
				items.add(root);
			}

			lastLoadCount = Color.parseColor("#fda226");
			loadTask = new ListingTask(this, true);
			this.loadTask.startTask((Void) null);
		}

		/**
		 * Stops the listing task and marks the adapter dirty. With ui true it also drops bitmaps,
		 * empties items and loadedItems and redraws; the Runnable runs directly in the calling
		 * thread, before notifyDataSetChanged.
		 */
		public void clearAndReload(boolean ui) {
			this.stopped = true;
			if (this.loadTask != null) {
				this.loadTask.stopTask();
			}
			if (ui) {
				new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < items.size(); i++) {
							CachedImage item = items.get(i);
							if (item.bitmap != null) {
								item.bitmap = null;
							}
						}
						items.clear();
						loadedItems.clear();
					}
				}.run();
				notifyDataSetChanged();
			}
			setDirty(true);
		}

		/**
		 * The live list, not a copy; callers that change it change the rows shown.
		 */
		public ArrayList<CachedImage> getItemsList() {
			return this.items;
		}

		public void selectAllItems() {
			for (CachedImage ci : this.items) {
				if (ci.entryType == 2 && ci.name.equals("..")) {
					continue;
				}
				ci.selected = true;
			}
		}

		public void setDirty(boolean refresh) {
			this.needsRefresh.set(refresh);
		}

		public void deselectAllItems() {
			Iterator<CachedImage> it = this.items.iterator();
			while (it.hasNext()) {
				CachedImage ci = it.next();
				ci.selected = false;
			}
		}

		@Override
		public int getCount() {
			if (this.needsRefresh.get()) {
				this.needsRefresh.set(false);
				this.notifyDataSetChanged();
			}
			return this.items.size();
		}

		/**
		 * Returns null for any position outside the list, which callers use to ignore stale
		 * positions.
		 */
		@Override
		public Object getItem(int position) {
			if (this.items != null && (this.items.size() > position) && position >= 0) {
				return this.items.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates or reuses a row, fills file details on first display, then sets background,
		 * name color, icon and checkbox from the CachedImage.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup view = null;
			ViewHolder holder = null;
			if (convertView == null) {
					view = (ViewGroup) inflater.inflate(R.layout.fc_main_list_item, parent, false);
					holder = new ViewHolder();

					holder.icon = (ImageView) view.findViewById(R.id.row_image);
					holder.topText = (TextView) view.findViewById(R.id.top_view);
					holder.bottomText = (TextView) view.findViewById(R.id.bottom_view);
					holder.checkIcon = (ImageView) view.findViewById(R.id.checkIv);
					holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

				if (textColors == null) {
					textColors = holder.topText.getTextColors();
				}
				view.setTag(holder);
			} else {
				view = (RelativeLayout) convertView;
				holder = (ViewHolder) convertView.getTag();
			}
			CachedImage ci = (CachedImage) getItem(position);
			if (ci != null) {
				// Details are filled lazily when a row is first drawn, not during listing.
				ci.position = position;
				if (!ci.filled) {
					FileTypeDetector.fillFileItem(activity, ci, true, displayMode);
				}

				// matched takes precedence over dropTarget; rows with neither lose any background
				// left over from recycling.
				if (ci.matched) {
					view.setBackgroundColor(this.backgroundColor);
				} else if (ci.dropTarget) {
					view.setBackgroundColor(Color.GRAY);
				} else {
					if (view.getBackground() != null) {
						view.setBackgroundDrawable(null);
					}
				}

				String fileName = ci.name;
				holder.topText.setText(fileName);
				if (textColors != null) {
					if (selectMode && ci.selected) {
						holder.topText.setTextColor(lastLoadCount);
					} else {
						holder.topText.setTextColor(textColors);
					}
				}

				// Both tags record the row this icon now belongs to, overwritten each time the
				// view is recycled.
				holder.icon.setTag(Integer.valueOf(position));
				holder.icon.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));
				if (ci.entryType == 1) {
					iconManager.showIcon(holder.icon, ci.fileType);
					// The upper four bits of fileType select the type group: 16 loads an image
					// thumbnail, 48 an app icon, and 64 a media thumbnail. Other values keep the
					// icon set by showIcon.
					if ((ci.fileType & 0xf0) == 16) {
						if (ci.bitmap != null) {
							holder.icon.setImageBitmap(ci.bitmap);
						} else {
							// Type 21 never loads a thumbnail, and type 16 files above 1048576
							// bytes (1 MiB) keep the plain icon; a 2 MB type-16 file shows only
							// the showIcon image.
							if (ci.fileType != 21
									&& !(ci.fileType == 16
											&& ci.file.length() > 1048576L)) {
								Uri uri = Uri.fromFile(ci.file);
								imageLoader.displayImage(uri.toString(), holder.icon, imageOptions,
										null);
							}
						}
					} else if ((ci.fileType & 0xf0) == 48) {
						if (ci.bitmap != null) {
							holder.icon.setImageBitmap(ci.bitmap);
						} else {
							Uri uri = Uri.fromFile(ci.file);
							imageLoader.displayImage(uri.toString(), holder.icon, appOptions,
									null);
						}
					} else if ((ci.fileType & 0xf0) == 64) {
						if (mediaOptions != null) {
							Uri uri = Uri.fromFile(ci.file);
							imageLoader.displayImage(uri.toString(), holder.icon, mediaOptions, null);
						}
					} else if (ci.fileType == 35) {
						if (ci.drawable != null) {
							holder.icon.setImageDrawable(ci.drawable);
						} else {
							imageLoader.displayImage(Uri.fromFile(new File(ci.absolutePath)).toString(),
									holder.icon, imageOptions,
									null);
						}
					}
					holder.bottomText.setText(ci.title);
					holder.bottomText.setVisibility(View.VISIBLE);
				} else if (ci.entryType == 2) {
					if (ci.name.equals("..")) {
						holder.icon.setImageDrawable(upIcon);
					} else {
						holder.icon.setImageDrawable(iconManager.folderIcon);
					}
					holder.bottomText.setText(ci.title);
					holder.bottomText.setVisibility(View.VISIBLE);
					// This color is set after the checked color above, so a highlighted folder
					// keeps it in select mode too.
					if (ci.highlighted) {
						holder.topText.setTextColor(0xFFC0AA2C);
					}
				} else {
					holder.icon.setImageDrawable(iconManager.unknownIcon);
					holder.bottomText.setVisibility(View.INVISIBLE);
				}

				// Rows with hideCheckbox set never show a checkbox, even in select mode.
				if (selectMode && !ci.hideCheckbox) {
					holder.checkIcon.setVisibility(View.VISIBLE);
					if (ci.selected) {
						holder.checkIcon.setImageDrawable(selectOnIcon);
					} else {
						holder.checkIcon.setImageDrawable(selectOffIcon);
					}
				} else {
					holder.checkIcon.setVisibility(View.GONE);
				}
			}
			return view;
		}
	}

	/**
	 * Lists owner.directory, sorts it with fileSorter and builds CachedImage entries into
	 * owner.loadedItems; onPostExecute then appends them to owner.items and restores the scroll.
	 * The stopped flag is checked between stages, so a replaced adapter's task quits early and its
	 * results are dropped.
	 */
	private class ListingTask extends CommonTask<Void, Void, Void> {
		boolean stopped;
		BaseFileAdapter owner;
		/**
		 * Whether onPostExecute moves the list to savedPosition; FileAdapter always passes true.
		 */
		boolean restoreScroll;

		public ListingTask(BaseFileAdapter fa, boolean first) {
			this.owner = fa;
			this.restoreScroll = first;
		}

		private boolean isStopped() {
			return this.stopped || isCancelled();
		}

		@Override
		protected void onCancelled() {
			setProgressVisible(false);
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setProgressVisible(true);
		}

		/**
		 * Cancels once and sets stopped, which doInBackground checks between stages; later calls
		 * do nothing.
		 */
		public void stopTask() {
			if (!this.stopped) {
				super.cancel(false);
				this.stopped = true;
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				ArrayList<File> items = new ArrayList<File>();
				File dir = owner.directory;

				// A null from list(), as for an unreadable or vanished folder, is treated as
				// empty.
				String[] names = dir.list();
				if (names != null && names.length > 0) {
					int numFiles = names.length;
					for (int i = 0; i < numFiles; i++) {
						// With showHidden false, names starting with '.' are skipped; empty names
						// are kept either way.
						if (showHidden || !(names[i].length() > 0 && names[i].charAt(0) == '.')) {
							items.add(new File(dir, names[i]));
						}
					}
				}

				if (this.stopped) {
					return null;
				}
				// An empty folder returns with no entries, leaving only the ".." row if there is
				// one.
				if (items.size() == 0) {
					return null;
				}
				File[] files = items.toArray(new File[items.size()]);
				items.clear();

				fileSorter.sortFiles(files);
				if (this.stopped) {
					return null;
				}

				// entryIndex is the entry's index among the loaded entries, one less than its row below a
				// ".." row. It sets the scroll target only while the -1/0 marker from
				// goBackPageInit is still intact.
				int entryIndex = 0;
				int numFiles = files.length;
				for (int i = 0; i < numFiles; i++) {
					File file = files[i];
					CachedImage ci = new CachedImage(file);
					if (file.isFile()) {
						ci.entryType = 1;
						if (owner.pendingSelect != null && owner.targetIsFile && owner.pendingSelect.getName().equals(ci.name)) {
							if (savedPosition == -1 && savedTop == 0) {
								// In /sdcard, which is not topFile, a requested file at entryIndex
								// 3 gives savedPosition 4, its row below ".."; in "/" it would be
								// 3.
								savedPosition = entryIndex + (topFile.equals(dir) ? 0 : 1);
								savedTop = 0;
							}
							owner.pendingSelect = null;
						}
					} else if (file.isDirectory()) {
						ci.entryType = 2;
						// Directories get their child count now, during the listing.
						FileTypeDetector.countChildren(activity, ci);
						if (owner.pendingSelect != null && !owner.targetIsFile && owner.pendingSelect.getName().equals(ci.name)) {
							ci.highlighted = true;
							if (savedPosition == -1 && savedTop == 0) {
								savedPosition = entryIndex + (topFile.equals(dir) ? 0 : 1);
								savedTop = 0;
							}
							owner.pendingSelect = null;
						}
					}
					// Entries that are neither file nor directory are still added, with no
					// entryType set here.
					owner.loadedItems.add(ci);
					entryIndex++;
				}
			} catch (Exception e) {
				// Marking the task stopped makes onPostExecute discard any partial results.
				this.stopped = true;
				AppLog.logThrowable(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The progress bar is hidden first, even when the results are then discarded.
			setProgressVisible(false);
			if (isStopped()) {
				return;
			}

			// Rows are appended after the ".." row the constructor added.
			owner.items.addAll(owner.loadedItems);
			owner.notifyDataSetChanged();

			if (this.restoreScroll) {
				// -1 becomes row 0. The same selection is applied again after 100 ms unless the
				// task has been stopped by then.
				listView.setSelectionFromTop((savedPosition >= 0) ? savedPosition : 0, savedTop);
				listView.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (isStopped()) {
							return;
						}
						listView.setSelectionFromTop((savedPosition < 0) ? 0 : savedPosition, savedTop);
					}

				}, 100);
			}
			AppLog.logDebug(tag, "[move] mOldScrollPos=" + savedPosition + ",mOldListTop=" + (-savedTop));
		}
	}
}
