/*
 * Renders a fixed list of RGB integers as circular swatches in a grid, and marks the swatch that
 * matches the selected color with a check image. The dialog sets the selection and the
 * transparency before the grid is shown. setTransparent triggers a redraw, and getView then ORs an
 * alpha byte of 0x80 or 0xFF onto each list entry. The selected color is stored without alpha so
 * it compares directly with the alpha-less list entries.
 */
package org.test.flashtest.pref.colorpicker.material;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.ui2.CircleDrawable;

import java.util.List;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.ThemeUtils;

class ColorGridAdapter extends BaseAdapter {

    private Context context;
    private List colors;
    private int selectedColor;
    private boolean transparent = true;
    private boolean darkTheme = false;

    public ColorGridAdapter(Context context, List colors) {
        this.context = context;
        this.colors = colors;
        darkTheme = ThemeUtils.isLightTheme(context);
    }

    public void setSelectedColor(int color) {
        // Eight hex digits means the alpha byte is at least 0x10, so it is masked off: 0xFF2196F3
        // becomes 0x2196F3 and matches that list entry. An alpha below 0x10 gives fewer digits,
        // and the value is kept as is.
        this.selectedColor = Integer.toHexString(color).length() == 8 ? color & 0x00FFFFFF : color;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return colors.size();
    }

    @Override
    public Object getItem(int position) {
        if (position < 0 || position >= colors.size()) return null;
        return colors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("unchecked")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.material_colors_image_layout, null);
            holder = new ViewHolder();
            holder.colorView = (ImageView) convertView.findViewById(R.id.img_1);
            holder.doneView = (ImageView) convertView.findViewById(R.id.img_2);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        int color = ((int) colors.get(position));
        int colorWithBlend = 0;
        if (transparent) {
            // List entries carry no alpha bits, so the OR sets alpha exactly: 0x2196F3 becomes
            // 0x802196F3 here, or 0xFF2196F3 in the opaque branch.
            colorWithBlend = (0x80 << 24) | color;
        } else {
            colorWithBlend = 0xFF000000 | color;
        }
        
        if (darkTheme) {
        	holder.colorView.setBackgroundDrawable(new CircleDrawable(colorWithBlend, 0xFF000000));
		} else {
			holder.colorView.setBackgroundDrawable(new CircleDrawable(colorWithBlend, 0x0));
		}

        if (selectedColor == (int) colors.get(position)) {
            holder.doneView.setImageResource(R.drawable.material_color_dialog_done_white);
        } else {
            holder.doneView.setImageDrawable(null);
        }

        return convertView;
    }

    static class ViewHolder {
        ImageView colorView;
        ImageView doneView;
    }
}
