/*
 * Shows the device's media of one kind, taken from MediaStore queries, as a list fragment with a
 * breadcrumb, a selection action mode and a count-and-size subtitle. loadDirectory picks the work.
 * At the start path with grouping on, ListSearchTask builds a list of folders and caches it in
 * fileList. Otherwise FolderSearchTask lists files, either for one folder or for the whole kind.
 * Both tasks query in the background, tag each ImageInfo with fileType and related flags, then in
 * onPostExecute fill fileAdapter, toggle emptyView and run an optional callback. CountTask fills
 * the action bar subtitle. Each task is stopped before a replacement starts and in onDestroyView,
 * and each task's stopped flag together with isUnavailable keeps late results off the screen.
 */
package org.test.flashtest.mediafiles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.astrotheme.activity.BaseActivity;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.search.newsearch.MediaStoreSearch;
import org.test.flashtest.browser.search.newsearch.MediaStoreSearch.SortOrder;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FormatUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

import ui.filelist.FileListAdapter;
import app.bitmapcache.ImageInfo;
import app.filesearch.DbErrors;
import app.filelist.FileListFragment;
import search.FileSearchFragment;
import app.filelist.task.FileSorter;

public class MediaFileListFragment extends FileListFragment {
	/**
	 * Built in initResourceHelper and handed to pathHelper.onItemAction when a file row is tapped,
	 * so it is null until onCreate has run with arguments.
	 */
	private FileSorter thumbnailCache;
	/**
	 * Each task field holds only the most recently started task, which is what the matching stop
	 * method cancels; starting a new one replaces the reference.
	 */
	private ListSearchTask listTask;
	private FolderSearchTask folderTask;
	private DetailFileListTask detailListTask;
	private DetailFileTask detailTask;
	private CountTask countTask;

	public enum MediaType {
		Music, Photo, Video, Document
	}

	/**
	 * Read in onCreate as an ordinal of this enum (Music, Photo, Video, Document), which is a
	 * different numbering from mediaTypeIndex: an argument of 0 means Music, and Music maps to
	 * query mode 2. It stays null when the argument is missing, and loadDirectory then does
	 * nothing.
	 */
	private MediaType mediaType;
	/**
	 * True lists folders at the start path through ListSearchTask, while false lists every file of
	 * the kind through a non-recursive FolderSearchTask. It is toggled from the options menu.
	 */
	private boolean groupByFolder = true;
	/**
	 * Only ListSearchTask uses this order; FolderSearchTask always sorts by DATE_DESC.
	 */
	private SortOrder sortOrder = SortOrder.DATE_DESC;
	private ArrayList fileList; // cache for search result

	/**
	 * The bundle keys must match the ones onCreate reads. The mediaType value is a MediaType
	 * ordinal, not a mediaTypeIndex result.
	 */
	public static MediaFileListFragment newInstance(String rootCaption, String homePath, int mediaType) {
		MediaFileListFragment f = new MediaFileListFragment();
		Bundle b = new Bundle();
		b.putString("root_caption", rootCaption);
		b.putString("root_path", homePath);
		b.putInt("media_type", mediaType);
		f.setArguments(b);
		return f;
	}

	// 0 = documents, 1 = images, 2 = audio, 3 = video
	private int mediaTypeIndex(MediaType mediaType) {
		// -1 is the "no mode" result that loadDirectory and CountTask test for. loadDirectory
		// checks mediaType for null before it calls here.
		int idx = -1;
		switch (mediaType) {
			case Photo :
				idx = 1;
				break;
			case Music :
				idx = 2;
				break;
			case Video :
				idx = 3;
				break;
			case Document :
				idx = 0;
				break;
		}
		return idx;
	}

	/**
	 * Supplies the title shown for the start path in the breadcrumb and in the action bar.
	 */
	private String mediaTypeLabel(MediaType mediaType) {
		String label = "";
		switch (mediaType) {
			case Photo :
				label = getString(R.string.photo);
				break;
			case Music :
				label = getString(R.string.music);
				break;
			case Video :
				label = getString(R.string.video);
				break;
			case Document :
				label = getString(R.string.document);
				break;
		}
		return label;
	}

