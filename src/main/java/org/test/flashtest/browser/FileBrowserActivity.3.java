package org.test.flashtest.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import archive.dialog.ArchiveDialogs;
import callback.BiCallback;
import callback.ResultCallback;
import app.click.DebouncedClickListener;
import app.dialog.ListItem;
import app.filebrowser.copymove.CacheCallback;
import app.filebrowser.copymove.CachedImage;
import app.filelist.task.FileSorter;
import app.image.ImageLoader;
import notice.AdHelper;
import notice.MessageStyle;
import app.otg.MediaExecChooser;
import app.otg.OtgFileUtils;
import app.otg.SafFile;
import streaming.StreamServer;
import note.StringTokenizer2;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.ZipProgressDialogEx;
import org.test.flashtest.browser.filebrowser.FolderGridAdapter;
import org.test.flashtest.browser.filebrowser.FolderListAdapter;
import org.test.flashtest.browser.otgtask.MarshMallowOtgFileExecTask;
import org.test.flashtest.serviceback.ServiceStateListener;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.ViewUtil;

public class FileBrowserActivity extends ScrollKeepActivity implements View.OnClickListener, DebouncedClickListener.OnSafeClickListener, CacheCallback, SwipeRefreshLayout.OnRefreshListener {
    public File currentFolder;
    public FileSorter fileOpsController;
    public boolean selectionMode;
    public FileIcons fileIcons;
    public ImageLoader fileDataSource;
    public File rootFolder2;
    private HorizontalScrollView addressScroll;
    private LinearLayout addressContainer;
    private StreamServer directoryWatcher;
    private String filterText;
    private EditText filterEditText;
    private ContextMenuDialog contextMenu;
    public FolderListAdapter listAdapter;
    private AtomicBoolean loadingFlag;
    public FolderGridAdapter gridAdapter;
    private AtomicBoolean cancelRequested;
    private boolean allSelected;
    private boolean backPressedOnce;
    private String focusFilePath;
    private BroadcastReceiver usbReceiver;

