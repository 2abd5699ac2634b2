package org.test.flashtest.browser;

import android.app.ProgressDialog;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.bitmapcache.TextTruncator;
import app.bitmapcache.ViewerSettings;
import callback.BiCallback;
import callback.ResultCallback;
import app.click.DebouncedClickListener;
import app.filebrowser.copymove.CacheCallback;
import app.filebrowser.copymove.CachedImage;
import app.dialog.DialogHelper;
import app.dialog.ShareAppDialog;
import app.mediascan.MediaScanDialog;
import app.otg.SafFile;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.BatchFileRenameDialog;
import org.test.flashtest.browser.dialog.BatchFileRenameDialog2;
import org.test.flashtest.browser.dialog.BatchUnZipDialog;
import org.test.flashtest.browser.dialog.CmdDndDialog;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.folder.FolderRemoveDataInMediaDBDialog;
import org.test.flashtest.browser.dialog.folder.MediaScannerSelectDialog;
import org.test.flashtest.browser.filebrowser.FolderGridAdapter;
import org.test.flashtest.browser.filebrowser.FolderListAdapter;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.NotificationPermission;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

/**
 * Screen that lists one folder in either a list or a grid adapter, chosen by viewMode, and drives
 * selection, archiving, renaming, sharing and media-scan jobs on those items.
 */
public class FileBrowserActivity extends ScrollKeepActivity implements View.OnClickListener, DebouncedClickListener.OnSafeClickListener, CacheCallback, SwipeRefreshLayout.OnRefreshListener
{
    private boolean allSelected;

    public FolderListAdapter listAdapter;

    public FolderGridAdapter gridAdapter;

    public File currentFolder;

    public boolean selectionMode;

    ArrayList selectedPaths;

    private EncodingCheckerTask encodingCheckerTask;

    private ProgressDialog progressDialog;

    /**
     * Accepts files whose names do not start with a dot.
     */
    public static class NonHiddenFileFilter implements FileFilter {
        @Override
        public boolean accept(File pathname)
        {
            String name = pathname.getName();
            // Only a leading dot hides a file, so ".nomedia" is rejected while "a.b.txt" and an
            // empty name are accepted.
            return name == null || name.length() < 1 || name.charAt(0) != '.';
        }
    }

    /**
     * Does nothing unless the path exists and is a directory, so a missing or plain file opens no
     * dialog.
     */
    private void prohibitMediaScan(File file, boolean prohibition)
    {
        if (file.exists() && file.isDirectory())
            FolderRemoveDataInMediaDBDialog.createAndShow(this, getString(R.string.popup_menitem_prohibitmediascan), file, prohibition, new ResultCallback<Boolean>()
            {
                @Override
                public void run(Boolean result)
                {
                }
            });
    }

    private void showNoSelectMessage()
    {
        Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
    }

    final void processFile(File file, boolean newTask)
    {
        openFolder(file, null, newTask, false);
    }

