/*
 * Works out how an image should be rotated, either from its EXIF orientation tag or from the media
 * store's orientation column. readOrientation opens the content URI as a stream and hands an
 * ExifInterface to parseOrientation. parseOrientation maps the EXIF orientation values to a
 * rotation in degrees plus a mirror flag. queryOrientation instead asks the content resolver for
 * the orientation column and returns its integer. Both lookups return null when the stream, row or
 * column is missing, or when an error is logged.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;

import exif.ExifUtils.ExifRotation;

abstract public class ImageOrientation {

  /**
   * Parses image rotation info from EXIF data.
   *
   * @param exif EXIF data
   * @return Rotation degrees and mirror flag
   */
  public static ExifRotation parseOrientation(ExifInterface exif) {
    final int orientation =
        exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

    // mirror starts true so the flip and transpose cases keep it; the pure rotation cases and the
    // default clear it.
    boolean mirror = true;
    int degrees = 0;

    switch(orientation) {
    // A horizontal flip is a mirror with no rotation, so degrees stays 0.
    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
      break;
    // Each pure rotation clears mirror, then falls into the mirrored case below to share its
    // degrees, e.g. ROTATE_180 gives (180, false) and FLIP_VERTICAL gives (180, true).
    case ExifInterface.ORIENTATION_ROTATE_180:
      mirror = false;
      // no break
    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
      degrees = 180;
      break;
    case ExifInterface.ORIENTATION_ROTATE_270:
      mirror = false;
      // no break
    case ExifInterface.ORIENTATION_TRANSPOSE:
      degrees = 270;
      break;
    case ExifInterface.ORIENTATION_ROTATE_90:
      mirror = false;
      // no break
    case ExifInterface.ORIENTATION_TRANSVERSE:
      degrees = 90;
      break;
    // NORMAL, UNDEFINED and any unknown value give (0, false).
    default:
      mirror = false;
      break;
    }
    return new ExifRotation(degrees, mirror);
  }

  public static ExifRotation readOrientation(Context context, Uri url) {
    InputStream is = null;
    try {
      is = context.getContentResolver().openInputStream(url);
      if (is != null) {
        return parseOrientation(new ExifInterface(is));
      }
    } catch (Exception e) {
      AppLog.logThrowable(e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Exception e) {
          AppLog.logThrowable(e);
        }
      }
    }
    return null;
  }

  public static Integer queryOrientation(Context context, Uri url) {
    Cursor cursor = null;
    Integer ret = null;
    try {
      final String[] columns = {
        MediaStore.Images.ImageColumns.ORIENTATION
      };
      // Only the orientation column is requested; a null cursor or an empty result leaves ret
      // null.
      cursor = context.getContentResolver().query(url, columns, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        final int orientationColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
        if (orientationColumnIndex != -1) {
          ret = cursor.getInt(orientationColumnIndex);
        }
      }
    } catch (Exception e) {
      AppLog.logThrowable(e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return ret;
  }

}
