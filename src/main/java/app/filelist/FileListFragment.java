/*
 * Abstract Android fragment that lists a directory's files in a RecyclerView, either as a list or
 * as a grid. It loads directory contents in the background and offers a filter search,
 * swipe-to-refresh, and actions on the selected items: starting a copy/move, deleting, and
 * sending. Subclasses supply the adapter, click handling and the reaction to a path change.
 * onViewCreated binds the views and builds the recycler through setupRecyclerView, which calls
 * setupAdapter. It then creates the search and path helpers and loads currentDir. The list/grid
 * choice is shared through ViewerSettings.viewType, and the layout manager state survives view
 * destruction in savedLayoutState.
 */
package app.filelist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.bitmapcache.ImageInfo;
import app.bitmapcache.ViewerSettings;
import app.delete.DeleteConfirmDialog;
import app.dialog.ShareAppDialog;
import app.filebrowser.copymove.CachedImage;
import app.filebrowser.copymove.CopyMoveStarter;

import browser.actions.FileActionDispatcher;
import browser.actions.SearchNavigator;

import callback.BiCallback;
import callback.ResultCallback;

import com.github.clans.fab.FloatingActionButton;

import ui.filelist.FileListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.dalvero.astrotheme.activity.BaseActivity;
import org.dalvero.astrotheme.control.DividerItemDecoration;
import org.dalvero.astrotheme.sub.FileListFragmentResource;
import org.dalvero.astrotheme.widget.MySwipeRefreshLayout;
import org.dalvero.astrotheme.widget.PreCachingGridLayoutManager;
import org.dalvero.astrotheme.widget.PreCachingLinearLayoutManager;
import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;

/**
 * Acts as the click listener for the home, list-type and filter icons, and as the refresh listener
 * for the swipe layout. A subclass's setupAdapter must assign fileAdapter, because
 * setupRecyclerView uses it right after that call.
 */
