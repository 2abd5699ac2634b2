/*
 * Shows a dialog of recently opened file paths read from the history store and reports the user's
 * choice through a two-argument callback. showDialog requests the left-icon window feature before
 * show() so that onCreate can set the icon. onCreate then sizes the window, wires the list and the
 * delete-list button, and loads history through FallbackTask into the items Vector it shares with
 * the adapter. The callback gets (path, FALSE) for a picked row, (null, TRUE) for the delete-list
 * button and (null, null) on cancel. A row's delete mark removes that entry on the task executor
 * and reloads the list on the UI thread, and dismissing empties items.
 */
package org.test.flashtest.viewer.text.bookmark;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import callback.BiCallback;

import java.util.List;
import java.util.Vector;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.ThemeUtils;

import app.dialog.DialogHelper;
import app.store.HistoryDao;
import app.store.HistoryEntry;
import task.FallbackTask;

public class TvHistoryOpenDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, View.OnClickListener {
    private Activity activity;
    public HistoryAdapter adapter;
    private int deleteButtonWidth;
    /**
     * Delete-list button; onClick checks for it first, since it and the row delete marks share one
     * click handler.
     */
    private Button deleteListButton;
    private TextView emptyView;
    private boolean grayTheme = false;
    private HistoryDao historyDb;
    /**
     * Only showDialog assigns it, and every way the dialog ends reports through it.
     */
    private BiCallback listener;
    private ListView listView;
    /**
     * Backing list the adapter reads directly; each change is followed by notifyDataSetChanged.
     */
    private Vector items = new Vector();

    private class HistoryAdapter extends ArrayAdapter {
        private LayoutInflater inflater = ((LayoutInflater) TvHistoryOpenDialog.this.activity.getSystemService("layout_inflater"));

        public HistoryAdapter(Context ctx, int boxViewId, List mediaList) {
            super(ctx, boxViewId, mediaList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a freshly inflated row gets child lookups and a new ViewHolder stored in its
            // tag; a recycled row reuses its holder, so every row must come from the same layout.
            RelativeLayout layout;
            ViewHolder holder;
            if (convertView == null) {
                layout = (RelativeLayout) this.inflater.inflate(R.layout.bookmark_list_row, parent, false);
                holder = new ViewHolder();
                holder.deleteButton = (ImageView) layout.findViewById(R.id.bookmarkDel);
                holder.folderText = (TextView) layout.findViewById(R.id.bookmarkFolder);
                layout.setTag(holder);
            } else {
                layout = (RelativeLayout) convertView;
                holder = (ViewHolder) layout.getTag();
            }
            HistoryEntry item = null;
            if (position >= 0 && position < getCount()) {
                item = (HistoryEntry) getItem(position);
            }
            // An out-of-range position leaves item null, and the row is returned still showing
            // whatever a recycled row held.
            if (item != null) {
                if (TvHistoryOpenDialog.this.grayTheme) {
                    holder.deleteButton.setImageResource(R.drawable.delete_x_mark_gray);
                } else {
                    holder.deleteButton.setImageResource(R.drawable.delete_x_mark);
                }
                holder.folderText.setText(item.filePath);
                holder.folderText.setSelected(true);
                // Measured once, from the first bound row, as the button width plus 10dp; for
                // example, a 40 px button at density 3.0 gives 40 + 30 = 70 px.
                if (TvHistoryOpenDialog.this.deleteButtonWidth == 0) {
                    float posDel = (int) DensityUtil.dpToPx(getContext(), 10.0f);
                    TvHistoryOpenDialog.this.deleteButtonWidth = (int) (holder.deleteButton.getWidth() + posDel);
                }
                // onClick deletes the entry held in this tag.
                holder.deleteButton.setTag(item);
                holder.deleteButton.setOnClickListener(TvHistoryOpenDialog.this);
            }
            return layout;
        }
    }

    /**
     * Holds the two child views found once per inflated row, so rebinding skips findViewById.
     */
    class ViewHolder {
        ImageView deleteButton;
        TextView folderText;

        ViewHolder() {
        }
    }

    public TvHistoryOpenDialog(Activity activity, boolean isGray) {
        super(activity);
        this.grayTheme = isGray;
        initDialog(activity);
    }

    /**
     * Registers the dialog as its own cancel and dismiss listener and resets the measured width so
     * the next bound row measures it.
     */
    private void initDialog(Activity activity) {
        this.activity = activity;
        setOnCancelListener(this);
        setOnDismissListener(this);
        this.deleteButtonWidth = 0;
    }

