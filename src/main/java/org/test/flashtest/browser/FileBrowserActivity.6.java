package org.test.flashtest.browser;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.archive2.ZipHeaderReader;

import callback.PairResultCallback;
import callback.ResultCallback;

import app.dialog.DialogHelper;
import app.dialog.RenameDialog;

import dragselect.DragSelectTouchListener;

import app.filebrowser.copymove.CacheCallback;
import app.filebrowser.copymove.CachedImage;
import fileitem.SelectionActionBar;

import components.NamedFile;

import pelmelix.activities.SetupPasswordActivity;
import pelmelix.dialog.MoveToHiddenZoneProgressDialog2;

import hiddenzone.ConfirmMoveDialog;

import app.image.ImageLoader;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import lock.PasswordStore;

import net.lingala.zip4j.exception.ZipException;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.custom.BottomMenuBar;
import org.test.flashtest.browser.dialog.AlzPreviewDialog;
import org.test.flashtest.browser.dialog.DetailedSelectDialog;
import org.test.flashtest.browser.dialog.OpenAsDialog;
import org.test.flashtest.browser.dialog.SevenZipPreviewDialog;
import org.test.flashtest.browser.dialog.Zip4jPreviewDialog;
import org.test.flashtest.browser.dialog.hjsplit.FileJoinDialog;
import org.test.flashtest.browser.filebrowser.ExeFileExecuteTask;
import org.test.flashtest.browser.filebrowser.FolderGridAdapter;
import org.test.flashtest.browser.filebrowser.FolderListAdapter;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.NotificationPermission;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

import app.bitmapcache.ViewerSettings;

import app.filelist.task.FileSorter;

