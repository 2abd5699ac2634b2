/*
 * Lists game world folders found under external storage as an expandable list. Each group is a
 * world whose level.dat yields a LevelName, and its children are key/value lines read from that
 * file plus a marker row drawn as a send button. LoadWorldsTask scans the folders in the
 * background and hands sorted entries to MapListAdapter through setData. SearchTask records
 * matching group positions in searchMatches, which getGroupView highlights and navigateSearch
 * steps through. Selecting rows by long click, checkbox or the select popup opens a support action
 * mode titled with the selected count. Deletion and zip-and-share run through confirmation dialogs
 * and then refreshAfterDelete or ZipExportTask.
 */
package app.board;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import app.bitmapcache.Constants;
import app.delete.DeleteConfirmDialog;
import app.dialog.DialogHelper;
import app.dialog.ShareAppDialog;
import app.level.LevelDataReader;
import app.settings.AppPaths;

import callback.BiCallback;
import callback.ResultCallback;

import file.browser.FileEntry;

import listener.ResultListener;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog;
import org.test.flashtest.customview.CustomBaseExpandableListAdapter;
import org.test.flashtest.minecraft.MineCraftUtilMainActivity;
import org.test.flashtest.sdcardcleaner.dialog.FileDeleteConfirmDialog;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

import popup.ListPopup;

/**
 * Also serves as the click listener for the toolbar, search and progress-cancel views wired in
 * onCreateView, and onClick dispatches by comparing the clicked view against each bound field.
 */
