/*
 * Shows a dialog offering three background sources (fill color, camera, album) and reports the
 * choice through a ResultCallback as 1, 2 or 3, or as null when the dialog is cancelled. show
 * stores the callback in a field and builds and shows the dialog. onClick reads that callback, so
 * show must run before any click. onTouch only changes an ImageView's alpha and never consumes the
 * touch.
 */
package app.tordeza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import callback.ResultCallback;
import app.dialog.DialogHelper;
import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.ThemeUtils;

public class BackgroundPickerDialog implements View.OnClickListener, View.OnTouchListener {
    private AlertDialog dialog;
    private ResultCallback callback;

    /**
     * Nulls the field after dismissing, so a second call does nothing. This covers a cancel
     * followed by a click, or a click followed by a cancel.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void show(Context context, final ResultCallback callback) {
        this.callback = callback;
        String title = context.getString(R.string.paint_select_a_backgroud);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.paint_select_bg, null, false);

        ViewGroup fillColorLayout = (ViewGroup) root.findViewById(R.id.fillColorLayout);
        ViewGroup cameraLayout = (ViewGroup) root.findViewById(R.id.cameraLayout);
        ViewGroup albumLayout = (ViewGroup) root.findViewById(R.id.albumLayout);

        fillColorLayout.setOnClickListener(this);
        cameraLayout.setOnClickListener(this);
        albumLayout.setOnClickListener(this);

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
        builder.setTitle(title);
        builder.setView(root);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run(null);
                dismissDialog();
            }
        });

        // Uses info icon variant 0, replaced by variant 2 when the context has a light theme.
        int iconId = DialogHelper.getInfoIcon(0);
        if (ThemeUtils.isLightTheme(context)) {
            iconId = DialogHelper.getInfoIcon(2);
        }
        builder.setIcon(iconId);
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Maps the fill-color layout to 1, camera to 2 and album to 3. Any other id sends no
        // result but still dismisses the dialog.
        int id = v.getId();
        if (id == R.id.fillColorLayout) {
            callback.run(1);
        } else if (id == R.id.cameraLayout) {
            callback.run(2);
        } else if (id == R.id.albumLayout) {
            callback.run(3);
        }
        dismissDialog();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Dims the image to alpha 50 of 255 while pressed and restores it to 255 on up, cancel or
        // outside. Returning false lets the view's own click handling still run.
        if (view instanceof ImageView) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    ((ImageView) view).setAlpha(50);
                }
                break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE: {
                    ((ImageView) view).setAlpha(255);
                }
                break;
            }
        }
        return false;
    }
}
