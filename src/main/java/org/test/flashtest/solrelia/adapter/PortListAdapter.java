/*
 * Fills a list view with port-scan results, one row per port showing its number, a description and
 * a mark for connected ports. The owner either empties the list with clearPorts or hands a new
 * batch to replacePorts, and each call triggers a redraw. getView inflates or reuses a row,
 * keeping its child views in a holder stored as the row's tag.
 */
package org.test.flashtest.solrelia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import scaninfo.PortInfo;

import org.dalvero.zipperplus.R;

public class PortListAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private Context context;
    /**
     * Raw list of ports; getView casts each element to PortInfo, so only PortInfo objects may be
     * put in it.
     */
    @SuppressWarnings("rawtypes")
    private ArrayList ports;
    
    @SuppressWarnings("rawtypes")
    public PortListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        ports = new ArrayList();
    }
    
    /**
     * Empties the adapter and redraws, so the view shows no rows.
     */
    public void clearPorts() {
        ports.clear();
        notifyDataSetChanged();
    }
    
    /**
     * Takes over the caller's items: they are copied in and the caller's list is then cleared.
     */
    @SuppressWarnings("unchecked")
    public void replacePorts(ArrayList list) {
        ports.clear();
        ports.addAll(list);
        list.clear();
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return ports.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position returns null, which makes getView leave the row unfilled.
        if (position >= 0 && position < ports.size()) {
            return ports.get(position);
        } else {
            return null;
        }
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PortViewHolder holder = null;
        // rowView ends up as either the newly inflated row or the recycled convertView, and that
        // one view is returned.
        View rowView = null;
        if (convertView == null) {
            holder = new PortViewHolder();
            rowView = inflater.inflate(R.layout.ipscan_portlist_port_list, null);
            holder.portNumView = (TextView) rowView.findViewById(R.id.portNumTv);
            holder.portInfoView = (TextView) rowView.findViewById(R.id.portInfoTv);
            holder.connectMarkView = (ImageView) rowView.findViewById(R.id.connectMarkIv);
            rowView.setTag(holder);
            holder.connectMarkView.setTag(position);
        } else {
            holder = (PortViewHolder) convertView.getTag();
            rowView = convertView;
        }
        PortInfo portInfo = (PortInfo) getItem(position);
        // A null port leaves the recycled row showing its earlier values.
        if(portInfo != null) {
            holder.portNumView.setText(String.valueOf(portInfo.getPortNumber()));
            holder.portInfoView.setText(portInfo.getPortInfo());
            // INVISIBLE hides the mark but keeps its space, so text in rows with and without the
            // mark stays aligned.
            if(portInfo.isConnected()) {
                holder.connectMarkView.setVisibility(View.VISIBLE);
            } else {
                holder.connectMarkView.setVisibility(View.INVISIBLE);
            }
        }
        return rowView;
    }
    
    
    class PortViewHolder {
        TextView portNumView;
        TextView portInfoView;
        ImageView connectMarkView;
    }
}
