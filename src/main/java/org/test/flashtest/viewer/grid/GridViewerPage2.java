/*
 * Drives the thumbnail grid page of AniImageViewerFastActivity over a shared list of FileItem
 * objects, which setItems installs together with a new GridImageAdapter. The adapter loads each
 * thumbnail through the image loader and tags the thumbnail, check box and name views with the row
 * position. onClick reads that tag back to open the image, toggle its selected flag or pass the
 * file to the activity. Delete, trash and share act on the items whose selected flag is set. After
 * a delete, the matching entries are removed from the list and the page, list and pager adapters
 * are refreshed, and the activity is finished if nothing remains.
 */
package org.test.flashtest.viewer.grid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import androidx.core.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.FileItem;
import callback.BiCallback;
import org.test.flashtest.browser.callback.Callback;
import org.test.flashtest.browser.dialog.CmdProgressDialog;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog;
import org.test.flashtest.browser.dialog.confirm.ConfirmDialog;
import org.test.flashtest.common.TransitionUtils;
import org.test.flashtest.customview.MarshmallowGridView;
import org.test.flashtest.util.DisplayUtils;
import org.test.flashtest.util.ExifUtils;
import org.test.flashtest.util.ShareUtils;
import org.test.flashtest.viewer.AniImageViewerFastActivity;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class GridViewerPage2 implements View.OnClickListener {

    private MarshmallowGridView gridView;
    public ArrayList<FileItem> items;
    public GridImageAdapter adapter;
    /**
     * Time of the last accepted thumbnail tap, used to ignore taps that come within 500 ms of it.
     */
    private long lastClickTime = 0;
    AniImageViewerFastActivity activity;
    private AtomicBoolean busy = new AtomicBoolean(false);

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    private ImageSize imageSize;
    private int position = 0;

    public GridViewerPage2(AniImageViewerFastActivity activity) {
        this.imageLoader = ImageLoader.getInstance();
        this.activity = activity;
        // The grid is looked up in the activity's views, so the activity must have its layout set
        // before this constructor runs.
        gridView = (MarshmallowGridView) this.activity.findViewById(R.id.gridview);

        // One placeholder drawable serves for both loading and failure; images are cached in
        // memory and on disk, and EXIF orientation is applied.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.circle_menu_transparent).showImageOnFail(R.drawable.circle_menu_transparent).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

        int theigth = (int) DisplayUtils.dpToPx(80);
        // Thumbnails are requested as an 80 dp square whatever the cell size; the dp value is
        // converted to pixels for the current screen.
        imageSize = new ImageSize(theigth, theigth);
    }

    public void setItems(ArrayList<FileItem> items) {
        this.items = items;
        adapter = new GridImageAdapter();
        // The adapter reads this list directly, so later changes to it show up only after
        // notifyDataSetChanged.
        gridView.setAdapter(adapter);
    }

    /**
     * 지정한 위치를 그리드웹에서 표시되도록 이동
     */
    public void selectItem(int position) {
        // Requires setItems to have run first; a position at or beyond the item count is ignored,
        // and exceptions from the grid are only logged.
        if (position < items.size()) {
            try {
                gridView.setSelection(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void clearSelection() {
        try {
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    items.get(i).selected = false;
                }
                // Throws if setItems was never called; the catch logs that case.
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearImageCache() {
        // Clears only the loader's memory cache; the disk cache is kept.
        imageLoader.clearMemoryCache();
    }

    @Override
    public void onClick(View v) {
        if (v instanceof ImageView) {
            long curClickTime = System.currentTimeMillis();
            // Example: taps at 1000 ms and 1300 ms are 300 ms apart, so the second is ignored; one
            // at 1600 ms is 600 ms after the last accepted tap and opens the image.
            if ((curClickTime - lastClickTime) >= 500) {
                lastClickTime = curClickTime;

                // The tag is the row position set in getView, so it indexes the same items list
                // the adapter shows.
                int pos = (Integer) v.getTag();

                FileItem item = items.get(pos);
                // The lower-cased name is checked, so ".GIF" also counts; a GIF on a platform
                // older than FROYO falls through to the preview path below.
                if (item.fileName.toLowerCase().endsWith(".gif") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        Intent i = new Intent(activity, GifMovieActivity.class);
                        i.putExtra("extra_imgpath", item.file.getAbsolutePath());
                        activity.startActivity(i);
                    } else {
                        Intent i = new Intent(activity, GifWebviewActivity.class);
                        i.putExtra("extra_imgpath", item.file.getAbsolutePath());
                        activity.startActivity(i);
                    }
                } else {
                    int exifRotateValue = ExifUtils.getRotationAngle(ImageViewerApp.appContext, item.file.getAbsolutePath());
                    Intent viewer = new Intent(activity, PreviewActivity.class);
                    viewer.putExtra("extra_imgpath", item.file.getAbsolutePath());
                    viewer.putExtra("extra_fullscreen", activity.isFullScreen());
                    // The rotation extra is added only for a non-negative angle; otherwise the key
                    // is left out of the intent.
                    if (exifRotateValue >= 0) {
                        viewer.putExtra("extra_rotaion_angle", exifRotateValue);
                    }

                    // 첫 이미지의 상위 폴더 경로와 이미지 파일명 목록을 전달한다.
                    if (items.size() > 0) {
                        ArrayList<String> imgFileNames = new ArrayList<String>();
                        String folderPath = null;
                        for (FileItem fi : items) {
                            if (fi.file != null) {
                                if (TextUtils.isEmpty(folderPath)) {
                                    folderPath = fi.file.getParentFile().getAbsolutePath();
                                }
                                imgFileNames.add(fi.file.getName());
                            }
                        }

                        if (imgFileNames.size() > 0) {
                            viewer.putExtra("image_folder", folderPath);
                            viewer.putStringArrayListExtra("image_filename_list", imgFileNames);
                        }
                    }

                    // With scene transitions on, the tapped thumbnail is the shared element,
                    // matched by the name in the string resource.
                    if (TransitionUtils.isSceneTransitionEnabled()) {
                        viewer.putExtra("aniTransitionOnEnter", true);
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, v, activity.getString(R.string.shared_element_to_preview_act));
                        activity.startActivity(viewer, options.toBundle());
                    } else {
                        activity.startActivity(viewer);
                    }
                }
            }
        } else if (v instanceof CheckBox) {
            int pos = (Integer) v.getTag();
            FileItem item = items.get(pos);
            // Only the model flag and this box change; the adapter is not notified, because the
            // box already shows the new state.
            item.selected = !item.selected;
            ((CheckBox) v).setChecked(item.selected);
        } else if (v instanceof TextView) {
            int pos = (Integer) v.getTag();
            FileItem item = items.get(pos);
            if (item != null) {
                // A new File is built from the absolute path so the exists and isFile checks run
                // against the disk now; missing files and directories are ignored.
                File f = new File(item.file.getAbsolutePath());
                if (f.exists() && f.isFile()) {
                    activity.onFileNameClick(f);
                }
            }
        }
    }

    //----------------------------------------------------------
    public class GridImageAdapter extends BaseAdapter {
        /**
         * Caches the row's child views in the row's tag so a recycled row skips findViewById.
         */
        private class ViewHolder {
            RectImageView thumbnail = null;
            CheckBox checkBox = null;
            TextView nameView = null;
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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                // Click listeners are attached only when a row is first inflated; later binds just
                // update the position tags below.
                convertView = ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.grid_item, null);
                holder = new ViewHolder();

                holder.thumbnail = (RectImageView) convertView.findViewById(R.id.grid_item_image);
                holder.thumbnail.setOnClickListener(GridViewerPage2.this);

                holder.checkBox = (CheckBox) convertView.findViewById(R.id.grid_item_check);
                holder.checkBox.setOnClickListener(GridViewerPage2.this);

                holder.nameView = (TextView) convertView.findViewById(R.id.grid_item_name);
                holder.nameView.setOnClickListener(GridViewerPage2.this);

                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.grid_item_busy);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final FileItem item = items.get(position);

            // A recycled row can show a different position, so every tag is rewritten on each
            // bind.
            holder.thumbnail.setTag(position);// click이벤트에 사용
            holder.thumbnail.setTag(R.id.thumbImage, position);
            Uri imgUri = Uri.fromFile(item.file);
            final String imageUri = imgUri.toString();
            // Loads the file URI into the thumbnail at the fixed imageSize with the page's display
            // options; no listeners are passed.
            imageLoader.displayImage(imageUri, new ImageViewAware(holder.thumbnail), displayOptions, imageSize, null, null);

            holder.checkBox.setTag(Integer.valueOf(position));
            holder.checkBox.setChecked(item.selected);
            holder.nameView.setText(item.file.getName());
            holder.nameView.setTag(Integer.valueOf(position));
            return convertView;
        }
    }//end class GridImageAdapter

    /**
     * Any exception from deleteSelected is logged and not passed on.
     */
    public void tryDeleteSelected() {
        try {
            deleteSelected();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unselectAll() {
        // Nothing happens with no items or before setItems has created the adapter.
        if (items != null && items.size() > 0 && adapter != null) {
            for (int i = 0; i < items.size(); i++) {
                items.get(i).selected = false;
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 선택한 목록 삭제
     */
    public void deleteSelected() {
        if (items != null) {
            // Final so the dialog callbacks below can use the same path list after this method has
            // returned.
            final ArrayList<String> selectedPaths = new ArrayList<String>();
            for (int i = 0; i < items.size(); i++) {
                FileItem item = items.get(i);
                if (item.selected) {
                    selectedPaths.add(item.path);
                }
            }

            if (selectedPaths.size() == 0) {
                Toast.makeText(activity, activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT).show();
            } else {
                ConfirmDialog fd = new ConfirmDialog(activity, new BiCallback<Boolean, Boolean>() {
                    @Override
                    public void onResult(final Boolean ok, Boolean totrash) {
                        if (ok != null && ok) {
                            if (totrash != null && totrash) {
                                // The trash job takes File objects, so each selected path is
                                // wrapped in order.
                                File[] files = new File[selectedPaths.size()];
                                for (int i = 0; i < selectedPaths.size(); i++) {
                                    files[i] = new File(selectedPaths.get(i));
                                }
                                MoveTrashCanProgressDialog.start(activity, activity.getString(R.string.to_trash_job), files, new Callback<Boolean>() {
                                    @Override
                                    public void run(Boolean success) {
                                        if (!activity.isFinishing()) {
                                            // Entries are removed only if the trash job reports
                                            // true; null or false leaves the list as it is.
                                            if (success != null && success) {
                                                removeDeletedItems(selectedPaths, success);
                                            }
                                        }
                                    }
                                });
                            } else {
                                CmdProgressDialog.start(activity, CmdProgressDialog.TYPE_DELETE, activity.getString(R.string.delete_job), "", selectedPaths, new Callback<Boolean>() {
                                    @Override
                                    public void run(Boolean success) {
                                        if (!activity.isFinishing()) {
                                            // This path passes the dialog's ok flag, not the job's
                                            // success value, and removes the entries whenever the
                                            // activity is still running.
                                            removeDeletedItems(selectedPaths, ok);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
                // The dialog is given the selected paths to show before it opens.
                fd.setPathList(selectedPaths);
                fd.showDialog();
            }
        }
    }

    private void removeDeletedItems(ArrayList<String> paths, Boolean deleted) {
        try {
            for (int i = 0; i < paths.size(); i++) {
                for (int j = 0; j < items.size(); j++) {
                    // Each path removes at most its first match, and the break keeps j from
                    // running past a shifted index. Example: paths [a, c] on items [a, b, c] give
                    // [b, c] and then [b].
                    if (paths.get(i).equals(items.get(j).path)) {
                        items.remove(j);
                        break;
                    }
                }
            }
            adapter.notifyDataSetChanged();
            //리스트 화면 스크롤위치 복원을 방지한다.리스트 화면에서 스크롤하면 없는뷰(삭제한)를 요청하여 Exception이 발생한다.
            activity.listAdapter.skipScrollRestore.set(true);

            // The list and pager adapters are refreshed after the grid because they show the same
            // item list in other views.
            activity.listAdapter.notifyDataSetChanged();
            activity.pagerAdapter.notifyDataSetChanged();

            // An empty list closes the viewer after a short notice.
            if (items.size() <= 0) {
                Toast.makeText(activity, activity.getString(R.string.msg_close_imageviewer), Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 첫번째 파일만 공유함
     */
    public void shareSelected() {
        if (items != null) {
            File file = null;
            for (int i = 0; i < items.size(); i++) {
                FileItem item = items.get(i);
                if (item.selected) {
                    file = new File(item.path);
                    break;
                }
            }

            // The no-selection notice also appears when the first selected file no longer exists;
            // later selected files are not tried.
            if (file != null && file.exists()) {
                ArrayList<File> list = new ArrayList<File>();
                list.add(file);
                // A list of one file is passed, with an empty string as the third argument.
                ShareUtils.shareFiles(activity, list, "");
            } else {
                Toast.makeText(activity, activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT).show();
            }
        }

    }
}
