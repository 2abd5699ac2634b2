/*
 * Lets the user choose which folders are used: it lists the Downloads folder, an "MCPE STORE"
 * folder and saved custom folders, each with an on/off toggle, and lets more folders be added.
 * FolderScanTask fills the shared folders list off the UI thread when the screen opens, then
 * creates FolderListAdapter2 over that same list. Toggles and the add button change entries in
 * place, and nothing is stored until Back runs FolderSaveTask. That task writes built-in toggles
 * as boolean preferences and enabled custom paths as one joined string, then closes the screen.
 */
package org.test.flashtest.minecraft;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.settings.AppPrefs;
import app.bitmapcache.ViewerSettings;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import callback.ResultCallback;
import text.DelimitedList;

public class MineCraftAddDownloadFolderActivity extends MyActivity implements View.OnClickListener {

    /**
     * Caches one row's child views and is stored as the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    class FolderRowHolder {
        TextView nameText;
        ViewGroup nameLayout;
        TextView pathText;
        ToggleButton useToggle;
    }

    /**
     * One listed folder. Built-in entries carry a title and a prefKey naming the boolean
     * preference that stores enabled. Custom entries use the second constructor, leave both null,
     * and are saved by path instead.
     */
    class FolderEntry
    {
        String title; // display name of a built-in folder
        String path;
        String prefKey;
        /**
         * Saving decides by prefKey, not by this flag: an empty prefKey sends the path into the
         * joined custom list.
         */
        boolean custom;
        /**
         * Mirrors the row toggle and is only persisted by FolderSaveTask.
         */
        boolean enabled;

        FolderEntry(String title, String path, String prefKey, boolean custom, boolean enabled) {
            this.title = title;
            this.path = path;
            this.prefKey = prefKey;
            this.custom = custom;
            this.enabled = enabled;
        }

        FolderEntry(String path, boolean custom, boolean enabled) {
            this.path = path;
            this.custom = custom;
            this.enabled = enabled;
        }
    }

    class FolderListAdapter2 extends BaseAdapter implements View.OnClickListener {

        /**
         * When this flag is set, the next getCount clears it and notifies observers before
         * returning the size.
         */
        private AtomicBoolean pendingRefresh  = new AtomicBoolean(false);

        @Override
        public int getCount() {
            if (pendingRefresh.get()) {
                pendingRefresh.set(false);
                notifyDataSetChanged();
            }
            // The size is read from the activity's folders list on each call, so entries added
            // later appear after notifyDataSetChanged without rebuilding the adapter.
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null, and getView and onClick skip null entries rather
            // than throw.
            if (position >= 0 && position < folders.size()) {
                return folders.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewGroup row;
            FolderRowHolder holder;

            // On a row's first use the layout is inflated and its views are cached in a holder;
            // recycled rows reuse the holder from the tag.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) MineCraftAddDownloadFolderActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = (ViewGroup)vi.inflate(R.layout.mine_craft_add_download_folder_listrow, parent, false);

                holder = new FolderRowHolder();
                holder.nameLayout = (ViewGroup)row.findViewById(R.id.nameLayout);
                holder.nameText = (TextView)row.findViewById(R.id.nameTv);
                holder.pathText = (TextView)row.findViewById(R.id.pathTv);
                holder.useToggle = (ToggleButton) row.findViewById(R.id.useToggleBtn);

                row.setTag(holder);
            } else {
                row = (ViewGroup)convertView;
                holder = (FolderRowHolder)row.getTag();
            }

            FolderEntry fe = (FolderEntry)getItem(position);
            if (fe != null) {
                // Only built-in entries have a title. Custom ones hide the name area, and GONE
                // also removes the space it takes.
                if (StringUtils.isNotEmpty(fe.title)) {
                    holder.nameLayout.setVisibility(View.VISIBLE);
                    holder.nameText.setText(fe.title);
                } else {
                    holder.nameLayout.setVisibility(View.GONE);
                }
                holder.pathText.setText(fe.path);
                // setChecked does not fire the click listener, so rebinding a recycled row leaves
                // every entry unchanged.
                holder.useToggle.setChecked(fe.enabled);
                holder.useToggle.setOnClickListener(this);
                // The position tag is overwritten on each bind, so a recycled toggle points at the
                // entry it now shows.
                holder.useToggle.setTag(position);
            }

            return row;
        }

