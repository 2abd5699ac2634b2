/*
 * Shows a dialog listing stored bookmarks, either those saved for one path or, when no folder name
 * is set, whatever the DAO's listPage(0, 0) returns. showDialog builds the dialog, requests the
 * left-icon window feature before show() triggers onCreate, and stores the callback. onCreate
 * inflates the layout, binds the shared items Vector to the adapter and loads rows through
 * FallbackTask. Tapping a row sends its line number and distance from top to the callback and
 * dismisses, while tapping a row's delete mark removes it on the task executor and reloads the
 * list on the UI thread. Cancelling reports null, and dismissing empties items.
 */
package org.test.flashtest.viewer.text.bookmark;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import callback.ResultCallback;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;

import app.dialog.DialogHelper;
import app.store.Bookmark;
import app.store.BookmarkDao;
import task.FallbackTask;

public class TvBookMarkDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, View.OnClickListener {
    /**
     * Receives {lineNum, distanceFromTop} when a row is picked, or null on cancel; only showDialog
     * assigns it.
     */
    private ResultCallback callback;
    private Activity activity;
    public BookMarkAdapter adapter;
    /**
     * Pixel width of the strip at each row's right edge that onTouch claims; stays 0 until the
     * first bound row measures it.
     */
    private int deleteButtonWidth;
    public TextView emptyView;
    /**
     * Path whose bookmarks are listed; when it is null or empty, both the first load and the
     * reload after a delete use listPage(0, 0) instead.
     */
    private String folderName;
    private boolean grayTheme = false;
    public ListView listView;
    /**
     * Backing list the adapter reads directly, so each change must be followed by
     * notifyDataSetChanged; onDismiss empties it.
     */
    private Vector items = new Vector();
    private BookmarkDao bookMarkDb;

    private class BookMarkAdapter extends ArrayAdapter {
        private ImageView deleteButton;
        private TextView folderText;
        private LayoutInflater inflater = ((LayoutInflater) TvBookMarkDialog.this.activity.getSystemService("layout_inflater"));

        public BookMarkAdapter(Context ctx, int boxViewId, List mediaList) {
            super(ctx, boxViewId, mediaList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given; its child views are looked up again on
            // every call and kept in the adapter's fields only for this bind.
            RelativeLayout layout = convertView == null ? (RelativeLayout) this.inflater.inflate(R.layout.bookmark_list_row, parent, false) : (RelativeLayout) convertView;
            if (position >= 0 && position < getCount()) {
                Bookmark bm = (Bookmark) getItem(position);
                if (bm != null) {
                    this.deleteButton = (ImageView) layout.findViewById(R.id.bookmarkDel);
                    this.folderText = (TextView) layout.findViewById(R.id.bookmarkFolder);
                    if (TvBookMarkDialog.this.grayTheme) {
                        this.deleteButton.setImageResource(R.drawable.delete_x_mark_gray);
                    } else {
                        this.deleteButton.setImageResource(R.drawable.delete_x_mark);
                    }
                    this.folderText.setText(String.valueOf(bm.lineNum) + ": " + bm.comment);
                    this.folderText.setSelected(true);
                    // Measured once, from the first bound row, as the button width plus 10dp of
                    // slack; for example, a 48 px button at density 2.0 gives 48 + 20 = 68 px.
                    if (TvBookMarkDialog.this.deleteButtonWidth == 0) {
                        float posDel = (int) DensityUtil.dpToPx(getContext(), 10.0f);
                        TvBookMarkDialog.this.deleteButtonWidth = (int) (this.deleteButton.getWidth() + posDel);
                    }
                    // The position tag lets onClick find the bookmark in items as the list stood
                    // at this bind.
                    this.deleteButton.setTag(Integer.valueOf(position));
                    this.deleteButton.setOnClickListener(TvBookMarkDialog.this);
                }
            }
            return layout;
        }
    }

