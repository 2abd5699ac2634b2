/*
 * Runs file-name and text-content searches as a started service and reports their progress in one
 * notification. onStartCommand builds a SearchWork from the action and extras, marks any earlier
 * work cancelled, stores the new one in currentWork and attaches it to the intent as work_info.
 * onHandleIntent reads work_info back and runs a FileSearcher or ContentSearcher, which fills the
 * matching static result vector. onSearchEvent turns progress into notification text. Cancel
 * actions and the StopFullSearchService event set the cancelled flag, remove the notification and
 * leave the foreground state.
 */
package org.test.flashtest.mediafiles.fullsearch.searchmodule;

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
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.search.newsearch.MediaStoreSearch;
import org.test.flashtest.mediafiles.MediaFileListActivity;
import org.test.flashtest.mediafiles.fullsearch.TextSearchOnLocalFileActivity2;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.LegacyNotifier;
import org.test.flashtest.util.StringUtils;

public class FullSearchService extends MyIntentService {
    private static final String TAG = "FullSearchService";
    private NotificationManager notificationManager = null;
    /**
     * Holds the most recently started work, exposed through static accessors. The cancel paths set
     * its cancelled flag while holding the class lock.
     */
    private static SearchWork currentWork;
    /**
     * Makes startForeground run once per foreground period; later notifications only update the
     * one already posted. stopForegroundService clears the flag.
     */
    private AtomicBoolean foregroundStarted = new AtomicBoolean(false);

    /**
     * Each vector is cleared when a search of its kind starts and is then filled by the searcher,
     * so it holds only the latest run's hits.
     */
    public static Vector fileSearchResults = new Vector();
    public static Vector textSearchResults = new Vector();

    public FullSearchService() {
        super(TAG);
    }

    /**
     * Uses the same notification id, 7, as the service itself, so code outside the service can
     * remove the search notification.
     */
    public static void cancelSearchNotification(Context activity) {
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(7);
    }

    public static SearchWork getCurrentWork() {
        return currentWork;
    }

    /**
     * Returns the current work only while it is neither finished nor cancelled, otherwise null.
     * hasRunningWork applies the same test as a boolean.
     */
    public static SearchWork getRunningWork() {
        if (currentWork != null) {
            if (!currentWork.finished && !currentWork.cancelled) return currentWork;
            else return null;
        }
        return null;
    }

    public static boolean hasRunningWork() {
        if (currentWork != null) {
            if (!currentWork.finished && !currentWork.cancelled) return true;
            else return false;
        }
        return false;
    }

