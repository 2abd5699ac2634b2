/*
 * Holds file suggestions for an auto-complete field. updateItems fills both the full list
 * (allItems) and the shown list (items). The inner filter rebuilds the shown list from allItems by
 * a case-insensitive substring match on file names. Filtering reads only allItems, and publishing
 * replaces items and notifies the views. Every element must be a TextAlbumActivity.FileItem,
 * because getView and the filter cast each one to it.
 */
package org.test.flashtest.viewer.text.album;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;

public class SearchAutoCompleteAdapter extends BaseAdapter implements Filterable {

	/**
	 * Set by updateItems; the next getCount clears it and sends one more notifyDataSetChanged, so
	 * the views refresh again once they read the new size.
	 */
	private AtomicBoolean dirty = new AtomicBoolean(false);
	private Vector items = new Vector();
	private Vector allItems = new Vector();
	private LayoutInflater inflater = null;
	private SearchFilter filter = new SearchFilter();
	
	public SearchAutoCompleteAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Copies the given list into both the shown and the full lists, so the caller's list is not
	 * kept; any earlier filter result is dropped until the next filter pass.
	 */
	public void updateItems(List items) {
		dirty.set(true);
		this.items.clear();
		this.items.addAll(items);
		allItems.clear();
		allItems.addAll(items);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		if (dirty.get()) {
			dirty.set(false);
			notifyDataSetChanged();
		}
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions outside the shown list yield null rather than throwing; the activity's
		// item-click listener checks for that null.
		if (position >= 0 && position < items.size())
			return items.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// Inflated with no parent, so the row's own layout parameters from the XML are not
			// applied against a container.
			convertView = inflater.inflate(R.layout.search_list_autocomplete, null);
			holder = new ViewHolder();
			holder.label = (TextView) convertView.findViewById(R.id.text1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TextAlbumActivity.FileItem item = (TextAlbumActivity.FileItem) getItem(position);
		holder.label.setText(item.file.getName());
		return convertView;
	}
	
	@Override
	public Filter getFilter() {
		return filter;
	}
	
	private class SearchFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();
			ArrayList filteredItems = new ArrayList();
			// Example: the constraint "Read" becomes "read" and keeps both "readme.txt" and
			// "ThreadNotes.xml", since "threadnotes" contains "read".
			if (constraint != null && constraint.length() > 0) {
				String word = constraint.toString().toLowerCase();
				// filteredItems is a new list for each filter pass.
				filteredItems.clear();
				for (Object obj : allItems) {
					TextAlbumActivity.FileItem item = (TextAlbumActivity.FileItem) obj;
					if (item.file.getName().toLowerCase().contains(word)) {
						filteredItems.add(item);
					}
				}
				
				result.count = filteredItems.size();
				result.values = filteredItems;
			} else {
				// A null or empty constraint restores every item from allItems.
				filteredItems.clear();
				filteredItems.addAll(allItems);
				result.count = filteredItems.size();
				result.values = filteredItems;
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The displayed items are copied out of the result list before it is cleared.
			// Clearing it afterwards therefore leaves the shown suggestions intact.
			items.clear();
			items.addAll((ArrayList) results.values);
			notifyDataSetChanged();
			((ArrayList) results.values).clear();
		}
		
	}

	class ViewHolder {
		TextView label;
	}

}
