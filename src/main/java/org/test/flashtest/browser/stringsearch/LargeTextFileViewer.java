/*
 * Shows a large text file as a scrolling list with one line per row, with matches of the search
 * query highlighted. onCreate reads the path, query and target line from the intent and starts a
 * LargeTextFileTask on the file. showResults then builds the adapter, compiles the query into a
 * Pattern and scrolls to the target line. The adapter reads each line from the task. When a line
 * is not loaded yet, it asks the task for a line ten rows further in the current scroll direction.
 * It sends that request only when the line falls outside a 500-line window around the last one
 * asked for.
 */
package org.test.flashtest.browser.stringsearch;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.searchsettings.SearchSettings;
import app.searchsettings.SearchSettingsStore;

import clipboard.ClipboardHelper;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.StringUtils;

/**
 * 대용량의 텍스트 파일을 보여주기 위한 Activity
 */
public class LargeTextFileViewer extends MyAppCompatActivity {
    private static final String TAG = "LargeTextFileViewer";

    private String path;
    private String query;
    /**
     * Target line from the intent, counted from one; showResults subtracts one to get the list
     * index.
     */
    private int line;

    private ListView listView;
    private ProgressBar progressBar;

    private LargeTextFileTask task;
    LargeTextAdapter adapter;

    private SearchSettings options;

    /**
     * Set on every scroll state change and cleared once scrolling stops or the list end is
     * reached; together with adapterDirty it defers notifyDataSetChanged until then.
     */
    AtomicBoolean scrolling = new AtomicBoolean(false);
    AtomicBoolean adapterDirty = new AtomicBoolean(false);

    /**
     * Centre of the window used to throttle line requests to the task; starts at 0.
     */
    private int lastRequestedLine = 0;
    private int unusedCount = 0;

    /**
     * Updated by onScroll and used in getView to choose whether the requested line lies ahead of
     * or behind the current row.
     */
    private boolean scrollDown = true;
    /**
     * Line count captured in showResults, used to clamp requested lines to the last valid index.
     */
    private int lineCount = 0;

    private void handleSelectedText(String msg, boolean longClicked) {
        if (longClicked) {
            ClipboardHelper.copyText(msg, this);
        } else {
            ClipboardHelper.copyText(msg, this);
        }

    }

