/*
 * Runs file jobs in a background service: moving to or restoring from a hidden area and a trash
 * can, plus copying, moving and deleting, while one progress notification keeps the service in the
 * foreground. On the main thread, onStartCommand cancels any earlier job, posts the first
 * notification, builds a WorkInfo from the intent extras, stores it in the static currentWork and
 * attaches it to the intent under EXTRA_WORK. onHandleIntent takes it back out and hands it to the
 * task class matching its ActionType. Progress comes back through dispatchEvent, which rebuilds
 * the notification. Cancellation works only through the shared cancelled flag of currentWork.
 */
package pelmelix.movemodule;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

import app.bitmapcache.ViewerSettings;
import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus.R;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.MyIntentService;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.LegacyNotifier;
import org.test.flashtest.util.StringUtils;

public class HiddenzoneService extends MyIntentService {

  private static final String TAG = HiddenzoneService.class.getSimpleName();

  /**
   * One id for every job, so each new notification replaces the previous one, and notify, cancel
   * and startForeground all refer to the same entry.
   */
  private static final int NOTIFICATION_ID = 8;

  /**
   * Used both when the channel is registered on Android 8.0+ and by every notification builder.
   */
  private static final String CHANNEL_ID = "zipper_channel_id";

  /**
   * Extra under which onStartCommand stores the built WorkInfo so that onHandleIntent can read it
   * back from the same intent.
   */
  private static final String EXTRA_WORK = "work_info";

  /**
   * Intent actions the service accepts; each constant carries the exact action string set on the
   * intent, and CANCEL and CANCEL_ALL are handled identically and never produce a job.
   */
  public enum ActionType {
    MOVE_TO_HIDDEN("move_to_hidden"),
    RESTORE_FROM_HIDDEN("restore_from_hidden"),
    MOVE_TO_TRASH_CAN("move_to_trashcan"),
    RESTORE_FROM_TRASH_CAN("restore_from_trashcan"),
    COPY_FILE("copy_file"),
    MOVE_FILE("move_file"),
    DELETE_FILE("delete_file"),
    CANCEL("cancel"),
    CANCEL_ALL("cancel_all");

    private String action;

    ActionType(String action) {
      this.action = action;
    }

    public String getAction() {
      return action;
    }

    /**
     * Linear search with an exact, case-sensitive match; when StringUtils.isNotEmpty rejects the
     * string, or no constant matches, the result is null, which both intent handlers treat as
     * nothing to do.
     */
    public static ActionType fromAction(String action) {
      if (StringUtils.isNotEmpty(action)) {
        for (ActionType al : ActionType.values()) {
          if (al.action.equals(action))
            return al;
        }
      }
      return null;
    }
  }

  /**
   * Names of the intent extras that onStartCommand reads to fill a WorkInfo; TargetFolder is read
   * for hidden-area restores and ends up in WorkInfo.srcFolder.
   */
  public enum ExtraKey {
    CurrentFolder("current_folder"),
    CacheFileName("cache_file"),
    TargetFolder("target_folder"),
    IsOverWrite("is_overwrite"),
    IsMove("is_move"),
    FileCopySrcFolder("src_folder"),
    FileCopyDstFolder("dest_folder"),
    FileCopyOverWriteMode("file_copy_overwrite"),
    FileDeleteFolder("delete_folder");

    private String key;

    ExtraKey(String key) {
      this.key = key;
    }

    public String getKey() {
      return key;
    }
  }

  /**
   * Fetched lazily by showProgressNotification or dismissNotification, whichever runs first, and
   * never reset afterwards.
   */
  private NotificationManager notificationManager = null;

  /**
   * True from the first startForeground call until the next stopForegroundMode, so repeated
   * progress updates only refresh the notification instead of calling startForeground again.
   */
  private AtomicBoolean foregroundActive = new AtomicBoolean(false);

  public HiddenzoneService() {
    super("HiddenzoneService");
  }

  /**
   * Job description that travels inside the intent, hence Serializable; which fields are filled
   * depends on the factory used. cancelled is an AtomicBoolean so main-thread callbacks can flag
   * it while onHandleIntent is still running the job.
   */
  public static class WorkInfo implements Serializable {
    public ActionType type;
    public AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * current folder name
     */
    public String srcFolder;
    /**
     * file name in cache folder
     */
    public String cacheFileName;
    public boolean isOverWrite = false;
    public boolean isMove = false;
    /**
     * destination folder for file copy or move
     */
    public String dstFolder;
    /**
     * overwrite mode for file copy
     */
    public int overwriteMode;
    /**
     * Set by onHandleIntent once the run method returns; together with cancelled it decides what
     * isWorking and currentActionType report.
     */
    public boolean finished;

