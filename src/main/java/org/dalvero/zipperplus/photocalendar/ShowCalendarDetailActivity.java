/*
 * Shows, in a swipeable gallery, every MediaStore image whose DATE_TAKEN falls on one calendar
 * day, and opens it at the photo whose id was passed in. onCreate turns the Year, Month, Day and
 * ID extras into a local-midnight-to-midnight window, then starts LoadPhotosTask, which reads the
 * saved bucket filter and builds a PhotoAdapter off the UI thread. onPostExecute attaches that
 * adapter and selects the requested photo. Selecting an item updates the date and page labels and
 * records selectedPath and selectedHasNote, which the options menu reads for its note, folder,
 * share and file-info actions. A spinner dialog covers the load and is dismissed in onPostExecute
 * or when the activity finishes.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.Activity;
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
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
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
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.MemoryUtil;
import org.test.flashtest.util.ProgressDialogs;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import note.NoteDialogs;
import note.StringTokenizer2;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * Calendar view 에서 선택한 앨범을 상세 정보로 보여주기 위한 activity
 */
@Deprecated
public class ShowCalendarDetailActivity extends MyActivity implements DialogInterface.OnCancelListener {

  private AlbumGallery gallery;
  private TextView infoTv;
  private TextView pageView;
  /**
   * The pattern gives the date, an AM/PM marker and a 12-hour time; it is used only by loadItems
   * on the background thread.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd a h:mm");
  private int year;
  private int month;
  private int itemId;
  /**
   * Epoch-millisecond bounds of the DATE_TAKEN window, computed in the default time zone from the
   * Year, Month and Day extras.
   */
  private long dayStartMillis;
  private long dayEndMillis;
  public PhotoAdapter adapter;
  /**
   * Bucket display names that limit the query; an empty set means no bucket filter at all.
   */
  private HashSet checkedBuckets;
  private ProgressDialog progressDialog;
  private LoadPhotosTask loadTask;
  private PhotoItem currentItem;
  /**
   * Set by the gallery selection listener and read by the menu; while it is empty, every file
   * action in onMenuItemSelected does nothing.
   */
  private String selectedPath;
  private boolean selectedHasNote;

  private DisplayImageOptions displayOptions;
  private ImageSize imageSize;
  private ImageLoader imageLoader = ImageLoader.getInstance();

  /**
   * Dismissing can throw if the window is already gone, so the error is only logged; the field is
   * cleared either way so a later showProgress builds a new dialog.
   */
  private void dismissProgress() {
    if (progressDialog != null) {
      try {
        progressDialog.dismiss();
      } catch (Exception ex) {
        AppLog.logThrowable(ex);
      }
      progressDialog = null;
    }
  }