    @Override
    public void onBackPressed() {
        // The task is stopped after the default back handling, and again in onDestroy; both calls
        // check that a task exists.
        super.onBackPressed();
        if (task != null) {
            task.stopTask();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.string_search_textviewer2);

        listView = findViewById(R.id.listView);
        progressBar = findViewById(R.id.loadingBar);

        listView.setDrawSelectorOnTop(true);

        ViewUtil.setListSelector(listView, this);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastFirstVisible = 0;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // track the scroll direction while scrolling
                if (firstVisibleItem != lastFirstVisible) {
                    // Only a change of the first visible row updates the direction, so scrolling
                    // inside one row keeps the previous value.
                    scrollDown = firstVisibleItem > lastFirstVisible;
                    lastFirstVisible = firstVisibleItem;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                scrolling.set(true);
                int first = view.getFirstVisiblePosition();
                int count = view.getChildCount();

                // refresh pending changes once scrolling stops or the end of the list is reached
                if (adapter != null && (scrollState == SCROLL_STATE_IDLE || first + count > adapter.getCount())) {

                    // Reached when the list is idle or the visible rows pass the adapter's count;
                    // a pending refresh is applied only then, so rows are not rebuilt during a
                    // fling.
                    scrolling.set(false);
                    if (adapterDirty.get()) {
                        adapterDirty.set(false);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        listView.setLongClickable(true);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView a, View v, int position, long id) {
                if (adapter != null) {
                    String res = (String) adapter.getItem(position);
                    if (res != null && StringUtils.isNotEmpty(res.trim())) {
                        handleSelectedText(res, true);
                    }
                }
                return true;
            }
        });

        progressBar.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        if (intent != null) {

            options = SearchSettingsStore.load(getApplicationContext());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                path = extras.getString("path");
                query = extras.getString("query");
                line = extras.getInt("line");
                // Without regex mode the query is escaped, so characters such as '.' match
                // literally when showResults compiles it.
                if (!options.useRegex) {
                    query = StringSearch.escapeRegex(query);
                }
                // Long paths are cut to their last 30 characters; a 45-character path becomes
                // "..." followed by characters 16 to 45.
                if (path.length() > 30)
                    setTitle("..." + path.substring(path.length() - 30));
                else {
                    setTitle(path);
                }
                File target = new File(path);
                // The task gets the absolute path and the activity itself, and its lines later
                // feed the adapter.
                task = new LargeTextFileTask(this, target.getAbsolutePath());
                task.startTask(new Void[]{null});
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (task != null) {
            task.stopTask();
        }
    }

    public void showResults() {
        progressBar.setVisibility(View.INVISIBLE);
        adapter = new LargeTextAdapter();

        // Case-insensitive matching also turns on Unicode case folding and multiline anchors;
        // otherwise the query is compiled with no flags.
        Pattern p = options.ignoreCase ?
                Pattern.compile(query, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE) : Pattern.compile(query);

        adapter.configure(p, options.foregroundColor, options.backgroundColor, options.textSize);
        listView.setAdapter(adapter);

        // The count is read after the adapter is attached, so the clamping in getView uses the
        // total known at that moment.
        lineCount = task.getLineCount();
        int index = line - 1;
        int height = listView.getHeight();
        // Puts the target row a quarter of the list height below the top; with a height of 800 px
        // the row sits 200 px down.
        listView.setSelectionFromTop(index, height / 4);
    }

    class LargeTextAdapter extends BaseAdapter {

        private Pattern pattern;
        private int contextBefore;
        private int contextAfter;
        private int textSize;

        /**
         * Stores the pattern, the two values later passed as extra arguments to highlightMatches,
         * and the text size in sp used for new rows.
         */
        public void configure(Pattern p, int context, int before, int size) {
            pattern = p;
            contextBefore = context;
            contextAfter = before;
            textSize = size;
        }

        public int getCount() {
            // Reads the count from the task on every call, so the list grows as the task loads
            // more lines.
            return task.getLineCount();
        }

        public Object getItem(int position) {
            return task.getLine(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            TextView view = (TextView) convertView;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = (TextView) inflater.inflate(R.layout.string_search_textpreview_row, parent, false);
                // Colour and size are set only when a row view is inflated; recycled views keep
                // the values they were given then.
                view.setTextColor(Color.BLACK);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }

            String res = (String) getItem(position);
            if (res != null) {
                view.setText(StringSearch.highlightMatches(res,
                        pattern, contextBefore, contextAfter));

            } else {
                // line not loaded yet: request a block around it from the task
                final int first = listView.getFirstVisiblePosition();
                AppLog.logDebug(TAG, "first=" + first);
                AppLog.logDebug(TAG, "position=" + position);
                if (first >= 0 &&
                        (position > first
                                || position + 5 > first)
                ) {

                    // Scrolling down at position 600 gives 610, clamped to lineCount - 1;
                    // scrolling up at 5 gives -5, clamped to 0.
                    int reqPos = -1;
                    if (scrollDown) {
                        reqPos = position + 10;
                        if (reqPos >= lineCount)
                            reqPos = lineCount - 1;
                    } else {
                        reqPos = position - 10;
                        if (reqPos < 0)
                            reqPos = 0;
                    }

                    final int lowLoc = lastRequestedLine - 250;
                    final int highLoc = lastRequestedLine + 250;

                    // A request is sent only when reqPos is at least 250 lines from the last
                    // request. If the last request was 300, then 610 passes because it is at or
                    // above 550 and becomes the new centre, while 400 is skipped.
                    if (reqPos <= lowLoc
                            || reqPos >= highLoc) {
                        lastRequestedLine = reqPos;
                        AppLog.logDebug(TAG, "** mLastReqLoc=" + lastRequestedLine);

                        task.requestLine(reqPos);
                    }
                }

                // A row whose line is not loaded yet stays blank until the adapter is notified and
                // the row is drawn again.
                view.setText("");
            }

            return view;
        }
    }
}
