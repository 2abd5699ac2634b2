/*
 * Shows a zip archive's entries one folder at a time in a dialog and extracts checked files, or
 * one tapped file, into unzipDir. browseTo marks the previous EntryAdapter stale and installs a
 * new one. A ListTask then filters the ZipFile's entries for that folder on a background thread
 * into pendingEntries, and onPostExecute moves them into the rows the list shows. ExtractTask
 * copies entries through resolveFile and reports progress through fields that the UI thread reads.
 * onCreate opens the archive and registers MediaReceiver, which closes the dialog on storage
 * events. onStop stops extraction, closes the archive and unregisters the receiver.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import callback.ResultCallback;
import app.dialog.DialogHelper;
import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;
import zip.ZipItem;

/**
 * A dialog that browses a zip archive and extracts entries from it; it is both its own button
 * click listener and its own cancel listener.
 */
@Deprecated
public class ZipPreViewDialog extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    private Context context;
    private ListView listView;
    private TextView emptyView;
    private EntryAdapter fileAdapter;
    /**
     * Receives null when the dialog is cancelled or closed by a media event, and FALSE from the
     * Cancel button or when the archive cannot be opened.
     */
    private ResultCallback resultCallback;
    private TextView headerText;
    private TextView unzipFolderText;
    private Button unzipFolderButton;
    private ViewGroup progressLayout;
    private ViewGroup progressContainer;
    private ViewGroup progressBackView;
    private TextView infoText1;
    private ProgressBar progressBar1;
    private TextView infoText2;
    private ProgressBar progressBar2;
    private Button okButton, cancelButton;
    private ImageButton selectAllButton;
    private ImageButton unselectButton;
    private TextView charsetText;
    private Spinner charsetSpinner;
    private LayoutInflater inflater;
    private BitmapDrawable folderIcon, fileIcon;
    private MediaReceiver mediaReceiver;
    /**
     * Chooses black icons for the select buttons when the theme is light.
     */
    private boolean lightTheme;

    /**
     * Opened from zipSource in onCreate and closed in onStop; ListTask enumerates it and
     * ExtractTask reads entry streams from it, so both rely on it staying open while they run.
     */
    private ZipFile zipFile;
    private File zipSource;
    private ArrayList cachedEntries;
    /**
     * Charset name used only to pick the spinner's initial row in onCreate; it must be non-null
     * there because String.contains rejects null.
     */
    private String encoding;
    /**
     * Size of the copy buffer and of each entry's BufferedInputStream; it must be positive for the
     * read loop to make progress.
     */
    private int bufferSize;
    /**
     * At most one extraction runs at a time: both places that start one first stop and clear the
     * previous task.
     */
    private ExtractTask extractTask;
    /**
     * Root folder for extracted files; resolveFile refuses any path that resolves outside it.
     */
    private File unzipDir;

    /**
     * Maps an entry path relative to unzipDir to its output file, creating unzipDir and any
     * intermediate folders, or returns null when the path escapes unzipDir. The containment check
     * runs first, so nothing is created for a rejected name. With unzipDir /sdcard/out, 'a/b.txt'
     * creates /sdcard/out/a and returns /sdcard/out/a/b.txt, while '../x' resolves to /sdcard/x
     * and yields null.
     */
    protected File resolveFile(String filePath) {
        if (!isInsideUnzipDir(new File(unzipDir, filePath))) {
            return null;
        }
        if (!unzipDir.exists()) {
            unzipDir.mkdirs();
        }
        // A name with a separator is split at its last one: the head becomes a folder under
        // unzipDir, which mkdirs creates together with any missing parents, and the tail becomes
        // the file name.
        if (filePath.contains(File.separator)) {
            String dir = filePath.substring(0, filePath.lastIndexOf(File.separator));
            String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
            File dirToCreate = new File(unzipDir, dir);
            dirToCreate.mkdirs();
            return new File(dirToCreate, fileName);
        } else {
            return new File(unzipDir, filePath);
        }
    }

    /**
     * Compares canonical paths, so '..' segments are resolved before the check. The separator is
     * appended to the base so that a sibling such as /sdcard/out2 does not pass as inside
     * /sdcard/out. The base itself counts as inside. An IOException during resolution is logged
     * and treated as outside.
     */
    private boolean isInsideUnzipDir(File file) {
        try {
            String base = unzipDir.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            AppLog.logThrowable(e);
            return false;
        }
    }

    /**
     * Backs the ListView for one folder. The background listing writes only pendingEntries;
     * entries, which the list reads, is filled from it on the UI thread in ListTask.onPostExecute.
     * stale tells a running ListTask to stop and tells its result to be dropped.
     */
    private class EntryAdapter extends BaseAdapter implements View.OnClickListener {
        private ArrayList entries;
        protected ArrayList pendingEntries;
        protected boolean stale;
        /**
         * Folder path inside the archive, '' for the root; ListTask reads it once to filter the
         * entries.
         */
        String currentDir;
        private ImageView iconView;
        private TextView sizeText;
        private TextView nameText;
        private TextView infoText;
        private CheckBox checkBox;

        public EntryAdapter(String directory) {
            this.currentDir = directory;
            entries = new ArrayList(150);
            pendingEntries = new ArrayList(150);
        }

        /**
         * Marks the adapter stale, so its ListTask stops enumerating and does not publish. With
         * clearAll, the shown and pending rows are also emptied. Nothing sets stale back to false;
         * browseTo builds a new adapter instead.
         */
        public void reset(boolean clearAll) {
            stale = true;
            if (clearAll) {
                entries.clear();
                pendingEntries.clear();
            }
        }

        /**
         * Checks every file row; directory rows, including the '..' row, are left as they are,
         * since getView hides their checkbox.
         */
        public void selectAll() {
            for (ZipItem entry : (ArrayList<ZipItem>) entries) {
                if (entry.isDirectory && (".." .equals(entry.path) || ".".equals(entry.path))) {
                    continue;
                }
                if (!entry.isDirectory) {
                    entry.checked = true;
                }
            }
            this.notifyDataSetChanged();
        }

        /**
         * Clears the flag on every row, directories included, then redraws.
         */
        public void deselectAll() {
            for (ZipItem entry : (ArrayList<ZipItem>) entries) {
                entry.checked = false;
            }
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        /**
         * Gets the data item associated with the specified position in the
         * data set.
         * <p/>
         *
         * @param position Position of the item whose data we want within the
         *                 adapter's data set.
         * @return The data at the specified position.
         */
        @Override
        public Object getItem(int position) {
            // Out-of-range positions yield null instead of throwing; getView and the checkbox
            // handler test for null.
            Object item = null;
            if (position >= 0 && position < entries.size()) {
                item = entries.get(position);
            }
            return item;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewGroup layout;
            // Rows are recycled, so a convertView still holds the previous row's widgets; both
            // branches below set the visibility of the size text, the info text and the checkbox
            // again.
            if (convertView == null) {
                layout = (ViewGroup) inflater.inflate(R.layout.zipfile_browser_item, parent, false);
            } else {
                layout = (ViewGroup) convertView;
            }
            View result = layout;

            ZipItem File = (ZipItem) getItem(position);
            if (File != null) {
                iconView = (ImageView) layout.findViewById(R.id.file_icon);
                sizeText = (TextView) layout.findViewById(R.id.file_size);
                nameText = (TextView) layout.findViewById(R.id.file_name);
                infoText = (TextView) layout.findViewById(R.id.file_info);
                checkBox = (CheckBox) layout.findViewById(R.id.file_selchk);

                nameText.setText(File.name);

                // File rows show the size and a checkbox whose tag holds the row position. onClick
                // reads that tag to update the matching item, because the same view may later be
                // rebound to another position.
                if (!File.isDirectory) {
                    sizeText.setText(String.valueOf(File.size));
                    sizeText.setVisibility(View.VISIBLE);

                    infoText.setText(File.info);
                    infoText.setVisibility(View.VISIBLE);

                    iconView.setImageDrawable(fileIcon);
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setChecked(File.checked);
                    checkBox.setTag(Integer.valueOf(position));
                    checkBox.setOnClickListener(this);
                } else {
                    // GONE takes the checkbox out of the layout, while INVISIBLE keeps the space
                    // of the size column.
                    sizeText.setVisibility(View.INVISIBLE);

                    infoText.setText(File.info);
                    infoText.setVisibility(View.VISIBLE);

                    iconView.setImageDrawable(folderIcon);
                    checkBox.setVisibility(View.GONE);
                }
            }
            return result;
        }

        @Override
        public void onClick(View view) {
            // Copies the box's new state into the item, so the checked flag survives row recycling
            // and is what the OK handler and selectAll work from.
            if (view.getId() == R.id.file_selchk) {
                Integer position = (Integer) view.getTag();
                if (position == null) {
                    return;
                }
                ZipItem File = (ZipItem) getItem(position.intValue());
                if (File != null) {
                    CheckBox cb = (CheckBox) view;
                    File.checked = cb.isChecked();
                }
            }
        }

        /**
         * Get the row id associated with the specified position in the list.
         *
         * @param position The position of the item within the adapter's data set whose row id we want.
         * @return The id of the item at the specified position.
         */
        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across folder changes.
            return position;
        }
    }

    /**
     * Sets no fields; onCreate relies on context, zipSource, unzipDir, encoding, bufferSize and
     * resultCallback holding values by the time the dialog is created.
     */
    protected ZipPreViewDialog() {
        super(null);
    }

    /**
     * Switches the list to another folder inside the archive; an empty string means the root,
     * shown as 'Root'. The old adapter is reset so its ListTask stops, and a fresh adapter is
     * installed at once, so the list is empty until the new listing arrives. The select buttons
     * stay unclickable until the ListTask finishes.
     */
    public void browseTo(String aDirectory) {
        if (fileAdapter != null) fileAdapter.reset(true);

        selectAllButton.setClickable(false);
        unselectButton.setClickable(false);

        if (TextUtils.isEmpty(aDirectory) == true) {
            headerText.setText("Root");
        } else {
            headerText.setText(aDirectory);
        }

        fileAdapter = new EntryAdapter(aDirectory);
        listView.setAdapter(fileAdapter);
        ListTask listTask = new ListTask(listView, fileAdapter);
        listTask.startTask(new Void[]{null});
    }

    /**
     * Builds the rows for one adapter's folder on a background thread; the result lands in
     * adapter.pendingEntries and is shown in onPostExecute.
     */
    private class ListTask extends CommonTask {
        EntryAdapter adapter;
        ListView listView;

        public ListTask(ListView alistView, EntryAdapter adapter) {
            super();
            this.listView = alistView;
            this.adapter = adapter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress layout is shown for the listing and hidden again in onPostExecute.
            progressLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Returns the folder that contains path, or '' for a top-level folder. A trailing
         * separator is dropped first: 'docs/sub/' becomes 'docs/sub' and returns 'docs', while
         * 'docs/' becomes 'docs', has no separator and returns ''.
         */
        private String parentPath(String path) {
            if (path.endsWith(File.separator)) {
                path = path.substring(0, path.length() - 1);
            }
            int slashPosition = path.lastIndexOf(File.separator);
            if (slashPosition == -1 || slashPosition == (path.length() - 1)) {
                return "";
            }
            return path.substring(0, slashPosition);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Bridges the raw CommonTask signature to the typed overload below.
            return doInBackground((Void[]) params);
        }

        protected Void doInBackground(Void... arg0) {
            ArrayList dirs = new ArrayList();
            ArrayList files = new ArrayList();
            try {
                String dirName = adapter.currentDir;
                Enumeration now = zipFile.entries();
                // Checked for each entry, so a listing made stale by browseTo, a cancel or onStop
                // stops early.
                while (now.hasMoreElements() && adapter.stale == false) {
                    ZipEntry item = (ZipEntry) now.nextElement();
                    // Backslashes become forward slashes so that archives written with Windows
                    // separators match; the comparisons below then use File.separator, which is
                    // '/' on Android.
                    String name = item.getName().replace('\\', '/');
                    // At the root, an entry belongs to this level when its first separator is its
                    // last character, as for a top-level folder 'docs/', or when it has no
                    // separator, as for 'readme.txt'. 'docs/a.txt' fails both tests and is
                    // skipped.
                    if (dirName.length() == 0) {
                        if ((name.indexOf(File.separator, 0) == name.length() - 1) || (name.lastIndexOf(File.separator) == -1)) {
                            if (!dirName.equals(name)) {
                                if (item.isDirectory() == true) {
                                    dirs.add(new ZipItem(item, dirName));
                                } else {
                                    files.add(new ZipItem(item, dirName));
                                }
                            }
                        }
                    } else {
                        // The folder prefix gets its trailing separator once, and whereTowatch is
                        // the index of that separator.
                        if (!dirName.endsWith(File.separator))
                            dirName = dirName + File.separator;
                        int whereTowatch = dirName.length() - 1;
                        if (name.startsWith(dirName) == true) {
                            // A child is either a folder whose next separator after the prefix is
                            // its last character, or a file whose last separator is the prefix's
                            // own. With dirName 'docs/', the entries 'docs/sub/' and 'docs/a.txt'
                            // are kept and 'docs/sub/b.txt' is not; 'docs/' itself is excluded by
                            // the equality test below.
                            if (name.indexOf(File.separator, dirName.length()) == name.length() - 1 || name.lastIndexOf(File.separator) == whereTowatch) {
                                if (!dirName.equals(name)) {
                                    if (item.isDirectory()) {
                                        dirs.add(new ZipItem(item, dirName));
                                    } else {
                                        files.add(new ZipItem(item, dirName));
                                    }
                                }
                            }
                        }
                    }
                }

                // Folders are queued before files, each group in archive order.
                for (int index = 0; index < dirs.size(); index++) {
                    adapter.pendingEntries.add((ZipItem) dirs.get(index));
                }
                for (int index = 0; index < files.size(); index++) {
                    adapter.pendingEntries.add((ZipItem) files.get(index));
                }
                //add ".." on the top
                if (dirName.length() > 0) {
                    // parentPath accepts dirName with or without its trailing separator. The '..'
                    // row goes to index 0, where onKeyDown looks for it; the click and back
                    // handlers then browse to its parentPath.
                    String parentPath = parentPath(dirName);
                    ZipItem parentDir = new ZipItem(true, "..", parentPath);
                    adapter.pendingEntries.add(0, parentDir);
                }
            } catch (Exception ex) {
                // An exception while enumerating is logged and the task returns normally, so
                // onPostExecute still runs and, if the adapter is not stale, shows whatever
                // pendingEntries holds.
                AppLog.logThrowable(ex);
                return null;
            }

            try {
                // A stale listing cancels itself. If cancelling throws, stale is set instead.
                // onPostExecute checks both, so in either case the rows are not shown.
                if (adapter.stale == true) {
                    this.cancel(true);
                }
            } catch (Exception ex) {
                adapter.stale = true;
                AppLog.logThrowable(ex);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((Void) result);
        }

        protected void onPostExecute(Void result) {
            // The progress overlay and the select buttons are restored even for a stale or
            // cancelled listing; only publishing the rows depends on the checks below.
            progressLayout.setVisibility(View.GONE);
            selectAllButton.setClickable(true);
            unselectButton.setClickable(true);

            if (adapter.stale == false && !isCancelled()) {
                // Rows move from pendingEntries into entries on the UI thread, where the ListView
                // reads them, and the list is told to redraw.
                adapter.entries.addAll(adapter.pendingEntries);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs when the dialog is cancelled, for example by the back key when onKeyDown has nothing
     * else to do. It stops any listing and reports null, unlike the Cancel button, which reports
     * FALSE.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (fileAdapter != null) {
            fileAdapter.reset(true);
        }
        resultCallback.run(null);
    }

    @Override
    public void onClick(View v) {
        // OK does nothing on an empty list, shows a notice when no row is checked, and otherwise
        // asks for confirmation, naming unzipDir, before extracting.
        if (okButton == v) {
            if (fileAdapter == null || fileAdapter.getCount() == 0) {
                return;
            }
            boolean selected = false;
            for (int i = 0; i < fileAdapter.getCount(); i++) {
                ZipItem bFile = (ZipItem) fileAdapter.getItem(i);
                if (bFile.checked == true) {
                    selected = true;
                    break;
                }
            }
            if (selected == false) {
                DialogHelper.showAlertDialogByResource(context, R.string.notice, R.string.no_selected_file, new ResultCallback() {

                    // The notice's callback ignores the answer.
                    public void onResult(Boolean result) {
                    }

                    @Override
                    public void run(Object o) {
                        onResult((Boolean) o);
                    }
                });
            } else {
                String msg = context.getString(R.string.want_to_extract_checked_file) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is), unzipDir.getAbsolutePath()) + ")";
                DialogHelper.showYesNoDialog(context, context.getString(R.string.confirm), msg, new ResultCallback() {

                    // On Yes, any running extraction is stopped and the checked rows are collected
                    // again at the moment Yes is pressed. A new ExtractTask then runs with
                    // openAfter false, so it clears all checks when it finishes successfully.
                    public void onResult(Boolean result) {
                        if (result != null && result.booleanValue()) {
                            if (extractTask != null) {
                                extractTask.stopTask();
                                extractTask = null;
                            }
                            ArrayList selectedItems = new ArrayList();
                            for (int i = 0; i < fileAdapter.getCount(); i++) {
                                ZipItem bFile = (ZipItem) fileAdapter.getItem(i);
                                if (bFile.checked == true) {
                                    selectedItems.add(bFile);
                                }
                            }
                            if (selectedItems.size() > 0) {
                                extractTask = new ExtractTask(false);
                                extractTask.setItems(selectedItems);
                                extractTask.startTask(new Void[]{null});
                            }
                        }
                    }

                    @Override
                    public void run(Object o) {
                        onResult((Boolean) o);
                    }
                });
            }
        } else if (cancelButton == v) {
            // Cancel reports FALSE and closes the dialog; onStop then releases the archive and the
            // receiver.
            resultCallback.run(Boolean.FALSE);
            dismiss();
        } else if (selectAllButton == v) {
            if (fileAdapter != null) {
                fileAdapter.selectAll();
            }
        } else if (unselectButton == v) {
            if (fileAdapter != null) {
                fileAdapter.deselectAll();
            }
        }
    }

    /**
     * Wires up the views, then opens the archive. The media receiver is registered, the cancel
     * listener set and the root listing started only when opening succeeds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lightTheme = ThemeUtils.isLightTheme(context);
        setContentView(R.layout.zipfile_browser_dialog);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        folderIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.folder_basic);
        fileIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_unknow_icon);

        listView = (ListView) findViewById(R.id.listview);
        emptyView = (TextView) findViewById(R.id.emptyView);
        listView.setEmptyView(emptyView);
        headerText = (TextView) findViewById(R.id.headerText);
        unzipFolderText = (TextView) findViewById(R.id.unzipFolderTv);
        unzipFolderButton = (Button) findViewById(R.id.unzipFolderBtn);
        progressLayout = (ViewGroup) findViewById(R.id.progressLayout);
        progressLayout.setVisibility(View.GONE);
        progressContainer = (ViewGroup) findViewById(R.id.progressContainer);
        progressContainer.setVisibility(View.GONE);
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

        // give the progress overlay the theme's window background
        try {
            TypedValue typedValue = new TypedValue();
            // resolveAttribute follows references, and the resolved data is applied as a colour
            // behind the progress views; any failure is logged and leaves the background as it
            // was.
            if (context.getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true)) {
                progressBackView.setBackgroundColor(typedValue.data);
            }
        } catch (Exception ex) {
            AppLog.logThrowable(ex);
        }

        ArrayList<String> charsets = new ArrayList<>();
        ArrayAdapter<String> charsetAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, charsets);
        charsetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        List<String> encodings = Arrays.asList(context.getResources().getStringArray(R.array.ftpencoding));
        charsets.addAll(encodings);
        charsetSpinner.setAdapter(charsetAdapter);
        // Selects the first charset entry whose text contains encoding, falling back to the first
        // entry when none matches.
        int selection = 0;
        for (int i = 0; i < encodings.size(); i++) {
            if (encodings.get(i).contains(encoding)) {
                selection = i;
                break;
            }
        }
        charsetSpinner.setSelection(selection);

        unzipFolderText.setText(unzipDir.getAbsolutePath());

        // A placeholder adapter keeps the list valid until browseTo replaces it at the end of
        // onCreate.
        fileAdapter = new EntryAdapter("");
        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (fileAdapter.getCount() > 0) {
                    final ZipItem item = (ZipItem) fileAdapter.getItem(position);
                    // Tapping a folder browses into it, or to its parent for '..'. Tapping a file
                    // offers to extract just that entry with openAfter true, which remembers the
                    // extracted file and skips the deselect when the task completes.
                    if (item != null && item.isDirectory) {
                        if ("..".equals(item.path)) {
                            browseTo(item.parentPath);
                        } else {
                            browseTo(item.path);
                        }
                    } else {
                        String msg = context.getString(R.string.extract_and_run) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is), unzipDir.getAbsolutePath()) + ")";
                        DialogHelper.showYesNoDialog(context, context.getString(R.string.confirm), msg, new ResultCallback() {

                            public void onResult(Boolean result) {
                                if (result != null && result.booleanValue()) {
                                    if (extractTask != null) {
                                        extractTask.stopTask();
                                        extractTask = null;
                                    }
                                    ArrayList selectedItems = new ArrayList();
                                    selectedItems.add(item);
                                    extractTask = new ExtractTask(true);
                                    extractTask.setItems(selectedItems);
                                    extractTask.startTask(new Void[]{null});
                                }
                            }

                            @Override
                            public void run(Object o) {
                                onResult((Boolean) o);
                            }
                        });
                    }
                }
            }
        });

        if (lightTheme) {
            selectAllButton.setImageResource(R.drawable.selectall_48_black);
            unselectButton.setImageResource(R.drawable.deselect_48_black);
        }

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        unselectButton.setOnClickListener(this);
        unzipFolderButton.setOnClickListener(this);

        // If the archive cannot be opened, a non-empty message is toasted, FALSE is reported and
        // the dialog is dismissed. Returning here skips registering the receiver, and onStop
        // checks mediaReceiver for null before unregistering it.
        try {
            zipFile = new ZipFile(zipSource);
        } catch (Exception ex) {
            String message = ex.getMessage();
            if (message != null && message.length() > 0) {
                Toasts.show(context, ex.getMessage(), 0);
            }
            resultCallback.run(Boolean.FALSE);
            dismiss();
            return;
        }

        mediaReceiver = new MediaReceiver();
        // From API 33, registerReceiver accepts an export flag, and this branch passes
        // RECEIVER_EXPORTED.
        if (Build.VERSION.SDK_INT < 33) {
            context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());
        } else {
            context.registerReceiver(mediaReceiver, mediaReceiver.createFilter(), Context.RECEIVER_EXPORTED);
        }

        setOnCancelListener(this);
        browseTo("");
    }

    /**
     * Back first stops a running extraction and then moves up a level when the first row is '..'.
     * It falls through to the dialog's default back handling only when neither applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (extractTask != null && extractTask.isRunning()) {
                extractTask.stopTask();
                extractTask = null;
                return true;
            } else if (fileAdapter.getCount() > 0) {
                ZipItem parentDirectory = (ZipItem) fileAdapter.getItem(0);
                if (parentDirectory != null && ("..".equals(parentDirectory.path))) {
                    browseTo(parentDirectory.parentPath);
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Copies the selected entries into unzipDir on a background thread. The progress counters are
     * fields written by the worker and read by updateProgress on the UI thread; the published Long
     * arrays carry the same values, but updateProgress reads the fields. cancelled is the task's
     * own stop flag, checked between entries and between reads.
     */
    private class ExtractTask extends CommonTask {
        private String progressLabel;
        private long currentSize;
        private long bytesDone;
        private long totalEntries;
        private long doneEntries;
        private String currentEntryName;
        private long startTime;
        private byte buffer[] = null;
        private ArrayList selectedItems;
        private boolean cancelled = false;
        private File firstFile;
        private boolean openAfter;
        private boolean running;
        private boolean failed;
        private String failMessage;

        /**
         * if true, the first extracted zip entry file is remembered.
         *
         * @param openAfter
         */
        public ExtractTask(boolean openAfter) {
            super();
            this.openAfter = openAfter;
            // running is true from construction, before startTask is called, and is cleared in
            // onFinished or onCancelled; onKeyDown reads it to decide whether back should stop the
            // task.
            this.running = true;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return extractAll((Void[]) params);
        }

        protected Long extractAll(Void... arg0) {
            Long rv = 0L;
            ZipItem item = null;
            if (cancelled) {
                return rv;
            }
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            if (selectedItems != null) {
                totalEntries = selectedItems.size();
                doneEntries = 0;
                progressLabel = "Total";

                // The loop ends at the first failed entry, so later entries are not attempted, and
                // it also ends on a stop request between entries.
                for (int i = 0; i < selectedItems.size() && cancelled == false && failed == false; i++) {
                    item = (ZipItem) selectedItems.get(i);
                    // doneEntries counts the entry being copied, so the overall bar reads 1/3
                    // while the first of three entries is still in progress.
                    doneEntries++;
                    currentEntryName = item.name;

                    currentSize = item.zipEntry.getSize();
                    bytesDone = 0;
                    publishProgress(new Long[]{currentSize, bytesDone, totalEntries, doneEntries});
                    // extractEntry adds to bytesDone as it copies, so the publish after it shows
                    // the final byte count for this entry.
                    File outFile = extractEntry(item.zipEntry, item.name);
                    publishProgress(new Long[]{currentSize, bytesDone, totalEntries, doneEntries});
                    // Only the first item's output is kept, and it is null if that entry failed or
                    // was rejected.
                    if (i == 0 && openAfter) {
                        this.firstFile = outFile;
                    }
                }
                // The list passed to setItems is emptied; it is the same object the caller built.
                selectedItems.clear();
            }
            return rv;
        }

        /**
         * Returns null when resolveFile rejects the name or the entry fails. An IOException is
         * logged, marks the task failed and removes the partial file. A stop keeps the bytes
         * already written.
         */
        protected File extractEntry(ZipEntry item, String name) {
            BufferedInputStream from = null;
            FileOutputStream       to   = null;
            File                   dest = null;
            boolean                error = false;
            
            try {
                // The entry stream is opened before resolveFile runs, so for a rejected name the
                // stream is already open and the finally block closes it.
                InputStream inStream = zipFile.getInputStream(item);
                from = new BufferedInputStream(inStream, bufferSize);
                dest = resolveFile(name);
                if (dest == null) {
                    throw new IOException("Entry is outside the extraction folder: " + name);
                }
                // FileOutputStream truncates any existing file of the same name.
                to    = new FileOutputStream(dest);
                
                // Uses the buffer allocated in onPreExecute, sized bufferSize.
                byte[] buffer = this.buffer;
                int writeCount = 0;
                
                while (true) {
                    // Read a buffer's worth of bytes
                    int nRead = from.read(buffer, 0, bufferSize);
                    // End of stream or a stop request ends the copy; after a stop, the bytes
                    // written so far stay in the file.
                    if (nRead == -1 || cancelled == true)
                    {
                        // Nothing left to do.
                        to.flush();
                        from.close();
                        break;
                    }
                    
                    // Write a buffer's worth of bytes
                    to.write(buffer, 0, nRead);
                    bytesDone += nRead;
                    
                    // Update the status display every fourth write
                    if (++writeCount >= 4) {
                        writeCount = 0;
                        publishProgress(new Long[]{currentSize, bytesDone, totalEntries, doneEntries});
                    }
                }

            } catch (IOException ex) {
                // Any IOException, including the one thrown above for a rejected name, stops the
                // whole task through failed, and its message is kept for the toast in onFinished.
                AppLog.logThrowable(ex);
                error = true;
                failed = true;
                failMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            } finally {
                if (from != null) {
                    try {
                        from.close();
                    } catch (IOException e) {
                        AppLog.logThrowable(e);
                    }
                }
                if (to != null) {
                    try {
                        to.close();
                    } catch (IOException e) {
                        AppLog.logThrowable(e);
                    }
                }
            }
            // The partial output is deleted only when the output stream was opened, that is, when
            // the file was actually created.
            if (error) {
                if (to != null && dest != null) {
                    dest.delete();
                }
                dest = null;
            }
            return dest;
        }

        @Override
        protected void onPreExecute() {
            // Resets the timer, the buffer and both bars on the UI thread; the buffer must exist
            // before extractAll starts reading.
            super.onPreExecute();
            startTime = System.currentTimeMillis();
            buffer = new byte[bufferSize];
            progressContainer.setVisibility(View.VISIBLE);
            currentEntryName = "";
            progressLabel = "";
            infoText1.setText("");
            infoText2.setText("");
            progressBar1.setMax(100);
            progressBar2.setMax(100);
            progressBar1.setProgress(0);
            progressBar2.setProgress(0);
        }

        /**
         * Bar 1 is the current entry's byte fraction and bar 2 the entry count. For 250 of 1000
         * bytes, bar 1 reads 25 with '<name> (25)%'; for entry 1 of 4, bar 2 reads 25 with 'Total
         * (1/4)'. A size of zero or -1 (unknown) leaves the first text empty and bar 1 unchanged.
         */
        protected void updateProgress(Long... progress) {
            super.onProgressUpdate(progress);
            String i1text = "";
            String i2text = "";
            if (currentSize > 0) {
                double d = bytesDone / (double) currentSize;
                progressBar1.setProgress((int) (d * 100));
                i1text = String.format("%s (%d)%%", currentEntryName, (int) (d * 100));
            }
            infoText1.setText(i1text);

            if (totalEntries > 0) {
                double d = doneEntries / (double) totalEntries;
                progressBar2.setProgress((int) (d * 100));
                i2text = String.format("%s (%d/%d)", progressLabel, doneEntries, totalEntries);
            }
            infoText2.setText(i2text);
        }

        /**
         * After a normal finish, a failure toasts its message and ends there. Otherwise the
         * elapsed seconds are logged and a batch extraction clears all checks. An openAfter
         * extraction only checks that the remembered file exists and does nothing more either way.
         */
        protected void onFinished(Long result) {
            super.onPostExecute(result);
            progressContainer.setVisibility(View.GONE);
            buffer = null;
            this.running = false;
            if (this.isCancelled() == false && cancelled == false) {
                if (failed) {
                    Toasts.show(context, failMessage, 0);
                    return;
                }
                long consumedSecond = (System.currentTimeMillis() - startTime) / 1000;
                AppLog.logDebug("Zip", "consumed time: " + consumedSecond);

                if (openAfter) {
                    if (firstFile != null && firstFile.exists() && firstFile.isFile()) {
                        return;
                    }
                }
                if (openAfter == false) {
                    ZipPreViewDialog.this.fileAdapter.deselectAll();
                }
            }
        }

        public void setItems(ArrayList aflist) {
            this.selectedItems = aflist;
        }

        /**
         * Sets the task's own flag, which the copy loop checks between reads, and cancels without
         * interrupting the worker, so the current read completes first.
         */
        public void stopTask() {
            cancelled = true;
            this.cancel(false);
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            updateProgress((Long[]) progress);
        }

        @Override
        protected void onPostExecute(Object result) {
            onFinished((Long) result);
        }

        /**
         * Hides the overlay and clears the flag and buffer that onFinished would otherwise reset.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressContainer.setVisibility(View.GONE);
            this.running = false;
            buffer = null;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Closes the dialog when storage media is ejected, removed, unmounted or shared, reporting
     * null as a cancel does.
     */
    private class MediaReceiver extends BroadcastReceiver {
        /**
         * media intent filter
         */
        public IntentFilter createFilter() {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry a file: data URI, and a filter with no data scheme does not
            // match intents that carry data, so the scheme is required.
            iFilter.addDataScheme("file");
            return iFilter;
        }

        /**
         * get media event
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebug("ZipPreViewDialog", "Received MEDIA event: " + intent);
            // Acts only while the dialog is showing, and does nothing when its activity is already
            // finishing. Otherwise it dismisses the dialog, logging any failure, and then reports
            // null.
            if (ZipPreViewDialog.this.isShowing() == true) {
                if (ZipPreViewDialog.this.context != null && ZipPreViewDialog.this.context instanceof Activity == true) {
                    if (((Activity) ZipPreViewDialog.this.context).isFinishing() == true) {
                        return;
                    }
                }
                try {
                    //when receive media event,close dialog
                    ZipPreViewDialog.this.dismiss();
                } catch (Exception ex) {
                    AppLog.logThrowable(ex);
                }
                ZipPreViewDialog.this.resultCallback.run(null);
            }
        }

    }

    /**
     * Runs when the dialog stops, including after dismiss. Extraction is told to stop and the
     * listing is marked stale before the ZipFile they both read from is closed. The receiver is
     * unregistered and the field cleared, so a repeated call skips it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (extractTask != null) {
            extractTask.stopTask();
            extractTask = null;
        }
        if (fileAdapter != null) {
            fileAdapter.reset(true);
        }
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException e) {
                AppLog.logThrowable(e);
            }
        }
        if (cachedEntries != null) {
            cachedEntries.clear();
        }

        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

}
