/*
 * Runs a two-panel file browser in which leftPanel, a FileListView, and rightPanel, an
 * SmbFileListView, are tied together by a PanelController that tracks the active pane: index 1 is
 * the left panel and 2 the right. Toolbar buttons and menu items start the copy, upload, download,
 * delete, rename, unzip and detail flows. Each flow shows a dialog and passes the answer to a
 * callback, either an anonymous class here or one of the package's callback classes; these read
 * the public panels and end with refresh, refreshAdapter or refreshPanels. Panel paths are saved
 * in onPause unless exitActivity has set finishRequested.
 */
package org.test.flashtest.browser.smb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.bitmapcache.ViewerSettings;
import app.delete.DeleteConfirmDialog;
import app.dialog.DialogHelper;
import app.dialog.ShareAppDialog;
import app.filebrowser.copymove.CachedImage;
import app.imageload.SmbFileItem;
import app.imageload.SmbSession;
import app.settings.AppPaths;
import app.settings.AppPrefs;
import app.smb.tree.FileListView;
import app.smb.tree.PanelController;
import app.smb.tree.SmbFileListView;

import callback.BiCallback;
import callback.ResultCallback;

import fc.dialogs.FCFileCopyMoveDialog;

import fileutil.FilePathUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.dialog.AlzPreviewDialog;
import org.test.flashtest.browser.dialog.CmdProgressDialog;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog;
import org.test.flashtest.browser.dialog.SevenZipPreviewDialog;
import org.test.flashtest.browser.dialog.UnZipBrowserDialog;
import org.test.flashtest.browser.smb.dialog.SmbFileDeleteDialog;
import org.test.flashtest.browser.smb.dialog.SmbFileDownloadDialog;
import org.test.flashtest.browser.smb.dialog.SmbFileUploadDialog;
import org.test.flashtest.browser.smb.task.CreateFolderTask;
import org.test.flashtest.browser.smb.task.DeleteFileTask;
import org.test.flashtest.browser.smb.task.DownloadFileTask2;
import org.test.flashtest.browser.smb.task.UploadFileTask2;
import org.test.flashtest.browser.smb.tutorial.SmbTutorialAct;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.BooleanPrefs;
import org.test.flashtest.util.NotificationPermission;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.PopupMessages;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.ThemeUtils;

