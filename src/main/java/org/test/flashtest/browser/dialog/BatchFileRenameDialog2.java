/*
 * Shows a dialog listing the given files, where the user ticks entries, builds new names through
 * stacked edit commands, and then renames the ticked files on disk in one pass. Each command reads
 * an item's pending newName, or its current name when none is set, and writes the result back to
 * newName, so commands chain together before any file is touched. LoadFilesTask re-orders the
 * shared fileItems list whenever the sort spinner or the ascending box changes. RenameTask checks
 * every pending name for clashes before renaming anything, then reports to the caller's
 * ResultCallback, which gets true after a successful rename and null when the dialog is closed
 * without one. releaseTasks, reached from onCancel and onStop, stops both tasks and unregisters
 * the media receiver.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import app.dialog.DialogHelper;
import app.filelist.task.FileSorter;
import callback.ResultCallback;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;

/******************************************************************************
 * Batch File Rename
 ******************************************************************************/
public class BatchFileRenameDialog2 extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener
{
    /**
     * Obtained in onCreate before initLists. List rows and both input dialogs are inflated through
     * it, so it must be set before the list first draws.
     */
    private LayoutInflater inflater;
    private Context context;

    /**
     * Shared with fileAdapter by reference. LoadFilesTask swaps in a newly ordered list that holds
     * the same FileItem objects, so ticks and pending names survive a re-sort.
     */
    private ArrayList<FileItem> fileItems;
    /**
     * Receives true after a successful rename, or null when the dialog closes through cancel, the
     * cancel button or a media event.
     */
    private ResultCallback callback;
    /**
     * Rebuilt by loadSorted on every load from the current sort position and the ascending flag.
     */
    private FileSorter fileSorter;
    private CommandSpinnerAdapter cmdAdapter;
    private MediaEventReceiver mediaReceiver;
    /**
     * At most one load is live, because reloadFiles cancels the previous task before it starts
     * another.
     */
    private LoadFilesTask loadTask;
    /**
     * Replaced on each confirmed OK. releaseTasks stops it and clears the reference.
     */
    private RenameTask renameTask;

    private ListView listView;
    private FileListAdapter fileAdapter;

    private Button okButton;
    private Button cancelButton;
    private CheckBox ascendCheck;
    private Spinner sortSpinner;
    private Spinner cmdTypeSpinner;
    private View loadingBar;

    private final String TAG = "BatchFileRenameDialog2";
    /**
     * Command codes match positions in the command spinner's string array. Position 0 runs nothing
     * and serves as the resting selection the spinner is reset to.
     */
    private final int CMD_NONE = 0;
    private final int CMD_PREFIX = 1;
    private final int CMD_PREFIX_ALIAS = 1;
    private final int CMD_POSTFIX = 2;
    private final int CMD_REPLACE = 3;
    private final int CMD_DELETE_NAME = 4;
    private final int CMD_ONLY_NUMBER = 5;
    private final int CMD_NUMBERING = 6;

    /**
     * Set once by releaseTasks. Task callbacks that finish later check it so they leave the closed
     * dialog's views alone.
     */
    private AtomicBoolean dismissed = new AtomicBoolean(false);

    /**
     * Starts at -1 and is set to 0 in onCreate, so the spinner's first report of position 0 is
     * ignored instead of starting a second load.
     */
    private int sortSelection;
    /**
     * Written only by the drop-down touch handler before it runs a command.
     */
    private int cmdSelection;
    /**
     * True under the light theme, which selects the gray folder and file icons in getView.
     */
    private boolean grayIcons;
    /**
     * Time of the last runCommand call. The drop-down touch handler ignores touches within 1500 ms
     * of it so that one pick does not run a command twice.
     */
    private long lastCommandTime;

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    class ViewHolder
    {
        CheckBox checkBox;
        TextView currentNameView;
        TextView newNameView;
        TextView dateView;
        ImageView iconView;
        View dividerView;
    }


    /******************************************************************************
     * FileItem
     ******************************************************************************/
    public class FileItem
    {
        public File file;
        /**
         * Mirrors the file's current name and is updated together with file by RenameTask after
         * each successful rename.
         */
        public String name;
        /**
         * Pending name built by the commands. RenameTask leaves an item alone when this is null,
         * empty or equal to name.
         */
        public String newName;
        public boolean checked;
        /**
         * Formatted last-modified time, filled on first display and then reused.
         */
        public String modifiedDate;

        /**
         * Every new item starts ticked with no pending name, so each passed file is a rename
         * target until the user unticks it.
         */
        public FileItem(File file)
        {
            this.file = file;
            this.name = file.getName();
            this.newName = null;
            checked = true;
            modifiedDate = null;
        }
    }

    /**
     * Binds fileItems to the list and keeps each item's checked flag in step with both the row's
     * check box and taps on the row itself.
     */
    class FileListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener
    {
        private List<FileItem> items;
        private int iconRes = 0;
        /**
         * Twelve-hour time with an AM/PM marker, formatted in the default locale.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd a h:mm:ss");

        /**
         * The divider drawable depends on the theme: the dark shadow on light themes, the light
         * one otherwise.
         */
        public FileListAdapter()
        {
            if (ThemeUtils.isLightTheme(BatchFileRenameDialog2.this.context))
                iconRes = R.drawable.shadow_black;
            else
                iconRes = R.drawable.shadow_black_light;
        }

