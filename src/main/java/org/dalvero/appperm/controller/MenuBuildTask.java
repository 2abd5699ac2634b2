/*
 * Counts, in the background, how many installed non-system packages hold each permission queued
 * with addItem, then hands the list to a callback. Callers add items and set the callback before
 * start(). The background loop updates the shared items list, and onPostExecute later delivers
 * that same list. A loading dialog is shown in onPreExecute and dismissed either on completion or
 * by stopTask. A stop request makes the run report failure, so no callback fires.
 */
package org.dalvero.appperm.controller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import app.model.ScanItem;
import org.dalvero.appperm.view.LoadDialog;
import org.test.flashtest.util.CommonTask;

public class MenuBuildTask extends CommonTask<Void, Void, Boolean> {

    private PackageManager packageManager = null;
    private List<ScanItem> items = new ArrayList<>();
    private LoadDialog loadDialog = null;
    private Context context;
    private MenuBuildCallback callback = null;
    /**
     * Set once by stopTask and checked together with isCancelled, so either kind of stop ends the
     * scan and suppresses the callback.
     */
    private boolean stopRequested = false;

    public MenuBuildTask(Context context) {
        this.context = context;
        packageManager = context.getPackageManager();
    }

    private boolean shouldStop() {
        return stopRequested || isCancelled();
    }

    public void start() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Call only before start(), since the background loop reads items without any locking. The
     * path argument is the permission name later passed to checkPermission; packageName is only
     * stored as the item's name.
     */
    public void addItem(int size, String packageName, String path) {
        ScanItem item = new ScanItem();
        item.setSize(size);
        item.setName(packageName);
        item.setPath(path);
        items.add(item);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean isSuccess = false;
        try {
            for (PackageInfo packageInfo : packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
                if (shouldStop()) break;
                // Packages with FLAG_SYSTEM set are skipped, so system apps never add to any
                // count.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) continue;

                // count the installed apps that hold each item's permission
                for (int i = 0; i < items.size(); i++) {
                    ScanItem item = items.get(i);
                    if (packageManager.checkPermission(item.getPath(), packageInfo.packageName) == PackageManager.PERMISSION_GRANTED) {
                        item.increment();
                    }
                }
            }
            // A stop that arrives after the loop has finished still turns the result into failure.
            // If an exception is thrown, isSuccess stays false.
            isSuccess = !shouldStop();
        } catch (Exception e) {

        }
        return isSuccess;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (loadDialog != null) {
            loadDialog.dismiss();
        }

        // shouldStop is checked again here because stopTask may run between the end of the
        // background work and this call.
        if (result && !shouldStop() && callback != null) {
            callback.onMenuBuilt(items);
        }
    }

    @Override
    protected void onPreExecute() {
        loadDialog = new LoadDialog(context);
        loadDialog.setCanceledOnTouchOutside(false);
        loadDialog.show();
    }

    /**
     * Only the first call has an effect. It cancels without interrupting the worker thread and
     * closes the dialog at once; the loop notices the stop at its next package.
     */
    public void stopTask() {
        if (!stopRequested) {
            stopRequested = true;
            cancel(false);
            if (loadDialog != null) {
                loadDialog.dismiss();
            }
        }
    }

    public void setCallback(MenuBuildCallback callback) {
        this.callback = callback;
    }

    public interface MenuBuildCallback {
        void onMenuBuilt(List<ScanItem> items);
    }
}
