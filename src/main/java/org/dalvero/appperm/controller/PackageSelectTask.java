/*
 * Collects, in the background, every installed non-system package that has been granted the
 * permission named by query, and passes them to the callback on success. Call setQuery and
 * setCallback before start(). A loading dialog covers the run from onPreExecute until
 * onPostExecute or onCancelled closes it.
 */
package org.dalvero.appperm.controller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.dalvero.appperm.view.LoadDialog;

public class PackageSelectTask extends AsyncTask<Void, Void, Boolean> {

    private PackageManager packageManager = null;
    private List<PackageInfo> results = new ArrayList<>();
    private LoadDialog loadDialog = null;
    private Context context;
    private PackageSelectCallback callback = null;
    private String query = null;
    private boolean stopRequested = false;

    public interface PackageSelectCallback {
        void onPackagesSelected(List<PackageInfo> packages);
    }

    public PackageSelectTask(Context context) {
        this.context = context;
        packageManager = context.getPackageManager();
    }

    private boolean shouldStop() {
        return stopRequested || isCancelled();
    }

    public void setCallback(PackageSelectCallback callback) {
        this.callback = callback;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void start() {
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A null, empty or whitespace-only query ends the run at once with failure, so the
        // callback is not called and results stays empty.
        if (query == null || query.trim().length() == 0) {
            return false;
        }

        try {
            for (PackageInfo packageInfo : packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
                // A stop during the scan returns false, so the partial results are never
                // delivered.
                if (shouldStop()) return false;
                if ((ApplicationInfo.FLAG_SYSTEM & packageInfo.applicationInfo.flags) > 0) continue;
                if (packageManager.checkPermission(query, packageInfo.packageName) == PackageManager.PERMISSION_GRANTED) {
                    results.add(packageInfo);
                }
            }
            return true;
        } catch (Exception e) {
            // Any exception, for example one from the package manager, counts as failure.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (loadDialog != null) loadDialog.dismiss();
        if (success && !shouldStop() && callback != null) {
            callback.onPackagesSelected(results);
        }
    }

    @Override
    protected void onCancelled(Boolean success) {
        // After cancel, this runs in place of onPostExecute, so this is where the dialog closes
        // when stopTask was used.
        if (loadDialog != null) loadDialog.dismiss();
    }

    @Override
    protected void onPreExecute() {
        loadDialog = new LoadDialog(context);
        loadDialog.setCanceledOnTouchOutside(false);
        loadDialog.show();
    }

    /**
     * Only the first call takes effect. cancel(false) lets the current loop step finish instead of
     * interrupting the thread.
     */
    public void stopTask() {
        if (!stopRequested) {
            stopRequested = true;
            cancel(false);
        }
    }
}
