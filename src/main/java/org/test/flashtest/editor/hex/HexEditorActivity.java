/*
 * Shows a file as rows of hex digits and printable ASCII in a list, and keeps user edits only in
 * memory, in a map from absolute file offset to the new byte, until the user saves. The list
 * adapter reads each row from a shared seekable file handle when the row is drawn, lays the edited
 * bytes over it, and colours the selection, the edited runs and the zero padding past the end of
 * the file. Background tasks search the bytes on disk, save the edits, export the edit map to a
 * text batch file or merge one back in, and load recent files from shared preferences. Edits go
 * through writeBytes, which pushes an undo command, and undoWrite puts bytes back. The adapter,
 * command history and scale detector exist only after the list's first layout pass, so earlier
 * callers must allow for them being null. Row reads in getView and patch writes in SaveFileTask
 * synchronize on the activity around each seek and transfer.
 */
package org.test.flashtest.editor.hex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import callback.ResultCallback;
import app.dialog.DialogHelper;
import app.filebrowser.copymove.CachedImage;
import app.io.SeekableFile;
import app.io.TextFileWriter;
import app.inputfilter.DigitLimitFilter;
import app.inputfilter.HexInputFilter;
import app.inputfilter.HexLimitFilter;
import app.file.DocumentFileUtils;
import app.file.ExternalStorage;
import undo.CommandHistory;
import undo.HexEditCommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.editor.hex.control.HeaderListView;
import org.test.flashtest.editor.hex.ui.HexFileOpenDialog;
import org.test.flashtest.editor.hex.ui.HexFileSaveDialog;
import org.test.flashtest.editor.hex.ui.HexHistoryDialog;
import org.test.flashtest.editor.hex.ui.HexInputEditDialog;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.BooleanPrefs;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.KeyListenerUtil;
import org.test.flashtest.util.PopupMessages;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

/**
 * Handles the search bar and toolbar buttons itself as their click listener, and hides or shows
 * the action bar from the list's scroll callbacks.
 */
public class HexEditorActivity extends MyAppCompatActivity implements View.OnClickListener, ObservableScrollViewCallbacks {
    private final String logTag = "HexViewerActivity";
    private ScaleGestureDetector scaleDetector;
    /**
     * Text size in pixels last seen on a row's hex view. getView compares each row against it to
     * decide whether to post the ellipsis check, so setting it to 0 forces that check on the next
     * row drawn.
     */
    private float lastTextSize;

    private HexAdapter adapter;
    /**
     * Path of the file being edited. openFile reassigns it, and SaveFileTask reopens the handle
     * from it and uses it as the backup source.
     */
    String filePath;
    private Toolbar toolBar;
    private HeaderListView listView;

    private CharSequence titleText;
    private CharSequence currentTitle;

    /**
     * Handle shared by the adapter, readBytes and the save task. openFile, reopenEditor and the
     * save task replace it, and onDestroy sets it to null after closing it.
     */
    private SeekableFile hexFile;
    /**
     * Size captured when a file is opened. getView and readBytes use it to decide whether an
     * offset lies past the end, while getCount and adjustExtraRows ask the handle directly.
     */
    private long fileSize = 0;

    private ProgressBar progressBar;
    private ViewGroup searchArea;
    private EditText searchInput;
    private TextView foundLabel;
    private ImageView prevButton;
    private ImageView nextButton;
    private ImageView searchButton;
    private CheckBox hexSearchCheck;
    private ImageView closeButton;
    private ImageView undoButton;
    private ImageView searchIcon;
    private ImageView goButton;
    private ImageView saveButton;
    private ImageView saveAsButton;

    private LayoutInflater inflater;

    private HexInputFilter inputFilter;
    private HexInputEditDialog inputEditDialog;

    private CommandHistory commandHistory;

    /**
     * Pending edits keyed by absolute offset. Keys may lie beyond the end of the file, and a
     * non-empty map is what marks the document as unsaved for the title star and the close
     * prompts.
     */
    public HashMap<Long, Byte> modifiedBytes = new HashMap<Long, Byte>();
    /**
     * Directory chosen in the last save dialog. It is the fallback start folder when the open
     * file's parent directory no longer exists.
     */
    private File lastSaveDir;
    /**
     * Font loaded from assets in onCreate; it stays null if loading throws.
     */
    private Typeface hexTypeface;

