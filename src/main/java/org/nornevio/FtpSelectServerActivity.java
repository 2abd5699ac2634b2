/*
 * Lists saved FTP servers in a spinner and lets the user add, edit, delete or connect to one. On
 * every resume, ServerLoadTask reads all entries through FtpServerDao on a background thread. Its
 * onPostExecute then rebuilds the adapter, restores the selection and enables the buttons. The
 * static currentServer holds the chosen entry: the spinner listener sets it, add replaces it with
 * a new FtpSettings, and the reload re-selects it by id. Connect copies it into the SessionHolder
 * settings, starts FtpRemoteSiteActivity with the fullawake flag and finishes this screen. While a
 * load runs, a non-null progressDialog stops a second load from starting.
 */
package org.nornevio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Vector;

import app.bitmapcache.ViewerSettings;
import app.dialog.DialogHelper;
import app.ftp.command.FtpSettings;
import app.ftp.command.SessionHolder;

import ftp.db.FtpServerDao;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.NotificationPermission;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.ThemeUtils;

public class FtpSelectServerActivity extends MyAppCompatActivity implements View.OnClickListener, DialogInterface.OnCancelListener {

	private Button connectButton;
	private Spinner serverSpinner;
	private Button addButton;
	private Button editButton;
	private Button deleteButton;
	private CheckBox fullAwakeCheckBox;

	/**
	 * Backing list for ServerAdapter. Each load replaces it with the DAO result, and the adapter
	 * reads it directly.
	 */
	private ServerAdapter serverAdapter;
	private Vector serverList;

	/**
	 * Static, so it keeps its value across instances of this activity; the reload uses its id to
	 * find the matching fresh entry.
	 */
	public static FtpSettings currentServer;
	private ProgressDialog progressDialog = null;
	/**
	 * Defaults to true when the "fullAwake" preference has never been saved, and is passed on as
	 * the "fullawake" extra on connect.
	 */
	private boolean fullAwake = true;
	private boolean lightTheme = false;

	/**
	 * Does nothing if a dialog already exists, so repeated calls never stack dialogs. Because
	 * setCancelable(false) is set, the back key cannot close it.
	 */
	private void showProgress(String message) {
		if (progressDialog == null) {
			progressDialog = ProgressDialogs.createProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
			progressDialog.setOnCancelListener(FtpSelectServerActivity.this);
			progressDialog.show();
		}
	}

	/**
	 * Any exception from dismiss is logged, and the field is cleared anyway, so startServerLoad
	 * can run again on the next resume.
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
	 * A non-null progressDialog marks a load in progress. It is cleared only by dismissProgress at
	 * the end of onPostExecute.
	 */
	private void startServerLoad() {
		if (progressDialog == null) {
			showProgress(getString(R.string.msg_wait_a_moment));
			new ServerLoadTask().startTask((Void)null);
		}
	}

