/*
 * Adapts a list of PackageInfo entries to list rows that show each app's label, the APK's
 * modification date and its icon. Rows are recycled through a ViewHolder stored under a dedicated
 * tag id. The plain tag of the row and of its overflow button carries the PackageInfo, so the
 * shared click listener can tell which package was tapped. Icons are loaded asynchronously by the
 * image loader from a file URI that points to the package's APK, with in-memory caching enabled.
 */
package org.dalvero.appperm.view;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.bitmapcache.ViewerSettings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import org.dalvero.zipperplus.R;

public class PackageListAdapter extends BaseAdapter {

    private List<PackageInfo> items = new ArrayList<>();
    private ImageLoader iconLoader = ImageLoader.getInstance();
    private LayoutInflater inflater;
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
    private PackageManager packageManager;
    private DisplayImageOptions options;
    private View.OnClickListener itemClickListener;

    public PackageListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        packageManager = context.getPackageManager();
        options = new DisplayImageOptions.Builder().cacheInMemory(true).build();
    }

    /**
     * Returns the live backing list, not a copy, so changes made through it show up in the
     * adapter.
     */
    public List<PackageInfo> getItems() {
        return items;
    }

    public void setItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Copies the given entries into the existing list. It does not notify observers itself, so the
     * list view redraws only after notifyDataSetChanged is called.
     */
    public void replaceItems(List<PackageInfo> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay stable across replaceItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PackageInfo item = items.get(position);
        File apkFile = new File(item.applicationInfo.sourceDir);
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.appperm_item_package, null);
            viewHolder = new ViewHolder();
            viewHolder.overflowButton = convertView.findViewById(R.id.layout_overflow);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.image_icon);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.text_name);
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.text_date);
            // The holder is stored under a keyed tag so that the unkeyed tag stays free for the
            // PackageInfo set below.
            convertView.setTag(R.id.package_list_adapter_view_id, viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag(R.id.package_list_adapter_view_id);
        }
        convertView.setTag(item);

        // The listener and tag are set again on every bind, because a recycled row would otherwise
        // still point at its previous package.
        viewHolder.overflowButton.setOnClickListener(itemClickListener);
        viewHolder.overflowButton.setTag(item);

        viewHolder.nameView.setText(item.applicationInfo.loadLabel(packageManager));
        // Shows the APK file's last-modified time in the shared ViewerSettings format; a missing
        // file yields time zero.
        viewHolder.dateView.setText(ViewerSettings.dateFormat.format(new Date(apkFile.lastModified())));
        Uri iconURI = Uri.fromFile(apkFile);

        iconLoader.displayImage(iconURI.toString(), viewHolder.iconView, options, null);

        return convertView;
    }

    class ViewHolder {
        View overflowButton;
        ImageView iconView;
        TextView nameView;
        TextView dateView;
    }
}
