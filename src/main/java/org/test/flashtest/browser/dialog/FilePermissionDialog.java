/*
 * Edits the read, write and execute bits of one file for user, group and public through nine
 * checkboxes, and shows the matching three-digit value. createDialog stores the file, current
 * permission string and callback before show. show runs onCreate, which sets the icon, creates the
 * PermissionEditor and binds the views; binding ends by loading the checkboxes from the string. OK
 * applies the bits and leaves the dialog open. Cancel and back both return the last known
 * permission string to the callback.
 */
package org.test.flashtest.browser.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import callback.ResultCallback;
import ed.PermissionEditor;
import permission.PermissionReader;
import app.dialog.DialogHelper;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;

public class FilePermissionDialog extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    private CheckBox userReadBox;
    private CheckBox userWriteBox;
    private CheckBox userExecBox;

    private CheckBox groupReadBox;
    private CheckBox groupWriteBox;
    private CheckBox groupExecBox;

    private CheckBox publicReadBox;
    private CheckBox publicWriteBox;
    private CheckBox publicExecBox;

    private TextView valueView;
    private Button okButton;
    private Button cancelButton;

    private String permissionString;
    private File file;
    private ResultCallback callback;
    private PermissionEditor permissionEditor;
    private Context context;

    public FilePermissionDialog(Context context) {
        super(context);
        this.context = context;
    }

    private void bindViews() {
        this.userReadBox = (CheckBox) findViewById(R.id.userReadCB);
        this.userWriteBox = (CheckBox) findViewById(R.id.userWriteCB);
        this.userExecBox = (CheckBox) findViewById(R.id.userExecCB);

        this.groupReadBox = (CheckBox) findViewById(R.id.gpReadCB);
        this.groupWriteBox = (CheckBox) findViewById(R.id.gpWriteCB);
        this.groupExecBox = (CheckBox) findViewById(R.id.gpExecCB);

        this.publicReadBox = (CheckBox) findViewById(R.id.pubReadCB);
        this.publicWriteBox = (CheckBox) findViewById(R.id.pubWriteCB);
        this.publicExecBox = (CheckBox) findViewById(R.id.pubExecCB);

        this.okButton = (Button) findViewById(R.id.ok);
        this.cancelButton = (Button) findViewById(R.id.cancel);

        this.valueView = (TextView) findViewById(R.id.permissionValTv);

        userReadBox.setOnClickListener(this);
        userWriteBox.setOnClickListener(this);
        userExecBox.setOnClickListener(this);

        groupReadBox.setOnClickListener(this);
        groupWriteBox.setOnClickListener(this);
        groupExecBox.setOnClickListener(this);

        publicReadBox.setOnClickListener(this);
        publicWriteBox.setOnClickListener(this);
        publicExecBox.setOnClickListener(this);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        setOnCancelListener(this);

        loadPermissions();
    }

    /**
     * Each triad sums 4 for read, 2 for write and 1 for execute, and the three digits are joined.
     * For example, rw-r--r-- gives 6, 4, 4, which shows as "644".
     */
    private void updatePermissionText() {
        int value = 0;
        String text = "";
        if(userReadBox.isChecked())
            value += 4;
        if(userWriteBox.isChecked())
            value += 2;
        if(userExecBox.isChecked())
            value += 1;
        text += value;

        value = 0;
        if(groupReadBox.isChecked())
            value += 4;
        if(groupWriteBox.isChecked())
            value += 2;
        if(groupExecBox.isChecked())
            value += 1;
        text += value;

        value = 0;
        if(publicReadBox.isChecked())
            value += 4;
        if(publicWriteBox.isChecked())
            value += 2;
        if(publicExecBox.isChecked())
            value += 1;
        text += value;

        this.valueView.setText(text);
    }

    private void loadPermissions() {
        try {
            // Takes characters 1 to 9 of a listing-style string, skipping the leading type
            // character, so "-rwxr-x---" yields "rwxr-x---". Any character other than '-' counts
            // as set. A string shorter than 10 characters throws; the exception is logged and the
            // boxes keep their state.
            byte[] byteSequence = permissionString.substring(1, 10).getBytes();
            if(byteSequence != null) {
                if(byteSequence[0] == '-')
                    userReadBox.setChecked(false);
                else
                    userReadBox.setChecked(true);
                if(byteSequence[1] == '-')
                    userWriteBox.setChecked(false);
                else
                    userWriteBox.setChecked(true);
                if(byteSequence[2] == '-')
                    userExecBox.setChecked(false);
                else
                    userExecBox.setChecked(true);

                if(byteSequence[3] == '-')
                    groupReadBox.setChecked(false);
                else
                    groupReadBox.setChecked(true);
                if(byteSequence[4] == '-')
                    groupWriteBox.setChecked(false);
                else
                    groupWriteBox.setChecked(true);
                if(byteSequence[5] == '-')
                    groupExecBox.setChecked(false);
                else
                    groupExecBox.setChecked(true);

                if(byteSequence[6] == '-')
                    publicReadBox.setChecked(false);
                else
                    publicReadBox.setChecked(true);
                if(byteSequence[7] == '-')
                    publicWriteBox.setChecked(false);
                else
                    publicWriteBox.setChecked(true);
                if(byteSequence[8] == '-')
                    publicExecBox.setChecked(false);
                else
                    publicExecBox.setChecked(true);

                updatePermissionText();
            }
        }
        catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Applies all nine bits, then re-reads the file's permission string. On failure it shows an
     * error and resets the boxes from the last known string. The dialog stays open in either case.
     */
    private void savePermissions() {
        boolean ret = false;
        try {
            ret = permissionEditor.applyPermissions(file, userReadBox.isChecked(), userWriteBox.isChecked(), userExecBox.isChecked()
                                , groupReadBox.isChecked(), groupWriteBox.isChecked(), groupExecBox.isChecked()
                                , publicReadBox.isChecked(), publicWriteBox.isChecked(), publicExecBox.isChecked());
            if(ret) {
                boolean[] out = new boolean[1];
                String value = PermissionReader.readPermissionString(file, out);
                // The reader reports success in out[0]; only then is the stored string replaced.
                // Otherwise the old string is kept even though the apply call succeeded.
                if(out[0]) {
                    permissionString = value;
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
            ret = false;
        }

        if(ret) {
            Toasts.showToastDuration(context, context.getString(R.string.msg_success_to_save), Toast.LENGTH_LONG);
        }
        else {
            Toasts.showToastDuration(context, context.getString(R.string.msg_fail_to_save), Toast.LENGTH_LONG);
            loadPermissions();
        }
    }

    /**
     * The fields are set before show(), because onCreate reaches loadPermissions, which reads
     * permissionString.
     */
    public static FilePermissionDialog createDialog(Context context, String title, File file, String permissionString, ResultCallback callback) {
        FilePermissionDialog dialog = new FilePermissionDialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.file = file;
        dialog.permissionString = permissionString;
        dialog.callback = callback;
        dialog.setTitle(title);
        dialog.show();
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Because savePermissions updates permissionString, cancelling after a save reports the
        // saved value.
        callback.run(this.permissionString);
    }

    @Override
    public void onClick(View v) {
        if(okButton == v) {
            savePermissions();
        }
        else if(cancelButton == v) {
            callback.run(this.permissionString);
            dismiss();
        }
        else {
            // Every remaining clickable view is a checkbox, so the shown value is recomputed.
            updatePermissionText();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_permission_dialog);

        // Picks a different info icon variant when the theme is light. setFeatureDrawableResource
        // relies on FEATURE_LEFT_ICON, which createDialog requested.
        int resId = DialogHelper.getInfoIcon(0);
        if(ThemeUtils.isLightTheme(getContext())) {
            resId = DialogHelper.getInfoIcon(2);
        }
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, resId);

        this.permissionEditor = new PermissionEditor();

        // The editor must exist before bindViews, since binding loads state and OK later uses the
        // editor.
        bindViews();
    }

}
