/*
 * Shows the images of one media-store bucket in a swipeable gallery and offers note, info, share
 * and open-location actions for the image on screen. onCreate requires four string extras and
 * finishes if any is missing or unparsable. It then starts a LoadTask and a spinner. The task
 * builds a GalleryAdapter in the background, and loadItems queries the image store for that
 * bucket, newest first. onPostExecute attaches the adapter and jumps to the row whose id matches
 * the requested ID. The selection listener keeps filePath and hasNote current, and the menu
 * handlers read both. onPause stops the task only when the activity is finishing.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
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

import org.dalvero.zipperplus.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.SystemUtils;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import note.NoteDialogs;

@Deprecated
public class ShowAlbumDetailActivity extends MyActivity implements DialogInterface.OnCancelListener {
    /**
     * Parsed from the "ID" extra, which is also the id loadItems looks for to pick the opening
     * position.
     */
    private int bucketId;
    private long startTime;
    private long endTime;
    /**
     * Carries only the requested id; its path, date and other fields are placeholders.
     */
    private PhotoItem initialItem;
    private AlbumGallery gallery;
    private TextView infoView;
    private TextView pageView;
    /**
     * Replaced by LoadTask on its background step, then read by the selection listener and
     * stopTask.
     */
    public GalleryAdapter adapter;
    private String bucketName;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd a h:mm");
    private ProgressDialog progressDialog;
    /**
     * Mirrors isJpeg of the selected image and decides whether the note menu items are visible.
     */
    private boolean hasNote;
    /**
     * Path of the selected image; while empty or null, every menu action does nothing.
     */
    private String filePath;
    private RequestOptions imageOptions;
    private LoadTask loadTask;

    /**
     * Plain holder for one gallery row; every construction in this class passes an empty
     * bucketName and a null cachedBitmap.
     */
    private class PhotoItem {
        public String bucketName;
        public String path;
        public String dateStr;
        public boolean isJpeg;
        public int id;
        public SoftReference cachedBitmap;

        public PhotoItem(int mid, String bucketName, String path, String dateStr, boolean isJpeg, SoftReference cachedBitmap) {
            this.id = mid;
            this.bucketName = bucketName;
            this.path = path;
            this.dateStr = dateStr;
            this.isJpeg = isJpeg;
            this.cachedBitmap = cachedBitmap;
        }
    }

    /**
     * Lists the bucket's images as PhotoItems and binds each one to an inflated row through Glide.
     */
    private class GalleryAdapter extends BaseAdapter {
        private Context context;
        public ArrayList items;
        private LayoutInflater inflater;
        private int styleResId;

        private ImageView imageView;
        /**
         * Set by stopTask and checked before each cursor row, so an abandoned load stops early and
         * keeps the rows read so far.
         */
        public boolean cancelled = false;
        /**
         * Index of the row whose id equals initialItem.id; stays 0 when no row matches.
         */
        public int selectedPosition = 0;

        public GalleryAdapter(Context mcontext) {
            this.context = mcontext;
            this.items = new ArrayList();
            this.inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            TypedArray ta;
            // Reads the first attribute of the GalleryTheme styleable, falling back to 0 when the
            // theme does not set it.
            ta = obtainStyledAttributes(R.styleable.GalleryTheme);
            styleResId = ta.getResourceId(0, 0);
            ta.recycle();
        }

        public void loadItems() {
            // Clearing first means a repeated call rebuilds the list instead of appending
            // duplicates.
            items.clear();

            ContentResolver contentresovler = getContentResolver();
            Cursor cursor = null;
            String[] projection = {
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.MIME_TYPE};
            // sqlEscapeString quotes the name and doubles inner single quotes, so a bucket named
            // Tom's becomes 'Tom''s' and the clause stays valid.
            String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = "
                    + DatabaseUtils.sqlEscapeString(bucketName);
            // Sorting DATE_TAKEN descending puts the newest photo at index 0.
            cursor = MediaStore.Images.Media.query(contentresovler, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");

            // A null cursor leaves items empty, so the gallery shows no rows.
            if (cursor != null) {
                int _id_index = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int _data_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int _datetaken_index = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                int _mime_type_index = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
                try {
                    String strPath;
                    int index = 0;
                    while (cursor.moveToNext()) {
                        if (cancelled)
                            break;
                        strPath = cursor.getString(_data_index);
                        int mid = cursor.getInt(_id_index);
                        String datetaken = cursor.getString(_datetaken_index);
                        String mime_type = cursor.getString(_mime_type_index);
                        boolean tmpJpeg = false;
                        if (mime_type != null) {
                            // A MIME type of "image/jpeg" gives true and "image/png" gives false;
                            // a null type stays false.
                            tmpJpeg = mime_type.endsWith("jpeg");
                        }

                        String tmpdateStr = "";
                        // DATE_TAKEN is read as epoch milliseconds. A null or non-numeric value
                        // throws, the error is logged, and dateStr stays empty, which the
                        // selection listener shows as the unknown-date text.
                        try {
                            Date d = new Date(Long.parseLong(datetaken));
                            tmpdateStr = dateFormat.format(d);
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                        }

                        // remember where the requested image sits so the gallery can open on it
                        if (initialItem.id == mid) {
                            selectedPosition = index;
                        }
                        PhotoItem item = new PhotoItem(mid, "", strPath, tmpdateStr, tmpJpeg, null);
                        items.add(item);
                        index++;
                    }

                } catch (Exception e) {
                    AppLog.logThrowable(e);
                } catch (OutOfMemoryError err) {
                    AppLog.logThrowable(err);
                    SystemUtils.requestGarbageCollection();
                }

                // Closing sits in its own try after the loop, so the cursor is closed even when
                // reading failed part way.
                try {
                    cursor.close();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null, which is why getView and the selection listener
            // check for null.
            if (position >= 0 && position < getCount())
                return this.items.get(position);
            else
                return null;
        }

        @Override
        public long getItemId(int position) {
            // The row's position doubles as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout view = null;
            // A recycled row is reused and only inflated when the gallery supplies none.
            if (convertView == null) {
                view = (LinearLayout) this.inflater.inflate(R.layout.show_album_detailpage_galleryitem, parent, false);
            } else {
                view = (LinearLayout) convertView;
            }

            try {
                imageView = (ImageView) view.findViewById(R.id.imgView);
                PhotoItem item = (PhotoItem) getItem(position);
                if (item != null) {
                    // The file path becomes a file URI that Glide decodes with the shared
                    // imageOptions, which cap it at 800 by 800.
                    Uri uri = Uri.fromFile(new File(item.path));

                    Glide.with(context)
                            .load(uri)
                            .apply(imageOptions)
                            .into(imageView);
                }

            } catch (Exception e) {
                AppLog.logThrowable(e);
            } catch (OutOfMemoryError error) {
                AppLog.logThrowable(error);
            }
            return view;
        }

    }

    class LoadTask extends CommonTask<Void, Void, Void> {
        private Context context;

        LoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The adapter is built off the main thread and stored in the activity field that
            // stopTask and the listener use.
            adapter = new GalleryAdapter(this.context);
            adapter.loadItems();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismissing before the cancel check ensures the spinner closes even when the load was
            // abandoned.
            dismissProgress();
            if (isCancelled()) {
                return;
            }

            gallery.setAdapter(adapter);
            // Opens the gallery on the requested image rather than the newest one.
            gallery.setSelection(adapter.selectedPosition);
        }

        /**
         * The flag is set before cancelling, so a loadItems loop already running exits at its next
         * row.
         */
        public void stopTask() {
            if (adapter != null)
                adapter.cancelled = true;
            cancel(true);
        }
    }

    /**
     * Clearing the field after dismissing lets showProgress create a fresh dialog next time.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            progressDialog = null;
        }
    }

    /**
     * Does nothing while a dialog already exists. The dialog is not cancelable, so the back key
     * cannot close it before loading ends.
     */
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
        // Reapplies the app's chosen language after a configuration change.
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Bundle intentBundle = this.getIntent().getExtras();
        // Each of the four extras is required and is read as a string; if any is absent, the
        // activity finishes before any layout is set.
        if (intentBundle.containsKey("Bucket Name")) {
            bucketName = intentBundle.getString("Bucket Name");
        } else {
            this.finish();
            return;
        }

        String startStr;
        if (intentBundle.containsKey("Start Time")) {
            startStr = intentBundle.getString("Start Time");
        } else {
            this.finish();
            return;
        }

        String endStr;
        if (intentBundle.containsKey("End Time")) {
            endStr = intentBundle.getString("End Time");
        } else {
            this.finish();
            return;
        }

        String idStr;
        if (intentBundle.containsKey("ID")) {
            idStr = intentBundle.getString("ID");
        } else {
            this.finish();
            return;
        }
        // A number format failure in any extra finishes the activity. Ordering with min and max
        // means start 500 and end 100 still give startTime 100 and endTime 500.
        try {
            long start = Long.parseLong(startStr);
            long end = Long.parseLong(endStr);
            int id = Integer.parseInt(idStr);
            long max = Math.max(start, end);
            this.startTime = Math.min(start, end);
            this.endTime = max;
            bucketId = id;
            initialItem = new PhotoItem(id, "", "", "", false, null);
        } catch (Exception e) {
            AppLog.logThrowable(e);
            this.finish();
            return;
        }

        setContentView(R.layout.show_album_detailpage);

        gallery = (AlbumGallery) findViewById(R.id.gallery);

        infoView = (TextView) findViewById(R.id.infoTv);
        pageView = (TextView) findViewById(R.id.pageTv);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // Fills the date line, page counter, filePath and hasNote from the image now in
                // view.
                PhotoItem item = (PhotoItem) adapter.getItem(position);
                if (item != null) {
                    if (TextUtils.isEmpty(item.dateStr))
                        infoView.setText(getString(R.string.ph_album_unknown_date));
                    else
                        infoView.setText(item.dateStr);
                    // Positions are zero-based, so the first of 12 images reads "1/12".
                    pageView.setText(position + 1 + "/" + adapter.getCount());
                    filePath = item.path;
                    hasNote = item.isJpeg;
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        // Loading starts before the spinner is shown, and onPostExecute closes the spinner.
        loadTask = new LoadTask(this);
        loadTask.startTask((Void) null);
        showProgress(this.getString(R.string.msg_wait_a_moment));

        // One options object is shared by every row: a transparent placeholder and error image, an
        // 800 by 800 size cap, and automatic disk caching.
        imageOptions = new RequestOptions()
                .placeholder(R.drawable.circle_menu_transparent)
                .error(R.drawable.circle_menu_transparent)
                .override(800, 800)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.album_detail_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_editnote:
                if (!TextUtils.isEmpty(filePath)) {
                    NoteDialogs.editNote(this, filePath);
                }
                break;

            case R.id.menu_fileinfo:
                if (!TextUtils.isEmpty(filePath)) {
                    NoteDialogs.showFileDetail(this, filePath);
                }
                break;

            // Opens the file browser rooted at the image's folder with the file focused, then
            // closes this screen; nothing happens when the file no longer exists.
            case R.id.menu_open_filepos:
                if (!TextUtils.isEmpty(filePath)) {
                    File f = new File(filePath);
                    if (f.exists()) {
                        Intent mainActivity = new Intent(this, ScrollMain.class);
                        mainActivity.putExtra("browserroot", f.getParentFile().getAbsolutePath());
                        mainActivity.putExtra("startpath", f.getParentFile().getAbsolutePath());
                        mainActivity.putExtra("file_to_focus", f.getName());
                        startActivity(mainActivity);
                        this.finish();
                    }
                }
                break;

            case R.id.menu_send:
                if (!TextUtils.isEmpty(filePath)) {
                    FileIntentUtils.shareFile(this, new File(filePath), "");
                }
                break;

            case R.id.menu_shownote:
                if (!TextUtils.isEmpty(filePath)) {
                    NoteDialogs.showNoteDetail(this, filePath);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Limited to finishing, so a pause that is not followed by finishing leaves the load
        // running.
        if (this.isFinishing()) {
            this.dismissProgress();
            if (this.loadTask != null) {
                this.loadTask.stopTask();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The view-note and edit-note items appear only while the selected image is a JPEG.
        MenuItem miViewNotes = menu.findItem(R.id.menu_shownote);
        miViewNotes.setVisible(hasNote);
        MenuItem miEditNotes = menu.findItem(R.id.menu_editnote);
        miEditNotes.setVisible(hasNote);
        return true;
    }

    /**
     * Intentionally takes no action; the progress dialog is not cancelable.
     */
    @Override
    public void onCancel(DialogInterface dialog) {

    }
}
