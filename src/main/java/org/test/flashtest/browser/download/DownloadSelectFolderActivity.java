/*
 * Lets the user browse storage folders and returns the chosen folder's absolute path to the caller
 * in the "extra_selected_folder" result extra. onCreate reads the start path from
 * "extra_current_folder" and finishes at once if it is missing. Otherwise InitTask checks storage
 * in the background behind a modal progress dialog, then initBackPressedDispatcher builds the
 * shortcut spinner, file list, folder search and filter and opens the start folder. Every folder
 * change cancels any pending filter search and the previous FolderListTask before starting a new
 * one, and that task's folder field serves as the current folder for confirm, create, refresh and
 * back navigation. Typing a filter schedules a FilterSearchTask that highlights matching folder
 * names and jumps to them.
 */
package org.test.flashtest.browser.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.bitmapcache.ViewerSettings;
import app.dialog.DialogHelper;
import app.filelist.task.FileSorter;
import app.filebrowser.copymove.CachedImage;
import app.mount.StorageHelper;

import callback.ResultCallback;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteAdapter;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteTextView;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.browser.copy.ShortCutItem.StorageType;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

public class DownloadSelectFolderActivity extends MyActivity implements View.OnClickListener {
    /**
     * Time in milliseconds within which a second back press closes the window: 2 * 1000 = 2000 ms.
     */
    private static final long BACKPRESS_WATING_TIME = 2 * 1000L;
    /**
     * Set to true in onCreate for a light theme; setupShortCuts then picks icon variant 2 instead
     * of 0.
     */
    private boolean useCompactLayout = false;

    private ImageView filterIcon;
    private EditText filterEdit;
    private ViewGroup filterLayout;

    /**
     * Drawable ids chosen in onCreate: the "on" icon is shown while the filter row is visible and
     * the "off" icon while it is hidden.
     */
    private int filterOnIconRes;
    private int filterOffIconRes;

    /**
     * Most recently started listing, kept after it completes; its folder field is read as the
     * current folder by the list click handler, refreshCurrentFolder, confirmSelection,
     * createFolder and onKeyUp.
     */
    private FolderListTask folderListTask;
    private FilterSearchTask filterSearchTask;
    private InitTask initTask;
    /**
     * Set in setupShortCuts to the first extra storage volume, if any, and read later by
     * setupFolderSearch, so shortcuts must be built before folder search is set up.
     */
    private File externalStorageFolder;

    private ListView fileListView;
    private FileListAdapter fileListAdapter;
    private Spinner shortCutSpinner;
    private ShortCutAdapter shortCutAdapter;
    private View createFolderButton;
    private Button copyOkButton;
    private Button copyCancelButton;
    private FolderSearchAutoCompleteTextView folderSearchEditText;
    private ProgressBar loadingProgressBar;
    private FolderSearchAutoCompleteAdapter folderSearchAdapter;
    private ImageView folderSearchCancelIcon;

    private BitmapDrawable fileIcon;
    private BitmapDrawable folderIcon;
    private BitmapDrawable unknownIcon;
    private TextView currentFolderNameView;

    /**
     * Created in initBackPressedDispatcher; FolderListTask sorts each listing with it, so no
     * folder may be opened before init has run.
     */
    private FileSorter fileIndexer;

    /**
     * Copied once from settings at init; when false, FolderListTask lists through
     * hiddenFileFilter.
     */
    private boolean showHiddenFiles;
    private HiddenFileFilter hiddenFileFilter;

    /**
     * Set by the first back press and cleared when a later press comes after the waiting time;
     * lastBackPressTime holds when it was set.
     */
    private boolean backPressPending;
    private long lastBackPressTime;
    /**
     * Read from settings in onCreate and passed to updateFileInfo, where the value 1 turns on name
     * truncation in list mode.
     */
    private int nameDisplayMode;

    /**
     * Upper bound for upward navigation: the ".." row and the back key stop when the current
     * folder equals it. The shortcut spinner, the folder search pick and initBackPressedDispatcher
     * reassign it.
     */
    private File rootFolder;
    private File startFolder;

    /**
     * Reads the filter text when it runs rather than when it is posted, so several quick edits
     * lead to one search with the latest text. It locks the activity, the same monitor as the
     * synchronized onFilterChanged and cancelFilterSearch, so creating the task cannot interleave
     * with a cancellation.
     */
    private Runnable filterRunnable = new Runnable() {
        public void run() {
            synchronized (DownloadSelectFolderActivity.this) {
                String filter = filterEdit.getText().toString();
                filterSearchTask = new FilterSearchTask(filter);
                filterSearchTask.startTask((Void) null);
            }
        }
    };

    /**
     * Holds one row's child views; getView stores it as the row tag so a recycled row skips the
     * findViewById lookups.
     */
    class ViewHolder {
        ImageView icon;
        TextView nameView;
        TextView sizeView;
        TextView infoView;
    }

