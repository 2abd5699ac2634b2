/*
 * Lists Minecraft map worlds found in configured folders and shows each world's level.dat details
 * as expandable child lines. From that list the user can install, select, delete and search maps.
 * MapScanTask walks the folders in the background, caches archive results in a database, and hands
 * parallel group and child lists to MapListAdapter. Installing runs MapInstallTask, which unpacks
 * or locates a folder holding level.dat and copies it into the game's worlds folder; if a world
 * with the same name exists, it hands off to MapCopyTask. Selection state lives on the FileEntry
 * objects and drives an action mode whose title shows checked/total, while MapSearchTask fills
 * searchMatchedList with group positions that the adapter highlights and navigateMatch cycles
 * through.
 */
package app.board;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import app.bitmapcache.Constants;
import app.bitmapcache.ViewerSettings;
import callback.BiCallback;
import callback.ResultCallback;
import app.delete.DeleteConfirmDialog;
import app.dialog.DialogHelper;
import level.ArchiveExtractor;
import app.level.LevelDataReader;
import app.mount.StorageHelper;
import app.settings.AppPaths;
import app.settings.AppPrefs;
import file.browser.FileEntry;
import listener.ResultListener;
import popup.ListPopup;
import text.DelimitedList;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.CmdProgressDialog;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog;
import org.test.flashtest.customview.CustomBaseExpandableListAdapter;
import org.test.flashtest.minecraft.MineCraftUtilMainActivity;
import org.test.flashtest.minecraft.db.CraftDao;
import org.test.flashtest.minecraft.db.CraftModel;
import org.test.flashtest.minecraft.db.DbManager;
import org.test.flashtest.sdcardcleaner.dialog.FileDeleteConfirmDialog;
import org.test.flashtest.serviceback.UnZipServiceHelper;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

/**
 * Minecraft Util 다운로드 프레그먼트 클래스
 *
 */
public class DownloadedMapFragment extends BaseMenuFragment implements View.OnClickListener {
    /**
     * Name of the world data file whose presence marks a folder as a map; the scan, the install
     * and the subfolder checks all look for it by this name.
     */
    private final String LEVEL_FILE_NAME = "level.dat";
    /**
     * Background tasks are kept in fields so that refresh, the cancel icon, a new install and
     * onDestroyView can stop the running instance before another one starts.
     */
    private MapScanTask scanTask;
    private MapInstallTask installTask;
    private MapCopyTask copyTask;
    /**
     * Shared by the scan and install tasks: each stores here the extractor it creates, and each
     * task's onPreExecute and stopTask cancel whatever extractor is currently stored, so starting
     * one task can cut off the other's extraction.
     */
    private ArchiveExtractor mapExtractor;
    private ExpandableListView expList;
    private MapListAdapter adapter;
    /**
     * Non-null only while the selection action mode is showing; group clicks toggle selection only
     * in that state, and both finishActionMode and the mode's destroy callback reset it to null.
     */
    protected ActionMode actionMode;
    private ListPopup selectPopup;
    private ViewGroup progressLayout;
    private TextView progressTv;
    private ImageView cancelIv;
    private TextView emptyView;
    private ImageButton refreshBtn;
    private ImageButton deleteBtn;
    private ImageButton selectBtn;
    private ViewGroup searchLayout;
    private ImageView searchIconIv;
    private ImageView filterDelIv;
    private EditText edtSearchWord;
    private ImageButton btnForward;
    private ImageButton btnBackward;
    private ImageButton btnClose;
    private MapSearchTask mapSearchTask;
    /**
     * True once the current MapSearchTask has delivered its results; while true, the forward and
     * backward buttons step through searchMatchedList instead of starting a new search.
     */
    private boolean searchFinished = false;
    /**
     * Index into searchMatchedList, not a list position; reset to 0 whenever a search finishes
     * with at least one match.
     */
    private int searchPosition = 0;
    /**
     * Group positions of entries whose file names contain the query, in ascending order. It is
     * filled on the search task's background thread and read on the UI thread by getGroupView to
     * highlight rows; Vector's methods are synchronized.
     */
    private Vector<Integer> searchMatchedList = new Vector<Integer>();
    /**
     * Last query handed to a search. The text watcher compares against it, so setting the field to
     * that same text does not start another search; hideSearch relies on this when it resets it to
     * "" before clearing the field.
     */
    private String prevSearchText = "";

