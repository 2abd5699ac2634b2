/*
 * Shows a full-screen dialog for browsing the device's folders and picking a file. The pick
 * reaches a ResultCallback as a one-element String array of the absolute path; the ok case sends
 * the shown folder instead, and closing without a choice sends null. open() stores the caller's
 * settings and shows the dialog, onCreate wires the views and calls refresh, and every later move
 * goes through loadDirectory, which swaps in a fresh list or grid adapter. Each adapter starts a
 * DirectoryLoadTask that lists and sorts the folder in the background and hands the entries to the
 * adapter on the main thread, where scroll states pushed on pathHistory are restored. A name
 * filter runs FilterTask over a snapshot of the shown entries to highlight and step through
 * matches, shortcut, path-bar and storage-volume controls offer direct jumps, and a media receiver
 * closes the dialog when storage goes away.
 */
package org.test.flashtest.editor.hex.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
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
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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
import java.io.FileFilter;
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
 * The inner tasks and adapters read and write this dialog's fields directly. Each task splits its
 * work into onPreExecute, doInBackground and onPostExecute, and only doInBackground stays away
 * from views and visibleItems.
 */
public class HexFileOpenDialog extends RoundCornerDialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    private final String logTag = "BrowserDialog";

    private Context context;
    /**
     * Top of navigation for isRootDirectory; it is "/" from the constructor, so no ".." entry and
     * no back-key step up are offered there.
     */
    private File rootFile;
    /**
     * Folder currently shown; loadDirectory replaces it on every move, and the ok case returns it.
     */
    private File currentFile;

    private PathNavigationView pathNavigation;
    private Spinner shortCutSpinner;
    private ShortCutAdapter shortCutAdapter;
    private ImageView shortCutButton;
    private Button cancelButton;
    private ImageButton mountListButton;
    private Spinner extFilterSpinner;
    private ListView listView;
    private GridView gridView;
    private DirectoryListAdapter listAdapter;
    private DirectoryGridAdapter gridAdapter;
    private ImageView filterIcon;
    private EditText filterEditText;
    private ViewGroup filterMoveLayout;

    /**
     * Lowercase suffix that DirectoryLoadTask matches with endsWith against lowercased file names;
     * empty means every file is listed. Folders pass either way.
     */
    private String extensionFilter = "";
    /**
     * Parallel lists copied in open(): the labels fill the extension spinner, and the extension at
     * the chosen label's index becomes extensionFilter.
     */
    private ArrayList filterLabels = new ArrayList();
    private ArrayList filterExtensions = new ArrayList();
    /**
     * Spinner index last applied; it starts at 0, so the spinner's first selection event changes
     * nothing.
     */
    private int selectedFilterIndex = 0;

    /**
     * True for the ListView, false for the GridView; set only in onCreate, it decides which view
     * and adapter every later step uses.
     */
    private boolean listMode;
    /**
     * Set by the first back press that reaches onBackPressed so that the second one closes;
     * refresh and the release of any other key clear it.
     */
    private boolean backPressedOnce;
    private LayoutInflater inflater;
    /**
     * Copied from settings; 1 picks the full-name row layout, and the value is also passed to
     * fillFileItem.
     */
    private int nameDisplayMode;
    /**
     * Bit 2 lets files be listed and returned, and bit 4 lets folders be listed; the default 14 (8
     * + 4 + 2) has both set, and open() always replaces it with the caller's flags.
     */
    private int selectionFlags = 14;
    private ResultCallback resultCallback;
    /**
     * Registered in onCreate and unregistered by whichever of onCancel or onStop runs first;
     * resetting it to null there keeps the other from unregistering it again.
     */
    private MediaEventReceiver mediaReceiver;

    private FileIcons fileIcons;
    /**
     * Stack of ScrollState entries, pushed when a subfolder is entered and popped when it is left
     * through ".." or the back key, so the parent list comes back where it was.
     */
    private Stack pathHistory;
    /**
     * First visible position and pixel offset that the next DirectoryLoadTask restores; -1, set by
     * resetSavedScroll, is read as position 0.
     */
    private int savedPosition = 0;
    private int savedOffset = 0;
    /**
     * Reused by saveScrollPosition for each getLocalVisibleRect call.
     */
    private Rect visibleRect = new Rect();
    /**
     * Index into matchPositions of the match last jumped to; -1 before any jump.
     */
    private int matchIndex = -1;
    /**
     * Folder to show first; it must be set before onCreate runs, as open() does, because onCreate
     * passes it to new File(String).
     */
    private String initialPath;
    private boolean lightTheme;
    private SystemDetailDialog detailDialog;
    private ResultCallback detailCallback;
    /**
     * Filter icon drawables: the active one while the filter box is open or after results arrive,
     * the idle one once it is closed.
     */
    private int filterActiveIcon;

    private int filterIdleIcon;
    /**
     * Lowercased query that the adapters' getView uses to highlight names; empty means no
     * highlighting.
     */
    private String filterText = "";
    /**
     * Positions in visibleItems whose name contains the query, in ascending order as FilterTask
     * found them.
     */
    private ArrayList matchPositions = new ArrayList();

    /**
     * Latest filter run; each new run and each folder load stops the previous one first.
     */
    private FilterTask filterTask;
    /**
     * highlightBackground paints the matched part of a name, and highlightTextColor colours the
     * folder that collectFiles marked.
     */
    private int highlightBackground = 0xFF8DFD73;
    private int highlightTextColor;

    /**
     * Sets only the context and the root; views and state are built in onCreate, which runs when
     * the dialog is shown.
     */
    public HexFileOpenDialog(Context context) {
        super(context);
        this.context = context;
        this.rootFile = new File("/");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hexeditor_fileopen);
        // Info icon variant 0, or 2 under a light theme, shown as the window's left icon; the
        // window feature must already have been requested, as open() does.
        int icon = DialogHelper.getInfoIcon(0);
        if (ThemeUtils.isLightTheme(getContext()))
            icon = DialogHelper.getInfoIcon(2);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, icon);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ViewerSettings settings = ViewerSettings.getInstance();
        // A browser view type of 0 selects list mode; any other value selects the grid.
        listMode = settings.selectBrowserViewType == 0;
        lightTheme = ThemeUtils.isLightTheme(context);
        if (!lightTheme)
            highlightTextColor = 0xFFC0AA2C;
        else
            highlightTextColor = 0xFFFF8000;
        int theme = lightTheme ? 2 : 0;
        filterActiveIcon = DialogHelper.getFilterCancelIcon(theme);
        filterIdleIcon = DialogHelper.getFilterIcon(theme);
        nameDisplayMode = settings.fileNameDisplayType;
        pathHistory = new Stack();

        shortCutSpinner = (Spinner) findViewById(R.id.shortCutSpinner);
        shortCutButton = (ImageView) findViewById(R.id.shortCutBtn);
        pathNavigation = (PathNavigationView) findViewById(R.id.currentDir);
        pathNavigation.setDarkMode(!lightTheme);
        cancelButton = (Button) findViewById(R.id.cancel);
        mountListButton = (ImageButton) findViewById(R.id.mountListBtn);
        extFilterSpinner = (Spinner) findViewById(R.id.extFilterSpn);
        listView = (ListView) findViewById(R.id.listview);
        gridView = (GridView) findViewById(R.id.gridview);
        filterIcon = (ImageView) findViewById(R.id.filterIv);
        filterMoveLayout = (ViewGroup) findViewById(R.id.filterMoveLayout);
        filterEditText = (EditText) findViewById(R.id.filterEd);

        filterIcon.setOnClickListener(this);
        filterMoveLayout.setOnClickListener(this);
        // The filter box and the match-stepping bar start hidden; the bar appears only once
        // FilterTask finds matches.
        filterEditText.setVisibility(View.GONE);
        filterMoveLayout.setVisibility(View.GONE);
        filterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String filter = s.toString();
                // A blank query or one shorter than 2 characters starts nothing, so "a" is ignored
                // and "ab" starts a search; clearing the box with setText("") also ends here and
                // does nothing.
                if (filter.trim().length() == 0 || filter.length() < 2)
                    return;
                // The previous run is stopped before the shared match state is reset, so its
                // onPostExecute cannot overwrite the new results.
                if (filterTask != null)
                    filterTask.stopTask();
                filterText = filter.toLowerCase();
                matchPositions.clear();
                matchIndex = -1;
                filterTask = new FilterTask(filterText);
                filterTask.startTask(new Void[0]);
            }
        });

        // A dialog keeps one cancel listener, so this one is replaced further down by
        // setOnCancelListener(this); the dialog's own onCancel also stops the filter task.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (filterTask != null)
                    filterTask.stopTask();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > -1) {
                    // getItem returns null for out-of-range positions.
                    CachedImage citem = (CachedImage) listAdapter.getItem(position);
                    // Entries whose file has vanished since the listing are ignored.
                    if (citem != null && citem.file.exists()) {
                        File file = citem.file;
                        // entryType encodes the entry kind: 1 is a file and 2 is a folder, including
                        // "..", as set in collectFiles and the adapter constructors.
                        int pathtype = citem.entryType;
                        if (pathtype == 2) {
                            // Resetting first means that, with an empty history, the position
                            // stays -1, which the load task reads as the top.
                            resetSavedScroll();
                            // For "..", the state saved when this folder was entered is restored;
                            // for any other folder the current one is pushed. Either way the old
                            // folder goes to loadDirectory as initialSelection, so it is marked if
                            // a folder of that name is listed.
                            if (citem.name.equals("..")) {
                                if (!pathHistory.isEmpty()) {
                                    ScrollState state = (ScrollState) pathHistory.pop();
                                    savedPosition = state.position;
                                    savedOffset = state.offset;
                                }
                            } else {
                                saveScrollPosition();
                            }
                            // Runs after the scroll fields are set; DirectoryLoadTask reads them
                            // later, in onPostExecute.
                            loadDirectory(file, currentFile);
                        } else if (pathtype == 1 && (selectionFlags & 2) == 2) {
                            String[] path = new String[1];
                            path[0] = file.getAbsolutePath();
                            resultCallback.run(path);
                            dismiss();
                        }
                    }
                }
            }
        });
        // Same handling as the list click, but reading the grid adapter.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > -1) {
                    CachedImage citem = (CachedImage) gridAdapter.getItem(position);
                    if (citem != null && citem.file.exists()) {
                        File file = citem.file;
                        int pathtype = citem.entryType;
                        if (pathtype == 2) {
                            resetSavedScroll();
                            if (citem.name.equals("..")) {
                                if (!pathHistory.isEmpty()) {
                                    ScrollState state = (ScrollState) pathHistory.pop();
                                    savedPosition = state.position;
                                    savedOffset = state.offset;
                                }
                            } else {
                                saveScrollPosition();
                            }
                            loadDirectory(file, currentFile);
                        } else if (pathtype == 1 && (selectionFlags & 2) == 2) {
                            String[] path = new String[1];
                            path[0] = file.getAbsolutePath();
                            resultCallback.run(path);
                            dismiss();
                        }
                    }
                }
            }
        });
        // Only the view for the current mode stays visible.
        if (listMode)
            gridView.setVisibility(View.GONE);
        else
            listView.setVisibility(View.GONE);

        this.setOnCancelListener(this);
        cancelButton.setOnClickListener(this);
        mountListButton.setOnClickListener(this);
        shortCutButton.setOnClickListener(this);

        // The extension spinner appears only when open() got both lists non-empty; otherwise it is
        // made invisible and still keeps its space in the layout.
        if (filterLabels.size() != 0 && filterExtensions.size() != 0) {
            ArrayAdapter sadapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, filterLabels);
            sadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            extFilterSpinner.setAdapter(sadapter);
            extFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing a new position copies the extension at that index and reloads the
                    // folder. For example, with extensions ["", ".txt"], picking 1 lists folders
                    // plus files ending in .txt.
                    if (position == -1)
                        return;
                    else if (position == selectedFilterIndex) // same index selected
                        return;
                    else if (position < 0 || position >= filterExtensions.size())
                        return;
                    else {
                        selectedFilterIndex = position;
                        extensionFilter = (String) filterExtensions.get(position);
                        refresh();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // extensionFilter stays empty until the user picks another entry, whatever
            // filterExtensions holds at index 0.
            extensionFilter = "";
        } else {
            extFilterSpinner.setVisibility(View.INVISIBLE);
        }

        // Falls back to the external storage folder when the starting path is missing or is not a
        // folder.
        currentFile = new File(initialPath);
        if (!currentFile.exists() || !currentFile.isDirectory())
            currentFile = Environment.getExternalStorageDirectory();

        mediaReceiver = new MediaEventReceiver();
        // Below TIRAMISU the two-argument registerReceiver is used; from TIRAMISU on, the overload
        // taking an export flag is called with RECEIVER_EXPORTED.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mediaReceiver, mediaReceiver.buildIntentFilter());
        } else {
            context.registerReceiver(mediaReceiver, mediaReceiver.buildIntentFilter(), Context.RECEIVER_EXPORTED);
        }

        // inflater and fileIcons must exist before refresh, because both adapters' getView uses
        // them.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fileIcons = FileIcons.create(context);
        highlightTextColor = lightTheme ? 0xFFFF8000 : 0xFFC0AA2C;
        // Shortcuts are filled before the first refresh because loadDirectory ends in
        // updateShortCutSelection, which reads shortCutAdapter.
        populateShortCuts();
        setupPathNavigation();
        refresh();
    }

    /**
     * Builds the shortcut list with internal storage first, then at most one other storage volume
     * that is a folder and differs from internal storage, then "/". It therefore starts with two
     * or three fixed entries, after which updateShortCutSelection may append one folder entry.
     */
    private void populateShortCuts() {
        int theme = lightTheme ? 2 : 0;
        shortCutAdapter = new ShortCutAdapter(getContext(), 3, true);
        shortCutSpinner.setAdapter(shortCutAdapter);
        ArrayList<ShortCutItem> shortcuts = new ArrayList();
        ShortCutItem item;
        File ext = Environment.getExternalStorageDirectory();
        item = new ShortCutItem(ShortCutItem.StorageType.INNER_STORAGE, ext.getName(), ext.getAbsolutePath(), DialogHelper.getPhoneIcon72(theme));
        shortcuts.add(item);

        if (ViewerSettings.storageVolumes.size() > 0) {
            for (File it : (Vector<File>) ViewerSettings.storageVolumes) {
                if (FileUtils2.isSameFile(it, ext)) {
                    continue;
                }
                if (it.isDirectory()) {
                    item = new ShortCutItem(ShortCutItem.StorageType.EXTERNAL_STORAGE, it.getName(), it.getAbsolutePath(), DialogHelper.getSdStorageIcon(theme));
                    shortcuts.add(item);
                    break;
                }
            }
        }
        File root = new File("/");
        item = new ShortCutItem(ShortCutItem.StorageType.SYSTEM_ROOT, "Root", root.getAbsolutePath(), DialogHelper.getDataUsageIcon(theme));
        shortcuts.add(item);
        shortCutAdapter.setItems(shortcuts);
        if (shortcuts.size() > 0)
            shortCutSpinner.setSelection(0);
        shortcuts.clear();

        shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Only react once a position has been stored in the tag
                Object tag = shortCutSpinner.getTag();
                if (tag != null && tag instanceof Integer) {
                    // updateShortCutSelection stores the position in the tag before calling
                    // setSelection, so the event that selection fires matches the tag and returns
                    // here; only a position the user picks differs. The setSelection(0) above runs
                    // before any tag is set, so it is ignored too.
                    if (((Integer) tag) == position) {
                        return;
                    }
                    ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(position);
                    if (item != null) {
                        ShortCutItem.StorageType sortcutType = item.storageType;
                        if (sortcutType == ShortCutItem.StorageType.INNER_STORAGE) {
                            Toasts.showResToastDuration(getContext(), R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
                        } else if (sortcutType == ShortCutItem.StorageType.EXTERNAL_STORAGE) {
                            Toasts.showResToastDuration(getContext(), R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
                        }
                        File folder = new File(item.path);
                        // An unreadable target leaves the current folder in place; passing null as
                        // initialSelection means nothing is marked.
                        if (folder.canRead()) {
                            resetSavedScroll();
                            loadDirectory(folder, null);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Reloads the current folder, for example after the extension filter changes, and re-arms the
     * two-press back close.
     */
    private void refresh() {
        backPressedOnce = false;
        loadDirectory(currentFile, null);
    }

    /**
     * -1 means no saved position; DirectoryLoadTask turns it into 0, and an offset of 0 into no
     * shift.
     */
    private void resetSavedScroll() {
        this.savedPosition = -1;
        this.savedOffset = 0;
    }

    private void setupPathNavigation() {
        pathNavigation.setOnPathClickListener((path, index) -> onPathClicked(path, index));
    }

    /**
     * Records how the current folder is scrolled. In the list, a first visible row 12 with a top
     * of -40 is later restored by setSelectionFromTop(12, -40). In the grid, the first visible
     * cell and the pixels of it hidden above (say 40) are later replayed by setSelection(12) and
     * smoothScrollBy(40, 0).
     */
    private void saveScrollPosition() {
        if (listMode) {
            int firstVisible = listView.getFirstVisiblePosition();
            View firstItem = listView.getChildAt(0);
            int offset = (firstItem != null) ? firstItem.getTop() : 0;
            pathHistory.push(new ScrollState(firstVisible, offset));
        } else {
            int firstIndex = gridView.getFirstVisiblePosition();
            int offset = 0;
            View firstView = gridView.getChildAt(0);
            if (firstView != null) {
                firstView.getLocalVisibleRect(visibleRect);
                offset = visibleRect.top;
                pathHistory.push(new ScrollState(firstIndex, offset));
            } else {
                pathHistory.push(new ScrollState(firstIndex, 0));
            }
        }
    }

    /**
     * Fields are filled before show() because show() runs onCreate, which reads initialPath and
     * both filter lists. FEATURE_LEFT_ICON is requested first because a window feature must be
     * requested before content is set. The caller's flags replace the default 14.
     */
    public static HexFileOpenDialog open(Context context, String title, String initialPath, int selectFlags, ArrayList filterLabels, ArrayList filterExtensions, ResultCallback callback) {
        HexFileOpenDialog dialog = new HexFileOpenDialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.initialPath = initialPath;
        dialog.resultCallback = callback;
        dialog.setTitle(title);
        dialog.setSelectionFlags(selectFlags);
        if (filterLabels != null)
            dialog.filterLabels.addAll(filterLabels);
        if (filterExtensions != null)
            dialog.filterExtensions.addAll(filterExtensions);
        dialog.show();
        return dialog;
    }


    /**
     * Created lazily, once. The callback value -1 means "/", and any other value is an index into
     * storageVolumes. An index out of range, or one whose folder no longer exists, does nothing.
     */
    private void setupDetailDialog() {
        if (detailDialog != null)
            return;
        if (detailCallback == null) {
            detailCallback = new ResultCallback() {
                public void handleSelection(Integer selection) {
                    if (selection == null)
                        return;
                    try {
                        File folder = null;
                        if (selection == -1) {
                            folder = new File("/");
                        } else if (selection < ViewerSettings.storageVolumes.size()) {
                            folder = (File) ViewerSettings.storageVolumes.get(selection);
                        }
                        if (folder != null && folder.exists() && folder.isDirectory()) {
                            resetSavedScroll();
                            loadDirectory(folder, null);
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }

                @Override
                public void run(Object param) {
                    handleSelection((Integer) param);
                }
            };
        }
        // The left-icon feature is requested right after construction, before this dialog is first
        // shown.
        detailDialog = new SystemDetailDialog(context, null, detailCallback);
        detailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    /**
     * Points the shortcut spinner at the shown folder and updates the path bar; a path that is not
     * a folder changes nothing. A folder matching a shortcut path selects that entry; any other
     * folder becomes one NORMAL_FOLDER entry at the end that replaces an earlier one, e.g.
     * [Internal, Root, A] becomes [Internal, Root, B].
     */
    private void updateShortCutSelection(File currentFolder) {
        int theme = lightTheme ? 2 : 0;
        if (currentFolder.isDirectory()) {
            int position = -1;
            for (int i = 0; i < shortCutAdapter.getCount(); i++) {
                ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(i);
                if (FileUtils2.isSameFilePath(currentFolder.getAbsolutePath(), item.path)) {
                    position = i;
                    break;
                }
            }
            if (position >= 0) {
                // The tag is set before setSelection so that the spinner listener ignores the
                // resulting event.
                shortCutSpinner.setTag(position);
                shortCutSpinner.setSelection(position);
            } else {
                ShortCutItem lastItem = (ShortCutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
                if (lastItem.storageType == ShortCutItem.StorageType.NORMAL_FOLDER) {
                    shortCutAdapter.getItems().remove(lastItem);
                }
                ShortCutItem item = new ShortCutItem(ShortCutItem.StorageType.NORMAL_FOLDER, currentFolder.getName(), currentFolder.getAbsolutePath(), DialogHelper.getFolderIcon(theme), rootFile);
                shortCutAdapter.addItem(item);
                position = shortCutAdapter.getCount() - 1;
                shortCutSpinner.setTag(position);
                shortCutSpinner.setSelection(position);
            }
            pathNavigation.setText(currentFolder.getAbsolutePath());
        }
    }

    /**
     * rootFile is "/" from the constructor and is not reassigned, so the equals test decides; for
     * example, the parent of "/storage" equals it. The other branch accepts the external storage
     * path, its form with or without a leading /mnt, and "//", e.g. "/mnt/sdcard" also accepts
     * "/sdcard".
     */
    private boolean isRootDirectory(File directory) {
        String path = directory.getAbsolutePath();
        // An empty path is never treated as root.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (rootFile != null) {
            return directory.equals(rootFile);
        } else {
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String rtmp;
            if (rootPath.startsWith("/mnt/"))
                rtmp = rootPath.substring(4);
            else
                rtmp = "/mnt/" + rootPath;
            return path.equals(rootPath) || path.equals(rtmp) || path.equals("//");
        }
    }

    /**
     * The path bar passes the clicked path here; trailing separators are trimmed and a leading "/"
     * added, so "storage/emulated/" becomes "/storage/emulated". The scroll history is left
     * untouched, and the old folder is passed so it is marked if a folder of its name is listed in
     * the target.
     */
    private void onPathClicked(String path, int index) {
        String p = StringUtils.trimTrailingChar(path, File.separatorChar);
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        resetSavedScroll();
        File aFolder = new File(p);
        loadDirectory(aFolder, currentFile);
    }

    /**
     * Every move ends here. It clears the filter matches and hides the match bar, stops the old
     * adapter's load, and sets a new adapter whose constructor starts the background listing, so
     * the view shows only ".." until the load finishes. initialSelection, when non-null, is the
     * folder to mark in the new list.
     */
    private void loadDirectory(File folder, File initialSelection) {
        // Cleared first so that the new adapter's getView draws names without a highlight.
        filterText = "";
        if (filterTask != null)
            filterTask.stopTask();
        matchPositions.clear();
        matchIndex = -1;
        filterMoveLayout.setVisibility(View.GONE);
        currentFile = folder;
        if (listMode) {
            if (listAdapter != null)
                listAdapter.cancelLoading();
            listAdapter = new DirectoryListAdapter(currentFile, initialSelection);
            listView.setAdapter(listAdapter);
        } else {
            if (gridAdapter != null)
                gridAdapter.cancelLoading();
            gridAdapter = new DirectoryGridAdapter(currentFile, initialSelection);
            gridView.setAdapter(gridAdapter);
        }
        updateShortCutSelection(currentFile);
    }

    /**
     * Lists "/" (value -1) and each readable storage volume (value = its index in storageVolumes)
     * in the lazily created detail dialog, whose callback turns the value back into a folder. Does
     * nothing while no volumes are known.
     */
    public void showMountList() {
        if (ViewerSettings.storageVolumes.size() == 0)
            return;
        setupDetailDialog();

        int theme = lightTheme ? 2 : 0;
        BitmapDrawable rootIcon = null;
        BitmapDrawable phoneIcon = null;
        BitmapDrawable sdcardIcon = null;
        try {
            rootIcon = (BitmapDrawable) context.getResources().getDrawable(DialogHelper.getDataUsageIcon(theme));
            phoneIcon = (BitmapDrawable) context.getResources().getDrawable(DialogHelper.getPhoneIcon72(theme));
            sdcardIcon = (BitmapDrawable) context.getResources().getDrawable(DialogHelper.getSdStorageIcon(theme));
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        ArrayList<ListItem> items = new ArrayList();
        for (int i = 0; i < ViewerSettings.storageVolumes.size(); i++) {
            // The "/" entry is added once, before volume 0, and only when "/" is readable.
            if (i == 0) {
                File root = new File("/");
                if (root.exists() && root.canRead()) {
                    SpannableStringBuilder name = new SpannableStringBuilder("/");
                    ListItem item = new ListItem(name, -1, rootIcon, null);
                    items.add(item);
                }
            }
            // A missing or unreadable volume is left out but keeps its index, so values can skip
            // numbers: volumes [A, gone, C] give values 0 and 2.
            File fit = (File) ViewerSettings.storageVolumes.get(i);
            if (fit.exists() && fit.canRead()) {
                BitmapDrawable icon;
                // The volume that is the external storage directory gets the phone icon and the
                // others the SD icon; either may be null if loading it failed.
                if (FileUtils2.isSameCanonicalPath(Environment.getExternalStorageDirectory(), fit)) {
                    icon = phoneIcon;
                } else {
                    icon = sdcardIcon;
                }
                int p1 = fit.getName().length();
                // Two lines: the folder name, then its absolute path.
                SpannableStringBuilder name = new SpannableStringBuilder(fit.getName() + "\n" + fit.getAbsolutePath());
                ListItem item = new ListItem(name, i, icon, null);
                items.add(item);
            }
        }
        detailDialog.setCallback(detailCallback);
        detailDialog.setItems(items);
        detailDialog.setTag(null);
        detailDialog.scrollToTop();
        detailDialog.show();
    }

    /**
     * Applies to later folder loads and clicks; see selectionFlags for the bits.
     */
    public void setSelectionFlags(int selectionFlags) {
        this.selectionFlags = selectionFlags;
    }

    @Override
    public void onBackPressed() {
        // The first press only shows a hint. A second press, with no other key released in
        // between, runs the default handling, which cancels the dialog and so reaches onCancel.
        if (!backPressedOnce) {
            backPressedOnce = true;
            Toasts.showResToastDuration(context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reports null to the caller and releases the filter task and the media receiver. dismiss()
     * alone does not come here, which is why onStop also unregisters the receiver.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (filterTask != null)
            filterTask.stopTask();
        resultCallback.run(null);
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filterIv:
                // Closing the filter hides the box, the match bar and the keyboard, stops any run,
                // empties the text and the matches, and redraws so the highlights vanish.
                // setText("") fires afterTextChanged, which ignores an empty query.
                if (filterEditText.getVisibility() == View.VISIBLE) {
                    filterEditText.setVisibility(View.GONE);
                    filterMoveLayout.setVisibility(View.GONE);
                    KeyboardUtils.hideKeyboardForView(context, filterEditText);
                    if (filterTask != null) {
                        filterTask.stopTask();
                    }
                    filterEditText.setText("");
                    filterText = "";
                    matchIndex = -1;
                    matchPositions.clear();
                    filterIcon.setImageResource(filterIdleIcon);
                    if (listMode) {
                        listAdapter.notifyDataSetChanged();
                    } else {
                        gridAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Opening the filter shows the box with the keyboard; a search starts once two
                    // characters are typed.
                    filterEditText.setVisibility(View.VISIBLE);
                    KeyboardUtils.showKeyboard(context, filterEditText, true);
                    filterEditText.setText("");
                    filterText = "";
                    matchIndex = -1;
                    matchPositions.clear();
                    filterIcon.setImageResource(filterActiveIcon);
                }
                break;
            case R.id.shortCutBtn:
                // Skipped when the owning context is gone or the dialog is not showing; a failure
                // while opening the spinner is logged.
                if (ActivityUtils.isContextGone(context)) {
                    return;
                }
                if (isShowing()) {
                    try {
                        shortCutSpinner.performClick();
                    } catch (Exception e) {
                        AppLog.logErrorWithThrowable(logTag, "Error performing spinner click", e);
                    }
                }
                break;
            case R.id.cancel:
                // The caller gets null, the same as on cancel.
                resultCallback.run(null);
                dismiss();
                break;
            case R.id.ok:
                // Returns the shown folder rather than a file.
                String[] paths = new String[1];
                paths[0] = currentFile.getAbsolutePath();
                resultCallback.run(paths);
                dismiss();
                break;
            case R.id.mountListBtn:
                // Mounts are refreshed before the list is built from storageVolumes.
                StorageHelper.refreshMounts();
                showMountList();
                break;

            case R.id.filterMoveLayout:
                // Steps to the next match and wraps: with 3 matches, index 2 becomes 0. With no
                // matches the index becomes 0, but the bounds test fails and nothing moves.
                if(++matchIndex >= matchPositions.size()) {
                    matchIndex = 0;
                }
                if(matchIndex >= 0 && matchIndex < matchPositions.size()) {
                    try {
                        if (listMode) {
                            listView.setSelection((Integer) matchPositions.get(matchIndex));
                        } else {
                            gridView.setSelection((Integer) matchPositions.get(matchIndex));
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back below the root goes to the parent instead of closing, marking the folder just left.
        // The scroll fields are set after loadDirectory but still in time, because the load task
        // reads them only in onPostExecute. At the root the event is left to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean isRoot = isRootDirectory(currentFile);
            if (!isRoot) {
                loadDirectory(currentFile.getParentFile(), currentFile);
                resetSavedScroll();
                if (!pathHistory.isEmpty()) {
                    ScrollState state = (ScrollState) pathHistory.pop();
                    savedPosition = state.position;
                    savedOffset = state.offset;
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing any key other than back re-arms the two-press close.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            backPressedOnce = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onStop() {
        // Runs when the dialog stops showing, including after dismiss(). It unregisters the
        // receiver if onCancel has not already done so and empties the shown lists; any error is
        // logged.
        super.onStop();
        try {
            if (mediaReceiver != null) {
                context.unregisterReceiver(mediaReceiver);
                mediaReceiver = null;
            }
            if (listAdapter != null) {
                if (listAdapter.visibleItems != null)
                    listAdapter.visibleItems.clear();
            }
            if (gridAdapter != null) {
                if (gridAdapter.visibleItems != null)
                    gridAdapter.visibleItems.clear();
                gridAdapter.visibleItems.clear();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Closes the dialog when storage goes away while it is shown.
     */
    private class MediaEventReceiver extends BroadcastReceiver {

        public MediaEventReceiver() {
        }

        /**
         * The four media actions carry a file: data URI, so the filter needs the "file" scheme to
         * match them.
         */
        public IntentFilter buildIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            filter.addDataScheme("file");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebug("BrowserDialog", "Received MEDIA event: " + intent);
            // Does nothing while the dialog is hidden or while an owning activity is finishing;
            // otherwise it reports null and dismisses, and a failed dismiss is logged.
            if (isShowing()) {
                if (HexFileOpenDialog.this.context != null && HexFileOpenDialog.this.context instanceof Activity) {
                    Activity activity = (Activity) HexFileOpenDialog.this.context;
                    if (activity.isFinishing())
                        return;
                }
                resultCallback.run(null);
                try {
                    dismiss();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }

    }


    /**
     * Finds which shown entries contain the query. onPreExecute copies visibleItems on the main
     * thread and doInBackground scans the copy. onPostExecute publishes the positions to
     * matchPositions, redraws so the highlights appear, and moves the view to the first match.
     */
    private class FilterTask extends CommonTask<Void, Void, Void> {
        private boolean stopped = false;
        private int firstMatchPosition = -1;
        private String filterQuery;
        /**
         * A copy taken in onPreExecute, so the scan never reads the adapter's own list while
         * DirectoryLoadTask appends to it.
         */
        private ArrayList<CachedImage> snapshotItems = new ArrayList<CachedImage>();
        private ArrayList<Integer> foundPositions = new ArrayList<Integer>();

        public FilterTask(String query) {
            this.filterQuery = query;
        }

        private boolean isStopped() {
            return stopped || isCancelled();
        }

        /**
         * Once stopped, the scan loop quits at its next item and onPostExecute publishes nothing.
         */
        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listMode) {
                if (listAdapter != null && listAdapter.visibleItems != null)
                    snapshotItems.addAll(listAdapter.visibleItems);
            } else {
                if (gridAdapter != null && gridAdapter.visibleItems != null)
                    snapshotItems.addAll(gridAdapter.visibleItems);
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            if (isStopped()) {
                return null;
            }
            try {
                for (int i = 0; i < snapshotItems.size(); i++) {
                    if (isStopped()) {
                        return null;
                    }
                    CachedImage item = snapshotItems.get(i);
                    String name = item.name.toLowerCase();
                    // Matching uses the raw name, lowercased like the query. Positions are indexes
                    // in visibleItems, so ".." at index 0 can match as well.
                    if (name.contains(filterQuery)) {
                        if (firstMatchPosition == -1) {
                            firstMatchPosition = i;
                        }
                        foundPositions.add(i);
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
            // A run stopped after its scan publishes nothing, so an older run never replaces newer
            // results.
            if (isStopped()) {
                return;
            }
            matchPositions.clear();
            matchPositions.addAll(foundPositions);
            matchIndex = -1;
            filterIcon.setImageResource(filterActiveIcon);
            if (matchPositions.size() > 0) {
                filterMoveLayout.setVisibility(View.VISIBLE);
            }
            if (listMode) {
                listAdapter.notifyDataSetChanged();
                // Position the first match if possible
                if (firstMatchPosition >= 0) {
                    // matchIndex becomes 0 when the view moves to the first match, so the first
                    // tap on the match bar goes to the second: with matches [2, 5, 9], 2 is shown
                    // first and the tap moves to 5.
                    matchIndex = 0;
                    // The jump is posted 100 ms later, after notifyDataSetChanged has been handed
                    // to the view.
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listView.setSelection(firstMatchPosition);
                        }
                    }, 100);
                }
            } else {
                gridAdapter.notifyDataSetChanged();
                if (firstMatchPosition >= 0) {
                    matchIndex = 0;
                    gridView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gridView.setSelection(firstMatchPosition);
                        }
                    }, 100);
                }
            }
        }
    }

    /**
     * Lists adapter.currentDir and appends the sorted entries to that adapter. collectFiles fills
     * pendingItems in doInBackground; onPostExecute moves them into visibleItems, sets the adapter
     * again and restores the saved scroll. Each instance serves one adapter and either the list or
     * the grid, depending on which constructor ran.
     */
    private class DirectoryLoadTask extends CommonTask<Void, Void, Void> {

        private boolean stopped = false;
        private ListView listView;
        private GridView gridView;
        FileBrowserAdapter adapter;

        public DirectoryLoadTask(ListView listView, HexFileOpenDialog.FileBrowserAdapter adapter) {
            this.listView = listView;
            this.adapter = adapter;
        }

        private boolean isStopped() {
            return stopped || isCancelled();
        }

        /**
         * Keeps files only when selectionFlags has bit 2 and folders only when it has bit 4, sorts
         * each group by name ignoring case, and appends folders first, then files. For example,
         * [b.txt, Docs, a.txt, apps] becomes [apps, Docs, a.txt, b.txt]. Entries that are neither
         * a file nor a folder are dropped, and a stop during the work leaves pendingItems empty.
         */
        public void collectFiles(File[] list) {
            CachedImage item;
            List<CachedImage> filesList = new ArrayList();
            List<CachedImage> foldersList = new ArrayList();
            for (File file : list) {
                if (file.isFile()) {
                    if ((selectionFlags & 2) == 2) {
                        item = new CachedImage(file);
                        item.entryType = 1;
                        filesList.add(item);
                    }
                } else if (file.isDirectory()) {
                    if ((selectionFlags & 4) == 4) {
                        item = new CachedImage(file);
                        item.entryType = 2;
                        // The folder we came back from is marked highlighted so the view draws it in
                        // the highlight colour. selectedFile is cleared so only the first folder
                        // with that name is marked.
                        if (adapter.selectedFile != null && !adapter.selectedIsFile && adapter.selectedFile.getName().equals(item.name)) {
                            item.highlighted = true;
                            adapter.selectedFile = null;
                        }
                        FileUtils2.countChildren(context, item);
                        foldersList.add(item);
                    }
                }
            }
            if (isStopped()) {
                return;
            }
            // Compares the File's own name, not the display name.
            Comparator<CachedImage> comparator = new Comparator<CachedImage>() {
                public int compareByName(CachedImage a, CachedImage b) {
                    return a.file.getName().compareToIgnoreCase(b.file.getName());
                }

                @Override
                public int compare(CachedImage a, CachedImage b) {
                    return compareByName(a, b);
                }
            };
            Collections.sort(filesList, comparator);
            Collections.sort(foldersList, comparator);
            if (isStopped()) {
                return;
            }
            for (CachedImage it : foldersList) {
                adapter.pendingItems.add(it);
            }
            for (CachedImage it : filesList) {
                adapter.pendingItems.add(it);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(false);
            }
        }

        public DirectoryLoadTask(GridView gridView, HexFileOpenDialog.FileBrowserAdapter adapter) {
            this.gridView = gridView;
            this.adapter = adapter;
        }

        @Override
        protected Void doInBackground(Void... args) {
            // listFiles returns null for a folder it cannot read. That, an empty folder or an
            // exception leaves only what the adapter already holds, such as "..".
            if (stopped)
                return null;

            File[] list;
            try {
                if (TextUtils.isEmpty(extensionFilter)) {
                    list = adapter.currentDir.listFiles();
                } else {
                    // With an extension filter, folders always pass and files must end in it after
                    // lowercasing, so ".txt" keeps "NOTE.TXT".
                    list = adapter.currentDir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            if (pathname.isDirectory())
                                return true;
                            return pathname.isFile() && pathname.getName().toLowerCase().endsWith(extensionFilter);
                        }
                    });
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
                list = null;
            }
            if (list != null && list.length != 0) {
                if (stopped)
                    return null;
                collectFiles(list);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread, appending after the ".." entry and restoring savedPosition
            // and savedOffset from the dialog.
            if (isStopped()) {
                return;
            }
            // The loaded entries reach visibleItems in this one addAll, so the view never shows a
            // half-built list.
            adapter.visibleItems.addAll(adapter.pendingItems);
            if (listView != null) {
                listView.setAdapter(adapter);
            } else {
                gridView.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
            if (listView != null) {
                // The list position is applied now and again 100 ms later, unless the task was
                // stopped in between.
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
                // The grid jumps to the saved cell after 100 ms and, when a pixel offset was
                // saved, scrolls by that offset 50 ms later.
                gridView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (HexFileOpenDialog.DirectoryLoadTask.this.isStopped()) {
                            return;
                        }
                        gridView.setSelection((HexFileOpenDialog.this.savedPosition < 0 ? 0 : HexFileOpenDialog.this.savedPosition));
                        if(HexFileOpenDialog.this.savedOffset != 0) {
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
        }
    }

    /**
     * List adapter for one folder. The constructor records the folder and the folder to mark, adds
     * ".." below the root and starts its DirectoryLoadTask. A missing path or one that is not a
     * folder leaves the list empty with no task.
     */
    private class DirectoryListAdapter extends FileBrowserAdapter {
        private DirectoryLoadTask loadTask;
        private ImageView iconView;
        private TextView nameView;
        private TextView sizeView;
        private TextView infoView;

        public DirectoryListAdapter(File currentDir, File selectedFile) {
            // selectedIsFile keeps collectFiles from marking a folder that merely shares a file's
            // name.
            if (selectedFile != null)
                selectedIsFile = selectedFile.isFile();
            // visibleItems backs the view, and the load task fills pendingItems before it is
            // copied across.
            visibleItems = new ArrayList(150);
            pendingItems = new ArrayList(150);
            AppLog.logWtf(logTag, "showDirectory( " + currentDir + " )");
            this.currentDir = currentDir;
            this.selectedFile = selectedFile;
            if (!currentDir.exists()) {
                AppLog.logTrace(logTag, "Attepted traversing to non-existing path: " + currentDir);
                return;
            }
            if (!this.currentDir.isDirectory()) {
                AppLog.logTrace(logTag, "Attempted traversing to non-directory path: " + currentDir);
                return;
            }

            // The ".." entry always sits at index 0 below the root. It is marked filled so getView
            // does not refill it through fillFileItem.
            if (!isRootDirectory(this.currentDir)) {
                CachedImage image = new CachedImage(this.currentDir.getParentFile(), 2, 0, true, "..");
                image.filled = true;
                visibleItems.add(image);
            }

            loadTask = new DirectoryLoadTask(listView, this);
            loadTask.startTask(new Void[]{null});
        }

        /**
         * Stops this adapter's load so that its onPostExecute does not fill or re-set an adapter
         * that has been replaced; with no task started this does nothing.
         */
        public void cancelLoading() {
            if (loadTask != null) {
                loadTask.stopTask();
            }
        }

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Object getItem(int position) {
            if (visibleItems == null || position < 0 || position >= visibleItems.size())
                return null;
            return visibleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows, then draws the name with the filter match highlighted and sets the
         * row up for a file, a folder or anything else.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout layout;
            if (convertView == null) {
                // nameDisplayMode 1 uses the layout that shows the full name.
                int res = nameDisplayMode == 1 ? R.layout.file_browser_item_fullname : R.layout.file_browser_item;
                layout = (RelativeLayout) inflater.inflate(res, parent, false);
            } else
                layout = (RelativeLayout) convertView;
            CachedImage item = (CachedImage) getItem(position);
            if (item != null) {
                // Items are filled on first display; ".." is marked filled in advance.
                if (!item.filled)
                    FileUtils2.fillFileItem(context, item, true, nameDisplayMode);
                iconView = (ImageView) layout.findViewById(R.id.file_icon);
                sizeView = (TextView) layout.findViewById(R.id.file_size);
                nameView = (TextView) layout.findViewById(R.id.file_name);
                infoView = (TextView) layout.findViewById(R.id.file_info);
                // The colours of the first inflated name view are kept so that recycled rows are
                // reset after showing a folder in the highlight colour.
                if (defaultTextColors == null) {
                    defaultTextColors = nameView.getTextColors();
                }

                // Highlight the part of the name that matches the filter
                int start = -1;
                if(StringUtils.isNotEmpty(filterText)) {
                    // Example: displayName "Report.TXT" with filterText "txt" gives start 7 and
                    // end 10, so those three characters get both spans.
                    start = item.displayName.toLowerCase().indexOf(filterText);
                }
                if(start >= 0) {
                    int end = start + filterText.length();
                    SpannableStringBuilder name = new SpannableStringBuilder(item.displayName);
                    name.setSpan(new BackgroundColorSpan(highlightBackground), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    name.setSpan(new ForegroundColorSpan(0xFF000000), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nameView.setText(name);
                } else {
                    nameView.setText(item.displayName);
                }
                nameView.setTextColor(defaultTextColors);
                // Files show a subtitle and a title; folders show only the title and take
                // highlightTextColor when collectFiles marked them.
                if (item.entryType == 1) {
                    sizeView.setText(item.subtitle);
                    sizeView.setVisibility(View.VISIBLE);
                    infoView.setText(item.title);
                    infoView.setVisibility(View.VISIBLE);
                    fileIcons.showIcon(iconView, item.fileType);

                } else if (item.entryType == 2) {
                    iconView.setImageDrawable(fileIcons.folderIcon);
                    infoView.setText(item.title);
                    infoView.setVisibility(View.VISIBLE);
                    sizeView.setVisibility(View.INVISIBLE);
                    if (item.highlighted)
                        nameView.setTextColor(highlightTextColor);
                } else {
                    iconView.setImageDrawable(fileIcons.unknownIcon);
                    sizeView.setVisibility(View.INVISIBLE);
                    infoView.setVisibility(View.INVISIBLE);
                }
            }
            return layout;
        }
    }

    /**
     * Grid counterpart of the list adapter, with the same setup, loading and highlight rules; its
     * cells show only an icon and the name, and the check mark is always hidden.
     */
    private class DirectoryGridAdapter extends FileBrowserAdapter {
        private DirectoryLoadTask loadTask;
        private ImageView iconView;
        private ImageView checkView;
        private TextView nameView;

        public DirectoryGridAdapter(File currentDir, File selectedFile) {
            if (selectedFile != null)
                selectedIsFile = selectedFile.isFile();
            visibleItems = new ArrayList(150);
            pendingItems = new ArrayList(150);
            AppLog.logWtf(logTag, "showDirectory( " + currentDir + " )");
            this.currentDir = currentDir;
            this.selectedFile = selectedFile;
            if (!currentDir.exists()) {
                AppLog.logTrace(logTag, "Attepted traversing to non-existing path: " + currentDir);
                return;
            }
            if (!this.currentDir.isDirectory()) {
                AppLog.logTrace(logTag, "Attempted traversing to non-directory path: " + currentDir);
                return;
            }
            // As in the list adapter, ".." is the first entry below the root.
            if (!isRootDirectory(this.currentDir)) {
                CachedImage image = new CachedImage(this.currentDir.getParentFile(), 2, 0, true, "..");
                image.filled = true;
                visibleItems.add(image);
            }

            loadTask = new DirectoryLoadTask(gridView, this);
            loadTask.startTask(new Void[]{null});
        }

        public void cancelLoading() {
            if (loadTask != null) {
                loadTask.stopTask();
            }
        }

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Object getItem(int position) {
            if (visibleItems == null || position < 0 || position >= visibleItems.size())
                return null;
            return visibleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout layout;
            if (convertView == null)
                layout = (RelativeLayout) inflater.inflate(R.layout.file_browser_grid_item, parent, false);
            else
                layout = (RelativeLayout) convertView;
            CachedImage item = (CachedImage) getItem(position);
            if (item != null) {
                if (!item.filled)
                    FileUtils2.fillFileItem(context, item, false, nameDisplayMode);
                iconView = (ImageView) layout.findViewById(R.id.folderIcon);
                nameView = (TextView) layout.findViewById(R.id.folderName);
                checkView = (ImageView) layout.findViewById(R.id.file_selchk);
                if (defaultTextColors == null) {
                    defaultTextColors = nameView.getTextColors();
                }

                int start = -1;
                if(StringUtils.isNotEmpty(filterText)) {
                    start = item.displayName.toLowerCase().indexOf(filterText);
                }

                if(start >= 0) {
                    int end = start + filterText.length();
                    SpannableStringBuilder name = new SpannableStringBuilder(item.displayName);
                    name.setSpan(new BackgroundColorSpan(highlightBackground), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    name.setSpan(new ForegroundColorSpan(0xFF000000), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nameView.setText(name);
                } else {
                    nameView.setText(item.displayName);
                }
                nameView.setTextColor(defaultTextColors);
                if (item.entryType == 1) {
                    fileIcons.showIcon(iconView, item.fileType);
                } else if (item.entryType == 2) {
                    iconView.setImageDrawable(fileIcons.folderIcon);
                    if (item.highlighted)
                        nameView.setTextColor(highlightTextColor);
                } else {
                    iconView.setImageDrawable(fileIcons.unknownIcon);
                }
                checkView.setVisibility(View.GONE);
            }
            return layout;
        }

    }

    /**
     * State shared by both adapters, DirectoryLoadTask and FilterTask, which read and fill these
     * lists directly.
     */
    private abstract class FileBrowserAdapter extends BaseAdapter {

        protected File currentDir;
        /**
         * Folder to mark in the new listing; collectFiles clears it after marking the first folder
         * with that name.
         */
        protected File selectedFile;
        protected boolean selectedIsFile;
        protected ColorStateList defaultTextColors;
        protected ArrayList visibleItems;
        protected ArrayList pendingItems;

        public FileBrowserAdapter() {
        }

    }

}
