/*
 * Shows a rename dialog whose text field starts with the current name, with only the base name
 * selected so that typing keeps a file's extension. OK passes the field text to cb.run, while the
 * Cancel button or the back key passes null, and the keyboard's Done action presses OK. The whole
 * build runs inside one catch that only logs, so a failure while building shows no dialog and
 * leaves cb uncalled.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import callback.ResultCallback;
import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.custom.SingleLinePermitEditText;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ThemeUtils;

public class RenameDialog {
    /**
     * 选中basename
     */
    private static void selectBaseName(SingleLinePermitEditText editText, boolean isFolder) {
        String text = editText.getText().toString();
        int selectEnd = text.length();
        if (!isFolder) {
            // Files select up to the last dot: photo.jpg selects photo, and archive.tar.gz selects
            // archive.tar. A dot at index 0, as in .profile, leaves the whole name selected, as
            // does a name with no dot. Folders always select everything.
            int lastDotPos = text.lastIndexOf('.');
            if (lastDotPos > 0) {
                selectEnd = lastDotPos;
            }
        }
        editText.setSelection(0, selectEnd);
    }

    /**
     * @param isFolder 是否目录
     */
    public void showRename(Context activity, String title, String explain, String initName, String subExplain, boolean isFolder, final ResultCallback cb) {
        try {
            if (activity != null) {
                // A finishing Activity gets no dialog and cb is not called. The same check is made
                // again just before create().
                if (activity instanceof Activity && ((Activity)activity).isFinishing()) {
                    return;
                }
            }

            final Context context = activity;
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View newFolderbar = layoutInflater.inflate(R.layout.dialog_file_rename, null);

            TextView tvFoldenameExplain = newFolderbar.findViewById(R.id.tv_explain);
            final SingleLinePermitEditText editText = newFolderbar.findViewById(R.id.edit_file_name);
            TextView tvExplainFoldername = newFolderbar.findViewById(R.id.tv_sub_explain);

            tvFoldenameExplain.setText(explain);
            if (initName != null) {
                editText.setText(initName);
                // The selection is set 100 ms after setText, through the view's queue. When
                // initName is null, the field stays empty and nothing is selected.
                editText.postDelayed(() -> selectBaseName(editText, isFolder), 100);
            }
            // An empty or null subExplain hides the line, so no blank row is left.
            if (!TextUtils.isEmpty(subExplain)) {
                tvExplainFoldername.setText(subExplain);
                tvExplainFoldername.setVisibility(View.VISIBLE);
            }
            else {
                tvExplainFoldername.setVisibility(View.GONE);
            }

            AlertDialog.Builder createFoldername = new RoundCornerAlertDialogBuilder(context);
            createFoldername.setTitle(title);
            createFoldername.setView(newFolderbar);

            DialogInterface.OnClickListener onClickNewfolder = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        String newfolderName = editText.getText().toString();
                        // An empty field comes back as "", never null, so null always means the
                        // dialog was cancelled.
                        cb.run(newfolderName);
                    }
                    else {
                        cb.run(null);
                    }
                }
            };

            createFoldername.setPositiveButton(R.string.ok, onClickNewfolder);
            createFoldername.setNegativeButton(R.string.cancel, onClickNewfolder);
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

            // A second finishing check covers an Activity that started finishing while the dialog
            // was being built; returning here also skips cb.
            if (context != null && context instanceof Activity && ((Activity) context).isFinishing()) {
                return;
            }
            final AlertDialog alertDialog = createFoldername.create();
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Pressing the positive button keeps Done and OK on one code path, and
                    // returning false lets the default Done handling continue.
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
            // Outside taps are ignored, so the buttons or the back key close the dialog, each
            // calling cb once.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            Runnable r = new Runnable() {
                public void run() {
                    editText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            };
            // Focus and the keyboard are requested 300 ms after show(), which comes after the 100
            // ms selection task.
            editText.postDelayed(r, 300);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }
}
