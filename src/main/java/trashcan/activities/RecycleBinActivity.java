/*
 * Shows the recycle bin entries found under external storage in a list and lets the user select,
 * open, restore or permanently delete them. onCreate builds the views, sets image options and
 * starts LoadFilesTask, which scans in the background and replaces the shared items list that
 * FileListAdapter renders. Selection lives in each TrashEntry's selected flag. A checkbox click or
 * a long press starts a support action mode whose title shows selected/total, and ending that mode
 * clears the flags. Restores go through RestoreFileProgressDialog2, with MoveErrorCallback
 * handling name clashes. Deletes go through two confirmations, a command progress dialog and
 * DeleteFilesTask, and updateList then drops entries whose files are gone.
 */
package trashcan.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.github.clans.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.bitmapcache.ViewerSettings;
import app.delete.DeleteConfirmDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import org.test.flashtest.util.FileUtils;
import app.storage2.RecycleBinManager;

import callback.BiCallback;
import callback.ResultCallback;

import imageoptions.OptionsFactory;

import listener.ResultListener;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.sdcardcleaner.dialog.FileDeleteConfirmDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ViewUtil;

import popup.ListPopup;

import recyclebin.TrashEntry;

import trashcan.dialog.RecycleBinConfirmDialog;
import trashcan.dialog.RecycleBinFileDetailDialog;
import trashcan.dialog.RestoreFileProgressDialog2;

/**
 * view recycle bin's items.
 */