    /**
     * entryType carries the entry kind, set in addFiles: 1 for a file, 2 for a folder. For files,
     * title and subtitle hold the date and size, extension holds the extension and fileType the file type.
     * For folders, childCount holds the child count. filled marks the entry as already filled, so
     * getView calls this at most once per entry.
     */
    private void updateFileInfo(Context context, CachedImage item, boolean listMode, int nameDisplayMode) {
        item.filled = true;
        Date lastModified = new Date();
        lastModified.setTime(item.file.lastModified());
        // The formatted date is used as the title for both files and folders.
        String strLastModified = ViewerSettings.dateFormat.format(lastModified);
        if (item.entryType == 1) {
            // getView always passes listMode as true, so from this class only this branch runs,
            // and only when nameDisplayMode is 1. With a maximum of 20 and a 25-character name,
            // displayName becomes the first 20 characters plus "...". A maximum of 0 or less turns
            // truncation off.
            if (listMode && nameDisplayMode == 1) {
                if (ViewerSettings.getInstance().fileNameMaxLength > 0) {
                    if (item.name != null && item.name.length() > ViewerSettings.getInstance().fileNameMaxLength) {
                        item.displayName = item.name.substring(0, ViewerSettings.getInstance().fileNameMaxLength)
                                + "...";
                    }
                }
            } else {
                if (!listMode) {
                    if (item.name != null && item.name.length() > 15) {
                        item.displayName = item.name.substring(0, 15) + "...";
                    }
                }
            }
            // date and file size
            item.title = strLastModified;
            // The size is shown in human-readable units based on the file length in bytes.
            item.subtitle = Formatter.formatFileSize(this, item.file.length());

            // extension and file type
            String fname = item.file.getName().toLowerCase();
            int lastDotIndex = fname.lastIndexOf('.');
            // A trailing dot yields no extension: "archive." keeps no extension, while "report.pdf" gets
            // "pdf". A leading dot counts, so ".bashrc" gets "bashrc".
            if (lastDotIndex >= 0 && lastDotIndex < (fname.length() - 1)) {
                String ext = fname.substring(lastDotIndex + 1);
                // The full lowercase name is passed along with the extension.
                int type = FileUtils2.getFileTypeByExtension(ext, fname);
                item.extension = ext;
                item.fileType = type;
            }
        } else if (item.entryType == 2) {
            item.title = strLastModified;
            try {
                // list() returns null for an unreadable folder, and childCount is then left as it
                // was.
                String[] subFiles = item.file.list();
                if (subFiles != null) {
                    item.childCount = subFiles.length;
                }
            } catch (Exception e) {
                // Any exception during listing counts as zero children and is logged.
                item.childCount = 0;
                AppLog.logThrowable(e);
            }
        }
    }

    /**
     * Runs only after InitTask succeeds. setupShortCuts must come before setupFolderSearch, which
     * reads externalStorageFolder, and before the root search below, which walks the shortcut
     * list.
     */
    private void initBackPressedDispatcher() {
        setupShortCuts();
        setupFileList();
        setupFolderSearch();
        addFilterListener();

        fileIndexer = FileSorter.createSorterWithAllOptions(32, true, true, true, false,
                false, false, false);

        hiddenFileFilter = new HiddenFileFilter();
        showHiddenFiles = ViewerSettings.getInstance().showHiddenFiles;

        // find the storage that contains the start folder
        File selectedSdcard = null;
        for (ShortCutItem item : shortCutAdapter.getItems()) {
            if (item.storageType == StorageType.SYSTEM_ROOT) {
                continue;
            }
            if (startFolder.getAbsolutePath().startsWith(item.path)) {
                selectedSdcard = new File(item.path);
                break;
            }
        }
        if (selectedSdcard == null) {
            selectedSdcard = new File("/");
        }
        rootFolder = selectedSdcard;
        // Opened without a highlight target, so the list starts at the top.
        this.openFolder(startFolder);
    }

    private void findViews() {
        currentFolderNameView = (TextView) findViewById(R.id.currentFolderNameTv);

        shortCutSpinner = (Spinner) findViewById(R.id.shortCutSpinner);
        folderSearchEditText = (FolderSearchAutoCompleteTextView) findViewById(R.id.folderSearchEd);
        folderSearchCancelIcon = (ImageView) findViewById(R.id.folderSearchCancelIv);

        loadingProgressBar = (ProgressBar) findViewById(R.id.folderSearchPb);
        filterIcon = (ImageView) findViewById(R.id.filterIv);
        filterEdit = (EditText) findViewById(R.id.filterEd);
        filterLayout = (ViewGroup) findViewById(R.id.filterMoveLayout);

        fileListView = (ListView) findViewById(R.id.fileListView);

        createFolderButton = findViewById(R.id.createFolderBtn);
        copyOkButton = (Button) findViewById(R.id.copyOkBtn);
        copyCancelButton = (Button) findViewById(R.id.copyCancelBtn);

        // The filter box and its row stay hidden until the filter icon is clicked.
        folderSearchCancelIcon.setOnClickListener(this);
        filterIcon.setOnClickListener(this);
        filterEdit.setVisibility(View.GONE);
        filterLayout.setVisibility(View.GONE);
        filterLayout.setOnClickListener(this);
        createFolderButton.setOnClickListener(this);
        copyOkButton.setOnClickListener(this);
        copyCancelButton.setOnClickListener(this);
    }