	@Override
	protected void initResourceHelper() {
		super.initResourceHelper();
		// Created after the parent's helpers so the thumbnail sorter exists before any row can be
		// tapped.
		thumbnailCache = FileSorter.createSorter(33, true, true, false);
	}

	/**
	 * Used when several rows are selected for details; a single selection goes to startDetailTask
	 * instead.
	 */
	private void startDetailListTask(ArrayList fileList) {
		detailListTask = new DetailFileListTask(getBaseActivity(), fileList);
		detailListTask.startTask((Void) null);
	}

	private void startDetailTask(ImageInfo info) {
		detailTask = new DetailFileTask(getBaseActivity(), info);
		detailTask.startTask((Void) null);
	}

	/**
	 * A failure while building or starting the task is only logged, so folderTask may still point
	 * at the previous, already stopped task.
	 */
	private void startFolderTask(int type_id, File fileFolderPath, boolean isDeep, Runnable callback) {
		try {
			folderTask = new FolderSearchTask(type_id, fileFolderPath, isDeep, callback);
			folderTask.startTask((Void) null);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	private void startListTask(int type_id, Runnable callback) {
		// The cached folder list is reused, so returning to the start path skips the MediaStore
		// query. Only ListSearchTask fills the cache. A refresh, a delete or onDestroyView drops it.
		if (fileList != null && !fileList.isEmpty()) {
			// The callback runs at once here, whereas in the query branch it runs only from a
			// ListSearchTask that finishes without being stopped.
			fileAdapter.setItems(fileList);
			emptyView.setVisibility(View.GONE);
			if (callback != null) {
				callback.run();
			}
		} else {
			listTask = new ListSearchTask(type_id, callback);
			listTask.startTask((Void) null);
		}
	}

	/**
	 * Called once, from onActivityCreated; the subtitle is not recomputed after a delete or
	 * refresh.
	 */
	private void startCountTask() {
		countTask = new CountTask(mediaType);
		countTask.startTask((Void) null);
	}

	private void stopDetailListTask() {
		// The null checks are needed because tasks are created lazily. Stopping a task that has
		// finished does nothing, since each task sets stopped in its onPostExecute finally block.
		if (detailListTask != null) {
			detailListTask.stopTask();
		}
	}

	private void stopDetailTask() {
		if (detailTask != null) {
			detailTask.stopTask();
		}
	}

	private void stopFolderTask() {
		if (folderTask != null) {
			folderTask.stopTask();
		}
	}

	private void stopListTask() {
		if (listTask != null) {
			listTask.stopTask();
		}
	}

	private void stopCountTask() {
		if (countTask != null) {
			countTask.stopTask();
		}
	}

	/**
	 * Replaces the whole breadcrumb with a single TextView. At the start path the media label is
	 * shown instead of the path, so the path "/x" that equals startPath displays as, for example,
	 * the photo label.
	 */
	@Override
	protected void onPathChanged(File path) {
		currentDir = path;
		String pathStr = currentDir.getAbsolutePath();
		String title = pathStr;
		if (pathStr.equals(startPath)) {
			title = mediaTypeLabel(mediaType);
		}
		pathContainer.removeAllViews();
		int margin = (int) DensityUtil.dpToPx(5.0f);
		TextView txt = new TextView(pathContainer.getContext());
		ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, margin, 0);
		txt.setLayoutParams(lp);
		txt.setText(title);
		pathContainer.addView(txt);
		// Posted so the scroll happens after the new child has been laid out; scrolling right
		// keeps the end of a long path visible.
		pathScrollView.post(new Runnable() {
			@Override
			public void run() {
				pathScrollView.fullScroll(View.FOCUS_RIGHT);
			}
		});
	}

	@Override
	protected void onSearchOpened() {
		FileSearchFragment searchFragment = FileSearchFragment.newInstance();
		activity.pushFragment(searchFragment, FileSearchFragment.TAG);
	}

	@Override
	protected void onItemClick(View itemView, int position, Object item) {
		// Rows whose file no longer exists on disk are ignored, both in selection mode and in
		// normal mode.
		if (item instanceof ImageInfo) {
			ImageInfo imageInfo = (ImageInfo) item;
			File file = new File(imageInfo.path);
			if (!file.exists())
				return;

			if (actionMode != null) {
				// A fileType of 2 marks a directory row. Such rows are never toggled, and the
				// checked flag serves as the row's checked state.
				if (imageInfo.fileType != 2) {
					boolean checked = !imageInfo.checked;
					itemView.setSelected(imageInfo.checked = checked);
					fileAdapter.notifyDataSetChanged();
					updateActionModeTitle();
				}
			} else {
				finishActionMode(true);
				if (file.isFile()) {
					Object holder = itemView.getTag(R.id.itemViewHolder);
					// The thumbnail view is taken from the row's view-holder tag when present, so
					// the open action can use the row's image; otherwise null is passed.
					final ImageView imageView = (holder != null && holder instanceof FileListAdapter.FileViewHolder) ? ((FileListAdapter.FileViewHolder) holder).thumbView : null;
					pathHelper.onItemAction(currentDir, imageInfo, imageInfo.file, imageView, thumbnailCache);
				} else if (file.isDirectory()) {
					// Only folder rows built by ListSearchTask have mediaFolder set. Any other
					// directory row ignores the tap.
					if (imageInfo.mediaFolder == true) {
						// save scroll position of current path
						viewStates.put(currentDir.getAbsolutePath(), new ScrollPosition(fileListRecycler));
						// Stopping first keeps an older folder search from overwriting the new
						// folder's results in its onPostExecute.
						stopFolderTask();
						// searchMode carries the mode number set in ListSearchTask, so the folder is
						// searched for the same media type.
						startFolderTask(imageInfo.searchMode, file, true, null);
					}
				}
			}
		}
	}

	@Override
	protected boolean onItemLongClick(View itemView, int position, Object item) {
		if (item instanceof ImageInfo) {
			ImageInfo imageInfo = (ImageInfo) item;
			if (imageInfo.fileType == 2) {
				return true;
			}
			boolean checked = !imageInfo.checked;
			itemView.setSelected(imageInfo.checked = checked);

			if (actionMode == null) {
				startSelectionMode();
			}
			fileAdapter.notifyDataSetChanged();
			if (fileAdapter != null) {
				updateActionModeTitle();
			}
			return true;
		}
		return true;
	}

	@Override
	protected void loadDirectory(File folderPath, Runnable callback) {
		try {
			if (folderPath == null || folderPath.getPath() == null)
				return;

			if (mediaType == null)
				return;
			int type_id = mediaTypeIndex(mediaType);
			if (type_id == -1)
				return;

			// Ends selection before the list is replaced, so checked flags do not carry over to
			// new rows.
			finishActionMode(true);
			// The comparison uses getPath, while onPathChanged and shouldInterceptBack compare
			// absolute paths. A relative File equal in meaning but not in text takes the recursive
			// branch.
			if (folderPath.getPath().equals(startPath)) {
				onPathChanged(folderPath);
				stopListTask();
				stopFolderTask();

				if (groupByFolder) {
					if (refreshLayout.isRefreshing()) {
						fileList = null;
					}
					startListTask(type_id, callback);
				} else {
					startFolderTask(type_id, folderPath, false, callback);
				}
			} else {
				stopFolderTask();
				startFolderTask(type_id, folderPath, true, callback);
			}
		} finally {
			if (refreshLayout.isRefreshing()) {
				refreshLayout.setRefreshing(false);
			}
		}
	}

	protected void startSelectionMode() {
		// onPrepareActionMode returns false because the menu never changes after creation.
		// onActionItemClicked returns false for every item.
		actionMode = getBaseActivity().startSupportActionMode(new ActionMode.Callback() {
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				switch (item.getItemId()) {
					case R.id.menu_select_all :
						// One menu item alternates between select-all and clear, with
						// selectionEnabled remembering which was done last.
						if (!selectionEnabled) {
							selectionEnabled = true;
							if (fileAdapter != null) {
								fileAdapter.selectAll();
							}
						} else {
							selectionEnabled = false;
							if (fileAdapter != null) {
								fileAdapter.clearSelection();
							}
						}
						updateActionModeTitle();
						break;

					case R.id.menu_detail :
						if (fileAdapter != null) {
							stopDetailTask();
							stopDetailListTask();
							ArrayList fileList = fileAdapter.getSelectedItems();
							// An empty selection starts neither task; exactly one item goes to the
							// single-file detail task.
							if (fileList.size() == 1) {
								startDetailTask((ImageInfo) fileList.get(0));
							} else if (fileList.size() > 1) {
								startDetailListTask(fileList);
							}
						}
						break;

					case R.id.menu_delete :
						if (fileAdapter != null) {
							// The whole item list is passed, and the checked flags decide what is
							// removed. On completion the cache is dropped so onRefresh queries
							// MediaStore again instead of showing removed files.
							deleteSelectedFiles(fileAdapter.getItems(), new Runnable() {
								@Override
								public void run() {
									if (!isUnavailable()) {
										fileList = null;
										onRefresh();
									}
								}
							});
						}
						break;

					case R.id.menu_copy :
						if (fileAdapter != null) {
							openSelectedFiles(fileAdapter.getItems());
						}
						break;

					case R.id.menu_move :
						if (fileAdapter != null) {
							sendSelectedFiles(fileAdapter.getItems());
						}
						break;

					case R.id.menu_send :
						if (fileAdapter != null) {
							shareSelectedFiles(fileAdapter.getItems());
						}
						break;

					case R.id.menu_open_filepos :
						// Acts only when exactly one row is selected and its parent folder exists.
						// It opens ScrollMain with that folder as both browser root and start path
						// and asks it to focus the file's name, then ends selection.
						if (getBaseActivity() != null && fileAdapter != null) {
							int count = fileAdapter.getSelectedCount();
							if (count == 1) {
								ArrayList list = fileAdapter.getSelectedItems();
								if (list.size() == 1) {
									ImageInfo info = (ImageInfo) list.get(0);
									if (info.file != null) {
										File folder = info.file.getParentFile();
										if (folder != null && folder.exists()) {
											Intent intent = new Intent(getBaseActivity(), ScrollMain.class);
											intent.putExtra("browserroot", folder.getAbsolutePath());
											intent.putExtra("startpath", folder.getAbsolutePath());
											intent.putExtra("file_to_focus", info.file.getName());
											getBaseActivity().startActivity(intent);
											finishActionMode(true);
										}
									}
								}
							}
						}
						break;
				}
				return false;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.atheme_file_search_menu_on_selectmode, menu);
				// Reset so the first select-all press selects rather than clears.
				selectionEnabled = false;
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Clearing actionMode lets the next long press start a fresh mode through
				// startSelectionMode.
				actionMode = null;
				selectionEnabled = false;
				if (fileAdapter != null) {
					fileAdapter.clearSelection();
				}
			}
		});
		if (fileAdapter != null) {
			updateActionModeTitle();
		}
	}

	@Override
	protected void setupAdapter() {
		fileAdapter = new FileListAdapter(getContext(), fileListRecycler, resourceHelper);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String appTitle = getContext().getString(R.string.app_name);
		String title = mediaType != null ? mediaTypeLabel(mediaType) : appTitle;
		getBaseActivity().getSupportActionBar().setTitle(title);
		startCountTask();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// An empty root_path while hosted in MediaFileListActivity finishes that activity and
		// returns before mediaType, currentDir, the resource helper or retain-instance are set. A
		// media_type of -1 leaves mediaType null.
		if (getArguments() != null) {
			homePath = getArguments().getString("root_caption", homePath);

			startPath = getArguments().getString("root_path", startPath);
			if (TextUtils.isEmpty(startPath)) {
				Activity activity = getActivity();
				if (activity instanceof MediaFileListActivity) {
					activity.finish();
					return;
				}
			}

			int mediaTypeIndex = getArguments().getInt("media_type", -1);
			if (mediaTypeIndex != -1) {
				mediaType = MediaType.values()[mediaTypeIndex];
			}
			currentDir = new File(startPath);
			initResourceHelper();
		}
		// Retaining the instance keeps fields such as groupByFolder and mediaType across
		// configuration changes, though onDestroyView still drops the fileList cache.
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView() {
		// Stops every task so none posts results or dialogs into a destroyed view, then discards
		// the cached folder list.
		super.onDestroyView();
		stopDetailTask();
		stopDetailListTask();
		stopListTask();
		stopFolderTask();
		stopCountTask();
		if (fileList != null) {
			fileList.clear();
			fileList = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_group_by_folder) {
			// Toggling always jumps back to the start path, since only there does grouping make a
			// difference.
			groupByFolder = !groupByFolder;
			if (groupByFolder) {
				Toasts.showResToastDuration(getContext(), R.string.folder_list, Toast.LENGTH_SHORT);
			} else {
				Toasts.showResToastDuration(getContext(), R.string.file_list, Toast.LENGTH_SHORT);
			}
			currentDir = new File(startPath);
			loadDirectory(currentDir);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(android.view.Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.menu_filter);
		if (item != null) {
			item.setVisible(false);
		}
		item = menu.findItem(R.id.menu_group_by_folder);
		if (item != null) {
			item.setVisible(true);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Folder creation is hidden because the lists come from MediaStore queries, not a writable
		// directory.
		createFolderButton.setVisibility(View.GONE);
	}

	@Override
	public boolean shouldInterceptBack() {
		boolean consumed = super.shouldInterceptBack();
		if (consumed) {
			return true;
		}

		if (startPath != null && startPath.length() > 0 && currentDir != null) {
			if (!startPath.equals(currentDir.getAbsolutePath())) {
				final String finalPath = startPath;
				loadDirectory(new File(finalPath), new Runnable() {
					@Override
					public void run() {
						if (!isUnavailable()) {
							final ScrollPosition position = (ScrollPosition) viewStates.get(finalPath);
							if (position != null) {
								viewStates.remove(finalPath);
								fileListRecycler.postDelayed(new Runnable() {
									@Override
									public void run() {
										position.restorePosition(fileListRecycler);
									}
								}, 100);
							}
						}
					}
				});
				return true;
			} else {
				viewStates.clear();
			}
		}
		return false;
	}

	/**
	 * Builds the folder list for the start path. Its results list becomes the fragment's fileList
	 * cache when it finishes.
	 */
	class ListSearchTask extends CommonTask<Void, Object, Void> {
		private int mode;
		private Runnable callback;

		private ArrayList results = new ArrayList<>();
		private boolean stopped;
		private String errorMessage;
		private boolean failed;

		public ListSearchTask(int mode, Runnable callback) {
			super();
			this.mode = mode;
			this.callback = callback;
		}

		private boolean shouldStop() {
			// Checked in each phase so a stopped, cancelled or detached task skips its UI work.
			return stopped || isCancelled() || isUnavailable();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (shouldStop())
				return;

			activity.showProgressDialog(activity.getString(R.string.msg_wait_a_moment));
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			if (values != null && values.length != 0) {
				BaseActivity activity = MediaFileListFragment.this.activity;
				if (ActivityUtils.isActivityGone(activity))
					return;

				Object o = values[0];
				int c = (o != null && o instanceof Number) ? ((Number) o).intValue() : 0;
				String msg = FormatUtil.formatNumber(c);
				msg = String.format("%s %s %s...", activity.getString(R.string.file), msg, activity.getString(R.string.searching));
				activity.setProgressMessage(msg);
			}
		}

		/**
		 * Guarded so repeated calls are harmless. The dialog is dismissed right away rather than
		 * when the background query ends.
		 */
		public void stopTask() {
			if (!stopped) {
				stopped = true;
				this.cancel(false);
				MediaFileListFragment.this.activity.dismissProgressDialog();
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if (shouldStop())
				return null;

			MediaStoreSearch mediaStoreSearch = new MediaStoreSearch();
			try {
				// Stays -1 for an unknown mode, and any count of 0 or below returns without
				// tagging the rows. onPostExecute still shows whatever results holds.
				int count = -1;
				switch (mode) {
					case 0 : // documents
						count = mediaStoreSearch.searchAllFolders(activity, results, sortOrder, this);
						break;
					case 1 : // img
						count = mediaStoreSearch.searchImageFolders(activity, results, sortOrder);
						break;
					case 2 : // audio
						count = mediaStoreSearch.searchAudioFolders(activity, results, sortOrder);
						break;
					case 3 : // video
						count = mediaStoreSearch.searchVideoFolders(activity, results, sortOrder);
						break;
				}
				if (count <= 0) {
					return null;
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
				// The message and the invalid-column flag are recorded on the task; the list then
				// shows whatever results were collected.
				String msg = e.getMessage();
				if (StringUtils.isNotEmpty(msg)) {
					errorMessage = msg;
				}
				failed = DbErrors.isInvalidColumnError(e);
				return null;
			}

			for (int i = 0; i < results.size(); i++) {
				ImageInfo info = (ImageInfo) results.get(i);
				info.searchMode = mode;

				if (info.file.isDirectory()) {
					// Folder rows get fileType 2 (not selectable), mediaFolder true (openable), and
					// a per-mode mediaType. Documents folders keep their mediaType.
					info.fileType = 2;
					info.mediaFolder = true;
					switch (mode) {
						case 1 :
							info.mediaType = 26;
							break;
						case 2 :
							info.mediaType = 58;
							break;
						case 3 :
							info.mediaType = 74;
							break;
					}
				} else {
					// Non-folder rows get -1 and keep mediaFolder unset, so tapping them opens the
					// file rather than searching.
					info.fileType = -1;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog is dismissed before the stop check so a stopped task still closes it.
			// Setting stopped in finally makes a later stopTask on this finished task a no-op, so
			// it cannot dismiss the dialog of a newer task.
			super.onPostExecute(result);
			try {
				activity.dismissProgressDialog();
				if (shouldStop())
					return;

				fileList = results;
				fileAdapter.setItems(results);
				if (results == null || results.size() == 0) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
				}
				if (callback != null) {
					callback.run();
				}
			} finally {
				stopped = true;
			}
		}
	}

	/**
	 * Lists files for one kind. With recursive set it searches under the folder's absolute path;
	 * otherwise folderPath stays empty and the whole kind is listed.
	 */
	class FolderSearchTask extends CommonTask<Void, Object, Void> {
		private int mode;
		private File folder;
		private boolean recursive;
		private Runnable callback;

		private ArrayList results = new ArrayList<>();
		private boolean stopped;

		public FolderSearchTask(int mode, File folder, boolean recursive, Runnable callback) {
			super();
			this.mode = mode;
			this.folder = folder;
			this.recursive = recursive;
			this.callback = callback;
		}

		private boolean shouldStop() {
			return stopped || isCancelled() || isUnavailable();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Unlike ListSearchTask, the dialog is shown without a stop check; doInBackground and
			// onPostExecute still check.
			activity.showProgressDialog(activity.getString(R.string.msg_wait_a_moment));
		}

		public void stopTask() {
			if (!stopped) {
				stopped = true;
				this.cancel(false);
				MediaFileListFragment.this.activity.dismissProgressDialog();
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if (shouldStop())
				return null;

			MediaStoreSearch mediaStoreSearch = new MediaStoreSearch();
			String folderPath = "";
			SortOrder order = SortOrder.DATE_DESC;
			if (recursive) {
				String path = folder.getAbsolutePath();
				folderPath = path;
			}

			try {
				switch (mode) {
					case 0 : // documents
						if (recursive) {
							mediaStoreSearch.searchDocumentsInFolder(activity, results, folderPath, order);
						} else {
							mediaStoreSearch.searchDocuments(activity, results, order);
						}
						break;
					case 1 : // img
						if (recursive) {
							mediaStoreSearch.searchImagesByName(activity, results, folderPath, order);
						} else {
							mediaStoreSearch.searchImages(activity, results, order);
						}
						break;
					case 2 : // audio
						if (recursive) {
							mediaStoreSearch.searchAudioByName(activity, results, folderPath, order);
						} else {
							mediaStoreSearch.searchAudio(activity, results, order);
						}
						break;
					case 3 : // video
						if (recursive) {
							mediaStoreSearch.searchVideosByName(activity, results, folderPath, order);
						} else {
							mediaStoreSearch.searchVideos(activity, results, order);
						}
						break;
				}
				// A stop during the query skips tagging, and onPostExecute will then skip the
				// display too.
				if (shouldStop())
					return null;
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}

			for (int i = 0; i < results.size(); i++) {
				ImageInfo info = (ImageInfo) results.get(i);

				// Here files, not folders, get the per-mode value 26/58/74 in fileType.
				// Documents files get -1.
				if (info.file.isDirectory()) {
					info.fileType = 2;
				} else {
					switch (mode) {
						case 1 :
							info.fileType = 26;
							break;
						case 2 :
							info.fileType = 58;
							break;
						case 3 :
							info.fileType = 74;
							break;
						default :
							info.fileType = -1;
							break;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				activity.dismissProgressDialog();
				if (shouldStop())
					return;

				fileAdapter.setItems(results);
				if (results == null || results.size() == 0) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
					// Jumps to the top so a new folder does not open at the previous list's
					// offset.
					fileListRecycler.scrollToPosition(0);
				}
				// The breadcrumb is updated only after the results are shown, so on
				// back-navigation or a folder tap the old title stays until the load ends.
				onPathChanged(folder);
				if (callback != null) {
					callback.run();
				}
			} finally {
				stopped = true;
			}
		}
	}

	/**
	 * Fetches the total size and item count for the fragment's media kind and shows them as the
	 * action bar subtitle. Its own mediaType field is copied at construction.
	 */
	class CountTask extends CommonTask<Void, Object, Void> {
		private final String tag = CountTask.class.getSimpleName();
		private MediaType mediaType;
		private Pair result;
		private boolean stopped = false;

		public CountTask(MediaType mediaType) {
			super();
			this.mediaType = mediaType;
		}

		private boolean shouldStop() {
			return stopped || isCancelled() || isUnavailable();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (shouldStop())
				return;
		}

		/**
		 * Only cancels; this task shows no dialog, so there is nothing to dismiss.
		 */
		public void stopTask() {
			if (!stopped) {
				stopped = true;
				this.cancel(false);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if (shouldStop())
				return null;

			int idx = mediaTypeIndex(mediaType);
			if (idx == -1)
				return null;
			MediaStoreSearch mediaStoreSearch = new MediaStoreSearch();
			// The pair is read in onPostExecute with first as a Long byte total and second as the
			// count.
			result = mediaStoreSearch.getTotalSizeAndCount(activity, idx);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (shouldStop())
					return;
				if (this.result == null)
					return;
				// The count is grouped with the default locale, so 1234 shows as "1,234" under an
				// English locale, followed by the size formatted by Formatter in parentheses.
				String subTitle = String.format("%s (%s)", String.format("%,d", this.result.second), Formatter.formatFileSize(activity, ((Long) this.result.first).longValue()));
				getBaseActivity().getSupportActionBar().setSubtitle(subTitle);
			} catch (Exception e) {
				AppLog.logThrowable(e);
			} finally {
				stopped = true;
			}
		}
	}
}