        /**
         * Returns null for out-of-range positions. The command loops skip null items, so they
         * never dereference one.
         */
        public FileItem getItem(int position)
        {
            if (position < 0 || position >= items.size())
                return null;
            else
                return items.get(position);
        }

        /**
         * Keeps the list by reference rather than copying it, so edits to FileItem objects show up
         * on the next refresh.
         */
        public void setItems(List<FileItem> items)
        {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            if (items == null)
                return 0;
            else
                return items.size();
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View inView, ViewGroup parent)
        {
            final ViewHolder h;
            View v = null;
            // Inflates a row and builds its ViewHolder only when no recycled view is passed in;
            // otherwise the holder is read back from the recycled row's tag.
            if (inView == null)
            {
                v = (LinearLayout) inflater.inflate(R.layout.batch_file_rename_item2, parent, false);
                h = new ViewHolder();
                h.checkBox = (CheckBox) v.findViewById(R.id.checkerCk);
                h.currentNameView = (TextView) v.findViewById(R.id.currentTv);
                h.newNameView = (TextView) v.findViewById(R.id.newTv);
                h.dateView = (TextView) v.findViewById(R.id.dateTv);
                h.iconView = (ImageView) v.findViewById(R.id.iconIv);
                h.dividerView = v.findViewById(R.id.dividerView);
                v.setTag(h);
            }
            else
            {
                v = (LinearLayout) inView;
                h = (ViewHolder) v.getTag();
            }

            // The divider background is set only on a fresh inflation, because a recycled row
            // already carries it.
            if (inView == null)
            {
                if (iconRes != 0)
                {
                    h.dividerView.setBackgroundResource(iconRes);
                }
            }

            final FileItem item = getItem(position);
            if (item != null)
            {
                h.checkBox.setChecked(item.checked);
                h.currentNameView.setText(item.name);
                if (!TextUtils.isEmpty(item.newName))
                {
                    SpannableString ss = new SpannableString(item.newName);
                    h.newNameView.setText(ss);
                }
                else
                {
                    h.newNameView.setText("");
                }
                // Reading lastModified touches the file system, so the formatted text is stored on
                // the item and reused on later binds.
                if (item.modifiedDate == null)
                {
                    Date date = new Date(item.file.lastModified());
                    item.modifiedDate = dateFormat.format(date);
                }
                h.dateView.setText(item.modifiedDate);
                // Selecting both name views lets them scroll as a marquee when the layout sets
                // that ellipsize mode.
                h.currentNameView.setSelected(true);
                h.newNameView.setSelected(true);

                // The position goes into the check box tag so the shared onClick can find which
                // item was toggled.
                h.checkBox.setTag(position);
                h.checkBox.setOnClickListener(this);
                if (item.file.isDirectory())
                {
                    if (grayIcons)
                        h.iconView.setImageResource(R.drawable.batch_file_rename_folder_gray);
                    else
                        h.iconView.setImageResource(R.drawable.batch_file_rename_folder);
                }
                else
                {
                    if (grayIcons)
                        h.iconView.setImageResource(R.drawable.batch_file_rename_file2_gray);
                    else
                        h.iconView.setImageResource(R.drawable.batch_file_rename_file2);
                }
            }

            return v;
        }

        @Override
        public void onClick(View v)
        {
            // Copies the box's new state into the item without notifyDataSetChanged, since the box
            // already shows that state.
            if(v instanceof CheckBox) {
                Integer position = (Integer) v.getTag();
                if(position != null){
                    FileItem item = getItem(position);
                    if(item!=null){
                        item.checked = ((CheckBox) v).isChecked();
                    }
                }
            }
        }

