/*
 * Shows the photos taken in one calendar month as a swipeable gallery and lets the user open
 * notes, file details, the file's folder or a share action for the photo in view. onCreate turns
 * the Year, Month and ID extras into a millisecond range and a target image id, then starts
 * LoadAlbumTask. The task reads a saved bucket filter, builds a GalleryAdapter and fills it from a
 * MediaStore query. onPostExecute then attaches the adapter and selects the target photo. The
 * selection listener keeps selectedPath and selectedHasNote current, and the options menu acts on
 * those two fields.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.SystemUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import note.NoteDialogs;
import note.StringTokenizer2;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * 월별 보기
 */
@Deprecated
public class ShowMonthDetailActivity extends MyActivity implements DialogInterface.OnCancelListener {

    /**
     * Only one spinner exists at a time: showProgress does nothing while this is non-null, and
     * dismissProgress clears it so a later call can create a new one.
     */
    private ProgressDialog progressDialog;
    private AlbumGallery gallery;
    private TextView infoView;
    private TextView pageView;

    /**
     * Assigned inside LoadAlbumTask.doInBackground and attached to the gallery only in
     * onPostExecute, so it stays null until loading has run.
     */
    public GalleryAdapter adapter;

    private int year, month;
    private int albumId;
    /**
     * Bounds of the month in epoch milliseconds, start inclusive and end exclusive, used as the
     * DATE_TAKEN range of the query.
     */
    private long startMillis, endMillis;

    private LoadAlbumTask loadTask;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd a h:mm");
    /**
     * Bucket display names read from preferences; a non-empty set restricts the query to those
     * buckets unless it holds 20 or more names.
     */
    private HashSet bucketFilter;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageSize thumbSize;
    private DisplayImageOptions displayOptions;

