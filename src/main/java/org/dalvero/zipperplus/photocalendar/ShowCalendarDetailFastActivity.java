/*
 * Shows a swipeable pager of the MediaStore photos taken on one calendar day, opened at the photo
 * whose ID came in the intent. onCreate turns the Year/Month/Day/ID extras into a millisecond
 * window, starts three image loader threads and runs LoadTask. LoadTask reads a saved bucket-name
 * filter, has PhotoPagerAdapter query MediaStore into PhotoEntry items, then attaches the adapter
 * to the ViewPager at the matching index. nextLoader hands out the loader threads in turn, and the
 * ViewerCallback methods take zoom and rotation reports. MessageHandler shows zoom text and hides
 * it after three seconds, and both menus act on the file of the last selected page.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.bitmapcache.ViewerSettings;
import app.file.DocumentFileUtils;
import app.settings.AppPrefs;
import pager.FragmentPagerBase;
import note.NoteDialogs;
import note.StringTokenizer2;

import org.dalvero.zipperplus.R;
import org.dalvero.zipperplus.photocalendar.fastloader.GalleryViewPager;
import org.dalvero.zipperplus.photocalendar.fastloader.ImageDetailFragment;
import org.dalvero.zipperplus.photocalendar.fastloader.ImageLoaderThread;
import org.dalvero.zipperplus.photocalendar.fastloader.ViewerCallback;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.viewer.text.LongText.control.CustomHiddenMenuImageView;

public class ShowCalendarDetailFastActivity extends BaseShowDetailFastActivity implements DialogInterface.OnCancelListener, ViewerCallback, View.OnClickListener {

    // handler message codes
    private static final int MSG_SHOW_PAGE_TEXT = 1;
    /**
     * A MSG_HIDE_LAYOUT is posted 3000 ms after each zoom text and is removed by any newer zoom or
     * visibility change, so only the most recent one hides the controls.
     */
    private static final int MSG_HIDE_LAYOUT = 2;

    /**
     * Only its id is meaningful; loadItems compares each row's _ID with it to choose the starting
     * page.
     */
    private PhotoEntry currentEntry;
    /**
     * Created in LoadTask.onPreExecute, so it stays null until the task starts; every use here
     * checks for null first.
     */
    public PhotoPagerAdapter pagerAdapter;
    private GalleryViewPager viewPager;
    private MessageHandler messageHandler;
    private ProgressDialog progressDialog;
    private int year;
    private int month;
    private int entryId;
    private TextView infoTextView;
    private TextView pageTextView;
    private boolean hasNote;
    /**
     * Bucket display names read from preferences in doInBackground; the query is narrowed to them
     * only when there are 1 to 19 names, so an empty set or 20 or more names means no bucket
     * restriction.
     */
    private HashSet bucketFilter;
    private CustomHiddenMenuImageView menuButton;
    private LoadTask loadTask;
    /**
     * Decode size handed to every loader thread: 1024, raised to 1600 in onCreate when more than
     * 50 MB of memory is available.
     */
    private int imageSize = 1024;
    /**
     * Created and started in onCreate, shut down in onDestroy; the slots stay null if onCreate
     * finishes early.
     */
    private org.dalvero.zipperplus.photocalendar.fastloader.ImageLoaderThread[] loaderThreads = new org.dalvero.zipperplus.photocalendar.fastloader.ImageLoaderThread[3];
    /**
     * Slot of the next thread nextLoader returns; it is read and advanced under the activity's
     * monitor.
     */
    private int nextLoaderIndex = 0;
    private int screenRotation = 0;
    /**
     * filePath and hasNote follow the selected page and decide what the menus may do.
     */
    private String filePath;
    /**
     * Holds the result of ThemeUtils.isLightTheme; when false on Nougat or later the popup menu is
     * built with the dark popup style.
     */
    private boolean darkTheme = false;
    /**
     * startTime and endTime bound the query in milliseconds; both are set in onCreate.
     */
    private long startTime;
    private long endTime;

    /**
     * One MediaStore row; as built in this file, name is always empty and thumbnailRef always
     * null.
     */
    private class PhotoEntry {
        public int id;
        public String name;
        public String path;

        /**
         * Empty when DATE_TAKEN could not be parsed; onPageSelected then shows the unknown-date
         * string.
         */
        public String dateText;

        public SoftReference thumbnailRef;
        /**
         * True when the MIME type ends with "jpeg"; it becomes hasNote, which shows or hides the
         * note menu items.
         */
        public boolean isJpeg;


        public PhotoEntry(int id, String folder, String path, String dateTime, boolean isJpeg, SoftReference thumbnailRef) {
            this.id = id;
            this.name = folder;
            this.path = path;
            this.dateText = dateTime;
            this.isJpeg = isJpeg;
            this.thumbnailRef = thumbnailRef;
        }
    }

    /**
     * Items are filled off the UI thread by loadItems and read by the pager only after
     * onPostExecute attaches the adapter.
     */
    private class PhotoPagerAdapter extends FragmentPagerBase {
        /**
         * Set by LoadTask.stopTask so the cursor loop stops early, leaving a partial list.
         */
        public boolean cancelled = false;

        /**
         * Filled in instantiateItem and emptied in destroyItem, so getFragmentAt returns null for
         * pages that are not currently live.
         */
        private SparseArray fragments = new SparseArray();

        /**
         * Rotation per file path rather than per fragment, so a page recreated after being
         * destroyed gets its rotation back through getItem.
         */
        private HashMap pageRotations = new HashMap();

        public ArrayList items = new ArrayList();
        /**
         * Stays 0 when no row matches the requested ID, so the pager then opens on the newest
         * photo.
         */
        public int currentIndex = 0;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns null outside 0..count-1, which onPageSelected relies on before touching the
         * entry.
         */
        public Object getItemAt(int position) {
            if (position < 0 || position >= getCount()) return null;
            return items.get(position);
        }

        public Fragment getFragmentAt(int pos) {
            return (Fragment) fragments.get(pos);
        }

        /**
         * load items.<br>
         * This function should be called on background thread.
         */
        public void loadItems() {
            // Clearing first means a reload rebuilds the list rather than appending duplicates.
            items.clear();

            ContentResolver cr = getContentResolver();
            Uri baseUri = Images.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = null;
            String[] columnNames = {Images.Media.BUCKET_DISPLAY_NAME, Images.ImageColumns._ID, Images.Media.DATA, Images.Media.DATE_TAKEN, Images.Media.MIME_TYPE};
            // Millisecond values are compared as escaped strings; with startTime 1000 and endTime
            // 2000 the clause reads DATE_TAKEN >= '1000' AND DATE_TAKEN < '2000'.
            String where = Images.Media.DATE_TAKEN + " >= " + DatabaseUtils.sqlEscapeString(String.valueOf(startTime)) + " AND " + Images.Media.DATE_TAKEN + " < " + DatabaseUtils.sqlEscapeString(String.valueOf(endTime));
            String filteredWhere = where;
            // With the filter {A, B} this appends AND ( bucket_display_name = 'A' OR
            // bucket_display_name = 'B' ), OR placed only between terms.
            if (bucketFilter.size() > 0 && bucketFilter.size() < 20) {
                StringBuilder sb = new StringBuilder();
                Iterator<String> iter = bucketFilter.iterator();
                while (iter.hasNext()) {
                    String s = iter.next();
                    sb.append(Images.Media.BUCKET_DISPLAY_NAME);
                    sb.append(" = ");
                    sb.append(DatabaseUtils.sqlEscapeString(s));
                    if (iter.hasNext()) {
                        sb.append(" OR ");
                    }
                }

                if (sb.length() > 0) {
                    filteredWhere += " AND ( ";
                    filteredWhere += sb.toString();
                    filteredWhere += " )";
                }
            }
            // Newest first, so page 0 is the latest photo of the day; if the unfiltered retry in
            // the catch also throws, the exception leaves loadItems.
            try {
                cursor = Images.Media.query(cr, baseUri, columnNames, filteredWhere, Images.Media.DATE_TAKEN + " DESC");

            } catch (Exception e) {
                AppLog.logThrowable(e);
                // retry without the bucket filter
                cursor = Images.Media.query(cr, baseUri, columnNames, where, Images.Media.DATE_TAKEN + " DESC");
            }

            // A null cursor leaves items empty, so the adapter reports zero pages.
            if (cursor != null) {
                int idColIdx = cursor.getColumnIndex(Images.ImageColumns._ID);
                int dataColIdx = cursor.getColumnIndex(Images.Media.DATA);
                int dateAddedColIdx = cursor.getColumnIndex(Images.Media.DATE_TAKEN);
                int mimeColIdx = cursor.getColumnIndex(Images.Media.MIME_TYPE);
                int cnt = 0;
                try {
                    while (cursor.moveToNext()) {
                        if (cancelled)
                            break;
                        String filePath = cursor.getString(dataColIdx);
                        int id = cursor.getInt(idColIdx);
                        String dateAdded = cursor.getString(dateAddedColIdx);
                        String mime = cursor.getString(mimeColIdx);
                        // "image/jpeg" gives true; "image/png" or a null MIME type gives false.
                        boolean isJpeg = mime != null && mime.endsWith("jpeg");
                        String dateText = "";
                        try {
                            // DATE_TAKEN arrives as a string of epoch milliseconds; null or
                            // non-numeric text throws, is logged, and leaves dateText empty.
                            dateText = dateFormat.format(new Date(Long.parseLong(dateAdded)));
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                        }
                        // cnt equals the index the entry is about to take in items, so
                        // currentIndex points at the requested photo.
                        if (currentEntry.id == id) {
                            currentIndex = cnt;
                        }
                        PhotoEntry entry = new PhotoEntry(id, "", filePath, dateText, isJpeg, null);
                        items.add(entry);
                        cnt++;
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                } catch (OutOfMemoryError e) {
                    AppLog.logThrowable(e);
                    SystemUtils.requestGarbageCollection();
                }

                try {
                    // Reached after both normal end and caught failures, so the cursor is closed
                    // in either case.
                    cursor.close();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }

        /**
         * Out-of-range indexes are ignored; the rotation is remembered per file path.
         */
        public void setPageRotation(int rotation, int pageIndex) {
            if (pageIndex >= 0 && pageIndex < items.size()) {
                PhotoEntry pi = (PhotoEntry) items.get(pageIndex);
                pageRotations.put(pi.path, rotation);
            }
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            // Dropping the entry keeps getPageFragment from handing out a destroyed fragment.
            fragments.remove(position);
            super.destroyItem(view, position, object);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Passes -1 when this path has no stored rotation; the activity is passed as the
            // fragment's callback.
            Integer rotation = (Integer) pageRotations.get(((PhotoEntry) items.get(position)).path);
            int _rot = -1;
            if (rotation != null) {
                _rot = rotation.intValue();
            }
            return ImageDetailFragment.newInstance(ShowCalendarDetailFastActivity.this, ((PhotoEntry) items.get(position)).path, position, _rot);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Records whichever fragment the base class returns, new or reused, under its
            // position.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }
    }

    /**
     * Returns null when the adapter is not yet built, the page is not live, or the stored fragment
     * has another type (the cast failure is logged).
     */
    private ImageDetailFragment getPageFragment(int index) {
        ImageDetailFragment fragment = null;
        try {
            if (pagerAdapter != null) {
                fragment = (ImageDetailFragment) pagerAdapter.getFragmentAt(index);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return fragment;
    }

    /**
     * Nulling the field lets showProgressDialog create a new dialog later; dismiss errors are only
     * logged.
     */
    private void dismissProgressDialog() {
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
     * Does nothing while a dialog is already showing; setCancelable(false) keeps back from closing
     * it, so it ends through dismissProgressDialog from onPostExecute, stopTask or onDestroy.
     */
    private void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = ProgressDialogs.createProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(this);
            progressDialog.show();
        }
    }

    /**
     * Popup clicks reuse the options-menu switch, so both menus behave the same; the click is
     * always reported as handled.
     */
    private boolean handleMenuItem(MenuItem item) {
        onOptionsItemSelected(item);
        return true;
    }

    private void setPageText(String info, int index) {
        ImageDetailFragment fragment = getPageFragment(index);
        if (fragment != null) {
            fragment.setZoomText(info);
        }
    }

    /**
     * Removing the pending hide first stops an older delayed hide from undoing this change.
     */
    private void setPageInfoVisible(boolean visible, int index) {
        messageHandler.removeMessages(MSG_HIDE_LAYOUT);
        ImageDetailFragment fragment = getPageFragment(index);
        if (fragment != null) {
            fragment.setControlsVisible(visible);
        }
    }

    @Override
    public void onZoomChanged(float scale, int index) {
        if (messageHandler != null) {
            messageHandler.removeMessages(MSG_SHOW_PAGE_TEXT);
            messageHandler.removeMessages(MSG_HIDE_LAYOUT);
            // Rounds to one decimal: scale 1.26 gives (int)(13.1) = 13, then 1.3, so "x1.3"; scale
            // 2.0 gives (int)(20.5) = 20, so "x2.0"; earlier pending messages are cleared so a
            // burst of zoom events shows only the last value.
            Message m = messageHandler.obtainMessage(MSG_SHOW_PAGE_TEXT, "x" + ((int) ((scale + .05) * 10) / 10f));
            m.arg1 = index;
            messageHandler.sendMessage(m);
        }
    }

    /**
     * Successive calls return slots 0, 1, 2, 0, ... ; wrapping before the read keeps the index
     * inside the array.
     */
    @Override
    public ImageLoaderThread nextLoader() {
        synchronized (ShowCalendarDetailFastActivity.this) {
            if (nextLoaderIndex >= loaderThreads.length) {
                nextLoaderIndex = 0;
            }
            return loaderThreads[nextLoaderIndex++];
        }
    }

    /**
     * Saves the rotation as the global preference and also for this page's path, so the page keeps
     * it when recreated.
     */
    @Override
    public void onRotationChanged(int rotation, int pageIndex) {
        screenRotation = rotation;
        AppPrefs.putIntPref(ShowCalendarDetailFastActivity.this, "pref_screen_rotate_key", screenRotation);
        if (pagerAdapter != null)
            pagerAdapter.setPageRotation(rotation, pageIndex);
    }

    /**
     * Only the hidden menu button is handled; exceptions and errors while opening the popup are
     * logged rather than propagated.
     */
    @Override
    public void onClick(View v) {
        if (menuButton == v) {
            try {
                if (ViewerSettings.getInstance().vibrateOnHiddenMenuClick) {
                    SystemUtils.vibrateShort();
                }

                showPopupMenu(v);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } catch (Error e) {
                AppLog.logThrowable(e);
            }
        }
    }

    /**
     * The popup inflates the same menu resource as the options menu and runs onPrepareOptionsMenu
     * on it, so note items are hidden the same way.
     */
    private void showPopupMenu(View v) {
        PopupMenu popupMenu = null;
        if (!darkTheme && DocumentFileUtils.isAtLeastNougat()) {
            final ContextThemeWrapper themeWrapper =
                    new ContextThemeWrapper(this, R.style.AC_Dark_PopupMenu);
            popupMenu = new PopupMenu(themeWrapper, v);
        } else {
            popupMenu = new PopupMenu(this, v);
        }

        popupMenu.setOnMenuItemClickListener((item) -> {
            return handleMenuItem(item);
        });
        popupMenu.inflate(R.menu.album_detail_menu);
        onPrepareOptionsMenu(popupMenu.getMenu());
        popupMenu.show();
    }

    /**
     * Static with a weak reference so a queued message does not hold the activity; messages are
     * dropped once it is gone or finishing.
     */
    static class MessageHandler extends Handler {
        WeakReference activityRef;

        MessageHandler(ShowCalendarDetailFastActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ShowCalendarDetailFastActivity activity = (ShowCalendarDetailFastActivity) activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case MSG_SHOW_PAGE_TEXT:
                        Object obj = msg.obj;
                        if (!(obj instanceof String))
                            return;
                        String text = (String) obj;
                        if (TextUtils.isEmpty(text))
                            return;
                        activity.setPageText(text, msg.arg1);
                        activity.setPageInfoVisible(true, msg.arg1);
                        // The page index travels in arg1 so the delayed hide reaches the same page
                        // that showed the text.
                        sendMessageDelayed(obtainMessage(MSG_HIDE_LAYOUT, msg.arg1, 0), 3000);
                        break;
                    case MSG_HIDE_LAYOUT:
                        activity.setPageInfoVisible(false, msg.arg1);
                        break;
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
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
        // Window features must be requested before content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        String yearText = null;
        String monthText = null;
        String dayText = null;
        String idText = null;

        // All four extras are required; a missing key finishes the activity before any view or
        // thread is created.
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("Year")) {
            yearText = bundle.getString("Year");
        } else {
            finish();
            return;
        }
        if (bundle.containsKey("Month")) {
            monthText = bundle.getString("Month");
        } else {
            finish();
            return;
        }
        if (bundle.containsKey("Day")) {
            dayText = bundle.getString("Day");
        } else {
            finish();
            return;
        }
        if (bundle.containsKey("ID")) {
            idText = bundle.getString("ID");
        } else {
            finish();
            return;
        }

        try {
            // A non-numeric extra throws, is logged, and finishes the activity.
            int year = Integer.parseInt(yearText);
            int month = Integer.parseInt(monthText);
            int day = Integer.parseInt(dayText);
            String id = idText;
            this.year = year;
            this.month = month;
            this.entryId = Integer.parseInt(id);

            // The deprecated Date constructor takes year minus 1900 and a zero-based month and
            // gives local midnight; it is lenient, so with Month 12 and Day 31 the day + 1 of 32
            // becomes the first day of month 1 of the next year.
            java.util.Date d = new java.util.Date(year - 1900, month - 1, day);
            startTime = d.getTime();
            // The query window is [startTime, endTime), with endTime at local midnight of the
            // following day.
            endTime = new java.util.Date(year - 1900, month - 1, day + 1).getTime();

            currentEntry = new PhotoEntry(entryId, "", "", "", false, null);
        } catch (Exception e) {
            AppLog.logThrowable(e);
            finish();
            return;
        }

        darkTheme = ThemeUtils.isLightTheme(this);

        setContentView(R.layout.show_album_detailpage_fast);

        viewPager = (GalleryViewPager) findViewById(R.id.gallery);
        infoTextView = (TextView) findViewById(R.id.infoTv);
        pageTextView = (TextView) findViewById(R.id.pageTv);
        infoTextView.setTextColor(ColorUtil.getTextColor(this));

        infoLayout = (ViewGroup) findViewById(R.id.pageInfoLayout);

        menuButton = (CustomHiddenMenuImageView) findViewById(R.id.hiddenMenuButton);
        menuButton.setOnClickListener(this);
        // Moves the visible menu button to a top margin of 30 dp converted to pixels.
        if (menuButton.getVisibility() != View.GONE) {
            int endY = (int) DensityUtil.dipToPixels(this, 30.0f);
            menuButton.slideToTopMargin(endY);
        }

        viewPager.setContainer(this);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                // For position 2 of 10 this shows "( 3/10 )" and makes that entry's path and JPEG
                // flag the target of the menus.
                PhotoEntry pi = (PhotoEntry) pagerAdapter.getItemAt(position);
                if (pi != null) {
                    if (TextUtils.isEmpty(pi.dateText)) {
                        infoTextView.setText(getString(R.string.ph_album_unknown_date));
                    } else {
                        infoTextView.setText(pi.dateText);
                    }

                    pageTextView.setText("( " + (position + 1) + "/" + pagerAdapter.getCount() + " )");
                    filePath = pi.path;
                    hasNote = pi.isJpeg;

                    scheduleAutoHide();
                    showInfoLayout();
                }
            }
        });

        bucketFilter = new HashSet();
        imageSize = 1024;
        // More than 50 MB of available memory raises decode size from 1024 to 1600 before the
        // threads are built with it.
        if (ImageViewerApp.getInstance() != null && SystemUtils.getAvailableMemoryMb(ImageViewerApp.getInstance()) > 50) {
            imageSize = 1600;
        }

        // Threads are started before the pager exists, so they are ready when the first pages need
        // a loader.
        for (int i = 0; i < loaderThreads.length; i++) {
            loaderThreads[i] = new ImageLoaderThread(this, imageSize);
            loaderThreads[i].start();
        }

        // The adapter is built in onPreExecute and filled in doInBackground; the spinner stays up
        // until onPostExecute or stopTask closes it.
        loadTask = new LoadTask();
        loadTask.startTask(new Void[]{null});
        showProgressDialog(getString(R.string.msg_wait_a_moment));

        messageHandler = new MessageHandler(this);

        // Restores the rotation saved by onRotationChanged, keeping the field's value of 0 when
        // none was saved.
        screenRotation = AppPrefs.getIntPrefOr(this, "pref_screen_rotate_key", screenRotation);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.album_detail_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        dismissProgressDialog();

        // Stops the load and marks the adapter cancelled so a running cursor loop ends early.
        if (loadTask != null) {
            loadTask.stopTask();
        }
        if (loaderThreads != null) {
            for (int i = 0; i < loaderThreads.length; i++) {
                // threads are not created when onCreate finished early
                if (loaderThreads[i] != null) {
                    loaderThreads[i].shutdown(false);
                }
            }
        }

        // Pending show and hide messages are removed so none fires after destruction.
        if (messageHandler != null) {
            messageHandler.removeMessages(MSG_SHOW_PAGE_TEXT);
            messageHandler.removeMessages(MSG_HIDE_LAYOUT);
        }
        messageHandler = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_editnote:
                // Note actions need a JPEG page and a known path; other pages ignore these items.
                if (hasNote && !TextUtils.isEmpty(filePath)) {
                    NoteDialogs.editNote(this, filePath);
                }
                break;
            case R.id.menu_shownote:
                if (hasNote && !TextUtils.isEmpty(filePath)) {
                    NoteDialogs.showNoteDetail(this, filePath);
                }
                break;
            case R.id.menu_fileinfo:
                if (!TextUtils.isEmpty(filePath)) {
                    NoteDialogs.showFileDetail(this, filePath);
                }
                break;
            case R.id.menu_open_filepos:
                if (!TextUtils.isEmpty(filePath)) {
                    File f = new File(filePath);
                    // Only an existing file opens the file browser at its folder with the file
                    // focused; this activity then finishes.
                    if (f.exists()) {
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
                if (!TextUtils.isEmpty(filePath)) {
                    File f = new File(filePath);
                    FileIntentUtils.shareFile(this, f, "");
                }
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Note items appear only when the selected page is a JPEG; before any page is selected
        // hasNote is false.
        menu.findItem(R.id.menu_shownote).setVisible(hasNote);
        menu.findItem(R.id.menu_editnote).setVisible(hasNote);

        return true;
    }

    /**
     * Each phase checks stopped so a task stopped by onDestroy does not build, fill or attach the
     * adapter.
     */
    class LoadTask extends CommonTask<Void, Void, Void> {
        boolean stopped = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (stopped)
                return;

            // Built on the UI thread before doInBackground needs it, since the fragment manager is
            // used here.
            pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        }

        /**
         * Idempotent: later calls do nothing; cancel(false) does not interrupt the load, which
         * instead sees the adapter's cancelled flag, and the dialog is dismissed on the UI thread
         * unless the activity is finishing.
         */
        public void stopTask() {
            if (!stopped) {
                stopped = true;
                if (pagerAdapter != null) {
                    pagerAdapter.cancelled = true;
                }
                cancel(false);
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (isFinishing())
                            return;
                        dismissProgressDialog();
                    }
                });
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The saved filter is read only when the set is still empty, splitting the stored
            // string with the "!@#$" argument and skipping empty tokens.
            if (bucketFilter.size() == 0) {
                SharedPreferences pref = getSharedPreferences("ShowAlbumActivity", Context.MODE_PRIVATE);
                String _filter = pref.getString("checked_filter_pref_key", "");
                if (!TextUtils.isEmpty(_filter)) {
                    StringTokenizer2 st = new StringTokenizer2(_filter, "!@#$");
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (TextUtils.isEmpty(s))
                            continue;
                        bucketFilter.add(s);
                    }
                }
            }

            if (stopped)
                return null;

            pagerAdapter.loadItems();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The spinner is dismissed before the stop check so it closes even when the result is
            // thrown away.
            dismissProgressDialog();
            if (stopped || isCancelled())
                return;

            viewPager.setAdapter(pagerAdapter);
            // Two offscreen pages each side means up to five fragments are live and reachable
            // through getFragmentAt.
            viewPager.setOffscreenPageLimit(2);
            // Opens on the requested photo, or on page 0 when its ID was not in the results.
            viewPager.setCurrentItem(pagerAdapter.currentIndex);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

}
