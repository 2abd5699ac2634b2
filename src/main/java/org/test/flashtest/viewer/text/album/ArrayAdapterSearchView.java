/*
 * Turns a SearchView into one whose suggestions come from a ListAdapter that is also Filterable,
 * attached to the view's inner auto-complete text field. Each constructor looks that field up
 * once, and the setters pass the adapter, click listener, text and selection straight to it.
 * setSuggestionsAdapter is overridden to do nothing, so cursor-based suggestions never reach the
 * view.
 */
package org.test.flashtest.viewer.text.album;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ListAdapter;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;

import org.dalvero.zipperplus.R;

public class ArrayAdapterSearchView extends SearchView {
	
	private SearchAutoComplete searchText;

	public ArrayAdapterSearchView(Context context) {
		super(context);
		initView();
	}

	public ArrayAdapterSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	/**
	 * Both constructors call this right after super, so searchText is set before any setter uses
	 * it; it also clears whatever adapter and item-click listener the field held.
	 */
	public void initView() {
		searchText = (SearchAutoComplete) findViewById(R.id.search_src_text);
		setAdapter(null);
		setOnItemClickListener(null);
	}

	public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
		searchText.setAdapter(adapter);
	}

	public void setCaretPosition(int start, int end) {
		searchText.setSelection(start, end);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		searchText.setOnItemClickListener(listener);
	}

	public void setText(String text) {
		searchText.setText(text);
	}
	
	@Override
	public void setSuggestionsAdapter(CursorAdapter adapter) {
		// cursor suggestions are ignored; suggestions come from the list adapter set via setAdapter
	}
	
	

}
