/*
 * Shows recently opened folder paths in a list and opens a tapped folder in the host activity's
 * browser. The constructor binds the list to an inner adapter and then starts a load.
 * loadRecentItems runs the history query on the app's task executor and hands the result back to
 * the UI thread, where the adapter swaps its contents. The activity is held weakly and checked
 * before each use, so a finished or collected activity turns clicks and loads into no-ops.
 */
package app.filetree2;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.Toasts;
import app.database.FolderHistoryDb;

public class RecentFolderView {

    /**
     * Weak so that a pending background load or click listener does not keep a closed activity
     * alive; each use re-reads it and may get null.
     */
    private WeakReference<ScrollableTabActivity> activityRef;
    private ListView listView;
    /**
     * Static, so one flag is shared by every instance; loadRecentItems clears it before queuing
     * the load.
     */
    public static boolean refreshPending;
    private boolean useLightTheme = false;
    /**
     * Static and set true before the trim runs, so only the first load in the process trims the
     * history, even across several views, and a trim that throws is not retried.
     */
    private static boolean historyLoaded;
    private RecentFolderAdapter adapter;

    public RecentFolderView(ScrollableTabActivity activity, ViewGroup container, boolean useLightTheme) {
        this.activityRef = new WeakReference<>(activity);
        this.useLightTheme = useLightTheme;
        bindViews(container);
    }

    /**
     * Requires the container to hold R.id.recentFolderList. The adapter is created here, while the
     * activity reference is live, because its constructor gets the inflater from the activity.
     */
    private void bindViews(ViewGroup container) {
        listView = container.findViewById(R.id.recentFolderList);
        adapter = new RecentFolderAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (activityRef.get() == null || activityRef.get().isFinishing())
                    return;

                // getItem returns null for an index outside the current list, which the null check
                // below covers.
                FolderHistoryDb.FolderHistoryItem item = (FolderHistoryDb.FolderHistoryItem) adapter.getItem(position);
                if (item != null) {
                    File openFolder = new File(item.path);
                    // A recorded path may have been deleted since it was saved; in that case a
                    // short toast names the missing folder instead of opening it.
                    if (openFolder.exists()) {
                        activityRef.get().openFolderInBrowser(openFolder, false);
                        // Switches the pager to page 1 after opening the folder so the browser is
                        // shown.
                        activityRef.get().getViewPager().setCurrentItem(1);
                    } else {
                        String msg = String.format(activityRef.get().getString(R.string.msg_noexist_folder), openFolder.getName());
                        Toasts.showToastDuration(activityRef.get(), msg, Toast.LENGTH_SHORT);
                    }
                }
            }
        });
        loadRecentItems();
    }


    public ListView getListView() {
        return listView;
    }

    /**
     * Returns at once; the list updates later on the UI thread. Calling it again queues another
     * load, and whichever finishes last sets the rows.
     */
    public void loadRecentItems() {
        refreshPending = false;
        ImageViewerApp.getTaskExecutor().execute(new Runnable() {

            @Override
            public void run() {
                if (activityRef.get() == null || activityRef.get().isFinishing())
                    return;
                try {
                    // done once per process, before the first load
                    if (!historyLoaded) {
                        historyLoaded = true;
                        ImageViewerApp.getCacheManager().getHistory().trimToLimit();
                    }

                    //최근 20개만 읽음
                    final Vector<FolderHistoryDb.FolderHistoryItem> recent = ImageViewerApp.getCacheManager().getHistory().queryRange(0, 20);
                    // Checked again after the query because the activity can finish while the
                    // background work runs.
                    final ScrollableTabActivity activity = activityRef.get();
                    if (activity == null || activity.isFinishing())
                        return;
                    // The adapter is only changed on the UI thread, since notifyDataSetChanged
                    // must run there.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                adapter.replaceItems(recent);
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                            }
                        }
                    });
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
    }

    /**
     * Stored on each row view via setTag so that recycled rows skip the findViewById lookups.
     */
    class RecentFolderHolder {
        private TextView nameView;
        private ImageView iconView;
        private View indentView;
    }

    class RecentFolderAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        protected ArrayList items = new ArrayList();

        public RecentFolderAdapter() {
            inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Copies the elements of src into the adapter's own list, so later changes to the queried
         * Vector do not alter the rows.
         */
        public void replaceItems(List src) {
            items.clear();
            items.addAll(src);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < items.size())
                return items.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup holderView = null;
            RecentFolderHolder holder = null;
            // Inflates a new row only when there is no recycled view; the theme flag picks the
            // light or default layout.
            if (convertView == null) {
                if (useLightTheme == true)
                    holderView = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing_list_item_light, parent, false);
                else
                    holderView = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing_list_item, parent, false);
                holder = new RecentFolderHolder();
                holder.nameView = holderView.findViewById(R.id.nameTv);
                holder.iconView = holderView.findViewById(R.id.iconIv);
                holder.indentView = holderView.findViewById(R.id.indentView);
                // Truncating at the start keeps the tail of a long path visible.
                holder.nameView.setEllipsize(TextUtils.TruncateAt.START);
                holderView.setTag(holder);
            } else {
                holderView = (ViewGroup) convertView;
                holder = (RecentFolderHolder) convertView.getTag();
            }

            FolderHistoryDb.FolderHistoryItem item = (FolderHistoryDb.FolderHistoryItem) getItem(position);
            if (item != null) {
                holder.nameView.setText(item.path);
            }
            return holderView;
        }

    }
}
