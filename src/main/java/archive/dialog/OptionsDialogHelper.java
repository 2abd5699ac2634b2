package archive.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.DialogHelper;
import callback.ResultCallback;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.ThemeUtils;

/**
 * Yes/no dialog with one check box under its message, such as "don't show again" or "include
 * sub folders". The box's state is written to values[0] before the callback runs with TRUE on OK;
 * cancel and back report FALSE and leave values untouched.
 */
public abstract class OptionsDialogHelper {

    public static void show(Context context, String title, String message, String checkText, final boolean[] values, boolean applyPrevSetting, final ResultCallback callback) {
        if (context instanceof Activity && ActivityUtils.isActivityGone((Activity) context)) {
            return;
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) DensityUtil.dpToPx(context, 12);
        layout.setPadding(padding, padding, padding, 0);

        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        layout.addView(messageView);

        final CheckBox checkBox = new CheckBox(context);
        checkBox.setText(checkText);
        // The box starts from the caller's value only when the previous setting is to be applied.
        checkBox.setChecked(applyPrevSetting && values != null && values.length > 0 && values[0]);
        layout.addView(checkBox);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (values != null && values.length > 0) {
                        values[0] = checkBox.isChecked();
                    }
                    callback.run(Boolean.TRUE);
                } else {
                    callback.run(Boolean.FALSE);
                }
            }
        };

        AlertDialog.Builder alert = new RoundCornerAlertDialogBuilder(context);
        alert.setTitle(title);
        alert.setView(layout);
        alert.setPositiveButton(R.string.ok, listener);
        alert.setNegativeButton(R.string.cancel, listener);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run(Boolean.FALSE);
            }
        });
        alert.setIcon(DialogHelper.getInfoIcon(ThemeUtils.isLightTheme(context) ? 2 : 0));
        alert.show();
    }
}
