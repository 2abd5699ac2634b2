/*
 * Builds a popup list of text rows with optional icons and shows it above an anchor view. setItems
 * refills the items list in place, and the adapter created lazily on the first showAt reads that
 * same list. A row click passes its position to the stored callback. showAt measures the content,
 * summing list rows through measureListHeight with a cap, and places the window so its bottom edge
 * meets the anchor's top.
 */
package popup;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.callback.ResultCallback;
import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.ViewUtil;

public class ListPopup extends BasePopup {

    private ListView listView;
    private ItemAdapter adapter;
    /**
     * layoutId is inflated once for the whole popup; itemLayoutId is inflated per row and needs a
     * LinearLayout root holding R.id.textview and R.id.iconIv.
     */
    private int layoutId;
    private int itemLayoutId;
    /**
     * A popupWidth of 0 is replaced by 240dp in the constructor; a popupHeight of 0 makes showAt
     * measure the height from the content.
     */
    private int popupWidth;
    private int popupHeight;
    /**
     * This exact list instance is handed to ItemAdapter, so it is cleared and refilled rather than
     * replaced.
     */
    private ArrayList<ListItem> items = new ArrayList<>();
    private ResultCallback listener;

    public ListPopup(Context context, int layoutId, int itemLayoutId) {
        this(context, layoutId, itemLayoutId, 0, 0);
    }

    public ListPopup(Context context, int layoutId, int itemLayoutId, int popupWidth, int popupHeight) {
        super(context);
        this.context = context;
        // BasePopup leaves inflater unset, so it is created here before initView needs it.
        this.inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        this.layoutId = layoutId;
        this.itemLayoutId = itemLayoutId;
        this.popupWidth = popupWidth;
        this.popupHeight = popupHeight;
        if (this.popupWidth == 0) {
            this.popupWidth = (int) DensityUtil.dpToPx(context, 240);
        }
    }

