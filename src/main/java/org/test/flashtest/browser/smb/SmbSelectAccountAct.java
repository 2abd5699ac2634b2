/*
 * Lets the user pick a saved SMB server account from a spinner, then connect to it, add a new one,
 * edit it or delete it. Each time the screen resumes, it shows a progress dialog and starts
 * LoadAccountsTask, which reads every stored setting through SmbSettingDao in the background and
 * then, on the UI thread, installs the list, builds the adapter and restores the selection. The
 * static selectedAccount is the shared state: the spinner listener, the load and the delete update
 * it, and connect hands it to SmbSession. All buttons start disabled in onCreate and are enabled
 * only when a load finishes.
 */
package org.test.flashtest.browser.smb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Vector;

import app.bitmapcache.ViewerSettings;
import app.dialog.DialogHelper;
import app.imageload.SmbServerEntry;
import app.imageload.SmbSession;
import app.bellador.SmbSettingDao;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.smb.tutorial.SmbTutorialAct;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.NotificationPermission;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.ThemeUtils;

public class SmbSelectAccountAct extends MyAppCompatActivity implements View.OnClickListener, DialogInterface.OnCancelListener {
	/**
	 * Static, so the choice outlives this activity instance; after a load it points at the freshly
	 * loaded object, or at the last list item when its id is not above -1.
	 */
	public static SmbServerEntry selectedAccount = null;
	private ProgressDialog progressDialog = null;
	private Button connectBtn, addBtn, editBtn, deleteBtn;
	private Spinner serverSpinner;
	private Vector accounts;
	private AccountAdapter accountAdapter;

	/**
	 * Does nothing while a dialog is already showing, so the non-null field doubles as the "load
	 * in progress" flag checked by loadAccounts.
	 */
	private void showProgress(String msg) {
		if (progressDialog == null) {
			progressDialog = ProgressDialogs.createProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(msg);
			progressDialog.setCancelable(false);
			progressDialog.setOnCancelListener(this);
			progressDialog.show();
		}
	}

	/**
	 * A failed dismiss is only logged; the field is still cleared so the next showProgress can
	 * open a new dialog.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			progressDialog = null;
		}
	}

	/**
	 * Reads the outer accounts vector directly instead of its own storage, so notifyDataSetChanged
	 * after changing accounts is enough to refresh the spinner.
	 */
	class AccountAdapter extends ArrayAdapter {
		private LayoutInflater inflater;

		public AccountAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Any failure, such as an index out of range, returns null instead of throwing, and
		 * getView skips setting text for null.
		 */
		public SmbServerEntry getItem(int index) {
			try {
				return (SmbServerEntry) accounts.get(index);
			} catch (Exception e) {
			}
			return null;
		}

		public int getCount() {
			return accounts.size();
		}

		/**
		 * Reuses convertView when one is given; otherwise it inflates the platform spinner item
		 * layout.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView v = null;
			if (convertView == null) {
				v = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
			} else {
				v = (TextView) convertView;
			}
			SmbServerEntry item = getItem(position);
			if (item != null) {
				String name = item.getName();
				if (name != null) {
					v.setText(name);
				}
			}
			return v;
		}
	}

	/**
	 * The stopped flag and the task's cancelled state are checked before the DAO read and twice in
	 * onPostExecute, so a stopped task never touches the views.
	 */
	private class LoadAccountsTask extends CommonTask<Void, Void, Void> {
		boolean stopped = false;
		Vector loadedAccounts;

		private boolean isStopped() {
			return stopped || isCancelled();
		}

