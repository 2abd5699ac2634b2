/*
 * Lists the empty folders found under one root directory taken from the launching intent, and lets
 * the user select, sort and delete them. onCreate reads the root, builds the views and starts a
 * background search. The search callback refills the shared files list, which the adapter, the
 * selection handlers, the sorter and the delete flow all read and change. Selection is kept in
 * each item's checked flag, and a contextual action mode whose title shows selected/total is open
 * while anything is checked. Refreshing, by button or swipe, ends the action mode, stops any
 * running search and searches again.
 */
package org.test.flashtest.sdcardcleaner;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

import com.github.clans.fab.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.sdcardcleaner.dialog.FileDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.FileOpenDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.SortTypeSelectDialog;
import org.test.flashtest.sdcardcleaner.task.SearchForEmptyFolderAsyncTask;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.AppLog;

import model.BigFileItem;
import model.SearchOptions;

import popup.ListPopup;

import listener.ResultListener;
import app.callback.SingleArgCallback;

import callback.BiCallback;
import callback.ResultCallback;

import app.delete.DeleteConfirmDialog;

import sorting.FileSorter;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import infodialog.InfoDialogUtil;

public class FindEmptyFolderActivity extends MyAppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Filled only from the intent extra in onCreate. If it stays empty the activity finishes at
	 * once, so later code can assume at least one root.
	 */
	private final ArrayList<File> rootDirs = new ArrayList<File>();

	private SwipeRefreshLayout refreshLayout;
	protected ActionMode actionMode;
	private ListPopup selectPopup;

	/**
	 * Backing list the adapter reads directly. It is refilled in place by the search callback,
	 * pruned after deletions and reordered in place by sorting, so every change must be followed
	 * by an adapter notify.
	 */
	private ArrayList<BigFileItem> files;
	private SearchOptions searchParams;

	private BitmapDrawable folderIcon;

	private ImageButton refreshListBtn;
	private ImageButton deleteListBtn;
	private ImageButton selectListBtn;
	private FloatingActionButton fab;

	private ListView listView;
	private FileListAdapter adapter;
	private TextView emptyTextView;

	/**
	 * Kept so that a new search or onDestroy can stop the running one before it is replaced.
	 */
	private SearchForEmptyFolderAsyncTask searchTask;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this call comes
		// before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.sdopt_empty_folder_finder);

		setContentView(R.layout.sdopt_find_empty_folder_activity);

		if (getIntent() != null) {
			if (getIntent().hasExtra("extra_find_root_directory")) {
				String rootPath = getIntent().getStringExtra("extra_find_root_directory");
				if (!TextUtils.isEmpty(rootPath)) {
					rootDirs.add(new File(rootPath));
				}
			}
		}

		// A missing extra or an empty string leaves no root. Returning here skips initViews and
		// the search, which need the views and a root.
		if (rootDirs.size() == 0) {
			finish();
			return;
		}

		files = new ArrayList<BigFileItem>();
		searchParams = new SearchOptions();

		initViews();

		loadFolderIcon();
		startSearch();
	}

	/**
	 * Collects the paths of checked items and a newline-separated list of their names for the
	 * first confirmation. With nothing checked only a toast appears. OK leads to deleteFiles,
	 * which asks once more before anything is removed.
	 */
	private void deleteSelectedFiles() {
		ArrayList<String> paths = new ArrayList<>();
		StringBuilder strBld = new StringBuilder();
		for (BigFileItem file : files) {
			if (file.checked) {
				paths.add(file.getPath());
				strBld.append(file.getName() + "\n");
			}
		}

		if (paths.size() == 0) {
			Toasts.showToastDuration(FindEmptyFolderActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		} else {
			FileDeleteConfirmDialog dialog = new FileDeleteConfirmDialog(this);
			dialog.setTitleText(getString(R.string.popup_menitem_delete));
			dialog.setMessage(getString(R.string.explorer_confirm_delete_msg));
			dialog.setContentMessage(strBld.toString());
			dialog.setSubMessage(getString(R.string.total_cnt) + ": " + paths.size());
			dialog.setOnOkListener(new Runnable() {
				@Override
				public void run() {
					// The dialog can still fire after the activity starts closing, so no further
					// dialog is opened in that case.
					if (isFinishing()) {
						return;
					}
					deleteFiles(paths);
				}
			});
			dialog.show();
		}
	}

	/**
	 * Returns true only when an action mode was actually closed, which lets onBackPressed consume
	 * the back press instead of leaving the screen.
	 */
	private boolean finishActionMode() {
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
			if (adapter != null) {
				adapter.clearSelection();
			}
			return true;
		}
		return false;
	}

	private void initViews() {
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshView);
		listView = (ListView) findViewById(R.id.listView);
		adapter = new FileListAdapter();
		listView.setAdapter(adapter);
		emptyTextView = (TextView) findViewById(R.id.emptyTv);

		refreshListBtn = (ImageButton) findViewById(R.id.refreshListBtn);
		deleteListBtn = (ImageButton) findViewById(R.id.deleteListBtn);
		selectListBtn = (ImageButton) findViewById(R.id.selectListBtn);

		fab = (FloatingActionButton) findViewById(R.id.fab);
		// The sort button stays hidden until the first search result arrives, when the search
		// callback shows it.
		fab.setVisibility(View.INVISIBLE);

		refreshListBtn.setOnClickListener(this);
		deleteListBtn.setOnClickListener(this);
		selectListBtn.setOnClickListener(this);
		fab.setOnClickListener(this);

		listView.setEmptyView(emptyTextView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				System.out.print(position);
				final BigFileItem item = (BigFileItem) adapter.getItem(position);
				if (item != null) {
					// A click acts only on a folder that still exists and is still empty. A folder
					// that gained children since the search shows a toast and is left alone. A
					// null from listFiles counts as empty.
					if (item.file.exists()) {
						File[] children = item.file.listFiles();
						if (children == null || children.length <= 0) {
						} else {
							String msg = getString(R.string.sdopt_folder_is_not_empty, item.getPath());
							Toasts.showToastDuration(FindEmptyFolderActivity.this, msg, Toast.LENGTH_SHORT);
							return;
						}

						// In action mode a click only toggles the item and refreshes the count.
						// Otherwise a per-folder dialog offers deletion, with its open button
						// hidden and its size shown as "N/A".
						if (actionMode != null) {
							/** action bar is shown. */
							item.checked = !item.checked;
							adapter.notifyDataSetChanged();
							int selCnt = adapter.getSelectedCount();
							updateActionModeTitle(selCnt);
						} else {

							FileOpenDeleteConfirmDialog dialog = new FileOpenDeleteConfirmDialog(FindEmptyFolderActivity.this);
							dialog.setFileName(item.getName());
							// The dialog shows the containing folder as the path. A folder with no
							// parent shows its own path instead.
							if (item.file.getParentFile() != null) {
								dialog.setFilePath(item.file.getParentFile().getAbsolutePath());
							} else {
								dialog.setFilePath(item.getPath());
							}
							dialog.setFileSize("N/A");
							dialog.hideOpenButton();
							dialog.setOnOptionSelectedListener(new FileOpenDeleteConfirmDialog.OptionSelectListener() {

								@Override
								public void onOptionSelected(int optionID) {
									switch (optionID) {

									// Option 1 does nothing. Option 2 passes this single path to
									// deleteFiles, which still shows its own confirmation.
									case 1:
										break;
									case 2:
										ArrayList<String> paths = new ArrayList<String>();
										paths.add(item.getPath());
										deleteFiles(paths);
										break;
									default:
										break;
									}
								}
							});
							dialog.show();
						}

					}
				}
			}
		});
		// A long press toggles the item and opens action mode on first use. For a non-empty folder
		// it returns false, leaving the long press unconsumed.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final BigFileItem item = (BigFileItem) adapter.getItem(position);
				if (item != null) {
					if (item.file.exists()) {
						File[] children = item.file.listFiles();
						if (children == null || children.length <= 0) {
						} else {
							String msg = String.format(getString(R.string.sdopt_folder_is_not_empty), item.getPath());
							Toasts.showToastDuration(FindEmptyFolderActivity.this, msg, Toast.LENGTH_SHORT);
							return false;
						}
						item.checked = !item.checked;
						if (actionMode == null) {
							startActionMode();
						}
						adapter.notifyDataSetChanged();
						if (adapter != null) {
							int selCnt = adapter.getSelectedCount();
							updateActionModeTitle(selCnt);
						}
					}
				}
				return true;
			}
		});
		refreshLayout.setOnRefreshListener(this);
	}

	/**
	 * Shows a second confirmation and, on OK, hands the paths to a progress dialog that runs the
	 * delete job. When the job reports back, only entries whose folder no longer exists are
	 * dropped, so folders that could not be deleted stay listed.
	 */
	private void deleteFiles(final ArrayList<String> paths) {
		if (paths.size() > 0) {
			DeleteConfirmDialog dialog = new DeleteConfirmDialog(FindEmptyFolderActivity.this, false, new BiCallback<Boolean, Boolean>() {
				@Override
				public void onResult(Boolean ok, Boolean applyForAll) {
					if (ok != null && ok) {
						if (paths.size() == 0) {
							return;
						}
						CmdProgressDialog.createAndShow(FindEmptyFolderActivity.this, 3, getString(R.string.delete_job), "",
								paths, new ResultCallback<Boolean>() {
									@Override
									public void run(Boolean result) {
										if (result != null) {
											result.booleanValue();
										}
										// Stepping i back after a removal re-checks the element
										// that shifted into slot i. For example, in [a,b,c] with a
										// and b deleted: a is removed at 0 and i goes to -1, then
										// 0, so b is checked and removed, and c is kept.
										for (int i = 0; i < files.size(); i++) {
											if (!files.get(i).file.exists()) {
												files.remove(i);
												i--;
											}
										}
										// The flag makes the adapter's next getCount call
										// notifyDataSetChanged once more, in addition to this
										// direct call.
										adapter.setDataChanged(true);
										adapter.notifyDataSetChanged();
									}
								});
					}
				}
			});
			dialog.setFiles(paths);
			dialog.showConfirmDialog();
		} else {
			Toasts.showToastDuration(FindEmptyFolderActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		}
	}

	private void loadFolderIcon() {
		Resources resource = getResources();

		// Loaded once; getView gives this same drawable to every row.
		folderIcon = (BitmapDrawable) resource.getDrawable(R.drawable.folder_basic);
	}

	public SwipeRefreshLayout getRefreshLayout() {
		return refreshLayout;
	}

	@Override
	public void onBackPressed() {
		// The first back press only closes the action mode and clears the selection; the next one
		// leaves the activity.
		if (finishActionMode()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// The three toolbar buttons and the FAB share this listener, so the clicked view is
		// matched by identity.
		if (refreshListBtn == v) {
			startSearch();
		} else if (deleteListBtn == v) {
			deleteSelectedFiles();
		} else if (selectListBtn == v) {
			showSelectPopup();
		} else if (fab == v) {
			showSortDialog();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRefresh() {
		startSearch();
	}

	/**
	 * Opens the action mode only if none is active, but always refreshes the title, so callers may
	 * call it while it is already open, as select-all does. The callback adds no menu items; it
	 * exists to show the count and to reset the selection when the bar is dismissed.
	 */
	protected void startActionMode() {
		if (actionMode == null) {
			actionMode = startSupportActionMode(new ActionMode.Callback() {

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					return false;
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					return true;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					// The selection is cleared when the CAB is removed.
					actionMode = null;
					if (adapter != null) {
						adapter.clearSelection();
					}
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}
			});
		}

		if (adapter != null) {
			int count = adapter.getSelectedCount();
			updateActionModeTitle(count);
		}
	}

	/**
	 * The title reads selected/total; for example, 2 of 5 rows checked gives "2/5". This does
	 * nothing while no action mode is open.
	 */
	private void updateActionModeTitle(int selectedCount) {
		if (actionMode != null) {
			if (adapter != null) {
				actionMode.setTitle(selectedCount + "/" + adapter.getCount());
			} else {
				actionMode.setTitle("");
			}
		}
	}

	/**
	 * Holds no data of its own; it reads the activity's files list on every call. It also listens
	 * to the row checkboxes, which route back to the matching item through the position stored in
	 * each checkbox tag.
	 */
	class FileListAdapter extends BaseAdapter implements View.OnClickListener {

		/**
		 * Set after bulk changes. The next getCount clears it and calls notifyDataSetChanged
		 * again, so each pending change causes one extra refresh.
		 */
		private AtomicBoolean dataChanged = new AtomicBoolean(false);

		public void clearSelection() {
			for (BigFileItem item : files) {
				item.checked = false;
			}
			setDataChanged(true);
			notifyDataSetChanged();
		}

		public int getSelectedCount() {
			int cnt = 0;
			for (BigFileItem item : files) {
				if (item.checked) {
					cnt++;
				}
			}
			return cnt;
		}

		public void selectAll() {
			for (BigFileItem item : files) {
				item.checked = true;
			}
			setDataChanged(true);
			notifyDataSetChanged();
		}

		public void setDataChanged(boolean changed) {
			dataChanged.set(changed);
		}

		@Override
		public int getCount() {
			if (dataChanged.get()) {
				dataChanged.set(false);
				notifyDataSetChanged();
			}
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions return null, and every caller checks for null, for example
			// after rows were removed but an old position is still in use.
			if (position >= 0 && position < files.size()) {
				return files.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup root;
			ViewHolder holder;
			// A row view is inflated only when no recycled view is offered. Its child views are
			// cached in a ViewHolder stored as the tag, and the size field is hidden for every
			// row.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				root = (ViewGroup) inflater.inflate(R.layout.sdopt_find_large_file_list, parent, false);
				holder = new ViewHolder();

				holder.checkBox = (CheckBox) root.findViewById(R.id.fileSelChk);
				holder.iconView = (ImageView) root.findViewById(R.id.fileIconIv);

				holder.nameView = (TextView) root.findViewById(R.id.fileNameTv);
				holder.pathView = (TextView) root.findViewById(R.id.filePathTv);
				holder.sizeView = (TextView) root.findViewById(R.id.fileSizeTv);
				holder.dateView = (TextView) root.findViewById(R.id.fileDateTv);

				holder.sizeView.setVisibility(View.GONE);
				root.setTag(holder);
			} else {
				root = (ViewGroup) convertView;
				holder = (ViewHolder) root.getTag();
			}

			BigFileItem item = (BigFileItem) getItem(position);
			if (item != null) {
				// The position is stored again on every bind because recycled row views move
				// between positions, and the shared onClick relies on this tag to find the item.
				holder.checkBox.setTag(position);
				holder.checkBox.setOnClickListener(this);

				holder.nameView.setText(item.getName());
				if (item.file.getParentFile() != null) {
					holder.pathView.setText(item.file.getParentFile().getAbsolutePath());
				}

				holder.checkBox.setChecked(item.checked);
				// Checked rows get a translucent grey background. The unchecked colour is set
				// explicitly because recycled views keep whatever colour they had last.
				if (item.checked) {
					root.setBackgroundColor(0x80CCCCCC);
				} else {
					root.setBackgroundColor(Color.TRANSPARENT);
				}
				holder.dateView.setText(item.getDateText());

				holder.iconView.setImageDrawable(folderIcon);
			}
			return root;
		}

		@Override
		public void onClick(View v) {
			// Copies the checkbox state into the item, opens action mode when the first item
			// becomes checked and closes it when the count drops to zero.
			if (v.getId() == R.id.fileSelChk) {
				Object tag = v.getTag();
				if (tag == null || !(tag instanceof Integer)) {
					return;
				}
				BigFileItem item = (BigFileItem) getItem((Integer) tag);
				if (item != null) {
					item.checked = ((CheckBox) v).isChecked();
					int count = getSelectedCount();
					if (count > 0) {
						if (actionMode == null) {
							startActionMode();
						}
					} else {
						if (actionMode != null) {
							// finishActionMode also clears all flags, which matches the zero count
							// found just above.
							finishActionMode();
						}
					}
					updateActionModeTitle(count);
					notifyDataSetChanged();
				}
			}
		}
	}

	class ViewHolder {
		CheckBox checkBox;
		ImageView iconView;
		TextView nameView;
		TextView pathView;
		TextView sizeView;
		TextView dateView;
	}

	/**
	 * Any open popup is dismissed first, so only one exists at a time. The listener receives the
	 * chosen row index: 0 checks every item and opens action mode, 1 clears every flag and closes
	 * action mode.
	 */
	private void showSelectPopup() {
		if (selectPopup != null) {
			selectPopup.dismiss();
		}

		String[] texts = null;
		int[] résIds = null;

		getString(R.string.select);
		texts = new String[] { getString(R.string.menu_item_selectall), getString(R.string.menu_item_deselectall) };
		résIds = new int[] { R.drawable.ic_select_all_black_36, R.drawable.ic_deselect_black_36 };

		selectPopup = new ListPopup(this, R.layout.sdopt_find_large_file_select_popup, R.layout.sdopt_find_large_file_select_popup_item);
		selectPopup.setItems(texts, résIds, new ResultListener() {
			@Override
			public void accept(Object result) {
				selectPopup.dismiss();
				selectPopup = null;
				int which = (Integer) result;
				switch (which) {
				case 0:
					adapter.selectAll();
					int selCount = adapter.getSelectedCount();
					startActionMode();
					updateActionModeTitle(selCount);
					break;
				case 1:
					for (BigFileItem item : files) {
						item.checked = false;
					}
					adapter.setDataChanged(true);
					adapter.notifyDataSetChanged();

					finishActionMode();
					updateActionModeTitle(0);
					break;
				default:
					break;
				}
			}
		});
		selectPopup.showAsDropDown(selectListBtn);
	}

	/**
	 * Maps the sort type from the dialog to a FileSorter and shows the chosen order as a message.
	 * It then sorts files in place and refreshes the list. An unknown type leaves the list
	 * untouched, and a failure while showing the message is logged without stopping the sort.
	 */
	private void showSortDialog() {
		SortTypeSelectDialog dialog = new SortTypeSelectDialog(FindEmptyFolderActivity.this);
		dialog.setTitleText(getString(R.string.sort_type));
		dialog.setOnSortSelectedListener(new SortTypeSelectDialog.SortSelectListener() {
			@Override
			public void onSortSelected(boolean descending, int type) {
				StringBuilder strbld = new StringBuilder();
				FileSorter sort = null;
				switch (type) {
				case 3:
					// FileSorter takes an ascending flag, the inverse of the dialog's descending
					// flag. It sorts files in place.
					sort = FileSorter.create(32, !descending);
					strbld.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_name),
							descending ? getString(R.string.descending) : getString(R.string.ascending)));
					break;
				case 4:
					sort = FileSorter.create(35, !descending);
					strbld.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_type),
							descending ? getString(R.string.descending) : getString(R.string.ascending)));
					break;
				case 1:
					sort = FileSorter.create(34, !descending);
					strbld.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_size),
							descending ? getString(R.string.descending) : getString(R.string.ascending)));
					break;
				case 2:
					sort = FileSorter.create(33, !descending);
					strbld.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_date),
							descending ? getString(R.string.descending) : getString(R.string.ascending)));
					break;
				default:
					break;
				}
				if (sort != null && files != null) {

					try {
						if (strbld.length() > 0) {
							Crouton.cancelAllCroutons();
							InfoDialogUtil.INSTANCE.show(FindEmptyFolderActivity.this, strbld.toString());
						}
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}

					sort.sort(files);
					adapter.setDataChanged(true);
					adapter.notifyDataSetChanged();
				}
			}
		});
		dialog.setSizeSortHidden(true);
		dialog.setTypeSortHidden(true);
		dialog.show();
	}

	/**
	 * The count limit is stored as a string preference. A missing value gives 1000, and a value
	 * that does not parse keeps 1000 with the error logged. The ratio is always 100 and
	 * hidden-file protection follows its preference.
	 */
	private void startSearch() {
		finishActionMode();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		int fileNum = 1000;
		try {
			fileNum = Integer.parseInt(pref.getString("sdopt_empty_folder_count_for_search", String.valueOf(1000)));
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		boolean hidden = pref.getBoolean("sdopt_protect_hidden_file", true);
		pref.getBoolean("sdopt_protect_nomedia_file", true);

		searchParams.count = fileNum;
		searchParams.ratio = 100f;
		searchParams.protectHidden = hidden;

		emptyTextView.setVisibility(View.GONE);
		// The previous search is stopped before the field is overwritten, so onDestroy can still
		// reach the newest task.
		if (searchTask != null) {
			searchTask.stopTask();
		}
		searchTask = new SearchForEmptyFolderAsyncTask(this, searchParams.count, searchParams.ratio, searchParams.protectHidden, rootDirs,
				new SingleArgCallback<ArrayList<BigFileItem>>() {
					@Override
					public void accept(ArrayList<BigFileItem> result) {
						// Results that arrive after the activity started finishing are dropped, so
						// nothing touches views that are going away.
						if (isFinishing()) {
							return;
						}
						// Refilling in place keeps the same list object that the adapter and the
						// other handlers read.
						files.clear();
						files.addAll(result);
						adapter.setDataChanged(true);
						adapter.notifyDataSetChanged();
						fab.setVisibility(View.VISIBLE);
						if (result.size() > 0) {
							emptyTextView.setVisibility(View.GONE);
						} else {
							emptyTextView.setVisibility(View.VISIBLE);
						}
					}
				});
		searchTask.startTask((Void) null);
	}

	@Override
	protected void onDestroy() {
		// Stops the running search and dismisses the popup so neither stays bound to the destroyed
		// activity.
		super.onDestroy();
		if (searchTask != null) {
			searchTask.stopTask();
		}
		if (selectPopup != null) {
			selectPopup.dismiss();
			selectPopup = null;
		}
	}
}
