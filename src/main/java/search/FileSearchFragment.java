/*
 * Runs the search screen on top of the shared file list: text typed in the action-bar search view
 * starts an in-process search, and the found items fill the adapter. A background index check
 * picks DBFileSearchTask when MediaStoreSearch.hasDataColumn reports true, and
 * FastLocalFileSearchTask otherwise. The floating action button opens a small menu. One entry
 * opens an options dialog that hands the search to FullSearchService; that search reports progress
 * through the event bus, and the results are read from the service's shared list. The other entry
 * opens a separate text-search screen. searchRunning ties the service search to the stop popup,
 * the status bar colour and back handling, and currentQuery stops repeated query callbacks from
 * restarting the in-process search.
 */
package search;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.MenuItemCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.search.newsearch.DBFileSearchTask;
import org.test.flashtest.browser.search.newsearch.FastLocalFileSearchTask;
import org.test.flashtest.browser.search.newsearch.FolderItem;
import org.test.flashtest.browser.search.newsearch.MediaStoreSearch;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.mediafiles.fullsearch.TextSearchOnLocalFileActivity2;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FileSearcher;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.NotificationPermission;
import org.test.flashtest.util.StringUtils;

import app.bitmapcache.ImageInfo;
import app.filelist.FileListFragment;
import app.filesearch.SearchListener;
import searchdialog.SearchOptionDialog;
import ui.filelist.FileListAdapter;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * Fields used here but not declared here, such as fileAdapter, actionMode, selectionEnabled,
 * menuSearchView, emptyView, pathContainer and the button views, are inherited from
 * FileListFragment.
 */
