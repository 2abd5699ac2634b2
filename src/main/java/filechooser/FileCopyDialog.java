/*
 * Shows a dialog that lets the user pick a destination folder from either the saved bookmarks or
 * the favorites, and reports the chosen absolute path through the ResultCallback, or null on
 * cancel. show builds the views and starts a LoadTask, which fills bookmarkFolders and
 * favoriteFolders. Its onPostExecute picks the starting tab and calls refreshList, which keeps
 * only existing directories and hands them to FolderAdapter. The two tab buttons flip bookmarkMode
 * and refresh again. Every exit path goes through dismiss, which sets the shared cancelled flag so
 * a load still in flight leaves the views alone.
 */
package filechooser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import callback.ResultCallback;

import app.bitmapcache.ViewerSettings;

import favorite.FavoriteDao;
import favorite.FavoriteItem;

import fc.BookmarkItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.favorite.FavoriteActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;

public class FileCopyDialog implements View.OnClickListener {
    private Context context;
    private ResultCallback callback;
    private LayoutInflater inflater;
    private LoadTask loadTask;
    private boolean showHidden, showLabels;
    private AlertDialog dialog;
    private TextView bookmarkButton, favoriteButton;
    private ListView listView;
    private FolderAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Set by dismiss and read by LoadTask.needToStop, which lets the task skip its work and its UI
     * updates once the dialog has closed; nothing in this class sets it back to false.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * true shows bookmarks and false shows favorites. onPostExecute chooses it from whether any
     * bookmarks loaded, and the tab buttons then change it.
     */
    private AtomicBoolean bookmarkMode = new AtomicBoolean(true);

    /**
     * Raw lists filled by LoadTask: bookmarkFolders must hold BookmarkItem and favoriteFolders
     * FavoriteItem, as the casts in refreshList require. Both stay null until the load assigns
     * them, and dismiss empties them.
     */
    private Vector bookmarkFolders, favoriteFolders;

    /**
     * Must run before anything else, since it sets context, callback and every view field that
     * refreshList and the adapter use. The callback receives an absolute folder path on a pick and
     * null on Cancel or back-out.
     */
    public void show(Context context, ResultCallback callback) {
        this.context = context;
        this.callback = callback;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only in a light theme are the tab labels rewritten in refreshList, with the unselected
        // tab's text colored white against its grey background.
        showLabels = ThemeUtils.isLightTheme(this.context);

        ViewGroup rootLayout = (ViewGroup) inflater.inflate(R.layout.file_copy_move_bookmark_list, null, false);
        bookmarkButton = (TextView) rootLayout.findViewById(R.id.bookMarkBtn);
        favoriteButton = (TextView) rootLayout.findViewById(R.id.favoriteBtn);
        listView = (ListView) rootLayout.findViewById(R.id.dataListView);
        progressBar = (ProgressBar) rootLayout.findViewById(R.id.loadingProgress);

        bookmarkButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);

        AlertDialog.Builder adb = new RoundCornerAlertDialogBuilder(context);
        adb.setView(rootLayout);

        adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Both the Cancel button and cancelling the dialog report null, so the caller can
                // tell that no folder was chosen.
                callback.run(null);
                dismiss();
            }
        });
        adb.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                callback.run(null);
                dismiss();
            }
        });

        // The dialog appears before the adapter is attached and before loading starts; the
        // progress bar stays visible until onPostExecute hides it.
        dialog = adb.show();

        adapter = new FolderAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                try {
                    // getItem returns null for an out-of-range position, and then no result is
                    // reported at all, not even null.
                    File folder = (File) adapter.getItem(position);
                    if (folder != null) {
                        callback.run(folder.getAbsolutePath());
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                } finally {
                    // Runs even when the callback throws, so the dialog closes after any row
                    // click; the exception is only logged.
                    dismiss();
                }
            }

        });

        // Read once per show, so changing the setting while the dialog is open does not refilter
        // the lists.
        showHidden = ViewerSettings.getInstance().showHiddenFiles;

        progressBar.setVisibility(View.VISIBLE);

        loadTask = new LoadTask();
        loadTask.startTask((Void)null);
    }

    /**
     * Can run more than once: the dialog and task are nulled after release, so a second call only
     * sets the flag again and clears lists that are already empty.
     */
    private void dismiss() {
        // Set first so that if the task is still running, needToStop is already true by the time
        // its onPostExecute runs.
        cancelled.set(true);

        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            dialog = null;
        }
        if (loadTask != null) {
            loadTask.stopTask();
            loadTask = null;
        }
        // The lists are emptied, not nulled, so a later refreshList would show an empty list.
        if (bookmarkFolders != null) {
            bookmarkFolders.clear();
        }
        if (favoriteFolders != null) {
            favoriteFolders.clear();
        }
    }

    /**
     * Restyles the two tab buttons for the current mode and rebuilds the adapter contents from the
     * matching loaded list. The selected tab gets no background and bold text, and the other gets
     * a dark grey (81, 81, 81) background and normal text.
     */
    private void refreshList () {
        if (bookmarkMode.get()) {
            bookmarkButton.setBackgroundDrawable(null);
            favoriteButton.setBackgroundColor(Color.rgb(81, 81, 81));

            bookmarkButton.setTypeface(null, Typeface.BOLD);
            favoriteButton.setTypeface(null, Typeface.NORMAL);

            if (showLabels) {
                bookmarkButton.setText(R.string.title_bookmark);
                SpannableString ss = new SpannableString(context.getString(R.string.favorites));
                ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, ss.length(), 0);
                favoriteButton.setText(ss);
            }

            ArrayList folderList = new ArrayList();
            if (bookmarkFolders != null) {
                for (int i = 0; i < bookmarkFolders.size(); i++) {
                    BookmarkItem item = (BookmarkItem) bookmarkFolders.get(i);
                    File folder = new File(item.folderPath);
                    // Entries whose path no longer exists or is not a directory are dropped. With
                    // showHidden off, a folder whose own name starts with a dot is also dropped.
                    // Example: /sdcard/.cache is skipped, but /sdcard/.cache/x is kept, because
                    // its name is x.
                    if (folder.exists() && folder.isDirectory()) {
                        if (showHidden) {
                            folderList.add(folder);
                        } else if (!folder.getName().startsWith(".")) {
                            folderList.add(folder);
                        }
                    }
                }
            }
            // A null or empty source still calls setItems, which clears whatever the other tab
            // showed.
            adapter.setItems(folderList);
        } else {
            favoriteButton.setBackgroundDrawable(null);
            bookmarkButton.setBackgroundColor(Color.rgb(81, 81, 81));

            favoriteButton.setTypeface(null, Typeface.BOLD);
            bookmarkButton.setTypeface(null, Typeface.NORMAL);

            if (showLabels) {
                favoriteButton.setText(R.string.favorites);
                SpannableString ss = new SpannableString(context.getString(R.string.title_bookmark));
                ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, ss.length(), 0);
                bookmarkButton.setText(ss);
            }

            // Same filtering as the bookmark branch, applied to each FavoriteItem's folder field.
            ArrayList folderList = new ArrayList();
            if (favoriteFolders != null) {
                for (int i = 0; i < favoriteFolders.size(); i++) {
                    FavoriteItem item = (FavoriteItem) favoriteFolders.get(i);
                    File folder = new File(item.folder);
                    if (folder.exists() && folder.isDirectory()) {
                        if (showHidden) {
                            folderList.add(folder);
                        } else if (!folder.getName().startsWith(".")) {
                            folderList.add(folder);
                        }
                    }
                }
            }
            adapter.setItems(folderList);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are matched by identity against the two tab views; each click rebuilds the list
        // from data already loaded, with no reload.
        if (bookmarkButton == v) {
            bookmarkMode.set(true);
            refreshList();
        } else if (favoriteButton == v) {
            bookmarkMode.set(false);
            refreshList();
        }
    }

    /**
     * Loads both lists once per show. needToStop is checked before loading and again in
     * onPostExecute, but not between the two loads.
     */
    private class LoadTask extends CommonTask<Void, Void, Void> {
        private boolean stopped = false;
        private boolean errorFlag = false;
        private String errorMessage = "";

        public LoadTask() {}

        private boolean needToStop() {
            // True if stopTask was called, if the task reports itself cancelled, or if the dialog
            // has been dismissed.
            return stopped ? stopped : isCancelled() ? true : cancelled.get();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * The stopped flag turns later calls into no-ops and is the first thing needToStop checks.
         */
        public void stopTask() {
            if (!stopped) {
                this.stopped = true;
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (needToStop())
                return null;
            try {
                // bookmark를 로딩한다.
                bookmarkFolders = ImageViewerApp.getCacheManager().getBookmarks().getBookmarks(0, 0);
                // favorite을 로딩한다.
                FavoriteDao favoriteDao = new FavoriteDao(ImageViewerApp.thumbnailCache);
                favoriteFolders = favoriteDao.getItems(0, 0);
                // refreshList walks favoriteFolders as it stands, so any ordering has to be
                // applied here.
                FavoriteActivity.sortByPreferredOrder(favoriteFolders);
            } catch (Exception e) {
                AppLog.logThrowable(e);
                // An exception with no message is only logged, and the task then finishes as a
                // success with whatever lists were assigned before the failure, which may still be
                // null.
                if (StringUtils.isNotEmpty(e.getMessage())) {
                    errorFlag = true;
                    errorMessage = e.getMessage();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (needToStop())
                return;
            // A load error is shown as a long toast and closes the dialog without calling the
            // callback.
            if (errorFlag && StringUtils.isNotEmpty(errorMessage)) {
                Toasts.showToastDuration(context, errorMessage, Toast.LENGTH_LONG);
                dismiss();
                return;
            }

            progressBar.setVisibility(View.GONE);
            // Opens on the bookmark tab when at least one bookmark loaded and otherwise on
            // favorites. The count is taken before filtering, so bookmarks that all point to
            // missing folders still select an empty bookmark tab. If bookmarkFolders is null, the
            // mode stays as it was.
            if (bookmarkFolders != null) {
                if (bookmarkFolders.size() > 0) {
                    bookmarkMode.set(true);
                } else {
                    bookmarkMode.set(false);
                }
            }
            refreshList();
        }
    }

    /**
     * Caches the path TextView on each row view so that recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView pathView;
    }

    class FolderAdapter extends BaseAdapter {
        private ArrayList items = new ArrayList();
        private AtomicBoolean changed = new AtomicBoolean(false);

        public FolderAdapter() {}

        /**
         * Copies the given elements into its own list, so later changes to itemList do not alter
         * what is shown.
         */
        public void setItems(ArrayList itemList) {
            items.clear();
            items.addAll(itemList);
            changed.set(true);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // changed is cleared on the first count after setItems and triggers one extra
            // notifyDataSetChanged; later counts skip it.
            if (changed.get()) {
                changed.set(false);
                notifyDataSetChanged();
            }
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions yield null instead of throwing, and the click handler and
            // getView both check for it.
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Inflates a row only when the ListView offers no view to recycle; otherwise it reuses
            // the ViewHolder stored in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.file_copy_move_bookmark_item, parent, false);
                holder = new ViewHolder();
                holder.pathView = (TextView) convertView.findViewById(R.id.folderPathTv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            File folder = (File) getItem(position);
            // With a null folder, a recycled row keeps the text it had before.
            if (folder != null) {
                holder.pathView.setText(folder.getAbsolutePath());
            }
            return convertView;
        }

    }

}
