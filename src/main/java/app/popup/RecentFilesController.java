/*
 * Runs the recent-files section of the start page: it fills a list of recent files, opens a file
 * that was tapped, and drives a multi-select action mode. bindView must run first, since it builds
 * the adapter that the reload, click and selection code relies on. The list loads on a background
 * task that only starts after the on-screen switch is checked, and a reload is ignored if it comes
 * within three seconds of the previous one. The action mode object sits on the activity, so this
 * class and the activity share it. File operations on the selection go to SelectedFileActions, and
 * the detail and encoding checks run as tasks.
 */
package app.popup;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import callback.ResultCallback;

import imageoptions.OptionsFactory;

import app.bitmapcache.ImageInfo;
import app.bitmapcache.ViewerSettings;

import app.filebrowser.copymove.CachedImage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.dalvero.astrotheme.sub.MainFragmentRecentFileTask;
import org.dalvero.astrotheme.widget.FastScrollRecyclerView;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.ThreadHelper;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.FileUtils2;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.settings.AppPrefs;

/**
 * Acts as the adapter's selection controller, its item listener, and the click listener for both
 * the switch and the reload button.
 */
public class RecentFilesController implements TimelineAdapter.SelectionController, TimelineAdapter.ItemListener, View.OnClickListener {

    /**
     * A weak reference, so this controller does not keep the activity alive. Every method checks
     * get() before using it, and a cleared reference makes the call do nothing.
     */
    private WeakReference<StartPageActivity> activityRef;
    /**
     * The shared image loader instance, handed to the adapter together with the three display
     * option sets below.
     */
    private ImageLoader settings = ImageLoader.getInstance();
    private FastScrollRecyclerView recyclerView;
    private TimelineAdapter adapter;
    private DisplayImageOptions listOptions;
    private DisplayImageOptions thumbnailOptions;
    private DisplayImageOptions iconOptions;
    /**
     * Tracks the select-all toggle, so each tap on the select-all menu item flips between
     * selecting everything and clearing the selection. Creating the action mode and
     * clearActionMode both reset it to false.
     */
    private boolean allSelected = false;
    /**
     * Receives the selected items for copy, move, send, delete and open-folder. It holds its own
     * weak reference to the same activity.
     */
    private SelectedFileActions fileActions;

    protected DetailFileTask detailTask;
    protected DetailFileListTask detailListTask;

    private EncodingCheckerTask encodingTask;
    private SwitchCompat latestSwitch;
    private View reloadButton;

    /**
     * The recent-files loader that is running now, if any. reload() stops it before starting a new
     * one, so at most one load delivers groups to the adapter.
     */
    private MainFragmentRecentFileTask recentFileTask;

    public RecentFilesController(StartPageActivity activity) {
        this.activityRef = new WeakReference<>(activity);
        fileActions = new SelectedFileActions(activity);
    }

    private void cancelDetailTask() {
        if (detailTask != null) {
            detailTask.stopTask();
        }
    }

    private void onSwitchOn(View parent) {
        reload();
    }

    private void onReloadTap(View parent) {
        reload();
    }