  /**
   * A dialog is created only when none exists, so repeated calls never stack dialogs; because it
   * is not cancelable, the back key cannot close it during loading.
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
  public void onCancel(DialogInterface dialog) {

  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Reapplies the app's language setting after each configuration change delivered to this
    // activity.
    FileIntentUtils.applyLanguage(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The window feature has to be requested before any content view is set, so this runs first.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    String strYear;
    String strMonth;
    String strDay;
    String strId;

    // If any of the four keys is missing, the activity finishes before it inflates a layout or
    // starts a load.
    Bundle bundle = intent.getExtras();
    if (bundle.containsKey("Year")) {
      strYear = bundle.getString("Year");
    } else {
      finish();
      return;
    }
    if (bundle.containsKey("Month")) {
      strMonth = bundle.getString("Month");
    } else {
      finish();
      return;
    }
    if (bundle.containsKey("Day")) {
      strDay = bundle.getString("Day");
    } else {
      finish();
      return;
    }
    if (bundle.containsKey("ID")) {
      strId = bundle.getString("ID");
    } else {
      finish();
      return;
    }
    // A non-numeric extra throws NumberFormatException here, which is logged before the activity
    // finishes.
    try {
      int year = Integer.parseInt(strYear);
      int month = Integer.parseInt(strMonth);
      int day = Integer.parseInt(strDay);
      int id = Integer.parseInt(strId);
      this.year = year;
      this.month = month;
      this.itemId = id;

      // The deprecated Date constructor takes the year minus 1900 and a zero-based month, so Month
      // "3" becomes index 2; day + 1 on the 31st rolls over to the 1st of the next month.
      Date date = new Date(year - 1900, month - 1, day);
      this.dayStartMillis = date.getTime();
      // The window ends at local midnight of the following day. The query treats it as
      // half-open, [start, end).
      this.dayEndMillis = new Date(year - 1900, month - 1, day + 1).getTime();

      // Only the id matters here; loadItems compares each row against it to find the start
      // position and decode that photo.
      currentItem = new PhotoItem(id, "", "", "", false, null);
    } catch (Exception e) {
      AppLog.logThrowable(e);
      finish();
      return;
    }

    setContentView(R.layout.show_album_detailpage);
    gallery = (AlbumGallery) findViewById(R.id.gallery);
    infoTv = (TextView) findViewById(R.id.infoTv);
    pageView = (TextView) findViewById(R.id.pageTv);

    gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView parent, View view, int position, long id) {
        PhotoItem item = (PhotoItem) adapter.getItem(position);
        if (item != null) {
          if (TextUtils.isEmpty(item.dateText)) {
            infoTv.setText(getString(R.string.ph_album_unknown_date));
          } else {
            infoTv.setText(item.dateText);
          }
          // Positions are zero-based, so the first of 12 photos shows "1/12".
          pageView.setText((position + 1) + "/" + adapter.getCount());
          selectedPath = item.filePath;
          selectedHasNote = item.hasNote;
        }

      }

      @Override
      public void onNothingSelected(AdapterView parent) {

      }
    });

    // The set must exist before the task starts, because doInBackground reads it on the worker
    // thread.
    checkedBuckets = new HashSet();
    loadTask = new LoadPhotosTask();
    loadTask.startTask(new Void[] { null });
    showProgress(getString(R.string.msg_wait_a_moment));
    // getView reads imageSize and displayOptions only after onPostExecute attaches the adapter on
    // the UI thread, which cannot happen until onCreate returns, so setting them after the task
    // starts still works.
    imageSize = new ImageSize(800, 800);
    displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.album_detail_menu, menu);
    return true;
  }

  /**
   * Returns true for every item, unknown ids included, so no menu selection is passed on.
   */
  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_shownote:
        if (!TextUtils.isEmpty(selectedPath)) {
          NoteDialogs.showNoteDetail(this, selectedPath);
        }
        break;
      case R.id.menu_editnote:
        if (!TextUtils.isEmpty(selectedPath)) {
          NoteDialogs.editNote(this, selectedPath);
        }
        break;
      // Opens the file browser with the photo's parent folder as both root and start path, focuses
      // the file by name, and closes this activity; nothing happens if the file no longer exists.
      case R.id.menu_open_filepos:
        if (!TextUtils.isEmpty(selectedPath)) {
          File file = new File(selectedPath);
          if (file.exists()) {
            Intent intent = new Intent(this, ScrollMain.class);
            intent.putExtra("browserroot", file.getParentFile().getAbsolutePath());
            intent.putExtra("startpath", file.getParentFile().getAbsolutePath());
            intent.putExtra("file_to_focus", file.getName());
            startActivity(intent);
            finish();
          }
        }
        break;
      case R.id.menu_send:
        if (!TextUtils.isEmpty(selectedPath)) {
          FileIntentUtils.shareFile(this, new File(selectedPath), "");
        }
        break;

