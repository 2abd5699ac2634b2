/*
 * Builds and binds the rows of a file browser list for one folder, using the CachedImage items and
 * shared state of FolderAdapter. The constructor adds a ".." row and starts ReadFileList to fill
 * in the rest. getView fills each item while binding and chooses its layout, background, icon
 * loader and selection look. Tapping the icon of the ".." row cycles depthLevel from 0 to 3, and a
 * long press resets it to 0. Each change runs a ReadFileDepthList, which rebuilds items with files
 * from sub folders. scheduleDepthUpdate lets a depth reload run once the first listing task calls
 * back.
 */
package org.test.flashtest.browser.filebrowser;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.filebrowser.copymove.CachedImage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.Toasts;

import holder.ViewHolder;

/**
 * List adapter for FileBrowserActivity.
 */
public class FolderListAdapter extends FolderAdapter implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Owning activity. Its flags (gridMode, viewMode, showHiddenFiles, selectionMode) are read
     * again on every bind, and its loaders and icon set draw the icons.
     */
    private final FileBrowserActivity activity;

    /**
     * Number of sub folder levels shown expanded. onClick keeps it between 0 and 3, and 0 shows
     * only the folder's own entries.
     */
    public int depthLevel;

    /**
     * Kept here as a strong reference because readFileTask holds its completion callback only
     * through a WeakReference, and that alone would let the Runnable be collected before it runs.
     */
    private Runnable depthCallback;

    /**
     * dir is the folder to list and lastPath is the entry to keep selected. useCache is passed on
     * to ReadFileList.
     */
    public FolderListAdapter(FileBrowserActivity activity, File dir, File lastPath, boolean useCache) {
        super(activity);
        this.activity = activity;

        // Only a non-null lastPath sets targetIsFile. Otherwise the field keeps its default.
        if (lastPath != null)
            this.targetIsFile = lastPath.isFile();

        this.released = false;
        this.items = new ArrayList(150);

        allFiles = new ArrayList(150);
        AppLog.logWtf("FileBrowserActivity", "showDirectory( " + dir + " )");
        this.currentDir = dir;
        this.selectedFile = lastPath;

        // When dir is missing or is not a folder, the constructor returns here. That leaves items
        // empty and readFileTask null, so scheduleDepthUpdate does nothing for this adapter.
        if (!dir.exists()) {
            AppLog.logTrace("FileBrowserActivity", "Attepted traversing to non-existing path: " + dir);
            return;
        }

        if (!currentDir.isDirectory()) {
            AppLog.logTrace("FileBrowserActivity", "Attempted traversing to non-directory path: " + dir);
            return;
        }

        // Every folder except the activity's root gets a ".." row first, pointing at its parent.
        // The row is marked filled, so getView never refills it through fillFileItem.
        if (!activity.browserRootFolder.equals(currentDir)) {
            CachedImage ci = new CachedImage(currentDir.getParentFile(), 2, 0, true, "..");
            ci.filled = true;
            ci.parentRow = true;
            items.add(ci);
        }

        // Started only after the ".." row is in items. The task receives this adapter and the
        // activity's list view.
        readFileTask = new ReadFileList(activity, activity.listView, this, true, useCache);
        readFileTask.startTask((Void) null);
    }

    /**
     * Recursive refresh: reloads the list with the files of sub folders expanded.
     *
     * @param depth         how many folder levels to expand
     * @param checkLoadings whether the activity is notified when loading ends
     */
    private void reloadDepth(int depth, boolean checkLoadings) {
        // Any depth task still running is stopped first. Its stopTask sets a flag that makes its
        // onPostExecute skip setItems, so only the newest reload replaces the list.
        if (readDepthTask != null)
            readDepthTask.stopTask();
        // The task reads the current items as its source and drops rows with depth above 0, so
        // repeated reloads never stack expansions.
        readDepthTask = new ReadFileDepthList(activity, this, this.items, depth, checkLoadings);
        readDepthTask.startTask((Void) null);
    }

    @Override
    public int getCount() {
        // needsRefresh is consumed here: the first count query after it was set clears it and
        // calls notifyDataSetChanged before returning the size.
        boolean refresh = needsRefresh.get();
        if (refresh) {
            needsRefresh.set(false);
            notifyDataSetChanged();
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions outside 0 to size-1 give null, and getView then returns the row without
        // binding it.
        Object ret = null;
        if (items != null) {
            if (items.size() > position && position >= 0) {
                ret = items.get(position);
            }
        }
        return ret;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // There are four row layouts: gridMode picks the light variants and viewMode 1 picks the
        // full-name ones. A recycled convertView keeps the layout it was first made with.
        int layoutId = 0;
        View rowView = null;
        ViewHolder viewHolder = null;
        if (convertView == null) {
            if (activity.gridMode) {
                if (activity.viewMode == 1)
                    layoutId = R.layout.file_browser_item_fullname_light;
                else
                    layoutId = R.layout.file_browser_item_light;
            } else {
                if (activity.viewMode == 1)
                    layoutId = R.layout.file_browser_item_fullname;
                else
                    layoutId = R.layout.file_browser_item;
            }
            // Each layout's root is cast to RelativeLayout. The holder caches the child views so
            // that recycled rows skip findViewById.
            rowView = (RelativeLayout) activity.inflater.inflate(layoutId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.itemView = rowView;
            viewHolder.iconView = (ImageView) rowView.findViewById(R.id.file_icon);
            viewHolder.sizeView = (TextView) rowView.findViewById(R.id.file_size);
            viewHolder.nameView = (TextView) rowView.findViewById(R.id.file_name);
            viewHolder.infoView = (TextView) rowView.findViewById(R.id.file_info);
            viewHolder.checkView = (ImageView) rowView.findViewById(R.id.file_selchk);
            viewHolder.iconLayout = (ViewGroup) rowView.findViewById(R.id.iconLayout);
            viewHolder.folderDepthView = (ImageView) rowView.findViewById(R.id.folderDepthIv);
            viewHolder.fileDepthView = (ImageView) rowView.findViewById(R.id.fileDepthIv);
            viewHolder.newMarkView = (ImageView) rowView.findViewById(R.id.newMarkIv);
            rowView.setTag(viewHolder);
        } else {
            rowView = (RelativeLayout) convertView;
            viewHolder = (ViewHolder) rowView.getTag();
        }

        CachedImage item = (CachedImage) getItem(position);
        if (item != null) {

            // Depth arrows are managed only while hidden files are shown. Otherwise the arrow
            // views keep whatever visibility the layout or an earlier bind gave them.
            if (activity.showHiddenFiles) {
                // The folder depth control appears on the ".." row at position 0 only when the
                // list has other rows as well. The icon listeners are attached once, when the
                // control first turns visible, and attaching them also makes iconLayout clickable.
                if (position == 0 && "..".equals(item.displayName) && getCount() > 1) {
                    if (viewHolder.folderDepthView.getVisibility() != View.VISIBLE) {
                        viewHolder.folderDepthView.setVisibility(View.VISIBLE);
                        viewHolder.iconLayout.setOnClickListener(this);
                        viewHolder.iconLayout.setOnLongClickListener(this);
                    }

                    if (viewHolder.fileDepthView.getVisibility() != View.GONE) {
                        viewHolder.fileDepthView.setVisibility(View.GONE);
                    }
                } else {
                    if (viewHolder.folderDepthView.getVisibility() != View.GONE) {
                        viewHolder.folderDepthView.setVisibility(View.GONE);
                    }

                    // Files inserted by a depth reload carry their nesting level in depth,
                    // with 1 meaning a direct sub folder. Levels 1 and 2 have their own arrow, and
                    // every deeper level shares the third.
                    if (item.entryType == 1 && item.depth > 0) {

                        // Grid mode uses the gray arrow set and list mode uses the plain one.
                        if (activity.gridMode) {
                            if (item.depth == 1) {
                                viewHolder.fileDepthView.setImageResource(R.drawable.fc_depth_arrow_one_48_gray);
                            } else if (item.depth == 2) {
                                viewHolder.fileDepthView.setImageResource(R.drawable.fc_depth_arrow_two_48_gray);
                            } else {
                                viewHolder.fileDepthView.setImageResource(R.drawable.fc_depth_arrow_three_48_gray);
                            }
                        } else {
                            if (item.depth == 1) {
                                viewHolder.fileDepthView.setImageResource(R.drawable.fc_depth_arrow_one_48);
                            } else if (item.depth == 2) {
                                viewHolder.fileDepthView.setImageResource(R.drawable.fc_depth_arrow_two_48);
                            } else {
                                viewHolder.fileDepthView.setImageResource(R.drawable.fc_depth_arrow_three_48);
                            }
                        }

                        if (viewHolder.fileDepthView.getVisibility() != View.VISIBLE) {
                            viewHolder.fileDepthView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (viewHolder.fileDepthView.getVisibility() != View.GONE) {
                            viewHolder.fileDepthView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // Refreshed on every bind, because a depth reload inserts rows and can move the item
            // to another position.
            item.position = position;

            // Items already marked filled are taken as filled. All others are filled while binding.
            if (!item.filled) {
                FileUtils2.fillFileItem(activity, item, true, activity.viewMode);
            }

            // Background precedence: matched wins over dropTarget, and dropTarget wins over plain.
            // The dropTarget gray is lighter in grid mode.
            if (item.matched) {
                rowView.setBackgroundColor(highlightColor);
            } else {
                if (item.dropTarget) {
                    if (activity.gridMode)
                        rowView.setBackgroundColor(0xffcccccc);
                    else
                        rowView.setBackgroundColor(0xff888888);
                } else {
                    // A recycled row may still hold a highlight or dropTarget color, so a plain row
                    // clears its background.
                    if (rowView.getBackground() != null) {
                        rowView.setBackgroundDrawable(null);
                    }
                }
            }

            // The plain name is set first. The folder branch below may replace it with a colored
            // span.
            viewHolder.nameView.setText(item.displayName);
            // The icon carries its position under both its plain tag and the thumbnail loader key.
            viewHolder.iconView.setTag(position);
            viewHolder.iconView.setTag(R.id.thumbImageUniversalLoader, position);

            if (item.entryType == 1) {
                activity.iconSet.showIcon(viewHolder.iconView, item.fileType);
                // The upper four bits of fileType (240 is 0xF0) choose the loader: 16 goes to
                // loadImage, 48 to loadVideo and 64 to loadAudio. For example, fileType 21 gives 21 &
                // 240 = 16, which is in the image group but never loads a thumbnail. fileType 16
                // skips the load for files over 1,048,576 bytes. fileType 35 gives 32, so only its
                // own branch handles it.
                if ((item.fileType & 240) == 16) {
                    if (item.bitmap != null) {
                        viewHolder.iconView.setImageBitmap(item.bitmap);
                    } else if (item.fileType != 21 && !(item.fileType == 16 && item.file.length() > 1024 * 1024)) {
                        Uri imgUri = Uri.fromFile(item.file);
                        activity.imageLoader.displayImage(imgUri.toString(), viewHolder.iconView, activity.displayOptions);
                    }
                } else if ((item.fileType & 240) == 48) {
                    if (item.bitmap != null) {
                        viewHolder.iconView.setImageBitmap(item.bitmap);
                    } else {
                        // A video-group item with no cached bitmap loads with
                        // thumbnailDisplayOptions instead of displayOptions.
                        Uri imgUri = Uri.fromFile(item.file);
                        activity.imageLoader.displayImage(imgUri.toString(), viewHolder.iconView, activity.thumbnailDisplayOptions);
                    }
                } else if ((item.fileType & 240) == 64) {
                    // Audio-group icons load only when defaultDisplayOptions exists. Otherwise the
                    // icon set by showIcon stays.
                    if (activity.defaultDisplayOptions != null) {
                        Uri imgUri = Uri.fromFile(item.file);
                        activity.imageLoader.displayImage(imgUri.toString(), viewHolder.iconView, activity.defaultDisplayOptions);
                    }
                } else if (item.fileType == 35) {
                    if (item.drawable != null) {
                        viewHolder.iconView.setImageDrawable(item.drawable);
                    } else {
                        // fileType 35 loads from absolutePath rather than from item.file.
                        activity.imageLoader.displayImage(Uri.fromFile(new File(item.absolutePath)).toString(), viewHolder.iconView, activity.displayOptions);
                    }
                }

                // subtitle goes in the size view and title in the info view, and both are shown
                // for every file.
                viewHolder.sizeView.setText(item.subtitle);
                viewHolder.sizeView.setVisibility(View.VISIBLE);
                viewHolder.infoView.setText(item.title);
                viewHolder.infoView.setVisibility(View.VISIBLE);
            } else if (item.entryType == 2) {
                viewHolder.iconView.setImageDrawable(activity.iconSet.folderIcon);
                // A childCount of -1 hides the item count. Any other value is shown as "N Items".
                if (item.childCount == -1) {
                    viewHolder.sizeView.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.sizeView.setText(item.childCount + " Items");
                    viewHolder.sizeView.setVisibility(View.VISIBLE);
                }
                viewHolder.infoView.setText(item.title);
                viewHolder.infoView.setVisibility(View.VISIBLE);
                // Highlighted folders show their name in the highlight text color and dropTarget ones in
                // white. All others keep the plain text set above.
                if (item.highlighted) {
                    SpannableString content = new SpannableString(item.displayName);
                    // The highlight span uses the activity's backgroundColor as its text color.
                    content.setSpan(new ForegroundColorSpan(activity.backgroundColor), 0, item.displayName.length(), 0);
                    viewHolder.nameView.setText(content);
                } else {
                    if (item.dropTarget) {
                        SpannableString content = new SpannableString(item.displayName);
                        content.setSpan(new ForegroundColorSpan(0xffffffff), 0, item.displayName.length(), 0); //foreground-color(white)
                        viewHolder.nameView.setText(content);
                    }
                }
            } else {
                // Entries that are neither files nor folders get the default icon and hide both
                // text lines.
                viewHolder.iconView.setImageDrawable(activity.iconSet.defaultIcon);
                viewHolder.sizeView.setVisibility(View.INVISIBLE);
                viewHolder.infoView.setVisibility(View.INVISIBLE);
            }

            // showNewMark is a static flag on the activity, read on each bind.
            // updateRecentIndicator then handles the new-mark view for this item.
            if (FileBrowserActivity.showNewMark) {
                updateRecentIndicator(viewHolder.newMarkView, item);
            }

            // The selected flag serves as the selection mark, as selectAllItems and deselectAll set it.
            // View.setForeground works on every view type only from API 23, so older devices show
            // the check icon alone.
            if (activity.selectionMode && item.selected) {
                // With selectionMode off, the check and overlay are hidden even when item.selected
                // is still true.
                viewHolder.checkView.setVisibility(View.VISIBLE);

                int selectedColor = ContextCompat.getColor(activity, R.color.file_selected_overlay);
                if (Build.VERSION.SDK_INT >= 23) {
                    viewHolder.itemView.setForeground(new ColorDrawable(selectedColor));  //SDK 23
                }
            } else {
                viewHolder.checkView.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= 23) {
                    viewHolder.itemView.setForeground(null);
                }
            }

            // Only icon layouts that received listeners are clickable, and a recycled row keeps
            // them. The tag is therefore refreshed with the row's current position, and the click
            // handlers act only when it is 0.
            if (viewHolder.iconLayout.isClickable()) {
                viewHolder.iconLayout.setTag(R.id.itemViewPosition, position);
            }
        }
        return rowView;
    }

    @Override
    public void onClick(View v) {
        // Acts only on the icon of row 0. Each tap advances depthLevel by one: 3 becomes 4, which
        // wraps to 0. It then reloads without notifying the activity.
        if (v.getId() == R.id.iconLayout) {
            Object object = v.getTag(R.id.itemViewPosition);
            if (object != null && object instanceof Integer && ((Integer) object).intValue() == 0) {
                depthLevel++;
                if (depthLevel > 3)
                    depthLevel = 0;
                reloadDepth(depthLevel, false);

                SystemUtils.vibrateShort();
                Toasts.showIconToast(activity, R.drawable.file_tree, String.valueOf(depthLevel), 0);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on row 0 resets a nonzero depth to 0 and reloads after 1000 ms. The
        // Runnable reads depthLevel when it runs, so a tap within that second changes which depth
        // is loaded.
        if (v.getId() == R.id.iconLayout) {
            Object object = v.getTag(R.id.itemViewPosition);
            if (object != null && object instanceof Integer && ((Integer) object).intValue() == 0) {
                if (depthLevel > 0) {
                    depthLevel = 0;
                    SystemUtils.vibrateShort();
                    Toasts.showIconToast(activity, R.drawable.file_tree, String.valueOf(depthLevel), 0);

                    activity.listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reloadDepth(depthLevel, false);
                        }
                    }, 1000);
                }
            }
        }
        // Returning true consumes every long press, so the view's click listener does not also
        // fire for it.
        return true;
    }

    /**
     * Marks every item selected except folder rows named "..", then lets the activity recount.
     */
    public void selectAllItems() {
        for (CachedImage ci : items) {
            if (ci.entryType == 2 && ci.name.equals("..")) {
                continue;
            }

            ci.selected = true;
        }
        activity.updateSelectionCount();
    }

    /**
     * Acts only when a listing task exists and level is above 0. Once the task calls the callback,
     * it sets depthLevel and reloads with activity notification, unless the adapter has been
     * released by then.
     */
    public void scheduleDepthUpdate(final int level, int filteringFlag1, int filteringFlag2) {
        if (readFileTask != null && level > 0) {
            depthCallback = new Runnable() {
                @Override
                public void run() {
                    if (!released) {
                        depthLevel = level;
                        reloadDepth(level, true);
                    }
                }
            };
            readFileTask.completionCallback = new WeakReference<Runnable>(depthCallback);
        }
    }

    public void deselectAll() {
        for (CachedImage ci : items) {
            // Unlike selectAllItems, this also clears the ".." row.
            ci.selected = false;
        }
        activity.updateSelectionCount();
    }

}
