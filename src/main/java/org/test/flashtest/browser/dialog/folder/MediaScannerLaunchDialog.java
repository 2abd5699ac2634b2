/*
 * Shows a dialog for choosing the media scan mode and reports the choice through a ResultCallback.
 * createAndShow resolves the starting mode, wires cancel, dismiss and both buttons, checks the
 * matching radio button and shows the dialog. OK writes the selected mode to ViewerSettings and to
 * the stored preference and reports it as an Integer; cancel, the negative button or a bare
 * dismiss report null. The finished flag keeps the dismiss that follows a button press or cancel
 * from reporting a second time.
 */
package org.test.flashtest.browser.dialog.folder;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import callback.ResultCallback;

import java.util.concurrent.atomic.AtomicBoolean;

import app.bitmapcache.ViewerSettings;
import app.dialog.DialogHelper;
import app.settings.AppPrefs;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialog;
import org.test.flashtest.util.ThemeUtils;

/**
 * Dialog choosing the scan mode: 1 for byOldRadio, 2 for byNewRadio, 0 when nothing is checked. OK
 * stores the mode in the preference and in ViewerSettings.mediaScanMode.
 */
public class MediaScannerLaunchDialog extends RoundCornerAlertDialog {
    
    private RadioGroup modeGroup;
    private AppCompatRadioButton byOldRadio;
    private AppCompatRadioButton byNewRadio;
    private Context context;
    /**
     * Set by whichever path reports first; the later listeners check it to avoid a second
     * callback.
     */
    private AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * Wraps one dialog created in its constructor; build returns that same instance, so buttons
     * set after build still apply to it.
     */
    public static class MediaScannerLaunchDialogBuilder {
        private MediaScannerLaunchDialog dialog;

        public MediaScannerLaunchDialogBuilder(Context ctx) {
            this.dialog = new MediaScannerLaunchDialog(ctx);
        }

        public MediaScannerLaunchDialog build() {
            return dialog;
        }

        public MediaScannerLaunchDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
            return this;
        }

        public MediaScannerLaunchDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
            return this;
        }
    }

    /**
     * Inflates the content view during construction, so the radio fields are ready before
     * createAndShow touches them.
     */
    protected MediaScannerLaunchDialog(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        ViewGroup vg = (ViewGroup) ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.media_scanner_launch_dialog,
                null);

        modeGroup = (RadioGroup) vg.findViewById(R.id.selectRG);
        byOldRadio = (AppCompatRadioButton) vg.findViewById(R.id.byOldRadio);
        byNewRadio = (AppCompatRadioButton) vg.findViewById(R.id.byNewRadio);

        setView(vg, 0, 0, 0, 0);
    }

    public static MediaScannerLaunchDialog createAndShow(final Context context, final String title, int curPrefMode,
                                                         final ResultCallback callback) {
        // A curPrefMode other than 0 is used as is and is not copied into mediaScanMode.
        int mode = curPrefMode;
        // A passed mode of 0 means use the saved preference (default 1), which is also copied into
        // mediaScanMode.
        if (mode == 0) {
            mode = AppPrefs.getIntPrefOr(context, "pref_media_scan_manner", 1);
            ViewerSettings.getInstance().mediaScanMode = mode;
        }
        MediaScannerLaunchDialogBuilder dialogBuilder = new MediaScannerLaunchDialogBuilder(context);
        final MediaScannerLaunchDialog dialog = dialogBuilder.build();
        // Cancel marks the dialog finished and reports null, so the dismiss that follows does
        // not report it again.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                if (dialog.getFinished().get() == false) {
                    dialog.getFinished().set(true);
                    callback.run(null);
                }
            }
        });
        // Covers dismissals with no button press or cancel before them, e.g. one made from code,
        // which report null.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                if (dialog.getFinished().get() == false) {
                    dialog.getFinished().set(true);

                    callback.run(null);
                }
            }
        });
        dialogBuilder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                // Set before reporting so the dismiss that follows the click does not also report
                // null.
                dialog.getFinished().set(true);
                int retMode = 1;
                int checkedId = dialog.modeGroup.getCheckedRadioButtonId();

                if (checkedId == dialog.byOldRadio.getId()) {
                    retMode = 1;
                } else if (checkedId == dialog.byNewRadio.getId()) {
                    retMode = 2;
                } else {
                    // 0 is stored as well; a later createAndShow with 0 then reads 0 from the
                    // preference and checks no button.
                    retMode = 0;
                }
                ViewerSettings.getInstance().mediaScanMode = retMode;
                AppPrefs.putIntPref(ImageViewerApp.instance, "pref_media_scan_manner", retMode);
                callback.run((Integer) retMode);
            }
        });
        // Reports null only if nothing was reported yet.
        dialogBuilder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                if (dialog.getFinished().get() == false) {
                    dialog.getFinished().set(true);
                    callback.run(null);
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
        // Only 1 and 2 check a button; with any other mode both stay unchecked and OK reports 0
        // unless the user picks one.
        switch (mode) {
        case 2:
            dialog.modeGroup.check(dialog.byNewRadio.getId());
            break;
        case 1:
            dialog.modeGroup.check(dialog.byOldRadio.getId());
            break;
        default:
            break;
        }
        dialog.show();
        return dialog;
    }

    public AtomicBoolean getFinished() {
        return finished;
    }
}
