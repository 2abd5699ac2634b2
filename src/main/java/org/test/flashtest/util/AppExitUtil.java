/*
 * Shuts the whole application down in stages. It refuses while the HTTP, FTP, ServerService or
 * ClientService servers, the hidden-zone service or full-search work are active. Otherwise it asks
 * the hidden-zone and full-search services to cancel and clears the unzip manager. It backs off
 * while the unzip helper, the file walker or FileOps are busy. If nothing is busy, it tears down
 * app state and kills the process half a second later.
 */
package org.test.flashtest.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Handler;

import java.util.List;

import app.bitmapcache.ViewerSettings;

import com.renvanix.ClientService;
import com.renvanix.ServerService;

import pelmelix.movemodule.HiddenzoneService;

import org.ftp.FTPServerService;
import org.jalvovia.ui.HttpServerService;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService;
import org.test.flashtest.mediascan.FileWalker2;
import org.test.flashtest.serviceback.UnZipServiceHelper;
import org.test.flashtest.serviceback.UnZipServiceManager;
import galvatro.GalvaTroManager;
import fileops.FileOps;

public abstract class AppExitUtil {
    /**
     * Returns true in two cases: when active work blocks the exit, and when the shutdown sequence
     * has started, even if a step in it threw. It returns false only from the unzip, file walker
     * and FileOps checks. By then the cancel requests have already been sent, and stopAndClear has
     * already run if the file walker or FileOps check is the one that returned false.
     */
    public static boolean exitApp(Context context) {
        AppLog.logDebug("CommonUtil", "systemExit");
        if (HttpServerService.isRunning() || FTPServerService.isRunning() || ServerService.isRunning() || ClientService.isRunning()
                || HiddenzoneService.isWorking() || FullSearchService.hasRunningWork()) {
            return true;
        }

        HiddenzoneService.sendCancel(context);
        FullSearchService.cancelSearchNotification(context);
        FullSearchService.requestStop(context);

        if (UnZipServiceHelper.isServiceAvailable()) {
            return false;
        }

        if (UnZipServiceManager.getInstance() != null)
            UnZipServiceManager.getInstance().stopAndClear();

        FileWalker2 fileWalker = FileWalker2.getInstance();
        if (fileWalker != null && fileWalker.isRunning()) {
            return false;
        }

        if (FileOps.isBusy()) {
            return false;
        }

        try {
            // Set first, ahead of all teardown. An exception in any later step skips the remaining
            // steps, including the scheduled kill, and is only logged.
            ViewerSettings.appExiting.set(true);
            ImageViewerApp.getInstance().releaseResources();
            GalvaTroManager.getInstance().cancelShell();
            ActivityManager actvityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            String packageName = context.getPackageName();
            List<RunningAppProcessInfo> procInfos = actvityManager
                    .getRunningAppProcesses();
            for (int i = 0; i < procInfos.size(); i++) {
                if (procInfos.get(i).processName.equals(packageName)) {
                    procInfos.get(i).importance = 500;
                    actvityManager.restartPackage(packageName);
                    break;
                }
            }

            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one. The process is killed 500 ms after the post.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLog.logDebug("CommonUtil", "killProcess");
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, 500);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return true;
    }

}
