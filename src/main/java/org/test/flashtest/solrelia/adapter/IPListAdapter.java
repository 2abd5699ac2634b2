/*
 * Fills a list view with discovered network hosts, one row per host showing its IP address, MAC
 * address, device name and vendor. The owner hands a new batch to replaceHosts, which takes the
 * items over into the adapter's own list and tells the view to redraw. getView then builds or
 * reuses a row and fills it from the host at that position. Marked hosts are shown in italics, in
 * the last segment of the address and in the device name.
 */
package org.test.flashtest.solrelia.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import scaninfo.HostInfo;

import org.dalvero.zipperplus.R;

/**
 * Row ids are plain positions, so an id names a slot in the current list, not a particular host.
 */
public class IPListAdapter extends BaseAdapter
{    
    private LayoutInflater inflater = null;
    private Context context;
    /**
     * Raw list of hosts; getView casts each element to HostInfo, so only HostInfo objects may be
     * put in it.
     */
    @SuppressWarnings("rawtypes")
    private ArrayList hosts;
    
    @SuppressWarnings("rawtypes")
    public IPListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        hosts = new ArrayList();
    }
    
    /**
     * Copies every element of the given list into the adapter, then empties the caller's list, so
     * the caller must not rely on its contents afterwards. A null list makes addAll throw before
     * anything is notified.
     */
    @SuppressWarnings("unchecked")
    public void replaceHosts(ArrayList list) {
        hosts.clear();
        hosts.addAll(list);
        list.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return hosts.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions outside 0 to size-1 give null instead of an exception, and getView treats null
        // as "leave the row unfilled".
        if (position >= 0 && position < hosts.size()) {
            return hosts.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IpViewHolder holder = null;
        // A null convertView means the list has no row to recycle, so a new one is inflated and
        // its child views are looked up once and kept in the holder.
        if (convertView == null) {
            holder = new IpViewHolder();
            convertView = inflater.inflate(R.layout.ipscan_iplist_ip_list, null);

            holder.ipAddrView = (TextView) convertView.findViewById(R.id.ip_addr);
            holder.macAddrView = (TextView) convertView.findViewById(R.id.mac_addr);
            holder.deviceNameView = (TextView) convertView.findViewById(R.id.device_name);
            holder.vendorView = (TextView) convertView.findViewById(R.id.vendor);
            // The holder stored as the tag lets a recycled row skip the findViewById calls on
            // later passes.
            convertView.setTag(holder);
        } else {
            holder = (IpViewHolder) convertView.getTag();
        }
        HostInfo host = (HostInfo) getItem(position);
        // The host can only be null for an out-of-range position, and then the row keeps whatever
        // text it showed before.
        if (host != null) {
            // Colour the last part of the address, from the final dot on
            SpannableString span = new SpannableString(host.getIpAddress());
            int ipLastDotIndex = host.getIpAddress().lastIndexOf('.');
            if (ipLastDotIndex > 0) {
                span.setSpan(new ForegroundColorSpan(0xFF007EB5), ipLastDotIndex, 
                        host.getIpAddress().length(), 0);
                if (host.isMarked()) {
                    span.setSpan(new StyleSpan(Typeface.ITALIC), ipLastDotIndex, 
                            host.getIpAddress().length(), 0);
                }
            }
          
            holder.ipAddrView.setText(span);
            holder.macAddrView.setText(host.getMacAddress());
            
            holder.vendorView.setText(host.getVendor());
            SpannableString deviceNameSpan = new SpannableString(host.getDeviceName());
            
            // For a marked host the italic span covers the whole device name, from 0 to its
            // length.
            if (host.isMarked()) {
                deviceNameSpan.setSpan(new StyleSpan(Typeface.ITALIC), 0, 
                        host.getDeviceName().length(), 0);
            }
            holder.deviceNameView.setText(deviceNameSpan);
        }
        return convertView;
    }

    class IpViewHolder {
        TextView ipAddrView;
        TextView macAddrView;
        TextView deviceNameView;
        TextView vendorView;
    }
}