    /**
     * Fills type, source folder and cache file name; newMoveToTrashJob below sets exactly the same
     * three fields.
     */
    public static WorkInfo newMoveToHiddenJob(ActionType type, String srcFolder, String cacheFileName) {
      WorkInfo work = new WorkInfo();
      work.type = type;
      work.srcFolder = srcFolder;
      work.cacheFileName = cacheFileName;
      return work;
    }

    public static WorkInfo newMoveToTrashJob(ActionType type, String srcFolder, String cacheFileName) {
      WorkInfo work = new WorkInfo();
      work.type = type;
      work.srcFolder = srcFolder;
      work.cacheFileName = cacheFileName;
      return work;
    }

    /**
     * Used for hidden-area restores; onStartCommand passes the TargetFolder extra here as
     * srcFolder, not CurrentFolder.
     */
    public static WorkInfo newRestoreFromHiddenJob(ActionType type, String srcFolder, String cacheFileName, boolean move, boolean overWrite) {
      WorkInfo work = new WorkInfo();
      work.type = type;
      work.srcFolder = srcFolder;
      work.cacheFileName = cacheFileName;
      work.isMove = move;
      work.isOverWrite = overWrite;
      return work;
    }

    /**
     * Leaves srcFolder and dstFolder null, so a trash restore is described only by the cache file
     * name and the move and overwrite flags.
     */
    public static WorkInfo newRestoreFromTrashJob(ActionType type, String cacheFileName, boolean move, boolean overWrite) {
      WorkInfo work = new WorkInfo();
      work.type = type;
      work.cacheFileName = cacheFileName;
      work.isMove = move;
      work.isOverWrite = overWrite;
      return work;
    }

    /**
     * Shared by COPY_FILE and MOVE_FILE; isMove stays false, so only type separates the two kinds
     * of job.
     */
    public static WorkInfo newCopyJob(ActionType type, String cacheFileName, String destFolder, int mode) {
      WorkInfo work = new WorkInfo();
      work.type = type;
      work.cacheFileName = cacheFileName;
      work.dstFolder = destFolder;
      work.overwriteMode = mode;
      return work;
    }

    /**
     * Only the cache file name is set; every other field keeps its default.
     */
    public static WorkInfo newDeleteJob(ActionType type, String cacheFileName) {
      WorkInfo work = new WorkInfo();
      work.type = type;
      work.cacheFileName = cacheFileName;
      return work;
    }
  }

  /**
   * Most recently started job. It is static so that isWorking and currentActionType can answer
   * without a service instance. onStartCommand replaces it on each new job and never clears it, so
   * after completion it still points to the finished job.
   */
  private static WorkInfo currentWork = null;

  /**
   * Returns the job's type only while a job exists, is not finished and has not been cancelled; in
   * every other case it returns null.
   */
  public static ActionType currentActionType() {
    if (currentWork != null && !currentWork.finished) {
      if (!currentWork.cancelled.get()) {
        return currentWork.type;
      }
    }
    return null;
  }

