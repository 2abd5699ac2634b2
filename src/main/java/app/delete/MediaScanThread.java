/*
 * A background thread runs three MediaStore queries in turn, for images, audio and then video,
 * each limited to rows whose path starts with folder, and tests every returned path against the
 * folders and files lists. One found flag is shared by all three scans: once a scan sets it, that
 * scan's loops stop and calls scheduleIncludeMedia(true), and each later scan returns at its first
 * check, so the dialog is told at most once per run. Cancellation, either through cancel() or
 * because the dialog is gone or destroyed, is checked between comparisons, and run() drops every
 * reference when it ends.
 */
package app.delete;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.test.flashtest.util.AppLog;

/**
 * Checks whether the media store holds a file under folder that matches the given folders or files
 * lists, and if so tells the dialog to schedule media inclusion. The dialog is held weakly so the
 * scan never keeps it alive.
 */
public class MediaScanThread extends Thread 
{
	private static final String TAG = "a";

	/**
	 * Weak so the scan does not keep the dialog alive; isCancelled treats a cleared reference as
	 * cancellation.
	 */
	WeakReference<DeleteConfirmDialog> dialogRef;
	private ArrayList folders;
	private ArrayList files;
	/**
	 * Shared by the three scans; it is never reset, so a match in the images scan skips audio and
	 * video entirely.
	 */
	private boolean found;
	/**
	 * Volatile because cancel() writes it from another thread while the scan thread reads it.
	 */
	private volatile boolean cancelled;
    /**
     * Prefix for the LIKE filter in every query, so only media under this path is read.
     */
    private String folder;

	public MediaScanThread(DeleteConfirmDialog dialog,
                           final String folder, ArrayList files, ArrayList folders) {
		super();

		this.dialogRef = new WeakReference<DeleteConfirmDialog>(dialog);
		this.folders = folders;
		this.files = files;
		this.found = false;
		this.cancelled = false;

        this.folder = folder;

		// One below Thread.NORM_PRIORITY (5).
		this.setPriority(4);
	}
	
