/*
 * Shows a dialog that lists files, each with a checkbox and a proposed new name, and renames the
 * checked ones in the background. The create method wraps the files as RenameItem objects and
 * parks them in pendingFiles; show() then runs onCreate, which hands that list to the adapter, and
 * from then on the extension buttons and RenameTask all read and write the same adapter list. The
 * OK button asks for confirmation and starts a RenameTask, which checks every target name before
 * renaming any file and then reports through resultCallback. The callback gets null when the
 * dialog is abandoned and Boolean.TRUE after a full success. A media broadcast receiver closes the
 * dialog if storage goes away; releaseResources unregisters it and stops the task.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import callback.ResultCallback;
import app.dialog.DialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;

public class BatchFileRenameDialog extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, android.view.View.OnClickListener {
	/**
	 * Tag for the debug log line written when a media broadcast arrives.
	 */
	private final String logTag = "BatchFileRenameDialog";

	/**
	 * Set only at the end of onCreate, so a cancel that arrives before the views exist does not
	 * report to the callback.
	 */
	private boolean initialized = false;

	/**
	 * Task started by the last OK confirmation; a new confirmation stops the old one before
	 * replacing it.
	 */
	private RenameTask renameTask;

	private long timestamp = 0;

	private Button okButton;
	private Button cancelButton;
	private Button addExtButton;
	private Button delExtButton;
	private Button changeExtButton;

	private ListView listView;
	private ItemAdapter adapter;

	/**
	 * Holds the RenameItem list from create until onCreate passes it to the adapter, and is null
	 * afterwards.
	 */
	private ArrayList pendingFiles;

	private LayoutInflater inflater;

	/**
	 * Set by releaseResources; onPostExecute checks it so a task that finishes after the dialog
	 * was released neither toasts nor calls back.
	 */
	private AtomicBoolean dismissed = new AtomicBoolean(false);

	private MediaReceiver mediaReceiver;

	private Context context;
	private ResultCallback resultCallback;


	public BatchFileRenameDialog(Context context, ResultCallback resultCallback) {
		super(context);
		this.context = context;
		this.resultCallback = resultCallback;
		dismissed.set(false);
	}

	/**
	 * Can run twice, from onCancel and then onStop, so the task and receiver are nulled after use
	 * and the second call skips them instead of unregistering again.
	 */
	private void releaseResources() {
		dismissed.set(true);
		if (renameTask != null) {
			renameTask.stopTask();
			renameTask = null;
		}
		if (mediaReceiver != null) {
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}

	/**
	 * Edits the proposed names of checked rows only. It starts from newName, or from the current
	 * name if newName is empty. With add set it appends the entered extension; otherwise it
	 * replaces the text after the last dot.
	 */
	private void showExtensionDialog(final String title, String ext, final boolean add) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory.inflate(R.layout.dialog_extension_input, null);
		TextView msgTv = (TextView) textEntryView.findViewById(R.id.tv_description);
		final AppCompatEditText extEt = (AppCompatEditText) textEntryView.findViewById(R.id.et_extension);

		msgTv.setText(context.getString(R.string.input_file_extension) + "\n(" + context.getString(R.string.except_dot) + ")");
		extEt.setText(ext);
		// Selects the prefilled text so typing replaces it; callers here pass an empty string, so
		// nothing is selected.
		if (ext.length() > 0) {
			extEt.setSelection(0, ext.length());
		}

		AlertDialog.Builder alert = new RoundCornerAlertDialogBuilder(context);
		alert.setTitle(title);
		alert.setView(textEntryView);
		/**
		 * Positive button event
		 */
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The same listener is also set on the negative button, so this check makes Cancel
				// close the box without changing anything.
				if (whichButton == Dialog.BUTTON_POSITIVE) {
					try {
						String extension = extEt.getText().toString();
						if (extension == null || extension.length() == 0) {
							Toasts.showToastDuration(context, context.getString(R.string.msg_input_file_extension), Toast.LENGTH_SHORT);
						} else {
							// Appending is not conditional on an existing extension: "photo" with
							// "txt" becomes "photo.txt", and "a.jpg" becomes "a.jpg.txt".
							if (add) {
								for (int i = 0; i < adapter.getCount(); i++) {
									RenameItem item = adapter.getItem(i);
									if (item != null && item.checked) {
										String name = item.newName;
										if (name == null || name.length() == 0) {
											name = item.name;
										}
										item.newName = name + "." + extension;
									}
								}
								adapter.notifyDataSetChanged();
							} else {
								for (int i = 0; i < adapter.getCount(); i++) {
									RenameItem item = adapter.getItem(i);
									if (item != null && item.checked) {
										String name = item.newName;
										if (name == null || name.length() == 0) {
											name = item.name;
										}

										int pos = name.lastIndexOf('.');
										// "a.jpg" with "png" becomes "a.png". A name with no dot,
										// such as "readme", or one ending in a dot, such as "a.",
										// is left as it is.
										if (pos >= 0 && pos < name.length() - 1) {
											name = name.substring(0, pos) + "." + extension;
										}
										// Even an unchanged name is written back, so the row shows
										// a proposed name equal to the current one; RenameTask
										// skips rows where the two are equal.
										item.newName = name;
									}
								}
								adapter.notifyDataSetChanged();
							}
						}
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
			}
		};
		alert.setPositiveButton(R.string.ok, positiveListener);
		alert.setNegativeButton(R.string.cancel, positiveListener);
		/**
		 * cancel event
		 */
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});

		// Picks a different info icon variant when a light theme is active.
		int infoIcon = DialogHelper.getInfoIcon(0);
		if (ThemeUtils.isLightTheme(context)) {
			infoIcon = DialogHelper.getInfoIcon(2);
		}
		alert.setIcon(infoIcon);
		alert.setCancelable(true);
		alert.create().show();
	}

	/**
	 * create a new dialog for rename files.
	 */
	public static BatchFileRenameDialog create(Context context, String title, ArrayList files,
																																ResultCallback callback) {
		// The files list is cast element by element, so every element must be a File. RenameItem
		// is an inner class and needs the dialog instance to be built.
		ArrayList renameItemList = new ArrayList();
		BatchFileRenameDialog dialog = new BatchFileRenameDialog(context, callback);
		// Window features must be requested before content is set, which is why this comes before
		// show() triggers onCreate.
		dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		for (int i = 0; i < files.size(); i++) {
			BatchFileRenameDialog.RenameItem renameItem = dialog.new RenameItem((File) files.get(i));
			renameItemList.add(renameItem);
		}

		dialog.pendingFiles = renameItemList;
		dialog.setTitle(title);
		// Showing the dialog runs onCreate, which uses pendingFiles, so the field is filled first.
		dialog.show();
		return dialog;
	}

	/**
	 * Reached when the dialog is cancelled, for example with the back button. It reports null and
	 * then frees the task and receiver.
	 */
	public void onCancel(DialogInterface dialog) {
		if (initialized) {
			resultCallback.run(null);
		}
		releaseResources();
	}

	public void onClick(View v) {
		// OK asks for confirmation first; a yes stops any running task and starts a fresh one over
		// the current adapter state.
		if (okButton == v) {
			String title = context.getString(R.string.confirm);
			String msg = context.getString(R.string.msg_do_you_apply);
			DialogHelper.showYesNoDialog(context, title, msg, new ResultCallback() {
				
				@Override
				public void run(Object result) {
					confirmApply((Boolean) result);
				}

				public void confirmApply(Boolean applied) {
					if (applied) {
						if (renameTask != null) {
							renameTask.stopTask();
						}
						renameTask = new RenameTask();
						renameTask.startTask(new Void[] { null });
					}
				}
				
			});
		} else if (cancelButton == v) {
			// dismiss() does not trigger the cancel listener, so the null result is reported here,
			// and onStop frees the resources.
			resultCallback.run(null);
			dismiss();
		} else if (addExtButton == v) {
			// add extension
			String title = context.getString(R.string.add_file_extension);
			showExtensionDialog(title, "", true);

		} else if (changeExtButton == v) {
			// edit extension
			String title = context.getString(R.string.edit_file_extension);
			showExtensionDialog(title, "", false);

		} else if (delExtButton == v) {
			// delete extension
			String title = context.getString(R.string.del_file_extension);
			String msg = context.getString(R.string.msg_do_you_del_ext);
			DialogHelper.showYesNoDialog(context, title, msg, new ResultCallback() {
				
				@Override
				public void run(Object result) {
					confirmDelete((Boolean) result);
				}
				
				public void confirmDelete(Boolean applied) {
					if (applied) {
						try {
							for (int i = 0; i < adapter.getCount(); i++) {
								RenameItem item = adapter.getItem(i);
								if (item != null && item.checked) {
									String name = item.newName;
									if (name == null || name.length() == 0) {
										name = item.name;
									}
									// Removes everything from the last dot on: "a.tar.gz" becomes
									// "a.tar", "a." becomes "a", and a name without a dot stays
									// the same. ".cfg" becomes empty, and RenameTask ignores rows
									// with an empty newName.
									int pos = name.lastIndexOf('.');
									if (pos >= 0 && pos < name.length()) {
										name = name.substring(0, pos);
									}
									item.newName = name;
								}
							}
							adapter.notifyDataSetChanged();
						} catch (Exception e) {
							AppLog.logThrowable(e);
						}
					}
				}
				
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.batch_file_rename_dialog);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		mediaReceiver = new MediaReceiver();
		
		// From TIRAMISU on, registerReceiver takes an explicit export flag; earlier API levels use
		// the two-argument form.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(mediaReceiver, mediaReceiver.createIntentFilter());
		} else {
			context.registerReceiver(mediaReceiver, mediaReceiver.createIntentFilter(), Context.RECEIVER_EXPORTED);
		}

		listView = (ListView) findViewById(R.id.listview);
		okButton = (Button) findViewById(R.id.okBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		addExtButton = (Button) findViewById(R.id.addExtBtn);
		delExtButton = (Button) findViewById(R.id.delExtBtn);
		changeExtButton = (Button) findViewById(R.id.changeExtBtn);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		addExtButton.setOnClickListener(this);
		delExtButton.setOnClickListener(this);
		changeExtButton.setOnClickListener(this);

		// setItems keeps the list reference itself, so the adapter keeps the items after
		// pendingFiles is cleared below.
		adapter = new ItemAdapter();
		adapter.setItems(pendingFiles);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);

		// Routes back-button cancels to onCancel, which reports null and releases resources;
		// outside touches are blocked.
		setOnCancelListener(this);
		setCanceledOnTouchOutside(false);

		// Inflater used by ItemAdapter.getView. It is assigned here, before the list lays out any
		// rows.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		initialized = true;

		pendingFiles = null;
	}

	@Override
	protected void onStop() {
		// Frees the receiver and task whenever the dialog stops, including after dismiss() from
		// Cancel, a success or a media event.
		releaseResources();
		super.onStop();
	}

	/**
	 * Caches the row views in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		CheckBox checkBox;
		TextView currentTv, newTv;
		View divider;
	}

	/**
	 * Clicking a row toggles its checked flag and redraws. Clicking the checkbox itself copies its
	 * new state into the item without a redraw, because the box already shows that state.
	 */
	class ItemAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, android.view.View.OnClickListener {
		private List items;

		/**
		 * Divider drawable chosen by theme: the dark shadow on light themes and the light one
		 * otherwise.
		 */
		private int backgroundRes = 0;
		
		public ItemAdapter() {
			if (ThemeUtils.isLightTheme(context)) {
				backgroundRes = R.drawable.shadow_black;
			} else {
				backgroundRes = R.drawable.shadow_black_light;
			}
		}

		/**
		 * Returns null outside the list's range, and callers check for it.
		 */
		public RenameItem getItem(int position) {
			if (position >= 0 && position < items.size()) {
				return (RenameItem)items.get(position);
			}
			return null;
		}

		public void setItems(List items) {
			this.items = items;
			notifyDataSetChanged();
		}

		public int getCount() {
			return (items == null) ? 0 : items.size();
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = null;
			ViewHolder holder = null;
			if (convertView == null) {
				itemView = (LinearLayout) inflater.inflate(R.layout.batch_file_rename_item, parent, false);
				holder = new ViewHolder();
				holder.checkBox = (CheckBox) itemView.findViewById(R.id.checkerCk);
				holder.currentTv = (TextView) itemView.findViewById(R.id.currentTv);
				holder.newTv = (TextView) itemView.findViewById(R.id.newTv);
				holder.divider = itemView.findViewById(R.id.dividerView);
				itemView.setTag(holder);
			} else {
				itemView = (LinearLayout) convertView;
				holder = (ViewHolder) itemView.getTag();
			}

			// The background is set only on newly inflated rows; recycled rows keep the background
			// they already have.
			if (convertView == null && backgroundRes != 0) {
				holder.divider.setBackgroundResource(backgroundRes);
			}

			RenameItem item = getItem(position);
			if (item != null) {
				holder.checkBox.setChecked(item.checked);
				holder.currentTv.setText(item.name);
				holder.newTv.setText(item.newName);
				holder.currentTv.setSelected(true);
				holder.newTv.setSelected(true);
				// The position tag tells onClick which item a checkbox belongs to; the tag is
				// refreshed on every bind because rows are recycled.
				holder.checkBox.setTag(Integer.valueOf(position));
				holder.checkBox.setOnClickListener(this);
			}
			return itemView;
		}

		public void onClick(View v) {
			if (v instanceof CheckBox) {
				Integer pos = (Integer) v.getTag();
				if (pos != null) {
					RenameItem item = getItem(pos.intValue());
					if (item != null) {
						item.checked = ((CheckBox) v).isChecked();
					}
				}
			}
		}

		public void onItemClick(AdapterView parent, View view, int position, long id) {
			RenameItem item = getItem(position);
			if (item != null) {
				item.checked = !item.checked;
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * One row of the list. An empty newName means no rename is wanted for that file.
	 */
	public class RenameItem {
		public File file;
		public String name;
		public String newName;
		public boolean checked;

		public RenameItem(File file) {
			this.file = file;
			name = file.getName();
			newName = "";
			// Every file starts checked, so the extension buttons and OK act on all rows until the
			// user unchecks some.
			checked = true;
		}
	}

	/**
	 * onPreExecute shows a horizontal progress dialog. doInBackground first checks every target
	 * name and renames only if none clash, publishing a count after each file. onPostExecute then
	 * either toasts an error or dismisses the dialog with a TRUE result.
	 */
	class RenameTask extends CommonTask<Void, Integer, Void> {
		/**
		 * This task's own stop flag, set by stopTask; the background loops test it between files.
		 */
		private boolean cancelled = false;
		private boolean failed = false;
		private String errorMessage = "";
		private ProgressDialog progressDialog;

		public RenameTask() {
		}

		private void dismissProgress() {
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}

		/**
		 * Any earlier progress dialog is dismissed first so only one is shown.
		 */
		private void showProgress() {
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = ProgressDialogs.createProgressDialog(context);
				progressDialog.setMessage(context.getString(R.string.msg_wait_a_moment));
				progressDialog.setIndeterminate(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(100);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						try {
							stopTask();
						} catch (Exception e) {
							AppLog.logThrowable(e);
						}
					}
				});
				progressDialog.show();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}

		/**
		 * update progress
		 * 
		 * @param args
		 *          (number of renamed files)
		 */
		@Override
		protected void onProgressUpdate(final Integer... args) {
			super.onProgressUpdate(args);
			if (args != null) {
				try {
					if (args.length == 1) {
						// The single argument is the number of files renamed so far, measured
						// against the maximum set from the main thread.
						progressDialog.setProgress(args[0]);
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dismissProgress();
			showProgress();
		}

		/**
		 * cancel(false) does not interrupt the worker, so a rename already in progress completes
		 * and the loops stop at the next check of cancelled.
		 */
		public void stopTask() {
			if (!cancelled) {
				cancel(false);
				cancelled = true;
				dismissProgress();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (cancelled) {
					return null;
				}

				boolean duplicate = false;
				boolean exist = false;
				String existName = "";

				Set targetNameSet = new TreeSet();
				final List targetFileList = new ArrayList();
				for (int i = 0; i < adapter.getCount() && !cancelled; i++) {
					RenameItem item = adapter.getItem(i);
					if (!item.checked)
						continue;
					if (item.newName != null && item.newName.length() > 0) {
						if (!item.name.equals(item.newName)) {
							if (targetNameSet.contains(item.newName)) {
								duplicate = true;
								break;
							} else {
								File srcFile = item.file;
								File targetFile = new File(srcFile.getParent(), item.newName);
								boolean existFile = targetFile.exists();
								if (existFile && !FileUtils2.isSameFile(srcFile, targetFile)) {
									exist = true;
									existName = targetFile.getName(); // Same name file already
																										// exists.
									break;
								}

								targetNameSet.add(item.newName);

								targetFileList.add(item);
							}
						}
					}
				}

				if (cancelled) {
					return null;
				}

				if (!duplicate && !exist) {
					final int total = targetFileList.size();
					// The worker thread does not touch the dialog directly; the maximum is posted
					// to the main handler. With three files, the maximum is 3 and progress goes 1,
					// 2, 3.
					ImageViewerApp.instance.mainHandler.post(new Runnable() {
						public void run() {
							try {
								progressDialog.setMax(total);
							} catch (Exception e) {
								AppLog.logThrowable(e);
							}
						}
					});
					for (int i = 0; i < targetFileList.size() && !cancelled; i++) {
						RenameItem item = (RenameItem) targetFileList.get(i);
						File srcFile = item.file;
						File targetFile = new File(srcFile.getParent(), item.newName);
						// If this throws, the loop ends and the catch below sets failed and the
						// message; files renamed before that keep their new names.
						FileUtils.renameFileNotifyOrThrow(context, srcFile, targetFile, true);
						publishProgress(i + 1);
					}

					if (cancelled) {
						return null;
					}
					targetNameSet.clear();
					targetFileList.clear();
				} else {
					// A failed check sets an error message but renames nothing, and the dialog
					// stays open so the names can be edited.
					failed = true;
					if (duplicate) {
						errorMessage = context.getString(R.string.msg_exist_duplicate_name);
					} else {
						// Same name file already exists.
						errorMessage = String.format(context.getString(R.string.msg_exist_filename), existName);
					}
					targetNameSet.clear();
					targetFileList.clear();
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
				failed = true;
				// getMessage can be null; onPostExecute shows a toast only for a non-empty
				// message.
				errorMessage = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The progress dialog is always closed. Results are reported only if the task was not
			// stopped and the dialog has not been released.
			dismissProgress();
			if (!isCancelled() && !cancelled) {
				if (dismissed.get()) {
					return;
				}
				if (failed) {
					if (!TextUtils.isEmpty(errorMessage)) {
						Toasts.showToastDuration(context, errorMessage, Toast.LENGTH_LONG);
					}
				} else {
					dismiss();
					resultCallback.run(Boolean.TRUE);
				}
			}
		}

	}

	/**
	 * Closes the dialog with a null result when storage is ejected, removed, unmounted or shared
	 * while the dialog is showing, unless the owning Activity is already finishing.
	 */
	private class MediaReceiver extends BroadcastReceiver {
		public IntentFilter createIntentFilter() {
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			iFilter.addAction(Intent.ACTION_MEDIA_SHARED);
			// Media broadcasts carry a file URI, and a filter without a data scheme would not
			// match them.
			iFilter.addDataScheme("file");
			return iFilter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.logDebug(logTag, "Received MEDIA event: " + intent);
			if (BatchFileRenameDialog.this.isShowing()) {
				if (BatchFileRenameDialog.this.context != null && BatchFileRenameDialog.this.context instanceof Activity) {
					if (((Activity) BatchFileRenameDialog.this.context).isFinishing()) {
						return;
					}
				}
				resultCallback.run(null);
				try {
					BatchFileRenameDialog.this.dismiss();
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		}
	}

}
