/*
 * Shows the photos of one media-store bucket, named by the "Bucket Name" extra, as a list of date
 * headers, each followed by rows of up to four square thumbnails. onCreate shows a spinner and,
 * 300 ms later, starts LoadTask. LoadTask builds a GridAdapter on a worker thread, where
 * loadImages queries the bucket newest first and flattens it into a single rows list.
 * onPostExecute then dismisses the spinner and attaches the adapter. Tapping a thumbnail opens
 * ShowAlbumDetailFastActivity with the bucket, the row's time span and the photo's id. Idle
 * scrolling posts refresh messages to a Handler, and stopTask halts loading once the screen is
 * finishing or destroyed.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

public class ShowAlbumGridActivity extends MyAppCompatActivity implements DialogInterface.OnCancelListener, View.OnClickListener, AbsListView.OnScrollListener {
    /**
     * Set once in onCreate from the launching intent; it filters the media query, titles the
     * action bar and is passed on to the detail screen.
     */
    private String bucketName;
    /**
     * Day key for grouping: consecutive photos share a header only when this text matches, so this
     * pattern (date plus weekday) decides how photos are split into days.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd E");
    /**
     * Date with hour, minute and AM/PM marker, used for each PhotoItem's dateText.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd a h:mm");
    private ProgressDialog progressDialog;
    /**
     * Kept so onPause and onDestroy can stop a running load.
     */
    private LoadTask loadTask;
    private ListView albumList;
    /**
     * Assigned on the worker thread in LoadTask.doInBackground, then read by the handler, stopTask
     * and onPostExecute; null until loading begins.
     */
    public GridAdapter adapter;
    private Handler handler;

    /**
     * Every value is packed as a string under the keys the detail screen reads; as onClick shows,
     * bitmapPosition carries the photo's media-store id.
     */
    private void openAlbumDetail(String bucketName, String startTime, String endTime, String bitmapPosition) {
        Intent intent = new Intent(this, ShowAlbumDetailFastActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        Bundle bundle = new Bundle();
        bundle.putString("Bucket Name", bucketName);
        bundle.putString("Start Time", startTime);
        bundle.putString("End Time", endTime);
        bundle.putString("ID", bitmapPosition);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void initHandler() {
        // Message 0 means refresh: visible rows are rebound, except when the screen is closing or
        // the adapter does not exist yet.
        this.handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    if (!ShowAlbumGridActivity.this.isFinishing()) {
                        if (ShowAlbumGridActivity.this.adapter != null) {
                            ShowAlbumGridActivity.this.adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        };
    }

    private void dismissProgress() {
        // Dismiss failures are logged and swallowed; the field is cleared either way, so a later
        // showProgress can create a new dialog.
        if (this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            this.progressDialog = null;
        }
    }

    private void showProgress(String msg) {
        // One dialog at a time: a call while a dialog exists keeps that dialog and ignores the new
        // message.
        if (this.progressDialog == null) {
            this.progressDialog = ProgressDialogs.createProgressDialog(this);
            // Style 0 is the spinner style; the dialog cannot be cancelled by the user, so it
            // stays until dismissProgress.
            this.progressDialog.setProgressStyle(0);
            this.progressDialog.setMessage(msg);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setOnCancelListener(this);
            this.progressDialog.show();
        }
    }

    public void onCancel(DialogInterface dialog) {
    }

    public void onClick(View v) {
        if (v instanceof ViewGroup) {
            // Only the CardView slots bound in getView carry a GridTag. The times are those of the
            // first and last photo in the tapped row, so with newest-first order the start is the
            // newest photo of the row. For example, photos taken at 1000, 800 and 500 give start
            // 1000 and end 500.
            GridTag tag = (GridTag) v.getTag();
            if (tag != null) {
                openAlbumDetail(this.bucketName, String.valueOf(tag.startTime), String.valueOf(tag.endTime), String.valueOf(tag.id));
            }
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_album_gridpage);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle bundle = getIntent().getExtras();
        // Without the bucket extra there is nothing to query, so the activity closes at once and
        // skips all setup below.
        if (bundle != null && bundle.containsKey("Bucket Name")) {
            this.bucketName = bundle.getString("Bucket Name");
        } else {
            finish();
            return;
        }
        this.albumList = (ListView) findViewById(R.id.album_list);
        this.albumList.setOnScrollListener(this);
        getSupportActionBar().setTitle(this.bucketName);
        try {
            // The load runs 300 ms later on the main thread. onCreate finishes first, so by then
            // initHandler and showProgress below have already run.
            this.albumList.postDelayed(new Runnable() {
                public void run() {
                    try {
                        // The isFinishing check keeps a screen that is already closing from
                        // starting a load.
                        if (!ShowAlbumGridActivity.this.isFinishing()) {
                            ShowAlbumGridActivity.this.loadTask = new LoadTask(ShowAlbumGridActivity.this);
                            ShowAlbumGridActivity.this.loadTask.startTask(new Void[]{null});
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            }, 300);
        } catch (Exception ex) {
            AppLog.logThrowable(ex);
            if (StringUtils.isNotEmpty(ex.getMessage())) {
                Toasts.showToastDuration(this, ex.getMessage(), 0);
            }
        }
        initHandler();
        showProgress(getString(R.string.msg_wait_a_moment));
    }

    protected void onDestroy() {
        super.onDestroy();
        if (this.loadTask != null) {
            this.loadTask.stopTask();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    protected void onPause() {
        super.onPause();
        // Only a finishing pause stops the load; an ordinary pause lets it complete.
        if (isFinishing()) {
            dismissProgress();
            if (this.loadTask != null) {
                this.loadTask.stopTask();
            }
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Scroll state 0 is idle. Pending refreshes are dropped first, then one refresh runs at
        // once and another 200 ms later, so repeated stops never stack up more than two queued
        // rebinds.
        if (scrollState == 0) {
            this.handler.removeMessages(0);
            this.handler.sendEmptyMessage(0);
            this.handler.sendEmptyMessageDelayed(0, 200);
        }
    }

    /**
     * One list row. As a header it holds only the title and no items; as a photo row it holds one
     * to four PhotoItems of the same day.
     */
    private class DateSection {
        public String title;
        public ArrayList<PhotoItem> items;

        public DateSection(String title) {
            this.title = title;
            this.items = new ArrayList<>();
        }
    }

    /**
     * Adapts the flat rows list. Position p is a header exactly when p is in separatorPositions,
     * which loadImages records as each header is appended.
     */
    private class GridAdapter extends BaseAdapter {
        /**
         * Set by stopTask; loadImages checks it before each cursor row and stops with the rows
         * built so far.
         */
        public boolean cancelled = false;
        private Context context;
        private HashSet<Integer> separatorPositions;
        private ArrayList<DateSection> rows;
        private HashMap map;
        private LayoutInflater inflater;

        /**
         * Thumbnails are requested as 42 dp squares.
         */
        private final int thumbWidth;
        private final int thumbHeight;
        private TextView separatorView;


        public GridAdapter(Context context) {
            this.context = context;
            this.map = new HashMap();
            this.rows = new ArrayList<>();
            this.separatorPositions = new HashSet<Integer>();
            this.inflater = (LayoutInflater) ShowAlbumGridActivity.this.getSystemService("layout_inflater");

            this.thumbWidth = (int) DensityUtil.dipToPixel(context, 42.0f);
            this.thumbHeight = this.thumbWidth;
        }

        /**
         * Runs on the LoadTask worker thread and only appends to rows and separatorPositions; the
         * list does not see the adapter until this returns.
         */
        public void loadImages() {
            ContentResolver contentResolver = ShowAlbumGridActivity.this.getContentResolver();
            String[] projection = new String[]{"bucket_display_name", "_id", "_data", "datetaken"};
            // sqlEscapeString turns the bucket name into a quoted SQL literal, so a name
            // containing a quote still matches as plain text.
            String where = "bucket_display_name = " + DatabaseUtils.sqlEscapeString(ShowAlbumGridActivity.this.bucketName);
            String order = "datetaken DESC";
            // Newest first: both the header order and the order inside each row follow date taken,
            // descending.
            Cursor cursor = MediaStore.Images.Media.query(contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, where, order);
            if (cursor != null) {
                int bucketNameColumn = cursor.getColumnIndex("bucket_display_name");
                int idColumn = cursor.getColumnIndex("_id");
                int dataColumn = cursor.getColumnIndex("_data");
                int datetakenColumn = cursor.getColumnIndex("datetaken");
                try {
                    DateSection lastSection = null;
                    String prevDate = "";
                    while (cursor.moveToNext() && !this.cancelled) {
                        String bucketName = cursor.getString(bucketNameColumn);
                        String dataName = cursor.getString(dataColumn);
                        int id = cursor.getInt(idColumn);
                        String datetakenStr = cursor.getString(datetakenColumn);
                        // Entries with no bucket name, no path, a path that is not a regular file,
                        // or an empty file are skipped and never reach the grid.
                        if (!(bucketName == null || bucketName.length() == 0)) {
                            if (StringUtils.isNotEmpty(dataName)) {
                                File file = new File(dataName);
                                if (file.isFile() && file.length() != 0) {
                                    long datetakenLong = 0;
                                    String currentDate;
                                    // If the date cannot be parsed, datetakenLong stays 0 and
                                    // currentDate is empty, so consecutive such photos share one
                                    // header that getView labels as an unknown date.
                                    try {
                                        datetakenLong = Long.parseLong(datetakenStr);
                                        currentDate = ShowAlbumGridActivity.this.dateFormat.format(new Date(datetakenLong));
                                    } catch (Exception ex) {
                                        AppLog.logThrowable(ex);
                                        currentDate = "";
                                    }
                                    // A new date starts with a separator row; photos then fill rows of up to four.
                                    if (lastSection == null || !prevDate.equals(currentDate)) {
                                        // The header's index is the list size before it is added.
                                        // Example: the first photo gives header 0 and photo row 1;
                                        // a fifth photo on that day opens row 2, and the next
                                        // day's header lands at 3 with its photos at 4.
                                        this.separatorPositions.add(this.rows.size());
                                        // The header gets its own section so that its items stay
                                        // empty; photos go to the fresh section added right after
                                        // it.
                                        DateSection section = new DateSection(currentDate);
                                        this.rows.add(section);
                                        lastSection = new DateSection(currentDate);
                                        this.rows.add(lastSection);
                                        prevDate = currentDate;
                                    } else if (lastSection.items.size() >= 4) {
                                        lastSection = new DateSection(currentDate);
                                        this.rows.add(lastSection);
                                    }
                                    lastSection.items.add(new PhotoItem(id, "", dataName, datetakenLong, null));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                } catch (OutOfMemoryError e) {
                    AppLog.logThrowable(e);
                }
                try {
                    cursor.close();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }

        public int getCount() {
            return this.rows.size();
        }

        public Object getItem(int index) {
            // Out-of-range positions give null, and getView then returns the cell without binding
            // it.
            if (index < 0 || index >= getCount()) {
                return null;
            }
            return this.rows.get(index);
        }

        public long getItemId(int index) {
            return (long) index;
        }

        /**
         * Two view types let ListView recycle header and photo views separately, so a recycled
         * convertView matches the type of its position.
         */
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return this.separatorPositions.contains(position) ? 1 : 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup cell;
            int type = getItemViewType(position);
            // Each type inflates its own layout; a recycled view is reused as is and rebound
            // below.
            if (convertView == null) {
                switch (type) {
                    case 0:
                        cell = (ViewGroup) this.inflater.inflate(R.layout.show_album_grid_item, parent, false);
                        break;
                    case 1:
                        cell = (ViewGroup) this.inflater.inflate(R.layout.show_album_grid_seprator, parent, false);
                        break;
                    default:
                        cell = null;
                        break;
                }
            } else {
                cell = (ViewGroup) convertView;
            }
            DateSection dateSection = (DateSection) getItem(position);
            if (dateSection != null) {
                switch (type) {
                    case 0:
                        CardView imgLayout1 = (CardView) cell.findViewById(R.id.imgLayout1);
                        CardView imgLayout2 = (CardView) cell.findViewById(R.id.imgLayout2);
                        CardView imgLayout3 = (CardView) cell.findViewById(R.id.imgLayout3);
                        CardView imgLayout4 = (CardView) cell.findViewById(R.id.imgLayout4);
                        ImageView img1 = (ImageView) cell.findViewById(R.id.img1);
                        ImageView img2 = (ImageView) cell.findViewById(R.id.img2);
                        ImageView img3 = (ImageView) cell.findViewById(R.id.img3);
                        ImageView img4 = (ImageView) cell.findViewById(R.id.img4);
                        // Slot i shows item i. Every shown slot gets the same start and end times,
                        // from the row's first and last items, and differs only in photo id.
                        for (int i = 0; i < dateSection.items.size(); i++) {
                            PhotoItem pi = dateSection.items.get(i);
                            ImageView curImage = null;
                            ViewGroup curLayout = null;
                            switch (i) {
                                case 0:
                                    curLayout = imgLayout1;
                                    curImage = img1;
                                    break;
                                case 1:
                                    curLayout = imgLayout2;
                                    curImage = img2;
                                    break;
                                case 2:
                                    curLayout = imgLayout3;
                                    curImage = img3;
                                    break;
                                case 3:
                                    curLayout = imgLayout4;
                                    curImage = img4;
                                    break;
                            }
                            if (StringUtils.isNotEmpty(pi.path)) {
                                // Glide decodes the file at the thumbnail size, crops it to fill
                                // the square and shows a transparent placeholder until it is
                                // ready.
                                Glide.with(this.context).load(new File(pi.path)).placeholder(R.drawable.transparent_placeholder).override(thumbWidth, thumbHeight).centerCrop().into(curImage);
                            } else {
                                curImage.setImageBitmap(null);
                            }
                            curLayout.setVisibility(View.VISIBLE);
                            curLayout.setOnClickListener(ShowAlbumGridActivity.this);
                            curLayout.setTag(new GridTag(pi.id, dateSection.items.get(0).dateTaken, dateSection.items.get(dateSection.items.size() - 1).dateTaken));
                            curLayout.setFocusable(true);
                            curLayout.setClickable(true);
                        }
                        // Slots past the row's count are cleared and made INVISIBLE rather than
                        // GONE, so a short row keeps their space in the layout and a recycled row
                        // shows no stale photos.
                        for (int j = dateSection.items.size(); j < 4; j++) {
                            switch (j) {
                                case 0:
                                    img1.setImageBitmap(null);
                                    imgLayout1.setVisibility(View.INVISIBLE);
                                    break;
                                case 1:
                                    img2.setImageBitmap(null);
                                    imgLayout2.setVisibility(View.INVISIBLE);
                                    break;
                                case 2:
                                    img3.setImageBitmap(null);
                                    imgLayout3.setVisibility(View.INVISIBLE);
                                    break;
                                case 3:
                                    img4.setImageBitmap(null);
                                    imgLayout4.setVisibility(View.INVISIBLE);
                                    break;
                            }
                        }
                        break;
                    case 1:
                        this.separatorView = (TextView) cell.findViewById(R.id.separatorBar);
                        // A header's title is empty when its date could not be parsed; such
                        // headers show the unknown-date string instead.
                        if (TextUtils.isEmpty(dateSection.title)) {
                            this.separatorView.setText(ShowAlbumGridActivity.this.getString(R.string.ph_album_unknown_date));
                        } else {
                            this.separatorView.setText(dateSection.title);
                        }
                        break;
                }
            }
            return cell;
        }
    }

    /**
     * Attached to each thumbnail slot in getView and read back in onClick to build the detail
     * request.
     */
    private class GridTag {
        public int id;
        public long endTime;
        public long startTime;

        public GridTag(int id, long startTime, long endTime) {
            this.id = id;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    /**
     * One photo from the query. dateText is formatted from dateTaken with timeFormat; a formatting
     * failure is logged and leaves it null.
     */
    private class PhotoItem {
        public String dateText;
        public long dateTaken;
        public int id;
        public String label;
        public String path;

        public PhotoItem(int id, String label, String path, long dateTaken, Bitmap bitmap) {
            this.id = id;
            this.label = label;
            this.path = path;
            this.dateTaken = dateTaken;
            try {
                this.dateText = ShowAlbumGridActivity.this.timeFormat.format(new Date(dateTaken));
            } catch (Exception ex) {
                AppLog.logThrowable(ex);
            }
        }
    }

    /**
     * Builds and fills the adapter on the worker thread, then attaches it to the list on the main
     * thread.
     */
    class LoadTask extends CommonTask<Void, Void, Void> {
        private Context context;

        LoadTask(Context context) {
            this.context = context;
        }

        public void stopTask() {
            // The cancelled flag is set only if doInBackground has already created the adapter;
            // otherwise only cancel(true) applies.
            if (ShowAlbumGridActivity.this.adapter != null) {
                ShowAlbumGridActivity.this.adapter.cancelled = true;
            }
            cancel(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A fresh adapter is made for each load, and the field is assigned before loadImages,
            // so stopTask can reach its cancelled flag while the query runs.
            ShowAlbumGridActivity.this.adapter = new GridAdapter(this.context);
            ShowAlbumGridActivity.this.adapter.loadImages();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The spinner is dismissed in either case; only a load that was not cancelled is
            // attached to the list.
            ShowAlbumGridActivity.this.dismissProgress();
            if (!isCancelled()) {
                ShowAlbumGridActivity.this.albumList.setAdapter(ShowAlbumGridActivity.this.adapter);
            }
        }
    }
}
