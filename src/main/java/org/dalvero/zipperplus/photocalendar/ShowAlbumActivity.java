/*
 * Lists the device's image folders, grouped by the media store's bucket display name. Each row
 * shows one image from the folder as a thumbnail, the folder name and its image count, and tapping
 * a row opens ShowAlbumGridActivity for that name. LoadAlbumsTask runs off the UI thread: it first
 * fills checkedFilters from SharedPreferences, then builds an AlbumAdapter whose loadAlbums fills
 * the full and filtered lists, and onPostExecute attaches that adapter to the list. checkedFilters
 * is shared by the task, the adapter and the filter dialog, and an empty set means no filter. The
 * filter dialog rewrites both the set and the stored string, then rebuilds the filtered list in
 * place.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.PopupMenu;

import callback.ResultCallback;

import com.bumptech.glide.Glide;

import app.dialog.DialogHelper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.util.HashSet;
import java.util.Vector;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

import note.StringTokenizer2;

public class ShowAlbumActivity extends BasePhotoCalendarActivity implements DialogInterface.OnCancelListener, View.OnClickListener {
    public AlbumAdapter adapter;
    private ListView albumList;
    private LinearLayout emptyView;
    private ProgressBar progressBar;
    private TextView emptyText;

    private LoadAlbumsTask loadTask;
    private ProgressDialog progressDialog;

    /**
     * Album names chosen in the filter dialog; when empty, every album is shown. It is created in
     * onCreate before the load task starts, because doInBackground and loadAlbums both read it.
     */
    private HashSet checkedFilters;
    private ImageSize thumbSize;
    private DisplayImageOptions displayOptions;

    /**
     * One list row: the bucket display name, the path of the first image of that bucket whose file
     * exists, and how many rows were counted for the bucket.
     */
    private class AlbumItem {
        public String name;
        public String path;
        public int count;

        public AlbumItem(String _name, String _path, int _count) {
            name = _name;
            path = _path;
            count = _count;
        }
    }

    /**
     * albums holds every bucket found and filteredAlbums holds the subset that passes
     * checkedFilters. Only filteredAlbums drives the list rows, while the filter dialog works from
     * albums.
     */
    private class AlbumAdapter extends BaseAdapter {
        /**
         * Set by stopTask from the UI thread while loadAlbums may be running. loadAlbums checks it
         * on each cursor step, so a finishing activity ends the scan early.
         */
        public boolean cancelled = false;
        private Context context;
        public Vector albums;
        public Vector filteredAlbums;
        private LayoutInflater inflater;
        private ImageView iconView;
        private TextView nameView;
        private TextView sizeView;
        private final int thumbWidth;
        private final int thumbHeight;

        public AlbumAdapter(Context ctx) {
            context = ctx;
            albums = new Vector();
            filteredAlbums = new Vector();
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Thumbnail edge of 42 dp converted to pixels; the height is set equal, so the
            // thumbnail is square.
            thumbWidth = (int) DensityUtil.dipToPixel(ctx, 42f);
            thumbHeight = thumbWidth;
        }

        /**
         * Runs on the task's background thread. Rows come sorted by bucket display name, so the
         * rows of one bucket are consecutive and a bucket ends when the name changes. The grouping
         * below depends on this sort order.
         */
        public void loadAlbums() {
            albums.clear();
            filteredAlbums.clear();
            ContentResolver cr = getContentResolver();
            AlbumItem album = null;

            String[] projection = new String[]{MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA};
            Cursor c = null;
            String bucketName;
            // Starts empty, so the first row with a non-empty bucket name always opens a new
            // album. Rows with empty names are skipped before they reach the comparison.
            String lastBucketName = "";
            String path;

            int displayname, path_;

            try {
                c = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            } catch (SecurityException e) {
                // The query can throw when the storage permission is missing. Because this code
                // runs off the UI thread, the toast and finish are posted to the UI thread, and
                // the method returns with both lists left empty.
                AppLog.logThrowable(e);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (StringUtils.isNotEmpty(e.getMessage())) {
                            Toasts.showToastDuration(ShowAlbumActivity.this, e.getMessage(), Toast.LENGTH_LONG);
                        }
                        finish();
                    }
                });
                return;
            }

            if (c != null) {
                displayname = c.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                path_ = c.getColumnIndex(MediaStore.Images.Media.DATA);

                try {
                    while (c.moveToNext() && !cancelled) {
                        bucketName = c.getString(displayname);
                        path = c.getString(path_);
                        if (bucketName == null || bucketName.length() == 0 || TextUtils.isEmpty(path))
                            continue;
                        else {
                            // Same bucket as the previous row, so only the count grows, whether or
                            // not this row's file exists. Example: rows A(exists), A, B(missing),
                            // B(exists), B give A a count of 2 and B a count of 2. The missing B
                            // row opened no album, so it was not counted.
                            if (lastBucketName.equals(bucketName)) {
                                if (album != null)
                                    album.count++;
                                continue;
                            } else {
                                // A bucket's album is created from its first row whose file
                                // exists. Until then lastBucketName keeps the previous name, so
                                // the next row of this bucket is tried again.
                                if (new File(path).exists() == false)
                                    continue;
                                album = new AlbumItem(bucketName, path, 1);
                                albums.add(album);
                                lastBucketName = bucketName;

                                // A new album always goes into albums, but goes into
                                // filteredAlbums only when no filter is set or its name was
                                // checked.
                                if (checkedFilters.size() > 0) {
                                    if (checkedFilters.contains(bucketName))
                                        filteredAlbums.add(album);
                                } else {
                                    filteredAlbums.add(album);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception or out-of-memory error ends the scan but keeps the albums built
                    // so far, and the cursor is still closed below.
                    AppLog.logThrowable(e);
                } catch (OutOfMemoryError e) {
                    AppLog.logThrowable(e);
                }
                try {
                    c.close();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }

        @Override
        public int getCount() {
            return filteredAlbums.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null; getView and the item click listener both check for
            // it.
            if (position >= 0 && position < getCount())
                return filteredAlbums.get(position);
            else
                return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout rowItem = null;
            // Reuses the recycled row when the list supplies one and inflates a new row only
            // otherwise.
            if (convertView == null) {
                rowItem = (LinearLayout) inflater.inflate(R.layout.show_album_listrow, parent, false);
            } else {
                rowItem = (LinearLayout) convertView;
            }

            AlbumItem aitem = (AlbumItem) this.getItem(position);
            if (aitem != null) {
                iconView = (ImageView) rowItem.findViewById(R.id.icon);
                nameView = (TextView) rowItem.findViewById(R.id.name);
                sizeView = (TextView) rowItem.findViewById(R.id.size);

                // Glide decodes the album's sample file at the square thumbnail size,
                // centre-cropped, and shows the placeholder until the image is ready.
                Glide.with(context)
                        .load(new File(aitem.path))
                        .placeholder(R.drawable.transparent_placeholder)
                        .override(thumbWidth, thumbHeight)
                        .centerCrop()
                        .into(iconView);

                nameView.setText(aitem.name);
                // Shows the count in brackets, for example a count of 12 gives "(12)".
                sizeView.setText(String.valueOf("(" + aitem.count) + ")");
            }

            return rowItem;
        }
    }

    /**
     * Left empty without calling super, so the framework's default saving of view state is
     * skipped.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_album);

        checkedFilters = new HashSet();

        albumList = (ListView) findViewById(R.id.album_list);
        emptyView = (LinearLayout) findViewById(R.id.empty);
        emptyText = (TextView) findViewById(R.id.empty_text);
        progressBar = (ProgressBar) findViewById(R.id.scan_progress);

        albumList.setEmptyView(emptyView);
        albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View selectedView, int position, long id) {
                try {
                    // Clicks can only arrive once onPostExecute has attached the adapter; a null
                    // item from an out-of-range position is ignored.
                    AlbumItem album = (AlbumItem) adapter.getItem(position);
                    if (album != null) {
                        openAlbum(album.name);
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }

        });

        // The task fills checkedFilters and builds the adapter off the UI thread. The spinner
        // shown next stays until onPostExecute dismisses it, and cancelling the spinner asks
        // whether to close the screen.
        loadTask = new LoadAlbumsTask(this);
        loadTask.startTask(new Void[]{null});
        showProgress(ShowAlbumActivity.this.getString(R.string.msg_wait_a_moment));

        int w = (int) DensityUtil.dipToPixel(this, 90f);
        int h = w;

        thumbSize = new ImageSize(w, h);
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .considerExifParams(true)
                .build();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Does nothing when no dialog is held. Clearing the field lets showProgress create a new
     * dialog later.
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
     * Shows at most one dialog at a time: a call while one is held does nothing, even with
     * different text. Cancelling the dialog with back or an outside touch calls onCancel.
     */
    private void showProgress(String text) {
        if (progressDialog == null) {
            progressDialog = ProgressDialogs.createProgressDialog(ShowAlbumActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(text);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(this);
            progressDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Calls FileIntentUtils.applyLanguage again after each configuration change this activity
        // handles itself.
        FileIntentUtils.applyLanguage(ShowAlbumActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs only when the activity is really closing. It dismisses the spinner and stops the
        // task, and stopping also sets the adapter's cancelled flag so the cursor loop ends.
        if (isFinishing()) {
            dismissProgress();
            if (loadTask != null)
                loadTask.stopTask();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.showalbum_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == R.id.menu_filter) {
            try {
                showFilterDialog();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
        // Reports every item as handled, including items other than the filter item.
        return true;
    }

    /**
     * Shows the same menu as a popup at the anchor view. Its clicks go through onMenuItemSelected,
     * and onPrepareOptionsMenu can adjust the popup's items before it is shown.
     */
    @Override
    public void showOptionMenu(View anchor) {
        if (ActivityUtils.isActivityGone(this))
            return;

        try {
            PopupMenu popupMenu = new PopupMenu(this, anchor);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onMenuItemSelected(item.getItemId(), item);
                    return true;
                }
            });

            popupMenu.inflate(R.menu.showalbum_menu);

            onPrepareOptionsMenu(popupMenu.getMenu());

            popupMenu.show();

        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached when the progress dialog is cancelled. The screen closes only on an explicit
        // yes; a null or false result leaves it open.
        DialogHelper.showYesNoDialog(this, getString(R.string.notice), getString(R.string.ph_album_msg_want_to_cancel_close), new ResultCallback() {
            public void handleResult(Boolean confirm) {
                if (confirm != null && confirm)
                    finish();
            }

            @Override
            public void run(Object result) {
                handleResult((Boolean) result);
            }
        });
    }

    /**
     * Created once in onCreate. stopTask, called from onPause, marks the adapter cancelled before
     * cancelling the task, so a running scan stops at its next row.
     */
    class LoadAlbumsTask extends CommonTask<Void, Void, Void> {
        private Context context;

        LoadAlbumsTask(Context ctx) {
            context = ctx;
        }

        public void stopTask() {
            // The adapter may still be null if doInBackground has not yet created it; in that case
            // only the task itself is cancelled.
            if (adapter != null)
                adapter.cancelled = true;
            cancel(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Stored filters are read only while the set is empty, which is the case on the first
            // load. The stored string is album names joined by "!@#$", and empty tokens, such as
            // one after a trailing separator, are skipped.
            if (checkedFilters.size() == 0) {
                SharedPreferences sp = getSharedPreferences("ShowAlbumActivity", Context.MODE_PRIVATE);
                String checkedAlbums = sp.getString("checked_filter_pref_key", "");
                if (TextUtils.isEmpty(checkedAlbums) == false) {
                    StringTokenizer2 st = new StringTokenizer2(checkedAlbums, "!@#$");
                    String album;
                    while (st.hasMoreTokens()) {
                        album = st.nextToken();
                        if (TextUtils.isEmpty(album))
                            continue;
                        checkedFilters.add(album);
                    }
                }
            }

            adapter = new AlbumAdapter(context);
            adapter.loadAlbums();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The spinner is dismissed before the cancel check, so it closes whether or not
            // loading was cancelled.
            dismissProgress();

            if (isCancelled())
                return;

            albumList.setAdapter(adapter);
        }

    }


    /**
     * Builds one checkbox for each entry in the full albums list, not the filtered one, so hidden
     * albums can be turned back on. Returns early while no adapter is set or the list shows no
     * rows.
     */
    private void showFilterDialog() {
        View checkboxLayout = null;

        if (adapter == null || adapter.getCount() == 0)
            return;

        LayoutInflater api = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        checkboxLayout = api.inflate(R.layout.show_album_filter_dlg, null, false);

        final LinearLayout container = (LinearLayout) checkboxLayout.findViewById(R.id.containerLayout);
        AlbumItem album;
        AppCompatCheckBox checkbox;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        for (int i = 0; i < adapter.albums.size(); i++) {
            album = (AlbumItem) adapter.albums.get(i);

            // The select-all box is added once, before the first album. Its tag is -1, so lookups
            // by album index never find it.
            if (i == 0) {
                checkbox = new AppCompatCheckBox(this);
                checkbox.setText(getString(R.string.select_all));
                checkbox.setLayoutParams(params);
                checkbox.setTag(-1);
                checkbox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (view instanceof CheckBox) {
                            CheckBox checkBox = (CheckBox) view;
                            boolean checked = checkBox.isChecked();
                            // Copies the select-all state to every album checkbox, found by the
                            // Integer tag equal to its index. Album boxes do not update the
                            // select-all box in return.
                            for (int j = 0; j < adapter.albums.size(); j++) {
                                View cb = container.findViewWithTag(j);
                                if (cb != null && cb instanceof CheckBox) {
                                    ((CheckBox) cb).setChecked(checked);
                                }
                            }
                        }
                    }
                });
                container.addView(checkbox);
            }

            checkbox = new AppCompatCheckBox(this);
            checkbox.setText(album.name);
            checkbox.setLayoutParams(params);
            // The index tag ties this box to adapter.albums; the OK handler finds the boxes by the
            // same index.
            checkbox.setTag(i);
            // With no filter set, every box starts checked, which matches the list showing all
            // albums.
            if (checkedFilters.size() == 0)
                checkbox.setChecked(true);
            else {
                if (checkedFilters.contains(album.name)) {
                    checkbox.setChecked(true);
                }
            }
            container.addView(checkbox);
        }

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this);
        builder.setIcon(DialogHelper.getInfoIcon(2));
        builder.setTitle(R.string.ph_album_album_filter);
        builder.setView(checkboxLayout);
        builder.setPositiveButton(ShowAlbumActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                View checkbox;
                try {
                    AlbumItem album;

                    // Rebuilds the set from the checked boxes in index order. The separator is
                    // added after every checked name except one at the last index. Example: with
                    // albums X, Y, Z and only X and Y checked, the stored string is X!@#$Y!@#$,
                    // and the trailing empty token is skipped on reload.
                    checkedFilters.clear();
                    StringBuilder checked_albums = new StringBuilder();
                    for (int j = 0; j < adapter.albums.size(); j++) {
                        checkbox = container.findViewWithTag(j);
                        if (checkbox != null && checkbox instanceof CheckBox) {
                            if (((CheckBox) checkbox).isChecked()) {
                                checked_albums.append(((CheckBox) checkbox).getText());
                                if (j < adapter.albums.size() - 1)
                                    checked_albums.append("!@#$");
                                checkedFilters.add(((CheckBox) checkbox).getText().toString());
                            }
                        }
                    }

                    SharedPreferences sharedPref = getSharedPreferences("ShowAlbumActivity", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("checked_filter_pref_key", checked_albums.toString());
                    // apply writes the preference asynchronously, but the set in memory is already
                    // updated for the rebuild below.
                    editor.apply();

                    // With nothing checked the set is empty, so every album is shown again, the
                    // same result as checking all.
                    adapter.filteredAlbums.clear();
                    for (int j = 0; j < adapter.albums.size(); j++) {
                        album = (AlbumItem) adapter.albums.get(j);
                        if (checkedFilters.size() == 0 || checkedFilters.contains(album.name)) {
                            adapter.filteredAlbums.add(album);
                        }
                    }
                    adapter.notifyDataSetChanged();

                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
        builder.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                /* User clicked Cancel */
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    private void openAlbum(String albumName) {
        Intent intent = new Intent(ShowAlbumActivity.this, ShowAlbumGridActivity.class);
        // The grid activity receives the bucket name under the "Bucket Name" extra, and the flag
        // keeps it out of the recent-tasks list.
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        Bundle bundle = new Bundle();
        bundle.putString("Bucket Name", albumName);
        intent.putExtras(bundle);

        startActivity(intent);
    }

}
