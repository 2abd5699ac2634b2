/*
 * Shows the contents of a ZIP archive in a full-screen dialog, lets the user pick entries and
 * extracts them into a chosen working folder, optionally opening the first extracted file.
 * onCreate opens the archive through UnZipNative, then browseDir starts a ListLoadTask that reads
 * every entry once into the shared entries list and fills a BrowseListAdapter with the direct
 * children of one folder. Selections live in the checked flag of each ArchiveEntry2 and are
 * gathered from whichever adapter is active into an ExtractTask. That task extracts entries one by
 * one with a native progress listener while holding a wake lock. onStop cancels all work, closes
 * the native archive and unregisters the media receiver.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import app.bitmapcache.ViewerSettings;
import callback.ResultCallback;
import app.dialog.DialogHelper;
import progress.ProgressListener;
import model.ArchiveEntry2;
import app.settings.AppPrefs;

import decorder.scapDec.UnZipNative;

import note.StringTokenizer2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.pref.ZipPreference;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileTypeDetector;
import org.test.flashtest.util.FormatUtil;
import org.test.flashtest.util.Toasts;

/**
 * Acts as click listener for its own buttons and as its own cancel listener; resultCallback
 * receives Boolean.FALSE when the user presses cancel or the archive cannot be opened, and null
 * when the dialog is cancelled or storage goes away.
 */
