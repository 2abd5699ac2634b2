/*
 * Runs a start-page panel of shortcut buttons and storage-usage bars, sending each click to a
 * media list, an FTP screen, a folder or back to the owning StartPageActivity through
 * dispatchClick. bindViews must run first: it looks up the buttons and usage views, registers this
 * object as their click listener and queues a mount refresh on the task executor. When that
 * refresh ends it sets storageReady and fills the usage bars on the UI thread. The SD card and USB
 * buttons do nothing until storageReady is true. The USB button goes through collectOtgStorages to
 * either the OTG list dialog or the plain USB dialog, and both build usage text with the same
 * arithmetic as updateUsageView.
 */
package app.popup;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.bitmapcache.FileEntry;
import app.bitmapcache.ViewerSettings;
import callback.ResultCallback;
import app.dialog.DialogHelper;
import app.dialog.ListItem;
import app.mount.StorageHelper;
import app.otg.OtgFileUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.ftp.FTPServerControlActivity;
import org.nornevio.FtpSelectServerActivity;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.mediafiles.MediaFileListActivity;
import org.test.flashtest.mediafiles.MediaFileListFragment;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.systeminfo.SystemNewDetailDialog;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.NotificationPermission;
import org.test.flashtest.util.StringUtils;

public class StoragePanel implements View.OnClickListener {
    private ViewGroup musicButton;
    private ViewGroup photoButton;
    private ViewGroup movieButton;
    private ViewGroup documentButton;
    private ViewGroup appButton;
    private ViewGroup downloadButton;
    private ViewGroup favoriteButton;
    /**
     * The storage and tool buttons from here on are public, but like the private ones they are
     * only assigned and given this listener in bindViews, so they are null before it runs.
     */
    public ViewGroup primaryStorageButton;
    public ViewGroup sdcardStorageButton;
    public ViewGroup usbStorageButton;
    public ViewGroup systemButton;
    public ViewGroup rootExplorerButton;
    public ViewGroup ftpClientButton;
    public ViewGroup ftpServerButton;
    public ViewGroup httpServerButton;
    public ViewGroup sdcardStatusButton;
    public ViewGroup systemInfoButton;
    public ViewGroup trashCanButton;
    public ViewGroup hiddenFolderButton;
    public ViewGroup launcherButton;

    /**
     * Title and bar for primary storage; bindViews sets the bar maximum to 100 so updateUsageView
     * can pass the used percentage straight in as progress.
     */
    private TextView internalUsageText;
    private ProgressBar internalUsageBar;
    /**
     * Title and bar for the second storage volume, hidden by refreshUsage when no volume other
     * than the primary one is found.
     */
    private TextView externalUsageText;
    private ProgressBar externalUsageBar;

    private StartPageActivity startPage;
    /**
     * Rebuilt on every showDetailDialog call after the previous one is dismissed, while its
     * callback is created once and kept.
     */
    private SystemDetailDialog detailDialog;
    private ResultCallback detailCallback;

    private SystemNewDetailDialog newDetailDialog;
    private ResultCallback newDetailCallback;
    /**
     * Holds the entries last passed to showOtgDialog, in the same order as the dialog rows, so
     * newDetailCallback can turn a clicked index back into a FileEntry.
     */
    private List storageItems;

    /**
     * Volatile because it is written on the task executor thread in bindViews and read on the UI
     * thread by onClick and onResume.
     */
    private volatile boolean storageReady = false;
    /**
     * Stays empty until refreshUsage finds a volume whose path differs from the primary one; an
     * empty value means no SD card, and the loop leaves a value found earlier in place.
     */
    private String externalPath = "";

    public StoragePanel(StartPageActivity startPage) {
        this.startPage = startPage;
    }

