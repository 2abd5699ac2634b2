/*
 * Lists activity items (label and icon) in a ListView, highlighting the filter text in each label
 * and scrolling to the first match. setFilter stores the filter, redraws the rows, stops any
 * running SearchTask and, for a non-empty filter, starts a new one. The task scans items in the
 * background for the first label containing the filter, ignoring case, and on completion scrolls
 * that row to 10 dp below the list top. The filter hides no rows.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask3;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.StringUtils;

public class PickActivityForIntentAdapter extends BaseAdapter {
    
    private final Context context;
    private LayoutInflater inflater;
    /**
     * A raw List. getView and the search cast each element to ActivityPickerDialog.ActivityItem,
     * so any other element type fails there.
     */
    private List items;
    private ListView listView;
    private String filter;
    private SearchTask searchTask;
    
    public PickActivityForIntentAdapter(Context context, ListView listView, List items) {
        this.context = context;
        this.listView = listView;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The old task is stopped first, so a slower earlier search cannot scroll the list after a
     * newer filter is set. A null or empty filter clears the highlighting and starts no search.
     */
    public void setFilter(String filter) {
        this.filter = filter;
        notifyDataSetChanged();
        
        if (searchTask != null) {
            searchTask.stopTask();
        }
        
        if (StringUtils.isNotEmpty(this.filter)) {
            searchTask = new SearchTask();
            searchTask.startTask(new String[]{this.filter});
        }
    }
    
    @Override
    public int getCount() {
        if (items != null)
            return items.size();
        else
            return 0;
    }

    @Override
    public Object getItem(int position) {
        if (items != null && position >= 0 && position < items.size())
            return items.get(position);
        else 
            return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup row;
        ViewHolder views;
        if (convertView == null) {
            row = (ViewGroup) inflater.inflate(R.layout.pick_activities_list_item, parent, false);
            views = new ViewHolder();
            views.nameText = (TextView) row.findViewById(R.id.appNameTv);
            views.iconView = (ImageView) row.findViewById(R.id.appIconIv);
            row.setTag(views);
        } else {
            row = (ViewGroup) convertView;
            views = (ViewHolder) row.getTag();
        }
        
        try {
            // A failed cast or lookup is logged and the row is returned with whatever it showed
            // before.
            ActivityPickerDialog.ActivityItem item = (ActivityPickerDialog.ActivityItem) getItem(position);
            if (item != null) {
                if (StringUtils.isNotEmpty(filter)) {
                    String text = item.label;
                    if (StringUtils.isNotEmpty(text)) {
                        SpannableStringBuilder sb = new SpannableStringBuilder(text);
                        if (filter.length() >= 0) {
                            // Highlights the last occurrence, ignoring case. For example, label
                            // "Photo Editor Pro" with filter "o" lowercases to "photo editor pro",
                            // idx is 15, and the span covers 15..16.
                            int idx = text.toLowerCase().lastIndexOf(filter.toLowerCase());
                            if (idx >= 0) {
                                BackgroundColorSpan bgColorSpan = new BackgroundColorSpan(0xffeae646);
                                // Both spans cover the same range, which colours the background
                                // and the text of the matched part.
                                sb.setSpan(bgColorSpan, idx, idx + filter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xff605f60);
                                sb.setSpan(colorSpan, idx, idx + filter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                views.nameText.setText(sb);
                            } else {
                                views.nameText.setText(item.label);
                            }
                        } else {
                            views.nameText.setText(item.label);
                        }
                    } else {
                        views.nameText.setText(item.label);
                    }
                } else {
                    views.nameText.setText(item.label);
                }
                views.iconView.setImageDrawable(item.icon);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        return row;
    }

    /**
     * Cached in the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView nameText;
        ImageView iconView;
    }
    
    class SearchTask extends CommonTask3 {
        @Override
        protected Object doInBackground(Object[] params) {
            return findMatchIndex((String[]) params);
        }
        
        /**
         * Returns the index of the first item whose non-empty label contains the filter, ignoring
         * case; items with empty labels are skipped. For example, labels ["Gallery", "Photos"]
         * with filter "PHO" give 1. Returns null when stopped, when the filter is empty, when
         * nothing matches, or on an exception.
         */
        protected Integer findMatchIndex(String... params) {
            try {
                if (params == null || params.length <= 0)
                    return null;
                
                String filter = params[0];
                if (!StringUtils.isNotEmpty(filter))
                    return null;
                filter = filter.toLowerCase();
                
                for (int i = 0 ; i < items.size() ; i++) {
                    // Checked for each item so that stopTask ends a long scan early.
                    if (isStopped())
                        return null;
                    ActivityPickerDialog.ActivityItem item = (ActivityPickerDialog.ActivityItem) items.get(i);
                    String text = item.label;
                    if (StringUtils.isNotEmpty(text)) {
                        if (!text.toLowerCase().contains(filter))
                            continue;
                        return i;
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Object result) {
            scrollToMatch((Integer) result);
        }
        
        /**
         * No scroll happens if the task was stopped in the meantime, nothing matched, or the
         * hosting activity is gone. The finally block sets stopRequested whatever the outcome.
         */
        protected void scrollToMatch(Integer match) {
            super.onPostExecute(match);
            try {
                if (isStopped())
                    return;
                
                if (match == null)
                    return;
                
                if (context instanceof Activity) {
                    if (ActivityUtils.isActivityGone((Activity) context))
                        return;
                }
                
                // Converts 10 dp to pixels for the screen density, so the matched row sits just
                // below the list top.
                listView.setSelectionFromTop(match, (int) DensityUtil.dpToPx(10f));
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } finally {
                stopRequested.set(true);
            }
        }
    }

}
