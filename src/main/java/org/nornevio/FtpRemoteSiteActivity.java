/*
 * An Android activity that browses a remote FTP server. On creation it starts an FtpTransferThread
 * worker. List taps, toolbar tabs, menus and dialogs then turn into command objects queued on that
 * worker, and finished commands come back through onResult. A result that carries directory
 * entries goes through updateList, which sorts on the calling thread and swaps the rows into
 * selectedItems on the UI thread, then through updatePathAndShortcut, which rebuilds the
 * breadcrumb bar and the shortcut spinner. A local file is opened by its viewMode through
 * openFile, while audio and video can also stream through a ChunkWriter, which onResume closes
 * before it queues a reconnect.
 */
package org.nornevio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ftp.remotesite.FtpListener;
import ftp.remotesite.FtpResultListener;
import ftp.remotesite.FtpSiteActions;

import app.replace.RemoteFile;

import callback.ResultCallback;

import app.bitmapcache.Constants;
import app.bitmapcache.ViewerSettings;
import app.dialog.DialogHelper;
import app.dialog.ListItem;
import app.ftp.FtpTransferThread;
import app.ftp.command.ChangeDirCommand;
import app.ftp.command.ChangeParentDirCommand;
import app.ftp.command.CreateFolderCommand;
import app.ftp.command.CurrentDirListCommand;
import app.ftp.command.DeleteFileArrayCommand;
import app.ftp.command.DownloadAndViewCommand;
import app.ftp.command.DownloadFileArrayCommand;
import app.ftp.command.FtpCommand;
import app.ftp.command.LoginCommand;
import app.ftp.command.ReconnectCommand;
import app.ftp.command.RenameCommand;
import app.ftp.command.SessionHolder;
import app.ftp.command.UploadFileArrayCommand;
import app.ftp.ops.BoundedObjectQueue;
import app.settings.AppPaths;
import app.settings.AppPrefs;
import note.StringTokenizer2;
import streaming.ChunkWriter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.nornevio.browser.FolderListAdapter;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.ScrollKeepListActivity;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.DetailedSelectDialog;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.tab.ToolbarButton;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUris;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.Logger;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.ViewUtil;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/** FTP client file browser
 * 
 */