    public static class NonHiddenFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            // Names starting with '.' are rejected; an empty or null name is accepted.
            String tmpName = file.getName();
            if (tmpName != null) {
                if (tmpName.length() < 1)
                    return true;
                else
                    return tmpName.charAt(0) != '.';
            } else
                return true;
        }
    }

    private void updateAddressBar(File path) {
        addressContainer.removeAllViews();
        final File folder = path;
        String full_path = folder.getAbsolutePath();

        ArrayList<File> list = new ArrayList<>();
        // Each non-empty segment becomes a crumb pointing at the path up to that segment. For
        // example, "/storage/emulated/0" gives crumbs named storage, emulated and 0. Empty
        // segments add nothing but still extend the running prefix.
        if (full_path.length() > 0) {
            StringBuilder sb = new StringBuilder();
            StringTokenizer2 st = new StringTokenizer2(full_path, "/");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (StringUtils.isNotEmpty(token)) {
                    if (sb.length() > 0) {
                        list.add(new File(sb + "/" + token));
                    } else {
                        list.add(new File(token));
                    }
                }
                sb.append("/" + token);
            }
        }
        // A path made only of separators yields no segments, so a single "/" crumb is added.
        if (list.size() == 0) {
            list.add(new File("/"));
        }
        LayoutInflater inflater = LayoutInflater.from(FileBrowserActivity.this);
        for (int i = 0; i < list.size(); i++) {
            File tmpRef = list.get(i);
            View convertView = inflater.inflate(R.layout.file_browser_include_address_item, null);
            ImageView arrowIV = ((ImageView) convertView.findViewById(R.id.rightArrowIv));
            ImageView imgView1 = ((ImageView) convertView.findViewById(R.id.iconIv));
            TextView nameTV = ((TextView) convertView.findViewById(R.id.nameTv));
            String val1 = tmpRef.getName();
            // The root's name is empty, so the crumb shows its path instead.
            if (TextUtils.isEmpty(val1))
                val1 = tmpRef.getPath();
            nameTV.setText(val1);
            imgView1.setVisibility(View.GONE);
            // The first crumb has nothing to its left, so its arrow is hidden; the last crumb, the
            // current folder, is shown in green.
            if (i == 0) {
                arrowIV.setVisibility(View.GONE);
            }
            convertView.setTag(tmpRef);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null && v.getTag() instanceof File) {
                        final File f = (File) v.getTag();
                        // Jumping by crumb discards the saved navigation states. When stateStack
                        // is null, the click does nothing.
                        if (stateStack != null) {
                            stateStack.clear();
                            processFile(f, false);
                        }
                    }
                }
            });
            if (i == list.size() - 1) {
                nameTV.setTextColor(0xFF3C9B6F);
            }
            ViewUtil.applyTheme(convertView, this);
            addressContainer.addView(convertView);
        }

        // Scrolling is posted so that it runs after the new crumbs have been laid out; run at
        // once, it would not reach the new right end.
        addressScroll.post(new Runnable() {
            @Override
            public void run() {
                addressScroll.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    private static void reportThrowable(final Throwable t) {
        AppLog.logThrowable(t);
    }

    private void startArchiveJob(
            final String fileName,
            final String comment,
            final String password,
            final String str_selected_names,
            final StringBuilder sb_selected_path,
            final ArrayList<File> selected_files,
            final String format,
            final String category,
            final int compression_level,
            final boolean no_root_folder,
            final ArrayList<File> curr_files) {
        ArchiveDialogs.showCreateArchiveDialog(this, currentFolder, fileName, comment, password, str_selected_names, sb_selected_path.toString(), selected_files, format, category, compression_level, no_root_folder, new ResultCallback<String[]>() {
            @Override
            public void run(String[] result) {
                // The dialog result must have exactly 8 slots, and any other length is ignored.
                // Slot 0 is the name, slots 1 and 2 go to startZip, 3 is the split size, 4 the
                // format, 5 the encryption method ordinal, 6 the background flag and 7 the
                // store-only flag.
                if (result != null && result.length == 8) {
                    if (!TextUtils.isEmpty(result[0]) && !TextUtils.isEmpty(result[1])) {

                        try {

                            String fixName = result[0];

                            // proceed only with a valid file name
                            if (FileIntentUtils.isValidName(fixName)) {

                                // file extension
                                String ext = "zip";
                                // The format in slot 4 is compared case-insensitively. "7zip"
                                // gives .7z, "jar" gives .jar, and every other value gives .zip.
                                if (result[4].equalsIgnoreCase("7zip")) {
                                    ext = "7z";
                                } else if (result[4].equalsIgnoreCase("jar")) {
                                    ext = "jar";
                                }

                                String fname = result[0] + "." + ext;
                                String zipPath = currentFolder.getAbsolutePath() + File.separator + fname;
                                File zipFile = new File(zipPath);
                                // An existing archive of the same name stops the job before
                                // anything is started, so no file is overwritten.
                                if (zipFile.exists()) { // exist
                                    String msg = String.format(getString(R.string.msg_exist_filename), fname);
                                    Toasts.showToastDuration(FileBrowserActivity.this, msg, Toast.LENGTH_SHORT);
                                    return;
                                }


                                long splitSizeMB = 0;
                                int encMethodOrdinal = 0;
                                if (StringUtils.isNotEmpty(result[3])) {
                                    try {
                                        splitSizeMB = Long.parseLong(result[3]);
                                    } catch (Exception e) {
                                    }
                                }
                                if (StringUtils.isNotEmpty(result[5])) {
                                    try {
                                        encMethodOrdinal = Integer.parseInt(result[5]);
                                    } catch (Exception e) {
                                    }
                                }
                                // Rejects a split size from 1 to 102399, so 50000 is refused while
                                // 102400 passes. A value of 0, which is also what an empty or
                                // unparseable field leaves, passes this check unchanged.
                                if (splitSizeMB > 0 && splitSizeMB < 100 * 1024) {
                                    Toasts.showToastDuration(FileBrowserActivity.this, getString(R.string.msg_small_split_size), Toast.LENGTH_SHORT);
                                    return;
                                }
                                boolean startInBackground = false;
                                // Appending "" turns a null slot into the text "null", so a
                                // missing flag reads as false instead of throwing. Background mode
                                // also needs a manager instance, because the later calls use it
                                // without a null check.
                                if ("true".equals(result[6] + "") && UnZipServiceManager.getInstance() != null)
                                    startInBackground = true;
                                boolean storeOnly = ("true".equals(result[7] + ""));

                                if (startInBackground) {
                                    if (getScrollMainParent() != null) {
                                        if (UnZipServiceManager.getInstance().isConnected()) {
                                            UnZipServiceManager.getInstance().startZip(zipFile, result[1], result[2], result[4], encMethodOrdinal, splitSizeMB, storeOnly, curr_files);
                                        } else {
                                            final int encMethod = encMethodOrdinal;
                                            final long splitSize = splitSizeMB;
                                            // The listener is one-shot: it removes itself on
                                            // either event. On disconnect nothing is started, and
                                            // on connect the zip starts with the captured copies
                                            // of the parsed values. It has to be registered before
                                            // restart() so that a connect event raised by the
                                            // restart is not missed.
                                            UnZipServiceManager.getInstance().addListener(new ServiceStateListener() {
                                                @Override
                                                public void onDisconnected() {
                                                    UnZipServiceManager.getInstance().removeListener(this);
                                                    if (isFinishing()) {
                                                        return;
                                                    }
                                                }

                                                @Override
                                                public void onConnected() {
                                                    UnZipServiceManager.getInstance().removeListener(this);
                                                    if (isFinishing()) {
                                                        return;
                                                    }
                                                    UnZipServiceManager.getInstance().startZip(zipFile, result[1], result[2], result[4], encMethod, splitSize, storeOnly, curr_files);
                                                }
                                            });
                                            UnZipServiceManager.getInstance().restart();

                                        }
                                    }
                                    // Runs even when there is no scroll parent and nothing was
                                    // started.
                                    restoreFolderState();
                                } else { // run in the foreground with a progress dialog
                                    final File targetFile = zipFile;
                                    ZipProgressDialogEx.showArchiveDialog(FileBrowserActivity.this, getString(R.string.do_archive), zipFile, result[1], result[2], result[4], encMethodOrdinal, splitSizeMB, storeOnly, curr_files, new ResultCallback<Boolean>() {
                                        public void onArchiveFinished(Boolean res) {
                                            // A null or false result skips the message; only a
                                            // file that exists after the run is announced.
                                            if (res != null && res) {
                                                try {
                                                    if (targetFile.exists() && targetFile.isFile()) {
                                                        AdHelper.release();
                                                        AdHelper.showMessage(FileBrowserActivity.this, getString(R.string.msg_created_archive_file), MessageStyle.INFO).show();
                                                    }
                                                } catch (Exception e1) {
                                                    AppLog.logThrowable(e1);
                                                }
                                            }
                                            restoreFolderState();
                                        }

                                        @Override
                                        public void run(Boolean result) {
                                            onArchiveFinished(result);
                                        }
                                    });
                                    // The folder reloads right after the progress dialog is shown.
                                    // onArchiveFinished reloads it again when the dialog reports
                                    // back.
                                    restoreFolderState();
                                }
                            }
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads the start path and browser root extras; a start path that is no readable directory
     * but needs the document API is opened as a SafFile.
     *
     * @return Pair of(startFolder, browserRoot) — either may be null
     */
    private Pair<File, File> resolveStartPaths(Intent intent) {
        String startPathStr = intent.getStringExtra("startpath");
        String browserRootStr = intent.getStringExtra("browserroot");

        File startFolder = null;
        File browserRoot = null;

        // 1) Normal path
        if (StringUtils.isNotEmpty(startPathStr)) {
            startFolder = new File(startPathStr);
            // A start path that is not an existing directory is converted only when it needs the
            // document API. If no document is found, the start folder becomes null; otherwise the
            // plain File is kept even though it does not exist.
            if ((!startFolder.isDirectory() || !startFolder.exists()) && OtgFileUtils.needsDocumentApi(startPathStr)) {
                // 2) External SD card path that is only reachable through the document API
                DocumentFile doc = OtgFileUtils.getExistingDocument(this, startFolder);
                if (doc != null) {
                    startFolder = new SafFile(this, doc.getUri(), true, startFolder.getName());
                } else {
                    startFolder = null;
                }
            }
        }

        // 3) Browser root (keep as File for directory navigation base)
        if (StringUtils.isNotEmpty(browserRootStr)) {
            File f = new File(browserRootStr);
            // The browser root is kept only when it names an existing directory; otherwise it
            // stays null.
            if (f.isDirectory() && f.exists()) {
                browserRoot = f;
            }
        }

        return new Pair<File, File>(startFolder, browserRoot);
    }

    private void runFileAction(final CachedImage item, final SafFile file) {
        new MediaExecChooser().showExecChooser(this, item, file, new ResultCallback<MediaExecChooser.ExecMode>() {
            public void onExecModeChosen(MediaExecChooser.ExecMode mode) {
                if (isFinishing()) {
                    return;
                }
                // Watching stops before every mode, including when the chosen mode matches no
                // branch.
                stopDirectoryWatch();
                if (mode == MediaExecChooser.ExecMode.COPY_AFTER_EXEC) {
                    MarshMallowOtgFileExecTask.start(FileBrowserActivity.this, file, new BiCallback<Boolean, String>() {
                        @Override
                        public void onResult(Boolean b, String outputPath) {
                            handleCopyResult(b, outputPath);
                        }

                        public void handleCopyResult(Boolean b, String outputPath) {
                            // A null result counts as failure, and only TRUE opens the copied file
                            // at outputPath.
                            if (b == null || !b) {
                                return;
                            } else {
                                File f = new File(outputPath);
                                openFileItem(item, f);
                                return;
                            }
                        }
                    });
                } else if (mode == MediaExecChooser.ExecMode.JUST_EXEC) {
                    // The upper four bits of width hold the category. For example, width 0x45 (69)
                    // & 0xf0 gives 64, which takes the video branch. Other categories do nothing
                    // in this mode.
                    int fileCate = item.width & 0xf0;
                    if (fileCate == 64) { // video
                        try {
                            Intent in = new Intent(Intent.ACTION_VIEW);
                            in.setDataAndType(file.getUri(), "video/*");
                            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The viewer is given read access to the document URI, which it would
                            // otherwise be unable to open.
                            in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(in);
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                            if (StringUtils.isNotEmpty(e.getMessage())) {
                                Toasts.showToastDuration(FileBrowserActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                            }
                        }
                    } else if (fileCate == 48) { // audio
                        try {
                            Intent in = new Intent(Intent.ACTION_VIEW);
                            in.setDataAndType(file.getUri(), "audio/*");
                            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(in);
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                            if (StringUtils.isNotEmpty(e.getMessage())) {
                                Toasts.showToastDuration(FileBrowserActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                } else if (mode == MediaExecChooser.ExecMode.STREAMING) {
                    try {
                        // Each streaming request replaces directoryWatcher with a new server, and
                        // the player receives that server's URL instead of the document URI.
                        directoryWatcher = new StreamServer(Environment.getExternalStorageDirectory(), file);
                        int fileCate = item.width & 0xf0;
                        if (fileCate == 64) { // video
                            try {
                                Intent in = new Intent(Intent.ACTION_VIEW);
                                in.setDataAndType(Uri.parse(directoryWatcher.getUrl()), "video/*");
                                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(in);
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                                if (StringUtils.isNotEmpty(e.getMessage())) {
                                    Toasts.showToastDuration(FileBrowserActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                                }
                            }
                        } else if (fileCate == 48) { // audio
                            try {
                                Intent in = new Intent(Intent.ACTION_VIEW);
                                in.setDataAndType(Uri.parse(directoryWatcher.getUrl()), "audio/*");
                                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(in);
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                                if (StringUtils.isNotEmpty(e.getMessage())) {
                                    Toasts.showToastDuration(FileBrowserActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            }

            @Override
            public void run(MediaExecChooser.ExecMode mode) {
                onExecModeChosen(mode);
            }
        });
    }

    private void applyStartPaths(Pair<File, File> paths) {
        File startFolder = paths.first;
        File browserRoot = paths.second;

        // A null entry leaves the current folder or rootFolder2 unchanged.
        if (startFolder != null) {
            navigateToFolder(startFolder, false);
        }
        if (browserRoot != null) {
            rootFolder2 = browserRoot;
        }
    }

    final void restoreFolderState() {

        backPressedOnce = false;
        // focusFilePath is one-shot: the finally clears it even when the file is missing or the
        // lookup throws. It is resolved relative to currentFolder.
        if (focusFilePath != null && focusFilePath.length() > 0) {
            try {
                File focusFile = new File(currentFolder, focusFilePath);
                if (focusFile.exists()) {
                    File parent = focusFile.getParentFile();
                    // When the focus file exists, its parent is reloaded with that file focused,
                    // and the plain reload below is skipped.
                    replaceFileAndRefresh(parent, focusFile, false);
                    return;
                }
            } finally {
                focusFilePath = null;
            }
        }
        processFile(currentFolder, false);
    }

    private static void logErrorMessage(final Throwable t) {
        AppLog.logError("Error", t.getMessage());
    }

    private void showFileMenu(final CachedImage item) {

        showContextMenu2();
        ArrayList<ListItem> items = new ArrayList<ListItem>();

        final String multipleSelectionTxt = getString(R.string.menu_item_multisel);
        int mId = 92;
        BitmapDrawable icon = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.ic_select_mode);
        items.add(new ListItem(multipleSelectionTxt, mId, icon, null));

        items.add(new ListItem(getString(R.string.popup_menitem_copy), 16, null, null));
        items.add(new ListItem(getString(R.string.popup_menitem_move), 17, null, null));

        // Delete and rename are offered only for readable items; item.height 1 marks a file and 2
        // a folder.
        if (item.file.canRead()) {
            items.add(new ListItem(getString(R.string.popup_menitem_delete), 19, null, null));
            items.add(new ListItem(getString(R.string.popup_menitem_rename), 20, null, null));
        }
        items.add(new ListItem(getString(R.string.popup_menitem_detail), 21, null, null));
        if (item.height == 1) { // file
            items.add(new ListItem(getString(R.string.popup_menitem_openas), 22, null, null));
            items.add(new ListItem(getString(R.string.popup_menitem_sendto), 23, null, null));
            items.add(new ListItem(getString(R.string.popup_menitem_sendto_all), 80, null, null));
        }
        items.add(new ListItem(getString(R.string.popup_menitem_createzip), 24, null, null));
        // Extraction is offered for categories 80 and 128 and for width 35. Content view and comic
        // view need one of the listed widths, and 86 gets content view only.
        if (((item.width & 0xf0) == 80) || (item.width & 0xf0) == 128 || item.width == 35) {
            items.add(new ListItem(getString(R.string.popup_menitem_extractzip), 25, null, null));

            if (item.width == 80 || item.width == 85 || item.width == 86 || item.width == 82 || item.width == 92 || item.width == 93 || item.width == 35 || item.width == 81) {
                items.add(new ListItem(getString(R.string.popup_menitem_see_content_zip), 81, null, null));
                if (item.width != 86) {
                    items.add(new ListItem(getString(R.string.popup_menitem_open_comic), 82, null, null));
                }
            }
        }
        if (item.height == 1) { // file
            items.add(new ListItem(getString(R.string.popup_menitem_hexviewer), 30, null, null));
            // Category 16 adds resize and comic view.
            if ((item.width & 0xf0) == 16) {
                items.add(new ListItem(getString(R.string.popup_menitem_imgresize), 31, null, null));
                items.add(new ListItem(getString(R.string.popup_menitem_open_comic), 82, null, null));
            }

            items.add(new ListItem(getString(R.string.fun_text_editor), 87, null, null));
        }

        if (item.height == 2) { // folder
            items.add(new ListItem(getString(R.string.popup_menitem_bookmark), 29, null, null));
            items.add(new ListItem(getString(R.string.popup_menitem_shortcut), 28, null, null));
            ListItem listItem = new ListItem("[" + getString(R.string.file_info_folder) + "]" + " " + getString(R.string.tooltip_media_scan), 88, null, null);
            items.add(listItem);
            BitmapDrawable dr = null;

            // The media-scan toggle is added only for readable folders, and its icon is set only
            // when a .nomedia file already exists there.
            if (item.file.canRead()) {
                File temp = new File(item.file, ".nomedia");
                if (temp.exists()) {
                    dr = (BitmapDrawable) ContextCompat.getDrawable(FileBrowserActivity.this, R.drawable.ic_mediascan_prob_on2);
                }
                listItem = new ListItem(getString(R.string.popup_menitem_prohibitmediascan), 26, dr, null);
                items.add(listItem);
            }
        } else {
            items.add(new ListItem(getString(R.string.popup_menitem_shortcut), 28, null, null));
        }
        // This is a plain prefix test on the absolute path of the external storage directory.
        if (currentFolder != null && currentFolder.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            items.add(new ListItem(getString(R.string.to_hidden_cabinet), 62, null, null));
        }

        contextMenu.setTitleText(item.file.getName());
        BitmapDrawable img = null;
        if (item.height == 1) {
            img = fileIcons.defaultIcon;
        } else if (item.height == 2) {
            img = fileIcons.folderIcon;
        } else {
            img = fileIcons.unknownIcon;
        }

        // The menu is built before this check, but nothing is shown once the activity is
        // finishing.
        if (isFinishing()) {
            return;
        }
        contextMenu.setIcon(img);
        // Only files are passed to setFile; folders and unknown items keep the title and icon
        // alone.
        if (item.height == 1) {
            contextMenu.setFile(item.file);
        }
        contextMenu.setTitleVisible(true);
        contextMenu.updateItems(items);
        contextMenu.setTag(item);
        contextMenu.scrollToTop();
        // A failing show() is logged instead of thrown.
        try {
            contextMenu.show();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * UsbManager에서 리시버 등록하는 부분과 리시버 처리 부분을 구현한다.
     */
    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.hardware.usb.action.USB_STATE");
        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("android.hardware.usb.action.USB_STATE")) {
                    // the connection state is read but not used
                    intent.getExtras().getBoolean("connected");
                } else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                    // The check is repeated inside the Runnable because the activity may start
                    // finishing before the posted code runs.
                    if (isFinishing()) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            try {
                                // The notice appears only once per attachment. The flag stays set
                                // until a detach event clears it, so repeated attach broadcasts
                                // stay silent.
                                if (!cancelRequested.get()) {
                                    cancelRequested.set(true);
                                    AdHelper.release();
                                    AdHelper.showMessage(FileBrowserActivity.this, getString(R.string.msg_usb_storage_is_connected), MessageStyle.INFO).show();
                                }
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                            }
                        }
                    });
                } else if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                    cancelRequested.set(false);
                }
            }
        };
        // Only the USB state, attach and detach actions reach the receiver.
        registerReceiver(usbReceiver, filter);
    }

    private static void logThrowable(Throwable t) {
        AppLog.logThrowable(t);
    }

    private void openFolder(File folder, File selectedFile, boolean useBackground, boolean fromNavigation) {
        // A null folder ends the activity after the toast instead of showing an empty list.
        if (folder == null) {
            Toasts.showResToastDuration(FileBrowserActivity.this, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
            this.finish();
            return;
        }
        backPressedOnce = false;
        // A running load is cancelled first so it cannot fill the list after the folder has
        // changed.
        if (loadingFlag.get()) {
            cancelSearch();
        }
        // filterText must not be null here. Changing folders clears the filter, and the keyboard
        // is hidden only when the filter box is on screen.
        if (filterText.length() > 0) {
            filterText = "";
            if (filterEditText.getVisibility() == View.VISIBLE) {
                filterEditText.setText("");
                KeyboardUtils.hideKeyboardForView(this, filterEditText);
            }
        }
        // In selection mode tab 13 is selected and the folder tree is left untouched.
        if (selectionMode) {
            selectTabIndex(13);
        } else {
            ScrollableTabActivity p = getScrollMainParent();
            if (p != null) {
                p.updateFolderTree(folder, useBackground);
            }
        }
        allSelected = false;
        // fileDataSource is reset only when the folder changes, so reopening the same folder keeps
        // what it holds.
        if (!folder.equals(currentFolder)) {
            fileDataSource.reset();
        }
        // currentFolder must be set before the adapter is built, because the new adapter is
        // created from it.
        currentFolder = folder;
        if (viewMode == 0) { // list view
            // The old adapter's tasks are stopped before it is replaced; viewMode 0 selects the
            // list and any other value the grid.
            if (listAdapter != null) {
                listAdapter.stopTasks(true);
            }
            listAdapter = new FolderListAdapter(this, currentFolder, selectedFile, fromNavigation);
            if (listView != null) {
                listView.setAdapter(listAdapter);
            }
        } else {
            if (gridAdapter != null) {
                gridAdapter.stopTasks(true);
            }
            gridAdapter = new FolderGridAdapter(this, currentFolder, selectedFile, fromNavigation);
            if (gridView != null) {
                gridView.setAdapter(gridAdapter);
            }
        }
        loadFolder(currentFolder);
        hideSearchBar();
    }

}
