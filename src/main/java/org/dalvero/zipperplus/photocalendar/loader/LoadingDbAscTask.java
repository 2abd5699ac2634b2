/*
 * Rewrites the MediaStore date-taken of images whose stored date-taken equals their date-modified
 * times 1000. It takes the EXIF date for JPEG files, and otherwise the stored date-taken or
 * date-added. doInBackground first probes the native exif library. updateImageDates then walks the
 * matching rows in ascending date-added order and queues one ContentProviderOperation per row,
 * reporting progress in steps of ten percent. At the end it records the load time in preferences
 * and applies the batch only when the task was not cancelled and MediaScanUtil reports no external
 * volume. The progress callbacks drive the activity's progress display, and stopTask ends the row
 * loop early.
 */
package org.dalvero.zipperplus.photocalendar.loader;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import mediadb.MediaScanUtil;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.dalvero.media.ExifInterfaceEx;
import org.dalvero.zipperplus.photocalendar.PhotoAlbumTabActivity;
import org.test.flashtest.browser.search.newsearch.MediaStoreSearch;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

public class LoadingDbAscTask extends CommonTask<Void, Integer, Void> {
    /**
     * Set by each doInBackground run: false selects ExifInterface with readExifDate, true selects
     * ExifInterfaceEx.
     */
    private static boolean exifAvailable = true;

    private PhotoAlbumTabActivity activity;

    /**
     * Matches the EXIF date-time layout and parses it as UTC.
     */
    private static SimpleDateFormat exifDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

