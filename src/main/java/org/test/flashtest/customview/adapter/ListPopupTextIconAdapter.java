/*
 * Shows a list of PopupItem entries as rows, each with a text label and an optional icon. getView
 * inflates the simple_list_item_1_icon layout only when no recycled row is offered. It keeps the
 * row's text and icon views in an IconViewHolder stored as the view tag, then rebinds them from
 * getItem.
 */
package org.test.flashtest.customview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.dalvero.zipperplus.R;

public class ListPopupTextIconAdapter extends BaseAdapter {
    private Context context;
    /**
     * getView casts every element to PopupItem, so the list must hold only PopupItem instances.
     */
    private List items;

    public ListPopupTextIconAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        // An index at or past the end yields null instead of throwing; getView then leaves the
        // row's current contents as they are.
        if (index < items.size()) {
            return items.get(index);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        ViewGroup retval = null;
        IconViewHolder holder = null;
        // Any recycled convertView must come from this method, because its tag is read back as the
        // IconViewHolder set on first inflation.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            retval = (ViewGroup)inflater.inflate(R.layout.simple_list_item_1_icon, parent, false);
            holder = new IconViewHolder();
            holder.textView = (TextView)retval.findViewById(R.id.text1);
            holder.iconView = (ImageView)retval.findViewById(R.id.icon1);
            retval.setTag(holder);
        } else {
            retval = (ViewGroup)convertView;
            holder = (IconViewHolder)retval.getTag();
        }

        PopupItem item = (PopupItem)getItem(index);
        if (item != null) {
            holder.textView.setText(item.text);
            // Only a positive resource id is shown; zero clears the image so a recycled row does
            // not keep the previous item's icon.
            if (item.iconRes > 0) {
                holder.iconView.setImageResource(item.iconRes);
            } else {
                holder.iconView.setImageBitmap(null);

            }
        }
        return retval;
    }



    public static class IconViewHolder {
        TextView textView;
        ImageView iconView;
    }

    public static class PopupItem{
        public String text;
        public int iconRes;
        public int extraValue;
        public boolean selected;

        public PopupItem(String text, int iconResId) {
            this.text = text;
            this.iconRes = iconResId;
        }

        public PopupItem(String text, int iconResId, int extraValue) {
            this.text = text;
            this.iconRes = iconResId;
            this.extraValue = extraValue;
        }
    }


}
