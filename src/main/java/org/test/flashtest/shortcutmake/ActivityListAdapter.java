/*
 * Backs a two-level expandable list in which each group row shows an AppEntry and its child rows
 * show ActivityEntry items. Data comes in through setData, which replaces both the group list and
 * the child map keyed by position, or through setChildren, which fills one group's children. Both
 * copy the caller's collections, ask the list to redraw, then empty the caller's collections. Row
 * views are reused through a holder kept in the view tag, and a group row is tinted when its
 * position is in the Vector shared with the caller.
 */
package org.test.flashtest.shortcutmake;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import appinfo.ActivityEntry;
import appinfo.AppEntry;

import app.bitmapcache.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.CustomBaseExpandableListAdapter;

/**
 * App 목록 Adapter
 */
public class ActivityListAdapter extends CustomBaseExpandableListAdapter {
    private Context context;
    private LayoutInflater inflater = null;
    /**
     * Group items in display order; an item's index is the group position used as the key in
     * childrenByGroup.
     */
    private ArrayList groups;
    /**
     * Maps an Integer group position to the List of that group's children; a group with no entry
     * has zero children.
     */
    private HashMap childrenByGroup;
    /**
     * Same Vector instance the caller passed in, so selection changes made outside show on the
     * next redraw; it is tested with Integer positions.
     */
    private Vector selectedGroups;
    private int highlightColor = Constants.selectionColor;

    public ActivityListAdapter(Context context, Vector selectedItems) {
        this.context = context;
        this.selectedGroups = selectedItems;

        groups = new ArrayList();
        childrenByGroup = new HashMap();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Stores a copy because the caller's list is cleared right after the notify, and the copy
     * keeps the shown data intact. Calling again for the same position replaces that group's
     * children.
     */
    public void setChildren(int parentPosition, List children) {
        childrenByGroup.put(parentPosition, new ArrayList(children));
        notifyDataSetChanged();
        children.clear();
    }

    /**
     * Clears both stores before adding the new content, so no stale group or child survives. The
     * caller's collections are emptied only after the adapter has copied them.
     */
    public void setData(ArrayList newGroups, HashMap newChildren) {
        groups.clear();
        childrenByGroup.clear();
        groups.addAll(newGroups);
        childrenByGroup.putAll(newChildren);
        notifyDataSetChanged();
        newGroups.clear();
        newChildren.clear();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null instead of throwing when the group position is past the current groups or
        // the child index is past that group's list, e.g. child 3 of a group holding 3 items.
        if (groupPosition < groups.size()) {
            List listChild = (List) childrenByGroup.get(groupPosition);
            if (listChild != null && listChild.size() > childPosition) {
                return listChild.get(childPosition);
            }
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    class ActivityViewHolder {
        TextView name;
        ImageView icon;
        TextView clsPath;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ActivityViewHolder viewHolder = null;

        // A null convertView means there is no recycled row, so a new one is inflated and its
        // views are looked up once and cached in the tag; a recycled row reuses that holder.
        if (convertView == null) {
            viewHolder = new ActivityViewHolder();
            convertView = inflater.inflate(R.layout.quick_shortcut_make_child, null);
            viewHolder.name = (TextView) convertView.findViewById(R.id.app_name);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.img_app_icon);
            viewHolder.clsPath = (TextView) convertView.findViewById(R.id.app_clspath);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ActivityViewHolder) convertView.getTag();
        }

        ActivityEntry item = (ActivityEntry) getChild(groupPosition, childPosition);
        // getChild can return null for out-of-range positions; the row is then returned showing
        // whatever text and icon it held before.
        if (item != null) {
            viewHolder.name.setText(item.getName());
            viewHolder.icon.setImageBitmap(item.getIcon());
            viewHolder.clsPath.setText(item.getClassPath());
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Unlike getChild, this does not check the group count, so children stored for a position
        // that has no group are still counted.
        List listChild = (List) childrenByGroup.get(groupPosition);
        if (listChild != null) {
            return listChild.size();
        }
        return 0;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (groupPosition < groups.size()) {
            return groups.get(groupPosition);
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ActivityViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ActivityViewHolder();
            convertView = inflater.inflate(R.layout.quick_shortcut_make_grp, parent, false);
            viewHolder.name = (TextView) convertView.findViewById(R.id.app_name);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.img_app_icon);
            viewHolder.clsPath = (TextView) convertView.findViewById(R.id.app_clspath);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ActivityViewHolder) convertView.getTag();
        }

        AppEntry item = (AppEntry) getGroup(groupPosition);
        if (item != null) {
            viewHolder.name.setText(item.getName());
            viewHolder.icon.setImageBitmap(item.getIcon());
            viewHolder.clsPath.setText(item.getClassPath());
        }

        // Rows are recycled and may carry the highlight of their previous position, so an
        // unselected row has its background removed; the null check skips rows that already have
        // none.
        if (selectedGroups.contains(groupPosition)) {
            convertView.setBackgroundColor(highlightColor);
        } else {
            if (convertView.getBackground() != null) {
                convertView.setBackgroundDrawable(null);
            }
        }

        return convertView;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
}
