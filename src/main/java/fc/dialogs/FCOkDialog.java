/*
 * Shows a modal dialog with a title, a message and one OK button, reporting through a
 * ResultCallback. The static show method stores the texts and callback, then calls show, whose
 * onCreate sets the layout, registers a MediaReceiver and binds the views. The callback gets true
 * from OK, and null from a cancel or a storage media event. The receiver is unregistered by
 * whichever of onCancel and onStop runs first.
 */
package fc.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import callback.ResultCallback;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;

/**
 * ok dialog with a title and a message<br>
 */
public class FCOkDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * Log tag used by MediaReceiver.
     */
    private final String TAG = "FCOkDialog";

    /**
     * Used for receiver registration; when it is an Activity, MediaReceiver checks whether it is
     * finishing.
     */
    private Context context;

    private String title;
    private String message;
    private MediaReceiver mediaReceiver;
    private ResultCallback callback;

    //views
    private Button okBtn;
    private TextView titleView;
    private TextView messageView;

    /**
     * Title, message and callback are filled by show before onCreate binds them.
     */
    public FCOkDialog(Context context) {
        super(context, R.style.Theme_SkinAlertDialog);
        this.context = context;
    }

    /**
     * initialize views<br>
     */
    private void initViews() {
        okBtn = (Button) findViewById(R.id.okBtn);
        titleView = (TextView) findViewById(R.id.titleTv);
        messageView = (TextView) findViewById(R.id.messageTv);

        okBtn.setOnClickListener(this);
        titleView.setText(title);
        messageView.setText(message);
    }

    /**
     * nothing to prepare<br>
     */
    private void setupNothing() {}

    /**
     * shows an ok dialog<br>
     * @param context
     * @param title
     * @param message
     * @param callback
     * @return the shown dialog
     */
    public static FCOkDialog show(Context context, String title, String message, ResultCallback callback) {
        FCOkDialog dlg = new FCOkDialog(context);
        // requestFeature is allowed only before content is set, and setContentView in onCreate has
        // not run yet.
        dlg.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dlg.setTitle(title);
        dlg.title = title;
        dlg.message = message;
        dlg.callback = callback;

        dlg.show();
        return dlg;
    }

    /**
     * Runs for a cancel such as the back key; OK uses dismiss, so it does not come here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        callback.run(null);

        // onStop repeats this on dismiss; clearing the field makes whichever runs second skip it.
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (okBtn == v) {
            // The callback runs before dismiss, and dismiss does not trigger onCancel, so only
            // true is reported.
            callback.run(true);
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.fc_ok_dialog);

        //set demension
        WindowManager.LayoutParams lps = getWindow().getAttributes();
        // Only the width is changed; the height stays as the window attributes already have it.
        lps.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lps);

        //register media receiver
        mediaReceiver = new MediaReceiver();
        // Context.RECEIVER_EXPORTED exists from API level 33; older levels use the form without
        // flags.
        if (Build.VERSION.SDK_INT < 33) {
            context.registerReceiver(mediaReceiver, mediaReceiver.createIntentFilter());
        } else {
            context.registerReceiver(mediaReceiver, mediaReceiver.createIntentFilter(), Context.RECEIVER_EXPORTED);
        }
        //on cancel
        this.setOnCancelListener(this);
        // Does nothing.
        setupNothing();
        //initialize UI elements
        initViews();
    }

    @Override
    protected void onStop() {
        // Runs on dismiss, including after a cancel, when onCancel may already have cleared the
        // receiver.
        super.onStop();

        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    /**
     * media receiver<br>
     */
    private class MediaReceiver extends BroadcastReceiver {

        /**
         * create intent filter
         */
        public IntentFilter createIntentFilter() {
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_MEDIA_EJECT);
            f.addAction(Intent.ACTION_MEDIA_REMOVED);
            f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            f.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry the volume as a file URI, so the filter needs this scheme to
            // match them.
            f.addDataScheme("file");
            return f;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebug(TAG, "Received MEDIA event: " + intent);
            if (FCOkDialog.this.isShowing()) {
                if (FCOkDialog.this.context != null && FCOkDialog.this.context instanceof Activity) {
                    // If the owning Activity is finishing, returns without a callback or dismiss.
                    if (((Activity) FCOkDialog.this.context).isFinishing()) { return; }
                }
                // Reports null as a cancel does; dismiss then runs onStop, and any exception from
                // it is logged.
                FCOkDialog.this.callback.run(null);
                try {
                    FCOkDialog.this.dismiss();
                } catch (Exception e1) {
                    AppLog.logThrowable(e1);
                }
            }
        }
    }
}