abstract public class FileListFragment extends BaseFragment implements
		View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	protected MenuItem searchMenuItem;
	/**
	 * SearchView taken from the options menu action view; it stays null until onCreateOptionsMenu
	 * runs, so every use checks it for null.
	 */
	protected SearchView menuSearchView;
	/**
	 * In-layout filter bar; it is shown by the filter icon and hidden again by collapseSearch.
	 */
	protected SearchView filterSearchView;

	protected SearchNavigator searchHelper;
	protected FileActionDispatcher pathHelper;

	protected RecyclerView fileListRecycler;
	protected ProgressBar fileSearchProgress;

	protected MySwipeRefreshLayout refreshLayout;

	protected ActionMode actionMode;

	protected FileListFragmentResource resourceHelper;
	protected DividerItemDecoration dividerDecoration;
	/**
	 * Created empty in onViewCreated.
	 */
	protected HashMap viewStates;
	public enum CellSize {
		Small,
		Normal,
		Large
	}

	// Filter
	protected ImageView filterButton;
	/**
	 * Shown only when a finished load returns a null or empty list.
	 */
	protected ImageView emptyView;

	// GridView
	protected boolean listMode = false; // grid mode if false
	/**
	 * Chooses which cell-width dimension updateSpanCount divides the recycler width by.
	 */
	protected CellSize cellSize = CellSize.Normal;

	// Home
	protected ImageView homeButton;
	protected HorizontalScrollView pathScrollView;
	protected LinearLayout pathContainer;
	protected ImageView listTypeButton;



	// Create folder
	protected FloatingActionButton createFolderButton;

	protected com.google.android.material.floatingactionbutton.FloatingActionButton searchFab;
	protected ViewGroup powerFileSearchLayout;
	protected ViewGroup textSearchLayout;
	/**
	 * Set in onAttach only when the host is a BaseActivity; otherwise it stays null and is still
	 * passed to CopyMoveStarter.
	 */
	protected BaseActivity activity;
	protected FileListAdapter fileAdapter;
	/**
	 * The directory load currently running, if any; it is stopped before a new load starts and in
	 * onDestroy.
	 */
	protected FileListFragmentResource.ReadFileList readFileListTask;
	/**
	 * Updated only inside a load's result callback, so it names the last directory whose contents
	 * actually arrived, not the one requested.
	 */
	protected File currentDir;

	/**
	 * 80 dp converted to pixels in onCreate and passed to each PreCachingGridLayoutManager.
	 */
	protected int gridCellWidth;

	// Scroll position
	protected Parcelable savedLayoutState;

	protected String startPath;
	protected String homePath;
	protected boolean selectionEnabled = false;

	/**
	 * Requires fileListRecycler and listTypeButton to be bound already. The list/grid branches
	 * here mirror the toggle in onClick, but this method only adds the divider and never removes
	 * it, since it runs once per view.
	 */
	protected void setupRecyclerView() {
		// Opaque light gray divider, attached only in list mode.
		Drawable dividerColor = new ColorDrawable(0xffd9d9d9);
		dividerDecoration = new DividerItemDecoration(dividerColor);

		RecyclerView.LayoutManager layoutManager;
		if (listMode) {
			PreCachingLinearLayoutManager llManager = new PreCachingLinearLayoutManager(getContext());
			layoutManager = llManager;
			fileListRecycler.setLayoutManager(layoutManager);
			listTypeButton.setImageResource(R.drawable.ic_view_module_black_24dp);
			fileListRecycler.addItemDecoration(dividerDecoration);
		} else {
			PreCachingGridLayoutManager gridLayoutManager = new PreCachingGridLayoutManager(getContext(), fileListRecycler, gridCellWidth);
			layoutManager = gridLayoutManager;

			fileListRecycler.setLayoutManager(layoutManager);
			listTypeButton.setImageResource(R.drawable.ic_view_list_black_24dp);
		}

		// Item changes must not resize the RecyclerView itself, which lets it skip a full relayout
		// on updates.
		fileListRecycler.setHasFixedSize(true);

		setupAdapter();

		// Adapter callbacks are forwarded to the abstract hooks so subclasses receive them without
		// touching the adapter.
		fileAdapter.setOnItemClickListener(new FileListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position, Object item) {
				FileListFragment.this.onItemClick(view, position, item);
			}
		});
		fileAdapter.setOnItemLongClickListener(new FileListAdapter.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(View view, int position, Object item) {
				return FileListFragment.this.onItemLongClick(view, position, item);
			}
		});

		fileListRecycler.setAdapter(fileAdapter);
		// Grid columns depend on the recycler's width, so span count is computed after the adapter
		// is set, possibly deferred until the first layout.
		if (!listMode) {
			updateSpanCount();
		}
	}

	abstract protected void setupAdapter();

	abstract protected void onItemClick(View view, int position, Object item);

	abstract protected boolean onItemLongClick(View view, int position, Object item);

	// just a void method to be overriden if needed
	protected void onSearchOpened() {
	}

	protected void loadDirectory(File directory) {
		loadDirectory(directory, null);
	}

	/**
	 * The onComplete runnable runs only after a successful result reaches a fragment that is still
	 * available. A null directory just stops the refresh spinner and returns.
	 */
	protected void loadDirectory(final File directory, final Runnable onComplete) {
		if (directory == null) {
			if (refreshLayout.isRefreshing()) {
				refreshLayout.setRefreshing(false);
			}
			return;
		}

		try {
			// stop reading file list
			if (readFileListTask != null) {
				readFileListTask.stopTask();
			}
			readFileListTask = new FileListFragmentResource.ReadFileList(getContext(), directory,
					resourceHelper.getFileAdapter().getSortState(), ViewerSettings.getInstance().showHiddenFiles, new ResultCallback<ArrayList>() {
				@Override
				public void run(final ArrayList fileList) {
					// The result may arrive after the fragment is detached; touching views then
					// would fail.
					if (isUnavailable()) return;

					currentDir = directory;
					// onPathChanged is called before the adapter receives the new items.
					onPathChanged(directory);

					fileAdapter.setItems(fileList);

					if (fileList == null || fileList.size() == 0) {
						emptyView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.GONE);
					}

					if (onComplete != null) {
						onComplete.run();
					}
				}
			});
			readFileListTask.startTask(new Void[]{null});
			// Jumps to the top right after starting the load, before the new items arrive.
			fileListRecycler.getLayoutManager().scrollToPosition(0);
		} finally {
			// stop refresh icon after starting readFileListTask
			if (refreshLayout.isRefreshing()) {
				refreshLayout.setRefreshing(false);
			}
		}
	}

	abstract protected void onPathChanged(File directory);

	protected void initResourceHelper() {
		// The recycler must already be bound, since the helper is built around it.
		resourceHelper = new FileListFragmentResource(this,fileListRecycler);
		resourceHelper.initialize(getContext());
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof BaseActivity) {
			activity = (BaseActivity) context;
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		switch (id){
			// Toggles the layout manager in place and records the choice so the next onCreate
			// starts in the same mode.
			case R.id.listTypeIv:{
				// The choice is stored in ViewerSettings.viewType (0 = list, 1 = grid), and
				// onCreate reads it back.
				listMode = !listMode;

				RecyclerView.LayoutManager layoutManager;

				if (listMode) {
					ViewerSettings.getInstance().viewType = 0;
					PreCachingLinearLayoutManager llManager = new PreCachingLinearLayoutManager(getContext());
					layoutManager = llManager;

					fileListRecycler.setLayoutManager(layoutManager);
					listTypeButton.setImageResource(R.drawable.ic_view_module_black_24dp);
					// Removing first keeps the divider from being attached twice, which would draw
					// each divider twice after repeated toggles.
					fileListRecycler.removeItemDecoration(dividerDecoration);
					fileListRecycler.addItemDecoration(dividerDecoration);
				} else {
					ViewerSettings.getInstance().viewType = 1;
					layoutManager = new PreCachingGridLayoutManager(getContext(), fileListRecycler, gridCellWidth);
					fileListRecycler.setLayoutManager(layoutManager);
					listTypeButton.setImageResource(R.drawable.ic_view_list_black_24dp);
					// Runs after the grid manager is installed, because updateSpanCount only
					// adjusts a GridLayoutManager.
					updateSpanCount();

					fileListRecycler.removeItemDecoration(dividerDecoration);
				}
				// Re-setting the adapter rebinds every row for the new layout manager.
				fileListRecycler.setAdapter(fileAdapter);
			}
				break;

			case R.id.filterIv:
				// ignore if menu's search view is expanded
				if (menuSearchView != null && !menuSearchView.isIconified())
					return;

				// Second click on the icon closes the bar through collapseSearch, which also
				// cancels the search and clears the filter.
				if (filterSearchView.getVisibility() != View.VISIBLE) {
					filterSearchView.setVisibility(View.VISIBLE);
					filterSearchView.onActionViewExpanded();
					if (menuSearchView != null && !menuSearchView.isIconified()) {
						menuSearchView.onActionViewCollapsed();
					}
				} else {
					collapseSearch();
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Grid
		gridCellWidth = (int) DensityUtil.dpToPx(80.0f);

		// Any viewType other than 0 means grid mode.
		if (ViewerSettings.getInstance().viewType == 0) {
			// This flag is read by setupRecyclerView, so it must be set before onViewCreated.
			listMode = true;
		} else {
			boolean w = false;
			listMode = w;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.atheme_file_list_menu, menu);
		// Search MenuItem
		searchMenuItem = menu.findItem(R.id.menu_search);
		View searchView = MenuItemCompat.getActionView(searchMenuItem);

		menuSearchView = (SearchView) searchView;
		// Returning false from these listeners leaves SearchView's default handling in place.
		menuSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		menuSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				return false;
			}
		});
		// Opening the menu search closes the filter bar, immediately collapses the menu view
		// again, and hands control to the onSearchOpened hook.
		menuSearchView.setOnSearchClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				collapseSearch();
				menuSearchView.onActionViewCollapsed();
				onSearchOpened();
			}

		});
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.atheme_file_list_fragment, container, false);
	}

	/**
	 * collapse search interface
	 */
	protected void collapseSearch() {

		// The search is cancelled and the filter reset only when an adapter exists; an empty
		// string filter restores the full list.
		if (filterSearchView != null) {
			filterSearchView.onActionViewCollapsed();
			filterSearchView.setVisibility(View.GONE);
			if (fileAdapter != null) {
				searchHelper.cancelSearch();
				fileAdapter.setFilter("");
			}
		}
	}
	/**
	 * Collects paths from checked ImageInfo items and selected CachedImage items; items of any other
	 * type are skipped. If nothing qualifies, a toast is shown and nothing starts.
	 */
	protected void openSelectedFiles(ArrayList items) {
		// Items may mix ImageInfo and CachedImage; each type has its own selection flag and path
		// field.
		ArrayList<String> pathArray = new ArrayList<String>();
		if (items != null) {
			for (Object objItem : items) {
				if (objItem instanceof ImageInfo) {
					ImageInfo info = (ImageInfo) objItem;
					if (info.checked) {
						pathArray.add(info.path);
					}
				} else if (objItem instanceof CachedImage) {
					CachedImage info = (CachedImage) objItem;
					if (info.selected) {
						pathArray.add(info.absolutePath);
					}
				}
			}
		}

		if (pathArray.size() == 0) {
			Toasts.showToastDuration(getContext(), getString(R.string.msg_noselect_file),
					Toast.LENGTH_SHORT);
			return;
		}
		// Passes false as the final flag; shareSelectedFiles calls the same starter with true.
		CopyMoveStarter.startCopyMove(activity, pathArray, false);
	}





	@Override
	public void onDestroy() {
		// Stops a running load so its callback does not outlive the fragment.
		if (readFileListTask != null) {
			readFileListTask.stopTask();
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (fileListRecycler != null && fileListRecycler.getLayoutManager() != null) {
			// The view is gone but the fragment may remain, so the scroll state is kept in the
			// field for onStart to restore.
			savedLayoutState = fileListRecycler.getLayoutManager().onSaveInstanceState();
		}
	}

	/**
	 * Returns true only when an action mode was open and has now been finished;
	 * shouldInterceptBack relies on this to consume the back press.
	 */
	protected boolean finishActionMode(boolean clearSelection) {
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
			if (clearSelection) {
				if (fileAdapter != null) {
					fileAdapter.clearSelection();
				}
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_filter:

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}



	@Override
	public void onRefresh() {
		// Without a loaded directory there is nothing to reload, so only the spinner is stopped.
		if (currentDir != null) {
			loadDirectory(currentDir);
		} else {
			refreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (fileListRecycler != null && fileListRecycler.getLayoutManager() != null) {
			// The state is stored in the field, not in outState, so it only lasts as long as this
			// fragment instance.
			savedLayoutState = fileListRecycler.getLayoutManager().onSaveInstanceState();
		}

	}


	@Override
	public void onStart() {
		super.onStart();


		// Restores the list or grid position captured in onDestroyView or onSaveInstanceState.
		if (savedLayoutState != null && fileListRecycler != null && fileListRecycler.getLayoutManager() != null) {
			fileListRecycler.getLayoutManager().onRestoreInstanceState(savedLayoutState);
		}
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		homeButton = view.findViewById(R.id.homeIv);
		pathScrollView = view.findViewById(R.id.pathHorzSv);
		pathContainer = view.findViewById(R.id.pathContainerLayout);
		listTypeButton = view.findViewById(R.id.listTypeIv);
		filterButton = view.findViewById(R.id.filterIv);
		filterSearchView = (SearchView) view.findViewById(R.id.filterSearch);
		fileListRecycler = (RecyclerView) view.findViewById(R.id.fileListRv);
		emptyView = (ImageView) view.findViewById(R.id.emptyView);
		refreshLayout = (MySwipeRefreshLayout) view.findViewById(R.id.refreshView);
		createFolderButton = (FloatingActionButton) view.findViewById(R.id.createFolderBtn);
		searchFab = (com.google.android.material.floatingactionbutton.FloatingActionButton) view.findViewById(R.id.searchFab);
		powerFileSearchLayout = (ViewGroup) view.findViewById(R.id.powerFileSearchFabLayout);
		textSearchLayout = (ViewGroup) view.findViewById(R.id.textSearchFabLayout);
		fileSearchProgress = (ProgressBar) view.findViewById(R.id.fileSearchPb);
		// The search FAB and the empty view start hidden; the empty view appears only after an
		// empty load.
		searchFab.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		emptyView.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
		//initialize Swipe-to-Refresh
		refreshLayout.setOnRefreshListener(this);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Pull distance of 100 dp; for example, at a density of 3.0 this is 300 px.
		refreshLayout.setDistanceToTriggerSync((int) (dm.density * 100));
		refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
		// Presumably lets the refresh layout consult the recycler's scroll position before
		// starting a pull.
		refreshLayout.setRecyclerView(fileListRecycler);

		homeButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
		// All three icons route through onClick, which switches on the view id.
		homeButton.setOnClickListener(FileListFragment.this);
		ViewUtil.setSelectableBackground(homeButton, getContext());
		listTypeButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
		listTypeButton.setOnClickListener(FileListFragment.this);
		ViewUtil.setSelectableBackground(listTypeButton, getContext());

		filterButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
		filterButton.setOnClickListener(FileListFragment.this);
		ViewUtil.setSelectableBackground(filterButton, getContext());
		filterSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// We don't care for submits
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Here is where we are going to implement the filter logic
				if (fileAdapter != null && newText.trim().length() > 0) {
					searchHelper.search(newText);
				}
				return false;
			}
		});
		filterSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				return false; //system will do the default action
			}
		});
		// add next/previous buttons
		if (filterSearchView.getChildCount() > 0 && (filterSearchView.getChildAt(0) instanceof LinearLayout)) {
			final LinearLayout searchPlate = (LinearLayout) filterSearchView.getChildAt(0);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			AppCompatImageView nextButton = new AppCompatImageView(getContext());
			nextButton.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
			nextButton.setLayoutParams(params);
			nextButton.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
			ViewUtil.setSelectableBackground(nextButton, getContext());
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (searchHelper != null)
						searchHelper.selectNext();
				}
			});

			AppCompatImageView previousButton = new AppCompatImageView(getContext());
			previousButton.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
			previousButton.setLayoutParams(params);
			previousButton.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
			ViewUtil.setSelectableBackground(previousButton, getContext());
			previousButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (searchHelper != null)
						searchHelper.selectPrevious();
				}
			});

			searchPlate.addView(nextButton);
			searchPlate.addView(previousButton);
		}

		viewStates = new HashMap();


		// setupRecyclerView must come first: the helpers below are built around a recycler that
		// already has its layout manager and adapter.
		setupRecyclerView();

		searchHelper = new SearchNavigator(this, fileListRecycler);
		pathHelper = new FileActionDispatcher(this, fileListRecycler);


		// On a first creation currentDir is still null, which only clears the refresh spinner.
		loadDirectory(currentDir);
	}


	@Override
	public boolean shouldInterceptBack() {
		// Back presses are consumed in priority order: the action mode first, then the menu
		// search, then the filter bar; only after that does the base class decide.
		if (finishActionMode(true))
			return true;
		if (menuSearchView != null && !menuSearchView.isIconified()) {
			menuSearchView.onActionViewCollapsed();
			return true;
		}
		if (filterSearchView != null && !filterSearchView.isIconified()) {
			collapseSearch();
			return true;
		}
		return super.shouldInterceptBack();
	}

	/**
	 * A width of 0 means the recycler has not been laid out yet, so the calculation waits for the
	 * first layout pass. Example: a width of 1080 px with a 240 px cell width gives 1080 / 240 = 4
	 * columns after integer division.
	 */
	protected void updateSpanCount() {
		int width = fileListRecycler.getWidth();
		if (width == 0) {
			whenLaidOut(new ResultCallback<Integer>() {
				@Override
				public void run(Integer finalWidth) {
					// The layout pass can come after the fragment is gone, so resources must not
					// be read then.
					if (isUnavailable()) return;
					if (finalWidth == null) return;

					int idealCellWidth = getResources().getDimensionPixelSize(R.dimen.recycler_cell_normal_width);
					switch (cellSize) {
						case Small:
							idealCellWidth = getResources().getDimensionPixelSize(R.dimen.recycler_cell_small_width);
							break;
						case Normal:
							idealCellWidth = getResources().getDimensionPixelSize(R.dimen.recycler_cell_normal_width);
							break;
						case Large:
							idealCellWidth = getResources().getDimensionPixelSize(R.dimen.recycler_cell_large_width);
							break;
					}

					int spanCount = finalWidth / idealCellWidth;

					// The mode may have changed before layout finished, so the manager type is
					// checked again.
					if (!listMode && fileListRecycler.getLayoutManager() instanceof GridLayoutManager) {
						GridLayoutManager layoutManager = (GridLayoutManager) fileListRecycler.getLayoutManager();
						layoutManager.setSpanCount(spanCount);
					}
				}
			});
		} else {
			int idealCellWidth = getResources().getDimensionPixelSize(R.dimen.recycler_cell_normal_width);
			switch (cellSize) {
				case Small:
					idealCellWidth = getResources().getDimensionPixelSize(R.dimen.recycler_cell_small_width);
					break;
				case Normal:
					idealCellWidth = getResources().getDimensionPixelSize(R.dimen.recycler_cell_normal_width);
					break;
				case Large:
					idealCellWidth = getResources().getDimensionPixelSize(R.dimen.recycler_cell_large_width);
					break;
			}

			int spanCount = width / idealCellWidth;

			if (!listMode && fileListRecycler.getLayoutManager() instanceof GridLayoutManager) {
				GridLayoutManager layoutManager = (GridLayoutManager) fileListRecycler.getLayoutManager();
				layoutManager.setSpanCount(spanCount);
			}
		}
	}

	/**
	 * Snapshot of the adapter position of the first visible item and the pixel top of the
	 * recycler's first child, used to return to the same spot later.
	 */
	public class ScrollPosition {
		final int firstVisiblePosition;
		final int firstVisibleOffset;

		public ScrollPosition(RecyclerView recyclerView) {
			RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

			if (layoutManager instanceof LinearLayoutManager) {
				LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
				firstVisiblePosition = manager.findFirstVisibleItemPosition();

				View child = recyclerView.getChildAt(0);
				// The offset is relative to the recycler's top; a partly scrolled-off row gives a
				// negative value, and an empty recycler gives 0.
				firstVisibleOffset = child != null ? child.getTop() : 0;
			} else {
				GridLayoutManager manager = (GridLayoutManager) layoutManager;
				firstVisiblePosition = manager.findFirstVisibleItemPosition();

				View child = recyclerView.getChildAt(0);
				firstVisibleOffset = child != null ? child.getTop() : 0;
			}
		}

		/**
		 * The scroll is posted so it runs after pending layout work, for example after new items
		 * have been set.
		 */
		public void restorePosition(RecyclerView recyclerView) {
			if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
				final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				recyclerView.post(new Runnable() {
					@Override
					public void run() {
						linearLayoutManager.scrollToPositionWithOffset(firstVisiblePosition, firstVisibleOffset);
					}
				});
			} else {
				final GridLayoutManager linearLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
				recyclerView.post(new Runnable() {
					@Override
					public void run() {
						linearLayoutManager.scrollToPositionWithOffset(firstVisiblePosition, firstVisibleOffset);
					}
				});
			}
		}
	}
	/**
	 * One-shot listener: it unregisters itself on the first global layout, then reports the
	 * recycler width. Exceptions from the callback are logged rather than thrown out of the layout
	 * pass.
	 */
	protected void whenLaidOut(final ResultCallback<Integer> callback) {
		ViewTreeObserver observer = fileListRecycler.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				try {
					fileListRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					callback.run(fileListRecycler.getWidth());
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		});
	}
	/**
	 * Collects selected paths like openSelectedFiles, then asks for confirmation. The dialog
	 * result picks moving to trash or direct deletion, and onComplete runs only when the chosen
	 * job reports true.
	 */
	protected void deleteSelectedFiles(final ArrayList items, final Runnable onComplete) {
		final ArrayList<String> pathArray = new ArrayList<String>();
		if (items != null) {
			for (Object objItem : items) {
				if (objItem instanceof ImageInfo) {
					ImageInfo info = (ImageInfo) objItem;
					if (info.checked) {
						pathArray.add(info.path);
					}
				} else if (objItem instanceof CachedImage) {
					CachedImage info = (CachedImage) objItem;
					if (info.selected) {
						pathArray.add(info.absolutePath);
					}
				}
			}
		}

		if (pathArray.size() == 0) {
			Toasts.showToastDuration(getContext(), getString(R.string.msg_noselect_file),
					Toast.LENGTH_SHORT);
			return;
		}

		DeleteConfirmDialog dialog = new DeleteConfirmDialog(getContext(), new BiCallback<Boolean, Boolean>() {

			@Override
			public void onResult(Boolean ok, Boolean move2trash) {
				// A null or false ok means the dialog was declined, and nothing happens.
				if (ok != null && ok) {
					if (move2trash != null && move2trash) {
						// The trash job takes File objects, so the paths are converted in order.
						File[] fileArray = new File[pathArray.size()];
						for (int i = 0; i < pathArray.size(); i++) {
							fileArray[i] = new File(pathArray.get(i));
						}
						MoveTrashCanProgressDialog2.show(getContext(), getString(R.string.to_trash_job),
								fileArray, new ResultCallback<Boolean>() {
									@Override
									public void run(Boolean aBoolean) {
										if (aBoolean != null && aBoolean) {
											if (onComplete != null) {
												onComplete.run();
											}
										}
										// The captured list is cleared after each job result,
										// whether it succeeded or not.
										pathArray.clear();
									}
								});
					} else {
						// Direct deletion takes the path strings unchanged.
						CmdProgressDialog2.show(getContext(), 3, getString(R.string.delete_job), "", pathArray,
								new ResultCallback<Boolean>() {
							@Override
							public void run(Boolean aBoolean) {
								if (aBoolean != null && aBoolean) {
									if (onComplete != null) {
										onComplete.run();
									}
								}
								pathArray.clear();
							}
						});
					}
				}
			}
		});
		// The dialog receives the same list object that the callbacks later clear.
		dialog.setFiles(pathArray);

		dialog.showConfirmDialog();
	}
	/**
	 * Sending also requires fileType other than 2 for ImageInfo items and entryType equal to 1 for
	 * CachedImage items. The size check runs after each add, so at most 199 names are listed. For
	 * example, 250 files give 199 names followed by the "...more..." line.
	 */
	protected void sendSelectedFiles(ArrayList items) {
		ArrayList<String> pathArray = new ArrayList<String>();
		StringBuilder sb = new StringBuilder(getString(R.string.msg_sendall_selected_files) + "\n");
		if (items != null) {
			for (Object objItem : items) {
				if (objItem instanceof ImageInfo) {
					ImageInfo info = (ImageInfo) objItem;
					if (info.checked && info.fileType != 2) {
						pathArray.add(info.path);
						if (pathArray.size() < 200) {
							sb.append(info.title + "\n");
						}
					}
				} else if (objItem instanceof CachedImage) {
					CachedImage info = (CachedImage) objItem;
					if (info.selected && info.entryType == 1) {
						pathArray.add(info.absolutePath);
						if (pathArray.size() < 200) {
							sb.append(info.name + "\n");
						}
					}
				}
			}
		}

		if (pathArray.size() == 0) {
			Toasts.showToastDuration(getContext(), getString(R.string.msg_noselect_file),
					Toast.LENGTH_SHORT);
			return;
		}

		// More than one file switches the dialog to multi-send and the "send all" title.
		boolean isMultiSend = pathArray.size() > 1 ? true : false;

		String title = "";
		if (isMultiSend) {
			title = getString(R.string.popup_menitem_sendto_all);
		} else {
			title = getString(R.string.popup_menitem_sendto);
		}

		// Matches the per-item check above: reaching 200 paths means at least one name was left
		// out of the message.
		if (pathArray.size() >= 200) {
			sb.append("...more...\n");
		}

		ArrayList<File> fileList = new ArrayList<File>();
		for (int i = 0; i < pathArray.size(); i++) {
			fileList.add(new File(pathArray.get(i)));
		}

		ShareAppDialog sendCopyDialog = new ShareAppDialog(getContext(), fileList, isMultiSend);
		sendCopyDialog.showDialog(title, sb.toString());
	}

	/**
	 * Shows selected over total, for example "3/20" when 3 of 20 items are selected; it is blank
	 * when no adapter exists.
	 */
	protected void updateActionModeTitle() {
		if (actionMode != null) {
			if (fileAdapter != null) {
				actionMode.setTitle(fileAdapter.getSelectedCount() + "/" + fileAdapter.getItemCount());
			} else {
				actionMode.setTitle("");
			}
		}
	}

	/**
	 * Same selection rules as openSelectedFiles, but passes true as the final flag to
	 * CopyMoveStarter.
	 */
	protected void shareSelectedFiles(ArrayList items) {
		ArrayList<String> pathArray = new ArrayList<String>();
		if (items != null) {
			for (Object objItem : items) {
				if (objItem instanceof ImageInfo) {
					ImageInfo info = (ImageInfo) objItem;
					if (info.checked) {
						pathArray.add(info.path);
					}
				} else if (objItem instanceof CachedImage) {
					CachedImage info = (CachedImage) objItem;
					if (info.selected) {
						pathArray.add(info.absolutePath);
					}
				}
			}
		}

		if (pathArray.size() == 0) {
			Toasts.showToastDuration(getContext(), getString(R.string.msg_noselect_file),
					Toast.LENGTH_SHORT);
			return;
		}
		CopyMoveStarter.startCopyMove(activity, pathArray, true);
	}
}
