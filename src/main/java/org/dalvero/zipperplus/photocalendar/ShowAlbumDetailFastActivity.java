/*
 * Shows the images of one media-store bucket in a swipeable pager, starting at the photo whose id
 * arrives in the launch intent. onCreate checks the intent extras, starts three image loader
 * threads and runs LoadAlbumTask: that task builds the adapter on the UI thread, fills its photo
 * list in the background, then attaches it to the pager. Page fragments get loaders through
 * nextLoader in turn, and report zoom and rotation changes back through ViewerCallback. Zoom
 * changes go through MessageHandler, which shows a zoom label and controls and hides them 3
 * seconds later. Menu actions work on the path of the page selected last.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

import app.bitmapcache.ViewerSettings;
import app.file.DocumentFileUtils;
import app.settings.AppPrefs;
import pager.FragmentPagerBase;
import note.NoteDialogs;

public class ShowAlbumDetailFastActivity extends BaseShowDetailFastActivity implements DialogInterface.OnCancelListener, ViewerCallback, View.OnClickListener {

    private GalleryViewPager pager;
    public AlbumPagerAdapter adapter;

    private TextView infoText;
    private TextView pageText;
    private String bucketName;
    private long startTime;
    private long endTime;
    /**
     * Parsed from the "ID" extra, then copied into currentPhoto so loadPhotos can find the
     * starting page.
     */
    private int currentId;

    /**
     * Set only in onPageSelected; menu actions do nothing while the path is empty, and the JPEG
     * flag decides whether the note items are shown.
     */
    private String currentPath;
    private boolean currentJpeg;
    private CustomHiddenMenuImageView hiddenMenuButton;

    private MessageHandler uiHandler;

    /**
     * Decode size passed to each loader thread: 1024 by default, raised to 1600 in onCreate when
     * more than 50 MB of memory is available.
     */
    private int decodeSize = 1024;
    /**
     * Fixed pool handed out round-robin by nextLoader; nextLoaderIndex is the slot the next call
     * returns.
     */
    private ImageLoaderThread[] loaderThreads = new ImageLoaderThread[3];
    private int nextLoaderIndex = 0;
    /**
     * Last rotation chosen on any page; it is saved to preferences and read back at the end of
     * onCreate.
     */
    private int rotation = 0;
    private ProgressDialog progressDialog;

    private LoadAlbumTask loadTask;

    private boolean lightTheme = false;

    private PhotoInfo currentPhoto;

    /**
     * Three phases: the adapter is made in onPreExecute on the UI thread, filled in doInBackground
     * and attached in onPostExecute. The stopped flag lets stopTask cut off whichever phase has
     * not yet run.
     */
    class LoadAlbumTask extends CommonTask<Void, Void, Void> {

        boolean stopped = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (stopped)
                return;
            // Made here, before doInBackground, so the background thread already has an adapter to
            // fill. If the task is stopped first, adapter stays null and doInBackground returns
            // early on the same flag.
            adapter = new AlbumPagerAdapter(getSupportFragmentManager());
        }

        /**
         * Safe to call more than once. The cancelled flag makes the row loop in loadPhotos break
         * at its next row, and cancel(false) does not interrupt the running thread. The dialog is
         * dismissed on the UI thread unless the activity is finishing.
         */
        public void stopTask() {
            if (stopped)
                return;
            stopped = true;
            if (adapter != null) {
                adapter.cancelled = true;
            }
            cancel(false);

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (isFinishing())
                        return;
                    dismissProgress();
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (stopped)
                return null;
            adapter.loadPhotos();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed before the stop check, so the spinner closes even when the result is
            // thrown away.
            dismissProgress();
            if (stopped || isCancelled())
                return;

            pager.setAdapter(adapter);
            // Keeps two pages on each side of the current one alive, so the fragments map holds at
            // most five entries.
            pager.setOffscreenPageLimit(2);
            // Stays 0, the newest photo, when the intent's id matched no row.
            pager.setCurrentItem(adapter.currentIndex);
        }

    }

    /**
     * Holds the photo list filled by loadPhotos, a map from position to each live fragment so the
     * activity can reach a page's controls, and rotations kept by path so a fragment created again
     * for a page reuses the rotation chosen before.
     */
    private class AlbumPagerAdapter extends FragmentPagerBase {
        private SparseArray fragments = new SparseArray();
        // rotation chosen by the user, keyed by the photo's file path
        private HashMap rotationByPath = new HashMap();
        public boolean cancelled = false;
        public int currentIndex = 0;
        public ArrayList photos = new ArrayList();

        public AlbumPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Gives -1 when no rotation was ever stored for this path.
            Integer rotation = (Integer) rotationByPath.get(((PhotoInfo) photos.get(position)).path);
            int r = (rotation != null) ? rotation.intValue() : -1;
            return ImageDetailFragment.newInstance(ShowAlbumDetailFastActivity.this, ((PhotoInfo) photos.get(position)).path, position, r);
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class may hand back a fragment that already exists, so the map is updated
            // on every call, not only when a new fragment is made.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed first so getFragment returns null for a page that is gone; fragmentAt
            // callers check for that null.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null instead of throwing for an out-of-range position; onPageSelected skips its
         * updates in that case.
         */
        public Object getPhotoInfo(int position) {
            if (position < 0 || position >= getCount()) {
                return null;
            }
            return photos.get(position);
        }

        public Fragment getFragment(int position) {
            return (Fragment) fragments.get(position);
        }

        /**
         * Queries external images whose bucket display name equals bucketName, newest first by
         * DATE_TAKEN. It runs on the task's background thread and clears the list first, so each
         * call rebuilds it.
         */
        public void loadPhotos() {
            photos.clear();
            ContentResolver cr = getContentResolver();

            String[] projection = {
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.MIME_TYPE
            };
            // sqlEscapeString wraps the name in single quotes and doubles any quote inside it, so
            // Tom's becomes 'Tom''s' and cannot end the literal early.
            String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = " + DatabaseUtils.sqlEscapeString(bucketName);
            Cursor cursor = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, MediaStore.Images.Media.DATE_TAKEN
                    + " DESC");
            if (cursor != null) {
                int idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                int dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                int dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                int mimeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                try {
                    int index = 0;
                    while (cursor.moveToNext()) {
                        // Checked for each row; after a stop, the rows read so far stay in the
                        // list.
                        if (cancelled)
                            break;
                        String data = cursor.getString(dataColumn);
                        int id = cursor.getInt(idColumn);
                        String dateStr = cursor.getString(dateColumn);
                        String mime = cursor.getString(mimeColumn);
                        // A MIME type such as image/jpeg counts as JPEG, image/png does not, and a
                        // null type is treated as not JPEG.
                        boolean isJpeg = (mime != null && mime.endsWith("jpeg")) ? true : false;
                        String date = "";
                        try {
                            // DATE_TAKEN is in milliseconds. A null or non-numeric value throws,
                            // the date stays empty, and onPageSelected then shows the unknown-date
                            // text.
                            date = dateFormat.format(new Date(Long.parseLong(dateStr)));
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                        }

                        // index counts only rows added to the list, so currentIndex equals the
                        // adapter position of the matching photo; the last match wins if an id
                        // repeats.
                        if (currentPhoto.id == id)
                            currentIndex = index;
                        PhotoInfo photo = new PhotoInfo(id, "", data, date, isJpeg, null);
                        photos.add(photo);
                        index++;
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                } catch (OutOfMemoryError e) {
                    AppLog.logThrowable(e);
                    SystemUtils.requestGarbageCollection();
                }

                // Closed in its own try after both catch blocks, so the cursor is released after a
                // caught read failure too.
                try {
                    cursor.close();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }

        /**
         * Ignores out-of-range positions. The value is keyed by path, not position, and getItem
         * reads it when the page's fragment is created again.
         */
        public void setRotation(int rotation, int position) {
            if (position < 0 || position >= photos.size())
                return;

            rotationByPath.put(((PhotoInfo) photos.get(position)).path, rotation);
        }
    };

    private class PhotoInfo {
        public int id;
        public String name;
        public String path;
        public String dateText;
        public boolean jpeg;
        public SoftReference ref;

        /**
         * Both constructor calls in this class pass an empty name and a null reference; only id,
         * path, dateText and jpeg are read.
         */
        public PhotoInfo(int id, String name, String path, String dateText, boolean jpeg, SoftReference ref) {
            this.id = id;
            this.name = name;
            this.path = path;
            this.dateText = dateText;
            this.jpeg = jpeg;
            this.ref = ref;
        }
    }

    /**
     * Set to null afterwards so showProgress can build a new dialog. A failing dismiss, for
     * example when the window has already gone, is only logged.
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
     * Creates at most one dialog at a time. It is not cancelable, so back does not close it; only
     * dismissProgress does.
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

    /**
     * Returns null when the adapter is not set yet, when no fragment lives at that position, or
     * when the cast fails (logged).
     */
    private ImageDetailFragment fragmentAt(int index) {
        ImageDetailFragment fragment = null;
        try {
            if (adapter != null) {
                fragment = (ImageDetailFragment) adapter.getFragment(index);
            }
        }
        catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return fragment;
    }

    private void setControlsVisibleAt(boolean visible, int index) {
        // Removes pending hide messages so an earlier delayed hide cannot close controls that were
        // just shown; case 1 of the handler then schedules a new hide.
        uiHandler.removeMessages(2);
        ImageDetailFragment fragment = fragmentAt(index);
        if (fragment != null) {
            fragment.setControlsVisible(visible);
        }
    }

    private void setZoomTextAt(String text, int index) {
        ImageDetailFragment fragment = fragmentAt(index);
        if (fragment != null) {
            fragment.setZoomText(text);
        }
    }

    @Override
    public void onZoomChanged(float screenScale, int position) {
        if (uiHandler != null) {
            // Clearing pending show and hide messages means a quick run of zoom changes gives one
            // label update, with the hide set 3 seconds after the last change.
            uiHandler.removeMessages(1);
            uiHandler.removeMessages(2);
            // Rounds to one decimal: a scale of 1.26 gives (int)(1.31 * 10) = 13, which makes
            // "x1.3", and 2.0 gives "x2.0".
            Message msg = uiHandler.obtainMessage(1, "x" + ((int) ((screenScale + 0.05) * 10) / 10.0f));
            msg.arg1 = position;
            uiHandler.sendMessage(msg);
        }
    }

    // Message 1 shows the zoom text and the controls, message 2 hides the controls again.
    static class MessageHandler extends Handler {
        /**
         * Weak so queued messages, including the 3-second delayed hide, do not keep a destroyed
         * activity alive.
         */
        WeakReference activityRef;

        MessageHandler(ShowAlbumDetailFastActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ShowAlbumDetailFastActivity activity = (ShowAlbumDetailFastActivity) activityRef.get();
            // Messages that arrive after the activity is gone or finishing are dropped.
            if (activity == null || activity.isFinishing())
                return;
            try {
                switch (msg.what) {
                    case 1:
                        if (!(msg.obj instanceof String))
                            return;
                        String text = (String) msg.obj;
                        if (TextUtils.isEmpty(text))
                            return;
                        activity.setZoomTextAt(text, msg.arg1);
                        activity.setControlsVisibleAt(true, msg.arg1);
                        // arg1 carries the page position, so the delayed hide closes the controls
                        // of the same page that showed them.
                        sendMessageDelayed(obtainMessage(2, msg.arg1, 0), 3000);
                        break;
                    case 2:
                        activity.setControlsVisibleAt(false, msg.arg1);
                        break;
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    @Override
    public ImageLoaderThread nextLoader() {
        // The read and increment happen under one lock, so concurrent callers get distinct slots;
        // successive calls return loaders 0, 1, 2, 0, 1 and so on.
        synchronized (this) {
            if (nextLoaderIndex >= loaderThreads.length) {
                nextLoaderIndex = 0;
            }
            return loaderThreads[nextLoaderIndex++];
        }
    }

    @Override
    public void onRotationChanged(int rotation, int position) {
        // Stored for the activity, saved as the preference read back at the next launch, and
        // recorded for this page's photo in the adapter.
        this.rotation = rotation;
        AppPrefs.putIntPref(ShowAlbumDetailFastActivity.this, "pref_screen_rotate_key", rotation);

        if (adapter != null) {
            adapter.setRotation(rotation, position);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the hidden menu button is handled; Errors are caught too, so a failed vibrate or
        // popup does not crash the viewer.
        if (hiddenMenuButton == v) {
            try {
                if (ViewerSettings.getInstance().vibrateOnHiddenMenuClick) {
                    SystemUtils.vibrateShort();
                }
                showMenu(v);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } catch (Error e) {
                AppLog.logThrowable(e);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The app language is applied again after each configuration change.
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Each of the four extras is required; a missing one ends the activity before any view is
        // set up.
        if (!extras.containsKey("Bucket Name")) {
            finish();
            return;
        }
        bucketName = extras.getString("Bucket Name");
        if (!extras.containsKey("Start Time")) {
            finish();
            return;
        }
        String startTimeString = extras.getString("Start Time");
        if (!extras.containsKey("End Time")) {
            finish();
            return;
        }
        String endTimeString = extras.getString("End Time");
        if (!extras.containsKey("ID")) {
            finish();
            return;
        }
        String idString = extras.getString("ID");

        try {
            long startTimeLong = Long.parseLong(startTimeString);
            long endTimeLong = Long.parseLong(endTimeString);
            int idInt = Integer.parseInt(idString);

            // Orders the two times, so start 500 and end 100 become startTime 100 and endTime 500.
            long max = Math.max(startTimeLong, endTimeLong);
            long min = Math.min(startTimeLong, endTimeLong);

            startTime = min;
            endTime = max;
            currentId = idInt;
            // A placeholder; only its id is read, in loadPhotos, to find the starting page.
            currentPhoto = new PhotoInfo(currentId, "", "", "", false, null);
        } catch (Exception e) {
            // A non-numeric extra ends the activity.
            AppLog.logThrowable(e);
            finish();
            return;
        }

        lightTheme = ThemeUtils.isLightTheme(this);

        setContentView(R.layout.show_album_detailpage_fast);
        pager = (GalleryViewPager) findViewById(R.id.gallery);
        infoLayout = (ViewGroup) findViewById(R.id.pageInfoLayout);
        infoText = (TextView) findViewById(R.id.infoTv);
        pageText = (TextView) findViewById(R.id.pageTv);

        int color = ColorUtil.getTextColor(this);
        infoText.setTextColor(color);

        hiddenMenuButton = (CustomHiddenMenuImageView) findViewById(R.id.hiddenMenuButton);
        hiddenMenuButton.setOnClickListener(this);
        if (hiddenMenuButton.getVisibility() != View.GONE) {
            // 30 dp converted to pixels for the button's top margin; this is skipped while the
            // button is GONE.
            int margin = (int) DensityUtil.toPixels(this, 30);
            hiddenMenuButton.slideToTopMargin(margin);
        }

        pager.setContainer(this);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                PhotoInfo photo = (PhotoInfo) adapter.getPhotoInfo(position);
                if (photo != null) {
                    if (TextUtils.isEmpty(photo.dateText))
                        infoText.setText(getString(R.string.ph_album_unknown_date));
                    else
                        infoText.setText(photo.dateText);
                    // One-based counter, for example "( 3/12 )" for position 2 of 12 photos.
                    pageText.setText("( " + (position + 1) + "/" + adapter.getCount() + " )");
                    currentPath = photo.path;
                    currentJpeg = photo.jpeg;
                    scheduleAutoHide();
                    showInfoLayout();
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // Reset here so the value does not depend on the field's initial value; the memory check
        // decides between 1024 and 1600.
        decodeSize = 1024;
        if (ImageViewerApp.getInstance() != null) {
            if (SystemUtils.getAvailableMemoryMb(ImageViewerApp.getInstance()) > 50) {
                decodeSize = 1600;
            }
        }

        // The loaders start before the load task, so they are already running when the first
        // fragments ask nextLoader for one.
        for (int i = 0; i < loaderThreads.length; i++) {
            loaderThreads[i] = new ImageLoaderThread(this, decodeSize);
            loaderThreads[i].start();
        }

        loadTask = new LoadAlbumTask();
        // onPostExecute is posted to this same main thread, so it cannot run before showProgress
        // below; the dialog is always shown first and then dismissed by onPostExecute or stopTask.
        loadTask.startTask((Void) null);

        showProgress(getString(R.string.msg_wait_a_moment));

        // Made after the task starts; onZoomChanged checks for null, which covers the time before
        // this line and after onDestroy.
        uiHandler = new MessageHandler(this);

        // The stored rotation, falling back to the current value of 0 when none is saved.
        rotation = AppPrefs.getIntPrefOr(this, "pref_screen_rotate_key", rotation);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.album_detail_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown order: the dialog closes, the load loop is told to stop, the loaders are shut
        // down, and pending messages are removed before the handler is dropped so nothing is
        // posted afterwards.
        dismissProgress();

        if (loadTask != null) {
            loadTask.stopTask();
        }

        if (loaderThreads != null) {
            for (int i = 0; i < loaderThreads.length; i++)
                if (loaderThreads[i] != null)
                    loaderThreads[i].shutdown(false);
        }
        if (uiHandler != null) {
            uiHandler.removeMessages(1);
            uiHandler.removeMessages(2);
        }
        uiHandler = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_editnote:
                // Every action needs a selected page; until onPageSelected first runs, currentPath
                // is null and the items do nothing.
                if (!TextUtils.isEmpty(currentPath)) {
                    NoteDialogs.editNote(this, currentPath);
                }
                break;
            case R.id.menu_shownote:
                if (!TextUtils.isEmpty(currentPath)) {
                    NoteDialogs.showNoteDetail(this, currentPath);
                }
                break;
            case R.id.menu_fileinfo:
                if (!TextUtils.isEmpty(currentPath)) {
                    NoteDialogs.showFileDetail(this, currentPath);
                }
                break;
            case R.id.menu_open_filepos:
                // Opens the file browser at the file's parent folder with the file focused, then
                // closes this viewer; nothing happens if the file no longer exists.
                if (!TextUtils.isEmpty(currentPath)) {
                    File file = new File(currentPath);
                    if (file.exists()) {
                        Intent moveIntent = new Intent(this, ScrollMain.class);
                        moveIntent.putExtra("browserroot", file.getParentFile().getAbsolutePath());
                        moveIntent.putExtra("startpath", file.getParentFile().getAbsolutePath());
                        moveIntent.putExtra("file_to_focus", file.getName());
                        startActivity(moveIntent);
                        finish();
                    }
                }
                break;
            case R.id.menu_send:
                if (!TextUtils.isEmpty(currentPath)) {
                    FileIntentUtils.shareFile(this, new File(currentPath), "");
                }
                break;
        }
        // Reports every item as handled, including ones not matched above.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.menu_shownote);
        // Note items appear only for JPEG pages; currentJpeg stays false until a page is selected.
        item.setVisible(currentJpeg);
        item = menu.findItem(R.id.menu_editnote);
        item.setVisible(currentJpeg);

        return true;
    }

    /**
     * Nothing to do, because the dialog is created non-cancelable.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    }

    /**
     * Sends popup clicks through the same switch as the options menu.
     */
    private boolean onMenuItem(MenuItem item) {
        onOptionsItemSelected(item);
        return true;
    }

    private void showMenu(View view) {
        PopupMenu popup;
        // The dark popup style is applied only for a dark theme on Nougat or later; otherwise the
        // activity's own theme is used.
        if (!lightTheme && DocumentFileUtils.isAtLeastNougat()) {
            Context context = new ContextThemeWrapper(this, R.style.AC_Dark_PopupMenu);
            popup = new PopupMenu(context, view);
        } else {
            popup = new PopupMenu(this, view);
        }

        popup.setOnMenuItemClickListener(item -> ShowAlbumDetailFastActivity.this.onMenuItem(item));

        popup.inflate(R.menu.album_detail_menu);
        // The same visibility rules as the options menu are applied, so the JPEG-only note items
        // are hidden in the popup too.
        onPrepareOptionsMenu(popup.getMenu());
        popup.show();
    }
}
