/*
 * Lists the device's MediaStore images in two places: entries with MIME type image/gif go into a
 * horizontal strip, and all other images go into a three-column grid where the user picks up to
 * ten, in order. onCreate reads starting IDs from the intent, wires the views and starts
 * LoadGifsTask, which queries MediaStore and fills both adapters inside a runnable posted to the
 * UI thread. The shared selectedItems list holds the picks: the grid reads it to draw order
 * badges, and the hint/button area shows the make button once two or more are picked. That button
 * sends the picks to GifEditActivity for a result, and a returned GIF is put at the front of the
 * strip. Tapping a strip item opens GifPictureActivity once its file is confirmed to exist.
 */
package dranoto.activity;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityManagerCompat;
import androidx.core.content.res.ResourcesCompat;

import com.devsmart.android.ui.HorizontalListView;


import media.UriUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class GifChooserActivity extends MyActivity {

    private final String className = this.getClass().getCanonicalName();

    /**
     * Passed to startActivityForResult and matched in onActivityResult, whose parameter of the
     * same name shadows it, so the check there reads this.requestCode.
     */
    private final int requestCode = 10;
    private final int gridColumns = 3;
    private final int gridSpacing = 2;
    /**
     * Cap on grid picks, checked twice: toggleSelection shows a toast at the limit, and
     * addSelected refuses to add past it.
     */
    private final int maxSelectCount = 10;
    /**
     * Limits how many returned GIF IDs are recorded in selectedGifIds; once 30 are held, new GIFs
     * still appear in the strip but their IDs are not appended.
     */
    private final int maxRecentCount = 30;

    /**
     * Pixel width of one grid cell, derived from the screen width in onCreate.
     */
    private int cellSize = 0;

    private ImageButton backButton;
    private Button doneButton;
    private TextView titleView;
    private ViewGroup gifContainer;
    private HorizontalListView gifListView;
    private ViewGroup noGifView;
    private GridView imageGrid;
    private ViewGroup noImageView;
    private TextView commentView;
    private ViewGroup buttonContainer;
    private Button dranoToButton;
    private Button resetButton;

    private GalleryAdapter galleryAdapter;
    private SelectedGifAdapter selectedAdapter;
    private LoadGifsTask loadTask;
    private DisplayImageOptions displayOptions;
    private BitmapDrawable errorDrawable;
    private ImageSize imageSize;

    /**
     * IDs from the "selected_gifs" extra plus those returned from the editor; the done button's
     * enabled state follows whether this list is empty.
     */
    private ArrayList selectedGifIds = new ArrayList();
    /**
     * Ordered grid picks: the 1-based position of an item here is the number drawn on its cell,
     * and startDranoTo sends them in this order.
     */
    private ArrayList selectedItems = new ArrayList();

    /**
     * One MediaStore image: id is its row ID as text, file is its original or thumbnail file or
     * null, and checked stays null until the file's existence is tested once. equals is not
     * overridden, so contains, remove and indexOf on selectedItems match the very same object the
     * adapters hold.
     */
    class GifItem implements Serializable {
        String id;
        File file;
        boolean isGif;
        AtomicBoolean checked;

        public GifItem(String id, File file, boolean isGif) {
            this.id = id;
            this.file = file;
            this.isGif = isGif;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_chooser);

        setTitle(R.string.mgif_gif_title);

        Intent i = getIntent();
        if (i != null) {
            // Returns null when the extra is absent, hence the fallback to an empty list; with no
            // intent at all the field keeps its initial empty list.
            selectedGifIds = i.getStringArrayListExtra("selected_gifs");
            if (selectedGifIds == null) {
                selectedGifIds = new ArrayList();
            }
        }

        // One spacing unit per gap around three columns, i.e. four gaps. For example, if dpToPx(4)
        // gives 12 px on a 1080 px wide screen, useableWidth is 1068 and cellSize is 356; integer
        // division drops any remainder.
        float spacing = DensityUtil.dpToPx((float) (gridColumns + 1));
        int useableWidth = DensityUtil.getScreenWidth(this) - (int) spacing;
        cellSize = useableWidth / gridColumns;

        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GifChooserActivity.this.finish();
            }
        });
        // INVISIBLE rather than GONE, so the button still takes up its place in the title bar.
        backButton.setVisibility(View.INVISIBLE);

        doneButton = findViewById(R.id.btn_done);
        // Hidden from view, but updateDoneButton still switches its enabled state.
        doneButton.setVisibility(View.GONE);

        titleView = findViewById(R.id.titleTv);
        titleView.setText(R.string.mgif_gif_title);

        gifContainer = findViewById(R.id.vg_gif);
        gifListView = findViewById(R.id.rv_gif);
        noGifView = findViewById(R.id.vg_no_gif);
        imageGrid = findViewById(R.id.rv_image);
        noImageView = findViewById(R.id.vg_no_image);
        commentView = findViewById(R.id.tv_comment);
        buttonContainer = findViewById(R.id.vg_btn);
        dranoToButton = findViewById(R.id.btn_make_gif);
        resetButton = findViewById(R.id.btn_reset_gif);

        dranoToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDranoTo();
            }
        });
        // Clears every pick, then hides the make button and redraws the grid so all order badges
        // disappear.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItems.clear();
                updateCommentVisibility();
                galleryAdapter.notifyDataSetChanged();
            }
        });

        // Both adapters must exist before loadGifs, because the task's UI runnable clears and
        // fills both of them.
        setupGifList();
        galleryAdapter = new GalleryAdapter();
        imageGrid.setAdapter(galleryAdapter);

        updateDoneButton();
        updateCommentVisibility();

        loadGifs();

        Resources r = getResources();
        // Placeholder set on each strip cell before the loader runs, so a recycled cell does not
        // keep showing the previous image.
        errorDrawable = (BitmapDrawable) ResourcesCompat.getDrawable(r, R.drawable.gif_image_error, null);
        // The same drawable serves as loading and failure image; caching in memory and honouring
        // EXIF orientation apply to both lists.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.gif_image_error)
                .showImageOnFail(R.drawable.gif_image_error)
                .cacheInMemory(true)
                .considerExifParams(true)
                .build();

        int cellWidth = (int) getResources().getDimension(R.dimen.mgif_image_cell_width);
        // Square target decode size handed to the image loader for every cell of both lists.
        imageSize = new ImageSize(cellWidth, cellWidth);
    }

    @Override
    protected void onDestroy() {
        // Marks the task finished and dismisses its dialog, so the remaining shouldStop
        // checkpoints in the background work return early.
        if (loadTask != null) {
            loadTask.stopTask();
        }
        super.onDestroy();
    }

    private void setupGifList() {
        selectedAdapter = new SelectedGifAdapter();
        gifListView.setAdapter(selectedAdapter);

        // The existence test runs on the UI thread here, only on an item's first tap; the result
        // is cached in item.checked.
        gifListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns null for positions outside the list, which the following check
                // relies on.
                GifItem item = (GifItem) parent.getAdapter().getItem(position);
                if (item == null) {
                    return;
                }
                if (item.checked == null) {
                    // Resolves the content URI for the row ID to a file path; a missing or empty
                    // path counts as a missing file.
                    Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(item.id));
                    String filePath = UriUtils.getPath(GifChooserActivity.this, uri);
                    boolean newChecked = StringUtils.isNotEmpty(filePath) && new File(filePath).exists();
                    item.checked = new AtomicBoolean(newChecked);
                }
                final AtomicBoolean checked = item.checked;
                // An item whose file was not found stays inert: this return fires on that tap and
                // on every later one.
                if (checked != null && !checked.get()) {
                    return;
                }

                ArrayList ids = new ArrayList();
                ids.add(item.id);
                Intent intent = new Intent(GifChooserActivity.this, GifPictureActivity.class);
                // The viewer always receives a list holding exactly one ID.
                intent.putExtra("image_ids", ids);
                GifChooserActivity.this.startActivity(intent);
            }
        });
    }

    private void loadGifs() {
        loadTask = new LoadGifsTask();
        loadTask.startTask(new Void[] {null});
    }

    /**
     * Backs the GIF strip; items come from the load task (those with isGif set) and from
     * onActivityResult, which inserts at index 0.
     */
    class SelectedGifAdapter extends BaseAdapter implements View.OnClickListener {

        private ArrayList items = new ArrayList();
        private final int viewType = 1;

        public SelectedGifAdapter() {
        }

        /**
         * Does not notify; callers call notifyDataSetChanged after changing the list.
         */
        public void insert(int index, GifItem item) {
            this.items.add(index, item);
        }

        public void add(GifItem item) {
            this.items.add(item);
        }

        public void clear() {
            this.items.clear();
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null instead of throwing.
            if ((position < 0) || (position >= getCount())) {
                return null;
            }
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // IDs are positions, so they change whenever an item is inserted ahead of them.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return viewType;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SelectedViewHolder holder = null;

            // New rows get their child views looked up once and stored in the tag; recycled rows
            // reuse that holder.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.gif_item_gallery_gif, parent, false);
                holder = new SelectedViewHolder();
                holder.root = convertView.findViewById(R.id.vg_root);
                holder.photo = convertView.findViewById(R.id.iv_photo);
                holder.countIcon = convertView.findViewById(R.id.iv_count);
                holder.countText = convertView.findViewById(R.id.tv_count);

                convertView.setTag(holder);
            } else {
                holder = (SelectedViewHolder) convertView.getTag();
            }

            GifItem item = (GifItem) getItem(position);

            holder.photo.setImageDrawable(errorDrawable);
            if (item.file != null) {
                Uri uri = Uri.fromFile(item.file);
                ImageLoader.getInstance().displayImage(uri.toString(), new ImageViewAware(holder.photo), displayOptions, imageSize, null, null);
            } else {
                Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.id);
                ImageLoader.getInstance().displayImage(uri.toString(), new ImageViewAware(holder.photo), displayOptions, imageSize, null, null);
            }

            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Acts only on views tagged with a GifItem under the R.id.iv_photo key, using the same
            // one-time existence test as the strip's item click.
            if (v.getId() == R.id.iv_photo) {
                Object tag = v.getTag(R.id.iv_photo);
                if (tag == null || !(tag instanceof GifItem)) {
                    return;
                }
                final GifItem item = (GifItem) tag;

                if (item.checked == null) {
                    Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(item.id));
                    String filePath = UriUtils.getPath(GifChooserActivity.this, uri);
                    boolean newChecked = StringUtils.isNotEmpty(filePath) && new File(filePath).exists();
                    item.checked = new AtomicBoolean(newChecked);
                }
                final AtomicBoolean checked = item.checked;
                if (checked != null && !checked.get()) {
                    return;
                }

                ArrayList ids = new ArrayList();
                ids.add(item.id);
                Intent intent = new Intent(GifChooserActivity.this, GifPictureActivity.class);
                intent.putExtra("image_ids", ids);
                GifChooserActivity.this.startActivity(intent);
            }
        }

        class SelectedViewHolder {
            ViewGroup root;
            ImageView photo;
            ImageView countIcon;
            TextView countText;
        }
    }

    /**
     * Backs the grid of non-GIF images; a photo click toggles its item in selectedItems, and each
     * redraw reads that list to show order numbers.
     */
    class GalleryAdapter extends BaseAdapter implements View.OnClickListener {

        private ArrayList items = new ArrayList();
        private final int topPaddingCount = 1;
        /**
         * Set by every notifyDataSetChanged and cleared by the next getCount, which sends one more
         * base notification.
         */
        private AtomicBoolean dirty = new AtomicBoolean(false);

        /**
         * Selects or deselects the item; a new selection is refused once the limit is reached.
         */
        final void toggleSelection(GifItem item) {
            // Deselecting renumbers later picks: removing B from [A, B, C] leaves [A, C], so C's
            // badge shows 2 after the redraw below.
            if (selectedItems.contains(item)) {
                removeSelected(item);
            } else {
                // At ten picks a new item only gets a toast naming the limit and returns before
                // any redraw.
                if (maxSelectCount <= selectedItems.size()) {
                    String m = getString(R.string.mgif_cameraroll_select_max, String
                            .valueOf(maxSelectCount));
                    Toasts.showToastDuration(GifChooserActivity.this, m, Toast.LENGTH_SHORT);
                    return;
                } else {
                    addSelected(item);
                }
            }
            notifyDataSetChanged();
            updateCommentVisibility();
        }

        public void add(GifItem item) {
            this.items.add(item);
        }

        public void clear() {
            this.items.clear();
        }

        public synchronized boolean removeSelected(GifItem item) {
            // Matches by identity, since GifItem keeps Object's equals; the return value tells
            // whether the item was selected.
            return selectedItems.remove(item);
        }

        @Override
        public int getCount() {
            // Re-sends a pending change notification before the size is reported
            if (dirty.get()) {
                // The flag is cleared before notifying, so observers that read the count again
                // during the notification do not trigger another one.
                dirty.set(false);
                super.notifyDataSetChanged();
            }
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            // Bounds are checked against items.size() rather than getCount, so fetching an item
            // never touches the dirty flag.
            if ((position < 0) || (position >= items.size())) {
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
            GalleryViewHolder holder = null;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.gif_item_grid_item, parent, false);
                holder = new GalleryViewHolder();
                holder.root = convertView.findViewById(R.id.vg_root);
                holder.photo = convertView.findViewById(R.id.iv_photo);
                holder.countIcon = convertView.findViewById(R.id.iv_count);
                holder.countText = convertView.findViewById(R.id.tv_count);
                holder.checkIcon = convertView.findViewById(R.id.iv_check);
                holder.topPadding = convertView.findViewById(R.id.v_top_padding);

                convertView.setTag(holder);
            } else {
                holder = (GalleryViewHolder) convertView.getTag();
            }

            // Only the cells of the first grid row show the top padding.
            if (position < gridColumns) {
                holder.topPadding.setVisibility(View.VISIBLE);
            } else {
                holder.topPadding.setVisibility(View.GONE);
            }

            GifItem item = (GifItem) getItem(position);
            if (item != null) {
                // Selected cells get the highlight background and a 1-based order badge; the third
                // pick in selectedItems shows "3".
                if (selectedItems != null && selectedItems.contains(item)) {
                    holder.root.setBackgroundResource(R.drawable.gif_bg_gallery_selected);
                    holder.countIcon.setVisibility(View.VISIBLE);
                    holder.countText.setVisibility(View.VISIBLE);
                    holder.countText.setText(Integer.toString(selectedItems.indexOf(item) + 1));
                } else {
                    // Recycled views may have been selected before, so the background, badge text
                    // and check icon are all reset here.
                    holder.root.setBackground(null);
                    holder.countIcon.setVisibility(View.GONE);
                    holder.countText.setVisibility(View.GONE);
                    holder.countText.setText("");
                    holder.checkIcon.setVisibility(View.GONE);
                }

                // The item travels with the photo view under the R.id.iv_photo key, and onClick
                // reads it back from there; the listener is this same adapter.
                holder.photo.setTag(R.id.iv_photo, item);
                holder.photo.setOnClickListener(galleryAdapter);

                if (item.file != null) {
                    Uri uri = Uri.fromFile(item.file);
                    ImageLoader.getInstance().displayImage(uri.toString(), new ImageViewAware(holder.photo), displayOptions, imageSize, null, null);
                } else {
                    Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.id);
                    ImageLoader.getInstance().displayImage(uri.toString(), new ImageViewAware(holder.photo), displayOptions, imageSize, null, null);
                }
            }
            return convertView;
        }

        /**
         * Second guard on the limit; gives false when ten items are already picked and leaves the
         * list unchanged.
         */
        public synchronized boolean addSelected(GifItem item) {
            if (maxSelectCount > selectedItems.size()) {
                selectedItems.add(item);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // Marks a notification pending, so the next getCount sends it once more.
            dirty.set(true);
            super.notifyDataSetChanged();
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_photo) {
                if (selectedItems == null) {
                    return;
                }
                Object tag = v.getTag(R.id.iv_photo);
                if (tag == null || !(tag instanceof GifItem)) {
                    return;
                }
                final GifItem item = (GifItem) tag;
                // The first click on an item only starts the existence test; the item is selected
                // after the test succeeds, not during this click.
                if (item.checked == null) {
                    // First click: check on a worker thread that the image file exists
                    new Thread() {
                        @Override
                        public void run() {
                            // A thread started while the activity is closing does no lookup.
                            if (isFinishing()) {
                                return;
                            }
                            try {
                                Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(item.id));
                                String filePath = UriUtils.getPath(GifChooserActivity.this, uri);
                                boolean newChecked = false;
                                if (StringUtils.isNotEmpty(filePath)) {
                                    newChecked = new File(filePath).exists();
                                }
                                final boolean result = newChecked;
                                // The flag, selection list and views are changed only on the UI
                                // thread, so they are posted there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Tested again on the UI thread: two quick taps each start
                                        // a thread, but only the first posted result sets checked
                                        // and toggles, so a double tap selects once.
                                        if (item.checked == null) {
                                            item.checked = new AtomicBoolean(result);
                                            // A missing file leaves the item unselected, and since
                                            // checked is now false every later click is ignored.
                                            if (result) {
                                                toggleSelection(item);
                                            }
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                            }
                        }
                    }.start();
                } else {
                    final AtomicBoolean checked = item.checked;
                    // Toggles only items whose file was found; checked is never null in this
                    // branch, so the null test here has no effect.
                    if (checked == null || checked.get()) {
                        toggleSelection(item);
                    }
                }
            }
        }

        class GalleryViewHolder {
            ViewGroup root;
            ImageView photo;
            ImageView countIcon;
            TextView countText;
            ImageView checkIcon;
            View topPadding;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on a successful result from the editor that carries both "image_id" and
        // "image_path".
        if (requestCode == this.requestCode) {
            if (resultCode == RESULT_OK) {
                if (resultCode == RESULT_OK) {
                    if (data != null && selectedAdapter != null) {
                        String path = data.getStringExtra("image_path");
                        String id = data.getStringExtra("image_id");
                        ArrayList selectedIds = data.getStringArrayListExtra("selected_image_ids");
                        if (StringUtils.isNotEmpty(id) && StringUtils.isNotEmpty(path)) {
                            // The new GIF is built from the returned path, marked as a GIF, and
                            // shown first in the strip.
                            GifItem item = new GifItem(id, new File(path), true);
                            selectedAdapter.insert(0, item);
                            if (maxRecentCount > selectedGifIds.size()) {
                                selectedGifIds.add(id);
                            }
                            // A finished GIF consumes the picks: the selection is emptied, then
                            // both lists, the done button and the empty-state views are refreshed.
                            selectedItems.clear();
                            updateCommentVisibility();
                            selectedAdapter.notifyDataSetChanged();
                            galleryAdapter.notifyDataSetChanged();
                            updateDoneButton();
                            updateGifListVisibility();
                            updateImageGridVisibility();
                        }
                    }
                }
            }
        }
    }

    private void updateGifListVisibility() {
        // An empty strip is replaced by its "no GIF" view.
        if (selectedAdapter.getCount() <= 0) {
            noGifView.setVisibility(View.VISIBLE);
            gifListView.setVisibility(View.GONE);
        } else {
            noGifView.setVisibility(View.GONE);
            gifListView.setVisibility(View.VISIBLE);
        }
    }

    private void updateImageGridVisibility() {
        // Calling getCount here may also send a pending grid notification through the dirty flag.
        if (galleryAdapter.getCount() <= 0) {
            noImageView.setVisibility(View.VISIBLE);
            imageGrid.setVisibility(View.GONE);
        } else {
            noImageView.setVisibility(View.GONE);
            imageGrid.setVisibility(View.VISIBLE);
        }
    }

    private void updateCommentVisibility() {
        // Fewer than two picks show the hint text and hide the buttons; one pick still counts as
        // too few. Visibility is set only when it differs from the current value.
        if (selectedItems == null || selectedItems.size() < 2) {
            if (commentView.getVisibility() != View.VISIBLE) {
                commentView.setVisibility(View.VISIBLE);
            }
            if (buttonContainer.getVisibility() != View.GONE) {
                buttonContainer.setVisibility(View.GONE);
            }
        } else {
            if (commentView.getVisibility() != View.GONE) {
                commentView.setVisibility(View.GONE);
            }
            if (buttonContainer.getVisibility() != View.VISIBLE) {
                buttonContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startDranoTo() {
        // Needs at least one pick, although the make button is only visible once two or more are
        // picked.
        if (selectedItems != null && selectedItems.size() > 0) {
            ArrayList imageIds = new ArrayList();
            ArrayList imagePaths = new ArrayList();
            // Builds two parallel lists in pick order; an item with no file adds an empty path, so
            // entry i of image_thumb_urls always belongs to entry i of image_ids.
            for (GifItem item : (ArrayList<GifItem>) selectedItems) {
                imageIds.add(item.id);
                if (item.file != null) {
                    imagePaths.add(item.file.getAbsolutePath());
                } else {
                    imagePaths.add("");
                }
            }
            Intent intent = new Intent(this, GifEditActivity.class);
            intent.putExtra("image_ids", imageIds);
            intent.putExtra("image_thumb_urls", imagePaths);
            startActivityForResult(intent, requestCode);
        }
    }

    private void updateDoneButton() {
        // Enabled when at least one GIF ID is known, from the intent or from a finished edit.
        if (selectedGifIds != null && selectedGifIds.size() > 0) {
            if (doneButton != null && !doneButton.isEnabled()) {
                doneButton.setEnabled(true);
            }
        } else {
            if (doneButton != null && doneButton.isEnabled()) {
                doneButton.setEnabled(false);
            }
        }
    }

    /**
     * Loads MediaStore rows in the background: the constructor picks the thumbnail mode,
     * doInBackground queries and posts the results to the UI thread, and onPostExecute or stopTask
     * ends it. The finished flag, shared by stopTask, onPostExecute and the dialog's cancel
     * listener, makes ending happen once.
     */
    private class LoadGifsTask extends CommonTask<Void, Void, Void> {

        // Pre-Lollipop and low-RAM devices load images through their thumbnails
        boolean lowMemory = false;
        ProgressDialog progressDialog;
        /**
         * Filled by queryImages in query order (newest first) and read only by the UI runnable
         * posted after the queries end.
         */
        final ArrayList loadedItems = new ArrayList();
        /**
         * Set by stopTask or onPostExecute; once true, stopTask does nothing and every shouldStop
         * checkpoint returns early.
         */
        boolean finished = false;

        public LoadGifsTask() {
            ActivityManager am = (ActivityManager) GifChooserActivity.this.getSystemService(ACTIVITY_SERVICE);
            // Devices below API 21, or ones reporting low RAM, use thumbnail mode.
            if (Build.VERSION.SDK_INT < 21) {
                lowMemory = true;
            } else if (ActivityManagerCompat.isLowRamDevice(am)) {
                lowMemory = true;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A task stopped or an activity closing before start gets no dialog.
            if (shouldStop()) {
                return;
            }
            showProgress();
        }

        public void stopTask() {
            if (!finished) {
                finished = true;
                dismissDialog();
                // Stops without interrupting; the background work notices at its shouldStop
                // checkpoints.
                cancel(false);
            }
        }

        private boolean shouldStop() {
            // True once stopTask or onPostExecute ran, once the task was cancelled, or while the
            // activity is finishing.
            return finished || isCancelled() || GifChooserActivity.this.isFinishing();
        }

        private void showProgress() {
            progressDialog = ProgressDialogs.createProgressDialog(GifChooserActivity.this);
            progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
            // A tap outside the dialog or the back key cancels it, and the listener below then
            // stops the task.
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (shouldStop()) {
                        return;
                    }
                    stopTask();
                }
            });
        }

        private void dismissDialog() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                // Cleared so that a second dismiss, from stopTask and then onPostExecute, does
                // nothing.
                progressDialog = null;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Checked before each expensive step and again before posting results, so a stopped
            // task never touches the adapters.
            if (shouldStop()) {
                return null;
            }
            if (lowMemory) {
                // Maps an image ID to an existing thumbnail path; it is filled first so
                // queryImages can look each image up.
                HashMap<Long, String> map = new HashMap<Long, String>();
                queryThumbnails(map);
                if (shouldStop()) {
                    return null;
                }
                queryImages(map);
            } else {
                queryImages(null);
            }
            if (shouldStop()) {
                return null;
            }

            // Adapters are only changed on the UI thread: GIF items go to the strip and the rest
            // to the grid, each keeping the query order.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cleared first so that a new load replaces the lists instead of adding to
                    // them.
                    galleryAdapter.clear();
                    selectedAdapter.clear();
                    for (GifItem item : (ArrayList<GifItem>) loadedItems) {
                        if (item.isGif) {
                            selectedAdapter.add(item);
                        } else {
                            galleryAdapter.add(item);
                        }
                    }
                    galleryAdapter.notifyDataSetChanged();
                    selectedAdapter.notifyDataSetChanged();
                    updateGifListVisibility();
                    updateImageGridVisibility();
                }
            });
            return null;
        }

        private void queryImages(HashMap<Long, String> map) {
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.ImageColumns.DATA};
            // Sorted by DATE_ADDED descending, so the newest images come first in both lists.
            Cursor cursor = getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            long imageId = cursor.getLong(cursor.getColumnIndexOrThrow(projection[0]));
                            File file = null;
                            // In thumbnail mode an image uses its thumbnail file only if one was
                            // found, otherwise file stays null and the cell loads by content URI;
                            // in normal mode the DATA column path is used.
                            if (map != null) {
                                String thumbnailPath = map.get(imageId);
                                if (StringUtils.isNotEmpty(thumbnailPath)) {
                                    File thumbnailFile = new File(thumbnailPath);
                                    if (thumbnailFile != null && thumbnailFile.exists()) {
                                        file = thumbnailFile;
                                    }
                                }
                            } else {
                                String photoUriStr = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                                if (StringUtils.isNotEmpty(photoUriStr)) {
                                    file = new File(photoUriStr);
                                }
                            }
                            String contentType = cursor.getString(cursor.getColumnIndexOrThrow(projection[1]));
                            // Only the exact MIME type image/gif counts as a GIF; every other
                            // type, or a null type, goes to the grid.
                            if ("image/gif".equals(contentType)) {
                                GifItem item = new GifItem(String.valueOf(imageId), file, true);
                                loadedItems.add(item);
                            } else {
                                GifItem item = new GifItem(String.valueOf(imageId), file, false);
                                loadedItems.add(item);
                            }
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                // Any failure ends the scan and is logged; items added before the failure are kept
                // and still shown.
                AppLog.logThrowable(e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            }
        }

        /**
         * Keeps only thumbnails whose file exists; if several rows share an image ID, the last one
         * read wins.
         */
        private void queryThumbnails(HashMap<Long, String> map) {
            Uri uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA};
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            long imageId = cursor.getLong(cursor.getColumnIndexOrThrow(projection[0]));
                            String photoUriStr = cursor.getString(cursor.getColumnIndexOrThrow(projection[1]));
                            // A row with no DATA value throws here, ending the scan through the
                            // catch below; entries already mapped stay.
                            File file = new File(photoUriStr);
                            if (file.exists()) {
                                map.put(imageId, photoUriStr);
                            }
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A stopped task may already have dismissed its dialog in stopTask; dismissing again
            // does nothing.
            if (shouldStop()) {
                finished = true;
                dismissDialog();
                return;
            }
            // Normal completion also marks the task finished, so a later stopTask from onDestroy
            // does nothing.
            finished = true;
            dismissDialog();
        }
    }

}
