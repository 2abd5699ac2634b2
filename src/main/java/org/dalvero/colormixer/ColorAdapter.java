/*
 * Shows a list of CheckedValue colors in a RecyclerView, each row drawing an oval swatch with a
 * gray outline and a #RRGGBB caption. The adapter holds its own list, which setColors replaces
 * wholesale and clearSelection unchecks. View holders read items back through getItem using the
 * position at the moment of binding or clicking. A tap flips that item's checked flag, redraws the
 * row and then passes the item to the single registered ColorClickListener, if there is one.
 */
package org.dalvero.colormixer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.decor.CheckedValue;
import org.dalvero.zipperplus.R;
import org.test.flashtest.util.DensityUtil;

/**
 * 색 어댑터
 */
public class ColorAdapter extends RecyclerView.Adapter {
    /**
     * Backing list owned by the adapter; setColors copies the elements in, so later changes to the
     * caller's list object do not reach it, though the CheckedValue objects themselves are shared.
     */
    private ArrayList<CheckedValue> colors = new ArrayList<>();
    private ColorClickListener listener;
    private Context context;
    private LayoutInflater inflater;

    public ColorAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * item 가져오기
     *
     * @return CheckedValue
     */
    public CheckedValue getItem(int position) {
        // Out-of-range positions give null, including the -1 (RecyclerView.NO_POSITION) that
        // getAdapterPosition can return, so every caller checks for null.
        if (position >= 0 && position < colors.size())
            return colors.get(position);
        return null;
    }

    /**
     * item 바인딩
     */
    public void bindItem(ColorViewHolder holder, int position) {
        CheckedValue item = getItem(position);
        if (item != null)
            holder.bind(item);
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.colormixer_rvitem, viewGroup, false);
        return new ColorViewHolder(context, view);
    }

    /**
     * 컬러 클릭 Listener 설정
     */
    public void setColorClickListener(ColorClickListener l) {
        this.listener = l;
    }

    /**
     * @return count 리턴
     */
    @Override
    public int getItemCount() {
        return colors.size();
    }

    /**
     * 색 설정
     */
    public void setColors(ArrayList<CheckedValue> colors) {
        this.colors.clear();
        this.colors.addAll(colors);
        // Full refresh because the new list may differ in both size and content.
        notifyDataSetChanged();
    }

    /**
     * Binding
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((ColorViewHolder) viewHolder, i);
    }

    /**
     * 선택 항목 전체 해제
     */
    public void clearSelection() {
        // Only the flags change and the items stay in place; the full notify then redraws every
        // row in its unchecked state.
        for (CheckedValue cv : colors) {
            cv.checked = false;
        }
        notifyDataSetChanged();
    }

    public interface ColorClickListener {
        void onColorClick(View view, int position, CheckedValue checkedValue);
    }

    /**
     * Inner rather than static so that onClick can reach the adapter's getItem, listener and
     * notifyItemChanged.
     */
    public class ColorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        int swatchSize;
        int strokeWidth;
        TextView captionView;
        ImageView iconView;

        public ColorViewHolder(Context context, View view) {
            super(view);

            captionView = (TextView) view.findViewById(R.id.captionTv);
            iconView = (ImageView) view.findViewById(R.id.iconIv);

            view.setOnClickListener(this);

            // Swatch size uses the same dimension the activity uses to work out the grid's column
            // count; the stroke is 1dp converted to pixels.
            swatchSize = (int) context.getResources().getDimension(R.dimen.colormixer_item_width);
            strokeWidth = (int) DensityUtil.toPixels(context, 1f);
        }

        public void bind(CheckedValue cv) {
            // Each bind builds a new two-layer drawable: a filled oval in the item's color under a
            // gray ring.
            ShapeDrawable foregroundDrawable = new ShapeDrawable(new OvalShape());
            foregroundDrawable.setIntrinsicHeight(swatchSize);
            foregroundDrawable.setIntrinsicWidth(swatchSize);
            foregroundDrawable.getPaint().setColor(cv.value);

            ShapeDrawable strokeDrawable = new ShapeDrawable(new OvalShape());
            strokeDrawable.getPaint().setStyle(Paint.Style.STROKE);
            strokeDrawable.getPaint().setStrokeWidth(strokeWidth);
            strokeDrawable.getPaint().setColor(Color.GRAY);
            strokeDrawable.setIntrinsicWidth(swatchSize - strokeWidth);
            strokeDrawable.setIntrinsicHeight(swatchSize - strokeWidth);

            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{foregroundDrawable, strokeDrawable});
            int idx = 1 /* stroke */;
            int strokeHalf = strokeWidth / 2;
            // Layer 1 is the ring, inset by half the stroke on every side because a stroke is
            // drawn centred on the outline and would otherwise be half clipped; for example, a 3px
            // stroke gives an inset of 1 after integer division.
            layerDrawable.setLayerInset(idx, strokeHalf, strokeHalf, strokeHalf, strokeHalf);
            iconView.setImageDrawable(layerDrawable);

            // The mask drops the alpha byte so only RGB is printed; for example, 0xff4b0082 is
            // shown as #4B0082.
            String colorCode = String.format("#%06X", (0xFFFFFF & cv.value));
            captionView.setText(colorCode);
        }

        @Override
        public void onClick(View view) {
            // Position is read at click time rather than stored at bind time, so it stays correct
            // after inserts or removals; a -1 makes getItem return null and the click is ignored.
            int position = getAdapterPosition();
            CheckedValue cv = getItem(position);
            if (cv != null) {
                cv.checked = !cv.checked;
                // The listener gets the same item object after its flag has been flipped, so it
                // sees the new checked state.
                notifyItemChanged(position);
                if (listener != null) {
                    listener.onColorClick(view, getAdapterPosition(), cv);
                }
            }
        }
    }
}
