/*
 * Shows a dialog with a preview bitmap and a 0–100 seek bar that sets the screen brightness of the
 * dialog's own window. show() is the entry point: it fills the bitmap, starting brightness,
 * callback and title before buildDialog reads them. Brightness is applied and remembered only when
 * the user releases the slider. OK passes the remembered value to the callback, while Cancel or a
 * cancel by back or outside touch passes null.
 */
package org.test.flashtest.viewer.comic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import callback.ResultCallback;

import app.dialog.DialogHelper;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ThemeUtils;

public class BrightDialog implements SeekBar.OnSeekBarChangeListener, DialogInterface.OnCancelListener {

  public String title;

  private int brightness = 0;
  private Bitmap bitmap;
  private ResultCallback callback;

  private Activity activity;
  private AlertDialog dialog;
  private ImageView imageView;
  private TextView valueText;
  private SeekBar seekBar;

  public BrightDialog(Activity activity) {
    this.activity = activity;
  }

  /**
   * Converts progress to a 0..1 fraction for this dialog window only, e.g. progress 50 → 0.5f, and
   * raises 0 to 0.01f. dialog is already built here, because only the seek bar created in
   * buildDialog calls this.
   */
  private void applyBrightness(int progress) {
    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
    float val = progress / 100f;
    // Make sure no value is below 0.01f
    if (val == 0) {
      val = 0.01f;
    }
    params.screenBrightness = val;
    dialog.getWindow().setAttributes(params);
    brightness = progress;
  }

  /**
   * Left empty so brightness changes only when the finger lifts, not while dragging.
   */
  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    int progress = seekBar.getProgress();
    applyBrightness(progress);
    valueText.setText(progress + "%");
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    callback.run(null);
  }

  public static BrightDialog show(Activity activity, String title, Bitmap bitmap,
      int brightness, ResultCallback callback) {
    BrightDialog dialog = new BrightDialog(activity);
    dialog.bitmap = bitmap;
    dialog.brightness = brightness;
    dialog.callback = callback;
    dialog.title = title;

    dialog.buildDialog();
    return dialog;
  }

  /**
   * Setting the seek bar's starting progress here does not apply any brightness; the window keeps
   * its level until the first release.
   */
  public void buildDialog() {
    LayoutInflater inflater = (LayoutInflater)activity.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);

    View view = inflater.inflate(R.layout.comicviewer_bright_dialog, null);
    imageView = (ImageView)view.findViewById(R.id.brightIv);
    valueText = (TextView)view.findViewById(R.id.brightTv);

    seekBar = (SeekBar)view.findViewById(R.id.brightSeekbar);
    seekBar.setOnSeekBarChangeListener(this);
    seekBar.setMax(100);
    seekBar.setProgress(brightness);

    valueText.setText(brightness + "%");
    imageView.setImageBitmap(bitmap);

    AlertDialog.Builder b = new RoundCornerAlertDialogBuilder(activity);
    b.setTitle(title);

    // Icon variant 2 is used on light themes, variant 0 otherwise.
    int iconId = DialogHelper.getInfoIcon(0);
    if (ThemeUtils.isLightTheme(activity)) {
      iconId = DialogHelper.getInfoIcon(2);
    }

    b.setIcon(iconId);
    b.setView(view);
    // OK returns the last applied value, or the starting brightness if the slider was never
    // released. A callback that throws is logged instead of propagating.
    b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        try {
          callback.run(brightness);
        } catch (Exception e) {
          AppLog.logThrowable(e);
        }
      }
    });
    // Cancel, back and outside-touch cancel all report null, with any callback failure logged.
    b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        try {
          callback.run(null);
        } catch (Exception e) {
          AppLog.logThrowable(e);
        }
      }
    });
    b.setCancelable(true);
    b.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        try {
          callback.run(null);
        } catch (Exception e) {
          AppLog.logThrowable(e);
        }
      }
    });
    dialog = b.create();
    dialog.show();
  }

}
