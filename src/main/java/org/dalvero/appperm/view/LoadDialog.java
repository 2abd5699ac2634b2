package org.dalvero.appperm.view;

import android.app.ProgressDialog;
import android.content.Context;

import org.dalvero.zipperplus.R;

/**
 * The wait dialog shown while the permission manager scans the installed apps.
 */
public class LoadDialog extends ProgressDialog {
    public LoadDialog(Context context) {
        super(context);
        setIndeterminate(true);
        setMessage(context.getString(R.string.msg_wait_a_moment));
    }
}
