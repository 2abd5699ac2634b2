package org.test.flashtest.browser;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import callback.BiCallback;
import callback.ResultCallback;
import app.click.DebouncedClickListener;
import app.dialog.CopyTypeDialog;
import app.dialog.DialogHelper;
import app.filebrowser.copymove.CacheCallback;
import app.filebrowser.copymove.CachedImage;
import app.filesort.FileSortDao;
import app.filesort.SortDialog;
import listener.ChoiceCallback;
import app.otg.SafFile;
import app.settings.AppPaths;
import app.bitmapcache.ViewerSettings;
import app.file.ExternalStorage;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.bookmark.ShortcutActivity;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.UnZipBrowserDialog;
import org.test.flashtest.browser.dialog.UnZipProgressDialogEx;
import org.test.flashtest.browser.filebrowser.FolderAdapter;
import org.test.flashtest.browser.filebrowser.FolderGridAdapter;
import org.test.flashtest.browser.filebrowser.FolderListAdapter;
import org.test.flashtest.serviceback.ServiceStateListener;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.serviceback.UnZipWorkingMgrDialog;
import org.test.flashtest.systeminfo.SystemInfoAct;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.tutorial.zipfileguide.HelpUseGuideAct;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.NotificationPermission;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.hex.HexViewerActivity;

import uk.co.deanwild.materialshowcaseview.f_2;
import uk.co.deanwild.materialshowcaseview.j_2;

public class FileBrowserActivity extends ScrollKeepActivity implements View.OnClickListener, DebouncedClickListener.OnSafeClickListener, CacheCallback, SwipeRefreshLayout.OnRefreshListener {
    private ProgressDialog progressDialog;
    private f_2 showcaseView;
    private long lastActionTime = 0L;
    private boolean isLoading;
    private boolean isLongPressed = false;
    public boolean isSelectionMode;
    public boolean selectionMode;
    public int sortMode;
    private boolean pendingRefresh;
    private boolean groupByType;
    private boolean folderNameAscend = false;
    private boolean folderNameNaturalSort = false;
    private ContextMenuDialog contextMenu;
    public FolderListAdapter listAdapter;
    public FolderGridAdapter gridAdapter;
    public int savedPosition;
    public SwipeRefreshLayout swipeRefreshLayout;
    public File rootFolder2;
    public File currentFolder;
    public FileSortDao positionTracker;

    /**
     * This opens the sort dialog for the current folder, so currentFolder must be non-null. Both
     * the result and cancel callbacks restore the folder state.
     */
    public void refreshFolderSettings() {
        new SortDialog(this, this.currentFolder.getAbsolutePath(),
                new BiCallback() {   //boolean refresh, Integer[] values
                    @Override
                    public void accept(Object v1, Object v2) {
                        // The dialog is expected to pass a Boolean and an Integer[]. Other types
                        // throw ClassCastException here.
                        Boolean refresh = (Boolean) v1;
                        Integer[] values = (Integer[]) v2;
                        this.onResult(refresh, values);
                    }


                    public void onResult(Boolean refresh, Integer[] values) {
                        // The result can arrive after the activity has gone. Nothing is applied
                        // then.
                        if (ActivityUtils.isActivityGone(FileBrowserActivity.this)) return;
                        // savedPosition is taken from positionTracker before either path restores
                        // the folder, so the restore uses the count from this moment.
                        if (positionTracker != null)
                            savedPosition = positionTracker.count();
                        // A true refresh skips the settings entirely and only restores the folder.
                        // A null or false refresh reads the 8 values first.
                        if (refresh == null || !refresh) {
                            if (values == null)
                                return;
                            // The array must hold exactly 8 entries, in the same order as the
                            // applySortOption parameters. Any other length returns before
                            // restoreFolderState, so nothing is reapplied or restored.
                            if (values.length != 8)
                                return;

                            sortMode = values[0].intValue();
                            pendingRefresh = values[1].intValue() == 1;
                            isSelectionMode = values[2].intValue() == 1;
                            isLoading = values[3].intValue() == 1;
                            groupByType = values[4].intValue() == 1;
                            isLongPressed = values[5].intValue() == 1;
                            folderNameAscend = values[6].intValue() == 1;
                            folderNameNaturalSort = values[7].intValue() == 1;

                            applySortOption(sortMode, pendingRefresh, isSelectionMode, isLoading, groupByType, isLongPressed, folderNameAscend, folderNameNaturalSort, true);
                        }
                        restoreFolderState();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        if (positionTracker != null)
                            savedPosition = positionTracker.count();
                        restoreFolderState();
                    }
                }).showDialog();
    }

