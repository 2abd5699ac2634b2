/*
 * Shows a list of CachedImage entries as a grid of thumbnails, each cell with a checkbox and a
 * name, and turns clicks on a cell into preview, selection or file-detail actions. setItems
 * installs a fresh GridAdapter. Its getView shows a cached bitmap, or hands the entry to one of
 * two ThumbnailLoader workers started in the constructor, alternating between them. Each cell view
 * carries its list position as a tag, and onClick uses that tag to find the entry. The selected
 * flags that checkbox clicks set are read by openSelectedFile and deleteSelected. The menu's
 * delete item leads to the same confirm-then-delete path, which removes the entries from items and
 * refreshes this grid and the activity's image adapter.
 */
package app.imagebrowser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.filebrowser.copymove.CachedImage;

import app.dialog.DialogHelper;
import app.dialog.ListItem;

import callback.ResultCallback;

import imageloader.ThumbnailLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.viewer.AniImageViewerActivity;
import org.test.flashtest.viewer.grid.GifMovieActivity;
import org.test.flashtest.viewer.grid.PreviewActivity;
import org.test.flashtest.viewer.grid.RectImageView;

/**
 * Every element of items is cast to CachedImage, and its selected flag serves as the selection
 * mark. The checkbox toggles it, and delete and share act on it.
 */
public class ImageGridPanel implements View.OnClickListener {

    public ArrayList items;
    private GridAdapter adapter;
    private AniImageViewerActivity activity;
    private GridView gridView;
    /**
     * Time in milliseconds of the last accepted image click, used by onClick to drop rapid
     * repeats.
     */
    private long lastClickTime = 0;

    private AtomicBoolean cancelled = new AtomicBoolean(false);

    private ContextMenuDialog menuDialog;

    private ResultCallback menuListener;

    /**
     * Thumbnail loaders fed in turn by getView; nextWorker is the index of the loader that gets
     * the next job.
     */
    private ThumbnailLoader[] workers = new ThumbnailLoader[2];
    private int nextWorker = 0;

    /**
     * Both loaders are started here at once; stopWorkers is the counterpart that stops them.
     */
    public ImageGridPanel(AniImageViewerActivity activity) {
        this.activity = activity;

        gridView = (GridView) activity.findViewById(R.id.gridview);

        for (int ii = 0; ii < workers.length; ii++) {
            workers[ii] = new ThumbnailLoader(this.activity);
            workers[ii].start();
        }
    }