    /**
     * call this method carefully to avoid memory leak.<br>
     * The outer Activity instance will not be GC'ed until the Task finished.<br>
     **/
    private AlertDialog showApplyingDialog(final WeakReference<ApplyBatchTask> taskRef, String msg) {
        // Builds the progress dialog for ApplyBatchTask. The dialog reaches the task only through
        // the weak reference, so it does not keep the task alive.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.hexeditor_saving_dlg, null);
        TextView messageTv = (TextView) view.findViewById(R.id.messageTv);
        messageTv.setText(msg);

        AlertDialog dialog = new RoundCornerAlertDialogBuilder(this).setTitle(getString(R.string.save))
                .setView(view)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The button dismisses the dialog itself, so cancelTask gets false and
                        // does not dismiss it a second time. A collected task is simply skipped.
                        if (taskRef.get() != null) {
                            taskRef.get().cancelTask(false);
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel from the back key or an outside touch already dismisses the
                        // dialog, so false is passed here as well.
                        if (taskRef.get() != null) {
                            taskRef.get().cancelTask(false);
                        }
                    }
                }).show();
        return dialog;
    }

    /**
     * call this method carefully to avoid memory leak.<br>
     * The outer Activity instance will not be GC'ed until the Task finished.<br>
     **/
    private AlertDialog showSavingDialog(final WeakReference<SaveBatchTask> taskRef, String msg) {
        // Same pattern as the applying dialog, typed for SaveBatchTask and shown with the given
        // message.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.hexeditor_saving_dlg, null);
        TextView messageTv = (TextView) view.findViewById(R.id.messageTv);
        messageTv.setText(msg);

        AlertDialog dialog = new RoundCornerAlertDialogBuilder(this).setTitle(getString(R.string.save))
                .setView(view)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (taskRef.get() != null) {
                            taskRef.get().cancelTask(false);
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (taskRef.get() != null) {
                            taskRef.get().cancelTask(false);
                        }
                    }
                }).show();
        return dialog;
    }

    private DetailFileTask detailTask;

    /**
     * Runs the details task only for a file that exists. Any previous details task is stopped
     * first, and the field then points at the new one.
     */
    private void showFileDetails(File f) {
        if (f.exists()) {
            stopDetailTask();
            startDetailTask(f);
        } else {
            DialogHelper.showMessageDialogSafely(this, getString(R.string.notice_caption), getString(R.string.msg_file_not_exist));
        }
    }

    /**
     * Stores "lineCount,position,millis" under the path as key, for example 0,0 followed by the
     * current time. Every caller passes zeros, so HistoryLoadTask only reads back the third part,
     * the timestamp. Empty paths are ignored.
     */
    private void saveHistoryPosition(String filePath, int lineCount, int position) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        SharedPreferences pref = getSharedPreferences("hex_edit_history", Context.MODE_PRIVATE);
        pref.edit().putString(filePath, String.format("%d,%d,%d", lineCount, position, System.currentTimeMillis())).apply();
    }

    private HistoryLoadTask historyTask;

    /**
     * Reads the history preferences in doInBackground and builds up to 20 existing files, newest
     * first, then opens the history dialog in onPostExecute. The cancelled flag is checked between
     * steps because cancel(false) does not interrupt the work.
     */
    class HistoryLoadTask extends CommonTask<Void, Void, Void> {
        boolean cancelled = false;
        File[] result = null;

        private File[] loadRecentFiles() {
            SharedPreferences pref = getSharedPreferences("hex_edit_history", Context.MODE_PRIVATE);
            ArrayList<RecentEntry> entries = new ArrayList<RecentEntry>();
            entries.removeAll(entries);
            // Iterates every stored key. Values that are not strings, or have fewer than three
            // comma-separated parts, are passed over.
            Map<String, ?> prefMap = pref.getAll();
            for (Map.Entry<String, ?> entry : prefMap.entrySet()) {
                if (cancelled)
                    return null;

                Object stored = entry.getValue();
                if (stored instanceof String) {
                    String value = (String) stored;
                    String[] parts = value.split(",");
                    if (parts.length >= 3) {
                        try {
                            RecentEntry recentEntry = new RecentEntry();
                            recentEntry.path = entry.getKey();
                            // parts[2] is the timestamp written by saveHistoryPosition. A number
                            // that fails to parse is logged and that entry skipped. Paths whose
                            // files no longer exist are left out of the list, but their keys stay
                            // in the preferences.
                            recentEntry.time = Long.parseLong(parts[2]);
                            if (new File(recentEntry.path).exists()) {
                                entries.add(recentEntry);
                            }
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                        }
                    }
                }
            }

            if (entries.size() == 0) {
                return null;
            }

            // newest first
            Collections.sort(entries, new Comparator<RecentEntry>() {
                @Override
                public int compare(RecentEntry lhs, RecentEntry rhs) {
                    if (lhs.time < rhs.time) {
                        return 1;
                    } else if (lhs.time > rhs.time) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });

            if (cancelled) {
                return null;
            }

            // Caps the list. With 25 entries, files gets the 20 newest and the keys of the 5
            // oldest are removed from the preferences. Keys skipped earlier because their files
            // were missing are not touched here.
            int maxCount = 20;
            int fileCount = entries.size();
            if (fileCount > maxCount) {
                fileCount = maxCount;
            }
            File[] files = new File[fileCount];
            SharedPreferences.Editor editor = pref.edit();
            for (int i = 0, n = entries.size(); i < n; i++) {
                if (i < files.length) {
                    files[i] = new File(entries.get(i).path);
                } else {
                    editor.remove(entries.get(i).path);
                }
            }
            // apply() queues the removals asynchronously, so the returned array does not wait on
            // the disk write.
            editor.apply();
            return files;
        }

        class RecentEntry {
            String path;
            long time;
        }

        /**
         * Sets the flag as well as requesting cancellation, because loadRecentFiles polls the flag
         * and onPostExecute checks both.
         */
        public void stopTask() {
            if (!cancelled) {
                cancel(false);
                cancelled = true;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (cancelled) {
                return null;
            }
            result = loadRecentFiles();
            // A cancel that arrives during the load discards whatever was read.
            if (cancelled) {
                result = null;
                return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A history that is empty or has no existing files shows nothing at all.
            if (!cancelled && !isCancelled()) {
                if (this.result != null && this.result.length > 0) {
                    showHistoryDialog(this.result);
                }
            }
        }
    }

    private void showHistoryDialog(File[] recentFiles) {
        HexHistoryDialog dlg = new HexHistoryDialog();
        dlg.show(this, recentFiles);
    }

    private SearchTask searchTask;

    private SaveFileTask saveFileTask;
    private SaveBatchTask saveBatchTask;
    private ApplyBatchTask applyBatchTask;

    /**
     * Progress dialog for SaveFileTask. It shows the layout's own text, with no message set, and
     * cancels through the weak reference the same way as the other two dialogs.
     */
    private AlertDialog showSaveDialog(final WeakReference<SaveFileTask> taskRef) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.hexeditor_saving_dlg, null);
        AlertDialog dialog = new RoundCornerAlertDialogBuilder(this).setTitle(getString(R.string.save))
                .setView(view)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (taskRef.get() != null) {
                            taskRef.get().cancelTask(false);
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (taskRef.get() != null) {
                            taskRef.get().cancelTask(false);
                        }
                    }
                }).show();
        return dialog;
    }

    /**
     * Allows only one edit dialog at a time. Cancel and dismiss both clear the field and redraw
     * the list, so edits made in the dialog appear and the next tap can open a new dialog.
     */
    private void showInputEditDialog(final int offset) {
        if (inputEditDialog != null) {
            return;
        }

        inputEditDialog = new HexInputEditDialog(this, offset);
        inputEditDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                inputEditDialog = null;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        inputEditDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                inputEditDialog = null;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        inputEditDialog.setTitle(R.string.edit);
        inputEditDialog.show();
    }

    private void showGotoLineDialog() {
        // Does nothing while the adapter is missing or has fewer than two rows.
        if (adapter == null || adapter.getCount() <= 1) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.text_gotoline_dialog, (ViewGroup) findViewById(R.id.layout_root));
        final EditText gotoEdit = (EditText) view.findViewById(R.id.gotoLine_edit);
        gotoEdit.setKeyListener(KeyListenerUtil.getNumberKeyListener());
        // The valid range shown runs from 1 to getCount(), and that count includes the blank extra
        // rows past the end of the file.
        String msg = String.format(getString(R.string.gotoLine_msg), 1, adapter.getCount());
        TextView msgTv = (TextView) view.findViewById(R.id.gotoLine_text);
        msgTv.setText(msg);

        new RoundCornerAlertDialogBuilder(this).setTitle(getString(R.string.gotoLine_title))
                .setView(view)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String value = gotoEdit.getText().toString().trim();
                        if (value.length() == 0) return;
                        try {
                            int number = Integer.parseInt(value);
                            // The UI counts from 1 and the list from 0. With 100 rows, entering
                            // 100 scrolls to row 99 and places it 40 pixels below the top. Numbers
                            // out of range and empty input are ignored.
                            number -= 1;
                            if (number >= 0 && adapter != null && number < adapter.getCount()) {
                                listView.setSelectionFromTop(number, 40);
                            }
                        } catch (NumberFormatException e) {
                            AppLog.logThrowable(e);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void showMoveToAddressDialog() {
        if (adapter == null || adapter.getCount() <= 1) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.hex_moveto_address_dialog, (ViewGroup) findViewById(R.id.layout_root));
        // Shows the valid range in hex as 0 to fileSize-1; a 4096-byte file gives "fff".
        String msg = String.format(getString(R.string.moveto_address_msg), "0", Long.toHexString(getFileSize() - 1));
        final TextView msgTv = (TextView) view.findViewById(R.id.movetoAddr_text);
        msgTv.setText(msg);

        final EditText addrEdit = (EditText) view.findViewById(R.id.movetoAddr_edit);
        // Starts with the general hex filter. Switching the radio group replaces it with a filter
        // limited to the digit count of the file size.
        addrEdit.setFilters(new InputFilter[]{inputFilter});

        final RadioGroup inputtypeRg = (RadioGroup) view.findViewById(R.id.inputtypeRg);
        inputtypeRg.check(R.id.hexRadio);
        inputtypeRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                long fsize = getFileSize();
                if (checkedId == R.id.hexRadio) {
                    // The limit is the digit count of the size, not of the last address. For 4096
                    // bytes "1000" allows 4 digits, so "1000" can be typed but then fails the
                    // range check.
                    String lastAddr = Long.toHexString(fsize);
                    int len = lastAddr.length();
                    HexLimitFilter filter = new HexLimitFilter(len);
                    addrEdit.setFilters(new InputFilter[]{filter});
                    String msg = String.format(getString(R.string.moveto_address_msg), "0", Long.toHexString(fsize - 1));
                    msgTv.setText(msg);
                } else if (checkedId == R.id.decRadio) {
                    // Decimal mode uses the same rule: a size of 4096 allows 4 decimal digits.
                    String lastAddr = String.valueOf(fsize);
                    int len = lastAddr.length();
                    DigitLimitFilter filter = new DigitLimitFilter(len);
                    addrEdit.setFilters(new InputFilter[]{filter});
                    String msg = String.format(getString(R.string.moveto_address_msg), "0", String.valueOf(fsize - 1));
                    msgTv.setText(msg);
                }
            }
        });

        new RoundCornerAlertDialogBuilder(this).setTitle(getString(R.string.moveto_address))
                .setView(view)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String value = addrEdit.getText().toString().trim();
                        if (value.length() == 0) return;
                        ByteRange range;
                        long fsize = getFileSize();
                        try {
                            // Parses according to the checked radio button. Addresses outside [0,
                            // fileSize) are ignored, so edits that lie past the end cannot be
                            // jumped to here. A number too large for a long raises
                            // NumberFormatException, and its message is shown as a toast.
                            if (inputtypeRg.getCheckedRadioButtonId() == R.id.hexRadio) {
                                long caddr = Long.parseLong(value, 16);
                                if (caddr >= 0 && caddr < fsize) {
                                    // Jumping to an address selects that single byte, with start
                                    // equal to end.
                                    range = new ByteRange(caddr, caddr);
                                    selectRange(range);
                                }
                            } else {//dec
                                long daddr = Long.parseLong(value);
                                if (daddr >= 0 && daddr < fsize) {
                                    range = new ByteRange(daddr, daddr);
                                    selectRange(range);
                                }
                            }
                        } catch (NumberFormatException e) {
                            AppLog.logThrowable(e);
                            if (e.getMessage() != null) {
                                Toasts.showToastDuration(HexEditorActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    // show or hide the soft keyboard
    private void toggleSoftKeyboard(boolean b) {
        // Both directions go through searchInput. Hiding uses its window token, so it also works
        // after the search area is hidden.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (b) {
            imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        } else {
            IBinder binder = searchInput.getWindowToken();
            imm.hideSoftInputFromWindow(binder, 0);
        }
    }

    private void showToastOnUiThread(final String message, final int length) {
        // Used from doInBackground code to post toasts on the UI thread. The toast is dropped once
        // the activity is finishing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                Toasts.showToastDuration(HexEditorActivity.this, message, length);
            }
        });
    }

    private void startSaveBatchTask(File batchFile) {
        // Any previous batch save is cancelled without dismissing its dialog, and the field then
        // points at the new task.
        if (saveBatchTask != null) {
            saveBatchTask.cancelTask(false);
        }
        saveBatchTask = new SaveBatchTask(batchFile.getAbsolutePath());
        saveBatchTask.startTask(new Void[]{null});
    }

    private void startDetailTask(File f) {
        detailTask = new DetailFileTask(this, new CachedImage(f));
        detailTask.startTask(new Void[]{null});
    }

    /**
     * Copy mode: the open file is copied to the target and the edits are written into the copy. No
     * backup is made.
     */
    private void saveFileCopy(File targetFile) {//file copy mode
        startSaveFileTask(true, targetFile, null);
    }

    private void startSaveFileTask(boolean buildTargetMode, File targetFile, Runnable runAfterFileSave) {
        // Cancels any previous save without dismissing its dialog before replacing it.
        // runAfterFileSave, when given, takes the place of reopening the saved file.
        if (saveFileTask != null) {
            saveFileTask.cancelTask(false);
        }
        saveFileTask = new SaveFileTask(buildTargetMode, targetFile.getAbsolutePath(), runAfterFileSave);
        saveFileTask.startTask(new Void[]{null});
    }

    private void stopDetailTask() {
        if (detailTask != null) {
            detailTask.stopTask();
        }
    }

    private void stopSearchTask() {
        // Clearing the field makes the previous and next buttons do nothing until a new search
        // starts.
        if (searchTask != null) {
            searchTask.stopTask();
            searchTask = null;
        }
    }

    /**
     * Views inflated off screen from the row layout, used only for measuring. measureHex's text
     * size is also the current zoom size that getView copies onto every row, and
     * onConfigurationChanged drops both views so they are rebuilt.
     */
    private TextView measureHex;
    private TextView measureAddr;

    /**
     * Finds how many bytes fit on one row. Starting from the screen width, it takes off eight
     * address characters and 14dp, then adds one "BB " to the hex sample and one "B" to the ASCII
     * sample per byte until their combined width reaches what is left. The result is at most 16.
     */
    private void updateColumnCount() {
        int width = getWindowManager().getDefaultDisplay().getWidth();
        if (measureHex == null) {
            LinearLayout line = (LinearLayout) inflater.inflate(R.layout.hexeditor_item_line, null, false);
            measureHex = (TextView) line.findViewById(R.id.hexTv);
            measureAddr = (TextView) line.findViewById(R.id.addrTv);
            measureHex.setTypeface(hexTypeface);
            measureAddr.setTypeface(hexTypeface);
        }
        // The address is measured with the font but with the layout's default text size, not the
        // zoomed size.
        float avail = width - (int) measureAddr.getPaint().measureText("BBBBBBBB") - DensityUtil.dpToPx(this, 14.0F);
        int count = 16;
        String hexSample = "";
        String asciiSample = "";
        for (int i = 0; i < count; i++) {
            hexSample = hexSample + "BB ";
            asciiSample = asciiSample + "B";
            int hexWidth = (int) measureHex.getPaint().measureText(hexSample);
            // The ASCII sample is measured with the hex view's paint, so both samples share the
            // zoomed font and size.
            int asciiWidth = (int) measureHex.getPaint().measureText(asciiSample);
            int total = hexWidth + asciiWidth;
            // Stops at the first byte that no longer fits. If the byte at i = 10 overflows, count
            // becomes 10. If all 16 fit, count stays 16.
            if (total >= avail) {
                count = i;
                break;
            }
        }
        // The adapter can still be null here when the configuration changes before the first
        // layout.
        if (adapter != null) {
            adapter.setBytesPerLine(count);
        }
    }

    /**
     * adjust the extra rows so the list reaches past the last edited offset,<br>
     * even when that offset lies beyond the current file size.<br>
     **/
    private void refreshScrollRange() {
        // Finds the farthest edited offset, which may lie beyond the file.
        long lastEdit = 0;
        try {
            for (long l : modifiedBytes.keySet()) {
                lastEdit = Math.max(lastEdit, l);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        // Example: fileSize 1000 with an edit at 2000 and 16 bytes per line gives maxRows 125,
        // which adjustExtraRows uses to keep blank rows below that point.
        long maxFileOffset = Math.max(lastEdit, getFileSize());
        int maxRows = (int) (maxFileOffset / adapter.getBytesPerLine());
        adapter.adjustExtraRows(maxRows);
    }

    /**
     * ask and save edited hex file
     */
    private void confirmSaveFile() {
        // An empty edit map only adds a notice; the user can still save, and that saves in backup
        // mode.
        File f = new File(filePath);
        String msg = "";
        if (modifiedBytes.size() == 0) {
            msg += getString(R.string.msg_no_change_content) + "\n";
        }
        msg += (getString(R.string.msg_do_you_save_file) + "\n\"" + f.getName() + "\"");
        DialogHelper.showTwoButtonDialog(this, getString(R.string.confirmation), 
                msg, getString(R.string.ok), new Runnable() {
                  @Override
                  public void run() {
                      // Saves in place, because the target is the file's own path.
                      startSaveFileTask(false, new File(filePath), null);
                  }
              }, 
              getString(R.string.cancel), new Runnable() {
                  @Override
                  public void run() {
                  }
              });
    }

    private void setupListAdapter() {
        // Called once from the first global layout pass, when the list has its real width.
        adapter = new HexAdapter();
        listView.setAdapter(adapter);
        listView.setScrollViewCallbacks(this);
    }

    public void openFile(String path) {
        // The old handle is closed first. A failing close is only logged, so the new file still
        // opens.
        try {
            if (hexFile != null) {
                hexFile.close();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        try {
            // The path and title change before the new handle is opened, so they change even if
            // the open throws.
            filePath = path;
            File f = new File(filePath);
            setTitle(f.getName());
            hexFile = new SeekableFile(ImageViewerApp.getInstance(), f);
            fileSize = hexFile.getSize();
            
            // Needs the command history and adapter, which exist only after the first layout pass.
            // It drops undo steps and edits that belonged to the previous file, resets the
            // selection and extra rows, and returns to the top.
            commandHistory.clear();
            
            modifiedBytes.clear();

            adapter.resetView(true);
            listView.setSelection(0);
        } catch (Exception e) {
            AppLog.logThrowable(e);
            if (e.getMessage() != null) {
                showToastOnUiThread(e.getMessage(), Toast.LENGTH_SHORT);
            }
        }
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * Inclusive byte range in absolute file offsets; a single byte has start equal to end.
     */
    class ByteRange {
        public long start, end;

        public ByteRange(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Searches the bytes on disk for a text or hex pattern. params[0] is the path and params[1]
     * the pattern. Matches build up as ByteRanges, the first one is selected as soon as it is
     * found, and the previous and next buttons step through them.
     */
    private class SearchTask extends CommonTask<String, Void, Void> {
        private boolean cancelled;
        /**
         * Filled in doInBackground and read in onProgressUpdate and by the navigation methods; it
         * holds ByteRange elements.
         */
        private Vector matches = new Vector();
        /**
         * Stays -1 until the first match is shown.
         */
        private int matchIndex = -1;
        private boolean useHex;

        public SearchTask(boolean useHex) {
            this.useHex = useHex;
        }

        private void searchFile(File file, String search) {
            byte[] searchBuf;

            if (useHex) {
                // Spaces are removed and each pair of digits becomes one byte, so "4A 4B" becomes
                // 0x4A 0x4B. This needs an even length, which onClick ensures before starting the
                // task.
                String s = StringUtils.replace(search, " ", "");
                searchBuf = new byte[s.length() / 2];

                for (int i = 0, j = 0; i < s.length(); i += 2) {
                    searchBuf[j] = (byte) Integer.valueOf(s.substring(i, i + 2), 16).intValue();
                    j++;
                }
            } else {
                // Text mode uses the platform default charset.
                searchBuf = search.getBytes();
            }

            long index = 0;
            long matchStart = 0;
            int bufIndex = 0;
            FileInputStream fis = null;
            FileChannel channel = null;

            try {
                fis = new FileInputStream(file);
                channel = fis.getChannel();

                // Maps the whole file read-only. Only disk content is searched, so bytes in
                // modifiedBytes are not seen.
                MappedByteBuffer mbuf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());

                while (mbuf.hasRemaining() && cancelled == false) {
                    byte b = mbuf.get();

                    // A full match records its range and sets bufIndex to -1, which the increment
                    // below turns into 0. Matching then goes on after the match, so matches never
                    // overlap: "AA" in "AAA" is found once, at 0.
                    if (searchBuf[bufIndex] == b) {
                        if (bufIndex == 0)
                            matchStart = index;
                        if (bufIndex == searchBuf.length - 1) {
                            matches.add(new ByteRange(matchStart, matchStart + searchBuf.length - 1));
                            publishProgress((Void) null);
                            bufIndex = -1;
                        }

                        bufIndex++;
                    } else {
                        // After a partial match fails, the buffer is rewound by bufIndex bytes and
                        // index is set back, so scanning resumes one byte after matchStart.
                        // Searching "ABC" in "ABABC": the mismatch at index 2 rewinds to index 1,
                        // and the match is then found at 2.
                        if (bufIndex > 0) {
                            // restart right after the start of the partial match
                            mbuf.position(mbuf.position() - bufIndex);
                            index = matchStart;
                        }
                        bufIndex = 0;
                    }
                    index++;
                }
                // The channel is closed again in finally; a second close of a channel has no
                // further effect.
                channel.close();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } finally {
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (IOException e) {
                        //ignore
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        //ignore
                    }
                }
            }
        }

        private void updateFoundLabel() {
            int count = matches.size();
            // The label gets the total, the 1-based current position and the total again; before
            // any match is chosen it shows position 0.
            String msg = String.format(getString(R.string.searchFound), count, matchIndex + 1, count);
            foundLabel.setText(msg);
        }

        @Override
        protected Void doInBackground(String... params) {
            // A task stopped before it ran marks itself cancelled and does no work.
            if (cancelled) {
                cancel(true);
                return null;
            }
            String path = params[0];
            String str = params[1];
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }
            // Exceptions and OutOfMemoryError are only logged, so the task still ends normally
            // with the matches found so far.
            try {
                searchFile(file, str);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } catch (OutOfMemoryError e) {
                AppLog.logThrowable(e);
            }
            if (cancelled)
                cancel(true);
            return null;
        }

        public ByteRange getMatch(int index) {
            return (index >= 0 && index < matches.size()) ? (ByteRange) matches.get(index) : null;
        }

        public int getMatchCount() {
            return matches.size();
        }

        public void nextMatch() {
            // With one match there is nothing to step to, because that match was already selected.
            // The index wraps: with 3 matches, next from 2 goes to 0.
            if (getMatchCount() < 2)
                return;

            if (matchIndex + 1 >= getMatchCount()) {
                matchIndex = 0;
            } else {
                matchIndex++;
            }

            ByteRange range = getMatch(matchIndex);
            if (range != null) {
                selectRange(range);
            }
            updateFoundLabel();
        }

        public void prevMatch() {
            // Wraps the other way: previous from 0 goes to the last match.
            if (getMatchCount() < 2)
                return;

            if (matchIndex - 1 < 0) {
                matchIndex = getMatchCount() - 1;
            } else {
                matchIndex--;
            }

            ByteRange range = getMatch(matchIndex);
            if (range != null) {
                selectRange(range);
            }
            updateFoundLabel();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (!cancelled) {
                if (matchIndex == -1 && getMatchCount() > 0) {
                    matchIndex = 0;
                    ByteRange range = getMatch(0);
                    if (range != null) {
                        selectRange(range);
                    }
                }
                updateFoundLabel();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears the previous search's selection and shows the spinner before scanning starts.
            matchIndex = -1;
            progressBar.setVisibility(View.VISIBLE);
            selectRange(null);
        }

        @Override
        protected void onPostExecute(Void param) {
            // The spinner is hidden even when the search was cancelled; only the label update is
            // skipped.
            if (!cancelled && !isCancelled()) {
                if (matchIndex == -1 && getMatchCount() > 0) {
                    matchIndex = 0;
                }
                updateFoundLabel();
            }
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Only sets the flag, which searchFile checks before each byte.
         */
        public void stopTask() {
            cancelled = true;
        }
    }

    /**
     * Writes modifiedBytes to disk in one of two modes. Copy mode (save as) copies the open file
     * to targetPath. Backup mode renames the original to a .bak name and copies it back to the
     * same path. The target is then reopened and each edit written at its offset. On success it
     * either runs afterSave or reopens the target through openFile, which clears the edits.
     */
    class SaveFileTask extends CommonTask<Void, Void, Void> {
        private boolean cancelled = false;
        private AlertDialog progressDialog = null;
        private boolean failed = false;
        private String errorMessage = "";
        /**
         * True exactly when not in copy mode.
         */
        private boolean backupOriginal = false;

        private boolean copyToTarget;
        private String targetPath;
        private Runnable afterSave;

        public SaveFileTask(boolean buildTargetMode, String targetPath, Runnable runnable) {
            this.copyToTarget = buildTargetMode;
            this.targetPath = targetPath;
            this.afterSave = runnable;
            if (!buildTargetMode) {
                this.backupOriginal = true;
            }
        }

        /**
         * Raises IOException for a source that is missing, a directory or unreadable. A directory
         * target receives a file of the source's name. Data moves in 4 KB blocks.
         */
        private void copyFile(String fromFile, String toFile) throws IOException {
            File sourceFile = new File(fromFile);
            File targetFile = new File(toFile);

            if (!sourceFile.exists()) {
                throw new IOException("FileCopy: " + "no such source file: " + fromFile);
            }
            if (!sourceFile.isFile()) {
                throw new IOException("FileCopy: " + "can't copy directory: " + fromFile);
            }
            if (!sourceFile.canRead()) {
                throw new IOException("FileCopy: " + "source file is unreadable: " + fromFile);
            }

            if (targetFile.isDirectory()) {
                targetFile = new File(targetFile, sourceFile.getName());
            }

            FileInputStream from = null;
            OutputStream to = null;
            try {
                to = DocumentFileUtils.openOutputStream(ImageViewerApp.getInstance(), targetFile);
                from = new FileInputStream(sourceFile);
                
                byte[] buf = new byte[4096];
                int bytesRead;
                while ((bytesRead = from.read(buf)) != -1) {
                    to.write(buf, 0, bytesRead);
                }
            } finally {
                if (from != null) {
                    try {
                        from.close();
                    } catch (IOException e) {
                        AppLog.logThrowable(e);
                    }
                }
                if (to != null) {
                    try {
                        to.close();
                    } catch (IOException e) {
                        AppLog.logThrowable(e);
                    }
                }
                // Runs in finally, so hexFile is reopened on filePath even when the copy fails.
                reopenEditor();
            }
        }

        /**
         * Replaces the shared handle with a new one on filePath. Failures are only logged.
         */
        private void reopenEditor() {
            if (hexFile != null) {
                try {
                    hexFile.close();
                } catch (Exception e0) {
                    AppLog.logThrowable(e0);
                }
            }
            try {
                File targetFile = new File(filePath);
                hexFile = new SeekableFile(ImageViewerApp.getInstance(), targetFile);
            } catch (Exception e1) {
                AppLog.logThrowable(e1);
            }
        }

        /**
         * Acts once. The progress dialog is dismissed only when asked, because its own cancel
         * paths have already closed it.
         */
        public void cancelTask(boolean dlgDismiss) {
            if (!cancelled) {
                cancel(false);
                cancelled = true;
                if (dlgDismiss && progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog holds only a weak reference to the task, and the history timestamp for
            // the file is refreshed.
            progressDialog = showSaveDialog(new WeakReference<SaveFileTask>(this));
            saveHistoryPosition(filePath, 0, 0);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The handle is closed before the file is copied or renamed.
            try {
                if (hexFile != null) {
                    hexFile.close();
                }
            } catch (Exception e0) {
                AppLog.logThrowable(e0);
            }
            try {
                // In copy mode copyFile's finally has reopened hexFile on filePath, which a cancel
                // relies on here.
                if (copyToTarget) {
                    copyFile(filePath, targetPath);
                }
                if (cancelled) {
                    reopenEditor();
                    return null;
                }

                if (backupOriginal) {
                    File f = new File(filePath);
                    
                    // Picks the first free backup name among ten candidates. "data.bin" tries
                    // data.bak, then data1.bak up to data9.bak. A name with no dot, or whose only
                    // dot is at position 0, keeps its whole name, so ".cfg" becomes ".cfg.bak". If
                    // all ten exist, the last candidate is used.
                    int max = 10;
                    File backupFile = null;
                    String name = f.getName();
                    int dotPos = name.lastIndexOf('.');
                    for (int i = 0; i < max; i++) {
                        String backupName = name;
                        if (dotPos > 0)
                            backupName = name.substring(0, dotPos);
                        if (i > 0) {
                            backupName += String.valueOf(i);
                            backupName += ".bak";
                        } else {
                            backupName += ".bak";
                        }
                        backupFile = new File(f.getParent(), backupName);
                        if (!backupFile.exists()) {
                            break;
                        }
                    }
                    if (cancelled) {
                        reopenEditor();
                        return null;
                    }
                    // Moves the original to the backup name. A failed rename stops the save with
                    // an error message.
                    boolean result = DocumentFileUtils.renameFile(ImageViewerApp.getInstance(), f.getParentFile(), f.getName(), backupFile.getName());
                    if (!result) {
                        failed = true;
                        errorMessage = getString(R.string.msg_failed_to_create_backup_file);
                        return null;
                    } else {
                        String msg = String.format(getString(R.string.msg_succeed_create_backup_file), backupFile.getName());
                        showToastOnUiThread(msg, Toast.LENGTH_SHORT);
                    }
                    if (cancelled) {
                        // A cancel after the rename still copies the backup back, so the original
                        // path holds the file again.
                        copyFile(backupFile.getAbsolutePath(), targetPath);
                        return null;
                    }

                    // Both callers pass the file's own path as target in this mode, so this
                    // restores the original content under its name before patching.
                    copyFile(backupFile.getAbsolutePath(), targetPath);
                }
                if (cancelled)
                    return null;
                // copyFile reopened the handle on filePath, so it is closed and opened again on
                // the target before writing.
                if (hexFile != null) {
                    hexFile.close();
                }
                File targetFile = new File(targetPath);
                hexFile = new SeekableFile(ImageViewerApp.getInstance(), targetFile);

                // Writes each edit in turn; offsets past the current end first grow the file with
                // zeros.
                byte[] zeroBuf = new byte[128];
                Set<Long> offsetSet = modifiedBytes.keySet();
                Iterator<Long> iterator = offsetSet.iterator();
                while (iterator.hasNext() && !cancelled) {
                    long offset = iterator.next();
                    byte value = modifiedBytes.get(offset);

                    //check if we must enlarge the file size
                    int needSize = (int) (offset - hexFile.getSize());
                    if (needSize > 0) {
                        // Locks the activity like getView, so a row cannot be read between this
                        // seek and write.
                        synchronized (HexEditorActivity.this) {
                            hexFile.seek(hexFile.getSize());
                            while (needSize > 0) {
                                int writeSize = Math.min(zeroBuf.length, needSize);
                                hexFile.write(zeroBuf, 0, writeSize);
                                needSize -= writeSize;
                            }
                        }
                    }
                    synchronized (HexEditorActivity.this) {
                        hexFile.seek(offset);
                        hexFile.writeByte(value);
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
                failed = true;
                if (e.getMessage() != null) {
                    errorMessage = e.getMessage();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // The dialog is dismissed even after a cancel, while toasts and follow-ups run only
            // when the task was not cancelled.
            super.onPostExecute(param);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (!cancelled && !isCancelled()) {
                if (failed) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toasts.showToastDuration(HexEditorActivity.this, errorMessage, Toast.LENGTH_SHORT);
                    }
                } else {
                    // When afterSave is set it runs instead of openFile, so modifiedBytes still
                    // holds the saved edits. The callers pass actions that finish the activity or
                    // open a chooser for another file.
                    if (afterSave != null) {
                        afterSave.run();
                        return;
                    }
                    openFile(targetPath);
                }
            }
        }
    }

    /**
     * Exports the edit map as text: a marker line, then "offset:value" per edit, with the value as
     * a signed decimal byte. An edit of 0xFF at offset 16 is written as "16:-1". Lines come in the
     * map's iteration order.
     */
    class SaveBatchTask extends CommonTask<Void, Void, Void> {
        private boolean cancelled = false;
        private AlertDialog progressDialog = null;
        private boolean failed = false;
        private String errorMessage = "";

        private String path;

        public SaveBatchTask(String path) {
            this.path = path;
        }

        /**
         * Acts once. It dismisses the progress dialog only when asked.
         */
        public void cancelTask(boolean dlgDismiss) {
            if (!cancelled) {
                cancel(false);
                cancelled = true;
                if (dlgDismiss && progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cancels through a weak reference to this task.
            progressDialog = showSavingDialog(new WeakReference<SaveBatchTask>(this), getString(R.string.saving));
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (cancelled) {
                    return null;
                }

                File f = new File(path);
                if (cancelled)
                    return null;

                File file = new File(f.getAbsolutePath());
                TextFileWriter writer = new TextFileWriter(ImageViewerApp.getInstance(), file);
                writer.write("batch_file_magic_code");
                writer.write("\n");
                Set<Long> offsetSet = modifiedBytes.keySet();
                Iterator<Long> iterator = offsetSet.iterator();
                // A cancel stops writing after the current line, and the partly written file is
                // still closed.
                while (iterator.hasNext() && !cancelled) {
                    long offset = iterator.next();
                    byte value = modifiedBytes.get(offset);
                    String line = String.valueOf(offset) + ":" + String.valueOf(value) + "\n";
                    writer.write(line);
                }
                writer.close();
            } catch (Exception e) {
                AppLog.logThrowable(e);
                failed = true;
                if (e.getMessage() != null) {
                    errorMessage = e.getMessage();
                }
            }

            return null;
        }

        /**
         * Success and error toasts are shown only for a task that was not cancelled.
         */
        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (!cancelled && !isCancelled()) {
                if (failed) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toasts.showToastDuration(HexEditorActivity.this, errorMessage, Toast.LENGTH_SHORT);
                    }
                } else {
                    Toasts.showToastDuration(HexEditorActivity.this, getString(R.string.succeed_to_save_batch_file), Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Reads a batch file and merges its entries into modifiedBytes, replacing edits at the same
     * offsets. These entries do not go through writeBytes, so no undo command or title star is
     * produced.
     */
    class ApplyBatchTask extends CommonTask<Void, Void, Void> {
        private boolean cancelled = false;
        private AlertDialog progressDialog = null;
        private boolean failed = false;
        private String errorMessage = "";
        /**
         * Becomes true once the marker line has been read. onPostExecute uses it to tell a batch
         * file apart.
         */
        boolean isBatch = false;

        private String path;

        public ApplyBatchTask(String path) {
            this.path = path;
        }

        public void cancelTask(boolean dlgDismiss) {
            if (!cancelled) {
                cancel(false);
                cancelled = true;
                if (dlgDismiss && progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = showApplyingDialog(new WeakReference<ApplyBatchTask>(this), getString(R.string.applying));
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (cancelled) {
                    return null;
                }

                File f = new File(path);
                if (cancelled)
                    return null;

                File file = new File(f.getAbsolutePath());
                BufferedReader scan = new BufferedReader(new FileReader(file));
                try {
                while (true) {
                    String line = scan.readLine();
                    if (line == null) {
                        break;
                    }
                    if (cancelled) {
                        return null;
                    }
                    String temp = line.trim();
                    // Lines before the marker are skipped, so the marker need not be the first
                    // line.
                    if (!isBatch) {
                        if ("batch_file_magic_code".equals(temp)) {
                            isBatch = true;
                        }
                        continue;
                    }
                    int index = temp.indexOf(':');
                    // The colon may be neither first nor last. "16:-1" gives offset 16 and byte
                    // -1. Byte.parseByte accepts -128 to 127, so "255" throws and ends the whole
                    // task with an error, while entries put before it stay in the map.
                    if (index > 0 && index < temp.length() - 1) {
                        String offsetStr = temp.substring(0, index);
                        if (!TextUtils.isEmpty(offsetStr)) {
                            long offset = Long.parseLong(offsetStr);
                            String valueStr = temp.substring(index + 1);
                            byte value = Byte.parseByte(valueStr);
                            modifiedBytes.put(offset, value);
                        }
                    }
                }
                } finally {
                    // Closes the reader on every exit, including a cancel that returns from inside
                    // the loop.
                    scan.close();
                }

                // A file read to the end without the marker is reported as not a batch file.
                if (!isBatch) {
                    errorMessage = getString(R.string.msg_not_batch_file);
                    failed = true;
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
                failed = true;
                if (e.getMessage() != null) {
                    errorMessage = e.getMessage();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (!cancelled && !isCancelled()) {
                if (failed && !TextUtils.isEmpty(errorMessage)) {
                    Toasts.showToastDuration(HexEditorActivity.this, errorMessage, Toast.LENGTH_SHORT);
                } else if (isBatch) {
                    // Redraws so the merged edits appear in yellow.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    Toasts.showToastDuration(HexEditorActivity.this,
                            getString(R.string.succeed_to_apply_batch_file),
                            Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * List adapter with one row per bytesPerLine bytes, plus extraRows blank rows past the end so
     * edits can be placed beyond the file. It also records touch positions to open the byte
     * editor, and as a Runnable it checks whether a row's text was cut off.
     */
    class HexAdapter extends BaseAdapter implements View.OnTouchListener, View.OnClickListener, Runnable {
        private final int selectionBgColor = Color.BLUE;
        private final int selectionTextColor = Color.WHITE;
        private final int asciiHighlightBg = Color.YELLOW;
        private final int asciiHighlightText = Color.BLACK;

        private int bytesPerLine = 16;//default value
        /**
         * Stays 16 bytes long. bytesPerLine values from updateColumnCount and run never exceed 16.
         */
        private byte[] lineBytes = new byte[bytesPerLine];
        /**
         * Scratch values for the row that getView is building.
         */
        private int readCount = 0;
        private long lineOffset;
        /**
         * Inclusive absolute offsets of the selection, -1 when nothing is selected. The row and
         * column fields are derived from them.
         */
        private long selStart = -1L, selEnd = -1L;
        private int selRow = -1, selEndRow = -1, selCol = -1, selEndCol = -1;
        private Spannable highlightedLine, highlightedAscii;
        private boolean highlighted = false;

        private final int defaultExtraRows = 20;//add extra rows
        /**
         * Blank rows added after the last file row; adjustExtraRows grows and shrinks it.
         */
        private int extraRows = 20;//add extra rows

        /**
         * Runs of edited bytes in the current row, each as x = first column and y = column after
         * the run.
         */
        private ArrayList<Point> matchRanges = new ArrayList<Point>();

        public int getBytesPerLine() {
            return bytesPerLine;
        }

        /**
         * Marks a refresh as pending, so the next getCount notifies again under the new row width.
         */
        public void setBytesPerLine(int newBytesPerLine) {
            bytesPerLine = newBytesPerLine;
            requestRefresh(true);
            notifyDataSetChanged();
        }

        /**
         * Clears the selection and the extra rows grown by edits. The derived row and column
         * fields are left as they were.
         */
        public void resetView(boolean notify) {
            extraRows = defaultExtraRows;
            selStart = -1L;
            selEnd = -1L;
            if (notify) {
                notifyDataSetChanged();
            }
        }

        /**
         * adjust the extra rows added in getCount()
         */
        public void adjustExtraRows(int maxFileRows) {
            try {
                int fileRows = (int) (hexFile.getSize() / bytesPerLine) + (hexFile.getSize() % bytesPerLine > 0 ? 1 : 0);
                int maxRows = fileRows + extraRows - maxFileRows;
                if (maxRows < defaultExtraRows) {
                    extraRows += defaultExtraRows;
                } else if (maxRows > defaultExtraRows) {
                    extraRows -= (maxRows - defaultExtraRows);
                }
                requestRefresh(true);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }

        @Override
        public int getCount() {
            try {
                // Uses the pending flag once to notify the list again from inside getCount, so
                // views built under an old row width are rebuilt.
                if (refreshPending.get()) {
                    refreshPending.set(false);
                    notifyDataSetChanged();
                }
                long size = hexFile.getSize();
                // Rounds up: 1000 bytes at 16 per line is 62 full rows plus a short one, 63 in
                // total.
                int rows = (int) (size / bytesPerLine) + (size % bytesPerLine > 0 ? 1 : 0);
                // The selection is re-derived here so it follows a change of bytesPerLine.
                if (selStart >= 0 && selEnd >= 0) {
                    selRow = (int) (selStart / bytesPerLine);
                    selCol = (int) (selStart % bytesPerLine);
                    selEndRow = (int) (selEnd / bytesPerLine);
                    selEndCol = (int) (selEnd % bytesPerLine);
                }
                rows += extraRows;
                return rows;
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            // Returns 0 when the size cannot be read, for example once onDestroy has nulled the
            // handle.
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            TextView addrView, hexView, asciiView;

            ViewHolder(View view) {
                addrView = (TextView) view.findViewById(R.id.addrTv);
                hexView = (TextView) view.findViewById(R.id.hexTv);
                asciiView = (TextView) view.findViewById(R.id.asciiTv);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Resets the per-row highlight state, because these fields are shared by every row.
            matchRanges.clear();
            highlightedLine = null;

            View view = null;
            ViewHolder holder = null;
            if (convertView == null) {
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.hexeditor_item_line, parent, false);
                view = layout;
                holder = new ViewHolder(layout);
                try {
                    holder.addrView.setTypeface(hexTypeface);
                    holder.hexView.setTypeface(hexTypeface);
                    holder.asciiView.setTypeface(hexTypeface);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // The row position travels in the tag so onClick can compute the byte's offset.
            holder.hexView.setTag(Integer.valueOf(position));
            holder.hexView.setOnTouchListener(this);
            holder.hexView.setOnClickListener(this);

            // Copies the zoomed size from the measuring view onto this row.
            if (measureHex != null) {
                holder.hexView.setTextSize(TypedValue.COMPLEX_UNIT_PX, measureHex.getTextSize());
            }
            // After a size change, one check is posted 100 ms later on this view, when its layout
            // exists. Any pending check on the previously measured view is removed first.
            if (lastTextSize != holder.hexView.getTextSize()) {
                if (measuredView != null) {
                    measuredView.removeCallbacks(this);
                }
                measuredView = holder.hexView;
                measuredView.removeCallbacks(this);
                holder.hexView.postDelayed(this, 100);
                lastTextSize = holder.hexView.getTextSize();
            }
            AppLog.logDebug("hex", "" + holder.hexView.getWidth());
            // Absolute offset of the row's first byte.
            lineOffset = (bytesPerLine * position);

            try {
                int cleanOffset = -1;
                // A row wholly past the end shows zeros, and cleanOffset 0 greys the whole row.
                if (lineOffset >= fileSize) {
                    for (int i = 0; i < lineBytes.length; i++) {
                        lineBytes[i] = 0;
                    }
                    readCount = bytesPerLine;
                    cleanOffset = 0;
                } else {
                    // Locks the activity so the seek and read are not split by the save task's
                    // writes.
                    synchronized (HexEditorActivity.this) {
                        hexFile.seek(lineOffset);
                        readCount = hexFile.read(lineBytes, 0, bytesPerLine);
                    }
                    // The last row of a file is short. With 1000 bytes and 16 per line, row 62
                    // starts at 992 and reads 8 bytes, so columns 8 to 15 are zeroed and greyed.
                    // readCount is raised to the full width so the row lays out like the others.
                    if (bytesPerLine > readCount) {
                        if (readCount < 0) {
                            readCount = 0;
                        }
                        cleanOffset = readCount;
                        for (int i = cleanOffset; i < lineBytes.length; i++) {
                            lineBytes[i] = 0;
                        }
                        readCount = bytesPerLine;
                    }
                }

                if (readCount > 0) {
                    int index = -1;
                    //check modified bytes : highlight 
                    for (int k = 0; k < readCount; k++) {
                        Byte modifiedByte = modifiedBytes.get(lineOffset + k);
                        if (modifiedByte != null) {
                            lineBytes[k] = modifiedByte.byteValue();
                            if (index == -1) index = k;
                        } else {
                            if (index >= 0) {
                                matchRanges.add(new Point(index, k));
                            }
                            index = -1;
                        }
                    }
                    if (index >= 0) {
                        matchRanges.add(new Point(index, readCount));
                    }

                    // Eight uppercase hex digits; larger offsets print with more digits.
                    String addr = String.format("%08X", lineOffset);
                    holder.addrView.setText(addr);

                    // Each byte takes two digits plus one separating space, so column c starts at
                    // character 3c. A full row of 16 bytes is 47 characters long.
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < readCount; i++) {
                        String hex = String.format("%02X", lineBytes[i]);
                        sb.append(hex);
                        if (i < readCount - 1)
                            sb.append(" ");
                    }
                    for (int i = 0; i < bytesPerLine - readCount; i++) {
                        if (i == 0)
                            sb.append(" ");
                        sb.append("  ");
                        if (i < bytesPerLine - readCount - 1)
                            sb.append(" ");
                    }

                    highlighted = false;
                    // Colours only the first and last rows of the selection. Within one row it
                    // spans 3*selCol to 3*selEndCol+2, so columns 2 to 4 cover characters 6 to 13.
                    // A start row runs to its end and an end row starts from 0.
                    if (selRow == position || selEndRow == position) {//selection
                        highlightedLine = new SpannableString(sb.toString());
                        if (selRow == selEndRow) {
                            final int startO = selCol * 3, endO = selEndCol * 3;
                            BackgroundColorSpan sp = new BackgroundColorSpan(selectionBgColor);
                            highlightedLine.setSpan(sp, startO, endO + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ForegroundColorSpan sp2 = new ForegroundColorSpan(selectionTextColor);
                            highlightedLine.setSpan(sp2, startO, endO + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            if (selRow == position) {
                                final int startO = selCol * 3, endO = (bytesPerLine - 1) * 3;
                                BackgroundColorSpan sp = new BackgroundColorSpan(selectionBgColor);
                                highlightedLine.setSpan(sp, startO, endO + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                ForegroundColorSpan sp2 = new ForegroundColorSpan(selectionTextColor);
                                highlightedLine.setSpan(sp2, startO, endO + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (selEndRow == position) {
                                final int endO = selEndCol * 3;
                                BackgroundColorSpan sp = new BackgroundColorSpan(selectionBgColor);
                                highlightedLine.setSpan(sp, 0, endO + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                ForegroundColorSpan sp2 = new ForegroundColorSpan(selectionTextColor);
                                highlightedLine.setSpan(sp2, 0, endO + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                        highlighted = true;
                    } else {
                        //greyed padding beyond the end of the file
                        if (cleanOffset >= 0) {
                            highlightedLine = new SpannableString(sb.toString());
                            int startO = cleanOffset * 3;
                            int endO = (bytesPerLine - 1) * 3;
                            ForegroundColorSpan sp = new ForegroundColorSpan(Color.GRAY);
                            highlightedLine.setSpan(sp, startO, endO + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        //modified byte ranges
                        if (matchRanges.size() > 0) {
                            if (highlightedLine != null) {
                            } else {
                                highlightedLine = new SpannableString(sb.toString());
                            }
                            for (int i = 0, n = matchRanges.size(); i < n; i++) {
                                Point point = matchRanges.get(i);
                                int startO = point.x * 3;
                                int endO = point.y * 3;
                                ForegroundColorSpan sp = new ForegroundColorSpan(Color.YELLOW);
                                highlightedLine.setSpan(sp, startO, endO - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                    if (highlighted) {
                        holder.hexView.setText(highlightedLine);
                    } else {
                        if (highlightedLine != null) {
                            holder.hexView.setText(highlightedLine);
                        } else {
                            holder.hexView.setText(sb.toString());
                        }
                    }
                    sb.delete(0, sb.length());
                    for (int i = 0; i < readCount; i++) {
                        // Only bytes 0x20 to 0x7E are shown as characters. Bytes from 0x80 are
                        // negative as Java bytes, so they fail the test and show as '.'.
                        if (lineBytes[i] >= 0x20 && lineBytes[i] <= 0x7e) {//printable ASCII
                            sb.append((char) lineBytes[i]);
                        } else {
                            sb.append(".");
                        }
                    }
                    for (int i = 0; i < bytesPerLine - readCount; i++) {
                        sb.append(" ");
                    }
                    // The ASCII column uses one character per byte, so its spans use the columns
                    // directly, with the end exclusive.
                    if (highlighted) {
                        highlightedAscii = new SpannableString(sb.toString());
                        if (selRow == selEndRow) {
                            int startO = selCol, endO = selEndCol;
                            BackgroundColorSpan sp = new BackgroundColorSpan(asciiHighlightBg);
                            highlightedAscii.setSpan(sp, startO, endO + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ForegroundColorSpan sp2 = new ForegroundColorSpan(asciiHighlightText);
                            highlightedAscii.setSpan(sp2, startO, endO + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            if (selRow == position) {
                                int startO = selCol, endO = bytesPerLine;
                                BackgroundColorSpan sp = new BackgroundColorSpan(asciiHighlightBg);
                                highlightedAscii.setSpan(sp, startO, endO, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                ForegroundColorSpan sp2 = new ForegroundColorSpan(asciiHighlightText);
                                highlightedAscii.setSpan(sp2, startO, endO, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (selEndRow == position) {
                                int endO = selEndCol;
                                BackgroundColorSpan sp = new BackgroundColorSpan(asciiHighlightBg);
                                highlightedAscii.setSpan(sp, 0, endO + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                ForegroundColorSpan sp2 = new ForegroundColorSpan(asciiHighlightText);
                                highlightedAscii.setSpan(sp2, 0, endO + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                        holder.asciiView.setText(highlightedAscii);
                    } else {
                        holder.asciiView.setText(sb.toString());
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            return view;
        }

        /**
         * Row view whose layout run() inspects for a cut-off line.
         */
        TextView measuredView;
        /**
         * Set by requestRefresh and used up by getCount.
         */
        AtomicBoolean refreshPending = new AtomicBoolean(false);

        @Override
        public void run() {
            try {
                if (measuredView != null) {
                    Layout layout = measuredView.getLayout();
                    if (layout != null) {
                        int lines = layout.getLineCount();
                        if (lines > 0) {
                            int ellipsisCount = layout.getEllipsisCount(lines - 1);
                            if (ellipsisCount > 0) {
                                // If the text is ellipsized, retry with one byte less per line.
                                AppLog.logInfo("" + lines);
                                if (bytesPerLine > 0) {
                                    lastTextSize = 0;//make reloading things
                                    int tmpBytesPerLine = bytesPerLine - 1;
                                    bytesPerLine = tmpBytesPerLine;
                                    requestRefresh(true);
                                    notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }

        public void requestRefresh(boolean forceRefresh) {
            // Only sets the flag; the list is notified when it next calls getCount.
            refreshPending.set(forceRefresh);
        }

        /**
         * Stores the range and derives rows and columns at the current width. If the start row is
         * off screen, the list scrolls to it 40 pixels below the top, 100 ms later.
         */
        public void setSelection(long start, long end) {
            selStart = start;
            selEnd = end;
            if (start >= 0 && end >= 0) {
                selRow = (int) (start / bytesPerLine);
                selCol = (int) (start % bytesPerLine);
                selEndRow = (int) (end / bytesPerLine);
                selEndCol = (int) (end % bytesPerLine);
                if (selRow > listView.getLastVisiblePosition() || selRow < listView.getFirstVisiblePosition()) {
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listView.setSelectionFromTop(selRow, 40);
                        }
                    }, 100);
                }
            } else {
                selRow = selEndRow = selCol = selEndCol = -1;
            }
        }

        int touchRow = -1, touchOffset = -1;

        /**
         * Records the line and character index under the finger on ACTION_DOWN, taking off padding
         * and adding scroll. It returns false so the click still fires and onClick can read them.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Find character offset
                TextView widget = (TextView) v;
                Layout layout = widget.getLayout();

                if (layout != null) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    x -= widget.getTotalPaddingLeft();
                    y -= widget.getTotalPaddingTop();

                    x += widget.getScrollX();
                    y += widget.getScrollY();

                    int line = layout.getLineForVertical(y);
                    touchRow = line;
                    int index = layout.getOffsetForHorizontal(line, x);
                    touchOffset = index;
                    
                    AppLog.logWtf("index", "" + index);
                }
            }
            return false;
        }
        
        int pendingRow = 0, pendingCol = 0;

        /**
         * Turns the recorded character index into a two-digit byte cell of the row. In "0A 1B 2C"
         * a touch on 'B' at 4 sees a space next, so the cell runs 3 to 4, "1B", which is byte
         * 4/... start 3/3 = 1 of the row. A touch on the space at 2 moves to the digit at 3 first.
         */
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag == null || !(tag instanceof Integer)) {
                return;
            }

            try {
                if (touchRow < 0 || touchOffset < 0) {
                    return;
                }
                TextView widget = (TextView) v;
                int row = ((Integer) tag).intValue();
                int lineOffset = row * bytesPerLine;
                String text = widget.getText().toString();
                int k = touchOffset;
                // A touch beyond the text is pulled back onto its last character.
                if (k > 0 && k >= text.length()) {
                    k = text.length() - 1;
                }
                String value = "";
                if (k >= 0 && k < text.length()) {
                    char ch = text.charAt(k);
                    int start = -1, end = -1;
                    if (ch != ' ') {
                        if (k == 0) {
                            start = k;
                            end = k + 1;
                        } else if (k == text.length() - 1) {
                            start = k - 1;
                            end = k;
                        } else {
                            if (text.charAt(k + 1) == ' ') {
                                start = k - 1;
                                end = k;
                            } else {
                                start = k;
                                end = k + 1;
                            }
                        }
                        value = value + text.charAt(start) + text.charAt(end);
                        AppLog.logDebug(logTag, value);
                    } else {
                        // touched a blank: move to the neighbouring hex digit
                        if (k == 0) {
                            start = k + 1;
                            end = k + 2;
                            ch = text.charAt(start);
                            k = start;
                        } else if (k == text.length() - 1) {
                            start = k - 1;
                            end = k;
                            ch = text.charAt(start);
                            k = start;
                        } else {//middle
                            if (text.charAt(k + 1) != ' ') {
                                start = k + 1;
                                end = k + 2;
                                ch = text.charAt(start);
                                k = start;
                            } else {
                                start = k - 1;
                                end = k;
                                ch = text.charAt(start);
                                k = start;
                            }
                        }
                        if (ch != ' ') {
                            if (k == 0) {
                                start = k;
                                end = k + 1;
                            } else if (k == text.length() - 1) {
                                start = k - 1;
                                end = k;
                            } else {
                                if (text.charAt(k + 1) == ' ') {
                                    start = k - 1;
                                    end = k;
                                } else {
                                    start = k;
                                    end = k + 1;
                                }
                            }
                            value = value + text.charAt(start) + text.charAt(end);
                            AppLog.logDebug(logTag, value);
                        }
                    }
                    // Opens the editor only when two non-space digits were found, at the row's
                    // offset plus start/3.
                    if (value.trim().length() == 2) {
                        int offset = lineOffset + start / 3;
                        showInputEditDialog(offset);
                    }
                } else {
                    AppLog.logDebug(logTag, "out of range");
                }

            } finally {
                // Reset on every exit, so a click with no touch-down recorded first is ignored.
                touchRow = -1;
                touchOffset = -1;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the search bar and toolbar, reads the "filepath" extra and opens the file,
        // finishing when there is no path or the open fails. The adapter, column count, scale
        // detector and command history are set up in the first global layout pass, when the list
        // has its real width.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hexeditor);

        toolBar = (Toolbar) findViewById(R.id.toolBar);
        toolBar.inflateMenu(R.menu.image_resize_menu);
        setSupportActionBar(toolBar);

        listView = (HeaderListView) findViewById(R.id.hexList);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);
        searchArea = (ViewGroup) findViewById(R.id.searchKeyArea);

        searchInput = (EditText) findViewById(R.id.inputEdit);
        foundLabel = (TextView) findViewById(R.id.searchFound);
        prevButton = (ImageView) findViewById(R.id.navPrvBtn);
        nextButton = (ImageView) findViewById(R.id.navNextBtn);
        searchButton = (ImageView) findViewById(R.id.searchBtn);
        hexSearchCheck = (CheckBox) findViewById(R.id.hexSearchChk);
        closeButton = (ImageView) findViewById(R.id.closeIv);
        undoButton = (ImageView) findViewById(R.id.undoIv);
        searchIcon = (ImageView) findViewById(R.id.searchIv);
        goButton = (ImageView) findViewById(R.id.goIv);
        saveButton = (ImageView) findViewById(R.id.saveIv);
        saveAsButton = (ImageView) findViewById(R.id.saveAsIv);

        searchArea.setVisibility(View.GONE);

        searchInput.setFocusable(true);
        searchInput.setFocusableInTouchMode(true);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's search action does the same as tapping the search button.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchButton.performClick();
                    return true;
                }
                return false;
            }
        });

        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        hexSearchCheck.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        goButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        saveAsButton.setOnClickListener(this);
        
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        Intent intent = getIntent();
        File f = null;
        if (intent != null && intent.hasExtra("filepath")) {
            filePath = intent.getStringExtra("filepath");
        }
        if (TextUtils.isEmpty(filePath)) {
            finish();
            return;
        }
        try {
            f = new File(filePath);
            setTitle(f.getName());
            hexFile = new SeekableFile(this, f);
            fileSize = hexFile.getSize();
        } catch (Exception e) {
            AppLog.logThrowable(e);
            if (e.getMessage() != null) {
                Toasts.showToastDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
            }
            // On a failed open, storage access is requested when the file's directory does not
            // allow creating files, and the activity finishes either way.
            if (!DocumentFileUtils.canCreateInDirectory(this, f.getParentFile())) {
                ExternalStorage.requestFileAccess(this, f);
            }
            finish();
            return;
        }

        inputFilter = new HexInputFilter();
        try {
            hexTypeface = Typeface.createFromAsset(getAssets(), "fonts/hexdisplay.ttf");
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // The listener removes itself, so this setup runs once only.
                    listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setupListAdapter();
                    updateColumnCount();

                    scaleDetector = new ScaleGestureDetector(HexEditorActivity.this, new ScaleListener());

                    commandHistory = new CommandHistory();

                    try {
                        // Shows the pinch-zoom hint only the first time, then stores the
                        // preference flag.
                        if (!BooleanPrefs.getBoolean("pinch_pinchzoom_on_hexeditor")) {
                            PopupMessages.showMessage(HexEditorActivity.this, getString(R.string.ph_ed_support_pinch_zoom),
                                    R.drawable.ic_pinch_zoom_96, true);
                            BooleanPrefs.putBoolean("pinch_pinchzoom_on_hexeditor", true);
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
    }

    /**
     * Scales the hex text size by the gesture factor. A factor below 0.8 counts as 0.8, and the
     * result is held between 20 and 100 px: 30 px at factor 0.5 gives 24 px, and 90 px at 1.2
     * gives 100 px.
     */
    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float size = measureHex.getTextSize();
            float scale = detector.getScaleFactor();
            float speed = 0.8f;
            float newFactor = 1f;
            if (scale < speed) {
                scale = speed;
            }
            newFactor = size * scale;
            float maxFactor = 100, minFactor = 20;
            if (newFactor < minFactor) {
                newFactor = minFactor;
            } else if (newFactor > maxFactor) {
                newFactor = maxFactor;
            }
            if (measureHex != null) {
                measureHex.setTextSize(TypedValue.COMPLEX_UNIT_PX, newFactor);
            }
            // Resetting lastTextSize makes the next rows post the ellipsis check, and
            // updateColumnCount recomputes the row width at the new size.
            lastTextSize = 0;//for updating text size
            updateColumnCount();
            return true;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Touches that arrive before the detector exists raise NullPointerException, which is
        // logged, and the event then returns false.
        try {
            // scaleDetector is created only after the first layout pass
            scaleDetector.onTouchEvent(e);
            return super.dispatchTouchEvent(e);
        } catch (NullPointerException error) {
            AppLog.logThrowable(error);
        }
        return false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.hexeditor_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_file_details:
                showFileDetails(new File(filePath));
                break;
            case R.id.menu_search:
                searchArea.setVisibility(View.VISIBLE);
                searchInput.requestFocus();
                toggleSoftKeyboard(true);
                break;
            case R.id.menu_gotoline:
                showGotoLineDialog();
                break;
            case R.id.menu_file_opens: {
                // Starts the chooser in the open file's folder, or in a Temp folder on external
                // storage when that folder is gone. The chosen file gets its history timestamp
                // refreshed and is opened.
                Runnable runOpen = new Runnable() {
                    @Override
                    public void run() {
                        File parent = new File(filePath).getParentFile();
                        if (!parent.exists()) {
                            parent = new File(Environment.getExternalStorageDirectory() + "/Temp");
                            if (!parent.exists()) {
                                parent.mkdirs();
                            }
                        }
                        HexFileOpenDialog.open(HexEditorActivity.this, getString(R.string.file_opens),
                                parent.getAbsolutePath(), 14, null, null, new ResultCallback<String[]>() {
                                    @Override
                                    public void run(final String[] arr) {
                                    if (arr != null && arr.length == 1) {
                                        try {
                                            File f = new File(arr[0]);
                                            if (f.exists() && f.isFile()) {
                                                saveHistoryPosition(filePath, 0, 0);
                                                openFile(f.getAbsolutePath());
                                            }
                                        } catch (Exception e) {
                                            AppLog.logThrowable(e);
                                        }
                                    }
                                }
                                });
                    }
                };
                // When there are edits, the dialog runs runOpen itself after saving or discarding;
                // otherwise runOpen runs at once.
                if (!confirmUnsavedChanges(runOpen)) {
                    runOpen.run();
                }
            }
                break;
            case R.id.menu_history:
                // A running history load is stopped before a new one starts.
                if (historyTask != null) {
                    historyTask.stopTask();
                }
                historyTask = new HistoryLoadTask();
                historyTask.startTask(new Void[]{null});
                break;
            case R.id.menu_create_batch: {
                File f = new File(filePath);
                // Suggests the file name plus ".bat" in the file's own folder, or in the last save
                // folder when that folder is gone.
                String bname = f.getName() + ".bat";

                File parent = f.getParentFile();
                if (!parent.exists()) {
                    //check last save directory
                    if (lastSaveDir != null && lastSaveDir.exists()) {
                        parent = lastSaveDir;
                    } else {
                        lastSaveDir = new File(Environment.getExternalStorageDirectory() + "/Temp");
                        if (!lastSaveDir.exists()) {
                            lastSaveDir.mkdirs();
                        }
                        parent = lastSaveDir;
                    }
                }
                File toSave = new File(parent, bname);
                HexFileSaveDialog.create(HexEditorActivity.this, getString(R.string.save_batch_file), toSave.getAbsolutePath(),
                        14, getString(R.string.save), true,
                        new ResultCallback<String[]>() {
                            @Override
                            public void run(final String[] arr) {
                            if (arr != null && arr.length == 1) {
                                try {
                                    final File f = new File(arr[0]);
                                    if (f.getParentFile() != null && f.getParentFile().isDirectory()) {
                                        lastSaveDir = f.getParentFile();
                                    }
                                    // An existing target is overwritten only after the user
                                    // confirms, and not once the activity is finishing.
                                    if (f.exists()) {
                                        DialogHelper.showYesNoDialog(HexEditorActivity.this, getString(R.string.confirm), getString(R.string.recyclebin_move_type_when_exist),
                                                new ResultCallback<Boolean>() {
                                                    @Override
                                                    public void run(Boolean result) {
                                                    if (result != null && result.booleanValue()) {
                                                        if (!isFinishing()) {
                                                            startSaveBatchTask(f);
                                                        }
                                                    }
                                                }
                                                });
                                    } else {
                                        startSaveBatchTask(f);
                                    }
                                } catch (Exception e) {
                                    AppLog.logThrowable(e);
                                }
                            }
                        }
                        });
            }
                break;
            case R.id.menu_apply_batch: {
                File parent = new File(filePath).getParentFile();
                if (!parent.exists()) {
                    parent = new File(Environment.getExternalStorageDirectory() + "/Temp");
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                }
                ArrayList<String> filterArray = new ArrayList<String>();
                ArrayList<String> filterExtsArray = new ArrayList<String>();
                // Labels and extensions are parallel lists; an empty extension stands for all
                // files.
                filterArray.add("All Files(*.*)");
                filterArray.add("Bat (*.bat)");
                filterExtsArray.add("");
                filterExtsArray.add(".bat");

                HexFileOpenDialog.open(HexEditorActivity.this, getString(R.string.open_batch_file),
                        parent.getAbsolutePath(), 14, filterArray, filterExtsArray,
                        new ResultCallback<String[]>() {
                                @Override
                                public void run(final String[] arr) {
                                if (arr != null && arr.length == 1) {
                                    try {
                                        File f = new File(arr[0]);
                                        if (f.exists() && f.isFile()) {
                                            // A running apply is cancelled, with its dialog
                                            // dismissed, before the new one starts.
                                            if (applyBatchTask != null) {
                                                applyBatchTask.cancelTask(true);
                                            }
                                            applyBatchTask = new ApplyBatchTask(f.getAbsolutePath());
                                            applyBatchTask.startTask(new Void[]{null});
                                        }
                                    } catch (Exception e) {
                                        AppLog.logThrowable(e);
                                    }
                                }
                            }
                        });
            }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Refreshes the history timestamp, so this file ranks as recent.
        saveHistoryPosition(filePath, 0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the keyboard, stops the search, closes the handle and cancels the other tasks and
        // dialogs, so none of them work on a destroyed activity.
        toggleSoftKeyboard(false);
        stopSearchTask();
        if (hexFile != null) {
            try {
                hexFile.close();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            hexFile = null;
        }
        if (inputEditDialog != null) {
            inputEditDialog.dismiss();
            inputEditDialog = null;
        }
        if (saveFileTask != null) {
            saveFileTask.cancelTask(true);
        }
        if (historyTask != null) {
            historyTask.stopTask();
        }
        if (saveBatchTask != null) {
            saveBatchTask.cancelTask(true);
        }
        if (applyBatchTask != null) {
            applyBatchTask.cancelTask(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Drops the measuring views so they are rebuilt for the new width. This also resets the
        // zoom to the layout's default size.
        measureHex = null;
        lastTextSize = 0;//for updating text size

        updateColumnCount();
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes the search bar and clears its selection.
        if (searchArea.isShown()) {
            stopSearchTask();
            searchArea.setVisibility(View.GONE);
            selectRange(null);
            return;
        }
        Runnable action = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };
        // With unsaved edits, the dialog decides whether to save first; finishing happens through
        // the action.
        if (confirmUnsavedChanges(action)) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Routes every title change, including the unsaved star, to the toolbar's action bar.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleText = title;
        currentTitle = titleText;
        getSupportActionBar().setTitle(currentTitle);
    }

    /**
     * ask whether to save unsaved edits.<br>
     * @runAfterFinished : run after saving or discarding the edits, can be null<br>
     * @return true if the dialog was shown<br>
     **/
    public boolean confirmUnsavedChanges(final Runnable runAfterFinished) {
        boolean ret = false;
        if (modifiedBytes.size() > 0) {
            ret = true;
            File f = new File(filePath);
            String msg = getString(R.string.msg_do_you_save_file) + "\n(" + f.getName() + ")";
            DialogHelper.showThreeButtonDialogWithCancel(this, getString(R.string.confirmation), msg, getString(R.string.Yes),
                    new Runnable() {
                        @Override
                        public void run() {
                            startSaveFileTask(false, new File(filePath), runAfterFinished);
                        }
                    }, 
                    getString(R.string.No),
                    new Runnable() {//discard changes
                        @Override
                        public void run() {
                            if (runAfterFinished != null) {
                                runAfterFinished.run();
                            }
                        }
                    }, 
                    getString(R.string.cancel), new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        if (hexSearchCheck == v) {
            // Switching mode clears the input and swaps the hex filter in or out, so text typed in
            // one mode does not carry over.
            if (hexSearchCheck.isChecked()) {
                searchInput.setText("");
                searchInput.setFilters(new InputFilter[]{inputFilter});
            } else {
                searchInput.setText("");
                searchInput.setFilters(new InputFilter[]{});
            }
        } else if (prevButton == v) {
            if (searchTask != null) {
                searchTask.prevMatch();
            }
        } else if (nextButton == v) {
            if (searchTask != null) {
                searchTask.nextMatch();
            }
        } else if (searchButton == v) {// search
            boolean error = false;
            toggleSoftKeyboard(false);
            stopSearchTask();
            String searchStr = searchInput.getText().toString();
            // Text needs at least 2 characters. Hex needs at least 4 after trimming; spaces are
            // then removed and a trailing odd digit is dropped, so "4A 4B 4" becomes "4A4B".
            if (searchStr.length() < 2) {
                error = true;
            } else {
                if (hexSearchCheck.isChecked()) {
                    String temp = searchStr.trim();
                    if (temp.length() < 4) {
                        error = true;
                    } else {
                        temp = StringUtils.replace(temp, " ", "");//remove all blank space
                        if (temp.length() % 2 != 0) {
                            temp = temp.substring(0, temp.length() - 1);
                        }
                        searchStr = temp;
                    }
                }
            }

            if (error) {
                Toasts.showToastDuration(this, getString(R.string.search_msg_enter_over_twochar), Toast.LENGTH_LONG);
            } else {
                try {
                    File f = new File(filePath);
                    if (f.exists()) {
                        // Searches the file on disk in the mode the checkbox shows now.
                        searchTask = new SearchTask(hexSearchCheck.isChecked());
                        searchTask.startTask(f.getAbsolutePath(), searchStr);
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        } else if (closeButton == v) {
            if (this.modifiedBytes.size() > 0) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        HexEditorActivity.this.finish();
                    }
                };
                confirmUnsavedChanges(runnable);
            } else {
                this.finish();
            }
        } else if (undoButton == v) {
            // Steps the command history back and redraws, so restored bytes lose or regain their
            // yellow marks.
            commandHistory.undo();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (searchIcon == v) {
            searchArea.setVisibility(View.VISIBLE);
            searchInput.requestFocus();
            toggleSoftKeyboard(true);
        } else if (goButton == v) {
            showMoveToAddressDialog();
        } else if (saveButton == v) {
            confirmSaveFile();
        } else if (saveAsButton == v) {
            File parent = new File(filePath).getParentFile();
            if (!parent.exists()) {
                //check last save directory
                if (lastSaveDir != null && lastSaveDir.exists()) {
                    parent = lastSaveDir;
                } else {
                    lastSaveDir = new File(Environment.getExternalStorageDirectory() + "/Temp");
                    if (!lastSaveDir.exists()) {
                        lastSaveDir.mkdirs();
                    }
                    parent = lastSaveDir;
                }
            }

            // Save as suggests untitled.dat in the file's folder or the fallback folder, and asks
            // before overwriting.
            File toSave = new File(parent, "untitled.dat");
            HexFileSaveDialog.create(HexEditorActivity.this, getString(R.string.menu_file_saveas), toSave.getAbsolutePath(),
                    14, getString(R.string.save), true,
                    new ResultCallback<String[]>() {
                            @Override
                            public void run(final String[] arr) {
                            if (arr != null && arr.length == 1) {
                                try {
                                    final File f = new File(arr[0]);
                                    if (f.getParentFile() != null && f.getParentFile().isDirectory()) {
                                        lastSaveDir = f.getParentFile();
                                    }
                                    if (f.exists()) {
                                        DialogHelper.showYesNoDialog(HexEditorActivity.this, getString(R.string.confirm), getString(R.string.recyclebin_move_type_when_exist),
                                                new ResultCallback<Boolean>() {
                                                    @Override
                                                    public void run(Boolean result) {
                                                    if (result != null && result.booleanValue()) {
                                                        if (!isFinishing()) {
                                                            saveFileCopy(f);
                                                        }
                                                    }
                                                }
                                                });
                                    } else {
                                        saveFileCopy(f);
                                    }
                                } catch (Exception e) {
                                    AppLog.logThrowable(e);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * A null range clears the selection. The adapter may still be null before the first layout, in
     * which case nothing happens.
     */
    public void selectRange(ByteRange range) {
        if (adapter != null) {
            if (range != null) {
                adapter.setSelection(range.start, range.end);
            } else
                adapter.setSelection(-1, -1);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * offset is the length of newData. The bytes at fileOffset are first read with edits applied,
     * so undo goes back to the previous edited state, not the disk. Each new byte is then recorded
     * in the map, and the command gets both buffers.
     */
    public void writeBytes(long fileOffset, byte[] newData, int offset) {
        //save original data before edit
        byte[] origData = new byte[offset];
        int readCount = readBytes(fileOffset, origData, offset, true);

        //create new edit data
        for (int k = 0; k < newData.length; k++) {
            modifiedBytes.put(k + fileOffset, newData[k]);
        }

        //push history
        commandHistory.push(new HexEditCommand(this, fileOffset,
                origData, readCount, newData, offset));//offset==size : new data buffer size

        //extend the scroll range past the last edit
        refreshScrollRange();

        // The title gets a leading star while any edit is pending.
        if (modifiedBytes.size() > 0) {
            setTitle("*" + new File(filePath).getName());
        } else {
            setTitle(new File(filePath).getName());
        }
    }

    /**
     * Fills buf with bufLen bytes and normally returns bufLen. Offsets past the end read as zeros,
     * and a short read is zero-padded: fileSize 10 and 4 bytes at offset 8 read 2 bytes, pad 2 and
     * return 4. useModified lays pending edits over the result. An IOException returns 0.
     */
    public int readBytes(long fileOffset, byte[] buf, int bufLen, boolean useModified) {
        try {
            int validLen = 0;
            if (fileOffset >= fileSize) {
                for (int i = 0; i < bufLen; i++) {
                    buf[i] = 0;
                }
                validLen = bufLen;
            } else {
                hexFile.seek(fileOffset);
                validLen = hexFile.read(buf, 0, bufLen);

                if (validLen < 0) {// end of the file
                    validLen = 0;
                }
                if (bufLen > validLen) {
                    for (int i = validLen; i < bufLen; i++) {
                        buf[i] = 0;
                    }
                    validLen = bufLen;
                }
            }
            if (useModified) {
                for (int i = 0; i < validLen; i++) {
                    Byte value = modifiedBytes.get(i + fileOffset);
                    if (value != null) {
                        buf[i] = value.byteValue();
                    }
                }
            }
            return validLen;
        } catch (IOException e) {
            AppLog.logThrowable(e);
        }
        return 0;
    }

    /**
     * Puts newData back at fileOffset. A byte equal to the on-disk value is unmarked; otherwise it
     * is kept as an edit. Past the end of the file the file reads as zero, so only a non-zero
     * value stays as an edit.
     */
    public void undoWrite(long fileOffset, byte[] newData, int newDataLen) {
        if (adapter == null) {
            return;
        }

        byte origData[] = null;
        int readCount = 0;
        if (newDataLen > 0) {
            origData = new byte[newDataLen];
            // Reads the disk bytes without edits, so a byte equal to the file content can be
            // unmarked.
            readCount = readBytes(fileOffset, origData, newDataLen, false);//without edits
        }
        //bytes equal to the file content are no longer marked as modified
        for (int i = 0; i < newData.length; i++) {
            if (readCount > i && origData[i] == newData[i]) {
                modifiedBytes.remove(i + fileOffset);
            } else {
                long offset = i + fileOffset;
                if (offset >= fileSize) {
                    modifiedBytes.put(offset, newData[i]);
                } else {
                    modifiedBytes.put(offset, newData[i]);
                }
            }
        }

        //update virtual screen size
        refreshScrollRange();

        if (modifiedBytes.size() > 0) {
            setTitle("*" + new File(filePath).getName());
        } else {
            setTitle(new File(filePath).getName());
        }
        // Scrolls to the row holding the restored offset, 100 pixels below the top, and toasts the
        // undo.
        int pos = (int) (fileOffset / adapter.getBytesPerLine());
        if (pos >= 0) {
            listView.setSelectionFromTop(pos, 100);
        }
        Toasts.showToastDuration(this, getString(R.string.undo), Toast.LENGTH_SHORT);
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        ActionBar ab = getSupportActionBar();
        if (ab == null)
            return;

        if (scrollState == ScrollState.UP) {
            if (ab.isShowing()) {
                ab.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!ab.isShowing()) {
                ab.show();
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }
}
