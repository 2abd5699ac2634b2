package editor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.dalvero.zipperplus.R;

import editor.filter.ImageFilter;
import editor.thumbnail.ThumbnailItem;

/**
 * The filter strip: one preview and name per filter; a tap selects it and tells the listener.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ThumbnailHolder> {

    public interface FilterListener {
        void onFilterSelected(ImageFilter filter);
    }

    private final LayoutInflater inflater;
    private final List<ThumbnailItem> items;
    private final FilterListener listener;
    private int selected = 0;

    public FilterAdapter(Context context, List<ThumbnailItem> items, FilterListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
    }

    public void resetSelection() {
        selected = 0;
        notifyDataSetChanged();
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ThumbnailHolder(inflater.inflate(R.layout.ph_ed_filter_thumbnail_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ThumbnailHolder holder, int position) {
        ThumbnailItem item = items.get(position);
        holder.thumbnail.setImageBitmap(item.image);
        holder.name.setText(item.name);
        holder.name.setTextColor(position == selected ? Color.rgb(0xFF, 0xC1, 0x07) : Color.WHITE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                selected = position;
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onFilterSelected(items.get(position).imageFilter);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ThumbnailHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView name;

        ThumbnailHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnailIv);
            name = (TextView) view.findViewById(R.id.filterNameTv);
        }
    }
}
