/*
 * Wraps an adapter with header and footer view lists and turns any exception, while building a row
 * view or checking whether a row is enabled, into a logged error and a fallback result. When the
 * inner adapter is a BaseAdapter, notifyWrappedChanged refreshes it directly.
 */
package org.test.flashtest.editor.hex.control;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.test.flashtest.util.AppLog;

public class HeaderViewListAdapterEx extends HeaderViewListAdapter {

    private Context context;

    public HeaderViewListAdapterEx(Context ctx, ArrayList headerViewInfos, ArrayList footerViewInfos, ListAdapter adapter) {
        super(headerViewInfos, footerViewInfos, adapter);
        this.context = ctx;
    }

    public void notifyWrappedChanged() {
        if (getWrappedAdapter() != null && getWrappedAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) getWrappedAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            return super.getView(position, convertView, parent);
        } catch (Exception e) {
            AppLog.logThrowable(e);
            // An empty TextView takes the place of the failed row, so the list keeps drawing.
            return new TextView(context);
        }
    }

    @Override
    public boolean isEnabled(int position) {
        boolean b = false;
        try {
            // Positions at or past getCount, and any exception, report the row as disabled.
            if (position < getCount()) {
                b = super.isEnabled(position);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return b;
    }
}
