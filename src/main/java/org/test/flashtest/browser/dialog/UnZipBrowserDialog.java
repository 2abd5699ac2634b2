/*
 * A dialog for picking the folder into which a source file's contents go, together with a
 * character encoding, and for handing that choice back through a ResultCallback. The caller builds
 * it with the static factory, which fills the fields before show() so that onCreate can read them.
 * onCreate wires the views and ends with a first directory load. Each navigation goes through
 * loadDirectory, which builds a fresh list or grid adapter. That adapter's constructor starts a
 * DirectoryLoadTask: it lists and sorts entries off the main thread, then attaches the adapter and
 * restores the saved scroll state. Shared mutable fields carry state between these steps:
 * currentDir, pathStack, scrollPosition/scrollOffset, filterText and matchPositions. The outcome
 * goes to the callback as a three-element result, a one-element "preview" array, or null.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.bitmapcache.ScrollState;
import app.bitmapcache.ViewerSettings;
import app.dialog.DialogHelper;
import app.dialog.ListItem;
import app.dialog.UnZipBrowserDialogLauncher;
import app.file.ExternalStorage;
import app.filebrowser.copymove.CachedImage;
import app.mount.StorageHelper;
import app.result.FolderCreateResult;
import app.settings.AppPrefs;

import callback.ResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.browser.copy.ShortCutItem.StorageType;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.pref.ZipPreference;
import org.test.flashtest.sdcardstatus.ui.custom.PathNavigationView;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.ExtensionStripper;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Handles its own button clicks in onClick and its own cancel in onCancel. Each way of closing
 * (OK, cancel, create-folder, preview, a second back press, a media event) hands resultCallback
 * either a result array or null.
 */
