/*
 * Shows a delete confirmation dialog that lists the chosen files and folders with their sizes and
 * counts, offers an optional trash-can checkbox, and reports the user's choice through BiCallback.
 * setFiles must run before showConfirmDialog, because the trash-can check, ScanTask and the size
 * workers all read the files and folders lists it fills. showConfirmDialog binds the views, shows
 * the dialog and starts ScanTask. ScanTask builds the row list, then splits the folders among up
 * to three FolderSizeThread workers and starts a MediaScanThread. Workers report through
 * updateFolderProgress, onFolderRead and scheduleIncludeMedia, which post messages to
 * ProgressHandler so that view changes run on the handler's thread. release sets destroyed, and
 * the handler and workers check that flag to stop.
 */
package app.delete;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

import callback.BiCallback;
import app.dialog.DialogHelper;
import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;
import app.otg.OtgFileUtils;
import app.otg.SafFile;
import app.settings.AppPrefs;

public class DeleteConfirmDialog {
	private static final String TAG = "b";

	private ScanTask scanTask;
	private FileListAdapter adapter;
	private AlertDialog dialog;
	private TextView totalSizeTv;
	private ProgressBar totalSizeProgress;
	private TextView includeMediaTv;
	private TextView warnTv;
	private Context context;
	private BiCallback callback;
	private ViewSwitcher contentSwitcher;
	private ProgressBar loadingBar;
	private ListView deleteList;
	/**
	 * Row model for the list: index 0 is an empty-named header entry, and any later empty-named
	 * entry is the divider between the folder rows and the file rows.
	 */
	private ArrayList<FileEntry> items;
	/**
	 * Maps each listed entry's absolute path to its row, so size workers can update the row for a
	 * folder they were given.
	 */
	private Hashtable<String, FileEntry> itemMap;
	/**
	 * Holds only plain file sizes summed by ScanTask; folder sizes are added later by
	 * updateTotalSize, which recomputes the total from all rows.
	 */
	private long totalSize = 0;
	private LayoutInflater inflater;
	private CheckBox useTrashCanChk;
	private TextView useTrashCanTv;
	private ImageView useTrashCanIv;
	private ViewGroup useTrashCanLayout;
	private String deleteTitle;
	private ProgressHandler handler;
	private MediaScanThread folderLoader;
	/**
	 * Three slots matching the three-way folder split in onPostExecute; a slot stays null when its
	 * share of folders is empty.
	 */
	private FolderSizeThread[] sizeThreads;
	private ViewSwitcher trashCanSwitcher;
	private boolean lightTheme = false;
	/**
	 * Set by release and polled by ProgressHandler, updateTotalSize and
	 * FolderSizeThread.shouldStop, so late updates are dropped once the dialog is gone.
	 */
	private boolean destroyed;
	/**
	 * Decided in setFiles from the first selected path only.
	 */
	private boolean trashCanSupported = true;

	private ArrayList<File> files;
	private ArrayList<File> folders;
	private boolean showTrashOption = true;

	static class ViewHolder {
		public TextView nameTv;
		public TextView typeTv;
		public TextView lengthTv;
		public TextView fileCountTv;
		public TextView folderCountTv;
	}

	/**
	 * One list row; the no-argument constructor makes the header or divider marker, which is
	 * recognised by its empty name.
	 */
	class FileEntry {
		String name;
		String path;
		long size;
		int fileCount;
		int folderCount;
		boolean isFolder;

		public FileEntry() {
			name = "";
			path = "";
			size = 0;
			fileCount = 0;
			folderCount = 0;
			isFolder = false;
		}

		public void setCounts(long size, int fileCount, int folderCount) {
			this.size = size;
			this.fileCount = fileCount;
			this.folderCount = folderCount;
		}

		public FileEntry(File f) {
			this.name = f.getName();
			this.path = f.getAbsolutePath();
			this.isFolder = f.isDirectory();
			// Folders start at -1 so the adapter shows the calculating text and updateTotalSize
			// skips them until a worker stores a real size.
			if (f.isDirectory())
				size = -1L;
			else
				size = f.length();
			fileCount = 0;
			folderCount = 0;
		}
	}

	public DeleteConfirmDialog(final Context context, BiCallback callback) {
		this.context = context;
		this.callback = callback;
		this.destroyed = false;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = new ArrayList<FileEntry>();
		this.itemMap = new Hashtable<String, DeleteConfirmDialog.FileEntry>();
		this.handler = new ProgressHandler(this);
		// Must match the three target lists built in ScanTask.onPostExecute.
		this.sizeThreads = new FolderSizeThread[3];
	}