public class FileBrowserActivity extends ScrollKeepActivity implements View.OnClickListener,
        DragSelectTouchListener.Listener, CacheCallback, SwipeRefreshLayout.OnRefreshListener {
    public String launchFilePath;
    public boolean isSearchMode;
    public boolean selectionMode;
    private boolean allSelected;
    ArrayList<String> selectedPaths;
    private View commandLayout;
    public SwipeRefreshLayout swipeRefreshLayout;
    ViewGroup copyInfoBar;
    private ExeFileExecuteTask exeExecuteTask;
    public BottomMenuBar bottomMenuBar;
    public FolderListAdapter listAdapter;
    public FolderGridAdapter gridAdapter;
    public FileSorter fileOpsController;
    private boolean isHeaderVisible = true;
    int folderCount;
    private MotionEvent lastTouchEvent;
    public ImageLoader fileDataSource;
    private String filterType;
    private String extensionFilterEnabled;
    private String extensionFilter1;
    private String extensionFilter2;
    private String extensionFilter3;

    // 이름이 '.'으로 시작하는 숨김 파일을 제외한다
    public static class NonHiddenFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            String fname = file.getName();
            // Empty names are kept, and the length check must come before charAt(0). Only names
            // starting with '.' are rejected.
            return (fname == null || fname.length() < 1) || (fname.charAt(0) != '.');
        }
    }

    // 각 타입별 핸들링
    protected void onItemAction(CachedImage item, File file, View view) {
        // Dispatch is by item.width. Masking with 0xf0 groups a range, e.g. 16..31 for 16 and
        // 64..79 for 64. Exact codes such as 33, 35 and 36 fall in the 32..47 range, which has no
        // group branch, so each is tested on its own.
        if (item.width == 32) {
            FileIntentUtils.openFlashFile(this, file, true);
        } else if ((item.width & 0xf0) == 16) {
            if (isSearchMode) {
                isSearchMode = false;
                FileIntentUtils.openImageDirect(this, file, fileOpsController, false);
            }
            else {
                FileIntentUtils.openImageWithTransition(getScrollMainParent(), file, this.fileOpsController, true, view);
            }
        }
        else if ((item.width & 0xf0) == 48) {
            FileIntentUtils.openAudioFile(this, file, true);
        }
        else if ((item.width & 0xf0) == 64) {
            FileIntentUtils.openVideo(this, file, true);
        }
        else if ((item.width & 0xf0) == 80 || item.width == 128) {
            unzipItem(item);
        }
        else if (item.width == 96 || item.width == 97) {
            if (isSearchMode) {
                isSearchMode = false;
                FileIntentUtils.openTextPlain(this, file, false);
            } else {
                FileIntentUtils.openTextFile(this, file, true);
            }
        }
        else if ((item.width & 0xf0) == 96) {
            // From search results this type opens nothing; the only effect is that search mode is
            // cleared.
            if (isSearchMode) {
                isSearchMode = false;
                return;
            }
            FileIntentUtils.openOfficeFile(this, file, item.width, true);
        }
        else if (item.width == 33) {
            FileIntentUtils.openPdf(this, file, true);
        }
        else if (item.width == 35) {
            // Any failure while reading the stored event is only logged, so the installer still
            // opens.
            try {
                if (lastTouchEvent != null) {
                    // The flag is set when the touch passed through another window drawn on top.
                    // The toast warns that the install tap may not work. The installer is opened
                    // either way.
                    if ((lastTouchEvent.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
                        Toasts.showResToastDuration(FileBrowserActivity.this, R.string.msg_clicking_install_not_work_when_using_screenfilter, 1);
                    }
                    // Clearing the stored event keeps an old touch from triggering the warning on
                    // a later install.
                    lastTouchEvent = null;
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            FileIntentUtils.openApkInstaller(this, file, false);
        }
        else if (item.width == 36) {
            if (isSearchMode) {
                isSearchMode = false;
                FileIntentUtils.openTextPlain(this, file, false);
            } else {
                FileIntentUtils.openFile(this, file, false);
            }
        }
        else if (item.width == 113) {
            // 분할 파일의 두 번째 조각(.002)이 있는지 확인
            String fileName = file.getName();
            int dotId = fileName.lastIndexOf('.');
            final String secondFileName;
            // With no dot after the first character, no second-part name is built, so the join
            // dialog is not offered.
            if (dotId > 0) {
                secondFileName = fileName.substring(0, dotId) + ".002";
            }
            else {
                secondFileName = "";
            }
            File secondFile = new File(file.getParentFile(), secondFileName);
            if (!file.exists() || !file.isFile() || !secondFile.exists() || !secondFile.isFile()) {
                if (isSearchMode) {
                    isSearchMode = false;
                    openWith(item);
                } else {
                    FileIntentUtils.openWithChooser(this, file, false);
                }
            } else {
                new FileJoinDialog(this, file, new PairResultCallback<Boolean, File>() {
                    @Override
                    public void run(Boolean b2, File p1) {
                        try {
                            if (p1 != null && p1.isFile()) {
                                // Only a true flag records the joined file name in launchFilePath.
                                // The scroll position is saved before the reload so the list
                                // returns to the same place.
                                if (b2 != null && b2) {
                                    launchFilePath = p1.getName();
                                }
                                saveScrollPosition();
                                restoreFolderState();
                            }
                        }
                        catch (Exception e2) {
                            AppLog.logThrowable(e2);
                        }
                    }
                }).show();
            }
        }
        else if (item.width == 144) {
            // Any earlier executable task is stopped before the new one starts, so at most one
            // runs from here.
            if (exeExecuteTask != null) {
                exeExecuteTask.stopTask();
            }
            exeExecuteTask = new ExeFileExecuteTask(FileBrowserActivity.this, item);
            exeExecuteTask.startTask(new Void[]{null});
        }
        else if (FileIntentUtils.isCodeFile(item.tag)) {
            // With the cover setting off, code files skip the encoding check and go to a chooser.
            // In search mode they go to the in-app open-as dialog.
            if (!ViewerSettings.getInstance().showCover) {
                if (isSearchMode) {
                    isSearchMode = false;
                    openWith(item);
                } else {
                    FileIntentUtils.openWithChooser(this, file, true);
                }
                return;
            }
            checkEncoding(file);
        }
        else {
            if (isSearchMode) {
                isSearchMode = false;
                showOpenAsDialog(item, true);
            }
            else {
                FileIntentUtils.openWithChooser(this, file, false);
            }
        }
    }

    public void openItemMenu(CachedImage item) {
        showSelectionBar(item, false);
    }

    @Override
    public void onClear() {
        // viewpager 요소의 swipe 설정을 on으로 설정
        ScrollableTabActivity activity = getScrollMainParent();
        // Paging and pull-to-refresh are enabled again when a selection is cleared. With no
        // ScrollMain ancestor, only the refresh layout is changed.
        if (activity != null) {
            activity.getViewPager().setPagingEnabled(true);
        }
        // refresh layout의 swipe 설정을 on으로 설정
        swipeRefreshLayout.setEnabled(true);
    }

    public void moveToHiddenZone(CachedImage item) {
        // A true result means permission is being requested, so the move stops here and the user
        // must start it again.
        if (NotificationPermission.requestNotificationPermission(this)) return;
        ArrayList<String> paths = getSelectedFiles();
        if (item != null) {
            // The long-pressed item is added to the selection at most once.
            if (!paths.contains(item.absolutePath)) {
                paths.add(item.absolutePath);
            }
        }

        if (paths.size() == 0) {
            Toasts.showToastDuration(FileBrowserActivity.this, getString(R.string.msg_noselect_file), 0);
            return;
        }

        // 숨김 보관함 비밀번호가 없으면 먼저 설정하도록 안내한다
        if (!PasswordStore.getInstance().hasPassword()) {
            DialogHelper.showConfirmDialog(this, getString(R.string.hidden_cabinet),
                    String.format(getString(R.string.hidden_zone_require_pincode), getString(R.string.hidden_cabinet)), new ResultCallback() {
                        @Override
                        public void run(Object result) {
                            if (isFinishing()) return;
                            startActivityForResult(new Intent(FileBrowserActivity.this, SetupPasswordActivity.class), 200);
                        }
                    });
            return;
        }

        StringBuilder msg = new StringBuilder();
        final File[] ff = new File[paths.size()];

        for (int index = 0; index < paths.size(); index++) {
            ff[index] = new File(paths.get(index));
            // The confirmation lists at most five names, one per line, then "..." when there are
            // more. For example, 7 files give 5 lines plus "...". All files are still moved.
            if (index < 5) {
                if (msg.length() > 0) {
                    msg.append("\n");
                }
                msg.append("· " + ff[index].getName());
            }
        }
        if (ff.length > 5) {
            msg.append("...");
        }

        new ConfirmMoveDialog().show(this, msg.toString(), new ResultCallback<Boolean>() {
            @Override
            public void run(Boolean result) {
                if (result != null && result) {
                    MoveToHiddenZoneProgressDialog2.createAndShow(FileBrowserActivity.this, getString(R.string.to_hidden_cabinet), ff, new ResultCallback<Boolean>() {
                        @Override
                        public void run(Boolean done) {
                            // The folder is reloaded whatever the done value is.
                            restoreFolderState();
                        }
                    });
                }
            }
        });
    }

    public void openWith(CachedImage item) {
        showOpenAsDialog(item, false);
    }

    public void showOpenAsDialog(CachedImage item, boolean usingEtc) {
        final String[] mainItemStrs;
        if (usingEtc) {
            mainItemStrs = new String[] {
                    getString(R.string.popup_menitem_text)
                    , getString(R.string.popup_menitem_image)
                    , getString(R.string.popup_menitem_audio)
                    , getString(R.string.popup_menitem_video)
                    , getString(R.string.popup_menitem_etc_type)};
        } else {
            mainItemStrs = new String[] {
                    getString(R.string.popup_menitem_text)
                    , getString(R.string.popup_menitem_image)
                    , getString(R.string.popup_menitem_audio)
                    , getString(R.string.popup_menitem_video)
            };
        }
        // Menu positions map to the switch cases. Case 4 can only come back when usingEtc added
        // the fifth entry.
        OpenAsDialog.createAndShow(this, "", mainItemStrs, item, -1, new ResultCallback<Integer>() {
            @Override
            public void run(Integer menuId) {
                // A null choice or a finishing activity opens nothing.
                if (menuId == null || isFinishing()) return;
                switch (menuId) {
                    default:
                        break;
                    case 0: // 텍스트
                        FileIntentUtils.openTextFile(FileBrowserActivity.this, item.file, true);
                        break;
                    case 1: // 이미지
                        FileIntentUtils.openImage(FileBrowserActivity.this, item.file, true);
                        break;
                    case 2: // 오디오
                        FileIntentUtils.openAudioFile(FileBrowserActivity.this, item.file, true);
                        break;
                    case 3: // 비디오
                        FileIntentUtils.openVideo(FileBrowserActivity.this, item.file, true);
                        break;
                    case 4: // 기타
                        FileIntentUtils.openWithChooser(FileBrowserActivity.this, item.file, false);
                        break;
                }
            }
        }, new ResultCallback<Boolean>() {
            @Override
            public void run(Boolean result) {
                if (isFinishing()) return;
                selectTabIndex(14);
            }
        });
    }

    public void processSelectionFirst() {
        try {
            // An empty selection hides the copy bar and stops before the check runs.
            if (selectedPaths.size() == 0) {
                Toasts.showToastDuration(FileBrowserActivity.this, getString(R.string.msg_noselect_file), 0);
                copyInfoBar.setVisibility(View.GONE);
                return;
            }
            // Setup failures are caught below. The result and any error during the check go to the
            // matching handler methods.
            r6.e.p(FileBrowserActivity.this::hasSelectedInCurrentDir)
                    .y(g7.a_2.b()).r(q6.b_2.c())
                    .v(result -> onFirstSelectionChecked(this, (Boolean) result),
                            error -> onFirstSelectionFailed(this, (Throwable) error));
        }
        catch (Exception e) {
            AppLog.logThrowable(e);
            if (e.getMessage() != null) {
                Toasts.showToastDuration(this, e.getMessage(), 1);
            }
        }
    }

    public void processSelectionSecond() {
        try {
            if (selectedPaths.size() == 0) {
                Toasts.showToastDuration(FileBrowserActivity.this, getString(R.string.msg_noselect_file), 0);
                copyInfoBar.setVisibility(View.GONE);
                return;
            }
            r6.e.p(FileBrowserActivity.this::checkSelectedInCurrentDir)
                    .y(g7.a_2.b()).r(q6.b_2.c())
                    .v(result -> onSecondSelectionChecked(this, (Boolean) result),
                            error -> onSecondSelectionFailed(this, (Throwable) error));
        }
        catch (Exception e) {
            AppLog.logThrowable(e);
            if (e.getMessage() != null) {
                Toasts.showToastDuration(this, e.getMessage(), 1);
            }
        }
    }

    public void refreshAfterChange() {
        // The data source is reset before the reload so no old entries are reused, and the scroll
        // position is saved first.
        fileDataSource.reset();
        saveScrollPosition();
        restoreFolderState();
    }

    public void showRenameDialog(CachedImage cachedImage, boolean isFolder, Runnable callback) {
        String title = getString(R.string.title_rename);
        final String enterNewNameText = getString(R.string.msg_enter_new_name);
        final String msgWarningText = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");

        // The dialog treats the item as a folder unless its file is a regular file. A null file or
        // any exception also counts as a folder. The isFolder argument goes only to
        // FileExistsCheckTask.
        boolean isFolder2 = true;
        try {
            File file = cachedImage.file;
            if (file != null && file.isFile()) {
                isFolder2 = false;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
            isFolder2 = true;
        }

        new RenameDialog().show(this, title, enterNewNameText, cachedImage.name, msgWarningText, isFolder2, new FileExistsCheckTask(FileBrowserActivity.this, cachedImage, isFolder, callback));
    }

    public void renameSelectedItems() {
        final ArrayList<CachedImage> list = new ArrayList<>();
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (CachedImage item : listAdapter.items) {
                    // Here item.loading acts as the selected flag; toggleMultiSelect sets it on
                    // the long-clicked item. Only readable items with height 1 or 2 are renamed.
                    if (!item.loading) continue;
                    if ((item.height != 1 && item.height != 2) || !item.file.canRead()) continue;
                    list.add(item);
                }
            }
        }
        else {
            if (gridAdapter != null) {
                for (CachedImage item : gridAdapter.items) {
                    if (!item.loading) continue;
                    if ((item.height != 1 && item.height != 2) || !item.file.canRead()) continue;
                    list.add(item);
                }
            }
        }
        if (list.size() == 0) {
            Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), 0);
            return ;
        }

        // One rename dialog opens per item, last entry first. Only that first-opened dialog
        // carries the callback that reloads the folder.
        for (int i=list.size()-1; i >= 0; i--) {
            CachedImage cachedImage = list.get(i);
            if (i == list.size()-1) {
                showRenameDialog(cachedImage, false, new Runnable() {
                    @Override
                    public void run() {
                        restoreFolderState();
                    }
                });
            }
            else {
                showRenameDialog(cachedImage, false, null);
            }
        }
    }

    public void previewItem(CachedImage item) {
        File file = new File(item.absolutePath);
        // A NamedFile is kept as is, not rebuilt from absolutePath.
        if (item.file != null && item.file instanceof NamedFile) {
            file = item.file;
        }
        // Widths not handled in-app return without any preview.
        if (!FileIntentUtils.isHandledBySelf(item.width)) return;
        if (item.width == 80
                || item.width == 93
                || item.width == 35
                || item.width == 81
                || item.width == 94
                || item.width == 88
                || item.width == 87
        ) {
            String encoding = ViewerSettings.getInstance().encoding;
            // These three widths always preview with UTF-8, ignoring the viewer encoding setting.
            if (item.width == 35 || item.width == 81 || item.width == 94) {
                encoding = "UTF-8";
            }
            if (item.width == 80) {
                // For width 80 a sibling ".z01" marks a possible split archive, e.g. "/a/b.zip"
                // becomes "/a/b.z01". Only when the header also reports split does the Zip4j
                // preview replace the 7-Zip one.
                int id = item.absolutePath.lastIndexOf(".");
                if (id != -1 && item.absolutePath.length() > id) {
                    // 분할 ZIP(.z01)인 경우
                    String extension = item.absolutePath.substring(0, id) + ".z01";
                    File tfile = new File(extension);
                    if (tfile.exists()) {
                        ZipHeaderReader headerReader = new ZipHeaderReader(item.file);
                        try {
                            if (headerReader.isSplitArchive()) {
                                Zip4jPreviewDialog.show(FileBrowserActivity.this, file.getName(), file, item.width, encoding, new ResultCallback<Boolean>() {
                                    @Override
                                    public void run(Boolean result) {
                                    }
                                });
                                return ;
                            }
                        } catch (ZipException e) {
                            AppLog.logThrowable(e);
                        }
                    }
                }
            }
            SevenZipPreviewDialog.showArchiveDialog(this, file.getName(), file, item.width, encoding, new ResultCallback<Boolean>() {
                @Override
                public void run(Boolean ok) {
                    // Only an explicit false from the 7-Zip preview triggers the Zip4j retry, and
                    // only for widths 80 and 94. A null result does nothing.
                    if (item.width == 80) {
                        if (ok != null && !ok) {
                            File file1 = new File(item.absolutePath);
                            String encoding1 = ViewerSettings.getInstance().encoding;
                            if (file1.length() >= Integer.MIN_VALUE) {
                                Zip4jPreviewDialog.show(FileBrowserActivity.this, file1.getName(), file1, item.width, encoding1, new ResultCallback<Boolean>() {
                                    @Override
                                    public void run(Boolean result) {
                                    }
                                });
                            }
                        }
                    } else if (item.width == 94) {
                        if (ok != null && !ok) {
                            File file1 = new File(item.absolutePath);
                            Zip4jPreviewDialog.show(FileBrowserActivity.this, file1.getName(), file1, item.width, "UTF-8", new ResultCallback<Boolean>() {
                                @Override
                                public void run(Boolean result) {
                                }
                            });
                        }
                    }
                }
            });
        }
        else if (item.width == 85) {
            AlzPreviewDialog.showPreview(this, file.getName(), file, new ResultCallback<Boolean>() {
                @Override
                public void run(Boolean result) {
                }
            });
        }
        else if (item.width == 86 || item.width == 82 || item.width == 92 || item.width == 128) {
            SevenZipPreviewDialog.showArchiveDialog(this, file.getName(), file, item.width, "", new ResultCallback<Boolean>() {
                @Override
                public void run(Boolean result) {
                }
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent rc) {
        // The latest event is kept for the obscured-window check when an APK is opened.
        lastTouchEvent = rc;
        try {
            return super.dispatchTouchEvent(rc);
        }
        catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return false;
    }

    public boolean selectTabIndex(int idx) {
        boolean selected = false;
        // Returns false when there is no ScrollMain ancestor to select the toolbar item on.
        ScrollableTabActivity activity = getScrollMainParent();
        if (activity != null) {
            activity.selectToolbarItem(idx);
            selected = true;
        }
        return selected;
    }

    public void showFilterDialog() {
        // 필터링 다이얼로그
        DetailedSelectDialog.createDialog(FileBrowserActivity.this, getString(R.string.file_select_opt), filterType, extensionFilterEnabled, extensionFilter1, extensionFilter2, extensionFilter3, new ResultCallback<String[]>() {
            @Override
            public void run(String[] cat) {
                // The dialog result must hold exactly five strings in this order: type, extension
                // flag, three extensions. Any other length is ignored and nothing is stored.
                if (cat != null && cat.length == 5) {
                    filterType = cat[0];
                    extensionFilterEnabled = cat[1];
                    extensionFilter1 = cat[2];
                    extensionFilter2 = cat[3];
                    extensionFilter3 = cat[4];
                    // 옵션 적용
                    if ("true".equals(extensionFilterEnabled)) {
                        String extensionFilter1Lc = StringUtils.isNotEmpty(extensionFilter1) ? extensionFilter1.toLowerCase() : "";
                        String extensionFilter2Lc = StringUtils.isNotEmpty(extensionFilter2) ? extensionFilter2.toLowerCase() : "";
                        String extensionFilter13c = StringUtils.isNotEmpty(extensionFilter3) ? extensionFilter3.toLowerCase() : "";
                        updateAdapterItems(filterType, extensionFilter1Lc, extensionFilter2Lc, extensionFilter13c);
                    } else if ("all".equals(filterType)) {
                        // allSelected is cleared first so the toggle always starts from the
                        // unselected state.
                        allSelected = false;
                        toggleSelectAll();
                    } else if ("file".equals(filterType)) {
                        resetAdapters();
                    } else if ("folder".equals(filterType)) {
                        clearAdapterSelection();
                    }
                }
            }
        });
    }

    public boolean toggleMultiSelect() {
        boolean isEnabled = !selectionMode;
        selectionMode = isEnabled;
        // Entering selection mode and leaving it use different toggle states. On leaving, the
        // toggle depends on whether folderCount is positive.
        if (selectionMode) {
            updateViewToggle(true, 0);
            // Toasts appear only when the header is hidden; otherwise the action mode shows the
            // state.
            if (!isHeaderVisible) {
                Toasts.showToastDuration(this, getString(R.string.msg_multi_select_on), 0);
            }
        } else {
            if (folderCount > 0) {
                updateViewToggle(true, 1);
            } else {
                updateViewToggle(false, 0);
            }
            if (!isHeaderVisible) {
                Toasts.showToastDuration(this, getString(R.string.msg_multi_select_off), 0);
            }
            // Leaving selection mode clears the selection in whichever adapter the current view
            // mode uses.
            if (viewMode == 0) {
                if (listAdapter != null) {
                    listAdapter.deselectAll();
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                if (gridAdapter != null) {
                    gridAdapter.deselectAll();
                    gridAdapter.notifyDataSetChanged();
                }
            }
            allSelected = false;
        }
        if (isHeaderVisible) {
            if (selectionMode) {
                commandLayout.setVisibility(View.GONE);
                // 길게 누른 항목이 있으면 그 항목을 선택된 상태로 만든다
                CachedImage cachedImage = bottomMenuBar.getLongClickedItem();
                SelectionActionBar.showPopupMenu(this, cachedImage);
                SelectionActionBar.startActionMode(this);
                // The long-pressed item is pre-selected only if its file still exists as a file or
                // directory.
                if (cachedImage != null && (cachedImage.file.isFile() || cachedImage.file.isDirectory())) {
                    cachedImage.loading = true;
                    updateSelectionCount();
                    if (viewMode == 0) {
                        listAdapter.notifyDataSetChanged();
                    }
                    else {
                        gridAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                SelectionActionBar.clearSelection(this);
                SelectionActionBar.finishActionMode(this);
            }
            // The long-pressed item is cleared so a later toggle cannot reuse it.
            bottomMenuBar.setLongClickedItem(null);
        }
        return selectionMode;
    }

    public ScrollMain getScrollMainParent() {
        Activity activity = getParent();
        // Walks up the parent activities and returns the first ScrollMain, or null if there is
        // none.
        while (activity != null) {
            if (activity instanceof ScrollMain) {
                return (ScrollMain) activity;
            }
            activity = activity.getParent();
        }
        return null;
    }

    public int getCurrentItemCount() {
        // View mode 0 uses the list adapter and any other mode the grid adapter. A missing adapter
        // counts as 0 selected.
        if (viewMode == 0) {
            if (listAdapter != null) {
                return listAdapter.countSelected();
            }
        } else {
            if (gridAdapter != null) {
                return gridAdapter.countSelected();
            }
        }
        return 0;
    }

}