    /**
     * Handles the forward and backward buttons and the keyboard search action. If the running task
     * was started for a different query, or no search has finished yet, it stops any task and
     * starts a fresh search; nothing starts for an empty query. Otherwise it moves searchPosition
     * one step with wrap-around and scrolls to that group: with 3 matches, forward from position 2
     * gives 0 and backward from 0 gives 2. Any exception is logged and searchFinished is cleared,
     * so the next press searches again.
     */
    private void navigateMatch(String query, boolean goForward) {
        try {
            // A stopped task reports "" from getQuery, so after stopTask any non-empty query
            // counts as changed here.
            if (mapSearchTask != null && !mapSearchTask.getQuery().equals(query)) {
                searchFinished = false;
            }
            if (!searchFinished) {
                if (mapSearchTask != null) {
                    mapSearchTask.stopTask();
                }
                prevSearchText = query;
                if (query.length() > 0) {
                    searchMatchedList.clear();
                    mapSearchTask = new MapSearchTask();
                    mapSearchTask.startTask(query);
                }
            } else {
                if (goForward) {
                    if (searchPosition + 1 >= searchMatchedList.size()) {
                        searchPosition = 0;
                    } else {
                        ++searchPosition;
                    }
                } else {
                    // With an empty match list this yields -1; the size check below then skips the
                    // scroll.
                    if (searchPosition - 1 < 0) {
                        searchPosition = searchMatchedList.size() - 1;
                    } else {
                        --searchPosition;
                    }
                }
                // The repaint lets getGroupView redraw highlights from searchMatchedList before
                // the list scrolls to the chosen match.
                if (searchMatchedList.size() > 0 && searchMatchedList.size() > searchPosition) {
                    adapter.notifyDataSetChanged();
                    expList.setSelection(searchMatchedList.get(searchPosition));
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
            searchFinished = false;
        }
    }

    /**
     * Called from the text watcher whenever the field's text differs from prevSearchText. It
     * always stops the current task and marks the search unfinished. Then it either starts a new
     * MapSearchTask for a non-empty query or, for empty text, clears the matches and repaints so
     * no row stays highlighted.
     */
    private void startSearch(String query) {
        try {
            if (mapSearchTask != null) {
                mapSearchTask.stopTask();
            }
            searchFinished = false;
            prevSearchText = query;
            if (query.length() > 0) {
                searchMatchedList.clear();
                mapSearchTask = new MapSearchTask();
                mapSearchTask.startTask(query);
            } else {
                searchMatchedList.clear();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * 선택 메뉴 처리
     */
    private void showSelectMenu() {
        // Only one popup is kept; a still-open one is dismissed before the new one replaces it.
        if (selectPopup != null) {
            selectPopup.dismiss();
        }
        getString(R.string.select);
        String[] items = new String[]{
                getString(R.string.menu_item_selectall),
                getString(R.string.menu_item_deselectall)
        };
        int[] icons = new int[]{
                R.drawable.ic_select_all_black_36,
                R.drawable.ic_deselect_black_36
        };
        selectPopup = new ListPopup(getActivity(), R.layout.sdopt_find_large_file_select_popup,
                R.layout.sdopt_find_large_file_select_popup_item);
        // The listener receives the tapped row index: 0 selects every map entry and opens the
        // action mode so its title shows the count, 1 clears every selection and closes the mode.
        // The popup is dismissed and dropped first, so the next tap on the select button builds a
        // fresh one.
        selectPopup.setItems(items, icons, new ResultListener() {
            @Override
            public void accept(Object optIdx) {
                selectPopup.dismiss();
                selectPopup = null;
                switch ((Integer) optIdx) {
                    case 0: {
                        adapter.selectAll();
                        ensureActionMode();
                    }
                    break;

                    case 1: {
                        adapter.deselectAll();
                        finishActionMode(false);
                    }
                    break;
                }
            }
        });
        selectPopup.showAsDropDown(selectBtn);
    }

    /**
     * Shows "checked/total" on the action mode, where total comes from getSelectedTotal, the count
     * of all non-header entries; with 2 of 5 maps checked the title reads "2/5". Does nothing
     * while no action mode is open, and blanks the title if the adapter is missing.
     */
    private void updateSelectionTitle(int checkedCount) {
        if (actionMode != null) {
            if (adapter != null) {
                actionMode.setTitle(checkedCount + "/" + adapter.getSelectedTotal());
            } else {
                actionMode.setTitle("");
            }
        }
    }

    /**
     * Second confirmation step, reached after the FileDeleteConfirmDialog in confirmDeleteSelected
     * is accepted. DeleteConfirmDialog reports whether the user agreed and whether to move the
     * files to the trash instead of deleting them; both arrive as Boolean objects and are
     * null-checked. Either path ends in onDeleteFinished to prune the list, but the trash path
     * does so only when the move reports true. An empty list only shows the no-selection toast.
     */
    private void deleteSelectedFiles(final ArrayList<String> fileList) {
        if (fileList.size() > 0) {
            DeleteConfirmDialog delDlg = new DeleteConfirmDialog(getActivity(), new BiCallback<Boolean, Boolean>() {
                @Override
                public void onResult(Boolean okay, Boolean useTrash) {
                    if (okay != null && okay) {
                        if (isFragmentGone()) {
                            return;
                        }
                        if (fileList.size() == 0) {
                            return;
                        }
                        if (useTrash != null && useTrash) {
                            // The trash move takes File objects, so the path strings are converted
                            // one by one in the same order.
                            File[] fileArr = new File[fileList.size()];
                            for (int ii = 0; ii < fileList.size(); ii++) {
                                fileArr[ii] = new File(fileList.get(ii));
                            }
                            MoveTrashCanProgressDialog.showDialog(getActivity(), getString(R.string.to_trash_job), fileArr, new ResultCallback<Boolean>() {
                                @Override
                                public void run(Boolean yes) {
                                    if (yes != null && yes) {
                                        onDeleteFinished(yes);
                                    }
                                }
                            });
                        } else {
                            CmdProgressDialog.createAndShow(getActivity(), 3, getString(R.string.delete_job), "", fileList, new ResultCallback<Boolean>() {
                                @Override
                                public void run(Boolean empty) {
                                    onDeleteFinished(empty);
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
     * Reconciles the list with the disk after a delete or trash move. Each map entry whose file no
     * longer exists is removed together with its child lines. The checked count of the remaining
     * entries then refreshes the action mode title.
     */
    private void onDeleteFinished(Boolean empty) {
        int checkedCount = 0;
        for (int ii = 0; ii < adapter.getGroupCount(); ii++) {
            FileEntry gItem = adapter.getGroup(ii);
            if (gItem != null && !gItem.isDirectory()) {
                if (!gItem.getFile().exists()) {
                    // After index ii is removed, the next entry shifts into ii, so the counter
                    // steps back to test it: with entries [header, a, b, c] and b deleted, ii goes
                    // 2, back to 1, then 2 again, which is now c.
                    adapter.removeGroup(ii);
                    --ii;
                } else {
                    if (gItem.isSelected()) {
                        ++checkedCount;
                    }
                }
            }
        }
        try {
            // Setting dirty makes the next getGroupCount call notify once more on top of the
            // explicit notify here. A failure in either is only logged, and the title still
            // updates.
            adapter.setDirty(true);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        updateSelectionTitle(checkedCount);
    }

    /**
     * 선택된 파일들을 삭제한다.
     */
    private void confirmDeleteSelected() {
        // Collects the absolute paths of selected map entries, skipping folder headers. It also
        // builds a newline-separated name list for the dialog body and a total count. Nothing is
        // deleted here; accepting the dialog passes the same path list on to deleteSelectedFiles.
        StringBuilder msg = new StringBuilder();
        final ArrayList<String> fileList = new ArrayList<String>();
        for (int ii = 0; ii < adapter.getGroupCount(); ii++) {
            FileEntry gItem = adapter.getGroup(ii);
            if (gItem != null && !gItem.isDirectory() && gItem.isSelected()) {
                fileList.add(gItem.getFile().getAbsolutePath());
                msg.append(gItem.getFile().getName() + "\n");
            }
        }
        if (fileList.size() == 0) {
            Toasts.showToastDuration(getContext(), getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
        } else {
            FileDeleteConfirmDialog dlg = new FileDeleteConfirmDialog(getActivity());
            dlg.setTitleText(getString(R.string.popup_menitem_delete));
            dlg.setMessage(getString(R.string.explorer_confirm_delete_msg));
            dlg.setContentMessage(msg.toString());
            dlg.setSubMessage(getString(R.string.total_cnt) + ": " + fileList.size());
            dlg.setOnOkListener(new Runnable() {
                @Override
                public void run() {
                    // The dialog can outlive the fragment; the callback returns once the fragment
                    // is gone, so getActivity and getString are not reached.
                    if (isFragmentGone()) {
                        return;
                    }
                    deleteSelectedFiles(fileList);
                }
            });
            dlg.show();
        }
    }

    /**
     * 액션 모드를 수행 중이면 중단한다.
     */
    private boolean finishActionMode(boolean disposeSelection) {
        // Returns true only when an action mode was open and has been finished, which is how
        // isBackHandled decides to consume the back key. With disposeSelection true every entry is
        // also deselected here; the mode's own destroy callback also clears selection.
        boolean bHandled = false;
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            if (disposeSelection && adapter != null) {
                adapter.deselectAll();
            }
            bHandled = true;
        }
        return bHandled;
    }

    /**
     * Closes the search bar and clears all search state: it stops the task, empties the matches
     * and repaints so highlights disappear. prevSearchText is reset to "" before the field is
     * cleared, so the text watcher sees no change and does not start a new search. Returns at once
     * if the adapter has not been created yet.
     */
    public void hideSearch() {
        if (adapter == null) {
            return;
        }
        searchLayout.setVisibility(View.GONE);
        KeyboardUtils.hideKeyboardForView(getActivity(), edtSearchWord);
        searchFinished = false;
        if (mapSearchTask != null) {
            mapSearchTask.stopTask();
        }
        searchMatchedList.clear();
        adapter.notifyDataSetChanged();
        prevSearchText = "";
        edtSearchWord.setText("");
        KeyboardUtils.hideKeyboardForView(getActivity(), edtSearchWord);
    }

    /**
     * Reads searchLayout directly, so it must only be called after onCreateView has bound the
     * views.
     */
    public boolean isSearchShown() {
        return (searchLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * Shows the search bar and opens the keyboard on the query field; ignored until the adapter
     * exists.
     */
    public void showSearch() {
        if (adapter == null) {
            return;
        }
        searchLayout.setVisibility(View.VISIBLE);
        KeyboardUtils.showKeyboard(getActivity(), edtSearchWord, true);
    }

    /**
     * Starts the first folder scan once the activity exists, and registers this fragment with the
     * host, which must be a MineCraftUtilMainActivity or the cast throws ClassCastException.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        scanTask = new MapScanTask();
        scanTask.startTask((Void) null);
        ((MineCraftUtilMainActivity) getActivity()).setDownloadedMapFragment(this);
    }

    /**
     * Single click handler for the fragment's own buttons, matched by view identity. The
     * filter-clear icon stops any search and empties the field without resetting prevSearchText,
     * so the text watcher then runs startSearch("") to clear the highlights. Refresh ends the
     * action mode along with its selection and restarts the scan; the progress cancel icon only
     * stops the scan.
     */
    @Override
    public void onClick(View v) {
        if (btnClose == v) {
            hideSearch();
        } else if (btnForward == v) {
            String query = edtSearchWord.getEditableText().toString();
            navigateMatch(query, true);
        } else if (btnBackward == v) {
            String query = edtSearchWord.getEditableText().toString();
            navigateMatch(query, false);
        } else if (filterDelIv == v) {
            searchFinished = false;
            if (mapSearchTask != null) {
                mapSearchTask.stopTask();
            }
            edtSearchWord.setText("");
        } else if (refreshBtn == v) {
            finishActionMode(true);
            if (scanTask != null) {
                scanTask.stopTask();
            }
            scanTask = new MapScanTask();
            scanTask.startTask((Void) null);
        } else if (deleteBtn == v) {
            confirmDeleteSelected();
        } else if (selectBtn == v) {
            showSelectMenu();
        } else if (cancelIv == v) {
            if (scanTask != null) {
                scanTask.stopTask();
            }
        }
    }

    /**
     * Inflates the action bar menu and gives the R.id.action_layout item a custom view. That
     * view's search button toggles the search bar, checking first that the fragment is still
     * attached.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_for_actionbar_minecraftmap, menu);
        optionsMenu = menu;
        MenuItem menuItem = menu.findItem(R.id.action_layout);
        View actionBarView = LayoutInflater.from(getContext()).inflate(
                R.layout.mine_craft_util_actionbar, null);
        menuItem.setActionView(actionBarView);
        actionBarView.findViewById(R.id.btn_search).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isFragmentGone()) {
                            return;
                        }
                        if (!isSearchShown()) {
                            showSearch();
                        } else {
                            hideSearch();
                        }
                    }
                });
    }

    /**
     * Binds every view, wires the click listeners and installs the adapter before returning the
     * root. The search and select helpers that check the adapter for null do real work only after
     * this has run. It also turns on this fragment's options menu.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.mine_craft_util_map_frag, container, false);
        expList = (ExpandableListView) root.findViewById(R.id.mapFileList);
        emptyView = (TextView) root.findViewById(R.id.emptyTv);
        expList.setEmptyView(emptyView);
        progressLayout = (ViewGroup) root.findViewById(R.id.progressStatusLayout);
        progressTv = (TextView) root.findViewById(R.id.progressStatusTv);
        cancelIv = (ImageView) root.findViewById(R.id.progressStatusCancelIv);
        cancelIv.setOnClickListener(this);
        refreshBtn = (ImageButton) root.findViewById(R.id.refreshListBtn);
        deleteBtn = (ImageButton) root.findViewById(R.id.deleteListBtn);
        selectBtn = (ImageButton) root.findViewById(R.id.selectListBtn);
        refreshBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        selectBtn.setOnClickListener(this);
        searchLayout = (ViewGroup) root.findViewById(R.id.searchLayout);
        searchIconIv = (ImageView) root.findViewById(R.id.searchIconIv);
        edtSearchWord = (EditText) root.findViewById(R.id.edtSearchWord);
        filterDelIv = (ImageView) root.findViewById(R.id.filterDelIv);
        filterDelIv.setOnClickListener(this);
        btnForward = (ImageButton) root.findViewById(R.id.btnForward);
        btnForward.setOnClickListener(this);
        btnBackward = (ImageButton) root.findViewById(R.id.btnBackward);
        btnBackward.setOnClickListener(this);
        btnClose = (ImageButton) root.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(this);
        adapter = new MapListAdapter(getActivity());
        expList.setAdapter(adapter);
        // A blank footer 60dp high is appended below the last group row.
        LinearLayout footer = new LinearLayout(expList.getContext());
        footer.setOrientation(LinearLayout.VERTICAL);
        View sp = new View(expList.getContext());
        footer.addView(sp, ViewGroup.LayoutParams.MATCH_PARENT, (int) DensityUtil.dipToPixel(expList.getContext(), 60.0f));
        expList.addFooterView(footer);
        // Child rows only display info lines; the click is consumed and nothing happens.
        expList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                return true;
            }
        });
        // While the action mode is open, a group click toggles that entry's selection and is
        // consumed, so the group does not expand. Without the mode, returning false lets the list
        // expand or collapse the group to show its level.dat lines. Out-of-range positions also
        // fall through to the default handling.
        expList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandList, View view, int groupPosition, long id) {
                if (adapter == null || groupPosition < 0 || groupPosition >= adapter.getGroupCount()) {
                    return false;
                }
                FileEntry gItem = adapter.getGroup(groupPosition);
                if (gItem != null && actionMode != null) {
                    gItem.setSelected(!gItem.isSelected());
                    adapter.notifyDataSetChanged();
                    int checkedCount = adapter.countChecked();
                    updateSelectionTitle(checkedCount);
                    return true;
                }
                return false;
            }
        });
        // Long-pressing a group row toggles its selection and opens the action mode if none is
        // showing. Only group rows, identified by the packed position type, are handled; child
        // rows fall through with false.
        expList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    if (adapter == null || groupPosition < 0 || groupPosition >= adapter.getGroupCount()) {
                        return false;
                    }
                    FileEntry gItem = adapter.getGroup(groupPosition);
                    if (gItem != null) {
                        gItem.setSelected(!gItem.isSelected());
                        if (actionMode == null) {
                            ensureActionMode();
                        }
                        adapter.notifyDataSetChanged();
                        updateSelectionTitle(adapter.countChecked());
                        return true;
                    }
                }
                return false;
            }
        });
        // No expand indicator is drawn on group rows.
        expList.setGroupIndicator(null);
        // Pressing the keyboard's search action behaves like the forward button, so it starts a
        // search or jumps to the next match.
        edtSearchWord.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        edtSearchWord.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    btnForward.performClick();
                    ret = true;
                }
                return ret;
            }
        });
        // Fires on every edit, but a search starts only when the text differs from prevSearchText;
        // this lets hideSearch clear the field without triggering one.
        edtSearchWord.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString();
                if (!prevSearchText.equals(query)) {
                    startSearch(query);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
        return root;
    }

    /**
     * Stops all four background tasks before the views go away, since their UI-thread callbacks
     * touch progress views, dialogs and the adapter.
     */
    @Override
    public void onDestroyView() {
        if (scanTask != null) {
            scanTask.stopTask();
        }
        if (installTask != null) {
            installTask.stopTask();
        }
        if (copyTask != null) {
            copyTask.stopTask();
        }
        if (mapSearchTask != null) {
            mapSearchTask.stopTask();
        }
        super.onDestroyView();
    }

    /**
     * Back consumes the key only to close an open action mode, clearing its selection.
     */
    @Override
    public boolean isBackHandled() {
        if (finishActionMode(true)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Whatever item was chosen, the action mode is closed and the selection cleared.
     */
    @Override
    public void onMenuSelected(int itemOrder) {
        finishActionMode(true);
    }

    /**
     * Opens the support action mode once and refreshes its title, even when the mode was already
     * open. The callback adds and handles no menu items; its only work is the destroy hook, which
     * clears actionMode and deselects everything, so closing the mode by any route also drops the
     * selection.
     */
    protected void ensureActionMode() {
        if (actionMode == null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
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
                    actionMode = null;
                    if (adapter != null) {
                        adapter.deselectAll();
                    }
                }
            });
        }
        if (adapter != null) {
            updateSelectionTitle(adapter.countChecked());
        }
    }

    /**
     * 이미 존재하는 Map 폴더에 덮어쓰거나 새 이름으로 복사하기 위한 태스크
     *
     */
    class MapCopyTask extends CommonTask<Void, Void, Integer> {
        /**
         * Result codes from runCopy: NONE after a stop, in which case no message is shown; SUCCESS
         * and FAILED map to the install success and failure toasts.
         */
        private final int RESULT_NONE = 0;
        private final int RESULT_SUCCESS = 1;
        private final int RESULT_FAILED = 2;
        /**
         * Set by stopTask and by handleCopyResult; isStopped also reads it, so the copy loops end
         * early after either.
         */
        private boolean finished = false;
        private File sourceFile;
        private File targetFile;
        /**
         * Mode 1 copies into the existing world folder, overwriting files with the same name and
         * keeping extra ones; mode 2 copies to a new unique name beside it. Only the value 2 is
         * tested in runCopy, so any other value copies in place.
         */
        private int copyMode;
        private String resultMessage;
        private ProgressDialog progressDlg;

        /**
         * Works on absolute-path File objects for both locations.
         */
        public MapCopyTask(int copyType, File sourceFile, File targetFile) {
            copyMode = copyType;
            this.sourceFile = new File(sourceFile.getAbsolutePath());
            this.targetFile = new File(targetFile.getAbsolutePath());
        }

        /**
         * Breadth-first copy driven by two queues polled in step: sourceQ holds directories still
         * to copy and destQ their matching destination paths. Each subdirectory is pushed onto
         * both at once, which keeps the pairs aligned. Files are copied as they are found. It
         * returns false only when mkdirs fails; a file copy error instead surfaces as an
         * IOException. A stop request ends both loops and leaves the tree partly copied.
         */
        private boolean copyDirectoryTree(File sourceDir, File targetDir) throws IOException {
            boolean result = true;
            LinkedList<File> sourceQ = new LinkedList<File>();
            sourceQ.add(sourceDir);
            Queue<String> destQ = new LinkedList<String>();
            destQ.add(targetDir.getAbsolutePath());
            while (!sourceQ.isEmpty() && !isStopped()) {
                File aSource = sourceQ.poll();
                String aDestStr = destQ.poll();
                if (aSource == null || aDestStr == null) {
                    continue;
                }
                File aDest = new File(aDestStr);
                // make the directory
                if (!aDest.exists()) {
                    if (!aDest.mkdirs()) {
                        result = false;
                        break;
                    } else {
                        aDest.setLastModified(aSource.lastModified());
                    }
                }
                File[] children = aSource.listFiles();
                if (children != null) {
                    for (File file : children) {
                        if (isStopped()) {
                            break;
                        }
                        if (file.isDirectory()) {
                            // queing
                            sourceQ.add(file);
                            destQ.add(aDest.getAbsolutePath() + File.separator + file.getName());
                        } else if (file.isFile()) {
                            copyFile(file, new File(aDest, file.getName()), true);
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Streams the file through a 4096-byte buffer: a 10,000-byte file goes in chunks of 4096,
         * 4096 and 1808. Missing parent folders are created first. If the output cannot be opened,
         * the input is closed and an IOException is thrown. After a full copy the lengths must
         * match or an IOException is thrown, and the source's modification time is copied when
         * asked. A stop mid-copy leaves a partial file and returns "" instead of the destination
         * path.
         */
        private String copyFile(File sourceFile, File destFile, boolean preserveFileDate) throws IOException {
            InputStream input = new FileInputStream(sourceFile);
            if (!destFile.exists()) {
                destFile.getParentFile().mkdirs();
            }
            OutputStream output = null;
            try {
                output = new FileOutputStream(destFile);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            if (output == null) {
                input.close();
                throw new IOException("Permission denied");
            }
            try {
                byte[] buffer = new byte[4096];
                int n = 0;
                while (-1 != (n = input.read(buffer))) {
                    output.write(buffer, 0, n);
                    if (isStopped()) {
                        break;
                    }
                }
            } finally {
                input.close();
                output.close();
            }
            if (isStopped())
                return "";
            if (sourceFile.length() != destFile.length()) {
                throw new IOException("Failed to copy full contents from '" + sourceFile + "' to '" + destFile + "'");
            }
            if (preserveFileDate) {
                destFile.setLastModified(sourceFile.lastModified());
            }
            return destFile.getAbsolutePath();
        }

        /**
         * Combines the stop flag with the task's own cancellation state; the copy loops check this
         * between steps.
         */
        private boolean isStopped() {
            return finished || isCancelled();
        }

        /**
         * Background body. For mode 2 the target is first renamed to a name that is unique within
         * its parent folder, then the tree is copied. An IOException from copyFile is logged and
         * counts as failure. Stop checks before and after the work mean a stop request at any
         * point yields RESULT_NONE, however far the copy got.
         */
        protected Integer runCopy(Void... params) {
            if (isStopped()) {
                return RESULT_NONE;
            }
            boolean result = false;
            try {
                if (copyMode == 2) {
                    // rename
                    File parentFolder = targetFile.getParentFile();
                    String newName = FileUtils2.makeUniqueNameInFolder(targetFile.getName(), parentFolder);
                    targetFile = new File(parentFolder, newName);
                }
                if (isStopped()) {
                    return RESULT_NONE;
                }
                result = copyDirectoryTree(sourceFile, targetFile);
            } catch (IOException e) {
                AppLog.logThrowable(e);
            }
            if (isStopped()) {
                return RESULT_NONE;
            }
            return (result) ? RESULT_SUCCESS : RESULT_FAILED;
        }

        /**
         * Before the copy, shows an indeterminate progress dialog that the back key can cancel,
         * which stops the task; touching outside it does not cancel.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isFragmentGone()) {
                return;
            }
            getActivity().setProgressBarIndeterminateVisibility(true);
            progressDlg = ProgressDialogs.showProgressDialog(getActivity(), "", getString(R.string.msg_wait_a_moment));
            progressDlg.setMessage(getString(R.string.msg_wait_a_moment));
            progressDlg.setIndeterminate(true);
            progressDlg.setCanceledOnTouchOutside(false);
            progressDlg.setCancelable(true);
            progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (isFragmentGone()) {
                        return;
                    }
                    MapCopyTask.this.stopTask();
                }
            });
        }

        /**
         * Marks the task finished, closes the dialog and toasts success or failure; RESULT_NONE
         * leaves resultMessage unset, so nothing is shown. Setting finished also makes a later
         * stopTask do nothing. If the fragment is gone, it returns before any of this.
         */
        protected void handleCopyResult(Integer result) {
            super.onPostExecute(result);
            if (isFragmentGone()) {
                return;
            }
            finished = true;
            if (progressDlg != null) {
                progressDlg.dismiss();
            }
            if (result != null) {
                if (result == RESULT_SUCCESS) {
                    resultMessage = getString(R.string.minecraft_succeed_install_mapfile);
                } else if (result == RESULT_FAILED) {
                    resultMessage = getString(R.string.minecraft_failed_install_mapfile);
                }
            }
            if (StringUtils.isNotEmpty(resultMessage)) {
                Toasts.showToastDuration(getActivity(), resultMessage, Toast.LENGTH_SHORT);
            }
            getActivity().setProgressBarIndeterminateVisibility(false);
        }

        /**
         * Only the first call hides the spinner, closes the dialog and requests cancellation;
         * later calls do nothing because finished is already set.
         */
        public void stopTask() {
            if (!finished) {
                getActivity().setProgressBarIndeterminateVisibility(false);
                if (progressDlg != null) {
                    progressDlg.dismiss();
                }
                finished = true;
                cancel(false);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return runCopy(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleCopyResult(result);
        }
    }

    /**
     * Map 파일을 설치하기 위한 태스크
     *
     */
    class MapInstallTask extends CommonTask<Void, Void, Integer> {
        /**
         * RESULT_EXISTS means a world with the same folder name is already installed; runInstall
         * then leaves sourceMapDir and targetMapDir set for the copy dialog.
         */
        private final int RESULT_NONE = 0;
        private final int RESULT_SUCCESS = 1;
        private final int RESULT_FAILED = 2;
        private final int RESULT_EXISTS = 3;
        private String resultMessage;
        private boolean finished = false;
        private ProgressDialog progressDlg;
        /**
         * sourceFile is the chosen list entry, either an archive or a folder; sourceMapDir and
         * targetMapDir are filled only on RESULT_EXISTS.
         */
        private File sourceFile;
        private File sourceMapDir;
        private File targetMapDir;

        /**
         * Works on an absolute-path File for the chosen entry.
         */
        public MapInstallTask(File source) {
            sourceFile = new File(source.getAbsolutePath());
        }

        /**
         * True only when mapDir holds a regular file named level.dat.
         */
        private boolean hasLevelFile(File mapDir) {
            File levelFile = new File(mapDir, LEVEL_FILE_NAME);
            if (levelFile.exists() && levelFile.isFile()) {
                return true;
            }
            return false;
        }

        /**
         * Same breadth-first tree copy as in MapCopyTask, tied to this task's stop state: two
         * paired queues of source directories and destination paths, false only when mkdirs fails,
         * and an IOException on a file copy error.
         */
        private boolean copyDirectoryTree(File sourceDir, File targetDir) throws IOException {
            boolean result = true;
            LinkedList<File> sourceQ = new LinkedList<File>();
            sourceQ.add(sourceDir);
            Queue<String> destQ = new LinkedList<String>();
            destQ.add(targetDir.getAbsolutePath());
            while (!sourceQ.isEmpty() && !isStopped()) {
                File aSource = sourceQ.poll();
                String aDestStr = destQ.poll();
                if (aSource == null || aDestStr == null) {
                    continue;
                }
                File aDest = new File(aDestStr);
                // make the directory
                if (!aDest.exists()) {
                    if (!aDest.mkdirs()) {
                        result = false;
                        break;
                    } else {
                        aDest.setLastModified(aSource.lastModified());
                    }
                }
                File[] children = aSource.listFiles();
                if (children != null) {
                    for (File file : children) {
                        if (isStopped()) {
                            break;
                        }
                        if (file.isDirectory()) {
                            // queing
                            sourceQ.add(file);
                            destQ.add(aDest.getAbsolutePath() + File.separator + file.getName());
                        } else if (file.isFile()) {
                            copyFile(file, new File(aDest, file.getName()), true);
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Same buffered copy as in MapCopyTask: it creates parent folders, checks the copied
         * length against the source, preserves the modification time when asked, and returns "" if
         * stopped part-way.
         */
        private String copyFile(File sourceFile, File destFile, boolean preserveFileDate) throws IOException {
            InputStream input = new FileInputStream(sourceFile);
            if (!destFile.exists()) {
                destFile.getParentFile().mkdirs();
            }
            OutputStream output = null;
            try {
                output = new FileOutputStream(destFile);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            if (output == null) {
                input.close();
                throw new IOException("Permission denied");
            }
            try {
                byte[] buffer = new byte[4096];
                int n = 0;
                while (-1 != (n = input.read(buffer))) {
                    output.write(buffer, 0, n);
                    if (isStopped()) {
                        break;
                    }
                }
            } finally {
                input.close();
                output.close();
            }
            if (isStopped())
                return "";
            if (sourceFile.length() != destFile.length()) {
                throw new IOException("Failed to copy full contents from '" + sourceFile + "' to '" + destFile + "'");
            }
            if (preserveFileDate) {
                destFile.setLastModified(sourceFile.lastModified());
            }
            return destFile.getAbsolutePath();
        }

        /**
         * Checks this task's own finished flag together with its cancellation state.
         */
        private boolean isStopped() {
            return finished || isCancelled();
        }

        /**
         * Finds the world folder to install, then copies it into the game's worlds folder. An
         * archive is unpacked into a new uniquely named folder under AppPaths.tempDeleteDir; a
         * folder is used as it is. The world is that folder if it holds level.dat, otherwise the
         * first immediate subfolder in listing order that does. No world found, a missing worlds
         * folder or a failed copy gives RESULT_FAILED; an existing world with the same name gives
         * RESULT_EXISTS without copying; a stop gives RESULT_NONE.
         */
        protected Integer runInstall(Void... params) {
            if (isStopped()) {
                return RESULT_NONE;
            }
            if (isFragmentGone()) {
                return RESULT_NONE;
            }
            File mapDir = null;
            if (sourceFile.exists()) {
                if (sourceFile.isFile()) {
                    StringBuilder strOut = new StringBuilder();
                    // The detected file type and the viewer's text encoding are passed to
                    // checkArchive along with the target folder.
                    int fileType = FileUtils2.getFileTypeAndExtension(sourceFile, strOut);
                    String textEncoding = ViewerSettings.getInstance().encoding;
                    // extract mode
                    File extractDir = new File(AppPaths.tempDeleteDir);
                    if (!extractDir.exists()) {
                        extractDir.mkdirs();
                    }
                    // Extracting into a new, uniquely named subfolder keeps this archive's files
                    // apart from anything already in the temp folder.
                    String subDirName = FileUtils2.makeUniqueNameInFolder(sourceFile.getName(), extractDir);
                    extractDir = new File(extractDir, subDirName);
                    extractDir.mkdirs();
                    if (!extractDir.isDirectory()) {
                        return RESULT_FAILED;
                    }
                    mapExtractor = new ArchiveExtractor(getActivity());
                    // mapDir is set only when checkArchive reports success; otherwise it stays
                    // null and the run ends as RESULT_FAILED.
                    if (mapExtractor.checkArchive(sourceFile, fileType, textEncoding, extractDir)) {
                        mapDir = extractDir;
                    }
                } else if (sourceFile.isDirectory()) {
                    // just install
                    mapDir = new File(sourceFile.getAbsolutePath());
                }
                if (isStopped()) {
                    return RESULT_NONE;
                }
                if (mapDir != null && mapDir.isDirectory()) {
                    boolean existLevel = hasLevelFile(mapDir);
                    if (isStopped()) {
                        return RESULT_NONE;
                    }
                    // When level.dat is not at the top, exactly one level of subfolders is
                    // searched and the first one holding it becomes the world folder; deeper
                    // nesting is not found.
                    if (!existLevel) {
                        File[] dirs = mapDir.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                if (pathname.isDirectory()) {
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        });
                        if (isStopped()) {
                            return RESULT_NONE;
                        }
                        for (File aDir : dirs) {
                            if (hasLevelFile(aDir)) {
                                mapDir = aDir;
                                existLevel = true;
                                break;
                            }
                            if (isStopped()) {
                                return RESULT_NONE;
                            }
                        }
                    }
                    if (isStopped()) {
                        return RESULT_NONE;
                    }
                    if (existLevel && mapDir != null && mapDir.isDirectory()) {
                        // copy map dir
                        String sTargetPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/games/com.mojang/minecraftWorlds";
                        // The worlds folder is never created here; if it does not already exist as
                        // a directory the install fails. The copied world keeps the folder name of
                        // mapDir.
                        File targetPath = new File(sTargetPath);
                        if (!targetPath.exists() || !targetPath.isDirectory()) {
                            return RESULT_FAILED;
                        }
                        File newMapDir = new File(targetPath, mapDir.getName());
                        // An existing world is never overwritten here; the two paths are saved and
                        // the choice is left to the dialog shown in handleInstallResult.
                        if (newMapDir.exists()) {
                            // exists
                            sourceMapDir = new File(mapDir.getAbsolutePath());
                            targetMapDir = new File(newMapDir.getAbsolutePath());
                            return RESULT_EXISTS;
                        }
                        boolean result = false;
                        try {
                            result = copyDirectoryTree(mapDir, newMapDir);
                        } catch (IOException e) {
                            AppLog.logThrowable(e);
                        }
                        if (isStopped()) {
                            return RESULT_NONE;
                        }
                        return (result) ? RESULT_SUCCESS : RESULT_FAILED;
                    }
                }
            }
            return RESULT_FAILED;
        }

        /**
         * While the unzip service is busy, it toasts and stops itself, so runInstall returns
         * RESULT_NONE at once. Otherwise it shows a progress dialog that the back key can cancel,
         * and cancels any extractor still held from an earlier scan or install.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isFragmentGone()) {
                return;
            }
            try {
                if (UnZipServiceHelper.isServiceAvailable()) {
                    Toasts.showToastDuration(getActivity(), getString(R.string.msg_doing_archive_work_do_it_again_afterward), Toast.LENGTH_LONG);
                    stopTask();
                    return;
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            getActivity().setProgressBarIndeterminateVisibility(true);
            progressDlg = ProgressDialogs.showProgressDialog(getActivity(), "", getString(R.string.msg_wait_a_moment));
            progressDlg.setMessage(getString(R.string.msg_wait_a_moment));
            progressDlg.setIndeterminate(true);
            progressDlg.setCanceledOnTouchOutside(false);
            progressDlg.setCancelable(true);
            progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (isFragmentGone()) {
                        return;
                    }
                    MapInstallTask.this.stopTask();
                }
            });
            if (mapExtractor != null) {
                mapExtractor.cancel();
            }
        }

        /**
         * Marks the task finished, closes the dialog and reports the result; RESULT_NONE shows
         * nothing. RESULT_EXISTS shows no toast. Instead a three-button dialog asks whether to
         * overwrite (MapCopyTask mode 1), cancel, or copy under a new name (mode 2), stopping any
         * earlier copy task first.
         */
        protected void handleInstallResult(Integer result) {
            super.onPostExecute(result);
            if (isFragmentGone()) {
                return;
            }
            finished = true;
            if (progressDlg != null) {
                progressDlg.dismiss();
            }
            if (result != null) {
                if (result == RESULT_SUCCESS) {
                    resultMessage = getString(R.string.minecraft_succeed_install_mapfile);
                } else if (result == RESULT_FAILED) {
                    resultMessage = getString(R.string.minecraft_failed_install_mapfile);
                } else if (result == RESULT_EXISTS) {
                    if (copyTask != null) {
                        copyTask.stopTask();
                    }
                    // The prompt names the existing world folder, taken from targetMapDir.
                    final String message = String.format(getString(R.string.minecraft_question_copy_type_when_exist), new Object[]{targetMapDir.getName()});
                    DialogHelper.showThreeButtonDialog(getActivity(), getString(R.string.copy), message,
                            getString(R.string.copytype_for_exist_overwrite),
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (isFragmentGone()) {
                                        return;
                                    }
                                    if (copyTask != null) {
                                        copyTask.stopTask();
                                    }
                                    // overwrite
                                    copyTask = new MapCopyTask(1, sourceMapDir, targetMapDir);
                                    copyTask.startTask((Void) null);
                                }
                            },
                            getString(R.string.cancel),
                            null,
                            getString(R.string.copytype_for_exist_rename),
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (isFragmentGone()) {
                                        return;
                                    }
                                    if (copyTask != null) {
                                        copyTask.stopTask();
                                    }
                                    // rename
                                    copyTask = new MapCopyTask(2, sourceMapDir, targetMapDir);
                                    copyTask.startTask((Void) null);
                                }
                            });
                }
            }
            if (StringUtils.isNotEmpty(resultMessage)) {
                Toasts.showToastDuration(getActivity(), resultMessage, Toast.LENGTH_SHORT);
            }
            getActivity().setProgressBarIndeterminateVisibility(false);
        }

        /**
         * Only the first call hides the spinner, closes the dialog and requests cancellation; the
         * stored extractor is asked to cancel on every call.
         */
        public void stopTask() {
            if (!finished) {
                getActivity().setProgressBarIndeterminateVisibility(false);
                if (progressDlg != null) {
                    progressDlg.dismiss();
                }
                finished = true;
                cancel(false);
            }
            if (mapExtractor != null) {
                mapExtractor.cancel();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return runInstall(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleInstallResult(result);
        }
    }

    /**
     * Map 파일 목록을 구하기 위한 태스크
     *
     */
    class MapScanTask extends CommonTask<Void, String, Void> {
        /**
         * stopped is set by stopTask. rootList and myGameList are filled in parallel on the
         * background thread, one child list per group entry, and handed to the adapter in
         * onPostExecute.
         */
        private boolean stopped = false;
        private ArrayList<FileEntry> rootList = new ArrayList<FileEntry>();
        private ArrayList<ArrayList<String>> myGameList = new ArrayList<ArrayList<String>>();
        /**
         * When non-empty, it is shown as a toast and the list is not updated.
         */
        private String mStringErrorText;
        /**
         * Cache of archive scan results. It is null if the database could not be opened; the
         * cached list is then empty, and later inserts fail and are only logged.
         */
        private CraftDao craftDao;
        private final boolean PERFORM_SCAN = false;

        /**
         * Turns level.dat attributes into a fixed list of 13 "Key: value" child lines shown under
         * a map; an absent key prints as "null", e.g. "SpawnY: null".
         */
        private ArrayList<String> buildInfoLines(HashMap<String, String> infoMap) {
            ArrayList<String> infoList = new ArrayList<String>();
            infoList.add("GameType: " + infoMap.get("GameType"));
            infoList.add("LastPlayed: " + infoMap.get("LastPlayed"));
            infoList.add("LevelName: " + infoMap.get("LevelName"));
            infoList.add("Platform: " + infoMap.get("Platform"));
            infoList.add("RandomSeed: " + infoMap.get("RandomSeed"));
            infoList.add("SizeOnDisk: " + infoMap.get("SizeOnDisk"));
            infoList.add("SpawnX: " + infoMap.get("SpawnX"));
            infoList.add("SpawnY: " + infoMap.get("SpawnY"));
            infoList.add("SpawnZ: " + infoMap.get("SpawnZ"));
            infoList.add("StorageVersion: " + infoMap.get("StorageVersion"));
            infoList.add("Time: " + infoMap.get("Time"));
            infoList.add("dayCycleStopTime: " + infoMap.get("dayCycleStopTime"));
            infoList.add("spawnMobs: " + infoMap.get("spawnMobs"));
            return infoList;
        }

        /**
         * True after stopTask or a cancel.
         */
        private boolean isStopped() {
            return stopped || isCancelled();
        }

        /**
         * Same unzip-service guard as in the install task. After that it shows the inline progress
         * bar and cancels any extractor left from another task. It then creates the DAO on the
         * shared database and calls DeleteForOverSize(100). Any database error leaves craftDao
         * null, and the scan carries on without a cache.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isFragmentGone()) {
                return;
            }
            try {
                if (UnZipServiceHelper.isServiceAvailable()) {
                    Toasts.showToastDuration(getActivity(), getString(R.string.msg_doing_archive_work_do_it_again_afterward), Toast.LENGTH_LONG);
                    stopTask();
                    return;
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            getActivity().setProgressBarIndeterminateVisibility(true);
            progressTv.setText(R.string.msg_wait_a_moment);
            progressLayout.setVisibility(View.VISIBLE);
            if (mapExtractor != null) {
                mapExtractor.cancel();
            }
            try {
                // The database is opened on first use and kept on the application object, so later
                // scans reuse it.
                if (ImageViewerApp.minecraftDb == null) {
                    ImageViewerApp.minecraftDb = new DbManager(ImageViewerApp.instance);
                    ImageViewerApp.minecraftDb.OpenDB();
                }
                craftDao = new CraftDao(ImageViewerApp.minecraftDb);
                craftDao.DeleteForOverSize(100);
            } catch (Exception e) {
                AppLog.logThrowable(e);
                craftDao = null;
            }
        }

        /**
         * Shows the path being examined with " ..." appended; every folder, archive and subfolder
         * visited publishes its path.
         */
        protected void onProgressUpdateText(String... progress) {
            super.onProgressUpdate(progress);
            if (progress != null && progress.length > 0) {
                progressTv.setText(progress[0] + " ...");
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            onProgressUpdateText(progress);
        }

        /**
         * Runs after the scan. Unless an error text was set, the collected lists replace the
         * adapter's data and the task's own lists are cleared. The adapter copies the entries into
         * lists of its own, so clearing here does not empty the display. The action mode title is
         * then refreshed from the new data.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isFragmentGone()) {
                return;
            }
            progressLayout.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(mStringErrorText)) {
                Toasts.showToastDuration(getActivity(), mStringErrorText, Toast.LENGTH_SHORT);
            } else {
                adapter.setData(rootList, myGameList);
                rootList.clear();
                myGameList.clear();
            }
            int checkedCount = (adapter != null) ? adapter.countChecked() : 0;
            updateSelectionTitle(checkedCount);
            getActivity().setProgressBarIndeterminateVisibility(false);
        }

        /**
         * Only the first call hides the spinner and the progress row and requests cancellation;
         * the stored extractor is asked to cancel on every call.
         */
        public void stopTask() {
            if (!stopped) {
                getActivity().setProgressBarIndeterminateVisibility(false);
                progressLayout.setVisibility(View.GONE);
                stopped = true;
                cancel(false);
            }
            if (mapExtractor != null) {
                mapExtractor.cancel();
            }
        }

        /**
         * Builds the folder list from three sources, each checked for existence. The Downloads
         * folder on every storage path and the "MCPE STORE" folder are included if their
         * preferences are on, which is the default. Every folder in the
         * "pref_mine_download_folders" string is added as well. For each folder the map entries
         * are collected; if there are any, a header entry for the folder is added, the group is
         * sorted with FileEntry's comparator, and it is appended to rootList, with each entry's
         * children appended to myGameList in the same order. An exception is logged and ends the
         * scan with what was gathered so far.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (isStopped()) {
                return null;
            }
            if (isFragmentGone()) {
                return null;
            }
            // scan
            List<CraftModel> listFromDb = (craftDao != null) ? craftDao.GetList() : new ArrayList<CraftModel>();
            ArrayList<File> fileList = new ArrayList<File>();
            try {
                // One attribute map is reused for every level.dat read in this scan.
                HashMap<String, String> attrMap = new HashMap<String, String>();
                // download folder
                if (AppPrefs.getBooleanPrefOr(getActivity(), "pref_mine_use_download_folder", true)) {
                    List<String> extPathList = StorageHelper.getStoragePaths(true);
                    for (String extPath : extPathList) {
                        File downloadDir = new File(extPath, Environment.DIRECTORY_DOWNLOADS);
                        if (downloadDir.exists()) {
                            fileList.add(downloadDir);
                        }
                    }
                }
                // mcpe store folder
                if (AppPrefs.getBooleanPrefOr(getActivity(), "pref_mine_use_mcpestore_folder", true)) {
                    File gameDir = new File(Environment.getExternalStorageDirectory(), "MCPE STORE");
                    if (gameDir.isDirectory() && gameDir.exists()) {
                        fileList.add(gameDir);
                    }
                }
                // other path
                String sMineCraftFolder = AppPrefs.getStringPrefOr(getActivity(), "pref_mine_download_folders", "");
                if (StringUtils.isNotEmpty(sMineCraftFolder)) {
                    // Extra folder paths are stored in one preference string separated by "/##/";
                    // empty tokens and paths that are not directories are skipped.
                    DelimitedList delimList = new DelimitedList(sMineCraftFolder, "/##/");
                    while (delimList.hasMoreTokens()) {
                        String sElement = delimList.nextToken();
                        if (StringUtils.isNotEmpty(sElement)) {
                            File gameDir = new File(sElement);
                            if (gameDir.isDirectory() && gameDir.exists()) {
                                fileList.add(gameDir);
                            }
                        }
                    }
                }
                // With no folder to scan, the lists stay empty and onPostExecute then clears the
                // displayed list.
                if (fileList.size() == 0) {
                    return null;
                }
                rootList.clear();
                myGameList.clear();
                // get folder
                for (File sDir : fileList) {
                    ArrayList<FileEntry> folderList = new ArrayList<FileEntry>();
                    if (isStopped()) {
                        return null;
                    }
                    publishProgress(sDir.getAbsolutePath());
                    File mapDir = new File(sDir.getAbsolutePath());
                    if (mapDir.isDirectory() && mapDir.exists()) {
                        // get file
                        File[] files = mapDir.listFiles(new FileFilter() {
                            // Keeps subfolders, plus files larger than 10 KB and smaller than 20
                            // MB whose lowercase names end in one of the listed archive suffixes;
                            // e.g. a 5 MB "world.zip" passes, a 5 KB one does not.
                            @Override
                            public boolean accept(File file) {
                                if (file.isDirectory()) {
                                    return true;
                                } else {
                                    if (file.length() > 10 * 1024 && file.length() < 20 * 1024 * 1024) {
                                        String name = file.getName().toLowerCase();
                                        if (name.endsWith(".zip") || name.endsWith(".rar") || name.endsWith(".7z")
                                                || name.endsWith(".egg") || name.endsWith("alz")) {
                                            return true;
                                        }
                                    }
                                    return false;
                                }
                            }
                        });
                        if (isStopped()) {
                            return null;
                        }
                        if (files != null && files.length > 0) {
                            for (int ii = 0; ii < files.length; ii++) {
                                if (isStopped()) {
                                    return null;
                                }
                                // Archive branch: before extracting anything, it looks the file up
                                // in the cached scan results.
                                if (!files[ii].isDirectory()) {
                                    publishProgress(files[ii].getAbsolutePath());
                                    boolean needExtract = true;
                                    StringBuilder strOut = new StringBuilder();
                                    int fileType = FileUtils2.getFileTypeAndExtension(files[ii], strOut);
                                    String textEncoding = ViewerSettings.getInstance().encoding;
                                    File extractDir = new File(AppPaths.tempDeleteDir);
                                    if (!extractDir.exists()) {
                                        extractDir.mkdirs();
                                    }
                                    // get from db
                                    boolean getFromCache = false;
                                    // The first cache row that matches this file decides: a map
                                    // row supplies the child lines directly, while a non-map row
                                    // means the archive is skipped.
                                    boolean needInsertToCache = false;
                                    CraftModel modelData = null;
                                    for (CraftModel model : listFromDb) {
                                        if (!model.isEqualFile(files[ii])) {
                                            continue;
                                        }
                                        if (model.isMapFile == 1) {
                                            getFromCache = true;
                                            needInsertToCache = false;
                                            modelData = model;
                                        } else {
                                            getFromCache = false;
                                            needInsertToCache = true;
                                            modelData = null;
                                        }
                                        break;
                                    }
                                    // already known as a non-map file
                                    if (needInsertToCache) {
                                        continue;
                                    }
                                    // A cached map with no stored info lines still falls through
                                    // to extraction.
                                    if (getFromCache && modelData != null) {
                                        ArrayList<String> infoLines = modelData.toArrayOfMapInfo();
                                        if (infoLines.size() > 0) {
                                            FileEntry gItem = new FileEntry(files[ii]);
                                            gItem.setChildren(infoLines);
                                            infoLines.clear();
                                            folderList.add(gItem);
                                            needExtract = false;
                                        }
                                    }
                                    // Extracts only level.dat into the temp folder; outFile[0]
                                    // receives the extracted file or stays null.
                                    if (needExtract) {
                                        File[] outFile = new File[1];
                                        mapExtractor = new ArchiveExtractor(getActivity());
                                        mapExtractor.extractLevelFile(files[ii], fileType, textEncoding, extractDir, outFile);
                                        try {
                                            // A readable level.dat with a LevelName makes the
                                            // archive a map: its info is cached as a map and an
                                            // entry is added. The extracted file is deleted
                                            // afterwards either way.
                                            if (outFile[0] != null && outFile[0].isFile()) {
                                                LevelDataReader.readLevelData(outFile[0], attrMap);
                                                if (attrMap.get("LevelName") != null) {
                                                    ArrayList<String> infoLines = buildInfoLines(attrMap);
                                                    try {
                                                        CraftModel model = new CraftModel(System.currentTimeMillis(),
                                                                files[ii].getAbsolutePath(),
                                                                files[ii].lastModified(),
                                                                files[ii].length(),
                                                                true);
                                                        model.setMapInfo(infoLines);
                                                        craftDao.Insert(model);
                                                    } catch (Exception e) {
                                                        AppLog.logThrowable(e);
                                                    }
                                                    FileEntry gItem = new FileEntry(files[ii]);
                                                    gItem.setChildren(infoLines);
                                                    infoLines.clear();
                                                    folderList.add(gItem);
                                                }
                                                outFile[0].delete();
                                            } else {
                                                // No level.dat came out of the archive, so it is
                                                // recorded in the cache with the map flag false.
                                                try {
                                                    CraftModel model = new CraftModel(System.currentTimeMillis(),
                                                            files[ii].getAbsolutePath(),
                                                            files[ii].lastModified(),
                                                            files[ii].length(),
                                                            false);
                                                    craftDao.Insert(model);
                                                } catch (Exception e) {
                                                    AppLog.logThrowable(e);
                                                }
                                            }
                                        } catch (Exception e) {
                                            AppLog.logThrowable(e);
                                        }
                                    }
                                } else {
                                    // Folder branch: the folder is a map if it holds level.dat
                                    // with a LevelName; otherwise each immediate subfolder is
                                    // checked the same way.
                                    publishProgress(files[ii].getAbsolutePath());
                                    File sourceDir = new File(files[ii], LEVEL_FILE_NAME);
                                    if (sourceDir.exists() && sourceDir.isFile()) {
                                        try {
                                            LevelDataReader.readLevelData(sourceDir, attrMap);
                                            if (attrMap.get("LevelName") != null) {
                                                ArrayList<String> infoLines = buildInfoLines(attrMap);
                                                FileEntry gItem = new FileEntry(files[ii]);
                                                gItem.setChildren(infoLines);
                                                infoLines.clear();
                                                folderList.add(gItem);
                                            }
                                        } catch (Exception e) {
                                            AppLog.logThrowable(e);
                                        }
                                    } else {
                                        if (isStopped()) {
                                            return null;
                                        }
                                        File[] dirList = files[ii].listFiles(new FileFilter() {
                                            @Override
                                            public boolean accept(File pathname) {
                                                if (pathname.isDirectory()) {
                                                    return true;
                                                } else {
                                                    return false;
                                                }
                                            }
                                        });
                                        if (dirList != null && dirList.length > 0) {
                                            for (int jj = 0; jj < dirList.length; jj++) {
                                                publishProgress(dirList[jj].getAbsolutePath());
                                                sourceDir = new File(dirList[jj], LEVEL_FILE_NAME);
                                                if (sourceDir.exists() && sourceDir.isFile()) {
                                                    try {
                                                        LevelDataReader.readLevelData(sourceDir, attrMap);
                                                        if (attrMap.get("LevelName") != null) {
                                                            ArrayList<String> infoLines = buildInfoLines(attrMap);
                                                            // The entry is built for the outer folder files[ii],
                                                            // with the subfolder's level.dat lines as its
                                                            // children.
                                                            FileEntry gItem = new FileEntry(files[ii]);
                                                            gItem.setChildren(infoLines);
                                                            infoLines.clear();
                                                            folderList.add(gItem);
                                                        }
                                                    } catch (Exception e) {
                                                        AppLog.logThrowable(e);
                                                    }
                                                } else {
                                                    if (isStopped()) {
                                                        return null;
                                                    }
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
                    }
                    // A folder with no maps contributes nothing, not even a header. The entry
                    // built with true stands for the scanned folder itself.
                    if (folderList.size() > 0) {
                        folderList.add(0, new FileEntry(true, mapDir.getAbsolutePath()));
                        Collections.sort(folderList, new FileEntry());
                        rootList.addAll(folderList);
                        for (FileEntry gItem : folderList) {
                            myGameList.add(gItem.getChildren());
                        }
                        folderList.clear();
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            return null;
        }
    }

    /**
     * Map 목록에서 검색어와 일치하는 항목을 찾기 위한 태스크
     *
     */
    class MapSearchTask extends CommonTask<String, Void, Boolean> {
        private boolean stopped = false;
        private String query = "";

        /**
         * Matches the query, ignoring case, as a substring of each map entry's file name, skipping
         * folder headers; e.g. "Castle" matches "my_castle_v2.zip". Matching group positions go
         * into searchMatchedList in ascending order. The query is stored so that getQuery can tell
         * navigateMatch which text this run is for. Always returns TRUE; errors are only logged.
         */
        protected Boolean searchInBackground(String... params) {
            if (isCancelled()) {
                return Boolean.TRUE;
            }
            try {
                query = params[0];
                String tstQuery = query.toLowerCase();
                if (tstQuery.length() > 0) {
                    int groupSize = adapter.getGroupCount();
                    for (int ii = 0; ii < groupSize; ii++) {
                        FileEntry gItem = adapter.getGroup(ii);
                        if (gItem.isDirectory()) {
                            continue;
                        }
                        if (gItem.getFile().getName().toLowerCase().toLowerCase().contains(tstQuery)) {
                            searchMatchedList.add(Integer.valueOf(ii));
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            return Boolean.TRUE;
        }

        public String getQuery() {
            return query;
        }

        /**
         * A cancelled run goes through onSearchFinished, which sees the cancellation and empties
         * the match list.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            onSearchFinished(Boolean.FALSE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSearchFinished(result);
        }

        /**
         * For a completed run it jumps to the first match, resets searchPosition and sets
         * searchFinished, so the next forward or back press steps through the matches. A run with
         * no matches still sets searchFinished, so further presses do nothing until the query
         * changes.
         */
        protected void onSearchFinished(Boolean result) {
            if (isCancelled()) {
                searchMatchedList.clear();
                return;
            }
            try {
                if (searchMatchedList.size() > 0) {
                    searchPosition = 0;
                    adapter.notifyDataSetChanged();
                    expList.setSelection(searchMatchedList.get(searchPosition));
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            searchFinished = true;
        }

        /**
         * Clears the previous highlights before the background search starts, unless the task was
         * already stopped.
         */
        @Override
        protected void onPreExecute() {
            if (stopped) {
                return;
            }
            searchMatchedList.clear();
            adapter.notifyDataSetChanged();
        }

        /**
         * Clearing query makes navigateMatch treat any non-empty text as a new query; cancellation
         * is requested only once.
         */
        public void stopTask() {
            stopped = true;
            query = "";
            if (!isCancelled()) {
                cancel(false);
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return searchInBackground(params);
        }
    }

    /**
     * Holds the single text view of an info line row.
     */
    class ChildViewHolder {
        TextView label;
    }

    /**
     * Views of a map row; folder header rows fill only nameText.
     */
    class GroupViewHolder {
        ImageView icon;
        TextView nameText;
        TextView locationText;
        Button applyButton;
        CheckBox checkBox;
    }

    /**
     * Two parallel lists back the adapter: groups holds folder headers and map entries, and
     * childList holds the info lines of the entry at the same index, so both must change together,
     * as setData and removeGroup do. Group and child ids are their positions.
     */
    class MapListAdapter extends CustomBaseExpandableListAdapter implements View.OnClickListener {
        private final int TYPE_BAR = 1;
        private final int TYPE_ROW = 2;
        private ArrayList<FileEntry> groups = null;
        private ArrayList<ArrayList<String>> childList = null;
        private LayoutInflater inflater = null;
        private int selectionColor = Constants.selectionColor;
        /**
         * Set after bulk selection changes; the next getGroupCount clears it and sends one more
         * change notification.
         */
        private AtomicBoolean dirty = new AtomicBoolean(false);

        public MapListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            groups = new ArrayList<FileEntry>();
            childList = new ArrayList<ArrayList<String>>();
        }

        /**
         * Clears the selection on every map entry; headers are never selected.
         */
        public void deselectAll() {
            for (FileEntry gItem : groups) {
                if (gItem.isDirectory()) {
                    continue;
                }
                gItem.setSelected(false);
            }
            setDirty(true);
            notifyDataSetChanged();
        }

        /**
         * Returns null for any position outside the child lists rather than throwing.
         */
        @Override
        public String getChild(int groupPosition, int childPosition) {
            if (groupPosition < 0 || groupPosition >= childList.size()) {
                return null;
            }
            if (childPosition < 0 || childPosition >= childList.get(groupPosition).size()) {
                return null;
            }
            return childList.get(groupPosition).get(childPosition);
        }

        /**
         * Counts all map entries, selected or not, ignoring headers; this is the total shown after
         * the slash in the action mode title.
         */
        public int getSelectedCount() {
            int cnt = 0;
            for (FileEntry gItem : groups) {
                if (gItem.isDirectory()) {
                    continue;
                }
                ++cnt;
            }
            return cnt;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Reuses the row view and its holder when given one; each child row shows one "Key: value"
         * line.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            ChildViewHolder holder;
            if (convertView == null) {
                holder = new ChildViewHolder();
                convertView = inflater.inflate(R.layout.mine_craft_util_map_frag_child_listrow, null);
                holder.label = (TextView) convertView.findViewById(R.id.infoTv);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }
            holder.label.setText(getChild(groupPosition, childPosition));
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (groupPosition < 0 || groupPosition >= childList.size()) {
                return 0;
            } else {
                return childList.get(groupPosition).size();
            }
        }

        /**
         * Null for out-of-range positions; callers check for null.
         */
        @Override
        public FileEntry getGroup(int groupPosition) {
            if (groupPosition < 0 || groupPosition >= groups.size()) {
                return null;
            }
            return groups.get(groupPosition);
        }

        public int getSelectedTotal() {
            return getSelectedCount();
        }

        /**
         * Consumes the dirty flag here, notifying once before reporting the size, so a pending
         * refresh happens the next time the list asks for its count.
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
         * Uses two layouts: entries flagged by isDirectory() get the header bar, all others the
         * full map row. The layout type is stored in the view's R.id.nameTv tag, and a recycled
         * view of the other type is discarded, so a bar is never reused as a row. Map rows show
         * the file name, the parent path, a folder or archive icon and the checkbox, and carry
         * their group position in the button and checkbox tags for onClick.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            FileEntry gItem = getGroup(groupPosition);
            GroupViewHolder row;
            int type = (gItem != null && gItem.isDirectory()) ? TYPE_BAR : TYPE_ROW;
            if (convertView != null) {
                Object tagType = convertView.getTag(R.id.nameTv);
                if (tagType != null && tagType instanceof Integer && type != (Integer) tagType) {
                    convertView.setTag(null);
                    convertView = null;
                }
            }
            if (convertView == null || ((row = (GroupViewHolder) convertView.getTag()) == null)) {
                row = new GroupViewHolder();
                if (type == TYPE_BAR) {
                    convertView = inflater.inflate(R.layout.mine_craft_util_map_downfrag_group_bar, parent, false);
                    row.nameText = (TextView) convertView.findViewById(R.id.nameTv);
                } else {
                    convertView = inflater.inflate(R.layout.mine_craft_util_map_downfrag_group_listrow, parent, false);
                    row.icon = (ImageView) convertView.findViewById(R.id.iconIv);
                    row.nameText = (TextView) convertView.findViewById(R.id.nameTv);
                    row.locationText = (TextView) convertView.findViewById(R.id.locationTv);
                    row.applyButton = (Button) convertView.findViewById(R.id.applyBtn);
                    row.checkBox = (CheckBox) convertView.findViewById(R.id.fileSelChk);
                }
                convertView.setTag(row);
                convertView.setTag(R.id.nameTv, type);
            } else {
                row = (GroupViewHolder) convertView.getTag();
            }
            if (type == TYPE_BAR) {
                if (gItem != null) {
                    row.nameText.setText(gItem.getLabel());
                }
            } else {
                if (gItem != null) {
                    row.nameText.setText(gItem.getFile().getName());
                    if (gItem.getFile().getParentFile() != null) {
                        row.locationText.setText(gItem.getFile().getParentFile().getAbsolutePath());
                    } else {
                        row.locationText.setText("");
                    }
                    if (gItem.getFile().isDirectory()) {
                        row.icon.setImageResource(R.drawable.folder_basic);
                    } else {
                        row.icon.setImageResource(R.drawable.file_archive_icon);
                    }
                    row.checkBox.setChecked(gItem.isSelected());
                    row.checkBox.setOnClickListener(this);
                    row.checkBox.setTag(Integer.valueOf(groupPosition));
                    row.applyButton.setTag(Integer.valueOf(groupPosition));
                    row.applyButton.setOnClickListener(this);
                }
                // Rows whose position is in searchMatchedList get the selection color; other rows
                // lose any background, so a recycled highlighted view is not left colored.
                if (searchMatchedList.contains(groupPosition)) {
                    convertView.setBackgroundColor(selectionColor);
                } else {
                    // search 제외 목록일 경우
                    if (convertView.getBackground() != null) {
                        convertView.setBackgroundDrawable(null);
                    }
                }
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Number of selected map entries, headers excluded; used with getSelectedTotal for the
         * "checked/total" title.
         */
        public int countChecked() {
            int checkedCount = 0;
            for (FileEntry gItem : groups) {
                if (gItem.isDirectory()) {
                    continue;
                }
                if (gItem.isSelected()) {
                    ++checkedCount;
                }
            }
            return checkedCount;
        }

        /**
         * Handles the per-row apply button and checkbox, using the group position stored in the
         * view's tag. Apply asks for confirmation, then stops any running install and starts a new
         * MapInstallTask for that entry. The checkbox copies its checked state to the entry, then
         * keeps the action mode open while anything is checked and closes it, clearing the
         * selection, once nothing is.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.applyBtn) {
                Object tag = v.getTag();
                if (tag != null && tag instanceof Integer) {
                    int position = ((Integer) tag).intValue();
                    final FileEntry gItem = getGroup(position);
                    if (gItem == null) {
                        return;
                    }
                    String msg = getString(R.string.msg_do_you_apply) + "\n\"" + gItem.getFile().getAbsolutePath() + "\"";
                    DialogHelper.showYesNoDialog(getActivity(), getString(R.string.notice_caption), msg, new ResultCallback<Boolean>() {
                        @Override
                        public void run(Boolean yes) {
                            if (yes) {
                                if (isFragmentGone()) {
                                    return;
                                }
                                if (installTask != null) {
                                    installTask.stopTask();
                                }
                                installTask = new MapInstallTask(gItem.getFile());
                                installTask.startTask((Void) null);
                            }
                        }
                    });
                }
            } else if (v.getId() == R.id.fileSelChk) {
                Object tag = v.getTag();
                if (tag != null && tag instanceof Integer) {
                    int position = ((Integer) tag).intValue();
                    FileEntry gItem = getGroup(position);
                    if (gItem == null) {
                        return;
                    }
                    gItem.setSelected(((CheckBox) v).isChecked());
                    int checkedCount = adapter.countChecked();
                    if (checkedCount > 0) {
                        ensureActionMode();
                    } else {
                        finishActionMode(true);
                    }
                    updateSelectionTitle(checkedCount);
                }
            }
        }

        /**
         * Returns the removed entry; a caller looping forward must step its index back, as
         * onDeleteFinished does.
         */
        public FileEntry removeGroup(int index) {
            // keep the child list aligned with the group list
            if (index < childList.size()) {
                childList.remove(index);
            }
            return groups.remove(index);
        }

        /**
         * Selects every map entry; headers are skipped.
         */
        public void selectAll() {
            for (FileEntry gItem : groups) {
                if (gItem.isDirectory()) {
                    continue;
                }
                gItem.setSelected(true);
            }
            setDirty(true);
            notifyDataSetChanged();
        }

        /**
         * Replaces the contents of both lists with the given ones, keeping them index-aligned. The
         * adapter's lists are its own, so the caller may clear the passed lists afterwards.
         */
        public void setData(ArrayList<FileEntry> gList, ArrayList<ArrayList<String>> chList) {
            groups.clear();
            childList.clear();
            groups.addAll(gList);
            childList.addAll(chList);
            notifyDataSetChanged();
        }

        /**
         * Only marks a pending refresh; getGroupCount performs it.
         */
        public void setDirty(boolean b) {
            dirty.set(b);
        }
    }
}