public class FtpRemoteSiteActivity extends ScrollKeepListActivity implements FtpListener, FtpResultListener, DialogInterface.OnCancelListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	private String logTag = "FtpClient";

	/**
	 * The same tag is used whether acquireWakeLock builds a full or a partial wake lock.
	 */
	private String wakeLockTag = "zipper:FtpClient";
	
	/**
	 * Request code checked in onActivityResult, where a RESULT_OK carrying an existing folder
	 * stores that folder and resumes the download of pendingFolder.
	 */
	private final int ID_BASE = 1;

	/**
	 * Shared static formatter used by fillItemInfo: day/month/two-digit year with 24-hour time.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm");

	/** text filter task */
	private FilterTask filterTask;
	/** streaming server */
	private ChunkWriter streamServer;
	/** encoding checker */
	private EncodingCheckerTask encodingTask;
	/** current remote path */
	private String currentPath;
	/** the toolbar */
	private Toolbar toolBar;
	/** short cut spinner at bottom bar */
	private Spinner shortCutSpinner;
	/** short cut menu button at topaction bar */
	private ImageView shortCutButton;
	/**
	 * Its tag holds a Boolean with the current visibility of the filter bar, which onClick flips
	 * on each tap.
	 */
	private ImageView filterButton;
	/**
	 * Besides taking input, this view is the handler that startFilter posts filterRunnable on and
	 * that stopFilter removes it from.
	 */
	private EditText filterEditText;
	/** top filter layout */
	private ViewGroup filterLayout;
	/** path scroll view at bottom bar */
	private HorizontalScrollView pathScrollView;
	/**
	 * Emptied and refilled with one crumb view per path segment by each updatePathBar call.
	 */
	private LinearLayout pathContainer;
	public LayoutInflater layoutInflater;
	/** file list adapter */
	FolderListAdapter folderAdapter;
	/** empty view when file list is empty */
	private View emptyView;
	/** short cut spinner adapter */
	private ShortCutAdapter shortCutAdapter;
	/** the bottom bar */
	private HorizontalScrollView bottomBar;
	/**
	 * Tabs are identified by the integer tags 10 to 17 handled in initToolbarActions, and the
	 * checked state of tag 12 mirrors multiSelectMode.
	 */
	private FtpToolbarLayout toolbarLayout;
	/** command layout at below toolbar */
	private View commandLayout;
	private ImageButton popupMenuButton;
	/** icon helper */
	public FileIcons fileSelectorHelper;
	private BitmapDrawable checkIcon;

	/** ftp client */
	FtpTransferThread ftpClient;
	/**
	 * While true, list taps toggle item.selected instead of navigating or opening files;
	 * toggleMultiSelect flips it and exitMultiSelect clears it.
	 */
	public boolean multiSelectMode;
	/**
	 * Tracks whether the last select-all selected or cleared the rows; it picks the label of popup
	 * item 52 and is reset by updateList and exitMultiSelect.
	 */
	private boolean allSelected;
	/**
	 * Rebuilt by prepareContextMenu before each menu is shown, so only the most recent dialog is
	 * referenced.
	 */
	private ContextMenuDialog contextMenu;
	/**
	 * Created once and shared by every ContextMenuDialog; it reads the target file from whichever
	 * dialog contextMenu holds when the result arrives.
	 */
	private ResultCallback contextMenuListener;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Copied from the viewer settings in initPathStack.
	 */
	public int nameDisplayMode;
	private int filterOnIcon;
	private int filterOffIcon;
	private FilterWatcher filterWatcher;

	public final int MAX_LISTED_FILE_COUNT = 200;

	private final int MENU_DOWNLOAD = 1<<4;
	private final int MENU_RENAME = 1<<4|1;
	private final int MENU_DELETE = 1<<4|2;
	private final int MENU_OPEN_AS = 1<<4|3;
	private final int MENU_TEXT = 1<<4|4;
	private final int MENU_MULTI_SELECT = 1<<4|5;

	/**
	 * Preference key written in onActivityResult with the folder the user picked.
	 */
	final String DOWNLOAD_DIR_KEY = "FtpClient_DownloadDir";
	final String UPLOAD_DIR_KEY = "FtpClient_UploadDir";
	/** progress dialog */
	private ProgressDialog progressDialog = null;
	/** keep awake at screen */
	private boolean keepAwake = true;
	/** remote file waiting until a download folder is chosen */
	RemoteFile pendingFolder = null;
	/**
	 * True only while waitForListing is blocked, so notifyWaiter issues notify just when a thread
	 * is waiting.
	 */
	private AtomicBoolean waiting = new AtomicBoolean(false);
	/**
	 * Set in onCreate when the theme is light; it selects icon mode 2 for the shortcut icons.
	 */
	private boolean rtlLayout = false;
	/**
	 * Last text handed to startFilter by the watcher, so an unchanged text does not restart
	 * filtering.
	 */
	private String lastFilterText = "";
	/**
	 * Hands the text from startFilter to filterRunnable, which reads it when it runs 100 ms later.
	 */
	private String filterKeyword = "";
	private AtomicBoolean filtering = new AtomicBoolean(false);
	public int encodingMode = Constants.selectionColor;
	public AtomicBoolean refreshing = new AtomicBoolean(false);
	/** select condition(default value is "all") */
	private String selectType = "all";
	/** select condition use filter(default value is "false") */
	private String selectCondition = "false";
	/** select file name, size, date */
	private String selectName = "";
	/**
	 * Last size and date conditions from the select dialog, passed back in so it reopens with the
	 * previous choices.
	 */
	private String selectSize = "";
	private String selectDate = "";
	
	/**
	 * Posted by startFilter with a 100 ms delay; when it runs it builds a FilterTask from the
	 * current filterKeyword and starts it.
	 */
	private Runnable filterRunnable = new Runnable() {
		@Override
		public void run() {
			// Locks the same monitor as the synchronized startFilter and stopFilter, so a task
			// cannot be created while another thread is stopping or replacing filterTask.
			synchronized (FtpRemoteSiteActivity.this) {
				filterTask = new FilterTask(filterKeyword);
				filterTask.startTask(new Void[] {null});
			}
		}
	};
	/** displaying item list. only add from ui thread */
	public ArrayList<RemoteFile> selectedItems = new ArrayList<RemoteFile>();
	/** use just temporally . only use inside of async thread */
	private ArrayList loadedItems = new ArrayList();
	/** ftp command log */
	private BoundedObjectQueue ftpLog = new BoundedObjectQueue(100);

	/**
	 * The field is nulled after release so that the next acquireWakeLock builds a fresh lock.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * keepAwake chooses a full or a partial lock, but only when the lock is created; later calls
	 * reuse whatever kind already exists.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (keepAwake) {
				wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
			} else {
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
			}
			// Without reference counting, a single release undoes any number of acquire calls.
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

	/**
	 * Binds the views and list listeners. It must run after setContentView and before
	 * initShortCuts and connect, which both use views found here.
	 */
	private void initViews() {
		toolBar = findViewById(R.id.toolBar);
		toolBar.inflateMenu(R.menu.image_resize_menu);
		setSupportActionBar(toolBar);
		getSupportActionBar().setTitle(R.string.startpage_ftpclient);
		/////////////////////////////////////////////////////////////////////
		initGalaxyMenu();

		listView = findViewById(R.id.list);
		refreshLayout = findViewById(R.id.refreshView);
		refreshLayout.setOnRefreshListener(this);
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// 100 dp is converted to pixels: at density 2.0 the pull distance is 200 px.
		refreshLayout.setDistanceToTriggerSync((int) (100 * displayMetrics.density)); //100dp
		
		// Pull-to-refresh stays disabled until the first successful updateList enables it.
		refreshLayout.setEnabled(false);
		folderAdapter = new FolderListAdapter(this);
		listView.setAdapter(folderAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps are ignored while the worker is not connected.
				if (ftpClient.isConnected()) {
					RemoteFile item = (RemoteFile) folderAdapter.getItem(position);
					if (item != null) {
						if (item.isDirectory()) {
							String filename = item.getName();
					        // Tapping "." or ".." leaves multi-select without clearing the
					        // selection, so the tap below goes on to navigate.
					        if (filename.equals(".") || filename.equals("..")) {
						    	if (multiSelectMode)
						    		exitMultiSelect(false);
					        }
						}
						// In multi-select a tap only toggles the row's selection and returns
						// before any progress dialog appears.
						if (multiSelectMode) {
							if (item.isFile() || item.isDirectory()) {
								item.selected = !item.selected;
	        					folderAdapter.notifyDataSetChanged();
							}
							return ;
						}
						// The progress dialog is shown before a command is queued; onResult
						// dismisses it, and the branches that queue nothing dismiss it themselves.
						showProgress(getString(R.string.msg_wait_a_moment));
						emptyView.setVisibility(View.GONE);
						try {
							if (item.isDirectory()) {
								String fullPath = "";
					            String filename = item.getName();
					            // "." lists the current directory again, and the saved scroll
					            // position keeps the list where it was.
					            if (filename.equals(".")) {
					    			ftpClient.enqueue(new ChangeDirCommand("."));
					    			saveScrollPosition();
					            } else if (filename.equals("..")) {
					            	// At the root, ".." queues nothing and only dismisses the
					            	// progress dialog.
					            	if (!ftpClient.getCurrentDir().equals("/")) {
					            		ftpClient.enqueue(new ChangeParentDirCommand());
					        			popScrollPosition();
					            	} else {
					            		dismissProgress();
					            	}
					            } else {
					            	// The row position is pushed before entering the child, so a
					            	// later ".." can pop it and scroll back.
					            	pushScrollPosition(position);
				        			resetScrollPosition();
					            	// The full path is the parent with a single slash added before
					            	// the name: parent "/pub" with "docs" gives "/pub/docs", and
					            	// parent "/" gives "/docs". An empty parent queues nothing.
					            	String parentPath = item.getParentPath();
									if (StringUtils.isNotEmpty(parentPath))
										fullPath = ((parentPath.endsWith("/")) ? parentPath : (parentPath + "/")) + item.getName();

									if (fullPath.length() > 0)
				                        ftpClient.enqueue(new ChangeDirCommand(fullPath));
									else
										dismissProgress();
					            }
							} else {
								// The file branch closes the progress dialog first because it may
								// open a local copy or a dialog at once instead of waiting for a
								// command result.
								dismissProgress();
								File downloadDir = getDownloadDir();
								String filename = item.getName();
								// A name that resolves outside the download folder, for example
								// one containing "..", is ignored without any message.
								if (!isInsideDir(downloadDir, filename)) {
									return;
								}
								File localFile = new File(downloadDir.getAbsolutePath() + File.separator + filename);
								// A local copy whose byte length equals the remote size is opened
								// without downloading; length is the only check made.
								if (localFile.exists() && localFile.isFile() && localFile.length() == item.getSize()) {
									openFile(localFile, item.extension, item.fileType);
								} else {
									// 0x40: video, 0x30: audio
									if ((item.fileType & 0xf0) == 64 || 
											(item.fileType & 0xf0) == 48 ) {
										showStreamingDialog(item, filename, downloadDir);
									} else {
										ftpClient.enqueue(new DownloadAndViewCommand(filename,
												downloadDir.getAbsolutePath(), item.extension,
												item.fileType, item.getSize()));
									}
								}
							}
						} catch (Exception e) {
							Logger.logThrowable(e);
						}
					}
				}
			}
		});
		// Returns true so the long press is consumed even when the client is disconnected or the
		// row is null.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (ftpClient.isConnected()) {
					RemoteFile item = (RemoteFile) folderAdapter.getItem(position);
					if (item != null) {
						try {
							showItemContextMenu(item);
						} catch (Exception e) {
							Logger.logThrowable(e);
						}
					}
				}
				return true;
			}
		});
		bottomBar = findViewById(R.id.bottomBar);
		toolbarLayout = findViewById(R.id.toolbarLayout);
		commandLayout = findViewById(R.id.commandLayout);
		// The command bar stays hidden until toggleMultiSelect shows it.
		commandLayout.setVisibility(View.GONE);
		popupMenuButton = findViewById(R.id.popupMenuBtn);
		popupMenuButton.setOnClickListener(this);
		shortCutSpinner = findViewById(R.id.shortCutSpinner);
		shortCutButton = findViewById(R.id.shortCutBtn);
		filterButton = findViewById(R.id.filterIv);
		filterLayout = findViewById(R.id.filterMoveLayout);
		filterEditText = findViewById(R.id.filterEd);
		pathScrollView = findViewById(R.id.pathHorzSv);
		pathContainer = findViewById(R.id.pathContainerLayout);

		emptyView = findViewById(R.id.emptyView);

		filterButton.setOnClickListener(this);
		filterLayout.setOnClickListener(this);
		shortCutButton.setOnClickListener(this);
        filterEditText.setVisibility(View.GONE);
		filterLayout.setVisibility(View.GONE);
		filterWatcher = new FilterWatcher();

		// padding 1 is the value FilterTask.matchName reads as "contains" matching.
		ViewerSettings.getInstance().padding = 1;

		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		fileSelectorHelper = FileIcons.create(this);
        checkIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.tab_check2_icon);

		initToolbarActions();
	}
	
	/**
	 * With clear set to false the per-row selection flags are kept, which updateList and the
	 * dot-entry taps rely on; with true the adapter selection is also cleared. Each call shows a
	 * toast.
	 */
	private void exitMultiSelect(boolean clear) {
		if (commandLayout.getVisibility() == View.VISIBLE) {
			setCommandLayoutVisible(false);
		}
		Toasts.showToastDuration(this, getString(R.string.msg_multi_select_off), Toast.LENGTH_SHORT);
		if (clear) {
			if (folderAdapter != null) {
				folderAdapter.clearSelection();
				folderAdapter.notifyDataSetChanged();
			}
		}
		allSelected = false;
		multiSelectMode = false;
	}
	
	/** clear adapter list view */
	private synchronized void clearFileList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				selectedItems.clear();
				folderAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Returns true only when a server existed and close completed without an exception; onResume
	 * uses this to decide whether to reconnect.
	 */
	private boolean stopStreaming() {
		boolean rv = false;
		try {
			if (streamServer != null) {
				streamServer.close();
				streamServer = null;
				rv = true;
			}
		} catch (Exception e) {
			Logger.logThrowable(e);
		}
		return rv;
	}

	/**
	 * The spinner starts with a single Root entry at "/". Its listener skips a position equal to
	 * the spinner tag, which updatePathAndShortcut sets before calling setSelection, so selections
	 * made in code do not queue a second change of directory.
	 */
	private void initShortCuts() {
		int iconMode = (rtlLayout) ? 2 : 0;
		shortCutAdapter = new ShortCutAdapter(this, 3, true);
		shortCutSpinner.setAdapter(shortCutAdapter);

		ArrayList<ShortCutItem> list = new ArrayList<ShortCutItem>();
		File rootFolder = new File("/");

		list.add(new ShortCutItem(ShortCutItem.StorageType.SYSTEM_ROOT, "Root", rootFolder.getAbsolutePath(), DialogHelper.getDataUsageIcon(iconMode)));

		shortCutAdapter.setItems(list);
		if (list.size() > 0) {
			shortCutSpinner.setSelection(0);
		}
		list.clear();
		shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Object tag = shortCutSpinner.getTag();
				// The tag stays null until a path has been shown, so the selection made during
				// setup does nothing.
				if (tag != null && tag instanceof Integer) {
					if (((Integer) tag) == position)
						return;
					ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(position);
					if (item != null && 
							(item.storageType == ShortCutItem.StorageType.NORMAL_FOLDER ||
							item.storageType == ShortCutItem.StorageType.SYSTEM_ROOT)) {
						ftpClient.enqueue(new ChangeDirCommand(item.path));
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Every download-to-view goes into AppPaths.tempDeleteDir; the folder saved under
	 * DOWNLOAD_DIR_KEY is not read here.
	 */
	private File getDownloadDir() {
		return new File(AppPaths.tempDeleteDir);
	}

	/**
	 * Compares canonical paths: with dir "/data/tmp", the name "a.txt" gives "/data/tmp/a.txt" and
	 * returns true, while "../x" gives "/data/x" and returns false. An IOException while resolving
	 * returns false.
	 */
	private boolean isInsideDir(File dir, String name) {
		try {
			String base = dir.getCanonicalPath();
			// Adding the separator keeps a sibling such as "/data/tmp2/x" from matching the prefix
			// "/data/tmp".
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			String target = new File(dir, name).getCanonicalPath();
			return target.startsWith(base);
		} catch (IOException e) {
			Logger.logThrowable(e);
			return false;
		}
	}

	/**
	 * Nulls the field so the next showProgress builds a new dialog; an exception from dismiss, for
	 * example on a window already gone, is logged and the field is still cleared.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				Logger.logThrowable(e);
			}
			progressDialog = null;
		}
	}

	/**
	 * Replaces the stack that pushScrollPosition and popScrollPosition use, and reads the name
	 * display mode from the settings.
	 */
	private void initPathStack() {
		stateStack = new Stack();
		nameDisplayMode = ViewerSettings.getInstance().fileNameDisplayType;
	}

	/**
	 * Rebuilds the breadcrumb views. Each non-empty token adds a crumb whose path joins every
	 * token so far, an empty token adds "/" only as the first crumb, and an empty path or a path
	 * with no crumbs yields the single crumb "/".
	 */
	private void updatePathBar(String parentPath) {
		pathContainer.removeAllViews();
		ArrayList<File> list = new ArrayList<File>();
		if (parentPath.length() > 0) {
			StringBuilder sb = new StringBuilder();
			StringTokenizer2 st = new StringTokenizer2(parentPath, "/");
			String token = null;
			while (st.hasMoreTokens()) {
				token = st.nextToken();
				if (StringUtils.isNotEmpty(token)) {
					if (sb.length() > 0)
						list.add(new File(sb + "/" + token));
					else
						list.add(new File(token));
				} else {
					if (list.size() == 0)
						list.add(new File("/"));
				}
				sb.append("/" + token);
			}
		}
		if (list.size() == 0) {
			list.add(new File("/"));
		}
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < list.size(); i++) {
			File f = list.get(i);
			View v = inflater.inflate(R.layout.file_browser_include_address_item, null);
			ImageView rightArrowIv = (ImageView) v.findViewById(R.id.rightArrowIv);
			ImageView iconIv = (ImageView) v.findViewById(R.id.iconIv);
			TextView nameTv = (TextView) v.findViewById(R.id.nameTv);
			String name = f.getName();
			// The root File has an empty name, so its path "/" is used as the label.
			if (TextUtils.isEmpty(name)) {
				name = f.getPath();
			}
			nameTv.setText(name);
			iconIv.setVisibility(View.GONE);
			// The first crumb has no leading arrow, and the last crumb, the current directory,
			// gets its own text color.
			if (i == 0)
				rightArrowIv.setVisibility(View.GONE);
			v.setTag(f);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getTag() != null && v.getTag() instanceof File) {
						File f = (File) v.getTag();
						String parentPath = f.getPath();
						// A crumb tap queues the directory change directly, without a progress
						// dialog or a scroll push.
						ftpClient.enqueue(new ChangeDirCommand(parentPath));
					}
				}
			});
			if (i == list.size() - 1) {
				nameTv.setTextColor(0xff3c9b6f);
			}
			ViewUtil.setSelectableBackground(v, this);
			pathContainer.addView(v);
		}
		// Posting waits until the new children are laid out, so the scroll reaches the rightmost,
		// deepest crumb.
		pathScrollView.post(new Runnable() {
			@Override
			public void run() {
				pathScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		});
	}

	private void initToolbarActions() {
	    toolbarLayout.setOnTabClickListener(new FtpToolbarLayout.OnTabClickListener() {
			@Override
			public void onTabClick(int tag, ToolbarButton view) {
				switch (tag) {
				// Tab 10 acts as a toggle: checked asks whether to disconnect, unchecked
				// reconnects.
				case 10:
					if (view.isChecked())
						confirmDisconnect();
					else
						reconnect();
					break;
				case 11:
					confirmClose();
					break;
				case 12:
					// Multi-select can only start while connected, and the tab's checked state is
					// set to the resulting mode.
					if (ftpClient.isConnected()) {
						boolean b = toggleMultiSelect();
						toolbarLayout.setCheckButton(12, b);
					}
					break;
				case 13:
					// The refresh is run on the UI thread because it changes views.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onRefresh();
						}
					});
					break;
				case 14:
					FtpSiteActions.deleteSelectedFiles(FtpRemoteSiteActivity.this, null);
					break;
				case 15:
					createFolderDialog();
					break;
				case 16:
					FtpSiteActions.uploadSelectedFiles(FtpRemoteSiteActivity.this);
					break;
				case 17:
					FtpSiteActions.downloadSelectedFiles(FtpRemoteSiteActivity.this, null);
					break;
				}
			}
			
		});
	}
	
	private void showStreamingDialog(final RemoteFile item, final String filename, final File downloadDir) {
		DialogHelper.showCancelableDialog(this, item.getName(), getString(R.string.msg_do_you_execute_streaming_play),
				getString(R.string.streaming), new Runnable() {
			@Override
			public void run() {
				if (ActivityUtils.isActivityGone(FtpRemoteSiteActivity.this)) {
					return;
				}
				// Closing first keeps at most one streaming server referenced by streamServer.
				stopStreaming();
				try {
					streamServer = new ChunkWriter();
					Thread t = new Thread() {
						public void run() {
							streamServer.start(ftpClient.getClient(), item, null);
							listView.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (ActivityUtils.isActivityAlive(FtpRemoteSiteActivity.this)) {
										try {
											if ((item.fileType & 0xf0) == 64) {
												Intent intent = new Intent(Intent.ACTION_VIEW);
												String src = streamServer.getBaseUrl() + FileUris.getShareUri(new File(item.getName()), intent).getEncodedPath();
												intent.setDataAndType(Uri.parse(src), "video/*");
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												startActivity(intent);
											} else if ((item.fileType & 0xf0) == 48) {
												Intent intent = new Intent(Intent.ACTION_VIEW);
												String src = streamServer.getBaseUrl() + FileUris.getShareUri(new File(item.getName()), intent).getEncodedPath();
												intent.setDataAndType(Uri.parse(src), "audio/*");
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												startActivity(intent);
											}
										} catch (ActivityNotFoundException e) {
											Logger.logThrowable(e);
										}
									}
								}
							}, 500);
						}
					};
					t.start();
				} catch (Exception e) {
					if (StringUtils.isNotEmpty(e.getMessage())) {
						Toasts.showToastDuration(FtpRemoteSiteActivity.this, e.getMessage(), 1);
					}
				}
			}
		}, getString(R.string.download_and_play), new Runnable() {
			@Override
			public void run() {
				if (ActivityUtils.isActivityGone(FtpRemoteSiteActivity.this)) {
					return;
				}
				ftpClient.enqueue(new DownloadAndViewCommand(filename,
						downloadDir.getAbsolutePath(), item.extension, item.fileType, item.getSize()));
			}
		}, true);
	}
	
	/**
	 * Enters multi-select through tab 12, whose handler toggles it only when connected, then
	 * selects or clears all rows depending on allSelected and flips the flag.
	 */
	private void toggleSelectAll() {
		if (!multiSelectMode)
			toolbarLayout.performClickById(12);
		if (folderAdapter != null) {
			if (allSelected == false)
				folderAdapter.selectAll();
			else
				folderAdapter.clearSelection();
			folderAdapter.notifyDataSetChanged();
		}
		allSelected = !allSelected;
	}
	
	/**
	 * Enters multi-select through tab 12 if needed, then asks the adapter to select the file rows.
	 */
	private void selectFilesOnly() {
		if (!multiSelectMode)
			toolbarLayout.performClickById(12);
		if (folderAdapter != null) {
			folderAdapter.selectFiles();
			folderAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Passes the select dialog's type, name, size and date conditions to the adapter after making
	 * sure multi-select is on.
	 */
	private void selectByFilter(String type, String name, String size, String date) {
		if (!multiSelectMode)
			toolbarLayout.performClickById(12);
		if (folderAdapter != null) {
			folderAdapter.selectByFilter(type, name, size, date);
			folderAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Same pattern as selectFilesOnly, but selects the folder rows.
	 */
	private void selectFoldersOnly() {
		if (!multiSelectMode)
			toolbarLayout.performClickById(12);
		if (folderAdapter != null) {
			folderAdapter.selectFolders();
			folderAdapter.notifyDataSetChanged();
		}
	}
	
	private void setCommandLayoutVisible(boolean show) {
		if (show)
			commandLayout.setVisibility(View.VISIBLE);
		else
			commandLayout.setVisibility(View.GONE);
	}

	/**
	 * Keeps one dialog at a time: if one already exists, the call changes nothing, not even the
	 * message. Cancelling it runs onCancel, which asks whether to close the activity.
	 */
	private void showProgress(String msg) {
		if (progressDialog == null) {
			progressDialog = ProgressDialogs.createProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(msg);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(this);
			progressDialog.show();
		}
	}

	/**
	 * Builds the dialog on the UI thread and then calls notifyWaiter, which releases a caller
	 * blocked in waitForListing once the dialog is showing or has failed.
	 */
	private void showProgressOnUi(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressDialog == null) {
						progressDialog = ProgressDialogs.createProgressDialog(FtpRemoteSiteActivity.this);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setMessage(msg);
						progressDialog.setCancelable(true);
						progressDialog.setOnCancelListener(FtpRemoteSiteActivity.this);
						progressDialog.show();
					}
				} catch (Exception e) {
					Logger.logThrowable(e);
				}
				notifyWaiter();
			}
		});
	}
	
	/**
	 * Cancels the pending runnable and any running task before posting a new one, so text typed
	 * within 100 ms of the previous change replaces it before it runs.
	 */
	private synchronized void startFilter(String text) {
		stopFilter();
		filterKeyword = text;
		
		filterEditText.postDelayed(filterRunnable, 100);
		filtering.set(true);
	}
	
	/**
	 * Maps the open-as ids 64, 65, 66 and 67 to view modes 96, 17, 48 and 64, which openFile
	 * routes to text, image, audio and video. Files are downloaded again even when a local copy
	 * exists, and any other id returns before the progress dialog appears.
	 */
	private void handleContextAction(int type, RemoteFile targetFile) {
		saveScrollPosition();
		int mode = 0;
		switch (type) {
		case 64: // open as text
			mode = 96;
			break;
		case 65: // open as image
			mode = 17;
			break;
		case 66: // open as audio
			mode = 48;
			break;
		case 67: // open as video
			mode = 64;
			break;
		default:
			return;
		}
		if (targetFile != null) {
			showProgress(getString(R.string.msg_wait_a_moment));
			emptyView.setVisibility(View.GONE);
			try {
				if (targetFile.isDirectory()) {
					String fullPath = "";
		            String filename = targetFile.getName();
		            if (filename.equals(".")) {
		    			ftpClient.enqueue(new ChangeDirCommand("."));
		    			saveScrollPosition();
		            } else if (filename.equals("..")) {
		            	if (!ftpClient.getCurrentDir().equals("/")) {
		            		ftpClient.enqueue(new ChangeParentDirCommand());
		        			popScrollPosition();
		            	}
		            } else {
		            	String parent = targetFile.getParentPath();
		    			if (parent != null && parent.length() > 0) {
		    				fullPath = ((parent.endsWith("/")) ? parent : (parent + "/")) + targetFile.getName();
		    			}
						if (fullPath.length() > 0)
	                        ftpClient.enqueue(new ChangeDirCommand(fullPath));
		            }
				} else {
					File downloadDir = getDownloadDir();
					String filename = targetFile.getName();
					if (!isInsideDir(downloadDir, filename)) {
						dismissProgress();
						return;
					}
					ftpClient.enqueue(new DownloadAndViewCommand(filename,
							downloadDir.getAbsolutePath(), targetFile.extension, mode, targetFile.getSize()));
				}
			} catch (Exception e) {
				Logger.logThrowable(e);
			}
		}
	}
	
	/**
	 * Stops any previous worker, then starts a fresh one with this activity as both its listener
	 * and its result callback. The login outcome comes back to onResult as a LoginCommand.
	 */
	private void connect() {
		Logger.logDebug(logTag, "connect to server");
		showProgress(getString(R.string.msg_wait_a_moment));
		if (ftpClient != null)
			ftpClient.stopWorker();
		ftpClient = new FtpTransferThread(this);
		ftpClient.addListener(this);
		ftpClient.addCallback(this);
		ftpClient.startWorker(SessionHolder.getInstance().settings);
	}

	private void stopEncodingCheck() {
		if (encodingTask != null) {
			encodingTask.stopTask();
			encodingTask = null;
		}
	}
	
	/**
	 * The pending runnable is removed before the task is stopped, so no new task can start after
	 * this returns.
	 */
	private synchronized void stopFilter() {
		filterEditText.removeCallbacks(filterRunnable);
		if (filterTask != null) {
			filterTask.stopTask();
			filterTask = null;
		}
		filtering.set(false);
	}

	/**
	 * The list is emptied later on the UI thread by the runnable that clearFileList posts.
	 */
	private void disconnect() {
		dismissProgress();
		stopEncodingCheck();
		if (ftpClient != null)
			ftpClient.stopWorker();

        clearFileList();
	}

	/**
	 * Strips one trailing separator except on the root: "/pub/" becomes "/pub", and "/" stays. A
	 * shortcut matching the directory is selected; otherwise a new folder shortcut is appended,
	 * first dropping the earliest folder shortcut when the last entry is a folder and there are
	 * already five or more entries.
	 */
	private void updatePathAndShortcut(final String path) {
		if (StringUtils.isNotEmpty(path)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					currentPath = path;
					String directory = path;
					if (path.length() > 1 &&
							path.charAt(path.length() - 1) == File.separatorChar) {
						// it is not root directory
						directory = path.substring(0, path.length() - 1);
					}
					try {
						updatePathBar(directory);
					} catch (Exception e) {
						Logger.logThrowable(e);
					}
					int i = 0;
					for (; i < shortCutAdapter.getCount(); i++) {
						ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(i);
						if (FileUtils2.isSameFilePath(directory, item.path)) {
							break;
						}
					}
					// A value of i below the count means the loop found a matching shortcut.
					if (i >= 0 && i < shortCutAdapter.getCount()) {
						// The tag is set before the selection so the spinner listener recognizes
						// this position and skips queuing a change.
						shortCutSpinner.setTag(i);
						shortCutSpinner.setSelection(i);
					} else {
						ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
						if (item.storageType == ShortCutItem.StorageType.NORMAL_FOLDER) {
							int shortcutLimit = 5;
							if (shortCutAdapter.getCount() >= shortcutLimit) {
								for (int i2 = 0; i2 < shortCutAdapter.getCount(); i2++) {
									item = (ShortCutItem) shortCutAdapter.getItem(i2);
									if (item != null && 
											item.storageType == ShortCutItem.StorageType.NORMAL_FOLDER) {
										shortCutAdapter.removeItem(i2);
										break;
									}
								}
							}
						}
						String name = "";
						// The label is the last segment: for "/pub/docs" the backward scan
						// starting at index 7 finds '/' at 4 and yields "docs". Paths of two
						// characters or fewer, or with no separator, use the whole path.
						if (directory.length() > 2) {
							for (int i2 = (directory.length() - 2); i2 >= 0; i2--) {
								if (directory.charAt(i2) == File.separatorChar) {
									name = directory.substring(i2 + 1);
									break;
								}
							}
						}
						if (TextUtils.isEmpty(name))
							name = directory;
						int iconMode = (rtlLayout) ? 2 : 0;
						item = new ShortCutItem(ShortCutItem.StorageType.NORMAL_FOLDER, name, directory, DialogHelper.getFolderIcon(iconMode), null);
						shortCutAdapter.addItem(item);
						shortCutSpinner.setTag(shortCutAdapter.getCount() - 1);
						shortCutSpinner.setSelection(shortCutAdapter.getCount() - 1);
					}
				}
			});
		}
	}
	
	/**
	 * Dismisses the old dialog and builds a new one for each menu. In the result handler, the high
	 * nibble of the id selects the group: 16 for single-item actions (16 download, 17 rename, 18
	 * delete, 19 open as, 21 multi-select), 48 for the main popup (51 delete, 52 select all, 55
	 * select by condition), and 64 for open-as types. A null result just resets the dialog.
	 */
	private void prepareContextMenu() {
		if (contextMenu != null) {
			try {
				contextMenu.reset();
				contextMenu.dismiss();
			} catch (Exception e) {
				Logger.logThrowable(e);
			}
		}
		if (contextMenuListener == null) {
			contextMenuListener = new ResultCallback() {
				@Override
				public void run(Object obj) {
					onResult((Integer) obj);
				}
				
				public void onResult(Integer result) {
					if (result == null) {
						contextMenu.reset();
						return;
					}
					try {
						RemoteFile targetFile = (RemoteFile) contextMenu.getTag();
						if (ftpClient.isConnected()) {
							if ((result & 0xf0) == 16) {
								if (result == 16) {
									FtpSiteActions.downloadSelectedFiles(FtpRemoteSiteActivity.this, targetFile);
								} else if (result == 17) {
									renameItem(targetFile);
								} else if (result == 18) {
									FtpSiteActions.deleteSelectedFiles(FtpRemoteSiteActivity.this, targetFile);
								} else if (result == 19) {
									showOpenAsMenu(targetFile);
									// showOpenAsMenu has already replaced contextMenu with a new
									// dialog, so skipping the reset below keeps that new menu
									// intact.
									return;
								} else if (result == 21) {
							    	toolbarLayout.performClickById(12);
								}
							} else if ((result & 0xf0) == 48) {
								if (51 == result) {
									FtpSiteActions.deleteSelectedFiles(FtpRemoteSiteActivity.this, null);
								} else if (52 == result) {
									toggleSelectAll();
								} else if (55 == result) {
									showSelectConditionDialog();
								}
							} else if ((result & 0xf0) == 64) {
								handleContextAction(result, targetFile);
							}
						}
					} catch (Exception e) {
						Logger.logThrowable(e);
					}
					contextMenu.reset();
				}
			};
		}
		contextMenu = new ContextMenuDialog(this, null, contextMenuListener);
		// requestFeature has to be called before the dialog's content is set up, which is why it
		// comes right after construction.
		contextMenu.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}
	
	/**
	 * Runs after the timer delay in onResult, so it checks that the activity is still alive before
	 * opening the file.
	 */
	private void openDownloadedFile(final File localFile, DownloadAndViewCommand cmd, Long v) {
		if (ActivityUtils.isActivityAlive(this)) {
			openFile(localFile, cmd.extension, cmd.viewMode);
		}
	}
	
	/**
	 * Uses the text-input dialog with the old name filled in. An invalid name is dropped without a
	 * message, and a valid one queues a RenameCommand whose result refreshes the list.
	 */
	private void renameItem(final RemoteFile targetFile) {
		if (ftpClient.isConnected()) {
			String title = getString(R.string.title_rename);
			String hint = getString(R.string.msg_enter_new_name);
			// The characters "/:*?<>|" are inserted into the warning shown under the input.
			String desc = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
			final String oldName = targetFile.getName();
			ResultCallback callback = new ResultCallback() {
				@Override
				public void run(Object obj) {
					onResult((String) obj);
				}
				
				public void onResult(String newName) {
					try {
						if (FileIntentUtils.isValidName(newName) == false) {
							return;
						}
						showProgress(getString(R.string.msg_wait_a_moment));
						ftpClient.enqueue(new RenameCommand(oldName, newName));
					} catch (Exception e) {
						Logger.logThrowable(e);
					}
				}
			};
			DialogHelper.showPasswordDialog(this, title, hint, oldName, desc, callback);
		}
	}
	
	/**
	 * Joins the log entries, one per line, from a queue created with capacity 100; an empty log
	 * shows no dialog.
	 */
	public void showLog() {
		try {
			Iterator li = ftpLog.iterator();
			StringBuilder sb = new StringBuilder();
			while (li.hasNext()) {
				String s = (String) li.next();
				sb.append(s + "\n");
			}
			if (sb.length() > 0)
				FileIntentUtils.showMessageDialog(FtpRemoteSiteActivity.this, getString(R.string.ftp_menu_item_showlog), sb.toString());
		} catch (Exception e) {
			Logger.logThrowable(e);
		}
	}

	/**
	 * Splits the entries into files (type 1) and directories (type 2), drops "." but keeps "..",
	 * sorts each group ignoring case, and appends directories before files to loadedItems, which
	 * the caller must clear. The input vector is emptied. For [b.txt, A, ., a.txt, ..] the result
	 * is "..", "A", "a.txt", "b.txt".
	 */
	@SuppressWarnings("unchecked")
	public void sortItems(Vector ftpFiles) {
		ArrayList<RemoteFile> fileList = new ArrayList<RemoteFile>();
		ArrayList<RemoteFile> dirList = new ArrayList<RemoteFile>();
		for (int i = 0; i < ftpFiles.size(); i++) {
			RemoteFile file = (RemoteFile) ftpFiles.get(i);
			if (!file.isDirectory()) {
				file.type = 1;
				fileList.add(file);
			} else {
				if (!".".equals(file.getName())) {
					file.type = 2;
					dirList.add(file);
				}
			}
		}
		ftpFiles.clear();
        Comparator cmpter = new Comparator() {
                public int compareNames(RemoteFile f1, RemoteFile f2) {
                    return f1.getName().compareToIgnoreCase(f2.getName());
                }
                @Override
                public int compare(Object o1, Object o2) {
                    return compareNames((RemoteFile) o1, (RemoteFile) o2);
                }
            };
        Collections.sort(fileList, cmpter);
        Collections.sort(dirList, cmpter);

		for (RemoteFile fc : dirList) {
			loadedItems.add(fc);
		}
		for (RemoteFile fc : fileList) {
			loadedItems.add(fc);
		}
	}

	/**
	 * Routes by viewMode, testing exact values and the high nibble in order: 96 and 97 are checked
	 * before the 0x60 nibble, so only other 0x60 values go to the office viewer, and 80-nibble
	 * archives open nothing. Code files go through the encoding check when openWithText is set;
	 * anything left uses the chooser.
	 */
	public void openFile(final File localFile, String extension, int viewMode) {
		if (viewMode == 32) {
			FileIntentUtils.openFlashFile(this, localFile, true);
		} else if ((viewMode & 0xf0) == 16) {
			FileIntentUtils.openImage(this, localFile, true);
		} else if ((viewMode & 0xf0) == 48) {
			FileIntentUtils.openAudioFile(this, localFile, true);
		} else if ((viewMode & 0xf0) == 64) {
			FileIntentUtils.openVideo(this, localFile, true);
		} else if ((viewMode & 0xf0) == 80) {
			// archive file
		} else if (viewMode == 96 || viewMode == 97) {
			FileIntentUtils.openTextFile(this, localFile, true);
		} else if ((viewMode & 0xf0) == 96) {
			FileIntentUtils.openOfficeFile(this, localFile, viewMode, true);
		} else if (viewMode == 33) {
			FileIntentUtils.openPdf(this, localFile, true);
		} else if (viewMode == 35) {
			// 앱 설치 파일
			FileIntentUtils.openApkInstaller(this, localFile, false);
		} else if (viewMode == 36) {
			// db 파일
			FileIntentUtils.openFile(this, localFile, false);
		} else if (FileIntentUtils.isCodeFile(extension)) {
			if (ViewerSettings.getInstance().openWithText) {
				runOnUiThread(new Runnable() {
					public void run() {
						checkEncoding(localFile);
					}
				});
			} else {
				FileIntentUtils.openWithChooser(this, localFile, true);
				return;
			}
		} else {
			FileIntentUtils.openWithChooser(this, localFile, false);
		}
	}
	/**
	 * Blocks the calling thread on the activity monitor for up to 2000 ms, or until notifyWaiter
	 * wakes it once the progress dialog is up. The waiting flag brackets the wait.
	 */
	public synchronized void waitForListing() {
		waiting.set(true);
		try {
			wait(2000);
		} catch (Exception e) {
			Logger.logThrowable(e);
		}
		waiting.set(false);
	}
	
	/**
	 * Result callback from the worker for each finished command. It dismisses the progress dialog
	 * and refresh spinner, then dispatches on the command class: every listing-type success
	 * refreshes the list and the path bar, and failures change nothing else. A batch download
	 * leaves multi-select whether or not it succeeded.
	 */
	@Override
	public void onResult(String fromCaller, final boolean success, FtpCommand cmd) {
		if (ActivityUtils.isActivityGone(this)) {
			return;
		}
		try {
			dismissProgress();
			stopRefreshIndicator();
			if (cmd instanceof LoginCommand) {
				if (success) {
					Logger.logDebug(logTag, "success to login");
					// Puts the progress dialog on screen and waits, at most 2 s, before queuing
					// the first listing of the current directory.
					showProgressOnUi(getString(R.string.msg_wait_a_moment));
					waitForListing();
					ftpClient.enqueue(new CurrentDirListCommand());
					updatePathAndShortcut(ftpClient.getCurrentDir());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							toolbarLayout.setCheckButton(10, true);
						}
					});
				} else {
					Logger.logDebug(logTag, "failed to login");

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							FileIntentUtils.showMessageDialog(FtpRemoteSiteActivity.this, getString(R.string.notice_caption), getString(R.string.ftp_failed_to_login));
							toolbarLayout.setCheckButton(10, false);
						}
					});
				}
			} else if (cmd instanceof CurrentDirListCommand) {
				if (success) {
					updateList(cmd.getItems());
					updatePathAndShortcut(ftpClient.getCurrentDir());
				}
			} else if (cmd instanceof ChangeDirCommand) {
				if (success) {
					updateList(cmd.getItems());
					updatePathAndShortcut(ftpClient.getCurrentDir());
				}
			} else if (cmd instanceof ChangeParentDirCommand) {
				if (success) {
					updateList(cmd.getItems());
					updatePathAndShortcut(ftpClient.getCurrentDir());
				}
			} else if (cmd instanceof RenameCommand) {
				if (success) {
					updateList(cmd.getItems());
					updatePathAndShortcut(ftpClient.getCurrentDir());
				}
			} else if (cmd instanceof CreateFolderCommand) {
				if (success) {
					updateList(cmd.getItems());
					updatePathAndShortcut(ftpClient.getCurrentDir());
				}
			} else if (cmd instanceof DeleteFileArrayCommand) {
				if (success) {
					updateList(cmd.getItems());
					updatePathAndShortcut(ftpClient.getCurrentDir());
				}
			} else if (cmd instanceof DownloadAndViewCommand) {
				if (success) {
					final DownloadAndViewCommand downloadAndViewCommand = (DownloadAndViewCommand) cmd;
					final File localFile = new File(downloadAndViewCommand.localDir + File.separator + downloadAndViewCommand.remotePath);
					// The command's localDir field is used as the folder and remotePath as the
					// name inside it. The file is opened only when that name resolves inside the
					// folder and the downloaded file exists as a regular file. A failed download
					// opens nothing.
					if (isInsideDir(new File(downloadAndViewCommand.localDir), downloadAndViewCommand.remotePath)
							&& localFile.exists() && localFile.isFile()) {
						// Opens the file 300 ms later on the main thread.
						Single.timer(300L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(v -> {
							openDownloadedFile(localFile, downloadAndViewCommand, v);
						});
					}
				}
			} else if (cmd instanceof DownloadFileArrayCommand) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						exitMultiSelect(true);
					}
				});
			} else if (cmd instanceof UploadFileArrayCommand) {
				if (success) {
					updateList(cmd.getItems());
					updatePathAndShortcut(ftpClient.getCurrentDir());
				}
			}
		} catch (Exception e) {
			Logger.logThrowable(e);
		}
	}

	@Override
	public void onMessage(String msg) {
		if (ActivityUtils.isActivityGone(this)) {
			return;
		}
		ftpLog.put(msg);
	}

	/**
	 * Cancels any earlier check before starting a new one; a non-empty encoding name returned by
	 * the task opens the text viewer with it, and an empty one opens nothing.
	 */
	void checkEncoding(final File localFile) {
		stopEncodingCheck();
		encodingTask = new EncodingCheckerTask(this, localFile, new ResultCallback() {
			public void onResult(final String method) {
				if (ActivityUtils.isActivityAlive(FtpRemoteSiteActivity.this)) {
					if (StringUtils.isNotEmpty(method)) {
						FileIntentUtils.openTextFile(FtpRemoteSiteActivity.this, localFile, method, true);
					}
				}
			}
			
			@Override
			public void run(Object obj) {
				onResult((String) obj);
			}
		});
		encodingTask.startCheck();
	}
	
	@Override
	public void onProgressMessage(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Duration 1 is Toast.LENGTH_LONG.
				Toasts.showToastDuration(FtpRemoteSiteActivity.this, msg, 1);
			}
		});
	}
	/**
	 * Must be synchronized because notify needs the monitor that waitForListing waits on; it
	 * notifies only when a waiter is flagged.
	 */
	public synchronized void notifyWaiter() {
		if (waiting.get())
			notify();
	}

	/**
	 * Fills the display fields once per row. For files (type 1) it sets date, formatted size, the
	 * lowercase text after the last dot as extension, and the file type from that extension:
	 * "Report.Final.PDF" gives "pdf", while "a." gives "". In mode 1 a long name is cut to the
	 * settings' maximum plus "...": with a maximum of 10, "holiday_photo.jpg" shows
	 * "holiday_ph...".
	 */
	public void fillItemInfo(RemoteFile item, int mode) {
		item.detailsLoaded = true;
		item.displayName = item.getName();
		String name = item.getName();
		String date = (item.getDate() != null) ? dateFormat.format(item.getDate()) : "";
		String ext = "";
		int fileType = 0;
		if (item.type == 1) {
			item.dateText = date;
			item.sizeText = Formatter.formatFileSize(this, item.getSize());
			ext = name.toLowerCase();
			int dotindex = ext.lastIndexOf('.');
			if (dotindex >= 0 && dotindex < ext.length() - 1) {
				ext = ext.substring(dotindex + 1);
				fileType = FileUtils2.getFileTypeByExtension(ext, name.toLowerCase());
			} else {
				ext = "";
			}
			item.extension = ext;
			item.fileType = fileType;

			// maxNameLength
			if (mode == 1) {
				if (ViewerSettings.getInstance().fileNameMaxLength > 0) {
					if (name.length() > ViewerSettings.getInstance().fileNameMaxLength) {
						item.displayName = item.getName().substring(0, ViewerSettings.getInstance().fileNameMaxLength) + "...";
					}
				}
			}
		} else {
			// Directories get the date and a child count; a null child array leaves the count as
			// it was, and an exception sets it to 0.
			item.dateText = date;

			try {
				RemoteFile[] files = item.getChildren();
				if (files != null) {
					item.childCount = files.length;
				}
			} catch (Exception e) {
				item.childCount = 0;
				Logger.logThrowable(e);
			}
		}
	}
	
	public void updateList(Vector fileList) {
		if (ActivityUtils.isActivityGone(FtpRemoteSiteActivity.this)) {
			return;
		}

		// Order matters. loadedItems is cleared and filled on the calling thread, then copied and
		// cleared there; the copy goes into selectedItems inside the UI runnable. selectedItems is
		// only changed on the UI thread.
		clearFileList();
		// A new listing starts with nothing selected.
		allSelected = false;
		loadedItems.clear();
		sortItems(fileList);
		// A separate copy goes to the UI runnable so loadedItems can be cleared and reused by the
		// next call right away.
		final ArrayList items = new ArrayList(loadedItems);
		loadedItems.clear();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ActivityUtils.isActivityGone(FtpRemoteSiteActivity.this)) {
					return;
				}
		    	// The new rows replace the old ones, so multi-select is left without clearing and
		    	// tab 12 is unchecked.
		    	if (multiSelectMode)
		    		exitMultiSelect(false);
		    	toolbarLayout.setCheckButton(12, false);

		        selectedItems.clear();
		        selectedItems.addAll(items);
				folderAdapter.notifyDataSetChanged();
	        	folderAdapter.setDataChanged(true);
	        	items.clear();
	        	
				// The first listing to arrive turns pull-to-refresh on.
				if (!refreshLayout.isEnabled()) {
					refreshLayout.setEnabled(true);
				}
				if (selectedItems.size() > 0) {
					emptyView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.VISIBLE);
				}
				// The scroll position is restored only after the list has processed the new data.
				listView.post(new Runnable() {
					@Override
					public void run() {
						if (ActivityUtils.isActivityAlive(FtpRemoteSiteActivity.this)) {
							restoreScrollPosition(false);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Handles the folder-picker result for ID_BASE. Only an existing directory is saved and used
	 * to resume the pending download; cancelling drops pendingFolder, while a path that is not a
	 * directory leaves it set.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent retData) {
		super.onActivityResult(requestCode, resultCode, retData);

		switch (requestCode) {
			case ID_BASE:
				if (resultCode == Activity.RESULT_OK) {
					String downloadPath = retData.getStringExtra("extra_selected_folder");
					if (StringUtils.isNotEmpty(downloadPath)) {
						File downloadDir = new File(downloadPath);
						if (downloadDir.isDirectory() && downloadDir.exists()) {
							AppPrefs.putStringPref(this, DOWNLOAD_DIR_KEY, downloadPath);
							FtpSiteActions.downloadSelectedFiles(this, pendingFolder);
							pendingFolder = null;
						}
					}
				} else {
					pendingFolder = null;
					return;
				}
				break;
		}
	}
    
    /**
     * When disconnected, or at "/", asks whether to close; otherwise goes to the parent directory
     * and pops the saved scroll position. Multi-select is handled earlier in onKeyDown.
     */
    @Override
    public void onBackPressed() {
    	try {
    		resetScrollPosition();
    		stopRefreshIndicator();

    		if (!ftpClient.isConnected()) {
    			confirmClose();
    		} else if (!ftpClient.getCurrentDir().equals("/")) {
    			showProgress(getString(R.string.msg_wait_a_moment));
                ftpClient.enqueue(new ChangeParentDirCommand());
    			popScrollPosition();
            } else {
            	confirmClose();
            }
    	} catch (Exception e) {
    		Logger.logThrowable(e);
    	}
    }

	/**
	 * Runs when the progress dialog is cancelled and asks whether to close. Yes finishes the
	 * activity; either answer dismisses the dialog.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (progressDialog == null)
			return;
		ResultCallback listener = new ResultCallback() {
			@Override
			public void run(Object obj) {
				onResult((Boolean) obj);
			}
			
			public void onResult(Boolean result) {
				if (result) {
					if (ActivityUtils.isActivityGone(FtpRemoteSiteActivity.this)) {
						return;
					}
					finish();
				}
				dismissProgress();
			}
		};
		DialogHelper.showYesNoDialog(this, getString(R.string.notice_caption), getString(R.string.msg_close_question), listener);
	}
	
	/**
	 * The filter button toggles the filter bar. Showing it removes and then re-adds the watcher so
	 * it is attached only once. Hiding it detaches the watcher before clearing the text, so the
	 * clear does not trigger a filter, and then runs an empty filter that clears every row's match
	 * flag. A tap on the filter bar jumps to the next match.
	 */
	@Override
	public void onClick(View v) {
		if (v == filterButton) {
			boolean bIsVisible = false;
			Object obj = filterButton.getTag();
			if (obj != null && obj instanceof Boolean) {
				bIsVisible = (Boolean) obj;
			}
			bIsVisible = !bIsVisible;
			if (bIsVisible) {
				filterButton.setImageDrawable(getResources().getDrawable(filterOnIcon));
				filterLayout.setVisibility(View.VISIBLE);
                filterEditText.setVisibility(View.VISIBLE);
				filterEditText.removeTextChangedListener(filterWatcher);
				filterEditText.addTextChangedListener(filterWatcher);
				KeyboardUtils.showKeyboard(this, filterEditText, true);
			} else {
				filterButton.setImageDrawable(getResources().getDrawable(filterOffIcon));
				filterLayout.setVisibility(View.GONE);
                filterEditText.setVisibility(View.GONE);
				filterEditText.removeTextChangedListener(filterWatcher);
				lastFilterText = "";
				filterEditText.setTag(null);
				filterEditText.setText("");
				KeyboardUtils.hideKeyboardForView(this, filterEditText);
				startFilter("");
			}
			filterButton.setTag(bIsVisible);
		} else if (filterLayout == v) {
			if (filterTask != null)
				filterTask.selectNextMatch();
		} else if (v == popupMenuButton) {
			try {
				showMainPopupMenu();
			} catch (Exception e) {
				Logger.logThrowable(e);
			}
		} else if (v == shortCutButton) {
			shortCutSpinner.performClick();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the app's language after configuration changes.
		FileIntentUtils.applyLanguage(this);
	}
	
	/**
	 * The theme is set before super.onCreate so it applies to the window. The order matters: the
	 * path stack, views and shortcuts must exist before connect shows its progress dialog, and the
	 * wake lock is taken last. The "fullawake" extra overrides keepAwake.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (ViewerSettings.getInstance().appTheme == 1)
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		super.onCreate(savedInstanceState);
		int iconMode = 0;
		// A light theme switches the filter and shortcut icons to icon mode 2.
		if (ThemeUtils.isLightTheme(this)) {
			rtlLayout = true;
			iconMode = 2;
		}
		filterOnIcon = DialogHelper.getFilterCancelIcon(iconMode);
		filterOffIcon = DialogHelper.getFilterIcon(iconMode);
		

		setContentView(R.layout.ftp_file_browser_list);

		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle bun = getIntent().getExtras();
			keepAwake = bun.getBoolean("fullawake", keepAwake);
		}

		initPathStack();
		initViews();
		initShortCuts();
		connect();
		acquireWakeLock();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ftp_client_menu, menu);
		return true;
	}
	/**
	 * Releases the wake lock, clears the log, closes any streaming server, and stops the worker.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseWakeLock();
        ftpLog.clear();
		stopStreaming();
		disconnect();
	}
	
	/**
	 * While multi-select is on, Back clicks tab 12 to leave it and consumes the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && multiSelectMode) {
	    	toolbarLayout.performClickById(12);
	    	return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_connect:
				reconnect();
				break;
			case R.id.menu_disconnect:
				confirmDisconnect();
				break;
			case R.id.menu_close:
				confirmClose();
				break;
			case R.id.menu_showlog:
				showLog();
				break;
			case R.id.menu_dellog:
				confirmDeleteLog();
				break;
		}
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		saveScrollPosition();
		stopRefreshIndicator();
	}
	
	/**
	 * Shows exactly one of Connect and Disconnect, depending on the worker's connection state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem1 = menu.findItem(R.id.menu_connect);
		MenuItem menuItem2 = menu.findItem(R.id.menu_disconnect);
		if (ftpClient.isConnected()) {
			menuItem1.setVisible(false);
			menuItem2.setVisible(true);
		} else {
			menuItem2.setVisible(false);
			menuItem1.setVisible(true);
		}
		return true;
	}
	/**
	 * Re-enters currentPath, or "." before any path is known, without a progress dialog; onResult
	 * stops the refresh indicator.
	 */
	@Override
	public void onRefresh() {
		try {
			if (ActivityUtils.isActivityAlive(this) && ftpClient.isConnected()) {
				saveScrollPosition();
				
				emptyView.setVisibility(View.GONE);
				String path = ".";
				if (StringUtils.isNotEmpty(currentPath)) {
					path = currentPath;
				}
				Logger.logDebug(logTag, "onRefresh(" + path + ")");
				ftpClient.enqueue(new ChangeDirCommand(path));
			}
		} catch (Exception e) {
			Logger.logThrowable(e);
		}
	}
	
	/**
	 * A streaming server still open on return is closed, and a reconnect is queued behind a
	 * progress dialog.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		boolean b = stopStreaming();
		if (b) {
			showProgress(getString(R.string.msg_wait_a_moment));
			ftpClient.enqueue(new ReconnectCommand());
		}
	}
	
	/**
	 * Asks before finishing; the progress dialog is dismissed whatever the answer.
	 */
	protected void confirmClose() {
		ResultCallback listener = new ResultCallback() {
			@Override
			public void run(Object obj) {
				onResult((Boolean) obj);
			}
			
			public void onResult(Boolean result) {
				if (result) {
					if (ActivityUtils.isActivityGone(FtpRemoteSiteActivity.this)) {
						return;
					}
					finish();
				}
				dismissProgress();
			}
		};
		DialogHelper.showYesNoDialog(this, getString(R.string.notice_caption), getString(R.string.msg_close_question), listener);
	}

	/**
	 * A reconnect creates a new worker through connect rather than reusing the current one.
	 */
	protected void reconnect() {
		connect();
	}
	
	/**
	 * Uses the same input dialog as rename with an empty default. An invalid name is dropped, and
	 * a valid one queues a CreateFolderCommand whose result refreshes the list.
	 */
	public void createFolderDialog() {
		saveScrollPosition();
		
		String title = getString(R.string.title_createfolder);
		String hint = getString(R.string.msg_enter_directory_name);
		String desc = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
		ResultCallback callback = new ResultCallback() {
			@Override
			public void run(Object obj) {
				onResult((String) obj);
			}
			
			public void onResult(String dir) {
				try {
					if (FileIntentUtils.isValidName(dir) == false) {
						return;
					}
					showProgress(getString(R.string.msg_wait_a_moment));
                    ftpClient.enqueue(new CreateFolderCommand(dir));
				} catch (Exception e) {
					Logger.logThrowable(e);
				}
			}
		};
		DialogHelper.showPasswordDialog(this, title, hint, "", desc, callback);
	}

	/**
	 * Clears the in-memory log only after a yes answer.
	 */
	public void confirmDeleteLog() {
		ResultCallback listener = new ResultCallback() {
			@Override
			public void run(Object obj) {
				onResult((Boolean) obj);
			}
			
			public void onResult(Boolean result) {
				if (result) {
					try {
                        ftpLog.clear();
					} catch (Exception e) {
						Logger.logThrowable(e);
					}
				}
				
			}
		};
		DialogHelper.showYesNoDialog(this, getString(R.string.notice_caption), getString(R.string.msg_delete_qustion), listener);
	}
	
	/**
	 * The connection is checked again when the answer arrives, since the state may have changed
	 * while the dialog was open.
	 */
	protected void confirmDisconnect() {
		ResultCallback listener = new ResultCallback() {
			@Override
			public void run(Object obj) {
				onResult((Boolean) obj);
			}
			
			public void onResult(Boolean result) {
				if (result && ftpClient.isConnected()) {
					disconnect();
					
					toolbarLayout.setCheckButton(10, false);
				}
			}
		};
		DialogHelper.showYesNoDialog(this, getString(R.string.notice_caption), getString(R.string.msg_disconnect_question), listener);
	}
	
	/**
	 * The tag is set to null because ids 51, 52 and 55 act on the current selection rather than on
	 * one file; item 52's label follows allSelected.
	 */
	public void showMainPopupMenu() {
		prepareContextMenu();

		ArrayList<ListItem> menuItems = new ArrayList<ListItem>();

		ListItem lItem = null;

		lItem = new ListItem(getString(R.string.popup_menitem_delete), 51, null, null);
		menuItems.add(lItem);
		
		if (allSelected)
			lItem = new ListItem(getString(R.string.popup_menitem_deselectall), 52, null, null);
		else
			lItem = new ListItem(getString(R.string.popup_menitem_selectall), 52, null, null);
		menuItems.add(lItem);

		lItem = new ListItem(getString(R.string.popup_menitem_selectcondition), 55, null, null);
		menuItems.add(lItem);
		
		contextMenu.setTitleVisible(false);
		contextMenu.updateItems(menuItems);
		contextMenu.setTag(null);
		contextMenu.scrollToTop();
		contextMenu.show();
	}
	
	/**
	 * Lists the ids 64 to 67, which handleContextAction maps to view modes for the file stored as
	 * the tag.
	 */
	public void showOpenAsMenu(RemoteFile targetFile) {
		prepareContextMenu();

		ArrayList<ListItem> menuItems = new ArrayList<ListItem>();

		ListItem lItem = null;

		lItem = new ListItem(getString(R.string.popup_menitem_text), 64, null, null);
		menuItems.add(lItem);
		lItem = new ListItem(getString(R.string.popup_menitem_image), 65, null, null);
		menuItems.add(lItem);
		lItem = new ListItem(getString(R.string.popup_menitem_audio), 66, null, null);
		menuItems.add(lItem);
		lItem = new ListItem(getString(R.string.popup_menitem_video), 67, null, null);
		menuItems.add(lItem);
		contextMenu.setTitleVisible(false);
		contextMenu.updateItems(menuItems);
		contextMenu.setTag(targetFile);
		contextMenu.scrollToTop();
		contextMenu.show();
	}

	/**
	 * Open-as is offered only when the target is a file.
	 */
	public void showItemContextMenu(RemoteFile targetFile) {
		prepareContextMenu();

		ArrayList<ListItem> menuItems = new ArrayList<ListItem>();

		ListItem lItem = null;

	    lItem = new ListItem(getString(R.string.menu_item_multisel), 21, (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.ic_select_mode), null);
		menuItems.add(lItem);

		lItem = new ListItem(getString(R.string.popup_menitem_download), 16, null, null);
		menuItems.add(lItem);

		lItem = new ListItem(getString(R.string.popup_menitem_rename), 17, null, null);
		menuItems.add(lItem);

		lItem = new ListItem(getString(R.string.popup_menitem_delete), 18, null, null);
		menuItems.add(lItem);

		if (targetFile.isFile()) {
			lItem = new ListItem(getString(R.string.popup_menitem_openas), 19, null, null);
			menuItems.add(lItem);
		}
		
		contextMenu.setTitleVisible(false);
		contextMenu.updateItems(menuItems);
		contextMenu.setTag(targetFile);
		contextMenu.scrollToTop();
		contextMenu.show();
	}
	
	/**
	 * The dialog returns five strings: type, condition, name, size and date; any other shape is
	 * ignored. Condition "true" selects by filter; otherwise the type chooses all, files or
	 * folders. allSelected is cleared first so that toggleSelectAll selects rather than clears.
	 */
	public void showSelectConditionDialog() {
		final String title = getString(R.string.file_select_opt);
		DetailedSelectDialog.createDialog(this, title, selectType, selectCondition, selectName, selectSize, selectDate, 
				new ResultCallback() {
					@Override
					public void run(Object obj) {
						onResult((String[]) obj);
					}
					
					public void onResult(String[] vals) {
						if (vals == null || vals.length != 5)
							return;
						selectType = vals[0];
						selectCondition = vals[1];
						selectName = vals[2];
						selectSize = vals[3];
						selectDate = vals[4];
						
						if ("true".equals(selectCondition)) {
							selectByFilter(selectType, selectName, selectSize, selectDate);
						} else {
							if ("all".equals(selectType)) {
								allSelected = false;
								toggleSelectAll();
							} else if ("file".equals(selectType)) {
								selectFilesOnly();
							} else if ("folder".equals(selectType)) {
								selectFoldersOnly();
							}
						}
					}
					

				});
	}
	
	/**
	 * Turning on shows the command bar and a toast; turning off goes through exitMultiSelect with
	 * clearing. Returns the new mode.
	 */
	public boolean toggleMultiSelect() {
    	multiSelectMode = !multiSelectMode;
    	
    	if (multiSelectMode) {
			setCommandLayoutVisible(true);
        	
			Toasts.showToastDuration(FtpRemoteSiteActivity.this, getString(R.string.msg_multi_select_on), Toast.LENGTH_SHORT);
    	} else {
    		exitMultiSelect(true);
    	}
    	return multiSelectMode;
	}
	
	/**
	 * Marks rows whose names match the keyword, then shows the first match. doInBackground sets
	 * each row's matched flag and collects matching indexes, onPostExecute refreshes and scrolls,
	 * and selectNextMatch cycles through the indexes.
	 */
	private class FilterTask extends CommonTask<Void, Void, Void> {
		private boolean stopped = false;
	    /** Marked indices */
		private SortedSet matchedIndexes = new TreeSet();
	    /** current selected match index */
	    private int selectedIndex = -1;
	    /** search keyword */
	    private String keyword = null;
	    
	    /**
	     * The keyword is stored in lower case.
	     */
	    public FilterTask(String id) {
	    	keyword = id.toLowerCase();
	    }
	    
	    /**
	     * A task stops once stopTask runs, once it is cancelled, or once the activity is gone.
	     */
	    private boolean shouldStop() {
	    	return stopped || isCancelled() || ActivityUtils.isActivityGone(FtpRemoteSiteActivity.this);
	    }
	    
	    /**
	     * Scrolls after 100 ms, and only if the activity still exists.
	     */
	    private void scrollToPosition(final int id) {
			FtpRemoteSiteActivity.this.listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (ActivityUtils.isActivityGone(FtpRemoteSiteActivity.this)) {
						return;
					}
					if (FtpRemoteSiteActivity.this.listView != null) {
						FtpRemoteSiteActivity.this.listView.setSelection(id);
					}
				}
			}, 100);
	    }
	    
	    /**
	     * Picks the match rule from ViewerSettings.padding: 0 matches a prefix, 1 a substring, 2 a
	     * suffix, all ignoring case; any other value matches nothing.
	     */
	    private boolean matchName(String name, String id)
	    {
	    	boolean result = false;
	    	switch(ViewerSettings.getInstance().padding)
	    	{
	    		case 0: // STARTWITH
	    			result = StringUtils.startsWith(name, id, true);
	    			break;
	    		case 1: // CONTAINS
	    			result = StringUtils.containsIgnoreCase(name, id);
	    			break;
	    		case 2: // ENDSWITH
	    			result = StringUtils.endsWith(name, id, true);
	    			break;
	    		default:
	    			break;
	    	}
	    	return result;
	    }
	    	
	    @Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    }
	    
	    /**
	     * Only the first call has an effect; it cancels the task and empties the collected
	     * indexes.
	     */
	    public void stopTask() {
	    	if (stopped == false) {
		    	stopped = true;
		    	cancel(true);
		    	matchedIndexes.clear();
	    	}
	    }
	    
	    /**
	     * An empty keyword skips the scan, leaving onPostExecute to clear the match flags.
	     */
	    @Override
	    protected Void doInBackground(Void... params) {
	    	if (shouldStop()) {
	    		return null;
	    	}
	    
	        try {
		    	if (StringUtils.isNotEmpty(keyword)) {
			        for (int i = 0; i < folderAdapter.getCount(); i++) {
			            // Get a list file object
			            RemoteFile item = (RemoteFile) folderAdapter.getItem(i);
	
	        	    	if (shouldStop()) {
	        	    		return null;
	        	    	}
	
			            if (matchName(item.getName(), keyword))
			            {
			            	item.matched = true;
			            	matchedIndexes.add(i);
			            } else {
			            	item.matched = false;
			            }
			        }
		    	}
	        } catch (Exception e) {
	        	Logger.logThrowable(e);
	        }
	        return null;
	    }
	    
	    /**
	     * Skips everything if the task was stopped. It repaints the list under the activity
	     * monitor and scrolls to the lowest matching index, if any.
	     */
	    @Override
	    protected void onPostExecute(Void result) {
	    	super.onPostExecute(result);
	    	
	    	if (shouldStop())
	    		return;
	    	
	    	boolean emptyStr = TextUtils.isEmpty(keyword);
	    	
	        try {
		    	if (emptyStr) {
			    	for (int i = 0; i < folderAdapter.getCount(); i++)
			    	{
			            RemoteFile item = (RemoteFile) folderAdapter.getItem(i);
			            item.matched = false;
		            }
		    	}
		    	synchronized (FtpRemoteSiteActivity.this) {
			    	try {
			    		folderAdapter.notifyDataSetChanged();
		    		    if (matchedIndexes.size() > 0) {
				    		selectedIndex = ((Integer) matchedIndexes.first()).intValue();
		    		    	scrollToPosition(selectedIndex);
		    		    }
		    		} catch (Exception e) {
		    			Logger.logThrowable(e);
		    		}
		    	}
			} catch (Exception e) {
				Logger.logThrowable(e);
			}
	    }
	    
		/**
		 * Moves to the next higher matching index and wraps around. With matches {2, 5, 9}, a
		 * selection of 5 moves to 9, 9 wraps to 2, and a selection not in the set, such as -1,
		 * starts at 2.
		 */
		public void selectNextMatch() {
			if (matchedIndexes.size() > 0) {
				try {
					boolean found = false;
					if (matchedIndexes.contains(selectedIndex)) {
						for (Iterator li = matchedIndexes.iterator(); li.hasNext();) {
							if (((Integer) li.next()).intValue() == selectedIndex) {
								if (li.hasNext()) {
									selectedIndex = ((Integer) li.next()).intValue();
								} else {
									selectedIndex = ((Integer) matchedIndexes.first()).intValue();
								}
								found = true;
								break;
							}
						}
					}
					if (!found)
						selectedIndex = ((Integer) matchedIndexes.first()).intValue();
					scrollToPosition(selectedIndex);
				} catch (Exception e) {
					Logger.logThrowable(e);
				}
			}
		}
	}
	
	/**
	 * Only afterTextChanged acts, and it ignores text equal to the last value it passed on.
	 */
	private class FilterWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			String str = s.toString();
			if (str.equals(lastFilterText))
				return;
			lastFilterText = str;
			startFilter(str);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
}