    /**
     * Builds the context menu dialog only on first use; later calls return at once, and the
     * listener is created once and kept.
     */
    private void ensureMenuDialog() {
        if (menuDialog != null)
            return;

        if (menuListener == null) {
            menuListener = new ResultCallback() {

                public void handleResult(Integer result) {
                    // A null result leaves nothing to act on, but the dialog is still reset.
                    if (result == null) {
                        menuDialog.reset();
                        return;
                    }

                    // The high nibble of the id picks the menu group and the exact id picks the
                    // item: the delete item's id 51 is 0x33, so 51 & 0xF0 gives 0x30, and the
                    // check below then matches 51 itself.
                    int menuId = (int) (result & 0xF0L);
                    switch (menuId) {
                    case 0x30: // Delete Image
                        if (51 == result) {
                            try {
                                deleteSelected();
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                            }
                        }
                        break;
                    }
                    menuDialog.reset();
                }

                public void run(Object data) {
                    handleResult((Integer) data);
                }
            };
        }

        menuDialog = new ContextMenuDialog(activity, null, menuListener);
        // The left-icon feature is requested once, right after the dialog is built and before show
        // is ever called on it.
        menuDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    /**
     * Hands only the first selected entry's file, if it still exists on disk, to
     * FileIntentUtils.shareFiles as a one-element list; later selected entries are ignored, and a
     * toast reports when nothing is selected or the file is gone.
     */
    public void openSelectedFile() {
        if (items == null)
            return;

        File sf = null;
        for (int ii = 0; ii < items.size(); ii++) {
            CachedImage ci = (CachedImage) items.get(ii);
            if (ci.selected) {
                sf = new File(ci.absolutePath);
                break;
            }
        }
        if (sf != null && sf.exists()) {
            ArrayList<File> filelist = new ArrayList<File>();
            filelist.add(sf);
            FileIntentUtils.shareFiles(this.activity, filelist, "");
        } else {
            Toasts.showToastDuration(this.activity, this.activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onClick(View v) {
        // Order matters: in Android, CheckBox is a subclass of TextView, so the CheckBox test has
        // to come before the TextView one, or checkbox clicks would open file details. Each tag
        // read below is the position that getView stored on that view.
        if (v instanceof ImageView) {
            // ignore clicks that follow the previous one within 500 ms
            long currentTime = System.currentTimeMillis();
            // Example: a click at 1000 ms is accepted; one at 1300 ms is dropped without updating
            // lastClickTime, so one at 1600 ms (600 ms after the accepted click) goes through.
            if ((currentTime - lastClickTime) < 500) {
                return;
            }
            lastClickTime = currentTime;

            ImageView iv = (ImageView) v;
            int pos = (Integer) iv.getTag();
            CachedImage ci = (CachedImage) items.get(pos);
            // Names ending in .gif, checked case-insensitively, open in the animated viewer; all
            // others open in the still preview, which also gets the activity's fullscreen state.
            if (ci.name.toLowerCase().endsWith(".gif")) {
                Intent intent = new Intent(activity, GifMovieActivity.class);
                intent.putExtra("extra_imgpath", ci.file.getAbsolutePath());
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(activity, PreviewActivity.class);
                intent.putExtra("extra_imgpath", ci.file.getAbsolutePath());
                intent.putExtra("extra_fullscreen", activity.isFullscreen());
                activity.startActivity(intent);
            }
        } else if (v instanceof CheckBox) {
            CheckBox cb = (CheckBox) v;
            int pos = (Integer) cb.getTag();
            CachedImage ci = (CachedImage) items.get(pos);

            // Flips the entry's selection and mirrors it on the box, so the model and the visible
            // view stay in step.
            boolean b = ci.selected;
            b = !b;
            ci.selected = b;
            cb.setChecked(b);
        } else if (v instanceof TextView) {
            TextView tv = (TextView) v;
            int pos = (Integer) tv.getTag();
            CachedImage ci = (CachedImage) items.get(pos);
            if (ci != null) {
                // Only an existing regular file gets a detail view; a deleted file or a directory
                // is ignored.
                File sf = new File(ci.file.getAbsolutePath());
                if (sf.exists() && sf.isFile()) {
                    activity.showFileDetail(sf);
                }
            }
        }
    }

    /**
     * Calls stopLoader(false) on each of the workers started in the constructor.
     */
    public void stopWorkers() {
        for (int ii = 0; ii < workers.length; ii++) {
            workers[ii].stopLoader(false);
        }
    }

    /**
     * Collects the absolute paths of all selected entries and lists their names in a yes/no
     * confirmation; with no selection it only shows a toast. On yes, CmdProgressDialog2 runs the
     * delete job on those paths, and its callback updates the grid.
     */
    public void deleteSelected() {
        if (items == null)
            return;

        final ArrayList<String> paths = new ArrayList<String>();

        String title = activity.getString(R.string.explorer_confirm_delete);
        StringBuilder selectFiles = new StringBuilder(activity.getString(R.string.explorer_confirm_delete_msg) + "\n");

        for (int ii = 0; ii < items.size(); ii++) {
            CachedImage ci = (CachedImage) items.get(ii);
            if (ci.selected) {
                // Names follow the confirmation message separated by "/ ", so a.jpg and b.png give
                // "a.jpg/ b.png/ ".
                selectFiles.append(ci.name + "/ ");
                paths.add(ci.absolutePath);
            }
        }
        if (paths.size() == 0) {
            Toasts.showToastDuration(this.activity, this.activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }
        DialogHelper.showYesNoDialog(activity, title, selectFiles.toString(), new ResultCallback() {
            public void handleResult(Boolean result) {
                if (!result)
                    return;

                if (!result.booleanValue())
                    return;

                CmdProgressDialog2.show(activity, 3, activity.getString(R.string.delete_job), "", paths, new ResultCallback() {
                    public void handleResult(Boolean result) {
                        // The activity may have been closed while the job ran; its adapters and
                        // items are then left alone.
                        if (activity.isFinishing())
                            return;
                        try {
                            // For each path, the first entry with that absolutePath is removed;
                            // the inner break ends the scan right after the removal, before any
                            // shifted index is visited.
                            for (int ii = 0; ii < paths.size(); ii++) {
                                for (int jj = 0; jj < items.size(); jj++) {
                                    if (paths.get(ii).equals(((CachedImage) items.get(jj)).absolutePath)) {
                                        items.remove(jj);
                                        break;
                                    }
                                }
                            }
                            adapter.notifyDataSetChanged();
                            // The activity's image adapter is refreshed and marked dirty as well,
                            // so it reflects the removal.
                            activity.imageAdapter.notifyDataSetChanged();
                            activity.imageAdapter.setDirty(true);

                            // With no images left there is nothing to show, so the viewer closes
                            // after a toast.
                            if (items.size() <= 0) {
                                Toasts.showToastDuration(activity, activity.getString(R.string.msg_close_imageviewer), Toast.LENGTH_SHORT);
                                activity.finish();
                            }
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                        }
                    }

                    public void run(Object data) {
                        handleResult((Boolean) data);
                    }
                });
            }

            public void run(Object data) {
                handleResult((Boolean) data);
            }
        });
    }

    /**
     * Shows the context menu with a single delete item, whose id 51 is decoded by the listener
     * built in ensureMenuDialog.
     */
    public void showMenu() {
        ensureMenuDialog();
        ArrayList<ListItem> listitems = new ArrayList<ListItem>();
        listitems.add(new ListItem(this.activity.getString(R.string.popup_menitem_delete), 51, null, null));

        menuDialog.setTitleVisible(false);
        menuDialog.updateItems(listitems);
        menuDialog.setTag(null);
        menuDialog.scrollToTop();
        menuDialog.show();
    }

    /**
     * Unmarks every entry and redraws the grid; adapter is only assigned by setItems, so items and
     * adapter are set together there.
     */
    public void clearSelection() {
        try {
            if (items != null) {
                for (int ii = 0; ii < items.size(); ii++) {
                    CachedImage ci = (CachedImage) items.get(ii);
                    ci.selected = false;
                }
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * A new adapter is created on each call, so the grid reads the list just passed in; items
     * holds that same list object.
     */
    public void setItems(ArrayList items) {
        this.items = items;
        adapter = new GridAdapter();
        gridView.setAdapter(adapter);
    }

    /**
     * Positions at or past the end are ignored, and failures from setSelection are logged, not
     * thrown.
     */
    public void scrollToPosition(int pos) {
        if (pos < items.size()) {
            try {
                gridView.setSelection(pos);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    /*****************************************************************/
    /** adapter for the image grid **/
    /*****************************************************************/
    class GridAdapter extends BaseAdapter {
        /**
         * Keeps a cell's child views on the cell itself, so recycled cells skip findViewById.
         */
        private class ViewHolder {
            RectImageView imageView = null;
            CheckBox checkBox = null;
            TextView nameText = null;
            ProgressBar progressBar = null;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so an entry's id changes when earlier entries are
            // removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A cell is inflated only when there is none to recycle; its image, checkbox and name
            // all report to the panel's onClick, while the progress bar has no listener.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.grid_item, null);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (RectImageView) convertView.findViewById(R.id.grid_item_image);
                viewHolder.imageView.setOnClickListener(ImageGridPanel.this);
                viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.grid_item_check);
                viewHolder.checkBox.setOnClickListener(ImageGridPanel.this);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.grid_item_name);
                viewHolder.nameText.setOnClickListener(ImageGridPanel.this);
                viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.grid_item_busy);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            CachedImage ci = (CachedImage) items.get(position);
            // A thumbnail still held by the soft reference is shown directly; otherwise the cell
            // is cleared and the entry is queued for loading.
            if (ci.softBitmapRef != null && ci.softBitmapRef.get() != null) {
                viewHolder.imageView.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.imageView.setImageBitmap((Bitmap) ci.softBitmapRef.get());
            } else {
                viewHolder.imageView.setVisibility(View.VISIBLE);
                viewHolder.imageView.setImageBitmap(null);
                viewHolder.progressBar.setVisibility(View.GONE);

                // The entry records its position and a weak reference to this image view, so the
                // loader can reach the cell to fill without keeping that view alive.
                ci.position = position;
                viewHolder.imageView.setTag(position);
                ci.weakBitmapRef = new WeakReference<>(viewHolder.imageView);

                // hand the thumbnail job to the loaders in turn
                if (nextWorker >= workers.length)
                    nextWorker = 0;
                // nextWorker wraps to 0 before use, so with two workers successive jobs go to
                // workers 0, 1, 0, 1.
                workers[nextWorker++].submit(ci);
            }

            // Tags are set on both paths, so a click on any part of a recycled cell maps back to
            // the entry it now shows.
            viewHolder.imageView.setTag(position);
            viewHolder.checkBox.setTag(position);
            viewHolder.checkBox.setChecked(ci.selected);
            viewHolder.nameText.setText(ci.file.getName());
            viewHolder.nameText.setTag(position);
            return convertView;
        }
    }
}
