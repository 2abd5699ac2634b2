/*
 * Shows a two-button confirmation dialog with a title and message, and reports the outcome through
 * a ResultCallback. The OK button reports Boolean.TRUE. The cancel button, a back-press cancel and
 * a media eject, removal, unmount or share broadcast all report null. The static show() fills the
 * text fields before showing the dialog, because onCreate runs inside show() and bindViews copies
 * them into the layout there. onCreate also registers a media receiver on the caller's context;
 * whichever of onCancel or onStop runs first unregisters it, and nulling the field keeps the other
 * from unregistering it twice.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import callback.ResultCallback;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;

public class FCConfirmDialog extends Dialog implements OnClickListener, DialogInterface.OnCancelListener {

	private final String TAG = "FCConfirmDialog";

	private Context context;

	private Button okButton;
	private Button cancelButton;
	private TextView titleView;
	private TextView messageView;

	private String titleText;
	private String messageText;

	private ResultCallback resultCallback;
	private MediaEventReceiver mediaReceiver;

	public FCConfirmDialog(Context context) {
		super(context, R.style.Theme_SkinAlertDialog);
		this.context = context;
	}

	private void bindViews() {
		okButton = (Button) findViewById(R.id.okBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		titleView = (TextView) findViewById(R.id.titleTv);
		messageView = (TextView) findViewById(R.id.messageTv);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		titleView.setText(titleText);
		messageView.setText(messageText);
	}

	private void prepare() {

	}

	/**
	 * The fields must be set before dialog.show(), since onCreate runs inside the first show() and
	 * reads titleText and messageText through bindViews.
	 */
	public static FCConfirmDialog show(Context context, final String title, final String message, ResultCallback resultCallback) {
		FCConfirmDialog dialog = new FCConfirmDialog(context);
		dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		dialog.setTitle(title);
		dialog.titleText = title;
		dialog.messageText = message;
		dialog.resultCallback = resultCallback;
		dialog.show();
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A back-press cancel reports the same null result as the cancel button.
		resultCallback.run(null);
		if (mediaReceiver != null) {
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}

	@Override
	public void onClick(View v) {
		if (okButton == v) {
			// ok
			resultCallback.run(Boolean.TRUE);
			dismiss();
		} else if (cancelButton == v) {
			resultCallback.run(null);
			dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to come before setContentView; dropping the window title leaves
		// titleTv as the only title shown.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fc_confirm_dialog);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

		// register
		this.mediaReceiver = new MediaEventReceiver();
		// Context.RECEIVER_EXPORTED and the three-argument overload that takes it exist from API
		// 33, so older releases use the two-argument form.
		if (Build.VERSION.SDK_INT < 33) {
			context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());
		} else {
			context.registerReceiver(mediaReceiver, mediaReceiver.createFilter(), Context.RECEIVER_EXPORTED);
		}

		// cancel listener
		setOnCancelListener(this);

		prepare();
		bindViews();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (mediaReceiver != null) {
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}

	private class MediaEventReceiver extends BroadcastReceiver {
		public IntentFilter createFilter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_SHARED);
			// Media broadcasts carry a file: URI for the volume, and an IntentFilter with no data
			// scheme does not match intents that carry data.
			filter.addDataScheme("file");
			return filter;
		}

		@Override
		public void onReceive(Context ctx, Intent intent) {
			AppLog.logDebug(TAG, "Received MEDIA event: " + intent);
			// The receiver acts only while the dialog is visible and its Activity, if there is
			// one, is not finishing; any exception from dismiss() is logged rather than thrown out
			// of onReceive.
			if (isShowing()) {
				boolean available = true;
				if (context != null && (context instanceof Activity)) {
					if (((Activity) context).isFinishing()) {
						available = false;
					}
				}
				if (available) {
					// Null is reported before dismissing, and dismiss() leads to onStop, which
					// unregisters this receiver.
					resultCallback.run(null);
					try {
						dismiss();
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
			}
		}
	}

}