		/**
		 * Repeated calls have no effect; cancel(false) does not interrupt a read already running,
		 * which is why the result is checked again afterwards.
		 */
		public void stopTask() {
			if (!stopped) {
				stopped = true;
				cancel(false);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (isStopped()) {
				return null;
			}
			SmbSettingDao dao = new SmbSettingDao(ImageViewerApp.fileIndex);
			// Kept in a field until onPostExecute swaps it into accounts on the UI thread.
			loadedAccounts = dao.getAllSettings();
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isStopped()) {
				return;
			}
			// The previous vector is emptied before being replaced by the new list.
			if (accounts != null) {
				accounts.clear();
			}
			accounts = loadedAccounts;
			accountAdapter = new AccountAdapter(SmbSelectAccountAct.this, android.R.layout.simple_spinner_item);
			accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			serverSpinner.setAdapter(accountAdapter);
			serverSpinner.setSelection(0);
			serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Guards against a position beyond the current list, for example after a
					// delete shrinks it.
					if (position < accounts.size()) {
						SmbSelectAccountAct.selectedAccount = (SmbServerEntry) accounts.get(position);
					}
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			accountAdapter.notifyDataSetChanged();

			if (isStopped()) {
				return;
			}
			// With an empty list the edit, delete, connect and spinner controls stay disabled;
			// only add is enabled below.
			if (accountAdapter.getCount() > 0) {
				if (selectedAccount == null) {
					selectedAccount = (SmbServerEntry) accounts.get(0);
				} else {
					// Example: a previously chosen entry with id 5 sitting at index 2 of the new
					// list moves the spinner to 2 and replaces selectedAccount with the loaded
					// object.
					if (selectedAccount.getId() > -1) {
						// find the index
						SmbServerEntry e = null;
						for (int i = 0; i < accounts.size(); i++) {
							e = (SmbServerEntry) accounts.get(i);
							if (selectedAccount.getId() == e.getId()) {
								selectedAccount = e;
								serverSpinner.setSelection(i);
								break;
							}
						}
					} else {
						// An id of -1 or less selects the last item, e.g. index 3 of four
						// accounts.
						int c = serverSpinner.getAdapter().getCount();
						if (c > 0) {
							serverSpinner.setSelection(c - 1);
							selectedAccount = (SmbServerEntry) accounts.get(c - 1);
						}
					}
				}
				serverSpinner.setEnabled(true);
				connectBtn.setEnabled(true);
				editBtn.setEnabled(true);
				deleteBtn.setEnabled(true);
			}
			addBtn.setEnabled(true);
			dismissProgress();
		}
	}

	private LoadAccountsTask loadTask;

	/**
	 * Skips the call while a load is already showing its dialog, so quick repeated resumes start
	 * only one task.
	 */
	private void loadAccounts() {
		if (progressDialog == null) {
			showProgress(getString(R.string.msg_wait_a_moment));
			loadTask = new LoadAccountsTask();
			loadTask.startTask((Void) null);
		}
	}

	/**
	 * Show the smb tutorial at first run
	 */
	private void showTutorialIfFirstRun() {
		// The flag is written right after the tutorial is launched, so the tutorial opens only on
		// the first visit.
		String key = "pref_launched_smb_tutorial_act";
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean launched = pref.getBoolean(key, false);
		if (!launched) {
			startActivity(new Intent(this, SmbTutorialAct.class));
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(key, true);
			editor.apply();
		}
	}

