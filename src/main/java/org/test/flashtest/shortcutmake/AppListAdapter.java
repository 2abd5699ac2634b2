/*
 * Feeds a flat list of AppInfo rows, each showing label, name, class path and icon, and highlights
 * a row when its position is in a Vector shared with the caller. setApps copies the caller's list,
 * empties it and asks the list to redraw. getView reuses rows through a holder kept in the view
 * tag.
 */
package org.test.flashtest.shortcutmake;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import appinfo.AppInfo;

import app.bitmapcache.Constants;

import java.util.ArrayList;
import java.util.Vector;

import org.dalvero.zipperplus.R;

public class AppListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater = null;
    private ArrayList apps;
    /**
     * Shared with the caller; contains is called with an Integer position, so the Vector must hold
     * Integer values for a row to match.
     */
    private Vector selectedItems;
    private int highlightColor = Constants.selectionColor;

    public AppListAdapter(Context context, Vector selectedItems) {
        this.context = context;
        this.selectedItems = selectedItems;
        inflater = LayoutInflater.from(context);
        apps = new ArrayList();
    }

    /**
     * Copies into the adapter's own list before clearing the caller's, so the caller can refill
     * that list without changing what is shown.
     */
    public void setApps(ArrayList data) {
        apps.clear();
        apps.addAll(data);
        data.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        // Checks both ends, so getView gets null rather than an exception for a position outside
        // 0..size-1.
        if (position < 0 || position >= apps.size())
            return null;
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class AppViewHolder {
        TextView label;
        TextView name;
        TextView clsPath;
        ImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new AppViewHolder();
            convertView = inflater.inflate(R.layout.quick_shortcut_make_app, null);
            viewHolder.label = (TextView) convertView.findViewById(R.id.app_label);
            viewHolder.name = (TextView) convertView.findViewById(R.id.app_name);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.img_app_icon);
            viewHolder.clsPath = (TextView) convertView.findViewById(R.id.app_clspath);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AppViewHolder) convertView.getTag();
        }

        AppInfo item = (AppInfo) getItem(position);
        if (item != null) {
            viewHolder.label.setText(item.getLabel());
            viewHolder.name.setText(item.getName());
            viewHolder.clsPath.setText(item.getClassPath());
            viewHolder.icon.setImageBitmap(item.getIcon());
        }

        // Rows are recycled, so an unselected row has any earlier highlight removed; otherwise a
        // view reused from a selected position would stay tinted.
        if (selectedItems.contains(position)) {
            convertView.setBackgroundColor(highlightColor);
        } else {
            if (convertView.getBackground() != null) {
                convertView.setBackgroundDrawable(null);
            }
        }

        return convertView;
    }
}