    private void initListView() {
        this.listView = (ListView) findViewById(R.id.list);
        this.listView.setEmptyView(this.emptyView);
        this.adapter = new HistoryAdapter(this.activity, R.layout.bookmark_list_row, this.items);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long rowId) {
                // A pick reports the path with FALSE to tell it apart from delete-list; dismiss()
                // then runs onDismiss, not onCancel, so no (null, null) report follows.
                if (position > -1) {
                    HistoryEntry item = (HistoryEntry) TvHistoryOpenDialog.this.adapter.getItem(position);
                    if (item != null) {
                        TvHistoryOpenDialog.this.listener.onResult(item.filePath, Boolean.FALSE);
                    }
                    TvHistoryOpenDialog.this.dismiss();
                }
            }
        });
        // Consumes touches that fall on the delete button area at the right edge of a row
        this.listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    // Keeps only the action code; down, up and pointer-up (0, 1, 6) are the only
                    // actions tested against the strip.
                    int maskedAction = event.getAction() & 255;
                    int x = (int) event.getX();
                    event.getY();
                    if (!(maskedAction == 0 || maskedAction == 1 || maskedAction == 6)) {
                        return false;
                    }
                    Rect drawingRect = new Rect();
                    view.getDrawingRect(drawingRect);
                    // Example: a 972 px list with a 70 px strip claims touches at x > 902, and
                    // returning true keeps the list's own touch handling from running for them.
                    if (x > drawingRect.width() - TvHistoryOpenDialog.this.deleteButtonWidth) {
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    AppLog.logThrowable((Throwable) e);
                }
                return false;
            }
        });
    }

    /**
     * Replaces the full width set in onCreate with 90% of the display width while the height stays
     * wrap-content (-2); for example, 1080 px gives 972 px. A failure is only logged, and the
     * earlier layout stays.
     */
    private void setDialogWidth() {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            getWindow().setLayout((int) (((double) dm.widthPixels) * 0.9d), -2);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    public static TvHistoryOpenDialog showDialog(Activity activity, boolean isGray, String title, BiCallback callback) {
        TvHistoryOpenDialog dialog = new TvHistoryOpenDialog(activity, isGray);
        // Feature 3 (left icon) has to be requested before show() runs onCreate and
        // setContentView.
        dialog.getWindow().requestFeature(3);
        dialog.listener = callback;
        dialog.setTitle(title);
        dialog.show();
        return dialog;
    }

    /**
     * Hands the history check to FallbackTask and runs action only for a non-null true result; on
     * error it only logs, and action does not run.
     */
    public static void runIfHasHistory(final Runnable action) {
        new FallbackTask(() -> hasHistory(), new FallbackTask.ResultListener() {
            public void onSuccess(Boolean o) {
                if (o != null && o.booleanValue()) {
                    action.run();
                }
            }

            @Override
            public void onError(Throwable t) {
                AppLog.logThrowable(t);
            }

            @Override
            public void onResult(Object o) {
                onSuccess((Boolean) o);
            }
        }).execute();
    }

    /**
     * A null or empty recent list means there is no history.
     */
    private static Boolean hasHistory() {
        Vector list = new HistoryDao(ImageViewerApp.imageLoader).listRecent();
        if (list == null || list.size() <= 0) {
            return Boolean.valueOf(false);
        }
        return Boolean.valueOf(true);
    }

    /**
     * Same query as the reload after a delete, so both show the same set.
     */
    private Vector loadHistory() {
        return this.historyDb.listRecent();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // (null, null) marks a cancel, distinct from a pick (FALSE) and from delete-list (TRUE).
        this.listener.onResult(null, null);
    }

    @Override
    public void onClick(View v) {
        // Delete-list only reports (null, TRUE) and closes; no entry is deleted in this method.
        if (this.deleteListButton == v) {
            this.listener.onResult(null, Boolean.TRUE);
            dismiss();
            return;
        }
        try {
            // A view with no tag gives null and is ignored.
            final HistoryEntry item = (HistoryEntry) v.getTag();
            if (item != null) {
                ImageViewerApp.getTaskExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The entry was captured at click time, so a reload that shrinks the list
                        // since then does not change which entry is deleted.
                        if (item != null) {
                            try {
                                // The list is reloaded only after the DAO reports a successful
                                // delete.
                                if (TvHistoryOpenDialog.this.historyDb.delete(item.id)) {
                                    final Vector list = TvHistoryOpenDialog.this.historyDb.listRecent();
                                    TvHistoryOpenDialog.this.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Refills in place, because the adapter holds this
                                            // same Vector instance.
                                            TvHistoryOpenDialog.this.items.clear();
                                            TvHistoryOpenDialog.this.items.addAll(list);
                                            TvHistoryOpenDialog.this.adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_history_list);
        int icon = DialogHelper.getInfoIcon(0);
        if (ThemeUtils.isLightTheme(getContext())) {
            icon = DialogHelper.getInfoIcon(2);
        }
        getWindow().setFeatureDrawableResource(3, icon);
        // Sets full width first; setDialogWidth then narrows it to 90% of the display.
        getWindow().setLayout(-1, -2);
        setDialogWidth();
        // emptyView has to be found before initListView passes it to setEmptyView.
        this.emptyView = (TextView) findViewById(R.id.empty);
        this.deleteListButton = (Button) findViewById(R.id.deleteListBtn);
        this.deleteListButton.setOnClickListener(this);
        initListView();
        // The DAO is created before the load starts, because loadHistory and onClick both read it.
        this.historyDb = new HistoryDao(ImageViewerApp.imageLoader);
        new FallbackTask(() -> loadHistory(), new FallbackTask.ResultListener() {
            public void onSuccess(Vector o) {
                // A null or empty result leaves items empty, so the list shows emptyView.
                if (o != null && o.size() > 0) {
                    TvHistoryOpenDialog.this.items.addAll(o);
                    TvHistoryOpenDialog.this.adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Throwable t) {
                AppLog.logThrowable(t);
            }

            @Override
            public void onResult(Object o) {
                onSuccess((Vector) o);
            }
        }).execute();
    }

    @Override
    public void onDismiss(DialogInterface arg0) {
        // Clearing on every close empties the shared list, so the adapter keeps no stale entries.
        this.items.clear();
    }
}