public class InstalledMapFragment extends BaseMenuFragment
		implements OnClickListener {

	/**
	 * Refresh stops the previous load before starting a new one, so one scan at a time feeds the
	 * adapter.
	 */
	private LoadWorldsTask loadWorldsTask;
	/**
	 * Replaced on each send confirmation; the previous export is stopped before the new one
	 * starts.
	 */
	private ZipExportTask zipExportTask;
	/**
	 * Current search; navigateSearch compares its query with the edit text to decide whether
	 * finished results still apply.
	 */
	private SearchTask searchTask;
	/**
	 * Non-null while selection mode is shown; cleared both by finishActionMode and by the
	 * callback's onDestroyActionMode.
	 */
	private ActionMode actionMode;
	private MapListAdapter adapter;
	/**
	 * Kept so a second tap on the select button dismisses the earlier popup before a new one is
	 * shown.
	 */
	private ListPopup selectPopup;

	private ExpandableListView listView;
	private TextView emptyView;
	private ViewGroup progressLayout;
	private ViewGroup searchLayout;
	/** a search icon */
	private ImageView searchIcon;
	/** filter edit text */
	private EditText searchEdit;
	/** delete the text of the filter edit text icon */
	private ImageView clearFilterIcon;
	private TextView progressText;
	private ImageView progressCancelIcon;

	private ImageButton refreshButton, deleteButton, selectButton;
	private ImageButton forwardButton;
	private ImageButton backwardButton;
	private ImageButton closeButton;

	/**
	 * A folder counts as a world only when it directly holds a regular file with this name.
	 */
	private final String levelFileName = "level.dat";
	/**
	 * Sentinel child string appended after each world's info lines; getChildView shows a send
	 * button instead of text when it meets this value.
	 */
	private final String sendMarker = "Show_Send_Button";

	/**
	 * Set by SearchTask.onSearchFinished; while true, navigateSearch cycles through the existing
	 * matches instead of searching again.
	 */
	private boolean searchDone = false;
	/**
	 * Index into searchMatches of the match last scrolled to.
	 */
	private int searchIndex = 0;
	/**
	 * Group positions whose folder name contains the query; filled by SearchTask and read by
	 * getGroupView for highlighting. Vector methods are synchronized, and the list is appended in
	 * doInBackground and read on the UI thread.
	 */
	private Vector<Integer> searchMatches = new Vector<Integer>();
	/**
	 * Last query handed to a search; the text watcher compares new text against it, so setting
	 * identical text does not restart the search.
	 */
	private String searchText = "";

	//////////////////////////////////////////////////////////////////////////////////////////////////////

	private void navigateSearch(String searchText, boolean forward) {
		// Starts a fresh search when no finished one exists for this text, and otherwise moves
		// through the matches with wraparound. With 3 matches and searchIndex 2, forward gives 0;
		// with searchIndex 0, backward gives 2.
		try {
			// A different query invalidates the finished results, so the branch below restarts the
			// search.
			if (searchTask != null && searchTask.getQuery().equals(searchText) == false) {
				searchDone = false;
			}
			if (searchDone == false) {
				if (searchTask != null) {
					searchTask.stopTask();
				}

				// With empty text the running task is stopped and no new one starts.
				this.searchText = searchText;
				if (searchText.length() > 0) {
					searchMatches.clear();
					searchTask = new SearchTask();
					searchTask.startTask(searchText);
				}
			} else {
				if (forward) {
					if ((searchIndex + 1) >= searchMatches.size()) {
						searchIndex = 0;
					} else {
						searchIndex++;
					}
				} else {
					if ((searchIndex - 1) < 0) {
						searchIndex = searchMatches.size() - 1;
					} else {
						searchIndex--;
					}
				}
				// The guard also covers an empty match list, where backward stepping sets
				// searchIndex to -1 (0 - 1 < 0 gives size - 1 = -1).
				if (searchMatches.size() > 0 && searchMatches.size() > searchIndex) {
					// Redraws first so the highlights are current, then scrolls the list to the
					// chosen group position.
					adapter.notifyDataSetChanged();
					listView.setSelection(searchMatches.get(searchIndex));
				}
			}
		} catch (Exception e) {
			// Any failure drops the done flag, so the next press searches again.
			AppLog.logThrowable(e);
			searchDone = false;
		}
	}

	/**
	 * Called by the text watcher on every change, and always restarts from scratch. Unlike
	 * navigateSearch, empty text here clears the matches and redraws to remove the highlights.
	 */
	private void startSearch(String searchText) {
		try {
			if (searchTask != null) {
				searchTask.stopTask();
			}
			searchDone = false;
			this.searchText = searchText;
			if (searchText.length() > 0) {
				searchMatches.clear();
				searchTask = new SearchTask();
				searchTask.startTask(searchText);
			} else {
				searchMatches.clear();
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Offers select all and deselect all as a drop-down under the select button; row 0 maps to
	 * select all and row 1 to deselect all.
	 */
	private void showSelectPopup() {
		if (selectPopup != null) {
			selectPopup.dismiss();
		}
		String title = getString(R.string.select);
		String[] items = {
				getString(R.string.menu_item_selectall),
				getString(R.string.menu_item_deselectall)
		};
		int[] imageResIds = {
				R.drawable.ic_select_all_black_36,
				R.drawable.ic_deselect_black_36
		};
		selectPopup = new ListPopup(getActivity(),
				R.layout.sdopt_find_large_file_select_popup,
				R.layout.sdopt_find_large_file_select_popup_item);
		selectPopup.setItems(items, imageResIds, new ResultListener() {
			@Override
			public void accept(Object which) {
				// The cast assumes the popup reports the tapped row as an Integer index.
				handleSelection((Integer) which);
			}

			public void handleSelection(Integer which) {
				// The popup is released before acting, so a later showSelectPopup does not dismiss
				// a stale one.
				selectPopup.dismiss();
				selectPopup = null;
				switch (which) {
					// Selecting all enters selection mode, and deselecting all leaves it; false is
					// passed below because deselectAll has already run.
					case 0:
						adapter.selectAll();
						startActionMode();
						break;
					case 1:
						adapter.deselectAll();
						finishActionMode(false);
						break;
				}
			}
		});
		selectPopup.showAsDropDown(selectButton);
	}

	/**
	 * Shows "selected/total": 2 selected out of 5 groups gives "2/5". Does nothing while no action
	 * mode is open.
	 */
	private void updateActionModeTitle(int selectCnt) {
		if (actionMode != null) {
			if (adapter != null) {
				actionMode.setTitle(selectCnt + "/" + adapter.groupSize());
			} else {
				actionMode.setTitle("");
			}
		}
	}

	/**
	 * Builds a one-attachment list and a message naming the file, then opens the share dialog. A
	 * null or non-regular file only shows the no-selection toast. isZipFile picks the dialog title
	 * and is also passed to ShareAppDialog.
	 */
	private void shareFile(File f, boolean isZipFile) {
		ArrayList<File> arrAttachedFile = new ArrayList<File>();

		String sendToTitle;
		if (isZipFile) {
			sendToTitle = getString(R.string.popup_menitem_sendto_all);
		} else {
			sendToTitle = getString(R.string.popup_menitem_sendto);
		}

		StringBuilder fileListSb = new StringBuilder();
		fileListSb.append(getString(R.string.msg_sendall_selected_files));
		fileListSb.append("\n");

		if (f != null && f.isFile()) {
			fileListSb.append(f.getName() + "\n");
			arrAttachedFile.add(f);
		}

		if (arrAttachedFile.size() == 0) {
			Toasts.showToastDuration(getActivity(), getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		ShareAppDialog dlg = new ShareAppDialog(getActivity(), arrAttachedFile, isZipFile);
		dlg.showDialog(sendToTitle, fileListSb.toString());
	}

	/**
	 * Asks through DeleteConfirmDialog whether to delete and whether to use the trash, then runs
	 * either the trash-can or the command progress dialog; both paths end in refreshAfterDelete.
	 * An empty list only shows a toast.
	 */
	private void deleteFiles(final ArrayList<String> fileList) {
		if (fileList.size() > 0) {
			DeleteConfirmDialog delDlg = new DeleteConfirmDialog(getActivity(), new BiCallback<Boolean, Boolean>() {
				@Override
				public void onResult(Boolean ok, Boolean trash) {
					handleDelete(ok, trash);
				}

				public void handleDelete(Boolean ok, Boolean trash) {
					if (ok != null && ok) {
						// The dialog result may arrive after the fragment's views are gone, so
						// nothing is started in that case.
						if (isFragmentGone()) {
							return;
						}
						if (fileList.size() == 0) {
							return;
						}

						// A trash answer of true converts the paths to File objects for the
						// trash-can dialog; any other value sends the paths to CmdProgressDialog
						// under the delete job title.
						if (trash != null && trash) {
							File[] files = new File[fileList.size()];
							for (int i = 0; i < fileList.size(); i++) {
								files[i] = new File(fileList.get(i));
							}
							MoveTrashCanProgressDialog.showDialog(getActivity(),
									getString(R.string.to_trash_job), files,
									new ResultCallback<Boolean>() {
										public void onDeleted(Boolean deleted) {
											// Only a confirmed move refreshes the list on this
											// path.
											if (deleted != null && deleted) {
												// update adapter data.
												refreshAfterDelete(deleted);
											}
										}

										@Override
										public void run(Boolean result) {
											onDeleted(result);
										}
									});
						} else {
							// Unlike the trash path, this refresh runs whatever the result,
							// because refreshAfterDelete checks each entry against the disk.
							CmdProgressDialog.createAndShow(getActivity(),
									3, getString(R.string.delete_job), "", fileList,
									new ResultCallback<Boolean>() {
										public void onDeleted(Boolean deleted) {
											refreshAfterDelete(deleted);
										}

										@Override
										public void run(Boolean result) {
											onDeleted(result);
										}
									});
						}
					}
				}
			});
			delDlg.setFiles(fileList);
			delDlg.showConfirmDialog();
		} else {
			Toasts.showToastDuration(getActivity(), getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Drops groups whose file no longer exists on disk and counts the selected survivors for the
	 * action mode title. Entries reporting isDirectory are neither removed nor counted.
	 */
	private void refreshAfterDelete(Boolean deleted) {
		int selectCount = 0;
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			FileEntry fInfo = adapter.getGroup(i);
			if (fInfo == null || fInfo.isDirectory()) {
				continue;
			}

			if (!fInfo.getFile().exists()) {
				// removeGroup also drops the matching child list, so groups and children stay
				// aligned by index.
				adapter.removeGroup(i);
				// because of removing an item
				i--;
			} else {
				if (fInfo.isSelected()) {
					selectCount++;
				}
			}
		}
		try {
			// Marking the adapter dirty makes its next getGroupCount call notify once more.
			adapter.setDirty(true);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		updateActionModeTitle(selectCount);
	}

	/**
	 * Collects the absolute paths of selected entries, skipping those reporting isDirectory, and
	 * shows their names with a total in a first confirmation. OK leads to deleteFiles, which asks
	 * again about the trash.
	 */
	private void confirmDeleteSelected() {
		StringBuilder sbFileNames = new StringBuilder();
		final ArrayList<String> fileList = new ArrayList<String>();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			FileEntry fInfo = adapter.getGroup(i);
			if (fInfo == null || fInfo.isDirectory()) {
				continue;
			}

			if (fInfo.isSelected()) {
				fileList.add(fInfo.getFile().getAbsolutePath());
				sbFileNames.append(fInfo.getFile().getName() + "\n");
			}
		}
		// With nothing selected, no dialog is shown.
		if (fileList.size() == 0) {
			Toasts.showToastDuration(getContext(), getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		FileDeleteConfirmDialog confirmDlg = new FileDeleteConfirmDialog(getActivity());
		confirmDlg.setTitleText(getString(R.string.popup_menitem_delete));
		confirmDlg.setMessage(getString(R.string.explorer_confirm_delete_msg));
		confirmDlg.setContentMessage(sbFileNames.toString());
		confirmDlg.setSubMessage(getString(R.string.total_cnt) + ": " + fileList.size());
		confirmDlg.setOnOkListener(new Runnable() {
			public void run() {
				if (isFragmentGone()) {
					return;
				}
				deleteFiles(fileList);
			}
		});
		confirmDlg.show();
	}

	/**
	 * Returns whether a mode was open, which isBackHandled uses to consume the back press.
	 * Deselection is applied only when a mode existed.
	 */
	private boolean finishActionMode(boolean deselect) {
		if (actionMode != null) {
			actionMode.finish();
			// Cleared here as well as in onDestroyActionMode, so a second call returns false.
			actionMode = null;
			if (deselect) {
				if (adapter != null) {
					adapter.deselectAll();
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * close filter field
	 */
	public void closeSearch() {
		// adapter is null until onCreateView has run, and that is also where the search views are
		// bound.
		if (adapter == null) {
			return;
		}
		searchLayout.setVisibility(View.GONE);
		KeyboardUtils.hideKeyboardForView(getActivity(), searchEdit);
		searchDone = false;
		if (searchTask != null) {
			searchTask.stopTask();
		}
		searchMatches.clear();
		adapter.notifyDataSetChanged();
		// searchText is emptied before the edit text is, so the watcher sees equal text and starts
		// no new search.
		this.searchText = "";
		searchEdit.setText("");
		KeyboardUtils.hideKeyboardForView(getActivity(), searchEdit);
	}

	/**
	 * check whether the filter layout is visible or not
	 */
	public boolean isSearchVisible() {
		// Read by the action bar search button to toggle between openSearch and closeSearch.
		return searchLayout.getVisibility() == View.VISIBLE;
	}

	/** open filter field */
	public void openSearch() {
		// The same guard as closeSearch, since the search views are bound alongside the adapter.
		if (adapter == null) {
			return;
		}
		searchLayout.setVisibility(View.VISIBLE);
		KeyboardUtils.showKeyboard(getActivity(), searchEdit, true);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The first scan starts here, after onCreateView has bound the adapter and the progress
		// views the task touches.
		loadWorldsTask = new LoadWorldsTask();
		loadWorldsTask.startTask((Void) null);

		((MineCraftUtilMainActivity) getActivity()).setInstalledMapFragment(this);
	}

	/**
	 * Each branch matches one of the views registered with this listener in onCreateView.
	 */
	@Override
	public void onClick(View view) {
		if (closeButton == view) {
			closeSearch();
		} else if (forwardButton == view) {
			navigateSearch(searchEdit.getEditableText().toString(), true);
		} else if (backwardButton == view) {
			navigateSearch(searchEdit.getEditableText().toString(), false);
		} else if (clearFilterIcon == view) {
			// Clearing stops the search and drops the done flag. The emptied text then reaches
			// startSearch through the watcher, which clears the matches and highlights.
			searchDone = false;
			if (searchTask != null) {
				searchTask.stopTask();
			}
			searchEdit.setText("");
		} else if (refreshButton == view) {
			// Refresh leaves selection mode and clears selections before reloading, because the
			// reload replaces every entry.
			finishActionMode(true);

			if (loadWorldsTask != null) {
				loadWorldsTask.stopTask();
			}
			loadWorldsTask = new LoadWorldsTask();
			loadWorldsTask.startTask((Void) null);
		} else if (deleteButton == view) {
			confirmDeleteSelected();
		} else if (selectButton == view) {
			showSelectPopup();
		} else if (progressCancelIcon == view) {
			// The cancel icon stops only the load; stopTask also hides the progress layout.
			if (loadWorldsTask != null) {
				loadWorldsTask.stopTask();
			}
		}
	}

	/**
	 * Adds the menu resource and replaces the search item's view with a custom layout whose button
	 * toggles the search bar.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.menu_for_actionbar_minecraftmap, menu);
		optionsMenu = menu;

		MenuItem item = menu.findItem(R.id.action_layout);
		View parentView = LayoutInflater.from(getContext()).inflate(
				R.layout.mine_craft_util_actionbar, null);
		item.setActionView(parentView);

		parentView.findViewById(R.id.btn_search).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isFragmentGone()) {
					return;
				}
				if (!isSearchVisible()) {
					openSearch();
				} else {
					closeSearch();
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without this flag onCreateOptionsMenu would not be called for this fragment.
		setHasOptionsMenu(true);

		View v = inflater.inflate(R.layout.mine_craft_util_map_frag, container, false);

		listView = (ExpandableListView) v.findViewById(R.id.mapFileList);
		emptyView = (TextView) v.findViewById(R.id.emptyTv);
		// The empty view shows whenever the adapter reports no groups.
		listView.setEmptyView(emptyView);
		progressLayout = (ViewGroup) v.findViewById(R.id.progressStatusLayout);
		progressText = (TextView) v.findViewById(R.id.progressStatusTv);
		progressCancelIcon = (ImageView) v.findViewById(R.id.progressStatusCancelIv);
		progressCancelIcon.setOnClickListener(this);

		refreshButton = (ImageButton) v.findViewById(R.id.refreshListBtn);
		deleteButton = (ImageButton) v.findViewById(R.id.deleteListBtn);
		selectButton = (ImageButton) v.findViewById(R.id.selectListBtn);
		refreshButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		selectButton.setOnClickListener(this);

		searchLayout = (ViewGroup) v.findViewById(R.id.searchLayout);
		searchIcon = (ImageView) v.findViewById(R.id.searchIconIv);
		searchEdit = (EditText) v.findViewById(R.id.edtSearchWord);
		clearFilterIcon = (ImageView) v.findViewById(R.id.filterDelIv);
		clearFilterIcon.setOnClickListener(this);
		forwardButton = (ImageButton) v.findViewById(R.id.btnForward);
		forwardButton.setOnClickListener(this);
		backwardButton = (ImageButton) v.findViewById(R.id.btnBackward);
		backwardButton.setOnClickListener(this);
		closeButton = (ImageButton) v.findViewById(R.id.btnClose);
		closeButton.setOnClickListener(this);

		adapter = new MapListAdapter(getActivity());
		listView.setAdapter(adapter);
		// The footer adds 60dp of blank space below the last row.
		LinearLayout footer = new LinearLayout(listView.getContext());
		footer.setOrientation(LinearLayout.VERTICAL);
		footer.addView(new View(listView.getContext()), ViewGroup.LayoutParams.MATCH_PARENT, (int) DensityUtil.dpToPx(listView.getContext(), 60));
		listView.addFooterView(footer);

		// Child clicks are consumed and do nothing; sending goes through the button inside the
		// child row.
		listView.setOnChildClickListener(new OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				return true;
			}
		});

		// Group taps toggle selection only while selection mode is open. Otherwise false lets the
		// list expand or collapse the group as usual.
		listView.setOnGroupClickListener(new OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				if (adapter != null) {
					if (groupPosition < 0 || groupPosition >= adapter.getGroupCount()) {
						return false;
					}

					FileEntry fInfo = adapter.getGroup(groupPosition);
					if (fInfo != null && actionMode != null) {
						fInfo.setSelected(!fInfo.isSelected());
						adapter.notifyDataSetChanged();
						int selectCount = adapter.selectedCount();
						updateActionModeTitle(selectCount);
						return true;
					}
				}
				return false;
			}
		});

		// Only ids that decode to a group type are handled, with the group index taken from the
		// same id. A long press toggles that entry and opens selection mode if needed.
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
				if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
					int groupPos = ExpandableListView.getPackedPositionGroup(id);
					if (adapter != null) {
						if (groupPos < 0 || groupPos >= adapter.getGroupCount()) {
							return false;
						}
						FileEntry fInfo = adapter.getGroup(groupPos);
						if (fInfo != null) {
							fInfo.setSelected(!fInfo.isSelected());

							if (actionMode == null) {
								startActionMode();
							}
							adapter.notifyDataSetChanged();
							updateActionModeTitle(adapter.selectedCount());

							return true;
						}
					}
				}
				return false;
			}
		});

		// Removes the expand/collapse arrow drawn beside each group.
		listView.setGroupIndicator(null);

		// The keyboard search action behaves like the forward button.
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEdit.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					forwardButton.performClick();
					return true;
				}
				return false;
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String newText = s.toString();
				if (!searchText.equals(newText)) {
					startSearch(newText);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		return v;
	}

	/**
	 * All three background tasks are stopped before the views they update are released.
	 */
	@Override
	public void onDestroyView() {
		if (loadWorldsTask != null) {
			loadWorldsTask.stopTask();
		}

		if (zipExportTask != null) {
			zipExportTask.stopTask();
		}

		if (searchTask != null) {
			searchTask.stopTask();
		}
		super.onDestroyView();
	}

	/**
	 * Back first closes selection mode and clears selections, and is consumed only when a mode was
	 * open.
	 */
	@Override
	public boolean isBackHandled() {
		if (finishActionMode(true)) {
			return true;
		}
		return false;
	}

	/**
	 * Any menu choice leaves selection mode and clears the selections.
	 */
	@Override
	public void onMenuSelected(int menuId) {
		finishActionMode(true);
	}

	/**
	 * Creates the support action mode once; later calls only refresh its title. The callback adds
	 * no menu items, so the mode only carries the count title.
	 */
	protected void startActionMode() {
		if (actionMode == null) {
			actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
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
					// Runs however the mode ends, so selections never outlive the mode.
					actionMode = null;
					if (adapter != null) {
						adapter.deselectAll();
					}
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}
			});
		}

		// The title shows the current count even when the mode already existed.
		if (adapter != null) {
			updateActionModeTitle(adapter.selectedCount());
		}
	}

	/////////////////////////////////////////////////////////////

	class ZipExportTask extends CommonTask<Void, Void, Void> {

		/**
		 * Folder to archive; doInBackground does nothing unless it is an existing directory.
		 */
		private File sourceDir;
		/**
		 * Set in the background and read in onPostExecute to decide whether to share.
		 */
		private File zipFile;
		/**
		 * Set by stopTask and at the end of onPostExecute, so stopTask on a finished task no
		 * longer touches the dialog or the progress bar.
		 */
		private boolean stopped = false;
		/**
		 * A ZipException without a message still sets failed but shows no toast.
		 */
		private boolean failed = false;
		private String errorMessage;
		private ProgressDialog progressDialog;

		public ZipExportTask(File sourceDir) {
			this.sourceDir = sourceDir;
		}

		/**
		 * True once stopTask ran or the task reports itself cancelled.
		 */
		private boolean isStopped() {
			return stopped || isCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A task stopped before it starts shows no dialog.
			if (isStopped()) {
				return;
			}

			if (isFragmentGone()) {
				return;
			}

			getActivity().setProgressBarIndeterminateVisibility(true);

			progressDialog = ProgressDialogs.showProgressDialog(getActivity(), "", getString(R.string.msg_wait_a_moment));
			progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (isFragmentGone()) {
						return;
					}
					// Cancelling the dialog stops the task, so nothing is shared.
					stopTask();
				}
			});
		}

		/**
		 * stopped makes repeated calls harmless. It hides the progress indicator and dialog right
		 * away, then cancels without interruption.
		 */
		public void stopTask() {
			if (stopped == false) {
				getActivity().setProgressBarIndeterminateVisibility(false);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				stopped = true;
				this.cancel(false);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (isStopped()) {
				return null;
			}

			if (sourceDir != null && sourceDir.isDirectory() && sourceDir.exists()) {
				try {
					// The archive goes into the app's temporary folder, created if absent.
					// makeUniqueName picks a name there starting from the folder name plus .zip.
					File targetDir = new File(AppPaths.tempDeleteDir);
					if (!targetDir.exists()) {
						targetDir.mkdirs();
					}
					String fileName = FileUtils2.makeUniqueName(sourceDir.getName() + ".zip", targetDir);

					zipFile = new File(targetDir, fileName);
					ZipFile zipArchive = new ZipFile(zipFile);
					ZipParameters zipParameters = new ZipParameters();
					// deflate method, normal compression level
					zipParameters.setCompressionMethod(8);
					zipParameters.setCompressionLevel(5);
					zipArchive.addFolder(sourceDir, zipParameters);
				} catch (ZipException e) {
					AppLog.logThrowable(e);
					// The error text is kept only when it is non-empty.
					if (StringUtils.isNotEmpty(e.getMessage())) {
						errorMessage = e.getMessage();
					}
					failed = true;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (isFragmentGone()) {
				return;
			}

			// A cancelled task skips onPostExecute; stopTask dismisses its dialog.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// A stop during zipping still dismisses the dialog above but skips the toast and
			// sharing.
			if (isStopped()) {
				return;
			}

			if (failed) {
				if (StringUtils.isNotEmpty(errorMessage)) {
					Toasts.showToastDuration(getActivity(), errorMessage, Toast.LENGTH_SHORT);
				}
			} else {
				// Shares only a non-empty regular file; passing true selects the send-all title in
				// shareFile.
				if (zipFile != null && zipFile.isFile() && zipFile.length() > 0) {
					shareFile(zipFile, true);
				}
			}

			getActivity().setProgressBarIndeterminateVisibility(false);
			// A later stopTask, from a new export or onDestroyView, becomes a no-op.
			stopped = true;
		}
	}

	/**
	 * Keeps groups and children as parallel lists indexed by group position. Ids are those
	 * positions, and selection state lives on each FileEntry.
	 */
	class MapListAdapter extends CustomBaseExpandableListAdapter implements OnClickListener {
		/**
		 * groups.get(i) owns children.get(i); setData and removeGroup change both lists together.
		 */
		private ArrayList<FileEntry> groups = null;
		private ArrayList<ArrayList<String>> children = null;
		private LayoutInflater inflater = null;
		/**
		 * Background applied to rows listed in searchMatches.
		 */
		private final int highlightColor = Constants.selectionColor;
		/**
		 * When set, the next getGroupCount clears it and calls notifyDataSetChanged once more.
		 */
		private AtomicBoolean dirty = new AtomicBoolean(false);

		public MapListAdapter(Context context) {
			super();
			inflater = LayoutInflater.from(context);
			groups = new ArrayList<FileEntry>();
			children = new ArrayList<ArrayList<String>>();
		}

		/**
		 * Clears selection on every entry except those reporting isDirectory, then redraws.
		 */
		public void deselectAll() {
			for (FileEntry minecraftMapInfo : groups) {
				if (minecraftMapInfo.isDirectory()) {
					continue;
				}
				minecraftMapInfo.setSelected(false);
			}
			setDirty(true);
			notifyDataSetChanged();
		}

		/**
		 * Returns null for any out-of-range group or child index instead of throwing.
		 */
		@Override
		public String getChild(int groupPosition, int childPosition) {
			if (groupPosition >= 0 && groupPosition < children.size()) {
				if (childPosition >= 0 && childPosition < children.get(groupPosition).size()) {
					return children.get(groupPosition).get(childPosition);
				}
			}
			return null;
		}

		/**
		 * Returns null for out-of-range positions; callers check for null before use.
		 */
		@Override
		public FileEntry getGroup(int groupPosition) {
			if (groupPosition >= 0 && groupPosition < groups.size()) {
				return groups.get(groupPosition);
			}
			return null;
		}

		/**
		 * Total shown as the denominator of the action mode title.
		 */
		public int groupSize() {
			return getGroupCount();
		}

		/**
		 * Counts selected entries, skipping those reporting isDirectory; 3 selected out of 5
		 * returns 3.
		 */
		public int selectedCount() {
			int selectCount = 0;
			for (FileEntry minecraftMapInfo : groups) {
				if (minecraftMapInfo.isDirectory()) {
					continue;
				}
				if (minecraftMapInfo.isSelected()) {
					selectCount++;
				}
			}
			return selectCount;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Reuses a row through its tagged holder. The send button's tag carries the group
		 * position, so onClick knows which world to zip.
		 */
		@Override
		public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView,
								 ViewGroup parent) {
			ChildViewHolder holder;
			if (convertView == null) {
				holder = new ChildViewHolder();
				convertView = inflater.inflate(R.layout.mine_craft_util_map_installfrag_child_listrow, null);
				holder.infoText = (TextView) convertView.findViewById(R.id.infoTv);
				holder.sendButton = (Button) convertView.findViewById(R.id.sendBtn);
				holder.sendButton.setOnClickListener(this);
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder) convertView.getTag();
			}
			// recycled rows may come from another group
			holder.sendButton.setTag(groupPosition);

			String s = getChild(groupPosition, childPosition);

			// The marker row shows only the send button; every other row shows its key/value text.
			if (sendMarker.equals(s)) {
				holder.infoText.setVisibility(View.GONE);
				holder.sendButton.setVisibility(View.VISIBLE);
			} else {
				holder.sendButton.setVisibility(View.GONE);
				holder.infoText.setVisibility(View.VISIBLE);
				holder.infoText.setText(s);
			}

			return convertView;
		}

		/**
		 * Out-of-range groups report zero children.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			if (groupPosition >= 0 && groupPosition < children.size()) {
				return children.get(groupPosition).size();
			}
			return 0;
		}

		/**
		 * The flag is cleared before notifying, so a getGroupCount triggered by that notify does
		 * not notify again.
		 */
		@Override
		public int getGroupCount() {
			if (dirty.get()) {
				dirty.set(false);
				notifyDataSetChanged();
			}

			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Binds the name, the checkbox and the delete button, tagging both controls with the group
		 * position for onClick.
		 */
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupViewHolder holder;
			if (convertView == null) {
				holder = new GroupViewHolder();
				convertView = inflater.inflate(R.layout.mine_craft_util_map_installfrag_group_listrow, parent, false);
				holder.nameText = (TextView) convertView.findViewById(R.id.nameTv);
				holder.deleteButton = (Button) convertView.findViewById(R.id.deleteBtn);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.fileSelChk);
				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder) convertView.getTag();
			}

			FileEntry minecraftMapInfo = getGroup(groupPosition);
			if (minecraftMapInfo != null) {
				// Entries reporting isHidden get a suffix with the primary-world label.
				String name = minecraftMapInfo.getFile().getName()
						+ (minecraftMapInfo.isHidden() ? "( " + getString(R.string.minecraft_primary) + " )" : "");
				holder.nameText.setText(name);

				holder.checkBox.setChecked(minecraftMapInfo.isSelected());
				holder.checkBox.setOnClickListener(this);
				holder.checkBox.setTag(groupPosition);

				holder.deleteButton.setTag(groupPosition);
				holder.deleteButton.setOnClickListener(this);
			}

			// Rows in searchMatches get the highlight color. Others lose any background, which
			// also clears a highlight left on a recycled row.
			if (searchMatches.contains(groupPosition)) {
				convertView.setBackgroundColor(highlightColor);
			} else {
				if (convertView.getBackground() != null) {
					convertView.setBackgroundDrawable(null);
				}
			}

			return convertView;
		}

		/**
		 * Ids are positions, so they stay stable only until groups are added or removed.
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Removes the children first, then returns the removed group.
		 */
		public FileEntry removeGroup(int index) {
			children.remove(index);
			return groups.remove(index);
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Routes by view id. Delete asks yes/no and then deletes that one world folder; the
		 * checkbox syncs selection and opens or closes selection mode; send asks yes/no and then
		 * zips the folder.
		 */
		public void onClick(View v) {
			if (v.getId() == R.id.deleteBtn) {
				Object objPos = v.getTag();
				if (objPos != null && objPos instanceof Integer) {
					final int groupPosition = (Integer) objPos;
					DialogHelper.showYesNoDialog(getActivity(), getString(R.string.notice_caption),
							getString(R.string.msg_delete_qustion), new ResultCallback<Boolean>() {
								public void onConfirmed(Boolean ok) {
									if (isFragmentGone()) {
										return;
									}
									if (ok != null && ok) {
										// The position is looked up after confirmation, so it
										// resolves to whatever group sits there at that moment.
										FileEntry minecraftMapInfo = getGroup(groupPosition);
										if (minecraftMapInfo != null && minecraftMapInfo.getFile().exists()) {
											ArrayList<String> arrDelFiles = new ArrayList<String>();
											arrDelFiles.add(minecraftMapInfo.getFile().getAbsolutePath());
											deleteFiles(arrDelFiles);
										}
									}
								}

								@Override
								public void run(Boolean result) {
									onConfirmed(result);
								}
							});
				}
			} else if (v.getId() == R.id.fileSelChk) {
				Object objPos = v.getTag();
				if (objPos != null && objPos instanceof Integer) {
					int groupPosition = (Integer) objPos;
					FileEntry minecraftMapInfo = getGroup(groupPosition);
					if (minecraftMapInfo != null) {
						// Takes the checkbox's new checked state rather than toggling, so the
						// entry matches what is shown.
						minecraftMapInfo.setSelected(((CheckBox) v).isChecked());
						int selectCount = adapter.selectedCount();
						if (selectCount > 0) {
							startActionMode();
						} else {
							// Clearing the last checkbox leaves selection mode.
							finishActionMode(true);
						}
						updateActionModeTitle(selectCount);
					}
				}
			} else if (v.getId() == R.id.sendBtn) {
				Object objPos = v.getTag();
				if (objPos != null && objPos instanceof Integer) {
					final int groupPosition = (Integer) objPos;
					DialogHelper.showYesNoDialog(getActivity(), getString(R.string.notice_caption),
							getString(R.string.minecraft_msg_question_send_other_mapwitharchive), new ResultCallback<Boolean>() {
								public void onConfirmed(Boolean ok) {
									if (isFragmentGone()) {
										return;
									}

									if (ok != null && ok) {
										FileEntry minecraftMapInfo = getGroup(groupPosition);
										// Only an existing directory is exported; a running export
										// is stopped and replaced.
										if (minecraftMapInfo != null && minecraftMapInfo.getFile().exists()
												&& minecraftMapInfo.getFile().isDirectory()) {
											if (zipExportTask != null) {
												zipExportTask.stopTask();
											}
											zipExportTask = new ZipExportTask(minecraftMapInfo.getFile());
											zipExportTask.startTask((Void) null);
										}
									}
								}

								@Override
								public void run(Boolean result) {
									onConfirmed(result);
								}
							});
				}
			}
		}

		/**
		 * Marks every entry selected except those reporting isDirectory, then redraws.
		 */
		public void selectAll() {
			for (FileEntry minecraftMapInfo : groups) {
				if (minecraftMapInfo.isDirectory()) {
					continue;
				}
				minecraftMapInfo.setSelected(true);
			}
			setDirty(true);
			notifyDataSetChanged();
		}

		/**
		 * Copies the references into the adapter's own lists, so the caller may clear its lists
		 * afterwards, as LoadWorldsTask does.
		 */
		public void setData(ArrayList<FileEntry> groups, ArrayList<ArrayList<String>> children) {
			this.groups.clear();
			this.children.clear();
			this.groups.addAll(groups);
			this.children.addAll(children);
			notifyDataSetChanged();
		}

		/**
		 * Read and cleared by getGroupCount.
		 */
		public void setDirty(boolean dirty) {
			this.dirty.set(dirty);
		}
	}

	/**
	 * Row views cached on a group row's tag to avoid repeated findViewById.
	 */
	class GroupViewHolder {
		TextView nameText;
		Button deleteButton;
		CheckBox checkBox;
	}

	/**
	 * Row views cached on a child row's tag.
	 */
	class ChildViewHolder {
		TextView infoText;
		Button sendButton;
	}

	/**
	 * Scans the worlds folder in the background and builds one FileEntry with info lines per
	 * readable world. It sorts them and hands them to the adapter in onPostExecute.
	 */
	class LoadWorldsTask extends CommonTask<Void, Void, Void> {
		private boolean stopped = false;
		private final boolean ready = false;
		/**
		 * Set only when storage is not mounted; a non-empty value shows a toast instead of
		 * updating the list.
		 */
		private String errorMsg;
		/**
		 * After sorting, names.get(i) holds the child lines of entries.get(i).
		 */
		private ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
		private ArrayList<ArrayList<String>> names = new ArrayList<ArrayList<String>>();

		LoadWorldsTask() {
			super();
		}

		/**
		 * Returns the fixed worlds folder under external storage. When storage is not mounted it
		 * appends an error text and returns an empty string, which the caller treats as failure.
		 */
		private String getWorldsDirectory(StringBuilder sbErrMsg) {
			String path = "";
			String extStoragaState = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(extStoragaState)) {
				sbErrMsg.append(getString(R.string.error_sdcard));
				return path;
			} else {
				String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
				return rootDir + "/games/com.mojang/minecraftWorlds";
			}
		}

		/**
		 * Turns level data into thirteen "key: value" lines in a fixed order; a missing key gives
		 * "key: null". Each value is cast to String, so a non-string value throws, and the
		 * caller's catch logs it and skips that world.
		 */
		private ArrayList<String> buildWorldInfo(HashMap map) {
			ArrayList<String> list = new ArrayList<String>();

			String key = "GameType";
			String value = (String) map.get(key);
			list.add(key + ": " + value);

			key = "LastPlayed";
			value = (String) map.get(key);
			list.add(key + ": " + value);

			key = "LevelName";
			value = (String) map.get(key);
			list.add(key + ": " + value);

			key = "Platform";
			value = (String) map.get(key);
			list.add(key + ": " + value);

			key = "RandomSeed";
			value = (String) map.get(key);
			list.add(key + ": " + value);

			key = "SizeOnDisk";
			value = (String) map.get(key);
			list.add(key + ": " + value);

			key = "SpawnX";
			value = (String) map.get(key);
			list.add(key + ": " + value);

			key = "SpawnY";
			value = (String) map.get(key);
			list.add(key + ": " + value);

			key = "SpawnZ";
			value = (String) map.get(key);
			list.add(key + ": " + value);

			key = "StorageVersion";
			value = (String) map.get(key);
			list.add(key + ": " + value);

			key = "Time";
			value = (String) map.get(key);
			list.add(key + ": " + value);

			key = "dayCycleStopTime";
			value = (String) map.get(key);
			list.add(key + ": " + value);

			key = "spawnMobs";
			value = (String) map.get(key);
			list.add(key + ": " + value);

			return list;
		}

		private boolean isStopped() {
			return stopped || isCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (isFragmentGone()) {
				return;
			}

			// Shows the in-layout progress row that stopTask and onPostExecute hide.
			getActivity().setProgressBarIndeterminateVisibility(true);

			progressText.setText(R.string.msg_wait_a_moment);
			progressLayout.setVisibility(View.VISIBLE);
		}

		/**
		 * Hides the progress right away and cancels without interruption; doInBackground notices
		 * through isStopped between folders.
		 */
		public void stopTask() {
			if (stopped == false) {
				getActivity().setProgressBarIndeterminateVisibility(false);
				progressLayout.setVisibility(View.GONE);

				stopped = true;
				this.cancel(false);
			}
		}

		@Override
		protected Void doInBackground(Void... param) {
			if (isStopped()) {
				return null;
			}
			// Nothing is read once the fragment is gone.
			if (isFragmentGone()) {
				return null;
			}

			try {
				// One map is reused for every world and passed to each readLevelData call.
				HashMap levelDatMap = new HashMap();
				StringBuilder sbErrMsg = new StringBuilder();
				String worldsDir = getWorldsDirectory(sbErrMsg);
				// An empty path means storage is not mounted; the error text is carried to
				// onPostExecute.
				if (TextUtils.isEmpty(worldsDir)) {
					errorMsg = sbErrMsg.toString();
					return null;
				}

				File dirWorlds = new File(worldsDir);
				// A missing worlds folder ends without error, leaving entries empty, so
				// onPostExecute clears the list.
				if (dirWorlds.isDirectory() == false || dirWorlds.exists() == false) {
					return null;
				}

				File[] allDirs = dirWorlds.listFiles(new FileFilter() {
					public boolean accept(File file) {
						if (file.isDirectory()) {
							return true;
						}
						return false;
					}
				});

				if (isStopped()) {
					return null;
				}

				// A top-level folder is a world if it holds level.dat; otherwise its direct
				// subfolders are checked one level deeper.
				if (allDirs != null && allDirs.length > 0) {
					for (int i = 0; i < allDirs.length; i++) {
						if (isStopped()) {
							return null;
						}

						if (allDirs[i].isDirectory()) {
							File levelDatFile = new File(allDirs[i], levelFileName);
							if (levelDatFile.exists() && levelDatFile.isFile()) {
								try {
									LevelDataReader.readLevelData(levelDatFile, levelDatMap);
									if (levelDatMap.get("LevelName") != null) {
										// At the top level the flag is set only when the level
										// name is "My World" and the folder name matches it
										// ignoring case. One level deeper, only the level name is
										// checked.
										boolean isFavorate = false;
										if ("My World".equals((String) levelDatMap.get("LevelName"))) {
											isFavorate = allDirs[i].getName().equalsIgnoreCase("My World");
										}

										ArrayList<String> arrInfo = buildWorldInfo(levelDatMap);
										// The marker is appended last, so the send button is
										// always the final child.
										arrInfo.add(sendMarker);

										FileEntry minecraftMapInfo = new FileEntry(allDirs[i], isFavorate);
										minecraftMapInfo.setChildren(arrInfo);
										arrInfo.clear();
										this.entries.add(minecraftMapInfo);
									}
								} catch (Exception e) {
									AppLog.logThrowable(e);
								}
							} else {
								if (isStopped()) {
									return null;
								}
								File[] dirs = allDirs[i].listFiles(new FileFilter() {
									public boolean accept(File file) {
										if (file.isDirectory()) {
											return true;
										}
										return false;
									}
								});
								if (dirs != null && dirs.length > 0) {
									for (int k = 0; k < dirs.length; k++) {
										levelDatFile = new File(dirs[k], levelFileName);
										if (levelDatFile.exists() && levelDatFile.isFile()) {
											try {
												LevelDataReader.readLevelData(levelDatFile, levelDatMap);
												if (levelDatMap.get("LevelName") != null) {
													boolean isFavorate = false;
													if ("My World".equals((String) levelDatMap.get("LevelName"))) {
														isFavorate = true;
													}

													ArrayList<String> arrInfo = buildWorldInfo(levelDatMap);
													arrInfo.add(sendMarker);

													FileEntry minecraftMapInfo = new FileEntry(dirs[k], isFavorate);
													minecraftMapInfo.setChildren(arrInfo);
													arrInfo.clear();
													this.entries.add(minecraftMapInfo);
												}
											} catch (Exception e) {
												AppLog.logThrowable(e);
											}
										} else if (isStopped()) {
											return null;
										}
									}
								}
							}
						}
						if (isStopped()) {
							return null;
						}
					}
				}

				if (isStopped()) {
					return null;
				}

				names.clear();
				// Sorted with a FileEntry instance as the comparator, then names are rebuilt in
				// sorted order so children line up with groups.
				Collections.sort(entries, new FileEntry());

				for (FileEntry minecraftMapInfo : entries) {
					names.add(minecraftMapInfo.getChildren());
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (isFragmentGone()) {
				return;
			}
			progressLayout.setVisibility(View.GONE);

			// On error only a toast appears and the current list stays as it was.
			if (TextUtils.isEmpty(errorMsg) == false) {
				Toasts.showToastDuration(getActivity(), errorMsg, Toast.LENGTH_SHORT);
			} else {
				adapter.setData(entries, names);
				// Cleared after setData copied them into the adapter.
				entries.clear();
				names.clear();
			}

			// Refreshes the title, since a reload can change both count and total.
			int selectCount = 0;
			if (adapter != null) {
				selectCount = adapter.selectedCount();
			}
			updateActionModeTitle(selectCount);
			getActivity().setProgressBarIndeterminateVisibility(false);
		}
	}

	/**
	 * Matches the query against group folder names, ignoring case, in the background and appends
	 * positions to searchMatches. It then scrolls to the first match on the UI thread and sets
	 * searchDone.
	 */
	class SearchTask extends CommonTask<String, String, Boolean> {
		private boolean stopped = false;
		private String query = "";

		public String getQuery() {
			return query;
		}

		/**
		 * On cancel it clears the matches and leaves searchDone unchanged. Otherwise it scrolls to
		 * the first match, if any, and sets searchDone even when nothing matched, so forward and
		 * back then hit the empty-list guard.
		 */
		protected void onSearchFinished(Boolean result) {
			if (isCancelled()) {
				searchMatches.clear();
				return;
			}

			try {
				if (searchMatches.size() > 0) {
					searchIndex = 0;
					adapter.notifyDataSetChanged();
					listView.setSelection(searchMatches.get(searchIndex));
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			searchDone = true;
		}

		/**
		 * Routes cancellation through onSearchFinished, which clears matches in that case.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			onSearchFinished(false);
		}

		/**
		 * Clears old highlights before the new search starts filling matches.
		 */
		@Override
		protected void onPreExecute() {
			if (stopped) {
				return;
			}
			searchMatches.clear();
			adapter.notifyDataSetChanged();
		}

		/**
		 * Emptying query makes navigateSearch see a mismatch for any non-empty text and restart.
		 */
		public void stopTask() {
			stopped = true;
			query = "";
			if (!isCancelled()) {
				this.cancel(false);
			}
		}

		/**
		 * Lowercases both sides and tests containment; the query "Cave" with folders "cave run"
		 * and "Home" adds position 0 only.
		 */
		protected Boolean searchGroups(String... data) {
			if (isCancelled()) {
				return true;
			}

			try {
				// Recorded here, off the UI thread; navigateSearch reads it through getQuery.
				query = data[0];
				String lowerQuery = query.toLowerCase();
				if (lowerQuery.length() > 0) {
					int size = adapter.getGroupCount();
					for (int i = 0; i < size; i++) {
						FileEntry root = adapter.getGroup(i);
						if (root.getFile().getName().toLowerCase().toLowerCase().contains(lowerQuery)) {
							searchMatches.add(i);
						}
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}

			return true;
		}

		/**
		 * Runs off the UI thread; the whole match scan happens in searchGroups.
		 */
		@Override
		protected Boolean doInBackground(String... data) {
			return searchGroups(data);
		}

		/**
		 * Passes the result to onSearchFinished, the same path used on cancellation.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			onSearchFinished(result);
		}
	}
}
