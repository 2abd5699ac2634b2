/*
 * Lets the user browse folders and type a file name, then passes the chosen folder path joined
 * with that name to a ResultCallback, or null when the dialog is cancelled, closed with its cancel
 * button or dismissed by a storage media broadcast. Every navigation (item tap, back key, path
 * segment, shortcut spinner, storage picker) goes through openDirectory, which stops any running
 * filter and builds a new list or grid adapter. Each new adapter starts a DirectoryLoadTask that
 * lists and sorts the folder off the main thread and installs the adapter when it finishes. Scroll
 * positions are pushed on a stack when a subfolder is entered and popped when going up, through
 * the savedPosition and savedOffset fields that the load task reads at the end. create sets
 * initialPath, okText and the other options before show(), because onCreate reads them during that
 * first show().
 */
package org.test.flashtest.editor.hex.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import callback.ResultCallback;

import app.bitmapcache.ScrollState;
import app.bitmapcache.ViewerSettings;
import app.dialog.DialogHelper;
import app.dialog.ListItem;
import app.filebrowser.copymove.CachedImage;
import app.mount.StorageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.sdcardstatus.ui.custom.PathNavigationView;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;

/**
 * A rounded-corner dialog that is its own click and cancel listener; one instance drives either
 * the list or the grid, whichever onCreate chose, for as long as it lives.
 */
