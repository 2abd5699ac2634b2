/*
 * Browses the device's file system through a root shell and runs file operations as shell commands
 * or background tasks. loadDirectory is the one entry point for showing a folder. It resets
 * per-folder state and builds a new ListAdapter2 or GridAdapter according to viewMode. That
 * adapter's DirectoryLoader lists entries through GalvaTroManager off the UI thread, sorts them
 * with fileSorter, appends them and restores scrollIndex and scrollTop. Taps go to onItemOpen, and
 * item menus go through one shared ContextMenuDialog whose callback dispatches numeric command
 * codes. Selection lives in each FileItem's selected flag, the copy bar holds selectedItems until
 * the user confirms in the destination folder, and each completed change ends in
 * reloadAfterChange, which reloads currentPath through refreshList and openPath.
 */
package org.test.flashtest.browser.root;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import archive.dialog.ArchiveDialogs;

import callback.BiCallback;
import callback.ResultCallback;

import filedetails.FileDetailsDialog;

import app.dialog.DialogHelper;
import app.dialog.ListItem;

import app.filebrowser.copymove.CacheCallback;
import app.filebrowser.copymove.GridScrollRestorer;

import app.icon.AppIconLoader;

import galvatro.Listener;
import galvatro.GalvaTroManager;

import rootfile.ChildFileEntry;
import rootfile.FileItem;

import app.settings.AppPaths;
import app.settings.AppPrefs;

import shell.command.ShellCommand;

import rootfile.FileSorter;

import app.bitmapcache.Constants;
import app.bitmapcache.ImageCache;
import app.bitmapcache.ScrollState;
import app.bitmapcache.ViewerSettings;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.browser.dialog.AlzPreviewDialog;
import org.test.flashtest.browser.dialog.CmdDndDialog;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.DetailedSelectDialog;
import org.test.flashtest.browser.dialog.SevenZipPreviewDialog;
import org.test.flashtest.browser.dialog.UnZipBrowserDialog;
import org.test.flashtest.browser.dialog.UnZipProgressDialogEx;
import org.test.flashtest.browser.dialog.ZipProgressDialogEx;
import org.test.flashtest.browser.root.task2.CreateZipTask;
import org.test.flashtest.browser.root.task2.FileCopyTask;
import org.test.flashtest.browser.root.task2.FileDeleteTask;
import org.test.flashtest.browser.root.task2.FileMoveTask;
import org.test.flashtest.browser.root.task2.FileSaveTask;
import org.test.flashtest.browser.root.task2.RootSingleCmdTask;
import org.test.flashtest.browser.root.ui.DraggableGridViewEx;
import org.test.flashtest.browser.root.ui.DraggableListViewEx;
import org.test.flashtest.browser.root.ui.EditPermissionsAct;
import org.test.flashtest.browser.root.ui.FileViewerAct;
import org.test.flashtest.browser.root.ui.PictureViewerAct2;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.pref.AllPreferences;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.serviceback.ServiceBackHelper;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.AppExitUtil;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.EditorLauncher;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUris;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.NotificationPermission;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.hex.HexViewerActivity;

/**
 * The activity is handed to the draggable list or grid as their drop listener and to
 * GalvaTroManager as a listener. The positional callbacks onItemLoaded, isItemCached and
 * onRangeChanged, and the update callback onUpdate, all arrive through these interfaces.
 */
