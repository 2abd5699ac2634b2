/*
 * Backs the image viewer's thumbnail grid with a list of cached images, binding each cell and
 * routing its taps. A plain thumbnail tap opens a GIF player or a preview screen. A long press or
 * a checkbox tap toggles the item's selected flag and starts a contextual action mode whose title
 * shows the selected count. Send and delete read the selected flags from the shared item list, and
 * delete goes through a confirmation dialog and progress callbacks that end in removeItems.
 * setItems must run before the grid is used, since several methods read items without a null
 * check.
 */
package app.imagebrowser;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.widget.CompoundButtonCompat;

import app.bitmapcache.ViewerSettings;
import app.delete.DeleteConfirmDialog;
import app.filebrowser.copymove.CachedImage;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MarshmallowGridView;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileSizeUtil;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.viewer.AniImageViewerFastActivity;
import org.test.flashtest.viewer.grid.GifMovieActivity;
import org.test.flashtest.viewer.grid.PreviewActivity;
import org.test.flashtest.viewer.grid.RectImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * Drives the thumbnail grid: plain taps open a viewer, and long-press or checkbox taps enter a
 * selection mode. An item's selected flag is its selection mark.
 */
public class GridSelectionController implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Owner activity, also read by the delete and trash callbacks through DeleteConfirmTask.
     */
    AniImageViewerFastActivity activity;
    public GridAdapter adapter;
    /**
     * Non-null only while the selection action mode is shown, and it is what switches thumbnail
     * taps from opening a viewer to toggling selection.
     */
    protected ActionMode actionMode;
    private MarshmallowGridView gridView;
    /**
     * Time of the last accepted plain thumbnail tap, used to drop taps that come less than 500 ms
     * apart.
     */
    private long lastClickTime = 0;
    /**
     * Kept by reference as passed to setItems, not copied, so removals made here change the
     * caller's list as well.
     */
    private ArrayList items;
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageSize imageSize;
    /**
     * Computed once in the constructor; dark themes get light gray file names.
     */
    private boolean darkTheme = false;

    public GridSelectionController(AniImageViewerFastActivity activity) {
        this.darkTheme = !ThemeUtils.isLightTheme(activity);
        this.activity = activity;
        gridView = (MarshmallowGridView) activity.findViewById(R.id.gridview);
        // Loading and failed thumbnails show the same drawable, images are cached in memory and on
        // disk, and EXIF orientation is applied.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.circle_menu_transparent).showImageOnFail(R.drawable.circle_menu_transparent).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

        // Thumbnails are requested for an 80 dp square target, converted to pixels once here.
        int size = (int) DensityUtil.dpToPx(80.f);
        imageSize = new ImageSize(size, size);
    }

    /**
     * For each path, removes only the first item whose absolutePath matches and then breaks, so a
     * duplicate entry in items keeps its later copies. Example: paths [a, b] against items [a, c,
     * b] leaves [c]. Then the grid, the pager (flagged needsRefresh first) and the image adapter
     * are refreshed, and when no items remain the activity closes with a toast. Any exception is
     * logged, not thrown.
     */
    final void removeItems(ArrayList paths, Boolean result) {
        try {
            for (int i = 0; i < paths.size(); i++) {
                for (int j = 0; j < items.size(); j++) {

                    if (((String) paths.get(i)).equals(((CachedImage)items.get(j)).absolutePath)) {
                        items.remove(j);
                        break;
                    }
                }
            }
            adapter.notifyDataSetChanged();
            activity.pagerAdapter.needsRefresh.set(true);
            activity.pagerAdapter.notifyDataSetChanged();
            activity.imageAdapter.notifyDataSetChanged();

            if (items.size() <= 0) {
                Toasts.showToastDuration(activity, activity.getString(R.string.msg_close_imageviewer), Toast.LENGTH_SHORT);
                activity.finish();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Shows the checked count over the total, so 3 selected of 12 gives "3/12"; does nothing when
     * no action mode is active.
     */
    private void updateTitle(int checkedCount) {
        if (actionMode != null) {
            if (adapter != null) {
                actionMode.setTitle(checkedCount + "/" + adapter.getCount());
            } else {
                actionMode.setTitle("");
            }
        }
    }

    /**
     * Returns true only if a mode was active; in that case the mode is dropped and every item's
     * selected flag is cleared.
     */
    public boolean finishActionMode() {
        boolean handled = false;
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            clearAdapterSelection();
            handled = true;
        }
        return handled;
    }

    public void clearSelection() {
        try {
            if (adapter != null) {
                adapter.clearChecked();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Each call builds a fresh adapter over the new list and attaches it to the grid view.
     */
    public void setItems(ArrayList list) {
        items = list;
        adapter = new GridAdapter();
        gridView.setAdapter(adapter);
    }

    /**
     * Positions at or past the end are ignored, and a failing setSelection is only logged.
     */
    public void scrollToPosition(int realPosition) {
        if (realPosition < items.size()) {
            try {
                gridView.setSelection(realPosition);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    /**
     * Shares only selected items whose files still exist; if none remain, a no-selection toast is
     * shown instead.
     */
    public void sendSelected() {
        if (items == null) {
            return;
        }
        ArrayList listItems = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            CachedImage item = (CachedImage) items.get(i);
            if (item.selected) {
                File f = new File(item.absolutePath);
                if (f.exists()) {
                    listItems.add(f);
                }
            }
        }
        if (listItems.size() == 0) {
            Toasts.showToastDuration(activity, activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }
        FileIntentUtils.shareFiles(activity, listItems, "");
    }

    class GridAdapter extends BaseAdapter {
        /**
         * ColorStateList matches state sets in order and takes the first match, so the checked
         * entry must come before the empty set, which matches any state.
         */
        int[][] colorStates = new int[][] {
                new int[] { android.R.attr.state_checked}, // checked
                new int[] {}  // default
        };
        /**
         * One tint per row of colorStates: the first for checked, the second for every other
         * state.
         */
        int[] colors = new int[] {
                0xff00bf9a,
                0xff008975
        };

        /**
         * Clears the flag on every item and redraws, so visible checkboxes uncheck on the next
         * bind.
         */
        public void clearChecked() {
            Iterator<CachedImage> itr = items.iterator();
            while (itr.hasNext()) {
                itr.next().selected = false;
            }
            notifyDataSetChanged();
        }

        /**
         * Linear scan over all items, run after each toggle to refresh the title.
         */
        public int countChecked() {
            int count = 0;
            Iterator<CachedImage> itr = items.iterator();
            while (itr.hasNext()) {
                if (itr.next().selected) {
                    count++;
                }
            }
            return count;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null, which the click handlers treat as nothing to do.
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            CharSequence c = null;

            // Listeners and the checkbox tint are attached only when a cell is first inflated;
            // recycled cells keep them and are only rebound below.
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.grid_item, null);
                holder = new ViewHolder();

                holder.thumbView = (RectImageView) convertView.findViewById(R.id.grid_item_image);
                holder.thumbView.setOnClickListener(GridSelectionController.this);
                holder.thumbView.setOnLongClickListener(GridSelectionController.this);

                holder.checkBox = (CheckBox) convertView.findViewById(R.id.grid_item_check);
                CompoundButtonCompat.setButtonTintList(holder.checkBox, new ColorStateList(colorStates, colors));
                holder.checkBox.setOnClickListener(GridSelectionController.this);
                holder.nameView = (TextView) convertView.findViewById(R.id.grid_item_name);
                holder.nameView.setOnClickListener(GridSelectionController.this);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.grid_item_busy);

                if (darkTheme) {
                    holder.nameView.setTextColor(Color.LTGRAY);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CachedImage item = (CachedImage) items.get(position);
            // The click handlers read the plain tag to find the item, so it must be reset on every
            // bind of a recycled cell; the keyed tag stores the same position under a separate id.
            holder.thumbView.setTag(Integer.valueOf(position));
            holder.thumbView.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));

            Uri imgUri = Uri.fromFile(item.file);
            // Loads from the file URI at the fixed target size with the shared display options.
            imageLoader.displayImage(imgUri.toString(), new ImageViewAware(holder.thumbView), displayOptions, imageSize, null, null);
            holder.checkBox.setTag(Integer.valueOf(position));
            // The checkbox mirrors the item's selected flag, so toggles made elsewhere appear
            // after notifyDataSetChanged.
            holder.checkBox.setChecked(item.selected);
            c = item.file.getName();
            holder.nameView.setText(c);
            holder.nameView.setTag(Integer.valueOf(position));

            return convertView;
        }
    }

    /**
     * Per-cell view references, stored in the cell's tag to avoid repeated findViewById on
     * recycled cells.
     */
    class ViewHolder {
        RectImageView thumbView = null;
        CheckBox checkBox = null;
        TextView nameView = null;
        ProgressBar progressBar = null;
    }

    @Override
    public void onClick(View view) {
        // Only views carrying an Integer position tag are handled; binding sets that tag on the
        // thumbnail, checkbox and name views.
        if (view.getTag() == null || !(view.getTag() instanceof Integer)) {
            return;
        }
        int position = (Integer)view.getTag();
        CachedImage item = (CachedImage) adapter.getItem(position);
        if (item == null) {
            return;
        }
        // Branch order matters: CheckBox is a subclass of TextView, so the CheckBox test must come
        // before the TextView test, or checkbox taps would open details.
        if (view instanceof ImageView) {
            if (actionMode != null) {
                item.selected = !item.selected;
                adapter.notifyDataSetChanged();
                updateTitle(adapter.countChecked());
            } else {
                long curClickTime = System.currentTimeMillis();
                // Debounce example: with lastClickTime at 1000, a tap at 1300 is dropped and does
                // not move lastClickTime, while a tap at 1600 opens the viewer and becomes the new
                // reference.
                if ((curClickTime - lastClickTime) < 500) {
                    return;
                }
                lastClickTime = curClickTime;
                // GIFs are recognised by the lowercased name's suffix and go to a separate player
                // that receives only the path.
                String fileName = item.name.toLowerCase();
                if (fileName.endsWith(".gif")) {
                    Intent intentViewer = new Intent(activity, GifMovieActivity.class);
                    intentViewer.putExtra("extra_imgpath", item.file.getAbsolutePath());
                    activity.startActivity(intentViewer);
                } else {
                    String imgFolder = null;
                    ArrayList<String> imgList = null;

                    int rotate = FileSizeUtil.getExifOrientation(ImageViewerApp.instance, item.file.getAbsolutePath());
                    // PreviewActivity.imageList is a static hand-off, reset first so an earlier
                    // queue is not reused when this tap builds no names.
                    PreviewActivity.imageList = null;

                    Intent intentViewer = new Intent(activity, PreviewActivity.class);
                    intentViewer.putExtra("extra_imgpath", item.file.getAbsolutePath());
                    intentViewer.putExtra("extra_fullscreen", activity.isFullscreen());
                    // The rotation extra is added only for non-negative orientation values.
                    if (rotate >= 0) {
                        intentViewer.putExtra("extra_rotaion_angle", rotate);
                    }
                    // The queue holds only file names, and the folder sent is that of the first
                    // item with a file, so names from other folders would resolve against that one
                    // folder.
                    if (items.size() > 0) {
                        // create queue list
                        imgList = new ArrayList<String>();
                        Iterator<CachedImage> itr = items.iterator();
                        while (itr.hasNext()) {
                            CachedImage v = itr.next();
                            if (v.file == null) {
                                continue;
                            }
                            if (TextUtils.isEmpty(imgFolder)) {
                                imgFolder = v.file.getParentFile().getAbsolutePath();
                            }
                            imgList.add(v.file.getName());
                        }
                        if (imgList.size() > 0) {
                            intentViewer.putExtra("image_folder", imgFolder);
                            PreviewActivity.imageList = imgList;
                        }
                    }
                    // When ViewerSettings.supportsRuntimePermissions() is true, the tapped view
                    // drives a shared-element transition and the preview is told to animate on
                    // enter.
                    boolean bSupportSharedElement = ViewerSettings.supportsRuntimePermissions();
                    if (bSupportSharedElement) {
                        intentViewer.putExtra("aniTransitionOnEnter", true);
                        ActivityOptionsCompat opts = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, activity.getString(R.string.shared_element_to_preview_act));
                        activity.startActivity(intentViewer, opts.toBundle());
                    } else {
                        activity.startActivity(intentViewer);
                    }
                }
            }
        } else if (view instanceof CheckBox) {
            // Checkbox taps work both in and out of selection mode: the first selection starts the
            // action mode and clearing the last one ends it.
            item.selected = !item.selected;
            int selCount = adapter.countChecked();
            if (selCount > 0) {
                if (actionMode == null) {
                    startActionMode();
                }
            } else {
                if (actionMode != null) {
                    finishActionMode();
                }
            }
            // After finishActionMode the mode is null, so in that case this title update does
            // nothing.
            updateTitle(selCount);
            adapter.notifyDataSetChanged();
        } else if (view instanceof TextView) {
            // Name taps open details only for an existing regular file.
            File f = new File(item.file.getAbsolutePath());
            if (f.exists() && f.isFile()) {
                activity.openDetail(f);
            }
        }
    }

    /**
     * Creates the mode only once; later calls just refresh the title.
     */
    protected void startActionMode() {
        if (actionMode == null) {
            actionMode = activity.startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Inflate a menu resource providing context menu items
                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.imageview_menu_on_selectmode, menu);
                    return true;
                }

                // called each time the action mode is shown. Always called after onCreateActionMode, but
                // may be called multiple times if the mode is invalidated.
                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false; // Return false if nothing is done
                }

                // called when the user selects a contextual menu item
                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    // Send and delete are forwarded to the activity, which supplies the handled
                    // result; any other item is reported as not handled.
                    int itemId = item.getItemId();
                    if (itemId == R.id.menu_send) {
                        return activity.onMenuAction(R.id.menu_send);
                    } else if (itemId == R.id.menu_delete) {
                        return activity.onMenuAction(R.id.menu_delete);
                    }
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Runs when the mode is exited by any route, so the selection is cleared and
                    // the mode reference dropped even when the user closes the mode.
                    actionMode = null;
                    clearAdapterSelection();
                }
            });
        }
        if (adapter != null) {
            updateTitle(adapter.countChecked());
        }
    }

    /**
     * Only thumbnail long presses toggle a selection and start the mode; returning true consumes
     * the event, so the same press is not also delivered as a click.
     */
    @Override
    public boolean onLongClick(View view) {
        boolean handled = false;
        if (view.getTag() == null || !(view.getTag() instanceof Integer)) {
            return handled;
        }
        int position = (Integer)view.getTag();
        CachedImage item = (CachedImage) adapter.getItem(position);
        if (item == null) {
            return handled;
        }
        if (view instanceof ImageView) {
            item.selected = !item.selected;
            if (actionMode == null) {
                startActionMode();
            }
            adapter.notifyDataSetChanged();
            updateTitle(adapter.countChecked());
            handled = true;
        }
        return handled;
    }

    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops pending tasks on the ImageLoader singleton, which affects every user of that shared
     * loader.
     */
    public void cancelImageLoading() {
        imageLoader.stop();
    }

    public void clearAdapterSelection() {
        if (adapter != null) {
            adapter.clearChecked();
        }
    }

    /**
     * Collects the absolute paths of selected items for the confirmation dialog; DeleteConfirmTask
     * keeps that same list and passes it to removeItems once the job reports success.
     */
    public void deleteSelected() {
        if (items == null) {
            return;
        }
        ArrayList listItems = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            CachedImage item = (CachedImage) items.get(i);
            if (item.selected) {
                listItems.add(item.absolutePath);
            }
        }
        if (listItems.size() == 0) {
            Toasts.showToastDuration(activity, activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }
        DeleteConfirmDialog dlg = new DeleteConfirmDialog(activity, new DeleteConfirmTask(this, listItems));
        dlg.setFiles(listItems);
        dlg.showConfirmDialog();
    }

    /**
     * Wrapper for callers that want deletion failures logged instead of thrown.
     */
    public void tryDeleteSelected() {
        try {
            deleteSelected();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }
}
