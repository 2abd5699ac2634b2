/*
 * Shows one pane of a file browser for a remote SMB share: it lists a remote folder in a list
 * view, moves into subfolders and back up, and opens files either from a local cached copy or by
 * streaming media. Startup runs initViews, then initSession, then showDirectory.
 * showDirectoryInternal replaces the FileListAdapter, and the adapter's constructor starts a
 * ListLoadTask. That task lists and sorts the folder in the background, then publishes the rows
 * and restores the scroll position. Long presses open a context menu dialog whose single shared
 * callback sends each chosen id to openOrDownloadFile, which downloads into the local cache folder
 * if needed before openWithAction dispatches the file. Several pieces of state are shared across
 * these paths: currentDir, the saved scroll position and scroll stack, lastClickTime (used to
 * ignore repeated clicks), and the current contextMenu.
 */
package app.smb.tree;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fc.dialogs.FCContextMenuDialog;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import jcifs.smb.NtlmPasswordAuthentication;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.smb.SmbFileBrowserAct2;
import org.test.flashtest.browser.smb.control.SmbDraggableListViewEx;
import org.test.flashtest.browser.smb.task.OpenFileTask;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.sdcardstatus.ui.custom.DrivePathNavigationView;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUris;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.hex.HexViewerActivity;

import app.bitmapcache.Constants;
import app.bitmapcache.ImageCache;
import app.bitmapcache.ScrollState;
import app.bitmapcache.ViewerSettings;
import app.dialog.DialogHelper;
import app.dialog.ListItem;
import app.filebrowser.copymove.CacheCallback;
import app.iconloader.IconLoader;
import app.imageload.SmbFileItem;
import app.imageload.SmbListTask;
import app.imageload.SmbSession;
import app.settings.AppPaths;
import callback.ResultCallback;
import streaming.MediaServer;
import tasks.TaskThread;
import app.sort.FileSorter;

/**
 * Registers itself with the list view as its file list view and its drop listener, and as the
 * click listener of the path bar. It implements the panel interface used by the hosting activity
 * and its PanelController.
 */
public class FileListView extends SmbFileListView implements View.OnClickListener, CacheCallback {
    private final String logTag = "FileListView2";

    private SmbFileBrowserAct2 activity;
    private PanelController browserCallback;

    private DrivePathNavigationView pathView;
    private ProgressBar progressBar;
    private SmbDraggableListViewEx listView;
    private BitmapDrawable folderIcon;
    private BitmapDrawable upIcon;
    private BitmapDrawable selectedIcon;
    private BitmapDrawable unselectedIcon;
    private LayoutInflater inflater;
    private ColorStateList textColors;
    private ImageView openDirButton;
    private View listBorder;
    public FileListAdapter adapter;
    private AlphaAnimation fadeOut;
    /**
     * Pane index given by the creator. It is passed on as paneMode == 1 to the wrapper's
     * selectItem, handed to downloadFiles, and returned by getPaneIndex.
     */
    private int paneMode;
    /**
     * When true, taps toggle each row's isSelected and rows show check icons. When false, taps
     * open files and folders.
     */
    private boolean selectionMode;
    private SmbFileItem homeDir;
    private SmbFileItem rootDir;
    private SmbFileItem currentDir;
    private boolean loading;
    private FileSorter sorter;
    private int sortMode;
    private boolean sortAscending;
    private boolean groupFolders;
    private boolean keepRemoteOrder;
    private int nameDisplayMode;
    /**
     * Stack of ScrollState values. One is pushed each time the user enters a subfolder and one is
     * popped on the way back up, so the parent list returns to the row the user left.
     */
    private Stack scrollStack;
    private FileIcons iconSet;
    private IconLoader thumbLoader;
    private boolean ready;
    /**
     * Current file filter, selects files viewable in the directory view.
     */
    private VisibleFileFilter fileFilter;
    /**
     * Whether the pane was active at the last setActive call. It is used to start the button fade
     * only when the pane goes from inactive to active.
     */
    private boolean navVisible = false;
    /**
     * First visible row to restore once a listing finishes. A value of -1 means "no saved
     * position" and is shown as row 0.
     */
    private int savedScrollPos = 0;
    /**
     * Pixel offset of the restored row from the list top. It is usually zero or negative when a
     * row is partly scrolled off.
     */
    private int savedScrollTop = 0;
    /**
     * Time of the last accepted click, shared by file taps (1000 ms window) and context menu
     * choices (500 ms window). A menu choice made just after opening a file can therefore be
     * ignored.
     */
    private long lastClickTime = 0;
    private boolean dragDropEnabled;
    /**
     * Media server of the stream in progress, or null. At most one is held here, because a new
     * stream stops the old one first.
     */
    private MediaServer streamServer;
    /**
     * Context menu dialog.
     */
    private FCContextMenuDialog contextMenu;
    private ResultCallback menuCallback;
    /**
     * Holds the menu id of the last open action, with 0 meaning the default open; set at the start
     * of openWithAction.
     */
    private int pendingAction; // for action selected in context menu
    /**
     * Last modified time of the opened local file.
     */
    private long fileLastModified;
    /**
     * Wall-clock time recorded just before a downloaded file is handed to a viewer or another app.
     */
    private long actionStartTime;


    /**
     * All setup happens in initViews. If the SMB session cannot be read, the activity is finished
     * and thumbLoader stays null.
     */
    public FileListView(SmbFileBrowserAct2 act, PanelController browserCallback, int paneMode) {
        this.activity = act;
        this.browserCallback = browserCallback;
        this.paneMode = paneMode;
        initViews(activity);
    }