    /**
     * Returns true when the file was handed to a viewer or installer, or passed to the encoding
     * check. Returns false when openItem should fall back to showing the file in the browser. The
     * extension is written into sb by getFileTypeAndExtension and is read only by the code-file
     * check.
     */
    private boolean openByType(Context context, File file) {
        boolean consumed = false;
        StringBuilder sb = new StringBuilder();
        int filetype = FileUtils2.getFileTypeAndExtension(file, sb);
        // the upper bits of the file type select the type group
        int typeGroup = filetype & 0xf0;
        // The exact value 32 is checked before any group test. For example, 33 has the same upper
        // bits (33 & 0xf0 = 32) but is not equal to 32, so it falls through to the inner branch
        // and goes to openPdf.
        if (filetype == 32) {
            FileIntentUtils.openFlashFile(context, file, true);
            consumed = true;
        } else if (typeGroup == 16) {
            FileIntentUtils.openImage(context, file, true);
            consumed = true;
        } else if (typeGroup == 48) {
            FileIntentUtils.openAudioFile(context, file, true);
            consumed = true;
        } else if (typeGroup == 64) {
            FileIntentUtils.openVideo(context, file, true);
            consumed = true;
        } else if (typeGroup != 80) {
            consumed = true;
            // The exact values 96 and 97 are tested before their group. Filetype 98 also gives 98
            // & 0xf0 = 96, so it reaches openOfficeFile with its exact type passed along.
            if (filetype == 96 || filetype == 97) {
                FileIntentUtils.openTextPlain(context, file, true);
            } else if (typeGroup == 96) {
                FileIntentUtils.openOfficeFile(context, file, filetype, true);
            } else if (filetype == 33) {
                FileIntentUtils.openPdf(context, file, true);
            } else if (filetype == 35) {
                FileIntentUtils.openApkInstaller(context, file, false);
            } else if (filetype == 36) {
                FileIntentUtils.openFile(context, file, false);
            } else if (ViewerSettings.getInstance().openWithText && FileIntentUtils.isCodeFile(sb.toString())) {
                checkEncoding(file);
                // Returns true right away because the text viewer is opened later, from the
                // encoding task's callback.
                return true;
            } else {
                // Any other type is reported as not handled, so the caller falls back to the
                // browser.
                consumed = false;
            }
        }
        return consumed;
    }

    /**
     * Tries a type-specific viewer first, and shows the file in the file browser if no viewer took
     * it.
     */
    private void openItem(File file) {
        if (activityRef != null && activityRef.get() != null) {
            Context context = activityRef.get();
            if (!openByType(context, file)) {
                openInBrowser(file);
            }
        }
    }

    /**
     * A directory opens as both the root and the start path. A file opens its parent folder and
     * adds its name under the "lauchfile" extra.
     */
    private void openInBrowser(File file) {
        if (activityRef != null && activityRef.get() != null) {
            String targetFolder;
            boolean isDirectory = false;
            if (file.isDirectory()) {
                targetFolder = file.getAbsolutePath();
                isDirectory = true;
            } else {
                targetFolder = file.getParent();
            }

            final Intent intent = new Intent();
            intent.setClass(activityRef.get(), ScrollMain.class);
            intent.putExtra("startpath", targetFolder);
            intent.putExtra("browserroot", targetFolder);
            if (!isDirectory) {
                intent.putExtra("lauchfile", file.getName());
            }
            activityRef.get().startActivity(intent);
        }

    }

    /**
     * The time of the last reload that was allowed to run. It starts at 0, so the first reload
     * always passes the throttle.
     */
    private long lastReloadMillis = 0;