    private String selectedPath;
    /**
     * Holds only the id from the ID extra; loadImages compares each row's _ID with it to choose
     * the photo selected first.
     */
    private PhotoItem targetItem;
    /**
     * Set by the gallery selection listener and read in onPrepareOptionsMenu to show or hide the
     * two note menu items.
     */
    private boolean selectedHasNote;

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // A failed dismiss is only logged; the field is still cleared below so the next
                // showProgress is not blocked.
                AppLog.logThrowable(e);
            }
            progressDialog = null;
        }
    }

    private void showProgress(String msg) {
        if (progressDialog == null) {
            progressDialog = ProgressDialogs.createProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(this);
            progressDialog.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before content is set, which is why it precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        // Each of the three extras is required; if one is missing the activity finishes before any
        // layout is inflated.
        if (bundle.containsKey("Year") == false) {
            finish();
            return;
        }
        String yearStr = bundle.getString("Year");
        if (bundle.containsKey("Month") == false) {
            finish();
            return;
        }
        String monthStr = bundle.getString("Month");
        if (bundle.containsKey("ID") == false) {
            finish();
            return;
        }
        String idStr = bundle.getString("ID");

        // A non-numeric extra makes parseInt throw, and the catch below finishes the activity.
        try {
            int year = Integer.parseInt(yearStr);
            int month = Integer.parseInt(monthStr);
            int albumId = Integer.parseInt(idStr);
            this.year = year;
            this.month = month;
            this.albumId = albumId;
            // create start and end date
            Date startDt = new Date(year - 1900, month - 1, 1);
            // Passing the one-based month as the zero-based index gives the first day of the next
            // month; for Month 12 of 2014 the index 12 rolls over to 2015-01-01.
            Date endDt = new Date(year - 1900, month, 1);
            startMillis = startDt.getTime();
            endMillis = endDt.getTime();
            targetItem = new PhotoItem(albumId, "", "", "", false, null);
        } catch (Exception e) {
            AppLog.logThrowable(e);
            finish();
            return;
        }

        setContentView(R.layout.show_album_detailpage);

        gallery = (AlbumGallery) findViewById(R.id.gallery);
        infoView = (TextView) findViewById(R.id.infoTv);
        pageView = (TextView) findViewById(R.id.pageTv);

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // getItem returns null for an out-of-range position, so the null check below skips
                // an invalid position.
                PhotoItem item = (PhotoItem) adapter.getItem(position);
                if (item != null) {
                    // dateText is empty when DATE_TAKEN could not be parsed, and in that case a
                    // localized unknown-date message is shown instead.
                    if (TextUtils.isEmpty(item.dateText)) {
                        infoView.setText(getString(R.string.ph_album_unknown_date));
                    } else {
                        infoView.setText(item.dateText);
                    }
                    // Page text is one-based; the third of 42 photos reads "3/42", and because the
                    // query orders by DATE_TAKEN descending, page 1 is the newest photo.
                    pageView.setText((position + 1) + "/" + adapter.getCount());
                    selectedPath = item.path;
                    selectedHasNote = item.hasNote;
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        bucketFilter = new HashSet();
        loadTask = new LoadAlbumTask();
        // The task starts before thumbSize and displayOptions are assigned below, but getView
        // reads them only after onPostExecute has set the adapter.
        loadTask.startTask(new Void[] { null });
        showProgress(getString(R.string.msg_wait_a_moment));

        thumbSize = new ImageSize(800, 800);
        displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).considerExifParams(true).build();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinfl = getMenuInflater();
        menuinfl.inflate(R.menu.album_detail_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Every action needs a photo to have been selected; while selectedPath is empty each case
        // does nothing. The method returns true for any item.
        switch (item.getItemId()) {
            case R.id.menu_shownote:
                if (TextUtils.isEmpty(selectedPath) == false) {
                    NoteDialogs.showNoteDetail(this, selectedPath);
                }
                break;
            case R.id.menu_editnote:
                if (TextUtils.isEmpty(selectedPath) == false) {
                    NoteDialogs.editNote(this, selectedPath);
                }
                break;
            case R.id.menu_fileinfo:
                if (TextUtils.isEmpty(selectedPath) == false) {
                    NoteDialogs.showFileDetail(this, selectedPath);
                }
                break;
            case R.id.menu_open_filepos:
                if (TextUtils.isEmpty(selectedPath) == false) {
                    File f = new File(selectedPath);
                    if (f.exists()) {
                        // The browser opens with the photo's folder as both root and start path
                        // and focuses the file by name, and this activity then finishes.
                        Intent intent = new Intent(this, ScrollMain.class);
                        intent.putExtra("browserroot", f.getParentFile().getAbsolutePath());
                        intent.putExtra("startpath", f.getParentFile().getAbsolutePath());
                        intent.putExtra("file_to_focus", f.getName());
                        startActivity(intent);
                        finish();
                    }
                }
                break;
            case R.id.menu_send:
                if (TextUtils.isEmpty(selectedPath) == false) {
                    File file = new File(selectedPath);
                    FileIntentUtils.shareFile(this, file, "");
                }
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Loading is stopped only when the activity is really closing, not on an ordinary pause.
        if (isFinishing()) {
            dismissProgress();
            if (loadTask != null) {
                loadTask.stopTask();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Both note items are visible only when the selected photo's hasNote flag is set, which
        // loadImages sets only for JPEG MIME types.
        menu.findItem(R.id.menu_shownote).setVisible(selectedHasNote);
        menu.findItem(R.id.menu_editnote).setVisible(selectedHasNote);
        return true;
    }

    private class PhotoItem {
        public int id;
        public String title;
        public String path;
        public String dateText;
        public boolean hasNote;
        /**
         * Always null for items created in this file; thumbnails are loaded through the image
         * loader instead.
         */
        public SoftReference thumbRef;

        public PhotoItem(int id, String title, String path, String dateText, boolean hasNote, SoftReference thumbRef) {
            this.id = id;
            this.title = title;
            this.path = path;
            this.dateText = dateText;
            this.hasNote = hasNote;
            this.thumbRef = thumbRef;
        }
    }

    private class GalleryAdapter extends BaseAdapter {
        /**
         * Set by LoadAlbumTask.stopTask; loadImages checks it before each cursor row so an
         * abandoned load ends early, keeping the rows already read.
         */
        public boolean stopped = false;
        /**
         * Index of the row whose _ID matches targetItem.id; it stays 0 when no row matches.
         */
        public int selectedPosition = 0;
        public ArrayList items = new ArrayList();
        private LayoutInflater inflater;
        private ImageView imageView;
        private int defaultImageRes;

        public GalleryAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            TypedArray a = obtainStyledAttributes(R.styleable.GalleryTheme);
            defaultImageRes = a.getResourceId(0, 0);
            a.recycle();
        }

        public void loadImages() {
            // Clearing first means a repeated call rebuilds the list instead of appending
            // duplicates.
            items.clear();

            ContentResolver cr = getContentResolver();
            String[] imageColumns = { MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, BaseColumns._ID, MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.MIME_TYPE };
            String whereClause = null;
            // Both bounds go through sqlEscapeString, so they are compared as quoted literals. The
            // range is half-open, so a photo taken exactly at endMillis belongs to the next month.
            whereClause = MediaStore.Images.ImageColumns.DATE_TAKEN + " >= " + DatabaseUtils.sqlEscapeString(String.valueOf(startMillis)) + " AND "
                    + MediaStore.Images.ImageColumns.DATE_TAKEN + " < " + DatabaseUtils.sqlEscapeString(String.valueOf(endMillis));

            // add bucket filter if any
            String orderBy = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";
            // The bucket filter is applied only with 1 to 19 names; with 20 or more the query
            // keeps every bucket in the month.
            if (bucketFilter.size() > 0 && bucketFilter.size() < 20) {
                StringBuilder sb = new StringBuilder();
                Iterator iter = bucketFilter.iterator();
                boolean appendMore = true;
                // next() is called before hasNext() is checked, which relies on the size check
                // above. Two names give BUCKET_DISPLAY_NAME = 'A' OR BUCKET_DISPLAY_NAME = 'B',
                // each value escaped.
                while (appendMore) {
                    sb.append(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                    sb.append(" = ");
                    sb.append(DatabaseUtils.sqlEscapeString((String) iter.next()));
                    if (iter.hasNext() == false) {
                        appendMore = false;
                    } else {
                        sb.append(" OR ");
                    }
                }

                if (sb.length() > 0) {
                    // The OR list is wrapped in parentheses so it binds as one condition to the
                    // date range instead of splitting it.
                    whereClause += " AND ( ";
                    whereClause += sb.toString();
                    whereClause += " )";
                }
            }

            Cursor imageCursor = null;
            try {
                imageCursor = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, whereClause, orderBy);
            } catch (Exception e) {
                AppLog.logThrowable(e);
                // If the filtered query throws, it is retried with only the date range, so the
                // gallery shows the whole month rather than nothing. An exception from the retry
                // is not caught here.
                whereClause = MediaStore.Images.ImageColumns.DATE_TAKEN + " >= " + DatabaseUtils.sqlEscapeString(String.valueOf(startMillis)) + " AND "
                        + MediaStore.Images.ImageColumns.DATE_TAKEN + " < " + DatabaseUtils.sqlEscapeString(String.valueOf(endMillis));
                imageCursor = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, whereClause, orderBy);
            }
            if (imageCursor != null) {

                int idCol = imageCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                int dataCol = imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                int mTakenCol = imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                int mMimeCol = imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE);

                try {
                    int index = 0;
                    while (imageCursor.moveToNext()) {
                        if (stopped) {
                            break;
                        }

                        String data = imageCursor.getString(dataCol);
                        int imageId = imageCursor.getInt(idCol);
                        String dateTakenStr = imageCursor.getString(mTakenCol);
                        String mimeTypeStr = imageCursor.getString(mMimeCol);

                        // hasNote is true only when the MIME type ends with "jpeg", for example
                        // image/jpeg. PNG or unknown types get false.
                        boolean hasNote = mimeTypeStr != null && mimeTypeStr.endsWith("jpeg");

                        String dateStr = "";
                        try {
                            // DATE_TAKEN is read as a string and parsed as milliseconds; a null or
                            // non-numeric value leaves dateStr empty.
                            dateStr = dateFormat.format(new Date(Long.parseLong(dateTakenStr)));
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                        }

                        if (targetItem.id == imageId) {
                            selectedPosition = index;
                        }

                        PhotoItem item = new PhotoItem(imageId, "", data, dateStr, hasNote, null);
                        items.add(item);

                        index++;
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                } catch (OutOfMemoryError e) {
                    AppLog.logThrowable(e);
                    SystemUtils.requestGarbageCollection();
                }

                // The cursor is closed on every path past the query, including after a stop or an
                // error in the loop.
                try {
                    imageCursor.close();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (position < 0 || position >= getCount()) {
                return null;
            }
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout item;

            if (convertView == null) {
                item = (LinearLayout) inflater.inflate(R.layout.show_album_detailpage_galleryitem, parent, false);
            } else {
                item = (LinearLayout) convertView;
            }

            try {
                imageView = (ImageView) item.findViewById(R.id.imgView);
                // The placeholder is set first so that a recycled view does not briefly show the
                // previous photo while the new one loads.
                imageView.setImageResource(R.drawable.circle_menu_transparent);

                PhotoItem iitem = (PhotoItem) getItem(position);
                if (iitem != null) {
                    Uri imageUri = Uri.fromFile(new File(iitem.path));
                    imageLoader.displayImage(imageUri.toString(), new ImageViewAware(imageView), displayOptions, thumbSize, null, null);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } catch (OutOfMemoryError e) {
                AppLog.logThrowable(e);
            }

            return item;
        }
    }

    class LoadAlbumTask extends CommonTask<Void, Void, Void> {
        /**
         * Setting the adapter's stopped flag ends the cursor loop early, and cancel(true) makes
         * onPostExecute skip attaching the adapter.
         */
        public void stopTask() {
            if (adapter != null) {
                adapter.stopped = true;
            }
            cancel(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The set is cleared before reading so a rerun of the task does not mix in names from
            // an earlier filter.
            bucketFilter.clear();
            SharedPreferences prefs = getSharedPreferences("ShowAlbumActivity", Context.MODE_PRIVATE);
            String filter = prefs.getString("checked_filter_pref_key", "");
            if (TextUtils.isEmpty(filter) == false) {
                // The stored filter is one string with names joined by "!@#$"; empty tokens are
                // skipped, so an empty preference adds no names and applies no bucket filter.
                StringTokenizer2 st = new StringTokenizer2(filter, "!@#$");
                while (st.hasMoreTokens()) {
                    String tk = st.nextToken();
                    if (TextUtils.isEmpty(tk)) {
                        continue;
                    }
                    bucketFilter.add(tk);
                }
            }

            adapter = new GalleryAdapter();
            adapter.loadImages();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The spinner is dismissed before the cancellation check so it never stays on screen
            // when loading was stopped.
            dismissProgress();

            if (isCancelled() == true) {
                return;
            }

            gallery.setAdapter(adapter);
            // Setting the selection after the adapter lets the gallery open on the photo whose id
            // matched the ID extra, or on the first photo.
            gallery.setSelection(adapter.selectedPosition);
        }

    }

}