    /**
     * Shows the popup menu of file actions for the given item.
     *
     * @param item
     */
    private void showItemMenu(SmbFileItem item) {
        createContextMenu();
        ArrayList<ListItem> entries = new ArrayList<ListItem>();

        // Delete, rename and details are offered for every item kind.
        entries.add(new ListItem(activity.getString(R.string.popup_menitem_delete), 19, null, null));
        entries.add(new ListItem(activity.getString(R.string.popup_menitem_rename), 20, null, null));
        entries.add(new ListItem(activity.getString(R.string.popup_menitem_detail), 21, null, null));

        // kind 1: file
        if (item.kind == 1) {
            entries.add(new ListItem(activity.getString(R.string.popup_menitem_openas), 22, null, null));
            entries.add(new ListItem(activity.getString(R.string.popup_menitem_sendto), 23, null, null));
            entries.add(new ListItem(activity.getString(R.string.popup_menitem_sendto_all), 80, null, null));
        }

        // zip extraction menu item
        if ((item.type & 0xf0) == 80 || item.type == 35) {
            entries.add(new ListItem(activity.getString(R.string.popup_menitem_extractzip), 25, null, null));

            if (item.type == 80 || item.type == 85
                    || item.type == 86
                    || item.type == 82 || item.type == 92 || item.type == 93 || item.type == 35
                    || item.type == 81) {
                entries.add(new ListItem(activity.getString(R.string.popup_menitem_see_content_zip), 81, null, null));
                // Type 86 gets the content listing entry but not the comic viewer entry.
                if (item.type != 86) {
                    entries.add(new ListItem(activity.getString(R.string.popup_menitem_open_comic), 82, null, null));
                }
            }
        }

        // add HexViewer menu
        if (item.kind == 1) {
            entries.add(new ListItem(activity.getString(R.string.popup_menitem_hexviewer), 30, null, null));

            // Image types 16 to 31 add resize and comic viewing. Their high nibble is 16, so the
            // archive branch above cannot add id 82 a second time.
            if ((item.type & 0xf0) == 16) {
                entries.add(new ListItem(activity.getString(R.string.popup_menitem_imgresize), 31, null, null));

                entries.add(new ListItem(activity.getString(R.string.popup_menitem_open_comic), 82, null, null));
            }
        }

        // add multi selection menu
        entries.add(new ListItem(activity.getString(R.string.menu_item_multisel), 92, null, null));


        // set dialog title
        contextMenu.setTitleText(item.name);

        // set icon
        Drawable icon = null;
        // The title icon follows the row icon logic: the decoded thumbnail for images when
        // present, then a per-type file icon, the folder icon for kind 2, and the unknown icon
        // otherwise.
        if (item.kind == 1) {
            if ((item.type & 0xf0) == 16) {
                if (item.thumbnail != null) {
                    icon = new BitmapDrawable(item.thumbnail);
                } else {
                    icon = iconSet.imgIcon;
                }
            } else {
                icon = iconSet.getIconDrawable(item.type);
            }
        } else if (item.kind == 2) {
            icon = iconSet.folderIcon;
        } else {
            icon = iconSet.unknownIcon;
        }
        contextMenu.setTitleVisible(true);

        // set dialog content
        contextMenu.setItems(entries);
        // The tag is how the shared callback learns which item the menu was opened for; it reads
        // contextMenu.getTag() when a choice arrives.
        contextMenu.setTag(item);

        contextMenu.scrollToTop();
        contextMenu.show();
        // The dialog draws its own title bar, so the icon goes to its logo view.
        ((ImageView) contextMenu.findViewById(R.id.logo)).setImageDrawable(icon);

    }