public class RecycleBinActivity extends GalaxyMenuAppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	
	private ListView listView;
	private FileListAdapter adapter;
	private ImageButton refreshButton;
	private ImageButton deleteButton;
	private ImageButton selectButton;
	private FloatingActionButton fabButton;
	private ViewGroup emptyLayout;
	/**
	 * Kept so that a second tap on the select button dismisses the previous popup before a new one
	 * opens.
	 */
	private ListPopup selectPopup;
	
	/**
	 * Shared list read by the adapter, the select popup and both confirm dialogs.
	 * LoadFilesTask.onPostExecute refills it in place and updateList prunes it.
	 */
	private java.util.ArrayList<TrashEntry> items = new java.util.ArrayList<TrashEntry>();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	private DisplayImageOptions imageOptions;
	private DisplayImageOptions videoOptions;
	private DisplayImageOptions apkOptions;
	
	private FileIcons fileIcons;
	private final ImageLoadingListener imageListener = new SimpleImageLoadingListener();
	/**
	 * Non-null only while the contextual selection mode is open; updateTitle, clearSelection and
	 * the click handlers all branch on it.
	 */
	protected ActionMode actionMode;
	
	/**
	 * Both task references are kept so that the progress dialog's cancel listener and onDestroy
	 * can stop a running scan or delete.
	 */
	private LoadFilesTask loadTask;
	private DeleteFilesTask deleteTask;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Replaced on each showProgress call, so dismissProgress only dismisses the most recent
	 * dialog.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Used by both the options menu and the action-mode menu, which are inflated from
	 * recyclebin_menu. Only the restore item is handled; anything else returns false so the caller
	 * can fall through.
	 */
	private boolean handleRestoreItem(MenuItem item) {
		if (item.getItemId() == R.id.restore) {
			confirmRestore();
			return true;
		}
		return false;
	}
	
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Picks an opener from fileType. Some codes are tested exactly, while (fileType & 0xf0) tests
	 * the upper four bits as a group, so 97 & 0xf0 gives 96. Order matters: 96 and 97 are matched
	 * exactly before the 96 group, so they open as text rather than through openOfficeFile. Codes
	 * such as 33 fall past every group test, because none of them matches 32, and reach their
	 * exact checks.
	 */
	private void openItem(final TrashEntry e) {
		if (e.fileType == 32) {
			FileIntentUtils.openFlashFile(this, e.getFile(), true);
		} else if ((e.fileType & 0xf0) == 16) {
			FileIntentUtils.openImage(this, e.getFile(), true);
		} else if ((e.fileType & 0xf0) == 48) {
			FileIntentUtils.openAudioFile(this, e.getFile(), true);
		} else if ((e.fileType & 0xf0) == 64) {
			FileIntentUtils.openVideo(this, e.getFile(), true);
		} else if ((e.fileType & 0xf0) == 80) {
			// nothing is opened for this group
		} else if (e.fileType == 96 || e.fileType == 97) {
			FileIntentUtils.openTextFile(this, e.getFile(), true);
		} else if ((e.fileType & 0xf0) == 96) {
			FileIntentUtils.openOfficeFile(this, e.getFile(), e.fileType, true);
		} else if (e.fileType == 33) {
			FileIntentUtils.openPdf(this, e.getFile(), true);
		} else if (e.fileType == 35) {
			FileIntentUtils.openApkInstaller(this, e.getFile(), false);
		} else if (e.fileType == 36) {
			FileIntentUtils.openFile(this, e.getFile(), false);
		} else {
			// Anything unmatched, including fileType 0 set by getView when no extension is found,
			// opens as text if the extension is a code file and through a chooser otherwise.
			if (FileIntentUtils.isCodeFile(e.fileExtension)) {
				FileIntentUtils.openTextFile(this, e.getFile(), true);
			} else {
				FileIntentUtils.openWithChooser(this, e.getFile(), false);
			}
		}
	}
	
	/**
	 * Must run after initViews because it attaches the scroll listener to listView. The two true
	 * flags pause image loading while the list scrolls and while it flings.
	 */
	private void setupDisplay() {
		fileIcons = FileIcons.create(this);
		imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
		videoOptions = OptionsFactory.createVideoOptions();
		apkOptions = OptionsFactory.createAudioOptions();
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
	}
	
	/**
	 * Collects the selected entries and their names, one per line, for the dialog; with nothing
	 * selected it only shows a toast. The snapshot is taken now, so later selection changes do not
	 * affect it, and the OK action is skipped if the activity is finishing.
	 */
	private void confirmDelete() {
		final StringBuilder sb = new StringBuilder();
		final ArrayList<TrashEntry> list = new ArrayList<TrashEntry>();
		for (TrashEntry entry : items) {
			if (entry.selected) {
				list.add(entry);
				sb.append(entry.getName() + "\n");
			}
		}
		if (list.size() == 0) {
			Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}
		
		final FileDeleteConfirmDialog dlg = new FileDeleteConfirmDialog(this);
		dlg.setTitleText(getString(R.string.popup_menitem_delete));
		dlg.setMessage(getString(R.string.explorer_confirm_delete_msg));
		dlg.setContentMessage(sb.toString());
		dlg.setSubMessage(getString(R.string.total_cnt) + ": " + list.size());
		dlg.setOnOkListener(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				// This still leads to a second confirmation in deleteSelected before anything is
				// removed.
				deleteSelected(list);
			}
		});
		dlg.show();
	}
	
	/**
	 * Same collection step as confirmDelete, but OK restores the snapshot with overwrite off; a
	 * name clash is then handed to MoveErrorCallback.
	 */
	private void confirmRestore() {
		final StringBuilder sb = new StringBuilder();
		final ArrayList<TrashEntry> list = new ArrayList<TrashEntry>();
		for (TrashEntry entry : items) {
			if (entry.selected) {
				list.add(entry);
				sb.append(entry.getName() + "\n");
			}
		}
		if (list.size() == 0) {
			Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}
		
		final RecycleBinConfirmDialog dlg = new RecycleBinConfirmDialog(this);
		dlg.setTitleText(getString(R.string.restore_file));
		dlg.setMessageText(getString(R.string.confirm_restore_files_msg));
		dlg.setContentMessage(sb.toString());
		dlg.setSubMessage(getString(R.string.total_cnt) + ": " + list.size());
		dlg.setOkAction(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				restoreFiles(list, false);
			}
		});
		dlg.show();
	}
	
	/**
	 * Returns true only when an action mode was open, which lets onBackPressed use the first back
	 * press to leave selection instead of closing the screen. With no action mode, the selection
	 * flags are left as they are.
	 */
	private boolean clearSelection() {
		boolean ret = false;
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
			if (adapter != null) {
				adapter.clearSelection();
			}
			ret = true;
		}
		return ret;
		
	}
	
	/**
	 * Dismisses any open popup first. Position 0 selects every entry and opens the action mode, so
	 * with 5 entries the title becomes 5/5. Position 1 clears every flag and ends the mode.
	 */
	private void showSelectPopup() {
		if (selectPopup != null) {
			selectPopup.dismiss();
		}
		getString(R.string.select);
		String[] labels = new String[] {getString(R.string.menu_item_selectall), getString(R.string.menu_item_deselectall)};
		int[] icons = new int[] {R.drawable.ic_select_all_black_36,R.drawable.ic_deselect_black_36};
		
		selectPopup = new ListPopup(this, R.layout.sdopt_find_large_file_select_popup, R.layout.sdopt_find_large_file_select_popup_item);
		selectPopup.setItems(labels, icons, new ResultListener() {
			@Override
			public void accept(Object position) {
				selectPopup.dismiss();
				selectPopup = null;
				int idx = (Integer) position;
				switch (idx) {
				case 0: // select all
					adapter.selectAll();
					int selcnt = adapter.countSelected();
					startActionMode();
					updateTitle(selcnt);
					break;
					
				case 1: // deselect all
					for (TrashEntry entry : items) {
						entry.selected = false;
					}
					adapter.setDirty(true);
					adapter.notifyDataSetChanged();
					// clearSelection only acts when an action mode is open; the flags were already
					// cleared above, so the list refreshes either way.
					clearSelection();
					updateTitle(0);
					break;
				}
			}
		});
		selectPopup.showAsDropDown(selectButton);
		
		
	}
	
	/**
	 * The dialog can be cancelled with back but not by touching outside it. Cancelling stops
	 * whichever scan or delete task exists, unless the activity is already finishing.
	 */
	private void showProgress() {
		progressDialog = ProgressDialogs.showProgressDialog(this, "", getString(R.string.msg_wait_a_moment));
		progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				if (isFinishing()) {
					return;
				}
				if (loadTask != null) {
					loadTask.stopTask();
				}
				if (deleteTask != null) {
					deleteTask.stopTask();
				}
			}
		});
	}
	
	/**
	 * Leaves selection mode first, because the scan replaces items and the old selection count
	 * would no longer match the list.
	 */
	private void startScan() {
		clearSelection();
		loadTask = new LoadFilesTask();
		loadTask.startTask((Void)null);
	}
	
	/**
	 * Drops entries whose backing file no longer exists and counts the selected survivors for the
	 * title. After a removal the index steps back: with [A, B, C] and B gone at i=1, i becomes 0
	 * and the loop increment revisits index 1, which now holds C. The empty view shows when
	 * nothing remains.
	 */
	private void updateList() {
		int selcnt = 0;
		for (int i = 0; i < items.size(); i++) {
			final TrashEntry entry = items.get(i);
			if (entry.getFile().exists() == false) {
				items.remove(i);
				i--;
				continue;
			}
			if (entry.selected) {
				selcnt += 1;
			}
		}
		adapter.setDirty(true);
		adapter.notifyDataSetChanged();
		if (items.size() > 0) {
			emptyLayout.setVisibility(View.GONE);
		} else {
			emptyLayout.setVisibility(View.VISIBLE);
		}
		updateTitle(selcnt);
	}
	
	/**
	 * Writes selected/total, such as 2/7, and only while an action mode exists; otherwise it does
	 * nothing.
	 */
	private void updateTitle(int selcnt) {
		if (actionMode != null) {
			if (adapter != null) {
				actionMode.setTitle(selcnt + "/" + adapter.getCount());
			} else {
				actionMode.setTitle("");
			}
		}
	}
	
	/**
	 * Routes all four buttons to this activity's onClick and sets up tap, long-press and
	 * pull-to-refresh handling. The empty view starts hidden until a scan finishes.
	 */
	private void initViews() {
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.refreshView);
		listView = (ListView) findViewById(R.id.listView);
		adapter = new FileListAdapter();
		listView.setAdapter(adapter);
		refreshButton = (ImageButton) findViewById(R.id.refreshListBtn);
		deleteButton = (ImageButton) findViewById(R.id.deleteListBtn);
		selectButton = (ImageButton) findViewById(R.id.selectListBtn);
		fabButton = (FloatingActionButton) findViewById(R.id.fab);
		
		emptyLayout = (ViewGroup) findViewById(R.id.emptyLayout);
		emptyLayout.setVisibility(View.GONE);
		
		refreshButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		selectButton.setOnClickListener(this);
		fabButton.setOnClickListener(this);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				final TrashEntry e = (TrashEntry) adapter.getItem(position);
				// Taps on entries whose file is missing are ignored, since every action below
				// works on that file.
				if (e == null || e.getFile() == null || e.getFile().exists() == false) {
					return;
				}
				// In selection mode a tap toggles the entry. Otherwise it opens a detail dialog
				// whose action codes 1, 2 and 3 open, delete and restore this single entry.
				if (actionMode != null) {
					e.selected = !e.selected;
					adapter.notifyDataSetChanged();
					int selcnt = adapter.countSelected();
					updateTitle(selcnt);
				} else {
					final RecycleBinFileDetailDialog dlg = new RecycleBinFileDetailDialog(RecycleBinActivity.this);
					dlg.setFileName(e.getName());
					dlg.setFilePath(e.getPath());
					dlg.setFileSize(Formatter.formatFileSize(RecycleBinActivity.this, e.getSize()));
					dlg.setActionListener(new RecycleBinFileDetailDialog.ActionListener() {
						@Override
						public void onAction(int which) {
							if (1 == which) {
								openItem(e);
							} else if (2 == which) {
								ArrayList<TrashEntry> list = new ArrayList<TrashEntry>();
								list.add(e);
								deleteSelected(list);
							} else if (3 == which) {
								ArrayList<TrashEntry> list = new ArrayList<TrashEntry>();
								list.add(e);
								restoreFiles(list, false);
							}
						}
					});
					if (e.isDirectory()) {
						dlg.hideOpenButton();
					}
					dlg.show();
				}
			}
		});
		
		// A long press toggles the entry, enters selection mode if needed and always returns true,
		// which consumes the event so no tap follows it.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				TrashEntry item = (TrashEntry) adapter.getItem(position);
				if (item != null) {
					item.selected = !item.selected;
					if (actionMode == null) {
						startActionMode();
					}
					adapter.notifyDataSetChanged();
					if (adapter != null) {
						int selcnt = adapter.countSelected();
						updateTitle(selcnt);
					}
				}
				return true;
			}
		});
		swipeRefresh.setOnRefreshListener(this);
	}
	
	/**
	 * Asks again through DeleteConfirmDialog with the absolute paths, then runs CmdProgressDialog2
	 * on those paths. Only a true result starts DeleteFilesTask on each entry's trash file.
	 * updateList runs in the result callback whatever the result. An empty list only shows a
	 * toast.
	 */
	private void deleteSelected(ArrayList<TrashEntry> list) {
		if (list.size() > 0) {
			final ArrayList<String> paths = new ArrayList<String>();
			for (TrashEntry entry : list) {
				paths.add(entry.getFile().getAbsolutePath());
			}
			final DeleteConfirmDialog dlg = new DeleteConfirmDialog(RecycleBinActivity.this, false, new BiCallback<Boolean, Boolean>() {
				@Override
				public void onResult(Boolean confirm, Boolean andMore) {
					if (confirm != null && confirm == true) {
						if (paths.size() == 0) {
							return;
						}
						CmdProgressDialog2.show(RecycleBinActivity.this, 3, getString(R.string.delete_job), "", paths,
								new ResultCallback<Boolean>() {
							@Override
							public void run(Boolean result) {
								if (result != null && result == true) {
									ArrayList<File> files = new ArrayList<File>();
									for (TrashEntry entry : list) {
										files.add(entry.getTrashFile());
									}
									if (files.size() > 0) {
										File[] fs = new File[files.size()];
										files.toArray(fs);
										deleteTask = new DeleteFilesTask();
										deleteTask.startTask(fs);
									}
								}
								updateList();
							}
						});
					}
				}
			});
			dlg.setFiles(paths);
			dlg.showConfirmDialog();
		} else {
			Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		}
		
	}
	
	@Override
	public void onBackPressed() {
		// The first back press in selection mode only ends selection.
		if (clearSelection()) {
			return;
		}
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (refreshButton == v) {
			startScan();
		} else if (deleteButton == v) {
			confirmDelete();
		} else if (selectButton == v) {
			showSelectPopup();
		} else if (fabButton == v) {
			// Errors from the menu-key workaround are logged rather than thrown, so the click
			// cannot crash the screen.
			try {
				ViewUtil.sendMenuKeyWorkaround(this);
			} catch (Throwable e) {
				AppLog.logThrowable(e);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews must come before setupDisplay, which uses listView, and before startScan,
		// whose task updates adapter and emptyLayout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recyclebin_activity);
		initViews();
		setupDisplay();
		startScan();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.recyclebin_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops both tasks: a stopped LoadFilesTask discards its scan result, and DeleteFilesTask
		// checks the flag between files.
		if (loadTask != null) {
			loadTask.stopTask();
		}
		if (deleteTask != null) {
			deleteTask.stopTask();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (handleRestoreItem(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onRefresh() {
		startScan();
	}
	
	/**
	 * Package-visible so that RetryRestoreCallback can call it again with overwrite true; every
	 * call from this activity passes false. When the restore dialog reports back, updateList
	 * removes entries whose files no longer exist.
	 */
	final void restoreFiles(ArrayList<TrashEntry> list, boolean overwrite) {
		RestoreFileProgressDialog2.showRestoreDialog(this, getString(R.string.msg_wait_a_moment), "", list, overwrite, new ResultCallback<Boolean>() {
			@Override
			public void run(Boolean result) {
				updateList();
			}
		}, new MoveErrorCallback(this, list));
	}
	
	/**
	 * Opens the contextual mode only once, reusing recyclebin_menu, and refreshes the title even
	 * if the mode was already open.
	 */
	protected void startActionMode() {
		if (actionMode == null) {
			actionMode = startSupportActionMode(new ActionMode.Callback() {
				// Called when action mode is created; startActionMode() was called
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					MenuInflater inflater = mode.getMenuInflater();
					inflater.inflate(R.menu.recyclebin_menu, menu);
					return true;
				}
				
				// Called each time the action mode is shown. Always called after onCreateActionMode, but
				// may be called multiple times if the mode is invalidated.
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false; // Return false if nothing is done
				}
				
				// Called when the user selects a contextual menu item
				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					if (handleRestoreItem(item)) {
						return true;
					}
					return false;
				}
				
				// Called when the user exits the action mode
				@Override
				public void onDestroyActionMode(ActionMode mode) {
					// Clearing the field here also covers the mode closing through its own close
					// control, not only through clearSelection.
					actionMode = null;
					if (adapter != null) {
						adapter.clearSelection();
					}
				}
			});
			
		}
		if (adapter != null) {
			int selcnt = adapter.countSelected();
			updateTitle(selcnt);
		}
	}
	
	/**
	 * Scans the recycle bin under external storage in the background and swaps the found entries
	 * into items on completion. stopTask sets stopped once and calls cancel(false), and
	 * onPostExecute discards the result of a stopped scan.
	 */
	class LoadFilesTask extends CommonTask<Void, Void, Void> {
		protected boolean stopped = false;
		
		private boolean isStopped() {
			return stopped || isCancelled();
		}
		
		public void stopTask() {
			if (stopped == false) {
				stopped = true;
				cancel(false);
			}
		}
		
		private RecycleBinManager scanner;
		private List results;
		
		@Override
		protected Void doInBackground(Void... params) {
			// The stop flag is checked only here, before the scan begins.
			if (isStopped()) {
				return null;
			}
			scanner = new RecycleBinManager();
			File root = Environment.getExternalStorageDirectory();
			results = scanner.getBinScanner().listItems(root, null);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
			// Turns off the pull-to-refresh spinner because the progress dialog now shows that
			// work is running.
			if (swipeRefresh.isRefreshing()) {
				swipeRefresh.setRefreshing(false);
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dismissProgress();
			// Setting stopped in both branches makes any later stopTask from onDestroy or the
			// cancel listener do nothing for a finished task.
			if (isStopped()) {
				stopped = true;
				return;
			}
			stopped = true;
			// items is refilled in place rather than reassigned because the adapter and the
			// dialogs read this same list object.
			items.clear();
			items.addAll(results);
			
			adapter.setDirty(true);
			adapter.notifyDataSetChanged();
			if (results.size() > 0) {
				emptyLayout.setVisibility(View.GONE);
			} else {
				emptyLayout.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	/**
	 * Deletes the given trash files recursively in the background. It checks the stop flag after
	 * each file, so a cancel ends the loop between files. An exception is logged and ends the
	 * whole loop.
	 */
	class DeleteFilesTask extends CommonTask<File, Void, Void> {
		protected boolean stopped = false;
		
		private boolean isStopped() {
			return stopped || isCancelled();
		}
		
		public void stopTask() {
			if (stopped == false) {
				stopped = true;
				cancel(false);
			}
		}
		
		@Override
		protected Void doInBackground(File... params) {
			try {
				if (params == null || params.length <= 0) {
					return null;
				}
				for (File file : params) {
					FileUtils.deleteRecursively(file);
					if (isStopped()) {
						return null;
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dismissProgress();
		}
		
	}
	
	/**
	 * Renders items and stores selection on the TrashEntry objects themselves, so a selection
	 * survives row recycling.
	 */
	class FileListAdapter extends BaseAdapter implements View.OnClickListener {
		private AtomicBoolean dirty = new AtomicBoolean(false);
		
		public void setDirty(boolean yn) {
			dirty.set(yn);
		}
		
		public void clearSelection() {
			for (TrashEntry e : items) {
				e.selected = false;
			}
			setDirty(true);
			notifyDataSetChanged();
		}
		
		public int countSelected() {
			int ret = 0;
			for (TrashEntry e : items) {
				if (e.selected) {
					ret += 1;
				}
			}
			return ret;
		}
		
		public void selectAll() {
			for (TrashEntry e : items) {
				e.selected = true;
			}
			setDirty(true);
			notifyDataSetChanged();
		}
		
		/**
		 * A pending dirty flag is used up here with one extra notifyDataSetChanged. The flag is
		 * reset before that call, so the refresh cannot keep retriggering itself.
		 */
		public int getCount() {
			if (dirty.get()) {
				dirty.set(false);
				notifyDataSetChanged();
			}
			return items.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Out-of-range positions return null, which getView and the click handlers check for.
			if (position >= 0 && position < items.size()) {
				return items.get(position);
			}
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Reuses the holder stored in a recycled row's tag. Each bind retags the checkbox with the
		 * current position, so onClick finds the right entry after recycling.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewGroup rootView;
			final FileViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				rootView = (ViewGroup) inflater.inflate(R.layout.sdopt_find_large_file_list, parent, false);
				holder = new FileViewHolder();
				holder.checkBox = (CheckBox) rootView.findViewById(R.id.fileSelChk);
				
				holder.iconView = (ImageView) rootView.findViewById(R.id.fileIconIv);
				holder.nameView = (TextView) rootView.findViewById(R.id.fileNameTv);
				holder.pathView = (TextView) rootView.findViewById(R.id.filePathTv);
				holder.sizeView = (TextView) rootView.findViewById(R.id.fileSizeTv);
				holder.dateView = (TextView) rootView.findViewById(R.id.fileDateTv);
				rootView.setTag(holder);
			} else {
				rootView = (ViewGroup) convertView;
				holder = (FileViewHolder) rootView.getTag();
			}
			
			TrashEntry item = (TrashEntry) getItem(position);
			if (item != null) {
				holder.checkBox.setTag(position);
				holder.checkBox.setOnClickListener(this);
				holder.nameView.setText(item.getName());
				holder.pathView.setText(item.getPath());
				holder.sizeView.setText(Formatter.formatFileSize(RecycleBinActivity.this, item.getSize()));
				holder.checkBox.setChecked(item.selected);
				holder.iconView.setTag(R.id.thumbImageUniversalLoader, position);
				
				if (item.selected) {
					// Selected rows get a half-transparent grey (alpha 0x80); other rows are fully
					// transparent.
					rootView.setBackgroundColor(0x80CCCCCC);
				} else {
					rootView.setBackgroundColor(0x00000000);
				}
				
				// The formatted date is cached on the entry, so it is built once rather than on
				// every bind. If formatting fails, the date stays empty and is tried again on the
				// next bind.
				if (TextUtils.isEmpty(item.dateText)) {
					try {
						item.dateText = ViewerSettings.dateFormat.format(new Date(item.getModifiedTime()));
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
				holder.dateView.setText(item.dateText);
				
				if (item.isDirectory()) {
					holder.iconView.setImageDrawable(fileIcons.folderIcon);
				} else {
					// -1 means the type has not been worked out yet. It is set to 0 before the
					// lookup, so a file with no extension is not looked up again on every bind.
					if (item.fileType == -1) {
						item.fileType = 0;
						String ext = FileUtils2.getFileExtension(item.getFile());
						if (StringUtils.isNotEmpty(ext)) {
							item.fileType = FileUtils2.getFileTypeByExtension(ext, item.getName());
							item.fileExtension = ext;
						}
					}
					// Uses the same upper-four-bits grouping as openItem. For these groups a
					// placeholder icon is set first and a thumbnail is then requested from the
					// image loader.
					if ((item.fileType & 0xf0) == 16) {
						holder.iconView.setImageDrawable(fileIcons.imgIcon);
						Uri uri = Uri.fromFile(item.getFile());
						imageLoader.displayImage(uri.toString(), holder.iconView, imageOptions, imageListener);
					} else if ((item.fileType & 0xf0) == 48) {
						holder.iconView.setImageDrawable(fileIcons.movieIcon);
						Uri uri = Uri.fromFile(item.getFile());
						imageLoader.displayImage(uri.toString(), holder.iconView, apkOptions, imageListener);
					} else if ((item.fileType & 0xf0) == 64) {
						holder.iconView.setImageDrawable(fileIcons.audioIcon);
						if (videoOptions != null) {
							Uri uri = Uri.fromFile(item.getFile());
							imageLoader.displayImage(uri.toString(), holder.iconView, videoOptions, imageListener);
						}
					} else if (item.fileType == 35) {
						holder.iconView.setImageDrawable(fileIcons.apkIcon);
						imageLoader.displayImage(Uri.fromFile(new File(item.getFile().getAbsolutePath())).toString(), holder.iconView, imageOptions, imageListener);
					} else {
						fileIcons.showIcon(holder.iconView, item.fileType);
					}
				}
			}
			
			return rootView;
		}
		
		/**
		 * A checkbox click sets the entry's flag from the box's new state. The first selection
		 * opens the action mode, and the last deselection ends it through clearSelection. For
		 * example, unchecking the only selected entry gives selcnt 0, so the mode closes and
		 * updateTitle then does nothing.
		 */
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.fileSelChk) {
				Object tag = v.getTag();
				if (tag != null && tag instanceof Integer) {
					TrashEntry item = (TrashEntry) getItem((Integer)tag);
					if (item != null) {
						item.selected = ((CheckBox) v).isChecked();
						int selcnt = adapter.countSelected();
						if (selcnt > 0) {
							if (actionMode == null) {
								startActionMode();
							}
						} else {
							if (actionMode != null) {
								RecycleBinActivity.this.clearSelection();
							}
						}
						updateTitle(selcnt);
						notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * Holds a row's child views in its tag so getView does not look them up again on every bind.
	 */
	class FileViewHolder {
		CheckBox checkBox;
		
		ImageView iconView;
		TextView nameView;
		TextView pathView;
		TextView sizeView;
		TextView dateView;
	}
}
