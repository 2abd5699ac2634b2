/*
 * Builds and shows the app's common AlertDialogs through RoundCornerAlertDialogBuilder and reports
 * what the user chose to a ResultCallback or to Runnables. Each public static method builds its
 * views and listeners and shows its dialog in one call, so no state lasts between calls except the
 * ViewerSettings showPassword flag and the preference that the password dialog saves. Many methods
 * first return without showing anything when the context is an Activity for which
 * ActivityUtils.isActivityGone is true. The icon getters at the end map a theme int to a drawable
 * id: a value of 2 or more picks the gray or black variant. The dialogs pass 2 to them for light
 * themes and 0 otherwise.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;

import app.bitmapcache.ViewerSettings;
import app.settings.AppPrefs;
import archive.dialog.OptionsDialogHelper;
import callback.ResultCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.dialog.custom.SingleLinePermitEditText;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.ThemeUtils;

/**
 * Dialog의 일부 공통 모듈들...
 */
public abstract class DialogHelper {

    /**
     * Shows a bookmark dialog from the text_bookmark_add layout, with caption, line number and
     * comment labels and a comment field whose hint is defaultValue. The four buttons belong to
     * the inflated view, not to the AlertDialog, so each listener closes the dialog itself after
     * running its callback. None of the three callbacks is checked for null before it runs, so a
     * caller must pass all of them.
     */
    public static void showBookmarkAddDialog(Context context, String title, String lineCaption, String lineNum, String comment, String defaultValue, final ResultCallback cancelCallback, final ResultCallback copyCallback, final ResultCallback selectCallback) {
        // The gone-activity check applies only to an Activity context; any other context goes
        // straight on to building the dialog.
        if (context != null && context instanceof Activity) {
            if (ActivityUtils.isActivityGone((Activity) context)) {
                return;
            }
        }

        // Inflates with a null parent because the AlertDialog supplies the container once setView
        // attaches the view.
        View view = LayoutInflater.from(context).inflate(R.layout.text_bookmark_add, null);
        ((TextView)view.findViewById(R.id.lineCaptionTv)).setText(lineCaption);
        ((TextView)view.findViewById(R.id.lineNumTv)).setText(lineNum);
        ((TextView)view.findViewById(R.id.commentTv)).setText(comment);
        final AppCompatEditText commentEdit = (AppCompatEditText)view.findViewById(R.id.commentEd);
        // defaultValue goes in as a hint, not as text, so the field starts empty and the OK
        // handler can fall back to it.
        commentEdit.setHint(defaultValue);
        Button okBtn = (Button)view.findViewById(R.id.okBtn);
        Button cancelBtn = (Button)view.findViewById(R.id.cancelBtn);
        Button copyBtn = (Button)view.findViewById(R.id.copyBtn);
        Button selectBtn = (Button)view.findViewById(R.id.selectBtn);

        AlertDialog.Builder alert = new RoundCornerAlertDialogBuilder(context);
        alert.setTitle(title);
        alert.setView(view);
        // Back or a touch outside cancels the dialog, and that reports null through
        // cancelCallback, just as the Cancel button does.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                cancelCallback.run(null);
            }
        });
        // Starts from the platform info icon and swaps in the gray one for a light theme; this
        // pattern recurs in most methods below.
        int iconId = getInfoIcon(0);
        if (ThemeUtils.isLightTheme(context)) {
            iconId = getInfoIcon(2);
        }
        alert.setIcon(iconId);
        // The dialog is created and shown before the buttons are wired, because each listener
        // captures the final dialog reference so it can dismiss it.
        final AlertDialog dialog = alert.create();
        dialog.show();

        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty field falls back to the hint, so pressing OK without typing returns
                // defaultValue; with hint "Chapter 1" and no input the callback gets {"Chapter
                // 1"}.
                String comment = commentEdit.getText().toString();
                if (TextUtils.isEmpty(comment)) {
                    comment = commentEdit.getHint().toString();
                }
                // The result is a one-element String array holding the comment text.
                cancelCallback.run(new String[] {comment});
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelCallback.run(null);
                dialog.dismiss();
            }
        });

        copyBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Copy and Select report Boolean true only; the typed comment is not passed to
                // them.
                copyCallback.run(true);
                dialog.dismiss();
            }
        });

        selectBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectCallback.run(true);
                dialog.dismiss();
            }
        });
    }

    /**
     * Hands every argument unchanged to a new CreateFolderDialog instance, which owns the layout
     * and the result format.
     */
    public static void showCheckboxDialog(Context context, String title, String checkMessage, String okButtoText, String cancelButtoText, boolean[] checkArr, final ResultCallback callback) {
        CreateFolderDialog dialog = new CreateFolderDialog();
        dialog.showCreateFolder(context, title, checkMessage, okButtoText, cancelButtoText, checkArr, callback);
    }

    /**
     * Builds a vertical layout in code: the message, an editable name, a fixed folder label, a
     * one-line folder path and a button that opens a folder browser. On OK the callback gets a
     * String array of the name and the path; on Cancel or back it gets null.
     */
    public static void showFavoriteFolderDialog(final Context context, String title, String message, String defaultName, String defaultFolder, String defaultPid, final ResultCallback callback) {
        if (context != null && context instanceof Activity) {
            if (ActivityUtils.isActivityGone((Activity) context)) {
                return;
            }
        }

        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // The margin is 12 dp converted to pixels, with half of it on the right and none below; at
        // a density of 2.0 that gives 24, 24, 12 and 0 px for left, top, right and bottom.
        int margin = (int)DensityUtil.dpToPx(context, 12);
        ViewGroup.MarginLayoutParams paramsWrap = new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        paramsWrap.setMargins(margin, margin, margin / 2, 0);

        AlertDialog.Builder alert = new RoundCornerAlertDialogBuilder(context);
        alert.setTitle(title);
        // The order in which fields join txtStrList fixes the result indices: index 0 is the name
        // and index 1 is the folder path.
        final ArrayList<TextView> txtStrList = new ArrayList<TextView>();

        final TextView textView = new TextView(context);
        textView.setText(message);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setLayoutParams(new LinearLayout.LayoutParams(paramsWrap));
        linearLayout.addView(textView);

        final AppCompatEditText edt = new AppCompatEditText(context);
        // The whole default name is selected, so typing replaces it rather than appending to it.
        if (defaultName != null) {
            edt.setText(defaultName);
            edt.setSelection(0, defaultName.length());
        }
        edt.setSingleLine(true);
        edt.setLayoutParams(new LinearLayout.LayoutParams(paramsWrap));
        txtStrList.add(edt);
        linearLayout.addView(edt);

        // This label only shows defaultFolder and is not added to txtStrList, so its text never
        // reaches the callback.
        TextView defaultFolderTextView = new TextView(context);
        defaultFolderTextView.setText(defaultFolder);
        defaultFolderTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        defaultFolderTextView.setLayoutParams(new LinearLayout.LayoutParams(paramsWrap));
        linearLayout.addView(defaultFolderTextView);

        final TextView folderTextView = new TextView(context);
        // defaultPid seeds the path view that becomes index 1 of the result and is also where the
        // folder browser starts.
        if (defaultPid != null)
            folderTextView.setText(defaultPid);
        folderTextView.setSingleLine(true);
        folderTextView.setLayoutParams(new LinearLayout.LayoutParams(paramsWrap));
        txtStrList.add(folderTextView);
        linearLayout.addView(folderTextView);

        Button folderSelectBtn = new Button(context);
        folderSelectBtn.setText(context.getString(R.string.fav_sel_folder));
        folderSelectBtn.setLayoutParams(new LinearLayout.LayoutParams(paramsWrap));
        folderSelectBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When the path view is empty, the browser starts at the external storage root
                // instead.
                String startDirPath = folderTextView.getText().toString();
                if (startDirPath == null || startDirPath.length() == 0) {
                    startDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
                // Opens the folder browser rooted at "/"; its result comes back as an Object and
                // is handled by the callback below.
                CmdBrowserDialog.createDialogWithRoot(context, context.getString(R.string.fav_select_folder), startDirPath, 4, "", new File("/"), false, new ResultCallback() {

                    @Override
                    public void run(Object result) {
                        // The cast gives the argument the static type String[], so the call
                        // resolves to the overload below and does not call this method again.
                        String[] retStrArr = (String[])result;
                        run(retStrArr);
                    }

                    public void run(String[] retStrArr) {
                        // Element 0 is the chosen folder path. If the name field is still empty
                        // and the folder exists, its last path segment becomes the name; choosing
                        // "/storage/emulated/0/Music" fills in "Music".
                        if (retStrArr != null && retStrArr.length >= 1) {
                            folderTextView.setText(retStrArr[0]);
                            if (TextUtils.isEmpty(edt.getText().toString())) {
                                File folderFile = new File(retStrArr[0]);
                                if (folderFile.exists()) {
                                    edt.setText(folderFile.getName());
                                }
                            }
                        }
                    }
                });
            }
        });
        linearLayout.addView(folderSelectBtn);

        alert.setView(linearLayout);

        // One listener serves both buttons and tells them apart by the which argument.
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    // Copies the current text of each collected view, in list order, into the
                    // result array.
                    int listSize = txtStrList.size();
                    String[] retStrArr = new String[listSize];
                    for (int i = 0; i < listSize; i++) {
                        retStrArr[i] = txtStrList.get(i).getText().toString();
                    }
                    callback.run(retStrArr);
                } else {
                    callback.run(null);
                }
                // The list is emptied once a result has been reported, so the text views are
                // released with it.
                txtStrList.clear();
            }
        };
        alert.setPositiveButton(R.string.ok, l);
        alert.setNegativeButton(R.string.cancel, l);
        // Back or a touch outside reports null, the same as Cancel.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run(null);
                txtStrList.clear();
            }
        });
        int iconId = getInfoIcon(0);
        if (ThemeUtils.isLightTheme(context)) {
            iconId = getInfoIcon(2);
        }
        alert.setIcon(iconId);
        alert.create().show();
    }

    /**
     * Calls the full sort dialog with the folder-only options switched off, so the callback always
     * gets the five-element result array.
     */
    public static void showSortDialogSimple(Context context, String title, String explain, int type, String[] itemStrArr, boolean[] itemEnable, boolean useSeparateCheckBox, boolean showFolderUpCheckBox, boolean ascendingOrder, boolean naturalSort, final ResultCallback callback) {
        showSortDialog(context, title, explain, type, itemStrArr, itemEnable, useSeparateCheckBox, showFolderUpCheckBox, ascendingOrder, naturalSort, false, false, false, false, callback);
    }


    /**
     * Shows the sort options dialog. Sort kinds are coded 32 for name, 33 for date, 34 for size,
     * 35 for type and 36 for default. The Ascending and Descending dialog buttons both confirm,
     * and their choice goes into the result. itemStrArr and itemEnable must each hold at least
     * five entries, in the order default, name, date, size, type.
     */
    public static void showSortDialog(Context context, String title, String explain, int type, String[] itemStrArr, boolean[] itemEnable, boolean useSeparateCheckBox, boolean showFolderUpCheckBox, boolean ascendingOrder, boolean naturalSort, boolean showFolderOnlySortOption,
                                      boolean folderOnlySort, boolean folderNameAscending, boolean folderOnlyNaturalSort, final ResultCallback callback) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.file_browser_sort_dialog, null, false);
        // Each of these checkboxes starts from its matching argument; which of them are enabled is
        // set later by the listener below as the sort radio is clicked.
        final CheckBox separateChk = (CheckBox)layout.findViewById(R.id.separateChck);
        separateChk.setChecked(useSeparateCheckBox);
        final CheckBox folderUpChk = (CheckBox)layout.findViewById(R.id.folderUpChk);
        folderUpChk.setChecked(showFolderUpCheckBox);
        final CheckBox naturalSortChk = (CheckBox)layout.findViewById(R.id.naturalSortChk);
        naturalSortChk.setChecked(naturalSort);
        final CheckBox folderSortEnableChk = (CheckBox)layout.findViewById(R.id.folderSortEnableChk);
        final ViewGroup folderOnlySortOptLayout = (ViewGroup)layout.findViewById(R.id.folderOnlySortOptLayout);
        final RadioGroup folderSortRg = (RadioGroup)layout.findViewById(R.id.sortFolderRG);
        final RadioButton byNameFolderAscRad = (RadioButton)layout.findViewById(R.id.byNameFolderAscRadio);
        final RadioButton byNameFolderDescRad = (RadioButton)layout.findViewById(R.id.byNameFolderDescRadio);
        final CheckBox folderNaturalSortChk = (CheckBox)layout.findViewById(R.id.naturalFolderSortChk);
        final View folderSortLayoutTopLine = layout.findViewById(R.id.folderSortLayoutTopLine);
        // Each folder-only radio label is the name-sort string with the order appended in
        // parentheses, such as "Name(Ascending)".
        byNameFolderAscRad.setText(context.getString(R.string.popup_menitem_sort_name) + "(" + context.getString(R.string.ascending) + ")");
        byNameFolderDescRad.setText(context.getString(R.string.popup_menitem_sort_name) + "(" + context.getString(R.string.descending) + ")");
        // Ascending is the folder default here; it is replaced below by folderNameAscending when
        // the folder-only options are shown.
        folderSortRg.check(byNameFolderAscRad.getId());
        // One listener serves the five sort radios, the separate checkbox and the folder-only
        // enable checkbox. It keeps the enabled and visible state of the dependent options in line
        // with the chosen sort.
        View.OnClickListener l = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v instanceof RadioButton) {
                    RadioButton radioButton = (RadioButton)v;
                    // Default sort disables separate, folder-up and natural, and hides the
                    // folder-only section, restoring the top divider line in its place.
                    if (v.getId() == R.id.byDefaultRadio) {
                        if (radioButton.isChecked()) {
                            separateChk.setEnabled(false);
                            folderUpChk.setEnabled(false);
                            naturalSortChk.setEnabled(false);
                            if (showFolderOnlySortOption) {
                                folderSortEnableChk.setChecked(false);
                                folderSortEnableChk.setVisibility(View.GONE);
                                folderOnlySortOptLayout.setVisibility(View.GONE);
                                folderSortLayoutTopLine.setVisibility(View.VISIBLE);
                            }
                            // The tag holds a WeakReference to the dialog and is only set after
                            // the dialog is shown (see the end of this method). A user tap on
                            // Default therefore presses the Ascending button 300 ms later, which
                            // closes the dialog. The setup click for type 36 runs before the tag
                            // exists, so it does not close anything.
                            if (radioButton.getTag() != null && radioButton.getTag() instanceof WeakReference<?>) {
                                @SuppressWarnings("unchecked") WeakReference<AlertDialog> weakDialog = (WeakReference<AlertDialog>)radioButton.getTag();
                                if (weakDialog != null && weakDialog.get() != null) {
                                    final Button btn = weakDialog.get().getButton(AlertDialog.BUTTON_POSITIVE);
                                    if (btn != null) {
                                        // The button click is posted to run 300 ms later on the UI
                                        // thread, after the current radio click has finished; any
                                        // exception from it is logged.
                                        btn.postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                try {
                                                    btn.performClick();
                                                } catch (Exception e) {
                                                    AppLog.logThrowable(e);
                                                }
                                            }
                                        }, 300);
                                    }
                                }
                            }
                        }
                    } else if (v.getId() == R.id.byTypeRadio) {
                        // Type sort allows folder-up but disables separate and natural. The
                        // folder-only checkbox appears only when separate is already checked.
                        if (radioButton.isChecked()) {
                            separateChk.setEnabled(false);
                            folderUpChk.setEnabled(true);
                            naturalSortChk.setEnabled(false);
                            if (showFolderOnlySortOption && separateChk.isChecked()) {
                                folderSortEnableChk.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Name, date and size enable separate. Folder-up is re-enabled only while
                        // separate is checked, and natural sort is offered only for name.
                        if (radioButton.isChecked()) {
                            separateChk.setEnabled(true);
                            if (separateChk.isChecked()) {
                                folderUpChk.setEnabled(true);
                                if (showFolderOnlySortOption && separateChk.isChecked()) {
                                    folderSortEnableChk.setVisibility(View.VISIBLE);
                                }
                            }
                            if (v.getId() == R.id.byNameRadio) {
                                naturalSortChk.setEnabled(true);
                            } else {
                                naturalSortChk.setEnabled(false);
                            }
                        }
                    }
                } else if (v instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox)v;
                    // Unchecking separate also clears and disables folder-up and resets the
                    // folder-only section, because those options depend on separate being on.
                    if (checkBox.getId() == R.id.separateChck) {
                        if (checkBox.isChecked()) {
                            folderUpChk.setEnabled(true);
                            if (showFolderOnlySortOption) {
                                folderSortEnableChk.setVisibility(View.VISIBLE);
                            }
                        } else {
                            folderUpChk.setChecked(false);
                            folderUpChk.setEnabled(false);
                            if (showFolderOnlySortOption) {
                                folderSortEnableChk.setChecked(false);
                                folderSortEnableChk.setVisibility(View.GONE);
                                folderOnlySortOptLayout.setVisibility(View.GONE);
                                folderSortLayoutTopLine.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (checkBox.getId() == R.id.folderSortEnableChk) {
                        // The folder-only option layout and the top divider line are kept
                        // exclusive: exactly one of the two is visible.
                        if (checkBox.isChecked()) {
                            folderOnlySortOptLayout.setVisibility(View.VISIBLE);
                            folderSortLayoutTopLine.setVisibility(View.GONE);
                        } else {
                            folderOnlySortOptLayout.setVisibility(View.GONE);
                            folderSortLayoutTopLine.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };
        // Separate gets the shared listener, and folder-up starts enabled only when separate
        // starts checked.
        separateChk.setOnClickListener(l);
        if (separateChk.isChecked()) {
            folderUpChk.setEnabled(true);
        } else {
            folderUpChk.setEnabled(false);
        }
        folderSortEnableChk.setOnClickListener(l);

        final RadioGroup radioGroup = (RadioGroup)layout.findViewById(R.id.sortRG);
        // Array indices follow the sort codes: 0 is default (36), 1 name (32), 2 date (33), 3 size
        // (34) and 4 type (35). A disabled entry is hidden with GONE but stays in the radio group.
        RadioButton rb[] = new RadioButton[5];
        rb[0] = (RadioButton)layout.findViewById(R.id.byDefaultRadio);
        rb[0].setText(itemStrArr[0]);
        rb[0].setOnClickListener(l);
        if (!itemEnable[0]) {
            rb[0].setVisibility(View.GONE);
        }
        rb[1] = (RadioButton)layout.findViewById(R.id.byNameRadio);
        rb[1].setText(itemStrArr[1]);
        rb[1].setOnClickListener(l);
        if (!itemEnable[1]) {
            rb[1].setVisibility(View.GONE);
        }
        rb[2] = (RadioButton)layout.findViewById(R.id.byDateRadio);
        rb[2].setText(itemStrArr[2]);
        rb[2].setOnClickListener(l);
        if (!itemEnable[2]) {
            rb[2].setVisibility(View.GONE);
        }
        rb[3] = (RadioButton)layout.findViewById(R.id.bySizeRadio);
        rb[3].setText(itemStrArr[3]);
        rb[3].setOnClickListener(l);
        if (!itemEnable[3]) {
            rb[3].setVisibility(View.GONE);
        }
        rb[4] = (RadioButton)layout.findViewById(R.id.byTypeRadio);
        rb[4].setText(itemStrArr[4]);
        rb[4].setOnClickListener(l);
        if (!itemEnable[4]) {
            rb[4].setVisibility(View.GONE);
        }

        // The order text is appended only to the label of the sort that is current.
        String ascendingStr = null;
        if (ascendingOrder) {
            ascendingStr = context.getString(R.string.ascending);
        } else {
            ascendingStr = context.getString(R.string.descending);
        }
        // performClick checks the matching radio and runs the shared listener, so the dependent
        // checkboxes get their enabled state. For type 33 with ascendingOrder false, the date
        // label becomes its text plus "(" plus the descending string plus ")". A type outside 32
        // to 36 leaves every radio unchecked.
        switch (type) {
            case 32: {
                rb[1].setText(itemStrArr[1] + "(" + ascendingStr + ")");
                rb[1].performClick();
                break;
            }
            case 33: {
                rb[2].setText(itemStrArr[2] + "(" + ascendingStr + ")");
                rb[2].performClick();
                break;
            }
            case 34: {
                rb[3].setText(itemStrArr[3] + "(" + ascendingStr + ")");
                rb[3].performClick();
                break;
            }
            case 35: {
                rb[4].setText(itemStrArr[4] + "(" + ascendingStr + ")");
                rb[4].performClick();
                break;
            }
            case 36: {
                rb[0].performClick();
                break;
            }
        }

        // This block runs after the setup click so that it has the last word on the folder-only
        // widgets. For any type other than 36, the enable checkbox is shown whether or not
        // separate is checked.
        if (showFolderOnlySortOption) {
            if (type != 36) {
                folderSortEnableChk.setVisibility(View.VISIBLE);
                if (folderOnlySort) {
                    folderSortEnableChk.setChecked(true);
                    folderOnlySortOptLayout.setVisibility(View.VISIBLE);
                    folderSortLayoutTopLine.setVisibility(View.GONE);
                } else {
                    folderSortEnableChk.setChecked(false);
                    folderOnlySortOptLayout.setVisibility(View.GONE);
                    folderSortLayoutTopLine.setVisibility(View.VISIBLE);
                }
            } else {
                folderSortEnableChk.setVisibility(View.GONE);
                folderSortEnableChk.setChecked(false);
                folderOnlySortOptLayout.setVisibility(View.GONE);
                folderSortLayoutTopLine.setVisibility(View.VISIBLE);
            }
            // The folder-only natural sort and name order come from the arguments only when the
            // section is offered; otherwise the widgets keep their layout and ascending defaults.
            folderNaturalSortChk.setChecked(folderOnlyNaturalSort);
            if (folderNameAscending) {
                folderSortRg.check(byNameFolderAscRad.getId());
            } else {
                folderSortRg.check(byNameFolderDescRad.getId());
            }
        } else {
            folderSortEnableChk.setVisibility(View.GONE);
            folderOnlySortOptLayout.setVisibility(View.GONE);
            folderSortLayoutTopLine.setVisibility(View.VISIBLE);
        }

        AlertDialog.Builder alert = new RoundCornerAlertDialogBuilder(context);
        alert.setTitle(title);
        alert.setView(layout);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Every value is read from the widgets at the moment a button is pressed and
                // turned into 1 or 0.
                int separatorValue = separateChk.isChecked() ? 1 : 0;
                int folderUpValue = folderUpChk.isChecked() ? 1 : 0;
                int naturalValue = naturalSortChk.isChecked() ? 1 : 0;
                // Folder-only sort counts only when its checkbox is both visible and checked, so a
                // hidden checked box is reported as 0.
                int folderOnlySortValue = (folderSortEnableChk.getVisibility() == View.VISIBLE) && folderSortEnableChk.isChecked() ? 1 : 0;
                int folderOnlyAscSortValue = (folderSortRg.getCheckedRadioButtonId() == byNameFolderAscRad.getId()) ? 1 : 0;
                int folderOnlyNaturalSortValue = folderNaturalSortChk.isChecked() ? 1 : 0;
                int getType = 0;
                // Maps the checked radio back to its sort code; if no radio is checked, getType
                // stays 0.
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.byNameRadio: {
                        getType = 32;
                        break;
                    }
                    case R.id.byDateRadio: {
                        getType = 33;
                        break;
                    }
                    case R.id.bySizeRadio: {
                        getType = 34;
                        break;
                    }
                    case R.id.byTypeRadio: {
                        getType = 35;
                        break;
                    }
                    case R.id.byDefaultRadio: {
                        getType = 36;
                        break;
                    }
                }
                // Element 1 is 1 for the Ascending button and 0 for Descending. The array is
                // {type, order, separate, folderUp, natural}, with folderOnly, folderAscending and
                // folderNatural appended when the section is offered. Name sort, Descending,
                // separate on and the rest off gives {32, 0, 1, 0, 0}.
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    if (showFolderOnlySortOption) {
                        callback.run(new Integer[] {getType, 1, separatorValue, folderUpValue, naturalValue, folderOnlySortValue, folderOnlyAscSortValue, folderOnlyNaturalSortValue});
                    } else {
                        callback.run(new Integer[] {getType, 1, separatorValue, folderUpValue, naturalValue});
                    }
                } else {
                    if (showFolderOnlySortOption) {
                        callback.run(new Integer[] {getType, 0, separatorValue, folderUpValue, naturalValue, folderOnlySortValue, folderOnlyAscSortValue, folderOnlyNaturalSortValue});
                    } else {
                        callback.run(new Integer[] {getType, 0, separatorValue, folderUpValue, naturalValue});
                    }
                }
            }
        };
        alert.setPositiveButton(R.string.ascending, onClickListener);
        alert.setNegativeButton(R.string.descending, onClickListener);
        // Back or a touch outside reports null instead of an array, so callers must handle null
        // apart from the Integer array.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run(null);
            }
        });
        int iconId = getInfoIcon(0);
        if (ThemeUtils.isLightTheme(context)) {
            iconId = getInfoIcon(2);
        }
        alert.setIcon(iconId);
        Dialog dialog = alert.create();
        dialog.show();
        // The tag is set only after show, so the Default radio's auto-confirm can never fire
        // during setup.
        rb[0].setTag(new WeakReference<AlertDialog>((AlertDialog)dialog));
    }

    /**
     * Lists the items with checkedItem preselected. A tap reports the item index as an Integer and
     * closes the dialog; the Cancel button has no listener, so it closes without calling back.
     */
    public static void showSingleChoiceDialog(Context context, CharSequence title, String[] itemStrArr, int checkedItem, final ResultCallback callback) {
        AlertDialog.Builder alert = new RoundCornerAlertDialogBuilder(context);
        if (title != null && title.length() != 0) {
            alert.setTitle(title);
        }
        alert.setNegativeButton(R.string.cancel, null);
        alert.setSingleChoiceItems(itemStrArr, checkedItem, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index is reported before cancel, and this builder has no cancel listener, so
                // each tap triggers exactly one callback.
                callback.run(which);
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * Shows a title and message with a single OK button whose listener does nothing beyond
     * closing.
     */
    public static void showMessageDialog(Context context, String title, String message) {
        if (context != null && context instanceof Activity) {
            if (ActivityUtils.isActivityGone((Activity) context)) {
                return;
            }
        }
        AlertDialog.Builder alert = new RoundCornerAlertDialogBuilder(context).setTitle(title).setMessage(message).setPositiveButton(context.getString(R.string.ok_btn), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        int iconId = getInfoIcon(0);
        if (ThemeUtils.isLightTheme(context)) {
            iconId = getInfoIcon(2);
        }
        alert.setIcon(iconId);
        alert.show();
    }

    /**
     * setCancelable(false) blocks back and outside touches, so OK is the only way to close; the
     * callback is optional and gets null.
     */
    public static void showConfirmDialog(final Context context, String title, String message, final ResultCallback callback) {
        AlertDialog.Builder alert = new RoundCornerAlertDialogBuilder(context).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(context.getString(R.string.ok_btn), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.run(null);
                }
            }
        });
        int iconId = getInfoIcon(0);
        if (ThemeUtils.isLightTheme(context)) {
            iconId = getInfoIcon(2);
        }
        alert.setIcon(iconId);
        alert.create().show();
    }

    /**
     * OK runs callback and back or an outside touch runs cancelCallback, each with null; either
     * may be null.
     */
    public static void showConfirmDialogWithCancel(final Context context, String title, String message, final ResultCallback callback, final ResultCallback cancelCallback) {
        AlertDialog.Builder alert = new RoundCornerAlertDialogBuilder(context).setTitle(title).setMessage(message).setPositiveButton(context.getString(R.string.ok_btn), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.run(null);
                }
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelCallback != null) {
                    cancelCallback.run(null);
                }
            }
        });
        int iconId = getInfoIcon(0);
        if (ThemeUtils.isLightTheme(context)) {
            iconId = getInfoIcon(2);
        }
        alert.setIcon(iconId);
        alert.create().show();
    }

    /**
     * Same as showMessageDialog, except that show is wrapped so a WindowManager.BadTokenException,
     * raised when the window token is no longer valid, is logged and not thrown.
     */
    public static void showMessageDialogSafely(Context context, String title, String message) {
        if (context != null && context instanceof Activity) {
            if (ActivityUtils.isActivityGone((Activity) context)) {
                return;
            }
        }
        AlertDialog.Builder alert = new RoundCornerAlertDialogBuilder(context).setTitle(title).setMessage(message).setPositiveButton(context.getString(R.string.ok_btn), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        int iconId = getInfoIcon(0);
        if (ThemeUtils.isLightTheme(context)) {
            iconId = getInfoIcon(2);
        }
        alert.setIcon(iconId);
        try {
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Title and message come from resource ids. OK and cancel both run the optional callback with
     * null, so the caller cannot tell them apart. This dialog uses the alert icon, not the info
     * icon.
     */
    public static void showAlertDialogByResource(Context context, int titleId, int messageId, final ResultCallback callback) {
        AlertDialog.Builder alert = new RoundCornerAlertDialogBuilder(context).setTitle(titleId).setMessage(messageId).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.run(null);
                }
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.run(null);
                }
            }
        });
        if (ThemeUtils.isLightTheme(context)) {
            alert.setIcon(getAlertIcon(2));
        } else {
            alert.setIcon(getAlertIcon(0));
        }
        alert.show();
    }

    /**
     * Passes cancelable as true, so a touch outside can close the dialog and report false.
     */
    public static void showYesNoDialog(Context context, String title, CharSequence message, final ResultCallback callback) {
        showBooleanResultDialog(context, title, message, true, callback);
    }

    /**
     * Back or an outside touch runs negRunnable, so cancelling acts the same as the negative
     * button; either Runnable may be null.
     */
    public static void showTwoButtonDialog(Context context, String title, CharSequence message, String positiveStr, final Runnable posRunnable, String negativeStr, final Runnable negRunnable) {
        if (context != null && context instanceof Activity) {
            if (ActivityUtils.isActivityGone((Activity) context)) {
                return;
            }
        }
        AlertDialog.Builder alert = new RoundCornerAlertDialogBuilder(context).setTitle(title).setMessage(message);

        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    if (posRunnable != null) {
                        posRunnable.run();
                    }
                } else if (which == AlertDialog.BUTTON_NEGATIVE) {
                    if (negRunnable != null) {
                        negRunnable.run();
                    }
                }
            }
        };
        alert.setPositiveButton(positiveStr, l);
        alert.setNegativeButton(negativeStr, l);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (negRunnable != null) {
                    negRunnable.run();
                }
            }
        });
        int iconId = getInfoIcon(0);
        if (ThemeUtils.isLightTheme(context)) {
            iconId = getInfoIcon(2);
        }
        alert.setIcon(iconId);
        alert.show();
    }

    /**
     * Runs the Runnable that matches the button pressed. Cancelling only dismisses the dialog and
     * runs none of the three.
     */
    public static void showThreeButtonDialog(Context context, String title, CharSequence message, String positiveStr, final Runnable posRunnable, String negativeStr, final Runnable negRunnable, String neutralStr, final Runnable neuRunnable) {
        if (context != null && context instanceof Activity) {
            if (ActivityUtils.isActivityGone((Activity) context)) {
                return;
            }
        }
        AlertDialog.Builder alert = new RoundCornerAlertDialogBuilder(context).setTitle(title).setMessage(message);

        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    if (posRunnable != null) {
                        posRunnable.run();
                    }
                } else if (which == AlertDialog.BUTTON_NEGATIVE) {
                    if (negRunnable != null) {
                        negRunnable.run();
                    }
                } else if (which == AlertDialog.BUTTON_NEUTRAL) {
                    if (neuRunnable != null) {
                        neuRunnable.run();
                    }
                }
            }
        };
        alert.setPositiveButton(positiveStr, l);
        alert.setNegativeButton(negativeStr, l);
        alert.setNeutralButton(neutralStr, l);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        int iconId = getInfoIcon(0);
        if (ThemeUtils.isLightTheme(context)) {
            iconId = getInfoIcon(2);
        }
        alert.setIcon(iconId);
        alert.show();
    }

    /**
     * Same as showThreeButtonDialog, except that cancelling runs the optional cancelRunnable.
     */
    public static void showThreeButtonDialogWithCancel(Context context, String title, CharSequence message, String positiveStr, final Runnable posRunnable, String negativeStr, final Runnable negRunnable, String neutralStr, final Runnable neuRunnable, final Runnable cancelRunnable) {
        if (context != null && context instanceof Activity) {
            if (ActivityUtils.isActivityGone((Activity) context)) {
                return;
            }
        }
        AlertDialog.Builder alert = new RoundCornerAlertDialogBuilder(context).setTitle(title).setMessage(message);

        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    if (posRunnable != null) {
                        posRunnable.run();
                    }
                } else if (which == AlertDialog.BUTTON_NEGATIVE) {
                    if (negRunnable != null) {
                        negRunnable.run();
                    }
                } else if (which == AlertDialog.BUTTON_NEUTRAL) {
                    if (neuRunnable != null) {
                        neuRunnable.run();
                    }
                }
            }
        };
        alert.setPositiveButton(positiveStr, l);
        alert.setNegativeButton(negativeStr, l);
        alert.setNeutralButton(neutralStr, l);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelRunnable != null) {
                    cancelRunnable.run();
                }
            }
        });
        int iconId = getInfoIcon(0);
        if (ThemeUtils.isLightTheme(context)) {
            iconId = getInfoIcon(2);
        }
        alert.setIcon(iconId);
        alert.show();
    }


    /**
     * isCancelable is applied to the created dialog and decides whether back can close it, while
     * outside touches are always ignored. Its cancel listener is empty, so a back close runs
     * neither Runnable.
     */
    public static void showCancelableDialog(Context context, String title, CharSequence message, String positiveStr, final Runnable posRunnable, String negativeStr, final Runnable negRunnable, boolean isCancelable) {
        if (context != null && context instanceof Activity) {
            if (ActivityUtils.isActivityGone((Activity) context)) {
                return;
            }
        }
        AlertDialog.Builder alert = new RoundCornerAlertDialogBuilder(context).setTitle(title).setMessage(message);

        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    if (posRunnable != null) {
                        posRunnable.run();
                    }
                } else if (which == AlertDialog.BUTTON_NEGATIVE) {
                    if (negRunnable != null) {
                        negRunnable.run();
                    }
                }
            }
        };
        alert.setPositiveButton(positiveStr, l);
        alert.setNegativeButton(negativeStr, l);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        int iconId = getInfoIcon(0);
        if (ThemeUtils.isLightTheme(context)) {
            iconId = getInfoIcon(2);
        }
        alert.setIcon(iconId);
        Dialog dialog = alert.create();
        dialog.setCancelable(isCancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 주로 Yes/No를 물어보는 용도의 대화창...
     */
    public static void showBooleanResultDialog(Context context, String title, CharSequence message, final boolean cancelable, final ResultCallback callback) {
        // Reports Boolean true for OK and false for Cancel or any cancel; callback must not be
        // null.
        if (context != null && context instanceof Activity) {
            if (ActivityUtils.isActivityGone((Activity) context)) {
                return;
            }
        }
        AlertDialog.Builder alert = new RoundCornerAlertDialogBuilder(context).setTitle(title).setMessage(message);

        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    callback.run(true);
                } else {
                    callback.run(false);
                }
            }
        };
        alert.setPositiveButton(R.string.ok, l);
        alert.setNegativeButton(R.string.cancel, l);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run(Boolean.FALSE);
            }
        });
        int iconId = getInfoIcon(0);
        if (ThemeUtils.isLightTheme(context)) {
            iconId = getInfoIcon(2);
        }
        alert.setIcon(iconId);
        // cancelable false only blocks closing by an outside touch; back still cancels and reports
        // false.
        Dialog dialog = alert.create();
        // show is guarded, so a failure is logged and the callback never runs.
        try {
            dialog.show();
            if (!cancelable) {
                dialog.setCanceledOnTouchOutside(false);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }


    /**
     * Hands every argument unchanged to OptionsDialogHelper.show.
     */
    public static void showOptionsDialog(Context context, String title, String message, String insRegExp, boolean[] initialValues, boolean isToApplyPrevSetting, final ResultCallback callback) {
        OptionsDialogHelper.show(context, title, message, insRegExp, initialValues, isToApplyPrevSetting, callback);
    }

    /**
     * Same result as showBooleanResultDialog, but outside touches are always ignored and show is
     * not guarded by a try block.
     */
    public static void showConfirmYesNoDialog(Context context, String title, CharSequence message, final ResultCallback callback) {
        if (context != null && context instanceof Activity) {
            if (ActivityUtils.isActivityGone((Activity) context)) {
                return;
            }
        }
        AlertDialog.Builder alert = new RoundCornerAlertDialogBuilder(context).setTitle(title).setMessage(message);

        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    callback.run(true);
                } else {
                    callback.run(false);
                }
            }
        };
        alert.setPositiveButton(R.string.ok, l);
        alert.setNegativeButton(R.string.cancel, l);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run(Boolean.FALSE);
            }
        });
        int iconId = getInfoIcon(0);
        if (ThemeUtils.isLightTheme(context)) {
            iconId = getInfoIcon(2);
        }
        alert.setIcon(iconId);
        // Builder.show creates and shows the dialog and returns it, so the outside-touch rule is
        // applied after it appears.
        Dialog dialog = alert.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Every icon getter below follows the same rule: a theme of 2 or more returns the
     * dark-on-light variant, and anything lower, negatives included, returns the default drawable.
     */
    public static int getAlertIcon(int theme) {
        if (theme >= 2) {
            return R.drawable.ic_dialog_alert_gray;
        }
        return android.R.drawable.ic_dialog_alert;
    }

    public static int getInfoIcon(int theme) {
        if (theme >= 2) {
            return R.drawable.ic_dialog_info_gray;
        }
        return android.R.drawable.ic_dialog_info;
    }

    public static int getSdStorageIcon(int theme) {
        if (theme >= 2)
            return R.drawable.ic_sd_storage_black_24dp;
        return R.drawable.ic_sd_storage_white_24dp;
    }

    public static int getSdStorageIcon48(int theme) {
        if (theme >= 2)
            return R.drawable.ic_sd_storage_black_24dp_48px;
        return R.drawable.ic_sd_storage_white_24dp_48px;
    }

    public static int getFilterCancelIcon(int theme) {
        if (theme >= 2)
            return R.drawable.new_file_copy_filter_cancel_gray_32;
        return R.drawable.new_file_copy_filter_cancel_32;
    }

    public static int getFilterIcon(int theme) {
        if (theme >= 2)
            return R.drawable.new_file_copy_filter_gray_32;
        return R.drawable.new_file_copy_filter_32;
    }

    public static int getFolderIcon(int theme) {
        if (theme >= 2)
            return R.drawable.new_file_copy_folder_white_64_light;
        return R.drawable.new_file_copy_folder_white_64;
    }

    public static int getPhoneIcon72(int theme) {
        if (theme >= 2)
            return R.drawable.ic_phone_android_black_24dp_72;
        return R.drawable.ic_phone_android_white_24dp_72;
    }

    public static int getPhoneIcon48(int theme) {
        if (theme >= 2)
            return R.drawable.ic_phone_android_black_24dp_48px;
        return R.drawable.ic_phone_android_white_24dp_48px;
    }

    public static int getSearchIcon(int theme) {
        if (theme >= 2)
            return R.drawable.new_file_copy_search_black_32;
        return R.drawable.new_file_copy_search_white_32;
    }


    public static int getDataUsageIcon(int theme) {
        if (theme >= 2)
            return R.drawable.ic_data_usage_black_24dp;
        return R.drawable.ic_data_usage_white_24dp;
    }

    public static int getUsbIcon(int theme) {
        if (theme >= 2)
            return R.drawable.ic_usb_black_24dp;
        return R.drawable.ic_usb_white_24dp;
    }



    /**
     * 입력창에서 주어진 텍스트 전체를 선택한다
     */
    private static void selectAllText(AppCompatEditText edit, String text) {
        // Needs text that is non-null and no longer than the field's current content, or
        // setSelection throws an index exception.
        edit.setSelection(0, text.length());
    }


    /**
     * 단순히 한줄 텍스트 입력을 위한 Dialog
     */

    public static void showPromptInputDialog(final Context context, String title, String message, String defaultValue, final ResultCallback callback) {
        // Shows a prompt with one input field and reports the text on OK, or null on Cancel or any
        // cancel; callback must not be null.
        if (context != null && context instanceof Activity) {
            if (ActivityUtils.isActivityGone((Activity) context)) {
                return;
            }
        }

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_prompt_input, null);
        TextView tv_explain = view.findViewById(R.id.tv_explain);
        final SingleLinePermitEditText et_input = (SingleLinePermitEditText) view.findViewById(R.id.et_input);
        tv_explain.setText(message);

        // The default value is preselected so that typing replaces it.
        if (defaultValue != null) {
            et_input.setText(defaultValue);
            et_input.setSelection(0, defaultValue.length());
        }

        AlertDialog.Builder alert = new RoundCornerAlertDialogBuilder(context);
        alert.setTitle(title);
        alert.setView(view);

        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    // OK reports the field text as a String, which can be empty.
                    callback.run(et_input.getText().toString());
                } else {
                    callback.run(null);
                }
            }
        };
        alert.setPositiveButton(R.string.ok, l);
        alert.setNegativeButton(R.string.cancel, l);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run(null);
            }
        });
        int iconId = getInfoIcon(0);
        if (ThemeUtils.isLightTheme(context)) {
            iconId = getInfoIcon(2);
        }
        alert.setIcon(iconId);
        // The dialog is created before the editor listener is set, because that listener needs the
        // dialog to find the OK button.
        final AlertDialog dialog = alert.create();
        et_input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        et_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action presses OK, which reports the text and closes the
                // dialog. Returning false leaves the action unconsumed. getButton can return null,
                // so the click is skipped in that case.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        View btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        if (btn != null) {
                            btn.performClick();
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
                return false;
            }
        });
        dialog.show();
        // Focus and the soft keyboard are requested 300 ms after show, so the field is already in
        // the shown window when they are requested.
        et_input.postDelayed(new Runnable() {

            @Override
            public void run() {
                et_input.requestFocus();
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et_input, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);

    }

    /**
     * Calls the full password dialog with isFormattedMessage false, which gives a plain multi-line
     * field with no show-password checkbox.
     */
    public static void showPasswordDialog(final Context context, String title, String message, String defaultValue, String subExplain, final ResultCallback callback) {
        showPasswordDialogWithOptions(context, title, message, defaultValue, subExplain, false, callback);
    }

    /**
     * Shows a password prompt. With isFormattedMessage the message may split over two labels and a
     * show-password checkbox appears, backed by ViewerSettings. OK reports the text; Cancel or any
     * cancel reports null. Any exception while building or showing is logged and nothing is shown.
     */
    public static void showPasswordDialogWithOptions(final Context context, String title, String message, String defaultValue, String subExplain, final boolean isFormattedMessage, final ResultCallback callback) {
        try {
            // Returns early when the Activity is finishing; this method uses isFinishing, not
            // isActivityGone.
            if (context != null && context instanceof Activity) {
                if (((Activity)context).isFinishing()) {
                    return;
                }
            }

            View view = LayoutInflater.from(context).inflate(R.layout.dialog_prompt_password, null);
            AlertDialog.Builder alert = new RoundCornerAlertDialogBuilder(context);
            alert.setTitle(title);
            TextView tv1 = view.findViewById(R.id.tv1);
            TextView tv2 = view.findViewById(R.id.tv2);
            final AppCompatEditText edit = (AppCompatEditText) view.findViewById(R.id.edit);
            AppCompatCheckBox showPasswordChk = (AppCompatCheckBox) view.findViewById(R.id.showPasswordChkbx);
            TextView subExplainTextView = (TextView) view.findViewById(R.id.subExplainTextView);
            tv1.setText(message);
            if (defaultValue != null) {
                edit.setText(defaultValue);
                edit.setSelection(0, defaultValue.length());
                // The same selection is applied again 100 ms later through selectAllText.
                edit.postDelayed(() -> selectAllText(edit, defaultValue), 100L);
            }

            if (isFormattedMessage) {
                edit.setSingleLine(true);

                try {
                    // 첫번째 줄과 두번째 줄을 분리하여 처리하기 위한 루틴
                    int firstDelimPos = message.indexOf('\n');
                    // Splits at the first newline only when it is past index 0. "Enter
                    // password\narchive.zip" puts "Enter password" in tv1 and "archive.zip" in
                    // tv2. If either trimmed part is empty, the whole message stays in tv1 and tv2
                    // stays hidden.
                    if (firstDelimPos > 0) {
                        String firstMessage = message.substring(0, firstDelimPos).trim();
                        String secondMessage = message.substring(firstDelimPos + 1).trim();
                        if (!TextUtils.isEmpty(firstMessage) && !TextUtils.isEmpty(secondMessage)) {
                            tv1.setText(firstMessage);
                            tv2.setText(secondMessage);
                            tv2.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
                showPasswordChk.setText(R.string.show_password);
                // The checkbox starts from the shared ViewerSettings flag, so the last choice
                // applies again in the next dialog.
                showPasswordChk.setChecked(ViewerSettings.getInstance().showPassword);
                showPasswordChk.setVisibility(View.VISIBLE);

                // showPassword drives the "show password" box here. When it is true, the text stays
                // readable. Otherwise the password variation masks it.
                if (ViewerSettings.getInstance().showPassword) {
                    showPasswordChk.setChecked(true);
                    // Without the password variation the text stays readable; adding
                    // TYPE_TEXT_VARIATION_PASSWORD masks it.
                    edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                }
                else {
                    showPasswordChk.setChecked(false);
                    edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                }

                showPasswordChk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click writes the checkbox state to the shared flag at once. It is
                        // saved to preferences only when OK is pressed, so Cancel leaves the
                        // stored value unchanged.
                        ViewerSettings.getInstance().showPassword = showPasswordChk.isChecked();
                        if (ViewerSettings.getInstance().showPassword) {
                            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            // The cursor moves to the end of the text after each input type
                            // change.
                            edit.setSelection(edit.getText().length());
                        }
                        else {
                            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            edit.setSelection(edit.getText().length());
                        }
                    }
                });
            }
            else {
                // Without formatting the field takes unlimited lines and the checkbox stays as the
                // layout defines it.
                edit.setSingleLine(false);
                edit.setMaxLines(Integer.MAX_VALUE);
            }

            // The extra explanation line appears only when subExplain is neither null nor empty.
            if (!TextUtils.isEmpty(subExplain)) {
                subExplainTextView.setText(subExplain);
                subExplainTextView.setVisibility(View.VISIBLE);
            }

            alert.setView(view);

            DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == AlertDialog.BUTTON_POSITIVE) {
                        if (isFormattedMessage) {
                            // In formatted mode, OK saves the current show-password flag under
                            // "pref_show_password_key" before reporting the text.
                            AppPrefs.putBooleanPref(context, "pref_show_password_key", ViewerSettings.getInstance().showPassword);
                        }
                        callback.run(edit.getText().toString());
                    } else {
                        callback.run(null);
                    }
                }
            };
            alert.setPositiveButton(R.string.ok, l);
            alert.setNegativeButton(R.string.cancel, l);
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    callback.run(null);
                }
            });

            int iconId = getInfoIcon(0);
            if (ThemeUtils.isLightTheme(context)) {
                iconId = getInfoIcon(2);
            }
            alert.setIcon(iconId);

            // Checks for a finishing Activity a second time just before the dialog is created.
            if (context != null && context instanceof Activity) {
                if (((Activity)context).isFinishing()) {
                    return;
                }
            }
            final AlertDialog dialog = alert.create();
            edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // As in showPromptInputDialog, Done on the keyboard presses OK, and a null button is
            // skipped.
            edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        try {
                            View btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            if (btn != null) {
                                btn.performClick();
                            }
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                        }
                    }
                    return false;
                }
            });
            // Outside touches are ignored, but back still cancels and reports null.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // Focus and the keyboard are requested 300 ms after the dialog is shown.
            edit.postDelayed(new Runnable() {

                @Override
                public void run() {
                    edit.requestFocus();
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 300);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }
}
