/*
 * Keeps a foreground notification that shows the status of a duplicate-file search. Callers use
 * the static helpers: `launch` sends an `action_start` intent, `updateMessage` sends an
 * `action_update_message` intent, and `stopSearch` stops the service. `onStartCommand` routes each
 * action to a handler that stores the text in `currentMessage` and reposts the notification.
 * `setupNotificationAndStartForeground` reads the same field to build the first foreground
 * notification, and falls back to the finder title while the field is still empty.
 */
package org.test.flashtest.sdcardcleaner.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import org.jalvovia.ui.MyService;
import org.dalvero.zipperplus.R;
import org.test.flashtest.sdcardcleaner.FindDuplicateFileActivity;
import org.test.flashtest.util.AppLog;

public class DuplicateFileSearchService extends MyService {
    /**
     * Holds the last message shown. It stays empty until a start or update intent is handled, and
     * `setupNotificationAndStartForeground` treats empty as "use the default title".
     */
    private String currentMessage = "";

    @Override
    protected String getTag() {
        return "DuplicateFileSearchService";
    }

    @Override
    protected int getNotificationId() {
        // `showNotification` posts under the same id 14, so each update replaces the foreground
        // notification instead of adding a second one.
        return 14;
    }

    @Override
    protected String getWakeLockTag() {
        return "DuplicateFileSearchService:WakeLock";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private PendingIntent createContentIntent() {
        // CLEAR_TOP together with SINGLE_TOP brings an existing FindDuplicateFileActivity to the
        // front instead of stacking a new copy.
        Intent notificationIntent = new Intent(this, FindDuplicateFileActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From Android 12 (S) a PendingIntent must state its mutability, so FLAG_MUTABLE is added
        // there. FLAG_UPDATE_CURRENT makes repeated calls refresh the one PendingIntent with
        // request code 0.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
            PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) :
            PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A start intent always sets the message. A missing or empty extra falls back to the finder
     * title string, so the notification never shows blank text.
     */
    private void handleStartMessage(Intent intent) {
        String msg = intent.getStringExtra("extra_message");
        if (msg != null && !msg.isEmpty()) {
            currentMessage = msg;
        } else {
            currentMessage = getString(R.string.sdopt_duplicate_file_finder);
        }
        
        AppLog.logDebug("DuplicateFileSearchService", "handleStart - Message: " + currentMessage);
        showNotification(currentMessage);
    }

    /**
     * Unlike start, an update with a missing or empty message changes nothing: the previous text
     * and notification stay as they are.
     */
    private void handleUpdateMessage(Intent intent) {
        String msg = intent.getStringExtra("extra_message");
        if (msg != null && !msg.isEmpty()) {
            currentMessage = msg;
            AppLog.logDebug("DuplicateFileSearchService", "handleUpdateMessage - Message: " + currentMessage);
            showNotification(currentMessage);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.logDebug("DuplicateFileSearchService", "onStartCommand");
        super.onStartCommand(intent, flags, startId);

        // The intent is checked for null, and an intent without an action is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "action_start":
                        handleStartMessage(intent);
                        break;
                    case "action_update_message":
                        handleUpdateMessage(intent);
                        break;
                }
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, so a
        // killed search leaves no stale notification.
        return START_NOT_STICKY;
    }

    @Override
    protected void setupNotificationAndStartForeground() {
        buildAndStartForeground(
            "zipper_channel_id",
            "Zipper Channel",
            createContentIntent(),
            getString(R.string.sdopt_duplicate_file_finder),
            currentMessage.isEmpty() ? getString(R.string.sdopt_duplicate_file_finder) : currentMessage,
            R.drawable.zipper_icon
        );
    }

    private Notification buildNotification(String channelId, PendingIntent contentIntent, String title, String body, int smallIconRes) {
        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(smallIconRes)
                .setContentIntent(contentIntent);
        // The accent colour from `getNotificationColor` is applied only on Lollipop and later,
        // where the API exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = builder.setColor(getNotificationColor());
        }
        return builder.build();
    }

    private void showNotification(String text) {
        PendingIntent intent = createContentIntent();
        // When `mNotificationMgr` is not set, nothing is posted, but the caller has already stored
        // the text in `currentMessage`.
        if (mNotificationMgr != null) {
            Notification notif = buildNotification(
                "zipper_channel_id",
                intent,
                getString(R.string.sdopt_duplicate_file_finder),
                text,
                R.drawable.zipper_icon
            );
            mNotificationMgr.notify(14, notif);
        }
    }

    public static void updateMessage(Context context, String message) {
        Intent intent = new Intent(context, DuplicateFileSearchService.class);
        intent.setAction("action_update_message");
        intent.putExtra("extra_message", message);
        // On Android O and later `startForegroundService` is used, so an update sent while the
        // service is stopped will start it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopSearch(Context context) {
        Intent intent = new Intent(context, DuplicateFileSearchService.class);
        // Stops the service with an explicit intent; the action and extras play no part in
        // stopping.
        context.stopService(intent);
    }

    public static void launch(Context context, String message) {
        Intent intent = new Intent(context, DuplicateFileSearchService.class);
        intent.setAction("action_start");
        intent.putExtra("extra_message", message);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    protected void onDestroyCleanup() {
        // The only cleanup on destroy is a debug log line.
        AppLog.logDebug("DuplicateFileSearchService", "onDestroyCleanup");
    }
}