public class HexFileSaveDialog extends RoundCornerDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    /*
     * View option bits
     */
    private static final int SHOW_ONLY_FILES = 2;
    /**
     * Bits tested against viewOption in DirectoryLoadTask.collectFiles: a set SHOW_ONLY_FILES bit
     * (2) lets plain files into the listing and a set SHOW_ONLY_FOLDERS bit (4) lets folders in,
     * so a value with both bits set lists both.
     */
    private static final int SHOW_ONLY_FOLDERS = 4;

    /**
     * The context given at construction; used for resources, toasts and the keyboard, and to
     * register and unregister the media receiver.
     */
    private Context context;
    /**
     * Set in onCreate from the theme; selects layouts, icon sets and the highlighted folder text
     * color.
     */
    private boolean lightTheme;

    /**
     * Receives a one-element String array with the chosen path on OK, or null on cancel; onCancel
     * and the media receiver null it after calling so neither reports twice.
     */
    private ResultCallback resultCallback;
    /**
     * Path passed to create; onCreate turns it into currentDir and possibly a prefilled file name.
     * It must not be null, since new File(null) throws NullPointerException.
     */
    private String initialPath;
    /**
     * Folder whose contents are shown; the OK result and the back key both work from it.
     */
    private File currentDir;
    /**
     * Set to / in the constructor; isRootDir compares against it to decide whether a '..' entry is
     * added and whether the back key goes up a level.
     */
    private File rootDir;
    private boolean showOkButton;
    private String okText;

    private boolean useListView;
    /**
     * The default 14 has both bits 2 and 4 set; create overwrites it with the caller's value
     * through setViewOption.
     */
    private int viewOption = 14;
    /**
     * Copied from ViewerSettings in onCreate; passed to fillFileItem and, when 1, selects the
     * full-name row layout.
     */
    private int nameDisplayMode;

    private int filterOnIcon;
    private int filterOffIcon;

    /**
     * Set by the first back press that reaches onBackPressed so a second one is needed to close;
     * releasing any other key clears it, as does openInitialDir.
     */
    private boolean backPressedOnce;

    /**
     * First visible position and its pixel offset to restore when the next directory load
     * finishes; -1 means start at the top, which resetScrollState sets and onPostExecute maps to
     * 0.
     */
    private int savedPosition = 0;
    private int savedOffset = 0;
    /**
     * Scratch rectangle reused by saveScrollState for the grid instead of allocating one per call.
     */
    private Rect visibleRect = new Rect();

    //view
    private Button okButton;
    private Button cancelButton;
    private PathNavigationView pathNavigation;
    private ImageView shortCutButton;
    private ProgressBar loadingBar;
    private ImageButton mountListButton;
    private EditText fileNameEdit;
    private ListView listView;
    private GridView gridView;
    private Spinner shortCutSpinner;

    //list or grid adapter
    private ListBrowserAdapter listAdapter;
    private GridBrowserAdapter gridAdapter;

    private ImageView filterIcon;
    private ViewGroup filterMoveLayout;
    private EditText filterEdit;

    private FilterTask filterTask;
    /**
     * Adapter positions of entries whose name contains the filter text, filled by
     * FilterTask.onPostExecute; matchIndex is the one last jumped to, or -1 when none.
     */
    private ArrayList<Integer> matchPositions = new ArrayList<Integer>();
    private int matchIndex = -1;
    /**
     * One ScrollState per subfolder entered by tapping; popped when going up through '..' or the
     * back key so the parent reopens where it was left.
     */
    private Stack<ScrollState> pathHistory;

    //background color in textview when showing search result in a listitem
    private int highlightColor = 0xff8dfd73;
    /**
     * Text color for a highlighted folder row, chosen per theme in onCreate.
     */
    private int selectedTextColor;

    private MediaEventReceiver mediaReceiver;

    /**
     * Lowercased text that the adapters highlight inside names; empty turns highlighting off.
     * openDirectory and the filter toggle reset it.
     */
    private String filterText = "";

    private ShortCutAdapter shortCutAdapter;

    /**
     * Storage picker shown by showMountList; built once by initSystemDetailDialog and reused.
     */
    private SystemDetailDialog systemDetailDialog;
    private LayoutInflater inflater;
    private FileIcons iconProvider;
    private ResultCallback systemDetailCallback;

    /**
     * Only sets defaults; create fills in initialPath and the options before show(), and the views
     * are built later in onCreate.
     */
    public HexFileSaveDialog(Context context) {
        super(context);
        this.context = context;
        rootDir = new File("/");
        showOkButton = true;
        okText = context.getString(R.string.ok);
    }

    /**
     * Fills the shortcut spinner with internal storage, at most one other storage volume and the
     * device root, then turns user choices in the spinner into openDirectory calls. It needs
     * shortCutSpinner, so onCreate calls it after the findViewById lookups.
     */
    private void setupShortCuts() {
        int iconType = lightTheme ? 2 : 0;
        shortCutAdapter = new ShortCutAdapter(getContext(), 3, true);
        shortCutAdapter.setDarkTheme(lightTheme);
        shortCutSpinner.setAdapter(shortCutAdapter);
        ArrayList<ShortCutItem> list = new ArrayList<ShortCutItem>();

        File dir = Environment.getExternalStorageDirectory();

        ShortCutItem item = new ShortCutItem(ShortCutItem.StorageType.INNER_STORAGE, dir.getName(), dir.getAbsolutePath(), DialogHelper.getPhoneIcon72(iconType));
        list.add(item);

        // Takes the first volume that is a directory and not the same file as the primary external
        // directory, then stops, so at most one external entry is added; with volumes for the
        // primary storage and one card, only the card is added.
        if (ViewerSettings.storageVolumes.size() > 0) {
            // to get a sdcard independent folder which is not the same directory as Environment.getExternalStorageDirectory()
            for (File f : (Vector<File>) ViewerSettings.storageVolumes) {
                if (FileUtils2.isSameFile(f, dir)) {
                    continue;
                }
                if (f.isDirectory()) {
                    item = new ShortCutItem(ShortCutItem.StorageType.EXTERNAL_STORAGE, f.getName(), f.getAbsolutePath(), DialogHelper.getSdStorageIcon(iconType));
                    list.add(item);
                    break;
                }
            }
        }

        File rootFolder = new File("/");
        item = new ShortCutItem(ShortCutItem.StorageType.SYSTEM_ROOT, "Root", rootFolder.getAbsolutePath(), DialogHelper.getDataUsageIcon(iconType));
        list.add(item);
        shortCutAdapter.setItems(list);

        // Internal storage and Root are added unconditionally, so the list is never empty here and
        // the first entry is selected.
        if (list.size() > 0) {
            shortCutSpinner.setSelection(0);
        }
        list.clear();
        shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The tag holds the position highlightFile last selected from code. A null tag,
                // before any folder has been highlighted, or a position equal to the tag means the
                // change came from code rather than the user, so nothing is reopened; only a
                // different position navigates.
                Object tag = shortCutSpinner.getTag();
                if (tag != null && tag instanceof Integer) {
                    if (((Integer) tag) == position) {
                        return;
                    }
                    ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(position);
                    if (item != null) {
                        if (item.storageType == ShortCutItem.StorageType.INNER_STORAGE) {
                            Toasts.showResToastDuration(HexFileSaveDialog.this.getContext(), R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
                        } else if (item.storageType == ShortCutItem.StorageType.EXTERNAL_STORAGE) {
                            Toasts.showResToastDuration(HexFileSaveDialog.this.getContext(), R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
                        }
                        // Only readable targets are opened, starting at the top because a shortcut
                        // jump does not push onto pathHistory.
                        File file = new File(item.path);
                        if (file.canRead()) {
                            resetScrollState();
                            openDirectory(file, null);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    /**
     * Opens the folder onCreate derived from initialPath with nothing to highlight, and clears any
     * pending first back press.
     */
    private void openInitialDir() {
        backPressedOnce = false;
        openDirectory(currentDir, null);
    }

    /**
     * A tap on a path bar segment navigates through onPathClicked; the segment index is passed
     * along but not used there.
     */
    private void bindPathClicks() {
        pathNavigation.setOnPathClickListener((absolutePath, segmentIndex) -> {
            onPathClicked(absolutePath, segmentIndex);
        });
    }

    /**
     * Makes the next finished load start at the first item with no offset.
     */
    private void resetScrollState() {
        savedPosition = -1;
        savedOffset = 0;
    }

    /**
     * Builds and shows the dialog in one call. requestFeature has to come before the window gets
     * content, which happens in onCreate during show(); the fields assigned here are also read by
     * onCreate, so show() comes last. viewOptions replaces the default 14.
     */
    public static HexFileSaveDialog create(Context context, String title, String initialPath,
            int viewOptions, String okText, boolean showOkbtn, ResultCallback resultCallback) {
        HexFileSaveDialog dlg = new HexFileSaveDialog(context);
        dlg.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dlg.initialPath = initialPath;
        dlg.resultCallback = resultCallback;
        dlg.setTitle(title);
        dlg.setViewOption(viewOptions);
        dlg.showOkButton = showOkbtn;
        dlg.okText = okText;
        dlg.show();
        return dlg;
    }

    /**
     * The detail dialog and its callback are created once and reused. The callback receives an
     * index into storageVolumes, or -1 for "/". Out-of-range indexes and missing or non-directory
     * entries are ignored.
     */
    private void initSystemDetailDialog() {
        // Once built the dialog is reused; the callback object is kept separately and reattached
        // by showMountList before each show.
        if (systemDetailDialog != null) {
            return;
        }
        if (systemDetailCallback == null) {
            systemDetailCallback = new ResultCallback() {
                @Override
                public void run(Object result) {
                    onIndexSelected((Integer) result);
                }

                public void onIndexSelected(Integer result) {
                    if (result == null) {
                        return;
                    }
                    try {
                        File selectedDir = null;
                        // -1 is the id showMountList gives the / entry; any other value is an
                        // index into storageVolumes.
                        if (result == -1) {
                            selectedDir = new File("/");
                        } else {
                            if (result >= ViewerSettings.storageVolumes.size()) {
                                return;
                            }
                            selectedDir = (File) ViewerSettings.storageVolumes.get(result);
                        }

                        // The folder is checked again at tap time, since the list was built
                        // earlier.
                        if(selectedDir == null || !selectedDir.exists() || !selectedDir.isDirectory()) {
                            return;
                        }

                        resetScrollState();
                        openDirectory(selectedDir, null);
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            };
        }
        // The left icon feature is requested here, before this dialog is shown for the first time.
        systemDetailDialog = new SystemDetailDialog(this.context, null, systemDetailCallback);
        systemDetailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    /**
     * Pushes the current scroll position before entering a subfolder. The list stores the first
     * row's top, which is zero or negative when that row is partly scrolled off (say -40), and
     * setSelectionFromTop restores it as is. The grid stores the hidden height of its first child
     * from getLocalVisibleRect instead (40 in the same case), which the load task later replays
     * with smoothScrollBy.
     */
    private void saveScrollState() {
        int firstItemIndex;
        int topSpaceHeight;
        if (useListView) {
            firstItemIndex = listView.getFirstVisiblePosition();

            View child = listView.getChildAt(0);
            topSpaceHeight = (child == null) ? 0 : child.getTop();
            pathHistory.push(new ScrollState(firstItemIndex, topSpaceHeight));
        } else {
            firstItemIndex = gridView.getFirstVisiblePosition();

            View child = gridView.getChildAt(0);
            if (child != null) {
                child.getLocalVisibleRect(visibleRect);
                topSpaceHeight = visibleRect.top;
                pathHistory.push(new ScrollState(firstItemIndex, topSpaceHeight));
            } else {
                pathHistory.push(new ScrollState(firstItemIndex, 0));
            }
        }
    }

    /**
     * An empty path is never root. With rootDir set, only a path equal to it counts. Otherwise the
     * primary external storage path and its /mnt/ variant count, for example /mnt/sdcard and
     * /sdcard.
     */
    private boolean isRootDir(File file) {
        String f = file.getAbsolutePath();
        if (TextUtils.isEmpty(f)) {
            return false;
        }
        if (rootDir != null) {
            if (file.equals(rootDir)) {
                return true;
            }
        } else {
            String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String externalPath2 = externalPath.startsWith("/mnt/") ? externalPath.substring(4) : "/mnt/" + externalPath;
            if (f.equals(externalPath) || f.equals(externalPath2) || f.equals("//")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Normalises the clicked path: a trailing separator is trimmed and a missing leading slash
     * added, so sdcard/Download/ becomes /sdcard/Download. The folder being left is passed as the
     * selection and is highlighted when its name appears among the target's folders. pathHistory
     * is left unchanged and the view starts at the top.
     */
    private void onPathClicked(String path, int segmentIndex) {
        path = StringUtils.trimTrailingChar(path, File.separatorChar);
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        resetScrollState();
        openDirectory(new File(path), currentDir);
    }

    /*
     *  highlight a dir in the current path and in shortcut spinner
     */
    private void highlightFile(File dir) {
        // Does nothing for a non-directory. Otherwise selects the shortcut whose path matches dir,
        // or else puts a custom entry for dir at the end of the spinner, and shows dir in the path
        // bar.
        int iconType = lightTheme ? 2 : 0;
        if (dir.isDirectory()) {
            // check if a shortcut
            int selection = -1;
            // Paths are compared with FileUtils2.isSameFilePath rather than string equality.
            for (int i = 0; i < shortCutAdapter.getCount(); i++) {
                ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(i);
                if (FileUtils2.isSameFilePath(dir.getAbsolutePath(), item.path)) {
                    selection = i;
                    break;
                }
            }
            if (selection >= 0) {
                // The tag is set before setSelection so onItemSelected finds its own position in
                // the tag and does not open the folder again.
                shortCutSpinner.setTag(Integer.valueOf(selection));
                shortCutSpinner.setSelection(selection);
            } else {
                // replace the last custom folder item
                ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
                if (item.storageType == ShortCutItem.StorageType.NORMAL_FOLDER) {
                    shortCutAdapter.getItems().remove(item);
                }

                item = new ShortCutItem(ShortCutItem.StorageType.NORMAL_FOLDER, dir.getName(), dir.getAbsolutePath(), DialogHelper.getFolderIcon(iconType), this.rootDir);
                shortCutAdapter.addItem(item);
                shortCutSpinner.setTag(Integer.valueOf(shortCutAdapter.getCount() - 1));
                shortCutSpinner.setSelection(shortCutAdapter.getCount() - 1);
            }

            pathNavigation.setText(dir.getAbsolutePath());
        }
    }

    /**
     * Central navigation step; a null dir is ignored. Any running filter is stopped and its
     * matches cleared, the old adapter's load is stopped so its onPostExecute cannot install it,
     * and a new adapter is built, which starts loading dir at once. selection names a folder to
     * highlight if it appears in dir's listing.
     */
    private void openDirectory(File dir, File selection) {
        if (dir == null) {
            return;
        }

        filterText = "";
        if (filterTask != null) {
            filterTask.stopTask();
        }
        matchPositions.clear();
        matchIndex = -1;
        // Only the next-match button is hidden; the filter text box keeps its current visibility.
        filterMoveLayout.setVisibility(View.GONE);

        // currentDir changes immediately, before the new listing appears, so OK and the back key
        // already act on the new folder.
        currentDir = dir;
        if (useListView) {
            if (listAdapter != null) {
                listAdapter.cancelLoad();
            }
            // The ListView keeps the previous adapter until the new load task calls setAdapter.
            listAdapter = new ListBrowserAdapter(currentDir, selection);
        } else {
            if (gridAdapter != null) {
                gridAdapter.cancelLoad();
            }
            gridAdapter = new GridBrowserAdapter(currentDir, selection);
        }
        highlightFile(currentDir);
    }

    /**
     * Shows / and each readable storage volume in the storage picker, and does nothing when no
     * volumes are known. An icon that fails to load as a BitmapDrawable stays null after the
     * exception is logged.
     */
    public void showMountList() {
        if (ViewerSettings.storageVolumes.size() == 0) {
            return;
        }
        initSystemDetailDialog();

        BitmapDrawable sdcardIcon = null;
        BitmapDrawable internalStorageIcon = null;
        BitmapDrawable deviceRootIcon = null;
        try {
            int iconType = lightTheme ? 2 : 0;
            deviceRootIcon = (BitmapDrawable) this.context.getResources().getDrawable(DialogHelper.getDataUsageIcon(iconType));
            internalStorageIcon = (BitmapDrawable) this.context.getResources().getDrawable(DialogHelper.getPhoneIcon72(iconType));
            sdcardIcon = (BitmapDrawable) this.context.getResources().getDrawable(DialogHelper.getSdStorageIcon(iconType));
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        BitmapDrawable icon = null;

        ArrayList<ListItem> items = new ArrayList<ListItem>();
        // The "/" entry is added once, before the first folder. Each folder keeps its
        // storageVolumes index as its id, so skipping an unreadable entry does not shift the
        // indexes the callback uses.
        for (int i = 0; i < ViewerSettings.storageVolumes.size(); i++) {
            // The / entry is added only when / exists and is readable; its id -1 is what the
            // callback maps back to /.
            if(i == 0) {
                File deviceRoot = new File("/");
                if (deviceRoot.exists() && deviceRoot.canRead()) {
                    SpannableStringBuilder ssb = new SpannableStringBuilder("/");
                    ListItem item = new ListItem(ssb, -1, deviceRootIcon, null);
                    items.add(item);
                }
            }
            File f = (File) ViewerSettings.storageVolumes.get(i);
            if (f.exists() && f.canRead()) {
                // Canonical paths are compared, so a volume reached through a symlink to the
                // primary storage still gets the internal storage icon.
                if (FileUtils2.isSameCanonicalPath(Environment.getExternalStorageDirectory(), f)) {
                    icon = internalStorageIcon;
                } else {
                    icon = sdcardIcon;
                }
                f.getName().length();
                // Two-line label: the folder name, then its absolute path.
                SpannableStringBuilder ssb = new SpannableStringBuilder(f.getName() + "\n" + f.getAbsolutePath());
                ListItem item = new ListItem(ssb, i, icon, null);
                items.add(item);
            }
        }

        // The callback is reattached each time before the items are replaced and the list scrolled
        // to the top.
        systemDetailDialog.setCallback(systemDetailCallback);
        systemDetailDialog.setItems(items);
        systemDetailDialog.setTag(null);
        systemDetailDialog.scrollToTop();
        systemDetailDialog.show();
    }

    public void setViewOption(int viewOption) {
        this.viewOption = viewOption;
    }

    @Override
    public void onBackPressed() {
        // The first back press that arrives here only shows a toast; a second one, with no other
        // key released in between, closes the dialog.
        if (!backPressedOnce) {
            backPressedOnce = true;
            Toasts.showResToastDuration(this.context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (filterTask != null) {
            filterTask.stopTask();
        }
        if (resultCallback != null) {
            resultCallback.run(null);
            resultCallback = null;
        }
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ok: {
            // The trimmed name is appended to the current folder: folder /sdcard/docs and name '
            // a.bin ' give /sdcard/docs/a.bin. An empty name shows a toast, focuses the name box
            // and keeps the dialog open.
            String f = fileNameEdit.getEditableText().toString().trim();
            if (f.length() == 0) {
                Toasts.showResToastDuration(this.context, R.string.input_filename, Toast.LENGTH_SHORT);
                fileNameEdit.requestFocus();
                return;
            }
            String[] results = new String[1];
            results[0] = currentDir.getAbsolutePath() + "/" + f;
            resultCallback.run(results);
            dismiss();
        }
            break;
        case R.id.cancel:
            // Reports null here because dismiss() does not trigger onCancel.
            resultCallback.run(null);
            dismiss();
            break;
        case R.id.filterIv: {
            // Hiding the filter stops any search, clears its state and redraws rows without
            // highlights; showing it only resets the state, opens the keyboard and switches the
            // icon.
            if (filterEdit.getVisibility() == View.VISIBLE) {
                filterEdit.setVisibility(View.GONE);
                filterMoveLayout.setVisibility(View.GONE);

                KeyboardUtils.hideKeyboardForView(context, filterEdit);

                if (filterTask != null) {
                    filterTask.stopTask();
                }

                filterEdit.setText("");
                filterText = "";
                matchIndex = -1;
                matchPositions.clear();
                filterIcon.setImageResource(filterOffIcon);
                if (useListView) {
                    listAdapter.notifyDataSetChanged();
                } else {
                    gridAdapter.notifyDataSetChanged();
                }
            } else {
                filterEdit.setVisibility(View.VISIBLE);
                KeyboardUtils.showKeyboard(context, filterEdit, true);
                // setText("") triggers afterTextChanged, which ignores text shorter than two
                // characters, so no search starts here.
                filterEdit.setText("");
                filterText = "";
                matchIndex = -1;
                matchPositions.clear();
                filterIcon.setImageResource(filterOnIcon);
            }
        }
            break;
        case R.id.filterMoveLayout:
            // Steps to the next match and wraps to the first. After a search matchIndex is 0 on
            // the first match, so with three matches taps go to 1, 2, 0. With no matches
            // matchIndex becomes 0 and the range check below skips the jump.
            matchIndex++;
            if (matchIndex >= matchPositions.size()) {
                matchIndex = 0;
            }
            if (matchIndex >= 0 && matchIndex < matchPositions.size()) {
                try {
                    if (useListView) {
                        listView.setSelection(matchPositions.get(matchIndex));
                    } else {
                        gridView.setSelection(matchPositions.get(matchIndex));
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
            break;
        case R.id.mountListBtn:
            // StorageHelper refreshes the list before showMountList reads
            // ViewerSettings.storageVolumes.
            StorageHelper.refreshStorageList();
            showMountList();
            break;
        case R.id.shortCutBtn:
            // Opens the spinner dropdown from code; skipped when the context is gone or the dialog
            // is not showing, and any failure is only logged.
            if (!ActivityUtils.isContextGone(this.context) && isShowing()) {
                try {
                    shortCutSpinner.performClick();
                } catch (Exception e) {
                    AppLog.logErrorWithThrowable("BrowserDialog", "Error performing spinner click", e);
                }
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lightTheme = ThemeUtils.isLightTheme(context);
        int iconType = lightTheme ? 2 : 0;
        filterOnIcon = DialogHelper.getFilterCancelIcon(iconType);
        filterOffIcon = DialogHelper.getFilterIcon(iconType);
        int leftIconId;
        if (!lightTheme) {
            setContentView(R.layout.hexeditor_filesaveas);
            selectedTextColor = 0xffc0aa2c;
            leftIconId = DialogHelper.getInfoIcon(2);
        } else {
            setContentView(R.layout.hexeditor_filesaveas_light);
            selectedTextColor = 0xffff8000;
            leftIconId = DialogHelper.getInfoIcon(0);
        }
        this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, leftIconId);
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // selectBrowserViewType 0 selects the list; any other value selects the grid. Only the chosen view
        // stays visible.
        useListView = (ViewerSettings.getInstance().selectBrowserViewType == 0);
        nameDisplayMode = ViewerSettings.getInstance().fileNameDisplayType;

        // A fresh history for this dialog; nothing is pushed until a subfolder is tapped.
        pathHistory = new Stack<ScrollState>();

        shortCutSpinner = (Spinner) findViewById(R.id.shortCutSpinner);
        shortCutButton = (ImageView) findViewById(R.id.shortCutBtn);
        pathNavigation = (PathNavigationView) findViewById(R.id.currentDir);
        // The path bar's dark mode is the inverse of the light theme.
        pathNavigation.setDarkMode(lightTheme ? false : true);
        loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
        okButton = (Button) findViewById(R.id.ok);
        cancelButton = (Button) findViewById(R.id.cancel);
        mountListButton = (ImageButton) findViewById(R.id.mountListBtn);
        fileNameEdit = (EditText) findViewById(R.id.inputFileNameEdit);
        listView = (ListView) findViewById(R.id.listview);
        gridView = (GridView) findViewById(R.id.gridview);
        filterIcon = (ImageView) findViewById(R.id.filterIv);
        filterMoveLayout = (ViewGroup) findViewById(R.id.filterMoveLayout);
        filterEdit = (EditText) findViewById(R.id.filterEd);
        filterIcon.setOnClickListener(this);
        filterMoveLayout.setOnClickListener(this);
        filterEdit.setVisibility(View.GONE);
        filterMoveLayout.setVisibility(View.GONE);
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text under two characters or made only of whitespace starts no search and leaves
                // the previous matches as they are: 'a' is ignored, 'ab' searches. A new search
                // first stops the previous one so its results cannot overwrite these.
                String text = s.toString();
                if (text.trim().length() == 0 || text.length() < 2) {
                    return;
                }

                if (filterTask != null) {
                    filterTask.stopTask();
                }

                // Lowercased here and compared with lowercased names, which makes the search
                // case-insensitive.
                filterText = text.toLowerCase();
                matchPositions.clear();
                matchIndex = -1;
                filterTask = new FilterTask(filterText);
                filterTask.startTask(new Void[0]);
            }
        });
        // A Dialog keeps a single cancel listener, so setOnCancelListener(this) further down
        // replaces this one; onCancel also stops the filter task.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (filterTask != null) {
                    filterTask.stopTask();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Only existing folder entries open; taps on files are ignored here.
                // resetScrollState runs first so a '..' tap with an empty stack starts at the top;
                // '..' then restores the popped position, and any other folder pushes the current
                // one. Passing currentDir as the selection highlights the folder just left when
                // going up.
                if (position > -1) {
                    CachedImage ci = (CachedImage) listAdapter.getItem(position);
                    if (ci != null) {
                        File dir = ci.file;
                        // 2: folder item
                        if (dir.exists() && ci.entryType == 2) {
                            resetScrollState();
                            if (ci.name.equals("..")) {
                                if (!pathHistory.isEmpty()) {
                                    ScrollState scrollState = pathHistory.pop();
                                    savedPosition = scrollState.position;
                                    savedOffset = scrollState.offset;
                                }
                            } else {
                                saveScrollState();
                            }
                            openDirectory(dir, currentDir);
                        }
                    }
                }
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Same flow as the list handler, reading the entry from the grid adapter.
                if (position > -1) {
                    CachedImage ci = (CachedImage) gridAdapter.getItem(position);
                    if (ci != null) {
                        File dir = ci.file;
                        // 2: folder item
                        if (dir.exists() && ci.entryType == 2) {
                            resetScrollState();
                            if (ci.name.equals("..")) {
                                if (!pathHistory.isEmpty()) {
                                    ScrollState scrollState = pathHistory.pop();
                                    savedPosition = scrollState.position;
                                    savedOffset = scrollState.offset;
                                }
                            } else {
                                saveScrollState();
                            }
                            openDirectory(dir, currentDir);
                        }
                    }
                }
            }
        });

        if (useListView) {
            gridView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
        }

        this.setOnCancelListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        mountListButton.setOnClickListener(this);
        shortCutButton.setOnClickListener(this);

        // An existing folder opens as is. An existing file, or a missing path whose parent exists,
        // opens the parent with the last name component prefilled; anything else opens the primary
        // external storage. For /sdcard/out.bin that does not exist yet, /sdcard opens and the
        // name box shows out.bin.
        currentDir = new File(initialPath);
        if (currentDir.exists()) {
            if (!currentDir.isDirectory()) {
                fileNameEdit.setText(currentDir.getName());
                currentDir = new File(currentDir.getParent());
            }
        } else {
            File parent = currentDir.getParentFile();
            if (parent != null && parent.exists()) {
                fileNameEdit.setText(currentDir.getName());
                currentDir = parent;
            } else {
                currentDir = Environment.getExternalStorageDirectory();
            }
        }
        // Posted with a 100 ms delay; it places the cursor after the prefilled name.
        fileNameEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                int len = fileNameEdit.getText().length();
                fileNameEdit.setSelection(len, len);
            }
        }, 100);

        // Registered here and unregistered in onCancel or onStop, whichever comes first. From API
        // 33 the overload taking a flag is used and the receiver is marked exported.
        mediaReceiver = new MediaEventReceiver();
        if (Build.VERSION.SDK_INT < 33) {
            context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());
        } else {
            context.registerReceiver(mediaReceiver, mediaReceiver.createFilter(), Context.RECEIVER_EXPORTED);
        }

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        iconProvider = FileIcons.create(this.context);
        okButton.setText(okText);

        // INVISIBLE rather than GONE keeps the button's space in the layout.
        if (!showOkButton) {
            okButton.setVisibility(View.INVISIBLE);
        }

        setupShortCuts();
        bindPathClicks();
        openInitialDir();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Outside the root, back goes up one level with the folder being left as the selection and
        // restores the position popped from pathHistory; at the root the key goes on to the
        // dialog. savedPosition and savedOffset are read only when the new load finishes, so
        // assigning them after openDirectory still takes effect.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isRootDir(currentDir)) {
                openDirectory(currentDir.getParentFile(), currentDir);
                resetScrollState();
                if (!pathHistory.isEmpty()) {
                    ScrollState scrollState = pathHistory.pop();
                    savedPosition = scrollState.position;
                    savedOffset = scrollState.offset;
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing any key other than back clears the pending first back press.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            backPressedOnce = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onStop() {
        // Unregisters the receiver unless onCancel already did, then empties the shown item lists;
        // errors are only logged.
        super.onStop();
        try {
            if(mediaReceiver != null) {
                context.unregisterReceiver(mediaReceiver);
                mediaReceiver = null;
            }

            if(listAdapter != null && listAdapter.shownItems != null) {
                listAdapter.shownItems.clear();
            }

            if(gridAdapter != null && gridAdapter.shownItems != null) {
                gridAdapter.shownItems.clear();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * State shared by both adapters and read by DirectoryLoadTask and FilterTask.
     */
    private abstract class BrowserAdapterBase extends BaseAdapter {
        protected File directory;
        /**
         * Entries the view shows: the '..' entry first when not at root, then the loaded items
         * appended on the main thread in DirectoryLoadTask.onPostExecute.
         */
        protected ArrayList shownItems;
        //items loaded from folder
        protected ArrayList loadedItems;
        // whether the pending selection is a file
        protected boolean showFilesOnly;
        // file pending selection in this view
        protected File pendingSelect;
        /**
         * Captured from the first bound row and reapplied on every bind, so a recycled row drops a
         * previous highlight color.
         */
        protected ColorStateList textColors;
    }

    /**
     * Row adapter for the ListView; each instance serves one folder and is replaced on every
     * navigation.
     */
    private class ListBrowserAdapter extends BrowserAdapterBase {
        private TextView sizeText;
        private TextView nameText;
        private TextView infoText;
        private ImageView icon;

        private DirectoryLoadTask loadTask;

        /**
         * Records the selection, adds '..' unless the folder is root, and starts a
         * DirectoryLoadTask bound to listView. A missing or non-directory path returns early with
         * no task, so this adapter is never installed.
         */
        public ListBrowserAdapter(File directory, File selection) {
            if (selection != null) {
                // showFilesOnly is true when the selection is a file; collectFiles then marks no
                // folder.
                this.showFilesOnly = selection.isFile();
            }
            shownItems = new ArrayList(150);
            loadedItems = new ArrayList(150);

            AppLog.logWtf("BrowserDialog", "showDirectory( " + directory + " )");
            this.directory = directory;
            this.pendingSelect = selection;

            // check for certain conditions
            if (!directory.exists()) {
                AppLog.logTrace("BrowserDialog", "Attepted traversing to non-existing path: " + directory);
                return;
            }

            if (!this.directory.isDirectory()) {
                AppLog.logTrace("BrowserDialog", "Attempted traversing to non-directory path: " + directory);
                return;
            }

            if (!isRootDir(this.directory)) {
                // Marked filled so getView never passes it to fillFileItem; its file is the
                // parent, so a tap opens the parent folder.
                CachedImage ci = new CachedImage(this.directory.getParentFile(), 2, 0, true, "..");
                ci.filled = true;
                shownItems.add(ci);
            }

            loadTask = new DirectoryLoadTask(HexFileSaveDialog.this.listView, this);
            loadTask.startTask(new Void[]{null});
        }

        public void cancelLoad() {
            if (loadTask != null) {
                loadTask.stopTask();
            }
        }

        @Override
        public int getCount() {
            return shownItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null, which the click handlers and getView check for.
            if (shownItems == null || position < 0 || position >= shownItems.size()) {
                return null;
            }
            return shownItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when given; otherwise inflates the row layout for the theme and
            // name mode. Items are filled by fillFileItem the first time they are shown.
            RelativeLayout row = null;
            if (convertView == null) {
                int resId;
                if (!lightTheme) {
                    // nameDisplayMode 1 picks the layout that shows the full name.
                    if (nameDisplayMode == 1) {
                        resId = R.layout.file_browser_item_fullname;
                    } else {
                        resId = R.layout.file_browser_item;
                    }
                } else {
                    if (nameDisplayMode == 1) {
                        resId = R.layout.file_browser_item_fullname_light;
                    } else {
                        resId = R.layout.file_browser_item_light;
                    }
                }
                row = (RelativeLayout) inflater.inflate(resId, parent, false);
            } else {
                row = (RelativeLayout) convertView;
            }

            CachedImage ci = (CachedImage) getItem(position);
            if (ci != null) {
                if (!ci.filled) {
                    FileUtils2.fillFileItem(context, ci, true, nameDisplayMode);
                }

                icon = (ImageView) row.findViewById(R.id.file_icon);
                sizeText = (TextView) row.findViewById(R.id.file_size);
                nameText = (TextView) row.findViewById(R.id.file_name);
                infoText = (TextView) row.findViewById(R.id.file_info);

                if (textColors == null) {
                    textColors = nameText.getTextColors();
                }

                // Highlights the first occurrence of filterText in the lowercased displayName:
                // with 'Report.txt' and 'rep', start is 0 and end 3, so 'Rep' gets highlightColor
                // behind black text. FilterTask matches against name instead.
                int start = -1;
                if (StringUtils.isNotEmpty(filterText)) {
                    String lowerName = ci.displayName.toLowerCase();
                    start = lowerName.indexOf(filterText);
                }
                if (start >= 0) {
                    int end = start + filterText.length();
                    SpannableStringBuilder sb = new SpannableStringBuilder(ci.displayName);
                    sb.setSpan(new BackgroundColorSpan(highlightColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nameText.setText(sb);
                } else {
                    nameText.setText(ci.displayName);
                }
                // The default colors are restored on every bind, before a folder highlight is
                // applied, since rows are recycled.
                nameText.setTextColor(textColors);

                // 1: file item, 2: folder item
                if (ci.entryType == 1) {
                    // Every branch sets the size and info visibility explicitly because a recycled
                    // row may last have shown another entry type.
                    iconProvider.showIcon(icon, ci.fileType);
                    sizeText.setText(ci.subtitle);
                    sizeText.setVisibility(View.VISIBLE);
                    infoText.setText(ci.title);
                    infoText.setVisibility(View.VISIBLE);
                } else if (ci.entryType == 2) {
                    icon.setImageDrawable(iconProvider.folderIcon);
                    infoText.setText(ci.title);
                    infoText.setVisibility(View.VISIBLE);
                    sizeText.setVisibility(View.INVISIBLE);
                    if (ci.highlighted) {
                        nameText.setTextColor(selectedTextColor);
                    }
                } else {
                    icon.setImageDrawable(iconProvider.defaultIcon);
                    sizeText.setVisibility(View.INVISIBLE);
                    infoText.setVisibility(View.INVISIBLE);
                }
            }
            return row;
        }
    }

    /**
     * Grid counterpart of ListBrowserAdapter: same loading and filter highlighting, with one name
     * label per cell and no size or info text.
     */
    private class GridBrowserAdapter extends BrowserAdapterBase {
        private TextView folderName;
        private ImageView checkIcon;

        private ImageView icon;

        private DirectoryLoadTask loadTask;

        public GridBrowserAdapter(File directory, File selection) {
            if (selection != null) {
                this.showFilesOnly = selection.isFile();
            }
            shownItems = new ArrayList(150);
            loadedItems = new ArrayList(150);

            AppLog.logWtf("BrowserDialog", "showDirectory( " + directory + " )");
            this.directory = directory;
            this.pendingSelect = selection;

            // check for certain conditions
            if (!directory.exists()) {
                AppLog.logTrace("BrowserDialog", "Attepted traversing to non-existing path: " + directory);
                return;
            }

            if (!this.directory.isDirectory()) {
                AppLog.logTrace("BrowserDialog", "Attempted traversing to non-directory path: " + directory);
                return;
            }

            if (!isRootDir(this.directory)) {
                CachedImage ci = new CachedImage(this.directory.getParentFile(), 2, 0, true, "..");
                ci.filled = true;
                shownItems.add(ci);
            }

            // Bound to gridView, so onPostExecute installs this adapter in the grid.
            loadTask = new DirectoryLoadTask(HexFileSaveDialog.this.gridView, this);
            loadTask.startTask(new Void[]{null});
        }

        public void cancelLoad() {
            if (loadTask != null) {
                loadTask.stopTask();
            }
        }

        @Override
        public int getCount() {
            return shownItems.size();
        }

        @Override
        public Object getItem(int position) {
            if (shownItems == null || position < 0 || position >= shownItems.size()) {
                return null;
            }
            return shownItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout row = null;
            if (convertView == null) {
                int resId;
                if (!lightTheme) {
                    resId = R.layout.file_browser_grid_item;
                } else {
                    resId = R.layout.file_browser_grid_item_light;
                }
                row = (RelativeLayout) inflater.inflate(resId, parent, false);
            } else {
                row = (RelativeLayout) convertView;
            }

            CachedImage ci = (CachedImage) getItem(position);
            if (ci != null) {

                if (!ci.filled) {
                    FileUtils2.fillFileItem(context, ci, false, nameDisplayMode);
                }

                icon = (ImageView) row.findViewById(R.id.folderIcon);
                folderName = (TextView) row.findViewById(R.id.folderName);
                checkIcon = (ImageView) row.findViewById(R.id.file_selchk);

                if (textColors == null) {
                    textColors = folderName.getTextColors();
                }

                int start = -1;
                if (StringUtils.isNotEmpty(filterText)) {
                    String lowerName = ci.displayName.toLowerCase();
                    start = lowerName.indexOf(filterText);
                }
                if (start >= 0) {
                    int end = start + filterText.length();
                    SpannableStringBuilder sb = new SpannableStringBuilder(ci.displayName);
                    sb.setSpan(new BackgroundColorSpan(highlightColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    folderName.setText(sb);
                } else {
                    folderName.setText(ci.displayName);
                }
                folderName.setTextColor(textColors);

                // 1: file item, 2: folder item
                if (ci.entryType == 1) {
                    iconProvider.showIcon(icon, ci.fileType);
                } else if (ci.entryType == 2) {
                    icon.setImageDrawable(iconProvider.folderIcon);
                    if (ci.highlighted) {
                        folderName.setTextColor(selectedTextColor);
                    }
                } else {
                    icon.setImageDrawable(iconProvider.defaultIcon);
                }
                // The check icon is hidden on every bind.
                checkIcon.setVisibility(View.GONE);
            }
            return row;
        }
    }

    /**
     * Closes the dialog when storage media is ejected, removed, unmounted or shared, reporting
     * null to the callback first.
     */
    private class MediaEventReceiver extends BroadcastReceiver {
        public IntentFilter createFilter() {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            // An IntentFilter without a data scheme matches only intents that carry no data, and
            // these media intents carry a file: URI, so the scheme is needed for them to arrive.
            iFilter.addDataScheme("file");
            return iFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebug("BrowserDialog", "Received MEDIA event: " + intent);
            // Ignored while the dialog is hidden or its Activity is finishing. The callback is
            // nulled after reporting so onCancel cannot report again; an error from dismiss() is
            // only logged.
            if (isShowing()) {
                if (HexFileSaveDialog.this.context != null && HexFileSaveDialog.this.context instanceof Activity
                        && ((Activity) HexFileSaveDialog.this.context).isFinishing()) {
                    return;
                }
                if (HexFileSaveDialog.this.resultCallback != null) {
                    HexFileSaveDialog.this.resultCallback.run(null);
                    HexFileSaveDialog.this.resultCallback = null;
                }
                try {
                    HexFileSaveDialog.this.dismiss();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }
    }

    /**
     * Searches the entries currently shown for a lowercase keyword in the background and publishes
     * their positions. One task per search; afterTextChanged, the filter toggle and openDirectory
     * stop the previous one.
     */
    private class FilterTask extends CommonTask<Void, Void, Void> {
        private String keyword;
        private boolean cancelled = false;
        /**
         * Lowest matching position, or -1 when nothing matched; found holds every matching
         * position in ascending order.
         */
        private int firstMatch = -1;
        private ArrayList items = new ArrayList();
        private ArrayList<Integer> found = new ArrayList<Integer>();

        public FilterTask(String keyword) {
            this.keyword = keyword;
        }

        /**
         * True once stopTask ran or the task reports itself cancelled.
         */
        private boolean isStopped() {
            return cancelled || isCancelled();
        }

        public void stopTask() {
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The shown entries are copied on the main thread before the background run, so the
            // search reads its own list. Positions found therefore equal adapter positions,
            // counting '..' at 0 when present.
            BrowserAdapterBase adapter = useListView ? listAdapter : gridAdapter;
            if (adapter != null && adapter.shownItems != null) {
                items.addAll(adapter.shownItems);
            }
        }

        @Override
        protected Void doInBackground(Void... p) {
            if (isStopped()) {
                return null;
            }
            try {
                // isStopped is checked on every entry, so a stop takes effect at the next one; an
                // exception ends the search with whatever was found so far.
                for (int i = 0; i < items.size(); i++) {
                    if (isStopped()) {
                        return null;
                    }
                    CachedImage ci = (CachedImage) items.get(i);
                    String lowerName = ci.name.toLowerCase();
                    if (lowerName.contains(keyword)) {
                        if (firstMatch == -1) {
                            firstMatch = i;
                        }
                        found.add(i);
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A stopped search leaves the shared match state alone, since a newer search or
            // openDirectory now owns it.
            if (isStopped()) {
                return;
            }
            matchPositions.clear();
            matchPositions.addAll(found);
            matchIndex = -1;
            filterIcon.setImageResource(filterOnIcon);
            // The next-match button is shown only when something matched.
            if (matchPositions.size() > 0) {
                filterMoveLayout.setVisibility(View.VISIBLE);
            }

            // Rows are redrawn with highlights, then after 100 ms the view jumps to the first
            // match, and matchIndex 0 makes the next-match button continue from the second. With
            // matches at 3 and 7, position 3 is shown and the first tap goes to 7.
            if (useListView) {
                listAdapter.notifyDataSetChanged();
                if (firstMatch >= 0) {
                    matchIndex = 0;
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listView.setSelection(firstMatch);
                        }
                    }, 100);
                }
            } else {
                gridAdapter.notifyDataSetChanged();
                if (firstMatch >= 0) {
                    matchIndex = 0;
                    gridView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gridView.setSelection(firstMatch);
                        }
                    }, 100);
                }
            }
        }
    }

    /**
     * Lists one folder off the main thread for one adapter, then installs that adapter in its view
     * and restores the saved scroll position. Only one of listView and gridView is set, depending
     * on the constructor, and onPostExecute picks the view by whether listView is non-null.
     */
    private class DirectoryLoadTask extends CommonTask<Void, Void, Void> {
        private boolean cancelled = false;
        private ListView listView;
        private GridView gridView;
        BrowserAdapterBase adapter;

        public DirectoryLoadTask(ListView lv, BrowserAdapterBase la) {
            listView = lv;
            adapter = la;
        }

        public DirectoryLoadTask(GridView gv, BrowserAdapterBase la) {
            gridView = gv;
            adapter = la;
        }

        /**
         * True once stopTask ran or the task reports itself cancelled.
         */
        private boolean isStopped() {
            return cancelled || isCancelled();
        }

        public void stopTask() {
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }

        /**
         * Runs on the worker thread. Splits entries by the viewOption bits, marks the folder
         * matching the pending selection, sorts each group by name ignoring case and appends
         * folders before files to loadedItems. Only loadedItems is touched here; shownItems
         * changes later on the main thread.
         */
        public void collectFiles(File[] files) {
            // containers for the separated folders and files
            final List<CachedImage> folders = new ArrayList<CachedImage>();
            final List<CachedImage> fileItems = new ArrayList<CachedImage>();
            // separate folders and files
            for (final File f : files) {
                if (f.isFile()) {
                    if ((viewOption & SHOW_ONLY_FILES) == SHOW_ONLY_FILES) {
                        CachedImage ci = new CachedImage(f);
                        ci.entryType = 1;
                        fileItems.add(ci);
                    }
                } else if (f.isDirectory()) {
                    if ((viewOption & SHOW_ONLY_FOLDERS) == SHOW_ONLY_FOLDERS) {
                        CachedImage ci = new CachedImage(f);
                        ci.entryType = 2;
                        // The folder whose name equals pendingSelect's is highlighted and the
                        // selection cleared, so at most one folder is marked.
                        if (adapter.pendingSelect != null && !adapter.showFilesOnly) {
                            if (adapter.pendingSelect.getName().equals(ci.name)) {
                                ci.highlighted = true;
                                adapter.pendingSelect = null;
                            }
                        }
                        // Child counting runs here for every folder, off the main thread.
                        FileUtils2.countChildren(context, ci);
                        folders.add(ci);
                    }
                }
            }

            if (isStopped()) {
                return;
            }

            // Names are compared ignoring case, so folders B, a, c end up as a, B, c. A stop
            // before or after sorting returns with nothing added to loadedItems.
            Comparator<CachedImage> comparator = new Comparator<CachedImage>() {
                public int compareNames(CachedImage f1, CachedImage f2) {
                    return f1.file.getName().compareToIgnoreCase(f2.file.getName());
                }

                @Override
                public int compare(CachedImage object1, CachedImage object2) {
                    return this.compareNames(object1, object2);
                }
            };
            Collections.sort(fileItems, comparator);
            Collections.sort(folders, comparator);

            if (isStopped()) {
                return;
            }

            // Folders come first, then files.
            for (CachedImage ci : folders) {
                adapter.loadedItems.add(ci);
            }

            for (CachedImage ci : fileItems) {
                adapter.loadedItems.add(ci);
            }
        }

        @Override
        protected Void doInBackground(Void... p) {
            if (cancelled) {
                return null;
            }
            // listFiles returns null for an unreadable folder or an I/O error; that and an empty
            // folder skip collection, and the adapter is still installed with only its '..' entry,
            // if any.
            File[] files = null;
            try {
                files = adapter.directory.listFiles();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            if (files != null && files.length != 0) {
                if (cancelled) {
                    return null;
                }
                collectFiles(files);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A stopped task installs nothing, so a load from an earlier folder never replaces a
            // newer one.
            if (isStopped()) {
                return;
            }

            try {
                loadingBar.setVisibility(View.GONE);
                // Loaded items are appended after '..' on the main thread before the adapter
                // becomes the view's adapter.
                adapter.shownItems.addAll(adapter.loadedItems);
                if (listView != null) {
                    listView.setAdapter(adapter);
                } else {
                    gridView.setAdapter(adapter);
                }

                if (listView != null) {
                    // The list position is applied at once and again after 100 ms; a savedPosition
                    // of -1 becomes 0. The delayed run is skipped if the task was stopped in the
                    // meantime.
                    listView.setSelectionFromTop(savedPosition < 0 ? 0 : savedPosition, savedOffset);
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isStopped()) {
                                return;
                            }
                            listView.setSelectionFromTop(savedPosition < 0 ? 0 : savedPosition, savedOffset);
                            listView = null;
                        }
                    }, 100);
                } else {
                    // After 100 ms the grid selects the saved first position, and a nonzero offset
                    // is scrolled 50 ms later with smoothScrollBy, replaying the hidden height
                    // saveScrollState stored: a saved offset of 40 scrolls a further 40 pixels.
                    gridView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isStopped()) {
                                return;
                            }
                            gridView.setSelection(savedPosition < 0 ? 0 : savedPosition);
                            if (savedOffset != 0) {
                                gridView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        gridView.smoothScrollBy(savedOffset, 0);
                                    }
                                }, 50);
                            }
                        }
                    }, 100);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown for every load and hidden again in onPostExecute unless the task was stopped.
            loadingBar.setVisibility(View.VISIBLE);
        }
    }
}
