/*
 * Shows used and free space for two storage roots and launches finder and usage screens for the
 * root the user picks. The primary external storage is shown as "internal" and another mounted
 * directory as "external". Each resume or pull-to-refresh starts a ScanTask and stops any earlier
 * one. The task reads sizes in the background and fills the bars and labels in onPostExecute, and
 * onPause stops it. Scan results live in internalRoot and externalRoot, and the internalSelected
 * flag, set by the card clicks, decides which of them is passed on to the launched screens.
 */
package org.test.flashtest.sdcardcleaner;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.diskusage.AppUsage;
import com.diskusage.DiskUsage;
import com.diskusage.f_2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.sdcardstatus.ui.SDCardStatusActivity;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

import app.bitmapcache.ViewerSettings;
import app.file.DocumentFileUtils;
import app.mount.StorageHelper;

public class SDCardOptimizerAct extends GalaxyMenuAppCompatActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;
    private ViewGroup internalLayout;
    private ViewGroup externalLayout;
    private ImageView internalCheckIv;
    private ImageView externalCheckIv;

    private SystemDetailDialog systemDetailDialog;
    /**
     * True while the internal card is selected. It is read by getSelectedRootPath,
     * showStorageChooser and the storage status button.
     */
    private AtomicBoolean internalSelected = new AtomicBoolean(false);

    /**
     * For each side exactly one of the custom bar or the plain ProgressBar field is set, depending
     * on the view type the layout declares, and the code tests the custom field for null to
     * choose.
     */
    private SDCardOptProgressBar internalProgressBar;
    private SDCardOptProgressBar externalProgressBar;
    private ProgressBar internalPlainProgress;
    private ProgressBar externalPlainProgress;
    private TextView internalPercentTv;
    private TextView externalPercentTv;
    private TextView internalUsedTv;
    private TextView externalUsedTv;
    private TextView internalFreeTv;
    private TextView externalFreeTv;

    private Button findLargeButton;
    private Button findEmptyFolderButton;
    private Button findEmptyFileButton;
    private ViewGroup findDuplicateFileLayout;
    private Button findDuplicateFileButton;

    private Button sdcardStatusButton;
    private Button sdcardStatusGraphButton;
    private ViewGroup sdcardStatusGraphLayout;

    private View bottomLine;

    /**
     * The scan currently running, if any. It is replaced on each startScan call.
     */
    private ScanTask scanTask;
    /**
     * Written by ScanTask.doInBackground and null until a scan has found the matching directory.
     * Values stay from earlier scans because they are never cleared.
     */
    private File internalRoot;
    private File externalRoot;

    /**
     * The old task is stopped first, so its shouldAbort returns true and it leaves the views
     * alone; only the newest scan updates the screen.
     */
    private void startScan() {
        if (scanTask != null)
            scanTask.stopTask();
        scanTask = new ScanTask(this);
        scanTask.startTask(new Void[]{null});
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initGalaxyMenu();

        setContentView(R.layout.sdopt_optimizer_activity);
        initViews();
    }

    private void initViews() {
        refreshLayout = findViewById(R.id.refreshView);
        internalLayout = findViewById(R.id.internalSDCardLayout);
        externalLayout = findViewById(R.id.externalSDCardLayout);
        internalCheckIv = findViewById(R.id.internalSDCardCheckIv);
        externalCheckIv = findViewById(R.id.externalSDCardCheckIv);
        // The layout may declare either bar type under the same id, so the view is sorted by its
        // runtime type.
        View internal = findViewById(R.id.internalSDCardPb);
        View external = findViewById(R.id.externalSDCardPb);
        if (internal instanceof SDCardOptProgressBar) {
            internalProgressBar = (SDCardOptProgressBar) internal;
        } else {
            internalPlainProgress = (ProgressBar) internal;
        }
        if (external instanceof SDCardOptProgressBar) {
            externalProgressBar = findViewById(R.id.externalSDCardPb);
        } else {
            externalPlainProgress = findViewById(R.id.externalSDCardPb);
        }
        internalPercentTv = findViewById(R.id.internalSDCardPercentTv);
        externalPercentTv = findViewById(R.id.externalSDCardPercentTv);
        internalUsedTv = findViewById(R.id.internalSDCardUsedTv);
        externalUsedTv = findViewById(R.id.externalSDCardUsedTv);
        internalFreeTv = findViewById(R.id.internalSDCardFreeTv);
        externalFreeTv = findViewById(R.id.externalSDCardFreeTv);
        findLargeButton = findViewById(R.id.findLargeBtn);
        findEmptyFolderButton = findViewById(R.id.findEmptyFolderBtn);
        findEmptyFileButton = findViewById(R.id.findEmptyFileBtn);
        findDuplicateFileLayout = findViewById(R.id.findDuplicateFileLayout);
        findDuplicateFileButton = findViewById(R.id.findDuplicateFileBtn);
        sdcardStatusButton = findViewById(R.id.sdcardStatusBtn);

        sdcardStatusGraphButton = findViewById(R.id.sdcardStatusGraphBtn);
        sdcardStatusGraphButton.setText(getString(R.string.startpage_sdcard_usage) + " (" + getString(R.string.graph) + ")");
        sdcardStatusGraphLayout = findViewById(R.id.sdcardStatusGraphVg);

        bottomLine = findViewById(R.id.bottomLine);

        findLargeButton.setOnClickListener(this);
        findEmptyFolderButton.setOnClickListener(this);
        findEmptyFileButton.setOnClickListener(this);
        findDuplicateFileButton.setOnClickListener(this);
        sdcardStatusButton.setOnClickListener(this);
        sdcardStatusGraphButton.setOnClickListener(this);
        internalLayout.setOnClickListener(this);
        externalLayout.setOnClickListener(this);

        // The internal card starts selected, which matches the initial internalSelected value.
        internalCheckIv.setVisibility(View.VISIBLE);
        externalCheckIv.setVisibility(View.GONE);
        internalSelected.set(true);

        // Clears the bars and labels so nothing stale shows until the first scan finishes. It
        // needs the bar fields assigned just above.
        resetProgressViews();

        if (refreshLayout != null)
            refreshLayout.setOnRefreshListener(this);

        // On Android Q and later the graph entry is hidden entirely.
        if (DocumentFileUtils.isAtLeastQ()) {
            sdcardStatusGraphLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns an empty string when the selected root has not been found, for example before the
     * first scan ends or when no external directory exists. Launched screens then receive "" as
     * their root.
     */
    private String getSelectedRootPath() {
        if (internalSelected.get()) {
            if (internalRoot != null)
                return internalRoot.getAbsolutePath();
        } else {
            if (externalRoot != null)
                return externalRoot.getAbsolutePath();
        }
        return "";
    }

    /**
     * The max is fixed at 100 because onPostExecute passes percentages as progress.
     */
    private void resetProgressViews() {
        if (internalProgressBar != null) {
            internalProgressBar.setMax(100);
            internalProgressBar.setProgress(0);
        } else {
            internalPlainProgress.setMax(100);
            internalPlainProgress.setProgress(0);
        }
        internalPercentTv.setText("");
        internalUsedTv.setText("");
        internalFreeTv.setText("");
        if (externalProgressBar != null) {
            externalProgressBar.setMax(100);
            externalProgressBar.setProgress(0);
        } else {
            externalPlainProgress.setMax(100);
            externalPlainProgress.setProgress(0);
        }
        externalPercentTv.setText("");
        externalUsedTv.setText("");
        externalFreeTv.setText("");
    }

    /**
     * With internal selected, this builds parallel label and action lists so that dialog entry i
     * runs items.get(i). With external selected, it opens the disk usage screen for externalRoot
     * directly. If external is selected but no external root exists, nothing happens.
     */
    public void showStorageChooser() {
        try {
            if (systemDetailDialog != null)
                systemDetailDialog.dismiss();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        if (internalSelected.get()) {
            final ArrayList<Runnable> items = new ArrayList<>();
            ArrayList<CharSequence> labels = new ArrayList<>();
            items.clear();

            String title = getString(R.string.app_storage);
            f_2 internal = f_2.e(this);
            // The app-storage entry is listed only when f_2.e returns null, so the dialog shows
            // one or two entries.
            if (internal == null) {
                labels.add(title);
                items.add(new AppUsageItem(title));
            }
            f_2 external = f_2.c(this);
            labels.add(external.b);
            items.add(new DiskUsageItem(external.b, external));
            // Labels are copied in list order so that each position still matches its Runnable in
            // items.
            CharSequence[] its = new CharSequence[labels.size()];
            for (int i = 0; i < labels.size(); i++)
                its[i] = labels.get(i);
            new RoundCornerAlertDialogBuilder(this)
                    .setItems(its, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The bounds check ignores positions outside the list before the
                            // matching action runs.
                            if (which >= 0 && which < items.size())
                                items.get(which).run();

                        }
                    })
                    .show();
        } else if (externalRoot != null) {
            String title = getString(R.string.sdopt_external_sd_card);
            String path = externalRoot.getAbsolutePath();
            new DiskUsageItem(title, new f_2(title, path)).run();
        }
    }

    @Override
    public void onClick(View v) {
        // Each finder screen receives the selected root under extra_find_root_directory. The
        // status screen also gets whether the external card is selected.
        if (findLargeButton == v) {
            Intent intent = new Intent(SDCardOptimizerAct.this, FindLargeFileActivity.class);
            intent.putExtra("extra_find_root_directory", getSelectedRootPath());
            startActivity(intent);
        } else if (findEmptyFolderButton == v) {
            Intent intent = new Intent(SDCardOptimizerAct.this,
                    FindEmptyFolderActivity.class);
            intent.putExtra("extra_find_root_directory", getSelectedRootPath());
            startActivity(intent);
        } else if (findEmptyFileButton == v) {
            Intent intent = new Intent(SDCardOptimizerAct.this,
                    FindZeroByteFileActivity.class);
            intent.putExtra("extra_find_root_directory", getSelectedRootPath());
            startActivity(intent);
        } else if (findDuplicateFileButton == v) {
            Intent intent = new Intent(SDCardOptimizerAct.this,
                    FindDuplicateFileActivity.class);
            intent.putExtra("extra_find_root_directory", getSelectedRootPath());
            startActivity(intent);
        } else if (sdcardStatusButton == v) {
            Intent intent = new Intent(SDCardOptimizerAct.this, SDCardStatusActivity.class);
            intent.putExtra("extra_start_is_external_storage", !internalSelected.get());
            intent.putExtra("extra_start_mountpath", getSelectedRootPath());
            startActivity(intent);
        } else if (sdcardStatusGraphButton == v) {
            // Errors from building the chooser are logged and shown as a toast only when they
            // carry a message. The early return skips the card branches.
            try {
                showStorageChooser();
            } catch (Exception e) {
                AppLog.logThrowable(e);
                if (StringUtils.isNotEmpty(e.getMessage()))
                    Toasts.showToastDuration(SDCardOptimizerAct.this, e.getMessage(), Toast.LENGTH_SHORT);
            }
            return;
        } else if (internalLayout == v) {
            // Selecting a card only switches the check marks and the flag; no rescan happens.
            internalCheckIv.setVisibility(View.VISIBLE);
            externalCheckIv.setVisibility(View.GONE);
            internalSelected.set(true);
        } else if (externalLayout == v) {
            internalCheckIv.setVisibility(View.GONE);
            externalCheckIv.setVisibility(View.VISIBLE);
            internalSelected.set(false);
        }
    }

    /**
     * Opens DiskUsage for one volume. Through launchUsageActivity, the "root" extra receives
     * volume.c and the "key" extra receives the key built by getRootKey.
     */
    private class DiskUsageItem extends UsageItem {
        private String label;
        private f_2 volume;

        DiskUsageItem(String label, f_2 volume) {
            this.label = label;
            this.volume = volume;
        }

        public void run() {
            launchUsageActivity(getRootKey(volume), label, volume.c, DiskUsage.class);
        }

    }

    /**
     * Opens AppUsage with "root" set to "apps" and "key" set to "app".
     */
    private class AppUsageItem extends UsageItem {
        private String label;

        public AppUsageItem(String label) {
            this.label = label;
        }

        public void run() {
            launchUsageActivity(getKeyPrefix(), label, "apps", AppUsage.class);
        }
    }

    private abstract class UsageItem implements Runnable {

        public String getKeyPrefix() {
            return "app";
        }

        public String getRootKey(f_2 volume) {
            // Example: with e_3 false and c equal to /mnt/x the key is "storage:/mnt/x". With e_3
            // true it is "rooted/mnt/x", with no colon.
            return (volume.e_3 ? "rooted" : "storage:") + volume.c;
        }

        /**
         * Note the mapping: the keyPrefix argument is stored under "key" and the key argument
         * under "root".
         */
        public void launchUsageActivity(String keyPrefix, String label, String key, Class<?> cls) {
            Intent intent = new Intent(SDCardOptimizerAct.this, cls);
            intent.putExtra("title", label);
            intent.putExtra("root", key);
            intent.putExtra("key", keyPrefix);

            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sdcard_opt_menu_for_actionbar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings opens the preference screen, and every item still falls through to the
        // superclass handler.
        if (item.getItemId() == R.id.menu_settings) {
            Intent intent = new Intent(this, SDCardOptimizerPref.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the activity only weakly so a finished activity can be collected while the scan runs.
     * It writes the root fields of the outer activity and keeps its sizes in its own fields.
     */
    class ScanTask extends CommonTask<Void, Void, Void> {
        private WeakReference activityRef;
        private ProgressDialog progressDialog;
        private boolean stopped;
        private Runnable finishCallback;

        /**
         * -1 means unknown. A percentage is computed only when both total and free were read, so a
         * negative value makes onPostExecute skip that bar.
         */
        private long internalTotal = -1;
        private long internalFree = -1;
        private long internalUsed = -1;
        private double internalUsedPercent = -1d;
        private long externalTotal = -1;
        private long externalFree = -1;
        private long externalUsed = -1;
        private double externalUsedPercent = -1d;

        public ScanTask(Activity activity) {
            activityRef = new WeakReference(activity);
        }

        /**
         * The task aborts on any of four conditions: stopped through stopTask, cancelled, activity
         * collected, or activity finishing. Checks run between the slow steps and again before
         * touching views.
         */
        private boolean shouldAbort() {
            if (stopped)
                return true;
            if (isCancelled())
                return true;
            if (activityRef == null || activityRef.get() == null)
                return true;
            if (((Activity) activityRef.get()).isFinishing())
                return true;
            return false;
        }

        @Override
        protected void onPreExecute() {
            Activity activity = (Activity) activityRef.get();
            if (activity == null || activity.isFinishing())
                return;
            try {
                // The wait dialog is dismissed either by stopTask or by onPostExecute.
                progressDialog = ProgressDialogs.showProgressDialog(activity, "", getString(R.string.msg_wait_a_moment));
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }

        /**
         * Repeated calls do nothing. cancel(false) does not interrupt the background work, but the
         * stopped flag makes the remaining shouldAbort checks return true. The dialog is dismissed
         * only while the activity is still referenced.
         */
        public void stopTask() {
            if (stopped)
                return;
            stopped = true;
            cancel(false);
            if (activityRef == null || activityRef.get() == null)
                return;
            if (progressDialog != null)
                progressDialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Activity activity = (Activity) activityRef.get();
            if (activity == null)
                return null;

            if (shouldAbort())
                return null;

            // The cached storage statistics are refreshed before the totals below are read.
            StorageHelper.refreshStats();

            if (shouldAbort())
                return null;

            // the primary external storage counts as internal, every other mount as the external SD card
            for (File file : (java.util.List<File>) ViewerSettings.storageVolumes) {
                // Entries that do not exist or are not directories are skipped.
                if (file.exists() && file.isDirectory()) {
                    if (FileUtils2.isSameCanonicalPath(file, Environment.getExternalStorageDirectory())) {
                        internalRoot = file;
                        internalTotal = StorageHelper.getInternalTotal();
                        internalFree = StorageHelper.getInternalFree();
                        if (internalTotal != -1 && internalFree != -1) {
                            internalUsed = internalTotal - internalFree;
                            // Example: total 64,000,000,000 and free 16,000,000,000 give used
                            // 48,000,000,000 and 75.0 percent.
                            internalUsedPercent = (double) internalUsed / (double) internalTotal * 100d;
                        }
                    } else {
                        externalRoot = file;
                        externalTotal = StorageHelper.getTotal(file);
                        externalFree = StorageHelper.getFree(file);
                        if (externalTotal != -1 && externalFree != -1) {
                            externalUsed = externalTotal - externalFree;
                            externalUsedPercent = (double) externalUsed / (double) externalTotal * 100d;
                        }
                        // The loop ends as soon as an external entry is recorded while an internal
                        // root is already set. If the external entry comes first, a later
                        // non-primary entry can still replace it.
                        if (internalRoot != null && externalRoot != null)
                            return null;
                    }
                }

                if (shouldAbort())
                    return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The cast to the concrete activity class is safe only because this task is always
            // created from SDCardOptimizerAct in startScan.
            SDCardOptimizerAct activity = (SDCardOptimizerAct) activityRef.get();
            if (activity == null)
                return;

            if (shouldAbort())
                return;

            // Both the first-scan dialog and the pull-to-refresh spinner are cleared before the
            // results are shown.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if (refreshLayout != null && refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }

            try {
                // If neither root was found, the user is told there is no card and the screen
                // closes.
                if (internalRoot == null && externalRoot == null) {
                    Toasts.showToastDuration(activity, getString(R.string.sdopt_msg_doesnt_exist_sdcard), Toast.LENGTH_SHORT);
                    finish();
                    return;
                }
                if (internalRoot != null) {
                    internalLayout.setVisibility(View.VISIBLE);
                    // The percentage is truncated by the int cast, so 75.9 shows as 75, on a bar
                    // whose max is 100.
                    if (internalUsedPercent >= 0d) {
                        if (internalProgressBar != null) {
                            internalProgressBar.setProgress((int) internalUsedPercent);
                        } else {
                            internalPlainProgress.setProgress((int) internalUsedPercent);
                        }
                        internalPercentTv.setText(((int) internalUsedPercent) + "%");
                    }
                    if (internalUsed >= 0)
                        internalUsedTv.setText(getString(R.string.used) + ": " + Formatter.formatFileSize(SDCardOptimizerAct.this, internalUsed));
                    if (internalFree >= 0)
                        internalFreeTv.setText(getString(R.string.free) + ": " + Formatter.formatFileSize(SDCardOptimizerAct.this, internalFree));
                } else {
                    internalLayout.setVisibility(View.GONE);
                }
                // The external side follows the same rules as the internal one, and its card is
                // hidden when no other mount was found.
                if (externalRoot != null) {
                    externalLayout.setVisibility(View.VISIBLE);
                    if (externalUsedPercent >= 0d) {
                        if (externalProgressBar != null) {
                            externalProgressBar.setProgress((int) externalUsedPercent);
                        } else {
                            externalPlainProgress.setProgress((int) externalUsedPercent);
                        }
                        externalPercentTv.setText(((int) externalUsedPercent) + "%");
                    }
                    if (externalUsed >= 0)
                        externalUsedTv.setText(getString(R.string.used) + ": " + Formatter.formatFileSize(SDCardOptimizerAct.this, externalUsed));
                    if (externalFree >= 0)
                        externalFreeTv.setText(getString(R.string.free) + ": " + Formatter.formatFileSize(SDCardOptimizerAct.this, externalFree));
                } else {
                    externalLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } finally {
                if (finishCallback != null) {
                    finishCallback.run();
                }
            }

        }

    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh rescans, and onPostExecute turns the spinner off.
        startScan();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scanning on every resume refreshes the figures after the user returns from a finder or
        // usage screen.
        startScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here also dismisses the wait dialog, and any result that arrives later is
        // dropped by shouldAbort.
        if (scanTask != null)
            scanTask.stopTask();
    }
}