    /**
     * Replaces the OTG list dialog with a fresh one and creates its click callback only on the
     * first call.
     */
    private void initNewDetailDialog() {
        try {
            // Any exception from dismissing the old dialog is logged so the new dialog is still
            // built.
            if (newDetailDialog != null) {
                newDetailDialog.dismiss();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        // The callback reads storageItems when an item is clicked, not when it is created, so
        // reusing it still resolves indexes against the list from the latest showOtgDialog.
        if (newDetailCallback == null) {
            newDetailCallback = new ResultCallback() {

                @Override
                public void run(Object param) {
                    onItemClick((Integer) param);
                }

                public void onItemClick(Integer which) {
                    try {
                        if (which == null) {
                            return;
                        }
                        File file = null;
                        // The trailing "other drives" entry added by collectOtgStorages has no
                        // path; choosing it opens the plain USB list instead of a folder.
                        if (storageItems != null && storageItems.size() > which) {
                            FileEntry item = (FileEntry) storageItems.get(which);
                            if (item.storage == FileEntry.StorageType.OTG_STORAGE_POPUP) {
                                showDetailDialog();
                                return;
                            } else {
                                file = new File(item.path);
                            }
                        }
                        // A drive that has been removed or is no longer a directory leaves file
                        // unusable here, so the click does nothing.
                        if (file != null && file.exists() && file.isDirectory()) {
                            startPage.openFolder(file.getAbsolutePath());
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            };
        }
        newDetailDialog = new SystemNewDetailDialog(startPage, newDetailCallback);
        newDetailDialog.getWindow().requestFeature(3);
    }

    /**
     * Builds one OTG entry per readable USB drive with a usage summary, then shows the OTG dialog,
     * or the plain USB dialog if no drive qualifies.
     */
    private void collectOtgStorages() {
        final List<FileEntry> list = new ArrayList<FileEntry>();
        NumberFormat nf = new DecimalFormat("##0.00");
        double percent = -1;
        long total = -1;
        long usedSpace = -1;
        String totalSpaceStr = "";
        // Drives that are not readable directories are skipped here, but showDetailDialog still
        // lists them.
        for (File dir : (Vector<File>) ViewerSettings.usbDrives) {
            if (dir.isDirectory() && dir.canRead()) {
                // The per-drive values are reset so a drive whose sizes cannot be read does not
                // show the previous drive's figures.
                percent = -1;
                usedSpace = -1;
                totalSpaceStr = "";
                total = StorageHelper.getTotalSpace(dir);
                long availableSpace = StorageHelper.getAvailableSpace(dir);

                // Example: total 1000 and available 250 give used 750 and percent 0.75 * 100 = 75,
                // formatted by "##0.00" as "75.00".
                if (total != -1 && availableSpace != -1) {
                    usedSpace = total - availableSpace;
                    percent = usedSpace / (double) total;
                    percent *= 100;
                }
                // With total and available both 0, percent becomes 0 / 0.0 = NaN, which fails the
                // percent >= 0 test, so only the size pair is shown. When available is unknown,
                // used stays -1 and is shown as 0.
                if (total != -1 && total >= 0) {
                    if (usedSpace < 0) {
                        usedSpace = 0L;
                    }
                    totalSpaceStr = "(" + Formatter.formatFileSize(startPage, usedSpace) + "/" + Formatter.formatFileSize(startPage, total) + ")";
                    if (percent >= 0) {
                        totalSpaceStr += ", " + startPage.getString(R.string.used) + ":" + nf.format(percent) + "%";
                    }
                }
                list.add(new FileEntry(FileEntry.StorageType.OTG_STORAGE, dir.getName(), dir.getAbsolutePath(), totalSpaceStr));
            }
        }

        // The "other drives" item is always appended last, so its index equals the number of
        // readable drives.
        if (list.size() > 0) {
            String otherStroageName = startPage.getString(R.string.otg_other_drives);
            list.add(new FileEntry(FileEntry.StorageType.OTG_STORAGE_POPUP, otherStroageName, "", ""));
            showOtgDialog(list);
        } else {
            showDetailDialog();
        }
    }

    /**
     * Lists every entry of usbDrives, unreadable ones included, as the drive name with a usage
     * line below it. Item i opens usbDrives.get(i).
     */
    private void showDetailDialog() {
        try {
            if (detailDialog != null) {
                detailDialog.dismiss();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        List<CharSequence> nameList = new ArrayList<CharSequence>();
        CharSequence name;
        NumberFormat nf = new DecimalFormat("##0.00");
        for (int i = 0; i < ViewerSettings.usbDrives.size(); i++) {
            File dir = (File) ViewerSettings.usbDrives.get(i);

            name = dir.getName();

            double percent = -1;
            long total = StorageHelper.getTotalSpace(dir);
            long usedSpace = -1;

            long availableSpace = StorageHelper.getAvailableSpace(dir);

            String totalSpaceStr = "";
            if (total != -1 && availableSpace != -1) {
                usedSpace = total - availableSpace;
                percent = usedSpace / (double) total;
                percent *= 100;
            }
            if (total != -1 && total >= 0) {
                if (usedSpace < 0) {
                    usedSpace = 0L;
                }
                totalSpaceStr = "(" + Formatter.formatFileSize(startPage, usedSpace) + "/" + Formatter.formatFileSize(startPage, total) + ")";
                // The usage text goes on a second line of the same list label, for example "name\n
                // (used/total), used:75.00%".
                name = name + "\n " + totalSpaceStr;
                if (percent >= 0) {
                    name = name + ", " + startPage.getString(R.string.used) + ":" + nf.format(percent) + "%";
                }
            }
            nameList.add(name);
        }
        // Created once and kept. Like newDetailCallback, it reads usbDrives when an item is
        // clicked.
        if (detailCallback == null) {
            detailCallback = new ResultCallback() {

                @Override
                public void run(Object param) {
                    onItemClick((Integer) param);
                }

                public void onItemClick(Integer which) {
                    if (which == null) {
                        return;
                    }
                    // The index is checked against usbDrives as it is at click time, since the
                    // list can change after the dialog was filled.
                    if (ViewerSettings.usbDrives == null || ViewerSettings.usbDrives.size() == 0) {
                        return;
                    }
                    try {
                        if (which < 0) {
                            return;
                        }
                        if (which >= ViewerSettings.usbDrives.size()) {
                            return;
                        }
                        File file = (File) ViewerSettings.usbDrives.get(which);
                        // Returns for a null file. A path that is missing or not a directory still
                        // opens when needsDocumentApi is true for it and getIntPref returns false;
                        // otherwise it returns.
                        if (file == null || (!file.exists() || !file.isDirectory()) && (file == null || !OtgFileUtils.needsDocumentApi(file.getAbsolutePath())
                                || OtgFileUtils.getIntPref(startPage, file.getAbsolutePath()))) {
                            return;
                        }
                        startPage.openFolder(file.getAbsolutePath());
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            };
        }

        detailDialog = new SystemDetailDialog(startPage, null, detailCallback);
        detailDialog.getWindow().requestFeature(3);
        BitmapDrawable icon = null;
        try {
            // If the icon cannot be loaded, the failure is logged and the rows are built with a
            // null icon.
            icon = (BitmapDrawable) startPage.getResources().getDrawable(R.drawable.usb_gray);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        // nameList and initList are both built from usbDrives in the same order, so item i
        // and callback index i refer to the same folder.
        final List<ListItem> initList = new ArrayList<ListItem>();
        ListItem item;
        for (int i = 0; i < ViewerSettings.usbDrives.size(); i++) {
            item = new ListItem(nameList.get(i), i, icon, null);
            initList.add(item);
        }
        // The callback is set again after construction, and the rows replace whatever the new
        // dialog held before it is shown.
        detailDialog.setCallback(detailCallback);
        detailDialog.setItems(initList);
        detailDialog.setTag(null);
        detailDialog.scrollToTop();
        detailDialog.show();
    }

    /**
     * Chooses the SD card path, hides the SD and USB controls when there is nothing to show, then
     * fills the usage views. It only hides views and never makes them visible again.
     */
    private void refreshUsage() {
        final String internalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The first volume whose path differs from the primary external storage directory becomes
        // the SD card; later volumes are ignored.
        for (int i = 0; i < ViewerSettings.storageVolumes.size(); i++) {
            File f = (File) ViewerSettings.storageVolumes.get(i);
            if (!internalPath.equals(f.getAbsolutePath())) {
                externalPath = f.getAbsolutePath();
                break;
            }
        }
        if (TextUtils.isEmpty(externalPath)) {
            sdcardStorageButton.setVisibility(View.GONE);
            externalUsageText.setVisibility(View.GONE);
            externalUsageBar.setVisibility(View.GONE);
        }
        if (ViewerSettings.usbDrives.size() == 0) {
            usbStorageButton.setVisibility(View.GONE);
        }

        // The internal usage view is always filled; the external one only when an SD card path was
        // found.
        updateUsageView(internalPath, internalUsageText, internalUsageBar, startPage.getString(R.string.internal_stroage));
        if (StringUtils.isNotEmpty(externalPath)) {
            updateUsageView(externalPath, externalUsageText, externalUsageBar, startPage.getString(R.string.startpage_sd_card));
        }
    }

    /**
     * Fills one title and bar pair for the storage at the given path. It serves both internal and
     * SD card storage. The text becomes "title (used/total)" only when
     * total is known.
     */
    private void updateUsageView(String path, TextView usageText, ProgressBar usageBar, String title) {
        // The title and an empty bar are set first, so when total space cannot be read the view
        // shows just the title at 0.
        usageText.setText(title);
        usageBar.setProgress(0);
        File storageDir = new File(path);

        double percent = -1;
        long total = StorageHelper.getTotalSpace(storageDir);
        long usedSpace = -1;

        long availableSpace = StorageHelper.getAvailableSpace(storageDir);

        String totalSpaceStr = "";
        // Example: total 200 and available 50 give used 150 and percent 75. The text becomes
        // "title (used/total)" and the bar is set to 75.
        if (total != -1 && availableSpace != -1) {
            usedSpace = total - availableSpace;
            percent = usedSpace / (double) total;
            percent *= 100;
        }
        if (total != -1 && total >= 0) {
            if (usedSpace < 0) {
                usedSpace = 0L;
            }
            totalSpaceStr = "(" + Formatter.formatFileSize(startPage, usedSpace) + "/" + Formatter.formatFileSize(startPage, total) + ")";
            String name = title + " " + totalSpaceStr;
            usageText.setText(name);
            // The cast truncates, so 75.9 shows as 75. A percent of 0, a negative value or NaN
            // leaves the bar at 0.
            if (percent > 0) {
                usageBar.setProgress((int) percent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // For the four media buttons, a true result from requestNotificationPermission drops the
        // click and no media list opens.
        if (v == musicButton) {
            if (NotificationPermission.requestNotificationPermission(startPage)) {
                return;
            }
            Intent i = new Intent(startPage, MediaFileListActivity.class);
            // The media list is told which kind of files to show through the ordinal of the
            // MediaType value, not its name.
            i.putExtra("media_type", MediaFileListFragment.MediaType.Music.ordinal());
            startPage.startActivity(i);
        } else if (v == photoButton) {
            if (NotificationPermission.requestNotificationPermission(startPage)) {
                return;
            }
            Intent i = new Intent(startPage, MediaFileListActivity.class);
            i.putExtra("media_type", MediaFileListFragment.MediaType.Photo.ordinal());
            startPage.startActivity(i);
        } else if (v == movieButton) {
            if (NotificationPermission.requestNotificationPermission(startPage)) {
                return;
            }
            Intent i = new Intent(startPage, MediaFileListActivity.class);
            i.putExtra("media_type", MediaFileListFragment.MediaType.Video.ordinal());
            startPage.startActivity(i);
        } else if (v == documentButton) {
            if (NotificationPermission.requestNotificationPermission(startPage)) {
                return;
            }
            Intent i = new Intent(startPage, MediaFileListActivity.class);
            i.putExtra("media_type", MediaFileListFragment.MediaType.Document.ordinal());
            startPage.startActivity(i);
        } else if (v == appButton) {
            // These buttons start nothing here; the owning activity handles them by the given view
            // id.
            startPage.dispatchClick(R.id.app_layout, v);
        } else if (v == downloadButton) {
            startPage.dispatchClick(R.id.download_tv, v);
        } else if (v == favoriteButton) {
            startPage.dispatchClick(R.id.favoriate_tv, v);
        } else if (v == primaryStorageButton) {
            startPage.dispatchClick(R.id.sdcard_layout, v);
        } else if (v == sdcardStorageButton) {
            // Ignored until the first mount refresh has finished and an SD card path was found.
            if (storageReady && StringUtils.isNotEmpty(externalPath)) {
                startPage.openFolder(externalPath);
            }
        } else if (v == usbStorageButton) {
            // Ignored until the first mount refresh has finished, and also while no USB drive is
            // known.
            if (!storageReady || ViewerSettings.usbDrives.size() <= 0) {
                return;
            }
            collectOtgStorages();
        } else if (v == systemButton) {
            startPage.dispatchClick(R.id.system_tv, v);
        } else if (v == rootExplorerButton) {
            startPage.dispatchClick(R.id.rootexplorer_tv, v);
        } else if (v == ftpClientButton) {
            Intent ftpClient = new Intent(startPage, FtpSelectServerActivity.class);
            startPage.startActivity(ftpClient);
        } else if (v == ftpServerButton) {
            Intent ftpServer = new Intent(startPage, FTPServerControlActivity.class);
            startPage.startActivity(ftpServer);
        } else if (v == httpServerButton) {
            startPage.dispatchClick(R.id.httpserver_tv, v);
        } else if (v == sdcardStatusButton) {
            startPage.dispatchClick(R.id.sdcarduse_tv, v);
        } else if (v == systemInfoButton) {
            startPage.dispatchClick(R.id.systeminfo_tv, v);
        } else if (v == trashCanButton) {
            startPage.dispatchClick(R.id.recyclebin_tv, v);
        } else if (v == hiddenFolderButton) {
            startPage.dispatchClick(R.id.hiddenzone_tv, v);
        } else if (v == launcherButton) {
            startPage.dispatchClick(R.id.defaultapp_tv, v);
        }
    }

    /**
     * Must be called before onClick, refreshUsage or onResume can use the views, because this is
     * the only place the view fields are assigned.
     */
    public void bindViews(View v) {
        musicButton = (ViewGroup) v.findViewById(R.id.musicBtn);
        photoButton = (ViewGroup) v.findViewById(R.id.photoBtn);
        movieButton = (ViewGroup) v.findViewById(R.id.movieBtn);
        documentButton = (ViewGroup) v.findViewById(R.id.documentBtn);
        appButton = (ViewGroup) v.findViewById(R.id.appBtn);
        downloadButton = (ViewGroup) v.findViewById(R.id.downloadBtn);
        favoriteButton = (ViewGroup) v.findViewById(R.id.favoriteBtn);
        primaryStorageButton = (ViewGroup) v.findViewById(R.id.primaryStorageBtn);
        sdcardStorageButton = (ViewGroup) v.findViewById(R.id.sdcardStorageBtn);
        usbStorageButton = (ViewGroup) v.findViewById(R.id.usbStorageBtn);
        systemButton = (ViewGroup) v.findViewById(R.id.systemBtn);
        rootExplorerButton = (ViewGroup) v.findViewById(R.id.rootExplorerBtn);
        ftpClientButton = (ViewGroup) v.findViewById(R.id.ftpClientBtn);
        ftpServerButton = (ViewGroup) v.findViewById(R.id.ftpServerBtn);
        httpServerButton = (ViewGroup) v.findViewById(R.id.httpServerBtn);
        sdcardStatusButton = (ViewGroup) v.findViewById(R.id.sdcardStatusBtn);
        systemInfoButton = (ViewGroup) v.findViewById(R.id.systemInfoBtn);
        trashCanButton = (ViewGroup) v.findViewById(R.id.trashCanBtn);
        hiddenFolderButton = (ViewGroup) v.findViewById(R.id.hiddenFolderBtn);
        launcherButton = (ViewGroup) v.findViewById(R.id.launcherBtn);

        internalUsageText = (TextView) v.findViewById(R.id.interanl_usage_tv);
        internalUsageBar = (ProgressBar) v.findViewById(R.id.interanl_usage_pb);
        externalUsageText = (TextView) v.findViewById(R.id.external_usage_tv);
        externalUsageBar = (ProgressBar) v.findViewById(R.id.external_usage_pb);

        // With maximum 100, updateUsageView can use the percentage as progress without scaling.
        internalUsageBar.setMax(100);
        externalUsageBar.setMax(100);

        musicButton.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        movieButton.setOnClickListener(this);
        documentButton.setOnClickListener(this);
        appButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        primaryStorageButton.setOnClickListener(this);
        sdcardStorageButton.setOnClickListener(this);
        usbStorageButton.setOnClickListener(this);
        systemButton.setOnClickListener(this);
        rootExplorerButton.setOnClickListener(this);
        ftpClientButton.setOnClickListener(this);
        ftpServerButton.setOnClickListener(this);
        httpServerButton.setOnClickListener(this);
        sdcardStatusButton.setOnClickListener(this);
        systemInfoButton.setOnClickListener(this);
        trashCanButton.setOnClickListener(this);
        hiddenFolderButton.setOnClickListener(this);
        launcherButton.setOnClickListener(this);

        // Mount refresh runs on the task executor, and the usage views are then filled on the UI
        // thread. Liveness is checked again after refreshMounts because the activity can finish
        // while it runs.
        ImageViewerApp.getTaskExecutor().execute(new Runnable() {

            @Override public void run() {
                // If the activity is already gone when the task starts, nothing runs and
                // storageReady stays false. Otherwise the finally block sets it even when
                // refreshMounts throws, and liveness is checked again before posting to the UI
                // thread and before refreshUsage runs.
                if (ActivityUtils.isActivityAlive(startPage)) {
                    try {
                        StorageHelper.refreshMounts();
                        if (ActivityUtils.isActivityAlive(startPage)) {
                            startPage.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    if (ActivityUtils.isActivityAlive(startPage)) {
                                        refreshUsage();
                                    }
                                }
                            });
                        }
                    } finally {
                        storageReady = true;
                    }
                }
            }
        });
    }

    /**
     * Shows the given storages as rows with an icon and subtitle chosen by storage type, and keeps
     * the list so that clicks can find each entry again.
     */
    public void showOtgDialog(List<FileEntry> storages) {
        initNewDetailDialog();
        BitmapDrawable fileStorageIcon1 = null;
        BitmapDrawable fileStorageIcon2 = null;
        BitmapDrawable fileStorageIcon3 = null;
        try {
            // If any icon fails to load, the failure is logged and that icon and any not yet
            // loaded stay null.
            fileStorageIcon1 = (BitmapDrawable) startPage.getResources().getDrawable(DialogHelper.getUsbIcon(3));
            fileStorageIcon2 = (BitmapDrawable) startPage.getResources().getDrawable(DialogHelper.getPhoneIcon72(3));
            fileStorageIcon3 = (BitmapDrawable) startPage.getResources().getDrawable(DialogHelper.getSdStorageIcon(3));
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        final List<ListItem> initList = new ArrayList<ListItem>();
        ListItem item = null;
        for (int i = 0; i < storages.size(); i++) {
            FileEntry fileEntry = storages.get(i);
            // Entries of a storage type not handled below get no row, so the dialog can have fewer
            // rows than storages.
            if (fileEntry.storage == FileEntry.StorageType.INNER_STORAGE) {
                item = new ListItem(i, fileEntry.name, startPage.getString(R.string.internal_sdcard), fileEntry.mimeType, fileStorageIcon2, null);
                initList.add(item);
            } else if (fileEntry.storage == FileEntry.StorageType.EXTERNAL_STORAGE) {
                item = new ListItem(i, fileEntry.name, startPage.getString(R.string.external_stroage), fileEntry.mimeType, fileStorageIcon3, null);
                initList.add(item);
            } else if (fileEntry.storage == FileEntry.StorageType.OTG_STORAGE) {
                item = new ListItem(i, fileEntry.name, "OTG", fileEntry.mimeType, fileStorageIcon1, null);
                initList.add(item);
            } else if (fileEntry.storage == FileEntry.StorageType.OTG_STORAGE_POPUP) {
                // The "other drives" row has no subtitle or type text.
                item = new ListItem(i, fileEntry.name, "", "", fileStorageIcon1, null);
                initList.add(item);
            }
        }
        // storageItems is refilled with exactly the list that was shown, so newDetailCallback
        // resolves index i to storages.get(i).
        if (storageItems == null) {
            storageItems = new ArrayList();
        } else {
            storageItems.clear();
        }
        storageItems.addAll(storages);
        newDetailDialog.setCallback(newDetailCallback);
        newDetailDialog.setItems(initList);
        newDetailDialog.setTag(null);
        newDetailDialog.scrollToTop();
        newDetailDialog.show();
    }

    /**
     * Updates the usage views from the mount lists of the last refresh without refreshing mounts
     * again, and only after bindViews' background refresh has finished.
     */
    public void onResume() {
        if (storageReady && ActivityUtils.isActivityAlive(startPage)) {
            refreshUsage();
        }
    }

}