	public DeleteConfirmDialog(Context context, boolean showTrashOption, BiCallback callback) {
		this(context, callback);
		this.showTrashOption = showTrashOption;
	}

	/**
	 * Must run before updateWarningMessage and ScanTask, since both write to the views found here.
	 */
	private void bindViews(View v) {
		this.totalSizeTv = (TextView) v.findViewById(R.id.totalSizeTv);
		this.totalSizeProgress = (ProgressBar) v.findViewById(R.id.totalSizeProgress);
		this.warnTv = (TextView) v.findViewById(R.id.warnMessageTv);
		this.includeMediaTv = (TextView) v.findViewById(R.id.includeMediaFileTv);
		this.contentSwitcher = (ViewSwitcher) v.findViewById(R.id.viewSwitcher);
		this.loadingBar = (ProgressBar) v.findViewById(R.id.loadingBar);
		this.deleteList = (ListView) v.findViewById(R.id.deleteList);
		this.useTrashCanLayout = (ViewGroup) v.findViewById(R.id.useTrashCanLayout);
		this.useTrashCanChk = (CheckBox) v.findViewById(R.id.useTrashCanChk);
		this.useTrashCanTv = (TextView) v.findViewById(R.id.useTrashCanTv);
		this.useTrashCanIv = (ImageView) v.findViewById(R.id.useTrashCanIv);
		this.trashCanSwitcher = (ViewSwitcher) v.findViewById(R.id.trashCanSwitcher);
		this.adapter = new FileListAdapter();
		this.deleteList.setAdapter(adapter);
		View dividerView = v.findViewById(R.id.dividerView);
		// The divider is only kept on Android M (API 23) and later.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			dividerView.setVisibility(View.GONE);
		}

