/*
 * Shows a dialog for browsing the file system and checking files or folders, then hands the
 * checked entries to a BiCallback. createAndShow sets the fields that onCreate reads before
 * calling show(); onCreate wires the views, registers a storage receiver, builds the shortcut
 * spinner and calls refresh. Each navigation goes through showDirectory, which replaces the
 * FileListAdapter; its background ListingTask lists the folder, filters by fileTypeMask, sorts
 * folders before files and publishes them on the main thread. List clicks, the path bar, the
 * spinner and the back key all share currentDir, historyStack and the scrollPosition/scrollOffset
 * pair. OK returns an FtpEntry array plus the current folder path, while cancelling, the cancel
 * button and storage removal report (null, null).
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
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

import app.bitmapcache.ScrollState;
import app.bitmapcache.ViewerSettings;
import callback.BiCallback;
import app.dialog.DialogHelper;
import app.filebrowser.copymove.CachedImage;
import app.ftp.command.FtpEntry;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import imageoptions.OptionsFactory;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.sdcardstatus.ui.custom.PathNavigationView;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * Acts as click listener for the OK, cancel and shortcut buttons, and as its own cancel listener
 * so that a cancel reports an empty result and unregisters the media receiver.
 */
public class SelectFileBrowserDialog extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    private final String logTag = SelectFileBrowserDialog.class.getSimpleName();
    private Context context;
    private LayoutInflater inflater;
    private BiCallback callback;
    private FileIcons iconSet;
    /**
     * Raw stack of ScrollState objects. An entry is pushed when entering a subfolder and popped on
     * "..", on the back key, or never if the user jumps elsewhere.
     */
    private Stack historyStack;
    private String infoText;

    private boolean darkTheme;
    /**
     * Controls the checkbox on folder rows only. File rows show a checkbox regardless, and the
     * ".." row never does.
     */
    private boolean showCheckboxes = true;
    /**
     * Set by the first back press that reaches onBackPressed. It is cleared by refresh and by
     * releasing any key other than back, so only two back presses in a row close the dialog.
     */
    private boolean backPending;
    /**
     * Set by createAndShow before show(). onCreate turns it into currentDir, so it must not be
     * null there, because new File((String) null) throws a NullPointerException.
     */
    private String initialPath;
    private File currentDir;

    private Spinner shortCutSpinner;
    private ShortCutAdapter shortCutAdapter;
    private ImageView shortCutButton;
    PathNavigationView pathNavigationView;

    private ListView fileListView;
    private TextView fileInfoView;
    private ScrollView infoScrollView;
    private FileListAdapter fileAdapter;
    private Button okButton;
    private Button cancelButton;
    /**
     * Upper bound for upward navigation. createAndShow may replace the "/" default with null, and
     * then isRootDirectory falls back to the external storage paths.
     */
    private File rootDir;

    private DisplayImageOptions thumbOptions;
    private DisplayImageOptions imageOptions;
    private DisplayImageOptions documentOptions;

    private MediaEventReceiver mediaReceiver;
    /**
     * Last x coordinate seen by the list's touch listener. The item click handler uses it to
     * ignore taps near the right edge, where the checkbox sits.
     */
    private int touchX = 0;
    /**
     * First visible row to restore once a listing arrives. A value of -1 means the top, and
     * onPostExecute clamps negatives to 0.
     */
    private int scrollPosition = 0;
    /**
     * Pixel offset of that first row, usually zero or negative when the row is partly scrolled
     * off.
     */
    private int scrollOffset = 0;
    /**
     * Read from ViewerSettings in onCreate. The value 1 selects the full-name row layout in
     * getView.
     */
    private int nameDisplayMode;
    /**
     * Bit 2 lets files be listed and bit 4 lets folders be listed. The default 14 has both bits
     * set; a mask of 4 would list only folders.
     */
    private int fileTypeMask = 14;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * When true, entries whose fileType is 80 also get a loaded thumbnail instead of only the
     * static icon.
     */
    public boolean showZipThumbs = false;

    /**
     * The dialog listens to its own cancel, and image options are built here so getView can use
     * them from the first bind.
     */
    public SelectFileBrowserDialog(Context context) {
        super(context);
        this.setOnCancelListener(this);
        this.context = context;
        rootDir = new File("/");
        initImageOptions();
    }

    /**
     * Same as createAndShow with folder checkboxes enabled.
     */
    public static SelectFileBrowserDialog show(Context context, String title, String path, int fileTypeMask,
                                               File rootDir, final BiCallback callback) {
        return createAndShow(context, title, path, fileTypeMask, rootDir, true, callback);
    }

    /**
     * @param path               시작 폴더(=초기상태 폴더)
     * @param showFolderSelect   폴더를 선택할수 잇나?
     */
    public static SelectFileBrowserDialog createAndShow(Context context, String title, String path, int fileTypeMask,
                                                        File rootDir, boolean showFolderSelect, final BiCallback callback) {
        // Every field is assigned before show(), because the first show() runs onCreate, which
        // reads initialPath, callback and showCheckboxes.
        SelectFileBrowserDialog fs = new SelectFileBrowserDialog(context);
        fs.setCanceledOnTouchOutside(false);
        fs.initialPath = path;
        fs.callback = callback;
        fs.setTitle(title);
        fs.setFileTypeMask(fileTypeMask);
        fs.rootDir = rootDir;
        fs.showCheckboxes = showFolderSelect;
        fs.show();
        return fs;
    }


    /**
     * presently in root directory?
     */
    private boolean isRootDirectory(File path) {
        // Decides where upward navigation stops. FileListAdapter uses it to omit the ".." row, and
        // onKeyDown uses it to pass the back key to the dialog instead of going to the parent. The
        // local rootDir string shadows the field.
        String rootDir = path.getAbsolutePath();

        if (TextUtils.isEmpty(rootDir)) return false;

        // With rootDir set, root means equal abstract paths or the filesystem root, so a
        // differently spelled or linked path to the same folder is not seen as root.
        if (this.rootDir != null) {
            return path.equals(this.rootDir) || path.getAbsoluteFile().getParentFile() == null;
        } else {
            File innerSdcardFilePath = Environment.getExternalStorageDirectory();
            String interSdcardPath = innerSdcardFilePath.getAbsolutePath();
            // Builds the same storage path with or without the "/mnt" prefix so both spellings
            // count as root. For example "/mnt/sdcard" gives "/sdcard", and "/storage/emulated/0"
            // gives "/mnt/storage/emulated/0".
            String interSdcardPathMnt = interSdcardPath.startsWith("/mnt/") ? interSdcardPath.substring(4) : "/mnt" + interSdcardPath;
            if (rootDir.equals(interSdcardPath) || rootDir.equals(interSdcardPathMnt)
                    || rootDir.equals("/")) {
                return true;
            }
        }

        // Any other path counts as not root when no rootDir field is set.
        return false;
    }

    /**
     * Switches to named directory
     */
    private void showDirectory(File dir, File prevDir) {
        // currentDir is updated first because the list click handler, the back key and the OK
        // handler all read it. The old adapter is told to stop so its pending listing is not
        // published over the new one.
        currentDir = dir;
        if (fileAdapter != null) fileAdapter.cancelLoading();
        // The new adapter starts its own listing in its constructor. Until that finishes the list
        // shows only the ".." row, or nothing at the root. prevDir is used to highlight the folder
        // just left.
        fileAdapter = new FileListAdapter(currentDir, prevDir);
        fileListView.setAdapter(fileAdapter);
        // Keeps the spinner and the path bar in step with the folder now shown.
        if (currentDir != null) selectShortCutFor(currentDir);
    }

    /**
     * Fills the spinner with internal storage, at most one other storage volume and the filesystem
     * root, in that order. It then attaches the listener that navigates when the user picks an
     * entry.
     */
    private void setupShortCuts() {
        // Variant index passed to the DialogHelper icon getters: 2 when darkTheme is set,
        // otherwise 0.
        final int theme = darkTheme ? 2 : 0;
        shortCutAdapter = new ShortCutAdapter(getContext(), 3, true);
        shortCutAdapter.setDarkTheme(darkTheme);
        shortCutSpinner.setAdapter(shortCutAdapter);

        ArrayList<ShortCutItem> list = new ArrayList<ShortCutItem>();
        File path = Environment.getExternalStorageDirectory();
        // inner phone storage
        ShortCutItem item = new ShortCutItem(ShortCutItem.StorageType.INNER_STORAGE, path.getName(), path.getAbsolutePath(), DialogHelper.getPhoneIcon72(theme));
        list.add(item);
        // external SD card
        if (ViewerSettings.storageVolumes.size() > 0) {
            for (File dir : (java.util.Vector<File>) ViewerSettings.storageVolumes) {
                if (FileUtils2.isSameFile(dir, path)) continue;
                if (dir.isDirectory()) {
                    item = new ShortCutItem(ShortCutItem.StorageType.EXTERNAL_STORAGE, dir.getName(), dir.getAbsolutePath(), DialogHelper.getSdStorageIcon(theme));
                    list.add(item);
                    break;
                }
            }
        }
        // root
        path = new File("/");
        item = new ShortCutItem(ShortCutItem.StorageType.SYSTEM_ROOT, "Root", path.getAbsolutePath(), DialogHelper.getUsbIcon(theme));
        list.add(item);

        shortCutAdapter.setItems(list);
        // The spinner tag is still unset at this point, so the listener set below ignores this
        // selection and no folder is loaded by it.
        if (list.size() > 0) shortCutSpinner.setSelection(0);
        list.clear();

        // listener
        shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The tag holds the index last set by selectShortCutFor. A selection equal to it
                // is the programmatic one made while showing a folder, and is ignored so it does
                // not reload the folder again.
                Object tag = shortCutSpinner.getTag();
                if (tag == null || !(tag instanceof Integer)) return;
                if (((Integer) tag) == position) return;

                ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(position);
                if (item != null) {
                    ShortCutItem.StorageType stype = item.storageType;
                    if (stype == ShortCutItem.StorageType.INNER_STORAGE) {
                        ToastUtil.showResToastDuration(getContext(), R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
                    } else if (stype == ShortCutItem.StorageType.EXTERNAL_STORAGE) {
                        ToastUtil.showResToastDuration(getContext(), R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
                    }
                    // Folders that cannot be read are not opened. A readable pick starts at the
                    // top and passes no prevDir, so no row is highlighted.
                    File f = new File(item.path);
                    if (f.canRead()) {
                        resetScroll();
                        showDirectory(f, null);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * thumbOptions caches in memory and applies EXIF orientation, and is used for the thumbnail
     * file types. imageOptions comes from createVideoOptions and serves fileType group 64, while
     * documentOptions comes from createAudioOptions and serves group 48.
     */
    private void initImageOptions() {
        thumbOptions = new DisplayImageOptions.Builder().cacheInMemory(true).considerExifParams(true).build();
        imageOptions = OptionsFactory.createVideoOptions();
        documentOptions = OptionsFactory.createAudioOptions();
    }

    /**
     * Reloads currentDir without a prevDir, so no folder is highlighted. It also drops a pending
     * back press.
     */
    private void refresh() {
        backPending = false;
        showDirectory(currentDir, null);
    }

    /**
     * Makes the next listing start at the top. Call it before a navigation, or after showDirectory
     * as onKeyDown does, but before the listing finishes.
     */
    private void resetScroll() {
        scrollPosition = -1;
        scrollOffset = 0;
    }

    /**
     * Records the first visible row and how far its top is scrolled. For example, row 12 scrolled
     * 30 pixels up is saved as ScrollState(12, -30) and restored when the user comes back through
     * "..".
     */
    private void saveScrollPosition() {
        int pos = fileListView.getFirstVisiblePosition();
        View v = fileListView.getChildAt(0);
        int offset = 0;
        if (v != null) offset = v.getTop();
        historyStack.push(new ScrollState(pos, offset));
    }

    /**
     * Selects the spinner entry whose path matches the folder, or appends a folder entry for it.
     * The path bar text is updated too. Anything that is not a directory leaves both unchanged.
     */
    private void selectShortCutFor(File file) {
        final int theme = darkTheme ? 2 : 0;

        if (file.isDirectory()) {
            int idx = -1;
            for (int i = 0; i < shortCutAdapter.getCount(); i++) {
                ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(i);
                if (FileUtils2.isSameFilePath(file.getAbsolutePath(), item.path)) {
                    idx = i;
                    break;
                }
            }
            if (idx >= 0) {
                // The tag is set before the selection so that the listener sees the same index and
                // does not start a second navigation.
                shortCutSpinner.setTag(idx);
                shortCutSpinner.setSelection(idx);
            } else {
                // At most one entry of type NORMAL_FOLDER is kept: if the last entry is one, it is
                // replaced by the entry for the new folder.
                ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
                if (item.storageType == ShortCutItem.StorageType.NORMAL_FOLDER) {
                    shortCutAdapter.getItems().remove(item);
                }
                item = new ShortCutItem(ShortCutItem.StorageType.NORMAL_FOLDER, file.getName(), file.getAbsolutePath(),
                        DialogHelper.getFolderIcon(theme), rootDir);
                shortCutAdapter.addItem(item);
                shortCutSpinner.setTag(shortCutAdapter.getCount() - 1);
                shortCutSpinner.setSelection(shortCutAdapter.getCount() - 1);
            }
            pathNavigationView.setText(file.getAbsolutePath());
        }
    }

    /**
     * The mask is read by the background listing, so it takes effect from the next directory
     * shown.
     */
    public void setFileTypeMask(int fileTypeMask) {
        this.fileTypeMask = fileTypeMask;
    }


    @Override
    public void onBackPressed() {
        // The first press only warns with a toast. The second calls the superclass, which closes
        // the dialog, and a cancel then goes through onCancel.
        if (!backPending) {
            backPending = true;
            ToastUtil.showResToastDuration(context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reports an empty result, then unregisters the receiver. Nulling the field keeps onStop
        // from unregistering it a second time, since unregisterReceiver throws for a receiver that
        // is not registered.
        this.callback.onResult(null, null);
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        // OK reads only the current adapter's entries. Checks made in a folder that was left are
        // lost, because each navigation builds a new adapter with new entries.
        int id = v.getId();
        if (id == R.id.ok) {
            List<FtpEntry> list = new ArrayList<FtpEntry>();
            if (fileAdapter != null) {
                for (int i = 0, cnt = fileAdapter.getCount(); i < cnt; i++) {
                    CachedImage citem = (CachedImage) fileAdapter.getItem(i);
                    // Only checked entries (selected true) that are still readable are returned.
                    // Entries that are neither a file nor a directory at OK time are dropped.
                    if (citem == null || !citem.selected || !citem.file.canRead()) continue;
                    String name = citem.name;
                    String path = citem.absolutePath;
                    if (name.equals(".") || name.equals("..")) continue;
                    // Category 2 marks a file and 4 a folder in the returned FtpEntry.
                    int cat = 4;
                    if (citem.file.isFile()) {
                        cat = 2;
                    } else if (citem.file.isDirectory()) {
                        cat = 4;
                    } else {
                        continue;
                    }
                    list.add(new FtpEntry(path, cat, citem.lastModified));
                }
            }
            // With at least one checked entry, the callback gets the array and the path of the
            // folder being shown. With none, it gets the same (null, null) as a cancel. The dialog
            // closes in both cases.
            if (list.size() > 0) this.callback.onResult(list.toArray(new FtpEntry[list.size()]), currentDir.getAbsolutePath());
            else this.callback.onResult(null, null);
            dismiss();
        } else if (id == R.id.cancel) {
            this.callback.onResult(null, null);
            dismiss();
        } else if (id == R.id.shortCutBtn) {
            // The spinner is opened only while the host is alive and the dialog is visible. A
            // failure is logged instead of thrown.
            if (!ActivityUtils.isContextGone(context) && isShowing()) {
                try {
                    shortCutSpinner.performClick();
                } catch (Exception e) {
                    AppLog.logErrorWithThrowable(logTag, "Error performing spinner click", e);
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before super.onCreate and setContentView, because
        // Android rejects requestFeature once content has been added.
        this.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);
        // apply theme
        darkTheme = ThemeUtils.isLightTheme(getContext());
        // Picks the variant of the alert icon shown at the left of the title.
        int iconRes = darkTheme ? DialogHelper.getAlertIcon(2) : DialogHelper.getAlertIcon(0);
        this.setContentView(R.layout.select_file_browser_dialog);
        this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconRes);
        // Makes the dialog fill the window in both directions.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        nameDisplayMode = ViewerSettings.getInstance().fileNameDisplayType;
        // Starts an empty scroll history each time the dialog is created.
        historyStack = new Stack();

        // Makes a long title scroll as a marquee on one line. A repeat limit of -1 repeats without
        // end, and the view needs focus for the marquee to run. Failures are logged and ignored.
        TextView tv = (TextView) findViewById(android.R.id.title);
        if (tv != null) {
            try {
                tv.setSingleLine(true);
                tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                tv.setMarqueeRepeatLimit(-1);
                tv.setFocusable(true);
                tv.setFocusableInTouchMode(true);
                tv.requestFocus();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }

        shortCutSpinner = (Spinner) findViewById(R.id.shortCutSpinner);
        shortCutButton = (ImageView) findViewById(R.id.shortCutBtn);
        pathNavigationView = (PathNavigationView) findViewById(R.id.currentDir);
        pathNavigationView.setDarkMode(!darkTheme);
        okButton = (Button) findViewById(R.id.ok);
        cancelButton = (Button) findViewById(R.id.cancel);
        fileListView = (ListView) findViewById(R.id.listview);
        fileInfoView = (TextView) findViewById(R.id.fileInfoTv);
        infoScrollView = (ScrollView) findViewById(R.id.scrollView);

        // listeners
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                // check whether click occurred on checkbox area
                int viewWidth = fileListView.getWidth();
                // optimistically assume checkbox is on the right side
                if (viewWidth > 0 && touchX > 0 && viewWidth - touchX < 100) return;

                // Rows that are out of range, already gone or whose file has vanished do nothing.
                if (pos < 0) return;
                CachedImage cimg = (CachedImage) fileAdapter.getItem(pos);
                if (cimg == null) return;
                File file = cimg.file;
                if (!file.exists()) return;
                // Only entries with entryType 2 navigate on click. Entering a subfolder saves the
                // scroll position, and ".." pops it back.
                if (cimg.entryType == 2) {
                    resetScroll();
                    if (cimg.name.equals("..")) {
                        if (!historyStack.isEmpty()) {
                            ScrollState ss = (ScrollState) historyStack.pop();
                            scrollPosition = ss.position;
                            scrollOffset = ss.offset;
                        }
                    } else {
                        saveScrollPosition();
                    }
                    // currentDir is passed as prevDir so the new listing can highlight the folder
                    // just left when going up.
                    showDirectory(file, currentDir);
                }
            }
        });

        fileListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Returns false so the list still gets the event for scrolling and clicking. Only
                // the x coordinate is kept.
                touchX = (int) ev.getX();
                return false;
            }
        });

        pathNavigationView.setOnPathClickListener(new PathNavigationView.PathClickListener() {
            @Override
            public void onPathClick(String path, int pos) {
                // Normalizes the clicked segment into an absolute path. For example
                // "storage/emulated/0/" becomes "/storage/emulated/0". The scroll history is not
                // changed.
                path = StringUtils.trimTrailingChar(path, File.separatorChar);
                if (!path.startsWith("/")) {
                    path = "/" + path;
                }
                resetScroll();
                showDirectory(new File(path), currentDir);
            }
        });

        // Repeats the registration made in the constructor.
        this.setOnCancelListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        shortCutButton.setOnClickListener(this);

        // currentDir must be set before refresh, which reloads it.
        currentDir = new File(initialPath);

        // media receiver
        mediaReceiver = new MediaEventReceiver();
        // From API 33 the overload with a flag is used, and RECEIVER_EXPORTED lets broadcasts from
        // outside the app reach this receiver.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mediaReceiver, mediaReceiver.createIntentFilter());
        }else{
            context.registerReceiver(mediaReceiver, mediaReceiver.createIntentFilter(), Context.RECEIVER_EXPORTED);
        }

        // The inflater and icon set are used by getView, so they are set before refresh creates
        // the first adapter.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        iconSet = FileIcons.create(context);
        // The info pane shows only when infoText has text.
        if (TextUtils.isEmpty(infoText)) {
            infoScrollView.setVisibility(View.GONE);
        } else {
            infoScrollView.setVisibility(View.VISIBLE);
            fileInfoView.setText(infoText);
        }
        // Shortcuts are built before refresh because showDirectory calls selectShortCutFor, which
        // reads the shortcut adapter and the spinner.
        setupShortCuts();
        refresh();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLog.logWtf(logTag, "onKeyDown: " + keyCode + "/" + event + " | " + currentDir);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Below the root, back goes to the parent folder and highlights the folder being
                // left. The event is consumed so the dialog does not close.
                if (!isRootDirectory(currentDir)) {
                    showDirectory(currentDir.getParentFile(), currentDir);
                    // scrollPosition is set after showDirectory on purpose. The listing reads it
                    // only in onPostExecute, so the popped state is what gets restored.
                    resetScroll();
                    if (!historyStack.isEmpty()) {
                        ScrollState ss = (ScrollState) historyStack.pop();
                        scrollPosition = ss.position;
                        scrollOffset = ss.offset;
                    }
                    return true;
                } else {
                    // At the root the key goes to the dialog's own handling, which can lead to
                    // onBackPressed.
                    return super.onKeyDown(keyCode, event);
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing any key other than back clears the pending back press, so the next back press
        // warns again instead of closing.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                break;
            default:
                backPending = false;
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onStop() {
        // Unregisters when the dialog stops. The field is nulled so that onCancel does not try to
        // unregister it again.
        super.onStop();
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    /**
     * Closes the dialog with an empty result when storage is ejected, removed, unmounted or
     * shared, so the browser does not stay on a path that has gone.
     */
    private class MediaEventReceiver extends BroadcastReceiver {

        public IntentFilter createIntentFilter() {
            IntentFilter intFilter = new IntentFilter();
            // List of incoming intents we are interested in
            intFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            intFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            intFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            // The media broadcasts carry a file URI, so without the "file" scheme the filter would
            // not match them.
            intFilter.addDataScheme("file");
            return intFilter;
        }

        /**
         * @see android.content.BroadcastReceiver#onReceive(Context, Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebug(logTag, "Received MEDIA event: " + intent);

            // Events are ignored while the dialog is hidden or while the host activity is
            // finishing.
            if (!isShowing()) return;
            if (SelectFileBrowserDialog.this.context != null && SelectFileBrowserDialog.this.context instanceof Activity &&
                    ((Activity) SelectFileBrowserDialog.this.context).isFinishing()) return;

            // The empty result is sent before dismiss. Dismissing does not run the cancel
            // listener, so the callback is not called twice here.
            SelectFileBrowserDialog.this.callback.onResult(null, null);
            try {
                SelectFileBrowserDialog.this.dismiss();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }   // end of class MediaEventReceiver

    /**
     * Holds one folder's entries: the ".." row first, then folders, then files. The row view
     * fields point at whichever row was bound last.
     */
    private class FileListAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Read by the ListView. It is only changed in the constructor and in onPostExecute, never
         * from the background thread.
         */
        private ArrayList entries;
        /**
         * Filled by collectFiles off the main thread, then copied into entries in onPostExecute.
         */
        private ArrayList pendingEntries;

        private ImageView fileIconView;
        private TextView fileSizeView;
        private TextView fileNameView;
        private TextView fileDetailView;
        private CheckBox selectCheckBox;

        private File directory;
        private ColorStateList defaultTextColors;
        /**
         * True when prevDir was a file. It turns off folder highlighting.
         */
        protected boolean isFileTarget;
        /**
         * Starts as prevDir. It is matched by name against the listed folders and cleared after
         * the first match, so at most one row is highlighted.
         */
        protected File selectedFile;

        /**
         * Set by cancelLoading when showDirectory replaces this adapter. The task checks it to
         * skip or drop stale work.
         */
        private boolean stopped;

        private class ListingTask extends CommonTask<Void, Void, Void> {
            private FileListAdapter adapter;

            public ListingTask(FileListAdapter adapter) {
                this.adapter = adapter;
            }

            /**
             * True once the adapter has been replaced or the task has been cancelled.
             */
            private boolean shouldStop() {
                return stopped || this.isCancelled();
            }

            /**
             * Splits the listing into files (entryType 1) and folders (entryType 2) as allowed by
             * fileTypeMask. Entries that are neither file nor folder are dropped. For example,
             * with mask 4 only folders are kept.
             */
            public void collectFiles(final File[] files) {
                List<CachedImage> fileList = new ArrayList<CachedImage>();
                List<CachedImage> dirList = new ArrayList<CachedImage>();

                for (File file : files) {
                    if (file.isFile()) {
                        if ((fileTypeMask & 2) == 2) {
                            CachedImage cimg = new CachedImage(file);
                            cimg.entryType = 1;
                            fileList.add(cimg);
                        }
                    } else {
                        if (file.isDirectory()) {
                            if ((fileTypeMask & 4) == 4) {
                                CachedImage cimg = new CachedImage(file);
                                cimg.entryType = 2;
                                try {
                                    String[] children = file.list();
                                    // childCount holds the child count here. It stays at its default
                                    // when list() returns null and is 0 after an exception.
                                    if (children != null) cimg.childCount = children.length; // child count
                                } catch (Exception e) {
                                    cimg.childCount = 0;
                                    AppLog.logThrowable(e);
                                }

                                // highlight the directory we came from
                                if (selectedFile != null && !isFileTarget && selectedFile.getName().equals(cimg.name)) {
                                    cimg.highlighted = true;
                                    selectedFile = null; // null 처리하여 하다못해 걸러낼것이 없도록 한다.
                                }

                                dirList.add(cimg);
                            }
                        }
                    }
                }

                // Compares names ignoring case, so "apple" sorts before "Banana".
                Comparator comparator = new Comparator<CachedImage>() {
                    public int compareByName(CachedImage cimg1, CachedImage cimg2) {
                        return cimg1.file.getName().compareToIgnoreCase(cimg2.file.getName());
                    }

                    @Override
                    public int compare(CachedImage obj1, CachedImage obj2) {
                        return compareByName(obj1, obj2);
                    }

                };

                Collections.sort(fileList, comparator);
                Collections.sort(dirList, comparator);

                // Folders go in ahead of files, each group in name order.
                for (CachedImage cimg : dirList) {
                    pendingEntries.add(cimg);
                }

                for (CachedImage cimg : fileList) {
                    pendingEntries.add(cimg);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                File[] files = null;
                try {
                    files = directory.listFiles();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }

                // A folder that cannot be read or is empty yields no entries. onPostExecute then
                // publishes an empty set, and only the ".." row shows.
                if (files == null || files.length == 0) return null;
                // A replaced adapter stops before or after the scan, so its results are not used.
                if (stopped) {
                    cancel(true);
                    return null;
                }

                collectFiles(files);
                if (stopped) cancel(true);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Only the adapter that is still current publishes. It re-attaches itself and
                // restores the saved scroll position.
                if (!shouldStop()) {
                    entries.addAll(pendingEntries);
                    fileListView.setAdapter(adapter);
                    notifyDataSetChanged();
                    // restore the previous scroll position
                    fileListView.setSelectionFromTop(scrollPosition < 0 ? 0 : scrollPosition, scrollOffset);
                    // apply once more after a short delay
                    fileListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (shouldStop()) return;
                            fileListView.setSelectionFromTop(scrollPosition < 0 ? 0 : scrollPosition, scrollOffset);
                        }
                    }, 100);
                }
                // Drops the task's reference to the adapter once done.
                adapter = null;
            }
        }

        /**
         * Constructor
         *
         * @param dir the directory to show
         */
        public FileListAdapter(File dir, File prevDir) {
            // prevDir both drives the highlight and, when it is a file, turns it off. A path that
            // is missing or is not a directory leaves the list empty and starts no listing.
            if (prevDir != null) isFileTarget = prevDir.isFile();
            stopped = false;
            entries = new ArrayList(150);
            pendingEntries = new ArrayList(150);
            AppLog.logWtf(logTag, "showDirectory( " + dir + " )");
            directory = dir;
            selectedFile = prevDir;

            if (!directory.exists()) {
                AppLog.logTrace(logTag, "Attepted traversing to non-existing path: " + dir);
                return;
            }
            if (!directory.isDirectory()) {
                AppLog.logTrace(logTag, "Attempted traversing to non-directory path: " + dir);
                return;
            }
            // The ".." row is added at once, ahead of the background results, and is left out at
            // the root. The click handler pops the scroll history when it is chosen.
            if (!isRootDirectory(directory)) {
                entries.add(new CachedImage(directory.getParentFile(), 2, 0, true, ".."));
            }
            (new ListingTask(this)).startTask(new Void[]{(Void) null});
        }

        /**
         * Only raises the flag. The running task sees it at its next check.
         */
        public void cancelLoading() {
            stopped = true;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return entries.size();
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            // Returns null for positions outside the list. Every caller in this dialog checks for
            // null.
            if (position >= 0 && position < entries.size())
                return entries.get(position);
            else
                return null;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are. Because nameDisplayMode is read once in
            // onCreate, recycled rows already have the matching layout.
            RelativeLayout layout;
            if (convertView == null) {
                int resId = nameDisplayMode == 1 ? R.layout.select_file_browser_item_fullname : R.layout.select_file_browser_item;
                layout = (RelativeLayout) inflater.inflate(resId, parent, false);
            } else {
                layout = (RelativeLayout) convertView;
            }

            CachedImage cimg = (CachedImage) getItem(position);
            if (cimg != null) {
                // The filled flag makes FileUtils2 fill an entry's display data only on its first
                // bind.
                if (!cimg.filled) FileUtils2.fillFileItemSimple(context, cimg, true, nameDisplayMode);

                fileIconView = (ImageView) layout.findViewById(R.id.file_icon);
                fileSizeView = (TextView) layout.findViewById(R.id.file_size);
                fileNameView = (TextView) layout.findViewById(R.id.file_name);
                fileDetailView = (TextView) layout.findViewById(R.id.file_info);
                selectCheckBox = (CheckBox) layout.findViewById(R.id.file_selchk);

                // The first row's name colors are saved and reapplied on each bind, so a recycled
                // row does not keep the highlight color.
                if (defaultTextColors == null)
                    defaultTextColors = fileNameView.getTextColors();
                String name = cimg.name;
                fileNameView.setText(name);
                fileNameView.setTextColor(defaultTextColors);
                // Tags the icon view with its row position under the loader's id.
                fileIconView.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));

                // asynchronously display thumbnails
                int cat = cimg.entryType;
                if (cat == 1) { // 일반 파일
                    // The high nibble selects the preview kind. Example: fileType 0x45 gives group
                    // 64, which goes to displayImage.
                    int group = (cimg.fileType & 0xf0);
                    iconSet.showIcon(fileIconView, cimg.fileType);
                    int imgType = cimg.fileType;
                    // These four types get a thumbnail loaded with thumbOptions. Type 80 gets one
                    // only when showZipThumbs is set. Other types fall through to the group check,
                    // and any other group keeps only the static icon.
                    if (imgType == 17 || imgType == 18 ||
                            imgType == 19 || imgType == 22) {
                        Uri uri = Uri.fromFile(cimg.file);
                        imageLoader.displayImage(uri.toString(), fileIconView, thumbOptions, null);
                    } else if (imgType == 80 && showZipThumbs) {
                        Uri uri = Uri.fromFile(cimg.file);
                        imageLoader.displayImage(uri.toString(), fileIconView,
                                thumbOptions, null);
                    } else {
                        if (group == 64) {
                            if (imageOptions != null) {
                                Uri uri = Uri.fromFile(cimg.file);
                                imageLoader.displayImage(uri.toString(), fileIconView, imageOptions, null);
                            }
                        } else if (group == 48) {
                            Uri uri = Uri.fromFile(cimg.file);
                            imageLoader.displayImage(uri.toString(), fileIconView, documentOptions, null);
                        }
                    }

                    fileSizeView.setText(cimg.subtitle);
                    fileSizeView.setVisibility(View.VISIBLE);
                    fileDetailView.setText(cimg.title);
                    fileDetailView.setVisibility(View.VISIBLE);
                    selectCheckBox.setVisibility(View.VISIBLE);
                } else if (cat == 2) {
                    // 폴더 디스플레이
                    fileIconView.setImageDrawable(iconSet.folderIcon);
                    fileDetailView.setText(cimg.title);
                    fileDetailView.setVisibility(View.VISIBLE);
                    fileSizeView.setVisibility(View.INVISIBLE);
                    // The ".." row hides its checkbox and detail text. Other folders show the
                    // checkbox only when showCheckboxes is set.
                    if (!name.equals("..")) {

                        if (showCheckboxes)
                            selectCheckBox.setVisibility(View.VISIBLE);
                        else
                            selectCheckBox.setVisibility(View.GONE);
                        fileDetailView.setVisibility(View.VISIBLE);
                    } else {
                        selectCheckBox.setVisibility(View.GONE);
                        fileDetailView.setVisibility(View.INVISIBLE);
                    }
                    // The folder the user came from is drawn in a fixed gold color.
                    if (cimg.highlighted) fileNameView.setTextColor(0xFFC0AA2C);
                } else {
                    // Entries of unknown type get the unknown icon and no checkbox.
                    fileIconView.setImageDrawable(iconSet.unknownIcon);
                    fileSizeView.setVisibility(View.INVISIBLE);
                    fileDetailView.setVisibility(View.INVISIBLE);
                    selectCheckBox.setVisibility(View.GONE);
                }

                // The position tag lets onClick find the entry. The checked state is reapplied
                // from selected on each bind so recycled rows do not keep another row's state.
                selectCheckBox.setTag(position);
                selectCheckBox.setOnClickListener(this);
                if (cimg.selected) {
                    selectCheckBox.setChecked(true);
                } else {
                    selectCheckBox.setChecked(false);
                }
            }
            return layout;
        }

        @Override
        public void onClick(View v) {
            // Reads the row position from the checkbox tag. A missing tag or a stale position does
            // nothing, and other failures are logged.
            if (!(v instanceof CheckBox)) return;
            try {
                CheckBox chk = (CheckBox) v;
                Integer pos = (Integer) chk.getTag();
                if (pos != null) {
                    CachedImage cobj = (CachedImage) getItem(pos);
                    if (cobj != null) {
                        // The checkbox state is stored in the entry's selected flag, which the OK
                        // handler reads.
                        cobj.selected = chk.isChecked();
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }
}