        @Override
        public void onClick(View v) {
            // One listener serves all rows, and the tag set in getView tells it which entry to
            // update.
            if (v.getId() == R.id.useToggleBtn) {
                Object tagObj = v.getTag();

                if (!(v instanceof ToggleButton) || tagObj == null || !(tagObj instanceof Integer)) {
                    return;
                }

                Integer position = (Integer)tagObj;
                FolderEntry fe = (FolderEntry)getItem(position);
                if (fe != null) {
                    // Only the in-memory entry changes here; the preference is written when Back
                    // triggers FolderSaveTask.
                    fe.enabled = ((ToggleButton)v).isChecked();
                }
            }
        }
    }

    /**
     * Fills folders in the background in a fixed order: Downloads, then the store folder, then
     * saved custom paths. It installs the adapter when done.
     */
    class FolderScanTask extends CommonTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private boolean stopped = false;

        public FolderScanTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A closing activity gets no dialog, and progressDialog stays null, which
            // onPostExecute checks.
            if (isFinishing()) {
                return;
            }

            setProgressBarIndeterminateVisibility(true);

            progressDialog = ProgressDialogs.showProgressDialog(MineCraftAddDownloadFolderActivity.this, "", getString(R.string.msg_wait_a_moment));
            progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // Cancelling this dialog stops the scan and also closes the whole screen.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (isFinishing()) {
                        return;
                    }
                    stopTask();
                    finish();
                }
            });
        }

        /**
         * Runs once, because the stopped flag blocks repeats. cancel(false) lets a running
         * doInBackground continue until its next shouldStop check.
         */
        public void stopTask() {
            if (!stopped) {
                setProgressBarIndeterminateVisibility(false);
                stopped = true;
                this.cancel(false);
            }
        }

        private boolean shouldStop() {
            return stopped || isCancelled();
        }

        /**
         * Returns the Downloads folder path, or appends a reason to sb when none is found. It
         * tries the public Downloads directory first, then download, Download and DOWNLOAD under
         * the storage root, and last a case-insensitive listing of the root.
         */
        private String findDownloadFolder(StringBuilder sb) {
            String extState = Environment.getExternalStorageState();
            // Without mounted external storage no path is usable, so the error text is added and
            // an empty string is returned.
            if(!Environment.MEDIA_MOUNTED.equals(extState)) {
                sb.append(getString(R.string.error_sdcard));
                return "";
            }

            String dstPath = FileUtils2.getPublicDirectoryPath(Environment.DIRECTORY_DOWNLOADS, "");
            if (TextUtils.isEmpty(dstPath)) {
                final String[] dlStrings = new String[]{
                        "download", "Download", "DOWNLOAD"
                };
                boolean chk = false;
                // Takes the first of the three spellings that exists. For example, with only
                // <root>/Download present, the loop stops at i = 1.
                for (int i = 0; i < 3; i++) {
                    String candidatePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dlStrings[i];
                    if (new File(candidatePath).exists()) {
                        dstPath = candidatePath;
                        chk = true;
                        break;
                    }
                }

                if (!chk) {
                    FilenameFilter fw = new FilenameFilter(){
                        @Override
                        public boolean accept(File dir, String filename) {
                            // Matches any casing, such as dOwnLoad, that the fixed spellings miss.
                            return filename.toLowerCase().equals("download");
                        }
                    };

                    // i think i can not find the "Download"
                    File[] files = Environment.getExternalStorageDirectory().listFiles(fw);
                    // Only a single match is taken. Zero or several matches leave dstPath unset
                    // and add a not-found message naming <root>/download.
                    if (files != null && files.length == 1) {
                        dstPath = files[0].getAbsolutePath();
                    } else {
                        String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dlStrings[0];
                        sb.append(String.format(getString(R.string.msg_noexist_folder), defaultPath));
                    }
                }
            }

            return dstPath;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // An early stop leaves folders empty.
            if (shouldStop()) {
                return null;
            }

            String downloadfolder = null;
            StringBuilder msg = new StringBuilder();
            downloadfolder = findDownloadFolder(msg);

            if (StringUtils.isNotEmpty(downloadfolder)) {
                File file = new File(downloadfolder);
                // The path must be a directory, not just a file with that name, before it is
                // listed.
                if (file.isDirectory()) {
                    // A built-in folder defaults to enabled when its preference was never saved.
                    boolean enabled = AppPrefs.getBooleanPrefOr(MineCraftAddDownloadFolderActivity.this, "pref_mine_use_download_folder", true);
                    FolderEntry fe = new FolderEntry(
                            getString(R.string.startpage_download),
                            file.getAbsolutePath(),
                            "pref_mine_use_download_folder",
                            false,
                            enabled);
                    folders.add(fe);
                }
            }

            File mcpestoreFolder = new File(Environment.getExternalStorageDirectory(), "MCPE STORE");
            if (mcpestoreFolder.isDirectory() && mcpestoreFolder.exists()) {
                boolean enabled = AppPrefs.getBooleanPrefOr(MineCraftAddDownloadFolderActivity.this, "pref_mine_use_mcpestore_folder", true);
                FolderEntry fe = new FolderEntry(
                        "MCPE Store",
                        mcpestoreFolder.getAbsolutePath(),
                        "pref_mine_use_mcpestore_folder",
                        false,
                        enabled);
                folders.add(fe);
            }

            if (shouldStop()) {
                return null;
            }

            String dirsPref = AppPrefs.getStringPrefOr(MineCraftAddDownloadFolderActivity.this, "pref_mine_download_folders", "");
            if (StringUtils.isNotEmpty(dirsPref)) {
                // FolderSaveTask stores custom paths as one string joined with /##/, so
                // /sdcard/a/##//sdcard/b is read back as /sdcard/a and /sdcard/b.
                DelimitedList dl = new DelimitedList(dirsPref, "/##/");
                while(dl.hasMoreTokens()) {
                    String line = dl.nextToken();
                    if (StringUtils.isNotEmpty(line)) {
                        File file = new File(line);
                        // Saved paths that were deleted or are no longer directories are dropped
                        // here, and the next save removes them from the preference too.
                        if (file.isDirectory() && file.exists()) {
                            boolean chk = false;

                            // Skips a saved path that matches, ignoring case, one already listed,
                            // such as the Downloads folder, so no folder appears twice.
                            for (FolderEntry fe : folders) {
                                if (fe.path.equalsIgnoreCase(file.getAbsolutePath())) {
                                    chk = true;
                                    break;
                                }
                            }

                            if (!chk) {
                                // Saved custom folders come back enabled because only enabled ones
                                // were written. A custom folder turned off is therefore gone after
                                // the next save.
                                FolderEntry fe = new FolderEntry(
                                        file.getAbsolutePath(),
                                        true,
                                        true);
                                folders.add(fe);
                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (isFinishing()) {
                return;
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // A cancelled scan stops after dismissing the dialog and sets no adapter.
            if (shouldStop()) {
                return;
            }

            // The adapter is created only now, after folders is complete; until then folderAdapter
            // is null.
            folderAdapter = new FolderListAdapter2();
            folderList.setAdapter(folderAdapter);

            setProgressBarIndeterminateVisibility(false);
            // Marks the task done so a later stopTask from onDestroy does nothing.
            stopped = true;
        }
    }

    /**
     * Writes the current entries to preferences in the background, then finishes the activity.
     */
    class FolderSaveTask extends CommonTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private boolean stopped = false;

        public FolderSaveTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (isFinishing()) {
                return;
            }

            setProgressBarIndeterminateVisibility(true);

            progressDialog = ProgressDialogs.showProgressDialog(MineCraftAddDownloadFolderActivity.this, "", getString(R.string.msg_wait_a_moment));
            progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // Not cancelable, so Back cannot cut a save short. The listener below runs only if
            // cancel is called in code.
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (isFinishing()) {
                        return;
                    }
                    stopTask();
                }
            });
        }

        public void stopTask() {
            if (!stopped) {
                setProgressBarIndeterminateVisibility(false);
                stopped = true;
                this.cancel(false);
            }
        }

        private boolean shouldStop() {
            return stopped || isCancelled();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if (shouldStop()) {
                return null;
            }

            if (isFinishing()) {
                return null;
            }

            // With an empty list nothing is written at all, so the saved settings stay as they
            // were.
            if (folders.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < folders.size(); i++) {
                    FolderEntry fe = folders.get(i);
                    // Entries with a preference key are built-ins whose toggle is stored as its
                    // own boolean. The rest are custom folders collected into sb.
                    if (StringUtils.isNotEmpty(fe.prefKey)) {
                        if (fe.prefKey.equals("pref_mine_use_download_folder")) {
                            AppPrefs.putBooleanPref(MineCraftAddDownloadFolderActivity.this, "pref_mine_use_download_folder", fe.enabled);
                        }
                        if (fe.prefKey.equals("pref_mine_use_mcpestore_folder")) {
                            AppPrefs.putBooleanPref(MineCraftAddDownloadFolderActivity.this, "pref_mine_use_mcpestore_folder", fe.enabled);
                        }
                    } else {
                        if (fe.enabled) {
                            // The separator goes only between paths. For example, A on, B off and
                            // C on give A/##/C.
                            if (sb.length() > 0) {
                                sb.append("/##/");
                            }
                            sb.append(fe.path);
                        }
                    }
                }

                if (sb.length() >= 0) {
                    // The string is written even when empty, so turning off every custom folder
                    // clears the saved list.
                    AppPrefs.putStringPref(MineCraftAddDownloadFolderActivity.this, "pref_mine_download_folders", sb.toString());
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (isFinishing()) {
                return;
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (shouldStop()) {
                return;
            }

            setProgressBarIndeterminateVisibility(false);
            stopped = true;
            // The screen closes only after a completed save; a stopped save leaves it open.
            finish();
        }
    }

    private Button addButton;
    private ListView folderList;

    /**
     * Shared by both tasks, the adapter and the add callback. It holds built-ins first, then
     * custom folders in the order they were loaded or added.
     */
    private ArrayList<FolderEntry> folders = new ArrayList<FolderEntry>();

    private FolderScanTask scanTask;
    private FolderSaveTask saveTask;

    private FolderListAdapter2 folderAdapter;

    /**
     * Back does not call super. It saves, and FolderSaveTask closes the screen. An earlier save
     * still pending is stopped first, so only the newest save finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (saveTask != null) {
            saveTask.stopTask();
        }

        saveTask = new FolderSaveTask();
        saveTask.startTask((Void)null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and the window feature is requested before
        // setContentView, because Android applies them only in that order. When appTheme is 1 the
        // black style is used.
        ViewerSettings vs = ViewerSettings.getInstance();
        if (vs.appTheme == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_craft_add_download_folder);

        addButton = (Button)findViewById(R.id.addBtn);
        folderList = (ListView)findViewById(R.id.downloadListview);

        addButton.setOnClickListener(this);

        // Scanning starts right away, and the list stays empty until the task sets the adapter.
        scanTask = new FolderScanTask();
        scanTask.startTask((Void)null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the scan and dismisses its dialog so the dialog is not left showing for a
        // destroyed activity.
        if (scanTask != null) {
            scanTask.stopTask();
            if (scanTask.progressDialog != null && scanTask.progressDialog.isShowing()) {
                scanTask.progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (addButton == v) {
            // Opens a folder picker rooted at external storage, and its result comes back through
            // the callback below.
            CmdBrowserDialog.createDialogWithRoot(
                    this,
                    getString(R.string.fav_select_folder),
                    Environment.getExternalStorageDirectory().getAbsolutePath(),
                    4,
                    "",
                    Environment.getExternalStorageDirectory(), false, new ResultCallback<String[]>() {
                        @Override
                        public void run(String[] paths) {
                            // A cancelled or empty pick returns here.
                            if (paths != null && paths.length >= 1) {
                                // nothing to do...
                            } else {
                                return;
                            }

                            if (isFinishing()) {
                                return;
                            }

                            if (StringUtils.isNotEmpty(paths[0])) {
                                File file = new File(paths[0]);
                                // Only existing directories are accepted.
                                if (file.exists() && file.isDirectory()) {
                                } else {
                                    return;
                                }

                                {
                                    // The leading slash in the child path still nests it under the
                                    // storage root, giving
                                    // <root>/games/com.mojang/minecraftWorlds.
                                    File minecraftWorldsFolder = new File(Environment.getExternalStorageDirectory(), "/games/com.mojang/minecraftWorlds");
                                    if (FileUtils2.isSameCanonicalPath(minecraftWorldsFolder, file)) {
                                        // ignore selecting the worlds folder itself
                                        return;
                                    }
                                }

                                {
                                    boolean chk = false;
                                    // Uses the same case-insensitive duplicate check as the scan,
                                    // so a folder already listed is not added twice.
                                    for (FolderEntry fe : folders) {
                                        if (fe.path.equalsIgnoreCase(file.getAbsolutePath())) {
                                            chk = true;
                                            break;
                                        }
                                    }

                                    if (chk) {
                                        return;
                                    }
                                }

                                // New picks are custom and enabled, and they are stored only if
                                // the user leaves with Back.
                                FolderEntry fe = new FolderEntry(
                                        file.getAbsolutePath(),
                                        true,
                                        true);

                                folders.add(fe);

                                // folderAdapter is null until the scan finishes, so this call can
                                // throw. The exception is only logged, and the new entry still
                                // shows once the scan sets the adapter.
                                try {
                                    folderAdapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    AppLog.logThrowable(e);
                                }
                            }

                        }
                    }
            );
        }
    }
}
