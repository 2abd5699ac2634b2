/*
 * Searches a directory passed in the launching intent for large files, lists them with thumbnails,
 * and lets the user open, sort, select and delete them. onCreate reads the directory and asks for
 * a search mode, and the chosen mode starts a background search whose callback refills the shared
 * resultFiles list and refreshes the adapter. The adapter, selection mode, sorting and deletion
 * all work on that one list, and the checked flag on each item is the only record of what is
 * selected. A contextual action bar stays open while items are selected, and its title shows
 * selected/total. Deletion goes through confirmation dialogs, then a trash or delete job, after
 * which entries whose files are gone are pruned from the list.
 */
package org.test.flashtest.sdcardcleaner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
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

import com.github.clans.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import app.delete.DeleteConfirmDialog;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import imageoptions.OptionsFactory;

import infodialog.InfoDialogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import listener.ResultListener;
import app.callback.SingleArgCallback;

import model.BigFileItem;
import model.SearchOptions;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.dialog.CmdProgressDialog;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.sdcardcleaner.dialog.FileDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.FileOpenDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.SearchModeSelectionDialog;
import org.test.flashtest.sdcardcleaner.dialog.SortTypeSelectDialog;
import org.test.flashtest.sdcardcleaner.task.SearchForBigFilesAsyncTask;
import org.test.flashtest.sdcardcleaner.task.SearchForBigFilesAsyncTask2;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileTypeDetector;
import org.test.flashtest.util.IconSet;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

import popup.ListPopup;

import search.SearchTask;

import app.bitmapcache.ViewerSettings;

import sorting.FileSorter;

/**
 * Button clicks from the toolbar buttons and the floating button all arrive in onClick, and a
 * swipe-down on the list arrives in onRefresh.
 */
public class FindLargeFileActivity extends MyAppCompatActivity implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener {
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Holds at most one directory, taken from the intent extra; if it stays empty, onCreate
	 * finishes the activity before any view is built.
	 */
	private ArrayList<File> rootDirs;
	/**
	 * The adapter reads this list directly without a copy, so search results are cleared and
	 * re-added in place rather than swapping in a new list.
	 */
	private ArrayList<BigFileItem> resultFiles;
	/**
	 * The running search is stopped before a new one replaces it and again in onDestroy.
	 */
	private SearchTask searchTask;
	private SearchOptions searchOptions;
	private FileListAdapter adapter;
	private ListView listView;
	private ImageButton refreshButton, deleteButton, selectButton;
	private FloatingActionButton fab;
	private ListPopup selectPopup;

	/**
	 * At most one encoding check is kept; a new check stops the previous one first.
	 */
	private EncodingCheckerTask encodingTask = null;

	private DisplayImageOptions thumbOptions;
	private DisplayImageOptions videoOptions;
	private DisplayImageOptions docOptions;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private final ImageLoadingListener displayListener = new SimpleImageLoadingListener();
	/**
	 * FAST until the mode dialog answers; the first search only starts from that answer.
	 */
	private SearchModeSelectionDialog.SearchMode searchMode = SearchModeSelectionDialog.SearchMode.FAST;
	private IconSet iconSet;
	/**
	 * Non-null exactly while the contextual selection bar is shown; both onDestroyActionMode and
	 * clearSelectionMode reset it to null.
	 */
	protected ActionMode actionMode;