    /**
     * The filter box tag holds the last text handled, and afterTextChanged returns early when the
     * new text equals it. Setting the same text again therefore starts no new search.
     */
    private void addFilterListener() {
        filterEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                String newText = s.toString();
                Object tag = filterEdit.getTag();
                if (tag != null && tag instanceof String) {
                    String oldText = (String) tag;
                    if (newText.equals(oldText)) {
                        return;
                    }
                }
                filterEdit.setTag(newText);
                onFilterChanged(newText);
            }
        });
    }

    private void setupFileList() {
        fileListAdapter = new FileListAdapter();
        fileListView.setAdapter(fileListAdapter);
        // Only folder rows react, and file rows are ignored. The ".." row opens the parent of the
        // current folder, and any other folder row opens its own path. In both cases the current
        // folder is passed as the highlight target, so going up scrolls to the folder just left.
        // Going down, a row is highlighted only if a child has the same name as the folder just
        // left.
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CachedImage item = (CachedImage) fileListAdapter.getItem(position);
                if (item != null) {
                    if (item.entryType == 2) {
                        File currentFolder = (folderListTask != null) ? folderListTask.folder : null;
                        File targetFolder = null;
                        if ("..".equals(item.name)) {
                            targetFolder = (currentFolder != null) ? currentFolder.getParentFile() : null;
                        } else {
                            targetFolder = new File(item.absolutePath);
                        }
                        if (targetFolder != null) {
                            openFolderWithParent(targetFolder, currentFolder);
                        }
                    }
                }
            }
        });
    }

    /**
     * Folder search runs under the primary external storage plus the extra volume when that is a
     * readable directory. Suggestions start after two typed characters.
     */
    private void setupFolderSearch() {
        ArrayList<File> parents = new ArrayList<File>();
        File defSdcard = Environment.getExternalStorageDirectory();
        parents.add(defSdcard);
        if (externalStorageFolder != null && externalStorageFolder.isDirectory()) {
            if (externalStorageFolder.canRead()) {
                parents.add(externalStorageFolder);
            }
        }
        folderSearchAdapter = new FolderSearchAutoCompleteAdapter(DownloadSelectFolderActivity.this, folderSearchEditText,
                R.layout.file_copy_folder_search_autocomplete_item);
        folderSearchEditText.setThreshold(2);
        folderSearchEditText.setAdapter(folderSearchAdapter);
        folderSearchEditText.setLoadingIndicator(loadingProgressBar);
        folderSearchEditText.setSearchFolders(parents);
        folderSearchEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                KeyboardUtils.hideKeyboardForView(DownloadSelectFolderActivity.this, folderSearchEditText);
                try {
                    // A picked folder resets the root to the primary storage, unless its path lies
                    // under the extra volume, in which case that volume becomes the root.
                    // Exceptions are logged, and the current listing then stays as it is.
                    rootFolder = Environment.getExternalStorageDirectory();
                    File item = (File) parent.getItemAtPosition(position);
                    if (externalStorageFolder != null) {
                        if (item.getAbsolutePath().startsWith(externalStorageFolder.getAbsolutePath())) {
                            rootFolder = new File(externalStorageFolder.getAbsolutePath());
                        }
                    }
                    openFolder(item);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
    }

    /**
     * Builds the spinner in this order: internal storage, at most one extra volume (the first
     * directory that differs from the primary), Root, then each readable USB drive. FolderListTask
     * later appends at most one plain-folder entry at the end.
     */
    private void setupShortCuts() {
        // icon variant for the current theme
        int diId = 0;
        if (useCompactLayout) {
            diId = 2;
        }
        // Add storage shortcuts
        shortCutAdapter = new ShortCutAdapter(this);
        shortCutSpinner.setAdapter(shortCutAdapter);
        ArrayList<ShortCutItem> list = new ArrayList<ShortCutItem>();

        File sdcard = Environment.getExternalStorageDirectory();
        list.add(new ShortCutItem(StorageType.INNER_STORAGE, sdcard.getName(), sdcard.getAbsolutePath(), DialogHelper
                .getPhoneIcon72(diId)));

        if (ViewerSettings.storageVolumes.size() > 0) {
            // The loop stops at the first qualifying volume, so only one extra storage shortcut is
            // ever added.
            for (File folder : (Vector<File>) ViewerSettings.storageVolumes) {
                if (!FileUtils2.isSameFile(folder, Environment.getExternalStorageDirectory())) {
                    if (folder.isDirectory()) {
                        list.add(new ShortCutItem(StorageType.EXTERNAL_STORAGE, folder.getName(), folder
                                .getAbsolutePath(), DialogHelper.getSdStorageIcon(diId)));
                        this.externalStorageFolder = new File(folder.getAbsolutePath());
                        break;
                    }
                }
            }
        }

        File root = new File("/");
        list.add(new ShortCutItem(StorageType.SYSTEM_ROOT, "Root", root.getAbsolutePath(), DialogHelper.getUsbIcon(diId)));

        for (File folder : (Vector<File>) ViewerSettings.usbDrives) {
            if (folder.isDirectory()) {
                if (folder.canRead()) {
                    list.add(new ShortCutItem(StorageType.OTG_STORAGE, folder.getName(), folder.getAbsolutePath(),
                            DialogHelper.getDataUsageIcon(diId)));
                }
            }
        }
        shortCutAdapter.setItems(list);
        list.clear();

        // The spinner tag holds the position of the folder being shown, and FolderListTask sets it
        // before calling setSelection. A selection made by code therefore matches the tag and
        // returns here, so the folder is not opened twice. While the tag is still null, no
        // selection opens anything.
        shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // the tag holds the position of the folder currently shown
                Object tag = shortCutSpinner.getTag();
                if (tag != null && tag instanceof Integer) {
                    int oldPosition = (Integer) tag;
                    if (oldPosition == position) {
                        return;
                    }
                    ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(position);
                    if (item != null) {
                        // Storage shortcuts make their own path the new root and show a toast for
                        // internal or external storage. Other entries, which are the plain-folder
                        // entries added by FolderListTask, use their stored file as the root when
                        // it is set.
                        if (item.storageType != StorageType.SYSTEM_ROOT
                                && item.storageType != StorageType.INNER_STORAGE
                                && item.storageType != StorageType.EXTERNAL_STORAGE
                                && item.storageType != StorageType.OTG_STORAGE) {
                            if (item.file != null) {
                                rootFolder = item.file;
                            }
                        } else {
                            if (item.storageType == StorageType.INNER_STORAGE) {
                                Toasts.showResToastDuration(DownloadSelectFolderActivity.this,
                                        R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
                            } else if (item.storageType == StorageType.EXTERNAL_STORAGE) {
                                Toasts.showResToastDuration(DownloadSelectFolderActivity.this,
                                        R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
                            }
                            rootFolder = new File(item.path);
                        }
                        openFolder(new File(item.path));
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Reopens the current folder with no highlight target, so the list scrolls back to the top.
     * Nothing happens if the folder is gone.
     */
    private void refreshCurrentFolder() {
        File currentFolder = (folderListTask != null) ? folderListTask.folder : null;
        if (currentFolder == null || !currentFolder.isDirectory() || !currentFolder.exists()) {
            return;
        }
        openFolder(currentFolder);
    }

    /**
     * Debounces typing: each change cancels the pending run and any running search, then reposts
     * the run 100 ms later. Typing "doc" with gaps under 100 ms starts only one search, for "doc".
     */
    private synchronized void onFilterChanged(String text) {
        cancelFilterSearch();
        filterEdit.postDelayed(filterRunnable, 100);
    }

    private void startInitTask() {
        initTask = new InitTask(new Runnable() {
            public void run() {
                // The activity may already be closing when init completes, so setup is skipped
                // then.
                if (isFinishing()) {
                    return;
                }
                initBackPressedDispatcher();
            }
        });
        initTask.startTask((Void) null);
    }

    /**
     * Removing the callback drops a search that has not started yet, and stopTask marks a running
     * one so its onPostExecute applies nothing.
     */
    private synchronized void cancelFilterSearch() {
        filterEdit.removeCallbacks(filterRunnable);
        if (filterSearchTask != null) {
            filterSearchTask.stopTask();
            filterSearchTask = null;
        }
    }

    /**
     * The result is set only when the current folder still exists as a directory. Otherwise the
     * activity closes without setting one, and the caller gets the platform default of
     * RESULT_CANCELED.
     */
    public void confirmSelection() {
        File currentFolder = (folderListTask != null) ? folderListTask.folder : null;
        if (currentFolder != null && currentFolder.isDirectory() && currentFolder.exists()) {
            Intent intent = new Intent();
            intent.putExtra("extra_selected_folder", currentFolder.getAbsolutePath());
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    public void createFolder() {
        File currentFolder = (folderListTask != null) ? folderListTask.folder : null;
        if (currentFolder == null || !currentFolder.isDirectory() || !currentFolder.exists()) {
            return;
        }

        final File folder = currentFolder;
        String title = getString(R.string.title_createfolder);
        String prompt = getString(R.string.msg_enter_directory_name);
        // The warning lists the characters not allowed in a name.
        String warning = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
        // A one-element array lets the anonymous callback read the dialog checkbox state. When it
        // is true, createFile is called instead of createDirectory.
        final boolean[] overwrite = new boolean[1];
        DialogHelper.showCheckboxDialog(this, title, prompt, "", warning, overwrite, new ResultCallback() {

            @Override
            public void run(Object object) {
                onNameEntered((String) object);
            }

            public void onNameEntered(String filename) {
                try {
                    // An invalid name returns without a message.
                    if (!FileIntentUtils.isValidName(filename)) {
                        return;
                    }
                    File createdFolder = new File(folder.toString() + File.separator + filename);
                    // An existing file or folder of that name is rejected with a toast, whichever
                    // kind the user asked to create.
                    if (createdFolder.exists()) {
                        String msg = String.format(getString(R.string.msg_exist_filename), filename);
                        Toasts.showToastDuration(DownloadSelectFolderActivity.this, msg, Toast.LENGTH_SHORT);
                        return;
                    }
                    if (overwrite[0]) {
                        if (FileUtils.createFile(DownloadSelectFolderActivity.this, folder, filename)) {
                            refreshCurrentFolder();
                        }
                    } else {
                        if (FileUtils.createDirectory(DownloadSelectFolderActivity.this, folder, filename)) {
                            refreshCurrentFolder();
                        }
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
    }

    public void openFolder(File folder) {
        openFolderWithParent(folder, null);
    }

    /**
     * The parent argument is the highlight target passed to FolderListTask. The filter search and
     * the previous listing are cancelled first, so a stale result cannot fill the adapter after
     * the new folder is chosen.
     */
    public void openFolderWithParent(File folder, File parent) {
        cancelFilterSearch();
        if (folderListTask != null) {
            folderListTask.cancelTask();
        }
        folderListTask = new FolderListTask(folder, parent, 0, 0);
        folderListTask.startTask((Void) null);
    }

    @Override
    public void onBackPressed() {
        // a second press within the waiting time closes the window
        if (backPressPending && (lastBackPressTime + BACKPRESS_WATING_TIME) > System.currentTimeMillis()) {
            try {
                // If the default back handling throws, the exception is logged and the activity is
                // finished directly.
                super.onBackPressed();
            } catch (Exception e) {
                AppLog.logThrowable(e);
                finish();
            }
            return;
        } else {
            backPressPending = false;
        }
        if (backPressPending == false) {
            backPressPending = true;
            Toasts.showResToastDuration(DownloadSelectFolderActivity.this, R.string.msg_pressed_backkey_close_wnd,
                    Toast.LENGTH_SHORT);
            lastBackPressTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    public void onClick(View view) {
        if (filterIcon == view) {
            // The icon tag holds whether the filter is shown, and a missing tag counts as off, so
            // the first click turns the filter on.
            Object tag = filterIcon.getTag();
            boolean useFilter = true;
            if (tag != null && tag instanceof Boolean) {
                useFilter = (Boolean) tag;
                useFilter = !useFilter;
            } else {
                useFilter = true;
            }
            if (useFilter) {
                filterIcon.setImageDrawable(getResources().getDrawable(filterOnIconRes));
                filterEdit.setVisibility(View.VISIBLE);
                filterLayout.setVisibility(View.VISIBLE);
                KeyboardUtils.showKeyboard(this, filterEdit, true);
                Toasts.showResToastDuration(this, R.string.msg_input_filter_for_searching_folder,
                        Toast.LENGTH_SHORT);
            } else {
                filterIcon.setImageDrawable(getResources().getDrawable(filterOffIconRes));
                filterEdit.setVisibility(View.GONE);
                filterLayout.setVisibility(View.GONE);

                // Turning the filter off clears the adapter highlight right away. The box tag is
                // nulled before the text is cleared, so the empty text still passes the same-text
                // check and reaches onFilterChanged.
                fileListAdapter.setFilter("");
                filterEdit.setTag(null);
                filterEdit.setText("");
            }
            filterIcon.setTag(useFilter);

        } else if (filterLayout == view) {
            // Tapping the filter row moves the selection to the next match of the last search.
            if (filterSearchTask != null) {
                filterSearchTask.selectNextMatch();
            }
        } else if (folderSearchCancelIcon == view) {
            folderSearchEditText.setText("");
        } else if (createFolderButton == view) {
            createFolder();
        } else if (copyOkButton == view) {
            confirmSelection();
        } else if (copyCancelButton == view) {
            finish();
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Hidden files filter
    // ///////////////////////////////////////////////////////////////////////////
    class HiddenFileFilter implements FileFilter {
        public boolean accept(File file) {
            String name = file.getName();
            // Rejects only names starting with '.', and an empty or null name is accepted.
            return name == null || name.length() < 1 || name.charAt(0) != '.';
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        int diId = 0;
        // A light theme turns on the compact flag and icon variant 2 for the filter icons.
        if (DeviceUtil.isLightTheme(this)) {
            useCompactLayout = true;
            diId = 2;
        }
        filterOnIconRes = DialogHelper.getFilterCancelIcon(diId);
        filterOffIconRes = DialogHelper.getFilterIcon(diId);

        setContentView(R.layout.download_select_folder_activity);

        Intent intent = getIntent();
        String folderPath = (intent != null) ? intent.getStringExtra("extra_current_folder") : null;
        // Without the start path the activity finishes before its views are found, so no task is
        // ever started.
        if (folderPath == null) {
            finish();
            return;
        }
        this.startFolder = new File(folderPath);
        // Provisional root, replaced in initBackPressedDispatcher once the shortcuts are known.
        this.rootFolder = Environment.getExternalStorageDirectory();

        this.nameDisplayMode = ViewerSettings.getInstance().fileNameDisplayType;
        folderIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.folder_basic);
        fileIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.file_default_icon);
        unknownIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.file_unknow_icon);
        // Views must be found before InitTask, whose completion callback uses them.
        findViews();
        startInitTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each task is stopped so none touches views after destruction. The null checks cover an
        // onCreate that finished early.
        if (initTask != null) {
            initTask.stopTask();
        }
        if (folderListTask != null) {
            folderListTask.cancelTask();
        }
        if (folderSearchEditText != null) {
            folderSearchEditText.cancelSearch();
        }
        if (filterEdit != null) {
            cancelFilterSearch();
        }
        KeyboardUtils.hideKeyboardForView(this, folderSearchEditText);
    }

    /**
     * Goes up one level unless the current folder is the root, passing the folder being left as
     * the highlight. For example, at "/storage/emulated/0/Download" with the root
     * "/storage/emulated/0", it opens the root and scrolls to "Download". Returning true keeps the
     * key from the default back handling, so the close-confirmation path applies only when there
     * is no parent to go to.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            File folder = null;
            File parent = null;
            if (folderListTask != null) {
                folder = folderListTask.folder;
                if (!FileUtils2.isSameFile(rootFolder, folder)) {
                    parent = folder.getParentFile();
                }
            }
            if (parent != null && parent.isDirectory() && parent.exists()) {
                openFolderWithParent(parent, folder);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Finds folder rows whose names contain the filter text, ignoring case, and keeps their
     * positions in ascending order. It scans a copy of the adapter's list taken on construction,
     * so the background loop never reads the live list. The positions stay valid because any new
     * listing cancels this task first through openFolderWithParent.
     */
    class FilterSearchTask extends CommonTask<Void, Void, Void> {
        private SortedSet matchPositions = new TreeSet();
        private String filterText;
        /**
         * -1 means no match has been selected yet.
         */
        private int matchIndex = -1;
        private boolean cancelled = false;
        private ArrayList listSnapshot;

        public FilterSearchTask(String filterText) {
            this.filterText = filterText.toLowerCase();
            this.listSnapshot = new ArrayList(fileListAdapter.items);
        }

        private boolean isStopped() {
            return cancelled || isCancelled();
        }

        /**
         * Cycles through the matches in ascending order and wraps at the end. With matches {2, 5,
         * 9}, a current 5 moves to 9 and a current 9 moves back to 2. When the current index is
         * not a match, it starts from the first.
         */
        public void selectNextMatch() {
            if (matchPositions.size() > 0) {
                if (matchPositions.contains(matchIndex)) {
                    for (Iterator iter = matchPositions.iterator(); iter.hasNext();) {
                        int nextPos = (Integer) iter.next();
                        if (nextPos == matchIndex) {
                            if (iter.hasNext()) {
                                matchIndex = (Integer) iter.next();
                            } else {
                                matchIndex = (Integer) matchPositions.first();
                            }
                            break;
                        }
                    }
                } else {
                    matchIndex = (Integer) matchPositions.first();
                }
                fileListView.setSelection(matchIndex);
            }
        }

        /**
         * cancel(false) does not interrupt the thread; the loop polls isStopped on each item and
         * clears the partial matches.
         */
        public void stopTask() {
            if (cancelled == false) {
                cancelled = true;
                this.cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // An empty filter finds nothing, but onPostExecute still sets it on the adapter,
                // which clears the old highlight.
                if (!TextUtils.isEmpty(filterText)) {
                    for (int i = 0; i < listSnapshot.size(); i++) {
                        if (isStopped()) {
                            matchPositions.clear();
                            return null;
                        }
                        CachedImage item = (CachedImage) listSnapshot.get(i);
                        if (item.file.isDirectory()) {
                            // Both sides are lowercase, so the filter "Doc" matches "MyDocuments".
                            // The ".." row counts as a folder and is tested too.
                            String searchName = item.name.toLowerCase();
                            if (searchName.contains(filterText)) {
                                matchPositions.add(i);
                            }
                        }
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

            // A stopped search applies nothing, so the previous highlight stays until the newer
            // search ends.
            if (isStopped()) {
                return;
            }
            // The highlight and the jump to the first match are applied together, only after the
            // scan completes.
            fileListAdapter.setFilter(filterText);

            if (matchPositions.size() > 0) {
                matchIndex = (Integer) matchPositions.first();
                fileListView.setSelection(matchIndex);
            }
        }

    }

    /**
     * Holds its own list of rows, filled by FolderListTask, and colors the first match of the
     * filter text in folder names green. filterPending is set on every data or filter change, and
     * the next getCount call clears it and issues one more notifyDataSetChanged.
     */
    class FileListAdapter extends BaseAdapter {
        private ArrayList items = new ArrayList();
        private String filterText;
        private AtomicBoolean filterPending = new AtomicBoolean(false);
        private LayoutInflater inflater;

        public FileListAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A new listing resets the filter to "", so no highlight carries over between folders. The
         * entries are copied, so the caller may clear its own list afterwards, as FolderListTask
         * does.
         */
        public void setItems(ArrayList items) {
            filterText = "";
            this.items.clear();
            this.items.addAll(items);
            filterPending.set(true);
            notifyDataSetChanged();
        }

        public void setFilter(String filterText) {
            this.filterText = filterText;
            filterPending.set(true);
            notifyDataSetChanged();
        }

        public int getCount() {
            if (filterPending.get()) {
                filterPending.set(false);
                notifyDataSetChanged();
            }
            return items.size();
        }

        /**
         * Out-of-range positions return null, which the click handler and getView both check.
         */
        public Object getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            if (convertView == null) {
                view = inflater.inflate(R.layout.file_copy_move_list_item, parent, false);
                holder = new ViewHolder();

                holder.icon = (ImageView) view.findViewById(R.id.file_icon);
                holder.nameView = (TextView) view.findViewById(R.id.file_name);
                holder.sizeView = (TextView) view.findViewById(R.id.file_size);
                holder.infoView = (TextView) view.findViewById(R.id.file_info);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            CachedImage item = (CachedImage) getItem(position);
            if (item != null) {
                if (holder != null) {
                    // Details are computed lazily on first display and cached in the entry through
                    // its filled flag.
                    if (!item.filled) {
                        updateFileInfo(DownloadSelectFolderActivity.this, item, true, nameDisplayMode);
                    }

                    holder.infoView.setText(item.title);
                    holder.sizeView.setText(item.subtitle);

                    SpannableStringBuilder ssb = new SpannableStringBuilder(item.name);
                    if (item.entryType == 2) {
                        holder.icon.setImageDrawable(folderIcon);
                        if (filterText.length() >= 0) {
                            // Only the first occurrence is colored. With the filter "doc" and the
                            // name "MyDocs", start is 2 and characters 2 to 5 turn green.
                            String fname = item.name.toLowerCase();
                            int start = fname.indexOf(filterText);
                            if (start >= 0) {
                                ForegroundColorSpan bgColorSpan = new ForegroundColorSpan(Color.GREEN);
                                ssb.setSpan(bgColorSpan, start, start + filterText.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    } else if (item.entryType == 1) {
                        holder.icon.setImageDrawable(fileIcon);
                    } else {
                        holder.icon.setImageDrawable(unknownIcon);
                    }
                    holder.nameView.setText(ssb);
                }

            }
            return view;
        }
    }

    /**
     * Lists one folder off the UI thread. onPreExecute syncs the shortcut spinner and title with
     * the folder, doInBackground builds the sorted rows with an optional ".." row first, and
     * onPostExecute hands them to the adapter and scrolls. A cancelled flag is checked at each
     * stage so a superseded listing changes nothing.
     */
    private class FolderListTask extends CommonTask<Void, Void, Void> {
        private ArrayList fileItems = new ArrayList();
        /**
         * Start at the values given by the caller, 0 and 0 from openFolderWithParent, and are
         * replaced by the position of the highlighted folder when one is found.
         */
        private int scrollPosition = 0;
        private int scrollOffset = 0;
        private boolean cancelled;

        protected File folder;
        /**
         * Name of a child folder to highlight and scroll to. It is cleared after its first match,
         * so at most one row is highlighted.
         */
        protected File highlightFile;

        public FolderListTask(File folder, File highlightFile, int scrollPosition, int scrollOffset) {
            this.folder = folder;
            this.highlightFile = highlightFile;
            this.scrollPosition = scrollPosition;
            this.scrollOffset = scrollOffset;
        }

        private void addFiles(File[] files) {
            // pos counts entries in the sorted array passed in.
            int pos = 0;
            for (File file : files) {
                if (cancelled) {
                    break;
                }
                CachedImage image = new CachedImage(file);

                if (file.isFile()) {
                    image.entryType = 1;
                } else if (file.isDirectory()) {
                    image.entryType = 2;
                    // Only names are compared, so the first listed folder with the same name as
                    // the target is highlighted.
                    if (highlightFile != null && highlightFile.getName().equals(image.name)) {
                        image.highlighted = true;
                        this.scrollPosition = pos;
                        this.scrollOffset = 0;
                        this.highlightFile = null;
                    }
                }
                fileItems.add(image);
                pos++;
            }
        }

        /**
         * Sets the flag so the background steps and onPostExecute stop, and cancels without
         * interrupting.
         */
        public void cancelTask() {
            if (cancelled == false) {
                this.cancel(false);
                cancelled = true;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (cancelled) {
                return;
            }
            boolean needCheck = true;
            // A missing folder leaves the spinner and title unchanged.
            if (folder.isDirectory()) {
                if (folder.exists()) {
                    needCheck = false;
                }
            }
            if (needCheck) {
                return;
            }

            int foundPosition = -1;
            // Looks for a shortcut whose path equals the folder's path.
            for (int i = 0; i < shortCutAdapter.getCount(); i++) {
                ShortCutItem shortCutItem = (ShortCutItem) shortCutAdapter.getItem(i);
                if (FileUtils2.isSameFilePath(folder.getAbsolutePath(), shortCutItem.path)) {
                    foundPosition = i;
                    break;
                }
            }

            if (foundPosition >= 0) {
                // The tag is set before setSelection so the spinner listener treats this change as
                // already shown and does not reopen the folder.
                shortCutSpinner.setTag(foundPosition);
                shortCutSpinner.setSelection(foundPosition);
                ShortCutItem shortCutItem = (ShortCutItem) shortCutAdapter.getItem(foundPosition);
                if (shortCutItem != null) {
                    currentFolderNameView.setText(shortCutItem.title);
                }
            } else {
                // replace the previous plain-folder entry with the current folder
                ShortCutItem shortCutItem = (ShortCutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
                if (shortCutItem.storageType == StorageType.NORMAL_FOLDER) {
                    shortCutAdapter.getItems().remove(shortCutItem);
                }

                int diId = 0;

                ShortCutItem item = new ShortCutItem(StorageType.NORMAL_FOLDER, folder.getName(),
                        folder.getAbsolutePath(), DialogHelper.getFolderIcon(diId), rootFolder);
                shortCutAdapter.addItem(item);
                shortCutSpinner.setTag(shortCutAdapter.getCount() - 1);
                shortCutSpinner.setSelection(shortCutAdapter.getCount() - 1);
                currentFolderNameView.setText(item.title);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (cancelled) {
                return null;
            }
            // The ".." row is added before the existence check, so a folder that is gone or
            // unreadable still offers a way up. It is marked filled so getView never runs
            // updateFileInfo on it.
            if (!FileUtils2.isSameFile(rootFolder, folder)) {
                // The ".." row points at the parent folder and is marked filled, so it gets no
                // date or size.
                CachedImage upward = new CachedImage(folder.getParentFile(), 2, 0, true, "..");
                upward.filled = true;
                fileItems.add(upward);
            }

            boolean checkFail = true;
            if (folder.exists() && folder.isDirectory()) {
                checkFail = false;
            }

            if (checkFail) {
                return null;
            }

            // listFiles returns null when the folder cannot be read, and that case is handled the
            // same as an empty folder.
            File[] files = null;
            if (showHiddenFiles) {
                files = folder.listFiles();
            } else {
                files = folder.listFiles(hiddenFileFilter);
            }

            // An empty or unreadable folder still shows its ".." row, if one was added.
            if (files == null || files.length == 0) {
                return null;
            }
            if (cancelled) {
                return null;
            }

            // Sorting comes before addFiles, so row positions and the highlight position follow
            // the sorted order.
            fileIndexer.sortFiles(files);
            if (cancelled) {
                return null;
            }

            addFiles(files);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (cancelled) {
                // A cancelled listing discards its rows and leaves the adapter and scroll position
                // as they were.
                fileItems.clear();
                return;
            }
            fileListAdapter.setItems(fileItems);
            fileItems.clear();
            // Scrolls once now and again after 100 ms; the delayed call is skipped if the activity
            // is finishing or this listing was cancelled meanwhile. A negative position is clamped
            // to 0.
            fileListView.setSelectionFromTop(scrollPosition < 0 ? 0 : scrollPosition, scrollOffset);
            fileListView.postDelayed(new Runnable() {
                public void run() {
                    if (isFinishing() || cancelled) {
                        return;
                    }
                    fileListView.setSelectionFromTop(scrollPosition < 0 ? 0 : scrollPosition, scrollOffset);
                }
            }, 100L);
        }
    }

    /**
     * Shows a non-cancelable progress dialog, runs StorageHelper.checkStorage in the background,
     * and then either shows the error and finishes or runs the completion callback on the UI
     * thread. Only an exception with a non-empty message counts as a failure, and one without a
     * message is logged and ignored.
     */
    private class InitTask extends CommonTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private Runnable onDone;
        private boolean cancelled = false;

        public InitTask(Runnable onDone) {
            this.onDone = onDone;
        }

        private boolean isStopped() {
            // Also counts a finishing activity as stopped, so no setup runs while the activity is
            // closing.
            return cancelled || isCancelled() || isFinishing();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialogs.showProgressDialog(DownloadSelectFolderActivity.this, "",
                    getString(R.string.msg_wait_a_moment));
            progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        public void stopTask() {
            if (cancelled == false) {
                cancelled = true;
                this.cancel(false);
            }
        }

        private boolean failed = false;
        private String errorMessage = "";

        @Override
        protected Void doInBackground(Void... arg0) {
            if (isStopped()) {
                return null;
            }
            try {
                StorageHelper.checkStorage();
            } catch (Exception e) {
                AppLog.logThrowable(e);
                if (StringUtils.isNotEmpty(e.getMessage())) {
                    failed = true;
                    errorMessage = e.getMessage();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Dismissal comes before the stop check, so a stopped task that still reaches this
                // point does not leave the dialog showing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            if (isStopped()) {
                return;
            }

            // Failure shows the exception message for a long duration and closes the activity
            // instead of opening any folder.
            if (failed && StringUtils.isNotEmpty(errorMessage)) {
                Toasts.showToastDuration(DownloadSelectFolderActivity.this, errorMessage, Toast.LENGTH_LONG);
                finish();
            } else {
                if (onDone != null) {
                    onDone.run();
                }
            }
        }

    }

}