	private void scanAudio(){
		if (isCancelled()) return;
		if (found) return;
		
		ContentResolver contentResolver = dialogRef.get().getContext().getContentResolver();
		
		String[] projection = {
			MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.DATA
		};

        // The % is appended before escaping, so it stays a wildcard while quotes inside folder are
        // doubled; folder "/sdcard/DCIM" gives '/sdcard/DCIM%', which also matches
        // "/sdcard/DCIM2/a.jpg", and the Java checks below narrow that down.
        String selection = MediaStore.Audio.Media.DATA + " like " +
                DatabaseUtils.sqlEscapeString(folder + "%");

		Cursor cursor = null;
		try {
            cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, null, "_data ASC");
			if (cursor != null) {
				cursor.getColumnIndex(MediaStore.Audio.Media._ID);
				int columnIndexDATA = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);

				// Ends when the cursor runs out or any comparison has set found.
				while (cursor.moveToNext() && !found) {
					String data = cursor.getString(columnIndexDATA);
					// A null or empty path ends the scan of the whole cursor, not only that row.
					if (TextUtils.isEmpty(data)) {
						break;
					}
					// An entry of folders matches any path containing its absolute path, so a folder
					// entry matches every file below it.
					for (int i = 0; i < folders.size() && !found; i++) {						
						if (data.contains(((File) folders.get(i)).getAbsolutePath())) {
							found = true;
						} else {
							if (isCancelled()) {
								return;
							}							
							// Sleeps 1 ms after each comparison that fails, so the scan's length
							// grows with rows times entries; 500 rows against 10 folders sleeps at
							// least 5000 ms. An InterruptedException from here goes to the catch
							// below and is only logged.
							Thread.sleep(1);							
						}
					}
                    
                    if (isCancelled()) {
                        return;
                    }
                    // Entries of files need an exact path match.
                    for (int i = 0; i < files.size() && !found; i++) {
                        if (data.equals(((File) files.get(i)).getAbsolutePath())) {
                            found = true;
                            break;
                        } else {
                            if (isCancelled()) {
                                return;
                            }
                            Thread.sleep(1);
                        }
                    }
				}
			}
			// On cancellation it returns without telling the dialog; the finally block still
			// closes the cursor.
			if (!isCancelled()) {
				if (found) {
					dialogRef.get().scheduleIncludeMedia(true);
				}
			} else {
				return;
			}
		} catch (Exception e) {
			// Any exception is logged and swallowed, so run() still goes on to the next scan.
			AppLog.logThrowable(e);
		}finally{
			// Placed in finally so the cursor is closed on every path, including the early returns
			// on cancellation.
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Same steps as scanAudio against the images table; run() calls it first.
	 */
	private void scanImages(){
		if (isCancelled()) return;
		if (found) return;
		
		ContentResolver contentResolver = dialogRef.get().getContext().getContentResolver();
		
		String[] projection = {
			MediaStore.Images.Media._ID,
			MediaStore.Images.Media.DATA
		};

        String selection = MediaStore.Images.Media.DATA + " like " +
                DatabaseUtils.sqlEscapeString(folder + "%");

        Cursor cursor = null;
		try {
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, null, "_data ASC");
			if (cursor != null) {
				cursor.getColumnIndex(MediaStore.Images.Media._ID);
				int columnIndexDATA = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

                while (cursor.moveToNext() && !found) {
					String data = cursor.getString(columnIndexDATA);
					// Logs every path read, before the empty check.
					AppLog.logDebug(TAG, "[Img] filePath=" + data);
					if (TextUtils.isEmpty(data)) {
						break;
					}
					for (int i = 0; i < folders.size() && !found; i++) {
						if (data.contains(((File) folders.get(i)).getAbsolutePath())) {
							found = true;
						} else {
							if (isCancelled()) {
								return;
							}
							Thread.sleep(1);
						}
					}
					
                    if (isCancelled()) {
                        return;
                    }
                    for (int i = 0; i < files.size() && !found; i++) {
                        if (data.equals(((File) files.get(i)).getAbsolutePath())) {
                            found = true;
                            break;
                        } else {
                            if (isCancelled()) {
                                return;
                            }
                            Thread.sleep(1);
                        }
                    }
				}
			}
			if (!isCancelled()) {
				if (found) {
					dialogRef.get().scheduleIncludeMedia(true);
				}
			} else {
				return;
			}
			
		} catch (Exception e) {
			AppLog.logThrowable( e);
		}finally{
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Same steps as scanAudio against the video table; run() calls it last.
	 */
	private void scanVideos(){
		if (isCancelled()) return;
		if (found) return;
		
		ContentResolver contentResolver = dialogRef.get().getContext().getContentResolver();
		
		String[] projection = {
			MediaStore.Video.Media._ID,
			MediaStore.Video.Media.DATA
		};

        String selection = MediaStore.Video.Media.DATA + " like " +
                DatabaseUtils.sqlEscapeString(folder + "%");

		Cursor cursor = null;
		try {
            cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, null, "_data ASC");
			if (cursor != null) {
				cursor.getColumnIndex(MediaStore.Video.Media._ID);
				int columnIndexDATA = cursor.getColumnIndex(MediaStore.Video.Media.DATA);

				while (cursor.moveToNext() && !found) {
					String data = cursor.getString(columnIndexDATA);

					if (TextUtils.isEmpty(data)) {
						break;
					}
					for (int i = 0; i < folders.size() && !found; i++) {
						if (data.contains(((File) folders.get(i)).getAbsolutePath())) {
							found = true;
						} else {
							if (isCancelled()) {
								return;
							}
							Thread.sleep(1);
							
						}
					}
					
                    if (isCancelled()) {
                        return;
                    }
                    for (int i = 0; i < files.size() && !found; i++) {
                        if (data.equals(((File) files.get(i)).getAbsolutePath())) {
                            found = true;
                            break;
                        } else {
                            if (isCancelled()) {
                                return;
                            }
                            Thread.sleep(1);
                        }
                    }
				}
			}
			if (!isCancelled()) {
				if (found) {
					dialogRef.get().scheduleIncludeMedia(true);
				}
			} else {
				return;
			}
			
		} catch (Exception e) {
			AppLog.logThrowable( e);
		}finally{
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Latches: once it sees a cleared or destroyed dialog it sets cancelled, so later calls return
	 * true without touching the reference again.
	 */
	private boolean isCancelled(){
        if (cancelled) {
            return true;
        }

        if (dialogRef == null || dialogRef.get() == null || dialogRef.get().isDestroyed()) {
            cancelled = true;
            return true;
        }
    	return false;
	}
	
	/**
	 * Only sets the flag; the thread stops at its next isCancelled check, which may come after a
	 * sleep or only after the current query returns.
	 */
	public void cancel() {
		cancelled = true;
	}
	
	@Override
	public void run() {
		if (isCancelled()) return;

		try{
			scanImages();
			scanAudio();
			scanVideos();
		}catch(Exception e){
			AppLog.logThrowable( e);
		} catch (OutOfMemoryError e) {
			AppLog.logThrowable( e);
		}
		
		// Releases the lists and the dialog reference while the Thread object may still be held;
		// after this, isCancelled returns true because dialogRef is null.
		try {
			files = null;
			folders = null;
            folder = null;
			if (dialogRef.get() != null) {
				dialogRef.clear();
			}
			dialogRef = null;
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}

	}
    
}