  /**
   * Applies the same three checks as currentActionType, reported as a boolean.
   */
  public static boolean isWorking() {
    if (currentWork != null && !currentWork.finished) {
      if (!currentWork.cancelled.get()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Delivers the cancel as a CANCEL intent to onStartCommand; any exception thrown by startService
   * is logged and swallowed, so the caller gets no signal that the cancel did not arrive.
   */
  public static void sendCancel(Context c) {
    try {
      Intent intent = new Intent(c, HiddenzoneService.class);
      intent.setAction(ActionType.CANCEL.getAction());
      c.startService(intent);
    } catch (Exception e) {
      AppLog.logThrowable(e);
    }
  }

  /**
   * Reaches a running instance through the event bus instead of an intent, so it has an effect
   * only while an instance is registered, between onCreate and onDestroy.
   */
  public static void requestStopService(Context context) {
    EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.StopHiddenzoneService));
  }

  /**
   * Worker side of a job: it reads back the WorkInfo that onStartCommand attached and passes it to
   * the matching run method. CANCEL and CANCEL_ALL fall through to default, which leaves job null,
   * so nothing further happens for them here.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null || !StringUtils.isNotEmpty(intent.getAction()))
      return;

    ActionType actionType = ActionType.fromAction(intent.getAction());

    if (actionType != null) {
      WorkInfo job = null;
      Serializable extra = intent.getSerializableExtra(EXTRA_WORK);
      switch (actionType) {
        case MOVE_TO_HIDDEN:
          job = (WorkInfo) extra;
          runMoveToHidden(job);
          break;
        case RESTORE_FROM_HIDDEN:
          job = (WorkInfo) extra;
          runRestoreFromHidden(job);
          break;
        case MOVE_TO_TRASH_CAN:
          job = (WorkInfo) extra;
          runMoveToTrash(job);
          break;
        case RESTORE_FROM_TRASH_CAN:
          job = (WorkInfo) extra;
          runRestoreFromTrash(job);
          break;
        case COPY_FILE:
          job = (WorkInfo) extra;
          runCopy(job);
          break;
        case MOVE_FILE:
          job = (WorkInfo) extra;
          runMove(job);
          break;
        case DELETE_FILE:
          job = (WorkInfo) extra;
          runDelete(job);
          break;
        default:
          break;
      }
      // A cancelled job skips stopForegroundMode. Either a cancel path has already called
      // dismissNotification, or a newer job cancelled this one and put up its own notification,
      // and that notification's foreground state must stay. A job that finished normally leaves
      // foreground but keeps its last notification on screen.
      if (job != null) {
        job.finished = true;
        // stop immediate
        if (!job.cancelled.get()) {
          stopForegroundMode(false);
        }

      }
    }
  }

  /**
   * A null job, meaning the intent carried no WorkInfo, is skipped; otherwise the task is built
   * with this service and the job, then started through execute.
   */
  private void runMoveToHidden(WorkInfo job) {
    if (job != null) {
      MoveToHiddenTask task = new MoveToHiddenTask(this, job);
      task.execute(this);
      AppLog.logDebug(TAG, "end");
    }
  }

  /**
   * The overwrite choice goes to the task as a separate argument, although the same value is also
   * inside the job.
   */
  private void runRestoreFromHidden(WorkInfo job) {
    if (job != null) {
      HiddenZoneMoveJob task = new HiddenZoneMoveJob(this, job, job.isOverWrite);
      task.execute(this);
      AppLog.logDebug(TAG, "end");
    }
  }

  private void runMoveToTrash(WorkInfo job) {
    if (job != null) {
      MoveToTrashTask task = new MoveToTrashTask(this, job);
      task.execute(this);
      AppLog.logDebug(TAG, "end");
    }
  }

  private void runRestoreFromTrash(WorkInfo job) {
    if (job != null) {
      TrashCanRestoreJob task = new TrashCanRestoreJob(this, job, job.isOverWrite);
      task.execute(this);
      AppLog.logDebug(TAG, "end");
    }
  }

  /**
   * Copy, move and delete all build FileOperationJob the same way and differ only in the entry
   * call: executeJob here, resumeJob for move and startJob for delete.
   */
  private void runCopy(WorkInfo job) {
    if (job != null) {
      FileOperationJob task = new FileOperationJob(this, job);
      task.executeJob(this);
      AppLog.logDebug(TAG, "end");
    }
  }

  private void runMove(WorkInfo job) {
    if (job != null) {
      FileOperationJob task = new FileOperationJob(this, job);
      task.resumeJob(this);
      AppLog.logDebug(TAG, "end");
    }
  }

  private void runDelete(WorkInfo job) {
    if (job != null) {
      FileOperationJob task = new FileOperationJob(this, job);
      task.startJob(this);
      AppLog.logDebug(TAG, "end");
    }
  }

  /**
   * Registering here lets onMessageEvent receive the stop request for the whole lifetime of the
   * service.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    EventBusHelper.register(this);
  }

  /**
   * Leaves foreground mode while keeping the last notification, then unregisters to match the
   * registration in onCreate.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    stopForegroundMode(false);
    EventBusHelper.unregister(this);
  }

  /**
   * Handles the stop request from requestStopService on the main thread. It flags the current job
   * as cancelled, removes the notification and the foreground state, then calls event.cancel();
   * events for which isCanceled() already returns true are skipped at the entry check.
   */
  @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(EventBusHelper.Event event) {
    if (event == null || event.isCanceled())
      return;
    switch (event.type) {
      case StopHiddenzoneService: {
        try {
          // Uses the same class-level lock that onStartCommand holds around its own cancellation
          // flags.
          synchronized (HiddenzoneService.class) {
            if (currentWork != null) {
              currentWork.cancelled.set(true);
            }
          }
          dismissNotification();
          event.cancel();
        } catch (Exception e) {
          AppLog.logThrowable(e);
        }
      }
      break;
      default:
        break;
    }
  }

  /**
   * Main-thread side of each request. Each job action first cancels the previous job, then posts a
   * notification with a null progress object, which shows an indeterminate bar and also puts the
   * service in the foreground. It then attaches the new WorkInfo to the intent before
   * super.onStartCommand is called.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Intents without a usable action go straight to the base class unchanged.
    if (intent == null || !StringUtils.isNotEmpty(intent.getAction()))
      return super.onStartCommand(intent, flags, startId);

    ActionType actionType = ActionType.fromAction(intent.getAction());

    if (actionType != null) {
      AppLog.logDebug(TAG, "command=" + actionType.action);
      WorkInfo work = null;
      switch (actionType) {
        case MOVE_TO_HIDDEN:
          // Starting any job cancels the one before it, so only the newest job counts as live in
          // isWorking and currentActionType.
          synchronized (HiddenzoneService.class) {
            if (currentWork != null) {
              currentWork.cancelled.set(true);
            }
          }

          // The notification is posted before the job is built, so the service enters the
          // foreground as soon as the command arrives.
          String dstFolder = getString(R.string.to_hidden_cabinet);
          showProgressNotification(ActionType.MOVE_TO_HIDDEN, dstFolder, "", null);
          String srcFolder = intent.getStringExtra(ExtraKey.CurrentFolder.getKey());
          work = WorkInfo.newMoveToHiddenJob(actionType, srcFolder, intent.getStringExtra(ExtraKey.CacheFileName.getKey()));
          intent.putExtra(EXTRA_WORK, work);
          // currentWork is replaced outside the lock; only the cancellation of the old job is
          // synchronized.
          currentWork = work;
          break;
        case RESTORE_FROM_HIDDEN:
          synchronized (HiddenzoneService.class) {
            if (currentWork != null) {
              currentWork.cancelled.set(true);
            }
          }

          String dstFolder2 = getString(R.string.hidden_cabinet);
          showProgressNotification(ActionType.RESTORE_FROM_HIDDEN, dstFolder2, "", null);
          boolean overWrite = intent.getBooleanExtra(ExtraKey.IsOverWrite.getKey(), false);
          boolean move = intent.getBooleanExtra(ExtraKey.IsMove.getKey(), false);
          // Missing boolean extras default to false, giving a copy that does not overwrite.
          work = WorkInfo.newRestoreFromHiddenJob(actionType, intent.getStringExtra(ExtraKey.TargetFolder.getKey()), intent.getStringExtra(ExtraKey.CacheFileName.getKey()), move, overWrite);
          intent.putExtra(EXTRA_WORK, work);
          currentWork = work;
          break;
        case MOVE_TO_TRASH_CAN:
          synchronized (HiddenzoneService.class) {
            if (currentWork != null) {
              currentWork.cancelled.set(true);
            }
          }

          String trashCanStr = getString(R.string.to_trash_job);
          showProgressNotification(ActionType.MOVE_TO_TRASH_CAN, trashCanStr, "", null);
          String srcFolder2 = intent.getStringExtra(ExtraKey.CurrentFolder.getKey());
          work = WorkInfo.newMoveToTrashJob(actionType, srcFolder2, intent.getStringExtra(ExtraKey.CacheFileName.getKey()));
          intent.putExtra(EXTRA_WORK, work);
          currentWork = work;
          break;
        case RESTORE_FROM_TRASH_CAN:
          synchronized (HiddenzoneService.class) {
            if (currentWork != null) {
              currentWork.cancelled.set(true);
            }
          }

          // trashCanStr, overWrite and move are the locals declared in earlier cases, since all
          // switch cases share one scope; here they are reassigned, not redeclared.
          trashCanStr = getString(R.string.recycle_bin);
          showProgressNotification(ActionType.RESTORE_FROM_TRASH_CAN, trashCanStr, "", null);
          overWrite = intent.getBooleanExtra(ExtraKey.IsOverWrite.getKey(), false);
          move = intent.getBooleanExtra(ExtraKey.IsMove.getKey(), false);
          work = WorkInfo.newRestoreFromTrashJob(actionType, intent.getStringExtra(ExtraKey.CacheFileName.getKey()), move, overWrite);
          intent.putExtra(EXTRA_WORK, work);
          currentWork = work;
          break;
        case COPY_FILE:
        case MOVE_FILE:
          synchronized (HiddenzoneService.class) {
            if (currentWork != null) {
              currentWork.cancelled.set(true);
            }
          }
          if (actionType == ActionType.COPY_FILE) {
            String copyStr = getString(R.string.copy_job);
            showProgressNotification(ActionType.COPY_FILE, copyStr, "", null);
          } else {
            String destStr = getString(R.string.move_job);
            showProgressNotification(ActionType.MOVE_FILE, destStr, "", null);
          }
          // COPY_FILE and MOVE_FILE share the copy factory, and only type tells them apart later.
          // Without an overwrite-mode extra, the mode falls back to the browser's copy setting
          // (ViewerSettings.copyType: 0 skip, 1 overwrite, 2 rename).
          work = WorkInfo.newCopyJob(actionType, intent.getStringExtra(ExtraKey.CacheFileName.getKey()), intent.getStringExtra(ExtraKey.FileCopyDstFolder.getKey()), intent.getIntExtra(ExtraKey.FileCopyOverWriteMode.getKey(), ViewerSettings.getInstance().copyType));
          intent.putExtra(EXTRA_WORK, work);
          currentWork = work;
          break;
        case DELETE_FILE:
          synchronized (HiddenzoneService.class) {
            if (currentWork != null) {
              currentWork.cancelled.set(true);
            }
          }

          String deleteStr = getString(R.string.delete_job);
          showProgressNotification(ActionType.DELETE_FILE, deleteStr, "", null);
          work = WorkInfo.newDeleteJob(actionType, intent.getStringExtra(ExtraKey.CacheFileName.getKey()));
          intent.putExtra(EXTRA_WORK, work);
          currentWork = work;
          break;
        // Cancel only sets the shared flag and removes the notification; nothing here stops the
        // task directly.
        case CANCEL:
        case CANCEL_ALL:
          synchronized (HiddenzoneService.class) {
            if (currentWork != null) {
              currentWork.cancelled.set(true);
            }
          }
          dismissNotification();
          break;
        default:
          break;
      }

    }

    // Every path ends here, and for job actions the intent passed on now carries the WorkInfo
    // under EXTRA_WORK.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Removes the shared notification and leaves foreground with removal, which clears
   * foregroundActive so the next progress update enters the foreground again.
   */
  private void dismissNotification() {
    if (notificationManager == null) {
      notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
    notificationManager.cancel(NOTIFICATION_ID);
    stopForegroundMode(true);
  }

  /**
   * Turns a task's progress object into the shared notification. The event type selects the title
   * string and the class that param must have; a null or mismatched param is silently ignored.
   * Start, Update and End all repost the notification, and an End whose cancelled flag is set then
   * removes it.
   */
  public void dispatchEvent(EventBusHelper.EventType eventType, Object param) {
    switch (eventType) {
      case MoveToHidden: {
        if (param == null || !(param instanceof MoveToHiddenTask.HiddenProgressEvent)) {
          return;
        }
        String dstFolder = getString(R.string.to_hidden_cabinet);
        MoveToHiddenTask.HiddenProgressEvent evnt = (MoveToHiddenTask.HiddenProgressEvent) param;
        String msg;
        // An empty message from the task falls back to a fixed job-name string.
        if (StringUtils.isNotEmpty(evnt.message)) {
          msg = evnt.message;
        } else {
          msg = getString(R.string.move_job);
        }

        switch (evnt.type) {
          case Start:
            showProgressNotification(ActionType.MOVE_TO_HIDDEN, dstFolder, msg, evnt);
            break;
          case Update:
            showProgressNotification(ActionType.MOVE_TO_HIDDEN, dstFolder, msg, evnt);
            break;
          case End:
            showProgressNotification(ActionType.MOVE_TO_HIDDEN, dstFolder, msg, evnt);
            if (evnt.canceled) {
              dismissNotification();
            }
            break;
          default:
            break;
        }
      }
      break;
      case RestoreFromHidden: {
        if (param == null || !(param instanceof HiddenZoneMoveJob.MoveEvent)) {
          return;
        }
        HiddenZoneMoveJob.MoveEvent evnt = (HiddenZoneMoveJob.MoveEvent) param;
        String dstFolder = getString(R.string.hidden_cabinet);
        String msg;
        if (StringUtils.isNotEmpty(evnt.message)) {
          msg = evnt.message;
        } else {
          // With no message, the text follows the event's moveMode: move_job when moving, copy_job
          // when copying.
          if (evnt.moveMode) {
            msg = getString(R.string.move_job);
          } else {
            msg = getString(R.string.copy_job);
          }
        }

        switch (evnt.type) {
          case Start:
            showProgressNotification(ActionType.RESTORE_FROM_HIDDEN, dstFolder, msg, evnt);
            break;
          case Update:
            showProgressNotification(ActionType.RESTORE_FROM_HIDDEN, dstFolder, msg, evnt);
            break;
          // On an overwrite-confirmation request the notification is posted with empty text and
          // then removed at once, together with the foreground state.
          case RequestedConfirmOverWrite:
            showProgressNotification(ActionType.RESTORE_FROM_HIDDEN, dstFolder, "", evnt);
            dismissNotification();
            break;
          case End:
            showProgressNotification(ActionType.RESTORE_FROM_HIDDEN, dstFolder, msg, evnt);
            if (evnt.cancelled) {
              dismissNotification();
            }
            break;
          default:
            break;
        }
      }
      break;
      case MoveToTrashCan: {
        if (param == null || !(param instanceof MoveToTrashTask.TrashProgressEvent)) {
          return;
        }
        String dstFolder = getString(R.string.to_trash_job);
        MoveToTrashTask.TrashProgressEvent evnt = (MoveToTrashTask.TrashProgressEvent) param;
        String msg;
        if (StringUtils.isNotEmpty(evnt.message)) {
          msg = evnt.message;
        } else {
          msg = getString(R.string.move_job);
        }

        switch (evnt.type) {
          case Start:
            showProgressNotification(ActionType.MOVE_TO_TRASH_CAN, dstFolder, msg, evnt);
            break;
          case Update:
            showProgressNotification(ActionType.MOVE_TO_TRASH_CAN, dstFolder, msg, evnt);
            break;
          case End:
            showProgressNotification(ActionType.MOVE_TO_TRASH_CAN, dstFolder, msg, evnt);
            if (evnt.canceled) {
              dismissNotification();
            }
            break;
          default:
            break;
        }
      }
      break;
      case RestoreFromTrashCan: {
        if (param == null || !(param instanceof TrashCanRestoreJob.RestoreEvent)) {
          return;
        }
        TrashCanRestoreJob.RestoreEvent evnt = (TrashCanRestoreJob.RestoreEvent) param;
        String dstFolder = getString(R.string.recycle_bin);
        String msg;
        if (StringUtils.isNotEmpty(evnt.message)) {
          msg = evnt.message;
        } else {
          if (evnt.moveMode) {
            msg = getString(R.string.move_job);
          } else {
            msg = getString(R.string.copy_job);
          }
        }

        switch (evnt.type) {
          case Start:
            showProgressNotification(ActionType.RESTORE_FROM_TRASH_CAN, dstFolder, msg, evnt);
            break;
          case Update:
            showProgressNotification(ActionType.RESTORE_FROM_TRASH_CAN, dstFolder, msg, evnt);
            break;
          // Same overwrite-confirmation handling as the hidden-area restore: post with empty text,
          // then dismiss.
          case RequestedConfirmOverWrite:
            showProgressNotification(ActionType.RESTORE_FROM_TRASH_CAN, dstFolder, "", evnt);
            dismissNotification();
            break;
          case End:
            showProgressNotification(ActionType.RESTORE_FROM_TRASH_CAN, dstFolder, msg, evnt);
            if (evnt.cancelled) {
              dismissNotification();
            }
            break;
          default:
            break;
        }
      }
      break;
      // Copy and move also list the progress text and current path when
      // ViewerSettings.hasStorage() is true. Delete adds only the progress text.
      case CopyFile: {
        if (param == null || !(param instanceof FileOperationJob.Progress)) {
          return;
        }
        FileOperationJob.Progress evnt = (FileOperationJob.Progress) param;
        String dstFolder = getString(R.string.copy_job);
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(evnt.message)) {
          sb.append(evnt.message);
        } else {
          sb.append(getString(R.string.copy_job));
        }
        if (ViewerSettings.hasStorage()) {
          sb.append("\n" + evnt.progressText);
          sb.append("\n" + evnt.currentPath);
        }

        switch (evnt.type) {
          case Start:
            showProgressNotification(ActionType.COPY_FILE, dstFolder, sb.toString(), evnt);
            break;
          case Update:
            showProgressNotification(ActionType.COPY_FILE, dstFolder, sb.toString(), evnt);
            break;
          case End:
            showProgressNotification(ActionType.COPY_FILE, dstFolder, sb.toString(), evnt);
            if (evnt.cancelled) {
              dismissNotification();
            }
            break;
          default:
            break;
        }
      }
      break;
      // This case has no braces, so evnt, dstFolder and sb stay in scope for the rest of the
      // switch; that is why DeleteFile names its locals evnt2 and dstFolder2.
      case MoveFile:
        if (param == null || !(param instanceof FileOperationJob.Progress)) {
          return;
        }
        FileOperationJob.Progress evnt = (FileOperationJob.Progress) param;
        String dstFolder = getString(R.string.move_job);
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(evnt.message)) {
          sb.append(evnt.message);
        } else {
          sb.append(getString(R.string.move_job));
        }
        if (ViewerSettings.hasStorage()) {
          sb.append("\n" + evnt.progressText);
          sb.append("\n" + evnt.currentPath);
        }

        switch (evnt.type) {
          case Start:
            showProgressNotification(ActionType.MOVE_FILE, dstFolder, sb.toString(), evnt);
            break;
          case Update:
            showProgressNotification(ActionType.MOVE_FILE, dstFolder, sb.toString(), evnt);
            break;
          case End:
            showProgressNotification(ActionType.MOVE_FILE, dstFolder, sb.toString(), evnt);
            if (evnt.cancelled) {
              dismissNotification();
            }
            break;
          default:
            break;
        }
        break;
      case DeleteFile:
        if (param == null || !(param instanceof FileOperationJob.Progress)) {
          return;
        }
        FileOperationJob.Progress evnt2 = (FileOperationJob.Progress) param;
        String dstFolder2 = getString(R.string.delete_job);
        String msg = "";
        if (StringUtils.isNotEmpty(evnt2.message)) {
          msg = evnt2.message;
        } else {
          msg = getString(R.string.delete_job);
        }
        if (ViewerSettings.hasStorage()) {
          msg += "\n" + evnt2.progressText;
        }

        switch (evnt2.type) {
          case Start:
            showProgressNotification(ActionType.DELETE_FILE, dstFolder2, msg, evnt2);
            break;
          case Update:
            showProgressNotification(ActionType.DELETE_FILE, dstFolder2, msg, evnt2);
            break;
          case End:
            showProgressNotification(ActionType.DELETE_FILE, dstFolder2, msg, evnt2);
            if (evnt2.cancelled) {
              dismissNotification();
            }
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Builds and posts the single job notification and hands it to startForegroundNotification. A
   * null evnt, or one of an unrecognized class, gives an indeterminate bar and an empty count
   * line. A known progress object gives a 0 to 100 bar and a done/total count.
   */
  private void showProgressNotification(ActionType type, String title, String content, Object evnt) {
    if (content == null) {
      content = "";
    }

    // Channel registration sits inside this lazy branch, so it runs at most once per service
    // instance.
    if (notificationManager == null) {
      notificationManager = (NotificationManager) this
              .getSystemService(Context.NOTIFICATION_SERVICE);

      // 26버전 대응
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // From Android 8.0, notifications need a channel; this one is created with low importance.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "Zipper Channel", importance);
        notificationManager.createNotificationChannel(mChannel);
      }
    }

    // Tapping the notification opens FileCopyNotificationActivity.
    Intent myIntent = new Intent(this, FileCopyNotificationActivity.class);

    int drawableID;
    // CANCEL and CANCEL_ALL have no icon and return here, so no notification is posted and no
    // foreground is started.
    switch (type) {
      case COPY_FILE:
        drawableID = R.drawable.ic_file_multiple_white_48;
        break;
      case MOVE_FILE:
        drawableID = R.drawable.ic_file_move_white_48;
        break;
      case MOVE_TO_HIDDEN:
        drawableID = R.drawable.ic_baseline_lock_white_48;
        break;
      case RESTORE_FROM_HIDDEN:
        drawableID = R.drawable.ic_baseline_unlock_open_white_48;
        break;
      case MOVE_TO_TRASH_CAN:
        drawableID = R.drawable.ic_trash_can_white_48;
        break;
      case RESTORE_FROM_TRASH_CAN:
        drawableID = R.drawable.ic_delete_empty_white_48;
        break;
      case DELETE_FILE:
        drawableID = R.drawable.ic_file_remove_white_48;
        break;
      default:
        return;
    }

    int progress = -1;
    int maxProgress = 100;
    StringBuilder sb = new StringBuilder();
    if (evnt != null) {
      // percentage and done/total count of the running job
      if (evnt instanceof FileOperationJob.Progress) {
        FileOperationJob.Progress evt = (FileOperationJob.Progress) evnt;
        // Dividing as double keeps the fraction: 3 done of 8 gives 0.375 × 100 = 37.5, which the
        // cast truncates to 37.
        progress = (int) (evt.doneCount / (double) evt.totalCount * 100.);
        sb.append(evt.doneCount).append("/").append(evt.totalCount);
      } else if (evnt instanceof MoveToHiddenTask.HiddenProgressEvent) {
        MoveToHiddenTask.HiddenProgressEvent evt = (MoveToHiddenTask.HiddenProgressEvent) evnt;
        progress = (int) (evt.doneCount / (double) evt.totalCount * 100.);
        sb.append(evt.doneCount).append("/").append(evt.totalCount);
      } else if (evnt instanceof HiddenZoneMoveJob.MoveEvent) {
        HiddenZoneMoveJob.MoveEvent evt = (HiddenZoneMoveJob.MoveEvent) evnt;
        progress = (int) (evt.doneCount / (double) evt.totalCount * 100.);
        sb.append(evt.doneCount).append("/").append(evt.totalCount);
      } else if (evnt instanceof MoveToTrashTask.TrashProgressEvent) {
        MoveToTrashTask.TrashProgressEvent evt = (MoveToTrashTask.TrashProgressEvent) evnt;
        progress = (int) (evt.doneCount / (double) evt.totalCount * 100.);
        sb.append(evt.doneCount).append("/").append(evt.totalCount);
      } else if (evnt instanceof TrashCanRestoreJob.RestoreEvent) {
        TrashCanRestoreJob.RestoreEvent evt = (TrashCanRestoreJob.RestoreEvent) evnt;
        progress = (int) (evt.doneCount / (double) evt.totalCount * 100.);
        sb.append(evt.doneCount).append("/").append(evt.totalCount);
      }
    }

    // From Android 12 a PendingIntent must declare its mutability, hence FLAG_MUTABLE there.
    // Request code 0 with FLAG_UPDATE_CURRENT means one PendingIntent is reused and refreshed on
    // every update.
    PendingIntent mClickIntent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // PendingIntent.FLAG_MUTABLE
      mClickIntent = PendingIntent.getActivity(this, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    } else {
      mClickIntent = PendingIntent.getActivity(this, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    long curtime = System.currentTimeMillis();
    // The suffix is added before the title is passed to both the builder and LegacyNotifier, so
    // both show it.
    title += " \u25BC";
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setSmallIcon(drawableID)
            .setContentIntent(mClickIntent)
            .setAutoCancel(true)
            .setWhen(curtime);

    // progress stays -1 only when no recognized event was given, which selects the indeterminate
    // bar.
    if (progress >= 0) {
      mBuilder.setProgress(maxProgress, progress, false);
    } else {
      mBuilder.setProgress(0, 0, true);
    }

    // When ViewerSettings.hasStorage() is true, the collapsed line shows the done/total counts and
    // the expanded view shows the full message. Otherwise the message is the only text.
    if (ViewerSettings.hasStorage()) {
      mBuilder.setContentText(sb);
      mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
    } else {
      mBuilder.setContentText(content);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      mBuilder.setColor(0x8000);
    }

    Notification notify = mBuilder.build();

    LegacyNotifier.setNotificationEventInfo(notify, getApplicationContext(), title, content, mClickIntent);
    notify.flags |= Notification.FLAG_AUTO_CANCEL;
    // Posting under the fixed id updates the existing job notification in place instead of adding
    // a new one.
    notificationManager.notify(NOTIFICATION_ID, notify);

    // Called on every update, but startForegroundNotification acts only when foreground is not
    // already active.
    startForegroundNotification(notify);
  }

  /**
   * foregroundActive is checked and set before startForeground, so only the first call after a
   * stop promotes the service. When currentApiVersion is above 33 (Android 14 and later), the
   * data-sync foreground type is passed, because those versions require a declared type.
   */
  private void startForegroundNotification(Notification notify) {
    int currentApiVersion = Build.VERSION.SDK_INT;
    if (!foregroundActive.get()) {
      foregroundActive.set(true);
      if (currentApiVersion > 33) {
        startForeground(NOTIFICATION_ID, notify, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      } else {
        startForeground(NOTIFICATION_ID, notify);
      }
    }
  }

  /**
   * false keeps the notification visible but no longer tied to the service, while true removes it;
   * either way foregroundActive is cleared so the next showProgressNotification enters the
   * foreground again.
   */
  private void stopForegroundMode(boolean removeNotification) {
    stopForeground(removeNotification);
    foregroundActive.set(false);
  }
}
