/*
 * Shows a dialog for choosing a destination folder, a character encoding and whether to extract
 * into a new subfolder, then extracts a list of archive entries. The static create() fills the
 * fields before show(), because onCreate() reads the charset, target path and label. Pressing open
 * runs startUnzip(). When the background unzip service exists, it queues every entry on the
 * service at once and opens UnZipWorkingMgrDialog. Otherwise it extracts one entry at a time
 * through UnZipProgressDialogEx, and each success callback advances currentIndex and calls
 * startUnzip() again. currentIndex, aborted and cancelled carry the batch state between these
 * calls.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.filebrowser.copymove.CachedImage;

import app.bitmapcache.ViewerSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.pref.ZipPreference;
import org.test.flashtest.serviceback.ServiceStateListener;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.serviceback.UnZipWorkingMgrDialog;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ExtensionStripper;
import org.test.flashtest.util.FileTypeDetector;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;

import app.dialog.DialogHelper;

import app.settings.AppPrefs;

import app.file.ExternalStorage;

import callback.ResultCallback;

import mediadb.MediaScanUtil;

public class BatchUnZipDialog extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener {

	private ScrollMain mainScreen = null;
	private Context context = null;
	private ArrayList entries = null;
	private ArrayList extraList = null;
	private TextView unzipFolderText = null;
	private Button unzipFolderButton = null;
	private TextView fileListText = null;
	private Spinner encodingSpinner = null;
	private TextView charsetText = null;
	private CheckBox backgroundCheck = null;
	private Button openButton = null;
	private Button cancelButton = null;
	private CheckBox createFolderCheck = null;
	private ResultCallback callback;
	private String targetPath = null;
	private boolean aborted = false;
	private boolean cancelled = false;
	private int currentIndex = 0;
	private Handler handler = null;
	private File targetDir;
	private String charset;
	private String folderName;
	private String fileListLabel;
	private boolean darkTheme = false;

	public BatchUnZipDialog(Context context) {
		super(context);
		this.context = context;

		// The handler only shows a toast while the dialog is still showing, so a message that
		// arrives after dismissal is dropped.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!isShowing())
					return;
				if (msg.what == 0 && msg.obj instanceof String) {
					Toasts.showToastDuration(BatchUnZipDialog.this.context, (String) msg.obj, Toast.LENGTH_SHORT);
				}
			}
		};
	}

	/**
	 * Runs once per entry in the one-at-a-time path. Each run starts with the stop checks, then
	 * creates the folder, stores the encoding, and either hands the whole batch to the service or
	 * extracts the entry at currentIndex.
	 */
	private void startUnzip() {
		// Ends the batch after the last entry, or once the cancel button has set cancelled.
		if (currentIndex >= entries.size() || cancelled) {
			try {
				dismiss();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			return;
		}
		// Here cancelled is already false, so this branch is reached through aborted. If the
		// activity is gone, it returns without calling dismiss().
		if (aborted || cancelled) {
			if (!isActivityAlive())
				return;
			try {
				dismiss();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			return;
		}

		// With the box checked and folderName "Extract", a target of /sdcard/Temp becomes
		// /sdcard/Temp/Extract. With the box unchecked, the entries go straight into targetDir.
		final File folder = createFolderCheck.isChecked() ? new File(targetDir.getPath() + File.separator + folderName) : targetDir;
		if (!FileUtils.createDirectory(context, folder.getParentFile(), folder.getName())) {
			// cannot create directory
			aborted = true;
			try {
				dismiss();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			return;
		}

		// The charset is re-read from the spinner on every call. It is only saved to
		// ViewerSettings and AppPrefs on the first entry, while currentIndex is 0.
		charset = ZipPreference.stripParentheses((String) encodingSpinner.getSelectedItem());
		if (currentIndex == 0) {
			ViewerSettings.getInstance().encoding = charset;
			AppPrefs.getInstance().putZipEncoding(context, String.valueOf(ViewerSettings.getInstance().encoding));
		}

		// background unzip is always used when the service is available
		backgroundCheck.setChecked(true);
		// Because the box was just checked, this test depends only on whether a service manager
		// instance exists.
		if (backgroundCheck.isChecked() && UnZipServiceManager.getInstance() != null) {
			// folder is already created
			final File folderCopy = createFolderCheck.isChecked() ? new File(targetDir.getPath() + File.separator + folderName) : targetDir;
			if (UnZipServiceManager.getInstance().isConnected()) {
				// Queues every entry in one pass and ignores currentIndex. For example,
				// "photos.zip" is extracted into a folder named from "photos", made unique inside
				// folderCopy.
				for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
					CachedImage ci = (CachedImage) iterator.next();
					String tempNewName = FileTypeDetector.makeUniqueNameInFolder(ExtensionStripper.stripExtension(ci.name), folderCopy);
					File targetFile = new File(folderCopy, tempNewName);
					// One destination folder that cannot be made aborts the batch, but entries
					// queued before it stay queued.
					if (!ExternalStorage.makeDirectory(context, targetFile)) {
						// can not make destination
						aborted = true;
						try {
							dismiss();
						} catch (Exception e) {
							AppLog.logThrowable(e);
						}
						return;
					}
					UnZipServiceManager.getInstance().unzipFile(ci.file, targetFile, ci.fileType, charset);
				}
				// Clearing the list makes any later startUnzip() call see an empty batch and
				// dismiss at once.
				entries.clear();
				Intent intent = new Intent(context, UnZipWorkingMgrDialog.class);
				context.startActivity(intent);
				try {
					dismiss();
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			} else {
				// The listener removes itself on either event, so the queuing below runs at most
				// once per restart() call.
				UnZipServiceManager.getInstance().addListener(new ServiceStateListener() {
					@Override
					public void onDisconnected() {
						UnZipServiceManager.getInstance().removeListener(this);
					}

					@Override
					public void onConnected() {
						UnZipServiceManager.getInstance().removeListener(this);
						// Entries are queued only while the activity is alive. The list is cleared
						// and the manager screen is started either way.
						if (isActivityAlive()) {
							for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
								CachedImage ci = (CachedImage) iterator.next();
								String tempNewName = FileTypeDetector.makeUniqueNameInFolder(ExtensionStripper.stripExtension(ci.name), folderCopy);
								File targetFile = new File(folderCopy, tempNewName);
								if (!ExternalStorage.makeDirectory(context, targetFile)) {
									// can not make destination
									aborted = true;
									try {
										dismiss();
									} catch (Exception e) {
										AppLog.logThrowable(e);
									}
									return;
								}
								UnZipServiceManager.getInstance().unzipFile(ci.file, targetFile, ci.fileType, charset);
							}
						}
						entries.clear();
						Intent intent = new Intent(context, UnZipWorkingMgrDialog.class);
						context.startActivity(intent);
						try {
							dismiss();
						} catch (Exception e) {
							AppLog.logThrowable(e);
						}
					}
				});
				// restart() is called after the listener is registered, so the onConnected() event
				// reaches it.
				UnZipServiceManager.getInstance().restart();
			}
			return;
		}

		// One-at-a-time path: only the entry at currentIndex is handled in this call.
		CachedImage ci = (CachedImage) entries.get(currentIndex);
		String tempNewName = FileTypeDetector.makeUniqueNameInFolder(ExtensionStripper.stripExtension(ci.name), folder);
		File targetFile = new File(folder, tempNewName);
		if (!FileUtils.createDirectory(context, targetFile.getParentFile(), targetFile.getName())) {
			// cannot create directory
			aborted = true;
			try {
				dismiss();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			return;
		}
		// Message.obtain() leaves the message's what field at 0, which is the value the handler
		// checks before it shows the entry name as a toast.
		Message msg = Message.obtain();
		msg.obj = ci.name;
		handler.sendMessage(msg);
		if (!isActivityAlive())
			return;
		// The callback drives the loop. A true result increments currentIndex. After the last
		// entry, it runs the optional media scan of the folder and dismisses. Otherwise it calls
		// startUnzip() again. A false or null result sets aborted and dismisses.
		UnZipProgressDialogEx.prepareAndShow(context, context.getString(R.string.unzip), ci.file, targetFile, ci.fileType, charset, true, new ResultCallback() {
			public void onResult(Boolean result) {
				if (result != null && result) {
					// increase current index and start unzip
					currentIndex++;

					if (currentIndex >= entries.size()) {
						// end
						if (ViewerSettings.getInstance().mediaScanAfterExtract) {
							// scan the extracted folder
							MediaScanUtil.scanFolder(context, folder);
						}
						try {
							dismiss();
						} catch (Exception e) {
							AppLog.logThrowable(e);
						}
					} else {
						// aborted is reset so the check at the top of startUnzip() does not stop
						// the next entry.
						aborted = false;
						startUnzip();
					}
				} else {
					// error
					aborted = true;
					try {
						dismiss();
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
			}

			// The service passes the result as an Object. Casting it to Boolean lets onResult()
			// treat null as a failure.
			@Override
			public void run(Object param) {
				onResult((Boolean) param);
			}
		});
	}

	/**
	 * Makes "Extract" unique inside targetDir. The checkbox label shows the full path that will be
	 * created, so it has to be refreshed whenever targetDir changes.
	 */
	private void updateFolderName() {
		String temp = "Extract";
		folderName = temp;
		folderName = FileTypeDetector.makeUniqueNameInFolder(temp, targetDir);
		createFolderCheck.setText("(" + getContext().getString(R.string.explorer_create_folder) + ") " + targetDir.getPath() + File.separator + folderName);
	}

	// //////////////////////////////////////////////////////////////////////
	// interface methods
	// //////////////////////////////////////////////////////////////////////
	@Override
	public void onCancel(DialogInterface dialog) {
	}

	@Override
	public void onClick(View v) {
		// Open continues from currentIndex. Cancel sets cancelled, so a pending success callback
		// that calls startUnzip() dismisses the dialog instead of going on.
		if (openButton == v) {
			startUnzip();
		} else if (cancelButton == v) {
			cancelled = true;
			dismiss();
		} else if (unzipFolderButton == v) {
			String curFolder = targetDir.getAbsolutePath();
			String tTitle = String.format(context.getString(R.string.explorer_select_target_folder), context.getString(R.string.unzip));
			// Opens a folder browser rooted at "/" and starting at the current target. It reports
			// its choice as a String[], and only the first element is used.
			CmdBrowserDialog.createDialogWithRoot(context, tTitle, curFolder, 4, "", new File("/"), false, new ResultCallback() {

				@Override
				public void run(Object param) {
					// Passes the untyped result on to the String[] overload below.
					run((String[]) param);
				}

				public void run(String[] param) {
					if (param != null && param.length >= 1) {
						File f = new File(param[0]);
						// A choice is accepted only if it is an existing, readable directory. If
						// it is accepted, the label, targetDir and the subfolder name all update
						// together.
						if (f.exists() && f.isDirectory() && f.canRead()) {
							unzipFolderText.setText(param[0]);
							targetDir = f;
							updateFolderName();
						} else {
							Toasts.showToastDuration(context, context.getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
						}
					}
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.batch_unzip_dialog);

		darkTheme = ThemeUtils.isLightTheme(getContext());

		int drawable = DialogHelper.getInfoIcon(0);
		if (darkTheme) {
			drawable = DialogHelper.getInfoIcon(2);
		}
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, drawable);

		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		unzipFolderText = (TextView) findViewById(R.id.unzipFolderTv);
		unzipFolderButton = (Button) findViewById(R.id.unzipFolderBtn);
		charsetText = (TextView) findViewById(R.id.charsetTv);
		encodingSpinner = (Spinner) findViewById(R.id.spinner);
		fileListText = (TextView) findViewById(R.id.fileListTv);
		openButton = (Button) findViewById(R.id.openBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		createFolderCheck = (CheckBox) findViewById(R.id.folderCreateChkbx);
		backgroundCheck = (CheckBox) findViewById(R.id.backGroundChkbx);
		unzipFolderButton.setOnClickListener(this);
		openButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		// The adapter wraps this list, so the encodings added after the adapter is built still
		// show in the spinner.
		List<String> item = new ArrayList();
		ArrayAdapter encodingAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, item);
		encodingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		List<String> encodings = Arrays.asList(context.getResources().getStringArray(R.array.ftpencoding));
		item.addAll(encodings);
		encodingSpinner.setAdapter(encodingAdapter);
		int defaultPos = 0;
		// Selects the first encoding whose text contains the charset passed to create(). If none
		// matches, the first entry is selected.
		for (int i = 0; i < encodings.size(); i++) {
			if (encodings.get(i).contains(charset)) {
				defaultPos = i;
				break;
			}
		}
		encodingSpinner.setSelection(defaultPos);

		createFolderCheck.setChecked(true);
		createFolderCheck.setOnClickListener(this);
		// checking service
		if (UnZipServiceManager.getInstance() != null) {
			backgroundCheck.setEnabled(true);
		} else {
			backgroundCheck.setEnabled(false);
		}
		// Falls back to the Temp folder in external storage when the given path is empty, missing,
		// not a directory or unreadable.
		if (targetPath == null || targetPath.length() == 0) {
			targetPath = Environment.getExternalStorageDirectory() + "/Temp";
		} else {
			File f = new File(targetPath);
			if (!f.exists() || !f.isDirectory() || !f.canRead())
				targetPath = Environment.getExternalStorageDirectory() + "/Temp";
		}
		targetDir = new File(targetPath);
		unzipFolderText.setText(targetDir.getAbsolutePath());
		fileListText.setText(fileListLabel);
		updateFolderName();
		setCancelable(true);
		setOnCancelListener(this);
		setCanceledOnTouchOutside(false);
	}

	/**
	 * Runs the callback with true every time the dialog stops, whatever the batch outcome.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		callback.run(true);
	}

	/**
	 * requestFeature() has to come before show(), because show() triggers onCreate() and its
	 * setContentView(). The fields are assigned first for the same reason.
	 */
	public static BatchUnZipDialog create(Context context, ScrollMain mainScreen, String title, ArrayList entriesList, String fileListLabel, String targetPath, String charset,
			ArrayList extraList, ResultCallback callback) {
		BatchUnZipDialog dialog = new BatchUnZipDialog(context);
		dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		dialog.mainScreen = mainScreen;
		dialog.callback = callback;
		dialog.charset = charset;
		dialog.extraList = extraList;
		dialog.fileListLabel = fileListLabel;
		dialog.targetPath = targetPath;
		dialog.entries = entriesList;
		dialog.setTitle(title);
		dialog.show();
		return dialog;
	}

	/**
	 * Returns false for any context that is not an Activity. Callers use this result to skip
	 * extraction and dismissal.
	 */
	private boolean isActivityAlive() {
		if (context != null && context instanceof Activity) {
			return ActivityUtils.isActivityAlive((Activity) context);
		}
		return false;
	}
}
