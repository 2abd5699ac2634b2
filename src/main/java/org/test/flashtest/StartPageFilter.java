/*
 * Filter bar for the start page's drawer list: typing marks matching drawer items as selected and
 * scrolls to the first match, and tapping the move area jumps to the next match. init must run
 * first, since it binds the views and the activity that the runnable and task lock on. Every text
 * change goes through startFilter, which cancels any scheduled or running FilterTask and posts
 * applyFilterRunnable 100 ms later, so quick typing starts one task. The task scans the drawer
 * adapter in the background, then refreshes it and scrolls on completion; the match mode comes
 * from ViewerSettings.padding.
 */
package org.test.flashtest;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import app.bitmapcache.Constants;
import app.bitmapcache.ViewerSettings;
import app.dialog.DialogHelper;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.adapter.ListPopupTextIconAdapter;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.StringUtils;

public class StartPageFilter implements View.OnClickListener {

    private StartPageActivity activity;

    private ViewGroup filterLayout;
    private EditText filterEditText;
    private ImageView filterIcon;
    private TextWatcher textWatcher;
    private ViewGroup filterMoveLayout;
    /**
     * Drawable ids for the filter icon while the bar is open and closed, chosen in init by theme.
     */
    private int openIconRes;
    private int closedIconRes;

    /**
     * Latest task, also used by the move area to step through its matches; null after
     * cancelFilter.
     */
    private FilterTask filterTask;
    // for delayed text filtering
    private Runnable applyFilterRunnable;
    /**
     * Last text sent to filtering, so QueryWatcher ignores callbacks that leave the text
     * unchanged.
     */
    private String lastFilterText = "";
    private String pendingText = "";
    /**
     * True from scheduling until the next cancel.
     */
    private AtomicBoolean taskPending = new AtomicBoolean(false);

    protected int defaultFilterColor = Constants.selectionColor;
    private boolean isDarkTheme = false;

    public StartPageFilter () {
        // Locks on the activity, so init must have set it before the first post; pendingText is
        // read when the runnable runs, so the latest scheduled text wins.
        applyFilterRunnable = new Runnable() {
            public void run() {
                synchronized (activity) {
                    filterTask = new FilterTask(pendingText);
                    filterTask.startTask(new Void[] {null});
                }
            }
        };
    }

    private synchronized void startFilter(String text) {
        // Example: typing "ab" quickly schedules "a", then cancels it within 100 ms and schedules
        // "ab", so only the "ab" task starts.
        cancelFilter();
        pendingText = text;
        filterEditText.postDelayed(applyFilterRunnable, 100L);
        taskPending.set(true);
    }

    private synchronized void cancelFilter() {
        filterEditText.removeCallbacks(applyFilterRunnable);
        if (filterTask != null) {
            filterTask.stopTask();
            filterTask = null;
        }
        taskPending.set(false);
    }

    private class FilterTask extends CommonTask<Void, Void, Void> {
        private boolean stopped = false;
        private String query;
        private SortedSet matchIndices = new TreeSet();
        private int currentMatch = -1;

        public FilterTask(String query) {
            // Lowercased and trimmed, so a query of only spaces becomes empty and clears selection
            // rather than matching.
            this.query = query.toLowerCase().trim();
        }

        private boolean shouldAbort() {
            // Checked before work and before each item, so a stopped task leaves the rest of the
            // list as it was.
            return stopped || isCancelled() || activity.isFinishing();
        }

        private void scrollToItem(final int position) {
            // The 100 ms delay lets the adapter refresh first; the finishing check keeps a closing
            // screen from being touched.
            activity.drawerListView.postDelayed(new Runnable() {
                @Override
				public void run() {
                    if (activity.isFinishing()) {
                        return;
                    }
                    if (activity.drawerListView != null) {
                        activity.drawerListView.setSelection(position);
                    }
                }
            }, 100);
        }

