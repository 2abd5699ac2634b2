package viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one cell of the browser's grid.
 */
public class GridViewHolder {
    public View itemView;
    public ImageView iconView;
    public TextView nameView;
    public ImageView checkView;
    public ImageView newMarkView;
}