    private void toggleSelectAll()
    {
        // Outside selection mode, selectTabIndex(13) must succeed first; if it returns false the
        // call is dropped and no selection state changes.
        if (!this.selectionMode)
        {
            if (!selectTabIndex(13))
				return;
        }
        if (viewMode == 0)
        {
            if (this.listAdapter != null)
            {
                if (!allSelected)
                    this.listAdapter.selectAll2();
                else
                    this.listAdapter.deselectAll();

                this.listAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            if (this.gridAdapter != null)
            {
                if (!allSelected)
                    this.gridAdapter.selectAllItems();
                else
                    this.gridAdapter.deselectAll();

                this.gridAdapter.notifyDataSetChanged();
            }
        }
        // The flag flips after the adapter branch, so the next call does the opposite action.
        allSelected = !allSelected;
    }

    /**
     * Returns the eleven dialog arguments in a fixed order that createZip reads by index, or null
     * when nothing is selected.
     */
    private List buildZipArgs(CachedImage ui)
    {
        String title = getString(R.string.title_createzip);
        String hint = getString(R.string.msg_enter_new_name);
        String msgWarn = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");

        ArrayList<String> arrEnc = new ArrayList<>();
        String[] encs = getResources().getStringArray(R.array.ftpencoding);
        for (int i = 0; i < encs.length; i++) {
            arrEnc.add(encs[i]);
        }
        String theme_encoding = ViewerSettings.getInstance().encoding;
        String theme_zip = ViewerSettings.getInstance().theme;
        final int theme_textcolor = ViewerSettings.getInstance().textColor;
        final boolean theme_vscroll = ViewerSettings.getInstance().scrollVertical;
        ArrayList<String> files = getSelectedFiles();
        String fileName = "";
        if (ui != null) {
            fileName = ui.name;
            // The extension is stripped only for files, and n > 0 keeps a leading-dot name whole:
            // "photo.jpg" gives "photo", ".profile" stays ".profile".
            if (ui.file == null || !ui.file.isDirectory()) {
                int n = fileName.lastIndexOf('.');
                if (n > 0)
                    fileName = fileName.substring(0, n);
            }
            // The pressed item goes first and is never listed twice, so it decides the default
            // name when ui.name is empty.
            if (!files.contains(ui.absolutePath)) {
                files.add(0, ui.absolutePath);
            }
        }
        if (files.size() == 0) {
            // The toast is posted to the UI thread because this method can run on a worker thread.
            runOnUiThread(() -> showNoSelectMessage());
            return null;
        }
        // Falls back to the first path's last segment, cut at its first dot for files:
        // "/sdcard/docs/report.final.pdf" gives "report". A leading-dot file keeps its whole name,
        // and a path ending in a separator leaves the name empty, so "Temp" is used.
        if (fileName == null || fileName.length() == 0) {
            boolean dir = false;
            String f = files.get(0);
            try {
                dir = new File(f).isDirectory();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            int n = f.lastIndexOf(File.separator);
            if (n > 0) {
                int m = f.indexOf('.', n + 1);
                if (m > n + 1 && !dir) {
                    fileName = f.substring(n + 1, m);
                } else if (f.length() > n + 1) {
                    fileName = f.substring(n + 1);
                }
            }
            if (TextUtils.isEmpty(fileName))
                fileName = "Temp";
        }

        // The theme string picks the extension case-insensitively; anything other than "jar" or
        // "7zip" produces ".zip".
        String ext = ".zip";
        if (theme_zip.equalsIgnoreCase("jar"))
            ext = ".jar";
        else if (theme_zip.equalsIgnoreCase("7zip"))
            ext = ".7z";

        // The suggested name is made unique against the current folder, so the default does not
        // collide with an existing archive.
        fileName = FileUtils2.makeUniqueNameWithSuffix(fileName, ext, this.currentFolder);

        StringBuilder sb = new StringBuilder();
        // The preview shows at most 40 entries, each truncated to 30 characters, followed by
        // "...more..." when there are more.
        for (int i = 0; i < files.size(); i++) {
            if (i >= 40) {
                break;
            }
            if (i > 0) {
                sb.append("\n");
            }
            String s = files.get(i);
            int n = s.lastIndexOf(File.separator);
            if (n > 0) {
                s = s.substring(n + 1);
            }
            sb.append("\u00B7 " + TextTruncator.instance.truncate(s, 30));
        }
        if (files.size() > 40)
            sb.append("\n...more...");
        // Positions 8 and 9 are boxed to Integer and Boolean; createZip casts each index, so
        // reordering here throws ClassCastException there.
        return Arrays.asList(title, hint, fileName, msgWarn, sb, arrEnc, theme_encoding, theme_zip, theme_textcolor, theme_vscroll, files);
    }

    private void resetAdapters()
    {
        if (!this.selectionMode)
        {
            if (!selectTabIndex(13))
				return;
        }
        if (viewMode == 0)
        {
            if (this.listAdapter != null)
            {
                this.listAdapter.reset();
                this.listAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            if (this.gridAdapter != null)
            {
                this.gridAdapter.reset();
                this.gridAdapter.notifyDataSetChanged();
            }
        }
    }

    private void createZip(List args)
    {
        if (args != null) {
            // A null list, from an empty selection, starts no job.
            startArchiveJob((String) args.get(0), (String) args.get(1), (String) args.get(2), (String) args.get(3), (StringBuilder) args.get(4), (ArrayList<String>) args.get(5), (String) args.get(6), (String) args.get(7), (Integer) args.get(8), (Boolean) args.get(9), (ArrayList<String>) args.get(10));
        }
    }

    private void updateAdapterItems(String abspath, String name, String imgPath, String message)
    {
        if (!this.selectionMode)
        {
            if (!selectTabIndex(13))
				return;
        }
        if (viewMode == 0)
        {
            if (this.listAdapter != null)
            {
                this.listAdapter.updateItems(abspath, name, imgPath, message);
                this.listAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            if (this.gridAdapter != null)
            {
                this.gridAdapter.updateItems(abspath, name, imgPath, message);
                this.gridAdapter.notifyDataSetChanged();
            }
        }
    }

    private void refreshIfCurrent(String path) {
        // Refreshes only when the path equals the current folder's absolute path exactly; an empty
        // path never matches.
        if (StringUtils.isNotEmpty(path) && currentFolder != null && currentFolder.getAbsolutePath().equals(path)) {
            onRefresh();
        }
    }

    private void clearAdapterSelection()
    {
        if (!this.selectionMode)
        {
            if (!selectTabIndex(13))
				return;
        }
        if (viewMode == 0)
        {
            if (this.listAdapter != null)
            {
                this.listAdapter.clearSelection();
                this.listAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            if (this.gridAdapter != null)
            {
                this.gridAdapter.clearSelection();
                this.gridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True when any selected path is the current folder or lies beneath it. selectedPaths and
     * currentFolder must be non-null.
     */
    private Boolean hasSelectedInCurrentDir()
    {
        boolean bMatch = false;
        for (int i = 0; i < selectedPaths.size(); i++)
        {
            String fp = (String) selectedPaths.get(i);
            if (FileUtils2.isSameOrChildPath(this, currentFolder.getAbsolutePath(), fp))
            {
                bMatch = true;
                break;
            }
        }
        return bMatch;
    }

    private void showMediaScanDialog(File file, boolean prohibition) {
        String title = getString(R.string.media_scanner_which_type);
        // The callback gets the chosen type and a flag as plain objects; a null type does nothing,
        // 1 opens storage settings, 2 branches on prohibition.
        MediaScannerSelectDialog.createAndShow(FileBrowserActivity.this, title, getString(R.string.media_scanner_which_type_sel_msg), 2, prohibition, new BiCallback() {
            @Override
            public void run(Object a1, Object a2) {
                onSelected((Integer) a1, (Boolean) a2);
            }
            public void onSelected(Integer type, Boolean result) {
                if (type != null) {
                    if (type == 1) {
                        openStorageSettings();
                    } else if (type == 2) {
                        if (prohibition) {
                            String title2 = getString(R.string.tooltip_media_scan);
                            MediaScanDialog.create(FileBrowserActivity.this, title2, file, result, new ResultCallback<Boolean>() {
                                @Override
                                public void run(Boolean result) {
                                }
                            });
                        } else {
                            prohibitMediaScan(file, result);
                        }
                    }
                }
            }
        });
    }

    /**
     * The Boolean is unboxed, so a null result throws. True only shows a toast; false copies
     * selectedPaths into the current folder.
     */
    private void pasteFiles(Boolean result)
    {
        if (result)
            Toasts.showToastDuration(FileBrowserActivity.this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
        else
            CmdProgressDialog2.show(FileBrowserActivity.this, 1, getString(R.string.copy_job), currentFolder.getAbsolutePath(), selectedPaths, new LollipopGrantCallback(FileBrowserActivity.this));
    }
    /**
     * The error is always logged, but a toast appears only when it carries a message.
     */
    private void showError2(Throwable err) {
        AppLog.logThrowable(err);
        if (err.getMessage() != null)
            Toasts.showToastDuration(FileBrowserActivity.this, err.getMessage(), Toast.LENGTH_SHORT);
    }
    private Boolean checkSelectedInCurrentDir()
    {
        boolean bMatch = false;
        for (int i = 0; i < selectedPaths.size(); i++)
        {
            String fp = (String) selectedPaths.get(i);
            if (FileUtils2.isSameOrChildPath(FileBrowserActivity.this, currentFolder.getAbsolutePath(), fp))
            {
                bMatch = true;
                break;
            }
        }
        return bMatch;
    }

    /**
     * Drag-and-drop between two visible rows: start is the dragged item and end the drop target.
     * Both are converted to adapter positions, and -1 from either aborts.
     */
    @Override
    public void onRangeChanged(int start, int end) {
        int p1 = -1;
        int p2 = -1;
        if (viewMode == 0) {
            p1 = listView.toAdapterPosition(start);
            p2 = listView.toAdapterPosition(end);
        } else {
            p1 = gridView.toAdapterPosition(start);
            p2 = gridView.toAdapterPosition(end);
        }
        if (p1 > -1 && p2 > -1) {
            CachedImage ui_item1 = null;
            CachedImage ui_item2 = null;
            if (viewMode == 0) {
                ui_item1 = (CachedImage) listAdapter.getItem(p1);
                ui_item2 = (CachedImage) listAdapter.getItem(p2);
            } else {
                ui_item1 = (CachedImage) gridAdapter.getItem(p1);
                ui_item2 = (CachedImage) gridAdapter.getItem(p2);
            }

            // The drop target must be a directory; dropping onto the same position does nothing.
            if (ui_item1 != null && ui_item2 != null && ui_item1.absolutePath != null && ui_item2.file != null && ui_item2.file.isDirectory()) {
                if (p1 == p2)
                    return;
                // The dragged item joins the current selection even if it was not selected itself.
                ArrayList<String> pathsOfSource = getSelectedFiles();
                if (!pathsOfSource.contains(ui_item1.absolutePath)) {
                    pathsOfSource.add(ui_item1.absolutePath);
                }
                if (pathsOfSource.size() == 0)
                    return;
                // The drop is refused with a toast when FileUtils2.isChildPath reports a relation
                // between the target folder and any source, before any dialog opens.
                for (int i = 0; i < pathsOfSource.size(); i++) {
                    if (FileUtils2.isChildPath(ui_item2.file.getAbsolutePath(), pathsOfSource.get(i))) {
                        Toasts.showToastDuration(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
                        return;
                    }
                }

                // Same 40-entry preview cap as the zip dialog, but names are not truncated here.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < pathsOfSource.size(); i++) {
                    if (i >= 40) {
                        break;
                    }
                    if (i > 0) {
                        sb.append("\n");
                    }
                    String s = pathsOfSource.get(i);
                    int n = s.lastIndexOf(File.separator);
                    if (n > 0) {
                        s = s.substring(n + 1);
                    }
                    sb.append("\u00B7 " + s);
                }
                if (pathsOfSource.size() > 40)
                    sb.append("\n...more...");
                String destDir = ui_item2.file.getAbsolutePath();
                CmdDndDialog.show(FileBrowserActivity.this, getString(R.string.drag_drop_job), sb.toString(), ui_item2.file.getAbsolutePath(), new TransferChoiceHandler(FileBrowserActivity.this, destDir, pathsOfSource));
            }
        }
    }

    public void batchRenameSelected()
    {
        ArrayList<File> files = new ArrayList<File>();
        if (viewMode == 0)
        {
            if (listAdapter != null)
            {
                for (CachedImage f : (ArrayList<CachedImage>) listAdapter.items)
                {
                    // Only selected items whose height field equals 1 are collected;
                    // batchRenameSelected2 also accepts 2.
                    if (f.selected && f.height == 1)
                    {
                        files.add(f.file);
                    }
                }
            }
        }
        else
        {
            if (gridAdapter != null)
            {
                for (CachedImage f : (ArrayList<CachedImage>) gridAdapter.items)
                {
                    if (f.selected && f.height == 1)
                    {
                        files.add(f.file);
                    }
                }
            }
        }
        if (files.size() == 0)
        {
            Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }
        // The folder is reloaded only on an explicit true result; null or false leaves the view as
        // is.
        BatchFileRenameDialog.show(this, getString(R.string.popup_menitem_batchfilerename), files, new ResultCallback<Boolean>() { @Override
public void run(Boolean result) { if (result != null && result) { restoreFolderState(); } } });
    }

    public void batchRenameSelected2()
    {
        ArrayList<File> files = new ArrayList<File>();
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (CachedImage f : (ArrayList<CachedImage>) listAdapter.items) {
                    if (f.selected && (f.height == 1 || f.height == 2)) {
                        files.add(f.file);
                    }
                }
            }
        }
        else {
            if (gridAdapter != null)
            {
                for (CachedImage f : (ArrayList<CachedImage>) gridAdapter.items)
                {
                    if (f.selected && (f.height == 1 || f.height == 2))
                    {
                        files.add(f.file);
                    }
                }
            }
        }
        if (files.size() == 0)
        {
            Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }
        BatchFileRenameDialog2.createAndShow(this, getString(R.string.popup_menitem_batchfilerename2), files, new ResultCallback<Boolean>() { @Override
public void run(Boolean result) { if (result != null && result) { restoreFolderState(); } } });
    }

    /**
     * Directories are never shared. The preview lists at most 40 names, while every selected file
     * is still sent; f.file must be non-null.
     */
    public void sendSelectedFiles(CachedImage ui, boolean multiSend)
    {
        ArrayList<String> files = new ArrayList<String>();
        String title = (multiSend) ? getString(R.string.popup_menitem_sendto_all) : getString(R.string.popup_menitem_sendto);
        StringBuilder sb = new StringBuilder(getString(R.string.msg_sendall_selected_files) + "\n");
        if (viewMode == 0)
        {
            if (listAdapter != null)
            {
                for (CachedImage f : (ArrayList<CachedImage>) listAdapter.items)
                {
                    if (f.selected && !f.file.isDirectory())
                    {
                        if (files.size() < 40)
                        {
                            sb.append("\u00B7 " + f.name + "\n");
                        }
                        files.add(f.absolutePath);
                    }
                }
            }
        }
        else
        {
            if (gridAdapter != null)
            {
                for (CachedImage f : (ArrayList<CachedImage>) gridAdapter.items)
                {
                    if (f.selected && !f.file.isDirectory())
                    {
                        if (files.size() < 40)
                        {
                            sb.append(f.name + "\n");
                        }
                        files.add(f.absolutePath);
                    }
                }
            }
        }
        // The pressed item is added after the selection unless it is a directory or already
        // included.
        if (ui != null && !ui.file.isDirectory() && !files.contains(ui.absolutePath))
        {
            sb.append(ui.name + "\n");
            files.add(ui.absolutePath);
        }
        if (files.size() == 0)
        {
            Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }
        // The "...more..." marker is added from 40 files on, so exactly 40 also shows it.
        if (files.size() >= 40)
            sb.append("...more...\n");
        ArrayList<File> pfiles = new ArrayList<File>();
        for (int i = 0; i < files.size(); i++) {
            pfiles.add(new File(files.get(i)));
        }
        new ShareAppDialog(this, pfiles, multiSend).showDialog(title, sb.toString());
    }

    /**
     * Opens a non-cancelable spinner only if none exists yet and returns true only when it was
     * opened by this call. The field is not cleared here, so later calls return false.
     */
    public boolean showReadingProgress()
    {
        boolean opened = false;
        if (this.progressDialog == null)
        {
            this.progressDialog = ProgressDialogs.createProgressDialog(this);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setMessage(getString(R.string.reading_a_file));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            opened = true;
        }
        return opened;
    }

    // extract Archive file
    public void unzipSelected()
    {
        // collect the selected archive files
        ArrayList<CachedImage> archiveFiles = new ArrayList<CachedImage>();
        if (viewMode == 0)
        {
            if (listAdapter != null) {
                for (CachedImage f : (ArrayList<CachedImage>) listAdapter.items)
                {
                    // Masks bits 4-7 and compares with 80 (0x50): width 0x53 passes, 0x63 and 0x05
                    // do not.
                    if (f.selected && (f.width & 0xf0) == 80)
                    {
                        archiveFiles.add(f);
                    }
                }
            }
        }
        else
        {
            if (gridAdapter != null)
            {
                for (CachedImage f : (ArrayList<CachedImage>) gridAdapter.items)
                {
                    if (f.selected && (f.width & 0xf0) == 80)
                    {
                        archiveFiles.add(f);
                    }
                }
            }
        }

        // check whether there are selected archive files
        if (archiveFiles.size() == 0)
        {
            Toasts.showToastDuration(FileBrowserActivity.this, getString(R.string.msg_noselect_archive_file), Toast.LENGTH_SHORT);
            return;
        }

        // prepare dialog-title list
        StringBuilder sb = new StringBuilder();
        // The archive preview is capped at 10 names, each truncated to 30 characters.
        for (int i = 0; i < archiveFiles.size(); i++)
        {
            if (i >= 10)
            {
                break;
            }
            if (i > 0)
            {
                sb.append("\n");
            }
            String s = archiveFiles.get(i).name;
            sb.append("\u00B7 " + TextTruncator.instance.truncate(s, 30));
        }

        if (archiveFiles.size() > 10)
            sb.append("\n...more...");
        String listMsg = sb.toString();

        ArrayList<String> arrEnc = new ArrayList<String>();
        String[] encs = getResources().getStringArray(R.array.ftpencoding);
        for (int i = 0; i < encs.length; i++)
        {
            arrEnc.add(encs[i]);
        }
        String theme_en = ViewerSettings.getInstance().encoding;

        // show unzip-dialog
        String title = getString(R.string.unzip);
        BatchUnZipDialog.create(FileBrowserActivity.this, getScrollMainParent(), title, archiveFiles, listMsg, currentFolder.getAbsolutePath(), theme_en, arrEnc, new ResultCallback<Boolean>() {

            @Override
            public void run(Boolean result)
            {
                // Runs for any result, so the folder is reloaded with its scroll position even
                // when the dialog reports failure.
                archiveFiles.clear();
                saveScrollPosition();
                restoreFolderState();
            }
        });
    }

    public void reloadItem(CachedImage item)
    {
        showSelectionBar(item, true);
    }

    /**
     * check encoding of text file
     */
    void checkEncoding(final File file)
    {
        // A running check is stopped so only the latest file's result opens a viewer.
        if (encodingCheckerTask != null)
        {
            encodingCheckerTask.stopTask();
        }
        encodingCheckerTask = new EncodingCheckerTask(this, file, new ResultCallback<String>()
        {
            @Override
            public void run(
                String result)
            {
                // No viewer opens after the activity starts finishing or when no encoding was
                // detected.
                if (!isFinishing())
                {
                    if (StringUtils.isNotEmpty(result))
                    {
                        FileIntentUtils.loadTextAsync(FileBrowserActivity.this, file, result, true);
                    }
                }
            }

        });
        encodingCheckerTask.startCheck();
    }

    public void createFolder()
    {
        String title = getString(R.string.title_createfolder);
        String hint = getString(R.string.msg_enter_directory_name);
        String msgWarn = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
        String defaultName = "";
        // A one-element array lets the dialog write the checkbox state that CreateItemTask reads
        // later.
        boolean[] checked = new boolean[1];
        DialogHelper.showCheckboxDialog(this, title, hint, defaultName, msgWarn, checked, new CreateItemTask(this, checked));
    }

    public void createZipInBackground(CachedImage ui)
    {
        final CachedImage ui_ = ui;
        // buildZipArgs runs as a deferred call; its list goes to onZipArgumentsLoaded and any
        // thrown error to onZipArgumentsFailed.
        r6.e.p(() -> buildZipArgs(ui_)).y(g7.a_2.b()).r(q6.b_2.c()).v(result -> onZipArgumentsLoaded(this, (List) result), error -> onZipArgumentsFailed((Throwable) error));
    }

    public void requestCreateZip(CachedImage ui)
    {
        // When the notification permission is being requested, the zip is not started; the user
        // must trigger it again.
        if (NotificationPermission.requestNotificationPermission(this))
            return;
        // Archives cannot be written into a SafFile folder, so an alert is shown instead.
        if (currentFolder != null && currentFolder instanceof SafFile)
        {
            DialogHelper.showAlertDialogByResource(this, R.string.app_name, R.string.error_archive_file_write_error_on_otg_marshmallow, null);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ui == null)
        {
            // stops at the first selected item; the result is not used
            if (viewMode == 0)
            {
                Iterator iterator = this.listAdapter.items.iterator();
                while (iterator.hasNext() && !((CachedImage) iterator.next()).selected) {}
            }
            else
            {
                Iterator iterator = this.gridAdapter.items.iterator();
                while (iterator.hasNext() && !((CachedImage) iterator.next()).selected) {}
            }
        }
        final CachedImage ui_ = ui;
        createZipInBackground(ui_);
    }

    public void confirmMediaScanFolder(File folder)
    {
        File file = folder;
        // chk[0] is filled by the dialog's checkbox and read only when the confirm callback runs.
        boolean[] chk = new boolean[1];
        DialogHelper.showOptionsDialog(this, "[" + getString(R.string.file_info_folder) + "] " + getString(R.string.tooltip_media_scan), getString(R.string.explorer_confirm_execute_msg), getString(R.string.search_include_sub_folder), chk, false, new ResultCallback<Boolean>() {
            @Override
            public void run(Boolean result) {
                // A null or false result from the confirm dialog starts no scan.
                if (result != null && result) {
                    String title2 = getString(R.string.tooltip_media_scan);
                    MediaScanDialog.create(FileBrowserActivity.this, title2, file, chk[0], new ResultCallback<Boolean>() {
                        @Override
                        public void run(Boolean result) {
                        }
                    });
                }
            }
        });
    }
}
