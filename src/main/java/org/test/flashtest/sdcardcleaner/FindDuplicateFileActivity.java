/*
 * Finds duplicate files under the single root directory passed in the launch intent and shows them
 * as an expandable list, one group per BigFileItem key with its DuplicateFile children. The search
 * task fills duplicateList (group order) and duplicateMap (group to children), and the nested
 * adapter reads both on every call, so they must stay in step. Selection lives in the items'
 * checked flags, and the action mode bar shows a selected/total count. Deletion starts in
 * DeleteConfirmDialog, and its callback chain later swaps new map and list objects into these
 * fields. While a search runs and the screen is paused, a search service is launched, then stopped
 * on resume, on destroy or when a result arrives after finishing.
 */
package org.test.flashtest.sdcardcleaner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import callback.ResultCallback;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import app.delete.DeleteConfirmDialog;

import app.dialog.DialogHelper;

import infodialog.InfoDialogUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import app.callback.DualArgCallback;
import listener.ResultListener;

import model.BigFileItem;
import model.SearchOptions;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.customview.CustomBaseExpandableListAdapter;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.sdcardcleaner.dialog.FileDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.FileOpenDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.service.DuplicateFileSearchService;
import org.test.flashtest.sdcardcleaner.task.SearchDuplicateFileAsyncTask;
import org.test.flashtest.sdcardcleaner.task.SearchDuplicateFileAsyncTask.DuplicateFile;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ProgressDialogTask;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

import popup.ListPopup;

import app.bitmapcache.ViewerSettings;