public class SmbFileBrowserAct2 extends GalaxyMenuAppCompatActivity implements
        View.OnClickListener {
    /**
     * Set only by exitActivity; onPause reads it to skip saving panel paths. Other finish calls
     * leave it false, so those exits still save the paths.
     */
    private boolean finishRequested;

    private Toolbar toolbar;
    private LinearLayout panelsLayout;

    private View toolbarLine;
    private ViewGroup toolbarLayout;
    private ImageView selectButton;
    private ViewGroup selectBtnLayout;
    private ViewGroup deleteBtnLayout;
    private ViewGroup leftMoveBtnLayout;
    private ViewGroup leftCopyBtnLayout;
    private ViewGroup rightMoveBtnLayout;
    private ViewGroup rightCopyBtnLayout;
    private ImageButton leftMaximizeBtn;
    private ImageButton rightMaximizeBtn;
    private ViewGroup leftPanelLayout;
    private ViewGroup rightPanelLayout;
    private ImageView closeBtn;
    private ViewGroup selectMarkLayout;
    private ImageView selectAllBtn;
    private ImageView unSelectAllBtn;
    private ImageView helpBtn;

    /**
     * Both animations are built in onCreate; the fade-in is started on the help button, and
     * toggleSelectMode and the help click clear it.
     */
    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;

    /**
     * Public so the package's callback classes can refresh or redraw the panels. Both are null
     * until onCreate creates them, which is why onResume checks leftPanel.
     */
    public FileListView leftPanel;
    public SmbFileListView rightPanel;

    /**
     * At most one detail task is kept; showDetails stops the previous one and onDestroy stops the
     * last one.
     */
    private DetailFileTask detailTask;

    /**
     * Created in onCreate with both panes and active index 1. It decides which pane the delete,
     * select-all and back actions use, and it holds the back-to-exit state.
     */
    private PanelController controller;

    /**
     * Used by menu item 5. Setting finishRequested first stops onPause from saving the panel paths
     * for this exit.
     */
    private void exitActivity() {
        finishRequested = true;
        finish();
    }

    /**
     * Reloads both listings; the copy, move, upload and download endings call it so that the
     * source and target panels both show the result.
     */
    final void refreshPanels() {
        leftPanel.refresh();
        rightPanel.refresh();
    }

    /**
     * Writes both panels' paths into this activity's private preferences through one editor;
     * apply() stores them asynchronously.
     */
    private void savePanelState() {
        final SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        leftPanel.savePath(editor);
        rightPanel.savePath(editor);
        editor.apply();
    }

    /**
     * BooleanPrefs key that marks the protocol notice as shown. onCreate sets it before posting
     * the popup, so later starts skip the notice.
     */
    private final String explainKey = "explain_samba_protocol";

    // -----------------------------------------------
    //  Input dialog
    // -----------------------------------------------
    private void showInputDialog(final Context parent,
                                 String title,
                                 String guide,
                                 String initText,
                                 String hintText,
                                 final boolean[] refreshBrowser,
                                 final boolean[] isFile,
                                 final ResultCallback callback) {

        // -- Layout ---------------------------------------------------------
        LinearLayout linearLayout = new LinearLayout(parent);
        // Builds the create dialog by hand: a vertical layout with a local/remote choice, a
        // folder/file choice, the guide text, the name field and the hint. The two one-element
        // arrays carry values in and out. refreshBrowser[0] picks the first choice on entry, and
        // on OK both arrays are written before callback.run gets the text, so the caller reads
        // them inside its callback. The negative button, back and an outside touch all pass null.
        linearLayout.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        // Margins of 20 raw pixels on each side are shared by every row built from params.
        params.setMargins(20, 0, 20, 0);

        // -- Dialog ---------------------------------------------------------
        final AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(parent);
        builder.setTitle(title);

        final RadioGroup category = new RadioGroup(parent);
        category.setLayoutParams(new LinearLayout.LayoutParams(params));
        category.setOrientation(RadioGroup.HORIZONTAL);

        final RadioButton cat_local = new RadioButton(parent);
        cat_local.setText(R.string.local);
        cat_local.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Fixed ids 10 and 11 let the OK handler tell local from remote through
        // getCheckedRadioButtonId; id 10 is local and sets refreshBrowser[0].
        cat_local.setId(10);
        category.addView(cat_local);

        // A weighted spacer pushes the second radio button toward the far end of the row.
        View empty = new View(parent);
        empty.setLayoutParams(new LinearLayout.LayoutParams(20, 1, 1));
        category.addView(empty);

        final RadioButton cat_remote = new RadioButton(parent);
        cat_remote.setText(R.string.remote);
        cat_remote.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        cat_remote.setId(11);
        category.addView(cat_remote);

        // On entry, true in refreshBrowser[0] checks local (id 10) and false checks remote.
        if (refreshBrowser[0])
            category.check(10);
        else
            category.check(cat_remote.getId());
        linearLayout.addView(category);

        final RadioGroup categoryFile = new RadioGroup(parent);
        categoryFile.setLayoutParams(new LinearLayout.LayoutParams(params));
        categoryFile.setOrientation(RadioGroup.HORIZONTAL);

        RadioButton cat_directory = new RadioButton(parent);
        cat_directory.setText(R.string.menu_item_createfolder);
        cat_directory.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Ids 0 and 1 mark folder and file; the OK handler sets isFile[0] to true for any checked
        // id other than 0.
        cat_directory.setId(0);
        categoryFile.addView(cat_directory);

        empty = new View(parent);
        empty.setLayoutParams(new LinearLayout.LayoutParams(20, 1, 1));
        categoryFile.addView(empty);

        RadioButton cat_file = new RadioButton(parent);
        cat_file.setText(R.string.title_createfile);
        cat_file.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        cat_file.setId(1);
        categoryFile.addView(cat_file);

        // The folder choice is checked by default each time the dialog opens.
        categoryFile.check(cat_directory.getId());
        linearLayout.addView(categoryFile);

        TextView guideTv = new TextView(parent);
        guideTv.setText(guide);
        guideTv.setTextSize(20);
        guideTv.setLayoutParams(new LinearLayout.LayoutParams(params));
        linearLayout.addView(guideTv);

        final EditText input = new EditText(parent);
        // The initial text is fully selected so that typing replaces it; createFolder passes an
        // empty string.
        if (initText != null) {
            input.setText(initText);
            input.setSelection(0, initText.length());
        }
        input.setSingleLine(true);
        input.setLayoutParams(new LinearLayout.LayoutParams(params));
        linearLayout.addView(input);

        TextView hint = new TextView(parent);
        hint.setText(hintText);
        hint.setLayoutParams(new LinearLayout.LayoutParams(params));
        linearLayout.addView(hint);

        builder.setView(linearLayout);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The arrays are written before callback.run so that the callback sees the
                    // user's choices. Example: with remote and file checked, refreshBrowser[0]
                    // becomes false and isFile[0] true.
                    isFile[0] = categoryFile.getCheckedRadioButtonId() == 0 ? false : true;
                    refreshBrowser[0] = category.getCheckedRadioButtonId() == 10;
                    callback.run(input.getText().toString());
                } else {
                    // On this path both arrays keep the values they had on entry.
                    callback.run(null);
                }
            }
        };
        builder.setPositiveButton(R.string.ok, clickListener);
        builder.setNegativeButton(R.string.cancel, clickListener);
        // Back or an outside touch cancels without a button, and the callback still receives null.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface it) {
                callback.run(null);
            }
        });

        // Light themes use info icon 2; other themes use icon 0.
        int directory_icon = DialogHelper.getInfoIcon(0);
        int icon = ThemeUtils.isLightTheme(parent)
                ? DialogHelper.getInfoIcon(2)
                : directory_icon;
        builder.setIcon(icon);

        final AlertDialog dialog = builder.create();
        // Pressing Done on the keyboard clicks the OK button, so Done acts exactly like OK,
        // including the callback. Returning false leaves the editor's default handling in place.
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        // The null check and the catch keep a failed click from ending the editor
                        // action with an exception.
                        View positiveButton = dialog.getButton(
                                AlertDialog.BUTTON_POSITIVE);
                        if (positiveButton != null)
                            positiveButton.performClick();
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
                return false;
            }
        });

        dialog.show();
        // show keypad
        input.postDelayed(new Runnable() {
            @Override
            public void run() {
                input.requestFocus();
                InputMethodManager inputMgr =
                        (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);
    }

    /**
     * Used by DeleteDoneCallback and TrashDoneCallback. A true result reloads the listing for side
     * (1 is left, any other value right); false or null only redraws that panel's existing
     * adapter.
     */
    final void refreshPanel(final int side, final Boolean result) {
        if (result != null && result) {
            if (side == 1)
                leftPanel.refresh();
            else
                rightPanel.refresh();
        } else {
            if (side == 1)
                leftPanel.refreshAdapter();
            else
                rightPanel.refreshAdapter();
        }
    }

    /**
     * Non-null only while a spinner from showReadingProgress is showing; dismissProgress clears
     * it, which lets the next showReadingProgress open a new one.
     */
    private ProgressDialog progressDialog = null;
    private EncodingCheckerTask encodingTask;

    /**
     * Called by FileInfoDisplayRunnable and by onDestroy; a second call does nothing because the
     * field has already been cleared.
     */
    final void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Starts ScrollMain on the folder of resultDir: a directory is used as it is, and a file gives
     * its parent. It returns false only when there is no parent path, and
     * UnzipRemoteResultCallback finishes this activity when it gets true. Example: the directory
     * /x/out sets startpath and browserroot to /x/out and lauchfile to "out".
     */
    final boolean openInBrowser(File resultDir) {
        String base = Environment.getExternalStorageDirectory().getAbsolutePath();
        String dir;
        if (resultDir.isDirectory()) {
            dir = resultDir.getAbsolutePath();
        } else {
            dir = resultDir.getParent();
        }
        if (dir == null) {
            return false;
        }
        dir.contains(base);

        // start browser.
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ScrollMain.class);
        intent.putExtra("startpath", dir);
        intent.putExtra("browserroot", dir);
        intent.putExtra("lauchfile", resultDir.getName());
        startActivity(intent);
        return true;
    }

    /**
     * Shows the SMB user name from the shared session in a Crouton banner after cancelling any
     * earlier banner; any failure is only logged.
     */
    private void initSmbSession() {
        try {
            final NtlmPasswordAuthentication auth = SmbSession.getInstance().getAuth();
            Crouton.cancelAllCroutons();
            Crouton.makeText(this, auth.getName(), Style.INFO).show();

        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Opens a non-cancelable spinner only when none is showing, and returns whether it did.
     * showFileInfo starts its task only on true, so a tap while a file is being read is ignored,
     * and the task that did start closes the spinner.
     */
    private boolean showReadingProgress() {
        boolean started = false;
        if (progressDialog == null) {
            progressDialog = ProgressDialogs.createProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.reading_a_file));
            progressDialog.setCancelable(false);
            progressDialog.show();
            started = true;
        }
        return started;
    }

    /**
     * Stops and drops any running encoding check. checkEncoding calls it first so only the latest
     * check can open a file, and onDestroy calls it when the activity is torn down.
     */
    private void stopEncodingCheck() {
        if (encodingTask != null) {
            encodingTask.stopTask();
            encodingTask = null;
        }
    }

    /**
     * Uploads the selected local files into the current remote folder.
     */
    private void uploadSelected() {
        // Only selected right-panel items with selected set are taken. They go to the left panel's
        // current directory, and 2 names the panel to redraw if nothing is done.
        ArrayList<CachedImage> files = new ArrayList<CachedImage>();
        SmbFileListView tableView = this.rightPanel.self();
        List<CachedImage> selectedItems = tableView.getSelectedItems();
        // A null list from getSelectedItems is treated as no selection.
        if (selectedItems != null) {
            for (CachedImage p : selectedItems) {
                if (p.selected)
                    files.add(p);
            }
        }
        if (files.size() > 0) {
            uploadFiles(files, leftPanel.self().getCurrentDir(), 2);
        } else {
            Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Downloads the selected remote files into the current local folder.
     */
    private void downloadSelected() {
        // Selected left-panel items with isSelected set are downloaded into the folder shown by
        // rightPanel. 1 names the left panel for redraw.
        ArrayList<SmbFileItem> files = new ArrayList<SmbFileItem>();
        List<SmbFileItem> selectedItems = this.leftPanel.self().getSelectedItems();
        if (selectedItems != null) {
            for (SmbFileItem p : selectedItems) {
                if (p.isSelected)
                    files.add(p);
            }
        }
        if (files.size() > 0) {
            // The target is the right panel's path text turned into a File; downloadFiles does
            // nothing if that is not a directory.
            String dir = rightPanel.getCurrentPathText();
            downloadFiles(files, new File(dir), 1);
        } else {
            Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Deletes the selected local files of the active panel.
     */
    private void compressSelected() {
        // Collects paths of selected items with selected set. With no paths, the method stops
        // before using tableView again.
        ArrayList<String> files = new ArrayList<String>();
        // getActivePane may return null; then files stays empty and the no-selection toast is
        // shown.
        SmbFileListView tableView = controller.getActivePane();
        if (tableView != null) {
            List<CachedImage> selectedItems = tableView.getSelectedItems();
            if (selectedItems != null) {
                for (CachedImage p : selectedItems) {
                    if (p.selected)
                        files.add(p.absolutePath);
                }
            }
        }
        if (files.size() > 0) {
            // getPaneIndex gives the side that DeleteSelectedCallback later redraws; the same
            // files list goes to both the dialog and the callback.
            int side = tableView.getPaneIndex();
            final DeleteConfirmDialog confirmDialog = new DeleteConfirmDialog(SmbFileBrowserAct2.this, new DeleteSelectedCallback(SmbFileBrowserAct2.this, files, side, tableView));
            confirmDialog.setFiles(files);
            confirmDialog.showConfirmDialog();
        } else {
            Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
        }
    }   
    
    /**
     * Deletes the selected remote files of the active panel.
     */
    private void deleteSelected() {
        // items is final so that the dialog callback below can filter it again after the user
        // confirms.
        final ArrayList<SmbFileItem> items = new ArrayList<>();
        SmbFileListView tableView = controller.getActivePane();
        if (tableView != null) {
            List<SmbFileItem> selectedItems = tableView.getSelectedItems();
            if (selectedItems != null) {
                for (SmbFileItem p : selectedItems) {
                    if (p.isSelected)
                        items.add(p);
                }
            }
        }
        if (items.size() > 0) {
            String title = getString(R.string.explorer_confirm_delete);
            SmbFileDeleteDialog.show(this, title, items, new ResultCallback() {
                public void onResult(Boolean result) {
                    // After the dialog, the items are filtered again by isSelected before the task
                    // starts.
                    if (result != null && result) {
                        ArrayList<SmbFileItem> files = new ArrayList<>();
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).isSelected)
                                files.add(items.get(i));
                        }
                        if (files.size() > 0) {
                            new DeleteFileTask(SmbFileBrowserAct2.this, files, new ResultCallback() {
                                public void onResult(Boolean result) {
                                    if (result != null && result) {
                                        leftPanel.refresh();
                                    }
                                }

                                @Override
                                public void run(Object o) {
                                    onResult((Boolean) o);
                                }
                            }).startTask((Void) null);

                        } else {
                            Toasts.showToastDuration(SmbFileBrowserAct2.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                        }
                        // Runs after the task has been started and also after the no-selection
                        // toast, but not when the dialog answers false or null.
                        leftPanel.refresh();
                    }
                }

                @Override
                public void run(Object o) {
                    onResult((Boolean) o);
                }
            });
        } else {
            Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
        }
    }    
    

    /**
     * Looks up every toolbar view, routes its clicks to onClick through this activity, and starts
     * with the selection bar hidden and the help button visible. It must run after setContentView
     * because each lookup reads the inflated layout.
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolBar);
        toolbar.inflateMenu(R.menu.image_resize_menu);
        setSupportActionBar(toolbar);
        initGalaxyMenu();

        panelsLayout = findViewById(R.id.panels);
        toolbarLine = findViewById(R.id.toolbarLineView);
        toolbarLayout = findViewById(R.id.toolbarLayout);
        selectButton = findViewById(R.id.selectBtn);
        selectBtnLayout = findViewById(R.id.selectBtnLayout);
        deleteBtnLayout = findViewById(R.id.deleteBtnLayout);
        leftMoveBtnLayout = findViewById(R.id.leftMoveBtnLayout);
        leftCopyBtnLayout = findViewById(R.id.leftCopyBtnLayout);
        rightMoveBtnLayout = findViewById(R.id.rightMoveBtnLayout);
        rightCopyBtnLayout = findViewById(R.id.rightCopyBtnLayout);

        closeBtn = findViewById(R.id.closeBtn);
        selectMarkLayout = findViewById(R.id.selectMarkLayout);
        selectAllBtn = findViewById(R.id.selectAllBtn);
        unSelectAllBtn = findViewById(R.id.unSelectAllBtn);
        helpBtn = findViewById(R.id.helpBtn);

        leftMaximizeBtn = findViewById(R.id.left_maximize_btn);
        rightMaximizeBtn = findViewById(R.id.right_maximize_btn);
        leftPanelLayout = findViewById(R.id.left_panel_layout);
        rightPanelLayout = findViewById(R.id.right_panel_layout);

        // The listener for each view is this activity; onClick tells the views apart by reference.
        selectBtnLayout.setOnClickListener(this);
        deleteBtnLayout.setOnClickListener(this);
        leftMoveBtnLayout.setOnClickListener(this);
        leftCopyBtnLayout.setOnClickListener(this);
        rightMoveBtnLayout.setOnClickListener(this);
        rightCopyBtnLayout.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
        selectAllBtn.setOnClickListener(this);
        unSelectAllBtn.setOnClickListener(this);
        helpBtn.setOnClickListener(this);

        leftMaximizeBtn.setOnClickListener(this);
        rightMaximizeBtn.setOnClickListener(this);

        selectMarkLayout.setVisibility(View.GONE);
        helpBtn.setVisibility(View.VISIBLE);
    }
    

    /**
     * Uploads local files into the given remote folder.
     */
    public void uploadFiles(final ArrayList<CachedImage> files, SmbFileItem dstFileItem, int side) {
        // Nothing happens for an empty list or when the target's isDirectory is false.
        if (files.size() > 0) {
            if (dstFileItem.isDirectory) {
                // The dialog receives the folder URL text, while UploadFileTask2 receives
                // dstFileItem itself.
                String dirPath = dstFileItem.url;
                String title = getString(R.string.upload) + " ( <-- )";
                SmbFileUploadDialog.show(this, title, 1, dirPath, files, new ResultCallback() {
                    public void onResult(Boolean result) {
                        if (result != null && result) {
                            try {
                                // Items are taken again by selected after the dialog. The caller's
                                // list is cleared on this path.
                                final ArrayList<CachedImage> uploadFiles = new ArrayList<CachedImage>();
                                for (int i = 0; i < files.size(); i++) {
                                    if (files.get(i).selected)
                                        uploadFiles.add(files.get(i));
                                }
                                // files is emptied after the chosen items have been copied to
                                // uploadFiles, so a caller that keeps its list sees it empty.
                                files.clear();
                                // Example: three files are passed and none is left selected in the
                                // dialog, so the adapter for side is redrawn and no task starts.
                                if (uploadFiles.size() == 0) {
                                    if (side == 1)
                                        leftPanel.refreshAdapter();
                                    else
                                        rightPanel.refreshAdapter();
                                    return;
                                }
                                String msg = getString(R.string.upload);
                                UploadFileTask2.show(SmbFileBrowserAct2.this, msg, uploadFiles, dstFileItem, new ResultCallback() {
                                    public void onResult(Boolean result) {
                                        // Whatever the upload result, the copy list is emptied and
                                        // both panels are reloaded.
                                        uploadFiles.clear();
                                        refreshPanels();
                                    }

                                    @Override
                                    public void run(Object o) {
                                        onResult((Boolean) o);
                                    }
                                });

                            } catch (Exception e) {
                                // A failure while starting the upload is logged and shown as a
                                // long toast when it has a message; no panel is redrawn on this
                                // path.
                                AppLog.logThrowable(e);
                                if (e.getMessage() != null)
                                    Toasts.showToastDuration(SmbFileBrowserAct2.this, e.getMessage(), Toast.LENGTH_LONG);
                            }
                        } else {
                            // A false or null answer only redraws the adapter for side.
                            if (side == 1)
                                leftPanel.refreshAdapter();
                            else
                                rightPanel.refreshAdapter();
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

    /**
     * onKeyDown uses it to switch the active pane.
     */
    public PanelController getController() {
        return controller;
    }

    /**
     * 루트가 SmbFileBrowserWrapperAct인 경우 찾는다.
     *
     * @return 실패하면 null
     */
    public SmbFileBrowserWrapperAct findWrapper() {
        // Walks up the chain of embedding activities through getParent, which returns null for a
        // top-level activity, so a standalone start returns null at once.
        Activity activity = getParent();
        while (activity != null) {
            if (activity instanceof SmbFileBrowserWrapperAct) {
                return ((SmbFileBrowserWrapperAct) activity);
            }
            activity = activity.getParent();
        }
        return null;
    }

    /**
     * Asks for a name and creates a folder or file, either locally under the right panel's path
     * text or remotely under the left panel's folder URL. The active pane sets the starting
     * local/remote choice, and the dialog's answers come back through refreshBrowser and isFile,
     * which showInputDialog writes before the callback runs.
     */
    public void createFolder() {
        String title = this.getString(R.string.title_createfolder);
        String guide = this.getString(R.string.msg_enter_directory_name);
        String hint = String.format(this.getString(R.string.msg_warning_new_name), "/:*?<>|");
        final boolean[] refreshBrowser = new boolean[1];
        // Example: with the left pane active (index 1) the dialog opens on remote; with the right
        // pane (2) it opens on local.
        int side = this.controller.getActivePane().getPaneIndex();
        if (side == 1)
            refreshBrowser[0] = false;
        else
            refreshBrowser[0] = true;
        final boolean[] isFile = new boolean[1];
        showInputDialog(this, title, guide, "", hint, refreshBrowser, isFile, new ResultCallback() {
            public void onResult(String result) {
                try {
                    // A name that fails isValidName creates nothing and shows no message.
                    if (FileIntentUtils.isValidName(result)) {
                        if (refreshBrowser[0]) {
                            final String dir = rightPanel.getCurrentPathText();
                            String path = dir;
                            // A slash is added only when missing, so /x and /x/ both give /x/name.
                            if (!path.endsWith("/"))
                                path += "/";
                            path += result;
                            File newFile = new File(path);
                            // An existing entry with that name stops here with a toast, and the
                            // panel is not refreshed.
                            if (newFile.exists()) {
                                String msg = String.format(getString(R.string.msg_exist_filename), result);
                                Toasts.showToastDuration(SmbFileBrowserAct2.this, msg, Toast.LENGTH_SHORT);
                            } else {
                                // Both creators receive the parent folder and the bare name; the
                                // right panel reloads only when they return true.
                                if (isFile[0]) {
                                    if (FileUtils.createFile(SmbFileBrowserAct2.this, newFile.getParentFile(), result))
                                        rightPanel.refresh();
                                } else {
                                    if (FileUtils.createDirectory(SmbFileBrowserAct2.this, newFile.getParentFile(), result))
                                        rightPanel.refresh();
                                }
                            }
                        } else {
                            final boolean isDir = !isFile[0];
                            String dirPath = leftPanel.getCurrentDir().url;
                            // Same joining rule as the local branch. Example: a folder URL ending
                            // in /share joined with docs ends in /share/docs, and one ending in
                            // /share/ gets no extra slash.
                            String wdir = dirPath + (dirPath.endsWith("/") ? "" : "/") + result;

                            // The SmbFile is bound to the session's shared authentication; only a
                            // true task result reloads the left panel.
                            SmbFile newDir = new SmbFile(wdir, SmbSession.getInstance().getAuth());
                            new CreateFolderTask(SmbFileBrowserAct2.this, newDir, isDir, new ResultCallback() {
                                public void onResult(Boolean result) {
                                    if (result != null && result) {
                                        leftPanel.refresh();
                                    }
                                }

                                @Override
                                public void run(Object o) {
                                    onResult((Boolean) o);
                                }
                            }).startTask((Void) null);
                        }
                    }
                } catch (Exception e) {
                    // Errors, including those from building the SMB URL, are logged and shown as a
                    // toast when the message is not empty.
                    AppLog.logThrowable(e);
                    if (!TextUtils.isEmpty(e.getMessage()))
                        Toasts.showToastDuration(SmbFileBrowserAct2.this, e.getMessage(), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void run(Object o) {
                onResult((String) o);
            }
        });
    }

    /**
     * Asks before deleting one remote item. isDirectory items get the folder question plus a warning
     * about contained files; others get the file question followed by the name. The left panel
     * refreshes after a successful delete.
     */
    public void confirmDelete(final SmbFileItem item) {
        String suffix = "";
        String msg;
        if (item.isDirectory) {
            String fmt = this.getString(R.string.msg_folder_delete_question);
            msg = String.format(fmt, item.name);
            suffix = "\n" + this.getString(R.string.msg_warn_delete_files_in_folder);
        } else {
            msg = this.getString(R.string.msg_file_delete_question);
            // Example: deleting a.txt gives the file question, a newline, and then a.txt.
            suffix = "\n" + item.name;
        }
        msg += suffix;
        DialogHelper.showYesNoDialog(this, this.getString(R.string.notice_caption), msg,
                new ResultCallback() {
                    public void onResult(Boolean b) {
                        // b is unboxed directly, so the dialog must answer with a non-null
                        // Boolean.
                        if (b) {
                            // A one-element list reuses the same DeleteFileTask as the multi-item
                            // delete.
                            ArrayList<SmbFileItem> items = new ArrayList<>();
                            items.add(item);
                            new DeleteFileTask(SmbFileBrowserAct2.this, items, new ResultCallback() {
                                public void onResult(Boolean result) {
                                    if (result != null && result) {
                                        leftPanel.refresh();
                                    }
                                }

                                @Override
                                public void run(Object o) {
                                    onResult((Boolean) o);
                                }
                            }).startTask((Void) null);
                        }
                    }

                    @Override
                    public void run(Object o) {
                        onResult((Boolean) o);
                    }
                }
        );
    }
    
    /**
     * Asks before removing one local item, then either sends it to the trash or deletes it with
     * the command job, depending on the dialog's second flag, and reloads the right panel on
     * success. It follows DeleteSelectedCallback for a single path but, unlike it, redraws nothing
     * on refusal.
     */
    public void moveToTrash(CachedImage item) {
        final ArrayList<String> files = new ArrayList<String>();
        files.add(item.absolutePath);
        final DeleteConfirmDialog confirmDialog = new DeleteConfirmDialog(this, new BiCallback() {
            @Override
            public void onResult(Object result, Object useForce) {
                confirmDelete((Boolean) result, (Boolean) useForce);
            }

            public void confirmDelete(Boolean result, Boolean useForce) {
                if (result != null && result) {
                    // The path list is rebuilt from item inside the callback; it holds the same
                    // single path as files.
                    ArrayList<String> deleteFiles = new ArrayList<String>();
                    deleteFiles.add(item.absolutePath);
                    // A null useForce counts as false and takes the plain delete.
                    if (useForce != null && useForce) {
                        File[] deletedFiles = new File[deleteFiles.size()];
                        for (int i = 0; i < deleteFiles.size(); i++) {
                            deletedFiles[i] = new File(deleteFiles.get(i));
                        }
                        MoveTrashCanProgressDialog.showDialog(SmbFileBrowserAct2.this, getString(R.string.to_trash_job), deletedFiles, new ResultCallback() {
                            public void onResult(Boolean result) {
                                if (result != null && result) {
                                    rightPanel.refresh();
                                }
                            }

                            @Override
                            public void run(Object o) {
                                onResult((Boolean) o);
                            }
                        });
                    } else {
                        CmdProgressDialog.createAndShow(SmbFileBrowserAct2.this, 3, getString(R.string.delete_job), "", deleteFiles, new ResultCallback() {
                            public void onResult(Boolean result) {
                                if (result != null && result) {
                                    rightPanel.refresh();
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
        confirmDialog.setFiles(files);
        confirmDialog.showConfirmDialog();
    }

    /**
     * Keeps one DetailFileTask at a time: the previous task is stopped before the new one starts,
     * and onDestroy stops the current one.
     */
    public void showDetails(CachedImage item) {
        if (detailTask != null)
            detailTask.stopTask();
        detailTask = new DetailFileTask(SmbFileBrowserAct2.this, item);
        detailTask.startTask((Void) null);
    }

    /**
     * Opens the reading spinner and runs FileInfoTask on the app's executor. If a spinner is
     * already showing the call is dropped, and the task's UI step closes the spinner.
     */
    public void showFileInfo(final SmbFileItem item) {
        if (showReadingProgress()) {
            ImageViewerApp.getTaskExecutor().execute(new FileInfoTask(this, item));
        }
    }

    /**
     * Renames a local item through DialogHelper.showPasswordDialog, which is passed item.name. An
     * invalid or unchanged name returns without calling run, and an existing target name shows a
     * toast. After any other valid name, run is called; the right panel reloads only when the
     * rename succeeded and refresh is set.
     */
    public void renameLocal(final CachedImage item, final boolean refresh, final Runnable run) {
        String title = getString(R.string.title_rename);
        String guide = getString(R.string.msg_enter_new_name);
        String hint = String.format(this.getString(R.string.msg_warning_new_name), "/:*?<>|");
        DialogHelper.showPasswordDialog(this, title, guide, item.name, hint, new ResultCallback() {
            public void onResult(String result) {
                try {
                    if (FileIntentUtils.isValidName(result)) {
                        if (item.name.equals(result))
                            return;
                        // The target is built in the item's own parent folder.
                        File parent = item.file.getParentFile();
                        File rfile = new File(parent, result);
                        if (rfile.exists()) {
                            String msg = String.format(getString(R.string.msg_exist_filename), result);
                            Toasts.showToastDuration(SmbFileBrowserAct2.this, msg, Toast.LENGTH_SHORT);
                        } else {
                            boolean rename = FileUtils.renameFileNotify(SmbFileBrowserAct2.this, item.file, result, true);
                            if (rename && refresh) {
                                rightPanel.refresh();
                            }
                        }
                        if (run != null)
                            run.run();
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }

            @Override
            public void run(Object o) {
                onResult((String) o);
            }
        });
    }

    /**
     * Uses the same prompt as renameLocal for a remote item. RenameRemoteCallback checks the name
     * and starts the task, and RenameRemoteDoneCallback reloads the left panel when refresh is
     * set.
     */
    public void renameRemote(final SmbFileItem item, final boolean refresh, final Runnable run) {
        String title = getString(R.string.title_rename);
        String guide = getString(R.string.msg_enter_new_name);
        String hint = String.format(this.getString(R.string.msg_warning_new_name), "/:*?<>|");
        DialogHelper.showPasswordDialog(this, title, guide, item.name, hint, new RenameRemoteCallback(SmbFileBrowserAct2.this, item, refresh, run));
    }

    /**
     * Opens an archive preview chosen by type code: 80, 93, 35 and 81 go to SevenZipPreviewDialog
     * with a charset, 85 goes to AlzPreviewDialog, and 86, 82 and 92 go to SevenZipPreviewDialog
     * with an empty charset. Codes that shouldHandleKey rejects, or that match none of these, show
     * nothing. The dialog callbacks ignore their result.
     */
    public void previewLocal(final CachedImage item, File saveTo) {
        if (!FileIntentUtils.shouldHandleKey(item.fileType))
            return;
        int type = item.fileType;
        if (type == 80 || type == 93 || type == 35 || type == 81) {
            String encoding = ViewerSettings.getInstance().encoding;
            // Codes 35 and 81 open as UTF-8; 80 and 93 use the encoding from ViewerSettings.
            String charset = (item.fileType == 35 || item.fileType == 81) ? "UTF-8" : encoding;
            SevenZipPreviewDialog.showArchiveDialog(this, saveTo.getName(), saveTo, item.fileType, charset, new ResultCallback() {
                public void onResult(Boolean result) {
                }

                @Override
                public void run(Object o) {
                    onResult((Boolean) o);
                }
            });
        } else if (type == 85) {
            AlzPreviewDialog.showPreview(this, saveTo.getName(), saveTo, new ResultCallback() {
                public void onResult(Boolean result) {
                }

                @Override
                public void run(Object o) {
                    onResult((Boolean) o);
                }
            });
        } else if (type == 86 || type == 82 || type == 92) {
            SevenZipPreviewDialog.showArchiveDialog(this, saveTo.getName(), saveTo, item.fileType, "", new ResultCallback() {
                public void onResult(Boolean result) {
                }

                @Override
                public void run(Object o) {
                    onResult((Boolean) o);
                }
            });
        }
    }

    /**
     * Same dispatch as previewLocal, keyed on item.type instead of item.fileType.
     */
    public void previewRemote(final SmbFileItem item, File saveTo) {
        if (!FileIntentUtils.shouldHandleKey(item.type))
            return;
        // saveTo is the local file that gets opened; the SMB item only supplies the type code and
        // nothing else.
        int type = item.type;
        if (type == 80 || type == 93 || type == 35 || type == 81) {
            String encoding = ViewerSettings.getInstance().encoding;
            // Same charset rule: type 35 or 81 gives UTF-8, and otherwise the configured encoding
            // is used.
            String charset = (item.type == 35 || item.type == 81) ? "UTF-8" : encoding;
            SevenZipPreviewDialog.showArchiveDialog(this, saveTo.getName(), saveTo, item.type, charset, new ResultCallback() {
                public void onResult(Boolean result) {
                }

                @Override
                public void run(Object o) {
                    onResult((Boolean) o);
                }
            });
        } else if (type == 85) {
            AlzPreviewDialog.showPreview(this, saveTo.getName(), saveTo, new ResultCallback() {
                public void onResult(Boolean result) {
                }

                @Override
                public void run(Object o) {
                    onResult((Boolean) o);
                }
            });
        } else if (type == 86 || type == 82 || type == 92) {
            SevenZipPreviewDialog.showArchiveDialog(this, saveTo.getName(), saveTo, item.type, "", new ResultCallback() {
                public void onResult(Boolean result) {
                }

                @Override
                public void run(Object o) {
                    onResult((Boolean) o);
                }
            });
        }
    }

    /**
     * Shares one local file through ShareAppDialog, with the message listing its name under the
     * selected-files heading. A null file, or one that is not a regular file, leaves the list
     * empty and shows the no-selection toast instead. sendAll changes only the title and is passed
     * on to the dialog.
     */
    public void sendFile(File sendFile, final boolean sendAll) {
        ArrayList<File> sendFiles = new ArrayList<File>();
        String title;
        if (sendAll)        title = getString(R.string.popup_menitem_sendto_all);
        else                title = getString(R.string.popup_menitem_sendto);

        // Example: sending notes.txt gives the heading, a newline, notes.txt and a newline.
        StringBuilder sb = new StringBuilder(getString(R.string.msg_sendall_selected_files) + "\n");
        if (sendFile != null && sendFile.isFile()) {
            sb.append(sendFile.getName() + "\n");
            sendFiles.add(sendFile);
        }
        if (sendFiles.size() == 0) {
            Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }
        ShareAppDialog dialog = new ShareAppDialog(this, sendFiles, sendAll);
        dialog.showDialog(title, sb.toString());
    }

    /**
     * Extracts a local archive. A true permission result stops here. The in-app dialog is used
     * only when openWithZip is set and the type code is handled, and it starts in the archive's
     * folder. Otherwise the file goes to a system chooser.
     */
    public void unzipLocal(final CachedImage item, final File sourceFile) {
        if (NotificationPermission.requestNotificationPermission(this)) return;
        // A missing source file returns silently, without a toast.
        if (!sourceFile.exists()) {
            return;
        }
        boolean useInnerZip = ViewerSettings.getInstance().openWithZip;
        if (useInnerZip && FileIntentUtils.shouldHandleKey(item.fileType)) {
            File parent = sourceFile.getParentFile();
            if (!parent.isDirectory()) {
                return;
            }
            // The encoding choices come from the ftpencoding array and the current one from
            // ViewerSettings. Both go to the browser dialog, whose answer array UnzipLocalCallback
            // reads.
            final ArrayList<String> encodings = new ArrayList<String>();
            String[] encodArray = getResources().getStringArray(R.array.ftpencoding);
            for (int i = 0; i < encodArray.length; i++) encodings.add(encodArray[i]);
            String encoding = ViewerSettings.getInstance().encoding;
            String title = String.format(getString(R.string.explorer_select_target_folder), getString(R.string.unzip));
            UnZipBrowserDialog.createAndShowDialog(this, title, parent.getAbsolutePath(), 
            		4, sourceFile, encodings, encoding, item.fileType, 
            		new UnzipLocalCallback(this, item, sourceFile));
        } else {
            FileIntentUtils.openWithChooser(this, sourceFile, false); 
        }
    }

    /**
     * Extracts an archive downloaded from the share. It follows unzipLocal, but the folder browser
     * starts in the zip work folder rather than the archive's folder, and the answer goes to
     * UnzipRemoteCallback, which on the in-place path opens the result in the local browser.
     * Without openWithZip, or with a type code that is not handled, the file goes to the system
     * chooser.
     */
    public void unzipRemote(final SmbFileItem item, final File sourceFile) {
        if (NotificationPermission.requestNotificationPermission(this)) return;
        if (!sourceFile.exists()) {
            return;
        }
        boolean useInnerZip = ViewerSettings.getInstance().openWithZip;
        if (useInnerZip && FileIntentUtils.shouldHandleKey(item.type)) {
            // The work folder comes from the Pref_ZipPreview_WorkDir preference. An empty,
            // missing, non-directory or non-writable setting falls back to Temp under external
            // storage; for example, a preference naming a read-only folder gives the external
            // storage path plus /Temp.
            String zipWorkDir = AppPrefs.getStringPref(this, "Pref_ZipPreview_WorkDir");
            if (zipWorkDir == null || zipWorkDir.length() == 0)
                zipWorkDir = Environment.getExternalStorageDirectory() + "/Temp";
            else {
                File dir = new File(zipWorkDir);
                if (!dir.exists() || !dir.isDirectory() || !dir.canWrite())
                    zipWorkDir = Environment.getExternalStorageDirectory() + "/Temp";
            }
            File dir = new File(zipWorkDir);
            // mkdirs creates the folder and any missing parents before the dialog opens on it.
            if (!dir.exists()) dir.mkdirs();
            final ArrayList<String> encodings = new ArrayList<String>();
            String[] encodArray = getResources().getStringArray(R.array.ftpencoding);
            for (int i = 0; i < encodArray.length; i++) encodings.add(encodArray[i]);
            String encoding = ViewerSettings.getInstance().encoding;
            String title = String.format(getString(R.string.explorer_select_target_folder), getString(R.string.unzip));
            UnZipBrowserDialog.createAndShowDialog(this, title, zipWorkDir, 4, 
            		sourceFile, encodings, encoding, item.type, new UnzipRemoteCallback(this, item, sourceFile));
        } else {
            FileIntentUtils.openWithChooser(this, sourceFile, false);
        }
    }

    /**
     * Detects a text file's encoding with EncodingCheckerTask and opens the file using it. Any
     * earlier check is stopped first, so only the latest request can open a file; the result is
     * dropped when the activity is finishing or the detected name is empty.
     */
    public void checkEncoding(final File file) {
        stopEncodingCheck();
        encodingTask = new EncodingCheckerTask(SmbFileBrowserAct2.this, file, new ResultCallback() {
            public void onResult(String result) {
                if (!isFinishing() && StringUtils.isNotEmpty(result)) {
                    FileIntentUtils.openTextFile(SmbFileBrowserAct2.this, file, result, true);
                }
            }

            @Override
            public void run(Object o) {
                onResult((String) o);
            }
        });
        encodingTask.startCheck();
    }
        
    /**
     * Switches both panels together, taking the new state from the left panel so both share one
     * mode. On entering, the select-all bar replaces the help button, whose fade is cleared, and
     * the select button shows its pressed background; leaving restores both.
     */
    public void toggleSelectMode() {
        boolean flagOn = !leftPanel.isSelectionMode();
        leftPanel.setSelectionMode(flagOn);
        rightPanel.setSelectionMode(flagOn);
        if (flagOn) {
            selectMarkLayout.setVisibility(View.VISIBLE);
            helpBtn.setVisibility(View.GONE);
            helpBtn.clearAnimation();
            selectButton.setBackgroundResource(R.drawable.fc_toolbar_org2_sel2);
        } else {
            selectMarkLayout.setVisibility(View.GONE);
            helpBtn.setVisibility(View.VISIBLE);
            selectButton.setBackgroundResource(R.drawable.fc_toolbar_org2);
        }
    }

    @Override
    public void onBackPressed() {
        // The active pane first tries to go up one folder. Only when it cannot, or when there is
        // no active pane, does the two-press exit rule apply.
        SmbFileListView activePane = controller.getActivePane();
        if (activePane == null || !activePane.navigateUp()) {
            // the first back press only warns, the second one closes the window
            if (!controller.isExitConfirmed()) {
                Toasts.showToastDuration(this, this.getString(R.string.msg_pressed_backkey_close_wnd), Toast.LENGTH_SHORT);
                // This finish() leaves finishRequested false, so onPause still saves the panel
                // paths.
                controller.setExitPending(true);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (this.selectBtnLayout == v) {
            toggleSelectMode();

        } else if (this.closeBtn == v) {
            finish();

        } else if (this.selectAllBtn == v) {
            SmbFileListView activePane = controller.getActivePane();
            activePane.selectAll(this);

        } else if (this.unSelectAllBtn == v) {
            SmbFileListView activePane = controller.getActivePane();
            activePane.deselectAll(this);

        } else if (this.helpBtn == v) {
            helpBtn.clearAnimation();
            helpBtn.setAlpha(1f);
            startActivity(new Intent(this, SmbTutorialAct.class));

        } else if (this.deleteBtnLayout == v) {
            // The delete button follows the active pane: side 2 goes to compressSelected, which
            // works on file paths and offers the trash option, and side 1 goes to deleteSelected
            // for remote items.
            SmbFileListView tableView = controller.getActivePane();
            if (tableView != null) {
                int side = tableView.getPaneIndex();
                if (side == 2)          compressSelected();
                else if (side == 1)     deleteSelected();
            }

        } else if (this.leftMoveBtnLayout == v) {

        } else if (this.leftCopyBtnLayout == v) {
            // 파일 다운로드 드롭
            downloadSelected();

        } else if (this.rightMoveBtnLayout == v) {

        } else if (this.rightCopyBtnLayout == v) {
            // 파일 업로드 드롭
            uploadSelected();

        } else if (this.leftMaximizeBtn == v) {
            // The maximize state is kept in the button's tag as a Boolean. A missing tag counts as
            // not maximized, so the first click maximizes, and maximizing hides the other panel's
            // layout.
            Object tag = this.leftMaximizeBtn.getTag();
            boolean isMaximized = false;
            if (tag != null && tag instanceof Boolean)
                isMaximized = (Boolean) tag;
            isMaximized = !isMaximized;

            if (isMaximized) {
                this.leftMaximizeBtn.setImageResource(R.drawable.smb_overlap_rectangle);
                this.rightPanelLayout.setVisibility(View.GONE);
            } else {
                this.leftMaximizeBtn.setImageResource(R.drawable.smb_rectangle2);
                this.rightPanelLayout.setVisibility(View.VISIBLE);
            }
            this.leftMaximizeBtn.setTag(isMaximized);

        } else if (this.rightMaximizeBtn == v) {
            // Mirror of the left button: maximizing the right panel hides the left layout. The two
            // tags are kept separately, so maximizing both buttons hides both layouts.
            Object tag = this.rightMaximizeBtn.getTag();
            boolean isMaximized = false;
            if (tag != null && tag instanceof Boolean)
                isMaximized = (Boolean) tag;
            isMaximized = !isMaximized;

            if (isMaximized) {
                this.rightMaximizeBtn.setImageResource(R.drawable.smb_overlap_rectangle);
                this.leftPanelLayout.setVisibility(View.GONE);
            } else {
                this.rightMaximizeBtn.setImageResource(R.drawable.smb_rectangle2);
                this.leftPanelLayout.setVisibility(View.VISIBLE);
            }
            this.rightMaximizeBtn.setTag(isMaximized);

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the app language after each configuration change, as onResume does.
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView to apply to this
        // activity.
        if (ViewerSettings.getInstance().appTheme == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);
        // requestFeature has to come before setContentView, which would otherwise throw.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.smb_main_layout);
        // initViews runs before the panels are built, and the controller gets both panes before
        // the left one (index 1) is made active.
        initViews();
        controller = new PanelController();
        // Index 1 is the left FileListView and 2 the right SmbFileListView; the side and
        // pane-index values used throughout this class follow this numbering.
        leftPanel = new FileListView(this, controller, 1);
        rightPanel = new SmbFileListView(this, controller, 2);
        controller.setPanes(leftPanel, rightPanel);
        controller.setActivePaneIndex(1);

        // Each fade lasts one second and repeats five more times; fillAfter keeps the final alpha
        // when it stops.
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setDuration(1000);
        fadeInAnimation.setRepeatCount(5);

        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setDuration(1000);
        fadeOutAnimation.setRepeatCount(5);

        helpBtn.startAnimation(fadeInAnimation);

        // The folder at AppPaths.lanDir is created, with any missing parents, if it does not
        // exist.
        File requiredDirectory = new File(AppPaths.lanDir);
        if (!requiredDirectory.exists()) {
            requiredDirectory.mkdirs();
        }
        initSmbSession();
        // The flag is stored before the popup is posted, so even if the popup fails the notice is
        // not shown on later starts. The popup is posted 500 ms later on the app's main handler,
        // and its failures are only logged.
        if (!BooleanPrefs.getBoolean(explainKey)) {
            BooleanPrefs.putBoolean(explainKey, true);
            ImageViewerApp.getInstance().mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        PopupMessages.showMessage(SmbFileBrowserAct2.this, SmbFileBrowserAct2.this.getString(R.string.smg_msg_use_samba_protocol), R.drawable.ic_folder_network_outline_black_96, true);
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            }, 500);

        }
    }

    @Override
    protected void onDestroy() {
        // Calls reload on both panels, then stops the help fade, the encoding check, the reading
        // spinner and the detail task, clearing their fields.
        super.onDestroy();
        leftPanel.reload();
        rightPanel.reload();
        helpBtn.clearAnimation();
        stopEncodingCheck();
        dismissProgress();
        if (detailTask != null) {
            detailTask.stopTask();
            detailTask = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {        
        // When the activity is hosted by SmbFileBrowserWrapperAct, the wrapper's pager page picks
        // the active pane before the key is handled: page 0 makes pane 1 active and page 2 makes
        // pane 2 active, while other pages leave it unchanged. Every key is then passed to the
        // default handling.
        SmbFileBrowserWrapperAct wrapperAct = findWrapper();
        if (wrapperAct != null) {
            int current = wrapperAct.getViewPager().getCurrentItem();
            if (current == 0 || current == 2) {
                if (current == 0) {
                    if (getController().getActivePaneIndex() != 1) {
                        getController().setActivePaneIndex(1);
                    }

                } else {
                    if (getController().getActivePaneIndex() != 2) {
                        getController().setActivePaneIndex(2);
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids 5, 6 and 7 are the exit, refresh and create items added in onPrepareOptionsMenu; any
        // other id goes to the default handler, and handled ids return true.
        switch (item.getItemId()) {
            case 5: {
                exitActivity();
                break;
            }
            case 6: {
                refreshPanels();
                break;
            }
            case 7: {
                createFolder();
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }


        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paths are saved on every pause except after exitActivity, so leaving through the menu's
        // exit keeps the previously stored paths.
        if (!finishRequested) {
            savePanelState();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it is prepared, so the three items are not added twice;
        // their ids must match the cases in onOptionsItemSelected.
        menu.clear();
        MenuItem item = menu.add(Menu.NONE, 6, Menu.NONE, getString(R.string.menu_item_refresh));
        item.setIcon(R.drawable.fc_start);
        item = menu.add(Menu.NONE, 7, Menu.NONE, getString(R.string.menu_item_createfolder));
        item.setIcon(R.drawable.smb_create_folder);
        item = menu.add(Menu.NONE, 5, Menu.NONE, "Exit");
        item.setIcon(R.drawable.fc_exit);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the language on every resume, then calls onClose on the left panel when it
        // exists.
        FileIntentUtils.applyLanguage(this);
        if (leftPanel != null)
            leftPanel.onClose();
    }

    /**************************************************************
     * Copy/Move 작업을 수행하는 부분.
     **************************************************************/
    /**
     * 파일 복사/이동드롭
     * 
     * @param files  복사 파일
     * @param target 타겟디렉토리
     * @param side   refreshed panel when nothing is done
     */
    public void pasteFiles(final ArrayList<CachedImage> files, final File target, int side) {
        // Needs a non-empty list and an existing directory as the target; otherwise it returns
        // without a message.
        if (files.size() > 0 && target.exists() && target.isDirectory()) {
            final String targetDir = FilePathUtil.toCanonicalPath(target);
            CachedImage firstItem;
            for (int i = 0; i < files.size(); i++) {
                firstItem = files.get(i);
                // Only the first item's parent is compared with the target. Example: dropping
                // /a/x.txt onto /a stops with the other-folder toast.
                if (i == 0) {
                    String sourceParent = FilePathUtil.toCanonicalPath(firstItem.file.getParentFile());
                    if (sourceParent.equals(targetDir)) {
                        Toasts.showToastDuration(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
                        return;
                    }
                }
                // 폴더는 자신의 하위 폴더로 이동할 수 없다.
                if (firstItem.file.isDirectory()) {
                    String sourceItem = FilePathUtil.toCanonicalPath(firstItem.file);
                    // A folder may not be pasted into itself or anywhere below it, and the
                    // separator suffix keeps /a/b from matching a sibling such as /a/bc. Example:
                    // folder /a/b dropped onto /a/b/c stops, while onto /a/bc it goes on.
                    if (targetDir.equals(sourceItem) || targetDir.startsWith(sourceItem + File.separator)) {
                        Toasts.showToastDuration(SmbFileBrowserAct2.this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
                        return;
                    }
                }
            }

            // PasteFilesCallback keeps files, side and both forms of the target for the confirm
            // and done callbacks it creates.
            FCFileCopyMoveDialog.show(this, getString(R.string.drag_drop_job), targetDir, files, new PasteFilesCallback(SmbFileBrowserAct2.this,files,side,targetDir,target));
        }
    }

    /**
     * Downloads remote files into a local folder.
     * 
     * @param files     remote files
     * @param targetDir local target directory
     * @param side      refreshed panel when nothing is done
     */
    public void downloadFiles(final ArrayList<SmbFileItem> files, final File targetDir, final int side) {
        // Needs a non-empty list and a directory target. After confirmation, items with isSelected
        // set are downloaded and the caller's list is cleared. With nothing left, or on cancel,
        // only the adapter of side is redrawn.
        if (files.size() > 0 && targetDir.isDirectory()) {
            String dirPath = targetDir.getAbsolutePath();
            String title = getString(R.string.download) + " ( --> )";
            // The dialog receives the absolute path text, while DownloadFileTask2 receives the
            // File itself.
            SmbFileDownloadDialog.show(this, title, 1, dirPath, files, new ResultCallback() {
                public void onResult(Boolean result) {
                    if (result != null && result) {
                        try {
                            final ArrayList<SmbFileItem> downFiles = new ArrayList<SmbFileItem>();
                            for (int i = 0; i < files.size(); i++) {
                                if (files.get(i).isSelected)
                                    downFiles.add(files.get(i));
                            }
                            // The caller's list is emptied after the chosen items have been copied
                            // out, as in uploadFiles.
                            files.clear();
                            if (downFiles.size() == 0) {
                                if (side == 1)
                                    leftPanel.refreshAdapter();
                                else
                                    rightPanel.refreshAdapter();
                                return;
                            }
                            String msg = getString(R.string.download);
                            DownloadFileTask2.create(SmbFileBrowserAct2.this, msg, downFiles, targetDir, new ResultCallback() {
                                public void onResult(Boolean result) {
                                    // Both panels reload after the download, whatever its result.
                                    downFiles.clear();
                                    refreshPanels();
                                }

                                @Override
                                public void run(Object o) {
                                    onResult((Boolean) o);
                                }
                            });

                        } catch (Exception e) {
                            // A failure while starting the download is logged and shown when it
                            // has a message; no panel is redrawn on this path.
                            AppLog.logThrowable(e);
                            if (e.getMessage() != null)
                                Toasts.showToastDuration(SmbFileBrowserAct2.this, e.getMessage(), Toast.LENGTH_LONG);
                        }
                    } else {
                        if (side == 1)
                            leftPanel.refreshAdapter();
                        else
                            rightPanel.refreshAdapter();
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
