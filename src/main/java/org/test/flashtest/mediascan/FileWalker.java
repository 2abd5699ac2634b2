/*
 * Finds media files under a set of root folders and hands their paths, one at a time, to a
 * MediaScannerConnection, while also deleting media database rows for files that no longer exist
 * on disk. onPreExecute connects the scanner and doInBackground walks the folders, filling
 * pendingPaths. Once connected, scanNext takes one path per scan and onScanCompleted calls it
 * again, so scanning runs as a chain of callbacks alongside the walk. The walker thread then waits
 * on lock until disconnectScanner notifies it, and stopTask ends both sides.
 */
package org.test.flashtest.mediascan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import mediadb.MediaScanUtil;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask3;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.Toasts;

/**
 * Background task that walks folders and feeds new files to the media scanner
 */
@Deprecated
public class FileWalker extends CommonTask3<Void, Void, Void> implements MediaScannerConnection.MediaScannerConnectionClient {

    /**
     * Static slot that stopTask and doInBackground reset to null; nothing shown here assigns it.
     */
    private static FileWalker instance = null;
    private boolean running;

    /**
     * Monitor for two things: enqueueing a folder's batch against scanNext's final empty-queue
     * check, and the wait/notify handshake between doInBackground and disconnectScanner.
     */
    private Object lock = new Object();
    /**
     * True until the first updateNotification call, which creates the channel and the shared
     * builder that later calls reuse.
     */
    private boolean firstNotification = true;
    private NotificationCompat.Builder notificationBuilder;

    private boolean scanSubfolders;
    /**
     * Paths waiting to be scanned, filled by the walker thread and drained by scanNext on the
     * scanner side; stopTask empties it.
     */
    private LinkedBlockingQueue pendingPaths = new LinkedBlockingQueue();
    /**
     * Tells scanNext that no more paths will arrive, so an empty poll means the work is over
     * rather than the walk being slow.
     */
    private AtomicBoolean walkDone = new AtomicBoolean(false);
    /**
     * Total paths ever queued, used as the progress maximum; it only grows, so progress is
     * measured against it minus what is still pending.
     */
    private int fileCount;
    private int folderCount;
    private ArrayList rootPaths = new ArrayList();
    private MediaScannerConnection scannerConnection;
    private Timer timeoutTimer;
    private ImageViewerApp app;
    private String title;
    private String ticker;
    private boolean showNotification;

    /**
     * Copies the varargs roots into rootPaths in the order given; walking happens later, in
     * doInBackground.
     */
    public FileWalker(boolean scanSubfolders, boolean showNotification, String... paths) {
        this.scanSubfolders = scanSubfolders;
        this.showNotification = showNotification;
        for (String path : paths) {
            rootPaths.add(path);
        }
        app = ImageViewerApp.getInstance();
    }

