/*
 * Shows the device's photos as a list grouped by year and month. Each year gets a separator row,
 * followed by one row per month with a photo count and a thumbnail of that month's newest photo.
 * onCreate starts a LoadAlbumTask and shows a cancelable progress dialog. The task reads
 * bucket-name filters into mCheckedFilters, builds an AlbumAdapter and calls loadItems, which
 * queries MediaStore in four concurrent chunks and groups the rows. When the task ends, the
 * adapter is attached to the list, and tapping a row opens ShowMonthGridActivity for that row's
 * year and month.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import callback.ResultCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import app.dialog.DialogHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import media.ImageEntry;
import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.schedulers.Schedulers;
import note.StringTokenizer2;

public class ShowMonthActivity extends BasePhotoCalendarActivity implements DialogInterface.OnCancelListener,
        View.OnClickListener {
    /**
     * Kept so onPause can stop loading when the activity finishes.
     */
    private LoadAlbumTask loadTask = null;

    private ListView mListView = null;

    /**
     * Created on the task's background thread and attached to mListView only in onPostExecute, so
     * it is null until the task runs.
     */
    public AlbumAdapter mAdapter = null;

    private DisplayImageOptions mDisplayOptions;
    private ImageSize mImageSize;
    private ProgressDialog mProgress;
    /**
     * Bucket display names used as a query filter: created in onCreate, refilled by
     * doInBackground, and read by loadItems.
     */
    private HashSet mCheckedFilters;

    /**
     * Shared by every MonthItem to fill datetakenstr, giving text like "2023-05-14 PM 3:07" in the
     * default locale and time zone.
     */
    private SimpleDateFormat mDateSmp = new SimpleDateFormat("yyyy-MM-dd a h:mm");

    /**
     * The body is empty, so every log call in this class produces no output.
     */
    public static void log(String msg) {
    }

    /**
     * One list entry; both year separator rows and month rows use this type, and getItemViewType
     * decides which layout shows it.
     */
    private class MonthItem {
        public int index;
        public String label;
        public long datetaken;
        public String datetakenstr;
        public int count;
        public int year;
        public int month;
        public Bitmap thumbnail;
        public String strpath;

        public MonthItem(int item_index, String label, long datetaken, int count, Bitmap thumb) {
            this.index = item_index;
            this.label = label;
            this.datetaken = datetaken;
            this.count = count;
            this.thumbnail = thumb;

            // set date string
            try {
                Date date = new Date(datetaken);
                this.datetakenstr = mDateSmp.format(date);
                // getYear counts from 1900 and getMonth from 0, so raw values 123 and 4 become
                // year 2023 and month 5, both in the default time zone; loadItems uses the same
                // arithmetic for grouping.
                year = date.getYear() + 1900;
                month = date.getMonth() + 1;
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }

        public MonthItem(int item_index, String label, long datetaken, int count, String strpath) {
            // The thumbnail stays null, so getView loads the image from strpath instead.
            this(item_index, label, datetaken, count, (Bitmap) null);
            this.strpath = strpath;
        }
    }


    /**
     * Holds a flat list of separators and month rows in display order, plus the set of separator
     * positions; loadItems fills both once on the task thread before the adapter is attached.
     */
    class AlbumAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;

        private ArrayList items;

        /**
         * Set by stopTask from the UI thread; the row loop in queryImages and the grouping loop in
         * loadItems stop when they see it.
         */
        public boolean cancelled = false;

        private Context mContext;

        private TextView mTvName;

        private TextView mTvSize;

        private TextView mTvSeparator;

        private ImageView mIvIcon;

        /**
         * A 42dp square target size for the Glide request, so thumbnails are decoded at row size
         * rather than full size.
         */
        private final int mIconWidth, mIconHeight;

        private String resMonth;

        /**
         * Indexes into items that hold year separators; getItemViewType maps these to type 1 and
         * all others to 0.
         */
        private HashSet mSeparatorPos;

        public AlbumAdapter(Context context) {
            this.mContext = context;
            items = new ArrayList();
            mSeparatorPos = new HashSet();
            mInflater = (LayoutInflater) ShowMonthActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mIconWidth = (int) DensityUtil.dipToPixel(context, 42.0f);
            mIconHeight = mIconWidth;
            resMonth = getString(R.string.month);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            if (position < 0 || position >= getCount())
                return null;
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two types let ListView hand back only a recycled view of the same type, so a
            // separator layout never receives row data.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return mSeparatorPos.contains(position) ? 1 : 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            int itemViewType = getItemViewType(position);

            // Inflate only when nothing was recycled; a recycled view already has the layout for
            // its type.
            if (view == null) {
                switch (itemViewType) {
                    case 0:
                        view = (ViewGroup) mInflater.inflate(R.layout.show_month_listrow, parent, false);
                        break;
                    case 1:
                        view = (ViewGroup) mInflater.inflate(R.layout.show_month_list_separator, parent, false);
                        break;
                }
            }

            // getItem returns null outside 0..count-1; the view is then returned unfilled.
            MonthItem item = (MonthItem) getItem(position);
            if (item != null) {
                switch (itemViewType) {
                    case 0:
                        mIvIcon = (ImageView) view.findViewById(R.id.icon);
                        mTvName = (TextView) view.findViewById(R.id.name);
                        mTvSize = (TextView) view.findViewById(R.id.size);

                        if (StringUtils.isNotEmpty(item.strpath)) {
                            // Loads the month's newest photo from disk, showing a transparent
                            // placeholder until it decodes, then center-crops it to the square
                            // icon.
                            RequestBuilder<?> requestBuilder = Glide.with(mContext).load(new File(item.strpath)).placeholder(R.drawable.transparent_placeholder);
                            requestBuilder = requestBuilder.override(mIconWidth, mIconHeight);
                            requestBuilder.centerCrop().into(mIvIcon);
                        } else {
                            // Fallback for items built without a path; their thumbnail may be
                            // null, which leaves the icon empty.
                            mIvIcon.setImageBitmap(item.thumbnail);
                        }
                        mIvIcon.setVisibility(View.VISIBLE);
                        // The label is the month number, so May shows as "5" followed by the month
                        // string resource, with the count in parentheses after it.
                        mTvName.setText(item.label + resMonth);
                        mTvSize.setText(" (" + String.valueOf(item.count) + ")");
                        break;
                    case 1:
                        mTvSeparator = (TextView) view.findViewById(R.id.separatorBar);
                        // An empty label falls back to the unknown-date string.
                        if (TextUtils.isEmpty(item.label))
                            mTvSeparator.setText(getString(R.string.ph_album_unknown_date));
                        else
                            mTvSeparator.setText(item.label);
                        break;
                }
            }
            return view;
        }

        /**
         * Runs the full query again and walks only the rows at positions start up to end. It keeps
         * rows whose bucket name, date taken and path are non-empty and whose file exists, and
         * returns them as ImageEntry objects in cursor order.
         */
        private ArrayList queryImages(ContentResolver resolver, String[] cols, String selection, String sortOrder,
                int start, int end, int nameIdx, int idIdx, int pathIdx, int dateTakenIdx) {
            int rangeSize = end - start;
            ArrayList list;
            // Presizes the list only for ranges over ten rows; smaller ranges use the default
            // capacity.
            if (rangeSize > 10) {
                list = new ArrayList(rangeSize);
            } else {
                list = new ArrayList();
            }
            Cursor cursor = null;
            try {
                cursor = Images.Media.query(resolver, Images.Media.EXTERNAL_CONTENT_URI, cols, selection, sortOrder);
                // This is false for an empty range (chunks 0 to 2 when there are fewer than 4 rows)
                // and when start is past the last row; the chunk then stays empty.
                if (start < end && cursor.moveToPosition(start)) {
                    log("moveToPosition=" + start);
                    // Rows that are filtered out still use up positions in the range, so a chunk
                    // can return fewer entries than end minus start.
                    do {
                        String bucketName = cursor.getString(nameIdx);
                        String path = cursor.getString(pathIdx);
                        int id = cursor.getInt(idIdx);
                        String dateTaken = cursor.getString(dateTakenIdx);
                        if (!TextUtils.isEmpty(bucketName) && !TextUtils.isEmpty(dateTaken)
                                && !TextUtils.isEmpty(path) && new File(path).exists()) {
                            long dateTakenValue;
                            try {
                                dateTakenValue = Long.parseLong(dateTaken);
                            } catch (NumberFormatException e) {
                                AppLog.logThrowable(e);
                                // Inside a do-while, continue jumps to the loop condition, so the
                                // cursor still advances past the unparsable row.
                                continue;
                            }
                            list.add(new ImageEntry(bucketName, path, id, dateTakenValue));
                        }
                    } while (cursor.moveToNext() && cursor.getPosition() < end && !cancelled);
                }
            } catch (Exception e) {
                // Any query or read error is logged, and the rows collected so far are still
                // returned.
                AppLog.logThrowable(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return list;
        }

        /**
         * Splits totalItemCount into four position ranges; for 10 rows, chunkSize is 2, giving
         * ranges 0-2, 2-4, 4-6 and 6-10. The literal 3 is the last index for folderCount 4 in
         * loadItems, and changing one requires changing the other. The chunk index is paired with
         * the result so the caller can restore order.
         */
        private Pair loadChunk(Integer chunkIndex, int chunkSize, int totalItemCount, ContentResolver resolver,
                String[] cols, String selection, String sortOrder, int nameIdx, int idIdx, int pathIdx,
                int dateTakenIdx) {
            int start = chunkIndex.intValue() * chunkSize;
            // the last chunk also takes the remainder
            int end = chunkIndex.intValue() == 3 ? totalItemCount : start + chunkSize;
            return new Pair<>(chunkIndex, queryImages(resolver, cols, selection, sortOrder, start, end, nameIdx,
                    idIdx, pathIdx, dateTakenIdx));
        }

        private ObservableSource loadChunkAsync(int chunkSize, int totalItemCount, ContentResolver resolver, String[] cols,
                String selection, String sortOrder, int nameIdx, int idIdx, int pathIdx, int dateTakenIdx,
                Integer chunkIndex) {
            // Each chunk runs on an io worker, so under flatMap the four chunks query concurrently
            // and may finish in any order.
            return Observable.fromCallable(() -> loadChunk(chunkIndex, chunkSize, totalItemCount, resolver, cols,
                    selection, sortOrder, nameIdx, idIdx, pathIdx, dateTakenIdx)).subscribeOn(Schedulers.io());
        }

        /**
         * Builds items from all matching images. It first counts rows, then loads four chunks in
         * parallel, joins them back in newest-first order, and finally walks them once to add year
         * separators and month rows with counts.
         */
        public void loadItems() {
            ContentResolver resolver = getContentResolver();
            String[] cols = new String[]{Images.Media.BUCKET_DISPLAY_NAME, Images.Media._ID, Images.ImageColumns.DATA, Images.Media.DATE_TAKEN};
            Cursor cursor = null;
            String selection = null;
            // Filters apply only for 1 to 19 names; with none or 20 or more, selection stays null
            // and every image is listed.
            if (mCheckedFilters.size() > 0 && mCheckedFilters.size() < 20) {
                StringBuilder strBuff = new StringBuilder();
                Iterator ite = mCheckedFilters.iterator();
                while (ite.hasNext()) {
                    strBuff.append(Images.Media.BUCKET_DISPLAY_NAME);
                    strBuff.append(" = ");
                    // sqlEscapeString quotes each name, producing a selection like
                    // bucket_display_name = 'Camera' OR bucket_display_name = 'Screenshots'.
                    strBuff.append(DatabaseUtils.sqlEscapeString((String) ite.next()));
                    if (ite.hasNext()) {
                        strBuff.append(" OR ");
                    }
                }
                if (strBuff.length() > 0) {
                    selection = strBuff.toString();
                }
            }
            try {
                // Newest date taken first, with ties broken by date added; the chunk queries use
                // the same order, so their positions line up with this count.
                cursor = Images.Media.query(
                        resolver,
                        Images.Media.EXTERNAL_CONTENT_URI,
                        cols,
                        selection,
                        Images.Media.DATE_TAKEN + " DESC," + Images.Media.DATE_ADDED + " DESC");
            } catch (Exception e) {
                // If the filtered query throws, the query is retried without a filter, so a bad
                // selection still lists all images.
                AppLog.logThrowable(e);
                selection = null;
                // load album again without filter
                cursor = Images.Media.query(
                        resolver,
                        Images.Media.EXTERNAL_CONTENT_URI,
                        cols,
                        null,
                        Images.Media.DATE_TAKEN + " DESC," + Images.Media.DATE_ADDED + " DESC");
            }

            // With no cursor, items stays empty and the list shows nothing.
            if (cursor == null) {
                return;
            }

            // This first query only supplies the row count and column indexes; the chunk queries
            // use the same cols array, so the indexes stay valid after this cursor is closed.
            int folderCount = 4, totalItemCount = cursor.getCount();
            int chunkSize = totalItemCount / folderCount;
            int nameIdx = cursor.getColumnIndex(Images.Media.BUCKET_DISPLAY_NAME);
            int idIndex = cursor.getColumnIndex(Images.Media._ID);
            int pathIndex = cursor.getColumnIndex(Images.ImageColumns.DATA);
            int dateTakenIdx = cursor.getColumnIndex(Images.Media.DATE_TAKEN);

            try {
                cursor.close();
                cursor = null;
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }

            // Only a capacity hint for the joined list.
            final ArrayList<ImageEntry> allItems = new ArrayList<>(totalItemCount * 2);

            log("totalItemCount=" + totalItemCount);

            final String querySelection = selection;
            // toList gathers the four index and list pairs, and blockingSubscribe holds the task
            // thread until all of them are done, so the grouping loop below sees the full list.
            Observable.range(0, folderCount)
                    .flatMap(index -> loadChunkAsync(chunkSize, totalItemCount, resolver, cols, querySelection, Images.Media.DATE_TAKEN + " DESC," + Images.Media.DATE_ADDED + " DESC", nameIdx, idIndex, pathIndex, dateTakenIdx, (Integer) index))
                    .toList().blockingSubscribe(
                            fromDatabase -> {
                                log("doOnSuccess");

                                if (!cancelled) {
                                    List chunks = (List) fromDatabase;
                                    // Sorting by chunk index restores the newest-first order
                                    // across chunks that finished out of order.
                                    Collections.sort(chunks, (pair1, pair2) -> ((Integer) ((Pair) pair1).first).compareTo((Integer) ((Pair) pair2).first));

                                    Iterator it = chunks.iterator();
                                    while (it.hasNext()) {
                                        Pair pair = (Pair) it.next();
                                        allItems.addAll((ArrayList) pair.second);
                                        ((ArrayList) pair.second).clear();
                                    }
                                }
                            },
                            throwable -> AppLog.logThrowable((Throwable) throwable)
                    );
            log("start for loop~");

            // Entries arrive newest first, so each month and year forms one run. For dates
            // 2023-05, 2023-05, 2023-03 and 2022-12, items becomes: separator 2023, month 5 with
            // count 2, month 3 with count 1, separator 2022, month 12 with count 1; mSeparatorPos
            // is then {0, 3}.
            int lastMonth = -1, itemMonth = 0, lastYear = -1, itemYear = 0;
            MonthItem monthItem = null;
            for (ImageEntry BpImage : allItems) {
                if (cancelled) {
                    break;
                }

                // If the date conversion fails, year and month stay 0 and the entry is grouped
                // under year 0.
                long imgDateTaken = 0L;
                itemYear = 0;
                itemMonth = 0;
                try {
                    imgDateTaken = BpImage.dateTaken;
                    Date date = new Date(imgDateTaken);
                    itemYear = date.getYear() + 1900;
                    itemMonth = date.getMonth() + 1;
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
                // lastYear starts at -1, so the first entry always opens a separator; its position
                // is recorded before it is added, so it matches its index in items.
                if (lastYear != itemYear) {
                    // add separator
                    mSeparatorPos.add(items.size());
                    MonthItem separatorItem = new MonthItem(BpImage.id, String.valueOf(itemYear), imgDateTaken, 1, (Bitmap) null);
                    items.add(separatorItem);
                    lastYear = itemYear;
                    // a new year always starts a new month row
                    lastMonth = -1;
                }
                // The entry belongs to the current month row, so only that row's count grows.
                if (lastMonth == itemMonth) {
                    if (monthItem == null) {
                        monthItem = new MonthItem(BpImage.id, String.valueOf(itemMonth), imgDateTaken, 0, BpImage.path);
                        items.add(monthItem);
                    }
                    monthItem.count += 1;
                } else {
                    // A new month row takes this entry's path, which is the month's newest photo
                    // because of the sort order.
                    monthItem = new MonthItem(BpImage.id, String.valueOf(itemMonth), imgDateTaken, 1, BpImage.path);
                    items.add(monthItem);
                    lastMonth = itemMonth;
                }
            }

            // The joined entries are no longer needed once grouped into MonthItems.
            allItems.clear();

            return;
        }

    }


    @Override
    public void showOptionMenu(View view) {
    }

    /**
     * Loads the list off the UI thread and attaches it when done; the progress dialog is dismissed
     * whether or not the task was cancelled.
     */
    class LoadAlbumTask extends CommonTask<Void, Void, Void> {
        Context context;

        LoadAlbumTask(Context context) {
            this.context = context;
        }

        /**
         * The flag is set first so loops already running inside loadItems stop, then the task
         * itself is cancelled.
         */
        public void stopTask() {
            if (mAdapter != null) {
                mAdapter.cancelled = true;
            }
            this.cancel(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // get filters
            mCheckedFilters.clear();
            // Stored filter names are split on the "!@#$" delimiter, and empty tokens are skipped.
            SharedPreferences preferences = getSharedPreferences("ShowAlbumActivity", Context.MODE_PRIVATE);
            String str = preferences.getString("checked_filter_pref_key", "");
            if (!TextUtils.isEmpty(str)) {
                StringTokenizer2 st = new StringTokenizer2(str, "!@#$");
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    if (TextUtils.isEmpty(token)) {
                        continue;
                    }
                    mCheckedFilters.add(token);
                }
            }

            // The adapter is filled on this background thread and only handed to the ListView in
            // onPostExecute.
            mAdapter = (new AlbumAdapter(context));
            long startTime = System.currentTimeMillis();
            // A failure is only logged, and the adapter keeps whatever items were added before it.
            try {
                // add items
                mAdapter.loadItems();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            // Integer division gives whole seconds, so a load of 1.9 seconds logs 1.
            log("consumeTime = " + (System.currentTimeMillis() - startTime) / 1000);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dismissProgress();
            // After cancellation, the filled adapter is never attached.
            if (isCancelled()) {
                return;
            }
            mListView.setAdapter(mAdapter);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void showProgress(String msg) {
        // Only one dialog is created while mProgress is set; further calls do nothing.
        if (mProgress == null) {
            mProgress = ProgressDialogs.createProgressDialog(this);
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setMessage(msg);
            mProgress.setCancelable(true);
            // Cancelling by back or an outside touch routes to onCancel, which asks whether to
            // close.
            mProgress.setOnCancelListener(this);
            mProgress.show();
        }
    }

    private void dismissProgress() {
        if (mProgress != null) {
            try {
                mProgress.dismiss();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            // Cleared so a later showProgress can create a new dialog.
            mProgress = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The dialog is already gone when this runs; loading continues while the question is
        // shown.
        DialogHelper.showYesNoDialog(this, getString(R.string.notice),
                getString(R.string.ph_album_msg_want_to_cancel_close),
                new ResultCallback<Boolean>() {
                    @Override
                    public void run(Boolean result) {
                        // A null or false answer keeps the activity open; yes finishes it, and
                        // onPause then stops the task.
                        if (result != null && result == true) {
                            finish();
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (v instanceof ImageView) {
            com.bumptech.glide.b_2.a(v.getTag());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.show_month_listpage);

        // This must exist before the task starts, because doInBackground clears and refills it.
        mCheckedFilters = new HashSet();
        mListView = (ListView) findViewById(R.id.album_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Separators are MonthItems too, so tapping a year bar opens the month of that
                // year's newest photo.
                MonthItem item = (MonthItem) mAdapter.getItem(position);
                if (item != null) {
                    openMonthGrid(String.valueOf(item.year), String.valueOf(item.month), String.valueOf(item.index));
                }
            }
        });

        loadTask = (new LoadAlbumTask(this));
        // The task is started before the dialog is shown; dismissProgress tolerates a dialog that
        // is already null.
        loadTask.startTask((Void) null);
        showProgress(getString(R.string.msg_wait_a_moment));

        // set image size
        int imgSize = (int) DensityUtil.dipToPixel(this, 90.0f);
        this.mImageSize = new ImageSize(imgSize, imgSize);
        // set display options
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        this.mDisplayOptions = builder.cacheInMemory(true).considerExifParams(true).build();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Loading is only stopped when the activity is finishing; a plain pause leaves it running.
        if (isFinishing()) {
            dismissProgress();
            if (loadTask != null) {
                loadTask.stopTask();
            }
        }
    }

    private void openMonthGrid(String year, String month, String item_position) {
        // The extras carry the year and month as strings under the keys "Year" and "Month", for
        // example "2023" and "5".
        Intent intent = new Intent(this, ShowMonthGridActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        Bundle bundle = new Bundle();
        bundle.putString("Year", year);
        bundle.putString("Month", month);

        intent.putExtras(bundle);
        startActivity(intent);
    }

}
