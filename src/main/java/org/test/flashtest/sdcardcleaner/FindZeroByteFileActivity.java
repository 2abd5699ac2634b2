/*
 * Shows the files that a background search task returns for one root directory, passed in the
 * launching intent, as a selectable list the user can delete from or sort. onCreate reads the root
 * directory, builds the views and asks for a search mode. The chosen mode picks one of two task
 * classes in startSearch, and the task's callback replaces the shared files list and refreshes
 * FileListAdapter. Row taps, checkbox clicks, the select popup and the action mode all read and
 * write the checked flag on the same BigFileItem objects, and the action mode title shows the
 * selected count over the total. Deletion goes through confirm and progress dialogs, after which
 * entries whose file no longer exists are dropped from the list.
 */
package org.test.flashtest.sdcardcleaner;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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

import de.keyboardsurfer.android.widget.crouton.Crouton;

import callback.BiCallback;
import callback.ResultCallback;

import app.delete.DeleteConfirmDialog;

import app.dialog.DialogHelper;
import dialoghelper.ListDialogHelper;

import com.nostra13.universalimageloader.core.ImageLoader;

import infodialog.InfoDialogUtil;

import listener.ResultListener;
import app.callback.SingleArgCallback;

import com.github.clans.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import model.BigFileItem;
import model.SearchOptions;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.sdcardcleaner.dialog.FileDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.FileOpenDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.SearchModeSelectionDialog;
import org.test.flashtest.sdcardcleaner.dialog.SortTypeSelectDialog;
import org.test.flashtest.sdcardcleaner.task.SearchForZeroByteFileAsyncTask;
import org.test.flashtest.sdcardcleaner.task.SearchForZeroByteFileAsyncTask2;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.IconSet;
import org.test.flashtest.util.Toasts;

import popup.ListPopup;

import search.SearchTask;

import sorting.FileSorter;

/**
 * The activity is its own click listener for the three toolbar buttons and the fab, and its own
 * swipe-to-refresh listener; both paths can restart the search.
 */