    static {
        exifDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public final String logTag = "LoadingDbAscTask";

    private SimpleDateFormat dateFormat12h = new SimpleDateFormat("yyyy:MM:dd hh:mm:ss");
    private SimpleDateFormat dateFormat24h = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    /**
     * Filled by queueDateUpdate; cleared after a batch attempt and again in onPostExecute.
     */
    private ArrayList pendingOperations = new ArrayList();
    /**
     * Volatile because stopTask writes it from another thread while the background loop reads it.
     */
    private volatile boolean cancelled = false;

    public LoadingDbAscTask(PhotoAlbumTabActivity activity) {
        super();
        this.activity = activity;
        dateFormat24h.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private void updateImageDates() {
        Cursor c = null;
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] ex_col_data = new String[]{MediaStore.Images.Media.DATA};

        try {
            if (ActivityUtils.isActivityAlive(activity)) {
                // If this query throws a SecurityException, the message is shown and the activity
                // is finished; a cursor it returns is only counted and closed.
                c = activity.getContentResolver().query(mImageUri, ex_col_data, null, null, null);

            }
        } catch (final SecurityException x) {
            AppLog.logThrowable(x);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (StringUtils.isNotEmpty(x.getMessage())) {
                        Toasts.showToastDuration(activity, x.getMessage(), Toast.LENGTH_LONG);

                    }
                    activity.finish();
                }
            });
            return;
        }

        if (c != null) {
            c.getCount();
            try {
                c.close();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }

        SharedPreferences prefs = activity.getSharedPreferences("SHARED_PREF", Context.MODE_MULTI_PROCESS);
        long lastLoadDate = prefs.getLong("last_loaded_date", 0);

        Cursor cursor = null;
        // Both branches select rows whose date-taken equals date-modified times 1000. The second
        // branch also normalizes date-taken in the filter and sorts by normalized date-added,
        // while the first uses the raw columns. Each CASE divides values longer than 13 digits by
        // 1000, so a 16-digit value drops to 13 digits.
        if (MediaStoreSearch.folderPathMode) {
            String[] ex_col_data1 = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    "case when length(datetaken)>13 then datetaken/1000 else datetaken end as datetaken",
                    "case when length(date_added)>13 then date_added/1000 else date_added end as date_added",
                    MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.MIME_TYPE};
            Uri mImageUri1 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String sortKey = MediaStore.Images.Media.DATE_ADDED;
            String orderBy = sortKey + " asc";
            cursor = activity.getContentResolver().query(mImageUri1, ex_col_data1,
                    MediaStore.Images.Media.DATE_TAKEN + "= (" + MediaStore.Images.Media.DATE_MODIFIED + " * 1000)", null, orderBy);
        } else {
            String[] ex_col_data1 = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    "case when length(datetaken)>13 then datetaken/1000 else datetaken end as datetaken",
                    "case when length(date_added)>13 then date_added/1000 else date_added end as date_added",
                    MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.MIME_TYPE};
            Uri mImageUri1 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String sortKey = "case when length(date_added)>13 then date_added/1000 else date_added end ";
            String orderBy = sortKey + " asc";
            cursor = activity.getContentResolver().query(mImageUri1, ex_col_data1,
                    "(" + "case when length(datetaken)>13 then datetaken/1000 else datetaken end " + ")= ("
                            + MediaStore.Images.Media.DATE_MODIFIED + " * 1000)",
                    null, orderBy);
        }

        if (cursor != null) {
            final int dateIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            final int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // The aliases keep the original column names, so the normalized datetaken and
            // date_added values are found by these lookups.
            final int datetakenIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            final int dateAddedIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            final int dateModifiedIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
            final int mimeTypeIndex = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
            final int total = cursor.getCount();
            // A double, so readed / total divides in floating point: 37 of 200 rows gives 0.185,
            // or 18 percent.
            double readed = 0;
            long stime = System.currentTimeMillis();
            int lastProgress = 0;
            try {
                if (cursor.moveToFirst()) {
                    do {
                        readed++;
                        String id = cursor.getString(dateIndex);
                        String datetaken = cursor.getString(datetakenIndex);
                        String path = cursor.getString(dataIndex);
                        String dateAdded = cursor.getString(dateAddedIndex);
                        String modified = cursor.getString(dateModifiedIndex);
                        String mimeType = cursor.getString(mimeTypeIndex);
                        try {
                            // Rows without an existing file are skipped without reporting progress
                            if (!StringUtils.isNotEmpty(path)) {
                                continue;
                            }
                            File f = new File(path);
                            if (!f.exists()) {
                                continue;
                            }
                            boolean dateQueued = false;
                            if (mimeType != null && mimeType.endsWith("jpeg") && StringUtils.isNotEmpty(path)) {
                                // A null or non-numeric date-taken throws here, and the row's
                                // catch logs it, so that row gets no update at all.
                                long dt = Long.parseLong(datetaken);
                                if (!exifAvailable) {
                                    ExifInterface eif = new ExifInterface(path);
                                    long ndt = readExifDate(eif);
                                    // readExifDate returns -1 when the tag is missing; dateQueued
                                    // is still set, so such a row gets neither an update nor the
                                    // fallback date.
                                    if (ndt > 0) {
                                        queueDateUpdate(new Date(ndt), id);
                                    }
                                    dateQueued = true;
                                } else {
                                    ExifInterfaceEx exif = new ExifInterfaceEx(path, false);
                                    Date date = exif.getOriginalDate();
                                    if (date != null) {
                                        long ndt = date.getTime();

                                        if (ndt > 1000000000000L) {
                                            ndt = ndt / 1000;
                                        }
                                        if (dt > 1000000000000L) {
                                            dt = dt / 1000;
                                        }
                                        queueDateUpdate(date, id);
                                        dateQueued = true;
                                    }
                                }
                            }
                            // Falls back to the stored date-taken in milliseconds, or to
                            // date-added seconds times 1000: a date_added of "1000" gives 1000000
                            // ms. If both fail or give 0 or less, the current time is used.
                            if (!dateQueued) {
                                long ddf = 0;
                                try {
                                    if (datetaken != null && datetaken.length() > 0) {
                                        ddf = Long.parseLong(datetaken);
                                    } else {
                                        ddf = Long.parseLong(dateAdded);
                                        ddf = ddf * 1000;
                                    }
                                } catch (Exception e) {
                                    AppLog.logThrowable(e);
                                }
                                if (ddf <= 0) {
                                    ddf = System.currentTimeMillis();
                                }
                                queueDateUpdate(new Date(ddf), id);
                            }
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                        }
                        AppLog.logDebug(logTag, "Total: " + total + ",Readed: " + readed);
                        int progress = (int) ((readed / total) * 100);
                        // Progress is published only when its tens digit rises: 18 percent
                        // publishes 18 (1 > 0), but 19 percent does not. The loop condition also
                        // stops after the current row once cancelled is set.
                        if (progress / 10 > lastProgress) {
                            lastProgress = progress / 10;
                            publishProgress(progress);
                        }
                    } while (cursor.moveToNext() && !cancelled);

                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            cursor.close();
            if (!cancelled) {
                Date d = new Date();
                long last = d.getTime();
                SharedPreferences.Editor edit = prefs.edit();
                edit.putLong("last_loaded_date", last);
                edit.apply();
            }
            // Queued updates are written only when MediaScanUtil reports no external volume;
            // otherwise onPostExecute discards them.
            if (!cancelled && !MediaScanUtil.hasExternalVolume(activity)) {
                applyPendingUpdates();
            }
            long etime = System.currentTimeMillis();
            AppLog.logDebug(logTag, "Compumed time: " + (etime - stime));
            if (!cancelled) {
                publishProgress(100);
            }

        }
    }

    /**
     * Sets DATE_TAKEN to the date in milliseconds, or 0 for null, and DATE_MODIFIED to the current
     * time in seconds, since a millisecond clock above 10^12 is divided by 1000. The row is
     * selected by concatenating the id into the where clause.
     */
    private void queueDateUpdate(Date ndt, String id) {
        try {
            Date now = new Date();
            long ts = now.getTime();
            long dt = 0;
            if (ndt != null) {
                dt = ndt.getTime();
            }
            if (ts > 1000000000000L) {
                ts = ts / 1000;
            }
            Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String where = MediaStore.Images.Media._ID + "=" + id;
            ContentProviderOperation oper = ContentProviderOperation.newUpdate(mImageUri).withSelection(where, null)
                    .withValue(MediaStore.Images.Media.DATE_TAKEN, dt).withValue(MediaStore.Images.Media.DATE_MODIFIED, ts).build();
            pendingOperations.add(oper);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    private void applyPendingUpdates() {
        try {
            synchronized (this) {
                if (pendingOperations.size() > 0) {
                    // "media" is the MediaStore authority, so all queued updates go in one batch
                    // call.
                    activity.getContentResolver().applyBatch("media", pendingOperations);
                }
            }

        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            // Cleared even when applyBatch fails, so a failed batch is not retried.
            pendingOperations.clear();
        }
    }

    /**
     * Reads exif date
     *
     * @param exif the exif data to read
     * @return epoch time value, -1 if not available
     */
    public static long readExifDate(ExifInterface exif) {
        // Reads the plain DateTime tag rather than the original date, and parsing with a
        // ParsePosition returns null instead of throwing on text that does not match.
        String dateTimeString = exif.getAttribute(ExifInterface.TAG_DATETIME);
        if (dateTimeString == null) {
            return -1;
        }
        // Stays -1 if parsing throws an IllegalArgumentException.
        long timeMills = -1;
        try {
            ParsePosition pp = new ParsePosition(0);
            Date date = exifDateFormat.parse(dateTimeString, pp);
            if (date == null) {
                return -1;
            }
            timeMills = date.getTime();
        } catch (IllegalArgumentException ex) {
        }
        return timeMills;

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // values[0] is a percentage from 0 to 100, as published by updateImageDates.
        activity.setReadProgress(values[0]);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.setReadProgress(0);
    }

    public void stopTask() {
        // The flag ends the row loop after the current row, and it also skips saving
        // last_loaded_date, applying the batch and the final 100 percent.
        cancelled = true;
        cancel(true);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Native exif is never tried on x86; elsewhere, a failed library load (usually an Error
        // such as UnsatisfiedLinkError) falls back to ExifInterface.
        if (FileIntentUtils.isX86()) {
            exifAvailable = false;
        } else {
            try {
                System.loadLibrary("exif2");
                exifAvailable = true;
            } catch (Exception e) {
                AppLog.logThrowable(e);
                exifAvailable = false;
            } catch (Error e) {
                AppLog.logThrowable(e);
                exifAvailable = false;
            }
        }

        updateImageDates();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        activity.hideLoadingInfo();
        // Drops any updates that were queued but not applied, such as when an external volume was
        // present.
        pendingOperations.clear();
        isCancelled();
    }
}
