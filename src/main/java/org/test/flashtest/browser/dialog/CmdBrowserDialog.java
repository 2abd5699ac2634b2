/*
 * A dialog that lets the user browse folders and pick a folder or file, then reports the pick
 * through a ResultCallback as a String[2] holding the path and the background check box state, or
 * null when it is cancelled or closed by a media event. One of the static factory methods sets the
 * fields and calls show(), which runs onCreate; onCreate wires the views, registers the media
 * receiver, builds the shortcut spinner and loads initialPath. Each navigation goes through
 * navigateTo, which replaces the list or grid adapter; the adapter's constructor starts a
 * DirectoryLoaderThread that lists, filters, sorts and then attaches the entries on the UI thread.
 * Folder history is kept as scroll states in historyStack, and restoreIndex and restoreOffset
 * carry the position to apply once a load is published. Typing in the filter box runs a
 * FolderSearchTask over the loaded entries, and the names that match are highlighted.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import callback.ResultCallback;

import app.dialog.CmdBrowserDialogLauncher;
import app.dialog.DialogHelper;
import app.dialog.ListItem;

import app.filebrowser.copymove.CachedImage;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteAdapter;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteTextView;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.sdcardstatus.ui.custom.PathNavigationView;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;

import app.settings.AppPrefs;

import app.bitmapcache.ScrollState;
import app.bitmapcache.ViewerSettings;

import app.mount.StorageHelper;

import imageoptions.OptionsFactory;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class CmdBrowserDialog extends RoundCornerAppCompatDialog implements View.OnClickListener,
        DialogInterface.OnCancelListener {

    private final String logTag = CmdBrowserDialog.class.getSimpleName();

    private Button okButton;

    private Button cancelButton;

    private Button createFolderButton;

    private ImageButton optionButton;

    private ImageButton mountListButton;

    private ListView listView;

    private GridView gridView;

    private TextView fileInfoText;

    private ScrollView infoScrollView;

    private TextView copyOptionText;

    private CheckBox backgroundCheckBox;

    private ViewGroup copyOptionLayout;

    private ImageView filterIcon;

    private ViewGroup filterMoveLayout;

    private EditText filterEdit;

    private View emptyView;

    private ViewGroup folderSearchLayout;

    private FolderSearchAutoCompleteTextView folderSearchEdit;

    private ProgressBar folderSearchProgress;

    private ImageView folderSearchCancel;

    private ImageView shortCutButton;

    private Spinner shortCutSpinner;

    private ShortCutAdapter shortCutAdapter;

    /**
     * Bit mask read in collectFiles and in the item click handlers. Bits 2, 8 and 16 each admit
     * files and bit 4 admits folders. With the default 30 (16 + 8 + 4 + 2) every one of those
     * tests passes, and bit 2 is checked first, so every file is listed.
     */
    private int selectMode = 30;

    /**
     * Holds ScrollState entries, one pushed each time the user enters a child folder and popped on
     * ".." or Back. The entries are measured in the layout (list or grid) that was active when
     * they were pushed.
     */
    private Stack historyStack;

    /**
     * Upper bound for navigation: isRootDir compares against it, and when it equals the current
     * folder neither a ".." row nor a Back step is offered. When it is null, isRootDir falls back
     * to comparing against the external storage path.
     */
    private File rootDir;

    /**
     * The folder being shown. It is set by navigateTo before loading starts, so it can differ from
     * the folder the visible adapter still holds until the load is published.
     */
    File currentDir;

    private ListFileAdapter listAdapter;

    private GridFileAdapter gridAdapter;

    private LayoutInflater layoutInflater;

    private FileIcons thumbnailIcons;

    private ImageLoader thumbnailLoader = ImageLoader.getInstance();

    private DisplayImageOptions imageOptionsFolder;

    private DisplayImageOptions imageOptionsFile;

    private DisplayImageOptions imageOptionsApk;

    private boolean showOkButton;

    PathNavigationView pathNavigation;

    private boolean showCopyOption = true;

    private boolean showCheckBox = false;

    /**
     * Index into filterResults of the match last jumped to; -1 means no jump yet.
     */
    private int filterPosition = -1;

    /**
     * First position to show once the next directory load is published. Any negative value, as set
     * by resetScrollPosition, means the top.
     */
    private int restoreIndex = 0;

    /**
     * Pixel offset that goes with restoreIndex: the child top in list mode, or a scroll distance
     * in grid mode.
     */
    private int restoreOffset = 0;

    /**
     * Reused by pushScrollPosition to read the visible part of the first grid cell without
     * allocating.
     */
    private Rect visibleRect = new Rect();

    private ProgressBar loadingBar;

    private String initialPath;

    /* infomation text */
    private String infoText;

    private String okButtonText;

    private boolean listMode;

    private int nameDisplayMode;

    private int folderNameColor;

    private boolean lightTheme;

    /**
     * Lower-cased text that the adapters highlight in names. It is cleared by navigateTo and by
     * the filter toggle.
     */
    private String filterText = "";

    private int filterIconOn;

    private int filterIconOff;

    /**
     * Adapter positions of the entries matched by the last finished FolderSearchTask, in ascending
     * order.
     */
    private ArrayList filterResults = new ArrayList();

    private int filterHighlightColor = 0xff8dfd73;

    /**
     * The running filter search, if any. It is stopped before a new one starts, when the filter is
     * closed and on cancel.
     */
    private FolderSearchTask folderSearchTask;

    /**
     * First half of the two-press close in onBackPressed. It is cleared by reloadDirectory and by
     * releasing any key other than Back.
     */
    private boolean backKeyPressed;

    private MediaEventReceiver mediaReceiver;

    /**
     * Receives the result exactly once: each path that calls it on the list, OK, cancel and media
     * routes then sets it to null.
     */
    private ResultCallback resultCallback;

    public boolean showZipThumbnails = false;

    /**
     * result callback for system detail dialog
     */
    private ResultCallback systemDetailCallback;
    /**
     * system detail dialog
     */
    private SystemDetailDialog systemDetailDialog;

    /**
     * The context passed in, kept for resources, toasts, receiver registration and the host
     * Activity lookup.
     */
    private Context context;

    public CmdBrowserDialog(Context context) {
        // Sets defaults only: rootDir "/", the OK button shown with the standard label. The
        // factory methods overwrite them before show() triggers onCreate.
        super(context);

        this.context = context;
        rootDir = new File("/");

        showOkButton = true;
        okButtonText = context.getString(R.string.ok);

        initImageOptions();
    }

    /**
     * shows the system detail dialog
     */
    private void showSystemDetail() {
        // The detail dialog is created only once and then reused by showMountList, which sets its
        // items and callback on each call.
        if (systemDetailDialog != null) {
            return;
        }

        if (systemDetailCallback == null) {
            systemDetailCallback = new ResultCallback() {
                @Override
                public void run(Object obj) {
                    onResult((Integer) obj);
                }

                // result -1 stands for "/"; any other value is an index into storageVolumes. An
                // index past the end is ignored, because the list can change between showing and
                // picking. A pick that no longer exists or is not a directory is also ignored.
                public void onResult(Integer result) {
                    if (result == null)
                        return;
                    try {
                        File mountFolder = null;
                        if (result == -1) {
                            mountFolder = new File("/");
                        } else {
                            if (result >= ViewerSettings.storageVolumes.size())
                                return;
                            mountFolder = (File) ViewerSettings.storageVolumes.get(result);
                        }
                        if (mountFolder == null)
                            return;
                        if (!mountFolder.exists() || !mountFolder.isDirectory()) {
                            return;
                        }

                        resetScrollPosition();
                        navigateTo(mountFolder, null);

                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            };
        }

        // The window feature is requested right after construction because Android accepts
        // requestFeature only before the dialog's content is set.
        systemDetailDialog = new SystemDetailDialog(context, null, systemDetailCallback);
        systemDetailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    /**
     * checks the folder is root folder or not
     *
     * @param rootFile
     * @return true if folder is root folder
     */
    private boolean isRootDir(File rootFile) {
        // With rootDir set, only File.equals against rootDir counts, so a folder above rootDir is
        // not treated as root. Without it, the external storage path is matched with and without
        // "/mnt". For example "/mnt/sdcard" is also tried as "/sdcard" (substring(4) drops
        // "/mnt"), and "/storage/emulated/0" is also tried as "/mnt/storage/emulated/0".
        String rootPath = rootFile.getAbsolutePath();
        if (TextUtils.isEmpty(rootPath))
            return false;
        if (rootDir != null) {
            if (rootFile.equals(rootDir)) {
                return true;
            }
        } else {
            String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();

            // compare with and without the '/mnt/' prefix
            String externalPath2 = null;
            if (externalPath.startsWith("/mnt/")) {
                externalPath2 = externalPath.substring(4);
            } else {
                externalPath2 = "/mnt" + externalPath;
            }

            if (rootPath.equals(externalPath) || rootPath.equals(externalPath2) || rootPath.equals("//")) {
                return true;
            }
        }

        return false;
    }

    /**
     * refreshes the file browser
     */
    private void refreshView() {
        // selectBrowserViewType 0 selects the list; any other value selects the grid. A reload happens only
        // when the adapter for the chosen mode is missing or shows a different folder.
        listMode = ViewerSettings.getInstance().selectBrowserViewType == 0 ? true : false;

        // After the grid adapter is re-attached, the current folder is reloaded only when neither
        // adapter already holds it.
        if (listMode) {
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            if (listAdapter != null) {
                if (currentDir == null || listAdapter.currentDir == null
                    || !currentDir.equals(listAdapter.currentDir)) {
                    reloadDirectory();
                }
            } else {
                reloadDirectory();
            }
        } else {
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            // Re-setting the same adapter after notifyDataSetChanged makes the grid rebuild its
            // cells for the newly visible view.
            if (gridView.getAdapter() != null) {
                //update grid
                BaseAdapter adapter = (GridFileAdapter) gridView.getAdapter();
                adapter.notifyDataSetChanged();
                gridView.setAdapter(adapter);
            }
            if (gridAdapter != null) {
                if (currentDir == null || gridAdapter.currentDir == null
                    || !currentDir.equals(gridAdapter.currentDir)) {
                    reloadDirectory();
                }
            } else {
                reloadDirectory();
            }

        }
        // Stored scroll states were measured in the previous layout, so they are dropped. A later
        // ".." or Back with an empty stack leaves restoreIndex at -1, and the loader starts at the
        // top.
        historyStack.clear();
    }

    private void setupFolderSearch() {
        ArrayList<File> searchFolders = new ArrayList<File>();

        // The mount list is refreshed first, so that the search roots reflect storage volumes that
        // are currently present.
        StorageHelper.refreshMounts();
        for (File folder : (Vector<File>) ViewerSettings.storageVolumes) {
            searchFolders.add(folder);
        }

        FolderSearchAutoCompleteAdapter adapter = new FolderSearchAutoCompleteAdapter(getContext(), folderSearchEdit, R.layout.file_copy_folder_search_autocomplete_item);
        // Suggestions start after two typed characters.
        folderSearchEdit.setThreshold(2);
        folderSearchEdit.setAdapter(adapter);
        folderSearchEdit.setLoadingIndicator(folderSearchProgress);

        folderSearchEdit.setSearchFolders(searchFolders);

        folderSearchEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view,
                final int position, long id) {

                KeyboardUtils.hideKeyboardForView(context, folderSearchEdit);

                try {
                    File sdcard = Environment.getExternalStorageDirectory();
                    File path = (File) parent.getItemAtPosition(position);
                    // Canonical paths are compared, so a symlinked path under external storage
                    // still counts as inside it. A pick under external storage makes external
                    // storage the root, and any other pick makes "/" the root, so ".." and Back
                    // stop at the matching top.
                    if (FileUtils2.getCanonicalOrAbsolutePath(path).startsWith(FileUtils2.getCanonicalOrAbsolutePath(sdcard))) {
                        rootDir = sdcard;
                    } else {
                        rootDir = new File("/");
                    }

                    resetScrollPosition();
                    navigateTo(path, null);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                } finally {
                    // The search panel is hidden whether or not navigation succeeded.
                    hideFolderSearch();
                }
            }
        });
    }

    private void setupShortCuts() {
        // Icon theme index handed to DialogHelper: 2 for the light theme, 0 otherwise.
        final int iconTheme = lightTheme ? 2 : 0;
        shortCutAdapter = new ShortCutAdapter(getContext(), 3, true);
        shortCutAdapter.setDarkTheme(lightTheme);
        shortCutSpinner.setAdapter(shortCutAdapter);

        ArrayList<ShortCutItem> shorts = new ArrayList<ShortCutItem>();

        File sdcard = Environment.getExternalStorageDirectory();
        {
            // The spinner always starts with internal storage, then at most one other storage
            // volume, then Root and Search. selectShortCutFor may later append one NORMAL_FOLDER
            // entry.
            ShortCutItem item = new ShortCutItem(ShortCutItem.StorageType.INNER_STORAGE, sdcard
                .getName(), sdcard.getAbsolutePath(), DialogHelper.getPhoneIcon72(iconTheme));
            shorts.add(item);
        }

        if (ViewerSettings.storageVolumes.size() > 0) {
            for (File path : (Vector<File>) ViewerSettings.storageVolumes) {
                // Volumes that are the same as internal storage, or not directories, are skipped.
                // The loop breaks after the first volume that is added.
                if (FileUtils2.isSameFile(path, sdcard)) {
                    continue;
                }
                if (!path.isDirectory()) {
                    continue;
                }

                ShortCutItem item = new ShortCutItem(ShortCutItem.StorageType.EXTERNAL_STORAGE,
                    path.getName(), path.getAbsolutePath(), DialogHelper
                    .getSdStorageIcon(iconTheme));
                shorts.add(item);
                break;
            }
        }

        File root = new File("/");
        ShortCutItem item = new ShortCutItem(ShortCutItem.StorageType.SYSTEM_ROOT, "Root", root
            .getAbsolutePath(), DialogHelper.getDataUsageIcon(iconTheme));
        shorts.add(item);

        item = new ShortCutItem(ShortCutItem.StorageType.SEARCH_FOLDER, context.getString(
            R.string.search), "", DialogHelper.getSearchIcon(iconTheme));
        shorts.add(item);

        shortCutAdapter.setItems(shorts);
        if (shorts.size() > 0) {
            // This selection happens before the spinner has a tag, so the listener ignores it.
            shortCutSpinner.setSelection(0);
        }

        shorts.clear();

        shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

            @Override
            public void onItemSelected(final AdapterView<?> parent, View view, int position,
                long id) {
                // The tag holds the position last chosen in code by selectShortCutFor. A missing
                // tag, or a selection equal to it, means the event came from code rather than the
                // user, and returning prevents a second navigation.
                Object tag = shortCutSpinner.getTag();
                if (tag == null || !(tag instanceof Integer)) {
                    return;
                }
                if (((Integer) tag).intValue() == position) {
                    return;
                }

                ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(position);
                if (item != null) {
                    if (item.storageType == ShortCutItem.StorageType.INNER_STORAGE) {
                        // The storage shortcuts only show a toast here and then fall through to
                        // the navigation below. The search entry opens the search panel instead
                        // and never navigates.
                        Toasts.showResToastDuration(getContext(),
                            R.string.sdcard_status_it_is_internal_storage, 0);
                    } else if (item.storageType == ShortCutItem.StorageType.EXTERNAL_STORAGE) {
                        Toasts.showResToastDuration(getContext(),
                            R.string.sdcard_status_it_is_external_sdcard, 0);
                    } else if (item.storageType == ShortCutItem.StorageType.SEARCH_FOLDER) {
                        showFolderSearch();
                        return;
                    }

                    File path = new File(item.path);
                    // An unreadable target is ignored with no message, and the spinner keeps the
                    // user's new choice.
                    if (path.canRead()) {
                        resetScrollPosition();
                        navigateTo(path, null);
                    }
                }
            }
        });
    }

    /**
     * The stored context is preferred; otherwise the base context of the dialog's own wrapper is
     * tried. A null result makes the directory loader abort, so nothing loads when no Activity can
     * be found.
     */
    private Activity getHostActivity() {
        Context ctx = this.context;
        if (ctx != null && ctx instanceof Activity) {
            return (Activity) ctx;
        }

        Context dialogContext = getContext();
        if (dialogContext != null) {
            if (dialogContext instanceof ContextWrapper) {
                Context baseContext = ((ContextWrapper) dialogContext).getBaseContext();
                if (baseContext != null && baseContext instanceof Activity) {
                    return (Activity) baseContext;
                }
            }
        }

        return null;
    }

    /**
     * Returns true only when the panel was visible and got hidden. onKeyDown uses this to let Back
     * close the search before it climbs folders.
     */
    private boolean hideFolderSearch() {
        if (folderSearchLayout != null) {
            if (folderSearchLayout.getVisibility() == View.VISIBLE) {
                try {
                    folderSearchEdit.setText("");
                    folderSearchLayout.setVisibility(View.GONE);
                    KeyboardUtils.hideKeyboardForView(context, folderSearchEdit);
                    if (currentDir != null) {
                        // The spinner is moved back from "Search" to the entry for the folder on
                        // screen.
                        selectShortCutFor(currentDir);
                    }
                } catch (IllegalArgumentException e) {
                    AppLog.logThrowable(e);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * initializes the image options
     */
    private void initImageOptions() {
        // Three option sets are used by the adapters: imageOptionsFolder for several file types,
        // imageOptionsFile for the 64 type group and imageOptionsApk for the 48 type group.
        imageOptionsFolder = new DisplayImageOptions.Builder().cacheInMemory(true).considerExifParams(true).build();
        imageOptionsFile = OptionsFactory.createVideoOptions();
        imageOptionsApk = OptionsFactory.createAudioOptions();
    }

    private void reloadDirectory() {
        // Any reload restarts the two-press close, and a null previous folder means no entry is
        // highlighted.
        backKeyPressed = false;
        navigateTo(currentDir, null);
    }

    private void pushScrollPosition() {
        //save scroll position

        if (listMode) {
            // The list records the first visible position plus that row's top, which may be
            // negative when the row is partly scrolled off; setSelectionFromTop later takes the
            // same pair.
            int firstVisibleIndex = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();

            historyStack.push(new ScrollState(firstVisibleIndex, top));
        } else {
            int firstVisibleIndex = gridView.getFirstVisiblePosition();
            View v = gridView.getChildAt(0);
            if (v != null) {
                // The grid records how much of the first cell is hidden above the view; the loader
                // later passes it to smoothScrollBy.
                v.getLocalVisibleRect(visibleRect);
                historyStack.push(new ScrollState(firstVisibleIndex, visibleRect.top));
            } else {
                historyStack.push(new ScrollState(firstVisibleIndex, 0));
            }
        }
    }

    private void selectShortCutFor(File path) {
        final int iconTheme = lightTheme ? 2 : 0;
        // Non-directories, including paths that no longer exist, leave the spinner and the path
        // bar unchanged.
        if (!path.isDirectory())
            return;

        int pos = -1;
        // A matching shortcut is found by comparing paths. For example, when internal storage is
        // shown, position 0 is selected.
        for (int i = 0; i < shortCutAdapter.getCount(); i++) {
            ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(i);
            if (FileUtils2.isSameFilePath(path.getAbsolutePath(), item.path)) {
                pos = i;
                break;
            }
        }
        // The tag is set before setSelection, so the spinner listener sees the position as already
        // handled and does not navigate.
        if (pos >= 0) {
            shortCutSpinner.setTag(pos);
            shortCutSpinner.setSelection(pos);
        } else {
            // A trailing NORMAL_FOLDER entry from an earlier folder is removed before the new one
            // is added, so the spinner holds at most one such entry, always at the end.
            ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
            if (item.storageType == ShortCutItem.StorageType.NORMAL_FOLDER) {
                shortCutAdapter.getItems().remove(item);
            }
            item = new ShortCutItem(ShortCutItem.StorageType.NORMAL_FOLDER, path.getName(), path
                .getAbsolutePath(), DialogHelper.getFolderIcon(iconTheme), rootDir);
            shortCutAdapter.addItem(item);
            shortCutSpinner.setTag(shortCutAdapter.getCount() - 1);
            shortCutSpinner.setSelection(shortCutAdapter.getCount() - 1);
        }

        pathNavigation.setText(path.getAbsolutePath());
    }

    private void showFolderSearch() {
        // The stub is inflated on first use only. If that fails, the panel stays null and later
        // calls do nothing.
        if (folderSearchLayout == null) {
            try {
                View view = ((ViewStub) findViewById(R.id.folderSearchStub)).inflate();
                folderSearchLayout = (ViewGroup) view.findViewById(R.id.folderSearchLayout);
                folderSearchEdit = (FolderSearchAutoCompleteTextView) view
                    .findViewById(R.id.folderSearchEd);
                folderSearchCancel = (ImageView) view.findViewById(R.id.folderSearchCancelIv);
                folderSearchProgress = (ProgressBar) view.findViewById(R.id.folderSearchPb);
                folderSearchEdit.setDividerHide();

                folderSearchCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cancel icon first clears typed text, and a second tap on an empty
                        // field closes the panel.
                        if (folderSearchEdit.getText().toString().length() > 0) {
                            folderSearchEdit.setText("");
                        } else {
                            hideFolderSearch();
                        }
                    }
                });

                setupFolderSearch();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
        if (folderSearchLayout != null) {
            if (folderSearchLayout.getVisibility() != View.VISIBLE) {
                folderSearchLayout.setVisibility(View.VISIBLE);
            }
            KeyboardUtils.showKeyboard(context, folderSearchEdit, true);
        }
    }

    /**
     * Same as createDialog, but it also sets rootDir, which may be null to use the external
     * storage comparison in isRootDir. initialPath must not be null, because onCreate passes it to
     * new File, which throws on null.
     */
    public static CmdBrowserDialog createDialogWithRoot(final Context context, String title,
                                                        String initialPath, int selectMode, String infoText, File rootDir,
                                                        boolean showCopyOption, final ResultCallback resultCallback) {
        CmdBrowserDialog dlg = new CmdBrowserDialog(context);
        dlg.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dlg.initialPath = initialPath;
        dlg.resultCallback = resultCallback;
        dlg.setTitle(title);
        dlg.setSelectMode(selectMode);
        dlg.infoText = infoText;
        dlg.rootDir = rootDir;
        dlg.showCopyOption = showCopyOption;

        dlg.show();
        return dlg;
    }

    private void updateCopyOptionText() {
        // Builds the conflict label as the "already exists" text, a space and the chosen action.
        String text = "";
        text += context.getString(R.string.file_already_exist);
        text += " ";
        // copyType picks the conflict action: 0 skip, 1 overwrite, 2 rename. Any other value
        // hides the text.
        switch (ViewerSettings.getInstance().copyType) {
            case 0:
                text += context.getString(R.string.skip_capital);
                break;
            case 1:
                text += context.getString(R.string.overwrite_capital);
                break;
            case 2:
                text += context.getString(R.string.rename_capital);
                break;
            default:
                text = "";
                break;
        }
        if (text.length() > 0) {
            copyOptionText.setVisibility(View.VISIBLE);
            copyOptionText.setText(text);
        } else {
            copyOptionText.setVisibility(View.GONE);
        }
    }

    /**
     * Like createDialog, but it also sets the OK label and can hide the OK button. A hidden button
     * is INVISIBLE, so the layout keeps its space.
     */
    public static CmdBrowserDialog createDialogWithDbText(final Context context, String title,
                                                          String initialPath, int selectMode, String infoText, String okButtonText,
                                                          boolean showOkButton, boolean showCopyOption, final ResultCallback resultCallback) {
        CmdBrowserDialog dlg = new CmdBrowserDialog(context);
        dlg.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dlg.initialPath = initialPath;
        dlg.resultCallback = resultCallback;
        dlg.setTitle(title);
        dlg.setSelectMode(selectMode);
        dlg.infoText = infoText;
        dlg.showOkButton = showOkButton;
        dlg.okButtonText = okButtonText;
        dlg.showCopyOption = showCopyOption;

        dlg.show();
        return dlg;
    }

    /**
     * Plain factory: the dialog is configured and shown at once, and the instance is returned so
     * the caller can dismiss it.
     */
    public static CmdBrowserDialog createDialog(final Context context, String title,
                                                String initialPath, int selectMode, String infoText, boolean showCopyOption,
                                                final ResultCallback resultCallback) {
        CmdBrowserDialog dlg = new CmdBrowserDialog(context);
        dlg.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dlg.initialPath = initialPath;
        dlg.resultCallback = resultCallback;
        dlg.setTitle(title);
        dlg.setSelectMode(selectMode);
        dlg.infoText = infoText;
        dlg.showCopyOption = showCopyOption;

        dlg.show();
        return dlg;
    }

    /**
     * Like createDialog, but it also controls showCheckBox, the only factory that can make the
     * background check box visible.
     */
    public static CmdBrowserDialog createDialogWithFilter(final Context context, String title,
                                                          String initialPath, int selectMode, String infoText, boolean showCopyOption, boolean showCheckBox,
                                                          final ResultCallback resultCallback) {
        CmdBrowserDialog dlg = new CmdBrowserDialog(context);
        dlg.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dlg.initialPath = initialPath;
        dlg.resultCallback = resultCallback;
        dlg.setTitle(title);
        dlg.setSelectMode(selectMode);
        dlg.infoText = infoText;
        dlg.showCopyOption = showCopyOption;
        dlg.showCheckBox = showCheckBox;

        dlg.show();
        return dlg;
    }

    /**
     * shows the mount list dialog
     */
    public void showMountList() {
        // With no known volumes the mount list is not shown, not even the root entry.
        if (ViewerSettings.storageVolumes.size() == 0) {
            return;
        }

        showSystemDetail();

        // Item keys are indices into storageVolumes, not row positions, because unreadable folders
        // are skipped. The root row uses -1 and is added once, before index 0.
        final int RootKey = -1;

        BitmapDrawable rootIcon = null;
        BitmapDrawable folderIcon = null;
        BitmapDrawable externalFolderIcon = null;
        //loading icons
        try {
            int iconTheme = lightTheme ? 2 : 0;

            // The icons are cast to BitmapDrawable; if loading or the cast fails, the rows are
            // still built with null icons.
            rootIcon = (BitmapDrawable) context.getResources().getDrawable(DialogHelper
                .getDataUsageIcon(iconTheme));
            folderIcon = (BitmapDrawable) context.getResources().getDrawable(DialogHelper
                .getPhoneIcon72(iconTheme));
            externalFolderIcon = (BitmapDrawable) context.getResources().getDrawable(DialogHelper
                .getSdStorageIcon(iconTheme));
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        //end loading icons

        ArrayList<ListItem> itemListItems = new ArrayList<ListItem>();

        File externalFolder = null;

        for (int i = 0; i < ViewerSettings.storageVolumes.size(); i++) {
            // the system root comes first
            if (i == 0) {
                externalFolder = new File("/");
                // The "/" row is added only while handling index 0, so it appears once and first,
                // and only when the root can be read.
                if (externalFolder.exists() && externalFolder.canRead()) {
                    SpannableStringBuilder sb = new SpannableStringBuilder("/");
                    itemListItems.add(new ListItem(sb, RootKey, rootIcon, null));
                }
            }

            externalFolder = (File) ViewerSettings.storageVolumes.get(i);
            if (!externalFolder.exists() || !externalFolder.canRead())
                continue;

            BitmapDrawable icon = null;

            // The volume that is canonically the external storage directory gets the phone icon;
            // every other volume gets the storage card icon.
            if (FileUtils2.isSameCanonicalPath(Environment.getExternalStorageDirectory(),
                externalFolder)) {
                icon = folderIcon;
            } else {
                icon = externalFolderIcon;
            }

            externalFolder.getName().length();
            SpannableStringBuilder sb = new SpannableStringBuilder(externalFolder.getName()
                + "\n" + externalFolder.getAbsolutePath());
            // The label is the folder name and its absolute path on two lines, and the key is the
            // storageVolumes index that onResult reads back.
            itemListItems.add(new ListItem(sb, i, icon, null));
        }

        systemDetailDialog.setCallback(systemDetailCallback);
        systemDetailDialog.setItems(itemListItems);
        systemDetailDialog.setTag(null);
        systemDetailDialog.scrollToTop();
        systemDetailDialog.show();
    }

    public void setShowZipThumbnails(boolean showZip) {
        showZipThumbnails = showZip;
    }

    public void setSelectMode(int mode) {
        selectMode = mode;
    }

    void navigateTo(File file, File prevFile) {
        // A null target is ignored with no change to state.
        if (file == null) {
            return;
        }

        filterText = "";
        currentDir = file;
        // Only the adapter for the current view mode is replaced. Cancelling the previous one sets
        // its flag, so its loader will not publish. The new adapter's constructor starts loading
        // at once, and the view keeps the old adapter until the load is published.
        if (listMode) {
            if (listAdapter != null) {
                listAdapter.cancelLoad();
            }
            listAdapter = new ListFileAdapter(currentDir, prevFile);
        } else {
            if (gridAdapter != null) {
                gridAdapter.cancelLoad();
            }
            gridAdapter = new GridFileAdapter(currentDir, prevFile);
        }

        selectShortCutFor(currentDir);
        hideFolderSearch();
    }

    @Override
    public void onBackPressed() {
        // The first Back only shows a hint and sets the flag; a second Back with no other key
        // released in between closes the dialog.
        if (!backKeyPressed) {
            backKeyPressed = true;
            Toasts.showResToastDuration(context, R.string.msg_pressed_backkey_close_wnd, 0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Stops image loading and any filter search, reports null once, and unregisters the media
        // receiver so that onStop does not unregister it again.
        thumbnailLoader.stop();
        if (folderSearchTask != null) {
            folderSearchTask.stopTask();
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
                // The result is the folder being shown, not a selected entry. Element 1 is "true"
                // or "false" from the background check box.
                String[] result = new String[2];
                result[0] = currentDir.getAbsolutePath();
                result[1] = String.valueOf(backgroundCheckBox.isChecked());
                if (resultCallback != null) {
                    resultCallback.run(result);
                    // Clearing the callback makes any later cancel or media event skip the
                    // callback.
                    resultCallback = null;
                }
                dismiss();
            }
            break;
            case R.id.cancel:
                if (resultCallback != null) {
                    resultCallback.run(null);
                    resultCallback = null;
                }
                dismiss();
                break;
            case R.id.optionBtn: {
                UnZipOptionDialog.show(context, UnZipOptionDialog.MODE_COPY_TYPE,
                    ViewerSettings.getInstance().selectBrowserViewType,
                    ViewerSettings.getInstance().copyType, new ResultCallback() {
                        @Override
                        public void run(Object obj) {
                            onResult((Integer[]) obj);
                        }

                        // Both values must be present. results[0] becomes the view type
                        // (selectBrowserViewType) and results[1] the copy type (copyType); both are
                        // saved to preferences before the view is refreshed.
                        public void onResult(Integer[] results) {
                            // A result array shorter than two is ignored, so the settings stay as
                            // they were.
                            if (results == null || results.length < 2)
                                return;
                            ViewerSettings.getInstance().selectBrowserViewType = results[0];
                            ViewerSettings.getInstance().copyType = results[1];
                            AppPrefs.putIntPref(context, "sel_file_browser_viwetype_key", ViewerSettings
                                .getInstance().selectBrowserViewType);
                            AppPrefs.putIntPref(context, "sel_file_browser_copytype_key", ViewerSettings
                                .getInstance().copyType);

                            refreshView();
                            updateCopyOptionText();
                        }
                    });
            }
            break;
            case R.id.createFolder: {
                final String title = context.getString(R.string.title_createfolder);
                final String initialValue = context.getString(R.string.msg_enter_directory_name);
                final String warningMsg = String.format(context.getString(R.string.msg_warning_new_name), "/:*?<>|");
                final ResultCallback resultCallback = new ResultCallback() {
                    @Override
                    public void run(Object obj) {
                        onResult((String) obj);
                    }

                    public void onResult(String result) {
                        try {
                            // Names that fail validation are dropped with no message. An existing
                            // file or folder of that name only shows a toast, and the list reloads
                            // only after the folder is created.
                            if (FileIntentUtils.isValidName(result)) {
                                File f = new File(currentDir + File.separator + result);
                                if (f.exists()) {
                                    String msg = String.format(context
                                        .getString(R.string.msg_exist_filename), result);
                                    Toasts.showToastDuration(context, msg, Toast.LENGTH_SHORT);
                                    return;
                                }

                                if (FileUtils.createDirectory(context, currentDir, result)) {
                                    reloadDirectory();
                                }
                            }

                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                        }
                    }
                };

                DialogHelper.showPromptInputDialog(context, title, initialValue, "",
                    resultCallback);
            }
            break;
            case R.id.shortCutBtn: {
                // The spinner is opened only while the host context is alive and this dialog is
                // showing.
                if (ActivityUtils.isContextGone(context)) {
                    return;
                }
                if (!isShowing()) {
                    return;
                }
                try {
                    shortCutSpinner.performClick();
                } catch (Exception e) {
                    AppLog.logErrorWithThrowable(logTag, "Error performing spinner click", e);
                }
            }
            break;
            case R.id.mountListBtn:
                // Mounts are refreshed before the list is built, so it reflects the storage
                // present now.
                StorageHelper.refreshMounts();
                showMountList();
                break;
            case R.id.filterIv:
                // Closing the filter stops its search, clears text, matches and position, and
                // redraws the list so the highlights go away. Opening it only resets state and
                // shows the keyboard; the jump button stays hidden until a search finds something.
                if (filterEdit.getVisibility() == View.VISIBLE) {
                    filterEdit.setVisibility(View.GONE);
                    filterMoveLayout.setVisibility(View.GONE);

                    KeyboardUtils.hideKeyboardForView(context, filterEdit);
                    if (folderSearchTask != null) {
                        folderSearchTask.stopTask();
                    }

                    filterEdit.setText("");
                    filterText = "";
                    filterPosition = -1;
                    filterResults.clear();
                    filterIcon.setImageResource(filterIconOff);

                    if (listMode) {
                        listAdapter.notifyDataSetChanged();
                    } else {
                        gridAdapter.notifyDataSetChanged();
                    }
                } else {
                    filterEdit.setVisibility(View.VISIBLE);
                    KeyboardUtils.showKeyboard(context, filterEdit, true);

                    filterEdit.setText("");
                    filterText = "";
                    filterPosition = -1;
                    filterResults.clear();
                    filterIcon.setImageResource(filterIconOn);
                }
                break;
            case R.id.filterMoveLayout:
                // Cycles through the matches with wraparound. With three matches and
                // filterPosition 2, it becomes 3, wraps to 0 and jumps to the first match. With no
                // matches it becomes 0 and the range check skips the jump.
                filterPosition++;
                if (filterPosition >= filterResults.size()) {
                    filterPosition = 0;
                }
                if (filterPosition >= 0 && filterPosition < filterResults.size()) {
                    try {
                        if (listMode) {
                            listView.setSelection((Integer) filterResults.get(filterPosition));
                        } else {
                            gridView.setSelection((Integer) filterResults.get(filterPosition));
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme decides the layout, icons and folder highlight colour, so it is read before
        // setContentView.
        lightTheme = ThemeUtils.isLightTheme(context);
        final int iconTheme = lightTheme ? 2 : 0;

        filterIconOn = DialogHelper.getFilterCancelIcon(iconTheme);
        filterIconOff = DialogHelper.getFilterIcon(iconTheme);

        if (!lightTheme) {
            setContentView(R.layout.cmd_browser_dialog);
            folderNameColor = 0xffc0aa2c;
        } else {
            setContentView(R.layout.cmd_browser_dialog_light);
            folderNameColor = 0xffff8000;
        }
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

        // View type 0 means list and any other value means grid, the same rule refreshView uses.
        listMode = ViewerSettings.getInstance().selectBrowserViewType == 0 ? true : false;
        nameDisplayMode = ViewerSettings.getInstance().fileNameDisplayType;
        historyStack = new Stack();

        //init controls
        shortCutSpinner = (Spinner) findViewById(R.id.shortCutSpinner);
        loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
        shortCutButton = (ImageView) findViewById(R.id.shortCutBtn);

        pathNavigation = (PathNavigationView) findViewById(R.id.currentDir);
        pathNavigation.setDarkMode(!lightTheme);
        okButton = (Button) findViewById(R.id.ok);
        cancelButton = (Button) findViewById(R.id.cancel);
        optionButton = (ImageButton) findViewById(R.id.optionBtn);
        mountListButton = (ImageButton) findViewById(R.id.mountListBtn);
        createFolderButton = (Button) findViewById(R.id.createFolder);

        listView = (ListView) findViewById(R.id.listview);
        gridView = (GridView) findViewById(R.id.gridview);
        fileInfoText = (TextView) findViewById(R.id.fileInfoTv);
        infoScrollView = (ScrollView) findViewById(R.id.scrollView);
        copyOptionText = (TextView) findViewById(R.id.copyOptionTv);
        backgroundCheckBox = (CheckBox) findViewById(R.id.backGroundChkbx);
        copyOptionLayout = (ViewGroup) findViewById(R.id.copyOptionLayout);
        filterIcon = (ImageView) findViewById(R.id.filterIv);
        filterMoveLayout = (ViewGroup) findViewById(R.id.filterMoveLayout);
        filterEdit = (EditText) findViewById(R.id.filterEd);
        emptyView = (View) findViewById(R.id.emptyView);

        filterIcon.setOnClickListener(this);
        filterMoveLayout.setOnClickListener(this);
        filterEdit.setVisibility(View.GONE);
        filterMoveLayout.setVisibility(View.GONE);

        filterEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString();
                // Text that is blank or under two characters starts no search and leaves the
                // previous matches and highlight in place. For example "a" is ignored, and "Ab"
                // becomes "ab" and starts a new search.
                if (query.trim().length() == 0 || query.length() < 2) {
                    return;
                }

                if (folderSearchTask != null) {
                    folderSearchTask.stopTask();
                }

                filterText = query.toLowerCase();
                filterResults.clear();
                filterPosition = -1;

                folderSearchTask = new FolderSearchTask(filterText);
                folderSearchTask.startTask(new Void[]{});
            }
        });

        setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (folderSearchTask != null) {
                    folderSearchTask.stopTask();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A folder row navigates, and a file row returns its path only when the mode has
                // bit 2, 8 or 16 set. Entries whose file no longer exists are ignored.
                if (position > -1) {
                    CachedImage item = (CachedImage) listAdapter.getItem(position);
                    if (item != null && item.file != null && item.file.exists()) {
                        if (item.entryType == 2)//folder
                        {
                            File file = item.file;

                            resetScrollPosition();
                            // The ".." row restores the scroll state saved when this folder was
                            // entered, and any other folder saves the current one first. Passing
                            // currentDir as the previous folder lets the parent view highlight
                            // where the user came from.
                            if (item.name.equals("..")) {
                                if (!historyStack.isEmpty()) {
                                    //restore the scroll position
                                    ScrollState scrollState = (ScrollState) historyStack.pop();
                                    restoreIndex = scrollState.position;
                                    restoreOffset = scrollState.offset;
                                }
                            } else {
                                pushScrollPosition();
                            }

                            navigateTo(file, currentDir);
                        } else if (item.entryType == 1)//file
                        {
                            if ((selectMode & 2) == 2
                                || (selectMode & 8) == 8
                                || (selectMode & 16) == 16)
                            {
                                String filePath = item.file.getAbsolutePath();

                                String[] result = new String[2];
                                result[0] = filePath;
                                result[1] = String.valueOf(backgroundCheckBox.isChecked());
                                if (resultCallback != null) {
                                    resultCallback.run(result);
                                    resultCallback = null;
                                }
                                dismiss();
                            }
                        }
                    }

                }
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The same navigation rules as the list handler, applied to grid cells and the
                // grid adapter.
                if (position > -1) {
                    CachedImage item = (CachedImage) gridAdapter.getItem(position);
                    if (item != null && item.file != null && item.file.exists()) {
                        if (item.entryType == 2)//folder
                        {
                            File file = item.file;

                            resetScrollPosition();
                            if (item.name.equals("..")) {
                                if (!historyStack.isEmpty()) {
                                    //restore the scroll position
                                    ScrollState scrollState = (ScrollState) historyStack.pop();
                                    restoreIndex = scrollState.position;
                                    restoreOffset = scrollState.offset;
                                }
                            } else {
                                pushScrollPosition();
                            }

                            navigateTo(file, currentDir);
                        } else if (item.entryType == 1)//file
                        {
                            if ((selectMode & 2) == 2
                                || (selectMode & 8) == 8
                                || (selectMode & 16) == 16)
                            {
                                String filePath = item.file.getAbsolutePath();

                                String[] result = new String[2];
                                result[0] = filePath;
                                result[1] = String.valueOf(backgroundCheckBox.isChecked());
                                resultCallback.run(result);
                                dismiss();
                            }
                        }
                    }

                }
            }
        });
        // Only the view for the current mode is visible; refreshView swaps them when the mode
        // changes.
        if (listMode) {
            gridView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
        }

        setOnCancelListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        optionButton.setOnClickListener(this);
        mountListButton.setOnClickListener(this);
        createFolderButton.setOnClickListener(this);
        shortCutButton.setOnClickListener(this);

        CmdBrowserDialogLauncher.bindPathListener(this);

        // The starting folder; reloadDirectory below loads it.
        currentDir = new File(initialPath);

        mediaReceiver = new MediaEventReceiver();
        // From TIRAMISU on, the registration overload with an export flag is used; the receiver
        // must accept system media broadcasts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mediaReceiver, mediaReceiver.createMediaFilter());
        } else {
            context.registerReceiver(mediaReceiver, mediaReceiver.createMediaFilter(),
                Context.RECEIVER_EXPORTED);
        }

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        thumbnailIcons = FileIcons.create(context);

        // The info panel is hidden when there is no text to show.
        if (infoText == null || infoText.length() == 0) {
            infoScrollView.setVisibility(View.GONE);
        } else {
            infoScrollView.setVisibility(View.VISIBLE);
            fileInfoText.setText(infoText);
        }

        okButton.setText(okButtonText);

        // INVISIBLE rather than GONE keeps the button row's layout unchanged.
        if (!showOkButton) {
            okButton.setVisibility(View.INVISIBLE);
        }

        if (!showCopyOption) {
            copyOptionLayout.setVisibility(View.GONE);
        }

        // Shortcuts are built before the first load, because navigateTo calls selectShortCutFor,
        // which reads the shortcut adapter.
        setupShortCuts();

        reloadDirectory();

        updateCopyOptionText();

        try {
            if (showCheckBox) {
                backgroundCheckBox.setVisibility(View.VISIBLE);
                // The check box is enabled only while an unzip service manager instance exists, so
                // the "background" choice can be acted on.
                if (UnZipServiceManager.getInstance() != null) {
                    backgroundCheckBox.setEnabled(true);
                } else {
                    backgroundCheckBox.setEnabled(false);
                }
            } else {
                backgroundCheckBox.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hideFolderSearch()) {
                return true;
            }

            // Back climbs one folder until isRootDir is true or there is no parent folder, and
            // only then falls through
            // to onBackPressed and its two-press close. navigateTo only starts a thread; the
            // loader reads restoreIndex later from a UI-thread runnable that cannot run before
            // this handler returns. Setting the popped position after navigateTo therefore still
            // takes effect.
            if (!isRootDir(currentDir) && currentDir.getParentFile() != null) {
                navigateTo(currentDir.getParentFile(), currentDir);

                resetScrollPosition();

                if (!historyStack.isEmpty()) {
                    ScrollState scrollState = (ScrollState) historyStack.pop();
                    restoreIndex = scrollState.position;
                    restoreOffset = scrollState.offset;
                }

                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key other than Back cancels a pending two-press close.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            backKeyPressed = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onStop() {
        // Unregisters the receiver if onCancel has not already done so, and empties both adapters'
        // item lists.
        super.onStop();
        try {
            if (mediaReceiver != null) {
                context.unregisterReceiver(mediaReceiver);
                mediaReceiver = null;
            }
            if (listAdapter != null) {
                if (listAdapter.items != null) {
                    listAdapter.items.clear();
                }
            }
            if (gridAdapter != null) {
                if (gridAdapter.items != null) {
                    gridAdapter.items.clear();
                }
            }

        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    void resetScrollPosition() {
        // -1 is read by the loader as "scroll to top"; offset 0 keeps the grid from
        // smooth-scrolling.
        restoreIndex = -1;
        restoreOffset = 0;
    }

    /**
     * Adapter for list mode. Its rows show icon, name, size and info text, and its items are
     * filled by a DirectoryLoaderThread bound to listView.
     */
    private class ListFileAdapter extends FileListAdapter {

        private ImageView iconView;
        private TextView sizeView;
        private TextView nameView;
        private TextView infoView;

        public ListFileAdapter(File dir, File fileToRestore) {
            super();

            // isFileTarget is set only when the folder being left is in fact a file; collectFiles
            // then highlights no folder.
            if (fileToRestore != null) {
                this.isFileTarget = fileToRestore.isFile();
            }
            loadCancelled = false;
            items = new ArrayList(150);
            pendingItems = new ArrayList<CachedImage>(150);

            AppLog.logWtf(logTag, "showDirectory( " + dir + " )");
            // This sets the adapter's own currentDir, which the loader lists and refreshView
            // compares with the dialog's field.
            currentDir = dir;
            selectedFile = fileToRestore;
            // For a missing path or a non-directory no loader starts, so nothing is published and
            // the view keeps the previous adapter.
            if (!dir.exists()) {
                AppLog.logTrace(logTag, "Attepted traversing to non-existing path: " + dir);
                return;
            }
            if (!currentDir.isDirectory()) {
                AppLog.logTrace(logTag, "Attempted traversing to non-directory path: " + dir);
                return;
            }

            // The ".." row points to the parent and is marked filled, so getView never fills it;
            // the loader's entries are appended after it, keeping it first.
            if (!CmdBrowserDialog.this.isRootDir(currentDir)) {
                CachedImage parent = new CachedImage(currentDir.getParentFile(), 2, 0, true, "..");
                parent.filled = true;
                items.add(parent);
            }

            DirectoryLoaderThread loader = new DirectoryLoaderThread(listView, this);
            loader.showLoading();
            loader.start();
        }

        public void cancelLoad() {
            loadCancelled = true;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (items == null || position < 0 || position >= items.size()) {
                return null;
            }
            return (CachedImage) items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout view = null;
            if (convertView == null) {
                int layout;
                if (!lightTheme) {
                    switch (nameDisplayMode) {
                        case 1:
                            layout = R.layout.file_browser_item_fullname;
                            break;

                        default:
                            layout = R.layout.file_browser_item;
                            break;
                    }
                } else {
                    switch (nameDisplayMode) {
                        case 1:
                            layout = R.layout.file_browser_item_fullname_light;
                            break;

                        default:
                            layout = R.layout.file_browser_item_light;
                            break;
                    }
                }

                view = (RelativeLayout) layoutInflater.inflate(layout, parent, false);
            } else {
                view = (RelativeLayout) convertView;
            }
            CachedImage item = (CachedImage) getItem(position);

            if (item != null) {
                // Entries are filled lazily on first display. The ".." entry is created filled with
                // its name preset, so it is never filled.
                if (!item.filled) {
                    // Entries are filled on first display only, with true for the list layout.
                    FileUtils2.fillFileItemSimple(context, item, true, nameDisplayMode);
                }

                iconView = (ImageView) view
                    .findViewById(R.id.file_icon);
                // The row position is stored on the icon under the image loader's tag key.
                iconView.setTag(R.id.thumbImageUniversalLoader, position);
                sizeView = (TextView) view.findViewById(R.id.file_size);
                nameView = (TextView) view.findViewById(R.id.file_name);
                infoView = (TextView) view.findViewById(R.id.file_info);
                // The default name colours are taken once, from the first bound row. Each row then
                // resets to them, so a recycled row that showed a highlighted folder loses the
                // folder colour.
                if (textColors == null) {
                    textColors = nameView.getTextColors();
                }

                int index = -1;
                if (StringUtils.isNotEmpty(filterText)) {
                    // Matching is case-insensitive and only the first occurrence is marked. For
                    // example displayName "MyPhotos" with filter "ph" gives index 2 and end 4, and
                    // "Ph" is highlighted.
                    index = item.displayName.toLowerCase().indexOf(filterText);
                }

                if (index >= 0) {
                    int end = index + filterText.length();
                    SpannableStringBuilder sb = new SpannableStringBuilder(item.displayName);
                    sb.setSpan(new BackgroundColorSpan(filterHighlightColor), index, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new ForegroundColorSpan(Color.BLACK), index, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nameView.setText(sb);
                } else {
                    nameView.setText(item.displayName);
                }

                nameView.setTextColor(textColors);

                if (item.entryType == 1)//file
                {
                    // The upper four bits of fileType form the group tested in the default branch.
                    // For example fileType 70 gives 70 & 0xf0 = 64.
                    int type = item.fileType & 0xf0;
                    // The type icon is set first, and for the cases below the image loader then
                    // replaces it with a thumbnail.
                    thumbnailIcons.showIcon(iconView, item.fileType);
                    switch (item.fileType) {
                        case 17:
                        case 18:
                        case 19:
                        case 22: {
                            Uri uri = Uri.fromFile(item.file);
                            thumbnailLoader.displayImage(uri.toString(),
                                iconView, imageOptionsFolder, null);
                        }
                        break;
                        case 80:
                            // This type gets a thumbnail only when showZipThumbnails is set;
                            // otherwise it keeps the icon from showIcon.
                            if (showZipThumbnails) {
                                Uri uri = Uri.fromFile(item.file);
                                thumbnailLoader.displayImage(uri.toString(), iconView,
                                    imageOptionsFolder, null);
                            }
                            break;
                        default:
                            if (type == 64) {
                                if (imageOptionsFile != null) {
                                    Uri uri = Uri.fromFile(item.file);
                                    thumbnailLoader.displayImage(uri.toString(),
                                        iconView, imageOptionsFile, null);
                                }
                            } else if (type == 48) {
                                Uri uri = Uri.fromFile(item.file);
                                thumbnailLoader.displayImage(uri.toString(),
                                    iconView, imageOptionsApk, null);
                            }

                    }

                    sizeView.setText(item.subtitle);
                    sizeView.setVisibility(View.VISIBLE);

                    infoView.setText(item.title);
                    infoView.setVisibility(View.VISIBLE);
                } else if (item.entryType == 2)//folder
                {
                    iconView.setImageDrawable(thumbnailIcons.folderIcon);

                    infoView.setText(item.title);
                    infoView.setVisibility(View.VISIBLE);

                    // Folders hide the size but keep its space, so the name and info stay aligned
                    // with file rows.
                    sizeView.setVisibility(View.INVISIBLE);

                    if (item.highlighted) {
                        nameView.setTextColor(folderNameColor);
                    }
                } else {
                    // Entries that are neither file nor folder show the unknown icon and no size
                    // or info.
                    iconView.setImageDrawable(thumbnailIcons.unknownIcon);

                    sizeView.setVisibility(View.INVISIBLE);
                    infoView.setVisibility(View.INVISIBLE);
                }
            }

            return view;
        }
    }

    /**
     * Adapter for grid mode, with the same loading and highlighting as ListFileAdapter but cells
     * that show only an icon and a name.
     */
    private class GridFileAdapter extends FileListAdapter {

        private ImageView iconView;

        private ImageView checkView;

        private TextView nameView;

        public GridFileAdapter(File dir, File fileToRestore) {
            super();

            // Same setup as the list adapter: the ".." entry comes first unless at root, and a
            // missing path or a non-directory starts no loader.
            if (fileToRestore != null) {
                this.isFileTarget = fileToRestore.isFile();
            }
            loadCancelled = false;
            items = new ArrayList(150);
            pendingItems = new ArrayList(150);

            AppLog.logWtf(logTag, "showDirectory( " + dir + " )");
            currentDir = dir;
            selectedFile = fileToRestore;
            if (!dir.exists()) {
                AppLog.logTrace(logTag, "Attepted traversing to non-existing path: " + dir);
                return;
            }
            if (!currentDir.isDirectory()) {
                AppLog.logTrace(logTag, "Attempted traversing to non-directory path: " + dir);
                return;
            }

            if (!CmdBrowserDialog.this.isRootDir(currentDir)) {
                CachedImage parent = new CachedImage(currentDir.getParentFile(), 2, 0, true, "..");
                parent.filled = true;
                items.add(parent);
            }

            DirectoryLoaderThread loader = new DirectoryLoaderThread(gridView, this);
            loader.showLoading();
            loader.start();
        }

        public void cancelLoad() {
            loadCancelled = true;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (items == null || position < 0 || position >= items.size()) {
                return null;
            }
            return (CachedImage) items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout view = null;
            if (convertView == null) {
                int layout;
                if (!lightTheme) {
                    layout = R.layout.file_browser_grid_item;
                } else {
                    layout = R.layout.file_browser_grid_item_light;
                }

                view = (RelativeLayout) layoutInflater.inflate(layout, parent, false);
            } else {
                view = (RelativeLayout) convertView;
            }
            CachedImage item = (CachedImage) getItem(position);

            if (item != null) {
                if (!item.filled) {
                    // Grid cells fill their entries with false instead of the list's true.
                    FileUtils2.fillFileItemSimple(context, item, false, nameDisplayMode);
                }

                iconView = (ImageView) view
                    .findViewById(R.id.folderIcon);
                iconView.setTag(R.id.thumbImageUniversalLoader, position);

                nameView = (TextView) view.findViewById(R.id.folderName);
                checkView = (ImageView) view.findViewById(R.id.file_selchk);

                if (textColors == null) {
                    textColors = nameView.getTextColors();
                }

                // Same case-insensitive first-occurrence highlight as the list rows.
                int index = -1;
                if (StringUtils.isNotEmpty(filterText)) {
                    index = item.displayName.toLowerCase().indexOf(filterText);
                }

                if (index >= 0) {
                    int end = index + filterText.length();
                    SpannableStringBuilder sb = new SpannableStringBuilder(item.displayName);
                    sb.setSpan(new BackgroundColorSpan(filterHighlightColor), index, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new ForegroundColorSpan(Color.BLACK), index, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nameView.setText(sb);
                } else {
                    nameView.setText(item.displayName);
                }
                nameView.setTextColor(textColors);

                if (item.entryType == 1)//file
                {
                    int type = item.fileType & 0xf0;
                    thumbnailIcons.showIcon(iconView, item.fileType);
                    switch (item.fileType) {
                        case 17:
                        case 18:
                        case 19:
                        case 22: {
                            Uri uri = Uri.fromFile(item.file);
                            thumbnailLoader.displayImage(uri.toString(),
                                iconView, imageOptionsFolder, null);
                        }
                        break;
                        case 80:
                            if (showZipThumbnails) {
                                Uri uri = Uri.fromFile(item.file);
                                thumbnailLoader.displayImage(uri.toString(), iconView,
                                    imageOptionsFolder, null);
                            }
                            break;
                        default:
                            if (type == 64) {
                                if (imageOptionsFile != null) {
                                    Uri uri = Uri.fromFile(item.file);
                                    thumbnailLoader.displayImage(uri.toString(),
                                        iconView, imageOptionsFile, null);
                                }
                            } else if (type == 48) {
                                Uri uri = Uri.fromFile(item.file);
                                thumbnailLoader.displayImage(uri.toString(),
                                    iconView, imageOptionsApk, null);
                            }

                    }
                } else if (item.entryType == 2)//folder
                {
                    iconView.setImageDrawable(thumbnailIcons.folderIcon);

                    if (item.highlighted) {
                        nameView.setTextColor(folderNameColor);
                    }
                } else {
                    iconView.setImageDrawable(thumbnailIcons.unknownIcon);
                }

                // The selection check mark is always hidden; this dialog has no multi-select.
                checkView.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * State shared by an adapter and its DirectoryLoaderThread. loadCancelled is set on the UI
     * thread and polled by the loader. pendingItems is filled off the UI thread and appended to
     * items on the UI thread when the load is published.
     */
    private abstract class FileListAdapter extends BaseAdapter {

        protected boolean loadCancelled;

        protected ArrayList items;

        protected ArrayList pendingItems;

        protected ColorStateList textColors;

        protected File currentDir;

        protected File selectedFile;

        protected boolean isFileTarget;
    }

    /**
     * MediaEvent
     */
    private class MediaEventReceiver extends BroadcastReceiver {

        /**
         * The filter covers eject, removal, unmount and shared. The "file" data scheme is needed
         * because these broadcasts carry the volume as a file URI, and a filter without it would
         * not match them.
         */
        public IntentFilter createMediaFilter() {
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
            AppLog.logDebug(logTag, "Received MEDIA event: " + intent);

            // Only a showing dialog whose host Activity is not finishing reacts, by reporting null
            // once and dismissing. dismiss is guarded because the window may already be gone.
            if (CmdBrowserDialog.this.isShowing()) {
                Context hostContext = CmdBrowserDialog.this.context;
                if (hostContext != null) {
                    if (hostContext instanceof Activity) {
                        if (((Activity) hostContext).isFinishing()) {
                            return;
                        }
                    }
                }

                if (resultCallback != null) {
                    resultCallback.run(null);
                    resultCallback = null;
                }
                try {
                    dismiss();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }
    }

    /**
     * DirectoryLoaderThread
     */
    private class DirectoryLoaderThread extends Thread {

        /**
         * Exactly one of listView and gridView is set, depending on the constructor used;
         * publishLoadResult attaches to whichever is non-null.
         */
        ListView listView;

        GridView gridView;

        FileListAdapter fileAdapter;

        public DirectoryLoaderThread(ListView view, FileListAdapter adapter) {
            listView = view;
            fileAdapter = adapter;
            // Runs just below maximum priority.
            setPriority(Thread.MAX_PRIORITY - 1);
        }

        public DirectoryLoaderThread(GridView view, FileListAdapter adapter) {
            gridView = view;
            fileAdapter = adapter;
            setPriority(Thread.MAX_PRIORITY - 1);
        }

        protected Void loadInBackground(Void... params) {
            File files[] = null;
            try {
                // listFiles returns null for unreadable paths. In that case, or for an empty
                // folder, no entries are collected and publish shows the empty view, leaving only
                // any ".." entry.
                files = fileAdapter.currentDir.listFiles();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            if (files == null || files.length == 0) {
                return null;
            }

            if (shouldAbort()) {
                return null;
            }

            try {
                sleep(0);
            } catch (InterruptedException e) {
                AppLog.logThrowable(e);
            }

            collectFiles(files);

            return null;
        }

        protected void publishLoadResult(Void param) {
            // The Activity is needed to post to the UI thread; without one, or while it is
            // finishing, the result is dropped.
            if (getHostActivity() == null || getHostActivity().isFinishing()) {
                return;
            }

            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the UI thread, so an adapter superseded during the post is
                    // never attached.
                    if (shouldAbort()) {
                        return;
                    }

                    try {
                        loadingBar.setVisibility(View.GONE);

                        if (fileAdapter.pendingItems.size() > 1) {
                            emptyView.setVisibility(View.GONE);
                        } else if (fileAdapter.pendingItems.size() == 1) {
                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }

                        // The loaded entries are appended after the ".." entry that the adapter
                        // constructor may have added.
                        fileAdapter.items.addAll(fileAdapter.pendingItems);

                        if (listView != null) {
                            listView.setAdapter(fileAdapter);
                        } else {
                            gridView.setAdapter(fileAdapter);
                        }

                        if (listView != null) {
                            // The list applies the restored position at once and again after 100
                            // ms, once the list is laid out.
                            listView.setSelectionFromTop((restoreIndex >= 0 ? restoreIndex : 0),
                                restoreOffset);

                            listView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (shouldAbort()) {
                                        return;
                                    }

                                    // apply the scroll position again once the list is laid out
                                    listView.setSelectionFromTop(
                                        (restoreIndex >= 0 ? restoreIndex : 0),
                                        restoreOffset);
                                    // Clears only this thread's own reference, not the dialog's
                                    // listView.
                                    listView = null;
                                }
                            }, 100);
                        } else {
                            gridView.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (shouldAbort()) {
                                        return;
                                    }

                                    // The grid selects the saved cell after 100 ms and then, if an
                                    // offset was saved, scrolls by it 50 ms later.
                                    gridView.setSelection(restoreIndex >= 0 ? restoreIndex : 0);
                                    if (restoreOffset != 0) {
                                        gridView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                gridView.smoothScrollBy(restoreOffset, 0);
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
            });
        }


        /**
         * Shows the progress bar on the UI thread unless the load is already abandoned;
         * publishLoadResult hides it.
         */
        public void showLoading() {
            if (getHostActivity() == null || getHostActivity().isFinishing()) {
                return;
            }

            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (shouldAbort()) {
                        return;
                    }

                    try {
                        loadingBar.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            });
        }

        /**
         * Splits the entries into files and folders according to selectMode, sorts each group by
         * name and appends the folders before the files to pendingItems.
         */
        public void collectFiles(File[] files) {
            List<CachedImage> folders = new ArrayList<CachedImage>();
            List<CachedImage> fileItems = new ArrayList<CachedImage>();
            for (File file : files) {
                if (file.isFile()) {
                    // For a file, only the first set bit among 2, 8 and 16, in that order,
                    // decides. Bit 2 keeps every file.
                    if ((selectMode & 2) == 2) {
                        CachedImage img = new CachedImage(file);
                        img.entryType = 1;
                        fileItems.add(img);
                    } else if ((selectMode & 8) == 8) {
                        CachedImage img = new CachedImage(file);
                        final int fileType = FileUtils2.getFileType(file);
                        final int groupType = fileType & 0xf0;
                        // Bit 8 keeps files whose type group is 16 except type 20. For example
                        // fileType 18 gives 18 & 0xf0 = 16 and is kept, while 32 gives group 32
                        // and is dropped.
                        if (groupType == 16
                            && fileType != 20) {
                            img.entryType = 1;
                            img.fileType = fileType;
                            fileItems.add(img);
                        }
                    } else if ((selectMode & 16) == 16) {
                        String fileName = FileUtils2.getFileExtension(file);

                        // Bit 16 keeps files whose extension ends with "ttf", in any case.
                        if (StringUtils.isNotEmpty(fileName) && fileName.toLowerCase()
                            .endsWith("ttf")) {
                            CachedImage img = new CachedImage(file);
                            img.entryType = 1;
                            fileItems.add(img);
                        }
                    }
                } else if (file.isDirectory()) {
                    // Folders are listed only when bit 4 is set.
                    if ((selectMode & 4) == 4) {
                        CachedImage img = new CachedImage(file);
                        img.entryType = 2;
                        // When navigating up, the folder we came from is flagged through the
                        // highlighted field and later drawn in folderNameColor. selectedFile is cleared
                        // after the first hit so only one entry gets the mark. A file target
                        // (isFileTarget) never marks a folder.
                        if (fileAdapter.selectedFile != null
                            && !fileAdapter.isFileTarget
                            && fileAdapter.selectedFile.getName().equals(img.name)) {
                            img.highlighted = true; //use this as a marker
                            fileAdapter.selectedFile = null;
                        }
                        folders.add(img);
                    }
                }
            }

            // Sorting compares file names ignoring case. For example "b", "A" and "c" sort as "A",
            // "b", "c".
            Comparator cmp = new Comparator() {
                public int compareByName(CachedImage b1, CachedImage b2) {
                    return b1.file.getName().compareToIgnoreCase(b2.file.getName());
                }

                @Override
                public int compare(Object object1, Object object2) {
                    return compareByName((CachedImage) object1, (CachedImage) object2);
                }
            };
            try {
                sleep(0);
            } catch (InterruptedException e) {
                AppLog.logThrowable(e);
            }
            Collections.sort(folders, cmp);
            Collections.sort(fileItems, cmp);

            for (CachedImage folder : folders) {
                fileAdapter.pendingItems.add(folder);
            }
            for (CachedImage file : fileItems) {
                fileAdapter.pendingItems.add(file);
            }
            try {
                sleep(0);
            } catch (InterruptedException e) {
                AppLog.logThrowable(e);
            }
        }

        /**
         * The load is abandoned when the adapter was replaced or cancelled, or when no live host
         * Activity exists.
         */
        private boolean shouldAbort() {
            return fileAdapter == null
                || fileAdapter.loadCancelled
                || getHostActivity() == null
                || getHostActivity().isFinishing();
        }

        @Override
        public void run() {
            // The abort check runs between each stage, so a navigation that supersedes this load
            // stops it as early as possible.
            super.run();
            if (shouldAbort()) {
                return;
            }

            try {
                sleep(0);
            } catch (InterruptedException e) {
                AppLog.logThrowable(e);
            }

            if (shouldAbort()) {
                return;
            }

            loadInBackground(new Void[]{null});
            if (shouldAbort()) {
                return;
            }

            try {
                sleep(0);
            } catch (InterruptedException e) {
                AppLog.logThrowable(e);
            }

            publishLoadResult(null);
        }
    }

    /**
     * Searches the entry names of the current view's adapter off the UI thread. On completion it
     * stores the matching positions in filterResults and jumps to the first one.
     */
    private class FolderSearchTask extends CommonTask<Void, Void, Void> {

        /**
         * Already lower-cased by the caller; each name is lower-cased before the contains test.
         */
        private String query;

        private int firstMatch = -1;

        private ArrayList<Integer> matches = new ArrayList<Integer>();

        private boolean stopped = false;

        public FolderSearchTask(String query) {
            this.query = query;
        }

        private boolean isStopped() {
            return stopped || isCancelled();
        }

        /**
         * Idempotent; cancel(false) lets a running scan finish its current step, and isStopped
         * ends it at the next check.
         */
        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isStopped()) {
                return null;
            }

            matches.clear();
            firstMatch = -1;
            // Every adapter position is scanned, the ".." entry included, and each position whose
            // name contains the query is recorded in ascending order.
            if (listMode) {
                if (listAdapter != null) {
                    try {
                        for (int i = 0; i < listAdapter.getCount(); i++) {
                            if (isStopped()) {
                                return null;
                            }
                            CachedImage item = (CachedImage) listAdapter.getItem(i);
                            if (item.name.toLowerCase().contains(query)) {
                                if (firstMatch == -1) {
                                    firstMatch = i;
                                }
                                matches.add(i);
                            }
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            } else {
                if (gridAdapter != null) {
                    try {
                        for (int i = 0; i < gridAdapter.getCount(); i++) {
                            if (isStopped()) {
                                return null;
                            }
                            CachedImage item = (CachedImage) gridAdapter.getItem(i);
                            if (item.name.toLowerCase().contains(query)) {
                                if (firstMatch == -1) {
                                    firstMatch = i;
                                }
                                matches.add(i);
                            }
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A stopped search publishes nothing, so results from an older query never replace
            // newer ones.
            if (isStopped()) {
                return;
            }

            filterResults.clear();
            filterResults.addAll(matches);
            filterIcon.setImageResource(filterIconOn);
            // The jump button appears only when something matched. It is not hidden here when
            // nothing matched, so it can stay visible from an earlier search.
            if (filterResults.size() > 0) {
                filterMoveLayout.setVisibility(View.VISIBLE);
            }

            if (listMode) {
                listAdapter.notifyDataSetChanged();
                // filterPosition is set to 0 along with the jump to the first match, so the next
                // tap on the jump button moves to the second. For example, with matches 1, 4 and 7
                // the list shows position 1 and the next tap goes to 4.
                if (firstMatch >= 0) {
                    filterPosition = 0;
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
                    filterPosition = 0;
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
}