    /**
     * Does not touch the service directly. It posts an event that onMessageEvent handles, so it
     * has an effect only while a service instance is registered with the event bus.
     */
    public static void requestStop(Context activity) {
        EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.StopFullSearchService));
    }

    /**
     * With stopFront true the service also leaves the foreground. The manager is fetched lazily
     * and shared with postNotification.
     */
    private void cancelNotification(boolean stopFront) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        notificationManager.cancel(7);

        if (stopFront) {
            stopForegroundService(true);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with no action or an unknown one are dropped here, as they are in
        // onStartCommand.
        if (intent == null || !StringUtils.isNotEmpty(intent.getAction()))
            return;
        String action = intent.getAction();
        SearchCommand cmd = SearchCommand.fromAction(action);
        if (cmd == null) return;
        switch (cmd) {
            case FILE_SEARCH:
                fileSearchResults.clear();
                // onStartCommand attaches work_info only when a search word was given. Without it
                // the searcher is skipped and the results stay cleared.
                SearchWork fw = (SearchWork) intent.getSerializableExtra("work_info");
                runFileSearch(fw, fileSearchResults);
                if (fw != null) {
                    fw.finished = true;
                    // Leaves the foreground without removing the notification, so the completion
                    // message stays visible. Cancelled work skips this step.
                    if (!fw.cancelled) {
                        stopForegroundService(false);
                    }
                }
                break;
            case TEXT_SEARCH:
                textSearchResults.clear();
                SearchWork tw = (SearchWork) intent.getSerializableExtra("work_info");
                runTextSearch(tw, textSearchResults);
                if (tw != null) {
                    tw.finished = true;
                    if (!tw.cancelled) {
                        stopForegroundService(false);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void runFileSearch(SearchWork work, Vector result) {
        if (work == null) return;
        FileSearcher fileSearch = new FileSearcher(this, work);
        fileSearch.search(result);
    }

    private void runTextSearch(SearchWork work, Vector result) {
        if (work == null) return;
        ContentSearcher contentSearch = new ContentSearcher(this, work);
        contentSearch.search(result);
    }

    /**
     * Used for in-progress states; completion calls postNotification directly.
     */
    private void showNotification(SearchCommand command, String contentTitle, String text) {
        postNotification(command, contentTitle, text, false);
    }

    private void postNotification(SearchCommand command, String contentTitle, String text, boolean finished) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // On Android 8 and later a notification needs a channel. The low-importance channel is
            // created in the branch that first obtains the manager, and the builder below uses the
            // same channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The user-visible name of the channel.
                CharSequence name = "Zipper Channel";
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel("zipper_channel_id", name, importance);

                notificationManager.createNotificationChannel(mChannel);
            }
        }

        Intent intent = null;
        // The tap target depends on the search kind. File searches open the media file list on its
        // search page and text searches open the text search screen, both flagged as launched from
        // the service. Other commands post nothing.
        switch (command) {
            case FILE_SEARCH:
                intent = new Intent(this, MediaFileListActivity.class);
                intent.putExtra("go_search_page", true);
                intent.putExtra("exec_from_srv", true);
                break;
            case TEXT_SEARCH:
                intent = new Intent(this, TextSearchOnLocalFileActivity2.class);
                intent.putExtra("exec_from_srv", true);
                break;
            default:
                return;
        }

        PendingIntent pendingIntent = null;
        // Android 12 and later require a mutability flag on a PendingIntent. FLAG_UPDATE_CURRENT
        // replaces the extras of an earlier PendingIntent with the same request code, 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        long when = System.currentTimeMillis();

        // create Notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "zipper_channel_id");
        notificationBuilder
                .setContentTitle(contentTitle)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_database_search_white_48)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setWhen(when);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(0x008000);
        }

        Notification notification = notificationBuilder.build();

        LegacyNotifier.setNotificationEventInfo(notification, this.getApplicationContext(), contentTitle, text, pendingIntent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Reusing id 7 replaces the previous notification, so Start, Update and End messages
        // appear as one entry.
        notificationManager.notify(7, notification);

        // Calls startForeground at most once until the foreground state is cleared.
        startForegroundNotification(notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registering lets onMessageEvent receive the stop event; onDestroy unregisters it.
        EventBusHelper.register(this);
    }

    @Override
    public void onDestroy() {
        AppLog.logDebug(TAG, "onDestroy");
        super.onDestroy();
        stopForegroundService(false);

        EventBusHelper.unregister(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String command = null;
        SearchCommand cmd = null;
        // Null intents and unknown actions go to the base class unchanged.
        if (intent != null && StringUtils.isNotEmpty(intent.getAction())) {
            command = intent.getAction();
            cmd = SearchCommand.fromAction(command);
            if (cmd == null) {
                return super.onStartCommand(intent, flags, startId);
            }
            AppLog.logDebug(TAG, "command=" + cmd.getCommandName());

            switch (cmd) {
                case FILE_SEARCH: {
                    String searchWord = null;
                    // cancel the previous work
                    synchronized (FullSearchService.class) {
                        if (currentWork != null) {
                            currentWork.cancelled = true;
                        }
                    }

                    searchWord = intent.getStringExtra(ExtraKey.SEARCH_WORD.getKey());
                    String targetFolder = intent.getStringExtra(ExtraKey.TARGET_FOLDER.getKey());
                    // Missing boolean extras default to true, the sizes to 0 and the search mode
                    // to CONTAINS.
                    boolean includeSubfolder = intent.getBooleanExtra(ExtraKey.INCLUDE_SUBFOLDER.getKey(), true);
                    boolean ignoreCase = intent.getBooleanExtra(ExtraKey.IGNORE_CASE.getKey(), true);
                    boolean includeFile = intent.getBooleanExtra(ExtraKey.INCLUDE_FILE.getKey(), true);
                    boolean includeFolder = intent.getBooleanExtra(ExtraKey.INCLUDE_FOLDER.getKey(), true);
                    boolean allStorageSearch = intent.getBooleanExtra(ExtraKey.ALL_STORAGE_SEARCH.getKey(), true);
                    long minSize = intent.getLongExtra(ExtraKey.MIN_FILE_SIZE.getKey(), 0L);
                    long maxSize = intent.getLongExtra(ExtraKey.MAX_FILE_SIZE.getKey(), 0L);
                    MediaStoreSearch.SearchMode searchMode = MediaStoreSearch.SearchMode.fromIndex(intent.getIntExtra(ExtraKey.SEARCH_TEXT_PART.getKey(), MediaStoreSearch.SearchMode.CONTAINS.ordinal()));
                    // With an empty search word no work is created. The earlier work stays
                    // cancelled, and onHandleIntent finds no work_info and does nothing.
                    if (StringUtils.isNotEmpty(searchWord)) {
                        showNotification(SearchCommand.FILE_SEARCH, String.format(getString(R.string.file_searching), searchWord), "");
                        currentWork = SearchWork.createFileSearch(cmd, searchWord, targetFolder, includeSubfolder, allStorageSearch, ignoreCase, includeFile, includeFolder, searchMode, minSize, maxSize);
                        // The work is put on the intent before super.onStartCommand below, because
                        // onHandleIntent reads it back from the work_info extra.
                        intent.putExtra("work_info", currentWork);
                    }
                }
                break;
                case TEXT_SEARCH: {
                    String searchWord = null;
                    // cancel the previous work
                    synchronized (FullSearchService.class) {
                        if (currentWork != null) {
                            currentWork.cancelled = true;
                        }
                    }

                    searchWord = intent.getStringExtra(ExtraKey.SEARCH_WORD.getKey());
                    String targetFolder = intent.getStringExtra(ExtraKey.TARGET_FOLDER.getKey());
                    boolean includeSubfolder = intent.getBooleanExtra(ExtraKey.INCLUDE_SUBFOLDER.getKey(), true);
                    // Unlike the other flags, regular expressions and the all-extensions option
                    // default to false.
                    boolean regularExp = intent.getBooleanExtra(ExtraKey.USE_REGULAR_EXP.getKey(), false);
                    boolean ignoreCase = intent.getBooleanExtra(ExtraKey.IGNORE_CASE.getKey(), true);
                    boolean allStorageSearch = intent.getBooleanExtra(ExtraKey.ALL_STORAGE_SEARCH.getKey(), true);
                    boolean allFileExt = intent.getBooleanExtra(ExtraKey.ALL_FILE_EXT.getKey(), false);
                    ArrayList<String> fileExts = intent.getStringArrayListExtra(ExtraKey.FILE_EXTS.getKey());
                    String charset = intent.getStringExtra(ExtraKey.CHARSET_TEXTOPEN.getKey());
                    if (StringUtils.isNotEmpty(searchWord)) {
                        showNotification(SearchCommand.TEXT_SEARCH, String.format(getString(R.string.text_searching), searchWord), "");
                        // Extensions are lowercased into a new list, so TXT and Log become txt and
                        // log. A null or empty list is passed on unchanged.
                        if (fileExts != null && fileExts.size() > 0) {
                            ArrayList<String> newList = new ArrayList<String>();
                            for (String ext : fileExts) {
                                ext = ext.toLowerCase();
                                newList.add(ext);
                            }
                            fileExts = newList;
                        }
                        currentWork = SearchWork.createTextSearch(SearchCommand.TEXT_SEARCH, searchWord, targetFolder, includeSubfolder, allStorageSearch, regularExp, ignoreCase, allFileExt, fileExts, charset);
                        intent.putExtra("work_info", currentWork);
                    }
                }
                break;
                case CANCEL:
                // Both cancel actions behave the same: they flag the current work and drop the
                // notification and foreground state, whether or not any work is running.
                case CANCEL_ALL: {
                    synchronized (FullSearchService.class) {
                        if (currentWork != null) {
                            currentWork.cancelled = true;
                        }
                    }
                    cancelNotification(true);
                }
                break;
                default:
                    break;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void startForegroundNotification(Notification notification) {
        final int sdk_ver = Build.VERSION.SDK_INT;
        if (!foregroundStarted.get()) {
            foregroundStarted.set(true);

            // Up to API 33 the two-argument call is used; newer versions also pass the data-sync
            // foreground service type.
            if (sdk_ver <= 33) {
                startForeground(7, notification);
            } else {
                startForeground(7, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            }
        }
    }

    /**
     * With removeFlags false the notification stays shown while the service leaves the foreground;
     * with true it is removed as well.
     */
    private void stopForegroundService(boolean removeFlags) {
        stopForeground(removeFlags);
        foregroundStarted.set(false);
    }

    /**
     * EventBus delivers this on the main thread.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusHelper.Event event) {
        if (event == null || event.isCanceled()) {
            return;
        }

        switch (event.type) {
            // Cancels the work, removes the notification, then stops the service. Each part is
            // wrapped separately, so a failure in the first does not prevent stopSelf.
            case StopFullSearchService:
                try {
                    synchronized (FullSearchService.class) {
                        if (currentWork != null) {
                            currentWork.cancelled = true;
                        }
                    }
                    cancelNotification(true);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
                try {
                    stopSelf();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps searcher progress objects to notification text and ignores objects of the wrong type
     * for the event. Start shows the keyword and Update adds the count found so far. OverFound,
     * and an End that overflowed, show the message for the 1000-result limit.
     */
    public void onSearchEvent(EventBusHelper.EventType type, Object object) {
        switch (type) {
            case FullLocalFileSearch: {
                if (object == null || !(object instanceof FileSearcher.SearchProgress)) {
                    break;
                }
                FileSearcher.SearchProgress ent = (FileSearcher.SearchProgress) object;
                switch (ent.status) {
                    case Start: {
                        showNotification(SearchCommand.FILE_SEARCH, String.format(getString(R.string.file_searching), ent.keyword), "");
                    }
                    break;
                    case Update: {
                        showNotification(SearchCommand.FILE_SEARCH, String.format(getString(R.string.file_searching), ent.keyword), String.format(getString(R.string.file_searching_found), ent.count));
                    }
                    break;
                    case OverFound: {
                        showNotification(SearchCommand.FILE_SEARCH, String.format(getString(R.string.file_searching), ent.keyword), String.format(getString(R.string.msg_search_result_is_limited_to_maxcount), 1000));
                    }
                    break;
                    case End: {
                        if (ent.overflow) {
                            postNotification(SearchCommand.FILE_SEARCH, String.format(getString(R.string.file_searching_completed), ent.keyword), String.format(getString(R.string.msg_search_result_is_limited_to_maxcount), 1000), true);
                        } else {
                            postNotification(SearchCommand.FILE_SEARCH, String.format(getString(R.string.file_searching_completed), ent.keyword), String.format(getString(R.string.file_searching_found), ent.count), true);
                        }
                        // A cancelled file search posts its completion and then removes it at
                        // once. The text search below checks cancellation before posting anything.
                        if (ent.canceled) {
                            cancelNotification(true);
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            case TextSearch: {
                if (object == null || !(object instanceof ContentSearcher.SearchProgress)) {
                    break;
                }
                ContentSearcher.SearchProgress ent = (ContentSearcher.SearchProgress) object;
                switch (ent.status) {
                    case Start: {
                        showNotification(SearchCommand.TEXT_SEARCH, String.format(getString(R.string.text_searching), ent.keyword), "");
                    }
                    break;
                    case Update: {
                        showNotification(SearchCommand.TEXT_SEARCH, String.format(getString(R.string.text_searching), ent.keyword), String.format(getString(R.string.file_searching_found), ent.matchCount));
                    }
                    break;
                    case OverFound: {
                        showNotification(SearchCommand.TEXT_SEARCH, String.format(getString(R.string.text_searching), ent.keyword), String.format(getString(R.string.msg_search_result_is_limited_to_maxcount), 1000));
                    }
                    break;
                    case End: {
                        if (ent.canceled) {
                            cancelNotification(true);
                        } else if (ent.overflow) {
                            postNotification(SearchCommand.TEXT_SEARCH, String.format(getString(R.string.file_searching_completed), ent.keyword), String.format(getString(R.string.msg_search_result_is_limited_to_maxcount), 1000), true);
                        } else {
                            postNotification(SearchCommand.TEXT_SEARCH, String.format(getString(R.string.file_searching_completed), ent.keyword), String.format(getString(R.string.file_searching_found), ent.matchCount), true);
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            default:
                break;
        }
    }

    public static enum SearchCommand {
        FILE_SEARCH("file_search"),
        TEXT_SEARCH("text_search"),
        CANCEL("cancel"),
        CANCEL_ALL("cancel_all");

        private String commandName;

        private SearchCommand(String commandName) {
            this.commandName = commandName;
        }

        /**
         * Matches the action against each command name in turn; text_search gives TEXT_SEARCH.
         * Empty or unmatched actions give null.
         */
        public static SearchCommand fromAction(String action) {
            if (StringUtils.isNotEmpty(action)) {
                for (SearchCommand c : values()) {
                    if (c.commandName.equals(action)) {
                        return c;
                    }
                }
            }
            return null;
        }

        public String getCommandName() {
            return commandName;
        }
    }

    /**
     * Intent extra names. Callers must use getKey, because some strings differ from the constant
     * names: SEARCH_TEXT_PART is stored as select_text_part.
     */
    public static enum ExtraKey {
        SEARCH_WORD("search_word"),

        TARGET_FOLDER("target_folder"),
        IGNORE_CASE("ignore_case"),
        INCLUDE_SUBFOLDER("include_subfolder"),
        INCLUDE_FILE("include_file"),
        INCLUDE_FOLDER("include_folder"),
        ALL_STORAGE_SEARCH("all_storage_search"),
        SEARCH_TEXT_PART("select_text_part"),
        MIN_FILE_SIZE("min_file_size"),
        MAX_FILE_SIZE("max_file_size"),

        FILE_EXTS("file_exts"),
        ALL_FILE_EXT("all_file_ext"),
        USE_REGULAR_EXP("regular_exp"),
        CHARSET_TEXTOPEN("charset_texopen"),
        CANCEL_COMMAND("cancel_command");

        private String key;

        private ExtraKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Serializable so it can travel as the work_info intent extra. Each factory sets only its own
     * kind's fields, so file-only fields keep their defaults in text work and the other way round.
     */
    public static class SearchWork implements Serializable {
        public SearchCommand command;
        public String query;
        public String targetFolder;
        public boolean ignoreCase;
        public boolean includeSubfolder;
        public boolean allStorage;
        public boolean includeFile;
        public boolean includeFolder;
        public MediaStoreSearch.SearchMode textPart;
        public long minFileSize;
        public long maxFileSize;

        // The following fields are only for search of text-file
        public ArrayList<String> fileExts = new ArrayList<String>();
        public boolean allFileExt;
        public boolean useRegularExp = false;
        /**
         * charset starts empty and fileExts starts as an empty list, but createTextSearch
         * overwrites both with whatever it is given, null included.
         */
        public String charset = "";

        /**
         * onHandleIntent sets finished after the search returns, and the cancel paths set
         * cancelled. getRunningWork treats either one as not running.
         */
        public boolean finished;
        public boolean cancelled;

        public static SearchWork createFileSearch(SearchCommand command, String query, String targetFolder, boolean includeSubfolder, boolean allStorage, boolean ignoreCase, boolean includeFile, boolean includeFolder, MediaStoreSearch.SearchMode searchMode, long minFileSize, long maxFileSize) {
            SearchWork work = new SearchWork();
            work.command = command;
            work.query = query;
            work.targetFolder = targetFolder;
            work.includeSubfolder = includeSubfolder;
            work.allStorage = allStorage;
            work.ignoreCase = ignoreCase;
            work.includeFile = includeFile;
            work.includeFolder = includeFolder;
            work.textPart = searchMode;
            work.minFileSize = minFileSize;
            work.maxFileSize = maxFileSize;
            return work;
        }

        public static SearchWork createTextSearch(SearchCommand command, String query, String targetFolder, boolean includeSubfolder, boolean allStorage, boolean regularExp, boolean ignoreCase, boolean allFileExt, ArrayList fileExts, String charset) {
            SearchWork work = new SearchWork();
            work.command = command;
            work.query = query;
            work.targetFolder = targetFolder;
            work.includeSubfolder = includeSubfolder;
            work.allStorage = allStorage;
            work.useRegularExp = regularExp;
            work.ignoreCase = ignoreCase;
            work.allFileExt = allFileExt;
            work.fileExts = fileExts;
            work.charset = charset;
            return work;
        }
    }
}
