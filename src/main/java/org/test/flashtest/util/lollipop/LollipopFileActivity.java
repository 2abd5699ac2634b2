/*
 * Asks the user for a persistable document-tree permission on the removable SD card or on primary
 * storage, using one of two layouts depending on whether the "delete_android_11" extra is set.
 * Tapping OK runs requestFolderAccess. On Nougat and later it first tries a whole-volume access
 * intent. Otherwise it opens the system tree picker, which on Oreo and later is preset to the SD
 * or primary root. onActivityResult takes the persistable grant, checks which root was picked,
 * probes writability with a temporary file, and stores the tree URI in preferences and in
 * DocumentFileUtils.treeUriCache. The flags sdCardRootFound and primaryRootFound are set while the
 * request is built and read when its result arrives, linking the two calls.
 */
package org.test.flashtest.util.lollipop;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import app.bitmapcache.ViewerSettings;

import java.io.File;
import java.lang.reflect.Method;

import app.settings.AppPrefs;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.StringUtils;

import app.file.ExternalStorage;
import app.file.DocumentFileUtils;

import media.UriUtils;

public class LollipopFileActivity extends MyActivity implements View.OnClickListener {
	private final String logTag = "LollipopFileActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme values 2 and 3 switch to the light-dark AppCompat theme. setTheme has to run
		// before super.onCreate and setContentView so the views inflated afterwards use it.
		int brightness = ViewerSettings.getInstance().appTheme;
		if (brightness == 2 || brightness == 3) {
			setTheme(R.style.Theme_AppCompat_Light_Dark);
		}

		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			// The "file" extra is kept only when it deserializes to a File. Otherwise targetFile
			// stays null, and no initial root is preset in the picker.
			Object extra = intent.getSerializableExtra("file");
			if (extra instanceof File) {
				targetFile = (File) extra;
			}
			deleteAndroid11Mode = intent.getBooleanExtra("delete_android_11", false);
		}

		if (deleteAndroid11Mode) {
			setContentView(R.layout.android11_delete_file_act);
		} else {
			setContentView(R.layout.lollipop_file_act);
		}

		okButton = (Button) findViewById(R.id.okBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		infoTextView = (TextView) findViewById(R.id.infoTv);
		if (!deleteAndroid11Mode) {
			// The explanation text is filled in after 100 ms and skipped if the activity is
			// already finishing. If looking up the volume label or SD path fails, the error is
			// logged and the layout's own text stays.
			infoTextView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isFinishing()) {
						return;
					}
					try {


						String sdCardRootLabel = ExternalStorage.getRemovableVolumeLabel(LollipopFileActivity.this);
						String sdPath = ExternalStorage.getExternalSdPath(LollipopFileActivity.this);
						// The format string receives the volume label as its first argument and
						// the SD path as its second.
						String message = String.format(getString(R.string.lollipop_file_permsion_info), sdCardRootLabel, sdPath);
						infoTextView.setText(message);
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
			}, 100);
		}
	}

	private Button okButton, cancelButton;
	private TextView infoTextView;
	private boolean deleteAndroid11Mode;

	/**
	 * The file the permission is wanted for; its location decides whether the SD root or the
	 * primary root is preset.
	 */
	private File targetFile;
	/**
	 * Limits automatic re-requests after a cancel to one per OK tap.
	 */
	private int retryCount = 0;
	/**
	 * Once true, requestFolderAccess skips the volume access intent and goes straight to the tree
	 * picker.
	 */
	private boolean userDenied = false;

	/**
	 * Set by requestFolderAccess and read in onActivityResult; nothing in this class clears these
	 * flags once they are true.
	 */
	private boolean sdCardRootFound = false;
	private boolean primaryRootFound = false;

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Backing out in delete mode records the refusal in the same preference the cancel button
		// writes.
		if (deleteAndroid11Mode) {
			AppPrefs.putBooleanPref(this, "deny_allow_perm_delete_android11", true);
		}
	}

	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public void onClick(View v) {
		if (v == okButton) {
			// Resetting both values lets a fresh OK tap try the volume access intent again and
			// allow one more retry.
			userDenied = false;
			retryCount = 0;
			requestFolderAccess();
		} else if (v == cancelButton) {
			if (deleteAndroid11Mode) {
				AppPrefs.putBooleanPref(this, "deny_allow_perm_delete_android11", true);
			}

			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private void requestFolderAccess() {
		try {


			// Scoped directory access request for the SD card volume
			if (DocumentFileUtils.isAtLeastNougat() && !userDenied) {
				try {
					String sdCardPath = ExternalStorage.getExternalSdPath(this);
					StorageManager storageManager = (StorageManager) getSystemService(STORAGE_SERVICE);
					StorageVolume storageVolume = storageManager.getStorageVolume(new File(sdCardPath));
					// createAccessIntent is looked up by reflection and called with a null
					// directory, which asks for the whole volume. A missing path, a missing volume
					// or a missing method throws, and the code falls through to the tree picker.
					Method createAccessIntentMethod = storageVolume.getClass().getMethod("createAccessIntent", String.class);
					Intent intent = (Intent) createAccessIntentMethod.invoke(storageVolume, (Object) null);
					// The result arrives in onActivityResult under code 43, the same code the tree
					// picker uses.
					startActivityForResult(intent, 43);
					return;
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}


			Uri uri = null;

			// sdcard mode (or not sdcard - internal storage - mode)
			if (DocumentFileUtils.isAtLeastOreo()) {

				try {
					if (targetFile != null && ExternalStorage.isInExternalSd(this, targetFile.getAbsolutePath())) {

						String volumeStorageId = ExternalStorage.getRemovableVolumeUuid(this);
						if (StringUtils.isNotEmpty(volumeStorageId)) {
							Uri volOnly = DocumentsContract.buildRootsUri("com.android.externalstorage.documents");
							uri = volOnly.buildUpon().appendPath(volumeStorageId).build();
							sdCardRootFound = true;
						}
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}


				// internal storage mode
				try {
					// If delete permission is not available, no primary preset is built, and uri
					// keeps whatever the SD branch set.
					if (!DocumentFileUtils.isDeletePermissionAvailable()) {
						// do nothing
					} else if (!sdCardRootFound && !primaryRootFound && targetFile != null && targetFile.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
						String volumeStorageId = ExternalStorage.getPrimaryStorageId();
						if (StringUtils.isNotEmpty(volumeStorageId)) {
							Uri volOnly = DocumentsContract.buildRootsUri("com.android.externalstorage.documents");
							uri = volOnly.buildUpon().appendPath(volumeStorageId).build();
							primaryRootFound = true;
						}
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}

			try {
				// The picker is limited to local storage and asks for persistable read and write
				// grants. The initial URI is added only when a root was found on Oreo or later.
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				if (DocumentFileUtils.isAtLeastOreo() && uri != null) {
					intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
				}
				startActivityForResult(intent, 43);
			} catch (Exception e) {
				// If the full intent cannot be started, a bare tree intent is sent under code 42.
				// Its result is persisted and probed, but it skips the primary and SD root checks.
				AppLog.logThrowable(e);

				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
				startActivityForResult(intent, 42);
			}

		} catch (Exception e) {
			// Any other failure shows the exception message, if there is one, and closes the
			// activity.
			AppLog.logThrowable(e);
			if (StringUtils.isNotEmpty(e.getMessage())) {
				Toasts.showToastDuration(LollipopFileActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
			}
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);

		if (requestCode == 42 || requestCode == 43) {
			if (resultCode == Activity.RESULT_OK) {

				if (resultData != null && resultData.getData() != null) {
					DocumentFile rootTree = DocumentFile.fromTreeUri(this, resultData.getData());
					if (rootTree != null) {
						// clear cache...
						if (!primaryRootFound) {
							AppPrefs.putStringPref(LollipopFileActivity.this, "doc_tree_uri", "");
							DocumentFileUtils.treeUriCache = "";
						}

						// get read, write permission
						ContentResolver resolver = getContentResolver();
						Method takePersistableUriPermissionMethod = null;
						try {
							// The grant is taken by reflection with read and write flags. If that
							// throws, the error is logged, nothing is stored, and the activity
							// still finishes.
							takePersistableUriPermissionMethod = resolver.getClass().getMethod("takePersistableUriPermission", Uri.class, int.class);
							takePersistableUriPermissionMethod.invoke(resolver, resultData.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

							if (requestCode == 43) {
								String id = UriUtils.getDocumentId(resultData.getData());
								// A tree document id starting with "primary" means internal
								// storage was picked. The success toast appears only if that root
								// had been preset.
								if (id.startsWith("primary")) {
									// internal storage mode
									if (primaryRootFound) {
										Toasts.showResToastDuration(LollipopFileActivity.this, R.string.lollipop_write_access_granted, Toast.LENGTH_LONG);
									}
								} else {
									// sdcard mode
									if (sdCardRootFound) {
										String volumeStorageId = ExternalStorage.getRemovableVolumeUuid(this);

										// The picked path must end with "tree/<uuid>:", which is
										// the volume root itself. For example, picking
										// ABCD-1234:DCIM gives a path ending in
										// "tree/ABCD-1234:DCIM", so a fail toast is shown and the
										// activity closes without storing anything.
										if (StringUtils.isNotEmpty(volumeStorageId) && resultData.getData().getPath() != null && !resultData.getData().getPath().endsWith("tree/" + volumeStorageId + ":")) {
											String sdCardRootLabel = ExternalStorage.getRemovableVolumeLabel(LollipopFileActivity.this);
											String message = "Fail!";
											message += String.format("\nPlease select again %s", StringUtils.isNotEmpty(sdCardRootLabel) ? "\"" + sdCardRootLabel + "\"" : "it");
											Toasts.showToastDuration(LollipopFileActivity.this, message, Toast.LENGTH_LONG);

											finish();
											return;
										}
									}

									// This toast also appears when no SD root had been preset,
									// because no path check runs in that case.
									Toasts.showResToastDuration(LollipopFileActivity.this, R.string.lollipop_write_access_granted, Toast.LENGTH_LONG);
								}
							}

							// Check is it enabled write mode
							if (!primaryRootFound && rootTree.isDirectory()) {
								// The write probe uses a unique name such as "__<millis>__.tmp".
								// It is skipped when the primary root was preset.
								DocumentFile newFile = rootTree.createFile("text/plain", "__" + System.currentTimeMillis() + "__.tmp");
								if (newFile != null && newFile.exists() && newFile.isFile()) {

									Uri createdFileUri = newFile.getUri();
									String docId = Uri.decode(createdFileUri.toString());
									String realPath = createdFileUri.getPath();
									// The decoded URI string must contain a colon after its first
									// character, and the text before the last colon must be
									// non-empty, before the SD check runs.
									int index = docId.lastIndexOf(':');
									if (index > 0) {
										String sdRootDocId = docId.substring(0, index);
										if (!TextUtils.isEmpty(sdRootDocId)) {

											// Checking supported cards.
											String sdCardPath = ExternalStorage.getExternalSdPath(this);
											File targetSdFile = new File(sdCardPath);
											// treeUriCache holds the new tree while
											// canCreateInDirectory checks the SD path. It is kept
											// and written to preferences only if that check
											// passes; otherwise it is emptied.
											DocumentFileUtils.treeUriCache = resultData.getData().toString();


											// Keep the tree uri only if a file can actually be written there
											if (DocumentFileUtils.canCreateInDirectory(LollipopFileActivity.this, targetSdFile)) {
												AppPrefs.putStringPref(LollipopFileActivity.this, "doc_tree_uri", resultData.getData().toString());
												DocumentFileUtils.treeUriCache = resultData.getData().toString();
											} else {
												DocumentFileUtils.treeUriCache = "";
											}
										}
									}
									// The probe file is deleted whether or not the tree was kept.
									newFile.delete();
								}
							}

						} catch (Exception e) {
							AppLog.logThrowable(e);
						}
					}
				}
				// Any OK result closes the activity, whether or not a tree URI was stored.
				finish();

			} else if (resultCode == Activity.RESULT_CANCELED) {

				// A cancel on code 43 sets userDenied, so the single automatic retry opens the
				// tree picker directly. The toast appears on every such cancel, while a cancel on
				// code 42 leaves the activity open.
				if (requestCode == 43) {
					userDenied = true;
					if (retryCount == 0) {
						retryCount += 1;
						requestFolderAccess();
					}
					Toasts.showResToastDuration(LollipopFileActivity.this, R.string.lollipop_please_write_access_grant, Toast.LENGTH_LONG);
				}
			}

		}
	}
}