public class UnZipBrowserDialog extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    private final String TAG = "UnZipBrowserDialog";

    /**
     * Set by the factory before show(). onCreate turns it into currentDir with new
     * File(initialPath), so a null here makes that constructor throw.
     */
    private String initialPath;
    private boolean lightTheme;
    /**
     * populateItems tests bit 2 for files and bit 4 for folders. 14 has both set (14 & 2 = 2, 14 &
     * 4 = 4), so by default files and folders are both listed.
     */
    private int fileFilterFlags = 14;
    /**
     * Receives {path, encoding, "true"} on success, {"preview"} for the preview row, and null on
     * cancel or failure. It is called without a null check, so it must be set before any of those
     * paths runs.
     */
    private ResultCallback resultCallback;
    private Context context;
    /**
     * True for the list view and false for the grid. It picks which adapter and view the loader,
     * the scroll saving, the filter search and the click handlers all use. onCreate and
     * applyViewMode read it fresh from ViewerSettings.
     */
    private boolean listMode;
    /**
     * Copied once in onCreate. ListFileAdapter uses value 1 to pick the full-name row layouts, and
     * both adapters pass it to fillFileItemSimple.
     */
    private int nameDisplayMode;

    private Button okButton, cancelButton, createFolderButton;
    private ListView listView;
    private GridView gridView;
    private View emptyView;
    private ProgressBar loadingBar;
    private Spinner shortCutSpinner;
    private CheckBox folderCreateCheckBox;
    private ImageButton optionButton, mountListButton;
    private Spinner encodingSpinner;
    private TextView charsetText;
    private ViewGroup previewInArchiveLayout;
    private ImageView shortCutButton;
    PathNavigationView pathNavigationView;
    /**
     * Its name (or overrideName) becomes the default new-folder name in onCreate, so it must be
     * non-null before show().
     */
    private File sourceFile;
    /**
     * Compared with fixed codes. 80 shows an editable encoding spinner, 87 and 88 show the spinner
     * without a listener, and any other value hides the encoding row. 80, 87 and 88 also persist
     * the chosen encoding when a result is sent.
     */
    private int actionType;
    @SuppressWarnings("rawtypes")
    private ArrayList encodingList;
    private int encodingIndex;

    /**
     * Holds one ScrollState per folder level entered. A push happens when a subfolder is opened,
     * and a pop happens on ".." or the back key so the parent reopens at its old position.
     * applyViewMode clears it because saved list offsets don't apply to the grid.
     */
    private Stack pathStack;
    /**
     * Read by DirectoryLoadTask.onPostExecute after the load finishes. resetScrollPosition sets
     * -1, which the loader maps to row 0.
     */
    private int scrollPosition = 0;
    private int scrollOffset = 0;
    /**
     * Reused by saveScrollPosition in grid mode to read how much of the first cell is scrolled out
     * of view.
     */
    private Rect visibleRect = new Rect();
    /**
     * Registered in onCreate and unregistered by onCancel or onStop. Whichever runs first sets it
     * to null, so the other skips unregistering.
     */
    private MediaEventReceiver mediaReceiver;
    private BitmapDrawable gridFileIcon, gridFolderIcon, gridUnknownFileIcon;
    private BitmapDrawable fileIcon, folderIcon, unknownFileIcon;
    /**
     * First half of the two-press close in onBackPressed. loadCurrentDirectory clears it, and so
     * does the release of any key other than back.
     */
    private boolean backPressedOnce;
    private LayoutInflater inflater;

    /**
     * Null until onCreate sets it to "/". From then on isRootDirectory treats only "/" as the
     * root, so every adapter built afterwards offers a ".." entry everywhere else.
     */
    private File rootFile;

    /**
     * Built lazily by createSystemDetailDialog and reused on later mount-list clicks.
     */
    private SystemDetailDialog systemDetailDialog;
    private ResultCallback systemDetailCallback;

    /**
     * When non-empty, used in onCreate instead of sourceFile's name as the base of the default
     * new-folder name.
     */
    private String overrideName;
    /**
     * Recomputed by buildNewFolderHint on an io thread for each directory loaded. It is made
     * unique within currentDir there, and newFolderPath is derived from it. The OK and
     * create-folder handlers read newFolderPath later on the main thread.
     */
    private String newFolderName;
    private String newFolderPath;

    private ShortCutAdapter shortCutAdapter;

    // for filter
    private ImageView filterIcon;
    /**
     * The match-navigation control: it is shown only when a search found at least one match, and
     * each tap moves to the next match.
     */
    private ViewGroup filterMoveLayout;
    private EditText filterEditText;

    /**
     * Index into matchPositions of the match last scrolled to, or -1 when none has been chosen
     * yet.
     */
    private int currentMatchIndex = -1;
    private int filterIconOnResId, filterIconOffResId;
    /**
     * ARGB background colour painted behind the matched part of a name.
     */
    private int highlightColor = 0xFF8DFD73;
    /**
     * Adapter positions whose names contain the filter text. Only FilterSearchTask.onPostExecute
     * fills it, on the main thread, and toggling the filter off clears it.
     */
    private ArrayList<Integer> matchPositions = new ArrayList<Integer>();
    /**
     * The directory being shown. It is the target of OK when the new-folder box is unchecked, and
     * the base for the new-folder path.
     */
    File currentDir;
    private FilterSearchTask filterSearchTask;
    /**
     * Lower-cased search text that both adapters highlight in names. An empty value turns
     * highlighting off. loadDirectory clears it on every navigation.
     */
    private String filterText = "";

    private ListFileAdapter listAdapter;
    private GridFileAdapter gridAdapter;
    /**
     * Pending background computation of the new-folder hint. loadDirectory disposes it before
     * starting the next one.
     */
    private Disposable loadDisposable;

    /**
     * Registers itself as the cancel listener. It keeps the caller's context for registering the
     * receiver, inflating rows and the Activity check in MediaEventReceiver.
     */
    public UnZipBrowserDialog(Context context) {
        super(context);
        setOnCancelListener(this);
        this.context = context;
    }

    /**
     * Same as the plain constructor but with an explicit theme. The factory uses it for its retry
     * with the fallback style.
     */
    public UnZipBrowserDialog(Context context, int theme) {
        super(context, theme);
        setOnCancelListener(this);
        this.context = context;
    }

    public void setFileFilterFlags(int fileFilterFlags) {
        this.fileFilterFlags = fileFilterFlags;
    }

    /**
     * Tries the default theme first by passing a null theme to createAndShowDialogWithTheme.
     */
    public static UnZipBrowserDialog createAndShowDialog(Context activity, String title, String initialPath, int filterFlags, File sourceFile,
                                                            @SuppressWarnings("rawtypes") ArrayList encodingList, String encodingCharset, int actionType, ResultCallback callback) {
        return createAndShowDialogWithTheme(activity, null, title, initialPath, filterFlags, sourceFile, encodingList, encodingCharset, actionType, callback);
    }

    /**
     * Fills every field before show(), because show() runs onCreate, which reads initialPath,
     * sourceFile, actionType, encodingList and encodingIndex. encodingIndex is the first entry
     * containing encodingCharset, else 0. For example, with ["UTF-8", "ISO-8859-1"] and charset
     * "8859", i = 1 matches and the index is 1. encodingList and encodingCharset must be non-null,
     * since size() and contains() are called on them. If show() throws IllegalArgumentException
     * with no theme, the call repeats once with R.style.UnZipDialogThemeSafe. A second failure is
     * logged and rethrown.
     */
    public static UnZipBrowserDialog createAndShowDialogWithTheme(Context activity, Integer themeResId,
                                                                      String title, String initialPath, int filterFlags, File sourceFile,
                                                                      @SuppressWarnings("rawtypes") ArrayList encodingList,
                                                                      String encodingCharset, int actionType, ResultCallback callback) {
        final UnZipBrowserDialog dlg;
        if (themeResId != null) {
            dlg = new UnZipBrowserDialog(activity, themeResId);
        } else {
            dlg = new UnZipBrowserDialog(activity);
            // requestFeature must come before content is set, which is why it runs right after
            // construction and before show(). Any failure here is only logged and the dialog still
            // opens.
            try {
                Window wnd = dlg.getWindow();
                if (wnd != null) {
                    wnd.requestFeature(Window.FEATURE_LEFT_ICON);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
        dlg.initialPath = initialPath;
        dlg.resultCallback = callback;
        dlg.setTitle(title);
        dlg.setFileFilterFlags(filterFlags);
        dlg.sourceFile = sourceFile;
        dlg.actionType = actionType;
        dlg.encodingList = encodingList;
        // Stops at the first entry that contains the charset as a substring, so an earlier, longer
        // entry wins over a later exact one.
        int index = 0;
        for (int i = 0; i < encodingList.size(); i++) {
            String charset = (String) encodingList.get(i);
            if (charset.contains(encodingCharset)) {
                index = i;
                break;
            }
        }
        dlg.encodingIndex = index;
        try {
            dlg.show();
        } catch (IllegalArgumentException e) {
            if (themeResId != null) {
                AppLog.logErrorWithThrowable("UnZipDialog", "Failed with safe theme", e);
                throw e;
            } else {
                // The retry passes a non-null theme, so if it fails too, the branch above rethrows
                // instead of recursing again. The caller gets the retry's dialog.
                return createAndShowDialogWithTheme(activity, R.style.UnZipDialogThemeSafe, title, initialPath, filterFlags, sourceFile, encodingList, encodingCharset, actionType, callback);
            }
        }
        // Runs only after a successful show(). Touches outside and the default back handling no
        // longer cancel. The dialog then closes only through its buttons, the back-key override,
        // or a media event.
        dlg.setCanceledOnTouchOutside(false);
        dlg.setCancelable(false);
        return dlg;
    }

    private void applyViewMode() {
        // selectBrowserViewType holds the view mode here: 0 means list, anything else means grid.
        listMode = (ViewerSettings.getInstance().selectBrowserViewType == 0);
        // Reloads only when the adapter for the new mode is missing or shows another directory
        // than currentDir. For example, the first switch from list to grid finds gridAdapter null
        // and loads currentDir into the grid, while switching back to a list already showing
        // currentDir reloads nothing.
        if (listMode) {
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            if (listAdapter != null) {
                if (currentDir != null) {
                    File currentDirectory = listAdapter.currentDirectory;
                    if (currentDirectory == null || !currentDir.equals(currentDirectory)) {
                        loadCurrentDirectory();
                    }
                } else {
                    loadCurrentDirectory();
                }
            } else {
                loadCurrentDirectory();
            }
        } else {
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);

            if (gridAdapter != null) {
                if (currentDir != null) {
                    File currentDirectory = gridAdapter.currentDirectory;
                    if (currentDirectory == null || !currentDir.equals(currentDirectory)) {
                        loadCurrentDirectory();
                    }
                } else {
                    loadCurrentDirectory();
                }
            } else {
                loadCurrentDirectory();
            }
        }
        // Cleared in both branches because positions saved for one view type would restore the
        // wrong rows in the other.
        pathStack.clear();
    }

    /**
     * Builds the storage-list dialog and its callback only once. Later calls return at the first
     * check.
     */
    private void createSystemDetailDialog() {
        if (systemDetailDialog != null) {
            return;
        }

        if (systemDetailCallback == null) {
            systemDetailCallback = new ResultCallback() {

                @Override
                public void run(Object arg) {
                    // The argument is the ListItem id: -1 for "/", otherwise an index into
                    // ViewerSettings.storageVolumes.
                    onDirectorySelected((Integer) arg);
                }

                public void onDirectorySelected(Integer idx) {
                    // A null id is ignored rather than unboxed.
                    if (idx == null) return;

                    try {
                        File f = null;
                        if (idx == -1) {
                            f = new File("/");
                        } else {
                            // Ids beyond the current volume list are dropped instead of throwing
                            // from get().
                            if (idx >= ViewerSettings.storageVolumes.size())
                                return;
                            f = (File) ViewerSettings.storageVolumes.get(idx);
                        }
                        // Only existing directories are opened. The scroll position is reset first
                        // so the new folder starts at the top.
                        if (f != null && f.exists() && f.isDirectory()) {
                            resetScrollPosition();
                            loadDirectory(f, null);
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            };
        }

        if (systemDetailDialog == null) {
            systemDetailDialog = new SystemDetailDialog(context, null, systemDetailCallback);
            // Feature request made before the dialog is first shown, as requestFeature requires.
            systemDetailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        }
    }

    /**
     * Fills the shortcut spinner with the external storage directory, then the first other storage
     * volume that is a directory and not the same file, then "/". iconMode is 2 for the light
     * theme and 0 otherwise. The selection listener loads a location only for user picks.
     * updateShortCutSelection stores the position it selected programmatically in the spinner's
     * tag, and a selection equal to that tag returns early. While the tag is still null, as during
     * the initial setSelection(0) here, nothing is loaded either.
     */
    private void setupShortCutSpinner() {
        int iconMode = 0;
        if (lightTheme) {
            iconMode = 2;
        }
        shortCutAdapter = new ShortCutAdapter(getContext(), 3, true);
        shortCutAdapter.setDarkTheme(lightTheme);
        shortCutSpinner.setAdapter(shortCutAdapter);
        ArrayList<ShortCutItem> items = new ArrayList<ShortCutItem>();
        File sd = Environment.getExternalStorageDirectory();
        items.add(new ShortCutItem(StorageType.INNER_STORAGE, sd.getName(), sd.getAbsolutePath(), DialogHelper.getPhoneIcon72(iconMode)));
        // add the first other readable storage root
        if (ViewerSettings.storageVolumes.size() > 0) {
            for (File v : (Vector<File>) ViewerSettings.storageVolumes) {
                if (FileUtils2.isSameFile(v, sd))
                    continue;
                if (v.isDirectory()) {
                    items.add(new ShortCutItem(StorageType.EXTERNAL_STORAGE, v.getName(), v.getAbsolutePath(), DialogHelper.getSdStorageIcon(iconMode)));
                    break;
                }
            }
        }
        File root = new File("/");
        items.add(new ShortCutItem(StorageType.SYSTEM_ROOT, "Root", root.getAbsolutePath(), DialogHelper.getDataUsageIcon(iconMode)));
        shortCutAdapter.setItems(items);
        if (items.size() > 0) {
            shortCutSpinner.setSelection(0);
        }
        items.clear();
        shortCutSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The tag check filters out programmatic selections, as described above. Without
                // it, every navigation would select a shortcut and trigger a second load.
                Object tag = shortCutSpinner.getTag();
                if (tag != null && tag instanceof Integer) {
                    int idx = ((Integer) tag).intValue();
                    if (idx == position)
                        return;

                    ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(position);
                    if (item != null) {
                        // Only the two storage kinds get a toast. Root and custom-folder entries
                        // load silently.
                        if (item.storageType == StorageType.INNER_STORAGE) {
                            Toasts.showResToastDuration(getContext(), R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
                        } else if (item.storageType == StorageType.EXTERNAL_STORAGE) {
                            Toasts.showResToastDuration(getContext(), R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
                        }
                        File newLocation = new File(item.path);
                        // Unreadable locations are skipped, leaving the current directory on
                        // screen.
                        if (newLocation.canRead()) {
                            resetScrollPosition();
                            loadDirectory(newLocation, null);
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
     * Decides whether a directory gets a ".." entry and whether the back key moves up. With
     * rootFile set, only equality with it counts. Before that, the storage path, its /mnt variant
     * and "//" count. For example, a storage path "/mnt/sdcard" gives the variant "/sdcard", so
     * both "/mnt/sdcard" and "/sdcard" count as root.
     */
    private boolean isRootDirectory(File currentDir) {
        String path = currentDir.getAbsolutePath();
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (rootFile != null) {
            if (currentDir.equals(rootFile)) {
                return true;
            }
        } else {
            String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String mntVariant = "";
            if (storagePath.startsWith("/mnt/")) {
                mntVariant = storagePath.substring(4);
            } else {
                mntVariant = "/mnt/" + storagePath;
            }
            return path.equals(storagePath) || path.equals(mntVariant) || path.equals("//");
        }
        return false;
    }

    private static void logError(Throwable e) {
        AppLog.logThrowable(e);
    }

    /**
     * Builds the result as [0] target path, [1] spinner encoding after
     * ZipPreference.stripParentheses, [2] "true". The target is newFolderPath, created here first,
     * when the box is checked, and currentDir otherwise. A failed folder creation sends null. For
     * action types 80, 88 and 87, the encoding is also stored in ViewerSettings and persisted
     * through AppPrefs before the callback runs.
     */
    private void submitSelection() {
        if (folderCreateCheckBox.isChecked()) {
            if (newFolderPath != null && newFolderPath.length() > 0) {
                File f = new File(newFolderPath);
                boolean result = FileUtils.createDirectory(context, f.getParentFile(), f.getName());
                if (result) {
                    String[] extractResult = new String[3];
                    extractResult[0] = newFolderPath;
                    extractResult[1] = ZipPreference.stripParentheses((String) encodingSpinner.getSelectedItem());
                    extractResult[2] = String.valueOf(true);
                    if (actionType == 80
                            || actionType == 88
                            || actionType == 87) {
                        ViewerSettings.getInstance().encoding = extractResult[1];
                        AppPrefs.getInstance().putZipEncoding(context, String.valueOf(ViewerSettings.getInstance().encoding));
                    }
                    resultCallback.run(extractResult);
                } else {
                    resultCallback.run(null);
                }
            }
        } else {
            // Uses currentDir as-is; the writability of that path was already decided by the
            // caller's check.
            String[] extractResult = new String[3];
            extractResult[0] = currentDir.getAbsolutePath();
            extractResult[1] = ZipPreference.stripParentheses((String) encodingSpinner.getSelectedItem());
            extractResult[2] = String.valueOf(true);
            if (actionType == 80
                    || actionType == 88
                    || actionType == 87) {
                ViewerSettings.getInstance().encoding = extractResult[1];
                AppPrefs.getInstance().putZipEncoding(context, String.valueOf(ViewerSettings.getInstance().encoding));
            }
            resultCallback.run(extractResult);
        }
    }

    /**
     * Runs on an io thread from the OK handler. An existing folder must be writable. A missing one
     * is created inside its parent. A null folder throws at exists(), and that exception reaches
     * handleError through the Single's error path.
     */
    private FolderCreateResult checkFileAccess(File folder) throws Exception {
        if (folder.exists()) {
            if (!FileUtils.canWriteToDirectory(context, folder)) {
                return FolderCreateResult.NOT_WRITABLE;
            }
        } else {
            boolean created = FileUtils.createDirectory(context, folder.getParentFile(), folder.getName());
            if (!created) {
                return FolderCreateResult.NOT_CREATED;
            }
        }
        return FolderCreateResult.SUCCESS;
    }

    /**
     * Initialises the service manager with the application instance, binds it and restarts it.
     * onCreate calls this only while getInstance() returns null.
     */
    private void initImageViewer() {
        UnZipServiceManager.init(ImageViewerApp.getInstance());
        UnZipServiceManager.getInstance().bindService();
        UnZipServiceManager.getInstance().restart();
    }

    /**
     * Both failure kinds get the same permission toast and a null result. Success continues into
     * submitSelection on the main thread.
     */
    private void handleAccessResult(FolderCreateResult result) {
        switch (result) {
            case NOT_WRITABLE:
            case NOT_CREATED:
                Toasts.showResToastDuration(context, R.string.lollipop_file_write_permission_error, Toast.LENGTH_SHORT);
                resultCallback.run(null);
                break;
            case SUCCESS:
                submitSelection();
                break;
        }
    }

    /**
     * Clears the back-press flag so a reload restarts the two-press confirmation before reloading
     * currentDir.
     */
    private void loadCurrentDirectory() {
        backPressedOnce = false;
        loadDirectory(currentDir, null);
    }

    /**
     * Error path of the OK handler's access check. The exception message is shown only when
     * non-empty, and the caller always receives null.
     */
    private void handleError(Throwable t) {
        logError(t);
        if (StringUtils.isNotEmpty(t.getMessage())) {
            Toasts.showToastDuration(context, t.getMessage(), Toast.LENGTH_SHORT);
        }
        resultCallback.run(null);
    }

    /**
     * Runs on an io thread via loadDirectory. It makes newFolderName unique inside currentDir,
     * stores the resulting absolute path in newFolderPath, and builds "(label)dir/name" with the
     * name part in green and bold. For example, label "New", currentDir "/sdcard" and name "docs"
     * give "(New)/sdcard/docs". That makes s = 13 and e = 17, and both spans cover 13..17. With no
     * name it returns null, which setFolderHint ignores.
     */
    private SpannableStringBuilder buildNewFolderHint() {
        SpannableStringBuilder ssb = null;
        if (newFolderName != null && newFolderName.length() > 0) {
            newFolderName = FileUtils2.makeUniqueNameInFolder(newFolderName, currentDir);
            File f = new File(currentDir, newFolderName);
            newFolderPath = f.getAbsolutePath();

            StringBuilder sb = new StringBuilder();
            sb.append("(").append(getContext().getString(R.string.explorer_create_folder)).append(")").append(currentDir.getPath()).append(File.separator);
            int s = sb.length();
            sb.append(newFolderName);
            int e = sb.length();

            ssb = new SpannableStringBuilder(sb.toString());

            // Guards against an empty name range, where the spans would cover nothing.
            if ((s > 0 && e > s)) {
                int color = ColorUtil.resolveColor(context, Color.parseColor("#FF00C752"));
                ForegroundColorSpan fcs = new ForegroundColorSpan(color);
                ssb.setSpan(fcs, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                StyleSpan bss = new StyleSpan(Typeface.BOLD);
                ssb.setSpan(bss, s, e, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        return ssb;
    }

    /**
     * Pushes the first visible position and a pixel offset for the level being left. In list mode,
     * the offset is the first row's top, which is negative when it is partly scrolled off. For
     * example, row 12 at top -30 is saved as (12, -30), and setSelectionFromTop(12, -30) later
     * rebuilds it. In grid mode, the offset is the hidden height of the first cell. The loader
     * later passes it to smoothScrollBy.
     */
    private void saveScrollPosition() {
        int position;
        int y;

        if (this.listMode) {
            position = listView.getFirstVisiblePosition();
            View view = listView.getChildAt(0);
            if (view != null) {
                y = view.getTop();
            } else {
                y = 0;
            }

            pathStack.push(new ScrollState(position, y));
        } else {
            position = gridView.getFirstVisiblePosition();
            View view = gridView.getChildAt(0);
            if (view != null) {
                view.getLocalVisibleRect(visibleRect);
                y = visibleRect.top;
                pathStack.push(new ScrollState(position, y));
            } else {
                pathStack.push(new ScrollState(position, 0));
            }
        }
    }

    /**
     * Runs on the main thread with the hint from buildNewFolderHint. A null hint leaves the
     * previous checkbox text in place.
     */
    private void setFolderHint(SpannableStringBuilder ssb) {
        if (ssb != null) {
            folderCreateCheckBox.setText(ssb);
        }
    }

    /**
     * Keeps the shortcut spinner and the path bar in step with the shown directory. A matching
     * shortcut is selected. Otherwise, a trailing custom-folder entry is replaced by one for this
     * folder, so at most one custom entry exists. For example, with [storage, sd, Root], opening
     * /sdcard/Download appends entry 3, and then opening /sdcard/Music replaces it. The tag is set
     * before setSelection so the listener ignores the change. Paths that are not directories
     * change nothing.
     */
    private void updateShortCutSelection(File selectedFilePath) {
        int appTheme = 0;
        if (this.lightTheme) {
            appTheme = 2;
        }
        if (selectedFilePath.isDirectory()) {
            int pos = -1;
            for (int i = 0; i < shortCutAdapter.getCount(); i++) {
                ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(i);
                if (FileUtils2.isSameFilePath(selectedFilePath.getAbsolutePath(), item.path)) {
                    pos = i;
                    break;
                }
            }
            if (pos >= 0) {
                shortCutSpinner.setTag(pos);
                shortCutSpinner.setSelection(pos);
            } else {
                // replace the previous custom folder entry at the end of the list
                ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
                if (item.storageType == StorageType.NORMAL_FOLDER) {
                    shortCutAdapter.getItems().remove(item);
                }
                item = new ShortCutItem(StorageType.NORMAL_FOLDER, selectedFilePath.getName(), selectedFilePath.getAbsolutePath(),
                        DialogHelper.getFolderIcon(appTheme), rootFile);
                shortCutAdapter.addItem(item);
                shortCutSpinner.setTag(shortCutAdapter.getCount() - 1);
                shortCutSpinner.setSelection(shortCutAdapter.getCount() - 1);
            }
            pathNavigationView.setText(selectedFilePath.getAbsolutePath());
        }
    }

    /**
     * Shows the storage-list dialog, or does nothing when no volumes are known. The "/" entry is
     * added first with id -1 when it is readable. Each readable volume follows with its list index
     * as id. The volume whose canonical path matches the external storage directory gets the phone
     * icon, and the others get the SD icon. Icons that fail to load stay null and are only logged.
     */
    public void showSystemDetailDialog() {
        if (ViewerSettings.storageVolumes.size() == 0) {
            return;
        }

        createSystemDetailDialog();

        BitmapDrawable rootDrawable = null;
        BitmapDrawable phoneDrawable = null;
        BitmapDrawable sdcardDrawable = null;

        try {
            int iconMode = 0;
            if (lightTheme) {
                iconMode = 2;
            }
            rootDrawable = (BitmapDrawable) context.getResources().getDrawable(DialogHelper.getDataUsageIcon(iconMode));
            phoneDrawable = (BitmapDrawable) context.getResources().getDrawable(DialogHelper.getPhoneIcon72(iconMode));
            sdcardDrawable = (BitmapDrawable) context.getResources().getDrawable(DialogHelper.getSdStorageIcon(iconMode));
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < ViewerSettings.storageVolumes.size(); i++) {
            if (i == 0) {
                File root = new File("/");
                if (root.exists() && root.canRead()) {
                    SpannableStringBuilder ssb = new SpannableStringBuilder("/");
                    items.add(new ListItem(ssb, -1, rootDrawable, null));
                }
            }
            // Each root keeps its index in storageVolumes as its id, even when unreadable roots
            // before it are skipped, so the callback can index the list directly.
            File f = (File) ViewerSettings.storageVolumes.get(i);
            if (f.exists() && f.canRead()) {
                BitmapDrawable drawable = null;
                if (FileUtils2.isSameCanonicalPath(Environment.getExternalStorageDirectory(), f)) {
                    drawable = phoneDrawable;
                } else {
                    drawable = sdcardDrawable;
                }
                int start = f.getName().length();
                SpannableStringBuilder ssb = new SpannableStringBuilder(f.getName() + "\n" + f.getAbsolutePath());
                items.add(new ListItem(ssb, i, drawable, null));
            }
        }
        // The callback is set again each time before the items are replaced and the list is
        // scrolled to its top.
        systemDetailDialog.setCallback(systemDetailCallback);
        systemDetailDialog.setItems(items);
        systemDetailDialog.setTag(null);
        systemDetailDialog.scrollToTop();
        try {
            systemDetailDialog.show();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * -1 marks "no saved position". DirectoryLoadTask turns any negative position into row 0 with
     * offset 0.
     */
    void resetScrollPosition() {
        this.scrollPosition = -1;
        this.scrollOffset = 0;
    }

    /**
     * Single entry point for showing a directory. prevDir lets the new adapter highlight the child
     * folder the user just came back from. The old adapter of the current mode is only flagged as
     * cancelled: its task checks the flag and drops its results instead of attaching them. The new
     * adapter's constructor starts its own load. The previous hint computation is disposed so that
     * a slower one for an older directory cannot overwrite the new hint.
     */
    void loadDirectory(File dir, File prevDir) {
        filterText = "";
        currentDir = dir;
        if (listMode) {
            if (listAdapter != null) {
                listAdapter.cancelLoad();
            }
            listAdapter = new ListFileAdapter(currentDir, prevDir);
        } else {
            if (gridAdapter != null) {
                gridAdapter.cancelLoad();
            }
            gridAdapter = new GridFileAdapter(currentDir, prevDir);
        }
        // Runs right away, before the listing finishes, so the spinner and path bar change at
        // once.
        updateShortCutSelection(currentDir);

        if (loadDisposable != null) {
            loadDisposable.dispose();
            loadDisposable = null;
        }
        loadDisposable = Single.fromCallable(this::buildNewFolderHint)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setFolderHint, UnZipBrowserDialog::logError);
    }

    @Override
    public void onBackPressed() {
        // First press only warns. A second press with no reload and no other key release in
        // between closes the dialog and reports null.
        if (!this.backPressedOnce) {
            this.backPressedOnce = true;
            Toasts.showResToastDuration(this.context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
        } else {
            try {
                dismiss();
                this.resultCallback.run(null);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reports null and unregisters the media receiver if onStop has not done so already.
        this.resultCallback.run(null);
        if (this.mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            this.mediaReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        // All dialog controls share this handler and are told apart by view id.
        switch (v.getId()) {
            // OK dismisses first. The target is newFolderPath when the box is checked and
            // currentDir otherwise. On SDK 19, a target inside the external SD card is probed by
            // creating a uniquely named temporary file, and failure sends null plus an alert.
            // Other SDK levels check or create the folder on an io thread and continue in
            // handleAccessResult.
            case R.id.ok:
                dismiss();
                int targetSdk = Build.VERSION.SDK_INT;
                // Android 4.4 (KitKat): check that the external SD card is writable
                if (targetSdk == 19) {
                    File targetDir = null;
                    if (folderCreateCheckBox.isChecked()) {
                        if (StringUtils.isNotEmpty(newFolderPath)) {
                            targetDir = new File(newFolderPath);
                        }
                    } else {
                        targetDir = new File(currentDir.getAbsolutePath());
                    }
                    if (targetDir != null && ExternalStorage.isInExternalSd(context, targetDir.getAbsolutePath())) {
                        // The timestamp in the name keeps the probe from colliding with an
                        // existing file.
                        File testFile = new File(targetDir, "__dummy_" + System.currentTimeMillis() + ".dat");
                        boolean writable = FileUtils2.canCreateFile(testFile);
                        if (!writable) {
                            resultCallback.run(null);
                            if (targetSdk == 19) {// KitKat
                                DialogHelper.showAlertDialogByResource(context, R.string.app_name, R.string.error_extract_file_write_error_on_externalsdcard_kitkat, null);
                            }  else if (targetSdk >= 21) { // Lollipop and up
                                DialogHelper.showAlertDialogByResource(context, R.string.app_name, R.string.error_extract_file_write_error_on_externalsdcard_lollipop, null);
                            }
                            return;
                        }
                    }
                    submitSelection();
                } else {
                    File folder = null;
                    if (folderCreateCheckBox.isChecked()) {
                        if (StringUtils.isNotEmpty(newFolderPath)) {
                            folder = new File(newFolderPath);
                        }
                    } else {
                        folder = new File(currentDir.getAbsolutePath());
                    }
                    // Copied into a final local so the lambda can capture it. It may be null when
                    // the box is checked but no path was computed.
                    final File targetFolder = folder;
                    Single.fromCallable(() -> checkFileAccess(targetFolder))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(this::handleAccessResult, this::handleError);
                }
                break;

            // Cancel simply closes and reports null.
            case R.id.cancel:
                dismiss();
                resultCallback.run(null);
                break;

            // Creates every missing level of newFolderPath and sends the same three-element result
            // as submitSelection. If mkdirs returns false, the result is null. onCreate starts
            // this button hidden and disabled, and the checkbox listener enables it.
            case R.id.createFolder: {
                dismiss();
                if (newFolderPath != null && newFolderPath.length() > 0) {
                    if (new File(newFolderPath).mkdirs()) {
                        String[] extractResult = new String[3];
                        extractResult[0] = newFolderPath;
                        extractResult[1] = ZipPreference.stripParentheses((String) encodingSpinner.getSelectedItem());
                        extractResult[2] = String.valueOf(true);
                        if (actionType == 80
                                || actionType == 88
                                || actionType == 87) {
                            ViewerSettings.getInstance().encoding = extractResult[1];
                            AppPrefs.getInstance().putZipEncoding(context, String.valueOf(ViewerSettings.getInstance().encoding));
                        }
                        resultCallback.run(extractResult);
                    } else {
                        resultCallback.run(null);
                    }
                }
            }
            break;

            case R.id.optionBtn:
                // selectBrowserViewType is the view mode and copyType the copy type passed to the
                // options dialog.
                int initialViewMode = ViewerSettings.getInstance().selectBrowserViewType;
                // Both current values are passed to the options dialog. Only the first returned
                // value, the view mode, is applied and saved.
                int initialCopyType = ViewerSettings.getInstance().copyType;
                UnZipOptionDialog.show(context, UnZipOptionDialog.MODE_OVERWRITE, initialViewMode, initialCopyType,
                        new ResultCallback() {

                            public void onOptionsChanged(Integer[] selected) {
                                // Needs at least two values. The first becomes the view mode,
                                // which is applied at once and persisted so the next dialog opens
                                // in the same mode.
                                if (selected != null && selected.length >= 2) {
                                    ViewerSettings.getInstance().selectBrowserViewType = selected[0];
                                    applyViewMode();
                                    AppPrefs.putIntPref(context, "sel_file_browser_viwetype_key", ViewerSettings.getInstance().selectBrowserViewType);
                                }
                            }

                            @Override
                            public void run(Object arg) {
                                onOptionsChanged((Integer[]) arg);
                            }
                        });
                break;

            // Mounts are refreshed before the list is built so that storage inserted since the
            // last call appears.
            case R.id.mountListBtn:
                StorageHelper.refreshMounts();
                showSystemDetailDialog();
                break;

            case R.id.previewInArchiveLayout: {
                dismiss();
                // A one-element array lets the caller tell the preview request apart from a
                // three-element folder result.
                resultCallback.run(new String[]{"preview"});
            }
            break;

            case R.id.shortCutBtn: {
                // Opening the dropdown is skipped when the owning context is gone or the dialog is
                // hidden. Any error from it is only logged.
                if (!ActivityUtils.isContextGone(context) && isShowing()) {
                    try {
                        shortCutSpinner.performClick();
                    } catch (Exception e) {
                        AppLog.logErrorWithThrowable("UnZipBrowserDialog", "Error performing spinner click", e);
                    }
                }
            }
            break;

            case R.id.filterIv: {
                // Visibility of the text field is the on/off state of the filter. Turning it off
                // stops any search, clears the text, matches and index, restores the icon, and
                // redraws so highlights disappear. Turning it on only shows the field and keyboard
                // with cleared state, and the text watcher then starts searches.
                if (filterEditText.getVisibility() == View.VISIBLE) { // filter disable
                    filterEditText.setVisibility(View.GONE);
                    filterMoveLayout.setVisibility(View.GONE);
                    KeyboardUtils.hideKeyboardForView(context, filterEditText);
                    if (filterSearchTask != null) {
                        filterSearchTask.stopTask();
                    }
                    filterEditText.setText("");
                    filterText = "";
                    currentMatchIndex = -1;
                    matchPositions.clear();
                    filterIcon.setImageResource(filterIconOffResId);
                    // Redraws whichever adapter the current view uses, since the highlight is
                    // drawn in getView from filterText.
                    if (listMode) {
                        listAdapter.notifyDataSetChanged();
                    } else {
                        gridAdapter.notifyDataSetChanged();
                    }
                } else {
                    filterEditText.setVisibility(View.VISIBLE);
                    KeyboardUtils.showKeyboard(this.context, filterEditText, true);
                    filterEditText.setText("");
                    filterText = "";
                    currentMatchIndex = -1;
                    matchPositions.clear();
                    filterIcon.setImageResource(filterIconOnResId);
                }
            }
            break;

            case R.id.filterMoveLayout: {
                // Cycles through matches and wraps past the end. For example, with three matches
                // and index 2, the index becomes 3, then wraps to 0, and the view jumps to
                // matchPositions[0]. With no matches, the index becomes 0 and the range check
                // below skips the jump.
                currentMatchIndex++;
                if (currentMatchIndex >= matchPositions.size()) {
                    currentMatchIndex = 0;
                }
                if (currentMatchIndex >= 0 && currentMatchIndex < matchPositions.size()) {
                    try {
                        if (listMode) {
                            listView.setSelection(matchPositions.get(currentMatchIndex));
                        } else {
                            gridView.setSelection(matchPositions.get(currentMatchIndex));
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            }
            break;
        }
    }

    /**
     * Picks the layout by theme, sizes the window, binds views and listeners, and registers the
     * media receiver. It then derives the default new-folder name and the encoding controls, and
     * finally loads initialPath. Everything it reads from fields (initialPath, sourceFile,
     * actionType, encodingList, encodingIndex) must be set before show(), which the factory does.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ThemeUtils.isLightTheme(context)) {
            setContentView(R.layout.file_browser_unzip_dialog_light);
            lightTheme = true;
        } else {
            setContentView(R.layout.file_browser_unzip_dialog);
            lightTheme = false;
        }
        int iconMode = 0;
        if (lightTheme) {
            iconMode = 2;
        }
        // Icon shown while the filter is on and icon shown while it is off, both picked for the
        // theme.
        filterIconOnResId = DialogHelper.getFilterCancelIcon(iconMode);
        filterIconOffResId = DialogHelper.getFilterIcon(iconMode);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels;
        // The window is the screen width minus 20dp. For example, a 1080px-wide screen at density
        // 3 gives 1080 - 60 = 1020px, with full height.
        int margin = (int) DensityUtil.dpToPx(context, 20.0f);
        int width = w - margin;
        Window dialogWindow = getWindow();
        dialogWindow.setLayout(width, WindowManager.LayoutParams.MATCH_PARENT);

        listMode = (ViewerSettings.getInstance().selectBrowserViewType == 0);
        // fileNameDisplayType selects the list row layout; 1 uses the full-name layouts.
        nameDisplayMode = ViewerSettings.getInstance().fileNameDisplayType;
        // Must exist before any navigation, since the click handlers and onKeyDown push onto and
        // pop from it.
        pathStack = new Stack();
        shortCutSpinner = (Spinner) findViewById(R.id.shortCutSpinner);
        loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
        shortCutButton = (ImageView) findViewById(R.id.shortCutBtn);
        pathNavigationView = (PathNavigationView) findViewById(R.id.currentDir);
        pathNavigationView.setDarkMode(!lightTheme);
        okButton = (Button) findViewById(R.id.ok);
        cancelButton = (Button) findViewById(R.id.cancel);
        listView = (ListView) findViewById(R.id.listview);
        gridView = (GridView) findViewById(R.id.gridview);
        folderCreateCheckBox = (CheckBox) findViewById(R.id.folderCreateChkbx);
        createFolderButton = (Button) findViewById(R.id.createFolder);
        optionButton = (ImageButton) findViewById(R.id.optionBtn);
        mountListButton = (ImageButton) findViewById(R.id.mountListBtn);
        charsetText = (TextView) findViewById(R.id.charsetTv);
        encodingSpinner = (Spinner) findViewById(R.id.spinner);
        previewInArchiveLayout = (ViewGroup) findViewById(R.id.previewInArchiveLayout);
        filterIcon = (ImageView) findViewById(R.id.filterIv);
        filterMoveLayout = (ViewGroup) findViewById(R.id.filterMoveLayout);
        filterEditText = (EditText) findViewById(R.id.filterEd);
        emptyView = findViewById(R.id.emptyView);
        filterIcon.setOnClickListener(this);
        filterMoveLayout.setOnClickListener(this);
        shortCutButton.setOnClickListener(this);

        UnZipBrowserDialogLauncher.bindPathListener(this);

        // The filter field and match navigation start hidden until the filter icon is tapped.
        filterEditText.setVisibility(View.GONE);
        filterMoveLayout.setVisibility(View.GONE);

        filterEditText.addTextChangedListener(new TextWatcher() {
                                                  public void onTextChanged(CharSequence s, int start, int before, int count) {}
                                                  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                                                  // Searches start only for text of two or more
                                                  // characters that isn't all whitespace. Shorter
                                                  // input leaves the previous matches in place. A
                                                  // running search is stopped before the new one
                                                  // starts, and the text is lower-cased to match names
                                                  // lower-cased the same way.
                                                  public void afterTextChanged(Editable s) {
                                                      String text = s.toString();
                                                      if (text.trim().length() == 0)
                                                          return;

                                                      if (text.length() < 2) {
                                                          return;
                                                      }
                                                      if (filterSearchTask != null)
                                                          filterSearchTask.stopTask();
                                                      filterText = text.toLowerCase();
                                                      matchPositions.clear();
                                                      currentMatchIndex = -1;
                                                      filterSearchTask = new FilterSearchTask(filterText);
                                                      filterSearchTask.startTask();
                                                  }
                                              }
        );

        // Stops any running filter search when the dialog is cancelled.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (filterSearchTask != null) {
                    filterSearchTask.stopTask();
                }
            }
        });

        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Negative positions are ignored. Taps on files, on missing entries, or on
                // positions with no item do nothing.
                if (pos > -1) {
                    try {
                        CachedImage item = (CachedImage) listAdapter.getItem(pos);
                        if (item != null) {
                            File f = item.file;
                            if (f.exists()) {
                                // entryType 2 marks a folder, so taps on files are ignored. Entering
                                // a subfolder saves the scroll state first; ".." pops the state
                                // saved when its child was entered.
                                if (item.entryType == 2) {
                                    if (item.name.equals("..")) {
                                        resetScrollPosition();
                                        if (!pathStack.isEmpty()) {
                                            ScrollState state = (ScrollState) pathStack.pop();
                                            scrollPosition = state.position;
                                            scrollOffset = state.offset;
                                        }
                                    } else {
                                        saveScrollPosition();
                                        resetScrollPosition();
                                    }
                                    // currentDir is passed as the previous directory. When moving
                                    // up, the folder just left is among the new children and gets
                                    // highlighted.
                                    loadDirectory(f, currentDir);
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            }
        });

        // Same navigation logic as the list, but reading items from gridAdapter.
        gridView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (pos > -1) {
                    try {
                        CachedImage item = (CachedImage) gridAdapter.getItem(pos);
                        if (item != null) {
                            File f = item.file;
                            if (f.exists()) {
                                if (item.entryType == 2) {
                                    if (item.name.equals("..")) {
                                        resetScrollPosition();
                                        if (!pathStack.isEmpty()) {
                                            ScrollState state = (ScrollState) pathStack.pop();
                                            scrollPosition = state.position;
                                            scrollOffset = state.offset;
                                        }
                                    } else {
                                        saveScrollPosition();
                                        resetScrollPosition();
                                    }
                                    loadDirectory(f, currentDir);
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            }
        });

        // Only the view for the stored mode is visible at start. applyViewMode swaps them later.
        if (listMode) {
            gridView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
        }

        // The service manager is set up only once per process, and later dialogs reuse it.
        if (UnZipServiceManager.getInstance() == null) {
            initImageViewer();
        }

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        createFolderButton.setOnClickListener(this);
        // The create-folder button starts hidden and disabled. With the checkbox initially
        // checked, OK targets a new subfolder by default.
        createFolderButton.setEnabled(false);
        createFolderButton.setVisibility(View.GONE);
        folderCreateCheckBox.setChecked(true);
        folderCreateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                createFolderButton.setEnabled(isChecked);
            }
        });
        optionButton.setOnClickListener(this);
        mountListButton.setOnClickListener(this);
        previewInArchiveLayout.setOnClickListener(this);

        // Setting this before the first load makes "/" the only root for isRootDirectory.
        rootFile = new File("/");

        currentDir = new File(initialPath);

        mediaReceiver = new MediaEventReceiver();

        // On API 33 and later, the overload with an explicit export flag is used and the receiver
        // is registered as exported. Earlier levels use the plain overload.
        if (Build.VERSION.SDK_INT < 33) {
            context.registerReceiver(mediaReceiver, mediaReceiver.createIntentFilter());
        } else {
            context.registerReceiver(mediaReceiver, mediaReceiver.createIntentFilter(), Context.RECEIVER_EXPORTED);
        }

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // List and grid icon sets are loaded from the same drawables. They are held in separate
        // fields, one set per adapter type.
        fileIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_default_icon);
        folderIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.folder_basic);
        unknownFileIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_unknow_icon);
        gridFolderIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.folder_basic);
        gridFileIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_default_icon);
        gridUnknownFileIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_unknow_icon);

        String name = sourceFile.getName();
        if (!TextUtils.isEmpty(overrideName)) {
            name = overrideName;
        }
        // Action type 35 cuts the name at its last dot, unless the dot is the first character. For
        // example, "photos.tar.gz" becomes "photos.tar" and ".hidden" stays unchanged. Other types
        // use ExtensionStripper.stripExtension.
        if (actionType == 35) {
            int pos = name.lastIndexOf('.');
            if (pos > 0) {
                name = name.substring(0, pos);
            }
            newFolderName = name;
        } else {
            name = ExtensionStripper.stripExtension(name);
            newFolderName = name;
        }

        // Only type 80 saves every spinner change at once. Types 87 and 88 show the same list but
        // save the encoding only when a result is sent. Any other type hides the encoding row
        // entirely.
        if (actionType == 80) {
            ArrayAdapter<String> encodingAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, encodingList);
            encodingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            encodingSpinner.setAdapter(encodingAdapter);
            encodingSpinner.setSelection(encodingIndex);
            encodingSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (encodingSpinner.getSelectedItem() != null) {
                        String selected = (String) encodingSpinner.getSelectedItem();
                        selected = ZipPreference.stripParentheses(selected);
                        // Saves only non-empty values that differ from the current setting, so
                        // re-selecting the same encoding writes nothing.
                        if (StringUtils.isNotEmpty(selected) && !selected.equals(ViewerSettings.getInstance().encoding)) {
                            ViewerSettings.getInstance().encoding = selected;
                            AppPrefs.getInstance().putZipEncoding(context, String.valueOf(ViewerSettings.getInstance().encoding));
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else if (actionType != 88 && actionType != 87) {
            LinearLayout encodingSpinnerLayout = (LinearLayout) findViewById(R.id.encodingLayout);
            encodingSpinnerLayout.setVisibility(View.GONE);
        } else {
            ArrayAdapter<String> encodingAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, encodingList);
            encodingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            encodingSpinner.setAdapter(encodingAdapter);
            encodingSpinner.setSelection(encodingIndex);
        }

        // Must run before the first load. loadDirectory calls updateShortCutSelection, which reads
        // shortCutAdapter and would fail on null.
        setupShortCutSpinner();
        loadCurrentDirectory();
    }

    /**
     * Below the root, back moves to the parent with currentDir as the previous directory, then
     * restores the scroll state saved when this folder was entered. Setting the scroll fields
     * after loadDirectory still works because the loader reads them later in onPostExecute. At the
     * root, the key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isRootDirectory(currentDir)) {
                loadDirectory(currentDir.getParentFile(), currentDir);
                resetScrollPosition();
                if (!pathStack.isEmpty()) {
                    ScrollState state = (ScrollState) pathStack.pop();
                    scrollPosition = state.position;
                    scrollOffset = state.offset;
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any other key ends the pending two-press close.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            this.backPressedOnce = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters the receiver when the dialog stops, unless onCancel already did.
        if (this.mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            this.mediaReceiver = null;
        }
    }

    /**
     * State shared by the list and grid adapters and their DirectoryLoadTask. items is what the
     * view shows. pendingItems is filled off the main thread and moved into items in
     * onPostExecute, so the background pass never touches items. loadCancelled is set by
     * cancelLoad. parentIsFile is true when the previous location was a file, which disables the
     * highlight of a returned-to folder.
     */
    private abstract class FileListAdapter extends BaseAdapter {
        protected File currentDirectory;
        protected File previousDirectory;
        protected ColorStateList textColors;
        protected ArrayList items;
        protected ArrayList pendingItems;
        protected boolean loadCancelled;
        protected boolean parentIsFile;
    }

    private class DirectoryLoadTask extends CommonTask<Void, Void, Void> {
        ListView listView;
        GridView gridView;
        FileListAdapter adapter;

        /**
         * Exactly one of listView or gridView is set, and onPostExecute attaches the adapter to
         * whichever one it is.
         */
        public DirectoryLoadTask(ListView listView, FileListAdapter adapter) {
            this.listView = listView;
            this.adapter = adapter;
        }

        public DirectoryLoadTask(GridView gridView, FileListAdapter adapter) {
            this.gridView = gridView;
            this.adapter = adapter;
        }

        /**
         * Stopped either by the adapter's flag, set when a newer directory is loaded, or by task
         * cancellation. With no adapter it reports false.
         */
        private boolean isLoadCancelled() {
            return adapter != null && (adapter.loadCancelled || isCancelled());
        }

        /**
         * Keeps files only when bit 2 of fileFilterFlags is set and folders only when bit 4 is
         * set. Folders get a child count. Each group is sorted by name ignoring case, and folders
         * come first. For example, folders "c" and "A" with files "b.txt" and "a.zip" end up as A,
         * c, a.zip, b.txt. Entries that are neither file nor folder are dropped.
         */
        public void populateItems(File[] files) {
            List<CachedImage> folders = new ArrayList<CachedImage>();
            List<CachedImage> otherFiles = new ArrayList<CachedImage>();

            for (File f : files) {
                if (f.isFile()) {
                    if ((fileFilterFlags & 2) != 2) {
                        continue;
                    }
                    CachedImage item = new CachedImage(f);
                    item.entryType = 1; // denotes file
                    otherFiles.add(item);
                } else if (f.isDirectory()) {
                    if ((fileFilterFlags & 4) != 4) {
                        continue;
                    }
                    CachedImage item = new CachedImage(f);
                    item.entryType = 2; // denotes folder

                    // mark the directory we came back from
                    if (this.adapter.previousDirectory != null && !this.adapter.parentIsFile) {
                        // Only the first folder whose name equals the previous directory's name is
                        // highlighted. The reference is then cleared so no later entry matches.
                        if (this.adapter.previousDirectory.getName().equals(item.name)) {
                            item.highlighted = true;
                            this.adapter.previousDirectory = null;
                        }
                    }
                    try {
                        // childCount holds the child count and stays 0 when the folder cannot be
                        // listed.
                        String[] tmplist = f.list();
                        if (tmplist != null) {
                            item.childCount = tmplist.length;
                        }
                    } catch (Exception e) {
                        item.childCount = 0;
                        AppLog.logThrowable(e);
                    }
                    folders.add(item);
                }
            }
            // Sorting is case-insensitive on the file name, not on any display name.
            Comparator compFiles = new Comparator() {
                public int compareItems(CachedImage p1, CachedImage p2) {
                    return p1.file.getName().compareToIgnoreCase(p2.file.getName());
                }

                @Override
                public int compare(Object a, Object b) {
                    return compareItems((CachedImage) a, (CachedImage) b);
                }
            };
            Collections.sort(folders, compFiles);
            Collections.sort(otherFiles, compFiles);
            // put the folders on the top of the list
            for (CachedImage folder : folders) {
                this.adapter.pendingItems.add(folder);
            }
            for (CachedImage file : otherFiles) {
                this.adapter.pendingItems.add(file);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            File[] folderFiles = null;
            try {
                // listFiles returns null for unreadable directories. That case, an exception, or
                // an empty listing all leave pendingItems empty.
                folderFiles = this.adapter.currentDirectory.listFiles();
            } catch (Exception e) {
                AppLog.logThrowable(e);
                folderFiles = null;
            }
            if (folderFiles != null && folderFiles.length != 0) {
                // The cancellation flag is checked before and after the costly population step, so
                // a superseded load stops early.
                if (this.adapter.loadCancelled) {
                    cancel(true);
                    return null;
                }
                populateItems(folderFiles);
                if (this.adapter.loadCancelled) {
                    cancel(true);
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A cancelled load attaches nothing and leaves the loading bar to the newer load. The
            // empty view depends only on pendingItems, so a subfolder with no entries shows it
            // alongside its ".." row.
            if (!isLoadCancelled()) {
                loadingBar.setVisibility(View.GONE);
                if (this.adapter.pendingItems.size() > 1) {
                    emptyView.setVisibility(View.GONE);
                } else if (this.adapter.pendingItems.size() == 1) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
                // The ".." entry added by the constructor stays first, ahead of the loaded
                // entries.
                this.adapter.items.addAll(this.adapter.pendingItems);
                if (this.listView != null) {
                    this.listView.setAdapter(this.adapter);
                } else {
                    this.gridView.setAdapter(this.adapter);
                }
                this.adapter.notifyDataSetChanged();
                if (this.listView != null) {
                    // The list position is restored at once and again 100ms later, after layout.
                    // The delayed pass checks cancellation so a newer load is not scrolled to
                    // stale values.
                    this.listView.setSelectionFromTop(scrollPosition >= 0 ? scrollPosition : 0, scrollOffset);
                    this.listView.postDelayed(new Runnable() {
                        public void run() {
                            if (isLoadCancelled())
                                return;
                            listView.setSelectionFromTop(scrollPosition < 0 ? 0 : scrollPosition, scrollOffset);
                            listView = null;
                        }
                    }, 100);
                } else {
                    // The grid first jumps to the saved cell after 100ms. A saved offset is
                    // applied 50ms later by smooth-scrolling the hidden height of the first cell.
                    this.gridView.postDelayed(new Runnable() {
                        public void run() {
                            if (isLoadCancelled())
                                return;
                            gridView.setSelection(scrollPosition < 0 ? 0 : scrollPosition);
                            if (scrollOffset != 0) {
                                gridView.postDelayed(new Runnable() {
                                    public void run() {
                                        gridView.smoothScrollBy(scrollOffset, 0);
                                    }
                                }, 50);
                            }
                        }
                    }, 100);
                }

            }
        }

    }

    /**
     * One instance per list load. The constructor decides whether a ".." entry exists and starts
     * the background listing. For a missing or non-directory path it returns before starting the
     * task, so nothing is attached and the view keeps its previous adapter.
     */
    private class ListFileAdapter extends FileListAdapter {
        protected ImageView iconView;
        protected TextView sizeView, nameView, infoView;

        @SuppressWarnings("unchecked")
        public ListFileAdapter(File directory, File source) {
            super();
            // A null source leaves parentIsFile false, so highlighting stays possible.
            if (source != null) {
                this.parentIsFile = source.isFile();
            }
            this.loadCancelled = false;
            this.items = new ArrayList(150);
            this.pendingItems = new ArrayList(150);

            AppLog.logWtf(TAG, "showDirectory( " + directory + " )");

            this.currentDirectory = directory;
            this.previousDirectory = source;

            if (!directory.exists()) {
                AppLog.logTrace(TAG, "Attepted traversing to non-existing path: " + directory);
                return;
            }
            if (!this.currentDirectory.isDirectory()) {
                AppLog.logTrace(TAG, "Attempted traversing to non-directory path: " + directory);
                return;
            }
            // add a parent entry unless this is the root
            if (!isRootDirectory(this.currentDirectory)) {
                // The ".." entry points at the parent and is typed as a folder (2). It is
                // pre-marked filled so that getView keeps its label instead of refilling it.
                CachedImage item = new CachedImage(this.currentDirectory.getParentFile(), 2, 0, true, "..");
                // Appears only when the directory isn't a root as decided by isRootDirectory.
                item.filled = true;
                this.items.add(item);
            }

            // Started last, after items already holds the optional ".." entry, so loaded entries
            // are appended after it.
            new DirectoryLoadTask(listView, this).startTask((Void) null);
        }

        @Override
        public int getCount() {

            return this.items.size();
        }

        /**
         * Out-of-range positions return null instead of throwing. The click handlers and getView
         * check for that.
         */
        @Override
        public Object getItem(int arg0) {
            Object retval = null;
            if (this.items != null && arg0 >= 0 && arg0 < this.items.size()) {
                retval = this.items.get(arg0);
            }
            return retval;
        }

        @Override
        public long getItemId(int arg0) {

            return arg0;
        }

        /**
         * Row layout depends on theme and nameDisplayMode. Rows are filled lazily and the filter
         * text is highlighted in displayName. For example, "Holiday.zip" with filter "day" gets
         * spans over indices 4..7. Each bind resets the name colour from the first row's original
         * colours, because recycled rows may still carry the highlight colour.
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            RelativeLayout retval;
            if (convertView == null) {
                int id = 0;
                if (!lightTheme) {
                    if (nameDisplayMode == 1) {
                        id = R.layout.file_browser_item_fullname;
                    } else {
                        id = R.layout.file_browser_item;
                    }
                } else {
                    if (nameDisplayMode == 1) {
                        id = R.layout.file_browser_item_fullname_light;
                    } else {
                        id = R.layout.file_browser_item_light;
                    }
                }
                retval = (RelativeLayout) inflater.inflate(id, parent, false);
            } else {
                retval = (RelativeLayout) convertView;
            }
            CachedImage item = (CachedImage) getItem(pos);
            if (item != null) {
                // Items not yet filled are filled with display data when first drawn.
                if (!item.filled) {
                    // Filled once and then marked, so scrolling back doesn't refill the same item.
                    FileUtils2.fillFileItemSimple(context, item, true, nameDisplayMode);
                }
                this.iconView = (ImageView) retval.findViewById(R.id.file_icon);
                this.sizeView = (TextView) retval.findViewById(R.id.file_size);
                this.nameView = (TextView) retval.findViewById(R.id.file_name);
                this.infoView = (TextView) retval.findViewById(R.id.file_info);

                // Captured from the first bound row and reused for every later row.
                if (this.textColors == null) {
                    this.textColors = this.nameView.getTextColors();
                }

                int idx = -1;
                if (StringUtils.isNotEmpty(filterText)) {
                    idx = item.displayName.toLowerCase().indexOf(filterText);
                }
                if (idx >= 0) {
                    int endIdx = idx + filterText.length();
                    SpannableStringBuilder ssb = new SpannableStringBuilder(item.displayName);
                    ssb.setSpan(new BackgroundColorSpan(highlightColor), idx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new ForegroundColorSpan(Color.BLACK), idx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nameView.setText(ssb);
                } else {
                    nameView.setText(item.displayName);
                }

                nameView.setTextColor(this.textColors);

                switch (item.entryType) {
                    case 1: // file
                        this.iconView.setImageDrawable(fileIcon);
                        this.sizeView.setText(item.subtitle);
                        this.sizeView.setVisibility(View.VISIBLE);
                        this.infoView.setText(item.title);
                        this.infoView.setVisibility(View.VISIBLE);
                        break;

                    case 2: // directory
                        this.iconView.setImageDrawable(folderIcon);
                        this.infoView.setText(item.title);
                        this.infoView.setVisibility(View.VISIBLE);
                        this.sizeView.setVisibility(View.INVISIBLE);

                        // The folder the user came back from is drawn in a distinct colour, marked
                        // by populateItems.
                        if (item.highlighted) {
                            this.nameView.setTextColor(0xFFC0AA2C);
                        }
                        break;

                    default: // others
                        this.iconView.setImageDrawable(unknownFileIcon);
                        this.sizeView.setVisibility(View.INVISIBLE);
                        this.infoView.setVisibility(View.INVISIBLE);
                        break;
                }
            }
            return retval;
        }

        /**
         * Only sets the flag. The running DirectoryLoadTask checks it and drops its results.
         */
        public void cancelLoad() {
            this.loadCancelled = true;
        }

    }

    /**
     * Same loading, ".." handling and filter highlighting as the list adapter, but with grid cells
     * that show only an icon and a name. The selection check mark is always hidden.
     */
    private class GridFileAdapter extends FileListAdapter {
        private ImageView iconView, checkView;
        private TextView nameView;

        @SuppressWarnings("unchecked")
        public GridFileAdapter(File directory, File source) {
            super();
            if (source != null) {
                this.parentIsFile = source.isFile();
            }
            this.loadCancelled = false;
            this.items = new ArrayList(150);
            this.pendingItems = new ArrayList(150);

            AppLog.logWtf(TAG, "showDirectory( " + directory + " )");

            this.currentDirectory = directory;
            this.previousDirectory = source;

            if (!directory.exists()) {
                AppLog.logTrace(TAG, "Attepted traversing to non-existing path: " + directory);
                return;
            }
            if (!this.currentDirectory.isDirectory()) {
                AppLog.logTrace(TAG, "Attempted traversing to non-directory path: " + directory);
                return;
            }
            // add a parent entry unless this is the root
            if (!isRootDirectory(this.currentDirectory)) {
                // Same pre-filled ".." entry as in the list adapter, typed as a folder.
                CachedImage item = new CachedImage(this.currentDirectory.getParentFile(), 2, 0, true, "..");
                item.filled = true;
                this.items.add(item);
            }

            new DirectoryLoadTask(gridView, this).startTask((Void) null);
        }

        @Override
        public int getCount() {

            return this.items.size();
        }

        @Override
        public Object getItem(int arg0) {
            Object retval = null;
            if (this.items != null && arg0 >= 0 && arg0 < this.items.size()) {
                retval = this.items.get(arg0);
            }
            return retval;
        }

        @Override
        public long getItemId(int arg0) {

            return arg0;
        }

        /**
         * Picks the grid cell layout by theme only. nameDisplayMode is passed through to the fill
         * step.
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            RelativeLayout retval;
            if (convertView == null) {
                if (!lightTheme) {
                    retval = (RelativeLayout) inflater.inflate(R.layout.file_browser_grid_item, parent, false);
                } else {
                    retval = (RelativeLayout) inflater.inflate(R.layout.file_browser_grid_item_light, parent, false);
                }
            } else {
                retval = (RelativeLayout) convertView;
            }
            CachedImage item = (CachedImage) getItem(pos);
            if (item != null) {
                if (!item.filled) {
                    FileUtils2.fillFileItemSimple(context, item, false, nameDisplayMode);
                }
                this.iconView = (ImageView) retval.findViewById(R.id.folderIcon);
                this.nameView = (TextView) retval.findViewById(R.id.folderName);
                this.checkView = (ImageView) retval.findViewById(R.id.file_selchk);
                if (this.textColors == null) {
                    this.textColors = nameView.getTextColors();
                }

                int idx = -1;
                if (StringUtils.isNotEmpty(filterText)) {
                    idx = item.displayName.toLowerCase().indexOf(filterText);
                }
                if (idx >= 0) {
                    int endIdx = idx + filterText.length();
                    SpannableStringBuilder ssb = new SpannableStringBuilder(item.displayName);
                    ssb.setSpan(new BackgroundColorSpan(highlightColor), idx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new ForegroundColorSpan(Color.BLACK), idx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nameView.setText(ssb);
                } else {
                    nameView.setText(item.displayName);
                }
                // Reset on every bind so a recycled cell doesn't keep the highlight colour.
                nameView.setTextColor(this.textColors);

                switch (item.entryType) {
                    case 1: // file
                        this.iconView.setImageDrawable(gridFileIcon);
                        break;

                    case 2: // directory
                        this.iconView.setImageDrawable(gridFolderIcon);

                        if (item.highlighted) {
                            this.nameView.setTextColor(0xFFC0AA2C);
                        }
                        break;

                    default: // others
                        this.iconView.setImageDrawable(gridUnknownFileIcon);
                        break;
                }
                // This dialog only picks a folder, so no cell ever shows the check mark.
                this.checkView.setVisibility(View.GONE);
            }
            return retval;
        }

        public void cancelLoad() {
            this.loadCancelled = true;
        }
    }


    // BroadcastReceiver

    private class MediaEventReceiver extends BroadcastReceiver {
        /**
         * Closes the dialog with a null result whenever storage is ejected, removed, unmounted or
         * shared while it is showing.
         */
        public MediaEventReceiver() {
        }

        public IntentFilter createIntentFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry a file: data URI, and a filter without a matching data scheme
            // would not receive them.
            intentFilter.addDataScheme("file");
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebug(TAG, "Received MEDIA event: " + intent);

            // Ignored when the dialog is hidden or its Activity is finishing. Otherwise the dialog
            // is dismissed and the caller gets null even if dismiss fails.
            if (!UnZipBrowserDialog.this.isShowing()) return;

            if ((UnZipBrowserDialog.this.context != null) && (UnZipBrowserDialog.this.context instanceof Activity)) {
                Activity act = (Activity) UnZipBrowserDialog.this.context;
                if (act.isFinishing())
                    return;
            }
            try {
                dismiss();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            resultCallback.run(null);
        }
    }

    /**
     * Finds, off the main thread, the positions whose lower-cased name contains the keyword. It
     * publishes them to matchPositions on the main thread unless it was stopped. Each new search
     * or closing the filter stops the previous task.
     */
    private class FilterSearchTask extends CommonTask<Void, Void, Void> {
        private String keyword;
        /**
         * Set by stopTask and checked on every loop step and again before publishing, so a
         * superseded search never overwrites newer results.
         */
        private boolean stopped = false;
        /**
         * Lowest matching position, or -1 when nothing matched. onPostExecute scrolls to it.
         */
        private int firstMatchPosition = -1;
        private ArrayList<Integer> foundPositions = new ArrayList<Integer>();

        public FilterSearchTask(String keyword) {
            this.keyword = keyword;
        }

        private boolean isStopped() {
            return stopped || isCancelled();
        }

        /**
         * Cancels without interrupting. The loop notices through isStopped at its next step.
         */
        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isStopped()) return null;

            // Results build up in a private list, and the shared matchPositions changes only on
            // the main thread.
            foundPositions.clear();

            if (listMode) {
                try {
                    if (listAdapter != null) {
                        for (int i = 0; i < listAdapter.getCount(); i++) {
                            if (isStopped()) return null;
                            CachedImage item = (CachedImage) listAdapter.getItem(i);
                            // Matches on the raw name, while the adapters highlight inside
                            // displayName.
                            boolean match = item.name.toLowerCase().contains(keyword);
                            if (match) {
                                if (firstMatchPosition == -1) {
                                    firstMatchPosition = i;
                                }
                                foundPositions.add(i);
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            } else {
                try {
                    if (gridAdapter != null) {
                        for (int i = 0; i < gridAdapter.getCount(); i++) {
                            if (isStopped()) return null;
                            CachedImage item = (CachedImage) gridAdapter.getItem(i);
                            boolean match = item.name.toLowerCase().contains(keyword);
                            if (match) {
                                if (firstMatchPosition == -1) {
                                    firstMatchPosition = i;
                                }
                                foundPositions.add(i);
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A stopped search publishes nothing, so the newer search's results stay.
            if (isStopped()) return;
            matchPositions.clear();
            matchPositions.addAll(foundPositions);
            currentMatchIndex = -1;
            filterIcon.setImageResource(filterIconOnResId);
            // The navigation control appears only when something matched. It is not hidden here
            // when nothing did.
            if (matchPositions.size() > 0) {
                filterMoveLayout.setVisibility(View.VISIBLE);
            }
            // The redraw applies the highlight. When something matched, the index starts at 0 and
            // the view jumps to the first match after 100ms. For example, with matches [3, 7, 9]
            // it scrolls to 3, and the next tap on the navigation moves to 7.
            if (listMode) {
                listAdapter.notifyDataSetChanged();
                if (firstMatchPosition >= 0) {
                    currentMatchIndex = 0;
                    listView.postDelayed(new Runnable() {
                        public void run() {
                            listView.setSelection(firstMatchPosition);
                        }
                    }, 100);
                }
            } else {
                gridAdapter.notifyDataSetChanged();
                if (firstMatchPosition >= 0) {
                    currentMatchIndex = 0;
                    gridView.postDelayed(new Runnable() {
                        public void run() {
                            gridView.setSelection(firstMatchPosition);
                        }
                    }, 100);
                }
            }
        }
    }
}
