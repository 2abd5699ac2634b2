/*
 * Shows the user's favorite folders in a drag-sortable list where rows can be added, edited,
 * deleted, reordered, or, for built-in entries with negative ids, switched on and off. A
 * background load task reads the entries from FavoriteDao, sets the on/off state of ids -1 and -2
 * from preferences, applies the saved order and refills the favorites vector the adapter displays.
 * Add, edit and delete write through FavoriteDao and then start a fresh load, while toggles write
 * their preference at once. A new drag order stays in memory until Back, when a save task stores
 * the ids as a comma-separated preference that sortByPreferredOrder reads on the next load, and
 * then closes the activity.
 */
package org.test.flashtest.favorite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.bitmapcache.ViewerSettings;
import app.dialog.DialogHelper;
import app.settings.AppPrefs;

import callback.ResultCallback;

import com.mobeta.android.dslv.DragSortController;

import favorite.FavoriteDao;
import favorite.FavoriteItem;

import java.util.List;
import java.util.Vector;

import note.StringTokenizer2;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;

import com.mobeta.android.dslv.DragSortListView;

public class FavoriteActivity extends MyActivity implements View.OnClickListener {
    private Button addButton;
    /**
     * Backing list for the adapter; the load task clears and refills it in place and only notifies
     * the adapter, so the adapter must keep reading this same vector.
     */
    private Vector favorites = new Vector();
    private LoadFavoritesTask loadTask;
    private SaveOrderTask saveTask;
    private FavoriteListAdapter adapter;
    private DragSortListView listView;
    private ImageView dragHandleView;
    /**
     * Set in onCreate from ThemeUtils.isLightTheme; when true, the gray drag-handle image is used
     * for the header and for every row.
     */
    private boolean isDarkTheme = false;
    private String deleteLabel;
    private String modifyLabel;