    public TvBookMarkDialog(Activity activity, boolean isGray) {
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
        this.adapter = new BookMarkAdapter(this.activity, R.layout.bookmark_list_row, this.items);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long rowId) {
                // dismiss() goes through onDismiss, not onCancel, so a pick that finds no bookmark
                // closes without ever calling the callback.
                if (position > -1) {
                    Bookmark bookmark = (Bookmark) TvBookMarkDialog.this.adapter.getItem(position);
                    if (bookmark != null) {
                        TvBookMarkDialog.this.callback.run(new Integer[]{Integer.valueOf(bookmark.lineNum), Integer.valueOf(bookmark.distanceFromTop)});
                    }
                    TvBookMarkDialog.this.dismiss();
                }
            }
        });
        // Consumes touches that fall on the delete button area at the right edge of a row
        this.listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    // Keeps only the action code (ACTION_MASK); down, up and pointer-up (0, 1, 6)
                    // are the only actions tested against the strip.
                    int maskedAction = event.getAction() & 255;
                    int x = (int) event.getX();
                    event.getY();
                    if (!(maskedAction == 0 || maskedAction == 1 || maskedAction == 6)) {
                        return false;
                    }
                    Rect drawingRect = new Rect();
                    view.getDrawingRect(drawingRect);
                    // Example: a 1000 px wide list with a 68 px strip claims touches at x > 932,
                    // and returning true keeps the list's own touch handling from running for
                    // them.
                    if (x > drawingRect.width() - TvBookMarkDialog.this.deleteButtonWidth) {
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

    public static TvBookMarkDialog showDialog(Activity activity, boolean isGray, String title, String folder, ResultCallback r) {
        TvBookMarkDialog dialog = new TvBookMarkDialog(activity, isGray);
        // Window feature 3 is the left icon; it has to be requested before show() runs onCreate
        // and setContentView, where the icon drawable is set.
        dialog.getWindow().requestFeature(3);
        dialog.callback = r;
        dialog.folderName = folder;
        dialog.setTitle(title);
        dialog.show();
        return dialog;
    }

    /**
     * Hands the check for bookmarks on the file's absolute path to FallbackTask and runs action
     * only for a non-null true result; on error it only logs, and action does not run.
     */
    public static void runIfHasBookmarks(final File file, final Runnable action) {
        new FallbackTask(() -> hasBookmarks(file), new FallbackTask.ResultListener() {
            public void onSuccess(Boolean result) {
                if (result != null && result.booleanValue()) {
                    action.run();
                }
            }

            @Override
            public void onError(Throwable t) {
                AppLog.logThrowable(t);
            }

            @Override
            public void onResult(Object o) {
                // The generic result arrives as Object and is cast back to the Boolean the
                // supplier returned.
                onSuccess((Boolean) o);
            }
        }).execute();
    }

    /**
     * A null list and an empty list both count as having no bookmarks.
     */
    private static Boolean hasBookmarks(File file) {
        Vector list = new BookmarkDao(ImageViewerApp.imageLoader).listByPath(file.getAbsolutePath());
        if (list == null || list.size() <= 0) {
            return Boolean.valueOf(false);
        }
        return Boolean.valueOf(true);
    }

    /**
     * Uses the same branch as the reload in onClick; the two must stay in step for the list to
     * show the same set after a delete.
     */
    private Vector loadBookmarks() {
        if (TextUtils.isEmpty(this.folderName)) {
            return this.bookMarkDb.listPage(0, 0);
        }
        return this.bookMarkDb.listByPath(this.folderName);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel reports null so the caller can tell it apart from a pick; the dismiss that
        // follows then clears items.
        this.callback.run(null);
    }

    @Override
    public void onClick(View v) {
        try {
            // The tag is the row position set in getView, read against items as it stands at click
            // time.
            final Integer position = (Integer) v.getTag();
            if (position != null) {
                final Bookmark comment = (Bookmark) this.items.get(position.intValue());
                ImageViewerApp.getTaskExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The list is reloaded only when the DAO reports a successful delete;
                        // otherwise it stays as it was.
                        if (TvBookMarkDialog.this.bookMarkDb.delete(comment.id)) {
                            final Vector list = TextUtils.isEmpty(TvBookMarkDialog.this.folderName) ? TvBookMarkDialog.this.bookMarkDb.listPage(0, 0) : TvBookMarkDialog.this.bookMarkDb.listByPath(TvBookMarkDialog.this.folderName);
                            TvBookMarkDialog.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Refills in place instead of assigning a new Vector, because
                                    // the adapter holds this same instance.
                                    TvBookMarkDialog.this.items.clear();
                                    TvBookMarkDialog.this.items.addAll(list);
                                    TvBookMarkDialog.this.adapter.notifyDataSetChanged();
                                }
                            });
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
        setContentView(R.layout.bookmark_list);
        if (this.grayTheme) {
            getWindow().setFeatureDrawableResource(3, DialogHelper.getInfoIcon(2));
        } else {
            getWindow().setFeatureDrawableResource(3, DialogHelper.getInfoIcon(0));
        }
        // emptyView has to be found before initListView, which passes it to setEmptyView.
        this.emptyView = (TextView) findViewById(R.id.empty);
        initListView();
        // The DAO is created before the load starts, since loadBookmarks and onClick both read it.
        this.bookMarkDb = new BookmarkDao(ImageViewerApp.imageLoader);
        new FallbackTask(() -> loadBookmarks(), new FallbackTask.ResultListener() {
            public void onSuccess(Vector result) {
                // A null or empty result leaves items empty, so the list shows emptyView.
                if (result != null && result.size() > 0) {
                    TvBookMarkDialog.this.items.addAll(result);
                    TvBookMarkDialog.this.adapter.notifyDataSetChanged();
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
        // Clearing the shared items drops the loaded bookmarks each time the dialog closes,
        // whether by pick or cancel.
        this.items.clear();
    }
}
