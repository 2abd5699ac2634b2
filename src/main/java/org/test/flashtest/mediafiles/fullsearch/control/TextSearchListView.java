/*
 * Shows search hits in a list. The list view forwards taps and long presses on rows to one
 * registered callback, passing only the row position. Its nested adapter turns each SearchHit into
 * a row with the file name and line number above the line text, with pattern matches highlighted
 * through StringSearch. The adapter's search parameters are set apart from its data, so they must
 * be in place before rows are bound.
 */
package org.test.flashtest.mediafiles.fullsearch.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import search.SearchHit;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.stringsearch.StringSearch;

public class TextSearchListView extends ListView {
    /**
     * Receives row events. It stays null until setCallback is called, and while it is null, taps
     * are ignored.
     */
    private TextSearchCallback callback;

    public TextSearchListView(Context context) {
        super(context);

        init(context);
    }

    public TextSearchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    public TextSearchListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    /**
     * Every constructor calls this, so the listeners are installed however the view is created,
     * including from layout XML.
     */
    private void init(Context context) {
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (callback != null) callback.onItemClick(position);
            }
        });

        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (callback != null) {
                    return callback.onItemLongClick(position);
                } else {
                    // Without a callback the long press is reported as not handled, so the event
                    // is not consumed.
                    return false;
                }
            }
        });
    }

    public void setCallback(TextSearchCallback callback) {
        this.callback = callback;
    }

    public static interface TextSearchCallback {
        public void onItemClick(int position);

        public boolean onItemLongClick(int position);
    }

    public static class TextResultAdapter extends ArrayAdapter<SearchHit> {
        private Pattern pattern;
        private int highlightSize;
        private int highlightColor;
        private int textSize;

        public TextResultAdapter(Context context, int resource, int textViewResourceId, ArrayList<SearchHit> hitList) {
            super(context, resource, textViewResourceId, hitList);
        }

        /**
         * The pattern, highlight size and colour are read on every bind. textSize is applied only
         * when a row is first inflated, so rows created before a later call keep the old text
         * size.
         */
        public void setSearchParams(Pattern pattern, int highlightSize, int highlightColor, int textSize) {
            this.pattern = pattern;
            this.highlightSize = highlightSize;
            this.highlightColor = highlightColor;
            this.textSize = textSize;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Recycled rows already carry their ViewHolder as the tag, so the findViewById lookups
            // run once per inflated row.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.string_search_list_row, null);
                holder = new ViewHolder();
                holder.indexTextView = (TextView) convertView.findViewById(R.id.indexTv);
                holder.contentTextView = (TextView) convertView.findViewById(R.id.contentTv);
                holder.indexTextView.setTextSize(textSize);
                holder.contentTextView.setTextSize(textSize);
                convertView.setTag(holder);
            }

            SearchHit hit = getItem(position);
            String idx = hit.file.getName() + "(" + hit.lineNumber + ")";
            holder.indexTextView.setText(idx);
            holder.contentTextView.setText(StringSearch.highlightMatches(hit.lineText, pattern, highlightSize, highlightColor));

            return convertView;
        }

        static class ViewHolder {
            TextView indexTextView;
            TextView contentTextView;
        }
    }
}
