/*
 * Finds media-store rows whose files no longer exist on disk, and starts or confirms media scans.
 * The query helpers select image, video and audio rows under a folder prefix from the external
 * files table, skip hidden paths, and test each returned path with File.exists(). Errors are
 * logged and whatever was collected so far is returned. updateMissingSet keeps a caller-owned set
 * in step with the disk for one folder's direct children, and getMissingFileList copies that set
 * into a list. startFolderScan and confirmMediaScan return early off the main thread and end in
 * FileWalker2 or a mount broadcast.
 */
package mediadb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import app.bitmapcache.ViewerSettings;

import callback.ResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.folder.MediaScannerLaunchDialog;
import org.test.flashtest.mediascan.FileWalker2;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.Toasts;

import fileops.FileOps;

public abstract class MediaScanUtil {

	/**
	 * Recursive: every matching row under the prefix is checked, however deep. cancel is polled on
	 * each row, so setting it from another thread ends the loop and returns the paths found so
	 * far.
	 */
	private static ArrayList queryMissingFiles(Context ctx, File baseFolder, AtomicBoolean cancel) {
		ArrayList result = new ArrayList();
		Cursor cur = null;
		try {
			// sqlEscapeString quotes the pattern so it can be inlined, and the trailing % turns it
			// into a prefix match.
			String prefixPattern = DatabaseUtils.sqlEscapeString(baseFolder.getAbsolutePath() + "%");
			String whereClause = "_data" + " like " + prefixPattern;

			// Bind values for the ? placeholders appended below, in the same order. %/.% matches
			// any path that has a component starting with a dot.
			final ArrayList list = new ArrayList();
			list.add("%/.%");
			list.add("12289");
			list.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
			list.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
			list.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO));
			String str[] = new String[list.size()];
			list.toArray(str);
			whereClause += " and _data NOT LIKE ? and format != ? "
				+ " and ( " + MediaStore.Files.FileColumns.MEDIA_TYPE + "= ? OR "
				+ MediaStore.Files.FileColumns.MEDIA_TYPE + " = ? OR "
				+ MediaStore.Files.FileColumns.MEDIA_TYPE + " = ? )";
			cur = ctx.getContentResolver().query(MediaStore.Files.getContentUri("external"), null, whereClause, str,
				MediaStore.Files.FileColumns.DATA + " ASC");
			// A null cursor or a missing column throws here and is caught below, which gives an
			// empty result.
			int dataIdx = cur.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
			while (cur.moveToNext()) {
				try {
					if (cancel.get())
						break;

					String path = cur.getString(dataIdx);
					File f = new File(cur.getString(dataIdx));
					if (!f.exists()) {
						result.add(path);
					}
				} catch (Exception e1) {
					AppLog.logThrowable(e1);
				}
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		} finally {
			if (cur != null)
				cur.close();
		}
		return result;
	}

	/**
	 * Same check as queryMissingFiles, but the prefix is bound as an argument, and recursive=false
	 * keeps only the folder's direct children. cancel is tested on each row; if it is true on
	 * entry, no row is examined.
	 */
	private static ArrayList queryMissingFilesInFolder(Context ctx, File baseFolder, boolean recursive, Boolean cancel) {
		ArrayList result = new ArrayList();
		Cursor cur = null;
		try {
			String folderPathName = baseFolder.getAbsolutePath();
			StringBuilder sb = new StringBuilder();
			sb.append("_data like ?  escape '|' ");
			sb.append(" and _data NOT LIKE ? ");
			if (!recursive) {
				// SQLite substr is 1-based, so starting at length+2 skips the folder path and its
				// separator. For /sdcard/DCIM (12 chars) it starts at 14: /sdcard/DCIM/a.jpg
				// becomes a.jpg, which is kept, and /sdcard/DCIM/x/b.jpg becomes x/b.jpg, which
				// NOT LIKE %/% excludes.
				int path_size = folderPathName.length() + 1 + 1;
				sb.append(" and substr ( _data , " + String.valueOf(path_size) + ") not like ? ");
			}
			sb.append(" and format != ? ");
			sb.append(" and ( " + MediaStore.Files.FileColumns.MEDIA_TYPE + "= ? OR "
				+ MediaStore.Files.FileColumns.MEDIA_TYPE + " = ? OR "
				+ MediaStore.Files.FileColumns.MEDIA_TYPE + " = ? )");

			// The order must follow the placeholders in sb: prefix, hidden pattern, the optional
			// pattern only when its clause was added, format, then the three media types. One
			// misplaced value shifts every later binding.
			final ArrayList list = new ArrayList();
			list.add(folderPathName + "%");
			list.add("%/.%");
			if (!recursive) {
				list.add("%/%");
			}
			list.add("12289");
			list.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
			list.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
			list.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO));
			String str[] = new String[list.size()];
			list.toArray(str);
			cur = ctx.getContentResolver().query(MediaStore.Files.getContentUri("external"), null, sb.toString(), str,
				MediaStore.Files.FileColumns.DATA + " ASC");
			int dataIdx = cur.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
			while (cur.moveToNext() == true) {
				try {
					if (cancel)
						break;
					String path = cur.getString(dataIdx);
					File f = new File(cur.getString(dataIdx));
					if (!f.exists()) {
						result.add(path);
					}
				} catch (Exception e1) {
					AppLog.logThrowable(e1);
				}
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		} finally {
			if (cur != null)
				cur.close();
		}
		return result;
	}

	/**
	 * All values are inlined into the selection and no arguments are bound. Only direct children
	 * of baseFolder are examined. Missing paths are added to the set, and paths found on disk
	 * again are removed. Entries belonging to other folders are left as they are.
	 */
	public static void updateMissingSet(Context ctx, File baseFolder, HashSet missingFilesSet) {
		Cursor cur = null;
		try {
			String projection[] = new String[]{
				MediaStore.Files.FileColumns.DATA
				, MediaStore.Files.FileColumns.DATE_MODIFIED};
			String folderPathName = baseFolder.getAbsolutePath();
			String path_name = MediaStore.Files.FileColumns.DATA + " like "
				+ DatabaseUtils.sqlEscapeString(folderPathName + "%");
			String ignore_hidden_item = " AND " + MediaStore.Files.FileColumns.DATA
				+ " NOT LIKE " + DatabaseUtils
				.sqlEscapeString("%/.%");
			// ignore directory entries (MTP association format)
			String ignore_xml = " AND " + MediaStore.Files.FileColumns.FORMAT + " != " + "12289";
			// include only image, audio, video
			String include_meida = " AND ( "
				+ MediaStore.Files.FileColumns.MEDIA_TYPE + "= " + MediaStore.Files.FileColumns
				.MEDIA_TYPE_IMAGE + " OR "
				+ MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns
				.MEDIA_TYPE_AUDIO + " OR "
				+ MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns
				.MEDIA_TYPE_VIDEO + " )";
			String ignore_sub_folder_files = " AND "
				+ "SUBSTR (" + MediaStore.Files.FileColumns.DATA + ", "
				+ String.valueOf(folderPathName.length() + 1 + 1) + ")" + " NOT LIKE "
				+ DatabaseUtils.sqlEscapeString("%" + File.separatorChar + "%");

			String whereClause = path_name
				+ ignore_hidden_item
				+ ignore_xml
				+ include_meida
				+ ignore_sub_folder_files
				;
			cur = ctx.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, whereClause, null,
				MediaStore.Files.FileColumns.DATA + " ASC");
			int dataIdx = cur.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
			cur.getCount();
			while (cur.moveToNext()) {
				try {
					String path = cur.getString(dataIdx);
					File f = new File(cur.getString(dataIdx));
					boolean exists = f.exists();
					if (!exists) {
						missingFilesSet.add(path);
						AppLog.logDebug("MediaScanUtilNoUI", "(UnExist) " + path);
					} else {
						if (missingFilesSet.contains(path)) {
							missingFilesSet.remove(path);
							AppLog.logDebug("MediaScanUtilNoUI", "(Exist) " + path);
						}
					}
				} catch (Exception e1) {
					AppLog.logThrowable(e1);
				}
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * Returns true when the media scanner reports an external volume as the one being scanned.
	 */
	public static boolean hasExternalVolume(Context ctx) {
		// Only a cursor with exactly one row can give true; a null cursor, an empty one or several
		// rows all give false.
		Cursor c = ctx.getContentResolver().query(
			MediaStore.getMediaScannerUri(),
			new String[]{"volume"}, null, null, null);
		boolean exVolumn = false;
		if (c != null) {
			if (c.getCount() == 1) {
				c.moveToFirst();
				String volume = c.getString(0);
				if ("external".equalsIgnoreCase(volume)
					|| "external_sd".equalsIgnoreCase(volume)) {
					exVolumn = true;
				}
			}
			c.close();
		}
		return exVolumn;
	}

	public static void scanFolder(Context context, File targetPath) {
		MediaScanUtil.startFolderScan(context, targetPath, true, true);
	}

	public static void startFolderScan(Context context, File targetPath, boolean includeSubfolder,
																		 boolean showMsg) {
		// Calls from any thread other than the main one are ignored. If the looper check itself
		// throws, the error is logged and the method carries on.
		try {
			if (Looper.myLooper() != Looper.getMainLooper())
				return;
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		boolean accessible = targetPath != null && targetPath.exists()
			&& targetPath.isDirectory();
		if (!accessible) {
			return;
		}
		boolean mounted = Environment.getExternalStorageState().equals(
			Environment.MEDIA_MOUNTED);
		// When storage is not mounted, the request is dropped without any message.
		if (mounted) {
			new FileWalker2(includeSubfolder, showMsg, new String[]{targetPath.getAbsolutePath()}).startTask(new Void[]{null});
		}
	}

	/**
	 * Appends to the list the caller passed in and returns that same list; a failed query adds
	 * nothing.
	 */
	public static ArrayList addMissingFiles(Context ctx, File baseFolder, ArrayList result,
																					AtomicBoolean cancel) {
		ArrayList missingFiles = MediaScanUtil.queryMissingFiles(ctx, baseFolder, cancel);
		result.addAll(missingFiles);
		return result;
	}

	public static ArrayList addMissingFilesInFolder(Context ctx, File baseFolder, ArrayList result,
																									boolean recursive, Boolean cancel) {
		ArrayList missingFiles = MediaScanUtil.queryMissingFilesInFolder(ctx, baseFolder, recursive, cancel);
		result.addAll(missingFiles);
		return result;
	}

	/**
	 * Refreshes the set first, then copies it into a new list. Entries left from calls for other
	 * folders are copied too, in HashSet iteration order rather than path order. The set must hold
	 * only Strings, or the loop cast throws ClassCastException.
	 */
	public static ArrayList getMissingFileList(Context ctx, File baseFolder, HashSet missingFilesSet) {
		ArrayList result = new ArrayList();
		MediaScanUtil.updateMissingSet(ctx, baseFolder, missingFilesSet);
		String strTmp = baseFolder.getAbsolutePath();
		AppLog.logDebug("MediaScanUtilNoUI", strTmp);
		if (missingFilesSet.size() > 0) {
			AppLog.logDebug("MediaScanUtilNoUI", "[Start] -------------------------------------------->>");
		}
		for (String filepath : (HashSet<String>) missingFilesSet) {
			result.add(filepath);
			AppLog.logDebug("MediaScanUtilNoUI", filepath);
		}
		AppLog.logDebug("MediaScanUtilNoUI", "[End] <<--------------------------------------------");
		return result;
	}

	public static void confirmMediaScan(final Activity activity) {
		try {
			if (Looper.myLooper() != Looper.getMainLooper())
				return;
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		// The dialog's result reaches onResult through run(), which casts it to Integer.
		final ResultCallback callback = new ResultCallback() {
			public void onResult(Integer which) {
				// Nothing happens for a null choice, or if the activity is finishing by the time
				// the dialog answers.
				if (which == null) return;
				if (activity.isFinishing()) return;
				// Option 1 asks the system to rescan by broadcasting ACTION_MEDIA_MOUNTED for the
				// external storage root. If sending fails, the error is logged and a failure toast
				// is shown instead of the early return.
				if (which == 1) {
					try {
						Intent i = new Intent(Intent.ACTION_MEDIA_MOUNTED,
							Uri.parse("file://" + Environment.getExternalStorageDirectory()));
						activity.sendBroadcast(i);
						return;
					} catch (Exception e) {
						AppLog.logThrowable(e);
					} catch (Error e) {
						AppLog.logThrowable(e);
					}
					Toasts.showToastDuration(activity, activity
						.getString(R.string.msg_failed_mediascan), Toast.LENGTH_SHORT);
				} else {
					// Any other option runs the in-app walk, but only if no FileWalker2 walk is
					// running, FileOps is not busy and hasExternalVolume is false. Each blocking
					// case shows the same message and stops.
					FileWalker2 scanner = FileWalker2.getInstance();
					if (scanner != null) {
						if (scanner.isRunning()) {
							Toasts.showToastDuration(activity,
								activity.getString(R.string.msg_mediascanner_is_running_close_photoalbum),
								Toast.LENGTH_SHORT);
							return;
						}
					}
					if (FileOps.isBusy()) {
						Toasts.showToastDuration(activity,
							activity.getString(R.string.msg_mediascanner_is_running_close_photoalbum),
							Toast.LENGTH_SHORT);
						return;
					}
					if (MediaScanUtil.hasExternalVolume(activity)) {
						Toasts.showToastDuration(activity,
							activity.getString(R.string.msg_mediascanner_is_running_close_photoalbum),
							Toast.LENGTH_SHORT);
						return;
					}
					MediaScanLauncher launcher = new MediaScanLauncher(activity);
					launcher.startScan();
				}
			}

			@Override
			public void run(Object result) {
				onResult((Integer) result);
			}
		};
		MediaScannerLaunchDialog.createAndShow(activity, activity.getString(R.string.explorer_confirm_execute),
			ViewerSettings.getInstance().mediaScanMode, callback);
	}

}
