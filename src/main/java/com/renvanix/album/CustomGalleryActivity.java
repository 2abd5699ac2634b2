/*
 * Lets the user pick images from one device album at a time and returns their file paths to the
 * caller. On create it reads the album names from MediaStore into a sorted set and fills a spinner
 * with them. Choosing an album stops any running load and starts a background task that builds a
 * fresh adapter from that album's images; the task attaches it to the three-column grid when it
 * finishes. Each cell keeps its check state in its ImageItem, and Select gathers the checked paths
 * into the result intent.
 */
package com.renvanix.album;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import imagelistener.ImageScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import org.dalvero.astrotheme.control.DividerItemDecoration;
import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

public class CustomGalleryActivity extends MyAppCompatActivity implements View.OnClickListener {
    private Toolbar toolBar;
    private Button btnSelect;
    private Button btnCancel;
    private Spinner albumSpinner;
    private View loadingProgress;
    private RecyclerView gridList;
    private GalleryAdapter gridAdapter = null;
    private BitmapDrawable imageError;
    private DisplayImageOptions displayOptions;
    private LoadImagesTask loadImagesTask;
    /**
     * Sorted, duplicate-free album names; spinner positions index into this set's iteration order,
     * which matches the array given to the spinner adapter.
     */
    private Set bucketsName = new TreeSet();
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * One image row: id is the MediaStore _ID, path the file on disk, and checked the selection
     * state that survives view recycling because holders read it on every bind.
     */
    class ImageItem {
        String name;
        String path;
        Uri uri;
        int id;
        boolean checked;
    }

    class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        ImageView ivImg;
        CheckBox checkBox;
        TextView tvTitle;

