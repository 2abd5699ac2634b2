/*
 * A list view that reports tapped and long-pressed row positions to a GrepCallback set by the
 * caller. GrepAdapter fills each row from a SearchHit, showing the file name with its line number
 * and the line text, which StringSearch.highlightMatches marks using the pattern, flags and
 * context size stored by setSearchParams. Every constructor installs the same listeners.
 */
package org.test.flashtest.browser.stringsearch;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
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

@Deprecated
public class GrepView extends ListView {

  private GrepCallback callback;

  // Constructors
  public GrepView(Context context) {
    super(context);
    setupListeners(context);
  }

  private void setupListeners(Context context) {
    setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without a callback, taps are ignored.
        if (callback != null)
          callback.onEntryClick(position);
      }
    });

    setOnItemLongClickListener(new OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
        if (callback != null) {
          // The callback's return value decides whether the long press is consumed.
          return callback.onEntryLongClick(position);
        }
        // Returning false leaves the long press unhandled.
        return false;
      }
    });
  }


  public void setCallback(GrepCallback callback) {
    this.callback = callback;
  }

  // CONSTRUCTORS
  public GrepView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setupListeners(context);
  }

  public GrepView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupListeners(context);
  }

  // ========================================
  // Nested type: Grep Adapter
  // ========================================

  /**
   * The Grep Adapter
   */
  public static class GrepAdapter extends ArrayAdapter<SearchHit> {

    private Pattern pattern;
    private int searchFlags;
    private int contextSize;
    private int textSize;


    public GrepAdapter(Context context, int resource, int textViewResourceId, ArrayList<SearchHit> listItems) {
      super(context, resource, textViewResourceId, listItems);
    }

    /**
     * This must be called before rows are drawn; textSize is applied only when a row is first
     * inflated, so recycled rows keep the size they were created with.
     */
    public void setSearchParams(Pattern pattern, int searchFlags, int contextSize, int textSize) {
      this.pattern = pattern;
      this.searchFlags = searchFlags;
      this.contextSize = contextSize;
      this.textSize = textSize;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // A recycled row already carries its ViewHolder as its tag, so its views are not looked up
      // again.
      if (convertView != null) {
        holder = (ViewHolder) convertView.getTag();
      } else {
        convertView = View.inflate(getContext(), R.layout.string_search_list_row, null);
        holder = new ViewHolder();
        holder.indexView = (TextView) convertView.findViewById(R.id.indexTv);
        holder.contentView = (TextView) convertView.findViewById(R.id.contentTv);
        holder.indexView.setTextColor(Color.BLACK);
        holder.contentView.setTextColor(Color.BLACK);
        holder.indexView.setTextSize(textSize);
        holder.contentView.setTextSize(textSize);
        convertView.setTag(holder);
      }

      SearchHit dat = getItem(position);

      String idx = dat.file.getName() + "(" + dat.lineNumber + ")";
      holder.indexView.setText(idx);
      holder.contentView.setText(StringSearch.highlightMatches(dat.lineText, pattern, searchFlags, contextSize));
      return convertView;
    }


    /**
     * The views of a list row
     */
    static class ViewHolder {
      TextView indexView;
      TextView contentView;
    }

  }

  public interface GrepCallback {
    boolean onEntryLongClick(int entryIndex);

    void onEntryClick(int entryIndex);
  }

}
