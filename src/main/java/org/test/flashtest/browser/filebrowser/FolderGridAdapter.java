/*
 * Supplies the grid view of a folder's contents for the file browser. The constructor checks the
 * folder, adds a ".." row unless the folder is the browser root, and starts a ReadFileList task
 * bound to this adapter and the grid view. getView binds each recycled cell. It fills the item on
 * first use, picks a background from the match and drop-target flags, loads an icon or thumbnail
 * by entry and file type, and shows the recent and selection marks. getCount consumes the base
 * class's needsRefresh flag.
 */
package org.test.flashtest.browser.filebrowser;

import android.graphics.Color;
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
import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileUtils2;

import viewholder.GridViewHolder;

public class FolderGridAdapter extends FolderAdapter {
    /**
     * Kept here because the base class holds its own private reference to the same activity.
     */
    private final FileBrowserActivity activity;

    public FolderGridAdapter(FileBrowserActivity activity, File folder, File item, boolean hasFileScaned) {
        super(activity);
        this.activity = activity;

        // targetIsFile keeps its default of false when no item is given.
        if (item != null) {
            targetIsFile = item.isFile();
        }
        this.released = false;
        // Both lists are created before any early return, so later calls find empty lists rather
        // than null.
        this.items = new ArrayList(150);
        this.allFiles = new ArrayList(150);
        AppLog.logWtf("FileBrowserActivity", "showDirectory( " + folder + " )"); //$NON-NLS-1$ //$NON-NLS-2$

        this.currentDir = folder;
        this.selectedFile = item;

        // A missing or non-directory folder returns before the ".." row and the read task are set
        // up, which leaves the adapter empty.
        if (!currentDir.exists()) {
            AppLog.logTrace("FileBrowserActivity", //$NON-NLS-1$
                    "Attepted traversing to non-existing path: " + folder); //$NON-NLS-1$
            return;
        }

        if (!currentDir.isDirectory()) {
            AppLog.logTrace("FileBrowserActivity", //$NON-NLS-1$
                    "Attempted traversing to non-directory path: " + folder); //$NON-NLS-1$
            return;
        }

        // Add ".." file entry
        if (!activity.browserRootFolder.equals(currentDir)) {
            CachedImage parentFile = new CachedImage(currentDir.getParentFile(), 2,
                    0, true, ".."); //$NON-NLS-1$
            // Marked filled so getView never calls fillFileItem on it.
            parentFile.filled = true;
            parentFile.parentRow = true;
            items.add(parentFile);
        }

        // The task is kept in readFileTask so that stopTasks can stop it.
        readFileTask = new ReadFileList(activity, activity.gridView, this, false, hasFileScaned);
        readFileTask.startTask((Void) null);
    }


