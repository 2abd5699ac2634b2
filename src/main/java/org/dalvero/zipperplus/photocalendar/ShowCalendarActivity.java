/*
 * Shows a month calendar of MediaStore photos together with a list of the photos taken on the
 * selected day, and lets the user open a photo's detail screen or edit a text note stored in a
 * JPEG's EXIF data. Touches on the calendar view change the month or select a day. LoadImagesTask
 * queries the images for the calendar's current start and end range on a background thread. It
 * fills two day-keyed tables that GalleryAdapter and loadThumbnail read afterwards. reloadGallery
 * cancels any running load before starting a new one, and loadThumbnail and reloadGallery are
 * public methods not called inside this class.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.PopupMenu;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import gesture.GestureTracker;

import note.ExifNoteStore;
import note.NoteEntry;
import note.StringTokenizer2;

import org.dalvero.zipperplus.R;
import org.dalvero.zipperplus.photocalendar.view.CalendarView;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.ViewUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class ShowCalendarActivity extends BasePhotoCalendarActivity implements View.OnClickListener {
    public ListView listView;

    /**
     * Bucket display names used to narrow the query; when the set is empty the load task fills it
     * from the saved preference, and if it stays empty no bucket filter is applied.
     */
    private HashSet selectedBuckets;
    /**
     * Maps an Integer day of month to an ArrayList of PhotoItem in descending DATE_TAKEN order, so
     * each list starts with the day's latest photo.
     */
    private Hashtable itemsByDay;
    /**
     * Maps an Integer day of month to that day's latest photo only, which is the first row seen
     * under the descending sort; loadThumbnail reads it for calendar cells.
     */
    private Hashtable firstItemByDay;
    public ProgressBar loadingBar;
    private LoadImagesTask loadTask;
    private GestureTracker gestureTracker;
    public GalleryAdapter adapter;
    private CalendarView calendarView;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageSize thumbSize;
    private DisplayImageOptions displayOptions;
    /**
     * Pattern "a h:mm" puts the AM/PM marker before the hour, giving for example "PM 3:05" in an
     * English locale.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("a h:mm");

    /**
     * One image row from the query; the trailing Bitmap constructor argument is not stored.
     */
    private class PhotoItem {

        public int id;

        public String title;

        public String path;

        /**
         * Null means the EXIF note has not been read yet, and an empty string means it was read
         * and none exists, so getView reads each file at most once.
         */
        public String note;

        public long dateTaken;

        /**
         * True only for rows whose MIME type ends in "jpeg"; it controls whether the note edit
         * button is shown.
         */
        public boolean editable;

        public PhotoItem(int id, String title, String path, long dateTaken, boolean editable, Bitmap thumb) {
            this.id = id;
            this.title = title;
            this.path = path;
            this.dateTaken = dateTaken;
            this.editable = editable;
            note = null;
        }
    }

    /**
     * Lists the photos of one calendar day, backed by a list taken straight from itemsByDay rather
     * than a copy.
     */
    public class GalleryAdapter extends BaseAdapter {

        public boolean loaded = false;

        public int selectedPosition = 0;

        private LayoutInflater inflater;

        /**
         * Null when no day is set or the chosen day has no photos, which makes getCount return 0.
         */
        private ArrayList items = null;

        private ImageView iconView;

        private TextView dateView;

        private TextView messageView;

        private ImageView editButton;

        public GalleryAdapter() {
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Posts the swap to the UI thread because the load task calls this from onPostExecute and
         * the adapter must change on the main thread; the posted work does nothing once the
         * activity is finishing.
         */
        public void setDayItems(final int day) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    try {
                        items = (ArrayList) itemsByDay.get(day);
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            });
        }

        @Override
        public int getCount() {
            int count = 0;
            try {
                if (items != null) {
                    count = items.size();
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            Object o = null;
            try {
                // The bounds check turns an out-of-range position, such as a stale tag after the
                // list changed, into a null result instead of an exception.
                if (position >= 0 && position < getCount()) {
                    if (items != null) {
                        o = items.get(position);
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            return o;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout layout;
            // Reuses a recycled row when one is given and only inflates show_calendar_listrow
            // otherwise.
            if (convertView == null) {
                layout = (LinearLayout) inflater.inflate(R.layout.show_calendar_listrow, parent, false);
            } else {
                layout = (LinearLayout) convertView;
            }
            try {
                // The child views are looked up again on every call because recycled rows carry no
                // holder, and the fields only keep the last row's views.
                iconView = (ImageView) layout.findViewById(R.id.icon);
                dateView = (TextView) layout.findViewById(R.id.date);
                messageView = (TextView) layout.findViewById(R.id.message);
                editButton = (ImageView) layout.findViewById(R.id.editBtn);

                PhotoItem item = (PhotoItem) getItem(position);
                if (item != null) {
                    String filepath = item.path;
                    if (StringUtils.isNotEmpty(filepath)) {
                        Uri uri = Uri.fromFile(new File(filepath));
                        // Loads the thumbnail asynchronously at thumbSize through the shared image
                        // loader, which caches it in memory as set in displayOptions.
                        imageLoader.displayImage(uri.toString(), new ImageViewAware(iconView), displayOptions, thumbSize, null, null);
                        iconView.setFocusable(false);
                        iconView.setSelected(false);

                        String strDate = "";
                        String strNote = "";
                        try {
                            strDate = timeFormat.format(new Date(item.dateTaken));
                            // Reads the EXIF note lazily on the first display of each item and
                            // caches it in the item; a missing note becomes "" so the file is not
                            // read again on later scrolls.
                            if (item.note == null) {
                                NoteEntry note = ExifNoteStore.readNote(filepath);
                                if (note != null) {
                                    item.note = note.message;
                                }
                                if (item.note == null) {
                                    item.note = "";
                                }
                            }
                            strNote = item.note;
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                        }
                        dateView.setText(strDate);
                        messageView.setText(strNote);

                        if (item.editable) {
                            // The position tag lets onClick find the row's item, because one
                            // listener, the activity, serves every row's edit button.
                            editButton.setTag(Integer.valueOf(position));
                            editButton.setOnClickListener(ShowCalendarActivity.this);
                            editButton.setVisibility(View.VISIBLE);
                        } else {
                            editButton.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        iconView.setImageBitmap(null);
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } catch (OutOfMemoryError e) {
                AppLog.logThrowable(e);
            }
            return layout;
        }
    }

    /**
     * Builds the views, connects the calendar's touch handling and the list, and sets the calendar
     * to today. No photo load is started here.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_calendar);

        selectedBuckets = new HashSet();

        calendarView = (CalendarView) findViewById(R.id.calendarView);
        loadingBar = (ProgressBar) this.findViewById(R.id.image_loading);
        listView = (ListView) findViewById(R.id.calendar_list);
        // Multiplies the spinner's drawable by light gray to tint it.
        loadingBar.getIndeterminateDrawable().setColorFilter(0xFFC0C0C0, PorterDuff.Mode.MULTIPLY);

        calendarView.requestFocus();
        calendarView.setFocusableInTouchMode(true);
        calendarView.setFocusable(true);
        calendarView.setActivity(this);
        calendarView.setDrawingCacheEnabled(true);

        // Turns a finished touch into a calendar action. The order matters: the prev, next and
        // header rectangles come first, then horizontal swipes, then vertical swipes, and only
        // then a tap.
        calendarView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                int x = (int) event.getX();
                int y = (int) event.getY();

                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Keeps the down point so that ACTION_UP can measure how far the finger
                        // moved.
                        gestureTracker.setDownPoint(x, y);
                        break;

                    case MotionEvent.ACTION_UP:
                        if (calendarView.prevButtonRect.contains(x, y)) {
                            calendarView.shiftMonth(-1);
                        } else if (calendarView.nextButtonRect.contains(x, y)) {
                            calendarView.shiftMonth(1);
                        } else if (calendarView.headerBoundsRect.contains(x, y)) {
                            // Dialog id 1 is the date picker built in onCreateDialog.
                            showDialog(1);
                        } else {
                            float delta_x = x - gestureTracker.getDownX();
                            // A drag of more than 50 px to the right goes back one month and more
                            // than 50 px to the left goes forward one. Vertical drags are tested
                            // only when the horizontal move is 50 px or less: down moves 12 months
                            // forward and up moves 12 back.
                            if (delta_x > 50) {
                                calendarView.shiftMonth(-1);
                            } else if (delta_x < -50) {
                                calendarView.shiftMonth(1);
                            } else if (event.getY() - gestureTracker.getDownY() > 50) {
                                calendarView.shiftMonth(12);
                            } else if (event.getY() - gestureTracker.getDownY() < -50) {
                                calendarView.shiftMonth(-12);
                            } else {
                                // A tap picks the tile by integer division, so x=130 with a tile
                                // width of 60 gives column 2, and the row is found the same way
                                // from y.
                                calendarView.setSelection((int) (x / calendarView.getTileWidth()),
                                        (int) (y / calendarView.getTileHeight()));
                            }
                        }
                        break;

                    default:
                        // Other actions, such as ACTION_MOVE, are not consumed.
                        return false;
                }

                return true;
            }
        });

        adapter = new GalleryAdapter();
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Opens the detail screen for the tapped photo. Date's year is offset from 1900
                // and its month is zero-based, so month index 2 is passed as "3"; the day of month
                // comes from the default time zone.
                PhotoItem item = (PhotoItem) adapter.getItem(position);
                if (item != null) {
                    try {
                        Date date = new Date(item.dateTaken);
                        String strPhotoDate = String.valueOf(date.getYear() + 1900);
                        String strPhotoMonth = String.valueOf(date.getMonth() + 1);
                        String strPhotoDay = String.valueOf(date.getDate());
                        String strID = String.valueOf(item.id);
                        openDetail(strPhotoDate, strPhotoMonth, strPhotoDay, strID);
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            }
        });

        listView.setDrawSelectorOnTop(false);
        ViewUtil.setListSelector(listView, this);

        // Created after the touch listener is set, which works because that listener first runs on
        // a later touch event.
        gestureTracker = new GestureTracker(-1.0F, -1.0F);
        firstItemByDay = new Hashtable();
        itemsByDay = new Hashtable();

        Calendar today = Calendar.getInstance();
        calendarView.setToday(today, this);

        // Thumbnails are requested at a 90 dp square converted to pixels for this screen's
        // density.
        int thumbPx = (int) DensityUtil.dipToPixel(this, 90.0F);
        thumbSize = new ImageSize(thumbPx, thumbPx);
        // considerExifParams makes the loader follow the EXIF orientation of each photo.
        displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).considerExifParams(true).build();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 1 is the only dialog; the picker starts at the calendar's year, zero-based month and
        // todayDay.
        switch (id) {
            case 1: {
                DatePickerDialog pickerDialog = new DatePickerDialog(this, dateSetListener, calendarView.year,
                        calendarView.month, calendarView.todayDay);
                return pickerDialog;
            }
        }
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The framework keeps a dialog after it is first created, so the picker is reset to the
        // calendar's current date each time it is shown again.
        switch (id) {
            case 1: {
                DatePickerDialog pickerDialog = (DatePickerDialog) dialog;
                pickerDialog.updateDate(calendarView.year, calendarView.month, calendarView.todayDay);
                break;
            }
        }
    }

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        // Stores the picked date in the calendar and moves it to the first day of that month with
        // weeks starting on Sunday; monthOfYear is zero-based, like Calendar.MONTH.
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calendarView.year = year;
            calendarView.month = monthOfYear;
            calendarView.todayDay = dayOfMonth;
            Calendar cal = Calendar.getInstance();
            cal.set(year, monthOfYear, 1);
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
            calendarView.updateDate(cal, true);
        }
    };

    /**
     * Background photo load: the bucket preference and the query run in doInBackground, and the
     * spinner and list updates run in the pre and post hooks.
     */
    class LoadImagesTask extends CommonTask<Void, Void, Void> {

        /**
         * Checked once per cursor row, so a stopped task leaves the row loop at the next row.
         */
        private boolean stopped = false;

        public void stopTask() {
            stopped = true;
            cancel(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Fills the bucket filter from the album screen's saved preference only while the set
            // is empty, so once it is filled later reloads keep the same names.
            if (selectedBuckets.size() == 0) {
                // 그룹이름을 설정하지 않았는지 확인해서 처리를 한다.
                SharedPreferences pref = ShowCalendarActivity.this.getSharedPreferences("ShowAlbumActivity", MODE_PRIVATE);
                String checkedBucketNames = pref.getString("checked_filter_pref_key", "");
                if (!TextUtils.isEmpty(checkedBucketNames)) {
                    // The stored names are joined by "!@#$"; empty tokens are skipped so they
                    // never become an empty bucket condition.
                    StringTokenizer2 st = new StringTokenizer2(checkedBucketNames, "!@#$");
                    while (st.hasMoreTokens()) {
                        String bucketName = st.nextToken();
                        if (TextUtils.isEmpty(bucketName)) {
                            continue;
                        }
                        selectedBuckets.add(bucketName);
                    }
                }
            }
            queryImages();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            loadingBar.setVisibility(View.INVISIBLE);
            // A cancelled load leaves the calendar and the list unchanged apart from hiding the
            // spinner.
            if (this.isCancelled()) {
                return;
            }
            calendarView.invalidate();
            // Redraws the calendar so its cells can pull new thumbnails, then shows the photos of
            // the currently selected day.
            adapter.setDayItems(calendarView.selectedDay);
        }

        private void queryImages() {
            int id;
            String data;
            long date;
            boolean canUseExifNote;

            final ContentResolver cr = getContentResolver();

            Cursor cursor;

            String[] projection = {
                Media.BUCKET_DISPLAY_NAME, Media._ID, Media.DATA, Media.DATE_TAKEN, Media.MIME_TYPE};
            // Keeps photos whose DATE_TAKEN falls in the half-open range from the calendar's
            // startMillis up to, but not including, endMillis.
            String selection = Media.DATE_TAKEN + " >= " + DatabaseUtils.sqlEscapeString(String.valueOf
                (calendarView.startMillis)) + " AND "
                + Media.DATE_TAKEN + " < " + DatabaseUtils.sqlEscapeString(String.valueOf(calendarView.endMillis));
            String filteredSelection = selection;
            // The bucket filter is added only for 1 to 19 names; with 20 or more every bucket is
            // queried. Two names A and B give "... AND ( bucket_display_name = 'A' OR
            // bucket_display_name = 'B' )".
            if (selectedBuckets.size() > 0 && selectedBuckets.size() < 20) {
                // Restrict the query to the selected buckets
                StringBuilder bucketNameConstraints = new StringBuilder();

                Iterator iter = selectedBuckets.iterator();
                while (iter.hasNext()) {
                    bucketNameConstraints.append(Media.BUCKET_DISPLAY_NAME).append(" = ")
                        .append(DatabaseUtils.sqlEscapeString((String) iter.next()));
                    if (iter.hasNext()) {
                        bucketNameConstraints.append(" OR ");
                    }
                }

                if (bucketNameConstraints.length() > 0) {
                    filteredSelection += " AND ( " +

                            bucketNameConstraints.toString() + " )";
                }
            }

            try {
                cursor = android.provider.MediaStore.Images.Media.query(cr, Media.EXTERNAL_CONTENT_URI,
                        projection,
                        filteredSelection, Media.DATE_TAKEN + " DESC");
            } catch (Exception e) {
                // If the filtered query throws, the same date range is queried once more with no
                // bucket clause.
                AppLog.logThrowable(e);
                // retry without the bucket filter
                cursor = android.provider.MediaStore.Images.Media.query(cr, Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selection, Media.DATE_TAKEN + " DESC");
            }

            if (cursor != null) {
                int id_columnIndex = cursor.getColumnIndex(Media._ID);
                int dataColumnIndex = cursor.getColumnIndex(Media.DATA);
                int dateColumnIndex = cursor.getColumnIndex(Media.DATE_TAKEN);
                int mimeTypeColumnIndex = cursor.getColumnIndex(Media.MIME_TYPE);

                try {
                    // The tables are cleared again here because other code may have read or
                    // changed them since reloadGallery cleared them.
                    firstItemByDay.clear();
                    itemsByDay.clear();
                    while (cursor.moveToNext()) {
                        if (stopped) {
                            break;
                        }
                        String filepath = cursor.getString(dataColumnIndex);
                        id = cursor.getInt(id_columnIndex);
                        date = 0;
                        int day = 0;
                        String datetimeStr = cursor.getString(dateColumnIndex);
                        try {
                            date = Long.parseLong(datetimeStr);
                            // The day of month comes from the default time zone. A null or
                            // unparseable DATE_TAKEN leaves day at 0, and the row is then skipped
                            // below.
                            day = new Date(date).getDate();
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                            day = 0;
                        }

                        String mimeType = cursor.getString(mimeTypeColumnIndex);
                        canUseExifNote = false;
                        if (mimeType != null) {
                            canUseExifNote = mimeType.endsWith("jpeg");
                        }

                        if (day > 0 && StringUtils.isNotEmpty(filepath)) {
                            File file = new File(filepath);
                            // Only rows that point to an existing regular file with a nonzero
                            // length are kept.
                            if (file.isFile() && file.length() != 0) {
                                PhotoItem item = new PhotoItem(id, "", filepath, date, canUseExifNote, null);
                                // Rows arrive newest first, so only the first row for each day is
                                // kept here as the day's latest photo.
                                if (!firstItemByDay.containsKey(day)) {
                                    firstItemByDay.put(day, item);
                                }

                                ArrayList dayList = (ArrayList) itemsByDay.get(day);
                                if (dayList == null) {
                                    dayList = new ArrayList();
                                    itemsByDay.put(day, dayList);
                                }
                                dayList.add(item);
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception or out-of-memory error ends the loop early but keeps the rows
                    // read so far; the cursor is still closed below.
                    AppLog.logThrowable(e);
                } catch (OutOfMemoryError e) {
                    AppLog.logThrowable(e);
                    SystemUtils.requestGarbageCollection();
                }
                try {
                    cursor.close();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }
    };

    /**
     * Clears the tables, stops any running load so it stops adding rows, and starts a fresh load
     * for the calendar's current range.
     */
    public void reloadGallery() {
        firstItemByDay.clear();
        itemsByDay.clear();
        if (loadTask != null) {
            loadTask.stopTask();
        }
        loadTask = new LoadImagesTask();
        loadTask.startTask(new Void[]{null});
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Stops the background load so it does not keep going after the activity is gone.
            firstItemByDay.clear();
            if (loadTask != null) {
                loadTask.stopTask();
            }
            calendarView.notifyChanged();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Returns true for every item. Only menu_today acts: it moves the calendar to the current date
     * and month.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_today) {
            try {
                Calendar currentCal = Calendar.getInstance();
                this.calendarView.year = currentCal.get(Calendar.YEAR);
                this.calendarView.month = currentCal.get(Calendar.MONTH);
                this.calendarView.todayDay = currentCal.get(Calendar.DAY_OF_MONTH);
                calendarView.updateDate(currentCal, true);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Only the rows' edit buttons have this activity as their click listener, and their tag
        // holds the row position.
        if (v instanceof ImageView) {
            Integer position = (Integer) v.getTag();
            if (position != null) {
                try {
                    PhotoItem item = (PhotoItem) adapter.getItem(position);
                    File file = new File(item.path);
                    if (file.exists() && file.isFile()) {
                        // The note is read again from the file, not from the cached item.note, so
                        // the dialog shows what is stored now.
                        NoteEntry note = ExifNoteStore.readNote(file.getAbsolutePath());
                        String oldNote = "";
                        if (note != null) {
                            oldNote = note.message;
                        }
                        showNoteDialog(position, oldNote, file);
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.showcalendar_menu, menu);
        return true;
    }

    /**
     * Edits the note of the photo at position in the current day list; the position is read again
     * from the adapter when OK is pressed.
     */
    private void showNoteDialog(final int position, String strOldNote, File file) {
        final AppCompatEditText noteEdit;

        LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View noteView = factory.inflate(R.layout.album_input_note, null);

        noteEdit = (AppCompatEditText) noteView.findViewById(R.id.noteEdit);
        noteEdit.setText(strOldNote);

        final String path = file.getAbsolutePath();

        AlertDialog.Builder ad = new RoundCornerAlertDialogBuilder(this);
        ad.setTitle(getString(R.string.ph_album_msg_input_a_note));
        ad.setView(noteView);
        ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String newNote = noteEdit.getText().toString().trim();

                    // Non-empty trimmed text is saved as a new note stamped with the current time,
                    // while empty text deletes the stored note. The cached item.note and the list
                    // change only when the store reports success; on failure nothing changes and
                    // no message is shown.
                    if (newNote.length() > 0) {
                        NoteEntry newNoteItem = new NoteEntry(System.currentTimeMillis(), newNote, "");
                        if (ExifNoteStore.saveNote(path, newNoteItem)) {
                            // update the list item
                            PhotoItem item = (PhotoItem) adapter.getItem(position);
                            item.note = newNote;
                            adapter.notifyDataSetChanged();

                            // show message
                            String strMsg = getString(R.string.ph_album_msg_save_a_note);
                            Toasts.showToastDuration(ShowCalendarActivity.this, strMsg, Toast.LENGTH_SHORT);
                        }
                    } else {
                        if (ExifNoteStore.deleteNote(path)) {
                            // update the list item
                            PhotoItem item = (PhotoItem) adapter.getItem(position);
                            item.note = "";
                            adapter.notifyDataSetChanged();

                            String strMsg = getString(R.string.ph_album_msg_delete_a_note);
                            Toasts.showToastDuration(ShowCalendarActivity.this, strMsg, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
        ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog dialog = ad.create();
        dialog.show();
    }

    /**
     * Loads the day's latest photo synchronously, so the calling thread waits until it is decoded.
     * Returns null when the day has no photo or the load has not filled firstItemByDay.
     */
    public Bitmap loadThumbnail(int day) {
        if (firstItemByDay.containsKey(day)) {
            PhotoItem item = (PhotoItem) firstItemByDay.get(day);
            if (item != null) {
                Uri uri = Uri.fromFile(new File(item.path));
                return imageLoader.loadImageSync(uri.toString(), thumbSize, displayOptions);
            }
        }
        return null;
    }

    /**
     * The first parameter carries the year. All four values are passed as strings, with a 1-based
     * month.
     */
    private void openDetail(String cldmsg, String strPhotoMonth, String strPhotoDay, String strID) {
        Intent intent = new Intent(ShowCalendarActivity.this, ShowCalendarDetailFastActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        Bundle extras = new Bundle();
        extras.putString("Year", cldmsg);
        extras.putString("Month", strPhotoMonth);
        extras.putString("Day", strPhotoDay);
        extras.putString("ID", strID);
        intent.putExtras(extras);
        this.startActivity(intent);
    }

    /**
     * Shows the calendar menu as a popup and sends its clicks through onMenuItemSelected, passing
     * the item id as the featureId, so the popup and the options menu take the same path.
     */
    @Override
    public void showOptionMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onMenuItemSelected(item.getItemId(), item);
                return true;
            }
        });

        popupMenu.inflate(R.menu.showcalendar_menu);
        // Runs the activity's options-menu preparation on the popup's menu before showing it.
        onPrepareOptionsMenu(popupMenu.getMenu());
        popupMenu.show();
    }
}