      case R.id.menu_fileinfo:
        if (!TextUtils.isEmpty(selectedPath)) {
          NoteDialogs.showFileDetail(this, selectedPath);
        }
        break;
      default:
        break;
    }
    return true;
  }

  /**
   * The note items follow the selected photo, whose hasNote flag loadItems sets from a MIME type
   * ending in "jpeg".
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    menu.findItem(R.id.menu_shownote).setVisible(selectedHasNote);
    menu.findItem(R.id.menu_editnote).setVisible(selectedHasNote);
    return true;
  }

  /**
   * Holds one MediaStore row; the bitmap sits behind a SoftReference so the garbage collector can
   * reclaim it under memory pressure, and title is an empty string wherever one is built in this
   * class.
   */
  private class PhotoItem {
    public String dateText;
    public String title;
    public String filePath;
    public SoftReference thumbnailRef;
    public int id;
    public boolean hasNote;

    public PhotoItem(int id, String title, String filePath, String date, boolean hasNote, SoftReference thumbnailRef) {
      this.id = id;
      this.title = title;
      this.filePath = filePath;
      this.dateText = date;
      this.hasNote = hasNote;
      this.thumbnailRef = thumbnailRef;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The load is stopped only when the activity is finishing; an ordinary pause lets it run on.
    if (isFinishing()) {
      dismissProgress();
      if (loadTask != null) {
        loadTask.stopTask();
      }
    }
  }

  class LoadPhotosTask extends CommonTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      // The saved filter is read only while the set is still empty; the stored string is split on
      // the "!@#$" delimiter and empty tokens are skipped.
      if (checkedBuckets.size() == 0) {
        SharedPreferences prefs = getSharedPreferences("ShowAlbumActivity", Activity.MODE_PRIVATE);
        String checkedFilterStr = prefs.getString("checked_filter_pref_key", "");
        if (!TextUtils.isEmpty(checkedFilterStr)) {
          StringTokenizer2 st = new StringTokenizer2(checkedFilterStr, "!@#$");
          while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (TextUtils.isEmpty(token)) {
              continue;
            }
            checkedBuckets.add(token);
          }
        }
      }
      // The adapter is assigned to the field before loading so that stopTask, called from the UI
      // thread, can set its stopped flag mid-query.
      adapter = new PhotoAdapter();
      adapter.loadItems();
      return null;
    }

    /**
     * cancel(true) alone does not end the cursor loop in loadItems(). The stopped flag is checked once per
     * row, so the loop exits early and keeps the rows read so far.
     */
    public void stopTask() {
      if (adapter != null) {
        adapter.stopped = true;
      }
      cancel(true);
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      dismissProgress();
      // A cancelled load never reaches the gallery, so the partial item list is dropped.
      if (isCancelled()) {
        return;
      }
      gallery.setAdapter(adapter);
      // selectedPosition stays 0 when no row matched the requested id, so the newest photo of the
      // day is shown first.
      gallery.setSelection(adapter.selectedPosition);
    }

  }

  /**
   * Filled once on the worker thread by loadItems, then read by the gallery on the UI thread after
   * onPostExecute.
   */
  private class PhotoAdapter extends BaseAdapter {
    public ArrayList items;
    public boolean stopped = false;
    public int selectedPosition = 0;
    private LayoutInflater inflater;

    private int galleryThemeId;
    private ImageView imageView;

    public PhotoAdapter() {
      items = new ArrayList();
      inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      TypedArray a = obtainStyledAttributes(R.styleable.GalleryTheme);
      galleryThemeId = a.getResourceId(0, 0);
      a.recycle();
    }

    public void loadItems() {
      this.items.clear();
      ContentResolver crThumb = getContentResolver();
      Cursor c = null;
      String[] cols = new String[] { ImageColumns.BUCKET_DISPLAY_NAME, ImageColumns._ID, ImageColumns.DATA, ImageColumns.DATE_TAKEN, ImageColumns.MIME_TYPE };

      // Both bounds are quoted as string literals by sqlEscapeString, keeping the window half-open
      // on DATE_TAKEN.
      String where = ImageColumns.DATE_TAKEN + " >= " + DatabaseUtils.sqlEscapeString(String.valueOf(dayStartMillis)) + " AND "
          + ImageColumns.DATE_TAKEN + " < " + DatabaseUtils.sqlEscapeString(String.valueOf(dayEndMillis));

      // For buckets A and B this appends AND ( bucket = 'A' OR bucket = 'B' ); with no buckets or
      // 20 or more, only the date window applies.
      if (checkedBuckets.size() > 0 && checkedBuckets.size() < 20) {
        // 선택된 bucket 수가 20 개 미만일 때에만 bucket filtering 을 한다.
        StringBuilder sb = new StringBuilder();
        Iterator iter = checkedBuckets.iterator();
        while (iter.hasNext()) {
          sb.append(ImageColumns.BUCKET_DISPLAY_NAME).append(" = ");
          sb.append(DatabaseUtils.sqlEscapeString((String) iter.next()));
          if (iter.hasNext()) {
            sb.append(" OR ");
          }
        }
        if (sb.length() > 0) {
          where += " AND ( ";
          where += sb.toString();
          where += " )";
        }
      }

      try {
        // If this query throws, it is run once more with the date window alone, dropping the
        // bucket clause.
        c = MediaStore.Images.Media.query(crThumb, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, where, ImageColumns.DATE_TAKEN + " DESC");
      } catch (Exception e) {
        AppLog.logThrowable(e);
        where = ImageColumns.DATE_TAKEN + " >= " + DatabaseUtils.sqlEscapeString(String.valueOf(dayStartMillis)) + " AND " + ImageColumns.DATE_TAKEN
            + " < " + DatabaseUtils.sqlEscapeString(String.valueOf(dayEndMillis));
        // Newest first, so the row counter below equals the gallery position of each photo.
        c = MediaStore.Images.Media.query(crThumb, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, where, ImageColumns.DATE_TAKEN + " DESC");
      }
      if (c != null) {
        int nIndex = c.getColumnIndex(ImageColumns._ID);
        int nColPath = c.getColumnIndex(ImageColumns.DATA);
        int nDateTaken = c.getColumnIndex(ImageColumns.DATE_TAKEN);
        int nMimeType = c.getColumnIndex(ImageColumns.MIME_TYPE);
        try {
          int count = 0;
          while (c.moveToNext()) {
            if (stopped) {
              break;
            }
            String sPath = c.getString(nColPath);
            int nID = c.getInt(nIndex);
            String dateTakenStr = c.getString(nDateTaken);
            String mimeType = c.getString(nMimeType);
            boolean hasNote = false;
            // Any MIME type ending in "jpeg", such as image/jpeg, counts as having a note; the
            // file itself is not checked.
            if (mimeType != null && mimeType.endsWith("jpeg")) {
              hasNote = true;
            }
            Date takenDate = null;
            String dateText = "";
            // A null or non-numeric DATE_TAKEN leaves dateText empty, and the selection listener
            // then shows the unknown-date string.
            try {
              takenDate = new Date(Long.parseLong(dateTakenStr));
              dateText = dateFormat.format(takenDate);
            } catch (Exception e) {
              AppLog.logThrowable(e);
            }

            Bitmap bmp = null;
            // Only the requested photo gets a decoded bitmap, with 800 passed as the size; its row
            // index becomes the starting gallery position.
            if (currentItem.id == nID) {
              bmp = BitmapUtils.decodeSampled(ShowCalendarDetailActivity.this, sPath, 800);
              selectedPosition = count;
            }
            PhotoItem item = null;
            if (bmp != null) {
              item = new PhotoItem(nID, "", sPath, dateText, hasNote, new SoftReference(bmp));
            } else {
              item = new PhotoItem(nID, "", sPath, dateText, hasNote, null);
            }
            this.items.add(item);
            count++;
          }
        } catch (Exception e) {
          AppLog.logThrowable(e);
        } catch (OutOfMemoryError e) {
          AppLog.logThrowable(e);
          MemoryUtil.requestGarbageCollection();
        }
        try {
          c.close();
        } catch (Exception e) {
          AppLog.logThrowable(e);
        }
      }
    }

    public int getCount() {
      return items.size();
    }

    /**
     * Out-of-range positions return null, which the selection listener and getView both check for.
     */
    public Object getItem(int position) {
      if (position >= 0 && position < getCount()) {
        return items.get(position);
      } else {
        return null;
      }
    }

    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      LinearLayout ll;
      // Recycled rows are reused; the placeholder image is set first so a reused view does not
      // briefly show its previous photo while the loader fetches the new one.
      if (convertView == null) {
        ll = (LinearLayout) inflater.inflate(R.layout.show_album_detailpage_galleryitem, parent, false);
      } else {
        ll = (LinearLayout) convertView;
      }

      try {
        imageView = (ImageView) ll.findViewById(R.id.imgView);
        imageView.setImageResource(R.drawable.circle_menu_transparent);
        PhotoItem item = (PhotoItem) getItem(position);
        if (item != null) {
          Uri uri = Uri.fromFile(new File(item.filePath));
          // The file URI is loaded at 800x800 with memory and disk caching, using the options
          // built in onCreate.
          imageLoader.displayImage(uri.toString(), new ImageViewAware(imageView), displayOptions, imageSize, null, null);
        }
      } catch (Exception e) {
        AppLog.logThrowable(e);
      } catch (OutOfMemoryError e) {
        AppLog.logThrowable(e);
      }
      return ll;
    }
  }
}