    /**
     * Ignores calls that come within 3000 ms of the last accepted one. For example, after a reload
     * at t=10000, a call at 12500 returns with the stamp left unchanged, so a call at 13000 goes
     * ahead. Before loading it ends any selection and shows placeholders, and the groups arrive
     * later on the callback.
     */
    private void reload() {
        long tmp = System.currentTimeMillis();
        if (tmp - lastReloadMillis < 3 * 1000) {
            //for 3 seconds
            return;
        }
        lastReloadMillis = tmp;
        // Stops the earlier load so its results cannot overwrite the list this reload produces.
        if (recentFileTask != null) {
            recentFileTask.stopTask();
        }
        if (activityRef.get() != null) {
            // Ends selection mode first, because the items being selected are about to be
            // replaced.
            clearActionMode();
            adapter.showSkeleton();
            recentFileTask = new MainFragmentRecentFileTask(activityRef.get(), new ResultCallback() {
                public void onLoaded(List groups) {
                    // Results that arrive after the activity has gone or started finishing are
                    // dropped.
                    if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                        adapter.setGroups(groups);
                        recyclerView.requestLayout();
                    }
                }

                @Override
                public void run(Object o) {
                    onLoaded((List) o);
                }
            });
            recentFileTask.startTask(new Void[]{null});
        }
    }

    private void stopDetailTask() {
        if (detailTask != null) {
            detailTask.stopTask();
        }
    }

    /**
     * Shows progress as selected/total, for example "3/40". The title is cleared when there is no
     * adapter, and nothing happens when there is no action mode.
     */
    protected void updateTitle(int selectedCount) {
        if (activityRef != null && activityRef.get() != null) {
            ActionMode actionMode = activityRef.get().actionMode;
            if (actionMode != null) {
                if (adapter != null) {
                    actionMode.setTitle(selectedCount + "/" + adapter.getTotalItemCount());
                } else {
                    actionMode.setTitle("");
                }
            }
        }
    }

    /**
     * Finds the views, sets up the image options and the layout manager, and attaches a new
     * TimelineAdapter. It returns early when the list view or the activity is missing, which
     * leaves adapter null. reload() calls adapter without checking for null, so this method must
     * run before any reload.
     */
    public void bindView(View root) {
        recyclerView = root.findViewById(R.id.recentRv);
        if (recyclerView == null || activityRef.get() == null) return;
        latestSwitch = root.findViewById(R.id.recentSWitch);
        latestSwitch.setOnClickListener(this);

        reloadButton = root.findViewById(R.id.recent_reload_iv);
        reloadButton.setOnClickListener(this);

        listOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        thumbnailOptions = OptionsFactory.createVideoOptions();
        iconOptions = OptionsFactory.createAudioOptions();
        // The switch always starts unchecked here, so the reload button keeps its layout
        // visibility, and no load begins until the user checks the switch.
        latestSwitch.setChecked(false);

        if (latestSwitch.isChecked()) {
            reloadButton.setVisibility(View.VISIBLE);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(activityRef.get());
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(false);
        // This controller is passed twice, once as the selection controller and once as the item
        // listener.
        adapter = new TimelineAdapter(activityRef.get(), this, settings, listOptions, thumbnailOptions, iconOptions, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Returns true only when an action mode was actually open and has now been closed.
     */
    public boolean dismissSelection() {
        return clearActionMode();
    }

    @Override
    public boolean isSelecting() {
        // Selection counts as active for as long as the activity holds an action mode.
        return activityRef != null && activityRef.get() != null && activityRef.get().actionMode != null;
    }

    @Override
    public void startSelection() {
        if (activityRef != null && activityRef.get() != null) {
            StartPageActivity activity = activityRef.get();
            if (activity.actionMode == null) {
                activity.actionMode = activity.startSupportActionMode(new ActionMode.Callback() {
                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_detail:
                                if (adapter != null) {
                                    // Any earlier detail task is stopped before a new one starts
                                    // for the current selection.
                                    cancelDetailTask();
                                    stopDetailTask();
                                    ArrayList selectedItems = adapter.getSelectedItems();
                                    // A single item gets a detail view of its own, while two or
                                    // more get a list view. An empty selection does nothing, and
                                    // the menu item is still reported as handled.
                                    if (selectedItems.size() == 1) {
                                        showDetail((ImageInfo) selectedItems.get(0));
                                    } else if (selectedItems.size() > 1) {
                                        showDetailList(selectedItems);
                                    }
                                }
                                return true;
                            case R.id.menu_copy:
                                if (adapter != null && adapter.getSelectedCount() > 0) {
                                    // A null current folder is passed, because recent files come
                                    // from many folders.
                                    fileActions.copy(null, adapter.getSelectedItems());
                                }
                                return true;
                            case R.id.menu_move:
                                if (adapter != null && adapter.getSelectedCount() > 0) {
                                    fileActions.move(null, adapter.getSelectedItems());
                                }
                                return true;
                            case R.id.menu_send:
                                if (adapter != null && adapter.getSelectedCount() > 0) {
                                    fileActions.send(adapter.getSelectedItems());
                                }
                                return true;
                            case R.id.menu_delete:
                                if (adapter != null && adapter.getSelectedCount() > 0) {
                                    // The selection is closed and the list reloaded only after the
                                    // delete reports success. SelectedFileActions runs this
                                    // runnable in that case.
                                    fileActions.delete(adapter.getSelectedItems(), new Runnable() {
                                        @Override
                                        public void run() {
                                            if (activityRef != null && activityRef.get() != null) {
                                                clearActionMode();
                                                reload();
                                            }
                                        }
                                    });
                                }
                                return true;
                            case R.id.menu_open_filepos:
                                if (adapter != null && adapter.getSelectedCount() > 0) {
                                    ArrayList list = adapter.getSelectedItems();
                                    if (list.size() > 0) {
                                        // Only the first selected item's folder opens, with that
                                        // file focused. The action mode closes even when the
                                        // parent folder is null.
                                        ImageInfo firstItem = (ImageInfo) list.get(0);
                                        File folder = firstItem.file.getParentFile();
                                        if (folder != null) {
                                            fileActions.openFolder(folder, firstItem.file.getName());
                                        }
                                        clearActionMode();
                                    }
                                }
                                return true;
                            case R.id.menu_select_all:
                                // Flips between selecting all and selecting none. refresh() then
                                // updates the count in the title.
                                if (!allSelected) {
                                    allSelected = true;
                                    if (adapter != null) {
                                        adapter.selectAll();
                                    }
                                } else {
                                    allSelected = false;
                                    if (adapter != null) {
                                        adapter.deselectAll();
                                    }
                                }
                                refresh();
                                return true;
                            default:
                                return false;
                        }
                    }

                    // Called when the action mode is created; startActionMode() was called
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        // Inflate a menu resource providing context menu items
                        menu.clear();
                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(R.menu.startpage_on_selectmode, menu);
                        // A new action mode always starts in the not-all-selected state, so the
                        // first select-all tap selects everything.
                        allSelected = false;
                        return true;
                    }

                    // Called when the user exits the action mode
                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // Runs when the user leaves the mode by any route. It clears the
                        // activity's handle and the adapter's selection, so isSelecting() returns
                        // false afterwards.
                        if (activityRef != null && activityRef.get() != null) {
                            StartPageActivity activity = activityRef.get();
                            activity.actionMode = null;
                            if (adapter != null) {
                                adapter.deselectAll();
                            }
                        }
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // Icons are swapped only when appTheme is 2 or more. Otherwise,
                        // returning false reports the menu as unchanged.
                        if (ViewerSettings.getInstance().appTheme >= 2) {
                            menu.findItem(R.id.menu_delete).setIcon(R.drawable.ic_clear_black_24dp);
                            menu.findItem(R.id.menu_select_all).setIcon(R.drawable.ic_done_all_black_24dp);
                            return true;
                        }
                        return false;
                    }
                });
            }

            // Also runs when the mode already existed, so each startSelection call refreshes the
            // count.
            if (adapter != null) {
                updateTitle(adapter.getSelectedCount());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Checking the switch shows the list and posts a reload for later, and unchecking hides
        // the list. Either way, the new state is saved under "show_latest_files".
        if (latestSwitch == v) {
            if (latestSwitch.isChecked()) {
                recyclerView.setVisibility(View.VISIBLE);
                reloadButton.setVisibility(View.VISIBLE);
                ThreadHelper.post(v, this::onSwitchOn);
            } else {
                recyclerView.setVisibility(View.GONE);
                reloadButton.setVisibility(View.INVISIBLE);
            }
            if (activityRef.get() != null) {
                AppPrefs.putBooleanPref(activityRef.get(), "show_latest_files", latestSwitch.isChecked());
            }
        } else if (reloadButton == v) {
            // The reload button only works while the switch is checked.
            if (latestSwitch.isChecked()) {
                ThreadHelper.post(v, this::onReloadTap);
            }
        }
    }

    @Override
    public void onTitleClick(String dirpath, String title) {
        // dirpath is used as a folder path. Nothing happens if it is empty or not an existing
        // directory, and title is passed for focus only when it is non-empty.
        if (StringUtils.isNotEmpty(dirpath)) {
            if (activityRef != null && activityRef.get() != null) {
                final File dstFolder = new File(dirpath);
                if (dstFolder.exists() && dstFolder.isDirectory()) {

                    Intent intent = new Intent(activityRef.get(), ScrollMain.class);
                    intent.putExtra("browserroot", dirpath);
                    intent.putExtra("startpath", dirpath);
                    if (StringUtils.isNotEmpty(title)) {
                        intent.putExtra("file_to_focus", title);
                    }
                    activityRef.get().startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onFileClick(File file) {
        if (file != null) {
            if (file.exists()) {
                openItem(file);
            } else {
                if (activityRef != null && activityRef.get() != null) {
                    Toasts.showResToastDuration(activityRef.get(), R.string.msg_file_not_exist, Toast.LENGTH_SHORT);
                }
            }
        }
    }

    @Override
    public void refresh() {
        if (activityRef != null && activityRef.get() != null && adapter != null) {
            updateTitle(adapter.getSelectedCount());
        }
    }

    /**
     * Closes the action mode, clears the activity's handle and the adapter's selection, and resets
     * allSelected even when no mode was open. Returns true only if a mode was actually closed.
     */
    protected boolean clearActionMode() {
        boolean cleared = false;
        if (activityRef != null && activityRef.get() != null) {
            StartPageActivity activity = activityRef.get();
            if (activity.actionMode != null) {
                activity.actionMode.finish();
                // The handle is cleared here as well, so isSelecting() returns false without
                // waiting for onDestroyActionMode.
                activity.actionMode = null;
                if (adapter != null) {
                    adapter.deselectAll();
                }
                cleared = true;
            }
        }
        allSelected = false;
        return cleared;
    }

    /**
     * Stops any check that is still running, then detects the file's character set in the
     * background. The file opens as text with that charset only if the activity is still alive and
     * not finishing.
     */
    void checkEncoding(File file) {
        if (encodingTask != null) {
            encodingTask.stopTask();
        }
        if (activityRef != null && activityRef.get() != null) {
            encodingTask = new EncodingCheckerTask(activityRef.get(), file, new ResultCallback() {
                public void onChecked(String charset) {
                    if (activityRef == null || activityRef.get() == null || activityRef.get().isFinishing())
                        return;
                    FileIntentUtils.openTextFile(activityRef.get(), file, charset, false);
                }

                @Override
                public void run(Object o) {
                    onChecked((String) o);
                }
            });
            encodingTask.startCheck();
        }
    }

    /**
     * Replaces any running list-detail task with a new one for the given items.
     */
    protected void showDetailList(ArrayList selectedItems) {
        if (activityRef != null && activityRef.get() != null) {
            if (detailListTask != null) {
                detailListTask.stopTask();
            }
            detailListTask = new DetailFileListTask(activityRef.get(), selectedItems);
            detailListTask.startTask(new Void[]{null});
        }
    }

    /**
     * Handles both ImageInfo and CachedImage items. Any other object is ignored, and detailTask
     * keeps its previous value.
     */
    protected void showDetail(Object obj) {
        if (activityRef != null && activityRef.get() != null) {
            if (obj instanceof ImageInfo) {
                detailTask = new DetailFileTask(activityRef.get(), ((ImageInfo) obj));
                detailTask.startTask(new Void[]{null});
            } else if (obj instanceof CachedImage) {
                detailTask = new DetailFileTask(activityRef.get(), ((CachedImage) obj));
                detailTask.startTask(new Void[]{null});
            }
        }
    }

}