        public GalleryViewHolder(View itemView) {
            super(itemView);
            ivImg = (ImageView) itemView.findViewById(R.id.thumbIv);
            checkBox = itemView.findViewById(R.id.itemCheckBox);
            tvTitle = itemView.findViewById(R.id.nameTv);
            ivImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        /**
         * Holders are recycled, so every field is reset here: tags point at the current item, the
         * checkbox takes the model state, and the error drawable is set first so an old picture
         * never shows while the new one loads. The URI is used when present; otherwise a file URI
         * is built from the path, and with neither the error drawable stays.
         */
        public void bind(int position, ImageItem item, ImageLoadingListener imageListener) {
            ivImg.setTag(item);
            ivImg.setOnClickListener(this);
            // Stores the adapter position under a separate key so the plain tag can still hold the
            // ImageItem.
            ivImg.setTag(R.id.thumbImageUniversalLoader, position);

            checkBox.setTag(item);
            checkBox.setChecked(item.checked);
            checkBox.setOnClickListener(this);

            // set default img
            ivImg.setImageDrawable(imageError);
            if (item.uri != null) {
                imageLoader.displayImage(item.uri.toString(), ivImg, displayOptions, imageListener);
            } else if (StringUtils.isNotEmpty(item.path)) {
                Uri uri = Uri.fromFile(new File(item.path));
                imageLoader.displayImage(uri.toString(), ivImg, displayOptions, imageListener);
            }
            tvTitle.setText(item.name);
            tvTitle.setFocusable(true);
            tvTitle.setSelected(true);
        }

        /**
         * The model flag is the source of truth: the new checked state comes from flipping
         * item.checked, not from what the CheckBox toggled itself to, and the box is then set to
         * match.
         */
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null && tag instanceof ImageItem) {
                ImageItem item = (ImageItem) tag;
                if (v instanceof CheckBox) {
                    CheckBox cb = (CheckBox) v;
                    if (item.checked) {
                        cb.setChecked(false);
                        item.checked = false;
                    } else {
                        cb.setChecked(true);
                        item.checked = true;
                    }
                } else if (v instanceof ImageView) {
                    // Tapping the thumbnail shows a dialog with the file name as title and the
                    // full path as message.
                    showMessageBox(item.name, item.path);
                }
            }
        }
    }

    /**
     * Each instance holds the images of one album, fixed at construction; a new album always gets
     * a new adapter.
     */
    class GalleryAdapter extends RecyclerView.Adapter {
        private String bucketName;
        private ImageLoadingListener imageListener = new LoadedImageListener();
        private LayoutInflater inflater;
        public ArrayList<ImageItem> items = new ArrayList<>();
        /**
         * Set from the UI thread by stopTask and read by the cursor loop in loadImages to end the
         * scan early.
         */
        public boolean cancelled = false;

        public GalleryAdapter(String bucketName) {
            this.bucketName =  bucketName;
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        public void bindItem(GalleryViewHolder holder, int position) {
            if (position >= 0 && position < items.size()) {
                holder.bind(position, items.get(position), imageListener);
            }
        }

        @Override
        public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View ItemView = inflater.inflate(R.layout.wifi_server_audioitem, parent, false);
            return new GalleryViewHolder(ItemView);
        }

        /**
         * Marks every loaded item and reports the count; for an empty album the toast says 0.
         * notifyDataSetChanged makes visible checkboxes rebind to the new state.
         */
        public void selectAll() {
            int count = 0;
            for (ImageItem item : this.items) {
                item.checked = true;
                ++count;
            }

            String msg = String.format("%d items is selected", count);
            Toasts.showToastDuration(CustomGalleryActivity.this, msg, Toast.LENGTH_SHORT);
            notifyDataSetChanged();
        }

        public void deselectAll() {
            int count = 0;
            for (ImageItem item : this.items) {
                item.checked = false;
                ++count;
            }

            String msg = String.format("%d items is unselected", count);
            Toasts.showToastDuration(CustomGalleryActivity.this, msg, Toast.LENGTH_SHORT);
            notifyDataSetChanged();
        }

        /**
         * Runs on the background thread. Clears the list, then queries only this album's images
         * ordered by _id, keeping rows whose file still exists. Any exception or OutOfMemoryError
         * is logged and the items read so far are kept.
         */
        void loadImages() {
            items.clear();

            // 이미지 정보
            String[] columnsNames = new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA};
            // The album name is escaped as an SQL literal, and COLLATE NOCASE makes the match
            // ignore case, so "camera" also selects "Camera".
            String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                    + " = "
                    + DatabaseUtils.sqlEscapeString(this.bucketName)
                    + " COLLATE NOCASE";
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columnsNames, selection, null, "_id");
            if (cursor != null) {
                int indexImageId = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int indexImagePath = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

                try {
                    // The loop stops either at the last row or after the current row once
                    // cancelled is set, because the flag is checked together with moveToNext.
                    if (cursor.moveToFirst()) {
                        do {
                            int id = cursor.getInt(indexImageId);
                            String path = cursor.getString(indexImagePath);
                            File f = new File(path);
                            // Rows whose file is gone are skipped, so the grid only lists files
                            // that exist at load time.
                            if (f.exists()) {
                                ImageItem item = new ImageItem();
                                item.id = id;
                                item.path = path;
                                item.name = f.getName();
                                Uri uri = Uri.fromFile(f);
                                item.uri = uri;
                                items.add(item);
                            }
                        } while (cursor.moveToNext() && !this.cancelled);
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                } catch (OutOfMemoryError e) {
                    AppLog.logThrowable(e);
                } finally {
                    // Closed in finally so the cursor is released on success, exception or
                    // cancellation alike.
                    cursor.close();
                }
            }

            // notifyDataSetChanged must run on the UI thread, so it is posted there from the
            // loading thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            GalleryViewHolder mHolder = (GalleryViewHolder) holder;
            bindItem(mHolder, position);
        }

        /**
         * The id is just the position, so it changes whenever items shift.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Loads one album off the UI thread and swaps its adapter into the grid when done.
     */
    class LoadImagesTask extends CommonTask<Void, Void, Void> {
        private String bucketName;
        private GalleryAdapter adapter;

        public LoadImagesTask(String bucketName) {
            this.bucketName = bucketName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
        }

        /**
         * Sets the adapter's flag first so an in-progress cursor scan ends at the next row, then
         * cancels the task itself. If doInBackground has not created an adapter yet, only the task
         * is cancelled.
         */
        public void stopTask() {
            if (adapter != null)
                adapter.cancelled = true;
            cancel(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A new adapter is built for every album on the background thread; it becomes the
            // gridAdapter whose picks are returned only when the grid shows it, so a stopped load
            // that ends late can't take the place of the album on screen.
            adapter = new GalleryAdapter(bucketName);
            adapter.loadImages();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress bar is hidden before the cancel check so it is not left showing.
            loadingProgress.setVisibility(View.GONE);

            if (isCancelled()) {
                return;
            }

            // The new adapter replaces both the field read by Select and the grid's adapter.
            gridAdapter = adapter;
            gridList.setAdapter(gridAdapter);
        }
    }

    /**
     * Looks up the views, sets up the grid and wires the two buttons. The progress bar shows from
     * the start because an album load normally follows at once.
     */
    private void buildUp() {
        toolBar = (Toolbar)findViewById(R.id.toolBar);
        toolBar.inflateMenu(R.menu.wt_mainactionbarmenu);
        setSupportActionBar(toolBar);

        btnSelect = (Button) findViewById(R.id.selectBtn);
        btnCancel = (Button) findViewById(R.id.cancelBtn);
        albumSpinner = (Spinner) findViewById(R.id.albumSpinner);
        albumSpinner.setPrompt(getString(R.string.msg_select_album));
        loadingProgress = findViewById(R.id.loadingBar);
        loadingProgress.setVisibility(View.VISIBLE);

        gridList = (RecyclerView) findViewById(R.id.phoneImageGrid);
        setupGrid();

        TextView progressTxt = (TextView) loadingProgress.findViewById(R.id.common_loadingbar_txt_loading);
        progressTxt.setText(R.string.loading);

        btnSelect.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        // The error resource must be a bitmap drawable, or this cast throws.
        imageError = (BitmapDrawable) getResources().getDrawable(R.drawable.gif_image_error);
    }

    private void showMessageBox(String title, String msg) {
        new RoundCornerAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }

    private void setupGrid() {
        // Three columns, with opaque grey dividers between cells.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        gridList.setLayoutManager(gridLayoutManager);

        ColorDrawable c = new ColorDrawable(0xFF606060);
        DividerItemDecoration itemDecation = new DividerItemDecoration(c);
        gridList.addItemDecoration(itemDecation);

        gridList.addOnScrollListener(new ImageScrollListener(imageLoader, true, true));
    }

    /**
     * MediaStore returns one row per image, so names repeat; the TreeSet keeps each once, in its
     * own order. For rows "Camera", "Camera", "Screenshots" the spinner shows two entries. Null or
     * empty names are skipped, and a failed query is logged, leaving the set as filled so far.
     */
    private void loadAlbums() {
        try {
            Cursor imageCursor = MediaStore.Images.Media.query(getContentResolver(),
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME }, null,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " ASC");

            if (imageCursor != null) {
                try {
                    if (imageCursor.moveToFirst()) {
                        do {
                            String bucket = imageCursor.getString(0);
                            if (bucket != null && !bucket.isEmpty()) {
                                bucketsName.add(bucket);
                            }
                        } while (imageCursor.moveToNext());
                    }
                } finally {
                    imageCursor.close();
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        String[] all = new String[bucketsName.size()];
        all = (String[]) bucketsName.toArray(all);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_spinner_item_dark, all);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        albumSpinner.setAdapter(spinnerAdapter);

        // Each selection stops the current load before starting one for the chosen album, so only
        // the newest task can reach onPostExecute uncancelled.
        albumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Converts the set to an array and takes the entry at the spinner position; both
                // follow the set's sorted order.
                String strBucketsName = (String) bucketsName.toArray()[position];
                if (loadImagesTask != null) {
                    loadImagesTask.stopTask();
                }

                loadImagesTask = new LoadImagesTask(strBucketsName);
                loadImagesTask.startTask((Void) null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // With albums, the first one is loaded right away; with none, there is nothing to load, so
        // the progress bar is hidden.
        if (all != null && all.length > 0) {
            loadImagesTask = new LoadImagesTask(all[0]);
            loadImagesTask.startTask((Void) null);
        } else {
            loadingProgress.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Clears the fade-in history so thumbnails fade in again the next time this screen opens.
        LoadedImageListener.loadedUris.clear();
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Select collects the paths of checked items that still exist on disk, from the album
        // currently shown. With at least one, they go back as a String array under
        // "extra_select_files" with RESULT_OK; with none, the result is RESULT_CANCELED.
        if (btnSelect == v) {
            ArrayList selectedItems = new ArrayList();
            if (gridAdapter != null) {
                for (int i = 0; i < gridAdapter.items.size(); i++) {
                    ImageItem item = gridAdapter.items.get(i);
                    if (item.checked && new File(item.path).exists()) {
                        selectedItems.add(item.path);
                    }
                }
            }

            if (selectedItems.size() > 0) {
                String[] temp = new String[selectedItems.size()];
                temp = (String[]) selectedItems.toArray(temp);
                Intent data = new Intent();
                data.putExtra("extra_select_files", temp);
                setResult(RESULT_OK, data);
                selectedItems.clear();
                finish();
                return;
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        } else if (btnCancel == v) {
            // Cancel finishes without setting a result, so the caller receives RESULT_CANCELED.
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_server_gallery);
        buildUp();
        loadAlbums();
        // Built after loadAlbums, but rows only bind once a finished load attaches its adapter.
        displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).considerExifParams(true).build();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wt_file_selector_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any running load is stopped so its cursor scan ends and its adapter is not attached to a
        // destroyed screen.
        loadingProgress.setVisibility(View.GONE);
        if (loadImagesTask != null) {
            loadImagesTask.stopTask();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Select-all and deselect-all apply only to the album shown; every item, handled or not,
        // reports true.
        int id = item.getItemId();
        if (id == R.id.menu_select_all) {
            if (gridAdapter != null) {
                gridAdapter.selectAll();
            }
            return true;
        } else if (id == R.id.menu_deselect_all) {
            if (gridAdapter != null) {
                gridAdapter.deselectAll();
            }
            return true;
        }
        return true;
    }

    /**
     * Shared by all adapters; the static list records which URIs have already been displayed.
     */
    private static class LoadedImageListener extends SimpleImageLoadingListener {
        /**
         * Static and synchronized because loading callbacks and onBackPressed both touch it.
         */
        static final List loadedUris = Collections.synchronizedList(new LinkedList());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // A URI's first completed load fades in over 500 ms; later loads of the same URI,
                // such as a rebind after scrolling, set the bitmap at once. The URI is added after
                // every load, so it may appear more than once.
                boolean firstDisplay = !loadedUris.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                } else {
                    imageView.setImageBitmap(loadedImage);
                }
                loadedUris.add(imageUri);
            }
        }
    }
}