    /**
     * Names starting with '.' are rejected, for example .nomedia. An empty name is accepted.
     */
    public static class NonHiddenFileFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            String name = pathname.getName();
            if (name == null || name.length() < 1)
                return true;
            return name.charAt(0) != '.';
        }

    }

    /**
     * viewMode 0 reads the list adapter and any other value reads the grid adapter. A missing
     * adapter yields a new empty list rather than null.
     */
    public ArrayList getSelectedItems() {

        ArrayList list = new ArrayList();
        if (viewMode == 0) {
            FolderAdapter aa = listAdapter;
            if (aa != null)
                list = aa.getSelectedItems();
        } else {
            FolderAdapter aa = gridAdapter;
            if (aa != null)
                list = aa.getSelectedItems();
        }
        return list;

    }

    public void handleMenuAction(Integer viewID, CachedImage cachedImageObj) {
        saveScrollPosition();
        // A null id means the menu closed without a choice. The menu is reset and no action is
        // taken.
        if (viewID == null) {
            if (contextMenu != null) {
                contextMenu.reset();
                contextMenu = null;
            }
            return;
        }
        // Actions within 500 ms of the last accepted one are dropped. lastActionTime moves only
        // when an action is accepted. A null viewID returns earlier and never starts the window,
        // while saveScrollPosition still runs for every call.
        long now = System.currentTimeMillis();
        if (now - lastActionTime < 500) {
            // 500ms 이내 중복 클릭 무시
            return;
        }
        lastActionTime = now;
        // Menu ids are grouped by their high nibble. 0x10 (16 to 31) and 0x50 (80 to 95) act on
        // the single item passed in, 0x30 (48 to 63) acts on the selection, and 0x40 (64 to 79)
        // opens the item as a given type. For example, 81 is 0x51 and lands in the 0x50 group, and
        // 62 is 0x3E and lands in the 0x30 group. A new id must sit in the group whose branch
        // handles it, or it falls through to the context menu reset only.
        if ((viewID & 0xf0) == 0x10 || (viewID & 0xf0) == 0x50) {
            if (19 == viewID) {
                // If any item in the current adapter has loading set (the flag the 92 branch sets
                // before onSelectionChanged), the whole selection goes through delete
                // confirmation. Otherwise only the tapped item does.
                boolean shouldConfirmDeleteAll = false;
                if (viewMode == 0) {
                    for (Object fti : listAdapter.items) {
                        if (((CachedImage) fti).loading) {
                            shouldConfirmDeleteAll = true;
                            break;
                        }
                    }
                } else {
                    for (Object fti : gridAdapter.items) {
                        if (((CachedImage) fti).loading) {
                            shouldConfirmDeleteAll = true;
                            break;
                        }
                    }
                }
                if (shouldConfirmDeleteAll) {
                    this.confirmDeleteSelection(cachedImageObj);
                    return;
                } else {
                    this.confirmDeleteItem(cachedImageObj);
                }
            } else if (20 == viewID) {
                showRenameDialog(cachedImageObj, true, null);
            } else if (25 == viewID) {
                unzipItem(cachedImageObj);
            } else if (23 == viewID) {
                this.sendSelectedFiles(cachedImageObj, false);
            } else if (80 == viewID) {
                this.sendSelectedFiles(cachedImageObj, true);
            } else if (81 == viewID) {
                previewItem(cachedImageObj);
            } else if (24 == viewID) {
                this.createZip(cachedImageObj);
            } else if (16 == viewID) {
                if (ViewerSettings.getInstance().columns == 0) {
                    // The chooser result mirrors the columns setting. A choice of 2 takes the same
                    // path as columns == 2, any other value takes the default path, and null (no
                    // choice) does nothing.
                    new CopyTypeDialog().showCopyTypeDialog(this, this.getString(R.string.popup_menitem_copy), new ChoiceCallback() {
                        @Override
                        public void accept(Object result) {
                            this.onChoice((Integer) result);
                        }

                        public void onChoice(Integer maxFileCount) {
                            // The choice can arrive after the activity is closing, so nothing
                            // starts then.
                            if (isFinishing()) return;
                            if (maxFileCount != null) {
                                if (maxFileCount == 2) {
                                    reloadItem(cachedImageObj);
                                } else {
                                    copyItem(cachedImageObj);
                                }
                            }
                        }
                    });
                } else if (ViewerSettings.getInstance().columns == 2) {
                    this.reloadItem(cachedImageObj);
                } else {
                    this.copyItem(cachedImageObj);
                }
            } else if (85 == viewID) {
            } else if (17 == viewID) {
                // The move guide opens instead of the move while both the setting is off and the
                // marker file is missing. The move is not resumed afterwards, so the user has to
                // choose it again.
                if (!ViewerSettings.getInstance().showPageNumber && !new File(AppPaths.zipperRootDir, ".moveExplain").exists()) {
                    Intent intent = new Intent(this, HelpUseGuideAct.class);
                    intent.putExtra("intent_help_type", 2);
                    startActivityForResult(intent, 1);
                    return;
                }
                if (ViewerSettings.getInstance().columns == 0) {
                    new CopyTypeDialog().showCopyTypeDialog(this, this.getString(R.string.popup_menitem_move), new ChoiceCallback() {
                        @Override
                        public void accept(Object result) {
                            this.onChoice((Integer) result);
                        }

                        public void onChoice(Integer maxFileCount) {
                            if (isFinishing()) return;
                            if (maxFileCount != null) {
                                if (maxFileCount == 2) {
                                    openItemMenu(cachedImageObj);
                                } else {
                                    moveItem(cachedImageObj);
                                }
                            }
                        }
                    });
                } else if (ViewerSettings.getInstance().columns == 2) {
                    this.openItemMenu(cachedImageObj);
                } else {
                    this.moveItem(cachedImageObj);
                }
            } else if (86 == viewID) {
            } else if (21 == viewID) {
                showDetail(cachedImageObj);
            } else if (22 == viewID) {
                // The menu is reset here because the return below skips the reset at the end of
                // the method.
                if (contextMenu != null) {
                    contextMenu.reset();
                    contextMenu = null;
                }
                this.openWith(cachedImageObj);
                return;
            } else if (30 == viewID) {
                // The hex viewer reads the path from "filepath", while the comic viewer below
                // reads "imagepath".
                Intent intent = new Intent(this, HexViewerActivity.class);
                intent.putExtra("filepath", cachedImageObj.absolutePath);
                this.startActivity(intent);
            } else if (31 == viewID) {
                FileBrowserActivity.this.openImagePreview(cachedImageObj);
            } else if (82 == viewID) {
                Intent intent = new Intent(this, ComicViewerFastActivity.class);
                intent.putExtra("imagepath", cachedImageObj.absolutePath);
                this.startActivity(intent);
            } else if (28 == viewID) {
                // Only items with height 1 or 2 get a shortcut. createShortcutIntent fills slot 0
                // of the one-element array when a pinned shortcut can be used. When the slot stays
                // null, the returned intent is sent as the launcher install broadcast instead.
                if (cachedImageObj.height == 2 || cachedImageObj.height == 1) {
                    ShortcutActivity.ShortcutData[] shortcutDataArray = new ShortcutActivity.ShortcutData[1];
                    Intent intent = ShortcutActivity.createShortcutIntent(this, cachedImageObj, this.rootFolder2.getAbsolutePath(), shortcutDataArray);
                    ShortcutActivity.ShortcutData shortcutData = shortcutDataArray[0];
                    if (shortcutData != null) {
                        ShortcutActivity.addPinShortcut(this, shortcutData.label, shortcutData.icon, shortcutData.filePath, shortcutData.intent);
                        return;
                    } else {
                        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                        this.sendBroadcast(intent);
                    }
                }
            } else if (29 == viewID) {
                if (cachedImageObj.height == 2) {
                    this.showInputDialog(cachedImageObj.absolutePath, cachedImageObj.name);
                }
            } else if (26 == viewID) {
                // This toggles a .nomedia file in a folder item (height 2). The rotation counter
                // follows it: it goes up on create and down on delete, never below 0. The adapter
                // is refreshed only when no exception was thrown.
                if (cachedImageObj.height == 2) {
                    try {
                        if ((new File(cachedImageObj.file, ".nomedia")).exists()) {
                            FileIntentUtils.deleteNoMediaFile(cachedImageObj.file);
                            // The guard keeps the counter from going below 0 when the marker
                            // existed but the count was already 0.
                            if (cachedImageObj.rotation > 0)
                                cachedImageObj.rotation--;
                            showMediaScanDialog(cachedImageObj.file, true);
                        } else {
                            FileIntentUtils.createNoMediaFile(cachedImageObj.file);
                            cachedImageObj.rotation++;
                            showMediaScanDialog(cachedImageObj.file, false);
                        }
                        if (viewMode == 0) {
                            BaseAdapter aa = this.listAdapter;
                            if (aa != null)
                                aa.notifyDataSetChanged();

                        } else {
                            BaseAdapter aa = this.gridAdapter;
                            if (aa != null)
                                aa.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            } else if (88 == viewID) {
                if (cachedImageObj.height == 2) {
                    try {
                        confirmMediaScanFolder(cachedImageObj.file);

                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            } else if (87 == viewID) {
                openTextEditor(cachedImageObj.file);
            } else if (92 == viewID) {
                selectTabIndex(13);
                // The item is marked only in selection mode and only when it still exists as a
                // file or directory. The tab switch happens regardless.
                if (selectionMode && (cachedImageObj.file.isFile() || cachedImageObj.file.isDirectory())) {
                    cachedImageObj.loading = true;
                    onSelectionChanged();
                    if (viewMode == 0) {
                        listAdapter.notifyDataSetChanged();
                    } else {
                        gridAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else if ((viewID & 0xf0) == 0x20) {
        } else if ((viewID & 0xf0) == 0x30) {
            if (48 == viewID) {
                if (ViewerSettings.getInstance().columns == 0) {
                    new CopyTypeDialog().showCopyTypeDialog(this, this.getString(R.string.popup_menitem_copy), new ChoiceCallback() {
                        @Override
                        public void accept(Object result) {
                            this.onChoice((Integer) result);
                        }

                        public void onChoice(Integer maxFileCount) {
                            if (isFinishing()) return;
                            if (maxFileCount != null) {
                                if (maxFileCount == 2) {
                                    reloadItem(null);
                                } else {
                                    copyItem(null);
                                }
                            }
                        }
                    });
                } else if (ViewerSettings.getInstance().columns == 2) {
                    this.reloadItem(null);
                } else {
                    this.copyItem(null);
                }
            } else if (49 == viewID) {
                if (!ViewerSettings.getInstance().showPageNumber) {
                    Intent intent = new Intent(this, HelpUseGuideAct.class);
                    intent.putExtra("intent_help_type", 2);
                    startActivityForResult(intent, 1);
                    return;
                }
                if (ViewerSettings.getInstance().columns == 0) {
                    new CopyTypeDialog().showCopyTypeDialog(this, this.getString(R.string.popup_menitem_move), new ChoiceCallback() {
                        @Override
                        public void accept(Object result) {
                            this.onChoice((Integer) result);
                        }

                        public void onChoice(Integer maxFileCount) {
                            if (isFinishing()) return;
                            if (maxFileCount != null) {
                                if (maxFileCount == 2) {
                                    openItemMenu(null);
                                } else {
                                    moveItem(null);
                                }
                            }
                        }
                    });
                } else if (ViewerSettings.getInstance().columns == 2) {
                    this.openItemMenu(null);
                } else {
                    this.moveItem(null);
                }
            } else if (50 == viewID) {
            } else if (51 == viewID) {
                this.confirmDeleteSelection(null);
            } else if (53 == viewID) {
                this.createZip(null);
            } else if (52 == viewID) {
                this.toggleSelectAll();
            } else if (54 == viewID) {
                this.batchRenameSelected();
            } else if (58 == viewID) {
                this.batchRenameSelected2();

            } else if (56 == viewID) {
                unzipSelected();
            } else if (55 == viewID) {
                showFilterDialog();
            } else if (60 == viewID) {
                this.sendSelectedFiles(null, true);
            } else if (61 == viewID) {
                this.sendSelectedFiles(null, false);
            } else if (57 == viewID) {
                renameSelectedItems();
            } else if (59 == viewID) {
                showDetailForSelection();
            } else if (62 == viewID) {
                // Unlike the other selection actions, this one receives the tapped item rather
                // than null.
                moveToHiddenZone(cachedImageObj);
            }
        } else if ((viewID & 0xf0) == 0x40) {
            if (64 == viewID) {
                // The 0x40 actions dereference cachedImageObj, so they need a non-null item.
                FileIntentUtils.openTextFile(this, cachedImageObj.file, true);
            } else if (65 == viewID) {
                FileIntentUtils.openImage(this, cachedImageObj.file, true);
            } else if (66 == viewID) {
                FileIntentUtils.openAudioFile(this, cachedImageObj.file, true);
            } else if (67 == viewID) {
                FileIntentUtils.openVideo(this, cachedImageObj.file, true);
            }
        }

        // Every path that does not return early drops the context menu, so the next long press
        // builds a new one.
        if (contextMenu != null) {
            contextMenu.reset();
            contextMenu = null;
        }

    }

    /**
     * The fields are reset even when the activity is gone, but the toast, apply and restore happen
     * only while it is alive. The argument order must match the applySortOption parameters.
     */
    public void resetSortSettings() {

        sortMode = 0x24;
        pendingRefresh = true;
        isSelectionMode = true;
        isLoading = true;
        groupByType = false;
        isLongPressed = false;
        folderNameAscend = false;
        folderNameNaturalSort = false;
        if (ActivityUtils.isActivityAlive(this)) {
            Toasts.showToastDuration(this, getString(R.string.popup_menitem_sort_default), 0);
            applySortOption(sortMode, pendingRefresh, isSelectionMode, isLoading, groupByType, isLongPressed, folderNameAscend, folderNameNaturalSort, true);
            restoreFolderState();
        }

    }

    public void copyItem(CachedImage item) {
        startCopyMove(item, true);
    }


    /**
     * The field is cleared, so repeated calls after the first do nothing.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    public boolean isSelectMode() {
        return this.selectionMode;
    }


    public void moveItem(CachedImage item) {
        startCopyMove(item, false);
    }


    public void showSystemInfo() {
        Toasts.showResToastDuration(this, R.string.startpage_systeminfo, 1);
        Intent intent = new Intent(this, SystemInfoAct.class);
        startActivity(intent);
    }

    public void unzipItem(CachedImage item) {

        // A true result stops here before any check or dialog, so the extraction has to be started
        // again.
        if (NotificationPermission.requestNotificationPermission(this))
            return;


        // A SafFile folder gets an error alert and no extraction.
        if (FileBrowserActivity.this.currentFolder != null && FileBrowserActivity.this.currentFolder instanceof SafFile) {
            //압축풀기 실패. 마시멜로 이상 usb에서는 압축을 풀 수 없다.
            DialogHelper.showAlertDialogByResource(
                    FileBrowserActivity.this, R.string.app_name, R.string.error_extract_file_write_error_on_otg_marshmallow, null);
            return;
        }

        // Items failing these checks are handed to an external app chooser instead of the
        // extraction dialog.
        if (ViewerSettings.getInstance().showInfo && FileIntentUtils.shouldHandleKey(item.width)) {
            // The guide is shown once per marker file. Returning here means the dialog is not
            // opened this time.
            if (ViewerSettings.getInstance().isKorean && !ViewerSettings.getInstance().hideStatus && !new File(AppPaths.zipperRootDir, ".unzipExplain").exists()) {
                Intent intent = new Intent(this, HelpUseGuideAct.class);
                intent.putExtra("intent_help_type", 1);
                startActivityForResult(intent, 1);
                return;
            }
            // The charset names come from the resource array in its order, and the saved encoding
            // is passed as the current choice.
            ArrayList<String> charsetList = new ArrayList<String>();
            String[] charsets = this.getResources().getStringArray(R.array.ftpencoding);
            for (int ii = 0; ii < charsets.length; ii++) {
                charsetList.add(charsets[ii]);
            }
            String selectedCharset = ViewerSettings.getInstance().encoding;
            UnZipBrowserDialog dialog = UnZipBrowserDialog.createAndShowDialog(
                    this,
                    String.format(this.getString(R.string.explorer_select_target_folder), this.getString(R.string.unzip)),
                    this.currentFolder.getAbsolutePath(),
                    4,
                    item.file,
                    charsetList,
                    selectedCharset,
                    item.width,
                    new ResultCallback() {
                        @Override
                        public void run(Object value) {
                            this.run((String[]) value);
                        }

                        public void run(final String[] result) {
                            if (result == null)
                                return;
                            if (result.length == 1) {//preview
                                previewItem(item);
                                return;
                            }
                            // Result layout: result[0] is the destination folder path, result[1]
                            // is the charset passed to the extraction, and result[2] is the
                            // service flag. A single-entry array means preview instead. Anything
                            // shorter than 3 entries is otherwise ignored.
                            if (result.length < 3) return;
                            File destFolder = new File(result[0]);
                            // On SDK 21 and later this condition always passes. The exists,
                            // directory and write checks on the destination only decide the
                            // outcome below that level.
                            if ((destFolder.exists() && destFolder.isDirectory() && destFolder.canWrite()) || Build.VERSION.SDK_INT >= 21 || ExternalStorage.isInExternalSd(FileBrowserActivity.this, destFolder.getAbsolutePath())) {
                                // success

                                // the background service is always used
                                result[2] = "true";
                                final boolean isUnzipService = "true".equals(result[2]);

                                if (isUnzipService && UnZipServiceManager.getInstance() != null) {
                                    // background job
                                    if (getScrollMainParent() == null) return;
                                    if (UnZipServiceManager.getInstance().isConnected()) {
                                        UnZipServiceManager.getInstance().unzipFile(item.file, destFolder, item.width, result[1]);
                                    } else {
                                        // The listener removes itself on both connect and
                                        // disconnect, so it fires at most once per extraction. It
                                        // is registered before restart() so a connect that happens
                                        // during the restart is not missed. item, destFolder and
                                        // result[1] are captured for the deferred call.
                                        UnZipServiceManager.getInstance().addListener(
                                                new ServiceStateListener() {
                                                    @Override
                                                    public void onDisconnected() {
                                                        UnZipServiceManager.getInstance().removeListener(this);
                                                        if (isFinishing())
                                                            return;
                                                    }

                                                    @Override
                                                    public void onConnected() {
                                                        UnZipServiceManager.getInstance().removeListener(this);
                                                        if (isFinishing())
                                                            return;

                                                        UnZipServiceManager.getInstance().unzipFile(item.file, destFolder, item.width, result[1]);
                                                    }
                                                }
                                        );
                                        UnZipServiceManager.getInstance().restart();
                                    }

                                    // show dialog
                                    Intent intent = new Intent(FileBrowserActivity.this, UnZipWorkingMgrDialog.class);
                                    FileBrowserActivity.this.startActivity(intent);
                                } else {
                                    UnZipProgressDialogEx.prepareAndShow(
                                            FileBrowserActivity.this,
                                            FileBrowserActivity.this.getString(R.string.unzip),
                                            item.file,
                                            destFolder,
                                            item.width,
                                            result[1],
                                            false,
                                            new ResultCallback() {

                                                @Override
                                                public void run(Object value) {
                                                    this.onResult((Boolean) value);
                                                }

                                                public void onResult(Boolean isUnzipSuccess) {
                                                    // On success the scroll position is pushed before
                                                    // the destination folder opens, so it can be
                                                    // returned to. A null or false result stays in the
                                                    // current folder and restores its position.
                                                    if (isUnzipSuccess != null && isUnzipSuccess) {
                                                        FileBrowserActivity.this.pushScrollPosition();
                                                        final File actualDirFile = new File(result[0]);
                                                        if (actualDirFile.exists() && actualDirFile.isDirectory()) {
                                                            FileBrowserActivity.this.processFile(actualDirFile, false);
                                                        }
                                                    } else {
                                                        saveScrollPosition();
                                                        restoreFolderState();
                                                    }
                                                }
                                            }
                                    );

                                }
                            } else {
                                //fail
                                Toasts.showToastDuration(FileBrowserActivity.this, FileBrowserActivity.this.getString(R.string.msg_cannot_write_selectfolder), 0);
                            }
                        }
                    }
            );
            // The showcase is built only for items with width 80 and only when the dialog was
            // created. Any guard returning early just skips the showcase; the dialog is already
            // showing.
            if (dialog != null && item.width == 80) {
                if (FileIntentUtils.isLollipopOrLater() && !f_2.i(FileBrowserActivity.this, "SHOWCASE_UNZIP_BROWSER_DIALOG")) {
                    // Only one showcase is kept in showcaseView at a time.
                    if (showcaseView != null)
                        return;
                    if (f_2.g(FileBrowserActivity.this, AppPaths.checkDir, ".unzipTutorial", "SHOWCASE_UNZIP_BROWSER_DIALOG"))
                        return;
                    final View createFolder = dialog.findViewById(R.id.createFolder);
                    final View charset = dialog.findViewById(R.id.spinner);
                    // Both target views must exist, or no showcase is built.
                    if (createFolder != null && charset != null) {
                        //showcaseview
                        j_2 config = new j_2();
                        config.k(300L);
                        config.j(ColorUtil.getAccentColor(FileBrowserActivity.this));
                        this.showcaseView = new f_2(FileBrowserActivity.this, dialog, "SHOWCASE_UNZIP_BROWSER_DIALOG");
                        this.showcaseView.j(config);
                        showcaseView.f(createFolder, "", String.format("\"%s\"\n%s",
                                        FileBrowserActivity.this.getString(R.string.explorer_create_folder),
                                        FileBrowserActivity.this.getString(R.string.unzip_createfolder_explain))
                                , FileBrowserActivity.this.getString(R.string.ok), FileBrowserActivity.this.getString(R.string.stop).toUpperCase(), true);

                        showcaseView.f(charset, "", String.format("\"%s\"\n%s",
                                        FileBrowserActivity.this.getString(R.string.character_set),
                                        FileBrowserActivity.this.getString(R.string.unzip_charset_explain))
                                , FileBrowserActivity.this.getString(R.string.ok), FileBrowserActivity.this.getString(R.string.stop).toUpperCase(), true);

                        showcaseView.o();

                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Only ACTION_DOWN is checked, so one press is not handled twice.
                                // While showcaseView is held and h() is false, the press is
                                // consumed and the field cleared. Otherwise false lets the dialog
                                // handle back as usual.
                                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                                    if (showcaseView != null && !showcaseView.h()) {
                                        showcaseView.p();
                                        showcaseView = null;
                                        return true;
                                    }
                                }
                                return false;
                            }
                        });
                    }
                }

            }
        } else {
            FileIntentUtils.openWithChooser(this, item.file, false);
        }

    }


    /**
     * The stored scroll position is cleared before openFolder runs.
     */
    public void replaceFileAndRefresh(File crr, File ss, boolean withAnimation) {
        resetScrollPosition();
        openFolder(crr, ss, withAnimation, false);
    }


    /**
     * Both horizontal paging and pull-to-refresh are turned off. The tab parent may be absent, but
     * swipeRefreshLayout must already be set.
     */
    @Override
    public void onRelease() {
        ScrollableTabActivity st = this.getScrollMainParent();
        if (st != null)
            st.getViewPager().setPagingEnabled(false);
        this.swipeRefreshLayout.setEnabled(false);

    }

}