        private boolean matchesQuery(String text, String query) {
            // 0 matches prefixes, 1 matches anywhere, 2 matches suffixes, all ignoring case; any
            // other value matches nothing.
            int mode = ViewerSettings.getInstance().padding;
            switch (mode) {
                case 0:
                    return StringUtils.startsWith(text, query, true);
                case 1:
                    return StringUtils.containsIgnoreCase(text, query);
                case 2:
                    return StringUtils.endsWith(text, query, true);
            }
            return false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (shouldAbort()) {
                return null;
            }
            try {
                // An empty query does no background work; onPostExecute then clears every
                // selection.
                if (StringUtils.isNotEmpty(query)) {
                    for (int i = 0; i < activity.drawerAdapter.getCount(); i++) {
                        ListPopupTextIconAdapter.PopupItem popupItem = (ListPopupTextIconAdapter.PopupItem) activity.drawerAdapter.getItem(i);
                        if (shouldAbort()) return null;
                        if (matchesQuery(popupItem.text, query)) {
                            popupItem.selected = true;
                            // Indices go into a sorted set, so the first match is the lowest list
                            // position.
                            matchIndices.add(i);
                        } else {
                            popupItem.selected = false;
                        }
                    }
                    return null;
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (shouldAbort()) {
                return;
            }

            boolean isClear = TextUtils.isEmpty(query);
            try {
                if (isClear) {
                    for (int i = 0; i < activity.drawerAdapter.getCount(); i++) {
                        ListPopupTextIconAdapter.PopupItem popupItem = (ListPopupTextIconAdapter.PopupItem) activity.drawerAdapter.getItem(i);
                        popupItem.selected = false;
                    }
                }
                // The refresh and first scroll run under the activity lock shared with
                // applyFilterRunnable.
                synchronized (activity) {
                    try {
                        activity.drawerAdapter.notifyDataSetChanged();
                        if (matchIndices.size() > 0) {
                            currentMatch = ((Integer)matchIndices.first()).intValue();
                            scrollToItem(currentMatch);
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }

        /**
         * Moves to the next higher match and wraps to the lowest after the last; a current index
         * that is not a match restarts from the lowest. Example: matches {2, 5, 9} with current 9
         * go to 2, then 5.
         */
        public void jumpToNextMatch() {
            if (matchIndices.size() > 0) {
                try {
                    if (matchIndices.contains(currentMatch)) {
                        Iterator itr = matchIndices.iterator();
                        while (itr.hasNext()) {
                            int i = ((Integer) itr.next()).intValue();
                            if (i == currentMatch) {
                                if (itr.hasNext()) {
                                    currentMatch = ((Integer) itr.next()).intValue();
                                } else {
                                    currentMatch = ((Integer) matchIndices.first()).intValue();
                                }
                                break;
                            }
                        }
                    } else {
                        currentMatch = ((Integer) matchIndices.first()).intValue();
                    }
                    scrollToItem(currentMatch);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }

        public void stopTask() {
            // Runs once; clearing matchIndices also makes later jumps on this task do nothing.
            if (stopped == false) {
                stopped = true;
                this.cancel(true);
                matchIndices.clear();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == filterIcon) {
            boolean open = false;
            Object obj = filterIcon.getTag();
            // The icon's tag holds the open state; a missing or non-Boolean tag counts as closed,
            // so the first tap opens the bar.
            if (obj != null && obj instanceof Boolean) {
                open = ((Boolean) obj).booleanValue();
            }
            open = !open;
            if (open) {
                filterIcon.setImageDrawable(activity.getResources().getDrawable(openIconRes));
                filterMoveLayout.setVisibility(View.VISIBLE);
                filterEditText.setVisibility(View.VISIBLE);
                // Removing first keeps the watcher from being attached twice over repeated opens.
                filterEditText.removeTextChangedListener(textWatcher);
                filterEditText.addTextChangedListener(textWatcher);
                if (isDarkTheme) {
                    // White translucent background in the dark theme, dark translucent in the
                    // light theme.
                    filterLayout.setBackgroundColor(0x99FFFFFF);
                } else {
                    filterLayout.setBackgroundColor(0x99242424);
                }
                KeyboardUtils.showKeyboard(activity, filterEditText, true);
            } else {
                filterIcon.setImageDrawable(activity.getResources().getDrawable(closedIconRes));
                filterMoveLayout.setVisibility(View.GONE);
                filterEditText.setVisibility(View.GONE);
                // The watcher is detached and lastFilterText reset before the text is cleared, so
                // clearing does not pass through QueryWatcher; startFilter("") then clears every
                // selection.
                filterEditText.removeTextChangedListener(textWatcher);
                lastFilterText = "";
                filterEditText.setTag(null);
                filterEditText.setText("");
                filterLayout.setBackgroundColor(0x00000000);
                KeyboardUtils.hideKeyboardForView(activity, filterEditText);
                startFilter("");
            }
            filterIcon.setTag(Boolean.valueOf(open));
        } else if (filterMoveLayout == v) {
            if (filterTask != null) {
                filterTask.jumpToNextMatch();
            }
        }
    }

    private class QueryWatcher implements TextWatcher {
        public void afterTextChanged(Editable s) {
            String curText = s.toString();
            // Skips callbacks where the text is unchanged, so no new task is scheduled for them.
            if (curText.equals(lastFilterText)) {
                return;
            }
            lastFilterText = curText;
            startFilter(curText);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    public void init(StartPageActivity activity, boolean isDarkTheme) {
        // Must run before any other method; 2 is passed to the icon lookups for the dark theme and
        // 0 for the light one.
        this.activity = activity;
        this.isDarkTheme = isDarkTheme;

        int darkTheme = 2;
        int lightTheme = 0;
        openIconRes = DialogHelper.getFilterCancelIcon(isDarkTheme ? darkTheme : lightTheme);
        closedIconRes = DialogHelper.getFilterIcon(isDarkTheme ? darkTheme : lightTheme);

        filterLayout = (ViewGroup) activity.findViewById(R.id.filterLayout);
        filterIcon = (ImageView) activity.findViewById(R.id.filterIv);
        filterMoveLayout = (ViewGroup) activity.findViewById(R.id.filterMoveLayout);
        filterEditText = (EditText) activity.findViewById(R.id.filterEd);

        filterIcon.setOnClickListener(this);
        filterMoveLayout.setOnClickListener(this);
        filterEditText.setVisibility(View.GONE);
        filterMoveLayout.setVisibility(View.GONE);
        textWatcher = new QueryWatcher();
    }

    public void openFilter() {
        // Marks the bar as open and then clicks the icon, so onClick flips the state and takes its
        // closing branch: the bar hides, the text clears and selections reset.
        filterIcon.setTag(Boolean.TRUE);
        filterIcon.performClick();
    }

}