public class FindZeroByteFileActivity extends MyAppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Filled only in onCreate from the intent extra, so this code puts at most one directory here;
	 * an empty list ends the activity before any view is built.
	 */
	private ArrayList<File> rootDirs = new ArrayList<File>();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private final DialogHelper listDialogHelper = new ListDialogHelper();
	
	private FloatingActionButton fab;
	
	private SwipeRefreshLayout refreshLayout;
	private TextView emptyTv;
	private ListView listView;
	private IconSet thumbnailLoader;
	private ImageButton refreshListBtn;
	private ImageButton deleteListBtn;
	private ImageButton selectListBtn;
	protected ActionMode actionMode;
	private ListPopup selectPopup;
	/**
	 * Holds the running task so that a new search, or onDestroy, can stop it before anything else
	 * runs.
	 */
	SearchTask searchTask;
	/**
	 * FAST is only a starting value; the first search runs after the mode dialog's callback has
	 * overwritten it.
	 */
	private SearchModeSelectionDialog.SearchMode searchMode = SearchModeSelectionDialog.SearchMode.FAST;
	
	/**
	 * The list of rows shared by the adapter, the selection helpers, the sorter and the delete
	 * pruning; search results are copied into this same instance rather than replacing it.
	 */
	private ArrayList<BigFileItem> files;
	
	private FileListAdapter adapter;
	
	/**
	 * Created once and then changed in place by every startSearch call.
	 */
	private SearchOptions searchParams;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before content is set, so this call sits ahead of
		// super.onCreate and setContentView.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.sdopt_empty_file_finder);
		
		setContentView(R.layout.sdopt_find_empty_folder_activity);
		
		if (getIntent() != null) {
			if (getIntent().hasExtra("extra_find_root_directory")) {
				String rootDirPath = getIntent().getStringExtra("extra_find_root_directory");
				if (!TextUtils.isEmpty(rootDirPath)) {
					rootDirs.add(new File(rootDirPath));
				}
			}
		}
		// Without a usable root directory the activity closes at once; files, searchParams and the
		// views stay null, and onDestroy only touches fields that are still null.
		if (rootDirs.size() == 0) {
			finish();
			return;
		}
		// Must exist before initViews, because the adapter built there reads this list for its
		// count and rows.
		files = new ArrayList<BigFileItem>();
		
		searchParams = new SearchOptions();
		
		initViews();
		initScrollListener();
		
		// No search runs until the user picks a mode; the liveness check stops a late dialog
		// result from starting a task on a dead activity.
		SearchModeSelectionDialog.instance.show(this, new ResultCallback<SearchModeSelectionDialog.SearchMode>() {
			
			@Override
			public void run(SearchModeSelectionDialog.SearchMode result) {
				if (ActivityUtils.isActivityAlive(FindZeroByteFileActivity.this)) {
					searchMode = result;
					startSearch();
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any task still running so its callback does not act on a destroyed activity.
		if (searchTask != null) {
			searchTask.stopTask();
		}
		if (selectPopup != null) {
			selectPopup.dismiss();
			selectPopup = null;
		}
	}
	
	public SwipeRefreshLayout getRefreshLayout() {
		return refreshLayout;
	}
	
	private void initViews() {
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshView);
		listView = (ListView) findViewById(R.id.listView);
		
		adapter = new FileListAdapter();
		listView.setAdapter(adapter);
		
		emptyTv = (TextView) findViewById(R.id.emptyTv);
		
		refreshListBtn = (ImageButton) findViewById(R.id.refreshListBtn);
		deleteListBtn = (ImageButton) findViewById(R.id.deleteListBtn);
		selectListBtn = (ImageButton) findViewById(R.id.selectListBtn);
		fab = (FloatingActionButton) findViewById(R.id.fab);
		// Stays hidden until a search result arrives, so the sort dialog cannot be opened on an
		// empty list.
		fab.setVisibility(View.INVISIBLE);
		
		refreshListBtn.setOnClickListener(this);
		deleteListBtn.setOnClickListener(this);
		selectListBtn.setOnClickListener(this);
		fab.setOnClickListener(this);
		
		listView.setEmptyView(emptyTv);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				System.out.print(position);
				final BigFileItem item = (BigFileItem) adapter.getItem(position);
				// Rows whose file has vanished since the search ignore taps.
				if (item != null && item.file.exists()) {
					// While the action mode is open, a tap only toggles selection and updates the
					// "selected/total" title instead of opening the dialog.
					if (actionMode != null) {
						item.checked = !item.checked;
						adapter.notifyDataSetChanged();
						int count = adapter.countSelected();
						updateActionTitle(count);
						return;
					}
				
					FileOpenDeleteConfirmDialog confirmDialog = new FileOpenDeleteConfirmDialog(FindZeroByteFileActivity.this);
					confirmDialog.setFileName(item.getName());
					// The dialog shows the containing folder when there is one; for a file with no
					// parent it falls back to the item's own path.
					if (item.file.getParentFile() != null) {
						confirmDialog.setFilePath(item.file.getParentFile().getAbsolutePath());
					} else {
						confirmDialog.setFilePath(item.getPath());
					}
					confirmDialog.setFileSize(item.getSizeText());
					confirmDialog.hideOpenButton();
					confirmDialog.setOnOptionSelectedListener(new FileOpenDeleteConfirmDialog.OptionSelectListener() {
						
						@Override
						public void onOptionSelected(int option) {
							// Deletion runs only for option 2, and the single path goes through
							// the same two-step flow as a batch delete.
							if (1 != option && 2 == option) {
								ArrayList<String> targets = new ArrayList<String>();
								targets.add(item.getPath());
								deleteFiles(targets);
							}
						}
					});
					confirmDialog.show();
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final BigFileItem item = (BigFileItem) adapter.getItem(position);
				if (item != null && item.file.exists()) {
					// A long press toggles the row and opens the action mode if needed, so the
					// next plain taps keep toggling selection.
					item.checked = !item.checked;
					
					//enter action mode
					if (actionMode == null) {
						enterActionMode();
					}
					adapter.notifyDataSetChanged();
					if (adapter != null) {
						updateActionTitle(adapter.countSelected());
					}
				}
				
				// Returning true consumes the long press, so the plain click listener does not
				// fire as well.
				return true;
			}
		});
		refreshLayout.setOnRefreshListener(this);
	}
	
	private void initScrollListener() {
		thumbnailLoader = IconSet.create(this);

		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes the action mode and clears the selection; only a second press leaves
		// the activity.
		if (finishActionMode()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (refreshListBtn == v) {
			startSearch();
		} else if (deleteListBtn == v) {
			confirmDeleteSelected();
		} else if (selectListBtn == v) {
			showSelectPopup();
		} else if (fab == v) {
			showSortDialog();
		}
	}
	
	/**
	 * Collects the checked paths and a newline-separated list of their names for the dialog. For
	 * example, two checked files a and b give the content "a\nb\n" and the sub message "…: 2".
	 */
	private void confirmDeleteSelected() {
		StringBuilder sb = new StringBuilder();
		ArrayList<String> targets = new ArrayList<String>();
		for (BigFileItem item : files) {
			if (item.checked) {
				targets.add(item.getPath());
				sb.append(item.getName() + "\n");
			}
		}
		if (targets.size() == 0) {
			Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}
			
		FileDeleteConfirmDialog confirmDialog = new FileDeleteConfirmDialog(this);
		confirmDialog.setTitleText(getString(R.string.popup_menitem_delete));
		confirmDialog.setMessage(getString(R.string.explorer_confirm_delete_msg));
		confirmDialog.setContentMessage(sb.toString());
		confirmDialog.setSubMessage(getString(R.string.total_cnt) + ": " + targets.size());
		confirmDialog.setOnOkListener(new Runnable() {
			
			@Override
			public void run() {
				// The confirm callback can arrive after the activity started finishing, in which
				// case nothing is deleted.
				if (isFinishing()) {
					return;
				}
				deleteFiles(targets);
			}
		});
		confirmDialog.show();
	}
	
	/**
	 * Deletion has two stages: DeleteConfirmDialog gets the paths, and only if its callback
	 * reports confirmed true does the progress dialog start.
	 */
	private void deleteFiles(final ArrayList<String> targets) {
		if (targets.size() > 0) {
			BiCallback afterDeleteCallback = new BiCallback() {

				@Override
				public void onResult(Object confirmed, Object useTrashCan) {
					onConfirmResult((Boolean) confirmed, (Boolean) useTrashCan);
				}
				
				public void onConfirmResult(Boolean confirmed, Boolean useTrashCan) {
					// A null or false confirmation cancels the delete; the trash-can flag is
					// received but not used here.
					if (confirmed == null || !confirmed) {
						return;
					}
					
					if (targets.size() == 0) {
						return;
					}
					
					CmdProgressDialog.createAndShow(FindZeroByteFileActivity.this,
							3, getString(R.string.delete_job), "", targets, new ResultCallback<Boolean>() {
								
								@Override
								public void run(Boolean result) {
									// Drops every row whose file no longer exists, whatever the
									// result says. Stepping i back after a removal keeps the next
									// element from being skipped. For [a,b,c] with a and b gone:
									// i=0 removes a and steps back, i=0 removes b, i=0 keeps c,
									// then the loop ends at i=1.
									for (int i = 0; i < files.size(); i++) {
										File file = files.get(i).file;
										if (!file.exists()) {
											files.remove(i);
											i--;
										}
									}
									adapter.markDirty(true);
									adapter.notifyDataSetChanged();
								}
							});
				}
			};
			
			DeleteConfirmDialog dialog = new DeleteConfirmDialog(this, false, afterDeleteCallback);
			dialog.setFiles(targets);
			dialog.showConfirmDialog();
		} else {
			Toasts.showToastDuration(FindZeroByteFileActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onRefresh() {
		startSearch();
	}
	
	/**
	 * Returns whether an action mode was actually closed, which lets onBackPressed decide whether
	 * to consume the key. The selection is cleared along with it.
	 */
	private boolean finishActionMode() {
		boolean finished = false;
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
			if (adapter != null) {
				adapter.deselectAll();
			}
			finished = true;
		}
		return finished;
	}
	
	protected void enterActionMode() {
		if (actionMode == null) {
			// The mode has no menu items. onCreateActionMode returns true so the bar is shown, and
			// onDestroyActionMode clears the field and selection when the user closes the bar
			// themselves.
			actionMode = startSupportActionMode(new ActionMode.Callback() {
				
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}
				
				@Override
				public void onDestroyActionMode(ActionMode mode) {
					actionMode = null;
					if (adapter != null) {
						adapter.deselectAll();
					}
				}
				
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					return true;
				}
				
				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					return false;
				}
			});
		}
		
		if (adapter != null) {
			updateActionTitle(adapter.countSelected());
		}
	}
	
	/**
	 * The title is "selected/total" over all rows, e.g. 3 checked of 12 gives "3/12". It does
	 * nothing when no action mode is open.
	 */
	private void updateActionTitle(int selectedCnt) {
		if (actionMode != null) {
			if (adapter != null) {
				int fileCount = adapter.getCount();
				actionMode.setTitle(selectedCnt + "/" + fileCount);
			} else {
				actionMode.setTitle("");
			}
		}
	}
	
	/**
	 * Adapter class for file list.
	 */
	class FileListAdapter extends BaseAdapter implements View.OnClickListener {

		
		/**
		 * Set after bulk changes to the list; the next getCount clears it and sends one extra
		 * change notification.
		 */
		private AtomicBoolean dirty = new AtomicBoolean(false);
		
		public void deselectAll() {
			// Clears the flag on every row, not only the visible ones.
			for (BigFileItem f : files) {
				f.checked = false;
			}
			markDirty(true);
			notifyDataSetChanged();
		}
		
		public int countSelected() {
			int cnt = 0;
			for (BigFileItem f : files) {
				if (f.checked) {
					++cnt;
				}
			}
			return cnt;
		}
		
		public void selectAll() {
			for (BigFileItem f : files) {
				f.checked = true;;
			}
			markDirty(true);
			notifyDataSetChanged();
		}
		
		public void markDirty(boolean b) {
			this.dirty.set(b);
		}

		@Override
		public int getCount() {
			if (dirty.get()) {
				dirty.set(false);
				notifyDataSetChanged();
			}
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			if (position >= 0 && position < files.size()) {
				return files.get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup view = null;
			ViewHolder viewHolder = null;
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = (ViewGroup) vi.inflate(R.layout.sdopt_find_large_file_list, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.checkBox = (CheckBox) view.findViewById(R.id.fileSelChk);
				viewHolder.iconView = (ImageView) view.findViewById(R.id.fileIconIv);
				viewHolder.nameView = (TextView) view.findViewById(R.id.fileNameTv);
				viewHolder.pathView = (TextView) view.findViewById(R.id.filePathTv);
				viewHolder.sizeView = (TextView) view.findViewById(R.id.fileSizeTv);
				viewHolder.sizeView.setVisibility(View.GONE);
				viewHolder.dateView = (TextView) view.findViewById(R.id.fileDateTv);
				view.setTag(viewHolder);
			} else {
				view = (ViewGroup) convertView;
				viewHolder = (ViewHolder) view.getTag();
			}
			BigFileItem item = (BigFileItem) getItem(position);
			if (item != null) {
				// The position in the tag is how onClick finds the item again, since the recycled
				// checkbox gets a fresh tag on each bind.
				viewHolder.checkBox.setTag(position);
				viewHolder.checkBox.setOnClickListener(this);
				viewHolder.nameView.setText(item.getName());
				if (item.file.getParentFile() != null) {
					viewHolder.pathView.setText(item.file.getParentFile().getAbsolutePath());
				}
				viewHolder.checkBox.setChecked(item.checked);
				if (item.checked) {
					// Checked rows get a translucent gray background; each bind resets it, so
					// recycled views never keep a stale tint.
					view.setBackgroundColor(0x80CCCCCC);
				} else {
					view.setBackgroundColor(Color.TRANSPARENT);
				}
				viewHolder.dateView.setText(item.getDateText());

				// Entry type 1 gets an icon chosen by file type, type 2 the folder icon, and any
				// other value the unknown icon.
				if (item.getEntryType() == 1) {
					thumbnailLoader.showIcon(viewHolder.iconView, item.getFileType());
				} else if (item.getEntryType() == 2) {
					viewHolder.iconView.setImageDrawable(thumbnailLoader.folderIcon);
				} else {
					viewHolder.iconView.setImageDrawable(thumbnailLoader.unknownIcon);
				}
			}
			return view;
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.fileSelChk) {
				final Object tag = v.getTag();
				if (tag != null && tag instanceof Integer) {
					final BigFileItem item = (BigFileItem) getItem((Integer)tag);
					if (item != null) {
						// The item copies the checkbox state. The action mode opens on the first
						// selection and closes when the count drops back to zero, so its presence
						// matches "anything selected".
						item.checked = ((CheckBox)v).isChecked();
						int selectedCnt = countSelected();
						if (selectedCnt > 0) {
							if (actionMode == null) {
								enterActionMode();
							}
						} else {
							if (actionMode != null) {
								finishActionMode();
							}
						}
						updateActionTitle(selectedCnt);
						notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * ViewHolder class for FileListAdapter.
	 * 
	 */
	class ViewHolder {
		CheckBox checkBox;
		ImageView iconView;
		TextView nameView;
		TextView pathView;
		TextView dateView;
		TextView sizeView;
	}
	
	/**
	 * Any popup already showing is dismissed first, so only one is open at a time.
	 */
	private void showSelectPopup() {
		if (selectPopup != null) {
			selectPopup.dismiss();
		}
		
		final String titleText = getString(R.string.select);
		String[] itemTexts = new String[] {
				getString(R.string.menu_item_selectall),
				getString(R.string.menu_item_deselectall),
				};
		int[] itemIcons = new int[] {
				R.drawable.ic_select_all_black_36,
				R.drawable.ic_deselect_black_36
		};
		
		selectPopup = new ListPopup(FindZeroByteFileActivity.this, R.layout.sdopt_find_large_file_select_popup, R.layout.sdopt_find_large_file_select_popup_item);
		selectPopup.setItems(itemTexts, itemIcons, new ResultListener() {

			@Override
			public void accept(Object result) {
				// The popup closes before acting. Index 0 selects all rows and opens the action
				// mode; index 1 clears all rows and closes it.
				selectPopup.dismiss();
				selectPopup = null;
				switch ((Integer) result) {
					case 0: { //select all
						adapter.selectAll();
						int selectedCnt = adapter.countSelected();
						enterActionMode();
						updateActionTitle(selectedCnt);
						break;
					}
					case 1: { //deselect all
						for (BigFileItem f : files) {
							f.checked = false;
						}
						adapter.markDirty(true);
						adapter.notifyDataSetChanged();
						// Runs after the flags were already cleared; finishActionMode clears them
						// again through deselectAll. The title call after it has nothing to
						// update, since the mode is null by then.
						finishActionMode();
						updateActionTitle(0);
						break;
					}
				}
			}
		});
		
		selectPopup.showAsDropDown(selectListBtn);
	}
	
	private void showSortDialog() {
		// The size option is hidden, yet sortBy 1 still has a size branch below.
		SortTypeSelectDialog dlg = new SortTypeSelectDialog(this);
		dlg.setTitleText(getString(R.string.sort_type));
		dlg.setOnSortSelectedListener(new SortTypeSelectDialog.SortSelectListener() {

			@Override
			public void onSortSelected(boolean descending, int sortBy) {
				FileSorter fs = null;
				StringBuilder popupMsg = new StringBuilder();
				switch (sortBy) {
				case 1:
					// The sort direction flag passed to the sorter is the negation of descending.
					// Each case also builds the label shown in the info popup.
					fs = FileSorter.create(34, !descending);
					popupMsg.append(String.format("%s (%s)",
							getString(R.string.popup_menitem_sort_size),
							(descending ? getString(R.string.descending) : getString(R.string.ascending))));
					break;
				case 2:
					fs = FileSorter.create(33, !descending);
					popupMsg.append(String.format("%s (%s)",
							getString(R.string.popup_menitem_sort_date),
							(descending ? getString(R.string.descending) : getString(R.string.ascending))));
					break;
				case 3:
					fs = FileSorter.create(32, !descending);
					popupMsg.append(String.format("%s (%s)",
							getString(R.string.popup_menitem_sort_name),
							(descending ? getString(R.string.descending) : getString(R.string.ascending))));
					break;
				case 4:
					fs = FileSorter.create(35, !descending);
					popupMsg.append(String.format("%s (%s)",
							getString(R.string.popup_menitem_sort_type),
							(descending ? getString(R.string.descending) : getString(R.string.ascending))));
					break;
				}
				if (fs != null) {
					if (files != null) {
						try {
							if (popupMsg.length() > 0) {
								// Any pending Crouton messages are cancelled before the sort label
								// is shown. A failure while showing it is only logged and does not
								// stop the sort.
								Crouton.cancelAllCroutons();
								InfoDialogUtil.INSTANCE.show(FindZeroByteFileActivity.this, popupMsg.toString());
							}
						} catch (Exception e) {
							AppLog.logThrowable(e);
						}
						// Sorts the shared list in place, then marks the adapter so the new order
						// is drawn.
						fs.sort(files);
						adapter.markDirty(true);
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
		dlg.setSizeSortHidden(true);
		dlg.show();
	}
	
	private void startSearch() {
		// Any open selection is discarded, since the rows are about to be replaced.
		finishActionMode();
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The preference is stored as a string. A missing key gives 1000, and a value that fails
		// to parse is logged and leaves 1000; for example "500" gives 500, while "abc" keeps 1000.
		int fileCount = 1000;
		try {
			fileCount = Integer.parseInt(pref.getString("sdopt_zero_byte_file_count_for_search", String.valueOf(fileCount)));
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		boolean bProtectedHidden = pref.getBoolean("sdopt_protect_hidden_file", true);
		boolean bProtectedNomedia = pref.getBoolean("sdopt_protect_nomedia_file", true);
		
		// Despite the name, this is the activity's own searchParams object, so its fields are
		// overwritten in place.
		final SearchOptions newSearchParams = this.searchParams;
		newSearchParams.count = fileCount;
		newSearchParams.ratio = 100.0F;
		newSearchParams.protectHidden = bProtectedHidden;
		newSearchParams.protectNoMedia = bProtectedNomedia;

		emptyTv.setVisibility(View.GONE);
		// The previous task is stopped before a new one is built, so two searches never feed the
		// same list. With a null mode the old task is still stopped but no new one starts.
		if (searchTask != null) {
			searchTask.stopTask();
		}
		if (searchMode == null) {
			return;
		}
		switch (searchMode) {
			case FAST: {
				// FAST and DEEP differ only in the task class used; both get the same five search
				// settings and an identical result callback.
				searchTask = new SearchForZeroByteFileAsyncTask2(this, newSearchParams.count, newSearchParams.ratio, newSearchParams.protectHidden, newSearchParams.protectNoMedia, rootDirs, new SingleArgCallback<ArrayList<BigFileItem>>() {

					@Override
					public void accept(ArrayList<BigFileItem> result) {
						onSearchFinished(result);
					}
					
					public void onSearchFinished(ArrayList<BigFileItem> result) {
						// A result that arrives while the activity is finishing is dropped.
						// Otherwise it replaces the rows, shows the fab, and shows the empty text
						// only when nothing was found.
						if (isFinishing()) {
							return;
						}
						files.clear();
						files.addAll(result);
						adapter.markDirty(true);
						adapter.notifyDataSetChanged();
						
						fab.setVisibility(View.VISIBLE);
						if (result.size() > 0)
							emptyTv.setVisibility(View.GONE);
						else
							emptyTv.setVisibility(View.VISIBLE);
					}
				});
				break;
			}
			
			case DEEP: {
				searchTask = new SearchForZeroByteFileAsyncTask(this, newSearchParams.count, newSearchParams.ratio, newSearchParams.protectHidden, newSearchParams.protectNoMedia, rootDirs, new SingleArgCallback<ArrayList<BigFileItem>>() {

					@Override
					public void accept(ArrayList<BigFileItem> result) {
						onSearchFinished(result);
					}
					
					public void onSearchFinished(ArrayList<BigFileItem> result) {
						if (isFinishing()) {
							return;
						}
						files.clear();
						files.addAll(result);
						adapter.markDirty(true);
						adapter.notifyDataSetChanged();
						
						fab.setVisibility(View.VISIBLE);
						if (result.size() > 0)
							emptyTv.setVisibility(View.GONE);
						else
							emptyTv.setVisibility(View.VISIBLE);
					}
				});
				break;
			}
			default:
				return;
		}
		// Reached only after one of the two cases has assigned a new task, since the default
		// branch returns first.
		searchTask.execute();
	}
}
