package holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one row of the browser's list.
 */
public class ViewHolder {
    public View itemView;
    public ImageView iconView;
    public TextView sizeView;
    public TextView nameView;
    public TextView infoView;
    public ImageView checkView;
    public ViewGroup iconLayout;
    public ImageView folderDepthView;
    public ImageView fileDepthView;
    public ImageView newMarkView;
}