	/**
	 * Values that are not String, Integer or Boolean are skipped, but apply still runs. apply
	 * writes asynchronously.
	 */
	private void savePreference(final String key, final Object value) {
		SharedPreferences.Editor editor = getSharedPreferences("FtpClient", Context.MODE_PRIVATE).edit();
		if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		}
		editor.apply();
	}

	/**
	 * onConfirm runs only for the positive button; the negative button and a cancel do nothing.
	 */
	public void showConfirmDialog(final Context context, String title, String message, final Runnable onConfirm) {
		final AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context).setTitle(title).setMessage(message);
		builder.setIcon(android.R.drawable.ic_menu_help);

		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == Dialog.BUTTON_POSITIVE) {
					onConfirm.run();
				}
			}
		};
		builder.setPositiveButton(R.string.ok, buttonListener).setNegativeButton(R.string.cancel, buttonListener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		// This second setIcon replaces the ic_menu_help icon set above: info icon 2 for a light
		// theme, otherwise info icon 0.
		int resid = DialogHelper.getInfoIcon(0);
		builder.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : resid);
		builder.show();
	}

	/**{@inheritDoc}*/
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**{@inheritDoc}*/
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**{@inheritDoc}*/
	@Override
	public void onClick(View v) {
		if (connectButton == v) {
			// When this returns true, the click ends here and no connection starts.
			if (NotificationPermission.requestNotificationPermission(this)) {
				return;
			}
			if (currentServer==null) {
				return;
			}
			// getAddress() is the label the spinner shows; an entry without one cannot connect.
			if (TextUtils.isEmpty(currentServer.getAddress())) {
				return;
			}
			// The selection is copied into the shared session settings with copyFrom before
			// launching. finish() then removes this screen from the back stack.
			SessionHolder.getInstance().settings.copyFrom(currentServer);
			Intent i = new Intent(this, FtpRemoteSiteActivity.class);
			Bundle extra = new Bundle();
			extra.putBoolean("fullawake", fullAwake);
			i.putExtras(extra);
			startActivity(i);
			finish();
		} else if (addButton == v) {
			// Add starts from a fresh FtpSettings with request code 0. Results are not read in
			// onActivityResult; the onResume reload shows the saved changes. If the new entry's id
			// stays at -1 or lower, that reload selects the last entry.
			currentServer = new FtpSettings();
			Intent tabIntent = new Intent(this, FtpSettingTabActivity.class);
			Bundle extra = new Bundle();
			extra.putBoolean("add", true);
			tabIntent.putExtras(extra);
			startActivityForResult(tabIntent, 0);
		} else if (editButton == v) {
			if (currentServer == null) {
				return;
			}
			// Edit keeps currentServer as it is and opens the same settings screen with "add"
			// false and request code 1.
			Intent tabIntent = new Intent(this, FtpSettingTabActivity.class);
			Bundle extra = new Bundle();
			extra.putBoolean("add", false);
			tabIntent.putExtras(extra);
			startActivityForResult(tabIntent, 1);
		} else if (deleteButton == v) {
			if (currentServer == null) {
				return;
			}
			showConfirmDialog(this, getString(R.string.notice_caption), getString(R.string.msg_delete_qustion), new Runnable() {
				public void run() {
					// Removes the spinner's selected item, which the selection listener keeps in
					// step with currentServer, from both the list and the store.
					if (serverList.size() == 0) {
						return;
					}
					FtpSettings selItem = (FtpSettings) serverSpinner.getSelectedItem();
					if (selItem != null) {
						serverList.remove(selItem);
						serverAdapter.notifyDataSetChanged();
						FtpServerDao dao = new FtpServerDao(ImageViewerApp.bookmarkStore);
						dao.delete(selItem);
						// When the list becomes empty, every control except add is disabled.
						if (serverList.size() == 0) {
							editButton.setEnabled(false);
							deleteButton.setEnabled(false);
							serverSpinner.setEnabled(false);
							connectButton.setEnabled(false);
						}
						// Re-read from the spinner after removal. For example, deleting the only
						// entry leaves the spinner empty, this becomes null, and connect, edit and
						// delete clicks then return early.
						currentServer = (FtpSettings) serverSpinner.getSelectedItem();
					}
				}
			});
		} else if (fullAwakeCheckBox == v) {
			// The checkbox state is saved under the same "fullAwake" key that onCreate reads.
			fullAwake = fullAwakeCheckBox.isChecked();
			savePreference("fullAwake", fullAwake);
		}
	}

	/**{@inheritDoc}*/
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Re-applies the app's language setting after a configuration change.
		FileIntentUtils.applyLanguage(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// appTheme 1 picks the black theme, 2 and 3 the white one, anything else keeps the
		// default. setTheme must precede super.onCreate to take effect.
		int theme = ViewerSettings.getInstance().appTheme;
		switch (theme) {
			case 1:
				setTheme(R.style.AppCompat_NoActionBar_Black900);
				break;
			case 2:
			case 3:
				setTheme(R.style.AppCompat_NoActionBar_White);
				break;
		}
		super.onCreate(savedInstanceState);

		// The assignment stores the theme result in lightTheme and also picks the light or dark
		// layout.
		if (lightTheme = ThemeUtils.isLightTheme(this)) {
			setContentView(R.layout.ftp_selectserver_light);
		} else {
			setContentView(R.layout.ftp_selectserver);
		}

		connectButton = (Button) findViewById(R.id.connectBtn);
		serverSpinner = (Spinner) findViewById(R.id.serverListSpn);
		addButton = (Button) findViewById(R.id.addServerBtn);
		editButton = (Button) findViewById(R.id.editServerBtn);
		deleteButton = (Button) findViewById(R.id.delServerBtn);
		fullAwakeCheckBox = (CheckBox) findViewById(R.id.fullawake_checkbox);

		connectButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		fullAwakeCheckBox.setOnClickListener(this);

		// Every control stays disabled until ServerLoadTask finishes, so clicks cannot reach a
		// null serverList or adapter.
		serverSpinner.setEnabled(false);
		connectButton.setEnabled(false);
		addButton.setEnabled(false);
		editButton.setEnabled(false);
		deleteButton.setEnabled(false);

		// Reads the saved preference, falling back to the field's default of true.
		fullAwake = getSharedPreferences("FtpClient", Context.MODE_PRIVATE).getBoolean("fullAwake", fullAwake);
		fullAwakeCheckBox.setChecked(fullAwake);
	}

	/**{@inheritDoc}*/
	@Override
	protected void onResume() {
		super.onResume();
		
		// Skips the reload when the activity is closing, for example right after connect called
		// finish().
		if (isFinishing()) {
			return;
		}
		
		// Runs on every resume, including the return from the settings screen, so added or edited
		// entries appear.
		startServerLoad();
	}

	/**{@inheritDoc}*/
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		//do not save
	}

	/**{@inheritDoc}*/
	@Override
	public void onCancel(DialogInterface dialog) {
	}

	/**
	 * server adapter
	 */
	class ServerAdapter extends ArrayAdapter {
		private LayoutInflater inflater;

		/**
		 * The super constructor gets no items. getCount and getItem are overridden to read
		 * serverList, so notifyDataSetChanged is needed after the list changes.
		 */
		public ServerAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public FtpSettings getItem(int position) {
			// Any failure, such as an out-of-range position, returns null instead of throwing.
			try {
				return (FtpSettings) serverList.get(position);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public int getCount() {
			return serverList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView title;
			// Reuses convertView when given one, and fills the row with getAddress() only when
			// both the item and the address are non-null.
			if (convertView == null) {
				title = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
			} else {
				title = (TextView) convertView;
			}
			FtpSettings item = getItem(position);
			if (item != null) {
				String hostname = item.getAddress();
				if (hostname != null) {
					title.setText(hostname);
				}
			}
			return title;
		}
	}

	
	/**
	 * server data load task
	 */
	private class ServerLoadTask extends CommonTask<Void, Void, Void> {

		/**
		 * Filled on the background thread and handed to serverList in onPostExecute on the UI
		 * thread.
		 */
		private Vector loadedList;

		@Override
		protected Void doInBackground(Void... params) {
			// Skips the database read when the activity is already closing.
			if (isFinishing()) {
				return null;
			}
			FtpServerDao dao = new FtpServerDao(ImageViewerApp.bookmarkStore);
			loadedList = dao.loadAll();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Returns without touching views when the activity is closing or the task was
			// cancelled. In that case the progress dialog is not dismissed here.
			if (isFinishing() || isCancelled()) {
				return;
			}
			// The old Vector is emptied before being replaced by the new one, and a new adapter is
			// built for every load.
			if (serverList != null) {
				serverList.clear();
			}
			serverList = loadedList;
			serverAdapter = new ServerAdapter(FtpSelectServerActivity.this, android.R.layout.simple_spinner_item);
			serverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			serverSpinner.setAdapter(serverAdapter);
			serverSpinner.setSelection(0);
			serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView parent, View v, int position, long id) {
					// Guards against a position beyond the current list size.
					if (position < serverList.size()) {
						currentServer = (FtpSettings) serverList.get(position);
					}
				}

				public void onNothingSelected(AdapterView parent) {
					
				}
			});

			serverAdapter.notifyDataSetChanged();
			if (serverAdapter.getCount() > 0) {
				if (currentServer != null) {
					// A getId() above -1 is matched against the reloaded entries.
					// currentServer then points at the fresh instance, and that entry stays
					// selected after an edit.
					if (currentServer.getId() > -1) {
						// Example: if currentServer has id 7 and the loaded ids are 3, 7 and 9,
						// the loop stops at i = 1 and selects that entry. If no id matches,
						// currentServer keeps its old instance and the spinner stays at position
						// 0.
						for (int i = 0; i < serverList.size(); i++) {
							FtpSettings item = (FtpSettings) serverList.get(i);
							if (currentServer.getId() == item.getId()) {
								currentServer = item;
								serverSpinner.setSelection(i);
								break;
							}
						}
					} else { // select last
						// With three loaded entries, cnt is 3, so position 2 is selected and
						// currentServer becomes that entry.
						int cnt = serverSpinner.getAdapter().getCount();
						if (cnt > 0) {
							serverSpinner.setSelection(cnt - 1);
							currentServer = (FtpSettings) serverList.get(cnt - 1);
						}
					}
				} else {
					// When nothing was selected before, the first entry becomes current.
					currentServer = (FtpSettings) serverList.get(0);
				}
				// Selection, connect, edit and delete are enabled only when at least one entry
				// exists; add is enabled after every completed load.
				serverSpinner.setEnabled(true);
				connectButton.setEnabled(true);
				editButton.setEnabled(true);
				deleteButton.setEnabled(true);
			}
			addButton.setEnabled(true);
			// Clearing the dialog here lets the next onResume start a new load.
			dismissProgress();
		}
	}
}
