/*
 * Shows terms text loaded from an app asset and records agreement to it. TermsLoadTask reads the
 * asset off the UI thread under a cancellable progress dialog and puts the text into the TextView.
 * Agree succeeds only when the checkbox is ticked, and it then stores a boolean preference,
 * returns RESULT_OK and closes. Reject just closes.
 */
package org.test.flashtest.minecraft;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.settings.AppPrefs;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

public class MineCraftGameTalkServiceTermsActivity extends MyAppCompatActivity implements View.OnClickListener {

	private TextView termsView;
	private CheckBox termsCheckBox;

	private Button agreeButton;
	private Button rejectButton;

	private final String termsAssetPath = "gametalk/tems_of_use.txt";

	private TermsLoadTask termsTask;

	/**
	 * Reads the asset line by line in the background and hands the text to the view in
	 * onPostExecute.
	 */
	class TermsLoadTask extends CommonTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
		private boolean stopped = false;
		private boolean showError = false;
		private String errorMessage;

		private CharSequence termsText;

		private String assetPath;

		public TermsLoadTask(String assetPath) {
			this.assetPath = assetPath;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// A task already stopped shows no dialog.
			if (shouldStop()) {
				return;
			}

			if (isFinishing()) {
				return;
			}

			progressDialog = ProgressDialogs.showProgressDialog(MineCraftGameTalkServiceTermsActivity.this, "", getString(R.string.msg_wait_a_moment));
			progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (isFinishing()) {
						return;
					}
					// Cancelling stops only the loading; the screen stays open with no terms text.
					stopTask();
				}
			});
		}

		/**
		 * Stopping dismisses the dialog itself, so the stop from onDestroy also clears it.
		 */
		public void stopTask() {
			if (!stopped) {
				stopped = true;
				this.cancel(false);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}

		private boolean shouldStop() {
			return stopped || isCancelled();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if (shouldStop()) {
				return null;
			}

			if (isFinishing()) {
				return null;
			}

			StringBuilder sb = new StringBuilder();
			// Lines are rejoined with the platform separator, so each line, including the last,
			// ends with one.
			String nl = System.getProperty("line.separator");
			try {
				InputStream in = getAssets().open(assetPath);
				BufferedReader br = new BufferedReader(new InputStreamReader(in), 8*1024);
				String line;
				try {
					while ((line = br.readLine()) != null) {
						// A stop mid-read leaves partial text, which onPostExecute then discards
						// because shouldStop is true.
						if (shouldStop()) {
							break;
						}
						sb.append(line);
						sb.append(nl);
					}
				} finally {
					br.close();
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}

			termsText = sb.toString();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (isFinishing()) {
				return;
			}

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (shouldStop()) {
				return;
			}

			if (showError) {
				if (StringUtils.isNotEmpty(errorMessage)) {
					Toasts.showToastDuration(MineCraftGameTalkServiceTermsActivity.this, errorMessage, Toast.LENGTH_SHORT);
					finish();
				}
			} else {
				// This runs on the UI thread, so the view can be set here.
				termsView.setText(termsText);
			}

			stopped = true;
		}
	}
	
	private void initViews() {
		termsView = (TextView)findViewById(R.id.serviceTermsTv);
		termsCheckBox = (CheckBox)findViewById(R.id.serviceTermsChk);

		agreeButton = (Button)findViewById(R.id.agreeBtn);
		rejectButton = (Button)findViewById(R.id.rejectBtn);

		agreeButton.setOnClickListener(this);
		rejectButton.setOnClickListener(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mine_craft_util_talk_service_terms_activity);
		
		initViews();

		termsTask = new TermsLoadTask(termsAssetPath);
		termsTask.startTask((Void)null);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (termsTask != null) {
			termsTask.stopTask();
		}
	}

	@Override
	public void onClick(View v) {
		if (agreeButton == v) {
			// Agreeing is refused until the checkbox is ticked.
			if (!termsCheckBox.isChecked()) {
				Toasts.showResToastDuration(this, R.string.minecraft_game_talk_require_check_terms, Toast.LENGTH_SHORT);
				return;
			}
			AppPrefs.putBooleanPref(this, "pref_agreed_service_term_for_gametalk", true);
			setResult(RESULT_OK);
			finish();
		} else if(rejectButton == v) {
			// Rejecting sets no result, so the caller gets RESULT_CANCELED and the preference is
			// left unchanged.
			finish();
		}
	}
}