	/**
	 * Uses listView, so it must run after initViews, as onCreate does; docOptions is built by the
	 * audio factory and is used for audio rows in getView.
	 */
	private void initOptions() {
		iconSet = IconSet.create(FindLargeFileActivity.this);
		thumbOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true).build();
		videoOptions = OptionsFactory.createVideoOptions();
		docOptions = OptionsFactory.createAudioOptions();
		// Image loading pauses while the list scrolls or flings, which keeps scrolling smooth over
		// many thumbnails.
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
	}

	public SwipeRefreshLayout getRefreshLayout() {
		return refreshLayout;
	}

	/**
	 * While items are selected, Back only closes selection mode and clears the checks; a second
	 * Back then leaves the activity.
	 */
	@Override
	public void onBackPressed() {
		if (!clearSelectionMode()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		if (refreshButton == v) {
			startSearch();
		} else if (deleteButton == v) {
			deleteSelectedFiles();
		} else if (selectButton == v) {
			showSelectPopup();
		} else if (fab == v) {
			showSortDialog();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before the content view is set, so this call comes
		// first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdopt_find_large_file_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.sdopt_large_file_finder);

		rootDirs = new ArrayList<>();
		// The string extra is the only source of a search root; a missing or empty value leaves
		// rootDirs empty.
		if (getIntent() != null && getIntent().hasExtra("extra_find_root_directory")) {
			String directory = getIntent().getStringExtra("extra_find_root_directory");
			if (!TextUtils.isEmpty(directory)) {
				rootDirs.add(new File(directory));
			}
		}
		if (rootDirs.size() == 0) {
			finish();
		} else {
			resultFiles = new ArrayList<>();
			searchOptions = new SearchOptions();
			initViews();
			initOptions();
			// Nothing is searched until the user picks a mode; the liveness check covers a dialog
			// answer that arrives after the activity has been closed.
			SearchModeSelectionDialog.instance.show(this, new ResultCallback<SearchModeSelectionDialog.SearchMode>() {
				@Override
				public void run(SearchModeSelectionDialog.SearchMode mode) {
					if (ActivityUtils.isActivityAlive(FindLargeFileActivity.this)) {
						searchMode = mode;
						startSearch();
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops image loading, any pending encoding check and the current search, and dismisses
		// the select popup so it does not outlive the window.
		imageLoader.stop();
		stopEncodingCheck();
		if (searchTask != null) {
			searchTask.stopTask();
		}
		if (selectPopup != null) {
			selectPopup.dismiss();
			selectPopup = null;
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
	 * Creates the contextual bar only once; onCreateActionMode returns true so the bar appears,
	 * and with no menu items the prepare and click callbacks do nothing.
	 */
	protected void startSelectionMode() {
		if (actionMode == null) {
			// Start the contextual action bar
			actionMode = startSupportActionMode(new ActionMode.Callback() {
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					return true;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					return false;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					// Runs when the user closes the bar or when it is finished in code, and it
					// unchecks every item so no selection survives the bar.
					actionMode = null;
					if (adapter != null) {
						adapter.clearSelection();
					}
				}
			});
		}

		if (adapter != null) {
			updateActionModeTitle(adapter.countSelected());
		}
	}

	/**
	 * Binds rows straight from resultFiles; selection is stored on the items themselves, so it
	 * survives row recycling and sorting.
	 */
	class FileListAdapter extends BaseAdapter implements View.OnClickListener {
		private PackageManager packageManager;
		/**
		 * Set by any code that changed resultFiles; the next getCount consumes it and notifies
		 * observers once more.
		 */
		private AtomicBoolean dataChanged = new AtomicBoolean(false);

		public FileListAdapter() {
			packageManager = getPackageManager();
		}

		public void clearSelection() {
			for (BigFileItem item : resultFiles) {
				item.checked = false;
			}
			setDataChanged(true);
			notifyDataSetChanged();
		}

		public int countSelected() {
			int count = 0;
			for (BigFileItem item : resultFiles) {
				if (item.checked) {
					count++;
				}
			}
			return count;
		}

		public void selectAll() {
			for (BigFileItem item : resultFiles) {
				item.checked = true;
			}
			setDataChanged(true);
			notifyDataSetChanged();
		}

		public void setDataChanged(boolean b) {
			dataChanged.set(b);
		}

		@Override
		public int getCount() {
			// The flag is cleared before notifying, so a getCount call made by an observer during
			// that notification does not notify again.
			if (dataChanged.get()) {
				dataChanged.set(false);
				notifyDataSetChanged();
			}
			return resultFiles.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions outside the list give null, which getView and every click handler check
			// before use.
			if (position >= 0 && position < resultFiles.size()) {
				return resultFiles.get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so ids shift after a sort or a deletion.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view; its ViewHolder goes into
			// the view's tag, and the item click handler later reads that tag to find the icon.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = (ViewGroup)inflater.inflate(R.layout.sdopt_find_large_file_list, parent, false);
				holder = new ViewHolder();
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.fileSelChk);
				holder.icon = (ImageView)convertView.findViewById(R.id.fileIconIv);
				holder.nameView = (TextView)convertView.findViewById(R.id.fileNameTv);
				holder.pathView = (TextView)convertView.findViewById(R.id.filePathTv);
				holder.sizeView = (TextView)convertView.findViewById(R.id.fileSizeTv);
				holder.dateView = (TextView)convertView.findViewById(R.id.fileDateTv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			BigFileItem fv = (BigFileItem)getItem(position);
			if (fv != null) {
				// The position is stored on the checkbox on every bind because recycled rows move
				// between positions; the adapter's onClick reads it back.
				holder.checkBox.setTag(position);
				holder.checkBox.setOnClickListener(this);
				holder.nameView.setText(fv.getName());
				if (fv.file.getParentFile() != null) {
					holder.pathView.setText(fv.file.getParentFile().getAbsolutePath());
				}
				holder.sizeView.setText(fv.getSizeText());
				holder.checkBox.setChecked(fv.checked);
				// Checked rows get a half-transparent grey background (alpha 0x80); unchecked rows
				// must be reset to transparent or a recycled row would keep the grey.
				if (fv.checked) {
					convertView.setBackgroundColor(0x80cccccc);
				} else {
					convertView.setBackgroundColor(Color.TRANSPARENT);
				}
				holder.dateView.setText(fv.getDateText());

				// Entry type 1 gets an icon by file type, type 2 the folder icon, and any other
				// value the unknown icon.
				holder.icon.setTag(R.id.thumbImageUniversalLoader, position);
				if (fv.getEntryType() == 1) {
					// The upper four bits of the file type pick the group, so 0x13 & 0xf0 = 0x10
					// takes the image branch; a placeholder icon is set first and stays until the
					// loader replaces it.
					if ((fv.getFileType() & 0xf0) == 0x10) {
						holder.icon.setImageDrawable(iconSet.imgIcon);
						Uri uri = Uri.fromFile(fv.file);
						imageLoader.displayImage(uri.toString(), holder.icon, thumbOptions, displayListener);
					} else if ((fv.getFileType() & 0xf0) == 0x30) {
						holder.icon.setImageDrawable(iconSet.audioIcon);
						Uri uri = Uri.fromFile(fv.file);
						imageLoader.displayImage(uri.toString(), holder.icon, docOptions, displayListener);
					} else if ((fv.getFileType() & 0xf0) == 0x40) {
						holder.icon.setImageDrawable(iconSet.movieIcon);
						if (videoOptions != null) {
							Uri uri = Uri.fromFile(fv.file);
							imageLoader.displayImage(uri.toString(), holder.icon, videoOptions, displayListener);
						}
					} else if (fv.getFileType() == 35) {
						holder.icon.setImageDrawable(iconSet.apkIcon);
						imageLoader.displayImage(Uri.fromFile(new File(fv.getPath())).toString(), holder.icon, thumbOptions, displayListener);
					} else {
						iconSet.showIcon(holder.icon, fv.getFileType());
					}
				} else if (fv.getEntryType() == 2) {
					holder.icon.setImageDrawable(iconSet.folderIcon);
				} else {
					holder.icon.setImageDrawable(iconSet.unknownIcon);
				}
			}
			return (View)convertView;
		}

		@Override
		public void onClick(View v) {
			// The framework has already toggled the checkbox, so isChecked is the new state; the
			// first check opens selection mode and unchecking the last one closes it.
			if (v.getId() == R.id.fileSelChk) {
				Object obj = v.getTag();
				if (obj != null && obj instanceof Integer) {
					int pos = (Integer)obj;
					BigFileItem fv = (BigFileItem)getItem(pos);
					if (fv != null) {
						fv.checked = ((CheckBox)v).isChecked();
						int selCnt = adapter.countSelected();
						if (selCnt > 0) {
							if (actionMode == null) {
								startSelectionMode();
							}
						} else {
							if (actionMode != null) {
								clearSelectionMode();
							}
						}
						updateActionModeTitle(selCnt);
						notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Falls back to showing the file in the file browser when openFileByType reports that it did
	 * not open the file itself.
	 */
	private void onItemOpen(BigFileItem fv, final View view) {
		if (openFileByType(fv.getFileType(), fv.file, view)) {

		} else {
			openInFileBrowser(fv.file);
		}
	}

	/**
	 * Returns true when this method handled the file; exact values have to be tested before the
	 * masked groups they would also match.
	 */
	private boolean openFileByType(int fileType, File file, final View view) {
		boolean isOpen = false;
		// 32 is 0x20, a value no masked group below covers.
		if (fileType == 32) {
			FileIntentUtils.openFlashFile(this, file, true);
			isOpen = true;
		} else if ((fileType & 0xf0) == 0x10) {
			FileIntentUtils.openImageWithTransition(this, file, null, true, view);
			isOpen = true;
		} else if ((fileType & 0xf0) == 0x30) {
			FileIntentUtils.openAudioFile(this, file, true);
			isOpen = true;
		} else if ((fileType & 0xf0) == 0x40) {
			FileIntentUtils.openVideo(this, file, true);
			isOpen = true;
		} else if ((fileType & 0xf0) == 0x50 || fileType == 128) {
			// left to the file browser
		} else if (fileType == 96 || fileType == 97) {
			// 96 and 97 are 0x60 and 0x61, so they are caught here before the 0x60 group and open
			// as text rather than office files.
			FileIntentUtils.openTextFile(this, file, true);
			isOpen = true;
		} else if ((fileType & 0xf0) == 0x60) {
			FileIntentUtils.openOfficeFile(this, file, fileType, true);
			isOpen = true;
		} else if (fileType == 33) {
			FileIntentUtils.openPdf(this, file, true);
			isOpen = true;
		} else if (fileType == 35) {
			FileIntentUtils.openApkInstaller(FindLargeFileActivity.this, file, false);
			isOpen = true;
		} else if (fileType == 36) {
			FileIntentUtils.openFile(FindLargeFileActivity.this, file, false);
			isOpen = true;
		} else if (fileType == 113) {
			// a split archive whose ".002" part exists is left to the file browser
			String splitName = file.getName();
			String nextName = "";
			// A file that is missing or is not a regular file goes straight to the chooser.
			if (file.exists() && file.isFile()) {
				// For "backup.001" the last dot is at index 6, so the sibling looked for is
				// "backup.002"; if it exists, false is returned and the file browser handles the
				// set.
				int idx = splitName.lastIndexOf('.');
				if (idx > 0) {
					nextName = splitName.substring(0, idx) + ".002";
				}
				File nextFile = new File(file.getParentFile(), nextName);
				if (nextFile.exists() && nextFile.isFile()) {
					isOpen = false;
				} else {
					isOpen = true;
					FileIntentUtils.openWithChooser(this, file, false);
				}
			} else {
				isOpen = true;
				FileIntentUtils.openWithChooser(this, file, false);
			}
		} else {
			// Every remaining type returns true: code files open as text after an encoding check
			// when the viewer setting asks for it, and all other files open in the chooser.
			String ext = FileTypeDetector.getFileExtension(file);
			if (ViewerSettings.getInstance().openWithText && FileIntentUtils.isCodeFile(ext.toString())) {
				isOpen = true;
				stopEncodingCheck();
				checkEncoding(file);
			} else {
				isOpen = true;
				FileIntentUtils.openWithChooser(this, file, false);
			}
		}
		return isOpen;
	}

	/**
	 * For a file, its parent directory is passed as both the start path and the browser root,
	 * along with the file's name; a path that no longer exists does nothing.
	 */
	private void openInFileBrowser(File file) {
		if (!file.exists()) {
			return;
		}
		String path;
		if (file.isDirectory()) {
			path = file.getAbsolutePath();
		} else {
			path = file.getParent();
		}
		Intent intent = new Intent();
		intent.setClass(this, ScrollMain.class);
		intent.putExtra("startpath", path);
		intent.putExtra("browserroot", path);
		intent.putExtra("lauchfile", file.getName());
		startActivity(intent);
	}

	/**
	 * Gathers the absolute paths of the checked items and a newline-separated list of their names
	 * for the dialog; with nothing checked it only shows a toast.
	 */
	private void deleteSelectedFiles() {
		final ArrayList<String> paths = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		for (BigFileItem item : resultFiles) {
			if (item.checked) {
				paths.add(item.file.getAbsolutePath());
				sb.append(item.file.getName() + "\n");
			}
		}
		if (paths.size() == 0) {
			Toasts.showToastDuration(FindLargeFileActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}
		// OK on this summary dialog leads to deleteFiles, which asks again through
		// DeleteConfirmDialog with a trash option.
		FileDeleteConfirmDialog dlg = new FileDeleteConfirmDialog(this);
		dlg.setTitleText(getString(R.string.popup_menitem_delete));
		dlg.setMessage(getString(R.string.explorer_confirm_delete_msg));
		dlg.setContentMessage(sb.toString());
		dlg.setSubMessage(getString(R.string.total_cnt) + ": " + paths.size());
		dlg.setOnOkListener(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				deleteFiles(paths);
			}
		});
		dlg.show();
	}

	/**
	 * Returns true only if a selection bar was open, which lets onBackPressed decide whether to
	 * leave the activity.
	 */
	private boolean clearSelectionMode() {
		boolean ret = false;
		if (actionMode != null) {
			// The field is also nulled and the checks cleared here, so both hold when this method
			// returns, whenever the bar's destroy callback runs.
			actionMode.finish();
			actionMode = null;
			ret = true;
			if (adapter != null) {
				adapter.clearSelection();
			}
		}
		return ret;
	}

	/**
	 * Any earlier popup is dismissed first; choice 0 selects every item and choice 1 clears all
	 * checks.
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
		int[] icons = {
				R.drawable.ic_select_all_black_36,
				R.drawable.ic_deselect_black_36
		};
		selectPopup = new ListPopup(this, R.layout.sdopt_find_large_file_select_popup,
				R.layout.sdopt_find_large_file_select_popup_item);
		selectPopup.setItems(items, icons, new ResultListener() {
			@Override
			public void accept(Object result) {
				selectPopup.dismiss();
				selectPopup = null;

				int selected = (Integer) result;
				switch (selected) {
					case 0://select all
						adapter.selectAll();
						int selCnt = adapter.countSelected();
						startSelectionMode();
						updateActionModeTitle(selCnt);

						break;
					case 1://select none
						// Clearing the checks also closes the bar; the title update afterwards has
						// no effect once actionMode is null.
						for (BigFileItem item : resultFiles) {
							item.checked = false;
						}
						adapter.setDataChanged(true);
						adapter.notifyDataSetChanged();
						clearSelectionMode();
						updateActionModeTitle(0);
						break;
				}
			}
		});
		selectPopup.showAsDropDown(selectButton);
	}

	/**
	 * Choices 1 to 4 map to sorter keys 34, 33, 32 and 35 for size, date, name and type; the
	 * second argument is !isDesc, so a descending choice passes false.
	 */
	private void showSortDialog() {
		SortTypeSelectDialog dlg = new SortTypeSelectDialog(FindLargeFileActivity.this);
		dlg.setTitleText(getString(R.string.sort_type));
		dlg.setOnSortSelectedListener(new SortTypeSelectDialog.SortSelectListener() {
			@Override
			public void onSortSelected(boolean isDesc, int which) {
				StringBuilder sb = new StringBuilder();
				FileSorter fs = null;
				switch (which) {
					case 1://size
						fs = FileSorter.create(34, !isDesc);
						sb.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_size),
								(isDesc ? getString(R.string.descending) : getString(R.string.ascending))));
						break;
					case 2://date
						fs = FileSorter.create(33, !isDesc);
						sb.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_date),
								(isDesc ? getString(R.string.descending) : getString(R.string.ascending))));
						break;
					case 3://name
						fs = FileSorter.create(32, !isDesc);
						sb.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_name),
								(isDesc ? getString(R.string.descending) : getString(R.string.ascending))));
						break;
					case 4://type
						fs = FileSorter.create(35, !isDesc);
						sb.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_type),
								(isDesc ? getString(R.string.descending) : getString(R.string.ascending))));
						break;
				}

				// Any other choice leaves fs null, and nothing is shown or sorted.
				if (fs != null && resultFiles != null) {
					try {
						if (sb.length() > 0) {
							// If showing the info message fails, the error is only logged and the
							// sort still runs; the list is sorted in place.
							Crouton.cancelAllCroutons();
							InfoDialogUtil.INSTANCE.show(FindLargeFileActivity.this, sb.toString());
						}
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
					fs.sort(resultFiles);
					adapter.setDataChanged(true);
					adapter.notifyDataSetChanged();
				}
			}
		});
		dlg.show();
	}

	/**
	 * Closes selection mode first, because the results and any checks on them are about to be
	 * replaced.
	 */
	private void startSearch() {
		clearSelectionMode();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int count = 100;
		try {
			// The count preference is stored as a string; if parsing fails, count stays at 100.
			count = Integer.parseInt(prefs.getString("sdopt_large_file_count_for_search", String.valueOf(100)));
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		boolean protectHidden = prefs.getBoolean("sdopt_protect_hidden_file", true);
		boolean protectNoMedia = prefs.getBoolean("sdopt_protect_nomedia_file", true);

		searchOptions.count = count;
		// minSize and ratio are fixed here at 1024*1024 = 1048576 and 100; only the count and the
		// two protect flags come from preferences.
		searchOptions.minSize = 1024 * 1024;
		searchOptions.ratio = 100f;
		searchOptions.protectHidden = protectHidden;
		searchOptions.protectNoMedia = protectNoMedia;
		// The previous task is stopped before a new one takes its place.
		if (searchTask != null) {
			searchTask.stopTask();
		}
		// FAST runs SearchForBigFilesAsyncTask2 and DEEP runs SearchForBigFilesAsyncTask, with the
		// same arguments and the same result handling; any other mode starts nothing.
		if (searchMode == SearchModeSelectionDialog.SearchMode.FAST) {
			searchTask = new SearchForBigFilesAsyncTask2(FindLargeFileActivity.this, searchOptions.count,
					searchOptions.minSize, searchOptions.ratio, searchOptions.protectHidden,
					searchOptions.protectNoMedia, rootDirs, new SingleArgCallback<ArrayList>() {
				@Override
				public void accept(ArrayList files) {
					if (isFinishing()) {
						return;
					}
					// The sort button is shown only once a result has arrived, since sorting an
					// empty list does nothing.
					resultFiles.clear();
					resultFiles.addAll(files);
					adapter.setDataChanged(true);
					adapter.notifyDataSetChanged();
					fab.setVisibility(View.VISIBLE);
				}
			});
			searchTask.start();
		} else if (searchMode == SearchModeSelectionDialog.SearchMode.DEEP) {
			searchTask = new SearchForBigFilesAsyncTask(FindLargeFileActivity.this, searchOptions.count,
					searchOptions.minSize, searchOptions.ratio, searchOptions.protectHidden,
					searchOptions.protectNoMedia, rootDirs, new SingleArgCallback<ArrayList>() {
				@Override
				public void accept(ArrayList files) {
					if (isFinishing()) {
						return;
					}
					resultFiles.clear();
					resultFiles.addAll(files);
					adapter.setDataChanged(true);
					adapter.notifyDataSetChanged();
					fab.setVisibility(View.VISIBLE);
				}
			});
			searchTask.start();
		}
	}

	private void stopEncodingCheck() {
		if (encodingTask != null) {
			encodingTask.stopTask();
			encodingTask = null;
		}
	}

	public class ViewHolder {
		CheckBox checkBox;
		ImageView icon;
		TextView nameView;
		TextView pathView;
		TextView sizeView;
		TextView dateView;
	}

	/**
	 * The title reads selected/total, for example "3/40"; calling getCount here may also flush a
	 * pending dataChanged flag.
	 */
	private void updateActionModeTitle(int count) {
		if (actionMode != null) {
			if (adapter != null) {
				actionMode.setTitle(count + "/" + adapter.getCount());
			} else {
				actionMode.setTitle("");
			}
		}
	}

	private void initViews() {
		refreshLayout = (SwipeRefreshLayout)findViewById(R.id.refreshView);
		listView = (ListView)findViewById(R.id.listView);
		adapter = new FileListAdapter();
		listView.setAdapter(adapter);

		refreshButton = (ImageButton)findViewById(R.id.refreshListBtn);
		deleteButton = (ImageButton)findViewById(R.id.deleteListBtn);
		selectButton = (ImageButton)findViewById(R.id.selectListBtn);
		fab = (FloatingActionButton)findViewById(R.id.fab);
		// Hidden until the first search delivers results.
		fab.setVisibility(View.INVISIBLE);

		refreshButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		selectButton.setOnClickListener(this);
		fab.setOnClickListener(this);

		// Rows whose file has disappeared since the search ignore taps.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, final View view, int position, long id) {
				final BigFileItem item = (BigFileItem)adapter.getItem(position);
				if (item == null || !item.file.exists()) {
					return;
				}
				// In selection mode a tap only toggles the check; otherwise a dialog offers to
				// open or delete the file.
				if (actionMode != null) {
					item.checked = !item.checked;
					adapter.notifyDataSetChanged();
					int selCnt = adapter.countSelected();
					updateActionModeTitle(selCnt);
				} else {
					FileOpenDeleteConfirmDialog dlg = new FileOpenDeleteConfirmDialog(FindLargeFileActivity.this);
					dlg.setFileName(item.getName());
					if (item.file.getParentFile() != null) {
						dlg.setFilePath(item.file.getParentFile().getAbsolutePath());
					} else {
						dlg.setFilePath(item.getPath());
					}
					dlg.setFileSize(item.getSizeText());
					dlg.setOnOptionSelectedListener(new FileOpenDeleteConfirmDialog.OptionSelectListener() {
						@Override
						public void onOptionSelected(int option) {
							// Option 1 opens the file and option 2 deletes this one file;
							// deleteFiles still shows its own confirmation.
							if (1 == option) {
								// open
								ImageView iconView = null;
								// The row's tag is the ViewHolder set in getView, and its icon is
								// passed to the opener for the image transition.
								Object obj = view.getTag();
								if (obj != null && obj instanceof ViewHolder) {
									iconView = ((ViewHolder)obj).icon;
								}
								onItemOpen(item, iconView);
							} else if (2 == option) {
								// delete
								ArrayList<String> paths = new ArrayList<>();
								paths.add(item.file.getAbsolutePath());
								deleteFiles(paths);
							}
						}
					});
					dlg.show();
				}
			}
		});

		// A long press toggles the check and opens selection mode; returning true consumes the
		// press, so no item click follows, even for a missing file.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
				BigFileItem item = (BigFileItem)adapter.getItem(position);
				if (item == null || !item.file.exists()) {
					return true;
				}
				item.checked = !item.checked;

				if (actionMode == null) {
					startSelectionMode();
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					updateActionModeTitle(adapter.countSelected());
				}
				return true;
			}
		});

		refreshLayout.setOnRefreshListener(this);
	}

	/**
	 * An empty path list only shows a toast; otherwise the dialog's callback does nothing unless
	 * confirmed is true.
	 */
	private void deleteFiles(final ArrayList<String> paths) {
		if (paths.size() > 0) {
			DeleteConfirmDialog dlg = new DeleteConfirmDialog(this, new BiCallback<Boolean, Boolean>() {
				@Override
				public void onResult(final Boolean confirmed, Boolean useTrashCan) {
					if (confirmed == null || !confirmed) {
						return;
					}
					if (paths.size() == 0) {
						return;
					}
					// Moving to the trash turns the paths into File objects; the list is refreshed
					// only if the job reports true and the activity is not finishing.
					if (useTrashCan != null && useTrashCan) {
						File[] deleteFiles = new File[paths.size()];
						for (int i = 0; i < paths.size(); i++) {
							deleteFiles[i] = new File(paths.get(i));
						}

						MoveTrashCanProgressDialog.showDialog(FindLargeFileActivity.this,
								getString(R.string.to_trash_job), deleteFiles, new ResultCallback<Boolean>() {
									@Override
									public void run(Boolean removed) {
										if (isFinishing()) {
											return;
										}
										if (removed != null && removed) {
											onDeleteFinished(removed);
										}
									}
								});
					} else {
						// The delete job reports back to onDeleteFinished with whatever result it
						// gives, without a finishing check.
						CmdProgressDialog.createAndShow(FindLargeFileActivity.this,
								3, getString(R.string.delete_job), "", paths,
								new ResultCallback<Boolean>() {
									@Override
									public void run(Boolean removed) {
										onDeleteFinished(removed);
									}
								});
					}
				}
			});
			dlg.setFiles(paths);
			dlg.showConfirmDialog();
		} else {
			Toasts.showToastDuration(FindLargeFileActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * The list is pruned by checking which files still exist, not by the reported result, so
	 * partly failed deletions are handled the same way.
	 */
	private void onDeleteFinished(Boolean removed) {
		boolean notNotify = removed == null || !removed;
		int cnt = 0;
		// After a removal, i is decremented so the element shifted into slot i is checked: for [a,
		// b, c] with a and b gone, index 0 is tested three times, leaving [c].
		for (int i = 0; i < resultFiles.size(); i++) {
			BigFileItem item = (BigFileItem)resultFiles.get(i);
			if (!item.file.exists()) {
				resultFiles.remove(i);
				// Items that still exist and are still checked are counted for the action bar
				// title.
				i--;
			} else if (item.checked) {
				cnt++;
			}
		}
		adapter.setDataChanged(true);
		adapter.notifyDataSetChanged();

		updateActionModeTitle(cnt);
	}

	/**
	 * Stops any earlier check, then detects the file's encoding; only a non-empty result opens the
	 * text viewer with that encoding, and an empty one opens nothing.
	 */
	void checkEncoding(final File file) {
		if (encodingTask != null) {
			encodingTask.stopTask();
		}
		encodingTask = new EncodingCheckerTask(this, file, new ResultCallback<String>() {
			@Override
			public void run(String res) {
				if (StringUtils.isNotEmpty(res)) {
					if (isFinishing()) {
						return;
					}
					FileIntentUtils.openTextFile(FindLargeFileActivity.this, file, res, true);
				}
			}
		});
		encodingTask.startCheck();
	}
}