    /**
     * Builds the drag controller so that rows are dragged by the view with id dragHandleIv and can
     * be sorted but not removed by the gesture.
     */
    private DragSortController createDragController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.dragHandleIv);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(2);
        controller.setRemoveMode(1);
        controller.setBackgroundColor(Color.parseColor("#C0C0C0"));
        return controller;
    }

    /**
     * The same controller serves as float-view manager and touch listener, and the adapter is the
     * drop listener, so a finished drag ends in FavoriteListAdapter.drop.
     */
    private void initListView() {
        listView = (DragSortListView)findViewById(R.id.list);
        dragHandleView = (ImageView)findViewById(R.id.dragHandleIv);
        adapter = new FavoriteListAdapter(FavoriteActivity.this, R.layout.bookmark_list_row, favorites);
        listView.setAdapter(adapter);
        DragSortController dsController = createDragController(listView);
        listView.setFloatViewManager(dsController);
        listView.setOnTouchListener(dsController);
        listView.setDragEnabled(true);
        listView.setDropListener(adapter);

        if (isDarkTheme) {
            dragHandleView.setImageResource(R.drawable.favorite_list_drag_gray_handler);
        }
    }

    /**
     * Stops any running load first so that two loads cannot both refill favorites; a new task is
     * created each time.
     */
    private void reloadList() {
        cancelLoad();

        loadTask = new LoadFavoritesTask();
        loadTask.startTask((Void)null);
    }

    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.stopTask();
        }
    }

    /**
     * Renders favorite rows and applies drag results; reordering changes only the in-memory list,
     * which is persisted later by SaveOrderTask.
     */
    private class FavoriteListAdapter extends ArrayAdapter implements DragSortListView.DropListener {
        private LayoutInflater inflater;

        public FavoriteListAdapter(Context context, int textViewResourceId, List objects) {
            super(context, textViewResourceId, objects);
            inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Moves the item from index from to index to; e.g. with ids [3,5,7], drop(0,2) removes 3,
         * giving [5,7], then inserts it at 2, giving [5,7,3]. A single row or a drop in place
         * changes nothing.
         */
        @Override
        public void drop(int from, int to) {
            if (getCount() > 1 && from != to) {
                FavoriteItem item = (FavoriteItem)getItem(from);
                remove(item);
                insert(item, to);
                notifyDataSetChanged();
            }
        }

        /**
         * Reuses a recycled row and its ViewHolder when one is given, otherwise inflates one;
         * every bind resets the texts, tags, listeners and visibility, because recycled rows keep
         * the state of their previous item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout layout = null;
            ViewHolder holder = null;

            if (convertView == null) {
                layout = (LinearLayout)inflater.inflate(R.layout.favorite_list_row, parent, false);
                holder = new ViewHolder();
                holder.nameTv = (TextView)layout.findViewById(R.id.nameTv);
                holder.dragHandleIv = (ImageView)layout.findViewById(R.id.dragHandleIv);
                holder.pathTv = (TextView)layout.findViewById(R.id.pathTv);
                holder.changeBtn = (Button)layout.findViewById(R.id.changeBtn);
                holder.deleteBtn = (Button)layout.findViewById(R.id.deleteBtn);
                holder.useToggleBtn = (ToggleButton)layout.findViewById(R.id.useToggleBtn);

                if (isDarkTheme) {
                    holder.dragHandleIv.setImageResource(R.drawable.favorite_list_drag_gray_handler);
                }
                layout.setTag(holder);
            } else {
                layout = (LinearLayout)convertView;
                holder = (ViewHolder)layout.getTag();
            }

            FavoriteItem item = (FavoriteItem)getItem(position);
            if (item != null) {
                holder.nameTv.setText(item.name);
                holder.nameTv.setSelected(true);
                holder.pathTv.setText(item.folder);

                // onClick tells delete from modify by comparing button text with these labels, and
                // reads the row index from the tag set here.
                holder.changeBtn.setText(modifyLabel);
                holder.changeBtn.setTag(position);
                holder.deleteBtn.setText(deleteLabel);
                holder.deleteBtn.setTag(position);

                holder.changeBtn.setOnClickListener(FavoriteActivity.this);
                holder.deleteBtn.setOnClickListener(FavoriteActivity.this);
                holder.useToggleBtn.setOnClickListener(FavoriteActivity.this);

                // Negative ids are built-in system entries: they can only be toggled on or off
                if (item.id < 0) {
                    holder.deleteBtn.setVisibility(View.GONE);
                    holder.changeBtn.setVisibility(View.GONE);
                    holder.useToggleBtn.setVisibility(View.VISIBLE);
                    // The toggle's position tag is only set in this branch, which is the only one
                    // where the toggle is visible and clickable.
                    holder.useToggleBtn.setTag(position);
                    if (item.checked) {
                        holder.useToggleBtn.setChecked(true);
                    } else {
                        holder.useToggleBtn.setChecked(false);
                    }
                } else {
                    holder.deleteBtn.setVisibility(View.VISIBLE);
                    holder.changeBtn.setVisibility(View.VISIBLE);
                    holder.useToggleBtn.setVisibility(View.GONE);
                }
            }

            return layout;
        }
    }

    /**
     * Loads favorites off the UI thread behind a non-cancelable progress dialog and publishes them
     * in onPostExecute.
     */
    class LoadFavoritesTask extends CommonTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private boolean cancelled = false;
        private Vector result = null;

        /**
         * Combines the task's own stop flag with the task framework's cancel state.
         */
        private boolean isStopped() {
            return (cancelled || isCancelled());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // No dialog is shown for a closing activity; progressDialog stays null and
            // onPostExecute skips dismissing it.
            if (isFinishing()) {
                return;
            }

            progressDialog = ProgressDialogs.showProgressDialog(FavoriteActivity.this, "", getString(R.string.msg_wait_a_moment));
            progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        /**
         * Idempotent: a second call returns early; cancel(false) asks the task to stop without
         * interrupting work in progress.
         */
        public void stopTask() {
            if (cancelled == true) {
                return;
            }
            cancelled = true;
            cancel(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Stop and finishing are checked only once, before the query; a stop that arrives
            // afterwards is handled in onPostExecute.
            if (isStopped()) {
                return null;
            }

            if (isFinishing()) {
                return null;
            }

            try {
                FavoriteDao dbHelper = new FavoriteDao(ImageViewerApp.thumbnailCache);
                // Any failure in the query, preference reads or sort is logged and leaves result
                // null or partly processed; onPostExecute then shows whatever result holds.
                result = dbHelper.queryItems(0, 0, true);

                for (Object item : result) {
                    FavoriteItem fi = (FavoriteItem)item;
                    // The on/off state of the built-in entries comes from preferences rather than
                    // the DAO, and both default to true when unset.
                    if (fi.id == -1) {
                        // 시스템  사진경로
                        fi.checked = AppPrefs.getBooleanPrefOr(ImageViewerApp.instance, "pref_fav_use_dcim", true);
                    } else if (fi.id == -2) {
                        // 시스템 음악 경로
                        fi.checked = AppPrefs.getBooleanPrefOr(ImageViewerApp.instance, "pref_fav_use_muisic", true);
                    }
                }

                sortByPreferredOrder(result);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (isFinishing()) {
                return;
            }

            // The dialog is dismissed before the stop check so that a stopped task does not leave
            // it on screen.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (isStopped()) {
                return;
            }

            // Clearing and refilling in place keeps the adapter's list reference valid; a null
            // result leaves the list empty.
            favorites.clear();
            if (this.result != null) {
                favorites.addAll(this.result);
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reorders the vector in place so that ids named in the saved preference come first, in saved
     * order, and all others follow in their original relative order. E.g. ids [3,-1,5,-2] with
     * saved "5,-1": 5 moves to index 0, giving [5,3,-1,-2], then -1 moves to index 1, giving
     * [5,-1,3,-2].
     */
    public static void sortByPreferredOrder(Vector favorites) {
        if (favorites == null || favorites.size() == 0) {
            return;
        }

        String listOrder = AppPrefs.getStringPrefOr(ImageViewerApp.instance, "pref_fav_list_order", "");

        // With no saved order, the vector keeps the order the query returned.
        if (!StringUtils.isNotEmpty(listOrder)) {
            return;
        }

        // Move each saved id, in saved order, to the front of the list
        StringTokenizer2 st = new StringTokenizer2(listOrder, ",");
        int newPosition = 0;
        while (st.hasMore()) {
            String item = st.next();
            // Empty tokens are skipped; tokens that are not integers are logged and skipped, and
            // ids no longer in the list are ignored without advancing newPosition.
            if (StringUtils.isNotEmpty(item)) {
                try {
                    int id = Integer.parseInt(item);
                    for (int i = 0; i < favorites.size(); i++) {
                        FavoriteItem fi = (FavoriteItem)favorites.get(i);
                        if (fi.id == id) {
                            favorites.remove(i);
                            favorites.add(newPosition, fi);
                            newPosition++;
                            break;
                        }
                    }
                } catch (NumberFormatException e) {
                    AppLog.logThrowable(e);
                }
            }
        }
    }

    /**
     * Holds a row's child views in the row's tag so that getView does not look them up again on
     * recycled rows.
     */
    class ViewHolder {
        TextView nameTv;
        ImageView dragHandleIv;
        TextView pathTv;
        Button changeBtn;
        Button deleteBtn;
        ToggleButton useToggleBtn;
    }

    /**
     * Back does not call super; the save task stores the order and then finishes the activity
     * itself. The null check keeps repeated Back presses from starting a second save.
     */
    @Override
    public void onBackPressed() {
        if (saveTask == null) {
            saveTask = new SaveOrderTask();
            saveTask.startTask((Void)null);
        }
    }

    /**
     * Stores the current list order as comma-joined ids and then closes the activity.
     */
    class SaveOrderTask extends CommonTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private boolean cancelled = false;
        private Vector result = null;

        private boolean isStopped() {
            return (cancelled || isCancelled());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialogs.showProgressDialog(FavoriteActivity.this, "", getString(R.string.msg_wait_a_moment));
            progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isStopped()) {
                return null;
            }

            if (isFinishing()) {
                return null;
            }

            try {
                // The ids are read from the adapter in display order, e.g. ids 5, -1, 3 become
                // "5,-1,3". With an empty list nothing is written and the previously saved order
                // remains.
                if (adapter != null && adapter.getCount() > 0) {
                    StringBuilder sb = new StringBuilder();
                    int cnt = adapter.getCount();
                    for (int i = 0; i < cnt; i++) {
                        FavoriteItem item = (FavoriteItem)adapter.getItem(i);
                        if (i > 0) {
                            sb.append(",");
                        }
                        sb.append(String.valueOf(item.id));
                    }
                    AppPrefs.putStringPref(ImageViewerApp.instance, "pref_fav_list_order", sb.toString());
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // finish sits in finally so that the activity closes even when it is already finishing
            // or dismissing the dialog throws.
            try {
                if (isFinishing()) {
                    return;
                }

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } finally {
                FavoriteActivity.this.finish();
            }
        }
    }

    /**
     * Handles the add button and the per-row buttons of the list.
     */
    @Override
    public void onClick(View v) {
        // The add button is matched by identity before the type checks because it is itself a
        // Button.
        if (addButton == v) {
            String foldNm = getString(R.string.fav_add);
            String label1 = getString(R.string.name);
            String value1 = "";
            String label2 = getString(R.string.folder);
            String value2 = "";
            try {
                // The dialog passes back name and folder; the entry is stored only when both are
                // non-blank after trimming, and the list is reloaded only if the DAO reports
                // success.
                DialogHelper.showFavoriteFolderDialog(FavoriteActivity.this, foldNm, label1, value1, label2, value2, new ResultCallback<String[]>() {

                    @Override
                    public void run(String[] result) {
                        if (result != null && result.length == 2) {
                            String name = result[0];
                            String folder = result[1];

                            name = name.trim();
                            folder = folder.trim();

                            if (name.length() > 0 && folder.length() > 0) {
                                FavoriteDao dbdao = new FavoriteDao(ImageViewerApp.thumbnailCache);
                                if (dbdao.add(name, folder)) {
                                    reloadList();
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        } else if (v instanceof ToggleButton) {
            ToggleButton toggleButton = (ToggleButton)v;
            // The tag is the row position set in getView; the item's checked flag is updated in
            // memory so that redraws show the new state.
            int pos = (Integer)toggleButton.getTag();
            FavoriteItem item = (FavoriteItem)adapter.getItem(pos);
            if (toggleButton.isChecked()) {
                item.checked = true;
            } else {
                item.checked = false;
            }

            // Only ids -1 and -2 have a stored on/off preference; the load task reads these same
            // keys.
            if (item.id == -1) {
                // 시스템  사진경로
                AppPrefs.putBooleanPref(ImageViewerApp.instance, "pref_fav_use_dcim", item.checked);
            } else if (item.id == -2) {
                // 시스템 음악 경로
                AppPrefs.putBooleanPref(ImageViewerApp.instance, "pref_fav_use_muisic", item.checked);
            }
        } else if (v instanceof Button) {
            try {
                Button btn = (Button)v;
                String txt = btn.getText().toString();
                // Which action a button performs is decided by its text, so deleteLabel and
                // modifyLabel must match what getView wrote on the buttons.
                if (deleteLabel.equals(txt)) {
                    int pos = (Integer)btn.getTag();
                    final FavoriteItem item = (FavoriteItem)adapter.getItem(pos);
                    if (item != null) {
                        // 즐겨찾기 삭제
                        FavoriteDao dbdao = new FavoriteDao(ImageViewerApp.thumbnailCache);
                        // The entry is deleted in the DAO by id, and the list is reloaded only
                        // when the DAO reports success.
                        if (dbdao.remove(item.id)) {
                            reloadList();
                        }
                    }
                } else if (modifyLabel.equals(txt)) {
                    int pos = (Integer)btn.getTag();
                    final FavoriteItem item = (FavoriteItem)adapter.getItem(pos);
                    if (item != null) {
                        String foldNm = getString(R.string.fav_edit);
                        String label1 = getString(R.string.name);
                        String value1 = item.name;
                        String label2 = getString(R.string.folder);
                        String value2 = item.folder;
                        try {
                            // The dialog is prefilled with the current name and folder; the
                            // captured item supplies the id to update, and blank results after
                            // trimming are ignored.
                            DialogHelper.showFavoriteFolderDialog(FavoriteActivity.this, foldNm, label1, value1, label2, value2, new ResultCallback<String[]>() {

                                @Override
                                public void run(String[] result) {
                                    if (result != null && result.length == 2) {
                                        String name = result[0];
                                        String folder = result[1];

                                        name = name.trim();
                                        folder = folder.trim();

                                        if (name.length() > 0 && folder.length() > 0) {
                                            FavoriteDao dbdao = new FavoriteDao(ImageViewerApp.thumbnailCache);
                                            if (dbdao.update(item.id, name, folder)) {
                                                reloadList();
                                            }
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    /**
     * Reapplies the app's language setting after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be chosen before super.onCreate and setContentView so that the inflated
        // views use it; for other values the manifest theme stays in effect.
        int brightness = ViewerSettings.getInstance().appTheme;
        if (brightness == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        } else if (brightness == 2 || brightness == 3) {
            this.setTheme(R.style.Theme_AppCompat_Light_NoActionBar_Dark);
        }
        super.onCreate(savedInstanceState);
        isDarkTheme = ThemeUtils.isLightTheme(this);
        setContentView(R.layout.favorite_list);

        // The labels are loaded before the list is set up so that every bound row and every click
        // comparison sees the same strings.
        deleteLabel = getString(R.string.delete);
        modifyLabel = getString(R.string.modify);

        addButton = (Button)findViewById(R.id.addBtn);

        initListView();

        // The first load starts here; the list stays empty until its onPostExecute fills
        // favorites.
        reloadList();

        addButton.setOnClickListener(this);
    }

    /**
     * Stops a pending load so that it does not publish results into a destroyed activity; a
     * running save task is left to finish.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadTask != null) {
            loadTask.stopTask();
        }
    }

}
