/*
 * Asks how a file copy should be displayed, in the current window or in a popup, reports the
 * choice through a callback and can store it as the default. The two option rows act as the answer
 * buttons: each calls cb and then closes the dialog itself, while the Cancel button closes it with
 * no callback. When the checkbox is ticked, the choice is written to the shared ViewerSettings
 * singleton and to preferences before cb runs. The dialog field is set by showCopyTypeDialog and
 * cleared by the dismiss listener.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import app.bitmapcache.ViewerSettings;
import app.callback.ResultCallback;
import app.settings.AppPrefs;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.ThemeUtils;

public class CopyTypeDialog {
    private AlertDialog dialog;

    public CopyTypeDialog() {
    }

    /**
     * cb receives 2 for the current window option and 1 for the popup option. With the checkbox
     * ticked, the same number goes to ViewerSettings copyDisplayMode and is saved as a string under
     * fb_how_copy_display_key.
     */
    public void showCopyTypeDialog(final Context ctx, String message, final ResultCallback cb) {
        // Does nothing, because AlertDialog closes the dialog itself after a button click, so
        // Cancel only dismisses and cb is not called.
        DialogInterface.OnClickListener onClickListen = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        LayoutInflater inflaterMenu = (LayoutInflater) ctx.getSystemService("layout_inflater");
        View view = inflaterMenu.inflate(R.layout.select_file_copy_type_dialog, null);

        final View currentWindowLayout = (ViewGroup) view.findViewById(R.id.currentWindowLayout);
        final View popupWindowLayout = (ViewGroup) view.findViewById(R.id.popupWindowLayout);
        final CheckBox noMoreSee = view.findViewById(R.id.noMoreSeeChk);

        View dividerView = view.findViewById(R.id.dividerView);
        // The divider is kept only from Android 6.0 (API 23) upward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            dividerView.setVisibility(View.GONE);
        }

        currentWindowLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (noMoreSee.isChecked()) {
                    // Set before saving, because the saved value is read back from copyDisplayMode.
                    ViewerSettings.getInstance().copyDisplayMode = 2;
                    AppPrefs.putStringPref(ImageViewerApp.instance, "fb_how_copy_display_key", String.valueOf(ViewerSettings.getInstance().copyDisplayMode));
                }

                // cb runs after the preference write, so when the checkbox is ticked the new
                // setting is already in place by the time cb sees the choice.
                cb.accept(2);
                dialog.dismiss();
            }
        });

        popupWindowLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (noMoreSee.isChecked()) {
                    ViewerSettings.getInstance().copyDisplayMode = 1;
                    AppPrefs.putStringPref(ImageViewerApp.instance, "fb_how_copy_display_key", String.valueOf(ViewerSettings.getInstance().copyDisplayMode));
                }

                cb.accept(1);
                dialog.dismiss();
            }
        });

        // Fires on every click, whether ticking or unticking, and only shows a toast; the row
        // listeners read the checked state later.
        noMoreSee.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toasts.showToastDuration(ctx, ctx.getString(R.string.file_copy_can_change_on_preference), Toast.LENGTH_SHORT);
            }
        });

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(ctx).setTitle(message).setView(view)
                .setNegativeButton(ctx.getString(R.string.cancel_btn), onClickListen);

        int iconId = DialogHelper.getInfoIcon(0);
        if (ThemeUtils.isLightTheme(ctx)) {
            iconId = DialogHelper.getInfoIcon(2);
        }
        builder.setIcon(iconId);

        dialog = builder.create();
        // Outside taps do not close the dialog; the back key still cancels it, which dismisses it
        // without calling cb.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Qualified with CopyTypeDialog.this because the parameter named dialog shadows
                // the field.
                CopyTypeDialog.this.dialog = null;
            }
        });
        dialog.show();
    }
}
