/*
 * Shows a confirmation for dropping a source path onto a destination folder, along with the
 * current "already exists" policy, and reports the user's choice through a ResultCallback: {1} for
 * copy, {2} for move, null for cancel. The static show sets the paths and callback before showing
 * the dialog, because onCreate reads them. While the dialog is up, a media broadcast receiver
 * cancels it with a null result when storage is ejected, removed, unmounted or shared. The
 * receiver is registered in onCreate and unregistered in onStop or onCancel, whichever runs first.
 * The options button edits the shared copyType setting and refreshes the label.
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
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.bitmapcache.ViewerSettings;
import app.settings.AppPrefs;

import callback.ResultCallback;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.ThemeUtils;

public class CmdDndDialog extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {

  private final String TAG = "CmdDndDialog";
  private TextView dataTv;
  private TextView destPathTv;
  private TextView copyOptionTv;

  private Button copyBtn;
  private Button moveBtn;
  private Button cancelBtn;

  private ImageButton optionBtn;

  /**
   * Kept so onCreate, the options dialog and the receiver can all use the context passed to the
   * constructor.
   */
  private Context context;
  /**
   * Set by show before the first show() call, then copied into the text views in onCreate.
   */
  private String dataPath;
  private String destPath;
  /**
   * Receives exactly one of null, {1} or {2} for each button press, cancel or media event.
   */
  private ResultCallback resultCallback;
  /**
   * Non-null only while registered; nulling it after unregistering keeps onStop and onCancel from
   * unregistering it twice.
   */
  private MediaEventReceiver mediaReceiver;
  private boolean darkTheme;

  public CmdDndDialog(Context context) {
    super(context);
    setOnCancelListener(this);
    this.context = context;
  }

  /**
   * Builds the "already exists" label from ViewerSettings.copyType: 0 skip, 1 overwrite, 2
   * rename. Any other value hides the label.
   */
  private void updateCopyOption() {
    // The trailing space separates the label from the choice; the default case resets the text to
    // empty, so the check below hides the view.
    String copyOption = context.getString(R.string.file_already_exist) + " ";
    int menuId = ViewerSettings.getInstance().copyType;
    switch (menuId) {
      case 0:
        //skip
        copyOption += context.getString(R.string.skip_capital);
        break;
      case 1:
        //overwrite
        copyOption += context.getString(R.string.overwrite_capital);
        break;
      case 2:
        //rename
        copyOption += context.getString(R.string.rename_capital);
        break;
      default:
        copyOption = "";
        break;
    }
    if (copyOption.length() > 0) {
      copyOptionTv.setVisibility(View.VISIBLE);
      copyOptionTv.setText(copyOption);
    } else {
      copyOptionTv.setVisibility(View.GONE);
    }
  }

  public static CmdDndDialog show(final Context context, String title,
                                  String dataPath, String destPath,
                                  ResultCallback rcb) {
    // Fields are assigned before dialog.show() because a Dialog's onCreate runs during its first
    // show and reads dataPath, destPath and resultCallback there.
    CmdDndDialog dialog = new CmdDndDialog(context);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setTitle(title);
    dialog.dataPath = dataPath;
    dialog.destPath = destPath;
    dialog.resultCallback = rcb;
    dialog.show();
    return dialog;
  }

  @Override
  public void onCancel(DialogInterface arg0) {
    // Runs on the back key or cancel(); touching outside cannot cancel because show disables it.
    // Button presses call dismiss(), which does not fire this listener, so the callback runs only
    // once.
    resultCallback.run(null);
    if (mediaReceiver != null) {
      context.unregisterReceiver(mediaReceiver);
      mediaReceiver = null;
    }
  }

  @Override
  public void onClick(View view) {
    if (copyBtn == view) {
      resultCallback.run(new Integer[]{1});
      dismiss();
    } else if (moveBtn == view) {
      resultCallback.run(new Integer[]{2});
      dismiss();
    } else if (cancelBtn == view) {
      resultCallback.run(null);
      dismiss();
    } else if (optionBtn == view) {
      // The options dialog returns an Integer[] whose index 1 is the new copyType. A null or
      // shorter array leaves the setting unchanged. The value is kept in the ViewerSettings
      // singleton, written to preferences, and the label is rebuilt.
      UnZipOptionDialog.show(context, UnZipOptionDialog.MODE_SKIP, ViewerSettings.getInstance().selectBrowserViewType, ViewerSettings.getInstance().copyType, new ResultCallback() {
        @Override
        public void run(Object result) {
          Integer[] fi = (Integer[]) result;
          if (fi != null && fi.length >= 2) {
            ViewerSettings.getInstance().copyType = fi[1];
            AppPrefs.putIntPref(context, "sel_file_browser_copytype_key", ViewerSettings.getInstance().copyType);
            updateCopyOption();
          }
        }
      });
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before any content is set, so this comes before
    // super.onCreate and setContentView.
    getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.cmd_dnd_confirm_dialog);

    darkTheme = ThemeUtils.isLightTheme(context);

    DisplayMetrics dm = new DisplayMetrics();
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    wm.getDefaultDisplay().getMetrics(dm);
    // The width is the screen width minus 20dp in total. For example, a 1080px-wide screen at
    // density 3 gives 60px, so the window is 1020px wide and its height wraps the content.
    int margin_start_end = (int) DensityUtil.dpToPx(context, 20.f);
    int width = dm.widthPixels - margin_start_end;
    getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

    mediaReceiver = new MediaEventReceiver();
    // From API 33 the receiver is registered with an explicit export flag; older versions only
    // have the two-argument form.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(mediaReceiver, mediaReceiver.createMediaFilter());
    } else {
      context.registerReceiver(mediaReceiver, mediaReceiver.createMediaFilter(), Context.RECEIVER_EXPORTED);
    }

    dataTv = findViewById(R.id.dataTv);
    destPathTv = findViewById(R.id.destPathTv);
    copyOptionTv = findViewById(R.id.copyOptionTv);
    copyBtn = findViewById(R.id.copyBtn);
    moveBtn = findViewById(R.id.moveBtn);
    cancelBtn = findViewById(R.id.cancelBtn);
    optionBtn = findViewById(R.id.optionBtn);
    if (darkTheme) {
      optionBtn.setImageResource(R.drawable.settings_black_48);
    }

    dataTv.setText(dataPath);
    destPathTv.setText(destPath);

    copyOptionTv.setTextColor(ColorUtil.getHighlightTextColor(context));
    updateCopyOption();
    setOnCancelListener(this);
    copyBtn.setOnClickListener(this);
    moveBtn.setOnClickListener(this);
    cancelBtn.setOnClickListener(this);
    optionBtn.setOnClickListener(this);
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Paired with the registration in onCreate, so the receiver is released however the dialog
    // closes.
    if (mediaReceiver != null) {
      context.unregisterReceiver(mediaReceiver);
      mediaReceiver = null;
    }
  }

  private class MediaEventReceiver extends BroadcastReceiver {

    public IntentFilter createMediaFilter() {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
      intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
      intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
      intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
      // Media action intents carry a file: URI, so the filter needs the "file" scheme for them to
      // match.
      intentFilter.addDataScheme("file");
      return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      AppLog.logDebug(TAG, "Received MEDIA event: " + intent);
      // Reacts only while the dialog is visible. If the owning activity is finishing, the event is
      // ignored. Otherwise the callback gets null and any exception from dismiss is logged instead
      // of propagating out of the receiver.
      if (isShowing()) {
        if (CmdDndDialog.this.context != null && CmdDndDialog.this.context instanceof Activity) {
          if (((Activity) CmdDndDialog.this.context).isFinishing()) {
            return;
          }
        }

        resultCallback.run(null);
        try {
          dismiss();
        } catch (Exception x) {
          AppLog.logThrowable(x);
        }
      }
    }

  }

}
