/*
 * Feeds a RecyclerView with a timeline of file groups, one row per FileSizeItem, with an optional
 * header view first and three shimmer placeholders instead of data while a skeleton is requested.
 * getItemViewType picks a thumbnail-grid row when every entry in a group has a fileType high
 * nibble of 0x10 and a four-row text list otherwise, onCreateViewHolder builds the matching
 * holder, and onBindViewHolder fills at most four entries per row through loadThumbnail. Selection
 * is the checked flag on each ImageInfo; clicks, long clicks, selectAll and deselectAll change it,
 * and the count and getter methods read it back by walking groups. The selection controller and
 * item listener are reached through weak references.
 */
package app.popup;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.bitmapcache.ImageInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.model2.FileSizeItem;
import app.relativedate.RelativeTime;
import org.dalvero.astrotheme.control.TimeLineBarView;
import org.dalvero.zipperplus.R;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ViewUtil;

/**
 * Adapter for a timeline of file groups: an optional header at position 0, then one row per
 * FileSizeItem in groups, or three shimmer placeholders while showingSkeleton is set. Selection
 * state lives in each ImageInfo.checked.
 */
@SuppressWarnings("rawtypes")
public class TimelineAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener
{

    //////////////////////////////////////////////////
    public interface SelectionController
    {
        /**
         * The adapter asks isSelecting to decide whether a tap toggles an entry or opens it, calls
         * startSelection when an entry gets checked while not selecting, and calls refresh after
         * each selection change made from a click or long click.
         */
        public void startSelection();
        public void refresh();
        public boolean isSelecting();
    }
    //////////////////////////////////////////////////
    public interface ItemListener
    {
        /**
         * onFileClick fires only outside selection mode and only for a file that exists;
         * onTitleClick gets the group's absolute path and the first entry's title, or an empty
         * title.
         */
        public void onFileClick(File file);
        public void onTitleClick(String dirpath, String title);
    }
    //////////////////////////////////////////////////

    ///////////////////////////////////////
    class HeaderHolder extends RecyclerView.ViewHolder
    {
        public HeaderHolder(View view)
        {
            super(view);
        }
    }
    ///////////////////////////////////////
    class SkeletonHolder extends RecyclerView.ViewHolder
    {
        /**
         * findViewById returns null when the layout has no shimmer_container, which stopShimmer
         * checks before using it.
         */
        ShimmerFrameLayout shimmerLayout;

        public SkeletonHolder(View view)
        {
            super(view);
            shimmerLayout = (ShimmerFrameLayout) view.findViewById(R.id.shimmer_container);
        }

        /**
         * Called from onViewRecycled so a placeholder that scrolls off or is replaced stops
         * animating.
         */
        public void stopShimmer()
        {
            if (shimmerLayout != null)
            {
                shimmerLayout.stopShimmer();
            }
        }
    }
    ///////////////////////////////////////

    ///////////////////////////////////////
    class ItemHolder extends RecyclerView.ViewHolder
    {
        TextView dateText;
        TextView titleText;
        TimeLineBarView timeMarker;
        LinearLayout subLayout;
        //image type
        ViewGroup thumbLayout1;
        ViewGroup thumbLayout2;
        ViewGroup thumbLayout3;
        ViewGroup thumbLayout4;
        ImageView thumbIv1;
        ImageView thumbIv2;
        ImageView thumbIv3;
        ImageView thumbIv4;
        CheckBox selChk1;
        CheckBox selChk2;
        CheckBox selChk3;
        CheckBox selChk4;
        //text or other file type
        TextRow textRow1;
        TextRow textRow2;
        TextRow textRow3;
        TextRow textRow4;