    /**
     * All views are looked up by their left-pane ids whatever paneMode is, and the list is marked
     * as the left side.
     */
    private void initViews(Context c) {
        iconSet = FileIcons.create(c);

        Resources res = c.getResources();
        // The casts assume these resources decode to bitmap drawables; the icons are reused for
        // every row.
        folderIcon = (BitmapDrawable) res.getDrawable(R.drawable.fc_folder);
        upIcon = (BitmapDrawable) res.getDrawable(R.drawable.fc_up);
        selectedIcon = (BitmapDrawable) res.getDrawable(R.drawable.fc_select_on);
        unselectedIcon = (BitmapDrawable) res.getDrawable(R.drawable.fc_select_off);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        progressBar = (ProgressBar) activity.findViewById(R.id.left_progress);
        listView = (SmbDraggableListViewEx) activity.findViewById(R.id.left_list);
        pathView = (DrivePathNavigationView) activity.findViewById(R.id.left_dir);
        openDirButton = (ImageView) activity.findViewById(R.id.left_opendir);
        listBorder = activity.findViewById(R.id.left_list_border);
        this.listView.setLeftSide(true);

        // drive path view
        pathView.setDarkMode(true);
        pathView.setTextSize(12f);

        // register listview click event listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView< ? > adapterView, View v, int position, long id) {
                // Forwards taps to onListItemClick, which handles both selection mode and normal
                // mode.
                onListItemClick(listView, v, position, id);
            }
        });
        listView.setFileListview(FileListView.this);
        listView.setDropListener(this);
        // add onclick event listener for drive path view
        pathView.setOnClickListener(this);
        // set whether enable drag and drop or not
        dragDropEnabled = ViewerSettings.getInstance().dragAndDropEnabled;
        listView.setEnableDragAndDrop(dragDropEnabled);

        // The loader is started only after the session and the first listing are set up. On
        // failure the method returns before creating it.
        if (!initSession()) {
            activity.finish();
            return;
        }
        thumbLoader = new IconLoader(activity);
        thumbLoader.start();
    }

    /**
     * Resetting makes the next finished listing start at the top: onPostExecute turns -1 into row
     * 0 with offset 0.
     */
    private void resetScrollPosition() {
        savedScrollPos = -1;
        savedScrollTop = 0;
    }

    /**
     * Records the first visible row and its top edge. For example, row 12 whose view sits at -30
     * px is restored with setSelectionFromTop(12, -30). An empty list has no child, so the offset
     * becomes 0.
     */
    private void saveScrollPosition() {
        savedScrollPos = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        savedScrollTop = (v == null) ? 0 : v.getTop();
    }

    /**
     * Same measurement as saveScrollPosition, but pushed on the stack so several folder levels can
     * each be restored on the way back.
     */
    private void pushScrollPosition() {
        int pos = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        scrollStack.push(new ScrollState(pos, top));
    }

    /**
     * Chooses the FileSorter used by ListLoadTask. Modes 32 to 34 pass the grouping, kept-order
     * and ascending flags through unchanged; initSession always calls it with mode 36.
     */
    private void setSorter(int sortMode, boolean asc, boolean group, boolean keep, boolean dirsFirst) {
        switch (sortMode) {
        case 32:
            sorter = FileSorter.create(32, group, keep, asc);
            break;
        case 33:
            sorter = FileSorter.create(33, group, keep, asc);
            break;
        case 34:
            sorter = FileSorter.create(34, group, keep, asc);
            break;
        case 35:
            // Mode 35 always groups, whatever group says. Mode 36 maps to mode 32 with grouping,
            // kept order and ascending forced. Any other value leaves sorter unchanged.
            sorter = FileSorter.create(35, true, keep, asc);
            break;
        case 36:
            sorter = FileSorter.create(32, true, true, true);
            break;

        default:
            break;
        }
    }

    /**
     * to Stop Streaming
     */
    private void stopStreaming() {
        try {
            if (streamServer != null) {
                streamServer.stop();
                streamServer = null;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * to get Local File Path from Remote File
     *
     * @param item remote file info
     * @return file path if already exist or new file path, or null if the path would lie outside the local folder
     */
    private String getLocalFilePath(SmbFileItem item) {
        // AppPaths.lanDir is the root of the local cache that downloads are mirrored into. It is
        // created on first use.
        File homeDir = new File(AppPaths.lanDir);
        if (!homeDir.exists()) {
            homeDir.mkdirs();
        }

        // A path stored by an earlier download is reused as is.
        String strDestPath = item.localPath;
        if (TextUtils.isEmpty(strDestPath)) {
            String parentUrl = item.parentUrl;
            String strParentDir = "";
            if (parentUrl.startsWith(rootDir.url) && parentUrl.length() > rootDir.url.length()) {
                strParentDir = parentUrl.substring(rootDir.url.length());
            }
            strDestPath = homeDir.getAbsolutePath();
            if (strParentDir.length() > 0) {
                if (strParentDir.startsWith("/")) {
                    strDestPath += strParentDir;
                } else {
                    strDestPath += File.separator + strParentDir;
                }
            }
            // Avoids a doubled or missing separator between the folder part and the file name.
            if (item.name.startsWith("/") || strDestPath.endsWith("/")) {
                strDestPath += item.name;
            } else {
                strDestPath += File.separator + item.name;
            }
        }

        File destFile = new File(strDestPath);
        // The containment check applies only to paths built here, never to a non-empty
        // item.localPath. A built path whose canonical form is not strictly below homeDir, for
        // example a name with ".." segments, makes the method return null. Every caller must
        // handle null.
        if (TextUtils.isEmpty(item.localPath) && !isInsideDir(homeDir, destFile)) {
            return null;
        }
        // Creates any missing cache subfolders so the download task can write the target file
        // directly.
        if (destFile.getParentFile() != null && !destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        }
        return destFile.getAbsolutePath();
    }

    /**
     * Compares canonical paths, which have "." and ".." resolved. Adding a trailing separator
     * stops a sibling such as "/x/lan2/f" from matching the base "/x/lan". The length test
     * excludes the base itself. Any IOException counts as outside.
     */
    private static boolean isInsideDir(File baseDir, File file) {
        try {
            String base = baseDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix) && path.length() > prefix.length();
        } catch (IOException e) {
            AppLog.logThrowable(e);
            return false;
        }
    }

    /**
     * Initialize file list if started session
     */
    private boolean initSession() {
        selectionMode = false;
        loading = false;
        ready = true;
        // The file name display mode is read once and passed to fillItemInfo for each row.
        nameDisplayMode = ViewerSettings.getInstance().fileNameDisplayType;

        // create scroll stack
        scrollStack = new Stack();

        // set sort parameter
        final int sortDefault = 36;
        // Defaults to mode 36, which setSorter turns into mode 32 with grouping, kept remote order
        // and ascending forced.
        sortMode = sortDefault;
        sortAscending = true;
        groupFolders = true;
        keepRemoteOrder = true;

        try {
            // to get smb home path
            String remotePath = SmbSession.getInstance().getUrl();
            NtlmPasswordAuthentication auth = SmbSession.getInstance().getAuth();
            // to set smb home path, smb root path
            homeDir = new SmbFileItem(auth, remotePath, 2, 0, true, remotePath);
            rootDir = new SmbFileItem(auth, remotePath, 2, 0, true, remotePath);
            currentDir = new SmbFileItem(auth, remotePath, 2, 0, true, remotePath);
        } catch (Exception e) {
            AppLog.logThrowable(e);
            if (e.getMessage() != null) {
                Toasts.showToastDuration(activity, e.getMessage(), Toast.LENGTH_SHORT);
            }
            return false;
        }
        // set file filter for dot-files
        fileFilter = new VisibleFileFilter();
        // set Sorter
        setSorter(sortMode, sortAscending, groupFolders, keepRemoteOrder, false);
        // set touch listener
        DirectoryTouchListener directoryTouchListener = new DirectoryTouchListener();
        this.getListView().setOnTouchListener(directoryTouchListener);
        this.getPathView().setOnTouchListener(directoryTouchListener);

        // currentDir itself is shown first, so the equality test in showDirectoryInternal skips
        // thumbLoader. thumbLoader is created only after initSession returns.
        showDirectory(currentDir, null);
        // Border and open-folder button stay hidden until setActive(true) shows them.
        listBorder.setVisibility(View.INVISIBLE);
        openDirButton.setVisibility(View.INVISIBLE);
        // One-second fade. Fill-after keeps the button transparent once the fade ends, while it
        // still counts as visible.
        fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setFillAfter(true);
        fadeOut.setDuration(1000);
        return true;
    }

    /**
     * to open remote file in external application
     *
     * @param item    remote file info
     * @param destPath local file path
     * @param menuId  menu id action (popup menu), 0 for default open
     */
    @SuppressWarnings("deprecation")
    private void openWithAction(final SmbFileItem item, final File destPath, final int menuId) {
        pendingAction = menuId;
        fileLastModified = destPath.lastModified();
        actionStartTime = System.currentTimeMillis();
        if (menuId != 0) {
            switch (menuId) {
            case 64: // Text
                FileIntentUtils.openTextPlain(activity, destPath, false);
                break;
            case 65: // Image
                FileIntentUtils.openImage(activity, destPath, false);
                break;
            case 66: // Audio
                FileIntentUtils.openAudioFile(activity, destPath, false);
                break;
            case 67: // Video
                FileIntentUtils.openVideo(activity, destPath, true);
                break;
            case 31:
                Intent intent = new Intent(activity, ImagePreViewActivity.class);
                intent.putExtra("imagepath", item.localPath);
                activity.startActivity(intent);
                break;
            case 30:
                intent = new Intent(activity, HexViewerActivity.class);
                intent.putExtra("filepath", item.localPath);
                activity.startActivity(intent);
                break;
            case 82:
                intent = new Intent(activity, ComicViewerFastActivity.class);
                intent.putExtra("imagepath", item.localPath);
                activity.startActivity(intent);
                break;
            case 25:
                activity.unzipRemote(item, destPath);
                break;
            case 23:
                activity.sendFile(destPath, false);
                break;
            case 80:
                activity.sendFile(destPath, true);
                break;
            case 81:
                activity.previewRemote(item, destPath);
                break;
            default:
                break;
            }
        }
        // The default open picks a handler by type. Order matters: types 96 and 97 are tested
        // before the (type & 0xf0) == 96 office branch, so they open as plain text while 98 to 111
        // go to the office handler.
        if (menuId == 0) {
            if (item.type == 32) {
                // for swf file
                FileIntentUtils.openFlashFile(activity, destPath, false);
            } else if ((item.type & 0xf0) == 16) {
                // for images
                FileIntentUtils.openImage(activity, destPath, false);
            } else if ((item.type & 0xf0) == 48) {
                // for audios such as mp3
                FileIntentUtils.openAudioFile(activity, destPath, false);
            } else if ((item.type & 0xf0) == 64) {
                // for videos
                FileIntentUtils.openVideo(activity, destPath, false);
            } else if ((item.type & 0xf0) == 80) {
                // for zip
                activity.unzipRemote(item, destPath);
            } else if (item.type == 96 || item.type == 97) {
                FileIntentUtils.openTextPlain(activity, destPath, false);
            } else if ((item.type & 0xf0) == 96) {
                // for MS-office
                FileIntentUtils.openOfficeFile(activity, destPath, item.type, false);
            } else if (item.type == 33) {
                // for pdf
                FileIntentUtils.openPdf(activity, destPath, false);
            } else if (item.type == 35) {
                // for Android Package
                FileIntentUtils.openApkInstaller(activity, destPath, false);
            } else if (item.type == 36) {
                FileIntentUtils.openFile(activity, destPath, false);
            } else if (StringUtils.isNotEmpty(item.fileExtension) && FileIntentUtils.isCodeFile(item.fileExtension)) {
                // for Code file
                if (!ViewerSettings.getInstance().openWithText) {
                    FileIntentUtils.openWithChooser(activity, destPath, false);
                    // With the openWithText setting off, code files go straight to the chooser and
                    // the method ends here.
                    return;
                } else {
                    activity.checkEncoding(destPath);
                }
            } else {
                // for others
                FileIntentUtils.openWithChooser(activity, destPath, false);
            }
        }

        // load small thumbnail
        if ((item.type & 0xf0) == 16 && item.thumbnail == null) {
            try {
                Bitmap bmp = BitmapUtils.decodeSmallThumbnail(activity, destPath.getAbsolutePath());
                if (bmp != null) {
                    item.thumbnail = bmp;
                    refreshAdapter();
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    /**
     * confirm Streaming Play
     *
     * @param item remote file info
     */
    private void confirmStreamingPlay(final SmbFileItem item, final int menuId) {
        DialogHelper.showCancelableDialog(activity, item.name, activity.getString(R.string.msg_do_you_execute_streaming_play), activity.getString(R.string.streaming), new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }

                // Any earlier stream is stopped first, so only the newest server stays referenced.
                stopStreaming();

                try {
                    // Creating the server may throw IOException; its message, if any, is shown in
                    // a long toast and no stream starts.
                    final MediaServer server = new MediaServer();
                    streamServer = server;

                    // setSource runs on a new thread; the view intent is then built and started
                    // back on the UI thread.
                    new Thread() {
                        @Override
                        public void run() {
                            server.setSource(item.smbFile, null);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if ((item.type & 0xf0) == 64) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setDataAndType(Uri.parse(server.getBaseUrl() + FileUris.getShareUri(new File(item.smbFile.getPath()), intent).getEncodedPath()), "video/*");
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            activity.startActivity(intent);
                                        } else if ((item.type & 0xf0) == 48) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setDataAndType(Uri.parse(server.getBaseUrl() + FileUris.getShareUri(new File(item.smbFile.getPath()), intent).getEncodedPath()), "audio/*");
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            activity.startActivity(intent);
                                        }
                                    } catch (ActivityNotFoundException e) {
                                        AppLog.logThrowable(e);
                                    }
                                }
                            });
                        }
                    }.start();

                } catch (IOException e) {
                    if (StringUtils.isNotEmpty(e.getMessage())) {
                        Toasts.showToastDuration(activity, e.getMessage(), Toast.LENGTH_LONG);
                    }
                }
            }
        }, activity.getString(R.string.download_and_play), new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                openOrDownloadFile(item, menuId);
            }
        }, true);

    }


    /**
     * create Context Menu
     */
    private void createContextMenu() {
        if (contextMenu != null) {
            try {
                contextMenu.dismiss();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }

        // if menu selection callback is not registered, create and register callback
        if (menuCallback == null) {
            // The callback is built once and reused by every dialog created here. It always reads
            // the current contextMenu.
            menuCallback = new ResultCallback() {
                public void onResult(Integer result) {
                    // set save scroll position
                    saveScrollPosition();

                    // A null result means the menu closed without a choice.
                    if (result == null) {
                        // no selection
                        contextMenu.clear();
                        return;
                    } else {
                        long menuClicked = System.currentTimeMillis();
                        long elapsedFromLastClick = menuClicked - lastClickTime;
                        // A second choice within 500 ms of the last accepted click is dropped
                        // without clearing the menu.
                        if (elapsedFromLastClick < 500) {
                            return;
                        }
                        lastClickTime = menuClicked;
                        // Routes ids by high nibble. Ids 16 to 31 and 80 to 95 take the item
                        // actions below, for example 25 & 0xf0 = 16 and 92 & 0xf0 = 80. Ids 64 to
                        // 67 from the open-as menu take the media branch, and any other id only
                        // clears the menu.
                        if ((result & 0xf0) == 16 || (result & 0xf0) == 80) {
                            SmbFileItem item = (SmbFileItem) contextMenu.getTag();
                            if (19 == result.intValue()) {
                                activity.confirmDelete(item);
                            } else if (20 == result.intValue()) {
                                activity.renameRemote(item, true, null);
                            } else if (25 == result.intValue()) {
                                openOrDownloadFile(item, result.intValue());
                            } else if (23 == result.intValue()) {
                                openOrDownloadFile(item, result.intValue());
                            } else if (80 == result.intValue()) {
                                openOrDownloadFile(item, result.intValue());
                            } else if (81 == result.intValue()) {
                                openOrDownloadFile(item, result.intValue());
                            } else if (21 == result.intValue()) {
                                activity.showFileInfo(item);
                            } else if (22 == result.intValue()) {
                                contextMenu.clear();
                                showMediaTypeMenu(item);
                                // Returns before the clear below. contextMenu now refers to the
                                // new open-as menu, which must stay filled.
                                return;
                            } else if (30 == result.intValue()) {
                                openOrDownloadFile(item, result.intValue());
                            } else if (31 == result.intValue()) {
                                openOrDownloadFile(item, result.intValue());
                            } else if (82 == result.intValue()) {
                                openOrDownloadFile(item, result.intValue());
                            } else if (92 == result.intValue()) {
                                activity.toggleSelectMode();
                            }
                        } else if ((result & 0xf0) == 64) {
                            // "open as" media type menu
                            SmbFileItem item = (SmbFileItem) contextMenu.getTag();
                            openOrDownloadFile(item, result.intValue());
                        }
                        contextMenu.clear();
                    }
                }

                @Override
                public void run(Object result) {
                    onResult((Integer) result);
                }
            };
        }
        // A new dialog is built on every call, so a menu is never reused after it has been
        // dismissed.
        contextMenu = new FCContextMenuDialog(activity, null, menuCallback);
        contextMenu.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    /**
     * open remote file after downloading to local cache
     *
     * @param item    remote file info
     * @param menuId menu id action (popup menu)
     */
    private void openOrDownloadFile(final SmbFileItem item, final int menuId) {
        String targetFile = getLocalFilePath(item);
        if (targetFile == null) {
            return;
        }
        File destPath = new File(targetFile);
        if (destPath.exists()) {
            // The cached copy counts as complete when item.modified is positive and equals the
            // local file length. For example, both 1048576 opens at once, while 0 always downloads
            // again.
            long remoteFileSize = item.modified;
            if (remoteFileSize > 0 && remoteFileSize == destPath.length()) {
                // check again file path
                if (TextUtils.isEmpty(item.localPath)) {
                    item.localPath = targetFile;
                }
                openWithAction(item, destPath, menuId);
                return;
            }
        }
        // On success the local path is written to localPath before opening. The explicit menu
        // actions in openWithAction read item.localPath, not destPath.
        final File target = new File(targetFile);
        // The callback opens the file only when the task reports true and the target file exists;
        // any other result leaves nothing opened.
        OpenFileTask task = new OpenFileTask(activity, item, target.getAbsolutePath(), -1, new ResultCallback() {
            public void onResult(Boolean result) {
                if (result != null && result && target.exists()) {
                    // check again file path
                    item.localPath = target.getAbsolutePath();
                    openWithAction(item, target, menuId);
                }
            }

            @Override
            public void run(Object result) {
                onResult((Boolean) result);
            }
        });
        task.startTask(new Void[]{null});
    }

    @Override
    public void deselectAll(Context context) {
        if (adapter != null) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
            Toasts.showToastDuration(context, context.getString(R.string.deselect_all), Toast.LENGTH_SHORT);
        }
    }

    /**
     * display directory of the selected path
     *
     * @param dir new path
     */
    public void showDirectory(final SmbFileItem dir, final SmbFileItem sourceDirDeprecated) {
        showDirectoryInternal(dir, sourceDirDeprecated, false);
    }

    @Override
    public void onRangeChanged(int start, int end) {
        if (adapter != null) {
            ArrayList selectedItems = new ArrayList();
            ArrayList currentItems = adapter.getItems();
            if (currentItems != null) {
                for (Object elem : currentItems) {
                    SmbFileItem p = (SmbFileItem) elem;
                    if (p.isSelected) {
                        selectedItems.add(p);
                    }
                }
                int displayedTop = start;
                int displayedBottom = end;
                SmbFileItem firstDisplayed = (SmbFileItem) adapter.getItem(displayedTop);
                SmbFileItem lastDisplayed = (SmbFileItem) adapter.getItem(displayedBottom);
                if (firstDisplayed != null && lastDisplayed != null) {
                    boolean topExist = false;
                    for (int idx = 0; idx < selectedItems.size(); idx++) {
                        if (selectedItems.get(idx) == firstDisplayed) {
                            topExist = true;
                            break;
                        }
                    }
                    if (!topExist) {
                        SmbFileItem top = new SmbFileItem(firstDisplayed.smbFile);
                        top.isSelected = true;
                        selectedItems.add(top);
                    }
                    selectedItems.size();
                }
            }

        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        try {
            SmbFileItem item = (SmbFileItem) adapter.getItem(position);
            if (item != null) {
                if (selectionMode) {
                    // multiple select mode
                    if (item.kind == 2 && item.name.equals("..")) {
                        AppLog.logWtf(logTag, "Proceeding to " + item);
                        if (!scrollStack.isEmpty()) {
                            ScrollState ss = (ScrollState) scrollStack.pop();
                            savedScrollPos = ss.position;
                            savedScrollTop = ss.offset;
                        }
                        showDirectory(item, currentDir);
                    } else if (item.kind == 2 || item.kind == 1) {
                        // In selection mode isSelected serves as the selection mark, toggled per
                        // tap. ".." is handled above and is never marked.
                        item.isSelected = !item.isSelected;
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // single select mode
                    if (adapter != null) adapter.cancelLoading(false);

                    if (item.kind == 2) {
                        AppLog.logWtf(logTag, "Proceeding to " + item);
                        // Entering a subfolder clears the saved position and pushes the current
                        // one, so the child list starts at the top. ".." goes through navigateUp,
                        // which pops the stack.
                        resetScrollPosition();
                        if (item.name.equals("..")) {
                            navigateUp();
                        } else {
                            pushScrollPosition();
                            showDirectory(item, currentDir);
                        }
                    } else {
                        long clicked = System.currentTimeMillis();
                        long elapsedFromLastClick = clicked - lastClickTime;
                        // File taps closer than 1000 ms to the last accepted click are ignored.
                        if (elapsedFromLastClick < 1000) {
                            return;
                        }
                        lastClickTime = clicked;

                        // Audio and video files with a complete cached copy open directly;
                        // otherwise the user chooses between streaming and downloading.
                        if ((item.type & 0xf0) == 48 ||
                                (item.type & 0xf0) == 64) {
                            // for multimedia files, check cache state
                            String targetFile = getLocalFilePath(item);
                            File destPath = targetFile != null ? new File(targetFile) : null;
                            if (destPath != null && destPath.exists()) {
                                // check remote file size
                                long remoteFileSize = item.modified;
                                if (remoteFileSize > 0 && remoteFileSize == destPath.length()) {
                                    openOrDownloadFile(item, 0);
                                    return;
                                }
                            }
                            confirmStreamingPlay(item, 0);
                        } else {
                            openOrDownloadFile(item, 0);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Returns false so the touch still reaches the view for scrolling and clicks.
     */
    class DirectoryTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            browserCallback.onPanelTouched(self());
            return false;
        }
    }

    /**
     * display directory of the selected path
     *
     * @param item new path
     */
    public void showDirectoryInternal(final SmbFileItem item, final SmbFileItem sourceDirDeprecated, final boolean processing) {
        if (item == null) {
            Toasts.showResToastDuration(activity, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
            return;
        }

        browserCallback.setBusy(false);

        loading = false;

        // Switching to a different folder clears the global image cache and the pending thumbnail
        // queue. Redisplaying the same folder, as refresh does, keeps them.
        if (!item.equals(currentDir)) {
            ImageCache.getInstance().clear();
            thumbLoader.clearQueue();
        }
        currentDir = item;

        // cancel loading and create new adapter
        if (adapter != null) adapter.cancelLoading(true);
        adapter = new FileListAdapter(currentDir, sourceDirDeprecated);
        listView.setAdapter(adapter);

        // change drive path text
        DrivePathNavigationView textView = getPathView();
        textView.setText(currentDir.url);

        // Tells the activity's wrapper which folder is now shown, when a wrapper exists.
        if (activity.findWrapper() != null) {
            activity.findWrapper().selectItem(item, rootDir.url, paneMode == 1, processing);
        }

    }

    @Override
    public void showDrivePopup() {
    }

    @Override
    public void refresh() {
        if (currentDir != null) {
            saveScrollPosition();
            showDirectory(currentDir, null);
        }
    }

    @Override
    public void setProgressVisible(boolean isVisible) {
        // GONE rather than INVISIBLE, so the bar takes no space when hidden.
        if (isVisible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public ArrayList getSelectedItems() {
        if (adapter != null) {
            return adapter.getItems();
        }
        return null;
    }

    @Override
    public void onItemLoaded(final int offset) {
        // show context menu
        if (adapter != null) {
            SmbFileItem item = (SmbFileItem) adapter.getItem(offset);
            if (item != null) {
                if (!item.name.equals("..")) {
                    showItemMenu(item);
                }
            }
        }
    }

    /**
     * @return current remote folder
     */
    public SmbFileItem getCurrentDir() {
        return currentDir;
    }

    @Override
    public FileListView self() {
        return this;
    }

    @Override
    public boolean isItemCached(int position) {
        return true;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    @Override
    public void onClear() {
        // Re-enables paging in the wrapper's pager; onRelease disables it.
        if (activity.findWrapper() != null) {
            activity.findWrapper().getViewPager().setPagingEnabled(true);
        }
    }

    @Override
    public String getAbsolutePath() {
        // Returns the remote URL of the shown folder, or "" when none is set.
        if (currentDir != null) {
            return currentDir.url;
        } else {
            return "";
        }
    }

    @Override
    public DrivePathNavigationView getPathView() {
        return pathView;
    }

    @Override
    public String getCurrentPathText() {
        return getAbsolutePath();
    }

    @Override
    public void onRelease() {
        if (activity.findWrapper() != null) {
            activity.findWrapper().getViewPager().setPagingEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        if (pathView == view) {
            showDrivePopup();
        }
    }

    @Override
    public int getPaneIndex() {
        return paneMode;
    }

    @Override
    public SmbDraggableListViewEx getListView() {
        return listView;
    }

    @Override
    public boolean navigateUp() {
        try {
            if (!rootDir.equals(currentDir) && !homeDir.equals(currentDir)) {
                // The reset comes first so an empty stack still leads to the top of the parent
                // list.
                resetScrollPosition();
                if (!(scrollStack.isEmpty())) {
                    ScrollState ss = (ScrollState) scrollStack.pop();
                    savedScrollPos = ss.position;
                    savedScrollTop = ss.offset;
                }
                boolean parentIsRoot = rootDir.url.equals(currentDir.parentUrl);
                NtlmPasswordAuthentication auth = SmbSession.getInstance().getAuth();
                SmbFileItem parentDir = new SmbFileItem(auth, currentDir.parentUrl, 2, 0, parentIsRoot, currentDir.parentUrl);
                showDirectory(parentDir, currentDir);
                return true;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return false;
    }

    @Override
    public void reload() {
        stopStreaming();
        if (thumbLoader != null) {
            thumbLoader.stopLoader(false);
        }
        if (adapter != null) {
            adapter.cancelLoading(false);
        }
    }

    @Override
    public PanelController getPanelController() {
        return browserCallback;
    }

    @Override
    public void selectAll(Context context) {
        // selectAllItems skips the ".." row, so it is never marked.
        if (adapter != null) {
            adapter.selectAllItems();
            adapter.notifyDataSetChanged();
            Toasts.showToastDuration(context, context.getString(R.string.select_all), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void setFocused(boolean hasFocus) {
        // Focus changes both visibility and the border drawable.
        if (hasFocus) {
            listBorder.setVisibility(View.VISIBLE);
            listBorder.setBackgroundResource(R.drawable.fc_listview_focus_border);
        } else {
            listBorder.setVisibility(View.INVISIBLE);
            listBorder.setBackgroundResource(R.drawable.fc_listview_border);
        }
    }

    /**
     * Downloads the selected items, together with the item at pos, into the given local directory.
     */
    public void transferSelection(File targetDir, int pos) {
        if (adapter != null && targetDir.exists() && targetDir.isDirectory()) {
            ArrayList selectedItems = new ArrayList();
            ArrayList currentItems = adapter.getItems();
            if (currentItems != null) {
                for (Object elem : currentItems) {
                    SmbFileItem p = (SmbFileItem) elem;
                    if (p.isSelected) {
                        selectedItems.add(p);
                    }
                }
                SmbFileItem item = (SmbFileItem) adapter.getItem(pos);
                if (item != null) {
                    boolean topExist = false;
                    for (int idx = 0; idx < selectedItems.size(); idx++) {
                        if (selectedItems.get(idx) == item) {
                            topExist = true;
                            break;
                        }
                    }
                    if (!topExist) {
                        SmbFileItem newItem = (SmbFileItem) item.clone();
                        newItem.isSelected = true;
                        newItem.sortIndex = item.sortIndex;
                        newItem.type = item.type;
                        newItem.name = item.name;
                        selectedItems.add(newItem);
                    }
                    if (selectedItems.size() > 0) {
                        activity.downloadFiles(selectedItems, targetDir, paneMode);
                    }
                }
            }

        }
    }

    @Override
    public void setSelectionMode(boolean selection) {
        selectionMode = selection;
        if (!selectionMode) {
            adapter.clearSelection();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the open-as menu with ids 64 to 67. menuCallback sends them through
     * openOrDownloadFile to the text, image, audio and video cases of openWithAction.
     */
    public void showMediaTypeMenu(SmbFileItem item) {
        createContextMenu();
        ArrayList<ListItem> entries = new ArrayList<ListItem>();

        // add Open As text
        entries.add(new ListItem(activity.getString(R.string.popup_menitem_text), 64, null, null));

        // add Open As image
        entries.add(new ListItem(activity.getString(R.string.popup_menitem_image), 65, null, null));

        // add Open As audio
        entries.add(new ListItem(activity.getString(R.string.popup_menitem_audio), 66, null, null));

        // add Open As video
        entries.add(new ListItem(activity.getString(R.string.popup_menitem_video), 67, null, null));

        // set dialog title
        contextMenu.setTitleText(item.name);

        // set dialog content
        contextMenu.setTitleVisible(true);
        contextMenu.setItems(entries);
        contextMenu.setTag(item);
        contextMenu.scrollToTop();
        contextMenu.show();
    }

    @Override
    public void setActive(boolean isActive) {
        if (isActive) {
            pathView.setBorderColor(Color.GREEN);
            listBorder.setVisibility(View.VISIBLE);
            openDirButton.setVisibility(View.VISIBLE);

            if (!navVisible) {
                openDirButton.clearAnimation();
                if (fadeOut != null) {
                    openDirButton.startAnimation(fadeOut);
                }
            }
        } else {
            pathView.clearBorder();
            listBorder.setVisibility(View.INVISIBLE);
            openDirButton.setVisibility(View.INVISIBLE);
            openDirButton.clearAnimation();
        }
        navVisible = isActive;
    }

    @Override
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            adapter.setDirty(true);
        }
    }

    public void onClose() {
        stopStreaming();
    }

    /**
     * FileFilter that rejects names starting with a dot.
     */
    class VisibleFileFilter implements FileFilter {
        public VisibleFileFilter() {
        }

        @Override
        public boolean accept(File pathname) {
            String name = pathname.getName();
            return (name == null || name.length() < 1 || name.charAt(0) != '.');
        }
    }

    /**
     * Adapter for one folder. Its constructor starts the listing, so rows arrive later in
     * ListLoadTask.onPostExecute, placed after the optional ".." row.
     */
    private class FileListAdapter extends BaseFileAdapter {
        private int loadIndex;
        private int highlightColor;

        public FileListAdapter(SmbFileItem path, SmbFileItem sourceDir) {
            if (sourceDir != null) {
                // The ".." row is added before the listing starts, so it stays first once the
                // fetched rows are appended.
                parentIsFile = sourceDir.kind == 1 ? true : false;
            }
            stopped = false;
            // 150 is only the starting capacity; the lists grow as needed.
            items = new ArrayList<SmbFileItem>(150);
            loadedItems = new ArrayList<SmbFileItem>(150);
            itemsCache = new ArrayList(150);
            loadIndex = 0;
            AppLog.logWtf(logTag, paneMode + "->showDirectory( " + path + " )");
            this.directory = path;
            this.previousDir = sourceDir;
            // For a non-folder item no listing starts and the progress bar is hidden, leaving an
            // empty list.
            if (directory.kind != 2) {
                AppLog.logTrace(logTag, "Attempted traversing to non-directory path: " + path);
                setProgressVisible(false);
                return;
            }

            // Every folder except the root gets a ".." row that points to its parent URL, if that
            // URL is known. If creating it fails, the list simply has no ".." row.
            if (!rootDir.equals(directory)) {
                try {
                    if (!TextUtils.isEmpty(directory.parentUrl)) {
                        NtlmPasswordAuthentication auth = SmbSession.getInstance().getAuth();
                        items.add(new SmbFileItem(auth, directory.parentUrl, 2, 0, true, directory.parentUrl, ".."));
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }

            // Orange used for the names of selected rows while selection mode is on.
            highlightColor = Color.parseColor("#fda226");
            loadTask = new ListLoadTask(listView, this, true);
            loadTask.startTask(new Void[]{null});
        }

        /**
         * Marks the adapter as stopped and cancels its task. With clearAll, thumbnails are
         * released and all three lists are cleared on a new thread. The dirty flag makes the next
         * getCount redraw.
         */
        public void cancelLoading(boolean clearAll) {
            stopped = true;
            if (loadTask != null) {
                loadTask.stopTask();
            }
            if (clearAll) {
                new Thread() {
                    @Override
                    public void run() {
                        for (int i = 0; i < items.size(); i++) {
                            SmbFileItem item = items.get(i);
                            if (item.thumbnail != null) {
                                item.thumbnail = null;
                            }
                        }
                        items.clear();
                        loadedItems.clear();
                        itemsCache.clear();
                    }
                }.start();
            }
            setDirty(true);
        }

        public ArrayList getItems() {
            return items;
        }

        public void selectAllItems() {
            // Marks every row except ".." as selected; the caller redraws.
            for (SmbFileItem elem : items) {
                if (elem.kind == 2 && elem.name.equals("..")) {
                    continue;
                }
                elem.isSelected = true;
            }
        }

        public void clearSelection() {
            for (SmbFileItem elem : items) {
                elem.isSelected = false;
            }
        }

        @Override
        public int getCount() {
            if (dirty.get()) {
                dirty.set(false);
                notifyDataSetChanged();
            }
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null instead of throwing; every caller in this class
            // checks for null.
            if (items != null && items.size() > position && position >= 0) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            View view;
            // New rows are inflated and their child views are cached in a holder; recycled rows
            // reuse the holder stored in their tag.
            if (convertView == null) {
                // Create a new view if this is one of the first 'page' of
                // rows.
                view = (ViewGroup) inflater.inflate(R.layout.fc_main_list_item, parent, false);
                holder = new ItemViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.row_image);
                holder.topLabel = (TextView) view.findViewById(R.id.top_view);
                holder.bottomLabel = (TextView) view.findViewById(R.id.bottom_view);
                holder.checkIcon = (ImageView) view.findViewById(R.id.checkIv);

                // The default text colors are taken once from the first inflated row and used to
                // undo the selection highlight on reused rows.
                if (textColors == null) {
                    textColors = holder.topLabel.getTextColors();
                }
                // Cache some views so we can re-use them later without have
                // to search the tree again.
                view.setTag(holder);
            } else {
                // a view has been given to us to re-use
                view = (RelativeLayout) convertView;
                holder = (ItemViewHolder) convertView.getTag();
            }

            SmbFileItem item = (SmbFileItem) getItem(position);
            if (item != null) {
                item.position = position;
                if (!item.infoFilled) {
                    // Item details are filled only while item.infoFilled is false.
                    FileUtils2.fillItemInfo(activity, item, true, nameDisplayMode);
                }
                // Background priority: a marked row uses the selection color, a drop target is
                // gray, and otherwise any background is removed so a reused row does not keep an
                // old one.
                if (item.isMarked) {
                    view.setBackgroundColor(backgroundColor);
                } else {
                    if (item.isDropTarget) {
                        view.setBackgroundColor(Color.GRAY);
                    } else {
                        if (view.getBackground() != null) {
                            view.setBackgroundDrawable(null);
                        }
                    }
                }
                String topLabel = item.name;
                holder.topLabel.setText(topLabel);
                // set color according selection mode
                if (textColors != null) {
                    if (selectionMode && item.isSelected) {
                        holder.topLabel.setTextColor(highlightColor);
                    } else {
                        holder.topLabel.setTextColor(textColors);
                    }
                }
                // The icon's tag holds the row position, which can differ from the item's once the
                // view is reused.
                holder.icon.setTag(Integer.valueOf(position));
                if (item.kind == 1) {
                    if ((item.type & 0xf0) == 16) {
                        // for image, set icon
                        if (item.thumbnail != null) {
                            holder.icon.setImageBitmap(item.thumbnail);
                        } else {
                            // Shows a placeholder and queues the item for the thumbnail loader.
                            // The weak reference lets a reused or discarded view be collected even
                            // while the request is pending.
                            holder.icon.setImageDrawable(iconSet.imgIcon);
                            // set view for callback to load thumbnail
                            item.iconViewRef = new WeakReference<ImageView>(holder.icon);
                            thumbLoader.enqueue(item);
                        }
                    } else if ((item.type & 0xf0) == 48) {
                        // for audio, set icon
                        if (item.thumbnail != null) {
                            holder.icon.setImageBitmap(item.thumbnail);
                        } else {
                            holder.icon.setImageDrawable(iconSet.audioIcon);
                            // set view for callback to load thumbnail
                            item.iconViewRef = new WeakReference<ImageView>(holder.icon);
                            thumbLoader.enqueue(item);
                        }
                    } else if (item.type == 35) {
                        // for apk, set icon
                        if (item.drawable != null) {
                            holder.icon.setImageDrawable(item.drawable);
                        } else {
                            holder.icon.setImageDrawable(iconSet.apkIcon);
                        }
                    } else {
                        // Other file types get their static icon from the icon set for the type.
                        iconSet.showIcon(holder.icon, item.type);
                    }
                    holder.bottomLabel.setText(item.dateText);
                    holder.bottomLabel.setVisibility(View.VISIBLE);

                } else if (item.kind == 2) {
                    if (item.name.equals("..")) {
                        holder.icon.setImageDrawable(upIcon);
                        holder.bottomLabel.setText("");
                        holder.bottomLabel.setVisibility(View.VISIBLE);
                    } else {
                        holder.icon.setImageDrawable(folderIcon);
                        holder.bottomLabel.setText(item.dateText);
                        holder.bottomLabel.setVisibility(View.VISIBLE);
                        // A folder with isSelectedAll gets a gold name color. This is applied
                        // after the selection color and replaces it.
                        if (item.isSelectedAll) {
                            holder.topLabel.setTextColor(0xffc0aa2c);
                        }
                    }
                } else {
                    holder.icon.setImageDrawable(iconSet.unknownIcon);
                    holder.bottomLabel.setVisibility(View.INVISIBLE);
                }

                // set selected icon when setting selection mode
                if (selectionMode && !item.isRoot) {
                    holder.checkIcon.setVisibility(View.VISIBLE);
                    if (item.isSelected) {
                        holder.checkIcon.setImageDrawable(selectedIcon);
                    } else {
                        holder.checkIcon.setImageDrawable(unselectedIcon);
                    }
                } else { // cancel selection mode
                    holder.checkIcon.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    /**
     * State shared by the folder adapters: the shown folder, the loading lists, the running task
     * and the dirty flag that getCount reads.
     */
    private abstract class BaseFileAdapter extends BaseAdapter {
        protected SmbFileItem directory;
        protected SmbFileItem previousDir;
        protected ArrayList<SmbFileItem> items;
        protected ArrayList<SmbFileItem> loadedItems;
        protected ArrayList itemsCache;
        protected ListLoadTask loadTask;
        protected boolean parentIsFile;
        protected boolean stopped;
        protected int backgroundColor = Constants.selectionColor;
        /**
         * Atomic flag set by setDirty and cleared in getCount.
         */
        protected AtomicBoolean dirty = new AtomicBoolean(false);

        public void setDirty(boolean dirty) {
            this.dirty.set(dirty);
        }
    }

    /**
     * Loads one folder listing. stopTask sets the task's own cancelled flag, which doInBackground
     * checks between steps, and onPostExecute checks both that flag and isCancelled.
     */
    private class ListLoadTask extends CommonTask< Void, Object, Void> {
        FileListView.BaseFileAdapter adapter;
        ListView listView;
        boolean cancelled;
        boolean restoreScroll;

        public ListLoadTask(ListView listView, FileListView.BaseFileAdapter adapter, boolean restoreScroll) {
            this.listView = listView;
            this.adapter = adapter;
            this.restoreScroll = restoreScroll;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar appears before the listing starts and is hidden again in
            // onPostExecute or onCancelled.
            setProgressVisible(true);
        }

        @Override
        protected void onCancelled() {
            setProgressVisible(false);
            super.onCancelled();
        }

        // cancel task
        public void stopTask() {
            // The flag keeps a second stopTask from cancelling the task again.
            if (!cancelled) {
                cancel(false);
                cancelled = true;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                SmbListTask task = new SmbListTask(adapter.directory, true, false, false);
                TaskThread.getInstance().enqueue(task);
                if (1 != task.get()) {
                    return null;
                }

                if (cancelled) return null;

                SmbFileItem[] fetchedFiles = task.files;
                if (fetchedFiles != null && fetchedFiles.length > 0) {
                    // sort the fetched files with the current sorter
                    sorter.sort(fetchedFiles);

                    if (cancelled) return null;

                    // add to loadedItems arraylist
                    for (int i = 0; i < fetchedFiles.length; i++) {
                        adapter.loadedItems.add(fetchedFiles[i]);
                    }
                }
            } catch (Exception e) {
                // Any exception marks the task cancelled, so onPostExecute shows nothing.
                cancelled = true;
                AppLog.logThrowable(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void r) {
            setProgressVisible(false);
            if (!cancelled && !isCancelled()) {
                // when loading wasn't cancelled, show the loaded items
                adapter.items.addAll(adapter.loadedItems);
                adapter.notifyDataSetChanged();
                adapter.setDirty(true);
                if (restoreScroll) {
                    // A saved position of -1 becomes row 0. For example, after resetScrollPosition
                    // the list opens at row 0, offset 0.
                    listView.setSelectionFromTop( savedScrollPos >= 0 ? savedScrollPos : 0, savedScrollTop);
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the delayed restore once the activity is closing.
                            if (activity.isFinishing()) return;
                            // restore result list scroll position when returning from other list
                            listView.setSelectionFromTop(savedScrollPos >= 0 ? savedScrollPos : 0, savedScrollTop);
                        }
                    }, 100L);
                }

                AppLog.logDebug(logTag, "[move] mOldScrollPos=" + savedScrollPos + ",mOldListTop=" + (-savedScrollTop));
            }
        }
    }

    /*
     * View holder for smb item
     */
    class ItemViewHolder {
        private ImageView icon;
        private TextView topLabel;
        private TextView bottomLabel;
        private ImageView checkIcon;
    }

}
