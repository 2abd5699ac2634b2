/*
 * Shows a dialog for entering a new name and choosing between a folder and a file, then hands the
 * result back through a callback. The type choice comes back in the caller's isFile array, written
 * just before cb.run receives the typed text. The Cancel button, the back key and other cancels
 * give cb.run(null) instead. The keyboard's Done action presses OK, and the soft keyboard is
 * raised shortly after the dialog is shown.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import callback.ResultCallback;
import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.custom.SingleLinePermitEditText;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ThemeUtils;

public class CreateFolderDialog {
    public void showCreateFolder(Context activity, String dialogTitle, String dialogExplain, String initFoldername, String explainFoldername, boolean[] isFile, final ResultCallback cb) {
        // Only an Activity context is checked: if it is gone, the method returns without showing
        // anything or calling cb. Any other Context goes on.
        if (activity != null && activity instanceof Activity) {
            if (ActivityUtils.isActivityGone((Activity)activity))
                return;
        }

        final Context context = activity;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View newFolderbar = layoutInflater.inflate(R.layout.dialog_create_folder, null);

        final RadioGroup radioGroup = newFolderbar.findViewById(R.id.radio_group_type);

        TextView tvFoldenameExplain = newFolderbar.findViewById(R.id.tv_explain);
        final SingleLinePermitEditText editText = newFolderbar.findViewById(R.id.edit_name);
        TextView tvExplainFoldername = newFolderbar.findViewById(R.id.tv_sub_explain);

        tvFoldenameExplain.setText(dialogExplain);
        if (initFoldername != null) {
            editText.setText(initFoldername);
            // Selects the whole initial name so that typing replaces it.
            editText.setSelection(0, initFoldername.length());
        }
        tvExplainFoldername.setText(explainFoldername);

        AlertDialog.Builder createFoldername = new RoundCornerAlertDialogBuilder(context);
        createFoldername.setTitle(dialogTitle);
        createFoldername.setView(newFolderbar);
        DialogInterface.OnClickListener onClickNewfolder = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // isFile must be non-null with at least one element. Any selection other than
                    // radio_create_folder, including none (getCheckedRadioButtonId returns -1),
                    // marks the result as a file.
                    int checkedId = radioGroup.getCheckedRadioButtonId();
                    if (checkedId == R.id.radio_create_folder) {
                        isFile[0] = false;
                    }
                    else {
                        isFile[0] = true;
                    }

                    // The text goes back as it is, so an empty field gives "" rather than null,
                    // and null means the dialog was cancelled.
                    String newfolderName = editText.getText().toString();
                    cb.run(newfolderName);
                }
                else {
                    cb.run(null);
                }
            }
        };
        createFoldername.setPositiveButton(R.string.ok, onClickNewfolder);
        createFoldername.setNegativeButton(R.string.cancel, onClickNewfolder);
        // Covers the back key and other cancels. The negative button is handled by
        // onClickNewfolder instead, so no close path calls cb twice.
        createFoldername.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cb.run(null);
            }
        });
        int iconId = DialogHelper.getInfoIcon(0);
        if (ThemeUtils.isLightTheme(context)) {
            iconId = DialogHelper.getInfoIcon(2);
        }
        createFoldername.setIcon(iconId);
        final AlertDialog alertDialog = createFoldername.create();
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the editor's default Done handling continue after the
                // click.
                if (actionId == EditorInfo.IME_ACTION_DONE) {  // 6
                    try {
                        View b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (b != null)
                            b.performClick();
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
                return false;
            }
        });
        alertDialog.show();
        Runnable r = new Runnable() {
            public void run() {
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        };
        // Delayed 300 ms after show() so that focus and the keyboard request come after the dialog
        // window is up.
        editText.postDelayed(r, 300);
    }
}