public class FileSearchFragment extends FileListFragment implements
        View.OnClickListener {
    public static final String TAG = "d";
    /**
     * Popup shown at the top while a service search runs. Each showStopPopup call creates a new
     * one, and it is dismissed by onSearchFinished or by its own stop icon.
     */
    private android.widget.PopupWindow stopPopup;

    /**
     * True while the button menu is open. The animation-end listener in hideFabMenu reads this
     * flag, so the menu's layouts are hidden only if the menu is still closed when the animation
     * finishes.
     */
    private boolean expanded;
    /**
     * Tracks only the service-run search, not the in-process search. It gates showStopPopup, the
     * re-search after a delete, and the stop request sent from stopSearchFromService.
     */
    private boolean searchRunning;
    /**
     * Last query passed through handleQuery. Code that sets the search view's text itself assigns
     * this field first, so the text-change callback that follows is seen as a repeat and ignored.
     */
    private String currentQuery;
    /**
     * Subscription for the background index check. Disposing it in stopSearch keeps a pending
     * check from starting a search task after a newer query.
     */
    private Disposable searchDisposable;

    /**
     * Starts with the button menu closed and no service search running.
     */
    public FileSearchFragment() {
        expanded = false;
        searchRunning = false;
        currentQuery = "";
    }

    public static FileSearchFragment newInstance() {
        return new FileSearchFragment();
    }


    /**
     * onStart reads the flag stored here. When it is true, the fragment either takes over a
     * running FILE_SEARCH in the service, showing its stop popup and results, or finishes its
     * activity.
     */
    public static FileSearchFragment newInstanceWithExec(boolean exec_from_srv) {
        FileSearchFragment fileSearchFragment = new FileSearchFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("exec_from_srv", exec_from_srv);
        fileSearchFragment.setArguments(bundle);
        return fileSearchFragment;
    }

    /**
     * Search results are not tied to one directory, so path changes from the base class are
     * ignored.
     */
    @Override
    protected void onPathChanged(File path) {
    }

    @Override
    protected void setupAdapter() {
        fileAdapter = new FileListAdapter(getContext(), fileListRecycler, resourceHelper);
    }


    /**
     * In selection mode a tap toggles the item's checked flag. Otherwise a file is handed to
     * pathHelper along with its thumbnail view, and a directory opens a new ScrollMain rooted at
     * that folder. Items whose file no longer exists on disk are ignored.
     */
    @Override
    protected void onItemClick(View v, int position, Object o) {
        if (o instanceof ImageInfo) {
            if (menuSearchView != null) {
                menuSearchView.clearFocus();
            }

            ImageInfo ii = (ImageInfo) o;
            File f = new File(ii.path);
            // An item can stay in the result list after its file has been deleted or moved
            // elsewhere, so the tap is dropped.
            if (!f.exists()) {
                return;
            }
            if (actionMode != null) {
                // Items whose fileType is 2 cannot be selected. ii.checked doubles as the
                // selection flag that the adapter and action mode read.
                if (ii.fileType != 2) {
                    // 선택 처리.
                    ii.checked = !ii.checked;
                    v.setSelected(ii.checked);
                    // The whole list is refreshed because the selection count and select-all state
                    // depend on every item.
                    fileAdapter.notifyDataSetChanged();

                    // on select mode
                    updateActionModeTitle();
                }
            } else {
                if (f.isFile()) {
                    finishActionMode(true);
                    ImageView thumbView = null;

                    // The thumbnail view is taken from the holder stored as a tag on the row; when
                    // the tag is missing, null is passed on.
                    Object obj = v.getTag(R.id.itemViewHolder);
                    if (obj != null && obj instanceof FileListAdapter.FileViewHolder) {
                        FileListAdapter.FileViewHolder holder = (FileListAdapter.FileViewHolder) obj;
                        thumbView = holder.thumbView;
                    }
                    // 썸네일을 보여줘야하는지 판단.
                    pathHelper.onItemAction(currentDir, ii, ii.file, thumbView, resourceHelper.getFileAdapter().getSortState());
                } else if (f.isDirectory()) {
                    // Both extras hold the same path, so the browser both starts in the folder and
                    // treats it as its root.
                    Intent intent = new Intent(getBaseActivity(), ScrollMain.class);
                    intent.putExtra("browserroot", f.getAbsolutePath());
                    intent.putExtra("startpath", f.getAbsolutePath());
                    getBaseActivity().startActivity(intent);
                }
            }
        }
    }


    /**
     * Always returns true, so a long press never also counts as a click. Items whose fileType is
     * 2 show details instead of being selected.
     */
    @Override
    protected boolean onItemLongClick(View v, int postion, Object o) {
        // Anything that is not an ImageInfo is ignored, but the press is still consumed.
        if (o != null && o instanceof ImageInfo) {
            ImageInfo ii = (ImageInfo) o;
            int type = ii.fileType;
            if (type != 2) {
                // 선택 처리.
                ii.checked = !ii.checked;
                v.setSelected(ii.checked);

                // The first long press both selects the item and enters selection mode; later long
                // presses only toggle items.
                if (actionMode == null) {
                    startActionMode();
                }

                fileAdapter.notifyDataSetChanged();
                if (fileAdapter != null) {
                    updateActionModeTitle();
                }
            } else if (type == 2 && fileAdapter != null) {
                // Detail tasks that are still running are stopped first, so only the latest
                // details request continues from here.
                stopDetailTask();
                stopDetailListTask();

                startDetailTask(ii);
            }
        }
        return true;
    }

    /**
     * Action Mode를 시작한다.
     */
    protected void startActionMode() {
        // Starts selection mode with the search menu. selectionEnabled holds the select-all toggle
        // state and is reset when the mode is created and when it is destroyed.
        actionMode = getBaseActivity().startSupportActionMode(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.atheme_file_search_menu_on_selectmode, menu);
                // Reset so that the first select-all in a new mode selects everything instead of
                // clearing.
                selectionEnabled = false;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // The menu never changes after inflation, so nothing is updated here.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // The move, copy, delete and send actions pass the adapter's whole item list, not
                // only the selected items, to the base-class helpers.
                switch (item.getItemId()) {
                    case R.id.menu_move:
                        if (fileAdapter != null) {
                            openSelectedFiles(fileAdapter.getItems());
                        }
                        break;
                    case R.id.menu_copy:
                        if (fileAdapter != null) {
                            shareSelectedFiles(fileAdapter.getItems());
                        }
                        break;
                    case R.id.menu_delete:
                        if (fileAdapter != null) {
                            // After a delete, the last typed search is run again to refresh the
                            // list, but only when no service search is running, because a service
                            // search refreshes through its own events.
                            deleteSelectedFiles(fileAdapter.getItems(), new Runnable() {
                                @Override
                                public void run() {
                                    if (!searchRunning) {
                                        // 사용자가 지정한 조건으로 파일 검색을 다시 실행한다.
                                        // 모든 데이터를 다시 뿌린다.
                                        startSearch(-1, searchParams);
                                    }
                                }
                            });
                        }
                        break;
                    case R.id.menu_select_all:
                        // Select-all works as a toggle: the first press selects every item and the
                        // next clears them, and the title count is refreshed either way.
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
                    case R.id.menu_send:
                        if (fileAdapter != null) {
                            sendSelectedFiles(fileAdapter.getItems());
                        }
                        break;

                    case R.id.menu_open_filepos: {
                        // Requires exactly one selected item, checked both through the adapter
                        // count and through the size of the returned list.
                        if (getBaseActivity() != null && fileAdapter != null && fileAdapter.getSelectedCount() == 1) {
                            ArrayList selectedItems = fileAdapter.getSelectedItems();
                            if (selectedItems.size() == 1) {
                                ImageInfo ii = (ImageInfo) selectedItems.get(0);
                                if (ii.file != null) {
                                    File parentFile = ii.file.getParentFile();
                                    if (parentFile != null && parentFile.exists()) {
                                        Intent intent = new Intent(getBaseActivity(), ScrollMain.class);
                                        intent.putExtra("browserroot", parentFile.getAbsolutePath());
                                        intent.putExtra("startpath", parentFile.getAbsolutePath());
                                        intent.putExtra("file_to_focus", ii.file.getName()); // 파일명 지정시 해당 파일로 포커싱이 된다.
                                        getBaseActivity().startActivity(intent);

                                        // 현재 컨텍스트 메뉴를 끝낸다.
                                        finishActionMode(true);
                                    }
                                }
                            }
                        }
                    }
                    break;

                    case R.id.menu_detail: {
                        if (fileAdapter != null) {
                            stopDetailTask();
                            stopDetailListTask();

                            // One selected item shows single-file details and several show the
                            // list version; with none selected nothing starts.
                            ArrayList selectedItems = fileAdapter.getSelectedItems();
                            if (selectedItems.size() == 1) {
                                startDetailTask((ImageInfo) selectedItems.get(0));
                            } else if (selectedItems.size() > 1) {
                                startDetailListTask(selectedItems);
                            }
                        }
                    }
                    break;
                }

                // Returns false for every item, including the ones handled above.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clearing actionMode makes item taps open files again, and the selection is
                // cleared so no checked flags remain for the next selection mode.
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

    /**
     * Parameters of the last query started from the search view. The delete refresh reuses them,
     * so they are null until a non-empty query has been typed.
     */
    private FolderItem searchParams;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getBaseActivity().getSupportActionBar().setTitle(getString(R.string.search));
        getBaseActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Position passed to new searches and into FolderItem. startSearch's parameter has the same
     * name and hides this field inside that method.
     */
    private final int initialPosition = -1;

    /**
     * Handles the three floating buttons: the main button opens and closes the menu, the options
     * entry starts a service search, and the text entry switches to the text-search screen.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (searchFab == v) {
            // 현재 알림권한 상태를 확인해서 권한이 설정되어 있지 않으면
            // 권한을 설정할 수 있는 창을 보여주어야 한다.
            if (NotificationPermission.requestNotificationPermission(activity)) {
                return;
            }

            if (!expanded) {
                showFabMenu();
            } else {
                hideFabMenu();
            }
        } else if (powerFileSearchLayout == v) {
            // The menu is closed before the permission check, so it closes even when the click is
            // then dropped.
            hideFabMenu();

            // 현재 알림권한 상태를 확인해서 권한이 설정되어 있지 않으면
            // 권한을 설정할 수 있는 창을 보여주어야 한다.
            if (NotificationPermission.requestNotificationPermission(activity)) {
                return;
            }

            // 보여주고 있는 화면의 데이터를 비운다.
            setResultMessage("");
            fileAdapter.setItems(null);
            if (menuSearchView != null) {
                currentQuery = "";
                menuSearchView.setQuery("", false);
            }
            emptyView.setVisibility(View.VISIBLE);

            SearchOptionDialog sod = SearchOptionDialog.show(getBaseActivity());
            sod.setListener(new SearchOptionDialog.SearchListener() {

                @Override
                public void onSearch(String keyword, String searchFolder, boolean isAllStorageSearch, boolean includeSubFolderSearch, boolean igroneCase, boolean includeFileSearch, boolean includeFolderSearch, MediaStoreSearch.SearchMode searchMode, long minFileSizeByte, long maxFileSizeByte) {
                    // The keyword is trimmed, and a keyword that is empty after trimming starts
                    // nothing and leaves the screen cleared.
                    String trimmedKeyword = keyword.trim();
                    if (StringUtils.isNotEmpty(trimmedKeyword)) {
                        Intent intent = new Intent(getContext(), FullSearchService.class);
                        intent.setAction(FullSearchService.SearchCommand.FILE_SEARCH.getCommandName());
                        intent.putExtra(FullSearchService.ExtraKey.SEARCH_WORD.getKey(), trimmedKeyword); // 검색어
                        intent.putExtra(FullSearchService.ExtraKey.TARGET_FOLDER.getKey(), searchFolder);
                        intent.putExtra(FullSearchService.ExtraKey.ALL_STORAGE_SEARCH.getKey(), isAllStorageSearch);
                        intent.putExtra(FullSearchService.ExtraKey.INCLUDE_SUBFOLDER.getKey(), includeSubFolderSearch);
                        intent.putExtra(FullSearchService.ExtraKey.IGNORE_CASE.getKey(), igroneCase);
                        intent.putExtra(FullSearchService.ExtraKey.INCLUDE_FILE.getKey(), includeFileSearch);
                        intent.putExtra(FullSearchService.ExtraKey.INCLUDE_FOLDER.getKey(), includeFolderSearch);
                        // The search mode is sent as its enum ordinal, so the service has to read
                        // it back with the same MediaStoreSearch.SearchMode ordering. No
                        // file-extension filter is sent.
                        intent.putExtra(FullSearchService.ExtraKey.SEARCH_TEXT_PART.getKey(), searchMode.ordinal());
                        intent.putExtra(FullSearchService.ExtraKey.MIN_FILE_SIZE.getKey(), minFileSizeByte);
                        intent.putExtra(FullSearchService.ExtraKey.MAX_FILE_SIZE.getKey(), maxFileSizeByte);
                        intent.putExtra(FullSearchService.ExtraKey.FILE_EXTS.getKey(), "");
                        // From Android 8.0 (API 26) on, a service started from here must be
                        // started as a foreground service.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getContext().startForegroundService(intent);
                        } else {
                            getContext().startService(intent);
                        }
                        // The flag is set before the popup because showStopPopup returns early
                        // while searchRunning is false.
                        searchRunning = true;
                        showStopPopup(trimmedKeyword);
                    }
                }
            });
        } else if (textSearchLayout == v) {
            hideFabMenu();
            // 텍스트 파일 검색 화면 호출
            if (menuSearchView != null) {
                menuSearchView.clearFocus();
            }

            // On Lollipop and later the text-search button's view is shared with the new screen
            // through a scene transition. The current activity is finished afterwards, so back
            // does not return to this search screen.
            Intent intent = new Intent(getContext(), TextSearchOnLocalFileActivity2.class);
            intent.putExtra("is_lightmode", true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), getView().findViewById(R.id.textSearchFab), getString(R.string.shared_activity_image_trans)).toBundle());
            } else {
                startActivity(intent);
            }
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as searchRunning, currentQuery and the task
        // references across configuration changes.
        setHasOptionsMenu(true);
        setRetainInstance(true);
        initResourceHelper();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.atheme_file_search_menu, menu);

        searchMenuItem = menu.findItem(R.id.menu_search);
        // Both listeners only log and return true, so expanding and collapsing the search item go
        // ahead unchanged.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                AppLog.logVerbose(TAG, "onMenuItemActionCollapse " + item.getItemId());
                return true; // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                AppLog.logVerbose(TAG, "onMenuItemActionExpand " + item.getItemId());
                return true; // Return true to expand action view
            }
        });

        // menuSearchView is assigned only here, so the other methods null-check it: they can run
        // before the options menu exists.
        menuSearchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        menuSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Ignores text that matches currentQuery. Otherwise it stops the current in-process
            // search, then either starts a new search for non-empty text or clears the results and
            // shows the empty view.
            private void handleQuery(String query) {
                if (query.equals(currentQuery)) {
                    return;
                }

                currentQuery = query;
                stopSearch();

                if (StringUtils.isNotEmpty(query)) {
                    // Every typed query uses the same fixed settings: a search under external
                    // storage, CONTAINS matching and name-ascending order.
                    FolderItem params = new FolderItem(query, true, initialPosition, true, Environment.getExternalStorageDirectory(), true, MediaStoreSearch.SearchMode.CONTAINS, MediaStoreSearch.SortOrder.NAME_ASC, true, true, 0, 0);
                    searchParams = params;
                    startSearch(initialPosition, params);
                } else {
                    // 보여주고 있는 화면의 데이터를 비운다.
                    setResultMessage("");
                    fileAdapter.setItems(null);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean onQueryTextChange(String query) {
                handleQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                handleQuery(query);
                return true;
            }
        });

        menuSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search view is passed to the activity as a back press unless the
                // fragment consumes it. shouldInterceptBack also stops any service search as a
                // side effect.
                if (!shouldInterceptBack() && activity != null) {
                    // back 버튼을 전달한다.
                    activity.onBackPressed();
                }
                return true;
            }
        });

        menuSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // 강제로 bar 모양의 검색창을 눌러서 검색창을 펼친다.
        View searchButton = menuSearchView.findViewById(R.id.search_button);
        if (searchButton != null) {
            // Clicking the search view's own button expands it as soon as the menu is built, so
            // the search field is open from the start.
            searchButton.performClick();

            // 검색창에 hint를 지정한다.
            View src = menuSearchView.findViewById(R.id.search_src_text);
            if (src != null && src instanceof android.widget.AutoCompleteTextView) {
                android.widget.AutoCompleteTextView acTextView = ((android.widget.AutoCompleteTextView) src);
                acTextView.setHint(R.string.search);
            }
        }
    }

    /**
     * Stops the in-process search and both detail tasks, and turns off the up arrow that
     * onActivityCreated turned on.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        stopSearch();
        stopDetailTask();
        stopDetailListTask();

        getBaseActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        if (menuSearchView != null) {
            menuSearchView.clearFocus();
        }
    }

    /**
     * Runs on the main thread. Only FullLocalFileSearch events that carry a SearchProgress are
     * handled, and every handled status redraws the list from FullSearchService.fileSearchResults.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusHelper.Event ev) {
        if (ev != null && !ev.isCanceled()) {
            switch (ev.type) {
                case FullLocalFileSearch: {
                    if (ev.data != null && ev.data instanceof FileSearcher.SearchProgress) {
                        FileSearcher.SearchProgress sp = (FileSearcher.SearchProgress) ev.data;
                        switch (sp.status) {
                            case Start:
                            case Update:
                            case OverFound:
                            case End: {
                                ArrayList<Object> list = new ArrayList<>();
                                // Copied into a new list so the adapter does not hold the
                                // service's shared result list.
                                list.addAll(FullSearchService.fileSearchResults);
                                showResults(sp.keyword, list);

                                // 검색이 끝났는지 확인.
                                if (sp.status == FileSearcher.SearchStatus.End) {
                                    // Only End finishes the search, which dismisses the popup and
                                    // restores the status bar.
                                    onSearchFinished(sp);
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!shouldInterceptBack()) {
                getBaseActivity().finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Events are missed between onStop and onStart because the fragment is unregistered then. If
     * the service finished in that time, this dismisses the popup and resets the flag and the
     * status bar.
     */
    @Override
    public void onResume() {
        super.onResume();

        // 실행 중인 검색 작업이 없으면 stopPopup을 닫는다.
        if (!FullSearchService.hasRunningWork()) {
            onSearchFinished(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so events reach the fragment only while it
        // is started.
        EventBusHelper.register(this);

        if (getArguments() != null) {
            boolean exec_from_srv = getArguments().getBoolean("exec_from_srv", false);
            if (exec_from_srv) {
                FullSearchService.SearchWork runningWork = FullSearchService.getRunningWork();
                // A running job counts as this screen's search only when its command is
                // FILE_SEARCH; otherwise the service is asked to stop.
                if (runningWork != null && runningWork.command != null && runningWork.command == FullSearchService.SearchCommand.FILE_SEARCH) {
                    if (!searchRunning) {
                        searchRunning = true;
                        showStopPopup(runningWork.query);
                    }
                } else {
                    AppLog.logDebug(TAG, "call FullSearchService.stopMyService");
                    FullSearchService.requestStop(getContext());
                }

                // 데이터가 있따면 결과를 뿌린다.
                FullSearchService.SearchWork lastWork = FullSearchService.getCurrentWork();
                // When no service search was taken over, or the service has no current work, there
                // is nothing to show and the activity is finished.
                if (searchRunning && lastWork != null) {
                    ArrayList<Object> list = new ArrayList<>();
                    list.addAll(FullSearchService.fileSearchResults);
                    showResults(lastWork.query, list);
                } else {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusHelper.unregister(this);
    }

    /**
     * Hides the base layout's filter search view, filter icon and create-folder button, shows the
     * guide text, and routes all three floating button clicks to onClick.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View addressBarLayout = view.findViewById(R.id.addressBarLayout);
        if (addressBarLayout != null) {
            SearchView searchView = (SearchView) addressBarLayout.findViewById(R.id.filterSearch);
            if (searchView != null) {
                searchView.setVisibility(View.GONE);
            }
            ImageView searchIv = (ImageView) addressBarLayout.findViewById(R.id.filterIv);
            if (searchIv != null) {
                searchIv.setVisibility(View.GONE);
            }
        }
        createFolderButton.setVisibility(View.GONE);

        // 화면에 가이드 텍스트를 보여준다.
        emptyView.setVisibility(View.VISIBLE);

        searchFab.setVisibility(View.VISIBLE);
        searchFab.setOnClickListener(this);
        powerFileSearchLayout.setOnClickListener(this);
        textSearchLayout.setOnClickListener(this);
    }


    /**
     * Every call first stops a running service search. An open button menu is then closed and the
     * back press consumed. When the base class would consume it but the search view is iconified,
     * back is let through.
     */
    @Override
    public boolean shouldInterceptBack() {
        // 서비스에서 실행 중인 검색을 중지한다.
        stopSearchFromService();
        if (expanded) {
            expanded = false;
            hideFabMenu();
            return true;
        }

        boolean interceptBack = super.shouldInterceptBack();
        if (interceptBack) {
            if (menuSearchView != null && menuSearchView.isIconified()) {
                return false;
            }
        }
        return interceptBack;
    }

    /**
     * The flag is cleared before the stop request, so repeated back checks send only one stop
     * request per search.
     */
    private void stopSearchFromService() {
        if (searchRunning) {
            searchRunning = false;
            FullSearchService.requestStop(getContext());
        }
    }

    /**
     * Stops only the in-process search: the pending index check, the database task and the latest
     * local task. A service search is not affected.
     */
    private void stopSearch() {
        if (searchDisposable != null && !searchDisposable.isDisposed()) {
            searchDisposable.dispose();
        }
        if (dbSearchTask != null) {
            dbSearchTask.stopTask();
        }

        if (localSearchTask != null) {
            localSearchTask.stopTask();
        }
        fileSearchProgress.setVisibility(View.GONE);
    }

    /**
     * onItemFound replaces this reference each time it starts a task, so stopSearch reaches only
     * the most recently started local task.
     */
    private FastLocalFileSearchTask localSearchTask;
    private DBFileSearchTask dbSearchTask;
    private DetailFileTask detailTask;
    private DetailFileListTask detailListTask;


    private void stopDetailTask() {
        if (detailTask != null) {
            detailTask.stopTask();
        }
    }

    private void stopDetailListTask() {
        if (detailListTask != null) {
            detailListTask.stopTask();
        }
    }

    /**
     * The reference is replaced without stopping the old task; callers run stopDetailTask first.
     */
    private void startDetailTask(ImageInfo imageInfo) {
        detailTask = new DetailFileTask(getBaseActivity(), imageInfo);
        detailTask.startTask((Void) null);
    }

    private void startDetailListTask(ArrayList selectedItems) {
        detailListTask = new DetailFileListTask(getBaseActivity(), selectedItems);
        detailListTask.startTask((Void) null);
    }

    /**
     * Ends selection mode and shows the progress bar, then checks the index on an I/O thread and
     * starts the chosen task on the main thread. Exceptions thrown while setting up are only
     * logged.
     */
    private void startSearch(final int initialPosition, final FolderItem params) {
        try {

            finishActionMode(true);

            emptyView.setVisibility(View.GONE);
            fileSearchProgress.setVisibility(View.VISIBLE);

            // 검색을 실행한다.
            int newinitialPosition = initialPosition;
            // Params with includeFolders but not includeFiles always start from position -1, whatever
            // position the caller passed.
            if (!params.includeFiles && params.includeFolders) {
                newinitialPosition = -1;
            }

            final int initialPositionFinal = newinitialPosition;
            // onItemFound starts one more FastLocalFileSearchTask for each reported item, reusing
            // this listener, and onBatchReady shows each batch under the query text in
            // params.name.
            SearchListener searchListener = new SearchListener() {

                @Override
                public void onProgress(int status) {
                }

                @Override
                public void onItemFound(final int title_position, FolderItem item) {
                    // Tasks can call back after the activity has started finishing; such results
                    // are dropped.
                    if (activity != null && !activity.isFinishing()) {
                        localSearchTask = new FastLocalFileSearchTask(title_position, item, this);
                        localSearchTask.startTask((Void) null);
                    }
                }

                @Override
                public void onBatchReady(ArrayList resultFiles) {
                    if (activity != null && !activity.isFinishing()) {
                        showResults(params.name, resultFiles);
                    }
                }
            };

            Context context = getContext();
            // The check runs off the main thread and the task starts on the main thread. Errors
            // from either step are only logged, and the search then never starts.
            searchDisposable =
                    Single.fromCallable(() -> checkIndexAvailable(context))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(exists -> runSearchTask(initialPositionFinal, params, searchListener, exists),
                                    FileSearchFragment::logError
                            );
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Returns a boxed Boolean to match the Single built from it in startSearch.
     */
    private static Boolean checkIndexAvailable(Context context) {
        return MediaStoreSearch.hasDataColumn(context);
    }

    /**
     * Chooses the database task when the index check succeeded and the direct file search task
     * otherwise, and keeps a reference so stopSearch can reach it.
     */
    private void runSearchTask(int initialPosition, FolderItem params, SearchListener searchListener, Boolean exists) {
        if (exists) {
            dbSearchTask = new DBFileSearchTask(initialPosition, params, searchListener);
            dbSearchTask.startTask((Void) null);
        } else {
            localSearchTask = new FastLocalFileSearchTask(initialPosition, params, searchListener);
            localSearchTask.startTask((Void) null);
        }
    }

    private static void logError(Throwable e) {
        AppLog.logThrowable(e);
    }

    /**
     * Sets the filter and the items, writes a "title - count" message, hides the progress bar and
     * shows the empty view only when there are no results.
     */
    private void showResults(String title, ArrayList<Object> resultFiles) {
        String filter = title;
        fileAdapter.setFilter(filter);
        fileAdapter.setItems(resultFiles);

        // 검색 결과 메시지를 표시한다.
        String titleWithCount = String.format("%s - %s", title, String.format("%,d", resultFiles.size()));
        SpannableStringBuilder builder = new SpannableStringBuilder(titleWithCount);
        // The bold span covers only the title; for "cat" that is characters 0 to 3, leaving " -
        // 1,234" plain.
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        setResultMessage(builder);

        fileSearchProgress.setVisibility(View.GONE);

        if (resultFiles.size() > 0) {
            // 목록에 데이터가 있다면...
            if (emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            if (emptyView.getVisibility() != View.VISIBLE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * sp is null when called from onResume; then only the flag, status bar and popup are reset.
     * The overflow snackbar needs a SearchProgress whose overflow flag is set.
     */
    private void onSearchFinished(FileSearcher.SearchProgress sp) {
        searchRunning = false;
        // Undoes the status bar colour set in showStopPopup. setStatusBarColor needs API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            this.getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        try {
            if (stopPopup != null) {
                stopPopup.dismiss();
            }
            if (sp != null && sp.overflow) {
                Snackbar.make(getView(), String.format(getString(R.string.msg_search_result_is_limited_to_maxcount), 1000), Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Replaces pathContainer's content with one centred TextView. It takes the parent's width when
     * the parent has been laid out, and otherwise wraps its text. Each call adds a layout listener
     * that widens the view to the parent once the parent has a width.
     */
    private void setResultMessage(CharSequence msg) {
        pathContainer.removeAllViews();

        int width = 0;
        if (pathContainer.getParent() != null && pathContainer.getParent() instanceof View) {
            // 부모뷰를 가져온다.
            final View parent = (View) pathContainer.getParent();
            width = parent.getWidth();

            // 부모뷰의 GlobalLayout에 대한 변화 콜백을 받고 콜백이 발생되면 텍스트뷰의 너비를 부모뷰의 너비로 지정한다.
            parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        if (parent.getViewTreeObserver().isAlive() && pathContainer.getChildCount() > 0) {
                            View childView = pathContainer.getChildAt(0);
                            if (childView != null) {
                                int w = parent.getWidth();
                                if (w > 0) {
                                    childView.getLayoutParams().width = w;
                                    childView.requestLayout();
                                    // The listener removes itself only after it has applied a
                                    // nonzero width, so it keeps firing until the parent has been
                                    // laid out.
                                    parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            });
        }

        TextView tv = new TextView(pathContainer.getContext());
        tv.setGravity(Gravity.CENTER);
        ViewGroup.LayoutParams lParams;
        if (width > 0) {
            lParams = new ViewGroup.MarginLayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            lParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        tv.setLayoutParams(lParams);

        tv.setText(msg);
        pathContainer.addView(tv);
    }

    /*********************************************************************
     *
     * 팝업 처리 관련
     *
     *********************************************************************/

    private void showStopPopup(String keyword) {
        // Callers set searchRunning before calling this, so the popup is never shown after a
        // search has ended.
        if (!searchRunning) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 21) {
            this.getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color
                    .power_file_search_status_dark_status_bar));
        }

        if (menuSearchView != null) {
            menuSearchView.clearFocus();
            // currentQuery is set before setQuery, so the keyword appears in the search view
            // without starting an in-process search for it.
            currentQuery = keyword;
            menuSearchView.setQuery(keyword, false);
            emptyView.setVisibility(View.VISIBLE);
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        android.view.View stopPopupView = inflater.inflate(org.dalvero.zipperplus.R.layout.search_local_file_stop_popup, null);
        TextView titleTv = (TextView) stopPopupView.findViewById(R.id.titleTv);
        ImageView stopIv = (ImageView) stopPopupView.findViewById(R.id.stopIv);

        titleTv.setText(keyword);

        // 팝업이 보여지는 위치를 액션바의 크기로 지정한다.
        android.util.TypedValue tv = new android.util.TypedValue();
        // The popup takes the theme's action bar height. If the attribute cannot be resolved or
        // gives no positive size, the popup wraps its content instead.
        int actionBarHeight = -1;
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = android.util.TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        if (actionBarHeight > 0) {
            stopPopup = new android.widget.PopupWindow(stopPopupView, android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    actionBarHeight);
        } else {
            stopPopup = new android.widget.PopupWindow(stopPopupView, android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Shown at the top of the window through the search view's window token.
        stopPopup.showAtLocation(menuSearchView, Gravity.TOP, 0, 0);
        stopPopup.update();

        // The stop icon asks the service to stop and resets the flag, the status bar and the popup
        // right away, without waiting for an End event.
        stopIv.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                FullSearchService.requestStop(getContext());
                searchRunning = false;

                if (Build.VERSION.SDK_INT >= 21) {
                    FileSearchFragment.this.getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color
                            .colorPrimaryDark));
                }

                try {
                    stopPopup.dismiss();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
    }

    /*********************************************************************
     *
     * FAB 관련 Animation 처리.
     *
     *********************************************************************/

    private void showFabMenu() {
        // The two entries move up by different amounts, 114 dp and 64 dp, so they stack 50 dp
        // apart above the main button.
        expanded = true;

        powerFileSearchLayout.setVisibility(View.VISIBLE);
        textSearchLayout.setVisibility(View.VISIBLE);

        powerFileSearchLayout.animate().translationY(-DensityUtil.dpToPx(50 + 64));
        textSearchLayout.animate().translationY(-DensityUtil.dpToPx(50 + 14));
    }

    private void hideFabMenu() {
        expanded = false;

        // 아이콘을 원래 대로 복구한다.
        searchFab.animate().rotation(0f);
        powerFileSearchLayout.animate().translationY(0);
        // A listener set on a view's property animator stays on it for later animations, so it
        // also fires after showFabMenu's animation. The expanded check keeps the layouts visible
        // when the menu has been opened again.
        textSearchLayout.animate()
                .translationY(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!expanded) {
                            powerFileSearchLayout.setVisibility(View.GONE);
                            textSearchLayout.setVisibility(View.GONE);
                        }
                    }
                });
    }

}