		this.useTrashCanChk.setChecked(false);

	}

	/**
	 * Runs twice after a button press, once directly and once from the dismiss listener; on the
	 * second call the fields are already null and each block is skipped.
	 */
	private void release() {
		try {

			this.dialog = null;
			this.destroyed = true;

			// Drops queued updates; messages already being handled are still stopped by the
			// destroyed check in ProgressHandler.
			handler.removeMessages(ProgressHandler.UPDATE_PROGRESS);
			handler.removeMessages(ProgressHandler.DONE_HISTORY);
			handler.removeMessages(ProgressHandler.INCLUDE_MEDIA);

			if (scanTask != null) {
				scanTask.stopTask();
				scanTask = null;
			}

			if (itemMap != null) {
				itemMap.clear();
				itemMap = null;
			}

			if (files != null) {
				files.clear();
				files = null;
			}

			if (folders != null) {
				folders.clear();
				folders = null;
			}

			if (sizeThreads != null) {
				for (int i = 0; i < sizeThreads.length; ++i) {
					FolderSizeThread t = sizeThreads[i];
					if (t != null) {
						t.cancel();
					}
				}
				sizeThreads = null;
			}
			if (folderLoader != null) {
				folderLoader.cancel();
				folderLoader = null;
			}

		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Colours only the second string, from just after the newline to the end; the span is skipped
	 * when that string is empty, because then coloredEnd equals coloredStart.
	 */
	private void updateWarningMessage() {
		StringBuilder sb = new StringBuilder(context.getString(R.string.explorer_confirm_delete_msg) + "\n");
		int coloredStart = sb.length();
		sb.append(context.getString(R.string.explorer_cannot_recover_del_file));
		int coloredEnd = sb.length();

		SpannableStringBuilder sp = new SpannableStringBuilder(sb.toString());
		if (coloredStart > 0 && coloredEnd > coloredStart) {
			sp.setSpan(new ForegroundColorSpan(Color.parseColor("#00BFA5")), coloredStart, coloredEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		warnTv.setText(sp);

	}

	/**
	 * @return the context
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * hide the total size progress bar
	 */
	public void hideLoading() {
		this.totalSizeProgress.setVisibility(View.INVISIBLE);
	}

	/**
	 * @return the destroyed
	 */
	public boolean isDestroyed() {
		return destroyed;
	}

	/**
	 * schedule to include media files
	 */
	public void scheduleIncludeMedia(boolean mediaFound) {
		// Posts to the handler instead of touching the view, so it can be called from a worker
		// thread.
		if (mediaFound) {
			handler.sendEmptyMessage(ProgressHandler.INCLUDE_MEDIA);
		}
	}

	/**
	 * doInBackground fills items, itemMap and totalSize; onPostExecute updates the views and
	 * starts the size and media workers. Both check isStopRequested so a dismissed dialog starts
	 * no further work.
	 */
	class ScanTask extends CommonTask<Void, Void, Void> {
		boolean stopped = false;

		private boolean isStopRequested() {
			return stopped || isCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Child 1 is the loading view; onPostExecute switches back to child 0 once the rows
			// are ready.
			contentSwitcher.setDisplayedChild(1);
		}

		/**
		 * The stopped flag lets later checks in this task see the stop even when cancel(false)
		 * leaves running code uninterrupted.
		 */
		public void stopTask() {
			if (!stopped) {
				stopped = true;
				cancel(false);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			if (isStopRequested())
				return null;

			// Only the first file is tested; if it is unreadable and its path needs the document
			// API, each entry of files is turned into a SafFile and sorted by its directory flag.
			// Entries with no DocumentFile are dropped, and both lists are then replaced with the
			// results.
			if (files.size() > 0 && context != null) {
				if (!files.get(0).canRead()) {
					// check document API
					if (OtgFileUtils.needsDocumentApi(files.get(0).getAbsolutePath())) {
						ArrayList<File> newFiles = new ArrayList<File>();
						ArrayList<File> newFolders = new ArrayList<File>();

						for (File f : files) {
							DocumentFile df = OtgFileUtils.getDocumentFile(context, f, false, false, OtgFileUtils.OtgOperation.GET);
							if (df != null) {
								SafFile sf = new SafFile(context, df.getUri(), df.isDirectory(), df.getName());
								if (sf.isDirectory()) {
									newFolders.add(sf);
								} else {
									newFiles.add(sf);
								}
							}
						}

						files.clear();
						folders.clear();
						files.addAll(newFiles);
						folders.addAll(newFolders);
					}
				}
			}

			try {
				// Header row at index 0, which the adapter fills with column labels.
				items.add(new FileEntry());
				for (File f : folders) {
					FileEntry entry = new FileEntry(f);
					items.add(entry);
					itemMap.put(f.getAbsolutePath(), entry);
				}
				// A divider is added only when there is at least one folder row and one file.
				// Example: 2 folders and 3 files give header, 2 folders, divider, 3 files = 7
				// rows.
				if (items.size() > 1 && files.size() > 0) {
					items.add(new FileEntry());
				}
				for (File f : files) {
					FileEntry entry = new FileEntry(f);
					items.add(entry);
					itemMap.put(f.getAbsolutePath(), entry);
					// Only files are added here; each folder entry holds -1 at this point.
					totalSize += entry.size;
				}

				isStopRequested();

			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (isStopRequested())
					return;
				totalSizeTv.setText(Formatter.formatFileSize(context, totalSize));

				contentSwitcher.setDisplayedChild(0);
				loadingBar.setVisibility(View.INVISIBLE);

				deleteList.setAdapter(adapter);
				if (isStopRequested())
					return;

				// get folder size
				ArrayList<File> targetList1 = new ArrayList<File>();
				ArrayList<File> targetList2 = new ArrayList<File>();
				ArrayList<File> targetList3 = new ArrayList<File>();
				// Round-robin split. Example: 7 folders give indices 0,3,6 to list 1, 1,4 to list
				// 2 and 2,5 to list 3. With 2 folders, lists 1 and 2 get one each; with 1 folder,
				// only list 1 gets it.
				if (folders.size() >= 3) {
					for (int i = 0; i < folders.size(); ++i) {
						int mod = i % 3;
						if (mod == 0) {
							targetList1.add(folders.get(i));
						} else if (mod == 1) {
							targetList2.add(folders.get(i));
						} else if (mod == 2) {
							targetList3.add(folders.get(i));
						}
					}
				} else if (folders.size() > 1) {
					targetList1.add(folders.get(0));
					targetList2.add(folders.get(1));
				} else if (folders.size() == 1) {
					targetList1.add(folders.get(0));
				}

				if (isStopRequested())
					return;

				// With no folders no worker calls onFolderRead, so the size progress bar is hidden
				// here instead.
				if (folders.size() == 0) {
					totalSizeProgress.setVisibility(View.INVISIBLE);
				}

				// Starts a worker only for a non-empty list; the others keep their null slot,
				// which release skips.
				for (int i = 0; i < sizeThreads.length; ++i) {
					if (i == 0 && targetList1.size() > 0) {
						sizeThreads[i] = new FolderSizeThread(DeleteConfirmDialog.this, targetList1);
					} else if (i == 1 && targetList2.size() > 0) {
						sizeThreads[i] = new FolderSizeThread(DeleteConfirmDialog.this, targetList2);
					} else if (i == 2 && targetList3.size() > 0) {
						sizeThreads[i] = new FolderSizeThread(DeleteConfirmDialog.this, targetList3);
					}
					if (sizeThreads[i] != null) {
						sizeThreads[i].start();
					}
				}

				// start the media scan thread
				if (isStopRequested())
					return;
				// The scan path is the parent of the first folder, or else the parent of the first
				// file. Both lists are passed along with it.
				if (files.size() > 0 || folders.size() > 0) {
					String folderPath = "";
					if (folders.size() > 0) {
						folderPath = folders.get(0).getParentFile().getAbsolutePath();
					}
					if (TextUtils.isEmpty(folderPath) && files.size() > 0) {
						folderPath = files.get(0).getParentFile().getAbsolutePath();
					}

					folderLoader = new MediaScanThread(DeleteConfirmDialog.this, folderPath, files, folders);
					folderLoader.start();
				}

			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}
	}

	/**
	 * Holds the dialog weakly, so queued messages do not keep it alive. Every message is ignored
	 * once the owner is collected or destroyed.
	 */
	static class ProgressHandler extends Handler {

		public static final int UPDATE_PROGRESS = 1;
		public static final int DONE_HISTORY = 2;
		public static final int INCLUDE_MEDIA = 3;

		WeakReference ownerRef;

		public ProgressHandler(DeleteConfirmDialog dlg) {
			ownerRef = new WeakReference(dlg);
		}

		@Override
		public void handleMessage(Message msg) {
			if (ownerRef == null || ownerRef.get() == null || ((DeleteConfirmDialog) ownerRef.get()).isDestroyed())
				return;
			try {
				switch (msg.what) {
					case UPDATE_PROGRESS: {
						// Drops other queued refreshes so a burst of worker updates collapses into
						// one redraw, which is enough because updateTotalSize recomputes from all
						// rows.
						removeMessages(UPDATE_PROGRESS);
						((DeleteConfirmDialog) ownerRef.get()).updateTotalSize();
					}
					break;
					case DONE_HISTORY:
						((DeleteConfirmDialog) ownerRef.get()).hideLoading();
						break;
					case INCLUDE_MEDIA:
						((DeleteConfirmDialog) ownerRef.get()).showIncludeMediaTv();
						break;

				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}
	}

	/**
	 * show the include media file text view
	 */
	public void showIncludeMediaTv() {
		includeMediaTv.setVisibility(View.VISIBLE);
	}

	/**
	 * Called from size workers. Paths not in itemMap, such as nested subfolders reached during a
	 * walk, are ignored, so only the top-level folders that were listed get updated.
	 */
	public void updateFolderProgress(File folder, int fileCnt, int folderCnt, long size) {

		FileEntry entry = itemMap.get(folder.getAbsolutePath());
		if (entry != null) {
			entry.setCounts(size, fileCnt, folderCnt);
			handler.sendEmptyMessage(ProgressHandler.UPDATE_PROGRESS);
		}
	}

	/**
	 * Adds only positive sizes, so pending folders at -1 and the header and divider at 0 are
	 * skipped. Example: files of 100 and 200 bytes, one finished folder of 500 and one pending
	 * folder give 800.
	 */
	public void updateTotalSize() {
		if (destroyed)
			return;
		if (adapter != null) {
			try {
				long tempSize = 0;
				for (int i = 0; i < items.size(); ++i) {
					if (items.get(i).size > 0) {
						tempSize += items.get(i).size;
					}
				}
				totalSizeTv.setText(Formatter.formatFileSize(context, tempSize));
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}

		}
	}

	/**
	 * Counts finished top-level folders across all workers. When it reaches the number of folders,
	 * the size progress bar is hidden.
	 */
	private long mReadFolderCnt = 0;

	public void onFolderRead(File folder) {
		mReadFolderCnt += 1;
		AppLog.logDebug(TAG, "mReadFolderCnt=" + mReadFolderCnt);
		if (mReadFolderCnt >= folders.size()) {
			handler.sendEmptyMessage(ProgressHandler.DONE_HISTORY);
		}
	}

	/**
	 * set the target files and folders
	 * @param files
	 */
	public void setFiles(ArrayList<String> files) {
		this.files = new ArrayList<File>();
		this.folders = new ArrayList<File>();

		File firstFile = null;
		for (int i = 0; i < files.size(); ++i) {
			File f = new File(files.get(i));
			if (f.isDirectory()) {
				this.folders.add(f);
			} else {
				this.files.add(f);
			}

			if (i == 0) {
				firstFile = f;
			}
		}

		// check the 1st item to determine if the trash can is supportable.
		if (firstFile != null) {
			// Trash can is offered only when the first path is under primary external storage, is
			// not inside its .RecycleBin folder, and, when it has a parent, that parent is
			// writable.
			if (!(firstFile.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))) {
				// support only the primary external storage
				this.trashCanSupported = false;
			} else if (firstFile.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.RecycleBin")) {
				// don't support in trash can folder
				this.trashCanSupported = false;
			} else {
				if (firstFile.getParentFile() != null) {
					if (!firstFile.getParentFile().canWrite()) {
						// check the parent permission
						this.trashCanSupported = false;
					}
				}
			}
		}

	}

	/**
	 * Needs setFiles first. The order below is inflate, bind, create, show, then start the scan,
	 * so the loading view is visible while rows are built.
	 */
	public void showConfirmDialog() {

		this.deleteTitle = context.getString(R.string.explorer_confirm_delete);

		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(context);

		builder.setTitle(deleteTitle);
		View view;
		// The assignment records the theme for the adapter, which picks light or dark row layouts
		// from it.
		if (this.lightTheme = ThemeUtils.isLightTheme(context)) {
			builder.setIcon(DialogHelper.getInfoIcon(2));
			view = factory.inflate(R.layout.delete_file_confirm_dialog_light, null);
		} else {
			builder.setIcon(DialogHelper.getInfoIcon(0));
			view = factory.inflate(R.layout.delete_file_confirm_dialog, null);

		}

		builder.setView(view);

		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					boolean useTrashCan = false;
					// The checkbox is read only when the trash can is supported; otherwise the
					// callback always gets false.
					if (trashCanSupported) {
						useTrashCan = useTrashCanChk.isChecked();
					}
					// Dismissing also fires the dismiss listener, which calls release again.
					DeleteConfirmDialog.this.dialog.dismiss();
					release();
					if (callback != null) {
						// Delete reports (TRUE, useTrashCan) and Cancel reports (FALSE, FALSE).
						// Cancelling with back or outside touch only reaches the dismiss listener,
						// which calls release but not the callback.
						callback.onResult(Boolean.TRUE, useTrashCan);
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					DeleteConfirmDialog.this.dialog.dismiss();
					release();
					if (callback != null) {
						callback.onResult(Boolean.FALSE, Boolean.FALSE);
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		});
		builder.setCancelable(true);

		// The view was inflated above, so its children can be bound before create and show.
		bindViews(view);

		updateWarningMessage();

		dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				release();
			}
		});
		dialog.show();

		try {
			Button positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (positiveBtn != null) {
				positiveBtn.setTypeface(Typeface.DEFAULT_BOLD);
				positiveBtn.setPaintFlags(positiveBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			}

		} catch (Exception e) {
			AppLog.logThrowable(e);
		}

		// collect the file list and sizes in the background
		scanTask = new ScanTask();
		// Starting after show lets onPreExecute switch to the loading child of a visible dialog.
		scanTask.startTask(new Void[]{
			null
			});

		// When the option is hidden or unsupported, child 1 of trashCanSwitcher replaces the
		// checkbox; the toast appears only in the unsupported case.
		if (showTrashOption) {

			if (!trashCanSupported) {
				trashCanSwitcher.setDisplayedChild(1);
				Toasts.showResToastDuration(context, R.string.msg_doesnot_support_trash, Toast.LENGTH_LONG);
			} else {
				trashCanSwitcher.setDisplayedChild(0);
				// Starts from the saved preference. Each click saves the new state and shows the
				// recycle-bin notice when it is turned on.
				useTrashCanChk.setChecked(AppPrefs.getBooleanPref(context, "pref_use_recycle_bin"));
				useTrashCanChk.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AppPrefs.putBooleanPref(context, "pref_use_recycle_bin", useTrashCanChk.isChecked());
						if (useTrashCanChk.isChecked()) {
							new ui.RecycleBinNotice().show(context);
						}
					}
				});
			}
		} else {
			trashCanSwitcher.setDisplayedChild(1);
		}

	}

	/**
	 * file list adapter
	 */
	class FileListAdapter extends BaseAdapter {

		/**
		 * View types returned by getItemViewType; their count matches getViewTypeCount.
		 */
		final int typeItem = 0;
		final int typeDivider = 1;

		private final String fileLabel;
		private final String folderLabel;

		private final String nameLabel;
		private final String sizeLabel;
		private final String typeLabel;
		private final String fileCountLabel;
		private final String folderCountLabel;

		public FileListAdapter() {
			fileLabel = context.getString(R.string.file_info_file);
			folderLabel = context.getString(R.string.file_info_folder);

			nameLabel = context.getString(R.string.file_info_name);
			sizeLabel = context.getString(R.string.file_info_size);
			typeLabel = context.getString(R.string.delete_confirm_type);
			fileCountLabel = context.getString(R.string.delete_confirm_file_cnt);
			folderCountLabel = context.getString(R.string.delete_confirm_folder_cnt);
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			if (position >= 0 && position < items.size()) {
				return items.get(position);
			} else {
				return null;
			}
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Position 0 is the header and uses the item layout; any later row with an empty name is a
		 * divider.
		 */
		public int getItemViewType(int position) {
			FileEntry entry = (FileEntry) getItem(position);
			if (entry != null && position > 0 && TextUtils.isEmpty(entry.name)) {
				return typeDivider;
			} else {
				return typeItem;
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder vh = null;

			if (getItemViewType(position) == typeItem) {
				if (convertView != null) {
					// A recycled view is reused only if its tag shows it is of the same kind; item
					// rows carry a ViewHolder and divider rows do not.
					if (!(convertView.getTag() instanceof ViewHolder)) {
						convertView = null;
					}
				}

				if (convertView == null) {
					if (lightTheme) {
						view = (ViewGroup) inflater.inflate(R.layout.delete_file_confirm_item_light, parent, false);
					} else {
						view = (ViewGroup) inflater.inflate(R.layout.delete_file_confirm_item, parent, false);
					}

					vh = new ViewHolder();
					vh.nameTv = (TextView) view.findViewById(R.id.nameTv);
					vh.typeTv = (TextView) view.findViewById(R.id.typeTv);
					vh.lengthTv = (TextView) view.findViewById(R.id.lengthTv);
					vh.fileCountTv = (TextView) view.findViewById(R.id.fileCntTv);
					vh.folderCountTv = (TextView) view.findViewById(R.id.folderCntTv);

					view.setTag(vh);
				} else {
					view = (ViewGroup) convertView;
					vh = (ViewHolder) view.getTag();
				}

				FileEntry item = (FileEntry) getItem(position);
				if (item != null) {
					// Header row: the columns show labels instead of values.
					if (position == 0) {
						vh.nameTv.setText(nameLabel);
						vh.lengthTv.setText(sizeLabel);
						vh.typeTv.setText(typeLabel);
						vh.fileCountTv.setText(fileCountLabel);
						vh.folderCountTv.setText(folderCountLabel);
					} else {
						vh.nameTv.setText(item.name);
						if (item.isFolder) {
							// A negative size means no worker has reported yet.
							if (item.size < 0) {
								vh.lengthTv.setText(R.string.calculating);
							} else if (context != null) {
								vh.lengthTv.setText(Formatter.formatFileSize(context, item.size));
							}
							vh.fileCountTv.setText(String.valueOf(item.fileCount));
							vh.folderCountTv.setText(String.valueOf(item.folderCount));
							vh.typeTv.setText(folderLabel);
						} else {
							if (context != null) {
								vh.lengthTv.setText(Formatter.formatFileSize(context, item.size));
							}
							// Count columns are blanked because the row view may be recycled from
							// a folder row.
							vh.fileCountTv.setText("");
							vh.folderCountTv.setText("");
							vh.typeTv.setText(fileLabel);
						}
					}
				}
			} else {
				if (convertView != null) {
					if (convertView.getTag() instanceof ViewHolder) {
						convertView = null;
					}
				}

				if (convertView == null) {
					view = (ViewGroup) inflater.inflate(R.layout.delete_file_confirm_item_line, parent, false);
				} else {
					view = (ViewGroup) convertView;
				}
			}

			return view;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
	}
}
