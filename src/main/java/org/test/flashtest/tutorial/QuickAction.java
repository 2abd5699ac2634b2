package org.test.flashtest.tutorial;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import drawer.DrawerIconItem;

import org.test.flashtest.util.DensityUtil;

/**
 * A small popup menu of icon items shown under an anchor view. Orientation 0 lays the items out
 * in a row (icon above its title), 1 in a column (icon left of its title).
 */
public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private final Context context;
    private final int orientation;
    private final ArrayList<DrawerIconItem> items = new ArrayList<DrawerIconItem>();
    private final LinearLayout track;
    private PopupWindow window;
    private OnActionItemClickListener itemClickListener;
    private OnDismissListener dismissListener;

    public QuickAction(Context context, int orientation) {
        this.context = context;
        this.orientation = orientation;
        track = new LinearLayout(context);
        track.setOrientation(orientation == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        track.setBackgroundColor(0xF0303030);
        int pad = (int) DensityUtil.dpToPx(context, 4);
        track.setPadding(pad, pad, pad, pad);
    }

    public void addActionItem(DrawerIconItem item) {
        final int pos = items.size();
        items.add(item);

        TextView view = new TextView(context);
        view.setText(item.getTitle());
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int pad = (int) DensityUtil.dpToPx(context, 8);
        view.setPadding(pad, pad, pad, pad);
        view.setCompoundDrawablePadding(pad);
        Drawable icon = item.getIcon();
        if (orientation == 0) {
            view.setGravity(Gravity.CENTER);
            view.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        } else {
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
        view.setEnabled(item.isEnabled());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(QuickAction.this, pos, items.get(pos).getActionId());
                }
            }
        });
        track.addView(view, new LinearLayout.LayoutParams(
                orientation == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public DrawerIconItem getActionItem(int pos) {
        return items.get(pos);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    public void show(View anchor) {
        if (window == null) {
            ViewGroup scroller = orientation == 0 ? new HorizontalScrollView(context) : new ScrollView(context);
            scroller.addView(track);
            window = new PopupWindow(scroller, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setOutsideTouchable(true);
            window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (dismissListener != null) {
                        dismissListener.onDismiss();
                    }
                }
            });
        }
        if (!window.isShowing()) {
            window.showAsDropDown(anchor);
        }
    }

    public void dismiss() {
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
    }

    /** Closes the menu and drops its items; the object is not shown again. */
    public void release() {
        dismiss();
        items.clear();
        track.removeAllViews();
        itemClickListener = null;
        dismissListener = null;
    }
}
