/*
 * Reads image metadata and saves bitmaps. EXIF orientation is mapped to 0, 90, 180 or 270 degrees
 * from a file path or a FileDescriptor. The MediaStore orientation and OpenableColumns.SIZE are
 * read through a ContentResolver query that must return exactly one row. Lookups report -1 when
 * the value is unknown or the query fails. The path-based EXIF reader shares the static
 * failedPaths set, which remembers paths whose parsing overflowed the stack so they are not parsed
 * again.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.util.HashSet;

public abstract class FileSizeUtil {

    /**
     * If this method returns 0 means no need to rotate.
     */
    public static int getExifOrientation(Context context, String fn) {
        // The method returns -1 when the tag is absent, when it holds a value other than the four
        // mapped ones (such as a flipped orientation), or when reading fails with an exception or
        // OutOfMemoryError. A path already in failedPaths returns 0 without being opened. Example:
        // ORIENTATION_ROTATE_270 yields 270.
        int rotate = -1;
        try {
            if (failedPaths.contains(fn))
                return 0;
            ExifInterface exif = new ExifInterface(fn);
            int exifOr = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            switch (exifOr) {
                case ExifInterface.ORIENTATION_NORMAL:
                    rotate = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } catch (OutOfMemoryError e) {
            AppLog.logThrowable(e);
            SystemUtils.requestGarbageCollection();
        } catch (StackOverflowError stackoe) {
            AppLog.logThrowable(stackoe);
            // The set is capped at 100 entries; once it is full, further failing paths are parsed
            // again on every call and return -1.
            if (failedPaths.size() < 100) {
                failedPaths.add(fn);
            }
        }
        return rotate;
    }

    /**
     * Uses the same mapping and the same -1 cases as the path variant, but adds no failedPaths
     * entry, since a descriptor offers no path to remember.
     */
    public static int getExifOrientation(FileDescriptor fd) {
        int rotate = -1;
        try {
            ExifInterface exif = new ExifInterface(fd);
            int exifOr = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            switch (exifOr) {
                case ExifInterface.ORIENTATION_NORMAL:
                    rotate = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } catch (OutOfMemoryError e) {
            AppLog.logThrowable(e);
            SystemUtils.requestGarbageCollection();
        } catch (StackOverflowError stackOE) {
            AppLog.logThrowable(stackOE);
        }
        return rotate;
    }

    /**
     * Returns -1 when the query gives no cursor, a row count other than one, or throws. The
     * finally block closes the cursor on every path, including the early return.
     */
    public static long getFileSize(Context context, Uri uri) {
        Cursor mCursor = null;
        long fs;
        try {
            mCursor = context.getContentResolver().query(uri, new String[]{
                    OpenableColumns.SIZE
            }, null, null, null);
            if (mCursor == null || mCursor.getCount() != 1) {
                return -1;
            }
            mCursor.moveToFirst();
            fs = mCursor.getLong(0);
        } catch (Exception e) {
            AppLog.logThrowable(e);
            return -1;
        } finally {
            if (mCursor != null)
                mCursor.close();
        }
        return fs;
    }

    /**
     * JPEG and PNG are both written at quality 100, which PNG ignores. The bitmap is recycled only
     * when compress succeeds, so after a failure the caller still holds a usable
     * bitmap. A failure returns false and shows the error message as a toast when there is one.
     */
    public static boolean saveBitmap(Context context, File fn, Bitmap bitmap, boolean isJPG, boolean isRecycle) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fn);
            boolean compressed;
            if (isJPG) {
                compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } else {
                compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            if (!compressed)
                return false;
            if (isRecycle)
                bitmap.recycle();
            return true;
        } catch (Exception e) {
            AppLog.logThrowable(e);
            if (e.getMessage() != null) {
                Toasts.showToastDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
            }
        } catch (OutOfMemoryError e) {
            AppLog.logThrowable(e);
            if (e.getMessage() != null) {
                Toasts.showToastDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
            }
        } finally {
            // Close failures are swallowed so they cannot replace the result already chosen above.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * The orientation column is returned as stored, or -1 when there is not exactly one row or the
     * query throws.
     */
    public static int getOrientationFromMediaStore(Context context, Uri contentUri) {
        int orientation = -1;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    contentUri,
                    new String[]{MediaStore.Images.ImageColumns.ORIENTATION},
                    null, null, null);
            if (cursor == null || cursor.getCount() != 1)
                return orientation;
            cursor.moveToFirst();
            orientation = cursor.getInt(0);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return orientation;
    }

    /**
     * A raw static set shared by all callers; only the path-based getExifOrientation reads it or
     * adds to it.
     */
    private static HashSet failedPaths = new HashSet();
}