    @Override
    public int getCount() {
        // Each refresh request causes one notifyDataSetChanged from inside getCount. The flag is
        // cleared first, so only one notify runs per request.
        if (needsRefresh.get()) {
            this.needsRefresh.set(false);
            this.notifyDataSetChanged();
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null, and getView then returns the cell without binding
        // it.
        if (this.items == null || this.items.size() <= position || position < 0) {
            return null;
        }
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View retView = convertView;
        GridViewHolder holder;

        // A new cell uses the light layout when gridMode is on. Its child views are cached in a
        // GridViewHolder tag, so recycled cells skip findViewById.
        if (retView == null) {
            if (activity.gridMode) {
                retView = (RelativeLayout) activity.inflater.inflate(R.layout.file_browser_grid_item_light, parent, false);
            } else {
                retView = (RelativeLayout) activity.inflater.inflate(R.layout.file_browser_grid_item, parent, false);
            }
            holder = new GridViewHolder();
            holder.itemView = retView;
            holder.iconView = (ImageView) retView.findViewById(R.id.folderIcon);
            holder.nameView = (TextView) retView.findViewById(R.id.folderName);
            holder.checkView = (ImageView) retView.findViewById(R.id.file_selchk);
            holder.newMarkView = (ImageView) retView.findViewById(R.id.newMarkIv);
            retView.setTag(holder);
        } else {
            retView = (RelativeLayout) convertView;
            holder = (GridViewHolder) retView.getTag();
        }
        CachedImage file = (CachedImage) getItem(position);

        if (file != null) {
            // hold position
            file.position = position;
            // Entries not yet filled are filled lazily on their first bind.
            if (!file.filled) {
                // Items the read task left unfilled are filled here, during binding.
                FileUtils2.fillFileItem(activity, file, false, activity.viewMode);
            }

            // set bg
            if (file.matched) {
                // A search match takes priority over a drop target. With neither, any background
                // left by the cell's earlier use is removed.
                retView.setBackgroundColor(highlightColor);
            } else if (file.dropTarget) {
                if (activity.gridMode) {
                    retView.setBackgroundColor(Color.LTGRAY);
                } else {
                    retView.setBackgroundColor(Color.GRAY);
                }
            } else {
                if (retView.getBackground() != null) {
                    retView.setBackgroundDrawable(null);
                }
            }

            // set file name
            holder.nameView.setText(file.displayName);

            // set icon and load thumbnail image
            holder.iconView.setTag(Integer.valueOf(position));
            // The position is stored both as the plain tag and under the thumbnail loader key on
            // the icon view.
            holder.iconView.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));
            if (file.entryType == 1) {
                activity.iconSet.showIcon(holder.iconView, file.fileType);
                // The upper four bits of fileType choose the loader: 0x10 image, 0x30 audio, 0x40
                // video. For example, 0x15 & 0xf0 = 0x10.
                int type = (file.fileType & 0xf0);
                if (type == 0x10) {
                    if (file.bitmap != null) {
                        holder.iconView.setImageBitmap(file.bitmap);
                    } else {
                        // fileType 21, and fileType 16 files over 1,048,576 bytes, keep only the type
                        // icon.
                        if (file.fileType == 21 || (file.fileType == 16 && file.file.length() > 1024 * 1024)) {
                            // do nothing
                        } else {
                            // Other image files load through the image loader from a file URI,
                            // using displayOptions.
                            Uri uri = Uri.fromFile(file.file);
                            activity.imageLoader.displayImage(uri.toString(), holder.iconView, activity.displayOptions);
                        }
                    }
                } else if (type == 0x30) {
                    // Audio files (0x30) show a cached bitmap if there is one, and otherwise load
                    // with defaultDisplayOptions.
                    if (file.bitmap != null) {
                        holder.iconView.setImageBitmap(file.bitmap);
                    } else {
                        Uri uri = Uri.fromFile(file.file);
                        activity.imageLoader.displayImage(uri.toString(), holder.iconView, activity.defaultDisplayOptions);
                    }
                } else if (type == 0x40) {
                    // Video thumbnails (0x40) load only when thumbnailDisplayOptions exists.
                    // Otherwise the type icon set above stays.
                    if ( activity.thumbnailDisplayOptions != null) {
                        Uri uri = Uri.fromFile(file.file);
                        activity.imageLoader.displayImage(uri.toString(), holder.iconView, activity.thumbnailDisplayOptions);
                    }
                } else if (file.fileType == 35) {
                    if (file.drawable != null) {
                        holder.iconView.setImageDrawable(file.drawable);
                    } else {
                        activity.imageLoader.displayImage(Uri.fromFile(new File(file.absolutePath)).toString(), holder.iconView, activity.displayOptions);
                    }
                }
            } else if (file.entryType == 2) {
                // Folders get the folder icon, and a highlighted folder's whole name is recoloured
                // with the activity's backgroundColor.
                holder.iconView.setImageDrawable(activity.iconSet.folderIcon);
                if (file.highlighted) {
                    SpannableString spanStr = new SpannableString(file.displayName);
                    spanStr.setSpan(new ForegroundColorSpan(activity.backgroundColor), 0, file.displayName.length(), 0);
                    holder.nameView.setText(spanStr);
                }
            } else {
                // Any other entryType shows the default icon.
                holder.iconView.setImageDrawable(activity.iconSet.defaultIcon);
            }
            // The recent mark is updated only when the static showNewMark setting is on. Otherwise
            // the view keeps whatever state it had.
            if (FileBrowserActivity.showNewMark) {
                updateRecentIndicator(holder.newMarkView, file);
            }
            // selection buttons
            if (activity.selectionMode && file.selected) {
                // A selected cell shows its check mark and, on API 23 and later, a colour overlay
                // as its foreground.
                holder.checkView.setVisibility(View.VISIBLE);
                final int selectedColor = ContextCompat.getColor(activity, R.color.file_selected_overlay);
                if (Build.VERSION.SDK_INT >= 23) {
                    holder.itemView.setForeground(new ColorDrawable(selectedColor));
                }
            } else {
                // Recycled cells have the mark and overlay removed here, since a previous item may
                // have set them.
                holder.checkView.setVisibility(View.INVISIBLE);
                if (Build.VERSION.SDK_INT >= 23) {
                    holder.itemView.setForeground(null);
                }
            }
        }

        return retView;
    }

    /**
     * Unlike selectAll, this also selects entryType-2 entries other than "..".
     */
    public void selectAllItems() {
        for (CachedImage file : items) {
            if (file.entryType == 2 && file.name.equals("..")) {
                continue;
            }
            file.selected = true;
        }
        activity.updateSelectionCount();
    }

    /**
     * Unlike the other selection helpers, this also clears the ".." row, and then it refreshes the
     * activity's selection count.
     */
    public void deselectAll() {
        for (CachedImage file : items) {
            file.selected = false;
        }
        activity.updateSelectionCount();
    }
}