public class ZipPreViewDialog2 extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    private Context context;
    private LayoutInflater inflater;
    private ViewSwitcher viewSwitcher;
    private SearchListAdapter searchAdapter;
    private TextView headerText;
    private View pathInfoLayout;
    private ImageView filterIcon;
    private TextView unzipFolderText;
    private Button unzipFolderButton;
    private ViewGroup progressLayout;
    private ViewGroup progressContainer;
    private ViewGroup progressBackView;
    private TextView infoText1;
    private ProgressBar progressBar1;
    private TextView infoText2;
    private ProgressBar progressBar2;
    private ListView browseList;
    private TextView emptyView;
    private ListView searchList;
    private BrowseListAdapter browseAdapter;
    private FileIcons iconLoader;
    private Button okButton;
    private Button cancelButton;
    private ImageButton selectAllButton;
    private ImageButton unselectButton;
    private TextView charsetText;
    private Spinner charsetSpinner;
    private View filterInputLayout;
    private EditText filterEdit;
    private ImageView filterClearButton;
    /**
     * Set while a debounced search is posted on filterEdit and cleared again by cancelSearch.
     */
    private AtomicBoolean searchPending;
    private Runnable searchRunnable;
    /**
     * Query text last handed to scheduleSearch; SearchListAdapter highlights it in each result
     * row.
     */
    private String filterText;

    /**
     * Set by a successful extraction; onStop then posts one RefreshFileBrowser event and clears
     * it.
     */
    private boolean refreshPending;

    /**
     * True after a back press that only showed the close warning, so the next back press closes
     * the dialog; row clicks, folder changes and other key releases clear it.
     */
    private boolean backPressed;
    private boolean stopped;
    private PowerManager.WakeLock wakeLock;

    /**
     * Last search text seen by the query listener; an identical repeated query is ignored, and
     * leaving search mode resets it to an empty string.
     */
    private String query;
    /**
     * Adapter of the list on screen, either browseAdapter or searchAdapter; select-all, deselect,
     * the OK button and the action mode title all act on it.
     */
    private FileListAdapter activeAdapter;

    /**
     * All archive entries plus synthesized folder rows, loaded once by ListLoadTask and reused for
     * every folder; an empty list forces a reload with the current charset.
     */
    private ArrayList<ArchiveEntry2> entries;

    private File zipFile;
    private String charset;
    /**
     * Spinner position of charset, preset before the spinner selection is set so the initial
     * selection callback finds no change and does not reload.
     */
    private int charsetIndex;

    /**
     * Password used for encrypted entries; when it is empty, extraction asks for one first, and
     * any failed extraction clears it again.
     */
    private String password;
    private ResultCallback resultCallback;
    /**
     * Every new extraction cancels the previous task first, so at most one is started at a time.
     */
    private ExtractTask extractTask;
    private MediaReceiver mediaReceiver;
    private boolean keepScreenOn;
    private boolean lightTheme;

    /**
     * Destination folder for extracted entries; getTargetFile refuses any output path that
     * resolves outside it.
     */
    private File workDir;
    private String title;
    private Toolbar toolbar;
    protected ActionMode actionMode;
    protected SearchView searchView;
    protected MenuItem searchMenuItem;

    protected ZipPreViewDialog2() {
        super((Context) null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.lightTheme = DeviceUtil.isLightTheme(context);
        setContentView(R.layout.zipfile_browser_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        iconLoader = FileIcons.create(context);

        toolbar = (Toolbar) findViewById(R.id.toolBar);
        browseList = (ListView) findViewById(R.id.listview);
        emptyView = (TextView) findViewById(R.id.emptyView);
        // The empty view also shows while a folder is still loading, because a new adapter starts
        // with no rows.
        browseList.setEmptyView(emptyView);
        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        searchList = (ListView) findViewById(R.id.searchListview);
        headerText = (TextView) findViewById(R.id.headerText);
        pathInfoLayout = findViewById(R.id.pathInfoLayout);

        filterIcon = (ImageView) findViewById(R.id.filterIconIv);
        unzipFolderText = (TextView) findViewById(R.id.unzipFolderTv);
        unzipFolderButton = (Button) findViewById(R.id.unzipFolderBtn);
        progressLayout = (ViewGroup) findViewById(R.id.progressLayout);
        // Both progress panels start hidden: progressLayout is shown during a listing,
        // progressContainer during an extraction.
        progressLayout.setVisibility(View.GONE);
        progressContainer = (ViewGroup) findViewById(R.id.progressContainer);
        progressContainer.setVisibility(ViewGroup.GONE);
        progressBackView = (ViewGroup) findViewById(R.id.progressBackView);
        infoText1 = (TextView) findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) findViewById(R.id.progress1);
        infoText2 = (TextView) findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) findViewById(R.id.progress2);
        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        selectAllButton = (ImageButton) findViewById(R.id.selectAllBtn);
        unselectButton = (ImageButton) findViewById(R.id.unSelectBtn);
        charsetText = (TextView) findViewById(R.id.charsetTv);
        charsetSpinner = (Spinner) findViewById(R.id.spinner);
        filterInputLayout = findViewById(R.id.filterInputLayout);
        filterInputLayout.setVisibility(ViewGroup.GONE);
        filterEdit = (EditText) findViewById(R.id.filterEd);
        filterClearButton = (ImageView) findViewById(R.id.filterDelIv);

        // Paints the extraction overlay with the theme's window background so the list beneath
        // does not show through; a theme lacking the attribute keeps the layout's colour.
        try {
            TypedValue outValue = new TypedValue();
            if (context.getTheme().resolveAttribute(android.R.attr.windowBackground, outValue, true)) {
                int windowBackColor = outValue.data;
                progressBackView.setBackgroundColor(windowBackColor);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        // The spinner adapter wraps this list, so the encoding names added to it next are what the
        // spinner shows.
        final List<String> list = new ArrayList<String>();
        final ArrayAdapter<String> charsetAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
        charsetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final List<String> items = Arrays.asList(context.getResources().getStringArray(R.array.ftpencoding));
        list.addAll(items);

        charsetSpinner.setAdapter(charsetAdapter);
        charsetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Only a real position change reloads: entries is replaced by an empty list so the
                // next ListLoadTask decodes every name again with the new charset, the view
                // returns to the root, and an open search is collapsed because its results used
                // the old names.
                if (charsetIndex != pos) {
                    charsetIndex = pos;

                    charset = ZipPreference.stripParentheses((String) charsetSpinner.getSelectedItem());
                    entries = new ArrayList<ArchiveEntry2>();
                    browseDir("");

                    if (isSearchOpen()) {
                        searchView.onActionViewCollapsed();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Picks the first encoding item that contains the current charset name, so an item with
        // extra text still matches; position 0 is used when none matches.
        int charsetIdx = 0;
        for (int i = 0; i < items.size(); i++) {
            String name = items.get(i);
            if (name.contains(charset)) {
                charsetIdx = i;
                break;
            }
        }

        charsetIndex = charsetIdx;
        charsetSpinner.setSelection(charsetIdx);

        // The working folder comes from a saved preference; an empty value, or a folder that is
        // missing, not a directory or not writable, falls back to a Temp folder on external
        // storage.
        String zipDir = AppPrefs.getStringPref(context, "Pref_ZipPreview_WorkDir");
        if (zipDir == null || zipDir.length() == 0) {
            zipDir = Environment.getExternalStorageDirectory() + "/Temp";
        } else {
            File folder = new File(zipDir);
            if (!folder.exists() || !folder.isDirectory() || !folder.canWrite()) {
                zipDir = Environment.getExternalStorageDirectory() + "/Temp";
            }
        }

        workDir = new File(zipDir);
        unzipFolderText.setText(workDir.getAbsolutePath());

        initLists();

        // Light themes get the dark variants of the select and deselect icons.
        if (lightTheme) {
            selectAllButton.setImageResource(R.drawable.selectall_48_black);
            unselectButton.setImageResource(R.drawable.deselect_48_black);
        }

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        unselectButton.setOnClickListener(this);
        unzipFolderButton.setOnClickListener(this);

        toolbar.setTitle(title);
        initToolbar();

        // The archive must be open before any listing or extraction call; on failure the dialog
        // reports FALSE, dismisses and returns before the receiver is registered or a listing
        // starts.
        try {
            UnZipNative.OpenZipFile(zipFile.getAbsolutePath());
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg != null && msg.length() > 0) {
                Toasts.showToastDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
            }
            resultCallback.run(Boolean.FALSE);
            dismiss();
            return;
        }

        // On API 33 and above the exported flag is passed explicitly so system media broadcasts
        // still reach the receiver.
        mediaReceiver = new MediaReceiver();
        if (Build.VERSION.SDK_INT < 33) {
            context.registerReceiver(mediaReceiver, mediaReceiver.mediaEventFilter());
        } else
            context.registerReceiver(mediaReceiver, mediaReceiver.mediaEventFilter(), Context.RECEIVER_EXPORTED);

        setOnCancelListener(this);

        // First listing, of the archive root; because entries is empty at this point it also loads
        // the whole entry list.
        browseDir("");
    }

    /**
     * Wires both lists: while action mode is open a tap only toggles a file, otherwise a tap
     * enters a folder or offers to extract and open a file after confirmation, and a long press
     * toggles a file and starts action mode.
     */
    private void initLists() {
        browseAdapter = new BrowseListAdapter("");
        activeAdapter = browseAdapter;
        browseList.setAdapter(browseAdapter);
        browseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                backPressed = false;

                // An empty or cancelled adapter has no rows, so taps during loading are ignored.
                if (browseAdapter.getCount() <= 0) {
                    return;
                }

                final ArchiveEntry2 entry = (ArchiveEntry2) browseAdapter.getItem(position);
                if (entry == null) {
                    return;
                }

                // toggleItemInMode returns true whenever action mode is active, so taps on folders
                // are swallowed too while selecting.
                if (browseAdapter.toggleItemInMode(entry)) {
                    return;
                }

                if (entry.directory) {
                    // The ".." row built by ListLoadTask leads up to its parent rather than into
                    // its own path.
                    if ("..".equals(entry.fullPath)) {
                        browseDir(entry.getParent());
                    } else {
                        browseDir(entry.fullPath);
                    }
                    return;
                }

                // The confirmation names the working folder because the file is written there
                // before it is opened.
                String msg = context.getString(R.string.extract_and_run) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is), workDir.getAbsolutePath()) + ")";
                DialogHelper.showYesNoDialog(context, context.getString(R.string.confirm), msg, new ResultCallback<Boolean>() {
                    @Override
                    public void run(Boolean value) {
                        if (value != null && value.booleanValue()) {
                            if (extractTask != null) {
                                extractTask.cancelTask();
                                extractTask = null;
                            }

                            // An encrypted entry with no remembered password asks for one first;
                            // in both branches ExtractTask(true) opens the extracted file
                            // afterwards.
                            if (entry.encrypted && TextUtils.isEmpty(password)) {
                                ArrayList<ArchiveEntry2> selected = new ArrayList<ArchiveEntry2>();
                                selected.add(entry);
                                askPasswordAndExtract(selected, true);
                            } else {
                                ArrayList<ArchiveEntry2> selected = new ArrayList<ArchiveEntry2>();
                                selected.add(entry);
                                extractTask = new ExtractTask(true);
                                extractTask.setEntries(selected);
                                extractTask.startTask(new Void[]{null});
                            }
                        }
                    }
                });
            }
        });
        browseList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (browseAdapter != null) {
                    ArchiveEntry2 entry = (ArchiveEntry2) browseAdapter.getItem(position);
                    if (entry != null) {
                        browseAdapter.toggleItemAndStartMode(entry);
                    }
                }
                return true;
            }
        });

        searchAdapter = new SearchListAdapter();
        searchList.setAdapter(searchAdapter);
        // Same flow as the browse list without folder navigation: every tapped result is treated
        // as a file to extract and open.
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                backPressed = false;

                if (searchAdapter.getCount() <= 0) {
                    return;
                }

                final ArchiveEntry2 entry = (ArchiveEntry2) searchAdapter.getItem(position);
                if (entry == null) {
                    return;
                }

                if (searchAdapter.toggleItemInMode(entry)) {
                    return;
                }

                String msg = context.getString(R.string.extract_and_run) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is), workDir.getAbsolutePath()) + ")";
                DialogHelper.showYesNoDialog(context, context.getString(R.string.confirm), msg, new ResultCallback<Boolean>() {
                    @Override
                    public void run(Boolean value) {
                        if (value != null && value.booleanValue()) {
                            if (extractTask != null) {
                                extractTask.cancelTask();
                                extractTask = null;
                            }

                            if (entry.encrypted && TextUtils.isEmpty(password)) {
                                ArrayList<ArchiveEntry2> selected = new ArrayList<ArchiveEntry2>();
                                selected.add(entry);
                                askPasswordAndExtract(selected, true);
                            } else {
                                ArrayList<ArchiveEntry2> selected = new ArrayList<ArchiveEntry2>();
                                selected.add(entry);
                                extractTask = new ExtractTask(true);
                                extractTask.setEntries(selected);
                                extractTask.startTask(new Void[]{null});
                            }
                        }
                    }
                });
            }
        });
        // Long press behaves as in the browse list and always reports the event handled.
        searchList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (searchAdapter != null) {
                    ArchiveEntry2 entry = (ArchiveEntry2) searchAdapter.getItem(position);
                    if (entry != null) {
                        searchAdapter.toggleItemAndStartMode(entry);
                    }
                }
                return true;
            }
        });
    }

    private void initToolbar() {
        if (lightTheme) {
            toolbar.setBackgroundColor(0xffebebeb);
        }


        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                // The unzip menu item reuses the OK button's handler, so both go through the same
                // selection check and confirmation.
                if (itemId == R.id.menu_unzip) {
                    okButton.performClick();
                    return true;
                }
                return true;
            }
        });
        toolbar.inflateMenu(R.menu.seven_zip_preview_dialog_menu);

        searchMenuItem = toolbar.getMenu().findItem(R.id.menu_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Runs on every keystroke and on submit; a repeat of the current query is ignored,
            // otherwise selection mode ends, a non-empty query shows the search list, an empty one
            // returns to browsing, and the search is rescheduled.
            private void search(String query) {
                String text = query.toString();
                if (text.equals(ZipPreViewDialog2.this.query)) {
                    return;
                }
                ZipPreViewDialog2.this.query = text;

                finishActionMode();
                if (TextUtils.isEmpty(text)) {
                    setSearchMode(false);
                } else {
                    setSearchMode(true);
                }
                scheduleSearch(text);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                search(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return true;
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {

            // Collapsing the search item or closing the search view both return to the browse
            // list.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                AppLog.logVerbose("ZipPreViewDialog", "onMenuItemActionCollapse " + item.getItemId());
                setSearchMode(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                AppLog.logVerbose("ZipPreViewDialog", "onMenuItemActionExpand " + item.getItemId());
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                setSearchMode(false);
                return true;
            }
        });
    }

    /**
     * The search is open while the SearchView is expanded, that is, not iconified.
     */
    private synchronized boolean isSearchOpen() {
        return searchView != null && !searchView.isIconified();
    }

    /**
     * Switcher child 1 is the search list and child 0 the browse list. A switch runs only when the
     * other child is showing, clears the selection in the adapter being left and then activates
     * the new list's adapter; leaving search also collapses the view, forgets the query and drops
     * any pending search.
     */
    private synchronized void setSearchMode(boolean on) {
        if (on) {
            if (viewSwitcher.getDisplayedChild() != 1) {
                viewSwitcher.setDisplayedChild(1);
                searchList.setVisibility(View.VISIBLE);
                browseList.setVisibility(View.GONE);
                if (activeAdapter != null) {
                    activeAdapter.deselectAll();
                }
                activeAdapter = searchAdapter;
            }
        } else {
            if (viewSwitcher.getDisplayedChild() != 0) {
                if (isSearchOpen()) {
                    searchView.onActionViewCollapsed();
                }
                viewSwitcher.setDisplayedChild(0);
                searchList.setVisibility(View.GONE);
                browseList.setVisibility(View.VISIBLE);
                query = "";
                cancelSearch(true);
                if (activeAdapter!= null) {
                    activeAdapter.deselectAll();
                }
                activeAdapter = browseAdapter;
            }
        }
    }

    /**
     * Returns whether an action mode was open, which lets the back key consume the press; closing
     * it also clears the active adapter's selection.
     */
    private boolean finishActionMode() {
        boolean ret = false;
        if (actionMode != null) {
            ret = true;
            actionMode.finish();
            actionMode = null;
            if (activeAdapter != null) {
                activeAdapter.deselectAll();
            }
        }
        return ret;
    }

    /**
     * One release is enough because the lock is not reference counted, however often
     * acquireWakeLock ran.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    // Converts a packed DOS date/time value into epoch milliseconds
    private long dosToJavaDate(long dt) {
        // DOS years count from 1980 and Date years from 1900, hence the added 80; Date months are
        // zero-based, hence the minus one; DOS stores seconds halved, so the shift and mask double
        // the low five bits, e.g. a stored 23 gives 46 seconds. The deprecated constructor reads
        // the fields in the default time zone.
        Date d = new Date(
                (int) ((dt >> 25) & 0x7f) + 80, (int) ((dt >> 21) & 0x0f) - 1, (int) ((dt >> 16) & 0x1f), (int) ((dt >> 11) & 0x1f), (int) ((dt >> 5) & 0x3f),
                (int) ((dt << 1) & 0x3e));
        return d.getTime();
    }

    /**
     * On non-empty input the password is stored and ExtractTask starts with the given entries; an
     * empty answer clears the password and only shows a hint, so nothing is extracted.
     */
    private void askPasswordAndExtract(final ArrayList<ArchiveEntry2> selected, final boolean openFirst) {
        String msg = context.getString(R.string.msg_inputpassword) + "\n" + context.getString(R.string.msg_archive_file_is_protected_password);
        DialogHelper.showPasswordDialogWithOptions(context, context.getString(R.string.title_inputpassword), msg, "", "", true, new ResultCallback<String>() {
            @Override
            public void run(final String value) {
                try {
                    if (TextUtils.isEmpty(value)) {
                        password = "";
                        Toasts.showToastDuration(context, context.getString(R.string.msg_inputpassword), Toast.LENGTH_SHORT);
                        return;
                    }

                    password = value;
                    extractTask = new ExtractTask(openFirst);
                    extractTask.setEntries(selected);
                    extractTask.startTask(new Void[]{null});
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
    }

    /**
     * Debounce: any previously posted search is dropped and the runnable fires 500 ms after the
     * last change, so typing "abc" quickly results in one search for "abc".
     */
    private synchronized void scheduleSearch(String filter) {
        cancelSearch(true);
        this.filterText = filter;
        filterEdit.postDelayed(searchRunnable, 500);
        searchPending.set(true);
    }

    private synchronized void cancelSearch(boolean flag) {
        filterEdit.removeCallbacks(searchRunnable);
        searchPending.set(false);
    }


    /**
     * Each folder gets a new adapter: the old one is cancelled, which stops its loader loop and
     * empties its rows. The select buttons stay unclickable until ListLoadTask's onPostExecute,
     * and the new adapter becomes active only when search is not, so an open search keeps its own
     * selection target.
     */
    public void browseDir(String path) {
        backPressed = false;

        if (browseAdapter != null) {
            browseAdapter.setCancelled(true);
        }

        selectAllButton.setClickable(false);
        unselectButton.setClickable(false);
        // An empty path means the archive root.
        if (TextUtils.isEmpty(path)) {
            headerText.setText("Root");
        } else {
            headerText.setText(path);
        }

        browseAdapter = new BrowseListAdapter(path);
        if (activeAdapter != searchAdapter) {
            activeAdapter = browseAdapter;
        }
        browseList.setAdapter(browseAdapter);
        new ListLoadTask(browseList, browseAdapter).startTask(new Void[]{null});
    }

    /**
     * The extension is taken from the lowercased name after the last dot, so "Photo.JPG" gives
     * "jpg"; a name without a dot or ending in one gets type 0 and falls through to the chooser.
     */
    public void openFile(File file) {
        String fullPath = file.getName().toLowerCase();

        String ext = "";
        int idx = fullPath.lastIndexOf('.');
        if (idx >= 0 && idx < fullPath.length() - 1) {
            ext = fullPath.substring(idx + 1);
        }

        int type = 0;
        if (ext.length() > 0) {
            type = FileTypeDetector.getFileTypeByExtension(ext, fullPath);
        }

        // the high nibble of the type code holds its category
        if (type == 32) {
            FileIntentUtils.openFlashFile(context, file, true);
        } else if ((type & 0xf0) == 16) {
            FileIntentUtils.openImage(context, file, true);
        } else if ((type & 0xf0) == 48) {
            FileIntentUtils.openAudioFile(context, file, true);
        } else if ((type & 0xf0) == 64) {
            FileIntentUtils.openVideo(context, file, true);
        } else if (type == 96 || type == 97) {
            FileIntentUtils.openTextFile(context, file, true);
        } else if ((type & 0xf0) == 96) {
            FileIntentUtils.openOfficeFile(context, file, type, true);
        } else if (type == 33) {
            FileIntentUtils.openPdf(context, file, true);
        } else if (type == 35) {
            FileIntentUtils.openApkInstaller(context, file, false);
        } else if (type == 36) {
            FileIntentUtils.openFile(context, file, false);
        } else {
            FileIntentUtils.openWithChooser(context, file, false);
        }
    }

    @Override
    public void onClick(View v) {
        if (okButton == v) {
            // OK does nothing on an empty list and shows a notice when no file is checked;
            // countSelected counts only files.
            if (activeAdapter == null || activeAdapter.getCount() == 0) {
                return;
            }

            if (activeAdapter.countSelected() <= 0) {
                DialogHelper.showAlertDialogByResource(context, R.string.notice, R.string.no_selected_file, new ResultCallback<Boolean>() {
                    @Override
                    public void run(Boolean value) {
                    }
                });
                return;
            }

            String msg = context.getString(R.string.want_to_extract_checked_file) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is), workDir.getAbsolutePath()) + ")";
            DialogHelper.showYesNoDialog(context, context.getString(R.string.confirm), msg, new ResultCallback<Boolean>() {
                @Override
                public void run(Boolean value) {
                    if (value != null && value.booleanValue()) {
                        // A charset differing from the stored viewer setting is saved in
                        // ViewerSettings and the app preferences, so later previews start with it.
                        String selCharset = ZipPreference.stripParentheses((String) charsetSpinner.getSelectedItem());
                        if (!selCharset.equals(ViewerSettings.getInstance().encoding)) {
                            charset = selCharset;
                            ViewerSettings.getInstance().encoding = charset;
                            AppPrefs.getInstance().putZipEncoding(context, ViewerSettings.getInstance().encoding);
                        }

                        if (extractTask != null) {
                            extractTask.cancelTask();
                            extractTask = null;
                        }

                        // Entries are collected from the adapter of the list on screen.
                        final ArrayList<ArchiveEntry2> selected = new ArrayList<ArchiveEntry2>();
                        boolean encryptSeen = false;
                        int size = activeAdapter.getCount();
                        for (int i = 0; i < size; i++) {
                            ArchiveEntry2 entry = (ArchiveEntry2) activeAdapter.getItem(i);
                            if (entry != null && entry.checked) {
                                selected.add(entry);
                                // One encrypted entry in the selection is enough to prompt when no
                                // password is remembered; the single password is then used for
                                // every encrypted entry.
                                if (!encryptSeen && entry.encrypted) {
                                    encryptSeen = true;
                                }
                            }
                        }

                        if (selected.size() > 0) {
                            if (encryptSeen && TextUtils.isEmpty(password)) {
                                askPasswordAndExtract(selected, false);
                            } else {
                                extractTask = new ExtractTask(false);
                                extractTask.setEntries(selected);
                                extractTask.startTask(new Void[]{null});
                            }
                        }
                    }
                }
            });
        } else if (cancelButton == v) {
            // The cancel button reports FALSE, unlike a system cancel, which reports null through
            // onCancel.
            resultCallback.run(Boolean.FALSE);
            ZipPreViewDialog2.this.dismiss();
        } else if (selectAllButton == v) {
            if (activeAdapter != null) {
                activeAdapter.selectAll();
                showActionMode(activeAdapter);
            }
        } else if (unselectButton == v) {
            if (activeAdapter != null) {
                activeAdapter.deselectAll();
                finishActionMode();
            }
        } else if (unzipFolderButton == v) {
            String initialPath = workDir.getAbsolutePath();
            // The folder picker starts at the current working folder; the chosen folder must
            // exist, be a directory and be writable before it replaces workDir and is saved to the
            // preference onCreate reads.
            CmdBrowserDialog.createDialogWithRoot(context, context.getString(R.string.fav_select_folder), initialPath, 4, "", new File("/"), false, new ResultCallback<String[]>() {
                @Override
                public void run(String[] value) {
                    if (value == null || value.length < 1) {
                        return;
                    }

                    File folder = new File(value[0]);
                    if (!folder.exists() || !folder.isDirectory() || !folder.canWrite()) {
                        Toasts.showToastDuration(context, context.getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
                        return;
                    }
                    unzipFolderText.setText(value[0]);
                    workDir = folder;
                    AppPrefs.putStringPref(context, "Pref_ZipPreview_WorkDir", value[0]);
                }
            });
        } else if (pathInfoLayout == v) {

        } else if (filterClearButton == v) {
            filterEdit.setText("");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in priority order: a running extraction is cancelled, an open search
        // collapses, action mode ends, a non-root folder goes up through its ".." row; only then
        // does the first press show a warning and the second fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (extractTask != null && extractTask.isRunning()) {
                extractTask.cancelTask();
                extractTask = null;
                return true;
            }

            if (isSearchOpen()) {
                searchView.onActionViewCollapsed();
                return true;
            }

            if (finishActionMode()) {
                return true;
            }

            // Only non-root folder listings start with the ".." row, so this test tells whether
            // there is a level to go up to.
            if (browseAdapter.getCount() > 0) {
                ArchiveEntry2 first = (ArchiveEntry2) browseAdapter.getItem(0);
                if (first != null && "..".equals(first.fullPath)) {
                    browseDir(first.getParent());
                    return true;
                }
            }

            if (!backPressed) {
                backPressed = true;

                Toasts.showResToastDuration(context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing any other key resets the double-press state, so the two closing back presses
        // must come one after the other.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            backPressed = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Both adapters are cancelled so any listing still running stops, then the result is
        // reported as null.
        if (browseAdapter != null) {
            browseAdapter.setCancelled(true);
        }
        if (searchAdapter != null) {
            searchAdapter.setCancelled(true);
        }
        resultCallback.run(null);
    }

    @Override
    protected void onStop() {
        // Full teardown in order: pending search, running extraction, both listings, the cached
        // entries, the native archive and the receiver; a successful extraction then triggers the
        // file browser refresh event.
        super.onStop();
        stopped = true;

        cancelSearch(true);

        if (extractTask != null) {
            extractTask.cancelTask();
            extractTask = null;
        }

        if (browseAdapter != null) {
            browseAdapter.setCancelled(true);
        }
        if (searchAdapter != null) {
            searchAdapter.setCancelled(true);
        }

        entries.clear();

        // A failure to close the archive is only logged so the remaining teardown still runs.
        try {
            UnZipNative.Close();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
        if (refreshPending) {
            refreshPending = false;
            EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.RefreshFileBrowser));
        }
    }


    /**
     * Maps an entry name to a file under workDir, creating workDir and any parent folders. With
     * workDir /sdcard/Temp, "docs/a.txt" yields /sdcard/Temp/docs/a.txt, while "../a.txt" resolves
     * to /sdcard/a.txt, fails isInsideWorkDir and returns null, which ExtractTask treats as a
     * failure.
     */
    protected File getTargetFile(String key) {
        if (!workDir.exists()) {
            workDir.mkdirs();
        }

        File destFile;
        if (key.contains(File.separator)) {
            String parent = key.substring(0, key.lastIndexOf(File.separator));
            String name = key.substring(key.lastIndexOf(File.separator) + 1);

            File path = new File(workDir, parent);
            // The parent is checked before mkdirs, so no folder is created outside workDir.
            if (!isInsideWorkDir(path)) {
                return null;
            }
            path.mkdirs();
            destFile = new File(path, name);
        } else {
            destFile = new File(workDir, key);
        }
        if (!isInsideWorkDir(destFile)) {
            return null;
        }
        return destFile;
    }

    /**
     * Compares canonical paths, so ".." parts and symbolic links are resolved first; the prefix
     * gets a trailing separator so a sibling such as /sdcard/TempOld is not taken as inside
     * /sdcard/Temp. An IOException counts as outside.
     */
    private boolean isInsideWorkDir(File file) {
        try {
            String base = workDir.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            AppLog.logThrowable(e);
            return false;
        }
    }

    /**
     * Background loader that fills one BrowseListAdapter with the direct children of its path,
     * loading the archive entry list first if it is empty. Rows are staged in visibleItems off the
     * UI thread and copied into allItems, which the list reads, only in onPostExecute and only if
     * the adapter was not cancelled.
     */
    private class ListLoadTask extends CommonTask<Void, Void, Void> {
        ListView listView;
        BrowseListAdapter adapter;
        /**
         * Captures the list object when the task is created; a charset change assigns a fresh list
         * to the field, which later tasks pick up.
         */
        ArrayList<ArchiveEntry2> entries = ZipPreViewDialog2.this.entries;

        public ListLoadTask(ListView listView, BrowseListAdapter adapter) {
            this.listView = listView;
            this.adapter = adapter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... values) {
            ArrayList<ArchiveEntry2> dirs = new ArrayList<ArchiveEntry2>();
            ArrayList<ArchiveEntry2> files = new ArrayList<ArchiveEntry2>();
            try {
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);
                try {
                    String path = adapter.path;

                    if (entries.size() == 0) {
                        loadEntries();
                    }

                    int totalSize = entries.size();
                    for (int i = 0; i < totalSize && !adapter.cancelled; i++) {
                        ArchiveEntry2 entry = (ArchiveEntry2) entries.get(i);
                        String key = entry.getKey();

                        // keep only the direct children of the current path
                        if (path.length() == 0) {
                            // At the root a key qualifies when its only separator is the trailing
                            // one or it has none: "a/" and "x.txt" pass, "a/b/" and "a/c.txt" do
                            // not.
                            if ((key.indexOf(File.separator, 0) == key.length() - 1 || key.lastIndexOf(File.separator) == -1) && !path.equals(key)) {
                                if (entry.isDiretory()) {
                                    entry.setParentPath(path);
                                    dirs.add(entry);
                                } else {
                                    entry.setParentPath(path);
                                    files.add(entry);
                                }
                            }
                        } else {
                            // The trailing separator is added only to the local copy; adapter.path
                            // keeps the form given to browseDir.
                            if (!path.endsWith(File.separator)) {
                                path += File.separator;
                            }
                            // pos is the length of the folder prefix. With path "a/" (pos 2),
                            // "a/b/" passes because its next separator is its last character,
                            // "a/c.txt" passes because its last separator is the prefix's own,
                            // "a/b/d.txt" fails both, and "a/" itself is excluded by the equality
                            // test.
                            int pos = path.length() - 1 + 1;
                            if (key.startsWith(path) && (key.indexOf(File.separator, pos) == key.length() - 1 || key.lastIndexOf(File.separator) == pos - 1) && !path.equals(key)) {
                                if (entry.isDiretory()) {
                                    entry.setParentPath(path);
                                    dirs.add(entry);
                                } else {
                                    entry.setParentPath(path);
                                    files.add(entry);
                                }
                            }
                        }
                    }

                    // Folders come first, then files, each group in archive order.
                    for (int i = 0; i < dirs.size(); i++) {
                        adapter.visibleItems.add((ArchiveEntry2) dirs.get(i));
                    }
                    for (int i = 0; i < files.size(); i++) {
                        adapter.visibleItems.add((ArchiveEntry2) files.get(i));
                    }

                    // Non-root folders get a ".." row at the top that carries the parent path,
                    // e.g. "a/b/" gets "a".
                    if (path.length() > 0) {
                        String parent = parentPath(path);
                        ArchiveEntry2 upFolder = new ArchiveEntry2(true, "..", parent);
                        adapter.visibleItems.add(0, upFolder);
                    }

                } catch (Exception e) {
                    AppLog.logThrowable(e);
                    return null;
                }
                // A cancelled adapter also cancels the task so its rows are never published.
                if (adapter.cancelled) {
                    cancel(true);
                    return null;
                }
            } catch (Exception e) {
                adapter.cancelled = true;
                AppLog.logThrowable(e);
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            progressLayout.setVisibility(View.GONE);
            selectAllButton.setClickable(true);
            unselectButton.setClickable(true);
            // Both the adapter flag and the task's own cancel state must be clear before rows are
            // published; the select buttons are re-enabled either way.
            if (!adapter.cancelled && !isCancelled()) {
                adapter.allItems.addAll(adapter.visibleItems);
                if (listView != null) {
                    listView.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Reads each entry's info line for the current charset and parses the pipe-separated
         * fields in fixed order: path, version made, version needed, flags, method, DOS time, CRC,
         * compressed size, size. Extra fields are ignored and empty lines skipped; folders the
         * archive never lists get synthetic entries ahead of their contents.
         */
        private void loadEntries() {
            int count = UnZipNative.GetInZipCount();
            entries.clear();

            ArrayList<String> list = new ArrayList<String>();
            Set<String> setKeys = new TreeSet<String>();

            for (int i = 0; i < count && !adapter.cancelled; i++) {
                String line = UnZipNative.GetZipFileInfo(i, charset);
                if (line == null || line.length() == 0) {
                    continue;
                }

                ArchiveEntry2 entry = new ArchiveEntry2();
                // index keeps the native position used later for extraction, even when earlier
                // lines were skipped.
                entry.index = i;

                StringTokenizer2 st = new StringTokenizer2(line, "|");
                int idx = 0;
                while (st.hasMore()) {
                    String t = st.next();
                    switch (idx) {
                        case 0:
                            entry.setPath(t);
                            break;
                        case 1:
                            entry.versionMade = FormatUtil.parseLongSafe(t);
                            break;
                        case 2:
                            entry.versionNeeded = FormatUtil.parseLongSafe(t);
                            break;
                        case 3:
                            entry.flags = FormatUtil.parseLongSafe(t);
                            // Bit 0 of the ZIP general-purpose flags marks an encrypted entry.
                            if ((entry.flags & 0x1) != 0) {
                                entry.encrypted = true;
                            } else {
                                entry.encrypted = false;
                            }
                            break;
                        case 4:
                            entry.method = FormatUtil.parseLongSafe(t);
                            break;
                        case 5:
                            entry.dosTime = FormatUtil.parseLongSafe(t);
                            // The DOS timestamp becomes both the entry date and the formatted info
                            // text shown under the name.
                            entry.date = new Date(dosToJavaDate(entry.dosTime));
                            entry.infoText = ViewerSettings.dateFormat.format(entry.date);
                            break;
                        case 6:
                            entry.crc = FormatUtil.parseLongSafe(t);
                            break;
                        case 7:
                            entry.compressedSize = FormatUtil.parseLongSafe(t);
                            break;
                        case 8:
                            entry.size = FormatUtil.parseLongSafe(t);
                            entry.sizeText = Formatter.formatFileSize(context, entry.size);
                            break;
                    }
                    idx++;
                }

                //check parent folder
                list.clear();
                // Walks up from the entry's parent, collecting folder keys with a trailing slash
                // until one already known is reached. For "a/b/c.txt" on an empty set this
                // collects "a/b/" then "a/", and the reverse loop adds "a/" before "a/b/" so
                // parents precede children; a later "a/b/d.txt" stops at once on "a/b/".
                String key = parentPath(entry.fullPath);
                while (key != null && key.length() > 0) {
                    key += "/";
                    if (setKeys.contains(key)) {
                        break;
                    }
                    list.add(key);
                    key = parentPath(key);
                }

                if (list.size() > 0) {
                    for (int k = list.size() - 1; k >= 0; k--) {
                        ArchiveEntry2 zEntry = new ArchiveEntry2(true, list.get(k), "");
                        entries.add(zEntry);
                        setKeys.add(list.get(k));
                    }
                }

                entries.add(entry);
                // The entry's own path is recorded too, so later walks can stop on it.
                setKeys.add(entry.fullPath);
            }

            // After a cancel the partial list is dropped so the next listing loads from scratch.
            if (!adapter.cancelled) {
                setKeys.clear();
                list.clear();
            } else {
                entries.clear();
            }
        }

        /**
         * Drops one trailing separator and returns everything before the last remaining one:
         * "a/b/c.txt" gives "a/b", "a/b/" gives "a", and "a" or "" gives "".
         */
        private String parentPath(String key) {
            if (key.endsWith(File.separator)) {
                key = key.substring(0, key.length() - 1);
            }
            int slashIdx = key.lastIndexOf(File.separator);
            if (slashIdx != -1 && slashIdx != key.length() - 1) {
                return key.substring(0, slashIdx);
            } else {
                return "";
            }
        }
    }

    /**
     * Holds one row's child views in the row's tag so recycled rows skip the view lookups.
     */
    class ViewHolder {
        TextView sizeText;
        ImageView icon;
        TextView nameText;
        TextView infoText;
        ImageView lockIcon;
        CheckBox checkBox;
    }

    /**
     * Shared base of both lists: allItems is what the ListView shows and visibleItems is the
     * staging list ListLoadTask fills. Selection only changes and counts file entries, so folders
     * and the ".." row are never checked, though getCount includes them.
     */
    abstract class FileListAdapter extends BaseAdapter {
        protected ArrayList<ArchiveEntry2> allItems;
        protected ArrayList<ArchiveEntry2> visibleItems;
        protected boolean cancelled;

        public FileListAdapter() {
            allItems = new ArrayList<ArchiveEntry2>(150);
            visibleItems = new ArrayList<ArchiveEntry2>(150);
        }

        /**
         * Marks the adapter dead so loader loops stop; passing true also empties both lists.
         */
        public void setCancelled(boolean cancel) {
            cancelled = true;
            if (cancel) {
                allItems.clear();
                visibleItems.clear();
            }
        }

        public void selectAll() {
            // Select-all marks every file row and skips folders.
            for (ArchiveEntry2 entry : allItems) {
                if (entry.isFile()) {
                    entry.checked = true;
                }
            }
            notifyDataSetChanged();
        }

        public void deselectAll() {
            for (ArchiveEntry2 entry : allItems) {
                if (entry.isFile()) {
                    entry.checked = false;
                }
            }
            notifyDataSetChanged();
        }

        protected int getFileType(String name) {
            String t = name.toLowerCase();
            int type = 0;
            int idx = t.lastIndexOf('.');
            if (idx >= 0 && idx < t.length() - 1) {
                String ext = t.substring(idx + 1);
                type = FileTypeDetector.getFileTypeByExtension(ext, t);
            }
            return type;
        }

        public int countSelected() {
            int count = 0;
            for (ArchiveEntry2 e : allItems) {
                if (e.isFile() && e.checked) {
                    count++;
                }
            }
            return count;
        }

        /**
         * A tap toggles only while action mode is open; the true result tells the caller the tap
         * was consumed even for a folder, which stays unchanged.
         */
        protected boolean toggleItemInMode(ArchiveEntry2 item) {
            boolean ret = false;
            if (actionMode != null) {
                ret = true;
                if (item.isFile()) {
                    item.checked = !item.checked;
                    notifyDataSetChanged();
                    updateActionTitle(countSelected());
                }
            }
            return ret;
        }

        /**
         * Toggling a file starts action mode on the first selection and refreshes the count title;
         * non-file items are left alone.
         */
        protected boolean toggleItemAndStartMode(ArchiveEntry2 item) {
            if (item != null && item.isFile()) {
                item.checked = !item.checked;
                if (actionMode == null) {
                    showActionMode(this);
                }
                notifyDataSetChanged();
                updateActionTitle(countSelected());
            }
            return true;
        }

        @Override
        public int getCount() {
            return allItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null, which every caller here checks.
            if (position < 0 || position >= allItems.size()) {
                return null;
            }
            return allItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Closes the dialog when external storage is ejected, removed, unmounted or shared.
     */
    private class MediaReceiver extends BroadcastReceiver {
        public IntentFilter mediaEventFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry a file: data URI, so the filter must name that scheme for any
            // of them to match.
            filter.addDataScheme("file");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebug("ZipPreViewDialog", "Received MEDIA event: " + intent);
            // Does nothing when the dialog is already hidden or its host activity is finishing;
            // otherwise dismisses it and reports null, the same result as a user cancel.
            if (isShowing()) {
                if (ZipPreViewDialog2.this.context != null && ZipPreViewDialog2.this.context instanceof Activity) {
                    if (((Activity) ZipPreViewDialog2.this.context).isFinishing()) {
                        return;
                    }
                }

                try {
                    ZipPreViewDialog2.this.dismiss();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
                resultCallback.run(null);
            }
        }
    }

    /**
     * Extracts a list of entries, sorted by archive index, one after another into workDir,
     * publishing a per-file bar and an overall count. The constructor takes the wake lock,
     * released when the task finishes or is cancelled. The first failure stops the loop; on
     * success with openFirst the first extracted file is opened, otherwise the selection is
     * cleared.
     */
    private class ExtractTask extends CommonTask<Void, Long, Long> {
        private ArrayList<ArchiveEntry2> entries;
        /**
         * Set by cancelTask or by a failure; the loop and the progress listener both check it, the
         * latter to abort the native extraction.
         */
        private boolean cancelled = false;
        private boolean success;
        private long startTime;
        private long currentTotal;
        private long currentDone;
        private long totalCount;
        private long doneCount;
        private File firstFile;
        /**
         * True from construction until finishExtract or onCancelled; the back key uses it to
         * decide whether a press cancels the extraction.
         */
        private boolean running;
        private boolean openFirst;
        private String currentName;
        private String totalLabel;
        /**
         * Counts progress callbacks since the last published update.
         */
        private int counter;

        public ExtractTask(boolean openFirst) {
            this.openFirst = openFirst;
            this.running = true;
            this.success = true;
            acquireWakeLock();
        }

        public boolean isRunning() {
            return running;
        }

        public void cancelTask() {
            // cancel(false) does not interrupt the worker; the native extraction stops at its next
            // progress callback, which sees the flag and calls UnZipNative.Cancel.
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startTime = System.currentTimeMillis();
            progressContainer.setVisibility(View.VISIBLE);
            currentName = "";
            totalLabel = "";
            infoText1.setText("");
            infoText2.setText("");
            progressBar1.setMax(100);
            progressBar2.setMax(100);
            progressBar1.setProgress(0);
            progressBar2.setProgress(0);
        }

        @Override
        protected Long doInBackground(Void... params) {
            // A task cancelled before it starts extracts nothing.
            if (cancelled) {
                return 0l;
            }

            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            try {
                if (entries != null) {
                    totalCount = entries.size();
                    doneCount = 0;
                    totalLabel = context.getString(R.string.total_cnt);
                    for (int i = 0; i < entries.size() && !cancelled; i++) {
                        if (i > 0) {
                            try {
                                Thread.sleep(0);
                            } catch (InterruptedException e) {
                                AppLog.logThrowable(e);
                            }
                        }
                        ArchiveEntry2 entry = entries.get(i);
                        // doneCount rises before the entry is extracted, so the overall text shows
                        // the file in progress, e.g. 1/3 during the first of three.
                        doneCount++;
                        currentName = entry.name;
                        // Per-file progress is measured against a fixed total of 100, so listener
                        // values are read as percentages; the bar restarts at 0 for each file.
                        currentTotal = 100;
                        currentDone = 0;
                        publishProgress(currentTotal, currentDone, totalCount, doneCount);

                        File file = extractEntry(entry);
                        publishProgress(currentTotal, currentDone, totalCount, doneCount);
                        // Only the first entry of the sorted list is kept for opening; for a
                        // single tapped entry that is the tapped file.
                        if (i == 0 && openFirst) {
                            firstFile = file;
                        }
                    }
                    // The list given to setEntries is emptied after the run.
                    entries.clear();
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            return 0l;
        }

        /**
         * The output path comes from the entry name through getTargetFile, and a name resolving
         * outside workDir fails the whole task. Each call replaces the native listeners with a new
         * one bound to this task.
         */
        protected File extractEntry(ArchiveEntry2 entry) {
            File destFile = getTargetFile(entry.name);
            if (destFile == null) {
                success = false;
                cancelled = true;
                return null;
            }
            counter = 0;
            UnZipNative.clearListener();
            UnZipNative.listeners.add(new ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    currentDone = progress;
                    // Publishes on every fourth callback: old counter values 0 to 2 only count up,
                    // 3 publishes and resets to 0, which limits UI updates.
                    if (counter++ > 2) {
                        publishProgress(currentTotal, currentDone, totalCount, doneCount);
                        counter = 0;
                    }
                    if (cancelled) {
                        UnZipNative.Cancel();
                    }
                }

                @Override
                public void onFileStart(String entryName, int entrySize) {

                }
            });

            boolean ret;
            // Only encrypted entries receive the password; the rest extract with an empty one.
            if (entry.encrypted) {
                ret = UnZipNative.ExtractPassword(entry.index, destFile.getAbsolutePath(), true, password);
            } else {
                ret = UnZipNative.ExtractPassword(entry.index, destFile.getAbsolutePath(), false, "");
            }

            // A failed native call marks the run failed and stops the loop; the password is
            // cleared so the next attempt asks for one again.
            if (!ret) {
                success = false;
                cancelled = true;
                password = "";
            } else {
                // a non-empty entry that produced an empty file means the extraction failed
                if (entry.size > 0 && destFile.length() == 0) {
                    success = false;
                    cancelled = true;
                    password = "";
                } else {
                    currentTotal = 100;
                    currentDone = 100;
                }
            }
            return destFile;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            updateProgressViews(values);
        }

        /**
         * Example: currentDone 37 of 100 gives bar 37 and "name (37)%", and doneCount 2 of 5 gives
         * bar 40 and "label (2/5)"; a zero total leaves the text empty and the bar where it was.
         */
        protected void updateProgressViews(Long... values) {
            super.onProgressUpdate(values);
            double ratio;
            String progress = "";
            if (currentTotal > 0) {
                ratio = ((double) currentDone / (double) currentTotal);
                progressBar1.setProgress((int) (ratio * 100));
                progress = String.format("%s (%d)%%", this.currentName, (int) (ratio * 100));
            }
            infoText1.setText(progress);

            progress = "";
            if (totalCount > 0) {
                ratio = ((double) doneCount / (double) totalCount);
                progressBar2.setProgress((int) (ratio * 100));
                progress = String.format("%s (%d/%d)", this.totalLabel, doneCount, totalCount);
            }
            infoText2.setText(progress);
        }

        @Override
        protected void onPostExecute(Long result) {
            finishExtract(result);
        }

        /**
         * The failure toast comes first, and any cancel or failure ends there. Success shows a
         * toast, opens the first file if it exists as a regular file, or for a multi-select run
         * clears the selection and action mode, and sets refreshPending. finally marks the task
         * stopped and cancelled, so a later cancelTask does nothing.
         */
        protected void finishExtract(Long result) {
            super.onPostExecute(result);
            progressContainer.setVisibility(View.GONE);

            releaseWakeLock();
            try {
                if (!success) {
                    Toasts.showToastDuration(context, context.getString(R.string.failed_to_extract), Toast.LENGTH_SHORT);
                }

                if (isCancelled() || cancelled || !success) {
                    return;
                }

                long consumedTime = System.currentTimeMillis() - startTime;
                AppLog.logDebug("ZipPreViewDialog", "consumed time: " + (consumedTime / 1000));

                Toasts.showToastDuration(context, context.getString(R.string.succeed_to_extract), Toast.LENGTH_SHORT);
                if (openFirst && firstFile != null && firstFile.exists() && firstFile.isFile()) {
                    openFile(firstFile);
                } else if (!openFirst) {
                    activeAdapter.deselectAll();
                    finishActionMode();
                }
                refreshPending = true;
            } finally {
                running = false;
                cancelled = true;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            releaseWakeLock();
            progressContainer.setVisibility(View.GONE);
            running = false;
        }

        public void setEntries(ArrayList<ArchiveEntry2> entries) {
            // order by index inside the archive
            for (int i = 0; i < entries.size(); i++) {
                // Exchange sort in place on the caller's list, quadratic in its size; indices [5,
                // 2, 9] become [2, 5, 9].
                for (int j = i + 1; j < entries.size(); j++) {
                    if (entries.get(i).index > entries.get(j).index) {
                        ArchiveEntry2 t = entries.get(i);
                        entries.set(i, entries.get(j));
                        entries.set(j, t);
                    }
                }
            }
            this.entries = entries;
        }
    }

    /**
     * keepScreenOn chooses a full wake lock, which keeps the screen on, over a partial one, which
     * keeps only the CPU running. The lock is created once and reused; acquire without a timeout
     * holds it until releaseWakeLock.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (keepScreenOn) {
                wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "zipper:ZipPreViewDialog2");
            } else {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zipper:ZipPreViewDialog2");
            }
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    /**
     * The title reads selected files over all rows, e.g. "3/12", where rows include folders and
     * the ".." row.
     */
    private void updateActionTitle(int selections) {
        if (actionMode != null) {
            if (activeAdapter != null) {
                actionMode.setTitle(selections + "/" + activeAdapter.getCount());
            } else {
                actionMode.setTitle("");
            }
        }
    }

    /**
     * Starts the toolbar action mode only if none is open; actionMode is stored in
     * onCreateActionMode, and on destroy it is cleared and the given adapter's selection wiped, so
     * closing the mode from its bar also clears the checks. The title is refreshed from the given
     * adapter either way.
     */
    protected void showActionMode(FileListAdapter adapter) {
        if (actionMode == null) {
            toolbar.startActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    actionMode = mode;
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
            updateActionTitle(adapter.countSelected());
        }
    }

    /**
     * Rows of one archive folder; path is the folder key ListLoadTask filters entries by.
     */
    private class BrowseListAdapter extends FileListAdapter implements View.OnClickListener {
        private String path;
        public BrowseListAdapter(String path) {
            super();
            this.path = path;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup itemView;
            ViewHolder hvh;
            if (convertView == null) {
                itemView = (ViewGroup) inflater.inflate(R.layout.zipfile_browser_item, parent, false);
                hvh = new ViewHolder();
                hvh.icon = (ImageView) itemView.findViewById(R.id.file_icon);
                hvh.sizeText = (TextView) itemView.findViewById(R.id.file_size);
                hvh.nameText = (TextView) itemView.findViewById(R.id.file_name);
                hvh.infoText = (TextView) itemView.findViewById(R.id.file_info);
                hvh.lockIcon = (ImageView) itemView.findViewById(R.id.lockIv);
                hvh.checkBox = (CheckBox) itemView.findViewById(R.id.file_selchk);
                itemView.setTag(hvh);
            } else {
                itemView = (ViewGroup) convertView;
                hvh = (ViewHolder) itemView.getTag();
            }

            ArchiveEntry2 entry = (ArchiveEntry2) getItem(position);
            if (entry != null) {
                hvh.nameText.setText(entry.name);
                // Folders show no size and no checkbox, so they can be entered but never selected.
                if (entry.directory) {
                    hvh.sizeText.setVisibility(View.INVISIBLE);
                    hvh.infoText.setText(entry.infoText);
                    hvh.infoText.setVisibility(View.VISIBLE);
                    hvh.icon.setImageDrawable(iconLoader.folderIcon);
                    hvh.checkBox.setVisibility(View.GONE);
                } else {
                    // iconIndex -1 means not yet computed; the file type is looked up once and
                    // cached on the entry.
                    if (entry.iconIndex == -1) {
                        entry.iconIndex = getFileType(entry.name);
                    }
                    hvh.sizeText.setText(entry.sizeText);
                    hvh.sizeText.setVisibility(View.VISIBLE);
                    hvh.infoText.setText(entry.infoText);
                    hvh.infoText.setVisibility(View.VISIBLE);
                    hvh.checkBox.setVisibility(View.VISIBLE);
                    hvh.checkBox.setChecked(entry.checked);
                    // The checkbox keeps the row position in its tag so onClick can find the
                    // entry; it is rewritten on every bind because rows are recycled.
                    hvh.checkBox.setTag(position);
                    hvh.checkBox.setOnClickListener(this);
                    iconLoader.showIcon(hvh.icon, entry.iconIndex);
                }
                if (entry.encrypted) {
                    hvh.lockIcon.setVisibility(View.VISIBLE);
                } else {
                    hvh.lockIcon.setVisibility(View.GONE);
                }
            }
            return itemView;
        }

        @Override
        public void onClick(View v) {
            // Copies the checkbox state into the entry, opens action mode on the first selection
            // or closes it when the count falls to zero, then refreshes the title and the rows.
            if (v.getId() == R.id.file_selchk) {
                Integer position = (Integer) v.getTag();
                if (position == null) {
                    return;
                }
                ArchiveEntry2 entry = (ArchiveEntry2) getItem(position);
                if (entry == null) {
                    return;
                }
                entry.checked = ((CheckBox) v).isChecked();
                int cnt = browseAdapter.countSelected();
                if (cnt > 0) {
                    if (actionMode == null) {
                        showActionMode(this);
                    }
                } else {
                    if (actionMode != null) {
                        finishActionMode();
                    }
                }
                updateActionTitle(cnt);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Search results are shown by full path, and every row gets a checkbox like a file row.
     */
    private class SearchListAdapter extends FileListAdapter implements View.OnClickListener {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup itemView;
            ViewHolder hvh;
            if (convertView == null) {
                itemView = (ViewGroup) inflater.inflate(R.layout.zipfile_browser_item, parent, false);
                hvh = new ViewHolder();
                hvh.icon = (ImageView) itemView.findViewById(R.id.file_icon);
                hvh.sizeText = (TextView) itemView.findViewById(R.id.file_size);
                hvh.nameText = (TextView) itemView.findViewById(R.id.file_name);
                hvh.infoText = (TextView) itemView.findViewById(R.id.file_info);
                hvh.lockIcon = (ImageView) itemView.findViewById(R.id.lockIv);
                hvh.checkBox = (CheckBox) itemView.findViewById(R.id.file_selchk);
                itemView.setTag(hvh);
            } else {
                itemView = (ViewGroup) convertView;
                hvh = (ViewHolder) itemView.getTag();
            }

            ArchiveEntry2 entry = (ArchiveEntry2) getItem(position);
            if (entry != null) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(entry.fullPath);
                // Highlights the last occurrence of filterText in the lowercased full path;
                // without a match the path stays plain.
                if (filterText.length() >= 0) {
                    String lowerName = entry.fullPath.toLowerCase();
                    int startIdx = lowerName.lastIndexOf(filterText);
                    if (startIdx >= 0) {
                        ForegroundColorSpan fcs = new ForegroundColorSpan(0xff009688);
                        ssb.setSpan(fcs, startIdx, startIdx + filterText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                hvh.nameText.setText(ssb);

                if (entry.iconIndex == -1) {
                    entry.iconIndex = getFileType(entry.name);
                }
                hvh.sizeText.setText(entry.sizeText);
                hvh.sizeText.setVisibility(View.VISIBLE);
                hvh.infoText.setText(entry.infoText);
                hvh.infoText.setVisibility(View.VISIBLE);
                hvh.checkBox.setVisibility(View.VISIBLE);
                hvh.checkBox.setChecked(entry.checked);
                hvh.checkBox.setTag(position);
                hvh.checkBox.setOnClickListener(this);
                iconLoader.showIcon(hvh.icon, entry.iconIndex);

                if (entry.encrypted) {
                    hvh.lockIcon.setVisibility(View.VISIBLE);
                } else {
                    hvh.lockIcon.setVisibility(View.GONE);
                }
            }

            return itemView;
        }

        @Override
        public void onClick(View v) {
            // Same selection sync as the browse list: the checkbox state goes into the entry and
            // action mode opens or closes as the selection count crosses zero.
            if (v.getId() == R.id.file_selchk) {
                Integer position = (Integer) v.getTag();
                if (position == null) {
                    return;
                }
                ArchiveEntry2 entry = (ArchiveEntry2) getItem(position);
                if (entry == null) {
                    return;
                }
                entry.checked = ((CheckBox) v).isChecked();
                int cnt = countSelected();
                if (cnt > 0) {
                    if (actionMode == null) {
                        showActionMode(this);
                    }
                } else {
                    if (actionMode != null) {
                        finishActionMode();
                    }
                }
            }
        }
    }
}
