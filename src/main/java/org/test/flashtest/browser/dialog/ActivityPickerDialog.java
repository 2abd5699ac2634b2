/*
 * Lets the user pick one activity that can handle a given intent and hands back its package and
 * class name. pickActivity stores the callback and starts a FallbackTask that runs
 * queryActivities, which turns the package manager's matches into labelled, icon-bearing items.
 * When the task reports a non-empty list, showDialog builds a list dialog with a search box in its
 * title, and bindListeners connects the list clicks and search text to the adapter. A list click
 * reports the chosen item to the callback, and both that path and cancelling the dialog call
 * release, which stops the loader and drops the adapter and callback.
 */
package org.test.flashtest.browser.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;
import java.util.List;

import callback.ResultCallback;

import task.FallbackTask;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.StringUtils;

public class ActivityPickerDialog {
    private ListView listView;
    private PickActivityForIntentAdapter adapter;
    private SearchView searchView;

    /**
     * Task that builds the activity list; it is null before pickActivity and again after release.
     */
    private FallbackTask loader;
    /**
     * Receives a two-element String array, package name then activity class name; cleared by
     * release.
     */
    private ResultCallback resultCallback;

    /**
     * Needs listView, adapter and searchView already set, which showDialog does just before
     * calling this.
     */
    private void bindListeners(final Context context, final AlertDialog dialog) {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // release nulls the adapter, so this check covers a click that arrives after release
            // has run.
            if (adapter != null) {
                ActivityItem item = (ActivityItem) adapter.getItem(position);
                if (item != null && resultCallback != null) {
                    resultCallback.run(new String[]{item.packageName, item.className});
                }
            }

            // Release comes before dismiss so the loader is cancelled and the callback is cleared
            // once a choice is made.
            release();
            dialog.dismiss();
        });

        searchView.setOnCloseListener(() -> {
            // Closing the search box clears the filter so the full list shows again.
            adapter.setFilter("");
            return false;
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to SearchView's default handling; filtering
                // already happens on each keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // The query is lower-cased before it reaches the adapter, and returning true marks
                // the change as handled.
                String val = s.toLowerCase();
                adapter.setFilter(val);
                return true;
            }
        });
    }

    /**
     * Can run more than once: the loader is null-checked, and the other fields are just set to
     * null again.
     */
    private void release() {
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
        adapter = null;
        resultCallback = null;
    }

    /**
     * result holds the ActivityItem objects built by queryActivities.
     */
    private void showDialog(Context context, ArrayList result) {
        View title = LayoutInflater.from(context).inflate(R.layout.pick_activities_dialog_title, null);
        View body = LayoutInflater.from(context).inflate(R.layout.pick_activities_dialog, null);
        TextView titleTv = (TextView) title.findViewById(R.id.titleTv);
        titleTv.setText(R.string.select_app);
        searchView = (SearchView) title.findViewById(R.id.searchView);

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
        builder.setCustomTitle(title);
        builder.setView(body);
        // Back, outside touch or dialog.cancel() all end here, so the loader and callback are
        // dropped without reporting a choice.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                release();
            }
        });

        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only on key-up of a press that was not cancelled, so one Back press
                // triggers one step: an expanded search box is collapsed first, and only a second
                // press cancels the dialog, which then runs the cancel listener.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    if (!searchView.isIconified()) {
                        searchView.setIconified(true);
                        return true;
                    } else {
                        dialog.cancel();
                        return true;
                    }
                }
                return false;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        // The list view comes from the body inflated above, so it can be wired after show().
        listView = (ListView) body.findViewById(R.id.listview);
        adapter = new PickActivityForIntentAdapter(context, listView, result);
        bindListeners(context, dialog);
    }

    /**
     * Returns an empty list when nothing matches; MATCH_DEFAULT_ONLY keeps only activities that
     * accept CATEGORY_DEFAULT.
     */
    private ArrayList queryActivities(Context context, Intent intent) {
        ArrayList activities = new ArrayList();

        PackageManager packageManager = context.getPackageManager();

        List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (infos == null) {
            return activities;
        }

        for (int i = 0; i < infos.size(); i++) {
            // A failure on one entry is logged and only that entry is skipped, so the other
            // entries still load.
            try {
                ResolveInfo r = infos.get(i);
                ApplicationInfo applicationInfo = r.activityInfo.applicationInfo;
                String label = r.loadLabel(packageManager).toString();
                try {
                    BitmapDrawable bitmapDrawable = null;
                    Drawable drawable = r.loadIcon(packageManager);
                    if (drawable instanceof BitmapDrawable) {
                        bitmapDrawable = (BitmapDrawable) drawable;
                    }
                    // Non-bitmap icons are rendered into a bitmap
                    if (bitmapDrawable == null) {
                        // The bitmap takes the drawable's intrinsic size; a drawable reporting a
                        // width or height of zero or less makes createBitmap throw, and the outer
                        // catch drops that entry.
                        Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);
                        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawable.draw(canvas);
                        bitmapDrawable = new BitmapDrawable(bmp);
                    }
                    // Entries whose label is empty are left out of the list.
                    if (StringUtils.isNotEmpty(label)) {
                        activities.add(new ActivityItem(bitmapDrawable, label, r.activityInfo.packageName, r.activityInfo.name));
                    }

                } catch (OutOfMemoryError e) {
                    AppLog.logThrowable(e);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
        return activities;
    }

    /**
     * If the query finds nothing, no dialog appears and the callback is never run; errors are
     * logged and shown as a toast only when they carry a message.
     */
    public void pickActivity(Context context, final Intent intent, ResultCallback result) {
        this.resultCallback = result;
        loader = new FallbackTask(() -> queryActivities(context, intent),
                new FallbackTask.ResultListener() {
                    public void showResults(ArrayList result) {
                        if (result.size() > 0) {
                            showDialog(context, result);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppLog.logThrowable(e);
                        if (StringUtils.isNotEmpty(e.getMessage())) {
                            Toasts.showToastDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onResult(Object result) {
                        // The loader's result is the ArrayList returned by queryActivities.
                        showResults((ArrayList) result);
                    }
                });
        loader.execute();
    }

    /**
     * One row of the picker; the icon is always a BitmapDrawable, because queryActivities converts
     * other drawables.
     */
    class ActivityItem {
        BitmapDrawable icon;
        String label;
        String packageName;
        String className;

        public ActivityItem(BitmapDrawable icon, String label, String packageName, String className) {
            this.icon = icon;
            this.label = label;
            this.packageName = packageName;
            this.className = className;
        }
    }
}
