/*
 * Finds the list rows whose name contains a query and steps through them. search stops any running
 * SearchTask, clears the match set and starts a new task that scans the adapter's items. When the
 * task finishes, its callback stores the matching positions in matches, sets the adapter filter
 * and scrolls to the first match. selectNext and selectPrevious then move currentIndex around
 * matches with wraparound and scroll to it. matches and currentIndex are shared by all of these
 * and reset by search and cancelSearch.
 */
package browser.actions;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callback.ResultCallback;
import app.filebrowser.copymove.CachedImage;
import app.bitmapcache.ImageInfo;
import ui.filelist.FileListAdapter;
import app.filelist.FileListFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.StringUtils;

public class SearchNavigator extends WeakFragmentHolder {
    /**
     * Adapter positions of matching rows, kept in ascending order with no duplicates by the
     * TreeSet.
     */
    private SortedSet matches = new TreeSet<>();
    /**
     * Position of the selected match, or -1 when none is selected.
     */
    private int currentIndex = -1;

    private SearchTask searchTask;

    public SearchNavigator(FileListFragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView);
    }

    private void scrollToPosition(int position) {
        if (getRecyclerView() == null || position < 0) return;
        if (getRecyclerView().getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager lm = (LinearLayoutManager) getRecyclerView().getLayoutManager();
            // Puts the row 50 dp below the top edge; with any other layout manager nothing
            // scrolls.
            lm.scrollToPositionWithOffset(position, (int) DensityUtil.dpToPx(50.0F));
        }
    }

    /**
     * Moves to the next higher match and wraps from the last to the first; if currentIndex is not
     * a match, as with -1, it jumps to the first. For matches {2, 5, 9}, 5 goes to 9 and 9 goes to
     * 2.
     */
    public void selectNext() {
        if (matches.size() > 0) {
            try {
                if (matches.contains(currentIndex)) {
                    for (Iterator<Integer> iter = matches.iterator(); iter.hasNext(); ) {
                        int n = iter.next();

                        if (n == currentIndex) {
                            if (iter.hasNext()) {
                                currentIndex = iter.next();
                            } else {
                                currentIndex = (int) matches.first();
                            }
                            break;
                        }
                    }
                } else {
                    currentIndex = (int) matches.first();
                }
                scrollToPosition(currentIndex);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    /**
     * Moves to the next lower match; an index that is not a match jumps to the first match, not
     * the last.
     */
    public void selectPrevious() {
        if (matches.size() > 0) {
            try {
                if (matches.contains(currentIndex)) {
                    // pre_n starts at the last match so the first one wraps backwards: for {2, 5,
                    // 9}, 2 goes to 9 and 9 goes to 5.
                    int pre_n = (int) matches.last();
                    for (Iterator<Integer> iter = matches.iterator(); iter.hasNext(); ) {
                        int next = iter.next();

                        if (next == currentIndex) {
                            currentIndex = pre_n;
                            break;
                        }
                        pre_n = next;
                    }
                } else {
                    currentIndex = (int) matches.first();
                }
                scrollToPosition(currentIndex);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    public void search(final String query) {
        if (this.searchTask != null) {
            this.searchTask.stopTask();
        }
        // clear previous match info first
        matches.clear();
        currentIndex = -1;
        // Without a RecyclerView no task starts, but the old results are already cleared.
        if (getRecyclerView() == null) return;
        SearchTask task = new SearchTask(query, (FileListAdapter) getRecyclerView().getAdapter(), new ResultCallback() {
            public void onResult(List list) {
                // A null or empty result leaves matches empty and the adapter filter unchanged, so
                // no row is selected.
                if (list != null && list.size() > 0) {
                    try {
                        matches.clear();
                        matches.addAll(list);

                        FileListAdapter adapter = (FileListAdapter) getRecyclerView().getAdapter();
                        if (matches.size() > 0) {
                            adapter.setFilter(query);

                            // move to first one
                            currentIndex = (int) matches.first();
                            scrollToPosition(currentIndex);
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                    // The list is the task's own matchIndices; it is cleared only after its
                    // contents are copied into matches.
                    list.clear();
                }
            }

            @Override
            public void run(Object o) {
                onResult((List) o);
            }
        });

        this.searchTask = task;
        task.startTask(new Void[]{null});
    }

    public void cancelSearch() {
        if (this.searchTask != null) {
            this.searchTask.stopTask();
        }
        this.matches.clear();
        this.currentIndex = -1;
    }


    /**
     * Scans the adapter items once and hands the positions of matches to the callback when it
     * finishes, unless stopped first.
     */
    class SearchTask extends CommonTask<Void, Void, Void> {
        private String query;

        private FileListAdapter adapter;

        private ResultCallback callback;

        private boolean stopped = false;

        private ArrayList matchIndices = new ArrayList();

        private int startIndex = -1;

        public SearchTask(String query, FileListAdapter adapter, ResultCallback callback) {
            this.query = query.toLowerCase();
            this.adapter = adapter;
            this.callback = callback;
        }

        private boolean isStopped() {
            if (stopped || isCancelled()) {
                return true;
            }
            return false;
        }

        private boolean matchesQuery(String composite, String query) {
            return StringUtils.containsIgnoreCase(composite, query);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Only the first call acts: it cancels the task and drops any indices already found.
         */
        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(true);
                matchIndices.clear();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isStopped()) {
                return null;
            }

            // collect indices of items whose name matches the query
            try {
                // An empty query or a missing adapter yields no matches, and the callback still
                // runs with an empty list.
                if (StringUtils.isNotEmpty(query) && adapter != null) {
                    ArrayList items = adapter.getItems();
                    if (items != null) {
                        // The stop check runs on each pass, so a newer search ends this scan
                        // early.
                        for (int i = 0; i < items.size() && isStopped() == false; i++) {
                            Object object = items.get(i);
                            // Rows are matched on name for CachedImage and on sourceName for
                            // ImageInfo; items of any other type never match.
                            if (object instanceof CachedImage) {
                                CachedImage image = (CachedImage) object;
                                String composite = image.name;
                                if (matchesQuery(composite, query)) {
                                    matchIndices.add(i);
                                }
                            } else if (object instanceof ImageInfo) {
                                ImageInfo image = (ImageInfo) object;
                                String composite = image.sourceName;
                                if (matchesQuery(composite, query)) {
                                    matchIndices.add(i);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A task stopped after its scan still delivers nothing, so the results of a replaced
            // search never reach matches.
            if (isStopped()) {
                return;
            }
            try {
                callback.run(matchIndices);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }

    }
}