    /**
     * Creates a fresh connection each call, and replaces any earlier timer so only one timeout is
     * ever pending.
     */
    private void startScanner() {
        scannerConnection = new MediaScannerConnection(app, this);
        scannerConnection.connect();
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = new Timer();
        // stop the task if the scanner did not connect within a minute
        timeoutTimer.schedule(new TimerTask() {
            public void run() {
                app.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main handler after 60000 ms (one minute); if the connection
                        // came up, onMediaScannerConnected has already cancelled this timer.
                        if (!scannerConnection.isConnected()) {
                            stopTask();
                        }
                    }
                });
            }
        }, 60000);
    }

    /**
     * Besides closing the connection, this is the only shown notify on lock, and it is what
     * releases doInBackground from its wait.
     */
    private void disconnectScanner() {
        AppLog.logDebug("FileWalker", "__disConnect");
        if (scannerConnection != null) {
            scannerConnection.disconnect();
        }
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Applies every queued delete to the MediaStore provider in one batch; a thrown exception is
     * only logged, and the list is cleared either way, so failed operations are dropped rather
     * than retried.
     */
    private void applyDeleteBatch(ArrayList mOperations) {
        if (mOperations.size() > 0) {
            AppLog.logDebug("FileWalker", "FileWalker:executeDeleteBatchFile");
            try {
                ContentProviderResult[] result = app.getContentResolver().applyBatch(MediaStore.AUTHORITY, mOperations);
                if (result != null && result.length > 0) {
                    AppLog.logDebug("FileWalker", "" + result.length);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            mOperations.clear();
        }
    }

    private void startWalk() {
        walkAllRoots();
    }

    /**
     * For each readable root, walks folders breadth-first with a LinkedList used as a queue, then
     * reconciles the media database for that root. isStopped is checked between steps so a stop
     * request ends the walk early. An OutOfMemoryError is logged and ends the walk; doInBackground
     * still marks walkDone afterwards.
     */
    private void walkAllRoots() {
        try {
            File root;
            LinkedList queue;
            ArrayList<String> addList;
            ArrayList deleteList;
            HashSet invalidatedSet;

            for (String rootPath : (ArrayList<String>) rootPaths) {
                if (isStopped())
                    return;

                root = new File(rootPath);
                // Unreadable roots are skipped silently and do not count toward folderCount.
                if (!root.canRead())
                    continue;

                queue = new LinkedList();
                queue.add(root);

                // first collect all file paths to enumerate
                while (!queue.isEmpty() && !isStopped()) {
                    // Takes the head of the queue; it is removed only after its children are
                    // queued, which gives breadth-first order.
                    File currentFolder = (File) queue.get(0);
                    // Folders whose names start with a dot, or that hold a .nomedia file, are not
                    // listed, so nothing inside them is queued or counted.
                    if (!currentFolder.getName().startsWith(".") && !new File(currentFolder, ".nomedia").exists()) {
                        File[] childFiles = currentFolder.listFiles();
                        if (childFiles != null && childFiles.length > 0) {
                            invalidatedSet = new HashSet();
                            addList = new ArrayList();
                            for (File child : childFiles) {
                                if (child.isDirectory()) {
                                    // Subfolders are queued only when scanSubfolders is set, and
                                    // those with .thumb in the name are skipped; folderCount
                                    // counts queued folders, not the roots.
                                    if (scanSubfolders && !child.getName().contains(".thumb")) {
                                        queue.add(child);
                                        folderCount++;
                                    }
                                } else if (child.length() != 0) {
                                    String path = child.getAbsolutePath();
                                    String name = child.getName();
                                    if (!name.startsWith(".") && !name.contains(".thumb")) {
                                        // Keeps only the upper four bits of the type code and
                                        // accepts three of those groups; zero-length and
                                        // dot-prefixed files never reach this test.
                                        int fileTypeIdx = FileUtils2.getFileType(child) & 0xF0;
                                        if (fileTypeIdx == 0x10 || fileTypeIdx == 0x30 || fileTypeIdx == 0x40) {
                                            addList.add(path);
                                        }
                                    }
                                }

                                if (isStopped())
                                    break;
                            }

                            // The candidates for one folder go to MediaScanUtil as a set, and only
                            // the paths it returns are queued for scanning.
                            if (addList.size() > 0 && !isStopped()) {
                                invalidatedSet.addAll(addList);
                                addList.clear();

                                // check to see if new files exists
                                ArrayList<String> existingSet = MediaScanUtil.getMissingFileList(app, currentFolder, invalidatedSet);
                                // Adding under lock means scanNext's locked recheck sees either
                                // all of this batch or none of it.
                                if (existingSet.size() > 0 && !isStopped()) {
                                    fileCount += existingSet.size();
                                    synchronized (lock) {
                                        pendingPaths.addAll(existingSet);
                                    }
                                }
                            }
                        }
                    }
                    // Removes by object rather than by index, which is the head taken above since
                    // each folder is queued once per parent listing.
                    queue.remove(currentFolder);
                }

                if (isStopped())
                    return;

                addList = new ArrayList<String>();
                // Fills addList with paths from the helper, passing stopRequested so it can stop
                // early; any listed path missing on disk gets a delete below.
                MediaScanUtil.addMissingFiles(app, new File(rootPath), addList, stopRequested);
                if (isStopped())
                    return;

                if (addList.size() > 0) {
                    if (showNotification) {
                        showResourceMessage(R.string.msg_syncing_with_media_db_take_time);
                    }
                    // remove media db entries whose files no longer exist
                    deleteList = new ArrayList();
                    File f = null;
                    for (int i = 0; i < addList.size() && !isStopped(); i++) {
                        f = new File(addList.get(i));
                        if (!f.exists()) {
                            deleteList.add(ContentProviderOperation.newDelete(MediaStore.Files.getContentUri("external"))
                                    .withSelection(MediaStore.MediaColumns.DATA + "=?", new String[]{f.getPath()}).build());
                            // Flushes once the list passes 200, so full batches hold 201 deletes;
                            // the remainder is applied after the loop.
                            if (deleteList.size() > 200) {
                                applyDeleteBatch(deleteList);
                                deleteList.clear();
                            }
                        }
                    }
                    if (isStopped())
                        return;
                    if (deleteList.size() > 0) {
                        applyDeleteBatch(deleteList);
                        deleteList.clear();
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            // Requests garbage collection after the error so the rest of the task has memory to
            // finish.
            AppLog.logThrowable(e);
            SystemUtils.requestGarbageCollection();
        }
    }

    /**
     * Toasts must be shown on the main thread, so both message helpers post to the app's main
     * handler.
     */
    private void showResourceMessage(final int resid) {
        app.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toasts.showResToastDuration(app, resid, Toast.LENGTH_SHORT);
            }
        });
    }

    private void showTextMessage(final String msg) {
        app.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toasts.showToastDuration(app, msg, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Blocks in 10-second polls until a path arrives, looping while the walk is still running. If
     * the walk is done and the queue looks empty, it checks once more under lock, then posts
     * stopTask to the main thread and returns. That return ends the callback chain, since no scan
     * is started and onScanCompleted never fires again.
     */
    void scanNext() {
        AppLog.logDebug("FileWalker", "scanNext");
        if (scannerConnection.isConnected()) {
            String path = null;
            try {
                path = (String) pendingPaths.poll(10, TimeUnit.SECONDS);
                while (path == null && !walkDone.get()) {
                    path = (String) pendingPaths.poll(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                AppLog.logThrowable(e);
            }
            // A null here means either the walk finished or the thread was interrupted; the locked
            // check catches a path left in the queue in either case.
            if (path == null) {
                synchronized (lock) {
                    if (pendingPaths.size() > 0) {
                        path = (String) pendingPaths.poll();
                    }

                    if (path == null) {
                        app.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopTask();
                            }
                        });
                        return;
                    }
                }
            }
            AppLog.logDebug("FileWalker", "scanNext: " + path);
            scannerConnection.scanFile(path, null);

            if (showNotification) {
                // Progress is paths taken so far: with fileCount 50 and 20 still pending after the
                // poll, the bar shows 30/50.
                int max = fileCount;
                if (max > 0) {
                    updateNotification(false, ticker, title, max, max - pendingPaths.size());
                }
            }
        } else {
            app.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopTask();
                }
            });
        }
    }

    /**
     * Builds a fresh Notification on each call from the shared builder and fills a new
     * RemoteViews, posting under the fixed id 1000 so each call replaces the previous one.
     */
    public void updateNotification(final boolean doneBuilding, String tickerText, String message, final int totalFile, final int currentFile) {
        if (!showNotification)
            return;

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final RemoteViews contentView = new RemoteViews(app.getPackageName(), R.layout.mediascan_notification);

        boolean isFirst = false;
        // Only the first call sets up the channel (on Android 8.0 and later) and the builder. It
        // also marks this notification as the indeterminate "reading" state.
        if (firstNotification) {
            isFirst = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("zipper_channel_id", "Zipper Channel", NotificationManager.IMPORTANCE_LOW);
                nm.createNotificationChannel(channel);
            }

            long when = System.currentTimeMillis();
            notificationBuilder = new NotificationCompat.Builder(app, "zipper_channel_id").setWhen(when);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setColor(0x8000);
            }
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setTicker(tickerText);
            notificationBuilder.setSmallIcon(R.drawable.zipper_icon);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(""));
            firstNotification = false;
        }
        // The custom view is set as both the normal and the expanded layout; the expanded one is
        // set through reflection, and any failure is logged and ignored.
        Notification notification = notificationBuilder.build();
        notification.contentView = contentView;

        try {
            Class clz_android_notification = notification.getClass();
            Field f = clz_android_notification.getField("bigContentView");
            f.setAccessible(true);
            f.set(notification, contentView);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } catch (OutOfMemoryError e) {
            AppLog.logThrowable(e);
        }

        Intent intent = new Intent(app, MediaScanStopActivity.class);
        PendingIntent pi = null;
        // From Android 12 a PendingIntent must state its mutability, so the flag is added only
        // there; tapping opens MediaScanStopActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pi = PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notification.contentIntent = pi;

        contentView.setTextViewText(R.id.notificationTitleText, message);
        if (isFirst) {
            contentView.setTextViewText(R.id.notificationFileOneInfo, app.getString(R.string.reading));
            contentView.setViewVisibility(R.id.notificationFileOneProgressBar, View.VISIBLE);
            contentView.setProgressBar(R.id.notificationFileOneProgressBar, 100, 0, true);
        } else {
            // A finished notification auto-cancels on tap and shows a full bar, with the message
            // moved to the info line and the title replaced.
            if (doneBuilding) {
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                contentView.setProgressBar(R.id.notificationFileOneProgressBar, totalFile, totalFile, false);
                contentView.setTextViewText(R.id.notificationTitleText, ImageViewerApp.instance.getString(R.string.tooltip_media_scan));
                contentView.setTextViewText(R.id.notificationFileOneInfo, message);
            } else {
                contentView.setProgressBar(R.id.notificationFileOneProgressBar, totalFile, currentFile, false);
                contentView.setTextViewText(R.id.notificationFileOneInfo, currentFile + "/" + totalFile);
            }
        }

        nm.notify(1000, notification);
    }

    /**
     * Posts the cancel of id 1000 to the main thread, matching the id used by updateNotification.
     */
    public void cancelNotification() {
        ImageViewerApp.instance.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(1000);
            }
        });
    }

    /**
     * Cancels the connect timeout and starts the scan chain on a new thread, because scanNext can
     * block in its polls.
     */
    @Override
    public void onMediaScannerConnected() {
        AppLog.logDebug("FileWalker", "onMediaScannerConnected");
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        // Later scanNext calls run from onScanCompleted, so only this first one needs its own
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                scanNext();
            }
        }).start();
    }

    /**
     * Runs before doInBackground, so the scanner connection is being set up while the walk starts
     * and fills the queue.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (isStopped())
            return;

        try {
            if (showNotification) {
                String msg = ImageViewerApp.instance.getString(R.string.ms_started_mediascan);
                showTextMessage(msg);
                updateNotification(false, ticker, msg, 0, 0);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        startScanner();
    }

    /**
     * Each finished scan pulls the next path, which keeps exactly one scan in flight at a time.
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
        AppLog.logDebug("FileWalker", "onScanCompleted " + path);
        scanNext();
    }

    /**
     * Clears the queue first so the scan chain finds nothing left, then disconnects, which wakes a
     * waiting doInBackground. super.stopTask and the notification cancel run only if the task is
     * not already stopped, so repeated calls are harmless.
     */
    @Override
    public void stopTask() {
        AppLog.logDebug("FileWalker", "stopTask()");
        pendingPaths.clear();
        disconnectScanner();

        if (!isStopped()) {
            super.stopTask();
            cancelNotification();
        }

        running = false;
        instance = null;
    }

    /**
     * Walks all roots, reports the folder and file counts, then blocks until stopTask disconnects
     * the scanner.
     */
    @Override
    protected Void doInBackground(Void... params) {
        AppLog.logDebug("FileWalker", "doInBackground()");

        if (isStopped())
            return null;

        try {
            startWalk();
            // Set before the wait so scanNext can end once the queue drains; the finally block
            // sets it again in case the walk threw.
            walkDone.set(true);

            String msg = String.format(app.getString(R.string.ms_mediascan_file_folder_count), folderCount, fileCount);
            showTextMessage(msg);

            // wait until the scanner has consumed the queued paths
            synchronized (lock) {
                // The wait is skipped when nothing is pending, such as a walk that queued no
                // files. In that case the task returns while scanNext ends on its own.
                if (pendingPaths.size() > 0) {
                    lock.wait();
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            walkDone.set(true);
            running = false;
            instance = null;
        }
        return null;
    }

    /**
     * Shows the completion toast and final notification only if the task was not stopped, and
     * always sets stopRequested afterwards.
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        try {
            if (isStopped())
                return;

            if (showNotification) {
                String msg = ImageViewerApp.instance.getString(R.string.ms_completed_mediascan);
                showTextMessage(msg);
                updateNotification(true, ticker, msg, 100, 100);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            stopRequested.set(true);
        }
    }

}
