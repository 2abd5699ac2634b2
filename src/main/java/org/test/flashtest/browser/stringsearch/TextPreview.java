/*
 * A white ListView with no dividers that shows text lines with matches of a pattern highlighted.
 * TextPreviewAdapter renders each item through StringSearch.highlightMatches using the pattern,
 * colours and size given to setHighlight, which must come before rows are drawn. Every constructor
 * runs configure for the same scrolling and look.
 */
package org.test.flashtest.browser.stringsearch;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.dalvero.zipperplus.R;

@Deprecated
public class TextPreview extends ListView {
	
	static class TextPreviewAdapter extends ArrayAdapter {
		private Pattern pattern;
		private int foregroundColor;
		private int backgroundColor;
		private int textSize;
		
		public TextPreviewAdapter(Context context, int resource, int textViewResourceId, ArrayList items) {
			super(context, resource, textViewResourceId, items);
		}
		
		/**
		 * textSize only reaches newly inflated rows; recycled rows keep the size they were created
		 * with.
		 */
		public void setHighlight(Pattern pattern, int foregroundColor, int backgroundColor, int textSize) {
			this.pattern = pattern;
			this.foregroundColor = foregroundColor;
			this.backgroundColor = backgroundColor;
			this.textSize = textSize;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) convertView;
			if (view == null) {
				view = (TextView)View.inflate(getContext(), R.layout.string_search_textpreview_row, null);
				// Black text matches the white background that configure sets on the list.
				view.setTextColor(Color.BLACK);
				view.setTextSize(textSize);
			}

			CharSequence curEnt = (CharSequence) getItem(position);
			// A null item leaves a recycled row showing its previous text.
			if (curEnt != null) {
				SpannableString ss = StringSearch.highlightMatches(curEnt, pattern, foregroundColor, backgroundColor);
				view.setText(ss);
			}
			return view;
		}

	}
	
	public TextPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		configure(context);
	}

	public TextPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		configure(context);
	}

	public TextPreview(Context context) {
		super(context);
		configure(context);
	}
	
	private void configure(Context context) {
        setSmoothScrollbarEnabled(true);
        setScrollingCacheEnabled(true);
        setFocusable(true);
        setFocusableInTouchMode(true);

    	setFastScrollEnabled(true);
		
		setBackgroundColor(Color.WHITE);
		setCacheColorHint(Color.WHITE);
		
		setDividerHeight(0);
	}
}
