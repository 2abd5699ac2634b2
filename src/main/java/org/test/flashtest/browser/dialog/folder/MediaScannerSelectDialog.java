/*
 * Asks whether a scan runs by the system or by this app and whether subfolders are included, and
 * reports the answer as a pair through a BiCallback. createAndShow wires cancel, dismiss and both
 * buttons, fills the title, icon and message, checks the radio button matching curPrefMode, and
 * shows or hides the explanation text. OK reports (mode, includeSubfolders); cancel, the negative
 * button or a bare dismiss report (null, null), and the finished flag keeps the dismiss after any
 * of them from reporting twice. Clicks on either radio button enable the subfolder checkbox only
 * while the this-app option is checked.
 */
package org.test.flashtest.browser.dialog.folder;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import callback.BiCallback;

import java.util.concurrent.atomic.AtomicBoolean;

import app.dialog.DialogHelper;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialog;
import org.test.flashtest.util.ThemeUtils;

public class MediaScannerSelectDialog extends RoundCornerAlertDialog implements View.OnClickListener {

    private RadioGroup selectGroup;

    private RadioButton bySystemRadio;

    private RadioButton byThisAppRadio;

    private CheckBox includeSubFolderCheck;

    private TextView messageText;

    private TextView explainText;

    private boolean activeFlag = false;

    private Context context;

    /**
     * Set by whichever listener reports first; the cancel, dismiss and negative paths check it.
     */
    private AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * Holds the single dialog made in its constructor; build hands back that instance, so buttons
     * added after build still land on it.
     */
    public static class MediaScannerSelectDialogBuilder {
        private MediaScannerSelectDialog dialog;

        public MediaScannerSelectDialogBuilder(Context ctx) {
            this.dialog = new MediaScannerSelectDialog(ctx);
        }

        public MediaScannerSelectDialog build() {
            return dialog;
        }

        public MediaScannerSelectDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
            return this;
        }

        public MediaScannerSelectDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
            return this;
        }
    }

    protected MediaScannerSelectDialog(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Inflates the custom layout; only the two radio buttons get click listeners, and these drive
     * the checkbox state in onClick.
     */
    private void initView(Context context) {
        this.context = context;
        ViewGroup vg = (ViewGroup) ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.media_scanner_select_dialog, null);

        selectGroup = (RadioGroup) vg.findViewById(R.id.selectRG);
        bySystemRadio = (RadioButton) vg.findViewById(R.id.bySystemRadio);
        byThisAppRadio = (RadioButton) vg.findViewById(R.id.byThisAppRadio);
        includeSubFolderCheck = (CheckBox) vg.findViewById(R.id.includeSubFolderChk);

        messageText = (TextView) vg.findViewById(R.id.messageTv);
        explainText = (TextView) vg.findViewById(R.id.explainTv);

        bySystemRadio.setOnClickListener(this);
        byThisAppRadio.setOnClickListener(this);

        setView(vg, 0, 0, 0, 0);
    }

    public static MediaScannerSelectDialog createAndShow(final Context context, final String title,
                                                         final String message, int curPrefMode, boolean hideExplain,
                                                         final BiCallback callback) {
        MediaScannerSelectDialogBuilder dialogBuilder = new MediaScannerSelectDialogBuilder(context);
        final MediaScannerSelectDialog dialog = dialogBuilder.build();
        // Cancel marks the dialog finished and reports null, null.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                if (dialog.getFinished().get() == false) {
                    dialog.getFinished().set(true);
                    callback.onResult(null, null);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                if (dialog.getFinished().get() == false) {
                    dialog.getFinished().set(true);

                    callback.onResult(null, null);
                }
            }
        });
        dialogBuilder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                // Set before reporting so the dismiss after the click stays silent.
                dialog.getFinished().set(true);
                int retMode = 1;
                // The checkbox counts only for the this-app mode: with system mode the answer is
                // (1, false) even if the box is ticked.
                boolean retUseSubfolder = false;
                int checkedId = dialog.selectGroup.getCheckedRadioButtonId();

                if (checkedId == dialog.bySystemRadio.getId()) {
                    retMode = 1;
                    retUseSubfolder = false;
                } else if (checkedId == dialog.byThisAppRadio.getId()) {
                    retMode = 2;
                    retUseSubfolder = dialog.includeSubFolderCheck.isChecked();
                } else {
                    // If nothing is checked, the answer is (0, false).
                    retMode = 0;
                    retUseSubfolder = false;
                }
                callback.onResult(retMode, retUseSubfolder);
            }
        });
        // Reports (null, null) only when nothing has been reported yet.
        dialogBuilder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                if (dialog.getFinished().get() == false) {
                    dialog.getFinished().set(true);
                    callback.onResult(null, null);
                }
            }
        });

        dialog.setTitle(title);
        // adjust dialog icon
        int iconRes = DialogHelper.getInfoIcon(0);
        if (ThemeUtils.isLightTheme(context)) {
            iconRes = DialogHelper.getInfoIcon(2);
        }
        dialog.setIcon(iconRes);
        // A String argument picks the setMessage overload declared below, so the text goes into
        // the layout's messageText view rather than the alert message.
        dialog.setMessage(message);
        // 1 checks the system option and 2 checks the this-app option; other values leave both
        // unchecked.
        switch (curPrefMode) {
        case 2:
            dialog.selectGroup.check(dialog.byThisAppRadio.getId());
            break;
        case 1:
            dialog.selectGroup.check(dialog.bySystemRadio.getId());
            break;
        default:
            break;
        }

        // hideExplain removes the explanation text from the layout with GONE.
        if (hideExplain) {
            dialog.explainText.setVisibility(View.GONE);
        } else {
            dialog.explainText.setVisibility(View.VISIBLE);
        }
        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Runs on user clicks only; the check calls made in createAndShow do not come through
        // here.
        if (bySystemRadio == v || byThisAppRadio == v) {
            if (byThisAppRadio.isChecked()) {
                includeSubFolderCheck.setEnabled(true);
            } else {
                includeSubFolderCheck.setEnabled(false);
            }
        }
    }

    public AtomicBoolean getFinished() {
        return finished;
    }

    /**
     * An overload of the AlertDialog method that takes a String; it writes to the custom view's
     * messageText.
     */
    public void setMessage(String message) {
        messageText.setText(message);
    }
}
