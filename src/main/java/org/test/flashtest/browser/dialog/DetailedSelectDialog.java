/*
 * Lets the user choose whether a selection targets files, folders or both, with an optional name
 * filter by prefix, suffix and contained text. It returns the choice to the callback as a
 * five-element String array, or null on cancel. createDialog stores the preset values before show,
 * and onCreate uses them to prefill the widgets. onCreate also registers a receiver for storage
 * media events; that receiver reports null and closes the dialog while it is showing. The receiver
 * is unregistered on cancel or on stop, whichever comes first.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import callback.ResultCallback;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.Toasts;

/**
 * dialog for detailed select options
 */
public class DetailedSelectDialog extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    private final String TAG = "DetailedSelectDialog";

    private String type;
    /**
     * Preset values that are read only in onCreate to prefill the widgets.
     */
    private boolean useFilter;
    private String beginWith;
    private String endWith;
    private String containWith;

    private Context context;
    private ResultCallback callback;

    private TextView messageView;
    private CheckBox useFilterCheck;
    private EditText beginEdit;
    private EditText endEdit;
    private EditText containEdit;

    private RadioGroup targetGroup;
    private RadioButton fileRadio;
    private RadioButton folderRadio;
    private RadioButton allRadio;

    private Button okButton;
    private Button cancelButton;

    /**
     * Set to null after unregistering, so the checks in onCancel and onStop unregister it at most
     * once.
     */
    private MediaReceiver mediaReceiver;

    public DetailedSelectDialog(Context context, ResultCallback callback) {
        super(context);
        this.context = context;
        this.callback = callback;
    }

    /**
     * The three text fields are editable only while the filter box is ticked. This runs on each
     * checkbox click and once at the end of onCreate.
     */
    private void updateFilterEnabled() {
        if(useFilterCheck.isChecked()) {
            beginEdit.setEnabled(true);
            endEdit.setEnabled(true);
            containEdit.setEnabled(true);
        }
        else {
            beginEdit.setEnabled(false);
            endEdit.setEnabled(false);
            containEdit.setEnabled(false);
        }
    }

    /**
     * The fields are assigned after construction but before show(), because show() runs onCreate,
     * which reads them. Only the exact string "true" enables the filter, and case counts.
     */
    public static DetailedSelectDialog createDialog(Context context, String title, String type, String useFilter, String beginWith, String endWith, String containWith,
                                                    ResultCallback callback) {
        DetailedSelectDialog dialog = new DetailedSelectDialog(context, callback);
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.setTitle(title);
        dialog.type = type;
        dialog.useFilter = "true".equals(useFilter);
        dialog.beginWith = beginWith;
        dialog.endWith = endWith;
        dialog.containWith = containWith;
        dialog.show();
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Reports no choice, then releases the media receiver if onStop has not already done so.
        callback.run(null);
        if(mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override public void onClick(View view) {
        if(useFilterCheck == view) {
            updateFilterEnabled();
        }
        else if(okButton == view) {
            // Layout: [0] is the target, [1] is "true" or "false", and [2] to [4] are begin, end
            // and contain. For example, folders filtered by end ".txt" give
            // {"folder","true","",".txt",""}.
            String[] result = new String[5];

            if(targetGroup.getCheckedRadioButtonId() == fileRadio.getId()) {
                result[0] = "file";
            }
            else if(targetGroup.getCheckedRadioButtonId() == folderRadio.getId()) {
                result[0] = "folder";
            }
            else {
                // If neither the file nor the folder button is checked, the target falls back to
                // "all".
                result[0] = "all";
            }

            if(useFilterCheck.isChecked()) {
                result[1] = "true";
                result[2] = beginEdit.getText().toString();
                result[3] = endEdit.getText().toString();
                result[4] = containEdit.getText().toString();
                // A ticked filter with all three fields empty shows a toast and keeps the dialog
                // open without calling the callback.
                if(result[2].length()==0 && result[3].length()==0 && result[4].length()==0) {
                    Toasts.showToastDuration(context, context.getString(R.string.input_file_name_filter), Toast.LENGTH_SHORT);
                    return;
                }
            }
            else {
                // With the filter off, empty strings are sent whatever text was typed.
                result[1] = "false";
                result[2] = "";
                result[3] = "";
                result[4] = "";
            }

            callback.run(result);

            // dismiss does not trigger onCancel, so the callback runs only once here.
            dismiss();
        }
        else if(cancelButton == view) {
            callback.run(null);
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detailed_select_dialog);

        setOnCancelListener(this);

        useFilterCheck = (CheckBox) findViewById(R.id.useFileFilterChk);

        messageView = (TextView) findViewById(R.id.inputMsgTv);
        messageView.setText(R.string.input_select_filetype);

        beginEdit = (EditText) findViewById(R.id.beginwithEd);
        beginEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        beginEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        endEdit = (EditText) findViewById(R.id.endwithEd);
        endEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        endEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        containEdit = (EditText) findViewById(R.id.containwithEd);
        containEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        containEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        targetGroup = (RadioGroup) findViewById(R.id.targetRG);

        fileRadio = (RadioButton) findViewById(R.id.fileRB);
        folderRadio = (RadioButton) findViewById(R.id.folderRB);
        allRadio = (RadioButton) findViewById(R.id.allRB);

        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);

        useFilterCheck.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The type is matched case-insensitively; any other value leaves the radio group as the
        // layout sets it.
        if("all".equalsIgnoreCase(type)) {
            allRadio.setChecked(true);
        }
        else if("file".equalsIgnoreCase(type)) {
            fileRadio.setChecked(true);
        }
        else if("folder".equalsIgnoreCase(type)) {
            folderRadio.setChecked(true);
        }

        useFilterCheck.setChecked(this.useFilter);
        beginEdit.setText(this.beginWith);
        endEdit.setText(this.endWith);
        containEdit.setText(this.containWith);

        updateFilterEnabled();

        mediaReceiver = new MediaReceiver();
        // From API 33 the overload with an export flag is used; RECEIVER_EXPORTED lets the
        // system's media broadcasts reach the receiver.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());
        }
        else {
            context.registerReceiver(mediaReceiver, mediaReceiver.createFilter(), Context.RECEIVER_EXPORTED);
        }
    }

    /**
     * Also runs after dismiss, so the receiver is released even when the dialog closes through OK
     * or Cancel.
     */
    @Override protected void onStop() {
        super.onStop();
        if(mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    private class MediaReceiver extends BroadcastReceiver {

        public IntentFilter createFilter() {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry a file URI. An IntentFilter without a matching data scheme
            // would not match intents that carry data.
            iFilter.addDataScheme("file");
            return iFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebug(TAG, "Received MEDIA event: " + intent);
            // Acts only while the dialog is visible, and skips the callback when the owning
            // activity is finishing. dismiss is guarded because the window may already be
            // detached.
            if(isShowing()) {
                if(DetailedSelectDialog.this.context!=null && DetailedSelectDialog.this.context instanceof Activity) {
                    if(((Activity)DetailedSelectDialog.this.context).isFinishing()) {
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
}