	/**
	 * onConfirm runs only for the positive button; the negative button and cancelling close the
	 * dialog without action.
	 */
	public void showConfirmDialog(Context ctx, String title, String msg, final Runnable onConfirm) {
		AlertDialog.Builder b = new RoundCornerAlertDialogBuilder(ctx).setTitle(title).setMessage(msg);
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case AlertDialog.BUTTON_POSITIVE:
					onConfirm.run();
					break;
				case AlertDialog.BUTTON_NEGATIVE:
					break;
				}
			}
		};
		b.setPositiveButton(R.string.ok, ocl);
		b.setNegativeButton(R.string.cancel, ocl);
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		// Picks a different info icon when the light theme is active.
		int iconRes = DialogHelper.getInfoIcon(0);
		if (ThemeUtils.isLightTheme(ctx)) {
			iconRes = DialogHelper.getInfoIcon(2);
		}
		b.setIcon(iconRes);
		b.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onClick(View v) {
		if (connectBtn == v) {
			// If the permission helper returns true, this click is dropped and the user must press
			// connect again.
			if (NotificationPermission.requestNotificationPermission(this)) {
				return;
			}
			if (selectedAccount == null || TextUtils.isEmpty(selectedAccount.getName())) {
				return;
			}
			// Copies the chosen entry into the session before starting the browser and closing
			// this screen.
			SmbSession.getInstance().setFromEntry(selectedAccount);
			Intent i = new Intent(SmbSelectAccountAct.this, SmbFileBrowserWrapperAct.class);
			startActivity(i);
			finish();
		} else if (addBtn == v) {
			// The selection is replaced by a fresh entry before the input screen opens in mode 0
			// with request code 0.
			selectedAccount = new SmbServerEntry();
			Intent i = new Intent(SmbSelectAccountAct.this, SmbInputAccountAct.class);
			i.putExtra("extra_mode_type", 0);
			startActivityForResult(i, 0);
		} else if (editBtn == v) {
			if (selectedAccount == null) {
				return;
			}
			// Mode 1 and request code 1 are passed; no entry is put in the intent.
			Intent i = new Intent(SmbSelectAccountAct.this, SmbInputAccountAct.class);
			i.putExtra("extra_mode_type", 1);
			startActivityForResult(i, 1);
		} else if (deleteBtn == v) {
			if (selectedAccount == null) {
				return;
			}
			Runnable onConfirmDelete = new Runnable() {
				@Override
				public void run() {
					if (accounts.size() == 0) {
						return;
					}
					// Deletes the spinner's selected item, not selectedAccount, removing it from
					// the list and then from storage.
					SmbServerEntry sa = (SmbServerEntry) serverSpinner.getSelectedItem();
					if (sa != null) {
						accounts.remove(sa);
						accountAdapter.notifyDataSetChanged();
						SmbSettingDao dao = new SmbSettingDao(ImageViewerApp.fileIndex);
						dao.delete(sa);
						// Once the last account is gone, every control except add is disabled.
						if (accounts.size() == 0) {
							editBtn.setEnabled(false);
							deleteBtn.setEnabled(false);
							serverSpinner.setEnabled(false);
							connectBtn.setEnabled(false);
						}
						// Re-reads the spinner's selection after removal; this can be null when
						// the list is now empty.
						selectedAccount = (SmbServerEntry) serverSpinner.getSelectedItem();
					}
				}
			};
			showConfirmDialog(this, getString(R.string.notice_caption), getString(R.string.msg_delete_qustion), onConfirmDelete);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileIntentUtils.applyLanguage(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate to take effect.
		if (ViewerSettings.getInstance().appTheme == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smb_select_account);

		// get view components
		connectBtn = (Button) findViewById(R.id.connectBtn);
		serverSpinner = (Spinner) findViewById(R.id.serverListSpn);
		addBtn = (Button) findViewById(R.id.addServerBtn);
		editBtn = (Button) findViewById(R.id.editServerBtn);
		deleteBtn = (Button) findViewById(R.id.delServerBtn);

		connectBtn.setOnClickListener(this);
		addBtn.setOnClickListener(this);
		editBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		// Everything stays disabled until LoadAccountsTask finishes.
		serverSpinner.setEnabled(false);
		connectBtn.setEnabled(false);
		addBtn.setEnabled(false);
		editBtn.setEnabled(false);
		deleteBtn.setEnabled(false);

		showTutorialIfFirstRun();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the task so its onPostExecute does not update this destroyed activity's views.
		if (loadTask != null) {
			loadTask.stopTask();
		}
	}

	@Override
	protected void onResume() {
		// Runs on every return to this screen, including after the input screen closes, so the
		// list is reloaded each time unless the activity is finishing.
		super.onResume();
		if (isFinishing()) {
			return;
		}
		// load account infos
		loadAccounts();
	}

	/**
	 * The progress dialog is made non-cancelable in showProgress, so this listener has nothing to
	 * do.
	 */
	public void onCancel(DialogInterface dialog) {
	}

}