    private void initView(int layoutId) {
        // The layout is inflated without a parent and must contain a ListView with id
        // popup_scrollList.
        this.contentView = inflater.inflate(layoutId, null);
        setContentView(contentView);
        listView = this.contentView.findViewById(R.id.popup_scrollList);
        ViewUtil.setListSelector(listView, context);
        // A failure while building the background is logged, and the popup continues without it.
        try {
            Drawable drawable = ViewUtil.createPopupBackground(context, null);
            int paddingHorizontal = (int) DensityUtil.toPixels(10);
            int paddingVertical = (int) DensityUtil.toPixels(10);
            // The background is inset on the left, right and bottom by toPixels(10), but not at
            // the top.
            InsetDrawable insetDrawable = new InsetDrawable(drawable, paddingHorizontal, 0, paddingHorizontal, paddingVertical);
            contentView.setBackground(insetDrawable);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        adapter = new ItemAdapter(context, this.itemLayoutId, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
    }

    private ViewGroup.LayoutParams createLayoutParams() {
        // The third argument is the view type 0 taken by AbsListView.LayoutParams.
        return new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With a callback, the popup stays open after a click, so closing it is up to the
        // callback; without one, a click only dismisses.
        if (position != -1) {
            if (listener != null) {
                listener.accept(position);
            } else {
                dismiss();
            }
        }
    }

    /**
     * Estimates the list height by measuring every row at exactly viewWidth, stopping as soon as
     * the running total reaches maxHeight.
     */
    private int measureListHeight(ListView listView, int viewWidth, int maxHeight) {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // The total starts from the list's top and bottom padding, which is all that is returned
        // when there is no adapter.
        int height = listView.getListPaddingTop() + listView.getListPaddingBottom();
        listView.getListPaddingLeft();
        listView.getListPaddingRight();
        int dividerHeight = listView.getDividerHeight();
        Drawable divider = listView.getDivider();
        Adapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return height;
        } else {
            int totalHeight = height;
            // Dividers count only when they have both a positive height and a drawable.
            if (dividerHeight <= 0 || divider == null) {
                dividerHeight = 0;
            }
            int count = listAdapter.getCount();
            int prevViewType = 0;
            View itemView = null;
            for (int i = 0; i < count; i++) {
                int itemViewType = listAdapter.getItemViewType(i);
                // A row view is reused as convertView only while the view type stays the same; a
                // change passes null so the adapter builds a fresh view.
                if (itemViewType != prevViewType) {
                    itemView = null;
                    prevViewType = itemViewType;
                }
                itemView = listAdapter.getView(i, itemView, listView);
                ViewGroup.LayoutParams layoutParam = itemView.getLayoutParams();
                // Rows without layout params get MATCH_PARENT by WRAP_CONTENT, so their height can
                // be read below.
                if (layoutParam == null) {
                    layoutParam = createLayoutParams();
                    itemView.setLayoutParams(layoutParam);
                }
                int lpHeight = layoutParam.height;
                // A positive fixed row height is measured exactly; WRAP_CONTENT and MATCH_PARENT
                // are negative and measure unspecified.
                if (lpHeight > 0) {
                    heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
                } else {
                    heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                }
                itemView.measure(widthMeasureSpec, heightMeasureSpec);
                itemView.forceLayout();
                // Dividers go only between rows, so with padding 8+8, three 48px rows and a 1px
                // divider the total is 16+48+1+48+1+48 = 162.
                if (i > 0) {
                    totalHeight += dividerHeight;
                }
                totalHeight += itemView.getMeasuredHeight();

                // For example, with maxHeight 400 and a running total of 410 after a row, 400 is
                // returned without measuring the rest.
                if (totalHeight >= maxHeight) {
                    return maxHeight;
                }
            }
            return totalHeight;
        }
    }

    /**
     * Icons are matched to texts by index, and a missing or short icon array gives 0, meaning no
     * icon; the listener is always replaced, and null makes clicks dismiss. Returns this for
     * chaining.
     */
    public ListPopup setItems(String[] items, int[] iconsResId, ResultCallback listener) {
        this.items.clear();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                String item = items[i];
                int iconId = 0;
                if (iconsResId != null && i < iconsResId.length) {
                    iconId = iconsResId[i];
                }
                ListItem li = new ListItem(item, iconId);
                this.items.add(li);
            }
        }
        this.listener = listener;
        return this;
    }

    static class ListItem {
        String text;
        int iconResId;

        public ListItem(String text, int iconResId) {
            this.text = text;
            this.iconResId = iconResId;
        }
    }

    static class ItemViewHolder {
        TextView textView;
        ImageView iconView;
    }


    /**
     * Adapts ListItem entries to rows using the ViewHolder pattern; getItem returns null for
     * out-of-range positions.
     */
    static class ItemAdapter extends BaseAdapter {
        Context context;
        int layoutId;
        ArrayList items;

        public ItemAdapter(Context context, int layoutId, ArrayList items) {
            this.context = context;
            this.layoutId = layoutId;
            this.items = items;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            } else {
                return null;
            }
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ItemViewHolder viewHolder = null;
            if (convertView == null) {
                // inflate new layout and setup ViewHolder
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The cast requires the row layout's root to be a LinearLayout.
                view = (LinearLayout) inflater.inflate(layoutId, parent, false);
                viewHolder = new ItemViewHolder();
                viewHolder.textView = (TextView) view.findViewById(R.id.textview);
                viewHolder.iconView = (ImageView) view.findViewById(R.id.iconIv);
                view.setTag(viewHolder);
            } else {
                // view already defined, retrieve view holder
                view = (LinearLayout) convertView;
                viewHolder = (ItemViewHolder) view.getTag();
            }
            ListItem mi = (ListItem) getItem(position);
            // mi is null only for an out-of-range position, in which case the view is returned
            // without being updated.
            if (mi != null) {
                viewHolder.textView.setText(mi.text);
                // An id of 0 or less hides the icon and clears its image, so a recycled row never
                // shows a previous row's icon.
                if (mi.iconResId > 0) {
                    viewHolder.iconView.setVisibility(View.VISIBLE);
                    viewHolder.iconView.setImageResource(mi.iconResId);
                } else {
                    viewHolder.iconView.setVisibility(View.GONE);
                    viewHolder.iconView.setImageBitmap(null);
                }
            }
            return view;
        }
    }

    /**
     * Shows the popup above the anchor view.
     */
    public void showAsDropDown(View parent) {
        // Uses zero offsets, so the popup sits directly above the anchor.
        showAt(parent, 0, 0);
    }

    public void showAt(View parent, int xOffset, int yOffset) {
        // The view is built on the first call only; later calls reuse it, along with its adapter.
        if (contentView == null) {
            initView(this.layoutId);
        }
        // show(false) sets WRAP_CONTENT, and the explicit sizes below override it when given.
        show(false);
        int[] anchorLocation = new int[2];
        parent.getLocationOnScreen(anchorLocation);
        final Rect anchorRect = new Rect(anchorLocation[0], anchorLocation[1],
                anchorLocation[0] + parent.getWidth(),
                anchorLocation[1] + parent.getHeight());
        int width = 0;
        // A positive popupWidth is applied to the window and used as the exact measure width.
        if (popupWidth > 0) {
            width = popupWidth;
            popupWindow.setWidth(width);
        }
        // Measuring the content first gives non-list children a measured height to add up below.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = 0;
        // A positive popupHeight is used as is; otherwise the height is summed from the content's
        // children.
        if (popupHeight > 0) {
            height = popupHeight;
            popupWindow.setHeight(height);
        } else {
            if (contentView instanceof ViewGroup) {
                try {
                    // Each ListView child is capped separately at toPixels(400).
                    int maxHeight = (int) DensityUtil.toPixels(400);
                    ViewGroup vg = (ViewGroup) contentView;
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        View view = vg.getChildAt(i);
                        if (view instanceof ListView) {
                            ListView lv = (ListView) view;
                            height += measureListHeight(lv, width, maxHeight);
                        } else {
                            height += view.getMeasuredHeight();
                        }
                    }
                    // The content's own top and bottom padding is added after the direct children.
                    height += contentView.getPaddingTop() + contentView.getPaddingBottom();
                } catch (Exception e) {
                    // If summing fails, the content's own measured height is used instead.
                    height = contentView.getMeasuredHeight();
                    AppLog.logThrowable(e);
                }
            } else {
                height = contentView.getMeasuredHeight();
            }
        }
        // For an anchor with left 100 and width 200, posX is 300 - 100 - xOffset, putting the
        // popup's left edge at the anchor's horizontal center; with top 500, height 162 and
        // yOffset 0, posY is 338, so the popup's bottom meets the anchor's top.
        int posX = anchorRect.right - anchorRect.width() / 2 - xOffset;
        int posY = anchorRect.top - height - yOffset;
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, posX, posY);
    }
}