        /**
         * The sub-views are built and added once here; binding only refills them. RecyclerView
         * reuses a holder only for the same view type, so a type 1 holder always has the thumb
         * fields and a null textRow1, and any other type has the text rows and a null
         * thumbLayout1, which onBindViewHolder checks.
         */
        public ItemHolder(View view, int viewType)
        {
            super(view);
            dateText = (TextView) view.findViewById(R.id.text_timeline_date_info);
            titleText = (TextView) view.findViewById(R.id.text_timeline_title);
            timeMarker = (TimeLineBarView) view.findViewById(R.id.time_marker);
            subLayout = (LinearLayout) view.findViewById(R.id.subLayout);

            if (viewType == 1)
            {
                ViewGroup vg;
                if (lightTheme)
                {
                    vg = (ViewGroup) inflater.inflate(R.layout.item_timeline_imagelist_light, null);
                } else
                {
                    vg = (ViewGroup) inflater.inflate(R.layout.item_timeline_imagelist, null);
                }

                thumbLayout1 = (ViewGroup) vg.findViewById(R.id.thumbLayout1);
                thumbLayout2 = (ViewGroup) vg.findViewById(R.id.thumbLayout2);
                thumbLayout3 = (ViewGroup) vg.findViewById(R.id.thumbLayout3);
                thumbLayout4 = (ViewGroup) vg.findViewById(R.id.thumbLayout4);

                thumbIv1 = (ImageView) vg.findViewById(R.id.thumbIv1);
                thumbIv2 = (ImageView) vg.findViewById(R.id.thumbIv2);
                thumbIv3 = (ImageView) vg.findViewById(R.id.thumbIv3);
                thumbIv4 = (ImageView) vg.findViewById(R.id.thumbIv4);

                selChk1 = (CheckBox) vg.findViewById(R.id.selChk1);
                selChk2 = (CheckBox) vg.findViewById(R.id.selChk2);
                selChk3 = (CheckBox) vg.findViewById(R.id.selChk3);
                selChk4 = (CheckBox) vg.findViewById(R.id.selChk4);

                subLayout.addView(vg, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else
            {
                // Each row is inflated without a parent, so its root gets its width and height
                // from the LayoutParams passed to addView below.
                textRow1 = new TextRow((ViewGroup) inflater.inflate(R.layout.item_timeline_textlist, null));
                textRow2 = new TextRow((ViewGroup) inflater.inflate(R.layout.item_timeline_textlist, null));
                textRow3 = new TextRow((ViewGroup) inflater.inflate(R.layout.item_timeline_textlist, null));
                textRow4 = new TextRow((ViewGroup) inflater.inflate(R.layout.item_timeline_textlist, null));

                subLayout.addView(textRow1.root, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                subLayout.addView(textRow2.root, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                subLayout.addView(textRow3.root, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                subLayout.addView(textRow4.root, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }
    ///////////////////////////////////////
    class TextRow
    {
        ViewGroup root;
        ImageView iconView;
        TextView titleView;
        CheckBox checkBox;

        public TextRow(ViewGroup root)
        {
            this.root = root;
            iconView = (ImageView) root.findViewById(R.id.iconIv);
            titleView = (TextView) root.findViewById(R.id.titleTv);
            checkBox = (CheckBox) root.findViewById(R.id.selChk);
        }
    }
    ///////////////////////////////////////

    private WeakReference controllerRef;
    /**
     * Both callbacks are held weakly, so the adapter does not keep the controller or listener
     * reachable; after they are collected get() returns null and every caller here skips the
     * callback, except that onLongClick still toggles the entry.
     */
    private WeakReference listenerRef;

    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private DisplayImageOptions videoOptions;
    private DisplayImageOptions fileOptions;

    private LayoutInflater inflater;
    /**
     * Read once in the constructor; it picks the light or dark row and grid layouts for every
     * holder created later.
     */
    private boolean lightTheme;

    private Context context;
    /**
     * Draws the type icon into a thumbnail slot before any image load starts.
     */
    private FileIcons thumbHelper;

    /**
     * Holds FileSizeItem objects; with a header, adapter position p maps to groups index p - 1,
     * otherwise to p.
     */
    private ArrayList groups;

    /**
     * A single view instance; every header holder wraps this same object.
     */
    private View headerView;

    /**
     * Set by showSkeleton and cleared by setGroups; while set, positions map to placeholders and
     * groups is empty.
     */
    private boolean showingSkeleton = false;

    private final int thumbsPerRow = 3;

    /**
     * All four option objects and the loader are kept as given; fileOptions may be null, in which
     * case entries with a fileType high nibble of 0x40 show only their icon.
     */
    public TimelineAdapter(Context context, SelectionController controller, ImageLoader imageLoader, DisplayImageOptions imageOptions, DisplayImageOptions videoOptions, DisplayImageOptions fileOptions, ItemListener listener)
    {
        this.groups = new ArrayList();
        this.context = context;
        this.controllerRef = new WeakReference(controller);
        this.listenerRef = new WeakReference(listener);
        this.imageLoader = imageLoader;
        this.imageOptions = imageOptions;
        this.videoOptions = videoOptions;
        this.fileOptions = fileOptions;

        this.inflater = LayoutInflater.from(context);
        this.thumbHelper = FileIcons.create(context);

        lightTheme = ThemeUtils.isLightTheme(context);
    }

    /**
     * Type codes are 0 for the header, 1 for the thumbnail grid, 2 for the text list and 3 for a
     * placeholder. With a header, position 0 gives 0 and position 3 inspects groups index 2.
     */
    @Override
    public int getItemViewType(int pos)
    {
        if (showingSkeleton)
        {
            // header=0(1개 있음 가정), skeleton=3
            if (hasHeader() && pos == 0)
            {
                return 0;
            }
            return 3;
        }

        // Stays 2 for a group whose items list is null or has any entry outside the 0x10 range,
        // and for an out-of-range position.
        int viewType = 2;

        if (hasHeader())
        {
            if (pos == 0)
            {
                return 0;
            } else
            {
                pos--;
            }
        }

        // Every path through the body ends in break, so it runs once and works as a block that can
        // be left early.
        while (true)
        {
            if (pos < 0 || pos >= groups.size())
            {
                break;
            }

            FileSizeItem item = (FileSizeItem) groups.get(pos);

            if (item.items != null)
            {
                // The row is type 1 only when every entry has a high nibble of 0x10 in fileType.
                // One other entry, or an empty list, leaves hasImage false. For example, 0x12,
                // 0x15 gives 1, while 0x12, 0x31 gives 2.
                boolean hasImage = false;
                for (int i = 0; i < item.items.size(); i++)
                {
                    ImageInfo info = (ImageInfo) item.items.get(i);
                    if ((info.fileType & 0xf0) == 0x10)
                    {
                        hasImage = true;
                    } else
                    {
                        hasImage = false;
                        break;
                    }
                }
                if (hasImage)
                {
                    viewType = 1;
                    break;
                }
            }

            break;
        }
        return viewType;
    }

    /**
     * Only placeholders need cleanup here; item and header holders are rebound in place.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        super.onViewRecycled(holder);
        if (holder instanceof SkeletonHolder)
        {
            ((SkeletonHolder) holder).stopShimmer();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Every header holder wraps the shared headerView, with its layout params reset to full
        // width and wrapped height.
        if (viewType == 0)
        {
            headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new HeaderHolder(headerView);
        }

        // Inflated against the parent for correct layout params, but not attached, because
        // RecyclerView attaches the holder's view itself.
        if (viewType == 3)
        {
            View view = inflater.inflate(R.layout.item_timeline_skeleton, parent, false);
            return new SkeletonHolder(view);
        }

        View view;
        if (lightTheme)
        {
            view = inflater.inflate(R.layout.item_timeline_light, parent, false);
        } else
        {
            view = inflater.inflate(R.layout.item_timeline, parent, false);
        }
        return new ItemHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vHolder, int position)
    {
        // The type is recomputed from the position; the header and placeholders carry no
        // per-position data, so they return before any binding.
        final int viewType = getItemViewType(position);
        if (viewType == 3) return;
        if (viewType == 0) return;
        
        // header 있으면 한 칸 밀려 있음
        int dataIndex = hasHeader() ? position - 1 : position;
        // Guards against a position beyond groups, for example if groups changed before the
        // adapter was notified.
        if (dataIndex < 0 || dataIndex >= groups.size()) return;
        
        ItemHolder holder = (ItemHolder) vHolder;
        String dateinfo = "";
        FileSizeItem item = (FileSizeItem) groups.get(dataIndex);

        // 날짜 정보(dateinfo) 계산
        if (item.size > 0)
        {
            // One Calendar is shared by both formatRelative calls, so the current and previous
            // labels are computed against the same moment. If groups 3 and 4 format to the same
            // label, only group 3 shows date text and the time marker. A group with size 0 or less
            // shows no label.
            Calendar calendar = Calendar.getInstance();
            dateinfo = RelativeTime.formatRelative(context, item.size, calendar);

            if (dataIndex > 0)
            {
                FileSizeItem beforeItem = (FileSizeItem) groups.get(dataIndex - 1);
                String beforeDateinfo = RelativeTime.formatRelative(context, beforeItem.size, calendar);

                if (dateinfo.equals(beforeDateinfo))
                {
                    dateinfo = "";
                }
            }
        }

        // The hidden branch clears the text as well, so a reused holder never keeps the previous
        // row's label.
        if (StringUtils.isNotEmpty(dateinfo))
        {
            holder.dateText.setVisibility(View.VISIBLE);
            holder.dateText.setText(dateinfo);
            holder.timeMarker.show();
        } else
        {
            holder.dateText.setVisibility(View.GONE);
            holder.dateText.setText("");
            holder.timeMarker.hide();
        }

        if (viewType == 1)
        {
            // [이미지 리스트 바인딩 로직]
            if (holder.thumbLayout1 != null)
            {
                // At most four entries are shown; a group of six fills all four slots and the rest
                // are not drawn.
                int divide = item.items.size() > 4 ? 4 : item.items.size();
                boolean thumb1 = false;
                boolean thumb2 = false;
                boolean thumb3 = false;
                boolean thumb4 = false;

                // The cases fall through on purpose, so a count of n fills slot n down to slot 1.
                // With two entries case 2 runs and then case 1, leaving thumb3 and thumb4 false. A
                // count of 0 matches no case and every slot is hidden.
                switch (divide)
                {
                    case 4:
                    {
                        ImageInfo itemInfo = (ImageInfo) item.items.get(3);
                        // listPosition is overwritten with the group's index in groups. onClick later
                        // passes it to notifyItemChanged.
                        itemInfo.listPosition = dataIndex;
                        // The key is built by string concatenation, not arithmetic: dataIndex 4
                        // and slot 3 give "5" + "3", which is 53, and dataIndex 10 gives 113. The
                        // 1-based group number keeps group 0's keys at 10 to 13 rather than plain
                        // slot digits.
                        loadThumbnail(holder.thumbIv4, itemInfo, Integer.parseInt((dataIndex + 1) + String.valueOf(3)));
                        holder.thumbIv4.setTag(itemInfo);
                        holder.selChk4.setTag(itemInfo);
                        holder.selChk4.setChecked(itemInfo.checked);
                        thumb4 = true;
                    }
                    case 3:
                    {
                        ImageInfo itemInfo = (ImageInfo) item.items.get(2);
                        itemInfo.listPosition = dataIndex;
                        loadThumbnail(holder.thumbIv3, itemInfo, Integer.parseInt((dataIndex + 1) + String.valueOf(2)));
                        holder.thumbIv3.setTag(itemInfo);
                        holder.selChk3.setTag(itemInfo);
                        holder.selChk3.setChecked(itemInfo.checked);
                        thumb3 = true;
                    }
                    case 2:
                    {
                        ImageInfo itemInfo = (ImageInfo) item.items.get(1);
                        itemInfo.listPosition = dataIndex;
                        loadThumbnail(holder.thumbIv2, itemInfo, Integer.parseInt((dataIndex + 1) + String.valueOf(1)));
                        holder.thumbIv2.setTag(itemInfo);
                        holder.selChk2.setTag(itemInfo);
                        holder.selChk2.setChecked(itemInfo.checked);
                        thumb2 = true;
                    }
                    case 1:
                    {
                        ImageInfo itemInfo = (ImageInfo) item.items.get(0);
                        itemInfo.listPosition = dataIndex;
                        loadThumbnail(holder.thumbIv1, itemInfo, Integer.parseInt((dataIndex + 1) + String.valueOf(0)));
                        holder.thumbIv1.setTag(itemInfo);
                        holder.selChk1.setTag(itemInfo);
                        holder.selChk1.setChecked(itemInfo.checked);
                        thumb1 = true;
                    }
                }

                // Empty slots become INVISIBLE rather than GONE, so the filled slots keep the same
                // width and place as in a full row.
                setupThumbSlot(context, holder.thumbLayout1, holder.thumbIv1, holder.selChk1, thumb1);
                setupThumbSlot(context, holder.thumbLayout2, holder.thumbIv2, holder.selChk2, thumb2);
                setupThumbSlot(context, holder.thumbLayout3, holder.thumbIv3, holder.selChk3, thumb3);
                setupThumbSlot(context, holder.thumbLayout4, holder.thumbIv4, holder.selChk4, thumb4);
            }
        } else if (viewType == 2)
        {
            // [텍스트 리스트 바인딩 로직]
            if (holder.textRow1 != null)
            {
                int size = item.items != null ? item.items.size() : 0;

                boolean thumb1 = false;
                boolean thumb2 = false;
                boolean thumb3 = false;
                boolean thumb4 = false;

                ImageInfo itemInfo = null;

                // Only indexes 0 to 3 get a row. Later entries still have listPosition set but are not
                // shown.
                for (int i = 0; i < size; i++)
                {
                    TextRow tr = null;
                    itemInfo = (ImageInfo) item.items.get(i);
                    itemInfo.listPosition = dataIndex;

                    // Indexes 4 and above match no case and leave tr null, so they get no row.
                    switch (i)
                    {
                        case 0:
                            tr = holder.textRow1;
                            thumb1 = true;
                            break;
                        case 1:
                            tr = holder.textRow2;
                            thumb2 = true;
                            break;
                        case 2:
                            tr = holder.textRow3;
                            thumb3 = true;
                            break;
                        case 3:
                            tr = holder.textRow4;
                            thumb4 = true;
                            break;
                    }
                    if (tr != null)
                    {
                        tr.titleView.setText(itemInfo.title);
                        // Uses the same concatenated key as the grid: dataIndex 2 and row 1 give
                        // "3" + "1", which is 31.
                        loadThumbnail(tr.iconView, itemInfo, Integer.parseInt((dataIndex + 1) + String.valueOf(i)));
                        // The ImageInfo tag on the root and on the checkbox is what onClick and
                        // onLongClick read to find the entry; the checkbox path copies its own
                        // state, while a tap on the root follows the selection or open logic.
                        ViewUtil.setSelectableBackgroundCompat(tr.root, context);
                        tr.root.setOnClickListener(this);
                        tr.root.setOnLongClickListener(this);
                        tr.root.setTag(itemInfo);
                        tr.checkBox.setChecked(itemInfo.checked);
                        tr.checkBox.setTag(itemInfo);
                        tr.checkBox.setOnClickListener(this);
                    }
                }
                // Unused rows are GONE, so a group of two entries collapses to two rows, unlike
                // the grid's INVISIBLE slots.
                holder.textRow1.root.setVisibility(thumb1 ? View.VISIBLE : View.GONE);
                holder.textRow2.root.setVisibility(thumb2 ? View.VISIBLE : View.GONE);
                holder.textRow3.root.setVisibility(thumb3 ? View.VISIBLE : View.GONE);
                holder.textRow4.root.setVisibility(thumb4 ? View.VISIBLE : View.GONE);
            }
        }

        // 타이틀 및 클릭 리스너 설정
        holder.titleText.setText(item.file.getName());
        // The default tag holds the group's absolute path and the keyed tag the first entry's
        // title; onClick reads both to build onTitleClick.
        holder.titleText.setTag(item.file.getAbsolutePath());
        if (item.items != null && item.items.size() > 0)
        {
            ImageInfo info = (ImageInfo) item.items.get(0);
            holder.titleText.setTag(R.id.text_timeline_title, info.title);
        }
        holder.titleText.setOnClickListener(this);
    }

    /**
     * The title is recognised by its view id; every other view is handled by the ImageInfo in its
     * tag, whether it is a grid image, a checkbox or a text row root.
     */
    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.text_timeline_title)
        {
            Object obj = view.getTag();
            if (obj != null && obj instanceof String)
            {
                String dirpath = (String) obj;
                if (StringUtils.isNotEmpty(dirpath))
                {
                    if (listenerRef != null && listenerRef.get() != null)
                    {
                        String title = "";
                        obj = view.getTag(R.id.text_timeline_title);
                        if (obj != null && obj instanceof String)
                        {
                            title = (String) obj;
                        }
                        ((ItemListener) listenerRef.get()).onTitleClick(dirpath, title);
                    }
                }
            }
        } else
        {
            // A view whose tag is not an ImageInfo is ignored.
            Object obj = view.getTag();
            if (obj != null && obj instanceof ImageInfo)
            {
                ImageInfo info = (ImageInfo) obj;
                if (view instanceof CheckBox)
                {
                    // A CheckBox has already toggled itself before onClick runs, so its new state
                    // is copied into checked. Checking any box starts selection mode.
                    CheckBox chk = (CheckBox) view;
                    info.checked = chk.isChecked();

                    if (controllerRef != null && controllerRef.get() != null)
                    {
                        SelectionController controller = (SelectionController) controllerRef.get();
                        if (controller.isSelecting() == false)
                        {
                            controller.startSelection();
                        }
                        controller.refresh();
                    }
                } else
                {
                    // During selection a tap toggles the entry instead of opening it and returns
                    // before the listener is reached; outside selection, or once the controller is
                    // collected, it falls through to onFileClick.
                    if (controllerRef != null && controllerRef.get() != null)
                    {
                        SelectionController controller = (SelectionController) controllerRef.get();
                        if (controller != null && controller.isSelecting())
                        {
                            info.checked = !info.checked;
                            // listPosition was set to the group's index in groups during binding,
                            // so only that row is redrawn; a negative value falls back to a full
                            // refresh.
                            if (info.listPosition >= 0)
                            {
                                notifyItemChanged(info.listPosition);
                            } else
                            {
                                notifyDataSetChanged();
                            }
                            controller.refresh();
                            return;
                        }
                    }

                    // The file's existence is checked at tap time, so a file removed since binding
                    // is not passed on.
                    if (listenerRef != null && listenerRef.get() != null)
                    {
                        if (info.file != null && info.file.exists())
                        {
                            ((ItemListener) listenerRef.get()).onFileClick(info.file);
                        }
                    }
                }
            }
        }
    }

    /**
     * The position tag under thumbImageUniversalLoader records the key built by the caller, so the
     * slot carries the key of the entry it was last bound to.
     */
    private void loadThumbnail(ImageView imageView, ImageInfo info, int position) {
        imageView.setTag(R.id.thumbImageUniversalLoader, position);
        // The icon is set first, so a slot whose type loads no image, or whose load has not
        // finished, still shows the icon.
        thumbHelper.showIcon(imageView, info.fileType);
        int type = (info.fileType & 0xf0);
        if (type == 0x10) {
            // 21 타입과 1MB 넘는 16 타입은 아이콘으로 보이기
            if (info.fileType != 21 && (info.fileType != 16 || info.file.length() <= 1024 * 1024)) {
                Uri uri = Uri.fromFile(info.file);
                imageLoader.displayImage(uri.toString(), imageView, imageOptions, null);
            }
        } else if (type == 0x30) {
            Uri uri = Uri.fromFile(info.file);
            imageLoader.displayImage(uri.toString(), imageView, videoOptions, null);
        } else if (type == 0x40) {
            // With null fileOptions the icon set above stays in place.
            if (fileOptions != null) {
                Uri uri = Uri.fromFile(info.file);
                imageLoader.displayImage(uri.toString(), imageView, fileOptions, null);
            }
        } else if (info.fileType == 35) {
            // 패키지 아이콘은 PackageManager로 읽기
            imageLoader.displayImage(Uri.fromFile(new File(info.path)).toString(), imageView, imageOptions, null);
        }
    }

    @Override
    public int getItemCount() {
        if (showingSkeleton) {
            return hasHeader() ? 4 : 3;
        }
        return hasHeader() ? groups.size() + 1 : groups.size();
    }

    // 전체 파일 개수 반환
    public int getTotalItemCount() {
        // Counts entries across all groups, not rows; a group with a null or empty items list adds
        // nothing.
        int count = 0;
        for (FileSizeItem item : (ArrayList<FileSizeItem>) groups) {
            if (item.items != null && item.items.size() > 0) {
                count += item.items.size();
            }
        }
        return count;
    }

    // 선택된 개수 반환
    public int getSelectedCount() {
        // Walks every entry of every group, including the fifth and later entries that rows do not
        // show.
        int count = 0;
        for (FileSizeItem item : (ArrayList<FileSizeItem>) groups) {
            if (item.items != null && item.items.size() > 0) {
                for (ImageInfo info : (List<ImageInfo>) item.items) {
                    if (info.checked) count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns the ImageInfo objects themselves, in group order and then entry order, so changing
     * checked on a returned entry changes the adapter's state.
     */
    public ArrayList getSelectedItems() {
        ArrayList selected = new ArrayList();
        for (FileSizeItem item : (ArrayList<FileSizeItem>) groups) { // 전체 그룹 탐색
            if (item.items != null && item.items.size() > 0) {
                for (ImageInfo info : (List<ImageInfo>) item.items) {
                    if (info.checked) {
                        selected.add(info);
                    }
                }
            }
        }
        return selected;
    }
    
    /**
     * Every mapping between adapter positions and groups indexes depends on this, so headerView
     * must not change without a full refresh.
     */
    public boolean hasHeader() {
        return headerView != null;
    }

    /**
     * Marks every entry and redraws all rows, but does not call the controller; starting selection
     * mode is up to the caller.
     */
    public void selectAll() {
        for (FileSizeItem item : (ArrayList<FileSizeItem>) groups) {
            if (item.items != null && item.items.size() > 0) {
                for (ImageInfo info : (List<ImageInfo>) item.items) {
                    info.checked = true;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Clears every checked flag and redraws all rows, without ending selection mode on the
     * controller.
     */
    public void deselectAll() {
        for (FileSizeItem item : (ArrayList<FileSizeItem>) groups) {
            if (item.items != null && item.items.size() > 0) {
                for (ImageInfo info : (List<ImageInfo>) item.items) {
                    info.checked = false;
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean onLongClick(View view) {
        Object obj = view.getTag();
        if (obj != null && obj instanceof ImageInfo) {
            ImageInfo info = (ImageInfo) obj;
            info.checked = !info.checked;
            SelectionController controller = (SelectionController) controllerRef.get();
            if (controller != null) {
                if (!controller.isSelecting()) {
                    controller.startSelection();
                }
                notifyDataSetChanged();
                controller.refresh();
            }
            return true;
        }
        return false;
    }


    /**
     * Clears skeleton mode and replaces the contents of groups with the given list; a null or
     * empty list leaves no groups, and then only the header, if any, is shown.
     */
    public void setGroups(List list)
    {
        showingSkeleton = false;

        groups.clear();

        if (list != null && list.size() > 0)
        {
            groups.addAll(list);
        }

        notifyDataSetChanged();
    }

    /**
     * Emptying groups means the count and selection methods return zero or an empty list until
     * setGroups is called again.
     */
    public void showSkeleton()
    {
        showingSkeleton = true;
        groups.clear();
        notifyDataSetChanged();
    }

    /**
     * Listeners are set again on each visible slot at bind time; a hidden slot keeps whatever
     * listeners and tags it had but is INVISIBLE, so it cannot be tapped.
     */
    private void setupThumbSlot(Context ctx, ViewGroup layout, ImageView iv, CheckBox chk, boolean visible){

        if (visible) {
            layout.setVisibility(View.VISIBLE);
            iv.setOnClickListener(this);
            chk.setOnClickListener(this);
            iv.setOnLongClickListener(this);
            ViewUtil.setSelectableForeground(iv, ctx);
        } else {
            layout.setVisibility(View.INVISIBLE);
        }
    }
}
