/*
 * Binds file and media entries to RecyclerView rows in either a grid or a list layout, picking the
 * row layout from the RecyclerView's layout manager when holders are created. onBindViewHolder
 * routes each position through bindItem to a binder for the item's type. That binder fills in
 * missing details, highlights the current filter text in the name, sets a placeholder icon and
 * hands thumbnail loading to Universal Image Loader with one of three option sets. Each bound row
 * carries its position as a tag, and the adapter itself is the click and long-click listener,
 * turning that tag back into an item before calling the registered callbacks. Filter changes are
 * debounced through a Runnable posted on the RecyclerView, while selection changes and new item
 * lists refresh at once.
 */
package ui.filelist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.filebrowser.copymove.CachedImage;
import app.bitmapcache.ImageInfo;
import app.bitmapcache.ViewerSettings;
import app.file.DocumentFileUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import imageoptions.OptionsFactory;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.dalvero.astrotheme.sub.FileListFragmentResource;
import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ViewUtil;
import java.io.File;

/**
 * Shows a mixed list of CachedImage and ImageInfo items; other item types stay in the list but are
 * never bound. Selection lives on the items themselves: the selected flag of a CachedImage and the
 * checked flag of an ImageInfo.
 */
public class FileListAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    private Context context;
    /**
     * Lowercased and trimmed by setFilter, and null until then. The isNotEmpty checks in both
     * binders treat null as no filter.
     */
    private String filterText;
    private RecyclerView recyclerView;
    private FileListFragmentResource resource;
    /**
     * Owned by the adapter; setItems copies into it instead of keeping the caller's list.
     */
    private ArrayList<Object> items = new ArrayList<Object>();
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private final LayoutInflater inflater;
    /**
     * Replaced by the app_primary color in the constructor and used as the background of filter
     * matches.
     */
    private int highlightColor = 0xFF8DFD73;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions imageOptions, folderOptions, documentOptions;
    /**
     * Stays null if creating the US number format throws, and bindMediaItem then skips formatting
     * folder counts.
     */
    private NumberFormat sizeFormat;
    /**
     * One shared instance, so setFilter can cancel a pending refresh before posting another.
     */
    private RefreshRunnable refreshTask;
    /**
     * Written by onCreateViewHolder from the layout manager and read by bindMediaItem for name
     * truncation, so it follows the layout of the most recently created holder.
     */
    private boolean listMode = false;

    public FileListAdapter(Context context, RecyclerView recyclerView, FileListFragmentResource resource) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.resource = resource;
        this.inflater = LayoutInflater.from(context);
        this.refreshTask = new RefreshRunnable();
        this.highlightColor = ContextCompat.getColor(context, R.color.app_primary);
        try {
            this.sizeFormat = NumberFormat.getNumberInstance(Locale.US);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        initOptions();
    }

    private void initOptions() {
        // Built once; the null check keeps repeated calls from replacing the option sets.
        if (imageOptions == null) {
            // Images are cached in memory and on disk, and EXIF orientation is applied when
            // decoding.
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true);
            imageOptions = builder.build();
            // folderOptions holds OptionsFactory's video options and is used for the 64 type
            // group. documentOptions holds its audio options and is used for the 48 group.
            folderOptions = OptionsFactory.createVideoOptions();
            documentOptions = OptionsFactory.createAudioOptions();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder creates only FileViewHolder instances.
        FileViewHolder holder = (FileViewHolder) viewHolder;
        bindItem(holder, position);
    }

    @Override
    public void onClick(View view) {
        // The position comes from the tag set on itemView while binding. The range check drops
        // clicks whose tag points past the end after the list shrank.
        Object tag = view.getTag();
        if (tag != null && tag instanceof Integer) {
            int position = (Integer) tag;
            if (position >= 0 && position < items.size()) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(view, position, items.get(position));
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        Object tag = view.getTag();
        if (tag != null && tag instanceof Integer) {
            int position = (Integer) tag;
            if (position >= 0 && position < items.size()) {
                if (itemLongClickListener != null) {
                    // The listener's result decides whether the long press is consumed. Without a
                    // listener or a valid position, false is returned.
                    return itemLongClickListener.onItemLongClick(view, position, items.get(position));
                }
            }
        }
        return false;
    }

    /**
     * Clears the flag of each item of both types, then rebinds all rows so their selected state is
     * redrawn.
     */
    public void clearSelection() {
        for (Object item : items) {
            if (item instanceof CachedImage) {
                CachedImage fi = (CachedImage) item;
                fi.selected = false;
            } else if (item instanceof ImageInfo) {
                ImageInfo fi = (ImageInfo) item;
                fi.checked = false;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list. Changes made through it are not shown until a notify call.
     */
    public ArrayList<Object> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Counts items of either type whose flag is set; other item types never count.
     */
    public int getSelectedCount() {
        int count = 0;
        for (Object item : items) {
            if (item instanceof CachedImage) {
                CachedImage fi = (CachedImage) item;
                if (fi.selected) {
                    count++;
                }
            } else if (item instanceof ImageInfo) {
                ImageInfo fi = (ImageInfo) item;
                if (fi.checked) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Selected items come back in list order, and the entries are the same objects the adapter
     * holds.
     */
    public ArrayList<Object> getSelectedItems() {
        ArrayList<Object> selectedItems = new ArrayList<Object>();
        for (Object item : items) {
            if (item instanceof CachedImage) {
                CachedImage fi = (CachedImage) item;
                if (fi.selected) {
                    selectedItems.add(item);
                }
            } else if (item instanceof ImageInfo) {
                ImageInfo fi = (ImageInfo) item;
                if (fi.checked) {
                    selectedItems.add(fi);
                }
            }
        }
        return selectedItems;
    }

    /**
     * Positions outside the list and items of other types bind nothing, so the recycled holder
     * keeps whatever it showed before.
     */
    public void bindItem(FileViewHolder holder, int position) {
        if (position >= 0 && position < items.size()) {
            Object item = items.get(position);
            if (item instanceof CachedImage) {
                bindFileItem(holder, position, (CachedImage) item);
            } else if (item instanceof ImageInfo) {
                bindMediaItem(holder, position, (ImageInfo) item);
            }
        }
    }

    private void bindFileItem(FileViewHolder holder, int position, CachedImage item) {
        // Records the position this item was last bound at.
        item.position = position;
        // Details are filled only while filled is false.
        if (item.filled == false) {
            FileUtils2.fillFileItem(context, item, false, ViewerSettings.getInstance().fileNameDisplayType);
        }
        // This icon is a first pass; the entryType checks further down set the thumbnail again.
        if (item.entryType == 2) {
            holder.thumbView.setImageDrawable(resource.storage.folderIcon);
        } else if (item.entryType == 1) {
            holder.thumbView.setImageDrawable(resource.storage.defaultIcon);
        } else {
            holder.thumbView.setImageDrawable(resource.storage.defaultIcon);
        }
        // The match is searched in the lowercased name but the spans are set on the original. For
        // example, filter "doc" in "MyDoc.txt" gives index 2 and endIndex 5, so "Doc" is drawn in
        // white on highlightColor.
        if (StringUtils.isNotEmpty(filterText)) {
            String sourceName = item.displayName.toLowerCase();
            int index = sourceName.indexOf(filterText);
            if (index != -1) {
                int endIndex = filterText.length() + index;
                SpannableStringBuilder str = new SpannableStringBuilder(item.displayName);
                BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(highlightColor);
                str.setSpan(backgroundColorSpan, index, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ForegroundColorSpan foregrondColorSpan = new ForegroundColorSpan(Color.WHITE);
                str.setSpan(foregrondColorSpan, index, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.nameView.setText(str);
            } else {
                holder.nameView.setText(item.displayName);
            }
        } else {
            holder.nameView.setText(item.displayName);
        }
        // The plain tag holds the position for onClick and onLongClick. The keyed tags hold the
        // holder and, on the thumbnail, the position.
        holder.itemView.setTag(position);
        holder.itemView.setTag(R.id.itemViewHolder, holder);
        holder.itemView.setSelected(item.selected);
        holder.thumbView.setTag(R.id.thumbImageUniversalLoader, position);
        if ((item.entryType) == 1) {
            resource.storage.showIcon(holder.thumbView, item.fileType);
            int fileType = item.fileType;
            // Only the high four bits pick the group: 16, 21 and any type from 16 to 31 fall into
            // this branch, since 21 & 0xF0 is 16.
            if ((fileType & 0xF0) == 16) {
                // A bitmap already decoded on the item is used directly; otherwise the file is
                // loaded by the image loader with imageOptions.
                if (item.bitmap != null) {
                    holder.thumbView.setImageBitmap(item.bitmap);
                } else {
                    // type 21 is skipped, type 16 only up to 1 MB
                    if (fileType != 21 && (fileType != 16 || item.file.length() <= 1024 * 1024)) {
                        Uri uri = Uri.fromFile(item.file);
                        imageLoader.displayImage(uri.toString(), holder.thumbView, imageOptions, null);
                    }
                }
            } else if ((fileType & 0xF0) == 48) {
                if (item.bitmap != null) {
                    holder.thumbView.setImageBitmap(item.bitmap);
                } else {
                    Uri uri = Uri.fromFile(item.file);
                    imageLoader.displayImage(uri.toString(), holder.thumbView, documentOptions, null);
                }
            } else if ((fileType & 0xF0) == 64) {
                // Without folderOptions no thumbnail is loaded, and the icon from showIcon stays.
                if (folderOptions != null) {
                    Uri uri = Uri.fromFile(item.file);
                    imageLoader.displayImage(uri.toString(), holder.thumbView, folderOptions, null);
                }
            } else if (fileType == 35) {
                if (item.drawable != null) {
                    holder.thumbView.setImageDrawable(item.drawable);
                } else {
                    holder.thumbView.setImageDrawable(resource.storage.apkIcon);
                    // apkIcon is shown as a placeholder while the loader fetches from absolutePath
                    // rather than file.
                    imageLoader.displayImage(Uri.fromFile(new File(item.absolutePath)).toString(), holder.thumbView, imageOptions, null);
                }
            }
            // File rows show subtitle in the size view and title in the info view.
            if (holder.sizeView != null) {
                holder.sizeView.setText(item.subtitle);
                holder.sizeView.setVisibility(View.VISIBLE);
            }
            if (holder.infoView != null) {
                holder.infoView.setText(item.title);
                holder.infoView.setVisibility(View.VISIBLE);
            }
        } else if ((item.entryType) == 2) {
            holder.thumbView.setImageDrawable(resource.storage.folderIcon);
            if (holder.sizeView != null) {
                // childCount is shown as an item count, and -1 hides the size view.
                if (item.childCount == -1) {
                    holder.sizeView.setVisibility(View.INVISIBLE);
                } else {
                    holder.sizeView.setText(item.childCount + " Items");
                    holder.sizeView.setVisibility(View.VISIBLE);
                }
            }
            if (holder.infoView != null) {
                holder.infoView.setText(item.title);
                holder.infoView.setVisibility(View.VISIBLE);
            }
        } else {
            // Entries of other types hide both text views with INVISIBLE, which keeps their space
            // in the layout.
            holder.thumbView.setImageDrawable(resource.storage.defaultIcon);
            if (holder.sizeView != null) {
                holder.sizeView.setVisibility(View.INVISIBLE);
            }
            if (holder.infoView != null) {
                holder.infoView.setVisibility(View.INVISIBLE);
            }
        }
        // Listeners are attached only if they are registered at bind time. A listener set later
        // reaches already bound rows only when those rows are bound again.
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(this);
        }
        if (itemLongClickListener != null) {
            holder.itemView.setOnLongClickListener(this);
        }
    }

    private void bindMediaItem(FileViewHolder holder, int position, ImageInfo item) {
        // For this item type, listPosition stores the position.
        item.listPosition = position;
        // fillFileInfo runs while sourceName is empty. Because sourceName is then set from title,
        // later binds skip it unless title is empty.
        if (TextUtils.isEmpty(item.sourceName)) {
            FileUtils2.fillFileInfo(context, item, false, ViewerSettings.getInstance().fileNameDisplayType);
        }
        item.sourceName = item.title;
        // In list mode with fileNameDisplayType 1, names are cut to listNameLimit when it is positive. In
        // grid mode, names are cut at 15 characters, e.g. a 20-character title becomes 15
        // characters plus "...", 18 in all. In list mode with any other fileNameDisplayType, the full title
        // is kept.
        if (listMode == true && ViewerSettings.getInstance().fileNameDisplayType == 1) {
            // For example, with fileNameMaxLength 10, "holiday_photo.jpg" (17 characters) is shown
            // as "holiday_ph...". A limit of 0 or below keeps the full title.
            if (ViewerSettings.getInstance().fileNameMaxLength > 0 && item.title.length() > ViewerSettings.getInstance().fileNameMaxLength) {
                item.sourceName = item.title.substring(0, ViewerSettings.getInstance().fileNameMaxLength) + "...";
            }
        } else {
            if (listMode == false && item.title.length() > 15) {
                item.sourceName = item.title.substring(0, 15) + "...";
            }
        }

        if (item.fileType == 2) {
            holder.thumbView.setImageDrawable(resource.storage.folderIcon);
            // folderMark exists only in the list layout, hence the null checks.
            if (holder.folderMark != null) {
                holder.folderMark.setVisibility(View.VISIBLE);
            }
        } else {
            holder.thumbView.setImageDrawable(resource.storage.defaultIcon);
            if (holder.folderMark != null) {
                holder.folderMark.setVisibility(View.GONE);
            }
        }
        // Matching runs on the shortened name, so a match past the cut is not highlighted. For
        // example, filter "beach" on the grid title "vacation_photos_beach.jpg" is searched in
        // "vacation_photos..." and not found.
        if (StringUtils.isNotEmpty(filterText)) {
            String sourceName = item.sourceName.toLowerCase();
            int index = sourceName.indexOf(filterText);
            if (index != -1) {
                int endIndex = filterText.length() + index;
                SpannableStringBuilder str = new SpannableStringBuilder(item.sourceName);
                BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(highlightColor);
                str.setSpan(backgroundColorSpan, index, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ForegroundColorSpan foregrondColorSpan = new ForegroundColorSpan(Color.WHITE);
                str.setSpan(foregrondColorSpan, index, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.nameView.setText(str);
            } else {
                holder.nameView.setText(item.sourceName);
            }
        } else {
            holder.nameView.setText(item.sourceName);
        }
        holder.itemView.setTag(position);
        holder.itemView.setTag(R.id.itemViewHolder, holder);
        // The row's selected state mirrors checked, which selectAll and clearSelection set.
        holder.itemView.setSelected(item.checked);
        holder.thumbView.setTag(R.id.thumbImageUniversalLoader, position);
        // For fileType 2, mediaType picks the thumbnail type, and the image loads from
        // cacheFile rather than file.
        if (item.fileType == 2) {
            int mediaType = item.mediaType;
            if ((mediaType & 0xF0) == 16) {
                holder.thumbView.setImageDrawable(resource.storage.imgIcon);
                Uri uri = Uri.fromFile(item.cacheFile);
                imageLoader.displayImage(uri.toString(), holder.thumbView, imageOptions, null);
            } else if ((mediaType & 0xF0) == 48) {
                holder.thumbView.setImageDrawable(resource.storage.docIcon);
                Uri uri = Uri.fromFile(item.cacheFile);
                imageLoader.displayImage(uri.toString(), holder.thumbView, documentOptions, null);
            } else if ((mediaType & 0xF0) == 64) {
                holder.thumbView.setImageDrawable(resource.storage.folderIcon);
                if (folderOptions != null) {
                    Uri uri = Uri.fromFile(item.cacheFile);
                    imageLoader.displayImage(uri.toString(), holder.thumbView, folderOptions, null);
                }
            } else {
                // Any other mediaType shows the folder icon and loads no thumbnail.
                holder.thumbView.setImageDrawable(resource.storage.folderIcon);
            }
            if (holder.sizeView != null) {
                // The formatted itemCount is cached in displayName, so formatting happens once; an
                // itemCount of zero or below leaves it empty.
                if (TextUtils.isEmpty(item.displayName) && item.itemCount > 0 && sizeFormat != null) {
                    // With the US format, an itemCount of 12345 becomes "12,345".
                    item.displayName = sizeFormat.format(item.itemCount);
                }
                holder.sizeView.setText(item.displayName);
                holder.sizeView.setVisibility(View.VISIBLE);
            }
            // Folder and file rows both show modifiedDate in the info view.
            if (holder.infoView != null) {
                holder.infoView.setText(item.modifiedDate);
                holder.infoView.setVisibility(View.VISIBLE);
            }
        } else {
            // Masked to the group here; the full type is read again below for the 21 and 16
            // checks.
            int fileType = item.fileType & 0xF0;
            if (fileType == 16) {
                // A bitmap still held by thumbnailRef is reused. Once it is cleared, the group
                // icon is shown and the image reloads.
                if (item.thumbnailRef != null && item.thumbnailRef.get() != null) {
                    holder.thumbView.setImageBitmap((Bitmap) item.thumbnailRef.get());
                } else {
                    holder.thumbView.setImageDrawable(resource.storage.imgIcon);
                    // type 21 is skipped, type 16 only up to 1 MB
                    fileType = item.fileType;
                    if (fileType != 21 && (fileType != 16 || item.file.length() <= 1024 * 1024)) {
                        Uri uri = Uri.fromFile(item.file);
                        imageLoader.displayImage(uri.toString(), holder.thumbView, imageOptions, null);
                    }
                }
            } else if ((fileType) == 48) {
                if (item.thumbnailRef != null && item.thumbnailRef.get() != null) {
                    holder.thumbView.setImageBitmap((Bitmap) item.thumbnailRef.get());
                } else {
                    holder.thumbView.setImageDrawable(resource.storage.docIcon);
                    Uri uri = Uri.fromFile(item.file);
                    imageLoader.displayImage(uri.toString(), holder.thumbView, documentOptions, null);
                }
            } else if ((fileType) == 64) {
                holder.thumbView.setImageDrawable(resource.storage.folderIcon);
                if (folderOptions != null) {
                    Uri uri = Uri.fromFile(item.file);
                    imageLoader.displayImage(uri.toString(), holder.thumbView, folderOptions, null);
                }
            } else if (item.fileType == 35) {
                if (item.drawable != null) {
                    holder.thumbView.setImageDrawable(item.drawable);
                } else {
                    holder.thumbView.setImageDrawable(resource.storage.apkIcon);
                    imageLoader.displayImage(Uri.fromFile(new File(item.path)).toString(), holder.thumbView, imageOptions, null);
                }
            } else {
                // All remaining types get their icon from showIcon, with no thumbnail load.
                resource.storage.showIcon(holder.thumbView, item.fileType);
            }
            if (holder.sizeView != null) {
                // Unlike folder rows, displayName is shown as stored, with no number formatting.
                holder.sizeView.setText(item.displayName);
                holder.sizeView.setVisibility(View.VISIBLE);
            }
            if (holder.infoView != null) {
                holder.infoView.setText(item.modifiedDate);
                holder.infoView.setVisibility(View.VISIBLE);
            }
        }
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(this);
        }
        if (itemLongClickListener != null) {
            holder.itemView.setOnLongClickListener(this);
        }
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // GridLayoutManager gets the grid item layout and any other layout manager gets the list
        // layout; listMode records which one was used.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            v = inflater.inflate(R.layout.atheme_file_list_griditem, parent, false);
            listMode = false;
        } else {
            v = inflater.inflate(R.layout.atheme_file_list_listitem, parent, false);
            listMode = true;
        }
        FileViewHolder holder = new FileViewHolder(v, listMode);
        StateListDrawable ds = null;
        // From Oreo on, the second color passed to the state list is transparent instead of
        // 0xFFFBC02D; the other two colors are the same.
        if (DocumentFileUtils.isAtLeastOreo()) {
            ds = ViewUtil.createStateListDrawable(Color.TRANSPARENT, Color.TRANSPARENT, 0x90FDD835);
        } else {
            ds = ViewUtil.createStateListDrawable(Color.TRANSPARENT, 0xFFFBC02D, 0x90FDD835);
        }
        holder.itemView.setBackgroundDrawable(ds);
        return holder;

    }

    public void selectAll() {
        // Sets the flag on each item of both types, then rebinds all rows.
        for (Object item : items) {
            if (item instanceof CachedImage) {
                CachedImage fi = (CachedImage) item;
                fi.selected = true;
            } else if (item instanceof ImageInfo) {
                ImageInfo fi = (ImageInfo) item;
                fi.checked = true;
            }
        }
        notifyDataSetChanged();
    }

    public void setFilter(String filterText) {
        // The argument must not be null. The refresh is delayed 100 ms and any pending one is
        // cancelled first, so calls for "a", "ab" and "abc" less than 100 ms apart give one
        // rebind, 100 ms after the last.
        this.filterText = filterText.toLowerCase().trim();
        recyclerView.removeCallbacks(refreshTask);
        recyclerView.postDelayed(refreshTask, 100);
    }

    public void setItems(ArrayList items) {
        // The caller's elements are copied into the adapter's list; null or an empty list leaves
        // it empty.
        this.items.clear();
        if (items != null && items.size() > 0) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position, Object item);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position, Object item);
    }

    /**
     * Looks up the row views once per inflated layout. folderMark is looked up only in list mode
     * and stays null in the grid.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbView;
        public TextView nameView;
        public TextView sizeView;
        public TextView infoView;
        public View folderMark;

        public FileViewHolder(View v, boolean listMode) {
            super(v);
            thumbView = (ImageView) v.findViewById(R.id.thumbIv);
            nameView = (TextView) v.findViewById(R.id.file_name);
            sizeView = (TextView) v.findViewById(R.id.file_size);
            infoView = (TextView) v.findViewById(R.id.file_info);
            if (listMode == true) {
                folderMark = v.findViewById(R.id.folder_mark_iv);
            }
        }
    }

    /**
     * Posted by setFilter on the RecyclerView; it rebinds every row so the new filter text is
     * highlighted.
     */
    class RefreshRunnable implements Runnable {

        @Override
        public void run() {
            FileListAdapter.this.notifyDataSetChanged();
        }
    }
}