public class RootFileBrowserAct extends GalaxyMenuAppCompatActivity
		implements View.OnClickListener, CacheCallback, Listener
{
	private final int modeFile = 1;
	private final int modeFolder = 2;

	/**
	 * Shared debounce timestamp. The context menu callback ignores choices made within 500 ms of
	 * it, and onItemOpen ignores file taps made within 1000 ms of it. Both update it when they
	 * act.
	 */
	private long lastClickTime = 0;

	private Spinner shortCutSpinner;
	private ShortCutAdapter shortCutAdapter;

	private Toolbar toolbar;

	/**
	 * Created only in grid mode in onCreate, so it stays null in list mode; every use sits behind
	 * a viewMode check.
	 */
	private GridScrollRestorer gridScrollRestorer = null;

	/**
	 * Read from ViewerSettings.viewType in onCreate. onResume finishes the activity if the setting
	 * changes.
	 */
	private int viewMode; // 0 list , 1 grid
	/**
	 * Cached copy of ViewerSettings.dragAndDropEnabled. onResume compares it with the current
	 * setting and pushes any change to whichever draggable view exists.
	 */
	private boolean dragDropEnabled;
	private boolean footerPref;
	private int nameDisplayMode;
	/**
	 * Scroll position restored after each load: scrollIndex is the first visible row and scrollTop
	 * is its offset. The pair -1/0 set by resetScrollPos means no saved position, which lets
	 * DirectoryLoader.load scroll to the folder that was just left instead.
	 */
	private int scrollIndex = 0;
	private int scrollTop = 0;

	private EditText filterEdit;

	private boolean initialized;

	/**
	 * Reused by saveScrollPos and pushScrollPos to read how much of the first grid cell is
	 * clipped, so no rectangle is allocated per call.
	 */
	private Rect visibleRect = new Rect();

	private final int modeNone = 0;
	private final int modeAll = 1;

	/**
	 * Last filter text acted on. FilterTextWatcher compares against it so that setting the same
	 * text again does not restart a search, and loadDirectory clears it when the folder changes.
	 */
	private String filterText = "";

	/**
	 * Double-press state for leaving the browser. onBackPressed arms it, and a second press within
	 * 2000 ms of backPressTime exits. Navigation, item taps and any key other than Back disarm it.
	 */
	private boolean backPressedOnce;
	private long backPressTime;

	private boolean isSmallScreen;
	private int viewIcon;
	private int noViewIcon;

	private HiddenFileFilter hiddenFileFilter;

	private MediaReceiver mediaReceiver;

	private AppIconLoader iconLoader;

	private ImageView filterIcon;
	private ImageView copyMoreIv;
	private Button copyOkBtn;
	private Button copyCancelBtn;

	private ViewGroup filterMoveLayout;
	private ViewGroup copyInfoBar;
	private ViewGroup copyInfoLayout;
	private TextView copyInfoTv;
	private DraggableListViewEx listView;
	private DraggableGridViewEx gridView;

	/**
	 * Only the adapter matching viewMode is ever created. The other stays null for the activity's
	 * life, because a change of view type makes onResume finish the activity.
	 */
	private ListAdapter2 listAdapter;
	private GridAdapter gridAdapter;

	private ContextMenuDialog contextMenuDialog;
	/**
	 * Built once and shared by every ContextMenuDialog instance. The single-item and open-with
	 * branches read their target FileItem from the dialog's tag.
	 */
	private ResultCallback<Integer> contextMenuCallback;

	private SystemDetailDialog systemDetailDialog;
	private ResultCallback<Integer> systemDetailCallback;

	private LayoutInflater inflater;

	private ColorStateList textColors;

	/**
	 * Comparator built by applySort from the sort fields below; DirectoryLoader.load uses it to
	 * order newly listed entries.
	 */
	private FileSorter fileSorter;
	private int sortBaseType;
	private boolean sortBaseAsc;
	private boolean sortSeparate;
	private boolean sortFolderUp;
	private boolean sortNatural;

	/**
	 * multiSelectMode decides whether taps toggle selection and whether check marks show.
	 * allSelected records which way toggleSelectAll goes next and picks the Select all or Deselect
	 * all label.
	 */
	private boolean multiSelectMode;
	private boolean allSelected;
	/**
	 * Holds one ScrollState per folder level. onItemOpen pushes one before entering a child
	 * folder, and it is popped when going up, so returning to a parent restores where it was
	 * scrolled.
	 */
	private Stack scrollStack;
	/**
	 * 0 while popupMenuBtn shows the popup icon and opens the edit menu. 1 while it shows the
	 * bookmark icon, in which case onClick ignores the button.
	 */
	private int popupIconMode;

	/**
	 * Folder shown now. loadDirectory sets it before the listing finishes, and
	 * DirectoryLoader.onPostExecute sets it again because the loader may fall back to a parent
	 * folder that it can list.
	 */
	public String currentPath;

	/**
	 * Items held by the copy, move or link bar between choosing the action and confirming it in
	 * the destination folder. It is cleared after a paste starts, on cancel and in onDestroy.
	 */
	private ArrayList selectedItems;

	private FileIcons iconSet;

	private BitmapDrawable popupMenuIcon;
	private BitmapDrawable bookmarkIcon;

	private View commandLayout;
	private ImageButton popupMenuBtn;

	private SearchTask searchTask;
	/**
	 * Set while a search is posted or running; loadDirectory cancels only when it is set.
	 */
	private AtomicBoolean searchPendingFlag = new AtomicBoolean(false);

	private ProgressDialog progressDialog = null;

	private FilterTextWatcher filterWatcher;

	/**
	 * Query read by startSearchRunnable when it fires; startSearch writes it while holding the
	 * same lock.
	 */
	private String pendingFilter = "";

	/**
	 * Last choices from DetailedSelectDialog, kept as strings and fed back to the dialog as its
	 * defaults the next time it opens.
	 */
	private String selectScope = "all";
	private String selectRecursive = "false";
	private String selectName = "";
	private String selectExt = "";
	private String selectSize = "";

	private final int FILTER_DELAY_MS = 300;
	/**
	 * Pixel size of 20 dp, used by smoothScrollGrid. onCreate computes it, and smoothScrollGrid
	 * recomputes it if it is still 0.
	 */
	private int scrollOffsetPx = 0;

	private EncodingCheckerTask encodingCheckerTask;

	/**
	 * Pending edit state. editFile sets pendingCommand to 87 together with the item, its size, the
	 * launch time and the path of the temporary copy, and onResume uses them to offer saving the
	 * copy back. loadDirectory and onResume reset them.
	 */
	private int pendingCommand;
	private FileItem pendingItem;
	private long pendingSize;
	private long pendingTime;
	private String outputFilePath;
	/**
	 * Consumed once by onItemOpen: while it is set, the next file tap shows the open-with menu
	 * instead of opening the file, and clears the flag.
	 */
	private boolean openWithPending;

	private Runnable smoothScrollRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			smoothScrollGrid();
		}
	};

	/**
	 * Posted 100 ms after startSearch. It runs on the UI thread but locks the activity, the same
	 * monitor that the synchronized startSearch and cancelSearch hold, so creating searchTask
	 * never interleaves with their reads and writes of it.
	 */
	private Runnable startSearchRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			synchronized (RootFileBrowserAct.this)
			{
				searchTask = new SearchTask(pendingFilter);
				searchTask.startTask(new Void[] { null });
			}
		}
	};

	/**
	 * Seeds the spinner with one root entry; updateShortCut adds visited folders later. The
	 * spinner's tag holds the index of the entry for the shown folder, so selection events raised
	 * by code are recognised and ignored.
	 */
	private void initShortCutSpinner()
	{
		// Icon variant 2 is used when ThemeUtils.useAlternateIcons is true and 0 otherwise; the
		// same rule picks icons elsewhere in the class.
		int iconMode = (isSmallScreen ? 2 : 0);

		shortCutAdapter = new ShortCutAdapter(this, 3, true);
		shortCutSpinner.setAdapter(shortCutAdapter);

		ArrayList<ShortCutItem> items = new ArrayList<ShortCutItem>();

		File rootFolder = new File("/");
		ShortCutItem root = new ShortCutItem(ShortCutItem.StorageType.SYSTEM_ROOT, "Root",
				rootFolder.getAbsolutePath(), DialogHelper.getPhoneIcon48(iconMode));
		items.add(root);

		shortCutAdapter.setItems(items);
		if (items.size() > 0)
		{
			shortCutSpinner.setSelection(0);
		}
		items.clear();

		shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				// The tag stays null until updateShortCut sets it. Until then every selection is
				// ignored, including the one raised by setSelection(0) above.
				Object tagObj = shortCutSpinner.getTag();
				if (tagObj != null && tagObj instanceof Integer)
				{
					if (((Integer) tagObj).intValue() == position)
					{
						// same selected
						return;
					}

					ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(position);
					if (item != null)
					{
						ShortCutItem.StorageType storageType = item.storageType;
						// Only normal folders and the root entry navigate; other storage types are
						// left alone. The false passed to openPath reaches the group's notifyWing
						// as isNew.
						if (storageType != ShortCutItem.StorageType.SEARCH_FOLDER
								&& (storageType == ShortCutItem.StorageType.NORMAL_FOLDER
										|| storageType == ShortCutItem.StorageType.SYSTEM_ROOT))
						{
							openPath(item.path, false);
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
	}

	/**
	 * The dialog is created once and reused. The callback maps -1 to "/" and other values to
	 * storageVolumes indexes. Out-of-range or missing folders are ignored.
	 */
	private void showSystemDetail()
	{
		// An existing dialog is kept and reused; showVolumeMenu refills its items and callback
		// before each show.
		if (systemDetailDialog != null)
		{
			return;
		}

		if (systemDetailCallback == null)
		{
			systemDetailCallback = new ResultCallback<Integer>()
			{
				@Override
				public void run(Integer result)
				{
					if (result == null)
						return;

					try
					{
						File selectedDir = null;
						if (result.intValue() == -1)
						{
							selectedDir = new File("/");
						}
						else
						{
							if (result.intValue() >= ViewerSettings.storageVolumes.size())
								return;
							selectedDir = (File) ViewerSettings.storageVolumes.get(result.intValue());
						}
						if (selectedDir == null || !selectedDir.exists() || !selectedDir.isDirectory())
						{
							return;
						}
						if (selectedDir.exists() && selectedDir.isDirectory())
						{
							openDirectory(selectedDir);
						}
					}
					catch (Exception e)
					{
						AppLog.logThrowable(e);
					}
				}
			};
		}

		systemDetailDialog = new SystemDetailDialog(this, null, systemDetailCallback);
		// Window features have to be requested before the dialog's content view is installed, so
		// this call follows construction directly.
		systemDetailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}

	/**
	 * Walks up the parent chain of embedded activities. It returns null when the browser runs on
	 * its own, which turns setLoading, requestMenuAction and the notifyWing call into no-ops.
	 */
	private RootFileActGroup getFileActGroup()
	{
		for (Activity parent = this.getParent(); parent != null; parent = parent.getParent())
		{
			if (parent instanceof RootFileActGroup)
			{
				return (RootFileActGroup) parent;
			}
		}

		return null;
	}

	/**
	 * Nulling the field matters: openItem only shows a new progress dialog while the field is
	 * null.
	 */
	final void dismissProgress()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Installs an APK through the root shell and reports success by checking afterwards whether
	 * its package is installed, not by reading shell output. The package name is read from the
	 * archive first, so an unreadable archive returns false without running anything. Modes 1, 2
	 * and 3 add -r together with -s, -f or nothing. Any other mode leaves the command empty and
	 * also returns false. Linkage errors are caught alongside exceptions.
	 */
	private boolean installPackage(String apkFilePath, int installMode)
	{
		boolean ret = false;
		if (apkFilePath == null)
			return ret;

		try
		{
			final PackageManager pm = getPackageManager();

			PackageInfo info = pm.getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
			if (info != null)
			{
				String packageName = info.packageName;

				String cmd = "";
				switch (installMode)
				{
					case 1:
					{
						cmd = "pm install -r -s " + ShellCommand.quote(apkFilePath);
						break;
					}
					case 2:
					{
						cmd = "pm install -r -f " + ShellCommand.quote(apkFilePath);
						break;
					}
					case 3:
					{
						cmd = "pm install -r " + ShellCommand.quote(apkFilePath);
						break;
					}
				}

				if (!TextUtils.isEmpty(cmd))
				{
					// The output is not used here; runShellCommand has already shown any
					// unfiltered text as a toast.
					runShellCommand(cmd, new StringBuilder(), 0);

					ret = FileIntentUtils.isPackageInstalled(packageName, pm);
				}
			}
		}
		catch (Exception e)
		{
			AppLog.logThrowable(e);
		}
		catch (NoSuchMethodError e)
		{
			AppLog.logThrowable(e);
		}
		catch (NoSuchFieldError e)
		{
			AppLog.logThrowable(e);
		}

		return ret;
	}

	/**
	 * Fills selectedItems for the copy or move bar from every selected row of the active adapter,
	 * plus item when it is given and not already selected. With two rows selected and a third
	 * long-pressed, three items are held. The bar's plain tag, 85 for copy and 86 for move, tells
	 * onClick which paste to run. The keyed tag carries the same number, which pasteCopyFromBar
	 * and pasteMoveFromBar compare with 96 and 97.
	 */
	private void showCopyMoveBar(FileItem item, boolean copy)
	{
		if (selectedItems != null)
		{
			selectedItems.clear();
		}
		ArrayList files = new ArrayList();
		if (viewMode == 0)
		{
			if (listAdapter != null)
			{
				for (Object obj : listAdapter.items)
				{
					FileItem fileItem = (FileItem) obj;
					if (fileItem.selected)
					{
						files.add(fileItem);
					}
				}
			}
		}
		else
		{
			if (gridAdapter != null)
			{
				for (Object obj : gridAdapter.items)
				{
					FileItem fileItem = (FileItem) obj;
					if (fileItem.selected)
					{
						files.add(fileItem);
					}
				}
			}
		}
		if (item != null && !files.contains(item))
		{
			files.add(item);
		}
		// With no selection and no item there is nothing to hold, so only a toast appears and the
		// bar stays as it was.
		if (files.size() == 0)
		{
			Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}
		selectedItems = files;

		if (copy)
		{
			copyInfoTv.setText(getString(R.string.popup_menitem_copy) + " " + getString(R.string.total_cnt) + ":"
					+ selectedItems.size());
			copyInfoBar.setTag(Integer.valueOf(85));
			copyInfoBar.setTag(R.id.copyInfoBar, Integer.valueOf(85));
		}
		else
		{
			copyInfoTv.setText(getString(R.string.popup_menitem_move) + " " + getString(R.string.total_cnt) + ":"
					+ selectedItems.size());
			copyInfoBar.setTag(Integer.valueOf(86));
			copyInfoBar.setTag(R.id.copyInfoBar, Integer.valueOf(86));
		}
		copyInfoBar.setVisibility(View.VISIBLE);

		refreshMultiSelect();
	}

	/**
	 * Shows a folder, or the folder that contains a file. It returns false only when a file has no
	 * parent path; the outcome of the load itself is not reflected.
	 */
	private boolean openDirectory(File folder)
	{
		Environment.getExternalStorageDirectory().getAbsolutePath();

		String norCanonicalPath = null;
		if (folder.isDirectory())
		{
			norCanonicalPath = folder.getAbsolutePath();
		}
		else
		{
			norCanonicalPath = folder.getParent();
		}

		if (norCanonicalPath == null)
			return false;
		openPath(norCanonicalPath, false);

		return true;
	}

	/**
	 * A link is resolved to its target path before installing. With moveTask the APK is installed
	 * through the root shell in mode 3, followed by a success or failure toast; otherwise the
	 * system installer is opened. pendingCommand is cleared so onResume does not treat the return
	 * as an edit.
	 */
	private void installFile(FileItem item, boolean moveTask)
	{
		String pathName = null;
		if (item.isLink())
		{
			pathName = item.file.getLinkTarget();
		}
		else
		{
			pathName = item.getPath();
		}

		pendingCommand = 0;
		if (moveTask)
		{
			boolean found = installPackage(pathName, 3);
			Toasts.showToastDuration(this, getString(found ? R.string.success : R.string.fail), Toast.LENGTH_SHORT);
		}
		else
		{
			FileIntentUtils.openApkInstaller(this, new File(pathName), false);
		}
	}

	private void viewAsText(FileItem item)
	{
		openFileViewer(item, item.fileType, 0);
	}

	/**
	 * Opens FileViewerAct, which is used where the file cannot be handed to other apps directly.
	 * For a link the path is the link target, while the size still comes from the link entry.
	 * redirectCmd is passed as intent_launch_cmd and kept in pendingCommand; onResume acts on it
	 * only for 87 with a pendingItem.
	 */
	private void openFileViewer(FileItem item, int fileType, int redirectCmd)
	{
		try
		{
			String pathName = null;
			long fileSize = 0;
			if (item.isLink())
			{
				pathName = item.file.getLinkTarget();
				fileSize = item.file.length();
			}
			else
			{
				pathName = item.getPath();
				fileSize = item.getSize();
			}

			pendingCommand = redirectCmd;

			Intent intent = new Intent(this, FileViewerAct.class);
			intent.putExtra("intent_file_path", pathName);
			intent.putExtra("intent_file_Size", fileSize);
			intent.putExtra("intent_media_type", fileType);
			intent.putExtra("intent_launch_cmd", redirectCmd);

			startActivity(intent);
		}
		catch (Exception e)
		{
			AppLog.logErrorWithThrowable("RootFileBrowserAct", "Can't view the file " + (String) null, e);
		}
	}

	/**
	 * Uses the same path and size rules as openFileViewer, but opens PictureViewerAct2 and clears
	 * pendingCommand.
	 */
	private void openPicture(FileItem item)
	{
		try
		{
			String pathName = null;
			long fileSize = 0;
			if (item.isLink())
			{
				pathName = item.file.getLinkTarget();
				fileSize = item.file.length();
			}
			else
			{
				pathName = item.getPath();
				fileSize = item.getSize();
			}

			pendingCommand = 0;

			Intent intent = new Intent(this, PictureViewerAct2.class);
			intent.putExtra("intent_file_path", pathName);
			intent.putExtra("intent_file_Size", fileSize);

			startActivity(intent);
		}
		catch (Exception e)
		{
			AppLog.logErrorWithThrowable("RootFileBrowserAct", "Can't view the file " + (String) null, e);
		}
	}

	/**
	 * A writable file goes straight to the external editor. Otherwise FileViewerAct is started
	 * with command 87 and asked to place a copy at AppPaths.rootExplrDir plus the file name, for
	 * example rootExplrDir/hosts for /system/etc/hosts. onResume then offers to write that copy
	 * back if it changed after pendingTime.
	 */
	private void editFile(FileItem item)
	{
		if (item.file.canWrite())
		{
			EditorLauncher.openFileInEditor(this, item.file);
			return;
		}
		pendingCommand = 87;
		pendingItem = item;
		// A recorded size of 0 keeps onResume from offering a save, so an empty file can be opened
		// this way but is never saved back.
		pendingSize = item.getSize();
		pendingTime = System.currentTimeMillis();

		String fileName = null;
		try
		{
			String pathName = null;
			long fileSize = 0;
			if (item.isLink())
			{
				pathName = item.file.getLinkTarget();
				fileSize = item.file.length();
			}
			else
			{
				pathName = item.getPath();
				fileSize = item.getSize();
			}

			int index = pathName.lastIndexOf('/');
			fileName = pathName.substring(index + 1);

			File tempFolder = new File(AppPaths.rootExplrDir);
			File outputFile = new File(tempFolder, fileName);
			outputFilePath = outputFile.getAbsolutePath();

			Intent intent = new Intent(this, FileViewerAct.class);
			intent.putExtra("intent_launch_cmd", 87);
			intent.putExtra("intent_file_path", pathName);
			intent.putExtra("intent_file_Size", fileSize);
			intent.putExtra("intent_file_modified_time", item.file.lastModified());
			intent.putExtra("intent_output_file_path", outputFilePath);
			intent.putExtra("intent_media_type", item.fileType);

			startActivity(intent);
		}
		catch (Exception e)
		{
			AppLog.logErrorWithThrowable("RootFileBrowserAct", "Can't view the file " + fileName, e);
		}
	}

	/**
	 * Copies the items into targetPath with FileCopyTask and reloads when the task reports back,
	 * whatever the result. Unless forceMove is set, it refuses when any item already lives in
	 * currentPath, or when currentPath lies inside a selected folder: copying /a while viewing
	 * /a/b fails because "/a/b" starts with "/a/". The drag-and-drop path passes forceMove true
	 * and runs its own check.
	 */
	private void pasteCopy(final String targetPath, final ArrayList selectedItems, boolean fromShortCutBar,
			boolean forceMove)
	{
		if (!forceMove)
		{
			for (int i = 0; i < selectedItems.size(); i++)
			{
				FileItem fileItem = (FileItem) selectedItems.get(i);
				ChildFileEntry file = fileItem.file;

				if ((file.getParent() != null && currentPath.equals(file.getParent()))
						|| (file.isDirectory() && currentPath.startsWith(file.getPath() + File.separator)))
				{
					Toasts.showToastDuration(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
					return;
				}
			}
		}

		copyInfoBar.setVisibility(View.GONE);

		// The task gets its own array, so callers may clear selectedItems right after this
		// returns.
		ChildFileEntry[] files = new ChildFileEntry[selectedItems.size()];
		for (int i = 0; i < selectedItems.size(); i++)
		{
			FileItem fileItem = (FileItem) selectedItems.get(i);
			files[i] = fileItem.file;
		}

		FileCopyTask fileCopyTask = new FileCopyTask(this, files, targetPath, new ResultCallback<Boolean>()
		{
			@Override
			public void run(Boolean result)
			{
				reloadAfterChange();
			}
		});
		fileCopyTask.startTask(new Void[] { null });
	}

	/**
	 * Same checks and flow as pasteCopy, but runs FileMoveTask.
	 */
	private void pasteMove(final String targetPath, final ArrayList selectedItems, boolean fromShortCutBar,
			boolean forceMove)
	{
		if (!forceMove)
		{
			for (int i = 0; i < selectedItems.size(); i++)
			{
				FileItem fileItem = (FileItem) selectedItems.get(i);
				ChildFileEntry file = fileItem.file;
				if ((file.getParent() != null && currentPath.equals(file.getParent()))
						|| (file.isDirectory() && currentPath.startsWith(file.getPath() + File.separator)))
				{
					Toasts.showToastDuration(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
					return;
				}
			}
		}

		copyInfoBar.setVisibility(View.GONE);

		ChildFileEntry[] files = new ChildFileEntry[selectedItems.size()];
		for (int i = 0; i < selectedItems.size(); i++)
		{
			FileItem fileItem = (FileItem) selectedItems.get(i);
			files[i] = fileItem.file;
		}

		FileMoveTask fileMoveTask = new FileMoveTask(this, files, targetPath, new ResultCallback<Boolean>()
		{
			@Override
			public void run(Boolean result)
			{
				reloadAfterChange();
			}
		});
		fileMoveTask.startTask(new Void[] { null });
	}

	/**
	 * Reloads the shown folder, falling back to "/" while currentPath is still empty, as it is
	 * right after onCreate. openPath passes no previous path, so no folder gets focused.
	 */
	public void refreshList()
	{
		backPressedOnce = false;
		String path = currentPath;
		if (TextUtils.isEmpty(path))
		{
			path = "/";
		}
		openPath(path, false);
	}

	private void notifyAdapter()
	{
		if (viewMode == 0)
		{
			if (listAdapter != null)
				listAdapter.notifyDataSetChanged();
		}
		else
		{
			if (gridAdapter != null)
				gridAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Acts only while multi-select is on, sending the group the same action 12 that the
	 * multi-select menu item sends.
	 */
	private void refreshMultiSelect()
	{
		if (multiSelectMode)
		{
			requestMenuAction(12);
		}
	}

	/**
	 * The -1/0 pair is the no-saved-position marker that DirectoryLoader.load checks before
	 * focusing the folder just left.
	 */
	private void resetScrollPos()
	{
		scrollIndex = -1;
		scrollTop = 0;
	}

	/**
	 * List mode stores the first row's top, which is negative when the row is partly scrolled off.
	 * Grid mode first cancels any restore still queued in gridScrollRestorer. It then stores the
	 * top of the first cell's locally visible rectangle, for example 30 when 30 pixels of that
	 * cell are hidden.
	 */
	private void saveScrollPos()
	{
		if (viewMode == 0)
		{
			scrollIndex = listView.getFirstVisiblePosition();
			View firstVisibleItemView = listView.getChildAt(0);
			scrollTop = (firstVisibleItemView == null) ? 0 : firstVisibleItemView.getTop();
		}
		else
		{
			gridScrollRestorer.cancel();
			scrollIndex = gridView.getFirstVisiblePosition();
			View firstVisibleView = gridView.getChildAt(0);
			if (firstVisibleView != null)
			{
				firstVisibleView.getLocalVisibleRect(visibleRect);
				scrollTop = visibleRect.top;
			}
			else
			{
				scrollTop = 0;
			}
		}
	}

	/**
	 * Takes the same measurement as saveScrollPos, but pushes it onto scrollStack for the folder
	 * being left instead of writing it to the fields.
	 */
	private void pushScrollPos()
	{
		if (viewMode == 0)
		{
			int index = listView.getFirstVisiblePosition();
			View view = listView.getChildAt(0);
			int top = (view == null) ? 0 : view.getTop();
			scrollStack.push(new ScrollState(index, top));
		}
		else
		{
			gridScrollRestorer.cancel();
			int index = gridView.getFirstVisiblePosition();
			View view = gridView.getChildAt(0);
			if (view != null)
			{
				view.getLocalVisibleRect(visibleRect);
				scrollStack.push(new ScrollState(index, visibleRect.top));
			}
			else
			{
				scrollStack.push(new ScrollState(index, 0));
			}
		}
	}

	/**
	 * Asks the group for multi-select first if it is off, then selects or clears every row
	 * according to allSelected and flips allSelected. selectAll skips the parent row, while
	 * deselectAll clears every row. Unlike selectFiles, it marks rows even when no group accepts
	 * the request.
	 */
	private void toggleSelectAll()
	{
		if (!multiSelectMode)
			requestMenuAction(12);

		if (viewMode == 0)
		{
			if (listAdapter != null)
			{
				if (!allSelected)
				{
					listAdapter.selectAll();
				}
				else
				{
					listAdapter.deselectAll();
				}

				listAdapter.notifyDataSetChanged();
			}
		}
		else
		{
			if (gridAdapter != null)
			{
				if (!allSelected)
				{
					gridAdapter.selectAll();
				}
				else
				{
					gridAdapter.deselectAll();
				}

				gridAdapter.notifyDataSetChanged();
			}
		}

		allSelected = !allSelected;
	}

	/**
	 * Stops when multi-select is off and no group takes action 12. Otherwise it marks every file
	 * and clears every folder, leaving the parent row untouched.
	 */
	private void selectFiles()
	{
		if (!multiSelectMode)
		{
			if (!requestMenuAction(12))
				return;
		}

		if (viewMode == 0)
		{
			if (listAdapter != null)
			{
				listAdapter.selectFiles();
				listAdapter.notifyDataSetChanged();
			}
		}
		else
		{
			if (gridAdapter != null)
			{
				gridAdapter.selectFiles();
				gridAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Passes the four values, in order, to the adapter's selectByPattern, which treats them as the
	 * scope, the starts-with text, the ends-with text and the contained text.
	 */
	private void selectByPattern(String scope, String name, String ext, String size)
	{
		if (!multiSelectMode)
		{
			if (!requestMenuAction(12))
				return;
		}

		if (viewMode == 0)
		{
			if (listAdapter != null)
			{
				listAdapter.selectByPattern(scope, name, ext, size);
				listAdapter.notifyDataSetChanged();
			}
		}
		else
		{
			if (gridAdapter != null)
			{
				gridAdapter.selectByPattern(scope, name, ext, size);
				gridAdapter.notifyDataSetChanged();
			}
		}
	}

	private void selectFolders()
	{
		if (!multiSelectMode)
		{
			if (!requestMenuAction(12))
				return;
		}

		if (viewMode == 0)
		{
			if (listAdapter != null)
			{
				listAdapter.selectFolders();
				listAdapter.notifyDataSetChanged();
			}
		}
		else
		{
			if (gridAdapter != null)
			{
				gridAdapter.selectFolders();
				gridAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The loading indicator belongs to the group, so a standalone browser shows none.
	 */
	private void setLoading(boolean loading)
	{
		RootFileActGroup group = getFileActGroup();
		if (group != null)
		{
			group.setLoading(loading);
		}
	}

	/**
	 * Builds fileSorter for a sort type and can persist the choice. Only types 32 to 36 are
	 * handled. 32 also honours natural ordering, and 35 always separates folders from files. 36
	 * ignores the flags and sorts like 32 with separation, folders first and ascending order. Any
	 * other type returns without changing or saving anything. The natural flag is not among the
	 * values saved here.
	 */
	private void applySort(int type, boolean asc, boolean separate, boolean folderUp, boolean natural, boolean save)
	{
		switch (type)
		{
			case 32:
				fileSorter = FileSorter.createWithNatural(32, separate, folderUp, asc, natural);
				break;
			case 33:
				fileSorter = FileSorter.create(33, separate, folderUp, asc);
				break;
			case 34:
				fileSorter = FileSorter.create(34, separate, folderUp, asc);
				break;
			case 35:
				fileSorter = FileSorter.create(35, true, folderUp, asc);
				break;
			case 36:
				fileSorter = FileSorter.create(32, true, true, true);
				break;
			default:
				return;
		}

		if (save)
		{
			AppPrefs.getInstance().putSortBaseType(this, type);
			AppPrefs.getInstance().putSortBaseAsc(this, asc);
			AppPrefs.putBooleanPref(this, "SORT_BASE_SEPARATE_KEY", separate);
			AppPrefs.putBooleanPref(this, "SORT_BASE_FOLDERUP_KEY", folderUp);
		}
	}

	/**
	 * Keeps the spinner pointing at the shown folder. A trailing separator is dropped except for
	 * "/", so "/system/app/" from DirectoryLoader matches an entry for "/system/app". A known path
	 * is simply reselected. Otherwise a folder entry named after the last path component is
	 * appended. If the last entry is already a folder entry and there are at least five entries,
	 * the first folder entry is removed first.
	 */
	private void updateShortCut(String dirPath)
	{
		int iconMode = (isSmallScreen ? 2 : 0);

		String tempPath = dirPath;
		if (tempPath.length() > 1)
		{
			char lastChar = tempPath.charAt(tempPath.length() - 1);
			if (lastChar == File.separatorChar)
			{
				tempPath = tempPath.substring(0, tempPath.length() - 1);
			}
		}

		int foundIndex = -1;
		for (int i = 0; i < shortCutAdapter.getCount(); i++)
		{
			ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(i);
			if (FileUtils2.isSameFilePath(tempPath, item.path))
			{
				foundIndex = i;
				break;
			}
		}
		if (foundIndex >= 0)
		{
			// The tag is written before setSelection so the listener sees an equal index and does
			// not navigate again.
			shortCutSpinner.setTag(Integer.valueOf(foundIndex));
			shortCutSpinner.setSelection(foundIndex);
		}
		else
		{
			ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
			if ((item.storageType == ShortCutItem.StorageType.NORMAL_FOLDER) && shortCutAdapter.getCount() >= 5)
			{
				for (int i = 0; i < shortCutAdapter.getCount(); i++)
				{
					ShortCutItem oldItem = (ShortCutItem) shortCutAdapter.getItem(i);
					if (oldItem != null && oldItem.storageType == ShortCutItem.StorageType.NORMAL_FOLDER)
					{
						// remove old item
						shortCutAdapter.removeItem(i);
						break;
					}
				}
			}

			String category = "";
			String folderName = "";

			// Scans back from the next-to-last character for a separator. For "/system/app" the
			// scan stops at index 7 and the name becomes "app". Paths of two characters or fewer,
			// such as "/a", keep the whole path as the name.
			if (tempPath.length() > 2)
			{
				int pos = tempPath.length() - 2;
				while (pos >= 0)
				{
					if (tempPath.charAt(pos) == File.separatorChar)
					{
						folderName = tempPath.substring(pos + 1);
						break;
					}
					pos--;
				}
			}

			if (!TextUtils.isEmpty(folderName))
			{
				category = folderName;
			}
			else
			{
				category = tempPath;
			}

			item = new ShortCutItem(ShortCutItem.StorageType.NORMAL_FOLDER, category, tempPath,
					DialogHelper.getFolderIcon(iconMode), null);
			shortCutAdapter.addItem(item);

			shortCutSpinner.setTag(Integer.valueOf(shortCutAdapter.getCount() - 1));
			shortCutSpinner.setSelection(shortCutAdapter.getCount() - 1);
		}
	}

	/**
	 * Mode 0 shows the popup icon, whose button opens the edit menu. Any other mode shows the
	 * bookmark icon, which onClick ignores.
	 */
	private void setCommandBar(boolean show, int mode)
	{
		if (show)
		{
			if (mode == 0)
			{
				popupMenuBtn.setImageDrawable(popupMenuIcon);
				popupIconMode = 0;
			}
			else
			{
				popupMenuBtn.setImageDrawable(bookmarkIcon);
				popupIconMode = 1;
			}
			commandLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			commandLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Debounces the filter. Each call cancels the pending or running search and posts a new one
	 * 100 ms later, so typing "abc" quickly runs a single search for "abc". The flag tells
	 * loadDirectory there is something to cancel.
	 */
	private synchronized void startSearch(String text)
	{
		cancelSearch();

		pendingFilter = text;

		filterEdit.postDelayed(startSearchRunnable, 100L);
		searchPendingFlag.set(true);
	}

	/**
	 * Stops a running encoding check; onDestroy calls it so the check's callback cannot open a
	 * file after the activity is gone.
	 */
	private void stopEncodingCheck()
	{
		if (encodingCheckerTask != null)
		{
			encodingCheckerTask.stopTask();
			encodingCheckerTask = null;
		}
	}

	/**
	 * Fills the shared context menu for one item. The command codes let the callback route them by
	 * their high nibble: 87 & 0xf0 is 80 and 31 & 0xf0 is 16, so both land in the single-item
	 * branch. Open-as and send entries appear only for files. Extract appears only for
	 * archive-class types whose file is writable. Preview and comic view appear only for readable
	 * files of the listed types.
	 */
	private void createContextMenuDialog(FileItem item)
	{
		createContextMenuDialogHolder();

		ArrayList listItems = new ArrayList();

		listItems.add(new ListItem(getString(R.string.popup_menitem_copy), 16, null, null));
		listItems.add(new ListItem(getString(R.string.popup_menitem_move), 17, null, null));
		listItems.add(new ListItem(getString(R.string.popup_menitem_delete), 19, null, null));
		listItems.add(new ListItem(getString(R.string.popup_menitem_rename), 20, null, null));
		listItems.add(new ListItem(getString(R.string.popup_menitem_detail), 21, null, null));
		listItems.add(new ListItem(getString(R.string.chmod), 90, null, null));
		listItems.add(new ListItem(getString(R.string.create_link), 91, null, null));
		if (!item.directory)
		{
			listItems.add(new ListItem(getString(R.string.popup_menitem_openas), 22, null, null));
			listItems.add(new ListItem(getString(R.string.popup_menitem_sendto), 23, null, null));
			listItems.add(new ListItem(getString(R.string.popup_menitem_sendto_all), 80, null, null));
		}
		listItems.add(new ListItem(getString(R.string.popup_menitem_createzip), 24, null, null));

		int fileType = item.fileType;
		// With fileType 85, 85 & 0xf0 is 80, so this block runs, and 85 is also one of the preview
		// types listed below; type 35 enters through its explicit test.
		if ((fileType & 0xf0) == 80 || fileType == 35)
		{
			// compress file
			if (item.file.canWrite())
				listItems.add(new ListItem(getString(R.string.popup_menitem_extractzip), 25, null, null));
			if (fileType == 80 || fileType == 85 || fileType == 86 || fileType == 82 || fileType == 92
					|| fileType == 93 || fileType == 35 || fileType == 81)
			{
				if (item.file.canRead())
					listItems.add(new ListItem(getString(R.string.popup_menitem_see_content_zip), 81, null, null));
				if (item.file.canRead() && item.fileType != 86)
				{
					listItems.add(new ListItem(getString(R.string.popup_menitem_open_comic), 82, null, null));
				}
			}
		}

		if (!item.directory)
		{
			listItems.add(new ListItem(getString(R.string.popup_menitem_hexviewer), 30, null, null));
			// Types whose high nibble gives 16 are the ones onItemOpen hands to openImage. They
			// get resize when writable and comic view when readable.
			if ((item.fileType & 0xf0) == 16)
			{
				if (item.file.canWrite())
					listItems.add(new ListItem(getString(R.string.popup_menitem_imgresize), 31, null, null));
				if (item.file.canRead())
				{
					listItems.add(new ListItem(getString(R.string.popup_menitem_open_comic), 82, null, null));
				}
			}

			listItems.add(new ListItem(getString(R.string.fun_text_editor), 87, null, null));
		}

		listItems.add(new ListItem(getString(R.string.menu_item_multisel), 92,
				(BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.ic_select_mode), null));

		contextMenuDialog.setTitleText(item.name);

		BitmapDrawable firstIcon = null;

		// An image-group file uses its thumbnail as the title icon once it has loaded, other files
		// use the icon for their type, and folders use the folder icon.
		if (!item.directory)
		{
			if ((item.fileType & 0xf0) == 16)
			{
				if (item.thumbnail != null)
				{
					firstIcon = new BitmapDrawable(item.thumbnail);
				}
				else
				{
					firstIcon = iconSet.imgIcon;
				}
			}
			else
			{
				firstIcon = iconSet.getIconDrawable(item.fileType);
			}
		}
		else
		{
			if (item.directory)
			{
				firstIcon = iconSet.folderIcon;
			}
			else
			{
				firstIcon = iconSet.unknownIcon;
			}
		}

		contextMenuDialog.setIcon(firstIcon);
		contextMenuDialog.setTitleVisible(true);
		contextMenuDialog.updateItems(listItems);
		// The tag carries the item to the callback, which reads it back for single-item and
		// open-with commands.
		contextMenuDialog.setTag(item);
		contextMenuDialog.scrollToTop();

		contextMenuDialog.show();
	}

	/**
	 * Removes a search that is posted but not started, stops a running one and clears the flag. It
	 * is synchronized like startSearch, so the two never interleave.
	 */
	private synchronized void cancelSearch()
	{
		filterEdit.removeCallbacks(startSearchRunnable);
		if (searchTask != null)
		{
			searchTask.stopTask();
			searchTask = null;
		}
		searchPendingFlag.set(false);
	}

	/**
	 * Runs one command through the root shell and returns whether it was executed. The buffer is
	 * emptied first because runCommand writes into it. Any output is logged and passed to
	 * showMessage, and exceptions are logged and reported as false.
	 */
	private boolean runShellCommand(String cmd, StringBuilder output, int option)
	{
		boolean result = false;
		try
		{
			if (output.length() > 0)
			{
				output.delete(0, output.length());
			}
			boolean executed = GalvaTroManager.getInstance().runCommand(0, new String[] { cmd }, output, option);
			if (output.length() > 0)
			{
				showMessage(output.toString());
			}
			AppLog.logDebug("RootFileBrowserAct", cmd + "--> " + output.toString());
			result = executed;
		}
		catch (Exception e)
		{
			AppLog.logThrowable(e);
		}
		return result;
	}

	/**
	 * Drops empty text, the "Ended" marker and messages starting with "Unable to chmod", and posts
	 * the rest to the UI thread so callers on any thread can use it. The finishing check is
	 * repeated inside because the activity may finish before the post runs.
	 */
	private void showMessage(final String msg)
	{
		if (isFinishing())
			return;

		if (TextUtils.isEmpty(msg) || "Ended".equals(msg) || msg.startsWith("Unable to chmod"))
		{
			return;
		}
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (isFinishing())
					return;

				Toasts.showToastDuration(RootFileBrowserAct.this, msg, Toast.LENGTH_SHORT);
			}
		});
	}

	private void finishWithResult(int resultCode)
	{
		finishWithUri(null, resultCode);
	}

	/**
	 * Scrolls the grid so the first visible cell settles about half of scrollOffsetPx below the
	 * top. With an offset of 40 px and a first cell whose top is at -30, the distance is -30 - 20
	 * = -50, scrolled over 300 ms. A missing first child throws, and the exception is logged.
	 */
	private void smoothScrollGrid()
	{
		if (scrollOffsetPx == 0)
		{
			scrollOffsetPx = (int) DensityUtil.dpToPx(this, 20.0F);
		}
		try
		{
			Rect rect = new Rect();
			gridView.getChildAt(0).getHitRect(rect);
			int distance = rect.top - scrollOffsetPx / 2;
			gridView.smoothScrollBy(distance, 300);
		}
		catch (Exception e)
		{
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Returns the launching intent as the result, with its data set to uri or cleared, then
	 * finishes.
	 */
	private void finishWithUri(Uri uri, int resultCode)
	{
		final Intent intent = getIntent();
		if (null != uri)
		{
			intent.setData(uri);
		}
		else
		{
			intent.setData(null);
		}
		setResult(resultCode, intent);

		AppLog.logDebug("RootFileBrowserAct", "FileBrowser finishing with result " + resultCode + "/" + uri);
		finish();
	}

	/**
	 * Dismisses any menu that is showing and creates a new ContextMenuDialog, building the shared
	 * callback only once. The context menu, edit menu and open-with menu all pass through here.
	 * The callback tells their choices apart by the high nibble of the code: 0x10 and 0x50 mean
	 * one item, 0x30 means the selection, and 0x40 means open-with.
	 */
	private void createContextMenuDialogHolder()
	{
		if (contextMenuDialog != null)
		{
			try
			{
				contextMenuDialog.dismiss();
			}
			catch (Exception e)
			{
				AppLog.logThrowable(e);
			}
		}

		if (contextMenuCallback == null)
		{
			contextMenuCallback = new ResultCallback<Integer>()
			{
				@Override
				public void run(Integer retValue)
				{
					// The position is saved first, so the reload that most commands end with
					// returns to the same place.
					saveScrollPos();
					if (retValue == null)
					{
						contextMenuDialog.dismiss();
						return;
					}

					long now = System.currentTimeMillis();
					// A second choice within 500 ms of the last handled click returns before
					// anything else and leaves the dialog open. The timestamp is shared with file
					// taps in onItemOpen.
					if ((now - lastClickTime) < 500)
					{
						return;
					}
					lastClickTime = now;

					int cmd = retValue.intValue();
					if ((cmd & 0xf0) == 16 || (cmd & 0xf0) == 80)
					{
						// single item commands
						final FileItem item = (FileItem) contextMenuDialog.getTag();
						// If any row is selected, delete removes the whole selection plus this
						// item through deleteSelected. Without a selection it asks about this item
						// alone, noting when a folder has children.
						if (cmd == 19)
						{
							boolean hasSelection = false;
							if (viewMode == 0)
							{
								for (Object obj : listAdapter.items)
								{
									if (((FileItem) obj).selected)
									{
										hasSelection = true;
										break;
									}
								}
							}
							else
							{
								for (Object obj : gridAdapter.items)
								{
									if (((FileItem) obj).selected)
									{
										hasSelection = true;
										break;
									}
								}
							}
							if (hasSelection)
							{
								contextMenuDialog.dismiss();
								deleteSelected(item);
								return;
							}

							String title = getString(R.string.notice_caption);
							String msg = null;
							if (item.directory)
							{
								msg = String.format(getString(R.string.msg_folder_delete_question), item.name);
								if (item.childCount > 0)
								{
									msg += "\n(" + getString(R.string.msg_folder_not_empty) + ")";
								}
							}
							else
							{
								msg = getString(R.string.msg_file_delete_question) + "\n" + item.name;
							}
							DialogHelper.showConfirmYesNoDialog(RootFileBrowserAct.this, title, msg, new ResultCallback<Boolean>()
							{
								@Override
								public void run(Boolean confirmed)
								{
									if (confirmed)
									{
										deleteItem(item);
									}
								}
							});
						}
						else if (cmd == 20)
						{
							renameItem(item, true, null);
						}
						else if (cmd == 25)
						{
							extractArchive(item);
						}
						else if (cmd == 23)
						{
							sendItem(item);
						}
						else if (cmd == 80)
						{
							shareItem(item);
						}
						else if (cmd == 81)
						{
							if (item.file.canRead())
							{
								previewArchive(item);
							}
						}
						else if (cmd == 24)
						{
							// The archive is created in the current folder when that folder is
							// writable; otherwise createArchiveFolder puts it in the root work
							// folder.
							if (new File(currentPath).canWrite())
							{
								createZip(item);
							}
							else
							{
								createArchiveFolder(item);
							}
						}
						else if (cmd == 16)
						{
							copyItem(item);
						}
						else if (cmd == 85)
						{
						}
						else if (cmd == 17)
						{
							moveItem(item);
						}
						else if (cmd == 86)
						{
						}
						else if (cmd == 21)
						{
							openItem(item);
						}
						else if (cmd == 22)
						{
							// Returns before the dismiss at the end of the callback, because
							// showOpenWithMenu has just replaced contextMenuDialog with a new
							// dialog, which that dismiss would close.
							contextMenuDialog.dismiss();
							showOpenWithMenu(item);
							return;
						}
						else if (cmd == 30)
						{
							// hex viewer
							if (item.file.canRead())
							{
								Intent intent = new Intent(RootFileBrowserAct.this, HexViewerActivity.class);
								intent.putExtra("filepath", item.getPath());
								startActivity(intent);
							}
							else
							{
								// An unreadable file goes to FileViewerAct with command 30 as its
								// launch command.
								openFileViewer(item, item.fileType, retValue);
							}
						}
						else if (cmd == 31)
						{
							// image resize
							if (item.file.canWrite())
							{
								Intent intent = new Intent(RootFileBrowserAct.this, ImagePreViewActivity.class);
								intent.putExtra("imagepath", item.getPath());
								startActivity(intent);
							}
						}
						else if (cmd == 82)
						{
							// view as comic
							if (item.file.canRead())
							{
								Intent intent = new Intent(RootFileBrowserAct.this, ComicViewerFastActivity.class);
								intent.putExtra("imagepath", item.getPath());
								startActivity(intent);
							}
						}
						else if (cmd == 87)
						{
							// editor
							if (FileIntentUtils.isAppInstalled(RootFileBrowserAct.this, "joa.zipper.editor"))
							{
								// This path needs a specific editor package to be installed.
								// Without it, the else branch offers that package's market page
								// through AppPaths.getMarketUri.
								editFile(item);
							}
							else
							{
								AppLog.logDebug("RootFileBrowserAct", "not found abc editor");
								// ask install
								AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(
										RootFileBrowserAct.this)
										.setTitle(R.string.notice_caption)
										.setMessage(R.string.msg_no_install_texteditor);
								builder.setIcon(android.R.drawable.ic_menu_help);
								DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										if (which == DialogInterface.BUTTON_POSITIVE)
										{
											// goto market
											Intent intent = new Intent(Intent.ACTION_VIEW, AppPaths.getMarketUri());
											try
											{
												// NO_HISTORY keeps the market activity out of the
												// back stack. On a device with no handler,
												// ActivityNotFoundException is caught and its
												// message shown as a toast.
												intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
												startActivity(intent);
											}
											catch (ActivityNotFoundException e)
											{
												Toasts.showToast(RootFileBrowserAct.this, e.getMessage());
											}
										}
									}
								};
								builder.setPositiveButton(R.string.go_market_btn, listener);
								builder.setNegativeButton(R.string.ignore_btn, listener);
								builder.setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialogInterface)
									{
									}
								});
								// This replaces the icon set above with the alert icon, using
								// variant 2 when alternate icons are in use.
								int icon = DialogHelper.getAlertIcon(0);
								if (ThemeUtils.useAlternateIcons(RootFileBrowserAct.this))
								{
									icon = DialogHelper.getAlertIcon(2);
								}
								builder.setIcon(icon);
								builder.show();
							}
						}
						else if (cmd == 90)
						{
							editPermissions(item);
						}
						else if (cmd == 91)
						{
							createLink(item);
						}
						else if (cmd == 92)
						{
							requestMenuAction(12);
						}
					}
					else if ((cmd & 0xf0) == 48)
					{
						// commands on the selection
						if (cmd == 48)
						{
							// Selection commands ignore the dialog tag; copyItem(null) and the
							// other calls here work from the selected rows alone.
							copyItem(null);
						}
						else if (cmd == 49)
						{
							moveItem(null);
						}
						else if (cmd == 50)
						{
						}
						else if (cmd == 51)
						{
							deleteSelected(null);
						}
						else if (cmd == 53)
						{
							if (new File(currentPath).canWrite())
							{
								createZip(null);
							}
							else
							{
								createArchiveFolder(null);
							}
						}
						else if (cmd == 52)
						{
							toggleSelectAll();
						}
						else if (cmd == 54)
						{
							handleMenu54();
						}
						else if (cmd == 58)
						{
							handleMenu58();
						}
						else if (cmd == 56)
						{
							handleMenu56();
						}
						else if (cmd == 55)
						{
							showSelectDialog();
						}
						else if (cmd == 57)
						{
							renameSelected();
						}
					}
					else if ((cmd & 0xf0) == 64)
					{
						// open with
						final FileItem item = (FileItem) contextMenuDialog.getTag();
						// Open-with: a readable file goes to an external app of the chosen kind.
						// An unreadable one goes to the in-app viewer with type 96, 48 or 64, or
						// to PictureViewerAct2 for images.
						if (cmd == 64)
						{
							if (item.file.canRead())
							{
								FileIntentUtils.openTextFile(RootFileBrowserAct.this, item.file, true);
							}
							else
							{
								openFileViewer(item, 96, 0);
							}
						}
						else if (cmd == 65)
						{
							if (item.file.canRead())
							{
								FileIntentUtils.openImage(RootFileBrowserAct.this, item.file, true);
							}
							else
							{
								openPicture(item);
							}
						}
						else if (cmd == 66)
						{
							if (item.file.canRead())
							{
								FileIntentUtils.openAudioFile(RootFileBrowserAct.this, item.file, true);
							}
							else
							{
								openFileViewer(item, 48, 0);
							}
						}
						else if (cmd == 67)
						{
							if (item.file.canRead())
							{
								FileIntentUtils.openVideo(RootFileBrowserAct.this, item.file, true);
							}
							else
							{
								openFileViewer(item, 64, 0);
							}
						}
					}

					contextMenuDialog.dismiss();
				}
			};
		}

		contextMenuDialog = new ContextMenuDialog(this, null, contextMenuCallback);
		contextMenuDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}

	public void handleMenu54()
	{
	}

	/**
	 * Handles a drag from row start onto row end. The drop counts only when both rows exist, the
	 * target is a folder with a path, and the target differs from the source. The dragged set is
	 * every selected row plus the start row, so dragging "a.txt" while "b.txt" is selected offers
	 * "b.txt, a.txt". Dropping onto one of the dragged folders is refused with a toast.
	 * CmdDndDialog answers 1 for copy and 2 for move, both with forceMove true, so the currentPath
	 * check in pasteCopy and pasteMove is skipped.
	 */
	@Override
	public void onRangeChanged(int start, int end)
	{
		if (start == -1 || end == -1)
		{
			return;
		}

		FileItem startItem = null;
		FileItem endItem = null;
		if (viewMode == 0)
		{
			startItem = (FileItem) listAdapter.getItem(start);
			endItem = (FileItem) listAdapter.getItem(end);
		}
		else
		{
			startItem = (FileItem) gridAdapter.getItem(start);
			endItem = (FileItem) gridAdapter.getItem(end);
		}
		if (startItem == null || endItem == null || !endItem.directory || TextUtils.isEmpty(endItem.getPath())
				|| start == end)
		{
			return;
		}

		final ArrayList selectedItems = new ArrayList();
		if (viewMode == 0)
		{
			if (listAdapter != null)
			{
				for (Object obj : listAdapter.items)
				{
					FileItem fileItem = (FileItem) obj;
					if (fileItem.selected)
					{
						selectedItems.add(fileItem);
					}
				}
			}
		}
		else
		{
			if (gridAdapter != null)
			{
				for (Object obj : gridAdapter.items)
				{
					FileItem fileItem = (FileItem) obj;
					if (fileItem.selected)
					{
						selectedItems.add(fileItem);
					}
				}
			}
		}
		if (!selectedItems.contains(startItem))
		{
			selectedItems.add(startItem);
		}
		if (selectedItems.size() == 0)
		{
			return;
		}
		for (int i = 0; i < selectedItems.size(); i++)
		{
			String selectedPath = ((FileItem) selectedItems.get(i)).getPath();

			if (endItem.getPath().equals(selectedPath))
			{
				Toasts.showToastDuration(RootFileBrowserAct.this, getString(R.string.msg_paste_otherfolder),
						Toast.LENGTH_SHORT);
				return;
			}
		}
		StringBuilder selectedBuf = new StringBuilder();
		for (int i = 0; i < selectedItems.size(); i++)
		{
			if (i > 0)
			{
				selectedBuf.append(", ");
			}
			String itemName = ((FileItem) selectedItems.get(i)).getName();
			int index = itemName.lastIndexOf(File.separator);
			if (index > 0)
			{
				itemName = itemName.substring(index + 1);
			}
			selectedBuf.append(itemName);
		}

		final String target = endItem.getPath();
		CmdDndDialog.show(RootFileBrowserAct.this, getString(R.string.drag_drop_job),
				selectedBuf.toString(), endItem.getPath(), new ResultCallback<Integer[]>()
				{
					@Override
					public void run(Integer[] result)
					{
						if (result != null && result.length == 1)
						{
							if (1 == result[0].intValue())
							{
								pasteCopy(target, selectedItems, true, true);
							}
							else if (2 == result[0].intValue())
							{
								pasteMove(target, selectedItems, true, true);
							}
						}
					}
				});
	}

	public void handleMenu58()
	{
	}

	public void handleMenu56()
	{
	}

	/**
	 * Launches the permission editor with request code 2; onActivityResult reloads when it returns
	 * RESULT_OK for that code.
	 */
	public void editPermissions(FileItem p)
	{
		Intent intent = new Intent(this, EditPermissionsAct.class);
		intent.putExtra("perm", p.permissionsText);
		intent.putExtra("path", p.getPath());
		startActivityForResult(intent, 2);
	}

	/**
	 * Holds this single item for the bar under tag 91. The user navigates to the destination
	 * folder and confirms, and onClick then calls createSymlink for currentPath.
	 */
	public void createLink(FileItem item)
	{
		if (selectedItems != null)
		{
			selectedItems.clear();
		}
		else
		{
			selectedItems = new ArrayList();
		}
		selectedItems.add(item);

		copyInfoTv.setText(getString(R.string.create_link));
		copyInfoBar.setTag(Integer.valueOf(91));
		copyInfoBar.setTag(R.id.copyInfoBar, Integer.valueOf(91));
		copyInfoBar.setVisibility(View.VISIBLE);

		refreshMultiSelect();
	}

	public void copyItem(FileItem p)
	{
		showCopyMoveBar(p, true);
	}

	/**
	 * Asks for a name and creates an empty file with touch through the root shell. A name already
	 * listed in the folder is refused, and containsPath ignores case, so "A.txt" is refused while
	 * "a.txt" is shown. Names rejected by FileIntentUtils.isValidName are dropped without a
	 * message. The folder reloads only when the command reports success, while any returned
	 * message is shown either way.
	 */
	public void createFile()
	{
		String dialogTitleText = getString(R.string.title_createfile);
		String dialogMessageText = getString(R.string.msg_enter_file_name);
		String warnText = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
		DialogHelper.showPasswordDialog(RootFileBrowserAct.this, dialogTitleText, dialogMessageText, "",
				warnText, new ResultCallback<String>()
				{
					@Override
					public void run(String input)
					{
						try
						{
							if (FileIntentUtils.isValidName(input))
							{
								String newPathName = currentPath + File.separator + input;
								boolean exists = (viewMode == 0) ? listAdapter.containsPath(newPathName)
										: gridAdapter.containsPath(newPathName);
								if (exists)
								{
									String errorString = String.format(getString(R.string.msg_exist_filename), input);
									Toasts.showToastDuration(RootFileBrowserAct.this, errorString, Toast.LENGTH_SHORT);
								}
								else
								{
									File targetFile = new File(currentPath, input);
									new RootSingleCmdTask(RootFileBrowserAct.this,
											getString(R.string.title_createfile),
											"touch " + ShellCommand.quote(targetFile.getAbsolutePath()),
											new BiCallback<Boolean, String>()
											{
												@Override
												public void onResult(Boolean result, String message)
												{
													if (result != null && result)
													{
														reloadAfterChange();
													}
													if (!TextUtils.isEmpty(message))
													{
														Toasts.showToastDuration(RootFileBrowserAct.this, message,
																Toast.LENGTH_SHORT);
													}
												}
											}).startTask(new Void[] { null });
								}
							}
						}
						catch (Exception e)
						{
							AppLog.logThrowable(e);
						}
					}
				});
	}

	/**
	 * Same flow as createFile, but runs mkdir.
	 */
	public void createFolder()
	{
		String dialogTitleText = getString(R.string.title_createfolder);
		String dialogMessageText = getString(R.string.msg_enter_directory_name);
		String warnText = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
		DialogHelper.showPasswordDialog(RootFileBrowserAct.this, dialogTitleText, dialogMessageText, "",
				warnText, new ResultCallback<String>()
				{
					@Override
					public void run(String input)
					{
						try
						{
							if (FileIntentUtils.isValidName(input))
							{
								String newPathName = currentPath + File.separator + input;
								boolean exists = (viewMode == 0) ? listAdapter.containsPath(newPathName)
										: gridAdapter.containsPath(newPathName);
								if (exists)
								{
									String errorString = String.format(getString(R.string.msg_exist_filename), input);
									Toasts.showToastDuration(RootFileBrowserAct.this, errorString, Toast.LENGTH_SHORT);
								}
								else
								{
									File targetFile = new File(currentPath, input);
									new RootSingleCmdTask(RootFileBrowserAct.this,
											getString(R.string.menu_item_createfolder),
											"mkdir " + ShellCommand.quote(targetFile.getAbsolutePath()),
											new BiCallback<Boolean, String>()
											{
												@Override
												public void onResult(Boolean result, String message)
												{
													if (result != null && result)
													{
														reloadAfterChange();
													}
													if (!TextUtils.isEmpty(message))
													{
														Toasts.showToastDuration(RootFileBrowserAct.this, message,
																Toast.LENGTH_SHORT);
													}
												}
											}).startTask(new Void[] { null });
								}
							}
						}
						catch (Exception e)
						{
							AppLog.logThrowable(e);
						}
					}
				});
	}

	/**
	 * Used when the current folder is not writable: the archive goes to AppPaths.rootWorkDir,
	 * which is created first if missing. Once the notice dialog reports back, CreateZipTask's
	 * dialog runs and the list reloads. On success the user may then jump to the work folder.
	 */
	public void createArchiveFolder(FileItem item)
	{
		ArrayList selectedItems = new ArrayList();
		if (viewMode == 0)
		{
			if (listAdapter != null)
			{
				for (Object fileItem : listAdapter.items)
				{
					if (((FileItem) fileItem).selected)
					{
						selectedItems.add(fileItem);
					}
				}
			}
		}
		else
		{
			if (gridAdapter != null)
			{
				for (Object fileItem : gridAdapter.items)
				{
					if (((FileItem) fileItem).selected)
					{
						selectedItems.add(fileItem);
					}
				}
			}
		}
		if (item != null && !selectedItems.contains(item))
		{
			selectedItems.add(item);
		}
		if (selectedItems.size() == 0)
		{
			Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		final ChildFileEntry[] files = new ChildFileEntry[selectedItems.size()];
		for (int i = 0; i < selectedItems.size(); i++)
		{
			FileItem fileItem = (FileItem) selectedItems.get(i);
			files[i] = fileItem.file;
		}
		final String rootWorkDir = AppPaths.rootWorkDir;
		FileUtils2.mkdirsIfNeeded(new File(rootWorkDir));
		String msg = String.format("It will be created in \"%s\" folder", rootWorkDir);
		DialogHelper.showConfirmDialog(RootFileBrowserAct.this, getString(R.string.notice_caption), msg,
				new ResultCallback<Boolean>()
				{
					@Override
					public void run(Boolean result)
					{
						if (isFinishing())
							return;

						CreateZipTask.showCreateZipDialog(RootFileBrowserAct.this, files, rootWorkDir, new ResultCallback<Boolean>()
						{
							@Override
							public void run(Boolean created)
							{
								reloadAfterChange();
								if (created != null && created)
								{
									String title = getString(R.string.explorer_confirm_open_folder);
									String message = getString(R.string.explorer_confirm_open_folder_msg);
									DialogHelper.showConfirmYesNoDialog(RootFileBrowserAct.this, title, message,
											new ResultCallback<Boolean>()
											{
												@Override
												public void run(Boolean open)
												{
													if (open)
													{
														File folder = new File(rootWorkDir);
														openDirectory(folder);
													}
												}
											});
								}
							}
						});
					}
				});
	}

	/**
	 * Asks for archive settings and starts ZipProgressDialogEx in the current folder, which must
	 * be writable. Defaults come from ViewerSettings: encoding, archiveType as the method, compressLevel as
	 * the level, scrollVertical as the optimisation flag.
	 */
	public void createZip(final FileItem item)
	{
		File currentFolder = new File(currentPath);
		if (!currentFolder.canWrite())
			return;

		String dialogTitleText = getString(R.string.title_createzip);
		String dialogMessageText = getString(R.string.msg_enter_new_name);
		String warnText = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");

		ArrayList encodingNames = new ArrayList();
		String[] encodingNameArray = getResources().getStringArray(R.array.ftpencoding);
		for (int i = 0; i < encodingNameArray.length; i++)
		{
			encodingNames.add(encodingNameArray[i]);
		}

		String defaultEncodingName = ViewerSettings.getInstance().encoding;
		String defaultMethod = ViewerSettings.getInstance().archiveType;
		int defaultLevel = ViewerSettings.getInstance().compressLevel;
		boolean optimization = ViewerSettings.getInstance().scrollVertical;

		// Selected paths are collected in row order. When item is given and not already selected,
		// it is inserted at the front so it names the archive.
		final ArrayList selectedPaths = new ArrayList();
		if (viewMode == 0)
		{
			for (Object fileItem : listAdapter.items)
			{
				if (((FileItem) fileItem).selected)
				{
					selectedPaths.add(((FileItem) fileItem).getPath());
				}
			}
		}
		else
		{
			for (Object fileItem : gridAdapter.items)
			{
				if (((FileItem) fileItem).selected)
				{
					selectedPaths.add(((FileItem) fileItem).getPath());
				}
			}
		}
		String zipFileName;
		if (item != null)
		{
			zipFileName = item.getName();
			// Only the last extension is stripped from the item's name: "report.final.txt" becomes
			// "report.final".
			int index = zipFileName.lastIndexOf('.');
			if (index > 0)
			{
				zipFileName = zipFileName.substring(0, index);
			}
			if (!selectedPaths.contains(item.getPath()))
			{
				selectedPaths.add(0, item.getPath());
			}
		}
		else
		{
			zipFileName = "";
		}
		if (selectedPaths.size() == 0)
		{
			return;
		}

		// Without an item, the name comes from the first selected path, cut at the first dot after
		// the last separator: "/sdcard/report.final.txt" gives "report". A name that starts with a
		// dot has nothing before that dot, so the whole name is used. An empty result becomes
		// "Temp".
		if (zipFileName == null || zipFileName.length() == 0)
		{
			String filePath = (String) selectedPaths.get(0);
			int index = filePath.lastIndexOf(File.separator);
			if (index > 0)
			{
				int nameStart = index + 1;
				int dotIndex = filePath.indexOf('.', nameStart);
				if (dotIndex > nameStart)
				{
					zipFileName = filePath.substring(nameStart, dotIndex);
				}
				else if (filePath.length() > nameStart)
				{
					zipFileName = filePath.substring(nameStart);
				}
			}
			if (TextUtils.isEmpty(zipFileName))
			{
				zipFileName = "Temp";
			}
		}

		// The suggested extension is "zip" only when the default method is zip; any other method
		// suggests "7z".
		String defaultName = FileUtils2.makeUniqueNameWithSuffix(zipFileName,
				"." + (!defaultMethod.equalsIgnoreCase("zip") ? "7z" : "zip"), currentFolder);
		StringBuilder selectedBuf = new StringBuilder();
		for (int i = 0; i < selectedPaths.size(); i++)
		{
			if (i > 0)
			{
				selectedBuf.append(", ");
			}
			String path = (String) selectedPaths.get(i);
			int index = path.lastIndexOf(File.separator);
			if (index > 0)
			{
				path = path.substring(index + 1);
			}
			selectedBuf.append(path);
		}
		ArchiveDialogs.showCreateArchiveDialogWithOptions(RootFileBrowserAct.this, currentFolder, dialogTitleText, dialogMessageText,
				defaultName, warnText, selectedBuf.toString(), encodingNames,
				defaultEncodingName, defaultMethod, defaultLevel, optimization, true, true, true,
				false, true, new ResultCallback<String[]>()
				{
					@Override
					public void run(String[] result)
					{
						// The dialog must return eight values: the name, two values passed
						// straight to ZipProgressDialogEx, the split size, the method, the level,
						// a background flag and a last flag. Without a name or the second value,
						// nothing happens.
						if (result == null || result.length != 8 || TextUtils.isEmpty(result[0])
								|| TextUtils.isEmpty(result[1]))
						{
							return;
						}

						try
						{
							if (FileIntentUtils.isValidName(result[0]))
							{
								// Here the extension is "7z" only for the method "7zip", and an
								// existing file with the final name is refused.
								String extName = result[4].equalsIgnoreCase("7zip") ? "7z" : "zip";
								String zipName = result[0] + "." + extName;

								File zipFile = new File(currentPath + File.separator + zipName);
								if (zipFile.exists())
								{
									String errorString = String.format(getString(R.string.msg_exist_filename),
											zipName);
									Toasts.showToastDuration(RootFileBrowserAct.this, errorString,
											Toast.LENGTH_SHORT);
								}
								else
								{
									// A split size or level that fails to parse becomes 0. A split
									// size of 0 means no splitting.
									long splitSize;
									if (!TextUtils.isEmpty(result[3]))
									{
										try
										{
											splitSize = Long.parseLong(result[3]);
										}
										catch (Exception e)
										{
											splitSize = 0L;
										}
									}
									else
									{
										splitSize = 0L;
									}
									int compressLevel;
									if (!TextUtils.isEmpty(result[5]))
									{
										try
										{
											compressLevel = Integer.parseInt(result[5]);
										}
										catch (Exception e)
										{
											compressLevel = 0;
										}
									}
									else
									{
										compressLevel = 0;
									}
									// Split sizes from 1 to 102399 are rejected with a toast, so
									// 50000 is refused while 102400 is accepted.
									if (splitSize > 0L && splitSize < 102400L)
									{
										Toasts.showToastDuration(RootFileBrowserAct.this,
												getString(R.string.msg_small_split_size), Toast.LENGTH_SHORT);
									}
									else
									{
										if ("true".equals(result[6]))
										{
											// A background flag of "true" starts ServiceBackHelper
											// before archiving.
											ServiceBackHelper.start();
										}
										boolean lastOption = "true".equals(result[7]);

										ZipProgressDialogEx.showArchiveDialog(RootFileBrowserAct.this,
												getString(R.string.do_archive), zipFile, result[1], result[2],
												result[4], compressLevel, splitSize, lastOption,
												selectedPaths, new ResultCallback<Boolean>()
												{
													@Override
													public void run(Boolean done)
													{
														refreshList();
													}
												});

										// The list is refreshed right away and again when the
										// archive dialog reports back.
										refreshList();
									}
								}
							}
						}
						catch (Exception e)
						{
							AppLog.logThrowable(e);
						}
					}
				});
	}

	/**
	 * Deletes one item recursively with rm -r on the quoted path. The list reloads only on
	 * reported success, and any message is shown.
	 */
	public void deleteItem(FileItem item)
	{
		String removeCmd = "rm -r " + ShellCommand.quote(item.getPath());
		new RootSingleCmdTask(RootFileBrowserAct.this, getString(R.string.deleting),
				removeCmd, new BiCallback<Boolean, String>()
				{
					@Override
					public void onResult(Boolean result, String message)
					{
						if (result != null && result)
						{
							reloadAfterChange();
						}
						if (!TextUtils.isEmpty(message))
						{
							Toasts.showToastDuration(RootFileBrowserAct.this, message, Toast.LENGTH_SHORT);
						}
					}
				}).startTask(new Void[] { null });
	}

	/**
	 * Opens the context menu for a row, skipping the parent row and positions outside the list.
	 */
	@Override
	public void onItemLoaded(final int position)
	{
		FileItem item = null;
		if (viewMode == 0)
		{
			item = (FileItem) listAdapter.getItem(position);
		}
		else
		{
			item = (FileItem) gridAdapter.getItem(position);
		}
		if (item != null && !item.parentEntry)
		{
			createContextMenuDialog(item);
		}
	}

	/**
	 * Gathers the selected rows plus item into a confirmation text, deletes them with
	 * FileDeleteTask once confirmed, and reloads afterwards. In list mode, selected folders are
	 * marked with the folder label. In grid mode, and for the extra item, folders show a child
	 * count instead: a negative count shows nothing, 0 and 1 use the singular form, and 3 shows
	 * "(3 Items)". If nothing was gathered, only a toast appears.
	 */
	public void deleteSelected(final FileItem item)
	{
		final ArrayList selectedItems = new ArrayList();
		String title = getString(R.string.explorer_confirm_delete);
		StringBuilder msg = new StringBuilder(getString(R.string.explorer_confirm_delete_msg) + "\n");
		String countString = "";
		if (viewMode == 0)
		{
			if (listAdapter != null)
			{
				for (Object fileItem : listAdapter.items)
				{
					if (((FileItem) fileItem).selected)
					{
						if (((FileItem) fileItem).directory)
						{
							msg.append(((FileItem) fileItem).name + "(" + getString(R.string.file_info_folder)
									+ ")\n");
						}
						else
						{
							msg.append(((FileItem) fileItem).name + "\n");
						}
						selectedItems.add(((FileItem) fileItem));
					}
				}
			}
		}
		else
		{
			if (gridAdapter != null)
			{
				for (Object fileItem : gridAdapter.items)
				{
					if (((FileItem) fileItem).selected)
					{
						if (((FileItem) fileItem).directory)
						{
							if (((FileItem) fileItem).childCount < 0)
							{
								countString = "";
							}
							else if (((FileItem) fileItem).childCount == 0)
							{
								countString = "(0 Item)";
							}
							else if (((FileItem) fileItem).childCount == 1)
							{
								countString = "(1 Item)";
							}
							else
							{
								countString = "(" + ((FileItem) fileItem).childCount + " Items)";
							}
							msg.append(((FileItem) fileItem).name + " " + countString + "\n");
						}
						else
						{
							msg.append(((FileItem) fileItem).name + "\n");
						}
						selectedItems.add(((FileItem) fileItem));
					}
				}
			}
		}
		if (item != null && !selectedItems.contains(item))
		{
			if (item.directory)
			{
				if (item.childCount < 0)
				{
					countString = "";
				}
				else if (item.childCount == 0)
				{
					countString = "(0 Item)";
				}
				else if (item.childCount == 1)
				{
					countString = "(1 Item)";
				}
				else
				{
					countString = "(" + item.childCount + " Items)";
				}
				msg.append(item.name + " " + countString + "\n");
			}
			else
			{
				msg.append(item.name + "\n");
			}
			selectedItems.add(item);
		}
		if (selectedItems.size() == 0)
		{
			Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}
		DialogHelper.showConfirmYesNoDialog(RootFileBrowserAct.this, title, msg.toString(), new ResultCallback<Boolean>()
		{
			@Override
			public void run(Boolean result)
			{
				if (result)
				{
					ChildFileEntry[] files = new ChildFileEntry[selectedItems.size()];
					for (int i = 0; i < selectedItems.size(); i++)
					{
						FileItem fileItem = (FileItem) selectedItems.get(i);
						files[i] = fileItem.file;
					}
					FileDeleteTask fileDeleteTask = new FileDeleteTask(RootFileBrowserAct.this, files,
							new ResultCallback<Boolean>()
							{
								@Override
								public void run(Boolean deleted)
								{
									reloadAfterChange();
								}
							});
					fileDeleteTask.startTask(new Void[] { null });
				}
			}
		});
	}

	/**
	 * Listener callback from GalvaTroManager. It may arrive off the UI thread, so the reload is
	 * posted there, with a second finishing check by the time it runs.
	 */
	@Override
	public void onUpdate()
	{
		if (isFinishing())
			return;

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (isFinishing())
					return;

				reloadAfterChange();
			}
		});
	}

	/**
	 * Shows file details behind a spinner. While a progress dialog is up, further calls do
	 * nothing. A folder shows FileDetailsDialog at once and dismisses the spinner. A file is
	 * handed to FileDetailsTask on the app's executor, with the spinner still showing.
	 */
	public void openItem(final FileItem item)
	{
		if (progressDialog == null)
		{
			progressDialog = ProgressDialogs.createProgressDialog(RootFileBrowserAct.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.reading_a_file));
			progressDialog.setCancelable(false);
			progressDialog.show();

			if (item.directory)
			{
				new FileDetailsDialog().show(RootFileBrowserAct.this, item.file);
				dismissProgress();
				return;
			}
			ImageViewerApp.getTaskExecutor().submit(new FileDetailsTask(RootFileBrowserAct.this, item));
		}
	}

	/**
	 * True for any real row; false for the parent row or a position outside the list.
	 */
	@Override
	public boolean isItemCached(final int position)
	{
		FileItem item = null;
		if (viewMode == 0)
		{
			item = (FileItem) listAdapter.getItem(position);
		}
		else
		{
			item = (FileItem) gridAdapter.getItem(position);
		}
		return item != null && !item.parentEntry;
	}

	/**
	 * Menu for the selection, using codes in the 0x30 group. The tag is null because no single
	 * item is involved, and the select entry's label follows allSelected.
	 */
	public void showEditMenu()
	{
		createContextMenuDialogHolder();

		ArrayList listItems = new ArrayList();

		listItems.add(new ListItem(getString(R.string.popup_menitem_copy), 48, null, null));
		listItems.add(new ListItem(getString(R.string.popup_menitem_move), 49, null, null));
		listItems.add(new ListItem(getString(R.string.popup_menitem_delete), 51, null, null));
		listItems.add(new ListItem(getString(R.string.popup_menitem_createzip), 53, null, null));

		if (allSelected)
		{
			listItems.add(new ListItem(getString(R.string.popup_menitem_deselectall), 52, null, null));
		}
		else
		{
			listItems.add(new ListItem(getString(R.string.popup_menitem_selectall), 52, null, null));
		}

		listItems.add(new ListItem(getString(R.string.popup_menitem_selectcondition), 55, null, null));
		listItems.add(new ListItem(getString(R.string.popup_menitem_rename), 57, null, null));

		contextMenuDialog.setTitleVisible(false);
		contextMenuDialog.updateItems(listItems);
		contextMenuDialog.setTag(null);
		contextMenuDialog.scrollToTop();

		contextMenuDialog.show();
	}

	/**
	 * Handles a tap on a row. In multi-select mode a tap toggles the row's selection, except on
	 * the parent row, which goes up. Otherwise the adapter's loader is stopped without clearing
	 * rows, and then a folder is entered or left, or a file is opened.
	 */
	protected void onItemOpen(ListView parent, View view, int position, long id)
	{
		backPressedOnce = false;

		try
		{
			FileItem item = null;
			if (viewMode == 0)
			{
				item = (FileItem) listAdapter.getItem(position);
			}
			else
			{
				item = (FileItem) gridAdapter.getItem(position);
			}

			if (item == null)
			{
				return;
			}

			if (multiSelectMode)
			{
				if (item.parentEntry)
				{
					AppLog.logWtf("RootFileBrowserAct", "Proceeding to " + item.getPath());

					if (!scrollStack.isEmpty())
					{
						ScrollState state = (ScrollState) scrollStack.pop();
						scrollIndex = state.position;
						scrollTop = state.offset;
					}

					loadDirectory(item.getPath(), currentPath, false);
				}
				else
				{
					item.selected = !item.selected;
					notifyAdapter();
				}
			}
			else
			{
				if (viewMode == 0)
				{
					if (listAdapter != null)
					{
						listAdapter.release(false);
					}
				}
				else
				{
					if (gridAdapter != null)
					{
						gridAdapter.release(false);
					}
				}

				if (item.directory)
				{
					AppLog.logWtf("RootFileBrowserAct", "Proceeding to " + item.getPath());

					resetScrollPos();
					String pathName = item.getPath();
					// Going up restores the position popped from scrollStack. If the parent row
					// has no path, the parent is taken from currentPath: "/system/app" gives
					// "/system", and "/system" gives an empty string, which becomes "/".
					if (item.parentEntry)
					{
						if (!scrollStack.isEmpty())
						{
							ScrollState state = (ScrollState) scrollStack.pop();
							scrollIndex = state.position;
							scrollTop = state.offset;
						}
						if (TextUtils.isEmpty(pathName))
						{
							int index = currentPath.lastIndexOf('/');
							if (index != -1)
							{
								pathName = currentPath.substring(0, index);
								if (pathName.length() == 0)
									pathName = "/";
							}
						}
					}
					else
					{
						// Entering a child folder records the current position for the way back.
						pushScrollPos();
					}

					// currentPath is passed as the previous path, so after going up, the folder
					// just left is marked focused by the loader.
					loadDirectory(pathName, currentPath, false);
				}
				else
				{
					// File opens are debounced for 1000 ms against lastClickTime.
					long now = System.currentTimeMillis();
					if ((now - lastClickTime) < 1000)
					{
						return;
					}
					lastClickTime = now;

					int fileType = item.fileType;
					File parentFolder = new File(item.getParentPath());
					// External apps are used only when the file's folder is writable and the file
					// itself is readable; otherwise the in-app viewers below take over.
					if (parentFolder.canWrite() && item.getFile().canRead())
					{
						// open by external apps
						if (fileType == 32)
						{
							FileIntentUtils.openFlashFile(this, item.file, true);
						}
						else if ((fileType & 0xf0) == 16)
						{
							FileIntentUtils.openImage(this, item.file, true);
						}
						else if ((fileType & 0xf0) == 48)
						{
							FileIntentUtils.openAudioFile(this, item.file, true);
						}
						else if ((fileType & 0xf0) == 64)
						{
							FileIntentUtils.openVideo(this, item.file, true);
						}
						else if ((fileType & 0xf0) == 80)
						{
							// Archive-group files go through extractArchive, which can itself fall
							// back to opening the file with another app.
							extractArchive(item);
						}
						else if (fileType == 96 || fileType == 97)
						{
							FileIntentUtils.openTextFile(this, item.file, true);
						}
						else if ((fileType & 0xf0) == 96)
						{
							FileIntentUtils.openOfficeFile(this, item.file, fileType, true);
						}
						else if (fileType == 33)
						{
							FileIntentUtils.openPdf(this, item.file, true);
						}
						else if (fileType == 35)
						{
							FileIntentUtils.openApkInstaller(this, item.file, false);
						}
						else if (fileType == 36)
						{
							FileIntentUtils.openWithChooser(this, item.file, false);
						}
						else if (fileType == 37)
						{
							viewAsText(item);
						}
						else if (FileIntentUtils.isCodeFile(item.extension))
						{
							// With openWithText off, a code file opens directly, or shows the
							// open-with menu once if openWithPending was set.
							if (!ViewerSettings.getInstance().openWithText)
							{
								if (openWithPending)
								{
									openWithPending = false;
									showOpenWithMenu(item);
								}
								else
								{
									FileIntentUtils.openFile(this, item.file, true);
								}
								return;
							}
							// With openWithText set, a text file's encoding is detected first. The
							// file then opens with that encoding once the check reports back.
							checkEncoding(item.file);
						}
						else if (openWithPending)
						{
							openWithPending = false;
							showOpenWithMenu(item);
						}
						else
						{
							FileIntentUtils.openFile(this, item.file, false);
						}
					}
					else
					{
						// inner viewer
						if (fileType == 32)
						{
							viewAsText(item);
						}
						else if ((fileType & 0xf0) == 16)
						{
							openPicture(item);
						}
						else if ((fileType & 0xf0) == 48)
						{
							viewAsText(item);
						}
						else if ((fileType & 0xf0) == 64)
						{
							viewAsText(item);
						}
						else if ((fileType & 0xf0) != 80)
						{
							// Outside the archive group, type 35 opens the system installer and
							// everything else opens as text in FileViewerAct. Archive-group files
							// get no action in this branch.
							if (fileType == 35)
							{
								installFile(item, false);
							}
							else
							{
								viewAsText(item);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Builds the volume list. "/" goes first with id -1, and each readable recent folder gets its
	 * index in ViewerSettings.storageVolumes as id. systemDetailCallback depends on those ids, so
	 * skipped folders leave gaps instead of shifting indexes.
	 */
	public void showVolumeMenu()
	{
		// Nothing is shown while no volumes are known.
		if (ViewerSettings.storageVolumes.size() == 0)
		{
			return;
		}

		showSystemDetail();

		BitmapDrawable sdcardDrawable = null;
		BitmapDrawable usbDrawable = null;
		BitmapDrawable rootDrawable = null;
		try
		{
			int iconMode = (isSmallScreen ? 2 : 0);

			rootDrawable = (BitmapDrawable) getResources().getDrawable(DialogHelper.getPhoneIcon48(iconMode));
			sdcardDrawable = (BitmapDrawable) getResources().getDrawable(DialogHelper.getSdStorageIcon(iconMode));
			usbDrawable = (BitmapDrawable) getResources().getDrawable(DialogHelper.getUsbIcon(iconMode));
		}
		catch (Exception e)
		{
			AppLog.logThrowable(e);
		}

		ArrayList listItems = new ArrayList();

		for (int i = 0; i < ViewerSettings.storageVolumes.size(); i++)
		{
			// The "/" entry is inserted ahead of the first volume, with id -1, and only when "/"
			// exists and is readable.
			if (i == 0)
			{
				File rootDir = new File("/");
				if (rootDir.exists() && rootDir.canRead())
				{
					SpannableStringBuilder spanBuilder = new SpannableStringBuilder("/");
					listItems.add(new ListItem(spanBuilder, -1, rootDrawable, null));
				}
			}

			File item = (File) ViewerSettings.storageVolumes.get(i);
			if (item.exists() && item.canRead())
			{
				BitmapDrawable icon = null;
				// The external storage directory gets the SD card icon, and every other volume
				// gets the USB icon.
				if (FileUtils2.isSameFile(Environment.getExternalStorageDirectory(), item))
				{
					icon = sdcardDrawable;
				}
				else
				{
					icon = usbDrawable;
				}

				item.getName().length();
				SpannableStringBuilder spanBuilder = new SpannableStringBuilder(item.getName() + "\n"
						+ item.getAbsolutePath());
				listItems.add(new ListItem(spanBuilder, i, icon, null));
			}
		}

		// The callback is set again before each show because the dialog instance is reused.
		systemDetailDialog.setCallback(systemDetailCallback);
		systemDetailDialog.setItems(listItems);
		systemDetailDialog.setTag(null);
		systemDetailDialog.scrollToTop();

		systemDetailDialog.show();
	}

	public void moveItem(FileItem item)
	{
		showCopyMoveBar(item, false);
	}

	/**
	 * Reuses the context menu for the open-with codes 64 to 67, keeping the item in the tag for
	 * the callback.
	 */
	public void showOpenWithMenu(FileItem item)
	{
		createContextMenuDialogHolder();

		ArrayList listItems = new ArrayList();

		listItems.add(new ListItem(getString(R.string.popup_menitem_text), 64, null, null));
		listItems.add(new ListItem(getString(R.string.popup_menitem_image), 65, null, null));
		listItems.add(new ListItem(getString(R.string.popup_menitem_audio), 66, null, null));
		listItems.add(new ListItem(getString(R.string.popup_menitem_video), 67, null, null));

		contextMenuDialog.setTitleVisible(false);
		contextMenuDialog.updateItems(listItems);
		contextMenuDialog.setTag(item);
		contextMenuDialog.scrollToTop();
		contextMenuDialog.show();
	}

	/**
	 * cmd is the bar's keyed tag. 96 skips pasting and only hides the bar. Other values paste into
	 * currentPath and then clear the held items. An empty or missing selection only hides the bar
	 * and shows a toast.
	 */
	public void pasteCopyFromBar(int cmd)
	{
		try
		{
			if (cmd != 96)
			{
				if (selectedItems == null || selectedItems.size() == 0)
				{
					Toasts.showToastDuration(RootFileBrowserAct.this, getString(R.string.msg_noselect_file),
							Toast.LENGTH_SHORT);
					copyInfoBar.setVisibility(View.GONE);
					return;
				}
				pasteCopy(currentPath, selectedItems, true, false);
				selectedItems.clear();
			}
			copyInfoBar.setVisibility(View.GONE);
		}
		catch (Exception e)
		{
			AppLog.logThrowable(e);
			if (e.getMessage() != null)
			{
				Toasts.showToastDuration(RootFileBrowserAct.this, e.getMessage(), Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Same as pasteCopyFromBar, but for moving, with 97 as the skip value.
	 */
	public void pasteMoveFromBar(int cmd)
	{
		try
		{
			if (cmd != 97)
			{
				if (selectedItems == null || selectedItems.size() == 0)
				{
					Toasts.showToastDuration(RootFileBrowserAct.this, getString(R.string.msg_noselect_file),
							Toast.LENGTH_SHORT);
					copyInfoBar.setVisibility(View.GONE);
					return;
				}
				pasteMove(currentPath, selectedItems, true, false);
				selectedItems.clear();
			}
			copyInfoBar.setVisibility(View.GONE);
		}
		catch (Exception e)
		{
			AppLog.logThrowable(e);
			if (e.getMessage() != null)
			{
				Toasts.showToastDuration(RootFileBrowserAct.this, e.getMessage(), Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Cached thumbnails and queued icon loads are dropped so changed files get fresh icons. The
	 * position is saved so the reload returns to the same place.
	 */
	public void reloadAfterChange()
	{
		ImageCache.getInstance().clear();
		iconLoader.clearQueue();

		saveScrollPos();

		refreshList();
	}

	@Override
	public void onClear()
	{
		getFileActGroup();
	}

	/**
	 * Asks for a new name and renames with mv through the root shell. The new path gets exactly
	 * one separator: "/" plus "x" gives "/x", and "/data" plus "x" gives "/data/x". Names already
	 * listed are refused without regard to case, as in createFile.
	 */
	public void renameItem(final FileItem item, boolean external, Runnable redirect)
	{
		String dialogTitleText = getString(R.string.title_rename);
		String dialogMessageText = getString(R.string.msg_enter_new_name);
		String warnText = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");

		DialogHelper.showPasswordDialog(RootFileBrowserAct.this, dialogTitleText, dialogMessageText,
				item.getName(), warnText, new ResultCallback<String>()
				{
					@Override
					public void run(String input)
					{
						try
						{
							if (FileIntentUtils.isValidName(input))
							{
								String saveFolder = currentPath;
								if (!saveFolder.endsWith("/"))
								{
									saveFolder += File.separator;
								}
								String newPathName = saveFolder + input;
								boolean exists = (viewMode == 0) ? listAdapter.containsPath(newPathName)
										: gridAdapter.containsPath(newPathName);
								if (exists)
								{
									String errorString = String.format(getString(R.string.msg_exist_filename), input);
									Toasts.showToastDuration(RootFileBrowserAct.this, errorString, Toast.LENGTH_SHORT);
								}
								else
								{
									File currentFile = new File(item.getPath());
									File targetFile = new File(newPathName);
									new RootSingleCmdTask(RootFileBrowserAct.this,
											getString(R.string.popup_menitem_rename),
											"mv " + ShellCommand.quote(currentFile.getAbsolutePath()) + " "
													+ ShellCommand.quote(targetFile.getAbsolutePath()),
											new BiCallback<Boolean, String>()
											{
												@Override
												public void onResult(Boolean result, String message)
												{
													if (result != null && result)
													{
														reloadAfterChange();
													}
													if (!TextUtils.isEmpty(message))
													{
														Toasts.showToastDuration(RootFileBrowserAct.this, message,
																Toast.LENGTH_SHORT);
													}
												}
											}).startTask(new Void[] { null });
								}
							}
						}
						catch (Exception e)
						{
							AppLog.logThrowable(e);
						}
					}
				});
	}

	public void renameSelected()
	{
	}

	/**
	 * Only archive types are previewed. Types 80, 93, 35 and 81 use SevenZipPreviewDialog with the
	 * configured encoding, except 35 and 81, which always use UTF-8. Type 85 uses
	 * AlzPreviewDialog, and 86, 82 and 92 use SevenZipPreviewDialog with an empty encoding. Other
	 * archive types show nothing.
	 */
	public void previewArchive(FileItem item)
	{
		File file = new File(item.getPath());
		if (!FileIntentUtils.isArchiveType(item.fileType))
		{
			return;
		}
		int fileType = item.fileType;
		if (fileType != 80 && fileType != 93 && fileType != 35 && fileType != 81)
		{
			if (fileType == 85)
			{
				AlzPreviewDialog.showPreview(RootFileBrowserAct.this, file.getName(), file, new ResultCallback<Boolean>()
				{
					@Override
					public void run(Boolean result)
					{
					}
				});
			}
			else if (fileType == 86 || fileType == 82 || fileType == 92)
			{
				SevenZipPreviewDialog.showArchiveDialog(RootFileBrowserAct.this, file.getName(), file, item.fileType, "",
						new ResultCallback<Boolean>()
						{
							@Override
							public void run(Boolean result)
							{
							}
						});
			}
		}
		else
		{
			String defaultEncoding = ViewerSettings.getInstance().encoding;
			String encoding = (item.fileType == 35 || item.fileType == 81) ? "UTF-8" : defaultEncoding;
			SevenZipPreviewDialog.showArchiveDialog(RootFileBrowserAct.this, file.getName(), file, item.fileType, encoding,
					new ResultCallback<Boolean>()
					{
						@Override
						public void run(Boolean result)
						{
						}
					});
		}
	}

	/**
	 * The result is five strings, stored as the next defaults. A recursive value of "true" selects
	 * by pattern; otherwise the scope picks select-all, files or folders. For "all", allSelected
	 * is cleared first so toggleSelectAll always selects rather than clears.
	 */
	public void showSelectDialog()
	{
		String title = getString(R.string.file_select_opt);
		DetailedSelectDialog.createDialog(this, title, selectScope,
				selectRecursive, selectName, selectExt, selectSize,
				new ResultCallback<String[]>()
				{
					@Override
					public void run(String[] result)
					{
						if (result == null || result.length != 5)
						{
							return;
						}

						selectScope = result[0];
						selectRecursive = result[1];
						selectName = result[2];
						selectExt = result[3];
						selectSize = result[4];

						if ("true".equals(selectRecursive))
						{
							selectByPattern(selectScope, selectName, selectExt, selectSize);
						}
						else if ("all".equals(selectScope))
						{
							allSelected = false;
							toggleSelectAll();
						}
						else if ("file".equals(selectScope))
						{
							selectFiles();
						}
						else if ("folder".equals(selectScope))
						{
							selectFolders();
						}
					}
				});
	}

	/**
	 * Flips multi-select and returns the new state. Turning it on shows the command bar in popup
	 * mode. Turning it off hides the bar, clears every row and resets allSelected.
	 */
	public boolean toggleMultiSelect()
	{
		multiSelectMode = !multiSelectMode;

		if (multiSelectMode)
		{
			setCommandBar(true, 0);

			Toasts.showToastDuration(RootFileBrowserAct.this, getString(R.string.msg_multi_select_on),
					Toast.LENGTH_SHORT);
		}
		else
		{
			if (commandLayout.getVisibility() == View.VISIBLE)
			{
				setCommandBar(false, 0);
			}

			Toasts.showToastDuration(RootFileBrowserAct.this, getString(R.string.msg_multi_select_off),
					Toast.LENGTH_SHORT);

			if (viewMode == 0)
			{
				if (listAdapter != null)
				{
					listAdapter.deselectAll();
					listAdapter.notifyDataSetChanged();
				}
			}
			else
			{
				if (gridAdapter != null)
				{
					gridAdapter.deselectAll();
					gridAdapter.notifyDataSetChanged();
				}
			}

			allSelected = false;
		}

		return multiSelectMode;
	}

	/**
	 * Shares through FileIntentUtils.shareFiles with a one-file list and an empty string argument.
	 */
	public void sendItem(FileItem item)
	{
		File file = new File(item.getPath());
		ArrayList list = new ArrayList();
		list.add(file);
		FileIntentUtils.shareFiles(RootFileBrowserAct.this, list, "");
	}

	public void shareItem(FileItem item)
	{
		File file = new File(item.getPath());
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		Uri uri = FileUris.getShareUri(file, shareIntent);
		if (FileUris.useFileProvider())
		{
			shareIntent.setClipData(ClipData.newRawUri("", uri));
		}
		shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
		shareIntent.setDataAndType(uri, "*/*");
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.putExtra(Intent.EXTRA_TITLE, item.name);
		startActivity(shareIntent);
	}

	/**
	 * All five sort types are offered. The dialog answers five numbers, with 1 meaning true for
	 * each flag. The choice is applied, saved, and the folder reloaded.
	 */
	public void showSortDialog()
	{
		String title = getString(R.string.sort_type);
		String[] items = new String[5];
		items[0] = getString(R.string.popup_menitem_sort_default);
		items[1] = getString(R.string.popup_menitem_sort_name);
		items[2] = getString(R.string.popup_menitem_sort_date);
		items[3] = getString(R.string.popup_menitem_sort_size);
		items[4] = getString(R.string.popup_menitem_sort_type);
		boolean[] active = { true, true, true, true, true };
		DialogHelper.showSortDialogSimple(this, title, "",
				sortBaseType, items, active, sortSeparate, sortFolderUp, sortBaseAsc,
				sortNatural,
				new ResultCallback<Integer[]>()
				{
					@Override
					public void run(Integer[] result)
					{
						if (result != null && result.length == 5)
						{
							sortBaseType = result[0].intValue();
							sortBaseAsc = result[1].intValue() == 1;
							sortSeparate = result[2].intValue() == 1;
							sortFolderUp = result[3].intValue() == 1;
							sortNatural = result[4].intValue() == 1;
							applySort(sortBaseType, sortBaseAsc, sortSeparate, sortFolderUp, sortNatural, true);
							refreshList();
						}
					}
				});
	}

	/**
	 * Detects the file's encoding in the background, then opens the file as text with that
	 * encoding. The task is stored so onDestroy can stop it. An empty result or a finishing
	 * activity opens nothing.
	 */
	void checkEncoding(final File file)
	{
		encodingCheckerTask = new EncodingCheckerTask(this, file, new ResultCallback<String>()
		{
			@Override
			public void run(String encoding)
			{
				if (!isFinishing() && StringUtils.isNotEmpty(encoding))
				{
					FileIntentUtils.openTextFile(RootFileBrowserAct.this, file, encoding, true);
				}
			}
		});
		encodingCheckerTask.startCheck();
	}

	/**
	 * Extraction stops if notification permission first has to be requested, and the user must
	 * start it again afterwards. It also needs a writable current folder. When openWithZip is off or
	 * the type is not an archive, the file is handed to an external app instead.
	 */
	public void extractArchive(final FileItem item)
	{
		if (NotificationPermission.requestNotificationPermission(this))
		{
			return;
		}

		if (!new File(currentPath).canWrite())
		{
			return;
		}

		if (ViewerSettings.getInstance().openWithZip && FileIntentUtils.isArchiveType(item.fileType))
		{
			// The preview work folder from preferences is used only if it is an existing, writable
			// folder. Otherwise Temp under external storage is used, created if missing.
			String unzipPath = AppPrefs.getStringPref(this, "Pref_ZipPreview_WorkDir");
			if (unzipPath != null && unzipPath.length() != 0)
			{
				File workDir = new File(unzipPath);
				if (!workDir.exists() || !workDir.isDirectory() || !workDir.canWrite())
				{
					unzipPath = Environment.getExternalStorageDirectory() + "/Temp";
				}
			}
			else
			{
				unzipPath = Environment.getExternalStorageDirectory() + "/Temp";
			}

			File unzipFolder = new File(unzipPath);
			if (!unzipFolder.exists())
				unzipFolder.mkdirs();
			ArrayList encodingNames = new ArrayList();
			String[] encodingNameArray = getResources().getStringArray(R.array.ftpencoding);
			for (int i = 0; i < encodingNameArray.length; i++)
			{
				encodingNames.add(encodingNameArray[i]);
			}
			String defaultEncodingName = ViewerSettings.getInstance().encoding;

			String title = String.format(getString(R.string.explorer_select_target_folder), getString(R.string.unzip));
			UnZipBrowserDialog.createAndShowDialog(RootFileBrowserAct.this, title, unzipPath, 4, item.file, encodingNames,
					defaultEncodingName, item.fileType, new ResultCallback<String[]>()
					{
						@Override
						public void run(final String[] result)
						{
							// The dialog answers with one value to request a preview, or with at
							// least three: the target folder, a value passed on to the unzip
							// dialog, and a background flag. Shorter answers are ignored.
							if (result == null)
								return;
							if (result.length == 1)
							{
								// preview
								previewArchive(item);
								return;
							}
							if (result.length < 3)
								return;

							File selectedFolder = new File(result[0]);
							// Extraction starts only into an existing, writable folder; otherwise
							// a toast is shown. On success the browser opens the target folder.
							if (selectedFolder.exists() && selectedFolder.isDirectory() && selectedFolder.canWrite())
							{
								if ("true".equals(result[2]))
								{
									ServiceBackHelper.start();
								}
								UnZipProgressDialogEx.prepareAndShow(RootFileBrowserAct.this, getString(R.string.unzip),
										item.file, selectedFolder, item.fileType, result[1], false,
										new ResultCallback<Boolean>()
										{
											@Override
											public void run(Boolean done)
											{
												if (done != null && done)
												{
													File targetFolder = new File(result[0]);
													if (targetFolder.exists() && targetFolder.isDirectory())
													{
														openDirectory(targetFolder);
													}
												}
											}
										});
								return;
							}
							Toasts.showToastDuration(RootFileBrowserAct.this,
									getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
						}
					});
			return;
		}
		FileIntentUtils.openFile(RootFileBrowserAct.this, item.file, false);
	}

	public void navigateTo(String path, boolean isShortcut)
	{
		openPath(path, isShortcut);
	}

	/**
	 * Shows dirPath in a new adapter; a null path closes the activity with a toast. previousPath
	 * becomes the adapter's focus target, so after going up from /system/app to /system, the "app"
	 * row is focused and, with no saved position, scrolled to.
	 */
	public void loadDirectory(String dirPath, String previousPath, boolean isNew)
	{
		if (dirPath == null)
		{
			Toasts.showResToastDuration(this, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
			finish();
			return;
		}

		backPressedOnce = false;

		// Pending edit state is cleared on every load. onResume checks that state before its own
		// refreshList call, so the check still sees it.
		pendingCommand = 0;
		pendingItem = null;
		pendingSize = 0;
		pendingTime = 0;
		outputFilePath = "";

		if (searchPendingFlag.get())
		{
			cancelSearch();
		}
		if (filterText.length() > 0)
		{
			filterText = "";
		}
		// In multi-select mode the group gets action 12; otherwise it is told about the new path.
		if (multiSelectMode)
		{
			requestMenuAction(12);
		}
		else
		{
			RootFileActGroup group = getFileActGroup();
			if (group != null)
			{
				group.notifyWing(dirPath, isNew);
			}
		}

		allSelected = false;

		// The thumbnail cache and icon queue are cleared only when the folder changes, so
		// reloading the same folder keeps them; reloadAfterChange clears them on its own.
		if (!dirPath.equals(currentPath))
		{
			ImageCache.getInstance().clear();
			iconLoader.clearQueue();
		}
		currentPath = dirPath;

		if (viewMode == 0)
		{
			if (listAdapter != null)
			{
				// The old adapter's loader is stopped and its rows dropped on a background thread.
				// The new adapter starts its own loader in its constructor.
				listAdapter.release(true);
			}
			listAdapter = new ListAdapter2(currentPath, previousPath);
			listView.setAdapter(listAdapter);
		}
		else
		{
			if (gridAdapter != null)
			{
				gridAdapter.release(true);
			}
			gridAdapter = new GridAdapter(currentPath, previousPath);
			gridView.setAdapter(gridAdapter);
		}

		updateShortCut(currentPath);
	}

	public void openPath(String path, boolean isNew)
	{
		loadDirectory(path, null, isNew);
	}

	@Override
	public void onRelease()
	{
		getFileActGroup();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// Request code 2 is the permission editor started by editPermissions.
		if (resultCode == RESULT_OK && requestCode == 2)
		{
			reloadAfterChange();
		}
	}

	/**
	 * The first press arms the exit and shows a toast. A second press within 2000 ms returns
	 * RESULT_OK and leaves. A second press 2500 ms later only rearms, with a new toast and a new
	 * backPressTime.
	 */
	@Override
	public void onBackPressed()
	{
		if (backPressedOnce && backPressTime + 2000L > System.currentTimeMillis())
		{
			try
			{
				setResult(RESULT_OK);
				super.onBackPressed();
				return;
			}
			catch (Exception e)
			{
				AppLog.logThrowable(e);
				finish();
			}
		}
		else
		{
			backPressedOnce = false;
		}

		if (!backPressedOnce)
		{
			backPressedOnce = true;
			Toasts.showResToastDuration(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
			backPressTime = System.currentTimeMillis();
			return;
		}
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		// filterIcon's tag records whether the filter is shown. Showing it attaches the watcher,
		// removing it first to avoid a double registration, and opens the keyboard. Hiding it
		// detaches the watcher before clearing the text, so the clear starts no search of its own.
		// startSearch("") then runs an empty search, which clears every match highlight.
		if (v == filterIcon)
		{
			Object tag = filterIcon.getTag();
			boolean show = false;
			if (tag != null && tag instanceof Boolean)
			{
				show = ((Boolean) tag).booleanValue();
			}
			boolean visible = !show;

			if (visible)
			{
				filterIcon.setImageResource(viewIcon);
				filterMoveLayout.setVisibility(View.VISIBLE);
				filterEdit.setVisibility(View.VISIBLE);

				filterEdit.removeTextChangedListener(filterWatcher);
				filterEdit.addTextChangedListener(filterWatcher);

				KeyboardUtils.showKeyboard(this, filterEdit, true);
			}
			else
			{
				filterIcon.setImageResource(noViewIcon);
				filterMoveLayout.setVisibility(View.GONE);
				filterEdit.setVisibility(View.GONE);

				filterEdit.removeTextChangedListener(filterWatcher);

				filterText = "";
				filterEdit.setTag(null);
				filterEdit.setText("");

				KeyboardUtils.hideKeyboardForView(this, filterEdit);

				startSearch("");
			}

			filterIcon.setTag(Boolean.valueOf(visible));
		}
		else if (filterMoveLayout == v)
		{
			// The match-arrow area cycles through the matches of the current search.
			if (searchTask != null)
			{
				searchTask.selectNextMatch();
			}
		}
		else if (v == copyOkBtn)
		{
			// copy, move, link
			Object tag = copyInfoBar.getTag();
			// The plain tag picks copy, move or link. The keyed tag holds the same number and is
			// passed to the paste methods.
			Object tagCmd = copyInfoBar.getTag(R.id.copyInfoBar);
			if (tag != null && tag instanceof Integer)
			{
				int cmd = ((Integer) tag).intValue();
				int tagCmdInt = ((Integer) tagCmd).intValue();
				if (cmd == 85)
				{
					pasteCopyFromBar(tagCmdInt);
				}
				else if (cmd == 86)
				{
					pasteMoveFromBar(tagCmdInt);
				}
				else if (cmd == 91)
				{
					createSymlink(currentPath, selectedItems);
				}
			}
		}
		else if (v == copyCancelBtn)
		{
			// cancel
			copyInfoBar.setVisibility(View.GONE);
			if (selectedItems != null)
			{
				selectedItems.clear();
			}
		}
		else if (v == copyInfoLayout)
		{
			// Lists the held items in a dialog, marking folders. Nothing is shown for keyed tags
			// 96 and 97, or when the list is empty.
			StringBuilder selectedBuf = new StringBuilder();
			Object tag = copyInfoBar.getTag();
			Object tagCmd = copyInfoBar.getTag(R.id.copyInfoBar);
			if (tag != null && tag instanceof Integer)
			{
				int tagCmdInt = ((Integer) tagCmd).intValue();

				if (tagCmdInt != 97 && tagCmdInt != 96 && selectedItems != null)
				{
					for (int i = 0; i < selectedItems.size(); i++)
					{
						FileItem item = (FileItem) selectedItems.get(i);
						selectedBuf.append(item.getName());
						if (item.directory)
						{
							selectedBuf.append(" (" + getString(R.string.file_info_folder) + ") ");
						}
						if (i < selectedItems.size() - 1)
						{
							selectedBuf.append("\n");
						}
					}
				}
			}
			if (selectedBuf.length() > 0)
			{
				DialogHelper.showMessageDialog(RootFileBrowserAct.this, getString(R.string.search_select),
						selectedBuf.toString());
			}
		}
		else if (v == popupMenuBtn && popupIconMode == 0)
		{
			showEditMenu();
		}
	}

	/**
	 * Re-applies the current position after the configuration change. Grid mode reads the child's
	 * top here, not the visible rectangle that saveScrollPos uses.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		int top = 0;
		if (viewMode == 0)
		{
			scrollIndex = listView.getFirstVisiblePosition();
			View firstView = listView.getChildAt(0);
			if (firstView != null)
			{
				top = firstView.getTop();
			}
			scrollTop = top;
			listView.setSelectionFromTop(scrollIndex, top);
		}
		else
		{
			scrollIndex = gridView.getFirstVisiblePosition();
			View firstView = gridView.getChildAt(0);
			if (firstView != null)
			{
				top = firstView.getTop();
			}
			scrollTop = top;
			gridScrollRestorer.scrollTo(scrollIndex, top);
		}
		FileIntentUtils.applyLanguage(this);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate, and the window feature is requested before
		// setContentView, as Android requires.
		if (ViewerSettings.getInstance().appTheme == 1)
		{
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		// Without read access to external storage, the activity closes at once.
		if (!FileUtils2.canReadExternalStorage())
		{
			Toasts.showToastDuration(this, getString(R.string.msg_cannot_read_sdcard), Toast.LENGTH_SHORT);
			finish();
			return;
		}

		isSmallScreen = ThemeUtils.useAlternateIcons(RootFileBrowserAct.this);
		int iconMode = (isSmallScreen ? 2 : 0);
		viewIcon = DialogHelper.getFilterIcon(iconMode);
		noViewIcon = DialogHelper.getFilterCancelIcon(iconMode);

		FileUtils2.mkdirsIfNeeded(new File(AppPaths.rootExplrDir));
		FileUtils2.mkdirsIfNeeded(new File(AppPaths.rootWorkDir));

		// The view type is read only here; the layout and adapter kind depend on it, and onResume
		// finishes the activity when the setting later differs.
		viewMode = ViewerSettings.getInstance().viewType;
		dragDropEnabled = ViewerSettings.getInstance().dragAndDropEnabled;
		footerPref = ViewerSettings.getInstance().showHiddenFiles;
		nameDisplayMode = ViewerSettings.getInstance().fileNameDisplayType;

		if (viewMode == 0)
		{
			setContentView(R.layout.root_file_browser_list);
		}
		else
		{
			setContentView(R.layout.root_file_browser_grid);
		}

		toolbar = (Toolbar) findViewById(R.id.toolBar);
		setSupportActionBar(toolbar);
		initGalaxyMenu();

		shortCutSpinner = (Spinner) findViewById(R.id.shortCutSpinner);
		filterIcon = (ImageView) findViewById(R.id.filterIv);
		filterMoveLayout = (ViewGroup) findViewById(R.id.filterMoveLayout);
		filterEdit = (EditText) findViewById(R.id.filterEd);
		copyInfoBar = (ViewGroup) findViewById(R.id.copyInfoBar);
		copyInfoLayout = (ViewGroup) findViewById(R.id.copyInfoLayout);
		copyInfoTv = (TextView) findViewById(R.id.copyInfoTv);
		copyMoreIv = (ImageView) findViewById(R.id.copyMoreIv);
		copyOkBtn = (Button) findViewById(R.id.copyOkBtn);
		copyCancelBtn = (Button) findViewById(R.id.copyCancelBtn);

		filterIcon.setOnClickListener(this);
		filterMoveLayout.setOnClickListener(this);
		copyOkBtn.setOnClickListener(this);
		copyCancelBtn.setOnClickListener(this);
		copyInfoLayout.setOnClickListener(this);

		copyInfoBar.setVisibility(View.GONE);

		currentPath = "";

		mediaReceiver = new MediaReceiver();
		// Registered here and unregistered in onDestroy.
		registerReceiver(mediaReceiver, mediaReceiver.createFilter());

		if (viewMode == 0)
		{
			listView = (DraggableListViewEx) findViewById(R.id.list);
			listView.setDropListener(this);
			listView.setEnableDragAndDrop(dragDropEnabled);
			registerForContextMenu(listView);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int index, long id)
				{
					onItemOpen(listView, view, index, id);
				}
			});
		}
		else
		{
			gridView = (DraggableGridViewEx) findViewById(R.id.grid_list);
			gridView.setDropListener(this);
			gridView.setEnableDragAndDrop(dragDropEnabled);

			gridScrollRestorer = new GridScrollRestorer(gridView);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int index, long id)
				{
					onItemOpen(listView, view, index, id);
				}
			});
		}

		iconSet = FileIcons.create(this);
		popupMenuIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.explorer_popupmenu);
		bookmarkIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.explorer_bookmark);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View itemLayout = (RelativeLayout) inflater.inflate(R.layout.root_file_browser_item, null, false);
		if (textColors == null)
			textColors = ((TextView) itemLayout.findViewById(R.id.file_name)).getTextColors();

		// sorting startup setting
		sortBaseType = AppPrefs.getInstance().getSortBaseType(this, 36);
		sortBaseAsc = AppPrefs.getInstance().getSortBaseAsc(this, true);
		sortSeparate = AppPrefs.getBooleanPrefOr(RootFileBrowserAct.this, "SORT_BASE_SEPARATE_KEY", true);
		sortFolderUp = AppPrefs.getBooleanPrefOr(RootFileBrowserAct.this, "SORT_BASE_FOLDERUP_KEY", true);
		sortNatural = AppPrefs.getBooleanPrefOr(RootFileBrowserAct.this, "SORT_NATURAL_SORT_KEY", false);
		// Defaults when nothing is saved: type 36, ascending, folders separated, folders first, no
		// natural ordering. They are applied without saving.
		applySort(sortBaseType, sortBaseAsc, sortSeparate, sortFolderUp, sortNatural, false);

		multiSelectMode = false;
		allSelected = false;

		scrollStack = new Stack();

		popupIconMode = 0;
		commandLayout = findViewById(R.id.commandLayout);
		commandLayout.setVisibility(View.GONE);
		popupMenuBtn = (ImageButton) findViewById(R.id.popupMenuBtn);
		popupMenuBtn.setOnClickListener(this);

		filterEdit.setVisibility(View.GONE);
		filterMoveLayout.setVisibility(View.GONE);

		filterWatcher = new FilterTextWatcher();

		scrollOffsetPx = (int) DensityUtil.dpToPx(this, 20.0F);

		hiddenFileFilter = new HiddenFileFilter();

		ImageViewerApp.getTaskExecutor().submit(new Runnable()
		{
			@Override
			public void run()
			{
			}
		});

		iconLoader = new AppIconLoader(this);
		iconLoader.start();

		// Starts the root shell and registers for onUpdate; onDestroy removes the listener.
		GalvaTroManager.getInstance().startShell();
		GalvaTroManager.getInstance().addListener(RootFileBrowserAct.this);

		initialized = true;

		// padding selects the filter's match mode in SearchTask.matchName; 1 means containment,
		// ignoring case.
		ViewerSettings.getInstance().padding = 1;

		initShortCutSpinner();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The save and new-folder items of the shared menu are disabled and hidden here.
		getMenuInflater().inflate(R.menu.file_browser_menu, menu);

		MenuItem saveMenuItem = menu.findItem(R.id.save);
		if (saveMenuItem != null)
		{
			saveMenuItem.setEnabled(false);
			saveMenuItem.setVisible(false);
		}
		MenuItem newFolderMenuItem = menu.findItem(R.id.new_folder);
		if (newFolderMenuItem != null)
		{
			newFolderMenuItem.setEnabled(false);
			newFolderMenuItem.setVisible(false);
		}

		return true;
	}

	/**
	 * Releases what onCreate and later use set up: the receiver, the shell listener, the icon
	 * loader, the held selection, the progress dialog, the icons, the encoding check and the
	 * scroll stack.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (mediaReceiver != null)
			unregisterReceiver(mediaReceiver);

		GalvaTroManager.getInstance().removeListener(this);

		if (iconLoader != null)
		{
			iconLoader.shutdown(false);
		}
		if (selectedItems != null)
		{
			selectedItems.clear();
		}

		dismissProgress();

		if (iconSet != null)
		{
			iconSet.clearIcons();
		}

		stopEncodingCheck();

		if (scrollStack != null)
		{
			scrollStack.clear();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyevent)
	{
		AppLog.logWtf("RootFileBrowserAct", "onKeyDown: " + keyCode + "/" + keyevent + " | " + currentPath);
		// Back in any folder other than "/" goes up one level and consumes the key: "/data/local"
		// gives "/data", and "/data" gives "/". The position is reset first and then replaced by
		// the popped one, if any, so an empty stack lets the loader focus the folder just left.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			try
			{
				if (!TextUtils.isEmpty(currentPath) && !currentPath.equals("/"))
				{
					// change folder
					resetScrollPos();

					if (!scrollStack.isEmpty())
					{
						ScrollState state = (ScrollState) scrollStack.pop();
						scrollIndex = state.position;
						scrollTop = state.offset;
					}
					int index = currentPath.lastIndexOf('/');
					String nextDir = currentPath.substring(0, index);
					if (nextDir.length() == 0)
						nextDir = "/";
					loadDirectory(nextDir, currentPath, false);

					return true;
				}
			}
			catch (Exception e)
			{
				AppLog.logThrowable(e);
			}
		}

		return super.onKeyDown(keyCode, keyevent);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Any key other than Back disarms the double-press exit.
		if (keyCode != KeyEvent.KEYCODE_BACK)
		{
			backPressedOnce = false;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Most actions are delegated to the group as tab actions 12, 14, 16 and 13. Close returns
		// RESULT_CANCELED and exits the app.
		switch (item.getItemId())
		{
			case R.id.close:
				finishWithResult(RESULT_CANCELED);
				AppExitUtil.exitApp(this);
				break;
			case R.id.createfolder:
			case R.id.filesort:
			case R.id.multisel:
			case R.id.refresh:
				if (item.getItemId() == R.id.multisel)
				{
					requestMenuAction(12);
				}
				else if (item.getItemId() == R.id.filesort)
				{
					requestMenuAction(14);
				}
				else if (item.getItemId() == R.id.createfolder)
				{
					requestMenuAction(16);
				}
				else if (item.getItemId() == R.id.refresh)
				{
					requestMenuAction(13);
				}
				break;
			case R.id.edit:
				showEditMenu();
				break;
			case R.id.info:
				FileIntentUtils.showAppInfo(this);
				break;
			case R.id.preference:
				startActivity(new Intent(RootFileBrowserAct.this, AllPreferences.class));
				break;
			case R.id.selectall:
				toggleSelectAll();
				break;
			case R.id.update:
				FileIntentUtils.openFlashMarket(this);
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The position is saved on every pause so onResume's reload lands in the same place; the
		// search is cancelled only when finishing.
		saveScrollPos();

		if (isFinishing())
		{
			cancelSearch();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The select-all entry's label follows allSelected.
		MenuItem selectAllMenu = menu.findItem(R.id.selectall);
		if (selectAllMenu != null)
		{
			if (!allSelected)
			{
				selectAllMenu.setTitle(getString(R.string.menu_item_selectall));
			}
			else
			{
				selectAllMenu.setTitle(getString(R.string.menu_item_deselectall));
			}
		}
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Finishes at once while the app is exiting, or when the view type no longer matches the
		// layout chosen in onCreate.
		if (ViewerSettings.appExiting.get())
		{
			finish();
			return;
		}

		if (viewMode != ViewerSettings.getInstance().viewType)
		{
			finish();
			return;
		}

		if (dragDropEnabled != ViewerSettings.getInstance().dragAndDropEnabled)
		{
			dragDropEnabled = ViewerSettings.getInstance().dragAndDropEnabled;

			if (viewMode == 0)
			{
				listView.setEnableDragAndDrop(dragDropEnabled);
			}
			else
			{
				gridView.setEnableDragAndDrop(dragDropEnabled);
			}
		}

		if (footerPref != ViewerSettings.getInstance().showHiddenFiles)
		{
			footerPref = ViewerSettings.getInstance().showHiddenFiles;
		}

		// offer to save the file edited in the inner viewer
		if (pendingCommand == 87 && pendingItem != null && pendingSize > 0
				&& System.currentTimeMillis() - pendingTime > 2000)
		{
			try
			{
				// This block runs only when an edit of a non-empty file was launched more than
				// 2000 ms ago. The copy counts as changed when it exists and its modification time
				// is later than pendingTime. If the edit was launched at T, a copy written at
				// T+3000 triggers the prompt, while an untouched copy does not.
				final File tempFile = new File(outputFilePath);
				if (tempFile.exists() && tempFile.lastModified() > pendingTime)
				{
					String title = getString(R.string.save);
					String msg = String.format("\"%s\"\n%s", pendingItem.getPath(),
							getString(R.string.msg_do_you_save_file));
					final FileItem item = pendingItem;
					DialogHelper.showConfirmYesNoDialog(this, title, msg, new ResultCallback<Boolean>()
					{
						@Override
						public void run(Boolean result)
						{
							if (result)
							{
								FileSaveTask saveTask = new FileSaveTask(RootFileBrowserAct.this,
										getString(R.string.save), item, tempFile,
										new BiCallback<Boolean, String>()
										{
											@Override
											public void onResult(Boolean saved, String output)
											{
												reloadAfterChange();
											}
										});
								saveTask.startTask(new Void[] { null });
							}
						}
					});
				}
				else
				{
					// No change was found, so the item is forgotten; the remaining pending fields
					// are reset below either way.
					pendingItem = null;
				}
			}
			catch (Exception e)
			{
				AppLog.logThrowable(e);
			}

			pendingCommand = 0;
			pendingSize = 0;
			pendingTime = 0;
			outputFilePath = "";
		}

		// Every resume reloads the current folder, which picks up changes made in other
		// activities.
		refreshList();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		try
		{
			super.onSaveInstanceState(outState);
		}
		catch (Exception e)
		{
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Returns true only when a group exists; callers such as selectFiles use this to stop early.
	 */
	public boolean requestMenuAction(int action)
	{
		RootFileActGroup group = getFileActGroup();
		if (group != null)
		{
			group.selectTab(action);
			return true;
		}

		return false;
	}

	/**
	 * Creates a symbolic link in targetPath to the first held item, using ln -s. The link is named
	 * after the source, with " - link" before the extension: "notes.txt" gives "notes - link.txt".
	 * ".profile", whose only dot comes first, gives ".profile - link". With nothing held, it only
	 * shows a toast and hides the bar.
	 */
	public void createSymlink(String targetPath, final ArrayList items)
	{
		if (items != null && items.size() != 0)
		{
			File source = ((FileItem) items.get(0)).file;
			String name = source.getName();
			int dotIndex = name.lastIndexOf(".");
			String extName;
			if (dotIndex == 0 || dotIndex <= 0)
			{
				extName = "";
			}
			else
			{
				String baseName = name.substring(0, dotIndex);
				extName = name.substring(dotIndex);
				name = baseName;
			}
			String linkName = name + " - link" + extName;
			File linkFile = new File(targetPath, linkName);
			new RootSingleCmdTask(this, getString(R.string.create_link),
					"ln -s " + ShellCommand.quote(source.getAbsolutePath()) + " "
							+ ShellCommand.quote(linkFile.getAbsolutePath()),
					new BiCallback<Boolean, String>()
					{
						@Override
						public void onResult(Boolean result, String message)
						{
							if (result != null && result)
							{
								reloadAfterChange();
							}
							if (!TextUtils.isEmpty(message))
							{
								Toasts.showToastDuration(RootFileBrowserAct.this, message, Toast.LENGTH_SHORT);
							}
							// The held list is cleared and the bar hidden whatever the command
							// returned.
							items.clear();
							copyInfoBar.setVisibility(View.GONE);
						}
					}).startTask(new Void[] { null });
			return;
		}
		Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		copyInfoBar.setVisibility(View.GONE);
	}

	/**
	 * Finds rows whose names match the filter. doInBackground marks rows and records their indexes
	 * in matches; onPostExecute refreshes the view and jumps to the first match, and
	 * selectNextMatch cycles through the rest. A stopped task discards its results.
	 */
	private class SearchTask extends CommonTask<Void, Void, Void>
	{
		private boolean stopped = false;
		/**
		 * Kept sorted, so the first match is the topmost row and cycling moves downward.
		 */
		private SortedSet matches = new TreeSet();
		private int currentMatch = -1;
		private String query;

		public SearchTask(String query)
		{
			this.query = query.toLowerCase();
		}

		private boolean shouldStop()
		{
			return stopped || isCancelled() || isFinishing();
		}

		/**
		 * The jump is posted 100 ms after the call and skipped if the activity is finishing by
		 * then.
		 */
		private void scrollToMatch(final int index)
		{
			if (viewMode == 0)
			{
				listView.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (isFinishing())
							return;

						if (listView != null)
						{
							listView.setSelection(index);
						}
					}
				}, 100);
			}
			else
			{
				gridView.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (isFinishing())
							return;
						if (gridView != null)
						{
							gridView.setSelection(index);
						}
					}
				}, 100);
			}
		}

		/**
		 * The match mode comes from ViewerSettings.padding, which onCreate sets to 1. Mode 0 tests
		 * the start, 1 tests containment ignoring case, and 2 tests the end, with the start and
		 * end helpers called with their flag set to true. Any other mode matches nothing. The
		 * query is already lowercased by the constructor.
		 */
		private boolean matchName(String name, String query)
		{
			int searchType = ViewerSettings.getInstance().padding;
			switch (searchType)
			{
				case 0:
					return StringUtils.startsWith(name, query, true);
				case 1:
					return StringUtils.containsIgnoreCase(name, query);
				case 2:
					return StringUtils.endsWith(name, query, true);
				default:
					return false;
			}
		}

		/**
		 * Moves to the match after currentMatch, wrapping at the end. With matches {2, 5, 9}, 5
		 * moves to 9 and 9 wraps to 2. A currentMatch that is not in the set, such as the initial
		 * -1, starts at 2.
		 */
		public void selectNextMatch()
		{
			if (matches.size() > 0)
			{
				try
				{
					if (matches.contains(Integer.valueOf(this.currentMatch)))
					{
						Iterator iterator = matches.iterator();
						while (iterator.hasNext())
						{
							int value = ((Integer) iterator.next()).intValue();
							if (value == currentMatch)
							{
								if (iterator.hasNext())
								{
									currentMatch = ((Integer) iterator.next()).intValue();
								}
								else
								{
									currentMatch = ((Integer) matches.first()).intValue();
								}
								break;
							}
						}
					}
					else
					{
						currentMatch = ((Integer) matches.first()).intValue();
					}
					scrollToMatch(currentMatch);
				}
				catch (Exception e)
				{
					AppLog.logThrowable(e);
				}
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		/**
		 * Acts only on the first call: it sets stopped, cancels with interruption and clears
		 * matches, so selectNextMatch has nothing left to visit.
		 */
		public void stopTask()
		{
			if (!stopped)
			{
				stopped = true;
				cancel(true);
				matches.clear();
			}
		}

		/**
		 * Walks the active adapter's rows off the UI thread, setting each row's matched flag and
		 * recording the index of every hit. The parent row is tested like any other row. An empty
		 * query marks nothing here, and onPostExecute clears the flags instead.
		 */
		@Override
		protected Void doInBackground(Void... params)
		{
			if (shouldStop())
				return null;
			try
			{
				if (StringUtils.isNotEmpty(query))
				{
					List items = (viewMode == 0) ? listAdapter.items : gridAdapter.items;
					int index = 0;
					for (Object obj : items)
					{
						FileItem item = (FileItem) obj;
						if (shouldStop())
							return null;

						if (matchName(item.name, query))
						{
							item.matched = true;
							matches.add(Integer.valueOf(index));
						}
						else
						{
							item.matched = false;
						}

						index++;
					}
				}
			}
			catch (Exception e)
			{
				AppLog.logThrowable(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			if (shouldStop())
				return;

			boolean empty = TextUtils.isEmpty(query);

			try
			{
				// An empty query clears every row's match flag. The notify and the jump then run
				// under the activity lock, the same monitor that startSearch and cancelSearch use.
				if (empty)
				{
					if (viewMode == 0)
					{
						for (Object obj : listAdapter.items)
						{
							((FileItem) obj).matched = false;
						}
					}
					else
					{
						for (Object obj : gridAdapter.items)
						{
							((FileItem) obj).matched = false;
						}
					}
				}

				synchronized (RootFileBrowserAct.this)
				{
					try
					{
						if (viewMode == 0)
						{
							listAdapter.notifyDataSetChanged();
						}
						else
						{
							gridAdapter.notifyDataSetChanged();
						}

						if (matches.size() > 0)
						{
							currentMatch = ((Integer) matches.first()).intValue();
							scrollToMatch(currentMatch);
						}
					}
					catch (Exception e)
					{
						AppLog.logThrowable(e);
					}
				}
			}
			catch (Exception e)
			{
				AppLog.logThrowable(e);
			}
		}
	}

	/**
	 * Caches a list row's child views in the row's tag, so binding a recycled row skips
	 * findViewById.
	 */
	class ListViewHolder
	{
		private ImageView iconView;
		private TextView sizeView;
		private TextView attrView;
		private TextView nameView;
		private TextView infoView;
		private ImageView checkView;
	}

	/**
	 * Grid counterpart of ListViewHolder, cached in each cell's tag.
	 */
	class GridViewHolder
	{
		LinearLayout layout = null;
		ImageView iconView = null;
		TextView nameView = null;
		ImageView checkView = null;
	}

	/**
	 * Shared state and selection helpers for both adapters: the rows, the folder, the loader that
	 * fills it, and the focus target. Every helper here skips the parent row, so it never becomes
	 * part of an operation.
	 */
	private abstract class FileListAdapter extends BaseAdapter
	{
		protected boolean scrollDone;
		protected String scrollTargetName;
		protected boolean stopped;
		protected DirectoryLoader loader;
		protected List items;
		protected String currentDir;
		protected int selectionColor = Constants.selectionColor;
		/**
		 * Set through markDirty after DirectoryLoader appends rows. The next getCount call clears
		 * it and notifies again, giving the view a second change notice once it asks for the new
		 * count.
		 */
		protected AtomicBoolean dirty = new AtomicBoolean(false);

		public void selectFiles()
		{
			for (Iterator it = items.iterator(); it.hasNext();)
			{
				FileItem item = (FileItem) it.next();
				if (item.parentEntry)
				{
					continue;
				}
				if (!item.directory)
				{
					item.selected = true;
				}
				else
				{
					item.selected = false;
				}
			}
		}

		/**
		 * Re-marks rows by name within the given scope: all rows, files only, or folders only. A
		 * row is selected when its lowercased name starts with prefix, ends with postfix, or
		 * contains containText. An empty pattern disables its test, so with all three empty
		 * nothing in scope is selected. Rows outside the scope are cleared. Patterns are not
		 * lowercased here, so a pattern like "IMG" never matches.
		 */
		public void selectByPattern(String type, String prefix, String postfix, String containText)
		{
			if ("all".equals(type))
			{
				for (Iterator it = items.iterator(); it.hasNext();)
				{
					FileItem item = (FileItem) it.next();
					if (item.parentEntry)
					{
						continue;
					}
					item.selected = false;
					if ((prefix.length() > 0) && (item.name.toLowerCase().startsWith(prefix)))
					{
						item.selected = true;
					}
					if ((postfix.length() > 0) && (item.name.toLowerCase().endsWith(postfix)))
					{
						item.selected = true;
					}
					if ((containText.length() > 0) && (item.name.toLowerCase().contains(containText)))
					{
						item.selected = true;
					}
				}
			}
			else if ("file".equals(type))
			{
				for (Iterator it = items.iterator(); it.hasNext();)
				{
					FileItem item = (FileItem) it.next();
					if (item.parentEntry)
					{
						continue;
					}
					item.selected = false;
					if (!item.directory)
					{
						if ((prefix.length() > 0) && (item.name.toLowerCase().startsWith(prefix)))
						{
							item.selected = true;
						}
						if ((postfix.length() > 0) && (item.name.toLowerCase().endsWith(postfix)))
						{
							item.selected = true;
						}
						if ((containText.length() > 0) && (item.name.toLowerCase().contains(containText)))
						{
							item.selected = true;
						}
					}
				}
			}
			else if ("folder".equals(type))
			{
				for (Iterator it = items.iterator(); it.hasNext();)
				{
					FileItem item = (FileItem) it.next();
					if (item.parentEntry)
					{
						continue;
					}
					item.selected = false;
					if (item.directory)
					{
						if ((prefix.length() > 0) && (item.name.toLowerCase().startsWith(prefix)))
						{
							item.selected = true;
						}
						if ((postfix.length() > 0) && (item.name.toLowerCase().endsWith(postfix)))
						{
							item.selected = true;
						}
						if ((containText.length() > 0) && (item.name.toLowerCase().contains(containText)))
						{
							item.selected = true;
						}
					}
				}
			}
		}

		public void selectFolders()
		{
			for (Iterator it = items.iterator(); it.hasNext();)
			{
				FileItem item = (FileItem) it.next();
				if (item.parentEntry)
				{
					continue;
				}
				if (!item.directory)
				{
					item.selected = false;
				}
				else
				{
					item.selected = true;
				}
			}
		}

		public void markDirty(boolean finalResult)
		{
			this.dirty.set(finalResult);
		}
	}

	/**
	 * List adapter for one folder. The constructor adds the parent row for any folder except "/",
	 * then starts a DirectoryLoader that appends the sorted entries when it finishes. Rows show
	 * the name, permissions, size or child count, and date, with some icons queued on iconLoader.
	 */
	private class ListAdapter2 extends FileListAdapter
	{
		private int viewKind;

		public ListAdapter2(String currentDir, String scrollTargetName)
		{
			super();
			stopped = false;
			items = new ArrayList();
			viewKind = 0;

			AppLog.logWtf("RootFileBrowserAct", "showDirectory( " + currentDir + " )");

			this.currentDir = currentDir;
			this.scrollTargetName = scrollTargetName;

			// The parent row stays first, because DirectoryLoader appends after it and sorts only
			// the appended entries.
			if (!currentDir.equals("/"))
			{
				// Add to list making it the "parent" of this list.
				items.add(new FileItem("..", true, true));
			}

			loader = new DirectoryLoader(listView, this, true);
			loader.startTask(new Void[] { null });
		}

		/**
		 * Stops the loader, so its pending rows are never appended. With clearItems it also drops
		 * thumbnails and empties the rows, on a separate thread.
		 */
		public void release(boolean clearItems)
		{
			stopped = true;
			if (loader != null)
			{
				loader.stopTask();
			}

			if (clearItems)
			{
				new Thread()
				{
					@Override
					public void run()
					{
						for (int i = 0; i < items.size(); i++)
						{
							FileItem item = (FileItem) items.get(i);
							if (item.thumbnail != null)
							{
								item.thumbnail = null;
							}
						}
						items.clear();
					}
				}.start();
			}
		}

		/**
		 * Case-insensitive lookup of a path among the loaded rows; used to refuse new or renamed
		 * names that would clash.
		 */
		public boolean containsPath(String targetPath)
		{
			boolean found = false;
			for (int i = 0; i < items.size(); i++)
			{
				FileItem item = (FileItem) items.get(i);
				if (item.getPath().equalsIgnoreCase(targetPath))
				{
					found = true;
					break;
				}
			}
			return found;
		}

		public void selectAll()
		{
			for (Object obj : items)
			{
				FileItem item = (FileItem) obj;
				if (item.parentEntry)
				{
					continue;
				}
				item.selected = true;
			}
		}

		/**
		 * The dirty check lives here because getCount is called whenever the view rebinds.
		 */
		@Override
		public int getCount()
		{
			if (dirty.get())
			{
				dirty.set(false);
				notifyDataSetChanged();
			}

			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			if ((items != null) && (position >= 0) && (position < items.size()))
			{
				return items.get(position);
			}
			return null;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View view = null;
			ListViewHolder rowView = null;

			if (convertView == null)
			{
				view = (RelativeLayout) inflater.inflate(R.layout.root_file_browser_item, parent, false);
				rowView = new ListViewHolder();
				rowView.iconView = (ImageView) view.findViewById(R.id.file_icon);
				rowView.sizeView = (TextView) view.findViewById(R.id.file_size);
				rowView.attrView = (TextView) view.findViewById(R.id.file_attr);
				rowView.nameView = (TextView) view.findViewById(R.id.file_name);
				rowView.infoView = (TextView) view.findViewById(R.id.file_info);
				rowView.checkView = (ImageView) view.findViewById(R.id.file_selchk);
				view.setTag(rowView);
			}
			else
			{
				view = (RelativeLayout) convertView;
				rowView = (ListViewHolder) convertView.getTag();
			}

			final FileItem item = (FileItem) getItem(position);
			if (item != null)
			{
				item.position = position;

				// The match highlight takes precedence over the gray disabled background.
				// Otherwise any background left on a recycled row is removed.
				if (item.matched)
				{
					view.setBackgroundColor(selectionColor);
				}
				else if (item.disabled)
				{
					view.setBackgroundColor(Color.GRAY);
				}
				else
				{
					if (view.getBackground() != null)
					{
						view.setBackgroundDrawable(null);
					}
				}

				rowView.nameView.setText(item.name);
				rowView.nameView.setTextColor(textColors);

				rowView.attrView.setText(item.permissionsText);
				rowView.iconView.setTag(Integer.valueOf(position));

				// The parent row shows no permissions.
				if (item.parentEntry)
				{
					rowView.attrView.setText("");
				}
				else if (item.isLink())
				{
					// show the link target after the permissions
					String linkText = item.permissionsText + "  ->" + item.file.getLinkTarget();
					// The text after the permissions, " ->" plus the link target, gets a fixed
					// colour span that starts at the length of the permissions text.
					int start = item.permissionsText.length();
					SpannableStringBuilder builder = new SpannableStringBuilder(linkText);
					builder.setSpan(new ForegroundColorSpan(Color.parseColor("#e97dc6")), start, linkText.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					rowView.attrView.setText(builder);
				}
				else
				{
					rowView.attrView.setTextColor(textColors);
					rowView.attrView.setText(item.permissionsText);
				}

				if (!item.directory)
				{
					// Image and audio rows without a thumbnail, and type-35 rows without an icon,
					// show a placeholder, keep a weak reference to this ImageView on the item, and
					// are queued on iconLoader. The view is tagged with its position above.
					if ((item.fileType & 0xf0) == 16)
					{
						if (item.thumbnail != null)
						{
							rowView.iconView.setImageBitmap(item.thumbnail);
						}
						else
						{
							rowView.iconView.setImageDrawable(iconSet.imgIcon);
							item.iconRef = new WeakReference(rowView.iconView);
							iconLoader.enqueue(item);
						}
					}
					else if ((item.fileType & 0xf0) == 48)
					{
						if (item.thumbnail != null)
						{
							rowView.iconView.setImageBitmap(item.thumbnail);
						}
						else
						{
							rowView.iconView.setImageDrawable(iconSet.audioIcon);
							item.iconRef = new WeakReference(rowView.iconView);
							iconLoader.enqueue(item);
						}
					}
					else if (item.fileType == 35)
					{
						if (item.iconDrawable != null)
						{
							rowView.iconView.setImageDrawable(item.iconDrawable);
						}
						else
						{
							rowView.iconView.setImageDrawable(iconSet.apkIcon);
							item.iconRef = new WeakReference(rowView.iconView);
							iconLoader.enqueue(item);
						}
					}
					else if (item.fileType == 35)
					{
						if (item.iconDrawable != null)
						{
							rowView.iconView.setImageDrawable(item.iconDrawable);
						}
						else
						{
							rowView.iconView.setImageDrawable(iconSet.apkIcon);
							item.iconRef = new WeakReference(rowView.iconView);
							iconLoader.enqueue(item);
						}
					}
					else
					{
						iconSet.showIcon(rowView.iconView, item.fileType);
					}
					rowView.sizeView.setText(item.sizeText);
					rowView.infoView.setText(item.info);
					rowView.sizeView.setVisibility(View.VISIBLE);
					rowView.infoView.setVisibility(View.VISIBLE);
				}
				else
				{
					rowView.iconView.setImageDrawable(iconSet.folderIcon);

					// A child count of -1 hides the size field while keeping its space.
					if (item.childCount == -1)
					{
						rowView.sizeView.setVisibility(View.INVISIBLE);
					}
					else
					{
						rowView.sizeView.setText(item.childCount + " Items");
						rowView.sizeView.setVisibility(View.VISIBLE);
					}
					rowView.infoView.setText(item.info);
					rowView.infoView.setVisibility(View.VISIBLE);

					// The focused folder, the one just left when going up, gets a fixed highlight
					// colour; the text colour is reset from textColors on every bind, so recycled
					// rows lose it.
					if (item.focused)
						rowView.nameView.setTextColor(0xFFC0AA2C);
				}

				// Check marks show only in multi-select mode for selected rows. List rows use
				// GONE, while grid cells use INVISIBLE, which keeps the cell's space.
				if (multiSelectMode && item.selected)
				{
					rowView.checkView.setVisibility(View.VISIBLE);
				}
				else
				{
					rowView.checkView.setVisibility(View.GONE);
				}
			}

			return view;
		}

		public void deselectAll()
		{
			for (Iterator it = items.iterator(); it.hasNext();)
			{
				FileItem item = (FileItem) it.next();
				item.selected = false;
			}
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
	}

	/**
	 * Grid counterpart of ListAdapter2, with the same parent row, loader start, release and
	 * selection rules. Cells show only an icon, a shortened name and a check mark.
	 */
	private class GridAdapter extends FileListAdapter
	{
		private ImageView iconView;
		private TextView nameView;
		private ImageView checkView;

		public GridAdapter(String currentDir, String scrollTargetName)
		{
			super();
			stopped = false;
			items = new ArrayList();

			AppLog.logWtf("RootFileBrowserAct", "showDirectory( " + currentDir + " )");

			this.currentDir = currentDir;
			this.scrollTargetName = scrollTargetName;

			if (!currentDir.equals("/"))
			{
				// Add to list making it the "parent" of this list.
				items.add(new FileItem("..", true, true));
			}

			loader = new DirectoryLoader(gridView, this, false);
			loader.startTask(new Void[] { null });
		}

		public void release(boolean clearItems)
		{
			stopped = true;
			if (loader != null)
			{
				loader.stopTask();
			}

			if (clearItems)
			{
				new Thread()
				{
					@Override
					public void run()
					{
						for (int i = 0; i < items.size(); i++)
						{
							FileItem item = (FileItem) items.get(i);
							if (item.thumbnail != null)
							{
								item.thumbnail = null;
							}
						}
						items.clear();
					}
				}.start();
			}
		}

		public boolean containsPath(String targetPath)
		{
			boolean found = false;
			for (int i = 0; i < items.size(); i++)
			{
				FileItem item = (FileItem) items.get(i);
				if (item.getPath().equalsIgnoreCase(targetPath))
				{
					found = true;
					break;
				}
			}
			return found;
		}

		public void selectAll()
		{
			for (Object obj : items)
			{
				FileItem item = (FileItem) obj;
				if (item.parentEntry)
				{
					continue;
				}
				item.selected = true;
			}
		}

		@Override
		public int getCount()
		{
			if (dirty.get())
			{
				dirty.set(false);
				notifyDataSetChanged();
			}

			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			if ((items != null) && (position >= 0) && (position < items.size()))
			{
				return items.get(position);
			}
			return null;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View view = null;
			GridViewHolder rowView = null;

			if (convertView == null)
			{
				view = (RelativeLayout) inflater.inflate(R.layout.file_browser_grid_item, parent, false);
				rowView = new GridViewHolder();
				rowView.iconView = (ImageView) view.findViewById(R.id.folderIcon);
				rowView.nameView = (TextView) view.findViewById(R.id.folderName);
				rowView.checkView = (ImageView) view.findViewById(R.id.file_selchk);
				view.setTag(rowView);
			}
			else
			{
				view = (RelativeLayout) convertView;
				rowView = (GridViewHolder) view.getTag();
			}

			final FileItem item = (FileItem) getItem(position);
			if (item != null)
			{
				item.position = position;

				if (item.matched)
				{
					view.setBackgroundColor(selectionColor);
				}
				else if (item.disabled)
				{
					view.setBackgroundColor(Color.GRAY);
				}
				else
				{
					if (view.getBackground() != null)
					{
						view.setBackgroundDrawable(null);
					}
				}

				iconView = rowView.iconView;
				nameView = rowView.nameView;
				checkView = rowView.checkView;

				String itemName = item.name;
				if (itemName != null)
				{
					// Names longer than 15 characters are cut to 15 plus "...":
					// "abcdefghijklmnopq" becomes "abcdefghijklmno...".
					if (itemName.length() > 15)
					{
						itemName = itemName.substring(0, 15) + "...";
					}
				}
				nameView.setText(itemName);
				nameView.setTextColor(textColors);

				iconView.setTag(Integer.valueOf(position));

				if (!item.directory)
				{
					if ((item.fileType & 0xf0) == 16)
					{
						if (item.thumbnail != null)
						{
							iconView.setImageBitmap(item.thumbnail);
						}
						else
						{
							iconView.setImageDrawable(iconSet.imgIcon);
							item.iconRef = new WeakReference(iconView);
							iconLoader.enqueue(item);
						}
					}
					else if ((item.fileType & 0xf0) == 48)
					{
						if (item.thumbnail != null)
						{
							iconView.setImageBitmap(item.thumbnail);
						}
						else
						{
							iconView.setImageDrawable(iconSet.audioIcon);
							item.iconRef = new WeakReference(iconView);
							iconLoader.enqueue(item);
						}
					}
					else if (item.fileType == 35)
					{
						if (item.iconDrawable != null)
						{
							iconView.setImageDrawable(item.iconDrawable);
						}
						else
						{
							iconView.setImageDrawable(iconSet.apkIcon);
							item.iconRef = new WeakReference(iconView);
							iconLoader.enqueue(item);
						}
					}
					else
					{
						iconSet.showIcon(iconView, item.fileType);
					}
				}
				else
				{
					iconView.setImageDrawable(iconSet.folderIcon);

					if (item.focused)
						nameView.setTextColor(0xFFC0AA2C);
				}

				if (multiSelectMode && item.selected)
				{
					checkView.setVisibility(View.VISIBLE);
				}
				else
				{
					checkView.setVisibility(View.INVISIBLE);
				}
			}

			return view;
		}

		public void deselectAll()
		{
			for (Iterator it = items.iterator(); it.hasNext();)
			{
				FileItem item = (FileItem) it.next();
				item.selected = false;
			}
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
	}

	/**
	 * Rejects any name that starts with a dot, such as ".nomedia", and accepts everything else,
	 * including an empty name.
	 */
	private class HiddenFileFilter implements FileFilter
	{
		public HiddenFileFilter()
		{
		}

		@Override
		public boolean accept(File pathname)
		{
			String filePath = pathname.getName();
			if (filePath != null && filePath.length() >= 1 && filePath.charAt(0) == '.')
			{
				return false;
			}
			return true;
		}
	}

	/**
	 * Reloads the folder when storage is ejected, removed, unmounted or shared, unless the
	 * activity is finishing.
	 */
	private class MediaReceiver extends BroadcastReceiver
	{
		public IntentFilter createFilter()
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_SHARED);
			// These media broadcasts carry a file: data URI, and a filter without a matching data
			// scheme would not receive them.
			filter.addDataScheme("file");

			return filter;
		}

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			AppLog.logDebug("RootFileBrowserAct", "Received MEDIA event: " + intent);
			if (isFinishing())
				return;

			refreshList();
		}
	}

	/**
	 * Lists one folder in the background for an adapter. load fills entries off the UI thread, and
	 * onPostExecute moves them into the adapter, updates currentPath and the spinner, and restores
	 * the scroll position. The two constructors differ only in which view they keep, and
	 * isListMode picks how the position is restored.
	 */
	private class DirectoryLoader extends CommonTask<Void, Void, Void>
	{
		boolean stopped;
		List entries = new ArrayList();
		GridView gridView;
		FileListAdapter adapter;
		boolean isListMode;
		SimpleDateFormat dateFormat;
		boolean reachedRoot;
		ListView listView;

		public DirectoryLoader(ListView listView, FileListAdapter adapter, boolean isListMode)
		{
			this.listView = listView;
			this.adapter = adapter;
			this.isListMode = isListMode;

			dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			reachedRoot = false;
		}

		public DirectoryLoader(GridView gridView, FileListAdapter adapter, boolean isListMode)
		{
			this.gridView = gridView;
			this.adapter = adapter;
			this.isListMode = isListMode;

			dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			reachedRoot = false;
		}

		/**
		 * Lists adapter.currentDir through GalvaTroManager, builds rows from the entries and sorts
		 * them, then picks a focus scroll target when no position was saved.
		 */
		private void load()
		{
			boolean[] canRead = new boolean[1];

			File dirFile = new File(adapter.currentDir);

			ChildFileEntry[] fileList = GalvaTroManager.getInstance().listEntries(dirFile, canRead);
			// An unreadable listing ends the load with no rows and no message; a null list from a
			// readable folder falls back to the parent instead.
			if (!canRead[0])
			{
				return;
			}
			if (isCancelled() || stopped)
				return;
			if (fileList == null)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toasts.showToastDuration(RootFileBrowserAct.this, getString(R.string.access_denied),
								Toast.LENGTH_SHORT);
					}
				});

				if (adapter.currentDir.equals("/"))
				{
					reachedRoot = true;
					return;
				}

				// fall back to the parent folder
				int index = adapter.currentDir.lastIndexOf('/');
				// Shows an access-denied toast and retries with the parent folder: if /data/app/x
				// fails, /data/app is tried next, and so on up to "/", where reachedRoot is set
				// and nothing loads. The adapter's currentDir is rewritten, and onPostExecute
				// copies it into currentPath.
				String nextDir = adapter.currentDir.substring(0, index);
				if (nextDir.length() == 0)
					nextDir = "/";

				adapter.currentDir = nextDir;

				if (stopped)
				{
					return;
				}

				load();
				return;
			}
			populate(fileList);

			// Only the new entries are sorted; rows already in the adapter, such as the parent
			// row, keep their place.
			fileSorter.sort(entries);

			// With no saved position, the index is offset by the rows already in the adapter. A
			// parent row plus a focused folder at sorted index 4 gives scrollIndex 5.
			if (scrollIndex == -1 && scrollTop == 0)
			{
				for (int i = 0; i < entries.size(); i++)
				{
					if (((FileItem) entries.get(i)).focused)
					{
						scrollIndex = adapter.items.size() + i;
						scrollTop = 0;
						break;
					}
				}
			}
		}

		/**
		 * Turns each listed entry into a FileItem with its permission text, date text and size
		 * text, plus an extension and file type for files. It returns early once the loader is
		 * stopped.
		 */
		private void populate(ChildFileEntry[] fileList)
		{
			boolean found = false;
			try
			{
				// Every file under a path such as /data/data/app.one/databases gets type 37 along
				// with its extension, and onItemOpen opens that type as text. Elsewhere the type
				// comes from the extension.
				found = adapter.currentDir.matches("^(/data/data/).*(databases)$");
			}
			catch (Exception e)
			{
				AppLog.logThrowable(e);
				found = false;
			}

			int j = 0;
			for (int i = 0; i < fileList.length; i++)
			{
				ChildFileEntry file = fileList[i];
				FileItem item = null;
				if (file.isDirectory())
				{
					item = new FileItem(file.getName(), true, file);
				}
				else
				{
					item = new FileItem(file.getName(), false, file);
				}
				item.permissionsText = item.file.getEntry().getPermissionText();
				item.info = item.file.getEntry().getDateText();
				item.sizeText = item.file.getSizeText();

				entries.add(item);

				if (stopped)
				{
					return;
				}

				if (item.directory)
				{
					// Only the first folder whose path equals scrollTargetName is focused;
					// clearing the name stops any later match.
					if ((adapter.scrollTargetName != null) && (!adapter.scrollDone)
							&& (adapter.scrollTargetName.equals(item.getPath())))
					{
						item.focused = true;
						adapter.scrollTargetName = null;
					}
				}
				else
				{
					String extName = "";
					if (found)
					{
						String fileName = file.getName().toLowerCase();

						// The extension is the lowercased text after the last dot: "Photo.JPG"
						// gives "jpg", while "README" and "notes." have none and keep type 0.
						int index = fileName.lastIndexOf('.');
						if (index >= 0 && index < fileName.length() - 1)
						{
							extName = fileName.substring(index + 1);
						}

						item.extension = extName;
						item.fileType = 37;
					}
					else
					{
						String fileName = file.getName().toLowerCase();

						int index = fileName.lastIndexOf('.');
						int type = 0;
						if (index >= 0 && index < fileName.length() - 1)
						{
							extName = fileName.substring(index + 1);
							type = FileUtils2.getFileTypeByExtension(extName, fileName);
						}

						item.extension = extName;
						item.fileType = type;
					}
				}

				j++;
			}
		}

		@Override
		protected void onCancelled()
		{
			setLoading(false);
			super.onCancelled();
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			setLoading(true);
		}

		/**
		 * cancel(false) does not interrupt the work. The stopped flag, checked inside load and
		 * populate, ends it early, and onPostExecute ignores a stopped loader's rows.
		 */
		public void stopTask()
		{
			if (!stopped)
			{
				cancel(false);
				stopped = true;
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			load();
			return null;
		}

		/**
		 * Appends the sorted rows after any existing rows, notifies the adapter, and marks it
		 * dirty so it sends a second notice.
		 */
		@Override
		protected void onPostExecute(Void result)
		{
			setLoading(false);

			if (!isCancelled() && !stopped)
			{
				adapter.items.addAll(entries);
				entries.clear();

				adapter.notifyDataSetChanged();
				adapter.markDirty(true);

				currentPath = adapter.currentDir;
				// The path is taken from the adapter because a fallback may have changed it;
				// updateShortCut strips the appended separator again.
				updateShortCut(currentPath + File.separator);

				if (isListMode)
				{
					RootFileBrowserAct.this.listView.setSelectionFromTop(scrollIndex >= 0 ? scrollIndex : 0,
							scrollTop);

					// The list position is applied now and again 100 ms later, unless the activity
					// is finishing by then.
					RootFileBrowserAct.this.listView.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if (isFinishing())
								return;
							RootFileBrowserAct.this.listView.setSelectionFromTop(scrollIndex < 0 ? 0 : scrollIndex,
									scrollTop);
						}
					}, 100);
				}
				else
				{
					gridScrollRestorer.scrollTo(scrollIndex >= 0 ? scrollIndex : 0, scrollTop);
				}
				AppLog.logDebug("RootFileBrowserAct", "[move] mOldScrollPos=" + scrollIndex + ",mOldListTop=" + -scrollTop);
			}
		}
	}

	/**
	 * Starts a debounced search whenever the filter text actually changes; only afterTextChanged
	 * does any work.
	 */
	private class FilterTextWatcher implements TextWatcher
	{
		@Override
		public void afterTextChanged(Editable s)
		{
			String text = s.toString();
			// Text equal to filterText, such as the same value set again from code, is ignored.
			if (text.equals(filterText))
			{
				return;
			}
			filterText = text;
			startSearch(text);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	}
}