import imageoptions.OptionsFactory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class FindDuplicateFileActivity extends MyAppCompatActivity
		implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Non-null only while the selection bar is shown; refreshSelectionTitle writes the title only
	 * when it is set.
	 */
	protected ActionMode actionMode;

	private SwipeRefreshLayout refreshLayout;
	private TextView emptyView;

	ExpandableListView listView;
	FileListAdapter listAdapter;

	private ImageButton refreshButton;
	private ImageButton deleteButton;
	private ImageButton selectButton;

	private SearchOptions searchState;
	/**
	 * Group keys in display order. The adapter turns a group position into a key here and then
	 * looks its children up in duplicateMap, so every key here needs an entry there.
	 */
	ArrayList duplicateList;
	/**
	 * Maps each group item to its ArrayList of DuplicateFile children; the children's checked
	 * flags are the selection state.
	 */
	HashMap duplicateMap;
	/**
	 * Sum of all child list sizes, used as the total in the selected/total title.
	 */
	int totalFileCount = 0;

	private EncodingCheckerTask encodingTask;
	private SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance();
	private SearchDuplicateFileAsyncTask searchTask;
	private SelectionTask selectionTask;

	/**
	 * Records whether acquireWakeLock has taken the lock, so a repeated acquire or release does
	 * nothing.
	 */
	private AtomicBoolean wakeLockHeld = new AtomicBoolean(false);
	private PowerManager.WakeLock wakeLock;

	/**
	 * True between startSearchService and stopSearchService, so the service is launched and
	 * stopped at most once per pause.
	 */
	private boolean searchServiceRunning;
	/**
	 * Set when a search task starts and cleared when its result arrives or the activity is
	 * destroyed; onPause reads it.
	 */
	private boolean searching;

	/**
	 * Filled in onCreate from the launch intent; onCreate closes the screen when it stays empty.
	 */
	private ArrayList rootDirs = new ArrayList();

	private DisplayImageOptions mediaImageOptions;
	private DisplayImageOptions folderImageOptions;
	private DisplayImageOptions archiveImageOptions;

	private ListPopup selectPopup;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private FileIcons iconSet;
	private final ImageLoadingListener imageListener = new SimpleImageLoadingListener();

	/**
	 * Returns true only when an open selection bar was ended, which lets onBackPressed consume the
	 * press. With clearSelection false the checked flags are left to the caller.
	 */
	final boolean finishActionMode(boolean clearSelection) {
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
			if (clearSelection && listAdapter != null)
				listAdapter.clearSelection();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Opens the selection bar at most once, since a second call while it is open does nothing. The
	 * bar has no menu actions: onCreateActionMode returns true so that it shows.
	 */
	protected void startActionMode() {
		if (actionMode == null) {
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
					// Runs when the bar closes by any route; resetting the field lets
					// startActionMode open a new bar, and all checks are cleared.
					actionMode = null;
					if (listAdapter != null)
						listAdapter.clearSelection();
				}
			});
		}
	}

	/**
	 * Must run after initViews because it attaches a listener to listView. Image rows use
	 * folderImageOptions, cached in memory and on disk with a 500 ms fade-in, while video and
	 * audio rows use the factory options.
	 */
	private void initHelpers() {
		iconSet = FileIcons.create(this);

		// 이미지 로딩을 위한 옵션 설정
		folderImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(500)).build();
		mediaImageOptions = OptionsFactory.createVideoOptions();

		archiveImageOptions = OptionsFactory.createAudioOptions();

		// OnScrollListener 추가
		PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, true, true);
		// Image loading pauses during both scroll and fling and resumes when the list stops.
		listView.setOnScrollListener(listener);
	}

	private void startSearchService(String jobName) {
		// searchTask must be non-null because shouldAbort is called on it, and onPause checks
		// this. No service starts when the task is already aborting or the activity is finishing.
		if (!searchServiceRunning && !isFinishing() && !searchTask.shouldAbort()) {
			DuplicateFileSearchService.launch(this, jobName);
			searchServiceRunning = true;
		}
	}

	private void stopSearchService() {
		if (searchServiceRunning) {
			DuplicateFileSearchService.stopSearch(this);
			searchServiceRunning = false;
		}
	}

	/**
	 * Progress text reaches the service only while it runs; otherwise it is dropped.
	 */
	public void updateSearchStatus(String message) {
		if (searchServiceRunning && !isFinishing()) {
			DuplicateFileSearchService.updateMessage(this, message);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.sdopt_duplicate_file_finder);
		setContentView(R.layout.sdopt_find_duplicate_file_activity);

		// 루트 디렉토리 처리
		if (getIntent() != null && getIntent().hasExtra("extra_find_root_directory")) {
			String rootDir = getIntent().getStringExtra("extra_find_root_directory");
			if (!TextUtils.isEmpty(rootDir)) {
				rootDirs.add(new File(rootDir));
			}
		}

		// Without a usable root directory there is nothing to search, so the screen closes at
		// once.
		if (rootDirs.size() == 0) {
			finish();
			return;
		}

		// 변수 초기화
		duplicateList = new ArrayList();
		duplicateMap = new HashMap();
		dateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
		searchState = new SearchOptions();

		// The order matters: initViews creates listView, listAdapter and emptyView, which
		// initHelpers and startSearch both use.
		initViews();
		initHelpers();

		// 중복 파일 검색 시작
		startSearch();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 리소스 정리
		imageLoader.stop();

		// 진행 중인 작업 중단
		stopEncodingCheck();

		// Each running task is stopped here. If a search result still arrives later, its handler
		// sees isFinishing and only stops the service.
		if (searchTask != null) {
			searchTask.stopTask();
		}

		if (selectionTask != null) {
			selectionTask.stopTask();
		}

		if (selectPopup != null) {
			selectPopup.dismiss();
			selectPopup = null;
		}

		stopSearchService();
		searching = false;
	}

	@Override
	protected void onResume() {
		// Back in the foreground, any search service started in onPause is stopped.
		super.onResume();
		// Activity가 다시 활성화될 때
		stopSearchService();
	}

	@Override
	protected void onPause() {
		// A search that is still running when the screen leaves the foreground starts the search
		// service under the finder title.
		super.onPause();
		// Activity가 백그라운드로 갈 때 검색 중이면 서비스 시작
		if (searching && searchTask != null) {
			startSearchService(getString(R.string.sdopt_duplicate_file_finder));
		}
	}

	@Override
	public void onBackPressed() {
		// 선택 모드 해제 후 back 처리
		if (finishActionMode(true)) {
			return;
		}
		super.onBackPressed();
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
	public void onClick(View v) {
		if (refreshButton == v) {
			// 새로고침 - 재검색
			startSearch();
		} else if (deleteButton == v) {
			// 선택된 파일 삭제
			confirmDeleteSelected();
		} else if (selectButton == v) {
			// 선택 메뉴 표시
			showSelectPopup();
		}
	}

	// 검색 시작
	private void startSearch() {
		// 선택 모드 해제
		finishActionMode(true);

		// 검색 옵션 설정
		searchState.ratio = 100.0f;
		searchState.protectHidden = false;
		searchState.checkContent = true;

		// 기존 검색 작업 중지
		if (searchTask != null) {
			searchTask.stopTask();
		}

		// Every group is collapsed before the new search so that no old group is still expanded
		// when the list is refilled. A failure here is only logged.
		try {
			// 기존 리스트 모두 닫기
			int count = listAdapter.getGroupCount();
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					listView.collapseGroup(i);
				}
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		emptyView.setVisibility(View.GONE);

		if (searchTask != null) {
			searchTask.stopTask();
		}

		// 새 검색 작업 시작
		searchTask = new SearchDuplicateFileAsyncTask(FindDuplicateFileActivity.this, 100.0f, searchState.protectHidden,
				searchState.checkContent, rootDirs, new DualArgCallback() {
					// The task reports the ordered group list first and the group-to-children map
					// second.
					@Override
					public void accept(Object first, Object second) {
						handleResult((ArrayList) first, (HashMap) second);
					}

					// Refills the existing list and map objects in place, so the adapter keeps
					// reading the same containers. A null list or map leaves both empty and the
					// empty view shows. totalFileCount is the sum of the child list sizes; e.g.
					// groups of 2 and 3 files give 5.
					public void handleResult(ArrayList result, HashMap map) {
						searching = false;
						// When the screen is closing, the result is dropped and only the service
						// is stopped.
						if (isFinishing()) {
							stopSearchService();
							return;
						}

						updateSearchStatus(getString(R.string.completed));

						duplicateList.clear();
						duplicateMap.clear();
						if (result != null && map != null) {
							duplicateList.addAll(result);
							duplicateMap.putAll(map);
						}
						// setDirty makes the next getGroupCount call notify once more, in addition
						// to this direct notify.
						listAdapter.setDirty(true);
						listAdapter.notifyDataSetChanged();

						try {
							int count = 0;
							for (Object list : duplicateMap.values()) {
								count += ((ArrayList) list).size();
							}
							totalFileCount = count;
						} catch (Exception e) {
							AppLog.logThrowable(e);
						}

						if (duplicateList.size() > 0) {
							emptyView.setVisibility(View.GONE);
						} else {
							emptyView.setVisibility(View.VISIBLE);
						}
						refreshSelectionTitle();
					}
				});
		// searching is set after startTask, and handleResult clears it when the result arrives.
		searchTask.startTask(new Void[] { null });
		searching = true;
	}

	/**
	 * Stops any pending encoding check and clears the reference so the next check starts fresh.
	 */
	private void stopEncodingCheck() {
		if (encodingTask != null) {
			encodingTask.stopTask();
			encodingTask = null;
		}
	}

	// 삭제 확인
	private void confirmDeleteSelected() {
		// Walks every group's children and gathers the paths of checked files, plus their names
		// one per line for the dialog body. A checked group with no checked children adds nothing.
		StringBuilder sb = new StringBuilder();
		final ArrayList selected = new ArrayList();
		try {
			for (Map.Entry entry : (Set<Map.Entry>) duplicateMap.entrySet()) {
				ArrayList<DuplicateFile> children = (ArrayList<DuplicateFile>) entry.getValue();
				for (DuplicateFile child : children) {
					if (child.checked) {
						selected.add(child.getPath());
						sb.append(child.getName()).append("\n");
					}
				}
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}

		// With nothing checked the user sees a toast and no dialog opens.
		if (selected.size() == 0) {
			Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		final FileDeleteConfirmDialog dlg = new FileDeleteConfirmDialog(this);
		dlg.setTitleText(getString(R.string.popup_menitem_delete));
		dlg.setMessage(getString(R.string.explorer_confirm_delete_msg));
		dlg.setContentMessage(sb.toString());
		dlg.setSubMessage(getString(R.string.total_cnt) + ": " + selected.size());
		dlg.setOnOkListener(new Runnable() {
			@Override
			public void run() {
				// The OK handler may run after the screen has started closing, in which case it
				// does nothing.
				if (isFinishing())
					return;
				confirmDelete(selected);
			}
		});
		dlg.show();
	}

	// 선택 개수 표시
	private void refreshSelectionTitle() {
		// Recounts the checked children across the whole map on every call.
		int selected = 0;
		if (listAdapter != null) {
			selected = listAdapter.countSelected();
		}
		setActionModeTitle(selected, totalFileCount);
	}

	private void setActionModeTitle(int selCount, int totalCount) {
		if (actionMode != null) {
			// e.g. 3 of 10 files checked gives the title 3/10; with no files the title is blank.
			if (totalCount > 0) {
				actionMode.setTitle("" + selCount + "/" + totalCount);
			} else {
				actionMode.setTitle("");
			}
		}
	}

	@Override
	public void onRefresh() {
		// initViews disables the swipe layout; if a refresh starts anyway, its spinner stops at
		// once and no search runs.
		getRefreshLayout().setRefreshing(false);
	}

	private void initViews() {
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshView);
		listView = (ExpandableListView) findViewById(R.id.listView);
		listAdapter = new FileListAdapter();
		listView.setAdapter(listAdapter);

		emptyView = (TextView) findViewById(R.id.emptyTv);
		refreshButton = (ImageButton) findViewById(R.id.refreshListBtn);
		deleteButton = (ImageButton) findViewById(R.id.deleteListBtn);
		selectButton = (ImageButton) findViewById(R.id.selectListBtn);

		refreshButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		selectButton.setOnClickListener(this);

		// The list shows emptyView whenever the adapter reports no groups.
		listView.setEmptyView(emptyView);

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, final View v, int groupPosition,
					final int childPosition, long id) {
				AppLog.logInfo("onChildClick");
				final BigFileItem item = (BigFileItem) listAdapter.getChild(groupPosition, childPosition);

				// Only files that still exist on disk react to a tap.
				if (item != null && item.file.exists()) {
					// 선택 모드 중이면 토글
					if (actionMode != null) {
						item.checked = !item.checked;
						listAdapter.notifyDataSetChanged();
						refreshSelectionTitle();
						return true;
					}
					FileOpenDeleteConfirmDialog dialog = new FileOpenDeleteConfirmDialog(
							FindDuplicateFileActivity.this);
					dialog.setFileName(item.getName());
					if (item.file.getParentFile() != null) {
						dialog.setFilePath(item.file.getParentFile().getAbsolutePath());
					} else {
						dialog.setFilePath(item.getPath());
					}
					dialog.setFileSize(item.getSizeText());
					dialog.setOnOptionSelectedListener(new FileOpenDeleteConfirmDialog.OptionSelectListener() {
						@Override
						public void onOptionSelected(int option) {
							// Option 1 opens the file and passes the row's icon as the shared view
							// for the image transition; option 2 asks to delete this one path.
							if (1 == option) {
								// 파일 열기
								Object viewTag = v.getTag();
								ImageView icon = null;
								if (viewTag != null && viewTag instanceof ChildViewHolder) {
									ChildViewHolder holder = (ChildViewHolder) viewTag;
									icon = holder.iconView;
								}

								// 파일 타입에 따라 열기 처리
								openFileItem(item, icon);
							} else if (2 == option) {
								// 파일 삭제
								final ArrayList list = new ArrayList();
								list.add(item.getPath());
								confirmDelete(list);
							}
						}
					});
					dialog.show();
				}

				return false;// child의 클릭 이벤트를 계속 유지
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long packedPosition) {
				// Decodes the packed flat position. Only child rows toggle their check, but a long
				// press on any row opens the selection bar.
				int pos = ExpandableListView.getPackedPositionType(packedPosition);
				if (pos == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					int groupPos = ExpandableListView.getPackedPositionGroup(packedPosition);
					int childPos = ExpandableListView.getPackedPositionChild(packedPosition);
					if (groupPos >= 0 && childPos >= 0) {
						if (listAdapter != null) {
							DuplicateFile item = (DuplicateFile) listAdapter.getChild(groupPos, childPos);
							if (item != null) {
								item.checked = !item.checked;
								listAdapter.notifyDataSetChanged();
							}
						}
					}
				}

				// 선택 모드 시작
				startActionMode();
				refreshSelectionTitle();

				return true;
			}
		});

		refreshLayout.setOnRefreshListener(this);
		// Pull-to-refresh is off, so a new search goes through the refresh button.
		refreshLayout.setEnabled(false);
	}

	/**
	 * Checks every child of a group except the one file it protects and returns how many it
	 * checked. Rule 0 protects the oldest file, 1 the oldest with a shorter name winning ties, 2
	 * the newest, and 3 the newest with a shorter name winning ties. Strict comparisons keep the
	 * first of equal files protected; e.g. times [5, 3, 3] under rule 0 protect index 1, check 0
	 * and 2, and return 2. A single-child group is fully unchecked, and an empty one is left
	 * unchanged.
	 */
	private static int applySelectRule(final BigFileItem group, final ArrayList children, int rule) {
		int result = 0;
		if (children.size() > 1) {
			group.checked = true;

			int selectedIndex = -1;
			if (rule == 0) {
				// 가장 오래된 파일
				long latestTime = Long.MAX_VALUE;
				for (int j = 0; j < children.size(); j++) {
					long time = ((DuplicateFile) children.get(j)).getLastModified();
					if (time < latestTime) {
						latestTime = time;
						selectedIndex = j;
					}
				}
			} else if (rule == 1) {
				// 가장 오래되면서 이름이 짧은 파일
				long latestTime = Long.MAX_VALUE;
				int pathLen = Integer.MAX_VALUE;
				for (int j = 0; j < children.size(); j++) {
					long time = ((DuplicateFile) children.get(j)).getLastModified();
					int len = ((DuplicateFile) children.get(j)).getName().length();
					// e.g. times [5, 3, 3] with name lengths [4, 6, 2]: index 1 wins at time 3,
					// then index 2 ties on time with a shorter name, so index 2 is protected.
					if (time < latestTime || (time == latestTime && len < pathLen)) {
						latestTime = time;
						pathLen = len;
						selectedIndex = j;
					}
				}
			} else if (rule == 2) {
				// 가장 최신 파일
				long latestTime = Long.MIN_VALUE;
				for (int j = 0; j < children.size(); j++) {
					long time = ((DuplicateFile) children.get(j)).getLastModified();
					if (time > latestTime) {
						latestTime = time;
						selectedIndex = j;
					}
				}
			} else if (rule == 3) {
				// 가장 최신이면서 이름이 짧은 파일
				long latestTime = Long.MIN_VALUE;
				int pathLen = Integer.MAX_VALUE;
				for (int j = 0; j < children.size(); j++) {
					long time = ((DuplicateFile) children.get(j)).getLastModified();
					int len = ((DuplicateFile) children.get(j)).getName().length();
					if (time > latestTime || (time == latestTime && len < pathLen)) {
						latestTime = time;
						pathLen = len;
						selectedIndex = j;
					}
				}
			}

			for (int j = 0; j < children.size(); j++) {
				if (j != selectedIndex) {
					((DuplicateFile) children.get(j)).checked = true;
					result++;
				} else {
					((DuplicateFile) children.get(j)).checked = false;
				}
			}
		} else if (children.size() == 1) {
			((DuplicateFile) children.get(0)).checked = false;
			group.checked = false;
		}

		return result;
	}

	/**
	 * The same path list goes to the dialog and to DeleteResultCallback, which later passes it to
	 * the rebuild. An empty list shows a toast instead.
	 */
	private void confirmDelete(ArrayList list) {
		if (list.size() > 0) {
			DeleteConfirmDialog dlg = new DeleteConfirmDialog(this, false,
					new DeleteResultCallback(this, list));
			dlg.setFiles(list);
			dlg.showConfirmDialog();
		} else {
			Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * file 정보를 체크 한다.
	 * 
	 * @param file
	 *            체크할 파일
	 */
	void checkEncoding(final File file) {
		// Only one check runs at a time, because the previous task is stopped before a new one
		// starts. The file opens as text only when a non-empty encoding comes back and the screen
		// is not finishing.
		if (encodingTask != null) {
			encodingTask.stopTask();
		}
		encodingTask = new EncodingCheckerTask(this, file, new ResultCallback() {
			@Override
			public void run(Object result) {
				final String encode = (String) result;
				if (StringUtils.isNotEmpty(encode) && !isFinishing()) {
					FileIntentUtils.openTextFile(FindDuplicateFileActivity.this, file, encode, true);
				}
			}
		});
		encodingTask.startCheck();
	}

	/**
	 * Files that openFileByType leaves alone are shown in the file browser at their folder.
	 */
	private void openFileItem(BigFileItem item, View sharedView) {
		boolean done = openFileByType(item.getFileType(), item.file, sharedView);

		if (!done) {
			openInBrowser(item.file);
		}
	}

	/**
	 * Returns false only for types it leaves to the browser. Most tests compare the high four bits
	 * of the type, e.g. 18 and 16 both give 16 and open as images. Text types 96 and 97 are tested
	 * before the office test, which shares the same high bits.
	 */
	private boolean openFileByType(int type, File file, View sharedView) {
		boolean done = true;
		if (type == 32) {
			FileIntentUtils.openFlashFile(this, file, true);
		} else if ((type & 0xF0) == 16) {// 이미지
			FileIntentUtils.openImageWithTransition(this, file, null, true, sharedView);
		} else if ((type & 0xF0) == 48) {// 오디오
			FileIntentUtils.openAudioFile(this, file, true);
		} else if ((type & 0xF0) == 64) {// 비디오
			FileIntentUtils.openVideo(this, file, true);
		} else if ((type & 0xF0) == 80 || type == 128) {
			done = false;
		} else if (type == 96 || type == 97) {// text
			FileIntentUtils.openTextFile(this, file, true);
		} else if ((type & 0xF0) == 96) {// office
			FileIntentUtils.openOfficeFile(this, file, type, true);
		} else if (type == 33) {// pdf
			FileIntentUtils.openPdf(this, file, true);
		} else if (type == 35) {// apk
			FileIntentUtils.openApkInstaller(this, file, false);
		} else if (type == 36) {// jar
			FileIntentUtils.openFile(this, file, false);
		} else if (type == 113) { // 분할 압축
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			String nextPartName = "";
			// Builds the sibling name by replacing the last extension with .002, e.g. data.001
			// gives data.002. When both parts exist as files the browser handles it; otherwise the
			// chooser opens the file.
			if (dot > 0) {
				nextPartName = name.substring(0, dot) + ".002";
			}
			File nextPart = new File(file.getParentFile(), nextPartName);
			if (file.exists() && file.isFile() && nextPart.exists() && nextPart.isFile()) {
				// singly splited zip file
				done = false;
			} else {
				FileIntentUtils.openWithChooser(this, file, false);
			}
		} else {
			// 코드 파일이면 인코딩 확인 후 열기
			String extension = FileUtils2.getFileExtension(file);
			// Code files are checked for encoding first, but only while openWithText is set.
			// Everything else goes to the chooser.
			if (ViewerSettings.getInstance().openWithText && FileIntentUtils.isCodeFile(extension.toString())) {
				stopEncodingCheck();
				checkEncoding(file);
			} else {
				FileIntentUtils.openWithChooser(this, file, false);
			}
		}

		return done;
	}

	/**
	 * Opens ScrollMain at the file's folder, or at the directory itself, using that path as the
	 * root and the file name as lauchfile. A missing file opens nothing.
	 */
	private void openInBrowser(File file) {
		if (file.exists()) {
			String startPath;
			if (file.isDirectory()) {
				startPath = file.getAbsolutePath();
			} else {
				startPath = file.getParent();
			}
			Intent intent = new Intent();
			intent.setClass(this, ScrollMain.class);
			intent.putExtra("startpath", startPath);
			intent.putExtra("browserroot", startPath);
			intent.putExtra("lauchfile", file.getName());
			startActivity(intent);
		}
	}

	/**
	 * The item index is the rule number: 0 to 3 are the protect rules of applySelectRule and 4
	 * clears every check. A popup that is already open is dismissed before the new one is built.
	 */
	private void showSelectPopup() {
		final String[] items;
		int[] ids;

		if (selectPopup != null) {
			selectPopup.dismiss();
		}
		String title = getString(R.string.select);
		items = new String[] { getString(R.string.sdopt_menu_item_selall_protect_oldest_file),
				getString(R.string.sdopt_menu_item_selall_protect_oldest_shortest_file),
				getString(R.string.sdopt_menu_item_selall_protect_newest_file),
				getString(R.string.sdopt_menu_item_selall_protect_newest_shortest_file),
				getString(R.string.menu_item_deselectall) };
		ids = null;

		int h = (int) DensityUtil.dpToPx(270.0f);
		int w = (int) DensityUtil.dpToPx(240.0f);
		selectPopup = new ListPopup(this, R.layout.sdopt_find_large_file_select_popup,
				R.layout.sdopt_find_large_file_select_popup_duplicate_item, w, h);
		selectPopup.setItems(items, ids, new ResultListener() {
			@Override
			public void accept(Object result) {
				Integer rule = (Integer) result;
				selectPopup.dismiss();
				selectPopup = null;

				// A new choice stops any selection task that is still running before it starts its
				// own.
				if (rule != null) {
					if (selectionTask != null) {
						selectionTask.stopTask();
					}
					selectionTask = new SelectionTask(FindDuplicateFileActivity.this, rule, items[rule]);
					selectionTask.startTask(new Void[] { null });
				}
			}
		});
		selectPopup.showAsDropDown(selectButton);
	}

	public SwipeRefreshLayout getRefreshLayout() {
		return refreshLayout;
	}

	/**
	 * Applies a select-popup rule to all groups through the adapter, then shows the rule title and
	 * refreshes the list and title when done.
	 */
	class SelectionTask extends ProgressDialogTask {
		int selectRule;
		int resultCount = 0;
		String ruleTitle;

		public SelectionTask(Context context, int selectRule, String ruleTitle) {
			super(context, false);
			this.selectRule = selectRule;
			this.ruleTitle = ruleTitle;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// doInBackground may run on the main thread or another thread, so opening or closing
			// the bar is posted to the UI thread unless it is already there.
			if (selectRule == 0 || selectRule == 1 || selectRule == 2 || selectRule == 3) {
				if (listAdapter != null) {
					resultCount = listAdapter.selectByRule(selectRule);
					if (Looper.myLooper() == Looper.getMainLooper()) {
						startActionMode();
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								startActionMode();
							};
						});
					}
				}
			} else if (selectRule == 4) {
				// Rule 4 clears all checks first, so the bar is closed with false to skip a second
				// clearing.
				if (listAdapter != null) {
					listAdapter.clearSelection();
					if (Looper.myLooper() == Looper.getMainLooper()) {
						finishActionMode(false);
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								finishActionMode(false);
							};
						});
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				Crouton.cancelAllCroutons();
				InfoDialogUtil.INSTANCE.show(FindDuplicateFileActivity.this, ruleTitle);
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			// The adapter is marked dirty and notified here because selectByRule and
			// clearSelection skip notifying when they run off the main thread.
			listAdapter.setDirty(true);
			listAdapter.notifyDataSetChanged();
			refreshSelectionTitle();
		}
	}

	/**
	 * Reads the activity's duplicateList and duplicateMap on every call, so refilling or swapping
	 * them only needs a notify. A group position indexes duplicateList, and a child position
	 * indexes that key's list in duplicateMap; out-of-range positions give null or 0.
	 */
	class FileListAdapter extends CustomBaseExpandableListAdapter implements View.OnClickListener {

		/**
		 * Set after bulk changes; the next getGroupCount clears it and calls notifyDataSetChanged
		 * once more.
		 */
		private AtomicBoolean dirty = new AtomicBoolean(false);
		/**
		 * Background color of an expanded group's name, in ARGB.
		 */
		private int highlightColor = 0xFF99FF00;

		public void setDirty(boolean dirty) {
			this.dirty.set(dirty);
		}

		public int countSelected() {
			int cnt = 0;
			try {
				for (Map.Entry entry : (Set<Map.Entry>) duplicateMap.entrySet()) {
					ArrayList<DuplicateFile> children = (ArrayList<DuplicateFile>) entry.getValue();
					for (DuplicateFile child : children) {
						if (child.checked) {
							cnt++;
						}
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			return cnt;
		}

		/**
		 * Adds up the counts from applySelectRule over every group. It notifies only on the main
		 * thread and otherwise leaves the refresh to the dirty flag and the caller.
		 */
		public int selectByRule(int rule) {
			int result = 0;
			try {
				for (Map.Entry entry : (Set<Map.Entry>) duplicateMap.entrySet()) {
					BigFileItem group = (BigFileItem) entry.getKey();
					ArrayList children = (ArrayList) entry.getValue();

					result += applySelectRule(group, children, rule);
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			setDirty(true);
			if (Looper.myLooper() == Looper.getMainLooper()) {
				notifyDataSetChanged();
			}
			return result;
		}

		/**
		 * Group flags are cleared through duplicateList and child flags through duplicateMap.
		 */
		public void clearSelection() {
			// group
			for (Object group : duplicateList) {
				((BigFileItem) group).checked = false;
			}
			// child
			try {
				for (Map.Entry entry : (Set<Map.Entry>) duplicateMap.entrySet()) {
					ArrayList<DuplicateFile> children = (ArrayList<DuplicateFile>) entry.getValue();
					for (DuplicateFile child : children) {
						child.checked = false;
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			setDirty(true);
			if (Looper.myLooper() == Looper.getMainLooper()) {
				notifyDataSetChanged();
			}
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Returns null for a bad group position, for a group missing from the map, or for a child
		 * position past the end.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			try {
				if (groupPosition >= 0 && groupPosition < duplicateList.size()) {
					BigFileItem group = (BigFileItem) duplicateList.get(groupPosition);
					ArrayList children = (ArrayList) duplicateMap.get(group);
					if (children != null && childPosition < children.size()) {
						return children.get(childPosition);
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			return null;
		}

		/**
		 * Reuses convertView together with its ChildViewHolder tag. The checkbox carries the group
		 * position as its plain tag and the child position under fileSelChk, and onClick reads
		 * both back to find the item.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			ViewGroup rowView;
			ChildViewHolder holder;
			if (convertView == null) {
				final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = (ViewGroup) inflater.inflate(R.layout.sdopt_find_duplicate_file_list_child, parent,
						false);
				holder = new ChildViewHolder();

				holder.selectCheck = (CheckBox) rowView.findViewById(R.id.fileSelChk);
				holder.iconView = (ImageView) rowView.findViewById(R.id.fileIconIv);
				holder.nameView = (TextView) rowView.findViewById(R.id.fileNameTv);
				holder.pathView = (TextView) rowView.findViewById(R.id.filePathTv);
				holder.sizeView = (TextView) rowView.findViewById(R.id.fileSizeTv);
				holder.dateView = (TextView) rowView.findViewById(R.id.fileDateTv);

				rowView.setTag(holder);
			} else {
				rowView = (ViewGroup) convertView;
				holder = (ChildViewHolder) rowView.getTag();
			}

			DuplicateFile child = (DuplicateFile) getChild(groupPosition, childPosition);
			if (child != null) {
				holder.nameView.setText(child.getName());
				if (child.file.getParentFile() != null) {
					holder.pathView.setText(child.file.getParentFile().getAbsolutePath());
				}

				// selectCheck
				holder.selectCheck.setTag(groupPosition);
				holder.selectCheck.setTag(R.id.fileSelChk, childPosition);
				holder.selectCheck.setOnClickListener(this);
				holder.selectCheck.setChecked(child.checked);
				// Rows are reused, so the background is set every time: half-transparent grey when
				// checked, transparent otherwise.
				if (child.checked) {
					rowView.setBackgroundColor(0x80CCCCCC);
				} else {
					rowView.setBackgroundColor(Color.TRANSPARENT);
				}

				holder.sizeView.setText(child.getSizeText());
				holder.dateView.setText(child.getDateText());

				// Tags the icon with the child position under thumbImageUniversalLoader before any
				// image is loaded into it.
				holder.iconView.setTag(R.id.thumbImageUniversalLoader, childPosition);
				// Only entry type 1 gets type-based icons. The image, audio and video groups and
				// type 35 show a placeholder and then load a thumbnail from the file, other file
				// types get a fixed icon from iconSet, and other entry types get the default icon.
				if (child.getEntryType() == 1) {
					if ((child.getFileType() & 0xF0) == 16) {
						holder.iconView.setImageDrawable(iconSet.imgIcon);

						Uri imageUri = Uri.fromFile(child.file);
						imageLoader.displayImage(imageUri.toString(), holder.iconView, folderImageOptions, imageListener);
					} else if ((child.getFileType() & 0xF0) == 48) {
						holder.iconView.setImageDrawable(iconSet.audioIcon);

						Uri imageUri = Uri.fromFile(child.file);
						imageLoader.displayImage(imageUri.toString(), holder.iconView, archiveImageOptions, imageListener);
					} else if ((child.getFileType() & 0xF0) == 64) {
						holder.iconView.setImageDrawable(iconSet.movieIcon);

						if (mediaImageOptions != null) {
							Uri imageUri = Uri.fromFile(child.file);
							imageLoader.displayImage(imageUri.toString(), holder.iconView, mediaImageOptions, imageListener);
						}
					} else if (child.getFileType() == 35) {
						holder.iconView.setImageDrawable(iconSet.apkIcon);
						imageLoader.displayImage(Uri.fromFile(new File(child.getPath())).toString(), holder.iconView, folderImageOptions, imageListener);
					} else {
						iconSet.showIcon(holder.iconView, child.getFileType());
					}
				} else {
					holder.iconView.setImageDrawable(iconSet.defaultIcon);
				}
			}

			return rowView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			try {
				if (groupPosition >= 0 && groupPosition < duplicateList.size()) {
					BigFileItem group = (BigFileItem) duplicateList.get(groupPosition);
					ArrayList children = (ArrayList) duplicateMap.get(group);
					if (children != null) {
						return children.size();
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			try {
				if (groupPosition >= 0 && groupPosition < duplicateList.size()) {
					return duplicateList.get(groupPosition);
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			return null;
		}

		/**
		 * The flag is cleared before notifying, so this nested notify runs once per setDirty.
		 */
		@Override
		public int getGroupCount() {
			if (dirty.get()) {
				dirty.set(false);
				notifyDataSetChanged();
			}
			return duplicateList.size();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			ViewGroup rowView;
			GroupViewHolder holder;
			if (convertView == null) {
				final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = (ViewGroup) inflater
						.inflate(R.layout.sdopt_find_duplicate_file_list_group, parent, false);
				holder = new GroupViewHolder();

				holder.selectCheck = (CheckBox) rowView.findViewById(R.id.groupSelChk);
				holder.nameView = (TextView) rowView.findViewById(R.id.fileNameTv);
				holder.pathView = (TextView) rowView.findViewById(R.id.filePathTv);
				holder.sizeView = (TextView) rowView.findViewById(R.id.fileSizeTv);
				holder.iconView = (ImageView) rowView.findViewById(R.id.fileIconIv);

				rowView.setTag(holder);
			} else {
				rowView = (ViewGroup) convertView;
				holder = (GroupViewHolder) rowView.getTag();
			}

			BigFileItem item = (BigFileItem) getGroup(groupPosition);
			if (item != null) {
				holder.selectCheck.setTag(groupPosition);
				holder.selectCheck.setOnClickListener(this);
				holder.selectCheck.setChecked(item.checked);
				if (item.checked) {
					rowView.setBackgroundColor(0x80CCCCCC);
				} else {
					rowView.setBackgroundColor(Color.TRANSPARENT);
				}

				// An expanded group shows its name in black on highlightColor.
				if (listView.isGroupExpanded(groupPosition)) {
					SpannableStringBuilder ssb = new SpannableStringBuilder(item.getName());
					ssb.setSpan(new BackgroundColorSpan(highlightColor), 0, ssb.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					ssb.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ssb.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.nameView.setText(ssb);
				} else {
					holder.nameView.setText(item.getName());
				}
				if (item.file.getParentFile() != null) {
					holder.pathView.setText(item.file.getParentFile().getAbsolutePath());
				}
				// The count column shows checked/total when any child is checked, e.g. 2/3, and
				// only the total otherwise; a group without children shows nothing.
				ArrayList children = (ArrayList) duplicateMap.get(item);
				if (children != null && children.size() > 0) {
					int selCount = 0;
					for (DuplicateFile child : (ArrayList<DuplicateFile>) children) {
						if (child.checked) {
							selCount++;
						}
					}
					// 선택 갯수 표시
					if (selCount > 0) {
						holder.sizeView.setText(selCount + "/" + String.valueOf(children.size()));
					} else {
						holder.sizeView.setText(String.valueOf(children.size()));
					}
				} else {
					holder.sizeView.setText("");
				}

				holder.iconView.setTag(R.id.thumbImageUniversalLoader, groupPosition);
				if (item.getEntryType() == 1) {
					if ((item.getFileType() & 0xF0) == 16) {
						holder.iconView.setImageDrawable(iconSet.imgIcon);

						Uri imageUri = Uri.fromFile(item.file);
						imageLoader.displayImage(imageUri.toString(), holder.iconView, folderImageOptions, imageListener);
					} else if ((item.getFileType() & 0xF0) == 48) {
						holder.iconView.setImageDrawable(iconSet.audioIcon);

						Uri imageUri = Uri.fromFile(item.file);
						imageLoader.displayImage(imageUri.toString(), holder.iconView, archiveImageOptions, imageListener);
					} else if ((item.getFileType() & 0xF0) == 64) {
						holder.iconView.setImageDrawable(iconSet.movieIcon);

						if (mediaImageOptions != null) {
							Uri imageUri = Uri.fromFile(item.file);
							imageLoader.displayImage(imageUri.toString(), holder.iconView, mediaImageOptions, imageListener);
						}
					} else if (item.getFileType() == 35) {
						holder.iconView.setImageDrawable(iconSet.apkIcon);

						imageLoader.displayImage(Uri.fromFile(new File(item.getPath())).toString(), holder.iconView, folderImageOptions, imageListener);
					} else {
						iconSet.showIcon(holder.iconView, item.getFileType());
					}
				} else {
					holder.iconView.setImageDrawable(iconSet.defaultIcon);
				}
			}

			return rowView;
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.groupSelChk) {
				Object tag = v.getTag();
				if (tag != null && tag instanceof Integer) {
					final BigFileItem item = (BigFileItem) getGroup((Integer) tag);
					final ArrayList children = (ArrayList) duplicateMap.get(item);
					if (children != null) {
						// Unchecking a group unchecks all of its children. Checking it opens the
						// selection bar and, when there is more than one child, asks which file to
						// protect; the choice then applies to this group only.
						item.checked = ((CheckBox) v).isChecked();
						if (!item.checked) {
							for (int k = 0; k < children.size(); k++) {
								((DuplicateFile) children.get(k)).checked = false;
							}
							refreshSelectionTitle();
							listAdapter.setDirty(true);
							listAdapter.notifyDataSetChanged();
						} else {
							startActionMode();
							refreshSelectionTitle();
							if (children.size() > 1) {
								final String TITLE = getString(R.string.select);
								final String[] items = { getString(R.string.sdopt_menu_item_selall_protect_oldest_file),
										getString(R.string.sdopt_menu_item_selall_protect_oldest_shortest_file),
										getString(R.string.sdopt_menu_item_selall_protect_newest_file),
										getString(R.string.sdopt_menu_item_selall_protect_newest_shortest_file) };
								// The last rule chosen here is kept as selectButton's tag and
								// preselected next time; a missing or out-of-range tag falls back
								// to 0.
								Object tag2 = selectButton.getTag();
								int selectedIndex = 0;
								if (tag2 != null && tag2 instanceof Integer) {
									selectedIndex = (Integer) tag2;
									if (selectedIndex >= items.length) {
										selectedIndex = 0;
									}
								}
								DialogHelper.showSingleChoiceDialog(FindDuplicateFileActivity.this, TITLE, items,
										selectedIndex, new ResultCallback() {

											@Override
											public void run(Object result) {
												Integer rule = (Integer) result;
												// A cancelled or out-of-range choice leaves the
												// children as they were, while the group itself
												// stays checked.
												if (rule == null || rule < 0 || rule >= items.length) {
													return;
												}
												selectButton.setTag(rule);
												try {
													Crouton.cancelAllCroutons();
													InfoDialogUtil.INSTANCE.show(FindDuplicateFileActivity.this,
															items[rule]);
												} catch (Exception e) {
													AppLog.logThrowable(e);
												}
												applySelectRule(item, children, rule);
												refreshSelectionTitle();
												setDirty(true);
												notifyDataSetChanged();
											}

										});
							} // end of "children.size() > 1"
						} // end of "if (!item.checked)"
					}
				} // end of "if (tag != null && tag instanceof Integer)"

			} else if (id == R.id.fileSelChk) {
				Object tag1 = v.getTag();
				Object tag2 = v.getTag(R.id.fileSelChk);
				if (tag1 != null && tag1 instanceof Integer && tag2 != null && tag2 instanceof Integer) {
					DuplicateFile child = (DuplicateFile) getChild((Integer) tag1, (Integer) tag2);
					if (child != null) {
						// Whether the bar stays open depends on the total across all groups: it
						// opens when any file is checked and closes, clearing checks, when none
						// remain.
						child.checked = ((CheckBox) v).isChecked();
						if (listAdapter.countSelected() > 0) {
							startActionMode();
						} else {
							finishActionMode(true);
						}
						refreshSelectionTitle();
						notifyDataSetChanged();
					}
				}
			}
		}
	}

	class GroupViewHolder {
		CheckBox selectCheck;
		TextView nameView;
		TextView pathView;
		TextView sizeView;
		ImageView iconView;
	}

	class ChildViewHolder {
		CheckBox selectCheck;
		ImageView iconView;
		TextView nameView;
		TextView pathView;
		TextView sizeView;
		TextView dateView;
	}

	/**
	 * The synchronized method and the flag make repeated calls take the lock only once;
	 * FULL_WAKE_LOCK keeps the screen on until releaseWakeLock.
	 */
	public synchronized void acquireWakeLock() {
		if (!wakeLockHeld.get()) {
			wakeLockHeld.set(true);
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "zipper:find_duplicate_file");
			wakeLock.acquire();
		}
	}

	/**
	 * Releases only when acquireWakeLock has taken the lock, so later calls do nothing.
	 */
	public synchronized void releaseWakeLock() {
		if (wakeLockHeld.get()) {
			wakeLockHeld.set(false);
			if (wakeLock != null) {
				wakeLock.release();
			}
		}
	}

	/**
	 * Carries the rebuilt map, list and file count from DeleteConfirmedCallback to
	 * ProgressResultCallback, which installs them as the activity's fields.
	 */
	class SearchResult {
		HashMap duplicateMap;
		ArrayList duplicateList;
		int totalCount;

		public SearchResult(HashMap duplicateMap, ArrayList duplicateList, int totalCount) {
			this.duplicateMap = duplicateMap;
			this.duplicateList = duplicateList;
			this.totalCount = totalCount;
		}
	}
}
