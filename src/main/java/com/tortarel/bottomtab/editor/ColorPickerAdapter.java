/*
 * Backs a row of color swatches in a RecyclerView from a list of Integer color values. Each row
 * shows its color, and a gray border is shown only on rows whose value equals selectedColor. A tap
 * makes the tapped color the selection, rebinds every row and then calls the registered listener.
 * Because the selection is matched by value rather than by position, duplicate colors in the list
 * would all show the border.
 */
package com.tortarel.bottomtab.editor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.emoji.StrokeRectDrawable;
import org.dalvero.zipperplus.R;

public class ColorPickerAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;
    private List colors;
    private int selectedColor;
    /**
     * Size handed to StrokeRectDrawable for the border; it is set once, in the constructor, from
     * 40 dp.
     */
    private int itemSize;

    private void initItemSize(final Context cxt) {
        itemSize = (int) org.test.flashtest.util.DensityUtil.dpToPx(cxt, 40.0f);
    }

    /**
     * Delegates to the two-argument constructor with the twelve default colors. The inflater
     * assignment that follows repeats what that constructor already did.
     */
    ColorPickerAdapter(final Context contxt) {
        this(contxt, defaultColors(contxt));
        inflater = LayoutInflater.from(contxt);
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int i) {
        bindColorViewHolder((ColorViewHolder) viewholder, i);
    }

    /**
     * Holders are recycled, so both the background and the border visibility must be set on every
     * bind. Without the GONE branch, a reused holder would keep the border from the position it
     * showed before.
     */
    public void bindColorViewHolder(ColorViewHolder colorviewholder, int i) {
        colorviewholder.colorView.setBackgroundColor(((Integer) colors.get(i)).intValue());
        if (((Integer) colors.get(i)).intValue() == selectedColor) {
            colorviewholder.borderView.setVisibility(View.VISIBLE);
            return;
        } else {
            colorviewholder.borderView.setVisibility(View.GONE);
            return;
        }
    }

    /**
     * Each call resolves the twelve color resources again through the given context and returns a
     * new list. The order of the adds is the order of the swatches on screen.
     */
    public static List defaultColors(Context context) {
        final ArrayList arraylist = new ArrayList();
        arraylist.add(Integer.valueOf(ContextCompat.getColor(context, R.color.blue_color_picker)));
        arraylist.add(Integer.valueOf(ContextCompat.getColor(context, R.color.brown_color_picker)));
        arraylist.add(Integer.valueOf(ContextCompat.getColor(context, R.color.green_color_picker)));
        arraylist.add(Integer.valueOf(ContextCompat.getColor(context, R.color.orange_color_picker)));
        arraylist.add(Integer.valueOf(ContextCompat.getColor(context, R.color.red_color_picker)));
        arraylist.add(Integer.valueOf(ContextCompat.getColor(context, R.color.black)));
        arraylist.add(Integer.valueOf(ContextCompat.getColor(context, R.color.red_orange_color_picker)));
        arraylist.add(Integer.valueOf(ContextCompat.getColor(context, R.color.sky_blue_color_picker)));
        arraylist.add(Integer.valueOf(ContextCompat.getColor(context, R.color.violet_color_picker)));
        arraylist.add(Integer.valueOf(ContextCompat.getColor(context, R.color.white)));
        arraylist.add(Integer.valueOf(ContextCompat.getColor(context, R.color.yellow_color_picker)));
        arraylist.add(Integer.valueOf(ContextCompat.getColor(context, R.color.yellow_green_color_picker)));
        return arraylist;
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup viewgroup, int i) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        final View colorPickerRootView = inflater.inflate(R.layout.ph_ed_color_picker_item_list, viewgroup, false);
        return new ColorViewHolder(colorPickerRootView);
    }

    class ColorViewHolder extends RecyclerView.ViewHolder {

        View colorView;

        View borderView;

        public ColorViewHolder(View view) {
            super(view);
            colorView = view.findViewById(R.id.color_picker_view);
            borderView = view.findViewById(R.id.border_view);
            ViewCompat.setBackground(borderView, new StrokeRectDrawable(Color.LTGRAY, itemSize));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, a tap changes nothing, not even the selection or the
                    // border.
                    if (colorListener != null) {
						int position = getAdapterPosition();
						// NO_POSITION means the holder is no longer tied to an adapter item, and
						// colors.get(-1) would throw.
						if (position == RecyclerView.NO_POSITION) {
							return;
						}
						int colorCode = ((Integer) colors.get(position)).intValue();
						selectedColor=colorCode;
						// Rebinding every row hides the old border and shows the new one in a
						// single pass.
						notifyDataSetChanged();
                        colorListener.onColorSelected(colorCode);
                    }
                }
            });
        }
    }


    /**
     * The list is kept by reference, so later changes to it show up in getItemCount and binding.
     */
    ColorPickerAdapter(final Context context, final List colors) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.colors = colors;
        this.initItemSize(context);
    }
    private OnColorSelectedListener colorListener;

    public static interface OnColorSelectedListener {
        public abstract void onColorSelected(int i);
    }

    /**
     * Does not notify the adapter, so visible rows only pick up the new value on their next bind.
     * Set it before the first layout, or call notifyDataSetChanged afterwards.
     */
    public void setSelectedColor(int color) {
        this.selectedColor = color;
    }


    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        colorListener = listener;
    }

}