        /**
         * A tap elsewhere on the row flips the flag and redraws the list so the check box matches
         * the item.
         */
        @Override
        public void onItemClick(AdapterView< ? > parent, View view, int position, long id)
        {
            final FileItem item = getItem(position);
            if (item != null)
            {
                item.checked = !item.checked;
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Progress bar를 보여준다.
     *
     * @param msg
     */
    private void showLoading(String msg)
    {
        // Does nothing once the dialog has been released, so a load finishing late does not touch
        // views that are already gone.
        if(dismissed.get()) return;

        final TextView tv = (TextView) loadingBar.findViewById(R.id.common_loadingbar_txt_loading);
        tv.setText(msg);
        loadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * Progress bar를 숨긴다.
     */
    private void hideLoading()
    {
        // Guarded the same way as showLoading, for a load task that completes after close.
        if(dismissed.get()) return;

        loadingBar.setVisibility(View.GONE);
    }


    /**
     * 문자열 바꾸기 다이얼로그
     */
    private void showReplaceDialog(Context context, String title, final ResultCallback callback)
    {
        // Builds a find-and-replace prompt with live length counters and hands the result to
        // callback.
        final LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.batch_string_replace, null, false);

        final EditText findEdit = (EditText) contentView.findViewById(R.id.findEdit);
        final EditText replaceEdit = (EditText) contentView.findViewById(R.id.replaceEdit);
        final TextView findLenView = (TextView) contentView.findViewById(R.id.findTextLenTv);
        final TextView replaceLenView = (TextView) contentView.findViewById(R.id.replaceTextLenTv);

        // The counters start at 0 and then follow each field's length through the watchers below.
        findLenView.setText("0");
        replaceLenView.setText("0");

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
        builder.setTitle(title);
        builder.setView(contentView);

        findEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                try {
                    int len = findEdit.getText().toString().length();
                    findLenView.setText(String.valueOf(len));
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });

        replaceEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                try {
                    int len = replaceEdit.getText().toString().length();
                    replaceLenView.setText(String.valueOf(len));
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });

        // OK hands the callback a two-element array of find and replace text. The cancel button
        // and the back key both hand it null, so the caller always sees exactly one result per
        // dialog.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    String[] results = new String[]{findEdit.getText().toString(), replaceEdit.getText().toString()};
                    callback.run(results);
                }
                else
                {
                    callback.run(null);
                }
            }

        };
        builder.setPositiveButton(R.string.ok, listener);
        builder.setNegativeButton(R.string.cancel, listener);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface arg0)
            {
                callback.run(null);
            }
        });
        // The dialog is created before the editor listener is set, so that the listener can reach
        // its OK button.
        final AlertDialog dialog = builder.create();
        findEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        findEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Done on the keyboard clicks OK, running the same path as a tap on the button.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    try {
                        View view = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        if(view!=null){
                            view.performClick();
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                    return false;
                }
                else
                    return false;
            }
        });
        dialog.show();
        // Focus and the soft keyboard are requested 300 ms after show, once the dialog window is
        // up and the field is attached to it.
        findEdit.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                findEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(findEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);
    }

    private void findViews()
    {
        // Looks up every control in the content view set in onCreate, so it must run after
        // setContentView.
        listView = (ListView) findViewById(R.id.listview);

        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        ascendCheck = (CheckBox) findViewById(R.id.ascendChk);
        sortSpinner = (Spinner) findViewById(R.id.sortSpinner);
        cmdTypeSpinner = (Spinner) findViewById(R.id.cmdTypeSpinner);
        loadingBar = findViewById(R.id.loadingBar);
    }

    /**
     * Synchronized so two quick triggers cannot both start a task. The earlier load is cancelled
     * and its result is thrown away in its onPostExecute.
     */
    private synchronized void reloadFiles()
    {
        if (loadTask != null && !loadTask.isCancelled())
        {
            loadTask.cancelLoad();
        }
        loadTask = new LoadFilesTask();
        loadTask.startTask(new Void[]{null});
    }

    /**
     * Hooks the file list to its adapter and fills the command spinner from the string array whose
     * positions match the command codes.
     */
    private void initLists()
    {
        fileAdapter = new FileListAdapter();
        fileAdapter.setItems(fileItems);
        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(fileAdapter);

        String[] cmds = context.getResources().getStringArray(R.array.batch_file_renames_cmds);
        cmdAdapter = new CommandSpinnerAdapter(context, android.R.layout.simple_spinner_item, cmds);
        cmdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmdTypeSpinner.setAdapter(cmdAdapter);
        cmdTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView< ? > arg0, View v, int position, long arg3)
            {
                // Position 0 is the resting entry. Any other pick is reset to 0 at once, which
                // lets the same command be chosen again later, and then run. The reset re-enters
                // this listener with position 0, which does nothing.
                if (position != 0)
                {
                    cmdTypeSpinner.setSelection(0);
                    runCommand(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView< ? > arg0)
            {
            }
        });
    }

    /**
     * Wires the buttons, the ascending box and the sort spinner. Back presses go to onCancel,
     * while touches outside the dialog do not close it.
     */
    private void bindListeners()
    {
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        ascendCheck.setOnClickListener(this);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView< ? > arg0, View v, int position, long arg3)
            {
                // Ignores a report of the sort that is already active, such as the spinner's
                // initial selection after onCreate set sortSelection to 0.
                if (sortSelection == position) return;

                // Both known sort positions trigger a reload, which reads sortSelection to choose
                // the sort code.
                if (position == 0)
                {
                    reloadFiles();
                }
                else if (position == 1)
                {
                    reloadFiles();
                }
                sortSelection = position;
            }

            @Override
            public void onNothingSelected(AdapterView< ? > arg0)
            {

            }
        });
        this.setOnCancelListener(this);
        setCanceledOnTouchOutside(false);
    }

    private void runCommand(int flag)
    {
        // Stamps the time first so the drop-down touch handler can tell that a command just ran.
        // Codes with no case, including 0, do nothing.
        lastCommandTime = System.currentTimeMillis();

        switch (flag)
        {
            case CMD_PREFIX:
                addPrefix();
                break;
            case CMD_POSTFIX:
                addPostfix();
                break;
            case CMD_REPLACE:
                onReplaceString();
                break;
            case CMD_DELETE_NAME:
                deleteName();
                break;
            case CMD_ONLY_NUMBER:
                keepOnlyNumbers();
                break;
            case CMD_NUMBERING:
                addNumbering();
                break;
        }
    }

    /**
     * After a yes/no prompt, cuts every ticked pending name down to its extension.
     */
    private void deleteName()
    {
        String title = context.getString(R.string.delete_name);
        String msg = context.getString(R.string.msg_delete_name);
        DialogHelper.showYesNoDialog(context, title, msg, new ResultCallback<Boolean>()
        {
            @Override
            public void run(Boolean yes)
            {
                if (yes)
                {
                    for (int i = 0; i < fileAdapter.getCount(); i++)
                    {
                        FileItem dfi = fileAdapter.getItem(i);
                        if (dfi == null || !dfi.checked)
                            continue;
                        String nName = dfi.newName;
                        if (nName == null)
                            nName = dfi.name;
                        // The extension starts at the last dot: photo.jpg becomes .jpg. A name
                        // with no dot becomes the empty string, which RenameTask then skips.
                        int pos = nName.lastIndexOf('.');
                        String newName = "";
                        if (pos >= 0 && pos < nName.length())
                        {
                            newName = nName.substring(pos);
                        }
                        dfi.newName = newName;
                    }
                    fileAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * After a yes/no prompt, strips every non-digit from the part of each ticked name before its
     * extension.
     */
    private void keepOnlyNumbers()
    {
        String title = context.getString(R.string.only_remain_number);
        String msg = context.getString(R.string.msg_only_remain_number);
        DialogHelper.showYesNoDialog(context, title, msg, new ResultCallback<Boolean>()
        {
            @Override
            public void run(Boolean yes)
            {
                if (yes)
                {
                    for (int i = 0; i < fileAdapter.getCount(); i++)
                    {
                        final FileItem dfi = fileAdapter.getItem(i);
                        if (dfi == null || !dfi.checked)
                            continue;
                        String nName = dfi.newName;
                        if (nName == null)
                            nName = dfi.name;
                        StringBuilder sb = new StringBuilder();
                        String newName = null;
                        // With a dot, only the stem is filtered: clip12a3.mp4 becomes 123.mp4 and
                        // notes.txt becomes .txt. A dotless v2x9 becomes 29.
                        int pos = nName.lastIndexOf('.');
                        if (pos >= 0 && pos < nName.length())
                        {
                            String filename = nName.substring(0, pos);
                            for (int cpos = 0; cpos < filename.length(); cpos++)
                            {
                                char ch = filename.charAt(cpos);
                                if (ch >= '0' && ch <= '9')
                                    sb.append(ch);

                            }
                            newName = sb.toString() + nName.substring(pos);
                        }
                        else
                        {
                            for (int cpos = 0; cpos < nName.length(); cpos++)
                            {
                                char ch = nName.charAt(cpos);
                                if (ch >= '0' && ch <= '9')
                                    sb.append(ch);

                            }
                            newName = sb.toString();
                        }
                        dfi.newName = newName;
                    }
                    fileAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Prompts for text and inserts it just before each ticked name's extension.
     */
    private void addPostfix()
    {
        String title = context.getString(R.string.add_postfix);
        String msg = context.getString(R.string.msg_add_postfix);
        DialogHelper.showPromptInputDialog(context, title, msg, "", new ResultCallback<String>()
        {
            @Override
            public void run(String postfix)
            {
                try
                {
                    // Input rejected by FileIntentUtils.isValidName drops the whole command,
                    // leaving every item unchanged.
                    if (!FileIntentUtils.isValidName(postfix))
                        return;

                    for (int i = 0; i < fileAdapter.getCount(); i++)
                    {
                        final FileItem dfi = fileAdapter.getItem(i);
                        if (dfi == null || !dfi.checked)
                            continue;
                        String nName = dfi.newName;
                        if (nName == null)
                            nName = dfi.name;
                        String newName = null;
                        // Only the last dot counts, so archive.tar.gz with _v2 gives
                        // archive.tar_v2.gz, and a dotless README gives README_v2.
                        int pos = nName.lastIndexOf('.');
                        if (pos >= 0 && pos < nName.length())
                        {
                            newName = nName.substring(0, pos) + postfix + nName.substring(pos);
                        }
                        else
                        {
                            newName = nName + postfix;
                        }
                        dfi.newName = newName;
                    }
                    fileAdapter.notifyDataSetChanged();
                }
                catch (Exception e)
                {
                    AppLog.logThrowable(e);
                }
            }
        });
    }

    /**
     * Prompts for text and puts it in front of every ticked name.
     */
    private void addPrefix()
    {
        String title = context.getString(R.string.add_prefix);
        String msg = context.getString(R.string.msg_add_prefix);
        DialogHelper.showPromptInputDialog(context, title, msg, "", new ResultCallback<String>()
        {
            @Override
            public void run(String prefix)
            {
                try
                {
                    if (!FileIntentUtils.isValidName(prefix))
                        return;

                    for (int i = 0; i < fileAdapter.getCount(); i++)
                    {
                        final FileItem dfi = fileAdapter.getItem(i);
                        if (dfi == null || !dfi.checked)
                            continue;
                        String nName = dfi.newName;
                        if (nName == null)
                            nName = dfi.name;
                        // Builds on any pending name, so a prefix x_ after a postfix _v2 on a.txt
                        // yields x_a_v2.txt. A leading dot is not special: .hidden becomes
                        // x_.hidden.
                        final String newName = prefix + nName;
                        dfi.newName = newName;
                    }
                    fileAdapter.notifyDataSetChanged();
                }
                catch (Exception e)
                {
                    AppLog.logThrowable(e);
                }
            }
        });
    }

    /**
     * 문자열 바꾸기 시작
     */
    private void onReplaceString()
    {
        // Opens the replace prompt and applies the pair, through StringUtils.replace, to the stem
        // of every ticked name.
        String title = context.getString(R.string.string_replace);
        showReplaceDialog(context, title, new ResultCallback<String[]>()
        {

            @Override
            public void run(String[] values)
            {
                if (values == null || values.length != 2)
                    return;
                // Both strings must pass FileIntentUtils.isValidFileName, and a pair where both
                // are empty does nothing.
                if (!FileIntentUtils.isValidFileName(values[0], true) || !FileIntentUtils.isValidFileName(values[1], true))
                    return;
                if (TextUtils.isEmpty(values[0]) && TextUtils.isEmpty(values[1]))
                    return;
                for (int i = 0; i < fileAdapter.getCount(); i++)
                {
                    final FileItem dfi = fileAdapter.getItem(i);
                    if (dfi == null || !dfi.checked)
                        continue;
                    String nName = dfi.newName;
                    if (nName == null)
                        nName = dfi.name;
                    String newName = null;
                    // The extension is kept intact: for report.final.pdf only report.final is
                    // searched, because the split is at the last dot.
                    int pos = nName.lastIndexOf('.');
                    if (pos >= 0 && pos < nName.length())
                    {
                        String filename = nName.substring(0, pos);
                        String replaceString = StringUtils.replace(filename, values[0], values[1]);
                        newName = replaceString + nName.substring(pos);
                    }
                    else
                    {
                        newName = StringUtils.replace(nName, values[0], values[1]);
                    }
                    dfi.newName = newName;
                }
                fileAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 번호 매기기
     */
    private void addNumbering()
    {
        // Opens the numbering prompt and inserts a numbered label before the extension of every
        // ticked name, counting up from the start value.
        String title = context.getString(R.string.add_number);
        showNumberingDialog(context, title, new ResultCallback<String[]>()
        {

            @Override
            public void run(String[] values)
            {
                if (values == null || values.length != 2)
                    return;
                // An empty start field counts from 0.
                if (TextUtils.isEmpty(values[0]))
                    values[0] = "0";
                try
                {
                    int num = Integer.parseInt(values[0]);
                    String format = values[1];
                    // Counts only the first run of '#': a##b# gives 2, because the loop stops at
                    // the b that follows the run.
                    int markerCount = 0;
                    for (int pos = 0; pos < format.length(); pos++)
                    {
                        char ch = format.charAt(pos);
                        if (ch == '#')
                        {
                            markerCount++;
                        }
                        else
                        {
                            if (markerCount > 0)
                                break;
                        }
                    }
                    for (int i = 0; i < fileAdapter.getCount(); i++)
                    {
                        final FileItem dfi = fileAdapter.getItem(i);
                        // Unticked items are skipped before num is used, so they do not consume
                        // numbers.
                        if (dfi == null)
                            continue;
                        if (!dfi.checked)
                            continue;

                        String newName = null;
                        String sNumber = null;
                        String nmPrefix = null;
                        if (markerCount == 0)
                        {
                            // With no markers the number is appended after the whole format text:
                            // v from 5 gives v5, then v6.
                            sNumber = String.valueOf(num);
                            nmPrefix = format + sNumber;
                            num++;
                        }
                        else
                        {
                            // The marker run sets a minimum width: ## gives %02d, so 3 prints as
                            // 03 and 123 keeps all three digits.
                            String numFormat = "%0" + markerCount + "d";
                            sNumber = String.format(numFormat, num);
                            num++;
                            StringBuilder sb = new StringBuilder();
                            for (int pos = 0; pos < format.length(); pos++)
                            {
                                char ch = format.charAt(pos);
                                if (ch == '#')
                                {
                                    sb.append(sNumber);
                                    // Skips the rest of the run after writing the number. With
                                    // a##b# and number 7 this gives a07b07, because the lone later
                                    // # also receives the number.
                                    pos += markerCount - 1;
                                }
                                else
                                {
                                    sb.append(ch);
                                }
                            }
                            nmPrefix = sb.toString();
                        }

                        String nName = dfi.newName;
                        if (nName == null)
                            nName = dfi.name;
                        // The label goes before the extension: a.txt with photo## from 0 gives
                        // aphoto00.txt, matching the help text.
                        int pos = nName.lastIndexOf('.');
                        if (pos >= 0 && pos < nName.length())
                        {
                            newName = nName.substring(0, pos) + nmPrefix + nName.substring(pos);
                        }
                        else
                        {
                            newName = nName + nmPrefix;
                        }

                        // Stops at the first invalid result with a toast. Items handled earlier in
                        // this pass keep the newName already written.
                        if (!FileIntentUtils.isValidName(newName))
                        {
                            Toasts.showToast(getContext(), String.format("Invalid file name: %s", newName));
                            return;
                        }

                        dfi.newName = newName;
                    }
                    fileAdapter.notifyDataSetChanged();
                }
                catch (Exception e)
                {
                    // A start value that parseInt cannot read ends up here and is shown to the
                    // user as an error toast.
                    AppLog.logThrowable(e);
                    Toasts.showErrorToast(getContext(), e);
                }
            }
        });
    }


    /**
     * 번호 매기기 다이얼로그를 보여준다
     */
    private void showNumberingDialog(Context context, String title, final ResultCallback callback)
    {
        // Builds the numbering prompt with a colored help text and hands the start value and
        // format to callback.
        LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.batch_numbering, null, false);
        TextView tvExplain = (TextView) contentView.findViewById(R.id.numberingExplainTv);
        final EditText startNumEdit = (EditText) contentView.findViewById(R.id.startNumEdit);
        final EditText numFormatEdit = (EditText) contentView.findViewById(R.id.numFormatEdit);

        {
            // The help text records where each sample format line starts and ends, so those two
            // lines can be colored.
            StringBuilder explain = new StringBuilder();
            explain.append("#: number mark\n");
            explain.append("ex)\n");
            int expStart1 = explain.length();
            explain.append("photo#\n");
            int expEnd1 = explain.length();
            explain.append("a.txt     --> aphoto0.txt\n");
            explain.append("b.txt     --> bphoto1.txt\n");

            int expStart2 = explain.length();
            explain.append("photo##\n");
            int expEnd2 = explain.length();
            explain.append("a.txt     --> aphoto00.txt\n");
            explain.append("b.txt     --> bphoto01.txt\n");

            SpannableStringBuilder sp = new SpannableStringBuilder(explain.toString());
            sp.setSpan(new ForegroundColorSpan(Color.parseColor("#418CEB")), expStart1, expEnd1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new ForegroundColorSpan(Color.parseColor("#418CEB")), expStart2, expEnd2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvExplain.setText(sp);
        }

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
        builder.setTitle(title);
        builder.setView(contentView);
        // Same protocol as the replace prompt: a two-element array of start value and format on
        // OK, and null on cancel or back.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    String[] results = new String[]{startNumEdit.getText().toString(), numFormatEdit.getText().toString()};
                    callback.run(results);
                }
                else
                {
                    callback.run(null);
                }
            }

        };
        builder.setPositiveButton(R.string.ok, listener);
        builder.setNegativeButton(R.string.cancel, listener);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface arg0)
            {
                callback.run(null);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // Focuses the start field and shows the keyboard after the dialog window is up.
        startNumEdit.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                startNumEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(startNumEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);
    }

    /**
     * Re-orders the current fileItems in the background and swaps the ordered list in when it
     * completes.
     */
    class LoadFilesTask extends CommonTask<Void, Void, Void>
    {
        /**
         * Collects the same FileItem objects in sorted order. It is published only when the task
         * was not cancelled.
         */
        ArrayList<FileItem> loadedItems = new ArrayList<FileItem>();

        private synchronized void loadSorted(int selectedSort, boolean ascend)
        {
            switch (selectedSort)
            {
                case 0:
                    // Positions 0 and 1 select the two sort codes passed to FileSorter. Any other
                    // position returns with loadedItems left empty.
                    fileSorter = FileSorter.createSorter(32, false, true, ascend);
                    break;
                case 1:
                    fileSorter = FileSorter.createSorter(33, false, true, ascend);
                    break;
                default:
                    return;
            }

            if (BatchFileRenameDialog2.this.fileItems.size() > 0)
            {
                File[] farr = new File[BatchFileRenameDialog2.this.fileItems.size()];
                int i = 0;
                for (FileItem item : BatchFileRenameDialog2.this.fileItems)
                {
                    farr[i++] = item.file;
                    if (isCancelled())
                        return;
                }

                if (isCancelled())
                    return;

                // The files are sorted as File objects, so each one is then matched back to its
                // item with File.equals in a nested scan. For 100 files that is at most 10,000
                // comparisons.
                fileSorter.sortFiles(farr);

                for (int pos = 0; pos < farr.length; pos++)
                {
                    if (isCancelled())
                        return;

                    for (FileItem item : BatchFileRenameDialog2.this.fileItems)
                    {
                        if (item.file.equals(farr[pos]))
                        {
                            loadedItems.add(item);
                            break;
                        }
                    }
                }
            }
        }

        public void cancelLoad()
        {
            // Cancels without interrupting the work. The loops in loadSorted poll isCancelled to
            // stop early.
            cancel(false);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // Reads the sort position and the state of the ascending box at the moment the
                // work runs.
                loadSorted(sortSelection, ascendCheck.isChecked());
            }
            catch (Exception e)
            {
                AppLog.logThrowable(e);
                // A failure marks the task cancelled, so onPostExecute keeps the old list.
                cancel(false);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // A cancelled load only hides the bar. A newer load, or nothing at all, takes over the
            // list.
            if (isCancelled())
            {
                hideLoading();
                return;
            }

            fileItems = loadedItems;
            fileAdapter.setItems(fileItems);
            fileAdapter.notifyDataSetChanged();
            hideLoading();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showLoading("");
        }
    }


    /**
     * Validates every pending name first, then renames the accepted items one at a time while a
     * horizontal progress dialog counts them.
     */
    class RenameTask extends CommonTask<Void, Integer, Void>
    {
        private ProgressDialog progressDialog;
        /**
         * This flag is polled by doInBackground's loops. It is set by stopTask and, in the finally
         * block, by onPostExecute, so a stopTask after completion does nothing.
         */
        private boolean cancelled = false;
        private boolean failed = false;
        /**
         * Filled on failure with either a clash message or the exception's message, and shown as a
         * toast.
         */
        private String errMsg = "";

        private void dismissProgress()
        {
            try
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
            }
            catch (Exception e)
            {
                AppLog.logThrowable(e);
            }
        }

        /**
         * Replaces any existing progress dialog. The max of 100 holds only until doInBackground
         * posts the real item count.
         */
        private void showProgress()
        {
            try
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
                progressDialog = ProgressDialogs.createProgressDialog(context);
                progressDialog.setMessage(context.getString(R.string.msg_wait_a_moment));
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(100);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        try
                        {
                            stopTask();
                        }
                        catch (Exception e)
                        {
                            AppLog.logThrowable(e);
                        }
                    }
                });
                progressDialog.show();
            }
            catch (Exception e)
            {
                AppLog.logThrowable(e);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);
            // A single progress value becomes the bar position, which counts renamed files.
            if (progress != null && progress.length == 1)
            {
                try
                {
                    progressDialog.setProgress(progress[0]);
                }
                catch (Exception e)
                {
                    AppLog.logThrowable(e);
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            dismissProgress();
            showProgress();
        }

        public void stopTask()
        {
            // Runs once: it cancels the task, sets the flag the loops check, and closes the
            // progress dialog.
            if (!cancelled)
            {
                cancel(false);
                cancelled = true;
                dismissProgress();
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // Returns at once when stopTask ran before the work started.
                if (cancelled)
                    return null;

                boolean nameExist = false;
                boolean hasDuplicateNewName = false;
                String existName = "";

                //파일의 새로운 이름이 겹치는지 여부를 체크한다.
                Set<String> newNames = new TreeSet<String>();
                ArrayList<FileItem> fitems = new ArrayList<>();

                for (int i = 0; i < fileAdapter.getCount(); i++)
                {
                    if (cancelled)
                        return null;

                    FileItem dfi = fileAdapter.getItem(i);
                    if (!dfi.checked)
                        continue;
                    String newName = dfi.newName;
                    if (newName == null || newName.length() == 0)
                        continue;
                    // Items whose pending name equals their current name are left out, so they can
                    // neither clash nor be renamed.
                    if (dfi.name.equals(dfi.newName))
                        continue;
                    if (newNames.contains(dfi.newName))
                    {
                        hasDuplicateNewName = true;
                        break;
                    }
                    else
                    {
                        File oldFile = dfi.file;
                        File newFile = new File(oldFile.getParent(), dfi.newName);
                        // A target that already exists stops the whole batch, unless
                        // FileUtils2.isSameFile reports it as the file being renamed.
                        if (newFile.exists() && !FileUtils2.isSameFile(oldFile, newFile))
                        {
                            nameExist = true;
                            existName = newFile.getName();
                            break;
                        }
                        else
                        {
                            newNames.add(dfi.newName);
                            fitems.add(dfi);
                        }
                    }
                }
                if (cancelled)
                    return null;

                // Validation happens before any rename, so on a clash no file has been touched
                // yet.
                if (hasDuplicateNewName || nameExist)
                {
                    failed = true;
                    if (hasDuplicateNewName)
                    {
                        errMsg = context.getString(R.string.msg_exist_duplicate_name);
                    }
                    else
                    {
                        errMsg = String.format(context.getString(R.string.msg_exist_filename), existName);
                    }
                    newNames.clear();
                    fitems.clear();
                    return null;
                }

                final int progressCnt = fitems.size();
                // The count is posted to the main handler so the dialog is changed from the main
                // thread. The bar then runs from 1 to the number of accepted items.
                ImageViewerApp.instance.mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            progressDialog.setMax(progressCnt);
                        }
                        catch (Exception e)
                        {
                            AppLog.logThrowable(e);
                        }
                    }
                });
                int progressValue = 0;
                for (int i = 0; i < fitems.size(); i++)
                {
                    if (cancelled)
                        return null;

                    FileItem dfi = fitems.get(i);
                    File oldFile = dfi.file;
                    File newFile = new File(oldFile.getParent(), dfi.newName);
                    // An exception here ends the loop. Files renamed before it stay renamed with
                    // their items updated, and the rest keep their old names.
                    FileUtils.renameFileNotifyOrThrow(context, oldFile, newFile, true);
                    // Updating the item makes name equal newName, so a second OK skips it, and
                    // later commands build on the new name.
                    dfi.file = newFile;
                    dfi.name = dfi.newName;

                    publishProgress(++progressValue);
                }

                if (cancelled)
                    return null;

                newNames.clear();
                fitems.clear();
            }
            catch (Exception e)
            {
                AppLog.logThrowable(e);
                failed = true;
                errMsg = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            try
            {
                dismissProgress();
                // A stopped task and a closed dialog both end here without a toast or a callback.
                if (isCancelled() || cancelled)
                    return;
                if (dismissed.get())
                    return;

                if (failed)
                {
                    // The refresh shows names already changed by renames that ran before an error.
                    fileAdapter.notifyDataSetChanged();
                    if (!TextUtils.isEmpty(errMsg))
                        Toasts.showToastDuration(context, errMsg, Toast.LENGTH_LONG);
                }
                else
                {
                    // Success reports true and then dismisses, which also runs releaseTasks
                    // through onStop.
                    callback.run(true);
                    dismiss();
                }
            }
            finally
            {
                // Marks the task finished so a later stopTask, for example from releaseTasks, does
                // nothing.
                cancelled = true;
            }
        }

    }

    /**
     * Adds drop-down row tagging and a touch handler to the command spinner's string adapter.
     */
    class CommandSpinnerAdapter extends ArrayAdapter implements View.OnTouchListener
    {
        Context context;
        String[] commands;

        public CommandSpinnerAdapter(Context context, int resId, String[] commands)
        {
            super(context, resId, commands);
            this.context = context;
            this.commands = commands;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            // Tags each drop-down row with its position so the touch handler can confirm that the
            // touch landed on a real entry.
            View v = super.getDropDownView(position, convertView, parent);
            if (v != null && position >= 0 && position < commands.length)
            {
                v.setTag(position);
            }
            return v;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // On touch-down, waits 500 ms for the spinner's selection to settle, then runs the
            // command at the selected position. Rows without an Integer tag, and any touch within
            // 1500 ms of the last command, are ignored. Returns false so the touch still reaches
            // the view.
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
            {
                cmdTypeSpinner.postDelayed(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        if (v.getTag() == null)
                            return;

                        if (!(v.getTag() instanceof Integer))
                            return;

                        Integer position = (Integer) v.getTag();
                        Integer tag = cmdTypeSpinner.getSelectedItemPosition();
                        if ((lastCommandTime + 1500) > System.currentTimeMillis())
                            return;

                        cmdSelection = tag;
                        if (cmdSelection >= 0)
                            runCommand(tag);
                    }
                }, 500);
            }

            return false;
        }
    }

    /*=====================================================================================================================
     *
     * Media mount/unmount events receiver
     *
     * 미디어가 제거되면 다이얼로그를 닫는다.
     *=====================================================================================================================*/
    private class MediaEventReceiver extends BroadcastReceiver
    {
        /**
         * Media intents carry file-scheme data, so the filter needs that scheme, or none of these
         * actions would match.
         */
        public IntentFilter buildFilter()
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            filter.addDataScheme("file");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            AppLog.logDebug(TAG, "Received MEDIA event: " + intent);
            // Acts only while the dialog is showing and the host activity is not finishing. The
            // caller gets null before the dialog closes.
            if(isShowing()){
                //if the activity is finishing, just return;
                if(BatchFileRenameDialog2.this.context!=null && BatchFileRenameDialog2.this.context instanceof Activity){
                    if(((Activity)BatchFileRenameDialog2.this.context).isFinishing()){
                        return;
                    }
                }
                callback.run(null);
                try {
                    dismiss();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }

    }

    private void releaseTasks(){
        // Safe to call more than once: dismissed is set first, and mediaReceiver is nulled after
        // unregistering, because unregistering the same receiver twice throws.
        dismissed.set(true);

        if (loadTask != null && !loadTask.isCancelled())
        {
            loadTask.cancelLoad();
        }
        if (renameTask != null)
        {
            renameTask.stopTask();
            renameTask = null;
        }
        if(mediaReceiver!=null){
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    //////////////////////////////////// implements OnCancelListener /////////////////////////////////////////
    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Reports null to the caller only when shown holds, then releases the tasks and the
        // receiver.
        if (shown)
        {
            callback.run(null);
        }
        // 팝업이 닫힐때 태스크 종료
        releaseTasks();
    }

    //////////////////////////////// implements View.OnClickListener ///////////////////////////////////////////
    @Override
    public void onClick(View v)
    {
        if (okButton == v)
        {
            // OK asks for confirmation, stops any earlier rename task and starts a fresh one on
            // the pending names.
            String title = context.getString(R.string.confirm);
            String msg = context.getString(R.string.msg_do_you_apply);
            DialogHelper.showYesNoDialog(context, title, msg, new ResultCallback<Boolean>()
            {

                @Override
                public void run(Boolean yes)
                {
                    if (yes)
                    {
                        if(!yes) return;
                        if (renameTask != null)
                            renameTask.stopTask();
                        renameTask = new RenameTask();
                        renameTask.startTask(new Void[]{null});
                    }
                }
            });
        }
        else if (cancelButton == v)
        {
            // The cancel button reports null and closes; the close reaches onStop, which releases
            // the tasks.
            callback.run(null);
            dismiss();
        }
        else if (ascendCheck == v)
        {
            // Toggling the ascending box reloads the list in the new direction.
            reloadFiles();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    public static BatchFileRenameDialog2 createAndShow(Context context, String title, ArrayList<File> files, ResultCallback callback)
    {
        // The items are wrapped before show, so the first load in onCreate sees them. FileItem is
        // an inner class, which is why each one is created through dlg.
        ArrayList<FileItem> items = new ArrayList<FileItem>();
        BatchFileRenameDialog2 dlg = new BatchFileRenameDialog2(context, callback);
        // The window feature must be requested before show, since show runs onCreate and its
        // setContentView, after which features can no longer be requested.
        dlg.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        for(int i=0; i<files.size(); i++){
            items.add(dlg.new FileItem(files.get(i)));
        }
        dlg.fileItems = items;
        dlg.setTitle(title);
        dlg.show();
        return dlg;
    }

    /**
     * Both selections start at -1 until onCreate sets the sort selection to 0.
     */
    public BatchFileRenameDialog2(Context context, ResultCallback callback)
    {
        super(context);
        this.context = context;
        this.callback = callback;
        sortSelection = -1;
        cmdSelection = -1;
        dismissed.set(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.batch_file_rename_dialog2);
        // Works out grayIcons from the theme before any row is drawn.
        grayIcons = ThemeUtils.isLightTheme(context);
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mediaReceiver = new MediaEventReceiver();
        // Before Tiramisu the receiver is registered with the two-argument form; from Tiramisu on,
        // the overload with an export flag is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ){
            context.registerReceiver(mediaReceiver, mediaReceiver.buildFilter());
        } else {
            context.registerReceiver(mediaReceiver, mediaReceiver.buildFilter(), Context.RECEIVER_EXPORTED);
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The order matters: views must exist before adapters are set, and listeners are bound
        // last.
        findViews();
        initLists();
        bindListeners();
        // sortSelection is set before the spinner reports its first selection and before
        // performClick. performClick toggles the ascending box and runs onClick, which starts the
        // first sorted load.
        sortSelection = 0;
        ascendCheck.performClick();
    }

    /**
     * onStop에서 release
     */
    @Override
    protected void onStop()
    {
        // Dismissing a dialog also reaches onStop, so every way of closing ends in releaseTasks.
        releaseTasks();

        super.onStop();
    }

}
